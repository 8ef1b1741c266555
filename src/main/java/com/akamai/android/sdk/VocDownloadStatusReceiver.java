package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Broadcast receiver for feed download status callbacks.
 */
public class VocDownloadStatusReceiver extends BroadcastReceiver {

    /**
     * Action String for Broadcast Receiver to listen to Download Status callbacks
     */
    public static final String ACTION_DOWNLOAD_STATUS = "com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS";
    /**
     * The log tag is fixed so subclasses log under the same name.
     */
    private final String tag = "VocDownloadStatusReceiver";

    /**
     * Called when feed download status is updated with information regarding progress, bytes downloaded and ETA.
     *
     * @param context         for broadcaster
     * @param feedId          associated with this download
     * @param bytesDownloaded amount of bytes of the feed is downloaded so far
     * @param bytesRemaining  yet to be downloaded
     * @param etaInMs         estimated time to download the feed completely
     */
    protected void onFeedDownloadStatus(Context context, String feedId, long bytesDownloaded, long bytesRemaining, long etaInMs) {
        // Default hook only logs. Subclasses override it to act on progress, and they are called
        // on the receiver's thread.
        Log.d(tag, "On Feed Download Status");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action throws here; receivers registered for other actions ignore them.
        if (action.equals(ACTION_DOWNLOAD_STATUS)) {
            // A missing "downloadStatus" bundle gives null, and the next line then throws. Missing
            // longs default to 0.
            Bundle bundle = intent.getBundleExtra("downloadStatus");
            onFeedDownloadStatus(context, bundle.getString("feedId"), bundle.getLong("bytesDownloaded", 0), bundle.getLong("bytesRemaining", 0), bundle.getLong("eta", 0));
        }
    }
}
