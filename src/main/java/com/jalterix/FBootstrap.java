package com.jalterix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Starts the server through a class loader holding the jars found under dbdriver, then hands the
 * server's exit code to the JVM.
 */
public class FBootstrap {
	public static int ExitCode = 0;
	public static String BootstrapVersion = "1.0";
	public static String LauncherJarFile = "sshresourcemanager.jar";
	
	/**
	 * Program entry point
	 * 
	 * @param args command line arguments, passed on to the application
	 */
	public static void main(String[] args) throws UnsupportedEncodingException {
		// Use the current working directory as the base path, with forward slashes.
		File f = new File(".");
		// getAbsolutePath of "." ends in "/.", so "/opt/sshrm/." becomes "/opt/sshrm/". The
		// trailing slash is kept because the server appends names such as
		// "server/logging.properties" directly.
		String decodedPath = f.getAbsolutePath();
		if(decodedPath.endsWith(".")) decodedPath = decodedPath.substring(0, decodedPath.length() - 1);

		if(decodedPath.contains("\\")) decodedPath = decodedPath.replace("\\", "/");
		
		System.out.println(decodedPath);
		
		// A missing or unreadable dbdriver folder leaves this list empty, and the loader then only
		// delegates to its parent.
		List<URL> classpath = new ArrayList<>();
		try {
			addJarFileUrls(classpath, new File(decodedPath + File.separator + "dbdriver"));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		// The parent is the system class loader, so the server class itself resolves from the
		// launcher's own classpath.
		ClassLoader cl = new URLClassLoader(classpath.toArray(new URL[0]));
		Thread.currentThread().setContextClassLoader ( cl );
		System.exit(start(args, decodedPath, cl));
	}
	
	/**
	 * Get bootstrap client's last return exit code
	 * 
	 * @return exit code
	 */
	public static int getExitCode() {
		return ExitCode;
	}
	
	/**
	 * Actually start the component loader and the client
	 * 
	 * @param args command-line arguments, passed on to the application's start method
	 * @param decodedPath base path containing the dbdriver folder
	 * @param cl global class loader containing the driver classes
	 * @return exit code returned by the application
	 */
	public static int start(String[] args, String decodedPath, ClassLoader cl) {
		
		try
		{
			// Every manifest on the classpath is read. Only the one naming this class as
			// Main-Class sets the version; otherwise "1.0" stays.
			Enumeration<URL> resources = FBootstrap.class.getClassLoader().getResources("META-INF/MANIFEST.MF");
	        while (resources.hasMoreElements()) {
	            InputStream in = resources.nextElement().openStream();
	            Manifest manifest = new Manifest(in);
	            in.close();
	            Attributes mainAtts = manifest.getMainAttributes();
	    		String mc = mainAtts.getValue("Main-Class");
	    		
	    		if (mc != null) {
	    			if (mc.equals("com.jalterix.FBootstrap")) {
	    	    		BootstrapVersion = mainAtts.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
	    	    		if (BootstrapVersion == null) BootstrapVersion = "1.0";
	    			}
	    		}
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}

		System.out.println("SshRM Bootstrap: " + BootstrapVersion);
		
		try {
			// The server may call System.exit itself with 200, 201 or 202, and then this method
			// never returns.
			Class<?> appClass = cl.loadClass("com.jalterix.FsshResourceManagerServer");
			Object app = appClass.newInstance();
			Method m = app.getClass().getMethod("start", String[].class, String.class, ClassLoader.class);
			Object[] param = {args, decodedPath, cl};
			Object retVal = m.invoke(app, param);
			// A reflection failure or a non-Integer result is caught below and becomes exit code
			// 1.
			ExitCode = (Integer) retVal;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			ExitCode = 1;
		}
		
		System.out.println("Bootstrap is halting...");
		return ExitCode;
	}
	
	/**
	 * Recursively enumerate jar files to fill the classloader
	 * @param jarUrls list receiving the URLs of the jar files found
	 * @param root directory to search
	 * @throws MalformedURLException if a file cannot be converted to a URL
	 */
	private static void addJarFileUrls(List<URL> jarUrls, File root) throws MalformedURLException {
		// This is null for a path that is not a directory or cannot be listed, and such a path is
		// skipped silently.
		final File[] children = root.listFiles();
		if (children == null) {
			return;
		}
		for (int i = 0; i < children.length; i++) {
			final File child = children[i];
			if (child.isDirectory() && child.canRead()) {
				addJarFileUrls(jarUrls, child);
				continue;
			}

			/**
			 * Accept only readable files with .jar extensions
			 */
			if (child.isFile() && child.canRead() && child.getName().toLowerCase().endsWith(".jar")) {
				jarUrls.add(child.toURI().toURL());
			}
		}
	}
}
