/*
 * Declares the package-private contract for a job adapter: starting the next job or a given job,
 * reporting and cancelling jobs, the X server endpoint, host key checks on a JSch session, console
 * output and cleanup of temporary data.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FHost;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.Map;

/* private package */abstract class FIJobAdapter {
    abstract boolean startNextJob();
    abstract void taskDone(FJob afterTask);
    abstract Map<String,Object> startJobInternal(Map<String,Object> jobInfo);
    abstract Map<String, Object> getCurrentJobInfo();
    abstract boolean cancelJob(String jobId);
    abstract boolean cancelAllJobs();
    abstract String getXServerName();
    abstract int getXServerPort ();
    abstract boolean isHostKnown(FHost host, JSch jsch, Session session,
            boolean usePassAuth);
    abstract FRSA getRSA();
    abstract byte[] loadConsoleOutput(String id);
    abstract void cleanUpTempData();
    abstract boolean deleteTempRemoteFiles();
    abstract void schedule();
    /**
     * The only member with a body; it returns false unless a subclass overrides it.
     */
    boolean allowMultipleCommands()   { return false; }
}
