/*
 * Defines four user roles, each carrying a numeric id, a lowercase display name and a flag for
 * whether it may be offered for selection; fromInt and toInt convert between a role and its stored
 * integer.
 */
package com.jalterix.fsshresourcemanager.config;

public enum FUserRole {
	LockedUser(0, "lockedUser", true),
	User(1, "user", true),
	SuperUser(2, "superUser", true),
	Admin(3, "admin", false);
	
	int mId;
	String mName;
	boolean mSelectable;
	
	static int sCounter = 4;
	
	public static int roleCount () {
		return sCounter;
	}
	
	public static FUserRole fromInt (int id) {
		switch (id) {
			// Any id outside 0 to 3, such as 7 or -1, falls through to LockedUser.
			default:
			case 0:
				return LockedUser;
			case 1:
				return User;
			case 2:
				return SuperUser;
			case 3:
				return Admin;
		}
	}
	
	private FUserRole (int id, String name, boolean selectable) {
		mId = id;
		mName = name;
		mSelectable = selectable;
	}
	
	@Override
	public String toString() {
		return mName;
	}
	
	public int toInt () {
		return mId;
	}
	
	public boolean isSelectable () {
		return mSelectable;
	}
}
