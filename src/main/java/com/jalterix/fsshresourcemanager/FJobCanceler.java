package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used to abstract some of the command line stuff needed to cancel a job remotely over ssh. 
 * Every operating system inherits from {@link FIJobCanceler}, which has the important stuff in the methods 
 * getKillCommand, getConfirmKillCommand, getPIDCommand and correponding parser methods.
 * 
 *         The strategy to kill a job is: Get e PID via pid command, then kill the job using the kill
 *         command. Whether the job is kill is checked using kill confirm command.
 *  @see FJobCancelerWin
 *  @see FJobCancelerLinux
 */

public class FJobCanceler {
	/**
	 * setUpSession requires this to be non-null. It then replaces it with a new JSch instance
	 * before opening the session.
	 */
	private JSch mJsch = null;
	/**
	 * Stays null when setup fails. Every remote operation checks that it is connected before
	 * opening a channel.
	 */
	private Session mSession = null;

	private FIJobCanceler mCanceler;
	private FJob mJob;
	
	// set when the PID is fetched, reset to 0 when no PID can be obtained
	private int mPid = 0;

	/**
	 * Once true, setUpSession returns right away without reconnecting.
	 */
	private boolean mIsSetup = false;
	void setJob(FJob job) {
		mJob = job;		
	}

	/**
	 * Disconnects only a session that is still open. The rest of the object's state is kept.
	 */
	void tearDown()
	{
		if((mSession != null) && (mSession.isConnected()))
			mSession.disconnect();
	}
	
	/**
	 * Creates a new JobCanceler of the type defined by the given operating system.
	 * 
	 * @param operatingSystem	Assign the job canceler class using the assigned FOperatingSystem object from the AppInfo object
	 * @param jsch				SSH session that is to be used for writing on SSH channels
	 * @param job				The job of this JobCanceler object
	 * @return					A new JobCanceler that can kill a job, corresponding to the given
	 * 							operating system
	 */
	public static FJobCanceler getJobCanceler(FOperatingSystem operatingSystem, JSch jsch, FJob job) {
		// Every failure returns null instead of throwing: null operating system, null JSch, no
		// canceler class, failed instantiation, or a class that does not extend FIJobCanceler. The
		// job is not checked here; a null job makes session setup fail in the constructor.
		if (operatingSystem == null) {
			FLogger.debug("Passed null as Operating System for factory method", FJobCanceler.class);
			return null;
		}
		if (jsch == null) {
			FLogger.debug("Passed null as SSH session for factory method", FJobCanceler.class);
			return null;
		}

		Class<?> c = operatingSystem.getCancelerClass();
		if (c == null) {
			FLogger.info("Operating system: "+operatingSystem.getName()+" has no canceler class", FJobCanceler.class);
			return null;
		}

		Object o = null;
		try {
			// newInstance needs an accessible no-argument constructor. On failure o stays null, so
			// the type check below logs and returns null.
			o = c.newInstance();
		} catch (InstantiationException e) {
			FLogger.error("Error when trying to instanciate JobCanceler of type: "+c.getCanonicalName(), FJobCanceler.class);
			FLogger.debugStackTrace(e, FJobCanceler.class);
		} catch (IllegalAccessException e) {
			FLogger.error("Error when trying to instanciate JobCanceler of type: "+c.getCanonicalName(), FJobCanceler.class);
			FLogger.debugStackTrace(e, FJobCanceler.class);
		}
		
		if(o instanceof FIJobCanceler) {
			FIJobCanceler cancelerInternal = (FIJobCanceler) o;
			// The constructor already tries to connect, so the returned canceler may have no
			// session. Its operations then return false.
			FJobCanceler canceler = new FJobCanceler(jsch, job);
			canceler.setCanceler(cancelerInternal);
			return canceler;
		} else {
			FLogger.error("Error when trying to instanciate JobCanceler of type: "+c.getCanonicalName()+"; Class is not of super type FJobCanceler", FJobCanceler.class);
		}
		return null;
	}
	
