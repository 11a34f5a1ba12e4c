/*
 * Implements the resource manager's administration operations on a shared state object and the
 * configuration it holds. Most setters follow the same order: reject a value equal to the current
 * one, take the state's update lock (refused while jobs are active), change the in-memory
 * configuration, write the properties file, and release the lock. Each returns a map whose success
 * flag and message sit under fixed keys. For most settings a properties-file failure is only
 * logged, so the change lasts until the next restart. Plain settings use a reflective
 * getter/setter helper; settings bound to running file servers rebuild those servers and restart
 * the old ones if that fails.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FGeneralSetting;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.mail.internet.AddressException;

/**
 * Implements both the state accessor contract, through init, and the administration interface. The
 * instance has no locking of its own; mutual exclusion between settings changes comes only from
 * the update lock in the shared state.
 */
public class FResourceManagerAdministration implements FIResourceManagerStateAccessor, FIResourceManagerAdministration
{
	/**
	 * Set by init; every other method dereferences it, so init must run before any of them.
	 */
	FSshResourceManagerState	mState;
	/**
	 * Taken from the state once in init, so a later replacement of the configuration object inside
	 * the state is not seen here.
	 */
	FSshResourceManagerConfiguration	mConfig;
	
	/**
	 * Keys under which every result map carries its boolean outcome and optional text; callers
	 * read them through the getters below.
	 */
	private final String		mSuccessKey = "success";
	private final String		mMessageKey = "message";
	/**
	 * Message used by each setter that rejects a value equal to the current one; in that case
	 * success is false even though nothing went wrong.
	 */
	private final String		mNoChangeMessage = "No change";
	
	@Override
	public void init(FSshResourceManagerState state)
	{
		// Caches both references; the configuration must be available from the state at this
		// point, since it is read immediately.
		mState = state;
		mConfig = mState.getConfiguration();
	}
	
	/**
	 * Returns the literal "failed" when the export reports false or throws one of the two caught
	 * exceptions, and otherwise returns the export id held by the servlet singleton, so callers
	 * tell the two apart by the value alone.
	 */
	@Override
	public String triggerExport(boolean indent)
	{
		boolean success = false;
		
		try
		{
			success = mState.exportConfiguration(indent);		
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			success = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			success = false;		
		}
		
		if (!success)
		{
			return "failed";
		}
		
		return FSshResourceManagerServlet.instance().getCurrentExportUuid();
	}

	/**
	 * Passes this instance along so the state can call back into the administration methods during
	 * the import.
	 */
	@Override
	public Map<String, Object> doImport(String fileName, boolean importDbSettings)
	{
		return mState.doImport(fileName, this, importDbSettings);
	}
	
	@Override
	public Map<String, Object> validateExportFile(String fileName)
	{
		return mState.validateExportFile(fileName);
	}
	
	
	public String getSuccessKey()
	{
		return mSuccessKey;
	}
	
	
	public String getMessageKey()
	{
		return mMessageKey;
	}
	
	
	/**
	 * Swaps the database connection settings. It keeps the old six values, writes the new ones
	 * into the configuration, and tries to initialize the database with them. Any Throwable,
	 * including a properties-file failure that is rethrown on purpose, restores all six old values
	 * and returns the exception message. Success also creates the default operating systems and
	 * reloads the LDAP settings from the new database.
	 */
	@Override
	public Map<String, Object> setDatabaseSettings(String jdbcClassName, String dialect, String url, int idleConnectionTimeout, String userName, String password)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change the database settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		
		// backup old values
		String oldJdbc = mConfig.getJdbcDriver();
		String oldDialect = mConfig.getDbDialect();
		String oldUrl = mConfig.getDbUrl();
		// The timeout is held as a string in the configuration, so the int argument is converted
		// with ""+ before it is stored and is restored as a string.
		String oldTimeout = mConfig.getDbTimeout();
		String oldUser = mConfig.getDbUser();
		String oldPass = mConfig.getDbPass();
		
		// insert new values
		mConfig.setJdbcDriver(jdbcClassName);
		mConfig.setDbDialect(dialect);
		mConfig.setDbUrl(url);
		mConfig.setDbTimeout(""+idleConnectionTimeout);
		mConfig.setDbUser(userName);
		mConfig.setDbPass(password);
		
