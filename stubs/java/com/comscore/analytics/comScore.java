// Stand-in for comScore's analytics library (the old com.comscore.analytics.comScore API, not served): it logs
// the app's foreground changes instead of reporting them.
package com.comscore.analytics;

import android.util.Log;

public class comScore {

    private static final String TAG = "comScore";

    public static void onEnterForeground() {
        Log.i(TAG, "enter foreground");
    }

    public static void onExitForeground() {
        Log.i(TAG, "exit foreground");
    }
}
