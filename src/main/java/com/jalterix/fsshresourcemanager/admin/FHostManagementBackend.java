package com.jalterix.fsshresourcemanager.admin;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

/**
 * Backend class for the Host Management settings page.
 *
 */
public class FHostManagementBackend extends FAdministrationBackend {
   /** A flag that indicates whether a known hosts file was set. */
   private boolean mHasKnownHosts = false;
   /** Whether known hosts are synchronized on startup. */
   private boolean mSyncOnStartup = false;
   /** Whether known hosts are verified on startup. */
   private boolean mVerifyOnStartup = false;
   /** The configured testExe. */
   private String mTestExe = "";
   /** The configured testArgs. */
   private String mTestArgs = "";
   /** The configured strategy for disabling failed host. */
   private int mDisableStrategy=0;
   /** The set of possible disable strategies. */
   private Object[] mPossibleStrategies= {"none"};
   /** The set of possible disable strategy values. */
   private Map<String,Integer> mStrategyValues = null;
   /** The configured setting for rescheduling jobs whose host became unavailable. */
   private boolean mReschedule = false;
   /** Whether the automatic availability check is enabled. */
   private boolean mPeriodicCheck = false;
   /** Whether periodic fingerprint checks are done. */
   private boolean mPeriodicFingerprint = false;
   /** The configured mail address for notifications. */
   private String mMailAddress = "";
   /** Whether the periodic check can currently be activated. */
   private boolean mCanActivateAvCheck = true;
   /** The configured periodic check interval. */
   private int mCheckInterval = 60000;

   /**
    * Reloads every cached field from one server call. Without a client, or when the call fails,
    * the fields keep their previous values, which on first load are the field defaults. Every key
    * must be present: a missing boolean or int entry throws NullPointerException on unboxing, and
    * the fields read before it stay overwritten.
    */
   @Override
   protected void getCurrentSettings() {
      if (mRpcClient == null) {
         return;
      }
      Map<String,Object> currentSettings = null;
      try {
         Object[] params = {};
         currentSettings = (Map<String,Object>) mRpcClient.execute("sshResourceManager.Admin.getCurrentHostManagementSettings",params);
      } catch (XmlRpcException e) {
         e.printStackTrace();
         return;
      }
      mHasKnownHosts = (boolean) currentSettings.get("hasKnownHosts");
      mSyncOnStartup = (boolean) currentSettings.get("syncKnownHosts");
      mVerifyOnStartup = (boolean) currentSettings.get("verifyKnownHosts");
      mTestExe = (String) currentSettings.get("testExe");
      mTestArgs = (String) currentSettings.get("testArgs");
      mDisableStrategy = (int) currentSettings.get("disableStrategy");
      mPossibleStrategies = (Object[]) currentSettings.get("possibleStrategies");
      mStrategyValues = (Map<String,Integer>) currentSettings.get("disableStratValues");
      mReschedule = (boolean) currentSettings.get("reschedule");
      mPeriodicCheck = (boolean) currentSettings.get("periodicCheck");
      mCanActivateAvCheck = (boolean) currentSettings.get("canActivatePeriodicChek"); // key spelled as in the server response
      mCheckInterval = (int) currentSettings.get("checkInterval");
      mPeriodicFingerprint = (boolean) currentSettings.get("periodicFingerprint");
      mMailAddress = (String) currentSettings.get("disableMail");
   }

