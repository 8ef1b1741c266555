package com.valravik.android.utils;

/**
 * Helper for {@link android.util.Log} with methods that can be disabled.
 */
public final class Log {

    public static final String TAG = "Pyze Android Agent";

    /**
     * Logging stays silent until setEnabled(true) is called, whatever the level.
     */
    private static boolean sEnabled = false;
    

    private Log() {}
    
    /** Returns whether other classes can use Log methods. */
    public static boolean isEnabled() {
        return sEnabled;
    }

    /** Controls whether other classes can use Log methods. */
    public static void setEnabled(boolean enabled) {
        Log.sEnabled = enabled;
    }

    /**
     * Levels run 1 to 4; the default of 1 lets only info and warning calls through, as those
     * ignore the level.
     */
    private static int sLogLevel =1;
    
    /**
     * An unrecognised or null name leaves the current level unchanged; matching ignores case.
     */
    public static void setLogLevel(String logLevel){
    	
    	if("PyzelogLevelMinimal".equalsIgnoreCase(logLevel)){
    		sLogLevel = 1;
    	} else if ("PyzelogLevelErrors".equalsIgnoreCase(logLevel)){
    		sLogLevel = 2;
    	}
    	else if ("PyzelogLevelWarnings".equalsIgnoreCase(logLevel)){
    		sLogLevel = 3;
    	}
    	else if ("PyzelogLevelAll".equalsIgnoreCase(logLevel)){
    		sLogLevel = 4;
    	}
    	
    }
    
    public static boolean isLoggingEnabled(){
    	return sEnabled;
    }
    
    /** Send a DEBUG log message */
    public static int d(String msg) {
    	// Debug output needs level 3 or above, a higher bar than error output.
    	return (sEnabled && sLogLevel >= 3)?android.util.Log.d(TAG, msg):0;
    }

    /** Send a DEBUG log message */
    public static int d(String tag, String msg) {
        return (sEnabled && sLogLevel >= 3)?android.util.Log.d(tag, msg):0;
    }

    /** Send a DEBUG log message and log the exception */
    public static int d(String msg, Throwable t) {
    	return (sEnabled && sLogLevel >= 3)? android.util.Log.d(TAG, msg, t):0;
    }

    /** Send a DEBUG log message and log the exception */
    public static int d(String tag, String msg, Throwable t) {
        return (sEnabled && sLogLevel >= 3)?android.util.Log.d(tag, msg, t):0;
    }

    /** Send an INFO log message */
    public static int i(String msg) {
        return sEnabled?android.util.Log.i(TAG, msg):0;
    }

    /** Send an INFO log message */
    public static int i(String tag, String msg) {
        return sEnabled?android.util.Log.i(tag, msg):0;
    }

    /** Send a INFO log message and log the exception */
    public static int i(String msg, Throwable t) {
        return sEnabled?android.util.Log.i(TAG, msg, t):0;
    }

    /** Send an INFO log message and log the exception */
    public static int i(String tag, String msg, Throwable t) {
        return sEnabled?android.util.Log.i(tag, msg, t):0;
    }

    /** Send a WARNING log message */
    public static int w(String msg) {
        return sEnabled?android.util.Log.w(TAG, msg):0;
    }

    /** Send a WARNING log message */
    public static int w(String tag, String msg) {
        return sEnabled?android.util.Log.w(tag, msg):0;
    }

    /** Send a WARNING log message and log the exception */
    public static int w(String msg, Throwable t) {
        return sEnabled?android.util.Log.w(TAG, msg, t):0;
    }

    /** Send a WARNING log message and log the exception */
    public static int w(String tag, String msg, Throwable t) {
        return sEnabled?android.util.Log.w(tag, msg, t):0;
    }

    /** Send an ERROR log message */
    public static int e(String msg) {
    // Error output needs level 2 or above, so at level 2 error messages print but debug messages
    // do not.
    return (sEnabled && sLogLevel >= 2)?android.util.Log.e(TAG, msg):0;
    }

    /** Send an ERROR log message */
    public static int e(String tag, String msg) {
    return (sEnabled && sLogLevel >= 2)?android.util.Log.e(tag, msg):0;
    }

    /** Send an ERROR log message and log the exception */
    public static int e(String msg, Throwable t) {
    	return (sEnabled && sLogLevel >= 2)?android.util.Log.e(TAG, msg, t):0;
    }

    /** Send an ERROR log message and log the exception */
    public static int e(String tag, String msg, Throwable t) {
    	return (sEnabled && sLogLevel >= 2)?android.util.Log.e(tag, msg, t):0;
    }

    
    public static String getCurrentLogLevel(){
    	
    	// Any level other than 1, 2 or 3 reports as PyzelogLevelAll.
    	return (sLogLevel == 1)?"PyzelogLevelMinimal":(sLogLevel == 2)?"PyzelogLevelErrors":
    		(sLogLevel == 3)?"PyzelogLevelWarnings":"PyzelogLevelAll";
    	
    }
}
