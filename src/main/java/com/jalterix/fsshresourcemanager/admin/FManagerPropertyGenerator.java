package com.jalterix.fsshresourcemanager.admin;

/**
 * Builds HTML table rows with inline script for the admin property editors. Every method appends a
 * whole <tr> (label cell plus editor cell), so the output belongs inside a table body. The
 * generated script expects disableAll, ipes, logerror, loginfo, getCurrentValueOfInlineEditor,
 * sendPostRequest and Ajax.InPlaceEditor to exist on the page.
 */
public class FManagerPropertyGenerator {

	private static String sRequiredIndicator = "<span style='color:#ff0000'>*</span>";

	// Escapes a label for use inside a single-quoted JavaScript string literal
	private static String escapeJs(String s) {
		// Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
		// not doubled again. For example, a\b's becomes a\\b\'s. A null label throws here.
		return s.replace("\\", "\\\\").replace("'", "\\'");
	}

	/**
	 * Escapes the five HTML-special characters. Null returns null, which StringBuilder.append
	 * writes as the text "null".
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuilder out = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&#39;");
				break;
			default:
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * Get String containing javascript and html for an inline editor
	 * 
	 * @param label
	 *            to be used for the given inline editor
	 * @param id
	 *            of the given editor element
	 * @param value
	 *            to be used as default value
	 * @param submitPath
	 *            to be called whenever a value is submitted
	 * @param actionValue
	 *            as parameter to the post request e.g. "action=actionValue"
	 * @param keyPressHandler
	 *            javascript function name
	 * @param allowEmpty
	 *            states whether empty values can be submitted
	 * @return a string usable in a tag to display an InlineEditor and
	 *         description
	 */
	public static String getInlineEditor(String label, String id, String value, String submitPath,
			String actionValue, String keyPressHandler, boolean allowEmpty, boolean required,
			String description) {
		StringBuilder sb = new StringBuilder();
		// Defaults: no completion callback and no password masking.
		FManagerPropertyGenerator.getInlineEditor(sb, label, id, value, submitPath, actionValue,
				keyPressHandler, allowEmpty, required, description, null, false);
		return sb.toString();
	}

	/**
	 * Get String containing javascript and html for an inline editor
	 * 
	 * @param label
	 *            to be used for the given inline editor
	 * @param id
	 *            of the given editor element
	 * @param value
	 *            to be used as default value
	 * @param submitPath
	 *            to be called whenever a value is submitted
	 * @param actionValue
	 *            as parameter to the post request e.g. "action=actionValue"
	 * @param keyPressHandler
	 *            javascript function name
	 * @param allowEmpty
	 *            states whether empty values can be submitted
	 * @return a string usable in a tag to display an InlineEditor
	 */
	public static String getInlineEditor(String label, String id, String value, String submitPath,
			String actionValue, String keyPressHandler, boolean allowEmpty) {
		// Defaults: no required marker and no description.
		return getInlineEditor(label, id, value, submitPath, actionValue, keyPressHandler, allowEmpty, false, "");
	}

	/**
	 * Append javascript and html for an inline editor to a StringBuilder
	 * 
	 * @param sb
	 *            reference to a StringBuilder object StringBuilder.append
	 *            functions will be used to generate the html code on this
	 *            object
	 * @param label
	 *            to be used for the given inline editor
	 * @param id
	 *            of the given editor element
	 * @param value
	 *            to be used as default value
	 * @param submitPath
	 *            to be called whenever a value is submitted
	 * @param actionValue
	 *            as parameter to the post request e.g. "action=actionValue"
	 * @param keyPressHandler
	 *            javascript function name
	 * @param allowEmpty
	 *            states whether empty values can be submitted
	 */
	public static void getInlineEditor(StringBuilder sb, String label, String id, String value, String submitPath,
			String actionValue, String keyPressHandler, boolean allowEmpty) {
		FManagerPropertyGenerator.getInlineEditor(sb, label, id, value, submitPath, actionValue, keyPressHandler,
				allowEmpty, false, "", null, false);
	}

	/**
	 * Append javascript and html for an inline editor to a StringBuilder
	 * 
	 * @param sb
	 *            reference to a StringBuilder object StringBuilder.append
	 *            functions will be used to generate the html code on this
	 *            object
	 * @param label
	 *            to be used for the given inline editor
	 * @param id
	 *            of the given editor element
	 * @param value
	 *            to be used as default value
	 * @param submitPath
	 *            to be called whenever a value is submitted
	 * @param actionValue
	 *            as parameter to the post request e.g. "action=actionValue"
	 * @param keyPressHandler
	 *            javascript function name
	 * @param allowEmpty
	 *            states whether empty values can be submitted
	 * @param required
	 *            states whether a * symbol indicating a required field will be
	 *            shown
	 * @param description
	 *            optional description shown below the editor
	 * @param jsCallback
	 *            that will be put in the onComplete callback of the inline
	 *            editor
	 */
	public static void getInlineEditor(StringBuilder sb, String label, String id, String value, String submitPath,
			String actionValue, String keyPressHandler, boolean allowEmpty, boolean required, String description,
			String jsCallback) {
		FManagerPropertyGenerator.getInlineEditor(sb, label, id, value, submitPath, actionValue, keyPressHandler,
				allowEmpty, required, description, jsCallback, false);
	}

