<%-- Saves a setting of the host management page --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="hostBackend" class="com.jalterix.fsshresourcemanager.admin.FHostManagementBackend" scope="session"/>
<%
String action = request.getParameter("action");
String value = request.getParameter("value");
boolean ok = false;
try {
	// the buttons and the availability check ask, and get a message or "true"/"false" back
	if ("syncNow".equals(action) || "verifyNow".equals(action)) {
		boolean done = "syncNow".equals(action) ? hostBackend.syncNow() : hostBackend.verifyNow();
		out.print(done ? "Known hosts were " + ("syncNow".equals(action) ? "synchronized" : "verified") : "Failed: " + hostBackend.getLastMessage());
		return;
	}
	if ("checkerRestartTest".equals(action)) {
		out.print(hostBackend.canReactivatePeriodicCheck());
		return;
	}
	if ("sync".equals(action)) ok = hostBackend.setSyncOnStartup(Boolean.parseBoolean(value));
	else if ("verify".equals(action)) ok = hostBackend.setVerifyOnStartup(Boolean.parseBoolean(value));
	else if ("testExe".equals(action)) ok = hostBackend.setTestExe(value);
	else if ("testArgs".equals(action)) ok = hostBackend.setTestArgs(value);
	else if ("disableStrategy".equals(action)) ok = hostBackend.setDisableStrategy(Integer.parseInt(value));
	else if ("reschedule".equals(action)) ok = hostBackend.setReschedule(Boolean.parseBoolean(value));
	else if ("periodicCheck".equals(action)) ok = hostBackend.setPeriodicCheck(Boolean.parseBoolean(value));
	else if ("checkInterval".equals(action)) ok = hostBackend.setCheckInterval(Integer.parseInt(value));
	else if ("periodicFinger".equals(action)) ok = hostBackend.setPeriodicFingerprint(Boolean.parseBoolean(value));
	else if ("mailAddress".equals(action)) ok = hostBackend.setMailAddress(value);
} catch (NumberFormatException e) {
	ok = false;
}
// the new value, or the old one and the reason below it
out.print(ok ? value : request.getParameter("oldValue") + "\n" + hostBackend.getLastMessage());
%>
