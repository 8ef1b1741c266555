/*
 * Wraps a player backend (a DrmPlayerBackend when the format is HLS, otherwise a
 * DefaultPlayerBackend around MediaPlayer) in a bit-flag state machine and forwards its callbacks
 * to an AnaPlayerEventListener. Backend callbacks and lifecycle calls become messages on an
 * EventHandler bound to the constructing thread's looper, or else the main looper, so listener
 * notifications and the pause/resume work run on that thread. onPause saves the position and state
 * flags, then resets and releases the backend. onResume later rebuilds it from dataSource, waiting
 * for a surface if none is ready, and onPrepared replays the saved flags. Errors and zero
 * durations trigger the same pause/resume cycle up to maxRetries times.
 */
package com.akamai.android.amplite.media;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnInfoListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.akamai.android.amplite.utils.LicenseManager;
import com.akamai.android.amplite.utils.Utils;

import java.util.HashMap;

/**
 * Registers itself as every MediaPlayer listener on the backend, so backend callbacks arrive in
 * the on* methods below.
 */
public class AnaMediaPlayer implements OnBufferingUpdateListener,
		OnCompletionListener, OnErrorListener, OnInfoListener,
		OnPreparedListener, OnSeekCompleteListener, OnVideoSizeChangedListener {

   private final static String TAG = "AnaMediaPlayer";

   /**
    * Each state is a single bit, OR-ed together in state and savedState; hasFlag tests bits, so
    * PREPARED|PLAYING means prepared and playing at once. UNINITIALIZED is also a bit, and
    * EVENT_ONRESUME rebuilds only when state equals it exactly.
    */
   public static final int MEDIA_STATE_UNINITIALIZED = 1 << 0;
   public static final int MEDIA_STATE_DATASOURCESET = 1 << 1;
   public static final int MEDIA_STATE_PREPARING = 1 << 2;
   public static final int MEDIA_STATE_PREPARED = 1 << 3;
   public static final int MEDIA_STATE_PLAYING = 1 << 4;
   public static final int MEDIA_STATE_PAUSE = 1 << 5;
   public static final int MEDIA_STATE_COMPLETED = 1 << 6;
   public static final int MEDIA_STATE_ERROR = 1 << 7;
   public static final int MEDIA_STATE_STOPPED = 1 << 8;

   public static final int NETWORK_STATE_TYPE_WIFI = 0;
   public static final int NETWORK_STATE_TYPE_MOBILE = 1;
   public static final int NETWORK_STATE_TYPE_NONE = 2;

   /**
    * Message codes for EventHandler; they only need to be distinct.
    */
   private static final int EVENT_ONBUFFERINGUPDATE = 0;
   private static final int EVENT_ONCOMPLETION = 1;
   private static final int EVENT_ONERROR = 2;
   private static final int EVENT_ONPAUSE = 9;
   private static final int EVENT_ONRESUME = 10;
   private static final int EVENT_SURFACE_CREATED = 11;
   private static final int EVENT_SURFACE_DESTROYED = 12;
   private static final int EVENT_ONVIDEOSIZECHANGED = 13;
   private static final int EVENT_ONPREPARED = 14;

   public static enum MEDIA_FORMAT {
	  HLS, NON_HLS;

   }
   public static enum DRM_TYPE {
	  DRM_NONE, VERIMATRIX;
   }

   /*
    * Internal instance/field variables
    */

   private Context context;
   /**
    * Fixed in the constructor; it picks the backend class, skips seeks in several paths, and makes
    * completion restart by rebuilding the player instead of seeking to 0.
    */
   private boolean isHls;
   private volatile SurfaceHolder surfaceHolder;

   /**
    * Read and written by public calls, backend callbacks and EventHandler.
    */
   private volatile int state = 0;
   private String dataSource;
   /**
    * Snapshot of state taken by EVENT_ONPAUSE or restartPlayback; EVENT_ONRESUME and onPrepared
    * read it to decide what to replay, and onPrepared clears it to 0.
    */
   private int savedState = 0;

   /**
    * While this is EVENT_ONPAUSE, getCurrentPosition falls back to savedPosition and onPrepared
    * ignores the callback.
    */
   private int lastEvent;
   /**
    * In milliseconds; prepareAsync passes it to the backend in whole seconds, e.g. 65400 becomes
    * 65.
    */
   private int savedPosition;
   /**
    * -1 until set; handed to the backend at every prepareAsync.
    */
   private int preferredBitrate = -1;
   private LicenseManager licenseManager;
   private PlayerBackend player;
   private final int maxRetries = 3;
   /**
    * Starts at 1 and returns to 1 when setDataSource gets a new path; each scheduleRetry adds 1.
    * With maxRetries 3, onError retries at counts 1, 2 and 3 and reports the error at 4.
    */
   private int retryCount = 1;
   /**
    * Set under lock by setDataSource for a new path; onInfo consumes it to reset lastNetworkType.
    */
   private boolean sourceChanged = false;

   /**
    * Set and cleared on the handler thread by the surface events; a resume waits while it is
    * false, and HLS release passes its negation to releasePlayer.
    */
   private volatile boolean surfaceReady = false;
   /**
    * Set when EVENT_ONRESUME arrives without a surface; EVENT_SURFACE_CREATED then re-sends
    * EVENT_ONRESUME.
    */
   private boolean resumePending = false;
   /**
    * Lets EVENT_ONPAUSE run once until the next EVENT_ONRESUME clears it, so a second pause does
    * not overwrite the snapshot with the released player's state.
    */
   private boolean pauseHandled = false;

   /**
    * Type seen at the last setDataSource, compared with the current type to ask the listener about
    * a change.
    */
   private int networkType = NETWORK_STATE_TYPE_NONE;
   /**
    * -1 matches no real type, so the next onInfo after a reset always calls downloadNextSegment.
    */
   private int lastNetworkType = -1;

   private final long retryDelayMs = 500;

   /**
    * Held from seekTo until onSeekComplete; if the backend is torn down before then, EVENT_ONPAUSE
    * saves seekTarget instead of the reported position.
    */
   private int seekTarget = 0;
   private boolean seekPending;
   private DRM_TYPE drmType = DRM_TYPE.DRM_NONE;
   /**
    * Handed to DrmPlayerBackend; stays an empty map unless the second constructor supplies one.
    */
   private HashMap drmOptions = new HashMap();

   private AnaPlayerEventListener eventListener;
   private EventHandler eventHandler;

   /**
    * Added to AnaBluetoothHandler in initPlayer and removed in release; pauses playback when the
    * reported connection state is 0.
    */
   private AnaBluetoothHandler.BluetoothMonitorListener bluetoothListener = new AnaBluetoothHandler.BluetoothMonitorListener() {
	  @Override
	  public void onNewState(int connectionState, BluetoothDevice device) {
		 if (connectionState == 0 && isPlaying()) {
			pause();
		 }
	  }
   };

   /*
    * CONSTRUCTORS
    */
   public AnaMediaPlayer(MEDIA_FORMAT mediaFormat, Context context,
			 SurfaceHolder surfaceHolder,
			 AnaPlayerEventListener listener, DRM_TYPE drmType) {
	  // eventHandler must exist before initPlayer, because initPlayer may call surfaceCreated,
	  // which posts a message.
	  this.eventListener = listener;
	  if (mediaFormat == MEDIA_FORMAT.HLS) {
		 this.isHls = true;
	  } else {
		 this.isHls = false;
	  }
	  this.context = context;
	  this.surfaceHolder = surfaceHolder;
	  Looper looper;
	  // Prefers the calling thread's looper so events come back on the creating thread; otherwise
	  // uses the main looper.
	  if ((looper = Looper.myLooper()) != null) {
		 eventHandler = new EventHandler(looper);
	  } else if ((looper = Looper.getMainLooper()) != null) {
		 eventHandler = new EventHandler(looper);
	  } else {
		 Log.e(TAG, "Unable to create event handler!!!");
		 eventHandler = null;

	  }
	  licenseManager = new LicenseManager(context.getApplicationContext());
	  this.drmType = drmType;
	  initPlayer(this.isHls, context, this.surfaceHolder);
   }

   /**
    * Same as the first constructor, but stores drmOptions before initPlayer gives them to the DRM
    * backend.
    */
   public AnaMediaPlayer(MEDIA_FORMAT mediaFormat, Context context,
			 SurfaceHolder surfaceHolder,
			 AnaPlayerEventListener listener, DRM_TYPE drmType,
			 HashMap drmOptions) {
	  this.eventListener = listener;
	  if (mediaFormat == MEDIA_FORMAT.HLS) {
		 this.isHls = true;
	  } else {
		 this.isHls = false;
	  }
	  this.context = context;
	  this.surfaceHolder = surfaceHolder;
	  Looper looper;
	  if ((looper = Looper.myLooper()) != null) {
		 eventHandler = new EventHandler(looper);
	  } else if ((looper = Looper.getMainLooper()) != null) {
		 eventHandler = new EventHandler(looper);
	  } else {
		 Log.e(TAG, "Unable to create event handler!!!");
		 eventHandler = null;

	  }
	  licenseManager = new LicenseManager(context.getApplicationContext());
	  this.drmType = drmType;
	  this.drmOptions = drmOptions;
	  initPlayer(this.isHls, context, this.surfaceHolder);
   }

   /**
    * Wi-Fi wins when both checks pass; an exception from either check yields NONE.
    */
   private int getNetworkType() {
	  int type = NETWORK_STATE_TYPE_NONE;
	  try {
		 if (Utils.isWifiConnected(context)) {
			type = NETWORK_STATE_TYPE_WIFI;
		 } else if (Utils.isCellularConnected(context)) {
			type = NETWORK_STATE_TYPE_MOBILE;
		 }
	  } catch (Exception e) {
		 Log.d(TAG, "Exception in logNetworkState - " + e);
	  }
	  return type;
   }

   /**
    * Seeks only for non-HLS targets above one second, e.g. 800 ms starts from the beginning while
    * 5000 ms seeks first; HLS gets no seek here, its offset having gone to the backend's
    * prepareAsync.
    */
   private void seekAndStart(int MSEC) {
	  if (!isHls && MSEC > 1000) {
		 seekTo(MSEC);
	  }
	  start();
   }

   /**
    * Thin forwarders to the backend; initPlayer calls all seven with this.
    */
   private void registerBufferingUpdateListener(OnBufferingUpdateListener listener) {
	  player.setBufferingUpdateListener(listener);
   }

   private void registerCompletionListener(OnCompletionListener listener) {
	  player.setCompletionListener(listener);
   }

   private void registerErrorListener(OnErrorListener listener) {
	  player.setErrorListener(listener);
   }

   private void registerInfoListener(OnInfoListener listener) {
	  player.setInfoListener(listener);
   }

   private void registerPreparedListener(OnPreparedListener listener) {
	  player.setPreparedListener(listener);
   }

   private void registerSeekCompleteListener(OnSeekCompleteListener listener) {
	  player.setSeekCompleteListener(listener);
   }

   private void registerVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
	  player.setVideoSizeChangedListener(listener);
   }

   /**
    * With clearPending, every queued and delayed message is dropped first, so a pause also cancels
    * a pending delayed resume.
    */
   private void sendEventMessage(Message msg, boolean clearPending) {
	  if (clearPending) {
		 eventHandler.removeCallbacksAndMessages(null);
	  }

	  eventHandler.sendMessage(msg);
   }

   /**
    * Builds a fresh backend and wires the listeners; setDataSource also calls this when the
    * backend was released. A surface that is already valid is announced through surfaceCreated so
    * surfaceReady turns true on the handler thread.
    */
   private void initPlayer(boolean hls, Context ctx, SurfaceHolder sh) {
	  if (sh != null && (sh.getSurface()).isValid()) {
		 surfaceCreated(sh);
	  }
	  // Clears dataSource as well; setDataSource assigns it again after rebuilding.
	  state = MEDIA_STATE_UNINITIALIZED;
	  dataSource = null;

	  player = hls ? new DrmPlayerBackend(ctx, sh, drmType, drmOptions) : new DefaultPlayerBackend();

	  registerCompletionListener(this);
	  registerBufferingUpdateListener(this);
	  registerPreparedListener(this);
	  registerErrorListener(this);
	  registerVideoSizeChangedListener(this);
	  registerInfoListener(this);
	  registerSeekCompleteListener(this);

	  AnaBluetoothHandler.getInstance(context).addListener(
					  bluetoothListener);
   }

   /**
    * True only when every bit of flag is set in state.
    */
   private boolean hasFlag(int state, int flag) {
	  return ((state & flag) == flag);
   }

   /**
    * Replays an HLS stream from the start: drops COMPLETED, zeroes the position, snapshots state,
    * frees the backend and goes through onResume's delayed rebuild. reset leaves state exactly
    * UNINITIALIZED, which EVENT_ONRESUME requires.
    */
   private void restartPlayback() {
	  state &= ~MEDIA_STATE_COMPLETED;
	  savedPosition = 0;
	  savedState = state;
	  reset();
	  release();
	  // A null backend makes setDataSource build a new one during the resume.
	  player = null;
	  onResume();
   }

   /**
    * Counts the attempt first, then queues a pause (save and tear down) followed at once by a
    * resume (rebuild and re-prepare).
    */
   private void scheduleRetry() {
	  retryCount++;
	  sendEventMessage(eventHandler.obtainMessage(EVENT_ONPAUSE), false);
	  sendEventMessage(eventHandler.obtainMessage(EVENT_ONRESUME), false);
   }

   /**
    * Asks the backend only while PREPARED; after a pause tear-down it reports the saved position,
    * otherwise 0.
    */
   public int getCurrentPosition() {
	  int current = 0;
	  if (hasFlag(state, MEDIA_STATE_PREPARED)) {
		 current = player.getCurrentPosition();
	  } else if (lastEvent == EVENT_ONPAUSE) {
		 current = savedPosition;
	  }
	  return current;
   }

   public int getCurrentState() {
	  return state;
   }

   public int getDuration() {
	  int dur = 0;
	  // Returns 0 unless prepared. A zero duration from a prepared non-HLS stream is treated like
	  // an error and schedules a retry while retryCount <= maxRetries.
	  if (hasFlag(state, MEDIA_STATE_PREPARED)) {
		 dur = player.getDuration();
		 // HACK: Try to recover from this
		 if (dur == 0 && !isHls && retryCount <= maxRetries) {
			Log.d(TAG, "getDuration(): 0 in PREPARED STATE");
			scheduleRetry();
		 }
	  }
	  return dur;
   }

   public int getVideoHeight() {
	  int height = 0;
	  // Backend exceptions, including the NullPointerException of a torn-down player, are logged
	  // and reported as 0.
	  try {
		 height = player.getVideoHeight();
	  } catch (Exception e) {
		 Log.d(TAG, "getVideoHeight: " + e);
	  }
	  return height;
   }

   public int getVideoWidth() {
	  int width = 0;
	  try {
		 width = player.getVideoWidth();
	  } catch (Exception e) {
		 Log.d(TAG, "getVideoWidth: " + e);
	  }
	  return width;
   }

   public boolean isPlaying() {
	  // reset clears PREPARED, so this reads false after a pause tear-down even though PLAYING
	  // stays set in state.
	  return (hasFlag(state, MEDIA_STATE_PREPARED)
		  && hasFlag(state, MEDIA_STATE_PLAYING) && player != null);
   }

   /**
    * Also called internally with null and 0 or 100 to drive the listener's buffering display; the
    * percent travels in arg1.
    */
   public void onBufferingUpdate(MediaPlayer mp, int percent) {
	  Message msg = eventHandler.obtainMessage(EVENT_ONBUFFERINGUPDATE);
	  msg.arg1 = percent;
	  sendEventMessage(msg, false);
   }

   public void onCompletion(MediaPlayer mp) {
	  sendEventMessage(eventHandler.obtainMessage(EVENT_ONCOMPLETION), false);
   }

   /**
    * Releases the shared Bluetooth handler with this player's context.
    */
   public void onDestroy() {
	  AnaBluetoothHandler.getInstance(context).release(
					  context);
   }

   /**
    * Marks ERROR, then retries or, once retries are used up, posts what and extra as arg1 and arg2
    * for EVENT_ONERROR. Returning true tells MediaPlayer the error was handled, so it does not
    * call onCompletion as well.
    */
   public boolean onError(MediaPlayer mp, int what, int extra) {
	  state |= MEDIA_STATE_ERROR;
	  if (retryCount > maxRetries) {
		 sendEventMessage(eventHandler.obtainMessage(EVENT_ONERROR, what, extra), false);
	  } else {
		 scheduleRetry();
	  }
	  return true;
   }

   /**
    * Sleeps one second on the calling thread, then asks the listener for the next segment only if
    * the network type differs from the last one seen; otherwise returns true.
    */
   public boolean onInfo(MediaPlayer mp, int what, int extra) {
	  boolean retry = true;

	  try {
		 Thread.sleep(1000);
	  } catch (InterruptedException e) {
		 e.printStackTrace();
	  }

	  int newNetworkType = getNetworkType();
	  // Same lock setDataSource uses when it sets sourceChanged; a new source forces the next
	  // comparison to differ.
	  synchronized(this) {

		 if(sourceChanged){
			sourceChanged=false;
			lastNetworkType=-1;
		 }
	  }

	  // Only ask for the next segment when the network type has changed
	  if (newNetworkType != lastNetworkType) {
		 retry = eventListener.downloadNextSegment();
		 lastNetworkType = newNetworkType;
		 sourceChanged=false;

	  }

	  return retry;
   }

   /**
    * Clears every queued event, including a delayed resume, before posting the tear-down.
    */
   public void onPause() {
	  sendEventMessage(eventHandler.obtainMessage(EVENT_ONPAUSE), true);
   }

   /**
    * Ignored while a pause tear-down is in effect. Otherwise marks PREPARED and restores
    * savedState: COMPLETED seeks to the end for non-HLS, PLAYING seeks and starts, PAUSE seeks and
    * stays paused, and a snapshot without PREPARED (a first prepare, savedState 0) is reported to
    * the listener.
    */
   public void onPrepared(MediaPlayer mp) {
	  if (lastEvent == EVENT_ONPAUSE) {
		 Log.d(TAG, "onPrepared, onPaused state");
	  } else {
		 int seekPos = 0;
		 state |= MEDIA_STATE_PREPARED;

		 if (hasFlag(savedState, MEDIA_STATE_COMPLETED)) {
			if (!isHls) {
			   seekPos = getDuration();
			   seekTo(seekPos);
			}
			state |= MEDIA_STATE_COMPLETED;

		 } else if (hasFlag(savedState, MEDIA_STATE_PLAYING)) {
			// Force it to resume at the last seekbar posn.
			seekAndStart(savedPosition);

		 } else if (hasFlag(savedState, MEDIA_STATE_PAUSE)) {

			if (!isHls) {
			   seekPos = savedPosition;
			   seekTo(seekPos);
			}
			// Keep the player object intact and just mark internal state as
			// paused
			state |= MEDIA_STATE_PAUSE;
			state &= ~MEDIA_STATE_PLAYING;
		 }
		 else if (!hasFlag(savedState, MEDIA_STATE_PREPARED)) {
			sendEventMessage(eventHandler.obtainMessage(EVENT_ONPREPARED), false);
		 }
		 // Clearing the snapshot keeps a later prepare from replaying it again.
		 savedState = 0;
		 savedPosition = 0;

		 onBufferingUpdate(null, 100);
	  }
   }

   public void onResume() {
	  // A snapshot taken mid-prepare shows buffering at once; the rebuild itself runs in
	  // EVENT_ONRESUME a second later, and an onPause in between removes it.
	  if (hasFlag(savedState, MEDIA_STATE_PREPARING)) {
		 // Fake a buffering event
		 onBufferingUpdate(null, 0);
	  }
	  // Post a delayed resume event that re-creates and prepares the player
	  Message msg = eventHandler.obtainMessage(EVENT_ONRESUME);
	  eventHandler.sendMessageDelayed(msg, 1000);
   }

   public void onSeekComplete(MediaPlayer mp) {
	  // Clear seeking state
	  seekPending = false;
	  seekTarget = 0;
   }

   public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	  sendEventMessage(eventHandler.obtainMessage(EVENT_ONVIDEOSIZECHANGED,
					  width, height), false);
   }

   public void pause() {
	  // Only a prepared player pauses; PAUSE and PLAYING are kept mutually exclusive here and in
	  // start.
	  if (hasFlag(state, MEDIA_STATE_PREPARED)) {
		 state |= MEDIA_STATE_PAUSE;
		 state &= ~MEDIA_STATE_PLAYING;
		 player.pause();
	  }

   }

   /**
    * Attaches the display whenever the surface is valid, even if a prepare is already running or
    * no backend exists, then returns quietly in those two cases. A missing data source throws. If
    * a non-HLS prepare throws on the first attempt (retryCount 1), the display is detached and a
    * pause/resume retry is queued; HLS failures and later attempts propagate.
    */
   public void prepareAsync() {

	  if (surfaceHolder != null && (surfaceHolder.getSurface()).isValid()) {
		 setDisplay(surfaceHolder);
		 setScreenOnWhilePlaying(true);
	  }

	  if (hasFlag(state, MEDIA_STATE_PREPARING)) {
		 return;
	  }

	  if (player == null) {
		 return;
	  }

	  if (!hasFlag(state, MEDIA_STATE_DATASOURCESET)) {
		 throw new IllegalStateException(
						 "prepareAsync: Data source not set");
	  }

	  // UI
	  onBufferingUpdate(null, 0);
	  player.setPreferredBitrate(preferredBitrate);
	  state |= MEDIA_STATE_PREPARING;
	  // A new prepare clears STOPPED so stop can act again later.
	  state &= ~MEDIA_STATE_STOPPED;
	  try {
		 player.prepareAsync(savedPosition/1000);
	  } catch (Exception e) {
		 if (isHls) {
			throw e;
		 } else {
			if(retryCount>1) {
			   throw e;
			} else {
			   // Retry once
			   System.out.println("prepareAysnc: Retrying....");
			   player.setDisplay(null);
			   scheduleRetry();
			}
		 }

	  }
   }

   public void release() {
	  // State drops to UNINITIALIZED before the backend is freed; any exception from it, including
	  // a null backend, is swallowed.
	  this.state = MEDIA_STATE_UNINITIALIZED;
	  AnaBluetoothHandler.getInstance(context).removeListener(
					  bluetoothListener);
	  try {
		 if (!isHls) {
			player.release();
		 } else {
			((DrmPlayerBackend) player).releasePlayer(!surfaceReady);
		 }
	  } catch (Exception e) {
	  }
   }

   public void reset() {
	  // Like release, any backend exception is swallowed; state is UNINITIALIZED either way.
	  this.state = MEDIA_STATE_UNINITIALIZED;
	  try {
		 player.reset();
	  } catch (Exception e) {
	  }
   }

   /**
    * Records the target first, so a tear-down before onSeekComplete keeps it; negative targets
    * reach the backend as 0 but are recorded as given. After completion the target is not used:
    * non-HLS clears COMPLETED and recurses into seekTo(0), which takes the PREPARED branch, while
    * HLS restarts with PAUSE in the snapshot so the rebuilt player comes back paused.
    */
   public void seekTo(int mseconds) {
	  seekPending = true;
	  seekTarget = mseconds;
	  if (mseconds < 0 ) {
		 mseconds = 0;
	  }
	  
	  if (hasFlag(state, MEDIA_STATE_COMPLETED) ) {
		 state |= MEDIA_STATE_PAUSE;
		 state &= ~MEDIA_STATE_PLAYING;

		 if (!isHls) {
			// this only resets the player's state (not yet started)
			state &= ~MEDIA_STATE_COMPLETED;
			seekTo(0);
		 } else {
			restartPlayback();

		 }

	  }else if (hasFlag(state, MEDIA_STATE_PREPARED)) {
		 try {
			player.seekTo(mseconds);
		 } catch (Exception e) {
			Log.d(TAG, "seekTo pos = " + mseconds, e);
		 }
	  } else {
		 Log.e(TAG, "seekTo - Called in incorrect state");
	  }
   }

   /**
    * Throws on an invalid license, and when a source is already set until reset is called.
    */
   public void setDataSource(String path) throws Exception {
	  if (!licenseManager.checkLicense()) {
		 throw new Exception("Invalid license");
	  }
	  if (hasFlag(state, MEDIA_STATE_DATASOURCESET)) {
		 throw new IllegalStateException(
						 "setDataSource called in incorrect state. Call reset before resetting data source");
	  }
	 
	   // Let the listener veto playback when the network type has changed
	   int ntype = getNetworkType();
	   // For an http or https path other than localhost, a network type change since the last call
	   // is offered to the listener, e.g. Wi-Fi then mobile asks with (0, 1). A false answer tears
	   // everything down, clears the snapshot and queued events, calls onError(true) and returns
	   // without a source.
	   if (ntype != networkType && path!=null && path.startsWith("http") && !path.startsWith("http://localhost") && eventListener!=null) {
		   if(!eventListener.onNetworkStateChange(networkType, ntype) ) {
			   reset();
			   release();
			   player = null;
			   eventHandler.removeCallbacksAndMessages(null);
			   savedState = 0;
			   savedPosition = 0;
			   eventListener.onError(true);
			   return;
		   }
	   }
	   
	  networkType = ntype;

	  // A different path restarts the retry count and flags sourceChanged for onInfo.
	  if (dataSource == null || !path.equals(dataSource)) {
		 retryCount = 1;
		 synchronized (this) {
			sourceChanged = true;
		 }
	  }

	  // Make sure we re-initialize the player if it's null. This can happen
	  // if this is called after the player was released
	  if (player == null) {
		 initPlayer(isHls, context, surfaceHolder);
	  }

	  // The flag is set before the backend call, so if the backend throws, another call needs
	  // reset first.
	  state |= MEDIA_STATE_DATASOURCESET;
	  dataSource = path;
	  player.setDataSource(path);
   }

   public void setDisplay(SurfaceHolder sh) {
	  // Exceptions from the backend are logged, not thrown.
	  if (player != null) {
		 try {
			player.setDisplay(sh);
		 } catch (Exception e) {
			Log.d(TAG, "setDisplay: " + e);
		 }
	  }
   }

   /**
   * Set the preferred bitrate the media player should stream media at.
   *
   * @param bitrate the preferred bitrate
   **/
   public void setPreferredBitrate(int bitrate) {
	  // Stored, not sent; it reaches the backend at the next prepareAsync, so a change during a
	  // prepare is refused.
	  if (!hasFlag(state, MEDIA_STATE_PREPARING)) {
		 preferredBitrate = bitrate;
	  } else {
		 Log.w(TAG, "setPreferredBitrate(int) is ineffective when media player is preparing media");
	  }

   }

   public void setScreenOnWhilePlaying(boolean screenOn) {
	  if (player != null) {
		 player.setScreenOnWhilePlaying(screenOn);
	  }
   }

   public void start() {
	  // From COMPLETED, non-HLS rewinds to 0 and plays, while HLS rebuilds through restartPlayback
	  // with PLAYING already in the snapshot, so onPrepared starts it.
	  if (hasFlag(state, MEDIA_STATE_PREPARED)) {
		 state |= MEDIA_STATE_PLAYING;
		 state &= ~MEDIA_STATE_PAUSE;

		 if(hasFlag(state, MEDIA_STATE_COMPLETED))  {
			if (isHls) {
			   restartPlayback();
			} else {
			   state &= ~MEDIA_STATE_COMPLETED;
			   player.seekTo(0);
			   player.start();
			   onBufferingUpdate(null, 100);
			}
		 }else {
			state&= ~MEDIA_STATE_COMPLETED;
			player.start();
			onBufferingUpdate(null, 100);
		 }
	  } else {
		 /*
		  * Fakes a buffering event (so that UI greys out PLAY button)
		  * immediately and provides a visual feedback on PLAY-click
		  */
		 onBufferingUpdate(null, 0);
	  }

   }


   public void stop() {
	  // Acts as a global flag to check if stop was called
	  if(hasFlag(state, MEDIA_STATE_PREPARED) && !hasFlag(state, MEDIA_STATE_STOPPED) && player!=null) {
		 // Replaces the whole flag set: without PREPARED, start, pause and seekTo do nothing until
		 // a new prepare, DATASOURCESET lets prepareAsync run without setting the source again,
		 // and EVENT_ONRESUME, which needs exactly UNINITIALIZED, will not rebuild.
		 state = MEDIA_STATE_UNINITIALIZED | MEDIA_STATE_STOPPED | MEDIA_STATE_DATASOURCESET;
		 try {
			player.stop();
		 } catch (Exception e) {
			Log.d(TAG,"Exception in stop - "+e);
		 }
	  }

   }

   /**
    * Stores the holder at once but marks the surface ready only on the handler thread, where a
    * waiting resume is then released.
    */
   public void surfaceCreated(SurfaceHolder sh) {
	  this.surfaceHolder = sh;
	  sendEventMessage(eventHandler.obtainMessage(EVENT_SURFACE_CREATED), false);
   }

   public void surfaceDestroyed() {
	  sendEventMessage(eventHandler.obtainMessage(EVENT_SURFACE_DESTROYED), false);
   }

   
   /**
    * Runs on the looper chosen in the constructor; listener callbacks and the pause/resume
    * tear-down and rebuild happen here.
    */
   private class EventHandler extends Handler {
	  public EventHandler(Looper looper) {
		 super(looper);
	  }

	  public void handleMessage(Message msg) {
		 Log.d(TAG, "EventHandler event: " + msg.what);
		 switch (msg.what) {
			case EVENT_ONCOMPLETION:
			   // COMPLETED excludes PLAYING and PAUSE; start and seekTo look for it to rewind.
			   state |= MEDIA_STATE_COMPLETED;
			   state &= ~MEDIA_STATE_PLAYING;
			   state &= ~MEDIA_STATE_PAUSE;

			   /* UI */
			   if (eventListener != null) {
				  eventListener.onCompletion();
			   }
			   
			   break;

			case EVENT_ONBUFFERINGUPDATE:
				if (eventListener != null) {
				  eventListener.onBufferingUpdate(msg.arg1);
				}
			   break;

			case EVENT_ONPREPARED:
			   if (eventListener != null) {
				  eventListener.onPrepared();
			   }

			case EVENT_ONVIDEOSIZECHANGED:
			   if (eventListener != null) {
				  eventListener.onVideoSizeChanged(msg.arg1, msg.arg2);
			   }
			   break;

			case EVENT_ONERROR:
			   // The what codes 5 and 1 are reported with isDrmError true; every other code with
			   // false.
			   boolean isDrmError = msg.arg1 == 5;
			   boolean isPlayerError = msg.arg1 == 1;
			   isDrmError = isDrmError | isPlayerError;

			   if (eventListener != null) {
				  eventListener.onError(isDrmError);
			   }
			   break;

			case EVENT_SURFACE_CREATED:
			   /*
				* Triggers a pending resume that was waiting for a valid surface
				*/
			   surfaceReady = true;
			   if (resumePending) {
				  sendEmptyMessage(EVENT_ONRESUME);
			   }
			   break;
			case EVENT_SURFACE_DESTROYED:
			   surfaceReady = false;
			   break;

			case EVENT_ONPAUSE:
			   // Saves position and flags, then frees the backend. If playing, the backend is
			   // paused but the flags go back to PLAYING so the snapshot resumes playback.
			   if (pauseHandled) {
				  // Already paused.
				  break;
			   }
			   pauseHandled = true;
			   lastEvent = EVENT_ONPAUSE;
			   if (hasFlag(state, MEDIA_STATE_PLAYING)) {
				  pause();
				  // Pause operation in the interim
				  state |= MEDIA_STATE_PLAYING;
				  state &= ~MEDIA_STATE_PAUSE;

			   }

			   // Must come before reset, since getCurrentPosition reads the backend only while
			   // PREPARED; a seek still in flight then replaces it.
			   savedPosition = getCurrentPosition();
			   savedState = state;
			   if (seekPending) {
				  savedPosition = seekTarget;
				  seekPending = false;
				  seekTarget = 0;
			   }

			   reset();
			   release();
			   player = null;
			   break;

			case EVENT_ONRESUME:
			   pauseHandled = false;
			   lastEvent = EVENT_ONRESUME;
			   /*
				* Re-create the player only when a data source is known and the
				* player has been released
				*/
			   if (TextUtils.isEmpty(dataSource) || state != MEDIA_STATE_UNINITIALIZED) {
				  break;
			   }

			   // Without a surface the resume waits; EVENT_SURFACE_CREATED sends it again.
			   if (!surfaceReady) {
				  resumePending = true;
				  break;
			   }

			   resumePending = false;
			   try {
				  // Replays only the steps the snapshot had reached, source then prepare;
				  // onPrepared restores the rest.
				  if (hasFlag(savedState, MEDIA_STATE_DATASOURCESET)) {
					 setDataSource(dataSource);
				  }
				  setDisplay(surfaceHolder);
				  setScreenOnWhilePlaying(true);

				  if (hasFlag(savedState, MEDIA_STATE_PREPARING)) {
					 prepareAsync();
				  }

			   } catch (Exception e) {
				  // A failed rebuild is reported with onError(false).
				  e.printStackTrace();
				  if (eventListener != null) {
					 eventListener.onError(false);
				  }
			   }
			   break;

		 }
	  }
   }

}
