/*
 * Authenticates users against an LDAP directory using one configuration loaded through Hibernate,
 * and creates or updates local users from what the directory returns. isAuthorized first checks an
 * in-memory cache of recent logins. On a miss, checkLdapAuthentication opens a connection through
 * establishConnection, binds with the user's DN and password, and then either creates a new local
 * user or refreshes an existing user's role through updateGroupMapping. isValid tests the
 * configuration against the server, and it is the only place mGroupMappingValid becomes true, so
 * new users receive mapped roles only after isValid succeeded on this instance. mConfig must be
 * set before any method that encrypts or decrypts a password.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.FSshResourceManagerConfiguration;
import com.jalterix.fsshresourcemanager.utils.FDBObject;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.BindResult;
import com.unboundid.ldap.sdk.ExtendedResult;
import com.unboundid.ldap.sdk.Filter;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPSearchException;
import com.unboundid.ldap.sdk.RDN;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchScope;
import com.unboundid.ldap.sdk.SimpleBindRequest;
import com.unboundid.ldap.sdk.extensions.StartTLSExtendedRequest;
import com.unboundid.util.ssl.SSLUtil;

import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.hibernate.Session;

/**
 * toMap and the map constructor use the same keys, so a configuration can travel through a map and
 * back.
 */
public class FLdapAuthenticator extends FDBObject {
  /**
   * Values of mSslConnection handled by establishConnection; any other value falls through to an
   * unencrypted connection.
   */
  private static final int UNENCRYPTED = 0;
  private static final int SSL = 1;
  private static final int STARTTLS = 2;

  /**
   * Loads the stored configuration in its own transaction. Returns null when the transaction
   * cannot start, when no session is available, or when no row exists; with several rows it warns
   * and returns the first. A failed commit is only logged, and the loaded list is still used.
   * mConfig is not set here, so call setRMConfig on the result before authenticating.
   */
  public static FLdapAuthenticator getLdapAuthenticator() throws Exception {
    if (!FHibernateUtil.instance().startTransaction()) {
      FLogger.error("A database error occured", FLdapAuthenticator.class);
      return null;
    }

    // The transaction is already open at this point, so it is rolled back before returning null.
    Session session = FHibernateUtil.instance().getSession();
    if (session == null) {
      FLogger.error(
          "A database error occured could not create session", FLdapAuthenticator.class);
      FHibernateUtil.instance().rollBack();
      return null;
    }

    // Fetches every row of this mapped entity; the raw list is assigned to the typed list without
    // a check.
    List<FLdapAuthenticator> list = session.createQuery("from FLdapAuthenticator").list();

    if (!FHibernateUtil.instance().commit()) {
      FLogger.error("A database error occured", FLdapAuthenticator.class);
    }
    if (list.size() > 1) {
      FLogger.warn(
          "More than one ldap configuration found in database, using the first one",
          FLdapAuthenticator.class);
    }

    if (list.size() == 0) {
      return null;
    }

    return list.get(0);
  }

  /**
   * Cache entry for one successful login: the encrypted password plus the login time in epoch
   * milliseconds. As an inner class it uses mConfig of the enclosing authenticator.
   */
  class FLoginPair {
    private String mLoginPassword;
    private long mLoginTime;

    public FLoginPair(String password) {
      mLoginPassword = mConfig.getRSA().encrypt(password);
      // isAuthorized adds mLdapCacheTime seconds to this timestamp to get the expiry.
      mLoginTime = new Date().getTime();
    }

    /**
     * Both sides are decrypted before comparing, so the incoming value must be in the same
     * encrypted form that checkLdapAuthentication receives; two different ciphertexts of one
     * password still match.
     */
    public boolean passwordMatch(String password) {
      return mConfig.getRSA().decrypt(password).equals(mConfig.getRSA().decrypt(mLoginPassword));
    }

    public long getLastLogin() {
      return mLoginTime;
    }
  }

