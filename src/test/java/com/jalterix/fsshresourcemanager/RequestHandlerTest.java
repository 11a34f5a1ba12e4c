/*
 * Drives FSshRequestHandler.dispatch directly with text requests: a first line method=name, then a
 * name, a type and a value line for each argument. The answer is written back in the same line
 * form. One state is started for the whole class, so hosts and applications added by one test stay
 * in the database for the others.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FHost;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plain "method=" dispatcher on a real state */
public class RequestHandlerTest extends ServerTestSupport {

	/**
	 * Shared by every test and every handler, and stopped once after the class.
	 */
	private static FSshResourceManagerState sState;

	@BeforeClass
	public static void start() throws Exception {
		prepareInstallation();
		sState = new FSshResourceManagerState(false);
	}

	@AfterClass
	public static void stop() {
		sState.tearDown();
	}

	/**
	 * Builds a new handler for each request on the shared state; the writer is flushed so the
	 * answer is complete before it is read.
	 */
	private static String dispatch(String request) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		new FSshRequestHandler(sState).dispatch(request, writer);
		writer.flush();
		return out.toString();
	}

	@Test
	public void dispatchCallsTheNamedMethodWithItsArguments() {
		// No job has run on this state, so the count is 0.
		assertEquals("0", dispatch("method=sshResourceManager.countCurrentRunningJobs"));
		// int and string arguments
		int app = Integer.parseInt(dispatch("method=sshResourceManager.addApplication\nappName\nstring\nsolver"
				+ "\nrequiredLicenses\nint\n1\nrequiredProcessors\nint\n2\ndescription\nstring\nthe solver\nneedsX\nbool\nfalse"));
		// The answer is the new application's id as plain text; its stored processor count is the
		// 2 sent for requiredProcessors.
		assertTrue(app > 0);
		assertEquals(2, FApplication.getApplication(app).getRequiredProcessors());
		// a map: one name, type and value line per entry
		String os = dispatch("method=sshResourceManager.getOperatingSystemById\nosId\nint\n2");
		assertTrue(os, os.contains("name\nstring\nLinux\n"));
		assertTrue(os, os.contains("osId\nint\n2\n"));
		// the maps of an array: each on one value line
		String roles = dispatch("method=sshResourceManager.getRoles");
		// Element 0 is written as its index, then the type map, then the whole map on one value
		// line, and the answer has nine lines in all.
		assertEquals(roles, 9, roles.split("\n").length);
		assertTrue(roles, roles.contains("0\nmap\n"));
	}

	@Test
	public void arrayElementsAndMapValuesArriveTypedAndAFailedCallLosesNoLaterWrite() throws Exception {
		FSshResourceManager rm = new FSshResourceManager();
		rm.init(sState);
		int from = rm.addHost("from.example", 2, 1000, 2, "tmp", "/home", true, false);
		int to = rm.addHost("to.example", 2, 1000, 2, "tmp", "/home", true, false);
		int app = rm.addApplication("dup", 1, 1, "", false);
		// A second application with the same name sets up the failing lookup below.
		rm.addApplication("dup", 1, 1, "", false);
		rm.addAppToHost(from, app, "/opt/dup", 2, 1);
		// An array argument lists its elements on the value line; here that is the one application
		// id.
		assertEquals("true", dispatch("method=sshResourceManager.cloneAppsFromHostToHost\nfrom\nint\n" + from + "\nto\nint\n" + to + "\napps\narray\n" + app));
		// A map argument is written as key=value pairs joined by commas on one line.
		String config = dispatch("method=sshResourceManager.checkCaesesAppConfig\njob\nmap\ntaskId=check,size=0,removeFiles=0,owner=boss,submitter=boss");
		assertTrue(config, config.contains("success\nbool\nfalse"));

		// two applications of one name: the call fails inside its transaction
		assertEquals("", dispatch("method=sshResourceManager.getApplicationByName\nname\nstring\ndup"));
		int host = Integer.parseInt(dispatch("method=sshResourceManager.addHost\nname\nstring\nlater.example\ncpus\nint\n2\nmem\nint\n1000"
				+ "\nos\nint\n2\ntemp\nstring\ntmp\nroot\nstring\n/home\nactive\nbool\ntrue\nx\nbool\nfalse"));
		// read by another thread, outside the dispatching thread's session
		String[] name = new String[1];
		// Reading from a fresh thread shows the host was committed after the earlier failure, not
		// only held in the dispatching thread's session.
		Thread reader = new Thread(() -> name[0] = FHost.getHost(host).getHostName());
		reader.start();
		reader.join();
		assertEquals("later.example", name[0]);
	}

	@Test
	public void malformedAndUnknownRequests() {
		// A first line without method= gets this text and a line separator back.
		assertEquals("Malformed request" + System.lineSeparator(), dispatch("call=countCurrentRunningJobs"));
		assertEquals("", dispatch("method=sshResourceManager.noSuchMethod"));
		// Declaring the id as a string where an int is expected gets an empty answer, the same as
		// an unknown method.
		assertEquals("", dispatch("method=sshResourceManager.getOperatingSystemById\nosId\nstring\n2"));
	}
}
