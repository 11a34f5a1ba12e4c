<%@ include file="header.jspf" %>
<jsp:useBean id="hostBackend" class="com.jalterix.fsshresourcemanager.admin.FHostManagementBackend" scope="session"/>
<% hostBackend.init(rmUrl); %>
<%= hostBackend.writeMenu() %>
<%= hostBackend.getForm() %>
</body>
</html>
