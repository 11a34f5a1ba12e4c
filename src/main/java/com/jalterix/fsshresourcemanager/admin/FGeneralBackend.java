package com.jalterix.fsshresourcemanager.admin;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The backend class for the general settings page.
 *
 */
public class FGeneralBackend extends FAdministrationBackend {
   /** The currently configured job data dir. */
   private String mJobDir;
   /** The path to the currently configured known hosts file. */
   private String mKnownHostsFile;
   /** The port configured for the Input server. */
   private int mInputFileServerPort;
   /** Whether the input server port is chosen randomly. */
   private boolean mInputFileServerPortIsRandom;
   /** The port configured for the Result server. */
   private int mResultFileServerPort;
   /** Whether the result server port is chosen randomly. */
   private boolean mResultFileServerPortIsRandom;
   /** The currently configured file transfer timeout in ms. */
   private int mFileTransferTimeout;
   /** The currently configured output buffer size. */
   private int mOutputBufferSize;
   /** The currently configured thread pool size. */
   private int mThreadPoolSize;
   /** Whether or not temporary remote files are deleted after a job is finished. */
   private boolean mDeleteTempRemoteFiles;
   /** Whether commands are allowed in command arguments. */
   private boolean mAllowArgumentCommands;
   /** The time zone to use. */
   private String mTimeZone;
   /** An array with the available time zones to use. */
   private Object[] mAvailableTimeZones;
   
   /**
    * The method name is fixed here and does not use rpcPrefix. The casts expect boxed Integer and
    * Boolean values; a missing key fails on unboxing. If the call fails, the fields keep their
    * defaults.
    */
   @Override
   protected void getCurrentSettings() {
      if (mRpcClient == null) {
         return;
      }
      Map<String,Object> currentSettings = null;
      try {
         Object[] params = {};
         currentSettings = (Map<String,Object>) mRpcClient.execute("sshResourceManager.Admin.getCurrentGeneralSettings",params);
      } catch (XmlRpcException e) {
         e.printStackTrace();
         return;
      }
      mJobDir = (String) currentSettings.get("jobDir");
      mKnownHostsFile = (String) currentSettings.get("knownHostsFile");
      mInputFileServerPort = (int) currentSettings.get("inputFileServerPort");
      mInputFileServerPortIsRandom = (boolean) currentSettings.get("inputFileServerPortIsRandom");
      mResultFileServerPort = (int) currentSettings.get("resultFileServerPort");
      mResultFileServerPortIsRandom = (boolean) currentSettings.get("resultFileServerPortIsRandom");
      mFileTransferTimeout = (int) currentSettings.get("fileTransferTimeout");
      mOutputBufferSize = (int) currentSettings.get("outputBufferSize");
      mThreadPoolSize = (int) currentSettings.get("maximumNumberOfJobs");
      mDeleteTempRemoteFiles = (boolean)currentSettings.get("deleteTempRemoteFiles");
      mTimeZone = (String) currentSettings.get("timeZone");
      mAvailableTimeZones = (Object[]) currentSettings.get("availableTimeZones");
      mAllowArgumentCommands = (boolean) currentSettings.get("allowArgumentCommands");
      // A random port is held as 0, the same convention the port setters use.
      if (mInputFileServerPortIsRandom) {
         mInputFileServerPort = 0;
      }
      if (mResultFileServerPortIsRandom) {
         mResultFileServerPort = 0;
      }
   }

