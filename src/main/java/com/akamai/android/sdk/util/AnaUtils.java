/*
 * Static helpers that the SDK's classes call for device facts, settings and download progress.
 * Most getters read the app's default SharedPreferences under a fixed key with a fixed default.
 * prefLong accepts numeric settings stored either as numbers or as numeric strings.
 * storeCongestionThresholds writes the server's congestion list under congestion_ keys, and the
 * congestion getters read those same keys back, so both sides must agree on the spelling. Download
 * progress lives in a process-wide concurrent map: sendDownloadData fills it, and
 * getDownloadStatus reads it to work out the bytes remaining and an ETA.
 */
package com.akamai.android.sdk.util;

import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaStatusHelper;
import com.akamai.android.sdk.internal.CipherHelper;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers of the SDK: time, versions, the settings the SDK keeps in the default shared
 * preferences, network and battery state, and download progress.
 */
public class AnaUtils {

    /**
     * Returned by getBuildVersion and placed after "VocSdk/" in the user agent.
     */
    private static final String BUILD_VERSION = "17.2.2";
    // The lookup server; the REST calls add the scheme and path.
    private static final String LOOKUP_SERVER = "127.0.0.1:8090";
    /**
     * 1073741824 bytes; cacheAvailable uses it to turn both the limit setting and the used-disk
     * figure into bytes.
     */
    private static final long ONE_GB = 1024L * 1024 * 1024;
    /**
     * Smallest gap between two progress broadcasts for the same feed in sendDownloadData.
     */
    private static final long PROGRESS_INTERVAL_MS = 1000;

    // feed id -> {bytes downloaded, elapsed ms, time of the last broadcast}
    private static final Map<String, long[]> downloadProgress = new ConcurrentHashMap<String, long[]>();

