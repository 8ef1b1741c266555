/*
 * Runs a loop that waits until nextReloadTime, reloads the active variant playlist through
 * SegmentsDownloader, and schedules the next reload from the result. The thread ends when the
 * playlist is complete and no current segment remains, when a reload fails, or when cancel sets
 * stopped. reloadPlaylist tries the download up to 40 times, 200 ms apart. Before each attempt it
 * carries out any primary/backup switch that requestSwitch has flagged, whether from this thread
 * or another. switchRequested and lastSwitchTime are only touched under this object's monitor.
 */
package com.akamai.android.amplite.hls;

import android.text.format.Time;
import android.util.Log;

import com.akamai.android.amplite.utils.FileUtils;
import com.akamai.android.amplite.utils.LogManager;

import java.util.HashMap;

/**
 * PlaylistReloadThread periodically reloads the active variant playlist. The next reload time is
 * derived from the duration reported by the loaded playlist.
 * 
 * If the playlist cannot be loaded, a primary/backup switch may be requested and executed by
 * this thread.
 */
class PlaylistReloadThread extends Thread {

    /**
     * Number of download attempts per reload; with the 200 ms pause after each failure, that is
     * about 8 seconds of sleeping before the reload gives up.
     */
    private final int maxRetries = 40;
    /**
     * Volatile because cancel sets it from another thread while run and reloadPlaylist poll it.
     */
    private volatile boolean stopped;
    /**
     * Set by requestSwitch and read-and-cleared in reloadPlaylist, both under this object's lock.
     */
    private boolean switchRequested = false;
    private HttpDownloader httpDownloader;
    private Time nextReloadTime = null;
    private SegmentsDownloader segmentsDownloader;
    /**
     * Counts reloads in a row where isNewPlaylist was false; it drives the growing reload delay
     * and is reset to 0 when a new playlist arrives.
     */
    private int consecutiveReloads = 0;
    /**
     * In seconds, since it is multiplied by 1000 before being added to a millisecond time.
     */
    private int targetDuration = 0;
    private long totalBytes = 0;
    private Time lastSwitchTime = null;

    public PlaylistReloadThread(SegmentsDownloader downloader) {
        segmentsDownloader = downloader;
        stopped = false;
        nextReloadTime = new Time();
        httpDownloader = new HttpDownloader();
    }

