/*
 * Mutable holder for the SSH resource manager's settings and shared service objects: host-key and
 * data file names, the test command, file servers, RSA and mail helpers, an executor, the host
 * manager, time zone, database, SMTP, scheduler and LDAP options. Nearly all members are plain
 * field accessors with no validation, so values start from the field initializers and change only
 * when a caller uses a setter. The constructors only record a base directory and a properties file
 * name; no file is read here. A few methods do more: the string time zone setter, initThreadPool,
 * the host-manager reschedule pair and the LDAP setter.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;

import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FSshResourceManagerConfiguration {

	/**
	 * The two fairness modes the scheduler can be set to; this class only stores the chosen one.
	 */
	enum FSchedulerFairnessCriterion {
		owner, submitter
	};
	 
	// internal use
	private String mKnownHostsFile = "known_hosts";
	private String mDataDir = "jobs";
	private String mTestExecutable = "echo";
	private String mTestArguments = "HELLO";
	private FResultFileServer mResultServer = null;
	private FInputFileServer mInputServer = null;
	private int mOutputBufferSize = 10;
	private int mFileTransferTimeout = 60000;
	private FRSA mRSA = null;
	private boolean mHasPreconfiguredRSAPass = false;
	private FMailer mMailer = null;
	/**
	 * mThreadPool and mThreadPoolSize are kept in step only by initThreadPool; setThreadPool and
	 * setThreadPoolSize each change just one of them.
	 */
	private ExecutorService mThreadPool = null;
	private int mThreadPoolSize = 0;
	private FHostManager mHostManager = null;
	// by default, temporary files on the remote host will be deleted
	private boolean mDeleteTempRemoteFiles = true;
	/**
	 * Captured when the object is built; the string overload of setTimeZone also changes the
	 * JVM-wide default, while the TimeZone overload only stores the value.
	 */
	private TimeZone mTimeZone = TimeZone.getDefault();
	/**
	 * Has no initializer, so getSchedulerFairnessCriterion returns null until a setter assigns a
	 * mode.
	 */
	private FSchedulerFairnessCriterion mSchedulerFairnessCriterion;
	private String mXServerName;
	private int mXServerPort;

	// database
	private boolean mAdminEnabled;
	private String mAdminPass;
	private String mAdminUserName;
	private String jdbcDriver;
	private String dbDialect;
	private String dbUrl;
	private String dbUser;
	private String dbPass;
	/**
	 * Kept as text; nothing in this class parses it into a number.
	 */
	private String dbTimeout;
	private String mBaseDir;

	public FSshResourceManagerConfiguration() {

		// use a default
		setBaseDir(System.getProperty("catalina.home"));
		setPropsFile(null);
	}

	public FSshResourceManagerConfiguration(String baseDir, String propsFile) {

		setBaseDir(baseDir);
		setPropsFile(propsFile);
	}

	String getKnownHostsFile() {
		return mKnownHostsFile;
	}

	void setKnownHostsFile(String knownHostsFile) {
		mKnownHostsFile = knownHostsFile;
	}

	String getDataDir() {
		return mDataDir;
	}

	void setDataDir(String dataDir) {
		mDataDir = dataDir;
	}

	public String getTestExecutable() {
		return mTestExecutable;
	}

	public void setTestExecutable(String testExecutable) {
		mTestExecutable = testExecutable;
	}

	public String getTestArguments() {
		return mTestArguments;
	}

	public void setTestArguments(String testArguments) {
		mTestArguments = testArguments;
	}

	FResultFileServer getResultServer() {
		return mResultServer;
	}

	void setResultServer(FResultFileServer resultServer) {
		mResultServer = resultServer;
	}

	FInputFileServer getInputServer() {
		return mInputServer;
	}

	void setInputServer(FInputFileServer inputServer) {
		mInputServer = inputServer;
	}

	public FRSA getRSA() {
		return mRSA;
	}

	void setRSA(FRSA rsa) {
		mRSA = rsa;
	}

	FMailer getMailer() {
		return mMailer;
	}

	void setMailer(FMailer mailer) {
		mMailer = mailer;
	}

	ExecutorService getThreadPool() {
		return mThreadPool;
	}

	void setThreadPool(ExecutorService threadPool) {
		mThreadPool = threadPool;
	}

	FHostManager getHostManager() {
		return mHostManager;
	}

	void setHostManager(FHostManager hostManager) {
		mHostManager = hostManager;
	}

	public boolean isDeleteTempRemoteFiles() {
		return mDeleteTempRemoteFiles;
	}

	public void setDeleteTempRemoteFiles(boolean deleteTempRemoteFiles) {
		mDeleteTempRemoteFiles = deleteTempRemoteFiles;
	}

	TimeZone getTimeZone() {
		return mTimeZone;
	}

	void setTimeZone(TimeZone timeZone) {
		mTimeZone = timeZone;
	}
	
	/**
	 * TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a mistyped id
	 * yields GMT rather than an error. TimeZone.setDefault then changes the default time zone for
	 * every caller in the JVM, not just for this configuration.
	 */
	public void setTimeZone(String tz) {
		TimeZone timeZone = TimeZone.getTimeZone(tz);
		mTimeZone = timeZone;
		TimeZone.setDefault(timeZone);
	}
	
	/**
	 * Throws NullPointerException if the TimeZone overload of setTimeZone was given null.
	 */
	public String getTimeZoneId() {
		return mTimeZone.getID();
	}

	int getOutputBufferSize() {
		return mOutputBufferSize;
	}

	void setOutputBufferSize(int outputBufferSize) {
		this.mOutputBufferSize = outputBufferSize;
	}

	String getXServerName() {
		return mXServerName;
	}

	void setXServerName(String xServerName) {
		mXServerName = xServerName;
	}

	int getXServerPort() {
		return mXServerPort;
	}

	void setXServerPort(int xServerPort) {
		mXServerPort = xServerPort;
	}

	FSchedulerFairnessCriterion getSchedulerFairnessCriterion() {
		return mSchedulerFairnessCriterion;
	}

	void setSchedulerFairnessCriterion(
			FSchedulerFairnessCriterion schedulerFairnessCriterion) {
		mSchedulerFairnessCriterion = schedulerFairnessCriterion;
	}

	boolean isAdminEnabled() {
		return mAdminEnabled;
	}

	void setAdminEnabled(boolean adminEnabled) {
		mAdminEnabled = adminEnabled;
	}

	String getAdminPass() {
		return mAdminPass;
	}

	void setAdminPass(String adminPass) {
		mAdminPass = adminPass;
	}

	String getAdminUserName() {
		return mAdminUserName;
	}

	void setAdminUserName(String adminUserName) {
		mAdminUserName = adminUserName;
	}

	String getJdbcDriver() {
		return jdbcDriver;
	}

	void setJdbcDriver(String jdbcDriver) {
		this.jdbcDriver = jdbcDriver;
	}

	String getDbDialect() {
		return dbDialect;
	}

	void setDbDialect(String dbDialect) {
		this.dbDialect = dbDialect;
	}

	String getDbUrl() {
		return dbUrl;
	}

	void setDbUrl(String dbUrl) {
		this.dbUrl = dbUrl;
	}

	String getDbUser() {
		return dbUser;
	}

	void setDbUser(String dbUser) {
		this.dbUser = dbUser;
	}

	String getDbPass() {
		return dbPass;
	}

	void setDbPass(String dbPass) {
		this.dbPass = dbPass;
	}

	String getDbTimeout() {
		return dbTimeout;
	}

	void setDbTimeout(String dbTimeout) {
		this.dbTimeout = dbTimeout;
	}

	String getBaseDir() {
		return mBaseDir;
	}

	void setBaseDir(String baseDir) {
		mBaseDir = baseDir;
	}

	String getPropsFile() {
		return mPropsFile;
	}

	void setPropsFile(String propsFile) {
		this.mPropsFile = propsFile;
	}

	void setFileTransferTimeout(int timeout) {
		mFileTransferTimeout = timeout;
	}

	int getFileTransferTimeout() {
		return mFileTransferTimeout;
	}

	/**
	 * Records a number only; no executor is created or resized, so this value can disagree with
	 * getThreadPool.
	 */
	void setThreadPoolSize(int threadPoolSize) {
		mThreadPoolSize = threadPoolSize;
	}
	
	public int getThreadPoolSize() {
		return mThreadPoolSize;
	}
	
	/**
	 * Size 0 leaves no executor, so getThreadPool returns null. A positive size builds a fixed
	 * pool whose threads come from FSshThreadFactory; for example, 4 gives four threads. A
	 * negative size makes Executors.newFixedThreadPool throw IllegalArgumentException before
	 * either field is changed.
	 */
	public void initThreadPool(int size) {
		if(size==0) mThreadPool = null;
		else {
			mThreadPool = Executors.newFixedThreadPool(size,new FSshThreadFactory());
		}
		mThreadPoolSize = size;
	}

	boolean isHasPreconfiguredRSAPass() {
		return mHasPreconfiguredRSAPass;
	}

	void setHasPreconfiguredRSAPass(boolean hasPreconfiguredRSAPass) {
		this.mHasPreconfiguredRSAPass = hasPreconfiguredRSAPass;
	}

	public boolean isSynchronizeKnownHostsOnStartup() {
		return mSynchronizeKnownHostsOnStartup;
	}

	public void setSynchronizeKnownHostsOnStartup(
			boolean synchronizeKnownHostsOnStartup) {
		mSynchronizeKnownHostsOnStartup = synchronizeKnownHostsOnStartup;
	}

	/**
	 * Declared after its accessors; instance field initializers still run before the constructor
	 * body, so the false default is already in place when any method runs.
	 */
	private boolean mSynchronizeKnownHostsOnStartup = false;

	public boolean isVerifyKnownHostsOnStartup() {
		return mVerifyKnownHostsOnStartup;
	}

	public void setVerifyKnownHostsOnStartup(boolean verifyKnownHostsOnStartup) {
		mVerifyKnownHostsOnStartup = verifyKnownHostsOnStartup;
	}

	private boolean mVerifyKnownHostsOnStartup = false;

	public void setAvailabilityCheckInterval(int interval) {
		mAvailabilityCheckInterval = interval;
	}

	public void setPeriodicFingerprintCheck(boolean fingerprintCheck) {
		mPeriodicFingerprintCheck = fingerprintCheck;
	}

	public int getAvailabilityCheckInterval() {
		return mAvailabilityCheckInterval;
	}

	public boolean isPeriodicFingerprintCheck() {
		return mPeriodicFingerprintCheck;
	}

	private int mAvailabilityCheckInterval = 60;
	private boolean mPeriodicFingerprintCheck = false;

	boolean isActivatePeriodicCheck() {
		return mActivatePeriodicCheck;
	}

	void setActivatePeriodicCheck(boolean b) {
		mActivatePeriodicCheck = b;
	}

	private boolean mActivatePeriodicCheck = false;

	// SMTP

	// parameters
	String getSmtpHost() {
		return mSmtpHost;
	}

	void setSmtpHost(String smtpHost) {
		mSmtpHost = smtpHost;
	}

	int getSmtpPort() {
		return mSmtpPort;
	}

	void setSmtpPort(int smtpPort) {
		mSmtpPort = smtpPort;
	}

	String getSmtpUser() {
		return mSmtpUser;
	}

	void setSmtpUser(String smtpUser) {
		mSmtpUser = smtpUser;
	}

	String getSmtpPass() {
		return mSmtpPass;
	}

	void setSmtpPass(String smtpPass) {
		mSmtpPass = smtpPass;
	}

	boolean isStoreSmtpPass() {
		return mStoreSmtpPass;
	}

	void setStoreSmtpPass(boolean storeSmtpPass) {
		mStoreSmtpPass = storeSmtpPass;
	}

	String getSmtpFromAddress() {
		return mSmtpFromAddress;
	}

	void setSmtpFromAddress(String smtpFromAddress) {
		mSmtpFromAddress = smtpFromAddress;
	}

	boolean isSmtpTestMail() {
		return mSmtpTestMail;
	}

	void setSmtpTestMail(boolean smtpTestMail) {
		mSmtpTestMail = smtpTestMail;
	}

	boolean isSmtpDebug() {
		return mSmtpDebug;
	}

	void setSmtpDebug(boolean smtpDebug) {
		mSmtpDebug = smtpDebug;
	}

	String getSmtpDefaultToAddress() {
		return mSmtpDefaultToAddress;
	}

	void setSmtpDefaultToAddress(String smtpDefaultToAddress) {
		mSmtpDefaultToAddress = smtpDefaultToAddress;
	}

	// variables
	private String mSmtpHost;
	private int mSmtpPort;
	private String mSmtpUser;
	private String mSmtpPass;
	private boolean mStoreSmtpPass;
	private String mSmtpFromAddress;
	private boolean mSmtpTestMail;
	private boolean mSmtpDebug;
	private String mSmtpDefaultToAddress;

	String getSchedulerHint() {
		return mSchedulerHint;
	}

	void setSchedulerHint(String schedulerHint) {
		mSchedulerHint = schedulerHint;
	}

	boolean isSchedulerDebug() {
		return mSchedulerDebug;
	}

	void setSchedulerDebug(boolean schedulerDebug) {
		mSchedulerDebug = schedulerDebug;
	}

	String getSchedulerClass() {
		return schedulerClass;
	}

	void setSchedulerClass(String schedulerClass) {
		this.schedulerClass = schedulerClass;
	}

	public boolean isAllowMultipleCommands() {
		return mAllowMultipleCommands;
	}

	public void setAllowMultipleCommands(boolean allowMultipleCommands) {
		mAllowMultipleCommands = allowMultipleCommands;
	}

	/**
	 * Delegates to the host manager, so setHostManager must have supplied one first; with the null
	 * default, this pair throws NullPointerException. The flag is stored in the host manager, not
	 * in this object.
	 */
	public boolean isHostManagerReschedule() {
		return mHostManager.isReschedule();
	}

	public void setHostManagerReschedule(boolean on) {
		mHostManager.setReschedule(on);
	}

	private String mPropsFile;
	private String mSchedulerHint = "";
	private boolean mSchedulerDebug = true;
	/**
	 * A fully qualified class name kept as plain text; this class never loads or checks it.
	 */
	private String schedulerClass = "com.jalterix.fsshresourcemanager.FScheduler";
	private boolean mAllowMultipleCommands = false;

	/**
	 * This default instance is created by the field initializer and never passes through
	 * setLdapAuthenticator, so it gets no reference to this configuration and no validity warning
	 * from here.
	 */
	private FLdapAuthenticator mLdapAuthenticator = new FLdapAuthenticator();

	FLdapAuthenticator getLdapAuthenticator() {
		return mLdapAuthenticator;
	}

	/**
	 * A null argument is stored as is, with no further steps. For a non-null argument, it first
	 * gives the authenticator a reference to this configuration and then logs a warning if the
	 * authenticator is enabled but not valid. The object is kept either way, so an invalid setup
	 * is reported but not rejected.
	 */
	void setLdapAuthenticator(FLdapAuthenticator ldap) {
		mLdapAuthenticator = ldap;
		if (mLdapAuthenticator != null) {
			mLdapAuthenticator.setRMConfig(this);
			if (mLdapAuthenticator.isEnabled() && !mLdapAuthenticator.isValid()) {
				FLogger.warn("LDAP setup is invalid", this.getClass());
			}
		}
	}

	/**
	 * Stays in PLAIN mode until setSmtpMode assigns another mode.
	 */
	private FMailer.FMailerMode mSmtpMode = FMailer.FMailerMode.PLAIN;

	FMailer.FMailerMode getSmtpMode() {
		return mSmtpMode;
	}

	void setSmtpMode(FMailer.FMailerMode smtpMode) {
		this.mSmtpMode = smtpMode;
	}
}
