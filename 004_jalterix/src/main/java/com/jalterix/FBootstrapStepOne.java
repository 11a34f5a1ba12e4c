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
	static Process sSshrm = null;
	
	public static void main(String[] args) throws UnsupportedEncodingException, IOException {
		File wd;
		
		
		// Derive the installation directory from where this class was loaded
		String path = FBootstrapStepOne.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String decodedPath = URLDecoder.decode(path, "UTF-8");
		if (decodedPath.endsWith("server/bin/WEB-INF/classes/")) {
			decodedPath = decodedPath.replace("server/bin/WEB-INF/classes/", "");
		} else if (decodedPath.endsWith(".jar")) {
			decodedPath = decodedPath.substring(0, decodedPath.lastIndexOf('/')+1);
		}
		if (decodedPath.indexOf("/launcher") != -1) {
			decodedPath = decodedPath.substring(0, decodedPath.indexOf("/launcher"));
		}
		System.out.println(decodedPath);
		
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				if(sSshrm != null) {
					sSshrm.destroy();
				}
			}
		});
		
		
		String pathSeparator = System.getProperty("file.separator");
		String javaHome = System.getenv("JAVA_HOME");
		if (javaHome == null) {
			javaHome = System.getProperty("java.home");
		}
		String javaExe = javaHome + pathSeparator + "bin" + pathSeparator + "java";
		File javaFile = new File(javaExe);
		if(!javaFile.exists()) {
			javaExe += ".exe";
			javaFile = new File(javaExe);
			if(!javaFile.exists()) {
				System.out.println("Failed to identify java executable. Trying \"java\" hoping that it is on the path!");
				javaExe = "java";
			} else {
				System.out.println("Identified java executable to be: " + javaExe + ". Using that one to start the updater and to restart the SshResourceManager. If you wish to use a different one, set the JAVA_HOME environment variable to the desired JRE." );
			}
		} else {
			System.out.println("Identified java executable to be: " + javaExe);
		}

		wd = new File(decodedPath);
		try {
			decodedPath = wd.getCanonicalPath();
			decodedPath += pathSeparator;
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		String sshrmJar = decodedPath+pathSeparator+"server"+pathSeparator+"sshresourcemanagerserver.jar";

		List<String> cmd = new ArrayList<>();
		cmd.add(javaExe);
		// The argument following -vmargs holds space separated JVM options
		for (int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-vmargs")) {
				if(args.length > ++i) {
					String vmargsString = args[i]; 
					String[] vmargs = vmargsString.split(" ");
					for(int j = 0; j < vmargs.length; j++) {
						cmd.add(vmargs[j]);
					}
				}
				break;
			}
		}
		
		cmd.add("-jar");
        cmd.add(sshrmJar);

        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-vmargs")) {
            	i++;
            	continue;
            }
            cmd.add(args[i]);
        }

        boolean done = false;

        ProcessBuilder pb = new ProcessBuilder(cmd);
        pb.directory(wd);
        pb.redirectErrorStream(true);

        while(!done) {

            List<String> commandList = pb.command();
            Iterator<String> it =commandList.iterator();
            String command = "";
            while(it.hasNext()) {
            	command += it.next() + " ";
            }
            System.out.println("Running: " + command.trim());

            sSshrm = pb.start();
            
            InputStream stdout = sSshrm.getInputStream();
            OutputStream stdin = sSshrm.getOutputStream();
            
            String line = "";
            String lastLine = "";
            BufferedReader brCleanUp = new BufferedReader(new InputStreamReader(stdout));
            while((line = brCleanUp.readLine()) != null) {
            	// "$>" is an input prompt: forward one byte from the console to the child
            	if(line.equals("$>")) {
            		stdin.write(System.in.read());
            		stdin.flush();
            	} else {
            		System.out.println(line);
            		lastLine = line;
            	}
            }
            try {
				sSshrm.waitFor();
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
            int exValue = sSshrm.exitValue();
            sSshrm = null;

            System.out.println("SSHRM has exited with code: " + exValue);
            // 200: update from the path in the last output line, 201: simulated update, 202: plain restart
            if (exValue == 200 || exValue == 201) {
            	if(exValue == 200) {
            		 performUpdate(decodedPath, pathSeparator, lastLine);
            	} else {
                    System.out.println("Update simulation requested. Sleeping for five seconds...");
                    try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
					}
            	}
                System.out.println("Restarting...");
                done = false;
            } else if (exValue == 202) {
                done = false;
            } else {
                done = true;
            }
        }
    }
	
	private static boolean serverBackupCreated = false;
	private static boolean sshrmBackupCreated = false;
	
	public static void performUpdate(String installationPath, String pathSeparator, String updateSourcePath) {
		System.out.println("Updating from: " + updateSourcePath);
		File updateSourceFile = new File(updateSourcePath);
		if (updateSourceFile.exists()) {
			ZipFile updateSource = null;
			try {
				updateSource = new ZipFile(updateSourcePath);
			} catch (ZipException ex) {
				ex.printStackTrace();
				System.out.println("Failed to open update source file. Invalid zip file");
			} catch (IOException ex) {
				ex.printStackTrace();
				System.out.println("Failed to open update source file. General IO error");
			}

			if (updateSource != null) {
				System.out.println("Creating backups...");
				createBackups(installationPath, pathSeparator);

				System.out.println("Installing new files...");
				boolean allGood = true;
				
				Enumeration<? extends ZipEntry> entries = updateSource.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();

					if (entry.getName().startsWith("server")
							|| entry.getName().startsWith("WEB-INF")) {
						try {
							if (!extractFileFromZip(updateSource, entry)) {
								allGood = false;
							}
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							allGood = false;
						} catch (IOException e) {
							e.printStackTrace();
							allGood = false;
						}
					}
				}
				
				if(!allGood) {
					restoreBackups(installationPath, pathSeparator);
				} else if (serverBackupCreated || sshrmBackupCreated) {
					removeBackups(installationPath, pathSeparator);
					System.out.println("Update succeeded");
				}
				
				try {
					updateSource.close();
				} catch (IOException e) {
				}
			}
		} else {
			System.out.println("Invalid update source. File does not exist. Update failed.");
		}
	}

	private static void removeBackups(String installationPath, String pathSeparator) {
		if(sshrmBackupCreated) {
			File sshrmBackup = new File(installationPath+pathSeparator+"__WEB-INF__");
			if(!deleteDir(sshrmBackup)) {
				System.out.println("Failed to remove the backup");
			} 
		}
		
		if(serverBackupCreated) {
			File serverBackup = new File(installationPath+pathSeparator+"__server__");
			if(!deleteDir(serverBackup)) {
				System.out.println("Failed to remove the backup");
			} 
		}
	}
	
	private static void restoreBackups(String installationPath, String pathSeparator) {
		System.out.println("Problems occured while installing the new version");
		if(serverBackupCreated) {
			System.out.println("Restoring backed up version");
			File curServer = new File(installationPath+pathSeparator+"server");
			File serverBackup = new File(installationPath+pathSeparator+"__server__");
			if(!deleteDir(curServer)) {
				System.out.println("Failed to restore backed up version.");
			} else if(serverBackup.renameTo(curServer)) {
				System.out.println("Restored old version");
			} else {
				System.out.println("Failed to restore backed up version.");
			}
		}
		
		if(sshrmBackupCreated) {
			System.out.println("Restoring backed up version");
			File curSshrm = new File(installationPath+pathSeparator+"WEB-INF");
			File sshrmBackup = new File(installationPath+pathSeparator+"__WEB-INF__");
			if(!deleteDir(curSshrm)) {
				System.out.println("Failed to restore backed up version.");
			} else if(sshrmBackup.renameTo(curSshrm)) {
				System.out.println("Restored old version");
			} else {
				System.out.println("Failed to restore backed up version.");
			}
		}
	}
	
	
	private static void createBackups(String installationPath, String pathSeparator) {
		File curServer = new File(installationPath+pathSeparator+"server");
		File serverBackup = new File(installationPath+pathSeparator+"__server__");
		
		boolean serverBackupPossible = true;
		if(serverBackup.exists()) {
			if(!deleteDir(serverBackup)) {
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				serverBackupPossible = false;
			}
		}
		
		serverBackupCreated = false;
		if(serverBackupPossible) {
			if(!curServer.renameTo(serverBackup)) {
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				
				if(!deleteDir(curServer)) {
					System.out.println("Failed to delete the current installation. Update may fail.");
				}
			} else {
				serverBackupCreated = true;
			}
		} else {
			if(!deleteDir(curServer)) {
				System.out.println("Failed to delete the current installation. Update may fail.");
			}
		}
		
		
		File curSshrm = new File(installationPath+pathSeparator+"WEB-INF");
		File sshrmBackup = new File(installationPath+pathSeparator+"__WEB-INF__");
		
		boolean sshrmBackupPossible = true;
		if(sshrmBackup.exists()) {
			if(!deleteDir(sshrmBackup)) {
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				sshrmBackupPossible = false;
			}
		}
		
		sshrmBackupCreated = false;
		if(sshrmBackupPossible) {
			if(!curSshrm.renameTo(sshrmBackup)) {
				System.out.println("Failed to create backup of current version.");
				System.out.println("If update fails, the current version can not be restored.");
				
				if(!deleteDir(curSshrm)) {
					System.out.println("Failed to delete the current installation. Update may fail.");
				}
			} else {
				sshrmBackupCreated = true;
			}
		} else {
			if(!deleteDir(curSshrm)) {
				System.out.println("Failed to delete the current installation. Update may fail.");
			}
		}
	}

	static boolean deleteDir(File dir) {
		if (!dir.exists()) {
			System.out.println("Directory: " + dir.getAbsolutePath() + " does not exist");
			return false;
		}
		boolean allGood = true;
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if(files != null) {
				for (int i = 0; i < files.length; i++) {
					File f = files[i];
					if(f.isDirectory()) {
						if(!deleteDir(f)) allGood = false;
					} else {
						if (!f.delete()) {
							System.out.println("Failed to delete file: " + f.getAbsolutePath());
							allGood = false;
						}
					}
				}
			}
			if (!dir.delete()) {
				System.out.println("Failed to delete directory " + dir.getAbsolutePath());
				allGood = false;
			}
		} else {
			if (!dir.delete()) {
				System.out.println("Failed to delete file: " + dir.getAbsolutePath());
				allGood = false;
			}
		}
		return allGood;
	}

	private static boolean extractFileFromZip(ZipFile zipFile, ZipEntry entry)
			throws FileNotFoundException, IOException {
		String toPath = entry.getName();
		if (!isInsideWorkingDir(new File(toPath))) {
			System.err.println("Skipping entry outside of the installation directory: " + entry.getName());
			return false;
		}
		if (entry.isDirectory()) {
			System.err.println("Extracting directory: " + entry.getName());
			return new File(toPath).mkdir();
		}
		System.err.println("Extracting file: " + entry.getName() + " to: "
				+ toPath);
		InputStream is = zipFile.getInputStream(entry);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(toPath));
		copyInputStream(is, os);
		try {
			is.close();
			os.close();
		} catch (IOException e) {
		}
		return true;
	}

	private static boolean isInsideWorkingDir(File file) throws IOException {
		String base = new File("").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private final static void copyInputStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;

		while ((len = in.read(buffer)) >= 0)
			out.write(buffer, 0, len);
	}
}
