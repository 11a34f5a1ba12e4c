package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

/** Abstract base class to execute processes on remote systems.
    This class provides the common interface for test mode and normal mode;
    the transport specific sub-classes (JSch, local) do the actual work. */
 
abstract class FSshThread implements Runnable
{	
	/**
	 * Name of the starter script. writeStarterScript puts it in the job's local temp directory,
	 * and only in test mode.
	 */
	public static String StarterScriptName = "_runRemoteProcess_.bat";

	/** This is the object containing the information about
	 *  what to run and where
	 */
	protected FJob mJob = null;
	
	/** This is the parent object. It is notified about the job
	 *  being done via a call to its taskDone function 
	 */
	protected FIJobAdapter mParent = null;

	/** If this flag is set to true, the thread shall be terminated
	 *  as soon as possible (e.g. when the next job is about to start
	 *  or when the last one has returned) 
	 */
	protected volatile boolean mKilled = false;
	
	/** The name or IP address of the X server for all new jobs to contact 
	 */
	protected String mXServerHostName = null;
	
	/** The port of the local X server to be used by new jobs
	 */
	protected int mXServerPort = 0;

	/** Set to true, if the thread handels the Caeses checker job */
	protected boolean mCaesesChecker = false;
	
	/** Whether the thread is currently running */
	protected boolean mRunning = false;
	
	/** Whether the thread was already started, at all */
	protected boolean mWasStarted = false;

	/** Whether this thread is supposed to run in test mode */
	protected boolean mTestMode = false;
	
	FJob getJob() { return mJob; }
	
	enum Type { JSch,
					Mav
	}

	/** Creates an SSH thread object, depending on the host configuration.
	 */
	static FSshThread createSshThread(FJob job, FIJobAdapter rm)
	{
		// Without the checker flag, a missing parent is logged as an error when run ends.
		return createSshThread(job, rm, false);
	}
	static FSshThread createSshThread(FJob job, FIJobAdapter rm, boolean caesesChecker)
	{
		FApplicationInfo appInfo = job.getAppInfo();		
		FSshThread thread = null;
		if (appInfo != null)
		{
			FHost host = appInfo.getHost();
			
			// Run local host without SSH
			if (host != null && host.getIsLocal())
				thread = new FSshThreadLocal(job, rm);
		}
		
		// Run with JSch in all other cases...
		if (thread == null)
			thread = new FSshThreadJSch(job, rm);
		// The flag is set after construction because the constructors called here take only the
		// job and the adapter.
		thread.mCaesesChecker = caesesChecker;
		return thread;
	}
	
	/**
	 * Registers this thread with the job, so job must not be null. The X server name and port are
	 * read only once, so later changes in the adapter do not reach this thread.
	 */
	FSshThread(FJob job, FIJobAdapter rm, boolean caesesChecker)
	{
		mParent = rm;
		mJob = job;
		mJob.setSshThread(this);
		mXServerHostName = rm.getXServerName();
		mXServerPort = rm.getXServerPort();
		mCaesesChecker = caesesChecker;
	}
	
	FSshThread(FJob job, FIJobAdapter rm)
	{
		mParent = rm;
		mJob = job;
		mJob.setSshThread(this);
		mXServerHostName = rm.getXServerName();
		mXServerPort = rm.getXServerPort();
	}

	/** Puts the thread in test mode. Directories etc. are organized slightly differently
	 * in this case. Therefore this must be set before making the remote working directory
	 * and before copying the first files to the remote system.
	 */
	void setTestMode() { mTestMode = true; }

	/** In test mode, the command line that runs the test executable is kept as the starter script
	 *  in the job's local folder, where the test run looks for it. */
	protected void writeStarterScript(String command)
	{
		if (!mTestMode)
			return;
		try (FileOutputStream script = new FileOutputStream(mJob.getTempDir().getAbsoluteFile() + "/" + StarterScriptName)) {
			script.write((command + "\n").getBytes());
		} catch (IOException e) {
			// A failed write is only logged at debug level, and the job goes on without the
			// script.
			FLogger.debugStackTrace(e, this.getClass());
		}
	}

