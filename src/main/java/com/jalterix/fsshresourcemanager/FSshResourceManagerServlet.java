package com.jalterix.fsshresourcemanager;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.XmlRpcServlet;

/**
 * The XML-RPC endpoint of the resource manager: creates the one FSshResourceManagerState,
 * serves "sshResourceManager" and "sshResourceManager.Admin" and, on GET, the export
 * download and the report server pages.
 */
public class FSshResourceManagerServlet extends XmlRpcServlet {

	private static final long serialVersionUID = 1L;

	private static final String LOGIN_COOKIE = "sshrmLogin";

	private static FSshResourceManagerServlet sInstance = null;

	private static final ThreadLocal<HttpServletRequest> sRequest = new ThreadLocal<HttpServletRequest>();

	private static final ThreadLocal<HttpServletResponse> sResponse = new ThreadLocal<HttpServletResponse>();

	private FSshResourceManagerState mState;
	/** tears the state down when the server ends, also when the JVM is ended (Ctrl-C) */
	private FShutdownThread mShutdown;

	private String mCurrentExportUuid = null;

	public static FSshResourceManagerServlet instance() {
		return sInstance;
	}

	/**
	 * @return the address of the client of the request being served, or "" outside a request
	 */
	public static String getClientIpAddress() {
		HttpServletRequest request = sRequest.get();
		return request == null ? "" : request.getRemoteAddr();
	}

