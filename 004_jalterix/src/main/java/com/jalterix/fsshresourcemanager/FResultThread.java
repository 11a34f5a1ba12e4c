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

class FResultThread extends Thread {
	FResultFileServer mServer;
	Socket mSocket;
	long mTimeout = 30000;
	boolean mErrorOccured = false;
	String mJobId = "na";
	boolean mAborted = false;
	
	
	FResultThread(Socket inSoc, FResultFileServer server, long timeout) {
		mSocket = inSoc;
		mServer = server;
	}
	
	boolean errorOccured() {
		return mErrorOccured;
	}
	
	String getJobId() {
		return mJobId;
	}
	
	void abort() {
		mAborted = true;
	}
	
	boolean wasAborted() {
		return mAborted;
	}
	
	void waitForData() throws SocketTimeoutException, IOException, FAbortion {
		waitForData("");
	}
	void waitForData(String context) throws SocketTimeoutException, IOException, FAbortion {
		long start = System.currentTimeMillis();
		while (mSocket.getInputStream().available() <= 0) {
			long cur = System.currentTimeMillis();
			// check timeout if set
			if (mTimeout > 0 && (cur - start) > mTimeout) {
				throw new SocketTimeoutException("Timeout during file exchange"+": "+context);
			}
			if (mAborted) {
				throw new FAbortion();
			}
			try {
				sleep(100);
			} catch (InterruptedException e) {}
        }
	}
	
	@Override
	public void run() {
		FLogger.debug("Incoming result file connection", getClass());
		int bufferSize = mServer.getBufferSize();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			PrintStream out = new PrintStream(mSocket.getOutputStream());
			String received = null;

			waitForData();
			received = in.readLine();
			if (!received.equals("HELO")) {
				FLogger.error("Protocol error during result file exchange", getClass());
				out.print("ERROR\n");
				out.flush();
				mErrorOccured = true;
				mSocket.close();
				mServer.threadDone(this);
				return;
			}
			
			out.print("HELO\n");
			out.flush();
			
			waitForData();
			received = in.readLine();
			FSshResourceManagerState state = mServer.getParent();
			FJob job = state.getJobById(received);
			if (job == null) {
				job = state.getPreparedJob(received,true);
				if (job == null) {
					FLogger.error("Received result request for unknown job id: "+received, getClass());
					out.print("ERROR\n");
					out.flush();
					mErrorOccured = true;
					mSocket.close();
					mServer.threadDone(this);
					return;
				}
			}
			mJobId = received; // Needed for abort from the outside
			List<File> outputFiles = state.getOutputFiles(job);
			if (outputFiles == null) {
				FLogger.error("Could not get output files for Job: "+received,getClass());
				// Error before GO
				out.print("ERROR\n");
				mErrorOccured = true;
				mSocket.close();
				mServer.threadDone(this);
				return;
			}
			out.print("GO\n");
			out.flush();
			Iterator<File> it = outputFiles.iterator();
			int i = 0;
			while (it.hasNext()) {
				File f = it.next();
				if (f.isDirectory()) {
					FLogger.error("Skipping file "+i+" (directory)",getClass());
					i++;
					continue;
				}
				i++;
				FileInputStream fis;
				try {
					fis = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					mErrorOccured = true;
					continue;
				}
				try {
					String lName = null;
					lName = f.getAbsolutePath();
					lName = lName.replace(job.getTempDir().getAbsolutePath(),"");
					lName = lName.substring(1);
                    lName = lName.replace("\\", "/");
					out.print(lName+"\n");
					out.flush();
					waitForData();
					received = in.readLine();
					long fileSize = f.length();
					String bla = ""+fileSize;
					out.print(bla+"\n");
					out.flush();
					
					waitForData();
					received = in.readLine();
					if (fileSize == 0) { // No need to send an empty file
						fis.close();
						continue;
					}
					if (!received.equals("GO")) {
						continue;
					}
					
					byte [] data = null;
					if (bufferSize == 0) {
						int b;
						if (fileSize > Integer.MAX_VALUE)
							b = Integer.MAX_VALUE;
						else
							b = (int)fileSize;
						data = new byte[b];
					} else {
						data = new byte[bufferSize];
					}
					
					int totalRead = 0;
					int read = 0;
					while (totalRead < fileSize) {
						read = fis.read(data);
						if (read <= 0)
							break;
						totalRead += read;
						out.write(data,0,read);
						out.flush();
					}
					fis.close();
					waitForData();
					received = in.readLine();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			out.print("DONE\n");
			out.flush();
			try {
				waitForData();
				received = in.readLine();
			} catch (IOException e) {
				// our input stream may have been aborted
			}
			mSocket.close();
			FLogger.debug("DONE sending result files",getClass());
		} catch (IOException e) {
			e.printStackTrace();
			mErrorOccured = true;
		} catch (FAbortion e) {
			mErrorOccured = true;
		}
		mServer.threadDone(this);
		return;
	}
}
