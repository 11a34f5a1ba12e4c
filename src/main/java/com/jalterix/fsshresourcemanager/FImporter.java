/*
 * Restores a complete resource-manager setup from an XML export in the update folder under the
 * catalina.home directory. It checks that the path stays inside that folder and validates the file
 * against an XSD schema, falling back to a SAX scan for required element names. It then parses the
 * file into a DOM stripped of whitespace text and reads every section by fixed child position.
 * importGeneral builds a new FSshResourceManagerConfiguration from the config section, rebuilding
 * the RSA key, database connection, file servers, host manager, mailer, scheduler and LDAP record,
 * and writes the values to the properties file. importGrid then empties the grid tables and
 * recreates operating systems, floating licenses, hosts, applications, application infos and
 * users, after FHibernateUtil has been re-initialized and the configuration installed in the
 * shared FSshResourceManagerState; mLastError carries the reason for a failure out to the message
 * doImport returns.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplication;
import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FFloatingLicense;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FKeyPair;
import com.jalterix.fsshresourcemanager.config.FLdapAuthenticator;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jalterix.fsshresourcemanager.config.FUser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;

import javax.mail.internet.AddressException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang3.StringEscapeUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.Attributes;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import java.util.Base64;

/**
 * Handles the import of a configuration file. Checks the preconditions and manages the mapping of the original records to the new ones.
 */
public class FImporter {
	/**
	 * Lowest accepted export format; each import pass returns failure when an exportversion
	 * element found before its section holds a smaller number.
	 */
	private static final int sMinimumRequiredVersion = 1;
	/**
	 * Reason for the latest failure, or a note from validation; doImport resets it, the validation
	 * and import steps overwrite or append to it, and doImport copies it into the returned
	 * message.
	 */
	private String mLastError = "";
	/**
	 * Fixed when the class loads, from the catalina.home system property; if this schema cannot be
	 * used, validateFileToImport falls back to doFallbackValidation.
	 */
	private static final String schemaSource = System.getProperty("catalina.home") + "/WEB-INF/resources/exportSchema.xsd";

	/**
	 * String for the schema source
	 */
	private static final String JAXP_SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	/**
	 * String for the schema language
	 */
	static final String JAXP_SCHEMA_LANGUAGE =
	"http://java.sun.com/xml/jaxp/properties/schemaLanguage";

	/**
	 * String for the W3C schema
	 */
	static final String W3C_XML_SCHEMA =
	"http://www.w3.org/2001/XMLSchema";

	/**
	 * Feature that rejects documents containing a DOCTYPE declaration
	 */
	private static final String DISALLOW_DOCTYPE_FEATURE = "http://apache.org/xml/features/disallow-doctype-decl";

	/**
	 * Current state
	 */
	FSshResourceManagerState mState;

	/**
	 * Creates a new FImporter instance for a given state.
	 * @param state State
	 */
	public FImporter(FSshResourceManagerState state) {
		mState = state;
	}	

	/**
	 *
	 * Imports the configuration in the file with a given name.
	 * @param fileName Name of the configuration file
	 * @param admin Administration servlet
	 * @param importDbSettings Determines the import of the database settings <code>true</code>: import of the database settings; <code>false</code>: no import of the database settings
	 * @return result map containing the success flag and a message
	 * @throws IOException
	 */
	public Map<String, Object> doImport(String fileName, FResourceManagerAdministration admin, boolean importDbSettings) throws IOException {

		// Every path is resolved under catalina.home/_UPDATE_FILES_, so fileName is taken relative
		// to that folder.
		String baseDir = System.getProperty("catalina.home");
		File f = new File(baseDir + "/_UPDATE_FILES_/" + fileName);
		// Cleared so that a message left by an earlier call on the same instance does not leak
		// into this result.
		mLastError = "";
		Map<String, Object> result = new HashMap<String, Object>();

		// Rejects names that escape the update folder, such as "../conf/x.xml", before the file is
		// touched; the check compares canonical paths.
		if (!isInsideDirectory(new File(baseDir + "/_UPDATE_FILES_/"), f)) {
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "File to import. File \"" + fileName + "\" is not located in the update folder");
			return result;
		}

