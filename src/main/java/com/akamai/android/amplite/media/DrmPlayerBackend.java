/*
 * Adapts the VideoPlayerViewHardwareAdvanced player to the MediaPlayer-style PlayerBackend
 * contract. Commands from the caller are passed through to the wrapped player. The player's
 * callbacks are turned into calls on the registered MediaPlayer listeners, always with a null
 * MediaPlayer argument. Preparation is not reported by the player: the first downloaded segment
 * after a reset is taken as the prepared signal, and the start position and duration are captured
 * at that moment. startPositionMS and positionValid are set by that segment, by seek completion
 * and by start, and getCurrentPosition uses them to report a stored position until playback runs.
 * setDataSource must be called before prepareAsync, because prepareAsync does nothing without a non-empty
 * URL.
 */
package com.akamai.android.amplite.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;

import com.akamai.android.amplite.player.IPlayerEventsListener;
import com.akamai.android.amplite.player.ISegmentInfoListener;
import com.akamai.android.amplite.player.VideoPlayerViewHardwareAdvanced;
import com.akamai.android.amplite.utils.LogManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

class DrmPlayerBackend implements PlayerBackend, IPlayerEventsListener,
		ISegmentInfoListener {
	private static final String TAG = "AnaHlsMediaPlayer";
	/**
	 * Default value is 1024 * 1024 = 1048576. It is applied in the constructor and whenever
	 * setPreferredBitrate receives a value that is not positive.
	 */
	private final int	 defaultAlgorithmValue = 1024 * 1024;
	private VideoPlayerViewHardwareAdvanced player;
	private Context context;
	private String dataSourceUrl;
	/**
	 * Set by the FINISHED event. While it is true, getDuration returns preparedDuration instead of
	 * asking the player, which may no longer report a duration.
	 */
	private boolean playbackFinished;
	private MediaPlayer.OnBufferingUpdateListener bufferingUpdateListener;
	private MediaPlayer.OnCompletionListener completionListener;
	private MediaPlayer.OnErrorListener errorListener;
	private MediaPlayer.OnInfoListener infoListener;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
	private MediaPlayer.OnVideoSizeChangedListener videoSizeChangedListener;
	private SurfaceHolder surfaceHolder;
	private boolean screenOnWhilePlaying;
	private boolean playing;
	private Timer seekTimer;
	/**
	 * Duration in milliseconds, captured when the first segment is downloaded. reset sets it back
	 * to 0.
	 */
	private int preparedDuration		= 0;
	/**
	 * Makes onPrepared fire once per data source. reset clears it so the next source notifies
	 * again.
	 */
	private boolean prepareNotified 	= false;
	/**
	 * Position in milliseconds, derived as seconds * 1000 from a segment position or a seek
	 * target. getCurrentPosition reports it while positionValid is false, unless it is 0.
	 */
	private int startPositionMS 		= 0;
	/**
	 * False means the player's own position is not yet used. start and a seek that completes
	 * during playback set it to true.
	 */
	private boolean positionValid;

	/**
	 * Registers this object as both the events listener and the segment listener, so every
	 * callback below receives the player's notifications from construction on.
	 */
	DrmPlayerBackend(Context appContext, SurfaceHolder holder, AnaMediaPlayer.DRM_TYPE drmType, HashMap drmData) {
		playbackFinished = false;
		context = appContext;
		surfaceHolder = holder;
		player = new VideoPlayerViewHardwareAdvanced(context, holder, drmType, drmData);
		player.setEventsListener(this);
		player.setSegmentInfoListener(this);
		player.setAutoResume(true);
		player.setManualSwitching(true);
		player.setHLSStartingAlgorithm(2);
		player.setAkamaiAlgorithmValue(defaultAlgorithmValue);
	}

	/**
	 * Every change to playing goes through here so that the keep-screen-on flag follows it.
	 */
	private void setPlaying(boolean playing) {
		this.playing = playing;
		updateScreenOn();
	}

	/**
	 * The screen is kept on only while screenOnWhilePlaying and playing are both true. With no
	 * holder nothing is applied; setDisplay applies the flag again once a holder arrives.
	 */
	private void updateScreenOn() {
		if(surfaceHolder != null) {
			surfaceHolder.setKeepScreenOn(screenOnWhilePlaying && playing);
		}
	}

	@Override
	public void setPreferredBitrate(int value) {
		// For example, setPreferredBitrate(0) or setPreferredBitrate(-5) sends 1048576 to the player.
		if(value <= 0) {
			value = defaultAlgorithmValue;
		}
		player.setAkamaiAlgorithmValue(value);
	}

	/**
	 * release drops the listeners and calls player.release(false) first; the player is then
	 * released a second time with the caller's force flag.
	 */
	public void releasePlayer(boolean force) {
		release();
		player.release(force);
	}

	@Override
	public void start() {
		LogManager.d(TAG, "start(), isPlaying = " + player.isPlaying() );
		
		setPlaying(true);

		// Clearing the flag makes getDuration query the player again after a restart that follows
		// completion.
		if(playbackFinished) {
			playbackFinished = false;
		}
		player.resume();
		// After 100 ms this thread sets positionValid and clears startPositionMS, so
		// getCurrentPosition switches from the stored position to the player's live position.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				positionValid = true;
				startPositionMS = 0;
			}
		}).start();
	}

	@Override
	public void seekTo(final int position) {
		LogManager.d(TAG, "seekTo = " + position);
		// A pending seek is cancelled, so during a rapid series of seekTo calls only the last one
		// runs, 250 ms after it was made.
		if (seekTimer != null) {
			seekTimer.cancel();
		}
		TimerTask timertask = new TimerTask() {
			@Override
			public void run() {
				// Integer division turns milliseconds into whole seconds; for example, 12750
				// becomes 12.
				player.seek(position / 1000, 0);
			}
		};
		// A new Timer is needed each time because a cancelled java.util.Timer rejects further
		// scheduling with IllegalStateException.
		seekTimer = new Timer();
		seekTimer.schedule(timertask, 250);
	}

	@Override
	public void stop() {
		setPlaying(false);
		player.stop();
	}

	@Override
	public void pause() {
		setPlaying(false);
		player.pause();
	}

	@Override
	public int getDuration() {
		// The player reports the duration rounded to whole seconds; for example, 95.5 s becomes
		// 96000 ms. After completion the duration captured at preparation is returned instead.
		return playbackFinished ? preparedDuration : player.getDuration() * 1000;
	}

	@Override
	public int getCurrentPosition() {
		// A negative player position is reported as 0. For example, if a seek to 30 s succeeds
		// while paused, the state becomes positionValid false and startPositionMS 30000, and 30000
		// is returned until start's thread validates the position.
		int position = (int)player.getTimePositionMS();
		if (position >= 0) {
			if (!positionValid && startPositionMS != 0) {
				position = startPositionMS;
			}
		} else {
			position = 0;
		}
		return position;
	}

	@Override
	public int getVideoWidth() {
		return player.getVideoWidth();
	}

	@Override
	public int getVideoHeight() {
		return player.getVideoHeight();
	}

	@Override
	public void reset() {
		// Clears the per-source state, so the next downloaded segment acts again as the prepared
		// signal.
		preparedDuration = 0;
		startPositionMS	 = 0;
		positionValid	 = false;
		prepareNotified  = false;
		playbackFinished = false;

		setPlaying(false);
		player.reset();
	}

	@Override
	public void prepareAsync(int startIndex) {
		LogManager.d(TAG, "preparing url = " + dataSourceUrl);
		if (dataSourceUrl != null && !dataSourceUrl.isEmpty()) {
			// Only values above 1 use the indexed overload; 0 and 1 both start with the plain
			// call.
			if (startIndex > 1) {
				player.playUrl(dataSourceUrl, startIndex);
			} else {
				player.playUrl(dataSourceUrl);
			}
		}
	}

	@Override
	public void setBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
		bufferingUpdateListener = listener;
	}

	@Override
	public void setCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	@Override
	public void setErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
	}

	@Override
	public void setInfoListener(MediaPlayer.OnInfoListener listener) {
		infoListener = listener;
		// Unlike the other listeners, which this class invokes from its callbacks, the info
		// listener is also handed straight to the player.
		player.setOnInfoListener(infoListener);
	}

	@Override
	public void setPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
	}

	@Override
	public void setSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
		seekCompleteListener = listener;
	}

	@Override
	public void setVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
		videoSizeChangedListener = listener;
	}

	@Override
	public void setDisplay(SurfaceHolder sh) {
		// A null holder is logged and ignored, and the previous holder is kept. The screen-on flag
		// is still applied again afterwards.
		if (sh != null) {
			LogManager.d(TAG, "setDisplay");
			surfaceHolder = sh;
			player.setSurfaceHolder(sh);
		} else {
			Log.e(TAG, "setDisplay - SurfaceHolder is null!!!");
		}
		updateScreenOn();
	}

	@Override
	public void setDataSource(String path) throws IOException {
		// The URL is stored first. Then per-source state is cleared, and the player is released
		// without force and re-initialized on the current holder, so that prepareAsync can start the
		// new source.
		dataSourceUrl = path;
		reset();
		player.release(false);
		player.initialize(context, surfaceHolder);
	}

	@Override
	public void setScreenOnWhilePlaying(boolean screenOn) {
		// Calls that do not change the setting do nothing, not even log.
		if (screenOnWhilePlaying != screenOn) {
			if (screenOn && surfaceHolder == null) {
				LogManager.w(TAG, "setScreenOnWhilePlaying(true) is ineffective without a SurfaceHolder");
			}
			screenOnWhilePlaying = screenOn;
			updateScreenOn();
		}
	}

	@Override
	public void release() {
		// Listeners are dropped before the player is released, so events that arrive later reach
		// no caller.
		errorListener			 = null;
		completionListener		 = null;
		bufferingUpdateListener	 = null;
		preparedListener		 = null;
		videoSizeChangedListener = null;
		infoListener			 = null;
		seekCompleteListener	 = null;

		if (seekTimer != null) {
			seekTimer.cancel();
		}
		setPlaying(false);
		player.release(false);
	}

	@Override
	public boolean onPlayerEvent(int type, int value) {
		LogManager.d(TAG, "onPlayerEvent - " + type);
		// Types not listed are ignored. The method returns true for every type.
		switch (type) {
			case PLAYER_EVENT_TYPE_START_REBUFFERING:
				if (bufferingUpdateListener != null) {
					// Buffering progress is coarse: start of rebuffering and loading report 0
					// percent, end of rebuffering reports 100, and no intermediate values are
					// sent.
					bufferingUpdateListener.onBufferingUpdate(null, 0);
				}
				break;
			case PLAYER_EVENT_TYPE_END_REBUFFERING:
				if (bufferingUpdateListener != null) {
					bufferingUpdateListener.onBufferingUpdate(null, 100);
				}
				break;
			case PLAYER_EVENT_TYPE_FINISHED:
				// The flag is set before onCompletion so that getDuration called inside the
				// callback returns preparedDuration.
				playbackFinished = true;
				setPlaying(false);
				if (completionListener != null) {
					completionListener.onCompletion(null);
				}
				break;
			case PLAYER_EVENT_TYPE_ERROR:
				setPlaying(false);
				if(errorListener != null) {
					// only 5 (segment request error) and 1 (player core error) are passed on
					if ((value != 5) && (value != 1)) {
						value = 1;
					}
					// Whatever the error, the extra argument is always 1.
					errorListener.onError(null, value, 1);
				}
				break;
			case PLAYER_EVENT_TYPE_LOADING:
				if (bufferingUpdateListener != null) {
					bufferingUpdateListener.onBufferingUpdate(null, 0);
				}
				break;
			case PLAYER_EVENT_TYPE_SIZE_CHANGE:
				if (videoSizeChangedListener != null) {
					// The dimensions are read from the player when the event arrives; the event's
					// value is not used.
					videoSizeChangedListener.onVideoSizeChanged(null, player.getVideoWidth(), player.getVideoHeight());
				}
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public boolean onPlayerExtendedEvent(int type, int value1, int value2) {
		LogManager.d(TAG, "onPlayerExtendedEvent - " + type);
		switch (type) {
			case PLAYER_EXTENDED_EVENT_SEEKING_SUCCEDEED:
				// value1 is the seek target in seconds. positionValid becomes true only if the
				// player is playing at that moment; otherwise the target is reported until start.
				startPositionMS = value1 * 1000;
				positionValid	= player.isPlaying();
				if (seekCompleteListener != null) {
					seekCompleteListener.onSeekComplete(null);
				}
				break;
		}
		return true;
	}

	@Override
	public boolean onPlayerExtendedEvent(int type, String segmentUrl, int segmentPosition) {
		return true;
	}

	@Override
	public boolean onPlayerExtendedEvent(int type, String segmentUrl, int segmentPosition, byte[] data) {
		LogManager.d(TAG, "onPlayerExtendedEvent - " + type);
		switch (type) {
			case PLAYER_EVENT_SEGMENT_DOWNLOADED:
				LogManager.d(TAG, "Downloaded bytes = " + data.length + ", segment url = " + segmentUrl + ", segment position = " + segmentPosition);
				// Only the first download after a reset counts. Because reset cleared
				// playbackFinished, getDuration here queries the player.
				if (!prepareNotified) {
					prepareNotified = true;
					startPositionMS = segmentPosition * 1000;
					preparedDuration = getDuration();
					if(preparedListener != null) {
						preparedListener.onPrepared(null);
					}
				}
				break;
		}
		return true;
	}
}
