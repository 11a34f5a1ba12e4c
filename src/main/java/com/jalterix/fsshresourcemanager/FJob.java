package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.utils.FDBObject;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A job is identified by its client-side id and holds an ordered task list walked by a cursor. It
 * also answers JSch's authentication callbacks with the stored user name and password.
 */
public class FJob extends FDBObject implements UserInfo,
		UIKeyboardInteractive {

	/*
	 * Db entry id
	 */
	private int mId;

	/*
	 * Client-side ID, set when received from the client, never changed
	 */
	private String mJobId = "unset";

	/*
	 * The tasks to be performed on the execution host. They are loaded by the
	 * constructor and are stored in the db. With every progress in the tasks
	 * list, the field "mCurrentTask" is updated.
	 */
	private List<FTask> mTasks;
	/*
	 * Field that tells us which task in the list mTasks is currently active
	 */
	private int mCurrentTask = 0;

	/*
	 * The host the job was submitted to
	 */
	private String mHostAddress = "localhost";
	private int mHostPort = 22;
	private String mUserName = "";
	private String mPassword = "";
	/*
	 * Temporary passwords we can fall back if a password was changed and the
	 * connection failed
	 */
	private String mUserNameBackup = "";
	private String mPasswordBackup = "";

	/*
	 * The sshThread
	 */
	private FSshThread mSshThread;

	/*
	 * Execution host information. We reference execution host by name as well
	 * as application by name.
	 */
	private int mExecutionHost = 0;
	private int mApplication = 0;
	/*
	 * Temporary working directory created by FRemoteFetch and used by FRunTasks
	 * to store files.
	 */
	private File mTempDir;

	/*
	 * The ProcessTask that performs the actual designflow
	 */
	private FProcessTask mProcessTask = null;
	
	private String mOwner = null;
	/*
	 * The w3c-login of the one who submitted the job (sorted on that)
	 */
	private String mSubmitter = "";
	/*
	 * The date of submission. Will get set when the job is created and the one
	 * entity that does not get updated from the client-side. For output and
	 * sorting
	 */
	private Date mSubmitTime = new Date();
	/*
	 * The date the job was started on the execution host
	 */
	private Date mStartTime = null;
	/*
	 * The date the job finished
	 */
	private Date mFinishTime = null;

	private boolean mUseFloat = false;

	private boolean mRemoveRemoteFiles = false;
	
	/*
	 * The exit status of the job that is passed by the FRunTasks thread after
	 * it finished.
	 */
	private int mExitStatus = 0;
	
	/*
	 * If the user wants to receive email notifications
	 */
	private boolean mSendNotificationEmail = false;

	/*
	 * Job infos that are used to populate the notification email
	 */
	private String mDesignName = "";
	private String mProjectName = "";
	
	/*
	 * Address of the Frameworn that owns this job
	 */
	private String mFrameworkAddress = "";
	
	/*
	 * List of files to fetch
	 */
	private List<String> mRequestedFiles = new LinkedList<String>();
	
	/*
	 * These counters get updated by FJob to ensure that licences and cpus that
	 * are returned are the same as those that were given. Idea is to make this
	 * one and only point of failure!
	 */
	private int acquiredLicenses = 0; //number of licenses acquired in job start
	/**
	 * These counters record exactly what run() took, so finish() gives back the same amounts.
	 */
	private int acquiredCpus = 0; //number of cpus acquired in job start
	
	private int mMaxRunTime = 0;
	

	private FSshConnectionError mConnError = FSshConnectionError.None;

	/*
	 * Jobs are going to have AppInfo to use references from the database. For
	 * testing purposes, we create an object that doesn't have to be in the DB
	 */
	private FApplicationInfo mTestAppInfo = null;

	private Set<Integer> mHostsToSkip = new HashSet<Integer>();
	
	/*
	 * Marks this job as needing a hard reschedule (aka waiting for another 
	 * host to be online)
	 */
	private boolean mNeedsHardReschedule = false;
	
	/*
	 * Set if the job is a Caeses-Job
	 */
	private boolean mCaesesJob = false;

	private boolean mCaesesReportServerPortSet = false;
	/**
	 * This stays -1 until set, and toMap sends it as is.
	 */
	private int mCaesesReportServerPort = -1;
	
	private boolean mIsDummyJob = false; //set by FHostDownWorker when dummy job is created
	
	/*
	 * Default constructor that will not be used except by the java framework
	 */
	FJob() {

		setTasks(new LinkedList<FTask>());

	}

	/*
	 * Constructor that can be used to create a job to retry another job with
	 * changed data
	 */
	FJob(final FJob source) {
		// Only id, job id, host, credentials and temp dir are copied. The copy starts with no
		// tasks, no process task, cursor 0, empty backups and a fresh submit time.
		mId = source.mId;

		mJobId = source.mJobId;

		mHostAddress = source.mHostAddress;
		mHostPort = source.mHostPort;

		mUserName = source.mUserName;
		mPassword = source.mPassword;
		
		mTempDir = source.mTempDir;

		/*
		 * Do not add the source's tasks since they will be changed. We can not
		 * just use source's tasks because the JobList might still be using them
		 * and we do not know if they failed or not.
		 */

		setTasks(new LinkedList<FTask>());

	}

	/*
	 * Creates Tasks from the object submitted by the framework
	 */

	@SuppressWarnings("unchecked")
	FJob(final Map<String, Object> jobMap, final String frameworkAddress) {

		// "size" and "removeFiles" must be present: a missing key unboxes null and throws
		// NullPointerException. The other keys fall back to defaults.
		mFrameworkAddress = frameworkAddress;
		
		if (jobMap.containsKey("username"))
			mUserName = (String) jobMap.get("username");

		if (jobMap.containsKey("password"))
			mPassword = (String) jobMap.get("password");

		/*
		 * Iterate over the tasks and create new FTask objects
		 */

		this.setTasks(new LinkedList<FTask>());

		final int size = (Integer) jobMap.get("size");
		for (int i = 0; i < size; i++) {
			// Tasks are read from the keys "task0" to "task<size-1>"; entries that are absent or
			// not maps are skipped.
			String number = "task";
			number += i;

			final Object o = jobMap.get(number);

			Map<String, Object> tmp = null;

			if (o instanceof Map<?, ?>) {
				tmp = (Map<String, Object>) o;
			}

			if (tmp != null) {
				final FTask t = FJobMarshaller.mapToTask(tmp);

				// Copy tasks from the client are dropped; they are created locally from the
				// received input files and prepended.
				if ((t instanceof FCopyTask) == false && t != null) {
					this.addTask(t);
				}
			}
		}

		this.setJobId((String) jobMap.get("taskId"));

		final int rm = (Integer) jobMap.get("removeFiles");
		// Any nonzero value turns on removal of remote files.
		if (rm == 0) {
			this.setRemoveRemoteFiles(false);
		} else {
			this.setRemoveRemoteFiles(true);
		}
		
		if(jobMap.containsKey("owner")) {
			this.setOwner((String) jobMap.get("owner"));
		} else {
			FLogger.warn("Warning: received a job without owner: "+this.getJobId(), this.getClass());
		}
		if(jobMap.containsKey("submitter")) {
			this.mSubmitter = (String) jobMap.get("submitter");
		} else {
			FLogger.warn("Warning: received a job without submitter: "+this.getJobId(), this.getClass());
		}

		if(jobMap.containsKey("sendMail")) {
			int sm = (Integer) jobMap.get("sendMail");
			if(sm == 0)
				mSendNotificationEmail = false;
			else
				mSendNotificationEmail = true;
		} else { //Do not mail if we didn't get a number
			mSendNotificationEmail = false;
		}
		
		if(jobMap.containsKey("designName")) {
			this.setDesignName((String) jobMap.get("designName"));
		} else {
			this.setDesignName("unset");
		}
		
		if(jobMap.containsKey("projectName")) {
			this.setProjectName((String) jobMap.get("projectName"));
		} else {
			this.setProjectName("unset");
		}

		if(jobMap.containsKey("maxRunTime")) {
			this.setMaxRunTime((Integer) jobMap.get("maxRunTime"));
		} else {
			this.setMaxRunTime(0);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode use only the job id, so jobs still carrying the default "unset"
		// compare equal.
		if(!(o instanceof FJob)) {
			return false;
		}
		FJob other = (FJob) o;
		return other.getJobId().equals(mJobId);
	}
	
	@Override
	public int hashCode() {
		return mJobId.hashCode();
	}
	
	/*
	 * Clears the list of requested files
	 */
	void clearRequestedFiles() {
		mRequestedFiles.clear();
	}
	/*
	 * Adds a file name to requested files
	 */
	void addRequestedFile(String fileName) {
		mRequestedFiles.add(fileName);
	}
	
	/*
	 * Returns the names of the files requested by the user
	 */
	List<String> getRequestedFileNames() {
		// The live list is returned, so changes by the caller change this job.
		return mRequestedFiles;
	}

	/*
	 * This will ghost objects everywhere!
	 */
	void prependTask(FTask task) {
		// A null task is ignored, and a second FProcessTask is refused with an error. mCurrentTask
		// is not shifted, so indices of tasks already taken move by one.
		if(task == null) {
			return;
		}
		if(task instanceof FProcessTask) {
			if(mProcessTask != null) {
				FLogger.error("Error: adding multiple ProcessTasks to one job!", this.getClass());
				return;
			}
			mProcessTask = (FProcessTask) task;
		}
		mTasks.add(0, task);
		task.setJob(this);
	}

	
	FProcessTask getProcessTask() {
		return mProcessTask;
	}
	
	boolean getSendNotificationEmail() {
		return mSendNotificationEmail;
	}
	
	/*
	 * Sets current task and all following tasks to Aborted
	 */
	void abort() {
		// The current task, if any, and every task not yet taken end up Aborted; afterwards the
		// cursor is at the end of the list.
		FTask cur = getCurrentFTask();
		if(cur != null) 
			cur.setState(TaskState.Aborted);
		while(hasMoreTasks()) {
			getNextTask().setState(TaskState.Aborted);
		}
	}
	
	/*
	 * Sets current task and all following tasks to Failed
	 */
	void fail() {
		FTask cur = getCurrentFTask();
		if(cur != null)
			cur.setState(TaskState.Failed);
		while(hasMoreTasks()) {
			getNextTask().setState(TaskState.Failed);
		}
	}
	
	/*
	 * Adds a Task to the end of the list of Tasks
	 */
	void addTask(final FTask t) {
		// Only one FProcessTask is accepted per job; later ones are logged and dropped.
		if(t instanceof FProcessTask) {
			if(mProcessTask != null) {
				FLogger.error("Error: adding multiple ProcessTasks to one job!", this.getClass());
				return;
			}
			mProcessTask = (FProcessTask) t;
		}
		getTasks().add(t);
		t.setJob(this);
	}

	/*
	 * Returns the currently active FTask object
	 */
	FTask getCurrentFTask() {
		// mCurrentTask counts tasks taken: 0 means none is current yet, and n means the task at
		// index n-1. After two getNextTask calls, the current task is index 1.
		if(mCurrentTask == 0) {
			return null;
		}
		return getTasks().get(mCurrentTask - 1);
	}

	/*
	 * Returns the index of the current Task
	 */
	int getCurrentTask() {
		return mCurrentTask;
	}

	private void setCurrentTask(final int ct) {
		mCurrentTask = ct;
	}

	String getHostAddress() {
		return mHostAddress;
	}

	int getHostPort() {
		return mHostPort;
	}

	/*
	 * Returns the local id
	 */
	public String getJobId() {
		return mJobId;
	}

	void backUpAuthData() {
		mUserNameBackup = mUserName;
		mPasswordBackup = mPassword;
	}

	/*
	 * Returns the next Task and increases the int that represents the current
	 * Task. Should only be called from FJobProgessor when the current Task was
	 * successfully completed and set to TaskState.Done
	 */

	FTask getNextTask() {
		if (!hasMoreTasks()) {
			return null;
		}
		// The returned task becomes the current one, because the cursor moves past it.
		return getTasks().get(mCurrentTask++);
	}

	FSshThread getSshThread() {
		return mSshThread;
	}
	
	/*
	 * Returns the TaskState of the currently active FTask or New if there is
	 * none.
	 */
	TaskState getState() {
		if (getCurrentFTask() == null) {
			return TaskState.New;
		}
		return getCurrentFTask().getState();

	}

	/*
	 * Returns the TaskState of the requested Task
	 */
	TaskState getState(int taskIndex) {
		
		/*
		 * At the moment the job-program does only request the one and last 
		 * state but this behavior might change later. We might also change
		 * InfoWorker to save the states by index.
		 * 
		 * If we receive a taskIndex of -1, we will assume the last 
		 * task state is requested, if we get higher numbers than the highest 
		 * number possible, we will return done so that the request will stop
		 * getting repeated in the case of some 
		 * problems with the requesting process
		 */
		if(taskIndex >= getTasks().size()) {
			// An index past the end answers Done, so a caller polling with a bad index stops
			// repeating the request.
			FLogger.error("Received a state request for job "+mJobId+" task number: "+taskIndex,this.getClass());
			FLogger.error("But that job only has " + getTasks().size() + "tasks!",this.getClass());
			return TaskState.Done;
		}
		// Any negative index means the last task. With an empty task list this reaches get(-1) and
		// throws IndexOutOfBoundsException.
		if(taskIndex < 0) {
			return mTasks.get(mTasks.size() - 1).getState();
		}
		
		return getTasks().get(taskIndex).getState();
	}

	String getUserName() {
		return mUserName;
	}

	/*
	 * Assigns the temporary working directory to this Job
	 */
	void setTempDir(final File wd) {
		mTempDir = wd;
	}

	File getTempDir() {
		return mTempDir;
	}

	/*
	 * Returns true if there are more Tasks to do
	 */
	Boolean hasMoreTasks() {
		return getTasks().size() > mCurrentTask;
	}

	Boolean isDone() {
		if (getCurrentFTask() == null) {
			return false;
		}

		// Done only when the last task has been taken and has reached Done, Failed or Aborted.
		return ((!hasMoreTasks()) && ((getCurrentFTask().getState() == TaskState.Done)
				|| (getCurrentFTask().getState() == TaskState.Failed) || (getCurrentFTask()
				.getState() == TaskState.Aborted)));
	}

	void setHostAddress(final String host) {
		mHostAddress = host;
	}

	void setHostPort(final int port) {
		mHostPort = port;
	}

	void setJobId(final String jobId) {
		mJobId = jobId;
	}

	void setPassword(final String password) {
		mPassword = password;
	}

	void setSshThread(final FSshThread sshThread) {
		mSshThread = sshThread;
	}

	/*
	 * Sets the state of the current Task
	 */
	void setState(final TaskState state) {
		// Needs a current task: with the cursor at 0, getCurrentFTask returns null and this throws
		// NullPointerException.
		if(state == TaskState.Aborted) {
			getCurrentFTask().setState(state);
			while(hasMoreTasks()) {
				getNextTask().setState(state);
			}
		} else {
			getCurrentFTask().setState(state);
		}
	}

	/*
	 * Returns if authentication data is missing
	 */
	public boolean needsAuth() {
		// Null and empty count alike as missing for both user name and password.
		return mUserName == null || mUserName.isEmpty() || mPassword == null
				|| mPassword.isEmpty();
	}

	void setUserName(final String userName) {
		mUserName = userName;
	}

	/*
	 * Returns the Job as map for delivery over XMLRPC
	 */
	@Override
	public Map<String, Object> toMap() {
		final HashMap<String, Object> jobMap = new HashMap<String, Object>();

		jobMap.put("jobId", getJobId());

		jobMap.put("taskCount", getTasks().size());

		jobMap.put("currentTask", getCurrentTask());

		jobMap.put("owner", (getOwner() != null) ? getOwner() : "");
		
		final FApplicationInfo appInfo = getAppInfo();
		
		// App info exists once setAppInfo has stored host and application ids.
		if(appInfo != null) { //we have app info -> job is running or dead
			jobMap.put("executionHost", appInfo.getHost().getHostName());
			jobMap.put("application", appInfo.getApp().getName());
		} else { //no app info, we don't want to call it "unknown"
			jobMap.put("executionHost", "[unassigned]");
			//use process task application id to identify application
			FApplication app = getProcessTask() == null ? null : FApplication.getApplication(getProcessTask().getApplicationId());
			if(app != null) { //found the application, show it's name
				jobMap.put("application", app.getName());
			} else {//found no app, fill in neutral content
				jobMap.put("application", "[unknown]");
			}
		}

		// A new formatter per call, since SimpleDateFormat instances are not safe to share between
		// threads.
		final SimpleDateFormat dateFormatter = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss,SSS");

		jobMap.put("state", getState().toString());

		jobMap.put("submitTime", dateFormatter.format(getSubmitTime()));

		String startTime = "n/a";
		String endTime = "n/a";

		if (mStartTime != null) {
			startTime = dateFormatter.format(mStartTime);
		}

		if (mFinishTime != null) {
			endTime = dateFormatter.format(mFinishTime);
		}

		jobMap.put("startTime", startTime);
		jobMap.put("finishTime", endTime);

		jobMap.put("submitter", (getSubmitter() != null) ? getSubmitter() : "");
		jobMap.put("needsAuth", needsAuth());
		jobMap.put("frameworkAddress", mFrameworkAddress);
		jobMap.put("designName",getDesignName());
		jobMap.put("projectName", getProjectName());
		
		jobMap.put("reportServerPort", mCaesesReportServerPort);
		
		return jobMap;

	}

	private void setId(final int id) {
		mId = id;
	}

	public int getId() {
		return mId;
	}

	private void setTasks(final List<FTask> tasks) {
		this.mTasks = tasks;
	}

	List<FTask> getTasks() {
		return this.mTasks;
	}

	void setAppInfo(FApplicationInfo executionHost) {
		// Only the ids are kept; getAppInfo loads host and application from the database on every
		// call.
		mExecutionHost = executionHost.getHost().getId();
		mApplication = executionHost.getApp().getId();
	}

	public FApplicationInfo getAppInfo() {
		
		if (mTestAppInfo != null)
			return mTestAppInfo;
		
		// Returns null when the transaction cannot start or the host or application no longer
		// exists. A failed commit is logged but the result is still returned.
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", this.getClass());
			return null;
		}

		FHost h = FHost.getHost(mExecutionHost);
		FApplication a = FApplication.getApplication(mApplication);
		FApplicationInfo ret = null;
		if(h != null && a != null) {
			ret = FApplicationInfo.getApplicationInfo(h, a);
		}

		if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured", this.getClass());
		}

		return ret;

	}
	void setTestAppInfo(FApplicationInfo ai) {
		mTestAppInfo = ai;
	}

	void setOwner(String mOwner) {
		this.mOwner = mOwner;
	}

	public String getOwner() {
		return mOwner;
	}

	public Date getSubmitTime() {
		return mSubmitTime;
	}

	void useFloat() {
		mUseFloat = true;
	}

	boolean usesFloat() {
		return mUseFloat;
	}

	/*
	 * Should be called from job progressor when job is set from new to running
	 * If everythings works, it sets the resources as used
	 * 
	 * @return Returns false if some error occurred in the database system.
	 */
	boolean run() {
		
		// Test jobs skip all license and processor accounting.
		if(mTestAppInfo != null) { //running tests -> we don't use a dn
			return true;
		}
		FApplicationInfo ai = getAppInfo();
		if(ai == null) {
			FLogger.error("No application info for job "+mJobId+" although it's supposed to run now!", this.getClass());
			return false;
		}
		
		FApplication app = ai.getApp();
		FHost host = ai.getHost();

		if (app == null) {
			FLogger.error("Found ApplicationInfo with app == null. This is probably due to database corruption. Cannot run job "+this.getJobId(), this.getClass());
			return false;
		}
		
		if(host == null) {
			FLogger.error("Found ApplicationInfo with host == null. This is probably due to database corruption. Cannot run job "+this.getJobId(), this.getClass());
			return false;
		}
		
		int lics = app.getRequiredLicenses();
		
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", this.getClass());
			return false;
		}
		
		if(usesFloat()) {

			if(app.getFloat() != null) { //Normal case -> do no error handling
				app.getFloat().useLics(lics);
				app.getFloat().update();
				FLogger.debug("Job "+this.getJobId()+" used "+lics+" floating license(s) for app "+app.getName()+" on host "+host.getHostName()+"("+app.getFloat().getUsedLics()+"/"+app.getFloat().getNumber()+")",this.getClass());
			} else if(lics != 0) { //This should never happen, but we cover the case that there is an app that uses float lic without it's object
				FLogger.debug("Job is supposed to use floating license, but there is no floating license for app: "+app.getName()+". This i probably due to database corruption. Cannot run job: "+this.getJobId(), this.getClass());
				// The open transaction is committed before leaving so it is not left open.
				FHibernateUtil.instance().commit();
				return false;
			}
		} else {
			ai.useHardLics(lics);
			ai.update();
			FLogger.debug("Job "+this.getJobId()+" used "+lics+" hard license(s) for app "+app.getName()+" on host "+host.getHostName()+" ("+ai.getNumberOfUsedHardLics()+"/"+ai.getNumberOfHardLics()+")",this.getClass());
		}
		// Stored before the commit result is known; finish() frees this number, not the
		// application's current requirement.
		acquiredLicenses = lics;
		
		int cpus = app.getRequiredProcessors();
		host.useProcessors(cpus);
		host.update();
		acquiredCpus = cpus;
		FLogger.debug("Job "+this.getJobId()+" used "+cpus+" processor(s), host "+host.getHostName()+" uses "+host.getNumberOfUsedProcessors()+"/"+host.getNumberOfProcessors(),this.getClass());
		
		ai.update();
		if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured", this.getClass());
			return false;
		}
		return true;
	}
	
	/*
	 * Should be called when job runs to free it's resources. Notice that the
	 * job does not know if it ran or not, so we have to check that! This is
	 * because JobProcessor may only free those resource where the job was
	 * started.
	 * 
	 * @return Returns false if some error occurred in the database system.
	 */
	boolean finish() {
		if(mTestAppInfo != null) { //running tests -> we don't use a dn
			return true;
		}
		FApplicationInfo ai = getAppInfo();
		if(ai == null) {
			FLogger.error("No application info for job "+mJobId+" although it already ran! Resources cannot be freed!", this.getClass());
			return false;
		}
		
		FApplication app = ai.getApp();
		FHost host = ai.getHost();

		if (app == null) {
			FLogger.error("Found ApplicationInfo with app == null. This is probably due to database corruption. Cannot free resources of job "+this.getJobId(), this.getClass());
			return false;
		}
		
		if(host == null) {
			FLogger.error("Found ApplicationInfo with host == null. This is probably due to database corruption. Cannot free resources of job "+this.getJobId(), this.getClass());
			return false;
		}
		
		// If run() never reached the accounting, both counters are still 0 and nothing is freed.
		int lics = acquiredLicenses;
		
		if(!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured when trying to free a job's resources, this may cause database corruption!", this.getClass());
			return false;
		}
		
		if(usesFloat()) {

			if(app.getFloat() == null) {
				if(lics != 0) {
					FLogger.warn("Job "+this.getJobId()+" tried to free its Floating license, but its null! This is probably due to database corruption.", this.getClass());
				}
			} else {
				app.getFloat().freeLics(lics);
				app.getFloat().update();
				FLogger.debug("Job "+this.getJobId()+" freed "+lics+" floating license(s) for app "+app.getName()+" on host "+host.getHostName()+"("+app.getFloat().getUsedLics()+"/"+app.getFloat().getNumber()+")",this.getClass());
			}
		} else {
			ai.freeHardLics(lics);
			ai.update();
			FLogger.debug("Job "+this.getJobId()+" freed "+lics+" hard license(s) for app "+app.getName()+" on host "+host.getHostName()+" ("+ai.getNumberOfUsedHardLics()+"/"+ai.getNumberOfHardLics()+")",this.getClass());
		}
		
		int cpus = acquiredCpus;
		host.freeProcessors(cpus);
		host.update();
		FLogger.debug("Job "+this.getJobId()+" freed "+cpus+" processor(s), host "+host.getHostName()+" uses "+host.getNumberOfUsedProcessors()+"/"+host.getNumberOfProcessors(),this.getClass());
		
		ai.update();
		
		// The ssh thread reference is dropped as part of freeing the job's resources.
		mSshThread = null;
		
		if(!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured when trying to free a job's resources, this may cause database corruption!", this.getClass());
			return false;
		}
		return true;
	}

	void setRemoveRemoteFiles(boolean removeRemoteFiles) {
		this.mRemoveRemoteFiles = removeRemoteFiles;
	}

	boolean isRemoveRemoteFiles() {
		return mRemoveRemoteFiles;
	}

	void setSubmitter(String submitter) {
		this.mSubmitter = submitter;
	}

	public String getSubmitter() {
		return mSubmitter;
	}
	
	/*
	 * Sets the exit status of the FProcessTask
	 */
	void setExitStatus(int exitStatus) {
		this.mExitStatus = exitStatus;
	}
	/*
	 * @return Returns the Exit Status of the FProcessTask
	 */
	public int getExitStatus() {
	return this.mExitStatus;
	}

	void setStartTime(Date startTime) {

		mStartTime = startTime;

	}

	public Date getStartTime() {
		return mStartTime;
	}

	void setFinishTime(Date endTime) {

		mFinishTime = endTime;

	}

	public Date getFinishTime() {
		return mFinishTime;
	}
	
	public String getFrameworkAddress() {
		return mFrameworkAddress;
	}
	public void setFrameworkAddress(String address) {
		mFrameworkAddress = address;
	}
	
	void setMaxRunTime(int mMaxRunTime) {
		this.mMaxRunTime = mMaxRunTime;
	}

	int getMaxRunTime() {
		return mMaxRunTime;
	}
	
	void setDesignName(String mDesignName) {
		this.mDesignName = mDesignName;
	}

	public String getDesignName() {
		return mDesignName;
	}
	
	void setProjectName(String mProjectName) {
		this.mProjectName = mProjectName;
	}

	public String getProjectName() {
		return mProjectName;
	}

	public FSshConnectionError getConnectionError() {
		return mConnError;
	}

	void setConnectionError(FSshConnectionError error) {
		mConnError = error;
	}

	public boolean hadConnectionError() {
		return mConnError != FSshConnectionError.None;
	}

	void reset() {
		// Restores the credentials saved by backUpAuthData; without that call both become empty
		// strings.
		mPassword = mPasswordBackup;
		mUserName = mUserNameBackup;

		// The cursor returns to "no task taken" and every task is set back to New.
		mCurrentTask = 0;

		for (FTask t : mTasks) {
			t.setState(TaskState.New);
		}
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#getPassphrase()
	 */
	public String getPassphrase() {
		// used when user is authenticated by pubkey, so not used

		return null;
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#getPassword()
	 */
	public String getPassword() {
		// used to authenticate non-interactive

		return mPassword;
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#promptPassphrase(java.lang.String) used
	 * when user is authenticated by pubkey, so not used
	 */
	public boolean promptPassphrase(String message) {
		// Only password and keyboard-interactive login are supported, so no passphrase is ever
		// requested.
		return false;
	}

	// a refused login is not tried twice: each session ends after its first failed authentication
	// ("Auth fail"), before a server ends it for too many failures
	static {
		JSch.setConfig("MaxAuthTries", "1");
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#promptPassword(java.lang.String)
	 */
	public boolean promptPassword(String message) {
		// used for auth after PublicKey autehntication failed
		// TODO return false and throw exception if authentication failed,
		// so we don't try it twice

		return true;
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#promptYesNo(java.lang.String) we always
	 * want to see informational messages
	 */
	public boolean promptYesNo(String message) {

		// Answers yes to every question JSch asks.
		return true;
	}

	/*
	 * @see com.jcraft.jsch.UserInfo#showMessage(java.lang.String)
	 */
	public void showMessage(String message) {
		// used for error messages on connection etc.
		FLogger.debug("\n" + message, this.getClass());
	}

	/*
	 * @see com.jcraft.jsch.UIKeyboardInteractive#promptKeyboardInteractive(
	 * java.lang.String, java.lang.String, java.lang.String, java.lang.String[],
	 * boolean[])
	 */
	public String[] promptKeyboardInteractive(final String destination,
			final String name, final String instruction, final String[] prompt,
			final boolean[] echo) {
		// used to authenticate interactive
		// TODO make multi-step

		final String[] result = new String[prompt.length];

		// Echoed prompts are answered with the user name and hidden ones with the password. prompt
		// and echo are expected to have equal length.
		for (int i = 0; i < prompt.length; i++) {
			if (echo[i]) {
				result[i] = mUserName;
			} else {
				result[i] = mPassword;
			}
		}

		return result;
	}
	
	public void addHostToSkip(int hostId) {
		mHostsToSkip.add(hostId);
	}
	void clearHostsToSkip() {
		mHostsToSkip.clear();
	}
	public boolean skipHost(int hostId) {
		// Hosts added here stay skipped until clearHostsToSkip is called.
		return mHostsToSkip.contains(hostId);
	}

	boolean isNeedsHardReschedule() {
		return mNeedsHardReschedule;
	}

	void setNeedsHardReschedule(boolean mNeedsHardReschedule) {
		this.mNeedsHardReschedule = mNeedsHardReschedule;
	}

	boolean isCaesesJob() {
		return mCaesesJob;
	}

	void setCaesesJob(boolean mCaesesJob) {
		this.mCaesesJob = mCaesesJob;
	}
	
	int getCaesesReportServerPort() {
		return mCaesesReportServerPort;
	}

	void setCaesesReportServerPort(int mCaesesReportServerPort) {
		this.mCaesesReportServerPort = mCaesesReportServerPort;
	}
	void setIsDummyJob(boolean dummy) {
		mIsDummyJob = dummy;
	}
	boolean getIsDummyJob() {
		return mIsDummyJob;
	}

	boolean isCaesesReportServerPortSet() {
		return mCaesesReportServerPortSet;
	}

	void setCaesesReportServerPortSet(boolean mCaesesReportServerPortSet) {
		this.mCaesesReportServerPortSet = mCaesesReportServerPortSet;
	}


}
