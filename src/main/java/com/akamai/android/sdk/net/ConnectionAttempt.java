package com.akamai.android.sdk.net;

import android.text.TextUtils;

import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Runs one connection attempt for a request: tries configured addresses first, then DNS results,
 * skipping any IP already tried by another attempt on the same request, and always reports back
 * through onConnect.
 */
class ConnectionAttempt implements Runnable {

    /**
     * Hostname verifiers by host name, shared among connection attempts. Each one checks the
     * certificate against the original host name, since the connection itself is made to an IP.
     */
    protected static final ConcurrentHashMap<String, HostnameVerifier> hostnameVerifiers =
            new ConcurrentHashMap<String, HostnameVerifier>(50);

    private final AkaURLConnection request;
    private final int multiPath;
    private URLConnection connection;

    private boolean stopped;
    private String connectedIp;
    private IOException error;

    private boolean aborted;

    private boolean failed = false;
    protected final int index;

    protected final String host;

    private int bytesRead = 0;
    private long lastReadTime = 0;

    ConnectionAttempt(AkaURLConnection request, int index, String host, int multiPath) {
        this.request = request;
        this.index = index;
        this.host = host;
        this.multiPath = multiPath;
    }

    /**
     * Connects to a URL with an IP and Host field
     *
     * @param connectUsingHttps Flag to indicate the protocol for the connection to use
     * @param addr              IP address to connect to
     * @param host              hostname used for both the Host header and certificate verification
     *                          during an HTTPS connection
     * @throws IOException
     */
    private void connectTo(boolean connectUsingHttps, String addr, String host) throws IOException {
        // Must handle the IPv6 case, where an extra pair of brackets [] are needed
        if (addr.contains(":")) {
            addr = "[" + addr + "]";
        }

        String urlString = request.mUrl_toString;
        // Replaces only the first occurrence of the host, which is expected to be the authority
        // part of the URL; the Host header below keeps the original name for the server.
        urlString = urlString.replaceFirst(host, addr);

        connection = NetUtils.toUrl(urlString, connectUsingHttps).openConnection(Proxy.NO_PROXY);
        connection.setRequestProperty("Host", host);

        // Verify the certificate against the original host name rather than the IP
        if (connectUsingHttps) {
            // Get a reference to an existing hostname verifier
            final String forHost = host;

            // Verifiers are cached per host so concurrent attempts for the same host reuse one
            // instance; a race may create two, and the later put simply wins.
            HostnameVerifier hv = hostnameVerifiers.get(forHost);
            if (hv == null) {
                // No existing hostname verifier, create a new one by
                // accessing the platform's default implementation.
                hv = new HostnameVerifier() {
                    @Override
                    public boolean verify(String s, SSLSession sslSession) {
                        // The default verifier is fetched at verify time, so a later change to the
                        // platform default is picked up.
                        final HostnameVerifier defaultHV = HttpsURLConnection.getDefaultHostnameVerifier();
                        String hostname = forHost;
                        return defaultHV.verify(hostname, sslSession);
                    }
                };

                // Store new hostname verifier in the map
                hostnameVerifiers.put(host, hv);
            }

            ((HttpsURLConnection) connection).setHostnameVerifier(hv);
        }

        // Tells the server which path this attempt is; run() checks this value against a 204 abort
        // reply.
        connection.setRequestProperty("Akamai-Multi-Path", Integer.toString(this.multiPath));

        // Apply the timeout settings
        if (request.mConnectTimeout != -1)
            connection.setConnectTimeout(request.mConnectTimeout);
        if (request.mReadTimeout != -1)
            connection.setReadTimeout(request.mReadTimeout);

        // Apply the customizable request settings
        if (request.getDoInput()) {
            connection.setDoInput(true);
        }
        if (request.getDoOutput()) {
            connection.setDoOutput(true);
        }
        // A non-negative fixed length takes priority over chunked mode; the two streaming modes
        // are never set together.
        if (request.mFixedContentLength >= 0) {
            ((HttpURLConnection) connection).setFixedLengthStreamingMode(request.mFixedContentLength);
        } else if (request.mChunkLength > 0) {
            ((HttpURLConnection) connection).setChunkedStreamingMode(request.mChunkLength);
        }
        ((HttpURLConnection) connection).setRequestMethod(request.mRequestMethod);
        // Custom headers are applied last, so they can override Host or Akamai-Multi-Path set
        // above.
        if (request.mRequestHeaders != null && request.mRequestHeaders.size() > 0) {
            Iterator<Map.Entry<String,String>> iReqProp = request.mRequestHeaders.entrySet().iterator();
            while (iReqProp.hasNext()) {
                Map.Entry<String,String> headerPair = iReqProp.next();
                connection.setRequestProperty(headerPair.getKey(), headerPair.getValue());
            }
        }

        // If we're sending something over the connection, take care of it
        if (request.mRequestMethod.equals("POST") && request.mPostData != null) {
            OutputStream os = connection.getOutputStream();
            os.write(request.mPostData);
            os.flush();
            os.close();
        }
    }

