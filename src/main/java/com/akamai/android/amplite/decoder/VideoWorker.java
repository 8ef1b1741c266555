package com.akamai.android.amplite.decoder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Decodes the video stream of queued MPEG2-TS segments onto a Surface, timing each frame either
 * against the master clock published by the audio worker or, once in sync, against its own wall
 * clock.
 */
class VideoWorker implements MediaWorker {
    // Log tag.
    private String logTag = "MediaEngineVideoWorker";

    // Synchronization lock.
    private final Object lock = new Object();

    // Maximum number of consecutive INFO_TRY_AGAIN_LATER results.
    private static int maxTryAgain = 100;

    // The media engine this worker is attached to.
    private MediaEngine engine;

    // Whether this worker is the current master.
    private boolean master;

    // The surface this worker outputs data to.
    private Surface surface;

    // The queue of media buffers.
    private MediaBufferQueue queue;

    // The buffer currently processed (input).
    private MediaBuffer currentBuffer;

    // The index of the input buffer currently available, -1 if there's no buffer available.
    private int pendingInput;

    // The array of available input buffers.
    private ByteBuffer[] inputBuffers;

    // The codec used for the video stream.
    private MediaCodec codec;

    // Extractor that extracts the video stream from a MPEG2-TS segment.
    private TsExtractor extractor;

    // Whether this worker is currently buffering.
    private boolean buffering;

    // Whether the master playlist has been finished.
    private boolean endOfStream;

    // Whether the end of the last segment has been signalled to the codec input.
    private boolean eosQueued = false;

    // Whether this stream needs to be synchronized to the master.
    private boolean needsSync;

    // Base video time used for synchronization.
    private long lastPresentationTime = 0;

    // Base wall time used for synchronization.
    private long lastWallTime;

    // Try again count
    private long tryAgainCount = 0;

    // Whether the media format has been extracted.
    private boolean formatKnown = false;

    /**
     * Set when a segment yields no video format; it suppresses buffering events until a format is
     * found again.
     */
    private boolean formatFailed = false;

    // Presentation time of the last rendered frame
    private long lastSyncPts = Long.MAX_VALUE;

    // Base presentation time from last sync
    private long basePresentationTime;

    private static int bufferType = MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO;


    // Constructor.
    public VideoWorker(MediaEngine engine, boolean master, Surface surface) {
        this.engine = engine;
        this.master = master;
        this.surface = surface;
        queue = new MediaBufferQueue();
        pendingInput = -1;
        buffering = false;
        endOfStream = false;
        // By default this stream needs sync
        needsSync = true;
        // Long.MAX_VALUE makes the first frame rebase the internal clock.
        lastSyncPts = Long.MAX_VALUE;
        extractor = new TsExtractor();
    }

    @SuppressLint("InlinedApi")
    private void startCodec(MediaFormat format) throws IOException {
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        // Output goes straight to the surface, so output buffers are never read here.
        codec.configure(format, surface, null, 0);
        codec.start();
        inputBuffers = codec.getInputBuffers();
    }

    @SuppressLint("InlinedApi")
    private void updateFormat(MediaFormat format) {
        int bitrateIndex = currentBuffer != null ? currentBuffer.getBitrateIndex() : 0;
        int videoHeight;
        int videoWidth;
        int videoFramerate;
        try {
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        } catch (Exception e) {
            videoWidth = 0;
        }
        try {
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        } catch (Exception e) {
            videoHeight = 0;
        }
        try {
            videoFramerate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
        } catch (Exception e) {
            videoFramerate = 0;
        }

        this.engine.onVideoPropertiesChange(videoWidth, videoHeight, videoFramerate, bitrateIndex);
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
        // Track selector 1 is the video stream. The properties are reported here as a side effect.
        MediaFormat newFormat = extractor.getFormat(1);
        if (newFormat != null) {
            updateFormat(newFormat);
        }
        return newFormat;
    }

