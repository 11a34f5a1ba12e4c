/*
 * Serves one client connection that fetches a job's output files over a line-based protocol, then
 * reports to the owning FResultFileServer through threadDone. The client sends HELO and gets HELO
 * back, then sends a job id and gets GO or ERROR. For each regular file, the thread sends a
 * relative path, reads a line, sends the size, reads GO, streams the raw bytes and reads an
 * acknowledgement; after the last file it sends DONE. Each read is preceded by waitForData, which
 * polls the socket so that the timeout and abort() can take effect.
 */
package com.jalterix.fsshresourcemanager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.List;

/**
 * This thread processes the actual file transfer. It sends all files
 * of an output directory to the client.
 * 
 *
 */

class FResultThread extends Thread {

	Socket mSocket;
	FResultFileServer mServer;
	/**
	 * Milliseconds; zero or a negative value means wait forever.
	 */
	long mTimeout = 30000L;
	/**
	 * Set on protocol or socket errors, on abort and on files that cannot be opened; in the last
	 * case the loop goes on with the next file.
	 */
	boolean mErrorOccured = false;
	/**
	 * Stays "na" until a job id has been accepted.
	 */
	String mJobId = "na";
	/**
	 * Checked only inside waitForData, so an abort takes effect only while the thread is waiting
	 * for client input.
	 */
	boolean mAborted = false;

	FResultThread ( Socket inSoc , FResultFileServer server , long timeout) {
		mSocket = inSoc;
		mServer = server;
		mTimeout = timeout;
	}

	boolean errorOccured() {
		return mErrorOccured;
	}
	
	String getJobId() {
		return mJobId;
	}
	
	/**
	 * Request a abortion, might need a few ms 
	 */
	void abort() {
		mAborted = true;
	}
	
	boolean wasAborted() {
		return mAborted;
	}

	void waitForData() throws SocketTimeoutException , IOException , FAbortion {
		waitForData( "" );
    }
    
    void waitForData( String stage ) throws SocketTimeoutException , IOException , FAbortion {
    	// Polls available() every 100 ms instead of blocking in readLine, so the timeout and abort
    	// flag are checked; a 30000 ms timeout gives up after about 300 polls. Interrupts are
    	// swallowed, and the stage text appears only in the timeout message.
    	long start = System.currentTimeMillis();
    	while ( mSocket.getInputStream().available() <= 0 ) {
    		long cur = System.currentTimeMillis();
    		// 0 = Infinite
    		if ( mTimeout > 0 ) {
	    		if ( (cur - start) > mTimeout ) {
	    			throw new SocketTimeoutException("Timeout during file exchange: " + stage );
	    		}
    		}
    		if ( mAborted ) {
    			throw new FAbortion();
    		}
    		try {
    			sleep( 100 );
			} catch (InterruptedException e) {
			}
    	}
    }