    /**
     * Every setting here is read from the app-wide default preferences file, so these keys share
     * it with the host app's own default preferences.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads through getAll, so the stored type does not matter. An int, long or float becomes a
     * long, a float being truncated. A string such as " 42 " is trimmed and parsed. A missing key
     * or text like "abc" gives the default. A typed getLong would throw ClassCastException on a
     * value stored as another type.
     */
    private static long prefLong(Context context, String key, long defaultValue) {
        Object value = prefs(context).getAll().get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ignored) {
            }
        }
        return defaultValue;
    }

    public static long getCurrentUTCTimeInMillis() {
        // Epoch milliseconds do not depend on a time zone, so this is the same value as
        // System.currentTimeMillis(); the UTC calendar does not shift it.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
    }

    public static String getBuildVersion() {
        return BUILD_VERSION;
    }

    public static String getHostAppVersion(Context context) {
        try {
            // versionName can be null when the manifest sets none. That case and any lookup
            // failure give an empty string, so the user agent always gets a suffix.
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isHoneycomb_11_OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isIceCreamSandwich_14_OrNewer() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isChromeBook() {
        // Matches names that end in _cheets or start with cheets_, with at least one more
        // character; a bare "cheets" does not match.
        return Build.DEVICE != null && Build.DEVICE.matches(".+_cheets|cheets_.+");
    }

    public static boolean isRunningOnTelevision(Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null
                && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    // ---- registration and server state

    public static String getVocId(Context context) {
        return prefs(context).getString("voc_id", "");
    }

    public static String getServerState(Context context) {
        return prefs(context).getString("server_state", "");
    }

    public static String getServerIpAddress(Context context) {
        return prefs(context).getString("server_ip_address", "");
    }

    public static String getLookupServerUrl() {
        return LOOKUP_SERVER;
    }

    public static String getProductFlavor(Context context) {
        return prefs(context).getString("product_flavor", "production");
    }

    public static int getSDKContext(Context context) {
        return prefs(context).getInt("sdk_ctx", 3);
    }

    public static boolean tokenRefresh(Context context) {
        // An unset expiry of 0 never asks for a refresh; otherwise a refresh is due once the
        // current time reaches the stored epoch-millis expiry.
        long expiry = prefs(context).getLong("token_expiry", 0);
        return expiry > 0 && getCurrentUTCTimeInMillis() >= expiry;
    }

    public static String encryptString(String value) throws Exception {
        // Needs the VocAccelerator singleton to hold an app context. The value is encoded as UTF-8
        // before encryption, and a null value throws NullPointerException.
        return new CipherHelper(VocAccelerator.getInstance().getAppContext()).encryptBytes(value.getBytes("UTF-8"));
    }

    public static void setSubscriptionchanged(Context context, boolean changed) {
        // commit writes synchronously on the calling thread, so the flag is stored before the
        // method returns; the other setter below does the same.
        prefs(context).edit().putBoolean("subscription_changed", changed).commit();
    }

    public static boolean isSubscriptionchanged(Context context) {
        return prefs(context).getBoolean("subscription_changed", false);
    }

    public static void setTopicSubscriptionchanged(Context context, boolean changed) {
        prefs(context).edit().putBoolean("topic_subscription_changed", changed).commit();
    }

    public static boolean isTopicSubscriptionchanged(Context context) {
        return prefs(context).getBoolean("topic_subscription_changed", false);
    }

    public static boolean isNotificationsEnabled(Context context) {
        return prefs(context).getBoolean("gcmOn", true);
    }

    // ---- download settings

    public static boolean isPrefetchAllowed(Context context) {
        return prefs(context).getBoolean("prefetch_enabled", true);
    }

    public static boolean isBatteryChargingNeededForPreFetch(Context context) {
        return prefs(context).getBoolean("prefetch_battery_charging", false);
    }

    public static String getTodPolicy(Context context) {
        return prefs(context).getString("tod_policy", "");
    }

    public static int getMaxContentDuration(Context context) {
        return prefs(context).getInt("max_content_duration", 0);
    }

    public static int getVideoQualityPreference(Context context) {
        return (int) prefLong(context, "video_quality_preference", 5);
    }

    /** The largest file the SDK pre-downloads, in bytes (the setting is in MB). */
    public static long getIndividualFileLimit(Context context) {
        // The multiplication is done in long, so large settings do not overflow int. Example: a
        // stored 50 gives 50 * 1024 * 1024 = 52428800 bytes, and the default of 1024 gives 1 GB.
        return prefLong(context, "file_limit", 1024) * 1024 * 1024;
    }

    public static String getDownloadOrderClause(Context context) {
        // Only the exact value timestampOrder switches to timestamp order; any other value, or a
        // missing key, keeps priority order.
        if ("timestampOrder".equals(prefs(context).getString("downloadOrder", "priorityOrder"))) {
            return AnaProviderContract.FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP;
        }
        return AnaProviderContract.FEEDITEM_DOWNLOAD_ORDER_PRIORITY;
    }

    public static boolean isAppThemeGfntv(Context context) {
        // Reads a separate named preferences file, not the default one, and compares without
        // regard to case.
        return "gfntv".equalsIgnoreCase(context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE)
                .getString("themeID", ""));
    }

    /** Free room left in the media cache under the storage limit, in bytes. */
    public static long cacheAvailable(Context context) {
        // The stored limit is in gigabytes, with a default of 3.
        long limit = prefLong(context, "prefetch_storage_limit", 3) * ONE_GB;
        // usedMemory's result is treated as gigabytes and scaled to bytes. Example: a 3 GB limit
        // with 1.5 GB used leaves 1610612736 bytes.
        long used = (long) (AnaDiskUtils.usedMemory(VocUtils.getMediaPath(context)) * ONE_GB);
        // The max keeps the result at 0 when usage passes the limit.
        return Math.max(0, limit - used);
    }

    /** The headers the manifest gives a feed (found by id or url) for its requests, or null. */
    public static HashMap getBillingHeaders(Context context, String id) {
        HashMap headers = null;
        // The same argument is bound twice, so a caller may pass either the row id or the feed
        // URL; only the first matching row is used.
        Cursor cursor = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS,
                new String[]{"billingheaders"}, "_id = ? OR url = ?", new String[]{id, id}, null);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                // Expects a flat JSON object mapping header name to value; getString turns a
                // non-string value into its string form.
                JSONObject json = new JSONObject(cursor.getString(0));
                headers = new HashMap();
                for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    headers.put(key, json.getString(key));
                }
            }
        } catch (JSONException e) {
            // Malformed JSON gives null, the same as a feed with no headers, rather than a partly
            // filled map.
            headers = null;
        } finally {
            cursor.close();
        }
        return headers;
    }

    public static String getUserAgentString(Context context) {
        // The result has the form VocSdk/version (Linux; Android release; model)
        // package/appVersion.
        return "VocSdk/" + BUILD_VERSION + " (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ") "
                + context.getPackageName() + "/" + getHostAppVersion(context);
    }

    // ---- download progress

    /** Keeps a feed's progress and broadcasts it at most once a second, and when it completes. */
    public static void sendDownloadData(Context context, AnaFeedItem feed, long bytesDownloaded, long elapsedMs) {
        long now = System.currentTimeMillis();
        long[] last = downloadProgress.get(feed.getId());
        // A feed of unknown size (0 or less) never counts as complete, so only the time gate
        // decides when its progress is broadcast.
        boolean complete = feed.getSize() > 0 && bytesDownloaded >= feed.getSize();
        // The new entry carries over the last broadcast time in slot 2, so skipped updates do not
        // reset the one-second window. A feed's first update has no earlier entry and is always
        // broadcast.
        downloadProgress.put(feed.getId(), new long[]{bytesDownloaded, elapsedMs, last == null ? 0 : last[2]});
        // Example: after a broadcast at t=0, an update at t=400 ms is stored but not sent, one at
        // t=1000 ms is sent, and a completing update is sent at any time.
        if (!complete && last != null && now - last[2] < PROGRESS_INTERVAL_MS) {
            return;
        }
        // Looks the entry up again because the put above replaced the old array with a new one.
        downloadProgress.get(feed.getId())[2] = now;
        // Recomputed from the map, so the broadcast carries the values just stored.
        AnaFeedDownloadStatus status = getDownloadStatus(context, feed);
        Bundle data = new Bundle();
        data.putString("feedId", feed.getId());
        data.putLong("bytesDownloaded", status.getBytesDownloaded());
        data.putLong("bytesRemaining", status.getBytesRemaining());
        data.putLong("eta", status.getEta());
        context.sendBroadcast(AnaStatusHelper.createDownloadStatusIntent(context, data));
    }

    public static AnaFeedDownloadStatus getDownloadStatus(Context context, AnaFeedItem feed) {
        AnaFeedDownloadStatus status = new AnaFeedDownloadStatus();
        if (feed == null) {
            return status;
        }
        long[] progress = downloadProgress.get(feed.getId());
        // With no recorded progress, a feed marked resource-ready counts as fully downloaded, and
        // any other feed as not started.
        long downloaded = progress != null ? progress[0] : (feed.isResourceReady() ? feed.getSize() : 0);
        long remaining = Math.max(0, feed.getSize() - downloaded);
        status.setBytesDownloaded(downloaded);
        status.setBytesRemaining(remaining);
        // Scales the elapsed time by the ratio of remaining bytes to bytes done. Example: 25 MB
        // done in 10000 ms with 75 MB left gives 75 * 10000 / 25 = 30000 ms. With no progress or
        // nothing done yet, the ETA is 0, which also avoids a division by zero.
        status.setEta(progress != null && downloaded > 0 ? remaining * progress[1] / downloaded : 0);
        return status;
    }

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buffer = new byte[AnaDiskUtils.BUFFER_SIZE];
                int read;
                // Copies one buffer at a time until read reports the end. The nested finally
                // blocks close the output before the input, and they close the input even when
                // opening the output fails.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // ---- network and device state

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isCellularConnected(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static String getCurrentNetworkType(Context context) {
        // Wi-Fi is checked first; any other active connection type, such as Ethernet, reports
        // "none".
        return isWifiConnected(context) ? "wifi" : isCellularConnected(context) ? "cellular" : "none";
    }

    /** The generation of a TelephonyManager network type: "2G", "3G", "3.5G", "4G" or "unknown". */
    public static String getNetworkGen(int networkSubType) {
        // Only LTE maps to 4G. Types not listed here give "unknown", which is3GAndAbove treats the
        // same as 2G.
        switch (networkSubType) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3.5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            default:
                return "unknown";
        }
    }

    /** Whether a network type (0: the current cellular network) is 3G or faster. */
    public static boolean is3GAndAbove(Context context, int networkSubType) {
        // 0 is TelephonyManager's unknown type and here means "use the active network". Without a
        // connected cellular network the answer is false.
        if (networkSubType == 0) {
            NetworkInfo info = activeNetwork(context);
            if (!isCellularConnected(context)) {
                return false;
            }
            networkSubType = info.getSubtype();
        }
        String gen = getNetworkGen(networkSubType);
        // 3G, 3.5G and 4G count; 2G and unknown types do not.
        return !gen.equals("2G") && !gen.equals("unknown");
    }

    public static String getCarrier(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Never returns null: a missing telephony service or operator name gives an empty string.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    public static Location getLocation(Context context) {
        try {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Location best = null;
            // Only enabled providers are asked, and the fix with the newest timestamp wins. Any
            // exception, such as a SecurityException when the location permission is missing,
            // gives null.
            for (String provider : lm.getProviders(true)) {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getTime() > best.getTime())) {
                    best = location;
                }
            }
            return best;
        } catch (Exception e) {
            return null;
        }
    }

    private static Intent batteryStatus(Context context) {
        // Registering a null receiver for the sticky battery intent returns the last broadcast
        // without keeping a registration.
        return context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static boolean isBatteryCharging(Context context) {
        Intent battery = batteryStatus(context);
        // EXTRA_PLUGGED is nonzero for any power source (AC, USB or wireless).
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** The battery level in percent, or -1 when it is not known. */
    public static int getBatteryLevel(Context context) {
        Intent battery = batteryStatus(context);
        if (battery == null) {
            return -1;
        }
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // Scales to percent: a level of 45 on a scale of 50 gives 90. A missing level or a
        // non-positive scale gives -1 rather than a wrong value or a division by zero.
        return level < 0 || scale <= 0 ? -1 : level * 100 / scale;
    }

    // ---- congestion detection and network quality

    public static boolean isCongestionControlEnabled() {
        // Read from VocAccelerator's secure preferences, unlike the congestion settings below,
        // which come from the default preferences.
        return VocAccelerator.getInstance().getSecurePreferenceBoolean("congestion_control", false);
    }

    /**
     * Stores the server's "Congestion" list: each entry's fields under
     * congestion_[network_]field (network as named in the entry, e.g. edge, 3g, hspa, lte, tcp, wifi).
     */
    public static void storeCongestionThresholds(JSONArray congestion, SharedPreferences.Editor editor) throws JSONException {
        for (int i = 0; i < congestion.length(); i++) {
            JSONObject entry = congestion.getJSONObject(i);
            // Example: {"network":"LTE","high":2048} is stored as congestion_lte_high = 2048,
            // which getLTECongHighThreshold reads. An entry with no network field stores its
            // fields directly under congestion_ plus the field name, such as
            // congestion_pollinterval.
            String prefix = "congestion_" + (entry.has("network") ? entry.getString("network").toLowerCase() + "_" : "");
            for (Iterator<String> keys = entry.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = entry.get(key);
                // Field names are lowercased too, so "pollInterval" becomes
                // congestion_pollinterval.
                String prefKey = prefix + key.toLowerCase();
                if (value instanceof Boolean) {
                    editor.putBoolean(prefKey, (Boolean) value);
                } else if (value instanceof Number) {
                    // Every JSON number, whole or not, is stored as a long, which is why the
                    // congestion getters read through prefLong.
                    editor.putLong(prefKey, ((Number) value).longValue());
                } else if (!key.equals("network")) {
                    editor.putString(prefKey, value.toString());
                }
            }
        }
    }

    public static boolean isCongestionControlEnabledWifi(Context context) {
        return prefs(context).getBoolean("congestion_wifi_enabled", false);
    }

    public static long getCongestionPollInterval(Context context) {
        // Kept at least 1, so a stored 0 or a negative value cannot give a zero or negative poll
        // interval.
        return Math.max(1, prefLong(context, "congestion_pollinterval", 60));
    }

    public static String getCongestionControlServer(Context context) {
        return prefs(context).getString("congestion_tcp_server", "127.0.0.1");
    }

    public static int getCongestionControlPort(Context context) {
        return (int) prefLong(context, "congestion_tcp_port", 8089);
    }

    public static int getCongestionControlRetryInterval(Context context) {
        return (int) prefLong(context, "congestion_tcp_retryinterval", 600);
    }

    public static int getCongestionControlHighThreshold(Context context) {
        return (int) prefLong(context, "congestion_tcp_high", 80);
    }

    public static int getCongestionControlLowThreshold(Context context) {
        return (int) prefLong(context, "congestion_tcp_low", 40);
    }

    public static long getEDGECongHighThreshold(Context context) {
        // Each cellular generation defaults to 1048576 high and 524288 low; the 2G values come
        // from the entry whose network is "edge".
        return prefLong(context, "congestion_edge_high", 1024L * 1024);
    }

    public static long getEDGECongLowThreshold(Context context) {
        return prefLong(context, "congestion_edge_low", 512L * 1024);
    }

    public static long get3GCongHighThreshold(Context context) {
        return prefLong(context, "congestion_3g_high", 1024L * 1024);
    }

    public static long get3GCongLowThreshold(Context context) {
        return prefLong(context, "congestion_3g_low", 512L * 1024);
    }

    public static long getHSPACongHighThreshold(Context context) {
        return prefLong(context, "congestion_hspa_high", 1024L * 1024);
    }

    public static long getHSPACongLowThreshold(Context context) {
        return prefLong(context, "congestion_hspa_low", 512L * 1024);
    }

    public static long getLTECongHighThreshold(Context context) {
        return prefLong(context, "congestion_lte_high", 1024L * 1024);
    }

    public static long getLTECongLowThreshold(Context context) {
        return prefLong(context, "congestion_lte_low", 512L * 1024);
    }

    public static int get2GTestTimeout(Context context) {
        // The 2G timeout reads the edge keys and the 3.5G timeout the hspa keys, matching the
        // network names that storeCongestionThresholds writes.
        return (int) prefLong(context, "congestion_edge_timeout", 600);
    }

    public static int get3GTestTimeout(Context context) {
        return (int) prefLong(context, "congestion_3g_timeout", 600);
    }

    public static int get3_5GTestTimeout(Context context) {
        return (int) prefLong(context, "congestion_hspa_timeout", 600);
    }

    public static int get4GTestTimeout(Context context) {
        return (int) prefLong(context, "congestion_lte_timeout", 600);
    }

    public static int getNetworkQualityPingCount(Context context) {
        // The network-quality settings are read with getInt, so they must be stored as ints;
        // another stored type makes getInt throw ClassCastException.
        return prefs(context).getInt("network_quality_ping_count", 3);
    }

    public static int getNetworkQualityPingFrequency(Context context) {
        return prefs(context).getInt("network_quality_ping_frequency", 1);
    }

    public static int getNetworkQualityFrequency(Context context) {
        return prefs(context).getInt("network_quality_frequency", 60);
    }

    public static String getNetworkQualityMethod(Context context) {
        return prefs(context).getString("network_quality_method", "http");
    }

    public static String getNetworkQualityUri(Context context) {
        // The default is the lookup server with an echo path and no scheme.
        return prefs(context).getString("network_quality_uri", LOOKUP_SERVER + "/Anaina/v0/echo");
    }
}