    /**
     * Feeds the codec input with demuxed video samples.
     * @return False if the extractor returned an empty sample, true otherwise.
     */
    @TargetApi(16)
    private boolean feedInput() {
        boolean hasSamples = true;
        if (eosQueued) {
            return true;
        }
        if (pendingInput == -1) {
            // There's no pending input buffer - get an input buffer from the codec.
            pendingInput = codec.dequeueInputBuffer(2000);
        }
        if (pendingInput >= 0) {
            // We have an input buffer available from the codec.
            ByteBuffer inputBuffer = inputBuffers[pendingInput];
            ((Buffer) inputBuffer).clear();
            int inputLength = extractor.readSampleData(inputBuffer, 0);
            // A negative length means the segment is exhausted; currentBuffer is cleared so the
            // next render dequeues the next segment, while the last one signals the end of
            // stream to the codec so the queued frames are drained first.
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
                if (inputLength > 0) {
                    codec.queueInputBuffer(pendingInput, 0, inputLength,
                            extractor.getSampleTime(), 0);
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
     * Renders any available decoded frames to the surface, synchronized to the master clock.
     * Generates the onPlaybackFinished event after the video playback is finished.
     */
    private void drainOutput() throws Exception {
        BufferInfo info = new BufferInfo();
        int outputIndex = codec.dequeueOutputBuffer(info, 2000);
        if (outputIndex >= 0) {

            boolean render = true;

            try {
                // If the master was down, this stream becomes the master.
                if (engine.masterIsDown) {

                    master = true;
                    engine.masterIsDown = false;
                    engine.masterIsReady = true;
                }

                if (!master && needsSync) {
                    // Video needs to sync to the master clock.
                    lastPresentationTime = (info.presentationTimeUs / 1000) + extractor.getDuration();
                    // System time passed since the master clock was updated.
                    long delayWallTime = (System.nanoTime() / 1000) - engine.masterSampleTimestamp;

                    // How far this frame is ahead of (positive) or behind (negative) the master,
                    // after extrapolating the master by the wall time since it was published.
                    // Example: pts 5040, master 5000, 20 ms elapsed gives delta 20.
                    long delta = lastPresentationTime - engine.masterSampleTime - (delayWallTime / 1000);

                    if (delta < -30) {
                        Log.d(logTag, "SYNC Time behind (" + delta + "): DROP");
                        // Drop samples more than 30 ms behind the master clock
                        render = false;

                    } else if (delta > 11) {
                        // Wait 10 ms longer than the lead, at most 500 ms
                        long t = delta + 10;
                        if (t > 500) {
                            t = 500;
                            render = false;
                        }
                        Thread.sleep(t);

                    } else {
                        // Close enough to the master clock, switch to internal sync
                        Log.d(logTag, "SYNC OK -> To internal SYNC");
                        needsSync = false;
                        lastSyncPts = Long.MAX_VALUE;
                        Thread.sleep(30);
                    }

                } else {
                    // Rebase the clock when the presentation time goes back
                    if (info.presentationTimeUs / 1000 < lastSyncPts) {
                        basePresentationTime = info.presentationTimeUs / 1000;
                        lastWallTime = System.currentTimeMillis();
                    }

                    long currentPresentationTime = info.presentationTimeUs / 1000;
                    long renderTime = basePresentationTime + (System.currentTimeMillis() - lastWallTime);
                    long timeDelta = currentPresentationTime - renderTime;

                    // A slave that drifts more than 150 ms from its own wall clock returns to
                    // external sync; that frame is still rendered.
                    if (!master && (timeDelta > 150 || timeDelta < -150)) // Drift too large, sync to the master again
                    {
                        Log.d(logTag, "SYNC Going back to external (" + timeDelta + ")");
                        needsSync = true;
                        lastSyncPts = Long.MAX_VALUE;

                    } else {
                        // Busy-waits in 4 ms steps until the wall clock reaches the frame's pts.
                        while (info.presentationTimeUs / 1000 > (System.currentTimeMillis() - lastWallTime + basePresentationTime)) {
                            Thread.sleep(4);
                        }

                        lastSyncPts = info.presentationTimeUs / 1000;
                    }
                }

            } catch (Exception ex)
                { Log.e(logTag, "Read output buffer - Sync error" + ex.getMessage()); }

            if (master)
            {
                // As master, the clock is set in ms directly from the frame, without the extractor
                // duration added on the slave side.
                engine.masterSampleTime = info.presentationTimeUs / 1000;
            }

            codec.releaseOutputBuffer(outputIndex, render);
            tryAgainCount = 0;
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                endOfStream = true;
            }

        }
        else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.d(logTag, "New video format " + codec.getOutputFormat());
            updateFormat(codec.getOutputFormat());
            tryAgainCount = 0;
        } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(logTag, "Output buffers changed");
            tryAgainCount = 0;
        } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
            tryAgainCount++;
            Log.d(logTag, "Info try again later message (" + tryAgainCount + ")");

            // More than 100 consecutive empty polls, about 200 ms of codec silence, is treated as
            // a stalled decoder and thrown to the caller.
            if (tryAgainCount > maxTryAgain) {
                throw new Exception("Maximum number of INFO_TRY_AGAIN_LATER messages received from codec");
            }
        }
        if (endOfStream) {
            // The data has been written to the surface.
            // Notify the media engine, reset and exit.
            engine.onPlaybackFinished();
            flush();
            if (master) {
                engine.masterIsReady = true;
            }
        }
    }

    @Override
    public int getType() {
        return bufferType;
    }

    @Override
    @TargetApi(16)
    public void render(int state) throws Exception {
        synchronized (lock) {
            if (state == MediaEngine.MEDIA_STATE_PAUSED) {
                // Resync to the master when playback resumes.
                needsSync = true;

            } else {
                if (currentBuffer == null) {
                    needsSync = true;
                    tryAgainCount = 0;
                    lastSyncPts = Long.MAX_VALUE;
                    currentBuffer = queue.dequeue();

                    if (formatFailed == false) {
                        updateBuffering();
                    }

                    if (currentBuffer == null) {
                        Thread.sleep(10);
                        return;
                    }
                    Log.d(logTag, "Buffer dequeued: " + currentBuffer.getSegmentUrl());
                    endOfStream = false;
                    extractor.setInput(currentBuffer.getData());
                    // On the first buffer, a format change or a discontinuity, extract the format
                    if (!formatKnown || currentBuffer.isFormatChange() || currentBuffer.isDiscontinuity()) {
                        MediaFormat format = extractFormat();
                        formatKnown = true;
                        if (codec != null) {
                            codec.stop();
                            codec.release();
                            codec = null;
                            pendingInput = -1;
                        }

                        if (format != null) {
                            formatFailed = false;
                            if (codec == null) {
                                startCodec(format);
                            }

                            if (format != null) {
                                updateFormat(format);
                            }
                        }
                        else {
                            // Format is null, don't get samples from this format data
                            Log.e(logTag, "Format is NULL");
                            // Reports zero video properties and clears the engine's surface so
                            // audio-only reporting takes over.
                            updateFormat(null);
                            // Notify the engine if this was the last segment
                            if (currentBuffer.isLastSegment()) {
                                engine.onPlaybackFinished();
                            }
                            engine.surface = null;
                            currentBuffer = null;
                            formatFailed = true;
                            formatKnown = false;
                            return;
                        }
                    } else {
                        // Same format as before: advance the extractor
                        extractor.advance();
                    }
                }

                // Not master and the master is not ready yet: wait
                if (!master &&
                    !engine.masterIsReady) {
                        Thread.sleep(10);

                } else {
                    if (feedInput()) {
                        drainOutput();
                    }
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
        synchronized (lock) {
            try {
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
                pendingInput = -1;
                eosQueued = false;
                lastPresentationTime = 0;
                tryAgainCount = 0;
                extractor.release();
                formatKnown = false;
            } catch (Exception ex) {
                Log.w(logTag, "Exception resetting the video worker: " + ex.getMessage());
                ex.printStackTrace();
            } finally {
                // Ensures a new codec is created later even if stop or release threw.
                codec = null;
                formatKnown = false;
            }
        }
    }

    @Override
    public boolean isFinished() {
        return endOfStream;
    }

}
