package com.jalterix.fsshresourcemanager;

import com.jalterix.FsshResourceManagerServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.After;

/**
 * Lays out an installation in the working directory of the test run (the resource manager reads
 * SshResourceManager.properties from there), starts the real server in-process and talks to it
 * the way a CAESES client does: XML-RPC, the input file server and the result file server.
 */
public abstract class ServerTestSupport {

	/**
	 * Absolute working directory ending in a slash, so names can be appended directly.
	 */
	protected static final String HOME = new File("").getAbsolutePath() + "/";
	protected static final String ADMIN_PASS = "adminpass";
	/**
	 * Without project.basedir, the project root is taken to be two levels above the working
	 * directory.
	 */
	private static final File SOURCES = new File(System.getProperty("project.basedir", "../.."));

	protected static int sPort;
	/** the state of a test that runs the resource manager without the server */
	protected FSshResourceManagerState mState;
	/**
	 * Counts installations in this JVM so each gets database test1, test2, ...
	 */
	private static int sInstallations = 0;
	private static Thread sServerThread;

	/** Starts the state anew on the installation, as the servlet does, and a processor on it */
	protected FSshResourceManager restart() throws Exception {
		stopState();
		mState = new FSshResourceManagerState(false);
		FSshResourceManager rm = new FSshResourceManager();
		rm.init(mState);
		return rm;
	}

	@After
	public void stopState() {
		if (mState != null) {
			mState.tearDown();
			mState = null;
		}
	}

	/** Empties the working directory and lays out a fresh installation with the sample settings plus the given ones */
	protected static void prepareInstallation(String... settings) throws IOException {
		File home = new File(HOME);
		File[] old = home.listFiles();
		// listFiles returns null when HOME cannot be listed; then nothing is removed.
		if (old != null) {
			for (File f : old) {
				delete(f.toPath());
			}
		}
		// Both trees are copied into the same directory. Files.copy does not overwrite, so a file
		// present in both trees makes the second copy throw.
		copyTree(new File(SOURCES, "src/main/installation").toPath(), home.toPath());
		copyTree(new File(SOURCES, "src/main/webapp").toPath(), home.toPath());
		Files.createDirectories(new File(home, "server/jsp").toPath());
		copyTree(new File(SOURCES, "src/main/jsp").toPath(), new File(home, "server/jsp").toPath());
		// HSQLDB keeps a database open in the process: each installation gets a database of its own
		setProperties("administratorPassword", ADMIN_PASS,
				"databaseConnectionUrl", "jdbc:hsqldb:file:db/test" + (++sInstallations) + ";sql.ignore_case=true");
		setProperties(settings);
		// The server takes its installation directory from catalina.home.
		System.setProperty("catalina.home", HOME);
	}

	/** Changes settings in the installation's SshResourceManager.properties: name, value, name, value, ... */
	protected static void setProperties(String... settings) throws IOException {
		File file = new File(HOME, "SshResourceManager.properties");
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		// Settings are read in name/value pairs; an unpaired last name is ignored.
		for (int i = 0; i + 1 < settings.length; i += 2) {
			props.setProperty(settings[i], settings[i + 1]);
		}
		try (OutputStream out = new FileOutputStream(file)) {
			// store writes the file anew, so its earlier comments and order are not kept.
			props.store(out, null);
		}
	}

	/**
	 * A missing source is skipped. Files.walk lists a directory before its contents, so each
	 * target directory exists before its files are copied.
	 */
	protected static void copyTree(Path from, Path to) throws IOException {
		if (!Files.isDirectory(from)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				// Resolving the relative path as a string lets it resolve on the target's file
				// system.
				Path target = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
	}

	protected static void delete(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> paths = Files.walk(path)) {
			// Reverse order puts children before their parent, so every directory is empty when it
			// is deleted.
			for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

	/**
	 * A port the system had free when asked; the probe socket is closed before the port is
	 * returned.
	 */
	protected static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/** Starts the server as the bootstrap does and waits until the resource manager answers */
	protected static void startServer(String... options) throws Exception {
		sPort = freePort();
		// "-nd", then the given options, and the port always last.
		final String[] args = new String[options.length + 2];
		args[0] = "-nd";
		System.arraycopy(options, 0, args, 1, options.length);
		args[args.length - 1] = "" + sPort;
		// The server runs on its own thread; stopServer joins that thread after shutdown.
		sServerThread = new Thread(() -> new FsshResourceManagerServer().start(args, HOME, ServerTestSupport.class.getClassLoader()));
		sServerThread.start();
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				// getPublicKey needs no login, so it serves as a readiness probe. Any failure
				// counts as not yet started; retries run every 200 ms for up to 60 s.
				rpc(null, null).execute("sshResourceManager.getPublicKey", new Object[0]);
				return;
			} catch (Exception e) {
				Thread.sleep(200);
			}
		}
		throw new IllegalStateException("The server did not start");
	}

