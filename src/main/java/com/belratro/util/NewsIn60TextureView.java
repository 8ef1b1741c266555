/*
 * Wraps a MediaPlayer in a TextureView to start, pause and resume playback, saving the position on
 * pause so the next play seeks back to it. Each constructor registers the view as its own
 * SurfaceTextureListener, whose callbacks leave the surface as it is. play, pause and
 * isVideoPlaying all act on mMediaPlayer.
 */
package com.belratro.util;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.belratro.io.model.NewsIn60;

/**
 * TextureView that controls playback of a NewsIn60 video, resuming from the last paused position.
 */
public class NewsIn60TextureView extends TextureView implements TextureView.SurfaceTextureListener {


    private Surface mSurface;
    private MediaPlayer mMediaPlayer;
    public NewsIn60 mVideoItem;

    /**
     * Position in milliseconds from the player, saved in pause; while it is 0, play starts without
     * seeking. For example, pausing at 5300 makes the next play seek to 5300.
     */
    int mPaisePosition;

    public NewsIn60TextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public NewsIn60TextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public NewsIn60TextureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setSurfaceTextureListener(this);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }


    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void play() {
        if (mPaisePosition>0){
            mMediaPlayer.seekTo(mPaisePosition);
            mMediaPlayer.start();
            Log.e("Video Resumed @ ", mPaisePosition+"");
        }else {
            mMediaPlayer.start();
            Log.e("Video Started", "");
        }
    }

    public void pause() {
        // The position is saved even when the player is not playing, so it always reflects the
        // player's position at the latest pause call.
        mPaisePosition = mMediaPlayer.getCurrentPosition();
        if (isVideoPlaying()){
            Log.e("Video Paused @ ", mPaisePosition+"");
            mMediaPlayer.pause();
        }

    }

    public boolean isVideoPlaying() {
        return mMediaPlayer.isPlaying();
    }

}
