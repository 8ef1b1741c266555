package com.akamai.android.amplite.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import com.akamai.android.amplite.utils.LogManager;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes the audio elementary stream of queued MPEG2-TS segments into PCM, plays it through an
 * AudioTrack and, while master, publishes the master clock the video worker syncs to. All state
 * changes happen under lock, driven by repeated render calls.
 */
class AudioWorker implements MediaWorker {
    // Log tag.
    private String logTag = "MediaEngineAudioWorker";

    // Synchronization lock.
    private final Object lock = new Object();

    // The media engine this worker is attached to.
    private MediaEngine engine;

    // Whether this worker is the current master.
    private boolean master;

    // Bytes per sample frame
    private int bytesPerFrame = 4;

    // Number of channels in the current stream
    private int channelCount = 2;

    // Number of channels in the previous stream
    private int lastChannelCount = -1;

    // Sample rate of the current stream
    private int sampleRate;

    // Sample rate of the previous stream
    private int lastSampleRate = -1;

    // The queue of media buffers.
    private MediaBufferQueue queue;

    // The buffer currently processed (input).
    private MediaBuffer currentBuffer;

    // Extractor that extracts the audio stream from a MPEG2-TS segment.
    private TsExtractor extractor;

    // The codec used for the audio stream.
    private MediaCodec codec;

    // The index of the input buffer currently available, -1 if there's no buffer available.
    private int pendingInput;

    // The array of available input buffers.
    private ByteBuffer[] inputBuffers;

    // The array of available output buffers.
    private ByteBuffer[] outputBuffers;

    // The audio track for playback.
    private AudioTrack audioTrack;

    // Whether this worker is currently buffering.
    private boolean buffering;

    // Whether the master playlist has been finished.
    private boolean endOfStream;

    // Whether the end of the last segment has been signalled to the codec input.
    private boolean eosQueued = false;

    // Audio track buffer size in bytes.
    private int trackBufferSize;

    // PTS offset for ADTS streams, in seconds.
    private int ptsOffset = 0;

    // The session ID for the audio track.
    private int audioSessionId = -1;

    // Audio latency in microseconds.
    private long latencyUs = 0;

    // System time in microseconds when the audio track started playing.
    private long startTimeUs;

    // True if we've ever seen a non-zero playback position.
    private boolean positionValid = false;

    // Base playback position in frames.
    private long basePosition = 0;

    // Base playback time in microseconds.
    private long baseTime = 0;

    // System time in microseconds when the last sample position offset was recorded.
    private long lastSampleTime = 0;

    // A rolling window of playback position offsets.
    private final long[] positionSamples = new long[10];

    // Current sample index.
    private int sampleIndex = 0;

    // The number of samples used.
    private int sampleCount = 0;

    // The average of all samples.
    private long averageOffset = 0;

    // The last time when the timestamp was polled.
    private long lastTimestampPoll = 0;

    // The last always-increasing master time.
    private long lastMasterTime = Long.MIN_VALUE;

    // Whether the playback is paused.
    private boolean paused = false;

    // Does the audio stream have timestamps?
    private boolean hasTimestamp;

    // Timestamp source.
    private final TimestampSource timestamps;

    // Number of bytes written to the audio track.
    private long bytesWritten;

    // Presentation time of the first sample.
    private long firstPresentationTime = -1;

    // getLatency method.
    private Method latencyMethod;

    // Buffer type handled by this worker.
    private static int bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO;