	/** Here is the main thread code for receiving and running
	 *  jobs and resuming the parent on completion.
	 */
	@Override
	public void run()
	{
		// Set running status
		mRunning = true;
		// Unlike mRunning, this stays true after run returns, so callers can tell a finished
		// thread from one that never started.
		mWasStarted = true;

		// if no job set, we can't do anything
		if (mJob == null) {
			FLogger.error("Can't run thread: No Job set", this.getClass());
			mJob.fail();

			// Make a comment about this to the stdouterroroutput.redirect file
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mJob.getTempDir().getAbsoluteFile() + "/stdouterroroutput.redirect", true);
				fos.write("Failed to run thread, no job set!\n".getBytes());
				fos.write(getErrorString().getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				FLogger.warn("Failed to open file output stream: ", this.getClass());
				e.printStackTrace();
			} catch (IOException e) {
				FLogger.warn("Output stream error: ", this.getClass());
				e.printStackTrace();
			}

			// Report failed busy state to parent to prevent it from waiting
			if (mParent != null)
				mParent.taskDone(mJob);			
			// Waiters are woken only after taskDone, but mRunning is cleared after that, so a
			// woken waiter may still briefly see isRunning() return true.
			synchronized (this) { notifyAll(); }

			// Mark the thread as not running anymore
			mRunning = false;
			return;
		}

		// Save the job start time
		mJob.setStartTime(new Date());

		// Connect to the SSH server...
		if (connect() == false) {
			// Set connection error. If not set yet by someone else, it must be set here
			if (mJob.getConnectionError() == FSshConnectionError.None)
				mJob.setConnectionError(FSshConnectionError.Unknown);

			// Set job state to failed
			mJob.fail();
			FLogger.error("Failed to connect", this.getClass());

			// Make a comment about this to the stdouterroroutput.redirect file
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(mJob.getTempDir().getAbsoluteFile() + "/stdouterroroutput.redirect", true);
				fos.write("Failed to connect to SSH host\n".getBytes());
				fos.write(getErrorString().getBytes());
				fos.close();
			} catch (FileNotFoundException e) {
				FLogger.warn("Failed to open file output stream: ", this.getClass());
				e.printStackTrace();
			} catch (IOException e) {
				FLogger.warn("Output stream error: ", this.getClass());
				e.printStackTrace();
			}

			// Report failed busy state to parent to prevent it from waiting
			if (mParent != null)
				mParent.taskDone(mJob);
			else
				FLogger.error("Ssh thread does not have a parent to report to!", this.getClass());
			mJob.setFinishTime(new Date());
			// The finish time is set before waiters are woken, so they see it.
			synchronized (this) { notifyAll(); }

