// Stand-in for the com.reach install-tracking SDK (not served): hands over a tracking service whose
// registration is remembered for the run and only logged, not sent anywhere.
package com.reach;

import android.content.Context;
import android.util.Log;

public class TrackServiceManager {

    private static boolean registered;

    private static final ITrackService SERVICE = new ITrackService() {
        @Override
        public boolean isRegistered() {
            return registered;
        }

        @Override
        public void register() {
            registered = true;
            Log.i("TrackService", "install registered");
        }
    };

    public static void get(Context context, IServiceCallback<ITrackService> callback) {
        callback.call(SERVICE);
    }
}
