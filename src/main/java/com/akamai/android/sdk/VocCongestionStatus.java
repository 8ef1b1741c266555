package com.akamai.android.sdk;

/**
 * Congestion Status
 *
 * <pre>
 * public final class VocCongestionStatus {
 *    public static final int NO_CONGESTION = 0;
 *    public static final int MEDIUM_CONGESTION = 1;
 *    public static final int CONGESTION = 2;
 * }
 * </pre>
 */
public final class VocCongestionStatus {
    
    /**
     * -1 signals that no congestion status is available; it sits outside the 0 to 2 range of real
     * statuses.
     */
    public static final int CONGESTION_NA = -1;

    /**
     * No congestion
     */
    public static final int NO_CONGESTION = 0;
    
    /**
     * Medium congestion sits between NO_CONGESTION and CONGESTION.
     */
    public static final int MEDIUM_CONGESTION = 1;

    /**
     * Congestion status
     */
    public static final int CONGESTION = 2;

}
