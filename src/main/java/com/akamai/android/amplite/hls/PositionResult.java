/*
 * Carries a position both as an integer within the DVR window and as a Date; these default to 0
 * and null until their setters run.
 */
package com.akamai.android.amplite.hls;

import java.util.Date;

/**
 * The Class PositionResult.
 */
public class PositionResult {
	private int positionInDVR = 0;
	private Date positionAsDate = null;
	
	public Date getPositionAsDate() {
		return positionAsDate;
	}
	
	public int getPositionInDVR() {
		return positionInDVR;
	}
	
	public void setPositionAsDate(Date date) {
		positionAsDate = date;
	}
	
	public void setPositionInDVR(int position) {
		positionInDVR = position;
	}
}
