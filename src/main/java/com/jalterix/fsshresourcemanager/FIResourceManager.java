package com.jalterix.fsshresourcemanager;

import java.util.List;
import java.util.Map;

/** 
 * General Interface to the ResourceManager enabling all functions.
 */
public interface FIResourceManager {
    /**
     * The limit and the three job counters are plain ints; the counters split jobs into running,
     * waiting and finished.
     */
    int getMaxSimultaneousJobs();

    int countCurrentRunningJobs();

    int countCurrentWaitingJobs();

    int countCurrentFinishedJobs();

    /**
     * Primitive boolean, unlike most methods here, which return boxed Boolean.
     */
    boolean canPerformUpdate();

    boolean getUpdateLock();

    /**
     * Job data goes in and comes out as untyped maps; this interface does not fix the keys.
     */
    Map<String,Object> startJobv2(Map<String,Object> jobInfoMap);
    Map<String,Object> requestOutputFiles(String jobId);
    Map<String,Object> requestOutputFileServerPort();
    /**
     * From here on most results are boxed Boolean, and unboxing a null result throws
     * NullPointerException.
     */
    Boolean confirmOutputFilesReceived(String jobId);
    Boolean cancelJob(String jobId);
    Boolean blockSchedule();
    Boolean unblockSchedule();
    /**
     * The per-user overloads sit beside the no-argument ones, and the global block and unblock are
     * separate methods.
     */
    Boolean blockSchedule(String user);
    Boolean unblockSchedule(String user);
    Boolean globalScheduleBlock();
    Boolean globalScheduleUnblock();
    String publishReportServer(String jobHostName, String reporterHostName, int port);
    Boolean deregisterReportServer(String reporterHostName);
    /**
     * adds a new HostRSAKey to the KnownHosts database
     * @return true if the key has been added
     */
    Boolean addHostToKnownHosts(int hostId, String aliases,
            String fingerprint, String keyType);
    Boolean checkHostKnown(int hostId);
    /**
     * removes the HostRSAKey from the KnownHosts database
     * @return true if the key has been removed
     */
    Boolean removeHostFromKnownHosts(int hostId);
    Map<String,Object> getHostInfo(int hostId);
    byte[] getJobOutput(String jobId);
    /**
     * Get all data regarding a certain job
     * @param jobId
     * @param state
     * @return A map holding the jobinformation for a single job 
     */
    int getJobState(String jobId, int state);

    /**
     * Transaction control.
     */
    Boolean startTransaction();
    /**
     * commit and rollback end what startTransaction began.
     */
    Boolean commit();
    Boolean rollback();

    /**
     * Gets a copy of the current SchedulerState
     */
    Map<String,Object> getState(String key);
    Map<String,Object> getSchedulerState();
    Map<String,Object> getUserState();
    Map<String,Object> getAppState();
    Map<String,Object> getHostState();
    /**
     * offset and length select a page of jobs, and user filters them; the same triple is used for
     * waiting and finished jobs.
     */
    Map<String,Object> getRunningJobState(int offset, int length, String user);
    Map<String,Object> getWaitingJobState(int offset, int length, String user);
    Map<String,Object> getFinishedJobState(int offset, int length, String user);
    Map<String,Object> getJobState(int appId, String user);
    /**
     * Get all data regarding a certain pending, running or finished job
     * @param jobId
     * @return A map holding the jobinformation according to the getJobState entry for a single job 
     */
    Map<String,Object> getJobState(String jobId);
    /**
     * Returns the public key data of the ResourceManager
     */
    
    Map<String,byte[]> getPublicKey();

    Boolean clearFinishedJobs();
    Boolean removeFinishedJob(String jobId);
    /**
     * Returns the number of currently available (unused) floating Licenses of the specified type
     */
    int getFloatingLicNumberForApp(int appId);
    /**
     * Use a certain number of licenses of the floating type needed by the defined application.
     */
    Boolean useFloatingLicsOfApp(int appId, int number);
    /**
     * Releases a certain number of licenses of the floating type needed by the defined application.
     */
    Boolean releaseFloatingLicsOfApp(int appId, int number);
    /**
     * Ends a Caeses job
     */
    Map<String,Object> endCaesesJob (String jobId);
    /**
     * Checks if a Caeses application configuration is valid
     */
    Map<String,Object> checkCaesesAppConfig (Map<String, Object> map);
    /**
     * Locks a host
     * TRUE: lock successful, FALSE: lock failed
     */
    Boolean lockHost (List<String> lockData);
    /**
     * unlocks a host
     * TRUE: unlock successful, FALSE: unlock failed
     */
    Boolean unlockHost(List<String> lockData);
    /**
     * Checks if a host is locked
     */
    int isHostLocked (List<String> lockData);
    /**
     * Returns the number of CPUs of a host
     */
    int getHostCpus (List<String> lockData);
    /**
     * Returns number of locked CPUs of a host
     */
    int getHostLockedCpus (List<String> lockData);
    /**
     * Sets number of locked CPUs of a host
     * TRUE: set successful, FALSE: set failed
     */
    Boolean setHostLockedCpus (List<String> lockData, int lockedCpus);    
    Boolean cleanUp();
    Boolean killAllJobs();
    Boolean clearWaitingJobs();
    /*
     * Host and apps section
     */

