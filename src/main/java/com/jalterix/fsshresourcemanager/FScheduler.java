package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FFloatingLicense;
import com.jalterix.fsshresourcemanager.config.FHost;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Picks the next job round-robin over user queues, then a host for it according to the scheduler
 * hint. mUseFloats is shared state: assignJob sets it, and the selection helpers called from
 * applyHint overwrite it for the hosts they keep. Only selectNextJobToRun is synchronized.
 */
public class FScheduler implements FIScheduler {

    /**
     * switch to turn on scheduler debugging. debugging for scheduler can
     * produce quite a lot of output, so think carefully about turning on this
     * switch.
     */
    private boolean mSchedulerDebug = false;

    /**
     * Set by setSchedulerHint from the strings cpu, license, priority, priority.cpu and
     * priority.license.
     */
    private static enum FESchedulerHint {
        cpu, license, priority, priocpu, priolic
    }

    /**
     * Kept across calls so the next call starts with the queue after the last one visited.
     */
    private int mNextUserIndex = 0;
    private FESchedulerHint mSchedulerHint = FESchedulerHint.license;
    private FHostManager mHostManager = null;
    private boolean mUseFloats;
    private boolean mKnownHostsOnly = true;

    @Override
    public void setCheckKnownHost(boolean on) {
	// Defaults to true, so hosts whose fingerprint is not known are skipped until this is switched
	// off.
	mKnownHostsOnly = on;
    }

    /**
     * This method takes a list of user-queues. The user-queues are lists
     * containing FJobs, that can be started by FSshResourceManager. Jobs in
     * every user queue belong to one user. The order of jobs in a queue is the
     * order in which the jobs should be started. The user queues are visited
     * round-robin, starting with the queue after the one visited last.
     * Each of the jobs has an FApplication behind it to execute. A
     * FApplication provides all necessary information about a specific
     * Program to start and which FHosts can run these programs.
     * This method selects one of the possible jobs to execute next on a host.
     * If no Job can be found that needs to be executed next, null is returned.
     * 
     */
    @Override
    public synchronized FJob selectNextJobToRun(
	    List<List<FJob>> aUserJobQueues,
	    Map<String, Date> aBlockedAddresses) {
	FJob leNewJob = null;
	// Reset on every call; assignJob recomputes it for each job it tries.
	mUseFloats = false;

	// keep track of checked apps, so that each app is only checked once
	// for jobs that need auth and once for jobs that don't.
	Set<Integer> checkedAppsAuth = new HashSet<Integer>(); 
	// Both sets span all user queues in this call, so once one job of an app has been tried, later
	// jobs of that app with the same auth need are skipped, even in other users' queues.
	Set<Integer> checkedAppsNoAuth = new HashSet<Integer>();

	// check which user queue we should look at to select the next job.
	// we have to make sure that we don't loop forever when we have
	// no job to run, so we remember the index of the current user at
	// first loop.
	int startuserindex = mNextUserIndex;
	do {

	    // get the queue of the user that we are checking for jobs now
	    List<FJob> aCurrentUserJobQueue = aUserJobQueues.get(mNextUserIndex);

	    // Set the index for the next user to check for the next job
	    // If we are at the end of the list, we have to reset to
	    // the beginning.
	    mNextUserIndex++;
	    // With 3 queues and a start index of 2, the queues are visited in the order 2, 0, 1, and
	    // the loop ends when the index is back at 2.
	    if (mNextUserIndex >= aUserJobQueues.size()) {
		mNextUserIndex = 0;
	    }

	    // now find the first job in the queue that can be run.
	    for (FJob curJob : aCurrentUserJobQueue) {

		// check if job has blocked address
		if (aBlockedAddresses.containsKey(curJob.getFrameworkAddress())) {
		    FLogger.debug("Skipping job: " + curJob.getJobId() + 
			    " because submitting address is blocked for scheduling", 
			    this.getClass());
		    continue;
		}

		// get the process that this job wants to start
		FProcessTask aProcToStart = curJob.getProcessTask();
		if (aProcToStart == null) {
		    FLogger.debug("Error: trying to start a job without process task",
			    this.getClass());
		    continue;
		}
		FApplication app = FApplication.getApplication(aProcToStart.getApplicationId());
		if (app == null) {
		    FLogger.debug("Couldn't load application with id: " +
			    aProcToStart.getApplicationId(), 
			    this.getClass());
		    continue;
		}
		
		if (curJob.needsAuth()) {
		    if (checkedAppsAuth.contains(app.getId())) {
			// this application was already checked, continue with next job
			continue;
		    }
		    else {
			checkedAppsAuth.add(app.getId());
		    }
		}
		else {
		    if (checkedAppsNoAuth.contains(app.getId())) {
			// this application was already checked, continue with next job
			continue;
		    }
		    else {
			checkedAppsNoAuth.add(app.getId());
		    }
		}

		// try to find the appinfo
		FApplicationInfo info = 
		    assignJob(curJob, app);

		// The first assignable job of a queue wins, and later jobs in that queue are not tried in
		// this call.
		if (info != null) {

		    // that is the job we have to run. Save the Appinfo in the job
		    // so it can later be retrieved by the calling code. This method
		    // has gathered all necessary information, which host to run on
		    // and if hard or floating licenses are needed. we don't want
		    // to do the host selection twice here, so the appinfo will
		    // be stored in the job.
		    curJob.setAppInfo(info);
		    leNewJob = curJob;
		    break;
		}
	    	// else we continue with the next job.
	    }
	}
	// we check which user to look at for jobs until we
	// find a job or until we reach the point where we started.
	while (leNewJob == null && mNextUserIndex != startuserindex);

	if (leNewJob == null) {
	    FLogger.warn("Scheduler could not select a Job!", this.getClass());
	}
	else {
	    // getAppInfo is not null here because it was set just before leNewJob was assigned.
	    FLogger.debug("Scheduler selected job " + leNewJob.getJobId() + 
		    " of owner " + leNewJob.getOwner() + " to run on " +
		    leNewJob.getAppInfo().getHost().getHostName(), 
		    this.getClass());
	}

	return leNewJob;
    }

