<%@ page trimDirectiveWhitespaces="true" import="java.io.File" %>
<jsp:useBean id="updateBackend" class="com.jalterix.fsshresourcemanager.admin.FUpdateBackend" scope="session"/>
<%
// the requests of the page: an update through the launcher, new administrator credentials (both restart the server)
String action = request.getParameter("action");
if ("hardUpdate".equals(action)) {
	// the lock is taken for a file the updater takes only
	boolean started = new File(updateBackend.getUpdatePath()).exists() && updateBackend.getUpdateLock()
			&& updateBackend.doHardUpdate(Boolean.parseBoolean(request.getParameter("dryRun")));
	out.print(started ? "OK\nThe update of " + updateBackend.getUpdatePath() + " was started" : "Failed\nThe update could not be started " + updateBackend.getErrorString());
	return;
}
if ("credentials".equals(action)) {
	String answer = updateBackend.changeAdminCredentials(request.getParameter("user"), request.getParameter("pass"));
	out.print("OK".equals(answer) ? "OK\nThe credentials were changed, the server restarts" : "Failed\n" + answer);
	return;
}
%>
<%@ include file="header.jspf" %>
<%
updateBackend.init(rmUrl);
if (request.getParameter("source") != null) {
	updateBackend.setUpdatePath(request.getParameter("source"));
}
String browse = request.getParameter("path") != null ? request.getParameter("path") : System.getProperty("catalina.home");
%>
<%= updateBackend.writeMenu() %>
<table>
<tr class="tableheader"><td colspan="2">Update</td></tr>
<tr><td>SshResourceManager version</td><td><%= updateBackend.getCurrentVersion() %></td></tr>
<tr><td>Server version</td><td><%= updateBackend.getCurrentServerVersion() %></td></tr>
<tr><td>Administration version</td><td><%= updateBackend.getCurrentManagerVersion() %></td></tr>
<tr><td>Update source</td><td>
<%
java.util.Set<String> listing = updateBackend.getDirectoryListing(browse);
String dir = updateBackend.getCurrentBrowsedPath();
%>
<b><%= dir %></b><br/>
<a href="index.jsp?path=<%= java.net.URLEncoder.encode(new File(dir).getParent() == null ? dir : new File(dir).getParent(), "UTF-8") %>">..</a><br/>
<% for (String entry : listing) {
	if (entry.startsWith(":")) { %>
<a href="index.jsp?path=<%= java.net.URLEncoder.encode(dir + File.separator + entry.substring(1), "UTF-8") %>">[<%= entry.substring(1) %>]</a><br/>
<%	} else if (entry.endsWith(".zip")) { %>
<a href="index.jsp?path=<%= java.net.URLEncoder.encode(dir, "UTF-8") %>&amp;source=<%= java.net.URLEncoder.encode(dir + File.separator + entry, "UTF-8") %>"><%= entry %></a><br/>
<%	} else { %>
<%= entry %><br/>
<%	}
} %>
</td></tr>
<tr><td>Selected</td><td><%= updateBackend.getUpdatePath() %><table><%= updateBackend.getErrorString() %></table></td></tr>
<tr><td></td><td><input type="checkbox" id="dryRun"/> dry run
<input type="button" value="Update and restart" onclick="hardUpdate();" <%= updateBackend.getUpdatePath().isEmpty() ? "disabled" : "" %>/></td></tr>
</table>
<br/>
<table>
<tr class="tableheader"><td colspan="2">Administrator credentials (the server restarts after a change)</td></tr>
<tr><td>User name</td><td><input id="adminUser"/></td></tr>
<tr><td>Password</td><td><input id="adminPass" type="password"/></td></tr>
<tr><td></td><td><input type="button" value="Change" onclick="sendPostRequest('index.jsp', showResult, 'action=credentials&amp;user=' + encodeURIComponent($F('adminUser')) + '&amp;pass=' + encodeURIComponent($F('adminPass')), true);"/></td></tr>
</table>
</body>
</html>
