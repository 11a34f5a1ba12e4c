/*
 * Caches the server's SMTP mailer settings, loaded through one XML-RPC call, and renders them as
 * an HTML form that is submitted as a whole. The generated page tracks edits in JavaScript against
 * the cached values baked into the script, and it enables Submit only when something differs.
 * submitForm sends all eleven values in one remote call and copies them into the cache only when
 * the server reports success. mLastError carries the latest status or server message between these
 * calls, and getLastError hands it out once and then clears it.
 */
package com.jalterix.fsshresourcemanager.admin;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class FMailerBackend extends FAdministrationBackend {
	private boolean mSmtpEnable;
	/**
	 * The string fields start as "" so the equals checks in submitForm and the escaping in getForm
	 * have a value before any load.
	 */
	private String mSmtpHost = "";
	private int mSmtpPort;
	private String mSmtpUser = "";
	private String mSmtpPass = "";
	private String mSmtpFromAddress = "";
	private String mSmtpToAddress = "";
	private boolean mSmtpStorePass;
	private boolean mSmtpTestMail;
	private boolean mSmtpDebug;
	private String mSmtpMode = "";
	
	/**
	 * Holds the latest status text: a load error, "No change", a server message or an exception
	 * message. getLastError clears it once it has been read.
	 */
	String mLastError = "";
	
	@SuppressWarnings("unchecked")
	protected void getCurrentSettings() {
		if (mRpcClient==null || rpcPrefix == null) {
			return;
		}
		try {
			Object params[] = new Object[0];
		    Map<String,Object> response = (Map<String,Object>) mRpcClient.execute(rpcPrefix + "getCurrentMailerSettings", params);
			// Each value is cast to the type the form uses, and the port comes back as an Integer
			// that unboxes into the int field.
			mSmtpEnable = (boolean)response.get("smtpOn");
			mSmtpHost = (String)response.get("smtpHost");
			mSmtpPort = (Integer)response.get("smtpPort");
			mSmtpUser = (String)response.get("smtpUser");
			mSmtpPass = (String)response.get("smtpPass");
			mSmtpStorePass = (boolean)response.get("smtpStorePass");
			mSmtpTestMail = (boolean)response.get("smtpTestMail");
			mSmtpDebug = (boolean)response.get("smtpDebug");
			mSmtpFromAddress = (String)response.get("smtpFromAddress");
			mSmtpToAddress = (String)response.get("smtpDefaultToAddress");
			mSmtpMode = (String)response.get("smtpMode");
		} catch (XmlRpcException exception) {
			exception.printStackTrace();
			// Records the failure for getLastError, and the fields keep their earlier values,
			// which may still be the initial defaults.
			mLastError = "Failed to load the current mailer settings: " + exception.getMessage();
			return;
		}
	}
	
	@SuppressWarnings("unchecked")
	public boolean submitForm(boolean enable,String host,int port,String user,String pass,String from,String to,boolean store,boolean test,boolean debug,String mode) {
		boolean hasChanged = false;
		// The chain of ORs stops evaluating once one difference is found, and hasChanged ends true
		// if any of the eleven values differs from the cache.
		hasChanged = hasChanged || enable != mSmtpEnable;
		hasChanged = hasChanged || port != mSmtpPort;
		hasChanged = hasChanged || store != mSmtpStorePass;
		hasChanged = hasChanged || debug != mSmtpDebug;
		hasChanged = hasChanged || test != mSmtpTestMail;
		hasChanged = hasChanged || !mSmtpHost.equals(host);
		hasChanged = hasChanged || !mSmtpUser.equals(user);
		hasChanged = hasChanged || !mSmtpPass.equals(pass);
		hasChanged = hasChanged || !mSmtpFromAddress.equals(from);
		hasChanged = hasChanged || !mSmtpToAddress.equals(to);
		hasChanged = hasChanged || !mSmtpMode.equals(mode);
			
		// An unchanged submission makes no remote call and returns false with "No change" as its
		// status.
		if (!hasChanged) {
			mLastError = "No change";
			return false;
		}

		mLastError = "OK";
		
		// The parameters are positional, so this order must match what the server's
		// setSmtpSettings expects.
		Object params[] = new Object[]{enable,host,port,user,pass,from,to,store,test,debug,mode };
		try {
		    Map<String,Object> response = (Map<String,Object>) mRpcClient.execute(rpcPrefix + "setSmtpSettings", params);
		    // The server's message replaces the "OK" set above, whether the call succeeded or not.
		    mLastError = (String)response.get("message");
		    if (!(Boolean)response.get("success")) {
		    	return false;
		    }
		} catch (XmlRpcException exception) {
			exception.printStackTrace();
			mLastError = "An exception occured: " + exception.getMessage();
			return false;
		}
		// The cache is updated only after the server reports success, so a rejected submission
		// leaves the old values as the baseline for the next form.
		mSmtpEnable = enable;
		mSmtpHost = host;
		mSmtpPort = port;
		mSmtpUser = user;
		mSmtpPass = pass;
		mSmtpFromAddress = from;
		mSmtpStorePass = store;
		mSmtpTestMail = test;
		mSmtpDebug = debug;
		mSmtpToAddress = to;
		mSmtpMode = mode;
		return true;
	}
	
	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String value) {
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first so the backslashes added by later replacements are not
		// doubled again. Turning '<' into \x3c stops a value such as "</script>" from ending the
		// script block, and O'Brien becomes O\'Brien.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r").replace("<", "\\x3c");
	}
	
	// Escapes a value for use inside a single-quoted HTML attribute
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		// '&' is replaced first so the entities produced by the later replacements are not escaped
		// a second time, e.g. a<b becomes a&lt;b.
		return value.replace("&", "&amp;").replace("'", "&#39;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}
	
	public String getForm() {
		String submitPath = "setMailerSettings.jsp";
		var sb = new StringBuilder();
		// markDirty compares every input with the values cached at render time. When all of them
		// match, it disables Submit and removes the leave-page question; any difference enables
		// Submit and adds the question.
		sb.append("<script>function markDirty() {\n");
		sb.append("var enable = document.getElementById('enableInput');\n");
		sb.append("var enableBefore=" + new Boolean(mSmtpEnable).toString() + ";\n"); //ensure this is the javascript true/false
		sb.append("var host=document.getElementById('hostInput').value;\n");
		sb.append("var port=document.getElementById('portInput').value;\n");
		sb.append("var user=document.getElementById('userInput').value;\n");
		sb.append("var pass=document.getElementById('passInput').value;\n");
		sb.append("var address=document.getElementById('addressInput').value;");
		sb.append("var toAddress=document.getElementById('toAddressInput').value;");
		sb.append("var test=document.getElementById('testMailInput');\n");
		sb.append("var testBefore=" + new Boolean(mSmtpTestMail).toString() + ";\n");
		sb.append("var debug=document.getElementById('debugInput');\n");
		sb.append("var mode = document.getElementById('modeInput').value;\n");
		sb.append("var debugBefore=" + new Boolean(mSmtpDebug).toString() + ";\n");
		sb.append("if (enable.checked == enableBefore &&\n");
		sb.append(" host == '" + escapeJs(mSmtpHost) + "' &&\n");
		// The port is written unquoted and compared with ==, which in JavaScript converts the
		// input text, so "25" equals 25.
		sb.append("port == " + mSmtpPort + " &&\n");
		sb.append("user == '" + escapeJs(mSmtpUser) + "' &&\n");
		sb.append("pass == '" + escapeJs(mSmtpPass) + "' &&\n");
		sb.append("address == '" + escapeJs(mSmtpFromAddress) + "' &&\n");
		sb.append("toAddress == '" + escapeJs(mSmtpToAddress) + "' &&\n");
		sb.append("debug.checked == debugBefore &&\n");
		sb.append("mode == '" + escapeJs(mSmtpMode) + "' && \n");
		sb.append("test.checked == testBefore");
		sb.append(") {\n document.getElementById('submitButton').disabled = true;\nremoveBeforeUnloadQuestion();} else {\n document.getElementById('submitButton').disabled = false;\n addBeforeUnloadQuestion();}}\n\n");
		// The leave-page question is removed before submitting so the form's own navigation does
		// not trigger it. The button is disabled to block a second submission.
		sb.append("function submitValues() { removeBeforeUnloadQuestion();\ndocument.getElementById('submitButton').disabled = true;\ndocument.getElementById('mailerForm').submit();\n}\n</script>");
		sb.append("<form action='setMailerSettings.jsp' method='post' id='mailerForm'><table><tr class='tableheader'><td>Mailer Settings (settings are not stored until you hit \"submit\")</td></tr><tr><td>");
		sb.append("<p class='description'>The SshResourceManager can be configured to sent information mails for certain events. This includes notification mails to users that their job has finished as well as notification mails to the admin if a host was automatically disabled.<br/>In order to activate these functionalities, please configure the mail servers here.</p>");
		sb.append("</td></tr><tr><td>\n\n<table class='setup' width='100%'>");
		sb.append("<tr><td>Enable&nbsp;Mailer</td><td style='width:80%'><input id='enableInput' type='checkbox' autocomplete='off' onclick='markDirty()' name='smtpEnable' ");
		if (mSmtpEnable) sb.append(" checked");
		sb.append("/><br/><span class='description'>Whether or not to enable the mailer</span></td></tr>");
		sb.append("<tr><td>SMTP&nbsp;Server&nbsp;Address</td><td><input id='hostInput' autocomplete='off' oninput='markDirty()' name='smtpServer' value='");
		sb.append(escapeHtml(mSmtpHost));
		sb.append("'/><br/><span class='description'>The address of the SMTP server</span></td></tr>");
		sb.append("<tr><td>SMTP Server Port</td><td><input id='portInput' autocomplete='off' oninput='markDirty()' onkeypress='isValidPort(event);' name='smtpPort' value='");
		sb.append(mSmtpPort);
		sb.append("'/><br/><span class='description'>The port of the SMTP server</span></td></tr>");
		sb.append("<tr><td>Security</td>");
		sb.append("<td><select autocomplete='off' id='modeInput' onchange='markDirty()' name='smtpMode' >");
		sb.append("<option value='plain' ");
		// Only an option whose value matches the cached mode is marked selected. With any other
		// mode, none is marked and the browser shows the first option.
		if (mSmtpMode.equals("plain")) sb.append("selected");
		sb.append(">None</option><option value='starttls' ");
		if (mSmtpMode.equals("starttls")) sb.append("selected");
		sb.append(">STARTTLS</option><option value='ssl' ");
		if (mSmtpMode.equals("ssl")) sb.append("selected");
		sb.append(">SSL/TLS</option></select>");
		sb.append("<br/><span class='description'>Choose the type of encryption to use (needs to be supported by the SMTP server)</span></td></tr>");
		sb.append("<tr><td>SMTP User</td><td><input id='userInput' autocomplete='off' oninput='markDirty()' name='smtpUser' value='");
		sb.append(escapeHtml(mSmtpUser));
		sb.append("'/><br/><span class='description'>The username to use when connecting to the SMTP server (if required)</span></td></tr>");
		sb.append("<tr><td>SMTP Password</td><td><input id='passInput' type='password' autocomplete='off' oninput='markDirty()' name='smtpPass' value='");
		sb.append(escapeHtml(mSmtpPass));
		sb.append("'/><br/><span class='description'>The password to use when connecting to the SMTP server (if required)</span></td></tr>");
		sb.append("<tr><td>From address</td><td><input id='addressInput' autocomplete='off' oninput='markDirty()' name='smtpFrom' value='");
		sb.append(escapeHtml(mSmtpFromAddress));
		sb.append("'/><br/><span class='description'>The address used to send emails from</span></td></tr>");
		sb.append("<tr><td>Default to address</td><td><input id='toAddressInput' autocomplete='off' oninput='markDirty()' name='smtpTo' value='");
		sb.append(escapeHtml(mSmtpToAddress));
		sb.append("'/><br/><span class='description'>The default address to send email to, if, for example, a user has no email address configured</span></td></tr>");
		sb.append("<tr><td>Send test mail</td><td><input id='testMailInput' type='checkbox' autocomplete='off' onclick='markDirty()' name='testMail' ");
		if (mSmtpTestMail) sb.append(" checked");
		sb.append("/><input type='button' onclick='sendTestMailNow()' value='Send Now'");
		// The Send Now button follows the cached enable flag, not the checkbox, so turning the
		// mailer on in the form has no effect on it until the settings have been submitted and
		// rendered again.
		if (mSshrmBusy || !mSmtpEnable) {
			sb.append(" disabled");
		}
		sb.append("/><br/><span class='description'>Whether or not to send a test mail on SshResourceManager startup</span></td></tr>");
		sb.append("<tr><td>SMTP Debug</td><td><input id='debugInput' type='checkbox' autocomplete='off' onclick='markDirty()' name='smtpDebug' ");
		if (mSmtpDebug) sb.append(" checked");
		sb.append("/><br/><span class='description'>Enable SMTP debug output to detect problems</span></td></tr>");
		
		// The Submit button starts out disabled, and only markDirty enables it after an edit.
		sb.append("<tr><td></td><td><input type='button' autocomplete='off' disabled id='submitButton' value='Submit' onclick='submitValues()' ");

		sb.append("/></td></tr>");
		
		sb.append("</table>");
		sb.append("</td></tr></table></form>");
		
		// Posts an action=testMailNow request to the same settings page, and the value and
		// oldValue fields carry placeholder text. The reply is passed to loginfo.
		sb.append("<script>function sendTestMailNow() { var payload = 'value=ignore&action=testMailNow&oldValue=ignoreToo'; sendPostRequest('");
		sb.append(submitPath);
		sb.append("', function(data) { loginfo(data); },payload, true);}</script>");
		return sb.toString();
	}
	public String getLastError() {
		// The value is copied before the field is cleared, so each status is returned once.
		var cp = mLastError;
		mLastError = "";
		return cp;
	}
	@SuppressWarnings("unchecked")
	public boolean sendTestMailNow() {
		if (mRpcClient==null || rpcPrefix == null) {
			return false;
		}
		Object params[] = new Object[0];
		try {
			Map<String,Object> res = (Map<String,Object>)mRpcClient.execute(rpcPrefix + "sendTestMailNow",params);
			// The server's message is stored only when the reply contains one, and otherwise the
			// previous status stays.
			if (res.containsKey("message")) {
				mLastError = (String)res.get("message");
			}
			// The result is the server's success flag, and an exception prints its trace and
			// yields false with no status recorded.
			if ((Boolean)res.get("success")) {
				return true;
			}
		} catch (XmlRpcException exception) {
			exception.printStackTrace();
		}
		return false;
	}
	
	// These setters only update the cached values; the server is updated through submitForm
	public boolean setMailerEnabled(boolean on) {
		mSmtpEnable = on;
		return true;
	}
	public boolean setHost(String addr) {
		mSmtpHost = addr;
		return true;
	}
	public boolean setPort(int port) {
		mSmtpPort = port;
		return true;
	}
	public boolean setUser(String user) {
		mSmtpUser = user;
		return true;
	}
	public boolean setPass(String pass) {
		mSmtpPass = pass;
		return true;
	}
	public boolean setStorePass(boolean store) {
		mSmtpStorePass = store;
		return true;
	}
	public boolean setFromAddress(String addr) {
		mSmtpFromAddress = addr;
		return true;
	}
	public boolean setTestMail(boolean on) {
		mSmtpTestMail = on;
		return true;
	}
	public boolean setDebug(boolean on) {
		mSmtpDebug = on;
		return true;
	}
}