    /**
     * Use the passed in String to decide how Scheduler assigns hosts
     * 
     * @param aHint
     */
    @Override
    public void setSchedulerHint(String aHint) {
	// Matching ignores case, and an unknown value falls back to license. A null hint throws.
	if (aHint.toLowerCase().equals("cpu")) {
	    mSchedulerHint = FESchedulerHint.cpu;
	    FLogger.debug("Setting scheduler priority to \"cpu\"", this.getClass());
	} else if (aHint.toLowerCase().equals("license")) {
	    mSchedulerHint = FESchedulerHint.license;
	    FLogger.debug("Setting scheduler priority to \"license\"", this.getClass());
	} else if (aHint.toLowerCase().equals("priority")) {
	    mSchedulerHint = FESchedulerHint.priority;
	    FLogger.debug("Setting scheduler priority to \"priority\"", this.getClass());
	}
	else if (aHint.toLowerCase().equals("priority.cpu")) {
	    mSchedulerHint = FESchedulerHint.priocpu;
	    FLogger.debug("Setting scheduler priority to \"priority.cpu\"", this.getClass());
	}
	else if (aHint.toLowerCase().equals("priority.license")) {
	    mSchedulerHint = FESchedulerHint.priolic;
	    FLogger.debug("Setting scheduler priority to \"priority.license\"", this.getClass());
	}
	else {
	    mSchedulerHint = FESchedulerHint.license;
	    FLogger.warn("Invalid value for \"schedulerHint\" property: " + aHint +
		    ", using license first, then cpu", this.getClass());
	    FLogger.info("Valid values are: \"cpu\" and \"license\"",
		    this.getClass());
	}
    }

    /**
     * set enable or disable scheduler debugging.
     * Scheduler debugging can produce quite a lot of output in the log-files.
     * 
     * @param debug enable or disable debugging
     */
    @Override
    public void setSchedulerDebug (boolean debug) {
	mSchedulerDebug = debug;
    }