	@Override
	public void run() {
		
		FLogger.debug("Incoming result file connection",this.getClass());
		
		// A value of 0 means each file is read into a single buffer of its own size.
		int bufferSize = mServer.getBufferSize();
		
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			PrintStream out = new PrintStream (mSocket.getOutputStream());

			String received = null;
			
			// 1 ----------------------------------------
			// Check client
			waitForData();
			received = in.readLine();
			// The first line must be exactly HELO; anything else is answered with ERROR and the
			// connection is closed.
			if ( ! received.equals("HELO") ) {
				FLogger.error("Protocol error during result file exchange",this.getClass());
				out.print( "ERROR\n" );
				out.flush();
				mErrorOccured = true;
				mSocket.close();
				mServer.threadDone( this );
				return;
			}
			out.print( "HELO\n" );
			out.flush();
			
			// 2 ----------------------------------------
			waitForData();
			received = in.readLine();
			FSshResourceManagerState state = mServer.getParent();
			// Running jobs are searched first, then prepared ones.
			FJob job = state.getJobById( received );
			if ( job == null ) {
				// Try to retrieve a job, that is already prepared
				// for WS resource desposition, even though this mighth
				// not be ideal....
				job = state.getPreparedJob( received , true );
				if ( job == null ) {
					FLogger.error("Received result request for unknown job id: " + received, this.getClass());
					out.print( "ERROR\n" );
					out.flush();
					mErrorOccured = true;
					mSocket.close();
					mServer.threadDone( this );
					return;
				}
			}
			mJobId = received;
			
			List<File> outputFiles = state.getOutputFiles( job );
			if ( outputFiles == null ) {
				FLogger.error("Could not get output files for Job: "+received, this.getClass());
				out.print( "ERROR\n" );
				mErrorOccured = true;
				mSocket.close();
				mServer.threadDone( this );
				return;
			}
			out.print( "GO\n" );
			out.flush();
			
			// 3 ----------------------------------------
			Iterator<File> it = outputFiles.iterator();
			// The counter includes skipped directories and is used only in the log message.
			int i = 0;
			
			// Loop through all outputfiles
			while ( it.hasNext() ) {
				File  f = it.next();
				// Directories are skipped without telling the client.
				if ( f.isDirectory() ) {
					FLogger.error("Skipping file " + i + " (directory)", this.getClass());
					i++;
					continue;
				}
				i++;							
				FileInputStream fis;
				try {
					fis = new FileInputStream( f );
				} catch (FileNotFoundException e) {
					// The client never receives this file's name, so the exchange simply continues
					// with the next file.
					e.printStackTrace();
					mErrorOccured = true;
					continue;
				}
				
				// 4 ----------------------------------------				
				try {
					
					String lName = f.getAbsolutePath();
					// Makes the path relative to the job's temp dir: with temp dir /tmp/j1,
					// /tmp/j1/out/a.txt becomes "out/a.txt" once the prefix and leading separator
					// are removed. Backslashes become '/'.
					lName = lName.replace( job.getTempDir().getAbsolutePath() , "");
					lName = lName.substring(1);
					lName= lName.replace("\\", "/");				
					
					out.print( lName + "\n" );
					out.flush();
					
					
					// 5 ----------------------------------------
					waitForData();
					// The reply is not examined; it serves only as a handshake before the size is
					// sent.
					received = in.readLine();
					long fileSize = f.length();
					out.print( fileSize + "\n" );
					out.flush();				
					
					// 6 ----------------------------------------
					waitForData();
					received = in.readLine();
					// For an empty file, no bytes are sent after the client's reply.
					if ( fileSize == 0 ) {
						fis.close();
						continue;
					}
					// Any reply other than GO skips the data for this file.
					if ( ! received.equals("GO") ) {
						continue;
					}					
					
					// 7 ----------------------------------------
					byte[] data = null;
					// With bufferSize 0, a 5000-byte file gets a 5000-byte array; with bufferSize
					// 4096, it is sent as chunks of 4096 and 904 bytes.
					if ( bufferSize == 0 ) {
						int b;
						if ( fileSize > Integer.MAX_VALUE )
							b = Integer.MAX_VALUE;
						else
							b = (int)fileSize; // XXX longer files ?
						data = new byte[ b ];							
					} else {
						data = new byte[ bufferSize ];
					}
					int read = 0;
					int totalRead = 0;
					// Stops after the announced size or at end of file, whichever comes first.
					while ( totalRead < fileSize ) { // XXX longer files ?
						read = fis.read( data );
						if ( read <= 0 )
							break;
						totalRead += read;
						out.write( data , 0 , read );
						out.flush();
					}
					fis.close();
					
					// 8 ----------------------------------------
					waitForData();
					// Waits for the client's acknowledgement of the file before starting the next
					// one.
					received = in.readLine();

					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			out.print( "DONE\n" );
			out.flush();
			// IOExceptions while reading the final reply are ignored so the socket still gets
			// closed.
			try {
				waitForData();
				received = in.readLine();
			} catch ( IOException e ) {
			}
			mSocket.close();
			FLogger.debug("DONE sending result files", this.getClass());
			
		} catch (IOException e) {
			e.printStackTrace();
			mErrorOccured = true;
		} catch ( FAbortion a ) {
			mErrorOccured = true;
		}
		mServer.threadDone( this );
	}

}
