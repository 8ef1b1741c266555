package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Download management class. 
 * Handles resource downloads and normal web cache handled requests.
 */
public class AnaDownloadManager {

	private static final int DOWNLOAD_THREAD_COUNT = 2;
	private ExecutorService downloadExecutor;
	private static AnaDownloadManager instance;
	private Context context;
	private Map contentSources = new HashMap();
	private HashSet feedIds = new HashSet();
	/** Keeps track of running downloads */
	private Map runningTasks = new HashMap();
	private FeedResourceDownloader singleFeedTask;
	private Thread singleFeedThread;
	private AnaDownloadPolicyManager policyManager;
	private ExecutorService foregroundExecutor;
	
	private AnaDownloadManager(Context context) {
		this.context = context;
		policyManager = new AnaDownloadPolicyManager(this.context);
		downloadExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREAD_COUNT);
		foregroundExecutor = Executors.newSingleThreadExecutor();
		loadContentSources();
	}
	
	/**
	 * Synchronized so concurrent first calls create only one instance; the first caller's context
	 * is kept for the life of the process.
	 */
	synchronized public static AnaDownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new AnaDownloadManager(context);
		}
		return instance;
	}
	
	synchronized public boolean containsFeed(String id) {
		return feedIds.contains(id);
	}
	
	synchronized public boolean addFeed(String id) {
		return feedIds.add(id);
	}
	
	synchronized public boolean addRunnable(String id, FeedResourceDownloader runnable) {
		boolean added = false;
		if (!runningTasks.containsKey(id)) {
			runningTasks.put(id, runnable);
			added = true;
		}
		return added;
	}
	
	/**
	 * Also drops any running task entry, so a later addRunnable for the same id succeeds.
	 */
	synchronized public boolean removeFeed(String id) {
		runningTasks.remove(id);
		return feedIds.remove(id);
	}
	
	synchronized public void clearFeeds() {
		feedIds.clear();
		runningTasks.clear();
	}
	
	private void loadContentSources() {
		contentSources.clear();
		// Rebuilds the map from scratch so that sources deleted from the provider do not linger.
		Cursor cursor = context.getContentResolver().query(Uri
				.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null,
				null, null, null);
		if (cursor != null) {
			// On an empty cursor moveToFirst places it after the last row, so the loop does not
			// run.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				AnaContentSource source = new AnaContentSource(cursor);
				contentSources.put(source.getId(), source);
				cursor.moveToNext();
			}
			cursor.close();
		}
	}
	
	public ExecutorService downloadFeeds(List feeds, boolean downloadResources, boolean serviceMediaRequest) {
		if (downloadExecutor == null) {
			downloadExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREAD_COUNT);
		} else if (downloadExecutor.isShutdown()) {
			downloadExecutor = Executors.newFixedThreadPool(DOWNLOAD_THREAD_COUNT);
		}
		// Reloaded on every call so that sources added since construction are found when looking
		// up the auth flag.
		loadContentSources();
		int maxContentDuration = AnaUtils.getMaxContentDuration(context);
		Iterator iterator = feeds.iterator();
		while (iterator.hasNext()) {
			AnaFeedItem feed = (AnaFeedItem) iterator.next();
			//mark the feed resource as not-paused now
			ContentValues values = new ContentValues();
			values.put("paused", false);
			context.getContentResolver().update(
					Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
							.toString() + "/" + feed.getId()), values, null,
					null);
			//check if this feed requires authorization
			AnaContentSource source = (AnaContentSource) contentSources.get(feed
					.getProvider());
			boolean isUrlAuthRequired = false;
			// A feed whose provider is unknown is downloaded without URL authorization.
			if (source != null) {
				isUrlAuthRequired = source.isUrlAuthRequired();
			}
			FeedResourceDownloader task = new FeedResourceDownloader(feed,
					policyManager, context, isUrlAuthRequired,
					serviceMediaRequest, maxContentDuration, true);
			// A feed already present in runningTasks is skipped, so the same feed is not
			// downloaded twice at once.
			if (addRunnable(feed.getId(), task)) {
				downloadExecutor.submit(task);
			}
		}
		// shutdown only stops new submissions; already queued tasks still run. A later call sees
		// the pool as shut down and builds a new one.
		downloadExecutor.shutdown();
		return downloadExecutor;
	}
	
	/**
	 * Download the media content from inputstream and store locally
	 */
	public void downloadFromInputStream(InputStream input, String feedId,
			AkaResponseHeaderParser parser) throws IOException {
		/*
		 * when the foreground caching policy is enabled, the policy manager
		 * decides whether the download is permitted
		 */
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		
		boolean isPolicyEnabled = settings.getBoolean(
				"enablePolicyForegroundCaching", false);
		boolean isDownloadPermitted = true;
		
		if (isPolicyEnabled) {
			// The policy manager signals permission with POLICY_OK; any other value blocks the download.
			isDownloadPermitted = (policyManager.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK);
		}
		
		BufferedOutputStream outStream = null;
		Cursor cursor = null;
		AnaFeedItem feedItem = null;
		boolean registered = false;

		try {
			//download file from given input stream
			long start = System.currentTimeMillis();
			String[] params = new String[] { feedId };
			
			cursor = context.getContentResolver().query(
					Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
					null, "_id=?", params, null);
			
			// Only the first row is read; "_id" is the key, so at most one row is expected. If no
			// row matches, nothing is written and the input stream is left unread.
			if (cursor != null && cursor.moveToFirst()) {
				feedItem = new AnaFeedItem(cursor);
				String feedType = feedItem.getType();
				/**
				 * we check if the resource is ready here, if yes we just skip
				 *  downloading it and close the cursor
				 */
				if(!feedItem.isResourceReady() && !feedType.equals("m3u8")){
					// A null runnable is registered so a concurrent download of the same feed is
					// refused; the finally block removes the entry only when it was added here.
					registered = addRunnable(feedItem.getId(), null);
					if (registered && isDownloadPermitted) {
						boolean isWebContent = feedItem.getScope() == VocScope.WEBCONTENT;
						
						URL feedUrl = new URL(feedItem.getUrl());
						// Only web-content fetched over https is stored encrypted; the stream is
						// wrapped before any byte is written, so the whole file is encrypted.
						if(isWebContent && feedUrl.getProtocol().equalsIgnoreCase("https")){
							//need to encrypt content
							CipherHelper cipher = new CipherHelper(context);
							input = cipher.encryptStream(input);
						}
						File outFile = new File(VocUtils.getMediaPath(context) + feedItem.getVideoFileName());
		
						if (!outFile.exists()) { 
							outFile.createNewFile();
						}
						outStream = new BufferedOutputStream(new FileOutputStream(outFile));
						int read = 0;
						byte[] bytes = new byte[4096];
						// read() returns -1 at end of stream; a return of 0 also ends the loop,
						// which a blocking stream does not give.
						while ((read = input.read(bytes)) > 0) {
							outStream.write(bytes, 0, read);
						}
						outStream.flush();
		
						long now = System.currentTimeMillis();
						long duration = (now - start);
						//mark the db entry as resourceReady == true
						ContentValues values = new ContentValues();
						values.put("resourceready", true);
						long sizeDownloaded = outFile.length();
						// A zero-length file never overwrites the stored size, so an empty
						// download keeps the size from the feed metadata.
						if (feedItem.getSize() != sizeDownloaded && sizeDownloaded > 0) {
							values.put("size", sizeDownloaded);
						}
						
						//we set header related changes in case of web content
						if(isWebContent){
							String contentType = parser.getContentType();
							if(!TextUtils.isEmpty(contentType) && !contentType.equals(feedType)){
								values.put("feedtype", contentType);
							}
							
							values.put("responseheaders", 
									FeedResourceDownloader.encodeHeaders(parser.getBareHeaders()));
							//have to convert to seconds because expiry returned is in millseconds
							
							values.put("maxage", parser.getExpiry() / 1000L);
							//mark refresh timestamp for this feed
							values.put("refreshtimestamp", System.currentTimeMillis());
						}
						
						context.getContentResolver().update(
								Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
										.toString() + "/" + feedItem.getId()),
								values, null, null);
						//also make the entry in DB for reporting purpose
						values.clear();
		
						values.put("_id", feedItem.getId());
						values.put("downloadsize", sizeDownloaded);
						values.put("downloadtime", System
								.currentTimeMillis());
						// Converted to seconds as a float, e.g. 2500 ms becomes 2.5.
						values.put("downloadduration",
								duration / 1000.0f);
						values.put("downloadtype",
								AnaUtils.getCurrentNetworkType(context));
		
						context.getContentResolver().insert(
								AnaProviderContract.DOWNLOAD_STATS_URI, values);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (feedItem != null && registered) {
				// Called under the instance lock, like the synchronized add and remove methods
				// that guard this map.
				synchronized (this) {
					runningTasks.remove(feedItem.getId());
				}
			}
			if (cursor != null) {
				cursor.close();
			}
			if (outStream != null) {
				outStream.close();
			}
		}
	}
	/**
	 * Download the resources related to feeds.
	 */
	public ExecutorService downloadGenericFeeds(LinkedHashMap feeds, boolean downloadImmediate) {
		ExecutorService executor = null;
		if (downloadImmediate) {
			// An immediate request gets two parallel workers; otherwise feeds download one at a
			// time in map insertion order.
			executor = Executors.newFixedThreadPool(DOWNLOAD_THREAD_COUNT);
		} else {
			executor = Executors.newSingleThreadExecutor();
		}
		Iterator iterator = feeds.values().iterator();
		while (iterator.hasNext()) {
			AnaFeedItem feed = (AnaFeedItem) iterator.next();
			FeedResourceDownloader task = new FeedResourceDownloader(feed,
					policyManager, context, false, false,
					AnaUtils.getMaxContentDuration(context), false);
			if (addRunnable(feed.getId(), task)) {
				executor.submit(task);
			}
		}
		// A new executor is made per call and shut down once all tasks are queued, so callers can
		// await termination on the returned instance.
		executor.shutdown();
		return executor;
	}
	
	/**
	 * Download a single feed's resources.
	 */
	public void downloadSingleFeed(AnaFeedItem feed, int maxContentDuration) {
		// Sources are reloaded only when the provider is missing, which avoids a provider query
		// for every single-feed download.
		if (contentSources.isEmpty() || !contentSources.containsKey(feed.getProvider())) {
			loadContentSources();
		}
		//check if this feed requires authorization
		AnaContentSource source = (AnaContentSource) contentSources.get(feed
				.getProvider());
		boolean isUrlAuthRequired = false;
		if(source != null){
			isUrlAuthRequired = source.isUrlAuthRequired();
		}
		// Only one single-feed download runs at a time; starting a new one cancels the previous
		// task. Its runningTasks entry is removed here, so a restart of the same feed is
		// accepted by addRunnable.
		if (singleFeedThread != null) {
			singleFeedTask.cancel();
			synchronized (this) {
				runningTasks.values().remove(singleFeedTask);
			}
		}
		//mark the feed resource as not-paused now
		ContentValues values = new ContentValues();
		values.put("paused", false);
		context.getContentResolver().update(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()
						+ "/" + feed.getId()), values, null, null);
		
        singleFeedTask = new FeedResourceDownloader(feed, policyManager, context, 
        		isUrlAuthRequired, false, maxContentDuration, true);
        if (addRunnable(feed.getId(), singleFeedTask)) {
        	singleFeedThread = new Thread(singleFeedTask);
        	singleFeedThread.start();
        }
	}
	
	/** 
	 * Get the executor that will handle all web-cache requests that 
	 * need to be treated with foreground priority
	 */
	public ExecutorService getForegroundCacheHandler() {
		return foregroundExecutor;
	}
	
	public HashSet getPausedDownloads() {
		HashSet paused = new HashSet();
		String[] params = new String[] { "1" };
		Cursor cursor = context.getContentResolver().query(
				Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()),
				null, "paused=?", params, null);
		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				// Column 0 is assumed to hold the feed id.
				paused.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();
		}
		return paused;
	}
	
	/**
	 * While pausing ongoing download, we not only cancel the FeedResourceDownloader
	 * but also remove the feed id entry from our running list.
	 */
	public void pauseDownload(AnaFeedItem feed) {
		if (feed != null) {
			//mark the feed resource as paused now
			ContentValues values = new ContentValues();
			values.put("paused", true);
			context.getContentResolver().update(
					Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS
							.toString() + "/" + feed.getId()), values, null,
					null);
			// Read under the instance lock, as other methods change this map under it.
			FeedResourceDownloader task;
			synchronized (this) {
				task = (FeedResourceDownloader) runningTasks.get(feed.getId());
			}
			if (task != null) {
				// The task checks that it still belongs to this feed before cancelling.
				task.cancelIfMatches(feed);
				removeFeed(feed.getId());
			}
		}
	}

}
