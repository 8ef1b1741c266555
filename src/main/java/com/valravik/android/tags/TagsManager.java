package com.valravik.android.tags;

import android.os.AsyncTask;

import java.util.HashSet;

/**
 * This Class is used to get Tags using network manager from server.
 */
public class TagsManager {

    /**
     * Interface to request the tags on demand
     */
    public static interface OnRequestTagsListener {
        void onTagsRequested(HashSet<String> tags);
    }

    /**
     * Interface to download the tags when they have been loaded
     */
    public static interface OnTagsDownloadListener {
        void onTagsDownloaded(HashSet<String> tags);
    }

    /**
     * Class used to perform an async request to get the tags
     */
    public static class DownloadTagsAsyncTask extends AsyncTask<OnTagsDownloadListener, Void, HashSet<String>> {
        private OnTagsDownloadListener mListener;
        private String mPaid;
        private String mPaid2;
        private String mPak;

        /**
         * Constructor for the async task
         *
         * @param pak  The app key
         * @param paid The Pyze App Instance ID used for grouping
         */
        public DownloadTagsAsyncTask(String pak, String paid, String paid2) {
            mPaid = paid;
            mPaid2 = paid2;
            mPak = pak;
        }

        @Override
        protected HashSet<String> doInBackground(OnTagsDownloadListener... params) {
            // Only the first listener passed to execute is kept and notified.
            mListener = params[0];
            // Runs off the main thread; a null result means no network, a failed request or no
            // tags.
            return TagsNetworkManager.getTags(mPak, mPaid, mPaid2);
        }

        @Override
        protected void onPostExecute(HashSet<String> result) {
            super.onPostExecute(result);
            // Runs on the main thread and forwards a null result unchanged, so listeners must
            // allow for null.
            mListener.onTagsDownloaded(result);
        }

    }

    /**
     * Gets the tags for this Pyze App Key and App Instance Id combination
     * from server
     *
     * @param pak      The Pyze App Key
     * @param paid     The Pyze App Instance Id used for grouping
     * @param listener The callback to use to return the tags when they have been loaded
     */
    public static void getTags(final String pak, final String paid, final String paid2,
                               final OnTagsDownloadListener listener) {
        // Get tags async
        DownloadTagsAsyncTask task = new TagsManager.DownloadTagsAsyncTask(pak, paid, paid2);
        // Each call starts a new task; overlapping calls can finish in any order, and the last one
        // to finish wins.
        task.execute(listener);
    }
}
