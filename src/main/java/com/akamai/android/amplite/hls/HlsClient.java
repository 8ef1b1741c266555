/*
 * Fronts HLS playback. loadMainPlaylist fetches a master or media playlist over HTTP or from a
 * local file, parses it and returns one VariantItem per stream entry. start must then be called
 * with one of those bandwidths. It takes the first matching entry as primary and the second as
 * backup, stops any running SegmentsDownloader and replaces it with a new one that inherits the
 * old one's parser and switch state. The getters delegate to the current downloader and return
 * fixed defaults before the first start. Cookies captured from the main playlist download are
 * handed to every downloader.
 */
package com.akamai.android.amplite.hls;

import android.util.Log;

import com.akamai.android.amplite.utils.FileUtils;
import com.akamai.android.amplite.utils.LogManager;
import com.akamai.android.amplite.utils.Utils;

import java.util.ArrayList;
import java.util.Hashtable;

public class HlsClient {

	private PlayListParser playListParser = null;
	private SegmentsDownloader segmentsDownloader = null;
	private Hashtable cookies = null;
	
	private MemoryBufferProcessor bufferProcessor;
	
    /**
     * The same processor receives this class's error codes and is passed to the parser and to each
     * downloader that start creates.
     */
    public HlsClient (MemoryBufferProcessor bufferProcessor) {
    	
    	this.bufferProcessor = bufferProcessor;
    	playListParser = new PlayListParser (bufferProcessor);
    }
    
	/**
	 * Stops the downloader but keeps the reference, so start can still read its parser and switch
	 * position before replacing it.
	 */
	private synchronized void stopDownloaderThread () {

		LogManager.d ("Android SDK HW - HlsClient", "stopDownloaderThread");
		if (segmentsDownloader != null) {
			segmentsDownloader.stop();
		}
	}
	
	/**
	 * The value is the downloader's getProcessingCount, or 0 when no downloader exists.
	 */
	public int getClientBandwidth () {

		return segmentsDownloader != null ? segmentsDownloader.getProcessingCount() : 0;
	}

	public int getDVRLength () {

		return segmentsDownloader != null ? segmentsDownloader.getDvrWindow() : 0;
	}

	public int getDuration () {

		return segmentsDownloader != null ? segmentsDownloader.getDuration() : 0;
	}

	/**
	 * Returns -1 when no downloader exists, so callers can tell that case apart from a real start
	 * time.
	 */
	public int getMediaSequenceForSegment (String fileName) {
		
		return segmentsDownloader != null ? segmentsDownloader.getStartTimeByUrl (fileName) : -1;
	}

	/**
	 * The value is the downloader's getBufferedTime, or 0 before start.
	 */
	public long getNumberOfBytesDownloaded () {

		return segmentsDownloader != null ? segmentsDownloader.getBufferedTime() : 0;
	}

	public int getNumberOfSegmentsInQueue() {

		return segmentsDownloader != null ? segmentsDownloader.getRemainingSegments() : 0;
	}

	public PositionResult getPosition (String segmentUrl, int segmentOffset) {

		return segmentsDownloader != null ? segmentsDownloader.getPositionByUrl (segmentUrl, segmentOffset) : null;
	}

	public int getStartPositionOffset() {

		return segmentsDownloader != null ? segmentsDownloader.getSwitchPosition() : 0;
	}

	public int getTempStartPositionOffset() {

		return segmentsDownloader != null ? segmentsDownloader.getSwitchOffset() : 0;
	}

	public boolean isLive() {

		return segmentsDownloader != null ? segmentsDownloader.isLive() : false;
	}

