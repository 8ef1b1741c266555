package com.akamai.android.sdk.model;

/**
 * This is the enum which is used to represent the order in which feeds are to be downloaded.
 */
public enum VocDownloadOrder {
    /**
     * Order of downloading is based on the priority associated with the feed.
     */
    PRIORITY,
    /**
     * Order of downloading is based on the timestamp.
     */
    TIMESTAMP,
}
