/*
 * Runs the built installation as separate processes: it copies target/sshrm to a fresh folder,
 * starts its launcher jar, and drives the server through XML-RPC and the manager web pages over
 * HTTP. A reader thread collects the launcher's merged output into mOutput, which the waits poll
 * for expected lines. A second test starts two developer main classes against a copy and only
 * checks that each ends within 90 seconds.
 */
package com.jalterix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.jalterix.fsshresourcemanager.ServerTestSupport;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;
import org.junit.Test;

/**
 * The built installation as its users start it: the launcher runs the server jar, passes the RSA
 * passphrase typed at its console on, restarts the server after an update (simulated and real)
 * from the administration app.
 */
public class LauncherIT extends ServerTestSupport {

	private final File mInstall = new File("target/it-sshrm").getAbsoluteFile();
	/**
	 * A StringBuffer, since the reader thread appends to it while the test thread searches it.
	 */
	private final StringBuffer mOutput = new StringBuffer();
	/**
	 * Keeps the cookies the server sets across requests, so the two requests of update share them.
	 */
	private final HttpClient mHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private Process mLauncher;
	private int mPort;
	private XmlRpcClient mClient;
	// the server is bound to an address other than 127.0.0.1 (-bip)
	private final String mAddress = "127.0.0.2";

	@After
	public void stop() throws Exception {
		if (mLauncher != null) {
			// The server runs as a child of the launcher, so its descendants are destroyed first
			// to keep it from outliving the test.
			mLauncher.descendants().forEach(ProcessHandle::destroy);
			mLauncher.destroy();
			mLauncher.waitFor();
		}
	}

