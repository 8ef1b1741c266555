/*
 * Receives AnaMediaPlayer's playback, buffering, size and error events, and answers two boolean
 * queries: whether to continue after a network change, and onInfo's result.
 */
package com.akamai.android.amplite.media;

public interface AnaPlayerEventListener {
    void onBufferingUpdate(int percent);

    void onCompletion();

    void onError(boolean isDrmError);

    boolean onNetworkStateChange(int oldState, int newState);

    void onPrepared();

    void onVideoSizeChanged(int width, int height);

    boolean downloadNextSegment();
}
