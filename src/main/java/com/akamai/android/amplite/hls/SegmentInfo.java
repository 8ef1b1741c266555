/*
 * Describes one playlist entry built from a parsed attribute map. A master-playlist variant gets
 * resolution, codecs and bandwidth; a media segment gets duration and cache location. The
 * constructor's flag decides which parsers run, so fields of the other kind keep their defaults.
 * The downloader sets seek offset, seek-pending and discontinuity later. When both rangeSize and
 * rangeStart are present, they shape both getSegmentUrl and getRangeHeader.
 */
package com.akamai.android.amplite.hls;

import android.util.Log;

import com.akamai.android.amplite.utils.LogManager;

import java.util.Map;

class SegmentInfo {
    /**
     * Untyped map whose values are cast to String, Float or Long depending on the key, so whoever
     * fills it must store exactly those types. A mismatch throws ClassCastException, which only
     * parseResolution and parseCodecs catch.
     */
    private Map attributes;
    private String url;
    private String cacheLocation;
    /**
     * The downloader compares startTime against its switch time and last handed-out time to pick
     * the next segment, and reads dvrPosition to report position in the DVR window.
     */
    private int startTime;
    private int dvrPosition;
    private float duration;
    private boolean discontinuity;
    private int bandwidth;
    private int seekOffset;
    private KeyInfo drmKeyInfo;
    private boolean seekPending;
    private int height;
    private int width;
    private String videoCodec;
    private String videoProfile;
    private String videoLevel;
    private String audioCodec;

    SegmentInfo(Map attrs, String url, int startTime, int dvrPosition, KeyInfo keyInfo, boolean masterPlaylist) {
        attributes = attrs;
        this.url = url;
        this.startTime = startTime;
        this.dvrPosition = dvrPosition;
        // -1 marks a value not parsed for this kind of entry: duration stays -1 on master entries
        // and bandwidth stays -1 on media segments.
        duration = -1;
        bandwidth = -1;
        seekOffset = 0;
        drmKeyInfo = keyInfo;
        seekPending = false;
        width = 0;
        height = 0;
        videoProfile = "";
        videoLevel = "";
        videoCodec = "";
        audioCodec = "";

        if (masterPlaylist) {
            parseResolution();
            parseCodecs();
            parseBandwidth();
        } else {
            parseDuration();
            parseCacheLocation();
        }
    }

    /**
     * Only the listed codec strings set a profile and level; any other avc1 value sets just the
     * codec name. Audio is matched by substring, except "40.2", which must end the codec string.
     */
    private void parseCodec(String codec) {

        //1. Video
        if (codec.startsWith("avc1.")) {
            videoCodec = "AVC-H.264";
            if (codec.equals("avc1.42001e") ||
                codec.equals("avc1.66.30")) {
                videoProfile = "Baseline";
                videoLevel  = "3.0";
            }
            else if (codec.equals("avc1.42001f")) {
                videoProfile = "Baseline";
                videoLevel  = "3.1";
            }
            else if (codec.equals("avc1.4d001e") ||
                    codec.equals("avc1.77.30")) {
                videoProfile = "Main";
                videoLevel  = "3.0";
            }
            else if (codec.equals("avc1.4d001f")) {
                videoProfile = "Main";
                videoLevel  = "3.1";
            }
        } else if (codec.startsWith("mp4a.")){
            // 2. Audio

            //   mp4a.40.2  - LC-AAC
            // - mp4a.40.5   - SBR
            //   mp4a.40.34   - mp3

            if (codec.endsWith("40.2")) {
                audioCodec = "AAC-LC";
            } else if (codec.contains("40.5") || codec.contains("40.29")) {
                // "mp4a.40.29" contains "40.2" but does not end with it, so the suffix test above
                // lets it reach this HE-AAC branch. A substring test would have labelled it
                // AAC-LC.
                audioCodec = "HE-AAC";
            } else if (codec.contains("40.34")) {
                audioCodec = "MP3";
            }
        }
    }

    /**
     * Splits RESOLUTION on "x", so "1280x720" gives width 1280 and height 720, and any parts
     * beyond the second are ignored. If the width parses but the height throws, the width stays
     * set while the height keeps 0.
     */
    private void parseResolution(){
        try {
            String resolutionLine = (String) this.attributes.get("resolution"); //for EXT-X-STREAM-INF
            if (resolutionLine != null) {
                String values[] = resolutionLine.split("x");
                if (values != null && values.length >= 2) {
                    this.width = Integer.parseInt(values[0]);
                    this.height = Integer.parseInt(values[1]);
                }
            }
        } catch (Exception e) {
            LogManager.e("MediaSegmentsInfo", "Resolution value in m3u8 is invalid");
        }
    }

