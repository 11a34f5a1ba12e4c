package com.jalterix.fsshresourcemanager;

import java.net.Socket;

/**
 * The FInputFileServer is a thread opening an ServerSocket and waiting for
 * incoming connections. It starts FInputThreads to handle those connections and
 * accepts more connections. (Similar to the FResultFileServer)
 *
 */
class FInputFileServer extends FResultFileServer {

    public FInputFileServer(FSshResourceManagerState parent, int mPort, long mTimeout, int mBufferSize)
            throws FInitalizeException {
        super(parent, mPort, mTimeout, mBufferSize);
    }

    @Override
    void initThread() {
        // Only the thread name differs from the parent class; the socket, timeout and buffer setup
        // all come from FResultFileServer.
        mThread = new Thread(this, "InputFileServer");
    }

    @Override
    public void run() {
        while (!mKilled) {
            try {
                while (!mKilled) {
                    // Blocks until a client connects. If the socket is closed while waiting,
                    // accept throws and control passes to the catch block.
                    Socket inSoc = mSocket.accept();
                    FInputThread resT = new FInputThread(inSoc, this, mTimeout);
                    mRunningThreads.add(resT);
                    resT.start();
                }
                // Spins without sleeping until each FInputThread has called threadDone, which
                // removes it from mRunningThreads.
                while (mRunningThreads.size() > 0) {
                    // wait until all threads are closed
                }
            } catch (Exception e) {
                // Once mKilled is set, an exception from accept is the expected result of closing
                // the socket, so it is logged as info.
                if (!mKilled) {
                    FLogger.error("An exception occured in the InputFileServer: " + e.getMessage(), getClass());
                } else {
                    FLogger.info("Closed ServerSocket", getClass());
                }
            }
        }
        while (mRunningThreads.size() > 0) {
            // wait until all threads are closed
        }

    }

    @Override
    public void threadDone(FResultThread thread, FJob job) {
        this.mRunningThreads.remove(thread);
        // When job is null, the thread is still removed, but the parent is not told that
        // preparation finished.
        if (job != null) {
            this.mParent.jobPreparationFinished(job, thread.errorOccured(), thread.wasAborted());
        }
    }

}