    // Constructor
    public AudioWorker(MediaEngine engine, boolean master) {
        this.engine = engine;
        this.master = master;
        queue = new MediaBufferQueue();
        pendingInput = -1;
        buffering = false;
        endOfStream = false;
        extractor = new TsExtractor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            timestamps = new AudioTimestamps();
        } else {
            timestamps = new UnsupportedTimestamps();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            try {
                latencyMethod = AudioTrack.class.getMethod("getLatency");
            } catch (NoSuchMethodException e) {
                // There's no guarantee this method exists. Do nothing.
            }
        }
    }

    private long framesToUs(long frames) {
        if (sampleRate > 0) {
            // 64-bit arithmetic; multiplying before dividing keeps precision. Example: 44100
            // frames at 44100 Hz gives 1000000 us. A zero or unset sample rate yields 0 rather
            // than dividing by zero.
            return frames * 1000000 / sampleRate;
        } else {
            return 0;
        }
    }

    @SuppressLint("InlinedApi")
    private void startCodec(MediaFormat format) throws IOException {
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, 0);
        codec.start();
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
    }

    @SuppressLint("InlinedApi")
    private void createAudioTrack(MediaFormat format, int tries) {
        // Any channel count other than 1 is played as stereo, so the 16-bit frame is assumed to be
        // 1 or 2 channels wide.
        int channelConfig = (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1)
                ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        // Twice the platform minimum, to give the writer some slack; this size is later subtracted
        // from the reported latency, so changing it changes the clock.
        trackBufferSize = 2 * AudioTrack.getMinBufferSize(format.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        Log.d(logTag, "Creating audio track with buffer size = " + trackBufferSize);
        // The previous track is released before a new one is built, so a format change never
        // leaves two tracks holding the audio device.
        if (audioTrack != null) {
            try {
                audioTrack.release();
            } catch (Exception e) {      // NOPMD
                // Ignored.
            }
        }
        // Reusing the session ID from the first successful track keeps any effects attached to the
        // session across format changes.
        if (audioSessionId != -1) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, trackBufferSize,
                    AudioTrack.MODE_STREAM, audioSessionId);
        } else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                    format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, trackBufferSize, AudioTrack.MODE_STREAM);
        }
        // Retries construction up to three more times; after that the track is started even if
        // still uninitialized.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED && tries <= 3) {
            createAudioTrack(format, ++tries);
        } else {
            // Recorded just before play so timestamps reported from before this instant can be
            // rejected as stale.
            startTimeUs = System.nanoTime() / 1000;
            audioTrack.play();
            audioSessionId = audioTrack.getAudioSessionId();
        }
    }

    /**
     * Converts microseconds to a frame position.
     * @param us The microsecond timestamp to convert.
     * @return The sample frame corresponding to the given microsecond timestamp.
     */
    private long usToFrames(long us) {
        // Inverse of framesToUs; with sampleRate 48000, 20000 us gives 960 frames. Returns 0 while
        // the sample rate is unknown.
        return sampleRate * us / 1000000;
    }

    @SuppressLint("InlinedApi")
    private void updateFormat(MediaFormat format) {
        // Missing keys leave the previous channel count and sample rate in place instead of
        // failing.
        try { channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT); }
        catch (Exception ex) { }
        try { sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE); }
        catch (Exception ex) { }
        int bitrate = 0;
        try { bitrate = format.getInteger(MediaFormat.KEY_BIT_RATE); }
        catch (Exception ex) { bitrate = 0; }
        engine.onAudioPropertiesChange(channelCount, sampleRate, bitrate);
        // With no video surface, the engine is told the video properties are zero so audio-only
        // playback still reports a bitrate index.
        if (engine.surface == null) {
            int videoBitrate = 0;
            int videoHeight  = 0;
            int videoWidth   = 0;
            int bitrateIndex = currentBuffer!=null ? currentBuffer.getBitrateIndex() : 0;

            engine.onVideoPropertiesChange(videoHeight, videoWidth, videoBitrate, bitrateIndex);
        }
    }

    /**
     * Updates the current buffering state and generates
     * onStartBuffering/onEndBuffering events.
     */
    private void updateBuffering() {
        if (currentBuffer == null) {
            if (!endOfStream && !buffering) {
                Log.i(logTag, "Rebuffering start");
                buffering = true;
                engine.onStartBuffering();
            }
        } else {
            if (buffering) {
                Log.i(logTag, "Rebuffering end");
                engine.onEndBuffering();
                buffering = false;
            }
        }
    }

    private MediaFormat extractFormat() {
        // Track selector 2 is the audio stream; the video worker asks for 1.
        return extractor.getFormat(2);
    }

    /**
     * Feeds the codec input with demuxed audio samples.
     * @return False if the extractor returned an empty sample, true otherwise.
     */
    private boolean feedInput() {
        boolean hasSamples = true;
        if (eosQueued) {
            return true;
        }
        // An input buffer dequeued on a previous call but not yet filled is reused, so codec
        // buffers are never leaked.
        if (pendingInput == -1) {
            // There's no pending input buffer - get an input buffer from the codec.
            pendingInput = codec.dequeueInputBuffer(10000);
        }
        if (pendingInput >= 0) {
            // We have an input buffer available from the codec.
            ByteBuffer inputBuffer = inputBuffers[pendingInput];
            ((Buffer) inputBuffer).clear();
            int inputLength = extractor.readSampleData(inputBuffer, 0);
            // A negative length means the segment is exhausted; currentBuffer is cleared so the
            // next render dequeues the next segment, while the last one signals the end of
            // stream to the codec so the queued samples are drained first.
            if (inputLength < 0) {
                // End of stream.
                if (currentBuffer.isLastSegment()) {
                    codec.queueInputBuffer(pendingInput, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    pendingInput = -1;
                    eosQueued = true;
                } else {
                    currentBuffer = null;
                }
            } else {
                long presentationTime = extractor.getSampleTime();
                // Zero-length samples are not queued, but the extractor still advances and the
                // caller skips draining for this round.
                if (inputLength > 0) {
                    codec.queueInputBuffer(pendingInput, 0, inputLength, presentationTime, 0);
                } else {
                    hasSamples = false;
                }
                extractor.advance();
                pendingInput = -1;
            }
        }
        return hasSamples;
    }

    /**
     * Takes any available PCM samples from the codec and writes them to the audio track.
     * Generates the onPlaybackFinished event after the audio playback is finished.
     */
    @SuppressLint("InlinedApi")
    private void drainOutput() {
        BufferInfo info = new BufferInfo();
        int outputIndex = codec.dequeueOutputBuffer(info, 10000);
        if (outputIndex >= 0) {
            // The codec timestamp is shifted back by the duration of the decoded block. Example:
            // 4096 bytes of stereo 16-bit PCM at 44100 Hz is 1024 frames, about 23219 us.
            long presentationTimeUs = info.presentationTimeUs - framesToUs(info.size / bytesPerFrame);
            if (firstPresentationTime == -1) {
                // Negative start times are clamped to 0 because this value is added into every
                // master clock computation.
                firstPresentationTime = Math.max(0, presentationTimeUs);
            }
            ByteBuffer outputBuffer = outputBuffers[outputIndex];
            byte[] data = new byte[info.size];
            outputBuffer.get(data);
            ((Buffer) outputBuffer).clear();
            if (data.length > 0) {
                // Blocking stream-mode write; it paces decoding to the playback rate of the track.
                bytesWritten += audioTrack.write(data, 0, data.length);
            }
            if (master) {
                updateMasterClock();
            }
            // Released only after its bytes are copied out, since the ByteBuffer belongs to the
            // codec.
            codec.releaseOutputBuffer(outputIndex, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
            }
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The output format has changed.
            MediaFormat format = codec.getOutputFormat();
            Log.d(logTag, "New audio format: " + format.toString());
            // The old track is stopped before createAudioTrack releases it and builds one matching
            // the new sample rate and channel count.
            try { audioTrack.stop(); } catch (Exception e) { }      // NOPMD
            createAudioTrack(format, 1);
            updateFormat(format);
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // Output buffers have changed.
            Log.d(logTag, "Output buffers changed");
            outputBuffers = codec.getOutputBuffers();
            // Frame size for 16-bit PCM is two bytes per channel; this depends on channelCount
            // already having been updated from the format.
            bytesPerFrame = 2 * channelCount;
        } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // No output available yet.
            Log.d(logTag, "Info try again later message");
        }
        // Once the codec has put out the end of the last segment, playback finishes and everything
        // is torn down; the flag stays master-ready so the video side is not stalled.
        if (endOfStream) {
            // All the data has been written to the audio track.
            // Notify the media engine, reset and exit.
            engine.onPlaybackFinished();
            flush();
            if (master) {
                engine.masterIsReady = true;
            }
        }
    }

    /**
     * Updates the playback position and master clock.
     */
    private void updateMasterClock() {
        updatePlaybackPosition();
        long systemTime = System.nanoTime() / 1000;
        long position;
        // Without a usable hardware timestamp, or while paused, the clock comes from the head
        // position; once offsets are sampled, system time plus the averaged offset smooths out the
        // coarse head position updates.
        if (!hasTimestamp || paused) {
            if (sampleCount == 0) {
                // Each branch adds the first presentation time, the extractor's accumulated
                // duration in ms converted to us and the ADTS discontinuity offset, so the clock
                // is in stream time rather than track time.
                position = getPlaybackTimeUs() + firstPresentationTime +
                        (extractor.getDuration() * 1000L) + ptsOffset * 1000000L -
                        latencyUs;
            } else {
                position = systemTime + averageOffset + firstPresentationTime +
                        (extractor.getDuration() * 1000L) + ptsOffset * 1000000L - latencyUs;
            }
        } else {
            // With a timestamp, the frame position at its capture time is extrapolated to now by
            // the elapsed system time converted to frames. Latency is not subtracted here, since
            // the timestamp already reflects output.
            position = timestamps.getNanoTime() / 1000;
            position = usToFrames(systemTime - position) + timestamps.getFramePosition();
            position = framesToUs(position) + firstPresentationTime +
                    (extractor.getDuration() * 1000L) + ptsOffset * 1000000L;
        }
        // The published clock never moves backwards, even if a new estimate is smaller.
        lastMasterTime = Math.max(lastMasterTime, position);
        // Published in milliseconds, while the timestamp is in microseconds; VideoWorker relies on
        // these units.
        engine.masterSampleTime = lastMasterTime / 1000; // In milliseconds
        engine.masterSampleTimestamp = System.nanoTime() / 1000;
        if (positionValid) {
            engine.masterIsReady = true;
        }
    }

    /**
     * Updates the playback position.
     */
    private void updatePlaybackPosition() {
        long playbackPosition = getPlaybackTimeUs();
        // A zero head position means nothing has played yet, so no offsets are sampled and the
        // master is not marked ready.
        if (playbackPosition != 0) {
            positionValid = true;
            long currentTime = System.nanoTime() / 1000;
            // At most one offset sample every 30 ms, kept in a ring of 10, so the average covers
            // roughly the last 300 ms.
            if (currentTime - lastSampleTime >= 30000) {
                positionSamples[sampleIndex] = playbackPosition - currentTime;
                sampleIndex = (sampleIndex + 1) % 10;
                if (sampleCount < 10) {
                    sampleCount++;
                }
                lastSampleTime = currentTime;
                averageOffset = 0L;
                for (int i = 0; i < sampleCount; i++) {
                    // Each sample is divided before summing, so the sum cannot overflow, at the
                    // cost of small truncation errors.
                    averageOffset += positionSamples[i] / sampleCount;
                }
            }
            // Timestamps and latency are polled at most every 500 ms.
            if (currentTime - lastTimestampPoll >= 500000) {
                // Get the audio timestamp.
                hasTimestamp = timestamps.fetchTimestamp(audioTrack);
                if (hasTimestamp) {
                    // Discard timestamps from before the track started or far from the current time.
                    long timestampTimeUs = timestamps.getNanoTime() / 1000;
                    // A timestamp from before play() started, or more than 10 s away from now, is
                    // treated as absent, and the head-position path is used.
                    if (timestampTimeUs < startTimeUs) {
                        hasTimestamp = false;
                    } else if (Math.abs(timestampTimeUs - currentTime) > 10000000) {
                        hasTimestamp = false;
                        LogManager.w(logTag, "Spurious audio timestamp: " +
                                timestamps.getFramePosition() + ", " +
                                timestampTimeUs + ", " + currentTime);
                    }
                }
                // Get latency (on Android 4.3 and above).
                if (latencyMethod != null) {
                    try {
                        // Invoked reflectively because getLatency is not public API; any failure
                        // disables it for the rest of this worker's life.
                        int audioLatencyMs = (Integer) latencyMethod.invoke(audioTrack, (Object[]) null);
                        long audioLatencyUs = audioLatencyMs * 1000L;
                        // Subtract the part that comes from the audio track buffer size.
                        audioLatencyUs -= framesToUs(trackBufferSize / bytesPerFrame);
                        latencyUs = audioLatencyUs;
                        latencyUs = Math.max(latencyUs, 0);
                        // Negative results are clamped to 0 and values over 10 s are discarded as
                        // 0.
                        if (latencyUs > 10000000) {
                            Log.w(logTag, "Ignoring impossibly large audio latency: " + latencyUs);
                            latencyUs = 0;
                        }
                    } catch (Exception e) {      // NOPMD
                        // Stop using the method if it fails.
                        latencyMethod = null;
                    }
                }
                lastTimestampPoll = currentTime;
            }
        }
    }

    /**
     * Returns the playback head position converted to microseconds.
     * @return The playback head position in microseconds.
     */
    private long getPlaybackTimeUs() {
        return framesToUs(getPlaybackHeadPosition());
    }

    /**
     * Returns the playback head position in frames.
     * @return The next frame position that will be played.
     */
    private long getPlaybackHeadPosition() {
        // The playback head position is reported as an unsigned integer.
        return ((long) audioTrack.getPlaybackHeadPosition()) & 0xFFFFFFFFL;
    }

    @Override
    public int getType() {
        return bufferType;
    }

    @Override
    @SuppressLint("InlinedApi")
    public void render(int state) throws Exception {
        synchronized (lock) {
            // While paused, the clock is refreshed once so the frozen master time reflects the
            // pause point before the track halts.
            if (state == MediaEngine.MEDIA_STATE_PAUSED) {
                paused = true;
                if (master && audioTrack != null) {
                    updateMasterClock();
                }
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.pause();
                }
            } else {
                if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED) {
                    audioTrack.play();
                }
                if (paused) {
                    // A timestamp fetched while paused is stale; the next poll refreshes it.
                    paused = false;
                    hasTimestamp = false;
                }
                if (currentBuffer == null) {
                    currentBuffer = queue.dequeue();
                    updateBuffering();
                    if (currentBuffer == null) {
                        // There's no buffer available. Sleep.
                        Thread.sleep(10);
                        // Returns after a short sleep so the caller's loop polls the queue without
                        // spinning.
                        return;
                    }
                    Log.d(logTag, "Buffer dequeued: " + currentBuffer.getSegmentUrl());
                    endOfStream = false;
                    paused = false;
                    extractor.setInput(currentBuffer.getData());
                    // Without audio, mastership is given up and masterIsDown lets the video worker
                    // take over the clock.
                    if (!extractor.hasAudioTrack()) {
                        Log.w(logTag, "No audio track found, stopping audio worker");
                        endOfStream = true;
                        master = false;
                        engine.masterIsDown = true;
                        return;
                    }
                    MediaFormat newFormat = extractFormat();
                    if (newFormat == null) {
                        Log.w(logTag, "No media format extracted, stopping audio worker");
                        engine.onPlaybackFinished();
                        endOfStream = true;
                        master = false;
                        engine.masterIsDown = true;
                        return;
                    }
                    if (extractor.isAdts()) {
                        if (currentBuffer.isDiscontinuity()) {
                            // For ADTS streams, timestamps restart at a discontinuity, so the
                            // segment position, in seconds, becomes the base offset, converted
                            // to microseconds when the clock is computed.
                            ptsOffset = currentBuffer.getSegmentPosition();
                            extractor.resetTimestamps();
                        }
                    }
                    boolean formatChanged = false;
                    // Android MediaCodec must be re-initialized after format changes.
                    if (lastChannelCount == -1) {
                        lastChannelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                    } else {
                        if (lastChannelCount != newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)) {
                            lastChannelCount = newFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                            formatChanged = true;
                        }
                    }
                    if (lastSampleRate == -1) {
                        lastSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    } else {
                        if (lastSampleRate != newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)) {
                            lastSampleRate = newFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                            formatChanged = true;
                        }
                    }
                    // A format change or discontinuity resets the whole clock state and rebuilds
                    // the codec and track, since MediaCodec cannot switch formats in place.
                    // positionValid and firstPresentationTime are kept.
                    if (formatChanged || currentBuffer.isDiscontinuity()) {
                        basePosition = 0;
                        baseTime = 0;
                        lastSampleTime = 0;
                        sampleIndex = 0;
                        sampleCount = 0;
                        averageOffset = 0;
                        lastTimestampPoll = 0;
                        hasTimestamp = false;
                        extractor.resetDuration();
                        if (audioTrack != null) {
                            try { audioTrack.stop(); } catch (Exception e) { }      // NOPMD
                            audioTrack.release();
                            audioTrack = null;
                        }
                        if (codec != null) {
                            codec.stop();
                            codec.release();
                            codec = null;
                        }
                        pendingInput = -1;
                    }
                    // The codec is created before the track; feedInput and drainOutput both assume
                    // both exist once a buffer is current.
                    if (codec == null) {
                        startCodec(newFormat);
                    }
                    if (audioTrack == null) {
                        createAudioTrack(newFormat, 1);
                    }
                }
                // Feed one input buffer to the codec.
                boolean hasSamples = feedInput();
                // If the sample was empty, nothing new was queued, so the drain is skipped for
                // this round.
                if (hasSamples) {
                    // Attempt to write any pending PCM.
                    drainOutput();
                }
            }
        }
    }

    @Override
    public void setActive(boolean master) {
        this.master = master;
    }

    @Override
    public boolean isSelected() {
        return master;
    }

    @Override
    public MediaBufferQueue getBufferManager() {
        return queue;
    }

    @Override
    public MediaBuffer getCurrentBuffer() {
        return currentBuffer;
    }

    @Override
    public void flush() {
        // Restores the state of a fresh worker, apart from the audio session ID and stream format,
        // so it can be restarted by the next render.
        synchronized (lock) {
            try {
                pendingInput = -1;
                eosQueued = false;
                positionValid = false;
                basePosition = 0;
                baseTime = 0;
                lastSampleTime = 0;
                sampleIndex = 0;
                sampleCount = 0;
                averageOffset = 0;
                lastTimestampPoll = 0;
                firstPresentationTime = -1;
                lastMasterTime = Long.MIN_VALUE;
                bytesWritten = 0;
                hasTimestamp = false;
                // Cleared here; drainOutput sets it again right after reset when this worker is
                // master.
                engine.masterIsReady = false;
                queue.clear();
                if (currentBuffer != null) {
                    currentBuffer = null;
                }
                if (codec != null) {
                    try {
                        codec.stop();
                    } finally {
                        codec.release();
                    }
                    codec = null;
                }
                if (audioTrack != null) {
                    try { audioTrack.stop(); } catch (Exception e) { }      // NOPMD
                    // The track is stopped and released before the reference is dropped.
                    audioTrack.release();
                    audioTrack = null;
                }
                extractor.release();
            } catch (Exception ex) {
                Log.w(logTag, "Exception resetting the audio worker: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Ensures a later render starts a new codec even if stop or release threw.
                codec = null;
            }
        }
    }

    @Override
    public boolean isFinished() {
        return endOfStream;
    }

    /**
     * Interface exposing the {@link android.media.AudioTimestamp} methods we need that were added in API 19.
     */
    private interface TimestampSource {
        long getNanoTime();
        boolean fetchTimestamp(AudioTrack audioTrack);
        long getFramePosition();
    }

    /**
     * {@link TimestampSource} implementation exposing API functionality.
     */
    @TargetApi(19)
    private static final class AudioTimestamps implements TimestampSource {
        private final AudioTimestamp timestamp;

        public AudioTimestamps() {
            timestamp = new AudioTimestamp();
        }

        @Override
        public long getNanoTime() {
            return timestamp.nanoTime;
        }

        @Override
        public boolean fetchTimestamp(AudioTrack audioTrack) {
            return audioTrack.getTimestamp(timestamp);
        }

        @Override
        public long getFramePosition() {
            return timestamp.framePosition;
        }
    }

    /**
     * {@link TimestampSource} implementation for pre-API 19 devices.
     */
    private static final class UnsupportedTimestamps implements TimestampSource {
        @Override
        public long getNanoTime() {
            // Never reached in practice: fetchTimestamp always returns false here, so hasTimestamp
            // stays false.
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean fetchTimestamp(AudioTrack audioTrack) {
            return false;
        }

        @Override
        public long getFramePosition() {
            throw new UnsupportedOperationException();
        }
    }

}
