/*
 * Process-wide singleton that keeps running averages of bit rate and round-trip time over a window
 * that restarts once 60 seconds have passed since its first sample. Every method is synchronized
 * on the one instance, so updates from several threads never interleave.
 */
package com.akamai.android.sdk.internal;

import com.akamai.android.sdk.util.AnaUtils;

/**
 * The Class AnaBitRateCalculator.
 */
public class AnaBitRateCalculator {
	
	/* The average bit rate */
	private long averageBitRate;
	private long averageRTT;
	private long totalBitRate;
	private long totalRTT;
	private int sampleCount;
	
	/* The start time of the bit rate reading */
	private long windowStart;
	
	private static AnaBitRateCalculator instance;
	
	private AnaBitRateCalculator() {}
	
	/**
	 * Gets the single instance of AnaBitRateCalculator.
	 *
	 * @return single instance of AnaBitRateCalculator
	 */
	public static synchronized AnaBitRateCalculator getInstance() {
		if (instance == null) {
			instance = new AnaBitRateCalculator();
		}
		return instance;
	}
	
	/**
	 * Adds the bit rate.
	 *
	 * @param bitRate the bit rate
	 * @param rtt the RTT of the last request
	 */
	public synchronized void addBitRate(long bitRate, long rtt) {
		// The first sample after creation or clear() opens the window.
		if (sampleCount == 0) {
			windowStart = System.currentTimeMillis();
		}
		//get the current time in UTC
		long timeNow = AnaUtils.getCurrentUTCTimeInMillis();
		
		//if the past value is too old, reset the average
		if ((timeNow - windowStart) >= 60000L) {
			windowStart = System.currentTimeMillis();
			sampleCount = 1;
			this.totalBitRate = bitRate;
			this.totalRTT = rtt;
		} else {
			this.totalBitRate = this.totalBitRate + bitRate;
			this.totalRTT = this.totalRTT + rtt;
			sampleCount++;
		}
		
		//update the calculated average
		this.averageBitRate = this.totalBitRate / sampleCount;
		this.averageRTT = this.totalRTT / sampleCount;
	}
	
	/**
	 * Clear the results
	 */
	public synchronized void clear() {
		this.sampleCount = 0;
		this.totalBitRate = 0;
		this.averageBitRate = 0;
		this.averageRTT = 0;
		this.totalRTT = 0;
		this.windowStart = 0;
	}
	
	/**
	 * Gets the average bit rate.
	 *
	 * @return the current bit rate
	 */
	public synchronized long getAverageBitRate() {
		long bitRate = 0;
		// Reads taken 60 s or more after the window start return 0 instead of an old average;
		// after clear() windowStart is 0, so this also yields 0.
		if ((System.currentTimeMillis() - this.windowStart) < 60000L) {
			bitRate = this.averageBitRate;
		} 
		return bitRate;
	}
	
	/**
	 * Gets the average RTT.
	 *
	 * @return the current RTT
	 */
	public synchronized long getAverageRTT() {
		long rtt = 0;
		if ((System.currentTimeMillis() - this.windowStart) < 60000L) {
			rtt = this.averageRTT;
		}
		return rtt;
	}
}
