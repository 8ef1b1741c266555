package com.akamai.android.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Listens for SDK status broadcasts and dispatches them to the
 * corresponding callback methods.
 */
public class VocStatusReceiver extends BroadcastReceiver {

    private final String tag = "VocStatusReceiver";

    /**
     * Notifies current progress of Cache Move
     *
     * @param context     context
     * @param progressVal progressVal
     */
    protected void onCacheMoveProgress(final Context context,
                                       final int progressVal) {
        Log.d(tag, " On Cache Move Progress");
    }

    /**
     * Notifies when cache synch is completed
     *
     * @param context context
     */
    protected void onCacheSynchDone(final Context context) {
        Log.d(tag, " onCacheSynchDone ");
    }

    /**
     * Notifies when cache synch is started
     *
     * @param context context
     */
    protected void onCacheSynchStart(final Context context) {
        Log.d(tag, " onCacheSynchStart ");
    }

    /**
     * @param context    context
     * @param congStatus congStatus
     */
    protected void onCongestionStatus(final Context context,
                                      final int congStatus) {
        Log.d(tag, " On onCongestionStatus " + congStatus);
    }

    /**
     * Notifies when client has downloaded the new manifest from the server
     *
     * @param context context
     */
    protected void onManifestDownloaded(final Context context) {
        Log.d(tag, " On Manifest Downloaded");
    }

    /**
     * @param context          context
     * @param networkGradeNval networkGradeNval
     */
    protected void onNetworkQualityStatus(final Context context,
                                          final int networkGradeNval) {
        Log.d(tag, " On onNetworkQuality " + networkGradeNval);
    }

    /**
     * Notifies when the new feeds are available
     *
     * @param context  context
     * @param newFeeds newFeeds
     */
    protected void onNewContentAvailable(final Context context,
                                         final int newFeeds) {
        Log.d(tag, " onNewContentAvailable " + newFeeds);
    }

    /**
     * Notifies when the new feedids are available
     *
     * @param context  context
     * @param newFeeds - feedids newly downloaded
     */
    protected void onNewContentAvailable(final Context context,
                                         final String[] newFeeds) {
        Log.d(tag, " onNewContentAvailable " + newFeeds);
    }

    /**
     * Notifies when client is no longer allowed by policy to download feeds
     *
     * @param context      context
     * @param policyStatus policyStatus
     */
    protected void onPolicyStatusFailure(final Context context,
                                         final int policyStatus) {
        Log.d(tag, " onPolicyStatusFailure " + policyStatus);
    }

    /**
     * Notifies when feeds removed from client device
     *
     * @param context     context
     * @param purgeType   purgeType
     * @param purgedFeeds purgedFeeds, purged Feed Ids
     */
    protected void onPurgeStatus(final Context context,
                                 final String purgeType,
                                 final String[] purgedFeeds) {
        Log.d(tag, " onPurgeStatus " + purgeType + " " + purgedFeeds);
    }

    /**
     * @param context       context
     * @param statusMessage Intent Broadcast message
     */
    @Override
    public void onReceive(final Context context,
                          final Intent statusMessage) {
        // getAction() can be null for an intent sent without an action, and this line would then
        // throw.
        String what = statusMessage.getAction();
        if (what.equals("com.akamai.android.sdk.ACTION_VOC_STATUS")) {
            // Only the first matching extra is handled, in this order, so an intent with several
            // status extras triggers one callback.
            if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START")) {
                onCacheSynchStart(context);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE")) {
                onCacheSynchDone(context);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS")) {
                // A missing count is treated as 0 new feeds.
                int newFeeds = statusMessage.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", 0);
                onNewContentAvailable(context, newFeeds);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY")) {
                int newStatus = statusMessage.getIntExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", 0);
                onPolicyStatusFailure(context, newStatus);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER")) {
                onUnregisterFromServer(context);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD")) {
                onManifestDownloaded(context);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS")) {
                String[] feedIds = statusMessage.getStringArrayExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS");
                onNewContentAvailable(context, feedIds);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE")) {
                int progress = statusMessage.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", 0);
                onCacheMoveProgress(context, progress);
            } else if (statusMessage.hasExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS")) {

                // A missing congestion value is reported as -1, the same value VocService returns
                // when congestion control is disabled.
                int congStatus = statusMessage.getIntExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", -1);
                // This extra is sent to onCongestionStatus.
                onCongestionStatus(context, congStatus);
            }
        }
    }

    /**
     * @param context Registration context
     */
    protected void onSendServerStatusFailure(Context context) {
        Log.d(tag, " onSendServerStatusFailure");
    }

    /**
     * Notification after unregister from the server
     *
     * @param context context
     */
    protected void onUnregisterFromServer(final Context context) {
        Log.d(tag, " On Unregister");
    }
}
