/*
 * Downloads an HLS stream to local storage by acting as the MemoryBufferProcessor callback of an
 * HlsClient. start loads the master playlist, picks a bitrate and starts the client, which then
 * calls processSegmentPlaylist, downloadNextSegment, processBuffer and onKeyDownload as it works.
 * Each segment is written to its own file and recorded in segmentPaths; once every counted segment
 * is stored, or the duration limit is reached, generateCustomManifest rewrites the playlist to
 * point at local files and saves it under the item's video file name. finish sets the volatile
 * finished and success flags, stops the client and wakes threads waiting on this object.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.amplite.hls.HlsClient;
import com.akamai.android.amplite.hls.MemoryBufferProcessor;
import com.akamai.android.amplite.hls.VariantItem;
import com.akamai.android.amplite.media.AnaMediaPlayer;
import com.akamai.android.amplite.player.BitrateSelector;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

class HlsDownloader implements MemoryBufferProcessor
{	
	private final String logTag = "AnaHlsDownloader";
	private Context context;
	private AnaFeedItem feedItem;
	private HlsClient hlsClient;
	private HashMap billingHeaders;
	/**
	 * Includes bytes from earlier runs passed to start and is what gets reported; bytesWritten
	 * counts only this run.
	 */
	private long downloadedBytes;
	/**
	 * A value of 0 or less disables the duration limit in downloadNextSegment; same units as the
	 * segment durations added to elapsedDuration.
	 */
	private int maxDuration;
	private int elapsedDuration;
	private volatile boolean downloadPermitted;

	private long downloadStartTime;

	private volatile boolean finished;
	private long bytesWritten;
	private String segmentPlaylist;
	/**
	 * Keyed by segment start index, valued by file name; a TreeMap keeps iteration in ascending
	 * start order, which generateCustomManifest pairs with the playlist's segment lines in order.
	 */
	private TreeMap segmentPaths;
	private StringBuilder manifest;
	private String baseUrl;
	private boolean playlistEnded;
	private int segmentCount = 0;
	private byte[] keyBytes;
	private String keyFileName;
	private AnaMediaPlayer.DRM_TYPE drmType = AnaMediaPlayer.DRM_TYPE.DRM_NONE;
	private volatile boolean success;
	private AnaDownloadPolicyManager policyManager;
	private boolean skipDurationLimit;
	public HlsDownloader(Context context, AnaFeedItem itm, int remaining, HashMap headers) 
	{
		downloadPermitted = true;
		downloadStartTime = 0;
		this.context = context;
		this.feedItem = itm;
		finished = false;
		success = false;
		manifest = new StringBuilder();
		hlsClient = new HlsClient(this);
		downloadedBytes = 0;
		bytesWritten = 0;
		this.maxDuration = remaining;
		elapsedDuration = 0;
		// Stored beside the manifest in the media directory; the rewritten EXT-X-KEY line points
		// at this bare name.
		keyFileName = feedItem.getVideoFileName() + "_key";
		//add our policy manager, might as well just supply the context
		policyManager = new AnaDownloadPolicyManager(this.context);
		// A DRM type of 1 selects Verimatrix; any other value means no DRM.
		drmType = (itm.getDrmType() == 1 ? AnaMediaPlayer.DRM_TYPE.VERIMATRIX : AnaMediaPlayer.DRM_TYPE.DRM_NONE);
		billingHeaders = headers;
	}
	//saves the manifest to disk
	private void writeManifest(String data)
	{
		Log.d(logTag, "Manifest generated = " + data);
		String mediaParent = VocUtils.getMediaPath(context);
		// The manifest takes the item's video file name itself, while segment and key files add
		// suffixes to it.
		File file = new File(mediaParent + feedItem.getVideoFileName());
		BufferedOutputStream bufStream = null;
		try
		{
			//save the data to disk
			bufStream = new BufferedOutputStream(new FileOutputStream(file));
			bufStream.write(data.getBytes());
			bufStream.flush();
			bufStream.close();
			// Success is reported only after the whole manifest is flushed and closed.
			finish(true);
		}
		catch(Exception ex)
		{
			Log.e(logTag, "storeManifest - Exception: " + ex);
			if(bufStream != null)
			{
				try
				{
					bufStream.close();
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			// A partial file is renamed to a time-suffixed name and then deleted, so no truncated
			// manifest is left under the real name.
			File incompleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(incompleteFile);
			incompleteFile.delete();
			finish(false);
		}
	}
	private void finish(boolean success)
	{
		this.finished = true;
		this.success = success;
		if(hlsClient != null)
			hlsClient.stop(true);
		// notifyAll needs this object's monitor; threads waiting on the downloader wake and can
		// read finished and success.
		synchronized(this)
		{
			this.notifyAll();
		}
	}
	private void generateCustomManifest()
	{
		//rebuild the segment playlist, pointing at local segment files where available
		String lines[] = segmentPlaylist.split("[\\r\\n|\\r|\\n]+");
		Iterator iterator = segmentPaths.entrySet().iterator();
		String extXByteStr = "";
		if(baseUrl.contains("?"))
			baseUrl = baseUrl.substring(0, baseUrl.indexOf('?'));
		int baseUrlLen = baseUrl.length();
		for(String line : lines)
		{
			if(line.startsWith("#"))
			{
				if(line.startsWith("#EXT-X-KEY"))
				{
					// Verimatrix keys stay remote, so the line is kept as received; for other
					// methods the key must be stored locally or the download fails.
					if(getDrmType() == AnaMediaPlayer.DRM_TYPE.VERIMATRIX)
					{
						manifest.append(line);
						manifest.append('\n');
					}
					else
					{
						if(keyBytes != null)
						{
							if(storeKey())
							{
								String keys[] = line.split(",");
								for(int i = 0; i < keys.length; i++)
								{
									if(i != 0)
										manifest.append(",");
									if(keys[i].startsWith("URI"))
									{
										manifest.append("URI=\"");
										manifest.append(keyFileName);
										manifest.append("\"");
									}
									else
										manifest.append(keys[i]);
								}
								manifest.append('\n');
							}
							else
							{
								Log.e(logTag, "Unable to store key!");
								finish(false);
								return;
							}
						}
						else if(line.contains("METHOD=NONE"))
						{
							manifest.append(line);
							manifest.append('\n');
						}
						else
						{
							Log.e(logTag, "Key is null!");
							finish(false);
							return;
						}
					}
					
				}
				else if(line.startsWith("#EXT-X-BYTERANGE"))
				{
					// Held back and emitted only in front of a segment left remote; it is dropped
					// when the segment points at a local file.
					extXByteStr = line + "\n";
				}
				else
					manifest.append(line + "\n");
			}
			else
			{
				String segmentPath = null;
				try
				{
					// Pairs this segment line with the next stored entry; once entries run out
					// next() throws, the exception is swallowed and segmentPath stays null, so the
					// rest of the segments use remote URLs.
					Map.Entry<Integer, String> entry = (Map.Entry<Integer, String>) iterator.next();
					segmentPath = entry.getValue();
				}
				catch(Exception e){}
				//segment has not been stored locally, so add the segment URL
				if(TextUtils.isEmpty(segmentPath))
				{
					if(!TextUtils.isEmpty(extXByteStr))
					{
						manifest.append(extXByteStr);
						extXByteStr = "";
					}
					if(!line.startsWith("http"))
					{
						if(baseUrl.charAt(baseUrlLen - 1) == '/')
							line = baseUrl + line;
						else//trim the line and append over base url
						{
							//check for absolute path
							int lastSlash = baseUrl.lastIndexOf('/');
							if(line.charAt(0) == '/')
							{
								int indexOfHost = baseUrl.indexOf("//") + 2;
								int indexOfPath = baseUrl.indexOf('/', indexOfHost);
								String host = baseUrl.substring(0, indexOfPath);
								line = host + line;
							}
							else if(lastSlash > 6)
							{
								line = baseUrl.substring(0, lastSlash) + "/" + line;
							}
							else
								line = baseUrl + "/" + line;
						}
					}
					Log.d(logTag, "Segment ABSOLUTE http path = " + line);
					manifest.append(line + "\n");
				}
				else
				{
					Log.d(logTag, "Segment PATH on disk = " + segmentPath);
					manifest.append(segmentPath + "\n");
				}
			}
		}
		//save the manifest
		writeManifest(manifest.toString());
	}
	/**
	 * Returns true only when the key bytes are written and flushed; the stream is closed in every
	 * case, and a failed file is removed as in writeManifest.
	 */
	private boolean storeKey()
	{
		boolean success = false;
		String mediaParent = VocUtils.getMediaPath(context);
		File file = new File(mediaParent + keyFileName);
		BufferedOutputStream bufStream = null;
		try
		{
			//save the data to disk
			bufStream = new BufferedOutputStream(new FileOutputStream(file));
			bufStream.write(keyBytes);
			bufStream.flush();
			success = true;
		}
		catch(IOException ex)
		{
			Log.e(logTag, "storeKey - Exception: " + ex);
			//remove the file
			File incompleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
			file.renameTo(incompleteFile);
			incompleteFile.delete();
		}
		finally
		{
			if(bufStream != null)
			{
				try 
				{
					bufStream.flush();
					bufStream.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return success;
	}
	public void start(String url, int maxBitrate, int startAt, long alreadyDownloaded, TreeMap existingFileSegmentPaths, boolean force)
	{
		// force skips the duration limit; existingFileSegmentPaths carries segments kept from
		// earlier runs so they are not counted as missing.
		this.skipDurationLimit = force;
		this.downloadedBytes = alreadyDownloaded;
		this.segmentPaths = existingFileSegmentPaths;
		// A startAt of -1 counts elapsed time from 0, while the raw value is still passed to the
		// client.
		elapsedDuration = (startAt == -1 ? 0 : startAt);
		VariantItem[] mainPlaylists = hlsClient.loadMainPlaylist(url);
		if(mainPlaylists == null || mainPlaylists.length == 0)
		{
			Log.e(logTag, "There was an error while trying to load the master playlists or the playlist was empty");
			finish(false);
		}
		else
		{
			int maxBitrateAllowed = maxBitrate;
			// A non-positive cap falls back to 1024 * 1024.
			if(maxBitrateAllowed <= 0)
				maxBitrateAllowed = 1024 * 1024;
			BitrateSelector selector = new BitrateSelector(hlsClient, mainPlaylists, 8 * 1000 * 1000, 2, maxBitrateAllowed);
			int selectedBandwidth = selector.getStartingBitrate();
			if(selectedBandwidth >= 0)
			{
				Log.d(logTag, "Selected bitrate: " + selectedBandwidth);
				// Taken just before the client starts so processBuffer can report elapsed download
				// time.
				downloadStartTime = System.currentTimeMillis();
				hlsClient.start(selectedBandwidth, -1, -1, startAt, true);
			}
			else
			{
				Log.e(logTag, "There was an error while trying to set the starting bitrate");
				finish(false);
			}
		}
		
	}
	//set permission to start downloading
	public void setDownloadPermitted(boolean downloadPermitted)
	{
		// Volatile because it can be changed from another thread; the next downloadNextSegment
		// call sees it and ends the download.
		this.downloadPermitted = downloadPermitted;
	}
	public boolean isFinished()
	{
		return finished;
	}
	public boolean isSuccess()
	{
		return success;
	}
	public long getBytesWritten()
	{
		return bytesWritten;
	}
	@Override
	public int getType()
	{
		return 1;
	}
	@Override
	public AnaMediaPlayer.DRM_TYPE getDrmType()
	{
		return drmType;
	}

	@Override
	public int getNetsessionMode()
	{
		
		return 0;
	}

	@Override
	public boolean forceBufferProcessing()
	{
		return false;
	}

	@Override
	public void onKeyDownload(byte[] key)
	{
		this.keyBytes = key;
		Log.d(logTag, "Key Downloaded");
	}

	@Override
	public void setDrmKeyStatus(boolean checkKeyStatus)
	{
		Log.d(logTag, "setDrmKeyStatus " + feedItem.getUrl() + " " + checkKeyStatus);
		ContentValues value = new ContentValues();
		// Only a true status updates the feed row's drmstatus; false leaves the row untouched.
		if(checkKeyStatus)
		{
			int state = 65537;
			value.put("drmstatus", state);
			context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), value, null, null);
		}
	}

	@Override
	public void setLastErrorCode(int errorCode, int httpErrorCode)
	{
		Log.e(logTag, "setLastErrorCode - " + errorCode + ", httpErrorCode = " + httpErrorCode);
		// Any client error ends the whole download as a failure.
		finish(false);
	}

	@Override
	public int getBuffersInQueue()
	{
		
		return 0;
	}

	@Override
	public int getBandwidth()
	{
		
		return 0;
	}

	@Override
	public HashMap getBillingHeaders()
	{
		
		return billingHeaders;
	}

	@Override
	public boolean downloadNextSegment(int nextDuration)
	{
		boolean success = false;
		if(downloadPermitted && policyManager.isDownloadPermitted() == AnaDownloadPolicyManager.POLICY_OK)
		{
			if(!skipDurationLimit && maxDuration > 0 && (elapsedDuration + nextDuration) > maxDuration)
			{
				Log.d(logTag, "Reached max. duration for long form content...Generating Custom manifest");
				generateCustomManifest();
			}
			else
				success = true;
		}
		else
		{
			Log.d(logTag, "downloadNextSegment: Out of policy break.");
			finish(false);
		}
		return success;
	}

	@Override
	public boolean processBuffer(String key, byte[] data, int offset, boolean isContinuous, boolean isEncrypted, int startIndex, int endIndex, boolean isNewPlaylist, int segDur)
	{
			String mediaParent = VocUtils.getMediaPath(context);
			
			// Named by start and end index, e.g. start 30 with segDur 10 gives "<name>_30_39";
			// only the bare name is recorded so the manifest refers to it relative to its own
			// directory.
			File file = new File(mediaParent + feedItem.getVideoFileName() + "_" + startIndex + "_" + (startIndex + segDur - 1));
			BufferedOutputStream bufStream = null;
			try
			{
				bufStream = new BufferedOutputStream(new FileOutputStream(file));
				bufStream.write(data);
				bufStream.flush();
				segmentPaths.put(startIndex, file.getName());
				downloadedBytes += data.length;
				long downloadEndTime = System.currentTimeMillis();
				//send data to player. This is required for score card. Score card depends on drm manager which in turn depends on MediaPlayer object.
				AnaUtils.sendDownloadData(context, feedItem, downloadedBytes, (downloadEndTime - downloadStartTime));
				bytesWritten += data.length;
				elapsedDuration += segDur;
			}
			catch(IOException ex)
			{
				Log.e(logTag, "processBuffer - Exception: " + ex);
				File incompleteFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(incompleteFile);
				incompleteFile.delete();
				finish(false);
				return false;
			}
			finally
			{
				if(bufStream != null)
				{
					try 
					{
						bufStream.flush();
						bufStream.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
				
			}
			//check if all segments have been downloaded
			if(segmentPaths.size() == segmentCount)
			{
				Log.d(logTag, "Generating Custom manifest...");
				//write the data to disk as manifest file
				generateCustomManifest();
			}
			
			return true;
	}


	@Override
	public void processSegmentPlaylist(String baseUrl, String data)
	{
		// Once an end-of-list playlist has been seen, later playlist callbacks are ignored, so the
		// segment count and base URL stay fixed.
		synchronized(this)
		{
			if(!playlistEnded)
			{
				this.baseUrl = baseUrl;
				Log.d(logTag, "Base URL = " + this.baseUrl);
				Log.d(logTag, "Segment playlist = " + data);
				if(TextUtils.isEmpty(data))
				{
					Log.e(logTag, "processSegmentPlaylist - Playlist data is empty!!!");
					finish(false);
				}
				else
				{
					this.segmentPlaylist = data;
					//count the number of segments
					String lines[] = segmentPlaylist.split("[\\r\\n|\\r|\\n]+");
					segmentCount = 0;
					// Each #EXTINF line marks one segment, e.g. three #EXTINF lines plus
					// #EXT-X-ENDLIST give segmentCount 3 and mark the playlist as ended.
					for(String line : lines)
					{
						if(line.startsWith("#EXTINF"))
							segmentCount++;
						else if(line.equalsIgnoreCase("#EXT-X-ENDLIST"))
						{
							playlistEnded = true;
						}
					}
					Log.d(logTag, "Number of segments = " + segmentCount);

					//check if all segments have been downloaded if playlist has ended
					if(playlistEnded && segmentPaths.size() == segmentCount)
					{
						Log.d(logTag, "Generating Custom manifest...");
						//write the custom manifest which includes segment playlist
						generateCustomManifest();
					}
				}
			}
		}
	}
}
