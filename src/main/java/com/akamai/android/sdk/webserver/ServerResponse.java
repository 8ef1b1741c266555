/*
 * NanoHTTPD response subclass that also carries a header map and a content string, exposed through
 * read-only getters.
 */
package com.akamai.android.sdk.webserver;

import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Response that additionally carries headers and content.
 */
class ServerResponse extends NanoHTTPD.Response {
	private Map headers;
	private String content;
	
	public Map getHeaders() {
		return headers;
	}
	
	public String getContent() {
		return content;
	}
	
	/**
	 * Passes null for every object argument and 0 for the numeric one to the parent constructor.
	 */
	protected ServerResponse(){
		super(null, null, null, 0);
	}
}