	public boolean isPlayingPrimary() {
		
		// Before any start this reports true, as if the primary stream were playing.
		return segmentsDownloader != null ? segmentsDownloader.isPrimary() : true;
	}
	/**
	 * Downloads and parses the main play list for current stream.
	 * @param playListUrl play list url to download
	 * @return array of VariantItem that reprensent instances of variant play list supported by the server
	 */
	public VariantItem[] loadMainPlaylist (String playListUrl) {

		LogManager.d ("Android SDK HW - HlsClient", "loadMainPlaylist. URL: " + playListUrl);
		byte[] data;
		VariantItem[] variantList = null;
		HttpDownloader http = new HttpDownloader();
		// Any URL that does not begin with "http" (which also covers https) is read as a local
		// file path, and local playlists skip cookie capture and URL resolution.
		boolean isPlaylistLocal = !playListUrl.startsWith("http") ? true : false;
		
		if (!isPlaylistLocal) {
			data = http.loadFile (playListUrl, null, true, bufferProcessor.getBillingHeaders());
		} else {
			data = FileUtils.readFileToByteArray(playListUrl);
		}

		if (data == null) {
			Log.e ("Android SDK HW - HlsClient", "Failed to load " + playListUrl);
			// Category 0 marks a failed load. The subcode is the last HTTP response code, which
			// stays 0 for a local file or when no response arrived.
			bufferProcessor.setLastErrorCode(0, http.getLastHttpResponseCode());
		}
		else {

			LogManager.d ("Android SDK HW - HlsClient", "Main play list downloaded");
			if (!isPlaylistLocal) {
				cookies = http.getCookies();

				String url = http.getProcessedURL();
				if (url != null) {
					// if original play list url is HTTP protocol and resolved playlist url is HTTPS
					// or original play list url is HTPPS and resolved playlist is HTTP then load playlist again
					if (Utils.isHTTPS(url) && !Utils.isHTTPS(playListUrl) || !Utils.isHTTPS(url) && Utils.isHTTPS(playListUrl)) {
						return loadMainPlaylist (url);
					} else {
						playListUrl = url;
					}
				}
			}
			// Decodes the bytes with the platform default charset.
			String playList = new String (data);
			playListParser.load (playListUrl, playList, cookies);
			if (playListParser.isValid()) {
				//is not master play list
				if (!playListParser.isMasterPlaylist()) {
					//generate a list holding only this play list
					playListParser.clearItems();
					// A media playlist becomes a single entry with bandwidth 1, so start must be
					// called with 1 to play it.
					playListParser.addVariant (playListUrl, 1);
				}
		        ArrayList items = playListParser.items ();
		        if (items != null) {
		        	// The result array runs parallel to the parser's items, in the same order.
		        	variantList = new VariantItem [items.size()];
		        	for (int i = 0; i < items.size(); i++) {
						variantList [i] = new VariantItem (((SegmentInfo)items.get(i)).getBandwidth(),
								((SegmentInfo)items.get(i)).getWidth(),
								((SegmentInfo)items.get(i)).getHeight(),
								((SegmentInfo)items.get(i)).getVideoCodec(),
								((SegmentInfo)items.get(i)).getVideoProfile(),
								((SegmentInfo)items.get(i)).getAudioCodec());
						((SegmentInfo)items.get(i)).logInfo();
					}
		        }
			} else {
				// Category -1 marks a playlist that downloaded but did not parse as valid.
				bufferProcessor.setLastErrorCode(-1, playListParser.getLastHTTPErrorCode());
			}
		}
		// null means either the load or the parse failed; the reason was already reported through
		// setLastErrorCode.
		return variantList;
	}
	/**
	 * Switches the current download to the specified seek position.
	 * @param seekPos seek position
	 */
	public SeekResult seekTo (int seekPos) {

		SeekResult result = null;
		if (segmentsDownloader != null) {
			LogManager.d ("Android SDK HW - HlsClient", "seekTo:" + seekPos);
			result = segmentsDownloader.seekTo (seekPos);
		}
		return result;
	}

	/**
	 * Returns false when the playlist is invalid or no entry has exactly streamBandwidth. In that
	 * case the existing downloader is left running.
	 */
	public boolean start (int streamBandwidth, int seekPos, int runtimeOffset, int midStartLimit, boolean pauseDownload) {

		LogManager.d ("Android SDK HW - HlsClient", "start. Bandwidth: " + streamBandwidth);
		boolean result = false;
		if (playListParser.isValid()) {
	        ArrayList items = playListParser.items ();
	        if (items != null) {
	        	String primaryUrl = null;
	        	String backupUrl = null;
	        	// Only the first two entries with an equal bandwidth are used, as primary and
	        	// backup. Any later duplicates are ignored.
	        	for (int i = 0; i < items.size(); i++) {
	        		SegmentInfo curItem = (SegmentInfo)items.get (i);
	        		if (((SegmentInfo)items.get (i)).getBandwidth() == streamBandwidth)
	        			if (primaryUrl == null) {
	        				primaryUrl = curItem.getUrl();
	        			} else {
	        				backupUrl = curItem.getUrl();
	        				break;
	        			}
				}
	        	if (primaryUrl != null) {
					stopDownloaderThread();

					PlayListParser plParser = null;
					int initSegmentSequence = -1;
					int initSegmentOffset = 0;
					int switchOffset = 0;
					// On the first start there is nothing to inherit, so the new downloader gets a
					// null parser, offset 0, position 0 and sequence -1.
					if (segmentsDownloader != null) {
						plParser = segmentsDownloader.getPlaylistParser();
						switchOffset = segmentsDownloader.getSwitchOffset();
						initSegmentOffset = segmentsDownloader.getSwitchPosition();
						initSegmentSequence = segmentsDownloader.getSeekSegment();
					}
					segmentsDownloader = new SegmentsDownloader (bufferProcessor, primaryUrl, backupUrl, cookies, plParser, switchOffset, initSegmentOffset, initSegmentSequence);
					segmentsDownloader.startDownload (seekPos, runtimeOffset, midStartLimit, pauseDownload);
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * Stops the download thread.
	 * @param onlyStopDownload true to also discard the segments downloader and the cookies
	 */
	public void stop (boolean onlyStopDownload) {

		LogManager.d ("Android SDK HW - HlsClient", "stop");
		stopDownloaderThread();
		// Passing true drops the downloader, so the getters return their defaults and the next
		// start inherits nothing. Passing false lets a later start continue from the old switch
		// position.
		if (onlyStopDownload) {
			segmentsDownloader = null;
			cookies = null;
		}
	}

}
