package com.akamai.android.sdk.model;

/**
 * Model object that represents the download status of the feed.
 */
public class AnaFeedDownloadStatus {
    /**
     * All three values start at zero until set; no relation between them is enforced here.
     */
    private long bytesDownloaded;
    private long bytesRemaining;
    /**
     * The unit of the ETA is not fixed by this class; it stores whatever the setter receives.
     */
    private long eta;

    /**
     * Returns the bytes downloaded of the respective feed item.
     * @return bytes downloaded
     */
    public long getBytesDownloaded() {
        return bytesDownloaded;
    }

    /**
     * Returns the bytes remaining till the download of the feed item is completed
     * @return bytes remaining
     */
    public long getBytesRemaining() {
        return bytesRemaining;
    }

    /**
     * Returns the ETA time for the completion of the download
     * @return eta eta time
     */
    public long getEta() {
        return eta;
    }

    /**
     * Sets new bytes downloaded
     * @param bytesDownloaded new bytes downloaded
     */
    public void setBytesDownloaded(long bytesDownloaded) {
        this.bytesDownloaded = bytesDownloaded;
    }

    /**
     * Sets new bytes remaining
     * @param bytesRemaining new bytes remaining
     */
    public void setBytesRemaining(long bytesRemaining) {
        this.bytesRemaining = bytesRemaining;
    }

    /**
     * Sets new ETA time
     * @param eta new ETA time
     */
    public void setEta(long eta) {
        this.eta = eta;
    }
}