  public FLdapAuthenticator() {
  }

  /**
   * Builds a configuration from a map with the keys toMap writes, casting each value directly. A
   * missing key for a Boolean or Integer field yields null, which throws NullPointerException on
   * unboxing; a value of the wrong type throws ClassCastException.
   */
  public FLdapAuthenticator(FSshResourceManagerConfiguration config, Map<String, Object> map) {
    this();
    mConfig = config;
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
    // The key is userPrimaryGroupAttr, matching toMap, not the field's own spelling.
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
    // The defaultRequire key feeds mRequireLdapByDefault, which createNewUserFromLdap applies to
    // each new user.
    mRequireLdapByDefault = (Boolean) map.get("defaultRequire");
  }

  /**
   * Returns true when the user has a cache entry with a matching password that is not older than
   * mLdapCacheTime seconds; otherwise it asks the LDAP server. A cache time of zero or less turns
   * off both the lookup and the storing. newUser is passed on, so a successful bind can also
   * create the local user.
   */
  public boolean isAuthorized(String user, String password, boolean newUser) {
    if (mLdapCacheTime > 0 && mCachedLogins.containsKey(user)) {
      FLoginPair data = mCachedLogins.get(user);
      long curTime = new Date().getTime();
      // Example: with mLdapCacheTime 3600 and a last login at 1,000,000 ms, the entry is valid
      // until 1,000,000 + 3,600,000 = 4,600,000 ms. Widening to long before multiplying keeps
      // large cache times from overflowing int.
      long timeout = mLdapCacheTime;
      timeout *= 1000;
      timeout += data.getLastLogin();
      // An expired entry or a wrong password both fall through: the entry is dropped and the
      // server is asked again, so a changed password works as soon as the server accepts it.
      if (timeout >= curTime && data.passwordMatch(password)) {
        return true;
      }

      // cache info not valid anymore
      mCachedLogins.remove(user);
    }

    // query the ldap server for some information
    if (checkLdapAuthentication(user, password, newUser)) {
      // Only successful logins are cached, so failed attempts always reach the server.
      if (mLdapCacheTime > 0) {
        mCachedLogins.put(user, new FLoginPair(password));
      }
      return true;
    }

    return false;
  }

  /**
   * Returns true only when the simple bind returns SUCCESS. The password arrives encrypted and is
   * decrypted with mConfig's RSA object. After a successful bind, a new user is copied from LDAP
   * (the result of createNewUserFromLdap is ignored), or, when mSyncGroupMembership is set, an
   * existing user gets their role refreshed. Once opened, the connection is closed on every return
   * path.
   */
  private boolean checkLdapAuthentication(String user, String password, boolean newUser) {
    // LDAP login works like this:
    // 1. Connect to ldap server
    // 2. Bind to server with credentials from the web form
    // 3. On success either copy a new user from ldap or, if group sync is
    // enabled, update the role of the existing user from its primary group:
    // a. Lock user level group is mapped on "Locked user" role
    // b. User level group is mapped on "User" role
    // c. Super user group is mapped on "Super user" role
    // d. New users without a mapped group get mDefaultRole
    // 4. Disconnect
    LDAPConnection conn = establishConnection();
    // establishConnection has already stored the reason in mLastErrorMessage.
    if (conn == null) {
      return false;
    }

    String pass = mConfig.getRSA().decrypt(password);
    // A null result from decrypt also rejects the login here.
    if (pass == null || pass.isEmpty()) {
      // a simple bind with a DN and an empty password is an unauthenticated bind
      conn.close();
      return false;
    }
    // The bind DN is built from configuration, not searched for. For user alice with the defaults
    // and base dc=example,dc=org it is uid=alice,ou=people,dc=example,dc=org; RDN formats the
    // attribute-value pair with any escaping the name needs.
    String dn = new RDN(mUserNameAttr, user).toString() + "," + mAdditionalUserDN + "," + mBaseDN;

    // bind to ldap server using credentials from the web form
    SimpleBindRequest br = new SimpleBindRequest(dn, pass);

    boolean success = false;
    try {
      // Both the exception path and the returned result code are checked, so a non-success result
      // that does not throw still fails the login.
      BindResult bindResult = conn.bind(br);
      success = bindResult.getResultCode().intValue() == ResultCode.SUCCESS_INT_VALUE;
    } catch (LDAPException e) {
      FLogger.warn("LDAP login failed for user dn: " + dn + ". Error: " + e.getExceptionMessage(),
          getClass());
      conn.close();
      return false;
    }

    if (success) {
      if (newUser) {
        createNewUserFromLdap(conn, user, pass);
      } else if (mSyncGroupMembership) {
        // we need to check for updates of the groups here
        FUser fUser = FUser.getUserByName(user);
        // The user is saved only when a mapped group set the role; an unmapped or missing group
        // leaves the stored role untouched.
        if (updateGroupMapping(conn, user, fUser)) {
          fUser.save();
        }
      }
    }

    conn.close();

    return success;
  }