	/**
	 * Append javascript and html for an inline editor to a StringBuilder
	 * 
	 * @param sb
	 *            reference to a StringBuilder object StringBuilder.append
	 *            functions will be used to generate the html code on this
	 *            object
	 * @param label
	 *            to be used for the given inline editor
	 * @param id
	 *            of the given editor element
	 * @param value
	 *            to be used as default value
	 * @param submitPath
	 *            to be called whenever a value is submitted
	 * @param actionValue
	 *            as parameter to the post request e.g. "action=actionValue"
	 * @param keyPressHandler
	 *            javascript function name
	 * @param allowEmpty
	 *            states whether empty values can be submitted
	 * @param required
	 *            states whether a * symbol indicating a required field will be
	 *            shown
	 * @param description
	 *            optional description shown below the editor
	 * @param jsCallback
	 *            that will be put in the onComplete callback of the inline
	 *            editor
	 * @param password
	 *            true if the new inline editor should be a password editor
	 */
	public static void getInlineEditor(StringBuilder sb, String label, String id, String value, String submitPath,
			String actionValue, String keyPressHandler, boolean allowEmpty, boolean required, String description,
			String jsCallback, boolean password) {
		sb.append("<tr><td style='width:20%'>");
		sb.append(label);
		if (required) {
			sb.append(sRequiredIndicator);
		}
		sb.append("</td><td><p id='");
		sb.append(id);
		sb.append("' class='inlineEditField'>");
		// value must be non-null. An empty value shows the [empty] placeholder. A password always
		// shows six asterisks, so neither the value nor its length reaches the page.
		if (!value.isEmpty()) {
			if (password)
				sb.append("******");
			else
				sb.append(escapeHtml(value));
		} else {
			sb.append("[empty]");

		}
		// The script runs inline right after the <p>, so getElementById finds the element already
		// parsed.
		sb.append("</p><script>");
		sb.append("if (!disableAll) {var ipe = new Ajax.InPlaceEditor(document.getElementById('");
		sb.append(id);
		sb.append("'), '");
		sb.append(submitPath);
		// Response protocol: the first line is the value the editor displays. Anything after the
		// first newline is an error message, stored on the editor registered under this id in
		// ipes. The Java "\\n" reaches the script as the escape '\n'.
		sb.append(
				"', {ajaxOptions: {onSuccess: function(transport){\nvar text = transport.responseText;var nLine = text.indexOf('\\n');\nif (nLine != -1) {\nvar value = text.substr(0,nLine).trim();\ntransport.responseText = value;\nvar message = text.substr(nLine+1, text.length - nLine);var ipe = ipes['");
		sb.append(id).append("'];ipe.setErrorMessage(message);");
		// The callback builds the POST body. actionValue is inserted as is, while the new value
		// and the value currently shown on the page are URI-encoded.
		sb.append("\n}\n}}, cancelControl:'link',\nsubmitOnBlur:false,\ncallback: function(form, value) {\n return 'action=");
		sb.append(actionValue);
		sb.append("&value='+encodeURIComponent(value)+'&oldValue='+encodeURIComponent(");
		sb.append("getCurrentValueOfInlineEditor(\"").append(id).append("\")");
		sb.append(
				")},\nonComplete:function(transport,element){\nif(transport){\nif (transport.responseText.trim() == this.lastValue) logerror('Failed to update ");
		sb.append(escapeJs(label));
		sb.append(": '+ this.errorMessage);\n");
		sb.append(" else {\nloginfo('");
		sb.append(escapeJs(label));
		sb.append(" was updated successfully');\n");
		if (jsCallback != null && !jsCallback.isEmpty()) {
			sb.append(jsCallback);
			sb.append(";\n");
		}
		// Restores the [empty] placeholder after an edit that leaves the element blank, matching
		// the server-side rendering. For a password, the mask replaces the returned text.
		sb.append("}\n}\nif (element.innerHTML.trim().length == 0) element.innerHTML = '[empty]';\n");
		if (password)
			sb.append("else element.innerHTML = '******';\n");
		sb.append("}");
		if (password)
			sb.append(",passwordEditor:true");
		sb.append("});\n");
		if (keyPressHandler != null && !keyPressHandler.isEmpty()) {
			sb.append("ipe.setKeyPressHandler(");
			sb.append(keyPressHandler);
			sb.append(");");
		}

		// A boolean appends as the literal true or false, which is valid JavaScript.
		sb.append("ipe.setAllowEmpty(");
		sb.append(allowEmpty);
		sb.append(");");

		// Registers the editor under its id so onSuccess can find it. Every script declares the
		// same global ipe, so this map is the only per-editor handle, and ids must be unique per
		// page or a later editor replaces an earlier one.
		sb.append("ipes[\"").append(id).append("\"] = ipe;");
		// When disableAll is set, no editor is created; only the CSS class changes so the field
		// looks disabled.
		sb.append("} else document.getElementById('").append(id).append("').className='inlineEditFieldDisabled'");

		sb.append("</script>");

		if (description != null && !description.isEmpty()) {
			sb.append("<span class='description'>");
			sb.append(description);
			sb.append("</span>");
		}
		sb.append("</td></tr>");
	}