    /**
     * Try to find a host that can run the given job of the given app. Decides
     * whether floating licenses have to be used (stored in mUseFloats) and
     * marks the job accordingly.
     *
     * @param aJob the job to assign
     * @param aApp the application the job wants to run
     * @return the selected host-to-application mapping, or null if no host
     * can run the job right now
     */
    private FApplicationInfo assignJob(FJob aJob, FApplication aApp) {
	// check if there are any floats available
	FFloatingLicense fLic = aApp.getFloat();
	// Floats are chosen first when the free floating licenses cover the requirement, e.g. 4 free
	// for 2 required. The loop below switches back to hard licenses as soon as any candidate can
	// run on them.
	int floatLics = 0;
	if (fLic != null) {
	    floatLics = fLic.getFreeLics();
	    mUseFloats = floatLics >= aApp.getRequiredLicenses();
	} else { 
	    mUseFloats = false;
	}

	List<FApplicationInfo> possibleHosts = new  ArrayList<FApplicationInfo>();
	List<FApplicationInfo> aHostToApps = 
	    FApplicationInfo.getHostToApplicationMappingsByApp(aApp);
	int inactiveHostCount = 0;
	int noAuthHostCount =0;
	int mismatchedFingerPrintCount =0;
	int autoDeactivatedHostCount=0;
	FLogger.debug("Checking " + aHostToApps.size() + " possible hosts to run app " +
		aApp.getName() + " (" + aApp.getRequiredLicenses() + " required lics, " + aApp.getRequiredProcessors() + " required CPUs)",
		FScheduler.class);
	for (FApplicationInfo appInfo : aHostToApps) {
	    FHost aHost = appInfo.getHost();

	    // check if the host is active
	    if (!aHost.getIsActive()) {
		inactiveHostCount++;
		continue;
	    }
	    
	    // should we only use hosts with known host fingerprints?
	    if (mKnownHostsOnly && !aHost.getKnownHost()) {
		mismatchedFingerPrintCount++;
		continue;
	    }

	    // check if host has been deactivated automatically
	    if (mHostManager.isHostAutoDeactivated(aHost)) {
		autoDeactivatedHostCount++;
		continue;
	    }
	    
	    // skip hosts without auth settings that the job wants to skip
	    if (!aHost.hasAuth() && aJob.skipHost(aHost.getId())) {
		continue;
	    }

	    // check if the host can run this program (licenses available)
	    if (!mUseFloats && ! appInfo.canRunOnHardLics()) {
		FLogger.debug("Scheduler skipped possible host " + aHost.getHostName() + " for app " +
			appInfo.getApp().getName() + " because of insufficient licenses:" +
			" FLics:" + floatLics + " HardLics: " + appInfo.getNumberOfFreeHardLics() +
			"(tot:" + appInfo.getNumberOfHardLics() + 
			", used: " + appInfo.getNumberOfUsedHardLics() +
			", required: " + aApp.getRequiredLicenses() + ")", FScheduler.class);
		continue;
	    }

	    // check if host has auth
	    if (aJob.needsAuth() && !aHost.hasAuth()) {
		FLogger.debug("Scheduler skipped host: " + aHost.getHostName() +
			" because it has no auth settings, but job needs it",
			FScheduler.class);
		    noAuthHostCount++;
		continue;
	    }

	    // check if the host has enough CPUs to run this app
	    if (aHost.getNumberOfFreeProcessors() >= appInfo.getApp().getRequiredProcessors()) {

		// Everything is OK, this host can be a candidate to run the app.
		if (appInfo.canRunOnHardLics()) {
		    // Hard licenses take precedence over floats as soon as any candidate can run on them.
		    mUseFloats = false;
		}

		FLogger.debug("Adding host " + aHost.getHostName() + " to list of possible hosts to run " +
			aApp.getName(), FScheduler.class);
		possibleHosts.add(appInfo);
	    }
	    else {
		FLogger.debug("Scheduler skipped possible host " + aHost.getHostName() + " which is active=" + 
			aHost.getIsActive() + " knownHost=" + aHost.getKnownHost() + " freeCPUS=" + aHost.getNumberOfFreeProcessors() +
			"(tot:" + aHost.getNumberOfProcessors() +
			",used:" + aHost.getNumberOfUsedProcessors() + 
			",lock:" + aHost.getNumberOfLockedProcessors() + ")", FScheduler.class);
	    }
	}

	if (possibleHosts.isEmpty()) {
	    if (noAuthHostCount + inactiveHostCount + mismatchedFingerPrintCount + autoDeactivatedHostCount == aHostToApps.size() &&
		    mHostManager != null) {
		mHostManager.sendNoExecutorsLeftMail(aApp.getName(), aJob, noAuthHostCount, inactiveHostCount, mismatchedFingerPrintCount, autoDeactivatedHostCount);
	    }
	    FLogger.debug("There is currently no host that can execute application " +
		    aApp.getName(), FScheduler.class);
	    return null;
	}

	// now use the configured hint on how to select the host.
	FApplicationInfo appInfo = applyHint(possibleHosts);

	if (appInfo == null) {
	    FLogger.debug("Fatal error in scheduler! Scheduler determined " + possibleHosts.size() + " hosts to run app " + 
		    aApp.getName() + " but failed to assign it", FScheduler.class);
	    return null;
	}
	else {
	    FLogger.debug("Scheduler selected " + appInfo.getHost().getHostName() + " to run app " +
		    aApp.getName(), FScheduler.class);
	    if (mUseFloats) {
		FLogger.debug("Using " + aApp.getRequiredLicenses() + " floating licenses",FScheduler.class);
		aJob.useFloat();
	    }
	    else {
		FLogger.debug("Using " + aApp.getRequiredLicenses() + " hard licenses",FScheduler.class);
	    }
	    return appInfo;
	}
    }