    /**
     * Trims each comma-separated entry, so "avc1.4d001f, mp4a.40.2" yields Main 3.1 and AAC-LC.
     * When several video or audio entries match, the later ones overwrite the earlier. Entries
     * with neither prefix change nothing.
     */
    private void parseCodecs(){
        try {
            String cod = (String) this.attributes.get("codecs");
            if (cod != null) {
                String codecs[] = cod.split(","); //for EXT-X-STREAM-INF
                if (codecs != null) {
                    for (int i = 0; i<codecs.length; i++) {
                        parseCodec(codecs[i].trim());
                    }
                }
            }
        } catch (Exception e) {
            LogManager.e("MediaSegmentsInfo", "codec value in m3u8 is invalid");
        }
    }

    /**
     * A missing attribute becomes the string "1", giving bandwidth 1, and a non-integer gives 0.
     * After this runs, bandwidth is never -1 on a master entry.
     */
    private void parseBandwidth() {
        String bandwidth;

        if (this.attributes.get("bandwidth") != null) {
            bandwidth = (String) this.attributes.get("bandwidth");
        } else {
            bandwidth = "1"; // Default when no bandwidth is specified
        }
        if (bandwidth != null) {
            try {
                this.bandwidth = Integer.valueOf(bandwidth);
            }
            catch (Exception ex) {
                Log.e("MediaSegmentsInfo", "Bandwidth value is invalid: " + bandwidth);
                this.bandwidth = 0;
            }
        } else {
            Log.e("MediaSegmentsInfo", "Bandwidth value is missing");
            this.bandwidth = 0;
        }
    }

    /**
     * A missing duration becomes 0, which keeps media segments apart from master entries, whose
     * duration stays -1.
     */
    private void parseDuration()
    {
        Float duration = (Float)this.attributes.get("duration");
        if (duration != null)
        {
            this.duration = duration;
        }
        else
        {
            Log.e("MediaSegmentsInfo", "Duration value is missing");
            this.duration = 0;
        }
    }

    private void parseCacheLocation() {

        cacheLocation = (String)this.attributes.get("cacheLocation");
    }

    public void logInfo() {
        LogManager.d("MediaSegmentsInfo", "Video Codec: " + videoCodec);
        LogManager.d("MediaSegmentsInfo", "Video Profile: " + videoProfile + ". Level: " + videoLevel);
        LogManager.d("MediaSegmentsInfo", "Resolution: " + width + "x" + height);
        LogManager.d("MediaSegmentsInfo", "Audio Codec: " + audioCodec);
    }

    /**
     * Seek offset is the part of a seek target past this segment's start, in the same rounded
     * units as the downloader's duration sums.
     */
    public void setSeekOffset(int seekOffset) {
        this.seekOffset = seekOffset;
    }

    public void setDiscontinuity(boolean discontinuity) {
        this.discontinuity = discontinuity;
    }

    public KeyInfo getDrmKeyInfo() {
        return drmKeyInfo;
    }

    public void setSeekPending(boolean seekPending) {
        this.seekPending = seekPending;
    }

    public int getStartTime() {
        return startTime;
    }

    public int getDvrPosition() {
        return dvrPosition;
    }

    public String getUrl() {
        return this.url;
    }

    /**
     * Puts the byte range into the URL as size then start. For example, "a.ts?x=1" with size 1000
     * and start 500 becomes "a.ts?x=1&akSDKRange=1000-500". The downloader also uses this string
     * as the segment's identity when it resumes after a reload.
     */
    public String getSegmentUrl(){
        String playbackUrl = this.url;
        Long bytesSize = (Long)this.attributes.get("rangeSize");
        Long bytesOffset = (Long)this.attributes.get("rangeStart");

        if(bytesSize != null && bytesOffset != null){
            playbackUrl += (playbackUrl.indexOf("?") > 0? "&" : "?");
            playbackUrl += "akSDKRange=" + bytesSize + "-" + bytesOffset;
        }
        return playbackUrl;
    }

    /**
     * Uses an inclusive end byte, so start 500 and size 1000 give "bytes=500-1499". Returns null
     * unless both range attributes exist.
     */
    public String getRangeHeader(){
        String rangeHeader = null;
        Long bytesSize = (Long)this.attributes.get("rangeSize");
        Long bytesOffset = (Long)this.attributes.get("rangeStart");
        if(bytesSize != null && bytesOffset != null){
            rangeHeader = String.format("bytes=%d-%d", bytesOffset, bytesOffset + bytesSize - 1);
        }
        return rangeHeader;
    }

    public int getBandwidth() {
        return this.bandwidth;
    }

    public float getDuration() {
        return duration;
    }

    public int getSeekOffset() {
        return seekOffset;
    }

    public String getVideoCodec() {
        return this.videoCodec;
    }

    public String getAudioCodec() {
        return this.audioCodec;
    }

    public String getVideoProfile() {
        return this.videoProfile;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isDiscontinuity() {
        return discontinuity;
    }

    public boolean isSeekPending() {
        return seekPending;
    }
}
