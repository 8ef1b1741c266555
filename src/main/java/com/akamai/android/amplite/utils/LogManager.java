/*
 * Puts a single static switch in front of android.util.Log. Every call is dropped until
 * setLogEnabled(true), and the flag applies to the whole process. log and error pass through d and
 * e with a fixed tag, so they obey the same switch.
 */
package com.akamai.android.amplite.utils;

import android.util.Log;

public class LogManager {

	private static boolean enabled = false;
	
	public static void  setLogEnabled(boolean enable) {
		enabled = enable;
	}
	
	public static void d(String tag, String message) {
		if(enabled) 
			Log.d(tag, message);
	}
	
	public static void w(String tag, String message) {
		if(enabled) 
			Log.w(tag, message);
	}
	
	public static void e(String tag, String message) {
		if(enabled)
			Log.e(tag, message);
	}
	
	public static void error(String message) {
	    e("AndroidSDKv2", message);
	}

	public static void log(String message) {
		d("AndroidSDKv2", message);
	}
	
}
