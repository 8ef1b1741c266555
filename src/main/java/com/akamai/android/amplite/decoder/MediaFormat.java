/*
 * Holds one track's format as unchanging values and turns it into an android.media.MediaFormat on
 * request. The two factories fill either the video pair (width, height) or the audio pair (channel
 * count, sample rate) and set the other pair to -1. getFrameworkMediaFormatV16 passes every value
 * through setIfGiven, which leaves the -1 ones out of the platform format. It then adds each
 * initialization array as a codec-specific-data buffer, keyed by its list position.
 */
package com.akamai.android.amplite.decoder;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The format TsExtractor finds for a track, turned into the platform's format for MediaCodec.
 * -1 for the maximum input size means none is given; null initialization data means the decoder
 * takes its configuration from the stream.
 */
class MediaFormat {
    private final String mimeType;
    private final int maxInputSize;
    private final int width;
    private final int height;
    private final int channelCount;
    private final int sampleRate;
    private final List<byte[]> initializationData;

    private MediaFormat(String mimeType, int maxInputSize, int width, int height, int channelCount, int sampleRate,
                        List<byte[]> initializationData) {
        this.mimeType = mimeType;
        this.maxInputSize = maxInputSize;
        this.width = width;
        this.height = height;
        this.channelCount = channelCount;
        this.sampleRate = sampleRate;
        this.initializationData = initializationData;
    }

    public static MediaFormat createAudioFormat(String mimeType, int maxInputSize, int channelCount, int sampleRate,
                                                List<byte[]> initializationData) {
        // Audio has no frame size, so width and height are -1 and are skipped when the platform
        // format is built.
        return new MediaFormat(mimeType, maxInputSize, -1, -1, channelCount, sampleRate, initializationData);
    }

    public static MediaFormat createVideoFormat(String mimeType, int maxInputSize, int width, int height,
                                                List<byte[]> initializationData) {
        // Video has no channel count or sample rate, so both are -1 and never reach the platform
        // format.
        return new MediaFormat(mimeType, maxInputSize, width, height, -1, -1, initializationData);
    }

    public android.media.MediaFormat getFrameworkMediaFormatV16() {
        // A new platform format is built on each call, so a caller can change the returned one
        // without affecting later calls.
        android.media.MediaFormat format = new android.media.MediaFormat();
        format.setString(android.media.MediaFormat.KEY_MIME, mimeType);
        setIfGiven(format, android.media.MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
        setIfGiven(format, android.media.MediaFormat.KEY_WIDTH, width);
        setIfGiven(format, android.media.MediaFormat.KEY_HEIGHT, height);
        setIfGiven(format, android.media.MediaFormat.KEY_CHANNEL_COUNT, channelCount);
        setIfGiven(format, android.media.MediaFormat.KEY_SAMPLE_RATE, sampleRate);
        if (initializationData != null) {
            for (int i = 0; i < initializationData.size(); i++) {
                // Keys follow list order, so a list of two arrays gives csd-0 and csd-1.
                // ByteBuffer.wrap shares each array rather than copying it.
                format.setByteBuffer("csd-" + i, ByteBuffer.wrap(initializationData.get(i)));
            }
        }
        return format;
    }

    private static void setIfGiven(android.media.MediaFormat format, String key, int value) {
        // Only -1 counts as absent; any other value, 0 included, is written.
        if (value != -1) {
            format.setInteger(key, value);
        }
    }
}
