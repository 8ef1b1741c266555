/*
 * Keeps a local content cache filled as an IntentService, with onHandleIntent sending each action
 * to init, periodic, forced, notification-driven or id-based fills, purges, cache moves or status
 * and config posts. The fill paths check the download policy, query the feeds content provider in
 * download order and keep a running byte total, so each candidate is tested together with
 * everything already accepted. Accepted items are collected in pendingFeeds, the cache is pruned,
 * and the list is handed to the download manager while this thread blocks until its executor
 * finishes. State that lasts between intents lives in default SharedPreferences (last post and
 * fill timestamps, the pending-sync, aborted-notification and skip-policy flags) and in two static
 * flags that other components read through static accessors.
 */
package com.akamai.android.sdk.internal;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * IntentService hands intents to onHandleIntent one at a time on its worker thread, so the
 * blocking waits on download executors below hold up later intents until they finish.
 */
public class AnaCacheService extends IntentService {

    /**
     * True while a fill or sync pass runs; it is volatile and accessed through synchronized static
     * methods because other components poll it from outside this service's worker thread.
     */
    private static volatile boolean syncInProgress = false;
    /**
     * Set to true after a PREPARE_SYNC status post; every setSyncInProgress(false) call resets it
     * to false.
     */
    private static boolean periodicSyncFlag = false;

    /**
     * Minimum gap of 5 minutes (300000 ms) between PREPARE_SYNC status posts, measured against the
     * last_post_status preference.
     */
    private static final long postStatusInterval = TimeUnit.MINUTES.toMillis(5);
    /**
     * A last_post_status older than 1 hour (3600000 ms) makes a FOREGROUND_FILL_CACHE request run
     * a forced fill.
     */
    private static final long staleStatusInterval = TimeUnit.HOURS.toMillis(1);

    public static final Object REGISTER_UPDATE_LOCK = new Object();

    /**
     * Both helpers are built with this service as their context when the instance is created, and
     * every policy check and server call below goes through them.
     */
    private AnaDownloadPolicyManager downloadPolicyManager = new AnaDownloadPolicyManager(this);
    private AnaRestWrapper statusReporter = new AnaRestWrapper(this);
    /**
     * Feeds accepted for download in the current pass; the copy-on-write list lets the collect
     * methods remove elements while iterating, because its iterator walks a snapshot.
     */
    private CopyOnWriteArrayList pendingFeeds = new CopyOnWriteArrayList();
    /**
     * Content sources keyed by source id, rebuilt by loadContentSources; the media paths skip
     * feeds whose provider has no entry here, while the web path accepts them.
     */
    private Map contentSources = new HashMap<String, AnaContentSource>();
    /**
     * Refreshed from AnaUtils at the start of every intent.
     */
    private int maxContentDuration = 0;

    public AnaCacheService() {
        super(null);
    }

    /**
     * Re-queries the given ids after a download pass and keeps only those whose resource is now
     * ready, so callers report only content that actually arrived; returns an empty list when the
     * query yields no cursor.
     */
    private List getReadyFeedIds(List list) {

        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                AnaProviderContract.getIdSelectionClause(list), null, null);

        List ids = new ArrayList<>();

