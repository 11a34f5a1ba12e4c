/*
 * Authenticates and authorizes each XML-RPC call to the resource manager. The XML-RPC server calls
 * isAuthorized with the HTTP basic-auth name and password. Admin methods are checked by the
 * state's admin login. Every other method goes to checkAuthorization, which falls back to the
 * servlet's cookie login, records the user name in a per-thread slot, lets open methods through,
 * then checks the stored or LDAP password and compares the user's role with the method's minimum
 * role. That minimum role comes from a static table that initMethodTable builds, or that
 * lookupRole builds on first use. The per-thread name stays set until cleanupThreadLocal runs,
 * which the request dispatcher calls in its finally block.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FUser;
import com.jalterix.fsshresourcemanager.config.FUserRole;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfig;
import org.apache.xmlrpc.server.AbstractReflectiveHandlerMapping;

/**
 * The method table and the per-thread user are static and shared by all instances; an instance
 * only holds the state object that isAuthorized hands on to the checks.
 */
class FSshAuthHandler implements AbstractReflectiveHandlerMapping.AuthenticationHandler {
    FSshResourceManagerState mResourceManagerState;
    /**
     * Holds the request's user name, or an empty string when none came; every checkAuthorization
     * call sets it before any check, and getCurrentUser reads it.
     */
    private static ThreadLocal<String> currentUser = new ThreadLocal<String>();
    /**
     * Maps the full XML-RPC method name to its minimum role; a null value marks a method open
     * without login, and a missing key denies the call.
     */
    private static Map<String, FUserRole> methodRoles;

    public FSshAuthHandler(FSshResourceManagerState state) {
        mResourceManagerState = state;
    }

    /**
     * Without this call the name stays attached to the thread after the request ends, and
     * getCurrentUser keeps returning it on that thread.
     */
    public static void cleanupThreadLocal() {
        currentUser.remove();
    }

    public static String getCurrentUser() {
        return currentUser.get();
    }

    public static boolean checkAuthorization(
            FSshResourceManagerState state) {
        // No credentials and no method are passed, so the user comes from the cookie login, and
        // with a null method only the login is checked, not any role.
        return checkAuthorization(state, null, null, null);
    }

    public static boolean checkAuthorization(
            FSshResourceManagerState state, String passedUserName,
            String passedPass, String method) {

        // Check for cookie login first
        if ((passedUserName == null) || (passedUserName.equals(""))) {
            // The cookie login is used only when the request brought no user name; its array holds
            // the name at index 0 and the password at index 1.
            String[] cookieLogin = FSshResourceManagerServlet
                    .instance().getCookieLogin();
            if (cookieLogin != null) {
                passedPass = cookieLogin[1];
                passedUserName = cookieLogin[0];
            }
        }

        if (passedUserName != null) {
            // The name is recorded before any check, so even a failed login leaves it visible
            // through getCurrentUser until cleanup.
            currentUser.set(passedUserName);
        } else {
            currentUser.set("");
        }

        // now check for regular http login
        // First, check if method does not need specific rights.
        if ((method != null) && lookupRole(method, null)) {
            // lookupRole with a null role succeeds only for methods mapped to null, so open
            // methods return here before any user lookup or password check.
            return true;
        }

        // Now lookup user to check if she/he has the needed rights.
        FUser user = FUser.getUserByName(passedUserName);

        // The configuration may be null; then ldap stays null and every LDAP branch below is
        // skipped.
        FSshResourceManagerConfiguration config = state.getConfiguration();
        FLdapAuthenticator ldap = null;

        if (config != null) {
            ldap = config.getLdapAuthenticator();
        }

        // 1st attempt for ldap login: user is not in database
        if (user == null) {
            if (passedUserName == null) {
                return false;
            }

            // If no superuser exists, user admin with any password can
            // log in.
            if (FUser.getUsersByRole(FUserRole.SuperUser.toInt()).isEmpty()
                    && (passedUserName.equals("admin"))) {
                // Granted without checking the password or the method's role, and only while the
                // database holds no SuperUser.
                return true;
            }

            // User not in database: try ldap if activated
            if ((ldap != null) && ldap.isEnabled() && ldap.isCopyOnLogin()) {
                // Reached only when LDAP is enabled with copy-on-login; without it, an unknown
                // user other than this admin case is refused at the final return false.
                if (ldap.isAuthorized(passedUserName, passedPass, true)) {
                    // The user is read again after LDAP accepts the login: if still absent, the
                    // login fails; otherwise its role is checked against the method, unless the
                    // method is null.
                    user = FUser.getUserByName(passedUserName);
                    if ((user != null) && ((method == null) || lookupRole(method, user.role()))) {
                        return true;
                    }
                    return false;
                }
                return false;
            }

            // Unknown user, and LDAP copy-on-login is off or not configured.
            return false;
        }

        // User in database: Check password.
        String storedPass = user.getPassword();

        // Each password that carries the {RSA} prefix is run through the state's RSA decrypt, so
        // the equality check below compares both in the same form whichever side arrived
        // encrypted.
        if (storedPass.startsWith("{RSA}")) {
            storedPass = state.getRSA().decrypt(storedPass);
        }

        if (passedPass.startsWith("{RSA}")) {
            passedPass = state.getRSA().decrypt(passedPass);
        }

        // For users flagged to require LDAP, LDAP alone decides and the stored password is not
        // compared. Otherwise, including when LDAP is disabled or not configured, the two
        // passwords must be equal.
        if ((ldap != null) && ldap.isEnabled() && user.getRequireLdapAuth()) {
            if (!ldap.isAuthorized(user.getName(), passedPass, false))
            {
                return false;
            }
        } else if (!storedPass.equals(passedPass)) {
            return false;
        }

        // Login member of database: lookup role
        if ((method != null) && !lookupRole(method, user.role())) {
            // Example: a User-role account calling addHost, which maps to SuperUser, fails here
            // when SuperUser's int value is higher than User's; a null method skips this check.
            return false;
        }

        return true;
    }

