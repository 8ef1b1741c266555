/*
 * Reads JSON manifests from the app's data directory into in-memory FeedEntry records, then writes
 * them through the content resolver into the feed, stream and tag tables. loadFeeds is the entry
 * point. With isAutoPurge it parses the full download manifest once. Otherwise it parses each
 * segment file and merges parent and child links across segments. saveFeeds then inserts ids not
 * yet known and updates known ones, and for segment loads it purges stored ids that no segment
 * listed. The sourceIds and tagIds sets are shared state: a full-manifest parse refills them from
 * the database, and the filtering, tag insertion and tag cleanup steps read them.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaContentSource;
import com.akamai.android.sdk.model.AnaFeedStream;
import com.akamai.android.sdk.model.AnaFeedTag;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class FeedContentParser {
	private Context context = null;
	/**
	 * Ids of rows in the sources table. During a full-manifest parse, entries whose provider is
	 * not in this set are dropped.
	 */
	private Set<String> sourceIds = new HashSet<String>();
	/**
	 * Ids of rows in the feed tag table. loadTagIds fills it at the start of a full parse,
	 * insertTags adds to it so a tag is inserted once, and removeUnusedTags removes what it
	 * deletes.
	 */
	private Set<String> tagIds = new HashSet<String>();
	/**
	 * One parsed manifest item, keyed by uniqueId. An entry first created only because another
	 * record listed it as a child holds parentIds but no values until its own record is parsed.
	 */
	private class FeedEntry {
		HashSet<String> parentIds;
		HashSet<String> childIds;
		String scope;
		ContentValues values;
		ArrayList<AnaFeedStream> streams;
		ArrayList<AnaFeedTag> tags;
	}
	protected FeedContentParser(Context context) {
		this.context = context;
	}

	/**
	 * Returns -1 for a null or empty list, so the caller keeps the manifest's objectSize in that
	 * case.
	 */
	private long maxStreamSize(ArrayList<AnaFeedStream> streams) {
		long maxStreamSize = -1;
		if (streams != null) {
			for (AnaFeedStream s : streams) {
				long streamSize = s.getSize();
				if (streamSize > maxStreamSize) {
					maxStreamSize = streamSize;
				}
			}
		}
		return maxStreamSize;
	}

	/**
	 * Params is a comma-separated list of name=value pairs. The first part that starts with
	 * ParamName and contains '=' gives the value. For example, "duration=120,bitrate=5" with
	 * "duration" gives "120". An empty string is returned when nothing matches, and only the text
	 * between the first and second '=' is used.
	 */
	private String findParamValue(String ParamName, String Params) {
		String RetVal = "";
		String Parts[] = Params.split("\\,");
		for (String PropVal : Parts) {
			if (PropVal.startsWith(ParamName)) {
				Parts = PropVal.split("\\=");
				if (Parts.length > 1) {
					RetVal = Parts[1];
					break;
				}
			}
		}
		return RetVal;

	}

	/**
	 * Returns an empty string for a null or empty set. The item order follows HashSet iteration,
	 * not insertion order.
	 */
	private String joinSet(HashSet<String> s) {
		String result = "";
		if ( s != null &&  s.size() > 0) {
			result = TextUtils.join(",", s.toArray(new String[s.size()]));
		}

		return result;
	}

	/**
	 * Empty items and items that getString rejects are skipped, so ["a","","b"] gives "a,b".
	 */
	private String joinArrays(JSONArray jsonArr) {
		StringBuilder sb = new StringBuilder();
		if (jsonArr != null) {
			int len = jsonArr.length();
			for (int i = 0; i < len; i++) {
				try {
					String item = jsonArr.getString(i);
					if (!TextUtils.isEmpty(item)) {
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(item);
					}
				} catch (JSONException e) {

				}
			}
		}
		return sb.toString();
	}

	/**
	 * Keeps only streams with a type, a url and a size other than -1. It groups them by how far
	 * their quality is from videoQualityPref, and the ascending TreeMap keys put the closest group
	 * first. Each group is sorted by the stream's natural order, and priorities are numbered from
	 * 1 across the whole list. For example, with preference 5 and qualities 3,5,7,5, the
	 * differences are 2,0,2,0. The two quality-5 streams get priorities 1 and 2, and the 3 and 7
	 * streams get 3 and 4. The method returns null for null or empty input.
	 */
	private ArrayList<AnaFeedStream> getAllStreams(String Id,JSONArray streams, int videoQualityPref) {
		TreeMap<Integer, ArrayList<AnaFeedStream>> streamsMap = null;
		ArrayList<AnaFeedStream> stramsList = null;
		if (streams != null && streams.length() > 0) {
			streamsMap = new TreeMap<Integer, ArrayList<AnaFeedStream>>();
			stramsList = new ArrayList<AnaFeedStream>();
			int length = streams.length();
			for (int i = 0; i < length; i++) {
				try {
					JSONObject stream = streams.getJSONObject(i);
					AnaFeedStream feedStream = new AnaFeedStream(Id,stream);
					int difference = Math.abs(feedStream.getQuality() - videoQualityPref);
					if (!TextUtils.isEmpty(feedStream.getType()) && !TextUtils.isEmpty(feedStream.getUrl()) && feedStream.getSize() != -1) {
						// Any type containing m3u8 is normalized to "m3u8", and every other type
						// to "mp4". An HLS stream without a preferred bitrate (-1) gets 1048576.
						String streamType = "mp4";
						if (feedStream.getType().contains("m3u8")) {
							streamType = "m3u8";
							if (feedStream.getPreferredBitrate() == -1) {
								feedStream.setPreferredBitrate(1048576);
							}
						}
						feedStream.setType(streamType);
						if (streamsMap.containsKey(difference)) {
							streamsMap.get(difference).add(feedStream);
						} else {
							ArrayList<AnaFeedStream> fStream = new ArrayList<AnaFeedStream>();
							fStream.add(feedStream);
							streamsMap.put(difference, fStream);
						}
					}
				} catch (Exception e) {
					// A stream that fails to build is logged and skipped, and the remaining
					// streams are still processed.
					Log.d("AnaFeedContentParser","getAllStreams: " + e);
				}
			}

			int priority = 1;
			Set<Integer> keys =	streamsMap.keySet();
			for (Integer key : keys) {
				Collections.sort(streamsMap.get(key));
				ArrayList<AnaFeedStream> sortedBasedOnSize =  streamsMap.get(key);
				for (AnaFeedStream singleStream : sortedBasedOnSize) {
					singleStream.setPriority(priority);
					stramsList.add(singleStream);
					priority++;
				}
			}
		}

		return stramsList;
	}

	/**
	 * Appends the kept tag ids to TagIdString, comma-separated, which becomes the feed row's tags
	 * column. A tag missing id or score throws, which ends the loop and returns the tags collected
	 * before it.
	 */
	private  ArrayList<AnaFeedTag>  getTags(JSONArray jsonArr, StringBuilder TagIdString) {
		int length = jsonArr.length();
		ArrayList<AnaFeedTag> rTgArr = new ArrayList<AnaFeedTag>();
		String S = null;
		JSONObject jTgObj;
		for (int i = 0; i < length; i++) {
			try {
				jTgObj = jsonArr.getJSONObject(i);
				S = jTgObj.getString("id").trim();
				if (!S.isEmpty()) {
					int score = jTgObj.getInt("score");
					if (i != 0) {
						TagIdString.append(",");
					}
					TagIdString.append(S);
					rTgArr.add(new AnaFeedTag(S, score));
				}
			} catch (Exception e) {
				Log.e("AnaFeedContentParser","getTags:" + e.toString());
				break;
			}
		}
		return rTgArr;
	}

	/**
	 * Trims each part, so "a, b,a" gives {a, b}. An empty input gives a set holding one empty
	 * string.
	 */
	private HashSet<String> splitToSet(String str) {
		HashSet<String> S = new HashSet<String>();

		String[] tArr = str.split(",");
		for (String v : tArr) {
			S.add(v.trim());
		}
		return S;
	}

	/**
	 * Full mode reads downloadmanifest.json, refreshes sourceIds and tagIds, uses the stored
	 * quality preference and reads the descriptive fields. Segment mode reads segmentName.json
	 * with preference 5 and keeps only the basic fields. A missing file yields an empty map. Null
	 * is returned only when the file text as a whole fails to parse as a JSON array, and loadFeeds
	 * treats that as a failed load.
	 */
	private Map<String, FeedEntry> parseManifest(boolean fullManifest, MetaDataDownloader.SegmentRecord manifestRec) {
		Map<String, FeedEntry> EntryMap = new HashMap<String, FeedEntry>();
		boolean parseFailed = false;
		int videoQualityPref = 5;
		videoQualityPref = Integer.parseInt("5");
		if (fullManifest) {
			videoQualityPref = AnaUtils.getVideoQualityPreference(context);
			loadSourceIds();
			loadTagIds();
		}
		String fileName = VocUtils.getDataPath(context);
		File f = null;
		if (fullManifest) {
			fileName += "downloadmanifest.json";
			f = new File(fileName);
		} else {
			fileName += manifestRec.segmentName + ".json";
			f = new File(fileName);
		}

		if (f.exists()) {
			int size = 0;
			int corruptRecords = 0;
			// The first record with a given uniqueId wins, and later duplicates are counted and
			// skipped.
			Set<String> parsedIds = new HashSet<String>();
			long individualFileSizeLimit = AnaUtils.getIndividualFileLimit(context);
			Log.d("AnaFeedContentParser","AnaFeedContentParser:" + f.getName());
			BufferedReader streamReader= null;
			try {
				try {
					streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					StringBuilder responseStrBuilder = new StringBuilder();

					String inputStr;
					while ((inputStr = streamReader.readLine()) != null)
						responseStrBuilder.append(inputStr).append("\n");

					try {
						JSONArray jArray = new JSONArray(
								responseStrBuilder.toString());
						size = jArray.length();
						Log.d("AnaFeedContentParser","AnaFeedContentParser: size " + size);
						JSONObject jObject;
						for (int i = 0; i < size; i++) {
							String fid = null;
							try {
								jObject = jArray.getJSONObject(i);
								fid = jObject.getString("uniqueId");
								ContentValues values = new ContentValues();
								if (parsedIds.contains(fid)) {
									corruptRecords++;
									continue;
								}
								parsedIds.add(fid);
								values.put("_id", fid);
								String url = jObject.getString("url");
								String feedtype = jObject.getString("objectType");
								String scope =  VocScope.WEBCONTENT.name();
								long timeStamp = Calendar.getInstance(
										TimeZone.getTimeZone("utc"))
										.getTimeInMillis();
								String videofile = "file_" + fid;
								StringBuilder tagIdBuffer = new StringBuilder();
								ArrayList<AnaFeedTag> tgList = null;
								String duration = "0";
								String shareUrl = "";
								String categories = "";
								String thumbFile = "";
								String source = "";
								String title = "";
								String summary = "";
								ArrayList<AnaFeedStream> streams = null;
								// Expiry window in days: 30 for segment entries, 2 for
								// full-manifest entries.
								int days = 30;
								long feedSize = 0;
								if (jObject.has("objectSize")) {
									feedSize = jObject.getLong("objectSize");
								}

								// Size checked against the per-file limit: the largest stream if known, else the object size
								long maxStreamSize = feedSize;
								if (fullManifest) {
									days  = 2;

									// getString throws when provider is missing, which drops the
									// record through the per-item catch. Providers not present in
									// sourceIds are skipped silently.
									source = jObject.getString("provider");
									if (!sourceIds.contains(source)) {
										continue;
									}

									if (jObject.has("title")) {
										title = jObject.getString("title").trim();
									}

									if (jObject.has("summary")) {
										summary = jObject.getString("summary").trim();
									}

									if (jObject.has("thumbFile")) {
										thumbFile = jObject.getString("thumbFile");
									}

									// A missing objectAttrs leaves duration at "0".
									try {
										String objAttrs = jObject.getString("objectAttrs");
										duration = findParamValue("duration",objAttrs);
									} catch (Exception e) {

									}

									if (jObject.has("timeStamp")) {
										timeStamp = jObject.getLong("timeStamp");
									}

									if (jObject.has("sharedUrl")) {
										shareUrl = jObject.getString("sharedUrl");
									} else {
										shareUrl = url;
									}

									// catId is required: without it getJSONArray throws and the
									// record is dropped.
									categories = joinArrays(jObject.getJSONArray("catId"));
									if (jObject.has("tags")) {
										tgList = getTags(jObject.getJSONArray("tags"),tagIdBuffer);
									}

									if (jObject.has("adServerUrl")) {
										values.put("adserver",jObject.getString("adServerUrl"));
									}

									// When usable streams exist, the first one (priority 1)
									// replaces the record's url, type and size, and its bitrate
									// and priority are stored on the feed row. An HLS first stream
									// also gets ".m3u8" added to the local video file name.
									if (jObject.has("streams")) {
										JSONArray streamsArray = null;
										try {
											streamsArray = jObject.getJSONArray("streams");
										} catch (Exception e) {
										}
										streams = getAllStreams(fid, streamsArray,videoQualityPref);
										long max = maxStreamSize(streams);
										if (max != -1) {
											maxStreamSize = max;
										}

										if (streams != null && streams.size() > 0) {
											AnaFeedStream firstStream = streams.get(0);
											url = firstStream.getUrl();
											feedtype = firstStream.getType();
											feedSize = firstStream.getSize();
											values.put("preferredstream",firstStream.getPreferredBitrate());
											values.put("source",firstStream.getPriority());
											if (firstStream.getType().equals("m3u8")) {
												videofile = videofile + ".m3u8";
											}
										}
									}

									// Video, HLS and mp4 types get VIDEO scope and audio types get
									// AUDIO. Anything else stays WEBCONTENT with duration "-1".
									// Segment entries skip this block and always keep WEBCONTENT
									// scope.
									if (feedtype.startsWith("video")
										|| feedtype.contains("m3u8")
										|| feedtype.contains("mp4")) {
										if (feedtype.contains("m3u8")) {
											feedtype = "m3u8";
										} else if (feedtype.contains("mp4")) {
											feedtype = "mp4";
										}
										scope = VocScope.VIDEO.name();
									} else if (feedtype.startsWith("audio")) {
										scope = VocScope.AUDIO.name();
									} else {
										duration = "-1";
										scope = VocScope.WEBCONTENT.name();
									}

									if (jObject.has("sdkMetadataPassthrough")) {
										values.put("metadata",jObject.getString("sdkMetadataPassthrough"));
									}

									if (jObject.has("keyServerUrl")) {
										String keyServerUrl = jObject.getString("keyServerUrl");
										values.put("keyserver", keyServerUrl);
										String lc = keyServerUrl.toLowerCase();
										// A key server url containing "verimatrix", in any letter
										// case, sets drmstatus to 1.
										if (lc.contains("verimatrix")) {
											values.put("drmstatus", 1);
										}
									}
								}

								// The check uses the largest stream, not the chosen first stream.
								// For example, with a 50 MB limit and streams of 30 MB and 80 MB,
								// the record is skipped. A rating stat is recorded for it before
								// skipping.
								if (maxStreamSize > individualFileSizeLimit) {
									AnaServiceUtil.insertRatingStats(context, fid, 4, 0);
									continue;
								}

								if (jObject.has("file")) {
									values.put("contentId", jObject.getString("file"));
								}

								values.put("url", url);
								values.put("size", feedSize);
								values.put("provider", source);
								values.put("title", title);
								values.put("summary", summary);
								values.put("thumbfile", thumbFile);
								values.put("duration", duration);
								values.put("feedtype", feedtype);
								values.put("scope", scope);
								values.put("timestamp", timeStamp);
								values.put("videofile", videofile);
								// Default expiry is now plus days, so days = 2 adds 172,800,000
								// ms. When persistToExpiration is true, a non-zero expireDate is
								// read as seconds and multiplied by 1000 to replace it.
								long expiryDate = (days * 24 * 3600 * 1000L) + AnaUtils.getCurrentUTCTimeInMillis();
								if (jObject.has("persistToExpiration") &&  jObject.getBoolean("persistToExpiration")) {
									values.put("persisttoexpiration", 1);
									if (jObject.has("expireDate")) {
										long t = (jObject.getLong("expireDate")) * 1000L;
										if (t != 0) {
											expiryDate = t ;
										}
									}
								} else {
									values.put("persisttoexpiration", 0);
								}
								values.put("expirydate", expiryDate);
								values.put("viewbookmark", 0);
								values.put("viewcount", 0);
								values.put("resourceready", 0);
								// New rows start hidden, not ready, and with no views.
								values.put("hidden", 1);
								values.put("shareurl", shareUrl);
								values.put("categories", categories);
								values.put("tags", tagIdBuffer.toString());
								// priority is required: getString throws when it is missing and
								// the record is dropped.
								values.put("priority", jObject.getString("priority"));
								if (jObject.has("children")) {
									values.put("childid",joinArrays(jObject.getJSONArray("children")));
								}

								if (jObject.has("policyName")) {
									values.put("policyid",jObject.getString("policyName"));
								}

								if (jObject.has("headers")) {
									values.put("billingheaders",jObject.get("headers").toString());
								}

								values.put("creationtimestamp",Calendar.getInstance(TimeZone.getTimeZone("utc")).getTimeInMillis());

								// A placeholder created earlier for this id as a child is reused
								// so its parentIds survive.
								FeedEntry entry = EntryMap.get(fid);
								if (entry == null) {
									entry = new FeedEntry();
								}

								entry.values = values;
								entry.streams = streams;
								entry.tags = tgList;
								entry.scope = scope;
								// A record listing itself as a child has that id removed. Each
								// child then records this id as a parent, and an entry is created
								// for any child not parsed yet.
								if (values.containsKey("childid")) {
									entry.childIds = splitToSet(values.getAsString("childid"));
									entry.childIds.remove(fid);
									for (String id : entry.childIds) {
										FeedEntry childEntry = EntryMap.get(id);
										if (childEntry == null) {
											childEntry = new FeedEntry();
										}
										if (childEntry.parentIds == null) {
											childEntry.parentIds = new HashSet<String>();
										}

										childEntry.parentIds.add(fid);
										EntryMap.put(id, childEntry);
									}
								}

								EntryMap.put(fid, entry);
							} catch (Exception e) {
								Log.e("AnaFeedContentParser","AnaFeedContentParser: Exception Parsing Id: " + fid);
								e.printStackTrace();
							}
						}
					} catch (Exception e) {
						Log.e("AnaFeedContentParser","AnaFeedContentParser:" + e.toString());
						parseFailed = true;
					}
				} catch (Exception e) {
					Log.e("AnaFeedContentParser","AnaFeedContentParser:" + e.toString());
				} finally {
					// Runs whether or not parsing succeeded. The size mismatch counts records that
					// were skipped, filtered, oversized or failed, plus placeholder entries for
					// children not present in this file.
					if(streamReader != null){
						streamReader.close();
					}

					if (corruptRecords > 0) {
						Log.e("AnaFeedContentParser","AnaFeedContentParser: dup size " + corruptRecords);
					}

					if (size != EntryMap.size()) {
						Log.e("AnaFeedContentParser","Size Mismatch: manifestSize: " + size + ", size after parsing: "
								         + EntryMap.size() + ", name: " + f.getName());
					}
				}
			} catch (IOException e) {
				Log.e("AnaFeedContentParser","AnaFeedContentParser:" + e.toString());
			}
		}

		// Observers are notified even when the file was missing or unreadable.
		context.getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
		if (fullManifest) {
			// Runs after parsing but before saveFeeds writes this manifest's feeds and tags, so it
			// checks tags against the feed rows already stored.
			removeUnusedTags();
		}

		return parseFailed ? null : EntryMap;
	}

	/**
	 * A full-manifest load compares against ids in the previous manifest file, while segment loads
	 * compare against ids stored in the feed table.
	 */
	private Set<String> getExistingIds(boolean isAutoPurge) {
		Set<String> ids;

		if (isAutoPurge) {
			ids = readPreviousFeedIds();
		} else {
			ids = queryFeedIds();
		}

		return ids;
	}

	/**
	 * Fills sourceIds from every row of the sources table, using the id of each AnaContentSource
	 * built from the cursor.
	 */
	private void loadSourceIds() {
		sourceIds.clear();
		Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_SOURCES.toString()), null, null, null, null);
		c.moveToFirst();
		while (!c.isAfterLast()) {
			AnaContentSource vs = new AnaContentSource(c);
			sourceIds.add(vs.getId());
			c.moveToNext();
		}
		c.close();
	}

	/**
	 * A null map, meaning a parse failure, returns before any write or purge. Ids not yet known
	 * are inserted with their parent and child lists, and a full-manifest load also inserts their
	 * streams and tags. Known ids get only their parent, child and expiry columns updated.
	 */
	private void saveFeeds(Map<String, FeedEntry> map, boolean isAutoPurge) {
		if (map == null) {
			return;
		}

		Set<String> existingIds = getExistingIds(isAutoPurge);

		for (String key : map.keySet()) {
			try {
				FeedEntry entry = map.get(key);
				ContentValues value = entry.values;

				String parentIds = joinSet(entry.parentIds);
				String childIds = joinSet(entry.childIds);

				if (!existingIds.contains(key)) {
					value.put("parentid", parentIds);
					value.put("childid", childIds);
					context.getContentResolver().insert(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), value);

					if (isAutoPurge) {
						if (entry.streams != null && entry.streams.size() > 0) {
							insertStreams(entry.streams);
						}

						if (entry.tags != null && entry.tags.size() > 0) {
							insertTags(entry.tags);
						}

					}
				} else {
					if (isAutoPurge) {
						// For the full manifest only web content entries are updated
						if (!entry.scope.equals(VocScope.WEBCONTENT.toString())) {
							continue;
						}
					}

					// Removing the id marks it as still present, so the purge below keeps it.
					existingIds.remove(key);
					ContentValues updateValues = new ContentValues();
					updateValues.put("childid", childIds);
					updateValues.put("parentid", parentIds);
					long expirydate = value.getAsLong("expirydate");
					updateValues.put("expirydate", expirydate);
					context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + key), updateValues, null, null);
				}
			} catch (Exception e) {
				Log.e("AnaFeedContentParser","Error inserting/updating feedid: " + key);
				e.printStackTrace();
			}
		}

		// Full-manifest loads never purge here.
		if (isAutoPurge) {
			return;
		}
		//Items deleted
		if (existingIds.isEmpty()) {
			return;
		}

		Log.d("AnaFeedContentParser","auto purge size: " + existingIds.size());

		// Whatever remains was stored in the feed table but appeared in none of the parsed
		// segments.
		AnaServiceUtil.handlePurge("identifierPurge", new ArrayList<String>(existingIds),false,context);
	}

	/**
	 * Returns every _id in the feed table. A null cursor gives an empty set.
	 */
	private Set<String> queryFeedIds() {
		Set<String> ids = new HashSet<String>();
		Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString()), new String[] {"_id"}, null, null, null);

		if (c != null) {
			boolean Next = c.moveToFirst();
			if (Next) {
				while (!c.isAfterLast()) {
					ids.add(c.getString(0));
					c.moveToNext();
				}
			}
			c.close();
		}

		return ids;

	}

	/**
	 * Writes one stream row per stream, linked to its feed through feedid.
	 */
	private void insertStreams(ArrayList<AnaFeedStream> streams) {
		for (AnaFeedStream stream: streams) {
			ContentValues values = new ContentValues();
			values.put("feedid", stream.getFeedId());
			values.put("feedtype", stream.getType());
			values.put("url", stream.getUrl());
			values.put("size", stream.getSize());
			values.put("preferredstream", stream.getPreferredBitrate());
			values.put("priority", stream.getPriority());
			values.put("quality",stream.getQuality());
			context.getContentResolver().insert(Uri.parse(AnaProviderContract.FEED_STREAM_URI.toString()), values);
		}
	}

	/**
	 * Reads uniqueIds from the previous full manifest saved with a ".old" suffix. A missing or
	 * unreadable file gives an empty set, which makes saveFeeds treat every entry as new. Items
	 * without a uniqueId are logged and skipped.
	 */
	private Set<String> readPreviousFeedIds() {
		Set<String> existingIds = new HashSet<String>();
		String fileName = VocUtils.getDataPath(context);
		fileName += "downloadmanifest.json.old";

		File f = new File(fileName);

		if (f.exists()) {
			Log.d("AnaFeedContentParser","getPreviousFeedIds: " + f.getName());
			BufferedReader streamReader = null;
			try {
				streamReader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
				StringBuilder responseStrBuilder = new StringBuilder();

				String inputStr;
				while ((inputStr = streamReader.readLine()) != null)
					responseStrBuilder.append(inputStr).append("\n");

				try {
					JSONArray jArray = new JSONArray(
							responseStrBuilder.toString());
					Log.d("AnaFeedContentParser","getPreviousFeedIds: size " + jArray.length());
					JSONObject jObject;
					for (int i = 0; i < jArray.length(); i++) {
						try {
							jObject = jArray.getJSONObject(i);
							existingIds.add(jObject.getString("uniqueId"));
						} catch (Exception e) {
							Log.e("AnaFeedContentParser","getPreviousFeedIds:Parsing Item" + e.toString());
						}
					}
				} catch (Exception e) {
					Log.e("AnaFeedContentParser","getPreviousFeedIds:" + e.toString());
				}

			} catch (Exception e) {
				Log.e("AnaFeedContentParser","getPreviousFeedIds:" + e.toString());
			} finally {
				try {
					if (streamReader != null)
						streamReader.close();
				} catch (Exception e) {}
			}
		}

		return existingIds;

	}

	/**
	 * Tags already in tagIds are skipped. An id is added only after its insert succeeds, so a tag
	 * shared by several feeds is inserted once per run.
	 */
	private void insertTags(ArrayList<AnaFeedTag> tgList) {
		for (AnaFeedTag tag : tgList) {
			if (!tagIds.contains(tag.getId())) {
				try {
					ContentValues values = new ContentValues();
					values.put("_id",tag.getId());
					values.put("score",tag.getScore());
					values.put("type",tag.getType());
					context.getContentResolver().insert(AnaProviderContract.FEED_TAGS_URI, values);
					tagIds.add(tag.getId());
				} catch (Exception e) {
					Log.d("AnaFeedContentParser","Exception adding tag " + tag);
				}
			}
		}
	}

	/**
	 * Fills tagIds with the _id of every row in the feed tag table, clearing the previous contents
	 * first.
	 */
	private void loadTagIds() {
		tagIds.clear();
		Cursor c = context.getContentResolver().query(Uri.parse(AnaProviderContract.FEED_TAGS_URI.toString()), null, null, null, null);
		if (c.moveToFirst()) {
			while (!c.isAfterLast()) {
				String Id = c.getString(c.getColumnIndex("_id"));
				tagIds.add(Id);
				c.moveToNext();
			}
		}
		if (c != null) {
			c.close();
		}
	}

	/**
	 * For each known tag, deletes the row when its type is 4 and no feeditem.tags value contains
	 * the id. The LIKE test matches substrings, so tag "12" counts as used while "123" appears in
	 * some row. Deleted ids are then removed from tagIds.
	 */
	private void removeUnusedTags() {
		int count = 0; String tid = "";
		String args[] = new String[2];
		List<String> removedIds = new ArrayList<String>();
		long startTime = System.currentTimeMillis();
		for (String Id : tagIds) {
			try {
				tid = Id;
				args[0] = Id;
				args[1] = "%"+Id+"%";
				int r = context.getContentResolver().delete(AnaProviderContract.FEED_TAGS_URI, "feedtag._id=? AND feedtag.type=4 AND  ((select count(*) from feeditem where feeditem.tags like ? ) < 1)" , args );
				if (r>0) { count++; removedIds.add(Id); }
			} catch (Exception e) {
				Log.d("AnaFeedContentParser","Exception deleting tag " + tid);
			}
		}
		tagIds.removeAll(removedIds);
		Log.d("AnaFeedContentParser", "Unused Tags removed " + count + " ts " + (System.currentTimeMillis()-startTime) + " sz " + tagIds.size());
	}

	/**
	 * If any segment fails to parse, the map becomes null and nothing is saved or purged. When an
	 * id appears in several segments, the first segment's values, streams and tags are kept, and
	 * later segments only add parent and child ids. For example, if segment one gives X parents
	 * {A} and segment two gives X parents {B}, X is saved with parents A and B.
	 */
	protected void loadFeeds(boolean isAutoPurge, List<MetaDataDownloader.SegmentRecord> segmentList) {
		Map<String, FeedEntry> map = null;
		if (isAutoPurge) {
			map = parseManifest(true, null);
		} else {
			if (segmentList != null) {
				map = new HashMap<String, FeedEntry>();
				for (MetaDataDownloader.SegmentRecord record : segmentList) {
					Map<String, FeedEntry> tmpMap = parseManifest(false, record);
					if (tmpMap == null) {
						map = null;
						break;
					}
					if (map.isEmpty()) {
						map.putAll(tmpMap);
					} else {
						for (Map.Entry<String, FeedEntry> entry : tmpMap.entrySet()) {
							if (!map.containsKey(entry.getKey())) {
								map.put(entry.getKey(), entry.getValue());
							} else {
								FeedEntry childEntry = map.get(entry.getKey());
								FeedEntry parentEntry = entry.getValue();
								if (parentEntry.parentIds != null) {
									if (childEntry.parentIds == null) {
										childEntry.parentIds = new HashSet<String>();
									}
									for (String parentId : parentEntry.parentIds) {
										// The earlier entry's sets are created above when
										// missing.
										childEntry.parentIds.add(parentId);
									}
								}
								if (parentEntry.childIds != null ) {
									if (childEntry.childIds == null) {
										childEntry.childIds = new HashSet<String>();
									}
									for (String childId : parentEntry.childIds) {
										childEntry.childIds.add(childId);
									}
								}
							}
						}
					}
				}
			}
		}
		saveFeeds(map, isAutoPurge);
	}
}
