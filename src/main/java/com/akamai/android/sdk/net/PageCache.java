package com.akamai.android.sdk.net;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.akamai.android.sdk.db.AnaProviderContract;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Keeps three views of the feeds table in step: id to url, url to id and the set of urls whose
 * resource is ready; every change to them happens under this object's lock.
 */
class PageCache {

	private HashMap urlsById = new HashMap(100);
    // used in isReady
	private HashSet readyUrls = new HashSet(100);
    // used by needsDownload and addFeed(...)
    private HashMap idsByUrl = new HashMap(100);

	/**
	 * Stays false until loadFeeds finishes, and while false isReady reports every url as ready.
	 */
	private boolean loaded;

    /**
     * Load the feed information from the  database into memory.
     *
     * @param context
     */
    public void loadFeeds(Context context) {
        ContentResolver cr = context.getContentResolver();
        // Columns are read by position, so the order _id, url, resourceready must match the
        // getString and getInt indexes below.
        Cursor c = cr.query(
            AnaProviderContract.CONTENT_URI_FEEDS,
            new String[] {
                "_id",
                "url",
                "resourceready" },
                null, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String id = c.getString(0);
                    String url = c.getString(1);
                    int dlReady = c.getInt(2);
                    // The lock is taken per row, so other threads can see a partly loaded cache
                    // before loaded becomes true.
                    synchronized (this) {
                        urlsById.put(id, url);
						idsByUrl.put(url, id);
                        // Only a stored value of exactly 1 counts as ready; any other value leaves
                        // the url out of readyUrls.
                        if (dlReady == 1) readyUrls.add(url);
                    }
                    c.moveToNext();
                }
            }
            c.close();
        }
        synchronized (this) {
            loaded = true;
        }
    }

	/**
	 * Clears the cache.
	 */
	public void clearAll() {
		synchronized (this) {
			this.urlsById.clear();
			this.readyUrls.clear();
			this.idsByUrl.clear();
		}
	}

    /**
     * Remove a feed from the cache.
     *
     * @param id feed to be removed.
     */
    public void removeFeed(String id) {
        synchronized (this) {
            // Unknown ids are ignored, and the url is needed to clear the other two maps.
            String url = (String) urlsById.get(id);
            if (url != null) {
                urlsById.remove(id);
                idsByUrl.remove(url);
                readyUrls.remove(url);
            }
        }
    }

    /**
     * Add a feed to the cache.
     *
     * @param id feed to be added.
     * @param url ulr of the resource to be added.
     */
    public void addFeed(String id, String url) {
        synchronized (this) {
            urlsById.put(id, url);
            // Re-adding a url under a new id leaves the old id in urlsById, still pointing at that
            // url.
            idsByUrl.put(url, id);
        }
    }

    /**
      * Set whether the resource of a feed is ready.
      *
      * @param id feed to be updated.
      * @param ready boolean for the resourceready field in the database.
      */
    public void setReady(String id, boolean ready) {
        synchronized (this) {
            // Ready state is keyed by url, so an id that was never added has no effect.
            String url = (String) urlsById.get(id);
            if (url != null) {
                if (ready) readyUrls.add(url);
                else readyUrls.remove(url);
            }
        }
    }

    /**
      * Checks to see if an already accelerated page is ready to be used.
      *
      * @param url url to be checked.
      */
    protected boolean isReady(String url) {
        synchronized (this) {
            // Everything counts as ready until the cache has been loaded.
            return (!loaded) || readyUrls.contains(url);
        }
    }

    /**
     * Return true if the passed url is being tracked but hasn't been downloaded yet.
     *
     * @param url url to be checked.
     */
    public boolean needsDownload(String url) {
    	// Reads idsByUrl under the lock; before loading, isReady is true, so nothing needs a
    	// download yet.
    	synchronized (this) {
    		return idsByUrl.containsKey(url) && !isReady(url);
    	}
    }

	/**
	 * Translate the url parameter to the corresponding feed id, if possible.
	 *
	 * @param url the URL for which to find the ID
	 * @return null or value
	 */
	public String getIdForUrl(String url) {
		synchronized (this) {
			return (String) idsByUrl.get(url);
		}
	}

}