    /**
     * Runs for each request. The cast needs the request config to be an XmlRpcHttpRequestConfig,
     * since the basic-auth name and password are read from it.
     */
    public boolean isAuthorized(XmlRpcRequest pRequest)
            throws XmlRpcException {
        XmlRpcHttpRequestConfig config = (XmlRpcHttpRequestConfig) pRequest.getConfig();
        String method = pRequest.getMethodName();
        String passedPass = config.getBasicPassword();
        String passedUserName = config.getBasicUserName();

        // Admin methods never reach checkAuthorization, so for them there is no cookie fallback
        // and no role comparison, and the per-thread user is not set.
        if (needsAdmin(method)) {
            boolean authed = mResourceManagerState.checkAdminLogin(
                    passedUserName, passedPass);

            // The servlet is told of an export only after a successful admin login, for any admin
            // method whose name ends with triggerExport.
            if (authed && method.endsWith("triggerExport")) {
                FSshResourceManagerServlet.instance().exportTriggered();
            }

            return authed;
        } else {

            return checkAuthorization(mResourceManagerState, passedUserName,
                    passedPass, method);
        }
    }

    /**
     * Returns true when the method maps to null, or when role is non-null and its int value is at
     * least the mapped role's. Unknown methods are logged and refused.
     */
    public static boolean lookupRole(String method, FUserRole role) {
        // Builds the table on first use when initMethodTable was not called beforehand.
        if (methodRoles == null) {
            FLogger.info(
                    "Method role lookup without initialized method list! Initializing...",
                    FSshResourceManager.class);
            FSshAuthHandler.initMethodTable();
            FLogger.info("...Done", FSshResourceManager.class);
        }

        if (methodRoles.containsKey(method)) {
            FUserRole savedRole = methodRoles.get(method);
            if (savedRole == null) {
                return true;
            }

            // A caller without a role, such as the open-method check in checkAuthorization, passes
            // only methods mapped to null.
            if (role == null) {
                return false;
            }

            // Roles are compared by their int value: a higher value grants
            // at least the rights of a lower one.
            if (savedRole.toInt() <= role.toInt()) {
                return true;
            } else {
                return false;
            }
        }

        // Unlisted names fail for every caller on this path. Names starting with the Admin prefix
        // never get here from isAuthorized, because needsAdmin routes them to the admin login.
        FLogger.info("Received method authentification request for unknown method: "
                + method, FSshResourceManager.class);
        return false;
    }

