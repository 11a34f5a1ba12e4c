/*
 * Exercises the configuration the resource manager keeps in its database by writing through one
 * state and reading it back after restart() has torn that state down and built another on the same
 * installation. Each test begins from prepareInstallation, so it gets a fresh working directory
 * and a database file numbered by the installation. The inherited @After stopState closes whatever
 * state the test left open. Settings the state reads when it starts, such as the key pair
 * passphrase, are written with setProperties before the restart that must see them.
 */
package com.jalterix.fsshresourcemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FKeyPair;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;
import com.jalterix.fsshresourcemanager.config.FUserRole;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The configuration kept in the database through Hibernate, across restarts of the state */
public class PersistentConfigurationTest extends ServerTestSupport {


	/**
	 * Runs before each test, so no data or properties from an earlier test can reach the next one.
	 */
	@Before
	public void install() throws Exception {
		prepareInstallation();
	}

	@Test
	public void theConfigurationSurvivesARestart() throws Exception {
		FSshResourceManager rm = restart();
		// Solaris gets parent 2, the default Linux, and empty command fields, which the read-back
		// below expects to be filled from that parent.
		int os = rm.addOS("Solaris", 2, "", "");
		int app = rm.addApplication("solver", 2, 4, "a solver", false);
		int host = rm.addHost("node1.example", 8, 16000, os, "tmp", "/home/sim", true, false);
		assertTrue(rm.addAppToHost(host, app, "/opt/solver", 3, 1));
		assertTrue(rm.setHostCredentials(host, "sim", "simpw", false));
		rm.addFloatingLicenseWithApp(app, 5, "solverlic");
		assertTrue(rm.addUser("anna", "annapw", FUserRole.SuperUser.toInt(), "anna@example.com", false) > 0);
		// The stored password is already encrypted; it is kept to check after the restart that the
		// same ciphertext is still stored and still decrypts with the reloaded key pair.
		String encrypted = FHost.getHost(host).getPassword();

		rm = restart();
		Map<String, Object> solaris = rm.getOperatingSystemById(os);
		// a child system takes what it leaves empty from its parent
		assertEquals("cd", solaris.get("chdirCommand"));
		assertEquals("com.jalterix.fsshresourcemanager.FJobCancelerLinux", solaris.get("cancelerClass"));
		// the children of Linux move under Solaris, which does not become its own parent
		assertTrue(rm.changeOSParents(2, os));
		// Solaris was created with parent 2; after the children of 2 are moved under Solaris, its
		// own parent is still 2, so the move skipped the target itself.
		assertEquals(2, rm.getOperatingSystemById(os).get("parentId"));
		FHost stored = FHost.getHost(host);
		assertEquals("node1.example", stored.getHostName());
		assertEquals("Solaris", stored.getOs().getName());
		assertEquals("simpw", mState.getRSA().decrypt(stored.getPassword()));
		assertEquals(encrypted, stored.getPassword());
		assertEquals(1, stored.getApplications().size());
		assertTrue(((Map<?, ?>) rm.getFloatingLicenses()[0]).containsValue("solverlic"));
		assertEquals("anna", FUser.getUserByName("anna").getName());
		assertEquals(FUserRole.SuperUser, FUser.getUserByName("anna").role());
	}

	@Test
	public void usersAreFoundByNameIdAndRole() throws Exception {
		FSshResourceManager rm = restart();
		int anna = rm.addUser("anna", "pw", FUserRole.SuperUser.toInt(), "", false);
		// LDAP authentication can't be required while there is no LDAP configuration
		assertEquals(0, rm.addUser("bert", "pw", FUserRole.User.toInt(), "", true));
		rm.addUser("bert", "pw", FUserRole.User.toInt(), "", false);
		rm.addUser("carl", "pw", FUserRole.User.toInt(), "", false);
		List<FUser> users = FUser.getUsersByRole(FUserRole.User.toInt());
		// The two plain users come back in the order the test expects, which is both their order
		// of creation and their order by name.
		assertEquals(Arrays.asList("bert", "carl"), Arrays.asList(users.get(0).getName(), users.get(1).getName()));
		assertTrue(FUser.getUsersByRole(FUserRole.Admin.toInt()).isEmpty());
		assertEquals("anna", FUser.getUserById(anna).getName());
		assertEquals(null, FUser.getUserByName("nobody"));
		assertEquals(FUserRole.LockedUser, FUserRole.fromInt(17));
	}

