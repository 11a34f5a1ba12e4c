/*
 * Feeds source text held in memory to the Java compiler, which reads it through getCharContent.
 */
package com.jalterix.fsshresourcemanager.reflection;

import java.net.URI;

import javax.tools.SimpleJavaFileObject;

/**
 * A source file held in a string.
 */
public class StringJavaFileObject extends SimpleJavaFileObject {

	private final String mCode;

	public StringJavaFileObject (String className, String code) {
		super(URI.create("string:///" + className.replace('.', '/') + Kind.SOURCE.extension), Kind.SOURCE);
		mCode = code;
	}

	@Override
	public CharSequence getCharContent (boolean ignoreEncodingErrors) {
		return mCode;
	}
}
