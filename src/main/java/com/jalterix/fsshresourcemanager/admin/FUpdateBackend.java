/*
 * Checks an update zip against the running installation and, on request, replaces the installed
 * WEB-INF contents from it, reporting progress as HTML. setUpdatePath reads three versions from
 * the archive: the core version from version.js, the administration version from admin/version.js,
 * and the launcher version from a nested jar's manifest. It compares each with the installed one
 * through isNewVersion and records the outcome both as a bit mask and as an HTML table in
 * errorString. updateSshrm repeats the core check, asks the remote side for a lock over XML-RPC
 * and then starts an UpdateThread, which stops the Tomcat context, deletes and reinstalls WEB-INF,
 * restarts the context and appends reports. The thread and the polling methods share the outer
 * fields, and init must supply the Context before any instance is built.
 */
package com.jalterix.fsshresourcemanager.admin;

import com.jalterix.FBootstrap;
import com.jalterix.FsshResourceManagerServer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.xmlrpc.XmlRpcException;

public class FUpdateBackend extends FAdministrationBackend
{
    /**
     * Stored in possibleUpdates by setUpdatePath before any check runs, so it is still the value
     * returned when the path turns out to be invalid, missing, unreadable or the empty-path
     * placeholder.
     */
    public static final int impossible = -1;
    public static final int noneNew = 0;
    /**
     * The three flags are distinct bits, so setUpdatePath can OR them together; a mask of 5 means
     * core and launcher are newer but the administration interface is not.
     */
    public static final int sshrmNew = 1;
    public static final int managerNew = 2;
    public static final int serverNew = 4;
    /**
     * 7 is 1 | 2 | 4, every component newer.
     */
    public static final int allNew = 7; //sshrm + manager + server

    /**
     * Shared by all instances and set only through init; the constructor refuses to run while it
     * is null, and stopSshrm, startSshrm and getSshRMState all act on it.
     */
    private static Context sshrmContext = null;

    /**
     * Incremented by startSshrm and returned as text, so the first restart through this instance
     * yields "1".
     */
    private int mRestartCount = 0; //the number of times the SshResourceManager was already restarted

    /**
     * Written by setUpdatePath, possibly with the empty-path placeholder; updateSshrm,
     * doHardUpdate and the directory fallbacks of getNewManagerVersion and analyzePropertiesDiff
     * read it.
     */
    private String updatePath = "";
    private String currentVersion = "";         //the current SshResourceManager version
    private String currentManagerVersion = "";  //the current administration interface version
    private String currentServerVersion = "";   //the current launcher version

    /**
     * Holds either a plain message or the HTML table rows built by setUpdatePath; each entry point
     * resets it, and the update thread overwrites it when it finishes.
     */
    private String errorString = "";
    private boolean updateSuccess = false;
    /**
     * Bit mask of sshrmNew, managerNew and serverNew, or impossible.
     */
    private int possibleUpdates = noneNew;

    private UpdateThread mUpdater = null;
    /**
     * Set by getVersionNumberFromFile whenever the core version came from a zip entry;
     * UpdateThread.run opens mArchiveFilePath only when this is true, so whichever call of
     * getVersionNumberFromFile ran last decides whether the update copies from an archive or from
     * a directory.
     */
    private boolean mFromArchive = false;
    private String mArchiveFilePath = "";
    String mFileSeparator = System.getProperty("file.separator");
    /**
     * The Catalina home directory; the constructor turns it into a canonical path ending in a
     * separator.
     */
    private String mBasePath = System.getProperty("catalina.home");
    private String mCurrentBrowsedPath = ""; //see getCurrentBrowsedPath()

    public static final int newer = 1;
    public static final int older = -1;
    public static final int same = 0;

    /**
     * Name of the remote XML-RPC method that getUpdateLock calls with no parameters.
     */
    private final String xmlRpcLock = "sshResourceManager.getUpdateLock";

    public FUpdateBackend()
	throws Exception
    {
        // init must have run first, because every start, stop and state query depends on the
        // static context.
        if (sshrmContext == null)
        {
            throw new Exception("SSHRM Context not initialized!");
        }

        File f = new File(mBasePath);
        if (f.exists())
        {
            try
            {
                // The trailing separator is required because getVersionNumberFromFile appends
                // "WEB-INF" directly to the base path; if canonicalisation fails the absolute path
                // is used without a separator, and a nonexistent home directory is kept unchanged.
                mBasePath = f.getCanonicalPath() + mFileSeparator;
            }
            catch (IOException ex)
            {
                mBasePath = f.getAbsolutePath();
            }
        }
    }

    /**
     * Any failure is swallowed and the fields keep their earlier values; because
     * updateCurrentVersions stops at its first exception, an unreadable core version also leaves
     * the manager and launcher versions unrefreshed.
     */
    @Override
    protected void getCurrentSettings()
    {
        try
        {
            updateCurrentVersions();
        }
        catch (Exception ex)
        {
        }
    }

    public String getSshRMState()
    {
        // Returns the lifecycle state name of the shared context with surrounding whitespace
        // trimmed.
        String state = sshrmContext.getStateName();
        return state.trim();
    }

    /**
     * Change the admin credentials via the RPC server and restart the server afterwards.
     *
     * @param username the new user name, must not be empty
     * @param password the new password, must not be empty
     * @return "OK" on success, otherwise an error message
     */
    public String changeAdminCredentials(String username, String password)
    {
        // Without an RPC client there is nobody to store the credentials, so the page is told to
        // reload instead of proceeding.
        if (mRpcClient == null || xmlRpcLock == null)
            return "Failure, please reload the page and try again";

        if (username.isEmpty())
            return "Empty username not allowed";
        if (password.isEmpty())
            return "Empty password not allowed";

        try
        {
            Object[] params = new Object[]{username, password};
            // Sends the two strings as positional parameters to the remote administration method;
            // an XmlRpcException returns the failure text before any restart happens.
            Map<String, Object> response = (Map<String, Object>) mRpcClient.execute("sshResourceManager.Admin.setAdministrationCredentials", params);
            // TODO: check response
        }
        catch (XmlRpcException e)
        {
            e.printStackTrace();
            return "Failure: " + e.getMessage();
        }

        // The server restart is reached only after the remote call returned without an exception,
        // and "OK" is returned after it.
        FsshResourceManagerServer.sInstance.restart();

        return "OK";
    }

    /**
     * Asks the remote side for the update lock and casts its reply to Boolean; updateSshrm aborts
     * unless this returns true.
     */
    public boolean getUpdateLock()
    {
        if (mRpcClient == null || xmlRpcLock == null)
            return false;

        try
        {
            Object[] params = new Object[]{};
            return (Boolean) mRpcClient.execute(xmlRpcLock, params);
        }
        catch (XmlRpcException e)
        {
            e.printStackTrace();
            // Any RPC error counts as not holding the lock.
            return false; //if we can't get the lock, return false in order to prevent the update
        }
    }
    
