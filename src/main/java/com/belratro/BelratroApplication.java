/*
 * Starts crash reporting when the process starts: onCreate attaches Crashlytics through Fabric
 * before any activity runs. A static setter records whether the install came from the gmobi
 * origin, one value for the whole process.
 */
package com.belratro;

import android.app.Application;
import android.content.Intent;

import com.belratro.util.LogUtils;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

/**
 * The application: starts crash reporting and holds whether this install came from the "gmobi"
 * origin.
 */
public class BelratroApplication extends Application {
    public static final String CRASHLYTICS_KEY_CRASHES  = "are_crashes_enabled";
    private static boolean sGmobiOrigin;

    /**
     * Static, so the value starts false in each new process and lasts only until the process ends.
     */
    public static void setGmobiOrigin(boolean gmobiOrigin) {
        sGmobiOrigin = gmobiOrigin;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs after super.onCreate so the application is set up before Crashlytics is attached;
        // crashes from here on are reported.
        Fabric.with(this, new Crashlytics());
    }


    private boolean areCrashesEnabled() {
        return  true;
    }

    private void handleUncaughtException(Thread thread, Throwable e) {
        Intent i = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage( getBaseContext().getPackageName() );
        LogUtils.LOGD("BelratroApplication", e.getMessage());
        Crashlytics.log(e.getLocalizedMessage());
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);

        System.exit(1);
    }
}
