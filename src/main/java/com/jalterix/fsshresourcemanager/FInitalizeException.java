package com.jalterix.fsshresourcemanager;

/**
 * Thrown if a critical error occured during the backend initialization
 *
 */
public class FInitalizeException extends Exception {
	
	/**
	 * A fixed value keeps serialized instances compatible across recompiles. Change it only when
	 * the serialized form changes.
	 */
	private static final long serialVersionUID = -6849890248654857572L;
	
	/**
	 * Only a message is kept here; no cause exception can be attached.
	 */
	public FInitalizeException(String message) {
		super (message);
	}
}
