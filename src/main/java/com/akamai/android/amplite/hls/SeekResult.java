package com.akamai.android.amplite.hls;

/**
 * The Class SeekResult.
 */
public class SeekResult {
	
	/** The segment url. */
	public String SegmentUrl;
	
	/** The offset. */
	public int Offset;

	public int ignoredSegments;
}
