package com.akamai.android.sdk;

/**
 * <code>VocNetworkQualityStatus</code> provides conditions to check the Network status
 * <p/>
 *
 * <pre>
 * public final class VocNetworkQualityStatus {
 *      public static final int EXCELLENT = 0;
 *      public static final int GOOD = 1;
 *      public static final int POOR = 2;
 * }
 * </pre>
 */
public final class VocNetworkQualityStatus {

    /**
     * -1 means no quality reading is available, outside the 0 to 2 status range.
     */
    public static final int NA = -1;
    
    /**
     * Network status is in excellent condition
     */
    public static final int EXCELLENT = 0;

    /**
     * Network status is in good condition
     */
    public static final int GOOD = 1;

    /**
     * Network status is in poor condition
     */
    public static final int POOR = 2;
}