			// Mark the thread as not running anymore
			mRunning = false;
			return;
		}
		// Clears any error left by an earlier attempt, so a job that connects now does not keep
		// reporting the old failure.
		mJob.setConnectionError(FSshConnectionError.None);

		// Fetch application info for the job
		String hostName = "";
		String workingDir = "";
		String appName = "";
		FApplicationInfo appInfo = mJob.getAppInfo();
		if (appInfo != null)
		{
			FHost host = appInfo.getHost();
			if (host != null)
			{					
				hostName = host.getHostName();
				// This is for display only and stays empty when there is no host. Example: root
				// "/data", temp dir "tmp", user "bob", job 42 give "/data/tmp/bob/42".
				workingDir = host.getSftpRoot() + "/" + host.getTempDir() + "/" + mJob.getUserName() + "/" + mJob.getJobId();
			}
			
			FApplication app = appInfo.getApp();
			if (app != null)
				appName = app.getName();
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(mJob.getTempDir().getAbsoluteFile() + "/stdouterroroutput.redirect", true);
		} catch (FileNotFoundException e) {
			FLogger.warn("Failed to open file output stream: ", this.getClass());
			FLogger.debugStackTrace(e, this.getClass());
		}

		// Output running job info to stdouterroroutput.redirect file
		if (fos != null)
			try {
				fos.write(("Running job (Application: " + appName + ") " + mJob.getJobId() + " (Project: "
					+ mJob.getProjectName() + ", Design: " + mJob.getDesignName()
					+ ")\nExecuting host: " + hostName + "\nWorking directory: " + workingDir + "\n").getBytes());
				// The finally block closes the stream too, which also covers a failed write.
				// Closing a FileOutputStream a second time has no effect.
				fos.close();
			} catch (IOException e) {
				FLogger.warn("Output stream error: ", this.getClass());
				FLogger.debugStackTrace(e, this.getClass());
			}
			finally {
				try { fos.close(); } catch (IOException e) { FLogger.debugStackTrace(e, this.getClass()); }
			}

		// Set up the remote directory
		if (makeRemoteWorkingDirectory()) {
			// Set job state to running
			mJob.setState(TaskState.Running);

			// Each task overwrites the job state, so the job ends with the result of the last task
			// performed. A failed task followed by a successful one leaves the job Done.
			FTask currentTask = mJob.getCurrentFTask();
			
			// A do-while runs the current task even if kill was already requested. The base class
			// checks mKilled only between tasks and never interrupts a running one.
			do {
				// Perform the task
				 try {
					 currentTask.setState(TaskState.Running);
					 if (currentTask.perform() == false)
						 mJob.setState(TaskState.Failed);
					 else
						 mJob.setState(TaskState.Done);
				 }
				 catch (Throwable t) {
					 // Catching Throwable ensures that disconnect and taskDone below still run, so
					 // the parent is not left waiting on a task that threw.
					 t.printStackTrace();
					 FLogger.warn("An unexpected error occured: " + t.getMessage(), this.getClass());
					 mJob.setState(TaskState.Failed);
				 }
				 
				 // Get the next task...
				 if (mJob.hasMoreTasks())
					 currentTask = mJob.getNextTask();
				 else
					 currentTask = null;
			}
			while (currentTask != null && mKilled == false);
		}
		else
			// Set job state to failed
			mJob.setState(TaskState.Failed);

		// If the job was killed, cleanup any remote data that may have been generated yet
		if (mKilled)
		{			
			/** Only set the job to be aborted, if it is not halfway scheduled for being rerun */
			if (mJob.isNeedsHardReschedule() == false)
				mJob.abort();

			// This must run before disconnect, because cleanup uses the open connection.
			if (cleanupCanceledJob() == false)
				FLogger.warn("Failed to remove temporary data from remote computer for canceled job: "
						+ mJob.getJobId(), this.getClass());
		}

		// Disconnect
		disconnect();
			
		// Set finish time
		mJob.setFinishTime(new Date());
				
		// Report busy state change to parent
		if (mParent != null)
			mParent.taskDone(mJob);
		else
			if (mCaesesChecker == false)
			FLogger.error("Ssh thread does not have a parent to report to!", this.getClass());		
		
		FLogger.debug("Job done, leaving thread", this.getClass());
		synchronized (this) { notifyAll(); }

		// Mark the thread as not running anymore
		mRunning = false;
	}
	
	/** Sets the killed flag. The thread will quit running as soon
	 *  as possible after this is called.
	 */
	Boolean kill() {
		// This only sets the flag, which run checks between tasks. A subclass may also stop the
		// running process.
		mKilled = true;
		return true;
	}
	
	/** Copies a cancelation file. */
	Boolean copyCancelationFile(FCopyTask task) {
		return copyFile(task);
	}
	
	/** Returns, whether or not the thread is currently running. */
	boolean isRunning() {
		return mRunning;
	}
	
	/** Returns, whether or not the thread was already started. */
	boolean wasStarted() {
		return mWasStarted;
	}
	
	protected void extractCaesesReportServerPort(String s) {
		int port = -1;
		// The expected line is "###REPORTSERVER### success 8080", which gives port 8080. Any line
		// with the marker marks the port as set, so later lines are not parsed again, even if no
		// port was recorded.
		if (s.startsWith("###REPORTSERVER###")) {
			// The line carries the information
			// about the port number the report server is listening to
			mJob.setCaesesReportServerPortSet(true);
			// The split is on single spaces, so a doubled space yields an empty part and the
			// "success" check fails.
			String [] parts = s.split(" ");

			// Get the port from string "###REPORTSERVER### success <port>"
			if (parts.length >= 3 && parts[1].equals("success")) {
				try {
					// Take the third part of the splitted string and trim it, then parse it
					port = Integer.parseInt(parts[2].trim());
					mJob.setCaesesReportServerPort(port);
				}
				catch (NumberFormatException ex) {
					FLogger.warn("Failed to parse report server port: " + parts[2], this.getClass());
				}
			}
		}
	}

	// Abstract methods. Need to be implemented by the transport specific
	// classes (JSch, local)
	abstract Boolean copyFile(FCopyTask task);
	abstract Boolean runExternalProcess(FProcessTask task);
	abstract Boolean isConnected();
	abstract Boolean disconnect();
	/**
	 * On failure, implementations should set the job's connection error if they know the cause.
	 * Otherwise run records Unknown.
	 */
	abstract Boolean connect();
	abstract String getErrorString();
	abstract Boolean makeRemoteWorkingDirectory();
	abstract boolean cleanupCanceledJob();
}
