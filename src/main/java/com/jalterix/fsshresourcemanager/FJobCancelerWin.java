package com.jalterix.fsshresourcemanager;

public class FJobCancelerWin extends FIJobCanceler {

	@Override
	public String getPIDCommand(String exe, String user) {
		// Takes the name after the last '/'. With no '/', the result equals the whole name, so the
		// last '\' is tried instead: C:\jobs\run.BAT gives run.bat.
		String rexe = exe.substring(exe.lastIndexOf('/')+1).toLowerCase();
		if(rexe.equals(exe.toLowerCase())) {
			rexe = exe.substring(exe.lastIndexOf('\\')+1).toLowerCase();
		}
		
		// double quotes cannot be part of a Windows file name
		rexe = rexe.replace("\"", "");
		
		// Batch files run inside cmd.exe, so that is the process name to look up.
		if(rexe.endsWith(".bat"))
			rexe = "cmd.exe";
		
		// The creation date is included in the process list next to the process id
		return "wmic process WHERE NAME=\""+rexe+"\" get processid, creationdate";
	}

	@Override
	public String getKillCommand(int pid) {
		// /T also ends child processes, and /F forces termination.
		return "taskkill /PID "+pid+" /T /F";
	}

	@Override
	public String getConfirmKillCommand(int pid) {
		return "wmic process WHERE processid=\""+pid+"\"";
	}

	@Override
	public boolean confirmKill(String response) {
		if(response.toLowerCase().startsWith("no instance(s) available.")) {
			return true;
		}
		return false;
	}

	@Override
	public int getPIDFromResponse(String response) {
		int pid = 0;
		
		// response looks like
		// CreationDate             ProcessId
		// 20140830080109.298097+120  4172
		String[] res = response.split("\\s+");
		
		// the pid is the token before "Exit-status:", or the last token if there is none
		int idx = -1;
		for(int i=0; i < res.length; i++) {
			if(res[i].equals("Exit-status:")) {
				idx = i-1;
				break;
			}
		}
		if(idx == -1)
			idx = res.length-1;
		
		// should be digits only, otherwise no pid is found
		String tmp = res[idx];
		try {
			pid = Integer.parseInt(tmp);
		} catch (Exception e) {
			pid = 0;
		}

		return pid;
	}
}
