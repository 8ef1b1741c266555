/*
 * Wraps the SDK's backend REST endpoints: it builds JSON request bodies from stored preferences
 * and content-provider rows, sends them either through the asynchronous AkaHttpSender or a
 * blocking HttpClient, and writes the replies back into default preferences, EncryptedPreferences,
 * the content provider and files under the data path. Registration runs lookupUser, which records
 * the server address, then registerDevice, whose success applies the returned configuration and
 * fetches the profile. Status uploads go through refreshAndSendStatus, which may renew tokens
 * before sendStatus runs. Every endpoint URL is built from getBaseUrl, so the stored server
 * address decides where all later requests go. Tokens are read through getAccessToken and
 * getRefreshToken, which move any plain-preference copy into encrypted storage on first use.
 */
package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.VocServiceException;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.http.AkaAsyncResponseHandler;
import com.akamai.android.sdk.http.RequestEntity;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.net.EncryptedPreferences;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one Context and one AkaHttpSender for its whole life; every asynchronous request of an
 * instance goes through that sender, and the anonymous response handlers reach this instance's
 * state through AnaRestWrapper.this, so callbacks may run after the method that posted them has
 * returned.
 */
class AnaRestWrapper {

    /**
     * The two values the server_edit preference can hold besides empty: storeServerAddress writes
     * the lookup value whenever it stores a looked-up address, and returns without writing
     * anything when the stored value equals the user value, so a user-chosen address is never
     * replaced by lookup results.
     */
    private static final String SERVER_EDIT_USER = "user";
    private static final String SERVER_EDIT_LOOKUP = "lookup";
    private static final String TAG = "AnaRestWrapper";
    /**
     * Used for preferences, content-resolver queries and deletes, broadcasts and service starts,
     * and passed into every HTTP call, so its lifetime bounds every pending callback of this
     * instance.
     */
    private Context context;
    /**
     * Shared by all asynchronous posts; the blocking fetch methods do not use it and create their
     * own HttpClient per call instead.
     */
    private AkaHttpSender httpHelper = new AkaHttpSender();

    public AnaRestWrapper(Context context) {
        this.context = context;
    }

    /**
     * Appends the cursor's current row to the per-item JSONArray in consumptionArrays and makes
     * sure consumptionStats holds an object for uniqueId whose consumption key points at that same
     * array. Because the array is stored by reference in both places, later rows for the same id
     * extend JSON that is already placed in the status object. A JSONException is logged and not
     * rethrown, so the caller's cursor loop continues with the next row.
     */
    private void addConsumptionStatus(String uniqueId, Cursor consumtion, Map consumptionArrays, Map consumptionStats) {
        try {
            // The raw maps carry JSONArray and JSONObject values keyed by item id; the casts rely
            // on every caller keeping to that.
            JSONArray stats = (JSONArray) consumptionArrays.get(uniqueId);
            if (stats == null) {
                stats = new JSONArray();
            }
            JSONObject stat = new JSONObject();
            stat.put("ws", consumtion.getInt(consumtion.getColumnIndex("durationstart")));
            stat.put("we", consumtion.getInt(consumtion.getColumnIndex("durationend")));
            stat.put("wt", consumtion.getString(consumtion.getColumnIndex("whenwatched")));
            stat.put("ft", consumtion.getInt(consumtion.getColumnIndex("firsttime")));
            stats.put(stat);
            JSONObject status = (JSONObject) consumptionStats.get(uniqueId);
            if (status == null) {
                status = new JSONObject();
                status.put("uniqueId", uniqueId);
            }
            // Putting stats and status back is needed only the first time an id is seen; for later
            // rows both objects are already in their maps and the puts just replace them with
            // themselves.
            consumptionArrays.put(uniqueId, stats);
            status.put("consumption", stats);
            consumptionStats.put(uniqueId, status);
        } catch (JSONException e) {
            Log.e(TAG, "Exception forming consumption status");
        }
    }

    /**
     * Merges one download row into the status object for its _id, but only when downloadsize is
     * positive; rows with size 0 or less add nothing, so an item whose only download rows have no
     * size gets no download keys at all. The size is sent as a decimal string, e.g. 2048 becomes
     * "2048", while duration, time, type and prioritized are copied as the cursor's string values.
     */
    private void addDownloadStatus(Cursor download, Map downloadStats) {
        int size = download.getInt(download.getColumnIndex("downloadsize"));
        if (size > 0) {
            try {
                String uniqueId = download.getString(download.getColumnIndex("_id"));
                JSONObject status = (JSONObject) downloadStats.get(uniqueId);
                if (status == null) {
                    status = new JSONObject();
                    status.put("uniqueId", uniqueId);
                }
                status.put("duration", download.getString(download.getColumnIndex("downloadduration")));
                status.put("downloadSize", Integer.toString(size));
                status.put("downloadTime", download.getString(download.getColumnIndex("downloadtime")));
                status.put("downloadType", download.getString(download.getColumnIndex("downloadtype")));
                status.put("prioritized", download.getString(download.getColumnIndex("prioritized")));
                downloadStats.put(uniqueId, status);
            } catch (JSONException e) {
                Log.e(TAG, "Exception forming download status");
            }
        }
    }

    /**
     * Merges one rating row into the status object for its _id, adding the user rating string and
     * the eviction reason name. getContentStatus calls this before any other merge step, so rating
     * rows usually create the objects that download and consumption data are later added to.
     */
    private void addRatingStatus(Cursor rating, Map ratingStats) {
        try {
            String uniqueId = rating.getString(rating.getColumnIndex("_id"));
            JSONObject status = (JSONObject) ratingStats.get(uniqueId);
            if (status == null) {
                status = new JSONObject();
                status.put("uniqueId", uniqueId);
            }
            status.put("userRating", rating.getString(rating.getColumnIndex("userrating")));
            // The numeric evictioninfo column is sent as a name, e.g. 3 becomes ANAEvictionPurged.
            status.put("evictionInfo", evictionReasonName(rating.getInt(rating.getColumnIndex("evictioninfo"))));
            ratingStats.put(uniqueId, status);
        } catch (JSONException e) {
            Log.e(TAG, "Exception forming rating status");
        }
    }

