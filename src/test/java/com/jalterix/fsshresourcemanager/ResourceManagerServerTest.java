/*
 * Runs the whole server in-process once for the class and reaches it over XML-RPC with basic
 * authentication, the way a client does. A super user with role 2 is added through the admin
 * login, which is open only while no super user exists. Every test then calls as that user or as
 * users it creates. The job test also speaks the line protocols of the input and result file
 * servers through ServerTestSupport and polls the job state until it reaches the expected number.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The resource manager as its clients use it: the real server in-process, reached over XML-RPC */
public class ResourceManagerServerTest extends ServerTestSupport {

	/**
	 * Client for the super user created in start, shared by all tests.
	 */
	private static XmlRpcClient sBoss;

	@BeforeClass
	public static void start() throws Exception {
		prepareInstallation();
		startServer();
		// while no super user exists, "admin" may log in with any password
		XmlRpcClient admin = rpc("admin", "any");
		// Role 2 is the super user role here; once this user exists the open admin login is
		// refused, as tested below.
		assertTrue((Integer) call(admin, "addUser", "boss", "bosspw", 2, "boss@example.com", false) > 0);
		sBoss = rpc("boss", "bosspw");
	}

	@AfterClass
	public static void stop() throws Exception {
		stopServer();
	}

	@Test
	public void rolesDecideWhichCallsAUserMayMake() throws Exception {
		// Role 1 makes a plain user, who may read users but not add them.
		assertTrue((Integer) call(sBoss, "addUser", "joe", "joepw", 1, "joe@example.com", false) > 0);
		Object[] users = call(sBoss, "getUsers");
		// Two users, the super user and the plain one; the admin login is not stored as a user.
		assertEquals(2, users.length);
		try {
			call(rpc("joe", "joepw"), "addUser", "eve", "evepw", 2, "", false);
			fail("a plain user must not add users");
		} catch (XmlRpcException expected) {
		}
		try {
			call(rpc("joe", "wrong"), "getUsers");
			fail("a wrong password must be refused");
		} catch (XmlRpcException expected) {
		}
		try {
			call(rpc("admin", "any"), "getUsers");
			fail("admin without password only works while there is no super user");
		} catch (XmlRpcException expected) {
		}
	}

	@Test
	public void checkAuthKeepsTheLoginInACookie() throws Exception {
		// The default cookie handler keeps the cookie set by a successful checkAuth, so the
		// clients made afterwards without credentials send it and are let in.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		try {
			assertFalse((Boolean) call(rpc(null, null), "checkAuth", "boss", "WRONG", false));
			assertTrue((Boolean) call(rpc(null, null), "checkAuth", "boss", "bosspw", false));
			Object[] users = call(rpc(null, null), "getUsers");
			assertTrue(users.length >= 1);
		} finally {
			// Reset so no login cookie carries over to other tests.
			CookieHandler.setDefault(null);
		}
	}

	@Test
	public void aJobRunsOnTheLocalHostFromInputToResults() throws Exception {
		File app = new File(HOME, "copyapp.sh");
		// The script prints the host name to the job output and writes an upper-case copy of its
		// first argument to result.txt in its working directory.
		Files.write(app.toPath(), "#!/bin/sh\necho running on $(hostname)\ntr a-z A-Z < \"$1\" > result.txt\n".getBytes());
		app.setExecutable(true);
		// 2 is the id of the default Linux system.
		int linux = 2;
		int hostId = call(sBoss, "addHost", "localhost", 2, 1000, linux, "tmp", HOME, true, false);
		int appId = call(sBoss, "addApplication", "copyapp", 1, 1, "upper case copy", false);
		assertTrue((Boolean) call(sBoss, "addAppToHost", hostId, appId, app.getAbsolutePath(), 2, 1));

		// The answer carries the job id and the port of the input file server that waits for this
		// job's files.
		Map<String, Object> started = call(sBoss, "startJobv2", job("job-local", appId, "input.txt"));
		assertEquals("job-local", started.get("jobId"));
		sendInputFiles((Integer) started.get("serverPort"), "job-local", Collections.singletonMap("input.txt", "hello".getBytes()));

		// State 3 is the one the completed job reaches; the result file server is asked for only
		// after that.
		waitForState(sBoss, "job-local", 3);
		assertTrue(new String((byte[]) call(sBoss, "getJobOutput", "job-local")).contains("running on"));
		Map<String, Object> server = call(sBoss, "requestOutputFileServerPort");
		Map<String, byte[]> results = fetchResults((Integer) server.get("serverPort"), "job-local");
		// The input hello, upper-cased by tr, comes back as HELLO.
		assertArrayEquals("HELLO".getBytes(), results.get("result.txt"));
		assertTrue((Boolean) call(sBoss, "confirmOutputFilesReceived", "job-local"));

		// a client that sends no number of files fails its job instead of leaving it in preparation
		Map<String, Object> garbled = call(sBoss, "startJobv2", job("job-garbled", appId));
		try (Socket socket = new Socket("127.0.0.1", (Integer) garbled.get("serverPort"))) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream(), true);
			// The server echoes HELO and the job id; for many, which is not a number of files, no
			// answer is read.
			for (String line : new String[] { "HELO", "job-garbled", "many" }) {
				out.print(line + "\n");
				out.flush();
				assertTrue(line.equals("many") || line.equals(in.readLine()));
			}
		}
		// State 5 is the one failed jobs reach in these tests.
		waitForState(sBoss, "job-garbled", 5);
		// a job that has neither a process task nor an application yet is listed unassigned
		assertEquals("[unassigned]", new FJob(new FJob()).toMap().get("executionHost"));
		// the folder of a job that is run again is deleted with all it holds
		File old = new File(HOME, "rerun/sub");
		old.mkdirs();
		Files.write(new File(old, "file.txt").toPath(), "x".getBytes());
		// FFile.delete removes the folder together with its nested folder and file.
		assertTrue(new FFile(new File(HOME, "rerun")).delete());
		assertFalse(new File(HOME, "rerun").exists());
	}

	/**
	 * Builds a job map with one process task, task0. Arguments are stored as arg0, arg1 and so on,
	 * with argsCount set to their number, so one input name gives argsCount 1 and arg0.
	 */
	static Map<String, Object> job(String jobId, int appId, String... args) {
		Map<String, Object> task = new HashMap<String, Object>();
		task.put("type", "processTask");
		task.put("executable", "app");
		task.put("applicationId", appId);
		task.put("workingDirectory", "");
		task.put("argsCount", args.length);
		for (int i = 0; i < args.length; i++) {
			task.put("arg" + i, args[i]);
		}
		Map<String, Object> job = new HashMap<String, Object>();
		job.put("taskId", jobId);
		job.put("size", 1);
		job.put("task0", task);
		job.put("removeFiles", 0);
		job.put("owner", "boss");
		job.put("submitter", "boss");
		return job;
	}

	/**
	 * Polls every 250 milliseconds for up to 60 seconds.
	 */
	static void waitForState(XmlRpcClient client, String jobId, int state) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		// The failure message shows the last state read, or -1 if no poll ran.
		int current = -1;
		while (System.currentTimeMillis() < end) {
			current = (Integer) call(client, "getJobState", jobId, 0);
			if (current == state) {
				return;
			}
			Thread.sleep(250);
		}
		fail("job " + jobId + " is in state " + current);
	}
}
