/*
 * Callbacks an engine uses to report video or audio format changes, errors, buffering start and
 * end, and the end of playback.
 */
package com.akamai.android.amplite.player;

interface StreamPropertiesListener {
    int onVideoPropertiesChange(int videoFormat, int videoWidth, int videoHeight, int profile);
    int onAudioPropertiesChange(int audioFormat, int audioSamplerate, int audioChannelcount);
    int onError(Exception except);
    int onEndBuffering();
    int onStartBuffering();
    int onPlaybackFinished();
}
