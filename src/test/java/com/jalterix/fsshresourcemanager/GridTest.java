/*
 * Drives one running server as an XML-RPC client, with localhost registered as a host that runs
 * small shell scripts as applications. The class-level setup prepares an installation with a job
 * limit of 7 and uname -n as the test executable, writes the scripts, starts the server, and adds
 * the user boss and the local host. All tests share that server, so the test that changes the test
 * executable puts it back. Jobs are started with startJobv2, fed one input file on the port it
 * answers, and followed by polling job output, job state or the process list.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Hosts, applications, licences and the jobs' life cycle on the local host, as a client drives them */
public class GridTest extends ServerTestSupport {

	/**
	 * The id passed as operating system for every host these tests add.
	 */
	private static final int LINUX = 2;
	private static XmlRpcClient sBoss;
	private static int sLocal;

	@BeforeClass
	public static void start() throws Exception {
		// maximumNumberOfJobs is read back by getMaxSimultaneousJobs; the test executable and its
		// arguments run on each host of a test run.
		prepareInstallation("maximumNumberOfJobs", "7", "testExecutable", "uname", "testArguments", "-n");
		// written before any process is started: a script still open for writing in a forked child can't be run
		script("quick", "echo quick done\n");
		script("spawning", "sleep 300\necho slept\n");
		// With -showappconfig the script prints an APPCONFIG block; otherwise it prints started
		// and replaces itself with sleep 60 through exec.
		script("caeses", "if [ \"$1\" = -showappconfig ]; then echo 'APPCONFIG {'; echo 'version 4.4'; echo '}';"
				+ " else echo started; exec sleep 60; fi\n");
		startServer();
		call(rpc("admin", "any"), "addUser", "boss", "bosspw", 2, "boss@example.com", false);
		sBoss = rpc("boss", "bosspw");
		// Empty strings take the two string positions that other tests fill with tmp and
		// /home/sim.
		sLocal = call(sBoss, "addHost", "localhost", 2, 1000, LINUX, "", "", true, false);
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
	}

	private static void script(String name, String script) throws Exception {
		File app = new File(HOME, name + ".sh");
		// The shebang is prepended, so callers give only the body.
		Files.write(app.toPath(), ("#!/bin/sh\n" + script).getBytes());
		app.setExecutable(true);
	}

	/**
	 * Registers an application of that name and installs it on the local host, with the script
	 * under HOME as its executable.
	 */
	private static int localApp(String name) throws Exception {
		File app = new File(HOME, name + ".sh");
		int appId = call(sBoss, "addApplication", name, 1, 1, name, false);
		call(sBoss, "addAppToHost", sLocal, appId, app.getAbsolutePath(), 5, 1);
		return appId;
	}

	/**
	 * startJobv2 answers a serverPort, to which the single input file in.txt is then sent.
	 */
	private static void startJob(String jobId, int appId) throws Exception {
		Map<String, Object> started = call(sBoss, "startJobv2", ResourceManagerServerTest.job(jobId, appId));
		sendInputFiles((Integer) started.get("serverPort"), jobId, Collections.singletonMap("in.txt", "x".getBytes()));
	}

