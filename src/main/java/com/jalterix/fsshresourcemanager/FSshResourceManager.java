/*
 * Implements the resource manager's remote interface by turning each call into work on a shared
 * FSshResourceManagerState or on the persistent configuration entities. Job, scheduling,
 * host-state and license-count calls are forwarded to the state object, which init must set before
 * any other call. Applications, operating systems, floating licenses, users and cancelers are
 * mostly edited here directly, through their entities' save, update and delete methods or through
 * short queries wrapped in an FHibernateUtil transaction. Lookups report an unknown id with an
 * empty map, an empty array, 0 or false rather than with null, and host results get extra keys
 * from the configuration's host manager and the state. The client address and host name come from
 * FSshResourceManagerServlet and are used for logging, for keying schedule blocks and for checking
 * host self-queries.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FCancelerCode;
import com.jalterix.fsshresourcemanager.config.FFloatingLicense;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;
import com.jalterix.fsshresourcemanager.config.FUserRole;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

/**
 * Apart from the unused debug flag, the only field is the state reference, so all job and host
 * bookkeeping lives in the shared state object. Any method that reaches mInternalState before init
 * has run fails with a NullPointerException.
 */
public class FSshResourceManager implements FIResourceManager, FIResourceManagerStateAccessor{
	
	private final boolean DEBUG = false;
	/**
	 * Assigned only by init. Nearly every method reads it, including helpers that fetch
	 * configuration, the RSA helper or the LDAP authenticator.
	 */
	private FSshResourceManagerState mInternalState = null;

