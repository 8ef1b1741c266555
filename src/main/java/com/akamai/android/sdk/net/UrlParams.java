package com.akamai.android.sdk.net;

import java.util.HashMap;
import java.util.Map;

/**
 * A map of parameters, starting with the page url.
 */
class UrlParams {

	/**
	 * Always holds s_url once constructed, unless the given url was null.
	 */
	private Map params = new HashMap();

	/**
	 * Create a UrlParams object that still needs parameters added to it.
	 */
	public UrlParams(String s_url) {
		putParam("s_url", s_url);
	}

	public Map getParams() {
		return params;
	}

	/**
	 * Add a parameter; null keys or values are ignored.
	 */
	public void putParam(String key, Object value) {
		if ((key != null) && (value != null)) {
			params.put(key, value);
		}
	}
}
