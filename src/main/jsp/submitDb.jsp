<%-- Saves the database settings, then shows the database page with the backend's answer --%>
<%@ page contentType="text/html; charset=UTF-8" %>
<jsp:useBean id="dbBackend" class="com.jalterix.fsshresourcemanager.admin.FDatabaseBackend" scope="session"/>
<%
int timeout = 0;
try {
	timeout = Integer.parseInt(request.getParameter("timeout"));
} catch (NumberFormatException e) {
	timeout = -1;
}
dbBackend.submitForm(request.getParameter("jdbcDriver"), request.getParameter("dialect"), request.getParameter("url"), timeout,
		request.getParameter("user"), request.getParameter("pass"));
%>
<jsp:forward page="database.jsp"/>
