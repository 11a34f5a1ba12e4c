package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Runs one probe job per selected host, checks what came back, and records a result for each job.
 * Real jobs are refused while a test run is active. Both constructors start the config tester
 * thread right away.
 */
public class FSshResourceManagerTestState extends FIJobAdapter {

    final String mDummyFileName = "dummyInput.txt";
    static SimpleDateFormat dateFormatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss,SSS");
    FSshResourceManagerState mRealState = null;
    Map<FJob, FTestResults> mTestResults = new HashMap<FJob, FTestResults>();
    java.util.concurrent.Semaphore mResultMutex = new java.util.concurrent.Semaphore(1);
    List<FJob> mRunningJobs = new ArrayList<FJob>();
    /**
     * Taken once when the object is built, so every job id in one run shares it:
     * TEST_JOB_<stamp>_0, TEST_JOB_<stamp>_1, and so on.
     */
    long mStartTimeStamp = (new Date()).getTime();
    FConfigTester mThread = null;
    String mUsername = null;
    String mPassword;
    boolean mWasCancelled = false;
    boolean mDone = false;
    boolean mAllStarted = false;
    String mHostIdsToTest = null;

    FSshResourceManagerTestState(FSshResourceManagerState parent, String username, String password,
                                 String hostIds) {
        mRealState = parent;
        mUsername = username;
        mPassword = password;
        mHostIdsToTest = hostIds;
        // All fields are set before start, so the tester thread sees them. The thread may call
        // startJob before the constructor returns.
        mThread = new FConfigTester(this);
        mThread.start();
    }

    FSshResourceManagerTestState(FSshResourceManagerState parent, String username, String password) {
        mRealState = parent;
        mUsername = username;
        mPassword = password;
        mThread = new FConfigTester(this);
        mThread.start();
    }

    @Override
    boolean deleteTempRemoteFiles() {
        return true;
    }

    /** Never any jobs are scheduled in test mode. */
    @Override
    synchronized void schedule() {
            FLogger.error("Cannot schedule while in test run mode!", getClass());
    }

    /** No jobs are accepted in test mode. */
    @Override
    synchronized Map<String, Object> startJobInternal(Map<String, Object> jobMap) {
            Map<String, Object> ret = new HashMap<String, Object>();
            ret.put("errorString", "SshResourceManager is currently in test mode, no jobs are accepted");
            return ret;
    }

    /** Starts one of the test jobs. */
    synchronized void startJob(FJob job) {
        // Check for a task to run
        FTask task = job.getNextTask();
        // A job with no task is neither started nor recorded. It gets no result entry and never
        // counts as running.
        if (task == null)
            return;

        // Start the job...
        FSshThread handler = FSshThread.createSshThread(job, this);
        handler.setTestMode();

        // Run the job, in the thread pool if there is one.
        FSshResourceManagerConfiguration config = mRealState.getConfiguration();
        if (config.getThreadPool() != null)
            config.getThreadPool().execute(handler);
        else
            (new Thread(handler)).start();

        // The handler is already running here. Because startJob and taskDone both lock this
        // object, taskDone for this job cannot run until the job is in mRunningJobs and has its
        // result entry.
        mRunningJobs.add(job);

        // Create test entry for this job
        FApplicationInfo appInfo = job.getAppInfo();
        FHost host = appInfo.getHost();

        FLogger.debug("Started test on host: " + job.getAppInfo().getHost().getHostName(), getClass());

        mTestResults.put(job, new FTestResults(host.getHostName(),
                job.getTempDir() + File.separator + "stdouterroroutput.redirect", job.getJobId()));
    }

    @Override
    synchronized boolean startNextJob() {
        // Test jobs are started directly by the tester thread, never taken from a queue.
        return false;
    }

    @Override
    synchronized void taskDone(FJob job) {
        mRunningJobs.remove(job);

        FLogger.debug("Finished test on host: " + job.getAppInfo().getHost().getHostName(), getClass());

        // Get the information right from the job
        checkResults(job);

        // Check whether really done
        if (!mThread.mCancel && /* If we were not cancelled */
                mRunningJobs.isEmpty() && /* no more jobs running */
                mAllStarted) /* and the config thread has started all jobs */
        {
            // Then notify the resource manager that the test run is finished
            mDone = true;
            // Only the job that finishes last reports completion, and only once the tester thread
            // has set mAllStarted. If every job finished earlier, the tester thread's final block
            // reports instead.
            mRealState.testRunFinished();
        }
    }

