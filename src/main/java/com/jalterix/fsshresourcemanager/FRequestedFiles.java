/*
 * Turns a comma-separated list of requested files into Java regular expressions and records which
 * of them have matched a file. In plain entries, * matches anything; text inside regexp(...) is
 * copied as raw regex. mAllFiles holds every pattern and mFilesToGo only those isRequested has not
 * yet matched. allFilesRequested and getUnrequestedFiles report on mFilesToGo.
 */
package com.jalterix.fsshresourcemanager;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

class FRequestedFiles {
	List<String> mAllFiles = new LinkedList<String>();
	List<String> mFilesToGo = new LinkedList<String>();
	
	FRequestedFiles(String files) {
		// Entries are separated by commas with optional surrounding whitespace.
		String [] fileNames = files.split("\\s*,\\s*");
		for (int i = 0; i < fileNames.length; i++) {
			String fn = fileNames[i];
			// replace multiple "/" by single "/"
			fn = fn.replaceAll("//+","/");
			if (!fn.toLowerCase().contains("regexp(")) {
				fn = transformWildcardExpression(fn);
			} else {
				fn = parseIntoRegularExpression(fn);
			}
			mAllFiles.add(fn);
			mFilesToGo.add(fn);
		}
	}
	
	boolean addRequestedFile(String file) {
		if (!file.toLowerCase().contains("regexp(")) {
			file = transformWildcardExpression(file);
		} else {
			file = parseIntoRegularExpression(file);
		}
		// Duplicates are compared in converted form; a repeated entry is rejected and returns
		// false.
		if (mAllFiles.contains(file))
			return false;
		mAllFiles.add(file);
		mFilesToGo.add(file);
		return true;
	}
	
	void removeRequestedFile(String file) {
		if (!file.toLowerCase().contains("regexp(")) {
			file = transformWildcardExpression(file);
		} else {
			file = parseIntoRegularExpression(file);
		}
		mAllFiles.remove(file);
		mFilesToGo.remove(file);
	}
	
	
	/**
	 * Example: "out/regexp(r[0-9]+)*.log" gives "\Qout/\E", then "r[0-9]+", then "\Q\E.*\Q.log\E".
	 */
	String parseIntoRegularExpression(String filename) {
		String result = "";
		String regexpStart = "regexp(";
		for (int i = 0; i < filename.length(); i++) {
			int start = filename.toLowerCase().indexOf(regexpStart,i);
			String token = null;
			if (start >= 0)
				token = filename.substring(i, start);
			else
				token = filename.substring(i);
			if (!token.isEmpty())
				result+=transformWildcardExpression(token);
			if (start < 0)
				break;
			int braceCount = 1;
			// braceCount tracks nested parentheses, so in "regexp(a(b)c)" the inner ")" is kept
			// and only the last one closes the block.
			for (i = start + regexpStart.length(); i < filename.length(); i++) {
				if (filename.charAt(i) == '(')
					braceCount++;
				if (filename.charAt(i) == ')') {
					braceCount--;
					if (braceCount <= 0) break;
					// Brace not matching
					else result += filename.charAt(i);
				} else {
					result += filename.charAt(i);
				}
			}
			// With no closing bracket, the rest of the string has already been appended as regex;
			// only a warning is logged.
			if (i >= filename.length()) {
				FLogger.warn("No matching bracket for regexp( at "+start+" in "+filename,getClass());
			}
		}
		return result;
	}
	
	private String transformWildcardExpression(String wildcardExpression) {
		String regExp = wildcardExpression;
		if (!regExp.contains("*"))
			regExp = "\\Q"+regExp+"\\E";
		else {
			regExp = "\\Q"+regExp;
			// Each literal * closes the quoted span, inserts .* and reopens quoting: "a*b" becomes
			// "\Qa\E.*\Qb\E".
			regExp = regExp.replaceAll("\\Q*\\E", "\\\\E.*\\\\Q");
			regExp = regExp+"\\E";
		}
		return regExp;
	}
	
	
	
	boolean isRequested(String fileName, String curDir) {
		Iterator<String> it = mAllFiles.iterator();
		while (it.hasNext()) {
			String regex = it.next();
			String fullFileName = fileName;
			// A non-empty curDir is joined with "/", so the patterns must match the path relative
			// to the listing root.
			if (!curDir.isEmpty())
				fullFileName = curDir+"/"+fileName;
			
			// The pattern must match the whole name; only the first matching pattern, in insertion
			// order, is marked as satisfied.
			if (Pattern.matches(regex,fullFileName)) {
				if (mFilesToGo.contains(regex))
					mFilesToGo.remove(regex);
				return true;
			}
		}
		return false;
	}
	
	boolean allFilesRequested() {
		return mFilesToGo.isEmpty();
	}
	
	String getUnrequestedFiles() {
		String msg = "";
		Iterator<String> it = mFilesToGo.iterator();
		while (it.hasNext()) {
			msg += it.next();
			if (it.hasNext())
				msg+=", ";
		}
		return msg;
	}
}
