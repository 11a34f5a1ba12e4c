<%@ include file="header.jspf" %>
<jsp:useBean id="dbBackend" class="com.jalterix.fsshresourcemanager.admin.FDatabaseBackend" scope="session"/>
<% dbBackend.init(rmUrl); %>
<%= dbBackend.writeMenu() %>
<%= dbBackend.getForm() %>
<p class="error"><%= dbBackend.getLastError() %></p>
</body>
</html>
