/*
 * Tests the configuration export and import against a running server. The first test fills an
 * installation with users, systems, applications, hosts, licences, a canceler and mail settings,
 * and exports it. It then imports the file into a freshly prepared installation twice, once for
 * each value of the doImport flag, and compares the listings. The second test checks that files
 * which are no export, lack a section or hold a badly typed value are refused and change nothing.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.After;
import org.junit.Test;

/** The configuration exported, downloaded, validated and imported into a fresh installation */
@SuppressWarnings("unchecked")
public class ExportImportTest extends ServerTestSupport {

	@After
	public void stop() throws Exception {
		// Stops the server after each test, also when an assertion failed mid-test.
		stopServer();
	}

	/**
	 * Returns the body of a GET on the test server, or null for any status other than 200.
	 */
	static byte[] download(String path) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + path).openConnection();
		if (connection.getResponseCode() != 200) {
			return null;
		}
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	private static XmlRpcClient admin() throws IOException {
		return rpc("admin", ADMIN_PASS);
	}

	/**
	 * Import files are named by their file name in the _UPDATE_FILES_ folder under HOME.
	 */
	private static void offerForImport(String name, byte[] content) throws IOException {
		File updates = new File(HOME, "_UPDATE_FILES_");
		updates.mkdirs();
		Files.write(new File(updates, name).toPath(), content);
	}

	// the listings without the ids, which the importing database gives anew
	private static String listing(XmlRpcClient boss) throws Exception {
		List<String> entries = new ArrayList<String>();
		for (String method : new String[] { "getOperatingSystems", "getApplications", "getFloatingLicenses", "getUsers" }) {
			for (Object o : (Object[]) call(boss, method)) {
				Map<String, Object> entry = new TreeMap<String, Object>((Map<String, Object>) o);
				// Drops keys such as osId, appId or hostId, meaning any key ending in id
				// regardless of case, and xPortIndex; sorting then makes the order of entries
				// irrelevant.
				entry.keySet().removeIf(k -> k.toLowerCase().endsWith("id") || k.equals("xPortIndex"));
				entries.add(method + entry);
			}
		}
		Collections.sort(entries);
		return entries.toString();
	}

	@Test
	public void theExportIsImportedIntoAFreshInstallation() throws Exception {
		prepareInstallation();
		startServer();
		call(rpc("admin", "any"), "addUser", "boss", "bosspw", 2, "boss@example.com", false);
		XmlRpcClient boss = rpc("boss", "bosspw");
		call(boss, "addUser", "joe", "joepw", 1, "joe@example.com", false);
		// The Solaris system is the one used by host node1 and the canceler; node2 is added on
		// system id 2.
		int os = call(boss, "addOS", "Solaris", 2, "cd", "/", "");
		int app = call(boss, "addApplication", "solver", 1, 2, "a solver", false);
		call(boss, "addApplication", "mesher", 1, 1, "a mesher", false);
		int host = call(boss, "addHost", "node1.example", 4, 8000, os, "tmp", "/home/sim", true, false);
		call(boss, "addHost", "node2.example", 8, 16000, 2, "tmp", "/home/sim", true, false);
		call(boss, "addAppToHost", host, app, "/opt/solver", 2, 1);
		call(boss, "setHostCredentials", host, "sim", "simpw", false);
		call(boss, "addFloatingLicenseWithApp", app, 3, "solverlic");
		call(boss, "addJobCanceler", os, CompiledCodeTest.cancelerCode(new File(HOME, "mark")), CompiledCodeTest.CANCELER_CLASS);
		// a password that is not to be stored stays out of the properties and is exported encrypted
		call(admin(), "Admin.setSmtpSettings", true, "127.0.0.1", 25, "mailer", "mailsecret", "rm@example.com", "", false, false, false);
		assertFalse("mailsecret".equals(ManagerTest.setting("smtpPass")));
		String before = listing(boss);
		// The public key is kept so that, after the import, it can be checked that the same key
		// pair came along.
		Map<String, Object> key = call(boss, "getPublicKey");

		// The export id returned here is required as the id parameter of the download.
		String id = (String) admin().execute("sshResourceManager.Admin.triggerExport", new Object[] { true });
		try {
			rpc("admin", "wrong").execute("sshResourceManager.Admin.triggerExport", new Object[] { true });
			fail("an export needs the administrator");
		} catch (XmlRpcException expected) {
		}
		// Without the id, or with a wrong one, the download gives no 200.
		assertEquals(null, download("/export.xml"));
		assertEquals(null, download("/export.xml?id=wrong"));
		byte[] export = download("/export.xml?id=" + id);
		assertTrue(new String(export).startsWith("<?xml"));
		assertFalse(new String(export).contains("mailsecret"));
		stopServer();

		// Each round starts from a new installation, so the two imports don't see each other's
		// data.
		for (boolean withDatabase : new boolean[] { false, true }) {
			prepareInstallation();
			startServer();
			offerForImport("export.xml", export);
			Map<String, Object> valid = call(admin(), "Admin.validateExportFile", "export.xml");
			assertTrue("" + valid, (Boolean) valid.get("success"));
			Map<String, Object> imported = call(admin(), "Admin.doImport", "export.xml", withDatabase);
			// At least one value of the answer must be true.
			assertTrue("" + imported, (Boolean) imported.values().contains(true));
			boss = rpc("boss", "bosspw");
			assertEquals(before, listing(boss));
			// Solaris keeps Linux, under its new id, as its parent
			int linux = 0;
			for (Object system : (Object[]) call(boss, "getOperatingSystems")) {
				// Keeps the osId of the system named Linux; it stays 0 if none is listed.
				linux = "Linux".equals(((Map<?, ?>) system).get("name")) ? (Integer) ((Map<?, ?>) system).get("osId") : linux;
			}
			assertTrue(java.util.Arrays.deepToString((Object[]) call(boss, "getHostsByOSParent", linux, true)).contains("node1.example"));
			// the imported key pair decrypts the imported passwords
			assertArrayEquals((byte[]) key.get("modulus"), (byte[]) ((Map<?, ?>) call(boss, "getPublicKey")).get("modulus"));
			assertEquals("mailsecret", ((Map<?, ?>) call(admin(), "Admin.getCurrentMailerSettings")).get("smtpPass"));
			stopServer();
		}
	}

	@Test
	public void filesThatAreNoCompleteExportAreRefused() throws Exception {
		prepareInstallation();
		startServer();
		call(rpc("admin", "any"), "addUser", "boss", "bosspw", 2, "", false);
		String id = (String) admin().execute("sshResourceManager.Admin.triggerExport", new Object[] { false });
		// The export is made while boss is the only added user.
		String export = new String(download("/export.xml?id=" + id));
		offerForImport("other.xml", "<html><body>no export</body></html>".getBytes());
		// partial drops the whole users section, and typed puts text where maxBackups expects a
		// number.
		offerForImport("partial.xml", export.replaceAll("(?s)<users>.*</users>", "").getBytes());
		offerForImport("typed.xml", export.replaceFirst("<maxBackups>[^<]*</maxBackups>", "<maxBackups>eight</maxBackups>").getBytes());
		// joe is added after the export, so any import that went through would change the user
		// list.
		call(rpc("boss", "bosspw"), "addUser", "joe", "joepw", 1, "", false);

		for (String file : new String[] { "other.xml", "partial.xml", "typed.xml" }) {
			Map<String, Object> valid = call(admin(), "Admin.validateExportFile", file);
			assertFalse((Boolean) valid.get("success"));
			assertTrue("" + valid, ((String) valid.get("message")).contains("Error validating file to import"));
			Map<String, Object> imported = call(admin(), "Admin.doImport", file, false);
			assertTrue("" + imported, imported.values().contains(false));
		}
		// Two users, boss and joe, show that none of the refused imports touched the users.
		assertEquals(2, ((Object[]) call(rpc("boss", "bosspw"), "getUsers")).length);
	}
}
