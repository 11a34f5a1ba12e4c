<%-- Saves a setting of the general settings page --%>
<%@ page contentType="text/plain; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="generalBackend" class="com.jalterix.fsshresourcemanager.admin.FGeneralBackend" scope="session"/>
<%
String action = request.getParameter("action");
String value = request.getParameter("value");
boolean ok = false;
try {
	if ("jobDir".equals(action)) ok = generalBackend.setJobDir(value);
	else if ("inputServerPort".equals(action)) ok = generalBackend.setInputServerPort(Integer.parseInt(value));
	else if ("resultServerPort".equals(action)) ok = generalBackend.setResultServerPort(Integer.parseInt(value));
	else if ("transferTimeout".equals(action)) ok = generalBackend.setTransferTimeout(Integer.parseInt(value));
	else if ("outputBufferSize".equals(action)) ok = generalBackend.setOutputBufferSize(Integer.parseInt(value));
	else if ("threadPoolSize".equals(action)) ok = generalBackend.setThreadPoolSize(Integer.parseInt(value));
	else if ("deleteTempFiles".equals(action)) ok = generalBackend.setDeleteTempFiles(Boolean.parseBoolean(value));
	else if ("allowCmds".equals(action)) ok = generalBackend.setAllowArgCmds(Boolean.parseBoolean(value));
	else if ("timeZone".equals(action)) ok = generalBackend.setTimeZone(value);
} catch (NumberFormatException e) {
	ok = false;
}
// the new value, or the old one and the reason below it
out.print(ok ? value : request.getParameter("oldValue") + "\n" + generalBackend.getLastMessage());
%>
