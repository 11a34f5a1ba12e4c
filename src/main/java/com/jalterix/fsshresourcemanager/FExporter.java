/*
 * Serializes the running configuration into a hand-built UTF-8 XML document at
 * catalina.home/export.xml. exportConfiguration writes the root fsshrm element and the export
 * version. It then writes a config section, read from the configuration object captured at
 * construction, and a grid section, read from static lists of operating systems, floating
 * licenses, hosts, applications, host-to-application mappings and users. Every writer takes an
 * integer nesting level by value, raises it after an opening tag and lowers it before the matching
 * closing tag, so each pair shares one indentation. writeElement emits every leaf as one escaped
 * line.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FFloatingLicense;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FKeyPair;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;

import java.util.Base64;

/**
 * Handles export of configuration.
 * Export format is xml.
 * Exported files are named export.xml
 *
 */
public class FExporter
{
	/**
	 * Written as the first child of fsshrm, so a reader of the file can tell which layout it
	 * holds.
	 */
	private static final int sExportVersion = 2;
	/**
	 * Source of every value in the config section; grid data comes instead from static getters on
	 * the config classes.
	 */
	private FSshResourceManagerConfiguration mConfiguration;
	
	/**
	 * Reads the configuration once, so later exports use the same configuration object held by the
	 * state at construction.
	 */
	public FExporter(FSshResourceManagerState state)
	{
		mConfiguration = state.getConfiguration();
	}
	/**
	 * Write the complete configuration of this instance to an export.xml file
	 * in catalina.homes root directory
	 * @param indented Write file with chars for indentation (human readable output)
	 * @throws FileNotFoundException
	 * @throws UnsupportedEncodingException
	 */
	boolean exportConfiguration(boolean indented) throws FileNotFoundException, UnsupportedEncodingException
	{
		// If catalina.home is unset, the concatenations below produce a path starting with the
		// text null.
		String baseDir = System.getProperty("catalina.home");
		File f = new File(baseDir +"/export.xml");
		// A previous export is removed before the new stream is opened.
		if (f.exists()) {
			f.delete();
		}
		String fileSeparator = System.getProperty("file.separator");
		// FileNotFoundException from here and UnsupportedEncodingException from the writer
		// propagate to the caller, because they occur before the try block.
		FileOutputStream fos = new FileOutputStream(baseDir + fileSeparator +"export.xml");
		OutputStreamWriter out = new OutputStreamWriter(fos,"UTF-8");
		// Nesting depth passed to the section writers; 1 means a direct child of fsshrm.
		int level = 0;
		try {
			out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>\n");
			out.write("<fsshrm>\n");
			level++; //we are in <fsshrm>
			// exportversion is always indented by one tab even when indented is false, because
			// writeElement indents unconditionally.
			writeElement(out,"exportversion","" + sExportVersion,level);
			// The config section must come before grid; the two writers only append to the shared
			// writer and do not reorder output.
			writeGeneralConfig(indented,out,level);
			writeGridConfig(indented,out,level);
			out.write("</fsshrm>\n");
		}
		catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		finally {
			try {
				// Closing the writer flushes buffered characters to the file; errors while closing
				// are ignored and do not change the result.
				out.close();
				fos.close();
			}
			catch (IOException e2) {
			}
		}
		return true;
	}
	
