/*
 * Synchronises content-source, topic, policy, config and segment-manifest metadata from the server
 * into the app's content provider, then hands off to FeedContentParser. updateMetaData drives each
 * run. A full sync rebuilds the source table from the fetched provider list, saving each entry and
 * then deleting the sources not seen. An incremental sync first retries any pending segment
 * registration, then refetches config, policy and the per-segment manifests whose
 * push-notification timestamps are newer than the stored ones. seenSources is shared state, so
 * every saveContentSource call must finish before removeStaleSources runs.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocServiceResult;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that implements a metadata downloader.
 *
 */
class MetaDataDownloader {

    private final AnaRestWrapper configReader;
    private Context context;

    private AnaDownloadPolicyManager downloadPolicy;

    MetaDataDownloader(Context context) {
        this.context = context;
        downloadPolicy = new AnaDownloadPolicyManager(context);
        configReader = new AnaRestWrapper(this.context);
    }

    /**
     * Names of the providers handled by saveContentSource; removeStaleSources deletes any stored
     * source absent from it. Nothing in this class clears it, so names from earlier full syncs on
     * the same instance stay in it.
     */
    private Set seenSources = new HashSet();

    /**
     * Returns the inserted row's Uri only for a new source. An existing source yields null after
     * at most updating description and language, and any exception, including one from a null
     * providerObj, is logged and also yields null. A name is added to seenSources only if no
     * exception came first.
     */
    private Uri saveContentSource(JSONObject providerObj, HashMap sourceMap) {
        Uri newSource = null;

        try {
            String id = providerObj.getString("name");

            String signInRequired = "";
            String signInURL = "";
            if (sourceMap.containsKey(id)) {
                // check for any updates
                ContentValues updateCV = new ContentValues();
                AnaContentSource src = (AnaContentSource) sourceMap.get(id);

                // equalsIgnoreCase means a change in letter case alone is not written back.
                if (providerObj.has("description") && !providerObj.getString("description").equalsIgnoreCase(src.getDescription())) {
                    updateCV.put("description", providerObj.getString("description"));
                }
                if (providerObj.has("language") && !providerObj.getString("language").equalsIgnoreCase(src.getLanguage())) {
                    updateCV.put("language", providerObj.getString("language"));
                }

                if (updateCV.size() > 0) {
                    // The row is addressed by appending the provider name, which is also stored as
                    // _id, to the sources URI.
                    Uri updateUri = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + id);

                    context.getContentResolver().update(updateUri,
                            updateCV, null, null);
                }
            } else {
                // doesn't exist case
                ContentValues cv = new ContentValues();

                if (providerObj.has("signInURL"))
                    signInURL = providerObj.getString("signInURL");
                if (providerObj.has("signInRequired"))
                    signInRequired = providerObj.getString("signInRequired");

                // name, contentProvider, icons and autoSubscribe are required: a missing one
                // throws before the insert, so the source is neither stored nor marked as seen.
                cv.put("_id", providerObj.getString("name"));
                cv.put("name", providerObj.getString("contentProvider"));
                cv.put("thumbfile", providerObj.getString("icons"));
                cv.put("subscribed", providerObj.getBoolean("autoSubscribe"));
                cv.put("url", signInURL);
                cv.put("signinrequired", signInRequired);
                if (providerObj.has("authRequired")) {
                    cv.put("urlAuthRequired", providerObj.getBoolean("authRequired"));
                }

                if (providerObj.has("description")) {
                    cv.put("description", providerObj.getString("description"));
                }

                if (providerObj.has("language")) {
                    cv.put("language", providerObj.getString("language"));
                }

                Uri newContentSource = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString());
                newSource = context.getContentResolver().insert(newContentSource, cv);
                //store thumbnail as well
                String thumbUrl = providerObj.getString("icons");
                // The icon is fetched only for newly inserted sources; updates to an existing
                // source never refresh it.
                cacheIcon(thumbUrl);
            }