    /**
     * Select which host we should choose to assign a job based on the
     * hint set by {@link #setSchedulerHint}
     * 
     * @param possibleHosts the list of possible hosts from which we have to 
     * choose which we want to run on.
     * @return FApplicationInfo representing the host to run the new job.
     */
    private FApplicationInfo applyHint(List<FApplicationInfo> possibleHosts) {

	List<FApplicationInfo> aHintedAppList = null;
	List<FApplicationInfo> aSecondHintApplist = null;
	// Call order matters, because each helper overwrites mUseFloats for the list it returns, and
	// getBestLicenseMatch returns its input untouched when floats are in use.
	switch (mSchedulerHint) {
	case priocpu:
	    aHintedAppList = getBestPriorityMatch(possibleHosts);
	    aSecondHintApplist = getBestCpuMatch(aHintedAppList);
	    if (!mUseFloats) {
		aSecondHintApplist = getBestLicenseMatch(aSecondHintApplist);
	    }
	    break;
	// priority and priolic take the same path.
	case priority:
	case priolic: // do not break out!!
	    aHintedAppList = getBestPriorityMatch(possibleHosts);
	    if (!mUseFloats) {
		aHintedAppList = getBestLicenseMatch(aHintedAppList);
	    }
	    aSecondHintApplist = getBestCpuMatch(aHintedAppList);
	    break;
	case cpu:
	    aHintedAppList = getBestCpuMatch(possibleHosts);
	    // With floats in use, aSecondHintApplist stays null, and the first host of the CPU list is
	    // returned.
	    if (!mUseFloats) {
		aSecondHintApplist = getBestLicenseMatch(aHintedAppList);
	    }
	    break;
	case license: // fallthrough!
	default:
	    aHintedAppList = getBestLicenseMatch(possibleHosts);
	    aSecondHintApplist = getBestCpuMatch(aHintedAppList);
	    break;
	}

	// Falls back to the first list when the second step produced nothing.
	if (aSecondHintApplist != null && aSecondHintApplist.size() > 0) {
	    // return the first one from the list
	    return aSecondHintApplist.get(0);
	}
	else {
	    if (aHintedAppList == null || aHintedAppList.size() == 0) {
		return null;
	    }
	    else {
		// return the first one from the list of possible candidates.
		return aHintedAppList.get(0);
	    }
	}
    }

