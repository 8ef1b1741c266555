package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.util.Log;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class provide wrapper methods for the feed controller.
 */
public class AnaFeedController {

	private static void deleteUnusedTags(Context context, String tagId){

		// Counts ids whose delete removed at least one row; used only for the log line.
		int cnt=0;

		if((tagId == null) || (tagId.isEmpty())){
			return;
		}

		long eTime = System.currentTimeMillis();

		String[] args = new String[2];
		
		// Each comma-separated id is tried on its own; an empty piece, as from "a,,b", is still
		// sent as an id and simply matches no row.
		String[] vals = tagId.split(",");

		for(String val: vals){
			try {

				args[0] = val;
				// The LIKE pattern matches the id anywhere in feeditem.tags, so tag "1" also
				// counts as in use when a feed carries tag "12".
				args[1] = "%"+val+"%";

				// A tag row is removed only when it is of type 4 and no feed item still mentions
				// it; tags of other types are never touched here.
				String where = "feedtag._id=? AND feedtag.type=4 AND  ((select count(*) from feeditem where feeditem.tags like ? ) < 1)";

				int affectedRows  = context.getContentResolver().delete(AnaProviderContract.FEED_TAGS_URI, where, args);

				if (affectedRows > 0){
					cnt++;
				}
			} catch (Exception e) {
				Log.d("AnaFeedController", "Exception deleting tag "+val);
			}
		}
		eTime = System.currentTimeMillis() - eTime;
		Log.d("AnaFeedController", "Unused Tags removed "+ cnt + " ts "+eTime);
	}


	/**
	 * Clear https web content 
	 * 
	 * @param context
	 */
	public static void clearHttpsWebContent(Context context) {

		Cursor cur = null;

		try{

			String strWhere = "scope='" + VocScope.WEBCONTENT.name () + "'"
					+ " and url like 'https%'";

			Uri feedContentUri = Uri.parse (AnaProviderContract.CONTENT_URI_FEEDS.toString ());
			cur = context.getContentResolver ().query (feedContentUri,
					null,
					strWhere,
					null,
					null
					);

							if(cur != null){
								if (cur.moveToFirst ()) {

									// The same values are reused for every row: the cached
									// resource is marked not ready and its stored response headers
									// are emptied.
									ContentValues cv = new ContentValues ();
									cv.put ("resourceready", false);
									cv.put ("responseheaders", "");

									// The cursor has at least one row here, so the do-while body
									// runs before the first isAfterLast check.
									do
									{
										AnaFeedItem tmpItem = new AnaFeedItem (cur);
										String basePath = VocUtils.getMediaPath (context);
										File tmpfile = new File (basePath+tmpItem.getThumbFileName ());
										File tmpfile2 = new File (basePath+tmpItem.getVideoFileName ());

										// Files are deleted before the row is reset, so a row
										// never stays marked ready after its files are gone.
										if (tmpfile.exists ())
											tmpfile.delete ();
										if (tmpfile2.exists ())
											tmpfile2.delete ();

										context.getContentResolver ().update (
												Uri.parse (AnaProviderContract.CONTENT_URI_FEEDS.toString () + "/"
														+ tmpItem.getId ()), cv, null, null);

										cur.moveToNext ();
									} while (!cur.isAfterLast ());
								}
							}
			
		}
		catch (Exception e) {
			Log.e ("AnaFeedController", "clearHttpsContent: ", e);
			e.printStackTrace ();
		} finally{
			if (cur != null) {
				try {
					cur.close ();
				} catch (Exception ex) {
				}
			}

		}

	}

