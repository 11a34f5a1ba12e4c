/*
 * Loads classes by name through the class loader that loaded FClassLoader and creates instances
 * through a no-argument constructor. Each checked reflection failure is logged at debug level with
 * its stack trace and rethrown as an FReflectionException carrying a short message. The string
 * overload of getInstanceOf resolves the name with loadClass first, so callers get the same
 * exception type whether the class is missing or cannot be built.
 */
package com.jalterix.fsshresourcemanager.reflection;

import com.jalterix.fsshresourcemanager.FLogger;

import java.lang.reflect.InvocationTargetException;

public class FClassLoader {
	
	
	public static Class<?> loadClass(String className) throws FReflectionException{		
		// Uses the loader of FClassLoader itself, so only classes visible to that loader resolve,
		// and className must be a binary name such as "com.example.Foo".
		ClassLoader cl = FClassLoader.class.getClassLoader();
		try {
			return cl.loadClass(className);
		} catch (ClassNotFoundException e) {
			String msg = "Class " + className + " could not be loaded";
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(msg);
		}
	}
	
	public static Object getInstanceOf(String className) throws FReflectionException{
		Class<?> cl = loadClass(className);
		
		try {
			// getDeclaredConstructor() looks only for a zero-argument constructor, so a class with
			// only parameterized constructors ends in NoSuchMethodException.
			return cl.getDeclaredConstructor().newInstance();
		} catch (InstantiationException e) {
			String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (IllegalAccessException e) {
			String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (InvocationTargetException e) {
			// Here the constructor itself threw; its cause appears only in the debug log.
			String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (NoSuchMethodException e) {
			String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		}

	}
	
	public static Object getInstanceOf(Class<?> cl) throws FReflectionException{
		// The if guards just the try block, so a null class falls through to the unchecked
		// IllegalArgumentException below.
		if (cl != null)
		try {
			return cl.getDeclaredConstructor().newInstance();
		} catch (InstantiationException e) {
			String message = "Could not create Object of type " + cl.getCanonicalName();
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (IllegalAccessException e) {
			String message = "Could not create Object of type " + cl.getCanonicalName();
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (InvocationTargetException e) {
			String message = "Could not create Object of type " + cl.getCanonicalName();
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (NoSuchMethodException e) {
			String message = "Could not create Object of type " + cl.getCanonicalName();
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		}
		throw new IllegalArgumentException("Cannot get Instance of Class null!");
	}
}
