/*
 * Receives the VocService SDK's status callbacks by subclassing its VocStatusReceiver. Each
 * callback only writes a debug log line with its arguments under one class tag. No callback
 * changes state or posts a notification, so any reaction to a callback would have to be added
 * here.
 */
package com.belratro.voc;

import android.content.Context;

import com.akamai.android.sdk.VocStatusReceiver;
import com.belratro.util.LogUtils;

/**
 * 
 * Broadcast receiver for callbacks.
 *
 */
public class VocBroadcastReceiver extends VocStatusReceiver{
    
    /**
     * One tag for all callbacks, so their log lines can be filtered together.
     */
    private static final String TAG = LogUtils
            .makeLogTag(VocBroadcastReceiver.class);

    @Override
    protected void onPolicyStatusFailure(Context context, int policyCode) {
        LogUtils.LOGD(TAG, " onPolicyStatusFailure " + policyCode);
    }

    @Override
    protected void onCacheSynchStart(Context context) {
        LogUtils.LOGD(TAG, " onCacheSynchStart ");
    }

    @Override
    protected void onCacheSynchDone(Context context) {
        LogUtils.LOGD(TAG, " onCacheSynchDone ");
    }

    @Override
    protected void onNewContentAvailable(Context context, int numNewFeeds) {
        // numNewFeeds is logged as received; nothing here checks it or reacts to it.
        LogUtils.LOGD(TAG, " onNewContentAvailable " + numNewFeeds);
    }

    @Override
    protected void onPurgeStatus(Context context, String purgeType, String[] purgeIds) {
        LogUtils.LOGD(TAG, " onPurgeStatus " + purgeType + " " + purgeIds);
    }

    @Override
    protected void onSendServerStatusFailure(Context context) {
        LogUtils.LOGD(TAG, " onSendServerStatusFailure");
    }

    @Override
    protected void onManifestDownloaded(Context context) {
        LogUtils.LOGD(TAG, " On Manifest Downloaded");
    }
}
