/*
 * Runs one job's remote side over SSH with JSch: connect opens a session and an SFTP channel,
 * makeRemoteWorkingDirectory and copyFile move inputs up to and outputs down from a per-job
 * directory below the host's SFTP root, runExternalProcess runs the application there on an exec
 * channel, and kill and cleanupCanceledJob stop or clear it. The session and SFTP channel are
 * shared state set by connect and cleared by disconnect, so the file and process methods only work
 * between those two calls. Each failing step leaves its reason in mErrorString for getErrorString.
 */
package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FApplicationInfo;
import com.jalterix.fsshresourcemanager.config.FHost;
import com.jalterix.fsshresourcemanager.config.FOperatingSystem;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.Vector;

/** Runs a job on a host reached over SSH: the files are moved over SFTP below the
 *  host's SFTP root, the application is run in the remote working directory. */
class FSshThreadJSch extends FSshThread
{
	private JSch		mJsch			= null;
	private Session		mSession		= null;
	private ChannelSftp	mSftp			= null;
	private ChannelExec	mProcess		= null;
	/**
	 * Starts empty and is overwritten, not appended, by the last failing step, so getErrorString
	 * shows only the latest error.
	 */
	private String		mErrorString	= "";

	FSshThreadJSch ( FJob job, FIJobAdapter rm )
	{
		super ( job, rm );
	}

	private FHost getHost ( )
	{
		FApplicationInfo appInfo = mJob.getAppInfo ( );
		// Null when the job has no application info, which every caller treats as a failure.
		return appInfo == null ? null : appInfo.getHost ( );
	}

	/** The working directory of the job, relative to the SFTP root of the host */
	private String getSftpWorkingDir ( FHost host )
	{
		// Uses the job's current user name, which connect may have replaced with the host's, so it
		// gives the job's directory only after connect; e.g. tempDir "tmp", user "ann", job "42"
		// give "tmp/ann/42", a path relative to the SFTP root.
		return host.getTempDir ( ) + "/" + mJob.getUserName ( ) + "/" + mJob.getJobId ( );
	}

	@Override
	Boolean connect ( )
	{
		FHost host = getHost ( );
		if ( host == null ) {
			mErrorString = "The job has no execution host";
			return false;
		}
		// the credentials of the host take precedence over those sent with the job
		if ( host.hasAuth ( ) ) {
			mJob.setUserName ( host.getUserName ( ) );
			// The password is held RSA-encrypted either way and is decrypted here so the job, set
			// as JSch user info, can hand it out during authentication.
			mJob.setPassword ( mParent.getRSA ( ).decrypt ( host.getPassword ( ) ) );
		} else {
			mJob.setPassword ( mParent.getRSA ( ).decrypt ( mJob.getPassword ( ) ) );
		}

		mJsch = new JSch ( );
		try {
			mSession = mJsch.getSession ( mJob.getUserName ( ), host.getHostName ( ), host.getPort ( ) );
			mSession.setUserInfo ( mJob );
			// Gives up after 30000 ms.
			mSession.connect ( 30000 );
		} catch ( JSchException e ) {
			// Only an "auth fail" message or a refused or unresolved connection sets a connection
			// error category; any other failure returns false with just the message.
			if ( e.getMessage ( ) != null && e.getMessage ( ).toLowerCase ( ).contains ( "auth fail" ) )
				mJob.setConnectionError ( FSshConnectionError.Credentials );
			else if ( e.getCause ( ) instanceof ConnectException || e.getCause ( ) instanceof UnknownHostException )
				mJob.setConnectionError ( FSshConnectionError.Unreachable );
			mErrorString = "Failed to connect to host " + host.getHostName ( ) + ":" + host.getPort ( ) + " as user "
					+ mJob.getUserName ( ) + ": " + e.getMessage ( ) + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			disconnect ( );
			return false;
		}

		// The host key is checked once the session is up, and the session is dropped again if the
		// key is not known.
		if ( !mParent.isHostKnown ( host, mJsch, mSession, true ) ) {
			mJob.setConnectionError ( FSshConnectionError.Fingerprint );
			mErrorString = "The host key of " + host.getHostName ( ) + " is not a known host key\n";
			FLogger.error ( mErrorString, getClass ( ) );
			disconnect ( );
			return false;
		}

		try {
			mSftp = (ChannelSftp) mSession.openChannel ( "sftp" );
			mSftp.connect ( );
		} catch ( JSchException e ) {
			mErrorString = "Failed to open an SFTP channel to host " + host.getHostName ( ) + ": " + e.getMessage ( ) + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			disconnect ( );
			return false;
		}
		return true;
	}