            seenSources.add(providerObj.getString("name"));
        } catch (Exception e) {
            Log.e("AnaMetaDataDownloader", "Exception adding a content source");
        }

        return newSource;
    }

    /**
     * Snapshot of one segment subscription row; subscribed is true only when the column holds
     * exactly 1.
     */
    static class SegmentRecord {
        String segmentName;
        String segmentLongName;
        String httpTimestamp;
        long timestamp;
        boolean subscribed;

        SegmentRecord(Cursor cursor){
            segmentName=cursor.getString(cursor.getColumnIndex("sgmntsname"));
            segmentLongName=cursor.getString(cursor.getColumnIndex("sgmntlname"));
            httpTimestamp=cursor.getString(cursor.getColumnIndex("httpts"));
            timestamp=cursor.getLong(cursor.getColumnIndex("timestamp"));
            subscribed=cursor.getInt(cursor.getColumnIndex("subscribed"))==1;
        }

        @Override
        public String toString() {
            return segmentLongName+", "+segmentName+", "+timestamp+", "+httpTimestamp+", "+subscribed;
        }
    }

    /**
     * Returns only rows with subscribed=1, as SegmentRecords; a null cursor or no matching rows
     * gives an empty list, never null.
     */
    private List loadSubscribedSegments() {
        List segmentList = new ArrayList();
        Cursor cursor =
                context.getApplicationContext().getContentResolver()
                        .query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()), null,
                                "subscribed=?",
                                new String[] { "1"}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    segmentList.add(new SegmentRecord(cursor));
                    cursor.moveToNext();
                }
            }
            cursor.close();
        }
        return segmentList;
    }

    private void cacheIcon(String thumbUrl) {
        if (!TextUtils.isEmpty(thumbUrl)) {
            String thumbFolder = VocUtils.getDataPath(context);
            // The file is named after the last path segment of the icon URL, e.g. "img/news.png"
            // is kept as news.png in the data folder and fetched from the server base URL plus
            // "img/news.png" only if not already present.
            File localThumb = new File(thumbFolder + Uri.parse(thumbUrl).getLastPathSegment());
            if (!localThumb.exists())
                downloadFile(getServerBaseUrl() + thumbUrl, localThumb);
        }
    }

    /**
     * Ids are collected first and deleted afterwards; each stale source also loses all its feed
     * rows, matched by the provider column.
     */
    private void removeStaleSources(HashMap sourceMap) {
        List removeIds = new ArrayList();

        // see which ones to remove
        for (Iterator iterator = sourceMap.keySet().iterator(); iterator.hasNext(); ) {
            String sourceId = (String) iterator.next();

            if (!seenSources.contains(sourceId)) {
                removeIds.add(sourceId);
            }
        }

        for (Iterator iterator = removeIds.iterator(); iterator.hasNext(); ) {
            String removeId = (String) iterator.next();
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_SOURCES, "_id = ?",
                    new String[]{removeId});

            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                    "provider = ?", new String[]{removeId});
        }
    }

    private void storePolicy(JSONArray policy) {
        if (policy != null && policy.length() > 0) {
            // Old policy rows are cleared only once a non-empty replacement is in hand, so a null
            // or empty fetch keeps the current policy.
            context.getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEED_POLICY, null, null);
            new VocPolicyController().storePolicy(context, policy);
        }
    }

    /**
     * Returns whether content feeds should be reloaded. A full sync returns
     * fetchDownloadManifest's answer; an incremental sync returns true whenever a segment list was
     * given, even if no manifest changed, and records in result whether any manifest download
     * succeeded.
     */
    private boolean syncManifest(boolean syncFull, List segmentList, boolean forceSync, String pushUrl,
                                 boolean tsForce, VocServiceResult result) {

        boolean needContentDownload = false;

        if (syncFull) {
            HashMap sourceMap = new HashMap();

            Cursor sourceCursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);

            if (sourceCursor != null) {
                for (sourceCursor.moveToFirst(); !sourceCursor.isAfterLast(); sourceCursor.moveToNext()) {
                    AnaContentSource src = new AnaContentSource(sourceCursor);
                    sourceMap.put(src.getId(), src);
                }
                sourceCursor.close();
            }

            JSONArray providerList = configReader.fetchProviderList();

            if (providerList != null) {
                for (int i = 0; i < providerList.length(); i++) {
                    JSONObject pObj = null;
                    try {
                        // A non-object entry leaves pObj null; saveContentSource then catches the
                        // resulting exception and logs it.
                        pObj = providerList.getJSONObject(i);
                    } catch (JSONException e) {
                    }
                    saveContentSource(pObj, sourceMap);
                }

                // Runs only when the provider list was fetched, so a failed fetch never deletes
                // existing sources or topics.
                removeStaleSources(sourceMap);
                updateUserTopics(configReader.fetchTopicList());
            }

            needContentDownload = configReader.fetchDownloadManifest();
        } else {
            AnaNotificationData notificationData = new AnaNotificationData(pushUrl);

            // Holds the stored config, policy and manifest paths and the last-applied config and
            // policy timestamps.
            SharedPreferences manifestPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            String policyUrl = manifestPrefs.getString("policy_path", "");
            String configUrl = manifestPrefs.getString("config_path", "");

            SharedPreferences.Editor editor = manifestPrefs.edit();
            // config file
            if (notificationData.getConfigTimeStamp() > 0 && notificationData.getConfigTimeStamp() != manifestPrefs.getLong("config_ts", 0)) {
                if (!TextUtils.isEmpty(configUrl) && configReader.fetchConfiguration(configUrl)) {
                    editor.putLong("config_ts", notificationData.getConfigTimeStamp());
                }
            }

            // policy file
            if (tsForce || notificationData.getPolicyTimeStamp() > 0 &&
                    notificationData.getPolicyTimeStamp() != manifestPrefs.getLong("policy_ts", 0)) {
                if (!TextUtils.isEmpty(policyUrl)) {
                    JSONArray policyArray = configReader.fetchPolicy(policyUrl);

                    if (policyArray != null) {
                        storePolicy(policyArray);
                        if (!tsForce)
                            editor.putLong("policy_ts", notificationData.getPolicyTimeStamp());
                    }

                }
            }

            String manifestUrl = manifestPrefs.getString("manifest_path", "");

            // Returning here skips editor.commit, so timestamps staged above for config and policy
            // are not saved and those files are fetched again next time.
            if (TextUtils.isEmpty(manifestUrl)) {
                Log.e("AnaMetaDataDownloader", "manifest base path missing...");
                return false;
            }

            editor.commit();

            if (segmentList != null) {
                boolean manifestChanged = false;
                Log.d("AnaMetaDataDownloader", "segmentList: "+segmentList);
                for (SegmentRecord segment : (List<SegmentRecord>) segmentList) {
                    // notification timestamp
                    long remoteTs = notificationData.getSegmentsTSMap(segment.segmentName);
                    // A segment is refreshed only when the pushed timestamp is newer, unless
                    // forceSync is set: e.g. stored 100 and pushed 120 downloads and stores 120,
                    // while pushed 100 is skipped. Under forceSync the stored timestamp is left
                    // unchanged.
                    boolean sameTs = remoteTs <= segment.timestamp;
                    if (!forceSync && sameTs)
                        continue;
                    if (configReader.downloadManifest(manifestUrl, segment.segmentName, segment.httpTimestamp)) {
                        manifestChanged = true;
                        if(!forceSync) {
                            ContentValues cv = new ContentValues();
                            cv.put("timestamp", remoteTs);
                            context.getContentResolver().update(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION, cv, "sgmntsname=?", new String[]{segment.segmentName});
                        }
                    }
                }
                result.setSuccess(manifestChanged);
                needContentDownload = true;
            }
        }

        return needContentDownload;
    }

    /**
     * Retries a pending bulk registration stored under segments_not_send while holding
     * AnaCacheService.REGISTER_UPDATE_LOCK. Returns 2 when nothing is pending, 0 when
     * sendRegisterUpdate succeeds and 1 when it fails; the map passed along covers every
     * subscription row, subscribed or not, keyed by long name.
     */
    private int checkUnsentSegments() {
        //segments not yet send events and sync that event

        synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

            int ret = 2;

            // a pending registration update is retried
            if (prefs.contains("segments_not_send")) {
                Map longNamesMap = new HashMap();
                Cursor c =
                        context.getApplicationContext()
                                .getContentResolver()
                                .query(Uri.parse(AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION.toString()),
                                        null, null, null, null);
                if (c != null) {
                    if (c.moveToFirst()) {
                        while (!c.isAfterLast()) {
                            SegmentRecord segmentRecord = new SegmentRecord(c);
                            longNamesMap.put(segmentRecord.segmentLongName, segmentRecord);
                            c.moveToNext();
                        }
                    }
                    c.close();
                }
                String bulkReg = prefs.getString("segments_not_send", "");
                ret = configReader.sendRegisterUpdate(bulkReg, longNamesMap) ? 0 : 1;
            }
            return ret;
        }
    }

    /**
     * Makes the topic table match the server list: unknown ids are inserted unsubscribed, known
     * ids are struck from topicIds, and whatever remains is deleted. A null list changes nothing,
     * and a JSONException stops before the delete pass.
     */
    private void updateUserTopics(JSONArray uTopics) {
        Uri topicsUri = Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString());

        Cursor topicsCursor = context.getContentResolver().query(topicsUri, null, null, null, null);

        HashSet topicIds = new HashSet();
        if (topicsCursor != null) {
            for (topicsCursor.moveToFirst(); !topicsCursor.isAfterLast(); topicsCursor.moveToNext()) {
                String id = topicsCursor.getString(topicsCursor.getColumnIndex("_id"));
                topicIds.add(id);
            }
            topicsCursor.close();
        }

        if (uTopics != null) {
            int len = uTopics.length();
            try {
                for (int i = 0; i < len; i++) {
                    ContentValues cv = new ContentValues();

                    if (!topicIds.contains(uTopics.getString(i))) {
                        cv.put("_id", uTopics.getString(i));
                        cv.put("subscribed", 0);
                        context.getContentResolver().insert(AnaProviderContract.FEED_TOPICS_URI, cv);
                    } else {
                        topicIds.remove(uTopics.getString(i)); // left with stale ones
                    }
                }

                for (Object topicId : topicIds) {
                    String removeId = (String) topicId;
                    context.getContentResolver().delete(AnaProviderContract.FEED_TOPICS_URI, "_id=?", new String[]{removeId});
                }


            } catch (JSONException e) {
                Log.e("AnaMetaDataDownloader", "addUserTopics", e);
            }
        }
    }


    private String getServerBaseUrl() {
        return "http://" + AnaUtils.getServerIpAddress(context) + "/";
    }


    /**
     * Fetches each item's thumbnail into the media folder under its thumb file name, skipping
     * items with no thumb URL or an existing local file, and logs the elapsed milliseconds.
     */
    public void downloadThumbnails(List contentList) {
        String thumbsFolder = VocUtils.getMediaPath(context);

        Log.d("AnaMetaDataDownloader", "downloading thumbnails: " + contentList.size());

        long downloadTsStart = System.currentTimeMillis();

        for (Iterator iterator = contentList.iterator(); iterator.hasNext(); ) {
            AnaFeedItem content = (AnaFeedItem) iterator.next();

            if (!TextUtils.isEmpty(content.getThumbFile())) {
                File localThumb = new File(thumbsFolder + content.getThumbFileName());

                if (!localThumb.exists()) {
                    downloadFile(content.getThumbFile(), localThumb);
                }
            }
        }

        Log.d("AnaMetaDataDownloader", "download thumbnails took "
                + (System.currentTimeMillis() - downloadTsStart));
    }

    /**
     * Returns true only when a non-empty file was written. Up to three attempts run back to back,
     * each only if the download policy permits at that moment; a refused attempt still uses up one
     * of the three. Each attempt reopens the file for writing, truncating whatever the previous
     * try left.
     */
    public boolean downloadFile(String fileUrl, File localFile) {
        boolean success = false;
        try {
            byte[] buff = new byte[4 * 1024];

            // Creating the file before any attempt means it exists even if none runs; the failure
            // branch at the end removes it again.
            if (!localFile.exists()) {
                localFile.createNewFile();
            }

            URL url = new URL(null, fileUrl, new AkaURLStreamHandler());

            InputStream is = null;
            BufferedOutputStream outputStream = null;
            AkaURLConnection conn = null;
            int numRetries = 3;
            for (int loop = 0; loop < numRetries ; loop++) {

                // POLICY_OK means the download policy allows a download now
                if (downloadPolicy.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK) {

                    try {
                        outputStream = new BufferedOutputStream(new FileOutputStream(localFile));

                        conn = (AkaURLConnection) url.openConnection();
                        // The 5-second limits apply to connecting and to each read separately.
                        conn.setConnectTimeout(5 * 1000);
                        conn.setReadTimeout(5 * 1000);
                        is = conn.getInputStream();

                        int read = 0;
                        do {
                            read = is.read(buff);

                            if (read > 0) {
                                outputStream.write(buff, 0, read);
                            }


                        } while (read > 0);

                        outputStream.flush();

                        long downloadSize = localFile.length();

                        if (downloadSize > 0) {
                            // Returning here still runs the finally block, so streams and
                            // connection are closed before leaving.
                            success = true;
                            return true;
                        }
                    } catch (Exception e) {
                        Log.e("AnaMetaDataDownloader", "Exception downloading file " + localFile.getName() + e.toString());
                    } finally {
                        if (is != null) {
                            is.close();
                        }

                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }

                        if (conn != null) {
                            conn.disconnect();
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e("AnaMetaDataDownloader", "Exception downloading file " + localFile.getName() + e.toString());
        }

        // an empty or partial file would keep a later run from downloading it again
        if (!success) {
            localFile.delete();
        }
        return success;
    }


    /**
     * Returns true when feeds were reloaded, except on an activity launch where no segment
     * manifest changed. For an incremental sync, a failed registration retry (1) leaves
     * segmentList null, so syncManifest still handles config and policy but reports no content to
     * load; a successful retry (0) forces every subscribed segment manifest to be refetched.
     */
    public boolean updateMetaData(boolean syncFull,
                                  boolean forceSync, String pushUrl, boolean isActivityLaunch) {

        boolean ret = false;
        List segmentList = null;
        boolean forceManifest = forceSync;
        if(!syncFull) {
            int synced = checkUnsentSegments();
            Log.d("AnaMetaDataDownloader", "regUpd: "+synced);
            if (synced != 1) {
                segmentList = loadSubscribedSegments();
                if (synced == 0) forceManifest = true;
            }
        }
        VocServiceResult serviceResult = new VocServiceResult(false,"");
        // forceSync doubles as tsForce for the policy, while forceManifest controls segment
        // refetching.
        boolean bNeedContentDownload = syncManifest(syncFull, segmentList, forceManifest, pushUrl, forceSync, serviceResult);

        if (bNeedContentDownload) {
            FeedContentParser contentParser = new FeedContentParser(context);
            contentParser.loadFeeds(syncFull, segmentList);

            ret = true;
            context.sendBroadcast(AnaStatusHelper.createManifestDownloadedIntent(context));
            // serviceResult is only set on the incremental path, so a full sync started by an
            // activity launch always returns false here.
            if(isActivityLaunch && !serviceResult.isSuccess()){
                ret=false;
                Log.d("AnaMetaDataDownloader", "foreground sync, skip content download");
            }
        }
        return ret;
    }
}
