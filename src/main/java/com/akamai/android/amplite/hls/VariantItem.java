package com.akamai.android.amplite.hls;

/**
 * One variant stream of a master playlist, as HlsClient.loadMainPlaylist returns it. The codec and
 * profile strings are never null: an empty string means the attribute was absent. Variants sort by
 * ascending bitrate, the order BitrateSelector and the player index into.
 */
public class VariantItem implements Comparable<VariantItem> {
    private final int bitrate;
    private final int width;
    private final int height;
    private final String videoCodec;
    private final String videoProfile;
    private final String audioCodec;

    public VariantItem(int bitrate, int width, int height, String videoCodec, String videoProfile, String audioCodec) {
        this.bitrate = bitrate;
        this.width = width;
        this.height = height;
        this.videoCodec = videoCodec;
        this.videoProfile = videoProfile;
        this.audioCodec = audioCodec;
    }

    public int getBitrate() {
        return bitrate;
    }

    public String getVideoCodec() {
        return videoCodec;
    }

    public String getVideoProfile() {
        return videoProfile;
    }

    public String getAudioCodec() {
        return audioCodec;
    }

    @Override
    public int compareTo(VariantItem other) {
        return Integer.compare(bitrate, other.bitrate);
    }

    @Override
    public String toString() {
        return bitrate + " bps " + width + "x" + height + " " + videoCodec + " " + videoProfile + " " + audioCodec;
    }
}
