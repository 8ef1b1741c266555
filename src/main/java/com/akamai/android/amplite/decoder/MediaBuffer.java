package com.akamai.android.amplite.decoder;

/**
 * One downloaded segment on its way to the decoders. The same instance is queued for the audio and
 * the video worker when its type is MEDIA_BUFFER_TYPE_AUDIO_VIDEO, so it is never changed.
 */
public class MediaBuffer {
    public static final int MEDIA_BUFFER_TYPE_AUDIO = 1;
    public static final int MEDIA_BUFFER_TYPE_VIDEO = 2;
    public static final int MEDIA_BUFFER_TYPE_AUDIO_VIDEO = 3;
    public static final int MEDIA_BUFFER_TYPE_DATA = 4;

    private final byte[] data;
    private final String segmentUrl;
    private final boolean discontinuity;
    private final boolean formatChange;
    private final boolean lastSegment;
    private final int type;
    private final int segmentPosition;
    private final int bitrateIndex;

    /**
     * @param segmentPosition the segment's start in seconds
     * @param bitrateIndex what the player reports as the playing bitrate
     * @param seekOffset the seek offset in the segment; no reader takes it from here
     */
    public MediaBuffer(byte[] data, String segmentUrl, boolean discontinuity, boolean formatChange, boolean lastSegment,
                       int type, int segmentPosition, int bitrateIndex, int seekOffset) {
        this.data = data;
        this.segmentUrl = segmentUrl;
        this.discontinuity = discontinuity;
        this.formatChange = formatChange;
        this.lastSegment = lastSegment;
        this.type = type;
        this.segmentPosition = segmentPosition;
        this.bitrateIndex = bitrateIndex;
    }

    public byte[] getData() {
        return data;
    }

    public String getSegmentUrl() {
        return segmentUrl;
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

    public boolean isFormatChange() {
        return formatChange;
    }

    public boolean isLastSegment() {
        return lastSegment;
    }

    public int getType() {
        return type;
    }

    public int getSegmentPosition() {
        return segmentPosition;
    }

    public int getBitrateIndex() {
        return bitrateIndex;
    }
}
