package com.jalterix.fsshresourcemanager;

/**
 * Defines an interface that every observer must implement
 * @see FObservable
 *
 */
/* private package */interface FIObserver {
    /**
     * Called by the FObservable when done
     * @param f the FObservable that calls back
     * @see FObservable
     */
    void notifyDone(FObservable f);
}