  /**
   * Creates and saves a local user for an LDAP account that has just bound, reusing the bound
   * connection for its searches. The stored password is the decrypted one, encrypted again with
   * mConfig's RSA object. A failed email lookup is logged but does not stop creation; the return
   * value is that of save.
   */
  private boolean createNewUserFromLdap(LDAPConnection conn, String user, String pass) {
    FLogger.info("Copying new user " + user + " from LDAP", getClass());

    FUser newUser = new FUser();
    newUser.setName(user);
    newUser.setPassword(mConfig.getRSA().encrypt(pass));
    newUser.setRequireLdapAuth(mRequireLdapByDefault);

    if (mUserEmailAttrib != null && !mUserEmailAttrib.isEmpty()) {
      SearchResult sResult = null;
      // Filter.encodeValue escapes filter-special characters in the user name, so a name such as
      // a*b is matched literally instead of as a wildcard.
      String filterString = getUserFilterString(Filter.encodeValue(user));
      boolean emailSet = false;
      try {
        sResult =
            conn.search(mAdditionalUserDN + "," + mBaseDN, SearchScope.SUB, filterString);
      } catch (LDAPSearchException e) {
        FLogger.debugStackTrace(e, getClass());
      }

      if (sResult != null) {
        int userCount = sResult.getSearchEntries().size();
        // Zero or several matches leave the email unset, because the account cannot be picked out
        // uniquely.
        if (userCount == 1) {
          SearchResultEntry ldapUser = sResult.getSearchEntries().get(0);
          Attribute email = ldapUser.getAttribute(mUserEmailAttrib);

          if (email != null) {
            newUser.setEmail(email.getValue());
            emailSet = true;
          }
        }
      }

      if (!emailSet) {
        FLogger.error(
            "Failed to determine user " + user + "'s email address: " + filterString, getClass());
      }
    }

    // mGroupMappingValid is set only by isValid, so without an earlier successful isValid every
    // new user gets mDefaultRole.
    if (!mGroupMappingValid) {
      newUser.setRole(mDefaultRole);
    } else if (!updateGroupMapping(conn, user, newUser)) {
      FLogger.warn("Failed to apply group mapping for user " + user + ". Using default level.",
          getClass());
      newUser.setRole(mDefaultRole);
    }

    return newUser.save();
  }

