/*
 * Script of the SshResourceManager administration pages: the menu, the message log, the requests
 * of the forms that the administration backends generate, and the extensions of script.aculo.us'
 * in-place editors that those forms use (Prototype and script.aculo.us are loaded before).
 */
var ipes = {};
var disableAll = false;
var dirty = false;

function writeMenu() {
	var pages = [['index.jsp', 'Update'], ['general.jsp', 'General'], ['database.jsp', 'Database'],
		['hosts.jsp', 'Host management'], ['logging.jsp', 'Logging'], ['mailer.jsp', 'Mailer'],
		['ldap.jsp', 'LDAP'], ['export.jsp', 'Export / Import']];
	var html = "<div class='menu'>";
	for (var i = 0; i < pages.length; i++)
		html += "<a href='" + pages[i][0] + "'>" + pages[i][1] + "</a> ";
	document.write(html + "</div>");
}

function log(message, className) {
	var entry = document.createElement('p');
	entry.className = className;
	entry.appendChild(document.createTextNode(message));
	var log = document.getElementById('log');
	log.insertBefore(entry, log.firstChild);
}
function loginfo(message) { log(message, 'info'); }
function logerror(message) { log(message, 'error'); }

function sendPostRequest(url, callback, payload, async) {
	new Ajax.Request(url, { method: 'post', parameters: payload, asynchronous: async !== false,
		onSuccess: function(transport) { callback(transport.responseText); },
		onFailure: function(transport) { logerror('Request to ' + url + ' failed: ' + transport.status); } });
}

// answers of the action pages: "OK" or "Failed" on the first line, the message below
function showResult(data) {
	var nLine = data.indexOf('\n');
	var message = nLine == -1 ? data : data.substr(nLine + 1);
	if (data.indexOf('OK') == 0) loginfo(message); else logerror(message);
	return data.indexOf('OK') == 0;
}

function beforeUnloadQuestion() { return 'There are unsaved changes.'; }
function addBeforeUnloadQuestion() { window.onbeforeunload = beforeUnloadQuestion; }
function removeBeforeUnloadQuestion() { window.onbeforeunload = null; }

function markDirty() {
	dirty = true;
	['submitButton', 'saveButton'].each(function(id) { if ($(id)) $(id).disabled = false; });
	addBeforeUnloadQuestion();
}

function submitValues() {
	removeBeforeUnloadQuestion();
	$('submitButton').disabled = true;
	$('submitButton').form.submit();
}

function validateNumberKey(event) {
	var key = event.which || event.keyCode;
	if (key >= 32 && (key < 48 || key > 57)) {
		if (event.preventDefault) event.preventDefault();
		return false;
	}
	return true;
}

function isValidPort(event) {
	if (!validateNumberKey(event)) return false;
	var input = event.target || event.srcElement;
	var key = event.which || event.keyCode;
	if (key >= 48 && key <= 57 && parseInt(input.value + String.fromCharCode(key), 10) > 65535) {
		logerror('A port is a number from 0 to 65535');
		if (event.preventDefault) event.preventDefault();
		return false;
	}
	return true;
}

// a text input with the choices of its selectBoxOptions attribute ("label,value;label,value")
function createEditableSelect(input, selectedIndex, value) {
	var list = document.createElement('datalist');
	list.id = input.id + 'Choices';
	var options = (input.getAttribute('selectBoxOptions') || '').split(';');
	for (var i = 0; i < options.length; i++) {
		var option = document.createElement('option');
		option.value = options[i].split(',')[0];
		list.appendChild(option);
	}
	input.parentNode.appendChild(list);
	input.setAttribute('list', list.id);
}

// the disable strategy is the sum of the values of the checked strategies
function stratCbClicked(name, value) {
	var strategy = 0;
	$$("input[onclick^='stratCbClicked']").each(function(cb) {
		if (cb.checked) strategy += parseInt(cb.getAttribute('onclick').replace(/.*,\s*(\d+)\).*/, '$1'), 10);
	});
	sendPostRequest('setHostSettings.jsp', function(data) {
		if (data.strip() != '' + strategy) {
			$(name).checked = !$(name).checked;
			logerror('Failed to update the disable strategy: ' + data.substr(data.indexOf('\n') + 1));
		} else loginfo('Disable strategy was updated successfully');
	}, 'action=disableStrategy&value=' + strategy + '&oldValue=', true);
}

// LDAP page
function submitForm() {
	sendPostRequest('submitLdap.jsp', function(data) {
		if (showResult(data)) { $('saveButton').disabled = true; removeBeforeUnloadQuestion(); }
	}, 'action=submit&value=&oldValue=', true);
}
function triggerTest() {
	sendPostRequest('submitLdap.jsp', showResult, 'action=test&value=&oldValue=', true);
}

// export page
function triggerExport() {
	sendPostRequest('export.jsp', function(data) {
		if (data.strip() == 'failed') logerror('The export failed');
		else window.location = '../export.xml?id=' + encodeURIComponent(data.strip());
	}, 'action=export', true);
}
function checkImportFile() {
	var file = $F('importFile');
	sendPostRequest('export.jsp', function(data) {
		$('importButton').disabled = !showResult(data);
		$('currentFile').innerHTML = file.escapeHTML();
	}, 'action=check&file=' + encodeURIComponent(file), true);
}
function triggerImport() {
	$('importButton').disabled = true;
	sendPostRequest('export.jsp', showResult, 'action=import&file=' + encodeURIComponent($F('importFile'))
		+ '&db=' + $('importDbSettings').checked, true);
}

// update page
function hardUpdate(dryRun) {
	sendPostRequest('index.jsp', function(data) {
		if (showResult(data)) loginfo('The SshResourceManager restarts through its launcher, reload this page in a moment');
	}, 'action=hardUpdate&dryRun=' + (dryRun === true || ($('dryRun') && $('dryRun').checked)), true);
}

// what the generated in-place editors expect of script.aculo.us' Ajax.InPlaceEditor
function getCurrentValueOfInlineEditor(id) {
	return ipes[id] ? ipes[id].lastValue : '';
}
(function(editor) {
	var enterEditMode = editor.enterEditMode;
	var createEditField = editor.createEditField;
	var handleFormSubmission = editor.handleFormSubmission;
	editor.setErrorMessage = function(message) { this.errorMessage = message; };
	editor.setKeyPressHandler = function(handler) { this.keyPressHandler = handler; };
	editor.setAllowEmpty = function(allowEmpty) { this.allowEmpty = allowEmpty; };
	editor.enterEditMode = function(e) {
		this.lastValue = this.getText().strip();
		this.errorMessage = '';
		return enterEditMode.call(this, e);
	};
	editor.createEditField = function() {
		createEditField.call(this);
		var field = this._controls.editor;
		if (this.options.passwordEditor) { field.type = 'password'; field.value = ''; }
		if (this.keyPressHandler) field.onkeypress = this.keyPressHandler;
	};
	editor.handleFormSubmission = function(e) {
		if (this.allowEmpty === false && $F(this._controls.editor).strip() == '') {
			logerror('An empty value is not allowed');
			if (e) Event.stop(e);
			return;
		}
		return handleFormSubmission.call(this, e);
	};
})(Ajax.InPlaceEditor.prototype);