		// try to initialize
		try
		{
			// Throws on a bad driver, URL or credentials, which skips every later step and lands
			// in the rollback below.
			FHibernateUtil.tryToInitialize(mConfig);
			res.put(mSuccessKey, true);
			res.put(mMessageKey, "OK");
			
			FOperatingSystem.createDefaultOperatingSystems();
			
			// update properties file
			Map<String, String> propsToUpdate = new HashMap<String, String>();
			propsToUpdate.put("databaseJdbcDriver", mConfig.getJdbcDriver());
			propsToUpdate.put("databaseDialect", mConfig.getDbDialect());
			propsToUpdate.put("databaseConnectionUrl", mConfig.getDbUrl());
			propsToUpdate.put("databaseIdleConnectionTimeout", mConfig.getDbTimeout());
			propsToUpdate.put("databaseUsername", mConfig.getDbUser());
			propsToUpdate.put("databasePassword", mConfig.getDbPass());
			if (!mState.updatePropertiesFile(propsToUpdate))
			{
				// Thrown so the in-memory values roll back to the old database when the new
				// settings cannot be persisted, even though the new connection was already
				// initialized.
				throw (new Exception("Failed to update properties file!"));
			}
			
			FLogger.info("Connected to new database: " + mConfig.getDbUrl(), FSshRMStateInitializer.class);
			
			FLdapAuthenticator ldap = FLdapAuthenticator.getLdapAuthenticator();
			// When no LDAP record is found, an empty authenticator is installed so the
			// configuration always ends up holding a non-null object after a successful switch.
			if (ldap == null)
			{
				FLogger.info("No LDAP authentication configured", FSshRMStateInitializer.class);
				ldap = new FLdapAuthenticator();
			}
			else if (ldap.isEnabled())
			{
				FLogger.info("Using LDAP authentication", FSshRMStateInitializer.class);				
			}
			mConfig.setLdapAuthenticator(ldap);
		}
		catch (Throwable ex)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, ex.getMessage());
			mConfig.setJdbcDriver(oldJdbc);
			mConfig.setDbDialect(oldDialect);
			mConfig.setDbUrl(oldUrl);
			mConfig.setDbTimeout(oldTimeout);
			mConfig.setDbUser(oldUser);
			mConfig.setDbPass(oldPass);
		}
		
		// Reached on both success and rollback; the early return above is the only path that does
		// not hold the lock.
		mState.releaseUpdateLock();
		return res;
	}
	
	@Override
	public Map<String, Object> getCurrentDbSettings()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("jdbcDriver", mConfig.getJdbcDriver());
		map.put("dialect", mConfig.getDbDialect());
		map.put("url", mConfig.getDbUrl());
		map.put("idleTimeout", mConfig.getDbTimeout());
		map.put("userName", mConfig.getDbUser());
		map.put("password", mConfig.getDbPass());
		// Reports a problem when the keys are protected by a passphrase that was not
		// preconfigured, for example one that is not stored in the properties file.
		if (mConfig.getRSA().hasPassphrase() && !mConfig.isHasPreconfiguredRSAPass())
		{
			map.put("rsaPassProblem", true);
		}
		else
		{
			map.put("rsaPassProblem", false);
		}
		return map;
	}
	
	@Override
	public Map<String, Object> setRsaUsePassPhrase(boolean on, String passphrase)
	{
		// Turning the passphrase off is expressed as a null passphrase, which changeRsaPassPhrase
		// maps to "false" and an empty stored value.
		return changeRsaPassPhrase(on ? passphrase : null);
	}
	
	
	
	
	@Override
	public Map<String, Object> setRsaPassPhrase(String newPassphrase, String oldPassphrase)
	{
		FRSA rsa = mConfig.getRSA();
		// Requires that a passphrase is currently set and that the given old one matches it
		// exactly; a null old passphrase never matches.
		if (!rsa.hasPassphrase() || !rsa.getPassphrase().equals(oldPassphrase))
		{
			Map<String, Object> res = new HashMap<String, Object>();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "The current RSA passphrase is not correct");
			return res;
		}
		return changeRsaPassPhrase(newPassphrase);
	}
	
	/**
	 * Stores the keys protected by the given passphrase (none if null) and keeps it in the properties file
	 */
	private Map<String, Object> changeRsaPassPhrase(String passphrase)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, String> propsToUpdate = new HashMap<String, String>();
		// Both property values are derived from the same argument: null gives rsaUsePassPhrase
		// "false" and an empty rsaPassPhrase, any other string gives "true" and the string itself.
		propsToUpdate.put("rsaUsePassPhrase", "" + (passphrase != null));
		propsToUpdate.put("rsaPassPhrase", passphrase == null ? "" : passphrase);
		try
		{
			// The keys are re-protected before the properties file is written, so a failing write
			// leaves the keys changed but the file describing the old state, which is why that
			// case gets its own message.
			mConfig.getRSA().setNewKeyPassword(passphrase);
			mConfig.setHasPreconfiguredRSAPass(passphrase != null);
			if (!mState.updatePropertiesFile(propsToUpdate))
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "The keys were stored, but the properties file could not be updated");
				return res;
			}
		}
		catch (Exception ex)
		{
			FLogger.warn(ex.getMessage(), this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Failed to change the RSA passphrase: " + ex.getMessage());
			return res;
		}
		res.put(mSuccessKey, true);
		return res;
	}
	
	
	
	
	@Override
	public boolean getRsaPassPhraseEnabled()
	{
		return mConfig.getRSA().hasPassphrase();
	}
	
	/**
	 * Changes the directory for job data. The requested path is compared with the current value
	 * three times: as given, after a relative path has the base dir prepended, and after
	 * backslashes become slashes. This catches any of the equivalent spellings. The directory is
	 * created if missing. The form the user typed, with slashes normalized, is what gets stored
	 * and persisted.
	 */
	@Override
	public Map<String, Object> setJobDataDir(String path)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		// Checked before the lock so an unchanged value returns without contending for it; from
		// the lock onwards every return must release it.
		if (path.equals(mConfig.getDataDir()))
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		
		if (path.isEmpty())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Empty path");
			return res;
		}
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
				
		String orgPath = path;
		File f = new File(path);
		
		// full/relative path specified?
		if (!f.isAbsolute())
		{
			// Joined by plain concatenation, so any separator must come from the end of the base
			// dir; for example base "/srv/rm/" and "jobs" give "/srv/rm/jobs".
			path = mConfig.getBaseDir() + path;
			f = new File(path);
		}
		
		if (path.equals(mConfig.getDataDir()))
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			mState.releaseUpdateLock();
			return res;
		}
		
		// replace backslashes, needed for java (but never the less: evil windows)
		path = path.replace('\\', '/');
		// orgPath keeps the relative form when one was given, so a relative setting stays relative
		// in the properties file and in memory.
		orgPath = orgPath.replace('\\', '/');
		
		if (path.equals(mConfig.getDataDir()))
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			mState.releaseUpdateLock();
			return res;
		}

		boolean success = false;
		
		// create dir, if it does not exist
		if (!f.exists())
		{
			FLogger.info("Directory does not exist, trying to create '" + f.getAbsolutePath() + "'...", this.getClass());
			// mkdirs creates any missing parents too; on failure the message names both the
			// requested and the absolute path.
			if (!f.mkdirs())
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "Could not create directory for temporary data: " + path + ". Make sure you have the required priviliges to create that directory (failed to create dir: " + f.getAbsolutePath() + ")!");
			}
			else
			{
				FLogger.info("Done.", this.getClass());
				res.put(mSuccessKey, true);
				success = true;
			}
		}
		else
		{
			// exists, does it point to a directory?
			if (!f.isDirectory())
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "The path to store temporary job data at ('" + f.getAbsolutePath() + "') exists, but is no directory!");
			}
			else
			{
				res.put(mSuccessKey, true);
				success = true;
			}
		}
		
		if (success)
		{
			FLogger.info("Set job data dir to: " + path, this.getClass());
			String oldVal = mConfig.getDataDir();
			mConfig.setDataDir(orgPath);
			try
			{
				// Written only after the in-memory value is changed, so a failed write keeps the
				// new directory for this run and only logs a warning.
				if (!mState.updatePropertiesFile("jobDataDir", "" + orgPath))
				{
					FLogger.warn("Failed to update the properties file. Jobs data dir will be reverted to " + oldVal + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. Jobs data dir will be reverted to " + oldVal + " after next restart", this.getClass());
			}			
		}
		
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setKnownHostsFile(String path)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		res.put(mSuccessKey, false);
		res.put(mMessageKey, "This operation is not available (yet)");
		
		
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	/**
	 * Rebuilds the input file server on a new port. The checks run in this order: same as the
	 * current original port, then outside 0 to 65535 inclusive, then lock. The old server is torn
	 * down first and a new one is created with the old timeout and the current buffer size. The
	 * configuration is switched only after the new server has started.
	 */
	@Override
	public Map<String, Object> setInputFileServerPort(int port)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		// check if port has really changed
		if (port == mConfig.getInputServer().getOriginalPort())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		// is port valid?
		if (port < 0 || port > 65535)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Invalid port");
			return res;
		}
		
		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		// get input file server object
		FInputFileServer ifServer = mConfig.getInputServer();
		
		// backup timeout value
		long timeout = ifServer.getTimeout();

		// backup old port
		int oldVal = ifServer.getOriginalPort();
		
		// shutdown server
		ifServer.tearDown();
		
		try
		{
			// create new input file server and start it			
			ifServer = new FInputFileServer(mState, port, timeout, mConfig.getOutputBufferSize());
			ifServer.startServer();
			
			// write back configuration
			mConfig.setInputServer(ifServer);
			res.put(mSuccessKey, true);
			
			try
			{
				if (!mState.updatePropertiesFile("inputFileServerPort", "" + port))
				{
					FLogger.warn("Failed to update the properties file. Input file server port will be reverted to " + oldVal + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. Input file server port will be reverted to " + oldVal + " after next restart", this.getClass());
			}
		}
		catch (FInitalizeException e)
		{
			// we got an error
			e.printStackTrace();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "An exception occured trying to initialize the new input file server: " + e.getMessage());
			FLogger.error("An exception occured trying to initialize the new input file server: " + e.getMessage(), this.getClass());
			// try to restart old server
			try
			{
				// Still the old server, because setInputServer is only reached after a successful
				// start; restarting it restores the previous port.
				mConfig.getInputServer().startServer();
			}
			catch (FInitalizeException e1)
			{
				e1.printStackTrace();
				FLogger.error("Panic: The old input file server could not be started again: " + e1.getMessage(), this.getClass());
			}
		}
		
		// unlock config
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	/**
	 * Same sequence as the input server port change, applied to the result file server: tear down,
	 * build on the new port with the old timeout and buffer size, start, then switch the
	 * configuration and persist.
	 */
	@Override
	public Map<String, Object> setResultFileServerPort(int port)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		// check if port has really changed
		if (port == mConfig.getResultServer().getOriginalPort())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		// is port valid?
		if (port < 0 || port > 65535)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Invalid port");
			return res;
		}
		
		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
				
		// get result file server object
		FResultFileServer rfServer = mConfig.getResultServer();

		// backup timeout value
		long timeout = rfServer.getTimeout();		
	
		// backup old port
		int oldVal = rfServer.getOriginalPort();
		
		// stop old server
		rfServer.tearDown();
		
		try
		{
			// create new file server and start it			
			rfServer = new FResultFileServer(mState, port, timeout, mConfig.getOutputBufferSize());
			rfServer.startServer();
			
			// update state
			mConfig.setResultServer(rfServer);
			res.put(mSuccessKey, true);

			try
			{
				if (!mState.updatePropertiesFile("resultFileServerPort", "" + port))
				{
					FLogger.warn("Failed to update the properties file. Result file server port will be reverted to " + oldVal + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. Result file server port will be reverted to " + oldVal + " after next restart", this.getClass());
			}
		}
		catch (FInitalizeException e)
		{
			// we got an error
			e.printStackTrace();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "An exception occured trying to initialize the new result file server: " + e.getMessage());
			FLogger.error("An exception occured trying to initialize the new result file server: " + e.getMessage(), this.getClass());
			// try to restart old server
			try
			{
				// The configuration still holds the old result server here, so this brings back
				// the previous port.
				mConfig.getResultServer().startServer();
			}
			catch (FInitalizeException e1)
			{
				e1.printStackTrace();
				FLogger.error("Panic: The old result file server could not be started again: " + e1.getMessage(), this.getClass());
			}
		}
		
		// unlock config
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	/**
	 * Applies a new transfer timeout to both file servers. The timeout arrives in seconds and is
	 * stored in milliseconds, so both servers are torn down and rebuilt on their original ports
	 * with the new value. The properties file keeps seconds. If either new server fails, the one
	 * that did start is torn down and both old servers are restarted.
	 */
	@Override
	public Map<String, Object> setFileTransferTimeout(int sec)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		// check if timeout has really changed
		if (sec == mConfig.getFileTransferTimeout()/1000)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		
		if (sec < 0)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Invalid value");
			return res;			
		}

		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		// convert seconds to milliseconds
		int ms = sec*1000;
		
		// get serve objects
		FResultFileServer rfServer = mConfig.getResultServer();
		// Taken from the result server only and used in the warning text, so the old value is
		// reported in milliseconds while the new one is persisted in seconds.
		long oldVal = rfServer.getTimeout();
		int rport = rfServer.getOriginalPort();
		FInputFileServer ifServer = mConfig.getInputServer();
		int iport = ifServer.getOriginalPort();
		
		// stop servers
		rfServer.tearDown();
		ifServer.tearDown();

		// Declared outside the try so the catch can tell whether the new result server was built;
		// it stays null if its constructor threw.
		FResultFileServer newRfServer = null;
		try
		{
			// create new file server instances and start them			
			newRfServer = new FResultFileServer(mState, rport, ms, mConfig.getOutputBufferSize());
			newRfServer.startServer();
			FInputFileServer newIfServer = new FInputFileServer(mState, iport, ms, mConfig.getOutputBufferSize());
			newIfServer.startServer();
			
			// update state
			mConfig.setResultServer(newRfServer);
			mConfig.setInputServer(newIfServer);
			mConfig.setFileTransferTimeout(ms);	
			res.put(mSuccessKey, true);		
					
			try
			{
				if (!mState.updatePropertiesFile("fileTransferTimeout", "" + sec))
				{
					FLogger.warn("Failed to update the properties file. File transfer timeout will be reverted to " + oldVal + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. File transfer timeout will be reverted to " + oldVal + " after next restart", this.getClass());
			}
		}
		catch (FInitalizeException e)
		{
			// we got an error
			e.printStackTrace();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "An exception occured trying to initialize the new servers: " + e.getMessage());
			FLogger.error("An exception occured trying to initialize the new servers: " + e.getMessage(), this.getClass());
			// free the port of a new result server that started
			if (newRfServer != null)
			{
				// A new result server that started holds the same port the old one needs, so it
				// must be released before the old one is restarted.
				newRfServer.tearDown();
			}
			// try to restart old servers
			try
			{
				rfServer.startServer();
			}
			catch (FInitalizeException e1)
			{
				e1.printStackTrace();
				FLogger.error("Panic: The old result file server could not be started again: " + e1.getMessage(), this.getClass());
			}
			try
			{
				ifServer.startServer();
			}
			catch (FInitalizeException e1)
			{
				e1.printStackTrace();
				FLogger.error("Panic: The old input file server could not be started again: " + e1.getMessage(), this.getClass());
			}
		}
		
		// unlock config
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	/**
	 * Changes the buffer size by rebuilding only the result file server with the new size, keeping
	 * its port and timeout. The input server keeps running with its existing buffer. The value is
	 * validated before the no-change check, so a negative value is rejected even when it equals
	 * the current one.
	 */
	@Override
	public Map<String, Object> setOutputBufferSize(int mb)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		// check for valid value
		if (mb < 0)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Invalid value");
			return res;
		}
		
		// check if something has changed
		if (mb == mConfig.getOutputBufferSize())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		
		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		FResultFileServer rfServer = mConfig.getResultServer();
		long timeout = rfServer.getTimeout();
		int port = rfServer.getOriginalPort();

		rfServer.tearDown();
		

		try
		{
			// create new file server and start it			
			rfServer = new FResultFileServer(mState, port, timeout, mb);
			rfServer.startServer();
			
			mConfig.setResultServer(rfServer);
			
			// backup old value for rolling back while next restart
			int oldVal = mConfig.getOutputBufferSize();
			mConfig.setOutputBufferSize(mb);
			res.put(mSuccessKey, true);
			
			try
			{
				if (!mState.updatePropertiesFile("outputBufferSize", "" + mb))
				{
					FLogger.warn("Failed to update the properties file. Output buffer size will be reverted to " + oldVal + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. Maximum number of running jobs will be reverted to " + oldVal + " after next restart", this.getClass());
			}
		}
		catch (FInitalizeException e)
		{
			// we got an error
			e.printStackTrace();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "An exception occured trying to initialize the new result file server: " + e.getMessage());
			FLogger.error("An exception occured trying to initialize the new result file server: " + e.getMessage(), this.getClass());
			// try to restart old server
			try
			{
				// The configuration still references the old result server because setResultServer
				// was not reached.
				mConfig.getResultServer().startServer();
			}
			catch (FInitalizeException e1)
			{
				e1.printStackTrace();
				FLogger.error("Panic: The old result file server could not be started again: " + e1.getMessage(), this.getClass());
			}
		}
			
		// unlock config
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setMaximumNumberOfJobs(int num)
	{
		// Only negatives are rejected here; zero goes on to the reflective helper, which calls
		// initThreadPool with it.
		if (num < 0)
		{
			Map<String, Object> res = new HashMap<String, Object>();
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Invalid value");
			return res;
		}
		
		Map<String, Object> res = setIntegerConfigEntry("getThreadPoolSize", "initThreadPool", "maximumNumberOfJobs", num);
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setDeleteTemporaryRemoteFiles(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isDeleteTempRemoteFiles", "setDeleteTempRemoteFiles", "deleteTemporaryRemoteFiles", on);
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setTimeZone(String tz)
	{
		// find out if we got a valid timezone, before it is applied
		TimeZone timeZone = TimeZone.getTimeZone(tz);
		// if we got GMT, then we got an invalid time zone from java
		if (!tz.equals("GMT") && timeZone.getID().equals("GMT"))
		{
			Map<String, Object> res = new HashMap<String, Object>();
			res.put("success", false);
			res.put("message", "The given time tone could not be identified");
			return res;
		}
		// The current value is read through getTimeZoneId and compared case-sensitively against
		// the given ID.
		return setStringConfigEntry("getTimeZoneId", "setTimeZone", "timeZone", tz, false);
	}
	
	
	
	
	@Override
	public Map<String, Object> setAllowCommandsInArgs(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isAllowMultipleCommands", "setAllowMultipleCommands", "allowAdditionalCommandsInArgs", on);
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> getCurrentGeneralSettings()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("jobDir", mConfig.getDataDir());
		map.put("knownHostsFile", mConfig.getKnownHostsFile());
		// Both the random-port flag and the current port of each file server are reported, so a
		// caller can show the port actually in use.
		map.put("inputFileServerPortIsRandom", mConfig.getInputServer().isRandomPort());
		map.put("inputFileServerPort", mConfig.getInputServer().getPort());
		map.put("resultFileServerPortIsRandom", mConfig.getResultServer().isRandomPort());
		map.put("resultFileServerPort", mConfig.getResultServer().getPort());
		map.put("fileTransferTimeout", mConfig.getFileTransferTimeout());
		map.put("outputBufferSize", mConfig.getOutputBufferSize());
		map.put("maximumNumberOfJobs", mConfig.getThreadPoolSize());
		map.put("deleteTempRemoteFiles", mConfig.isDeleteTempRemoteFiles());
		map.put("timeZone", mConfig.getTimeZone().getID());
		map.put("allowArgumentCommands", mConfig.isAllowMultipleCommands());

		// we need to sort the list!
		String[] availableTZs = TimeZone.getAvailableIDs();
		// Collator gives locale-aware ordering rather than plain code-point order of the IDs.
		Arrays.sort(availableTZs, Collator.getInstance());
		map.put("availableTimeZones", availableTZs);
		
		return map;
	}
	
	
	
	
	@Override
	public Map<String, Object> setTestExecutable(String exe)
	{
		Map<String, Object> res = setStringConfigEntry("getTestExecutable", "setTestExecutable", "testExecutable", exe, false);
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setTestArguments(String args)
	{
		Map<String, Object> res = setStringConfigEntry("getTestArguments", "setTestArguments", "testArguments", args, false);
		return res;
	}
	
	
	
	
	/**
	 * The strategy number is not range-checked here; it is compared with the host manager's
	 * current strategy, applied, and persisted by its string form from FHostManager.
	 */
	@Override
	public Map<String, Object> setDisableFailedHosts(int strategy)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		if (mConfig.getHostManager().getStrategy() == strategy)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		// Captured before setStrategy so the warning can name the value that will return after a
		// restart.
		String curVal = FHostManager.getDisableStrategyString(mConfig.getHostManager().getStrategy());
		mConfig.getHostManager().setStrategy(strategy);
		String newVal = FHostManager.getDisableStrategyString(strategy);
		
		try
		{
			if (!mState.updatePropertiesFile("disableFailedHosts", newVal))
			{
				FLogger.warn("Failed to update the properties file. Disable strategy will be reverted to " + curVal + " after next restart", this.getClass());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FLogger.warn("Failed to update the properties file. Disable strategy will be reverted to " + curVal + " after next restart", this.getClass());
		}

		// Reported as success even when the properties file could not be written; the change still
		// holds in memory.
		res.put(mSuccessKey, true);
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setRescheduleJobsWithFailedHosts(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isHostManagerReschedule", "setHostManagerReschedule", "rescheduleJobsWithFailedHosts", on);
		
		return res;
	}
	
	
	
	
	@Override
	public boolean canActivateAutomaticAvCheck()
	{
		// False while the host manager is still waiting for a previous checker to finish, so a new
		// checker is not started on top of it.
		return !mConfig.getHostManager().isWaitingOnCheckerToFinish();
	}
	
	
	
	
	/**
	 * Starts or removes the periodic host availability checker. Switching on builds a checker from
	 * the configured interval and fingerprint flag and starts it. Switching off clears the host
	 * manager's checker reference. The configuration flag and properties file are updated only
	 * when no exception occurred.
	 */
	@Override
	public Map<String, Object> setActivateAutomaticAvailabilityCheck(boolean on)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		if (mConfig.isActivatePeriodicCheck() == on)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}

		boolean success = true;
		String message = "";
		FHostManager hostManager = mConfig.getHostManager();
		
		if (on)
		{
			try
			{
				hostManager.setPeriodicChecker(hostManager.new FHostAvailabilityChecker(hostManager, mState, mConfig.getAvailabilityCheckInterval(), mConfig.isPeriodicFingerprintCheck()));
				hostManager.startChecker();
			}
			catch (FInitalizeException e)
			{
				e.printStackTrace();
				success = false;
				message = "An exception occured: " + e.getMessage();
			}
		}		
		else
		{
			hostManager.setPeriodicChecker(null);
		}
		
		if (success)
		{
			// Skipped when starting the checker failed, so the stored flag keeps describing the
			// previous state.
			mConfig.setActivatePeriodicCheck(on);
			try
			{
				if (!mState.updatePropertiesFile("activateAutomaticAvailabilityCheck", "" + on))
				{
					FLogger.warn("Failed to update the properties file. Automatic availability check will be reverted to " + !on + " after next restart", this.getClass());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				FLogger.warn("Failed to update the properties file. Automatic availability check will be reverted to " + !on + " after next restart", this.getClass());
			}
		}
		
		res.put(mSuccessKey, success);
		// The message is empty on success, so callers always find both keys in this map.
		res.put(mMessageKey, message);
		
		
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setAutomaticAvailabilityCheckInterval(int sec)
	{
		Map<String, Object> res = setIntegerConfigEntry("getAvailabilityCheckInterval", "setAvailabilityCheckInterval", "automaticAvailabilityCheckInterval", sec);
		// The cast is safe because the reflective helper puts the success key on every path.
		if ((Boolean)res.get(mSuccessKey))
		{
			// update checker if it is running
			if (mConfig.isActivatePeriodicCheck())
			{
				FHostManager.FHostAvailabilityChecker checker = mConfig.getHostManager().getPeriodicChecker();
				if (checker != null)
				{
					// The stored interval is in seconds while the checker takes milliseconds; for
					// example 60 becomes 60000. A running checker picks it up without a restart.
					checker.setUpdateInterval(sec * 1000);
				}
			}
		}
		
		return res;

	}
	
	
	
	
	@Override
	public Map<String, Object> setAutomaticAvailabilityFingerprintCheck(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isPeriodicFingerprintCheck", "setPeriodicFingerprintCheck", "automaticAvailabilityFingerprintCheck", on);
		
		if ((Boolean)res.get(mSuccessKey))
		{
			// Only the switch to on is pushed to a running checker.
			if (on && mConfig.isActivatePeriodicCheck())
			{
				FHostManager.FHostAvailabilityChecker checker = mConfig.getHostManager().getPeriodicChecker();
				if (checker != null)
				{
					checker.setCheckFingerprint(on);
				}
			}
		}
		
		return res;
	}
	

	
	

	@Override
	public Map<String, Object> setDisableNotificationAddress(String address)
	{
		// Targets the host manager object instead of the configuration; the setter must take a
		// String parameter.
		Map<String, Object> res = setStringEntry(FHostManager.class, mConfig.getHostManager(), "getEmailAddress", "setEmailAddress", "disableNotificationAddress", address, false);

		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setSynchronizeKnownHostsOnStart(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isSynchronizeKnownHostsOnStartup", "setSynchronizeKnownHostsOnStartup", "synchronizeKnownHostsOnStartup", on);
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setVerifyKnownHostsOnStart(boolean on)
	{
		Map<String, Object> res = setBooleanConfigEntry("isVerifyKnownHostsOnStartup", "setVerifyKnownHostsOnStartup", "verifyKnownHostsOnStartup", on);

		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> syncKnownHostsNow()
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		// Runs with the lock held so no settings change can overlap the synchronization; the
		// outcome carries no message.
		boolean success = mState.synchronizeKnownHosts();
		res.put(mSuccessKey, success);
		
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> verifyKnownHostsNow()
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		boolean success = mState.verifyKnownHosts();
		res.put(mSuccessKey, success);
		
		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> getCurrentHostManagementSettings()
	{
		FHostManager hostManager = mConfig.getHostManager();
		Map<String, Object> res = new HashMap<String, Object>();
		
		// Only reports whether a known hosts file is configured, not its path.
		res.put("hasKnownHosts", mConfig.getKnownHostsFile() != null);
		res.put("syncKnownHosts", mConfig.isSynchronizeKnownHostsOnStartup());
		res.put("verifyKnownHosts", mConfig.isVerifyKnownHostsOnStartup());
		res.put("testExe", mConfig.getTestExecutable());
		res.put("testArgs", mConfig.getTestArguments());
		res.put("disableStrategy", hostManager.getStrategy());
		res.put("disableStratValues", FHostManager.sStrategyValues);
		res.put("possibleStrategies", FHostManager.sStrategyNames);
		res.put("reschedule", hostManager.isReschedule());
		FHostManager.FHostAvailabilityChecker checker = hostManager.getPeriodicChecker();
		res.put("periodicCheck", (checker != null));
		res.put("canActivatePeriodicChek", canActivateAutomaticAvCheck());
		res.put("checkInterval", mConfig.getAvailabilityCheckInterval());
		res.put("periodicFingerprint", mConfig.isPeriodicFingerprintCheck());
		// A missing address is sent as an empty string so the caller never receives null.
		String mail = hostManager.getEmailAddress();
		if (mail != null)
		{
			res.put("disableMail", mail);
		}
		else
		{
			res.put("disableMail", "");
		}
		
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setConsoleLogging(boolean on)
	{
		// A null target object makes the reflective calls go to static FLogger methods.
		Map<String, Object> res = setBooleanEntry(FLogger.class, null, "getConsoleLogEnabled", "setConsoleLogEnabled", "consoleLogging", on);
		
		// consider restart
		if ((Boolean)res.get(mSuccessKey))
		{
			// The logger only reads its settings on initialization, so it is reinitialized after
			// each successful change.
			FLogger.reinit();
		}
		
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> setMaxLogFileSize(int kb)
	{
		// The setter must take a primitive int because the helper looks it up with int.class.
		Map<String, Object> res = setIntegerEntry(FLogger.class, null, "getMaxFileSize", "setMaxFileSize", "maxLogFileSize", kb);
		
		// consider restart
		if ((Boolean)res.get(mSuccessKey))
		{
			FLogger.reinit();
		}
		
		return res;
	}
	
	
	@Override
	public Map<String, Object> setMaxLogFileBackups(int num)
	{
		Map<String, Object> res = setIntegerEntry(FLogger.class, null, "getMaxBackups", "setMaxBackups", "maxLogFileBackups", num);
		
		// consider restart
		if ((Boolean)res.get(mSuccessKey))
		{
			FLogger.reinit();
		}
		
		return res;	
	}

	
	@Override
	public Map<String, Object> setFileLoggingLevel(String level)
	{
		// Captured before the helper runs its setter so it holds the previous level.
		String curLevel = FLogger.getFileLoggingLevel();
		// Case is ignored: both the current and the new level are lowered before comparing, and
		// the lowered value is stored.
		Map<String, Object> res = setStringEntry(FLogger.class, null, "getFileLoggingLevel", "setFileLoggingLevel", "fileLoggingLevel", level, true);
		if ((Boolean)res.get(mSuccessKey))
		{			
			// consider restart?
			if (curLevel.toLowerCase().equals(level.toLowerCase()))
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "Invalid logging level: " + level);
				try
				{
					mState.updatePropertiesFile("fileLoggingLevel", level);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				FLogger.reinit();
			}
		}
		
		return res;
	}
	
	
	@Override
	public Map<String, Object> setConsoleLoggingLevel(String level)
	{
		String curLevel = FLogger.getConsoleLoggingLevel();
		Map<String, Object> res = setStringEntry(FLogger.class, null, "getConsoleLoggingLevel", "setConsoleLoggingLevel", "consoleLoggingLevel", level, true);
		if ((Boolean)res.get(mSuccessKey))
		{
			// consider restart?
			if (curLevel.toLowerCase().equals(level.toLowerCase()))
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "Invalid logging level: " + level);
				try
				{
					mState.updatePropertiesFile("fileLoggingLevel", level);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				FLogger.reinit();
			}
		}
		
		return res;
	}
	
	
	@Override
	public Map<String, Object> getCurrentLoggingSettings()
	{
		Map<String, Object> res = new HashMap<String, Object>();
		res.put(mSuccessKey, true);
		res.put("consoleLogging", FLogger.getConsoleLogEnabled());
		res.put("consoleLoggingLevel", FLogger.getConsoleLoggingLevel());
		res.put("fileLoggingLevel", FLogger.getFileLoggingLevel());
		res.put("maxBackups", FLogger.getMaxBackups());
		// The stored maximum file size is a wider integer, so it is clamped before being narrowed
		// to int for the caller.
		if (FLogger.getMaxFileSize() > Integer.MAX_VALUE)
		{
			res.put("maxFileSize", Integer.MAX_VALUE);
		}
		else
		{
			res.put("maxFileSize", (int)FLogger.getMaxFileSize());
		}
		return res;
	}

	
	
	
	@Override
	public Map<String, Object> setSmtpSettings(boolean enable, String host, int port, String user, String pass, String from, String to, boolean store, boolean test, boolean debug)
	{
		// Delegates with "plain" as the connection mode.
		return setSmtpSettings(enable, host, port, user, pass, from, to, store, test, debug, "plain");
	}
	
	
	
	
	/**
	 * Applies mailer settings. The mode is matched case-insensitively to starttls or ssl, and
	 * anything else means plain. When enabled, a mailer is built and optionally proven with a test
	 * mail. A failure at either step leaves it null, which disables mailing. The password is
	 * optionally stored encrypted in the database. Once the lock is held this always reports
	 * success, with any problem carried in the message.
	 */
	@Override
	public Map<String, Object> setSmtpSettings(boolean enable, String host, int port, String user, String pass, String from, String to, boolean store, boolean test, boolean debug, String mode)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
		
		String msg = "OK";
		FMailer mailer = null;
		
		FMailer.FMailerMode mmode = FMailer.FMailerMode.PLAIN;
		if (mode.toLowerCase().equals("starttls"))
		{
			mmode = FMailer.FMailerMode.STARTTLS;
		}
		else if (mode.toLowerCase().equals("ssl"))
		{
			mmode = FMailer.FMailerMode.SSL;
		}
		
		if (enable)
		{
			FLogger.info("Setting up mailer", this.getClass()); 
			try
			{
				mailer = new FMailer(host, port, user, pass, from, debug, mmode);
				// Installed straight away, but the call after this block replaces it with the
				// final result, which may be null.
				mConfig.setMailer(mailer);
			}
			catch (AddressException e)
			{
				msg = "An error occured, trying to create the mailer: " + e.getMessage() + ". Disabling mailer function";
				FLogger.error(msg, this.getClass());
				mailer = null;
			}
			
			// we might be ready. but: do we send a test mail?
			if (mailer != null)
			{
				mailer.setDefaultToAddress(to);
			}
			
			if (mailer!= null && test)
			{
				if (!mailer.sendMail(from, "[SSHResourceManager] Setup test mail", "This is a test email that confirms that the mailer function of the SSHResourceManager is working"))
				{
					msg = "Failed to send test email. Please check your mail settings. Disabling mail feature.";
					FLogger.error(msg, this.getClass());
					mailer = null;
				}
			}
		}
		else
		{
			FLogger.info("Mailer is disabled", this.getClass()); 
		}
		
		res.put(mMessageKey, msg);
		// Null here disables the mailer, whether because it was turned off, could not be created,
		// or failed its test mail.
		mConfig.setMailer(mailer);
		
		// user wants to store password? do it now.
		if (store)
		{
			// The database copy is encrypted with the configuration's RSA keys.
			FGeneralSetting setting = new FGeneralSetting("smtpPassword", mConfig.getRSA().encrypt(pass));
			if (!setting.save())
			{
				FLogger.warn("Failed to save password to db", this.getClass());
			}
		}
		
		// update properties file
		Map<String, String> propsToUpdate = new HashMap<String, String>();
		propsToUpdate.put("smtpEnable", new Boolean(enable).toString());
		propsToUpdate.put("smtpHost", host);
		propsToUpdate.put("smtpPort", ""+port);
		propsToUpdate.put("smtpUser", user);
		// The plain password reaches the properties file only when storing was requested;
		// otherwise an empty value is written.
		propsToUpdate.put("smtpPass", store ? pass : "");
		propsToUpdate.put("smtpFromAddress", from);
		propsToUpdate.put("smtpDefaultToAddress", to);
		propsToUpdate.put("smtpTestMail", new Boolean(test).toString());
		propsToUpdate.put("smtpDebug", new Boolean(debug).toString());
		propsToUpdate.put("smtpMode", mode);
		try
		{
			if (!mState.updatePropertiesFile(propsToUpdate))
			{
				throw (new Exception("Failed to update properties file!"));
			}
		}
		catch (Exception ex)
		{
			FLogger.warn(ex.getMessage(), this.getClass());		
			FLogger.warn("Failed to update properties file. Mailer settings will be reverted after next restart", this.getClass());					
		}
		
		
		// update memory state
		mConfig.setSmtpHost(host);
		mConfig.setSmtpPort(port);
		mConfig.setSmtpUser(user);
		mConfig.setSmtpPass(pass);
		mConfig.setSmtpFromAddress(from);
		mConfig.setSmtpDefaultToAddress(to);
		mConfig.setStoreSmtpPass(store);
		mConfig.setSmtpTestMail(test);
		mConfig.setSmtpDebug(debug);
		mConfig.setSmtpMode(mmode);
		res.put(mSuccessKey, true);
		
		mState.releaseUpdateLock();
		return res;			
	}
	
	
	
	@Override
	public Map<String, Object> sendTestMailNow()
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}
				
		// Read after taking the lock so no concurrent settings change can swap the mailer during
		// the send.
		FMailer mailer = mConfig.getMailer();
		
		if (mailer == null)
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot send test mail, mailer is not configured");
			mState.releaseUpdateLock();
			return res;
		}
		
		// Set first and overwritten only when sending fails.
		res.put(mSuccessKey, true);
		if (!mailer.sendMail(mConfig.getSmtpFromAddress(), "[SSHResourceManager] Setup test mail", "This is a test email that confirms that the mailer function of the SSHResourceManager is working"))
		{
			String msg = "Failed to send test email. Please check your mail settings. Disabling mail feature.";
			FLogger.error(msg, this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, msg);
			mailer = null;
		}

		mState.releaseUpdateLock();
		return res;
	}
	
	
	
	
	@Override
	public Map<String, Object> getCurrentMailerSettings()
	{
		Map<String, Object> res = new HashMap<String, Object>();
		res.put(mSuccessKey, true);
		
		FMailer mailer = mConfig.getMailer();
		if (mailer == null)
		{
			res.put("smtpOn", false);
		}
		else
		{
			res.put("smtpOn", true);
		}
		res.put("smtpHost", mConfig.getSmtpHost());
		res.put("smtpPort", mConfig.getSmtpPort());
		if (mConfig.getSmtpUser() != null)
		{
			res.put("smtpUser", mConfig.getSmtpUser());
		}
		else
		{
			res.put("smtpUser", "");
		}
		if (mConfig.getSmtpPass() != null)
		{
			res.put("smtpPass", mConfig.getSmtpPass());
		}
		else
		{
			res.put("smtpPass", "");
		}
		
		String mode;
		
		// Maps the enum back to the same lowercase strings setSmtpSettings accepts, so the value
		// can be sent straight back.
		switch (mConfig.getSmtpMode())
		{
			case STARTTLS:
				mode = "starttls";
				break;
				
			case SSL:
				mode = "ssl";
				break;
				
			case PLAIN:
			default:
				mode = "plain";
				break;
		}
		
		res.put("smtpStorePass", mConfig.isStoreSmtpPass());
		res.put("smtpFromAddress", mConfig.getSmtpFromAddress());
		res.put("smtpDefaultToAddress", mConfig.getSmtpDefaultToAddress());
		res.put("smtpTestMail", mConfig.isSmtpTestMail());
		res.put("smtpDebug", mConfig.isSmtpDebug());
		res.put("smtpMode", mode);
		return res;
	}

	
	
	
	/**
	 * Only writes the properties file; no lock is taken and no in-memory state is changed here.
	 */
	@Override
	public Map<String, Object> setAdministrationCredentials(String user, String pass)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		Map<String, String> propsToUpdate = new HashMap<String, String>();
		propsToUpdate.put("administratorUser", user);
		propsToUpdate.put("administratorPassword", pass);
		try
		{
			if (!mState.updatePropertiesFile(propsToUpdate))
			{
				res.put(mSuccessKey, false);
				res.put(mMessageKey, "Failed to update the properties file");
				return res;
			}
		}
		catch (Exception ex)
		{
			FLogger.warn(ex.getMessage(), this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Failed to update the properties file " + ex.getMessage());
			return res;
		}
		
		res.clear();
		res.put(mSuccessKey, true);
		return res;
	}

	
	
	
	
	private Map<String, Object> setStringConfigEntry(String checkMethodName, String setMethodName, String cfgFileEntry, String value, boolean ignoreCase)
	{
		return setStringEntry(FSshResourceManagerConfiguration.class, mConfig, checkMethodName, setMethodName, cfgFileEntry, value, ignoreCase);
	}
	
	
	
	
	/**
	 * When case is ignored, String.toLowerCase is passed as a preprocessing method and applied to
	 * both the current and the new value, so "INFO" and "info" compare equal and the lowered form
	 * is what gets set.
	 */
	private Map<String, Object> setStringEntry(Class<?> invocationClass, Object invocationObject, String checkMethodName, String setMethodName, String cfgFileEntry, String value, boolean ignoreCase)
	{
		// compare (and store) lower case values if case should be ignored
		Method preProc = null;
		if (ignoreCase)
		{
			try
			{
				preProc = String.class.getMethod("toLowerCase");
			}
			catch (NoSuchMethodException e)
			{
				FLogger.debugStackTrace(e, this.getClass());
			}
		}
		return setEntryCommon(invocationClass, invocationObject, checkMethodName, setMethodName, cfgFileEntry, value, preProc, String.class);
	}
	
	
	
	
	private Map<String, Object> setBooleanConfigEntry(String checkMethodName, String setMethodName, String cfgFileEntry, boolean value)
	{
		return setBooleanEntry(FSshResourceManagerConfiguration.class, mConfig, checkMethodName, setMethodName, cfgFileEntry, value);
	}

	
	
	
	private Map<String, Object> setBooleanEntry(Class<?> invocationClass, Object invocationObject, String checkMethodName, String setMethodName, String cfgFileEntry, boolean value)
	{
		return setEntryCommon(invocationClass, invocationObject, checkMethodName, setMethodName, cfgFileEntry, value, null, boolean.class);
	}
	
	
	
	
	private Map<String, Object> setIntegerConfigEntry(String checkMethodName, String setMethodName, String cfgFileEntry, int value)
	{
		return setIntegerEntry(FSshResourceManagerConfiguration.class, mConfig, checkMethodName, setMethodName, cfgFileEntry, value);
	}
	
	
	
	
	private Map<String, Object> setIntegerEntry(Class<?> invocationClass, Object invocationObject, String checkMethodName, String setMethodName, String cfgFileEntry, int value)
	{
		return setEntryCommon(invocationClass, invocationObject, checkMethodName, setMethodName, cfgFileEntry, value, null, int.class);
	}
	
	
	
	
	/**
	 * Applies one reflective setting change. It finds a public getter with no parameters and a
	 * setter taking exactly entryType, reads the current value, and optionally preprocesses both
	 * values. It returns no change when they are equal. Otherwise it takes the lock, invokes the
	 * setter, and persists ""+value under cfgFileEntry. Each path puts the success key in the map,
	 * which callers rely on when they cast it.
	 */
	private Map<String, Object> setEntryCommon(Class<?> invocationClass, Object invocationObject, String checkMethodName, String setMethodName, String cfgFileEntry, Object value, Method valuePreprocessMethod, Class<?> entryType)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		
		Method checkMethod = null;
		Method setMethod = null;
		
		try
		{
			checkMethod = invocationClass.getMethod(checkMethodName);
			// getMethod only finds public methods and matches parameter types exactly, so a setter
			// taking Boolean would not be found for boolean.class.
			setMethod = invocationClass.getMethod(setMethodName, entryType);
		}
		catch (Exception e)
		{
			FLogger.debugStackTrace(e, this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Internal error. Please check the Logfiles");
			return res;
		}
		
		
		// check if value has really changed
		Object oldVal;
		try
		{
			// With a null invocation object this only works for static methods, which is how the
			// FLogger settings are reached.
			oldVal = checkMethod.invoke(invocationObject);
		}
		catch (Exception e1)
		{
			FLogger.debugStackTrace(e1, this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Internal error. Please check the Logfiles");
			return res;
		}
		
		
		if (valuePreprocessMethod != null)
		{
			// preprocess
			try
			{
				oldVal = valuePreprocessMethod.invoke(oldVal);
				// If preprocessing throws, the failure is logged and comparison continues with
				// whatever values were already assigned.
				value = valuePreprocessMethod.invoke(value);			
			}
			catch (Exception e)
			{
				FLogger.debugStackTrace(e, this.getClass());
			}
		}
		
		// Compares the boxed values; for example Integer 5 equals Integer 5, but values of
		// different boxed types never compare equal.
		if (value.equals(oldVal))
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, mNoChangeMessage);
			return res;
		}

		// lock configuration
		if (!mState.getUpdateLock())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Cannot change settings while jobs are active (running/waiting/finished)!");
			return res;
		}

		try
		{
			// Method.invoke unboxes the value for primitive parameters.
			setMethod.invoke(invocationObject, value);
		}
		catch (Exception e1)
		{
			// The lock is already held at this point, so this failure path must release it before
			// returning.
			mState.releaseUpdateLock();
			FLogger.debugStackTrace(e1, this.getClass());
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Internal error. Please check the Logfiles");
			return res;
		}
		
		res.put(mSuccessKey, true);
		
		try
		{
			// The value is written in its string form, for example true as "true" or 30 as "30".
			if (!mState.updatePropertiesFile(cfgFileEntry, "" + value))
			{
				FLogger.warn("Failed to update the properties file. " + cfgFileEntry + " will be reverted to " + oldVal.toString() + " after next restart", this.getClass());
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			FLogger.warn("Failed to update the properties file. " + cfgFileEntry + " will be reverted to " + oldVal.toString() + " after next restart", this.getClass());
		}
		
		FLogger.debug("Set " + cfgFileEntry + " to " + value, this.getClass());
		
		mState.releaseUpdateLock();
		return res;
	}




	@Override
	public Map<String, Object> getCurrentLdapSettings()
	{
		return mState.getLdapAuth().toMap();
	}




	/**
	 * Replaces the LDAP configuration. The new settings are validated first. The existing database
	 * record is deleted, then the new one is saved, and only then is it installed in the
	 * configuration. A failed save after a successful delete leaves no stored record while the old
	 * authenticator stays in memory.
	 */
	@Override
	public Map<String, Object> setLdapSettings(Map<String, Object> settings)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		FLdapAuthenticator ldap = new FLdapAuthenticator(mConfig, settings);

		if (!ldap.isValid())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, ldap.getLastError());
			return res;
		}
	
		// check if we have a current config and delete it if we do
		FLdapAuthenticator curLdap = null;
		try
		{
			// A failed lookup is treated the same as having no previous configuration.
			curLdap = FLdapAuthenticator.getLdapAuthenticator();
		}
		catch (Exception ignore)
		{}
		
		if (curLdap != null && !curLdap.delete())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Failed to delete previous ldap configuration from database");
			return res;			
		}
		
		
		// save new config
		if (!ldap.save())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, "Failed to save ldap configuration to database");
			return res;			
		}
		
		// and set!
		mConfig.setLdapAuthenticator(ldap);
		
		res.put(mSuccessKey, true);
		res.put(mMessageKey, "LDAP settings saved");
		FLogger.info("Saved LDAP configuration", this.getClass());
		
		return res;
	}




	@Override
	public Map<String, Object> testLdapSettings(Map<String, Object> settings)
	{
		Map<String, Object> res = new HashMap<String, Object>();
		// Builds an authenticator only to validate it; nothing is saved or installed.
		FLdapAuthenticator tester = new FLdapAuthenticator(mConfig, settings);
		
		if (!tester.isValid())
		{
			res.put(mSuccessKey, false);
			res.put(mMessageKey, tester.getLastError());
		}
		else
		{
			res.put(mSuccessKey, true);
			res.put(mMessageKey, "LDAP settings valid");
		}
		
		return res;
	}




	@Override
	public boolean safeToDisableLdap()
	{
		FLdapAuthenticator ldap = mConfig.getLdapAuthenticator();
		// With LDAP absent or disabled there is no dependency to protect, so disabling is allowed.
		if (ldap == null || !ldap.isEnabled())
		{
			// if it's disabled, we don't have to care
			return true;
		}
			
		// check if any users require Ldap authentication
		List<FUser> users = FUser.getUsers();
		for (Iterator<FUser> it = users.iterator(); it.hasNext();)
		{
			FUser user = it.next();
			// One user requiring LDAP is enough to refuse; the loop stops at the first such user.
			if (user.getRequireLdapAuth())
			{
				// there is a user who requires ldap authentication.
				// it's not safe to disable ldap.
				return false;
			}
		}
		
		// no user requires ldap authentication. it is save to disable ldap.
		return true;
	}
}
