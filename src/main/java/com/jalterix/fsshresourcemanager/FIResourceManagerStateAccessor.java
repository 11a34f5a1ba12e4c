package com.jalterix.fsshresourcemanager;

// Gives a manager access to the shared resource manager state.
public interface FIResourceManagerStateAccessor {
    /**
     * Interface methods are already public, so the explicit modifier changes nothing.
     */
    public void init(FSshResourceManagerState state);
}
