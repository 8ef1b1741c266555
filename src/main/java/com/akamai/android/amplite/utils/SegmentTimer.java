/*
 * Polls the player every 50 ms on one background thread and reports how long the current segment
 * has been playing. A new non-empty segment URL restarts the count, and time advances only while
 * the player is playing and not seeking. The tick task takes the same monitor as start, pause and
 * cancel, so a tick never interleaves with them. release shuts the executor down, and a later
 * start is then rejected by it.
 */
package com.akamai.android.amplite.utils;

import com.akamai.android.amplite.player.VideoPlayerView;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class SegmentTimer {

	public static final int INFINITY = -1;
	public static final int DEFAULT_TICK = 50;

	private long duration = 0;
	private int elapsedTime = 0;


	private ScheduledExecutorService executor = null;
	private Future tickTask = null;
	private long tickInterval = 0;
	private volatile boolean running = false;

	private VideoPlayerView player = null;
	private String currentSegmentUrl = "";


	public SegmentTimer(VideoPlayerView player){
		executor = Executors.newSingleThreadScheduledExecutor();
		this.player = player;

		tickInterval = DEFAULT_TICK;
		// With duration left at INFINITY, the finish check never fires and getRemainingTime
		// returns -1.
		duration = INFINITY;
		elapsedTime = 0;
	}

	public synchronized void cancel() {
		pause();
		elapsedTime = 0;
	}

	public synchronized void release() {
		cancel();
		executor.shutdown();
	}

	protected void onFinish() {

	}

	public synchronized void pause() {
		if (running) {
			tickTask.cancel(false);
			running = false;
		}
	}

	/**
	 * Restarts the count from -50 for the remembered URL; it does not continue from the paused
	 * elapsed time.
	 */
	public void resume() {
		start(currentSegmentUrl);
	}

	public synchronized void start(final String segmentUrl) {
		pause();
		// onTick runs before the 50 ms increment, so the reports read -50, 0, 50 and so on.
		elapsedTime = -50;

		running = true;
		tickTask = executor.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				synchronized (SegmentTimer.this) {
				// A run already under way when pause cancels the task still reaches this point,
				// and this check turns it into a no-op.
				if (!running) return;

				String hlsUrl = player.getCurrentSegmentUrl();
				//controllo se ho un nuovo url
				if (!hlsUrl.equals("") && !hlsUrl.equalsIgnoreCase(currentSegmentUrl)) {
					//ho un nuovo url
					currentSegmentUrl = hlsUrl;
					// restart schedules a fresh task, but the current run continues below and can
					// still report once with elapsed -50.
					cancel();
					restart(hlsUrl);
				}

				if (player.isPlaying()) {
					if (!player.isSeeking()) {
						onTick();
						elapsedTime += tickInterval;
						// Example: with duration 2000, the tick where -50 + 50k reaches 2000 is
						// tick 41. running stays true after that cancel.
						if (duration > 0 && elapsedTime >= duration){
							onFinish();
							tickTask.cancel(false);
						}
					}
				}
				}
			}
		}, 0, tickInterval, TimeUnit.MILLISECONDS);
	}

	public void restart(String segmentUrl) {
		start(segmentUrl);
	}

	protected void onTick() {
		player.onSegmentProgress(currentSegmentUrl, elapsedTime);
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public long getRemainingTime() {
		return duration < 0 ? -1 : duration - elapsedTime;
	}

	public boolean isRunning(){
		return running;
	}

}