	/**
	 * @param cur
	 * @return AnaFeedItem
	 */
	public static AnaFeedItem createWebFeedItem(Cursor cur){

		if(cur == null){
			return null;
		}

		AnaFeedItem tmpItem = new AnaFeedItem(); 
		tmpItem.setId(cur.getString(0));
		tmpItem.setUrl(cur.getString(1));
		tmpItem.setResourceReady(cur.getInt(2) == 1 ? true:false);
		tmpItem.setRefreshTimeStamp(cur.getLong(3));
		tmpItem.setMaxAge(cur.getInt(4));
		tmpItem.setParentId(cur.getString(5));
		tmpItem.setChildId(cur.getString(6));
		tmpItem.setRespHeaders(cur.getString(7));
		tmpItem.setPolicyId(cur.getString(8));
		tmpItem.setVideoFileName(cur.getString(9));
		tmpItem.setType(cur.getString (10));
		// valueOf throws IllegalArgumentException when the stored scope is not a VocScope constant
		// name, and NullPointerException when it is null.
		tmpItem.setScope(VocScope.valueOf (cur.getString (11)));
		return tmpItem;
	}

	/**
	 * Removes only media files for the feed; the database row is left unchanged. Does nothing when
	 * no feed has this id.
	 */
	public static void deleteContentFiles(String feedId, Context context) {
		AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
		if (feedItem != null) {
			String basePath = VocUtils.getMediaPath(context);
			File videoFile = new File(basePath + feedItem.getVideoFileName());
			if (videoFile.exists()) {
				videoFile.delete();
			}
			
			// if streaming content, needs to delete the m3u8 ts files under the folder base on path/basebath
			if (feedItem.getType().equals("m3u8")) {
				File dir = new File(basePath);
				if (dir.exists()) {
					String filename = feedItem.getVideoFileName();
					// Any file in the media folder whose name contains the video file name is
					// removed, which covers the playlist and its segment files.
					for (File f : dir.listFiles()) {
						if (f.getName().contains(filename)) {
							// Each file is renamed to its path plus the current time in
							// milliseconds before deletion, so the original name is free again
							// right away.
							File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
							f.renameTo(to);
							to.delete();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Delete feed in database and file system
	 * 
	 * @param context
	 * @param feedId
	 * @param deleteType
	 * @return
	 */
	public static int deleteFeed(Context context, String feedId, int deleteType){

		AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
		int ret = 0;
		if(feedItem != null){
			deleteFeedInFileSystem(context, feedItem, true);

			Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId());
			ret = context.getContentResolver().delete(uri, null, null);

			updateRatingStats(context, feedItem.getId(),deleteType, feedItem.getPreference());

			deleteUnusedTags (context, feedItem.getTag ());
		}

		return ret;
	}

	/**
	 * 
	 * @param context
	 * @param feedItem
	 * @param delPoster
	 * @return
	 */
	public static int deleteFeedInFileSystem(Context context, AnaFeedItem feedItem, boolean delPoster){

		String basePath = VocUtils.getMediaPath(context);

		File posterFile = new File(basePath + feedItem.getThumbFileName());
		File videoFile = new File(basePath + feedItem.getVideoFileName());

		// if streaming content, needs to delete the m3u8 ts files under the folder base on path/basebath
		if (feedItem.getType().equals("m3u8")) {
			File dir = new File(basePath);
			if (dir.exists()) {
				String filename = feedItem.getVideoFileName();
				for (File f : dir.listFiles()) {
					if (f.getName().contains(filename)) {
						File to = new File(f.getAbsolutePath() + System.currentTimeMillis());
						f.renameTo(to);
						to.delete();
					}
				}
			}
		}

		// Poster deletion is optional so callers can drop the media while keeping the thumbnail.
		if(delPoster && posterFile.exists()){
			posterFile.delete();
		}

		if (videoFile.exists()) {
			videoFile.delete();
		}

		ContentValues cv = new ContentValues();
		cv.put("paused", false);
		cv.put("resourceready", false);
		cv.put("status", false);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId());
		return context.getContentResolver().update(uri, cv, null, null);

	}
	/**
	 * Get the AnaFeedItem of the give feed Id value.
	 * 
	 * @param context
	 * @param feedId
	 * @return AnaFeedItem
	 */

	public static AnaFeedItem getAnaFeedItem(Context context, String feedId){

		AnaFeedItem feedItem = null;
		List<String> filter = new ArrayList<String>();
		filter.add(feedId);
		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, AnaProviderContract.getIdSelectionClause(filter), null, null);

		if((cur != null) && (cur.moveToFirst())){ 
			feedItem = new AnaFeedItem(cur);
			cur.close();
		}

		if(cur != null){
			cur.close();
			cur = null;
		}
		return feedItem;
	}

	/**
	 * Get the AnaFeedItem of the give feed url value.
	 * 
	 * @param context
	 * @param url
	 * @return AnaFeedItem
	 */
	public static AnaFeedItem getAnaFeedItemByUrl(Context context, String url){

		AnaFeedItem feedItem = null;

		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, "url=?", new String[]{url}, null);
		if(cur != null){
			if(cur.moveToFirst()){
				feedItem = new AnaFeedItem(cur);
			}
			cur.close();
		}
		return feedItem;

	}
	/**
	 * Get the AnaFeedItem of the give content Id value.
	 * 
	 * @param context
	 * @param contentId
	 * @return AnaFeedItem
	 */

	public static AnaFeedItem getAnaFeedItemFromContentId(Context context, String contentId){

		AnaFeedItem feedItem = null;

		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, null, "contentId=?", new String[]{contentId}, null);

		if(cur != null){
			if(cur.moveToFirst()){ 
				feedItem = new AnaFeedItem(cur);

			}
			cur.close();
		}

		return feedItem;

	}
	/**
	 * Get the content id of the given feed id vlaue.
	 * 
	 * @param context
	 * @param feedId
	 * @return contentId
	 */
	public static String getContentIdFromFeedId(Context context , String feedId){

		String contentId = "";

		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, new String[] {"contentId"} , "_id=?", new String[]{feedId}, null);
		if(cur != null){
			if(cur.moveToFirst()){ 
				contentId = cur.getString(0);
			}
			cur.close();
		}
		return contentId;
	}