    /**
     * Find the hosts with the highest priority for the app. Also decides
     * whether floating licenses have to be used for the selected hosts.
     * 
     * @param possibleHosts possible hosts to run on.
     * @return a list of all hosts with the highest priority, or null if
     * the passed list is null or empty.
     */
    private List<FApplicationInfo> getBestPriorityMatch(
	    List<FApplicationInfo> possibleHosts) {
	if (mSchedulerDebug) {
	    FLogger.debug("Looking for host with highest priority for this app",
		getClass());
	}

	// A null or empty list yields null rather than an empty list.
	if (possibleHosts == null) {
	    return null;
	}

	// start with the first in the list.
	Iterator<FApplicationInfo> it = possibleHosts.iterator();
	if (!it.hasNext()) {
	    return null;
	}

	// a list for preselection
	List<FApplicationInfo> curBest = new ArrayList<FApplicationInfo>();

	// start with first element
 	FApplicationInfo aCurrentHost = it.next();
	curBest.add(aCurrentHost);

	// curBestPrio is initialized with first element, because if this is 
	// the only element in the list, it is the best one.
	int curHighestPrio = aCurrentHost.getPriority();
	// Floats stay selected only if no host in the best-priority group can run on hard licenses.
	mUseFloats = !aCurrentHost.canRunOnHardLics();

	// compare current highest prio to all elements
	while (it.hasNext()) {
	    // get a pointer to the next host to check
	    aCurrentHost = it.next();

	    // found a new highest priority ? We test for '<'
	    // instead of '<=' because we want to include several hosts
	    // with equal priority
	    if (curHighestPrio < aCurrentHost.getPriority()) {
		curHighestPrio = aCurrentHost.getPriority();
		curBest.clear();
		curBest.add(aCurrentHost);
		mUseFloats = !aCurrentHost.canRunOnHardLics();

		if (mSchedulerDebug) {
		    FLogger.debug("Found new highest prio: " + curHighestPrio +
		    	" on host: " + aCurrentHost.getHost().getHostName(),
			this.getClass());
		}
	    }
	    // find another host with the same priority
	    else if (curHighestPrio == aCurrentHost.getPriority()) {
		curBest.add(aCurrentHost);
		// Once any host of the group can use hard licenses, mUseFloats stays false for this group.
		if (mUseFloats) {
		    mUseFloats = !aCurrentHost.canRunOnHardLics();
		}
		if (mSchedulerDebug) {
		    FLogger.debug("Found equally high prio: " + curHighestPrio +
			    	" on host: " + aCurrentHost.getHost().getHostName(),
				this.getClass());
		}
	    }
	}
	if (mSchedulerDebug) {
	    FLogger.debug("Found " + curBest.size() + " hosts with prio: " + 
		    curHighestPrio, this.getClass());
	}
	return curBest;
    }

    /**
     * This method is called by the Scheduler when it already knows what its
     * possible hosts are, but has to choose one to run. This method tries to
     * find out which host best matches the required licenses that the app needs,
     * i.e. which host has the fewest free 'hard' licenses left after starting
     * the job. If floating licenses are used, all hosts are fine.
     * 
     * @param possibleHosts the possible hosts from which we have to choose.
     * @return a list of all hosts that best match the license count requirements.
     */
    private List<FApplicationInfo> getBestLicenseMatch(
	    List<FApplicationInfo> possibleHosts) {

	if (mSchedulerDebug) {
	    FLogger.debug("Trying to find best license match", this.getClass());
	}

	// if floats are available, all the hosts are fine (according
	// to licenses...)
	if (mUseFloats) {
	    if (mSchedulerDebug) {
		FLogger.debug("We need to use floats, so all hosts are fine :)", this.getClass());
	    }
	    return possibleHosts;
	}

	// start with the first in the list.
	if (possibleHosts == null) {
	    return null;
	}

	Iterator<FApplicationInfo> it = possibleHosts.iterator();
	if (!it.hasNext()) {
	    return null;
	}

	// select first host, as long as there is no host with free hard
	// licenses found, we have to continue search through the list...
	List<FApplicationInfo> curBest = new ArrayList<FApplicationInfo>();
	FApplicationInfo aCurrentHost = it.next();
	// Hosts before the first one that can run on hard licenses are passed over and never compared
	// below.
	while (it.hasNext() && ! aCurrentHost.canRunOnHardLics()) {
	    aCurrentHost = it.next();
	}
	// No host can run on hard licenses, so all of them are returned and floats are used.
	if (!aCurrentHost.canRunOnHardLics()) {
	    mUseFloats = true;
	    FLogger.info("Scheduler determined there are available hard lics in first" +
	    " run, but I can't find them anymore... using floating lics instead",
		this.getClass());
	    return possibleHosts;
	}

	curBest.add(aCurrentHost);
	int curBestDiff = (aCurrentHost.getNumberOfFreeHardLics() - 
		aCurrentHost.getApp().getRequiredLicenses());
	if (mSchedulerDebug) {
	    FLogger.debug("Starting with: " + aCurrentHost.getHost().getHostName() + "(" +
		curBestDiff + ")", this.getClass());
	}

	// find the host that got the fewest 'hard' lics available after
	// starting the job on that host.
	while (it.hasNext()) {
	    aCurrentHost = it.next();

	    // Hosts whose free hard licenses would go negative after starting the job are never added.
	    int curDif = 
		(aCurrentHost.getNumberOfFreeHardLics()) -
		(aCurrentHost.getApp().getRequiredLicenses());

	 // found a new lower diff
	    if (curDif >= 0) {
		// A negative starting difference is replaced by the first non-negative one found.
		if (curBestDiff < 0) {
		    curBestDiff = curDif;
		    curBest.clear();
		    curBest.add(aCurrentHost);
		}
		else if (curDif < curBestDiff) {
		    if (mSchedulerDebug) {
			FLogger.debug("Found new best lic match: " + curDif +
				"; on host: " + aCurrentHost.getHost().getHostName(),
				this.getClass());
		    }
		    curBestDiff = curDif;
		    curBest.clear();
		    curBest.add(aCurrentHost);
		}
		else if (curDif == curBestDiff) {
		    if (mSchedulerDebug) {
			FLogger.debug("Added host with same lic match: " + curDif +
				": " + aCurrentHost.getHost().getHostName(),
				this.getClass());
		    }
		    curBest.add(aCurrentHost);
		}
	    }
	}

	if (mSchedulerDebug) {
	    FLogger.debug("Done finding best license match, found: " + curBest.size() + 
		    " hosts with diff: " + curBestDiff, this.getClass());
	}

	return curBest;
    }