   public String getForm() {
      String submitPath = "setHostSettings.jsp";
      StringBuilder sb = new StringBuilder();
      // Publishes the current mask to the page as a global script variable. This happens before
      // any strategy checkbox that calls stratCbClicked is rendered.
      sb.append("<script>disableStrategy = ").append(mDisableStrategy).append(";</script>");
      sb.append("<table width='100%'><tr class='tableheader'><td>");
      sb.append("Host Management Settings (all inputs are saved automatically)</td></tr><tr><td>");
      sb.append("<p class='description'>The SshResourceManager can be configured to monitor the configured hosts regarding their availability."+
                "<br/>This page contains the necessary settings.<br/></p>");
      sb.append("</td></tr><tr><td>\n\n<table class='setup' width='100%'>");
      String title = "";
      // This tooltip is shared by the sync, verify and fingerprint checkboxes, which are all
      // disabled without a known hosts file. It stays empty when a known hosts file is set.
      if (!mHasKnownHosts) {
         title = "This feature is not available because known host checks are disabled.";
      }
      FManagerPropertyGenerator.getCheckBox(sb, "Synchronize known hosts on startup", "syncInput", mSyncOnStartup, 
                                   "updateSyncOnStartup", submitPath, "sync", (!mHasKnownHosts  || mSshrmBusy), title);
      // "</td></tr>" is exactly ten characters, so only the cell and row end are removed. The same
      // two tags are appended again after the description, which puts the extra button in the
      // checkbox cell.
      sb.delete(sb.length()-10,sb.length()); // strip the closing tags appended by getCheckBox
      if (mHasKnownHosts) {
         sb.append(" <input type='button' value='Synchronize now' onclick='synchronizeKnownHostsNow()' ");
         if (mSshrmBusy) {
            sb.append(" disabled ");
         }
         sb.append("/><script>function synchronizeKnownHostsNow() { ");
        // value and oldValue are placeholders here. Only the action tells the submit page to run
        // the sync, and the reply text is logged unchanged.
        sb.append("var payload = 'value=ignore&action=syncNow&oldValue=ignoreToo'; ");
        sb.append("sendPostRequest('")
           .append(submitPath)
           .append("', function(data) { loginfo(data); },payload, true);}</script>");
      }
      sb.append("<br/><span class='description'>Whether or not to synchronize the content of the known hosts file with the internal database on startup.</span>");
      sb.append("</td></tr>");
      FManagerPropertyGenerator.getCheckBox(sb, "Verify known hosts on startup", "verifyInput", mVerifyOnStartup, 
                                   "updateVerifyOnStartup", submitPath, "verify", (!mHasKnownHosts || mSshrmBusy),title);
      // This is the same ten-character trim as for the sync checkbox. The row is closed again
      // after the verify description.
      sb.delete(sb.length()-10,sb.length()); // strip the closing tags appended by getCheckBox
      if (mHasKnownHosts) {
         sb.append(" <input type='button' value='Verify now' onclick='verifyKnownHostsNow()' ");
         if (mSshrmBusy) {
            sb.append(" disabled ");
         }
         sb.append("/><script>function verifyKnownHostsNow() { ");
        sb.append("var payload = 'value=ignore&action=verifyNow&oldValue=ignoreToo'; ");
        sb.append("sendPostRequest('")
           .append(submitPath)
           .append("', function(data) { loginfo(data); },payload, true);}</script>");
        }
      sb.append("<br/><span class='description'>Whether or not to verify that all entries in the known hosts file are correct.</span>");
      sb.append("</td></tr>");
      FManagerPropertyGenerator.getInlineEditor(sb, "Test executable", "testExeInput", mTestExe,
                                                submitPath, "testExe", null, true, false, 
                                                "This is the executable to use when using the \"Test configuration\" option from the Hosts page.", null);
      FManagerPropertyGenerator.getInlineEditor(sb, "Test arguments", "testArgsInput", mTestArgs,
            submitPath, "testArgs", null, true, false, 
            "These are the arguments to use when using the \"Test configuration\" option from the Hosts page.", null);
      sb.append("\n\n<tr><td>Disable failed hosts</td><td>"
            + "<table>");
      // Only entries strictly between the first and the last element are rendered, and empty names
      // are skipped. Every rendered name needs an entry in mStrategyValues, because a missing one
      // throws NullPointerException when it is unboxed.
      for (int i = 1; i < mPossibleStrategies.length-1; i++) {
         String stratName = (String) mPossibleStrategies[i];
         if (stratName.isEmpty()) {
            continue;
         }
         int stratValue = mStrategyValues.get(stratName);
         sb.append("<tr><td>")
           .append("<input type='checkbox' autocomplete='off' id='")
           .append(stratName)
           .append("' onclick='stratCbClicked(\"")
           .append(stratName)
           .append("\",")
           .append(stratValue)
           .append(")'");
         // mDisableStrategy is a bit mask and each strategy value is one flag. With a mask of 6
         // and a strategy value of 4, 6 & 4 = 4, so the box is checked.
         if ((mDisableStrategy & stratValue) != 0) {
            sb.append(" checked");
         }
         if (mSshrmBusy) {
            sb.append(" disabled");
         }
         sb.append("/></td><td>")
            .append(stratName)
            .append("</td></tr>");
      }
      sb.append("</table>"
            + "<span class='description'>The SshResourceManager can disable hosts if an error occurs when trying "
            + "to execute a job on it. Select under which circumstances a host should be disabled.</span></td></tr>\n\n");
      FManagerPropertyGenerator.getCheckBox(sb, "Reschedule failed jobs", "rescheduleInput", mReschedule, "updateReschedule", 
                                            submitPath, "reschedule", mSshrmBusy, "", "Select whether jobs that failed due to a problem with the host "
                                                  + "should be scheduled again.");
      // special handling for the automatic availability check
      String pLabel = "Enable periodic host check";
      String pFuncName = "updatePeriodicCheck";
      String pCbId = "periodicInput";
      String pAction = "periodicCheck";
      String pCbTitle = "Cannot activate periodic check because the SshResourceManager is waiting on the previous availability checker "
            + "to finish (this may take up to the number of seconds defined as the check interval)";
      // The periodic check uses its own onclick handler instead of the generic one. It keeps the
      // checkbox disabled while the request runs and compares the reply text with the requested
      // value. On a mismatch it flips the box back and logs everything after the reply's first
      // line as the error.
      StringBuilder js = new StringBuilder();
      js.append("<script>\n");
      js.append("function ");
      js.append(pFuncName);
      js.append("(){\n");// disable checkbox
      js.append("var inp=document.getElementById('");
      js.append(pCbId);
      js.append("');\n");
      js.append("inp.disabled=true;");
      // prepare payload and call servlet
      js.append("var val='true'; \n");
      js.append("var oldVal='false';\n");
      js.append("if(!inp.checked){\n");
      js.append("val='false';\n");
      js.append("oldVal='true';\n");
      js.append("}");
      // value and oldValue are always opposites, so unchecking the box sends
      // value=false&oldValue=true.
      js.append("var payload='value='+val+'&action=");
      js.append(pAction);
       js.append("&oldValue='+oldVal;");
       js.append("sendPostRequest('");
       js.append(submitPath);
       js.append("',function (data){\n");
       js.append("if(data.trim()!=val){");
       js.append("inp.disabled = false;inp.checked=!inp.checked;");
      // handle errors from server side
      js.append("var message = ''; var nLine = data.indexOf('\\n'); if (nLine != -1) {message = data.substr(nLine+1,data.length-1);} \n");
      js.append("logerror('Failed to update ");
      js.append(pLabel);
      js.append(": ' + message);\n");
      // server side was fine
      js.append("}else{\n");
      js.append("loginfo('");
      js.append(pLabel);
      js.append(" was updated successfully');");
      // if the auto check was deactivated, wait until it can be activated again
      js.append("if(!inp.checked) {inp.title='");
      js.append(pCbTitle);
      js.append("';startCheckerRestartTest();} else { inp.disabled = false; }\n");
      // end of success case
      js.append("}\n");
      // end of callback function
      js.append("},payload,true);\n");
      // end of onclick function
      js.append("}\n");
      js.append("</script>");
      // The checkbox is disabled while the server reports that the periodic check cannot be
      // activated, with pCbTitle as the explanation. The handler script built above is passed
      // along with it.
      FManagerPropertyGenerator.getCheckBox(sb, pLabel, pCbId, mPeriodicCheck,
            pFuncName, submitPath, pAction,
            !mCanActivateAvCheck || mSshrmBusy, pCbTitle, js.toString(), "The SshResourceManager can periodically check all configured hosts for availability",null);
      // The interval is shown and sent as the string form of the cached int.
      FManagerPropertyGenerator.getInlineEditor(sb, "Periodic check interval (seconds)", "intervalInput", ""+mCheckInterval,
            submitPath, "checkInterval", "validateNumberKey", false, false, 
            "The interval in which the periodic host check should be executed (in seconds)",null);
      FManagerPropertyGenerator.getCheckBox(sb, "Check fingerprints", "periodicFingerprintInput", mPeriodicFingerprint,
            "updatePeriodicFingerprintCheck", submitPath, "periodicFinger", (!mHasKnownHosts || mSshrmBusy), title,
            "Whether or not to check the fingerprint of the configured hosts during the periodic check. "
            + "The fingerprint check may take some time.");
      FManagerPropertyGenerator.getInlineEditor(sb, "Notification email address", "mailInput", mMailAddress,
            submitPath, "mailAddress", null, true, false, "If the mailer is configured, an email will be sent to this address if a host was automatically disabled.",
            null);
      sb.append("</table></td></tr></table>");
      // the following test is a hack to prevent users from starting the automatic availability check while the availability checker is running
      sb.append("<script>var timeout = null; ");
      sb.append("function startCheckerRestartTest() {");
      sb.append("var payload='value=ignore&action=checkerRestartTest&oldValue=ignore';");
      sb.append("sendPostRequest('")
         .append(submitPath)
         .append("',function(data) {");
      // enable checkbox if the checker ended in the meantime
      sb.append("var cb = document.getElementById('periodicInput'); cb.title='");
      sb.append(pCbTitle);
      sb.append("';");
      sb.append("if(data=='true') {");
      // checker finished in the meantime, stop checking and enable checkbox
      sb.append("window.clearTimeout(timeout); cb.title = ''; cb.disabled = false;");
      // Polls every 2000 ms until the server answers exactly 'true'. That relies on
      // canReactivatePeriodicCheck returning the literal string "true".
      sb.append("} else { timeout = window.setTimeout('startCheckerRestartTest()',2000); } }, payload, true);}</script>");
      return sb.toString();
   }