  /**
   * Sets fUser's role from its primary group in two searches. First it finds the user entry and
   * reads mUserPrimaryGroupAttrib; then it finds the group whose mGroupIdAttrib equals that value
   * and compares its mGroupNameAttrib with the three configured role group names. Returns true
   * only on a match. The role is changed on the object but not saved here.
   */
  private boolean updateGroupMapping(LDAPConnection conn, String user, FUser fUser) {
    if (fUser == null) {
      return false;
    }

    String filterString = getUserFilterString(Filter.encodeValue(user));
    boolean groupSet = false;

    SearchResult sResult = null;
    try {
      sResult =
          conn.search(mAdditionalUserDN + "," + mBaseDN, SearchScope.SUB, filterString);
    } catch (LDAPSearchException e) {
      FLogger.debugStackTrace(e, getClass());
    }

    // An empty string means no group id was found and skips the second search.
    String groupId = "";
    if (sResult != null) {
      int userCount = sResult.getSearchEntries().size();
      if (userCount == 1) {
        SearchResultEntry ldapUser = sResult.getSearchEntries().get(0);
        Attribute gid = ldapUser.getAttribute(mUserPrimaryGroupAttrib);

        if (gid != null) {
          groupId = gid.getValue();
        }
      }
    }

    if (!groupId.isEmpty()) {
      // now query ldap again for the users group
      String groupFilter = "(" + mGroupIdAttrib + "=" + groupId + ")";
      if (mGroupObjectFilter != null && !mGroupObjectFilter.isEmpty()) {
        groupFilter = "(&" + groupFilter + mGroupObjectFilter + ")";
      }

      sResult = null;
      try {
        sResult =
            conn.search(mAdditionalGroupDN + "," + mBaseDN, SearchScope.SUB, groupFilter);
      } catch (LDAPSearchException e) {
        FLogger.debugStackTrace(e, getClass());
      }

      if (sResult != null) {
        int groupCount = sResult.getSearchEntries().size();
        // As with the user search, only a unique match is used.
        if (groupCount == 1) {
          SearchResultEntry ldapGroup = sResult.getSearchEntries().get(0);
          Attribute gname = ldapGroup.getAttribute(mGroupNameAttrib);

          if (gname != null) {
            String groupName = gname.getValue();
            // Names are compared in the order locked user, user, super user using case-sensitive
            // equals; if two configured names are equal, the first one wins.
            if (groupName.equals(mLockedUserRoleGroup)) {
              fUser.setRole(FUserRole.LockedUser.toInt());
              groupSet = true;
            } else if (groupName.equals(mUserRoleGroup)) {
              fUser.setRole(FUserRole.User.toInt());
              groupSet = true;
            } else if (groupName.equals(mSuperUserRoleGroup)) {
              fUser.setRole(FUserRole.SuperUser.toInt());
              groupSet = true;
            } else {
              FLogger.warn("Found primary group: " + groupName + " for user " + user
                  + " for which no mapping applies.", getClass());
            }
          }
        }
      }
    }

    return groupSet;
  }

  /**
   * Puts a name match in an AND with mUserObjectFilter when that filter is set. With the defaults
   * and alice this gives (&(uid=alice)(objectclass=posixAccount)). Callers pass an already escaped
   * value, or * for a presence match as isValid does.
   */
  private String getUserFilterString(String user) {
    String filterString = "(" + mUserNameAttr + "=" + user + ")";

    if (mUserObjectFilter != null && !mUserObjectFilter.isEmpty()) {
      filterString = "(&" + filterString + mUserObjectFilter + ")";
    }

    return filterString;
  }

  /**
   * Besides the map constructor, this is where mConfig gets set; objects loaded by
   * getLdapAuthenticator need it.
   */
  public void setRMConfig(FSshResourceManagerConfiguration config) {
    mConfig = config;
  }

