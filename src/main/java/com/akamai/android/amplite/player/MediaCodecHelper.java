/*
 * Implements NativeMediaPlayer by delegating to a MediaEngine that it creates lazily and rebuilds
 * whenever the surface changes. While no engine exists, buffer calls are dropped, state calls do
 * nothing and queries return fallback values. The engine calls the on* methods, which forward to
 * the StreamPropertiesListener if one is set; onError also tears the engine down. close only
 * detaches the listener, and the engine is stopped by releasePlayer.
 */
package com.akamai.android.amplite.player;

import android.util.Log;
import android.view.Surface;

import com.akamai.android.amplite.decoder.MediaBuffer;
import com.akamai.android.amplite.decoder.MediaEngine;
import com.akamai.android.amplite.hls.PlayingSegmentInfo;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaCodecHelper implements NativeMediaPlayer {
	/**
	 * A null surface makes isAudioOnly true; setSurface moves an existing engine onto the new
	 * surface.
	 */
	private Surface surface;
	private MediaEngine mediaEngine;
	private final String logTag = "MediaCodecHelper";
	private StreamPropertiesListener streamPropertiesListener;
	/**
	 * Updated only by onVideoPropertiesChange, and 0 until the first such call.
	 */
	private int lastBitrate = 0;

	private ArrayList getBufferList() {
		if (mediaEngine != null) {
			return mediaEngine.getBufferList();
		}
		return null;
	}

	/**
	 * Like createStreamingMediaPlayer, but queues the given buffers in order before starting. It
	 * does nothing if an engine already exists and always returns true.
	 */
	private boolean startEngine(ArrayList buffers) {
		Log.d(logTag, "createStreamingMediaPlayer");
		if (mediaEngine == null) {
			mediaEngine = new MediaEngine(this, surface);
			if (buffers != null && buffers.size() > 0) {
				Iterator iterator = buffers.iterator();
				while (iterator.hasNext()) {
					mediaEngine.enqueueBuffer((MediaBuffer) iterator.next());
				}
			}
			mediaEngine.start();
		}
		return true;
	}

	@Override
	public void clearBuffer() {
		Log.d(logTag, "clearBuffer");
		if (mediaEngine != null) {
			// The engine is paused before its buffers are cleared.
			mediaEngine.setMediaState(MediaEngine.MEDIA_STATE_PAUSED);
			mediaEngine.clearBuffers();
		}
	}

	@Override
	public void close() {
		Log.d(logTag, "close");
		streamPropertiesListener = null;
	}

	@Override
	public boolean createStreamingMediaPlayer() {
		Log.d(logTag, "createStreamingMediaPlayer");
		if (mediaEngine == null) {
			mediaEngine = new MediaEngine(this, surface);
			mediaEngine.start();
		}

		return true;
	}

	@Override
	public boolean enqueueBuffer(String url, byte[] buffer, boolean isDiscontinuity, boolean isFirstInSegment, int timeStamp, boolean isClosedCaption, int frameCount, int bitrate) {
		Log.d(logTag, "enqueueBuffer: " + url);
		if (mediaEngine != null) {
			mediaEngine.enqueueBuffer(new MediaBuffer(buffer, url, isDiscontinuity, isFirstInSegment, isClosedCaption, MediaBuffer.MEDIA_BUFFER_TYPE_AUDIO_VIDEO, frameCount, timeStamp, bitrate));
		}

		return true;
	}

	@Override
	public int getBitrateOfLastSegmentPushed() {
		return lastBitrate;
	}

	@Override
	public int getBufferInQueue() {
		// Reports Integer.MAX_VALUE, not 0, when there is no engine.
		return mediaEngine != null ? mediaEngine.getBufferCount() : Integer.MAX_VALUE;
	}

	@Override
	public int getCurrentPosition(PlayingSegmentInfo segmentInfo) {
		if (mediaEngine != null) {
			segmentInfo.path = mediaEngine.getCurrentSegmentURL();
		}

		segmentInfo.offset = 0;

		return segmentInfo.path != null ? 0 : -1;
	}

	@Override
	public long getTimePosition() {
		// Reads the engine's masterSampleTime field directly, or 0 without an engine.
		return mediaEngine != null ? mediaEngine.masterSampleTime : 0;
	}

	@Override
	public void initEventCallbacks() {
		Log.d(logTag, "initEventCallbacks");
	}

	@Override
	public boolean initNativeEngine() {
		Log.d(logTag, "initNativeEngine");
		return true;
	}

	public boolean isAudioOnly() {
		Log.d(logTag, "isAudioOnly");
		return surface == null;
	}

	public boolean isRebuffering() {
		Log.d(logTag, "isRebuffering");
		return mediaEngine != null ? mediaEngine.isRebuffering() : false;
	}

	public boolean isResettingTimestamps() {
		// Always true, regardless of state.
		return true;
	}

	public boolean isSurfaceAvailable() {
		Log.d(logTag, "isSurfaceAvailable");
		return surface != null;
	}

	public int onAudioPropertiesChange(int bandwidth, int channelsCount, int sampleRate) {
		Log.d(logTag, "onAudioPropertiesChange");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onAudioPropertiesChange(bandwidth, channelsCount, sampleRate);
		}
		return 0;
	}

	public int onEndBuffering() {
		Log.d(logTag, "onEndBuffering");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onEndBuffering();
		}
		return 0;
	}

	public int onError(Exception exception) {
		Log.d(logTag, "onError");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onError(exception);
		}

		// After an error the engine is gone, so createStreamingMediaPlayer must run again before
		// buffers are accepted.
		clearBuffer();
		releasePlayer();

		return 0;
	}

	public int onPlaybackFinished() {
		Log.d(logTag, "onPlaybackFinished");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onPlaybackFinished();
		}
		return 0;
	}

	public int onStartBuffering() {
		Log.d(logTag, "onStartBuffering");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onStartBuffering();
		}
		return 0;
	}

	public int onVideoPropertiesChange(int width, int height, int videoWidth, int bitrate) {
		Log.d(logTag, "onVideoPropertiesChange");
		if (streamPropertiesListener != null) {
			streamPropertiesListener.onVideoPropertiesChange(width, height, videoWidth, bitrate);
		}
		// Recorded after forwarding, and whether or not a listener is set.
		lastBitrate = bitrate;
		return 0;
	}

	@Override
	public void releasePlayer() {
		Log.d(logTag, "releasePlayer");
		if (mediaEngine != null) {
			mediaEngine.terminate();
			// Clearing the reference makes later calls no-ops and lets create build a new engine.
			mediaEngine = null;
		}
	}

	@Override
	public void setOnStreamPropertiesChange(StreamPropertiesListener listener) {
		Log.d(logTag, "setOnStreamPropertiesChange");
		streamPropertiesListener = listener;
	}

	@Override
	public void setPlayingPauseState(boolean isResumed) {
		Log.d(logTag, "setPlayingPauseState: " + isResumed);
		if (mediaEngine != null) {
			mediaEngine.setMediaState(isResumed ? MediaEngine.MEDIA_STATE_PLAYING : MediaEngine.MEDIA_STATE_PAUSED);
		}
	}

	@Override
	public void setSurface(Surface s) {
		Log.d(logTag, "setSurface");
		surface = s;
		if (mediaEngine != null) {
			int currentState = mediaEngine.getMediaState();

			setPlayingPauseState(false);

			// Copied into a new list before clearBuffer runs, so the saved buffers do not depend
			// on the old engine's list afterwards.
			ArrayList buffers = new ArrayList(getBufferList());
			MediaBuffer currentBuffer = mediaEngine.getCurrentMediaBuffer();

			if (currentBuffer != null) {
				buffers.add(0, currentBuffer);
			}

			clearBuffer();
			releasePlayer();

			startEngine(buffers);

			// Restoring the saved state keeps a playing stream playing after the swap.
			mediaEngine.setMediaState(currentState);
		}
	}

	@Override
	public void shutdownNativeMediaEngine() {
		Log.d(logTag, "shutdownNativeMediaEngine");
	}

}
