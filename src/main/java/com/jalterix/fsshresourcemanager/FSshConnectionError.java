/*
 * Each SSH connection error kind carries the text that toString returns and an int from toInt:
 * None is 0, and the other four are the single bits 1, 2, 4 and 8.
 */
package com.jalterix.fsshresourcemanager;

/**
 *	Enumerates possible errors in SSH connections.
 *
 */
public enum FSshConnectionError {
	None(0, "None"),
	Unreachable(1, "Host unreachable"),
	Fingerprint((1 << 1), "Fingerprint mismatch"),
	Credentials((1 << 2), "Invalid login data"),
	Unknown((1 << 3), "Unknown");
	
	public int toInt() { return mValue;	} 
	@Override public String toString() { return mName; }

	int mValue;
	String mName;	
	
	FSshConnectionError(int val, String name)
	{
		mValue = val;
		mName =  name;
	}
}
