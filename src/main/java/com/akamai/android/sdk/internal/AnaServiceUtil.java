/*
 * Static helpers the SDK calls for feed storage and account actions. The feed helpers read
 * categories and feed rows through the content resolver, delete media files for a feed and every
 * child feed it references, purge rows for global, identifier or provider purges, and check
 * category subscriptions. The account and status helpers create a new AnaRestWrapper for each call
 * to send password, profile, unregister, social token and connectivity requests. They also store
 * access and consumption times in the default shared preferences.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocRegistrationInfo;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedCategory;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;

/**
 * This class holds internal methods exposed to the SDK users.
 */
public class AnaServiceUtil {

    /**
     * Walks the cursor from the first row to past the last, building one AnaFeedCategory per row.
     * An empty table gives an empty list. The cursor is closed only after the loop.
     */
    static ArrayList getFeedCategories(Context context) {

        Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString()), null, null, null, null);
        cursor.moveToFirst();
        ArrayList result = new ArrayList();
        while (!cursor.isAfterLast()) {
            AnaFeedCategory category = new AnaFeedCategory(cursor);
            result.add(category);
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * Breadth-first deletion starting from feed. Each dequeued item has its thumbnail and media
     * files removed, and the ids in its comma-separated child id string are looked up and queued.
     * results doubles as the visited set, so an id already processed does not queue its children
     * again. That stops cycles such as A listing B and B listing A. The returned set holds every
     * id reached, and reason is passed through to the rating stats.
     */
    private static Set deleteFeedFilesAndCollectIds(AnaFeedItem feed, int reason, Context context) {
        Set results = new HashSet();
        String videoDir;
        String scratchDir;
        String parentsId;
        String[] parentsIds;

        Queue<AnaFeedItem> toDelete = new LinkedList<>();
        toDelete.add(feed);
        videoDir = VocUtils.getMediaPath(context.getApplicationContext());
        while(!toDelete.isEmpty()){
            AnaFeedItem feedToDelete = toDelete.remove();
            try {
                File ff = new File(videoDir + feedToDelete.getThumbFileName());
                if (ff.exists()) {
                    // The file is first renamed to its path with the current millisecond time
                    // appended, then the renamed file is deleted, so the original name is freed
                    // before the deletion.
                    scratchDir = ff.getAbsolutePath() + System.currentTimeMillis();
                    File rr = new File(scratchDir);
                    ff.renameTo(rr);
                    rr.delete();
                }
                // For type m3u8, every file in the media directory whose name contains the video
                // file name is removed. For example, the name "abc" matches both "abc.m3u8" and
                // "abc_1.ts".
                if (feedToDelete.getType().equals("m3u8")) {
                    File vdodir = new File(videoDir);
                    if (vdodir.exists()) {
                        File[] vfiles = vdodir.listFiles();
                        for (File vf : vfiles) {
                            if (vf.getName().contains(feedToDelete.getVideoFileName())) {
                                String nn = vf.getAbsolutePath() + System.currentTimeMillis();
                                File ra = new File(nn);
                                vf.renameTo(ra);
                                ra.delete();
                            }
                        }
                    }
                } else {

                    File ffv = new File(videoDir + feedToDelete.getVideoFileName());
                    if (ffv.exists()) {
                        scratchDir = ffv.getAbsolutePath() + System.currentTimeMillis();
                        File rr = new File(scratchDir);
                        ffv.renameTo(rr);
                        rr.delete();
                    }
                }
                // Rating stats are skipped when the SDK context value is 2. Otherwise they are
                // updated for each dequeued item, before the visited check.
                if (AnaUtils.getSDKContext(context) != 2) {
                    AnaFeedController.updateRatingStats(context, feedToDelete.getId(), reason, feedToDelete.getPreference());
                }
                if (!results.contains(feedToDelete.getId())) {
                    results.add(feedToDelete.getId());

                    if (!TextUtils.isEmpty(feedToDelete.getChildId())) {
                        parentsId = feedToDelete.getChildId();
                        parentsIds = parentsId.split(",");
                        for (String child : parentsIds) {
                            AnaFeedItem rem = AnaFeedController.getAnaFeedItem(context.getApplicationContext(), child);
                            if(rem != null) {
                                toDelete.add(rem);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one item is logged and the loop moves on to the next queued item.
                // Children of that item not yet queued are not reached through it.
                Log.e("ACUtil", "Cannot delete feed id: " + feedToDelete.getId() + ", reason: " + e);
            }

        }
        return results;
    }

    /**
     * Method to delete the media files associated with the given feed item. Entry from feeds table is
     * not deleted
     * @param feed - Feed item for which the files need to be deleted
     * @param context - Application context
     * @return set of ids of the deleted feed items
     */
    static Set deleteFeedFiles(AnaFeedItem feed, Context context) {
        // Passes eviction reason 1 to the rating stats for each deleted item.
        return deleteFeedFilesAndCollectIds(feed, 1, context);
    }

    static void insertRatingStats(Context context, String feedId, int evictionReason, int rating) {
        ContentValues values = new ContentValues();
        values.put("_id", feedId);
        // Both branches store evictionReason, since the else branch runs only when it is 0.
        if (evictionReason != 0) {
            values.put("evictioninfo", evictionReason);

        } else {
            values.put("evictioninfo", 0);
        }
        values.put("userrating", rating);

        context.getContentResolver().insert(AnaProviderContract.RATING_STATS_URI, values);
    }

    /**
     * Helper method to purge the feeds
     * @param type - purge type
     * @param idList - id parameter list
     * @param postPurgeStatus - flag to indicate if the status need to be posted to server
     * @param context - Application context
     */
    static void handlePurge(String type, ArrayList idList, boolean postPurgeStatus, Context context) {
        AnaRestWrapper service = new AnaRestWrapper(context.getApplicationContext());
        // A global purge wipes all local feed data and blanks the stored registration id. It then
        // reports the purge to the server whatever postPurgeStatus is, and broadcasts an
        // unregister intent.
        if (type.equals("globalPurge")) {
            clearLocalFeedData(context);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("registration_id", "");
            editor.commit();
            service.sendPurgeStatus(type, idList);
            context.getApplicationContext().sendBroadcast(AnaStatusHelper.createUnregisterIntent(context.getApplicationContext()));
        } else if (idList != null && idList.size() > 0) {
            String whereClause = "";

            // Only identifierPurge and providerPurge build a selection clause. Any other type
            // leaves the clause empty, so no rows are touched, though the status can still be
            // posted.
            if (type.equals("identifierPurge")) {
                whereClause = AnaProviderContract.getIdSelectionClause(idList);
            } else if (type.equals("providerPurge")) {
                whereClause = AnaProviderContract.getProviderSelectionClause(idList);
            }
            if (!whereClause.isEmpty()) {

                Set deleted = new HashSet();
                Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
                        null, whereClause, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        while (!cursor.isAfterLast()) {
                            AnaFeedItem anaFeed = new AnaFeedItem(cursor);
                            // Reason 3 marks purge deletions. The ids of child feeds removed along
                            // the way are collected as well, so their rows are deleted too.
                            Set deletedIds = deleteFeedFilesAndCollectIds(anaFeed, 3, context);
                            for( Object feedId : deletedIds) {
                                deleted.add(feedId);
                            }
                            cursor.moveToNext();
                        }
                    }
                    cursor.close();
                }
                // Rows are deleted by the collected ids rather than by the original clause, so
                // child feeds outside the purge selection go as well. The accelerator is told of
                // the deleted ids before the rows are removed.
                if(deleted.size() > 0) {
                    whereClause = AnaProviderContract.getIdSelectionClause(deleted);
                    if(!whereClause.isEmpty()) {
                        VocAccelerator.getInstance().onDelete(deleted);
                        context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS, whereClause, null);
                    }
                }
            }
            if (postPurgeStatus) {
                service.sendPurgeStatus(type, idList);
            }
        }
    }

    /**
     * Helper method to check if the feed being tested is subscribed or not
     * @param mySubCatList - List of categories
     * @param curFeed - Current Feed item
     * @return flag indicating subscribed or not
     */
    static boolean matchesSubscribedCategory(ArrayList mySubCatList, AnaFeedItem curFeed) {
        // A feed without a category always counts as subscribed. Otherwise it matches when its
        // category string contains the id of any subscribed category as a substring; for example,
        // "news,sports" matches a subscribed "sports". An empty list gives false.
        boolean result = true;
        if (!TextUtils.isEmpty(curFeed.getCategory())) {
            result = false;
            for (Object entry : mySubCatList) {
                AnaFeedCategory category = (AnaFeedCategory) entry;
                if ((curFeed.getCategory().indexOf(category.getId()) > -1)) {
                    if (category.isSubscriptionStatus()) {
                        result = true;
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Utility method to remove the local feed items data. Database, json files, and media files
     * will all be deleted as part of this request
     * @param context - Application context
     */
    static void clearLocalFeedData(Context context) {
        context = context.getApplicationContext();
        String videoDir = VocUtils.getMediaPath(context);
        String feedDir = VocUtils.getDataPath(context);
        File ddir = new File(videoDir);
        // Deletes every entry directly inside the media directory. There is no recursion, and
        // File.delete leaves a non-empty subdirectory in place.
        if (ddir.exists()) {
            File files[] = ddir.listFiles();
            if (files != null) {
                for (File curF : files) {
                    curF.delete();
                }
            }
        }
        ddir = new File(feedDir);
        if (ddir.exists()) {
            File files[] = ddir.listFiles();
            if (files != null) {

                // In the data directory, only names ending in .json or .json.old are removed, such
                // as feeds.json and feeds.json.old. Other files stay.
                for (File curF : files) {
                    if (curF.getName().endsWith(".json")) {
                        curF.delete();
                    }
                    if (curF.getName().endsWith(".json.old")) {
                        curF.delete();
                    }
                }
            }
        }
        // A null selection removes every feed row.
        context.getContentResolver().delete(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),null, null);
        // Delete entries from the feed_tag table
        String whereClause = "type=4";
        context.getContentResolver().delete(Uri.parse(AnaProviderContract.FEED_TAGS_URI.toString()), whereClause, null);
    }

    public static Bundle bundleRegistration(VocRegistrationInfo info) {
        Bundle params = new Bundle();
        params.putString("userId", info.getUserId());
        // Both userId and emailAddress are filled from getUserId, so the email key repeats the
        // user id.
        params.putString("emailAddress", info.getUserId());
        params.putString("password", info.getPassword());
        params.putString("publicKey", info.getLicenseKey());
        params.putString("region", info.getRegion());
        params.putStringArray("segments", info.getSegments());

        return params;
    }

    public static void changePassword(Context context, VocService.VocAysncResponseHandler handler,
                                      String oldPassword, String newPassword) {

        AnaRestWrapper service = new AnaRestWrapper(context);
        service.changePassword(handler, oldPassword, newPassword);
    }

    /**
     * Update the User Profile.
     *
     * @param context     Application context
     * @param handler     Callback with result of the Update request.
     * @param profileKey  Profile key to be set.
     * @param profileData Profile value to be set.
     */
    public static void changeProfile(Context context, VocService.VocAysncResponseHandler handler, String profileKey, String profileData) {
        AnaRestWrapper service = new AnaRestWrapper(context);
        service.updateProfile(handler, profileKey, profileData);
    }

    /**
     * Records the current UTC time in milliseconds under feed_consumption_ts. apply writes
     * asynchronously.
     */
    public static void consumptionReported(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("feed_consumption_ts", AnaUtils.getCurrentUTCTimeInMillis());
        editor.apply();
    }

    /**
     * Builds the URL with AkaURLStreamHandler and opens it through VocAccelerator. The connection
     * is marked for foreground caching before its stream is requested.
     */
    public static InputStream getInputStream(String url) throws IOException {
        URL urlobj = new URL(null, url, new AkaURLStreamHandler());
        AkaURLConnection  conn = VocAccelerator.getInstance().openAkaUrlConnection(urlobj, true);
        conn.setShouldForegroundCache(true);
        return conn.getInputStream();
    }

    public static AnaNetworkQualityStatus getNetworkQuality(Context context){
        return CongestionDetector.getInstance(context).getNetworkQualityStatus();
    }

    public static void resetPassword(Context context, VocService.VocAysncResponseHandler handler,
                                     final String userId,final String mcc,final String mnc) {

        // Packs the mobile country code, mobile network code and user id into one Bundle for a
        // lookup-then-reset request.
        Bundle params = new Bundle();
        params.putString("mobileCountryCode", mcc);
        params.putString("mobileNetworkCode", mnc);
        params.putString("userId", userId);

        AnaRestWrapper service = new AnaRestWrapper(context);
        service.lookupThenResetPassword(handler, params);
    }

    /**
     * Update the last media access time stamp.
     *
     * @param context Application context
     */
    public static void resourceUpdate(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("feed_access_ts", AnaUtils.getCurrentUTCTimeInMillis());
        editor.apply();
    }

    /**
     * Starts detection on the same per-context CongestionDetector that getNetworkQuality reads
     * from.
     */
    public static void startNQDetection(Context parentContext) {
        CongestionDetector.getInstance(parentContext).startDetection();
    }

    public static void testConnectivity(Context context) {
        AnaRestWrapper service = new AnaRestWrapper(context);
        service.connectivityTest();
    }

    public static void unregister(Context context, VocService.VocAysncResponseHandler handler) {
        AnaRestWrapper service = new AnaRestWrapper(context);
        service.unregister(handler);

    }


    /**
     * Update the social auth token on the server.
     * @param context - Application context
     * @param provider - Social provider identifier
     * @param token - Social auth token
     * @param userId - User id associated with the token
     */
    public static void updateSocialConnections(Context context, String provider, String token, long userId) {
        new AnaRestWrapper(context).sendSocialAuthToken(provider, token, userId);
    }
}
