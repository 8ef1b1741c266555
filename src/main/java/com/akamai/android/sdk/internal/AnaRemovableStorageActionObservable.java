/*
 * Defines a contract for announcing removable storage changes to registered observers. The three
 * actions name storage being added, storage being removed, and an enabled storage being removed.
 */
package com.akamai.android.sdk.internal;

public interface AnaRemovableStorageActionObservable {
    /**
     * Storage observer interface
     */
    public interface AnaRemovableStorgeActionObserver {
        public void removableStorageRemoved(boolean bUserStorageRemoved);
        public void removableStorageAdded();
    }
    enum AnaRemovableStorageActions {
        STORAGE_ADDED,
        STORAGE_REMOVED,
        ENABLED_STORAGE_REMOVED
    }

    public void notifyObservers(AnaRemovableStorageActions action);
    public boolean register(AnaRemovableStorgeActionObserver observer);
    public boolean unregister(AnaRemovableStorgeActionObserver observer);
}
