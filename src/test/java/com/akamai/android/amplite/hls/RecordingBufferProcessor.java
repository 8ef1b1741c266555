/*
 * Implements the buffer-processor interface with fixed answers: it always lets the next segment
 * download and never forces processing. It keeps only the last error, as "category subCode", and
 * each delivered segment decoded as text. The client's threads write these fields while the test
 * thread reads them, hence the volatile field and the copy-on-write list.
 */
package com.akamai.android.amplite.hls;

import com.akamai.android.amplite.media.AnaMediaPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The consumer side of the HLS client, as a test holds it: it takes every segment, records its bytes and the last error. */
public class RecordingBufferProcessor implements MemoryBufferProcessor {
    public volatile String lastError;
    /**
     * Defaults to the downloader kind; HlsClientTest switches it to the player kind to get
     * segments decrypted.
     */
    public int type = TYPE_HLS_DOWNLOADER;
    public final List<String> buffers = new CopyOnWriteArrayList<>();

    @Override public int getBandwidth() { return 0; }
    @Override public AnaMediaPlayer.DRM_TYPE getDrmType() { return AnaMediaPlayer.DRM_TYPE.DRM_NONE; }
    @Override public int getBuffersInQueue() { return 0; }
    @Override public HashMap getBillingHeaders() { return null; }
    @Override public int getNetsessionMode() { return 0; }
    @Override public int getType() { return type; }
    @Override public boolean downloadNextSegment(int availableSegmentsCount) { return true; }
    @Override public boolean forceBufferProcessing() { return false; }
    @Override public void processSegmentPlaylist(String url, String data) { }
    @Override public void onKeyDownload(byte[] keyData) { }
    @Override public void setDrmKeyStatus(boolean status) { }
    /**
     * Joined with a space, so category -1 and sub-code 404 read "-1 404".
     */
    @Override public void setLastErrorCode(int category, int subCode) { lastError = category + " " + subCode; }

    @Override
    public boolean processBuffer(String url, byte[] data, int sequenceId, boolean hasEnded, boolean usedNetsession,
                                 int dataLength, int streamBandwidth, boolean pauseDownload, int segmentDuration) {
        // The whole data array is decoded with the platform charset, so tests compare segments as
        // strings.
        buffers.add(new String(data));
        return true;
    }
}
