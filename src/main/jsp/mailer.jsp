<%@ include file="header.jspf" %>
<jsp:useBean id="mailerBackend" class="com.jalterix.fsshresourcemanager.admin.FMailerBackend" scope="session"/>
<% mailerBackend.init(rmUrl); %>
<%= mailerBackend.writeMenu() %>
<p class="error"><%= mailerBackend.getLastError() %></p>
<%= mailerBackend.getForm() %>
</body>
</html>