    /**
     * Used together with stripLeadingSlash to normalise server-supplied paths before they are
     * stored and later appended to getBaseUrl, which already ends in a slash; e.g. "/cfg/v1"
     * becomes "cfg/v1/", and "cfg/" stays "cfg/".
     */
    private String ensureTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /**
     * Removes at most one leading slash, so "//a" becomes "/a".
     */
    private String stripLeadingSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }

    /**
     * Resolves both paths canonically, which collapses ".." segments and follows symbolic links,
     * and accepts the file only if its canonical path starts with the base plus a separator.
     * Appending the separator stops a sibling such as /data/app2/x from matching the base
     * /data/app, and means the base directory itself is not counted as inside. Any IOException
     * during resolution counts as outside, so callers skip the file.
     */
    private boolean isInsideDirectory(String basePath, File file) {
        try {
            String base = new File(basePath).getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Translates the numeric evictioninfo column into the name reported to the server; codes 1 to
     * 5 each have their own name, and 0 or any other value, including negatives, falls back to the
     * not-evicted name.
     */
    private String evictionReasonName(int code) {
        // The initial value is always overwritten, because the switch has a default branch.
        String retVal = new String();
        switch (code) {
            case 1:
                retVal = "ANAEvictionExpired";
                break;
            case 2:
                retVal = "ANAEvictionUserDeleted";
                break;
            case 3:
                retVal = "ANAEvictionPurged";
                break;
            case 4:
                retVal = "ANAEvictionWontReceive";
                break;
            case 5:
                retVal = "ANAEvictionSaved";
                break;
            case 0:
            default:
                retVal = "ANAEvictionNotEvicted";
                break;
        }
        return retVal;
    }

    /**
     * Builds a SQL selection such as "_id IN (3,7,9)" from the elements' string forms, with no
     * quoting and no selection arguments, so it suits only numeric ids like the _id values the
     * analytics collectors gather. A one-element list gives "_id IN (5)", and an empty list gives
     * an empty string, which is why sendAnalytics checks each list for emptiness before deleting.
     */
    private String buildInClause(String columnName, List idList) {
        StringBuilder sb = new StringBuilder();
        int size = idList.size();
        if (size > 0) {
            sb.append(columnName);
            sb.append(" IN (");
            for (int i = 0; i < size; i++) {
                sb.append(idList.get(i));
                // The separator follows every element except the last, so no trailing comma
                // appears before the closing parenthesis.
                if (i != size - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
        }
        return sb.toString();
    }

    /**
     * Reads the access token from the secure store and, when it is empty there, falls back to the
     * plain default preferences, copies that value into EncryptedPreferences and removes the plain
     * key. Static and synchronized, so it holds the class lock, shared with getRefreshToken and
     * checkSslError, and two callers cannot migrate at once. When neither store has a token the
     * result is the empty string, and that empty value is written to the secure store too.
     */
    private static synchronized String getAccessToken(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String accessToken = VocAccelerator.getInstance()
                .getSecurePreferenceString("access_token", "");
        if (accessToken.isEmpty()) {
            accessToken = prefs.getString("access_token", "");
            EncryptedPreferences eprefs = new EncryptedPreferences(context);
            try {
                // The plain copy is removed only after the encrypted write returns; if putString
                // throws, the plain key stays and the migration is attempted again on the next
                // call.
                eprefs.putString("access_token", accessToken);
                prefs.edit().remove("access_token").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return accessToken;
    }

    /**
     * Adds every ad consumption row to consumptionStats under its itemid, grouping rows per item
     * into an adConsumption array next to any consumption array that getConsumptionStats placed
     * earlier. Unlike getConsumptionStats it applies no status filter and reads all rows. A
     * JSONException stops the loop, keeping the rows already merged.
     */
    private void getAdsConsumptionStats(Map consumptionStats) {
        try {
            Map<String, JSONArray> adsConsumptionArrays = new HashMap<String, JSONArray>();
            Cursor adsConsumptions = this.context.getContentResolver()
                    .query(Uri.parse(AnaProviderContract.ADS_CONSUMPTION_STATS_URI.toString()), null, null, null, null);
            adsConsumptions.moveToFirst();
            while (!adsConsumptions.isAfterLast()) {
                String feedId = adsConsumptions.getString(adsConsumptions.getColumnIndex("itemid"));
                JSONArray stats = adsConsumptionArrays.get(feedId);
                if (stats == null) {
                    stats = new JSONArray();
                }

                JSONObject stat = new JSONObject();
                stat.put("url", adsConsumptions.getString(adsConsumptions.getColumnIndex("url")));
                stat.put("dur", adsConsumptions.getInt(adsConsumptions.getColumnIndex("duration")));
                stat.put("wt", adsConsumptions.getString(adsConsumptions.getColumnIndex("whenwatched")));
                stat.put("durPlayed", adsConsumptions.getInt(adsConsumptions.getColumnIndex("durationend")));
                // A missing or unparsable urlclicked value leaves clicked false;
                // Boolean.parseBoolean returns true only for "true" in any case, so a stored "1"
                // is also sent as false.
                boolean urlClicked = false;
                try {
                    urlClicked = Boolean.parseBoolean(adsConsumptions.getString(adsConsumptions.getColumnIndex("urlclicked")));
                } catch (Exception ex) {

                }
                stat.put("clicked", urlClicked);

                stats.put(stat);
                // Looks up the shared status object so ad data lands in the same object as the
                // rating, download and consumption data for that item rather than in a second
                // entry.
                JSONObject status = (JSONObject) consumptionStats.get(feedId);
                if (status == null) {
                    status = new JSONObject();
                    status.put("uniqueId", feedId);
                }
                adsConsumptionArrays.put(feedId, stats);
                status.put("adConsumption", stats);
                consumptionStats.put(feedId, status);
                adsConsumptions.moveToNext();
            }
            adsConsumptions.close();
        } catch (JSONException e) {
            Log.e(TAG, "Exception forming ad consumption status");
        }
    }

    /**
     * Builds the clientStatus object from the source and category tables: subscribed and
     * unsubscribed ids go into separate arrays, and each subscribed category gets a categoryStatus
     * entry with its keywords and a count of feeds whose categories column contains its id. The
     * four selection arrays are added only when AnaUtils reports that subscriptions changed, while
     * categoryStatus is always included. sendStatus's success handler clears that changed flag, so
     * the selections are sent once per change.
     */
    private JSONObject getClientStatus() {
        JSONArray providers = new JSONArray();
        JSONArray categories = new JSONArray();
        JSONArray categoriesStatus = new JSONArray();
        JSONArray unselectedProviders = new JSONArray();
        JSONArray unselectedCategories = new JSONArray();

        JSONObject clientStatus = new JSONObject();
        Cursor sources = this.context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);

        sources.moveToFirst();
        while (!sources.isAfterLast()) {
            AnaContentSource source = new AnaContentSource(sources);
            // Sources split only by subscription state, so every source row ends up in exactly one
            // of the two arrays.
            if (source.isSubscriptionStatus()) {
                providers.put(source.getId());
            } else {
                unselectedProviders.put(source.getId());
            }
            sources.moveToNext();
        }
        sources.close();

        Cursor category = this.context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString()), null, null, null, null);

        category.moveToFirst();
        while (!category.isAfterLast()) {
            AnaFeedCategory feedCategory = new AnaFeedCategory(category);
            // Categories whose id ends in "Saved" are skipped entirely; storeCategories inserts
            // such a row with id ZZZSaved, so the local saved category is never reported as
            // selected or unselected.
            if (!feedCategory.getId().endsWith("Saved")) {
                if (feedCategory.isSubscriptionStatus()) {
                    categories.put(feedCategory.getId());
                    try {
                        JSONObject categoryStatus = new JSONObject();
                        categoryStatus.put("category", feedCategory.getId());
                        categoryStatus.put("keywords", getCategoryKeywords(feedCategory.getId()));
                        // The % on both sides matches the id anywhere in the categories text, so a
                        // feed whose value is "News,Sports" is counted for both News and Sports.
                        Cursor res = this.context.getContentResolver().query(
                                AnaProviderContract.CONTENT_URI_FEEDS,
                                null,
                                "categories LIKE ? ",
                                new String[]{"%" + feedCategory.getId() + "%"},
                                null
                        );
                        // A null cursor leaves count out of the entry rather than sending zero.
                        if (res != null) {
                            int count = res.getCount();
                            categoryStatus.put("count", count);
                            res.close();
                        }
                        // A JSONException while building one category's entry skips only that
                        // entry; the loop goes on to the next category.
                        categoriesStatus.put(categoryStatus);
                    } catch (JSONException e) {
                        Log.e(TAG, "Exception forming client status");
                    }
                } else {
                    unselectedCategories.put(feedCategory.getId());
                }
            }
            category.moveToNext();
        }
        try {
            // Selection arrays are built on every call but only attached here, when the changed
            // flag is set.
            if (AnaUtils.isSubscriptionchanged(this.context)) {
                clientStatus.put("selectedCategories", categories);
                clientStatus.put("providers", providers);
                clientStatus.put("unselectedProviders", unselectedProviders);
                clientStatus.put("unselectedCategories", unselectedCategories);
            }
            clientStatus.put("categoryStatus", categoriesStatus);

        } catch (JSONException e) {
            Log.e(TAG, "Exception forming client status");
        }
        category.close();
        return clientStatus;
    }

    /**
     * Returns the keyword column of every row whose categoryid equals the given id, in cursor
     * order with duplicates kept; a null cursor gives an empty array, so callers can always attach
     * the result.
     */
    private JSONArray getCategoryKeywords(String feedCategoryId) {
        Cursor keywords = this.context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.CATEGORY_KEYWORDS_URI.toString()),
                        null,
                        "categoryid=?",
                        new String[]{feedCategoryId},
                        null);
        JSONArray keywordArray = new JSONArray();
        if (keywords != null) {
            keywords.moveToFirst();
            while (!keywords.isAfterLast()) {
                keywordArray.put(keywords.getString(keywords.getColumnIndex("keyword")));
                keywords.moveToNext();
            }
            keywords.close();
        }
        return keywordArray;
    }

    /**
     * Collects consumption rows in two passes: first every row with status 0, recording each item
     * id, then rows with status 1 only for items that had no status-0 row. So an item with rows of
     * both kinds contributes only its status-0 rows, while an item with only status-1 rows
     * contributes all of them. All rows of one item share one array through consumptionArrays,
     * which lives only for this call.
     */
    private void getConsumptionStats(Map consumptionStats) {
        try {
            Map<String, JSONArray> consumptionArrays = new HashMap<String, JSONArray>();
            Cursor consumptions = this.context.getContentResolver()
                    .query(Uri.parse(AnaProviderContract.CONSUMPTION_STATS_URI.toString()),
                            null,
                            "status=?",
                            new String[]{Integer.toString(0)},
                            null);
            // Despite its name, the set holds every item id seen in the first pass; the second
            // pass uses it to skip those items.
            Set<String> excludeList = new HashSet<>();
            if (consumptions != null) {
                consumptions.moveToFirst();
                while (!consumptions.isAfterLast()) {
                    String feedId = consumptions.getString(consumptions.getColumnIndex("itemid"));
                    excludeList.add(feedId);
                    addConsumptionStatus(feedId, consumptions, consumptionArrays, consumptionStats);
                    consumptions.moveToNext();
                }
                consumptions.close();
            }

            // The same cursor variable is reused; the first cursor has already been closed above.
            consumptions = this.context.getContentResolver()
                    .query(Uri.parse(AnaProviderContract.CONSUMPTION_STATS_URI.toString()),
                            null,
                            "status=?",
                            new String[]{Integer.toString(1)},
                            null);
            if (consumptions != null) {
                consumptions.moveToFirst();
                while (!consumptions.isAfterLast()) {
                    String feedId = consumptions.getString(consumptions.getColumnIndex("itemid"));
                    if (!excludeList.contains(feedId)) {
                        addConsumptionStatus(feedId, consumptions, consumptionArrays, consumptionStats);
                    }
                    consumptions.moveToNext();
                }
                consumptions.close();
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception forming consumption status", e);
        }
    }

    /**
     * Merges per-item stats from four sources into one map keyed by unique id, in this order:
     * ratings, downloads, consumption and ad consumption. Each step adds keys to the existing
     * JSONObject when the id is already present, so one item produces one array entry carrying all
     * its data. HashMap order is unspecified, so the output array has no fixed item order.
     */
    private JSONArray getContentStatus() {
        Map<String, JSONObject> contentStatus = new HashMap<String, JSONObject>();
        Cursor ratings = this.context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.RATING_STATS_URI.toString()), null, null, null, null);
        ratings.moveToFirst();
        while (!ratings.isAfterLast()) {
            addRatingStatus(ratings, contentStatus);
            ratings.moveToNext();
        }
        ratings.close();
        Cursor downloads = this.context.getContentResolver()
                .query(Uri.parse(AnaProviderContract.DOWNLOAD_STATS_URI.toString()), null, null, null, null);
        downloads.moveToFirst();
        while (!downloads.isAfterLast()) {
            addDownloadStatus(downloads, contentStatus);
            downloads.moveToNext();
        }
        downloads.close();
        // Consumption and ad consumption share the same map, so an item watched and shown ads gets
        // both consumption and adConsumption keys on one object.
        getConsumptionStats(contentStatus);
        getAdsConsumptionStats(contentStatus);
        // Only the values are sent; the uniqueId key inside each object carries the id.
        return new JSONArray(contentStatus.values());
    }

    /**
     * Reports cache space, connection type, charging state, battery level and, when available,
     * location. Any state other than wifi, including having no connection, is reported as
     * cellular. A JSONException is logged and the partly filled object is still returned, so
     * sendStatus always gets an object.
     */
    private JSONObject getDeviceStatus() {
        JSONObject deviceStatus = null;
        try {
            deviceStatus = new JSONObject();
            deviceStatus.put("cacheAvailable", AnaUtils.cacheAvailable(this.context));
            if (AnaUtils.isWifiConnected(this.context)) {
                deviceStatus.put("connection", "wifi");
            } else {
                deviceStatus.put("connection", "cellular");
            }
            if (AnaUtils.isBatteryCharging(this.context)) {
                deviceStatus.put("charger", true);
            } else {
                deviceStatus.put("charger", false);
            }
            // The level is divided by 100 as a float, so a reading of 85 is sent as 0.85.
            deviceStatus.put("batteryStatus", AnaUtils.getBatteryLevel(this.context) / 100f);
            // Location is left out when getLocationJson returns null, which happens when AnaUtils
            // supplies no location.
            JSONObject location = getLocationJson();
            if (location != null) {
                deviceStatus.put("location", location);
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception forming Device status message");
        }
        return deviceStatus;
    }

    /**
     * Turns every row of the HTTP consumption table into one JSON object and appends each row's
     * _id to idList, so sendAnalytics can delete exactly the uploaded rows after a successful
     * upload. An exception part-way through returns the objects built so far, and ids appended
     * before it stay in idList.
     */
    private JSONArray getHttpStats(List idList) {
        JSONArray httpStats = new JSONArray();
        try {
            Cursor consumtion = this.context.getContentResolver()
                    .query(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                            null,
                            null,
                            null,
                            null);
            if (consumtion != null) {
                consumtion.moveToFirst();
                while (!consumtion.isAfterLast()) {

                    JSONObject stat = new JSONObject();
                    stat.put("url", consumtion.getString(consumtion.getColumnIndex("url")));
                    stat.put("uniqueId", consumtion.getString(consumtion.getColumnIndex("feedid")));
                    stat.put("type", consumtion.getString(consumtion.getColumnIndex("downloadtype")));
                    stat.put("timeStamp", consumtion.getLong(consumtion.getColumnIndex("timestamp")));
                    stat.put("duration", consumtion.getLong(consumtion.getColumnIndex("duration")));
                    stat.put("ttfb", consumtion.getLong(consumtion.getColumnIndex("ttfb")));
                    stat.put("batteryLevel", consumtion.getInt(consumtion.getColumnIndex("batterylevel")));
                    stat.put("isCharging", consumtion.getString(consumtion.getColumnIndex("ischarging")));
                    stat.put("connectionType", consumtion.getString(consumtion.getColumnIndex("connectiontype")));
                    stat.put("location", consumtion.getString(consumtion.getColumnIndex("location")));
                    stat.put("responseCode", consumtion.getInt(consumtion.getColumnIndex("respcode")));
                    stat.put("requestHeaderSize", consumtion.getLong(consumtion.getColumnIndex("requestheadersize")));
                    stat.put("responseHeaderSize", consumtion.getLong(consumtion.getColumnIndex("responseheadersize")));
                    stat.put("contentLength", consumtion.getLong(consumtion.getColumnIndex("contentlength")));
                    stat.put("mimeType", consumtion.getString(consumtion.getColumnIndex("mimetype")));

                    // The three multipath fields are sent only when mpmethod is not -1; a row
                    // holding -1 carries no multipath keys at all.
                    int mpMethod = consumtion.getInt(consumtion.getColumnIndex("mpmethod"));
                    if (mpMethod != -1) {
                        stat.put("mpMethod", mpMethod);
                        stat.put("mpType", consumtion.getInt(consumtion.getColumnIndex("mptype")));
                        stat.put("mpWinner", consumtion.getInt(consumtion.getColumnIndex("mpwinner")));
                    }

                    httpStats.put(stat);
                    // The id is added right after its object, keeping idList and the returned
                    // array in step row by row.
                    idList.add(consumtion.getInt(consumtion.getColumnIndex("_id")));
                    consumtion.moveToNext();
                }
                consumtion.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception getting http stats: " + e);
        }
        return httpStats;
    }

    /**
     * Returns latitude, longitude and accuracy of AnaUtils' current location, or null when there
     * is none; a JSONException returns whatever was filled in before it.
     */
    private JSONObject getLocationJson() {
        Location location = AnaUtils.getLocation(this.context);
        JSONObject locationJson = null;
        if (location != null) {
            try {
                locationJson = new JSONObject();
                locationJson.put("latitude", location.getLatitude());
                locationJson.put("longitude", location.getLongitude());
                locationJson.put("accuracy", location.getAccuracy());
            } catch (JSONException e) {
                Log.e(TAG, "Exception adding location json");
            }
        }
        return locationJson;
    }

    /**
     * Groups event log rows by name, producing one object per name with all its timestamps in
     * cursor order; e.g. rows (open,10), (close,12), (open,15) give {name:open, timeStamp:[10,15]}
     * and {name:close, timeStamp:[12]}. Every row's _id goes into idList for deletion after
     * upload. The order of names in the output follows the HashMap and is not fixed.
     */
    private JSONArray getLogEvents(List idList) {
        JSONArray logEvents = new JSONArray();
        Map<String, List<Long>> eventStats = new HashMap<String, List<Long>>();
        try {
            Cursor consumtion = this.context.getContentResolver()
                    .query(AnaProviderContract.EVENT_LOG_URI,
                            null,
                            null,
                            null,
                            null);
            if (consumtion != null) {
                consumtion.moveToFirst();
                while (!consumtion.isAfterLast()) {
                    String name = consumtion.getString(consumtion.getColumnIndex("name"));
                    Long timeStamp = consumtion.getLong(consumtion.getColumnIndex("timestamp"));
                    // The list is fetched, created if absent and put back each time, so the map
                    // always holds the list the timestamp was added to.
                    List<Long> timeStampList = eventStats.get(name);
                    if (timeStampList == null) {
                        timeStampList = new ArrayList<Long>();
                    }
                    timeStampList.add(timeStamp);
                    eventStats.put(name, timeStampList);
                    idList.add(consumtion.getInt(consumtion.getColumnIndex("_id")));
                    consumtion.moveToNext();
                }

                consumtion.close();
            }
            // Grouping runs only after all rows are read, so each name's object is complete before
            // it is added.
            for (Map.Entry<String, List<Long>> entryStats : eventStats.entrySet()) {
                JSONObject stat = new JSONObject();
                stat.put("name", entryStats.getKey());
                JSONArray timeStampArray = new JSONArray();
                List<Long> timeStampList = entryStats.getValue();
                for (Long timeStamp : timeStampList) {
                    timeStampArray.put((long) timeStamp);
                }
                stat.put("timeStamp", timeStampArray);
                logEvents.put(stat);
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception getting log event stats: " + e);
        }
        return logEvents;
    }

    /**
     * Reads the first column of every search word row into a set, so a word stored several times
     * is sent once and order follows the HashSet. The cursor is closed in finally even when
     * reading fails, and a failure returns whatever was gathered.
     */
    private JSONArray getSearchWords() {
        Set<String> searchWords = new HashSet<String>();
        Cursor words = this.context.getContentResolver()
                .query(AnaProviderContract.SEARCH_WORDS_URI, null, null, null, null);
        if (words != null) {
            try {
                words.moveToFirst();
                while (!words.isAfterLast()) {
                    // Column 0 is used rather than a named column, so the provider's column order
                    // decides which value is read.
                    searchWords.add(words.getString(0));
                    words.moveToNext();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Cursor Exception", ex);
            } finally {
                words.close();
            }
        }
        return new JSONArray(searchWords);
    }

    /**
     * Copies each user event row's name, start and stop times into the output array and records
     * its _id in idList so sendAnalytics can delete only the rows it sent. An exception returns
     * the events built so far.
     */
    private JSONArray getUserEvents(List idList) {
        JSONArray userEvents = new JSONArray();
        try {
            Cursor consumtion = this.context.getContentResolver()
                    .query(AnaProviderContract.USER_EVENTS_URI, null, null, null, null);
            if (consumtion != null) {
                consumtion.moveToFirst();
                while (!consumtion.isAfterLast()) {
                    JSONObject stat = new JSONObject();
                    stat.put("name", consumtion.getString(consumtion.getColumnIndex("name")));
                    stat.put("startTime", consumtion.getLong(consumtion.getColumnIndex("starttime")));
                    stat.put("stopTime", consumtion.getLong(consumtion.getColumnIndex("stoptime")));
                    userEvents.put(stat);
                    idList.add(consumtion.getInt(consumtion.getColumnIndex("_id")));
                    consumtion.moveToNext();
                }
                consumtion.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception getting user event stats: " + e);
        }
        return userEvents;
    }

    /**
     * Sums the duration column over every session row, e.g. rows of 30000 and 45000 give 75000,
     * and records each row id in idList so those sessions can be deleted after the upload. A
     * failure part-way returns the partial sum with the matching ids.
     */
    private long getSessionLength(List idList) {
        long totalDuration = 0;
        try {
            Cursor consumtion = this.context.getContentResolver()
                    .query(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, null, null, null, null);
            if (consumtion != null) {
                consumtion.moveToFirst();
                while (!consumtion.isAfterLast()) {
                    int id = consumtion.getInt(consumtion.getColumnIndex("_id"));
                    long duration = consumtion.getLong(consumtion.getColumnIndex("duration"));
                    totalDuration += duration;
                    idList.add(id);
                    consumtion.moveToNext();
                }
                consumtion.close();
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception getting session length: " + e);
        }
        return totalDuration;

    }

    /**
     * Same migration as getAccessToken for the refresh token: the secure value if present, else
     * the plain preference copied into EncryptedPreferences and removed from the plain store.
     * Within this class only buildAuthBody reads it, so the migration happens on the first token
     * refresh.
     */
    private static synchronized String getRefreshToken(Context context) {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        String refreshToken = VocAccelerator.getInstance()
                .getSecurePreferenceString("refresh_token", "");
        if (refreshToken.isEmpty()) {
            refreshToken = prefs.getString("refresh_token", "");
            EncryptedPreferences eprefs = new EncryptedPreferences(context);
            try {
                eprefs.putString("refresh_token", refreshToken);
                prefs.edit().remove("refresh_token").commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return refreshToken;
    }

    /**
     * Reads the response body line by line and joins the lines without separators, so line breaks
     * are lost. Any exception, including a missing entity, yields whatever was read so far, often
     * an empty string. Every caller in this class uses the result only for logging a non-success
     * reply.
     */
    private String readBody(HttpResponse response) {
        StringBuilder builder = new StringBuilder();
        InputStream inputStream;
        try {
            inputStream = response.getEntity().getContent();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String inputStr;
            while ((inputStr = reader.readLine()) != null)
                builder.append(inputStr);
            reader.close();
            inputStream.close();
        } catch (Exception ignored) {
        }
        return builder.toString();
    }

    /**
     * Applies the server's sdkCapabilities object to local settings. Boolean feature switches go
     * to EncryptedPreferences, while tuning values for congestion detection, cache hold time and
     * multipath go to default preferences through one editor committed in finally. use_cache and
     * use_multipath are stored true only when web acceleration is on, and the analytics
     * sub-switches only when log_analytics is on. Most keys missing from the object leave their
     * stored values, but gated switches are recomputed from stored values against the current gate
     * on every call.
     */
    private void applyCapabilities(JSONObject capabilities) {
        Log.d(TAG, "Capabilities: " + capabilities);
        // Null writes nothing, and since the return comes before the try, the finally block's
        // commit and restarts do not run either.
        if (capabilities == null) {
            return;
        }
        EncryptedPreferences eprefs = new EncryptedPreferences(context);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        try {
            if (capabilities.has("builtinHLSPlayer")) {
                boolean builtinHLSPlayer = capabilities.getBoolean("builtinHLSPlayer");
                eprefs.putBoolean("use_built_in_hls_player", builtinHLSPlayer);
            }
            if (capabilities.has("congestionDetection")) {
                boolean congestionControl = capabilities.getBoolean("congestionDetection");

                eprefs.putBoolean("congestion_control", congestionControl);
            }
            // A congestionProfile that is present but not an object makes getJSONObject throw,
            // which ends parsing at the outer catch.
            if (capabilities.has("congestionProfile")) {
                JSONObject congestionProfile = capabilities.getJSONObject("congestionProfile");
                if (congestionProfile != null) {
                    if (congestionProfile.has("method")) {
                        String methodName = congestionProfile.getString("method");
                        if (!TextUtils.isEmpty(methodName)) {
                            ed.putString("network_quality_method", methodName);
                        }
                    }
                    if (congestionProfile.has("uri")) {
                        String uri = congestionProfile.getString("uri");
                        if (!TextUtils.isEmpty(uri)) {
                            if (uri.startsWith("http://")) {
                                uri = uri.replaceFirst("http://", "");
                            } else if (uri.startsWith("https://")) {
                                uri = uri.replaceFirst("https://", "");
                            }
                            ed.putString("network_quality_uri", uri);
                        }
                    }
                    // Each congestion tuning value is stored only when positive and parsable; a
                    // zero, negative or non-numeric value is ignored by its own empty catch and
                    // the previous setting stays.
                    if (congestionProfile.has("pingCount")) {
                        try {
                            int count = congestionProfile.getInt("pingCount");
                            if (count > 0) {
                                ed.putInt("network_quality_ping_count", count);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (congestionProfile.has("pingFrequency")) {
                        try {
                            int freq = congestionProfile.getInt("pingFrequency");
                            if (freq > 0) {
                                ed.putInt("network_quality_ping_frequency", freq);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (congestionProfile.has("cycleDuration")) {
                        try {
                            int duration = congestionProfile.getInt("cycleDuration");
                            if (duration > 0) {
                                ed.putInt("network_quality_duration", duration);
                            }
                        } catch (Exception ex) {
                        }
                    }
                    if (congestionProfile.has("cycleFrequency")) {
                        try {
                            int freq = congestionProfile.getInt("cycleFrequency");
                            if (freq > 0) {
                                ed.putInt("network_quality_frequency", freq);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // When the response omits enableWebAcceleration, the stored value, defaulting to
            // false, becomes the gate for cache and multipath below.
            boolean webAcceleration;
            if (capabilities.has("enableWebAcceleration")) {
                webAcceleration = capabilities.getBoolean("enableWebAcceleration");
                eprefs.putBoolean("enable_web_acceleration", webAcceleration);
            } else {
                webAcceleration = VocAccelerator.getInstance().
                        getSecurePreferenceBoolean("enable_web_acceleration", false);
            }
            // Starts from the stored cache switch, defaulting to true, so a useCache object
            // without an enabled field keeps the earlier setting.
            boolean useCache = VocAccelerator.getInstance()
                    .getSecurePreferenceBoolean("use_cache", true);

            if (capabilities.has("useCache")) {
                JSONObject useCacheObject = capabilities.getJSONObject("useCache");
                if (useCacheObject != null) {
                    if (useCacheObject.has("enabled")) {
                        useCache = useCacheObject.getBoolean("enabled");
                    }
                    // contentHoldTime is stored in default preferences whether or not caching ends
                    // up enabled.
                    if (useCacheObject.has("contentHoldTime")) {
                        try {
                            int ttl = useCacheObject.getInt("contentHoldTime");
                            if (ttl > 0) {
                                ed.putInt("content_hold_time", ttl);
                            }
                        } catch (Exception ex) {
                        }
                    }
                }
            }
            // Stored as a logical AND: useCache true with webAcceleration false stores false, and
            // because the stored value is then false, a later response that turns acceleration on
            // but omits useCache.enabled keeps cache off.
            eprefs.putBoolean("use_cache", useCache && webAcceleration);


            // Starts from the stored multipath switch, defaulting to false, with the same gating
            // as the cache switch.
            boolean useMultipath = VocAccelerator.getInstance()
                    .getSecurePreferenceBoolean("use_multipath", false);
            if (capabilities.has("multiPath")) {
                JSONObject multipathObject = capabilities.getJSONObject("multiPath");
                if (multipathObject != null) {
                    useMultipath = multipathObject.has("enabled") ? multipathObject.getBoolean("enabled") : useMultipath;
                    if (multipathObject.has("dnsServer")) {
                        String dnsServer = multipathObject.getString("dnsServer");
                        if (!TextUtils.isEmpty(dnsServer)) {
                            ed.putString("dns", dnsServer);
                        }
                    }
                    // Unlike the congestion values, a non-numeric maxContentLength or stickyTime
                    // throws to the outer catch, which skips all later capability keys; stickyTime
                    // accepts zero while maxContentLength needs a positive value.
                    if (multipathObject.has("maxContentLength")) {
                        int maxContentLength = multipathObject.getInt("maxContentLength");
                        if (maxContentLength > 0) {
                            ed.putInt("maxContentLen", maxContentLength);
                        }
                    }

                    if (multipathObject.has("stickyTime")) {
                        int stickyTime = multipathObject.getInt("stickyTime");
                        if (stickyTime >= 0) {
                            ed.putInt("stickyTime", stickyTime);
                        }
                    }

                    // Keeps only entries that parse as URIs with both a scheme and a host, so a
                    // bare "host/path" is dropped; the list replaces url_list only when at least
                    // one entry survives, otherwise the stored list is unchanged.
                    if (multipathObject.has("urlList")) {
                        JSONArray uarray = multipathObject.getJSONArray("urlList");
                        if (uarray != null) {
                            if (uarray.length() > 0) {
                                List<String> l = new ArrayList<>();
                                for (int i = 0; i < uarray.length(); i++) {
                                    String url = uarray.getString(i);
                                    if (!TextUtils.isEmpty(url)) {
                                        try {
                                            URI uri = new URI(url);
                                            if (!TextUtils.isEmpty(uri.getScheme()) &&
                                                    !TextUtils.isEmpty(uri.getHost())) {
                                                l.add(url);
                                            }
                                        } catch (Exception ex) {
                                            Log.e(TAG, "Url list: " + url + ", ex=" + ex);
                                        }
                                    }
                                }
                                if (!l.isEmpty()) {
                                    JSONArray ua = new JSONArray();
                                    for (String u : l) {
                                        ua.put(u);
                                    }
                                    ed.putString("url_list", ua.toString());
                                }
                            }
                        }
                    }
                }
            }

            // Same AND gating as use_cache, so turning acceleration off in one response turns both
            // cache and multipath off.
            eprefs.putBoolean("use_multipath", useMultipath && webAcceleration);

            // Each analytics sub-switch falls back to its stored value when absent and is stored
            // ANDed with log_analytics, so disabling analytics clears ignore_query, get_location,
            // get_carrier and store_session in one response.
            if (capabilities.has("analytics")) {
                JSONObject analytics = capabilities.getJSONObject("analytics");
                if (analytics != null) {
                    boolean logAnalytics;
                    if (analytics.has("enabled")) {
                        logAnalytics = analytics.getBoolean("enabled");
                        eprefs.putBoolean("log_analytics", logAnalytics);
                    } else {
                        logAnalytics = VocAccelerator.getInstance()
                                .getSecurePreferenceBoolean("log_analytics", false);
                    }
                    boolean ignoreQueryString;
                    if (analytics.has("ignoreQueryString")) {
                        ignoreQueryString = analytics.getBoolean("ignoreQueryString");
                    } else {
                        ignoreQueryString = VocAccelerator.getInstance()
                                .getSecurePreferenceBoolean("ignore_query", false);
                    }
                    eprefs.putBoolean("ignore_query", ignoreQueryString && logAnalytics);

                    // The JSON field names differ from the stored keys: captureLocation is kept as
                    // get_location, getCarrier as get_carrier and captureSessionLength as
                    // store_session, the keys sendAnalytics and clearStoredCapabilities use.
                    boolean captureLocation;
                    if (analytics.has("captureLocation")) {
                        captureLocation = analytics.getBoolean("captureLocation");
                    } else {
                        captureLocation = VocAccelerator.getInstance()
                                .getSecurePreferenceBoolean("get_location", false);
                    }
                    eprefs.putBoolean("get_location", captureLocation && logAnalytics);
                    boolean getCarrier;
                    if (analytics.has("getCarrier")) {
                        getCarrier = analytics.getBoolean("getCarrier");
                    } else {
                        getCarrier = VocAccelerator.getInstance()
                                .getSecurePreferenceBoolean("get_carrier", false);
                    }
                    eprefs.putBoolean("get_carrier", getCarrier && logAnalytics);

                    boolean captureSessionLength;
                    if (analytics.has("captureSessionLength")) {
                        captureSessionLength = analytics.getBoolean("captureSessionLength");
                    } else {
                        captureSessionLength = VocAccelerator.getInstance()
                                .getSecurePreferenceBoolean("store_session", false);
                    }
                    eprefs.putBoolean("store_session", captureSessionLength && logAnalytics);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            VocAccelerator.getInstance().clearCapabilities();
            ed.commit();
            CongestionDetector.getInstance(context).startDetection();
            VocAccelerator.getInstance().getMultiPathHandler().initPatterns();
        }
    }

    /**
     * Applies a configuration object from registration, status or fetchConfiguration replies.
     * storeSdkParameters and applyCapabilities each commit their own changes before getSDKContext
     * is consulted; ids, policies, quotas, ad settings and flags then go into one
     * default-preferences editor committed near the end, while tokens are committed separately by
     * storeTokens. A JSONException after the editor is created stops processing before that
     * commit, so none of the editor's values are saved.
     */
    private void applyConfiguration(JSONObject jsonResponse) {

        try {

            if (jsonResponse.has("sdkParameters")) {
                storeSdkParameters(jsonResponse.getJSONObject("sdkParameters"));
            }
            if (jsonResponse.has("sdkCapabilities")) {
                applyCapabilities(jsonResponse.getJSONObject("sdkCapabilities"));
            }
            // Categories are stored in every SDK context except 2; storeSdkParameters maps one of
            // its type names to that value.
            if (AnaUtils.getSDKContext(this.context) != 2) {
                if (jsonResponse.has("availableCategories")) {
                    storeCategories(jsonResponse.getJSONArray("availableCategories"));
                }
            }
            // storeVocId, storeTodPolicy and storeSkipPolicy each commit their own editor, so
            // these values persist even if a later step throws.
            if (jsonResponse.has("vocId")) {
                storeVocId(jsonResponse.getString("vocId"));
            }
            if (jsonResponse.has("todPolicy")) {
                storeTodPolicy(jsonResponse.getString("todPolicy"));
            }
            if (jsonResponse.has("skipPolicyFirstTime")) {
                storeSkipPolicy(jsonResponse.getBoolean("skipPolicyFirstTime"));
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
            SharedPreferences.Editor ed = prefs.edit();

            // The split quota pair wins when both keys are present: it sets separate wifi and
            // cellular limits, resets both usage counters to zero and sets use_new_quota_values.
            // Otherwise the single quota with its type is used and the flag is cleared. If neither
            // pair is complete, quota limits and usage counters are left as they were;
            // clearRegistrationData reads the flag to choose which scheme to reset.
            if (jsonResponse.has("dailyDownloadWifi") && jsonResponse.has("dailyDownloadCellular")) {
                ed.putLong("daily_wifi_quota", jsonResponse.getLong("dailyDownloadWifi"));
                ed.putLong("daily_cellular_quota", jsonResponse.getLong("dailyDownloadCellular"));
                ed.putLong("daily_quota_usage_wifi", 0);
                ed.putLong("daily_quota_usage_cellular", 0);
                ed.putBoolean("use_new_quota_values", true);
            } else {
                if (jsonResponse.has("dailyDownloadQuota") && jsonResponse.has("dailyQuotaType")) {
                    ed.putLong("daily_download_quota", jsonResponse.getLong("dailyDownloadQuota"));
                    ed.putString("daily_quota_type", jsonResponse.getString("dailyQuotaType"));
                    ed.putLong("daily_quota_usage", 0);
                    ed.putBoolean("use_new_quota_values", false);
                }
            }

            // A non-numeric dailyManifestCount throws and ends processing before the commit.
            if (jsonResponse.has("dailyManifestCount")) {
                ed.putInt("daily_manifest_count", jsonResponse.getInt("dailyManifestCount"));
            }

            if (jsonResponse.has("contentPolicy")) {
                ed.putString("defaultContentPolicy", jsonResponse.getString("contentPolicy"));
            }

            // Ads are enabled only when both playAds and adsFrequency are present; a response
            // carrying only one of them turns ads off with frequency 0, and a response with
            // neither also overwrites the stored values.
            boolean playAds;
            int adsFrequency;
            if (jsonResponse.has("playAds") && jsonResponse.has("adsFrequency")) {
                playAds = jsonResponse.getBoolean("playAds");
                adsFrequency = jsonResponse.getInt("adsFrequency");
            } else {
                playAds = false;
                adsFrequency = 0;
            }
            ed.putBoolean("play_ads", playAds);
            ed.putInt("ads_frequency", adsFrequency);

            // A missing maxContentDuration stores 0, replacing any earlier limit.
            int maxDuration = jsonResponse.has("maxContentDuration") ? jsonResponse.getInt("maxContentDuration") : 0;
            ed.putInt("max_content_duration", maxDuration);

            // Tokens go through their own editor and are committed immediately, so they persist
            // even if a step below throws.
            storeTokens(jsonResponse);
            // Absent means false, so each configuration response can clear an earlier must-change
            // flag; changePassword also clears it after a successful change.
            boolean passwordMustChange = jsonResponse.has("passwordMustChange") ? jsonResponse
                    .getBoolean("passwordMustChange") : false;
            ed.putBoolean("passwordMustChange", passwordMustChange);

            // The editor is passed in, so whatever storeCongestionThresholds puts into it is saved
            // by the commit below.
            if (jsonResponse.has("Congestion")) {
                AnaUtils.storeCongestionThresholds(jsonResponse.getJSONArray("Congestion"), ed);
            }
            // Stored as the object's JSON text under server_state, the key storeServerAddress also
            // writes and clearRegistrationData empties.
            if (jsonResponse.has("serverState")) {
                JSONObject state = jsonResponse.getJSONObject("serverState");
                String serverState = state.toString();
                if (!TextUtils.isEmpty(serverState)) {
                    ed.putString("server_state", serverState);
                }
            }

            // Defaults to true when absent, unlike the other booleans in this method.
            boolean displayInProgressVideos = jsonResponse.has("displayInProgressVideos")
                    ? jsonResponse.getBoolean("displayInProgressVideos") : true;
            ed.putBoolean("display_in_progress_videos", displayInProgressVideos);

            // Everything put into ed above becomes visible only here.
            ed.commit();

            // Theme values go to a separate preferences file and are stored only as a pair;
            // getCategorySortOrder reads its sort list from the same file.
            if (jsonResponse.has("themeURL") && jsonResponse.has("themeID")) {
                SharedPreferences sharedPrefs = context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edi = sharedPrefs.edit();
                edi.putString("themeURL", jsonResponse.getString("themeURL"));
                edi.putString("themeID", jsonResponse.getString("themeID"));
                edi.commit();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Exception getting  configuration ", e);
        }
    }

    /**
     * Builds the token refresh body from the voc id, the device's ANDROID_ID, the stored refresh
     * token and server state. Errors are swallowed, so a partly built body can be returned;
     * refreshToken and refreshAndSendStatus both post it to the AuthRefresh endpoint.
     */
    private JSONObject buildAuthBody() {
        JSONObject json = new JSONObject();
        try {
            json.put("vocId", AnaUtils.getVocId(context));
            json.put("deviceId", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("platform", "Android");
            json.put("refreshToken", getRefreshToken(context));
            String serverState = AnaUtils.getServerState(context);
            json.put("serverState", serverState);
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * Inserts each server category as a subscribed category row plus a feed tag with score 100 and
     * type 1, then inserts the fixed saved category with id ZZZSaved and tag Saved of type 2.
     * Display order comes from the theme's categorySortOrder by case-insensitive match, else 100;
     * e.g. with order ["news","sports"], "Sports" gets 2 and "Weather" gets 100. A bad entry is
     * logged and skipped without stopping the loop.
     */
    private void storeCategories(JSONArray categories) {

        int num = categories.length();
        // Read once before the loop; null when no sort list is stored, which leaves every category
        // at the default order 100.
        Map<String, Integer> categorySortOrder = getCategorySortOrder();

        for (int x = 0; x < num; x++) {
            try {
                String category = categories.getString(x);
                ContentValues values = new ContentValues();
                int sortOrder = 100;
                if (categorySortOrder != null) {
                    if (!categorySortOrder.isEmpty() &&
                            categorySortOrder.containsKey(category.toLowerCase())) {
                        sortOrder = categorySortOrder.get(category.toLowerCase());
                    }
                }
                values.put("_id", category);
                values.put("displayname", category);
                values.put("subscribed", true);
                values.put("displayorder", sortOrder);
                // The tag row uses the category name as its _id, so tags and categories share ids.
                ContentValues cv = new ContentValues();
                cv.put("_id", category);
                cv.put("score", 100);
                cv.put("type", 1);
                this.context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
                this.context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, cv);
            } catch (JSONException e) {
                Log.e(TAG, "Json Exception adding a content source");
            }
        }
        // The saved category's id ends in Saved, which is how getClientStatus leaves it out of
        // reports; its tag row uses the plain name Saved.
        try {
            ContentValues values = new ContentValues();
            values.put("_id", "ZZZSaved");
            values.put("displayname", "Saved");
            values.put("subscribed", true);
            values.put("displayorder", 100);
            this.context.getContentResolver().insert(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, values);
            ContentValues cv = new ContentValues();
            cv.put("_id", "Saved");
            cv.put("score", 100);
            cv.put("type", 2);
            this.context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, cv);

        } catch (Exception e) {
            Log.e(TAG, " Exception adding a category");
        }
    }

    /**
     * Maps the server's network selection name to a numeric code stored as a string under
     * network_preference; any unrecognised name gets the same code as WIFI_ONLY. Matching is
     * case-sensitive, and a null name throws because equals is called on it.
     */
    private void storeNetworkPreference(String preference) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (preference.equals("WIFI_AND_CELLULAR")) {
            editor.putString("network_preference", String.valueOf(2));
        } else if (preference.equals("WIFI_ONLY")) {
            editor.putString("network_preference", String.valueOf(1));
        } else if (preference.equals("CELLULAR_ONLY")) {
            editor.putString("network_preference", String.valueOf(6));
        } else if (preference.equals("WIFI_AND_3G")) {
            editor.putString("network_preference", String.valueOf(5));
        } else if (preference.equals("NO_DOWNLOAD")) {
            editor.putString("network_preference", String.valueOf(4));
        } else {
            //defaulting to Wi-Fi only
            editor.putString("network_preference", String.valueOf(1));
        }
        editor.commit();
    }

    /**
     * Stores a looked-up server address and state unless server_edit equals user, in which case
     * neither value changes. Empty values are skipped one by one, and storing an address also sets
     * server_edit to lookup. clearRegistrationData resets server_edit to empty, so lookups apply
     * again after unregistering.
     */
    private void storeServerAddress(String serverName, String serverState) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String edit = prefs.getString("server_edit", "");
        if (edit.equals(SERVER_EDIT_USER)) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (!TextUtils.isEmpty(serverName)) {
            editor.putString("server_ip_address", serverName);
            editor.putString("server_edit", SERVER_EDIT_LOOKUP);
        }
        if (!TextUtils.isEmpty(serverState)) {
            editor.putString("server_state", serverState);
        }
        editor.commit();
    }

    /**
     * Ignores a null or empty id, so a response with an empty vocId keeps the stored one; the
     * commit runs even when nothing changed.
     */
    private void storeVocId(String vocId) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (vocId != null && !vocId.isEmpty()) {
            editor.putString("voc_id", vocId);
        }
        editor.commit();
    }

    /**
     * Removes every space before storing, e.g. "a, b" becomes "a,b"; null or empty input leaves
     * the stored policy.
     */
    private void storeTodPolicy(String todPolicy) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (todPolicy != null && !todPolicy.isEmpty()) {
            editor.putString("tod_policy", todPolicy.replace(" ", ""));
        }
        editor.commit();
    }

    /**
     * Written whenever a response carries skipPolicyFirstTime, whether true or false.
     */
    private void storeSkipPolicy(boolean skipPolicy) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("skip_policy", skipPolicy);
        editor.commit();
    }

    /**
     * Writes tokens only when the response has accessToken: the access token, the refresh token if
     * present, and tokenExpiryDate as token_expiry. A missing or non-numeric tokenExpiryDate
     * throws after the tokens were already written to the encrypted store, so the tokens are kept
     * but token_expiry is not updated. Both applyConfiguration and the refresh callbacks rely on
     * this.
     */
    private void storeTokens(JSONObject jsonResponse) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor ed = prefs.edit();
        EncryptedPreferences eprefs = new EncryptedPreferences(context);
        try {
            if (jsonResponse.has("accessToken")) {
                eprefs.putString("access_token", jsonResponse.getString(
                        "accessToken"));
                // A response without refreshToken keeps the previous refresh token, so later
                // refreshes reuse it.
                if (jsonResponse.has("refreshToken")) {
                    eprefs.putString("refresh_token", jsonResponse
                            .getString("refreshToken"));
                }
                ed.putLong("token_expiry", jsonResponse.getLong("tokenExpiryDate"));
                Log.d(TAG, "Token exp " + jsonResponse.getLong("tokenExpiryDate"));
            }
        } catch (Exception e) {
            Log.e(TAG, "Error parsing refresh token response ", e);
        }
        ed.commit();
    }

    /**
     * Treats HTTP 400, 401 and 403 as authentication failures; sendStatus and unregister respond
     * to them by requesting new tokens.
     */
    private boolean isAuthFailure(int status) {
        return status == 403 ||
                status == 400 ||
                status == 401;
    }

    /**
     * Logs the body as UTF-8 text; a null body, as on connection errors, is skipped, and decoding
     * errors are ignored.
     */
    private void logFailureResponse(byte[] response) {
        if (response != null) {
            try {
                String resp = new String(response, "UTF-8");
                Log.e(TAG, "failure response: " + resp);
            } catch (Exception ex) {
            }
        }
    }

    private String getBaseUrl() {
        String baseUrl = "https://"
                + AnaUtils.getServerIpAddress(this.context) + "/";
        return baseUrl;
    }

    /**
     * Returns the lookup endpoint on the stored lookup_server_address. When none is stored it
     * first writes the product flavor and the address from AnaUtils.getLookupServerUrl, commits
     * them, then calls itself to build the URL from the value just committed. Unlike the base URL,
     * this result has no trailing slash.
     */
    private String getLookupUrl() {
        StringBuilder url = new StringBuilder();

        String lookupUrl = "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String loadedAddress = prefs.getString("lookup_server_address", "");
        if (!loadedAddress.isEmpty()) {
            lookupUrl = url.append("https://").append(loadedAddress).append("/Anaina/v0/Lookup").toString();
        } else {
            SharedPreferences.Editor editor = prefs.edit();
            // The flavor is a fixed lowercase value recorded each time the lookup address is
            // initialised.
            String productFlavor = "production".toLowerCase();
            Log.d(TAG, "sdk product flavor: " + productFlavor);
            editor.putString("product_flavor", productFlavor);
            editor.putString("lookup_server_address", AnaUtils.getLookupServerUrl());
            editor.commit();
            lookupUrl = getLookupUrl();
        }
        return lookupUrl;
    }

    /**
     * The remaining URL getters append a fixed endpoint path to getBaseUrl and read the server
     * address afresh on every call.
     */
    private String getRegisterUrl() {
        return getBaseUrl() + "Anaina/v0/Register";
    }

    private String getAuthRefreshUrl() {
        return getBaseUrl() + "Anaina/v0/AuthRefresh";
    }

    private String getProfileUrl() {
        return getBaseUrl() + "Anaina/v0/profile";
    }

    private String getUnregisterUrl() {
        return getBaseUrl() + "Anaina/v0/UnRegister";
    }

    private String getStatusUrl() {
        return getBaseUrl() + "Anaina/v0/Status";
    }

    private String getChangePasswordUrl() {
        return getBaseUrl() + "Anaina/v0/changePassword";
    }

    private String getForgotPasswordUrl() {
        return getBaseUrl() + "Anaina/v0/forgotPassword";
    }

    private String getProfileUpdateUrl() {
        return getBaseUrl() + "Anaina/v0/profileUpdate";
    }

    private String getHelloUrl() {
        return getBaseUrl() + "Anaina/v0/HelloVoC";
    }

    private String getSocialAuthUrl() {
        return getBaseUrl() + "Anaina/v0/SocialAuthentication";
    }

    /**
     * The only public URL getter; sendPredictionHints uses it for the request and again in its
     * failure log.
     */
    public String getPredictionHintsUrl() {
        return getBaseUrl() + "Anaina/v0/predictionHints";
    }

    private String getAnalyticsUploadUrl() {
        return getBaseUrl() + "Anaina/v0/analyticsUpload";
    }

    /**
     * Uploads the gzip-compressed status report and handles the reply asynchronously; nothing is
     * sent without a stored voc id. Outside SDK context 2 the report carries device, content and
     * client status; in context 2 it carries only identity, token and server state. On success the
     * reply is applied as configuration, any purge is handed to the cache service, the four
     * uploaded stat tables are emptied, and a pending cache fill starts unless a global purge was
     * ordered.
     */
    private void sendStatus(final boolean isLowBatteryEvent,
                            final boolean syncServerAndClient, final boolean urgentStatus) {
        String vocId = AnaUtils.getVocId(this.context);
        if (!vocId.isEmpty()) {
            try {
                String url = getStatusUrl();
                boolean isWebexContext = AnaUtils.getSDKContext(this.context) == 2;
                JSONObject jsonStatus = new JSONObject();
                jsonStatus.put("vocId", vocId);
                jsonStatus.put("version", AnaUtils.getBuildVersion());
                jsonStatus.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                // The expensive collectors, which run several provider queries, are skipped
                // entirely in context 2.
                if (!isWebexContext) {
                    jsonStatus.put("deviceStatus", getDeviceStatus());

                    jsonStatus.put("contentStatus", getContentStatus());

                    jsonStatus.put("clientStatus", getClientStatus());
                    jsonStatus.put("deviceId",
                            Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    jsonStatus.put("quality", AnaUtils.getVideoQualityPreference(this.context));
                }
                jsonStatus.put("platform", "Android");
                jsonStatus.put("accessToken", getAccessToken(this.context));
                jsonStatus.put("isForceFill", syncServerAndClient);
                String serverState = AnaUtils.getServerState(this.context);
                jsonStatus.put("serverState", serverState);
                // The body is compressed here and the content encoding set below declares it, so
                // the two must change together.
                byte[] gzipStatus = gzip(jsonStatus.toString());
                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setContentEncoding("gzip");
                requestEntity.setRequestBody(gzipStatus);

                this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                    // A body containing "Invalid vocId" in any letter case clears local
                    // registration and broadcasts an unregister intent, but only while the
                    // registration is still active, so repeated failures do not repeat the
                    // cleanup. Any other failure broadcasts SERVER_STATUS_FAILURE and, for 400,
                    // 401 or 403, also requests new tokens.
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.e(AnaRestWrapper.TAG,
                                "Status update to server failed code " + statusCode + " for request" + AnaRestWrapper.this
                                        .getStatusUrl());
                        AnaRestWrapper.this.logFailureResponse(response);
                        String error = null;
                        if (response != null) {
                            try {
                                error = new String(response, "UTF-8");
                            } catch (Exception ex) {
                                Log.e(AnaRestWrapper.TAG, ex.toString());
                            }
                        }
                        if (error != null && error.toLowerCase().contains("Invalid vocId".toLowerCase())) {
                            if (VocService.createVocService(AnaRestWrapper.this.context).getRegistrationStatus().isActive()) {
                                AnaRestWrapper.this.clearRegistrationData();
                                AnaRestWrapper.this.context.sendBroadcast(
                                        AnaStatusHelper.createUnregisterIntent(AnaRestWrapper.this.context));
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.addCategory("android.intent.category.DEFAULT");
                            intent.setAction("com.akamai.anaina.SERVER_STATUS_FAILURE");
                            AnaRestWrapper.this.context.sendBroadcast(intent);
                            if (AnaRestWrapper.this.isAuthFailure(statusCode)) {
                                AnaRestWrapper.this.refreshToken();
                            }
                        }
                    }

                    // The subscription-changed flag is cleared before parsing, so the next status
                    // omits the selection arrays even if this reply cannot be parsed.
                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        String purgeType = "";
                        ArrayList<String> purgeIds = new ArrayList<>();
                        Log.i(AnaRestWrapper.TAG, "Successfully sent status to server");
                        String notificationString = "";
                        try {
                            AnaUtils.setSubscriptionchanged(AnaRestWrapper.this.context, false);
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            AnaRestWrapper.this.applyConfiguration(jsonResponse);
                            // purgeId is optional; a purgeType without ids still starts the purge
                            // with an empty list.
                            if (jsonResponse.has("purgeType")) {
                                purgeType = jsonResponse.getString("purgeType");
                                if (jsonResponse.has("purgeId")) {
                                    JSONArray purgeArray = jsonResponse.getJSONArray("purgeId");
                                    int len = purgeArray.length();
                                    for (int x = 0; x < len; x++) {
                                        purgeIds.add(purgeArray.getString(x));
                                    }
                                }
                                Intent cacheService = new Intent(AnaRestWrapper.this.context, AnaCacheService.class);
                                cacheService.setAction("com.akamai.anaina.PURGE_CACHE");
                                cacheService.putExtra("purgeType", purgeType);
                                cacheService.putStringArrayListExtra("purgeId", purgeIds);
                                AnaRestWrapper.this.context.startService(cacheService);
                            }
                            // The notification object is forwarded as JSON text to the cache fill
                            // below.
                            if (jsonResponse.has("notification")) {
                                notificationString = jsonResponse.getJSONObject("notification").toString();
                            }
                        } catch (JSONException e) {
                            Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                        }
                        // Runs even when the reply could not be parsed; each table is emptied
                        // without a selection, including rows added after the report was built.
                        AnaRestWrapper.this.context.getContentResolver()
                                .delete(AnaProviderContract.DOWNLOAD_STATS_URI, null, null);
                        AnaRestWrapper.this.context.getContentResolver()
                                .delete(AnaProviderContract.CONSUMPTION_STATS_URI, null, null);
                        AnaRestWrapper.this.context.getContentResolver()
                                .delete(AnaProviderContract.ADS_CONSUMPTION_STATS_URI, null, null);
                        AnaRestWrapper.this.context.getContentResolver()
                                .delete(AnaProviderContract.RATING_STATS_URI, null, null);

                        // A global purge suppresses the follow-up fill; urgentStatus is passed on
                        // as the foreground flag.
                        if (AnaCacheService.isPendingSync(AnaRestWrapper.this.context) && !purgeType.equals("globalPurge")) {
                            Intent cacheService = new Intent(AnaRestWrapper.this.context, AnaCacheService.class);
                            cacheService.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
                            cacheService.putExtra("notification", notificationString);
                            cacheService.putExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", urgentStatus);
                            AnaRestWrapper.this.context.startService(cacheService);
                        }
                    }
                });


            } catch (Exception e) {
                Log.e(TAG, "Exception sending status to server", e);
            }
        }

    }

    /**
     * Splits on commas without trimming, so "a, b" gives ["a"," b"]; null or empty input gives an
     * empty array rather than [""]. String.split drops trailing empty strings, so "a,b," gives
     * ["a","b"].
     */
    private JSONArray splitToJsonArray(String commaSeparatedOrNull) {
        JSONArray result = new JSONArray();
        if (!TextUtils.isEmpty(commaSeparatedOrNull)) {
            String[] split = commaSeparatedOrNull.split(",");
            for (String item : split) {
                result.put(item);
            }
        }
        return result;
    }

    /**
     * Requests the user's profile and stores firstName, lastName and userId, each only when
     * present in the reply. No handler is told the outcome; failures are only logged.
     * registerDevice calls this after a successful registration, and updateProfile and
     * changePassword later send the stored userId.
     */
    private void fetchProfile() {
        String vocId = AnaUtils.getVocId(this.context);
        if (!vocId.isEmpty()) {
            try {
                JSONObject jsonProfile = new JSONObject();
                jsonProfile.put("vocId", vocId);
                jsonProfile.put("version", AnaUtils.getBuildVersion());
                jsonProfile.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonProfile.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonProfile.put("platform", "Android");
                jsonProfile.put("accessToken", getAccessToken(this.context));
                String serverState = AnaUtils.getServerState(this.context);
                jsonProfile.put("serverState", serverState);
                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(jsonProfile.toString().getBytes());
                this.httpHelper.post(this.context, getProfileUrl(), requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG, "Cannot fetch profile details from server");
                        AnaRestWrapper.this.logFailureResponse(response);
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            SharedPreferences.Editor ed = PreferenceManager
                                    .getDefaultSharedPreferences(AnaRestWrapper.this.context).edit();
                            if (jsonResponse.has("firstName")) {
                                ed.putString("firstName", jsonResponse.getString("firstName"));
                            }
                            if (jsonResponse.has("lastName")) {
                                ed.putString("lastName", jsonResponse.getString("lastName"));
                            }
                            if (jsonResponse.has("userId")) {
                                ed.putString("userId", jsonResponse.getString("userId"));
                            }
                            ed.commit();
                            Log.i(AnaRestWrapper.TAG, "Sucessfully retrieved the profile");
                        } catch (JSONException e) {
                            Log.e(AnaRestWrapper.TAG, "Cannot parse response from server " + e.getMessage());
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Get Profile request failed " + e);
            }
        }
    }

    /**
     * Uploads the deduplicated search words as gzip JSON; on success every search word row is
     * deleted, including words added after the request was built. Nothing is sent without a voc
     * id.
     */
    public void sendPredictionHints() {
        String prefVocId = AnaUtils.getVocId(this.context);
        if (!prefVocId.isEmpty()) {
            try {
                String url = getPredictionHintsUrl();
                JSONObject jsonHints = new JSONObject();
                jsonHints.put("version", AnaUtils.getBuildVersion());
                jsonHints.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonHints.put("vocId", prefVocId);
                jsonHints.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonHints.put("platform", "Android");
                jsonHints.put("accessToken", getAccessToken(this.context));
                jsonHints.put("searchTerms", getSearchWords());
                String serverState = AnaUtils.getServerState(this.context);
                jsonHints.put("serverState", serverState);
                byte[] gzipHints = gzip(jsonHints.toString());
                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(gzipHints);
                requestEntity.setContentEncoding("gzip");
                this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.e(AnaRestWrapper.TAG,
                                "Sending prediction hints to server failed code " + statusCode + " for request" + AnaRestWrapper.this
                                        .getPredictionHintsUrl());
                        AnaRestWrapper.this.logFailureResponse(response);
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        AnaRestWrapper.this.context.getContentResolver().delete(Uri.parse(AnaProviderContract.SEARCH_WORDS_URI.toString()), null, null);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Exception sending prediction hints to server" + e.getStackTrace());
            }
        }
    }

    /**
     * First step of registration: posts device and credential data to the lookup endpoint, stores
     * any returned server address and state through updateLookupState, then calls registerDevice.
     * registerDevice runs in every outcome: success, HTTP failure, parse error or failure to build
     * the request, so registration proceeds on the previously stored address when lookup fails.
     * The extra true argument is passed only by the two lookup calls.
     */
    protected void lookupUser(final Bundle data, final VocService.VocAysncResponseHandler handler) {
        try {
            JSONObject jsonRegister = new JSONObject();
            jsonRegister.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonRegister.put("platform", "Android");
            jsonRegister.put("deviceType", Build.MODEL);
            jsonRegister.put("userId", data.get("userId"));
            jsonRegister.put("password", data.get("password"));
            jsonRegister.put("mobileCountryCode", data.get("mobileCountryCode"));
            jsonRegister.put("mobileNetworkCode", data.get("mobileNetworkCode"));
            jsonRegister.put("version", AnaUtils.getBuildVersion());
            jsonRegister.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));

            // publicKey is sent only when non-empty; a non-String value in the bundle throws
            // ClassCastException, and the outer catch then calls registerDevice directly.
            String publicKey = (String)data.get("publicKey");
            if(publicKey != null &&!publicKey.isEmpty()){
                jsonRegister.put("publicKey", data.get("publicKey"));
            }
            RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(jsonRegister.toString().getBytes());
            final String url = getLookupUrl();

            this.httpHelper.post(this.context, url, entity, new AkaAsyncResponseHandler() {
                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response));
                        AnaRestWrapper.this.updateLookupState(jsonResponse);
                    } catch (Exception e) {
                        Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                    }

                    AnaRestWrapper.this.registerDevice(data, handler);
                }

                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Log.e(AnaRestWrapper.TAG, "Lookup failed with server " + url + " status " + statusCode);
                    AnaRestWrapper.this.logFailureResponse(response);
                    if (t != null) {
                        Log.e(AnaRestWrapper.TAG, "msg " + t.toString());
                    }
                    AnaRestWrapper.this.registerDevice(data, handler);
                }
            }, true);
        } catch (Exception e) {
            Log.e(TAG, "Cannot form lookup message");
            registerDevice(data, handler);
        }

    }

    /**
     * Performs the same lookup as lookupUser but without the password, followed in every outcome
     * by resetPassword for the bundle's userId, so the reset goes to whichever server address is
     * stored once lookup ends.
     */
    public void lookupThenResetPassword(final VocService.VocAysncResponseHandler handler, final Bundle data) {
        final String userId = data.getString("userId");
        try {
            JSONObject jsonRegister = new JSONObject();
            jsonRegister.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonRegister.put("platform", "Android");
            jsonRegister.put("deviceType", Build.MODEL);
            jsonRegister.put("userId", userId);
            jsonRegister.put("mobileCountryCode", data.get("mobileCountryCode"));
            jsonRegister.put("mobileNetworkCode", data.get("mobileNetworkCode"));
            jsonRegister.put("version", AnaUtils.getBuildVersion());
            jsonRegister.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(jsonRegister.toString().getBytes());
            final String url = getLookupUrl();
            this.httpHelper.post(this.context, url, entity, new AkaAsyncResponseHandler() {
                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response));
                        //store the server addr in shared prefs
                        AnaRestWrapper.this.updateLookupState(jsonResponse);
                    } catch (Exception e) {
                        Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                    }
                    AnaRestWrapper.this.resetPassword(handler, userId);
                }

                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Log.e(AnaRestWrapper.TAG, "Lookup failed with server " + url + " status " + statusCode);
                    if (t != null) {
                        Log.e(AnaRestWrapper.TAG, "msg " + t.toString());
                    }
                    AnaRestWrapper.this.logFailureResponse(response);
                    AnaRestWrapper.this.resetPassword(handler, userId);
                }
            }, true);
        } catch (Exception e) {
            resetPassword(handler, userId);
        }
    }

    /**
     * Stores server paths and timestamps for configuration, policy and manifest, inserts
     * subscribed segment rows, and maps the SDK type name to the sdk_ctx integer. Each section has
     * its own try, so a malformed section is skipped without affecting the others, and everything
     * put into the editor is committed once at the end.
     */
    private void storeSdkParameters(JSONObject sdkParameters) {
        Log.d(TAG, "SDK Params: " + sdkParameters);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        SharedPreferences.Editor ed = prefs.edit();

        if (sdkParameters.has("configuration")) {
            try {
                JSONObject configuration = sdkParameters.getJSONObject("configuration");
                // Paths are stored with no leading and one trailing slash so they can be appended
                // to getBaseUrl, e.g. "/config" becomes "config/". A missing path throws and skips
                // both path and timestamp.
                ed.putString("config_path", ensureTrailingSlash(stripLeadingSlash(configuration.getString("path"))));
                // A missing or non-numeric ts stores 0.
                long ts;
                if (configuration.has("ts")) {
                    try {
                        ts = configuration.getLong("ts");
                    } catch (Exception ex) {
                        ts = 0;
                    }
                } else {
                    ts = 0;
                }
                ed.putLong("config_ts", ts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sdkParameters.has("policy")) {
            try {
                JSONObject policy = sdkParameters.getJSONObject("policy");
                ed.putString("policy_path", ensureTrailingSlash(stripLeadingSlash(policy.getString("path"))));
                long ts;
                if (policy.has("ts")) {
                    try {
                        ts = policy.getLong("ts");
                    } catch (Exception ex) {
                        ts = 0;
                    }
                } else {
                    ts = 0;
                }
                ed.putLong("policy_ts", ts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (sdkParameters.has("manifest")) {
            try {
                JSONObject manifest = sdkParameters.getJSONObject("manifest");
                ed.putString("manifest_path", ensureTrailingSlash(stripLeadingSlash(manifest.getString("path"))));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // One ContentValues is reused and cleared after each segment object that has both names,
        // so no values leak into the next insert. Entries missing either name, or with an empty
        // one, are not inserted; a non-object entry throws and ends the loop.
        if (sdkParameters.has("segments")) {
            try {
                JSONArray array = sdkParameters.getJSONArray("segments");
                ContentValues cv = new ContentValues();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject data = array.getJSONObject(i);
                    if (data.has("lname") && data.has("sname")) {
                        String segmentName = data.getString("lname");
                        String segmentSName = data.getString("sname");
                        if (!TextUtils.isEmpty(segmentName) && !TextUtils.isEmpty(segmentSName)) {
                            long ts;
                            if (data.has("ts")) {
                                try {
                                    ts = data.getLong("ts");
                                } catch (Exception ex) {
                                    ts = 0;
                                }
                            } else {
                                ts = 0;
                            }
                            cv.put("sgmntlname", segmentName);
                            cv.put("sgmntsname", segmentSName);
                            cv.put("subscribed", 1);
                            cv.put("timestamp", ts);
                            this.context.getApplicationContext().getContentResolver().insert(
                                    Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                    cv);
                        }
                        cv.clear();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        if (sdkParameters.has("type")) {
            // 0 = app, 1 = PCD SDK, 2 = WebEx SDK, 3 = invalid
            int sdkContext = 3;
            // The finally block stores the value even after an exception, so a present type that
            // is empty or unrecognised stores 3.
            try {
                String type = sdkParameters.getString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equalsIgnoreCase("APP")) {
                        sdkContext = 0;
                    } else if (type.equalsIgnoreCase("PCD_SDK")) {
                        sdkContext = 1;
                    } else if (type.equalsIgnoreCase("WEBEX_SDK")) {
                        sdkContext = 2;
                    } else {
                        sdkContext = 3;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ed.putInt("sdk_ctx", sdkContext);
            }
        }

        ed.commit();
    }

    /**
     * Compresses the string's bytes in the platform default charset, UTF-8 on Android, into a
     * single gzip member. Closing the GZIPOutputStream before toByteArray is required, because
     * close writes the final deflate block and the gzip trailer; reading the buffer earlier would
     * give a truncated stream.
     */
    private static byte[] gzip(String s1) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(s1.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(s1.getBytes());
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    /**
     * Posts buildAuthBody to the AuthRefresh endpoint. On success the new tokens are stored and a
     * pending cache fill is started; on 401 registration data is cleared and an unregister
     * broadcast sent. Other failures are only logged, and callers that call this after a failed
     * request do not retry that request.
     */
    private void refreshToken() {
        try {
            JSONObject jsonAuthRefresh = buildAuthBody();
            RequestEntity requestEntity = new RequestEntity("application/json");
            requestEntity.setRequestBody(jsonAuthRefresh.toString().getBytes());
            this.httpHelper.post(this.context, getAuthRefreshUrl(), requestEntity, new AkaAsyncResponseHandler() {
                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Log.i(AnaRestWrapper.TAG, "refresh Token failed.");
                    AnaRestWrapper.this.logFailureResponse(response);
                    if (statusCode == 401) {
                        AnaRestWrapper.this.clearRegistrationData();
                        AnaRestWrapper.this.context.sendBroadcast(
                                AnaStatusHelper.createUnregisterIntent(AnaRestWrapper.this.context));
                    }
                }

                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response));
                        AnaRestWrapper.this.storeTokens(jsonResponse);
                        Log.d(AnaRestWrapper.TAG, "Refresh access success");
                        if (AnaCacheService.isPendingSync(AnaRestWrapper.this.context)) {
                            Intent cacheService = new Intent(AnaRestWrapper.this.context, AnaCacheService.class);
                            cacheService.setAction("com.akamai.anaina.NOTIFICATION_FILL_CACHE");
                            AnaRestWrapper.this.context.startService(cacheService);
                        }
                    } catch (Exception e) {
                        Log.e(AnaRestWrapper.TAG, "Error parsing refresh token response ", e);
                    }
                }
            });
        } catch (Exception e2) {
            Log.e(TAG, "Cannot perform refresh Token");
        }
    }

    /**
     * Second registration step: posts device, user and optional key, region and segment data to
     * Register. On success it stores the network preference, applies the configuration, fetches
     * the profile, starts cache initialisation, stores the registration id and reports 0; the
     * finally block then registers lifecycle listeners and initialises the feed manager whether or
     * not parsing succeeded. Failures report the HTTP code, or 1 for 0, with the server's Error
     * text or a default message.
     */
    private void registerDevice(final Bundle data, final VocService.VocAysncResponseHandler handler) {
        try {
            JSONObject jsonRegister = new JSONObject();
            jsonRegister.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonRegister.put("platform", "Android");
            jsonRegister.put("deviceType", Build.MODEL);
            jsonRegister.put("pushToken", data.get("pushToken"));
            jsonRegister.put("userId", data.get("userId"));
            jsonRegister.put("emailAddress", data.get("emailAddress"));
            jsonRegister.put("password", data.get("password"));
            jsonRegister.put("mobileCountryCode", data.get("mobileCountryCode"));
            jsonRegister.put("mobileNetworkCode", data.get("mobileNetworkCode"));
            jsonRegister.put("version", AnaUtils.getBuildVersion());
            jsonRegister.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            jsonRegister.put("serverState", serverState);
            jsonRegister.put("appId", this.context.getApplicationContext().getPackageName());
            String publicKey = (String)data.get("publicKey");
            if(publicKey != null && !publicKey.isEmpty()){
                jsonRegister.put("publicKey", publicKey);
            }
            String region = (String)data.get("region");
            if(region != null && !region.isEmpty()){
                jsonRegister.put("region", region);
            }

            // Empty segment names are dropped, and the key is left out when none remain.
            String[] segments = data.getStringArray("segments");
            if (segments != null && segments.length > 0) {
                JSONArray ja = new JSONArray();
                for (String segment : segments) {
                    if (!TextUtils.isEmpty(segment)) {
                        ja.put(segment);
                    }
                }
                if (ja.length() > 0) {
                    jsonRegister.put("segments", ja);
                }
            }
            RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(jsonRegister.toString().getBytes());
            final String pushToken = data.getString("pushToken");
            this.httpHelper.post(this.context, getRegisterUrl(), entity, new AkaAsyncResponseHandler() {
                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    Log.i(AnaRestWrapper.TAG, "Successfully registered with server");
                    try {
                        JSONObject jsonResponse = new JSONObject(new String(response));
                        if (jsonResponse.has("networkSelection")) {
                            AnaRestWrapper.this.storeNetworkPreference(jsonResponse.getString("networkSelection"));
                        }
                        AnaRestWrapper.this.applyConfiguration(jsonResponse);
                        AnaRestWrapper.this.fetchProfile();
                        Intent cacheService = new Intent(AnaRestWrapper.this.context, AnaCacheService.class);
                        cacheService.setAction("com.akamai.anaina.INIT_CACHE");
                        AnaRestWrapper.this.context.startService(cacheService);
                        // The literal push token "NA" stores the voc id from the reply as the
                        // registration id; any other token uses the overload without it.
                        if (pushToken.equals("NA")) {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(AnaRestWrapper.this.context, jsonResponse.getString("vocId"));
                        } else {
                            AnaGooglePlaySdkWrapper.getInstance().storeRegistrationId(AnaRestWrapper.this.context);
                        }

                        // On the two device kinds AnaUtils checks here, a repeating content
                        // scheduler alarm is set up.
                        if (AnaUtils.isChromeBook() || AnaUtils.isRunningOnTelevision(AnaRestWrapper.this.context)) {
                            AnaRestWrapper.this.scheduleContentScheduler();
                        }
                        Bundle bundle = new Bundle();
                        handler.send(0, bundle);
                    } catch (JSONException e) {
                        Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                        Bundle errorBundle = new Bundle();
                        errorBundle.putString("error_message", "Cannot parse response from server");
                        handler.send(1, errorBundle);
                    } finally {
                        VocAccelerator.getInstance().registerActivityLifecyleListener();
                        VocAccelerator.getInstance().initializeFeedManager();
                    }
                }

                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Log.e(AnaRestWrapper.TAG, "Registration failed with server " + statusCode + " for request" + AnaRestWrapper.this.getRegisterUrl());
                    String s = "Login error";
                    if (response != null) {
                        try {
                            String resp = new String(response, "UTF-8");
                            Log.e(AnaRestWrapper.TAG, "failure response: " + resp);
                            JSONObject jsonResponse = new JSONObject(resp);
                            s = jsonResponse.getString("Error");
                        } catch (Exception ey) {
                            Log.e(AnaRestWrapper.TAG, ey.toString());
                        }
                    }
                    // Status 0 is what success reports, so a zero HTTP status, as when no reply
                    // arrived, is turned into 1 to keep failures distinct.
                    int errorCode = statusCode == 0 ? 1 : statusCode;
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", s);
                    handler.send(errorCode, bundle);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Cannot form Registration message");
            Bundle bundle = new Bundle();
            bundle.putString("error_message", "Cannot form Registration message");
            handler.send(1, bundle);
        }
    }

    /**
     * Sets an sslError flag in default preferences when a failure was caused by an SSL exception.
     * SSLPeerUnverifiedException and SSLHandshakeException both extend SSLException, so any
     * SSLException subtype sets the flag. Static and synchronized, so it takes the same class lock
     * as getAccessToken and getRefreshToken.
     */
    private static synchronized void checkSslError(Throwable t, Context context) {
        if (t != null && (t instanceof SSLPeerUnverifiedException
                || t instanceof SSLHandshakeException || t instanceof SSLException)) {
            Log.e(TAG, "SSLhandshakeError on checkForSSLError() " + t);
            t.printStackTrace();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("sslError", true).commit();
        }
    }

    /**
     * Asks the server to unregister this device; with no stored voc id nothing is sent and the
     * handler is never called. On success local registration data is cleared, an unregister
     * broadcast is sent and 0 is reported. A failure to build the request is thrown as
     * VocServiceException with code 3 instead of being reported through the handler.
     */
    public void unregister(final VocService.VocAysncResponseHandler handler) {
        String vocId = AnaUtils.getVocId(this.context);
        if (!vocId.isEmpty()) {
            try {
                JSONObject jsonUnregister = new JSONObject();
                jsonUnregister.put("vocId", vocId);
                jsonUnregister.put("version", AnaUtils.getBuildVersion());
                jsonUnregister.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonUnregister.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonUnregister.put("platform", "Android");
                jsonUnregister.put("accessToken", getAccessToken(this.context));
                String serverState = AnaUtils.getServerState(this.context);
                jsonUnregister.put("serverState", serverState);
                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(jsonUnregister.toString().getBytes());
                this.httpHelper.post(this.context, getUnregisterUrl(), requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG, "Failed to Unregister message to server");
                        AnaRestWrapper.this.logFailureResponse(response);
                        // refreshToken runs once on every failure here: before the reply for
                        // other codes, and after it for auth failure codes.
                        if (!AnaRestWrapper.this.isAuthFailure(statusCode)) {
                            AnaRestWrapper.this.refreshToken();
                        }
                        Bundle bundle = new Bundle();
                        bundle.putString("error_message", "Failed to Unregister message to server");
                        handler.send(statusCode == 0 ? 1 : statusCode, bundle);
                        if (AnaRestWrapper.this.isAuthFailure(statusCode)) {
                            AnaRestWrapper.this.refreshToken();
                        }
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        Log.i(AnaRestWrapper.TAG, "Successfully send Unregister message to server");
                        AnaRestWrapper.this.clearRegistrationData();
                        AnaRestWrapper.this.context.sendBroadcast(
                                AnaStatusHelper.createUnregisterIntent(AnaRestWrapper.this.context));
                        Bundle bundle = new Bundle();
                        handler.send(0, bundle);
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Cannot form Unregister message");
                throw new VocServiceException(3, "Cannot form Unregister message");
            }
        }
    }

    /**
     * Sends only the names that differ from the stored ones, together with the stored userId; when
     * the reply's result is true the same comparison decides which names are saved locally. The
     * reply's result and message fields choose between code 0 and code 1 with the message; HTTP
     * failures report the status code with a fixed unreachable message.
     */
    public void updateProfile(final VocService.VocAysncResponseHandler handler, final String fName, final String lName) {
        String vocId = AnaUtils.getVocId(this.context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        if (!vocId.isEmpty()) {
            try {
                JSONObject jsonprofile = new JSONObject();
                jsonprofile.put("vocId", vocId);
                jsonprofile.put("version", AnaUtils.getBuildVersion());
                jsonprofile.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonprofile.put("deviceId", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonprofile.put("platform", "Android");
                jsonprofile.put("accessToken", getAccessToken(this.context));
                jsonprofile.put("userId", prefs.getString("userId", ""));
                // An unchanged name is left out of the request, e.g. with a stored first name "X",
                // passing "X" sends no firstName key.
                if (!prefs.getString("firstName", "").equals(fName)) {
                    jsonprofile.put("firstName", fName);
                }
                if (!prefs.getString("lastName", "").equals(lName)) {
                    jsonprofile.put("lastName", lName);
                }

                String serverState = AnaUtils.getServerState(this.context);
                jsonprofile.put("serverState", serverState);
                RequestEntity entity = new RequestEntity("application/json");
                entity.setRequestBody(jsonprofile.toString().getBytes());
                this.httpHelper.post(this.context, getProfileUpdateUrl(), entity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG, "Failed to change Profile");
                        AnaRestWrapper.this.logFailureResponse(response);
                        int returnStatus = statusCode == 0 ? 1 : statusCode;

                        Bundle bundle = new Bundle();
                        bundle.putString("error_message", "Host Unreachable. Please try again later");
                        handler.send(returnStatus, bundle);
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            boolean result = false;
                            String message = "";
                            Bundle bundle = new Bundle();
                            if (jsonResponse.has("result")) {
                                result = jsonResponse.getBoolean("result");
                            }
                            if (jsonResponse.has("message")) {
                                message = jsonResponse.getString("message");
                            }
                            if (result) {
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AnaRestWrapper.this.context);
                                SharedPreferences.Editor ed = prefs.edit();
                                if (!prefs.getString("firstName", "").equals(fName)) {
                                    ed.putString("firstName", fName);
                                }
                                if (!prefs.getString("lastName", "").equals(lName)) {
                                    ed.putString("lastName", lName);
                                }
                                ed.commit();
                                handler.send(0, bundle);
                            } else {
                                bundle.putString("error_message", message);
                                Log.i(AnaRestWrapper.TAG, "Failed to change Profile: " + message);
                                handler.send(1, bundle);
                            }
                        } catch (JSONException e) {
                            Log.e(AnaRestWrapper.TAG, "Cannot parse response from server " + e.getMessage());
                            Bundle errorBundle = new Bundle();
                            errorBundle.putString("error_message", "Cannot parse response from server");
                            handler.send(1, errorBundle);
                        }
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Change Profile request failed " + e);
            }
        }
    }

    /**
     * Posts the user id to the forgot-password endpoint; success reports 0 whatever the reply body
     * says, and failure reports the HTTP code, or 1 for 0. If building the request throws, only a
     * log line is written and the handler is not called.
     */
    private void resetPassword(final VocService.VocAysncResponseHandler handler, String username) {
        try {
            JSONObject jsonPwd = new JSONObject();
            jsonPwd.put("version", AnaUtils.getBuildVersion());
            jsonPwd.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonPwd.put("deviceId", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonPwd.put("platform", "Android");
            jsonPwd.put("userId", username);
            jsonPwd.put("deviceType", Build.MODEL);
            RequestEntity entity = new RequestEntity("application/json");
            entity.setRequestBody(jsonPwd.toString().getBytes());
            this.httpHelper.post(this.context, getForgotPasswordUrl(), entity, new AkaAsyncResponseHandler() {
                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Log.i(AnaRestWrapper.TAG, "Failed to reset Password");
                    AnaRestWrapper.this.logFailureResponse(response);
                    int returnStatus = statusCode == 0 ? 1 : statusCode;
                    Bundle bundle = new Bundle();
                    bundle.putString("error_message", "Host Unreachable. Please try again later");
                    handler.send(returnStatus, bundle);
                }

                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    Log.i(AnaRestWrapper.TAG, "Password reset successful");
                    Bundle bundle = new Bundle();
                    handler.send(0, bundle);
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Password reset request failed: " + e);
        }
    }

    /**
     * Probes the hello endpoint with a blocking request to classify the server certificate: a
     * completed exchange stores trustedCertificate, any SSL exception stores
     * selfSignedCertificate, and both set sslCertificateCheck. The reply's HTTP status is not
     * examined, only whether the exchange completed. Other exceptions keep the earlier
     * classification, which is rewritten unchanged at the end.
     */
    protected void validateSslCertificate(boolean lookup) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // Starts from the stored value, defaulting to trusted, so a non-SSL error leaves the
        // classification as it was.
        String sslCertificate = prefs.getString("sslCertificate", "trustedCertificate");
        try {
            HttpClient httpClient = AkaHttpSender.createDefaultHttpClient();
            String url;
            if (lookup) {
                url = getLookupUrl();
            } else {
                url = getBaseUrl();
            }
            String serverAddr = url + "Anaina/v0/HelloVoC";
            HttpPost httpPost = new HttpPost(serverAddr);
            JSONObject hellovoc = new JSONObject();
            hellovoc.put("version", AnaUtils.getBuildVersion());
            hellovoc.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            hellovoc.put("deviceId", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            hellovoc.put("platform", "Android");
            hellovoc.put("accessToken", getAccessToken(this.context));
            StringEntity stringEntity = new StringEntity(hellovoc.toString());
            httpPost.setEntity(stringEntity);
            httpPost.setHeader("Content-type", "application/json");
            String mcHeader = VocAccelerator.getInstance().getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                httpPost.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            httpClient.execute(httpPost);
            sslCertificate = "trustedCertificate";
            prefs.edit().putBoolean("sslCertificateCheck", true).commit();
            Log.i(TAG, "Certificate change from Self-Signed to Trusted");
        } catch (SSLPeerUnverifiedException e) {
            sslCertificate = "selfSignedCertificate";
            prefs.edit().putBoolean("sslCertificateCheck", true).commit();
            Log.i(TAG, "Certificate change from Trusted to Self Signed");
        } catch (SSLHandshakeException e) {
            sslCertificate = "selfSignedCertificate";
            prefs.edit().putBoolean("sslCertificateCheck", true).commit();
            Log.i(TAG, "Certificate change from Trusted to Self Signed");
        } catch (SSLException e) {
            sslCertificate = "selfSignedCertificate";
            prefs.edit().putBoolean("sslCertificateCheck", true).commit();
            Log.i(TAG, "Certificate change from Trusted to Self Signed");
        } catch (Exception ex) {
            Log.e(TAG, "Exception on validate SSL certificates");
            ex.printStackTrace();
        }
        prefs.edit().putString("sslCertificate", sslCertificate).commit();
    }

    /**
     * Sends an account token with its expiry to the server; a returned googleRefreshToken is
     * encrypted through AnaUtils before being stored in default preferences. Any failure, whatever
     * its status, triggers refreshToken. Nothing is sent without a voc id.
     */
    public void sendSocialAuthToken(final String accountName, final String authToken, final long expiryDate) {
        String vocId = AnaUtils.getVocId(this.context);
        if (!vocId.isEmpty()) {
            try {
                String url = getSocialAuthUrl();
                JSONObject jsonAuthToken = new JSONObject();
                jsonAuthToken.put("vocId", vocId);
                jsonAuthToken.put("version", AnaUtils.getBuildVersion());
                jsonAuthToken.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonAuthToken.put("accountName", accountName);
                jsonAuthToken.put("authToken", authToken);
                jsonAuthToken.put("expiryDate", expiryDate);
                jsonAuthToken.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonAuthToken.put("platform", "Android");
                jsonAuthToken.put("accessToken", getAccessToken(this.context));
                String serverState = AnaUtils.getServerState(this.context);
                jsonAuthToken.put("serverState", serverState);

                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(jsonAuthToken.toString().getBytes());
                this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG,
                                "Failed to send auth token to server " + statusCode + " for request " + AnaRestWrapper.this
                                        .getSocialAuthUrl());
                        AnaRestWrapper.this.logFailureResponse(response);
                        AnaRestWrapper.this.refreshToken();
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        Log.i(AnaRestWrapper.TAG, "Successfully send auth token to server for: " + accountName);
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            if (jsonResponse.has("googleRefreshToken")) {
                                String refreshToken = jsonResponse.getString("googleRefreshToken");
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AnaRestWrapper.this.context);
                                SharedPreferences.Editor ed = prefs.edit();
                                ed.putString("googleRefreshToken", AnaUtils.encryptString(refreshToken));
                                ed.commit();
                            }
                        } catch (Exception e) {
                            Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Cannot form SocialAuthToken message");
            }
        }
    }

    /**
     * Entry point for status uploads: when AnaUtils.tokenRefresh returns true, posts an auth
     * refresh first and then calls sendStatus in every outcome, namely success, HTTP failure,
     * parse error or failure to build the request, so the status is sent with whatever token is
     * then stored. Otherwise sendStatus runs at once.
     */
    protected void refreshAndSendStatus(final boolean isLowBatteryEvent,
                                        final boolean syncServerAndClient, final boolean urgentStatus) {
        if (AnaUtils.tokenRefresh(this.context)) {
            try {
                JSONObject jsonAuthRefresh = buildAuthBody();
                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(jsonAuthRefresh.toString().getBytes());
                this.httpHelper.post(this.context, getAuthRefreshUrl(), requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG, "refresh Token failed.");
                        AnaRestWrapper.this.logFailureResponse(response);
                        AnaRestWrapper.this.sendStatus(isLowBatteryEvent,
                                syncServerAndClient, urgentStatus);
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            AnaRestWrapper.this.storeTokens(jsonResponse);
                            Log.d(AnaRestWrapper.TAG, "Refresh access success");
                        } catch (Exception e) {
                            Log.e(AnaRestWrapper.TAG, "Error parsing refresh token response ", e);
                        } finally {
                            AnaRestWrapper.this.sendStatus(isLowBatteryEvent,
                                    syncServerAndClient, urgentStatus);
                        }
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Cannot perform refresh Token");
                sendStatus(isLowBatteryEvent,
                        syncServerAndClient, urgentStatus);
            }
        } else {
            sendStatus(isLowBatteryEvent,
                    syncServerAndClient, urgentStatus);
        }
    }

    /**
     * Acknowledges a completed purge with its type and ids; a null or empty list sends an empty
     * array. The reply is only logged. The raw list is cast to String elements, so a non-String
     * element throws ClassCastException, caught by the outer catch.
     */
    protected void sendPurgeStatus(String purgeType, ArrayList purgeIds) {
        String vocId = AnaUtils.getVocId(this.context);
        String url = this.getBaseUrl() + "Anaina/v0/PurgeAck";
        if (!vocId.isEmpty()) {
            try {
                JSONObject jsonPurge = new JSONObject();
                jsonPurge.put("vocId", vocId);
                jsonPurge.put("purgeType", purgeType);
                jsonPurge.put("deviceId",
                        Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonPurge.put("platform", "Android");
                jsonPurge.put("version", AnaUtils.getBuildVersion());
                jsonPurge.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonPurge.put("accessToken", getAccessToken(this.context));
                String serverState = AnaUtils.getServerState(this.context);
                jsonPurge.put("serverState", serverState);
                JSONArray ids = new JSONArray();
                if (purgeIds != null && purgeIds.size() > 0) {
                    for (String purgeId : (ArrayList<String>) purgeIds) {
                        ids.put(purgeId);
                    }
                }
                jsonPurge.put("purgeId", ids);

                RequestEntity requestEntity = new RequestEntity("application/json");
                requestEntity.setRequestBody(jsonPurge.toString().getBytes());
                this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        Log.i(AnaRestWrapper.TAG, "Failed to send purge status to server");
                        AnaRestWrapper.this.logFailureResponse(response);
                    }

                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        Log.i(AnaRestWrapper.TAG, "Successfully sent purge status to server");
                    }
                });

            } catch (Exception e) {
                Log.e(TAG, "Cannot form PurgeStatus message");
            }
        }

    }

    /**
     * Blocking POST for the provider list; returns the parsed array on a 200 reply and null on any
     * other status or exception, including a body that is not a JSON array.
     */
    protected JSONArray fetchProviderList() {
        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String providerListUrl = getBaseUrl() + "Anaina/v0/Provider-List";
        HttpPost method = new HttpPost(providerListUrl);
        String vocId = AnaUtils.getVocId(this.context);
        try {
            JSONObject jsonProvider = new JSONObject();
            jsonProvider.put("vocId", vocId);
            jsonProvider.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonProvider.put("platform", "Android");
            jsonProvider.put("version", AnaUtils.getBuildVersion());
            jsonProvider.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonProvider.put("accessToken", getAccessToken(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            jsonProvider.put("serverState", serverState);
            StringEntity stringEntity = new StringEntity(jsonProvider.toString(), "UTF8");
            method.setEntity(stringEntity);
            method.setHeader("Content-type", "application/json");
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            HttpResponse response = httpclient.execute(method);
            int respCode = response.getStatusLine().getStatusCode();
            if (respCode == 200) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputStr);
                return new JSONArray(stringBuilder.toString());
            } else {
                String respStr = readBody(response);
                Log.e(TAG, "getProviderList: " + respStr + ", respCode: " + respCode);
            }

        } catch (Exception e) {
            Log.e(TAG, "Exception provider list ", e);
        }
        return null;
    }

    /**
     * Blocking GET of a path appended directly after the base URL's slash, so urlStr should not
     * begin with one; policy_path as stored by storeSdkParameters has that form. Returns the
     * parsed array on 200 and null otherwise.
     */
    protected JSONArray fetchPolicy(String urlStr) {
        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String policyUrl = getBaseUrl() + urlStr;
        HttpGet method = new HttpGet(policyUrl);
        try {
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            HttpResponse response = httpclient.execute(method);
            StringBuilder stringBuilder = new StringBuilder();
            int respCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "getPolicy: status code: " + respCode);
            if (respCode == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputStr);

                return new JSONArray(stringBuilder.toString());
            } else {
                String respStr = readBody(response);
                Log.e(TAG, "getPolicy: " + respStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception get policy ", e);
        }
        return null;
    }

    /**
     * Blocking POST for the topic list; returns the topicList array from a 200 reply, or null when
     * the status is not 200, the key is missing or parsing fails.
     */
    protected JSONArray fetchTopicList() {
        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String topicListUrl = getBaseUrl() + "Anaina/v0/topic_list";
        HttpPost method = new HttpPost(topicListUrl);
        String vocId = AnaUtils.getVocId(this.context);
        JSONArray array = null;
        try {
            JSONObject jsonProvider = new JSONObject();
            jsonProvider.put("vocId", vocId);
            jsonProvider.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonProvider.put("platform", "Android");
            jsonProvider.put("version", AnaUtils.getBuildVersion());
            jsonProvider.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonProvider.put("accessToken", getAccessToken(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            jsonProvider.put("serverState", serverState);
            StringEntity stringEntity = new StringEntity(jsonProvider.toString(), "UTF8");
            method.setEntity(stringEntity);
            method.setHeader("Content-type", "application/json");
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            HttpResponse response = httpclient.execute(method);
            StringBuilder stringBuilder = new StringBuilder();
            if (response.getStatusLine().getStatusCode() == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputStr);

                JSONObject jsonResponse = new JSONObject(stringBuilder.toString());
                if (jsonResponse.get("topicList") != null) {
                    array = jsonResponse.getJSONArray("topicList");
                }
            }
            // Closes pooled connections that have expired; reached only when no exception
            // occurred.
            httpclient.getConnectionManager().closeExpiredConnections();
        } catch (Exception e) {
            Log.e(TAG, "Exception topic list ", e);
        }
        return array;
    }

    /**
     * Sends the ids of subscribed topics only when AnaUtils reports a topic subscription change
     * and at least one topic is subscribed. On success the change flag is cleared, so a failed
     * send is tried again on the next call; when every topic is unsubscribed nothing is sent and
     * the flag stays set.
     */
    protected void sendTopicStatus() {
        if (AnaUtils.isTopicSubscriptionchanged(this.context)) {
            String vocId = AnaUtils.getVocId(this.context);
            String url = this.getBaseUrl() + "Anaina/v0/topic_status";
            try {
                Cursor selectedTopics = this.context.getContentResolver()
                        .query(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()),
                                null,
                                "subscribed=1   ",
                                null,
                                null);
                JSONArray topics = new JSONArray();
                if (selectedTopics != null) {
                    selectedTopics.moveToFirst();
                    while (!selectedTopics.isAfterLast()) {
                        topics.put(selectedTopics.getString(selectedTopics.getColumnIndex("_id")));
                        selectedTopics.moveToNext();
                    }
                    selectedTopics.close();
                }
                if (topics.length() > 0) {
                    JSONObject json = new JSONObject();
                    json.put("vocId", vocId);
                    json.put("deviceId",
                            Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    json.put("platform", "Android");
                    json.put("selectedTopics", topics);
                    json.put("version", AnaUtils.getBuildVersion());
                    json.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                    json.put("accessToken", getAccessToken(this.context));
                    String serverState = AnaUtils.getServerState(this.context);
                    json.put("serverState", serverState);
                    RequestEntity requestEntity = new RequestEntity("application/json");
                    requestEntity.setRequestBody(json.toString().getBytes());
                    this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                        public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                            checkSslError(t, AnaRestWrapper.this.context);
                            Log.i(AnaRestWrapper.TAG, "Failed to send topic status to server");
                            AnaRestWrapper.this.logFailureResponse(response);
                        }

                        public void onSuccess(int statusCode, Map headers, byte[] response) {
                            Log.i(AnaRestWrapper.TAG, "Successfully sent topic status to server");
                            AnaUtils.setTopicSubscriptionchanged(AnaRestWrapper.this.context, false);
                        }
                    });
                }
            } catch (Exception e) {
                Log.e(TAG, "Cannot form PurgeStatus message");
            }

        }
    }

    /**
     * Uploads collected analytics only when a voc id exists and log_analytics is on. Session
     * length and carrier are added only when their switches are on; HTTP stats, user events and
     * log events are always included. Each collector fills its own id list, and on success exactly
     * those rows are deleted with an IN clause, so rows recorded during the upload remain for the
     * next one. A failure deletes nothing.
     */
    protected void sendAnalytics() {
        String vocId = AnaUtils.getVocId(this.context);
        boolean logAnalytics = VocAccelerator.getInstance()
                .getSecurePreferenceBoolean("log_analytics", false);
        Log.d(TAG, "capture analytics: " + logAnalytics);
        if (!vocId.isEmpty()) {
            try {
                if (logAnalytics) {
                    String url = getAnalyticsUploadUrl();
                    JSONObject json = new JSONObject();
                    json.put("version", AnaUtils.getBuildVersion());
                    json.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                    json.put("vocId", vocId);
                    json.put("deviceId",
                            Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                    json.put("platform", "Android");
                    json.put("accessToken", getAccessToken(this.context));
                    String serverState = AnaUtils.getServerState(this.context);
                    json.put("serverState", serverState);
                    json.put("deviceType", "Android " + android.os.Build.VERSION.RELEASE);
                    // Raw lists match the collectors' parameters; they end up holding Integer row
                    // ids.
                    List sessions = new ArrayList<Integer>();
                    boolean captureSessionLength = VocAccelerator.getInstance()
                            .getSecurePreferenceBoolean("store_session", false);
                    Log.d(TAG, "capture session length: " + captureSessionLength);
                    if (captureSessionLength) {
                        json.put("sessionLength", getSessionLength(sessions));
                    }
                    boolean getCarrier = VocAccelerator.getInstance()
                            .getSecurePreferenceBoolean("get_carrier", false);
                    Log.d(TAG, "get carrier info: " + getCarrier);
                    if (getCarrier) {
                        String carrier = AnaUtils.getCarrier(this.context);
                        if (!TextUtils.isEmpty(carrier)) {
                            json.put("carrier", carrier);
                        } else {
                            Log.e(TAG, "Unable to get carrier info.");
                        }
                    }

                    // The id lists are captured by the success handler, which runs later, so they
                    // must not be reused or cleared after posting.
                    List httpStatsList = new ArrayList<Integer>();
                    List userEventsList = new ArrayList<Integer>();
                    List logEventsList = new ArrayList<Integer>();
                    json.put("urlList", getHttpStats(httpStatsList));
                    json.put("userEvents", getUserEvents(userEventsList));
                    json.put("logEvents", getLogEvents(logEventsList));
                    byte[] gzipAnalytics = gzip(json.toString());
                    byte[] body = gzipAnalytics;
                    Log.d(TAG, "upload sz " + body.length);
                    RequestEntity requestEntity = new RequestEntity("application/json");
                    requestEntity.setRequestBody(body);
                    requestEntity.setContentEncoding("gzip");

                    this.httpHelper.post(this.context, url, requestEntity, new AkaAsyncResponseHandler() {
                        public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                            checkSslError(t, AnaRestWrapper.this.context);
                            String body = "";
                            try {
                                body = new String(response, "UTF-8");
                            } catch (Exception ex) {
                            }
                            Log.e(AnaRestWrapper.TAG, "Analytics upload failure " + statusCode + ", response: " + body);
                        }

                        public void onSuccess(int statusCode, Map headers, byte[] response) {
                            Log.d(AnaRestWrapper.TAG, "Clearing stats...");
                            try {
                                // Each table is deleted only when something was collected, because
                                // buildInClause returns an empty string for an empty list and an
                                // empty selection would not limit the delete to uploaded rows.
                                if (!sessions.isEmpty()) {
                                    String idString = AnaRestWrapper.this.buildInClause("_id", sessions);
                                    AnaRestWrapper.this.context.getContentResolver().delete(
                                            AnaProviderContract.ACTIVITY_SESSION_STATS_URI,
                                            idString, null);
                                }
                                if (!httpStatsList.isEmpty()) {
                                    String idString = AnaRestWrapper.this.buildInClause("_id", httpStatsList);
                                    AnaRestWrapper.this.context.getContentResolver().delete(
                                            AnaProviderContract.HTTP_CONSUMPTION_STATS_URI,
                                            idString, null);
                                }
                                if (!userEventsList.isEmpty()) {
                                    String idString = AnaRestWrapper.this.buildInClause("_id", userEventsList);
                                    AnaRestWrapper.this.context.getContentResolver().delete(
                                            AnaProviderContract.USER_EVENTS_URI,
                                            idString, null);
                                }
                                if (!logEventsList.isEmpty()) {
                                    String idString = AnaRestWrapper.this.buildInClause("_id", logEventsList);
                                    AnaRestWrapper.this.context.getContentResolver().delete(
                                            AnaProviderContract.EVENT_LOG_URI,
                                            idString, null);
                                }
                            } catch (Exception e) {
                                Log.e(AnaRestWrapper.TAG, "Unable to delete stats: " + e);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                Log.e(TAG, "Exception sending analytics to server" + e.getStackTrace());
            }

        }
    }

    /**
     * Blocking POST that writes the download manifest to downloadmanifest.json under the data
     * path, first copying any existing file to downloadmanifest.json.old. A gzip Content-Encoding
     * reply is decompressed. Returns true only after a 200 reply was written; any other status or
     * exception returns false. Lines are written without separators, which joins a multi-line JSON
     * body into one line without changing its content.
     */
    protected boolean fetchDownloadManifest() {
        boolean result = true;

        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String downloadManifestUrl = getBaseUrl() + "Anaina/v0/Download-Manifest";
        HttpPost method = new HttpPost(downloadManifestUrl);
        String vocId = AnaUtils.getVocId(this.context);

        try {
            JSONObject jsonDownloadManifest = new JSONObject();
            jsonDownloadManifest.put("vocId", vocId);
            jsonDownloadManifest.put("deviceId",
                    Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            jsonDownloadManifest.put("platform", "Android");
            jsonDownloadManifest.put("version", AnaUtils.getBuildVersion());
            jsonDownloadManifest.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            jsonDownloadManifest.put("accessToken", getAccessToken(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            jsonDownloadManifest.put("serverState", serverState);
            StringEntity stringEntity = new StringEntity(jsonDownloadManifest.toString(), "UTF8");
            method.setEntity(stringEntity);
            method.setHeader("Content-type", "application/json");
            method.addHeader("Accept-Encoding", "gzip");
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }

            HttpResponse response = httpclient.execute(method);
            int respCode = response.getStatusLine().getStatusCode();
            if (respCode == 200) {
                InputStream is = response.getEntity().getContent();
                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                String downloadManifestPath = VocUtils.getDataPath(context);

                File downloadManifestFile = new File(downloadManifestPath + "downloadmanifest.json");
                if (!downloadManifestFile.exists()) {
                    downloadManifestFile.createNewFile();
                } else {
                    File downloadManifestBackupFile = new File(downloadManifestPath + "downloadmanifest.json.old");
                    AnaUtils.copyFile(downloadManifestFile, downloadManifestBackupFile);
                }
                BufferedWriter manifestObject = new BufferedWriter(
                        new OutputStreamWriter(new FileOutputStream(downloadManifestFile)));
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        manifestObject.write(line);
                    }
                    manifestObject.flush();
                } finally {
                    try {
                        manifestObject.close();
                    } finally {
                        is.close();
                    }
                }
            } else {
                String respStr = readBody(response);
                Log.d(TAG, "getDownloadManifest: Status code: " + respCode + ", resp: " + respStr);
                result = false;
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception downloading manifest " + e.toString());
            result = false;
        }

        return result;
    }

    /**
     * Blocking GET of a path relative to the base URL; a 200 reply is passed to applyConfiguration
     * and true returned. applyConfiguration catches its own JSON errors, so a reply whose fields
     * fail to apply still returns true, while a body that is not a JSON object throws here and
     * returns false.
     */
    protected boolean fetchConfiguration(String urlStr) {
        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String url = getBaseUrl() + urlStr;
        HttpGet method = new HttpGet(url);
        try {
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            HttpResponse response = httpclient.execute(method);
            StringBuilder stringBuilder = new StringBuilder();
            int respCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "getConfiguration: status code: " + respCode);
            if (respCode == 200) {
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));
                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null)
                    stringBuilder.append(inputStr);

                applyConfiguration(new JSONObject(stringBuilder.toString()));
                return true;
            } else {
                String respStr = readBody(response);
                Log.e(TAG, "getConfig: " + respStr);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception get config ", e);

        }
        return false;
    }

    /**
     * Conditionally downloads one segment's manifest to <segmentSName>.json under the data path. A
     * non-empty localTimestamp is sent as If-Modified-Since, and a 304 reply counts as success and
     * leaves the file alone. A 2xx reply is written to a temporary file, the current file is
     * renamed to .json.old, and the temporary file then takes the current name, so a failed write
     * never replaces the existing manifest. A changed Last-Modified value is stored as the
     * segment's httpts for the next request.
     */
    protected boolean downloadManifest(String pathStr, String segmentSName, String localTimestamp) {
        boolean result = true;

        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String url = getBaseUrl() + pathStr + segmentSName;

        HttpGet method = new HttpGet(url);

        try {
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }
            if (!TextUtils.isEmpty(localTimestamp)) {
                method.setHeader("If-Modified-Since", localTimestamp);
            }

            HttpResponse response = httpclient.execute(method);
            int respCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "getDownloadManifest: Status code: " + respCode + ", sname: " + segmentSName);

            Header timestamp = null;
            if (respCode >= 200 && respCode < 300) {
                String downloadManifestPath = VocUtils.getDataPath(context);
                File oldDownloadManifestFile = new File(
                        downloadManifestPath + segmentSName + ".json");
                // Rejects a segment name that would resolve outside the data directory, such as
                // one containing "../", before any file is created.
                if (!isInsideDirectory(downloadManifestPath, oldDownloadManifestFile)) {
                    throw new IOException("Invalid segment name: " + segmentSName);
                }
                File downloadManifestFile = new File(
                        downloadManifestPath + "temp_" + System.currentTimeMillis());
                BufferedWriter manifestObject = new BufferedWriter(
                        new OutputStreamWriter(
                                new FileOutputStream(downloadManifestFile)));
                InputStream is = null;
                boolean written = false;
                try {
                    if (respCode == 200) {
                        HttpEntity entity = response.getEntity();
                        timestamp = response.getFirstHeader("Last-Modified"); //only for 200 resp
                        is = entity.getContent();
                        Header contentEncoding = response.getFirstHeader("Content-Encoding");
                        if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                            is = new GZIPInputStream(is);
                        }
                        BufferedReader in = new BufferedReader(new InputStreamReader(is));
                        String line;
                        while ((line = in.readLine()) != null) {
                            manifestObject.write(line);
                        }
                    } else {
                        //other 2xx responses store an empty manifest
                        manifestObject.write("[]");
                    }

                    manifestObject.flush();
                    // Set only after a successful flush; otherwise the finally block deletes the
                    // partial temporary file and the exception reaches the outer catch, so no
                    // rename happens.
                    written = true;
                } finally {
                    try {
                        manifestObject.close();
                    } finally {
                        if (!written) {
                            downloadManifestFile.delete();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                }

                // Renaming the current file away first frees its name for the temporary file.
                if (oldDownloadManifestFile.exists()) {
                    oldDownloadManifestFile.renameTo(
                            new File(downloadManifestPath + segmentSName + ".json.old"));
                }
                downloadManifestFile.renameTo(oldDownloadManifestFile);

            } else {
                //304 is a success
                if (respCode != 304) {
                    result = false;
                }
                // For 304 the Last-Modified header, if the server sends one, is still compared and
                // stored below.
                if (result) {
                    timestamp = response.getFirstHeader("Last-Modified");
                } else {
                    String respStr = readBody(response);
                    Log.e(TAG, "getDownloadManifest: " + respStr + ", sname: " + segmentSName);
                }
            }
            // httpts is updated only when the header differs from the value sent, ignoring case,
            // so an unchanged timestamp causes no database write; for a failed reply timestamp
            // stays null and nothing is written.
            if (timestamp != null && timestamp.getValue() != null && !timestamp.getValue().equalsIgnoreCase(localTimestamp)) {
                ContentValues cv = new ContentValues(1);
                cv.put("httpts", timestamp.getValue());
                this.context.getApplicationContext().
                        getContentResolver().
                        update(
                                Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                cv,
                                "sgmntsname=?",
                                new String[]{segmentSName});
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception downloading manifest: " + segmentSName, e);
            result = false;
        }

        return result;
    }

    /**
     * Blocking POST that sends the current segment list and reconciles local segment subscriptions
     * with the reply. Each segment in the reply is inserted as subscribed, taking the httpts of a
     * matching purgeMap entry so its conditional download can continue, and that entry is removed.
     * Entries left in purgeMap afterwards lose their subscription row and their .json and
     * .json.old manifest files. On 200 segments_not_send is cleared and true returned; otherwise
     * false.
     */
    protected boolean sendRegisterUpdate(String subSegmentsCommaSeparated, Map purgeMap) {
        HttpClient httpclient = AkaHttpSender.createHttpClient(this.context);
        String registerUpdateUrl = getBaseUrl() + "Anaina/v0/RegisterUpdate";
        HttpPost method = new HttpPost(registerUpdateUrl);
        String vocId = AnaUtils.getVocId(this.context);
        try {
            JSONObject jsonRegisterUpdate = new JSONObject();
            jsonRegisterUpdate.put("vocId", vocId);
            jsonRegisterUpdate.put("accessToken", getAccessToken(this.context));
            jsonRegisterUpdate.put("segments", splitToJsonArray(subSegmentsCommaSeparated));
            jsonRegisterUpdate.put("platform", "Android");
            jsonRegisterUpdate.put("version", AnaUtils.getBuildVersion());
            jsonRegisterUpdate.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            jsonRegisterUpdate.put("serverState", serverState);
            StringEntity stringEntity = new StringEntity(jsonRegisterUpdate.toString(), "UTF8");
            method.setEntity(stringEntity);
            method.setHeader("Content-type", "application/json");
            String mcHeader = VocAccelerator.getInstance().
                    getHeaderString(false);
            if (!TextUtils.isEmpty(mcHeader)) {
                method.setHeader("Akamai-Mobile-Connectivity", mcHeader);
            }

            HttpResponse response = httpclient.execute(method);
            int respCode = response.getStatusLine().getStatusCode();
            Log.d(TAG, "registerUpdate: " + respCode);
            if (respCode == 200) {
                StringBuilder stringBuilder = new StringBuilder();
                InputStream inputStream = response.getEntity().getContent();
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(inputStream));

                String inputStr;
                while ((inputStr = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputStr);
                }

                JSONObject jsonResponse = new JSONObject(stringBuilder.toString());
                if (jsonResponse.has("sdkParameters")) {
                    JSONObject sdkParameters = jsonResponse.getJSONObject("sdkParameters");
                    if (sdkParameters.has("segments")) {
                        try {
                            JSONArray array = sdkParameters.getJSONArray("segments");
                            ContentValues cv = new ContentValues();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject data = array.getJSONObject(i);
                                if (data.has("lname") && data.has("sname")) {
                                    String segmentName = data.getString("lname");
                                    String segmentSName = data.getString("sname");
                                    if (!TextUtils.isEmpty(segmentName) && !TextUtils.isEmpty(segmentSName)) {
                                        long ts = 0;
                                        if (data.has("ts")) {
                                            try {
                                                ts = data.getLong("ts");
                                            } catch (Exception ex) {
                                            }
                                        }
                                        cv.put("sgmntlname", segmentName);
                                        cv.put("sgmntsname", segmentSName);
                                        cv.put("subscribed", 1);
                                        cv.put("timestamp", ts);

                                        // purgeMap is keyed by long name and changed in place, so
                                        // the caller's map ends up holding only segments missing
                                        // from the reply.
                                        MetaDataDownloader.SegmentRecord record = (MetaDataDownloader.SegmentRecord) purgeMap.get(segmentName);
                                        if (record != null) {
                                            cv.put("httpts", record.httpTimestamp);
                                            purgeMap.remove(segmentName);
                                        } else {
                                            cv.put("httpts", "");
                                        }
                                        this.context.getApplicationContext().getContentResolver().
                                                insert(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                                        cv);
                                    }
                                    // Cleared after every entry that has both names, inserted or
                                    // not, so the next segment starts from empty values.
                                    cv.clear();


                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (!purgeMap.isEmpty()) {
                    String downloadManifestPath = VocUtils.getDataPath(context);
                    // A record whose file path resolves outside the data directory keeps its
                    // files, although its subscription row was already deleted.
                    for (Map.Entry<String, MetaDataDownloader.SegmentRecord> entry : ((Map<String, MetaDataDownloader.SegmentRecord>) purgeMap).entrySet()) {
                        this.context.getApplicationContext().getContentResolver().
                                delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                        "sgmntlname=?",
                                        new String[]{entry.getKey()});
                        File oldDownloadManifestFile = new File(
                                downloadManifestPath + entry.getValue().segmentName + ".json");
                        if (!isInsideDirectory(downloadManifestPath, oldDownloadManifestFile)) {
                            continue;
                        }
                        if (oldDownloadManifestFile.exists()) {
                            oldDownloadManifestFile.delete();
                        }
                        File oldDownloadManifestFileBackup = new File(
                                downloadManifestPath + entry.getValue().segmentName + ".json.old");
                        if (oldDownloadManifestFileBackup.exists()) {
                            oldDownloadManifestFileBackup.delete();
                        }

                    }
                }

                // Reached only on a 200 reply; the flag is removed through the application
                // context's default preferences.
                Context appContext = this.context.getApplicationContext();
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
                SharedPreferences.Editor ed = prefs.edit();
                ed.remove("segments_not_send");
                ed.commit();
                return true;

            } else {
                String respStr = readBody(response);
                Log.e(TAG, "registerUpdate: " + respStr);

            }
        } catch (Exception e) {
            Log.e(TAG, "Exception sending register update ", e);
        }
        return false;
    }

    /**
     * Posts to the hello endpoint and broadcasts CONNECTIVITY_SUCCESS or CONNECTIVITY_FAILURE;
     * every failure also requests new tokens.
     */
    public void connectivityTest() {
        try {
            JSONObject json = new JSONObject();
            json.put("version", AnaUtils.getBuildVersion());
            json.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
            json.put("deviceId", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
            json.put("platform", "Android");
            json.put("accessToken", getAccessToken(this.context));
            String serverState = AnaUtils.getServerState(this.context);
            json.put("serverState", serverState);
            RequestEntity requestEntity = new RequestEntity("application/json");
            requestEntity.setRequestBody(json.toString().getBytes());
            this.httpHelper.post(this.context, getHelloUrl(), requestEntity, new AkaAsyncResponseHandler() {
                public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                    checkSslError(t, AnaRestWrapper.this.context);
                    Intent intent = new Intent();
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setAction("com.akamai.anaina.CONNECTIVITY_FAILURE");
                    AnaRestWrapper.this.context.sendBroadcast(intent);
                    String respStr = "";
                    try {
                        // A null body makes the String constructor throw NullPointerException, and
                        // the empty catch then leaves respStr empty.
                        respStr = new String(response);
                    } catch (Exception ey) {
                    }
                    Log.i(AnaRestWrapper.TAG, "Connectivity test to server failed: " + statusCode + ", resp: " + respStr);
                    AnaRestWrapper.this.refreshToken();
                }

                public void onSuccess(int statusCode, Map headers, byte[] response) {
                    Intent intent = new Intent();
                    intent.addCategory("android.intent.category.DEFAULT");
                    intent.setAction("com.akamai.anaina.CONNECTIVITY_SUCCESS");
                    Log.i(AnaRestWrapper.TAG, "Connectivity test to server successful");
                    AnaRestWrapper.this.context.sendBroadcast(intent);
                }
            });

        } catch (Exception e) {
            Log.e(TAG, "Cannot perform connectivity test");
        }
    }

    /**
     * Sends the old and new passwords with the stored userId; a true result clears
     * passwordMustChange if set and reports 0, a false result reports 1 with the server message.
     * HTTP failures report the status code, or 1 for 0. With no voc id nothing is sent and the
     * handler is not called.
     */
    public void changePassword(final VocService.VocAysncResponseHandler handler, String oldPassword, String newPassword) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        String vocId = AnaUtils.getVocId(this.context);
        if (!vocId.isEmpty()) {
            try {
                JSONObject jsonChangePassword = new JSONObject();
                jsonChangePassword.put("vocId", vocId);
                jsonChangePassword.put("version", AnaUtils.getBuildVersion());
                jsonChangePassword.put("hostAppVersion", AnaUtils.getHostAppVersion(this.context));
                jsonChangePassword.put("deviceId", Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID));
                jsonChangePassword.put("platform", "Android");
                jsonChangePassword.put("oldPassword", oldPassword);
                jsonChangePassword.put("newPassword", newPassword);
                jsonChangePassword.put("accessToken", getAccessToken(this.context));
                jsonChangePassword.put("userId", prefs.getString("userId", ""));
                String serverState = AnaUtils.getServerState(this.context);
                jsonChangePassword.put("serverState", serverState);
                RequestEntity entity = new RequestEntity("application/json");
                entity.setRequestBody(jsonChangePassword.toString().getBytes());
                this.httpHelper.post(this.context, getChangePasswordUrl(), entity, new AkaAsyncResponseHandler() {
                    public void onSuccess(int statusCode, Map headers, byte[] response) {
                        try {
                            JSONObject jsonResponse = new JSONObject(new String(response));
                            boolean result = false;
                            String message = "";
                            Bundle bundle = new Bundle();
                            if (jsonResponse.has("result")) {
                                result = jsonResponse.getBoolean("result");
                            }
                            if (jsonResponse.has("message")) {
                                message = jsonResponse.getString("message");
                            }
                            if (result) {
                                Log.i(AnaRestWrapper.TAG, "Successfully changed the password ");
                                boolean passwordMustChange = prefs.getBoolean("passwordMustChange", false);
                                if (passwordMustChange) {
                                    prefs.edit().putBoolean("passwordMustChange", false).commit();
                                }
                                handler.send(0, bundle);
                            } else {
                                bundle.putString("error_message", message);
                                Log.i(AnaRestWrapper.TAG, "Failed to change Password: " + message);
                                handler.send(1, bundle);
                            }
                        } catch (JSONException e) {
                            Log.e(AnaRestWrapper.TAG, "Cannot parse response from server");
                            Bundle errorBundle = new Bundle();
                            errorBundle.putString("error_message", "Cannot parse response from server");
                            handler.send(1, errorBundle);
                        }
                    }

                    public void onFailure(int statusCode, Map headers, byte[] response, Throwable t) {
                        checkSslError(t, AnaRestWrapper.this.context);
                        Log.i(AnaRestWrapper.TAG, "Failed to change Password");
                        AnaRestWrapper.this.logFailureResponse(response);

                        int returnStatus = statusCode == 0 ? 1 : statusCode;

                        Bundle bundle = new Bundle();
                        bundle.putString("error_message", "Host Unreachable. Please try again later.");
                        handler.send(returnStatus, bundle);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "Password change request failed: " + e);
            }
        }
    }

    /**
     * Removes each of the ten switches applyCapabilities writes to EncryptedPreferences, then
     * unregisters the lifecycle listener and clears VocAccelerator's capabilities. Tuning values
     * in default preferences, such as the congestion and multipath settings, are left in place.
     */
    private void clearStoredCapabilities() {
        EncryptedPreferences eprefs = new EncryptedPreferences(context);
        try {
            eprefs.remove("use_built_in_hls_player");
            eprefs.remove("congestion_control");
            eprefs.remove("enable_web_acceleration");
            eprefs.remove("log_analytics");
            eprefs.remove("ignore_query");
            eprefs.remove("get_location");
            eprefs.remove("get_carrier");
            eprefs.remove("store_session");
            eprefs.remove("use_cache");
            eprefs.remove("use_multipath");
            VocAccelerator.getInstance().unregisterActivityLifecyleListener();
            VocAccelerator.getInstance().clearCapabilities();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the categorySortOrder JSON array from the theme preferences file and maps each
     * lowercased name to its 1-based position, e.g. ["News","Sports"] gives news=1, sports=2; a
     * later duplicate overrides the earlier position. Returns null when the value is absent, an
     * empty array or unparsable.
     */
    private Map<String, Integer> getCategorySortOrder() {
        SharedPreferences prefs = this.context.getSharedPreferences("themeSharedPrefs", Context.MODE_PRIVATE);
        String jsonString = prefs.getString("categorySortOrder", "");
        try {
            if (!jsonString.isEmpty()) {
                JSONArray flowCategoryArray = new JSONArray(jsonString);
                if (flowCategoryArray.length() > 0) {
                    Map<String, Integer> orders = new HashMap<>();
                    for (int i = 0; i < flowCategoryArray.length(); i++) {
                        String category = flowCategoryArray.getString(i).toLowerCase();
                        orders.put(category, i + 1);
                    }
                    return orders;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Takes serverdomainname and the serverState object, as JSON text, from a lookup reply and
     * passes them to storeServerAddress, which skips empty values. A serverState that is not an
     * object throws before that call, so neither address nor state is stored.
     */
    private void updateLookupState(JSONObject jsonResponse) {
        String serverAddr = "";
        String serverState = "";
        try {
            if (jsonResponse.has("serverdomainname")) {
                serverAddr = jsonResponse.getString("serverdomainname");
                Log.d(TAG, "Domain Lookup success " + serverAddr);
            }
            if (jsonResponse.has("serverState")) {
                JSONObject lookupServerState = jsonResponse.getJSONObject("serverState");
                serverState = lookupServerState.toString();
            }
            storeServerAddress(serverAddr, serverState);
        } catch (JSONException e) {
            Log.d(TAG, " updateLookupState ", e);
        }
    }

    /**
     * Sets a repeating RTC alarm that broadcasts the content scheduler action every two hours,
     * 60*60*1000*2 = 7,200,000 ms, first firing two hours from now. Request code 1 with
     * FLAG_UPDATE_CURRENT reuses the same PendingIntent, so a second call replaces the alarm
     * instead of adding another. RTC alarms do not wake a sleeping device.
     */
    private void scheduleContentScheduler() {
        AlarmManager alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this.context, 1,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.setRepeating(AlarmManager.RTC,
                System.currentTimeMillis() + 60 * 60 * 1000 * 2,
                60 * 60 * 1000 * 2,
                alarmIntent);
    }

    /**
     * Resets local state after unregistering or a server rejection: blanks the registration id,
     * removes stored capabilities, resets whichever quota scheme is active, blanks the plain
     * access_token and refresh_token keys, resets server edit mode and state, drops pending cache
     * move data, segment subscriptions and segment timestamps, then asks the cache service to
     * clear the cache.
     */
    private void clearRegistrationData() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);

        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("registration_id", "");
        clearStoredCapabilities();
        // The quota scheme is read before the commit, so the reset matches the scheme
        // applyConfiguration last stored.
        boolean useNewQuota = prefs.getBoolean("use_new_quota_values", false);
        if (useNewQuota) {
            ed.putLong("daily_wifi_quota", 0);
            ed.putLong("daily_quota_usage_wifi", 0);
            ed.putLong("daily_cellular_quota", 0);
            ed.putLong("daily_quota_usage_cellular", 0);
        } else {
            ed.putString("daily_quota_type", "");
            ed.putLong("daily_download_quota", 0);
            ed.putLong("daily_quota_usage", 0);
        }
        ed.putLong("daily_quota_ts", 0);

        // An empty server_edit lets the next lookup replace the server address again.
        ed.putString("server_edit", "");
        ed.putString("access_token", "");
        ed.putString("refresh_token", "");
        ed.putLong("token_expiry", 0);
        ed.putString("server_state", "");

        ed.putBoolean("cache_move_pending", false);
        ed.putString("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION", "");
        ed.putString("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION", "");

        // Deletes every segment subscription row; storeSdkParameters and sendRegisterUpdate insert
        // them again when a later reply lists segments.
        this.context.getContentResolver().
                delete(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                        null, null);

        ed.remove("config_ts");
        ed.remove("policy_ts");
        ed.remove("segments_not_send");
        ed.commit();

        // clear cache
        Intent clearCacheIntent = new Intent(this.context, AnaCacheService.class);
        clearCacheIntent.setAction("com.akamai.anaina.CLEAR_CACHE");
        this.context.startService(clearCacheIntent);
    }

}