   /**
    * Helper function to let the JS code determine whether the automatic availability check can currently be started.
    * @return "true" or "false" depending on whether it can be started.
    */
   public String canReactivatePeriodicCheck() {
      // Without a client the answer is "true", so the page's poll loop stops at once. An RPC
      // failure answers "false", so the page keeps polling.
      if (mRpcClient == null) {
         return "true";
      }
      Object[] params = {};
      boolean res;
      try
      {
         res = (boolean) mRpcClient.execute("sshResourceManager.Admin.canActivateAutomaticAvCheck",params);
      } catch (XmlRpcException e)
      {
         e.printStackTrace();
         return "false";
      }
      if (res)
         return "true";
      else
         return "false";
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param syncOnStartup
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setSyncOnStartup(boolean syncOnStartup) {
      // An unchanged value returns true without a server call. The cached field changes only after
      // setProperty succeeds, so it mirrors the last value the server accepted. Every setter below
      // follows the same pattern.
      if (mSyncOnStartup == syncOnStartup) {
         return true;
      }
      if (setProperty(Boolean.valueOf(syncOnStartup), "setSynchronizeKnownHostsOnStart")) {
         mSyncOnStartup = syncOnStartup;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param verifyOnStartup
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setVerifyOnStartup(boolean verifyOnStartup) {
      if (mVerifyOnStartup == verifyOnStartup) {
         return true;
      }
      if (setProperty(Boolean.valueOf(verifyOnStartup), "setVerifyKnownHostsOnStart")) {
         mVerifyOnStartup = verifyOnStartup;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param testExe
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setTestExe(String testExe) {
      // A null testExe compares unequal and is sent to the server.
      if (mTestExe.equals(testExe)) {
         return true;
      }
      if (setProperty(testExe, "setTestExecutable")) {
         mTestExe = testExe;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param testArgs
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setTestArgs(String testArgs) {
      if (mTestArgs.equals(testArgs)) {
         return true;
      }
      if (setProperty(testArgs, "setTestArguments")) {
         mTestArgs = testArgs;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param disableStrategy
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setDisableStrategy(int disableStrategy) {
      if (mDisableStrategy == disableStrategy) {
         return true;
      }
      // The whole bit mask is sent at once, not single strategy flags.
      if (setProperty(disableStrategy, "setDisableFailedHosts")) {
         mDisableStrategy = disableStrategy;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param reschedule
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setReschedule(boolean reschedule) {
      if (mReschedule == reschedule) {
         return true;
      }
      if (setProperty(Boolean.valueOf(reschedule), "setRescheduleJobsWithFailedHosts")) {
         mReschedule = reschedule;
         return true;
      }
      return false;
   }
   
   /**
    * Updates the corresponding configuration property.
    *
    * @param periodicCheck
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setPeriodicCheck(boolean periodicCheck) {
      if (mPeriodicCheck == periodicCheck) {
         return true;
      }
      if (setProperty(Boolean.valueOf(periodicCheck), "setActivateAutomaticAvailabilityCheck")) {
         mPeriodicCheck = periodicCheck;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param checkInterval
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setCheckInterval(int checkInterval) {
      if (mCheckInterval == checkInterval) {
         return true;
      }
      if (setProperty(Integer.valueOf(checkInterval), "setAutomaticAvailabilityCheckInterval")) {
         mCheckInterval = checkInterval;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param periodicFingerprint
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setPeriodicFingerprint(boolean periodicFingerprint) {
      if (mPeriodicFingerprint == periodicFingerprint) {
         return true;
      }
      if (setProperty(Boolean.valueOf(periodicFingerprint), "setAutomaticAvailabilityFingerprintCheck")) {
         mPeriodicFingerprint = periodicFingerprint;
         return true;
      }
      return false;
   }

   /**
    * Updates the corresponding configuration property.
    *
    * @param mailAddress
    *           The new value for the setting.
    *
    * @return {@code true} if the setting was saved successfully.
    */
   public boolean setMailAddress(String mailAddress) {
      // The argument is the receiver of equals here, so mailAddress must not be null. A null
      // cached address simply compares unequal.
      if (mailAddress.equals(mMailAddress)) {
         return true;
      }
      if (setProperty(mailAddress, "setDisableNotificationAddress")) {
         mMailAddress = mailAddress;
         return true;
      }
      return false;
   }

   /**
    * Performs a synchronization of the known hosts files with the
    * internal list.
    *
    * @return {@code true} if the sync was done successfully.
    */
   public boolean syncNow() {
      // Returns false without a client, on RPC failure, or when the reply reports no success, so
      // those cases look the same to the caller. The reply must contain "success".
      if (mRpcClient == null)
         return false;
      boolean res = false;
      Object[] params = {};
      Map<String,Object> sshrmRes;
      try {
         sshrmRes = (Map<String, Object>) mRpcClient.execute("sshResourceManager.Admin.syncKnownHostsNow",params);
         res = (boolean) sshrmRes.get("success");
      } catch (XmlRpcException e) {
         e.printStackTrace();
         return false;
      }
      return res;
   }
   /**
    * Performs a verification of the known hosts files.
    *
    * @return {@code true} if the verification was done successfully.
    */
   public boolean verifyNow() {
      // Same contract as syncNow: false without a client, on RPC failure, or when the reply
      // reports no success.
      if (mRpcClient == null) {
         return false;
      }
      boolean res = false;
      Object[] params = {};
      Map<String,Object> sshrmRes;
      try {
         sshrmRes = (Map<String, Object>) mRpcClient.execute("sshResourceManager.Admin.verifyKnownHostsNow",params);
         res = (boolean) sshrmRes.get("success");
      } catch (XmlRpcException e) {
         e.printStackTrace();
         return false;
      }
      return res;
   }
}
