package com.akamai.android.sdk.webserver;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * HTTP server for the media folder: each file under the root is served at its
 * relative path, anything else is a 404.
 */
class WebServer extends NanoHTTPD implements RequestHandler {

	private static final String TAG = "WebServer";

	private final File rootDir;
	private final boolean quiet;

	/**
	 * @param host the address to bind; null binds the loopback address, where
	 *             the media URLs (http://localhost:port/file) point
	 */
	WebServer(String host, int port, File wwwroot, boolean quiet) {
		super(host != null ? host : "127.0.0.1", port);
		this.rootDir = wwwroot;
		this.quiet = quiet;
	}

	@Override
	public Response serve(IHTTPSession session) {
		String uri = session.getUri();
		if (!quiet)
			Log.d(TAG, session.getMethod() + " " + uri);
		if (canServe(uri, rootDir))
			return serveFile(uri, session.getHeaders(), session, rootDir, null);
		return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
	}

	@Override
	public boolean canServe(String uri, File root) {
		return !uri.contains("..") && new File(root, uri).isFile();
	}

	@Override
	public Response serveFile(String uri, Map header, IHTTPSession session, File rootDir, String nonce) {
		ServerResponse response = new ServerResponse();
		try {
			response.setData(new FileInputStream(new File(rootDir, uri)));
		} catch (IOException e) {
			return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.toString());
		}
		response.setStatus(Response.Status.OK);
		response.setMimeType(getMimeTypeForFile(uri));
		// the response was made without a length, so the file is sent in chunks
		response.setChunkedTransfer(true);
		return response;
	}
}
