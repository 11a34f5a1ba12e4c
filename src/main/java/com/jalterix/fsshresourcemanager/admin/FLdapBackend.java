/*
 * Holds one editable copy of the LDAP authentication settings and exchanges it with a remote
 * server over XML-RPC, using the inherited mRpcClient and rpcPrefix. getCurrentSettings fills the
 * fields and the role-name table from the server. getForm renders them as an HTML table of inline
 * editors that post to submitLdap.jsp, and the setters take the edited values back. testConfig and
 * submitForm first check the required fields locally, then send every field as one map and report
 * the outcome through mLastMessage. getCurrentSettings has to run before getForm, or the
 * default-level choice list stays empty.
 */
package com.jalterix.fsshresourcemanager.admin;

import java.util.HashMap;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class FLdapBackend extends FAdministrationBackend {
	
	private boolean mEnabled = false;
	private String mServerName = "";
	/**
	 * 389 is the standard unencrypted LDAP port; it is replaced by whatever getCurrentSettings
	 * receives.
	 */
	private int mPort = 389;
	private String mUserName = "";
	private String mPassword = "";
	private boolean mCopyOnLogin = false;
	/**
	 * Index into mAvailableLevels, which is the role "value" reported by the server, not a
	 * position in the role list.
	 */
	private int mDefaultRole = 1;
	/**
	 * Written only by getCurrentSettings on failure and by setLastError; getLastError reads it and
	 * clears it.
	 */
	private String mLastError = "";
	private String mBaseDN = "";
	private String mUserNameAttr = "";
	private String mAdditionalUserDN = "";
	private String mUserObjectFilter = "";
	private String mUserEmailAttrib = "";
	private String mUserPrimaryGroupAttrib = "";
	private String mAdditionalGroupDN = "";
	private String mGroupObjectFilter = "";
	private String mGroupNameAttrib = "";
	private String mGroupIdAttrib = "";
	private String mLockedUserRoleGroup = "";
	private String mUserRoleGroup = "";
	private String mSuperUserRoleGroup = "";
	private int mLdapCacheTime = 3600;
	private boolean mSyncGroupMembership = false;
	private boolean mRequireLdap = false;
	/**
	 * Index into mSslStrings (0 to 2); this number, not the text, is sent as "sslConnection".
	 */
	private int mSslConnection = 0;
	
	/**
	 * The order defines the numeric codes exchanged with the server, and it must match the avSsls
	 * literal built in getForm.
	 */
	private String[] mSslStrings = {"Unencrypted", "SSL", "StartTLS"};
	
	/**
	 * Role names indexed by role value; a value the server does not report leaves a null slot.
	 */
	private String[] mAvailableLevels = new String[0];
	
	/**
	 * Pulls the stored settings with getCurrentLdapSettings, then builds mAvailableLevels from the
	 * role list. Each map key is read under the same name that submitForm and testConfig write,
	 * with mRequireLdap travelling as "defaultRequire".
	 */
	@SuppressWarnings("unchecked")
	protected void getCurrentSettings() {
		
		// Without a client or prefix, the fields silently keep their defaults.
		if (mRpcClient == null || rpcPrefix == null)
			return;
		try {

			Object[] params = {};
			// The casts unbox Boolean and Integer values, so every listed key is expected in the
			// reply with the matching type.
			Map<String, Object> map = (Map<String, Object>)mRpcClient.execute(rpcPrefix + "getCurrentLdapSettings", params);
			
			mEnabled = (Boolean) map.get("enabled");
			mServerName = (String) map.get("serverName");
			mPort = (Integer) map.get("serverPort");
			mUserName = (String) map.get("userName");
			mPassword = (String) map.get("password");
			mCopyOnLogin = (Boolean) map.get("copyOnLogin");
			mDefaultRole = (Integer) map.get("defaultRole");
			
			mBaseDN = (String) map.get("baseDN");
			mUserNameAttr = (String) map.get("userNameAttr");
			mAdditionalUserDN = (String) map.get("additionalUserDN");
			mUserObjectFilter = (String) map.get("userObjectFilter");
			mUserEmailAttrib = (String) map.get("userEmailAttrib");
			mUserPrimaryGroupAttrib = (String) map.get("userPrimaryGroupAttr");
			mAdditionalGroupDN = (String) map.get("additionalGroupDN");
			mGroupObjectFilter = (String) map.get("groupObjectFilter");
			mGroupNameAttrib = (String) map.get("groupNameAttrib");
			mGroupIdAttrib = (String) map.get("groupIdAttrib");
			mLockedUserRoleGroup = (String) map.get("lockedUserRoleGroup");
			mUserRoleGroup = (String) map.get("userRoleGroup");
			mSuperUserRoleGroup = (String) map.get("superUserRoleGroup");
			mLdapCacheTime = (Integer) map.get("ldapCacheTime");
			mSyncGroupMembership = (Boolean) map.get("syncGroupMembership");
			mSslConnection = (Integer) map.get("sslConnection");
			mRequireLdap = (Boolean) map.get("defaultRequire");
			
			// The role list comes from a fixed "sshResourceManager.getRoles" method, not from
			// rpcPrefix, and reuses the empty params array.
			Object[] roles = (Object[]) mRpcClient.execute("sshResourceManager.getRoles", params);
			// the values of the roles are the indices of the levels
			int levels = 0;
			// The array must span the highest value, not the count: values 0, 1 and 3 give levels
			// = 4, with slot 2 left null.
			for (Object role : roles)
				levels = Math.max(levels, (Integer) ((Map<String, Object>) role).get("value") + 1);
			mAvailableLevels = new String[levels];

			for (int i = 0; i < levels; i++)
				mAvailableLevels[i] = null;

			// Each name is stored at its own value, so names stay aligned with the integers held
			// in mDefaultRole.
			for (int i = 0; i < roles.length; i++) {
				map = (Map<String, Object>)roles[i];
				int idx = (Integer) map.get("value");
				mAvailableLevels[idx] = (String)map.get("roleName");
			}
		} catch (XmlRpcException e) {
			// If the first call fails, no field has changed. If only getRoles fails, the settings
			// are already loaded and only the level table is reset.
			e.printStackTrace();
			mLastError = "Failed to load the current LDAP settings: " + e.getMessage();
			// An empty table makes getForm render an empty choice list and a null default level.
			mAvailableLevels = new String[0];
		}
	}
	
	/**
	 * Saves the current fields on the server through setLdapSettings and returns the server's
	 * "success" flag. Returns false without any call when the client is missing or testValidity
	 * rejects the input.
	 */
	public boolean submitForm() {
		
		if (mRpcClient == null || rpcPrefix == null)
			return false;
		
		// testValidity leaves the rejection reason in mLastMessage, so callers read that message
		// after a false result.
		if (testValidity() == false)
			return false;

		// The key set and names must stay identical to testConfig's map and to the keys read in
		// getCurrentSettings.
		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("enabled", mEnabled);
		map.put("serverName", mServerName);
		map.put("serverPort", mPort);
		map.put("userName", mUserName);
		map.put("password", mPassword);
		map.put("copyOnLogin", mCopyOnLogin);
		map.put("defaultRole", mDefaultRole);
		map.put("baseDN", mBaseDN);
		map.put("userNameAttr", mUserNameAttr);
		map.put("additionalUserDN", mAdditionalUserDN);
		map.put("userObjectFilter", mUserObjectFilter);
		map.put("userEmailAttrib", mUserEmailAttrib);
		map.put("userPrimaryGroupAttr", mUserPrimaryGroupAttrib);
		map.put("additionalGroupDN", mAdditionalGroupDN);
		map.put("groupObjectFilter", mGroupObjectFilter);
		map.put("groupNameAttrib", mGroupNameAttrib);
		map.put("groupIdAttrib", mGroupIdAttrib);
		map.put("lockedUserRoleGroup", mLockedUserRoleGroup);
		map.put("userRoleGroup", mUserRoleGroup);
		map.put("superUserRoleGroup", mSuperUserRoleGroup);
		map.put("ldapCacheTime", mLdapCacheTime);
		map.put("syncGroupMembership", mSyncGroupMembership);
		// Sends the numeric mode (0 = Unencrypted, 1 = SSL, 2 = StartTLS), not its label.
		map.put("sslConnection", isSslConnection());
		map.put("defaultRequire", mRequireLdap);
		
		Object[] params = {map};
		
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> res = (Map<String, Object>) mRpcClient.execute(rpcPrefix + "setLdapSettings", params);
			
			// The reply's message is optional; without one, mLastMessage keeps whatever it held
			// before.
			if (res.containsKey("message"))
				mLastMessage = (String) res.get("message");
			
			// The result is exactly the server's "success" value; the method never reports success
			// on its own.
			if ((Boolean)res.get("success") == true)
				return true;
			else 
				return false;

		} catch (XmlRpcException e) {
			e.printStackTrace();
			// Transport or remote errors become a false result with the exception text, instead of
			// propagating.
			mLastMessage = "An exception occured: " + e.getMessage();
			return false;
		}
		
	}
	
	/**
	 * Builds the same map as submitForm and applies the same local checks. The only difference is
	 * that it calls testLdapSettings, with the same handling of "message", "success" and
	 * exceptions.
	 */
	public boolean testConfig() {
		if (mRpcClient == null || rpcPrefix == null)
			return false;
		
		if (testValidity() == false)
			return false;

		Map<String, Object> map = new HashMap<String, Object>();
		
		map.put("enabled", mEnabled);
		map.put("serverName", mServerName);
		map.put("serverPort", mPort);
		map.put("userName", mUserName);
		map.put("password", mPassword);
		map.put("copyOnLogin", mCopyOnLogin);
		map.put("defaultRole", mDefaultRole);
		map.put("baseDN", mBaseDN);
		map.put("userNameAttr", mUserNameAttr);
		map.put("additionalUserDN", mAdditionalUserDN);
		map.put("userObjectFilter", mUserObjectFilter);
		map.put("userEmailAttrib", mUserEmailAttrib);
		map.put("userPrimaryGroupAttr", mUserPrimaryGroupAttrib);
		map.put("additionalGroupDN", mAdditionalGroupDN);
		map.put("groupObjectFilter", mGroupObjectFilter);
		map.put("groupNameAttrib", mGroupNameAttrib);
		map.put("groupIdAttrib", mGroupIdAttrib);
		map.put("lockedUserRoleGroup", mLockedUserRoleGroup);
		map.put("userRoleGroup", mUserRoleGroup);
		map.put("superUserRoleGroup", mSuperUserRoleGroup);
		map.put("ldapCacheTime", mLdapCacheTime);
		map.put("syncGroupMembership", mSyncGroupMembership);
		map.put("sslConnection", isSslConnection());
		map.put("defaultRequire", mRequireLdap);
		
		Object[] params = {map};
		
		try {
			@SuppressWarnings("unchecked")
			Map<String, Object> res = (Map<String, Object>) mRpcClient.execute(rpcPrefix + "testLdapSettings", params);
			
			if (res.containsKey("message"))
				mLastMessage = (String) res.get("message");
			
			if ((Boolean)res.get("success") == true)
				return true;
			else 
				return false;

		} catch (XmlRpcException e) {
			e.printStackTrace();
			mLastMessage = "An exception occured: " + e.getMessage();
			return false;
		}
	}
	
	/**
	 * Checks the required fields in a fixed order and stops at the first failure, leaving its
	 * message in mLastMessage. For example, mPort = 0 yields "Port 0 is not a valid port number".
	 * Credentials and all group or mapping fields are not checked, so they may be empty.
	 */
	private boolean testValidity() {
		
		if (!checkAttr(mServerName)) {
			mLastMessage = "Server name cannot be empty";
			return false;
		}
		
		// The accepted range is 1 to 65535 inclusive.
		if (mPort <= 0 || mPort > 65535) {
			mLastMessage = "Port " + mPort + " is not a valid port number";
			return false;
		}
		
		if (!checkAttr(mBaseDN)) {
			mLastMessage = "Base DN cannot be empty";
			return false;
		}
		
		if (!checkAttr(mUserNameAttr)) {
			mLastMessage = "User name Attribute cannot be empty";
			return false;
		}
		
		if (!checkAttr(mUserObjectFilter)) {
			mLastMessage = "User Object Filter cannot be empty";
			return false;
		}
		
		return true;
	}
	
	/**
	 * False for null or empty; a string of only spaces passes.
	 */
	private static boolean checkAttr(String val) {
		if ((val == null) || val.isEmpty())
			return false;
		return true;
	}
	
	/**
	 * Read-and-clear: a second call with no new error in between returns "".
	 */
	public String getLastError() {
		String cp = mLastError;
		mLastError = "";
		return cp;
	}
	
	/**
	 * Return the LDAP configuration form
	 */
	public String getForm() {
		// Every editor below is given this page as its submit target, together with its own action
		// name.
		String submitPath = "submitLdap.jsp";
		
		// Builds a bracketed, comma-separated, single-quoted list of the non-null level names,
		// skipping gaps. With names {0:"Locked", 1:"User", 2:null, 3:"Super"} it gives
		// ['Locked','User','Super'].
		String avLevels = "[";
		boolean first = true;
		for (int i = 0; i < mAvailableLevels.length; i++) {
			String lvl = mAvailableLevels[i];
			if (lvl != null) {
				if (!first)
					avLevels += ",";
				
				first = false;
				avLevels += "\'" + lvl + "\'";
			}
		}
		avLevels += "]";
		
		// Null when mDefaultRole falls outside the table or lands on a gap, so no default level is
		// preselected.
		String defLevel = mDefaultRole >= 0 && mDefaultRole < mAvailableLevels.length ? mAvailableLevels[mDefaultRole] : null;
		
		StringBuilder sb = new StringBuilder();
		sb.append("<table width='100%'>");
		sb.append("<tr class='tableheader'>"
					+"<td>LDAP Settings (settings are not stored until you hit \"submit\")</td>"
					+"</tr>"
					+"<tr>"
					+"<td>");
					
		sb.append("<p class='description'>The SshResourceManager can be configured to bind to an existing LDAP server for authentication. "
					+"Any LDAP server that supports the LDAPv3 protocol as described in RFC 2251 and updated in RFC 4511 is supported.<br/>"
					+"To be able to login to the SshResourceManager with this configuration, users must either be created manually on the Users page "
					+"or the option \"Copy user on first login\" needs to be enabled. If that option is used, new users will automatically be copied into "
					+"the SshResourceManager's internal database and can be further modified there, but modifications will not reflect to the LDAP server.<br/><br/>"
					+"Groups and memberships can be used to automatically assign roles to new users if the \"Copy user on first login\" option is enabled.<br/>"
					+"</p>");
		
		sb.append("</td>"
				+"</tr>"
				+"<tr>"
				+"<td>"
				+"<table class='setup sortable' width='100%'>"
				+"<thead class='setup'>"
				+"<tr>"
				+"<th colspan='2'>Server settings</th>"
				+"</tr>"
				+"</thead>");
		
		// Each widget receives markDirty() as its last text argument, matching the page note that
		// nothing is stored until Submit is pressed.
		FManagerPropertyGenerator.getCheckBox(sb, "Enable LDAP Authentication", "enableLDAP",
				isEnabled(), "updateEnable", submitPath, "enable", mSshrmBusy, "", "", "Enable LDAP authentication",
				"markDirty()");

		FManagerPropertyGenerator.getInlineEditor(sb, "Name", "serverName",
				getServerName(), submitPath, "updateServerName", null, false, true, "Hostname of the server running LDAP", "markDirty()");

		// The port editor is the only one in this section given the "isValidPort" argument; the
		// cache-time editor is given "validateNumberKey".
		FManagerPropertyGenerator.getInlineEditor(sb, "Port", "serverPort",
				getPort() + "", submitPath, "updateServerPort", "isValidPort", false, true, "", "markDirty()");

		FManagerPropertyGenerator.getInlineEditor(sb, "Username", "userName",
				getUserName(), submitPath, "updateUserName", null, true, false, "User to log in to LDAP (if required)", "markDirty()");
		
		// Unlike the user-name editor, this call passes one extra trailing true argument.
		FManagerPropertyGenerator.getInlineEditor(sb, "Password", "passWord",
				getPassword(), submitPath, "updatePassword", null, true, false, "Password to log in to LDAP (if required)", "markDirty()", true);

		FManagerPropertyGenerator.getInlineEditor(sb, "Login cache time", "cacheTime",
				getLdapCacheTime() + "", 
				submitPath, "updateCacheTime", "validateNumberKey", false, true, 
				"Successful logins are cached on the SshResourceManager for this time (in seconds) in order to reduce load on the LDAP server.", "markDirty()");
		
		FManagerPropertyGenerator.getCheckBox(sb, "Copy user on first login", "copyOnLogin",
				isCopyOnLogin(), "loginCopy", submitPath, "copy", mSshrmBusy, "Copy user on first login", "",
				"If this is checked an LDAP user will be automatically copied to the internal database of the SshResourceManager on first login if it does not exist.",
				"markDirty()");
		
		// The current choice is shown by name (defLevel) and the options come from avLevels; a
		// chosen name maps back to an index through setDefaultRole(String).
		FManagerPropertyGenerator.getInlineCollectionEditor(sb, "Default user level", "defaultLevel", defLevel, 
				submitPath, "setDefaultLevel", avLevels, false, "The default user level if no group mapping applies. Required if \"Copy user on first login\" is enabled",
				"markDirty()");
		
		FManagerPropertyGenerator.getCheckBox(sb, "Require LDAP by default", "requireLDAP",
				isRequireLdap(), "reqLdap", submitPath, "require", mSshrmBusy, "", "",
				"Set the \"Require LDAP login\" setting for users that were created by the \"Copy on first login\" functionality",
				"markDirty()");
		
		FManagerPropertyGenerator.getCheckBox(sb, "Synchronize group membership", "syncMembership",
				isSyncGroupMembership(), "loginSync", submitPath, "sync", mSshrmBusy, "", "",
				"Synchronize the user level with the primary LDAP group on SshResourceManager login", "markDirty()");
		
		// These labels must equal mSslStrings entry for entry, or setSslConnection(String) cannot
		// map a choice back to an index.
		String avSsls = "['Unencrypted', 'SSL', 'StartTLS']";
		// mSslConnection must be 0 to 2 here, since it indexes the array directly.
		String curSsl = mSslStrings[mSslConnection];
		FManagerPropertyGenerator.getInlineCollectionEditor(sb, "Connection mode", "sslConnection", curSsl,
				submitPath, "sslConn", avSsls, false, "Choose whether to connect to the LDAP server using a secure SSL connection. Note that no certificate verification is performed.",
				"markDirty()");
		
		sb.append("</table>"
				+"</td>"
				+"</tr>"
				+"<tr>"
				+"<td>"
				+"<br/>"
				+"<table class='setup sortable' width='100%'>"
				+"<thead class='setup'>"
				+"<tr>"
				+"<th colspan='2'>LDAP Schema</th>"
				+"</tr>"
				+"</thead>");
		
		// Base DN is one of the fields testValidity requires, along with the user name attribute
		// and the user object filter below.
		FManagerPropertyGenerator.getInlineEditor(sb, "Base DN", "baseDN",
				getBaseDN(), submitPath, "setBaseDN", null, false, true, "LDAP root node from which to search for users and groups. Example: cn=users,dc=company,dc=de", "markDirty()");
		
		sb.append("</table>"
				+"</td>"
				+"</tr>"
				+"<tr>"
				+"<td>"
				+"<br/>"
				+"<table class='setup sortable' width='100%'>"
				+"<thead class='setup'>"
				+"<tr>"
				+"<th colspan='2'>User Schema Settings</th>"
				+"</tr>"
				+"</thead>");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "User name Attribute", "userNameAttrib",
				getUserNameAttr(), submitPath, "setUserNameAttrib", null, false, true, "The attribute to use for the user name. Example: uid", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Additional User DN", "additionalUserDN",
				getAdditionalUserDN(), submitPath, "setUserDN", null, false, true, "Prepended to the base DN to limit the scope when searching for users. Example: ou=people", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "User object filter", "userObjectFilter",
				getUserObjectFilter(), submitPath, "setUserObjectFilter", null, false, false, "The complete filter (including parenthesis and operators) to use when searching for users. Example: (objectclass=posixAccount)", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Primary group id attribute", "userPrimGroup",
				getUserPrimaryGroupAttrib(), submitPath, "setUserPrimaryGroupAttrib", null, false, false, "The attribute that holds a user's primary group. Required if group mappings are enabled (see below). Example: gidNumber", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "User Email attribute", "userEmailAttrib",
				getUserEmailAttrib(), submitPath, "setUserEmailAttrib", null, false, false, "The attribute to use for a user's email. Example: mail", "markDirty()");
		
		sb.append("</table>"
				+"</td>"
				+"</tr>"
				+"<tr>"
				+"<td>"
				+"<br/>"
				+"<table class='setup sortable' width='100%'>"
				+"<thead class='setup'>"
				+"<tr>"
				+"<th colspan='2'>Group Schema Settings<br/><span class='description'>Configure to enable automatic group mappings if \"Copy user on first login\" is enabled</span></th>"
				+"</tr>"
				+"</thead>");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Group name attribute", "groupNameAttrib",
				getGroupNameAttrib(), submitPath, "setGroupNameAttrib", null, false, false, "The attribute to use for the group name. <b>Required</b> if you want to enable group mappings. Example: cn", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Additional Group DN", "additionalGroupDN",
				getAdditionalGroupDN(), submitPath, "setGroupDN", null, false, true, "Prepended to the base DN to limit the scope when searching for groups. Example: ou=groups", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Group object filter", "groupObjectFilter",
				getGroupObjectFilter(), submitPath, "setGroupObjectFilter", null, false, false, "The complete filter (including parenthesis and operators) to use when searching for groups. Example: (objectclass=posixGroup)", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Group id attribute", "groupIdAttrib",
				getGroupIdAttrib(), submitPath, "setGroupIdAttrib", null, false, false, "The attribute to use for the group id. <b>Required</b> if you want to enable group mappings. Example: gid", "markDirty()");
		
		sb.append("</table>"
				+"</td>"
				+"</tr>"
				+"<tr>"
				+"<td>"
				+"<br/>"
				+"<table class='setup sortable' width='100%'>"
				+"<thead class='setup'>"
				+"<tr>"
				+"<th colspan='2'>User Role Mappings<br/><span class='description'>Group Schema Settings need to be configured. At least one mapping needs to exist.</span></th>"
				+"</tr>"
				+"</thead>");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Locked user group", "lockedUserRoleGroup",
				getLockedUserRoleGroup(), submitPath, "setLockedUserRoleGroup", null, false, false, "Users with this primary group will be copied as locked users (Group name)", "markDirty()");
		
		FManagerPropertyGenerator.getInlineEditor(sb, "Normal user group", "userRoleGroup",
				getUserRoleGroup(), submitPath, "setUserRoleGroup", null, false, false, "Users with this primary group will be copied as normal users (Group name)", "markDirty()");

		FManagerPropertyGenerator.getInlineEditor(sb, "SuperUser group", "superUserRoleGroup",
				getSuperUserRoleGroup(), submitPath, "setSuperUserRoleGroup", null, false, false, "Users with this primary group will be copied as super users (Groupd name)", "markDirty()");

		// The Submit button is rendered disabled, and the test button calls triggerTest() on the
		// page.
		sb.append("</table>"
				+"</td>"
				+"</tr>\n"
				+"<tr>"
				+"<td>"
				+"<br/>\n"
				+"<table class='setup sortable' width='100%'>\n"
				+"<tr>"
				+"<td>\n"
				+"<input type='button' value='Test configuration' onclick='triggerTest();'/>\n"
				+"</td>\n"
				+"<td width='100%'>\n"
				+"<input id='saveButton' type='button' value='Submit' onclick='submitForm();' disabled/>\n</td>\n"
				+"</tr>\n"
				+"</table>\n"
				+"</td>"
				+"</tr>" 
				+"</table>");
		
		return sb.toString();
	}

	public boolean isEnabled() {
		return mEnabled;
	}

	/**
	 * Enabling always succeeds. Disabling first asks the server through safeToDisableLdap and
	 * applies only if the answer is true; the return value tells whether the change was applied.
	 */
	public boolean setEnabled(boolean enabled) {
		boolean safe = true;
		
		if (!enabled) {
			try {
				Object[] params = {};
				// No null check is made on mRpcClient here, unlike in the other RPC methods.
				Boolean b = (Boolean) mRpcClient.execute(rpcPrefix +"safeToDisableLdap", params);
				safe = b.booleanValue();
			} catch (XmlRpcException e) {
				// On an RPC error, safe stays true, so the disable goes through.
				e.printStackTrace();
			}	
		}
		
		if (safe)
			mEnabled = enabled;
		
		return safe;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setServerName(String serverName) {
		this.mServerName = serverName;
	}

	public int getPort() {
		return mPort;
	}

	public void setPort(int port) {
		this.mPort = port;
	}

	public String getUserName() {
		return mUserName;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	public String getPassword() {
		return mPassword;
	}

	public void setPassword(String password) {
		this.mPassword = password;
	}

	public boolean isCopyOnLogin() {
		return mCopyOnLogin;
	}

	public void setCopyOnLogin(boolean copyOnLogin) {
		this.mCopyOnLogin = copyOnLogin;
	}

	public int getDefaultRole() {
		return mDefaultRole;
	}

	/**
	 * No range check is made; getForm copes with an out-of-range index by showing no default
	 * level.
	 */
	public void setDefaultRole(int defaultRole) {
		this.mDefaultRole = defaultRole;
	}

	/**
	 * Maps a role name from the form back to its index. The first matching slot wins, and an
	 * unknown name leaves mDefaultRole unchanged.
	 */
	public void setDefaultRole(String defaultRole) {
		for (int i = 0; i < mAvailableLevels.length; i++) {
			// role indices may have gaps, leaving null entries
			if (mAvailableLevels[i] != null && mAvailableLevels[i].equals(defaultRole)) {
				mDefaultRole = i;
				break;
			}
		}
	}
	
	/**
	 * The value is returned once by getLastError and then cleared.
	 */
	public void setLastError(String lastError) {
		this.mLastError = lastError;
	}

	public String getBaseDN() {
		return mBaseDN;
	}

	public void setBaseDN(String baseDN) {
		this.mBaseDN = baseDN;
	}

	public String getUserNameAttr() {
		return mUserNameAttr;
	}

	public void setUserNameAttr(String userNameAttr) {
		this.mUserNameAttr = userNameAttr;
	}

	public String getAdditionalUserDN() {
		return mAdditionalUserDN;
	}

	public void setAdditionalUserDN(String additionalUserDN) {
		this.mAdditionalUserDN = additionalUserDN;
	}

	public String getUserObjectFilter() {
		return mUserObjectFilter;
	}

	public void setUserObjectFilter(String userObjectFilter) {
		this.mUserObjectFilter = userObjectFilter;
	}

	public String getUserEmailAttrib() {
		return mUserEmailAttrib;
	}

	public void setUserEmailAttrib(String userEmailAttrib) {
		this.mUserEmailAttrib = userEmailAttrib;
	}

	public String getAdditionalGroupDN() {
		return mAdditionalGroupDN;
	}

	public void setAdditionalGroupDN(String additionalGroupDN) {
		this.mAdditionalGroupDN = additionalGroupDN;
	}

	public String getGroupObjectFilter() {
		return mGroupObjectFilter;
	}

	public void setGroupObjectFilter(String groupObjectFilter) {
		this.mGroupObjectFilter = groupObjectFilter;
	}

	public String getGroupNameAttrib() {
		return mGroupNameAttrib;
	}

	public void setGroupNameAttrib(String groupNameAttrib) {
		this.mGroupNameAttrib = groupNameAttrib;
	}

	public String getLockedUserRoleGroup() {
		return mLockedUserRoleGroup;
	}

	public void setLockedUserRoleGroup(String lockedUserRoleGroup) {
		this.mLockedUserRoleGroup = lockedUserRoleGroup;
	}

	public String getUserRoleGroup() {
		return mUserRoleGroup;
	}

	public void setUserRoleGroup(String userRoleGroup) {
		this.mUserRoleGroup = userRoleGroup;
	}

	public String getSuperUserRoleGroup() {
		return mSuperUserRoleGroup;
	}

	public void setSuperUserRoleGroup(String superUserRoleGroup) {
		this.mSuperUserRoleGroup = superUserRoleGroup;
	}

	public int getLdapCacheTime() {
		return mLdapCacheTime;
	}

	public void setLdapCacheTime(int ldapCacheTime) {
		this.mLdapCacheTime = ldapCacheTime;
	}

	public boolean isSyncGroupMembership() {
		return mSyncGroupMembership;
	}

	public void setSyncGroupMembership(boolean syncGroupMembership) {
		this.mSyncGroupMembership = syncGroupMembership;
	}

	public String getUserPrimaryGroupAttrib() {
		return mUserPrimaryGroupAttrib;
	}

	public void setUserPrimaryGroupAttrib(String userPrimaryGroupAttrib) {
		this.mUserPrimaryGroupAttrib = userPrimaryGroupAttrib;
	}

	public String getGroupIdAttrib() {
		return mGroupIdAttrib;
	}

	public void setGroupIdAttrib(String groupIdAttrib) {
		this.mGroupIdAttrib = groupIdAttrib;
	}

	/**
	 * Despite the boolean-style name, this returns the 0 to 2 mode code that is sent to the
	 * server.
	 */
	public int isSslConnection() {
		return mSslConnection;
	}

	public void setSslConnection(int sslConnection) {
		this.mSslConnection = sslConnection;
	}
	
	/**
	 * Case-sensitive match against mSslStrings: "SSL" gives 1, while "ssl" or any other unknown
	 * label leaves the mode unchanged.
	 */
	public void setSslConnection(String sslConnection) {
		for (int i = 0; i < mSslStrings.length; i++) {
			if (mSslStrings[i].equals(sslConnection)) {
				mSslConnection = i;
				break;
			}
		}
	}

	public boolean isRequireLdap() {
		return mRequireLdap;
	}

	/**
	 * Sent to the server as "defaultRequire".
	 */
	public void setRequireLdap(boolean requireLdap) {
		this.mRequireLdap = requireLdap;
	}
}
