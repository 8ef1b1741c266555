/*
 * Keeps a short sliding window of integer bandwidth samples and reports their integer mean,
 * locking on the list for adds and reads.
 */
package com.akamai.android.amplite.hls;

import java.util.LinkedList;

public class BandwidthManager {
    
	private static final int DEFAULT_DOWNLOAD_MEASUREMENTS = 5;
	
	private LinkedList measurements = new LinkedList();
	
	public void addMeasurement (int bandwidth) {
		
		synchronized (measurements) {
			measurements.add (bandwidth);
			// Trimming happens after the add, so at most four samples remain: the fifth add drops
			// the first.
			if (measurements.size() >= DEFAULT_DOWNLOAD_MEASUREMENTS) {
				measurements.remove (0);
			}
		}
	}

	public int getEstimatedBandwidth () {
		
		int bandwidth = 0;
		synchronized (measurements) {
			for (int i = 0; i < measurements.size(); i++) {
				bandwidth += (int) measurements.get(i);
			}
			if (measurements.size() > 0) {
				bandwidth = bandwidth / measurements.size();
			}
		}
		return bandwidth;
	}

	public void reset() {
		
		synchronized (measurements) {
			measurements.clear();
		}
	}

}
