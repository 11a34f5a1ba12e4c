/*
 * Runs jobs on hosts reached over SSH. Each host is played by an Apache SSHD server started
 * in-process on a loopback address, with password login for the user of this process, SFTP rooted
 * in sftproot and commands run by bash. One resource manager server is started for the class. Each
 * test registers its host with credentials and accepts its key into the known hosts before adding
 * an application whose script lives under the installation. Jobs are started and fed through the
 * helpers of ResourceManagerServerTest and ServerTestSupport, and the tests wait for the state a
 * finished or failed job reaches before checking the job output and result files.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.core.CoreModuleProperties;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs on a host reached over SSH: an in-process SSH server with SFTP plays the host */
public class SshJobTest extends ServerTestSupport {

	/**
	 * Id of the default Linux operating system.
	 */
	private static final int LINUX = 2;
	private static SshServer sSshd;
	/**
	 * Directory that is both the SFTP root of every SSH server and the root folder given to each
	 * SSH host.
	 */
	private static File sSftpRoot;
	private static XmlRpcClient sBoss;
	// the SSH server runs its commands as the user of this process: the canceler looks the process up by that user
	static final String SSH_USER = System.getProperty("user.name");

	/**
	 * Port 0 lets the system choose a free port, read back later with getPort. Servers that share
	 * a host key file present the same key, since the provider keeps the key it generated in that
	 * file.
	 */
	static SshServer startSshServer(String address, File root, Path hostKey, int port) throws Exception {
		SshServer sshd = SshServer.setUpDefaultServer();
		sshd.setHost(address);
		sshd.setPort(port);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(hostKey);
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		// Only the user of this process with the password secret can log in.
		sshd.setPasswordAuthenticator((user, password, session) -> SSH_USER.equals(user) && "secret".equals(password));
		// as a stock OpenSSH server: password logins, the connection ended after a few failed ones
		sshd.setKeyboardInteractiveAuthenticator(null);
		// Allows three authentication requests per connection before the server ends it.
		CoreModuleProperties.MAX_AUTH_REQUESTS.set(sshd, 3);
		sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		sshd.setFileSystemFactory(new VirtualFileSystemFactory(root.toPath()));
		// a login shell runs the commands, as on a real host
		sshd.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/bash", "-c", command).createShell(channel));
		sshd.start();
		return sshd;
	}