    int addHost(String name, int np, int mem, int OSID, Boolean isActive, Boolean supportsX);
    /**
     * Each longer overload adds fields; only the last takes a port and an xPort string, and all of
     * them return an int.
     */
    int addHost(String name, int np, int mem, int OSID, String tempDir, Boolean isActive, Boolean supportsX);
    int addHost(String name, int np, int mem, int OSID, String tempDir, String sftpRootDir, Boolean isActive, Boolean supportsX);
    int addHost(String name, int port, int np, int mem, int osId, String tempDir, String sftpRootDir, Boolean isActive, Boolean supportsX, String xPort);
    Boolean setHostActive(int hostId, Boolean isActive);
    /**
     * Each overload adds flags: first jobsRunning and reschedule, then schedule.
     */
    Boolean setHostActive(int hostId, Boolean isActive, Boolean jobsRunning, Boolean reschedule);
    Boolean setHostActive(int hostId, Boolean isActive, Boolean jobsRunning, Boolean reschedule, Boolean schedule);
    Boolean setHostNP(int hostId,int np);
    Boolean setHostMem(int hostId, int mem);
    Boolean setHostSupportsX(int hostId, Boolean supportsX);
    Boolean setHostTempDir(int hostId, String tempDir);
    Boolean setHostSftpRootDir(int hostId, String sftpRootDir);
    Boolean setHostCredentials(int hostId, String user, String password, Boolean key);
    Boolean setHostOS(int hostId, int OSID);
    Boolean setHostPort(int hostId, int port);
    Boolean removeHost(int hostId);
    Boolean resetHostUsedCpus(int hostId);
    Boolean resetHostLockedCpus(int hostId);
    Boolean setHostXPort(int hostId, String xPort);

    // Adds a new Application with specified paramters
    // returns the ID of the new Application
    int addApplication(String name,int RL,int RP,String description,Boolean needsX);

    Boolean setAppName(int appId,String name);
    Boolean setAppRL(int appId,int RL);
    Boolean setAppRP(int appId,int RP);
    Boolean setAppDescription(int appId,String description);
    Boolean setAppNeedsX(int appId, Boolean needsX);
    Boolean setAppFloatingLicense(int appId, int floatId);
    Boolean removeApplication(int appId);
    Boolean setAppXHost(int appId, int hostId, int Type);
    Boolean setAppIsCaeses(int appId, Boolean isCaeses);
    /*
     * FloatingLicense section
     */
    int addFloatingLicense(int number, String name);
    int addFloatingLicenseWithApp(int appId, int number, String name);
    Boolean changeFloatingLicenseNumber(int floatId, int number);
    Boolean changeFloatingLicenseName(int floatId, String name);
    Boolean removeFloatingLicense(int floatId);
    Boolean resetFloatingLicense(int floatId);
    /*
     * Application on Host configuration.
     */
    /**
     * Adds an Application to a Host with specified path on a host.
     */
    Boolean addAppToHost(int hostId, int appId, String path, int hardlics, int priority);

    Boolean setAppPathOnHost(int hostId, int appId, String path);
    Boolean setAppHardLicsOnHost(int hostId, int appId, int hardlics);
    Boolean setAppPrioOnHost(int hostId, int appId, int priority);
    Boolean removeAppFromHost(int hostId, int appId);
    Boolean resetAppToHost(int hostId, int appId);
    /**
     * specificApps is an untyped array; fromId and toId name the source and target hosts.
     */
    Boolean cloneAppsFromHostToHost(int fromId, int toId, Object specificApps[]);
    Boolean cloneAllAppsFromHostToHost(int fromID, int toId);

    /*
     * addOS adds a new OS to the database below the given parent.
     * The optional argument DChdirCommand sets the command to change directory.
     */
    int addOS(String Name, int parentId);
    /**
     * DChdirCommand takes the form shown for changeOSChdirCommand, for example "cd ".
     */
    int addOS(String Name, int parentId, String DChdirCommand);

    /*
     * Allows adding an OS with a different path delimiter.
     */
    int addOS(String Name, int parentId, String DChdirCommand, String DUseDelimiter);

