/*
 * Keeps a set of observers and calls notifyDone on each one with itself as the argument; an
 * observer registered twice is notified once, in no fixed order.
 */
package com.jalterix.fsshresourcemanager;

import java.util.HashSet;
import java.util.Iterator;

class FObservable {
	HashSet<FIObserver> mRegisteredObservers = new HashSet<FIObserver>();
	
	void notifyObservers() {
		Iterator<FIObserver> obsIt = mRegisteredObservers.iterator();
		while (obsIt.hasNext()) {
			FIObserver obs = obsIt.next();
			obs.notifyDone(this);
		}
	}
	
	void registerObserver(FIObserver obs) {
		mRegisteredObservers.add(obs);
	}
	
	void unregisterObserver(FIObserver obs) {
		mRegisteredObservers.remove(obs);
	}
}
