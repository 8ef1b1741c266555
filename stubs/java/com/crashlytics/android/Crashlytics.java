// Stand-in for Crashlytics (com.crashlytics.android, not served): a Fabric kit whose log() writes the message to
// the device log instead of a crash report.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void log(String message) {
        Log.i("Crashlytics", String.valueOf(message));
    }
}
