<%-- Saves the mailer form and shows the mailer page again; action=testMailNow sends a test mail --%>
<%@ page contentType="text/html; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<jsp:useBean id="mailerBackend" class="com.jalterix.fsshresourcemanager.admin.FMailerBackend" scope="session"/>
<%
if ("testMailNow".equals(request.getParameter("action"))) {
	boolean sent = mailerBackend.sendTestMailNow();
	String message = mailerBackend.getLastError();
	out.print(sent ? "Test mail sent. " + message : "Failed to send the test mail: " + message);
	return;
}
int port = 0;
try {
	port = Integer.parseInt(request.getParameter("smtpPort"));
} catch (NumberFormatException e) {
	port = -1;
}
mailerBackend.submitForm(request.getParameter("smtpEnable") != null, request.getParameter("smtpServer"), port,
		request.getParameter("smtpUser"), request.getParameter("smtpPass"), request.getParameter("smtpFrom"),
		request.getParameter("smtpTo"), true, request.getParameter("testMail") != null,
		request.getParameter("smtpDebug") != null, request.getParameter("smtpMode"));
%>
<jsp:forward page="mailer.jsp"/>
