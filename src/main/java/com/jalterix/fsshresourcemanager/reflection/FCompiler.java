/*
 * Compiles Java source, given either as a string or as a file path, with the system compiler and
 * loads the resulting class. Both public entry points validate their arguments, then hand the
 * compilation units to compile. That method writes the class output through FMemFileManager into
 * FMemClassLoader and loads the class from that loader. One DiagnosticCollector is shared by all
 * calls, so compile records its size before each task and puts only the new entries into
 * mLastError, which getLastError returns.
 */
package com.jalterix.fsshresourcemanager.reflection;

import com.jalterix.fsshresourcemanager.FInitalizeException;
import com.jalterix.fsshresourcemanager.FLogger;

import java.io.IOException;
import java.util.Collections;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

public class FCompiler {
	
	final JavaCompiler mCompiler;
	final DiagnosticCollector<JavaFileObject> mDiagnostics;
	StandardJavaFileManager mFileManager;
	final FMemFileManager mMemFileManager;
	final FMemClassLoader mClassLoader;
	
	private String mLastError;
	
	/**
	 * Throws when the running JVM supplies no system compiler, since ToolProvider returns null in
	 * that case.
	 */
	public FCompiler () throws FInitalizeException {
		mCompiler = ToolProvider.getSystemJavaCompiler();
		if (mCompiler == null) {
			throw new FInitalizeException("No Java compiler installed");
		}
		mDiagnostics = new DiagnosticCollector<JavaFileObject>();
		mFileManager = mCompiler.getStandardFileManager(mDiagnostics, null, null);
		mClassLoader = new FMemClassLoader();
		mMemFileManager = new FMemFileManager(mCompiler, mClassLoader);
	}
	
	public Class<?> compileDirectly (String code, String className) throws FReflectionException {
		// The name is trimmed before validation, so a blank name like "   " is rejected as empty
		// and " a.B " later loads a.B.
		if (className != null) {
			className = className.trim();
		}
		if (code == null || code.isEmpty()) {
			mLastError = "Code string is empty";
			throw new FReflectionException(mLastError);
		}
		if (className == null || className.isEmpty()) {
			mLastError = "Class name is empty";
			throw new FReflectionException(mLastError);
		}
		final JavaFileObject javaFile = new StringJavaFileObject(className, code);
		return compile(Collections.singleton(javaFile), className);
	}
	
	public Class<?> compileFile (String fileName, String className) throws FReflectionException {
		if (fileName == null || fileName.isEmpty()) {
			mLastError = "Code string is empty";
			throw new FReflectionException(mLastError);
		}
		if (className == null || className.isEmpty()) {
			mLastError = "Class name is empty";
			throw new FReflectionException(mLastError);
		}
		
		// the file manager of an earlier compilation is closed
		mFileManager = mCompiler.getStandardFileManager(mDiagnostics, null, null);
		final Iterable<? extends JavaFileObject> compilationUnits = mFileManager.getJavaFileObjectsFromStrings(Collections.singleton(fileName));
		return compile(compilationUnits, className);
	}
	
	private Class<?> compile (Iterable<? extends JavaFileObject> compilationUnits, String className) throws FReflectionException {
		// only the diagnostics of this compilation are reported
		final int earlier = mDiagnostics.getDiagnostics().size();
		// Output goes to mMemFileManager rather than the standard manager, so the class files are
		// handed to mClassLoader instead of the disk.
		final boolean success = mCompiler.getTask(null, mMemFileManager, mDiagnostics, null, null, compilationUnits).call();
		mLastError = "";
		// With 3 diagnostics from earlier calls and 2 new ones, earlier is 3 and only entries 3
		// and 4 are appended; each log line repeats all the text accumulated so far.
		for (Diagnostic<? extends JavaFileObject> diagnostic : mDiagnostics.getDiagnostics().subList(earlier, mDiagnostics.getDiagnostics().size())) {
			mLastError += String.format("Error at %s %s", diagnostic, diagnostic.getSource());
			FLogger.info(mLastError, getClass());
		}
		try {
			mFileManager.close();
		} catch (IOException e1) {
			FLogger.debugStackTrace(e1, getClass());
		}
		
		if (success) {
			FLogger.info("Compilation successful", getClass());
			try {
				// Passing true runs the loaded class's static initializers at this point.
				Class<?> cl = Class.forName(className, true, mClassLoader);
				return cl;
			} catch (ClassNotFoundException e) {
				final String message = "Compilation succeeded, but failed to load compiled class";
				throw new FReflectionException(message);
			}
		}
		else {
			final String message = "Compilation failed";
			throw new FReflectionException(message);
		}
	}
	
	public String getLastError () {
		return mLastError;
	}

}
