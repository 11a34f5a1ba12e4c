package com.jalterix.fsshresourcemanager;

/**
 * A JobCanceler that works on Linux systems. The PID is looked up with pgrep for the given executable name
 * and user, the kill command kills the process together with its child processes.
 */
public class FJobCancelerLinux extends FIJobCanceler {

	@Override
	public String getPIDCommand(String exe, String user) {
		// Only the base name is matched, e.g. "/opt/app/bin/solver" becomes "solver". -n picks the
		// newest matching process of that user.
		String rexe = exe.substring(exe.lastIndexOf('/')+1);
		return "pgrep -n "+shellQuote(rexe)+" -u "+shellQuote(user);
	}

	private static String shellQuote(String s) {
		// Each embedded quote ends the quoted run, adds an escaped quote and reopens it: it's
		// becomes 'it'\''s'.
		return "'" + s.replace("'", "'\\''") + "'";
	}

	/**
	 * The descendant walk needs a remote shell with bash-style arrays. Collected descendants are
	 * killed in reverse collection order, and the process itself is killed last.
	 */
	@Override
	public String getKillCommand(int pid) {
		// PREPARE: Check whether awk is available.
		String prologue = "which awk 2>&1 > /dev/null ; if [ $? -eq 0 ] ; then ";
		
		// If awk is available: collect the children, grandchildren etc. by their parent pid into the procid array,
		// each collected process in turn, until no more children are found, then walk the array backwards killing every entry with kill -9.
		String all = "ppid="+pid+"; arraycounter=1; next=1; while true ; do for i in `ps -ef| awk '$3 == '$ppid' { print $2 }'` ; do echo \"inserting: $i\" ;  procid[$arraycounter]=$i;  arraycounter=`expr $arraycounter + 1`; done; if [ $next -eq $arraycounter ] ; then arraycounter=`expr $arraycounter - 1`; while [ $arraycounter -ne 0 ]; do echo killing \"${procid[$arraycounter]}\" ; kill -9 \"${procid[$arraycounter]}\"; arraycounter=`expr $arraycounter - 1`; done; break; fi ; ppid=${procid[$next]}; next=`expr $next + 1`; done;";
		
		// Without awk: kill only the direct children. In both cases the process itself is killed at the end.
		String notAll = " else for mypid in `ps --ppid "+pid+" -o pid --noheaders` ; do kill -9 $mypid ; done; fi; kill -9 "+pid;
		
		// Actually issue the command
		return prologue + all + notAll;
	}

	@Override
	public String getConfirmKillCommand(int pid) {
		// prints the process line without header only if the process is still alive
		return "ps h -p "+pid+"";
	}

	@Override
	public boolean confirmKill(String response) {
		// Not trimmed, so output of only whitespace counts as the process still running.
		return response.isEmpty();
	}

	@Override
	public int getPIDFromResponse(String response) {
		// pgrep -n prints at most one PID. Empty or unparsable output yields 0, which callers
		// treat as not found.
		response = response.trim();
		try{
			return Integer.parseInt(response);
		}
		catch(Exception e){
			return 0;
		}
	}
}