	/**
	 * Used to get an SSH session up and running. Needs an instance to Jsch and a corresponding job object (does not really have to be a job as long as it has the necessary user, hostname, ...
	 * information). 
	 * 
	 * @return	returns success of SSH connection setup attempt
	 */
	private Boolean setUpSession() {
		if(mIsSetup) 
			return true;
		if((mJsch == null) || (mJob == null)) {
			FLogger.error("Invalid canceler, no Ssh object or job set!", getClass());
			return false;
		}
		FApplicationInfo ai = mJob.getAppInfo();
		if (ai == null) {
			FLogger.error("Invalid job found! No AppInfo object assigned! This should not happen!", getClass());
			return false;
		}

		mJsch = new JSch();

		String user = mJob.getUserName();

		FHost host = ai.getHost();
		String hostname = host.getHostName();
		int port = host.getPort();

		try {
			mSession = mJsch.getSession(user, hostname, port);
		} catch (JSchException e) {
			String errorString = "Failed to create SSH Control Session with host: "+hostname+":"+port;
			errorString += "\nas user: "+user;
			errorString += "\nError message: "+e.getMessage();

			FLogger.error(errorString, getClass());
			FLogger.error("Failed to create SSH session: ", getClass());
			e.printStackTrace();

			if((mSession != null) && (mSession.isConnected()))
				mSession.disconnect();

			return false;
		}

		// The job doubles as the JSch UserInfo, answering credential and host key prompts during
		// connect.
		mSession.setUserInfo(mJob);
		try {
			mSession.connect();
		} catch (JSchException e) {
			String errorString = "Failed to connect SSH Control Session to host: "+hostname+":"+port;
			errorString += "\nas user: "+user;

			FLogger.error(errorString, getClass());

			FLogger.debug("An exception occured: "+e.getMessage(), getClass());
			e.printStackTrace();
			String st = FLogger.debugStackTrace(e, getClass());

			errorString += "\nError message: "+e.getMessage();
			errorString += "\nStacktrace: "+st;

			if((mSession != null) && (mSession.isConnected()))
				mSession.disconnect();
			// Cleared so later calls see no session and return early.
			mSession = null;

			return false;
		}

		// we're still alive!
		mIsSetup = true;

		return true;
	}

	
	/**
	 * Gets the PID of the remote process of the executable and user. Calling it again queries the PID again.
	 * @param exe		executable name
	 * @param user		username that was supplied for the owner that is searched
	 * @return			Whether the PID was successfully found (YES if PID != 0!)
	 */
	boolean getPID(String exe, String user) {
		// A missing session or canceler clears the stored PID, so a later kill cannot target an
		// old process.
		if((mSession == null) || !(mSession.isConnected())) {
			FLogger.info("Received get PID command but I have no active session to do so", getClass());
			mPid = 0;
			return false;
		}
		
		if(mCanceler == null){
			FLogger.info("Received get PID command, but have no internal canceler class", getClass());
			mPid = 0;
			return false;
		}

		ChannelExec controlChannel = null;
		try {
			// If the channel cannot be opened, this returns false and leaves the previously stored
			// PID unchanged.
			controlChannel = (ChannelExec) getSession().openChannel("exec");
		} catch (JSchException e) {
			FLogger.error("Failed to open control channel for getPID: ", getClass());
			FLogger.debugStackTrace(e, getClass());
			return false;
		}
		String cmd = mCanceler.getPIDCommand(exe, user);
		FLogger.debug("executing \""+cmd+"\" to get PID on "+mSession.getHost(), getClass());
		controlChannel.setCommand(cmd);

		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			in = controlChannel.getInputStream();
			controlChannel.connect();
			// Waits up to about 10 seconds. Output read before a timeout is still parsed below.
			readFromChannelStream(in, out, controlChannel);
			in.close();
		} catch (JSchException e) {
			FLogger.error("An error occured when trying to get PID of "+exe+" on host "+mSession.getHost(), getClass());
			FLogger.debugStackTrace(e, getClass());
			controlChannel.disconnect();
			return false;
		} catch (IOException e) {
			FLogger.error("An error occured when trying to get PID of "+exe+" on host "+mSession.getHost(), getClass());
			FLogger.debugStackTrace(e, getClass());
			controlChannel.disconnect();
			return false;
		}