	@BeforeClass
	public static void start() throws Exception {
		// The configuration test run later executes uname -n on each host, which prints the host
		// name its console output is checked for.
		prepareInstallation("testExecutable", "uname", "testArguments", "-n");
		sSftpRoot = new File(HOME, "sftproot");
		sSftpRoot.mkdirs();
		sSshd = startSshServer("127.0.0.1", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		startServer();
		// The open admin login creates the super user, role 2, that all tests call as.
		call(rpc("admin", "any"), "addUser", "boss", "bosspw", 2, "", false);
		sBoss = rpc("boss", "bosspw");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
		sSshd.stop();
	}

	// each test has a host of its own: another loopback address
	private static int addSshHost(String address, int port, String password) throws Exception {
		// Registers the host with its SSH port, the Linux system, the temp folder tmp and the SFTP
		// root as root folder.
		int hostId = call(sBoss, "addHost", address, port, 2, 1000, LINUX, "tmp", sSftpRoot.getAbsolutePath(), true, false, "0");
		// The password goes in plain form with false; the proposed-host test sends an encrypted
		// one with true.
		assertTrue((Boolean) call(sBoss, "setHostCredentials", hostId, SSH_USER, password, false));
		Map<String, Object> info = call(sBoss, "getHostInfo", hostId);
		// Feeds the host's own reported name, key type and fingerprint back into the known hosts;
		// without this a job fails with the unknown host key message tested below.
		assertTrue((Boolean) call(sBoss, "addHostToKnownHosts", hostId, info.get("hostName"), info.get("type"), info.get("fingerprint")));
		return hostId;
	}

	private static int addApp(int hostId, String name, String script) throws Exception {
		File app = new File(HOME, name + ".sh");
		// The script is written under the installation with a bash shebang, so it runs the same
		// way on the local host and on the SSH hosts.
		Files.write(app.toPath(), ("#!/bin/bash\n" + script).getBytes());
		app.setExecutable(true);
		int appId = call(sBoss, "addApplication", name, 1, 1, name, false);
		assertTrue((Boolean) call(sBoss, "addAppToHost", hostId, appId, app.getAbsolutePath(), 2, 1));
		return appId;
	}

	private static Map<String, Object> startJob(String jobId, int appId, String input) throws Exception {
		// The job has one argument, input.txt, which is the one file then sent to the input file
		// server.
		Map<String, Object> started = call(sBoss, "startJobv2", ResourceManagerServerTest.job(jobId, appId, "input.txt"));
		sendInputFiles((Integer) started.get("serverPort"), jobId, Collections.singletonMap("input.txt", input.getBytes()));
		return started;
	}

	private static String output(String jobId) throws Exception {
		return new String((byte[]) call(sBoss, "getJobOutput", jobId));
	}

	@Test
	public void aJobRunsOnAnSshHostFromInputToResults() throws Exception {
		int hostId = addSshHost("127.0.0.1", sSshd.getPort(), "secret");
		int appId = addApp(hostId, "upper", "echo working in $(pwd)\nmkdir -p out\ntr a-z A-Z < \"$1\" > out/result.txt\n");
		startJob("job-ssh", appId, "hello ssh");
		ResourceManagerServerTest.waitForState(sBoss, "job-ssh", 3);

		// The job ran in a folder under tmp inside the host's root folder.
		assertTrue(output("job-ssh"), output("job-ssh").contains("working in " + sSftpRoot.getAbsolutePath() + "/tmp/"));
		Map<String, Object> server = call(sBoss, "requestOutputFileServerPort");
		Map<String, byte[]> results = fetchResults((Integer) server.get("serverPort"), "job-ssh");
		// Result files keep their path relative to the working folder, so the file in out arrives
		// as out/result.txt.
		assertArrayEquals("HELLO SSH".getBytes(), results.get("out/result.txt"));
		assertTrue((Boolean) call(sBoss, "confirmOutputFilesReceived", "job-ssh"));
	}

	@Test
	public void knownHostsAreCheckedRemovedAndVerified() throws Exception {
		// A separate server on another loopback address gives this test a known host entry of its
		// own.
		SshServer sshd = startSshServer("127.0.0.7", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		try {
			int hostId = addSshHost("127.0.0.7", sshd.getPort(), "secret");
			assertTrue((Boolean) call(sBoss, "checkHostKnown", hostId));
			assertTrue((Boolean) call(sBoss, "removeHostFromKnownHosts", hostId));
			// After removal the host is no longer known, both by the direct check and in the
			// host's map.
			assertEquals(false, call(sBoss, "checkHostKnown", hostId));
			assertEquals(false, ((Map<?, ?>) call(sBoss, "getHostById", hostId)).get("knownHost"));
			// The administrator logs in with the password written into the installation's
			// properties.
			XmlRpcClient admin = rpc("admin", ADMIN_PASS);
			assertEquals(true, ((Map<?, ?>) call(admin, "Admin.verifyKnownHostsNow")).get("success"));
			assertEquals(true, ((Map<?, ?>) call(admin, "Admin.syncKnownHostsNow")).get("success"));
		} finally {
			sshd.stop();
		}
	}

	@Test
	public void cancelJobStopsTheRemoteProcess() throws Exception {
		SshServer sshd = startSshServer("127.0.0.2", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		int hostId = addSshHost("127.0.0.2", sshd.getPort(), "secret");
		int appId = addApp(hostId, "sleeper", "echo started\nsleep 120\necho not canceled\n");
		startJob("job-cancel", appId, "x");
		// Waits up to 30 seconds until the script has started, so the cancel reaches a running
		// process.
		long end = System.currentTimeMillis() + 30000;
		while (!output("job-cancel").contains("started") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		long start = System.currentTimeMillis();
		assertTrue((Boolean) call(sBoss, "cancelJob", "job-cancel"));
		ResourceManagerServerTest.waitForState(sBoss, "job-cancel", 3);
		// The cancel ended the job long before the 120-second sleep would have.
		assertTrue(System.currentTimeMillis() - start < 60000);
		// The line after the sleep was never printed, so the remote process was stopped, not left
		// to finish.
		assertTrue(!output("job-cancel").contains("not canceled"));
		sshd.stop();
	}

	@Test
	public void aCancelerSentAsSourceCancelsTheJobsOfItsSystem() throws Exception {
		// The canceler sent as source is expected to create this file when it runs, which shows it
		// was used.
		File mark = new File(HOME, "canceler-used");
		SshServer sshd = startSshServer("127.0.0.5", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		// A system with Linux as parent, to carry its own canceler.
		int os = call(sBoss, "addOS", "CustomLinux", LINUX, "cd", "/", "");
		assertEquals("success", call(sBoss, "addJobCanceler", os, CompiledCodeTest.cancelerCode(mark), CompiledCodeTest.CANCELER_CLASS));
		// The host uses the new system, so canceling its job goes through that system's canceler.
		int hostId = call(sBoss, "addHost", "127.0.0.5", sshd.getPort(), 2, 1000, os, "tmp", sSftpRoot.getAbsolutePath(), true, false, "0");
		assertTrue((Boolean) call(sBoss, "setHostCredentials", hostId, SSH_USER, "secret", false));
		Map<String, Object> info = call(sBoss, "getHostInfo", hostId);
		assertTrue((Boolean) call(sBoss, "addHostToKnownHosts", hostId, info.get("hostName"), info.get("type"), info.get("fingerprint")));
		int appId = addApp(hostId, "customsleeper", "echo started\nsleep 120\n");
		startJob("job-custom", appId, "x");
		long end = System.currentTimeMillis() + 30000;
		while (!output("job-custom").contains("started") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue((Boolean) call(sBoss, "cancelJob", "job-custom"));
		ResourceManagerServerTest.waitForState(sBoss, "job-custom", 3);
		assertTrue(mark.exists());
		sshd.stop();
	}

	@Test
	public void aWrongPasswordOrAnUnknownHostKeyFailsTheJob() throws Exception {
		SshServer sshd = startSshServer("127.0.0.3", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		int hostId = addSshHost("127.0.0.3", sshd.getPort(), "secret");
		// The credentials are replaced after the host was registered with the right password, so
		// only the job's login fails.
		assertTrue((Boolean) call(sBoss, "setHostCredentials", hostId, SSH_USER, "wrong", false));
		int appId = addApp(hostId, "never", "echo ran\n");
		startJob("job-password", appId, "x");
		// State 5 is the state failed jobs reach.
		ResourceManagerServerTest.waitForState(sBoss, "job-password", 5);
		// The server is stopped before the output is read, because the output is kept by the
		// resource manager.
		sshd.stop();
		assertTrue(output("job-password"), output("job-password").contains("Failed to connect to host 127.0.0.3"));

		// a host whose key changed after it was added to the known hosts
		int port = freePort();
		SshServer first = startSshServer("127.0.0.4", sSftpRoot, new File(HOME, "firstkey").toPath(), port);
		int changedHost = addSshHost("127.0.0.4", port, "secret");
		first.stop();
		// A different key file gives the second server a new key that differs from the one
		// accepted above.
		SshServer second = startSshServer("127.0.0.4", sSftpRoot, new File(HOME, "secondkey").toPath(), port);
		try {
			int appId2 = addApp(changedHost, "never2", "echo ran\n");
			startJob("job-hostkey", appId2, "x");
			ResourceManagerServerTest.waitForState(sBoss, "job-hostkey", 5);
			assertTrue(output("job-hostkey"), output("job-hostkey").contains("not a known host key"));
			// The script never ran, since the connection ended at the host key check.
			assertEquals(false, output("job-hostkey").contains("ran\n"));
			// After a verification run the host's stored known flag is false.
			assertEquals(true, ((Map<?, ?>) call(rpc("admin", ADMIN_PASS), "Admin.verifyKnownHostsNow")).get("success"));
			assertEquals(false, ((Map<?, ?>) call(sBoss, "getHostById", changedHost)).get("knownHost"));
		} finally {
			second.stop();
		}
	}

	@Test
	public void aCaesesAppOnTwoHostsIsCheckedOnBothAndRunsOnTheProposedOne() throws Exception {
		SshServer sshd = startSshServer("127.0.0.8", sSftpRoot, new File(HOME, "hostkey").toPath(), 0);
		try {
			int sshHost = addSshHost("127.0.0.8", sshd.getPort(), "secret");
			// the password as clients send it, checked by a login
			Map<String, Object> key = call(sBoss, "getPublicKey");
			// Raw RSA without padding is applied to the password bytes, and the result is
			// Base64-encoded after an {RSA} prefix.
			Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding");
			rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
					new BigInteger((byte[]) key.get("modulus")), new BigInteger((byte[]) key.get("exponent")))));
			String encrypted = "{RSA}" + Base64.getEncoder().encodeToString(rsa.doFinal("secret".getBytes()));
			// true marks the password as sent in that encrypted form; the job below can only run
			// on the SSH host if it decrypts to secret.
			assertTrue((Boolean) call(sBoss, "setHostCredentials", sshHost, SSH_USER, encrypted, true));
			// A second host, the local machine, with empty temp and root folders.
			int local = call(sBoss, "addHost", "localhost", 2, 1000, LINUX, "", "", true, false);
			// The script answers -showappconfig with a configuration block and otherwise just
			// prints ran.
			int app = addApp(sshHost, "twohosts", "if [ \"$1\" = -showappconfig ]; then echo 'APPCONFIG {'; echo 'version 4.4'; echo '}'; else echo ran; fi\n");
			// The same script, written by addApp under the installation, is registered on the
			// local host too.
			call(sBoss, "addAppToHost", local, app, HOME + "twohosts.sh", 2, 1);
			call(sBoss, "setAppIsCaeses", app, true);
			Map<String, Object> config = call(sBoss, "checkCaesesAppConfig", ResourceManagerServerTest.job("check-two", app));
			// The answer has one entry per host name, so both hosts were checked.
			assertTrue(config.toString(), config.containsKey("127.0.0.8") && config.containsKey("localhost"));

			// The task has -1 as its application id, and proposedHosts names the SSH host the job
			// is to run on.
			Map<String, Object> job = ResourceManagerServerTest.job("job-proposed", -1);
			job.put("proposedHosts", "127.0.0.8");
			Map<String, Object> started = call(sBoss, "startJobv2", job);
			sendInputFiles((Integer) started.get("serverPort"), "job-proposed", Collections.singletonMap("input.txt", "x".getBytes()));
			ResourceManagerServerTest.waitForState(sBoss, "job-proposed", 3);
			// The job output names the SSH host as the executing host.
			assertTrue(output("job-proposed"), output("job-proposed").contains("Executing host: 127.0.0.8"));

			// a configuration test run with the test executable and its arguments
			for (Object o : GridTest.runTest(sBoss, sshHost + "," + local, 60000)) {
				Map<?, ?> result = (Map<?, ?>) o;
				assertEquals(result.toString(), "SUCCESS<br/>", result.get("result"));
				String console = new String((byte[]) call(sBoss, "loadConsoleOutput", result.get("jobId")));
				// Both consoles hold the local machine's name, since the SSH server runs in this
				// process and uname -n sees the same machine.
				assertTrue(console, console.contains(java.net.InetAddress.getLocalHost().getHostName()));
			}
			assertTrue((Boolean) call(sBoss, "clearTestResults"));
		} finally {
			sshd.stop();
		}
	}
}