	@Override
	public Map<String, byte[]> getPublicKey() {
		// Hands out the public key data of the RSA helper that the state returns, the same getter
		// addUser, changeUserPass and changeUserPassByName use for encrypting and decrypting
		// passwords.
		return mInternalState.getRSA().getPublicKeyMap();
	}
	@Override
	public Boolean blockSchedule() {
		// Without an argument the block is keyed to the requesting client's IP, read from the
		// servlet. The overload below blocks an address named by the caller. Both always answer
		// true, whatever the state does.
		FLogger.info("Received scheduling block command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		mInternalState.blockSchedule(FSshResourceManagerServlet.getClientIpAddress());
		return true;
	}

	@Override
	public Boolean blockSchedule(String address) {
		FLogger.info("Received scheduling block command for " + address, getClass());
		mInternalState.blockSchedule(address);
		return true;
	}
	@Override
	public Boolean globalScheduleBlock() {
		FLogger.info("Received global schedule block command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		// Global blocking and unblocking share one state method: true here blocks, and
		// globalScheduleUnblock passes false.
		mInternalState.blockScheduleGlobally(true);
		return true;
	}

	@Override
	public Boolean cancelJob(String jobID) 
    {
		return mInternalState.cancelJob(jobID);
    }
    
	@Override
	public Boolean killAllJobs() 
	{ 
		return mInternalState.killAllJobs();	
	}
	
	@Override
	public Boolean clearWaitingJobs() {
		return mInternalState.clearWaitingJobs();
	}
	@Override
	public int countCurrentRunningJobs() {
		return mInternalState.countRunningJobs(); 
	}
	@Override
	public int countCurrentWaitingJobs() {
		return mInternalState.countWaitingJobs();
	}
	@Override
	public int countCurrentFinishedJobs() {
		return mInternalState.countFinishedJobs();
	}

	@Override
	public boolean canPerformUpdate() {
		return mInternalState.canPerformUpdate();
	}

	@Override
	public boolean getUpdateLock() {
		return mInternalState.getUpdateLock();
	}

	@Override
	public int getJobState(String jobId, int taskIndex) {
		return mInternalState.getJobState(jobId, taskIndex);
	}
	@Override
	public int getMaxSimultaneousJobs() {
		// Read from the configuration's thread pool size, not from live state, so it reports
		// capacity rather than current load.
		return mInternalState.getConfiguration().getThreadPoolSize();
	}
	@Override
	public void init(FSshResourceManagerState state) {
		// Must run before any other method. A second call swaps the state that all later calls
		// use.
		mInternalState = state;
	}

	@Override
	public Map<String, Object> startJobv2(Map<String, Object> jobMap) {
		FLogger.info("Received start job command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		return mInternalState.startJob(jobMap);
	}

	@Override
	public Map<String, Object> endCaesesJob(String jobId) {
		return mInternalState.endCaesesJob(jobId);
	}

	@Override
	public Map<String, Object> checkCaesesAppConfig(Map<String, Object> job) {
		return mInternalState.checkCaesesAppConfig(job);
	}
	
	@Override
	public Boolean unblockSchedule() {
		FLogger.info("Received unblock scheduling command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		mInternalState.unblockSchedule(FSshResourceManagerServlet.getClientIpAddress());
		return true;
	}
	@Override
	public Boolean unblockSchedule(String address) {
		FLogger.info("Received unblock scheduling command for " + address, getClass());
		mInternalState.unblockSchedule(address);
		return true;
	}
	@Override
	public Boolean globalScheduleUnblock() {
		FLogger.info("Received unblock scheduling command from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		mInternalState.blockScheduleGlobally(false);
		return true;
	}
	/**
	 * Instruct the resource manager to set up an output file server
	 */
	@Override
	public Map<String, Object> requestOutputFileServerPort() 
	{
		FLogger.info("Received request for output file server", getClass());
		// A null job id with the flag set to true asks the state to set up a file server port.
		// requestOutputFiles below passes a real job id with false.
		return mInternalState.requestOutputFiles(null, true);
	}
	/**
	 * Notify the resource manager that a job is ready to have output transferred from
	 */
	@Override
	public Map<String, Object> requestOutputFiles(String jobId) 
	{
		FLogger.info("Received output file request for job: " + jobId + "; from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		return mInternalState.requestOutputFiles(jobId, false);
	}
	/**
	 * Confirms to the resource manager that the output files for a certain job were successfully transfered
	 * @param jobID The job in question
	 */
	@Override
	public Boolean confirmOutputFilesReceived(String jobID) 
	{
		FLogger.info("Received output file receive confirmation for job: " + jobID + "; from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		return mInternalState.confirmOutputFilesReceived(jobID);
	}
	

	/**
	 * Can return bytes/errors produced by the job so far
	 * @param jobId The job to return the output bytes for
	 * @return The output/error produced so far
	 */
	@Override
	public byte[] getJobOutput(String jobId) {
		// Rebuilds the whole combined stdout/stderr file in memory on every call, so each reply
		// holds all output from the start, not only the bytes added since the last call. An
		// unknown job, a job without a process task, a missing file and any open or read error all
		// yield an empty array, so callers cannot tell "no output yet" from a failure.
		FLogger.info("Received output request for job: " + jobId + "; from " + FSshResourceManagerServlet.getClientIpAddress(), getClass());
		
		FJob job = mInternalState.getJobById(jobId);
		if (job == null)
		{
			FLogger.warn("Received output file request for unknown job!", getClass());
			return "".getBytes();
		}
		// The task itself is not used after this, but a job without one is treated as having no
		// output at all.
		FProcessTask task = job.getProcessTask();
		if (task == null)
		{
			FLogger.error("Received output file request for a job with no process task!", getClass());
			return "".getBytes();
		}
		FileInputStream fis = null;
		// The redirect file lives in the job's temp directory, and the path is joined with a
		// literal '/' rather than the platform separator.
		File f = new File(job.getTempDir().getAbsoluteFile() + "/stdouterroroutput.redirect");
		if (!f.exists()) {
			FLogger.error("Requested output file not available yet!", getClass());
			return "".getBytes();
		}
		try {
			fis = new FileInputStream(f);
		} catch (IOException e) {
			FLogger.error("Error opening existing output file!", getClass());
			return "".getBytes();
		}
		// Copies in 1024-byte chunks until read returns -1 at end of stream. A 2500-byte file is
		// read as 1024, 1024 and 452 bytes.
		byte[] buf = new byte[1024];
		ByteArrayOutputStream ret = new ByteArrayOutputStream();
		int read = 0;
		try {
			while ((read = fis.read(buf)) >0) {
				ret.write(buf, 0, read);
			}
		} catch (IOException e) {
			e.printStackTrace();
			FLogger.error("Error reading from existing output file!", getClass());
			// On a read error the stream is closed with close errors ignored, and any bytes
			// already collected are dropped in favour of the empty reply.
			try {
				fis.close();
			} catch (IOException e1) {}
			return "".getBytes();
		}
		try {
			// A close error after a complete read is only logged, and the collected output is
			// still returned.
			fis.close();
		} catch (IOException e) {
			FLogger.error("Error closing the output file!", getClass());
			e.printStackTrace();
		}
		return ret.toByteArray();
	}

        /**
         * @param projectName Name of the project to publish to.
         * @param boundHostName Host name of the host the server should run on.
         * @param port Port to provide the service on.
         */
	@Override
	public String publishReportServer(String projectName, String boundHostName, int port) {
		return mInternalState.publishReportServer(projectName, boundHostName, port);
	}
	
        /**
         * @param serverId Id of the report server to deregister.
         */
	@Override
	public Boolean deregisterReportServer(String serverId) {
		return mInternalState.deregisterReportServer(serverId);
	}
	

	@Override
	public boolean checkAuth(String userName, String pass, boolean permanent) 
	{
		return mInternalState.checkAuth(userName, pass, permanent);
	}
	
	/**
	 * Retrieves a map object representing the current status of the resource manager.
	 */
	@Override
	public Map<String, Object> getState(String caller)
	{
		return mInternalState.getState(caller);

	}
	/**
	 * Retrieves a map object representing the current scheduler state of the resource manager.
	 */
	@Override
	public Map<String, Object> getSchedulerState()
	{
		return mInternalState.getSchedulerState();

	}
	/**
	 * Retrieves a map object representing the current user state of the resource manager.
	 */
	@Override
	public Map<String, Object> getUserState()
	{
		return mInternalState.getUserState();

	}
	/**
	 * Retrieves a map object representing the current application state of the resource manager.
	 */
	@Override
	public Map<String, Object> getAppState()
	{
		return mInternalState.getAppState();

	}
	/**
	 * Retrieves a map object representing the current host state of the resource manager.
	 */
	@Override
	public Map<String, Object> getHostState()
	{
		return mInternalState.getHostState();

	}
	
	/**
	 * Retrieves a map object representing the current job state of the resource manager.
	 */
	@Override
	public Map<String, Object> getJobState(String caller)
	{
		// Forwards to the paged variant with a limit of -1; what that value means is decided by
		// the state's getJobState.
		return getJobState(-1, caller);
	}

	/**
	 * Retrieves a map object representing the current job state of the resource manager.
	 */
	@Override
	public Map<String, Object> getJobState(int limit, String caller)
	{
		return mInternalState.getJobState(limit, caller);
	}
	/**
	 * Retrieves a map object representing the finished jobs of the resource manager.
	 * @param limit		limit page size
	 * @param page		the number of the requested page
	 */
	@Override
	public Map<String, Object> getFinishedJobState(int limit, int page, String caller) {
		return mInternalState.getFinishedJobState(limit, page, caller);
	}
	
	@Override
	public Map<String, Object> getRunningJobState(int limit, int page, String caller) {
		return mInternalState.getRunningJobState(limit, page, caller);
	}
	
	@Override
	public Map<String, Object> getWaitingJobState(int limit, int page, String caller) {
		return mInternalState.getWaitingJobState(limit, page, caller);
	}
	
	
	/**
	 * Deletes all finished jobs.
	 */
	@Override
	public Boolean clearFinishedJobs()
	{
		return mInternalState.clearFinishedJobs();
	}
	/**
	 * Deletes a single finished job.
	 * @param jobId the job to remove
	 */
	@Override
	public Boolean removeFinishedJob(String jobId)
	{
		return mInternalState.removeFinishedJob(jobId);
	}
	@Override
	public int getFloatingLicNumberForApp(int appId) {
		return mInternalState.getFloatingLicNumberForApp(appId);
	}	
	@Override
	public Boolean useFloatingLicsOfApp(int appId, int amount){
		return mInternalState.useFloatingLicsOfApp(appId, amount); 
	}
	@Override
	public Boolean releaseFloatingLicsOfApp(int appId, int amount){
		return mInternalState.releaseFloatingLicsOfApp(appId, amount); 
	}
	
	
	
	@SuppressWarnings("unused")
	private void print(String string) {
		FLogger.debug(string, getClass());		
	}

	
	@Override
	public Boolean cleanUp() {
			return mInternalState.cleanUp();
	}

	
	@Override
	public Boolean addAppToHost(int hostId, int appId, String pathToExe,
			int numberOfHardLics, int prio) {
		
		FLogger.info("Adding app " + appId + " to host " + hostId, getClass());
		return mInternalState.addAppToHost(hostId, appId, pathToExe, numberOfHardLics, prio);
		
	}

	@Override
	public int addApplication(String appName, int requiredLicenses, int requiredProcessors, String description, Boolean needsX) {
		FLogger.info("Adding application " + appName, getClass());
		FApplication app = new FApplication(appName, requiredLicenses, requiredProcessors, description, needsX);
		app.save();
		return app.getId();
	}

	@Override
	public int addHost(String hostName, int numberOfProcessors, int mbMemory, int osId, Boolean isActive, Boolean supportsX) {
		// The addHost overloads fill in defaults step by step: an empty temp dir, an empty SFTP
		// root, SSH port 22 and X port "6000". For example, addHost("n1", 8, 16000, 2, true,
		// false) ends as addHost("n1", 22, 8, 16000, 2, "", "", true, false, "6000").
		return addHost(hostName, numberOfProcessors, mbMemory, osId, "", isActive, supportsX);
	}
	@Override
	public int addHost(String hostName, int numberOfProcessors, int mbMemory, int osId, String tempDir, Boolean isActive, Boolean supportsX) {
		return addHost(hostName, numberOfProcessors, mbMemory, osId, tempDir, "", isActive, supportsX);
	}
	@Override
	public int addHost(String hostName, int numberOfProcessors, int mbMemory, int osId, String tempDir, String sftpRoot, Boolean isActive, Boolean supportsX) {
		return addHost(hostName, 22, numberOfProcessors, mbMemory, osId, tempDir, sftpRoot, isActive, supportsX, "6000");
	}
	@Override
	public int addHost(String hostName, int port, int numberOfProcessors, int mbMemory, int osId, String tempDir, String sftpRoot, Boolean isActive, Boolean supportsX, String xPort) {
		FLogger.info("Adding host " + hostName, getClass());
		// Only the full overload logs and reaches the state, which creates the host.
		return mInternalState.addHost(hostName, port, numberOfProcessors, mbMemory, osId, tempDir, sftpRoot, isActive, supportsX, xPort);
	}
	@Override
	public Boolean addHostToKnownHosts(int hostId, String hostName, String type, String fingerPrint) {
		FLogger.info("Trying to add host " + hostId + " to known hosts", getClass());
		// The id must match a stored host. The host name passed on to the state is the one
		// received in the call, not the stored name, and both are logged so a mismatch is visible.
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.warn("Trying to add unknown host to known hosts!", getClass());
			return false;
		}
		FLogger.info("Stored hostname: " + host.getHostName() + "; received: " + hostName + ", type = " + type + ", fingerprint: " + fingerPrint, getClass());
		return mInternalState.addHostToKnownHosts(host, hostName, type, fingerPrint);
	}
	
	@Override
	public Map<String, Object> getHostInfo(int hostId) {		
		FLogger.info("Received host info request for host " + hostId, getClass());
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.warn("Trying to add unknown host to known hosts!", getClass());
			return new HashMap<String, Object>();
		}
		return mInternalState.getHostInfo(host);
	}
	
	@Override
	public Boolean checkHostKnown(int hostId) {
		FLogger.info("Requested known host status for host " + hostId, getClass());
		// An unknown host id gives false, the same answer as a known host that is not in the known
		// hosts.
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.warn("Trying to check if an unknown host is known!", getClass());
			return false;
		}
		return mInternalState.isHostKnown(host);
	}
	
	@Override
	public Boolean removeHostFromKnownHosts(int hostId) {
		FLogger.info("Received request to remove host " + hostId + " from known hosts", getClass());
		return mInternalState.removeHostFromKnownHosts(hostId);
	}
	
	@Override
	public int addOS(String name, int parentOsId) {
		return addOS(name, parentOsId, "");
	}
	@Override
	public int addOS(String name, int parentOsId, String chdirCommand) {
		return addOS(name, parentOsId, chdirCommand, "/");
	}
	@Override
	public int addOS(String name, int parentOsId, String chdirCommand, String pathDelimiter) {
		return addOS(name, parentOsId, chdirCommand, pathDelimiter, "");
	}
	@Override
	public int addOS(String name,  int parentOsId, String chdirCommand, String pathDelimiter, String cancelerClass) {
		FLogger.info("Adding operating system: " + name, getClass());
		// Built directly from the arguments. The chained addOS overloads default chdirCommand and
		// cancelerClass to "" and pathDelimiter to "/".
		FOperatingSystem os = new FOperatingSystem(name, parentOsId, chdirCommand, pathDelimiter, cancelerClass);
		// Ids of zero or below mean no parent and skip inheritance. A positive id must name an
		// existing OS, otherwise the parent is reset to 0 and the OS is still saved.
		if (parentOsId > 0) {
			FOperatingSystem parent = FOperatingSystem.getOperatingSystem(parentOsId);
			if (parent != null) {
				// Only empty settings are taken from the parent. With addOS("x", 3), chdirCommand
				// and cancelerClass are "" and are copied from OS 3, while pathDelimiter is "/"
				// and so keeps its own value.
				if (os.getChdirCommand().isEmpty()) os.setChdirCommand(parent.getChdirCommand());
				if (os.getPathDelimiter().isEmpty()) os.setPathDelimiter(parent.getPathDelimiter());
				if (os.getCancelerClassName().isEmpty()) os.setCancelerClassName(parent.getCancelerClassName());
			}
			else {
				FLogger.warn("Trying to add an OS with unknown parent, setting parent to 0", getClass());
				os.setParentId(0);
			}
		}
		os.save();
		return os.getId();
	}
	@Override
	public Boolean changeFloatingLicenseName(int floatId, String name) {
		FLogger.info("Changing name of floating license " + floatId + " to " + name, getClass());
		// Renaming is done on the entity here, while changing the license count is left to the
		// state below.
		FFloatingLicense fLic = FFloatingLicense.getFloatingLicense(floatId);
		if (fLic == null) {
			FLogger.error("Unknown floating license id", getClass());
			return false;
		}
		fLic.setName(name);
		return fLic.update();
	}
	@Override
	public Boolean changeFloatingLicenseNumber(int floatId, int number) {
		FLogger.info("Changing number of floating license " + floatId + " to " + number, getClass());
		return mInternalState.changeFloatingLicenseNumber(floatId, number);
	}
	@Override
	public Boolean changeHostsOS(int oldOSId, int newOSId) {
		FLogger.info("Changing operating systems of all hosts running " + oldOSId + " to " + newOSId, getClass());
		return mInternalState.changeHostsOS(oldOSId, newOSId);
	}
	
	@Override
	public Boolean changeOSParents(int oldParentId, int newParentId) {
		FLogger.info("Changing operating systems parents from " + oldParentId + " to " + newParentId, getClass());
		// Both ids must name existing operating systems, or nothing changes and false is returned.
		FOperatingSystem old = FOperatingSystem.getOperatingSystem(oldParentId);
		if (old == null) return false;
		FOperatingSystem n = FOperatingSystem.getOperatingSystem(newParentId);
		if (n == null) return false;
		// The list load and all reparenting updates run inside one transaction on the shared
		// FHibernateUtil instance, which is committed at the end.
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return false;
		}
		List<FOperatingSystem> oss = FOperatingSystem.getOperatingSystems();
		if (oss == null) {
			FLogger.error("A database error occured", getClass());
			FHibernateUtil.instance().commit();
			return false;
		}
		Iterator<FOperatingSystem> it = oss.iterator();
		while (it.hasNext()) {
			FOperatingSystem os = it.next();
			// Moves every direct child of the old parent to the new one, except the new parent
			// itself, so it never becomes its own parent. If OS 5 and OS 7 both have parent 2,
			// changeOSParents(2, 7) moves 5 under 7 and leaves 7 under 2.
			if (os.getParentId() == oldParentId && os.getId() != newParentId) {
				os.setParentId(newParentId);
				os.update();
			}
		}
		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		return true;
	}
	
	@Override
	public Boolean changeOSChdirCommand(int osId, String chdirCommand) {
		FLogger.info("Changing change dir command of operating system " + osId + " to " + chdirCommand, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to set the name of an unknown operating system", getClass());			
			return false;
		}
		os.setChdirCommand(chdirCommand);
		return os.update();
	}
	
	@Override
	public Boolean changeOSPathDelimiter(int osId, String pathDelimiter)
	{
		FLogger.info("Changing path delimiter of operating system " + osId + " to " + pathDelimiter, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to set the name of an unknown operating system", getClass());			
			return false;
		}
		os.setPathDelimiter(pathDelimiter);
		return os.update();
	}
	
	@Override
	public Boolean changeOSName(int osId, String newName) {
		FLogger.info("Changing name of operating system " + osId + " to " + newName, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to set the name of an unknown operating system", getClass());			
			return false;
		}
		os.setName(newName);
		return os.update();
	}
	@Override
	public Boolean changeOSParent(int osId, int parentOsId) {
		FLogger.info("Changing parent of operating system " + osId + " to " + parentOsId, getClass());
		// A parent id of zero or below is allowed without a matching OS and makes this OS a root.
		// A positive id must exist.
		FOperatingSystem parent = FOperatingSystem.getOperatingSystem(parentOsId);
		if ((parentOsId > 0) && (parent == null)) {
			FLogger.error("Trying to set Parent OS of " + osId+ " to an unknown OS ( " + parentOsId + " )", getClass());			
			return false;
		}		
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to set the parent OS of an unknown operating system", getClass());			
			return false;
		}
		// Walks up from the proposed parent through its ancestors, and the move is refused if the
		// walk reaches this OS, since that would make it its own ancestor. With OS 1 under OS 2,
		// changeOSParent(2, 1) starts at 1, goes to its parent 2, matches and returns false.
		FOperatingSystem curP = parent;
		while (curP != null) {			
			if (curP.getId() == os.getId()) {
				FLogger.error("Recursion detected: Trying to recursively assign OS parent", getClass());
				return false;
			}
			// The walk ends when a parent id resolves to no OS.
			curP = FOperatingSystem.getOperatingSystem(curP.getParentId());			
		}
		os.setParentId(parentOsId);
		if (parent != null) {
			// Unlike addOS, only the chdir command and path delimiter are inherited here, and only
			// while empty; the canceler class name is left as it is.
			if (os.getChdirCommand().isEmpty()) os.setChdirCommand(parent.getChdirCommand());
			if (os.getPathDelimiter().isEmpty()) os.setPathDelimiter(parent.getPathDelimiter());
		}
		return os.update();
	}

	@Override
	public Boolean changeOSJobCanceler(int osId, String className) {
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to set the canceler class of an unknown operating system", getClass());			
			return false;
		}
		os.setCancelerClassName(className);
		FLogger.info("Setting job canceler class of os " + os.getName() + " to " + className, getClass());
		return os.update();
	}
	
	@Override
	public String addJobCanceler(int osId, String code, String className) {
		FCancelerCode cc = new FCancelerCode(code, className);
		// Compiling the submitted code is the test of validity: a null class means compilation
		// failed, and the compiler's last error is returned with "failed: ".
		Class<?> cancelerClass = cc.getCancelerClass();
		if (cancelerClass != null) {
			// A stored canceler with the same class name is deleted before the new one is saved,
			// so at most one stored entry per name is kept here. If that delete fails, nothing new
			// is saved.
			FCancelerCode oldCC = FCancelerCode.getCanceler(className);
			if (oldCC != null)
				if (!oldCC.delete()) {
					String message = "Canceler class succesfully compiled, but failed to delete the existing canceler class with the same name";
					FLogger.warn(message, getClass());
					return "failed: " + message;					
				}
			if (!cc.save()) {
				FLogger.warn("A database error occured when trying to save the new job canceler class", getClass());
				return "failed";
			} else {
				// Once saved, the compiled class is put into the static canceler map shared
				// through FSshResourceManagerState, so it is registered even when assigning it to
				// the OS then fails.
				FSshResourceManagerState.sCancelers.put(className, cancelerClass);
				FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
				if (os != null) {
					os.setCancelerClassName(className);
					FLogger.info("Setting canceler class of operating system: " + os.getName() + " to " + className , getClass());
					// "partial success" means the canceler is stored and registered but no OS was
					// changed, either because the OS id is unknown or because its update failed.
					if (!os.update()) {
						FLogger.warn("New canceler was added, but the operating system failed to update", getClass());
						return "partial success";
					} else {
						return "success";
					}
				} else {
					FLogger.warn("New canceler was added, but the operating system is invalid", getClass());
					return "partial success";
				}
			}
		} else {
			FLogger.error("New canceler could not be compiled", getClass());
			return "failed: " + cc.getLastError();
		}
	}
	
	@Override
	public String testCanceler(String code, String className) {
		FCancelerCode cc = new FCancelerCode(code, className);
		// Compiles only, to report errors. Nothing is saved or registered, and no OS is touched.
		Class<?> c = cc.getCancelerClass();
		if (c == null) {
			FLogger.error("New canceler could not be compiled", getClass());
			return "failed: " + cc.getLastError();
		}
		return "success";
	}
	
	@Override
	public Boolean cloneAllAppsFromHostToHost(int from, int to) {
		FLogger.info("Cloning all apps from host " + from + " to host " + to, getClass());
		return mInternalState.cloneAllAppsFromHostToHost(from, to);
	}
	
	@Override
	public Boolean cloneAppsFromHostToHost(int from, int to, Object[] appIds) {
		FLogger.info("Cloning selected applications from host " + from + " to host " + to, getClass());
		return mInternalState.cloneAppsFromHostToHost(from, to, appIds);
	}
	
	@Override
	public Boolean commit() {
		FLogger.info("Commiting database transaction", getClass());
		// startTransaction, commit and rollback let a remote caller control the same
		// FHibernateUtil singleton that the query methods in this class start and commit on their
		// own.
		return FHibernateUtil.instance().commit();
	}
	
	
	@Override
	public Map<String, Object> getApplicationById(int appId) {
		FLogger.info("Getting application " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			return new HashMap<String,Object>();
		} else {
			return app.toMap();
		}
	}
	
	@Override
	public Map<String, Object> getApplicationByName(String name){
		FLogger.info("Getting application " + name, getClass());
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return new HashMap<String, Object>();
		}
		// A missing session rolls back the transaction just opened, so the failed lookup leaves no
		// transaction open.
		Session session = FHibernateUtil.instance().getSession();
		if (session == null) {
			FLogger.error("A database error occured could not create session", getClass());
			FHibernateUtil.instance().rollBack();
			return new HashMap<String, Object>();
		}
		// The single positional parameter binds the name. uniqueResult returns null when nothing
		// matches and throws when more than one row matches.
		FApplication app = (FApplication) session.createQuery("from FApplication as app where name=?").setString(0, name).uniqueResult();
		// The transaction is committed before the result is used. A failed commit is only logged,
		// and any application found is still returned.
		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		if (app == null) {
			FLogger.error("No application with name: " + name + " found", getClass());
			return new HashMap<String, Object>();
		} else {
			return app.toMap();
		}
	}
	
