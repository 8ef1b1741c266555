/*
 * Runs GET and POST requests off the caller's thread by queueing each one on a cached thread pool,
 * where the inherited performRequest applies the shared headers and TLS settings and reports the
 * outcome through the given handler.
 */
package com.akamai.android.sdk.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AkaAsyncHttpClient extends HttpClient {
	/**
	 * A cached pool reuses idle threads or starts new ones, so concurrent requests never wait for
	 * each other.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();

	public void get(final String url, final AkaAsyncResponseHandler responseHandler) {
		// The handler is required because performRequest reports failures only through a non-null
		// handler; without one it would rethrow into this empty catch.
		if (responseHandler == null) {
			throw new IllegalArgumentException("responseHandler = null");
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AkaAsyncHttpClient.super.performRequest(url, "GET", null, responseHandler);
				} catch (Exception e) {
				}
			}
		});
	}

	public void post(final String url, final RequestEntity entity, final AkaAsyncResponseHandler responseHandler) {
		if (responseHandler == null) {
			throw new IllegalArgumentException("responseHandler = null");
		}

		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					AkaAsyncHttpClient.super.performRequest(url, "POST", entity, responseHandler);
				} catch (Exception e) {
				}
			}
		});
	}
}
