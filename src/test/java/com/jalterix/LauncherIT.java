package com.jalterix;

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
	private final StringBuffer mOutput = new StringBuffer();
	private final HttpClient mHttp = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	private Process mLauncher;
	private int mPort;

	@After
	public void stop() throws Exception {
		if (mLauncher != null) {
			mLauncher.destroy();
			mLauncher.waitFor();
		}
	}

	private void waitForOutput(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 90000;
		while (mOutput.indexOf(text) == -1) {
			assertTrue("waiting for \"" + text + "\" in:\n" + mOutput, System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	private void waitForServer() throws Exception {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + mPort + "/"));
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		long end = System.currentTimeMillis() + 90000;
		while (true) {
			try {
				client.execute("sshResourceManager.getPublicKey", new Object[0]);
				return;
			} catch (Exception e) {
				assertTrue("the server does not answer:\n" + mOutput, System.currentTimeMillis() < end);
				Thread.sleep(500);
			}
		}
	}

	private String manager(String page, String form) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + mPort + "/manager/" + page))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:itadmin".getBytes()));
		if (form != null) {
			request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		}
		return mHttp.send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private String update(File zip, boolean dryRun) throws Exception {
		manager("index.jsp?source=" + URLEncoder.encode(zip.getAbsolutePath(), StandardCharsets.UTF_8), null);
		return manager("index.jsp", "action=hardUpdate&dryRun=" + dryRun);
	}

	@Test
	public void theLauncherRunsTheServerAndRestartsItAfterAnUpdate() throws Exception {
		delete(mInstall.toPath());
		copyTree(new File("target/sshrm").toPath(), mInstall.toPath());
		Path props = new File(mInstall, "SshResourceManager.properties").toPath();
		String settings = new String(Files.readAllBytes(props)).replace("rsaUsePassPhrase=false", "rsaUsePassPhrase=true")
				.replace("administratorPassword=admin", "administratorPassword=itadmin");
		Files.write(props, settings.getBytes());
		try (ServerSocket s = new ServerSocket(0)) {
			mPort = s.getLocalPort();
		}

		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", "sshresourcemanager.jar", "-nd", "" + mPort);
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
		reader.setDaemon(true);
		reader.start();
		// the passphrase, typed at the launcher's console, for each start of the server
		OutputStream console = mLauncher.getOutputStream();
		console.write("itphrase\nitphrase\nitphrase\n".getBytes());
		console.flush();
		waitForServer();
		assertTrue(mOutput.toString().contains("Please enter the RSA passphrase"));

		// a simulated update: the launcher restarts the server
		File zip = new File(mInstall, "update.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String folder : new String[] { "server", "WEB-INF" }) {
				try (Stream<Path> paths = Files.walk(new File(mInstall, folder).toPath())) {
					for (Path p : (Iterable<Path>) paths::iterator) {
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
	}
}
