/*
 * Keeps one process-wide list of removable storage observers and passes storage actions on to each
 * of them in registration order. Callers obtain the shared instance through getInstance and
 * register observers. Every method that touches the list is synchronized on the instance.
 */
package com.akamai.android.sdk.internal;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * A Container class for handling the removable storage. This is used to communicate with other
 * classes if a storage is added or removed
 */
public class AnaRemovableStorageHandler implements AnaRemovableStorageActionObservable {

    private final static String TAG = AnaRemovableStorageHandler.class.getSimpleName();
    /**
     * Created lazily on the first successful register. Until then it is null, which
     * notifyObservers and unregister treat as having no observers.
     */
    private List observers = null;

    private static AnaRemovableStorageHandler instance;

    private AnaRemovableStorageHandler() {
        // Singleton constructor
    }

    public static synchronized AnaRemovableStorageHandler getInstance() {
        if (null == instance) {
            instance = new AnaRemovableStorageHandler();
        }
        return instance;
    }

    @Override
    public synchronized void notifyObservers(AnaRemovableStorageActions actions) {
        if (observers != null) {
            // Callbacks run on the caller's thread while the instance lock is held.
            // ENABLED_STORAGE_REMOVED passes true and STORAGE_REMOVED passes false to
            // removableStorageRemoved.
            for (AnaRemovableStorgeActionObserver observer : (List<AnaRemovableStorgeActionObserver>) observers) {
                switch (actions) {
                    case STORAGE_ADDED:
                        observer.removableStorageAdded();
                        break;
                    case ENABLED_STORAGE_REMOVED:
                        observer.removableStorageRemoved(true);
                        break;
                    case STORAGE_REMOVED:
                        observer.removableStorageRemoved(false);
                        break;
                }
            }
        }
    }

    @Override
    public synchronized boolean register(AnaRemovableStorgeActionObserver observer) {
        boolean bret = false;
        if (observer != null) {
            try {
                if (null == observers) {
                    observers = new ArrayList();
                }
                // Duplicates are not checked, so an observer registered twice receives each action
                // twice.
                observers.add(observer);
                bret = true;

            } catch (IllegalArgumentException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return bret;
    }

    @Override
    public synchronized boolean unregister(AnaRemovableStorgeActionObserver observer) {
        boolean bret = false;
        if (observer != null && observers != null) {
            // Returns true even when the observer was not in the list. remove takes out only one
            // occurrence.
            observers.remove(observer);
            bret = true;
        }
        return bret;
    }
}
