/*
 * Logs the shutdown, calls tearDown on the held manager state when one was given, then clears the
 * reference and logs completion.
 */
package com.jalterix.fsshresourcemanager;

class FShutdownThread extends Thread {

    FSshResourceManagerState mState;

    public FShutdownThread(FSshResourceManagerState state) {
        this.mState = state;
    }

    @Override
    public void run() {
        FLogger.info("Shutting down SshResourceManager", this.getClass());
        if (mState != null) {
            mState.tearDown();
        }
        // With the field cleared, running this thread again skips tearDown.
        mState = null;
        FLogger.info("Stopped SshResourceManager", this.getClass());
    }
}
