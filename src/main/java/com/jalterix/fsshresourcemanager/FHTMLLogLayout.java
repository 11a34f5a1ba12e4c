/*
 * Renders each log4j logging event as one HTML table row of timestamp, thread, level, logger and
 * message cells, escaping their text, coloring the level cell by severity and adding a second row
 * for any stack trace.
 */
package com.jalterix.fsshresourcemanager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.Level;
import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LoggingEvent;

public class FHTMLLogLayout extends HTMLLayout {
	
	/**
	 * Gives millisecond precision; this one formatter is reused by every format call.
	 */
	SimpleDateFormat mDateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

	public String format(LoggingEvent event) {

		StringBuilder sb = new StringBuilder();

		sb.append("\r\n" + "<tr>" + "\r\n" + "<td>");

		long ts = event.getTimeStamp();
		Date d = new Date(ts);

		// Reset to the JVM default zone on each call, so a changed default applies to later rows.
		mDateFormatter.setTimeZone(TimeZone.getDefault());

		String t = mDateFormatter.format(d);
		
		sb.append(t);
		String threadName = Transform.escapeTags(event.getThreadName());
		sb.append("</td>" + "\r\n" + "<td title=\"" + threadName + " thread\">");
		sb.append(threadName);

		Level lvl = event.getLevel();

		sb.append("</td>" + "\r\n" + "<td title=\"Level\" ");

		// DEBUG is green, ERROR red and WARN orange; INFO, FATAL and any other level fall through
		// to blue.
		if (lvl.equals(Level.DEBUG))
			sb.append("style=\"color:#00FF00;\">");
		else if (lvl.equals(Level.ERROR))
			sb.append("style=\"color:#FF0000;\">");
		else if (lvl.equals(Level.WARN))
			sb.append("style=\"color:#FF5500;\">");
		else
			sb.append("style=\"color:#0000FF;\">");						

		sb.append(event.getLevel().toString());
		String loggerName = Transform.escapeTags(event.getLoggerName());
		sb.append("</td>" + "\r\n" + "<td title=\"" + loggerName + " category\">");
		sb.append(loggerName);
		sb.append("</td>" + "\r\n" + "<td title=\"Message\">");
		// String.valueOf turns a null message into the text null before escaping.
		sb.append(Transform.escapeTags(String.valueOf(event.getMessage())));
		sb.append("</td>" + "\r\n" + "</tr>" + "\r\n");
		String[] trace = event.getThrowableStrRep();
		if (trace != null) {
			// The trace cell spans all five columns, with one escaped line per break.
			sb.append("<tr><td colspan=\"5\">");
			for (String line : trace)
				sb.append(Transform.escapeTags(line) + "<br/>");
			sb.append("</td></tr>" + "\r\n");
		}
		return sb.toString();
	}

}
