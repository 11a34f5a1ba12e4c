/*
 * Runs an embedded Tomcat server that hosts the main web application at the root path and, when
 * the properties file enables it, a password-protected JSP management application under /manager.
 * start() configures logging, parses command-line options, builds connectors and contexts, starts
 * Tomcat and then blocks in await(). An optional background thread answers UDP multicast discovery
 * queries. While start() is blocked, restart(), shutdown() and startUpdater() can be called on the
 * instance held in sInstance; each stops the context and server from a separate thread after two
 * seconds. When await() returns, start() turns a recorded update or restart request into process
 * exit code 200, 201 or 202, and otherwise returns 0.
 */
package com.jalterix;

import com.jalterix.fsshresourcemanager.admin.FUpdateBackend;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.Properties;
import java.util.logging.LogManager;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.authenticator.AuthenticatorBase;
import org.apache.catalina.authenticator.BasicAuthenticator;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardContext;
import org.apache.catalina.deploy.SecurityCollection;
import org.apache.catalina.deploy.SecurityConstraint;
import org.apache.catalina.startup.Tomcat;
import org.apache.juli.logging.Log;
import org.apache.juli.logging.LogFactory;

public class FsshResourceManagerServer {
	static Log log = LogFactory.getLog(FsshResourceManagerServer.class);

	/**
	 * Set by the constructor to the most recently created instance, so callers without a reference
	 * can still reach restart(), shutdown() or startUpdater().
	 */
	public static FsshResourceManagerServer sInstance = null;

	/**
	 * Credentials for the management application, filled in by start() from administratorUser and
	 * administratorPassword and registered with Tomcat's user store; each stays empty when its key
	 * is absent.
	 */
	public static String adminUser="";
	public static String adminPass="";

	private Tomcat mTomcat;
	/**
	 * Update request recorded by startUpdater(); start() reads these three fields after await()
	 * returns, prints the source path and picks exit code 200, or 201 for a dry run.
	 */
	private boolean mUpdateStarted = false;
	private String mUpdateSource = "";
	private boolean mUpdateDryRun = false;
	/**
	 * Set by restart(), and therefore also by startUpdater(); after await() returns it makes
	 * start() print "Restarting" and exit with 202, unless the update branch has already exited.
	 */
	private boolean mRestart = false;

	/**
	 * Root web application created in start(); the stop threads stop it before stopping Tomcat
	 * itself.
	 */
	private Context mSshrmContext;

	public FsshResourceManagerServer()
	{
		sInstance = this;
	}

