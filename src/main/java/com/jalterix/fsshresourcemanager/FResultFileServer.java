package com.jalterix.fsshresourcemanager;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Multi-threaded server for sending result files after job completion to the requesting client
 *
 */
class FResultFileServer implements Runnable {

	protected int mPort;
	protected Thread mThread;
	protected boolean mKilled;
	protected long mTimeout = 30000;
	protected FSshResourceManagerState mParent;
	protected int mBufferSize = 1024*1024*10; // 10M default
	protected boolean mStartFailed = false;
	protected String mStartFailMessage = "";
	protected ServerSocket mSocket;
	private int mOriginalPort = 0;
	List<FResultThread> mRunningThreads;
	
	/**
	 * Port 0 lets the system pick a free port. bufferSize is given in MB and stored in bytes. The
	 * socket is bound here, so a port that is already in use fails construction.
	 */
	public FResultFileServer(FSshResourceManagerState parent, final int port, long timeout, int bufferSize) throws FInitalizeException {
		if (port < 0 || port > 65535) {
			final String message = "Failed to initialize result file server, port outside of the range [0;65535]";
			FLogger.error(message,FResultFileServer.class);
			throw new FInitalizeException(message);
		}
		
		// Keeps the requested port, so isRandomPort still reports 0 after mPort holds the bound
		// port.
		mOriginalPort = port;
		mParent = parent;
		mPort = port;
		mTimeout = timeout;
		// buffer size is given in MB
		final long bufferSizeLong = (long) bufferSize*1024*1024;
		// Computed as a long so this check cannot overflow. 2048 MB is 2147483648 bytes, one above
		// Integer.MAX_VALUE, and is clamped; 10 MB gives 10485760.
		if (bufferSizeLong > Integer.MAX_VALUE) {
			FLogger.warn("Output buffer size exceeds the limits of Integer, the maximum size is 2097",getClass());
			mBufferSize = Integer.MAX_VALUE;
		} else {
			mBufferSize = bufferSize*1024*1024;
		}
		try {
			mSocket = new ServerSocket(mPort);
		} catch (IOException e) {
			throw new FInitalizeException(e.getMessage()); // Pass through the IOException message
		}
		mPort = mSocket.getLocalPort(); // use random assigned port
		// Workers remove themselves through threadDone while tearDown and abortTransfer iterate;
		// the copy-on-write iterators work on a snapshot.
		mRunningThreads = new CopyOnWriteArrayList<FResultThread>();
		initThread();
	}
	
	void initThread() {
		mThread = new Thread(this,"ResultFileServer");
	}
	
	long getTimeout() {
		return mTimeout;
	}
	
	public void startServer() throws FInitalizeException {
		if (mSocket.isClosed()) {
			// started again after tearDown: it serves on its port anew
			try {
				// mPort already holds the port bound before, so a server first started on port 0
				// comes back on the same port.
				mSocket = new ServerSocket(mPort);
			} catch (IOException e) {
				throw new FInitalizeException(e.getMessage());
			}
			mKilled = false;
			initThread();
		}
		mThread.start();
		if (mStartFailed) {
			throw new FInitalizeException(mStartFailMessage);
		}
    }
	
	public boolean isAlive() {
		return mThread.isAlive();
	}
	
	
	/**
	 * Stop the server and wait for all connections to be finally closed
	 */
	public synchronized boolean tearDown() {
		// mKilled must be true before the socket is closed below. run treats the resulting accept
		// exception as shutdown only when mKilled is set; otherwise it logs the exception and
		// accepts again.
		stopServer();
		FLogger.info("Stopping "+mRunningThreads.size()+" connections",getClass());
		Iterator<FResultThread> it = mRunningThreads.iterator();
		
		// as we do not care anymore, we can abort the transfers
		while (it.hasNext()) {
			FResultThread res = it.next();
			// This only sets a flag; the worker notices it at its next poll in waitForData, within
			// about 100 ms.
			res.abort();
		}
		
		try {
			mSocket.close();
		} catch (IOException e1) {}
		
		long start = System.currentTimeMillis();
		while (mRunningThreads.size() > 0) {
			long cur = System.currentTimeMillis();
			if (cur - start > 1000) {
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
		if (mRunningThreads.size() > 0) {
			FLogger.warn("Not all threads have terminated after 1000ms. Resources *may* leak.",getClass());
		}
		if (mThread.isAlive()) {
			mThread.interrupt();
		}
		// the port is free once the accepting thread has left
		try {
			mThread.join(1000);
		} catch (InterruptedException e) {}
		return true;
	}
	
	public synchronized void stopServer() {
		mKilled = true;
	}
	
	public int getPort() {
		return mPort;
	}
	
	public void threadDone(FResultThread thread, FJob job) {
		mRunningThreads.remove(thread);
	}
	
	public void threadDone(FResultThread thread) {
		mRunningThreads.remove(thread);
	}
	
	public FSshResourceManagerState getParent() {
		return mParent;
	}
	
	int getBufferSize() {
		return mBufferSize;
	}
	
	int getRunCount() {
		return mRunningThreads.size();
	}

	/**
	 * abort the running file transfer of a job
	 * @param jobId job id of the sending file
	 */
	public boolean abortTransfer(String jobId) {
		Iterator<FResultThread> it = mRunningThreads.iterator();
		while(it.hasNext())
		{
			FResultThread cur = it.next();
			if (cur.getJobId().equals(jobId)) {
				cur.abort();
				FLogger.debug("Aborted file transfer for job: "+jobId, getClass());
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public void run() {
		while (!mKilled) {
			try {
				while (!mKilled) {
					final Socket inSoc = mSocket.accept();
					FResultThread resT = new FResultThread(inSoc,this,mTimeout);
					// Registered before start, so a worker that finishes at once removes an entry
					// that already exists.
					mRunningThreads.add(resT);
					resT.start();
				}

				
				while (mRunningThreads.size() > 0) {
					// Wait for still active result threads
				}
				
			} catch(Exception e) {
				if (mKilled) {
                    FLogger.info("Closed ServerSocket",getClass());
				} else {
					FLogger.error("An exception occured in the ResultFileServer: "+e.getMessage(),getClass());
					continue;
				}		
			}
		}
		while (mRunningThreads.size() > 0) {
			// Wait for still active result threads
		}
		
	}
	
	boolean isRandomPort() {
		return (mOriginalPort == 0);
	}

	
	int getOriginalPort() {
		return mOriginalPort;
	}
	

}
