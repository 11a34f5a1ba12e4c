/*
 * Checked exception type that adds nothing beyond a fixed serialization id.
 */
package com.jalterix.fsshresourcemanager;

class FAbortion extends Exception {

	private static final long serialVersionUID = -2401405562834562162L;
}
