package com.jalterix.fsshresourcemanager.reflection;

import com.jalterix.fsshresourcemanager.FLogger;

public class FClassLoader {

	public static Class<?> loadClass (String className) throws FReflectionException {
		ClassLoader cl = FClassLoader.class.getClassLoader();
		try {
			final Class<?> aClass = cl.loadClass(className);
			return aClass;
		} catch (ClassNotFoundException e) {
			final String msg = "Class " + className + " could not be loaded";
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(msg);
		}
	}
	
	public static Object getInstanceOf (String className) throws FReflectionException {
		Class<?> cl = loadClass(className);
		try {
			Object o = cl.newInstance();
			return o;
		} catch (InstantiationException e) {
			final String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		} catch (IllegalAccessException e) {
			final String message = "Could not create Object of type " + className;
			FLogger.debugStackTrace(e, FClassLoader.class);
			throw new FReflectionException(message);
		}
	}
	
	public static Object getInstanceOf (Class<?> cl) throws FReflectionException {
		if (cl != null) {
			try {
				Object o = cl.newInstance();
				return o;
			} catch (InstantiationException e) {
				final String message = "Could not create Object of type " + cl.getCanonicalName();
				FLogger.debugStackTrace(e, FClassLoader.class);
				throw new FReflectionException(message);
			} catch (IllegalAccessException e) {
				final String message = "Could not create Object of type " + cl.getCanonicalName();
				FLogger.debugStackTrace(e, FClassLoader.class);
				throw new FReflectionException(message);
			}
		} else {
			throw new IllegalArgumentException("Cannot get Instance of Class null!");
		}
	}
}
