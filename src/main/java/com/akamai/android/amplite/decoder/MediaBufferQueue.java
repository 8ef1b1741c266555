/*
 * A first-in, first-out queue of MediaBuffer objects guarded by one lock, so one thread can
 * dequeue while another enqueues.
 */
package com.akamai.android.amplite.decoder;

import android.util.Log;

import java.util.ArrayList;

class MediaBufferQueue {
    private String tag = "BufferManager";
    private final Object lock = new Object();
    private ArrayList buffers = new ArrayList();

    public MediaBufferQueue() {

    }

    public MediaBuffer dequeue() {
        synchronized (lock) {
            if (buffers.isEmpty()) {
                // An empty queue gives null rather than blocking.
                return null;
            }
            MediaBuffer buffer = (MediaBuffer) buffers.get(0);
            buffers.remove(0);
            return buffer;
        }
    }

    public void enqueue(MediaBuffer buffer) {
        synchronized (lock) {
            buffers.add(buffer);
        }
    }

    public ArrayList getBuffers() {
        synchronized (lock) {
            // Returns the list itself, not a copy, so it changes as buffers are queued and taken.
            return buffers;
        }
    }

    public int getCount() {
        synchronized (lock) {
            return buffers.size();
        }
    }

    public void clear() {
        synchronized (lock) {
            Log.d(tag, "BufferManager: Clearing buffers");
            buffers.clear();
        }
    }
}
