package com.akamai.android.sdk;

/**
 * <code>VocScope</code> is the scope for Media Optimizer as set in the control center.
 *
 */
public enum VocScope {

    /**
     * Scope is video
     */
    VIDEO,
    /**
     * Scope is audio
     */
    AUDIO,
    /**
     * Scope is web content
     */
    WEBCONTENT;
}