  public boolean isValid() {
    // LdapAuthenticator is valid if we can connect to the ldap server, bind
    // with the username and password provided (or anonymously) and find at
    // least one user for the user object filter provided. If
    // userPrimaryGroupAttrib or userEmailAttrib is provided that attribute
    // must be available on the first found user object. If groupNameAttrib,
    // groupIdAttrib or all of the role groups (lockedUserRoleGroup,
    // userRoleGroup, superUserRoleGroup) are empty no group mapping will
    // take place

    LDAPConnection conn = establishConnection();
    if (conn == null) {
      return false;
    }

    SimpleBindRequest br = null;
    String login = "";

    // With no service user configured, an anonymous bind is used. Otherwise the DN is joined by
    // plain concatenation, for example uid=reader,ou=people,dc=example,dc=org, and the stored
    // password is decrypted.
    if (mUserName == null || mUserName.isEmpty()) {
      br = new SimpleBindRequest();
    } else {
      login = mUserNameAttr + "=" + mUserName + ",";

      login += mAdditionalUserDN + ",";
      login += mBaseDN;
      String pass = mConfig.getRSA().decrypt(mPassword);

      br = new SimpleBindRequest(login, pass);
    }

    BindResult result = null;
    try {
      result = conn.bind(br);
    } catch (LDAPException e) {
      e.printStackTrace();
      conn.close();
      mLastErrorMessage = "Failed to bind to server: " + e.getMessage();
      return false;
    }

    // A non-success result is recorded with its numeric code, code name and the server's
    // diagnostic message.
    if (result.getResultCode().intValue() != ResultCode.SUCCESS_INT_VALUE) {
      mLastErrorMessage = "Bind error: [" + result.getResultCode().intValue() + "] "
          + result.getResultCode().getName() + ": " + result.getDiagnosticMessage();
      conn.close();
      return false;
    }

    SearchResult sResult = null;
    // The value * matches any entry that has the user name attribute, so this checks that the
    // attribute and the object filter together select at least one user.
    String filterString = getUserFilterString("*");
    try {
      sResult =
          conn.search(mAdditionalUserDN + "," + mBaseDN, SearchScope.SUB, filterString);
    } catch (LDAPSearchException e) {
      e.printStackTrace();
      conn.close();
      mLastErrorMessage = "Exception searching for users with filter string: " + filterString + ". "
          + e.getMessage();
      return false;
    }

    int userCount = sResult.getSearchEntries().size();
    if (userCount <= 0) {
      mLastErrorMessage =
          "User name attribute or user object filter invalid. Search with filterString: "
              + filterString + " returned 0 users";
      conn.close();
      return false;
    }

    // Only the first returned user is checked for the optional attributes; the others are not
    // inspected.
    SearchResultEntry user = sResult.getSearchEntries().get(0);

    if (mUserPrimaryGroupAttrib != null && !mUserPrimaryGroupAttrib.isEmpty()) {
      Attribute primGroup = user.getAttribute(mUserPrimaryGroupAttrib);
      if (primGroup == null) {
        mLastErrorMessage = "Primary group attribute is not valid";
        conn.close();
        return false;
      }
    }

    if (mUserEmailAttrib != null && !mUserEmailAttrib.isEmpty()) {
      Attribute email = user.getAttribute(mUserEmailAttrib);
      if (email == null) {
        mLastErrorMessage = "Email attribute not valid";
        conn.close();
        return false;
      }
    }

    // Reset here, so reaching this point clears any earlier success; an early return above leaves
    // the previous value in place.
    mGroupMappingValid = false;
    // Mapping is disabled when the group name attribute or the group id attribute is empty, or
    // when all three role group names are empty. Because && binds tighter than ||, the three role
    // checks form one term.
    if (mGroupNameAttrib == null || mGroupNameAttrib.isEmpty() || mGroupIdAttrib == null
        || mGroupIdAttrib.isEmpty()
        || (mLockedUserRoleGroup == null || mLockedUserRoleGroup.isEmpty())
            && (mUserRoleGroup == null || mUserRoleGroup.isEmpty())
            && (mSuperUserRoleGroup == null || mSuperUserRoleGroup.isEmpty())) {
      // do nothing, group mapping is disabled
    } else {
      // find groups
      sResult = null;
      // Builds an OR over the configured role names. For example, with user group staff and super
      // user group admins it gives (|(cn=staff)(cn=admins)), then ANDs in the group object filter.
      // At least one term exists, because the branch above excludes the case where all names are
      // empty.
      filterString = "(|";

      if (mLockedUserRoleGroup != null && !mLockedUserRoleGroup.isEmpty()) {
        filterString += "(" + mGroupNameAttrib + "=" + mLockedUserRoleGroup + ")";
      }
      if (mUserRoleGroup != null && !mUserRoleGroup.isEmpty()) {
        filterString += "(" + mGroupNameAttrib + "=" + mUserRoleGroup + ")";
      }
      if (mSuperUserRoleGroup != null && !mSuperUserRoleGroup.isEmpty()) {
        filterString += "(" + mGroupNameAttrib + "=" + mSuperUserRoleGroup + ")";
      }
      filterString += ")";

      if (mGroupObjectFilter != null && !mGroupObjectFilter.isEmpty()) {
        filterString = "(&" + filterString + mGroupObjectFilter + ")";
      }

      try {
        sResult =
            conn.search(mAdditionalGroupDN + "," + mBaseDN, SearchScope.SUB, filterString);
      } catch (LDAPSearchException e) {
        e.printStackTrace();
        conn.close();
        mLastErrorMessage = "Exception searching for groups with filter string: " + filterString
            + ". " + e.getMessage();
        return false;
      }

      // At least one configured group must exist; only the first one found is checked for the id
      // attribute.
      int groupCount = sResult.getSearchEntries().size();
      if (groupCount <= 0) {
        mLastErrorMessage =
            "Group name attribute or group object filter or group mappings invalid. "
                + "Search with filterString: " + filterString + " returned 0 groups";
        conn.close();
        return false;
      }

      SearchResultEntry group = sResult.getSearchEntries().get(0);
      Attribute gid = group.getAttribute(mGroupIdAttrib);
      if (gid == null) {
        mLastErrorMessage = "Primary group attribute is not valid";
        conn.close();
        return false;
      }

      mGroupMappingValid = true;
    }

    conn.close();
    return true;
  }