    private void checkResults(FJob job) {
        // Null only for a job that was never started through startJob.
        FTestResults res = mTestResults.get(job);
        if (res == null) {
            FLogger.error("Internal error: no test results created for job that's already finished!", getClass());
            return;
        }
        // The checks add up: each failed check appends its own line. The file checks say when
        // earlier errors may have caused them.
        boolean errorOccured = false;

        // Check for connection error
        if (job.getConnectionError() != FSshConnectionError.None) {
                String message = "A connection error occured: " + job.getConnectionError().toString();
                FLogger.warn(message, getClass());
                res.addToResultString(message);
                errorOccured = true;
        }

        // Check for state error
        if (job.getState() != TaskState.Done) {
            String message = "State error. State should be Done, but is: " + job.getState().toString();
            FLogger.warn(message, getClass());
            res.addToResultString(message);
            errorOccured = true;
        }

        // Check for dummy input/result file
        File f = new File(job.getTempDir() + File.separator + mDummyFileName);
        if (!f.exists()) {
            String message = "File transfer problem: Dummy input/result file does not exist.";
            if (errorOccured)
                message += " Could be resulting from previous errors.";
            FLogger.warn(message, getClass());
            res.addToResultString(message);
            errorOccured = true;
        }

        // Check for starter script
        f = new File(job.getTempDir() + File.separator + FSshThread.StarterScriptName);
        if (!f.exists()) {
            String message = "File transfer problem: Starter script file does not exist.";
            if (errorOccured)
                message += " Could be resulting from previous errors.";
            FLogger.warn(message, getClass());
            res.addToResultString(message);
            errorOccured = true;
        }

        // Check exit code
        if (job.getExitStatus() != 0) {
            // A nonzero exit status still marks the job FAILURE, even though the message calls it
            // possibly harmless.
            String message = "Remote process ended with exit status " + job.getExitStatus() + ".";
            FLogger.warn(message, getClass());
            message += " This does not necessarily indicate an actual problem, but could be due"
                    + " to problems with the test executable: " + job.getProcessTask().getExecutable();
            res.addToResultString(message);
            errorOccured = true;
        }

        // The last entry is SUCCESS only if none of the five checks failed.
        if (!errorOccured)
            res.addToResultString("SUCCESS");
        else
            res.addToResultString("FAILURE");

        res.setFinished();

        /* If the user cancelled the test run,
         * the temporary files were not deleted
         * up to this point... */
        if (mWasCancelled) {
            File wd = job.getTempDir();
            mRealState.deleteTempFiles(wd);
        }
    }

    /** Deletes the local temporary files of all test jobs. */
    @Override
    synchronized void cleanUpTempData() {
        FLogger.debug("Deleting temporary files from test run", getClass());

        // Covers every started job, including jobs still running or aborted.
        Iterator<FJob> it = mTestResults.keySet().iterator();
        while (it.hasNext()) {
            FJob job = it.next();
            File wd = job.getTempDir();
            mRealState.deleteTempFiles(wd);
        }
    }

    /** No actual jobs are run, so can't be canceled individually. */
    @Override
    synchronized boolean cancelJob(String jobId) {
        return false;
    }

    @Override
    synchronized boolean cancelAllJobs() {
        // First cancel the configuration in the config tester thread
        mThread.cancel();

        // Remember to still delete the temporary files...
        mWasCancelled = true;

        // Now cancel the test jobs
        Iterator<FJob> jobIt = mRunningJobs.iterator();
        while (jobIt.hasNext()) {
            FJob job = jobIt.next();
            job.abort();
            if (job.getSshThread() != null)
                job.getSshThread().kill();
        }

        // notify the parent we're done with the test run.
        mRealState.testRunFinished();

        // finally return false, to indicate that no jobs could be canceled...
        return false;
    }

    @Override
    String getXServerName() {
        return mRealState.getXServerName();
    }

    @Override
    int getXServerPort() {
        return mRealState.getXServerPort();
    }

    @Override
    boolean isHostKnown(FHost host, JSch jsch, Session session, boolean bCheckJars) {
        return mRealState.isHostKnown(host, jsch, session, bCheckJars);
    }

    @Override
    FRSA getRSA() {
        return mRealState.getRSA();
    }

    /** Returns the currently achieved test states as a Map object. */
    @Override
    synchronized Map<String, Object> getCurrentJobInfo() {
        Map<String, Object> testResults = new HashMap<String, Object>();

        // cancelAllJobs never sets done. It becomes true through the normal completion paths, or
        // when the tester thread found no host to test.
        testResults.put("done", mDone);
        testResults.put("valid", true);

        List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
        Iterator<FJob> it = mTestResults.keySet().iterator();
        while (it.hasNext()) {
            FJob key = it.next();
            FTestResults res = mTestResults.get(key);

            if (res == null)
                continue;

            results.add(res.toMap());
        }
        // Exported as an Object array, not a List.
        testResults.put("results", results.toArray());

        return testResults;
    }

