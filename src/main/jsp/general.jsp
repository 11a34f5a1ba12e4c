<%@ include file="header.jspf" %>
<jsp:useBean id="generalBackend" class="com.jalterix.fsshresourcemanager.admin.FGeneralBackend" scope="session"/>
<% generalBackend.init(rmUrl); %>
<%= generalBackend.writeMenu() %>
<%= generalBackend.getForm() %>
</body>
</html>
