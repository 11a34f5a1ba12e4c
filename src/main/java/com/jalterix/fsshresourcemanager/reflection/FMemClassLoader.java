package com.jalterix.fsshresourcemanager.reflection;

import java.util.HashMap;
import java.util.Map;

/**
 * Loads the classes compiled in memory. Its parent is the loader of the
 * resource manager, so compiled code sees the project's classes.
 */
public class FMemClassLoader extends ClassLoader {

	private final Map<String, byte[]> mClassFiles = new HashMap<String, byte[]>();

	public FMemClassLoader () {
		super(FMemClassLoader.class.getClassLoader());
	}

	/**
	 * Synchronized because the map is shared with findClass().
	 */
	synchronized void addClassFile (String className, byte[] classFile) {
		mClassFiles.put(className, classFile);
	}

	@Override
	protected synchronized Class<?> findClass (String className) throws ClassNotFoundException {
		byte[] classFile = mClassFiles.get(className);
		if (classFile == null) {
			throw new ClassNotFoundException(className);
		}
		// findClass() is only reached after the parent has failed, so a project class with the
		// same name always wins.
		return defineClass(className, classFile, 0, classFile.length);
	}
}
