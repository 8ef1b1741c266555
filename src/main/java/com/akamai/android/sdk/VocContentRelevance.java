package com.akamai.android.sdk;

/**
 * Enumeration object that describes the content download preferences.
 */
public enum VocContentRelevance {

    /**
     * HIGHLYFOCUSED downloads with respect to your interest categories.
     */
    HIGHLYFOCUSED,
    /**
     * Balanced selection of content.
     */
    BALANCED,
    /**
     * Provides broad selection of content categories.
     */
    BROADSELECTION;
}
