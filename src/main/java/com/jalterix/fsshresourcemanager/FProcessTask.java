/*
 * Describes an external command for a job, built either directly or from a keyed map. It holds an
 * executable, an application id, a working directory and an argument list. perform hands the task
 * to the job's ssh thread, which runs it.
 */
package com.jalterix.fsshresourcemanager;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * Task to be performed by an external process 
 *
 */
class FProcessTask extends FTask {
	private String mExecutable = null;
	private int mApplicationId = 0;
	private String mWorkingDirectory = null;
	private String mArgumentString = null;
	private Vector<String> mArguments = null;
	
	FProcessTask() {
		mExecutable = "/bin/date";
	}
	
		
	/**
	 * The map's "type" must be "processTask"; otherwise the error is logged and the fields keep
	 * their defaults, with a null executable. For example, argsCount 2 reads keys arg0 and arg1.
	 */
	FProcessTask(Map<String, Object> args) {
		if (!((String)args.get("type")).equals("processTask")) {
			FLogger.error("Trying to convert non processTask to processTask",getClass());
			return;
		}
		Vector<String> arguments = new Vector<String>();
		setExecutable((String)args.get("executable"));
		// applicationId and argsCount must be present as Integer values, because they are unboxed
		// to int.
		setApplicationId((Integer)args.get("applicationId"));
		setWorkingDirectory((String)args.get("workingDirectory"));
		int argCount = (Integer)args.get("argsCount");
		for (int i=0; i<argCount; i++) {
			String number = "arg";
			number += i;
			arguments.add((String)args.get(number));
		}
		initArgumentString(arguments);
	}
	
	
	
	String getCommand() {
		String command = mExecutable;
		// Every argument in the string begins with a space, so plain concatenation yields, for
		// example, "/bin/ls -l /tmp".
		if (mArgumentString != null)
			command += mArgumentString;
		return command;
	}
	
	String getExecutable() {
		return mExecutable;
	}
	
	@Override
	TaskState getState() {
		return super.getState();
	}
	
	@Override
	Boolean perform() {
		return mJob.getSshThread().runExternalProcess(this);
	}
	
	
	///////////////
	// arguments
	
	void setExecutable(String executable) {
		mExecutable = executable;
	}
	
	void setApplicationId(int applicationId) {
		mApplicationId = applicationId;
	}
	
	int getApplicationId() {
		return mApplicationId;
	}
	
	void initArgumentString(Vector<String> arguments) {
		// Starting from "" means a null list leaves the command as the executable alone.
		mArgumentString = "";
		mArguments = arguments;
		if (arguments != null) {
			Iterator<String> argIt = arguments.iterator();
			while(argIt.hasNext()) {
				mArgumentString += " ";
				mArgumentString += argIt.next();
			}
		}
	}
	
	/**
	 * Replaces only the string; mArguments keeps its previous list.
	 */
	protected void setArgumentString(String args) {
		mArgumentString = args;
	}
	
	String getArgumentString() {
		return mArgumentString;
	}
	
	Vector<String> getArguments() {
		// Returns an empty vector instead of null.
		if (mArguments == null)
			return new Vector<String>();
		return mArguments;
	}
	
	void setWorkingDirectory(String workingDirectory) {
		mWorkingDirectory = workingDirectory;
	}
	
	String getWorkingDirectory() {
		return mWorkingDirectory;
	}
}