    /**
     * Allows same as other addOS methods but explicitly allows configuring the JobCanceler.
     * If this is not null, it must be an option for one of
     * {@link FIResourceManager#getJobCancelerImplementations() getJobCancelerImplementations}
     */
    int addOS(String Name, int parentId, String DChdirCommand, String DUseDelimiter, String JobCanceler);
    /**
     * changes the OS name
     */
    Boolean changeOSName(int osId, String newName);
    /**
     * removes an OS
     */
    Boolean removeOS(int osId);
    /**
     * changes the command that is used for changing to a directory.
     * For Example: "cd "
     */
    Boolean changeOSChdirCommand(int osId, String newDChdirCommand);
    Boolean changeOSPathDelimiter(int osId, String newDUseDelimiter);
    Boolean changeOSParent(int osId, int newParent);
    /**
     * Changes the class-name of the JobCanceler implementation.
     * jobCancelerName must be NULL or a return value of {@link FIResourceManager#getJobCancelerImplementations() getJobCancelerImplementations}
     */
    Boolean changeOSJobCanceler(int osId, String jobCancelerName);
    /**
     * Changes the OS of all hosts having the given OS.
     */    
    Boolean changeHostsOS(int osId, int newOSID);
    /**
     * changes the parent of all children of the given OS.
     */    
    Boolean changeOSParents(int osId, int newOSParentId);
    /**
     * Registers a new jobcanceler in the system and returns its name.
     */
    String addJobCanceler(int osId, String name, String defaultJobCancelerCode);
    /**
     * Tests the code specified for a JobCanceler
     */
    String testCanceler (String code, String osName);
    /*
     * Queries for the Web admin
     */
    Map<String,Object> getHostById(int hostId);
    Map<String,Object> getHostByName(String name);
    Object[] getHostsByOSParent(int osId);
    Object[] getHostsByOSParent(int osId, Boolean onlyActiveHosts);
    Object[] getHostsByOS(int osId);
    Object[] getHostsByApplication(int appId);
    Object[] getHostsByXSupport(Boolean supported);
    Object[] getHosts();
    Object[] getXHosts();
    Boolean hasDefaultXForward();
    Object[] getApplicationsByFloatId(int floatId);
    Map<String,Object> getApplicationById(int appId);
    Map<String,Object> getApplicationByName(String name);
    Object[] getApplications();
    Map<String,Object> getActiveApplications(int hostId);
    Map<String,Object> getActiveApplications();
    Map<String,Object> getFloatingLicenseForApp(int appId);
    int getNumberOfFloatingLicensesForApp(int appId);
    Map<String,Object> getApplicationInfoForHost(int appId, int hostId);
    Object[] getApplicationsByHost(int hostId);
    Object[] getFloatingLicenses();
    Map<String,Object> getFloatingLicense(int floatId);
    Object[] getOperatingSystems();
    Object[] getOperatingSystemsByParentId(int parentID);
    Object[] getOperatingSystemsByParentId(int parentID, Boolean onlyHostRelevantOSs);
    Map<String,Object> getOperatingSystemById(int osId);
    /**
     * Apart from null, only names returned here are valid JobCanceler values for addOS and
     * changeOSJobCanceler.
     */
    Object[] getJobCancelerImplementations();
    /**
     * Gets the currently saved code for said JobCanceler
     */
    String getCancelerCode(String className);
/*
 * User configuration section
 */
    Object[] getRoles ();
    int addUser(String name, String password, int roleId, String mail, Boolean ldapAuth);
    Boolean changeUserRole(int userId, int role);
    Boolean deleteUser(int userId);
    Boolean changeUserPass(int userId, String newPassword);
    Boolean changeUserEmail(int userId, String newEmailAddr);
    Object[] getUsers();
    Object[] getUsersByRole(int roleId);
    /**
     * This returns primitive boolean, so there is never a null result.
     */
    boolean checkAuth(String name, String password, boolean ldapAuth);
    Map<String,Object> getUser(int userId);
    Map<String,Object> getUserByName(String name);
    Boolean changeUserPassByName(String name, String oldPassword, String newPassword);
    Boolean setUserLdapRequired(int userId, Boolean active);

    /**
     * Runs the configured test executable on all active hosts
     * @param Id id of the test run
     * @param hostTimeout timeout for each host
     */
    Map<String,Object> startTestRunOnAllHosts(String Id, String hostTimeout);
    /**
     * Runs the test executable on the selected hosts
     * @param Id id of the test run
     * @param hostNamesString the names of the selected hosts
     * @param hostTimeout timeout for each host
     */
    Map<String,Object> startTestRunOnSelectedHosts(String Id, String hostNamesString, String hostTimeout);
    /**
     * Stops the currently running test run
     */
    boolean stopTestRunOnAllHosts();
    /**
     * Gets the results of a test run
     */
    Map<String,Object> getCurrentTestResults();
    byte[] loadConsoleOutput(String JobId);
    boolean clearTestResults();
    boolean hasLdapConfig();

}
