<%@ page trimDirectiveWhitespaces="true" %>
<jsp:useBean id="exportBackend" class="com.jalterix.fsshresourcemanager.admin.FExportBackend" scope="session"/>
<%
// the requests of the page's buttons: export (answers the download id), check and import a file of _UPDATE_FILES_
String action = request.getParameter("action");
if ("export".equals(action)) {
	out.print(exportBackend.triggerExport());
	return;
}
if ("check".equals(action)) {
	String message = exportBackend.checkUploadedFile(request.getParameter("file"));
	out.print((message.startsWith("Error: ") ? "Failed\n" : "OK\n") + (message.isEmpty() ? "The file can be imported" : message));
	return;
}
if ("import".equals(action)) {
	boolean done = exportBackend.triggerImport(request.getParameter("file"), Boolean.parseBoolean(request.getParameter("db")));
	out.print(done ? "OK\nThe configuration was imported" : "Failed\n" + exportBackend.getLastError());
	return;
}
%>
<%@ include file="header.jspf" %>
<% exportBackend.init(rmUrl); %>
<%= exportBackend.writeMenu() %>
<%= exportBackend.getForm() %>
<script>
$('file-uploader').innerHTML = "<input id='importFile' placeholder='file name in _UPDATE_FILES_'/> <input type='button' value='Check' onclick='checkImportFile()'/>";
</script>
</body>
</html>
