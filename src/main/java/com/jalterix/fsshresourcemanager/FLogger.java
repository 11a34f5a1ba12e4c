/*
 * Sends each message through slf4j under the calling class and, while console logging is enabled,
 * also to the log4j logger named console, prefixed with the class's simple name. Sizes, backups
 * and levels are kept in static fields that the setters only store; reinit applies them to the
 * root logger, its rolling file appender R and the console logger. The first logging call runs
 * reinit once, so later setter changes take effect only after reinit is called again.
 */
package com.jalterix.fsshresourcemanager;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.log4j.Appender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.slf4j.LoggerFactory;

/**
 * <p>Logging facility using log4j as a backend. There are two kinds of loggers: the file logger configured on
 * the root logger (rolling file appender "R") and the console logger named "console".</p>
 * <p>
 * Use the info function for messages, warn for recoverable problems and error for stuff that should not happen.
 * Use debugStackTrace to get a stack trace as string and log it with debug.
 * </p>
 */
public class FLogger {
	/**
	 * Guards the one-time reinit; initialize is reached only from synchronized methods, so the
	 * check and set cannot race.
	 */
	private static boolean inited = false;
	/**
	 * Kept in kilobytes; reinit multiplies by 1000, so the default 500 becomes a 500000-byte
	 * limit.
	 */
	private static long sMaxFileSize = 500; // kB
	private static int sMaxBackups = 10;
	private static org.apache.log4j.Level sFileLoggingLevel = Level.DEBUG;
	private static org.apache.log4j.Level sConsoleLoggingLevel = Level.DEBUG;
	private static boolean sConsoleLogEnabled = true;

	/**
	 * Null when console logging was disabled at the last reinit, in which case each log method
	 * skips the console copy.
	 */
	private static Logger consoleLogger = null;

	private static void initialize() {
		if(inited) 
			return;
		inited = true;

		reinit();
	}

	/**
	 * If the root logger has no appender named R, or it is not a RollingFileAppender, only the
	 * root level is applied.
	 */
	static synchronized void reinit() {
		Logger log = Logger.getRootLogger();
		log.setLevel(sFileLoggingLevel);
		Appender app = log.getAppender("R");
		if(app != null) {
			if(app instanceof RollingFileAppender) {
				RollingFileAppender rfapp = (RollingFileAppender) app;
				rfapp.setMaximumFileSize(sMaxFileSize * 1000); // kB to bytes
				rfapp.setMaxBackupIndex(sMaxBackups);
			}
		}
		
		if(sConsoleLogEnabled){
			consoleLogger = Logger.getLogger("console");
			consoleLogger.setLevel(sConsoleLoggingLevel);
		} else {
			consoleLogger = null;
		}
	}

	public static void setMaxFileSize(int fs) {
		sMaxFileSize = fs;
	}

	public static void setMaxBackups(int mb) {
		sMaxBackups = mb;
	}

	/**
	 * Matching ignores case, so "Warn" works; any other text keeps the current level and returns
	 * false.
	 */
	public static boolean setFileLoggingLevel(String level) {
		String lvl = level.toLowerCase();
		if(lvl.equals("info")) {
			sFileLoggingLevel = Level.INFO;
		} else if(lvl.equals("warn")) {
			sFileLoggingLevel = Level.WARN;
		} else if(lvl.equals("error")) {
			sFileLoggingLevel = Level.ERROR;
		} else if(lvl.equals("debug")) {
			sFileLoggingLevel = Level.DEBUG;
		} else {
			return false;
		}
		return true;
	}
	
	/**
	 * Same matching as the file level; the stored value reaches the console logger only on the
	 * next reinit.
	 */
	public static boolean setConsoleLoggingLevel(String level) {
		String lvl = level.toLowerCase();
		if(lvl.equals("info")) {
			sConsoleLoggingLevel = Level.INFO;
		} else if(lvl.equals("warn")) {
			sConsoleLoggingLevel = Level.WARN;
		} else if(lvl.equals("error")) {
			sConsoleLoggingLevel = Level.ERROR;
		} else if(lvl.equals("debug")) {
			sConsoleLoggingLevel = Level.DEBUG;
		} else {
			return false;
		}
		return true;
	}

	public static int getMaxBackups() {
		return sMaxBackups;
	}

	public static long getMaxFileSize() {
		return sMaxFileSize;
	}

	/**
	 * Gives log4j's upper-case name, for example DEBUG, which the case-insensitive setters accept
	 * back.
	 */
	public static String getConsoleLoggingLevel() {
		return sConsoleLoggingLevel.toString();
	}
	
	public static String getFileLoggingLevel() {
		return sFileLoggingLevel.toString();
	}
	
	public static void setConsoleLogEnabled(boolean enabled) {
		sConsoleLogEnabled = enabled;
	}
	
	public static boolean getConsoleLogEnabled() {
		return sConsoleLogEnabled;
	}
	
	/**
	 * Looks up the slf4j logger for clazz on every call; the console copy reads like
	 * "FJobCanceler: message".
	 */
	public static synchronized void info(String msg, Class<?> clazz) {
		if(!inited) {
			initialize();
		}

		org.slf4j.Logger log = LoggerFactory.getLogger(clazz);
		log.info(msg);

		if(consoleLogger != null) {
			consoleLogger.info(clazz.getSimpleName()+": "+msg);
		}
	}

	public static synchronized void warn(String msg, Class<?> clazz) {
		if(!inited) {
			initialize();
		}

		org.slf4j.Logger log = LoggerFactory.getLogger(clazz);
		log.warn(msg);

		if(consoleLogger != null) {
			consoleLogger.warn(clazz.getSimpleName()+": "+msg);
		}
	}


	public static synchronized void error(String msg, Class<?> clazz) {
		if(!inited) {
			initialize();
		}

		org.slf4j.Logger log = LoggerFactory.getLogger(clazz);
		log.error(msg);

		if(consoleLogger != null) {
			consoleLogger.error(clazz.getSimpleName()+": "+msg);
		}
	}

	public static synchronized void debug(String msg, Class<?> clazz) {
		if(!inited) {
			initialize();
		}

		org.slf4j.Logger log = LoggerFactory.getLogger(clazz);
		log.debug(msg);

		if(consoleLogger != null) {
			consoleLogger.debug(clazz.getSimpleName()+": "+msg);
		}
	}

	/**
	 * Renders the full trace to a string, logs it at debug level and returns it; if rendering
	 * fails, the empty string is returned.
	 */
	public static synchronized String debugStackTrace(Exception ex, Class<?> clazz) {
		if(!inited) {
			initialize();
		}
		
		String st = "";
		try {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			ex.printStackTrace(pw);
			st = sw.toString();
			debug("Stack trace: "+st, clazz);
			pw.close();
		} catch(Exception e) {}

		return st;
	}
}
