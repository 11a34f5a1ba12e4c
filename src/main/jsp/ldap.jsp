<%@ include file="header.jspf" %>
<jsp:useBean id="ldapBackend" class="com.jalterix.fsshresourcemanager.admin.FLdapBackend" scope="session"/>
<% ldapBackend.init(rmUrl); %>
<%= ldapBackend.writeMenu() %>
<%= ldapBackend.getForm() %>
<p class="error"><%= ldapBackend.getLastError() %></p>
</body>
</html>
