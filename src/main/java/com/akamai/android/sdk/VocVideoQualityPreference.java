package com.akamai.android.sdk;

/**
 * Specifies the video quality to be preferred for the APP
 */
public enum VocVideoQualityPreference {

    /**
     * Sets a preference for low resolution video.
     */
    LOWRES,
    /**
     * Sets a preference for medium resolution video.
     */
    MEDRES,
    /**
     * Sets a preference for high resolution video.
     */
    HIGHRES
}
