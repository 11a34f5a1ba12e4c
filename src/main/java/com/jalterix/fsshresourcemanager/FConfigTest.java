/*
 * Builds a fresh test store and then uses it. It removes any leftover sshrm.db and creates the
 * manager state and the manager. It then fills in a user, two operating systems, six applications,
 * three hosts and their app-to-host mappings. Finally it runs the host-info and known-host calls
 * and tears the state down. The state has to exist and be passed to init before fillTestDb calls
 * the manager.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FUser;
import com.jalterix.fsshresourcemanager.config.FUserRole;

import java.io.File;
import java.util.Map;

class FConfigTest {

    public static void main(String[] args) {
        // The file is resolved against the working directory, and the result of delete is not
        // checked.
        File f = new File("sshrm.db");
        if (f.exists()) {
            f.delete();
        }

        FSshResourceManagerState state;
        try {
            state = new FSshResourceManagerState(false);
        } catch (Exception e) {
            // Any exception while building the state ends main before a manager is created or
            // used.
            e.printStackTrace();
            FLogger.error("A fatal error occured", FConfigTest.class);
            return;
        }

        FSshResourceManager rm = new FSshResourceManager();
        // The manager is initialised with the state before fillTestDb issues any call to it.
        rm.init(state);
        // just the plain manager

        FConfigTest mgr = new FConfigTest();
        mgr.fillTestDb(rm);

        // Reached after fillTestDb returns, including its early return on an empty host-info map.
        state.tearDown();
    }

    /**
     * Generates some test data for hosts, applications and such...
     */
    private void fillTestDb(FSshResourceManager rm) {
        FUser user = new FUser();
        user.setName("peter");
        user.setPassword("pan");
        user.setRole(FUserRole.SuperUser.toInt());
        // The SuperUser account is saved through the FUser entity itself rather than through the
        // manager.
        user.save();

        // add operating systems
        int osId = rm.addOS("Windows", 0, "cmd.exe /c cd", "\\");
        // The ids returned here feed addHost below: the Linux id goes to host-a, the Windows id to
        // host-b and localhost.
        int os2Id = rm.addOS("Linux", 0, "cd", "/");

        // add some applications for testing
        int app1 = rm.addApplication("MyApplication", 1, 1, "The shipflow application", false);
        // Each returned id is kept for mapping to hosts, except the one for Notepad2, which is
        // discarded.
        int app2 = rm.addApplication("TestApplication", 1, 1, "The NuShallo application", false);
        int app3 = rm.addApplication("Application3", 1, 1, "The generic int test application", false);
        int app4 = rm.addApplication("SomeApplication", 1, 1, "Notepad", false);
        rm.addApplication("Notepad2", 1, 1, "Notepad2", false);
        int app6 = rm.addApplication("Notepad3", 1, 1, "Notepad3", false);
        // add a host of any kind
        int host2 = rm.addHost("host-a.example", 4, 8000, os2Id, "temp", "C:\\Users\\testuser", true, false);
        // test appToHost add
        rm.addAppToHost(host2, app6, "bin", 1, 1);
        // and another one of the same kind plus 1
        int host = rm.addHost("host-b.example", 4, 8000, osId, "temp", "C:\\Users\\testuser", true, false);
        // and another one one can ssh into
        rm.addHost("localhost", 4, 8000, osId, "temp", "C:\\Users\\testuser", true, false);
        // mount some applications
        rm.addAppToHost(host, app1, "C:\\opt\\x86\\Shipflow4.1-i386\\bin\\shipflow.bat", 3, 1);
        rm.addAppToHost(host, app2, "C:\\opt\\nushallo\\nuShallo_SWATH_x.exe", 10, 1);
        rm.addAppToHost(host, app3, "C:\\tests\\testFunctions.exe", 120, 1); // int test
        rm.addAppToHost(host, app4, "C:\\Windows\\system32\\notepad.exe", 10, 1);
        // map some of them to another host
        rm.cloneAppsFromHostToHost(host, host2, new Object[] {app3, app2}); // mount 2 out of 4

        // test addHostToKnownHosts, checkHostKnown
        Map <String,Object> m = rm.getHostInfo(host);
        // An empty map ends the test early and skips the known-host checks.
        if (m.isEmpty()) {
            FLogger.debug("Received an empty host info map", getClass());
            return;
        }
        String hostName = (String)m.get("hostName");
        String type = (String)m.get("type");
        String fingerPrint = (String)m.get("fingerprint");
        FLogger.debug("hostName: "+hostName, getClass());
        FLogger.debug("type: "+type, getClass());
        FLogger.debug("fingerPrint: "+fingerPrint, getClass());
        // The known check runs before the add, so the log shows both results, and isKnown is
        // reused to hold the add result.
        boolean isKnown = rm.checkHostKnown(host);
        FLogger.debug("Is a known host? : "+isKnown, getClass());
        isKnown = rm.addHostToKnownHosts(host, hostName, type, fingerPrint);
        FLogger.debug("Was added? : "+isKnown, getClass());
    }
}
