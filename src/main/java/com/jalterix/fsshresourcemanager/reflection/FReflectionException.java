/*
 * Checked exception carrying only a message, thrown by FCompiler on invalid input or failed
 * compilation.
 */
package com.jalterix.fsshresourcemanager.reflection;

public class FReflectionException extends Exception {

	private static final long serialVersionUID = 6656766000797696657L;
	
	public FReflectionException (String message) {
		super(message);
	}
}