	/**
	 * @return the host name of the client of the request being served, or "" outside a request
	 */
	public static String getClientHostName() {
		HttpServletRequest request = sRequest.get();
		return request == null ? "" : request.getRemoteHost();
	}

	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			// Only the exact text "true" resets the RSA passphrase; unset or any other value keeps
			// it.
			mState = new FSshResourceManagerState("true".equals(System.getProperty("fsshrm.resetRSAPassphrase")));
		} catch (FInitalizeException e) {
			FLogger.error("Failed to initialize the SshResourceManager: " + e.getMessage(), getClass());
			// Failing here ends init before the shutdown hook and sInstance are set.
			throw new ServletException(e.getMessage(), e);
		}
		if ("true".equals(System.getProperty("fsshrm.cleanUp"))) {
			mState.cleanUp();
		}
		mShutdown = new FShutdownThread(mState);
		Runtime.getRuntime().addShutdownHook(mShutdown);
		// Set only once the state has been built and the hook registered.
		sInstance = this;
		// super.init builds the handler mapping through newXmlRpcHandlerMapping, which passes
		// mState to the processor factory and auth handler, so the state must exist before this
		// call.
		super.init(config);
	}

	@Override
	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException {
		PropertyHandlerMapping mapping = new PropertyHandlerMapping() {
			@Override
			protected boolean isHandlerMethod(Method method) {
				// init hands the state to a processor (FIResourceManagerStateAccessor), it is no XML-RPC method
				return super.isHandlerMethod(method) && !method.getName().equals("init");
			}
		};
		mapping.setRequestProcessorFactoryFactory(new FSshRmProcessorFactory(mState));
		mapping.setAuthenticationHandler(new FSshAuthHandler(mState));
		// Lets handler methods returning void be called over XML-RPC.
		mapping.setVoidMethodEnabled(true);
		mapping.addHandler("sshResourceManager", FSshResourceManager.class);
		mapping.addHandler("sshResourceManager.Admin", FResourceManagerAdministration.class);
		return mapping;
	}

	@Override
	public void destroy() {
		// The hook is removed before starting it: a thread can be started only once, so leaving it
		// registered would make JVM shutdown try to start it again. This way teardown runs once.
		Runtime.getRuntime().removeShutdownHook(mShutdown);
		mShutdown.start();
		try {
			// Waits so the state is torn down before the reference is dropped.
			mShutdown.join();
		} catch (InterruptedException e) {
			FLogger.debugStackTrace(e, getClass());
		}
		mState = null;
		// Cleared only if no other servlet instance has replaced it since.
		if (sInstance == this) {
			sInstance = null;
		}
		super.destroy();
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Lets the static accessors and cookie methods reach this request on the same thread.
		sRequest.set(request);
		sResponse.set(response);
		try {
			super.doPost(request, response);
		} finally {
			endRequest();
		}
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		sRequest.set(request);
		sResponse.set(response);
		try {
			// Servlet path plus path info gives the same path for exact and prefix mappings.
			String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
			if (path.equals("/export.xml")) {
				sendExport(request, response);
			} else if (path.startsWith("/report/")) {
				sendReport(request, response);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} finally {
			endRequest();
		}
	}

	/**
	 * Runs in finally on every path, exceptions included, so a pooled container thread does not
	 * carry this request's objects, auth data or Hibernate thread locals into the next request.
	 */
	private void endRequest() {
		FSshAuthHandler.cleanupThreadLocal();
		FHibernateUtil.cleanupThreadLocal();
		sRequest.remove();
		sResponse.remove();
	}

	// the last export, for the client that holds the id of that export only
	private void sendExport(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String id = request.getParameter("id");
		// With catalina.home unset the parent is null and the file resolves against the working
		// directory.
		File export = new File(System.getProperty("catalina.home"), "export.xml");
		// Only the id from the latest exportTriggered is accepted, so each new export invalidates
		// older ids. Before the first trigger the id is null and every request gets 403.
		if (id == null || !id.equals(getCurrentExportUuid()) || !export.isFile()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		response.setContentType("application/xml");
		response.setHeader("Content-Disposition", "attachment; filename=\"export.xml\"");
		Files.copy(export.toPath(), response.getOutputStream());
	}

	// report/ lists the report servers of the logged in user, report/?id=<job id> leads to one of them
	private void sendReport(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!FSshAuthHandler.checkAuthorization(mState)) {
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		String jobId = request.getParameter("id");
		if (jobId == null) {
			response.setContentType("text/html");
			PrintWriter writer = response.getWriter();
			if (!mState.writeReportServerIndex(writer)) {
				response.sendError(HttpServletResponse.SC_FORBIDDEN);
			}
			writer.flush();
			return;
		}
		String address = mState.getReportServerAddress(jobId);
		if (address == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Redirects to the root of the report server found for that job id.
		response.sendRedirect("http://" + address + "/");
	}

	/**
	 * Keeps the login in a cookie of the current response; the password is kept RSA encrypted.
	 * @param permanent the cookie outlives the browser session
	 */
	public void setCookieLogin(String user, String pass, int role, boolean permanent) {
		HttpServletResponse response = sResponse.get();
		if (response == null) {
			return;
		}
		String value = user + "\n" + mState.getRSA().encrypt(pass);
		// URL-safe Base64 without padding keeps '+', '/' and '=' out of the cookie value.
		Cookie cookie = new Cookie(LOGIN_COOKIE, Base64.getUrlEncoder().withoutPadding().encodeToString(value.getBytes(StandardCharsets.UTF_8)));
		cookie.setPath("/");
		cookie.setHttpOnly(true);
		// 60 * 60 * 24 * 365 = 31,536,000 seconds, one year. -1 keeps the cookie for the browser
		// session only.
		cookie.setMaxAge(permanent ? 60 * 60 * 24 * 365 : -1);
		response.addCookie(cookie);
	}

	/**
	 * @return user name and password of the cookie login of the current request, or null
	 */
	public String[] getCookieLogin() {
		HttpServletRequest request = sRequest.get();
		if (request == null || request.getCookies() == null) {
			return null;
		}
		for (Cookie cookie : request.getCookies()) {
			if (LOGIN_COOKIE.equals(cookie.getName())) {
				try {
					String value = new String(Base64.getUrlDecoder().decode(cookie.getValue()), StandardCharsets.UTF_8);
					// Split at the first newline: the user part must be non-empty, and the rest,
					// the encrypted password as written by setCookieLogin, may contain further
					// newlines.
					int split = value.indexOf('\n');
					if (split > 0) {
						return new String[] { value.substring(0, split), value.substring(split + 1) };
					}
				} catch (IllegalArgumentException e) {
					FLogger.debug("Ignoring a malformed login cookie", getClass());
				}
			}
		}
		return null;
	}

	public void clearCookieLogin() {
		HttpServletResponse response = sResponse.get();
		if (response == null) {
			return;
		}
		// Name and path must match those of setCookieLogin for the browser to replace that cookie;
		// max age 0 deletes it.
		Cookie cookie = new Cookie(LOGIN_COOKIE, "");
		cookie.setPath("/");
		cookie.setMaxAge(0);
		response.addCookie(cookie);
	}

	/**
	 * Called when an export is requested: the export is offered for download under a new id.
	 */
	public synchronized void exportTriggered() {
		// Synchronized with the getter so a download always compares against the latest id.
		mCurrentExportUuid = UUID.randomUUID().toString();
	}

	public synchronized String getCurrentExportUuid() {
		return mCurrentExportUuid;
	}
}