	private void waitForOutput(String text) throws InterruptedException {
		// Polls every 200 ms for at most 90 seconds; the failure message carries all output so
		// far.
		long end = System.currentTimeMillis() + 90000;
		while (mOutput.indexOf(text) == -1) {
			assertTrue("waiting for \"" + text + "\" in:\n" + mOutput, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private void waitForServer() throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://" + mAddress + ":" + mPort + "/"));
		config.setBasicUserName("admin");
		config.setBasicPassword("itadmin");
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		mClient = client;
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try {
				// Any exception counts as not yet up; the call needs the administrator login the
				// test wrote into the properties.
				client.execute("sshResourceManager.getPublicKey", new Object[0]);
				return;
			} catch (Exception e) {
				assertTrue("the server does not answer:\n" + mOutput, System.currentTimeMillis() < end);
				Thread.sleep(500);
			}
		}
	}

	/**
	 * Sends a GET, or a form-encoded POST when form is given, with basic authentication, and
	 * returns the body whatever the status.
	 */
	private String manager(String page, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + mAddress + ":" + mPort + "/" + page))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:itadmin".getBytes()));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return mHttp.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private String update(File zip, boolean dryRun) throws Exception {
		manager("manager/index.jsp?source=" + URLEncoder.encode(zip.getAbsolutePath(), StandardCharsets.UTF_8), null);
		return manager("manager/index.jsp", "action=hardUpdate&dryRun=" + dryRun);
	}

	/** Starts the launcher bound to mAddress, the passphrase typed at its console for each start of the server */
	private void startLauncher(String console) throws IOException {
		// The launcher runs with the installation as its working directory, and its stderr is
		// merged into the output read below.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "sshresourcemanager.jar", "-nd", "-bip", mAddress, "" + mPort);
		pb.directory(mInstall);
		pb.redirectErrorStream(true);
		mLauncher = pb.start();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(mLauncher.getInputStream()))) {
				String line;
				while ((line = in.readLine()) != null) {
					mOutput.append(line).append('\n');
				}
			} catch (IOException e) {
				mOutput.append(e);
			}
		});
		// A daemon thread, so the read loop can't keep the JVM alive after the tests.
		reader.setDaemon(true);
		reader.start();
		// the passphrase, typed at the launcher's console, for each start of the server
		OutputStream typed = mLauncher.getOutputStream();
		typed.write(console.getBytes());
		typed.flush();
	}

	@Test
	public void theLauncherRunsTheServerAndRestartsItAfterAnUpdate() throws Exception {
		delete(mInstall.toPath());
		copyTree(new File("target/sshrm").toPath(), mInstall.toPath());
		Path props = new File(mInstall, "SshResourceManager.properties").toPath();
		String settings = new String(Files.readAllBytes(props)).replace("rsaUsePassPhrase=false", "rsaUsePassPhrase=true")
				.replace("administratorPassword=admin", "administratorPassword=itadmin");
		Files.write(props, settings.getBytes());
		// A free port is found by binding port 0, then released so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			mPort = s.getLocalPort();
		}

		// Three passphrase lines: one for the first start and one for each restart after the
		// simulated and the real update.
		startLauncher("itphrase\nitphrase\nitphrase\n");
		waitForServer();
		assertTrue(mOutput.toString().contains("Please enter the RSA passphrase"));

		// a simulated update: the launcher restarts the server
		File zip = new File(mInstall, "update.zip");
		// The update zip repacks the current server and WEB-INF folders and adds an empty
		// WEB-INF/updated.txt, whose presence later proves that the real update extracted this
		// zip.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String folder : new String[] { "server", "WEB-INF" }) {
				try (Stream<Path> paths = Files.walk(new File(mInstall, folder).toPath())) {
					for (Path p : (Iterable<Path>) paths::iterator) {
						// Entry names are relative to the installation, and folders end in /, e.g.
						// server/lib/.
						String name = mInstall.toPath().relativize(p).toString() + (Files.isDirectory(p) ? "/" : "");
						out.putNextEntry(new ZipEntry(name));
						if (!Files.isDirectory(p)) {
							out.write(Files.readAllBytes(p));
						}
						out.closeEntry();
					}
				}
			}
			out.putNextEntry(new ZipEntry("WEB-INF/updated.txt"));
			out.closeEntry();
		}
		String answer = update(zip, true);
		assertTrue(answer, answer.startsWith("OK"));
		// The launcher reports code 201 for the simulation and 200 for the real update, as the
		// waits expect.
		waitForOutput("SSHRM has exited with code: 201");
		waitForOutput("Update simulation requested");
		waitForServer();

		// a real update replaces server and WEB-INF from the zip
		answer = update(zip, false);
		assertTrue(answer, answer.startsWith("OK"));
		waitForOutput("SSHRM has exited with code: 200");
		waitForOutput("Update succeeded");
		waitForServer();
		assertTrue(new File(mInstall, "WEB-INF/updated.txt").exists());

		// the administration pages and the log of the installation, with its one log4j
		assertTrue(manager("manager/logging.jsp", null).contains("setLogSettings.jsp"));
		assertTrue(manager("logs/", null).contains("sshresourcemanager.html"));
		assertTrue(manager("logs/sshresourcemanager.html", null).contains("SshResourceManager initialization completed!"));
		// Exactly one jar in WEB-INF/lib may match log4j- or reload4j-.
		assertEquals(1, new File(mInstall, "WEB-INF/lib").list((dir, name) -> name.matches("(log4j|reload4j)-.*")).length);

		// ended by a signal, the server tears the resource manager down and keeps a host just added
		int host = (Integer) mClient.execute("sshResourceManager.addHost", new Object[] { "late.example", 2, 1000, 2, "tmp", "/home/late", true, false });
		// Only the server is ended; mLauncher.waitFor then expects the launcher to exit on its own
		// once its server has gone.
		mLauncher.descendants().forEach(ProcessHandle::destroy);
		mLauncher.waitFor();
		String log = new String(Files.readAllBytes(new File(mInstall, "logs/sshresourcemanager.html").toPath()));
		assertTrue(log.contains("Stopped SshResourceManager"));
		// One line, since this launcher starts the server only once before the host is checked.
		startLauncher("itphrase\n");
		waitForServer();
		assertEquals("late.example", ((Map<?, ?>) mClient.execute("sshResourceManager.getHostById", new Object[] { host })).get("hostName"));
	}

	@Test
	public void theDeveloperMainsEndOnceTheirWorkIsDone() throws Exception {
		File home = new File("target/mains-sshrm").getAbsoluteFile();
		delete(home.toPath());
		copyTree(new File("target/sshrm").toPath(), home.toPath());
		// The class path below uses the Unix separator.
		for (String main : new String[] { "FConfigTest", "RSATest" }) {
			Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dcatalina.home=" + home + "/",
					"-cp", "WEB-INF/classes:WEB-INF/lib/*:dbdriver/*", "com.jalterix.fsshresourcemanager." + main)
					.directory(home).redirectErrorStream(true).redirectOutput(new File(home, main + ".out")).start();
			try {
				assertTrue(main + " still runs", process.waitFor(90, TimeUnit.SECONDS));
			} finally {
				// Runs whether or not the wait succeeded, so a main that hangs is not left behind.
				process.destroyForcibly();
			}
		}
	}
}
