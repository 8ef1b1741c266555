/*
 * Wraps a connection's response stream so reads pass through unchanged while it counts bytes and
 * tells the AkaURLConnection when the first byte arrives and when reading ends. On the first read
 * it decides whether to mark the source so the whole body can be replayed. If the body was marked
 * and read to end of stream, close() rewinds the source and hands it to a background task. That
 * task parses the response headers, feeds the bytes to the download manager and closes the source;
 * otherwise close() closes the source itself. Only reads call prepareMark, so bytes skipped before
 * the first read fall outside the mark.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.akamai.android.sdk.internal.AnaDownloadManager;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.IOException;
import java.io.InputStream;

class CachingInputStream extends InputStream {

	private InputStream source;
	private long bytesRead = 0;
    /**
     * True once the source has been marked for replay; close() clears it when it hands the source
     * off.
     */
    private boolean markedForCache = false;
	private boolean markSet = false;
	private AkaURLConnection connection;
    private boolean eofReached = false;
    /**
     * Makes onUserReadStart fire at most once, on the first read that returns data.
     */
    private boolean userReadStarted;
    /**
     * Makes onReadComplete fire at most once, whether end of stream or close() comes first.
     */
    private boolean closed;
    /**
     * Set once the background task owns the source, so a later close() leaves the source open for
     * that task.
     */
    private boolean handedOff;

	public CachingInputStream(InputStream source, AkaURLConnection connection) {
		this.source = source;
        this.connection = connection;
	}


    private void notifyUserReadStart() {
        if(!userReadStarted) {
            userReadStarted = true;
            if(connection !=null) {
                connection.onUserReadStart(AnaUtils.getCurrentUTCTimeInMillis());
            }
        }
     }

    // Set the buffer so we can cache the input stream.
    private void prepareMark() throws IOException {
		// Runs once per stream until close() clears markSet, so the cache decision is made before
		// any bytes are consumed.
		if (!markSet) {
			final int contentLength = connection.getContentLength();
            if (shouldMarkForCache(contentLength)) {
				markedForCache = true;
				// The limit is one past the body length so reading the whole body and then the -1
				// end probe keeps the mark valid; a 5000 byte body gives mark(5001).
				source.mark(contentLength + 1);
            }
            markSet = true;
        }
    }

    private boolean shouldMarkForCache(final int contentLength) {
		final String url = connection.mUrl_toString;
		final PageCache cache = connection.mAccelerator.getFeedManager();
		// Only bodies with a known length from 1 to 999,999 bytes qualify, which bounds what the
		// source must buffer; an unknown length of -1 is excluded.
		final boolean hasSize = contentLength > 0 && contentLength < 1000000;
        return hasSize && source.markSupported() &&
                cache.needsDownload(url) && connection.shouldForegroundCache();
    }


    private void downloadContent(final AkaResponseHeaderParser parser) throws IOException {
        String url = connection.mAccelerator.getFeedManager().getIdForUrl(connection.mUrl_toString);
        if (url != null) {
            Context c = connection.mAccelerator.getAppContext();
            AnaDownloadManager dlMgr = AnaDownloadManager.getInstance(c);
            dlMgr.downloadFromInputStream(source, url, parser);
        }
    }

    private void notifyReadComplete() {
        if (!closed) {
            closed = true;
            if (connection != null) connection.onReadComplete(bytesRead);
        }
    }

	@Override
	public int available() throws IOException {
		return source.available();
	}


	@Override
	public void close() throws IOException {
        notifyReadComplete();

		markSet = false;
        // Only a marked body read to end of stream can be replayed in full; reset() rewinds it to
        // byte 0 for the download manager.
        if (markedForCache && eofReached) {
            source.reset();
            markedForCache = false;
            handedOff = true;
			AnaDownloadManager.getInstance(connection.mAccelerator.getAppContext())
					   .getForegroundCacheHandler().submit(new Runnable() {
				@Override
				public void run() {
					try {
						final AkaResponseHeaderParser parser = new AkaResponseHeaderParser(connection.getResponseHeaders());
						if (parser.canDownload()) {
							downloadContent(parser);
						}
						// The source is closed here and again in finally, so it is released even
						// when the headers forbid a download or the download throws.
						source.close();
					} catch (IOException e) {
						Log.e("AkaInputStream", "InputStream read by the user, Unable to download content after " + e);
					} finally {
						if (source != null)
							try {
								source.close();
							} catch (Exception ignore) {}
					}
				}
			});
        } else if (!handedOff) {
            source.close();
        }
	}

	@Override
	public void mark(int readlimit) {
		source.mark(readlimit);
	}

	@Override
	public boolean markSupported() {
		return source.markSupported();
	}


	@Override
	public int read() throws IOException {
		prepareMark();
		final int read = source.read();
        // -1 records end of stream, which close() needs before it hands the source off.
        if(read == -1) {
            eofReached = true;
            notifyReadComplete();
        } else {
            bytesRead++;
            notifyUserReadStart();
        }
		return read;
	}

	@Override
	public int read(@NonNull byte[] buffer) throws IOException {
		// Delegates so whole-array reads share the counting and callbacks of the ranged read.
		return read(buffer, 0, buffer.length);
	}


    @Override
	public int read(@NonNull byte[] buffer, int byteOffset, int byteCount) throws IOException {
		prepareMark();
		final int bytes_read =  source.read(buffer, byteOffset, byteCount);
         if (bytes_read == -1) {
             eofReached = true;
             notifyReadComplete();
         } else {
             bytesRead += bytes_read;
             notifyUserReadStart();
         }

		return bytes_read;
	}

	@Override
	public synchronized void reset() throws IOException {
		source.reset();
	}

	@Override
	public long skip(long byteCount) throws IOException {
		return source.skip(byteCount);
	}

}