	/**
	 * Add html and javascript for an InlineCollectionEditor to a StringBuilder
	 * object
	 * 
	 * @param sb
	 *            StringBuilder the editor will be appended to
	 * @param label
	 *            label displayed for the given editor
	 * @param id
	 *            to be used for the inline editor
	 * @param value
	 *            value of the inline editor at the time it was generated
	 * @param submitPath
	 *            where the post request is sent when a value is confirmed
	 * @param actionValue
	 *            value of the actionparameter in the post request e.g.
	 *            action='value'
	 * @param values
	 *            javascript collection that contains all viable options
	 */
	public static void getInlineCollectionEditor(StringBuilder sb, String label, String id, String value,
			String submitPath, String actionValue, String values) {
		FManagerPropertyGenerator.getInlineCollectionEditor(sb, label, id, value, submitPath, actionValue, values,
				false, "", null);
	}

	/**
	 * Add html and javascript for an InlineCollectionEditor to a StringBuilder
	 * object
	 * 
	 * @param sb
	 *            StringBuilder the editor will be appended to
	 * @param label
	 *            label displayed for the given editor
	 * @param id
	 *            to be used for the inline editor
	 * @param value
	 *            value of the inline editor at the time it was generated
	 * @param submitPath
	 *            where the post request is sent when a value is confirmed
	 * @param actionValue
	 *            value of the actionparameter in the post request e.g.
	 *            action='value'
	 * @param values
	 *            javascript collection that contains all viable options
	 * @param required
	 *            states whether a * symbol indicating a required field will be
	 *            shown
	 * @param description
	 *            optional description shown below the editor
	 * @param jsCallback
	 *            js function that should be evaluated on a successful
	 *            submission
	 */
	public static void getInlineCollectionEditor(StringBuilder sb, String label, String id, String value,
			String submitPath, String actionValue, String values, boolean required, String description,
			String jsCallback) {
		sb.append("<tr><td style='width:20%'>");
		sb.append(label);
		if (required) {
			sb.append(sRequiredIndicator);
		}
		sb.append("</td><td><p id='");
		sb.append(id);
		sb.append("' class='inlineCollectionEdit'>");
		// Unlike the plain editor, there is no [empty] placeholder; an empty value renders an
		// empty paragraph.
		sb.append(escapeHtml(value));
		sb.append("</p>\n\n<script>");

		sb.append("if (!disableAll) {var ipe = new Ajax.InPlaceCollectionEditor(document.getElementById('");
		sb.append(id);
		sb.append("'), '");
		sb.append(submitPath);
		sb.append(
				"', {ajaxOptions: {onSuccess: function(transport){\nvar text = transport.responseText;var nLine = text.indexOf('\\n');\nif (nLine != -1) {\nvar value = text.substr(0,nLine).trim();\ntransport.responseText = value;\nvar message = text.substr(nLine+1, text.length - nLine);var ipe = ipes['");
		sb.append(id).append("'];ipe.setErrorMessage(message);");
		sb.append(
				"\n}\n}},cancelControl:'link',submitOnBlur:false,callback: function(form, value) { return 'action=");
		sb.append(actionValue);
		sb.append("&value='+encodeURIComponent(value)+'&oldValue='+encodeURIComponent(");
		sb.append("getCurrentValueOfInlineEditor(\"").append(id).append("\")");
		sb.append(")},collection:");
		// values is pasted as a JavaScript expression, so it must be a valid collection literal
		// such as ['a','b'].
		sb.append(values);
		sb.append(
				",\nonComplete:function(transport,element){\nif(transport){\nif (transport.responseText.trim() == this.lastValue) logerror('Failed to update ");
		sb.append(escapeJs(label));
		sb.append(": '+ this.errorMessage);\n");
		sb.append(" else {\nloginfo('");
		sb.append(escapeJs(label));
		sb.append(" was updated successfully');\n");
		if (jsCallback != null && !jsCallback.isEmpty()) {
			sb.append(jsCallback);
			sb.append(";\n");
		}
		sb.append("}\n}\n}});");

		sb.append("ipes[\"").append(id).append("\"] = ipe;");
		sb.append("} else document.getElementById('").append(id).append("').className='inlineCollectionEditDisabled'");

		sb.append("</script>");

		if (description != null && !description.isEmpty()) {
			sb.append("<span class='description'>");
			sb.append(description);
			sb.append("</span>");
		}
		sb.append("</td></tr>");
	}