        if (cursor != null) {
            // On an empty cursor moveToFirst leaves the cursor after the last row, so the loop
            // body never runs.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {

                AnaFeedItem feed = new AnaFeedItem(cursor);
                if (feed.isResourceReady()) {
                    ids.add(feed.getId());
                }
                cursor.moveToNext();
            }
            cursor.close();
        }

        return ids;
    }


    /**
     * Drains pendingFeeds and returns the feeds whose id is not in removedFeeds, so content just
     * pruned is not downloaded again; for example pending [a, b, c] with removed {b} returns [a,
     * c] and leaves pendingFeeds empty.
     */
    private List collectUnlistedFeeds(Set removedFeeds) {

        List removedFeedsCheck = new ArrayList();
        Iterator iterator = pendingFeeds.iterator();
        while (iterator.hasNext()) {
            AnaFeedItem feed = (AnaFeedItem) iterator.next();
            if (!removedFeeds.contains(feed.getId())) {
                removedFeedsCheck.add(feed);
            }
            // Each element is removed whether or not it was kept, so pendingFeeds is always empty
            // afterwards; the snapshot iterator still visits every original element.
            pendingFeeds.remove(feed);
        }

        return removedFeedsCheck;
    }

    /**
     * Stores the time of the latest full fill, which runPeriodicSync compares against its 3-hour
     * window; commit writes synchronously before returning.
     */
    private void setLastCacheFill(long ts) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_cache_fill", ts);

        editor.commit();
    }

    /**
     * Wraps doFullCacheFill in the sync-in-progress flag and broadcasts a new-content intent with
     * the count of newly ready feeds when it is positive. On a policy denial it sets the aborted
     * flag instead, so the next periodic sync posts status no matter how recent the last fill was.
     */
    private void fillCacheForNotification(String msg, boolean foregrndFillCache) {

        setSyncInProgress(true);
        int checkPolicy = downloadPolicyManager.isDownloadPermitted();

        if (checkPolicy == AnaDownloadPolicyManager.POLICY_OK) {

            int resultAfterPolicyChecks = doFullCacheFill(msg, foregrndFillCache);

            // The count comes only from fillNonWebContentCache; the path taken when the SDK
            // context is 2 returns 0, so no new-content broadcast is sent there.
            if (resultAfterPolicyChecks > 0) {
                sendBroadcast(AnaStatusHelper.createNewContentIntent(getApplicationContext(),
                        resultAfterPolicyChecks));
            }
        } else {
            setAbortedServerNotification(this, true);
            Log.v(getClass().getSimpleName(), "Outside policy window, Cannot connect to server for periodic sync");
        }
        setSyncInProgress(false);
    }

    /**
     * Posts status with cacheFillFromConfig true and an empty message, which leads to
     * refreshAndSendStatus; on a policy denial it broadcasts the denial code instead.
     * FORCE_FILL_CACHE calls it with false and FOREGROUND_FILL_CACHE with true.
     */
    private void forceFillCache(boolean foreGrndFill) {

        setSyncInProgress(true);

        int checkPolicy = downloadPolicyManager.isDownloadPermitted();

        if (checkPolicy == AnaDownloadPolicyManager.POLICY_OK) {
            postStatusToServer(true, "", foreGrndFill);
        } else {
            sendBroadcast(
                    AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), checkPolicy));
        }

        setSyncInProgress(false);
    }

    /**
     * Contacts the server only when VocService reports an active registration; otherwise it logs
     * and returns without touching any preference.
     */
    private void postStatusToServer(boolean cacheFillFromConfig, String msg, boolean foreGrndFillCache) {

        VocService service = VocService.createVocService(this.getApplicationContext());

        if (!service.getRegistrationStatus().isActive()) {
            Log.e(this.getClass().getSimpleName(), "postStatusToServer: not registered");
        } else {

            Context context = this.getApplicationContext();
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            boolean sslCertFailure = preferences.getBoolean("sslError", false);

            // When an earlier SSL error was recorded, validateSslCertificate(false) is passed to
            // the reporter and the flag is cleared, so this happens once for each recorded error.
            if (sslCertFailure) {
                statusReporter.validateSslCertificate(false);
                preferences.edit().putBoolean("sslError", false).commit();
            }
            int checkPolicy = downloadPolicyManager.isDownloadPermitted();

            if (checkPolicy == AnaDownloadPolicyManager.POLICY_OK) {
                // The timestamp is written before anything is sent, so both the 5-minute
                // PREPARE_SYNC throttle and the 1-hour staleness check see this attempt even if
                // the calls below fail.
                recordPostStatusTime();

                //Set flag for pending sync post register
                setPendingSync(getApplicationContext(), true);

                // When the SDK context is 2, analytics are sent before the status or fill; in any
                // other context, topic status and prediction hints are sent after it.
                boolean isNotGfnTvMode = AnaUtils.getSDKContext(context) != 2;
                if (!isNotGfnTvMode) {
                    statusReporter.sendAnalytics();
                }
                // An empty message refreshes and sends status; a non-empty one, such as a
                // PREPARE_SYNC payload, runs a full notification fill with foreground false. msg
                // must not be null here.
                if (msg.isEmpty()) {
                    statusReporter.refreshAndSendStatus(false, cacheFillFromConfig, foreGrndFillCache);
                } else {
                    fillCacheForNotification(msg, false);
                }

                if (isNotGfnTvMode) {
                    statusReporter.sendTopicStatus();
                    statusReporter.sendPredictionHints();
                }

                // Clear any pending policy upload skip
                clearPolicySkip(getApplicationContext());
            } else {
                // isDownloadPermitted is called a second time just to put the current code in the
                // log.
                Log.d(this.getClass().getSimpleName(), "postStatusToServer no policy " +
                        downloadPolicyManager.isDownloadPermitted());
                // The aborted flag makes runPeriodicSync post status on its next run even inside
                // the 3-hour fill window.
                setAbortedServerNotification(getApplicationContext(), true);
            }
        }
    }

    /**
     * Downloads the caller's feed ids; a null or empty array does nothing and leaves the sync flag
     * untouched. The new-content broadcast goes out only for background requests, and pending_sync
     * is cleared only when the policy allowed the pass.
     */
    private void downloadFeeds(String[] feedids, boolean foregrndFill) {

        if (feedids != null && feedids.length > 0) {
            setSyncInProgress(true);
            int checkPolicyStatus = downloadPolicyManager.isDownloadPermitted();
            if (checkPolicyStatus == AnaDownloadPolicyManager.POLICY_OK) {
                // The returned list holds only the ids that were ready after the downloads, so its
                // size is what the broadcast reports.
                List downloadList = queueFeedsById(feedids, foregrndFill);
                if (downloadList.size() > 0 && !foregrndFill) {
                    sendBroadcast(AnaStatusHelper.createNewContentIntent(getApplicationContext(),
                            downloadList));
                }
                setPendingSync(this, false);
            }
            setSyncInProgress(false);
        }
    }

    /**
     * Returns false when no post was ever recorded (0), so FOREGROUND_FILL_CACHE does nothing
     * until a first post exists; a post 90 minutes ago gives 5400000 > 3600000 and returns true.
     */
    private boolean isPostStatusStale() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastPostStatusTimeStamp = pref.getLong("last_post_status", 0);

        if (lastPostStatusTimeStamp > 0) {
            long currentTime = java.lang.System.currentTimeMillis();
            if (currentTime - lastPostStatusTimeStamp > staleStatusInterval) {
                return true;
            }

        }
        return false;
    }


    /**
     * Sends a start broadcast, stores the fill time, updates metadata, then fills by SDK context
     * and sends a done broadcast, including when the metadata update failed. Returns the non-web
     * new-content count, or 0 when the policy denies the fill or the SDK context is 2.
     */
    private int doFullCacheFill(String msg, boolean foreGrndFillCache) {

        Log.v(this.getClass().getSimpleName(), "doFullCacheFill");

        int checkPolicyResult = downloadPolicyManager.isDownloadPermitted();
        int downloadedContentCount = 0;

        if (checkPolicyResult == AnaDownloadPolicyManager.POLICY_OK) {

            boolean updateSuccess;
            boolean isNotGfnTvMode = AnaUtils.getSDKContext(getApplicationContext()) != 2;

            sendBroadcast(AnaStatusHelper.createCacheSyncStartIntent(getApplicationContext()));
            // The fill time is stored before any download, so even a pass that downloads nothing
            // restarts the 3-hour window checked in runPeriodicSync.
            setLastCacheFill(System.currentTimeMillis());
            updateSuccess = new MetaDataDownloader(getApplicationContext())
                    .updateMetaData(isNotGfnTvMode, false, msg, foreGrndFillCache);

            // Outside SDK context 2, the media fill runs whatever updateMetaData returned; in
            // context 2 the web fill needs a successful update.
            if (isNotGfnTvMode) {
                downloadedContentCount = fillNonWebContentCache();
            } else {
                if (updateSuccess) {
                    fillWebContentCache(false);
                }
            }

            // A completed pass, even one that queued nothing, clears the pending-sync flag set
            // when status was posted.
            setPendingSync(this, false);

            sendBroadcast(AnaStatusHelper.createCacheSyncDoneIntent(getApplicationContext()));

        }
        return downloadedContentCount;
    }

    /**
     * Drains pendingFeeds and keeps feeds that were not pruned, have status 1 and are not paused;
     * used instead of collectUnlistedFeeds when prefetch is not allowed.
     */
    private List collectNonResidentFeeds(Set deleted) {
        List feedsNotLocalCheck = new ArrayList();
        Iterator iterator = pendingFeeds.iterator();
        while (iterator.hasNext()) {
            AnaFeedItem feed = (AnaFeedItem) iterator.next();
            // Only keep feeds that were not pruned, have status 1 and are not paused
            if (deleted.contains(feed.getId()) || feed.getStatus() != 1
                    || feed.isDownloadPaused()) {
            } else {
                feedsNotLocalCheck.add(feed);
            }
            // Every element is removed, kept or not, so pendingFeeds ends empty.
            pendingFeeds.remove(feed);
        }
        return feedsNotLocalCheck;
    }

    /**
     * Queues the given ids in the configured download order under the same policy rules as
     * fillNonWebContentCache, prunes, downloads and returns the ids that became ready. The
     * fromPush argument goes straight to the download manager as its second argument.
     */
    private List queueFeedsById(String[] feedIds, boolean fromPush) {

        List downloadIds = new ArrayList();

        ArrayList fillCacheIds = new ArrayList(Arrays.asList(feedIds));
        // Sources are reloaded first, because the loop below skips any feed whose provider is
        // missing from this map.
        loadContentSources();
        countReadyUnviewedFeeds();

        String controllingProperty = AnaUtils.getDownloadOrderClause(getApplicationContext());

        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                AnaProviderContract.getIdSelectionClause(fillCacheIds), null, controllingProperty);

        AnaDownloadPolicyManager downloadManager = downloadPolicyManager;

        int policyCode;
        int cacheCount = 0;
        int policyResult = 0;

        if (cursor != null) {
            cursor.moveToFirst();
            // fileSize is the total of the feeds accepted so far, so each policy check asks
            // whether everything queued plus this feed fits; after accepting 40 MB and 30 MB, a 50
            // MB feed is checked at 120 MB.
            long fileSize = 0;

            ArrayList fdCategory = AnaServiceUtil.getFeedCategories(getApplicationContext());
            // Both daily-usage calls run once before the loop, ahead of every per-feed
            // isDownloadPermitted call.
            downloadManager.verifyDayUsageTimestamp();
            downloadManager.dailyUsagePrefs();
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());


            while (!cursor.isAfterLast()) {
                AnaFeedItem feed = new AnaFeedItem(cursor);

                AnaContentSource source = ((AnaContentSource) this.contentSources.get(feed.getProvider()));

                // Feeds from unknown or unsubscribed sources, and feeds already ready, are passed
                // over without changing fileSize or policyResult.
                if (source != null && source.isSubscriptionStatus() && !feed.isResourceReady()) {

                    // A rejected priority skips the feed without a policy check, so it cannot end
                    // the scan.
                    boolean acceptedPriority = downloadManager.isAcceptedPriority(feed.getPriority());

                    if (acceptedPriority) {
                        long feedsize = feed.getSize();
                        policyCode = downloadManager.isDownloadPermitted(fileSize + feedsize, feed);
                        policyResult = policyCode;
                        if (policyCode == AnaDownloadPolicyManager.POLICY_OK) {
                            // skip content for categories which are unsubscribed
                            boolean matchCategory =
                                    AnaServiceUtil.matchesSubscribedCategory(fdCategory, feed);
                            // A feed that passes the policy but not the category filter adds
                            // nothing to fileSize, leaving room for later feeds.
                            if (matchCategory) {
                                pendingFeeds.add(feed);
                                downloadIds.add(feed.getId());
                                fileSize += feedsize;
                            }
                        } else {
                            // POLICY_DAY_LIMIT_REACHED is broadcast only when prefetch is allowed; other
                            // denial codes are not broadcast from this path.
                            if (policyCode == AnaDownloadPolicyManager.POLICY_DAY_LIMIT_REACHED && AnaUtils.isPrefetchAllowed(getApplicationContext())) {
                                sendBroadcast(
                                        AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyCode));
                            }

                            // POLICY_INVALID_PRIORITY_FOR_CELL and POLICY_CACHE_FULL skip this feed and keep
                            // scanning. Any other denial stops the scan, since later rows in download order
                            // are not considered.
                            if (policyCode == AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL
                                    || policyCode == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                                // cacheCount only counts skipped feeds for the log line below.
                                cacheCount++;
                            } else {
                                Log.d(this.getClass().getSimpleName(), "Done queueing for download " + policyResult + " size "
                                        + downloadIds.size());
                                break;
                            }
                        }
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        // Queued feeds are unhidden so queries filtered on hidden=0, such as
        // countReadyUnviewedFeeds, include them once ready.
        if (downloadIds.size() > 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("hidden", 0);
            getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, contentValues,
                    AnaProviderContract.getIdSelectionClause(downloadIds), null);
        }

        Set downloaders = new HashSet();
        // Pruning runs when something is queued or when the last policy result was POLICY_CACHE_FULL.
        if (pendingFeeds.size() > 0 || policyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
            // The returned set holds the feeds removed by pruning; the collect methods below use
            // it to drop those feeds from the download list.
            downloaders = pruneCache(true);
        }
        Log.d(this.getClass().getSimpleName(), "Queued for download  " + downloadIds.size() +
                " skip " + cacheCount + " policy  " + policyResult + " pruned " + downloaders.size());

        // Thumbnails are requested while pendingFeeds still holds everything queued, because the
        // collect call below empties it.
        new MetaDataDownloader(getApplicationContext()).downloadThumbnails(pendingFeeds);

        AnaDownloadManager instance = AnaDownloadManager.getInstance(getApplicationContext());

        // When isAppThemeGfntv is true nothing is downloaded, and pendingFeeds is cleared so
        // queued feeds do not carry over into the next pass.
        if (!AnaUtils.isAppThemeGfntv(getApplicationContext())) {
            ExecutorService executorService = instance.downloadFeeds(AnaUtils.isPrefetchAllowed(getApplicationContext())
                            ? collectUnlistedFeeds(downloaders) : collectNonResidentFeeds(downloaders),
                    fromPush, true);
            try {
                // awaitTermination with Long.MAX_VALUE returns only after the executor has been
                // shut down and its tasks have finished, or on interruption, so this worker thread
                // blocks for the whole download.
                executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
            } catch (InterruptedException e) {
            } finally {
                // clearFeeds runs in finally, so the download manager's list is cleared even after
                // an interruption.
                instance.clearFeeds();
            }
        } else {
            pendingFeeds.clear();
        }

        List downloadResult = getReadyFeedIds(downloadIds);
        // A finished download pass clears the aborted flag.
        setAbortedServerNotification(this, false);

        return downloadResult;
    }

    /**
     * Runs only when prefetch is allowed. It walks the feed tree breadth first: top-level feeds
     * (empty parentid) go into a FIFO queue, and each accepted feed appends its children, so
     * parents are checked before children. With purgeFiles true it keeps only web-scope items,
     * orders by the download order clause, and passes purgeFiles on to downloadGenericFeeds.
     */
    private void fillWebContentCache(boolean purgeFiles) {

        if (AnaUtils.isPrefetchAllowed(getApplicationContext())) {

            int checkPolicyResult;
            int policyCode;

            downloadPolicyManager.verifyDayUsageTimestamp();
            downloadPolicyManager.dailyUsagePrefs();

            // Query top-level feeds, restricted to web content when requested
            String selectionExpr = "parentid=''";
            String controllingProperty = null;
            if (purgeFiles) {
                controllingProperty = AnaUtils.getDownloadOrderClause(getApplicationContext());
                selectionExpr = "scope='" + VocScope.WEBCONTENT.name() +
                        "' and " + selectionExpr;
            }
            Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                    selectionExpr, null, controllingProperty);

            Queue queue = new LinkedList();
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        queue.add(new AnaFeedItem(cursor));
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            List downloadList = new ArrayList();
            // The LinkedHashMap keeps acceptance order for the download and removes duplicates by
            // id.
            LinkedHashMap<String, AnaFeedItem> feedList = new LinkedHashMap<>();
            long fileSize = 0;

            checkPolicyResult = 0;
            // Check if we should download, policy check
            while (!queue.isEmpty()) {
                AnaFeedItem item = (AnaFeedItem) queue.remove();
                // An id that is already accepted, such as a child listed by two parents, is
                // skipped; an id rejected earlier is not recorded and can be checked again.
                if (!feedList.containsKey(item.getId())) {
                    if (purgeFiles) {
                        // Unlike the media paths, a feed whose provider has no source entry passes
                        // this check; children from the queue go through it too, so non-web
                        // children are skipped when purgeFiles is true.
                        AnaContentSource source = ((AnaContentSource) this.contentSources.get(item.getProvider()));
                        //Check content source and subscription status
                        if ((source == null || source.isSubscriptionStatus())
                                && item.getScope() == VocScope.WEBCONTENT) {
                            // process Item
                        } else {
                            continue;
                        }
                    }
                    boolean acceptedPriority = downloadPolicyManager.isAcceptedPriority(item.getPriority());
                    if (!acceptedPriority) {
                        continue;
                    }
                    long feedsize = item.getSize();
                    policyCode = downloadPolicyManager.isDownloadPermitted(fileSize + feedsize, item);
                    checkPolicyResult = policyCode;
                    if (policyCode == AnaDownloadPolicyManager.POLICY_OK) {

                        // Only accepted items add to fileSize, so the policy always sees the total
                        // of what will really be downloaded.
                        fileSize += feedsize;
                        feedList.put(item.getId(), item);

                        String childIds = item.getChildId();

                        // Look for children and add them to the download queue
                        if (!TextUtils.isEmpty(childIds)) {
                            // childIds is a comma-separated list; "a,b" leads to two lookups, and
                            // ids with no matching feed are dropped.
                            for (String id : childIds.split(",")) {
                                AnaFeedItem child = AnaFeedController.getAnaFeedItem(getApplicationContext(),
                                        id);
                                if (child != null) {
                                    queue.add(child);
                                }
                            }
                        }
                    } else {
                        // The method already requires prefetch, so the day-limit broadcast needs
                        // no second prefetch check here.
                        if (policyCode == AnaDownloadPolicyManager.POLICY_DAY_LIMIT_REACHED) {
                            sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyCode));
                        }

                        // Only POLICY_INVALID_PRIORITY_FOR_CELL keeps scanning here; POLICY_CACHE_FULL stops
                        // the web scan, unlike the media paths.
                        if (!(policyCode == AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL)) {
                            Log.d(this.getClass().getSimpleName(), "WebContent: Done queueing for download "
                                    + checkPolicyResult + " size " + feedList.size());
                            break;
                        }
                    }
                }
            }
            Log.d(this.getClass().getSimpleName(), "WebContent: Queued for download  " + feedList.size() + ", policy  " + checkPolicyResult);

            // When nothing was accepted there is no pruning, visibility update or download.
            if (!feedList.isEmpty()) {
                // If the scan ended on POLICY_CACHE_FULL, the cache is pruned before downloading.
                // Removed-content pruning is skipped here because of the false argument.
                if (checkPolicyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                    pruneCache(false);
                }

                // keySet keeps the LinkedHashMap's acceptance order for the id list.
                downloadList.addAll(feedList.keySet());
                ContentValues updateValues = new ContentValues();
                updateValues.put("hidden", 0);
                getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, updateValues,
                        AnaProviderContract.getIdSelectionClause(downloadList), null);

                AnaDownloadManager instance = AnaDownloadManager.getInstance(this);
                ExecutorService executorService = instance.downloadGenericFeeds(feedList, purgeFiles);
                try {
                    // Blocks until the generic download executor has been shut down and has
                    // finished, as in the media paths.
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                }
                instance.clearFeeds();
            }
            Log.d(this.getClass().getSimpleName(), "WebContent: Done");
        }
    }

    /**
     * With no recorded post (0) the difference is the full current time, so the first PREPARE_SYNC
     * always posts; a post 3 minutes ago gives 180000, which is not above 300000, so the result is
     * false.
     */
    private boolean isPostStatusIntervalElapsed() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastPostStatusTimeStamp = pref.getLong("last_post_status", 0);

        long currentTime = java.lang.System.currentTimeMillis();

        if (currentTime - lastPostStatusTimeStamp > postStatusInterval) {
            return true;
        }

        return false;
    }


    /**
     * Removes stale never-downloaded feeds when pruneRemovedContent is set. Only when the cache is
     * at its threshold does it then remove expired feeds and least-viewed non-persistent feeds
     * until the safe limit is reached. Returns what deleteFeedFiles reported, which is also used
     * as ids in the provider delete.
     */
    private Set pruneCache(boolean pruneRemovedContent) {

        Set removeDownloadFromManager = new HashSet();
        if (pruneRemovedContent) {
            // removeOldFeeds deletes its own rows, so its results are complete even when the
            // threshold branch below does not run.
            removeDownloadFromManager = removeOldFeeds();
        }

        if (downloadPolicyManager.isCacheAtThreshold()) {
            removeDownloadFromManager.addAll(removeExpiredFeeds());

            // Least-viewed feeds come first and ties go to the lower preference, so a feed with
            // viewcount 0 is removed before one with viewcount 3.
            Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                    "persisttoexpiration=0", null,
                    "viewcount ASC, preference ASC");

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        AnaFeedItem feed = new AnaFeedItem(cursor);
                        // Feeds with saved status 1 are never deleted here, but the loop still
                        // moves past them and checks the safe limit.
                        if (feed.getSavedStatus() != 1) {
                            Set downloaders = AnaServiceUtil.deleteFeedFiles(feed, getApplicationContext());
                            Iterator i = downloaders.iterator();
                            while (i.hasNext()) {

                                removeDownloadFromManager.add(i.next());
                            }
                        }
                        cursor.moveToNext();

                        // The safe-limit check comes after each row, so at least one row is
                        // considered before the loop can stop.
                        if (downloadPolicyManager.isCacheAtSafeLimit()) {
                            break;
                        }
                    }
                }
                cursor.close();
            }

            if (removeDownloadFromManager.size() > 0) {
                Log.d(this.getClass().getSimpleName(), "Prune cache size " + removeDownloadFromManager.size());
                // The accelerator is told about all removed entries before their feed rows are
                // deleted from the provider.
                VocAccelerator.getInstance().onDelete(removeDownloadFromManager);

                getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                        AnaProviderContract.getIdSelectionClause(removeDownloadFromManager), null);
            }
        }
        return removeDownloadFromManager;
    }

    /**
     * Broadcasts a status intent with CACHE_INIT_RESPONSE false, then, if the network is up, posts
     * status when the last fill is more than 3 hours old (10800000 ms) or an earlier attempt was
     * aborted. A fill time that was never recorded (0) does not count as overdue.
     */
    private void runPeriodicSync() {

        setSyncInProgress(true);

        Intent ackIntent = new Intent();
        ackIntent.addCategory("com.akamai.android.sdk");
        ackIntent.setAction("com.akamai.android.sdk.ACTION_VOC_STATUS");
        ackIntent.putExtra("com.akamai.anaina.CACHE_INIT_RESPONSE", false);

        sendBroadcast(ackIntent);

        if (downloadPolicyManager.isNetworkAvailable()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            long lastPostStatusTimeStamp = pref.getLong("last_cache_fill", 0);

            long periodicCacheFillNow = 3 * 60 * 60 * 1000;
            if ((lastPostStatusTimeStamp > 0 && java.lang.System.currentTimeMillis() - lastPostStatusTimeStamp > periodicCacheFillNow)
                    || isAbortedServerNotification(this)
                    ) {
                postStatusToServer(false, "", false);
                setAbortedServerNotification(this, false);
            }
        } else {
            Log.v(this.getClass().getSimpleName(), "Cannot connect to server for periodic sync");
        }
        setSyncInProgress(false);
    }

    /**
     * Resets skip_policy; postStatusToServer calls it after a post that passed the policy.
     */
    public static void clearPolicySkip(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("skip_policy", false);
        editor.commit();
    }

    /**
     * Runs only when the data path has no .json file. It creates the media folder, updates
     * metadata with its second argument true, reloads sources and, if prefetch is allowed, fills
     * by SDK context. The done broadcast is sent only after a successful update, a policy denial
     * broadcasts its code, and the sync flag is cleared on every path.
     */
    private void initCache() {

        if (isDataPathEmpty()) {

            setSyncInProgress(true);

            File videoAuthFolder = new File(VocUtils.getMediaPath(getApplicationContext()));
            if (!videoAuthFolder.exists()) {
                File videoFolder = getExternalFilesDir(null);
                // File.mkdir creates only the last path element, so the folder is made only if its
                // parent already exists.
                videoAuthFolder.mkdir();
            }

            int checkPolicy = downloadPolicyManager.isDownloadPermitted();

            if (checkPolicy == AnaDownloadPolicyManager.POLICY_OK) {

                sendBroadcast(AnaStatusHelper.createCacheSyncStartIntent(getApplicationContext()));
                boolean isNotGfnTvMode = AnaUtils.getSDKContext(getApplicationContext()) != 2;
                boolean updated = new MetaDataDownloader(getApplicationContext())
                        .updateMetaData(isNotGfnTvMode, true, "", false);
                if (updated) {
                    loadContentSources();
                    if (AnaUtils.isPrefetchAllowed(getApplicationContext())) {
                        if (isNotGfnTvMode) {
                            fillNonWebContentCache();
                        } else {
                            fillWebContentCache(false);
                        }
                    }
                    sendBroadcast(AnaStatusHelper.createCacheSyncDoneIntent(getApplicationContext()));
                }
            } else {
                sendBroadcast(AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), checkPolicy));
            }
        }
        setSyncInProgress(false);

    }

    /**
     * Static entry point that runs one congestion check on the detector singleton.
     */
    public static void detectCongestion(Context context) {
        CongestionDetector.getInstance(context).detectCongestion();
    }

    /**
     * Writes last_post_status, which isPostStatusIntervalElapsed and isPostStatusStale both read;
     * commit is synchronous.
     */
    private void recordPostStatusTime() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("last_post_status", System.currentTimeMillis());
        editor.commit();
    }

    /**
     * Fills the web cache first, then queues audio and video feeds in download order under the
     * policy, prunes, downloads, and checks for congestion on a timer while downloading. Returns
     * how many more ready, unviewed, visible feeds exist than before, floored at 0: 5 before and 8
     * after gives 3, and a prune that leaves 4 gives 0.
     */
    private int fillNonWebContentCache() {

        int cachedCount = 0;

        List downloadList = new ArrayList();

        loadContentSources();

        int totalCachedFeedCount = countReadyUnviewedFeeds();
        int updatedCachedFeedCount = 0;

        // Fill the web content cache first
        fillWebContentCache(true);

        // Then queue the audio and video feeds
        List types = new ArrayList();
        types.add(VocScope.AUDIO.name());
        types.add(VocScope.VIDEO.name());


        String controllingProperty = AnaUtils.getDownloadOrderClause(getApplicationContext());
        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                AnaProviderContract.getSelectionClauseByName("scope", types), null, controllingProperty);

        int checkPolicyResult = 0;
        int policyCode;
        AnaDownloadManager instance = AnaDownloadManager.getInstance(getApplicationContext());
        Timer timer = null;

        try {
            if (cursor != null) {
                cursor.moveToFirst();
                long fileSize = 0;
                ArrayList fdCategory = AnaServiceUtil.getFeedCategories(getApplicationContext());
                downloadPolicyManager.verifyDayUsageTimestamp();
                downloadPolicyManager.dailyUsagePrefs();

                // A stored max_content_duration of 0 or less turns off the HLS size scaling below.
                int congestionMaxDuration = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getInt("max_content_duration", 0);

                while (!cursor.isAfterLast()) {
                    AnaFeedItem feedItem = new AnaFeedItem(cursor);
                    AnaContentSource source = ((AnaContentSource) this.contentSources.get(feedItem.getProvider()));

                    if (source != null && source.isSubscriptionStatus() && !feedItem.isResourceReady()) {
                        boolean acceptedPriority = downloadPolicyManager.isAcceptedPriority(feedItem.getPriority());

                        if (acceptedPriority) {
                            long feedsize = feedItem.getSize();
                            // Scale HLS content size down to the maximum allowed duration
                            if (feedItem.getType().equals("m3u8") && feedItem.getDuration() > congestionMaxDuration && congestionMaxDuration > 0) {
                                // The size is scaled in proportion to the allowed duration: 600 MB
                                // over a duration of 1200 with a maximum of 300 gives 0.5 per
                                // unit, so 150 MB is checked and added to fileSize.
                                double percent = (double) feedsize / feedItem.getDuration();
                                feedsize = (long) (percent * congestionMaxDuration);
                            }
                            policyCode = downloadPolicyManager.isDownloadPermitted(fileSize + feedsize, feedItem);
                            checkPolicyResult = policyCode;
                            if (policyCode == AnaDownloadPolicyManager.POLICY_OK) {
                                boolean matchCategory = AnaServiceUtil.matchesSubscribedCategory(fdCategory, feedItem);
                                // skip content for categories which are unsubscribed
                                if (matchCategory) {
                                    pendingFeeds.add(feedItem);
                                    downloadList.add(feedItem.getId());
                                    fileSize += feedsize;
                                }
                            } else {
                                // As in queueFeedsById, the day-limit broadcast also needs
                                // prefetch to be allowed.
                                if (policyCode == AnaDownloadPolicyManager.POLICY_DAY_LIMIT_REACHED && AnaUtils.isPrefetchAllowed(getApplicationContext())) {
                                    sendBroadcast(
                                            AnaStatusHelper.createPolicyResultIntent(getApplicationContext(), policyCode));
                                }

                                if (!(policyCode == AnaDownloadPolicyManager.POLICY_INVALID_PRIORITY_FOR_CELL
                                        || policyCode == AnaDownloadPolicyManager.POLICY_CACHE_FULL)) {
                                    Log.d(this.getClass().getSimpleName(), "NonWebcontent: Done queueing for download " +
                                            checkPolicyResult + " size " + downloadList.size());
                                    break;
                                }
                                // Counts feeds skipped for priority-on-cell or cache-full denials;
                                // used only in the log.
                                cachedCount++;
                            }
                        }
                    }
                    cursor.moveToNext();
                }
                cursor.close();
            }

            // The preference is in seconds and becomes milliseconds below, so 30 becomes 30000; an
            // interval of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException,
            // which the catch below logs, skipping the downloads.
            long pollInterval = AnaUtils.getCongestionPollInterval(getApplicationContext());
            // The timer is created even when nothing is queued. It is also cancelled in the finally
            // block, so an exception does not leave a scheduled task running.
            timer = new Timer();
            pollInterval *= 1000;

            if (downloadList.size() > 0) {
                // Set the download list items as visible
                ContentValues contentValues = new ContentValues();
                contentValues.put("hidden", 0);
                getContentResolver().update(AnaProviderContract.CONTENT_URI_FEEDS, contentValues,
                        AnaProviderContract.getIdSelectionClause(downloadList), null);

                // Start congestion detection
                CongestionDetector.getInstance(getApplicationContext()).startDetection();

                // Schedule periodic congestion checks
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        CongestionDetector.getInstance(getApplicationContext()).detectCongestion();
                    }
                };
                // The first check runs after 1 second and later checks every pollInterval
                // milliseconds until the timer is cancelled.
                timer.scheduleAtFixedRate(task, 1000, pollInterval);
            }


            // Thumbnails are fetched before the collect call empties pendingFeeds.
            new MetaDataDownloader(getApplicationContext()).downloadThumbnails(pendingFeeds);

            // Get the set of feeds which are removed and cannot be downloaded to cache
            Set removedFeedsList = new HashSet();
            if (pendingFeeds.size() > 0 || checkPolicyResult == AnaDownloadPolicyManager.POLICY_CACHE_FULL) {
                // Pruning runs if anything is queued or the last policy result was cache full, and
                // its result keeps pruned feeds out of the download list.
                removedFeedsList = pruneCache(true);
            }

            Log.d(this.getClass().getSimpleName(), "NonWebcontent Queued for download  " + downloadList.size() +
                    " skip " + cachedCount + " policy  " + checkPolicyResult + " pruned " + removedFeedsList.size());

            if (!AnaUtils.isAppThemeGfntv(getApplicationContext())) {
                ExecutorService executorService = instance.downloadFeeds(AnaUtils
                                .isPrefetchAllowed(getApplicationContext()) ? collectUnlistedFeeds(removedFeedsList) :
                                collectNonResidentFeeds(removedFeedsList),
                        false, false);
                try {
                    // Blocks until the download executor has been shut down and its tasks have
                    // finished.
                    executorService.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
                } catch (InterruptedException e) {
                }
            } else {
                pendingFeeds.clear();
            }

            Log.d(this.getClass().getSimpleName(), "NonWebContent: Done");
            // The count is taken again after downloads and pruning, which gives the difference
            // returned below.
            updatedCachedFeedCount = countReadyUnviewedFeeds();
            setAbortedServerNotification(this, false);

            // Stop congestion monitoring
            timer.cancel();

        } catch (Exception e) {
            Log.e(this.getClass().getSimpleName(), "downloadResources ", e);
        } finally {
            // clearFeeds and timer cancellation run on every exit path.
            instance.clearFeeds();
            if (timer != null) {
                timer.cancel();
            }
        }

        return (updatedCachedFeedCount - totalCachedFeedCount) > 0 ? (updatedCachedFeedCount - totalCachedFeedCount) : 0;
    }

    /**
     * Returns true when the data directory is missing or unreadable (listFiles returns null) or
     * contains no file ending in .json; other files are ignored.
     */
    private boolean isDataPathEmpty() {

        boolean isDataPathEmpty = true;
        File datapath = new File(VocUtils.getDataPath(getApplicationContext()));
        File[] datafiles = datapath.listFiles();

        if (datafiles != null) {
            for (int i = 0; i < datafiles.length; i++) {
                if (datafiles[i].getName().endsWith(".json")) {
                    isDataPathEmpty = false;
                    break;
                }
            }
        }

        return isDataPathEmpty;
    }

    /**
     * Returns the congestion detector singleton's debug info.
     */
    public static String getResponseStr(Context context) {
        return CongestionDetector.getInstance(context).getDebugInfo();
    }

    /**
     * Scans every feed and deletes the files of those whose expiry date is before the current UTC
     * time, except saved ones, then deletes their rows in one provider call.
     */
    private Set removeExpiredFeeds() {

        Set removeAll = new HashSet();

        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null, null, null, null);

        if (cursor != null) {

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaFeedItem feed = new AnaFeedItem(cursor);
                // Expiry is compared with UTC milliseconds, so feed expiry dates must use the same
                // clock.
                if (AnaUtils.getCurrentUTCTimeInMillis() > feed.getExpiryDate() && feed.getSavedStatus() != 1) {
                    Set downloaders = AnaServiceUtil.deleteFeedFiles(feed, getApplicationContext());
                    Iterator i = downloaders.iterator();
                    while (i.hasNext()) {

                        removeAll.add(i.next());
                    }
                }

                cursor.moveToNext();
            }
            cursor.close();

            if (removeAll.size() > 0) {
                getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                        AnaProviderContract.getIdSelectionClause(removeAll), null);
            }
        }
        return removeAll;
    }


    /**
     * Removes feeds that were never downloaded, were created more than 24 hours ago (86400000 ms)
     * and are not saved; a feed created 25 hours ago and still not ready is removed, while a ready
     * feed is kept at any age.
     */
    private Set removeOldFeeds() {

        Set removeAll = new HashSet();

        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), null,
                null, null, null);

        long currentTime = AnaUtils.getCurrentUTCTimeInMillis();
        long pruneInterval = 24 * 60 * 60 * 1000;

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                AnaFeedItem feed = new AnaFeedItem(cursor);

                if (!feed.isResourceReady() && (currentTime - feed.getCreationTimestamp()) > pruneInterval
                        && feed.getSavedStatus() != 1) {
                    Log.d(this.getClass().getSimpleName(),
                            "Removing old content " + currentTime + " " + feed.getCreationTimestamp() + feed.getTitle());
                    Set downloaders = AnaServiceUtil.deleteFeedFiles(feed, getApplicationContext());
                    Iterator i = downloaders.iterator();
                    while (i.hasNext()) {
                        removeAll.add(i.next());
                    }
                }
                cursor.moveToNext();
            }

            // Rows are deleted in one provider call, using the entries returned by deleteFeedFiles
            // as ids.
            if (removeAll.size() > 0) {
                getContentResolver().delete(AnaProviderContract.CONTENT_URI_FEEDS,
                        AnaProviderContract.getIdSelectionClause(removeAll), null);
            }
            cursor.close();
        }

        return removeAll;
    }

    /**
     * True after a server contact was skipped because of the policy; runPeriodicSync reads it to
     * post status early.
     */
    public static boolean isAbortedServerNotification(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);

        return preferences.getBoolean("abortedNotification", false);
    }

    /**
     * True from a status post until a fill or id download pass completes.
     */
    public static boolean isPendingSync(Context mContext) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        return preferences.getBoolean("pending_sync", false);
    }

    /**
     * Synchronized on the class, as setSyncInProgress is, so a reader never sees the flag half-way
     * through an update.
     */
    public static synchronized boolean isSyncInProgress() {
        return syncInProgress;
    }

    /**
     * Reads the static flag set after a PREPARE_SYNC post.
     */
    public static boolean ispPeriodicSyncFlagSet() {
        return periodicSyncFlag;
    }

    /**
     * Clears the map before reloading, so removed sources do not linger; a null cursor leaves it
     * empty, and the media paths then skip every feed.
     */
    private void loadContentSources() {

        this.contentSources.clear();

        Cursor cursor = getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()),
                null, null, null, null);

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                // Insert into the map
                AnaContentSource source = new AnaContentSource(cursor);
                contentSources.put(source.getId(), source);
                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Reads the count from the first column of the first row of the count URI; returns 0 when the
     * cursor is null or has no rows.
     */
    private int countReadyUnviewedFeeds() {

        Cursor cursor = getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS_COUNT, null,
                "resourceready=1 AND viewcount=0 AND hidden=0",
                null, null);

        int result = 0;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                synchronized (this) {
                    result = cursor.getInt(0);
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * commit writes synchronously, so a later read in the same pass sees the new value.
     */
    public static void setAbortedServerNotification(Context mContext, boolean state) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("abortedNotification", state);
        editor.commit();
    }

    /**
     * Written true when status is posted and false after a fill or download pass.
     */
    public static void setPendingSync(Context mContext, boolean pendingSync) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pending_sync", pendingSync);
        editor.commit();
    }

    /**
     * Clearing the flag also resets periodicSyncFlag, so a PREPARE_SYNC mark lasts only until the
     * next pass finishes.
     */
    public static synchronized void setSyncInProgress(boolean inProgress) {
        syncInProgress = inProgress;

        if (!inProgress) {
            periodicSyncFlag = false;
        }
    }

    /**
     * Returning null means the service can only be started with intents, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * For every intent it creates the VocService, reads the maximum content duration and finishes
     * any pending cache move before sending the action to its handler; actions that match no
     * branch are ignored.
     */
    @Override
    public void onHandleIntent(Intent intent) {
        VocService.createVocService(this);

        final Context context = getApplicationContext();

        // Check max content duration for congestion
        maxContentDuration = AnaUtils.getMaxContentDuration(context);

        // A move recorded as pending is carried out with the last argument true before any action
        // runs; ACTION_MOVE_CACHE passes false.
        if ((context != null) && (VocUtils.isPendingMoveState(context))) {
            String src = VocUtils.getPendingMoveSrc(context);
            String dst = VocUtils.getPendingMoveDest(context);
            AnaCacheManager cm = AnaCacheManager.createAnaCacheManager(context);
            cm.moveCache(src, dst, true);
        }

        Log.i(this.getClass().getSimpleName(), intent.getAction());
        if (intent.getAction().equals("com.akamai.anaina.INIT_CACHE")) {
            Log.v(this.getClass().getSimpleName(), "Init cache request");
            initCache();
        } else if (intent.getAction().equals("com.akamai.anaina.CLEAR_CACHE")) {
            Log.v(this.getClass().getSimpleName(), "Clear cache request");
            AnaServiceUtil.clearLocalFeedData(this);
        } else if (intent.getAction().equals("com.akamai.anaina.PERIODIC_FILL_CACHE")) {
            Log.v(this.getClass().getSimpleName(), "Periodic fill cache request");
            runPeriodicSync();
        } else if (intent.getAction().equals("com.akamai.anaina.FORCE_FILL_CACHE")) {
            Log.v(this.getClass().getSimpleName(), "Force fill cache request");
            forceFillCache(false);
        } else if (intent.getAction().equals("com.akamai.anaina.NOTIFICATION_FILL_CACHE")) {
            Log.v(this.getClass().getSimpleName(), "Notification based fill cache request");

            String msg = "";
            // Without the extra, msg stays empty and is passed to fillCacheForNotification as is.
            if (intent.hasExtra("notification")) {
                msg = intent.getStringExtra("notification");
            }
            Log.d(this.getClass().getSimpleName(), "Notification data: " + msg);
            fillCacheForNotification(msg, intent.getBooleanExtra("com.akamai.anaina.FOREGROUND_FILL_CACHE", false));

        } else if (intent.getAction().equals("com.akamai.anaina.PREPARE_SYNC")) {
            Log.v(this.getClass().getSimpleName(), "Prepare sync cache request");
            // PREPARE_SYNC is throttled to at most one status post every 5 minutes.
            if (isPostStatusIntervalElapsed()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // Stores, in UTC milliseconds, when this sync request was received.
                editor.putLong("gcm_recv_ts", AnaUtils.getCurrentUTCTimeInMillis());
                editor.commit();
                String msg = "";
                if (intent.hasExtra("com.akamai.vocsdk")) {
                    msg = intent.getStringExtra("com.akamai.vocsdk");
                }
                postStatusToServer(false, msg, false);
                // The flag is set after the post returns, so any setSyncInProgress(false) inside
                // the post has already run and the flag stays true until the next pass ends.
                periodicSyncFlag = true;
            } else {
                Log.v(this.getClass().getSimpleName(), "Prepare sync req within cache fill interval");
            }
        } else if (intent.getAction().equals("com.akamai.anaina.CONFIG_CHANGE")) {
            Log.v(this.getClass().getSimpleName(), "Send config change request");
            postConfigChangeToServer();
        } else if (intent.getAction().equals("com.akamai.anaina.PURGE_CACHE")) {

            String action = intent.getStringExtra("purgeType");
            // The purge-required flag defaults to true when the extra is absent.
            boolean reset = intent.getBooleanExtra("isPurgeRequire", true);
            ArrayList idList = intent.getStringArrayListExtra("purgeId");

            Log.v(this.getClass().getSimpleName(), "purge cache request " + action + " " + idList);
            AnaServiceUtil.handlePurge(action, idList, reset, this);

        } else if (intent.getAction().equals("com.akamai.anaina.ACTION_DOWNLOAD_FEEDS")) {
            // A missing id array arrives as null, and downloadFeeds then does nothing.
            downloadFeeds(intent.getStringArrayExtra("fillcacheids"), intent.getBooleanExtra("foregroundDownload", false));
        } else if (intent.getAction().equals("com.akamai.anaina.ACTION_MOVE_CACHE")) {
            String src = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_SOURCE_LOCATION");
            String dst = intent.getStringExtra("com.akamai.anaina.MOVE_CACHE_DEST_LOCATION");

            AnaCacheManager cm = AnaCacheManager.createAnaCacheManager(context);
            cm.moveCache(src, dst, false);

        } else if (intent.getAction().equals("com.akamai.anaina.FOREGROUND_FILL_CACHE")) {
            // The forced fill runs only when a post was recorded and it is more than an hour old.
            if (isPostStatusStale()) {
                Log.v(this.getClass().getSimpleName(), "FG fill cache request");
                forceFillCache(true);
            } else {
                Log.v(this.getClass().getSimpleName(), "FG fill cache request within the threshold");
            }
        }
    }

    /**
     * Sends the status with its config flag set when the policy allows; otherwise sets the aborted
     * flag so the next periodic sync posts status.
     */
    public void postConfigChangeToServer() {

        int checkPolicy = downloadPolicyManager.isDownloadPermitted();
        if (checkPolicy == AnaDownloadPolicyManager.POLICY_OK) {
            statusReporter.refreshAndSendStatus(true, false, false);
        } else {
            setAbortedServerNotification(getApplicationContext(), true);
        }
    }
}
