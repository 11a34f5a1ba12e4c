/*
 * Test variant of the resource manager: init stores the state, and encrypt and decrypt then go
 * through that state's RSA object, so calling either before init throws NullPointerException.
 */
package com.jalterix.fsshresourcemanager;

class FSshResourceManagerTest extends FSshResourceManager implements
		FIResourceManagerTest {
	
	private FSshResourceManagerState mInternalState = null;
		
	@Override
	public void init(FSshResourceManagerState state) {
		mInternalState = state;
	}

	@Override
	public String decrypt(String cypher) {
		return mInternalState.getRSA().decrypt(cypher);		 
	}

	@Override
	public String encrypt(String plain) {
		return mInternalState.getRSA().encrypt(plain);
	}
	
}
