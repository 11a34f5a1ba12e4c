package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FFloatingLicense;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;
import com.jalterix.fsshresourcemanager.config.FUserRole;
import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The main class of the resource manager
 * It is:
 * - the data model: It holds references to all hosts, applications and it's resources.
 * - the data manager: It manages the hosts, applications and manages the creation of FJob objects from AddJob commands
 * 
 * The class also wraps functionality for the administration commands
 * (like e.g. generating a list of the currently running jobs)
 *
 */
public class FSshResourceManagerState extends FIJobAdapter 
{

	private final String mMailNotificationSubject = "[SSHResourceManager] Finished job notification";
	/**
	 * The placeholders {user}, {jobid} and {appname} are replaced in sendJobFinishedMail.
	 */
	private final String mMailNotificationBody = "Dear {user},\n\n"
		+ "Your job with the id {jobid} ({appname}) has finished.\n\n"
		+ "Regards, your SSH Resource Manager\n\n"
		+ "This is a generated email, please do not reply.";
	private int mId;

    // state
    static final Map<String, Class<?>> sCancelers = new HashMap<String, Class<?>>();	
	
	/**
	 * Per-user waiting queues: the queue at index i belongs to the name at index i of
	 * mIdxToUserName. Both lists only ever grow and a queue is kept even when empty, so an index
	 * stays valid for the lifetime of the state.
	 */
	private List<List<FJob>> mWaitingQueues;

	/**
	 * Runs parallel to mWaitingQueues and holds submitter or owner names, depending on the
	 * scheduler fairness criterion.
	 */
	private List<String> mIdxToUserName;

	private List<FJob> mRunningJobs;
	
	/**
	 * Maps a host id to the ids of the running jobs on that host, filled by addJobToRunningList
	 * and emptied by removeJobFromRunningList. A set stays in the map after its last job leaves,
	 * so isHostUsed judges by size, not by the presence of the key.
	 */
	private Map<Integer, Set<String>> mUsedHosts;

	private List<FJob> mFinishedJobs;

	// maps from job id to the according job object
	private Map<String, FJob> mJobIdToJob;
		
	// jobs in this collection are scheduled, but the input files are not yet copied to the result manager
	private Map<String, FJob> mPreparedJobs;
	
	// collection for failed prepared jobs. This collection is polled by the client and the Job is removed as soon as the client
	// confirms the receive of the error state
	private Map<String, FJob> mFailedPreparedJobs;

	// contains the set of blocked Addresses that may not start new jobs
	private Map<String, Date> mBlockedAddresses;
		
	/**
	 * This is a nesting counter, not a flag: every blockScheduleGlobally(true) needs its own
	 * (false) before jobs start again. Example: block, block, unblock leaves 1 and the schedule
	 * still blocked.
	 */
	private int mScheduleGloballyBlocked = 0;

	// time since the schedule is globally blocked by a host
	private Date mScheduleGloballyBlockTime = null;
	
	FIScheduler mScheduler = null;

	/**
	 * This Java Session allows us to connect to remote hosts and copy files
	 */
	private JSch mJsch = null;

	/**
	 * This is shared connection state for the known-host methods: prepareKnownHostsConnection
	 * fills it together with mJsch, checkKnownHosts reads both, and endConnection clears them.
	 * Every prepare has to be followed by endConnection.
	 */
	private Session mSession = null;

	/**
	 * Mutex for synchronization of all tasks that must be done by the schedule mutually exclusive
	 */
	final Semaphore mMutex = new Semaphore(1);
	
	/**
	 * stores the time when the resource manager startet, i.e. the time the server was initalized
	 */
	Date mStartTime;

	/**
	 * This job adapter either refers to the state object (normal work) or to a specialized adpater
	 * for testing purpose (e.g. used by the hardware test)
	 */
	private FIJobAdapter mJobAdapter = (FIJobAdapter)this;
	/**
	 * This keeps the adapter of the last test run after mJobAdapter went back to this state, until
	 * clearTestResults.
	 */
	private FIJobAdapter mLastTestAdapter = null;

	/**
	 * is true, if the resource manager is prepared for an update.
	 * No new jobs are accepted in this state and the update can be done
	 */
	private boolean mUpdatePrepared = false;
	
	/**
	 * Name of the properties file to be used
	 */
	private String mPropertiesFile = "SshResourceManager.properties";
	
	/**
	 * All local configuration variables
	 */
	private FSshResourceManagerConfiguration mConfiguration;
	
	/**
	 * All counters queried by the state
	 */
	private int mStartedJobsCounter = 0;
	private int mFinishedJobsCounter = 0;
	/**
	 * A failed job that is requeued raises both mFailedJobsCounter and this counter. These totals
	 * live only in memory and start at zero with each instance.
	 */
	private int mRescheduledJobsCounter = 0;
	private int mFailedJobsCounter = 0;
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Getter used by the configuration handle class
	 * @return
	 */
	FSshResourceManagerConfiguration getConfiguration() {
		return(mConfiguration);
	}
	
