/*
 * Log4j layout that ignores any conversion pattern and writes one fixed line per event: timestamp
 * with milliseconds, level, thread name in brackets, message and a newline.
 */
package com.jalterix.fsshresourcemanager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

public class FPatternLayout extends PatternLayout {
	
	SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
	
	public FPatternLayout() {
		super();
	}
	
	public String format(LoggingEvent event) {
		StringBuilder msg = new StringBuilder();
		
		Date ts = new Date(event.getTimeStamp());
		// The default time zone is re-read on each call, so a change to it shows up in the next
		// line.
		mDateFormatter.setTimeZone(TimeZone.getDefault());
		
		String t = mDateFormatter.format(ts);
		msg.append(t);
		msg.append(' ');
		Level lvl = event.getLevel();
		msg.append(lvl.toString());
		
		msg.append(" [");
		msg.append(event.getThreadName());
		msg.append("] ");
		msg.append(event.getMessage());
		msg.append("\n");
		return msg.toString();
	}
}