	@Test
	public void theDefaultOperatingSystemsAreCreatedOnce() throws Exception {
		restart();
		FOperatingSystem linux = FOperatingSystem.getOperatingSystems().get(1);
		linux.setChdirCommand("cd -P");
		linux.update();
		// The second restart must neither add the default systems again nor overwrite the edited
		// command, so the list stays at two with the change kept.
		restart();
		List<FOperatingSystem> systems = FOperatingSystem.getOperatingSystems();
		assertEquals(2, systems.size());
		assertEquals("Windows", systems.get(0).getName());
		assertEquals("cmd.exe /c cd", systems.get(0).getChdirCommand());
		assertEquals(FJobCancelerWin.class, systems.get(0).getCancelerClass());
		assertEquals("cd -P", systems.get(1).getChdirCommand());
	}

	@Test
	public void theKeyPairIsReusedAndItsPrivateKeyProtectedByThePassphrase() throws Exception {
		setProperties("rsaUsePassPhrase", "true", "rsaPassPhrase", "secret phrase");
		restart();
		String encrypted = mState.getRSA().encrypt("password");
		FKeyPair stored = FKeyPair.getRawKeys();
		assertNotNull(stored);
		// The private key decrypted with the passphrase differs from the stored bytes, so what is
		// stored is not the plain key.
		byte[] plain = FKeyPair.getKeyPair("secret phrase").getPrivateKey();
		assertFalse(Arrays.equals(plain, stored.getPrivateKey()));

		restart();
		// A ciphertext made before the restart still decrypts, so the stored key pair was loaded
		// again rather than replaced.
		assertEquals("password", mState.getRSA().decrypt(encrypted));

		// The state is stopped first because the passphrase is read from the properties only when
		// a state is constructed.
		stopState();
		setProperties("rsaPassPhrase", "wrong phrase");
		try {
			mState = new FSshResourceManagerState(false);
			fail("a wrong passphrase must stop the start");
		} catch (FInitalizeException expected) {
		}
	}

	@Test
	public void aPassphraseMissingInThePropertiesIsTypedAtTheConsoleAndResetWithRrp() throws Exception {
		setProperties("rsaUsePassPhrase", "true");
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		ByteArrayOutputStream prompts = new ByteArrayOutputStream();
		try {
			// Standard input is replaced before the restart because the passphrase missing from
			// the properties is asked for at the console.
			System.setIn(new ByteArrayInputStream("typed phrase\n".getBytes()));
			// Autoflush puts the prompt into the buffer before it is checked.
			System.setOut(new PrintStream(prompts, true));
			restart();
			assertTrue(prompts.toString().contains("$>"));
			String encrypted = mState.getRSA().encrypt("password");
			assertNotNull(FKeyPair.getKeyPair("typed phrase"));
			try {
				FKeyPair.getKeyPair(null);
				fail("the stored key is protected by the typed passphrase");
			} catch (FInitalizeException expected) {
			}

			// -rrp: the passphrase is removed from the stored keys
			stopState();
			// The first stream was consumed by the earlier prompt, so a new one supplies the
			// phrase that the start with true needs to open the protected key before removing its
			// protection.
			System.setIn(new ByteArrayInputStream("typed phrase\n".getBytes()));
			mState = new FSshResourceManagerState(true);
			assertNotNull(FKeyPair.getKeyPair(null));
			assertEquals("password", mState.getRSA().decrypt(encrypted));
		} finally {
			// Restored in finally, so later tests use the real console.
			System.setIn(stdin);
			System.setOut(stdout);
		}
	}

	@Test
	public void theDeveloperMainsFillAndCheckTheDatabase() throws Exception {
		// The two mains are expected to leave one known user, three hosts, six applications and a
		// stored key pair, which a new state must find.
		FConfigTest.main(new String[0]);
		RSATest.main(new String[0]);
		FSshResourceManager rm = restart();
		assertEquals("peter", FUser.getUserByName("peter").getName());
		assertEquals(3, FHost.getHosts().size());
		assertEquals(6, rm.getApplications().length);
		assertTrue(FKeyPair.checkExistence());
	}

	@Test
	public void theAvailabilityCheckIntervalIsSetInSeconds() throws Exception {
		// Written before the restart, since the state reads it when it starts.
		setProperties("activateAutomaticAvailabilityCheck", "true");
		restart();
		FResourceManagerAdministration admin = new FResourceManagerAdministration();
		admin.init(mState);
		assertEquals(true, admin.setAutomaticAvailabilityCheckInterval(5).get("success"));
		// The interval is given in seconds: 5 becomes 5000 milliseconds in the periodic checker.
		assertEquals(5000, mState.getConfiguration().getHostManager().getPeriodicChecker().getUpdateInterval());
	}
}
