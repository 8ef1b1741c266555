/*
 * Holds a segment path and an integer offset as public fields.
 */
package com.akamai.android.amplite.hls;

/**
 * The Class PlayingSegmentInfo.
 */
public class PlayingSegmentInfo {
	public String path;
	public int offset;
	
	public PlayingSegmentInfo() {		
	}
}