		// we read the process id back and check for it
		if(out != null) {
			String response = out.toString();
			int pid = mCanceler.getPIDFromResponse(response);
			// Stored even when 0, so a failed lookup also makes issueKillCommand and confirmKill
			// refuse to run.
			setPid(pid);
			if(pid != 0) {
				FLogger.debug("Found PID:"+pid+" for "+exe+" of user "+user+" on host "+mSession.getHost(), getClass());
				return true;
			}
		} 
		FLogger.debug("Could not determine PID for "+exe+" of user "+user+" on host "+mSession.getHost(), getClass());
		return false;
	}

	/**
	 * Method that issues the kill command to the remote process. Needs to be executed after getPID.
	 * @return	Whether the kill of the process was confirmed afterwards.
	 */
	boolean issueKillCommand() {
		if((mSession == null) || !(mSession.isConnected())) {
			FLogger.info("Received kill command but cannot kill the remote process as I have no active session to do so", getClass());
			return false;
		}

		if(mCanceler == null) {
			FLogger.info("Received kill command but cannot kill as I don't have an internal canceler", getClass());
			return false;
		}

		// Zero means getPID has not succeeded, and it must run first.
		if(mPid == 0) {
			FLogger.info("Received kill command but cannot kill the remote process due to missing pid", getClass());
			return false;
		}

		InputStream in = null;
		ChannelExec controlChannel = null;

		try {
			controlChannel = (ChannelExec) getSession().openChannel("exec");
		} catch (JSchException e) {
			FLogger.error("Failed to open control channel for kill command ", getClass());
			FLogger.debugStackTrace(e, getClass());
			return false;
		}

		// If this fails, in stays null. The command still runs, and the read below only waits for
		// the channel to close.
		try {
			in = controlChannel.getInputStream();
		} catch (IOException e1) {
			FLogger.warn("Error retrieving input stream from channel: ", getClass());
			e1.printStackTrace();
		}

		String cmd = mCanceler.getKillCommand(mPid);

		FLogger.debug("Issuing kill command \""+cmd+"\" on host "+mSession.getHost(), getClass());
		controlChannel.setCommand(cmd);

		// sending kill command
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// A connect failure is only logged at debug level. The outcome is decided solely by
			// the confirmation step.
			controlChannel.connect();
			readFromChannelStream(in, out, controlChannel);
		} catch (JSchException e) {
			FLogger.debugStackTrace(e, getClass());
		}
		controlChannel.disconnect();

		FLogger.debug("Kill command issued, checking for confirmation...", getClass());
		// The result reflects the confirm command, not the kill command's own output or exit
		// status.
		return confirmKill();
	}

	/**
	 * Private constructor of the {@link FJobCanceler} class. Simply sets the Job to be
	 * canceled by this {@link FJobCanceler} and inits the SSH connection to the server.
	 * 
	 * @param sshSession A JSch instance, must not be null for the session setup to be attempted
	 * @param job The job to be canceled by this object
	 */
	private FJobCanceler(JSch sshSession, FJob job) {
		setJob(job);
		mJsch = sshSession;
		// The connection is attempted right away. Failure is logged and leaves mSession null
		// instead of throwing.
		setUpSession();
	}

	private void setCanceler(FIJobCanceler canceler) {
		mCanceler = canceler;
		// Hands this instance to the OS-specific canceler. The factory calls this only after the
		// constructor has run.
		canceler.setContext(this);
	}

	/**
	 * Issues the confirm kill command and checks whether the process has been killed
	 * @return	Whether the process was killed.
	 */
	private boolean confirmKill() {
		if((mSession == null) || !(mSession.isConnected())) {
			FLogger.info("Received confirm kill command but I have no active session to do so", getClass());
			return false;
		}

		if(mCanceler == null) {
			FLogger.info("Received confirm kill command but cannot as I don't have an internal canceler", getClass());
			return false;
		}

		if(mPid == 0) {
			FLogger.info("Received confirm kill command but cannot due to missing pid", getClass());
			return false;
		}

		ChannelExec controlChannel = null;
		try {
			controlChannel = (ChannelExec) getSession().openChannel("exec");
		} catch (JSchException e) {
			FLogger.error("Failed to open control channel for kill confirmation", getClass());
			FLogger.debugStackTrace(e, getClass());
			return false;
		}
		
		String cmd = mCanceler.getConfirmKillCommand(mPid);
		FLogger.debug("executing \""+cmd+"\" to confirm kill on "+mSession.getHost(), getClass());
		controlChannel.setCommand(cmd);

		InputStream in = null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			in = controlChannel.getInputStream();
			controlChannel.connect();
			readFromChannelStream(in, out, controlChannel);
			in.close();
		} catch (JSchException e) {
			FLogger.error("An error occured when trying to confirm kill of PID "+mPid+" on host "+mSession.getHost(), getClass());
			FLogger.debugStackTrace(e, getClass());
			controlChannel.disconnect();
			return false;
		} catch (IOException e) {
			FLogger.error("An error occured when trying to confirm kill of PID "+mPid+" on host "+mSession.getHost(), getClass());
			FLogger.debugStackTrace(e, getClass());
			controlChannel.disconnect();
			return false;
		}

		// we read the response back and check whether the process is gone
		if(out != null) {
			String response = out.toString();
			// The OS-specific parser decides. On Linux an empty response means the process is
			// gone.
			boolean conf = mCanceler.confirmKill(response);
			FLogger.debug("Received: \""+response.trim()+"\" as kill confirmation (= "+conf+" )",getClass());
			return conf;
		} else {
			FLogger.debug("Received no kill confirmation", getClass());
			return false;
		}
	}

	private Session getSession() {
		return mSession;
	}

	private void setPid(int pid) {
		mPid = pid;		
	}
	
	// Reads the channel output until the channel closes or 10 seconds have passed
	private void readFromChannelStream(InputStream in, OutputStream out, ChannelExec channel) {
		if(channel == null) {
			FLogger.warn("Trying to read from a channel that is null!", getClass());
			return;
		}

		byte[] tmp=new byte[1024];
		long start = System.currentTimeMillis();
		while(true){
			long cur;
			try {
				// Drains the bytes available now, up to 1024 per read, without blocking.
				while(in!=null && in.available()>0){
					int i=in.read(tmp, 0, 1024);
					if(out != null)
						out.write(tmp, 0, i);
				}
				if(channel.isClosed()){
					// Checked again after close, because data can arrive between the drain and the
					// close check.
					if(in!=null && in.available()>0)
						continue;
					return;
				}

				cur = System.currentTimeMillis();

				// Measured from the start of this call and checked only between 500 ms sleeps, so
				// the loop ends after roughly 10 to 10.5 seconds. Whatever was read so far stays
				// in out.
				if(cur-start > 10000) {
					FLogger.warn("Timeout while in control channel for FJobCanceler", getClass());
					channel.disconnect();
					return;
				}
				try{Thread.sleep(500);}catch(Exception ee){}
			} catch (IOException e) {
				// An I/O error ends the read, and partial output stays in out.
				e.printStackTrace();
				return;
			}
		}
	}

	/**
	 * Gets the host name of the server that this job canceler uses to wreak his destruction
	 * @return host name of the server that this job canceler uses to wreak his destruction
	 */
	public String getHostName() {
		// Returns an empty string rather than null when app info or host is missing. mJob itself
		// must be set.
		if(mJob.getAppInfo() == null)
			return "";
		if(mJob.getAppInfo().getHost() == null)
			return "";

		return mJob.getAppInfo().getHost().getHostName();
	}

	/**
	 * Gets the Application name of the job that this job canceler uses to wreak his destruction
	 * @return the Application name of the job that this job canceler uses to wreak his destruction
	 */
	public String getApplicationName() {
		if(mJob.getAppInfo() == null)
			return "";
		if(mJob.getAppInfo().getApp() == null)
			return "";

		return mJob.getAppInfo().getApp().getName();
	}

	/**
	 * Gets the working directory that this canceler tries to clean up
	 * @return the working directory that this canceler tries to clean up
	 */
	public String getWorkingDir() {
		if(mJob.getAppInfo() == null)
			return "";
		
		FHost host = mJob.getAppInfo().getHost();
		if(host == null)
			return "";

		
		// Example: sftp root "/srv", temp dir "tmp", user "user1" and job id 42 give
		// "/srv/tmp/user1/42".
		return host.getSftpRoot()+"/"+host.getTempDir()+"/"+mJob.getUserName()+"/"+mJob.getJobId();
	}
	
	/**
	 * Gets the username of the job that this canceler tries to cancel
	 * @return the username of the job that this canceler tries to cancel 
	 */
	public String getUsername() {
		return mJob.getUserName();
	}
}
