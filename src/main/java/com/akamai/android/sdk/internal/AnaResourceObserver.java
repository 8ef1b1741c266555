/*
 * Watches one media file at a time and reports its feed item as consumed when the file is closed
 * after reading. startWatching stops any previous watcher, records the item and a start time, and
 * resets the reported flag. The FileObserver callback then refreshes the access time on each open
 * and calls markFeedConsumed on a read-only close.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.FileObserver;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

public class AnaResourceObserver {

    private static AnaResourceObserver instance = new AnaResourceObserver();

    private FileObserver fileObserver;
    private AnaFeedItem feedItem;
    private Context context;
    private long lastAccessTime;
    boolean reported = false;

    private AnaResourceObserver() {
    }

    /**
     * The reported flag limits the report to once per startWatching call, even if the file is
     * opened and closed repeatedly. A negative duration, or web content, counts as one second. The
     * value is multiplied into milliseconds, so a duration of 30 is sent as 30000.
     */
    private synchronized void markFeedConsumed() {
        if (!reported) {
            long playtime = feedItem.getDuration();
            if (playtime < 0 || feedItem.getScope() == VocScope.WEBCONTENT) {
                playtime = 1;
            }
            AnaFeedController.markAsRead(context, feedItem);
            AnaFeedController.updateFeedConsumptionStats(context, feedItem, lastAccessTime, playtime * 1000, 1);
            reported = true;
        }
    }

    public static AnaResourceObserver getInstance() {
        return instance;
    }

    public synchronized void startWatching(Context context, AnaFeedItem feedItem, String file) {
        if (fileObserver != null) {
            fileObserver.stopWatching();
            fileObserver = null;
        }
        this.context = context;
        this.feedItem = feedItem;
        lastAccessTime = AnaUtils.getCurrentUTCTimeInMillis();
        fileObserver = new FileObserver(file, FileObserver.OPEN | FileObserver.CLOSE_NOWRITE) {
            @Override
            public void onEvent(int event, String path) {

                if (event == OPEN) {
                    lastAccessTime = AnaUtils.getCurrentUTCTimeInMillis();
                } else if (event == CLOSE_NOWRITE) {
                    markFeedConsumed();
                }
            }
        };
        reported = false;
        fileObserver.startWatching();
    }
}