   /**
    * Sets the job data dir.
    * @param dataDir The job data dir. This may not be an empty string.
    * @return Whether the setting was saved successfully.
    */
   public boolean setJobDir(String dataDir) {
      // An unchanged value returns true without a call. An empty path is rejected before reaching
      // the server.
      if (mJobDir.equals(dataDir)) {
         return true;
      }
      if (dataDir.isEmpty()) {
         return false;
      }
      if (setProperty(dataDir, "setJobDataDir")) {
         mJobDir = dataDir;
         return true;
      }
      return false;
   }
   /**
    * Sets the Input Server port.
    * @param port The new port.
    * @return Whether the setting was saved successfully.
    */
   public boolean setInputServerPort(int port) {
      if (port == mInputFileServerPort) {
         return true;
      }
      // Port 0 asks for a random port. The random flag follows the value, but only after the
      // server accepted it.
      if (setProperty(Integer.valueOf(port), "setInputFileServerPort")) {
         if (port == 0) {
            mInputFileServerPortIsRandom = true;
         } else {
            mInputFileServerPortIsRandom = false;
         }
         mInputFileServerPort = port;
         return true;
      }
      return false;
   }
   /**
    * Sets the Result Server port.
    * @param port The new port.
    * @return Whether the setting was saved successfully.
    */
   public boolean setResultServerPort(int port) {
      if (port == mResultFileServerPort) {
         return true;
      }
      if (setProperty(Integer.valueOf(port), "setResultFileServerPort")) {
         if (port == 0) {
            mResultFileServerPortIsRandom = true;
         } else {
            mResultFileServerPortIsRandom = false;
         }
         mResultFileServerPort = port;
         return true;
      }
      return false;
   }
   /**
    * Sets the file transfer timeout.
    * @param timeout The new timeout (in ms).
    * @return Whether the setting was saved successfully.
    */
   public boolean setTransferTimeout(int timeout) {
      if (timeout == mFileTransferTimeout) {
         return true;
      }
      // the resource manager takes the timeout in whole seconds
      int seconds = (timeout + 999) / 1000;
      // Rounded up to whole seconds: 1500 ms sends 2, 1000 sends 1, 0 sends 0.
      if (setProperty(Integer.valueOf(seconds), "setFileTransferTimeout")) {
         // Stores the rounded value, e.g. 2000 for an input of 1500, so the form shows what the
         // server holds. Entering 1500 again differs from 2000 and is sent again.
         mFileTransferTimeout = seconds * 1000;
         return true;
      }
      return false;
   }
   /**
    * Sets the output buffer size.
    * @param size The new size (in MB).
    * @return Whether the setting was saved successfully.
    */
   public boolean setOutputBufferSize(int size) {
      // Like every setter here, an unchanged value returns true without a call, and the field
      // changes only when the server accepts.
      if (mOutputBufferSize == size) {
         return true;
      }
      if (setProperty(Integer.valueOf(size), "setOutputBufferSize")) {
         mOutputBufferSize = size;
         return true;
      }
      return false;
   }
   /**
    * Sets the thread pool size.
    * @param size The new size.
    * @return Whether the setting was saved successfully.
    */
   public boolean setThreadPoolSize(int size) {
      if (mThreadPoolSize == size) {
         return true;
      }
      if (setProperty(Integer.valueOf(size), "setMaximumNumberOfJobs")) {
         mThreadPoolSize = size;
         return true;
      }
      return false;
   }
   /**
    * Sets whether temporary remote files are deleted after a job is finished.
    * @param deleteTempRemoteFiles Whether the files should be deleted.
    * @return Whether the setting was saved successfully.
    */
   public boolean setDeleteTempFiles(boolean deleteTempRemoteFiles) {
      if (mDeleteTempRemoteFiles == deleteTempRemoteFiles) {
         return true;
      }
      if (setProperty(Boolean.valueOf(deleteTempRemoteFiles), "setDeleteTemporaryRemoteFiles")) {
         mDeleteTempRemoteFiles = deleteTempRemoteFiles;
         return true;
      }
      return false;
   }
   