	/**
	 * Polls the job's whole output every 200 ms for up to 30 seconds until it contains text.
	 */
	private static void waitForOutput(String jobId, String text) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!new String((byte[]) call(sBoss, "getJobOutput", jobId)).contains(text)) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	@Test
	public void aHostAsksForItsOwnCpusAndLocks() throws Exception {
		call(sBoss, "addHost", "127.0.0.1", 4, 1000, LINUX, true, false);
		Object[] self = { "127.0.0.1" };
		assertEquals(4, (int) call(sBoss, "getHostCpus", (Object) self));
		// a host can't ask for another one
		assertEquals(0, (int) call(sBoss, "getHostCpus", (Object) new Object[] { "other.example" }));
		assertTrue((Boolean) call(sBoss, "setHostLockedCpus", self, 3));
		assertEquals(3, (int) call(sBoss, "getHostLockedCpus", (Object) self));
		// The lock state is compared with the value read before locking, not with a fixed number.
		int unlocked = call(sBoss, "isHostLocked", (Object) self);
		assertTrue((Boolean) call(sBoss, "lockHost", (Object) self));
		assertNotEquals(unlocked, (int) call(sBoss, "isHostLocked", (Object) self));
		assertTrue((Boolean) call(sBoss, "unlockHost", (Object) self));
		assertEquals(unlocked, (int) call(sBoss, "isHostLocked", (Object) self));
	}

	@Test
	public void floatingLicencesAreUsedUpToTheirNumberAndAppsCloned() throws Exception {
		int app = call(sBoss, "addApplication", "licensed", 1, 1, "", false);
		call(sBoss, "addFloatingLicenseWithApp", app, 3, "licensed-floats");
		// Three licences: using 2 leaves 1, a second use of 2 fails, releasing 2 gives 3 back, and
		// using all 3 leaves 0.
		assertTrue((Boolean) call(sBoss, "useFloatingLicsOfApp", app, 2));
		assertEquals(1, (int) call(sBoss, "getFloatingLicNumberForApp", app));
		assertFalse((Boolean) call(sBoss, "useFloatingLicsOfApp", app, 2));
		assertTrue((Boolean) call(sBoss, "releaseFloatingLicsOfApp", app, 2));
		assertTrue((Boolean) call(sBoss, "useFloatingLicsOfApp", app, 3));
		assertEquals(0, (int) call(sBoss, "getFloatingLicNumberForApp", app));
		assertEquals(app, ((Map<?, ?>) call(sBoss, "getApplicationByName", "licensed")).get("appId"));
		// An unknown name gives an empty map, not an error.
		assertTrue(((Map<?, ?>) call(sBoss, "getApplicationByName", "unknown")).isEmpty());

		int from = call(sBoss, "addHost", "from.example", 2, 1000, LINUX, true, false);
		int to = call(sBoss, "addHost", "to.example", 2, 1000, LINUX, true, false);
		int other = call(sBoss, "addApplication", "other", 1, 1, "", false);
		call(sBoss, "addAppToHost", from, app, "/opt/licensed", 2, 1);
		call(sBoss, "addAppToHost", from, other, "/opt/other", 2, 1);
		// The first clone copies only app, one application; cloning all then adds other, giving
		// two.
		assertTrue((Boolean) call(sBoss, "cloneAppsFromHostToHost", from, to, new Object[] { app }));
		assertEquals(1, ((Object[]) call(sBoss, "getApplicationsByHost", to)).length);
		assertTrue((Boolean) call(sBoss, "cloneAllAppsFromHostToHost", from, to));
		assertEquals(2, ((Object[]) call(sBoss, "getApplicationsByHost", to)).length);
		assertEquals(to, ((Map<?, ?>) call(sBoss, "getHostByName", "to.example")).get("hostId"));
		assertTrue(((Map<?, ?>) call(sBoss, "getHostByName", "unknown.example")).isEmpty());
		assertEquals("/opt/other", ((Map<?, ?>) call(sBoss, "getApplicationInfoForHost", other, to)).get("pathToExe"));
	}

	@Test
	public void blockedSchedulingHoldsJobsAndTheCountersFollowThem() throws Exception {
		int app = localApp("quick");
		// With scheduling blocked, the started job must stay waiting.
		assertTrue((Boolean) call(sBoss, "blockSchedule"));
		startJob("job-blocked", app);
		Thread.sleep(1000);
		assertEquals(1, (int) call(sBoss, "countCurrentWaitingJobs"));
		assertEquals(1, (int) call(sBoss, "getJobState", "job-blocked", 2));
		String waiting = java.util.Arrays.deepToString((Object[]) ((Map<?, ?>) call(sBoss, "getWaitingJobState", 10, 0, "boss")).get("jobs"));
		assertTrue(waiting, waiting.contains("job-blocked"));
		assertTrue((Boolean) call(sBoss, "unblockSchedule"));
		// Unblocking lets the held job run and finish before the finished list is read.
		ResourceManagerServerTest.waitForState(sBoss, "job-blocked", 3);
		String finished = java.util.Arrays.deepToString((Object[]) ((Map<?, ?>) call(sBoss, "getFinishedJobState", 10, 0, "boss")).get("jobs"));
		assertTrue(finished, finished.contains("job-blocked"));
		assertTrue((int) call(sBoss, "countCurrentFinishedJobs") >= 1);
		// 7 is the maximumNumberOfJobs set in start.
		assertEquals(7, (int) call(sBoss, "getMaxSimultaneousJobs"));
		assertTrue(((Map<?, ?>) call(sBoss, "getState", "boss")).size() > 0);
		// clearFinishedJobs empties the finished list, so job-blocked is gone from it.
		assertTrue((Boolean) call(sBoss, "clearFinishedJobs"));
		finished = java.util.Arrays.deepToString((Object[]) ((Map<?, ?>) call(sBoss, "getFinishedJobState", 10, 0, "boss")).get("jobs"));
		assertFalse(finished, finished.contains("job-blocked"));
	}

	@Test
	public void caesesJobsArePausedAndAllJobsKilled() throws Exception {
		int app = localApp("caeses");
		// The check runs against the script, which answers -showappconfig with a version block.
		call(sBoss, "setAppIsCaeses", app, true);
		Map<String, Object> config = call(sBoss, "checkCaesesAppConfig", ResourceManagerServerTest.job("check", app));
		assertEquals(true, config.get("success"));

		startJob("job-caeses", app);
		waitForOutput("job-caeses", "started");
		// Ending a CAESES job pauses it, and the server leaves a control file in the job's folder
		// under HOME/jobs.
		Map<String, Object> paused = call(sBoss, "endCaesesJob", "job-caeses");
		assertEquals("paused", paused.get("result"));
		assertTrue(new File(HOME, "jobs/job-caeses/ffw_de_control.ctr").exists());
		assertTrue((Boolean) call(sBoss, "killAllJobs"));
		long end = System.currentTimeMillis() + 30000;
		// The running count is polled down to 0 for up to 30 seconds after killAllJobs.
		while ((Integer) call(sBoss, "countCurrentRunningJobs") > 0) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
	}

	/** Runs the configuration test on the hosts of the given ids and answers its results once it is done */
	static Object[] runTest(XmlRpcClient client, String hostIds, long wait) throws Exception {
		// Starting must succeed; the results are then fetched every 200 ms until done is true or
		// wait milliseconds pass.
		assertEquals(true, ((Map<?, ?>) call(client, "startTestRunOnSelectedHosts", hostIds, "", "")).get("success"));
		Map<String, Object> results = call(client, "getCurrentTestResults");
		long end = System.currentTimeMillis() + wait;
		while (!Boolean.TRUE.equals(results.get("done"))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
			results = call(client, "getCurrentTestResults");
		}
		return (Object[]) results.get("results");
	}

	@Test
	public void aTestRunRunsTheTestExecutableOnTheSelectedHosts() throws Exception {
		// One host id gives one result, the first entry.
		Map<?, ?> result = (Map<?, ?>) runTest(sBoss, "" + sLocal, 30000)[0];
		assertEquals("localhost", result.get("host"));
		assertEquals("SUCCESS<br/>", result.get("result"));
		// The result's jobId names the test job whose console output is loaded.
		String console = new String((byte[]) call(sBoss, "loadConsoleOutput", result.get("jobId")));
		// uname -n prints the node name, which is expected to match the local host name.
		assertTrue(console, console.contains(java.net.InetAddress.getLocalHost().getHostName()));
		assertTrue((Boolean) call(sBoss, "clearTestResults"));
		assertEquals(false, ((Map<?, ?>) call(sBoss, "getCurrentTestResults")).get("valid"));

		// a run that finds no host to test ends like a finished one: jobs are accepted again
		assertEquals(0, runTest(sBoss, "99", 30000).length);
		int app = call(sBoss, "addApplication", "after test run", 1, 1, "", false);
		call(sBoss, "addAppToHost", sLocal, app, HOME + "quick.sh", 5, 1);
		startJob("job-after-test-run", app);
		ResourceManagerServerTest.waitForState(sBoss, "job-after-test-run", 3);

		// a stopped run keeps its results and the output so far until they are cleared
		assertTrue((Boolean) call(sBoss, "clearFinishedJobs"));
		XmlRpcClient admin = rpc("admin", ADMIN_PASS);
		try {
			// a test executable that fails is reported with its exit status
			assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setTestExecutable", "false")).get("success"));
			assertTrue(((Map<?, ?>) runTest(sBoss, "" + sLocal, 30000)[0]).get("result").toString().contains("exit status 1"));
			assertTrue((Boolean) call(sBoss, "clearTestResults"));
			// with the test arguments (-n) the script prints "started" and sleeps
			assertEquals(true, ((Map<?, ?>) call(admin, "Admin.setTestExecutable", HOME + "caeses.sh")).get("success"));
			// Started directly rather than through runTest, which would wait for done while the
			// script sleeps 60 seconds.
			assertEquals(true, ((Map<?, ?>) call(sBoss, "startTestRunOnSelectedHosts", "" + sLocal, "", "")).get("success"));
			long end = System.currentTimeMillis() + 30000;
			Object[] results = (Object[]) ((Map<?, ?>) call(sBoss, "getCurrentTestResults")).get("results");
			// Waits until a result exists and its console shows started.
			while (results.length == 0 || !new String((byte[]) call(sBoss, "loadConsoleOutput", ((Map<?, ?>) results[0]).get("jobId"))).contains("started")) {
				assertTrue(System.currentTimeMillis() < end);
				Thread.sleep(200);
				results = (Object[]) ((Map<?, ?>) call(sBoss, "getCurrentTestResults")).get("results");
			}
			assertTrue((Boolean) call(sBoss, "stopTestRunOnAllHosts"));
			results = (Object[]) ((Map<?, ?>) call(sBoss, "getCurrentTestResults")).get("results");
			assertEquals(1, results.length);
			console = new String((byte[]) call(sBoss, "loadConsoleOutput", ((Map<?, ?>) results[0]).get("jobId")));
			assertTrue(console, console.contains("started"));
			assertTrue((Boolean) call(sBoss, "clearTestResults"));
			assertEquals(false, ((Map<?, ?>) call(sBoss, "getCurrentTestResults")).get("valid"));
		} finally {
			// Puts uname back so the later tests on the shared server run the original test
			// executable.
			call(admin, "Admin.setTestExecutable", "uname");
		}
	}

	@Test
	public void reportServersAreListedAndForwardedToForTheirUser() throws Exception {
		// The id names the published report server in the /report/ listing and its links.
		String id = call(sBoss, "publishReportServer", "design study", "127.0.0.1", 5555);
		assertFalse(id.isEmpty());
		String cookie = "";
		HttpURLConnection login = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/").openConnection();
		login.setDoOutput(true);
		login.setRequestMethod("POST");
		login.setRequestProperty("Content-Type", "text/xml");
		// checkAuth is posted as raw XML-RPC so the session cookie in the answer can be read; only
		// the name=value part before the first ; is kept.
		login.getOutputStream().write(("<?xml version=\"1.0\"?><methodCall><methodName>sshResourceManager.checkAuth</methodName><params>"
				+ "<param><value>boss</value></param><param><value>bosspw</value></param><param><value><boolean>0</boolean></value></param>"
				+ "</params></methodCall>").getBytes());
		assertEquals(200, login.getResponseCode());
		cookie = login.getHeaderField("Set-Cookie").split(";")[0];

		HttpURLConnection index = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/report/").openConnection();
		index.setRequestProperty("Cookie", cookie);
		assertTrue(new String(index.getInputStream().readAllBytes()).contains("report/?id=" + id));
		HttpURLConnection forward = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/report/?id=" + id).openConnection();
		forward.setInstanceFollowRedirects(false);
		forward.setRequestProperty("Cookie", cookie);
		// With the session, the link forwards with a 302 to the report server's address and port.
		assertEquals(302, forward.getResponseCode());
		assertEquals("http://127.0.0.1:5555/", forward.getHeaderField("Location"));
		HttpURLConnection anonymous = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/report/").openConnection();
		// Without a cookie, the listing is refused with 401.
		assertEquals(401, anonymous.getResponseCode());
		// the report server is no job in the job lists
		assertEquals(0, ((Object[]) ((Map<?, ?>) call(sBoss, "getRunningJobState", 10, 0, "boss")).get("jobs")).length);

		// only its owner deregisters a report server
		call(sBoss, "addUser", "reporter", "reporterpw", 1, "", false);
		assertFalse((Boolean) call(rpc("reporter", "reporterpw"), "deregisterReportServer", id));
		assertTrue((Boolean) call(sBoss, "deregisterReportServer", id));
		HttpURLConnection after = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/report/").openConnection();
		after.setRequestProperty("Cookie", cookie);
		// no report server is left to list or to forward to
		assertTrue(after.getResponseCode() != 200 || !new String(after.getInputStream().readAllBytes()).contains("report/?id=" + id));
		forward = (HttpURLConnection) new URL("http://127.0.0.1:" + sPort + "/report/?id=" + id).openConnection();
		forward.setInstanceFollowRedirects(false);
		forward.setRequestProperty("Cookie", cookie);
		assertNotEquals(302, forward.getResponseCode());
	}

	@Test
	public void aCancelledJobEndsAbortedWithTheProcessesItStarted() throws Exception {
		startJob("job-spawning", localApp("spawning"));
		long end = System.currentTimeMillis() + 30000;
		// Cancelling only after sleep 300 appears ensures the script has started the child process
		// that the cancel must take down.
		while (ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").endsWith("sleep 300"))) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(200);
		}
		assertTrue((Boolean) call(sBoss, "cancelJob", "job-spawning"));
		ResourceManagerServerTest.waitForState(sBoss, "job-spawning", 3);
		// The regular expression accepts jobId and state in either order within one entry.
		String finished = java.util.Arrays.deepToString((Object[]) ((Map<?, ?>) call(sBoss, "getFinishedJobState", -1, 0, "boss")).get("jobs"));
		assertTrue(finished, finished.matches(".*jobId=job-spawning[^}]*state=Aborted.*|.*state=Aborted[^}]*jobId=job-spawning.*"));
		// No sleep 300 process may remain, so the cancel ended the script's child too.
		assertTrue(ProcessHandle.allProcesses().noneMatch(p -> p.info().commandLine().orElse("").endsWith("sleep 300")));
	}
}
