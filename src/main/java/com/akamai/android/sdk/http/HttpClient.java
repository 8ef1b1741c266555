/*
 * Builds and runs one blocking HTTP request per performRequest call and routes the outcome to an
 * AkaAsyncResponseHandler. Headers stored through setHeader or setUserAgent, plus an optional
 * socket factory and hostname verifier, apply to every connection this instance opens.
 * performRequest configures the connection and writes any POST body, then handleResponse reads the
 * input or error stream through readStream and picks onSuccess or onFailure. The connection is
 * always disconnected afterwards, whatever happened.
 */
package com.akamai.android.sdk.http;

import android.text.TextUtils;

import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public abstract class HttpClient {

	/**
	 * Header name to value; only setHeader fills it, so keys and values are never empty, and a
	 * repeated name replaces the earlier value.
	 */
	private Map headers = new ConcurrentHashMap();
	private SSLSocketFactory sslSocketFactory;
	private HostnameVerifier hostnameVerifier;

	void performRequest(String url, String method, RequestEntity requestEntity, AkaAsyncResponseHandler responseHandler) throws Exception {
		HttpURLConnection conn = null;

		try {
			URL u = new URL(url);
			conn = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);

			// Only the SDK's own connection types get the logging header set to false; plain
			// platform connections are left as they are.
			if (conn instanceof AkaSURLConnection || conn instanceof AkaURLConnection) {
				conn.setRequestProperty("x-akamai-log", "false");
			}
			
			// The socket factory and verifier apply only to HTTPS connections and only when set;
			// otherwise the connection keeps its defaults.
			if (conn instanceof HttpsURLConnection) {
				if (null != sslSocketFactory) {
					((HttpsURLConnection) conn).setSSLSocketFactory(sslSocketFactory);
				}

				if (null != hostnameVerifier) {
					((HttpsURLConnection) conn).setHostnameVerifier(hostnameVerifier);
				}
			}

			//setting connection read/connect 20 sec timeout
			conn.setReadTimeout(20000);
			conn.setConnectTimeout(20000);
			conn.setUseCaches(false);
			conn.setRequestMethod(method);
			// Shared headers must be set before the body is written, because request properties
			// can no longer change once the output stream is opened.
			Set<Map.Entry<String, String>> headerSet = headers.entrySet();
			for (Map.Entry<String, String> entry : headerSet) {
				conn.setRequestProperty(entry.getKey(), entry.getValue());
			}

			// Only POST sends a body; a POST with no entity or a null body still sets doOutput but
			// writes nothing.
			if (method.equals("POST")) {
				conn.setDoOutput(true);
				if (requestEntity != null) {
					String contentType = requestEntity.getContentType();
					if (!TextUtils.isEmpty(contentType)) {
						conn.setRequestProperty("Content-Type", contentType);
					}

					String contentEncoding = requestEntity.getContentEncoding();
					if (!TextUtils.isEmpty(contentEncoding)) {
						conn.setRequestProperty("Content-Encoding", contentEncoding);
					}

					byte[] body = requestEntity.getBody();
					if (body != null) {
						conn.setRequestProperty("Content-Length", Long.toString(body.length));

						// don't call conn.setChunkedStreamingMode(0); this will turn the POST request into Transfer-Encoding: chunked
						conn.setFixedLengthStreamingMode(body.length);

						OutputStream out = null;
						try {
							out = conn.getOutputStream();
							out.write(body);
						} finally {
							if (out != null) {
								out.close();
							}
						}
					}
				}
			}
			handleResponse(conn, responseHandler);
		} catch (Exception e) {
			// Any failure before or inside handleResponse reaches the handler as status 0 with no
			// headers or body; the exception propagates only when no handler was given.
			if (responseHandler != null) {

				responseHandler.onFailure(0, null, null, e);
			} else {
				throw e;
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the status and headers, then the body from the input stream for 2xx codes or the error
	 * stream otherwise; with a null handler no body is read. If a read fails partway, onFailure
	 * gets whatever was already fetched, e.g. status 200 with headers but a null body when reading
	 * the input stream throws.
	 */
	void handleResponse(HttpURLConnection conn, AkaAsyncResponseHandler responseHandler) {
		int statusCode = 0;
		Map responseHeaders = null;
		byte[] responseBody = null;
		try {
			statusCode = conn.getResponseCode();
			responseHeaders = conn.getHeaderFields();

			if (statusCode >= 200 && statusCode < 300) {
				if (responseHandler != null) {

					responseBody = readStream(conn.getInputStream());
					responseHandler.onSuccess(statusCode, responseHeaders, responseBody);
				}
			} else {
				if (responseHandler != null) {
					responseBody = readStream(conn.getErrorStream());
					responseHandler.onFailure(statusCode, responseHeaders, responseBody, null);
				}
			}
		} catch (Exception e) {
			if (responseHandler != null) {
				responseHandler.onFailure(statusCode, responseHeaders, responseBody, e);
			}
		}
	}

	/**
	 * Copies the stream into memory in 8192-byte chunks until end of stream and returns all bytes,
	 * closing the stream even when a read throws; a null stream ends in a NullPointerException,
	 * which handleResponse turns into onFailure.
	 */
	byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[8192];
			int read;
			while (true) {
				read = is.read(buffer, 0, buffer.length);
				if (read == -1) {
					break;
				}
				result.write(buffer, 0, read);
			}

			result.flush();
			result.close();
			return result.toByteArray();
		} finally {
			is.close();
		}
	}

	/**
	 * A null or empty name or value is ignored rather than clearing an existing header.
	 */
	public void setHeader(String headerName, String headerValue) {
		if (!TextUtils.isEmpty(headerName) && !TextUtils.isEmpty(headerValue)) {
			headers.put(headerName, headerValue);
		}
	}

	public void setUserAgent(String userAgent) {
		if (!TextUtils.isEmpty(userAgent)) {
			setHeader("User-Agent", userAgent);
		}
	}

	/**
	 * A null factory leaves later HTTPS connections on their default factory, since performRequest
	 * skips it.
	 */
	public void setSSLSocketFactory(SSLSocketFactory factory) {
		this.sslSocketFactory = factory;
	}

	/**
	 * A null verifier likewise leaves the connection's default hostname check in place.
	 */
	public void setHostNameVerifier(HostnameVerifier verifier) {
		this.hostnameVerifier = verifier;
	}
}