	/**
	 * A non-empty javascript argument replaces the generated handler entirely, so it must define a
	 * function named functionName for the onclick to call. The title is rendered only on a
	 * disabled checkbox.
	 */
	public static void getCheckBox(StringBuilder sb, String label, String id, boolean value, String functionName,
			String submitPath, String actionValue, boolean disabled, String title, String javascript,
			String description, String jsCallback) {
		sb.append("<tr><td style='width:20%'>");
		sb.append(label);
		sb.append("</td><td><input type='checkbox' autocomplete='off' id='");
		sb.append(id);
		sb.append("' onclick='");
		sb.append(functionName);
		sb.append("();'");
		if (value)
			sb.append(" checked");
		if (disabled) {
			sb.append(" disabled");
			if (title != null) {
				sb.append(" title='");
				sb.append(title);
				sb.append("'");
			}
		}
		sb.append("/>");

		if (description != null && !description.isEmpty()) {
			sb.append("<br/><span class='description'>");
			sb.append(description);
			sb.append("</span>");
		}

		if (javascript != null && !javascript.isEmpty())
			sb.append(javascript);
		else
			generateCheckBoxJavascript(sb, functionName, label, id, submitPath, actionValue, jsCallback);
		sb.append("</td></tr>");
	}

	public static void getCheckBox(StringBuilder sb, String label, String id, boolean value, String functionName,
			String submitPath, String actionValue, boolean disabled, String title, String description) {
		FManagerPropertyGenerator.getCheckBox(sb, label, id, value, functionName, submitPath, actionValue, disabled,
				title, null, description, null);
	}

	public static void getCheckBox(StringBuilder sb, String label, String id, boolean value, String functionName,
			String submitPath, String actionValue, boolean disabled, String title) {
		FManagerPropertyGenerator.getCheckBox(sb, label, id, value, functionName, submitPath, actionValue, disabled,
				title, null, null, null);
	}

	public static void getCheckBox(StringBuilder sb, String label, String id, boolean value, String functionName,
			String submitPath, String actionValue, boolean disabled) {
		FManagerPropertyGenerator.getCheckBox(sb, label, id, value, functionName, submitPath, actionValue, disabled,
				null, null, null, null);
	}

	/**
	 * Generates functionName(), which posts the checkbox's new state as value and the previous
	 * state as oldValue. A response whose first line is not the new state is treated as a
	 * rejection.
	 */
	public static void generateCheckBoxJavascript(StringBuilder sb, String functionName, String label, String cbId,
			String submitPath, String actionValue, String jsCallback) {
		sb.append("<script>\nfunction ");
		sb.append(functionName);
		sb.append("(){\nvar inp=document.getElementById('");
		sb.append(cbId);
		// Inside onclick, a checkbox's checked property already holds the state after the click,
		// so val is the new state.
		sb.append("');\nvar val='true'; \nvar oldVal='false';\nif(!inp.checked){\nval='false';\noldVal='true';\n}");
		sb.append("var payload='value='+val+'&action=");
		sb.append(actionValue);
		sb.append("&oldValue='+oldVal;");
		sb.append("sendPostRequest('");
		sb.append(submitPath);
		// On rejection, the click is undone by toggling back, and any text after the first newline
		// is logged as the reason.
		sb.append(
				"',function (data){\nif(data.trim()!=val){\ninp.checked=!inp.checked;\nvar message = ''; \nvar nLine = data.indexOf('\\n');\n if (nLine != -1) {\nmessage = data.substr(nLine+1,data.length-1);\n} \nlogerror('Failed to update ");
		sb.append(escapeJs(label));
		sb.append(": ' + message);\n");
		sb.append("}else{\nloginfo('");
		sb.append(escapeJs(label));
		sb.append(" was updated successfully');\n");
		if (jsCallback != null && !jsCallback.isEmpty()) {
			sb.append(jsCallback);
			sb.append(";\n");
		}
		sb.append("}\n");
		sb.append("},payload,true);\n}\n</script>");
	}

}
