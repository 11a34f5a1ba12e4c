<%-- Saves a setting of the logging page --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="logBackend" class="com.jalterix.fsshresourcemanager.admin.FLogBackend" scope="session"/>
<%
String action = request.getParameter("action");
String value = request.getParameter("value");
boolean ok = false;
try {
	if ("consoleOn".equals(action)) ok = logBackend.setConsoleLogging(Boolean.parseBoolean(value));
	else if ("consoleLevel".equals(action)) ok = logBackend.setConsoleLogLevel(value);
	else if ("fileLevel".equals(action)) ok = logBackend.setFileLogLevel(value);
	else if ("maxBackups".equals(action)) ok = logBackend.setMaxBackups(Integer.parseInt(value));
	else if ("maxSize".equals(action)) ok = logBackend.setMaxFileSize(Integer.parseInt(value));
} catch (NumberFormatException e) {
	ok = false;
}
// the new value, or the old one and the reason below it
out.print(ok ? value : request.getParameter("oldValue") + "\n" + logBackend.getLastMessage());
%>
