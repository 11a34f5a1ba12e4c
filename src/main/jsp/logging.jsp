<%@ include file="header.jspf" %>
<jsp:useBean id="logBackend" class="com.jalterix.fsshresourcemanager.admin.FLogBackend" scope="session"/>
<% logBackend.init(rmUrl); %>
<%= logBackend.writeMenu() %>
<%= logBackend.getForm() %>
</body>
</html>
