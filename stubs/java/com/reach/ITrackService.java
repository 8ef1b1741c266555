// Stand-in for the com.reach install-tracking SDK (not served): the tracking service.
package com.reach;

public interface ITrackService {
    boolean isRegistered();

    void register();
}
