/*
 * Keeps a local cache of the server's logging settings, filled by a single XML-RPC call, and
 * renders them as an HTML settings table whose inputs save automatically. Each setter compares the
 * new value with the cache and skips the remote call when they match. Otherwise it updates the
 * cache only after setProperty reports success, so getForm keeps showing the values the server
 * last accepted. The cached fields stay null until getCurrentSettings succeeds.
 */
package com.jalterix.fsshresourcemanager.admin;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class FLogBackend extends FAdministrationBackend {
	/**
	 * Boxed types let these fields stay null until the settings have been loaded.
	 */
	private Boolean   mConsoleLogging;
	
	private String  mConsoleLogLevel;
	private String  mFileLogLevel;
	private Integer mBackups;
	private Integer mMaxSize;
	
	protected void getCurrentSettings() {
		// Without a client or a method prefix there is nothing to query, so the cache is left as
		// it was.
		if (mRpcClient==null || rpcPrefix == null) {
			return;
		}
		try {
			Object params[] = new Object[0];
		    // The reply is a struct keyed by setting name, and each entry is cast to the type the
		    // form uses, e.g. "maxFileSize" to Integer.
		    Map<String, Object> response= (Map<String, Object>) mRpcClient.execute(rpcPrefix + "getCurrentLoggingSettings", params);
		    mConsoleLogging = (Boolean)response.get("consoleLogging");
		    mConsoleLogLevel = (String)response.get("consoleLoggingLevel");
		    mFileLogLevel = (String)response.get("fileLoggingLevel");
		    mBackups = (Integer)response.get("maxBackups");
		    mMaxSize = (Integer)response.get("maxFileSize");
		    
		} catch (XmlRpcException exception) {
			// On failure the fields keep their previous values and the error is only printed.
			exception.printStackTrace();
			return;
		}
	}
	public String getForm() {
		String submitPath = "setLogSettings.jsp";
		var sb = new StringBuilder();
		sb.append("<table width='100%'><tr class='tableheader'><td><table><tr class='tableheader'><td style='width:100%'>Logging Settings (all inputs are saved automatically)</td><td style='text-align:right'><a href='../logs/' target='blank'>Show&nbsp;logs</a></td></tr></table></td></tr><tr><td>");
		sb.append("<p class='description'>The SshResourceManager produces console log output as well as HTML logfiles. On this page you can configure the verbosity of the log output as well as the file handling of the logfiles.<br/>You can access the current logfiles by clicking the \"Show logs\" link above.</p>");
		sb.append("</td></tr><tr><td>\n\n<table class='setup' width='100%'>");
		FManagerPropertyGenerator.getCheckBox(sb, "Enable console logging","enableConsoleInput",mConsoleLogging, "updateEnableConsoleLog",submitPath,"consoleOn",mSshrmBusy,"","Uncheck to disable console output" );	
		// A JavaScript array literal of the selectable levels, shared by the console selector and
		// the file selector.
		var avLevels = "['DEBUG','INFO','WARN','ERROR']";
		FManagerPropertyGenerator.getInlineCollectionEditor(sb,"Console logging level","consoleLvlInput",mConsoleLogLevel, submitPath,"consoleLevel",avLevels, false,"Select the minimum severity level for messages on the console",null );
		FManagerPropertyGenerator.getInlineCollectionEditor(sb,"File logging level","fileLvlInput",mFileLogLevel,submitPath,"fileLevel",avLevels, false,"Select the minimum severity level for messages in the log files",null );
		// Concatenating with "" turns the cached Integer into the text value the editor displays.
		FManagerPropertyGenerator.getInlineEditor(sb, "Maximum logfile backups", "maxBackupInput", mBackups + "", submitPath, "maxBackups", "validateNumberKey", false, false, "The SshResourceManager keeps backups of previous logfiles. Select how many backups are stored before old files are overwritten.", null);
		FManagerPropertyGenerator.getInlineEditor(sb, "Maximum logfile size", "maxSizeInput", mMaxSize + "", submitPath, "maxSize", "validateNumberKey", false, false, "Configure the maximum file size of individual logfiles", null);
		
		sb.append("</table>");
		sb.append("</td></tr></table>");
		return sb.toString(); 
	}
	// Console Logging
	public boolean setConsoleLogging(boolean on) {
		// When nothing changes, the remote call is skipped and success is still reported, so
		// saving an unchanged value does nothing.
		if (mConsoleLogging == on) {
			return true;
		}
		if (!setProperty(on,"setConsoleLogging")) {
			return false;
		}
		// The cache changes only after a successful call, so a failed call returns false and the
		// old value stays shown.
		mConsoleLogging = on;
		return true;
	}
	public boolean setConsoleLogLevel(String level) {
		if (mConsoleLogLevel.equals(level)) {
			return true;
		}
		if (!setProperty(level,"setConsoleLoggingLevel")) {
			return false;
		}
		mConsoleLogLevel = level;
		return true;
	}
	// FileLogging
	public boolean setFileLogLevel(String level) {
		if (mFileLogLevel.equals(level)) {
			return true;
		}
		if (!setProperty(level,"setFileLoggingLevel")) {
			return false;
		}
		mFileLogLevel = level;
		return true;
	}
	public boolean setMaxBackups(int num) {
		// Comparing the cached Integer with an int unboxes it, so values are compared, e.g. a
		// cached 5 and num 5 count as equal.
		if (mBackups == num) {
			return true;
		}
		if (!setProperty(num,"setMaxLogFileBackups")) {
			return false;
		}
		mBackups = num;
		return true;
	}
	public boolean setMaxFileSize(int size) {
		if (mMaxSize == size) {
			return true;
		}
		if (!setProperty(size,"setMaxLogFileSize")) {
			return false;
		}
		mMaxSize = size;
		return true;
	}
}