  /**
   * Opens a connection according to mSslConnection. SSL wraps the socket from the start; STARTTLS
   * connects plainly and then upgrades with the StartTLS extended operation; anything else stays
   * unencrypted. On failure it sets mLastErrorMessage and returns null, so callers only need a
   * null check.
   */
  private LDAPConnection establishConnection() {
    LDAPConnection conn = null;

    try {
      switch (mSslConnection) {
        case SSL:
          SSLUtil sslUtil = new SSLUtil();
          SSLSocketFactory socketFactory = sslUtil.createSSLSocketFactory();
          conn = new LDAPConnection(socketFactory, mServerName, mPort);
          break;

        case STARTTLS:
          conn = new LDAPConnection(mServerName, mPort);
          // This reuses the sslUtil variable declared in the SSL case, since all cases of a Java
          // switch share one scope.
          sslUtil = new SSLUtil();
          SSLContext sslContext = sslUtil.createSSLContext();
          ExtendedResult extendedResult =
              conn.processExtendedOperation(new StartTLSExtendedRequest(sslContext));
          // A refused upgrade closes the connection and returns null rather than going on
          // unencrypted.
          if (extendedResult.getResultCode() != ResultCode.SUCCESS) {
            conn.close();
            mLastErrorMessage =
                "Failed to establish StartTLS connection: " + extendedResult.getDiagnosticMessage();
            return null;
          }
          break;

        case UNENCRYPTED:
        default:
          conn = new LDAPConnection(mServerName, mPort);
          break;
      }
    } catch (LDAPException e) {
      e.printStackTrace();
      mLastErrorMessage = "Failed to connect to server: " + e.getMessage();
      return null;
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
      mLastErrorMessage = "Failed to establish secure connection to server: " + e.getMessage();
      return null;
    }

    return conn;
  }

  public String getLastError() {
    return mLastErrorMessage;
  }

