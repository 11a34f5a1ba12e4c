/*
 * Declares administrative operations grouped by area: database connection, RSA pass phrase,
 * general paths, ports and limits, host management and known hosts, logging, mail, export and
 * import, LDAP and administration credentials. Every setter returns a Map<String, Object>, while
 * getRsaPassPhraseEnabled, canActivateAutomaticAvCheck and safeToDisableLdap return a plain
 * boolean.
 */
package com.jalterix.fsshresourcemanager;

import java.util.Map;

public interface FIResourceManagerAdministration {

    /*
     * admin settings
     */

    Map<String, Object> setDatabaseSettings(String driver,
            String host, String database, int port, String user, String password);
    Map<String, Object> getCurrentDbSettings();

    /**
     * Both pass phrase setters take a second confirm string next to the value being set.
     */
    Map<String, Object> setRsaUsePassPhrase(boolean use, String confirm);
    Map<String, Object> setRsaPassPhrase(String passPhrase, String confirm);
    boolean getRsaPassPhraseEnabled();

    /**
     * Sets the directory beneath which the job directories are created.
     */
    Map<String, Object> setJobDataDir(String path);
    Map<String, Object> setKnownHostsFile(String path);
    Map<String, Object> setInputFileServerPort(int port);
    Map<String, Object> setResultFileServerPort(int port);
    Map<String, Object> setFileTransferTimeout(int seconds);
    Map<String, Object> setOutputBufferSize(int bytes);
    Map<String, Object> setMaximumNumberOfJobs(int maxJobs);
    Map<String, Object> setDeleteTemporaryRemoteFiles(boolean doDelete);
    Map<String, Object> setTimeZone(String zoneId);
    Map<String, Object> setAllowCommandsInArgs(boolean allow);
    Map<String, Object> getCurrentGeneralSettings();
    Map<String, Object> setTestExecutable(String path);
    Map<String, Object> setTestArguments(String arguments);
    Map<String, Object> setDisableFailedHosts(int maxFails);
    Map<String, Object> setRescheduleJobsWithFailedHosts(boolean reschedule);
    Map<String, Object> setActivateAutomaticAvailabilityCheck(boolean activate);
    Map<String, Object> setAutomaticAvailabilityCheckInterval(int seconds);
    Map<String, Object> setAutomaticAvailabilityFingerprintCheck(boolean doFpCheck);
    Map<String, Object> setDisableNotificationAddress(String mail);
    Map<String, Object> syncKnownHostsNow();
    Map<String, Object> verifyKnownHostsNow();
    Map<String, Object> setSynchronizeKnownHostsOnStart(boolean activate);
    Map<String, Object> setVerifyKnownHostsOnStart(boolean activate);

    Map<String, Object> getCurrentHostManagementSettings();
    boolean canActivateAutomaticAvCheck();

    Map<String, Object> setConsoleLogging(boolean activation);
    Map<String, Object> setMaxLogFileSize(int size);
    Map<String, Object> setMaxLogFileBackups(int backups);
    Map<String, Object> setFileLoggingLevel(String level);
    Map<String, Object> setConsoleLoggingLevel(String level);
    Map<String, Object> getCurrentLoggingSettings();

    Map<String, Object> getCurrentMailerSettings();
    /**
     * Takes ten parameters: the auth flag, server host and port, credentials, recipient, sender
     * and the three transport security flags tls, ssl and startTls.
     */
    Map<String, Object> setSmtpSettings(
            boolean auth, String host, int port, String user, String password, String recipient, String sender,
            boolean tls, boolean ssl, boolean startTls);
    /**
     * Has the same parameters as the previous overload plus a trailing encoding string.
     */
    Map<String, Object> setSmtpSettings(
            boolean auth, String host, int port, String user, String password, String recipient, String sender,
            boolean tls, boolean ssl, boolean startTls, String encoding);
    Map<String, Object> sendTestMailNow();

    /**
     * Returns a String, while the import and validation calls below return maps; includeData is
     * its only parameter.
     */
    String triggerExport(boolean includeData);
    /**
     * Takes a confirmFail flag next to the path, whereas validateExportFile takes only the path.
     */
    Map<String, Object> doImport(String path, boolean confirmFail);
    Map<String, Object> validateExportFile(String path);

    Map<String, Object> getCurrentLdapSettings();
    /**
     * setLdapSettings and testLdapSettings take the same Map<String, Object> type, so one settings
     * map can be passed to either.
     */
    Map<String, Object> setLdapSettings(Map<String, Object> ldapSettings);
    Map<String, Object> testLdapSettings(Map<String, Object> ldapSettings);
    boolean safeToDisableLdap();
    
    /**
     * Sets the Administration user credentials.
     */
    Map<String, Object> setAdministrationCredentials(String user, String password);
}
