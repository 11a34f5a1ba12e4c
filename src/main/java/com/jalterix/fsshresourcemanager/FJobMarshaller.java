/*
 * Builds a copy or process task from an argument map, choosing the type by its "type" entry, and
 * returns null when that tag is missing or unknown.
 */
package com.jalterix.fsshresourcemanager;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts between tasks or jobs and generic maps.
 */
class FJobMarshaller {

	static Map<String, Object> fTaskToMap(FTask task)
	{
		Map<String, Object> ret = new HashMap<String, Object>();

		return ret;
	}

	static Map<String, Object> fJobToMap(FJob job)
	{
		Map<String, Object> ret = new HashMap<String, Object>();

		return ret;
	}

	static FTask mapToTask(Map<String, Object> args) {
		FTask tmpTask = null;
		if(!args.containsKey("type")) {
			FLogger.error("Received invalid task that does not include the \"type\" tag", FJobMarshaller.class);
			return tmpTask;
		}

		// A "type" value that is not a String throws ClassCastException here, and a null value
		// throws NullPointerException at the equals call below.
		String type = (String) args.get("type");
		if(type.equals("copyTask")) {
			tmpTask = new FCopyTask(args);
		} else if(type.equals("processTask")){
			tmpTask = new FProcessTask(args);
		} else {
			FLogger.error("Received task of unknown type", FJobMarshaller.class);
		}
		return tmpTask;
	}


}
