package com.akamai.android.sdk;

/**
 * <code>VocPolicyStatus</code> provides conditions to check the policies defined
 *
 * <pre>
 * public final class VocPolicyStatus {
 *    public static final int POLICY_OK = 0;
 *    public static final int POLICY_LOW_BATTERY = 1;
 *    public static final int POLICY_NO_WIFI = 2;
 *    public static final int POLICY_NOT_CHARGING = 3;
 *    public static final int POLICY_CACHE_FULL = 4;
 *    public static final int POLICY_NO_NETWORK = 5;
 * }
 * </pre>
 */
public final class VocPolicyStatus {

    /**
     * Device is permitted to download content
     */
    public static final int POLICY_OK = 0;

    /**
     * Device is in low battery state. Content download is restricted for low battery
     */
    public static final int POLICY_LOW_BATTERY = 1;

    /**
     * Device is not connected to Wi-Fi network. Content download is restricted when Wi-Fi is not available
     */
    public static final int POLICY_NO_WIFI = 2;

    /**
     * Device is not in charging state. Content download is restricted when device is not in charging state
     */
    public static final int POLICY_NOT_CHARGING = 3;

    /**
     * Cache is full. Content download is restricted as cache storage is full
     */
    public static final int POLICY_CACHE_FULL = 4;

    /**
     * Device is not connected to any network. Content download is restricted when there is no active network connection
     */
    public static final int POLICY_NO_NETWORK = 5;

    /**
     * Device is in Time-Of-Day restricted
     */
    public static final int POLICY_TOD_NOT_ALLOWED = 6;

    /**
    * Device policy not permitted to download
    */
    public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;

    /**
     * Permitted daily download limit reached
     */
    public static final int POLICY_DAY_LIMIT_REACHED = 8;

    /**
     * Download priority is not valid for cellular network
     */
    public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;

}