	protected static void stopServer() throws InterruptedException {
		// Nothing is stopped if the server was never started. The join waits at most 30 s.
		if (FsshResourceManagerServer.sInstance != null && sServerThread != null) {
			FsshResourceManagerServer.sInstance.shutdown();
			sServerThread.join(30000);
		}
	}

	protected static XmlRpcClient rpc(String user, String pass) throws IOException {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		config.setServerURL(new URL("http://127.0.0.1:" + sPort + "/"));
		config.setEnabledForExtensions(true);
		config.setBasicUserName(user);
		config.setBasicPassword(pass);
		XmlRpcClient client = new XmlRpcClient();
		client.setConfig(config);
		return client;
	}

	@SuppressWarnings("unchecked")
	protected static <T> T call(XmlRpcClient client, String method, Object... params) throws Exception {
		return (T) client.execute("sshResourceManager." + method, params);
	}

	/** Sends files to the input file server, as the client does after startJobv2 */
	protected static void sendInputFiles(int port, String jobId, Map<String, byte[]> files) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			PrintStream out = new PrintStream(socket.getOutputStream());
			expect(in, out, "HELO", "HELO");
			expect(in, out, jobId, jobId);
			out.print(files.size() + "\n" + 65536 + "\n");
			out.flush();
			expect(in, "GO");
			for (Map.Entry<String, byte[]> file : files.entrySet()) {
				expect(in, out, file.getKey(), "OK");
				expect(in, out, "" + file.getValue().length, "OK");
				out.write(file.getValue());
				out.flush();
				expect(in, "DONENEXT");
				expect(in, "ACK");
			}
			out.print("DONE\n");
			out.flush();
			expect(in, "THANX");
		}
	}

	/** Fetches the result files of a job from the result file server */
	protected static Map<String, byte[]> fetchResults(int port, String jobId) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		try (Socket socket = new Socket("127.0.0.1", port)) {
			InputStream raw = socket.getInputStream();
			PrintStream out = new PrintStream(socket.getOutputStream());
			expect(raw, out, "HELO", "HELO");
			expect(raw, out, jobId, "GO");
			String name;
			while (!(name = readLine(raw)).equals("DONE")) {
				out.print("OK\n");
				out.flush();
				int size = Integer.parseInt(readLine(raw));
				out.print("GO\n");
				out.flush();
				byte[] data = new byte[size];
				int read = 0;
				// read may return fewer bytes than asked, so reading continues until size bytes
				// are in.
				while (read < size) {
					read += raw.read(data, read, size - read);
				}
				files.put(name, data);
				// An empty file is not confirmed with OK.
				if (size > 0) {
					out.print("OK\n");
					out.flush();
				}
			}
			out.print("BYE\n");
			out.flush();
		}
		return files;
	}

	private static void expect(BufferedReader in, PrintStream out, String send, String answer) throws IOException {
		out.print(send + "\n");
		out.flush();
		expect(in, answer);
	}

	private static void expect(BufferedReader in, String answer) throws IOException {
		String line = in.readLine();
		if (!answer.equals(line)) {
			throw new IOException("Expected " + answer + " but received " + line);
		}
	}

	private static void expect(InputStream in, PrintStream out, String send, String answer) throws IOException {
		out.print(send + "\n");
		out.flush();
		String line = readLine(in);
		if (!answer.equals(line)) {
			throw new IOException("Expected " + answer + " but received " + line);
		}
	}

	// reads a line byte by byte, so that no file data is buffered away
	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			line.write(c);
		}
		return line.toString();
	}
}
