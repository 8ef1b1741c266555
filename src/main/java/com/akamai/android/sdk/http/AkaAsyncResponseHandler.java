/*
 * Callbacks for one request: onSuccess on a 2xx status, onFailure on any other status or
 * exception.
 */
package com.akamai.android.sdk.http;

import java.util.Map;

public abstract class AkaAsyncResponseHandler {
	public abstract void onSuccess(int statusCode, Map headers, byte[] responseBody);

	public abstract void onFailure(int statusCode, Map headers, byte[] responseBody, Throwable e);
}
