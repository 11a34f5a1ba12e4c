/*
 * Drives the /manager administration web app over HTTP and the Admin XML-RPC methods, then checks
 * what the server saved. start builds an installation with a small log size and starts the server,
 * an SMTP server and an in-memory LDAP directory holding one account. request builds each HTTP
 * call, adding Basic authentication and a form body when they are given. get and post wrap request
 * for the administrator and assert status 200. setting rereads the properties file from disk, so
 * assertions see what was persisted rather than what is held in memory.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalterix.fsshresourcemanager.config.FKeyPair;
import com.jalterix.fsshresourcemanager.config.FUser;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The administration web app at /manager: each page and action, through HTTP with the administrator's credentials */
public class ManagerTest extends ServerTestSupport {

	/**
	 * One client with a cookie manager for all tests, so a session cookie from one request is sent
	 * with the next.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private static GreenMail sSmtp;
	private static InMemoryDirectoryServer sLdap;

	@BeforeClass
	public static void start() throws Exception {
		// The log size of 4 shows up later as a 4000-byte maximum on the rolling file appender.
		prepareInstallation("maxLogFileSize", "4");
		startServer();
		sSmtp = new GreenMail(new ServerSetup(freePort(), "127.0.0.1", "smtp"));
		sSmtp.start();
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener take a free port, which the LDAP test reads back with
		// getListenPort.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// With no schema, entries are stored without schema checks.
		config.setSchema(null);
		sLdap = new InMemoryDirectoryServer(config);
		sLdap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		sLdap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// The password and mail attributes are what the LDAP login test uses and expects to be
		// copied.
		sLdap.add("dn: uid=lena,ou=people,dc=example,dc=com", "objectClass: posixAccount", "uid: lena", "userPassword: lenapw",
				"mail: lena@example.com", "gidNumber: 100");
		sLdap.startListening();
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
		sSmtp.stop();
		sLdap.shutDown(true);
	}

	/**
	 * A null user sends no Authorization header and a null form sends a GET. The header is Base64
	 * of "user:pass", so admin with password x gives "Basic " plus the encoding of "admin:x".
	 */
	static HttpResponse<String> request(String page, String form, String user, String pass) throws Exception {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + sPort + "/manager/" + page));
		if (user != null) {
			builder.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes()));
		}
		if (form != null) {
			builder.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
	}

	static String get(String page) throws Exception {
		HttpResponse<String> response = request(page, null, "admin", ADMIN_PASS);
		assertEquals(page, 200, response.statusCode());
		return response.body();
	}

	/**
	 * Fields are name/value pairs. A trailing name without a value is dropped by the i + 1 <
	 * length check. Only values are URL-encoded, so ("a", "1 2") gives "a=1+2".
	 */
	static String post(String page, String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i + 1 < fields.length; i += 2) {
			form.append(form.length() == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
		}
		HttpResponse<String> response = request(page, form.toString(), "admin", ADMIN_PASS);
		assertEquals(page, 200, response.statusCode());
		return response.body();
	}

	/**
	 * Opens the file on each call, so every read reflects the latest save.
	 */
	static String setting(String key) throws Exception {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(HOME + "SshResourceManager.properties")) {
			props.load(in);
		}
		return props.getProperty(key);
	}

	@Test
	public void onlyTheAdministratorGetsIn() throws Exception {
		// No credentials or a wrong password give 401; the manager root with the right password
		// gives 200.
		assertEquals(401, request("index.jsp", null, null, null).statusCode());
		assertEquals(401, request("general.jsp", null, "admin", "wrong").statusCode());
		assertEquals(200, request("", null, "admin", ADMIN_PASS).statusCode());
		assertTrue(get("script.jsp?name=admin.js").contains("function writeMenu()"));
		// the pages are not reachable through the root webapp, whose base is the installation folder
		HttpResponse<String> root = HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + sPort + "/server/jsp/general.jsp")).build(),
				HttpResponse.BodyHandlers.ofString());
		// The same page path under the root webapp must give 404.
		assertEquals(404, root.statusCode());
	}

	@Test
	public void theAdministrationInterfaceNeedsTheAdministratorAndChangesThePassphrase() throws Exception {
		try {
			// A wrong password must make the call throw XmlRpcException before fail is reached.
			call(rpc("admin", "wrong"), "Admin.getCurrentLdapSettings");
			fail("the administration needs the administrator's credentials");
		} catch (XmlRpcException expected) {
		}
		XmlRpcClient admin = rpc("admin", ADMIN_PASS);
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setRsaUsePassPhrase", true, "phrase one")).get("success"));
		assertEquals(true, call(admin, "Admin.getRsaPassPhraseEnabled"));
		// The new passphrase is found in the properties file exactly as given.
		assertEquals("phrase one", setting("rsaPassPhrase"));
		// setRsaPassPhrase takes the new phrase and then the current one; a wrong current phrase
		// is refused.
		assertEquals(false, ((Map<?, ?>) call(admin, "Admin.setRsaPassPhrase", "phrase two", "wrong")).get("success"));
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setRsaPassPhrase", "phrase two", "phrase one")).get("success"));
		// The key pair must be readable with the new phrase.
		assertNotNull(FKeyPair.getKeyPair("phrase two"));
		// the log file is written in the HTML layout
		assertTrue(new String(Files.readAllBytes(Paths.get(HOME, "logs", "sshresourcemanager.html"))).contains("<tr>"));
		// The layout must render the throwable's class and message in the output.
		assertTrue(new FHTMLLogLayout().format(new LoggingEvent("", Logger.getRootLogger(), Level.ERROR, "failed",
				new IllegalStateException("the cause"))).contains("IllegalStateException: the cause"));
	}

	@Test
	public void theSettingsPagesSaveTheirSettings() throws Exception {
		assertTrue(get("general.jsp").contains("setGeneralSettings.jsp"));
		// the page shows and sends milliseconds, the properties keep seconds
		assertEquals("12000", post("setGeneralSettings.jsp", "action", "transferTimeout", "value", "12000", "oldValue", "60000"));
		assertEquals("12", setting("fileTransferTimeout"));
		assertEquals(12000, ((Map<?, ?>) call(rpc("admin", ADMIN_PASS), "Admin.getCurrentGeneralSettings")).get("fileTransferTimeout"));
		// A non-numeric port is refused; the answer starts with the old value "0" followed by a
		// newline.
		assertTrue(post("setGeneralSettings.jsp", "action", "inputServerPort", "value", "port", "oldValue", "0").startsWith("0\n"));

		assertTrue(get("hosts.jsp").contains("setHostSettings.jsp"));
		// The testExe action is saved under the testExecutable key.
		assertEquals("/bin/true", post("setHostSettings.jsp", "action", "testExe", "value", "/bin/true", "oldValue", ""));
		assertEquals("/bin/true", setting("testExecutable"));
		// the notification address starts unset
		assertEquals(true, ((Map<?, ?>) call(rpc("admin", ADMIN_PASS), "Admin.setDisableNotificationAddress", "hostadmin@example.com")).get("success"));

		assertTrue(get("logging.jsp").contains("setLogSettings.jsp"));
		assertEquals("7", post("setLogSettings.jsp", "action", "maxBackups", "value", "7", "oldValue", "10"));
		// FLogger reflects the new value as soon as the post returns.
		assertEquals(7, FLogger.getMaxBackups());
		assertEquals("WARN", post("setLogSettings.jsp", "action", "consoleLevel", "value", "WARN", "oldValue", "INFO"));
		assertEquals("WARN", FLogger.getConsoleLoggingLevel());
		// the settings of the properties are applied at start, and the size is changed at run time
		RollingFileAppender file = (RollingFileAppender) Logger.getRootLogger().getAppender("R");
		// Sizes count thousands of bytes: 4 from prepareInstallation gives 4000, and 100 posted
		// below gives 100000.
		assertEquals(4000, file.getMaximumFileSize());
		assertEquals(Level.INFO, Logger.getRootLogger().getLevel());
		assertEquals("100", post("setLogSettings.jsp", "action", "maxSize", "value", "100", "oldValue", "4"));
		assertEquals(100000, file.getMaximumFileSize());

		assertTrue(get("database.jsp").contains("submitDb.jsp"));
		// No HSQL server is started at this URL, so the connection is refused and the stored URL
		// keeps its file: form.
		String refused = post("submitDb.jsp", "jdbcDriver", "org.hsqldb.jdbc.JDBCDriver", "dialect", "HypersonicSQL",
				"url", "jdbc:hsqldb:hsql://127.0.0.1:9/none", "timeout", "1800", "user", "SA", "pass", "");
		assertTrue(refused, refused.contains("Failed to connect to the database"));
		assertTrue(setting("databaseConnectionUrl").startsWith("jdbc:hsqldb:file:"));
	}

	@Test
	public void theMailerPageSavesTheServerAndSendsATestMail() throws Exception {
		assertTrue(get("mailer.jsp").contains("setMailerSettings.jsp"));
		// The form posts every field at once; "on" is how the enable checkbox arrives.
		post("setMailerSettings.jsp", "smtpEnable", "on", "smtpServer", "127.0.0.1", "smtpPort", "" + sSmtp.getSmtp().getPort(),
				"smtpMode", "plain", "smtpUser", "", "smtpPass", "", "smtpFrom", "rm@example.com", "smtpTo", "admin@example.com");
		assertEquals("127.0.0.1", setting("smtpHost"));
		// the test mail flag alone is a change that is saved
		post("setMailerSettings.jsp", "smtpEnable", "on", "smtpServer", "127.0.0.1", "smtpPort", "" + sSmtp.getSmtp().getPort(),
				"smtpMode", "plain", "smtpUser", "", "smtpPass", "", "smtpFrom", "rm@example.com", "smtpTo", "admin@example.com", "testMail", "on");
		// The second post differs only in testMail, and that change alone is saved.
		assertEquals("true", setting("smtpTestMail"));
		// Sends a mail through the saved server to the saved recipient.
		String answer = post("setMailerSettings.jsp", "action", "testMailNow", "value", "ignore", "oldValue", "ignoreToo");
		assertTrue(answer, answer.startsWith("Test mail sent"));
		// Waits up to 10 s for one message.
		assertTrue(sSmtp.waitForIncomingEmail(10000, 1));
		assertTrue(sSmtp.getReceivedMessages()[0].getSubject().length() > 0);
	}

	@Test
	public void theLdapPageTestsAndSavesTheServerUsersThenLogInWith() throws Exception {
		assertTrue(get("ldap.jsp").contains("submitLdap.jsp"));
		// Each LDAP field is sent as its own action with a value and an old value.
		post("submitLdap.jsp", "action", "updateServerName", "value", "127.0.0.1", "oldValue", "");
		post("submitLdap.jsp", "action", "updateServerPort", "value", "" + sLdap.getListenPort(), "oldValue", "389");
		post("submitLdap.jsp", "action", "setBaseDN", "value", "dc=example,dc=com", "oldValue", "");
		assertEquals("true", post("submitLdap.jsp", "action", "enable", "value", "true", "oldValue", "false"));
		// The test action contacts the LDAP server; an answer starting with OK means it succeeded.
		String test = post("submitLdap.jsp", "action", "test", "value", "", "oldValue", "");
		assertTrue(test, test.startsWith("OK"));
		String saved = post("submitLdap.jsp", "action", "submit", "value", "", "oldValue", "");
		assertTrue(saved, saved.startsWith("OK"));
		assertEquals("127.0.0.1", ((Map<?, ?>) call(rpc("admin", ADMIN_PASS), "Admin.getCurrentLdapSettings")).get("serverName"));

		// an LDAP user is copied on the first login
		call(rpc(null, null), "checkAuth", "lena", "lenapw", false);
		// The user record now exists locally and carries the mail attribute from the directory.
		assertEquals("lena@example.com", FUser.getUserByName("lena").getEmail());
		// After the copy, the same LDAP credentials work for an ordinary XML-RPC call.
		assertTrue(call(rpc("lena", "lenapw"), "getActiveApplications") instanceof Map);
	}

	@Test
	public void theExportAndUpdatePagesOfferTheirFiles() throws Exception {
		assertTrue(get("export.jsp").contains("triggerExport()"));
		// The export action answers with an id that the root webapp's export.xml takes without
		// credentials.
		String id = post("export.jsp", "action", "export");
		assertEquals(200, HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + sPort + "/export.xml?id=" + id)).build(),
				HttpResponse.BodyHandlers.ofString()).statusCode());
		Files.createDirectories(Paths.get(HOME, "_UPDATE_FILES_"));
		// The export left export.xml in HOME; the copy gives the check and import actions a file
		// in the update folder.
		Files.copy(Paths.get(HOME, "export.xml"), Paths.get(HOME, "_UPDATE_FILES_", "mine.xml"));
		assertTrue(post("export.jsp", "action", "check", "file", "mine.xml").startsWith("OK"));
		String imported = post("export.jsp", "action", "import", "file", "mine.xml", "db", "false");
		assertTrue(imported, imported.startsWith("OK"));

		// Listing HOME shows its WEB-INF folder and the version line.
		String update = get("index.jsp?path=" + URLEncoder.encode(HOME, StandardCharsets.UTF_8));
		assertTrue(update, update.contains("[WEB-INF]"));
		assertTrue(update.contains("SshResourceManager version</td><td>1.0"));
		// an update from a file that is gone fails and leaves the settings unlocked
		get("index.jsp?source=" + URLEncoder.encode(HOME + "gone.zip", StandardCharsets.UTF_8));
		// The source set above points at a missing file, so even a dry run fails.
		assertTrue(post("index.jsp", "action", "hardUpdate", "dryRun", "true").startsWith("Failed"));
		// A later Admin setter succeeds, showing the failed update left no lock behind.
		assertEquals(true, ((Map<?, ?>) call(rpc("admin", ADMIN_PASS), "Admin.setMaxLogFileBackups", 9)).get("success"));
	}

	@Test
	public void fileServerSettingsKeepTheirFixedPortsAndRefuseAPortInUse() throws Exception {
		XmlRpcClient admin = rpc("admin", ADMIN_PASS);
		int port = freePort();
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setResultFileServerPort", port)).get("success"));
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setOutputBufferSize", 20)).get("success"));
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setFileTransferTimeout", 30)).get("success"));
		// The socket holds its port for the whole block, so the server finds it in use and answers
		// with a message saying so.
		try (ServerSocket taken = new ServerSocket(0)) {
			Map<?, ?> refused = call(admin, "Admin.setResultFileServerPort", taken.getLocalPort());
			assertEquals(false, refused.get("success"));
			assertTrue("" + refused, refused.get("message").toString().contains("in use"));
		}
		// the old server goes on serving, and the settings are not left locked
		new Socket("127.0.0.1", port).close();
		// This setter succeeds after the refusal, so the settings are not left locked.
		assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setOutputBufferSize", 10)).get("success"));
		// a time zone that is not known is neither applied nor saved
		assertEquals(false, ((Map<?, ?>) call(admin, "Admin.setTimeZone", "Mars/Olympus")).get("success"));
		// The !equals check also passes when no timeZone key is saved.
		assertTrue(!"Mars/Olympus".equals(setting("timeZone")));
	}
}
