/*
 * Builds the resource manager's runtime configuration from a Java properties file. The constructor
 * loads the file into mProps once. getConfiguration then creates a fresh
 * FSshResourceManagerConfiguration, attaches it to the given state and runs a fixed sequence of
 * init steps. Each step reads its own keys, logs and falls back to a default when a key is missing
 * or malformed, and writes the result into the configuration. Several steps also act outside that
 * object: they set the JVM default time zone, reconfigure FLogger, fill the static canceler
 * registry, initialise Hibernate and start two file servers. postInit runs later, once the state
 * is built, for optional checks that call the state's own methods.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FCancelerCode;
import com.jalterix.fsshresourcemanager.config.FKeyPair;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.reflection.FClassLoader;
import com.jalterix.fsshresourcemanager.reflection.FCompiler;
import com.jalterix.fsshresourcemanager.reflection.FReflectionException;
import com.jalterix.fsshresourcemanager.utils.FPasswordReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.mail.internet.AddressException;

public class FSshRMStateInitializer
{

    /**
     * Every key/value pair read from the properties file; it is filled once by loadPropertiesFile
     * in the constructor and afterwards only read by the init steps and postInit.
     */
    Properties mProps;
    /**
     * Path of the properties file, handed unchanged to each configuration that getConfiguration
     * creates.
     */
    String mPropsFile;
    /**
     * Prefix for relative paths. It is concatenated directly with no separator added, so a base of
     * /opt/rm/ and jobs give /opt/rm/jobs, while a base of /opt/rm would give /opt/rmjobs.
     */
    String mBaseDir;

    /**
     * Loading happens here, so a missing or unreadable properties file fails construction with
     * FInitalizeException before any configuration step can run.
     */
    public FSshRMStateInitializer(String baseDir, String propsFile) throws FInitalizeException
    {
        mBaseDir = baseDir;
        mPropsFile = propsFile;

        loadPropertiesFile(propsFile);
    }

    /**
     * Returns the loaded Properties object itself rather than a copy, so entries a caller changes
     * are seen by later init steps and by postInit.
     */
    Properties getProperties()
    {
        return mProps;
    }

    /**
     * Runs the init steps in an order some of them rely on. The host manager from
     * initAvailabilityChecker and the known hosts file from initKnownHostsFile must both exist
     * before initScheduler reads them. An FInitalizeException from any step stops the sequence and
     * propagates to the caller; steps that already ran keep their effects, such as the JVM time
     * zone and logger settings.
     */
    FSshResourceManagerConfiguration getConfiguration( FSshResourceManagerState state, boolean resetRsaPassphrase ) throws FInitalizeException
    {
        FSshResourceManagerConfiguration config = new FSshResourceManagerConfiguration(mBaseDir, mPropsFile);
        // The configuration is attached before any step runs, so the state already refers to it
        // when later steps pass state to the objects they construct.
        state.setConfiguration(config);

        // The time zone goes first because it changes the JVM-wide default before anything else is
        // created.
        initCalendar(config);
        // Logging is reconfigured early so that most later steps log with the configured levels,
        // console setting and file rotation.
        initLogging(config);
        initWorkingDir(config);
        initTempFileHandling(config);

        initThreadPool(config);

        // The database connection settings are validated and FHibernateUtil is initialised here; a
        // missing mandatory database key throws and aborts the rest of the sequence.
        initDatabaseConfig(config);
        // resetRsaPassphrase is passed through unchanged; it only takes effect when a passphrase
        // was actually in use.
        initRsaConfig(config, resetRsaPassphrase);
        initKnownHostsFile(config);

        initMailer(config);

        // The FHostManager built here is read back by initScheduler, which throws if it is
        // missing, so this call has to stay ahead of initScheduler.
        initAvailabilityChecker(state, config);
        // Besides the host manager, the scheduler reads the known hosts file chosen by
        // initKnownHostsFile, so both earlier steps are prerequisites.
        initScheduler(state, config);

        // Fills the static canceler registry shared through FSshResourceManagerState rather than
        // the configuration object.
        initCancelers(config);
        initXForwarding(config);

        // Starts the result and input file servers, so after this step the servers are running.
        initFileServers(state, config);
        initGeneralSettings(config);
        initTestJob(config);
        initAdminAccount(config);
        initLdapConfig(config);

        return config;
    }

    /**
     * Replaces mProps with a new Properties object and fills it from the file. A missing file and
     * a read error are both logged and rethrown as FInitalizeException carrying only the original
     * exception's message. The stream is closed in finally whether loading succeeded or not.
     */
    private void loadPropertiesFile( String propertiesFile ) throws FInitalizeException
    {
        mProps = new Properties();
        FileInputStream fi = null;
        try
        {
            // load properties
            fi = new FileInputStream(propertiesFile);
            // Properties.load on an InputStream reads the file as ISO 8859-1, and a key that
            // appears twice keeps its last value.
            mProps.load(fi);
        }
        catch (FileNotFoundException e1)
        {
            FLogger.error("Could not load configuration file \"" + propertiesFile + "\"", this.getClass());
            throw new FInitalizeException(e1.getMessage());
        }
        catch (IOException e1)
        {
            FLogger.error("Could not load configuration file \"" + propertiesFile + "\"", this.getClass());
            throw new FInitalizeException(e1.getMessage());
        }
        finally
        {
            // An IOException while closing is swallowed, so it can neither replace the exception
            // thrown from the catch blocks nor fail a load that succeeded.
            try
            {
                if (fi != null)
                    fi.close();
            }
            catch (IOException ignore)
            {}
        }
    }

    /**
     * The configuration test run is switched on only by the presence of testExecutable.
     * testArguments is read only in that case; when it is absent, the configuration keeps whatever
     * getTestArguments already returns, and that value appears in the log line.
     */
    private void initTestJob( FSshResourceManagerConfiguration config )
    {
        if (mProps.containsKey("testExecutable"))
        {
            config.setTestExecutable(mProps.getProperty("testExecutable"));
            if (mProps.containsKey("testArguments"))
                config.setTestArguments(mProps.getProperty("testArguments"));

            FLogger.info("Using command line \"" + config.getTestExecutable() + " " + config.getTestArguments()
                    + "\" for configuration tests on all hosts.", this.getClass());
        }
        else
        {
            FLogger
                    .info("Property file does not specify a \"testExecutable\". Deactivating configuration test run on all hosts.",
                            this.getClass());
            // A null executable is the value this method uses to mark the configuration test as
            // deactivated.
            config.setTestExecutable(null);
        }
    }

    /**
     * Reads the periodic availability check settings and packs them into a new FHostManager stored
     * in the configuration. Flags use exact, case-sensitive comparisons. Activation and
     * rescheduling are on only for the literal true, and the fingerprint check is off only for the
     * literal false. So True or yes leaves all three at their defaults: off, on and off.
     */
    private void initAvailabilityChecker( FSshResourceManagerState state, FSshResourceManagerConfiguration config )
            throws FInitalizeException
    {
        boolean activate = false;
        // The default of 60 is described as seconds in the log messages and is reused for every
        // rejected value.
        int interval = 60;
        boolean fingerprintCheck = true;
        String disableSettings = "none";
        String notificationEmail = null;
        boolean reschedule = false;

        if (mProps.containsKey("activateAutomaticAvailabilityCheck") && mProps.getProperty("activateAutomaticAvailabilityCheck").equals("true"))
        {
            activate = true;
            // The configuration flag is only ever set to true here; when activation is not
            // requested, the configuration keeps its own default.
            config.setActivatePeriodicCheck(true);
        }

        if (mProps.containsKey("automaticAvailabilityCheckInterval"))
        {
            try
            {
                interval = Integer.parseInt(mProps.getProperty("automaticAvailabilityCheckInterval"));
                // Zero and negative numbers are rejected as well as non-numbers. For example, -5
                // and abc both end up as 60, while 120 is kept.
                if (interval <= 0)
                {
                    FLogger
                            .warn(
                                    "The property \"automaticAvailabilityCheckInterval\" has an invalid value, using default value (60 seconds).",
                                    this.getClass());
                    interval = 60;
                }
            }
            catch (NumberFormatException ex)
            {
                FLogger.warn(
                        "The property \"automaticAvailabilityCheckInterval\" has an invalid value, using default value (60 seconds).",
                        this.getClass());
                interval = 60;
            }
        }
        else
        {
            FLogger
                    .info(
                            "Properties file does not specify \"automaticAvailabilityCheckInterval\", using default value (60 seconds).",
                            this.getClass());
        }
        // The interval is stored even when the periodic check is not activated.
        config.setAvailabilityCheckInterval(interval);

        // containsKey is checked first because getProperty returns null for an absent key, and
        // calling equals on that null would throw.
        if (mProps.containsKey("automaticAvailabilityFingerprintCheck") && mProps.getProperty("automaticAvailabilityFingerprintCheck").equals("false"))
        {
            fingerprintCheck = false;
            FLogger.info("Deactivating automatic fingerprint check", this.getClass());
        }
        config.setPeriodicFingerprintCheck(fingerprintCheck);

        // The disableFailedHosts value is passed on as a raw string with no validation here; when
        // the key is absent the string none is used.
        if (mProps.containsKey("disableFailedHosts"))
            disableSettings = mProps.getProperty("disableFailedHosts");

        if (mProps.containsKey("rescheduleJobsWithFailedHosts") && mProps.getProperty("rescheduleJobsWithFailedHosts").equals("true"))
            reschedule = true;

        if (mProps.containsKey("disableNotificationAddress"))
            notificationEmail = mProps.getProperty("disableNotificationAddress");

        // The host manager receives the state and its mMutex together with the same interval and
        // flags stored in the configuration above. notificationEmail stays null when
        // disableNotificationAddress is absent.
        config.setHostManager(new FHostManager(state, state.mMutex, disableSettings, reschedule, activate, interval, fingerprintCheck, notificationEmail));
    }

    /**
     * Chooses the time zone from the timeZone key and installs it as the JVM-wide default, so
     * every later Calendar and default date handling in the process uses it. The value local, in
     * any letter case, means the current default zone, and so does a missing key.
     */
    private void initCalendar( FSshResourceManagerConfiguration config )
    {
        TimeZone timeZone = null;

        // The ID of the current default is captured before anything changes, so the switch message
        // is logged only when the zone really differs.
        String curDefault = TimeZone.getDefault().getID();
        if (mProps.containsKey("timeZone"))
        {
            String tzs = mProps.getProperty("timeZone");
            // toLowerCase makes local, LOCAL and Local equivalent, while all other values are
            // passed to TimeZone exactly as written.
            if (tzs.toLowerCase().equals("local"))
            {
                // use local time
                timeZone = Calendar.getInstance().getTimeZone();
            }
            else
            {
                // use configured
                timeZone = TimeZone.getTimeZone(tzs); // falls back to GMT for unknown IDs

                // check if valid
                if (!tzs.equals("GMT") && timeZone.getID().equals("GMT"))
                {
                    // TimeZone.getTimeZone returns GMT for an ID it does not recognise. A GMT
                    // result for any input other than the literal GMT is therefore treated as
                    // unknown: Europe/Nowhere lands here, while GMT itself is accepted.
                    String[] availableTZs = TimeZone.getAvailableIDs();

                    StringBuilder sb = new StringBuilder();
                    // The list of valid IDs is joined with a comma and newline between entries,
                    // with no separator before the first, and becomes part of one warning message.
                    for (int i = 0; i < availableTZs.length; i++)
                    {
                        if (i != 0)
                            sb.append(",\n");
                        sb.append(availableTZs[i]);
                    }

                    FLogger.warn("The given timeZone " + tzs
                            + " cannot be identified. Using local time zone "
                            + "Valid values are: " + sb.toString(), this.getClass());

                    // An unknown zone falls back to the zone that was the default before this
                    // method ran, not to the GMT that getTimeZone returned.
                    timeZone = Calendar.getInstance().getTimeZone();
                }
            }
        }
        else
        {
            // A missing key keeps the current default zone, so setDefault below leaves it
            // unchanged.
            timeZone = Calendar.getInstance().getTimeZone();
            FLogger.info("The properties file does not include the setting \"timeZone\", using local time.", this.getClass());
        }

        // set JVM default
        TimeZone.setDefault(timeZone);
        // The comparison uses zone IDs, so choosing local, or a configured zone equal to the
        // current one, produces no switch message.
        if (!curDefault.equals(timeZone.getID()))
            FLogger.info("Switching to " + timeZone.getID() + " time.", this.getClass());

        config.setTimeZone(timeZone);
    }

    /**
     * Configures and starts two servers, one for result files and one for input files, both using
     * the same transfer timeout and output buffer size. Each port must parse as an integer from 0
     * to 65535; anything else, or a missing key, becomes 0, which the messages describe as a
     * random port. The port a server actually uses is read back from it after start.
     */
    private void initFileServers( FSshResourceManagerState state, FSshResourceManagerConfiguration config )
            throws FInitalizeException
    {

        // The deprecated key only produces a log line; its value is never read.
        if (mProps.containsKey("useResultFileCompression"))
        {
            FLogger.info("Properties file contains the deprecated setting \"useResultFileCompression\". It is ignored.", this.getClass());
        }

        int serverPort = 0;
        if (!mProps.containsKey("resultFileServerPort"))
        {
            FLogger
                    .warn(
                            "The properties file does not specify which port to use to transfer result files. Using default value (0=random port)",
                            this.getClass());
            serverPort = 0;
        }
        else
        {
            try
            {
                serverPort = Integer.parseInt(mProps.getProperty("resultFileServerPort"));

                // 0xFFFF is 65535, the highest TCP port. For example, 70000 or -1 is replaced by
                // 0, while 8080 is kept.
                if (serverPort < 0 || serverPort > 0xFFFF)
                {
                    FLogger
                            .warn(
                                    "The property \"resultFileServerPort\" has an invalid value, using default value (0=random port).",
                                    this.getClass());
                    serverPort = 0;
                }
            }
            catch (NumberFormatException ex)
            {
                FLogger
                        .warn(
                                "The property \"resultFileServerPort\" has an invalid value, using default value (0=random port).",
                                this.getClass());
                serverPort = 0;
            }
        }

        // The output buffer size is stored in the configuration before either server is built,
        // because both constructors read it back through getOutputBufferSize.
        if (!mProps.containsKey("outputBufferSize"))
        {
            FLogger.warn("The properties file does not specify the outputBufferSize. Using default value (0=unlimited)", this.getClass());
            config.setOutputBufferSize(0);
        }
        else
        {
            try
            {
                // The buffer size is stored as parsed with no range check, so a negative number
                // passes through unchanged. Only a non-number falls back to 0.
                config.setOutputBufferSize(Integer.parseInt(mProps.getProperty("outputBufferSize")));
            }
            catch (NumberFormatException ex)
            {
                FLogger.warn("The property \"outputBufferSize\" has an invalid value, using default size (0=unlimited).", this.getClass());
                config.setOutputBufferSize(0);
            }
        }

        int timeout = 60000;
        if (!mProps.containsKey("fileTransferTimeout"))
            FLogger
                    .warn(
                            "Properties file does not specify the timeout to use during result file transmision. Using default value (60 seconds)",
                            this.getClass());
        else
        {
            try
            {
                timeout = Integer.parseInt(mProps.getProperty("fileTransferTimeout"));
                // The property is given in seconds and converted to milliseconds, so 30 becomes
                // 30000. The multiplication is in int, so any input above 2147483 wraps around.
                timeout *= 1000;

                FLogger.info("Setting file transfer timeout to : " + timeout, this.getClass());
            }
            catch (NumberFormatException ex)
            {
                FLogger.warn("The property \"fileTransferTimeout\" has an invalid value, using default value (60 seconds).", this.getClass());
                timeout = 60000;
            }
        }

        // The timeout is stored in milliseconds, and the same value is passed to both server
        // constructors.
        config.setFileTransferTimeout(timeout);

        // The log labels the buffer size in MB; the value itself is whatever was parsed, or 0.
        FLogger.info("Output buffer is set to: " + (config.getOutputBufferSize()) + "MB", this.getClass());
        // The server is stored in the configuration before startServer, and the logged port is
        // read from the running server afterwards, so it reflects the port in use rather than a
        // requested 0.
        FResultFileServer rfServer = new FResultFileServer(state, serverPort, timeout, config.getOutputBufferSize());
        config.setResultServer(rfServer);
        rfServer.startServer();
        FLogger.info("Result file server started on port " + rfServer.getPort(), this.getClass());

        // input server init
        if (!mProps.containsKey("inputFileServerPort"))
        {
            FLogger
                    .warn(
                            "The properties file does not specify which port to use to transfer input files. Using default value (0=random port)",
                            this.getClass());
            // serverPort still holds the result server's value here, so every branch assigns it
            // again before the input server uses it.
            serverPort = 0;
        }
        else
        {
            try
            {
                serverPort = Integer.parseInt(mProps.getProperty("inputFileServerPort"));

                if (serverPort < 0 || serverPort > 0xFFFF)
                {
                    FLogger
                            .warn(
                                    "The property \"inputFileServerPort\" has an invalid value, using default value (0=random port).",
                                    this.getClass());
                    serverPort = 0;
                }
            }
            catch (NumberFormatException ex)
            {
                FLogger
                        .warn(
                                "The property \"inputFileServerPort\" has an invalid value, using default value (0=random port).",
                                this.getClass());
                serverPort = 0;
            }
        }

        // The input server gets the same timeout and buffer size as the result server; only its
        // port is configured separately.
        FInputFileServer ifServer = new FInputFileServer(state, serverPort, timeout, config.getOutputBufferSize());
        config.setInputServer(ifServer);
        ifServer.startServer();
        FLogger.info("Input file server started on port " + ifServer.getPort(), this.getClass());
    }

    /**
     * A default X server is configured only when both XServerHostName and XServerPort are present;
     * if either is missing, this method writes nothing to the configuration.
     */
    private void initXForwarding( FSshResourceManagerConfiguration config )
    {
        if (!mProps.containsKey("XServerHostName"))
        {
            FLogger.info("No default X Server to forward to configured", this.getClass());
            return;
        }
        if (!mProps.containsKey("XServerPort"))
        {
            FLogger.info("No default X Server port to forward to configured", this.getClass());
            return;
        }
        // The name is stored before the port is validated, so each failure path below has to clear
        // it again.
        config.setXServerName(mProps.getProperty("XServerHostName"));

        try
        {
            config.setXServerPort(Integer.parseInt(mProps.getProperty("XServerPort")));
        }
        catch (NumberFormatException ex)
        {
            FLogger.error("Configured X Server Port is invalid, needs to be an Integer in the range of 0 and "
                    + 0xFFFF + ", no default X server to forward to configured", this.getClass());
            // Clearing the name marks forwarding as unconfigured when the port is not a number.
            // The port setter was never reached, so the configuration keeps its previous port
            // value.
            config.setXServerName(null);
            return;
        }
        // The range check runs after the port was stored, so an out-of-range value such as 70000
        // stays in the configuration's port while the name is cleared.
        if (config.getXServerPort() < 0 || config.getXServerPort() > 0xFFFF)
        {
            FLogger.error("Configured X Server Port is invalid, needs to be an Integer in the range of 0 and " + 0xFFFF
                    + ", no default X server to forward to configured", this.getClass());
            config.setXServerName(null);
        }
        
        FLogger.info("X forwarding is defaulted to: " + config.getXServerName() +  ":" + config.getXServerPort() , this.getClass());
    }

    /**
     * Collects rotation, console and level settings into locals with defaults, applies them all to
     * FLogger, calls reinit, and only then logs what was chosen, so these messages already go
     * through the new settings. Each ...Set flag records whether a value came from the file. The
     * flag is also cleared when parsing fails or when FLogger's level setter returns false, which
     * turns the report into a warning naming the default.
     */
    private void initLogging( FSshResourceManagerConfiguration config )
    {
        // The log messages describe the size in KB; 500 and 10 backups are the values used
        // whenever the keys are missing or unparsable.
        long maxSize = 500;
        boolean maxSizeSet = true;
        int maxBackups = 10;
        boolean maxBackupsSet = true;

        boolean consoleLogging = true;
        boolean consoleLoggingSet = true;

        String logLevel = "debug";
        boolean logLevelSet = true;

        String clogLevel = "debug";
        boolean clogLevelSet = true;

        // Only presence and number format are checked, so zero or negative sizes and backup counts
        // reach FLogger unchanged.
        if (!mProps.containsKey("maxLogFileSize"))
        {
            maxSizeSet = false;
        }
        else
        {
            String size = mProps.getProperty("maxLogFileSize");
            try
            {
                maxSize = Long.parseLong(size);
            }
            catch (NumberFormatException ex)
            {
                // On a parse failure, maxSize keeps its default of 500 and the flag makes the
                // final report a warning.
                maxSizeSet = false;
            }
        }

        if (!mProps.containsKey("maxLogFileBackups"))
        {
            maxBackupsSet = false;
        }
        else
        {
            String size = mProps.getProperty("maxLogFileBackups");
            try
            {
                maxBackups = Integer.parseInt(size);
            }
            catch (NumberFormatException ex)
            {
                maxBackupsSet = false;
            }
        }

        if (!mProps.containsKey("consoleLogging"))
        {
            consoleLoggingSet = false;
        }
        else
        {
            String cl = mProps.getProperty("consoleLogging");
            // Console logging is turned off only by the exact string false; any other value,
            // including FALSE, leaves it on.
            if (cl.equals("false"))
                consoleLogging = false;
        }

        if (!mProps.containsKey("fileLoggingLevel"))
        {
            logLevelSet = false;
        }
        else
        {
            logLevel = mProps.getProperty("fileLoggingLevel");
        }
        if (!mProps.containsKey("consoleLoggingLevel"))
        {
            clogLevelSet = false;
        }
        else
        {
            clogLevel = mProps.getProperty("consoleLoggingLevel");
        }

        // All setters are applied before reinit, so the logger is rebuilt once with the complete
        // set of values.
        FLogger.setMaxBackups(maxBackups);
        // The long is narrowed to int for FLogger, so values beyond the int range wrap; for
        // example, 4294967796 becomes 500.
        FLogger.setMaxFileSize((int) maxSize);
        FLogger.setConsoleLogEnabled(consoleLogging);
        if (!FLogger.setFileLoggingLevel(logLevel))
            logLevelSet = false;
        if (!FLogger.setConsoleLoggingLevel(clogLevel))
            clogLevelSet = false;
        // Messages logged before this call, including those from initCalendar, went out under the
        // previous logger settings.
        FLogger.reinit();

        FLogger.info("Setting up logging...", this.getClass());
        if (!consoleLoggingSet)
            FLogger.warn("Properties file does not specify property \"consoleLogging\". Using default (true)", this
                    .getClass());
        else
            FLogger.info("Console logging enabled: " + consoleLogging, this.getClass());
        if (!logLevelSet)
            FLogger.warn("Properties file does not specify property \"fileLoggingLevel\" or it is no valid value. Using default (debug)", this
                    .getClass());
        else
            FLogger.info("Logging level is: " + logLevel, this.getClass());
        // The console level is reported only when console logging is on, although it was passed to
        // FLogger either way.
        if (consoleLogging)
        {
            if (!clogLevelSet)
                FLogger.warn("Properties file does not specify property \"consoleLoggingLevel\" or it is no valid value. Using default (debug)", this
                        .getClass());
            else
                FLogger.info("Console logging level is: " + clogLevel, this.getClass());
        }

        if (!maxSizeSet)
            FLogger.warn("Properties file does not specify property \"maxLogFileSize\" or it is no valid number. Using default size (500KB)", this
                    .getClass());
        else
            FLogger.info("Maximum logfile size is: " + maxSize + "KB", this.getClass());

        if (!maxBackupsSet)
            FLogger.warn("Properties file does not specify property \"maxLogFileBackups\" or it is no valid number. Using default number (10)", this
                    .getClass());
        else
            FLogger.info("Maximum logfile backups: " + maxBackups, this.getClass());
    }

    /**
     * Writes every SMTP field into the configuration whether or not mailing is enabled. An FMailer
     * is created only when smtpEnable is exactly true and both smtpHost and smtpFromAddress are
     * present. The enable flag only ever goes from true to false, so any failed condition keeps
     * the mailer off for the rest of the method.
     */
    private void initMailer( FSshResourceManagerConfiguration config )
    {
        boolean enable = true;
        if (!mProps.containsKey("smtpEnable") || !mProps.getProperty("smtpEnable").equals("true"))
        {
            FLogger.info("Mailer function disabled", this.getClass());
            enable = false;
        }

        // A missing host is stored as an empty string, and the error about it is logged even when
        // smtpEnable already disabled mailing.
        String host = "";
        if (!mProps.containsKey("smtpHost"))
        {
            FLogger.error("Properties file has \"smtpEnable\" set to true, but is missing the \"smtpHost\" key", this
                    .getClass());
            enable = false;
        }
        else
        {
            host = mProps.getProperty("smtpHost");
        }
        config.setSmtpHost(host);

        if (enable)
            FLogger.info("Setting up mailer function", this.getClass());

        // The port is not range-checked; an unparsable value logs a warning and keeps 25.
        int port = 25;
        if (!mProps.containsKey("smtpPort"))
        {
            FLogger.info("Properties contains SMTP configuration, but no server port. Using default (25)", this.getClass());
        }
        else
        {
            try
            {
                port = Integer.parseInt(mProps.getProperty("smtpPort"));
            }
            catch (NumberFormatException e)
            {
                FLogger.warn("Invalid SMTP server port in the properties. Using default (25)", this.getClass());
            }
        }
        config.setSmtpPort(port);

        String user = null;
        if (mProps.containsKey("smtpUser"))
            user = mProps.getProperty("smtpUser");
        config.setSmtpUser(user);

        String pass = null;
        if (mProps.containsKey("smtpPass"))
            pass = mProps.getProperty("smtpPass");
        config.setSmtpPass(pass);

        String from = "";
        // When mailing is already disabled, this check is skipped and the else branch reads
        // smtpFromAddress directly, which yields null if the key is absent. Only an otherwise
        // enabled setup without the key is disabled here.
        if (enable && !mProps.containsKey("smtpFromAddress"))
        {
            FLogger
                    .warn(
                            "Properties contain smtp setup, but key \"smtpFromAddress\" is missing, disabling mailer function",
                            this.getClass());
            enable = false;
        }
        else
        {
            from = mProps.getProperty("smtpFromAddress");
        }

        boolean debug = false;
        // Debug output is on only for the exact string true, like the other SMTP flags.
        if (mProps.containsKey("smtpDebug") && mProps.getProperty("smtpDebug").equals("true"))
        {
            debug = true;
        }

        config.setSmtpFromAddress(from);
        config.setSmtpDebug(debug);

        String to = "";
        if (mProps.containsKey("smtpDefaultToAddress"))
        {
            to = mProps.getProperty("smtpDefaultToAddress");
        }
        config.setSmtpDefaultToAddress(to);

        boolean testMail = false;
        if (mProps.containsKey("smtpTestMail") && mProps.getProperty("smtpTestMail").equals("true"))
        {
            testMail = true;
        }

        // PLAIN is the default and stays in place for a missing key and for any unrecognised
        // value.
        FMailer.FMailerMode mode = FMailer.FMailerMode.PLAIN;
        if (mProps.containsKey("smtpMode"))
        {
            // The mode is matched case-insensitively against starttls and ssl. So STARTTLS selects
            // STARTTLS, while tls falls through and stays PLAIN.
            String key = mProps.getProperty("smtpMode").toLowerCase();

            if (key.equals("starttls"))
            {
                mode = FMailer.FMailerMode.STARTTLS;
            }
            else if (key.equals("ssl"))
            {
                mode = FMailer.FMailerMode.SSL;
            }
        }

        config.setSmtpMode(mode);
        config.setSmtpTestMail(testMail);

        // Every configuration setter has already run at this point, so the stored SMTP settings
        // match what the mailer is built with.
        if (enable)
        {
            FMailer mailer;
            try
            {
                mailer = new FMailer(host, port, user, pass, from, debug, mode);
                config.setMailer(mailer);
            }
            catch (AddressException e)
            {
                FLogger.error("An error occured, trying to create the mailer: " + e.getMessage() + ". Disabling mailer function", this.getClass());
                return;
            }
            // The default recipient is set on the mailer only when the key exists, while the
            // configuration always received either that value or an empty string.
            if (mProps.containsKey("smtpDefaultToAddress"))
                mailer.setDefaultToAddress(to);
            if (testMail)
            {
                // The test mail is sent to the from address itself. If sendMail reports failure,
                // the mailer is removed from the configuration, which disables mailing even though
                // the object was built.
                if (!mailer
                        .sendMail(from, "[SSHResourceManager] Setup test mail",
                                "This is a test email that confirms that the mailer function of the SSHResourceManager is working"))
                {
                    FLogger.error("Failed to send test email. Please check your mail settings. Disabling mail feature.", this.getClass());
                    config.setMailer(null); // disable mailer                    
                }
            }
        }
    }

    /**
     * Resolves the job data directory and creates it, with any missing parents, when it is absent.
     * Initialisation fails when the directory cannot be created or when the path exists as
     * something other than a directory. The configuration receives the value as configured, not
     * the resolved path. For example, with base /opt/rm/ and jobDataDir data, the directory
     * checked is /opt/rm/data but data is stored.
     */
    private void initWorkingDir( FSshResourceManagerConfiguration config ) throws FInitalizeException
    {
        String dataDir = "";
        if (!mProps.containsKey("jobDataDir"))
        {
            FLogger
                    .warn(
                            "The properties file does not specify the \"jobDataDir\" setting, using default (subdirectory /jobs in the resource manager's working directory)",
                            this.getClass());
            // The default is built by plain concatenation with the base directory, so it depends
            // on the base ending with a separator.
            dataDir = mBaseDir + "jobs";
        }
        else
        {
            dataDir = mProps.getProperty("jobDataDir");
        }

        // The unprefixed value is kept for the configuration, while dataDir and f go on to be
        // resolved against the base directory.
        String configDataDir = dataDir;

        FLogger.info("Storing temporary data in: " + dataDir, this.getClass());

        File f = new File(dataDir);
        // Only relative paths get the base directory prefixed; an absolute jobDataDir such as
        // /var/jobs is used as is.
        if (!f.isAbsolute())
        {
            dataDir = mBaseDir + dataDir;
            f = new File(dataDir);
        }

        if (!f.exists())
        {
            FLogger.info("Directory does not exist, trying to create '" + f.getAbsolutePath() + "'...", this.getClass());
            // mkdirs returns false when any part of the path cannot be created, and that is turned
            // into an initialisation failure.
            if (!f.mkdirs())
            {
                throw new FInitalizeException("Could not create directory for temporary data: " + dataDir
                        + ". Make sure you have the required priviliges to create that directory (failed to create dir: " + f.getAbsolutePath() + ")!");
            }
            else
            {
                FLogger.info("Done.", this.getClass());
            }
        }
        else if (!f.isDirectory())
        {
            // A path that exists as a regular file is fatal, because no directory can be created
            // at that location.
            throw new FInitalizeException("The path to store temporary job data at ('" + f.getAbsolutePath() + "') exists, but is no directory!");
        }

        // The directory has been checked or created by this point, so a stored value always refers
        // to an existing directory when resolved the same way.
        config.setDataDir(configDataDir);
        FLogger.info("Temporary job data will be stored at: " + f.getAbsolutePath(), this.getClass());
    }

    /**
     * Fills the static FSshResourceManagerState.sCancelers registry, keyed by class name, from
     * four sources in turn. These are the two built-in cancelers, classes from
     * FCancelerCode.getCancelers, classes loaded by name from cancelerToLoadN keys, and classes
     * compiled from cancelerToCompileN source files. A failure for one entry is logged and skipped
     * without stopping the others.
     */
    private void initCancelers( FSshResourceManagerConfiguration config )
    {
        // load default Cancelers
        FSshResourceManagerState.sCancelers.put("com.jalterix.fsshresourcemanager.FJobCancelerLinux", FJobCancelerLinux.class);
        FSshResourceManagerState.sCancelers.put("com.jalterix.fsshresourcemanager.FJobCancelerWin", FJobCancelerWin.class);

        // load custom cancelers, if any

        @SuppressWarnings("unchecked")
        List<FCancelerCode> codeList = FCancelerCode.getCancelers();

        // Null list entries, and entries whose getCancelerClass returns null, are skipped without
        // being registered.
        if (codeList.size() > 0)
        {
            FLogger.info("Loading " + codeList.size() + " canceler classes from the database", this.getClass());
            Iterator<FCancelerCode> it = codeList.iterator();

            while (it.hasNext())
            {
                FCancelerCode code = it.next();

                // The log line says compiling because getCancelerClass is what produces the class
                // object from the stored code.
                if (code != null)
                {
                    FLogger.info("Compiling canceler: " + code.getClassName(), this.getClass());
                    Class<?> cl = code.getCancelerClass();

                    if (cl != null)
                    {
                        FSshResourceManagerState.sCancelers.put(code.getClassName(), cl);
                    }
                }
            }
        }

        // Numbered keys are read from 1 upward and stop at the first missing number. With
        // cancelerToLoad1 and cancelerToLoad3 but no cancelerToLoad2, only the first is loaded.
        // Without either key numbered 1, both loops are skipped.
        if (!mProps.containsKey("cancelerToCompile1") && !mProps.containsKey("cancelerToLoad1"))
            return;

        // pre compiled cancelers
        boolean tryAnother = true;
        // The same counter runs for the load loop and is reset to 1 before the compile loop.
        int count = 1;

        while (tryAnother)
        {
            String key = "cancelerToLoad" + count;
            if (!mProps.containsKey(key))
                tryAnother = false;
            else
            {
                String className = mProps.getProperty(key);

                try
                {
                    // An instance is created only to check that the class implements
                    // FIJobCanceler. The instance is then discarded, and the class itself is what
                    // gets registered.
                    Class<?> cl = FClassLoader.loadClass(className);
                    Object o2 = FClassLoader.getInstanceOf(cl);

                    // A class that loads but does not implement the interface is only logged, not
                    // registered.
                    if (o2 instanceof FIJobCanceler)
                    {
                        FSshResourceManagerState.sCancelers.put(className, cl);// add
                        // to
                        // canceler
                        // list
                        FLogger.info("Added " + cl.getCanonicalName() + " to possible Job cancelers", this.getClass());
                    }
                    else
                    {
                        FLogger
                                .info(
                                        "Succesfully instantiated object of class " + cl.getCanonicalName() + " but that class does not implement the FIJobCanceler interface",
                                        this.getClass());
                    }
                }
                catch (FReflectionException ex)
                {
                    FLogger.error("An error occured while trying to instantiate object of canceler class:" + className + ": " + ex.getMessage(), this
                            .getClass());
                }
            }
            count++;
        }

        // Compilation is attempted only when cancelerToCompile1 exists, so a list starting at 2 is
        // ignored.
        if (!mProps.containsKey("cancelerToCompile1"))
            return;

        tryAnother = true;
        count = 1;
        FCompiler compiler;
        try
        {
            // If no compiler can be created, every compile entry is skipped, while cancelers
            // registered earlier in this method stay in place.
            compiler = new FCompiler();
        }
        catch (FInitalizeException ex)
        {
            FLogger
                    .info(
                            "The configuration file includes a canceler source file to compile, but compilation could not be initiated: " + ex.getMessage(),
                            this.getClass());
            FLogger.info("Make sure that you have a Java Development Kit > v1.6 installed and are running the SSH Resource Manager using it", this
                    .getClass());
            return;
        }

        while (tryAnother)
        {
            String key = "cancelerToCompile" + count;
            String cKey = "cancelerToCompileClass" + count;

            if (!mProps.containsKey(key))
                tryAnother = false;
            else
            {
                // Each source file needs a matching cancelerToCompileClassN key with the same
                // number, naming the class to load from it.
                if (!mProps.containsKey(cKey))
                {
                    FLogger
                            .error(
                                    "Properties file includes "
                                            + key
                                            + " property, but is missing the matching class property ( " + cKey + "), skipping file",
                                    this.getClass());
                    // continue skips the count++ at the bottom of the loop, so incrementing here
                    // moves the loop to the next number; without it the same key would be checked
                    // again forever.
                    count++;
                    continue;
                }
                String sourceFileName = mProps.getProperty(key);
                String className = mProps.getProperty(cKey);

                FLogger.info("Compiling file " + sourceFileName, this.getClass());

                try
                {
                    // Compiled classes are registered without the FIJobCanceler check applied to
                    // classes loaded by name.
                    Class<?> clazz = compiler.compileFile(sourceFileName, className);

                    // add to sCancelers
                    FSshResourceManagerState.sCancelers.put(className, clazz);
                    FLogger.info("Added " + className + " to canceler classes", this.getClass());
                }
                catch (FReflectionException e)
                {
                    FLogger.error("An error occured during compilation of canceler class: " + className + ": " + e.getMessage(), this.getClass());
                }
            }
            count++;
        }

    }

    /**
     * Deleting remote temporary files is the default when the key is missing. A present value
     * enables deletion only when it is exactly true, so yes or TRUE keeps the files.
     */
    private void initTempFileHandling( FSshResourceManagerConfiguration config )
    {
        if (!mProps.containsKey("deleteTemporaryRemoteFiles"))
        {
            FLogger.warn("No temp files handling specified, using default (true)", this.getClass());
            config.setDeleteTempRemoteFiles(true);
        }
        else
        {
            String tmp = mProps.getProperty("deleteTemporaryRemoteFiles");
            // The value is not trimmed, so a trailing space after true in the properties file also
            // counts as keeping the files.
            if (tmp.equals("true"))
            {
                config.setDeleteTempRemoteFiles(true);
                FLogger.info("Temporary files will be deleted from the remote hosts after they have been copied back to the ResourceManager", this
                        .getClass());
            }
            else
            {
                config.setDeleteTempRemoteFiles(false);
                FLogger
                        .info(
                                "Temporary files will be kept on the remote hosts after they have been copied back to the ResourceManager",
                                this.getClass());
            }
        }
    }

    /**
     * Picks the fairness criterion, then builds the scheduler. A precompiled class named by
     * scheduler is tried first. A class compiled from schedulerToCompile with
     * schedulerToCompileClass is tried only if that did not succeed. The built-in FScheduler is
     * used when neither key exists or when every attempt fails. The chosen instance is stored on
     * state and given the debug flag, optional hint, host manager and known-hosts setting.
     */
    private void initScheduler( FSshResourceManagerState state, FSshResourceManagerConfiguration config ) throws FInitalizeException
    {
        FSshResourceManagerConfiguration.FSchedulerFairnessCriterion fairnessCrit;
        if (!mProps.containsKey("schedulerFairnessCriterion"))
        {
            FLogger.warn("Config file does not specify the \"schedulerFairnessCriterion\" property. Using default (owner).", this.getClass());
            fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.owner;
        }
        else
        {
            String value = mProps.getProperty("schedulerFairnessCriterion");

            // Matching is exact and case-sensitive, so Owner counts as invalid and also ends up as
            // owner.
            if (value.equals("owner"))
            {
                fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.owner;
                FLogger.info("Setting scheduler fairness criterion to owner.", this.getClass());
            }
            else if (value.equals("submitter"))
            {
                fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.submitter;
                FLogger.info("Setting scheduler fairness criterion to submitter.", this.getClass());
            }
            else
            {
                FLogger.warn("Config file contains an invalid value for the \"schedulerFairnessCriterion\" property. Using default (owner).", this
                        .getClass());
                fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.owner;
            }
        }
        config.setSchedulerFairnessCriterion(fairnessCrit);

        FIScheduler scheduler = null;

        // Both keys absent is the only case that skips the custom path entirely; any one present
        // starts the attempts below.
        if (!mProps.containsKey("scheduler") && !mProps.containsKey("schedulerToCompile"))
        {
            FLogger.warn("Config file present but does neither contain the \"scheduler\" nor the \"schedulerToCompile\" key! Using built in scheduler class.", this
                    .getClass());
            scheduler = new FScheduler();
        }
        else
        {
            boolean success = false;

            // try load precompiled scheduler
            if (mProps.containsKey("scheduler"))
            {
                String schedulerName = mProps.getProperty("scheduler");
                try
                {
                    // The class is loaded and instantiated by name in one call, and the instance
                    // is used only if it implements FIScheduler.
                    Object o = FClassLoader.getInstanceOf(schedulerName);
                    if (o instanceof FIScheduler)
                    {
                        FLogger.info("Using scheduler class: " + schedulerName, this.getClass());
                        scheduler = (FIScheduler) o;
                        success = true;
                    }
                    else
                    {
                        FLogger.warn("Stated scheduler class does not implement the FIScheduler interface.", this.getClass());
                    }

                }
                catch (FReflectionException e)
                {
                    FLogger.error("Error while instantiating scheduler class: " + schedulerName + ": " + e.getMessage(), this.getClass());
                }
            }

            // if loading precompiled failed, try compile
            if (!success && mProps.containsKey("schedulerToCompile"))
            {
                // Reached when no scheduler key was given, or when loading or instantiating that
                // class failed, provided schedulerToCompile is present.
                String fileName = mProps.getProperty("schedulerToCompile");

                // Without the class name, compilation is not attempted and success stays false,
                // which leads to the built-in scheduler.
                if (!mProps.containsKey("schedulerToCompileClass"))
                {
                    FLogger.warn("Properties file has the setting \"schedulerToCompile\" configured, but is missing the \"schedulerToCompileClass\" setting", this
                            .getClass());
                }
                else
                {
                    String className = mProps.getProperty("schedulerToCompileClass");

                    try
                    {
                        // A compiler is created for each attempt; FInitalizeException from its
                        // constructor is reported as no compiler having been found.
                        FCompiler compiler = new FCompiler();
                        FLogger.info("Compiling file: " + fileName + " to load class: " + className, this.getClass());
                        Class<?> schedulerClass = compiler.compileFile(fileName, className);

                        Object o = FClassLoader.getInstanceOf(schedulerClass);
                        if (o instanceof FIScheduler)
                        {
                            FLogger.info("Using scheduler class: " + schedulerClass.getCanonicalName(), this.getClass());
                            scheduler = (FIScheduler) o;
                            success = true;
                        }
                        else
                        {
                            FLogger.warn("Stated scheduler class does not implement the FIScheduler interface.", this.getClass());
                        }
                    }
                    catch (FInitalizeException e)
                    {
                        FLogger
                                .warn(
                                        "Properties file contains the \"schedulerToCompile\" setting, but no compiler was found. "
                                                + "Make sure you have the JDK > v1.6 installed", this.getClass());

                    }
                    catch (FReflectionException e)
                    {
                        FLogger.error("Compilation and instantiation of scheduler class " + className + " failed: " + e.getMessage(), this.getClass());
                    }
                }
            }

            // Any path that did not set success, such as a wrong interface or a failed load or
            // compilation, falls back to FScheduler, so scheduler is never null after this block.
            if (!success)
            {
                FLogger.warn(
                        "Properties files contains entry for a custom scheduler, but errors occured. Using built-in scheduler class.", this.getClass());
                scheduler = new FScheduler();
            }

        }

        state.mScheduler = scheduler;
        // The configuration records the canonical name of the class actually in use, which is
        // FScheduler after a fallback.
        config.setSchedulerClass(scheduler.getClass().getCanonicalName());

        // setup scheduler debug output
        boolean debug = false;
        if (mProps.containsKey("schedulerDebug") && mProps.getProperty("schedulerDebug").equals("true"))
            debug = true;
        scheduler.setSchedulerDebug(debug);
        config.setSchedulerDebug(debug);

        // The hint is passed as a raw string to both the scheduler and the configuration; when the
        // key is absent, neither setter is called.
        if (mProps.containsKey("schedulerHint"))
        {
            scheduler.setSchedulerHint(mProps.getProperty("schedulerHint"));
            config.setSchedulerHint(mProps.getProperty("schedulerHint"));
        }

        // The host manager comes from initAvailabilityChecker; calling this step before it ends
        // initialisation with this exception.
        FHostManager hostMan = config.getHostManager();
        if (hostMan == null)
            throw new FInitalizeException("Internal error, trying to setup the scheduler before setting up the HostManager!");
        scheduler.setHostManager(hostMan);

        // Known-host checking is tied to initKnownHostsFile having left a non-null path, whether
        // that path was configured or defaulted.
        boolean checkKnownHosts = config.getKnownHostsFile() != null;
        if (!checkKnownHosts)
            FLogger.warn("Disabling known hosts check for scheduler", this.getClass());
        scheduler.setCheckKnownHost(checkKnownHosts);
    }

    /**
     * A positive maximumNumberOfJobs creates a fixed pool of that many threads from
     * FSshThreadFactory. Zero, negative, missing or unparsable values leave the pool null, which
     * the messages call unlimited. For example, -3 stores -3 as the size but creates no pool.
     */
    private void initThreadPool( FSshResourceManagerConfiguration config )
    {
        int threadPoolSize = 0;
        if (!mProps.containsKey("maximumNumberOfJobs"))
        {
            FLogger.warn("The properties file does not specify the maximum number of jobs to run. Using 0 (unlimited).", this.getClass());
            threadPoolSize = 0;
        }
        else
        {
            try
            {
                threadPoolSize = Integer.parseInt(mProps.getProperty("maximumNumberOfJobs"));
            }
            catch (NumberFormatException ex)
            {
                FLogger.warn("Invalid value for maximumNumberOfThreads property, using 0 (unlimited)", this.getClass());
                threadPoolSize = 0;
            }
        }
        config.setThreadPoolSize(threadPoolSize);
        // The size is stored even when no pool is created, so readers should check the pool for
        // null rather than rely on the size alone.
        if (threadPoolSize > 0)
            config.setThreadPool(Executors.newFixedThreadPool(threadPoolSize, new FSshThreadFactory()));
        else
            config.setThreadPool(null);
    }

    /**
     * Decides the known hosts file path. It is null when disableKnownHostCheck is exactly true;
     * otherwise it is knownHostsFile, or known_hosts resolved against the process's working
     * directory. An absent file is created empty. If creation throws, the path is set to null,
     * which initScheduler and postInit treat as no known-hosts checking.
     */
    private void initKnownHostsFile( FSshResourceManagerConfiguration config )
    {
        // Only the exact string true disables the check; the returned null is the value later
        // steps test for.
        if (mProps.containsKey("disableKnownHostCheck") && mProps.getProperty("disableKnownHostCheck").equals("true"))
        {
            FLogger.warn("Config file contains the property \"disableKnownHostCheck=true\", this is a potential security risk!", this.getClass());
            config.setKnownHostsFile(null);
            return;
        }

        if (mProps.containsKey("knownHostsFile"))
        {
            config.setKnownHostsFile(mProps.getProperty("knownHostsFile"));
            FLogger.info("Using known hosts file: " + config.getKnownHostsFile(), this.getClass());
        }
        else
        {
            FLogger.warn("Config file present but does not contain the \"knownHostsFile\" key! Using local known_hosts file.", this.getClass());
            config.setKnownHostsFile("known_hosts");
        }

        // The path is checked after it was stored, so a null set in the catch below replaces the
        // path already in the configuration.
        File f = new File(config.getKnownHostsFile());
        if (!f.exists())
        {
            try
            {
                // createNewFile throws IOException when, for example, the parent directory does
                // not exist; that case lands in the catch below.
                f.createNewFile();
                FLogger.info("Created new known hosts file: " + f.getAbsolutePath(), this.getClass());
            }
            catch (IOException e)
            {
                FLogger
                        .error(
                                "Known hosts file: " + config.getKnownHostsFile() + " does not exist, but creation also failed, disabling known hosts feature!",
                                this.getClass());
                FLogger.debugStackTrace(e, this.getClass());
                config.setKnownHostsFile(null);
                return;
            }
        }
    }

    /**
     * Creates the FRSA helper with the db key store location and no key file paths, and applies a
     * passphrase according to rsaUsePassPhrase. It then loads the key pair and checks it with an
     * encrypt/decrypt round trip of a fixed string. Every failure throws FInitalizeException,
     * which aborts getConfiguration.
     */
    void initRsaConfig( FSshResourceManagerConfiguration config, boolean resetRsaPassphrase )
            throws FInitalizeException
    {
        // Both key file paths are null because the db location is used.
        KeyStoreLocation loc = KeyStoreLocation.db;
        String pubKeyFile = null;
        String privKeyFile = null;

        String passphrase = null;
        FRSA rsa = new FRSA(loc, pubKeyFile, privKeyFile);
        config.setRSA(rsa);

        // use pass phrase?
        if (!mProps.containsKey("rsaUsePassPhrase"))
        {
            FLogger.warn("Properties file does not specify the \"rsaUsePassPhrase\" setting. No passphrase will be used.", this.getClass());
            passphrase = null;
            rsa.setPassphrase(passphrase);
        }
        else if (mProps.getProperty("rsaUsePassPhrase").equals("true"))
        {
            // Reached only for the literal true. Other values, such as false or yes, skip both
            // branches, so setPassphrase is never called and passphrase stays null.
            if (!mProps.containsKey("rsaPassPhrase"))
            {
                // not preconfigured: typed at the console, through the launcher's "$>" prompt
                FLogger.info("The properties file does not contain the \"rsaPassPhrase\" property, reading it from the console", this.getClass());
                char[] typed;
                try
                {
                    // The second argument is true when FKeyPair.checkExistence reports no existing
                    // key pair. An IOException while reading is treated the same as no input.
                    typed = FPasswordReader.readPassword(System.in, !FKeyPair.checkExistence(), "Please enter the RSA passphrase:");
                }
                catch (IOException e)
                {
                    typed = null;
                }
                // A null result, from failed or missing input, aborts initialisation with the same
                // message as a missing rsaPassPhrase property.
                if (typed == null)
                {
                    throw new FInitalizeException("Property \"rsaPassPhrase\" is missing.");
                }
                passphrase = new String(typed);
            }
            else
            {
                passphrase = mProps.getProperty("rsaPassPhrase");
                // Only a passphrase read from the properties file marks the configuration as
                // having a preconfigured RSA pass.
                config.setHasPreconfiguredRSAPass(true);
            }
            rsa.setPassphrase(passphrase);
        }

        // check RSA configuration
        try
        {
            // Both a false result and an exception from getKeyPair end in FInitalizeException. The
            // passphrase hint is chosen by whether a passphrase was set, and the catch prints the
            // stack trace to standard error before rethrowing.
            if (!rsa.getKeyPair())
                if (passphrase != null)
                    throw new FInitalizeException(
                            "RSA test failed! Failed to load keys! Are you sure the passphrase given in the properties file is correct?");
                else
                    throw new FInitalizeException("RSA test failed! Failed to load keys!");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new FInitalizeException("RSA test failed! Failed to load keys!");
        }

        // -rrp: the keys are stored without the passphrase from now on
        if (resetRsaPassphrase && passphrase != null)
        {
            // The passphrase is removed only when a reset was requested and a passphrase was
            // actually in use; with no passphrase, the flag has no effect.
            FLogger.warn("Removing the RSA passphrase", this.getClass());
            rsa.setNewKeyPassword(null);
        }

        FLogger.info("Performing RSA check", this.getClass());
        // The keys are checked again after a possible passphrase reset, so the round trip below
        // runs only with both keys present.
        if (rsa.getPrivateKey() == null || rsa.getPublicKey() == null)
        {
            throw new FInitalizeException("RSA test failed! Failed to load keys!");
        }

        // test
        String encrypted = rsa.encrypt("testString");
        // encrypt followed by decrypt must return the original string; any mismatch is treated as
        // a broken key pair.
        if (rsa.decrypt(encrypted).equals("testString"))
        {
            FLogger.info("RSA check complete.", this.getClass());
        }
        else
        {
            throw new FInitalizeException("RSA test failed! Encrypt/decrypt failed!");
        }
    }

    /**
     * The five connection keys are mandatory and checked in order, so the first missing one throws
     * and later ones are not examined. The idle timeout is optional, kept as a string, and
     * defaults to 1800. FHibernateUtil.initialize runs only after every field has been set on the
     * configuration.
     */
    private void initDatabaseConfig( FSshResourceManagerConfiguration config ) throws FInitalizeException
    {
        // load database config
        if (!mProps.containsKey("databaseJdbcDriver"))
        {
            // Each missing mandatory key is both logged and thrown, so the failure appears in the
            // log even if the caller discards the exception.
            FLogger.error("No JDBC driver specified", this.getClass());
            throw new FInitalizeException("Incorrect properties file, property \"databaseJdbcDriver\" not present");
        }
        config.setJdbcDriver(mProps.getProperty("databaseJdbcDriver"));
        FLogger.info("Using JDBC driver " + config.getJdbcDriver(), this.getClass());

        if (!mProps.containsKey("databaseDialect"))
        {
            FLogger.error("No database dialect specified", this.getClass());
            throw new FInitalizeException("Incorrect properties file, property \"databaseDialect\" not present");
        }
        config.setDbDialect(mProps.getProperty("databaseDialect"));
        FLogger.info("Using database dialect " + config.getDbDialect(), this.getClass());

        if (!mProps.containsKey("databaseConnectionUrl"))
        {
            FLogger.error("No database URL specified", this.getClass());
            throw new FInitalizeException("Incorrect properties file, property \"databaseConnectionUrl\" not present");
        }
        config.setDbUrl(mProps.getProperty("databaseConnectionUrl"));
        FLogger.info("Using database at " + config.getDbUrl(), this.getClass());

        if (!mProps.containsKey("databaseUsername"))
        {
            FLogger.error("No database username specified", this.getClass());
            throw new FInitalizeException("Incorrect properties file, property \"databaseUsername\" not present");
        }
        config.setDbUser(mProps.getProperty("databaseUsername"));
        // The username and password values are stored but not logged; only the fact that they were
        // set is reported.
        FLogger.info("Database username set", this.getClass());

        if (!mProps.containsKey("databasePassword"))
        {
            FLogger.error("No database password specified", this.getClass());
            throw new FInitalizeException("Incorrect properties file, property \"databasePassword\" not present");
        }
        config.setDbPass(mProps.getProperty("databasePassword"));
        FLogger.info("Database password set", this.getClass());

        if (!mProps.containsKey("databaseIdleConnectionTimeout"))
        {
            FLogger.warn("No idle connection timeout given, using default (1800)", this.getClass());
            config.setDbTimeout("1800");

        }
        else
        {
            // The timeout string is stored without parsing, so a non-numeric value is not detected
            // here.
            config.setDbTimeout(mProps.getProperty("databaseIdleConnectionTimeout"));
            FLogger.info("Set idle connection timeout to " + config.getDbTimeout(), this.getClass());
        }

        // we have a config, so set up the database connection
        FHibernateUtil.initialize(config);
    }

    /**
     * Reads general settings. The deprecated configurationInterfaceAddress only produces log lines
     * and its value is never used.
     */
    private void initGeneralSettings( FSshResourceManagerConfiguration config )
    {
        if (mProps.containsKey("configurationInterfaceAddress"))
        {
            FLogger.info("The configuration file contains the deprecated entry \"configurationInterfaceAddress\".", this.getClass());
            FLogger.info("The configuration interface is available at the same address as the SshResourceManager", this.getClass());
        }

        // special argument handling
        config.setAllowMultipleCommands(false);
        // allowMultipleCommands was reset to false just before this check, so only the exact value
        // true enables it; any other value or a missing key keeps it off.
        if (mProps.containsKey("allowAdditionalCommandsInArgs"))
        {
            if (mProps.getProperty("allowAdditionalCommandsInArgs").equals("true"))
            {
                config.setAllowMultipleCommands(true);
                FLogger
                        .info(
                                "Users will be able to execute multiple commands by adding them to the arguments using '&&', '||' or ';'. WARNING: "
                                        + "This is a potential security problem!", this.getClass());
            }
            else
                FLogger
                        .info(
                                "Users will NOT be able to execute multiple commands by adding them to the arguments using '&&', '||' or ';'.",
                                this.getClass());
        }
        else
            FLogger
                    .info("Users will NOT be able to execute multiple commands by adding them to the arguments using '&&', '||' or ';'.", this
                            .getClass());

    }

    /**
     * Administration is enabled only when enableAdministration is exactly true and both
     * administratorUser and administratorPassword exist. When enableAdministration is not exactly
     * true, no setter is called and the configuration keeps its own default.
     */
    private void initAdminAccount( FSshResourceManagerConfiguration config )
    {
        if (mProps.containsKey("enableAdministration") && mProps.getProperty("enableAdministration").equals("true"))
        {
            if (!mProps.containsKey("administratorUser"))
            {
                config.setAdminEnabled(false);
                FLogger.warn("Properties files contains key \"enableAdministration\" but is missing adminstratorUser! Administration is disabled!", this
                        .getClass());
            }
            else
            {
                // The user name is stored before the password is checked, so it remains in the
                // configuration even when administration ends up disabled.
                config.setAdminUserName(mProps.getProperty("administratorUser"));
                if (!mProps.containsKey("administratorPassword"))
                {
                    config.setAdminEnabled(false);
                    FLogger.warn(
                            "Properties files contains key \"enableAdministration\" but is missing administratorPassword! Administration is disabled!", this
                                    .getClass());
                }
                else
                {
                    config.setAdminEnabled(true);
                    config.setAdminPass(mProps.getProperty("administratorPassword"));
                }
            }
        }

    }

    /**
     * Does not read mProps. Any exception from getLdapAuthenticator is printed to standard error
     * and handled the same as a null result.
     */
    private static void initLdapConfig( FSshResourceManagerConfiguration config )
    {
        FLdapAuthenticator ldap = null;
        try
        {
            ldap = FLdapAuthenticator.getLdapAuthenticator();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // When nothing was returned, a fresh FLdapAuthenticator is stored instead, so the
        // configuration always ends up with a non-null authenticator.
        if (ldap == null)
        {
            FLogger.info("No LDAP authentication configured", FSshRMStateInitializer.class);
            ldap = new FLdapAuthenticator();
        }
        else
        {
            if (ldap.isEnabled())
            {
                FLogger.info("Using LDAP authentication", FSshRMStateInitializer.class);
            }
        }

        config.setLdapAuthenticator(ldap);
    }

    /**
     * Runs optional startup checks once the state is fully built, reading the configuration back
     * from the state. The unencrypted-password check depends only on its own flag. Known-hosts
     * synchronisation and verification are skipped entirely when the known hosts file is null.
     */
    void postInit( FSshResourceManagerState state )
    {
        FSshResourceManagerConfiguration config = state.getConfiguration();

        // Runs before the known-hosts early return below, so it happens even when known-hosts
        // checking is disabled.
        if (mProps.containsKey("rsaCheckForUnencryptedPasswords"))
        {
            if (mProps.getProperty("rsaCheckForUnencryptedPasswords").equals("true"))
                state.checkForUnencryptedPasswords();
        }

        // The null path was set by initKnownHostsFile when the check was disabled or the file
        // could not be created.
        if (config.getKnownHostsFile() == null)
        {
            return; // no known_hosts to use
        }

        // When both are enabled, synchronisation runs before verification.
        if (mProps.containsKey("synchronizeKnownHostsOnStartup"))
        {
            if (mProps.getProperty("synchronizeKnownHostsOnStartup").equals("true"))
            {
                state.synchronizeKnownHosts();
                config.setSynchronizeKnownHostsOnStartup(true);
            }
        }

        // Each configuration flag is set only after its action returns, so if the action throws,
        // the flag stays unset.
        if (mProps.containsKey("verifyKnownHostsOnStartup"))
        {
            if (mProps.getProperty("verifyKnownHostsOnStartup").equals("true"))
            {
                state.verifyKnownHosts();
                config.setVerifyKnownHostsOnStartup(true);
            }
        }

    }

}
