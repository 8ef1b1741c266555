/*
 * Contract for handlers that report whether a URI can be served from a root directory and then
 * build the NanoHTTPD response for it.
 */
package com.akamai.android.sdk.webserver;

import java.io.File;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

interface RequestHandler {
	public boolean canServe(String uri, File root);
	public NanoHTTPD.Response serveFile(String uri,
            Map header,
            NanoHTTPD.IHTTPSession session,
            File rootDir,
            String nonce);
}
