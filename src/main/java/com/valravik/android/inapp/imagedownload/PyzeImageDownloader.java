/*
 * Fetches an image URL on an AsyncTask, buffers the body, decodes it, and reports to the listener
 * on the main thread. The tag passed to download comes back with the bitmap, so one listener can
 * tell several downloads apart. A failure reaches onError as an ImageError, and progress is
 * reported only when it is asked for and the size is known.
 */
package com.valravik.android.inapp.imagedownload;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image off the main thread and hands the decoded bitmap, with the caller's tag, to
 * the listener on the main thread.
 */
public class PyzeImageDownloader {

    /**
     * All three callbacks run on the main thread, from onProgressUpdate and onPostExecute.
     */
    public interface OnImageLoaderListener {
        void onProgressChange(int percent);

        void onError(ImageError error);

        void onComplete(Bitmap bitmap, int tag);
    }

    /** Why an image could not be had. */
    public static class ImageError extends Exception {
        ImageError(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private final OnImageLoaderListener listener;

    public PyzeImageDownloader(OnImageLoaderListener listener) {
        this.listener = listener;
    }

    /**
     * @param displayProgress whether the listener hears the percentage received as it grows
     * @param tag             handed back with the bitmap
     */
    public void download(final String imageUrl, final boolean displayProgress, final int tag) {
        // Each call starts a new task on the default AsyncTask executor, which runs tasks one
        // after another on current platforms, so several downloads queue rather than overlap.
        new AsyncTask<Void, Integer, Bitmap>() {
            // Written on the worker thread and read in onPostExecute; AsyncTask makes the
            // background writes visible to onPostExecute.
            private ImageError error;

            @Override
            protected Bitmap doInBackground(Void... params) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(imageUrl).openConnection();
                    try {
                        // Returns -1 when the server sends no length, which turns off progress
                        // below.
                        int length = connection.getContentLength();
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, read);
                            if (displayProgress && length > 0) {
                                // For example, 8192 bytes received out of 16384 reports 50.
                                publishProgress(bytes.size() * 100 / length);
                            }
                        }
                        in.close();
                        // decodeByteArray returns null for bytes that are not an image; this is
                        // reported as an error rather than as an exception.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes.toByteArray(), 0, bytes.size());
                        if (bitmap == null) {
                            error = new ImageError("Not an image: " + imageUrl, null);
                        }
                        return bitmap;
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    // Errors from the URL, the connection and the read all end up here with the
                    // cause attached.
                    error = new ImageError("Image download failed: " + imageUrl, e);
                    return null;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... percent) {
                listener.onProgressChange(percent[0]);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                // A null bitmap always comes with error set, by one of the two paths above.
                if (bitmap != null) {
                    listener.onComplete(bitmap, tag);
                } else {
                    listener.onError(error);
                }
            }
        }.execute();
    }
}
