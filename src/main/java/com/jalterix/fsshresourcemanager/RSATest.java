/*
 * Standalone check that deletes any sshrm.db in the working directory and builds a fresh resource
 * manager state and manager. It then logs the word test encrypted and decrypted again through the
 * state's RSA helper, and tears the state down.
 */
package com.jalterix.fsshresourcemanager;

import java.io.File;

class RSATest
{
	public static void main ( final String args[] )
	{
		File f = new File ( "sshrm.db" );
		if ( f.exists ( ) ) {
			f.delete ( );
		}
		FSshResourceManagerState state;
		try {
			state = new FSshResourceManagerState ( false );
		} catch ( Exception e ) {
			e.printStackTrace ( );
			FLogger.error ( "A fatal error occured", RSATest.class );
			return;
		}
		FSshResourceManager rm = new FSshResourceManager ( );
		rm.init ( state );
		String c = state.getRSA ( ).encrypt ( "test" );
		String plain = state.getRSA ( ).decrypt ( c );
		FLogger.debug ( "Plain: test", RSATest.class );
		FLogger.debug ( "Encrypt: " + c, RSATest.class );
		FLogger.debug ( "Decrypt: " + plain, RSATest.class );
		state.tearDown ( );
	}
}