   /**
    * Sets the time zone to use.
    * @param timeZone The time zone to use.
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setTimeZone(String timeZone) {
      if (mTimeZone.equals(timeZone)) {
         return true;
      }
      if (setProperty(timeZone, "setTimeZone")) {
         mTimeZone = timeZone;
         return true;
      }
      return false;
   }
   
   /**
    * Sets whether commands are allowed in command arguments.
    * @param allow Whether additional commands in arguments should be allowed.
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setAllowArgCmds(boolean allow) {
      if (mAllowArgumentCommands == allow) {
         return true;
      }
      if (setProperty(allow, "setAllowCommandsInArgs")) {
         mAllowArgumentCommands = allow;
         return true;
      }
      return false;
   }
   
   public String getForm() {
      String submitPath = "setGeneralSettings.jsp";
      StringBuilder sb = new StringBuilder();
      sb.append("<table width='100%'><tr class='tableheader'><td>");
      sb.append("General Settings (all inputs are saved automatically)</td></tr><tr><td>");
      sb.append("<p class='description'>This page contains general settings used by the SshResourceManager</p>");
      sb.append("</td></tr><tr><td>\n\n<table class='setup' width='100%'>");
      FManagerPropertyGenerator.getInlineEditor(sb, "Job Data Dir", "dataDirInput", mJobDir,
                                                submitPath, "jobDir", null, false, true, 
                                                "This is the directory where the SshResourceManager stores temporary data for the jobs. "
                                                + "If this is a relative path, it will be resolved using the installation directory as the root.",null);
      String label = "Input File Server Port";
      FManagerPropertyGenerator.getInlineEditor(sb, label, "inpPortInput", ""+mInputFileServerPort,
                                                submitPath, "inputServerPort", "isValidPort", false, true, 
                                                "This is the port through which input files are received by the SshResourceManager. Use \"0\" to use a random port (default).", null);     
      label = "Result File Server Port";
      FManagerPropertyGenerator.getInlineEditor(sb, label, "resPortInput", ""+mResultFileServerPort,
                                                submitPath, "resultServerPort", "isValidPort", false, true, 
                                                "This is the port through which result files are sent by the SshResourceManager. Use \"0\" to use a random port (default).", null); 
      
      FManagerPropertyGenerator.getInlineEditor(sb, "File Transfer Timeout (ms)", "transferTimeoutInput", 
                                                ""+mFileTransferTimeout, submitPath, "transferTimeout", "validateNumberKey", false, true, 
                                                "This is the timeout (in ms) after which file transferring will be considered as failed (0 = unlimited).", null);
      FManagerPropertyGenerator.getInlineEditor(sb, "Output Buffer Size (MB)", "bufferSizeInput", 
                                                ""+mOutputBufferSize, submitPath, "outputBufferSize", "validateNumberKey", false, true, 
                                                "This is the internal buffer size (in MB) that used when sending result files. "
                                                + "Larger numbers can result in higher speeds, but may cause false timeouts.", null);
      FManagerPropertyGenerator.getInlineEditor(sb, "Maximum number of running jobs", "maxThreadsInput", 
                                                ""+mThreadPoolSize, submitPath, "threadPoolSize", "validateNumberKey", false, true, 
                                                "This is the number of jobs that the SshResourceManager can execute simultaneously (0 = unlimited)", null);
      FManagerPropertyGenerator.getCheckBox(sb, "Delete Temporary Remote Files", "deleteTempFilesInput", 
                                            mDeleteTempRemoteFiles, "updateDeleteTempRemoteFiles", 
                                            submitPath, "deleteTempFiles", mSshrmBusy,null, 
                                            "If this is unchecked, the SshResourceManager will leave all data of a finished job on the remote "
                                            + "computers after a job was completed.");
      
      FManagerPropertyGenerator.getCheckBox(sb, "Allow commands in arguments", "allowCmdsInput", 
                                            mAllowArgumentCommands, "updateAllowCmdInput", 
                                            submitPath, "allowCmds", mSshrmBusy,null, 
                                            "Enable to filter arguments for commands that allow the execution of multiple commands (i.e. '&', '||' and ';')"); 
      // Builds a JavaScript array literal. {"UTC", "", "GMT"} becomes ['UTC','GMT']. Names go
      // between single quotes as-is.
      StringBuilder avTzs = new StringBuilder();
      avTzs.append("['");
      // Index 0 is read unconditionally, so at least one entry is required. This first entry is
      // kept even if empty; only later empty entries are skipped.
      avTzs.append(mAvailableTimeZones[0]);
      for (int i = 1; i < mAvailableTimeZones.length; i++) {
         String tz = (String) mAvailableTimeZones[i];
         if (tz.isEmpty()) {
            continue;
         }
         avTzs.append("','");
         avTzs.append(tz);
      }
      avTzs.append("']");
      FManagerPropertyGenerator.getInlineCollectionEditor(sb, "Time Zone", "timeZoneInput", mTimeZone, 
                                            submitPath, "timeZone", avTzs.toString(),true
                                            , "The timezone to use when printing timecodes (e.g. in logfiles)",null);
      sb.append("</table></td></tr></table>");
      return sb.toString();
   }
}