	/**
	 * Stes the configuration of the state, called from the configuration handle class
	 * @param config
	 */
	void setConfiguration(FSshResourceManagerConfiguration config) {
		mConfiguration = config;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Construction.
	 * 
	 * @param resetRsaPassphrase
	 * @throws FInitalizeException
	 */
	public FSshResourceManagerState(boolean resetRsaPassphrase) throws FInitalizeException {
		
		// NOTE: THE ORDER OF INITIALIZATION IS IMPORTANT!
		// CHECK BEFORE YOU PERFORM CHANGES THAT THERE IS NO INTERDEPENDENCY!

		Security.addProvider(new BouncyCastleProvider());
		// The provider is registered before the configuration is read, so it is present for
		// everything that follows.
		FLogger.info("Initializing SshResourceManager", getClass());

		// init the table of authentication methods
		FSshAuthHandler.initMethodTable();

		// init the queues for the jobs
		setWaitingQueues(new LinkedList<List<FJob>>());
		setIdxToUserName(new LinkedList<String>());
		setRunningJobs(new LinkedList<FJob>());
		setFinishedJobs(new LinkedList<FJob>());
		
		// data structure for mapping job id's to jobs
		setJobIdToJob(new HashMap<String, FJob>());
		
		mBlockedAddresses = new HashMap<String, Date>();
		mPreparedJobs = new HashMap<String, FJob>();
		mFailedPreparedJobs = new HashMap<String, FJob>();

		
		
		// the configuration must be read via the configuration initializer
		String baseDir = System.getProperty("catalina.home");
		// catalina.home is the container's base directory, and the properties file is read
		// relative to it. mConfiguration is assigned only through setConfiguration, which this
		// initializer calls, so nothing above may use it.
		FSshRMStateInitializer configHandle = new FSshRMStateInitializer(baseDir, mPropertiesFile);
		configHandle.getConfiguration(this, resetRsaPassphrase);
		
		// init the table that keeps the jobs used per host
		mUsedHosts = new HashMap<Integer, Set<String>>();
		
		// store the start time of the rsm
		mStartTime = new Date();
		
		
		// create the default operating systems, if required
		FOperatingSystem.createDefaultOperatingSystems();
		
		// postInit below receives the fully built state, including the queues, the used-host table
		// and the default operating systems.
		FLogger.info("SshResourceManager initialization completed!", getClass());

		
		
		// call post initialization
		configHandle.postInit(this);
		
		// clean up hibernate thread local and close all connections
		FHibernateUtil.cleanupThreadLocal();
	}
	
	/**
	 * Checks the db for un-encrypted Password and encrypts them, if there are any
	 */
	void checkForUnencryptedPasswords() {
		// A password with the "{RSA}" prefix counts as encrypted; any other is encrypted in place.
		// Users, and hosts that have credentials, are rewritten inside one transaction. If the
		// transaction cannot start, nothing is touched.
		FLogger.info("Found property \"rsaCheckForUnencryptedPasswords\" set to true. Scanning the database for plain text passwords...", getClass());
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured while trying to start a transaction", getClass());
			return;
		}
		List<FUser> users = FUser.getUsers();
		Iterator<FUser> userIt = users.iterator();
		while (userIt.hasNext()) {
			FUser user = userIt.next();
			if (!user.getPassword().startsWith("{RSA}")) {
				FLogger.info("User: \"" + user.getName() + "\" has plain text password. Encrypting...", getClass());
				String crypt = mConfiguration.getRSA().encrypt(user.getPassword());
				user.setPassword(crypt);
				user.save();
			}
		}
		List<FHost> hosts = FHost.getHosts();
		Iterator<FHost> hostIt = hosts.iterator();
		while (hostIt.hasNext()) {
			FHost host = hostIt.next();
			if (host.hasAuth()) {
	    		if (!host.getPassword().startsWith("{RSA}")) {
					FLogger.info("Host: \"" + host.getHostName() + "\" has plain text password. Encrypting...", getClass());
					String crypt = mConfiguration.getRSA().encrypt(host.getPassword());
	    			host.setPassword(crypt);
	    			host.save();    			
	    		}
			}
		}
		if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured while trying to commit the changes.", getClass());
			return;
		}
	}
	
	/**
	 * Returns a canceler data type if the class name is not empty and there exists a canceler for that name
	 * otherwise it returns null.
	 * 
	 * @param className the name for which we want to have a canceler
	 * 
	 * @return the canceler data type or null
	 */
    public static Class<?> getCanceler(String className) {    	
    	// An empty name and an unregistered name both give null; the name is neither trimmed nor
    	// case-folded.
    	if (className.isEmpty()) {
    		return null;
    	} else if (!sCancelers.containsKey(className)) {
    		return null;
    	} else {    		
    		return sCancelers.get(className);
    	}
    }  
    
    /**
     * Returns the map of defined cancelers.
     * 
     * @return a Map from name to canceler.
     */
    public static Map<String, Class<?>> getCancelers() {
		return sCancelers;
	}

	/**
	 * Will try to run as much jobs as possible. The scheduler will select one by one the next job to run.
	 * This function will exit when there are no jobs left to run or no hosts left where to run jobs.
	 */
	@Override
	synchronized void schedule()
	{
		// The object monitor and mMutex are both held while jobs are started. The semaphore also
		// shuts out the admin methods that take only mMutex. The start loop below ends at the
		// first job that cannot be started, even if others wait. The next trigger (a finished
		// task, an unblock or a resource change) starts another round.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.error("Failed to acquire job semaphore for job running", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		// no jobs are started while the schedule is globally blocked
		if (isScheduleGloballyBlocked()) {
			mMutex.release();
			return;
		}
		
		// while there are jobs to start, try to start them
		while (countWaitingJobs() > 0 && mJobAdapter.startNextJob());
		
		mMutex.release();
	}

	/**
	 * Will start the next job depending on the scheduler and the hosts
	 * 
	 * @return true if a job started
	 */
	@Override
	synchronized boolean startNextJob() {
		// get the next job to run
		FJob job = mScheduler.selectNextJobToRun(getWaitingQueues(), mBlockedAddresses);
		// Returning false ends the loop in schedule(). The scheduler has to assign the application
		// info, and with it the host, of the job it selects.
		if (job == null) {
			return false;
		}
		
		// get the next task to be run
		FTask task = job.getNextTask();
		if (task == null) {
			return false;
		}
		
		FApplicationInfo appInfo = job.getAppInfo();
		if (appInfo == null) {
			FLogger.error("Scheduler selected a job but did not assign a host!", getClass());
			return false;
		}

		FLogger.debug("Starting job: " + job.getJobId(), getClass());
		// A job whose run() fails stays in its waiting queue, and this scheduling round ends.
		if (!job.run()) {
			FLogger.error("Failed to start job " + job.getJobId(), getClass());
			return false;
		}
		// run the task: create new thread objects where the job task is run in.
		// They do not interfer with each other and only get their job Objects as parameters
		FSshThread handler = FSshThread.createSshThread(job, (FSshResourceManagerState)this);
		// With a configured thread pool the worker runs there; otherwise each job gets a new
		// thread.
		if (mConfiguration.getThreadPool() != null) {
			mConfiguration.getThreadPool().execute(handler);
		} else {
			new Thread(handler).start();
		}
		
		// The job enters the running list only after its worker was handed off.
		// addJobToRunningList also takes it out of its waiting queue and records its host in
		// mUsedHosts.
		mStartedJobsCounter++;

		// move the job from the waiting queue to the running queue
		addJobToRunningList(job);

		return(true);
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * When a task has finished, the scheduler is called again try to run more jobs
	 * If there are no more jobs left it will just return.
	 */
	@Override
	synchronized void taskDone(FJob job)
	{
		// This is called when a job's worker is over. The job leaves the running list first. It
		// then goes back into a waiting queue when it failed and the host manager agrees to a
		// reschedule, or to the finished list when it ended normally.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.error("Failed to acquire job semaphore for taskDone", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		// check if the job has any task, which should have been transferred prior to calling this function
		if (job == null) {
			FLogger.error("job==null finished??!!", getClass());
		} else {
			// Tasks still left at this point are only logged; the job is treated as done anyway.
			if (job.hasMoreTasks()) {
				FTask task = job.getNextTask();
				if (task == null) {
					FLogger.warn("An error occured in job " + job.getJobId() + "; Owner: " + job.getOwner(), getClass());
				} else {
					FLogger.warn("Job reported to be done, but isn't!", getClass());
				}
			}
			
			FLogger.debug("Job finished: " + job.getJobId(), getClass());

			// release the local occupied number of processors for the user
			if (!job.finish()) {
				FLogger.warn("Job " + job.getJobId() + " failed to finish and update it's used resources!", getClass());
			}

			// move the job from the running queue to the finished queue
			removeJobFromRunningList(job);
			
			if (job.hadConnectionError() || job.isNeedsHardReschedule()) {
				// job failed due to an error or due to an abort caused by a hard reschedule requested by the operator.
				// we just put the job back into the job queue for rescheduling onto another host
				mFailedJobsCounter++;
				if (mConfiguration.getHostManager().needsReschedule(job))
				{
					mRescheduledJobsCounter++;
					// addNewJob refuses any job whose id is still in the id map, so the entry is
					// dropped first. The job is then reset and queued again under the same id, and
					// a client polling by that id keeps finding it.
					mJobIdToJob.remove(job.getJobId());
					FLogger.info("Rescheduling job: " + job.getJobId(), getClass());
					job.reset();
					addNewJob(job);
				}
				
			} else {
				// job finished
				mFinishedJobsCounter++;
				// The job is listed as finished before the mail is sent. For an aborted job the
				// temporary data is removed afterwards, so no results of it are kept.
				addJobToFinishedList(job);
				sendJobFinishedMail(job);
				if (job.getState() == TaskState.Aborted) {
					// the job was aborted, remove its temporary data
					File wd = job.getTempDir();
					if (!deleteTempFiles(wd)) {
						FLogger.warn("Failed to remove temporary data for canceled job", getClass());
					}
				}
			}
		}
		
		// mMutex is a Semaphore with a single permit and is not reentrant, so it is released
		// before schedule() runs. schedule() acquires it again on this same thread and would
		// otherwise block forever. Every method here that ends by calling schedule() keeps this
		// order.
		mMutex.release();
		mJobAdapter.schedule();
	}
		
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @return a map containing the port of the input file server and the job id.
	 * the return map contains a data element "errorString" if the job could not be started due to a fatal error.
	 */
	synchronized Map<String, Object> startJob(Map<String, Object> jobMap) {
		// This goes through mJobAdapter so that a running test adapter can take over job
		// submission.
		return(mJobAdapter.startJobInternal(jobMap));		
	}

	/**
	 * For method description, see startJob()
	 */
	@Override
	synchronized Map<String, Object> startJobInternal(Map<String, Object> jobMap) {
		// While an update is prepared, only an errorString comes back. When no application can be
		// matched, the map is returned empty, with neither jobId nor errorString.
		Map<String, Object> ret = new HashMap<String, Object>();
		if (mUpdatePrepared) {
			ret.put("errorString", "SshResourceManager is about to be updated, no jobs are accepted");
			return(ret);
		}
		FJob job = new FJob(jobMap, FSshResourceManagerServlet.getClientIpAddress());

		// if the job has no application selected, we try to find a caeses application automatically
		FProcessTask pt = job.getProcessTask();
		// Application id -1 means none was chosen, so the first CAESES application with a usable
		// host is taken. With "proposedHosts" (host names separated by single spaces), an
		// application qualifies only if at least one of its hosts is named. Its other hosts are
		// recorded as hosts to skip.
		if (pt.getApplicationId() == -1) {
			List<FApplication> apps = (List<FApplication>)getActiveApplications(job.needsAuth()).get("apps");
			// parse proposed hosts, if present
			String[] goodHosts = null;
			if (jobMap.containsKey("proposedHosts")) {
				String str = (String)jobMap.get("proposedHosts");
				goodHosts = str.split(" ");
			}
			
			Iterator<FApplication> it = apps.iterator();
			boolean found = false;
			while (it.hasNext()) {
				FApplication app = it.next();
				if (!app.getIsCaeses()) {
					continue;
				}
				
				// generate all skipped hosts, if proposed hosts, skip all hosts not proposed
				if (goodHosts != null && goodHosts.length != 0) {
					List<FApplicationInfo> list = FApplicationInfo.getHostToApplicationMappingsByApp(app); 
					Iterator<FApplicationInfo> appIt = list.iterator();
					boolean validHost = false;
					while (appIt.hasNext())
					{
						FApplicationInfo appInfo = appIt.next();
						if (appInfo.getHost() == null) {
							continue;
						}
						String hostName = appInfo.getHost().getHostName();
						int hostId = appInfo.getHost().getId();
						if (Arrays.asList(goodHosts).contains(hostName)) {
							validHost = true;
						} else {
							job.addHostToSkip(hostId);
						}
					}
					
					if (!validHost) {
						// None of this application's hosts was proposed. Its skip entries are
						// dropped before the next application is tried, so skips never mix hosts
						// of two applications.
						job.clearHostsToSkip();
						continue;
					}
				}
				
				pt.setApplicationId(app.getId());
				found = true;
				break;
			}
			
			if (!found) {
				// no valid app found, job invalid
				return(ret);
			}
			
			// flag job as caeses job
			job.setCaesesJob(true);
		}
		
		// generate output files. This MUST be done after the process task has been set.
		prepareOutputFiles(job, jobMap);		

		// add job to the list of prepared Jobs
		// input files will be copied to the result manager now in a separate thread
		addPreparedJob(job);
		
		// The job is only parked as prepared here. The client sends its input files to this port,
		// and jobPreparationFinished queues the job once they have arrived.
		ret.put("serverPort", mConfiguration.getInputServer().getPort());
		ret.put("jobId", job.getJobId());

		if (isScheduleGloballyBlocked()) {
			ret.put("message", "Attention: The scheduler of the SshResourceManager is globally blocked and needs to be unblocked using the SshConfigurationManager before new jobs are started");
		}
		// Blocks may be keyed by host name or by IP address, so both are checked. When both blocks
		// apply, this message replaces the global one, as both use the "message" key.
		if (isScheduleBlockedForAddress(FSshResourceManagerServlet.getClientHostName()) || isScheduleBlockedForAddress(FSshResourceManagerServlet.getClientIpAddress())) {
			ret.put("message", "Attention: The scheduler of the SshResourceManager is currently blocked for your host. This happens while a DesignEngine containing remote computations is aborted. If there is no Framework running on your computer in that state, it needs to be unblocked manually using the SshConfigurationManager before new jobs are started.");
		}
		
		return(ret);
	}
		
	/**
	 * Kills a CAESES job
	 */
	public Map<String, Object> endCaesesJob(String jobId) {
		// Every return path releases mMutex. Possible results: "norun" when the job never reached
		// a host, "paused" when the control file was copied to the running job, and "finished"
		// when it was already done. Success is false for an unknown id or a caller without
		// permission.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.error("Failed to acquire job semaphore for job running", getClass());
			FLogger.debugStackTrace(e, getClass());
		}

		Map<String, Object> ret = new HashMap<String, Object>();
		
		FJob job = getJobById(jobId);
				
		if (job == null) {
			if (mPreparedJobs.containsKey(jobId)) {
				job = mPreparedJobs.get(jobId);
				if (!checkCancelAuthorization(job)) {
					ret.put("success", false);
					mMutex.release();
					return ret;
				}
				
				// For a job still receiving input files only the transfer is aborted. If the input
				// server reports no transfer to abort, the call fails.
				if (mConfiguration.getInputServer().abortTransfer(jobId))
				{
					ret.put("success", true);
					ret.put("result", "norun");
					mMutex.release();
					return ret;
				}
			}
			ret.put("success", false);
			mMutex.release();
			return ret;
		} else {
			if (!checkCancelAuthorization(job)) {
				ret.put("success", false);
				mMutex.release();
				return ret;
			}
		}
		
		FSshThread thread = job.getSshThread();
		if (thread != null) {
			FCopyTask t = new FCopyTask();
			t.setIsInput(true);
			// The file is copied as an input file of the running job, read from the web
			// application's resources.
			t.setTarget("ffw_de_control.ctr");
			t.setSource(System.getProperty("catalina.home") + "/WEB-INF/resources/ffw_de_control.ctr");
			if (!thread.copyCancelationFile(t)) {
				ret.put("success", false);
			} else {		
				ret.put("success", true);
				ret.put("result", "paused");
			}
			mMutex.release();
			return ret;
		}
		
		if (mFinishedJobs.contains(job)) {
			ret.put("success", true);
			ret.put("result", "finished");
			mMutex.release();
			return(ret);
		}
		// A job that is neither running nor finished is still waiting. It is only removed from its
		// queue here; it is not marked aborted and not moved to the finished list.
		removeJobFromWaitingQueue(job);
		ret.put("success", true);
		ret.put("result", "norun");
		mMutex.release();
		return ret;
	}

	
	/**
	 * Runs the application configuration check on all hosts with caeses applications and collects the results
	 */
	public Map<String, Object> checkCaesesAppConfig(Map<String, Object> jobMap) {
		// create a job with all available caeses apps as processes
		// we start all these jobs as threads immediately. The requested action is done
		// by calling "prog -showappconfig"	
		Map<String, Object> config = new HashMap<String, Object>();
		// Each active, known host of each CAESES application gets a throwaway copy of the job
		// running "-showappconfig", with a fresh UUID as id, its own working directory and its
		// remote files flagged for removal. These threads bypass the scheduler, the waiting queues
		// and the thread pool. The result maps each host name to a list of rows, plus "success".
		List<FApplication> apps = FApplication.getApplications();
		Iterator<FApplication> appIt = apps.iterator();
		Vector<FSshThread> threads = new Vector<FSshThread>();
		
		FJob job = new FJob(jobMap, FSshResourceManagerServlet.getClientIpAddress());
		
		while (appIt.hasNext()) {
			FApplication app = appIt.next();
			if (!app.getIsCaeses()) {
				continue;
			}
			List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappingsByApp(app);
			Iterator<FApplicationInfo> appInfoIt = appInfos.iterator();
			while (appInfoIt.hasNext()) {
				FApplicationInfo appInfo = appInfoIt.next();
				FHost host = appInfo.getHost();
				if (host == null) {
					continue;
				}
				
				// we only test for active hosts
				if (!host.getIsActive()) {
					continue;
				}
				
				// we only test for known hosts
				if (!host.getKnownHost()) {
					continue;
				}
				if (job.needsAuth() && !host.hasAuth()) {
					continue;
				}
				FSshThread thread = null;
				
				FJob jobCopy = new FJob(job);
				
				jobCopy.setAppInfo(appInfo);			
				FProcessTask pt = new FProcessTask();
				Vector<String> args = new Vector<String>();
			    // Each entry of "localApplicationsToCheck" adds "-la <path>", and each entry of
			    // "resmanAddressesToCheck" adds "-rm <address>". Example: one path p and one
			    // address a give "-showappconfig -la p -rm a".
			    args.add("-showappconfig");
			    // local programs to check for availabiility
			    if (jobMap.containsKey("localApplicationsToCheck"))
			    {
			    	Object[] localPaths = ((Object[])jobMap.get("localApplicationsToCheck"));
			    	for (int i = 0; i < localPaths.length; i++) {
			    		String path = (String)localPaths[i];
			    		args.add("-la");
			    		args.add(path);
			    	}
			    }
			    // remote Resource Managers for availabiility
			    if (jobMap.containsKey("resmanAddressesToCheck"))
			    {
			    	Object[] resmans = ((Object[])jobMap.get("resmanAddressesToCheck"));
			    	for (int i = 0; i < resmans.length; i++) {
			    		String address = (String)resmans[i];
			    		args.add("-rm");
			    		args.add(address);
			    	}
			    }
			    
				pt.initArgumentString(args);			
				jobCopy.addTask(pt);
				UUID uid = UUID.randomUUID();
				jobCopy.setJobId(uid.toString());
				prepareWorkingDirectory(jobCopy);
				jobCopy.setRemoveRemoteFiles(true);
				FTask task = jobCopy.getNextTask();
				if (task == null) {
					continue;
				}
				
				thread = FSshThread.createSshThread(jobCopy, (FSshResourceManagerState)this, true);
				threads.add(thread);
				
				new Thread(thread).start();
			}			
		}	

		// wait until all theads are done
		if (threads.isEmpty()) {
			// No host matched, so nothing was started and there is no output to parse.
			config.put("success", false);
			return(config);
		} 

		// This waits until every thread has been started and has stopped running. A thread not yet
		// started counts as pending, so a check that finishes very quickly cannot be missed.
		boolean allDone = false;
		while (!allDone) {
			allDone = true;
			Iterator<FSshThread> threadIt = threads.iterator();
			while (threadIt.hasNext()) {
				FSshThread thread = threadIt.next();
				if (thread.isRunning() || !thread.wasStarted()) {
					allDone = false;
				}
			}
			Thread.yield();
		}
		
		// Per host, the lines between "APPCONFIG {" and "}" are split on single spaces into one
		// row each. Before that block, "LA warning: " and "RM warning" lines become {"warning",
		// text} rows with their first 12 characters dropped. A host whose output cannot be read is
		// skipped. "success" turns true once any host delivered a closed block. Results are keyed
		// by host name, so for two CAESES applications on one host only the last parsed one
		// remains.
		boolean success = false;
		Iterator<FSshThread> threadIt = threads.iterator();
		while (threadIt.hasNext()) {
			List<String[]> hostConfig = new ArrayList<String[]>();

			try {
				// job done, parse result
				FSshThread thread = threadIt.next();
				// parse redirected output
				FileInputStream fos = new FileInputStream(thread.getJob().getTempDir().getAbsoluteFile() + "/stdouterroroutput.redirect");
				BufferedReader reader = new BufferedReader(new InputStreamReader(fos));
				boolean inConfig = false;
				String hostAddress = thread.getJob().getAppInfo().getHost().getHostName();
				while (reader.ready()) {
					String line = reader.readLine();
					if (inConfig) {
						if (line.equals("}")) {
							config.put(hostAddress, hostConfig);
							success = true;
							break;
						}
						String[] parts = line.split(" ");
						hostConfig.add(parts);
					} else {
						if (line.equals("APPCONFIG {")) {
							inConfig = true;
						} else if (line.startsWith("LA warning: ") || line.startsWith("RM warning")) {
							String[] warning = new String[] {"warning", line.substring(12)};
							hostConfig.add(warning);
						}
					}
				}
			} 
			catch (Exception e) {
				continue;
			}
		}

		
		config.put("success", success);		
		return(config);
	}
	
		
	/**
	 * @return a list of all applications which have at least one active host.
	 */
	Map<String, Object> getActiveApplications(boolean withAuth) {
		// An application is listed if at least one of its hosts is active, not auto-deactivated,
		// has credentials when withAuth is set, and is a known host when a known hosts file is
		// configured. "HasMore" turns true when any host was passed over only for credentials or
		// known-host status, even if the same application was listed through another of its hosts.
		Map<String, Object> ret = new HashMap<String, Object>();
		List<FApplication> list = FApplication.getApplications();
		
		List<FApplication> apps = new ArrayList<FApplication>();
		Iterator<FApplication> it = list.iterator();
		boolean checkKnownHosts = mConfiguration.getKnownHostsFile() != null;
		boolean skippedApps = false;
		while (it.hasNext()) {
			// check if the application has at least one active host
			// then add it to the array of active applications
			FApplication app = it.next();
			Set<FHost> hosts = app.getHosts();
			Iterator<FHost> hostIt = hosts.iterator();
			boolean active = false;
			while (hostIt.hasNext() && !active) {
				FHost host = hostIt.next();
				if (host.getIsActive() && !(mConfiguration.getHostManager().isHostAutoDeactivated(host))) {
					if (withAuth && !host.hasAuth()) {
						active = false;
						skippedApps = true;
					} else if (checkKnownHosts && !host.getKnownHost()) {
						active = false;
						skippedApps = true;						
					} else {
						active = true;
					}
				}
			}
			
			if (!active) {
				continue;
			}

			apps.add(app);
		}
		
		ret.put("HasMore", skippedApps);
		ret.put("apps", apps);
		return(ret);
	}

	/**
	 * Prepares the output files of a job
	 * @param job
	 */
	void prepareOutputFiles(FJob job, Map<String, Object> jobMap) {		
		// The working directory is created first, because the copy-back task targets it. The
		// pattern joins outputFile0 to outputFile(n-1) with commas. Example: outputFileCount 3
		// with outputFile0 "a.txt" and outputFile2 "c.dat" gives "a.txt,c.dat". No names at all
		// gives "*".
		prepareWorkingDirectory(job);
		
		// check with which pattern files should be copied from the remote host back.
		String outputFiles = "";
		if (jobMap.containsKey("outputFileCount")) {
			// parse the well-known file names		
			int size = (Integer)jobMap.get("outputFileCount");
			for (int i = 0; i < size; i++) {
				String number = "outputFile";
				number += i;
				if (jobMap.containsKey(number)) {
					String f = (String)jobMap.get(number);
					outputFiles += f;
					if (i+1 < size) {
						outputFiles += ",";
					}
				}
			}
			
			if (outputFiles.isEmpty()) {
				outputFiles = "*";
			}
		} else {
			// transfer all files
			outputFiles = "*";	
		}		
		
		// add the result request task after all other copy tasks
		FCopyTask task = new FCopyTask();
		// This copy task has to stay the last task of the job, because getOutputFiles reads the
		// copy-back pattern from the last task.
		task.setSource(outputFiles);
		task.setTarget(job.getTempDir().getAbsolutePath());
		task.setIsInput(false);
		job.addTask(task);		
	}
	
	/**
	 * Prepare the working directory for the given job
	 * 
	 * @param job
	 */
	void prepareWorkingDirectory(FJob job) {
		// The directory is named after the job id below the data directory. An existing directory
		// with that name is deleted with all its contents first, so the job starts with an empty
		// one.
		String jobDir = mConfiguration.getDataDir() + "/" + job.getJobId();
		File f = new File(jobDir);
		if (f.exists()) {
			FLogger.warn("Warning: job directory " + jobDir + " already exists, deleting the old directory and all contents", getClass());
			FFile tmp = new FFile(f);
			tmp.delete();
		}
		f.mkdir();
		job.setTempDir(f);
	}
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Does a recursive dir and returns all requested files
	 * @param dir
	 * @return
	 */
	List<File> listFilesRecursive(File dir, FRequestedFiles reqFiles, String relPath) {
		// A null or non-directory argument yields an empty list. FRequestedFiles gets each file's
		// name and the name of the directory holding it ("" at the top level), not the full
		// relative path. Example: a/b/x.txt is checked as "x.txt" in "b".
		List<File> result = new ArrayList<File>();
		
		// handle null pointers gracefully
		if (dir == null)
			return result;
		
		if (!dir.isDirectory())
			return result;
		
		File[] files = dir.listFiles();

		for (int i = 0; i < files.length; i++) {
			File f = files[i];
						
			// add all files of that directory
			if (f.isDirectory()) {
				// Recurse if it's a directory 
				result.addAll(listFilesRecursive(f, reqFiles, f.getName()));				
			} else {
				if (reqFiles.isRequested(f.getName(), relPath)) {
					result.add(f);
				}
			}			
		}
		return result;
	}	
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Returns a list of all output files that were requested by that job.
	 * The redirected output file is always added as last file.
	 * 
	 * @param job
	 * @return
	 */
	List<File> getOutputFiles(FJob job) {
		// The redirect file stdouterroroutput.redirect is always appended last, whether it exists
		// or not. Without explicit requested names, the working directory is scanned with the
		// copy-back pattern, or with "*" when the last task is not a copy task.
		if (job == null) {
			return new ArrayList<File>();
		}
		
		List<String> reqFiles = job.getRequestedFileNames();
		File wd = job.getTempDir();
		
		if (reqFiles.isEmpty()) {
			// default is to return all output files, but if the default is not used
			// a requested files obejct is generated which only copies what is needed
			String src = "*";
			List<FTask> tasks = job.getTasks();

			if (!tasks.isEmpty()) {								
				// get the last copy task, then (and only then) we know the true pattern
				FTask t = tasks.get(tasks.size() - 1);
				if (t instanceof FCopyTask) {
					FCopyTask ct = (FCopyTask)t;
					src = ct.getSource();					
				}
			}
			
			FRequestedFiles reqFile = new FRequestedFiles(src);
			List<File> files = listFilesRecursive(wd, reqFile, "");
			files.add(new File(wd.getAbsolutePath() + "/stdouterroroutput.redirect"));			
			return files;
		}
		
		// Requested names are turned into File objects as given.
		Iterator<String> it = reqFiles.iterator();
		List<File> outputFiles = new ArrayList<File>();
    	int i = 0;
    	while (it.hasNext()) {
    		String file = it.next();
    		outputFiles.add(new File(file));
    		i++;
    	}
    	
    	// add redirect file as last file
    	outputFiles.add(new File(wd.getAbsolutePath() + "/stdouterroroutput.redirect"));

    	return outputFiles;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Requests the output files of the given job.
	 * 
	 * @param jobId The Job Id of the job to request the output from
	 * @return The output files & names or null if an error occured. Hashmap Keys: outputFiles, offsets,
	 * outputFileXXXName (where XXX is the output file number i), fileCount, exitStatus.
	 * If the job is unknown, 0 is returned as file count.
	 */
	Map<String, Object> requestOutputFiles(String jobId, boolean useServer)
	{
		// set transfer parameters
		HashMap<String, Object> outputData = new HashMap<String, Object>();

		// use server is set if the client version is >= 2.2.3
		if (useServer) {
			// Clients that pass useServer fetch their results through the result server, so only
			// its port is returned.
			outputData.put("serverPort", mConfiguration.getResultServer().getPort());	
			return(outputData);
		}
		
		FLogger.info("Received result request of CAESES client version < 2.2.3; please consider to update!", getClass());
		
		// On this path all files are read into one byte array in list order. offsets[k] holds the
		// byte length of the k-th file read. The name key is written after the counter was raised,
		// so names are numbered from 1. Example: files of 10 and 4 bytes give offsets {10, 4},
		// "outputFile1Name" and "outputFile2Name", and 14 bytes of data. Files that cannot be
		// opened or read are skipped and leave null slots at the end of offsets.
		try {
			outputData.put("jobId", jobId);
	
			FJob job = getJobById(jobId);
			if (job == null) {
				outputData.put("fileCount", 0);
				FLogger.debug("Received output request for job " + jobId + ", but I don't know that job!", getClass());
				return(outputData);
			}
			
	    	List<File> outputFiles = getOutputFiles(job);
	    	int fileCount = 0;
	    	
	    // these data streams are used to collect the file data to return
		ByteArrayOutputStream rawData = new ByteArrayOutputStream();
	    // these arrays store the total byte length of the file sets
		Integer[] offsets = new Integer[outputFiles.size()];
		
		
		Iterator<File> it = outputFiles.iterator(); 
		int i = 0;
		while (it.hasNext()) {
			File f = it.next();
			
			// first, read the files again from the directory and copy all bytes to a byte buffer
			FileInputStream fis;
			try {
				fis = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				FLogger.warn("Error opening output file: " + f.getAbsolutePath(), getClass());
				e.printStackTrace();
				continue;
			}
			
			try {			
				byte[] data = new byte[fis.available()];
				fis.read(data);
				
				rawData.write(data);
							
				// store length of the file
				offsets[i] = data.length;
				i++;	
				fis.close();
			} catch (IOException e) {
				FLogger.warn("Error reading output file: " + f.getAbsolutePath(), getClass());
				e.printStackTrace();
				continue;
			}
			
			// The name is made relative to the working directory and uses forward slashes.
			// Example: temp dir /data/abc and file /data/abc/sub/out.txt give "sub/out.txt".
			String lName = f.getAbsolutePath();
			lName = lName.replace(job.getTempDir().getAbsolutePath(), "");
			lName = lName.substring(1);
			lName = lName.replace("\\", "/");
			String key = "outputFile" + i + "Name";
			outputData.put(key, lName);
			
			fileCount++;		
		}
		
		// get the uncompressed byte array of all files

		byte[] uncompressedData = rawData.toByteArray();

		outputData.put("outputFiles", uncompressedData);
		outputData.put("usesCompression", false);
		outputData.put("offsets", offsets);
		outputData.put("fileCount", fileCount);
		outputData.put("exitStatus", job.getExitStatus());

		FLogger.debug("Sending result files for job " + jobId, getClass());
		
		return(outputData);
        } catch (OutOfMemoryError ex)
        {
            // The whole result set is held in memory at once. On OutOfMemoryError the caller gets
            // null.
            FLogger.error("Out of memory error while preparing the results. Try to adjust the HEAP SIZE of the Java Virtual Machine using the -Xmx JVM switch or use the \"Requested Output Files\"-Setting of the Extern Computation to avoid this error.", getClass());
            return(null);
        }

	}
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param jobID
	 * @return true, if the job was known
	 */
	synchronized Boolean confirmOutputFilesReceived(String jobID)
	{
		// After confirmation the job is forgotten: it leaves the id map and the finished list, and
		// later state queries treat its id as unknown. Its temporary data is deleted only when the
		// job is flagged for it.
		FJob job = getJobById(jobID);
		if (job == null) {
			FLogger.debug("Received output confirmation for job " + jobID + ", but I don't know that job!", getClass());
			return false;
		}
		
		File wd = job.getTempDir();
		if (job.isRemoveRemoteFiles() && (wd != null) && !deleteTempFiles(wd)) {
			FLogger.info("Could not delete all temporary files from the resource manager", getClass());
		}

		// remove the job from the job id mapping
		getJobIdToJob().remove(jobID);
		mFinishedJobs.remove(job);
						
		return(true);
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Recursively deletes all contents of a dir and the dir itself.
	 * Only the files and folders that exists are deleted.
	 * 
	 * @param dir
	 * @return true, if all files could be deleted
	 */
	synchronized boolean deleteTempFiles(File dir)
	{
		return(deleteTempFiles(dir, true));
	}
	
	/**
	 * Recursively deletes all contents of a dir and, if requested, the dir itself.
	 * Only the files and folders that exists are deleted.
	 * 
	 * @param dir
	 * @return true, if all files could be deleted
	 */
	synchronized boolean deleteTempFiles(File dir, boolean deleteRootDir)
	{
		// check if the file name is null (may be the case, if the job never copied files)
		if (dir == null) {
			// Null counts as success, because nothing was created. Subdirectories are always
			// removed together with their contents. deleteRootDir spares only the top directory,
			// which jobPreparationFinished uses to keep a failed job's directory for a retry. The
			// top directory goes last, since a directory that still has entries cannot be deleted.
			return(true);
		}
		// create a file object and call geFileList recursively
		File[] files = dir.listFiles();
		boolean success = true;
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i] == null) {
					continue;
				}
				if (files[i].isDirectory()) {
					if (!deleteTempFiles(files[i])) {
						success = false;
						FLogger.info("Could not delete directory " + files[i].getAbsolutePath(), getClass());
					}
				} else {
					if (files[i].exists()) {
						if (!files[i].delete()) {
							success = false;
							FLogger.info("Could not delete file " + files[i].getAbsolutePath(), getClass());
						}
					}
				}
			}
		}
		
		// do not remove the dir itself until all files have been deleted!		
		if (deleteRootDir && dir.exists()) {
			if (!dir.delete()) {
				success = false;
				FLogger.info("Could not delete directory " + dir.getAbsolutePath(), getClass());
			}
		}
		return(success);
	}
	
	/**
	 * Will abort all jobs
	 * 
	 * @return false if an error occured.
	 */
	@Override
	synchronized boolean cancelAllJobs() {			
		// Every running job is attempted, even after one attempt failed. The result is false if
		// any attempt failed.
		Iterator<FJob> jobIt = mRunningJobs.iterator();
		boolean success = true;
		
		while (jobIt.hasNext()) {
			if (success) {
				success = cancelJob(jobIt.next().getJobId());
			} else {
				// call cancel job anyway
				cancelJob(jobIt.next().getJobId());
			}
		}
		
		return success;
	}
	
	/**
	 * Will return true if the user provided in FSshAuthHandler is allowed to cancel the given job,
	 * i.e. if the user is a SuperUser or the submitter of the job.
	 */
	boolean checkCancelAuthorization(FJob job)
	{
		// SuperUsers and the job's submitter may cancel. A name without a user record is allowed
		// only if it is "admin" and no SuperUser exists. The empty branches are the allowed cases.
		String currentUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(currentUser);
		if (user == null) {
			// we allow user admin to kill jobs, if user admin does not really exist
			if (currentUser.equals("admin") && FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()) {				
			} else {			
				return false;
			}
		} else {
			if (user.getRole() == FUserRole.SuperUser.toInt()) {					
			} else if (job.getSubmitter().equals(currentUser)) {					
			} else {
				return false;					
			}
		}

		return true;
	}
	
	/**
	 * Will abort the job with the given job id
	 * 
	 * @return false if an error occured.
	 */
	@Override
	synchronized boolean cancelJob(String jobId) {			
		// There are three cases. A job still receiving input gets its transfer aborted. A running
		// job has its worker killed. A waiting job is aborted, removed from its queue, moved to
		// the finished list, has its data deleted and any result transfer aborted.
		FJob job = getJobById(jobId);
		
		// job was not yet transferred completely -> not running on a ressource, but waiting
		if (job == null) {
			if (mPreparedJobs.containsKey(jobId)) {
				job = mPreparedJobs.get(jobId);
				if (!checkCancelAuthorization(job)) {
					FLogger.warn("Received kill command for job " + jobId + " from unauthorized user "
							+ FSshAuthHandler.getCurrentUser() + ". Authorized users are the owner of the job (" + job.getSubmitter() + ") and SuperUsers.", getClass());
					return false;
				}
				// user has right to kill, signal all currently transfered input file tasks
				if (mConfiguration.getInputServer().abortTransfer(jobId))
				{
					return true;
				}
			} 
			FLogger.warn("Received kill command for unknown job: " + jobId + "; from: " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
			return false;
		} 
		
		// only SuperUsers can cancel all jobs,
		// normal users can only kill their own jobs!		
		if (!checkCancelAuthorization(job)) {
			FLogger.warn("Received kill command for job " + jobId + " from unauthorized user "
					+ FSshAuthHandler.getCurrentUser() + ". Authorized users are the owner of the job (" + job.getOwner() + ") and SuperUsers.", getClass());
			return false;
		}
		
		// check for running program and start cleanup process
		FSshThread thread = job.getSshThread();
		if (thread != null) {
			thread.kill();
		} else {
			// Without a worker thread the job never started on a host.
			job.abort();
			removeJobFromWaitingQueue(job);
			addJobToFinishedList(job);
			
			File wd = job.getTempDir();
			if (!deleteTempFiles(wd)) {
				FLogger.warn("Failed to remove temporary data for canceled job", getClass());
			}
			
			mConfiguration.getResultServer().abortTransfer(jobId);
		}
		
		
		FLogger.info("Executed kill command for job: " + jobId + "; received from: " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
			
		return true;
	}
	
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Will remove the job from the finished jobs list
	 * @param jobId
	 * @return
	 */
	public Boolean removeFinishedJob(String jobId) {
		// Only SuperUsers, the submitter, or "admin" while no SuperUser exists may remove the job,
		// and only a job in the finished list is removed.
		FJob job = getJobById(jobId);
		if (job == null) {
			FLogger.warn("Received remove job from finished jobs command for unknown job id", getClass());
			return false;
		} 
		
		String currentUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(currentUser);
		boolean authorized = false;
		if (user == null) {
			if (currentUser.equals("admin") && FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()) {
				authorized = true;
			}
		} else {
			if (user.getRole() == FUserRole.SuperUser.toInt()) {
				authorized = true;
			}
		}
		
		if (authorized || job.getSubmitter().equals(currentUser)) {
			// check:
			if (!mFinishedJobs.contains(job)) {
				FLogger.error("Received command to remove job from finished jobs for a job that is not finished!", getClass());
				return false;
			}

			File wd = job.getTempDir();
			if (job.isRemoveRemoteFiles() && (wd != null) && !deleteTempFiles(wd)) {
				FLogger.info("Could not delete all temporary files from the resource manager for job: " + job.getJobId(), getClass());
			}

			// remove the job from the job id mapping
			getJobIdToJob().remove(job.getJobId());
			mFinishedJobs.remove(job);
		}
		
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @return The current state of the job (see TaskState class)
	 */
	synchronized int getJobState(String jobId, int taskIndex)	
	{
		// taskIndex is 1-based. Unknown ids answer Done. A failed prepared job is reported Failed
		// exactly once: it then moves to the finished list without entering the id map, so the
		// next query finds the id unknown and gets Done.
		FJob job = getJobById(jobId);
		
		if (job == null) {
			// maybe the job is a prepared job and the file transfer is still in progress
			if (mPreparedJobs.containsKey(jobId)) {
				return TaskState.New.toInt();
			} else if (mFailedPreparedJobs.containsKey(jobId)) {
				job = mFailedPreparedJobs.get(jobId);
				if (job != null) {
					FLogger.error("An error occured during reception of input files for job "
							+ job.getJobId() + "! Job has failed.", getClass());
					
					// set the state to be failed and move it to the finished queue
					job.fail();
				}
				mFailedPreparedJobs.remove(jobId);
				addJobToFinishedList(job);
				return TaskState.Failed.toInt();				
			} else {
				// job is unknown
				FLogger.warn("Trying to get state for unknown job!", getClass());
			}
			return(TaskState.Done.toInt());
		}
		
		// check if the job is done
		if (getFinishedJobs().contains(job)) {
			return(TaskState.Done.toInt());
		}
			
		return(job.getState(taskIndex - 1).toInt());
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Sends an email to the submitter when his job is finished
	 * @param job
	 */
	private void sendJobFinishedMail(FJob job) {
		// check if the sender is enabled
		if (mConfiguration.getMailer() == null) {
			return;
		}
		if (job == null) {
			return;
		}
		
		// check if the job is to be notified
		if (!job.getSendNotificationEmail()) {
			return; 
		}
		
		// find the recipient
		FUser user = FUser.getUserByName(job.getSubmitter());
		String recipient = null;
		String body = mMailNotificationBody;
		if (user != null) {
			recipient = user.getEmail();
			body = body.replace("{user}", user.getName());
		}
		
		if (job.getAppInfo() == null) {
			return;
		}
		
		FApplication app = job.getAppInfo().getApp();
		if (app == null) {
			return;
		}
		
		body = body.replace("{appname}", job.getAppInfo().getApp().getName());
		body = body.replace("{jobid}", job.getJobId());
		
		if (!mConfiguration.getMailer().sendMail(recipient, mMailNotificationSubject, body)) {
			FLogger.info("Failed to send notification mail for job " + job.getJobId(), getClass());
		}
	}
	
	/**
	 * Adds a FJob to the prepared jobs map
	 * @param job
	 */
	synchronized void addPreparedJob(FJob job) {
		mPreparedJobs.put(job.getJobId(), job);
	}
	
	/**
	 * Returns a FJob if it is present in the prepared jobs map, otherwise null
	 * @param jobId
	 * @return
	 */
	synchronized FJob getPreparedJob(String jobId) {
		return(getPreparedJob(jobId, false));
	}
	
	/**
	 * Returns a FJob if it is present in the prepared jobs map or the failed prepared jobs map, otherwise null
	 * @param jobId
	 * @return
	 */
	synchronized FJob getPreparedJob(String jobId, boolean failJob) {
		// With failJob set, a failed prepared job is consumed: it moves to the finished list, and
		// later lookups by its id return null. Without failJob it stays parked.
		if (!mPreparedJobs.containsKey(jobId)) {
			// check, if we have a failed prepared job with that id instead
			if (mFailedPreparedJobs.containsKey(jobId)) {
				FJob job = mFailedPreparedJobs.get(jobId);
				if (job != null && failJob) {
					mFailedPreparedJobs.remove(jobId);
					addJobToFinishedList(job);
				}
				return job;
			}
			return null;
		}
		
		return mPreparedJobs.get(jobId);
	}
	
	/**
	 * Is called when the job is done copying input files (including additional task definition files)
	 * and thus the job can be scheduled to run on a remote host
	 * @param job
	 */
	synchronized void jobPreparationFinished(FJob job, boolean hadErrors, boolean wasAborted) {
		// The job leaves the prepared map in every case. After errors its directory is emptied but
		// kept, and the job waits in mFailedPreparedJobs for a retry or for the client to poll its
		// state. An aborted job goes straight to the finished list. Otherwise the job is queued
		// and a schedule run started.
		if (job == null) {
			return;
		}
		
		mPreparedJobs.remove(job.getJobId());
		
		if (hadErrors) {
			FLogger.error("An error occured during reception of input files for job "
					+ job.getJobId() + ", waiting for retry! Job will not run, if no retry is received.", getClass());
			
			File wd = job.getTempDir();
			if ((wd != null) && !deleteTempFiles(wd, false)) {
				FLogger.info("Could not delete all temporary files from the resource manager for job " + job.getJobId(), getClass());
			}
			mFailedPreparedJobs.put(job.getJobId(), job);
			return;
		}
		
		if (wasAborted) {
			FLogger.info("Aborted job start", getClass());
			job.abort();
			addJobToFinishedList(job);
			return;
		}
		
		// input files are copied, add job to job queue
		addNewJob(job);

		mJobAdapter.schedule();
	}

	/**
	 * Adds a job, which already has selected an application, to the administrated jobs.
	 * This function is called after a job is generated and scheduled and all its input files were copied
	 * 
	 * @param job
	 */
	synchronized void addNewJob(FJob job) {
		// Duplicate ids are rejected. A new name gets a new queue appended at the end of both
		// parallel lists, which keeps index i of one list aligned with index i of the other.
		if (getJobById(job.getJobId()) != null) {
			FLogger.error("Job with id " + job.getJobId() + " already exists!", getClass());
			return;
		}

		// select attribute depending on fairness criterion setting
		String selectCrit;

		// The key chosen here has to be the one removeJobFromWaitingQueue computes, since the two
		// parallel lists are matched only by this string. Changing the fairness criterion while
		// jobs wait makes the removal look up a different queue.
		switch (mConfiguration.getSchedulerFairnessCriterion()) {
			case submitter:
				selectCrit = job.getSubmitter();
				break;

			default:
				selectCrit = job.getOwner();
				break;
		}

		// if there are no waiting jobs of that user yet, add a queue
		if (!getIdxToUserName().contains(selectCrit)) {
			getIdxToUserName().add(selectCrit);
			List<FJob> list = new LinkedList<FJob>();
			list.add(job);
			getWaitingQueues().add(list);
		} else {
			int index = getIdxToUserName().indexOf(selectCrit);
			getWaitingQueues().get(index).add(job);
		}

		getJobIdToJob().put(job.getJobId(), job);
	}
	
	/**
	 * Moves the given job into the list of finished jobs
	 * @param job
	 */
	synchronized void addJobToFinishedList(FJob job) {
		if (job == null) {
			return;
		}
		if (getRunningJobs().contains(job)) {
			removeJobFromRunningList(job);
		}
		getFinishedJobs().add(job);
	}
	
	/**
	 * Moves a job into the list of running jobs
	 * @param job
	 */
	synchronized void addJobToRunningList(FJob job) {
		// Jobs without application info, such as report server placeholders, are listed as running
		// but are counted against no host.
		if (job == null) {
			return;
		}
		
		getRunningJobs().add(job);
		removeJobFromWaitingQueue(job);	
		
		// add job to used host queue
		FApplicationInfo info = job.getAppInfo();
		if (info != null) {			
			int hostId = info.getHost().getId();
			if (mUsedHosts.containsKey(hostId)) {
				mUsedHosts.get(hostId).add(job.getJobId());
			} else {
				Set<String> jobs = new HashSet<String>();
				jobs.add(job.getJobId());
				mUsedHosts.put(hostId, jobs);
			}
		}	
	}
	
	/**
	 * Removes the job from the waiting job queues
	 * @param job
	 */
	synchronized void removeJobFromWaitingQueue(FJob job) {
		// The job is matched by identity, and only its first occurrence is removed. If the name
		// has no queue, this is only logged.
		if (job == null) {
			FLogger.error("Tried to remove job==null from waiting queue", getClass());
			return;
		}
		
		String userName;

		switch (mConfiguration.getSchedulerFairnessCriterion()) {
			case submitter:
				userName = job.getSubmitter();
				break;
	
			default:
				userName = job.getOwner();
				break;
		}
		
		if (!getIdxToUserName().contains(userName)) {
			FLogger.error("Error: Corrupted waiting queues! User: " + userName + " not present.", getClass());
			return;
		}
		
		int index = getIdxToUserName().indexOf(userName);
		List<FJob> list = getWaitingQueues().get(index);

		if (list == null) {
			FLogger.error("Error: Corrupted waiting queues! Determined index for user " + userName + ": index, but no waiting queue at that index", getClass());
			return;
		}

		Iterator<FJob> it = list.iterator();	    		
		while (it.hasNext()) {
			FJob cur = it.next();
	    	if (cur == job) {
	    		it.remove();
	    		break;
	    	}
	    }
		// the waiting queue of the user is kept, even if it is now empty
		if (list.size() == 0) {
			FLogger.info("All jobs scheduled for user " + userName, getClass());
		}
	}


	synchronized void blockSchedule(String address) {
		// A repeated block keeps the time of the first one.
		if (!mBlockedAddresses.containsKey(address)) {
			mBlockedAddresses.put(address, new Date());
		}
	}
	
	synchronized int countRunningJobs()
	{
		return getRunningJobs().size();
	}

	synchronized int countWaitingJobs()
	{
		int count = 0;
		// count all jobs, i.e. iterate over all per user waiting states and count the sum
		Iterator<List<FJob>> it = getWaitingQueues().iterator();
		while (it.hasNext()) {
			count += it.next().size();
		}
		return(count);
	}

	synchronized int countFinishedJobs()
	{
		return getFinishedJobs().size();
	}

	synchronized FJob getJobById(String jobId)
	{
		if (!getJobIdToJob().containsKey(jobId)) {
			return null;
		}
		return getJobIdToJob().get(jobId);
	}

	synchronized Boolean isJobFinished(FJob job)
	{
		return(getFinishedJobs().contains(job));
	}

	synchronized Boolean isJobRunning(FJob job)
	{
		return(getRunningJobs().contains(job));
	}
	
	synchronized Boolean isScheduleBlockedForAddress(String address)
	{
		return mBlockedAddresses.containsKey(address);
	}

	synchronized void removeJobFromFinishedList(FJob job)
	{
		Iterator<FJob> it = getFinishedJobs().iterator();

		while (it.hasNext()) {
			FJob cur = it.next();

			if (cur == job) {
				it.remove();
				break;
			}
		}
	}

	synchronized void removeJobFromRunningList(FJob job)
	{
		// The job is matched by identity. Its id also leaves the host's entry in mUsedHosts, but
		// the host's set itself stays.
		Iterator<FJob> it = getRunningJobs().iterator();

		while (it.hasNext()) {
			FJob cur = it.next();

			if (cur == job) {
				it.remove();
				
				// remove job from used host queue
				FApplicationInfo info = cur.getAppInfo();
				if (info != null) {			
					int hostId = info.getHost().getId();
					if (mUsedHosts.containsKey(hostId)) {
						Set<String> jobs = mUsedHosts.get(hostId);
						if (jobs != null) {
							jobs.remove(job.getJobId());
						}
					} 
				}
				
				break;
			}
		}
	}

	synchronized void unblockSchedule(String address) {		
		// when the address is unblocked, we schedule again
		if (isScheduleBlockedForAddress(address)) {
			mBlockedAddresses.remove(address);
			mJobAdapter.schedule();
		}
	}

	private synchronized void setId(int id)
	{
		mId = id;
	}

	private synchronized int getId()
	{
		return mId;
	}

	synchronized void setRunningJobs(List<FJob> runningJobs)
	{
		mRunningJobs = runningJobs;
	}

	synchronized List<FJob> getRunningJobs()
	{
		return mRunningJobs;
	}
	

	synchronized void setFinishedJobs(List<FJob> finishedJobs)
	{
		mFinishedJobs = finishedJobs;
	}

	synchronized List<FJob> getFinishedJobs()
	{
		return mFinishedJobs;
	}

	/**
	 * The block time is taken only when the counter goes from 0 to 1, so it shows the start of the
	 * outermost block. An unblock at 0 is ignored, so the counter never goes negative. The unblock
	 * that brings it back to 0 starts a schedule run.
	 */
	synchronized void blockScheduleGlobally(Boolean scheduleBlocked)
	{
		if (scheduleBlocked) {
			mScheduleGloballyBlocked++;
			if (mScheduleGloballyBlocked == 1)
			{
				mScheduleGloballyBlockTime = new Date();
			}
		} else {
			if (mScheduleGloballyBlocked == 0) {
				return;
			}				
			mScheduleGloballyBlocked--;			
			if (mScheduleGloballyBlocked == 0) {
				mScheduleGloballyBlockTime = null;
				mJobAdapter.schedule();
			}			
		}
	}
	
	synchronized Boolean isScheduleGloballyBlocked()
	{
		return(mScheduleGloballyBlocked > 0);
	}
	
	synchronized void setJobIdToJob(Map<String, FJob> jobIdToJob)
	{
		mJobIdToJob = jobIdToJob;
	}

	synchronized Map<String, FJob> getJobIdToJob()
	{
		return mJobIdToJob;
	}

	private void setWaitingQueues(List<List<FJob>> waitingQueues)
	{
		mWaitingQueues = waitingQueues;
	}

	private List<List<FJob>> getWaitingQueues()
	{
		return mWaitingQueues;
	}

	private void setIdxToUserName(List<String> idxToUserName)
	{
		mIdxToUserName = idxToUserName;
	}

	private List<String> getIdxToUserName()
	{
		return mIdxToUserName;
	}

	/**
	 * This method checks for all hosts for which we have an entry in the known hosts file, if the stored host key still matches the values
	 * in the known hosts file. If the host is unknown now, it is flagged as knownhost = false.
	 */
	boolean verifyKnownHosts()
	{	
		// Returns false only when the known-hosts feature is off. Only active, known, non-local
		// hosts are checked, and a host that cannot be reached keeps its flag. A mismatch clears
		// the flag in the database; the file is left unchanged.
		if (mConfiguration.getKnownHostsFile() == null) {
			return(false);
		}	
		FLogger.info("Verifying known hosts...", getClass());
		
		List<FHost> allHosts  = FHost.getHosts();
		Iterator<FHost> hostIt = allHosts.iterator();
		
		while (hostIt.hasNext()) {
			FHost host = hostIt.next();
			if (!host.getIsActive()) {
				continue;
			}
			
			if (host.getKnownHost() != true) {
				continue;
			}
			
			if(host.getIsLocal()) {
				continue;
			}
			
			// connect to host to get the host key and compare it
			// with the one stored in the known hosts file
			if (!prepareKnownHostsConnection(host)) {
				continue;
			}
			
			if (!checkKnownHosts(host, false)) {
				FLogger.warn("Fingerprint of host " + host.getHostName() + " does not match the stored fingerprint, setting known host = false", getClass());
				host.setKnownHost(false);
				host.update();
			}
			
			endConnection();
		}

		FLogger.info("Verifying known hosts done.", getClass());
		return(true);
	}
	
	/**
	 * There may be hosts in the database flagged as known host with host key not stored in the known host file
	 * and vice versa. This function scans the database for known hosts (= all hosts with the knownHost flag set
	 * to true) and checks if there exists an entry in the known hosts file for that host entry. If not, the host
	 * will be marked as unknown.
	 * On the other side, the known hosts file will be scanned for all hosts. If one of the hosts is flagged
	 * as not known in the database, it is flagged as known host.
	 * 
	 * @return true if all known hosts could be checked successfully
	 */
	boolean synchronizeKnownHosts()
	{
		// There are two passes. First, every non-local host named in the file is marked known.
		// Then every known non-local host without a file entry of the same name is marked unknown.
		// Entries are matched by host name only, not by key type or fingerprint. An empty file
		// stops before the second pass.
		if (mConfiguration.getKnownHostsFile() == null) {
			return false;
		}
		FLogger.info("Synchronizing known hosts with known host file...", getClass());
		// read the known hosts file and store all host keys in a separate table
		mJsch = new JSch();
		try {
			mJsch.setKnownHosts(mConfiguration.getKnownHostsFile());
		} catch (JSchException e) {
			FLogger.error("Failed to synchronize the known hosts with the known hosts file.", getClass());
			e.printStackTrace();
		}

		HostKeyRepository hkr = mJsch.getHostKeyRepository();
		HostKey[] hks = hkr.getHostKey();
		if (hks == null) {
			FLogger.info("Known hosts at " + mConfiguration.getKnownHostsFile() + " is empty. Failed to do known hosts synchronization", getClass());
			return false;
		}
		
		// now check all hosts from the known hosts file. If there exists a not known host for this host, the host is set to be known
		if (hks != null) {
			for (int i = 0; i < hks.length; i++) {
				HostKey k = hks[i];
				if (k != null) {
					String hostName = k.getHost();
					FHost host = FHost.getHost(hostName);
					if (host != null && !host.getIsLocal()) {
						if (host.getKnownHost() != true) {
							// host was unknown or not known
							FLogger.info("Host " + host.getHostName() + " was set to known host = false, "
									+ "but I found a fingerprint in the known host file. Setting host to known host = true", getClass());
							host.setKnownHost(true);
							host.update();
						}
					}
				}
			}
		}
		mJsch = null;
		
		// now check all known hosts from the host table to be known in the host keys file. If they are not there, set them to not known
		List<FHost> allHosts  = FHost.getHosts();
		Iterator<FHost> hostIt = allHosts.iterator();
		while (hostIt.hasNext()) {
			FHost host = hostIt.next();
			if (host.getKnownHost() != true) {
				continue;
			}
			if (host.getIsLocal()) {
				continue;
			}
			boolean found = false;
			if (hks != null) {
				for (int i = 0; i < hks.length; i++) {				
					HostKey k = hks[i];
					if (k != null && k.getHost().equals(host.getHostName())) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				FLogger.warn("Host " + host.getHostName() + " was set to be a known hosts but has no fingerprint stored in known hosts file. Setting known host = false", getClass());
				host.setKnownHost(false);
				host.update();
			}
		}
		
		FLogger.info("Synchronizing known hosts done.", getClass());
		return true;
	}

	/**
	 * Adds the fingerprint given by caller to the known host file and flags the host as known in the db,
	 * if it matches the fingerprint of the host
	 * 
	 * @param host the host
	 * @param hostName the host name used to connect to the remote host 
	 * @param type the host type = the type of the fingerprint
	 * @param fingerPrint the fingerprint to add to the known hosts file
	 */
	synchronized boolean addHostToKnownHosts(FHost host, String hostName, String type, String fingerPrint)
	{
		// The host's live key must match the caller's host name, key type and fingerprint. Only
		// then is it checked into the file, replacing a different key of the same type. Any
		// mismatch or failure stores knownHost = false for the host.
		if (mConfiguration.getKnownHostsFile() == null) {		
			return true;
		}
		if ((host != null) && host.getIsLocal()) {
			return true;
		}
		// connect to host to get the host key
		// if the key is the same as the one proposed by the caller,
		// the host is flagged as known host and the host key is stored in the known hosts file
		if (!prepareKnownHostsConnection(host)) {
			return false;
		}
		HostKey newHk = mSession.getHostKey();
		boolean ret = false;
		// check if the fingerprint stored in the host is the same as the one supplied by the caller.
		if (newHk.getHost().equals(hostName) && newHk.getType().equals(type)
				&& newHk.getFingerPrint(mJsch).equals(fingerPrint)) {
			ret = checkKnownHosts(host, true);
		}

		// flag the host
		host.setKnownHost(ret);
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			endConnection();
			return false;
		}
        host.update();	
        if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured", getClass());        	
        }
		endConnection();
		
		// if we got a new known host, maybe some waiting jobs can now be run!
		if (ret) {
			mJobAdapter.schedule();
		}
		return(ret);
	}
	
	/**
	 * Will only return true if the host already is a known host in the known host file. So it is
	 * only useful to check if a host must be explicitly added for an adding of a job or an application!
	 * If the known hosts feature is disabled, the function will always return true.
	 * 
	 * @param host the host to check
	 * @return true if the host is already a known host
	 */
	synchronized boolean isHostKnown(FHost host)
	{
		// This opens its own connection and closes it again before returning.
		if (mConfiguration.getKnownHostsFile() == null) {
			return true;
		}
		
		if ((host != null) && host.getIsLocal()) {
			return true;
		}

		if (!prepareKnownHostsConnection(host)) {
			return false;
		}
		
		boolean known = isHostKnown(host, mJsch, mSession, false);
		
		endConnection();
		
		return known;
	}
	
	/**
	 * Will only return true if the host already is a known host in the known host file. So it is
	 * only useful to check if a host must be explicitly added for an adding of a job or an application!
	 * If the known hosts feature is disabled, the function will always return true.
	 * 
	 * @param host the host to check
	 * @param jsch the JSch object to be used for checking
	 * @param session the Session object to be used for checking
	 * @param resetMembers defines if the members jsch and session should be reset after the check
	 * 
	 * @return true if the host is already a known host
	 */
	@Override
	synchronized boolean isHostKnown(FHost host, JSch jsch, Session session, boolean resetMembers)
	{
		if (mConfiguration.getKnownHostsFile() == null) {
			return true;
		}
		
		if (host == null) {
			return false;
		}
		
		if (host.getIsLocal()) {
			return true;
		}
		
		// The passed objects are stored in the members because checkKnownHosts reads only mJsch
		// and mSession. With resetMembers false they stay set for the caller to close. The
		// database is written only when the known state actually changes.
		mJsch = jsch;
		mSession = session;
		
		boolean knownBefore = host.getKnownHost();			
		// if the host key of the host is stored in the host key file and the fingerprint is correct
		// then the host is known
		boolean known = checkKnownHosts(host, false);
		// check if the known value has changes. If that is the case we update the database for this host
		if (known != knownBefore) {
			host.setKnownHost(known);
			if (!FHibernateUtil.instance().startTransaction()) {
				FLogger.error("A database error occured", getClass());
			} else {
				host.update();
				if (!FHibernateUtil.instance().commit()) {
					FLogger.error("A database error occured", getClass());
				}
			}
		}

		if (resetMembers)
		{
			mJsch = null;
			mSession = null;
		}
		
		return(known);
	}
	
	/**
	 * Will return a Map containing all data of the host fingerprint
	 * @param host
	 * @return
	 */
	synchronized Map<String, Object> getHostInfo(FHost host)
	{
		// This reports the key the host presents now, not the stored one. These values are what
		// addHostToKnownHosts compares against.
		HashMap<String, Object> hi = new HashMap<String, Object>();
		// connect to host to get the host key
		if (!prepareKnownHostsConnection(host)) {
			hi.put("succesful", false);
			return(hi);
		}
		HostKey newHk = mSession.getHostKey();
		hi.put("succesful", true);
		hi.put("hostName", newHk.getHost());
		hi.put("type", newHk.getType());
		hi.put("fingerprint", newHk.getFingerPrint(mJsch));
		endConnection();
		return(hi);
	}
	
	boolean removeHostFromKnownHosts(int hostId)
	{
		if (mConfiguration.getKnownHostsFile() == null) {
			return true;
		}
		
		// Unlike the other known-host methods this one takes mMutex instead of the object monitor.
		// It returns false for an unknown, local or unreachable host without touching the file.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire host mutext", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId); 
		
		if (host == null) {
			FLogger.warn("Trying to check if an unknown host is known!", getClass());
			mMutex.release();
			return false;
		}

		if (host.getIsLocal()) {
			mMutex.release();
			return false;
		}
		
		if (!prepareKnownHostsConnection(host)) {
			mMutex.release();
			return false;
		}
		
		// In remove mode checkKnownHosts answers true even when no entry matched. A host that gets
		// this far is therefore flagged unknown afterwards unless the key check itself fails.
		boolean removed = checkKnownHosts(host, false, true);

		host.setKnownHost(!removed);
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
		} else {
			host.update();
			if (!FHibernateUtil.instance().commit()) {
				FLogger.error("A database error occured", getClass());
			}
		}

		mMutex.release();
		
		return(removed);
	}
	
	/**
	 * This method stores the given host info in the known hosts file if it is not already present there.
	 * In addition, it will determine and return if the host is to be marked as known or not. 
	 * The method expects an open JSch und Session object and will not close them.
	 * The known host state of the host will not be updated, as the host does not have to be present in the database!
	 * 
	 * @param addIfAbsent true if the host info should be added to the known hostsconfiguration file. 
	 * 
	 * @return true, if the fingerprint is present in or was added to the host key file
	 */
	private boolean checkKnownHosts(FHost host, boolean addIfAbsent)
	{
		return(checkKnownHosts(host, addIfAbsent, false));
	}
	
	/**
	 * This method stores the given host info in the known hosts file if it is not already present there.
	 * In addition, it will determine and return if the host is to be marked as known or not. 
	 * The method expects an open JSch und Session object and will not close them.
	 * The known host state of the host will not be updated, as the host does not have to be present in the database!
	 * 
	 * @param addIfAbsent true if the host info should be added to the known hostsconfiguration file.
	 * @param remove true if the host key should be removed from the known hosts file
	 * 
	 * @return true, if the fingerprint is present in or was added to the host key file, or if remove is set
	 */
	private boolean checkKnownHosts(FHost host, boolean addIfAbsent, boolean remove)
	{
		// Entries are matched by host name and key type. With addIfAbsent, an entry with a
		// different fingerprint is removed and the live key added. With remove, the matching entry
		// is removed, and the answer is true whether anything was deleted or not. Without a
		// prepared connection the answer is false.
		if (mConfiguration.getKnownHostsFile() == null) {
			return(true);
		}
		
		if ((mJsch == null) || (mSession == null)) {
			return false;
		}
	
		boolean contains = false;
		HostKey newHk = mSession.getHostKey();
		if (newHk == null) {
			return false;
		}
		try {
			// The repository is loaded from the file on every call, so it matches the file at the
			// time of the check.
			mJsch.setKnownHosts(mConfiguration.getKnownHostsFile());
			HostKeyRepository hkr = mJsch.getHostKeyRepository();	

			// check if we already have an entry for that host. If the fingerprint differs
			// and the new one is to be added, the old entry is removed
			HostKey[] hks = hkr.getHostKey();
			if (hks != null) {
				for (int i = 0; i < hks.length; i++) {
					HostKey hk = hks[i];
					if (newHk.getHost().equals(hk.getHost()) && newHk.getType().equals(hk.getType())
							&& !newHk.getFingerPrint(mJsch).equals(hk.getFingerPrint(mJsch))) {					
						if (addIfAbsent) {
							// remove old value for this key
							hkr.remove(hk.getHost(), hk.getType());
						}
					} else if (newHk.getHost().equals(hk.getHost()) && newHk.getType().equals(hk.getType())
							&& newHk.getFingerPrint(mJsch).equals(hk.getFingerPrint(mJsch))) {
						if (remove) {
							hkr.remove(hk.getHost(), hk.getType());
							return true;
						} else {
							contains = true;
						}
					}
				}
				if (remove) {
					return true;
				}
			} else {
				if (remove) {
					return true;
				}
			}
			
			
			// add the fingerprint if it is not stored yet
			if (addIfAbsent && !contains) {
				// The live key joins the repository loaded from the file only when no entry with
				// the same fingerprint was found.
				hkr.add(newHk, mSession.getUserInfo());
				contains = true;
			}
			
			return(contains);
			
		} catch (JSchException e1) {
			e1.printStackTrace();
			return false;
		} 
	}	
	
	/**
	 * This method checks if the given user can login to the given host
	 * @param host The host to connect to
	 * @param userName the user name to use
	 * @param password the users password
	 * @return true, if the login succeeds
	 */
	private boolean checkHostLogin(FHost host, String userName, String password) {
		// A throwaway FJob serves as the session's user info and supplies the password. After a
		// successful login the connection is closed right away.
		JSch jsch = new JSch();
		Session session = null;
		try {
			session = jsch.getSession(userName, host.getHostName(), host.getPort());
		} catch (JSchException e) {
			FLogger.error("Failed to create SSH session for login confirmation", getClass());
			FLogger.debugStackTrace(e, getClass());
			return(false);
		}
		FJob tmp = new FJob();
		tmp.setPassword(password);
		session.setUserInfo(tmp);
		try {
			session.connect();
		} catch (JSchException e) {
			FLogger.info("Failed login to host " + host.getHostName() + " for login confirmation", getClass());
			FLogger.debugStackTrace(e, getClass());
			return(false);
		}
		session.disconnect();
		return(true);
	}
	
	/**
	 * This method prepares an SSH connection to the given host, using the host's credentials if it has any.
	 * A failed login is accepted as long as the host key could be determined.
	 * The method must be paired with a call to endConnection().
	 * The known host state of the host will not be updated, as the host does not have to be present in the database!
	 *  
	 * @return true, if the session was created and the host key is available
	 */
	boolean prepareKnownHostsConnection(FHost host)
	{
		// Hosts without credentials are connected as "dummy". A failed login is accepted as long
		// as the session delivered a host key, which is all the known-host checks need. On return
		// mJsch and mSession are set and must be released with endConnection.
		mJsch = new JSch();
		mSession = null;

		String userName = "dummy";
		String password = "dummy";
		
		// use the credentials of the host, if it has any
		if (host.hasAuth()) {
			userName = host.getUserName();
			password = mConfiguration.getRSA().decrypt(host.getPassword());
		}
		String hostname = host.getHostName();
		int port = host.getPort();

		try {
			mSession = mJsch.getSession(userName, hostname, port);
		} catch (JSchException e) {
			FLogger.error("Failed to create SSH session: ", getClass());
			e.printStackTrace();
			return(false);
		}
			
		FJob tmpJob = new FJob();
		tmpJob.setPassword(password);
		mSession.setUserInfo(tmpJob);		

		HostKey newHk = null;
		try {
			mSession.connect();
		} catch (JSchException e) {
			// the login may fail, we only need the host key
			if (mSession == null) {
				FLogger.error("Failed to connect: ", getClass());
				e.printStackTrace();
				return(false);
			}
			newHk = mSession.getHostKey();		
			if (newHk == null) {
				FLogger.error("Failed to determine the host key for host: " + host.getHostName(), getClass());
				return(false);
			}
		}

		return(true);
	}

	void endConnection()
	{
		// This can be called after a failed or partial prepare. It disconnects only a connected
		// session and always clears both members.
		if ((mSession != null) && mSession.isConnected()) {
			mSession.disconnect();
		}
		mSession = null;
		mJsch = null;
	}

	/**
	 * Will try to lock the given number of cpus on the first known host of the given host names
	 * @return true, if a host was found
	 */
	Boolean setHostLockedCpus(List<String> list, int cpus) {
		// A request is honoured only if the list names the calling client, by IP address or by
		// host name as received, in upper or in lower case. Only the first host of the list found
		// in the database is changed, and cpus replaces its locked count. Scheduling follows only
		// when fewer processors are locked than before.
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		
		if (!list.contains(clientAddress) && !list.contains(clientAddress.toUpperCase()) && !list.contains(clientHostName)
				&& !list.contains(clientHostName.toUpperCase()) && !list.contains(clientHostName.toLowerCase())) {
			FLogger.info("Received potentially faked set host locked cpus request from: " + clientAddress, getClass());
			return false;
		}

		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to lock a host's cpus", getClass());
		}
		
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				int oldLock = host.getNumberOfLockedProcessors();
				FLogger.info("Locking " + cpus + " CPUs of host " + host.getHostName()
						+ " by request of: " + clientAddress, getClass());
				host.setNumberOfLockedProcessors(cpus);
				host.update();
				mMutex.release();
				
				// the number of locked cpus decreased
				if (oldLock > cpus) {
					mJobAdapter.schedule();
				}				
				
				return true;
			}			
		}

		mMutex.release();		
				
		FLogger.info("Received lock host cpus request for unknown host", getClass());
		return false;
	}
	
	/**
	 * Will try to lock the hosts for the given host names 
	 * @return true, if all found hosts were updated successfully.
	 */
	Boolean lockHost(List<String> list) {
		// The same client check as for locked CPUs applies. Every named host found is set
		// inactive, and unknown names are ignored. The result is true only if all updates
		// succeeded. Jobs already running on those hosts are left alone.
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		
		if (!list.contains(clientAddress) && !list.contains(clientAddress.toUpperCase()) && !list.contains(clientHostName)
				&& !list.contains(clientHostName.toUpperCase()) && !list.contains(clientHostName.toLowerCase())) {
			FLogger.info("Received potentially faked lock host request from: " + clientAddress, getClass());
			return false;
		}

		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set unlock a host", getClass());
		}
		
		boolean ret = true;
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				FLogger.info("Setting host " + host.getHostName() + " inactive by request of: " + clientAddress, getClass());
				host.setIsActive(false);
				boolean ret2 = host.update();
				ret = ret && ret2;
			}			
		}

		mMutex.release();
		
		return ret;
	}
	
	/**
	 * Will try to unlock the hosts for the given host names 
	 * @return true, if all found hosts were updated successfully.
	 */
	Boolean unlockHost(List<String> list) {
		// The same client check applies. A schedule run follows when at least one named host was
		// found and activated.
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		
		if (!list.contains(clientAddress) && !list.contains(clientAddress.toUpperCase()) && !list.contains(clientHostName)
				&& !list.contains(clientHostName.toUpperCase()) && !list.contains(clientHostName.toLowerCase())) {
			FLogger.info("Received potentially faked unlock host request from: " + clientAddress, getClass());
			return false;
		}
	
		boolean hostUnlocked = false;
		boolean ret = true;
		Iterator<String> it = list.iterator();
		
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set unlock a host", getClass());
		}
		
		while (it.hasNext()) {
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				FLogger.info("Setting host " + host.getHostName() + " active by request of: " + clientAddress, getClass());
				host.setIsActive(true);
				hostUnlocked = true;
				boolean ret2 = host.update();
				ret = ret && ret2;
			}			
		}

		mMutex.release();

		if (hostUnlocked) {
			// schedule again a job immediately!
			mJobAdapter.schedule();
		}

		return ret;	}
	
	/**
	 * Sets the credentials for the given host id. 
	 * If login verification is activeted, the method will check if the host is
	 * connectable with the credentials given
	 * 
	 * @param hostId
	 * @param userName
	 * @param password
	 * @param check
	 * 
	 */
	Boolean setHostCredentials(int hostId, String userName, String password, Boolean check) {
		// With check set, the password is decrypted before the test login. It is stored with the
		// "{RSA}" prefix, and a password without it is encrypted first. An empty or null user name
		// unsets the credentials and skips scheduling.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's credentials", getClass());
		}
		boolean unset = (userName == null) || userName.isEmpty();
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.warn("Tried to set credentials for unknown host", getClass());
			mMutex.release();
			return false;
		}
		FLogger.info("Setting credentials on host " + hostId + " for username: " + userName, getClass());
		if (check && !checkHostLogin(host, userName, mConfiguration.getRSA().decrypt(password))) {
			FLogger.info("Tried to set credentials for host " + host.getHostName()
					+ ", but login as user " + userName + " failed!", getClass());
			mMutex.release();
			return false;
		}				
		host.setUserName(userName);
		// store the password encrypted in the DB.
		// we use RSA for this
		if (!password.startsWith("{RSA}"))
		{
			// password is not encrypted
			password = mConfiguration.getRSA().encrypt(password);
		}
		host.setPassword(password);
		Boolean ret = host.update();

		mMutex.release();

		// we do not call schedule if the user name is unset
		if (ret && !unset) {
			// if a job is available, scheduling will cause one job to start now!
			mJobAdapter.schedule();
		}

		return ret;
	}
	
	/**
	 * Will add the given host to the internal resource manager database.
	 */
	int addHost(String hostName, int port, int numberOfProcessors, int mbMemory, int osId, String tempDir, String sftpRoot, Boolean isActive, Boolean supportsX, String xPort) {		
		// For localhost the data directory becomes the temp dir. A relative data directory gets
		// the instance base dir as sftp root; an absolute one gets an empty sftp root. The result
		// is the new host id, or -1 if saving failed.
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		
		if (hostName.equals("localhost")) {
			// special handling of localhost
			tempDir = mConfiguration.getDataDir();
			File f = new File(tempDir);
			if (!f.isAbsolute()) {
				// relative to instance base dir
				sftpRoot = mConfiguration.getBaseDir();
			} else {
				// absolute -> no sftpRoot
				sftpRoot = "";
			}
		}
		
		FHost host = 
			new FHost(hostName, port, numberOfProcessors, mbMemory, os, tempDir, sftpRoot, isActive, supportsX);		
		
		host.setPortX(xPort);
		host.setNumberOfUsedProcessors(0);
		if (!host.save()) {
			return -1;
		}

		mJobAdapter.schedule();
		
		return(host.getId());
	}
	
	/**
	 * Will add the given application of the given host to the internal resource manager database
	 * @return
	 */
	Boolean addAppToHost(int hostId, int appId, String pathToExe, int numberOfHardLics, int prio) {
		// The mapping and its path, license and priority values are set inside one transaction,
		// and appInfo.update() runs after the commit. Failure paths also commit, so no transaction
		// is left open.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to add an app to a host", getClass());
		}
		
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			mMutex.release();
			return false;
		}
		
		FHost host = FHost.getHost(hostId);
		FApplication app = FApplication.getApplication(appId);
		
		if (host == null) {
			FLogger.error("Trying to add an application to an unknown host", getClass());
			FHibernateUtil.instance().commit();
			mMutex.release();
			return false;
		}
		
		if (app == null) {
			FLogger.error("Trying to add an unknown application to a host", getClass());
			FHibernateUtil.instance().commit();
			mMutex.release();
			return false;
		}
		
		host.addApplication(app);
		FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host, app);
		if (appInfo == null) {
			FLogger.error("Panic: Added application to host, but there is no application info object!", getClass());
			FHibernateUtil.instance().commit();
			mMutex.release();
			return false;
		}
		
		appInfo.setPath(pathToExe);
		appInfo.setNumberOfHardLics(numberOfHardLics);
		appInfo.setPriority(prio);
		appInfo.setNumberOfUsedHardLics(0);

		if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured", getClass());
		}
			
		boolean ret = appInfo.update();

		mMutex.release();

		if (ret) {
			// if a job is available, scheduling will cause the job to run on this host...
			mJobAdapter.schedule();
		}

		return ret;
	}
	
	private List<FJob> getWaitingJobsList() {
		// This is a snapshot in queue order, user by user, so iterating it is not affected by
		// later queue changes.
		List<FJob> ret = new ArrayList<FJob>();
		
		Iterator<List<FJob>> it = getWaitingQueues().iterator();
		while (it.hasNext()) {
			Iterator<FJob> listIt = it.next().iterator();
			while (listIt.hasNext()) {
				ret.add(listIt.next());
			}
		}
		
		return ret;
	}
	
	/**
	 * Will return a Map that contains all information about the scheduler, jobs, hosts, applications & users
	 * @param caller the user requesting the state
	 * @return
	 */
	Map<String, Object> getState(String caller) {
		// The parts are merged in this order, and a key present in two parts ends with the later
		// value. getJobState(-1, caller) lists every job the caller may see.
		Map<String, Object> state = new HashMap<String, Object>();

		// add scheduler state
		Map<String, Object> schedulerState = getSchedulerState();
		Iterator<String> it = schedulerState.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			state.put(key, schedulerState.get(key));
		}
		
		// add job state
		Map<String, Object> jobState = getJobState(-1, caller);
		it = jobState.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			state.put(key, jobState.get(key));
		}		
		
		// add host state
		Map<String, Object> hostState = getHostState();
		it = hostState.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			state.put(key, hostState.get(key));
		}
		
		// add application state
		Map<String, Object> appState = getAppState();
		it = appState.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			state.put(key, appState.get(key));
		}
		
		// add user state
		Map<String, Object> userState = getUserState();
		it = userState.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			state.put(key, userState.get(key));
		}
		
		return state;
	}
	
	/**
	 * Returns the current state of the scheduler
	 * 
	 * @return
	 */
	Map<String, Object> getSchedulerState() {
		Map<String, Object> state = new HashMap<String, Object>();
		
		state.put("scheduleBlocked", isScheduleGloballyBlocked());
		state.put("jobStartedCountTotal", mStartedJobsCounter);
		state.put("jobFinishedCountTotal", mFinishedJobsCounter);
		state.put("jobFailedCountTotal", mFailedJobsCounter);
		state.put("jobRescheduledCountTotal", mRescheduledJobsCounter);
		if (isScheduleGloballyBlocked()) {
			if (mScheduleGloballyBlockTime != null)
			{
				// This is the start of the outermost global block.
				state.put("scheduleBlockTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(mScheduleGloballyBlockTime));
			} else {
				state.put("scheduleBlockTime", "Unknown");
			}
		} else {
			state.put("scheduleBlockTime", "n/a");
		}
		state.put("blockedAddressCount", mBlockedAddresses.size());
		List<Map<String, String>> blockList = new ArrayList<Map<String, String>>();
		Iterator<String> it = mBlockedAddresses.keySet().iterator();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
		while (it.hasNext()) {
			Map<String, String> tmp = new HashMap<String, String>();
			String address = it.next();
			String time = "unknown";
			if (mBlockedAddresses.get(address) != null) {
				time = dateFormat.format(mBlockedAddresses.get(address));
			}
			tmp.put("address", address);
			tmp.put("time", time);
			blockList.add(tmp);
		}
		state.put("blockedAddresses", blockList);
		
		// formated output of uptime
		long diffInSeconds = (new Date().getTime() - mStartTime.getTime()) / 1000;
		// Splits the uptime into days, hours, minutes and seconds. Example: 90061 s gives 1 s,
		// 1501 min becomes 1 min, 25 h becomes 1 h, and 1 day, so "1 day, 1 hour, 1 minute, 1
		// second". Zero parts are left out, so an uptime under one second gives an empty string.
		long secs = (diffInSeconds >= 60 ? diffInSeconds % 60 : diffInSeconds);
		long mins = ((diffInSeconds = (diffInSeconds / 60)) >= 60 ? diffInSeconds % 60 : diffInSeconds);
		long hours = ((diffInSeconds = (diffInSeconds / 60)) >= 24 ? diffInSeconds % 24 : diffInSeconds);
		long days = (diffInSeconds = (diffInSeconds / 24));
		StringBuilder sb = new StringBuilder();
		boolean addSeparator = false;
		if(days > 0)
		{
		    sb.append(days).append((days > 1 ? " days" : " day"));
		    addSeparator = true;
		}
		if(hours > 0)
		{
			if (addSeparator)
			{
				sb.append(", ");
			}
			addSeparator = true;
		    sb.append(hours).append((hours > 1 ? " hours" : " hour"));
		}
		if(mins > 0)
		{
			if (addSeparator)
			{
				sb.append(", ");
			}
			addSeparator = true;
		    sb.append(mins).append((mins > 1 ? " minutes" : " minute"));
		}
		if(secs > 0)
		{
			if (addSeparator)
			{
				sb.append(", ");
			}
			addSeparator = true;
		    sb.append(secs).append((secs > 1 ? " seconds" : " second"));
		}
		state.put("uptime", sb.toString());
		
		return state;
	}
	
	/**
	 * Getter for user state
	 * 
	 * @return
	 */
	Map<String, Object> getUserState() {
		// Users are counted in total and per listed role, and a null list counts as 0. Users of
		// other roles appear only in the total.
		FHibernateUtil.instance().startTransaction();
		Map<String, Object> state = new HashMap<String, Object>();
		int count = 0;
		
		List<FUser> userlist = FUser.getUsers();
		if(userlist != null)
		{
			count = userlist.size();
		}
		else
		{
			count = 0;
		}
		state.put("configuredUsersTotal", count);
		
		userlist = FUser.getUsersByRole(FUserRole.SuperUser.toInt());
		if(userlist != null)
		{
			count = userlist.size();
		}
		else
		{
			count = 0;
		}
		state.put("configuredSuperUsers", count);
				
		userlist = FUser.getUsersByRole(FUserRole.User.toInt());
		if(userlist != null)
		{
			count = userlist.size();
		}
		else
		{
			count = 0;
		}
		state.put("configuredUsers", count);
		
		userlist = FUser.getUsersByRole(FUserRole.LockedUser.toInt());
		if(userlist != null)
		{
			count = userlist.size();
		}
		else
		{
			count = 0;
		}
		state.put("configuredLockedUsers", count);				
				
		FHibernateUtil.instance().commit();		
		return state;
	}
	
	/**
	 * Getter for app state
	 * 
	 * @return
	 */
	Map<String, Object> getAppState() {
		FHibernateUtil.instance().startTransaction();
		Map<String, Object> state = new HashMap<String, Object>();
		int count = 0;		
		List<FApplication> applist = FApplication.getApplications();
		
		if (applist != null)
		{
			count = applist.size();
		} else {
			count = 0;
		}
		state.put("configuredApps", count);
		List<Object> apps = new ArrayList<Object>();
		
		Iterator<FApplication> appIt = applist.iterator();
		while (appIt.hasNext())
		{
			FApplication app = appIt.next();
			HashMap<String, Object> appMap = new HashMap<String, Object>();		
			appMap.put("name", app.getName());
			
			/**
			 * generate values for floating license key figures
			 */
			FFloatingLicense flic = app.getFloat();
			int floats = 0;
			// Both dividers are at least 1, so an application requiring 0 licenses or processors
			// does not divide by zero.
			int licDivider = 1;
			if (app.getRequiredLicenses() > 0) {
				licDivider = app.getRequiredLicenses();
			}
			int cpuDivider = 1;
			if (app.getRequiredProcessors() > 0) {
				cpuDivider = app.getRequiredProcessors();
			}
			
			/**
			 * variable to store the number of currently running instances of this app
			 */
			int runningInstances = 0;
			
			if (flic != null)
			{
				appMap.put("flicName", flic.getName());
				appMap.put("flicNumber", flic.getNumber());
				appMap.put("flicUsedNumber", flic.getUsedLics());
				// Running instances are the used licenses divided by the licenses one run
				// requires. Example: 6 used floating licenses at 2 per run give 3.
				runningInstances += (flic.getUsedLics() / licDivider);
				floats = flic.getNumber();
			} else {
				appMap.put("flicName", "[none]");
			}
			
			/**
			 * generate values for hard license key figures
			 */
			List<FApplicationInfo> appInfoList = FApplicationInfo.getHostToApplicationMappingsByApp(app);
			appMap.put("hostCount", appInfoList.size());
			Iterator<FApplicationInfo> appInfoIt = appInfoList.iterator();
			
			/**
			 * counters for needed values
			 */
			int hardLicCount = 0;
			int hardLicsUsed = 0;
			int maxInstanceCount = 0;
			int usedFloats = 0;
			int inactiveHardLics = 0;
			int inactiveHosts = 0;
		  
			while (appInfoIt.hasNext())
			{
				FApplicationInfo appInfo = appInfoIt.next();
				hardLicCount += appInfo.getNumberOfHardLics();					
				hardLicsUsed += appInfo.getNumberOfUsedHardLics();
				runningInstances += (appInfo.getNumberOfUsedHardLics() / licDivider);
				if (appInfo.getHost().getIsActive() != true)
				{
					/**
					 * inactive host, count
					 */
					inactiveHosts ++;
					inactiveHardLics += appInfo.getNumberOfHardLics();
				// if the known hosts feature is enabled, hosts not known are counted as inactive
				} else if (mConfiguration.getKnownHostsFile() != null && !appInfo.getHost().getKnownHost())
                {
                    // inactive host, count
                    inactiveHosts++;
                    inactiveHardLics += appInfo.getNumberOfHardLics();                    
                }                
				else
				{
					/**
					 * active host, count
					 */
					int cpuExcess = appInfo.getHost().getNumberOfProcessors() - appInfo.getNumberOfHardLics();
					
					// Estimate of maxInstances for an active host: its hard licenses give
					// instances, and processors beyond them can be covered by floating licenses
					// not yet claimed by an earlier host of this application. Example with 8
					// processors, 2 hard licenses, 4 floating licenses and both dividers 1:
					// cpuExcess is 6, giving 2 instances from hard licenses. Only 4 floats are
					// left, so 4 more instances are added and usedFloats becomes 4. A second such
					// host then adds only its 2 hard-license instances.
					if (cpuExcess > 0)
					{
						// there are more processors than hard licenses
						// count the free processors that do not have a license or
						// the total number of free hard licenses
						maxInstanceCount += (appInfo.getNumberOfHardLics() / licDivider);
						int floatExcess = (floats - usedFloats);
						if (floatExcess > 0)
						{
							if ((usedFloats + cpuExcess) <= floats)
							{
								usedFloats += cpuExcess;
								maxInstanceCount += ((cpuExcess) / cpuDivider);
							}
							else
							{
								maxInstanceCount += (floatExcess / licDivider);
								usedFloats = floats;
							}
						}
					}
					else
					{
						// The host has no more processors than hard licenses, so its processors
						// set the limit.
						maxInstanceCount += (appInfo.getHost().getNumberOfProcessors() / cpuDivider);	
					}
				}
			}				
			appMap.put("inactiveHosts", inactiveHosts);
			appMap.put("inactiveHardLics", inactiveHardLics);
			appMap.put("hardLicsUsed", hardLicsUsed);
			appMap.put("totalHardLics", hardLicCount);
			appMap.put("maxInstances", maxInstanceCount);
			appMap.put("runningInstances", runningInstances);
			appMap.put("maxFloatsUsed", usedFloats);
			apps.add(appMap);    			
		}		
    	state.put("apps", apps);
				
		FHibernateUtil.instance().commit();		
		return state;
	}
	
	/**
	 * Getter for host state
	 * 
	 * @return
	 */
	Map<String, Object> getHostState() {
		// Each host lists its application mappings with their used and free hard licenses.
		FHibernateUtil.instance().startTransaction();
		Map<String, Object> state = new HashMap<String, Object>();
		int count = 0;		
		List<FHost> hlist = FHost.getHosts();		
		List<Object> hostList =  new ArrayList<Object>();
		if (hlist == null)
		{
			count = 0;
		}
		else
		{
			count = hlist.size();
		}
		state.put("configuredHosts", count);		
		
		Iterator<FHost> hostIt = hlist.iterator();
		while (hostIt.hasNext())
		{
			FHost host = hostIt.next();
			HashMap<String, Object> hostMap = new HashMap<String, Object>();		
			hostMap.put("cpus", host.getNumberOfProcessors());
			hostMap.put("usedCpus", host.getNumberOfUsedProcessors());
			hostMap.put("lockedCpus", host.getNumberOfLockedProcessors());
			hostMap.put("freeCpus", host.getNumberOfFreeProcessors());
			hostMap.put("hostName", host.getHostName());
			hostMap.put("active", host.getIsActive());
			hostMap.put("knownHost", host.getKnownHost());
			hostMap.put("hasAuth", host.hasAuth());
			hostMap.put("autoDeactived", mConfiguration.getHostManager().isHostAutoDeactivated(host));
			hostMap.put("deactivationReason", mConfiguration.getHostManager().getDeactivationReason(host));
			
			List<FApplicationInfo> appInfoList = FApplicationInfo.getHostToApplicationMappingsByHost(host);
			Iterator<FApplicationInfo> appInfoIt = appInfoList.iterator();
			List<Object> hostAppsList =  new ArrayList<Object>();
			hostMap.put("appCount", appInfoList.size());
			while (appInfoIt.hasNext())
			{
				FApplicationInfo appInfo = appInfoIt.next();
				HashMap<String, Object> hostAppInfoMap = new HashMap<String, Object>();		
				hostAppInfoMap.put("appName", appInfo.getApp().getName());
				hostAppInfoMap.put("numberOfHardLics", appInfo.getNumberOfHardLics());
				hostAppInfoMap.put("numberOfUsedHardLics", appInfo.getNumberOfUsedHardLics());				
				hostAppInfoMap.put("numberOfFreeHardLics", appInfo.getNumberOfFreeHardLics());
				hostAppsList.add(hostAppInfoMap);
			}			
			hostMap.put("apps", hostAppsList.toArray());
			
			hostList.add(hostMap);
		}
		
    	state.put("hosts", hostList.toArray());
				
		FHibernateUtil.instance().commit();		
		return state;
	}
	
    // -----------------------------------------------------------------------------------------------------------
    
    /**
     * Determines if the jobs must be filtered by submitter for the caller and stores the "isAdmin" flag in the state
     * 
     * @return true, if only the jobs submitted by the caller may be returned
     */
    private static boolean checkJobStatePermission(String caller, Map<String, Object> state) {
		// permission check here
        FUser user = FUser.getUserByName(caller);
        // SuperUsers, and "admin" while no SuperUser exists, see all jobs; everyone else sees only
        // the jobs they submitted. "isAdmin" is the inverse of the returned filter flag.
        boolean checkPermission = true;
        if(user != null)
        {
        	if(user.getRole() == FUserRole.SuperUser.toInt())
        	{
        		// super user always has all permissions -> no check required
        		checkPermission = false;
        	}
        }
        else if(FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty() && caller.equals("admin"))
        {
        	// if there is no super user, admin gets all permissions
        	checkPermission = false;
        }
        state.put("isAdmin", !checkPermission);
    	return checkPermission;
    }
	
	/**
	 * Will add infos about the jobs to a new map
	 * 
	 * @param limit how many jobs per type (running/finished/waiting) shall be added.
	 * @return the map containing the job infos
	 */
	Map<String, Object> getJobState(int limit, String caller) {
		// For each list, "<key>CountTotal" is the size of the whole list, including dummy jobs and
		// jobs of other users. "<key>Count" counts the jobs the caller may see, and at most limit
		// of them are added as maps (-1 for all). Example: limit 5 with 8 visible waiting jobs
		// gives waitingJobsCount 8 and 5 entries.
		Map<String, Object> state = new HashMap<String, Object>();
		
		boolean checkPermission = checkJobStatePermission(caller, state);
		
		String[] keys = {"runningJobs", "waitingJobs", "finishedJobs"};
		List<List<Object>> jobLists = new ArrayList<List<Object>>();
		List<Object> curJobs;		
		jobLists.add(new ArrayList<Object>());
		jobLists.add(new ArrayList<Object>());
		jobLists.add(new ArrayList<Object>());
		Iterator<FJob> it = null;
		
        // use the iterator interface to iterate over all collection types
        for (int i = 0; i < 3; i++) {
        	curJobs = jobLists.get(i);
        	it = null;
        	int curTotal = 0;
        	
        	// get the correct iterator for the job type
	        if (i == 0) {
	        	it = mRunningJobs.iterator();
	        	curTotal = mRunningJobs.size();
	        } else if (i == 1) {
	        	List<FJob> waitingJobs = getWaitingJobsList();
	        	it = waitingJobs.iterator();
	        	curTotal = waitingJobs.size();
	        } else if (i == 2) {
	        	it = mFinishedJobs.iterator();
	        	curTotal = mFinishedJobs.size();
	        }	        
	        
	        // get the correct key for the job type
	        String curKey = keys[i];
	        
	    	if (curKey != null) {
		        String curCountKey = curKey + "Count";
		        
		        // count all jobs, but add at most limit jobs
		        int j = 0;
		        int curJobCount = 0;
		        boolean addAllJobs = true;
		        while(it.hasNext())
		        {
		        	FJob job = it.next();		        	
		            if (job == null || job.getIsDummyJob()) {
		            	continue;
		            }

	            	if(checkPermission)
	            	{
	            		// check that the submitter is correct
	            		String submitter = job.getSubmitter();
	            		if(submitter == null || !(submitter.equals(caller)))
	            		{
	            			continue;
	            		}
	            	}
	            	curJobCount++;

		            if (addAllJobs) {
		            	curJobs.add(job.toMap());
		            }
		            j++;
		            if (limit != -1 && j >= limit) {
		            	addAllJobs = false;
		            }
		        }
		        
		        state.put(curCountKey + "Total", curTotal);
		        state.put(curCountKey, curJobCount);
		        state.put(curKey, curJobs.toArray());
	    	}
        }
        
		return state;
	}
	

	/**
	 * Will add all jobs (limit = -1) or limit jobs to the queues 
	 * 
	 * @param limit number of objects or -1 for all. Must be > 0 or = -1
	 * @param page limit is the page size in objects per page zero based
	 * @return
	 */
	synchronized Map<String, Object> getFinishedJobState(int limit, int page, String caller) {
		return(getIndividualJobStateInternal(limit, page, caller, mFinishedJobs));
	}	

	
	/**
	 * Will add all jobs (limit = -1) or limit jobs to the queues 
	 * 
	 * @param limit number of objects or -1 for all. Must be > 0 or = -1
	 * @param page limit is the page size in objects per page zero based
	 * @return
	 */
	synchronized Map<String, Object> getRunningJobState(int limit, int page, String caller) {
		return(getIndividualJobStateInternal(limit, page, caller, mRunningJobs));
	}
	
	
	/**
	 * Will add all jobs (limit = -1) or limit jobs to the queues 
	 * 
	 * @param limit number of objects or -1 for all. Must be > 0 or = -1
	 * @param page limit is the page size in objects per page zero based
	 * @return
	 */
	Map<String, Object> getWaitingJobState(int limit, int page, String caller) {
		return(getIndividualJobStateInternal(limit, page, caller, getWaitingJobsList()));
	}	

	
	/**
	 * Will add all jobs (limit = -1) or limit jobs to the queues 
	 * 
	 * @param limit number of objects or -1 for all. Must be > 0 or = -1
	 * @param page limit is the page size in objects per page zero based
	 * @return
	 */
	private static Map<String, Object> getIndividualJobStateInternal(int limit, int page, String caller, List<FJob> jobList) {
		// The page window uses 1-based positions: limit 10 and page 2 cover positions 21 to 30,
		// and limit -1 covers everything. Positions count non-dummy jobs before the permission
		// filter, so jobs hidden from the caller still use up places and a page can hold fewer
		// than limit entries.
		Map<String, Object> state = new HashMap<String, Object>();
		boolean checkPermission = checkJobStatePermission(caller, state);
		Iterator<FJob> it = jobList.iterator();
		int first = (limit * page) + 1;
		int last = limit * (page + 1);
		
		if (limit == -1)
		{
			first = 0;
			last = jobList.size();
		}
		
		int i = 0;
		
		List<Object> curJobs = new ArrayList<Object>();
		while(it.hasNext()) {
			FJob job = it.next();
			if (job == null || job.getIsDummyJob()) {
				continue;
			}
			/**
			 * job not in page range...
			 */
			if (++i < first)
			{
				continue;
			}

    		if (checkPermission) {
	            // check that the submitter is correct
	            String submitter = job.getSubmitter();
	            if (submitter == null || !(submitter.equals(caller)))
	            {
	            	continue;
	            }
            }
            
            curJobs.add(job.toMap());
            
            // Reaching the last position ends the page, even if that job was filtered out.
            if (i >= last) {
            	break;
            }
        }
		state.put("jobs", curJobs.toArray());
		return state;
	}
	
	/**
	 * Will kill all currently running jobs. The
	 * number of used licenses and the number of used and locked processors is reset to zero.
	 * 
	 * @return always true.
	 */
	synchronized Boolean cleanUp()
	{
		return(cleanUp(true));
	}
	
	/**
	 * Will kill all currently running jobs. The
	 * number of used licenses and the number of used and locked processors is reset to zero.
	 * 
	 * @return always true.
	 */
	synchronized Boolean cleanUp(boolean warn)
	{
		// Worker threads are only told to stop. The host, floating license and hard license
		// counters are then reset to zero, whatever those workers still hold. The waiting and
		// finished lists stay unchanged.
		if (warn) {
			FLogger.warn("All running processes will be killes and all used/locked processors and license states will be cleared!", getClass());
		}
		// the waiting jobs / finished jobs are not cleared
		// kill all currently connected sshthreads
		Iterator<FJob> runningJobs = mRunningJobs.iterator();
		while (runningJobs.hasNext()) {
			FJob job = runningJobs.next();
			if (job == null) {
				continue;
			}
			
			if (job.getSshThread() != null) {				
				job.getSshThread().kill();
			}
		}
		
		// reset all hosts: no used processors, no locked cpus
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire host mutex", getClass());
			e.printStackTrace();
		}
		List<FHost> hosts = FHost.getHosts();
		Iterator<FHost> hostIt = hosts.iterator();
		while (hostIt.hasNext()) {
			FHost host = hostIt.next();
			if (host == null) {
				continue;
			}
			host.setNumberOfLockedProcessors(0);
			host.setNumberOfUsedProcessors(0);
			host.update();
		}
		mMutex.release();
		
		// reset all floating licenses
		List<FFloatingLicense> flics = FFloatingLicense.getFloatingLicenses();
		Iterator<FFloatingLicense> flicIt = flics.iterator();
		while (flicIt.hasNext()) {
			FFloatingLicense flic = flicIt.next();
			if (flic == null) {
				continue;
			}
			flic.setUsedLicsWithCheck(0);
			flic.update();
		}
		
		// reset all application hard licenses
		List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappings();
		Iterator<FApplicationInfo> appInfoIt = appInfos.iterator();
		while (appInfoIt.hasNext()) {
			FApplicationInfo appInfo = appInfoIt.next();
			if (appInfo == null) {
				continue;
			}
			appInfo.setNumberOfUsedHardLics(0);
			appInfo.update();
		}		
		
		// schedule for safety
		mJobAdapter.schedule();
		
		return(true);
	}
	
	/**
	 * Erases the list of finished jobs, the corresponding data and removes the jobs from the job Id map
	 * @return
	 */
	synchronized Boolean clearFinishedJobs() {
		// Callers without SuperUser rights clear only their own finished jobs, while null entries
		// are always dropped. The result is always true.
		String currentUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(currentUser);
		boolean authorized = false;
		if (user == null) {
			if (currentUser.equals("admin") && FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()) {
				authorized = true;
			}
		} else {
			if (user.getRole() == FUserRole.SuperUser.toInt()) {
				authorized = true;
			}
		}
		if (!authorized) {
			FLogger.warn("Received clear finished jobs command from " + FSshResourceManagerServlet.getClientIpAddress() + " for user " + currentUser, getClass());
		} else {
			FLogger.warn("Received clear finished jobs command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		}

		Iterator<FJob> it = mFinishedJobs.iterator();
		int clearedCount = 0;
		while (it.hasNext()) {
			FJob job = it.next();
			if (job == null) {
				it.remove();
				continue;
			}
			
			if (!authorized && !job.getSubmitter().equals(currentUser)) {				
				continue;
			}
			
			clearedCount++;
			
			File wd = job.getTempDir();
			if (job.isRemoveRemoteFiles() && (wd != null) && !deleteTempFiles(wd)) {
				FLogger.info("Could not delete all temporary files from the resource manager for job: " + job.getJobId(), getClass());
			}

			// remove the job from the job id mapping
			getJobIdToJob().remove(job.getJobId());
			it.remove();
		}
		FLogger.debug("Removed " + clearedCount + " jobs from finished list. " + mFinishedJobs.size() + " jobs left in finished list.", getClass());
		return true;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Will add all applications of host from to host to
	 */
	Boolean cloneAllAppsFromHostToHost(int from, int to) {
		// The copy itself is done by cloneAppsFrom. A successful clone can let waiting jobs run on
		// the target host, hence the schedule run.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to to clone apps", getClass());
		}
		
		FHost hostFrom = FHost.getHost(from); 
		FHost hostTo = FHost.getHost(to); 
		if (hostFrom == null) {
			FLogger.error("Trying to clone all apps from an unknown host", getClass());
			mMutex.release();
			return false;
		}
		if (hostTo == null) {
			FLogger.error("Trying to clone all apps to an unknown host", getClass());
			mMutex.release();
			return false;			
		}		
		
		if (!hostTo.cloneAppsFrom(hostFrom))
		{
			mMutex.release();
			return false;
		}
				
		boolean ret = hostTo.update();
		mMutex.release();		
		
		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			mJobAdapter.schedule();
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param isActive set the state to active if param is true, otherwise to inactive.
	 * @return
	 */
	synchronized Boolean setHostActive(int hostId, Boolean isActive, Boolean jobsRunning, Boolean reschedule, Boolean schedule) {
		// Deactivating a host with running jobs has three outcomes. With jobsRunning false, the
		// call fails and nothing changes. With reschedule, each job is flagged for a hard
		// reschedule and cancelled, which makes taskDone consider it for requeueing once it ends.
		// Otherwise the jobs keep running on the deactivated host. cancelJob does not take mMutex,
		// which is held here. A schedule run follows only if schedule is set and the host was
		// activated or jobs were rescheduled.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Error acquiring job mutex during knownHost check", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.warn("Trying to set an unknown host active. HostId: " + hostId, getClass());
			mMutex.release();
			return false;
		};

		// the host is set to be inactive. Check to see if there are jobs running on that host
		if (!isActive && mUsedHosts.containsKey(hostId)) {
			Set<String> jobs = mUsedHosts.get(hostId);
			if (jobs != null && jobs.size() > 0) {
				if (!jobsRunning) {
					// abort call.
					mMutex.release();
					return false;
				}
				// if we have the automatic reschedule and jobs are running, reschedule them
				if (reschedule) {
					// first, abort the running jobs, then, set inactive
					Iterator<String> jobIt = jobs.iterator();
					while(jobIt.hasNext()) {
						FJob job = getJobById(jobIt.next());
						if (job != null) {
							// the job needs a reschedule
							job.setNeedsHardReschedule(true);							
							cancelJob(job.getJobId());
						}
					}
				} 				
			}
		}
		
		host.setIsActive(isActive);
		boolean ret = host.update();
		
		if (ret) {
			// update the auto-deactivation flags of the host
			mConfiguration.getHostManager().updateAutoDeactivated(host);
		}
		
		mMutex.release();
		
		// call schedule if we can run more jobs now!
		if (schedule && (isActive || reschedule)) {
			mJobAdapter.schedule();
		}
		
		return ret;
	}
		
	/**
	 * Will add the given applications which are available on hostFrom to host hostTo, if the app does not already exists on hostTo.
	 * In that case, it will skip that application.
	 * The settings of a new app are copied from hostFrom, its number of used hard licenses is set to zero.
	 * If no app could be added, the method will return false
	 * @return
	 */
	Boolean cloneAppsFromHostToHost(int from, int to, Object[] appIds)
	{
		// Applications that are unknown, missing on the source or already on the target are
		// skipped. A copy keeps the path, hard license count and priority, and its used hard
		// licenses start at 0. The result is true if at least one application was copied.
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's number of cpus", getClass());
		}
		
		FHost hostFrom = FHost.getHost(from); 
		FHost hostTo = FHost.getHost(to); 
		if (hostFrom == null) {
			FLogger.error("Trying to clone apps from an unknown host", getClass());
			mMutex.release();
			return false;
		}
		if (hostTo == null) {
			FLogger.error("Trying to clone apps to an unknown host", getClass());
			mMutex.release();
			return false;			
		}
		
		boolean ret = false;
		for (int i = 0; i < appIds.length; i++)
		{
			int id = (Integer)appIds[i];
			FApplication app = FApplication.getApplication(id);
			if (app == null) {
				FLogger.warn("Trying to clone an unknown app to a new host", getClass());
				continue;
			}
			
			FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(hostFrom, app);
			if (appInfo == null) {
				FLogger.warn("Trying to clone an app from a host where it is not installed", getClass());
				continue;
			}
			
			FApplicationInfo check = FApplicationInfo.getApplicationInfo(hostTo, app);
			// if host already has app, don't add---skip.
			if (check != null) 
			{
				FLogger.info("Trying to clone app " + app.getName() + " to host " + hostTo.getHostName() + " which already has that app. Skipping...", getClass());
				continue;
			}
			
			hostTo.addApplication(app);
			// update hostTo for app copy to be materialized
			hostTo.update();
			
			// The mapping is read back only after hostTo.update() has persisted it.
			FApplicationInfo infoTo = FApplicationInfo.getApplicationInfo(hostTo, app);
			if (infoTo == null) {
				FLogger.error("Panic: Application info is not present for a newly added app on a host", getClass());
				continue;
			}
			
			infoTo.setNumberOfHardLics(appInfo.getNumberOfHardLics());
			infoTo.setPath(appInfo.getPath());
			infoTo.setPriority(appInfo.getPriority());
			infoTo.setNumberOfUsedHardLics(0);
			infoTo.update();
			
			ret = true;
		}
		
		mMutex.release();		
		
		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			mJobAdapter.schedule();
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @return the floating license number of the given app or 0 if the app is unknown or has no floating licenses
	 */
	int getFloatingLicNumberForApp(int appId)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire scheduler mutex for floating lic info", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		int flics = 0;
		FApplication app = FApplication.getApplication(appId);
		if (app != null) {
			FFloatingLicense flic = app.getFloat();
			if (flic != null) {
				flics = flic.getFreeLics();
			}
		}
		
		mMutex.release();

		return(flics);
	}
	
	/**
	 * Uses the given amount of floating licenses of the given app
	 */
	Boolean useFloatingLicsOfApp(int appId, int amount)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire scheduler mutex for floating lic use", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		// This is all or nothing: licenses are taken only if enough are free.
		boolean ret = false;
		FApplication app = FApplication.getApplication(appId);
		if (app != null) {
			FFloatingLicense flic = app.getFloat();
			if ((flic != null) && (flic.getFreeLics() >= amount)) {
				flic.useLics(amount);
				ret = flic.update();
			}
		}
		
		mMutex.release();

		return(ret);
	}
	
	/**
	 * Releases the given amount of floating licenses of the given app
	 */
	Boolean releaseFloatingLicsOfApp(int appId, int amount)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire scheduler mutex for floating lic release", getClass());
			FLogger.debugStackTrace(e, getClass());
		}
		
		boolean ret = false;
		FApplication app = FApplication.getApplication(appId);
		if (app != null) {
			FFloatingLicense flic = app.getFloat();
			if (flic != null) {
				flic.freeLics(amount);
				ret = flic.update();
			}
		}
		
		mMutex.release();
		
		// Freed licenses may let a waiting job start.
		mJobAdapter.schedule();

		return(ret);
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param number set a new floating license number
	 * @return
	 */
	Boolean changeFloatingLicenseNumber(int floatId, int number)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set floating license number", getClass());
		}
		
		FFloatingLicense fLic = FFloatingLicense.getFloatingLicense(floatId);
		if (fLic == null) {
			FLogger.error("Unknown floating license id", getClass());
			mMutex.release();
			return false;
		}
		
		// Scheduling follows only when the number grows, since a smaller pool cannot let a waiting
		// job start.
		int oldNumber = fLic.getNumber();
		fLic.setNumber(number);
		boolean ret = fLic.update();

		mMutex.release();

		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			if (number > oldNumber) {
				mJobAdapter.schedule();
			}
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param number set a new number of hard licenses for the given application on the given host.
	 * @return
	 */
	Boolean setAppHardLicsOnHost(int hostId, int appId, int number)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's number of hard lics", getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		FApplication app = FApplication.getApplication(appId);
		if (host == null || app == null) {
			mMutex.release();
			return false;
		}

		FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host,  app);
		if (appInfo == null) {
			mMutex.release();
			return false;
		}
		
		// Scheduling follows only when more hard licenses are available than before.
		int oldNumber = appInfo.getNumberOfHardLics();
		appInfo.setNumberOfHardLics(number);
		boolean ret = appInfo.update();

		mMutex.release();

		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			if (number > oldNumber) {
				mJobAdapter.schedule();
			}
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param requiredProcessors set the new number of required processors for the given application
	 * @return
	 */
	Boolean setAppRP(int appId, int requiredProcessors)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set app's number of required cpus", getClass());
		}
				
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			mMutex.release();
			return false;
		}
		
		// Only a lower requirement can let a waiting job start, so only then is schedule() run.
		int oldValue = app.getRequiredProcessors();
		app.setRequiredProcessors(requiredProcessors);
		boolean ret = app.update();

		mMutex.release();		

		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			if (requiredProcessors < oldValue) {
				mJobAdapter.schedule();
			}
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param requiredLicenses set the new number of required floating licenses for the given application
	 * @return
	 */
	Boolean setAppRL(int appId, int requiredLicenses)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set app's number of required lics", getClass());
		}
				
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			mMutex.release();
			return false;
		}
		
		// Only a lower requirement can let a waiting job start, so only then is schedule() run.
		int oldValue = app.getRequiredLicenses();
		
		app.setRequiredLicenses(requiredLicenses);
		boolean ret = app.update();

		mMutex.release();

		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			if (requiredLicenses < oldValue) {
				mJobAdapter.schedule();
			}			
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * @param np set the new number of cpus for the given host.
	 * @return
	 */
	Boolean setHostNP(int hostId, int np)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's number of cpus", getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			mMutex.release();
			return false;
		}

		// Only more processors can let a waiting job start, so only then is schedule() run.
		int oldValue = host.getNumberOfProcessors();
		
		host.setNumberOfProcessors(np);
		boolean ret = host.update();

		mMutex.release();

		if (ret) {
			// if a job is available, scheduling will cause one job to start now!
			if (np > oldValue) {
				mJobAdapter.schedule();
			}
		}

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Sets the number of used hard licenses on the given host for the given app to zero
	 * @return
	 */
	Boolean resetAppToHost(int hostId, int appId)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to reset hard licenses", getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			mMutex.release();
			return false;
		}
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			mMutex.release();
			return false;
		}

		FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host,  app);
		if (appInfo == null) {
			mMutex.release();
			return false;
		}
		
		// The counter is reset without looking at jobs running on that host.
		appInfo.setNumberOfUsedHardLics(0);
		boolean ret = appInfo.update();

		mMutex.release();

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Sets the number of used floating licenses of the given floating license to zero
	 * @return
	 */
	Boolean resetFloatingLicense(int floatId)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to reset floating lic", getClass());
		}
		
		FFloatingLicense flic = FFloatingLicense.getFloatingLicense(floatId);
		if (flic == null) {
			mMutex.release();
			return false;
		}
		
		flic.setUsedLicsWithCheck(0);
		boolean ret = flic.update();

		mMutex.release();

		return ret;
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Sets the number of locked processors on the given host to zero
	 * @return
	 */
	Boolean resetHostLockedCpus(int hostId)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's number of locked cpus", getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			mMutex.release();
			return false;
		}
		
		host.setNumberOfLockedProcessors(0);
		boolean ret = host.update();

		mMutex.release();

		return ret;		
	}
	
	// -----------------------------------------------------------------------------------------------------------

	/**
	 * Sets the number of used processors on the given host to zero
	 * @return
	 */
	Boolean resetHostUsedCpus(int hostId)
	{
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.debug("Error while trying to acquire scheduling mutex to set host's number of used cpus", getClass());
		}
		
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			mMutex.release();
			return false;
		}
		
		host.setNumberOfUsedProcessors(0);
		boolean ret = host.update();

		mMutex.release();

		return ret;
	}	
	
	// -----------------------------------------------------------------------------------------------------------
	
	@Override
	String getXServerName() {
		return(mConfiguration.getXServerName());
	}
	
	// -----------------------------------------------------------------------------------------------------------
	
	@Override
	int getXServerPort() {
		return(mConfiguration.getXServerPort());
	}
	
	// -----------------------------------------------------------------------------------------------------------	
	
	boolean tearDown() {
		// The file servers stop first, then the host manager, and the database goes last.
		FLogger.info("Stopping input file server", getClass());
		mConfiguration.getInputServer().tearDown();
		FLogger.info("Stopping result file server", getClass());
    	mConfiguration.getResultServer().tearDown();
    	
    	mConfiguration.getHostManager().tearDown();
    	
    	FLogger.info("Clearing main database utility", getClass());
    	FHibernateUtil.cleanupThreadLocal();
      	FLogger.info("Clearing database session factory", getClass());    	
    	FHibernateUtil.tearDown();

		return(true);
	}

	@Override
	FRSA getRSA() {
		return(mConfiguration.getRSA());
	}

	public Boolean changeHostsOS(int oldOSId, int newOSId) {
		// The transaction starts before mMutex is taken, and every early return after that
		// commits. Hosts without an operating system are skipped. After the loop the result is
		// always true.
		FOperatingSystem oldOs = FOperatingSystem.getOperatingSystem(oldOSId);
		if(oldOs == null)
		{
			return false;
		}
		FOperatingSystem newOs = FOperatingSystem.getOperatingSystem(newOSId);
		if(newOs == null)
		{
			return false;
		}
		if (!FHibernateUtil.instance().startTransaction())
		{
			FLogger.error("A database error occured", getClass());
			return false;
		}
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire host mutex", getClass());
			e.printStackTrace();
		}
		List<FHost> hosts = FHost.getHosts();
		if(hosts == null)
		{
			mMutex.release();
			FHibernateUtil.instance().commit();
			return false;
		}
		Iterator<FHost> it = hosts.iterator();
		while(it.hasNext())
		{
			FHost host = it.next();
			if(host.getOs() == null || host.getOs().getId() != oldOSId)
			{
				continue;
			}
			host.setOs(newOs);
			host.update();
		}
		mMutex.release();
		if (!FHibernateUtil.instance().commit()) {
			FLogger.error("A database error occured", getClass());        	
        }		
		return true;
	}

	public Boolean setHostXPort(int hostId, String port) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire Host mutext", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.error("Trying to set X port of unknown host: " + hostId, getClass());
			mMutex.release();
			return false;
		}
		host.setPortX(port);
		boolean ret = host.update();
		mMutex.release();		
		return ret;
	}

	public Boolean removeAppFromHost(int hostId, int appId) {
		if (!FHibernateUtil.instance().startTransaction())
		{
			FLogger.error("A database error occured", getClass());
			return false;
		}
		
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		FApplication app = FApplication.getApplication(appId);
		if(app == null)
		{
			FLogger.info("Unknown app id", getClass());
			mMutex.release();
			return false;
		}
		// Removal is refused while a running job uses this application on this host.
		List<FJob> runningJobs = getRunningJobs();
		Iterator<FJob> jobIt = runningJobs.iterator();
		while(jobIt.hasNext())
		{
			FJob cur = jobIt.next();
			if(cur == null)
			{
				continue;
			}
			FApplicationInfo appInfo = cur.getAppInfo();
			if(appInfo == null)
			{
				continue;
			}
			else
			{
				if(appInfo.getApp().getId() == app.getId() && appInfo.getHost().getId() == host.getId())
				{
					FLogger.warn("Application is to be removed is currently running on the host. Aborting removal...", getClass());
					mMutex.release();
					return false;					
				}
			}
		}
		host.removeApplication(app);
		if (!FHibernateUtil.instance().commit())
		{
			FLogger.error("A database error occured", getClass());
		}
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostMem(int hostId, int mbMemory) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		host.setMbMemory(mbMemory);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostOs(int hostId, int osId) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);		
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		if(os == null)
		{
			FLogger.info("Unknown OS id", getClass());
			mMutex.release();
			return false;
		}
		host.setOs(os);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostSftpRootDir(int hostId, String sftpDir) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		host.setSftpRoot(sftpDir);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostSupportsX(int hostId, Boolean supportsX) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		host.setSupportsX(supportsX);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostTempDir(int hostId, String tempDir) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		host.setTempDir(tempDir);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	public Boolean setHostPort(int hostId, int port) {
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire hosts mutex", getClass());
			e.printStackTrace();
		}
		FHost host = FHost.getHost(hostId);
		if(host == null)
		{
			FLogger.info("Unknown host id", getClass());
			mMutex.release();
			return false;
		}
		host.setPort(port);
		boolean ret = host.update();
		mMutex.release();
		return ret;
	}

	/**
	 * Kills all currently running jobs the current user may kill.
	 * @return
	 */
	public Boolean killAllJobs() {		
		// Only jobs with a worker thread are killed; waiting jobs stay untouched. Callers without
		// SuperUser rights kill only their own jobs. The result is always true.
		String currentUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(currentUser);
		boolean authorized = false;
		if (user == null) {
			if (currentUser.equals("admin") && FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()) {
				authorized = true;
			}
		} else {
			if (user.getRole() == FUserRole.SuperUser.toInt()) {
				authorized = true;
			}
		}
		if (!authorized) {
			FLogger.warn("Received kill all jobs command from " + FSshResourceManagerServlet.getClientIpAddress() + " for user " + currentUser, getClass());
		} else {
			FLogger.warn("Received kill all jobs command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		}
		
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire mutex for killing running jobs", getClass());
		}
		
		Iterator<FJob> runningJobs = mRunningJobs.iterator();
		int killCount = 0;
		while (runningJobs.hasNext()) {
			FJob job = runningJobs.next();
			if (job == null) {
				runningJobs.remove();
				continue;
			}
			
			if (!authorized && !job.getSubmitter().equals(currentUser)) {				
				continue;
			} 
			
			if (job.getSshThread() == null) {
				continue;
			}
			
			job.getSshThread().kill();
			killCount++;
		}
		
		mMutex.release();

		FLogger.debug("Killed " + killCount + " jobs. " + mRunningJobs.size() + " jobs are still running.", getClass());

		return true;
	}

	public Boolean clearWaitingJobs() {		
		String currentUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(currentUser);
		boolean authorized = false;
		if (user == null) {
			if (currentUser.equals("admin") && FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()) {
				authorized = true;
			}
		} else {
			if (user.getRole() == FUserRole.SuperUser.toInt()) {
				authorized = true;
			}
		}
		if (!authorized) {
			FLogger.warn("Received clear waiting jobs command from " + FSshResourceManagerServlet.getClientIpAddress() + " for user " + currentUser, getClass());
		} else {
			FLogger.warn("Received clear waiting jobs command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		}
		
		try {
			mMutex.acquire();
		} catch (InterruptedException e) {
			FLogger.warn("Failed to acquire mutex for clearing waiting jobs", getClass());
		}
		
		// Waiting jobs are aborted and moved to the finished list. The per-user queues themselves
		// stay, only emptied.
		Iterator<List<FJob>> queuesIterator = mWaitingQueues.iterator();
		int removedJobsCount = 0;
		while (queuesIterator.hasNext()) {
			List<FJob> queue = queuesIterator.next();
			Iterator<FJob> queueIterator = queue.iterator();
			while (queueIterator.hasNext()) {
				FJob job = queueIterator.next();
				if (job == null) {
					queueIterator.remove();
					continue;
				}
				
				if (!authorized && !job.getSubmitter().equals(currentUser)) {				
					continue;
				}
				job.abort();
				addJobToFinishedList(job);
				queueIterator.remove();
				removedJobsCount++;
			}
		}
		FLogger.debug("Removed " + removedJobsCount + " jobs from waiting list. ", getClass());
		
		mMutex.release();

		return true;
	}

	/**
	 * Starts a test run on the given hosts
	 * Only uses the hosts given in 'hostIds' to test
	 */
	synchronized Map<String, Object> startTestRunOnSelectedHosts(String hostIds, String username, String password) {
		Map<String, Object> res = new HashMap<String, Object>();
		// A test run needs a configured test executable and no running or waiting jobs. From here
		// on mJobAdapter is the test state, and scheduling goes through it until
		// stopTestRunOnAllHosts, testRunFinished or clearTestResults switches back. The password
		// is logged as stars of the same length, so "abc" shows as "***".
		if ((mConfiguration.getTestExecutable() == null) || mConfiguration.getTestExecutable().isEmpty()) {
			String message = "No test executable configured";
			FLogger.info("Could not start test run on selected hosts: " + message, getClass());
			res.put("success", false);
			res.put("errorString", message);
			return res;
		}
		if (countRunningJobs() + countWaitingJobs() > 0) {
			String message = "Currently running jobs: " + countRunningJobs()
				+ "; currently queued jobs: " + countWaitingJobs()
				+ ". Can only start test run if no jobs are running and no jobs are waiting!";
			FLogger.info("Could not start test run on selected hosts: " + message, getClass());
			res.put("success", false);
			res.put("errorString", message);
			return res;
		}
		if (username != null && !username.isEmpty()) {
			String pass = "";
			for (int i = 0; i < password.length(); i++)
			{
				pass += "*";
			}
			FLogger.info("Starting test run on selected hosts with username: " + username + " and password: " + pass, getClass());
		}
		else
		{
			FLogger.info("Starting test run on selected hosts with global authentication settings only.", getClass());
		}
		if ((hostIds == null) || (hostIds.length() == 0)) {
			String message = "No host ids to test were given!";
			FLogger.info("Could not start test run on selected hosts: " + message, getClass());
			res.put("success", false);
			res.put("errorString", message);
			return res;
		}
		mJobAdapter = (FIJobAdapter)new FSshResourceManagerTestState(this, username, password, hostIds);
		mLastTestAdapter = null;
		res.put("success", true);
		return res;
	}
	
	/**
	 * Same preconditions and adapter switch as for selected hosts, but with no host list.
	 */
	synchronized Map<String, Object> startTestRunOnAllHosts(String username, String password) {
		Map<String, Object> res = new HashMap<String, Object>();
		if ((mConfiguration.getTestExecutable() == null) || mConfiguration.getTestExecutable().isEmpty()) {
			String message = "No test executable configured";
			FLogger.info("Could not start test run on all hosts: " + message, getClass());
			res.put("success", false);
			res.put("errorString", message);
			return res;
		}
		if (countRunningJobs() + countWaitingJobs() > 0) {
			String message = "Currently running jobs: " + countRunningJobs()
				+ "; currently queued jobs: " + countWaitingJobs()
				+ ". Can only start test run if no jobs are running and no jobs are waiting!";
			FLogger.info("Could not start test run on all hosts: " + message, getClass());
			res.put("success", false);
			res.put("errorString", message);
			return res;
		}
		if (username != null && !username.isEmpty())
		{
			String pass = "";
			for (int i = 0; i < password.length(); i++)
			{
				pass += "*";
			}
			FLogger.info("Starting test run on all hosts with username: " + username + " and password: " + pass, getClass());
		}
		else
		{
			FLogger.info("Starting test run on hosts with global authentication settings only.", getClass());
		}
		mJobAdapter = (FIJobAdapter)new FSshResourceManagerTestState(this, username, password);
		mLastTestAdapter = null;
		res.put("success", true);
		return res;
	}

	/**
	 * Stops the current test run
	 */
	boolean stopTestRunOnAllHosts() {
		// The test adapter is kept in mLastTestAdapter, so its results and console output stay
		// readable after the stop.
		if (mJobAdapter != this) {
			mLastTestAdapter = mJobAdapter;
			mJobAdapter.cancelAllJobs();
			mJobAdapter = (FIJobAdapter)this;
		}
		return true;
	}

	/**
	 * Returns the current results of a running test run
	 */
	Map<String, Object> getCurrentTestResults() {
		Map<String, Object> ret = mJobAdapter.getCurrentJobInfo();
		return(ret);
	}
	
	void testRunFinished() {
		FLogger.info("Finished testing of host configurations", getClass());
		// Leaving test mode keeps the finished run's adapter for later queries.
		mLastTestAdapter = mJobAdapter;
		mJobAdapter = (FIJobAdapter)this;
	}
	
	@Override
	Map<String, Object> getCurrentJobInfo() {
		// On the normal state this answers only from the last test run, if there is one.
		if (mLastTestAdapter != null) {
			return(mLastTestAdapter.getCurrentJobInfo());
		} else {
			FLogger.warn("Cannot request job info state while not in test mode!", getClass());
			Map<String, Object> ret = new HashMap<String, Object>();
			ret.put("valid", false);
			ret.put("infoString", "Not in test mode");
			return(ret);
		}
	}
	
	@Override
	public byte[] loadConsoleOutput(String jobId) {
		// The active test adapter is asked first, then the last one. Outside test mode the answer
		// is an empty array.
		if (mJobAdapter != this) {
			return mJobAdapter.loadConsoleOutput(jobId);
		} else if (mLastTestAdapter != null) {
			return mLastTestAdapter.loadConsoleOutput(jobId);
		} else {
			return "".getBytes();
		}
	}
	
	boolean clearTestResults() {
		// Clearing removes the last run's remote temporary data and forgets the run entirely.
		if (mJobAdapter != this) {
			// first: cancel all jobs of the test run
			stopTestRunOnAllHosts();
		}

		// remove all temp remote data of the test run
		if (mLastTestAdapter != null) {
			mLastTestAdapter.cleanUpTempData();
		}

		FLogger.debug("Clearing cached test results", getClass());
		mLastTestAdapter = null;
		mJobAdapter = (FIJobAdapter)this;
		return true;
	}	
	
	@Override
	void cleanUpTempData() {
		// do nothing here, we do not have temp data
		return;
	}

	public Object[] getHosts() {
		List<FHost> list = FHost.getHosts();
		Iterator<FHost> it = list.iterator();
		// Element 0 is 1 in test mode and 0 otherwise. Hosts start at index 1, so the array has
		// one more element than there are hosts.
		Object[] ret = new Object[list.size() + 1];
		if (mJobAdapter != this) {
			// we are in test mode, return the information
			ret[0] = new Integer(1);
		} else {
			ret[0] = new Integer(0);
		}
		int i = 1;
		while (it.hasNext()) {
			FHost host = it.next();
			Map<String, Object> hostMap = host.toMap();
			
			// check for auto generated inactive hosts:
			if (mConfiguration.getHostManager().isHostAutoDeactivated(host))
			{
				hostMap.put("autoDeactivated", true);
				hostMap.put("deactivationReason", mConfiguration.getHostManager().getDeactivationReason(host));
			} else {
				hostMap.put("autoDeactivated", false);
				hostMap.put("deactivationReason", "");
			}
			
			// check if known hosts is disabled: get all hosts have known = true by default
			if (mConfiguration.getKnownHostsFile() == null) {
				hostMap.put("knownHost", true);
			}
			hostMap.put("inUse", isHostUsed(host.getId()));
			ret[i] = hostMap;
			i++;
		}		
		return(ret);
	}
	
	/**
	 * Returns true, if the host is currently used by a job
	 * @param hostId
	 * @return
	 */
	public boolean isHostUsed(int hostId) {
		if (mUsedHosts.containsKey(hostId)) {
			return mUsedHosts.get(hostId).size() > 0;
		}
		
		return false;
	}

	@Override
	boolean deleteTempRemoteFiles() {
		return mConfiguration.isDeleteTempRemoteFiles();
	}

	public boolean canPerformUpdate() {
		// This counts every finished job, aborted ones included, unlike getUpdateLock.
		int sum = (countFinishedJobs() + countWaitingJobs() + countRunningJobs());
		return(sum == 0);
	}

	public boolean getUpdateLock() {
		try {
			mMutex.acquire();
		} catch (InterruptedException ex) {
		}
		// A second caller gets false while an update is already prepared. Aborted finished jobs do
		// not block, because no results are expected from them. Once set, startJobInternal refuses
		// new jobs until releaseUpdateLock.
		if (mUpdatePrepared) {
			// we cannot update!
			mMutex.release();
			return false;
		}
		int sum = (countWaitingJobs() + countRunningJobs());
		Iterator<FJob> finIt = getFinishedJobs().iterator();
		while (finIt.hasNext()) {
			FJob job = finIt.next();
			// finished jobs which have not been aborted also prevent the update,
			// because their results have not been requested yet
			if (job.getState() != TaskState.Aborted) {
				++sum;
			} 
		}
			
		if (sum == 0) {
			// set the update state. We can do a DB update now!
			mUpdatePrepared = true;
		}			
		mMutex.release();
		return(mUpdatePrepared);
	}

	public void releaseUpdateLock() {
		try {
			mMutex.acquire();
		} catch (InterruptedException ex) {
		}
		mUpdatePrepared = false;
		mMutex.release();
	}

	public boolean checkAdminLogin(String user, String pass) {
		if (mConfiguration.isAdminEnabled() && mConfiguration.getAdminUserName().equals(user) && mConfiguration.getAdminPass().equals(pass)) {
			return true;
		}
		return false;
	}

	boolean isAdminEnabled() {
		return mConfiguration.isAdminEnabled();
	}
	
	boolean updatePropertiesFile(String property, String value) throws Exception {
		Map<String, String> propsToUpdate = new HashMap<String, String>();
		propsToUpdate.put(property, value);
		return(updatePropertiesFile(propsToUpdate));
	}	

	boolean updatePropertiesFile(Map<String, String> propsToUpdate) throws Exception 
	{
		// The original is renamed to _temp_/_properties.back_, rewritten line by line into
		// _properties.temp_, and that file is then renamed over the original. Every failure path
		// tries to move the backup back. Entries of the passed map are removed as they are used,
		// and written stays false only when the map was empty.
		String baseDir = System.getProperty("catalina.home");
		if (!baseDir.endsWith("/")) baseDir += "/";
		
		// move the properties file to a backup file
		String temp = baseDir + "_temp_/";
		File t = new File(temp);
		if(!t.exists())
		{
			t.mkdir();
		}
		File fOld = new File(baseDir + mPropertiesFile);
		File fBackup = new File(temp + "_properties.back_");
		if(fBackup.exists())
		{
			fBackup.delete();
		}
		// renameTo moves the file rather than copying it. Until the final rename there is no file
		// under the original name.
		if (!fOld.renameTo(fBackup))
		{
			throw new Exception("Failed to create a copy of properties file before update");
		}
			
		FileInputStream fi;
		try {
			fi = new FileInputStream(temp + "_properties.back_");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			if (!fBackup.renameTo(fOld))
			{
				FLogger.error("Panic: Failed to restore backup of previous properties file", getClass());
			}
			return false;
		}
		FileOutputStream fo;
		try {
			fo = new FileOutputStream(temp + "_properties.temp_");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			try {
				fi.close();
			} catch (IOException ex) {				
			}
			if (!fBackup.renameTo(fOld))
			{
				FLogger.error("Panic: Failed to restore backup of previous properties file", getClass());
			}
			return false;
		}
		boolean written = false;
		try {
			PrintWriter writer = new PrintWriter(fo);
			BufferedReader reader = new BufferedReader(new InputStreamReader(fi));
			while (reader.ready())
			{
				String line = reader.readLine();
				// match line against our 'to update' list
				
				// skip comment lines and empty lines
				if (!line.isEmpty() && !line.startsWith("#")) {
					// split at =
					int equalsPos = line.indexOf('=');
					if (equalsPos != -1) {
						String key = line.substring(0, equalsPos);
						// A key is the exact text before the first '=', not trimmed: "key = v" has
						// the key "key ". Only the first occurrence is replaced, keys not found
						// are appended at the end, and comments and blank lines are kept.
						if (propsToUpdate.containsKey(key)) {
							// update line here				
							line = key + "=" + propsToUpdate.get(key);
							written = true;
							propsToUpdate.remove(key);							
						}
					}					
				}
				writer.write(line + "\n");				
			}
			if (propsToUpdate.size() != 0) {
				Iterator<Map.Entry<String, String>> it = propsToUpdate.entrySet().iterator();
				while (it.hasNext()) {	
					Map.Entry<String, String> entry = it.next();
					String line = entry.getKey() + "=" + entry.getValue();
					writer.write(line + "\n");
					written = true;
				}
			}
			
			writer.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			if (!fBackup.renameTo(fOld))
			{
				FLogger.error("Panic: Failed to restore backup of previous properties file", getClass());
			}
			return false;
		} finally {
			try {
				fi.close();
			} catch (IOException ex) {				
			}
			try {
				fo.close();
			} catch (IOException ex) {				
			}
		}
		File fNew = new File(temp + "_properties.temp_");
		if (written) {
			// If the new file cannot take the original's place, the backup is moved back.
			if (!fNew.renameTo(fOld))
			{
				FLogger.error("Failed to copy the new properties file! Warning: Old properties file was already removed!", getClass());
				if (!fBackup.renameTo(fOld))
				{
					FLogger.error("Panic: Failed to restore backup of previous properties file", getClass());
				}
				return false;
			}
		} else {
			fNew.delete();
			if (!fBackup.renameTo(fOld))
			{
				FLogger.error("Panic: Failed to restore backup of previous properties file", getClass());
			}
		}		
		return written;
	}
	
	boolean exportConfiguration(boolean indented) throws FileNotFoundException, UnsupportedEncodingException {
		FExporter exporter = new FExporter((FSshResourceManagerState)this);
		return(exporter.exportConfiguration(indented));
	}

	/**
	 * Imports the configuration from the given file
	 */
	public Map<String, Object> doImport(String fileName, FResourceManagerAdministration admin, boolean importDbSettings) {
		FImporter importer = new FImporter((FSshResourceManagerState)this);
		try {
			return importer.doImport(fileName, admin, importDbSettings);
		} catch (IOException e) {
			FLogger.debugStackTrace(e, getClass());
			Map<String, Object> result = new HashMap<String, Object>();
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "An exception occured during importing.");
			return result;
		}
	}

	public Map<String, Object> validateExportFile(String fileName) {
		FImporter importer = new FImporter((FSshResourceManagerState)this);
		return importer.validateExportFile(fileName);
	}

	@Override
	boolean allowMultipleCommands() {
		return(mConfiguration.isAllowMultipleCommands());
	}

	/**
	 * Returns the LDAP connector object. The connector may be disabled!
	 * @return
	 */
	FLdapAuthenticator getLdapAuth() {
		return(mConfiguration.getLdapAuthenticator());
	}
	
	boolean checkAuth(String userName, String pass, boolean permanent) {
		FLogger.info("Checking authorization for user " + userName, getClass());
		// The password arrives RSA-encrypted and is decrypted for comparison. While no SuperUser
		// exists, the name "admin" is accepted as SuperUser and its password is not compared.
		// Unknown users can be copied from LDAP on login when LDAP is enabled with copy on login.
		// Users flagged for LDAP are checked there, all others against their stored encrypted
		// password. Success sets the login cookie and failure clears it.
		String decryptedPass = getRSA().decrypt(pass);
		
		if (FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty() && (userName.equals("admin"))) {
			FSshResourceManagerServlet.instance().setCookieLogin(userName, decryptedPass, FUserRole.SuperUser.toInt(), permanent);
			return(true);
		}
		FUser user = FUser.getUserByName(userName);
		// try to connect to the LDAP server if the user is unknown here
		FLdapAuthenticator ldap = mConfiguration.getLdapAuthenticator();
		boolean success = false;
		if (user == null) {
			if ((ldap != null) && ldap.isEnabled() && ldap.isCopyOnLogin()) {
				FLogger.info("User " + userName + " not found, looking into LDAP", getClass());
				if (ldap.isAuthorized(userName, pass, true))
				{
					// the user is copied into the local database, so we can set a cookie					
					user = FUser.getUserByName(userName);	
					success = true;
				}									
			}
			if (user == null) {
				FSshResourceManagerServlet.instance().clearCookieLogin();
				return false;
			}
		}
			
		// check the password
		if (!success) {
			if ((ldap != null) && ldap.isEnabled() && user.getRequireLdapAuth()) {
				success = ldap.isAuthorized(user.getName(), decryptedPass, false);
			} else {
				String decryptedStoredPass = getRSA().decrypt(user.getPassword());			
				success = decryptedStoredPass.equals(decryptedPass);
			}
		}
		
		if (success)
		{
			// add cookie to HTTP response
			FSshResourceManagerServlet.instance().setCookieLogin(userName, decryptedPass, user.role().toInt(), permanent);
		}
		else
		{
			FSshResourceManagerServlet.instance().clearCookieLogin();
		}
		
		return(success);
	}
	
	/**
	 * Returns true if the cookie-logged in user is allowed to access the report server of at
	 * least one running job
	 * @return
	 */
	public boolean hasReportServers() {
		try
		{
			// This check uses the Admin role (role value at least Admin) where other methods use
			// SuperUser. "admin" without a record qualifies only while no Admin-role user exists.
			// Without a handler user, the name from the login cookie is used. A dummy job counts
			// even without a host.
			mMutex.acquire();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		String curUser = FSshAuthHandler.getCurrentUser();
		if(curUser == null)
		{
			String[] cookie = FSshResourceManagerServlet.instance().getCookieLogin();
			if(cookie == null)
			{
				mMutex.release();
				return false;
			}
			curUser = cookie[0];
		}
		FUser user = FUser.getUserByName(curUser);
		boolean isAdmin = false;
		if(user == null)
		{
			if(!FUser.getUsersByRole(FUserRole.Admin.toInt()).isEmpty() || !curUser.equals("admin"))
			{
				mMutex.release();
				return false;
			}
			else
			{
				isAdmin = true;
			}
		}
		else
		{
			isAdmin = user.getRole() >= FUserRole.Admin.toInt(); 
		}
		Iterator<FJob> jobIt = mRunningJobs.iterator();
		Map<String, String> data = new HashMap<String, String>();
		while(jobIt.hasNext())
		{
			FJob job = jobIt.next();
			if(!isAdmin && !job.getSubmitter().equals(curUser))
			{
				continue;
			}
			if(job.isCaesesJob())
			{
				int serverPort = job.getCaesesReportServerPort();
				if (job.getIsDummyJob()) {
					mMutex.release();
					return true;
				}

				FApplicationInfo appInfo = job.getAppInfo();
				if(appInfo == null || serverPort == -1)
				{
					continue;
				}

				FHost host = appInfo.getHost();
				if(host == null)
				{
					continue;
				}
				mMutex.release();
				return true;
			}
		}
		mMutex.release();
		return false;
	}
	
	/**
	 * Escapes the characters with a special meaning in HTML
	 */
	private static String escapeHtml(String text) {
		// The five characters with a meaning in HTML text and quoted attributes are replaced; null
		// becomes "".
		if (text == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(c);
					break;
			}
		}
		return sb.toString();
	}
	
	/**
	 * Writes an HTML page containing a list of all report servers reachable by the current user
	 * @param writer
	 * @return
	 */
	public boolean writeReportServerIndex(PrintWriter writer) {
		try
		{
			// Labels are the map keys, so jobs with equal project and design names collapse into
			// one entry. Finished jobs are listed without a link, and labels and links are escaped
			// because they come from job data. mMutex is held while the page is written. Without
			// entries, false is returned and nothing is written.
			mMutex.acquire();
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		String curUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(curUser);
		boolean isAdmin = false;
		if(user == null)
		{
			if(!FUser.getUsersByRole(FUserRole.Admin.toInt()).isEmpty() || !curUser.equals("admin"))
			{
				mMutex.release();
				return false;
			}
			else
			{
				isAdmin = true;
			}
		}
		else
		{
			isAdmin = user.getRole() >= FUserRole.Admin.toInt(); 
		}
		Iterator<FJob> jobIt = mRunningJobs.iterator();
		Map<String, String> data = new HashMap<String, String>();
		while(jobIt.hasNext())
		{
			FJob job = jobIt.next();
			if(!isAdmin && !job.getSubmitter().equals(curUser))
			{
				continue;
			}
			if(job.isCaesesJob())
			{
				int serverPort = job.getCaesesReportServerPort();
				String key = job.getProjectName() + " Run: " + job.getDesignName();
				if(isAdmin && !job.getSubmitter().equals(curUser))
				{
					key += " (Submitter: " + job.getSubmitter() + ")";						
				}
				String value = "";

				if (job.getIsDummyJob()) {
					value = "report/?id=" + job.getJobId();
				} else {
					FApplicationInfo appInfo = job.getAppInfo();
					if(appInfo != null && serverPort != -1)
					{
						FHost host = appInfo.getHost();
						if(host != null)
						{
							value = "report/?id=" + job.getJobId();
						}
					}
				}
				data.put(key, value);
			}
		}
		jobIt = mFinishedJobs.iterator();
		while(jobIt.hasNext())
		{			
			FJob job = jobIt.next();
			if(!isAdmin && !job.getSubmitter().equals(curUser))
			{
				continue;
			}
			if(job.isCaesesJob())
			{
				String key = job.getProjectName() + " Run: " + job.getDesignName() + " (finished)";
				if(isAdmin && !job.getSubmitter().equals(curUser))
				{
					key += " (Submitter: " + job.getSubmitter() + ")";						
				}
				String value = "";
				data.put(key, value);
			}
		}
		if(data.isEmpty())
		{
			mMutex.release();
			return false;	
		}
		writer.write("<html><head>\n");
		writer.write("<link rel='stylesheet' href='../lib/jquery/jquery.mobile-1.2.0.min.css' type='text/css' />\n");
		writer.write("<script type='text/javascript' src='../lib/jquery/jquery.js'></script>\n");
		writer.write("<script type='text/javascript' src='../lib/jquery/jquery.mobile-1.2.0.min.js'> </script>\n");
		writer.write("<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1'>\n");
		writer.write("</head>\n");
		writer.write("<body class='ui-mobile-viewport ui-overlay-c'>");
		writer.write("<div data-role='page' data-add-back-btn='true'>");
		writer.write("<div data-theme='a' data-role='header'><h3>Index of ");
		writer.write(data.size() + " report servers</h3></div>");
		if(!data.isEmpty())
		{
			writer.write("<div data-role='content'><ul data-role='listview' data-divider-theme='b' data-insert='true'>");
			Iterator<String> kIt = data.keySet().iterator();
			while(kIt.hasNext())
			{
				String k = kIt.next();
				String v = data.get(k);			
				writer.write("<li data-theme='c'>");						
				boolean link = !v.isEmpty();
				if(link)
				{
					writer.write("<a href='" + escapeHtml(v) + "' data-transition='slide' data-ajax='false'>");
				}
				writer.write(escapeHtml(k));
				if(link)
				{
					writer.write("</a>");
				}
				writer.write("</li>");						
			}
			writer.write("</ul></div>");
		}
		writer.write("<div data-theme='a' data-role='footer' data-position='fixed'><small>");
		writer.write("Generated at " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(new Date()) + "</small><div>");
		writer.write("<a href='index2.html' data-ajax='false'>SshConfigurationManager</a></div></div>");
		writer.write("</body></html>");
		mMutex.release();
		return(true);
	}
	
	/**
	 * Returns the address of the report server for the job with the given id, or null
	 * if there is no report server for that job.
	 * @param jobId
	 * @return
	 */
	String getReportServerAddress(String jobId) {
		// For a dummy job this is the framework address plus port; otherwise it is the host name
		// of the job's host plus port. Port -1 means there is no report server.
		FJob job = getJobById(jobId);
		if(job != null)
		{
			if(job.isCaesesJob())
			{
				int serverPort = job.getCaesesReportServerPort();
				if (job.getIsDummyJob()) {
					return job.getFrameworkAddress() + ":" + serverPort;
				} else {
					FApplicationInfo appInfo = job.getAppInfo();
					if(appInfo == null || serverPort == -1)
					{
						return(null);
					}

					FHost host = appInfo.getHost();
					if(host == null)
					{
						return(null);
					}

					return(host.getHostName() + ":" + serverPort);
				}
			}
		}
		return(null);		
	}
	
	/**
	 * Registers a report server
	 * @param projectName
	 * @param boundHostName
	 * @param port
	 * @return the server id
	 */
	public String publishReportServer(String projectName, String boundHostName, int port) {
		// A placeholder job makes the report server appear among the running jobs. addNewJob puts
		// it into a waiting queue and the id map, and addJobToRunningList then takes it out of the
		// queue again. It ends up only in the running list and the id map. Without application
		// info it is counted against no host. An unknown user gets "".
		String curUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(curUser);
		if(user == null && (!FUser.getUsersByRole(FUserRole.Admin.toInt()).isEmpty() || !curUser.equals("admin")))
		{
			FLogger.warn("Received request to publish report server " + boundHostName + ":" + port + ", but the publishing user is not known", getClass());
			return("");
		}
		FLogger.info("Publishing report server " + boundHostName + ":" + port, getClass());

		FJob job = new FJob();
		job.setCaesesJob(true);
		job.setCaesesReportServerPort(port);
		job.setDesignName(projectName);
		job.setProjectName(boundHostName);
		job.setHostAddress(boundHostName);
		job.setFrameworkAddress(boundHostName);
		UUID uid = UUID.randomUUID();
		job.setJobId(uid.toString());
		job.setOwner(curUser);
		job.setSubmitter(curUser);
		job.setIsDummyJob(true);
		// put the dummy job in the running list to connect it to the report server.
		// dummy jobs are ignored where jobs are queried
		addNewJob(job);
		addJobToRunningList(job);
		return(job.getJobId());
	}
	
	/**
	 * Clears the report server information for the given id
	 * @param serverId
	 * @return
	 */
	public Boolean deregisterReportServer(String serverId) {
		// Only the owner of a dummy job may remove it. An unknown id returns true, since nothing
		// is left to remove.
		String curUser = FSshAuthHandler.getCurrentUser();
		FUser user = FUser.getUserByName(curUser);
		if(user == null && (!FUser.getUsersByRole(FUserRole.Admin.toInt()).isEmpty() || !curUser.equals("admin")))
		{
			return(false);
		}
		FJob job = getJobById(serverId);	
		if(job != null && (!job.getIsDummyJob() || !curUser.equals(job.getOwner())))
		{
			return(false);
		}
		if(job != null)
		{
			FLogger.info("Deregistering report server " + job.getFrameworkAddress() + ":" + job.getCaesesReportServerPort(), getClass());
			removeJobFromRunningList(job);
			getJobIdToJob().remove(serverId);
		}
		return(true);
	}
}
