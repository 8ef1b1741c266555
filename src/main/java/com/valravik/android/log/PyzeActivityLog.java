package com.valravik.android.log;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.valravik.android.PyzeManager;
import com.valravik.android.constants.Constants;

/**
 * Logs each activity's resume and pause as a screen transition. The activity itself is the
 * context passed, so two instances of one screen are timed apart.
 */
public class PyzeActivityLog implements Application.ActivityLifecycleCallbacks {

    /** The SDK hands over the app's context, which is not needed: each activity is its own. */
    public PyzeActivityLog(Context context) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        PyzeManager.logStateTransition(activity.getClass().getSimpleName(), Constants.State.ON_RESUME, activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        PyzeManager.logStateTransition(activity.getClass().getSimpleName(), Constants.State.ON_PAUSE, activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
