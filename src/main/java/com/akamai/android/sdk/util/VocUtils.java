/*
 * Static helpers that map feed content to a playable location and keep cache-move and
 * storage-removal flags in the default SharedPreferences. getResourcePath resolves a feed item to
 * a local file path, to a localhost URL served by the running ServerRunner for m3u8 playlists, or
 * to the item's own URL. For a local result it may start an AnaResourceObserver watch and reports
 * the access through AnaServiceUtil. Most other methods read or write a single preference key or
 * forward to AnaFeedController, AnaUtils or VocService.
 */
package com.akamai.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.akamai.android.amplite.utils.FileUtils;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.internal.AnaConstants;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaResourceObserver;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.webserver.ServerRunner;

import java.io.File;
import java.util.HashMap;

public class VocUtils {
    /**
     * Returns -1 both when the server is not running and when no "server_port" has been stored, so
     * callers treat -1 as no usable local server.
     */
    private static int getServerPort(Context context) {
        ServerRunner sR = ServerRunner.getInstance();
        if (sR.isRunning()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getInt("server_port", -1);
        } else {
            return -1;
        }
    }

    private static boolean containsFileUrl(String pathToM3U8) {
        byte[] data = FileUtils.readFileToByteArray(pathToM3U8);
        if (data != null) {
            String m3u8Content = new String(data);
            return m3u8Content.contains("file://");
        } else {
            return false;
        }
    }

    /**
     * Clears the cache and starts a new cache fill.
     */
    public static void clearAndSync(Context context) {
        VocService vocService = VocService.createVocService(context);
        vocService.clearCache();
        vocService.performCacheFill();
    }

    public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId) {
        return AnaFeedController.getAnaFeedItemFromContentId(context, contentId);
    }

    public static String getContentIdFromFeedId(Context context, String feedId) {
        return AnaFeedController.getContentIdFromFeedId(context, feedId);
    }

    public static String getDataPath(Context context) {
        // Fallback if getPackageName throws; with package "com.example.app" the result is
        // "/data/data/com.example.app/".
        String dataPath = "/data/data/com.akamai.anaina/";
        try {
            dataPath = "/data/data/" + context.getPackageName() + "/";
        } catch (Exception ignored) {
        }
        return dataPath;
    }

    public static String getFeedIdFromContentId(Context context, String contentId) {
        return AnaFeedController.getFeedIdFromContentId(context, contentId);
    }

    public static HashMap getHeaders(Context context, String url) {
        return AnaUtils.getBillingHeaders(context, url);
    }

    public static String getMediaPath(Context context) {
        String mediaPath = AnaConstants.MEDIA_PATH;
        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            // The stored path is joined directly to file names in getResourcePath, so it needs a
            // trailing slash like the computed default.
            mediaPath = pref.getString("media_path", "");
            if (mediaPath.isEmpty()) {
                String packageName = context.getPackageName();
                mediaPath = Environment.getExternalStorageDirectory() +
                        "/Android/data/" + packageName + "/files/";
            }
        } catch (Exception ignored) {
            mediaPath = AnaConstants.MEDIA_PATH;
        }

        return mediaPath;
    }

    public static String getPendingMoveDest(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", "");
    }

    public static String getPendingMoveSrc(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", "");
    }

    public static String getResourcePath(AnaFeedItem feedItem, Context context) {
        String returnUrl = "";

        if (feedItem != null) {
            if (feedItem.isResourceReady()) {
                String full;

                // Non-m3u8 items become a local file path; building a File does not check that the
                // file exists.
                if (!feedItem.getType().equals("m3u8")) {
                    full = new File(getMediaPath(context) + feedItem.getVideoFileName()).getPath();
                    returnUrl = full;
                } else /* feedItem is of type m3u8 */ {
                    full = getMediaPath(context) + feedItem.getVideoFileName();
                    if (!containsFileUrl(full)) {
                        int port = getServerPort(context);
                        if (port != -1) {
                            returnUrl = "http://localhost:" + port + "/" + feedItem.getVideoFileName();
                        }
                    } else {
                        returnUrl = new File(getMediaPath(context) + feedItem.getVideoFileName()).getPath();
                    }
                }
                // Only non-empty results from an SDK context other than 2 are tracked; full holds
                // the file path even when a localhost URL is returned, so the observer watches the
                // file.
                if (AnaUtils.getSDKContext(context) != 2 &&
                        !TextUtils.isEmpty(returnUrl)) {
                    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                    long timeFeedConsumed = preferences.getLong("feed_consumption_ts", 0);
                    long timeLastResourceFetch = preferences.getLong("feed_access_ts", 0);

                    // Watching starts when no access time is stored or the last access is later
                    // than the last consumption, e.g. consumed 1000 and accessed 1500 gives 500 >
                    // 0; equal times do not start it.
                    if (timeLastResourceFetch == 0 || ((timeLastResourceFetch - timeFeedConsumed) > 0)) {
                        AnaResourceObserver.getInstance().startWatching(context, feedItem, full);
                    }
                    AnaServiceUtil.resourceUpdate(context);
                }
            } else {
                // A resource that is not ready falls back to the item's own URL.
                returnUrl = feedItem.getUrl();
            }
        }

        return returnUrl;
    }

    public static String getResourcePath(String contentId, Context context) {
        String returnUrl = "";

        // A null or empty content id returns "" without querying the feed controller; a missing
        // item also gives "" through the null check in the other overload.
        if (!TextUtils.isEmpty(contentId)) {
            AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, contentId);
            returnUrl = VocUtils.getResourcePath(feedItem, context);
        }

        return returnUrl;
    }

    public static boolean isPendingMoveState(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("cache_move_pending", false);
    }

    public static boolean isSdCardRemoveHandled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", false);
    }

    /**
     * Sets the flag read by isSdCardRemoveHandled and returns whether the commit succeeded.
     */
    public static boolean pendingSdCardRemoveHandle(Context context, boolean flagValue) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("com.akamai.anaina.HANDLE_STORAGE_REMOVAL", flagValue);
        return editor.commit();
    }

    /**
     * All three keys go in one commit, so the flag and both paths are saved together; the commit
     * result is returned.
     */
    public static boolean persistPendingMoveState(Context context, boolean flagValue, String src, String dest) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("cache_move_pending", flagValue);
        editor.putString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", src);
        editor.putString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", dest);
        return editor.commit();
    }
}
