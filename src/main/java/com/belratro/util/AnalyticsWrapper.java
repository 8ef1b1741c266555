package com.belratro.util;

import android.content.Context;

/**
 * The app's event and screen tracker. No analytics service can be had here, so each hit is
 * written to the log under this tag.
 */
public class AnalyticsWrapper {
    private static final String TAG = LogUtils.makeLogTag(AnalyticsWrapper.class);
    private static AnalyticsWrapper sInstance;

    private AnalyticsWrapper() {
    }

    public static synchronized AnalyticsWrapper getAnalyticsWrapper(Context context) {
        if (sInstance == null) {
            sInstance = new AnalyticsWrapper();
        }
        return sInstance;
    }

    public void sendEvent(String category, String action, String label) {
        LogUtils.LOGD(TAG, "event " + category + " / " + action + " / " + label);
    }

    public void sendEvent(String category, String action, String label, long value) {
        LogUtils.LOGD(TAG, "event " + category + " / " + action + " / " + label + " = " + value);
    }

    public void sendView(String screenName) {
        LogUtils.LOGD(TAG, "screen " + screenName);
    }
}
