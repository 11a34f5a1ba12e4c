/*
 * Runs the server jar in a child JVM and supervises it in a loop, relaying its output and acting
 * on its exit code. main finds the installation root from where this class was loaded, picks a
 * java executable and builds the command line. On exit code 200, main passes the child's last
 * printed line to performUpdate as the path of an update zip. performUpdate calls createBackups to
 * move "server" and "WEB-INF" aside, extracts matching entries, then calls restoreBackups or
 * removeBackups. The two static backup flags carry createBackups' results to those calls, so
 * createBackups must run first in each update.
 */
package com.jalterix;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class FBootstrapStepOne {
  /**
   * Holds the running child so the shutdown hook can destroy it; it is reset to null after each
   * run, so the hook does nothing between runs.
   */
  static Process sSshrm = null;

	public static void main(String[] args) throws UnsupportedEncodingException, IOException {
		String decodedPath = FBootstrapStepOne.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		decodedPath = URLDecoder.decode(decodedPath, "UTF-8");
		// Reduces the code location to the installation root; for a jar it keeps the containing
		// directory, e.g. "/opt/app/boot.jar" becomes "/opt/app/".
		if(decodedPath.endsWith("server/bin/WEB-INF/classes/"))
			decodedPath = decodedPath.replace("server/bin/WEB-INF/classes/", "");
		else if(decodedPath.endsWith(".jar"))
			decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf('/')+1);
		// Cuts everything from "/launcher" on, e.g. "/opt/app/launcher/" becomes "/opt/app".
		if(decodedPath.indexOf("/launcher") != -1)
			decodedPath = decodedPath.substring(0, decodedPath.indexOf("/launcher"));
		System.out.println(decodedPath);

		   // attach shutdown handler to catch control-c
    Runtime.getRuntime().addShutdownHook(new Thread() {
      // Runs when the JVM shuts down, including on Ctrl-C, so the child server does not outlive
      // the launcher.
      @Override public void run() {
        if(sSshrm != null)
          sSshrm.destroy();
      }
    });
    
		String fileSeparator = System.getProperty("file.separator");
		String javaHome = System.getenv("JAVA_HOME");
		// JAVA_HOME takes precedence over the home of the JVM running this launcher.
		if(javaHome == null)
		  javaHome = System.getProperty("java.home");
	
		String javaExe = javaHome +fileSeparator+"bin"+fileSeparator+"java";
		File javaFile = new File(javaExe);
		// Tries bin/java, then bin/java.exe, and finally falls back to a bare "java" that the OS
		// resolves through PATH.
		if(!javaFile.exists()){
		  javaExe = javaExe + ".exe";
		  javaFile = new File(javaExe);
		  if(!javaFile.exists()){
		    System.out.println("Failed to identify java executable. Trying \"java\" hoping that it is on the path!");
		    javaExe = "java";
		  }
		  else
		    System.out.println("Identified java executable to be: " + javaExe + ". Using that one to start the updater and to restart the SshResourceManager. If you wish to use a different one, set the JAVA_HOME environment variable to the desired JRE.");
		}
                else
                  System.out.println("Identified java executable to be: " + javaExe);

		
		File wd = new File(decodedPath);
		try {
      // On success the path is canonical and ends with a separator; on failure the uncanonicalized
      // path is kept without the trailing separator.
      decodedPath = wd.getCanonicalPath();
      decodedPath += fileSeparator;
    }
    catch (IOException e1) {
      e1.printStackTrace();
    }
		String sshrmJar = decodedPath+fileSeparator+"server"+fileSeparator+"sshresourcemanagerserver.jar";

		List<String> cmd = new ArrayList<String>();
		cmd.add(javaExe);
		// Only the first "-vmargs" is used: the argument after it is split on single spaces and
		// each piece becomes a JVM option before -jar. For example, -vmargs "-Xmx512m -Dx=1" adds
		// two options. A trailing -vmargs adds nothing.
		for(int i=0; i<args.length; i++){
			if(args[i].startsWith("-vmargs")){
				if(args.length > ++i){
					String vmargsString = args[i];
					String[] vmargs = vmargsString.split(" ");
					for(int j=0; j<vmargs.length; j++)
						cmd.add(vmargs[j]);
				}
				break;
			}
		}
		cmd.add("-jar");
		cmd.add(sshrmJar);
		// Forwards every other argument after the jar, skipping each -vmargs flag together with
		// the argument that follows it.
		for(int i=0; i<args.length; i++){
			if(args[i].startsWith("-vmargs")){
				i++;
				continue;
			}
			cmd.add(args[i]);
		}
		boolean done = false;
		// One builder serves every restart, so each run reuses the same command and working
		// directory. Merging stderr into stdout lets the single reader below drain both streams.
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(wd);
		pb.redirectErrorStream(true) ;
		while(!done){
		  List<String> commandList = pb.command();
		  Iterator<String> it = commandList.iterator();
		  String command = "";
		  while(it.hasNext())
		    command += it.next() +" ";
		  System.out.println("Running: " + command.trim());
			sSshrm = pb.start();
			InputStream stdout = sSshrm.getInputStream() ;
			OutputStream stdin = sSshrm.getOutputStream() ;
			String line = "" ;
			String lastLine = "";
			BufferedReader brCleanUp =  new BufferedReader (new InputStreamReader (stdout));
			// Reads until the child closes its output. A line that is exactly "$>" acts as a
			// prompt: one byte from the launcher's stdin is forwarded instead of printing the
			// line. Every other line is echoed and remembered, and the last one becomes the update
			// source on exit code 200.
			while ((line = brCleanUp.readLine ()) != null) {
        if(line.equals("$>")){
          // System.in.read blocks for one byte; at end of input it returns -1, and write(int) then
          // sends its low 8 bits.
          stdin.write(System.in.read());
          stdin.flush();
        }
        else{
				  System.out.println (line);
				  lastLine = line;
				}
			}
      try {
        sSshrm.waitFor();
      }
      catch (InterruptedException e) {
        e.printStackTrace();
      }
			// Exit codes: 200 updates from lastLine, then restarts; 201 only sleeps five seconds,
			// then restarts; 202 restarts at once. Any other code ends the loop, and main returns.
			int exValue = sSshrm.exitValue();
			sSshrm = null;
			System.out.println("SSHRM has exited with code: " + exValue);
			if(exValue == 200 || exValue == 201){
        if(exValue == 200)
  				performUpdate(decodedPath, fileSeparator, lastLine);
        else{
          System.out.println("Update simulation requested. Sleeping for five seconds...");
          try {
            Thread.sleep(5000);
          }
          catch (InterruptedException e) {}
        }
				System.out.println("Restarting...");
				done = false;
			}
			else if(exValue == 202)
				done = false;
			else
				done = true;
		}
	}
	
	/**
	 * Written by createBackups and read by restoreBackups and removeBackups; they describe only
	 * the most recent update.
	 */
	private static boolean serverBackupCreated = false;
  private static boolean sshrmBackupCreated = false;
	
	/**
	 * A missing or unreadable zip only prints a message and leaves the installation untouched,
	 * because backups start only after the zip opens. Only entries whose names start with "server"
	 * or "WEB-INF" are extracted. main restarts the server whatever the outcome.
	 */
	public static void performUpdate(String installationPath, String fileSeparator, String updateSourcePath){
		System.out.println("Updating from: " + updateSourcePath);
		File updateSourceFile = new File(updateSourcePath);
		if(!updateSourceFile.exists()){
			System.out.println("Invalid update source. File does not exist. Update failed.");
		}
		else{
			ZipFile updateSource = null;
			try {
				updateSource = new ZipFile(updateSourcePath);
			}
			catch(ZipException ex){
			  ex.printStackTrace();
				System.out.println("Failed to open update source file. Invalid zip file");
			}
			catch (java.io.IOException ex) {
			  ex.printStackTrace();
			  System.out.println("Failed to open update source file. General IO error");
			}
			if(updateSource != null){
				System.out.println("Creating backups...");
        createBackups(installationPath, fileSeparator);
				System.out.println("Installing new files...");
				boolean allGood = true;
				Enumeration<? extends ZipEntry> entries = updateSource.entries();
				while(entries.hasMoreElements()){
					ZipEntry entry = entries.nextElement();
					if(entry.getName().startsWith("server") ||
						 entry.getName().startsWith("WEB-INF")){
						try{
				      if(!extractFileFromZip(installationPath, updateSource, entry))
				      	allGood = false;
						}
						catch (FileNotFoundException e) {
					    e.printStackTrace();
							allGood = false;
						}
						catch (IOException e) {
							e.printStackTrace();
							allGood = false;
						}
					}
				}
				// Any failed entry restores every directory that was backed up. On success, the
				// backups are removed, and the success message is printed only if at least one
				// backup existed.
				if(!allGood)
				  restoreBackups(installationPath, fileSeparator);
				else if(serverBackupCreated || sshrmBackupCreated){
          removeBackups(installationPath, fileSeparator);
					System.out.println("Update succeeded");
				}
				try{				
				 updateSource.close();
				}
				catch (IOException e) {}
			}
		}
	}

  /**
   * Deletes the suffixed copies made by createBackups; failures are reported but not otherwise
   * handled.
   */
  private static void removeBackups(String installationPath, String fileSeparator) {
    if(sshrmBackupCreated){
			File sshrmBackup = new File(installationPath+fileSeparator+WEB_INF_SUFFIX);
			if(!deleteDir(sshrmBackup))
			  System.out.println("Failed to remove the backup");
    }
		if(serverBackupCreated){
			File serverBackup = new File(installationPath+fileSeparator+SERVER_SUFFIX);
			if(!deleteDir(serverBackup))
        System.out.println("Failed to remove the backup");
		}
  }

  /**
   * For each backed-up directory, deletes the partly installed one if present, then renames the
   * backup into place. If that delete fails, the backup keeps its suffixed name.
   */
  private static void restoreBackups(String installationPath, String fileSeparator) {
    System.out.println("Problems occured while installing the new version");
    if(serverBackupCreated){
      System.out.println("Restoring backed up version");
      File curServer = new File(installationPath+fileSeparator+SERVER);
      File serverBackup = new File(installationPath+fileSeparator+SERVER_SUFFIX);
      if(curServer.exists() && !deleteDir(curServer))
        System.out.println("Failed to restore backed up version.");
      else{
        if(serverBackup.renameTo(curServer))
          System.out.println("Restored old version");
        else
          System.out.println("Failed to restore backed up version.");
      }
    }
    if(sshrmBackupCreated){
      System.out.println("Restoring backed up version");
      File curSshrm = new File(installationPath+fileSeparator+WEB_INF);
      File sshrmBackup = new File(installationPath+fileSeparator+WEB_INF_SUFFIX);
      if(curSshrm.exists() && !deleteDir(curSshrm))
        System.out.println("Failed to restore backed up version.");
      else{
        if(sshrmBackup.renameTo(curSshrm))
          System.out.println("Restored old version");
        else
          System.out.println("Failed to restore backed up version.");
      }
    }
  }

  /**
   * For "server" and for "WEB-INF", this first deletes any stale backup, then renames the live
   * directory to its suffixed name. If the stale backup cannot be deleted or the rename fails, the
   * live directory is deleted instead. Extraction then starts without it, and the flag stays
   * false, so no restore is attempted for that directory.
   */
  private static void createBackups(String installationPath, String fileSeparator) {
    File curServer = new File(installationPath+fileSeparator+SERVER);
		File serverBackup = new File(installationPath+fileSeparator+SERVER_SUFFIX);
		boolean serverBackupPossible = true;
		if(serverBackup.exists()){
			if(!deleteDir(serverBackup)){
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				serverBackupPossible = false;
			}
		}
		// Reset here so that a flag left over from an earlier update cannot trigger a restore or
		// removal.
		serverBackupCreated = false;
		if(serverBackupPossible){
			if(!curServer.renameTo(serverBackup)){
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				if(!deleteDir(curServer))
					System.out.println("Failed to delete the current installation. Update may fail.");
			}
			else 
				serverBackupCreated = true;
		}
		else{
			if(!deleteDir(curServer))
				System.out.println("Failed to delete the current installation. Update may fail.");
		}

		File curSshrm = new File(installationPath+fileSeparator+WEB_INF);
		File sshrmBackup = new File(installationPath+fileSeparator+WEB_INF_SUFFIX);
		boolean sshrmBackupPossible = true;
		if(sshrmBackup.exists()){
			if(!deleteDir(sshrmBackup)){
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				sshrmBackupPossible = false;
			}
		}
		sshrmBackupCreated = false;
		if(sshrmBackupPossible){
			if(!curSshrm.renameTo(sshrmBackup)){
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				if(!deleteDir(curSshrm))
					System.out.println("Failed to delete the current installation. Update may fail.");
			}
			else 
				sshrmBackupCreated = true;
		}
		else{
			if(!deleteDir(curSshrm))
				System.out.println("Failed to delete the current installation. Update may fail.");
		}
  }

	private final static String SERVER_SUFFIX = "__server__";
	private final static String WEB_INF_SUFFIX = "__WEB-INF__";
  private final static String SERVER = "server";
  private final static String WEB_INF = "WEB-INF";
	/**
	 * Deletes recursively and keeps going after individual failures. It returns false if the
	 * target does not exist or if any file or directory could not be deleted. If listFiles returns
	 * null, the final delete of the directory itself is still attempted.
	 */
	static boolean deleteDir(File dir) {
		if(!dir.exists()){
			System.out.println("Directory: " + dir.getAbsolutePath() + " does not exist");
			return false;
		}
		boolean allGood = true;
	  if (dir.isDirectory()) {
	      File[] files = dir.listFiles();
	      if(files != null){
		      for (int i=0; i<files.length; i++){
	      	  File file = files[i];
		      	  if(file.isDirectory()){
		    		  boolean success = deleteDir(file);
		    		    if (!success)
		    		    	allGood = false;
		    	  }
		    	  else{
		    		  if(!file.delete()){
		    		  	allGood = false;
		    		  	System.out.println("Failed to delete file: " + file.getAbsolutePath());
		    		  }
		    	  }
	      	}
	    }
	    if(!dir.delete()){
	    	allGood = false;
	    	System.out.println("Failed to delete directory " + dir.getAbsolutePath());
	    }
	  }
    else{
    	if(!dir.delete()){
    		allGood = false;
    		System.out.println("Failed to delete file: " + dir.getAbsolutePath());
    	}
    }

		return allGood;
  }

	/**
	 * Returns false for an entry that would resolve outside the installation directory, such as
	 * "server/../../x", so performUpdate treats the update as failed. Directory entries only
	 * ensure the directory exists. File entries overwrite any existing file.
	 */
	private static boolean extractFileFromZip(final String installationPath, final ZipFile zipFile,
			final ZipEntry entry) throws FileNotFoundException, IOException {
		final File toPath = new File(installationPath, entry.getName());
		if(!isInsideWorkingDir(installationPath, toPath)){
			System.err.println("Skipping entry outside of the installation directory: " + entry.getName());
			return false;
		}
		if(entry.isDirectory()){
			System.err.println("Extracting directory: " + entry.getName());
			return toPath.isDirectory() || toPath.mkdirs();
		}
		// Parent directories are created here because a zip need not list its directories as
		// separate entries before their files.
		toPath.getParentFile().mkdirs();
		System.err.println("Extracting file: " + entry.getName() + " to: " + toPath);
		final InputStream is = zipFile.getInputStream(entry);
		final OutputStream os = new BufferedOutputStream(new FileOutputStream(toPath));
		copyInputStream(is, os);
		// Errors while closing are ignored; the entry still counts as extracted.
		try{
			is.close();
			os.close();
		}
		catch (IOException e){
		}
		return true;
	}

	/**
	 * Comparing canonical paths resolves ".." and symbolic links. Adding the separator keeps a
	 * sibling such as "/opt/app2" from matching the base "/opt/app". The base itself counts as
	 * inside.
	 */
	private static boolean isInsideWorkingDir(final String installationPath, final File file) throws IOException {
		final String base = new File(installationPath).getCanonicalPath();
		final String target = file.getCanonicalPath();
		final String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(basePrefix);
	}

	private static final void copyInputStream(final InputStream in, final OutputStream out)
			throws IOException{
		final byte[] buffer = new byte[1024];
		int len;
		// read returns -1 only at end of stream, and a 0-byte read writes nothing. The caller owns
		// and closes both streams.
		while((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
	}
}
