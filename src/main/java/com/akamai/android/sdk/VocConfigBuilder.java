package com.akamai.android.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.model.VocDownloadOrder;
import com.akamai.android.sdk.util.VocUtils;

/**
 * <code>VocConfigBuilder</code> is used to configure settings of the SDK.
 * <p/>
 * Each additional call overwrites previous preferences.
 */
public class VocConfigBuilder {
    /**
     * Holds the application context, never an Activity, so a long-lived builder does not keep a
     * screen alive.
     */
    Context context;

    /**
     * Constructor for <code>VocConfigBuilder</code>
     *
     * @param context The application context
     */
    public VocConfigBuilder(Context context) {
        // Calling getApplicationContext here means a null context throws at construction, not on a
        // later setter.
        this.context = context.getApplicationContext();
    }

    /**
     * Hands the move to AnaCacheService through an intent and returns at once; true only means the
     * request was sent, not that any files were copied.
     */
    private boolean moveCache(String srcDir, String destDir) {
        Intent intent = new Intent(context, AnaCacheService.class);
        intent.setAction("com.akamai.anaina.ACTION_MOVE_CACHE");
        intent.putExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", srcDir);
        intent.putExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", destDir);
        context.startService(intent);
        return true;
    }

    /**
     * Sets content relevance for background downloads.
     *
     * @param relevance Content relevance
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder contentRelevance(VocContentRelevance relevance) {
        // Every setter writes to the default shared preferences, so the keys used here must match
        // the ones the SDK reads back.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // A null relevance throws NullPointerException at the switch, before anything is written.
        switch (relevance) {
            case HIGHLYFOCUSED:
                // Stored as a numeric string, not an int, so a string-based preference screen can
                // read it directly.
                ed.putString("content_relevance", "1");
                break;
            case BALANCED:
                ed.putString("content_relevance", "2");
                break;
            case BROADSELECTION:
                ed.putString("content_relevance", "3");
                break;
            default:
                break;
        }
        // commit() writes synchronously, so the value is on disk before the builder returns.
        ed.commit();
        return this;
    }

    /**
     * Prohibits background downloads.
     *
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder disableBackgroundDownloads() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        ed.putBoolean("prefetch_enabled", false);
        ed.commit();
        return this;
    }

    /**
     * Sets background download order.
     *
     * @param order Background download order
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder downloadOrder(VocDownloadOrder order) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // The stored strings must stay the same as the values the SDK compares against; an unknown
        // order leaves the old value in place.
        switch (order) {
            case PRIORITY:
                ed.putString("downloadOrder", "priorityOrder");
                break;
            case TIMESTAMP:
                ed.putString("downloadOrder", "timestampOrder");
                break;
            default:
                break;
        }
        ed.commit();
        return this;
    }

    /**
     * Permits background downloads.
     *
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder enableBackgroundDownloads() {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        ed.putBoolean("prefetch_enabled", true);
        ed.commit();
        return this;
    }

    /**
     * Specifies whether policies are applied to foreground caching.
     *
     * @param enable true, to apply policies to foreground caching; false, otherwise
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder enablePolicyForForegroundCache(boolean enable) {
        // apply() writes asynchronously, unlike the other setters, so a read made at once from
        // another process may still see the old value.
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor editor = preferences.edit();
        editor.putBoolean("enablePolicyForegroundCaching", enable);
        editor.apply();
        return this;
    }

    /**
     * Sets individual file limit for background downloads.
     *
     * @param filelimit File limit
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder individualFileLimit(int filelimit) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // Stored as a string with no range check; a zero or negative limit is saved unchanged.
        ed.putString("file_limit", Integer.toString(filelimit));
        ed.commit();
        return this;
    }

    /**
     * SDK has the feature to configure specific path for storing cached media files.
     * <p/>
     * An empty or null path resets the stored media path.
     *
     * @param path Path value where media files will be cached
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls.
     */
    public VocConfigBuilder mediaPath(String path) {
        SharedPreferences defaultPref = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = defaultPref.edit();

        // A null or empty path stores an empty string and starts no cache move, so cached files
        // stay where they were.
        if (path == null || path.isEmpty()) {

            ed.putString("media_path", "");
            ed.commit();

        } else {
            // if cache path is changed then copy the cache from old path to new
            // path.
            String old_path = VocUtils.getMediaPath(context);
            // If the path is unchanged, nothing is moved or written, which avoids a needless move
            // of the cache onto itself.
            if (!old_path.equals(path)) {
                /*
                 * Save user paths
                 */
                if (moveCache(old_path, path)) {
                    // The new path is saved only after the move has been requested. Because
                    // moveCache always returns true, it is always saved.
                    ed.putString("media_path", path);
                    ed.commit();
                }

            }
        }
        return this;
    }


