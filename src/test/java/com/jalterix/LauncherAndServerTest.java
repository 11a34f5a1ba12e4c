/*
 * Tests the launcher's update step on a prepared installation, the server's refusal of bad command
 * lines, and the answer of its UDP discovery service. Each test first calls prepareInstallation,
 * then works on files under HOME or on sockets on the loopback address.
 */
package com.jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalterix.fsshresourcemanager.ServerTestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** The launcher's update of an installation, the server's command line and its service discovery */
public class LauncherAndServerTest extends ServerTestSupport {

	@Test
	public void theLauncherReplacesServerAndWebappFromTheZip() throws Exception {
		prepareInstallation();
		// Folder entries for server and WEB-INF, plus a top-level file that the update is expected
		// to ignore.
		File zip = zip("update.zip", "server/", "server/new.txt", "WEB-INF/", "WEB-INF/new.txt", "other.txt");
		FBootstrapStepOne.performUpdate(HOME, "/", zip.getAbsolutePath());
		// The file holds its own entry name, because zip writes each file entry's name as its
		// content.
		assertEquals("server/new.txt", new String(Files.readAllBytes(new File(HOME, "server/new.txt").toPath())));
		assertTrue(new File(HOME, "WEB-INF/new.txt").exists());
		// the old folders are replaced, their backups removed
		assertFalse(new File(HOME, "server/logging.properties").exists());
		assertFalse(new File(HOME, "WEB-INF/web.xml").exists());
		assertFalse(new File(HOME, "__server__").exists());
		assertFalse(new File(HOME, "other.txt").exists());

		// an entry that leaves the installation fails the update, and the installation is restored
		FBootstrapStepOne.performUpdate(HOME, "/", zip("evil.zip", "server/", "server/evil.txt", "server/../../outside.txt").getAbsolutePath());
		assertTrue(new File(HOME, "server/new.txt").exists());
		assertFalse(new File(HOME, "server/evil.txt").exists());
		assertFalse(new File(HOME, "../outside.txt").exists());
		// also when it fails before a folder was extracted
		FBootstrapStepOne.performUpdate(HOME, "/", zip("early.zip", "WEB-INF/../../outside.txt").getAbsolutePath());
		assertTrue(new File(HOME, "server/new.txt").exists());
		assertTrue(new File(HOME, "WEB-INF/new.txt").exists());

		// an installation in another folder, from a zip that lists no folders
		new File(HOME, "other/server").mkdirs();
		new File(HOME, "other/WEB-INF").mkdirs();
		// The zip has file entries only, so the server and WEB-INF folders exist only as parts of
		// their paths.
		FBootstrapStepOne.performUpdate(HOME + "other", "/", zip("files.zip", "server/lib/a.jar", "WEB-INF/classes/b.txt").getAbsolutePath());
		assertTrue(new File(HOME, "other/server/lib/a.jar").exists());
		assertTrue(new File(HOME, "other/WEB-INF/classes/b.txt").exists());
		assertFalse(new File(HOME, "other/__server__").exists());

		// an update source that does not exist leaves the installation alone
		FBootstrapStepOne.performUpdate(HOME, "/", HOME + "missing.zip");
		assertTrue(new File(HOME, "server/new.txt").exists());
	}

	/**
	 * Writes a zip under HOME: names ending in / become empty folder entries, and any other name
	 * becomes a file whose content is its own name in the platform charset.
	 */
	private static File zip(String file, String... entries) throws Exception {
		File zip = new File(HOME, file);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : entries) {
				out.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/")) {
					out.write(name.getBytes());
				}
				out.closeEntry();
			}
		}
		return zip;
	}

	@Test
	public void theCommandLineStopsAtHelpAndAtAMissingValue() throws Exception {
		prepareInstallation();
		ClassLoader cl = getClass().getClassLoader();
		// Exit code 1 is expected for -h, and for -bip and -sn when the value after them is
		// missing.
		assertEquals(1, new FsshResourceManagerServer().start(new String[] { "-h" }, HOME, cl));
		assertEquals(1, new FsshResourceManagerServer().start(new String[] { "-nr", "-bip" }, HOME, cl));
		assertEquals(1, new FsshResourceManagerServer().start(new String[] { "-sn" }, HOME, cl));
	}

	@Test
	public void theDiscoveryServiceAnswersWithNameAndPort() throws Exception {
		prepareInstallation();
		FsshResourceManagerServer server = new FsshResourceManagerServer();
		// The answer is expected to read FSSHRMSD, the host name, bound, the port and the grid
		// name, in that order.
		server.startDiscoveryService("", 4711, "test grid", "rm.example", false);
		try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
			socket.setSoTimeout(1000);
			byte[] request = "FSSHRMSD ".getBytes();
			DatagramPacket answer = new DatagramPacket(new byte[1024], 1024);
			// UDP gives no delivery guarantee and the service may not be listening yet, so the
			// request is resent after each one-second timeout, eleven times in all, before the
			// timeout is rethrown.
			for (int attempt = 0; ; attempt++) {
				socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("127.0.0.1"), 49152));
				try {
					socket.receive(answer);
					break;
				} catch (java.net.SocketTimeoutException e) {
					if (attempt == 10) {
						throw e;
					}
				}
			}
			assertEquals("FSSHRMSD rm.example bound 4711 test grid", new String(answer.getData(), 0, answer.getLength()));
		}
	}
}
