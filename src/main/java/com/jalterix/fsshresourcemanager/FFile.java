/*
 * Deletes a file, or a directory tree recursively, reporting whether everything was removed.
 */
package com.jalterix.fsshresourcemanager;

import java.io.File;

class FFile
{
	private File mFile;
	
	FFile( String fileName )
	{
		mFile = new File( fileName );
	}
	
	FFile( File file )
	{
		mFile = file;
	}
	
	Boolean delete()
	{
		// no file at all
		if( mFile == null )
			return false;
		
		Boolean ret = true;
		File [] files = mFile.listFiles();
		// not a directory: the file itself
		if( files == null )
			return mFile.delete();
		for( int i = 0; i < files.length; ++i )
		{
			// recursively delete directories
			if( files[i].isDirectory() )
			{
				FFile tmp = new FFile( files[i] );
				Boolean ret2 = tmp.delete();
				ret = ret && ret2;
			}
			else
			{
				Boolean ret2 = files[i].delete();
				ret = ret && ret2;
			}
		}
		// The directory itself is deleted even if some child failed; true only when all children
		// and it were deleted.
		return mFile.delete() && ret;
	}
}