    @Override
    synchronized byte[] loadConsoleOutput(String jobId) {
        FLogger.debug("Loading console output for job: " + jobId, getClass());

        // Look for the test job that corresponds to the given id
        Iterator<FJob> it = mTestResults.keySet().iterator();
        FJob job = null;
        while (it.hasNext()) {
            FJob key = it.next();
            if (key.getJobId().equals(jobId)) {
                job = key;
                break;
            }
        }
        if (job == null) {
            FLogger.debug("Job not found", getClass());
            // An unknown id gives an empty array, never null.
            return "".getBytes();
        }

        FTestResults res = mTestResults.get(job);
        if (res == null) {
            FLogger.debug("No test results", getClass());
            return "".getBytes();
        }

        return res.getConsoleOutput();
    }

    private class FConfigTester extends Thread {
        boolean mCancel = false;
        FSshResourceManagerTestState mState;

        FConfigTester(FSshResourceManagerTestState state) {
            mState = state;
        }

        void cancel() {
            mCancel = true;
        }

        @Override
        public void run() {
            // If there is no username set, find out which of the statically
            // configurated host need authentication.
            boolean needsAuth = (mUsername == null || mUsername.isEmpty());

            List<FHost> hosts = FHost.getPotentialHosts();
            Iterator<FHost> hostIt = hosts.iterator();

            // Create a test application configuration.
            FApplication app = new FApplication();
            app.setName("INTERNAL TEST APPLICATION");
            app.setDescription("");
            app.setFloat(null);
            app.setMinMem(0);
            app.setNeedsX(false);
            app.setRequiredLicenses(0);
            app.setRequiredProcessors(0);

            int testCount = 0;
            // Get host IDs to test, if any.
            int[] testIds = null;
            // The value is a comma-separated list of integer ids, such as "3,7". Entries with
            // spaces or non-digits throw NumberFormatException on this thread before any job
            // starts.
            if (mHostIdsToTest != null && mHostIdsToTest.length() != 0) {
                String[] idStrings = mHostIdsToTest.split(",");
                testIds = new int[idStrings.length];
                for (int i = 0; i < idStrings.length; i++) {
                    testIds[i] = Integer.parseInt(idStrings[i]);
                }
            }
            FSshResourceManagerConfiguration config = mRealState.getConfiguration();

            // mCancel is checked once per host. Cancelling stops further jobs but leaves already
            // started ones to cancelAllJobs.
            while(hostIt.hasNext() && !mCancel) {
                FHost host = hostIt.next();

                // If hosts have associated authentication data, use them.
                // Ignore the other ones. Or, if a username is given for
                // the test run, use the other ones.
                if (!host.hasAuth() && needsAuth)
                    continue;

                // If certain hosts are specified to be tested, only test those.
                if (testIds != null) {
                    boolean hostToTest = false;
                    for (int i = 0; i < testIds.length; i++) {
                        if (testIds[i] == host.getId()) {
                            hostToTest = true;
                            break;
                        }
                    }
                    if (!hostToTest)
                        continue;
                }

                // Create job info object
                FApplicationInfo appInfo = new FApplicationInfo();
                appInfo.setHost(host);
                appInfo.setApp(app);
                appInfo.setNumberOfHardLics(0);
                appInfo.setPath(config.getTestExecutable());

                // Create job
                FJob job = new FJob();
                // testCount only grows for hosts that reach this point, so the suffixes have no
                // gaps: 0, 1, 2.
                job.setJobId("TEST_JOB_" + mStartTimeStamp + "_" + testCount);
                job.setTestAppInfo(appInfo);

                // Prepare job working directory: create local temp dir and input dummy copy task
                mRealState.prepareWorkingDirectory(job);
                prepareDummyInputFile(job);
                testCount++;

                // Now add the process task
                FProcessTask pt = new FProcessTask();
                pt.setExecutable(config.getTestExecutable());
                Vector<String> args = new Vector<String>();
                // Splits on runs of whitespace after trimming. " -a  -b " gives [-a, -b]. An empty
                // argument string gives [""], which the filter drops, so no arguments.
                for (String arg : config.getTestArguments().trim().split("\\s+"))
                    if (!arg.isEmpty())
                        args.add(arg);
                pt.initArgumentString(args);
                job.addTask(pt);

                // And add a copy task copying back
                FCopyTask task = new FCopyTask();
                // "*" copies every remote file back into the local temp dir. checkResults then
                // looks for the dummy file and the starter script there.
                task.setSource("*");
                task.setTarget(job.getTempDir().getAbsolutePath());
                task.setIsInput(false);
                job.addTask(task);

                // Set username & password, if they were prescribed
                if (!needsAuth) {
                    job.setUserName(mUsername);
                    job.setPassword(mPassword);
                }

                // Everything is in place, just start the job
                mState.startJob(job);
            }

            // set done, if there were no jobs to add...
            if (testCount == 0) {
                // once the state has taken this run as its adapter; a cancelled run was already finished
                synchronized (mRealState) {
                    if (!mCancel)
                        mRealState.testRunFinished();
                }
                // Set even for a cancelled run, so a caller polling getCurrentJobInfo sees the run
                // end.
                mDone = true;
            }
            // the jobs may all have finished before the last one was started
            synchronized (mState) {
                mAllStarted = true;
                // This block and taskDone hold the same lock. Either the last taskDone runs after
                // mAllStarted is set and reports, or every job was already gone and this reports.
                // The run is never reported from both.
                if (testCount > 0 && !mCancel && mRunningJobs.isEmpty()) {
                    mDone = true;
                    mRealState.testRunFinished();
                }
            }
        }

