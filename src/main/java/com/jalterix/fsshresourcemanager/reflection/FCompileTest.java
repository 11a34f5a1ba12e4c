/*
 * Command-line check of FCompiler: compiles one Java source file from disk, loads the named class,
 * and prints its canonical name, letting any compiler or loading failure propagate out of main.
 */
package com.jalterix.fsshresourcemanager.reflection;

import com.jalterix.fsshresourcemanager.FInitalizeException;

import java.io.IOException;

public class FCompileTest {
	
	public static void main (String[] args) throws IOException, FInitalizeException, FReflectionException {
		final FCompiler compiler = new FCompiler();
		
		final Class<?> cl = compiler.compileFile("P:/eclipseWorkspaceMain/cancelertest/src/com/mypackage/FJobCancelerWin2.java", "com.mypackage.FJobCancelerWin2");
		System.out.println("Compiled class: " + cl.getCanonicalName());
	}
}