    /**
     * Scheduler determined that there are enough licenses to run this job on either
     * hard or floating licenses. Now we have to find the host that has the most
     * free cpus. The search stops once the current best host has no free cpus.
     * 
     * @param possibleHosts a list of all possible (valid) hosts.
     * @return list of host with minimum cpu load
     */
    private List<FApplicationInfo> getBestCpuMatch(
	    List<FApplicationInfo> possibleHosts) {

	if (mSchedulerDebug) {
	    FLogger.debug("Trying to find best cpu match", this.getClass());
	}

	if (possibleHosts == null) {
	    return null;
	}

	// start with the first in the list.
	Iterator<FApplicationInfo> it = possibleHosts.iterator();
	List<FApplicationInfo> curBest = new ArrayList<FApplicationInfo>();
	if (!it.hasNext()) {
	    return null;
	}

	// get the first host (we need it anyway)
 	FApplicationInfo aCurrentHost = it.next();
	curBest.add(aCurrentHost);

	// find the host with the least cpu load
	int curLeastLoad = aCurrentHost.getHost().getNumberOfFreeProcessors();
	// As in getBestPriorityMatch, floats stay selected only if no kept host can run on hard
	// licenses.
	mUseFloats = !aCurrentHost.canRunOnHardLics();
	// curLeastLoad only grows, so this cutoff can end the loop only right after the first host,
	// when that host reports 0 free processors. For example, free counts 0 and 4 keep just the
	// first host.
	while (it.hasNext() && curLeastLoad != 0) {
	    aCurrentHost = it.next(); // gets checked in while loop

	    // check if this host has a lower cpu load
	    if (aCurrentHost.getHost().getNumberOfFreeProcessors() > curLeastLoad) {
		curLeastLoad = aCurrentHost.getHost().getNumberOfFreeProcessors();
		curBest.clear();
		curBest.add(aCurrentHost);
		mUseFloats = !aCurrentHost.canRunOnHardLics();

		if (mSchedulerDebug) {
		    FLogger.debug("Found new minimum cpu load: " + curLeastLoad +
		    	" free; on host: " + aCurrentHost.getHost().getHostName(),
			this.getClass());
		}
	    }
	    else if (aCurrentHost.getHost().getNumberOfFreeProcessors() == curLeastLoad) {
		curBest.add(aCurrentHost);
		if (mUseFloats) {
		    mUseFloats = !aCurrentHost.canRunOnHardLics();
		}
		if (mSchedulerDebug) {
		    FLogger.debug("Found equal minimum cpu load: " + curLeastLoad +
			    	" free; on host: " + aCurrentHost.getHost().getHostName(),
				this.getClass());
		}
	    }
	}

	if (mSchedulerDebug) {
	    FLogger.debug("Done matching best cpus. Found " + curBest.size() + " hosts with load: " + curLeastLoad + " free",
		    this.getClass());
	}

	return curBest;
    }

    @Override
    public void setHostManager(FHostManager manager) {
	// Must be set before selectNextJobToRun; assignJob dereferences it.
	mHostManager = manager;
    }
}
