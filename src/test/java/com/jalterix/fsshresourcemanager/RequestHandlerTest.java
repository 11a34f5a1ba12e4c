package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jalterix.fsshresourcemanager.config.FApplication;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The plain "method=" dispatcher on a real state */
public class RequestHandlerTest extends ServerTestSupport {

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

	private static String dispatch(String request) {
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		new FSshRequestHandler(sState).dispatch(request, writer);
		writer.flush();
		return out.toString();
	}

	@Test
	public void dispatchCallsTheNamedMethodWithItsArguments() {
		assertEquals("0", dispatch("method=sshResourceManager.countCurrentRunningJobs"));
		// int and string arguments
		int app = Integer.parseInt(dispatch("method=sshResourceManager.addApplication\nappName\nstring\nsolver"
				+ "\nrequiredLicenses\nint\n1\nrequiredProcessors\nint\n2\ndescription\nstring\nthe solver\nneedsX\nbool\nfalse"));
		assertTrue(app > 0);
		assertEquals(2, FApplication.getApplication(app).getRequiredProcessors());
		// a map: one name, type and value line per entry
		String os = dispatch("method=sshResourceManager.getOperatingSystemById\nosId\nint\n2");
		assertTrue(os, os.contains("name\nstring\nLinux\n"));
		assertTrue(os, os.contains("osId\nint\n2\n"));
	}

	@Test
	public void malformedAndUnknownRequests() {
		assertEquals("Malformed request" + System.lineSeparator(), dispatch("call=countCurrentRunningJobs"));
		assertEquals("", dispatch("method=sshResourceManager.noSuchMethod"));
		assertEquals("", dispatch("method=sshResourceManager.getOperatingSystemById\nosId\nstring\n2"));
	}
}
