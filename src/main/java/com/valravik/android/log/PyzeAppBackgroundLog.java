package com.valravik.android.log;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.valravik.android.PyzeManager;
import com.valravik.android.constants.Constants;

/**
 * Logs the app going to the background once its last screen is hidden, which sends the screen,
 * scene and event flows.
 */
public class PyzeAppBackgroundLog implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        if (level == TRIM_MEMORY_UI_HIDDEN && PyzeManager.isAppPausedFlag) {
            PyzeManager.logStateFromAspect(Constants.State.FROM_BACKGROUND);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
