/*
 * Callback contract between the HLS download classes and their consumer. The consumer supplies
 * request headers and settings, receives playlists, keys and segment buffers, decides whether to
 * fetch more, and collects error codes.
 */
package com.akamai.android.amplite.hls;

import com.akamai.android.amplite.media.AnaMediaPlayer;

import java.util.HashMap;

public interface MemoryBufferProcessor {

    final static int TYPE_HLS_PLAYER = 0;
    final static int TYPE_HLS_DOWNLOADER = 1;

    int getBandwidth (); 
    AnaMediaPlayer.DRM_TYPE getDrmType ();
    int getBuffersInQueue ();
    /**
	 * Gets additional headers sent with HTTP requests.
	 * 
	 * @return header names mapped to their values
	 */
	HashMap getBillingHeaders ();
	int getNetsessionMode ();
	int getType();

	boolean downloadNextSegment(int availableSegmentsCount); 
    boolean forceBufferProcessing ();
	/**
	 * Triggers processing of a downloaded buffer.
	 * 
	 * @param url
	 * 	url of the downloaded buffer
	 * @param data
	 * 	downloaded buffer
	 */
	boolean processBuffer (String url, byte[] data, int sequenceId, boolean hasEnded, boolean usedNetsession, int dataLength, int streamBandwidth, boolean pauseDownload, int segmentDuration);
	void processSegmentPlaylist (String url, String data);
	void onKeyDownload (byte[] keyData);
	void setDrmKeyStatus (boolean status);
	/**
	 * HlsClient passes category 0 for a failed playlist load and -1 for a playlist that failed to
	 * parse, with the HTTP response code as the subcode.
	 */
	void setLastErrorCode (int category, int subCode);
}