  /**
   * Keys mirror the map constructor, including userPrimaryGroupAttr and defaultRequire; mPassword
   * is written in its stored form.
   */
  @Override
  public Map<String, Object> toMap() {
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
    map.put("sslConnection", mSslConnection);
    map.put("defaultRequire", mRequireLdapByDefault);

    return map;
  }

  public String getServerName() {
    return mServerName;
  }

  public void setServerName(String serverName) {
    mServerName = serverName;
  }

  public int getPort() {
    return mPort;
  }

  public void setPort(int port) {
    mPort = port;
  }

  public String getUserName() {
    return mUserName;
  }

  public void setUserName(String userName) {
    mUserName = userName;
  }

  /**
   * With mConfig set, this returns mPassword passed through encrypt; without it, the stored value
   * is returned unchanged.
   */
  public String getPassword() {
    if (mConfig != null) {
      return mConfig.getRSA().encrypt(mPassword);
    }

    return mPassword;
  }

  /**
   * Encrypts when mConfig is available and stores the value as given otherwise, so the stored form
   * depends on whether setRMConfig ran first.
   */
  public void setPassword(String password) {
    if (mConfig != null) {
      mPassword = mConfig.getRSA().encrypt(password);
    } else {
      mPassword = password;
    }
  }

  public boolean isCopyOnLogin() {
    return mCopyOnLogin;
  }

  public void setCopyOnLogin(boolean copyOnLogin) {
    mCopyOnLogin = copyOnLogin;
  }

  public int getDefaultRole() {
    return mDefaultRole;
  }

  public void setDefaultRole(int defaultRole) {
    mDefaultRole = defaultRole;
  }

  public String getBaseDN() {
    return mBaseDN;
  }

  public void setBaseDN(String baseDN) {
    mBaseDN = baseDN;
  }

  public String getUserNameAttr() {
    return mUserNameAttr;
  }

  public void setUserNameAttr(String userNameAttr) {
    mUserNameAttr = userNameAttr;
  }

  public String getAdditionalUserDN() {
    return mAdditionalUserDN;
  }

  public void setAdditionalUserDN(String additionalUserDN) {
    mAdditionalUserDN = additionalUserDN;
  }

  public String getUserObjectFilter() {
    return mUserObjectFilter;
  }

  public void setUserObjectFilter(String userObjectFilter) {
    mUserObjectFilter = userObjectFilter;
  }

  public String getUserEmailAttrib() {
    return mUserEmailAttrib;
  }

  public void setUserEmailAttrib(String userEmailAttrib) {
    mUserEmailAttrib = userEmailAttrib;
  }

  public String getAdditionalGroupDN() {
    return mAdditionalGroupDN;
  }

  public void setAdditionalGroupDN(String additionalGroupDN) {
    mAdditionalGroupDN = additionalGroupDN;
  }

  public String getGroupObjectFilter() {
    return mGroupObjectFilter;
  }

  public void setGroupObjectFilter(String groupObjectFilter) {
    mGroupObjectFilter = groupObjectFilter;
  }

  public String getGroupNameAttrib() {
    return mGroupNameAttrib;
  }

  public void setGroupNameAttrib(String groupNameAttrib) {
    mGroupNameAttrib = groupNameAttrib;
  }

  public String getLockedUserRoleGroup() {
    return mLockedUserRoleGroup;
  }

  public void setLockedUserRoleGroup(String lockedUserRoleGroup) {
    mLockedUserRoleGroup = lockedUserRoleGroup;
  }

  public String getUserRoleGroup() {
    return mUserRoleGroup;
  }

  public void setUserRoleGroup(String userRoleGroup) {
    mUserRoleGroup = userRoleGroup;
  }

  public String getSuperUserRoleGroup() {
    return mSuperUserRoleGroup;
  }

  public void setSuperUserRoleGroup(String superUserRoleGroup) {
    mSuperUserRoleGroup = superUserRoleGroup;
  }

  public int getLdapCacheTime() {
    return mLdapCacheTime;
  }