	/**
	 * Writes the grid section. The indented flag affects only container tags such as grid, hosts
	 * or os; leaf elements from writeElement are always tab-indented. Example with lvl 1: grid
	 * sits at depth 1, operatingSystems at 2, each os at 3 and its fields at 4.
	 */
	private static void writeGridConfig(boolean indented, OutputStreamWriter out, int lvl) throws IOException
	{
		int level = lvl;
		if (indented) writeIndentation(out,level);
		out.write("<grid>\n");
		level++;
		if (indented) writeIndentation(out,level);
		out.write("<operatingSystems>\n");
		level++;
		// Operating systems are written with their own id and parent id, so hosts further down can
		// refer to them by id alone.
		List<FOperatingSystem> oses = FOperatingSystem.getOperatingSystems();
		Iterator<FOperatingSystem> it = oses.iterator();
		while (it.hasNext()) {
			FOperatingSystem os = it.next();
			if (indented) writeIndentation(out,level);
			out.write("<os>\n"); // open os-Tab
			level++;
			writeElement(out, "id", "" + os.getId(),level);
			writeElement(out, "name", os.getName(),level);
			// The parent id is written as a number even when no parent exists; what value stands
			// for no parent is decided by FOperatingSystem.
			writeElement(out, "parentid", "" + os.getParentId(), level);
			writeElement(out, "chdir", os.getChdirCommand(),level);
			writeElement(out, "pathDelimiter", os.getPathDelimiter(),level);
			writeElement(out, "canceler", os.getCancelerClassName(),level);
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</os>\n"); //close os-Tab
		}
		// Returns from the item depth to the list depth, so the closing tag lines up with its
		// opening tag; the same pattern repeats for each list below.
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</operatingSystems>\n");
		if (indented) writeIndentation(out,level);
		out.write("<floatingLicenses>\n");
		level++;
		List<FFloatingLicense> floats = FFloatingLicense.getFloatingLicenses();
		Iterator<FFloatingLicense> floatIt = floats.iterator();
		while (floatIt.hasNext()) {
			FFloatingLicense f = floatIt.next();
			if (indented) writeIndentation(out, level);
			out.write("<floatingLicense>\n");
			level++;
			writeElement(out,"id","" + f.getId(),level);
			writeElement(out,"name",f.getName(),level);
			writeElement(out,"number","" + f.getNumber(),level);
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</floatingLicense>\n");
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</floatingLicenses>\n");
		if (indented) writeIndentation(out,level);
		out.write("<hosts>\n");
		level++;
		List<FHost> hosts = FHost.getHosts();
		Iterator<FHost> hostIt = hosts.iterator();
		while (hostIt.hasNext()) {
			FHost host = hostIt.next();
			if (indented) writeIndentation(out, level);
			out.write("<host>\n");
			level++;
			writeElement(out, "id", "" + host.getId(),level);
			writeElement(out, "name", host.getHostName(),level);
			writeElement(out, "cpu", "" + host.getNumberOfProcessors(),level);
			writeElement(out, "mem", "" + host.getMbMemory(),level);
			writeElement(out, "port", "" + host.getPort(),level);
			// Hosts store their operating system only by id; a host whose getOs returns null
			// throws NullPointerException, which is not caught as IOException and escapes
			// exportConfiguration.
			writeElement(out, "os", "" + host.getOs().getId(),level);
			writeElement(out, "active", "" + host.getIsActive(),level);
			writeElement(out,"x","" + host.getSupportsX(),level);
			// xPort is written as returned by getPortX, without numeric conversion.
			writeElement(out,"xPort", host.getPortX(),level);
			writeElement(out,"tempDir",host.getTempDir(),level);
			writeElement(out,"sftpRoot",host.getSftpRoot(),level);
			writeElement(out,"userName", host.getUserName(),level);
			// The host password is written exactly as getPassword returns it, unlike the database,
			// admin and SMTP passwords, which pass through rsa.encrypt.
			writeElement(out,"password", host.getPassword(),level);
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</host>\n");
		}
		level--;
		if (indented) writeIndentation(out, level);
		out.write("</hosts>\n");
		if (indented) writeIndentation(out,level);
		out.write("<apps>\n");
		level++;
		List<FApplication> apps = FApplication.getApplications();
		Iterator<FApplication> appIt = apps.iterator();
		while (appIt.hasNext()) {
			FApplication app = appIt.next();
			if (indented) writeIndentation(out, level);
			out.write("<app>\n");
			level++;
			writeElement(out,"id","" +  app.getId(),level);
			writeElement(out,"name",app.getName(),level);
			writeElement(out,"reqLics","" + app.getRequiredLicenses(),level);
			writeElement(out,"reqCpus","" + app.getRequiredProcessors(),level);
			writeElement(out,"description",app.getDescription(),level);
			writeElement(out,"x","" + app.getNeedsX(),level);
			// Missing references are written as sentinel ids: 0 for no floating license and no X
			// host, and -1 for no X port index. For example, an app without a license yields
			// floatId 0.
			if (app.getFloat() != null) {
				writeElement(out,"floatId","" + app.getFloat().getId(),level);
			} else {
				writeElement(out,"floatId","" + 0,level);
			}
			if (app.getHostX() != null) {
				writeElement(out,"xHost","" + app.getHostX().getId(),level);
			} else {
				writeElement(out,"xHost","" + 0,level);
			}
			// getHostXPortIndex returns an object that may be null, so the null check comes before
			// concatenation; otherwise the text null would be written.
			if (app.getHostXPortIndex() != null ) {
				writeElement(out,"xHostPortIndex","" +app.getHostXPortIndex(),level);
			} else {
				writeElement(out,"xHostPortIndex","" + -1,level);
			}
			writeElement(out,"minMem", "" + app.getMinMem(), level);
			
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</app>\n");
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</apps>\n");
		if (indented) writeIndentation(out,level);
		out.write("<appInfos>\n");
		level++;
		// Each mapping links a host and an application by id, so both must be non-null; a null one
		// throws NullPointerException out of the export.
		List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappings();
		Iterator<FApplicationInfo> appInfoIt = appInfos.iterator();
		while (appInfoIt.hasNext()) {
			FApplicationInfo f = appInfoIt.next();
			if (indented) writeIndentation(out,level);
			out.write("<appInfo>\n");
			level++;
			writeElement(out,"path",f.getPath(),level);
			writeElement(out,"hardLics","" + f.getNumberOfHardLics(),level);
			writeElement(out,"priority","" + f.getPriority(),level);
			writeElement(out,"host","" +f.getHost().getId(),level);
			writeElement(out,"app", "" + f.getApp().getId(),level);
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</appInfo>\n");
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</appInfos>\n");
		if (indented) writeIndentation(out,level);
		out.write("<users>\n");
		level++;
		List<FUser> users = FUser.getUsers();
		Iterator<FUser> userIt = users.iterator();
		while (userIt.hasNext()) {
			FUser user = userIt.next();
			if (indented) writeIndentation(out,level);
			out.write("<user>\n");
			level++;
			writeElement(out,"id","" + user.getId(),level);
			writeElement(out,"name",user.getName(),level);
			// User passwords are written as stored, with no rsa.encrypt step.
			writeElement(out,"password",user.getPassword(),level);
			writeElement(out,"mail",user.getEmail(),level);
			writeElement(out,"role","" + user.getRole(),level);
			level--;
			if (indented) writeIndentation(out,level);
			out.write("</user>\n");
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</users>\n");
		// Leaves the users level before closing grid, so grid closes at the caller's original lvl.
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</grid>\n");
	}

	/**
	 * Writes the config section: database, security, general, host management, logging, mailer, X
	 * server, scheduler and LDAP settings, in that fixed order, each as a child of config.
	 */
	private void writeGeneralConfig(boolean indented, OutputStreamWriter out, int lvl) throws IOException
	{
		int level = lvl;
		if (indented) writeIndentation(out,level);
		out.write("<config>\n");
		level++;
		if (indented) writeIndentation(out,level);
		out.write("<dbSettings>\n");
		level++;
		// One RSA instance is used to encrypt the database, admin and SMTP passwords, and its
		// passphrase is written under security/rsa.
		FRSA rsa = mConfiguration.getRSA();
		writeElement(out,"jdbc",mConfiguration.getJdbcDriver(),level);
		writeElement(out,"dialect",mConfiguration.getDbDialect(),level);
		writeElement(out,"url",mConfiguration.getDbUrl(),level);
		// getDbTimeout is passed directly as the value, so it already yields a String.
		writeElement(out,"timeout",mConfiguration.getDbTimeout(),level);
		writeElement(out,"user",mConfiguration.getDbUser(),level);
		writeElement(out,"pass",rsa.encrypt(mConfiguration.getDbPass()),level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</dbSettings>\n");
		if (indented) writeIndentation(out,level);
		out.write("<security>\n");
		level++;
		if (indented) writeIndentation(out,level);
		out.write("<rsa>\n");
		level++;
		// usePass is always written; when there is no passphrase, an empty passphrase element
		// still follows, so both elements are always present.
		writeElement(out,"usePass","" + mConfiguration.getRSA().hasPassphrase(),level);
		if (rsa.hasPassphrase()) {
			writeElement(out,"passphrase",rsa.getPassphrase(),level);
		}
		else {
			writeElement(out,"passphrase","",level);
		}
		try {
			// The raw key bytes are Base64-encoded with the MIME encoder, which inserts CRLF line
			// breaks every 76 characters, so long keys span several lines inside their element.
			FKeyPair kp=FKeyPair.getRawKeys();
			byte[] privKey = kp.getPrivateKey();
			byte[] pubKey = kp.getPublicKey();
			Base64.Encoder base64Encoder = Base64.getMimeEncoder();
			String privString=base64Encoder.encodeToString(privKey);
			String pubString=base64Encoder.encodeToString(pubKey);
			writeElement(out,"privKey",privString,level);
			writeElement(out,"pubKey",pubString,level);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</rsa>\n");
		// enableAdmin is followed by adminUser and adminPass in both branches; when admin is
		// disabled, both are empty elements.
		writeElement(out,"enableAdmin","" + mConfiguration.isAdminEnabled(),level);
		if (mConfiguration.isAdminEnabled()) {
			writeElement(out,"adminUser",mConfiguration.getAdminUserName(),level);
			writeElement(out,"adminPass",rsa.encrypt(mConfiguration.getAdminPass()),level);
		}
		else {
			writeElement(out,"adminUser","",level);
			writeElement(out,"adminPass","",level);
		}
		writeElement(out,"allowAdditionalCommandsInArgs","" + mConfiguration.isAllowMultipleCommands(),level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</security>\n");
		if (indented) writeIndentation(out,level);
		out.write("<general>\n");
		level++;
		writeElement(out,"dataDir",mConfiguration.getDataDir(),level);
		// getOriginalPort is used for both servers, so the exported port is the original one
		// reported by each server object.
		writeElement(out,"resultServerPort","" + mConfiguration.getResultServer().getOriginalPort(),level);
		writeElement(out,"inputServerPort","" + mConfiguration.getInputServer().getOriginalPort(),level);
		// The stored transfer timeout is divided by 1000 before writing; with an integer type,
		// 45000 is written as 45.
		writeElement(out,"fileTransferTimeout","" + mConfiguration.getFileTransferTimeout() / 1000,level);
		writeElement(out,"outputBufferSize","" + mConfiguration.getOutputBufferSize(), level);
		writeElement(out,"maxNumberOfJobs","" + mConfiguration.getThreadPoolSize(),level);
		writeElement(out,"deleteTempFiles","" + mConfiguration.isDeleteTempRemoteFiles(),level);
		writeElement(out, "timeZone", mConfiguration.getTimeZone().getID(), level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</general>\n");
		if (indented) writeIndentation(out,level);
		out.write("<hostManagement>\n");
		level++;
		writeElement(out,"knownHostsFile",mConfiguration.getKnownHostsFile(),level);
		writeElement(out,"syncKnownHosts","" + mConfiguration.isSynchronizeKnownHostsOnStartup(),level);
		writeElement(out,"verifyKnownHosts","" + mConfiguration.isVerifyKnownHostsOnStartup(),level);
		// knownHostsEnabled is derived, not stored: true exactly when a known hosts file is set.
		writeElement(out,"knownHostsEnabled","" + (mConfiguration.getKnownHostsFile() != null),level);
		writeElement(out,"testExe",mConfiguration.getTestExecutable(),level);
		writeElement(out,"testArgs",mConfiguration.getTestArguments(),level);
		FHostManager hostManager = mConfiguration.getHostManager();
		writeElement(out,"disableFailedHosts","" + hostManager.getStrategy(),level);
		writeElement(out,"rescheduleJobsWithFailedHosts","" + hostManager.isReschedule(),level);
		FHostManager.FHostAvailabilityChecker checker = hostManager.getPeriodicChecker();
		// The interval, fingerprint and notification elements are written only while a periodic
		// checker exists; otherwise only activateAutomaticAvailabilityCheck false appears.
		if (checker != null) {
			writeElement(out,"activateAutomaticAvailabilityCheck", "true", level);
			writeElement(out,"automaticAvailabilityCheckInterval","" + mConfiguration.getAvailabilityCheckInterval(),level);
			writeElement(out,"automaticAvailabilityFingerprintCheck","" + mConfiguration.isPeriodicFingerprintCheck(),level);
			String mail = hostManager.getEmailAddress();
			// A missing notification address becomes an empty element, so the element is present
			// whenever the checker exists.
			if (mail != null) {
				writeElement(out,"disableNotificationAddress","" + mail,level);
			}
			else {
				writeElement(out,"disableNotificationAddress","",level);
			}
		}
		else {
			writeElement(out,"activateAutomaticAvailabilityCheck","false",level);
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</hostManagement>\n");
		if (indented) writeIndentation(out,level);
		out.write("<logging>\n");
		level++;
		writeElement(out,"console","" + FLogger.getConsoleLogEnabled(),level);
		writeElement(out,"consoleLevel",FLogger.getConsoleLoggingLevel(),level);
		writeElement(out,"fileLevel",FLogger.getFileLoggingLevel(),level);
		writeElement(out,"maxBackups","" + FLogger.getMaxBackups(),level);
		writeElement(out,"maxFileSize","" + FLogger.getMaxFileSize(),level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</logging>\n");
		FMailer mailer = mConfiguration.getMailer();
		if (indented) writeIndentation(out,level);
		out.write("<mailer>\n");
		level++;
		// A null mailer means mail is disabled, and only enable false is written inside mailer.
		if (mailer != null) {
			writeElement(out,"enable","true",level);
			writeElement(out,"host",mConfiguration.getSmtpHost(),level);
			writeElement(out,"port","" + mConfiguration.getSmtpPort(),level);
			// SMTP credentials appear only as a pair: if either the user or the password is null,
			// neither element is written.
			if (mConfiguration.getSmtpUser() != null && mConfiguration.getSmtpPass() != null) {
				writeElement(out,"user",mConfiguration.getSmtpUser(),level);
				writeElement(out,"pass",rsa.encrypt(mConfiguration.getSmtpPass()),level);
			}
			writeElement(out,"from",mConfiguration.getSmtpFromAddress(),level);
			writeElement(out,"to",mConfiguration.getSmtpDefaultToAddress(),level);
			writeElement(out,"test","" + mConfiguration.isSmtpTestMail(),level);
			writeElement(out,"debug","" + mConfiguration.isSmtpDebug(),level);
			// Any mode other than STARTTLS or SSL is exported as plain.
			String mode = "plain"; // which mode should we write?
			switch (mConfiguration.getSmtpMode()) {
			case STARTTLS:
				mode = "starttls";
				break;
			case SSL:
				mode = "ssl";
				break;
			default:
				break;
			}
			writeElement(out,"mode",mode,level);
		}
		else {
			writeElement(out,"enable","false",level);
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</mailer>\n");
		if (indented) writeIndentation(out,level);
		out.write("<x>\n");
		level++;
		writeElement(out,"server",mConfiguration.getXServerName(),level);
		writeElement(out,"port","" + mConfiguration.getXServerPort(),level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</x>\n");
		if (indented) writeIndentation(out,level);
		out.write("<scheduler>\n");
		level++;
		writeElement(out,"class",mConfiguration.getSchedulerClass(),level);
		writeElement(out,"hint",mConfiguration.getSchedulerHint(),level);
		// Only the owner and submitter criteria write a fairness element; any other value leaves
		// it out.
		switch (mConfiguration.getSchedulerFairnessCriterion()) {
		case owner:
			writeElement(out,"fairness","owner",level);
			break;
		case submitter:
			writeElement(out,"fairness","submitter",level);
			break;
		}
		writeElement(out, "debug","" +  mConfiguration.isSchedulerDebug(),level);
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</scheduler>\n");
		if (indented) writeIndentation(out,level);
		out.write("<ldap>\n");
		level++;
		FLdapAuthenticator ldap = mConfiguration.getLdapAuthenticator();
		// Both branches write the same 23 elements in the same order, so the ldap element always
		// has the same shape. In this branch, the LDAP password is written as stored.
		if (ldap != null) { // must be considered as nullable
			writeElement(out, "enabled", "" + ldap.isEnabled(),level);
			writeElement(out, "serverName", ldap.getServerName(),level);
			writeElement(out, "port", "" + ldap.getPort(),level);
			writeElement(out, "userName", ldap.getUserName(),level);
			writeElement(out, "password", ldap.getPassword(),level);
			writeElement(out, "copyOnLogin","" + ldap.isCopyOnLogin(),level);
			writeElement(out, "defaultRole","" + ldap.getDefaultRole(),level);
			writeElement(out, "baseDN", ldap.getBaseDN(),level);
			writeElement(out, "userNameAttr", ldap.getUserNameAttr(),level);
			writeElement(out, "additionalUserDN", ldap.getAdditionalUserDN(),level);
			writeElement(out, "userObjectFilter", ldap.getUserObjectFilter(),level);
			writeElement(out, "userEmailAttrib", ldap.getUserEmailAttrib(),level);
			writeElement(out, "userPrimaryGroupAttrib",ldap.getUserPrimaryGroupAttrib(),level);
			writeElement(out, "additionalGroupDN", ldap.getAdditionalGroupDN(),level);
			writeElement(out, "groupObjectFilter", ldap.getGroupObjectFilter(),level);
			writeElement(out, "groupNameAttrib", ldap.getGroupNameAttrib(),level);
			writeElement(out, "groupIdAttrib", ldap.getGroupIdAttrib(),level);
			writeElement(out, "lockedUserRoleGroup", ldap.getLockedUserRoleGroup(), level);
			writeElement(out, "userRoleGroup", ldap.getUserRoleGroup(), level);
			writeElement(out, "superUserRoleGroup", ldap.getSuperUserRoleGroup(),level);
			writeElement(out, "ldapCacheTime", "" + ldap.getLdapCacheTime(),level);
			writeElement(out, "syncGroupMembership", "" + ldap.isSyncGroupMembership(),level);
			writeElement(out, "sslConnection", "" + ldap.getSslConnection(),level);
		}
		else {
			// With no authenticator, fixed defaults are written instead, such as port 389, cache
			// time 3600 and disabled LDAP.
			writeElement(out, "enabled", "false",level);
			writeElement(out, "serverName", "",level);
			writeElement(out, "port", "389",level);
			writeElement(out, "userName", "",level);
			writeElement(out, "password", "",level);
			writeElement(out, "copyOnLogin","true",level);
			writeElement(out, "defaultRole","1",level);
			writeElement(out, "baseDN", "",level);
			writeElement(out, "userNameAttr", "uid",level);
			writeElement(out, "additionalUserDN", "ou=people",level);
			writeElement(out, "userObjectFilter", "(objectclass=posixAccount)",level);
			writeElement(out, "userEmailAttrib", "mail",level);
			writeElement(out, "userPrimaryGroupAttrib","gidNumber",level);
			writeElement(out, "additionalGroupDN", "ou=groups",level);
			writeElement(out, "groupObjectFilter", "(objectclass=posixGroup)",level);
			writeElement(out, "groupNameAttrib", "cn",level);
			writeElement(out, "groupIdAttrib", "gidNumber",level);
			writeElement(out, "lockedUserRoleGroup", "",level);
			writeElement(out, "userRoleGroup", "", level);
			writeElement(out, "superUserRoleGroup", "",level);
			writeElement(out, "ldapCacheTime", "3600",level);
			writeElement(out, "syncGroupMembership", "false",level);
			writeElement(out, "sslConnection", "false",level);
		}
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</ldap>\n");
		// Leaves the ldap level before closing config, so config closes at the caller's original
		// lvl.
		level--;
		if (indented) writeIndentation(out,level);
		out.write("</config>\n");
	}
	
	/**
	 * Writes one tab per level; zero or negative levels write nothing.
	 */
	private static void writeIndentation(OutputStreamWriter out, int lvl) throws IOException
	{
		int level = lvl;
		while (level > 0) {
			out.write("\t");
			level--;
		}
	}
	
	/**
	 * Writes a complete element on one line, indented by level. A null value becomes an empty
	 * element, and XML special characters are escaped, so a<b is written as a&lt;b.
	 */
	private static void writeElement(OutputStreamWriter out, String elementName, String value, int level) throws IOException 
	{
		writeIndentation(out,level);
		out.write("<"+ elementName + ">");
		out.write(StringEscapeUtils.escapeXml(value == null ? "" : value));
		out.write("</"+elementName + ">\n");
	}
}
