/*
 * Routes the class files written by the in-memory compiler into FMemClassLoader instead of onto
 * disk, and sets the compiler's class path. The constructor gathers that path once. The compiler
 * calls getJavaFileForOutput for each class it emits, and the bytes reach the loader only when the
 * compiler closes the stream, so a class can be loaded only after its compilation has finished.
 */
package com.jalterix.fsshresourcemanager.reflection;

import com.jalterix.fsshresourcemanager.FLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import javax.tools.FileObject;
import javax.tools.ForwardingJavaFileManager;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.JavaFileObject.Kind;
import javax.tools.SimpleJavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.StandardLocation;

/**
 * Keeps the compiled class files in memory and hands them to the class loader.
 * The class path of the compilation is the one the resource manager was loaded from.
 */
public class FMemFileManager extends ForwardingJavaFileManager<StandardJavaFileManager> {

	private final FMemClassLoader mClassLoader;

	public FMemFileManager (JavaCompiler compiler, FMemClassLoader classLoader) {
		super(compiler.getStandardFileManager(null, null, null));
		mClassLoader = classLoader;
		List<File> classPath = new ArrayList<File>();
		// Walks from this class's loader up through its parents and keeps the file: URLs of each
		// URLClassLoader; other URLs and loaders are skipped.
		for (ClassLoader cl = FMemFileManager.class.getClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) cl).getURLs()) {
					try {
						if ("file".equals(url.getProtocol())) classPath.add(new File(url.toURI()));
					} catch (URISyntaxException e) {
						FLogger.debugStackTrace(e, getClass());
					}
				}
			}
		}
		// Adds the JVM's own class path, which covers loaders that expose no URLs.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
			classPath.add(new File(entry));
		}
		try {
			fileManager.setLocation(StandardLocation.CLASS_PATH, classPath);
		} catch (IOException e) {
			FLogger.debugStackTrace(e, getClass());
		}
	}

	@Override
	public JavaFileObject getJavaFileForOutput (Location location, final String className, Kind kind, FileObject sibling) {
		return new SimpleJavaFileObject(URI.create("mem:///" + className.replace('.', '/') + kind.extension), kind) {
			@Override
			public OutputStream openOutputStream () {
				return new ByteArrayOutputStream() {
					@Override
					public void close () throws IOException {
						super.close();
						mClassLoader.addClassFile(className, toByteArray());
					}
				};
			}
		};
	}
}