	/**
	 * Get the feed id of the given content id vlaue.
	 * 
	 * @param context
	 * @param contentId
	 * @return feedId
	 */
	public static String getFeedIdFromContentId(Context context , String contentId){

		String feedId = "";

		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, new String[] {"_id"} , "contentId=?", new String[]{contentId}, null);
		if(cur != null){
			if(cur.moveToFirst()){ 
				feedId = cur.getString(0);
			}
			cur.close();
		}
		return feedId;
	}

	/**
	 * @param feedId
	 * @param priority
	 * @return AnaFeedStream
	 */
	public static AnaFeedStream getSpecifiedFeedStream(String feedId, int priority, Context context){

		Cursor cur = null;
		AnaFeedStream feedStream = null;
		Uri uri = AnaProviderContract.FEED_STREAM_URI;

		Uri.Builder builder = uri.buildUpon();
		try{
			cur = context.getContentResolver().query(builder.build(), null, "feedid=? and priority=?",
					new String[] { feedId, Integer.toString(priority)},null);

			if(cur != null){
				if(cur.moveToFirst()){
					feedStream = new AnaFeedStream(cur);
				}
			}
			return feedStream;
		}
		catch (Exception e) {
			Log.e ("AnaFeedController", "getSpecifiedFeedStream: " + e);
			return null;
		}
		finally {
			if( cur != null) {
				cur.close();
			}
		}
	}

	/**
	 * @param context
	 * @param url
	 * @return AnaFeedItem
	 * 
	 * Method to get the web feed Item by url
	 */
	public static AnaFeedItem getWebFeedItemByUrl(Context context, String url){

		AnaFeedItem tmpItem = null;
		Cursor cur = context.getContentResolver().query(AnaProviderContract.CONTENT_URI_FEEDS, AnaProviderContract.WEBFEEDITEM_COLUMNS, "url=? and resourceready=?", new String[]{url,"1"}, null);
		if(cur != null){
			try{
				if(cur.moveToFirst()){ 
					tmpItem = createWebFeedItem(cur);
				}
			}finally{
				cur.close();
			}
		}
		return tmpItem;
	}

	/**
	 * Hide feed, from being shown in the Feed list. 
	 * The API does not delete the file on underlying file system
	 * 
	 * @param context
	 * @param feedId
	 * @return
	 */

	public static int hideFeed(Context context, String feedId){

		ContentValues cv =  new ContentValues();
		cv.put("hidden", 1);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedId);
		return context.getContentResolver().update(uri, cv, null, null);
	}

	/**
	 * Mark Feed as read
	 * 
	 * @param context
	 * @param feedItem
	 * @return
	 */

	public static int markAsRead(Context context, AnaFeedItem feedItem){
		int ret = 0;
		if(feedItem != null){

			ContentValues cv = new ContentValues();
			feedItem.setViewCount(feedItem.getViewCount() + 1);
			cv.put("viewcount", feedItem.getViewCount());

			Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId());
			ret = context.getContentResolver().update(uri, cv, null, null);
		}

		return ret;
	}

	/**
	 * Mark Feed as read
	 * 
	 * @param context
	 * @param feedId
	 * @return
	 */

	public static int markAsRead(Context context, String feedId){
		ContentValues cv = new ContentValues();
		AnaFeedItem feedItem = getAnaFeedItem(context, feedId);
		return markAsRead(context, feedItem);
	}


	/**
	 * Mark list of Feed Id for download
	 * 
	 * @param context
	 * @param feedIds
	 */
	public static void markForDownload(Context context, String[] feedIds){
		String strWhere = AnaProviderContract.getIdSelectionClause(Arrays.asList(feedIds));
		ContentValues cv = new ContentValues();
		cv.put("status", 1);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		context.getContentResolver().update(uri, cv, strWhere, null);


	}

	/**
	 * Set Feed preference
	 * 
	 * @param context
	 * @param feedId
	 * @param preference
	 * @return
	 */
	public static int setPreference(Context context, String feedId, int preference){
		ContentValues cv = new ContentValues();
		cv.put("preference", preference);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedId);
		int ret = context.getContentResolver().update(uri, cv, null, null);

		//Update Rating Stats
		updateRatingStats(context, feedId, 0, preference);

		return ret;
	}

	/**
	 * Switch Feed source
	 * 
	 * @param context
	 * @param feedId
	 * @return int
	 * 
	 * Return value :1 - > feed id not valid
	 * 				 2 - > feed stream is not available.
	 */
	public static int switchFeedSource(Context context, String feedId){

		AnaFeedItem feedItem = AnaFeedController.getAnaFeedItem(context, feedId);

		if(feedItem != null){
			AnaFeedStream feedStream = getSpecifiedFeedStream(feedId, feedItem.getSource()+1, context);
			if(feedStream != null){

				Log.d("AnaFeedController", "switchFeedSource: Changing feed stream to: " + feedStream);
				ContentValues cv = new ContentValues();
				feedItem.setSource(feedStream.getPriority());
				cv.put("resourceready",false);
				cv.put("hidden", 1);
				cv.put("feedtype", feedStream.getType());
				cv.put("url", feedStream.getUrl());
				cv.put("size", feedStream.getSize());
				cv.put("preferredstream", feedStream.getPreferredBitrate());
				cv.put("source", feedStream.getPriority());

				Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId());
				context.getContentResolver().update(uri, cv, null, null);
				deleteContentFiles(feedId, context);
				return 0;
			}else{
				Log.d("AnaFeedController", "switchFeedSource: Next Feed stream not available...");
				return 2;
			} 

		}else{
			return 1;
		}

	}

	/**
	 * Update the subscribe status to category by category id.
	 * 
	 * @param context
	 * @param catId
	 * @param subscribed
	 * @return
	 */
	public static int updateCategorySubscribeStatus(Context context, String catId, boolean subscribed){
		ContentValues cv = new ContentValues();
		cv.put("subscribed", subscribed);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDCATEGORY.toString() + "/" + catId);
		int ret = context.getContentResolver().update(uri, cv, null, null);
		cv.clear();

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("categories LIKE ? ");
		List<String> filters = new ArrayList<String>();
		filters.add("%" + catId + "%");
		// Unsubscribing hides every feed in the category; subscribing shows again only feeds whose
		// resource is ready.
		if(!subscribed){
			cv.put("hidden", 1);
		} else {
			cv.put ("hidden", 0);
			whereClause.append (" AND resourceready=1");
		}
		uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString());
		// The category id is bound as a LIKE pattern wrapped in wildcards, so feeds whose
		// categories value contains it match.
		context.getContentResolver().update(uri, cv, whereClause.toString(), filters.toArray(new String[]{}));

		return ret;
	}

	/**
	 * Method to update the consumption statistics either feed id is for either local 
	 * or server source.
	 * 
	 * @param context
	 * @param feedItem
	 * @param durationStart
	 * @param durationEnd
	 * @param bitrate
	 */

	public static void updateFeedConsumptionStats(Context context, AnaFeedItem feedItem, long durationStart, long durationEnd, int bitrate){

		if(feedItem != null){

			ContentValues cv = new ContentValues();

			// The bookmark is skipped when the SDK context is 2; the consumption stats row is
			// inserted in every case.
			if(AnaUtils.getSDKContext(context) != 2){
				cv.put("viewbookmark", durationEnd);

				Uri  uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId());
				context.getContentResolver().update(uri, cv, null, null);

				cv.clear();
			}
			cv.put("itemid", feedItem.getId());
			cv.put("durationstart", 0);
			// Times arrive in milliseconds and are stored in seconds, so 90500 ms becomes 90.
			cv.put("durationend", durationEnd / 1000);
			cv.put("whenwatched", durationStart / 1000);

			// A view count of exactly 1 marks this as the first viewing.
			if(feedItem.getViewCount() == 1)
				cv.put("firsttime", 1);
			else
				cv.put("firsttime", 0);

			cv.put("status", 1);

			context.getContentResolver().insert(AnaProviderContract.CONSUMPTION_STATS_URI, cv);
		}

	}

	/**
	 * Update the saved status of a feed.
	 * 
	 * @param context
	 * @param feedId
	 * @param saveStatus
	 * @return
	 */
	public static int updateFeedSaveStatus(Context context, String feedId, int saveStatus){

		ContentValues cv = new ContentValues();
		cv.put("saved", saveStatus);

		Uri  uri = Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedId);

		return context.getContentResolver().update(uri, cv , null, null);

	}

	/**
	 * Update the rating stats against the feed id
	 * 
	 * @param context
	 * @param feedId
	 * @param evictionInfo
	 * @param rating
	 * @return
	 * 
	 */

	public static boolean updateRatingStats(Context context, String feedId, int evictionInfo, int rating){

		boolean ret = true;

		Cursor cursor = context.getContentResolver().query(Uri.parse(AnaProviderContract.RATING_STATS_URI.toString()+"/"+feedId), null, "_id = ?", new String[]{feedId}, null);
		ContentValues contentvalues = new ContentValues();
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			DatabaseUtils.cursorRowToContentValues(cursor, contentvalues);
		}
		contentvalues.put("_id", feedId);


		if(evictionInfo != 0){
			contentvalues.put("evictioninfo", evictionInfo);
		}else{
			contentvalues.put("evictioninfo", 0);
		}

		contentvalues.put("userrating", rating);


		Uri uri = context.getContentResolver().insert(AnaProviderContract.RATING_STATS_URI, contentvalues);
		ret = (uri != null);

		if((cursor != null)){
			cursor.close();
		}

		return ret;

	}


	/**
	 * Update the subscribe status to a source by source id.
	 * 
	 * @param context
	 * @param sourceId
	 * @param subscribed
	 * @return
	 */
	public static int updateSourceSubscribeStatus(Context context, String sourceId, boolean subscribed){
		ContentValues cv = new ContentValues();
		cv.put("subscribed", subscribed);

		Uri uri = Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString() + "/" + sourceId);
		return context.getContentResolver().update(uri, cv, null, null);
	}


}
