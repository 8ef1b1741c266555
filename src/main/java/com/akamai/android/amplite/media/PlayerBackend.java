/*
 * A MediaPlayer-like contract for a playback backend, using android.media.MediaPlayer listener
 * types so callers can treat it like a platform player; DrmPlayerBackend implements it. The
 * expected order is setDataSource, then prepare, then start2. Durations and positions are in
 * milliseconds.
 */
package com.akamai.android.amplite.media;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

interface PlayerBackend {
    void reset();
    /**
     * How startIndex is read is left to the implementation; DrmPlayerBackend treats only values
     * above 1 as a start index.
     */
    void prepare(int startIndex);
    void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener);
    void setOnErrorListener(MediaPlayer.OnErrorListener listener);
    void setOnInfoListener(MediaPlayer.OnInfoListener listener);
    void setOnPreparedListener(MediaPlayer.OnPreparedListener listener);
    void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);
    void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
    void release();
    void setAlgorithmValue(int value);
    void setDisplay(SurfaceHolder sh);
    void setDataSource(String path) throws IOException;
    void setScreenOnWhilePlaying2(boolean screenOn);
    void start2();
    void seekTo(int miliseconds);
    void stop();
    void pause();
    int getDuration();
    int getCurrentPosition();
    int getVideoWidth();
    int getVideoHeight();
}
