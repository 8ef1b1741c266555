package com.akamai.android.sdk;

/**
 * Enumeration object that describes the network download preferences
 *
 */
public enum VocNetworkPreference {

    /**
     * Network preference is Wi-Fi
     */
    WIFI,
    /**
     * Network preference is cellular
     */
    CELLULAR,
    /**
     * Network preference is both Wi-Fi and cellular network.
     */
    WIFICELLULAR,
    /**
     * Network preference is both Wi-Fi and 3G cellular network.
     */
    WIFI3G,
    /**
     * Network preference is to not download
     */
    NODOWNLOAD;
}
