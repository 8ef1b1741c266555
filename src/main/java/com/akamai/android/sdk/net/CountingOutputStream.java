/*
 * Passes every write through to a wrapped stream and keeps a running count of the bytes written.
 * With keepBytes true, getBufferedBytes copies the wrapped stream's contents, which needs that
 * stream to be a ByteArrayOutputStream.
 */
package com.akamai.android.sdk.net;

import android.support.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class CountingOutputStream extends OutputStream {
	private final OutputStream out;
    private long count = 0;
    private boolean keepBytes;

    public CountingOutputStream(OutputStream out, boolean keepBytes) {
		this.out = out;
        this.keepBytes = keepBytes;
    }

    public long getCount() {
        return count;
    }

    public byte[] getBufferedBytes() {
        // The cast throws ClassCastException when keepBytes is true but the wrapped stream is not
        // a ByteArrayOutputStream.
        return keepBytes ? ((ByteArrayOutputStream) out).toByteArray() : null;
    }

    @Override
	public void close() throws IOException {
		out.close();
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void write(int i) throws IOException {
		out.write(i);
		count++;
	}

	@Override
	public void write(@NonNull byte[] buffer) throws IOException {
		// Routes through the ranged write so each byte is counted once.
		write(buffer, 0, buffer.length);
	}

	@Override
	public void write(@NonNull byte[] buf, int offset, int count) throws IOException {
		out.write(buf, offset, count);
		// The parameter named count shadows the field, hence this.count.
		this.count += count;
	}

}