        /** The dummy file will contain some message text. */
        private void prepareDummyInputFile(FJob job) {
            // When the file cannot be created, the failure is only logged. The job still runs,
            // without the upload task.
            String fileName = job.getTempDir() + File.separator + mDummyFileName;

            File test = new File(fileName);
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(test);
            }
            catch (FileNotFoundException e) {
                FLogger.warn("Failed to create dummy input file for test job", getClass());
                return;
            }

            try {
                String testData = "This is a dummy input file for a test run. It will not be processed but".
                        concat(" only serves as a check whether file transfer works to the remote host");
                fos.write(testData.getBytes());
                fos.close();

                // Now add a copy task copying the dummy stuff over to the remote host
                FCopyTask task = new FCopyTask();
                task.setSource(test.getAbsolutePath());
                // The relative target name matches mDummyFileName, so the copy-back of "*" lands
                // at the same local path that checkResults tests.
                task.setTarget(mDummyFileName);
                job.addTask(task);
            }
            catch (IOException e) {
                FLogger.warn("Failed to create dummy input file for test job", getClass());
            }
        }
    }

    class FTestResults {
        private String mConsoleFile = "";
        private String mHostName = "";
        private StringBuilder mResultString = new StringBuilder();
        private String mStartTime = "";
        private String mFinishTime = "";
        private String mJobId = "";

        FTestResults(String host, String consoleFile, String jobId) {
            mHostName = host;
            mConsoleFile = consoleFile;
            mStartTime = dateFormatter.format(new Date());
            mJobId = jobId;
        }

        Map<String, Object> toMap() {
            Map<String, Object> ret = new HashMap<String, Object>();

            ret.put("host", mHostName);
            ret.put("start", mStartTime);
            ret.put("finish", mFinishTime);
            ret.put("result", getResultString());
            ret.put("jobId", mJobId);

            return ret;
        }

        void addToResultString(String toAdd) {
            // Append and HTML line break
            mResultString.append(toAdd);
            // The result is shown as HTML, one entry per line.
            mResultString.append("<br/>");
        }

        String getStartTime() {
            // Assure non-null-pointer, nicer for processing on one side...
            if (mStartTime == null)
                return "";

            return mStartTime;
        }

        void setFinished() {
            mFinishTime = dateFormatter.format(new Date());
        }

        String getFinishTime() {
            // Assure non-null-pointer, nicer for processing on one side...
            if (mFinishTime == null)
                return "";

            return mFinishTime;
        }

        String getResultString() {
            return mResultString.toString();
        }

        String getHostName() {
            return mHostName;
        }

        /**
         * Returns a fixed message when the file is missing or cannot be opened. A read error
         * returns whatever was read up to that point.
         */
        byte[] getConsoleOutput() {
            File f = new File(mConsoleFile);
            if (!f.exists())
                return "No console output available".getBytes();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(f);
            }
            catch (FileNotFoundException e) {
                FLogger.warn("Error, while opening the console output file of test job", getClass());
                FLogger.debugStackTrace(e, getClass());
                return "No console output available".getBytes();
            }

            byte[] buf = new byte[256];
            int read = 0;
            StringBuilder ret = new StringBuilder();
            try {
                while ((read = fis.read(buf)) > 0)
                    ret.append(new String(buf, 0, read));
            }
            catch (IOException e) {
                FLogger.warn("Error, while reading the console output file of test job", getClass());
                FLogger.debugStackTrace(e, getClass());
            }
            finally {
                // A failed close is ignored, so the data already read is still returned.
                try { fis.close(); } catch (IOException e1) { }
            }

            return ret.toString().getBytes();
        }
    }
}