    /**
     * Returns true when the playlist was fetched and parsed, and sets nextReloadTime. On failure
     * it records an error code on the buffer processor, unless stopped, and returns false.
     */
    private boolean reloadPlaylist() {
        httpDownloader.setCookies(segmentsDownloader.getHeaders());

        int retries = 0;
        String url = null;
        byte[] data = null;
        boolean localFile = false;
        // download with retries
        while (retries < maxRetries && !stopped) {
            // On the 21st attempt (retries == 20), a last response of 404 requests a switch;
            // requestSwitch's 8 second window can still drop it.
            if (httpDownloader.getLastHttpResponseCode() == 404 && retries == 20) {
                LogManager.d("Android SDK HW - SegmentsDownloaderThread", "Primary/backup switch requested by playlist thread");
                requestSwitch();
            }

            boolean doSwitch;
            // Reading and clearing under the lock means each request is carried out once, even if
            // another thread calls requestSwitch at the same moment.
            synchronized (this) {
                doSwitch = switchRequested;
                switchRequested = false;
            }
            if (doSwitch) {
                LogManager.d("Android SDK HW - SegmentsDownloaderThread", "Primary/backup switch executed by playlist thread and ordered by segment thread");
                segmentsDownloader.switchPrimaryBackup();
            }
            // Read on every attempt because a switch just above may have changed the active URL.
            url = segmentsDownloader.getActiveUrl();

        	// Any URL not starting with "http" is read as a local file path.
        	localFile = url.startsWith("http") == false;
            if( localFile == false ) {
	            HashMap<String, String> billingParams = segmentsDownloader.getBufferProcessor().getBillingHeaders();
	            data = httpDownloader.loadFile(url, null, false, billingParams);
            }
            else {
            	data = FileUtils.readFileToByteArray(url);
            }
            // An empty body counts as a failure, the same as null.
            if (data != null && data.length != 0) {
                break;
            }
            retries++;
            LogManager.e("Android SDK HW - SegmentsDownloaderThread", "Failed to load variant playlist: "
                    + segmentsDownloader.getActiveUrl() + ". Number of retries: " + retries + ". Last HTTP code: " + httpDownloader.getLastHttpResponseCode());
            try {
                sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Reached after all attempts fail or after stop; no error code is set when stopped.
        if (data == null || data.length == 0) {
            if(!stopped)
                segmentsDownloader.getBufferProcessor().setLastErrorCode(0, httpDownloader.getLastHttpResponseCode());
            return false;
        }
        // Counted before parsing, so bytes of a playlist that fails to parse are still included.
        totalBytes += data.length;
        if (!(segmentsDownloader.loadPlaylist(url, new String (data)))) {
            LogManager.e("Android SDK HW - SegmentsDownloaderThread", "ReloadPlaylist: Failed to parse variant playlist");
            if(!stopped)
                segmentsDownloader.getBufferProcessor().setLastErrorCode(-1, segmentsDownloader.getPlaylistParser().getLastHTTPErrorCode());
            return false;
        }
        else{
            targetDuration = segmentsDownloader.getLastSegmentDuration();
            // Falls back to 10 seconds when no segment duration is known.
            if( targetDuration == 0 ) {
                targetDuration = 10;
            }
            // Unchanged playlist: the delay grows with each repeat and is then scaled by 2/3. For
            // a target of 6, the first repeat waits 6000*2/3 = 4000 ms, the second 9000*2/3 = 6000
            // ms, and later ones 18000*2/3 = 12000 ms.
            if(segmentsDownloader.isNewPlaylist() == false){
                long currentTime = (( consecutiveReloads == 0 ) ? (targetDuration*1000) :
                						(( consecutiveReloads == 1 ) ? (long)(targetDuration*1500) : ( targetDuration*3000 ) ));
                currentTime *= 2;
                currentTime /= 3;
                consecutiveReloads++;
                nextReloadTime.setToNow();
                // Sets the Time to now plus the delay in milliseconds.
                nextReloadTime.set(currentTime + nextReloadTime.toMillis(false));
            }
            else{
                // A new playlist resets the back-off, and the next reload comes after one full
                // target duration.
                consecutiveReloads = 0;
                long currentTime = targetDuration*1000;
                nextReloadTime.setToNow();
                nextReloadTime.set(currentTime + nextReloadTime.toMillis(false));
            }
        }
        return true;
    }

    /**
     * Sets stopped first so both loops exit. cancelDownload runs on a new thread, so cancel
     * returns without waiting for it.
     */
    public void cancel() {
        stopped = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                httpDownloader.cancelDownload();
            }
        }).start();
    }

    /**
     * Moves the next reload to now, so run's next check reloads at once.
     */
    public void updateTimestamp() {
        if(nextReloadTime == null)
        	return;
        nextReloadTime.setToNow();
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    /**
     * Accepts a request only if none was accepted before, or if more than 8000 ms have passed
     * since the last accepted one. Rejected requests leave lastSwitchTime unchanged.
     */
    public synchronized void requestSwitch() {
        Time currentTime = new Time();
        currentTime.setToNow();
        if (lastSwitchTime == null || (currentTime.toMillis(true) - lastSwitchTime.toMillis(true)) > 8 * 1000) {
            switchRequested = true;
            lastSwitchTime = currentTime;
        }
    }

    @Override
    public void run() {
        super.run();

        Log.i("Android SDK HW - SegmentsDownloaderThread",
                "Running Segment Downloader Thread: " + stopped);
        totalBytes = 0;
        try {
            while (!(stopped)) {
                if ((nextReloadTime != null)) {
                    Time currentTime = new Time();
                    currentTime.setToNow();
                    // Waits in 200 ms steps so a stop is noticed within one step.
                    if (Time.compare(currentTime, nextReloadTime) < 0) {
                        sleep(200);
                        continue;
                    }
                }

                // Once the playlist is complete there are no more reloads. The thread waits until
                // no current segment is left, then marks itself stopped and ends.
                if (segmentsDownloader.isPlaylistComplete()) {
                    while (segmentsDownloader.hasCurrentSegment() && !stopped) {
                        sleep(200);
                    }

                    if(!stopped) {
                        LogManager.d("Android SDK HW - SegmentsDownloaderThread", "Playlist is completed");
                        stopped = true;
                    }
                    else{
                    	LogManager.d("Android SDK HW - SegmentsDownloaderThread", "Thread 1: returning *");
                    }
                    return;
                }

                // A failed reload ends the thread; the error code was already recorded in
                // reloadPlaylist.
                if (!(reloadPlaylist())) {
                    LogManager.e("Android SDK HW - SegmentsDownloaderThread", "Failed to reload a playlist");
                    return;
                }
            }
            LogManager.d("Android SDK HW - SegmentsDownloaderThread", "Thread 1: returning");
        } catch (Exception e) {
            LogManager.e("Android SDK HW - SegmentsDownloaderThread", "Error in thread: " + e.getMessage());
            e.printStackTrace();
        }
    }
}