	@Override
	public Map<String, Object> getApplicationInfoForHost(int appId, int hostId) {
		FLogger.info("Getting application info for app " + appId + " on host " + hostId, getClass());
		FApplication app = FApplication.getApplication(appId);
		FHost host = FHost.getHost(hostId);
		// An empty map comes back both when either id is unknown and when the two exist but the
		// application is not set up on that host.
		if ((app != null) && (host != null)) {
			FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host, app);
			
			if (appInfo == null) {
				FLogger.error("No application info found for: " + appId + " on host " + hostId, getClass());
				return new HashMap<String, Object>();
			}
			return appInfo.toMap();
		} else {
			return new HashMap<String, Object>();
		}
	}
	
	@Override
	public Object[] getApplications() {
		FLogger.info("Retrieving application list", getClass());
		List<FApplication> list  = FApplication.getApplications();
		// The array keeps the order of the entity list, one toMap result per application.
		Object[] ret = new Object[list.size()];
		Iterator<FApplication> it = list.iterator();
		int i = 0;
		while (it.hasNext()) {
			ret[i] = it.next().toMap();
			i++;
		}
		
		return ret;
	}
	
	@Override
	public Map<String, Object> getActiveApplications() 
	{
		return getActiveApplications(1);
	}
	
	@Override
	public Map<String, Object> getActiveApplications(int withAuth) {
		FLogger.info("Retrieving list of active applications", getClass());
		List<FApplication> list  = FApplication.getApplications();
		List<Object> apps = new ArrayList<Object>();
		FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
		boolean skippedApps = false;

		// The state chooses which applications count as active and whether any were held back. A
		// withAuth of 0 becomes false, any other value true.
		Map<String, Object> activeApps = mInternalState.getActiveApplications(withAuth != 0);
		// The state's map must contain HasMore, since a null would fail to unbox into the boolean.
		skippedApps = (Boolean) activeApps.get("HasMore");
		list = (List) activeApps.get("apps");

		Iterator<FApplication> appIt = list.iterator();
		while (appIt.hasNext()) 
		{
			FApplication app = appIt.next();
			apps.add(app.toMap());
		}
		if (apps.isEmpty()) FLogger.warn("No active applications!", getClass());
		
		Map<String, Object> ret = new HashMap<String, Object>();
		ret.put("Apps", apps.toArray());
		ret.put("HasMore", skippedApps);
		// The reply keys are Apps (an array of application maps), HasMore, the fixed ConfigAddress
		// "internal" and HasMail.
		ret.put("ConfigAddress", "internal");
		Boolean hasMail = false;
		if (config.getMailer() != null)
		{
			// HasMail is true when a mailer is configured and either it has a default recipient or
			// the authenticated user has a non-empty email. An empty current user name skips the
			// user lookup, and without a mailer the answer is always false.
			if (config.getMailer().hasDefaultMailToAddress())
			{
				hasMail = true;
			}
			else if (!FSshAuthHandler.getCurrentUser().isEmpty())
			{
				FUser user = FUser.getUserByName(FSshAuthHandler.getCurrentUser());
				if (user != null)
				{
					if(!user.getEmail().isEmpty())
					{
						hasMail = true;
					}
				}
			}
		}
		ret.put("HasMail", hasMail);
		return ret;
	}

	
	@Override
	public Object[] getApplicationsByHost(int hostId) {
		FLogger.info("Getting all applications installed on host " + hostId, getClass());
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.error("Trying to get applications for unknown hostId: " + hostId, getClass());
			return new Object[0]; 
		} else {
			// Each application map gets this host's own pathToExe, numberOfHardLics and prio.
			// Mappings whose application no longer resolves are skipped.
			List<FApplicationInfo> list = FApplicationInfo.getHostToApplicationMappingsByHost(host);
			Iterator<FApplicationInfo> it = list.iterator();
			List<Object> apps = new ArrayList<Object>();
			while (it.hasNext()) {
				FApplicationInfo cur = it.next();
				if (cur.getApp() != null) {
					Map<String, Object> app = cur.getApp().toMap();
					app.put("pathToExe", cur.getPath());
					app.put("numberOfHardLics", cur.getNumberOfHardLics());
					app.put("prio", cur.getPriority());
					apps.add(app);
				}
			}
			return apps.toArray();
		}
	}
	
	@Override
	public Map<String, Object> getFloatingLicense(int floatId) {
		FLogger.info("Getting floating license " + floatId, getClass());
		FFloatingLicense fLic = FFloatingLicense.getFloatingLicense(floatId);
		if (fLic == null) {
			FLogger.error("Trying to get floating license with unknown id", getClass());
			return new HashMap<String, Object>();
		} else {
			return fLic.toMap();
		}
	}
	
	@Override
	public Map<String, Object> getFloatingLicenseForApp(int appId) {
		FLogger.info("Getting floating license for application " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			FLogger.error("Trying to get floating lic for an unknown app", getClass());
			return new HashMap<String, Object>();
		} else if (app.getFloat() == null) {
			FLogger.error("App " + appId + " has no floating license", getClass());
			return new HashMap<String, Object>();
		} else {
			FFloatingLicense fLic = app.getFloat();
			if (fLic == null) {
				FLogger.error("Application " + appId + " has an invalid floatingLicenseId set", getClass());
				return new HashMap<String, Object>();
			}
			return fLic.toMap();
		}
	}
	
	@Override
	public Object[] getFloatingLicenses() {
		FLogger.info("Getting all floating licenses", getClass());
		List<FFloatingLicense> list = FFloatingLicense.getFloatingLicenses();
		Iterator<FFloatingLicense> it = list.iterator();
		Object[] ret = new Object[list.size()];
		int i = 0;		
		while (it.hasNext()) {
			ret[i] = it.next().toMap();
			i++; 
		}
		return ret;	 
	}
	
	@Override
	public Map<String, Object> getHostById(int hostId) {
		FLogger.info("Getting host " + hostId, getClass());
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.error("Trying to get an unknown host", getClass());
			return new HashMap<String, Object>();
		} else {
			Map<String, Object> map = host.toMap();
			FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
			// Host maps are enriched in the same way here, in getHostByName,
			// getHostsByApplication, getHostsByOS and getHostsByOSParent: autoDeactivated and
			// deactivationReason from the configuration's host manager, with an empty reason when
			// the host is not auto-deactivated.
			if (config.getHostManager().isHostAutoDeactivated(host))
			{
				map.put("autoDeactivated", true);
				map.put("deactivationReason", config.getHostManager().getDeactivationReason(host));
			}
			else
			{
				map.put("autoDeactivated", false);
				map.put("deactivationReason", "");
			}
			// inUse comes from the state's live view of the host, not from the stored entity.
			map.put("inUse", mInternalState.isHostUsed(hostId));
			return map;
		}
	}
	
	@Override
	public Map<String, Object> getHostByName(String hostName) {
		FLogger.info("Getting host " + hostName, getClass());
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return new HashMap<String, Object>();
		}
		Session session = FHibernateUtil.instance().getSession();
		if (session == null) {
			FLogger.error("A database error occured could not create session", getClass());
			FHibernateUtil.instance().rollBack();
			return new HashMap<String, Object>();
		}
		// Exact match on the stored hostName through the query's single positional parameter;
		// uniqueResult throws if two hosts share a name.
		FHost host = (FHost) session.createQuery("from FHost as host where hostName=?").setString(0, hostName).uniqueResult();
		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		if (host == null) {
			FLogger.error("No application with name: " + hostName + " found", getClass());
			return new HashMap<String, Object>();
		}
		else {
			Map<String, Object> map = host.toMap();
			FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
			if (config.getHostManager().isHostAutoDeactivated(host))
			{
				map.put("autoDeactivated", true);
				map.put("deactivationReason", config.getHostManager().getDeactivationReason(host));
			}
			else
			{
				map.put("autoDeactivated", false);
				map.put("deactivationReason", "");
			}
			map.put("inUse", mInternalState.isHostUsed(host.getId()));
			return map;
		}
	}
	
	@Override
	public Object[] getHosts() {
		FLogger.info("Getting all hosts", getClass());
		return mInternalState.getHosts();
	}
	
	@Override
	public Object[] getXHosts() {
		return getHostsByXSupport(true);
	}

	@Override
	public Boolean hasDefaultXForward() {
		// True only when the state has a non-null, non-empty X server name. setAppXHost checks the
		// same condition before letting an application fall back to it.
		if((mInternalState.getXServerName() == null) || mInternalState.getXServerName().isEmpty()) return false;
		else return true;
	}
	
	@Override
	public Object[] getHostsByApplication(int appId) {
		FLogger.info("Getting all hosts running application " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			FLogger.error("Trying to get hosts for unknown appId: " + appId, getClass());
			return new Object[0];
		}
		// Each host map also gets this application's path, hard license count and priority on that
		// host. Mappings whose host no longer resolves are skipped.
		List<FApplicationInfo> list = FApplicationInfo.getHostToApplicationMappingsByApp(app);
		List<Object> hosts  = new ArrayList<Object>();
		Iterator<FApplicationInfo> it  = list.iterator();
		FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
		while (it.hasNext()) {
			FApplicationInfo cur = it.next();
			if (cur.getHost() != null) {
				FHost host = cur.getHost();
				Map<String, Object> hostMap = host.toMap();
				if (config.getHostManager().isHostAutoDeactivated(host))
				{
					hostMap.put("autoDeactivated", true);
					hostMap.put("deactivationReason", config.getHostManager().getDeactivationReason(host));
				}
				else
				{
					hostMap.put("autoDeactivated", false);
					hostMap.put("deactivationReason", "");
				}
				hostMap.put("inUse", mInternalState.isHostUsed(host.getId()));
				hostMap.put("pathToExe", cur.getPath());
				hostMap.put("numberOfHardLics", cur.getNumberOfHardLics());
				hostMap.put("prio", cur.getPriority());
				hosts.add(hostMap); 
			}
		}
		return hosts.toArray();
	}
	
	@Override
	public Object[] getHostsByOS(int osId) {
		FLogger.info("Getting all hosts running operating system " + osId, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to get hosts running an unknown operating system", getClass());
			return new Object[0];
		}
		// Only hosts whose OS is exactly this one are returned; children of this OS are covered by
		// getHostsByOSParent.
		List<FHost> list = FHost.getHostsByOs(os);
		Iterator<FHost> it = list.iterator();
		List<Object> ret = new ArrayList<Object>();
		FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
		while (it.hasNext()) {
			FHost host = it.next();
			Map<String, Object> hostMap = host.toMap();
			if (config.getHostManager().isHostAutoDeactivated(host))
			{
				hostMap.put("autoDeactivated", true);
				hostMap.put("deactivationReason", config.getHostManager().getDeactivationReason(host));
			}
			else
			{
				hostMap.put("autoDeactivated", false);
				hostMap.put("deactivationReason", "");
			}
			hostMap.put("inUse", mInternalState.isHostUsed(host.getId()));
			ret.add(hostMap);
		}
		return ret.toArray();
	}
	
	@Override
	public Object[] getHostsByOSParent(int parentOsId) {
		return getHostsByOSParent(parentOsId, false);
	}
	@Override
	public Object[] getHostsByOSParent(int parentOsId, Boolean recursive) {
		FLogger.info("Getting all hosts running an operating system with parent " + parentOsId, getClass());
		List<Integer> osIds = new ArrayList<Integer>();
		// The parent's own id is always in the set. Without recursion only hosts on exactly that
		// OS match, not hosts on its children.
		osIds.add(parentOsId);
		// With recursion, every descendant is added. For OS 1 with child 2 and grandchild 3, the
		// set becomes [1, 2, 3].
		if (recursive) getParentOsIdsRecursive(osIds, parentOsId);
		List<FHost> list = FHost.getHosts();
		Iterator<FHost> it = list.iterator();
		List<Object> ret = new ArrayList<Object>();
		FSshResourceManagerConfiguration config = mInternalState.getConfiguration();
		while (it.hasNext()) {
			FHost host = it.next();
			// Hosts without an OS are skipped. Every stored host is checked against the id set, so
			// the cost grows with the number of hosts.
			if ((host.getOs() != null) && (osIds.contains(host.getOs().getId()))) {
				Map<String, Object> hostMap = host.toMap();
				if (config.getHostManager().isHostAutoDeactivated(host))
				{
					hostMap.put("autoDeactivated", true);
					hostMap.put("deactivationReason", config.getHostManager().getDeactivationReason(host));
				}
				else
				{
					hostMap.put("autoDeactivated", false);
					hostMap.put("deactivationReason", "");
				}
				hostMap.put("inUse", mInternalState.isHostUsed(host.getId()));
				ret.add(hostMap);
			}
		}
		return ret.toArray();
	}
	// Adds the ids of all descendants of the given operating system to the list
	private void getParentOsIdsRecursive(List<Integer> list, int parentOsId) {
		// The full OS list is loaded again at every level of recursion. A null list stops that
		// branch quietly.
		List<FOperatingSystem> all = FOperatingSystem.getOperatingSystems();
		if (all == null) return;
		for (FOperatingSystem os : all) {
			// The contains check stops endless recursion when parent links form a loop, and keeps
			// an id from being added twice.
			if (os.getParentId() == parentOsId && !list.contains(os.getId())) {
				list.add(os.getId());
				getParentOsIdsRecursive(list, os.getId());
			}
		}
	}
	
	@Override
	public Object[] getHostsByXSupport(Boolean supportsX) {
		FLogger.info("Getting all hosts with X support = " + supportsX, getClass());
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return new Object[0];
		}
		Session session = FHibernateUtil.instance().getSession();
		if (session == null) {
			FLogger.error("A database error occured could not create session", getClass());
			FHibernateUtil.instance().rollBack();
			return new Object[0];
		}
		@SuppressWarnings("unchecked")
		List<FHost> host = (List<FHost>) session.createQuery("from FHost where supportsX=?").setBoolean(0, supportsX).list();
		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		if (host == null) {
			FLogger.info("No host with supportsX==" + supportsX.toString() + " found", getClass());
			return new Object[0];
		} else {
			Object[] ret = new Object[host.size()];
			Iterator<FHost> it = host.iterator();
			int i = 0;
			while (it.hasNext()) {
				ret[i] = it.next().toMap();
				i++;
			}
			return ret;
		}
	}	
	
	@Override
	public Boolean setHostXPort(int hostId, String port) {
		return mInternalState.setHostXPort(hostId, port);
	}
	
	@Override
	public int getNumberOfFloatingLicensesForApp(int appId) {
		FLogger.info("Getting the number of floating licenses for application " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			FLogger.error("Trying to get number of floating licenses for unknown app", getClass());
			// 0 stands both for an unknown application and for one without a floating license, so
			// a license sized 0 looks the same as none.
			return 0;
		}
		else if (app.getFloat() == null) return 0;
		else {
			FFloatingLicense fLic = app.getFloat();
			return fLic.getNumber();
		}
	}
	
	@Override
	public Map<String, Object> getOperatingSystemById(int osId) {
		FLogger.info("Getting operating system " + osId, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to get unknown operating system", getClass());
			return new HashMap<String, Object>();
		} else {
			return os.toMap();
		}
	}
	
	@Override
	public Object[] getOperatingSystems() {
		FLogger.info("Getting all operating systems", getClass());
		List<FOperatingSystem> list = FOperatingSystem.getOperatingSystems();		
		Object[] ret = new Object[list.size()];
		Iterator<FOperatingSystem> it = list.iterator();
		int i=0;
		while (it.hasNext()) {
			ret[i] = it.next().toMap();
			i++;
		}
		return ret;
	}

	@Override
	public Object[] getJobCancelerImplementations() {
		// Lists the class names registered in the static canceler map, which addJobCanceler also
		// adds to, not the code stored in the database.
		Map<String, Class<?>> cancelers = FSshResourceManagerState.getCancelers();
		if ((cancelers == null) || (cancelers.isEmpty()))
			return new Object[0];
		Iterator<String> it = cancelers.keySet().iterator();
		Object[] ret = new Object[cancelers.keySet().size()];
		int i = 0;
		while (it.hasNext()) {
			ret[i] = it.next();
			i++;
		}
		return ret;
	}
	
	@Override
	public String getCancelerCode(String className) {
		// An empty string means no stored code for that class name.
		FCancelerCode code = FCancelerCode.getCanceler(className);
		if (code == null)
			return "";
		else
			return code.getCode();
	}
	
	@Override
	public Object[] getOperatingSystemsByParentId(int parentOsId) {
		return getOperatingSystemsByParentId(parentOsId, false); 
	}
	
	@Override
	public Object[] getOperatingSystemsByParentId(int parentOsId, Boolean recursive) {
		FLogger.info("Getting all operating systems with parent " + parentOsId, getClass());
		List<Integer> parentIds = new ArrayList<Integer>();
		// The parent itself comes first in the id list, so the result always holds the parent's
		// own map when it exists. Without recursion that is the only entry, and children are not
		// included.
		parentIds.add(parentOsId);
		if (recursive) getParentOsIdsRecursive(parentIds, parentOsId);
		List<Object> oss = new ArrayList<Object>();		
		Iterator<Integer> it = parentIds.iterator();
		while (it.hasNext()) {
			// Ids that no longer resolve are skipped, so the array may be shorter than the id
			// list.
			FOperatingSystem os = FOperatingSystem.getOperatingSystem(it.next());
			if (os == null) continue;
			oss.add(os.toMap());
		}
		return oss.toArray();
	}

	@Override
	public Boolean removeAppFromHost(int hostId, int appId) {
		FLogger.info("Removing application " + appId + " from host " + hostId, getClass());
		return mInternalState.removeAppFromHost(hostId, appId);
	}
	
	@Override
	public Boolean removeApplication(int appId) {
		FLogger.info("Deleting application " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) {
			FLogger.error("Trying to delete unknown application", getClass());
			return false;
		}
		// Deletion is refused with false while any running job's application info points at this
		// application. Jobs without application info are ignored.
		List<FJob> runningJobs = mInternalState.getRunningJobs();
		Iterator<FJob> jobIt = runningJobs.iterator();
		while (jobIt.hasNext()) {
			FJob cur = jobIt.next();
			if (cur == null) continue;
			FApplicationInfo appInfo = cur.getAppInfo();
			if (appInfo != null) 
				if (appInfo.getApp().getId() == app.getId()) return false;
			
		}		
		
		// Each host mapping is removed through removeAppFromHost, so the state handles every host
		// before the application entity is deleted.
		List<FApplicationInfo> hosts = FApplicationInfo.getHostToApplicationMappingsByApp(app);
		Iterator<FApplicationInfo> it = hosts.iterator();
		while (it.hasNext()) {
			FHost host = it.next().getHost();
			if (host == null) continue;
			removeAppFromHost(host.getId(), app.getId());
		}
		return app.delete();
	}

	@Override
	public Boolean removeFloatingLicense(int floatId) {
		FLogger.info("Deleting floating license " + floatId, getClass());
		FFloatingLicense fLic = FFloatingLicense.getFloatingLicense(floatId);
		if (fLic == null) {
			FLogger.error("Trying to delete unknown floating license", getClass());
			return false;
		}
		// A license with any seat in use cannot be deleted.
		if (fLic.getUsedLics() > 0) {
			FLogger.warn("Floating license " + fLic.getName() + " has licenses in use, unable to delete!", getClass());
			return false;
		}
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return false;
		}
		Session session = FHibernateUtil.instance().getSession();
		if (session == null) {
			FLogger.error("A database error occured could not create session", getClass());
			FHibernateUtil.instance().rollBack();
			return false;
		}
		@SuppressWarnings("unchecked")
		List<FApplication> apps = (List<FApplication>) session.createQuery("from FApplication as app where float=?").setEntity(0, fLic).list();
		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		Iterator<FApplication> it = apps.iterator();
		while (it.hasNext()) {
			FApplication app = it.next();
			if (app == null) continue;
			// Clearing and updating each application first means no application is left pointing
			// at the deleted license.
			app.setFloat(null);
			app.update();
		}		
		return fLic.delete();
	}

	@Override
	public Boolean removeHost(int hostId) {
		FLogger.info("Deleting host " + hostId, getClass());
		FHost host = FHost.getHost(hostId);
		if (host == null) {
			FLogger.error("Trying to delete unknown host", getClass());
			return false;
		}
		// A host with any used processors cannot be deleted.
		if (host.getNumberOfUsedProcessors() != 0) {
			FLogger.warn("Host " + host.getHostName() + " has used processors, unable to delete!", getClass());
			return false;
		}
		// All of the host's application mappings are removed through the state before the host
		// entity is deleted.
		List<FApplicationInfo> apps = FApplicationInfo.getHostToApplicationMappingsByHost(host);
		Iterator<FApplicationInfo> it = apps.iterator();
		while (it.hasNext()) {
			FApplication app = it.next().getApp();
			if (app == null) continue;
			removeAppFromHost(host.getId(), app.getId());
		}
		return host.delete();
	}

	@Override
	public Boolean removeOS(int osId) {
		FLogger.info("Deleting operating system " + osId, getClass());
		FOperatingSystem os = FOperatingSystem.getOperatingSystem(osId);
		if (os == null) {
			FLogger.error("Trying to delete unknown operating system", getClass());
			return false;
		}
		
		List<FHost> hosts = FHost.getHostsByOs(os);
		// An OS still used by any host cannot be deleted, and the count of such hosts is logged.
		if (!hosts.isEmpty()) {
			FLogger.warn("Trying to delete operating system: " + os.getName() + ", but there are currently " + hosts.size() 
				+ " hosts that use it. Cannot delete Operating System that is in use!", getClass());
			return false;
		}
		return os.delete();
	}

	@Override
	public Boolean rollback() {
		FLogger.info("Rolling back database transaction", getClass());
		return FHibernateUtil.instance().rollBack();
	}

	@Override
	public Boolean setAppDescription(int appId, String desc) {
		FLogger.info("Setting description of application " + appId + " to " + desc, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) return false;
		app.setDescription(desc);
		return app.update();
	}
	@Override
	public Boolean setAppHardLicsOnHost(int hostId, int appId,
			int numberOfHardLics) {
		FLogger.info("Setting the number of hard licenses for app " + appId + " on host " + hostId + " to " + numberOfHardLics, getClass());
		return mInternalState.setAppHardLicsOnHost(hostId, appId, numberOfHardLics);
	}
	
	@Override
	public Boolean setAppName(int appId, String appName) {
		FLogger.info("Setting the name of app " + appId + " to " + appName, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app==null) return false;
		app.setName(appName);
		return app.update();
	}

	@Override
	public Boolean setAppNeedsX(int appId, Boolean needsX) {
		FLogger.info("Setting application " + appId + " to need X = " + needsX, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) return false;
		app.setNeedsX(needsX);
		return app.update();
	}

	@Override
	public Boolean setAppPathOnHost(int hostId, int appId, String pathToExe) {
		FLogger.info("Setting path of app " + appId + " on host " + hostId + " to " + pathToExe, getClass());
		FHost host = FHost.getHost(hostId);
		FApplication app = FApplication.getApplication(appId);
		if ((host != null) && (app != null)) {
			FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host,  app);
			// A missing host/application mapping is created here by host.addApplication and then
			// looked up again, so setting a path also installs the application on the host.
			// setAppPrioOnHost instead gives false in that case.
			if (appInfo == null) {
				host.addApplication(app);
				appInfo = FApplicationInfo.getApplicationInfo(host,  app);
			}
			appInfo.setPath(pathToExe);			
			return appInfo.update();
		}
		return false;
	}

	@Override
	public Boolean setAppPrioOnHost(int hostId, int appId, int priority) {
		FLogger.info("Setting priority of application " + appId + " on host " + hostId + " to " + priority, getClass());
		FHost host = FHost.getHost(hostId);
		FApplication app = FApplication.getApplication(appId);
		if ((host != null) && (app != null)) {
			FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(host,  app);
			if (appInfo == null) return false;
			appInfo.setPriority(priority);			
			return appInfo.update();
		}
		return false;
	}
	
	@Override
	public Boolean setAppRP(int appId, int requiredProcessors) {
		FLogger.info("Setting application " + appId + " to need " + requiredProcessors + " processors", getClass());
		return mInternalState.setAppRP(appId, requiredProcessors);
	}
	@Override
	public Boolean setAppRL(int appId, int requiredLicenses) {
		FLogger.info("Setting application " + appId + " to need " + requiredLicenses + " licenses", getClass());
		return mInternalState.setAppRL(appId, requiredLicenses);
	}

	@Override
	public Boolean setHostActive(int hostId, Boolean isActive) {
		// The shorter setHostActive overloads default jobsRunning and reschedule to false and
		// schedule to true.
		return setHostActive(hostId, isActive, false, false);
	}
	
	@Override
	public Boolean setHostActive(int hostId, Boolean isActive, Boolean jobsRunning, Boolean reschedule) {
		return setHostActive(hostId, isActive, jobsRunning, reschedule, true);
	}

	@Override
	public Boolean setHostActive(int hostId, Boolean isActive, Boolean jobsRunning, Boolean reschedule, Boolean schedule) {
		FLogger.info("Setting host " + hostId + " to active = " + isActive, getClass());
		return mInternalState.setHostActive(hostId, isActive, jobsRunning, reschedule, schedule);
	}
	
	@Override
	public Boolean setHostCredentials(int hostId, String userName, String password, Boolean check) {
		return mInternalState.setHostCredentials(hostId, userName, password, check);
	}
	@Override
	public Boolean setHostMem(int hostId, int mbMemory) {
		FLogger.info("Setting host " + hostId + " to have " + mbMemory + " MB of RAM", getClass());
		return mInternalState.setHostMem(hostId, mbMemory);
	}
	
	
	@Override
	public Boolean setHostNP(int hostId, int np) {
		FLogger.info("Setting host " + hostId + " to have " + np + " processors", getClass());
		return mInternalState.setHostNP(hostId, np);
	}
	
	/*
	 * set the operating system of a host
	 * @param	hostId	host id
	 * @param	osId	operating system id
	 * @return	true on success
	 * */
	@Override
	public Boolean setHostOS(int hostId, int osId) {
		FLogger.info("Setting operating system of host " + hostId + " to " + osId, getClass());
		return mInternalState.setHostOs(hostId, osId);
	}
	
	@Override
	public Boolean setHostSftpRootDir(int hostId, String sftpDir) {
		FLogger.info("Setting SFTP root dir of host " + hostId + " to " + sftpDir, getClass());
		return mInternalState.setHostSftpRootDir(hostId, sftpDir);
	}
	@Override
	public Boolean setHostSupportsX(int hostId, Boolean supportsX) {
		FLogger.info("Setting host " + hostId + " to support X = " + supportsX, getClass());
		return mInternalState.setHostSupportsX(hostId, supportsX);
	}
	@Override
	public Boolean setHostTempDir(int hostId, String tempDir) {
		FLogger.info("Setting temp Dir of host " + hostId + " to " + tempDir, getClass());
		return mInternalState.setHostTempDir(hostId, tempDir);
	}
	@Override
	public Boolean setHostPort(int hostId, int port) {
		FLogger.info("Setting host " + hostId + " to have SSH port: " + port, getClass());
		return mInternalState.setHostPort(hostId, port);
	}
	
	@Override
	public Boolean startTransaction() {
		FLogger.info("Starting database transaction", getClass());
		return FHibernateUtil.instance().startTransaction();
	}
	
	
	@Override
	public int addFloatingLicense(int number, String name) {
		FLogger.info("Adding floating license " + name, getClass());
		FFloatingLicense fLic = new FFloatingLicense(name, number);
		// New licenses start with no seats in use.
		fLic.setUsedLicsWithCheck(0); 
		// 0 is the failure value, both when saving fails here and when the application id is
		// unknown in addFloatingLicenseWithApp.
		if (fLic.save())
			return fLic.getId();
		return 0;
	}

	@Override
	public int addFloatingLicenseWithApp(int appId, int number, String name) {
		FLogger.info("Adding floating license " + name + " and adding it to app " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		// The application must exist before any license is created, so an unknown id leaves
		// nothing behind.
		if (app == null) return 0;
		FFloatingLicense fLic = new FFloatingLicense(name, number);
		fLic.setUsedLicsWithCheck(0);
		if (fLic.save()) {
			// The application is linked only after the license is saved and has an id.
			app.setFloat(fLic);
			app.update();
			return fLic.getId();
		}
		return 0;
	}
	
	@Override
	public Object[] getApplicationsByFloatId(int floatId) {
		FLogger.info("Getting applications that use floating license " + floatId, getClass());
		FFloatingLicense flic = FFloatingLicense.getFloatingLicense(floatId);
		
		if (flic == null) {
			FLogger.warn("Unknown floating license id: " + floatId, getClass());
			return new Object[0];
		}
		 
		if (!FHibernateUtil.instance().startTransaction()) {
			FLogger.error("A database error occured", getClass());
			return new Object[0];
		}
		Session session = FHibernateUtil.instance().getSession();
		if (session == null) {
			FLogger.error("A database error occured could not create session", getClass());
			FHibernateUtil.instance().rollBack();
			return new Object[0];
		}
		@SuppressWarnings("unchecked")
		List<FApplication> app = (List<FApplication>) session.createQuery("from FApplication as app where float=?").setEntity(0, flic).list();
 		if (!FHibernateUtil.instance().commit())
			FLogger.error("A database error occured", getClass());
		
		Object[] ret = new Object[app.size()];
		int i = 0;
		Iterator<FApplication> it = app.iterator();
		while (it.hasNext()) {
			ret[i] = it.next().toMap();
			i++;
		}
		return ret;
	}
	
	@Override
	public Boolean setAppXHost(int appId, int hostId, int portIndex) {
		FApplication app = FApplication.getApplication(appId);
		if (app == null) return false;
		// A host id of 0 means use the default X server: the application's X host is cleared, but
		// only when a default X server name is set, otherwise false. The stored port index is left
		// as it was.
		if (hostId == 0) {
			if((mInternalState.getXServerName() != null) && (!mInternalState.getXServerName().isEmpty())) {
				app.setHostX(null);
				return app.update();
			} else return false;
		} else {
			FHost host = FHost.getHost(hostId);
			if (host == null) return false;
			app.setHostX(host);
			// A real X host is stored together with the port index given.
			app.setHostXPortIndex(portIndex);
			return app.update();
		}
	}
	
	@Override
	public Boolean setAppFloatingLicense(int appId, int floatId) {
		FLogger.info("Adding floating license " + floatId + " to app " + appId, getClass());
		FApplication app = FApplication.getApplication(appId);
		// An unknown license id gives null, which is stored, so the application ends up with no
		// floating license rather than the call failing.
		FFloatingLicense fLic = FFloatingLicense.getFloatingLicense(floatId);
		if (app == null) return false;
		app.setFloat(fLic);
		return app.update();
	}
	
	@Override
	public Boolean setAppIsCaeses(int appId, Boolean isCaeses) {
		FLogger.info("Setting app " + appId + " to be CAESES: " + isCaeses, getClass());
		FApplication app = FApplication.getApplication(appId);
		if (app == null) return false;
		app.setIsCaeses(isCaeses);
		return app.update();
	}
	
	@Override
	public int addUser(String userName, String password, int role, String email, Boolean ldapRequired) {
		FLogger.info("Trying to create user " + userName + " with auth level " + FUserRole.fromInt(role).toString(), getClass());
		// Names must be unique: an existing user with this name makes the call return 0.
		FUser tmp = FUser.getUserByName(userName);
		if (tmp != null) {
			FLogger.error("User with name " + userName + "already exists!", getClass());
			return 0;
		}
		// Requiring LDAP authentication needs an enabled LDAP authenticator, as reported by
		// hasLdapConfig.
		if (ldapRequired) {
			if (!this.hasLdapConfig()) {
				FLogger.error("User is set to always authenticate with LDAP, but there is no LDAP config!", getClass());
				return 0;
			}
		}
		// A value already starting with "{RSA}" is stored as given; any other value is encrypted
		// with the state's RSA helper first. changeUserPass and changeUserPassByName follow the
		// same rule.
		if (!password.startsWith("{RSA}")) {
			password = mInternalState.getRSA().encrypt(password);
		}
		// The user id is returned on success and 0 on save failure.
		FUser user = new FUser(userName, password, role, email, ldapRequired);
		if (!user.save())
			return 0;
		else
			return user.getId();
	}

	@Override
	public Boolean setUserLdapRequired(int id, Boolean on) {
		FLogger.info("Changing LDAP setting of user " + id, getClass());
		FUser tmp = FUser.getUserById(id);
		if (tmp == null) {
			FLogger.error("User with Id " + id + "does not exist!", getClass());
			return false;
		}
		tmp.setRequireLdapAuth(on);
		return tmp.update();
	}
	
	@Override
	public Boolean changeUserPass(int id, String newPass) {
		FLogger.info("Changing password of user " + id, getClass());		
		FUser tmp = FUser.getUserById(id);
		if (tmp == null) {
			FLogger.error("User with Id " + id + "does not exist!", getClass());
			return false;
		}
		if (!newPass.startsWith("{RSA}")) {
			newPass = mInternalState.getRSA().encrypt(newPass);
		}
		
		tmp.setPassword(newPass);
		return tmp.update();
	}
	
	@Override
	public Boolean changeUserPassByName(String id, String oldPass, String newPass){
		FLogger.info("Changing password of user " + id, getClass());		
		FUser tmp = FUser.getUserByName(id);
		if (tmp == null) {
			FLogger.error("User with Name " + id + "does not exist!", getClass());
			return false;
		}
		//check if oldpass matches
		String decStoredPass = mInternalState.getRSA().decrypt(tmp.getPassword());
		String decOldPass = mInternalState.getRSA().decrypt(oldPass);
		// The old password and the stored one are both run through the same RSA decrypt, and the
		// decrypted texts are compared; a mismatch leaves the password unchanged.
		if (!decStoredPass.equals(decOldPass)){
			FLogger.error("Password does not match for user " + id, getClass());
			return false;
		}
		//encrypt new pass
		if (!newPass.startsWith("{RSA}")) {
			newPass = mInternalState.getRSA().encrypt(newPass);
		}		
		tmp.setPassword(newPass);
		return tmp.update();		
	}
	
	@Override
	public Boolean changeUserRole(int id, int role) {
		FLogger.info("Changing user role of user " + id + " to " + FUserRole.fromInt(role).toString(), getClass());
		FUser tmp = FUser.getUserById(id);
		if (tmp == null) {
			FLogger.error("User with Id " + id + " does not exist!", getClass());
			return false;
		}
		tmp.setRole(role);
		return tmp.update();
	}
	
	@Override
	public Boolean changeUserEmail(int id, String email) {
		FLogger.info("Changing user email of user " + id + " to " + email, getClass());
		FUser user = FUser.getUserById(id);
		if (user == null) {
			FLogger.error("User with Id " + id + " does not exist!", getClass());
			return false;
		}
		user.setEmail(email);
		return user.update();
	}
	
	@Override
	public Boolean deleteUser(int id) {
		FLogger.info("Deleting user " + id, getClass());
		FUser tmp = FUser.getUserById(id);
		if (tmp == null) {
			FLogger.error("User with Id " + id + "does not exist!", getClass());
			return false;
		}
		return tmp.delete();
	}
	
	@Override
	public Object[] getUsers() {		
		FLogger.info("Received user list request", getClass());
		 List<FUser> users = FUser.getUsers();
		 List<Object> mapList = new ArrayList<Object>();
		 Iterator<FUser> it = users.iterator();
		 while(it.hasNext()) {
			 mapList.add(it.next().toMap());
		 }
		 return mapList.toArray();
	}

	@Override
	public Object[] getUsersByRole(int role) {
		FLogger.info("Received user list request for user level " + FUserRole.fromInt(role).toString(), getClass());
		
		List<FUser> users = FUser.getUsersByRole(role);
		List<Object> mapList = new ArrayList<Object>();
		Iterator<FUser> it = users.iterator();
		while(it.hasNext()) {
			mapList.add(it.next().toMap());
		 }
		return mapList.toArray();
	}

	@Override
	public Map<String, Object> getUser(int id) {
		FLogger.info("Received user access request for user " + id, getClass());
		
		FUser user = FUser.getUserById(id); 
		if (user==null) {
			FLogger.warn("Received user request for unknown user Id: " + id, getClass());
			return new HashMap<String, Object>();
		} else
		 	return user.toMap();
	}

	@Override
	public Map<String, Object> getUserByName(String name) {
		FLogger.info("Received user access request for user " + name, getClass());
		
		FUser user = FUser.getUserByName(name);
		if (user == null) {
			FLogger.warn("Received user request for unknown user Name: " + name, getClass());
			return new HashMap<String, Object>();
		} else
			return user.toMap();
		
	} 
	
	

	@Override
	public int getHostCpus(List<String> list) {
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		// The caller must be one of the listed names: its IP as given or upper-cased, or its host
		// name as given, upper-cased or lower-cased. For a list ["NODE1"] and a client host name
		// "node1", the upper-cased name matches. Otherwise 0 is returned.
		if (!((list.contains(clientAddress)) || 
			  (list.contains(clientAddress.toUpperCase())) ||
			  (list.contains(clientHostName) ||
			  (list.contains(clientHostName.toUpperCase()) ||
			  (list.contains(clientHostName.toLowerCase())))))) {
			FLogger.info("Received potentially faked number of cpus request from: " + clientAddress, getClass());
			return 0;
		}
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			// The first list entry that resolves to a stored host decides the answer; later
			// entries are not checked.
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				FLogger.info("Getting host " + host.getHostName() + " number of cpus by request of: " + clientAddress, getClass());
				return host.getNumberOfProcessors();
			}
		}
		FLogger.info("Received getHostCpus for unknown host.", getClass());
		// -1 means no listed name matched a host. A failed caller check gives 0, which is also a
		// valid processor count.
		return -1;
	}
	@Override
	public int getHostLockedCpus(List<String> list) {
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		// Same caller check as getHostCpus, returning the first resolved host's locked processor
		// count, 0 on a failed check and -1 when no host matches.
		if (!((list.contains(clientAddress)) || 
			  (list.contains(clientAddress.toUpperCase())) ||
			  (list.contains(clientHostName) ||
			  (list.contains(clientHostName.toUpperCase()) ||
			  (list.contains(clientHostName.toLowerCase())))))) {
			FLogger.info("Received potentially faked number of locked cpus request from: " + clientAddress, getClass());
			return 0;
		}
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				FLogger.info("Getting host " + host.getHostName() + " number of locked cpus by request of: " + clientAddress, getClass());
				return host.getNumberOfLockedProcessors();
			}
		}
		FLogger.info("Received getHostCpus for unknown host.", getClass());
		return -1;
	}
	@Override
	public Boolean setHostLockedCpus(List<String> list, int cpus) {
		return mInternalState.setHostLockedCpus(list, cpus);
	}
	@Override
	public Boolean lockHost(List<String> list) {
		return mInternalState.lockHost(list);
	}
	@Override
	public Boolean unlockHost(List<String> list) {
		return mInternalState.unlockHost(list);
	}
	
	@Override
	public int isHostLocked(List<String> list) {
		String clientAddress = FSshResourceManagerServlet.getClientIpAddress();
		String clientHostName = FSshResourceManagerServlet.getClientHostName();
		// Here a failed caller check gives -1, not 0.
		if (!((list.contains(clientAddress)) || 
			  (list.contains(clientAddress.toUpperCase())) ||
			  (list.contains(clientHostName) ||
			  (list.contains(clientHostName.toUpperCase()) ||
			  (list.contains(clientHostName.toLowerCase())))))) {
			FLogger.info("Received potentially faked is host locked request from: " + clientAddress, getClass());
			return -1;
		}
		FLogger.info("Received host active state request from: " + clientAddress, getClass());
		// Stays true only while no listed name has resolved to a host.
		boolean ret = true;
		Iterator<String> it = list.iterator();
		while (it.hasNext()) {
			FHost host = FHost.getHost(it.next());
			if (host != null) {
				ret = false;				
				// Returns 1 as soon as any resolved host is active. 0 means at least one host
				// resolved and none was active, and -1 means none resolved.
				if (host.getIsActive()) 
					return 1;					
			}
		}
		if (ret) {
			FLogger.info("Received host lock status request for unknown hosts from " + clientAddress, getClass());
			return -1;
		} else
			return 0;
	}
	
	@Override
	public Boolean resetAppToHost(int hostId, int appId) {
		return mInternalState.resetAppToHost(hostId, appId);
	}
	
	@Override
	public Boolean resetFloatingLicense(int floatId) {
		return mInternalState.resetFloatingLicense(floatId);
	}
	
	@Override
	public Boolean resetHostLockedCpus(int hostId) {
		return mInternalState.resetHostLockedCpus(hostId);
	}
	
	@Override
	public Boolean resetHostUsedCpus(int hostId) {
		return mInternalState.resetHostUsedCpus(hostId);
	}
	
	@Override
	public Object[] getRoles() {
		List<Object> ret = new ArrayList<Object>();
		// Role values are the indices from 0 up to roleCount minus 1, and only selectable roles
		// are listed, each with its name and numeric value.
		for (int i = 0; i < FUserRole.roleCount(); i++) {
			FUserRole role = FUserRole.fromInt(i);
			if (role.isSelectable()) {
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("roleName", role.toString());
				map.put("value", i);
				ret.add(map);				
			}
		}		
		return ret.toArray();
	}

	@Override
	public Map<String, Object> startTestRunOnAllHosts(String username,
			String password) 
	{
		return mInternalState.startTestRunOnAllHosts(username, password);
	}
	
	@Override
	public Map<String, Object> startTestRunOnSelectedHosts(String hostIds, String username,
			String password) 
	{
		return mInternalState.startTestRunOnSelectedHosts(hostIds, username, password);
	}

	@Override
	public boolean stopTestRunOnAllHosts() 
	{
		return mInternalState.stopTestRunOnAllHosts();
	}

	@Override
	public Map<String, Object> getCurrentTestResults() 
	{
		return mInternalState.getCurrentTestResults();
	}

	@Override
	public byte[] loadConsoleOutput(String jobId) 
	{
		return mInternalState.loadConsoleOutput(jobId);
	}
	@Override
	public boolean clearTestResults() 
	{
		return mInternalState.clearTestResults();
	}
	@Override
	public boolean hasLdapConfig() {
		FLdapAuthenticator ldap = mInternalState.getLdapAuth();
		// True only when the state holds an LDAP authenticator and it is enabled; addUser depends
		// on this before allowing users who must authenticate with LDAP.
		if ((ldap != null) && (ldap.isEnabled())) return true;
		else return false;
	}
}
