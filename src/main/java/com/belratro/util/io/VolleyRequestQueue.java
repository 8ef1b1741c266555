/*
 * Lazily created process-wide holder for a single Volley RequestQueue and an ImageLoader that
 * shares it. Callers get the instance through getInstance, enqueue requests on it, and can cancel
 * everything pending at once. The loader's memory cache is kept inside the instance and lasts as
 * long as the instance.
 */
package com.belratro.util.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The app's one request queue, with an image loader that keeps recent images in memory.
 */
public class VolleyRequestQueue {
    private static VolleyRequestQueue sInstance;
    private final RequestQueue mRequestQueue;
    private final ImageLoader mImageLoader;

    private VolleyRequestQueue(Context context) {
        // The application context is used so that the long-lived singleton never holds on to the
        // activity that created it.
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // sizeOf is not overridden, so the limit counts entries: at most 20 bitmaps, whatever
            // their size.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });
    }

    /**
     * synchronized lets concurrent first calls create only one instance; the context argument
     * matters only on the first call.
     */
    public static synchronized VolleyRequestQueue getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VolleyRequestQueue(context);
        }
        return sInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    /**
     * Cancels every pending request, video downloads included.
     */
    public void clearQueue() {
        // Every request matches the filter, so image loads and byte downloads are cancelled as
        // well, and Volley delivers no response for a cancelled request.
        mRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }
}
