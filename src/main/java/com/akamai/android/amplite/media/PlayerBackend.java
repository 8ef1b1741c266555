/*
 * A MediaPlayer-like contract for a playback backend, using android.media.MediaPlayer listener
 * types so callers can treat it like a platform player; DrmPlayerBackend implements it. The
 * expected order is setDataSource, then prepareAsync, then start. Durations and positions are in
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
    void prepareAsync(int startIndex);
    void setBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener);
    void setCompletionListener(MediaPlayer.OnCompletionListener listener);
    void setErrorListener(MediaPlayer.OnErrorListener listener);
    void setInfoListener(MediaPlayer.OnInfoListener listener);
    void setPreparedListener(MediaPlayer.OnPreparedListener listener);
    void setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener);
    void setVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener);
    void release();
    void setPreferredBitrate(int value);
    void setDisplay(SurfaceHolder sh);
    void setDataSource(String path) throws IOException;
    void setScreenOnWhilePlaying(boolean screenOn);
    void start();
    void seekTo(int miliseconds);
    void stop();
    void pause();
    int getDuration();
    int getCurrentPosition();
    int getVideoWidth();
    int getVideoHeight();
}
