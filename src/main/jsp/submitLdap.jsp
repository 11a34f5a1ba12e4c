<%-- Keeps the LDAP settings in the session until they are submitted; submits and tests them --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="ldapBackend" class="com.jalterix.fsshresourcemanager.admin.FLdapBackend" scope="session"/>
<%
String action = request.getParameter("action");
String value = request.getParameter("value");
// submit and test answer "OK" or "Failed" and the message below
if ("submit".equals(action) || "test".equals(action)) {
	boolean done = "submit".equals(action) ? ldapBackend.submitForm() : ldapBackend.testConfig();
	String message = ldapBackend.getLastError();
	if (message.isEmpty()) {
		message = ldapBackend.getLastMessage();
	}
	out.print((done ? "OK\n" : "Failed\n") + (done && message.isEmpty() ? "LDAP settings " + ("submit".equals(action) ? "saved" : "work") : message));
	return;
}
boolean ok = true;
try {
	if ("enable".equals(action)) ok = ldapBackend.setEnabled(Boolean.parseBoolean(value));
	else if ("updateServerName".equals(action)) ldapBackend.setServerName(value);
	else if ("updateServerPort".equals(action)) ldapBackend.setPort(Integer.parseInt(value));
	else if ("updateUserName".equals(action)) ldapBackend.setUserName(value);
	else if ("updatePassword".equals(action)) ldapBackend.setPassword(value);
	else if ("updateCacheTime".equals(action)) ldapBackend.setLdapCacheTime(Integer.parseInt(value));
	else if ("copy".equals(action)) ldapBackend.setCopyOnLogin(Boolean.parseBoolean(value));
	else if ("setDefaultLevel".equals(action)) ldapBackend.setDefaultRole(value);
	else if ("require".equals(action)) ldapBackend.setRequireLdap(Boolean.parseBoolean(value));
	else if ("sync".equals(action)) ldapBackend.setSyncGroupMembership(Boolean.parseBoolean(value));
	else if ("sslConn".equals(action)) ldapBackend.setSslConnection(value);
	else if ("setBaseDN".equals(action)) ldapBackend.setBaseDN(value);
	else if ("setUserNameAttrib".equals(action)) ldapBackend.setUserNameAttr(value);
	else if ("setUserDN".equals(action)) ldapBackend.setAdditionalUserDN(value);
	else if ("setUserObjectFilter".equals(action)) ldapBackend.setUserObjectFilter(value);
	else if ("setUserPrimaryGroupAttrib".equals(action)) ldapBackend.setUserPrimaryGroupAttrib(value);
	else if ("setUserEmailAttrib".equals(action)) ldapBackend.setUserEmailAttrib(value);
	else if ("setGroupNameAttrib".equals(action)) ldapBackend.setGroupNameAttrib(value);
	else if ("setGroupDN".equals(action)) ldapBackend.setAdditionalGroupDN(value);
	else if ("setGroupObjectFilter".equals(action)) ldapBackend.setGroupObjectFilter(value);
	else if ("setGroupIdAttrib".equals(action)) ldapBackend.setGroupIdAttrib(value);
	else if ("setLockedUserRoleGroup".equals(action)) ldapBackend.setLockedUserRoleGroup(value);
	else if ("setUserRoleGroup".equals(action)) ldapBackend.setUserRoleGroup(value);
	else if ("setSuperUserRoleGroup".equals(action)) ldapBackend.setSuperUserRoleGroup(value);
	else ok = false;
} catch (NumberFormatException e) {
	ok = false;
}
// the new value, or the old one and the reason below it
out.print(ok ? value : request.getParameter("oldValue") + "\n" + ldapBackend.getLastError());
%>
