/*
 * Runs a job's external program as a local process. The connect, disconnect, plain copy,
 * working-directory and cleanup operations return true without doing any work. runExternalProcess
 * starts the application path from the job's application info inside the job's temp directory. It
 * streams the merged output into a redirect file there and records the exit status on the job. It
 * also keeps the started process so kill can end it and its descendants. copyCancelationFile
 * copies a source file into the temp directory once.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplicationInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

class FSshThreadLocal extends FSshThread
{
	/**
	 * Set only when the process fails to start, and returned by getErrorString; it stays null
	 * until then.
	 */
	private String	mErrorString	= null;
	/**
	 * Last process started by runExternalProcess; kill destroys it if present.
	 */
	private Process	mProcess		= null;

	FSshThreadLocal ( FJob job, FIJobAdapter rm )
	{
		super ( job, rm );
	}

	@Override
	Boolean isConnected ( )
	{
		return true;
	}

	@Override
	Boolean connect ( )
	{
		return true;
	}

	@Override
	Boolean disconnect ( )
	{
		return true;
	}

	@Override
	Boolean copyFile ( FCopyTask task )
	{
		return true;
	}

	@Override
	Boolean copyCancelationFile ( FCopyTask task )
	{
		// Copies only when the target is not yet in the temp directory and the source exists; both
		// other cases count as success. Returns false if opening, reading or writing fails, after
		// both streams have been closed.
		String path = mJob.getTempDir ( ).getAbsoluteFile ( ) + "/" + task.getTarget ( );
		File f = new File ( path );
		if ( !f.exists ( ) ) {
			File in = new File ( task.getSource ( ) );
			if ( in.exists ( ) ) {
				InputStream is = null;
				OutputStream os = null;
				boolean retval = true;
				try {
					is = new FileInputStream ( task.getSource ( ) );
					os = new FileOutputStream ( path );
					byte[] buffer = new byte[1024];
					int length;
					// Copies in 1024-byte chunks until read reports the end of the source.
					while ( (length = is.read ( buffer )) > 0 ) {
						os.write ( buffer, 0, length );
					}
				} catch ( FileNotFoundException e ) {
					e.printStackTrace ( );
					retval = false;
				} catch ( IOException e ) {
					e.printStackTrace ( );
					retval = false;
				} finally {
					try {
						if ( is != null ) {
							is.close ( );
						}
						if ( os != null ) {
							os.close ( );
						}
					} catch ( IOException e ) {
						e.printStackTrace ( );
					}
				}
				return retval;
			}
		}

		return true;
	}

	@Override
	Boolean makeRemoteWorkingDirectory ( )
	{
		return true;
	}

	@Override
	boolean cleanupCanceledJob ( )
	{
		return true;
	}

	@Override
	Boolean runExternalProcess ( FProcessTask task )
	{
		Boolean ret = true;
		// Without a parent or a task nothing is started and false is returned.
		if ( mParent == null || task == null ) {
			return false;
		}

		/*
		 * create an output stream for stderr and stdout
		 */
		FileOutputStream fos = null;
		try {
			// Opened in append mode, so output from successive runs in the same temp directory
			// accumulates. If it cannot be opened, the program still runs but its output is
			// discarded.
			fos = new FileOutputStream ( mJob.getTempDir ( ).getAbsoluteFile ( ) + "/stdouterroroutput.redirect", true );
		} catch ( FileNotFoundException e ) {
			FLogger.warn ( "Failed to open file output stream: ", this.getClass ( ) );
			FLogger.debugStackTrace ( e, this.getClass ( ) );
		}

		FApplicationInfo appInfo = mJob.getAppInfo ( );
		if ( appInfo == null ) {
			// TODO set error message
			if ( fos != null ) {
				try {
					fos.close ( );
				} catch ( IOException e ) {}
			}
			return false;
		}

		/*
		 * build the command line
		 */
		List <String> cmd = new ArrayList <String> ( );
		// Two forms of the command are built. cmd holds the unquoted path and each argument as
		// separate items for ProcessBuilder. commandString quotes the path and appends the task's
		// argument string for the starter script and for error messages.
		String commandString = "\"" + appInfo.getPath ( ) + "\"";
		cmd.add ( appInfo.getPath ( ) );
		Iterator <String> argIt = task.getArguments ( ).iterator ( );
		while ( argIt.hasNext ( ) ) {
			cmd.add ( argIt.next ( ) );
		}
		commandString += task.getArgumentString ( );
		writeStarterScript ( commandString );
		ProcessBuilder pb = new ProcessBuilder ( cmd );
		pb.directory ( mJob.getTempDir ( ) );
		// Merging stderr into stdout lets the single reader below drain both streams.
		pb.redirectErrorStream ( true );

		/*
		 * Start the external process
		 */
		try {
			// Kept in a field so kill, called separately, can reach the running process.
			mProcess = pb.start ( );
		} catch ( Exception e ) {
			// On start failure the message is kept for getErrorString and written to the redirect
			// file, and false is returned after a one second pause.
			mErrorString = "Failed to start " + commandString + ": " + e.getMessage ( );
			FLogger.debugStackTrace ( e, this.getClass ( ) );
			FLogger.error ( mErrorString, this.getClass ( ) );
			if ( fos != null ) {
				try {
					fos.write ( mErrorString.getBytes ( ) );
				} catch ( IOException ex ) {
					ex.printStackTrace ( );
				} finally {
					try {
						fos.close ( );
					} catch ( IOException ex ) {
						e.printStackTrace ( );
					}
				}
			}
			try {
				Thread.sleep ( 1000 );
			} catch ( InterruptedException e1 ) {}
			e.printStackTrace ( );
			return false;
		}

		/*
		 * log stdout to file
		 */
		if ( fos != null ) {
			try {
				fos.write ( ("\n[Captured output from " + mJob.getAppInfo ( ).getApp ( ).getName ( ) + "]\n\n").getBytes ( ) );
			} catch ( IOException e ) {
				e.printStackTrace ( );
			}
		}
		InputStream stdout = mProcess.getInputStream ( );
		BufferedReader br = new BufferedReader ( new InputStreamReader ( stdout ) );
		String line = null;
		try {
			line = br.readLine ( );
		} catch ( IOException e ) {
			e.printStackTrace ( );
		}
		while ( line != null ) {
			// The report server port is looked for only in CAESES jobs, and only until it has been
			// set.
			if ( mJob.isCaesesJob ( ) && !mJob.isCaesesReportServerPortSet ( ) ) {
				extractCaesesReportServerPort ( line );
			}
			// readLine strips line terminators, so one is added back before writing.
			line += "\n";
			try {
				if ( fos != null ) {
					try {
						fos.write ( line.getBytes ( ) );
					} catch ( IOException ex ) {
						ex.printStackTrace ( );
					}
				}
				line = br.readLine ( );
			} catch ( IOException e ) {
				e.printStackTrace ( );
				// A read error ends the loop as if the output had ended.
				line = null;
			}
		}
		try {
			// Output is read to its end before waiting, so the process cannot block on a full
			// pipe.
			mProcess.waitFor ( );
		} catch ( InterruptedException e1 ) {
			e1.printStackTrace ( );
		}
		int exValue = mProcess.exitValue ( );
		// The exit status goes to the job, and the method still returns true for any status,
		// including non-zero.
		mJob.setExitStatus ( exValue );
		String exit = "Exit-status: " + exValue + "\n";
		if ( fos != null ) {
			try {
				fos.write ( ("\n[[End of captured output from " + mJob.getAppInfo ( ).getApp ( ).getName ( ) + "]\n\n").getBytes ( ) );
				fos.write ( exit.getBytes ( ) );
			} catch ( IOException e ) {
				e.printStackTrace ( );
			} finally {
				try {
					fos.close ( );
				} catch ( IOException e ) {
					e.printStackTrace ( );
				}
			}
		}
		try {
			Thread.sleep ( 1000 );
		} catch ( InterruptedException e1 ) {}
		return ret;
	}

	@Override
	Boolean kill ( )
	{
		// The killed flag is set even when no process has been started yet.
		this.mKilled = true;
		if ( mProcess != null ) {
			// the program's own children first, they keep its output open
			mProcess.descendants ( ).forEach ( ProcessHandle::destroy );
			mProcess.destroy ( );
		}
		return true;
	}

	@Override
	String getErrorString ( )
	{
		return mErrorString;
	}
}