  public void setLdapCacheTime(int ldapCacheTime) {
    mLdapCacheTime = ldapCacheTime;
  }

  public boolean isSyncGroupMembership() {
    return mSyncGroupMembership;
  }

  public void setSyncGroupMembership(boolean syncGroupMembership) {
    mSyncGroupMembership = syncGroupMembership;
  }

  public String getUserPrimaryGroupAttrib() {
    return mUserPrimaryGroupAttrib;
  }

  public void setUserPrimaryGroupAttrib(String userPrimaryGroupAttrib) {
    mUserPrimaryGroupAttrib = userPrimaryGroupAttrib;
  }

  public String getGroupIdAttrib() {
    return mGroupIdAttrib;
  }

  public void setGroupIdAttrib(String groupIdAttrib) {
    mGroupIdAttrib = groupIdAttrib;
  }

  public boolean isEnabled() {
    return mEnabled;
  }

  public void setEnabled(boolean enabled) {
    mEnabled = enabled;
  }

  private int getId() {
    return mId;
  }

  private void setId(int id) {
    mId = id;
  }

  public int getSslConnection() {
    return mSslConnection;
  }

  /**
   * A null from the store maps to UNENCRYPTED instead of failing on unboxing.
   */
  public void setSslConnection(Integer sslConnection) {
    if (sslConnection != null) {
      mSslConnection = sslConnection;
    } else {
      mSslConnection = UNENCRYPTED;
    }
  }

  boolean isRequireLdapByDefault() {
    return mRequireLdapByDefault;
  }

  /**
   * Null maps to false, the same as the field default.
   */
  void setRequireLdapByDefault(Boolean requireLdapByDefault) {
    if (requireLdapByDefault == null) {
      mRequireLdapByDefault = false;
      return;
    }

    mRequireLdapByDefault = requireLdapByDefault.booleanValue();
  }

  private int mId;
  private boolean mEnabled = false;
  private String mServerName = "";
  /**
   * 389 is the standard LDAP port and is used as is for every connection mode unless changed.
   */
  private int mPort = 389;

  private String mUserName = "";
  private String mPassword = "";
  private boolean mCopyOnLogin = true;
  /**
   * Role given to new users when group mapping is off or finds no matching group.
   */
  private int mDefaultRole = 1;

  private String mBaseDN = "";
  private String mUserNameAttr = "uid";
  private String mAdditionalUserDN = "ou=people";
  private String mUserObjectFilter = "(objectclass=posixAccount)";
  private String mUserEmailAttrib = "mail"; // attribute of user that holds
  // email
  private String mUserPrimaryGroupAttrib = "gidNumber";

  private String mAdditionalGroupDN = "ou=groups";
  private String mGroupObjectFilter = "(objectclass=posixGroup)";
  private String mGroupNameAttrib = "cn";
  private String mGroupIdAttrib = "gidNumber";
  private String mLockedUserRoleGroup = "";
  private String mUserRoleGroup = "";
  private String mSuperUserRoleGroup = "";

  /**
   * Login cache lifetime in seconds; zero or less turns off caching in isAuthorized.
   */
  private int mLdapCacheTime = 3600;
  /**
   * When set, existing users have their role refreshed on each login that reaches the server;
   * cache hits skip this.
   */
  private boolean mSyncGroupMembership = false;
  private int mSslConnection = UNENCRYPTED;
  private boolean mRequireLdapByDefault = false;

  /**
   * Set only by isValid and read by createNewUserFromLdap.
   */
  private boolean mGroupMappingValid = false;
  /**
   * Last failure from isValid or establishConnection; it is not cleared on success.
   */
  private String mLastErrorMessage = "";
  FSshResourceManagerConfiguration mConfig = null;
  /**
   * Keyed by user name in an unsynchronized HashMap; an entry is removed only when a lookup finds
   * it expired or its password mismatched.
   */
  private Map<String, FLoginPair> mCachedLogins = new HashMap<String, FLoginPair>();
}