    /**
     * Specifies the battery level required before background download enabled.
     *
     * @param value battery level
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */

    public VocConfigBuilder minBatteryLevelForPrefetch(int value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // Saved as a string without validation; values outside 0 to 100 are kept unchanged.
        ed.putString("prefetch_battery_level", Integer.toString(value));
        ed.commit();
        return this;
    }

    /**
     * Specifies the network preference to download the media content.
     *
     * @param preference Network preference
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder networkPreference(
            VocNetworkPreference preference) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // The codes are not sequential: WIFI3G is 5 and CELLULAR is 6. Readers must match these
        // exact strings, not enum ordinals.
        switch (preference) {
            case NODOWNLOAD:
                ed.putString("network_preference", "4");
                break;
            case WIFI:
                ed.putString("network_preference", "1");
                break;
            case WIFICELLULAR:
                ed.putString("network_preference", "2");
                break;
            case WIFI3G:
                ed.putString("network_preference", "5");
                break;
            case CELLULAR:
                ed.putString("network_preference", "6");
                break;
            default:
                break;
        }
        ed.commit();
        return this;
    }

    /**
     * Sets background storage limit for downloads.
     *
     * @param storagelimit Storage limit
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder prefetchLimit(int storagelimit) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // The integer is stored as a string with no unit conversion or bounds check.
        ed.putString("prefetch_storage_limit", Integer.toString(storagelimit));
        ed.commit();
        return this;
    }

    /**
     * Specifies whether or not to check if device is in charging state before starting background download.
     *
     * @param value true, to enable charging state checking; false, otherwise
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder prefetchOnlyWhenCharging(boolean value) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        ed.putBoolean("prefetch_battery_charging", value);
        ed.commit();
        return this;
    }

    /**
     * Sets scope for Media Optimizer.
     *
     * @param scope Scope for Media Optimizer
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder scope(VocScope scope) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // A null scope throws at the switch; the default branch changes nothing.
        switch (scope) {
            case AUDIO:
                ed.putString("scope", "audio");
                break;
            case VIDEO:
                ed.putString("scope", "video");
                break;
            case WEBCONTENT:
                ed.putString("scope", "webcontent");
                break;
            default:
                break;
        }
        ed.commit();
        return this;
    }

    /**
     * Allows to set policy server IP-address to override production one
     * <p>This method is ignored if a registration id already exists
     *
     * @param newIp new IP address to override existing one in the SDK
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder serverIpAddress(String newIp) {
        // The override is written only while no registration id exists. After registration, calls
        // are silently ignored.
        if (TextUtils.isEmpty(AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context))) {
            SharedPreferences preferences = PreferenceManager
                    .getDefaultSharedPreferences(context);
            Editor ed = preferences.edit();
            ed.putString("server_ip_address", newIp);
            ed.commit();
        }
        return this;
    }

    /**
     * Sets video quality preference for video streaming.
     *
     * @param preference Video quality preference
     * @return the current <code>VocConfigBuilder</code>. This enables chained calls
     */
    public VocConfigBuilder videoQualityPreference(
            VocVideoQualityPreference preference) {
        SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        Editor ed = preferences.edit();
        // The values 1, 5 and 10 are stored as strings; an unmatched preference leaves the
        // previous value.
        switch (preference) {
            case LOWRES:
                ed.putString("video_quality_preference", "1");
                break;
            case MEDRES:
                ed.putString("video_quality_preference", "5");
                break;
            case HIGHRES:
                ed.putString("video_quality_preference", "10");
                break;
            default:
                break;
        }
        ed.commit();
        return this;

    }
}