	@Override
	Boolean disconnect ( )
	{
		if ( mSftp != null )
			mSftp.disconnect ( );
		if ( mSession != null )
			mSession.disconnect ( );
		mSftp = null;
		mSession = null;
		return true;
	}

	@Override
	Boolean isConnected ( )
	{
		return mSession != null && mSession.isConnected ( );
	}

	@Override
	String getErrorString ( )
	{
		return mErrorString;
	}

	/** Creates the directory and its parents below the SFTP root, if missing */
	private void makeSftpDirs ( String path ) throws SftpException
	{
		String current = "";
		for ( String part : path.split ( "/" ) ) {
			if ( part.isEmpty ( ) )
				continue;
			// Builds cumulative prefixes: "tmp//ann/42" gives "tmp", "tmp/ann", "tmp/ann/42";
			// empty parts and a leading slash are dropped, so the path stays relative to the SFTP
			// root.
			current += (current.isEmpty ( ) ? "" : "/") + part;
			try {
				// A failing stat is taken as a missing directory, which mkdir then creates.
				mSftp.stat ( current );
			} catch ( SftpException e ) {
				mSftp.mkdir ( current );
			}
		}
	}

	@Override
	Boolean makeRemoteWorkingDirectory ( )
	{
		try {
			makeSftpDirs ( getSftpWorkingDir ( getHost ( ) ) );
			return true;
		} catch ( SftpException e ) {
			mErrorString = "Failed to create the remote working directory: " + e.getMessage ( ) + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			return false;
		}
	}

	@Override
	Boolean copyFile ( FCopyTask task )
	{
		FHost host = getHost ( );
		if ( host == null || mSftp == null )
			return false;
		String remoteDir = getSftpWorkingDir ( host );
		try {
			if ( task.getIsInput ( ) ) {
				// Backslashes become slashes so a relative path given with backslashes maps onto
				// SFTP's slash-separated directories.
				String relPath = task.getRelPath ( ).replace ( '\\', '/' );
				if ( !relPath.isEmpty ( ) )
					remoteDir += "/" + relPath;
				String target = remoteDir + "/" + task.getTarget ( );
				// An empty input directory is created as a directory at target and nothing is
				// uploaded.
				if ( task.getIsEmptyInputDirectory ( ) ) {
					makeSftpDirs ( target );
					return true;
				}
				makeSftpDirs ( remoteDir );
				File source = new File ( task.getSource ( ) );
				// A source that doesn't exist as given is looked up relative to the job's temp
				// dir.
				if ( !source.exists ( ) )
					source = new File ( mJob.getTempDir ( ), task.getSource ( ) );
				mSftp.put ( source.getAbsolutePath ( ), target );
			} else {
				// For output the task's source names the requested files and its target is the
				// local directory they are downloaded into.
				FRequestedFiles requested = new FRequestedFiles ( task.getSource ( ) );
				fetchFiles ( remoteDir, "", new File ( task.getTarget ( ) ), requested );
				// The remote working directory is removed after download when configured; a failed
				// removal is only warned about and the copy still counts as done.
				if ( mParent.deleteTempRemoteFiles ( ) && !cleanupCanceledJob ( ) )
					FLogger.warn ( "Failed to remove the remote working directory of job " + mJob.getJobId ( ), getClass ( ) );
			}
			return true;
		} catch ( SftpException e ) {
			mErrorString = "File transfer failed for job " + mJob.getJobId ( ) + ": " + e.getMessage ( ) + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			return false;
		}
	}