    /**
     * Chooses the admin-login path in isAuthorized. It reads methodRoles directly, so the table
     * must already exist when it runs.
     */
    private static boolean needsAdmin(String method) {
        // Methods configured for the Admin role
        if (methodRoles.containsKey(method)
                && (methodRoles.get(method) == FUserRole.Admin)) {
            return true;
        }

        // all methods of remote administration starting with sshResourceManager.Admin need admin rights
        if (method.startsWith("sshResourceManager.Admin")) {
            // A name with this prefix counts as an admin method even without a table entry, unlike
            // unlisted names in lookupRole.
            return true;
        }

        return false;
    }

    /**
     * Each call replaces the whole table. Keys carry the sshResourceManager. prefix as the names
     * arrive in isAuthorized, and when a name is put twice the later value wins.
     */
    static void initMethodTable() {
        methodRoles = new HashMap<String, FUserRole>();

        // Everybody may ask for login
        methodRoles.put("sshResourceManager.checkAuth", null);

        // Null entries: these job counters answer any caller, even one without credentials.
        methodRoles.put("sshResourceManager.getMaxSimultaneousJobs", null);
        methodRoles.put("sshResourceManager.countCurrentRunningJobs", null);
        methodRoles.put("sshResourceManager.countCurrentWaitingJobs", null);
        methodRoles.put("sshResourceManager.countCurrentFinishedJobs", null);

        // The host lock and CPU entries are likewise open, so checkAuthorization grants them
        // before any password check.
        methodRoles.put("sshResourceManager.lockHost", null);
        methodRoles.put("sshResourceManager.unlockHost", null);
        methodRoles.put("sshResourceManager.isHostLocked", null);

        methodRoles.put("sshResourceManager.getHostCpus", null);
        methodRoles.put("sshResourceManager.getHostLockedCpus", null);
        methodRoles.put("sshResourceManager.setHostLockedCpus", null);

        // Open like the entries above, so this call gets no login check here.
        methodRoles.put("sshResourceManager.changeUserPassByName", null);

        methodRoles.put("sshResourceManager.getState", null);

        methodRoles.put("sshResourceManager.getSchedulerState", null);
        methodRoles.put("sshResourceManager.getUserState", null);
        methodRoles.put("sshResourceManager.getAppState", null);
        methodRoles.put("sshResourceManager.getHostState", null);
        methodRoles.put("sshResourceManager.getJobState", null);

        methodRoles.put("sshResourceManager.getFinishedJobState", null);
        methodRoles.put("sshResourceManager.getRunningJobState", null);
        methodRoles.put("sshResourceManager.getWaitingJobState", null);

        methodRoles.put("sshResourceManager.getPublicKey", null);

        methodRoles.put("sshResourceManager.hasLdapConfig", null);
        methodRoles.put("sshResourceManager.getRoles", null);

        // Locked user
        methodRoles.put("sshResourceManager.getUserByName",
                FUserRole.LockedUser);
        // LockedUser entries need a role whose int value is at least LockedUser's, checked after
        // the password matches.
        methodRoles.put("sshResourceManager.changeUserPass",
                FUserRole.LockedUser);
        methodRoles.put("sshResourceManager.changeUserEmail",
                FUserRole.LockedUser);

        // "Normal" user
        methodRoles.put("sshResourceManager.checkCaesesAppConfig",
                FUserRole.User);
        // This put replaces the null entry for getJobState made above, so the method ends up
        // needing at least User.
        methodRoles.put("sshResourceManager.getJobState", FUserRole.User);

        methodRoles.put("sshResourceManager.startJob", FUserRole.User);
        methodRoles.put("sshResourceManager.startJobv2", FUserRole.User);

        methodRoles.put("sshResourceManager.requestOutputFiles", FUserRole.User);
        methodRoles.put("sshResourceManager.requestOutputFileServerPort",
                FUserRole.User);
        methodRoles.put("sshResourceManager.confirmOutputFilesReceived",
                FUserRole.User);
        methodRoles.put("sshResourceManager.cancelJob", FUserRole.User);
        methodRoles.put("sshResourceManager.endCaesesJob", FUserRole.User);

        methodRoles.put("sshResourceManager.blockSchedule", FUserRole.User);
        methodRoles.put("sshResourceManager.unblockSchedule", FUserRole.User);
        methodRoles.put("sshResourceManager.init", FUserRole.User);
        methodRoles.put("sshResourceManager.getHostInfo", FUserRole.User);
        methodRoles.put("sshResourceManager.getJobOutput", FUserRole.User);

        methodRoles.put("sshResourceManager.getActiveApplications",
                FUserRole.User);
        methodRoles.put("sshResourceManager.getFloatingLicNumberForApp",
                FUserRole.User);
        methodRoles.put("sshResourceManager.useFloatingLicsOfApp",
                FUserRole.User);
        methodRoles.put("sshResourceManager.releaseFloatingLicsOfApp",
                FUserRole.User);

        // Report Server rights for user
        methodRoles.put("sshResourceManager.killAllJobs", FUserRole.User);
        methodRoles.put("sshResourceManager.clearWaitingJobs", FUserRole.User);
        methodRoles.put("sshResourceManager.clearFinishedJobs", FUserRole.User);
        methodRoles.put("sshResourceManager.removeFinishedJob", FUserRole.User);
        methodRoles.put("sshResourceManager.publishReportServer",
                FUserRole.User);
        methodRoles.put("sshResourceManager.deregisterReportServer",
                FUserRole.User);

        // SuperUser
        methodRoles.put("sshResourceManager.addHostToKnownHosts",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.checkHostKnown",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeHostFromKnownHosts",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.startTransaction",
                FUserRole.SuperUser);

        methodRoles.put("sshResourceManager.commit", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.rollback", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.cleanUp", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.globalScheduleBlock",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.globalScheduleUnblock",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.resetAppToHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.resetFloatingLicense",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.resetHostLockedCpus",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.resetHostUsedCpus",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.startTestRunOnAllHosts",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.startTestRunOnSelectedHosts",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.stopTestRunOnAllHosts",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getCurrentTestResults",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.loadConsoleOutput",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.clearTestResults",
                FUserRole.SuperUser);
        // The host, application, floating-license and OS configuration calls below all need at
        // least SuperUser.
        methodRoles.put("sshResourceManager.addHost", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.setHostActive", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostNP", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostMem", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostOS", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostPort", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostXPort", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostSupportsX",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostTempDir", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostSftpRootDir", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeHost", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.addApplication", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppName", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppRP", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppRL", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppDescription",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppNeedsX", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppFloatingLicense",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeApplication",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppXHost", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppIsCaeses", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addFloatingLicense",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addFloatingLicenseWithApp",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeFloatingLicenseNumber",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeFloatingLicenseName",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeFloatingLicense",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addAppToHost", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppPathOnHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppHardLicsOnHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setAppPrioOnHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeAppFromHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.cloneAppsFromHostToHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.cloneAllAppsFromHostToHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addOS", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addOS", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeOSName",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.removeOS", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeOSChdirCommand",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeOSPathDelimiter",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeOSParent",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeOSJobCanceler",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.addJobCanceler",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.testCanceler", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.changeHostsOS", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.changeOSParents", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getHostById", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getHostByName",
                FUserRole.SuperUser);

        methodRoles.put("sshResourceManager.getHosts", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getHostsByApplication",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getHostsByOS", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.getHostsByOSParent", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.getHostsByOSParent", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getHostsByXSupport",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getXHosts", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.hasDefaultXForward",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplicationById",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplicationByName",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplications",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplicationsByFloatId",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getFloatingLicenseForApp",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getNumberOfFloatingLicensesForApp",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplicationInfoForHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getApplicationsByHost",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getFloatingLicenses",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getFloatingLicense",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getOperatingSystems",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getOperatingSystemsByParentId",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getOperatingSystemsByParentId",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getOperatingSystemById",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getJobCancelerImplementations",
                FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getCancelerCode",
                FUserRole.SuperUser);

        // User administration
        methodRoles.put("sshResourceManager.addUser", FUserRole.SuperUser);
        // User administration, including the per-user LDAP flag and host credentials, needs at
        // least SuperUser.
        methodRoles
                .put("sshResourceManager.changeUserRole", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.deleteUser", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getUsers", FUserRole.SuperUser);
        methodRoles
                .put("sshResourceManager.getUsersByRole", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.getUser", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setUserLdapRequired", FUserRole.SuperUser);
        methodRoles.put("sshResourceManager.setHostCredentials", FUserRole.SuperUser);

        // Only admin is allowed to do a Resource Manager update
        methodRoles.put("sshResourceManager.canPerformUpdate", FUserRole.Admin);
        // needsAdmin picks out these Admin entries in isAuthorized and sends them to
        // checkAdminLogin, so their role is never compared by lookupRole on that path.
        methodRoles.put("sshResourceManager.getUpdateLock", FUserRole.Admin);
    }
}
