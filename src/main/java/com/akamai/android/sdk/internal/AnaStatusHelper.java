/*
 * Builds status broadcast intents for the SDK. Each builder adds the caller's package name as a
 * category so receivers can filter on their own app. All but the download-status builder use the
 * action com.akamai.android.sdk.ACTION_VOC_STATUS and differ only in which extra they set. The
 * intents are only created here; callers such as handlePurge send them.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

public class AnaStatusHelper {

    public static Intent createCacheSyncDoneIntent(Context ctxt) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_DONE", true);

        return intent;
    }

    public static Intent createCacheSyncStartIntent(Context ctxt) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.SYNC_START", true);

        return intent;
    }

    /**
     * Carries the raw congestion status int. Receivers tell this intent apart from other status
     * intents by checking for this extra.
     */
    public static Intent createCongestionStatusIntent(Context ctxt, int status) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CONG_STATUS", status);

        return intent;
    }

    /**
     * Uses its own download-status action and carries the caller's Bundle under downloadStatus.
     */
    public static Intent createDownloadStatusIntent(Context ctxt, Bundle data) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_DOWNLOAD_STATUS");
        intent.putExtra("downloadStatus", data);

        return intent;
    }

    public static Intent createManifestDownloadedIntent(Context ctxt) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_MANIFEST_DOWNLOAD", true);

        return intent;
    }

    /**
     * progress is passed through as given; no range is enforced here.
     */
    public static Intent createMoveProgressIntent(Context ctxt, int progress) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_CACHE_MOVE", progress);

        return intent;
    }

    /**
     * Two overloads share this name: this one sends only a count, while the List one sends the
     * ids.
     */
    public static Intent createNewContentIntent(Context ctxt, int numberOfNewFeeds) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEEDS", numberOfNewFeeds);

        return intent;
    }

    public static Intent createNewContentIntent(Context ctxt, List newFeedIds) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        // The list must hold only Strings, because toArray into a String array throws
        // ArrayStoreException for other element types. An empty list gives an empty array.
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.NEW_FEED_IDS", (String[]) newFeedIds.toArray(new String[]{}));

        return intent;
    }

    public static Intent createPolicyResultIntent(Context ctxt, int policyResultCode) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_STATUS.POLICY", policyResultCode);

        return intent;
    }

    /**
     * handlePurge sends this after a global purge.
     */
    public static Intent createUnregisterIntent(Context ctxt) {
        Intent intent = new Intent();
        intent.addCategory(ctxt.getPackageName());
        intent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        intent.putExtra("com.akamai.android.sdk.ACTION_VOC_UNREGISTER", true);

        return intent;
    }
}
