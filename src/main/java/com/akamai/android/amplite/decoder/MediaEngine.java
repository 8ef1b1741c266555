/*
 * Runs one render thread per media worker and routes incoming buffers to them: an audio worker
 * always, and a video worker when a surface is given. Each thread calls its worker's render with
 * the shared play state until the engine is terminated or the worker finishes. Workers report
 * buffering and completion through the on... callbacks, which count per-track reports under a lock
 * and pass an event to the codec helper only once the counts reach their limits. The queries for
 * buffer count, buffer list and current segment answer from the first selected worker.
 */
package com.akamai.android.amplite.decoder;

import android.os.Process;
import android.util.Log;
import android.view.Surface;

import com.akamai.android.amplite.player.MediaCodecHelper;

import java.util.ArrayList;

public class MediaEngine {
    private String tag = "MediaEngine";

    /**
     * Public and written without the lock; the render thread sets masterIsDown and masterIsReady
     * when a selected worker stops early.
     */
    public long masterSampleTime = 0;
    public long masterSampleTimestamp = 0;
    public boolean masterIsDown = false;
    public boolean masterIsReady = false;

    public static int MEDIA_STATE_PLAYING = 1;
    public static int MEDIA_STATE_PAUSED = 0;
    public Surface surface = null;

    private MediaCodecHelper codecHelper;
    private final Object lock = new Object();
    /**
     * Volatile because render threads read these fields while other threads write them; terminated
     * also stops every thread at its next loop check.
     */
    private volatile boolean terminated = false;
    private volatile int mediaState = MEDIA_STATE_PAUSED;
    /**
     * Counts of workers now buffering and of workers that have finished; both change under lock
     * and are cleared by terminate.
     */
    private int bufferingCount = 0;
    private int finishedCount = 0;
    private ArrayList tracks;

    public MediaEngine(MediaCodecHelper codecHelper, Surface surface) {
        this.codecHelper = codecHelper;
        this.tracks = new ArrayList();
        this.tracks.add(new AudioWorker(this, true));
        if (surface != null) {
            this.surface = surface;
            this.tracks.add(new VideoWorker(this, false, this.surface));
        }
    }

    public void clearBuffers() {
        Log.d(tag, "MediaEngine: Clearing buffers");
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            worker.flush();
        }
    }

    public void enqueueBuffer(MediaBuffer buffer) {
        Log.d(tag, "New buffer enqueued");
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            // An audio-video buffer goes to both the audio and the video worker, so the same
            // object sits in two queues; data buffers go only to a data worker.
            if ((worker.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO && (buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO || buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_VIDEO))
                    || (worker.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO && (buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO || buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO))
                    || (worker.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA && buffer.getType() == MediaBuffer.MEDIA_BUFFER_TYPE_DATA)) {
                worker.getBufferManager().enqueue(buffer);
            }
        }
    }

    public int getBufferCount() {
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            if (worker.isSelected()) {
                return worker.getBufferManager().getCount();
            }
        }
        // With no selected worker, Integer.MAX_VALUE is returned rather than zero.
        return Integer.MAX_VALUE;
    }

    public ArrayList getBufferList() {
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            if (worker.isSelected()) {
                return worker.getBufferManager().getBuffers();
            }
        }
        return null;
    }

    public MediaBuffer getCurrentMediaBuffer() {
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            if (worker.isSelected()) {
                return worker.getCurrentBuffer();
            }
        }
        return null;
    }

    public String getCurrentSegmentURL() {
        for (MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            if (worker.isSelected()) {
                MediaBuffer buffer = worker.getCurrentBuffer();
                if (buffer != null) return buffer.getSegmentUrl();
            }
        }
        return null;
    }

    public int getMediaState() {
        return this.mediaState;
    }

    public boolean isRebuffering() {
        return bufferingCount > 0;
    }

    public int onAudioPropertiesChange(int inSampleRate, int inChannels, int inBitsPerSample) {
        Log.d(tag, "onAudioPropertiesChange");
        return codecHelper.onAudioPropertiesChange(inSampleRate, inChannels, inBitsPerSample);
    }

    public int onEndBuffering() {
        synchronized (lock) {
            bufferingCount--;
            // The helper hears of the end only when the last buffering worker recovers: with two
            // tracks, counts 2, 1, 0 give one call, at 0.
            if (bufferingCount == 0) {
                Log.d(tag, "onEndBuffering");
                return codecHelper.onEndBuffering();
            }
            return 0;
        }
    }

    public int onPlaybackFinished() {
        synchronized (lock) {
            finishedCount++;
            // Completion is passed on once per playback, when every track has reported; the
            // counter then restarts at zero.
            if (finishedCount == tracks.size()) {
                finishedCount = 0;
                Log.d(tag, "onPlaybackFinished");
                return codecHelper.onPlaybackFinished();
            }
        }
        return 0;
    }

    public int onStartBuffering() {
        synchronized (lock) {
            bufferingCount++;
            // The helper is told buffering started only when all tracks are buffering; with two
            // tracks, one stalled worker gives a count of 1 and no call, while isRebuffering
            // already returns true.
            if (bufferingCount == tracks.size()) {
                Log.d(tag, "onStartBuffering");
                return codecHelper.onStartBuffering();
            }
            return 0;
        }
    }

    public int onVideoPropertiesChange(int width, int height, int sarWidth, int sarHeight) {
        Log.d(tag, "onVideoPropertiesChange");
        return codecHelper.onVideoPropertiesChange(width, height, sarWidth, sarHeight);
    }

    public void setMediaState(int state) {
        this.mediaState = state;
    }

    public void start() {
        for (final MediaWorker worker : (ArrayList<MediaWorker>)tracks) {
            Thread thread = new Thread() {
                public void run() {
                    if (worker instanceof VideoWorker) {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
                    } else if (worker instanceof AudioWorker) {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
                    }
                    while (!terminated && !worker.isFinished()) {
                        try {
                            // While paused the loop sleeps 10 ms on each pass, yet render is still
                            // called with the paused state.
                            if (mediaState == MEDIA_STATE_PAUSED) {
                                Thread.sleep(10);
                            }
                            worker.render(mediaState);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failure in any worker sets terminated, so every other render
                            // thread leaves its loop too, and this thread returns without the
                            // flush below.
                            terminated = true;
                            codecHelper.onError(e);
                            return;
                        }
                    }
                    // Reached only when terminated stopped an unfinished worker: playback is set
                    // to paused, the worker is flushed, and a selected worker is deactivated and
                    // marked as down.
                    if (!worker.isFinished()) {
                        mediaState = MEDIA_STATE_PAUSED;
                        worker.flush();
                        if (worker.isSelected()) {
                            worker.setActive(false);
                            masterIsDown = true;
                            masterIsReady = false;
                        }
                    }
                }
            };
            thread.start();
        }
    }

    public void terminate() {
        Log.d(tag, "Terminate");
        this.masterSampleTime = 0;
        this.bufferingCount = 0;
        this.finishedCount = 0;
        // Threads are not joined; each sees the volatile flag at its next loop check and runs its
        // cleanup there.
        terminated = true;
    }
}
