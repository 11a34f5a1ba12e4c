<%-- Serves the scripts of the administration pages: the /manager context has a servlet for JSPs only --%>
<%@ page contentType="text/javascript; charset=UTF-8" trimDirectiveWhitespaces="true" %>
<%
java.io.InputStream in = application.getResourceAsStream("/" + request.getParameter("name"));
if (in == null) {
	response.sendError(HttpServletResponse.SC_NOT_FOUND);
	return;
}
java.io.Reader reader = new java.io.InputStreamReader(in, "UTF-8");
char[] buffer = new char[8192];
for (int n = reader.read(buffer); n > 0; n = reader.read(buffer)) {
	out.write(buffer, 0, n);
}
reader.close();
%>