	/**
	 * Returns at once and always reports true; the stop itself runs on a new thread after a
	 * two-second pause. The only difference from shutdown() is the mRestart flag.
	 */
	public boolean restart() {
		mRestart = true;
		/**
		 * This thread is used to stop the ResourceManager on a stop signal
		 * @ingroup sshrm
		 */
		new Thread() {
			public void run() {
				log.info("Received stop signal. Server is going to shutdown.");
				// Wait 2 seconds before stopping the servlet and the server
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
					// Nothing to do here
				}

				try {
					// The web application is stopped first, then Tomcat; if one step fails, the
					// failure is logged and the next step still runs.
					mSshrmContext.stop();
				} catch (LifecycleException e) {
					e.printStackTrace();
					log.error("Failed to stop the servlet...");
				}
				try {
					mTomcat.stop();
				} catch (LifecycleException e) {
					e.printStackTrace();
					log.error("Failed to stop the server...");
				}
			}
		}.start();
		return true;
	}

	/**
	 * Same delayed stop as restart(), but mRestart stays unset, so start() returns 0 after await()
	 * unless an update was requested.
	 */
	public boolean shutdown() {
		/**
		 * This thread is used to stop the ResourceManager on a stop signal
		 * @ingroup sshrm
		 */
		new Thread() {
			public void run() {
				log.info("Received stop signal. Server is going to shutdown.");
				// Wait 2 seconds before stopping the servlet and the server
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
					// Nothing to do here
				}

				try {
					mSshrmContext.stop();
				} catch (LifecycleException e) {
					e.printStackTrace();
					log.error("Failed to stop the servlet...");
				}
				try {
					mTomcat.stop();
				} catch (LifecycleException e) {
					e.printStackTrace();
					log.error("Failed to stop the server...");
				}
			}
		}.start();

		return true;
	}

	/**
	 * Only checks that updateSource exists; if it does not, nothing is stopped and false is
	 * returned. On success it records the request and calls restart(), so both mUpdateStarted and
	 * mRestart become true, and start() later exits with 200 or 201 before reaching the restart
	 * branch.
	 */
	public boolean startUpdater(String updateSource, boolean dryRun)
	{
		File f = new File(updateSource);
		if(!f.exists())
		{
			log.error("Received request to perform a hard update, but received a non existant file as update source! Update was cancelled!");
			return false;
		}

		mUpdateStarted = true;
		mUpdateSource = updateSource;
		mUpdateDryRun = dryRun;
		this.restart();

		return true;
	}

	/**
	 * Builds an extra connector and attaches it to the Tomcat service; for https it also enables
	 * TLS with the keystore at the canonical path of certificateStores, which is where IOException
	 * can come from. The connector is returned so the caller can still set properties such as the
	 * bind address.
	 */
	private static Connector addConnector(int port, boolean https, Tomcat tomcat, File certificateStores,
			String keyPass, String keystorePass) throws IOException
			{
		Connector connector = new Connector();
		connector.setScheme(https ? "https" : "http");
		connector.setPort(port);

		connector.setProperty("maxPostSize", "0"); // Disable POST/PUT size limit

		connector.setProperty("xpoweredBy", "true");

		if (https)
		{
			connector.setSecure(true);
			connector.setProperty("SSLEnabled", "true");
			connector.setProperty("keyPass", keyPass);
			connector.setProperty("keystoreFile", certificateStores.getCanonicalPath());
			connector.setProperty("keystorePass", keystorePass);
		}
		tomcat.getService().addConnector(connector);
		return connector;
			}

	private static void printHelp()
	{
		log.info("This is the CAESES SSHResourceManager");
		log.info("Usage: java -jar sshresourcemanager<version>.jar [options] [port]");
		log.info("Port needs to be in the range of 0 - 65535");
		log.info("Possible options:");
		log.info("\t-h | help : Displays this help");
		log.info("\t-bip <address> | bindip <address> : The ip address to listen at (default: all)");
		log.info("\t-nr | noreset : Leaves processors and licenses that are marked as used in the database untouched");
		log.info("\t-nd | nodiscovery : Disables service discovery using UDP multicast");
		log.info("\t-sn <hostname> | servicename <hostname> : If the discovery service should return a certain name, this overrides the automatic lookup of the hostname");
		log.info("\t-sd <description> | servicedescriptor <description> : Optional descriptor for sevice lookup");
		log.info("\t-sdbg | servicedbg : Enables debug output from service lookup");
		log.info("\t-vmargs <args> : Sets the given arguments as the arguments for the Java VM that runs the SshResourceManager");
	}

	/**
	 * Reads SshResourceManager.properties from the directory in the catalina.home system property,
	 * which start() sets beforehand. The file name is appended with no separator, so the directory
	 * must end in one: "/opt/rm/" gives "/opt/rm/SshResourceManager.properties". A missing or
	 * unreadable file is logged and rethrown as a plain Exception carrying only the message, and
	 * the stream is closed in every case.
	 */
	private static Properties loadPropertiesFile() throws Exception {
		Properties props = new Properties();

		String baseDir = System.getProperty("catalina.home");

		FileInputStream fi = null;
		try
		{
			fi = new FileInputStream(baseDir + "SshResourceManager.properties");
			props.load(fi);

		} catch (FileNotFoundException e1) {
			log.error("Could not load configuration file \"" + baseDir +
					"SshResourceManager.properties\"");
			throw new Exception(e1.getMessage());

		} catch (IOException e1) {
			log.error("Could not load configuration file \"" + baseDir +
					"SshResourceManager.properties\"");
			throw new Exception(e1.getMessage());
		}
		finally
		{
			try
			{
				if(fi!=null) fi.close();
			}
			catch(Exception ignore)
			{

			}
		}

		return props;
	}

	/** Service discovery for the SshResourceManager
	 * 
	 * Send a datagram starting with
	 * "FSSHRMSD "
	 * to 239.255.43.21
	 * and answer to query comes as unicast from the server.
	 */
	boolean startDiscoveryService(final String ip,final int sshrmPort,final String descriptor, final String serviceName, final boolean debug)
	{
		// The listener runs on its own thread, so this method returns true even if no socket can
		// be opened later. A reply names this host by serviceName if given, else by ip, else by
		// the local host name, followed by sshrmPort and the optional descriptor.
		new Thread(new Runnable()
		{

			// Debug aid that prints the sender's address and port, then the raw payload bytes, to
			// standard output.
			private void dumpPacket(DatagramPacket packet) throws IOException
			{
				InetAddress addr = packet.getAddress();
				System.out.println("Response from: " + addr + ":" +
						packet.getPort());
				ByteArrayInputStream in = new ByteArrayInputStream(
						packet.getData(), 0, packet.getLength());
				copyStream(in, System.out);
			}

			// Copies bytes one at a time until end of stream, then flushes.
			private void copyStream(InputStream in, OutputStream out) throws IOException
			{
				BufferedInputStream bin = new BufferedInputStream(in);
				BufferedOutputStream bout = new BufferedOutputStream(out);
				//Read a character and write it to the output stream
				for(int c = bin.read(); c != -1; c = bin.read())
				{
					out.write((char) c);
				}
				bout.flush();
			}

			@Override
			public void run() {
				String address = "239.255.43.21";
				try {
					MulticastSocket socket = null;

					// Search for a local port that is available
					int possiblePorts[] = { 49152, 52128, 55123, 61254 };
					// The four candidate ports are tried in order and the first that binds is
					// kept; each failed attempt only prints its stack trace.
					for (int i = 0; i < possiblePorts.length; i++) {
						try {
							socket = new MulticastSocket(possiblePorts[i]);
							break;
						} catch (IOException ex) {
							ex.printStackTrace();
						}
					}
					// If all four ports are taken, the thread ends here and the server keeps
					// running without discovery.
					if(socket == null)
					{
						log.error("Failed to find available port for service discovery. Service discovery is disabled");
						return;
					}

					InetAddress add = InetAddress.getByName(address);
					socket.joinGroup(add);
					log.info("Started discovery service on port "+socket.getLocalPort());
					while(true) {
						// A new zero-filled buffer is made for each packet, so nothing from an
						// earlier packet carries into the text built below.
						byte[] rxbuf = new byte[8*1024]; // 8K buffers are
						// safely large
						DatagramPacket packet=new DatagramPacket(rxbuf,
								rxbuf.length);
						socket.receive(packet);
						if(debug) dumpPacket(packet);

						// The reply goes back by unicast to the exact address and port the query
						// came from.
						InetAddress client = packet.getAddress();
						int clientPort = packet.getPort();

						ByteArrayInputStream in = new ByteArrayInputStream(
								packet.getData(), 0, packet.getLength());
						BufferedInputStream bin = new BufferedInputStream(in);
						bin.read(rxbuf);

						// The string spans the whole 8 KiB array, trailing zero bytes included;
						// only its prefix matters because the check below uses startsWith.
						String str = new String(rxbuf);

						// Any datagram starting with the nine-character prefix "FSSHRMSD " is a
						// query; everything else is ignored without a reply.
						if(str.startsWith("FSSHRMSD "))
						{
							String answer ="FSSHRMSD ";
							if(!serviceName.isEmpty())
							{
								answer += serviceName + " bound ";
							}
							else if(!ip.isEmpty())
							{
								answer += ip + " bound ";
							}
							else
							{
								//By default this just returns the hostname of this computer
								//Unfortunately this will not contain the FQDN
								answer += InetAddress.getLocalHost().getHostName() + " unbound ";
							}
							// The port here is the plain HTTP port passed in by start(), not the
							// https port.
							answer +=  "" + sshrmPort;
							if(!descriptor.isEmpty())
							{
								answer +=  " " + descriptor;
							}
							packet = new DatagramPacket(answer.getBytes(), answer.getBytes().length, client, clientPort);
							if(debug) log.info("Sending service discovery answer \"" + answer + "\" to " + client.toString() + ":" + clientPort);
							socket.send(packet);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					log.info("Discovery service ended");
				}
			}
		}).start();

		return true;
	}

	/**
	 * Blocks for the server's lifetime. Returns 1 for help or startup errors and 0 after a plain
	 * shutdown; after an update or restart request it ends the JVM with System.exit instead of
	 * returning. catalinaHome is joined directly to relative paths, so it needs a trailing
	 * separator, and cl becomes the parent class loader of Tomcat's engine.
	 */
	public int start(String args[], String catalinaHome, ClassLoader cl) {

		// Set first because loadPropertiesFile() reads it further down.
		System.setProperty("catalina.home", catalinaHome);

		//Set basic logging configuration
		try {
			//Load configuration file
			String logConfPath = catalinaHome+"server/logging.properties";
			FileInputStream configFile = new FileInputStream(logConfPath);

			//Apply variables
			StringBuilder conf = new StringBuilder();
			BufferedReader br = new BufferedReader(new InputStreamReader(configFile));
			// Blank lines and lines starting with # are dropped. A line beginning with <logDir> is
			// replaced by a FileHandler directory entry pointing at catalinaHome plus "/logs";
			// every other line is copied unchanged.
			while(br.ready())
			{
				String line = br.readLine();
				if(line != null && !line.isEmpty() && !line.startsWith("#")) {

					if (line.startsWith("<logDir>")) {
						conf.append("org.apache.juli.FileHandler.directory = ");
						conf.append(catalinaHome);
						conf.append("/logs");
					} else {
						conf.append(line);
					}
					conf.append('\n');
				}
			}
			configFile.close();

			// Hand the processed logging configuration to the LogManager as a stream
			InputStream is = new ByteArrayInputStream(conf.toString().getBytes());

			// Load the server's default logging configuration
			LogManager lm = LogManager.getLogManager();
			// readConfiguration replaces the whole java.util.logging setup with the processed
			// text.
			lm.readConfiguration(is);

		} catch (IOException ex) {
			// A missing or unreadable logging file leaves logging as it was, and startup
			// continues.
			System.out.println("WARNING: Could not open configuration file");
			System.out.println("WARNING: Server Logging not configured (console output only)");
		}

		//Apply Arguments
		int port = 8080;
		// Defaults used when no port argument follows the options; the https settings are only
		// read when useHttps is true.
		int httpsPort = 8443;
		boolean useHttps = false;
		boolean blockNonHttps = false;
		boolean httpsPortSpecified = false;
		String keyStoreFile = "";
		String keystorePass = "";
		String keyPass = "";
		String bindIp = "";
		int argc = 0;

		boolean cleanUp = true; //Reset cpu utilization and licenses by default
		boolean resetRSAPassphrase = false; //Do not remove the encryption passphrase by default
		boolean enableServiceDiscovery = true;
		boolean serviceDiscoveryDbg = false;
		String serviceDescriptor = "";
		String serviceName = "";

		if (args.length > 0) {
			// Parse essential command line arguments
			boolean parsed = false;
			int i = 0;

			while (!parsed && (i < args.length)) {
				String arg = args[i].toLowerCase();

				// -r is still accepted but only logs a notice and changes nothing.
				if ((arg.equals("-r")) || (arg.equals("reset"))) {
					i++;
					log.info("The option -r is deprecated.");
				}
				else if ((arg.equals("-nr")) || (arg.equals("noreset"))) {
					i++;
					cleanUp = false;
					log.warn("No reset option is chosen. This will cause the license and CPU states not to be resetted. "
							+ "This may be a problem if the SshResourceManager was previously shut down while jobs were running.");
				}
				else if (arg.equals("-rrp") || (arg.equals("resetrsapass")))
				{
					i++;
					resetRSAPassphrase = true;
				}
				else if ((arg.equals("-h")) || (arg.equals("help"))) {
					// Help ends start() with 1 before Tomcat is created.
					printHelp();
					return 1;
				}
				else if ((arg.equals("-bip")) || (arg.equals("bindip"))) {
					i++;
					// An option that needs a value but comes last in the list is an error: help is
					// printed and start() returns 1.
					if(i >= args.length)
					{
						log.error("bindip: ip is missing");
						printHelp();
						return 1;
					}
					bindIp = args[i];
					i++;

					log.info("Binding to IP address " + bindIp + " only");
				}
				else if ((arg.equals("servicedescriptor")) || (arg.equals("-sd"))) {
					i++;
					if(i >= args.length)
					{
						log.error("servicedescriptor: descriptor is missing");
						printHelp();
						return 1;
					}
					serviceDescriptor = args[i];
					log.info("Using \"" + serviceDescriptor + "\" as a description for the service lookup");
					i++;
				}
				else if ((arg.equals("servicename")) || (arg.equals("-sn"))) {
					i++;
					if(i >= args.length)
					{
						log.error("servicename: name is missing");
						printHelp();
						return 1;
					}
					serviceName = args[i];
					log.info("Using \"" + serviceName + "\" as the hostname when answering service requests");
					i++;
				}
				else if ((arg.equals("noloopkup")) || (arg.equals("-nl"))
						|| (arg.equals("nodiscovery")) || (arg.equals("-nd"))) {
					// All four spellings, noloopkup included, disable discovery.
					i++;
					enableServiceDiscovery = false;
					log.info("Disabling service discovery using UDP multicast");
				}
				else if ((arg.equals("-sdbg")) || (arg.equals("servicedbg"))) {
					i++;
					serviceDiscoveryDbg = true;
					log.info("Enabling service discovery debug");
				}
				else {
					// Unknown argument: parsing stops without consuming it, so argc ends up
					// pointing at it.
					parsed = true;
				}
			}
			argc += i;
		}

		if(!useHttps && blockNonHttps)
		{
			// This should not be able to occur. Just to make sure it won't ever...
			log.error("Specified to only allow https, but https config is incomplete");
			printHelp();
			return 1;
		}
		else if(useHttps)
		{
			// Both passwords are read from standard input, and an empty key password falls back to
			// the keystore password. A read failure is only logged, and startup continues with the
			// values assigned so far.
			try {
				log.info("Please enter the keystore password for "+keyStoreFile);
				// TODO: Don't allow "" as a password?
				keystorePass = new String(FPasswordReader.readPassword(System.in, false, ""));

				log.info("Please enter the key password for "+keyStoreFile+" (leave empty to use the same as for the keystore)");
				keyPass = new String(FPasswordReader.readPassword(System.in, false, ""));

				if (keyPass.isEmpty())
					keyPass = keystorePass;
			} catch (IOException e) {
				e.printStackTrace();
				log.error("Error reading the password for the https keystore");
			}
		}

		// Both flags are always published as JVM system properties with the text true or false, so
		// they are never left unset.
		if (cleanUp) {
			System.setProperty("fsshrm.cleanUp", "true");
		} else {
			System.setProperty("fsshrm.cleanUp", "false");
		}

		if (resetRSAPassphrase) {
			System.setProperty("fsshrm.resetRSAPassphrase", "true");
		} else {
			System.setProperty("fsshrm.resetRSAPassphrase", "false");
		}
		if(useHttps && !httpsPortSpecified)
		{
			log.info("No https port specified, using default (8443)");
		}

		// Parse optional port argument
		if(!blockNonHttps)
		{
			// argc equals args.length when every argument was an option, so there is no port to
			// parse.
			if (args.length == argc) {
				log.info("No server port given, using default port: 8080");
				log.info("To start on a different port use: java -jar sshresourcemanager[version].jar [options] [port]");
				log.info("For more information use: java -jar sshresourcemanager[version].jar -h");
			} else {
				try {
					// Parse user defined port from commandline
					port = Integer.parseInt(args[argc]);
					// A port out of range falls back to 8080; 0 passes this check.
					if ((port < 0) || (port > 65535)) {
						log.info("The given port is out of the range of [0;65535], using standard port (8080).");
						log.info("For more information use: java -jar sshresourcemanager[version].jar -h");
						port = 8080;
					}
				} catch (NumberFormatException ex) {
					// parseInt threw before assigning, so port still holds 8080.
					log.info("Invalid parameter given for port. Needs to be an integer value in the range of [0;65535]. Using default port: 8080");
					log.info("To start on a different port use: java -jar sshresourcemanager[version].jar [options] [port]");
					log.info("For more information use: java -jar sshresourcemanager[version].jar -h");
				}
			}
		}

		String webappDirLocation = catalinaHome;

		// Start tomcat
		mTomcat = new Tomcat();

		if(!blockNonHttps)
		{
			// The port must be set before getConnector, which creates the default connector with
			// the port set at that moment.
			mTomcat.setPort(port);
			Connector c = mTomcat.getConnector();
			if(!bindIp.isEmpty())
			{
				// The address property limits the listener to one interface; an empty bindIp
				// leaves it listening on all of them.
				c.setProperty("address", bindIp);
			}
		}
		try {
			mTomcat.init();
		} catch (LifecycleException e3) {
			e3.printStackTrace();
			// A failed init is fatal: start() returns 1 before any context exists.
			log.fatal("Error initializing tomcat");
			return 1;
		}

		mTomcat.getEngine().setParentClassLoader(cl);
		mTomcat.enableNaming();

		mTomcat.setBaseDir(catalinaHome);

		if(useHttps)
		{
			// Add custom https connector
			try {
				// The https connector gets the same bind address; if the keystore path fails, the
				// error is printed and the server starts without this connector.
				Connector c = addConnector(httpsPort, true, mTomcat, new File(keyStoreFile), keyPass, keystorePass);

				if(!bindIp.isEmpty())
				{
					c.setProperty("address", bindIp);
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}

		//Load ini file
		Properties props;
		try {
			// The properties file is mandatory; without it start() returns 1.
			props = loadPropertiesFile();
		} catch (Exception e2) {
			e2.printStackTrace();
			log.fatal("Could not load properties file");
			return 1;
		}

		//setup adminstration
		boolean mgmntEnabled = props.containsKey("enableAdministration") && props.getProperty("enableAdministration").equals("true");
		// Administration needs enableAdministration set to exactly "true" plus both
		// administratorUser and administratorPassword. A missing key disables it with a warning,
		// though adminUser may already have been assigned.
		if(mgmntEnabled)
		{
			if(!props.containsKey("administratorUser"))
			{
				mgmntEnabled = false;
				log.warn("Properties files contains key \"enableAdministration\" but is missing adminstratorUser! " +
						"Administration is disabled!");
			}
			else
			{
				adminUser = props.getProperty("administratorUser");
				if(!props.containsKey("administratorPassword"))
				{
					mgmntEnabled = false;
					log.warn("Properties files contains key \"enableAdministration\" but is missing administratorPassword! " +
							"Administration is disabled!");
				}
				else
				{
					adminPass = props.getProperty("administratorPassword");
				}
			}

			if(mgmntEnabled)
			{
				//Add management application
				StandardContext mgmntContext = (StandardContext) mTomcat.addContext("/manager", new File(webappDirLocation).getAbsolutePath()
						+ "/server/jsp");
				// The /manager context serves JSPs from server/jsp under catalinaHome and is
				// marked privileged.
				mgmntContext.setPrivileged(true);

				//Add jsp support
				org.apache.catalina.Wrapper jspServlet = mgmntContext.createWrapper();
				jspServlet.setName("jsp");
				jspServlet.setServletClass("org.apache.jasper.servlet.JspServlet");
				jspServlet.addInitParameter("fork", "false");
				jspServlet.addInitParameter("xpoweredBy", "false");
				// The JSP servlet loads when the context starts, and the *.jsp and *.jspx mappings
				// send JSP requests to it.
				jspServlet.setLoadOnStartup(2);
				mgmntContext.addChild(jspServlet);
				mgmntContext.addServletMapping("*.jsp", "jsp");
				mgmntContext.addServletMapping("*.jspx", "jsp");

				// Basic authentication for the management application
				AuthenticatorBase mybasicAuth = new BasicAuthenticator();
				mybasicAuth.setSecurePagesWithPragma(false);
				mybasicAuth.setChangeSessionIdOnAuthentication(true);
				mybasicAuth.setAlwaysUseSession(true);
				// Uses HTTP Basic authentication; a session is always created, and its id is
				// changed after a successful login.
				mgmntContext.addValve(mybasicAuth);

				mgmntContext.addWelcomeFile("index.jsp");

				// Add user restriction
				SecurityConstraint constraint = new SecurityConstraint();
				SecurityCollection collection = new SecurityCollection();
				// Every path under /manager requires the manager role, which the lines below grant
				// to adminUser.
				collection.addPattern("/*");
				constraint.addAuthRole("manager");
				constraint.addCollection(collection);
				mgmntContext.addConstraint(constraint);

				mTomcat.addUser(adminUser, adminPass);
				mTomcat.addRole(adminUser, "manager");

				String addr = mTomcat.getServer().getAddress();
				if(!blockNonHttps)
				{
					log.info("Server administration is located at http://" + addr + ":" + port + "/manager");
				}
				if(useHttps)
				{
					log.info("Server administration is located at https://" + addr + ":" + httpsPort + "/manager");
				}
			}
		}

		// Starting our own servlet engine
		try {
			String rmRoot = new File(webappDirLocation).getAbsolutePath();

			// The main application is mounted at the root path with catalinaHome as its document
			// base.
			mSshrmContext = mTomcat.addWebapp("/", rmRoot);

			if(mgmntEnabled)
			{
				// FUpdateBackend is given the root context only when administration is enabled.
				FUpdateBackend.init(mSshrmContext);
			}

			mTomcat.start();

			// Discovery starts only after Tomcat has started, and it advertises the plain HTTP
			// port and the bind address.
			if(enableServiceDiscovery) startDiscoveryService(bindIp,port,serviceDescriptor,serviceName, serviceDiscoveryDbg);

			if(!blockNonHttps)
			{
				log.info("Server started on port " + port);
			}
			if(useHttps)
			{
				log.info("HTTPS Server started on port " + httpsPort);
			}

			// Blocks until the server stops; the flags checked below are the ones set while it was
			// running.
			mTomcat.getServer().await();

		} catch (IllegalArgumentException e) {
			log.error("Failed to start server");
			e.printStackTrace();
		} catch (LifecycleException e) {
			e.printStackTrace();
		}

		// Output update path if it was requested by the client
		// The path is printed on its own line to stdout, followed by a distinct exit code
		if(mUpdateStarted)
		{
			System.out.println(mUpdateSource);
			System.out.flush();
			try {
				// The short pause gives the printed path time to leave the process before
				// System.exit ends the JVM.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if(mUpdateDryRun)
			{
				// 201 marks a dry-run update and 200 a real one; in both cases the restart branch
				// below is never reached.
				System.exit(201);
			}
			else
			{
				System.exit(200);
			}
		}

		if(mRestart)
		{
			System.out.println("Restarting");
			System.out.flush();
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// 202 signals a restart without an update; a plain shutdown falls through to return 0.
			System.exit(202);
		}

		return 0;
	}
}
