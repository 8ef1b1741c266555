/*
 * Adapts android.media.MediaPlayer to PlayerBackend for non-HLS streams by forwarding each call to
 * one MediaPlayer created with the object. Calls pass straight through, so MediaPlayer's own state
 * rules and exceptions reach AnaMediaPlayer, which catches some of them. Three methods drop their
 * input: prepareAsync ignores the start offset, setPreferredBitrate does nothing, and
 * setInfoListener registers nothing, so AnaMediaPlayer.onInfo is never reached through this
 * backend.
 */
package com.akamai.android.amplite.media;

import android.media.MediaPlayer;
import android.view.SurfaceHolder;

import java.io.IOException;

class DefaultPlayerBackend implements PlayerBackend {
   /**
    * A released MediaPlayer cannot be reused, so AnaMediaPlayer builds a new backend after each
    * tear-down.
    */
   private MediaPlayer player = new MediaPlayer();

   @Override
   public void reset() {
      player.reset();
   }

   @Override
   public void prepareAsync(int seektime) {
      // seektime is unused; for non-HLS sources AnaMediaPlayer seeks after onPrepared instead.
      player.prepareAsync();
   }

   @Override
   public void setBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
      player.setOnBufferingUpdateListener(listener);
   }

   @Override
   public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
      player.setOnCompletionListener(listener);
   }

   @Override
   public void setErrorListener(MediaPlayer.OnErrorListener listener) {
      player.setOnErrorListener(listener);
   }

   @Override
   public void setInfoListener(MediaPlayer.OnInfoListener listener) {

   }

   @Override
   public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
      player.setOnPreparedListener(listener);
   }

   @Override
   public void setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
      player.setOnSeekCompleteListener(listener);
   }

   @Override
   public void setVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
      player.setOnVideoSizeChangedListener(listener);
   }

   @Override
   public void setDisplay(SurfaceHolder diaply) {
      // A null holder detaches the surface, as the prepare retry in AnaMediaPlayer does.
      player.setDisplay(diaply);
   }

   @Override
   public void setDataSource(String path) throws IOException {
      player.setDataSource(path);
   }

   @Override
   public void setScreenOnWhilePlaying(boolean screenOn) {
      player.setScreenOnWhilePlaying(screenOn);
   }

   @Override
   public void release() {
      player.release();
   }

   @Override
   public void setPreferredBitrate(int prefBitrate) {
      // Not supported
   }

   @Override
   public void start() {
      player.start();
   }

   @Override
   public void seekTo(int msec) {
      player.seekTo(msec);
   }

   @Override
   public void stop() {
      player.stop();
   }

   @Override
   public void pause() {
      player.pause();
   }

   @Override
   public int getDuration() {
      return player.getDuration();
   }

   @Override
   public int getCurrentPosition() {
      return player.getCurrentPosition();
   }

   @Override
   public int getVideoWidth() {
      return player.getVideoWidth();
   }

   @Override
   public int getVideoHeight() {
      return player.getVideoHeight();
   }
}
