/*
 * Bitrate limits: the default is 1024 * 1024 = 1,048,576 and the maximum is 8,000,000.
 */
package com.akamai.android.amplite.utils;

public class MediaConstants {

	public final static int DEFAULT_VIDEO_BIT_RATE = 1024 * 1024;  
	public final static int MAX_BIT_RATE = 8000 * 1000;  

}