    /**
     * Reads and discards the body until at least bytesToRead bytes have arrived or the stream
     * ends, recording progress for the caller. Errors end the read silently.
     */
    protected void readBody(int bytesToRead) {
        InputStream is = null;
        try {
            boolean firstByteRead = true;
            is = new BufferedInputStream(connection.getInputStream());

            int total = 0;
            byte bytes[] = new byte[2048];
            do {
                int read = is.read(bytes);
                if (read == -1)
                    break;
                if (firstByteRead) {
                    firstByteRead = false;
                    // Time of the first byte received, not of the last read despite the field
                    // name.
                    lastReadTime = AnaUtils.getCurrentUTCTimeInMillis();
                }
                total += read;
                bytesRead = total;
            } while (total < bytesToRead);

        } catch (Exception ignore) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {}
            }
        }
    }

    protected void setStopped(boolean v) {
        stopped = v;
    }

    protected boolean isStopped() {
        return stopped;
    }

    protected boolean isAborted() {
        return aborted;
    }

    protected int getMultiPath() {
        return multiPath;
    }

    protected IOException getError() {
        return error;
    }

    protected URLConnection getConnection() {
        return connection;
    }

    protected boolean isFailed() {
        return failed;
    }

    protected String getConnectedIp() {
        return connectedIp;
    }

    protected int getBytesRead() {
        return bytesRead;
    }

    protected long getLastReadTime() { return lastReadTime; }

    /**
     * Any failure while disconnecting is swallowed.
     */
    protected void disconnect() {
        if (connection != null) {
            try {
                ((HttpURLConnection) connection).disconnect();
            } catch(Exception ignored) { }
        }
    }

    protected int getContentLength() {
        int contentLength = 0;
        try {
            // Returns 0 when the connection is unset or the call throws; the connection itself may
            // also report -1 for an unknown length.
            contentLength = connection.getContentLength();
        } catch (Exception ignored) {}
        return contentLength;
    }

    @Override
    public void run() {
        try {
            // The original host is used for DNS, URL rewriting, the Host header and certificate
            // checks.
            String originalHost = request.getURL().getHost();

            DnsResolver resolver = new DnsResolver(this, originalHost);
            resolver.resolve();

            // Perform two rounds of connection attempts: first with the configured addresses,
            // then with those returned from DNS.
            for (int i = 0; i < 2; i++) {
                List<String> addrList;
                if (i == 0) {
                    // First round, select IPs from the configured ones
                    addrList = resolver.getAddresses();
                } else {
                    // wait for DNS results
                    addrList = resolver.awaitResults();
                    // No DNS results at all means the attempt fails without trying anything.
                    if (addrList.isEmpty()) {
                        failed = true;
                        return;
                    }
                }
                Iterator<String> ipIterator = addrList.iterator();
                String addr = "";

                while (ipIterator.hasNext()) {
                    String candidate = ipIterator.next();
                    addr = "";

                    // mIPTested is shared by all attempts on this request; the lock keeps two
                    // attempts from picking the same IP.
                    synchronized (request) {
                        if (!request.mIPTested.contains(candidate)) {
                            // not yet tried, mark it as tested and try with it.
                            request.mIPTested.add(candidate);
                            // addr is reset per candidate, so an already-tested candidate is
                            // skipped rather than repeating an earlier IP.
                            addr = candidate;
                        }
                    }

                    if (TextUtils.isEmpty(addr)) {
                        // An empty pick moves on to the next candidate; in the DNS round it also
                        // marks the attempt failed unless a later candidate connects.
                        if (i == 1) {
                            failed = true;
                            continue;
                        }
                    } else {
                        try {
                            connectTo(request.mIsSecureRequest, addr, originalHost);

                            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
                            int responseCode = ((HttpURLConnection) connection).getResponseCode();

                            connectedIp = addr;
                            error = null;
                            failed = false;

                            // Only on path 2 may a 204 carrying "abort" in Akamai-Multi-Path mark
                            // the attempt aborted and failed.
                            if (multiPath == 2 && responseCode == 204) {
                                String attr = connection.getHeaderField("Akamai-Multi-Path");
                                if (attr != null && attr.toLowerCase().contains("abort")) {
                                    aborted = true;
                                    failed = true;
                                }
                            }
                            // Any response code, including errors, counts as a connection; only
                            // IOException moves on to the next IP.
                            return;
                        } catch (IOException ex) {
                            error = ex;
                            failed = true;
                            disconnect();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            error = ex;
            failed = true;
        } finally {
            // Runs on every exit, including failure and abort, so the request always learns the
            // outcome.
            request.onConnect(this);
        }
    }
}
