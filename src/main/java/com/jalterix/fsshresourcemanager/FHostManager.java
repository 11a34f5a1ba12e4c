package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.net.ConnectException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public class FHostManager {

	//Strategy values TODO define somewhere else
	static final int sNone = 0;
	/**
	 * Strategy values are bit flags: unreachable 1, fingerprint 2, credentials 4, all 7; 3, 5 and
	 * 6 are mixes without a name. needsReschedule masks them with FSshConnectionError.toInt(), so
	 * both must use the same bits.
	 */
	static final int sUnreachable = 1;
	static final int sFingerprint = 2;
	static final int sUnused1 = 3;
	static final int sCredentials = 4;
	static final int sUnused2 = 5;
	static final int sUnused3 = 6;
	static final int sAll = 7;
	
	static String[] sStrategyNames;
	
	static final Map<String, Integer> sStrategyValues = initStratValues();
	 
	/**
	 * Runs from the static initializer of sStrategyValues and fills sStrategyNames as a side
	 * effect; the empty names of unused slots are left out of the map.
	 */
	private static Map<String, Integer> initStratValues() {
        sStrategyNames = new String[8];
        sStrategyNames[sNone] = "off";
        sStrategyNames[sUnreachable] = "Disable hosts that are unreachable";
        sStrategyNames[sFingerprint] = "Disable hosts if the fingerprint check fails";
        sStrategyNames[sCredentials] = "Disable hosts if the login fails with the stored auth settings";
        sStrategyNames[sUnused1] = "";
        sStrategyNames[sUnused2] = "";
        sStrategyNames[sUnused3] = "";
        sStrategyNames[sAll] = "all";

        Map<String, Integer> strategyValues = new HashMap<String, Integer>();        
        strategyValues.put( sStrategyNames[sNone], sNone );
        strategyValues.put( sStrategyNames[sUnreachable], sUnreachable );
        strategyValues.put( sStrategyNames[sFingerprint], sFingerprint );
        strategyValues.put( sStrategyNames[sCredentials], sCredentials );
        strategyValues.put( sStrategyNames[sAll], sAll );
        return strategyValues;
	}
	
	/**
	 * Inverse of getSettingValue: flags are joined with dots in the order unreachable,
	 * fingerprint, credentials, e.g. 5 gives "unreachable.credentials" and 0 gives "none".
	 */
	static String getDisableStrategyString(int val) {
		
		if(val == sNone)
			return "none";
		if(val == sAll)
			return "all";
		
		String strat = "";
		if((val & sUnreachable) != 0)
			strat = "unreachable";
		
		if((val & sFingerprint) != 0) {
			if(!strat.isEmpty())
				strat += ".";
			strat += "fingerprint";				
		}
		
		if((val & sCredentials) != 0) {
			if(!strat.isEmpty())
				strat += ".";
			strat += "credentials";				
		}
		
		return strat;
	}

	final String mMailSubjectDeactivate = "[SSHResourceManager] Host {hostname} was automatically disabled";
	final String mMailBodyDeactivate = "Dear administrator,\n\nThe configured host {hostname} was automatically disabled.\n\nReason: {reason}\n\nIt will be automatically enabled again, once this problem is solved.";
	final String mMailSubjectActivate = "[SSHResourceManager] Automatically disabled host {hostname} was enabled again";
	final String mMailBodyActivate = "Dear administrator,\n\nThe configured host {hostname} was automatically enabled again.";
	final String mMailSubjectNoExecutors = "[SSHResourceManager] Detected a job with no active hosts that can execute it.";
	final String mMailBodyNoExecutors = "Dear administrator,\n\nA job is queued that can currently not be activated because there are no hosts available to execute it.\n\nJob:\n{jobdetails}\n\nHost information: {hostinfo}";
	
	//keeps track of the hosts that were deactivated automatically
	final Map<FHost, String> mAutoDeactivatedHosts = new HashMap<FHost, String>();
	
	/**
	 * One permit, so it works as a mutex around mAutoDeactivatedHosts.
	 */
	final Semaphore mDeactivedHostsLock = new Semaphore(1);
	
	private FHostAvailabilityChecker mPeriodicChecker = null;
	private FHostAvailabilityChecker mLastPeriodicChecker = null; //this is needed so that pruning the settings works even if there is an update check
	
	private int mStrategy = sNone;
	private boolean mReschedule = false;

	//mutex to prevents updating and committing changes to the host table at the same time
	Semaphore mHostLock = null; 
	
	//the state that owns the hostmanager
	FSshResourceManagerState mParent = null;
	
	private String mEmailAddress = null;
	
	boolean mNotifyByEmail = false;
	
	private boolean mIsWaitingOnCheckerToFinish = false;

	FHostManager(FSshResourceManagerState parent, Semaphore hostLock, String disableFailedHosts, boolean reschedule, String disableNotificationAddress) throws FInitalizeException {
		this(parent, hostLock, disableFailedHosts, reschedule, false, 0, false, disableNotificationAddress);
	}
	
	FHostManager(FSshResourceManagerState parent, Semaphore hostLock, String disableFailedHosts, boolean reschedule, boolean activatePeriodicCheck, int interval, boolean periodicFingerprintCheck) throws FInitalizeException {
		this(parent, hostLock, disableFailedHosts, reschedule, activatePeriodicCheck, interval, periodicFingerprintCheck, null);
	}
	
	/**
	 * interval is in seconds; values of zero or below fall back to 60 when the periodic check is
	 * on.
	 */
	FHostManager(FSshResourceManagerState parent, Semaphore hostLock, int disableFailedHosts, boolean reschedule, boolean activatePeriodicCheck, int interval, boolean periodicFingerprintCheck, String disableNotificationAddress) throws FInitalizeException {
		
		mStrategy = disableFailedHosts;
		
		if(hostLock == null) {
			throw new FInitalizeException("Failed to initialize FHostAvailabilityChecker -> no mutex given");
		}
		
		if(parent == null) {
			throw new FInitalizeException("Failed to initialize FHostAvailabilityChecker -> no ResourceManagerState given");
		}

		if(activatePeriodicCheck) {
			if(interval <= 0) {
				FLogger.warn("Invalid update interval for automatic host availabilty check! Must be larger than 0. Using default (60s).", getClass());
				interval = 60;
			}
			
			// mPeriodicChecker is still null here, so setPeriodicChecker tears nothing down; the
			// checker starts only in startChecker at the end.
			setPeriodicChecker(new FHostAvailabilityChecker(this, parent, interval, periodicFingerprintCheck)); //input is convertet to milliseconds
			
		} else {
			FLogger.info("Disabling periodic host availability checks.", getClass());
		}
		
		setReschedule(reschedule);
		
		if(getStrategy() != sAll && isReschedule()) {
			//there is a risk for endless rescheduling loops
			FLogger.warn("", getClass());
			FLogger.warn("\"disableFailedHosts\" is not set to \"all\" and rescheduling is activated. This may cause endless execution loops of failed jobs!", getClass());
			FLogger.warn("", getClass());
		}
		
		// mParent has to be set before setEmailAddress, which reads the configuration through it
		// when an address is given.
		mHostLock = hostLock;
		mParent = parent;
		
		setEmailAddress(disableNotificationAddress); //this sets the mNotifyByEmail flag
		
		if(isReschedule()) {
			FLogger.info("Rescheduling jobs that failed due to connection problems", getClass());
		}
		
		startChecker();
		
	}
	
	FHostManager(FSshResourceManagerState parent, Semaphore hostLock, String disableFailedHosts, boolean reschedule, boolean activatePeriodicCheck, int interval, boolean periodicFingerprintCheck, String disableNotificationAddress) throws FInitalizeException {
		this(parent, hostLock, getSettingValue(disableFailedHosts), reschedule, activatePeriodicCheck, interval, periodicFingerprintCheck, disableNotificationAddress);
	}
		
	void startChecker() {
		
		FHostAvailabilityChecker checker = getPeriodicChecker();
		
		if(checker != null) {			
			checker.start();			
			FLogger.info("Starting periodic hosts availability checks with interval: " + checker.getUpdateInterval(), getClass());
		}
	}
	
	/**
	 * Lookup by FHost key, so it relies on FHost equality; callers in the checker hold
	 * mDeactivedHostsLock around it.
	 */
	public boolean isHostAutoDeactivated(FHost host) {
		return mAutoDeactivatedHosts.containsKey(host);
	}
	
	String getDeactivationReason(FHost host) {
		
		String reason =  mAutoDeactivatedHosts.get(host);
		if(reason == null)
			return "";
		else
			return reason;
	}
	
	/**
	 * A manual change to the active state takes the host out of automatic management, so the
	 * checker no longer re-enables it.
	 */
	void updateAutoDeactivated(FHost host) {
		
		//remove the host if it was deactivated, because it was activated manually
		try {
			mDeactivedHostsLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if(mAutoDeactivatedHosts.remove(host) != null) {
			FLogger.info("Removing host " + host.getHostName() + " from auto deactivated hosts, because its active state has been changed manually.", getClass());
		}
		
		mDeactivedHostsLock.release();
	}
	
	//following functions specifically for deactivating hosts
	boolean needsReschedule(FJob job) {
		
		// Returns whether the job is to be run again; jobs without application info or host are
		// never rescheduled.
		if( 	job != null 
				&& job.getAppInfo() != null
				&& job.getAppInfo().getHost() != null ) {
			
			// A hard reschedule is honoured once and the flag is cleared, regardless of the error
			// or the reschedule setting.
			if(job.isNeedsHardReschedule()) {
				job.setNeedsHardReschedule(false); //reset flag so it does not repeat
				return true;
			}
			
			FSshConnectionError error = job.getConnectionError(); 
			
			//only known connection errors can lead to a reschedule
			if(error == FSshConnectionError.Unknown || error == FSshConnectionError.None) {
				return false;
			}
			
			boolean deactivate = false;
			// Errors outside the strategy cause no deactivation, but the result still follows the
			// reschedule setting.
			if( (getStrategy() & error.toInt()) != 0) { //check if the chosen strategy has that FSshConnectionError set
				
				//check if the error was caused by missing login credentials for a host
				//that does not have auth configured in the host table
				//only used when automatic disable is turned on
				if(error == FSshConnectionError.Credentials && !job.getAppInfo().getHost().hasAuth()) {
				
					deactivate = false;
					
					//hosts without auth are not deactivated, the job skips them instead.
					//If no other host is left, print a message to say that 
					//the stored credentials are wrong
					
					//get the ID of the host that was tried
					int failedHostId = job.getAppInfo().getHost().getId();
					// A host without stored auth is only skipped for this job; another active,
					// known, not auto-deactivated host that is not skipped must remain, or the job
					// fails.
					job.addHostToSkip(failedHostId);
					
					//get a list of all hosts that app mapping exist for
					List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappingsByApp(job.getAppInfo().getApp());
					
					//check if there are any more hosts available that can run this application
					Iterator<FApplicationInfo> hostIt = appInfos.iterator();
					boolean hasMore = false;
					while(hostIt.hasNext()) {
						
						FApplicationInfo appinfo = hostIt.next();
						FHost host = appinfo.getHost();
						
						if(host.getIsActive() && host.getKnownHost() && !isHostAutoDeactivated(host)) {
							
							int checkid = host.getId();
							
							if(!job.skipHost(checkid)) {
								
								//there is at least one more host that can run this job
								hasMore = true;
								break;
							}
						}
					}				
				
					if(!hasMore) {
						FLogger.error("Failing job " + job.getJobId() 
							+ " because there are no more hosts to run it on. The supplied "
							+ "credentials are invalid for host: " + job.getAppInfo().getHost().getHostName()
							, getClass());
					
						return false;
					}
					
				} else {
					
					deactivate = true;
					FLogger.info("Deactivating host " + job.getAppInfo().getHost().getHostName() + " ( " + error.toString() + ").", getClass());
				}
			}
			
			if(deactivate) {
				
				deactivateHost(job.getAppInfo().getHost().getId(), error);
				sendNotificationEmail(error, job.getAppInfo().getHost().getHostName(), false);
			}
			
			// Even when other hosts remain, a skipped host leads to a retry only if rescheduling
			// is on.
			return isReschedule();
		} else {
			return false;
		}
	}
	
	/**
	 * Sends nothing unless an address is set and the configuration has a mailer; the no-auth count
	 * appears only when it is above zero.
	 */
	public void sendNoExecutorsLeftMail(String appName, FJob job, int noAuthHostCount, int inactiveHostCount, int mismatchedFingerPrintCount, int autoDeactivatedHostCount) {
		if(!mNotifyByEmail)
			return;
		
		FSshResourceManagerConfiguration config = mParent.getConfiguration();
		FMailer mailer = config.getMailer();
		
		if(mailer == null)
			return;
			
		StringBuilder details = new StringBuilder();
		details.append("Application: ");
		details.append(appName); 
		details.append("\n");
		details.append("Address of CAESES that submitted the job: ");
		details.append(job.getFrameworkAddress());
		details.append("\nProject name: ");
		details.append(job.getProjectName());
		details.append("\nDesign name: ");
		details.append(job.getDesignName());
		details.append("\nOwner: ");
		details.append(job.getOwner());
		details.append("\nSubmitter: ");
		details.append(job.getSubmitter());
		details.append("\nJob ID: ");
		details.append(job.getJobId());
		
		String body = mMailBodyNoExecutors.replace("{jobdetails}", details.toString());
		
		if(noAuthHostCount > 0) {
			body = body.replace("{hostinfo}", "" + inactiveHostCount + " inactive hosts (" + autoDeactivatedHostCount + " auto deactivated), " + mismatchedFingerPrintCount + "hosts with mismatched fingerprint, " + noAuthHostCount + " active hosts with no authentication settings.");
		} else {
			body = body.replace("{hostinfo}", "" + inactiveHostCount + " inactive hosts (" + autoDeactivatedHostCount + " auto deactivated), " + mismatchedFingerPrintCount + "hosts with mismatched fingerprint.");
		}
			
		mailer.sendMail(getEmailAddress(), mMailSubjectNoExecutors, body);
	}
	
	public void sendNotificationEmail(FSshConnectionError error, String hostName, boolean activate) {
		
		if(!mNotifyByEmail)
			return;
		
		FSshResourceManagerConfiguration config = mParent.getConfiguration();
		FMailer mailer = config.getMailer();
		
		if(mailer == null)
			return;
		
		// error is read only for deactivation mails; activation callers pass None.
		String reason = "";
		
		if(!activate)//activate only the hostname is required, no reason
			reason = error.toString();
				
		//send mail to notify admin
		String body = "";
		String subject = "";
		
		if(activate) {
			subject = mMailSubjectActivate.replace("{hostname}", hostName);
		} else {
			subject = mMailSubjectDeactivate.replace("{hostname}", hostName);
		}
		
		if(activate) {
			body = mMailBodyActivate.replace("{hostname}", hostName);
		} else {
			body = mMailBodyDeactivate.replace("{hostname}", hostName);
			body = body.replace("{reason}", reason);
		}					
			
		mailer.sendMail(getEmailAddress(), subject, body);			
	}
	
	/**
	 * Synchronous mode aborts the current checker and polls every 100 ms for at most one update
	 * interval before interrupting it; async does the same in a new thread for
	 * mLastPeriodicChecker.
	 */
	void tearDown(boolean async) {

		//join the running thread in order to make sure that the mutex is 
		//acquired as long as the thread is running and no race condition occurs
		if(getPeriodicChecker() != null) {				
			FLogger.info("Stopping periodic host availability checker...", getClass());
			
			if(!async) {
				mIsWaitingOnCheckerToFinish = true;
				getPeriodicChecker().abort();
				
				long start = System.currentTimeMillis();
				while(getPeriodicChecker().isAlive()) { //won't hang indefinitely because ... 
					long cur = System.currentTimeMillis(); //... worst case the host check times out or keeps running until all hosts have been tested
					// The checker sleeps one interval between rounds, so an aborted checker that
					// is only sleeping ends within this limit; one still testing hosts is
					// interrupted.
					if (cur - start > getPeriodicChecker().getUpdateInterval()) {
						//However... This could happen because of network problems etc. so live lock can occur
						//Live lock would only block starting a new job though.
						break;
					}
					
					try {
						Thread.sleep(100); //this is required to give the checker time to end
					} catch (InterruptedException e) { }
				}
				
				if(getPeriodicChecker().isAlive()) {
					getPeriodicChecker().interrupt();
					mIsWaitingOnCheckerToFinish = false;
					FLogger.info("Periodic host availability checker was killed", getClass());
				}
				
			} else {
				
				// Works on mLastPeriodicChecker, so setPeriodicChecker must store the old checker
				// there before calling tearDown(true).
				new Thread() { //runnable doesn't have the interrupt function
					@Override
					public void run() {
						
						mIsWaitingOnCheckerToFinish = true;
						mLastPeriodicChecker.abort();
						
						long start = System.currentTimeMillis();
						while(mLastPeriodicChecker.isAlive()) { //won't hang indefinitely because ... 
							long cur = System.currentTimeMillis(); //... worst case the host check times out or keeps running until all hosts have been tested
							if (cur - start > mLastPeriodicChecker.getUpdateInterval()) {
								//However... This could happen because of network problems etc. so live lock can occur
								//Live lock would only block starting a new job though.
								break;
							}
							
							try {
								Thread.sleep(100); //this is required to give the checker time to end
							} catch (InterruptedException e) { }
						}
						
						if(mLastPeriodicChecker.isAlive()) {
							mLastPeriodicChecker.interrupt();
							mIsWaitingOnCheckerToFinish = false;
							FLogger.info("Periodic host availability checker was killed", getClass());
						}
						mLastPeriodicChecker = null; //not needed any more, prevent memory leaks
					}
				}.start();			
			}
		}
	}
	
	void tearDown() {
		tearDown(false);
	}
	
	/**
	 * A fresh FHost is loaded by id; a host already in the map keeps its first reason.
	 */
	private void deactivateHost(int id, FSshConnectionError error) {
		
		//add to list of auto disabled hosts
		try {
			mDeactivedHostsLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		FHost host = FHost.getHost(id);
		
		if(host != null && !mAutoDeactivatedHosts.containsKey(host)) {
			mAutoDeactivatedHosts.put(host, error.toString());
		}
		
		mDeactivedHostsLock.release();
	}
	
	/**
	 * Dot-separated and case-insensitive: "all" or "none" anywhere returns at once, unknown words
	 * are ignored, e.g. "Fingerprint.unreachable" gives 3 and an empty string gives 0. A null
	 * string throws NullPointerException.
	 */
	static int getSettingValue(String settingsString) {
		
		String[] settings = settingsString.split("\\.");
		int strat = sNone;
		
		for(String s: settings) {
			s = s.toLowerCase();
			if(s.equals("all")) {
				FLogger.info("Setting host disable strategy to ALL", FHostManager.class);
				return sAll;
			}
			if(s.equals("none")){
				FLogger.info("Setting host disable strategy to NONE", FHostManager.class);
				return sNone;
			}				
			if(s.equals("fingerprint")) {
				if(settings.length == 1)
					FLogger.info("Setting host disable strategy to FINGERPRINT", FHostManager.class);					
				else
					FLogger.info("Adding host disable strategy FINGERPRINT", FHostManager.class);
				strat |= sFingerprint;
			}
			if(s.equals("unreachable")) {
				if(settings.length == 1)
					FLogger.info("Setting host disable strategy to UNREACHABLE", FHostManager.class);
				else
					FLogger.info("Adding host disable strategy UNREACHABLE", FHostManager.class);
				strat |= sUnreachable;				
			}
			if(s.equals("credentials")) {
				if(settings.length == 1)
					FLogger.info("Setting host disable strategy to CREDENTIALS", FHostManager.class);					
				else
					FLogger.info("Adding host disable strategy CREDENTIALS", FHostManager.class);
				strat |= sCredentials;			
			}
		}
		
		return strat;
	}

	int parseSettings(String settingsString) {
			
		setStrategy(getSettingValue(settingsString));
		
		return getStrategy();
	}

	int getStrategy() {
		return mStrategy;
	}
	
	void setStrategy(int strategy) {
		mStrategy = strategy;
	}	
	
	boolean isReschedule() {
		return mReschedule;
	}

	void setReschedule(boolean reschedule) {
		mReschedule = reschedule;
	}

	FHostAvailabilityChecker getPeriodicChecker() {
		return mPeriodicChecker;
	}

	/**
	 * The previous checker is moved to mLastPeriodicChecker and stopped in the background; the new
	 * one is not started here.
	 */
	void setPeriodicChecker(FHostAvailabilityChecker periodicChecker) {
		
		if(mPeriodicChecker != null) {
			mLastPeriodicChecker = mPeriodicChecker;
			tearDown(true);
		}
		
		mPeriodicChecker = periodicChecker;
	}
	
	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
	
		mEmailAddress = emailAddress;
		// Notification is on for any non-null, non-empty address; a missing mailer only logs a
		// warning, and the mail methods then return without sending.
		mNotifyByEmail = getEmailAddress() != null && !getEmailAddress().isEmpty();
		
		if(mNotifyByEmail) {
			FSshResourceManagerConfiguration config = mParent.getConfiguration();
			
			if(config.getMailer() != null) {
				FLogger.info("Notification mails for automatic host management will be sent to: " + getEmailAddress(), getClass());
			} else {
				FLogger.warn("An email address for sending notifications regarding automatic host management is configured, but the mailer was not set up correctly!", getClass());
			}				
		} else {
			FLogger.info("Disabling notification mails for automatic host management.", getClass());
		}
	}
	
	/**
	 * Called at the end of the checker's run, clearing the flag set by tearDown.
	 */
	void checkerFinished() {
		mIsWaitingOnCheckerToFinish = false;
		FLogger.info("Periodic host availability checker has finished", getClass());
	}

	boolean isWaitingOnCheckerToFinish() {
		return mIsWaitingOnCheckerToFinish;
	}

	class FHostAvailabilityChecker extends Thread {
		
		private long mUpdateInterval = 60000;
		boolean mAborted = false;
		
		FHostManager mManager = null;
		FSshResourceManagerState mParent = null;
		FSshConnectionError mLastError = FSshConnectionError.None;
		private boolean mCheckFingerprint = true;
		
		boolean mSkip = false;
		
		public FHostAvailabilityChecker(FHostManager manager, FSshResourceManagerState parent, int updateInterval, boolean checkFingerprint) throws FInitalizeException {
			super("HostAvailabilityChecker");
			
			mManager = manager;
			// Seconds to milliseconds, e.g. 60 becomes 60000.
			setUpdateInterval(updateInterval * 1000);
			mParent = parent;
			setCheckFingerprint(checkFingerprint);
		}
		
		public void abort() {
			mAborted = true;
		}
	
		long getUpdateInterval() {
			return mUpdateInterval;
		}
		
		
		@Override
		public void run() {

			// Each round first sleeps one interval, so the first check runs one interval after
			// start; an interrupt only ends the sleep early.
			while(mAborted == false) {
								
				try {
					sleep(getUpdateInterval()); //ensures that the first check does not run until the interval has expired
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				if(mAborted)
					break;		
					
				//TODO get hosts list inside locks!!!
				List<FHost> hosts = FHost.getHosts();
				Iterator<FHost> hostIt = hosts.iterator();
				
				while(hostIt.hasNext()) {
					
					FHost host = hostIt.next();
					boolean reachable = false;
					
					//only check active or previously deactivated hosts for connection
					//this gets the mutex for deactivated hosts
					try {
						mDeactivedHostsLock.acquire();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					boolean autoDeactivated = isHostAutoDeactivated(host);
					mDeactivedHostsLock.release();
										
					// Hosts disabled by hand or without a known host key are not checked;
					// auto-deactivated ones are, so they can be re-enabled.
					if((host.getIsActive() || autoDeactivated) && host.getKnownHost()) {
					
						// - is reachable
						reachable = checkHost(host, autoDeactivated);
						
						// mSkip means the check could not be made; the host's state is left as it
						// was.
						if(mSkip) {//host was skipped
							continue;
						} 
				
						//react to check result
						if(reachable) {
							
							//check if host was deactivated previously
							//wait until the deactivation list is not used							
							String hostName = host.getHostName();
							try {
								mDeactivedHostsLock.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							if(mAutoDeactivatedHosts.remove(host) != null) {
								sendNotificationEmail(FSshConnectionError.None, hostName, true);
								FLogger.info("Activating automatically deactivated host " + host.getHostName(), getClass());
							}
							mDeactivedHostsLock.release();
							
						} else { 
							try {
								mDeactivedHostsLock.acquire();
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							//deactivate if this is for the first time
							if(!autoDeactivated) {
								
								mAutoDeactivatedHosts.put(host, mLastError.toString()); //add to deativated hosts so that the gui shows that it is not accessible for everyone
								
								//send mail to admin
								sendNotificationEmail(mLastError, host.getHostName(), false);									
								FLogger.info("Deactivating host " + host.getHostName() + " reason: " + mLastError.toString(), getClass());
								
							} else { //check if the error has changed
								
								// Mail and log are repeated only when the reason text changes, not
								// on every failed round.
								String previousError = mAutoDeactivatedHosts.get(host);
								
								if(!mLastError.toString().equals(previousError)) { 
									mAutoDeactivatedHosts.put(host, mLastError.toString()); //update the GUI message
									FLogger.info("Deactivation reason for host " + host.getHostName() + " has changed: " + mLastError.toString() + " (was " + previousError + ")", getClass());
									
									sendNotificationEmail(mLastError, host.getHostName(), false);
								}
							}
							
							mDeactivedHostsLock.release();
							
						}
					}	
					
				}
			} //while not aborted
			
			mManager.checkerFinished();
		}

		/**
		 * Returns whether the host counts as reachable; every false result except a failed session
		 * creation also sets mLastError, and that one sets mSkip instead.
		 */
		private boolean checkHost(FHost host, boolean suppressMessages) {

			if(host.getIsLocal())
				return true;			
			
			mSkip = false; //reset
			JSch mJsch = new JSch();
			Session mSession = null;
		
			// Without stored auth, placeholder credentials are used: the login is expected to
			// fail, and only the kind of failure matters.
			String userName = "dummy";
			String password = "dummy";
			boolean onlySucceedOnLogin = false;
			boolean success = false;
			
			//if the host has auth, check and do not skip on fail 
			//decrypting the auth here is ok
			if(host.hasAuth()) {
				//decrypt pw and username
				userName = host.getUserName();
				password = mParent.getRSA().decrypt(host.getPassword());
				
				onlySucceedOnLogin = true;
			} 
						
			String hostname = host.getHostName();
			int port = host.getPort();
			
			//create SSH session
			try {				
					mSession = mJsch.getSession(userName, hostname, port);
			} catch (JSchException e) {
				if(!suppressMessages)
					FLogger.error("Failed to create SSH session, skipping availability test: ", getClass());	
				
				e.printStackTrace();
				
				mSkip = true;
				return false;
			}
			
			// The FJob serves as JSch's UserInfo and supplies the password.
			FJob tmpJob = new FJob();
			tmpJob.setPassword(password);
			mSession.setUserInfo(tmpJob);
			
			//check connection success
			try {
				// An "auth fail" message counts as a credential error only for hosts with stored
				// auth; for others it still shows the host answered.
				mSession.connect();
				success = true;							
			} catch (JSchException e) {

				//b) login failure
				if( (e.getMessage().toLowerCase().contains("auth fail")) && onlySucceedOnLogin) {
					if(!suppressMessages)
						FLogger.info("Login for host " + host.getHostName() + " does not work with the given credentials", getClass());
					
					success = false;
					mLastError = FSshConnectionError.Credentials;
					
				} else {

					// Only a ConnectException cause marks the host unreachable; any other failure
					// counts as reachable, so unclear errors never deactivate a host.
					if(e.getCause() instanceof ConnectException) {

						if(!suppressMessages)
							FLogger.info("Failed to connect to host " + host.getHostName(), getClass());
						
						success = false;
						mLastError = FSshConnectionError.Unreachable;

					} else { //don't deactivate, nevermind the failed authent, other errors cause that FSshHostChecker can't handle
						success = true;
						mLastError = FSshConnectionError.None;
					}
				}
				
				if(mSession == null) {
					if(!suppressMessages)
						FLogger.info("Failed to connect to host " + host.getHostName(), getClass());
					
					if(!suppressMessages)
						FLogger.debugStackTrace(e, getClass());
					return false;
				}
			}

			//now, check if the fingerprint is still ok
			if(mSession != null) {				
				
				// The fingerprint is compared only when the connection counted as successful and
				// fingerprint checks are on.
				if(success && isCheckFingerprint()) {
					
					if(!mParent.isHostKnown(host, mJsch, mSession, true)) {
						
						if(!suppressMessages)
							FLogger.info("Stored fingerprint for host " + host.getHostName() + " does not match", getClass());
						
						success = false;
						mLastError = FSshConnectionError.Fingerprint;
					}
				}
				
				if(mSession.isConnected())
					mSession.disconnect();
			}
			
			return success;

		}
		
		void setUpdateInterval(long updateInterval) {
			mUpdateInterval = updateInterval;
		}

		boolean isCheckFingerprint() {
			return mCheckFingerprint;
		}

		void setCheckFingerprint(boolean checkFingerprint) {
			mCheckFingerprint = checkFingerprint;
		}
	}
}