	/** Downloads the requested files below remoteDir/relDir into localDir/relDir */
	private void fetchFiles ( String remoteDir, String relDir, File localDir, FRequestedFiles requested ) throws SftpException
	{
		// Example: remoteDir "tmp/ann/42" holding out/a.txt: the listing finds directory out and
		// recurses with relDir "out", then a.txt is checked with ("a.txt", "out") and, if
		// requested, saved as localDir/out/a.txt.
		String dir = relDir.isEmpty ( ) ? remoteDir : remoteDir + "/" + relDir;
		Vector <?> entries = mSftp.ls ( dir );
		for ( Object o : entries ) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
			String name = entry.getFilename ( );
			// The listing includes "." and ".."; following them would recurse without end.
			if ( name.equals ( "." ) || name.equals ( ".." ) )
				continue;
			String rel = relDir.isEmpty ( ) ? name : relDir + "/" + name;
			if ( entry.getAttrs ( ).isDir ( ) ) {
				fetchFiles ( remoteDir, rel, localDir, requested );
			} else if ( requested.isRequested ( name, relDir ) ) {
				File local = new File ( localDir, rel );
				// Parent directories are made locally before get, since the nested path may not
				// exist yet.
				local.getParentFile ( ).mkdirs ( );
				mSftp.get ( dir + "/" + name, local.getAbsolutePath ( ) );
			}
		}
	}

	@Override
	boolean cleanupCanceledJob ( )
	{
		FHost host = getHost ( );
		// Returns false without a host or an SFTP channel, so it only works while connected.
		if ( host == null || mSftp == null )
			return false;
		try {
			removeRemote ( getSftpWorkingDir ( host ) );
			return true;
		} catch ( SftpException e ) {
			FLogger.debugStackTrace ( e, getClass ( ) );
			return false;
		}
	}

	private void removeRemote ( String dir ) throws SftpException
	{
		// Contents are removed first, depth-first, because rmdir only removes an empty directory.
		for ( Object o : mSftp.ls ( dir ) ) {
			ChannelSftp.LsEntry entry = (ChannelSftp.LsEntry) o;
			String name = entry.getFilename ( );
			if ( name.equals ( "." ) || name.equals ( ".." ) )
				continue;
			if ( entry.getAttrs ( ).isDir ( ) )
				removeRemote ( dir + "/" + name );
			else
				mSftp.rm ( dir + "/" + name );
		}
		mSftp.rmdir ( dir );
	}

	@Override
	Boolean runExternalProcess ( FProcessTask task )
	{
		FApplicationInfo appInfo = mJob.getAppInfo ( );
		if ( mSession == null || task == null || appInfo == null )
			return false;
		FHost host = appInfo.getHost ( );
		FOperatingSystem os = host.getOs ( );
		// Without an operating system record the Unix "cd" and "/" are assumed; an empty delimiter
		// also falls back to "/".
		String chdir = os == null ? "cd" : os.getChdirCommand ( );
		String delimiter = (os == null || os.getPathDelimiter ( ).isEmpty ( )) ? "/" : os.getPathDelimiter ( );

		String arguments = task.getArgumentString ( ) == null ? "" : task.getArgumentString ( );
		// Unless multiple commands are allowed, arguments holding ; & | a backtick, a newline or
		// $( are refused, since the command line goes to the remote shell where these chain or
		// substitute further commands; (?s) lets the match span newlines.
		if ( !mParent.allowMultipleCommands ( ) && arguments.matches ( "(?s).*([;&|`\n]|\\$\\().*" ) ) {
			mErrorString = "Additional commands in the arguments are not allowed: " + arguments + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			return false;
		}
		String workingDir = (host.getSftpRoot ( ) + "/" + getSftpWorkingDir ( host )).replace ( "/", delimiter );
		// 2>&1 merges stderr into stdout so the single reader below captures both; arguments
		// follow the quoted path directly, e.g. " -x" gives cd "..." && "/opt/app" -x 2>&1.
		String command = chdir + " \"" + workingDir + "\" && \"" + appInfo.getPath ( ) + "\"" + arguments + " 2>&1";
		writeStarterScript ( command );

		FileOutputStream fos = null;
		try {
			// Opened in append mode so output of several runs of the job accumulates; if it can't
			// be opened the process still runs, only without captured output.
			fos = new FileOutputStream ( mJob.getTempDir ( ).getAbsoluteFile ( ) + "/stdouterroroutput.redirect", true );
		} catch ( FileNotFoundException e ) {
			FLogger.warn ( "Failed to open file output stream: ", this.getClass ( ) );
			FLogger.debugStackTrace ( e, this.getClass ( ) );
		}

		try {
			mProcess = (ChannelExec) mSession.openChannel ( "exec" );
			mProcess.setCommand ( command );
			// The stream is taken before connect so no output sent right after the start is
			// missed.
			BufferedReader br = new BufferedReader ( new InputStreamReader ( mProcess.getInputStream ( ) ) );
			mProcess.connect ( );
			if ( fos != null )
				fos.write ( ("\n[Captured output from " + appInfo.getApp ( ).getName ( ) + "]\n\n").getBytes ( ) );
			String line;
			while ( (line = br.readLine ( )) != null ) {
				// The report server port is searched for in the output only until it has been
				// found.
				if ( mJob.isCaesesJob ( ) && !mJob.isCaesesReportServerPortSet ( ) )
					extractCaesesReportServerPort ( line );
				if ( fos != null )
					fos.write ( (line + "\n").getBytes ( ) );
			}
			// The output stream ends before the channel is fully closed, and the exit status is
			// only set then, so this waits in 100 ms steps.
			while ( !mProcess.isClosed ( ) )
				Thread.sleep ( 100 );
			int exValue = mProcess.getExitStatus ( );
			mJob.setExitStatus ( exValue );
			if ( fos != null ) {
				fos.write ( ("\n[[End of captured output from " + appInfo.getApp ( ).getName ( ) + "]\n\n").getBytes ( ) );
				fos.write ( ("Exit-status: " + exValue + "\n").getBytes ( ) );
			}
			return true;
		} catch ( JSchException | IOException | InterruptedException e ) {
			mErrorString = "Failed to run " + command + ": " + e.getMessage ( ) + "\n";
			FLogger.error ( mErrorString, getClass ( ) );
			return false;
		} finally {
			// The exec channel is disconnected, but mProcess keeps the reference, which kill
			// checks with isClosed.
			if ( mProcess != null )
				mProcess.disconnect ( );
			if ( fos != null )
				try {
					fos.close ( );
				} catch ( IOException e ) {
					FLogger.debugStackTrace ( e, getClass ( ) );
				}
		}
	}

	/** Stops the remote process with the canceler of the host's operating system */
	@Override
	Boolean kill ( )
	{
		// mKilled is set first, whether or not a process is running.
		mKilled = true;
		FApplicationInfo appInfo = mJob.getAppInfo ( );
		// Only a still-open exec channel has a remote process to stop.
		if ( appInfo != null && mProcess != null && !mProcess.isClosed ( ) ) {
			FJobCanceler canceler = FJobCanceler.getJobCanceler ( appInfo.getHost ( ).getOs ( ), mJsch, mJob );
			if ( canceler != null ) {
				// The kill command is only issued once the PID was found; a failed PID lookup
				// passes silently while an unconfirmed kill is warned about, and tearDown runs in
				// both cases.
				if ( canceler.getPID ( appInfo.getPath ( ), mJob.getUserName ( ) ) && !canceler.issueKillCommand ( ) )
					FLogger.warn ( "Failed to confirm the kill of the remote process of job " + mJob.getJobId ( ), getClass ( ) );
				canceler.tearDown ( );
			}
		}
		return true;
	}
}