    /**
     * Deletes the entries directly inside ./_UPDATE_FILES_, resolved against the process working
     * directory; a subdirectory that still has contents cannot be deleted and makes the result
     * false, and a missing directory also returns false.
     */
    public boolean deleteUploadedFiles()
    {
        System.out.println("Removing uploaded files");
        File f = new File("./_UPDATE_FILES_");
        if (f.exists() && f.isDirectory())
        {
            boolean allGood = true;
            File[] files = f.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    if (!files[i].delete())
                    {
                        allGood = false;
                        System.out.println("Failed to remove " + files[i].getAbsolutePath());
                    }
                }
            }
            return allGood;
        }
        else
        {
            return false;
        }
        
    }

    /**
     * Must be called with the application context before the first constructor call; the value is
     * shared by every instance.
     */
    public static void init(Context ctx)
    {
        sshrmContext = ctx;
    }

    /**
     * Refreshes all three installed versions in order; an exception from the core version read
     * stops the method before the other two are refreshed.
     */
    private void updateCurrentVersions()
        throws Exception
    {
        // The base path ends with a separator, so "WEB-INF" can be appended directly; this call
        // also resets mFromArchive to false as a side effect.
        currentVersion = getVersionNumberFromFile(mBasePath);
        updateCurrentManagerVersion();
        currentServerVersion = FBootstrap.BootstrapVersion;
    }

    /**
     * Reads admin/version.js under the base path and keeps the text between the first two double
     * quotes of each line starting with "adminversion", so a line such as adminversion = "2.1.0";
     * yields 2.1.0 and the last such line wins; "unknown" remains if the file or the line is
     * missing.
     */
    private void updateCurrentManagerVersion()
    {
        File f = new File(mBasePath + mFileSeparator + "WEB-INF" + mFileSeparator + "sshConfigurationManager" + mFileSeparator + "admin" + mFileSeparator + "version.js");
        currentManagerVersion = "unknown";
        if (!f.exists())
        {
            return;
        }
        FileInputStream versionFile = null;
        try
        {
            versionFile = new FileInputStream(f.getAbsolutePath());
            BufferedReader in = new BufferedReader(new InputStreamReader(versionFile));
            // ready() reports whether buffered data can be read without blocking, which for a
            // local file lasts until its end.
            while (in.ready())
            {
                String line = in.readLine();
                if (line == null)
                {
                    line = "";
                }
                line = line.trim();
                if (line.startsWith("adminversion"))
                {
                    int start = line.indexOf("\"");
                    int end = line.indexOf("\"", start + 1);
                    if (start != -1 && end != -1)
                    {
                        currentManagerVersion = line.substring(start + 1, end);
                    }
                    else
                    {
                        // A matching line without a quoted value is treated as a corrupt file;
                        // this exception is not caught here and propagates through
                        // updateCurrentVersions.
                        throw new IllegalArgumentException("Invalid version file! Failed to find the current administration version!");
                    }
                }
            }
        }
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (versionFile != null)
            {
                try
                {
                    versionFile.close();
                }
                catch (IOException ignore)
                {
                }
            }
        }
    }

    /**
     * If the zip cannot be opened, f stays null and the overload falls back to reading version.js
     * from the updatePath directory.
     */
    public String getNewManagerVersion(String path)    
    {
        ZipFile f = null;        
        try
        {
            f = new ZipFile(path);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return getNewManagerVersion(f);
    }
    
    /**
     * Returns the quoted adminversion value, an HTML error message, or "" when no adminversion
     * line exists; both the message and "" end up as the invalid result 2 in isNewVersion, because
     * the message contains dots but is not numeric and "" has no dot.
     */
    public String getNewManagerVersion(ZipFile f)
    {
        InputStream newVersionStream = null;
        if (f != null)
        {
            Enumeration<? extends ZipEntry> entries = f.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                {
                    continue;
                }
                // Zip entry names use forward slashes regardless of platform, so this literal is
                // compared without the platform separator.
                if (entry.getName().equals("WEB-INF/sshConfigurationManager/admin/version.js"))
                {
                    try
                    {
                        newVersionStream = f.getInputStream(entry);
                        break;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        return "Failed to analyze the admininterface version file. <br/>";
                    }
                }
            }
        }
        else
        {
            try
            {
                // Without an archive, the update source is treated as a directory laid out like an
                // installation.
                newVersionStream = new FileInputStream(updatePath + mFileSeparator + "WEB-INF" + mFileSeparator + "sshConfigurationManager" + mFileSeparator + "admin" + mFileSeparator + "version.js");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return "Failed to analyze the admininterface version file. <br/>";
            }
        }
        if (newVersionStream == null)
        {
            return "Failed to analyze the admininterface version file. <br/>";
        }
        String newVersionString = "";
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(newVersionStream));
            while (in.ready())
            {
                String line = in.readLine();
                if (line == null)
                {
                    line = "";
                }
                line = line.trim();
                if (line.startsWith("adminversion"))
                {
                    int start = line.indexOf("\"");
                    int end = line.indexOf("\"", start + 1);
                    if (start != -1 && end != -1)
                    {
                        newVersionString = line.substring(start + 1, end);
                    }
                    else
                    {
                        throw new IllegalArgumentException("Invalid version file! Failed to find the new administration version!");
                    }
                }
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return "Failed to analyze the admininterface version file. <br/>";
        }
        return newVersionString;
    }
    
    /**
     * Reads the launcher version from the Implementation-Version main attribute of
     * server/sshresourcemanagerserver.jar inside the archive; it returns "unknown" when no archive
     * is given, the entry is absent or extraction fails, and null when the manifest lacks that
     * attribute.
     */
    public String getNewServerVersion(ZipFile zf)
    {
        JarFile jf = null;
        String newVersion = "unknown";
        boolean deleteTempFile = false;
        if (zf != null)
        {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                {
                    continue;
                }
                String name = entry.getName();
                if (!name.equals("server/sshresourcemanagerserver.jar"))
                {
                    continue;
                }
                //now we have the launcher jar: extract it temporarily in order to read the version number
                try
                {
                    // JarFile reads from a file on disk, so the nested jar is first written next
                    // to the installation under a fixed temporary name.
                    extractFileFromZip(zf, entry, mBasePath + mFileSeparator + "srm_launcher_temp.jar");
                    deleteTempFile = true;
                    jf = new JarFile(mBasePath + mFileSeparator + "srm_launcher_temp.jar");
                }
                catch (FileNotFoundException e)
                {
                    return newVersion;
                }
                catch (IOException e)
                {
                    return newVersion;
                }

                break;
            }
            if (jf == null)
            {
                return newVersion;
            }
            try
            {
                Manifest mf = jf.getManifest();
                Attributes mainAtts = mf.getMainAttributes();
                newVersion = mainAtts.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
            try
            {
                jf.close();
            }
            catch (IOException e)
            {
                ;
            }
            // The temporary jar is removed only after the JarFile has been closed.
            if (deleteTempFile)
            {
                File f = new File(mBasePath + mFileSeparator + "srm_launcher_temp.jar");
                f.delete();
            }
        }
        return newVersion;
    }

    /**
     * Returns the subdirectories of the given directory prefixed with ":" and its .zip files
     * unprefixed, omitting all other files, in String order; for a directory holding folder lib,
     * b.zip and a.txt the result is {":lib", "b.zip"}.
     */
    public Set<String> getDirectoryListing(String path)
    {
        Set<String> content = new TreeSet<>();

        //get rid of whitespaces at the beginning and end of the path
        path = path.trim();

        File f = new File(path);
        if (f.exists() && f.isDirectory())
        {
            try
            {
                // Remembered only when the path is an existing directory, so a failed lookup
                // leaves the previously browsed path in place.
                mCurrentBrowsedPath = f.getCanonicalPath();
            }
            catch (IOException e)
            {
                mCurrentBrowsedPath = f.getAbsolutePath(); //this should never happen, but this is just to be sure...
            }
            File[] files = f.listFiles();
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                {
                    File cf = files[i];
                    if (cf.isDirectory())
                    {
                        content.add(":" + cf.getName());
                    }
                    else
                    {
                        if (cf.getName().endsWith(".zip"))
                        {
                            content.add(cf.getName());
                        }
                    }
                }
            }
        }
        else
        {
            // The error text is returned as the only element of the listing, so the caller can
            // tell it apart only by its content.
            content.add("Error! Directory does not exist or is no directory");
        }
        return content;
    }

    /**
     *
     * @return The path in which the user currently browses for the update path.
     */
    public String getCurrentBrowsedPath()
    {
        return mCurrentBrowsedPath;
    }

    /**
     * Opens the version.js file of an installation directory or zip archive and returns the version string
     *
     * @param inFilePath The installation directory or the zip archive
     * @return The version string, parsed from the version.js file
     * @throws IOException if a read error occurs
     * @throws IllegalArgumentException if the file is invalid
     */
    @SuppressWarnings("resource")
    private String getVersionNumberFromFile(String inFilePath)
            throws IOException, IllegalArgumentException
    {
        // Reset first so a directory source clears a flag left by an earlier archive check.
        mFromArchive = false;
        InputStream versionFile = null;
        ZipFile zf = null;
        // A path ending in ".zip" is searched for the core version.js entry; if the entry is
        // missing, versionFile stays null and the method throws below.
        if (inFilePath.endsWith(".zip"))
        {
            File f = new File(inFilePath);
            zf = new ZipFile(f.getAbsoluteFile());
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (entry.isDirectory())
                {
                    continue;
                }
                if (entry.getName().equals("WEB-INF/sshConfigurationManager/version.js"))
                {
                    versionFile = zf.getInputStream(entry);
                    mFromArchive = true;
                    mArchiveFilePath = f.getAbsolutePath();
                    break;
                }
            }
        }
        else
        {
            try
            {
                // The caller must pass a directory path ending in a separator, because "WEB-INF"
                // is appended directly.
                String filePath = inFilePath + "WEB-INF" + mFileSeparator + "sshConfigurationManager" + mFileSeparator + "version.js";
                versionFile = new FileInputStream(filePath);
            }
            catch (FileNotFoundException ex)
            {
                //this may still mean, it IS in an archive
                File f = new File(inFilePath);
                if (f.exists() && f.isDirectory())
                {
                    File[] files = f.listFiles();
                    if (files != null)
                    {
                        for (int i = 0; i < files.length; i++)
                        {
                            File z = files[i];
                            if (z.getName().endsWith(".zip"))
                            {
                                zf = new ZipFile(z.getAbsoluteFile());
                                Enumeration<? extends ZipEntry> entries = zf.entries();
                                while (entries.hasMoreElements())
                                {
                                    ZipEntry entry = entries.nextElement();
                                    if (entry.isDirectory())
                                    {
                                        continue;
                                    }
                                    if (entry.getName().equals("WEB-INF/sshConfigurationManager/version.js"))
                                    {
                                        versionFile = zf.getInputStream(entry);
                                        mFromArchive = true;
                                        mArchiveFilePath = z.getAbsolutePath();
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // No version source was found, so the open archive is closed and the source is rejected.
        if (versionFile == null)
        {
            if (zf != null)
            {
                try
                {
                    zf.close();
                }
                catch (IOException e)
                {
                }
            }
            throw new IllegalArgumentException("Invalid version file! Failed to find the current version!");
        }

        BufferedReader in = new BufferedReader(new InputStreamReader(versionFile));
        String versionString = "";
        // Keeps the quoted value of the last line starting with "sshrmversion"; a file without
        // such a line returns "", which isNewVersion treats as invalid.
        while (in.ready())
        {
            String line = in.readLine();
            if (line == null)
            {
                line = "";
            }
            line = line.trim();
            if (line.startsWith("sshrmversion"))
            {
                int start = line.indexOf("\"");
                int end = line.indexOf("\"", start + 1);
                if (start != -1 && end != -1)
                {
                    versionString = line.substring(start + 1, end);
                }
                else
                {
                    throw new IllegalArgumentException("Invalid version file! Failed to find the current version!");
                }
            }
        }

        // The entry stream is closed before the archive that owns it.
        versionFile.close();
        if (zf != null)
        {
            try
            {
                zf.close();
            }
            catch (IOException e)
            {
            }
        }

        return versionString;
    }

    public void setUpdatePath(String path)
    {
        // Every call starts from a clean state: no message, and the impossible result until the
        // archive has been analysed.
        updatePath = path;
        errorString = "";
        possibleUpdates = impossible;
        //placeholder for an empty path: nothing to check
        if (updatePath.equals("PLACEHOLDERFOREMPTYPATH"))
        {
            updateSuccess = true;
            return;
        }

        String filePath = path;

        //only zip archives are accepted as update source
        if(!filePath.endsWith(".zip"))
        {
            errorString = "<tr><td>Update source is no zip file</td></tr>";
            updateSuccess = false;
            return;
        }
        File f = new File(filePath);
        if (!f.exists())
        {
            updateSuccess = false;
            errorString = "<tr><td>File <br/>" + filePath + "<br/> does not exist</td></tr>";
            return;
        }

        //now work with the absolute path for comparison
        String newPath = f.getAbsolutePath();
        if(newPath.endsWith("."))
        {
            newPath = newPath.substring(0,newPath.length()-1);
        }
        if (newPath.endsWith(mFileSeparator))
        {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        File base = new File(mBasePath);
        String currentPath = base.getAbsolutePath();

        //is the new path maybe the same as the current path? Then give a message and return
        String sshrmVersion = "";
        // Refuses to treat the running installation itself as the update source.
        if (newPath.equals(currentPath))
        {
            updateSuccess = false;
            errorString = "<tr><td>Update path is the same as the current path</td></tr>";
            return;
        }
        try
        {
            // Besides reading the version, this call sets mFromArchive and mArchiveFilePath for a
            // zip source, which the update thread relies on later.
            sshrmVersion = getVersionNumberFromFile(filePath);
        }
        catch (Exception e)
        {
            updateSuccess = false;
            errorString = "<tr><td>Failed to extract the version number from <br/>" + filePath + "</td></tr>";
            return;
        }
        int sshrmResult = isNewVersion(sshrmVersion);
        // The value 2 matches no case in the switches below, so if the archive cannot be reopened,
        // the launcher and administration rows fall through to the default "unknown" branch.
        int managerResult = managerNew;
        int serverResult = managerNew;
        String manVersion = "";
        String serverVersion = "";
        // Cleared from impossible to zero so the switches below can OR in individual flags.
        possibleUpdates = noneNew;
        
        try
        {
            ZipFile zf = new ZipFile(filePath);
            manVersion = getNewManagerVersion(zf);
            // Compared against the installed administration version; the launcher version comes
            // from the bootstrap class and not from a file.
            managerResult = isNewVersion(currentManagerVersion, manVersion);
            serverVersion = getNewServerVersion(zf);
            serverResult = isNewVersion(currentServerVersion, serverVersion);
            zf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // Builds three table rows: green for a newer version, grey for an older or identical one,
        // red "unknown" for an invalid comparison. For example, with installed core 1.4.0 and
        // archive core 1.5.0, an identical administration version and an older launcher, the mask
        // ends as 1.
        errorString = "<tr><th style='text-align:left'>SshResourceManager version</th><th style='text-align:left'>";
        switch (sshrmResult)
        {
            case newer:
                errorString += "<span style='color:#00aa00'>" + sshrmVersion;
                possibleUpdates |= sshrmNew;
                break;
            case older:
                errorString += "<span style='color:#aaaaaa'>" + sshrmVersion;
                possibleUpdates &= ~sshrmNew;
                break;
            case same:
                errorString += "<span style='color:#aaaaaa'>" + sshrmVersion;
                possibleUpdates &= ~sshrmNew;
                break;
            default:
                errorString += "<span style='color:#aa0000'>unknown";
                possibleUpdates &= ~serverNew;
                break;
        }
        errorString += "</span></th></tr><tr><th style='text-align:left'>Server version</th><th style='text-align:left'>";
        switch (serverResult)
        {
            case newer:
                errorString += "<span style='color:#00aa00'>" + serverVersion;
                possibleUpdates |= serverNew;
                break;
            case older:
                errorString += "<span style='color:#aaaaaa'>" + serverVersion;
                possibleUpdates &= ~serverNew;
                break;
            case same:
                errorString += "<span style='color:#aaaaaa'>" + serverVersion;
                possibleUpdates &= ~serverNew;
                break;
            default:
                errorString += "<span style='color:#aa0000'>unknown";
                possibleUpdates &= ~serverNew;
                break;
        }
        errorString += "</span></th></tr><tr><th style='text-align:left'>Administration interface version</th><th style='text-align:left'>";
        switch (managerResult)
        {
            case newer:
                errorString += "<span style='color:#00aa00'>" + manVersion;
                possibleUpdates |= managerNew;
                break;
            case older:
                errorString += "<span style='color:#aaaaaa'>" + manVersion;
                possibleUpdates &= ~managerNew;
                break;
            case same:
                errorString += "<span style='color:#aaaaaa'>" + manVersion;
                possibleUpdates &= ~managerNew;
                break;
            default:
                errorString += "<span style='color:#aa0000'>unknown";
                possibleUpdates &= ~managerNew;
                break;
        }
        errorString += "</span></th></tr>";
    }

    /**
     * @return The possible updates as a bit mask combined from the numbers like "sshrmNew" etc.,
     * or "impossible" if the update path could not be checked.
     */
    public int getPossibleUpdates()
    {
        return possibleUpdates;
    }

    public String getUpdatePath()
    {
        // The placeholder is shown to callers as an empty path.
        if (updatePath.equals("PLACEHOLDERFOREMPTYPATH"))
        {
            return "";
        }
        return updatePath;
    }

    public String getCurrentVersion()
    {
        return currentVersion;
    }

    public String getCurrentServerVersion()
    {
        return currentServerVersion;
    }

    public String getCurrentManagerVersion()
    {
        return currentManagerVersion;
    }

    public void stopSshrm()
            throws LifecycleException
    {
        sshrmContext.stop();
    }

    public void shutdown()
            throws LifecycleException
    {
        // Cleared before shutting down, so later getUpdateLock and changeAdminCredentials calls on
        // this instance fail immediately instead of using the RPC client.
        mRpcClient = null;
        FsshResourceManagerServer.sInstance.shutdown();
    }

    public String startSshrm()
            throws LifecycleException
    {
        // The counter advances only when start() did not throw.
        sshrmContext.start();
        ++mRestartCount;
        return mRestartCount + "";
    }

    public String getErrorString()
    {
        return errorString;
    }

    public boolean getUpdateSuccess()
    {
        return updateSuccess;
    }

    /**
     * Compare a version with the current SshResourceManager version.
     *
     * @param versionString The version to check
     * @return 1 if it is a newer version, 0 if the same, -1 if older, 2 if the
     * version strings are invalid (e.g. null / empty)
     */
    private int isNewVersion(String versionString)
    {
        // currentVersion is "" until the installed versions have been read, which makes every
        // comparison return 2.
        return isNewVersion(currentVersion, versionString);
    }

    /**
     * Compare two dot separated version Strings. Version 1.0.1 is new compared to 1.0.0 etc.
     *
     * @param curVersion The current version to check against
     * @param newVersion The newer version
     * @return 1 if it is a newer version, 0 if the same, -1 if older, 2 if the
     * version strings are invalid (e.g. null / empty)
     */
    static int isNewVersion(String curVersion, String newVersion)
    {
        try
        {
            // Both strings need at least one dot, so "2" against "3" is invalid (2), as are null
            // values.
            if (curVersion == null || newVersion == null || !curVersion.contains(".") || !newVersion.contains("."))
            {
                return 2; //invalid version strings
            }
            String[] curVals = curVersion.split("\\.");
            String[] newVals = newVersion.split("\\.");
            // Only the positions both versions have are compared one by one; any extra tail is
            // handled after the loop.
            int size = curVals.length > newVals.length ? newVals.length : curVals.length;
            for (int i = 0; i < size; i++)
            {
                // "snap" ranks below any number in the same position: an installed 1.snap against
                // 1.0 counts as newer, and an installed 1.0 against 1.snap counts as older,
                // regardless of later parts.
                if (curVals[i].equals("snap") && !newVals[i].equals("snap"))
                {
                    //the current one is a snapshot, the new one not, so the new one counts as newer
                    return newer;
                }
                if (newVals[i].equals("snap") && !curVals[i].equals("snap"))
                {
                    //the new one is a snapshot, the current not, so the current one is newer
                    return older;
                }
                if (newVals[i].equals("snap") && curVals[i].equals("snap"))
                {
                    continue;
                }
                // Parts are compared as integers, so "1.01" equals "1.1" and 1.10 is newer than
                // 1.9; a part such as "0-beta" throws NumberFormatException and gives 2.
                if (Integer.parseInt(curVals[i]) > Integer.parseInt(newVals[i]))
                {
                    return older;
                }
                if (Integer.parseInt(curVals[i]) < Integer.parseInt(newVals[i]))
                {
                    return newer;
                }
            }
            //the common part is equal: if the lengths are equal, it is the same version
            //the longer new version is newer, unless it ends with "snap"
            if (newVals.length > curVals.length)
            {
                if (newVals[newVals.length - 1].equals("snap"))
                {
                    return older;
                }
                return newer;
            }
            else if (newVals.length < curVals.length)
            {
                if (curVals[curVals.length - 1].equals("snap"))
                {
                    return newer;
                }
                return older;
            }
            return same;
        }
        catch (NumberFormatException ex)
        {
            return 2;
        }
    }

    public boolean doHardUpdate(boolean dryRun)
    {
        // Hands the raw updatePath to the server's updater without the version check or remote
        // lock that updateSshrm performs.
        return FsshResourceManagerServer.sInstance.startUpdater(updatePath, dryRun);
    }

    public void updateSshrm()
    {
        updateSshrm(false, false);
    }

    public void updateSshrm(boolean dryRun, boolean force)
    {
        // updateSuccess starts true and is cleared by each failing check below.
        errorString = "";
        updateSuccess = true;

        //do a few checks
        if (updatePath.isEmpty())
        {
            errorString = "Path to update from is empty.";
            updateSuccess = false;
            return;
        }
        if (currentVersion.isEmpty())
        {
            errorString = "Current version is empty";
            updateSuccess = false;
            return;
        }

        String filePath = updatePath;
        // Later check messages are appended after this prefix, while the lock failure and the
        // successful start replace the whole text.
        errorString += "FORCE: " + force;

        if (!filePath.endsWith(".zip"))
        {
            // Directory sources need the trailing separator because getVersionNumberFromFile
            // appends "WEB-INF" directly.
            filePath += mFileSeparator; //set a slash or backslash at the end
        }

        if (!force)
        {
            String newVersionString = "";
            try
            {
                //check the new version again, in case something changed since setUpdatePath()
                newVersionString = getVersionNumberFromFile(filePath);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                errorString += "Failed to read version from: " + filePath;
                updateSuccess = false;
                return;
            }
            // Only a newer version passes; older, identical and invalid results abort.
            int versionCheck = isNewVersion(newVersionString);
            if (versionCheck == older)
            {
                errorString += "Current version is newer!";
                updateSuccess = false;
                return;
            }
            else if (versionCheck == same)
            {
                errorString += "The versions are the same!";
                updateSuccess = false;
                return;
            }
            else if (versionCheck == 2)
            {
                errorString += "Invalid update source. Failed to determine new version.";
                updateSuccess = false;
                return;
            }
        }
        // The lock is requested only after the version checks have passed.
        if (!getUpdateLock())
        {
            errorString = "The SshResourceManager is busy.";
            updateSuccess = false;
            return;
        }
        // The thread gets this instance as its bean, so both of its ways of reaching the outer
        // object refer to the same fields.
        mUpdater = new UpdateThread(this);

        if (dryRun)
        {
            mUpdater.setDryRun();
        }
        // The update runs asynchronously; callers poll getUpdatedOutput and updateRunning for its
        // progress.
        mUpdater.start();
        errorString = "Update started<br/>";
    }

    /**
     * This method is called by the updater when it finished the update and reads the version
     */
    void updateDone()
    {
        // Runs on the update thread at each exit of run; unread progress is moved into the cache
        // before mUpdater is cleared, so the last chunk is still delivered, and the re-read of the
        // versions also resets mFromArchive.
        mCachedOutput = mUpdater.getCurrentProgress();
        mUpdater = null;
        try
        {
            updateCurrentVersions();
        }
        catch (Exception e)
        {
            // Only the core version is marked unknown; the other two keep whatever value they had
            // before the failing re-read.
            currentVersion = "unknown";
        }
    }
    private String mCachedOutput = "";

    /**
     * Each chunk of progress is handed out once: live output comes from the running thread, and
     * after completion the cached remainder is returned and then cleared.
     */
    public String getUpdatedOutput()
    {
        if (mUpdater == null)
        {
            String cp = mCachedOutput;
            mCachedOutput = "";
            return cp;
        }
        else
        {
            return mUpdater.getCurrentProgress();
        }
    }

    public boolean updateRunning()
    {
        // Stays true after completion until the cached output has been fetched, so a poller still
        // gets the final report; if the cache is empty, it becomes false as soon as mUpdater is
        // cleared.
        return mUpdater != null || !mCachedOutput.isEmpty();
    }

    class UpdateThread extends Thread
    {
        private FUpdateBackend mBean;
        /**
         * HTML log accumulated since the last getCurrentProgress call.
         */
        private String mProgress = "";
        /**
         * Stays null for a directory source, which selects the directory branches of installation,
         * version check and properties analysis.
         */
        private ZipFile mZipFile = null;
        /**
         * A dry run still stops and restarts the context and runs every report, but skips deleting
         * and installing files.
         */
        private boolean mDryRun = false;

        UpdateThread(FUpdateBackend bean)
        {
            super();
            mBean = bean;
        }

        public void setDryRun()
        {
            mDryRun = true;
        }

        /**
         * Synchronised hand-off of the progress: returns what has accumulated and clears it, so
         * each piece of output is delivered once.
         */
        public synchronized String getCurrentProgress()
        {
            String cp = mProgress;
            mProgress = "";

            return cp;
        }

        @Override
        public void run()
        {
            // The archive is opened before the context is stopped, so an unreadable archive leaves
            // the running application untouched.
            if (mBean.mFromArchive)
            {
                try
                {
                    mZipFile = new ZipFile(mBean.mArchiveFilePath);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    FUpdateBackend.this.errorString = "Failed to open archive to update from";
                    FUpdateBackend.this.updateSuccess = false;
                    mProgress += "<span style='color:#ff0000'>Failed to open archive to update from</span></br>";
                    // updateDone must be called at every exit so that mUpdater is cleared and
                    // updateRunning can eventually report false.
                    mBean.updateDone();
                    return;
                }
            }
            mProgress += "<span style='color:#00aa00'>Stopping SshResourceManager...</span><br/>";
            try
            {
                FUpdateBackend.this.stopSshrm();
            }
            catch (LifecycleException e)
            {
                e.printStackTrace();
                FUpdateBackend.this.errorString = "Failed to stop the SshResourceManager";
                FUpdateBackend.this.updateSuccess = false;
                mProgress += "<span style='color:#ff0000'>Failed to stop the SshResourceManager</span></br>";
                mBean.updateDone();
                if (mZipFile != null)
                {
                    try
                    {
                        mZipFile.close();
                    }
                    catch (IOException e1)
                    {
                        ;
                    }
                }
                return;
            }
            mProgress += "<span style='color:#00aa00'>Done.<br/>Removing old files...</span><br/>";
            // A failed removal only produces a warning; installation is still attempted.
            if (!mDryRun && !removeExistingInstallation(FUpdateBackend.this.mBasePath + mFileSeparator + "WEB-INF"))
            {
                mProgress += "<span style='color:#FF8A47'>There were problems removing the old installation. Update may fail!</span></br>";
            }
            mProgress += "<span style='color:#00aa00'>Done.<br/>Copying new files...</span><br/>";
            if (!mDryRun && !installNewFiles())
            {
                mProgress += "<span style='color:#FF8A47'>There were problems copying the new files. Update may fail!</span></br>";
            }
            mProgress += "<span style='color:#00aa00'>Done.<br/>Starting SshResourceManager...</span><br/>";
            try
            {
                // Restart failures are reported after the files have already been replaced.
                FUpdateBackend.this.startSshrm();
            }
            catch (LifecycleException e)
            {
                e.printStackTrace();
                FUpdateBackend.this.errorString = "Update complete, but failed to start the SshResourceManager";
                FUpdateBackend.this.updateSuccess = false;
                mProgress += "<span style='color:#ff0000'>Failed to restart the SshResourceManager</span></br>";
                mBean.updateDone();
                if (mZipFile != null)
                {
                    try
                    {
                        mZipFile.close();
                    }
                    catch (IOException e1)
                    {
                    }
                }
                return;
            }

            // These reports run before updateDone, so currentManagerVersion and
            // currentServerVersion still hold the values from before the update.
            mProgress += checkManagerVersion();
            mProgress += analyzePropertiesDiff();
            mProgress += checkLauncherVersion();

            mProgress += "<span style='color:#00aa00'>Done.</span><br/>";
            // updateSuccess is left as updateSshrm set it, which is true on this path.
            FUpdateBackend.this.errorString = "Update succeeded, going to restart the server now.";
            mBean.updateDone();
            if (mZipFile != null)
            {
                try
                {
                    mZipFile.close();
                }
                catch (IOException e1)
                {
                }
            }
        }

        private boolean installNewFiles()
        {
            String targetPath = FUpdateBackend.this.mBasePath + mFileSeparator + "WEB-INF";
            File root = new File(targetPath);
            // mkdir fails when WEB-INF still exists, for example after an incomplete removal, or
            // when its parent is missing; either way nothing is installed.
            if (!root.mkdir())
            {
                mProgress += "<span style='color:#aa0000'>Fatal: Failed to create installation directory.</span><br/>";
                return false;
            }
            if (mZipFile != null)
            {
                return installFromZip(targetPath);
            }
            else
            {
                String fromPath = FUpdateBackend.this.updatePath + mFileSeparator + "WEB-INF";
                File from = new File(fromPath);
                if (from.exists() && from.isDirectory()) //copy all sshrm files and directories
                {
                    // isRoot makes the contents of the source WEB-INF land directly in the target,
                    // instead of a nested WEB-INF/WEB-INF.
                    return copyDirRecursive(from, targetPath, true);
                }
                else
                {
                    mProgress += "<span style='color:#aa0000'>Fatal: Source directory does not exist!</span><br/>";
                    return false;
                }
            }
        }

        /**
         * Extracts only entries whose names start with "WEB-INF"; each one is written under its
         * entry name relative to the process working directory, not relative to mBasePath. A
         * failed entry is recorded and the loop moves on.
         */
        private boolean installFromZip(String targetPath)
        {
            if (mZipFile == null)
            {
                mProgress += "<span style='color:#aa0000'>Fatal: Source zip file could not be opened!</span><br/>";
                return false;
            }
            Enumeration<? extends ZipEntry> entries = mZipFile.entries();
            boolean allGood = true;
            while (entries.hasMoreElements())
            {
                ZipEntry entry = entries.nextElement();
                if (!entry.getName().startsWith("WEB-INF"))
                {
                    continue; //only the WEB-INF entries are installed here
                }
                try
                {
                    // FileOutputStream does not create parent directories, so a file entry whose
                    // directory does not exist yet fails with an IOException and counts as a
                    // problem.
                    if (!extractFileFromZip(mZipFile, entry))
                    {
                        String msg = "There were problems extracting file: " + entry.getName();
                        mProgress += "<span style='color:#FF8A47'>" + msg + "</span></br>";
                        System.out.println(msg);
                        allGood = false;
                    }
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    allGood = false;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                    allGood = false;
                }
            }
            return allGood;
        }

        /**
         * Copies depth first and keeps going after failures, returning false if anything failed;
         * copying source/WEB-INF with isRoot into base/WEB-INF puts a file a.txt at
         * base/WEB-INF/a.txt and creates base/WEB-INF/lib for a subdirectory lib.
         */
        private boolean copyDirRecursive(File f, String targetPath, boolean isRoot)
        {
            if (!f.exists())
            {
                return false;
            }
            File tgt = new File(targetPath + mFileSeparator + f.getName());
            if (f.isDirectory())
            {
                if (!isRoot)
                {
                    // A target directory that already exists makes mkdir fail, and its subtree is
                    // then skipped.
                    if (!tgt.mkdir())
                    {
                        mProgress += "<span style='color:#FF8A47'>Failed to create directory: " + tgt.getAbsolutePath() + " </span></br>";
                        return false;
                    }
                }
                File[] files = f.listFiles();
                if (files == null)
                {
                    mProgress += "<span style='color:#FF8A47'>Failed to read directory content: " + f.getAbsolutePath() + " </span></br>";
                    return false;
                }
                boolean allGood = true;
                String newTargetPath = tgt.getAbsolutePath();
                if (isRoot)
                {
                    newTargetPath = targetPath;
                }
                for (int i = 0; i < files.length; i++)
                {
                    File fi = files[i];
                    if (!copyDirRecursive(fi, newTargetPath, false))
                    {
                        allGood = false;
                    }
                }
                return allGood;
            }
            else
            {
                try
                {
                    FileInputStream fin = new FileInputStream(f.getAbsolutePath());
                    FileOutputStream fout = new FileOutputStream(tgt.getAbsolutePath());
                    copyInputStream(fin, fout);
                    fin.close();
                    fout.close();
                }
                catch (IOException e)
                {
                    mProgress += "<span style='color:#FF8A47'>Failed to copy file: " + f.getAbsolutePath() + " to " + tgt.getAbsolutePath() + " </span></br>";
                    return false;
                }
            }
            return true;
        }

        /**
         * Deletes depth first; a directory is removed only if all of its children were removed,
         * and a missing path is reported and counts as failure.
         */
        private boolean removeExistingInstallation(String path)
        {
            File d = new File(path);
            if (!d.exists())
            {
                mProgress += "<span style='color:#FF8A47'>File: " + path + " does not exist</span></br>";
                return false;
            }
            if (d.isDirectory())
            {
                File[] files = d.listFiles();
                if (files == null)
                {
                    mProgress += "<span style='color:#FF8A47'>Failed to read directory content: " + d.getAbsolutePath() + "</span></br>";
                    return false;
                }
                boolean allGood = true;
                for (int i = 0; i < files.length; i++)
                {
                    File f = files[i];
                    if (!removeExistingInstallation(f.getAbsolutePath()))
                    {
                        allGood = false;
                    }
                }
                if (allGood)
                {
                    if (!d.delete())
                    {
                        mProgress += "<span style='color:#FF8A47'>Failed to delete directory: " + path + "</span></br>";
                        return false;
                    }
                }
                return allGood;
            }
            else
            {
                if (!d.delete())
                {
                    mProgress += "<span style='color:#FF8A47'>Failed to delete file: " + path + "</span></br>";
                    return false;
                }
            }
            return true;
        }

        /**
         * Uses the archive, or the updatePath directory when there is none, and offers the
         * hard-update button only for a strictly newer version; identical, older and invalid
         * comparisons all report the interface as up to date.
         */
        String checkManagerVersion()
        {
            //some information about  the administration interface version: if a new version is available, warn the user...
            String newVersionString = mBean.getNewManagerVersion(mZipFile);
            String result = "";
            if (FUpdateBackend.isNewVersion(currentManagerVersion, newVersionString) == newer)
            {
                result = "<span style='color:#aa0000'>A new version of the administration interface is available.<br/>";

                result += "<br/>If you want to perform this update now, press <input type='button' id='hardUpdateButton' onclick='hardUpdate();' value='here'/>. This will stop the SshResourceManager completely (including this web application) and restart after the update.</span><br/>";
            }
            else
            {
                result = "<span style='color:#00aa00'>The administration interface is up to date.</span><br/>";
            }
            return result;
        }

        private String updateAdminInterface(String currentVersionString, String newVersionString)
        {
            File tgt = new File(FUpdateBackend.this.mBasePath + mFileSeparator + "server" + mFileSeparator + "bin" + mFileSeparator);
            if (tgt.exists() && tgt.isDirectory())
            {
                File[] files = tgt.listFiles();
                Map<String, ZipEntry> newFiles = new HashMap<>();
                Enumeration<? extends ZipEntry> entries = mZipFile.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory())
                    {
                        if (entry.getName().startsWith("server/bin"))
                        {
                            String entryName = entry.getName();
                            entryName = entryName.substring(entryName.lastIndexOf('/') + 1);
                            newFiles.put(entryName, entry);
                        }
                    }
                }
                boolean errorsOccured = false;
                if (!mDryRun)
                {
                    for (int i = 0; i < files.length; i++)
                    {
                        File f = files[i];
                        if (f.isDirectory())
                        {
                            continue; //we don't handle directories in the server/bin here
                        }
                        String fileName = f.getName();
                        f.delete();
                        if (newFiles.containsKey(fileName))
                        {
                            try
                            {
                                if (!extractFileFromZip(mZipFile, newFiles.get(fileName)))
                                {
                                    mProgress += "<span style='color:#aa0000'>Error updating the administration backend: " + fileName + " could not be extracted</span><br/>";
                                    errorsOccured = true;
                                }
                            }
                            catch (FileNotFoundException e)
                            {
                                mProgress += "<span style='color:#aa0000'>Error updating the administration backend: " + e.getMessage() + "</span><br/>";
                                errorsOccured = true;
                                e.printStackTrace();
                            }
                            catch (IOException e)
                            {
                                mProgress += "<span style='color:#aa0000'>Error updating the administration backend: " + e.getMessage() + "</span><br/>";
                                errorsOccured = true;
                                e.printStackTrace();
                            }
                        }
                    }
                }
                if (errorsOccured)
                {
                    return "<span style='color:#FF8A47'>The administration interface was updated from version " + currentVersionString + " to version " + newVersionString + ", but there were errors.</span><br/>";
                }
                else
                {
                    return "<span style='color:#00aa00'>The administration interface was updated from version " + currentVersionString + " to version " + newVersionString + ".</span><br/>";
                }
            }
            else
            {
                return "<span style='color:#aa0000'>Failed to update the administration interface.</span><br/>";
            }
        }

        /**
         * Collects each key of the new properties file with the comment block directly above it,
         * removes keys that the current file in the working directory also has, and lists the rest
         * as an HTML table.
         */
        private String analyzePropertiesDiff()
        {
            //compare the properties files: list the entries which exist in the new file but not in the current one
            Map<String, String> newProps = new HashMap<>();
            InputStream inStream = null;
            if (mZipFile != null)
            {
                Enumeration<? extends ZipEntry> entries = mZipFile.entries();
                while (entries.hasMoreElements())
                {
                    ZipEntry entry = entries.nextElement();
                    if (entry.isDirectory())
                    {
                        continue;
                    }
                    // The properties file is expected at the archive root, not under WEB-INF.
                    if (entry.getName().equals("SshResourceManager.properties"))
                    {
                        try
                        {
                            inStream = mZipFile.getInputStream(entry);
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            return "Failed to analyze the properties file. <br/>";
                        }
                    }
                }
            }
            else
            {
                try
                {
                    inStream = new FileInputStream(mBean.updatePath + mBean.mFileSeparator + "SshResourceManager.properties");
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                    return "Failed to analyze the properties file. <br/>";
                }
            }
            if (inStream == null)
            {
                return "Failed to analyze the properties file. <br/>";
            }

            BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
            String currentDocu = "";
            try
            {
                while (in.ready())
                {
                    String line = in.readLine();
                    if (line == null)
                        line = "";

                    line = line.trim();

                    // A blank line or a "#===" separator line ends a comment block, so only
                    // comments directly above a key are kept as its documentation.
                    if (line.isEmpty())
                    {
                        currentDocu = "";
                        continue;
                    }
                    if (line.startsWith("#"))
                    {
                        if (line.startsWith("#======================"))
                        {
                            currentDocu = "";
                            continue;
                        }
                        // Every "#" is removed, so "# Port to use" becomes " Port to use<br/>".
                        currentDocu += line.replace("#", "") + "<br/>";
                    }
                    else
                    {
                        // The key is the raw text before the first "=", so "port = 22" yields
                        // "port " and only matches a current line written with the same spacing.
                        int start = line.indexOf('=');
                        if (start < 0)
                            continue;
                        String prop = line.substring(0, start);
                        newProps.put(prop, currentDocu);
                        currentDocu = "";
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                inStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                // The current configuration is read from the process working directory, not from
                // mBasePath.
                inStream = new FileInputStream("SshResourceManager.properties");
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
                return "Failed to analyze the properties file. <br/>";
            }
            in = new BufferedReader(new InputStreamReader(inStream));

            try
            {
                while (in.ready())
                {

                    String line = in.readLine().trim();
                    if (line.isEmpty())
                    {
                        continue;
                    }
                    if (line.startsWith("#"))
                    {
                        continue;
                    }
                    int start = line.indexOf('=');
                    String prop = line.substring(0, start);
                    if (newProps.containsKey(prop))
                    {
                        newProps.remove(prop);
                    }
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            try
            {
                inStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            StringBuilder result = new StringBuilder();
            if (!newProps.isEmpty())
            {
                result.append("<table class='setup sortable'><thead class='setup'><tr><th colspan='2' class='sorttable_nosort'>The following properties are not present in the current configuration file<br/>but exist in the new one.</th></tr></thead><tbody>\n");
                // The rows follow HashMap iteration order, which is unspecified.
                Iterator<String> it = newProps.keySet().iterator();
                while (it.hasNext())
                {
                    String key = it.next();
                    result.append("<tr><td><b>");
                    result.append(key);
                    result.append("</b></td><td>");
                    String doc = newProps.get(key);
                    result.append(doc);
                }
                result.append("</tbody></table>");
            }
            return result.toString();
        }

        private String checkLauncherVersion()
        {
            //some information about the launcher version: if a new version is available, warn the user...
            if (mBean.currentServerVersion.equals("unknown"))
            {
                return "<span style='color:#FF8A47'>Unable to check the launcher version: Could not determine current version</span><br/>";
            }
            String newVersion = mBean.getNewServerVersion(mZipFile);
            StringBuilder result = new StringBuilder();
            try
            {
                // A null or "unknown" new version is invalid (2) and falls into the default "up to
                // date" branch; only a strictly newer launcher offers the hard update.
                switch (FUpdateBackend.isNewVersion(mBean.currentServerVersion, newVersion))
                {
                    case newer:
                        result.append("<span style='color:#FF8A47'>A new version of the launcher application is available!<br/>Your current version is: ");
                        result.append(mBean.currentServerVersion);
                        result.append("<br/>The update path contains version: ");
                        result.append(newVersion);
                        result.append("<br/>If you want to perform this update now, press <input type='button' id='hardUpdateButton' onclick='hardUpdate();' value='here'/>. This will stop the SshResourceManager completely (including this web application) and restart after the update.</span><br/>");
                        break;
                    default:
                        result.append("<span style='color:#00aa00'>The launcher application is up to date.</span><br/>");
                        break;
                }
            }
            catch (NumberFormatException ex)
            {
                result.append("<span style='color:#FF8A47'>Unable to check the launcher version: Invalid version strings</span><br/>");
            }
            return result.toString();
        }

    }

    static boolean extractFileFromZip(ZipFile zf, ZipEntry ze)
            throws FileNotFoundException, IOException
    {
        // A null target makes the entry name itself the destination, which is then checked against
        // the working directory.
        return extractFileFromZip(zf, ze, null);
    }

    private static boolean extractFileFromZip(ZipFile zf, ZipEntry entry, String toPath)
            throws FileNotFoundException, IOException
    {
        // Only derived destinations are checked; an explicit target path, such as the temporary
        // launcher jar, is used as given.
        if (toPath == null)
        {
            toPath = entry.getName();
            if (!isInsideWorkingDirectory(toPath))
            {
                System.err.println("Entry " + entry.getName() + " points outside of the installation directory");
                return false;
            }
        }
        // Directory entries are created with all missing parents, and an existing directory counts
        // as success.
        if (entry.isDirectory())
        {
            System.err.println("Extracting directory: " + entry.getName());
            File d = new File(toPath);
            if (d.exists() && d.isDirectory())
            {
                System.err.println("Directory " + toPath + " already exists");
                return true;
            }
            if (!d.mkdirs())
            {
                System.err.println("Could not create directory: " + toPath);
                return false;
            }
            return true;
        }
        System.err.println("Extracting file: " + entry.getName() + " to: " + toPath);
        InputStream is = zf.getInputStream(entry);
        // An existing file at the destination is overwritten; an IOException during the copy
        // propagates to the caller.
        OutputStream os = new BufferedOutputStream(new FileOutputStream(toPath));
        copyInputStream(is, os);
        // Close failures are ignored, so once the copy has finished, true is returned even if a
        // close fails.
        try
        {
            is.close();
            os.close();
        }
        catch (IOException ignore)
        {
        }
        return true;
    }

    private static boolean isInsideWorkingDirectory(String path)
            throws IOException
    {
        // Both paths are made canonical, which resolves ".." and symbolic links; Path.startsWith
        // then compares whole name elements, so with a working directory /work/dir, the entry ../x
        // or /work/dirX is refused, while sub/x is allowed.
        File base = new File("").getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so callers
     * must close both.
     */
    final static void copyInputStream(InputStream in, OutputStream out)
            throws IOException
    {
        byte[] buffer = new byte[1024];
        int len;

        while ((len = in.read(buffer)) >= 0)
            out.write(buffer, 0, len);
    }

}