		if (!f.exists()) {
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "File to import. File \"" + f.getAbsolutePath() + "\" does not exist");
			return result;
		}
		
		// Validation repeats the folder and existence checks and then checks structure; its
		// message is only used on failure, so a note such as the disabled-administration warning
		// does not reach the result on success.
		Map<String, Object> validationResult = validateExportFile(fileName);
		// validateExportFile always puts a Boolean under "success", so the unboxing cast cannot
		// meet null.
		boolean success = (Boolean)validationResult.get("success");
		if (!success){
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Validation of file to import failed: " + mLastError);
			return result;
		}
		
		// The file is parsed a second time, without validation, to get a DOM; DOCTYPE declarations
		// are rejected here just as in the validation parsers.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		Document doc;
		try {
			dbf.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(f);
			// Whitespace text between elements must be removed because every later step reads
			// children by position and expects item(i) to be the i-th element.
			removeWhitespaceNodes(doc);
		} catch (SAXException ex) {
			FLogger.debugStackTrace(ex, getClass());
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Failed to load import file: " + ex.getMessage());
			return result;
		} catch (ParserConfigurationException e) {
			FLogger.debugStackTrace(e, getClass());
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Failed to load import file: " + e.getMessage());
			return result;
		} catch (IOException e) {
			FLogger.debugStackTrace(e, getClass());
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Failed to load import file: " + e.getMessage());
			return result;

		}

		// The config section is read first; it re-initializes FHibernateUtil with the imported or
		// retained database settings, so importGrid below writes into that database.
		FSshResourceManagerConfiguration config = importGeneral(doc, admin, importDbSettings);
		if (config == null) {
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Failed to import configuration: " + mLastError);
			return result;
		}
		
		// The configuration is installed before the grid import and stays in the state whatever
		// importGrid returns.
		mState.setConfiguration(config);
		if (!importGrid(doc, config)) {
			result.put(admin.getSuccessKey(), false);
			result.put(admin.getMessageKey(), "Failed to import grid configuration: " + mLastError);
			return result;
		}
		// clearDatabase deletes every stored operating system, and this call adds the defaults
		// back after the imported ones are saved.
		FOperatingSystem.createDefaultOperatingSystems();

		FLogger.info("Import succeeded", getClass());
		result.put(admin.getSuccessKey(), true);
		result.put(admin.getMessageKey(), "Success");
		return result;
	}

	/*
	 * remove all white space nodes from a document
	 */
	private static void removeWhitespaceNodes(Node e) {
		// Walks the children from last to first because the NodeList is live: removing item i
		// shifts later items down, which a forward loop would skip. Text includes CDATA sections,
		// so whitespace-only CDATA goes too; only elements are descended into.
		NodeList children = e.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			Node child = children.item(i);
			if (child instanceof Text && ((Text) child).getData().trim().length() == 0) {
				e.removeChild(child);
			} else if (child instanceof Element) {
				removeWhitespaceNodes(child);
			}
		}
	}

	/**
	 * Rebuilds the grid tables from the grid element, reading its groups at fixed positions in
	 * dependency order. Each map links an id written in the file to the record saved for it, so
	 * later groups resolve references by old id; a record whose save fails or whose reference does
	 * not resolve is skipped. Returns false only for a missing document or grid element or a
	 * too-low export version; a missing or wrong-sized group is silently skipped.
	 */
	private boolean importGrid(Document doc, FSshResourceManagerConfiguration config) {

		FLogger.info("Importing grid configuration...", getClass());
		// The existing grid is deleted before anything is read, so a document that fails the
		// checks below still leaves the grid tables empty.
		clearDatabase();

		Map<Integer, FOperatingSystem> oses = new HashMap<Integer, FOperatingSystem>();
		Map<Integer, FFloatingLicense> flics = new HashMap<Integer, FFloatingLicense>();
		Map<Integer, FHost> hosts = new HashMap<Integer, FHost>();
		Map<Integer, FApplication> apps = new HashMap<Integer, FApplication>();
		List<FApplicationInfo> appInfos = new ArrayList<FApplicationInfo>();
		List<FUser> users = new ArrayList<FUser>();

		Node n = doc.getDocumentElement();

		if (!checkElement(n, "fsshrm")) {
			mLastError = "Malformed document to import: Missing Document element";
			FLogger.error(mLastError, getClass());
			return false;
		}
		NodeList childNodes = n.getChildNodes();
		if (childNodes == null) {
			mLastError = "Malformed document to import: Missing children of top level \"fsshrm\" element";
			FLogger.error(mLastError, getClass());
			return false;
		}
		Node gridNode = null;

		// Scans the top-level elements in order and stops at grid; an exportversion is only
		// checked if it comes before grid, and a non-numeric one throws NumberFormatException.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node c = childNodes.item(i);
			if (c == null)
				continue;
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (c.getNodeName().equals("exportversion")) {
				int foundVersion = Integer.parseInt(c.getTextContent());
				if (foundVersion < sMinimumRequiredVersion)
					return false;
			} else if (c.getNodeName().equals("grid")) {
				gridNode = c;
				break;
			}
		}
		if (gridNode == null) {
			mLastError = "Malformed document to import: Missing element \"grid\"";
			FLogger.error(mLastError, getClass());
			return false;
		}
		childNodes = gridNode.getChildNodes();
		if (childNodes == null)
			return false;
		// index is the grid child position of the next group and is advanced after each group
		// whether or not it was found, so operatingSystems must be at 0, floatingLicenses 1, hosts
		// 2, apps 3, appInfos 4 and users 5.
		int index = 0;
		// custom operating systems
		NodeList subChildren = extractNextGroup(childNodes, index, "operatingSystems", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// Each os must have exactly 6 children: id, name, parent id, chdir command, path
				// delimiter and canceler class name; an os of any other size is skipped.
				NodeList osNodes = extractNextGroup(subChildren, i, "os", 6);
				if (osNodes == null)
					continue;
				int id = getElementInt(osNodes.item(0));
				// With duplicate ids the first record read wins.
				if (oses.containsKey(id))
					continue;
				String name = getElementString(osNodes.item(1));
				int parentId = getElementInt(osNodes.item(2));
				String chdir = getElementString(osNodes.item(3));
				String pathDelim = getElementString(osNodes.item(4));
				String canceler = getElementString(osNodes.item(5));
				FOperatingSystem os = new FOperatingSystem();
				os.setName(name);
				// the parent is one of the systems imported before, under its new id
				os.setParentId(oses.containsKey(parentId) ? oses.get(parentId).getId() : parentId);
				os.setChdirCommand(chdir);
				os.setPathDelimiter(pathDelim);
				os.setCancelerClassName(canceler);
				// Only saved systems enter the map, so hosts that name an unsaved or unknown
				// system are dropped below.
				if (os.save()) {
					oses.put(id, os);
				}
			}
		}

		// floats
		subChildren = extractNextGroup(childNodes, index, "floatingLicenses", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// A floating license has exactly 3 children: id, name and license count.
				NodeList appNodes = extractNextGroup(subChildren, i, "floatingLicense", 3);
				if (appNodes == null)
					continue;
				int id = getElementInt(appNodes.item(0));
				if (flics.containsKey(id))
					continue;
				String name = getElementString(appNodes.item(1));
				int number = getElementInt(appNodes.item(2));
				FFloatingLicense flic = new FFloatingLicense();
				flic.setName(name);
				flic.setNumber(number);
				if (flic.save()) {
					flics.put(id, flic);
				}
			}
		}
		// hosts
		subChildren = extractNextGroup(childNodes, index, "hosts", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// A host has exactly 13 children in fixed order, from id and host name through the
				// SSH user name and password.
				NodeList appNodes = extractNextGroup(subChildren, i, "host", 13);
				if (appNodes == null)
					continue;
				int id = getElementInt(appNodes.item(0));
				if (hosts.containsKey(id))
					continue;
				String name = getElementString(appNodes.item(1));
				int cpus = getElementInt(appNodes.item(2));
				int mem = getElementInt(appNodes.item(3));
				int port = getElementInt(appNodes.item(4));
				int osId = getElementInt(appNodes.item(5));
				boolean active = getElementBoolean(appNodes.item(6));
				boolean x = getElementBoolean(appNodes.item(7));
				String xPort = getElementString(appNodes.item(8));
				String tempDir = getElementString(appNodes.item(9));
				String sftpRoot = getElementString(appNodes.item(10));
				String userName = getElementString(appNodes.item(11));
				String password = getElementString(appNodes.item(12));
				// Hosts may only refer to operating systems imported from this file, since
				// clearDatabase removed all stored systems and the defaults are recreated only
				// after this method returns.
				FOperatingSystem os = oses.get(osId);
				if (os == null)
					continue;
				FHost host = new FHost();
				host.setHostName(name);
				host.setNumberOfProcessors(cpus);
				host.setMbMemory(mem);
				host.setOs(os);
				host.setPort(port);
				host.setIsActive(active);
				host.setSupportsX(x);
				host.setPortX(xPort);
				host.setTempDir(tempDir);
				host.setSftpRoot(sftpRoot);
				host.setUserName(userName);
				host.setPassword(password);
				if (host.save()) {
					hosts.put(id, host);
				}
			}
		}

		// apps
		subChildren = extractNextGroup(childNodes, index, "apps", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// An app has exactly 10 children; floatId and xHost use 0 for no reference.
				NodeList appNodes = extractNextGroup(subChildren, i, "app", 10);
				if (appNodes == null)
					continue;
				int id = getElementInt(appNodes.item(0));
				if (apps.containsKey(id))
					continue;
				String name = getElementString(appNodes.item(1));
				int reqLics = getElementInt(appNodes.item(2));
				int reqCPUs = getElementInt(appNodes.item(3));
				String desc = getElementString(appNodes.item(4));
				boolean x = getElementBoolean(appNodes.item(5));
				int floatId = getElementInt(appNodes.item(6));
				int xHost = getElementInt(appNodes.item(7));
				int xPortIndex = getElementInt(appNodes.item(8));
				int minMem = getElementInt(appNodes.item(9));
				// A zero xHost or floatId leaves that reference null; a nonzero one that maps to
				// no saved record drops the whole app. For example, floatId 5 with no saved
				// license 5 skips the app, while floatId 0 imports it without a license.
				FHost host = hosts.get(xHost);
				if (xHost != 0 && host == null)
					continue;
				FFloatingLicense flic = flics.get(floatId);
				if (floatId != 0 && flic == null)
					continue;
				FApplication app = new FApplication();
				app.setName(name);
				app.setRequiredLicenses(reqLics);
				app.setRequiredProcessors(reqCPUs);
				app.setDescription(desc);
				app.setNeedsX(x);
				app.setFloat(flic);
				app.setHostX(host);
				app.setHostXPortIndex(xPortIndex);
				app.setMinMem(minMem);
				if (app.save()) {
					apps.put(id, app);
				}
			}
		}

		// appInfos
		subChildren = extractNextGroup(childNodes, index, "appInfos", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// An appInfo links one host and one app by their file ids and has no id of its
				// own, so no duplicate check is done.
				NodeList appNodes = extractNextGroup(subChildren, i, "appInfo", 5);
				if (appNodes == null)
					continue;
				String path = getElementString(appNodes.item(0));
				int hardLics = getElementInt(appNodes.item(1));
				int prio = getElementInt(appNodes.item(2));
				int hostId = getElementInt(appNodes.item(3));
				int appId = getElementInt(appNodes.item(4));
				// Both references must resolve; unlike apps, there is no zero case here.
				FHost host = hosts.get(hostId);
				if (host == null)
					continue;
				FApplication app = apps.get(appId);
				if (app == null)
					continue;
				FApplicationInfo appInfo = new FApplicationInfo();
				appInfo.setApp(app);
				appInfo.setHost(host);
				appInfo.setNumberOfHardLics(hardLics);
				appInfo.setPath(path);
				appInfo.setPriority(prio);
				if (appInfo.save()) {
					appInfos.add(appInfo);
				}
			}
		}

		// users
		subChildren = extractNextGroup(childNodes, index, "users", -1);
		index++;
		if (subChildren != null) {
			for (int i = 0; i < subChildren.getLength(); i++) {
				// Users are not referenced by any other group, so they are collected in a list
				// rather than a map keyed by id.
				NodeList appNodes = extractNextGroup(subChildren, i, "user", 5);
				if (appNodes == null)
					continue;
				getElementInt(appNodes.item(0));
				String name = getElementString(appNodes.item(1));
				String pass = getElementString(appNodes.item(2));
				String mail = getElementString(appNodes.item(3));
				int role = getElementInt(appNodes.item(4));
				FUser user = new FUser();
				user.setEmail(mail);
				user.setName(name);
				user.setPassword(pass);
				user.setRole(role);
				if (user.save()) {
					users.add(user);
				}
			}
		}
		FLogger.info("Grid configuration import done.", getClass());
		return true;
	}

	/**
	 * Removes the current grid details from the database.
	 */
	private void clearDatabase() {

		// Deletes records that point to others before their targets: users, then application infos
		// (which point to hosts and apps), hosts (which point to operating systems), applications
		// (which point to floating licenses and hosts), floating licenses and finally operating
		// systems.
		List<FUser> users = FUser.getUsers();
		for (Iterator<FUser> userIt = users.iterator(); userIt.hasNext();) {
			userIt.next().delete();
		}

		List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappings();
		for (Iterator<FApplicationInfo> appInfoIt = appInfos.iterator(); appInfoIt.hasNext();) {
			appInfoIt.next().delete();
		}

		List<FHost> hosts = FHost.getHosts();
		for (Iterator<FHost> hostIt = hosts.iterator(); hostIt.hasNext();) {
			hostIt.next().delete();
		}

		List<FApplication> apps = FApplication.getApplications();
		for (Iterator<FApplication> appIt = apps.iterator(); appIt.hasNext();) {
			appIt.next().delete();
		}

		List<FFloatingLicense> flics = FFloatingLicense.getFloatingLicenses();
		for (Iterator<FFloatingLicense> flicIt = flics.iterator(); flicIt.hasNext();) {
			flicIt.next().delete();
		}

		List<FOperatingSystem> oses = FOperatingSystem.getOperatingSystems();
		for (Iterator<FOperatingSystem> osIt = oses.iterator(); osIt.hasNext();) {
			osIt.next().delete();
		}
	}

	private String getElementString(Node n) {
		// The text is unescaped again after the parser has already resolved entities, so a file
		// holding &amp;lt; yields a literal <.
		return StringEscapeUtils.unescapeXml(n.getTextContent());
	}

	private int getElementInt(Node n) {
		// Empty or non-numeric text throws NumberFormatException; no method of this class catches
		// it, so it propagates out of doImport.
		return Integer.parseInt(StringEscapeUtils.unescapeXml(n.getTextContent()));
	}

	private boolean getElementBoolean(Node n) {
		// Only the exact text true counts; TRUE, 1 or an empty element all read as false.
		return StringEscapeUtils.unescapeXml(n.getTextContent()).equals("true");
	}

	/**
	 * Builds a fresh configuration from the config element, reading its groups at fixed positions:
	 * dbSettings 0, security 1, general 2, hostManagement 3, logging 4, mailer 5, x 6, scheduler
	 * 7, ldap 8. Settings with side effects (RSA key, FHibernateUtil, logger, file servers, host
	 * manager, mailer, scheduler, LDAP record) are applied as they are read, and each value is
	 * also collected under its property name for the properties file written at the end. Returns
	 * null on any failure, and also when the data directory is empty.
	 */
	private FSshResourceManagerConfiguration importGeneral(Document doc, FResourceManagerAdministration admin, boolean importDbSettings) throws IOException
	{
		Node n = doc.getDocumentElement();

		if (!checkElement(n, "fsshrm")) {
			mLastError = "Malformed document to import: Missing Document element";
			FLogger.error(mLastError, getClass());
			return null;
		}
		NodeList childNodes = n.getChildNodes();
		if (childNodes == null) {
			mLastError = "Malformed document to import: Missing children of top level \"fsshrm\" element";
			FLogger.error(mLastError, getClass());
			return null;
		}
		Node configNode = null;
		// Defaults to the minimum version when no exportversion precedes config; the mailer step
		// reads an extra mode element only when this is exactly 2.
		int foundVersion = sMinimumRequiredVersion;
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node c = childNodes.item(i);
			if (c == null)
				continue;
			if (c.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if (c.getNodeName().equals("exportversion")) {
				foundVersion = Integer.parseInt(c.getTextContent());
				if (foundVersion < sMinimumRequiredVersion)
					return null;
			} else if (c.getNodeName().equals("config")) {
				configNode = c;
				break;
			}
		}
		if (configNode == null) {
			mLastError = "Malformed document to import: Missing element \"config\"";
			FLogger.error(mLastError, getClass());
			return null;
		}
		FSshResourceManagerConfiguration config = new FSshResourceManagerConfiguration();
		childNodes = configNode.getChildNodes();
		Map<String, String> properties = new HashMap<String, String>();
		if (childNodes == null) {
			mLastError = "Malformed document to import: Missing child elements of \"config\" element";
			FLogger.error(mLastError, getClass());
			return null;
		}
		// index counts config children; it is advanced after the database branch rather than
		// inside it, so security is read from position 1 even when database settings are not
		// imported.
		int index = 0;
		String encDbPass = "";
		if (importDbSettings) {
			// database
			NodeList subChildren = extractNextGroup(childNodes, index, "dbSettings", 6);
			if (subChildren == null) {
				mLastError = "Trying to import the database settings from a file without database settings.";
				FLogger.error(mLastError, getClass());
				return null;
			}
			Node item = subChildren.item(0);
			if (!checkElement(item, "jdbc")) {
				mLastError = "Malformed document to import: Missing element \"jdbc\"";
				FLogger.error(mLastError, getClass());
				return null;
			}
			String jdbcDriver = getElementString(item);
			if (jdbcDriver == null || jdbcDriver.length() == 0) {
				mLastError = "Malformed document to import: Missing jdbc driver";
				FLogger.error(mLastError, getClass());
				return null;
			}
			config.setJdbcDriver(jdbcDriver);
			properties.put("databaseJdbcDriver", jdbcDriver);

			item = subChildren.item(1);
			String dbDialect = getElementString(item);
			if (dbDialect == null || dbDialect.length() == 0) {
				mLastError = "Malformed document to import: Missing database sql dialect";
				FLogger.error(mLastError, getClass());
				return null;
			}
			config.setDbDialect(dbDialect);
			properties.put("databaseDialect", dbDialect);

			item = subChildren.item(2);
			String dbUrl = getElementString(item);
			if (dbUrl == null || dbUrl.length() == 0) {
				mLastError = "Malformed document to import: Missing database URL";
				FLogger.error(mLastError, getClass());
				return null;
			}
			config.setDbUrl(dbUrl);
			properties.put("databaseConnectionUrl", dbUrl);

			item = subChildren.item(3);
			String dbTimeout = getElementString(item);
			if (dbTimeout == null || dbTimeout.length() == 0) {
				mLastError = "Malformed document to import: Missing database connection timeout";
				FLogger.error(mLastError, getClass());
				return null;
			}
			config.setDbTimeout(dbTimeout);
			properties.put("databaseIdleConnectionTimeout", dbTimeout);

			item = subChildren.item(4);
			String dbUser = getElementString(item);
			if (dbUser == null) {
				mLastError = "Malformed document to import: Missing database user name";
				FLogger.error(mLastError, getClass());
				return null;
			}
			config.setDbUser(dbUser);
			properties.put("databaseUsername", dbUser);

			item = subChildren.item(5);
			// The password stays encrypted here; it can only be decrypted once the RSA key from
			// the security group is loaded.
			encDbPass = getElementString(item);
			if (encDbPass == null) {
				mLastError = "Malformed document to import: Missing database password";
				FLogger.error(mLastError, getClass());
				return null;
			}
		}else{
			// Without importing them, all six database settings are copied from the running
			// configuration, so FHibernateUtil is re-initialized below against the current
			// database.
			FSshResourceManagerConfiguration oldConfig = mState.getConfiguration();
			config.setJdbcDriver(oldConfig.getJdbcDriver());
			config.setDbDialect(oldConfig.getDbDialect());
			config.setDbTimeout(oldConfig.getDbTimeout());
			config.setDbUrl(oldConfig.getDbUrl());
			config.setDbUser(oldConfig.getDbUser());
			config.setDbPass(oldConfig.getDbPass());
		}
		// security
		index++; // after db settings
		// security must have exactly 5 children: the rsa group, enableAdmin, adminUser, the
		// encrypted admin password and allowAdditionalCommandsInArgs.
		NodeList subChildren = extractNextGroup(childNodes, index, "security", 5);
		if (subChildren == null) {
			mLastError = "Malformed document to import: Missing element \"security\"";
			FLogger.error(mLastError, getClass());
			return null;
		}
		// rsa must hold exactly usePass, passphrase, private key and public key, in that order.
		NodeList rsaNodes = extractNextGroup(subChildren, 0, "rsa", 4);
		if (rsaNodes == null) {
			mLastError = "Malformed document to import: Missing RSA keys";
			FLogger.error(mLastError, getClass());
			return null;
		}
		Node node = rsaNodes.item(0);
		// This flag is read without unescaping, unlike the other flags; only the exact text true
		// enables the passphrase.
		boolean useRsaPass = node.getTextContent().equals("true");
		properties.put("rsaUsePassPhrase", "" + useRsaPass);

		node = rsaNodes.item(1);
		String rsaPass = getElementString(node);
		// When usePass is false the passphrase is set to null, so the key pair, FRSA and the key
		// pair's save all run without one.
		if (!useRsaPass) {
			rsaPass = null;
		}else{
			properties.put("rsaPassPhrase", rsaPass);
		}

		node = rsaNodes.item(2);
		String privKey = getElementString(node);

		node = rsaNodes.item(3);
		String pubKey = getElementString(node);

		node = subChildren.item(1);
		boolean enableAdmin = getElementBoolean(node);
		config.setAdminEnabled(enableAdmin);
		properties.put("enableAdministration", "" + enableAdmin);

		node = subChildren.item(2);
		String adminUser = getElementString(node);
		config.setAdminUserName(adminUser);
		properties.put("administratorUser", adminUser);

		node = subChildren.item(3);
		String adminPass = getElementString(node);

		node = subChildren.item(4);
		boolean allowCommandsInArgs = getElementBoolean(node);
		config.setAllowMultipleCommands(allowCommandsInArgs);
		properties.put("allowAdditionalCommandsInArgs", "" + allowCommandsInArgs);

		// keys for storage in wrapper
		FKeyPair kp = new FKeyPair();
		// The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
		// keys wrapped over several lines still decode.
		Base64.Decoder base64Decoder = Base64.getMimeDecoder();
		byte[] privKeyBytes = base64Decoder.decode(privKey);
		byte[] pubKeyBytes = base64Decoder.decode(pubKey);
		kp.setPublicKey(pubKeyBytes);
		// Any exception from setting the private key ends the import with null and leaves
		// mLastError unchanged.
		try {
			kp.setPrivateKey(privKeyBytes, rsaPass);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		// prepare the new FRSA object
		FRSA rsa = new FRSA(KeyStoreLocation.db, null, null);
		rsa.setPassphrase(rsaPass);
		try {
			rsa.loadFromFKeyPair(kp);
		} catch (FInitalizeException e) {
			e.printStackTrace();
			return null;
		}

		// decrypt the imported passwords
		config.setRSA(rsa);
		String dbPass;
		if (importDbSettings) {
			// Decryption needs the loaded RSA object, which is why the encrypted database password
			// was held until now.
			dbPass = rsa.decrypt(encDbPass);
			config.setDbPass(dbPass);
			properties.put("databasePassword", dbPass);
		}
		String decAdminPass = rsa.decrypt(adminPass);
		config.setAdminPass(decAdminPass);
		properties.put("administratorPassword", decAdminPass);
		// FHibernateUtil is torn down and re-initialized only after the database password is
		// known, so the new setup uses the complete imported or retained settings.
		FHibernateUtil.tearDown();
		try {
			FHibernateUtil.initialize(config);
		} catch (FInitalizeException e) {
			e.printStackTrace();
			return null;
		}

		try {
			// The key pair is saved only after FHibernateUtil has been re-initialized with the new
			// configuration, using the same passphrase, or null without one.
			kp.save(rsaPass);
		} catch (FInitalizeException e1) {
			e1.printStackTrace();
			return null;
		}

		// general
		index++;
		// general must have exactly 8 children: data dir, result port, input port, transfer
		// timeout, buffer size, max jobs, delete-temp flag and time zone.
		subChildren = extractNextGroup(childNodes, index, "general", 8);
		if (subChildren == null)
			return null;
		node = subChildren.item(0);
		String dataDir = getElementString(node);
		// An empty data dir skips every remaining group and returns null at the end, so an import
		// never succeeds without one.
		if (dataDir != null && dataDir.length() != 0) {
			config.setDataDir(dataDir);
			properties.put("jobDataDir", dataDir);

			node = subChildren.item(1);
			int resultPort = getElementInt(node);
			properties.put("resultFileServerPort", "" + resultPort);

			node = subChildren.item(2);
			int inputPort = getElementInt(node);
			properties.put("inputFileServerPort", "" + inputPort);

			node = subChildren.item(3);
			int fileTimeout = getElementInt(node);
			properties.put("fileTransferTimeout", "" + fileTimeout);

			node = subChildren.item(4);
			int fileBufferSize = getElementInt(node);
			properties.put("outputBufferSize", "" + fileBufferSize);

			try {
				// Both file servers share the timeout and buffer size; they are created here but
				// only started once every group has been read.
				FResultFileServer rfServer = new FResultFileServer(mState, resultPort, fileTimeout, fileBufferSize);
				config.setResultServer(rfServer);
			} catch (FInitalizeException e) {
				e.printStackTrace();
				return null;
			}

			try {
				FInputFileServer ifServer = new FInputFileServer(mState, inputPort, fileTimeout, fileBufferSize);
				config.setInputServer(ifServer);
			} catch (FInitalizeException e) {
				e.printStackTrace();
				return null;
			}

			node = subChildren.item(5);
			int maxJobs = getElementInt(node);
			properties.put("maximumNumberOfJobs", "" + maxJobs);
			// Zero means no job pool; any other value, such as 4, gives a fixed pool of 4 threads
			// from FSshThreadFactory and sets the pool size to match.
			if (maxJobs != 0) {
				config.setThreadPoolSize(maxJobs);
				config.setThreadPool(Executors.newFixedThreadPool(maxJobs, new FSshThreadFactory()));
			} else {
				config.setThreadPool(null);
			}
			node = subChildren.item(6);
			boolean deleteTempFiles = getElementBoolean(node);
			config.setDeleteTempRemoteFiles(deleteTempFiles);

			properties.put("deleteTemporaryRemoteFiles", "" + deleteTempFiles);
			node = subChildren.item(7);
			String tz = getElementString(node);
			// TimeZone.getTimeZone returns GMT for unknown ids, so any text other than GMT that
			// comes back as GMT, such as a misspelt region, ends the import with null.
			TimeZone timeZone = TimeZone.getTimeZone(tz);
			if (!tz.equals("GMT") && timeZone.getID().equals("GMT")){
				return null;
			}
			config.setTimeZone(timeZone);
			properties.put("timeZone", tz);

			// hostmanagement
			index++;
			// hostManagement has no fixed size: items 0 to 8 are always read, and items 9 to 11
			// (interval, fingerprint check and notification address) only when the availability
			// check is active.
			subChildren = extractNextGroup(childNodes, index, "hostManagement", -1);
			if (subChildren == null)
				return null;
			node = subChildren.item(0);
			String knownHostsFile = getElementString(node);
			config.setKnownHostsFile(knownHostsFile);
			properties.put("knownHostsFile", knownHostsFile);
			
			node = subChildren.item(1);
			boolean sync = getElementBoolean(node);
			node = subChildren.item(2);
			boolean verify = getElementBoolean(node);

			config.setSynchronizeKnownHostsOnStartup(sync);
			properties.put("synchronizeKnownHostsOnStartup", "" + sync);
			
			config.setVerifyKnownHostsOnStartup(verify);
			properties.put("verifyKnownHostsOnStartup", "" + verify);
			
			node = subChildren.item(3);
			boolean knownHostsEnabled = getElementBoolean(node);
			// Disabling the check clears the known hosts file in the configuration, and the
			// property stores the inverted flag under disableKnownHostCheck.
			if (!knownHostsEnabled)
				config.setKnownHostsFile(null);

			properties.put("disableKnownHostCheck", "" + !knownHostsEnabled);

			node = subChildren.item(4);
			String testExe = getElementString(node);
			config.setTestExecutable(testExe);
			properties.put("testExecutable", testExe);

			node = subChildren.item(5);
			String testArgs = getElementString(node);
			config.setTestArguments(testArgs);
			properties.put("testArguments", testArgs);
			
			node = subChildren.item(6);
			int strat = getElementInt(node);

			// The strategy is an integer in the file but is written to the properties file as the
			// string FHostManager gives for it.
			properties.put("disableFailedHosts", FHostManager.getDisableStrategyString(strat));
			
			node = subChildren.item(7);
			boolean reschedule = getElementBoolean(node);
			properties.put("rescheduleJobsWithFailedHosts", "" + reschedule);

			node = subChildren.item(8);
			boolean activate = getElementBoolean(node);
			properties.put("activateAutomaticAvailabilityCheck", "" + activate);

			// Values used when the availability check is inactive: interval -1, no fingerprint
			// check and an empty notification address are passed to FHostManager.
			int interval = -1;
			boolean fingerprintCheck = false;
			String notificationEmail = "";
			if (activate) {
				node = subChildren.item(9);
				interval = getElementInt(node);
				properties.put("automaticAvailabilityCheckInterval", "" + interval);
				node = subChildren.item(10);
				fingerprintCheck = getElementBoolean(node);
				properties.put("automaticAvailabilityFingerprintCheck", "" + fingerprintCheck);
				node = subChildren.item(11);
				notificationEmail = getElementString(node);
				properties.put("disableNotificationAddress", notificationEmail);

			}

			try {
				config.setHostManager(new FHostManager(mState, mState.mMutex, strat, reschedule, activate, interval, fingerprintCheck,
				notificationEmail));
			} catch (FInitalizeException e) {
				e.printStackTrace();
				return null;
			}

			// logging
			index++;
			// logging must have exactly 5 children; each value is applied to FLogger at once, so
			// log settings stay changed even if a later step fails.
			subChildren = extractNextGroup(childNodes, index, "logging", 5);
			if (subChildren == null)
				return null;
			node = subChildren.item(0);
			boolean consoleEnabled = getElementBoolean(node);
			FLogger.setConsoleLogEnabled(consoleEnabled);
			properties.put("consoleLogging", "" + consoleEnabled);

			node = subChildren.item(1);
			FLogger.setConsoleLoggingLevel(getElementString(node));
			properties.put("consoleLoggingLevel", getElementString(node));

			node = subChildren.item(2);
			FLogger.setFileLoggingLevel(getElementString(node));
			properties.put("fileLoggingLevel", getElementString(node));

			node = subChildren.item(3);
			FLogger.setMaxBackups(getElementInt(node));
			properties.put("maxLogFileBackups", getElementString(node));

			node = subChildren.item(4);
			FLogger.setMaxFileSize(getElementInt(node));
			properties.put("maxLogFileSize", getElementString(node));
			// mailer
			index++;
			// mailer has a variable layout, so mailIndex walks it: the enable flag, then, if
			// enabled, host, port, an optional user and encrypted password pair, from, to, test,
			// debug and, in version 2, mode. Without a user, from sits at 3 and debug at 6; with
			// one, from is at 5 and debug at 8.
			subChildren = extractNextGroup(childNodes, index, "mailer", -1);
			if (subChildren == null)
				return null;
			int mailIndex = 0;
			node = subChildren.item(mailIndex);
			mailIndex++;
			boolean activateMailer = getElementBoolean(node);
			properties.put("smtpEnable", "" + activateMailer);
			if (activateMailer) {
				node = subChildren.item(mailIndex);
				mailIndex++;
				String host = getElementString(node);
				config.setSmtpHost(host);
				properties.put("smtpHost", host);

				node = subChildren.item(mailIndex);
				mailIndex++;
				int port = getElementInt(node);
				config.setSmtpPort(port);
				properties.put("smtpPort", "" + port);

				node = subChildren.item(mailIndex);
				mailIndex++;
				String user = null;
				String pass = null;
				// The element after port is taken as the user only if it is named user; otherwise
				// it is the from address, the SMTP user and password are stored as empty strings
				// and FMailer receives null for both.
				if (checkElement(node, "user")) {
					user = getElementString(node);
					config.setSmtpUser(user);
					properties.put("smtpUser", user);
					
					node = subChildren.item(mailIndex);
					mailIndex++;
					// The SMTP password is decrypted with the same RSA key as the database and
					// admin passwords.
					pass = rsa.decrypt(getElementString(node));
					config.setSmtpPass(pass);
					properties.put("smtpPass", pass);
					
					node = subChildren.item(mailIndex);
					mailIndex++;
				} else {
					config.setSmtpUser("");
					config.setSmtpPass("");
				}

				String from = getElementString(node);
				config.setSmtpFromAddress(from);
				properties.put("smtpFromAddress", from);

				node = subChildren.item(mailIndex);
				mailIndex++;
				String to = getElementString(node);
				config.setSmtpDefaultToAddress(to);
				properties.put("smtpDefaultToAddress", to);

				node = subChildren.item(mailIndex);
				mailIndex++;
				boolean test = getElementBoolean(node);
				config.setSmtpTestMail(test);
				properties.put("smtpTestMail", "" + test);

				node = subChildren.item(mailIndex);
				boolean debug = getElementBoolean(node);
				config.setSmtpDebug(debug);
				properties.put("smtpDebug", "" + debug);
				
				FMailer.FMailerMode mode = FMailer.FMailerMode.PLAIN;
				properties.put("smtpMode", "plain");

				// the mail mode element only exists in export version 2
				if (foundVersion == 2){
					// debug was read without advancing mailIndex, so the mode element is one
					// position after it.
					mailIndex++;
					node = subChildren.item(mailIndex);
					// Matching ignores case through toLowerCase; any text other than starttls or
					// ssl keeps PLAIN.
					String m = getElementString(node).toLowerCase();
					if (m.equals("starttls")) {
						mode = FMailer.FMailerMode.STARTTLS;
						properties.put("smtpMode", "starttls");
					} else if (m.equals("ssl")) {
						mode = FMailer.FMailerMode.SSL;
						properties.put("smtpMode", "ssl");
					}
				}
				config.setSmtpMode(mode);

				try {
					FMailer mailer = new FMailer(host, port, user, pass, from, debug, mode);
					config.setMailer(mailer);
					mailer.setDefaultToAddress(to);
					// A failed test mail only disables the mailer and the import continues; an
					// AddressException from creating or using the mailer aborts with null.
					if (test) {
						boolean ok = mailer.sendMail(from, "[SSHResourceManager] Setup test mail", "This is a test email that confirms that the mailer function of the SSHResourceManager is working");
						if (!ok){
							FLogger.error("Failed to send test email. Please check your mail settings. Disabling mail feature.", getClass());
							config.setMailer(null);
						}
					}
				} catch (AddressException e) {
					e.printStackTrace();
					return null;
				}
			} else {
				config.setMailer(null);
			}

			// X
			index++;
			// x must hold exactly the X server host name and port.
			subChildren = extractNextGroup(childNodes, index, "x", 2);
			if (subChildren == null)
				return null;
			node = subChildren.item(0);
			String server = getElementString(node);
			properties.put("XServerHostName", server);
			node = subChildren.item(1);
			int port = getElementInt(node);
			properties.put("XServerPort", "" + port);
			config.setXServerName(server);
			config.setXServerPort(port);

			// scheduler
			index++;
			subChildren = extractNextGroup(childNodes, index, "scheduler", 4);
			if (subChildren == null)
				return null;
			node = subChildren.item(0);
			String schedulerClass = getElementString(node);
			// Any scheduler class named in the file is replaced by FScheduler; a different name
			// only logs a warning.
			if (!schedulerClass.equals("com.jalterix.fsshresourcemanager.FScheduler")) {
				FLogger.warn("Trying to import a configuration that uses a custom scheduler. This is not yet supported. Using the default sceduler.", getClass());
			}
			node = subChildren.item(1);
			String hint = getElementString(node);
			properties.put("schedulerHint", hint);
			
			node = subChildren.item(2);
			String fairness = getElementString(node);
			properties.put("schedulerFairnessCriterion", fairness);

			FSshResourceManagerConfiguration.FSchedulerFairnessCriterion fairnessCrit;
			// Only owner and submitter are accepted; any other value falls back to owner and the
			// collected property is overwritten to match.
			if (fairness.equals("owner")) {
				fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.owner;
				FLogger.info("Setting scheduler fairness criterion to owner.", getClass());
			} else if (fairness.equals("submitter")) {
				fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.submitter;
				FLogger.info("Setting scheduler fairness criterion to submitter.", getClass());
			} else {
				FLogger.warn("Config file contains an invalid value for the \"schedulerFairnessCriterion\" property. Using default (owner).", getClass());
				fairnessCrit = FSshResourceManagerConfiguration.FSchedulerFairnessCriterion.owner;
				properties.put("schedulerFairnessCriterion", "owner");
			}
			config.setSchedulerFairnessCriterion(fairnessCrit);
			node = subChildren.item(3);
			boolean debug = getElementBoolean(node);
			properties.put("schedulerDebug", "" + debug);
			
			// The new scheduler replaces the state's scheduler at once and takes the host manager
			// created above, which is why hostManagement has to be read first.
			FIScheduler scheduler = new FScheduler();
			mState.mScheduler = scheduler;
			scheduler.setHostManager(config.getHostManager());
			config.setSchedulerClass(scheduler.getClass().getCanonicalName());
			properties.put("scheduler", scheduler.getClass().getCanonicalName());

			scheduler.setSchedulerDebug(debug);
			config.setSchedulerDebug(debug);
			scheduler.setSchedulerHint(hint);
			config.setSchedulerHint(hint);
			scheduler.setCheckKnownHost(knownHostsEnabled);

			// LDAP
			index++;
			// ldap must have exactly 23 children, read in the order of the setters below;
			// ldapIndex++ moves to the next child after each read.
			subChildren = extractNextGroup(childNodes, index, "ldap", 23);
			if (subChildren == null)
				return null;
			int ldapIndex = 0;
			node = subChildren.item(ldapIndex++);
			FLdapAuthenticator ldap = new FLdapAuthenticator();
			ldap.setRMConfig(config);
			ldap.setEnabled(getElementBoolean(node));
			node = subChildren.item(ldapIndex++);
			ldap.setServerName(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setPort(getElementInt(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserName(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setPassword(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setCopyOnLogin(getElementBoolean(node));
			node = subChildren.item(ldapIndex++);
			ldap.setDefaultRole(getElementInt(node));
			node = subChildren.item(ldapIndex++);
			ldap.setBaseDN(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserNameAttr(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setAdditionalUserDN(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserObjectFilter(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserEmailAttrib(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserPrimaryGroupAttrib(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setAdditionalGroupDN(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setGroupObjectFilter(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setGroupNameAttrib(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setGroupIdAttrib(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setLockedUserRoleGroup(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setUserRoleGroup(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setSuperUserRoleGroup(getElementString(node));
			node = subChildren.item(ldapIndex++);
			ldap.setLdapCacheTime(getElementInt(node));
			node = subChildren.item(ldapIndex++);
			ldap.setSyncGroupMembership(getElementBoolean(node));
			node = subChildren.item(ldapIndex++);
			ldap.setSslConnection(getElementInt(node));

			// Any exception while loading the current LDAP record is ignored and treated as no
			// record.
			FLdapAuthenticator curLdap = null;
			try {
				curLdap = FLdapAuthenticator.getLdapAuthenticator();
			} catch (Exception ignore) {
			}
			// The stored record is replaced. If it cannot be deleted, curLdap stays non-null, the
			// save below is skipped and the new record is not used; if saving fails, LDAP is set
			// to null. Either way LDAP ends up disabled instead of the import failing.
			if (curLdap != null) {
				if (!curLdap.delete()) {
					FLogger.warn("Failed to delete current LDAP configuration from database. LDAP is disabled", getClass());
					ldap = null;
				} else {
					curLdap = null;
				}
			}
			if (curLdap == null) {
				if (!ldap.save()) {
					FLogger.warn("Failed to save new LDAP configuration to database. LDAP is disabled", getClass());
					ldap = null;
				}
			}
			config.setLdapAuthenticator(ldap);

			try {
				// Servers are started only after every group has been read, so any earlier return
				// leaves them created but not started.
				config.getInputServer().startServer();
				config.getResultServer().startServer();
			} catch (FInitalizeException e) {
				e.printStackTrace();
				return null;
			}

			FLogger.info("Saving imported configuration to properties file...", getClass());
			// A properties file that cannot be written only logs an error; the configuration is
			// still returned and used.
			try {
				if (!mState.updatePropertiesFile(properties)) {
					FLogger.error("Failed to update properties file! Changes will be reverted on next restart!", getClass());
				}

			} catch (Exception e) {
				e.printStackTrace();
				FLogger.error("Failed to update properties file! Changes will be reverted on next restart!", getClass());
			}
			FLogger.info("Configuration import done.", getClass());
			return config;
		}
		// Reached only when the data directory is empty.
		return null;
	}

	private NodeList extractNextGroup(NodeList parentGroup, int index, String groupName, int expectedLength) {
		// Returns the children of the element at index when it carries the expected name.
		// expectedLength -1 skips the count check; any other value must match exactly, so an os
		// with 5 children returns null. Positions count elements only because
		// removeWhitespaceNodes has run first.
		Node group = parentGroup.item(index);
		if (!checkElement(group, groupName))
			return null;
		NodeList children = group.getChildNodes();
		if (expectedLength != -1 && (children.getLength() != expectedLength)) {
			return null;
		}
		return children;
	}

	private boolean checkElement(Node n, String expectedName) {
		// Only element nodes match, so a comment or other non-element at a position fails the
		// check.
		return (n.getNodeType() == Node.ELEMENT_NODE) && n.getNodeName().equals(expectedName);
	}

	private static boolean isInsideDirectory(File dir, File f) {
		// Canonical paths resolve .. segments and symbolic links before comparing. The separator
		// appended to the base makes a sibling such as _UPDATE_FILES_old fail the prefix test, and
		// excludes the folder itself. Any IOException counts as outside.
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Validates the file with a namespace-aware, validating parser against the XSD at schemaSource
	 * and returns true only if the error handler saw no error, fatal error or warning. Any
	 * exception while setting up or running the parser, including a file that is not well formed,
	 * ends in doFallbackValidation with a note already in mLastError.
	 */
	private boolean validateFileToImport(String fileName) {
		String baseDir = System.getProperty("catalina.home");
		File f = new File(baseDir + "/_UPDATE_FILES_/" + fileName);

		if (!isInsideDirectory(new File(baseDir + "/_UPDATE_FILES_/"), f)) {
			return false;
		}

		if (!f.exists()) {
			return false;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setValidating(true);
		try {
			factory.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			// These JAXP attributes make the validating parser check against the XSD instead of a
			// DTD; a parser that does not support them throws IllegalArgumentException, which also
			// leads to the fallback.
			factory.setAttribute(JAXP_SCHEMA_LANGUAGE, W3C_XML_SCHEMA);
			factory.setAttribute(JAXP_SCHEMA_SOURCE, new File(schemaSource));

			DocumentBuilder db = factory.newDocumentBuilder();
			FSAXErrorHandler errorHandler = new FSAXErrorHandler();
			db.setErrorHandler(errorHandler);
			Document doc = db.parse(f);
			// On failure mLastError takes only the handler's last message.
			if (!errorHandler.mValid) {
				mLastError = errorHandler.mMessage;
			} else {
				// A valid file that disables the administration interface still passes; when
				// exactly one enableAdmin element exists and it is false, the note is left in
				// mLastError for validateExportFile to return.
				NodeList l = doc.getElementsByTagName("enableAdmin");
				if (l.getLength() == 1) {
					Node n = l.item(0);
					if (!getElementBoolean(n)) {
						mLastError = "Configuration to import will disable the administration interface. ";
					}
				}
			}
			return errorHandler.mValid;
		} catch (IllegalArgumentException x) {
			mLastError = "An exception occured during Schema Validation: " + x.getMessage() + ", falling back to non-exact validation. ";
			return doFallbackValidation(f);
		} catch (ParserConfigurationException e) {
			mLastError = "An exception occured during Schema Validation: " + e.getMessage() + ", falling back to non-exact validation. ";
			return doFallbackValidation(f);
		} catch (SAXException e) {
			mLastError = "An exception occured during Schema Validation: " + e.getMessage() + ", falling back to non-exact validation. ";
			return doFallbackValidation(f);
		} catch (IOException e) {
			mLastError = "An exception occured during Schema Validation: " + e.getMessage() + ", falling back to non-exact validation. ";
			return doFallbackValidation(f);
		}
	}

	/**
	 * Records SAX problems from schema validation. Error, fatal error and warning all mark the
	 * file invalid, and mMessage keeps only the last one reported.
	 */
	private class FSAXErrorHandler implements ErrorHandler {
		boolean mValid = true;
		String mMessage = "";

		public FSAXErrorHandler() {
		}

		@Override
		public void error(SAXParseException exception) {
			mMessage = "Error validating file to import [" + exception.getLineNumber() + ":" + exception.getColumnNumber() + "]: "
			+ exception.getLocalizedMessage();
			FLogger.error(mMessage, getClass());
			mValid = false;
		}

		@Override
		public void fatalError(SAXParseException exception) {
			mMessage = "Error validating file to import [" + exception.getLineNumber() + ":" + exception.getColumnNumber() + "]: "
			+ exception.getLocalizedMessage();
			FLogger.error(mMessage, getClass());
			mValid = false;
		}

		@Override
		public void warning(SAXParseException exception) {
			mMessage = "Warning while validating file to import [" + exception.getLineNumber() + ":" + exception.getColumnNumber()
			+ "]: " + exception.getLocalizedMessage();
			FLogger.warn(mMessage, getClass());
			mValid = false;
		}

	}

	public Map<String, Object> validateExportFile(String fileName) {
		// Wraps validateFileToImport in a map with the literal keys "success" and "message", not
		// the administration keys doImport uses; the message is mLastError, which can hold a note
		// even when success is true.
		Map<String, Object> result = new HashMap<String, Object>();
		String message = "";
		boolean success = true;
		if (!validateFileToImport(fileName)){
			success = false;
		}
		message =mLastError;
		result.put("success", success);
		result.put("message", message);
		return result;
	}
	
	/**
	 * Very simple validation to check if all elements are present.
	 * 
	 * @return true if all needed elements are present
	 */
	private boolean doFallbackValidation(File f) {
		// Checks only that each listed element name occurs somewhere in the file, ignoring
		// nesting, order and counts. A parse error returns false without adding to mLastError;
		// otherwise its text is appended to the exception note already there.
		FSAXChecker handler;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// DOCTYPE declarations are rejected by the fallback parser as well.
			factory.setFeature(DISALLOW_DOCTYPE_FEATURE, true);
			SAXParser saxParser = factory.newSAXParser();
			// Names are matched against the qualified name, so an element written with a namespace
			// prefix would not count.
			Set<String> neededElements = new HashSet<String>();
			neededElements.add("fsshrm");
			neededElements.add("rmversion");
			neededElements.add("config");
			neededElements.add("dbSettings");
			neededElements.add("jdbc");
			neededElements.add("dialect");
			neededElements.add("url");
			neededElements.add("timeout");
			neededElements.add("user");
			neededElements.add("pass");
			neededElements.add("security");
			neededElements.add("rsa");
			neededElements.add("usePass");
			neededElements.add("passphrase");
			neededElements.add("privKey");
			neededElements.add("pubKey");
			neededElements.add("enableAdmin");
			neededElements.add("adminUser");
			neededElements.add("adminPass");
			neededElements.add("allowAdditionalCommandsInArgs");
			neededElements.add("general");
			neededElements.add("dataDir");
			neededElements.add("resultServerPort");
			neededElements.add("inputServerPort");
			neededElements.add("fileTransferTimeout");
			neededElements.add("outputBufferSize");
			neededElements.add("maxNumberOfJobs");
			neededElements.add("deleteTempFiles");
			neededElements.add("timeZone");
			neededElements.add("hostManagement");
			neededElements.add("knownHostsFile");
			neededElements.add("syncKnownHosts");
			neededElements.add("verifyKnownHosts");
			neededElements.add("knownHostsEnabled");
			neededElements.add("testExe");
			neededElements.add("testArgs");
			neededElements.add("disableFailedHosts");
			neededElements.add("rescheduleJobsWithFailedHosts");
			neededElements.add("activateAutomaticAvailabilityCheck");
			neededElements.add("logging");
			neededElements.add("console");
			neededElements.add("consoleLevel");
			neededElements.add("fileLevel");
			neededElements.add("maxBackups");
			neededElements.add("maxFileSize");
			neededElements.add("mailer");
			neededElements.add("x");
			neededElements.add("server");
			neededElements.add("port");
			neededElements.add("scheduler");
			neededElements.add("class");
			neededElements.add("hint");
			neededElements.add("fairness");
			neededElements.add("debug");
			neededElements.add("rmversion");
			neededElements.add("grid");
			neededElements.add("operatingSystems");
			neededElements.add("apps");
			neededElements.add("hosts");
			neededElements.add("appInfos");
			neededElements.add("floatingLicenses");
			neededElements.add("users");


			// The checker removes names from this set as it sees them, so the set is consumed by
			// this one parse.
			handler = new FSAXChecker(neededElements);

			saxParser.parse(f, handler);
		} catch (SAXException ex) {
			ex.printStackTrace();
			return false;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		// The missing names are only logged by allExisting; mLastError gets a fixed text.
		if(!handler.allExisting()){
			mLastError += "Not all required elements are existing";
			return false;
		}else{
			return true;
		}
	}

	/**
	 * Tracks which required element names have not yet appeared during a SAX parse; allExisting is
	 * true only once every name has been removed.
	 */
	class FSAXChecker extends DefaultHandler {
		Set<String> mNeededElements;

		public FSAXChecker(Set<String> neededElements) {
			mNeededElements = neededElements;
		}

		public boolean allExisting(){
			// Logs the remaining names separated by commas in the set's iteration order, for
			// example "Missing elements: grid, users", and reports false.
			if(!mNeededElements.isEmpty()){
				Iterator<String> it = mNeededElements.iterator();
				StringBuilder sb = new StringBuilder();
				if(it.hasNext()){
					String ele = it.next();
					sb.append(ele);
				}
				while(it.hasNext()){
					String ele = it.next();
					sb.append(", ");
					sb.append(ele);
				}
				FLogger.info("Missing elements: " + sb.toString(), getClass());
				return false;
			}else{
				return true;
			}
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			// Repeated elements are harmless; a name already removed is no longer in the set.
			if(mNeededElements.contains(qName)){
				mNeededElements.remove(qName);
			}
		}
	}
}
