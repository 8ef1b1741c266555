package com.akamai.android.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.internal.AnaDownloadPolicyManager;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.AnaGooglePlaySdkWrapper;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.model.AnaFeedDownloadStatus;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.webserver.ServerRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The VocService class serves as an interface to the SDK for external clients.
 * It encapsulates all services provided by the SDK. To access SDK services,
 * first get a VocService object, then call the necessary APIs with the required
 * parameters. Status notifications are delivered as broadcasts to a
 * {@link com.akamai.android.sdk.VocStatusReceiver VocStatusReceiver}.
 */
public class VocService {

    private static final String TAG = "VocService";
    private static VocService instance;
    private Context context;

    /**
     * The stored context is always the application context, so the singleton never holds an
     * Activity alive.
     */
    private VocService(Context context) {
        this.context = context.getApplicationContext();
        // On a thread without a Looper the default preferences are loaded later on the main
        // thread, so they may not exist yet when this constructor returns.
        if (Looper.myLooper() == null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    initDefaultPreferences();
                }
            });
        } else {
            initDefaultPreferences();
        }
    }

    /**
     * Any id below 1 is treated as failure; the id-returning calls report 0 or a negative value
     * when nothing was changed.
     */
    private VocServiceResult resultForId(int id) {
        VocServiceResult result = new VocServiceResult();
        if (id < 1) {
            result.setSuccess(false);
            result.setErrorMessage("Invalid Id");
        }
        return result;
    }

    /**
     * Defaults are loaded only when "server_ip_address" is absent, so values the app has already
     * set are not overwritten on later starts.
     */
    private void initDefaultPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.contains("server_ip_address")) {
            Log.d(TAG, "loading default prefs");
            // Passing true re-reads both XML files even if defaults were applied before; the
            // contains check is what keeps this to the first run.
            PreferenceManager.setDefaultValues(context, R.xml.voc_preferences, true);
            PreferenceManager.setDefaultValues(context, R.xml.debug_preferences, true);
        }
    }

    /**
     * Marks one source row as subscribed or unsubscribed by appending the provider id to the
     * sources URI.
     */
    private void updateSourceSubscription(final String providerId,
                                          final boolean isSubscribed) {
        ContentValues sourceValues = new ContentValues();
        sourceValues.put("subscribed", isSubscribed);
        try {
            context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()
                    + "/" + providerId), sourceValues, null, null);
        } catch (Exception e) {
            Log.e(TAG, "Cannot update, either URI or values are null");
        }
    }

    /**
     * Looks for an "su" binary in a fixed list of directories; the first hit returns true.
     */
    private static boolean isDeviceRooted() {
        String[] paths = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
        for(String path:paths) {
            if (new File(path + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param context The context of the application. If the SDK is not initialized yet this method will
     *                initialize it.
     * @return an object of {@link VocService VocService} class, this object is
     * used by client APPs to call SDK service APIs.
     */
    public static synchronized VocService createVocService(Context context) {

        // VocAccelerator is initialised only once, together with the first instance; later calls
        // reuse both.
        if (instance == null) {
            instance = new VocService(context);
            VocAccelerator.getInstance().init(context.getApplicationContext(), instance);
            AnaServiceUtil.consumptionReported(context);
        }

        // The root check runs on every call, not just the first, so an active registration is
        // dropped whenever the device is found rooted.
        if (isDeviceRooted()) {
            if (instance.getRegistrationStatus().isActive()) {
                // The handler is bound to the main Looper, so this can be called from any thread.
                instance.unregister(new VocAysncResponseHandler(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onSuccess() {
                        Log.i(TAG, "Rooted device, SDK successfully unregistered");
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.i(TAG, "Rooted device, SDK unable to unregister at this time");
                    }
                });
            }
        }

        return instance;
    }

    /**
     * Clear cached data and any status information. Purge all the contents
     * available in cache, however leaving the registration information.
     */
    public VocServiceResult clearCache() {
        VocServiceResult result = new VocServiceResult();
        if (!AnaCacheService.isSyncInProgress()) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.CLEAR_CACHE");
            context.startService(intent);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Sync with server in progress");
        }
        return result;
    }

    /**
     * Remove the current Like/Dislike preference for the feed.
     *
     * @param feedId unique id of the feed.
     */
    public VocServiceResult clearPreference(String feedId) {
        // Preference values used here are 1 for like, -1 for dislike and 0 for no preference.
        int id = AnaFeedController.setPreference(context, feedId, 0);
        return resultForId(id);
    }

    /**
     * Completely remove the feed.
     *
     * @param feedId        feed id of the stream to be deleted
     */
    public VocServiceResult deleteFeed(String feedId) {
        // The third argument is passed as is to AnaFeedController.deleteFeed.
        int id = AnaFeedController.deleteFeed(context, feedId, 2);
        return resultForId(id);
    }

    /**
     * Do not Remove the feed, only delete all the files associated
     * with this feed.
     *
     * @param feedId   feed id of the stream to be deleted.
     * @param mediaFileOnly flag indicating whether to purge only the media file or the
     *                      media file along with its metadata.
     */
    public VocServiceResult deleteFiles(String feedId,boolean mediaFileOnly) {
    	// The feed is passed on even if the lookup finds nothing.
    	AnaFeedItem feed = AnaFeedController.getAnaFeedItem(context, feedId);
        int id = AnaFeedController.deleteFeedInFileSystem(context, feed,mediaFileOnly);
        return resultForId(id);
    }

    /**
     * Dislike a feed.
     *
     * @param feedId unique id of the feed
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the dislike operation
     */
    public VocServiceResult disLikeFeed(String feedId) {
        int id = AnaFeedController.setPreference(context, feedId, -1);
        return resultForId(id);
    }

    /**
     * Mark the given feeds for download and start downloading them in the foreground.
     * @param feedBlocks Array of feed ids to download.
     * @return an object of VocServiceResult class, result of the download operation
     */
    public VocServiceResult downloadFeeds(String[] feedBlocks) {
        AnaFeedController.markForDownload(context, feedBlocks);
    	VocServiceResult result = new VocServiceResult();
    	Intent intent = new Intent(context, AnaCacheService.class);
    	intent.setAction("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS");
    	intent.putExtra("fillcacheids", feedBlocks);
   	    intent.putExtra("foregroundDownload", true);
    	context.startService(intent);
    	return result;
    }

    /**
     * @return the Network congestion status, or -1 when congestion control is disabled.
     * @throws VocServiceException
     */
    public int getCongestionStatus() throws VocServiceException {
        // Stays -1 when congestion control is disabled; any failure while reading it is rethrown
        // as EC_INVALID_REQUEST.
        int status = -1;
        try {
            if (AnaUtils.isCongestionControlEnabled()) {
                status = AnaServiceUtil.getNetworkQuality(context).networkQuality;
            }
        } catch (Exception e) {
            throw new VocServiceException(VocServiceException.EC_INVALID_REQUEST, e.toString());
        }
        return status;
    }

    /**
     * Get the download status of the feed.
     *
     * @param feedId unique id of the feed.
     * @return an object of {@link AnaFeedDownloadStatus AnaFeedDownloadStatus} class
     */
    public AnaFeedDownloadStatus getDownloadStatus(String feedId) {
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(context, feedId);
        return AnaUtils.getDownloadStatus(context, feed);

    }

    /**
     * @param url url
     * @return an input stream for the given url
     * @throws IOException
     */
    public InputStream getInputStreamforUrl(String url) throws IOException {
        return AnaServiceUtil.getInputStream(url);
    }

    /**
     * Get the Network Quality Information(Congestion status).
     *
     * @return the network quality, or -1 when congestion control is disabled.
     * @throws VocServiceException
     */
    public int getNetworkQuality() throws VocServiceException {
        int networkQuality = -1;
        try {
            if (AnaUtils.isCongestionControlEnabled()) {
                networkQuality = AnaServiceUtil.getNetworkQuality(context).networkQuality;
            }
        } catch (Exception e) {
            throw new VocServiceException(VocServiceException.EC_INVALID_REQUEST, e.toString());
        }
        return networkQuality;
    }

    /**
     * Get the time stamp when the SDK receives the Network Quality Information.
     *
     * @return Time stamp of the received congestion status.
     * @see VocService#getNetworkQuality()
     */
    public long getNetworkQualityTimeStamp() {
        // Returns 0 both when congestion control is disabled and when reading fails, so 0 means no
        // timestamp available.
        long timeStamp = 0;
        try {
            if (AnaUtils.isCongestionControlEnabled()) {
                timeStamp = AnaServiceUtil.getNetworkQuality(context).timeStamp;
            }
        } catch (Exception e) {
            timeStamp = 0;
        }
        return timeStamp;
    }

    /**
     * @return Current Policy Status of the APP, whether it is allowed to Download feeds.
     */
    public int getPolicyStatus() {
        AnaDownloadPolicyManager policyManager = new AnaDownloadPolicyManager(context);
        return policyManager.isDownloadPermitted();
    }

    /**
     * @return Registration Status for this app
     */
    public VocRegistrationStatus getRegistrationStatus() {
        String regId = AnaGooglePlaySdkWrapper.getInstance().getRegistrationId(context);
        // Registration counts as active only when the stored registration id is non-empty.
        boolean isActive = !regId.isEmpty();

        return new VocRegistrationStatus(regId, isActive);
    }

    /**
     * Hide a feed from application's UI. Feed is neither deleted from the
     * Cloud, nor removed from the device's local storage.
     *
     * @param feedId unique id of the feed to be hidden
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the hide operation
     */
    public VocServiceResult hideFeed(String feedId) {
        int id = AnaFeedController.hideFeed(context, feedId);
        return resultForId(id);
    }

    public boolean isSyncInProgress() {
        return AnaCacheService.isSyncInProgress();
    }

    /**
     * Like a feed.
     *
     * @param feedId unique id of the feed
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the like operation
     */
    public VocServiceResult likeFeed(String feedId) {
        int id = AnaFeedController.setPreference(context, feedId, 1);
        return resultForId(id);
    }

    /**
     * Reports usage analytics information to the server. Can be used by the
     * client to report events to the server.
     *
     * @param eventName Name of the event to be reported
     */
    public void logEvent(String eventName) {
        // Null or empty event names are ignored without any error.
        if (!TextUtils.isEmpty(eventName)) {
            // The time is taken in UTC milliseconds when this call is made, not when the event is
            // sent.
            long logTime = AnaUtils.getCurrentUTCTimeInMillis();
            VocAccelerator.getInstance().logEvent(eventName, logTime);
        }
    }

    /**
     * Mark the given feed as read.
     *
     * @param feedId unique id of the feed that has to be marked as read
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the mark-feed-as-read operation
     */
    public VocServiceResult markFeedRead(String feedId) {
        int id = AnaFeedController.markAsRead(context, feedId);
        return resultForId(id);
    }

    /**
     * @param feedId feed item
     */
    public void pauseFeedDownload(String feedId) {
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(context, feedId);
        AnaDownloadManager downloadManager = AnaDownloadManager
                .getInstance(context);
        downloadManager.pauseDownload(feed);
    }

    /**
     * Initiate the cache fill operation immediately.
     *
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the perform-cache-fill operation
     */
    public VocServiceResult performCacheFill() {
        VocServiceResult result = new VocServiceResult();
        if (!AnaCacheService.isSyncInProgress()) {
            Intent intent = new Intent(context, AnaCacheService.class);
            intent.setAction("com.akamai.anaina.FORCE_FILL_CACHE");
            context.startService(intent);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Sync with server in progress");
        }
        return result;
    }

    /**
     * Register with the cloud platform. Rooted devices are refused.
     *
     * @param regInfo         NonNull {@link VocRegistrationInfo VocRegistrationInfo} object
     * @param responseHandler {@link VocAysncResponseHandler VocAysncResponseHandler} to handle the asynchronous response of the method
     * @throws VocServiceException
     */
    public void register(VocRegistrationInfo regInfo,
                         VocAysncResponseHandler responseHandler) throws VocServiceException {

        // On a rooted device the handler is told of failure directly, and nothing is sent to
        // Google Play services.
        if (isDeviceRooted()) {
            Log.e(TAG, "Rooted device, SDK is not supported on rooted devices");
            responseHandler.onFailure("Rooted device, SDK is not supported on rooted devices");
            return;
        }

        Bundle info = AnaServiceUtil.bundleRegistration(regInfo);

        AnaGooglePlaySdkWrapper googlePlaySdkWrapper = AnaGooglePlaySdkWrapper
                .getInstance();

        googlePlaySdkWrapper.register(context, info, responseHandler);
    }

    /**
     * Save the given feed.
     *
     * @param feedId unique id of the feed that has to be saved
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the save operation
     */
    public VocServiceResult saveFeed(String feedId) {
        int id = AnaFeedController.updateFeedSaveStatus(context, feedId, 1);
        return resultForId(id);
    }

    /**
     * Applications can start timed events, which are measured by the SDK.
     *
     * @param eventName Name of the event, this is used to stop the event later
     */
    public void startEvent(String eventName) {
        // Null or empty names are ignored; stopEvent must be given the same name to close the
        // event.
        if (!TextUtils.isEmpty(eventName)) {
            long startTime = AnaUtils.getCurrentUTCTimeInMillis();
            VocAccelerator.getInstance().startEvent(eventName, startTime);
        }
    }

    /**
     * @return {@link VocServiceResult VocServiceResult} an object of {@link com.akamai.android.sdk.VocServiceResult VocServiceResult} class
     */
    public VocServiceResult startMediaServer() {
        return ServerRunner.getInstance().start(context);
    }

    /**
     * Stop a timed event that has been started.
     *
     * @param eventName Name of the event, needs to be same as the name used to start it.
     */
    public void stopEvent(String eventName) {
        if (!TextUtils.isEmpty(eventName)) {
            long stopTime = AnaUtils.getCurrentUTCTimeInMillis();
            VocAccelerator.getInstance().stopEvent(eventName, stopTime);
        }
    }

    /**
     * @return an object of {@link VocServiceResult VocServiceResult} class
     */
    public VocServiceResult stopMediaServer() {
        return ServerRunner.getInstance().stop(context);
    }

    /**
     * Subscribe to the given category.
     *
     * @param category Категория для подписки
     * @return Result of the category subscription operation as {@link VocServiceResult} object
     */
    public VocServiceResult subscribeCategory(String category) {
        int id = AnaFeedController.updateCategorySubscribeStatus(context, category, true);
        // The subscription-changed flag is set only when at least one row was updated.
        if (id > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }

        return resultForId(id);
    }

    /**
     * Subscribe to the given provider/source.
     *
     * @param providerId unique id of the source/provider
     * @return Result of the source subscription operation as {@link VocServiceResult} object.
     */
    public VocServiceResult subscribeProvider(String providerId) {
        int id = AnaFeedController.updateSourceSubscribeStatus(context, providerId, true);
        if (id > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }

        return resultForId(id);
    }

    /**
     * Subscribe to the given topic/tag.
     *
     * @param topic unique id of the topic/tag
     * @return Result of the topic subscription operation as {@link VocServiceResult} object
     */
    public VocServiceResult subscribeTopic(String topic) {
        // Topics are matched by their _id column; a topic that matches no row returns an "Invalid
        // Id" result.
        ContentValues topicsValue = new ContentValues();
        String[] selArgs = {topic};
        topicsValue.put("subscribed", 1);
        int id = context.getContentResolver().update(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()),
                topicsValue,
                "_id=?",
                selArgs);

        if (id > 0) {
            AnaUtils.setTopicSubscriptionchanged(context, true);
        }
        return resultForId(id);
    }

    /**
     * Shift the App to the next available feed stream.
     *
     * @param feedId unique id of the feed.
     */
    public VocServiceResult switchToNextFeedSource(String feedId) {

        int error = AnaFeedController.switchFeedSource(context, feedId);
        // Starts as a failure with an empty message; an error code other than 0, 1 or 2 leaves it
        // a failure with no message.
        VocServiceResult result = new VocServiceResult(false, "");

        if (error == 0) {
            result.setSuccess(true);
        } else if (error == 1) {
            result.setErrorMessage("Invalid feedId");
        } else if (error == 2) {
            result.setErrorMessage("Next Feed stream not available");
        }

        return result;
    }

    /**
     * UnSave the given feed.
     *
     * @param feedId unique id of the feed that has to be un-saved
     * @return an object of {@link VocServiceResult VocServiceResult} class, result of the unsave operation
     */
    public VocServiceResult unSaveFeed(String feedId) {
        int id = AnaFeedController.updateFeedSaveStatus(context, feedId, 0);
        return resultForId(id);
    }

    /**
     * Unsubscribe from the given category.
     *
     * @param category name of the category
     * @return Result of the category subscription operation as {@link VocServiceResult} object
     */
    public VocServiceResult unSubscribeCategory(String category) {
        int id = AnaFeedController.updateCategorySubscribeStatus(context, category, false);
        if (id > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }

        return resultForId(id);
    }

    /**
     * Unsubscribe from the given source/provider.
     *
     * @param providerId unique id of the source/provider
     * @return Result of the source subscription operation as {@link VocServiceResult} object
     */
    public VocServiceResult unSubscribeProvider(String providerId) {
        int id = AnaFeedController.updateSourceSubscribeStatus(context, providerId, false);
        if (id > 0) {
            AnaUtils.setSubscriptionchanged(context, true);
        }

        return resultForId(id);
    }

    /**
     * Unsubscribe from the given topic/tag.
     *
     * @param topic unique id of the topic/tag
     * @return Result of the topic subscription operation as {@link VocServiceResult} object
     */
    public VocServiceResult unSubscribeTopic(String topic) {
        ContentValues topicsValue = new ContentValues();
        String[] selArgs = {topic};
        topicsValue.put("subscribed", 0);
        int id = context.getContentResolver().update(Uri.parse(AnaProviderContract.FEED_TOPICS_URI.toString()),
                topicsValue,
                "_id=?",
                selArgs);

        if (id > 0) {
            AnaUtils.setTopicSubscriptionchanged(context, true);
        }
        return resultForId(id);
    }

    /**
     * Unregister from the cloud platform. Fails while a sync with the server is in progress.
     *
     * @param responseHandler {@link VocAysncResponseHandler VocAysncResponseHandler} to handle the asynchronous response of the method
     * @throws VocServiceException
     */
    public void unregister(VocAysncResponseHandler responseHandler)
            throws VocServiceException {
        if (!AnaCacheService.isSyncInProgress()) {
            AnaServiceUtil.unregister(context, responseHandler);
        } else {

            Bundle responseData = new Bundle();
            responseData.putString("error_message",
                    "Sync with server in progress");
            responseHandler.send(-1, responseData);
        }
    }

    /**
     * Update feed consumption statistics after each ad is watched.
     *
     * @param feedId        Id of the feed
     * @param url           url
     * @param duration      duration
     * @param whenWatched   whenWatched
     * @param durationEnd   durationEnd
     * @param urlClicked urlClicked
     * @return an object of {@link VocServiceResult VocServiceResult} class
     */
    public VocServiceResult updateFeedAdConsumptionStats(String feedId,
                                               String url,
                                               long duration,
                                               long whenWatched,
                                               long durationEnd,
                                               String urlClicked) {
        ContentValues adConsumptionStatsValue = new ContentValues();
        VocServiceResult result = new VocServiceResult();
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(context, feedId);

        if (feed != null) {

            // Times are passed in milliseconds and stored in whole seconds; for example, 90500 ms
            // is stored as 90.
            adConsumptionStatsValue.put("itemid",feed.getId());
            adConsumptionStatsValue.put("url", url);
            adConsumptionStatsValue.put("duration", duration / 1000);
            adConsumptionStatsValue.put("whenwatched", whenWatched / 1000);
            adConsumptionStatsValue.put("durationend", durationEnd / 1000);
            adConsumptionStatsValue.put("urlclicked", urlClicked);

            context.getContentResolver().insert(AnaProviderContract.ADS_CONSUMPTION_STATS_URI,
                    adConsumptionStatsValue);

        } else {
            result.setSuccess(false);
            result.setErrorMessage("Id not found");
        }

        return result;
    }
    /**
     * Update VOC consumption data to the server.
     *
     * @param feedId      unique feed identifier
     * @param whenWatched latest time of access
     * @param bookmark  latest playtime of the feed
     */
    public VocServiceResult updateFeedConsumptionStats(String feedId,
                                                       long whenWatched,
                                                       long bookmark) {

        ContentValues stateValues = new ContentValues();
        VocServiceResult result = new VocServiceResult();
        AnaFeedItem feed = AnaFeedController.getAnaFeedItem(context, feedId);
        if (feed != null) {

            // In SDK context 2 the bookmark is not written to the feed row, but the consumption
            // record below is still inserted.
            if (AnaUtils.getSDKContext(context) != 2) {
                stateValues.put("viewbookmark", bookmark);
                context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
                                + "/" + feed.getId()), stateValues, null,
                        null);
                // Cleared so the viewbookmark key is not carried into the consumption row inserted
                // next.
                stateValues.clear();
            }

            stateValues.put("itemid", feed.getId());
            stateValues.put("durationstart", 0);
            // The bookmark is stored as durationend in seconds, with durationstart fixed at 0; for
            // example, 125000 ms becomes 125.
            stateValues.put("durationend", bookmark / 1000);
            stateValues.put("whenwatched", whenWatched / 1000);
            // A view count of exactly 1 marks this as the first viewing.
            if (feed.getViewCount() == 1) {
                stateValues.put("firsttime", 1);
            } else {
                stateValues.put("firsttime", 0);
            }

            context.getContentResolver().insert(AnaProviderContract.CONSUMPTION_STATS_URI,
                    stateValues);

            AnaServiceUtil.consumptionReported(context);
        } else {
            result.setSuccess(false);
            result.setErrorMessage("Id not found");
        }

        return result;
    }
    /**
     * A method to subscribe configured segments to receive corresponding notifications.
     *
     * @param segments List of segments to subscribe
     */
    public VocServiceResult updateSegmentSubscription(@NonNull final String[] segments) {
        // The @NonNull annotation is not checked at run time, so null is rejected here explicitly.
        if (segments == null) throw new IllegalArgumentException("segments == null");

        VocServiceResult result = new VocServiceResult();
        if (!getRegistrationStatus().isActive()) {
            result.setSuccess(false);
            result.setErrorMessage("Not registered");
        } else {
            VocAccelerator.getInstance().submitTask(new Runnable() {
                @Override
                public void run() {
                    // The segments are joined with commas, for example {"a","b"} becomes "a,b"; an
                    // empty array stores an empty string.
                    StringBuilder segmentToSend = new StringBuilder();
                    if (segments.length != 0) {
                        segmentToSend.append(segments[0]);
                        for (int i = 1; i < segments.length; ++i) {
                            segmentToSend.append(",").append(segments[i]);
                        }
                    }
                    // The write holds REGISTER_UPDATE_LOCK so it cannot interleave with other code
                    // that takes the same lock.
                    synchronized (AnaCacheService.REGISTER_UPDATE_LOCK) {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("segments_not_send", segmentToSend.toString());
                        // commit() writes synchronously, which is acceptable here because this
                        // runs on the accelerator's task thread.
                        editor.commit();
                    }
                }
            });
        }

        return result;
    }
    /**
     * Updates the user's social connections to the server.
     * @param provider Name of the provider to be updated.
     * @param connectionId connectionId returned by the provider on successful sign-in.
     * @param connectionTime Connection Time
     * @param subscribeToSource if true, subscribes to the specified provider; if false, unsubscribes from it
     *                          and purges its cached feeds.
     */
    public void updateSocialConnections(String provider, String connectionId, long connectionTime, boolean subscribeToSource) {

        AnaServiceUtil.updateSocialConnections(context, provider, connectionId, connectionTime);
        // A YouTube connection does not change any source subscription.
        if (!provider.equalsIgnoreCase("youtube")) {
            // On unsubscribe the provider's cached feeds are purged before the source row is
            // marked unsubscribed.
            if (!subscribeToSource) {
                Intent intent = new Intent(context, AnaCacheService.class);
                ArrayList<String> inactiveSrc = new ArrayList<String>();
                intent.setAction("com.akamai.anaina.PURGE_CACHE");
                intent.putExtra("purgeType", "providerPurge");
                intent.putExtra("isPurgeRequire", false);
                inactiveSrc.add(provider);
                intent.putExtra("purgeId", inactiveSrc);
                context.startService(intent);
            }
            updateSourceSubscription(provider, subscribeToSource);
        }
    }

    /**
     * Receives the result of an asynchronous SDK call; result code 0 means success,
     * any other code is reported as a failure with the bundled error message.
     */
    public abstract static class VocAysncResponseHandler extends ResultReceiver {

        public VocAysncResponseHandler(Handler handler) {
            super(handler);
        }

        public abstract void onFailure(String error);

        @Override
        protected void onReceiveResult(int resultCode, Bundle data) {
            if (resultCode == 0) {
                onSuccess();
            } else {
                // A missing error message becomes an empty string, so onFailure never receives
                // null; data itself must not be null.
                String reason = data.getString("error_message");
                onFailure(reason == null ? "" : reason);
            }
        }

        public abstract void onSuccess();
    }
}
