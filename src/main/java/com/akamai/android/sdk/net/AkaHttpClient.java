/*
 * Serves the Apache HttpClient interface by running each request over an AkaURLConnection instead
 * of the Apache stack. Each execute variant builds an absolute URL. prepareRequest then opens the
 * connection and copies the method, headers and any POST body, and readResponse turns the status,
 * headers and body stream into a BasicHttpResponse. The open connection lives in one field shared
 * by every call, so an instance handles one request at a time and a new request replaces the
 * previous connection. Variants taking a ResponseHandler close the connection after the handler
 * returns; the others leave it open for the caller.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class AkaHttpClient implements HttpClient {

    /**
     * Set by each prepareRequest call and used by readResponse and close; it stays null until the
     * first request.
     */
    private AkaURLConnection connection;

    /**
     * Call this after the entity of a returned response has been read, since that entity wraps
     * this connection's stream.
     */
    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }

    @Override
    public Object execute(HttpHost target, HttpRequest request, ResponseHandler responseHandler) throws IOException, ClientProtocolException {
        return execute(target, request, responseHandler, (HttpContext) null);
    }

    @Override
    public Object execute(HttpHost target, HttpRequest request, ResponseHandler responseHandler,
                          HttpContext context) throws IOException, ClientProtocolException {
        // Checked before any URL is built or connection opened, so a missing handler causes no
        // network traffic.
        if (responseHandler == null) {
            throw new IllegalArgumentException("Response handler must not be null.");
        }

        // The request's own URI is resolved against the host URI, so its path and query are kept.
        String targetUrl = new URL(new URL(target.toURI()), request.getRequestLine().getUri()).toString();
        prepareRequest(request, targetUrl);

        HttpResponse response = readResponse(request);
        try {
            return responseHandler.handleResponse(response);
        } finally {
            // Runs even when the handler throws, so the connection is disconnected on both the
            // normal and the exception path.
            close();
        }
    }

    @Override
    public Object execute(HttpUriRequest request, ResponseHandler responseHandler) throws IOException, ClientProtocolException {
        return execute(request, responseHandler, (HttpContext) null);
    }

    @Override
    public Object execute(HttpUriRequest request, ResponseHandler responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {

        if (responseHandler == null) {
            throw new IllegalArgumentException("Response handler must not be null.");
        }

        // Uses the request's URI as it is, with no host to resolve it against; the context
        // argument is ignored here as in every variant.
        String targetUrl = request.getURI().toString();
        prepareRequest(request, targetUrl);

        HttpResponse response = readResponse(request);
        try {
            return responseHandler.handleResponse(response);
        } finally {
            close();
        }
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException, ClientProtocolException {
        return execute(target, request, (HttpContext) null);
    }

    @Override
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        String targetUrl = new URL(new URL(target.toURI()), request.getRequestLine().getUri()).toString();
        prepareRequest(request, targetUrl);

        // Returns with the connection still open; the caller reads the entity and then calls
        // close().
        return readResponse(request);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException, ClientProtocolException {
        return execute(request, (HttpContext) null);
    }

    @Override
    public HttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException, ClientProtocolException {
        String targetUrl = request.getURI().toString();
        prepareRequest(request, targetUrl);

        return readResponse(request);
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public ClientConnectionManager getConnectionManager() {
        // Both legacy accessors return null, so callers cannot tune connections or parameters
        // through them.
        return null;
    }

    @SuppressWarnings("deprecation")
    @Deprecated
    @Override
    public HttpParams getParams() {
        return null;
    }

    protected void prepareRequest(HttpRequest request, String urlString) throws IOException {
        // The no-argument handler opens a plain AkaURLConnection, which the cast below relies on;
        // https URLs take this same path.
        URL url = new URL(null, urlString, new AkaURLStreamHandler());
        connection = (AkaURLConnection) url.openConnection();
        // Timeouts are fixed for every request at 15 s to connect and 20 s to read.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(20000);

        String requestType = request.getRequestLine().getMethod();
        if (requestType != null && !requestType.isEmpty()) {
            connection.setRequestMethod(requestType);
        } else {
            // Only the local copy becomes GET, for the POST check below; setRequestMethod is not
            // called in this case.
            requestType = "GET";
        }
        connection.setDoInput(true);

        Header[] headers = request.getAllHeaders();
        for (Header header : headers) {
            connection.setRequestProperty(header.getName(), header.getValue());
        }

        if (requestType.equalsIgnoreCase("post")) {
            if (request instanceof HttpPost && ((HttpPost) request).getEntity() != null) {
                HttpPost post = (HttpPost) request;
                HttpEntity httpEntity = post.getEntity();
                long contentLen = httpEntity.getContentLength();
                // A known length, e.g. 512, streams exactly 512 bytes with a matching
                // Content-Length header; -1 means the length is unknown and switches to 4096-byte
                // chunks.
                if (contentLen != -1) {
                    connection.setFixedLengthStreamingMode((int) contentLen);
                    connection.setRequestProperty("Content-Length", String.valueOf(contentLen));
                } else {
                    connection.setChunkedStreamingMode(4096);
                }
                connection.setDoOutput(true);
                // The body is written here, before readResponse asks for the status, so the
                // request is fully sent by the time the response is read.
                httpEntity.writeTo(connection.getOutputStream());
            }
        }
    }

    protected HttpResponse readResponse(HttpRequest request) throws IOException {
        int code = connection.getResponseCode();
        String statusMessage = connection.getResponseMessage();
        statusMessage = (statusMessage == null ? "" : statusMessage);
        connection.getContentType();
        int len = connection.getContentLength();

        InputStream is;
        // Statuses of 400 and above read the error stream, which may be null; a null stream leaves
        // the response without an entity.
        if (code >= 400) {
            is = connection.getErrorStream();
        } else {
            is = connection.getInputStream();
        }

        InputStreamEntity entity = null;
        Map<String, String> responseHeaders = connection.getResponseHeaders();
        Iterator<Map.Entry<String, String>> iter = responseHeaders.entrySet().iterator();
        // The map holds one value per header name, so the array gets exactly one header per name.
        Header[] headers = new Header[responseHeaders.size()];
        int c = 0;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            headers[c++] = new BasicHeader(entry.getKey(), entry.getValue());
        }

        // len is -1 when the server gave no length, and InputStreamEntity treats -1 as an unknown
        // length.
        entity = (is == null ? null : new InputStreamEntity(is, len));

        // The protocol version is copied from the request, not read from the server's status line.
        BasicHttpResponse resp = new BasicHttpResponse(request.getProtocolVersion(), code, statusMessage);
        resp.setEntity(entity);
        resp.setHeaders(headers);
        return resp;
    }
}
