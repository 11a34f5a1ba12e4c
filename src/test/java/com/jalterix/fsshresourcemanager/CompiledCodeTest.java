/*
 * Tests job cancelers and schedulers supplied as Java source and compiled inside the server. An
 * installation is prepared before each test; each test then restarts the resource manager and
 * checks the compiled class through it and FSshResourceManagerState.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Cancelers and schedulers given as source and compiled in memory */
public class CompiledCodeTest extends ServerTestSupport {

	static final String CANCELER_CLASS = "custom.KillWithMark";

	/** A canceler that leaves a mark file when it kills */
	static String cancelerCode(File mark) {
		// The canceler finds the newest process whose command line matches the executable. Its
		// kill command touches the mark file before killing the children and the process, so a
		// test can see that it ran, and a kill counts as confirmed when ps prints nothing for the
		// pid.
		return "package custom;\n"
				+ "public class KillWithMark extends com.jalterix.fsshresourcemanager.FIJobCanceler {\n"
				+ "  public String getPIDCommand(String exe, String user) { return \"pgrep -n -f \" + exe; }\n"
				+ "  public int getPIDFromResponse(String response) { return Integer.parseInt(response.trim()); }\n"
				+ "  public String getKillCommand(int pid) { return \"touch " + mark.getAbsolutePath() + "; pkill -9 -P \" + pid + \"; kill -9 \" + pid; }\n"
				+ "  public String getConfirmKillCommand(int pid) { return \"ps h -p \" + pid; }\n"
				+ "  public boolean confirmKill(String response) { return response.trim().isEmpty(); }\n"
				+ "}\n";
	}


	@Before
	public void install() throws Exception {
		prepareInstallation();
	}

	@Test
	public void anAddedCancelerIsStoredOfferedAndReloaded() throws Exception {
		FSshResourceManager rm = restart();
		String code = cancelerCode(new File(HOME, "mark"));
		assertEquals("success", rm.testCanceler(code, CANCELER_CLASS));
		// The id returned for the new operating system is what addJobCanceler and the later lookup
		// use.
		int os = rm.addOS("CustomLinux", 2, "cd", "/", "");
		assertEquals("success", rm.addJobCanceler(os, code, CANCELER_CLASS));
		assertTrue(Arrays.asList(rm.getJobCancelerImplementations()).contains(CANCELER_CLASS));
		assertEquals(code, rm.getCancelerCode(CANCELER_CLASS));

		// Emptying the cache of compiled cancelers makes the restart, not this session, the source
		// of the canceler found after it.
		FSshResourceManagerState.sCancelers.clear();
		rm = restart();
		assertNotNull(FSshResourceManagerState.getCanceler(CANCELER_CLASS));
		assertEquals(CANCELER_CLASS, rm.getOperatingSystemById(os).get("cancelerClass"));
	}

	@Test
	public void cancelerCodeThatDoesNotCompileOrIsNoCancelerIsRefused() throws Exception {
		FSshResourceManager rm = restart();
		// A class body that does not parse must come back as failed: with the compiler's error
		// text.
		String broken = rm.testCanceler("package custom; public class Broken extends com.jalterix.fsshresourcemanager.FIJobCanceler { nonsense }", "custom.Broken");
		assertTrue(broken, broken.startsWith("failed: ") && broken.contains("error"));
		String other = rm.testCanceler("package custom; public class Other { }", "custom.Other");
		assertTrue(other, other.contains("does not implement"));
	}

	@Test
	public void aSchedulerNamedInThePropertiesIsCompiledAtStart() throws Exception {
		// The scheduler source lies in a file named by the properties, and the class to
		// instantiate is named separately.
		File source = new File(HOME, "OldestFirst.java");
		Files.write(source.toPath(), ("package custom;\n"
				+ "public class OldestFirst extends com.jalterix.fsshresourcemanager.FScheduler { }\n").getBytes());
		setProperties("schedulerToCompile", source.getAbsolutePath(), "schedulerToCompileClass", "custom.OldestFirst");
		restart();
		assertEquals("custom.OldestFirst", mState.getConfiguration().getSchedulerClass());
		assertEquals("custom.OldestFirst", mState.mScheduler.getClass().getName());
	}
}
