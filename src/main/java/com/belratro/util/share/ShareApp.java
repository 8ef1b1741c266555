package com.belratro.util.share;

import android.graphics.drawable.Drawable;

/**
 * A custom class that encapsulates the information we need about each app that is capable of sharing
 * We have isSdkPresent boolean to check if the SDK is available for the particular app
 */
public class ShareApp {

    /**
     * Whether the target app's own SDK can handle the share.
     */
    public boolean isSdkPresent;
    public Drawable icon;
    public String title;
    public String packageName;
    public String activityName;

}
