package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.internal.AnaBitRateCalculator;
import com.akamai.android.sdk.internal.AnaFeedController;
import com.akamai.android.sdk.internal.VocPolicyController;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.model.VocFeedPolicy;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Handles a request to an URL. The connection can get content either from
 * the cache or the network. If the network is required the connection has
 * access to the multipath handler, http stats and feed info to improve the
 * content delivery.
 */
public class AkaURLConnection extends HttpURLConnection {

    /**
     * Case-sensitive whitelist checked by setRequestMethod; any other name throws
     * ProtocolException.
     */
    private static final String[] ALLOWED_METHODS = new String[]{
            "OPTIONS", "GET", "HEAD", "POST", "PUT", "DELETE", "TRACE"
    };

    /**
     * Process-wide benchmark counters, changed only by recordNetworkStats while debug logging is
     * on, and zeroed by resetDebugLog.
     */
    public static int NETWORK_REQUESTS = 0;
    public static int CACHED_REQUESTS = 0;
    public static long NETWORK_DOWNLOAD_SZ = 0;
    public static long CACHED_DOWNLOAD_SZ = 0;
    public static long NETWORK_LOAD_TIME = 0;
    public static long CACHED_LOAD_TIME = 0;

    /**
     * Held by recordNetworkStats while it updates the counters, since stats tasks may run on
     * several threads.
     */
    private static final Object STATS_LOCK = new Object();

    /**
     * Volatile so stats tasks on other threads see the toggle; it starts false, so the counters
     * stay zero until resetDebugLog is called.
     */
    private static volatile boolean debugLogEnabled = false;

    // 0: served from cache, 1: network (http), 2: network (https),
    // 3: stale cache entry that needs revalidation
    private int cacheState;
    /**
     * Platform connection actually used; replaced by each connectToIp call and by the winning
     * attempt after a race, and left null when the response comes from a cached file.
     */
    private URLConnection connection;
    /**
     * Cached resource matching the URL; null when caching is off, the URL is not cached and ready,
     * or the offline policy forbids showing it.
     */
    private AnaFeedItem feedItem;

    /**
     * True for cache-fill requests, set by the constructor or an x-user-type property; it bypasses
     * the cache and multipath, skips debug counters and tags stats as CACHE_FILL.
     */
    private boolean isCacheFill;
    private boolean noCache;
    private boolean shouldForegroundCacheFlag;
    /**
     * UTC time the request was sent or the cached file was found; base for duration and time to
     * first byte, and 0 makes those deltas stay 0.
     */
    private long requestTimeStamp;

    /**
     * File served in cache state 0, together with the headers and length built for it in
     * connect().
     */
    private String cacheFilePath;
    private Map cachedHeaders;
    private long cachedContentLength;
    private boolean multiPathStarted;
    /**
     * First connection failure; connect() rethrows it on every later call, and onConnect clears it
     * when an attempt wins.
     */
    private IOException connectError;
    protected HashSet mIPTested;
    /**
     * Analytics record keyed by the URL without its query, filled by logHttpStats.
     */
    private UrlParams httpStats;
    /**
     * Cleared when the log header is sent with any value other than true; it stops bit-rate
     * sampling and analytics rows but not debug counters.
     */
    private boolean logEnabled = true;

    // The accelerator instance
    protected VocAccelerator mAccelerator;
    protected HostnameVerifier mHostnameVerifier;
    protected SSLSocketFactory mSSLSocketFactory;

    /**
     * Headers sent on every underlying connection; seeded with the referrer header, and
     * conditional headers are added and removed during revalidation.
     */
    protected Map mRequestHeaders;
    /**
     * Body for POST, taken from the buffered requestBody when connectInternal runs.
     */
    protected byte[] mPostData;
    protected String mRequestMethod = "GET";
    /**
     * -1 means not set; setters keep fixed-length and chunked modes mutually exclusive.
     */
    protected int mReadTimeout = -1;
    protected int mConnectTimeout = -1;
    protected int mFixedContentLength = -1;
    protected int mChunkLength = -1;
    protected URL mURL;
    /**
     * String form of the URL; for a chosen IP its host part is replaced before opening.
     */
    protected String mUrl_toString;
    protected boolean mIsSecureRequest;

    /**
     * Race strategy picked by the multipath handler; value 1 lets a losing attempt read its body,
     * and -1 means no race happened.
     */
    private int multiPathMethod = -1;
    /**
     * Set by onUserReadStart and logged as the first-byte time when the read completes.
     */
    private long userReadStartTime = 0;

    /**
     * Counts failed attempts only, so 2 means both racers failed.
     */
    private volatile int finishedConnectCount = 0;
    /**
     * Attempt whose connection is adopted after a race: the first success, or the second failure
     * when both fail; null without a race.
     */
    private ConnectionAttempt winningTask;
    /**
     * Set when the DNS-based attempt aborts; if both attempts fail, connectInternal then retries
     * with a forced direct connection.
     */
    private boolean multiPathFallback;
    /**
     * Set under this object's lock and waited on by connectInternal until a winner or two failures
     * are known.
     */
    private volatile boolean multiPathDone;

    /**
     * Stream returned by getOutputStream; for POST without chunking it only buffers, and
     * connectInternal sends the buffered bytes.
     */
    private CountingOutputStream requestBody;
    /**
     * Single stream handed out by every getInputStream call; disconnect closes it.
     */
    private CachingInputStream responseStream;

    /**
     * Captured at construction so freshness checks compare expiry with the request time, not the
     * time of connect.
     */
    private long creationTimeMillis = System.currentTimeMillis();

    /**
     * @param url http uri
     */
    protected AkaURLConnection(URL url) {
        // Plain requests are never cache fills unless x-user-type is set later.
        this(url, false);
    }

    protected AkaURLConnection(URL url, boolean isCacheFill) {
        super(url);

        // Fails before any state is built if the accelerator has no application context.
        mAccelerator = VocAccelerator.getInstance();
        if (mAccelerator.getAppContext() == null)
            throw new IllegalStateException("Accelerator not initialized.");

        this.isCacheFill = isCacheFill;
        // Takes the argument because the cache-fill flag decides both the cache lookup and the
        // offline check.
        initCacheState(isCacheFill);
    }

    /**
     * Returns an empty map when reading the connection's headers throws, so callers never see
     * null.
     */
    private Map getConnectionHeaders(URLConnection connection) {

        Map map = new HashMap();
        try {
            Map hmap = connection.getHeaderFields();
            map = flattenHeaders(hmap);
        } catch (Exception e) {
            // Header is absent, ignore
        }
        return map;
    }

    /**
     * Joins the values of each named header with "; ", adding no separator after a value that
     * already ends with ";". Example: ["a=1", "b=2"] gives "a=1; b=2", while ["a=1;", "b=2"] gives
     * "a=1;b=2". Null or empty keys, such as the status line, and empty value lists are skipped;
     * null input gives an empty map.
     */
    private Map flattenHeaders(Map headerFields) {
        Map headers = new HashMap();
        if (headerFields != null && headerFields.size() > 0) {
            Set<Map.Entry> entries = headerFields.entrySet();
            for (Map.Entry entry : entries) {
                String key = (String) entry.getKey();
                if (!TextUtils.isEmpty(key)) {
                    List values = (List) entry.getValue();
                    if (values != null && values.size() > 0) {
                        StringBuilder buf = new StringBuilder();
                        for (int i = 0; i < values.size(); i++) {
                            String s = (String) values.get(i);
                            buf.append(s);
                            if (!s.endsWith(";") && i != (values.size() - 1)) {
                                buf.append("; ");
                            }
                        }
                        headers.put(key, buf.toString());
                    }
                }
            }
        }
        return headers;
    }

    /**
     * Must run on a fresh connection before it connects, since the platform rejects method changes
     * afterwards.
     */
    private void applyRequestMethod() throws ProtocolException {
        if (!TextUtils.isEmpty(mRequestMethod))
            ((HttpURLConnection) connection).setRequestMethod(mRequestMethod);
    }

    // Cheap way for benchmarking.
    private void recordNetworkStats(long contentLength, long readCompleteTime) {
        if (debugLogEnabled && !isCacheFill) {
            long delta = 0;
            if (readCompleteTime > requestTimeStamp && requestTimeStamp > 0)
                delta = readCompleteTime - requestTimeStamp;
            synchronized (STATS_LOCK) {
                if (cacheState == 0) {
                    CACHED_REQUESTS++;
                    CACHED_DOWNLOAD_SZ += contentLength;
                    CACHED_LOAD_TIME += delta;
                } else {
                    NETWORK_REQUESTS++;
                    NETWORK_DOWNLOAD_SZ += contentLength;
                    NETWORK_LOAD_TIME += delta;
                }
            }
        }
    }

    /**
     * Records the bit rate and, when analytics logging is on, the http stats
     * of this request.
     */
    private void logHttpStats(long contentLength, long firstByteTimeStamp, long readCompleteTime,
                              final URLConnection connection, ConnectionAttempt make) {

        String type;
        int responseCode = -1;

        try {
            if (logEnabled) {
                long reqResDelta = 0;
                if (readCompleteTime > requestTimeStamp && requestTimeStamp > 0)
                    reqResDelta = readCompleteTime - requestTimeStamp;

                // These timestamps come from the platform's response headers; if either is
                // missing, parsing throws and the sample is skipped by the catch below.
                long sendMillis = Long.parseLong(
                        connection.getHeaderField("X-Android-Sent-Millis"));
                long recvMillis = Long.parseLong(
                        connection.getHeaderField("X-Android-Received-Millis"));
                long transDelta = recvMillis - sendMillis;

                // Example: 50,000 bytes read over 200 ms gives 400,000 bits / 200 = 2000 bits per
                // ms, added with the sent-to-received gap.
                long bitsDownloaded = contentLength * 8;
                if (bitsDownloaded > 0 && reqResDelta > 0 && transDelta > 0) {
                    AnaBitRateCalculator.getInstance().
                            addBitRate(bitsDownloaded / reqResDelta, transDelta);
                }
            }
        } catch (Exception e) {
        }

        final Context ctx = mAccelerator.getAppContext();

        // Check whether logging is enabled or not. Independent from
        // debugging
        boolean httpLog = logEnabled && mAccelerator.getSDKContext() == 2 &&
                mAccelerator.getSecurePreferenceBoolean("log_analytics", false);

        if (httpLog) {
            // A cache hit has no connection to ask, so it is logged as 200; otherwise a failing
            // getResponseCode leaves -1, which is logged as 0.
            if (cacheState == 0) {
                type = "CACHE_FETCH";
                // cached fetch has a response code of 200
                responseCode = 200;
            } else {
                type = "CACHE_MISS";
                try {
                    responseCode = ((HttpURLConnection) connection).getResponseCode();
                } catch (Exception e) {
                    // responseCode value remains unchanged here.
                }
            }

            httpStats.putParam("s_uniqueId", (feedItem == null) ? "" : feedItem.getId());
            httpStats.putParam("i_responseCode", (responseCode < 0) ? 0 : responseCode);
            httpStats.putParam("l_requestHeaderSize", getRequestHeaderSize());
            // Cache hits measure the headers built from the stored entry; network requests measure
            // the live connection's headers.
            httpStats.putParam("l_responseHeaderSize",
                    NetUtils.totalHeaderBytes(cacheState == 0 ?
                            getResponseHeaders() :
                            getConnectionHeaders(connection)));
            httpStats.putParam("l_contentLength", contentLength);
            httpStats.putParam("l_timeStamp", requestTimeStamp);

            long reqResTimeStampDelta = 0;
            if (readCompleteTime > requestTimeStamp && requestTimeStamp > 0)
                reqResTimeStampDelta = readCompleteTime - requestTimeStamp;
            httpStats.putParam("l_duration", reqResTimeStampDelta);

            long httpTTFB = 0;
            if (firstByteTimeStamp > requestTimeStamp && requestTimeStamp > 0)
                httpTTFB = firstByteTimeStamp - requestTimeStamp;
            httpStats.putParam("l_ttfb", httpTTFB);

            // A cache fill keeps its own type whatever the cache state.
            if (isCacheFill)
                type = "CACHE_FILL";
            httpStats.putParam("s_type", type);

            httpStats.putParam("i_batteryLevel", NetUtils.batteryLevel(ctx));
            httpStats.putParam("b_isCharging", NetUtils.isBatteryCharging(ctx));
            httpStats.putParam("s_connectionType", NetUtils.
                    networkType(mAccelerator.getConnectivityManager()));
            httpStats.putParam("s_location", NetUtils.location(mAccelerator));
            httpStats.putParam("i_signalStrength", NetUtils.signalStrength(mAccelerator));
            String mimeType = getMimeType(connection);
            if (TextUtils.isEmpty(mimeType))
                mimeType = "";
            httpStats.putParam("s_mimeType", mimeType);

            // The attempt's isStopped flag is set only on the winner in onConnect, so i_mpWinner
            // is 1 for the winner and 0 for a loser; all three fields are -1 without a race.
            if (make != null) {
                httpStats.putParam("i_mpType", make.getMultiPath());
                httpStats.putParam("i_mpWinner", make.isStopped() ? 1 : 0);
                httpStats.putParam("i_mpMethod", multiPathMethod);
            } else {
                httpStats.putParam("i_mpType", -1);
                httpStats.putParam("i_mpWinner", -1);
                httpStats.putParam("i_mpMethod", -1);
            }

            mAccelerator.insertHttpStats(httpStats);
        }

        // Runs even when analytics are off, so debug counters cover every request.
        recordNetworkStats(contentLength, readCompleteTime);
    }

    /**
     * Reads the attempt's byte count, connection and last read time now, on the attempt's thread,
     * then logs on the accelerator's executor with that last read time as first-byte time.
     */
    private void submitConnectStats(final ConnectionAttempt current, final long readCompleteTime) {
        final long contentLength = current.getBytesRead();
        final URLConnection urlConnection = current.getConnection();
        final long firstByteReadTime = current.getLastReadTime();

        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logHttpStats(contentLength, firstByteReadTime, readCompleteTime,
                        urlConnection, current);
            }
        });
    }

    /**
     * A non-empty ip opens the URL with its host replaced by that address, sends the real hostname
     * in Host and, for https, verifies the certificate against the real hostname through a
     * verifier shared per host. Example: host h with IPv6 address a becomes [a] in the URL and
     * Host: h. An empty ip opens the URL as is and applies the caller's verifier and socket
     * factory. Both paths bypass any proxy and then copy timeouts, I/O flags and streaming mode.
     */
    private void connectToIp(String ip) throws IOException {

        if (!ip.equals("")) {
            String hostname = url.getHost();
            // IPv6 literals need brackets to form a valid URL authority.
            if (ip.contains(":"))
                ip = "[" + ip + "]";

            String url_toString = this.mUrl_toString;
            URL finalUrl = null;
            url_toString = url_toString.replaceFirst(hostname, ip);
            finalUrl = NetUtils.toUrl(url_toString, mIsSecureRequest);
            connection = finalUrl.openConnection(Proxy.NO_PROXY);
            connection.setRequestProperty("Host", hostname);

            if (mIsSecureRequest) {
                HostnameVerifier hv = ConnectionAttempt.hostnameVerifiers.get(hostname);
                if (hv == null) {
                    final String finalHostname = hostname;
                    hv = new HostnameVerifier() {
                        @Override
                        public boolean verify(String s, SSLSession sslSession) {
                            return HttpsURLConnection.getDefaultHostnameVerifier().verify(finalHostname, sslSession);
                        }
                    };
                    ConnectionAttempt.hostnameVerifiers.put(hostname, hv);
                }
                ((HttpsURLConnection) connection).setHostnameVerifier(hv);
            }
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);

        } else {
            mURL = NetUtils.toUrl(mUrl_toString, mIsSecureRequest);
            connection = mURL.openConnection(Proxy.NO_PROXY);
            if (connection instanceof HttpsURLConnection) {
                if (mHostnameVerifier != null)
                    ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
                if (mSSLSocketFactory != null)
                    ((HttpsURLConnection) connection).setSSLSocketFactory(mSSLSocketFactory);
            }
        }

        if (mConnectTimeout != -1)
            connection.setConnectTimeout(mConnectTimeout);

        if (mReadTimeout != -1)
            connection.setReadTimeout(mReadTimeout);

        if (doInput)
            connection.setDoInput(true);

        if (doOutput)
            connection.setDoOutput(true);

        // Fixed length wins over chunked when both are set, though the setters keep them
        // exclusive.
        if (mFixedContentLength >= 0)
            ((HttpURLConnection) connection).setFixedLengthStreamingMode(mFixedContentLength);
        else if (mChunkLength > 0)
            ((HttpURLConnection) connection).setChunkedStreamingMode(mChunkLength);
    }

    /**
     * Builds request headers and picks the cache state: 0 for a fresh usable entry, 3 for a stale
     * web-content entry, otherwise 1 or 2 by scheme.
     */
    private void initCacheState(boolean isCacheFill) {
        // check if url is associated with a media or static resource.
        // initialize the cache hit/miss state
        mRequestHeaders = new HashMap();
        mUrl_toString = url.toString();
        this.mIsSecureRequest = url.getProtocol().equalsIgnoreCase("https");
        mRequestHeaders.put("Akamai-Referrer", VocAccelerator.sPackageName);

        final boolean isCaching = mAccelerator.getSecurePreferenceBoolean("use_cache", false);
        // A cached entry is looked up only when the use_cache preference is on or for a cache
        // fill, and the accelerator reports the URL cached and ready.
        if ((isCaching || isCacheFill) && mAccelerator.isURLCachedAndReady(mUrl_toString)) {

            // the url is associated with a media or static resource
            feedItem = AnaFeedController.getWebFeedItemByUrl(
                    mAccelerator.getAppContext(), mUrl_toString);
        }

        // Offline (and not a cache fill): drop the cached item if its policy
        // does not allow display when offline.
        if (!isCacheFill && feedItem != null &&
                TextUtils.isEmpty(NetUtils.networkType(mAccelerator.getConnectivityManager()))) {
            // An empty network type counts as offline; a missing policy counts as allowed.
            VocPolicyController cachePolicy = new VocPolicyController();
            VocFeedPolicy cookedPolicy = cachePolicy.getPolicy(
                    mAccelerator.getAppContext(), feedItem);
            // Check against present policy as well
            boolean isDisplayWhenOffline = cookedPolicy != null ?
                    cookedPolicy.isDisplayWhenOffline() : true;
            if (!isDisplayWhenOffline)
                feedItem = null;
        }

        // Only WEBCONTENT entries expire. Example: refreshed at T with an effective max age of 600
        // s, the entry is fresh if created by T + 600,000 ms, otherwise state 3.
        if (feedItem != null && feedItem.isResourceReady()) {
            if (feedItem.getScope() == VocScope.WEBCONTENT) {
                // Determine whether cache is valid or stale.
                long refreshTime = feedItem.getRefreshTimeStamp();
                long expires = TimeUnit.SECONDS.toMillis(
                        NetUtils.effectiveMaxAge(feedItem, mAccelerator.getSharedPreferences()));
                long expiryTime = refreshTime + expires;
                // check the request time, not current time!
                if (creationTimeMillis <= expiryTime) {
                    cacheState = 0;
                } else {
                    cacheState = 3;
                }
            } else {
                // Other scopes are served from cache with no expiry check.
                cacheState = 0;
            }
        } else {
            if (!mIsSecureRequest)
                cacheState = 1;
            else
                cacheState = 2;
        }
        // The query is stripped before keying the analytics record.
        httpStats = new UrlParams(NetUtils.stripQuery(mUrl_toString, mAccelerator));
    }

    /**
     * For cache hits getContentType goes through this class's getHeaderField and so reads the
     * cached headers; any exception yields an empty string.
     */
    private String getMimeType(URLConnection connection) {
        String type = "";
        try {
            type = cacheState == 0 ? getContentType() : connection.getContentType();
        } catch (Exception e) {
        }
        return type;
    }

    /**
     * Wraps each single value in a one-element list, the shape getHeaderFields callers expect.
     */
    private Map toListHeaders(Map headers) {
        Map map = new HashMap();
        Set<Map.Entry> entries = headers.entrySet();
        for (Map.Entry entry : entries) {
            List l = new ArrayList();
            l.add(entry.getValue());
            map.put(entry.getKey(), l);
        }

        return map;
    }

    /**
     * Must run after connectToIp, since that replaces the connection these properties go to.
     */
    private void applyRequestHeaders() {
        if (mRequestHeaders != null && mRequestHeaders.size() > 0) {
            Set<Map.Entry> entries = mRequestHeaders.entrySet();
            for (Map.Entry entry : entries) {
                connection.setRequestProperty((String) entry.getKey(), (String) entry.getValue());
            }
        }
    }

    /**
     * Tries in order: a direct connection; the winning IP remembered for the host; or a race
     * between a direct attempt and a DNS-based attempt. Multipath is used only with no custom
     * verifier or socket factory, when not forced, not a cache fill, for GET or POST with a
     * buffered body, with the use_multipath preference on and the handler matching the URL.
     * forceNetwork forces the direct path and is used by fallbacks and revalidation.
     */
    private void connectInternal(final boolean forceNetwork) throws IOException {

        // A connectivity header is added per request when the accelerator supplies one.
        final String header = mAccelerator.
                getHeaderString(isCacheFill);
        if (!TextUtils.isEmpty(header))
            mRequestHeaders.put("Akamai-Mobile-Connectivity", header);

        // Snapshot of the buffered POST body; a body written after this point is not sent.
        mPostData = requestBody == null ? null : requestBody.getBufferedBytes();
        boolean isPOSTdata = mRequestMethod.equals("POST") && mPostData != null;
        boolean isSafeMethod = mRequestMethod.equals("GET") || isPOSTdata;
        boolean shouldMPath = false;
        final boolean pinned = mHostnameVerifier != null || mSSLSocketFactory != null;

        if (!pinned && !forceNetwork && !isCacheFill &&
                isSafeMethod &&
                mAccelerator.getSecurePreferenceBoolean("use_multipath", false)) {
            // multipath is only used for urls matched by the handler
            shouldMPath = mAccelerator.getMultiPathHandler().match(mUrl_toString);
        }

        if (shouldMPath == false) {
            // direct connection
            connectToIp("");

            // No explicit connect here: the platform connects when the body is written or the
            // response is first read.
            applyRequestMethod();
            applyRequestHeaders();
            writePostBody();
            requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
        } else {
            // check if winnerIP may be used.
            String winnerIP = mAccelerator.getMultiPathHandler().
                    getWinningIp(url.getHost());
            if (!TextUtils.isEmpty(winnerIP)) {
                // do singleURL with winnerIP.
                try {
                    // Connects eagerly so a dead remembered IP fails here, gets forgotten for the
                    // host, and falls through to a fresh race.
                    connectToIp(winnerIP);

                    applyRequestMethod();
                    applyRequestHeaders();
                    connection.connect();
                    writePostBody();
                    requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
                    return;
                } catch (IOException e) {
                    // connection not available. multipath is needed.
                    disconnectConnection();
                    mAccelerator.getMultiPathHandler().
                            removeWinningIp(url.getHost());
                }
            }

            SharedPreferences pref = mAccelerator.getSharedPreferences();
            // A stored empty dns preference disables the race and falls back to a forced direct
            // connection.
            String dns = pref.getString("dns", "208.67.222.222");

            if (TextUtils.isEmpty(dns)) {
                // Fallback to default connection
                connectInternal(true);
            } else {
                multiPathStarted = true;
                mIPTested = new HashSet(4);
                multiPathMethod = mAccelerator.getMultiPathHandler().selectMethod();
                // Attempt 1 uses the normal host lookup (empty IP) and attempt 2 resolves through
                // the dns server; each reports back through onConnect.
                ExecutorService executor = Executors.newFixedThreadPool(2);
                requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();

                executor.submit(new ConnectionAttempt(AkaURLConnection.this,
                        1, /* ip address */"", 1));
                executor.submit(new ConnectionAttempt(AkaURLConnection.this,
                        2, dns, 2));
                // let the pool threads end once both attempts are done
                executor.shutdown();

                // Interruptions are ignored so the caller always waits for a winner or both
                // failures.
                synchronized (this) {
                    while (multiPathDone == false) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }

                // Adopting the winner's connection means later reads use the socket that attempt
                // already opened.
                connection = winningTask.getConnection();

                // Both attempts failed: a DNS abort retries directly, otherwise the first recorded
                // error is thrown.
                if (finishedConnectCount == 2) {
                    // if Fallback flag is set, then reconnect.
                    if (multiPathFallback) {
                        connectInternal(true);
                    } else if (connectError != null) {
                        throw connectError;
                    }
                }
            }
        }
    }

    /**
     * Only POST with a buffered body sends here; the stream is closed after writing, which ends
     * the request body.
     */
    private void writePostBody() throws IOException {
        if (mRequestMethod.equals("POST") && mPostData != null) {
            OutputStream out = connection.getOutputStream();
            out.write(mPostData);
            out.flush();
            out.close();
        }
    }

    /**
     * Sums the bytes of header names and values in the default charset plus body bytes written;
     * separators and the request line are not counted. Example: one header "Host" = "ab" gives 4 +
     * 2 = 6.
     */
    private long getRequestHeaderSize() {
        long keyVal = 0;

        Set<Map.Entry> entries = mRequestHeaders.entrySet();
        for (Map.Entry entry : entries) {
            byte[] key = ((String) entry.getKey()).getBytes();
            keyVal += key.length;
            byte[] val = ((String) entry.getValue()).getBytes();
            keyVal += val.length;
        }

        if (this.requestBody != null)
            keyVal += this.requestBody.getCount();

        return keyVal;
    }

    /**
     * Disable debug/benchmarking log for Network requests. There
     * is no effect on the reports of http communication logs.
     */
    public static void disableDebugLog() {
        debugLogEnabled = false;
    }

    /**
     * Without a stream, stats are still queued with zero bytes so every request is recorded.
     */
    private void closeResponseStream() {
        if (responseStream != null) {
            try {
                responseStream.close();
            } catch (Exception e) {
                // safely ignore errors on close
            }
        } else {
            // No response stream obtained. Still record the request with zero bytes.
            onReadComplete(0);
        }
    }

    /**
     * Exceptions from the cast or disconnect are swallowed so disconnect() always completes.
     */
    private void disconnectConnection() {
        try {
            if (connection != null)
                ((HttpURLConnection) connection).disconnect();
        } catch (Exception e) {
        }
    }

    /**
     * Enable debug/benchmarking log
     */
    public static void resetDebugLog() {
        debugLogEnabled = true;
        NETWORK_REQUESTS = 0;
        CACHED_REQUESTS = 0;
        NETWORK_DOWNLOAD_SZ = 0;
        CACHED_DOWNLOAD_SZ = 0;
        NETWORK_LOAD_TIME = 0;
        CACHED_LOAD_TIME = 0;
    }

    @Override
    public void connect() throws IOException {
        if (connected)
            return;

        if (connectError != null)
            throw connectError;

        try {
            switch (cacheState) {
                case 0:
                    boolean success = false;
                    try {
                        // The cached file lives in the media directory under the feed item's file
                        // name and must be non-empty to count as a hit.
                        String filePath = VocUtils.
                                getMediaPath(mAccelerator.getAppContext()) + feedItem.getVideoFileName();
                        File cachedFile = new File(filePath);
                        if (cachedFile.exists() && cachedFile.length() > 0) {
                            cachedContentLength = cachedFile.length();
                            requestTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();
                            success = true;
                            cacheFilePath = filePath;

                            cachedHeaders = NetUtils.parseHeaders(feedItem.getRespHeaders());
                            // Keys are lowercase because getHeaderField lowercases its lookup; the
                            // stored length and type are replaced with the file's real size and
                            // the item's type.
                            cachedHeaders.put("Content-Length".toLowerCase(), Long.toString(cachedContentLength));
                            cachedHeaders.put("Content-Type".toLowerCase(), feedItem.getType());
                        }
                    } catch (Exception e) {
                        // if cache is invalid, fall back to the network below.
                        Log.e("AkaURLConnection", "File not found: Invalid cache entry");
                    }
                    // Fallback if cache doesn't contain the resource.
                    if (!success) {
                        if (!mIsSecureRequest)
                            cacheState = 1;
                        else
                            cacheState = 2;

                        connect();
                        // exit
                        return;
                    }
                    break;
                case 2:
                case 1:
                    connectInternal(false);
                    break;
                case 3:
                    // revalidate the stale entry with a conditional request
                    Map parsedHeaders = null;
                    // Only an entry with stored headers carrying a validator can be revalidated;
                    // otherwise a full network fetch runs.
                    if (!TextUtils.isEmpty(feedItem.getRespHeaders())) {
                        if (NetUtils.hasValidator(feedItem.getRespHeaders())) {
                            parsedHeaders = NetUtils.parseHeaders(feedItem.getRespHeaders());
                        }
                    }

                    if (parsedHeaders == null) {
                        if (!mIsSecureRequest)
                            cacheState = 1;
                        else
                            cacheState = 2;

                        connect();
                        return;
                    }

                    final Map parsed = parsedHeaders;
                    if (parsed.containsKey("last-modified"))
                        mRequestHeaders.put("If-Modified-Since", parsed.get("last-modified"));
                    if (parsed.containsKey("etag"))
                        mRequestHeaders.put("If-None-Match", NetUtils.quoteEtag((String) parsed.get("etag")));

                    // Forced direct so the conditional request never goes through multipath.
                    connectInternal(true);

                    // Reading the code sends the request; 304 means the cached copy is still good.
                    if (((HttpURLConnection) connection).getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        // The stored headers are refreshed with the new response headers in the
                        // background so the next expiry check starts from now.
                        mAccelerator.submitTask(new Runnable() {
                            @Override
                            public void run() {
                                Map newHeaders = flattenHeaders(connection.getHeaderFields());
                                NetUtils.updateFeedHeaders(
                                        newHeaders,
                                        parsed, mAccelerator.getAppContext(), feedItem);
                            }
                        });

                        // The network connection is dropped, the conditional headers are removed,
                        // and the recursive connect serves the file as state 0.
                        cacheState = 0;
                        shouldForegroundCacheFlag = false;
                        ((HttpURLConnection) connection).disconnect();
                        if (parsed.containsKey("last-modified"))
                            mRequestHeaders.remove("If-Modified-Since");
                        if (parsed.containsKey("etag"))
                            mRequestHeaders.remove("If-None-Match");
                        connect();
                        return;
                    } else {
                        // Any other code keeps the network response already fetched.
                        if (!mIsSecureRequest)
                            cacheState = 1;
                        else
                            cacheState = 2;
                    }
                    break;
            }
            connected = true;
        } catch (IOException e) {
            // remember the failure so later calls rethrow it
            connectError = e;
            throw e;
        }
    }

    /**
     * The stream is closed first so read stats are queued before the connection goes away.
     */
    @Override
    public void disconnect() {
        closeResponseStream();
        disconnectConnection();
    }

    protected URLConnection getConnection() {
        return connection;
    }

    /**
     * Returns null for cache hits and when connecting fails.
     */
    @Override
    public InputStream getErrorStream() {
        InputStream stream = null;
        if (cacheState != 0) {
            try {
                connect();
                // Connection might be null
                if (connection != null)
                    stream = ((HttpURLConnection) connection).getErrorStream();
            } catch (IOException e) {
            }
        }
        return stream;
    }

    /**
     * Cache hits look up the lowercased key in the cached headers; any failure, including a null
     * key or a connect error, returns null.
     */
    @Override
    public String getHeaderField(String key) {
        String header = null;
        try {
            connect();
            header = cacheState == 0 ?
                    (String) cachedHeaders.get(key.toLowerCase()) :
                    connection.getHeaderField(key);
        } catch (Exception e) {
            // safely ignore errors
        }

        return header;
    }

    /**
     * Cache hits get one-element lists; a connect failure yields null.
     */
    @Override
    public Map getHeaderFields() {
        Map headers = null;
        try {
            connect();
            headers = cacheState == 0 ?
                    toListHeaders(cachedHeaders) :
                    connection.getHeaderFields();
        } catch (Exception e) {
            // safely ignore errors
        }

        return headers;
    }

    /**
     * The first call builds the stream, and later calls return the same one. Cache hits read the
     * file, decrypting https web content with the stored key. When no cipher is available the file
     * is closed, connected is cleared and the state becomes 2, so the recursive call fetches over
     * the network. Network responses are buffered. Either way the stream is wrapped in
     * CachingInputStream with this connection as its callback.
     */
    @Override
    public InputStream getInputStream() throws IOException {
        connect();

        if (responseStream == null) {
            FilterInputStream sourceStream;

            if (cacheState == 0) {
                FileInputStream cached = new FileInputStream(cacheFilePath);
                sourceStream = new BufferedInputStream(cached);
                boolean isWebContent =
                        feedItem.getScope() == VocScope.WEBCONTENT;

                if (mIsSecureRequest && isWebContent) {
                    SecureKeyManager skm =
                            new SecureKeyManager(mAccelerator.getAppContext());
                    Cipher cipher = skm.getCipher(Cipher.DECRYPT_MODE);
                    if (cipher == null) {
                        Log.w("AkaURLConnection",
                                "Can't decrypt, switch");
                        // fetch from the network instead
                        cached.close();
                        connected = false;
                        cacheState = 2;
                        return getInputStream();
                    }

                    CipherInputStream cin =
                            new CipherInputStream(sourceStream, cipher);
                    sourceStream = cin;
                }

            } else {
                sourceStream = new BufferedInputStream(connection.getInputStream());
            }

            responseStream = new CachingInputStream(sourceStream, this);
        }

        return responseStream;
    }

    /**
     * POST without chunking delays connect and buffers in memory, so connectInternal can send the
     * body itself, also in a race. Other cases connect first and write straight to the network. A
     * cache hit has nothing to send and returns null.
     */
    @Override
    public OutputStream getOutputStream() throws IOException {
        boolean delayConnect = mRequestMethod.equals("POST") &&
                mChunkLength == -1 && !connected;
        if (!delayConnect)
            connect();

        if (requestBody == null) {
            if (cacheState == 0)
                return null;

            OutputStream out = delayConnect ? new ByteArrayOutputStream() :
                    connection.getOutputStream();

            requestBody = new CountingOutputStream(out, delayConnect);
        }

        return requestBody;
    }

    /**
     * Cache hits always answer 200.
     */
    @Override
    public int getResponseCode() throws IOException {
        connect();
        return cacheState == 0 ?
                200 : ((HttpURLConnection) connection).getResponseCode();
    }

    /**
     * This is not present in java url connections. Get response headers,
     * one value per header name.
     *
     * @return response headers
     */
    public Map getResponseHeaders() {
        return connected && cacheState == 0 ?
                cachedHeaders : flattenHeaders(getHeaderFields());
    }

    /**
     * Cache hits always answer OK.
     */
    @Override
    public String getResponseMessage() throws IOException {
        connect();
        return cacheState == 0 ? "OK" :
                ((HttpURLConnection) connection).getResponseMessage();
    }

    protected int getType() {
        return cacheState;
    }

    protected boolean isConnected() {
        return connected;
    }

    /**
     * Called from attempt threads. The first successful attempt, under the lock, becomes the
     * winner: it is marked stopped, clears any error and wakes connectInternal, then has its IP
     * remembered for the host. A later success is a loser: under strategy 1 it may read a body no
     * larger than the maxContentLen preference, then logs stats and disconnects. A failure counts
     * toward the two-failure limit; only when both fail is the second failure adopted so
     * connectInternal can retry or throw.
     */
    protected void onConnect(ConnectionAttempt connTask) {
        if (connTask.isFailed() == false) {
            // the first successful attempt wins
            synchronized (this) {
                if (multiPathDone == false) {
                    multiPathDone = true;
                    connTask.setStopped(true);
                    connectError = null;
                    winningTask = connTask;
                    notifyAll();
                }
            }

            // isStopped is true only for the attempt just chosen, so this branch handles losers.
            if (connTask.isStopped() == false) {
                SharedPreferences pref = mAccelerator.getSharedPreferences();
                int maxContentLen = pref.getInt("maxContentLen", 131072);

                if (multiPathMethod == 1) {
                    long conLen = connTask.getContentLength();

                    if (conLen <= maxContentLen) {
                        connTask.readBody(maxContentLen);
                    }
                }

                long ts = AnaUtils.getCurrentUTCTimeInMillis();
                long httpResponseTimeStamp = ts;
                submitConnectStats(connTask, httpResponseTimeStamp);
                connTask.disconnect();

            } else {
                // remember the winning ip for this host
                mAccelerator.getMultiPathHandler().
                        addWinner(url.getHost(), connTask.getConnectedIp());
            }
        } else {
            long httpResponseTimeStamp = AnaUtils.getCurrentUTCTimeInMillis();

            if (2 == connTask.getMultiPath()) {
                if (connTask.isAborted()) {
                    // parallel query aborted: fall back to a plain connection
                    multiPathFallback = true;
                }
            }

            boolean callSubmitStats = false;
            synchronized (this) {
                finishedConnectCount++;
                // Keeps only the first error, and none once a winner exists.
                if (connectError == null && connTask.getError() != null) {
                    if (multiPathDone == false)
                        connectError = connTask.getError();
                }

                if (finishedConnectCount == 2) {
                    multiPathDone = true;
                    winningTask = connTask;
                    notifyAll();
                } else {
                    callSubmitStats = true;
                }
            }

            // The second failure is not closed here because connectInternal adopts its connection.
            if (callSubmitStats) {
                submitConnectStats(connTask, httpResponseTimeStamp);
                connTask.disconnect();
            }
        }
    }

    /**
     * Takes the completion time now and logs later on the executor; connection is read when the
     * task runs, and winningTask is null without a race.
     */
    protected void onReadComplete(final long bytesRead) {
        final long readCompleteTime =
                AnaUtils.getCurrentUTCTimeInMillis();

        mAccelerator.submitTask(new Runnable() {
            @Override
            public void run() {
                logHttpStats(bytesRead, userReadStartTime,
                        readCompleteTime, connection, winningTask);
            }
        });
    }

    protected void onUserReadStart(long ts) {
        userReadStartTime = ts;
    }

    /**
     * The parameter shadows the field; zero or negative sizes become 1024.
     */
    @Override
    public void setChunkedStreamingMode(int mChunkLength) {
        if (connected || requestBody != null) {
            throw new IllegalStateException("Already connected");
        }

        if (this.mFixedContentLength >= 0)
            throw new IllegalStateException("Already in fixed-length mode");

        // Maximum number of bytes to transmit between line delimiters
        if (mChunkLength <= 0)
            this.mChunkLength = 1024;
        else
            this.mChunkLength = mChunkLength;
    }

    /**
     * Zero is accepted and passed on; the value is applied in connectToIp.
     */
    @Override
    public void setConnectTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        } else if (connected) {
            throw new IllegalStateException("Already connected");
        } else {
            this.mConnectTimeout = timeoutMillis;
        }
    }

    /**
     * A zero length is allowed and still selects fixed-length mode.
     */
    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        if (connected || requestBody != null) {
            throw new IllegalStateException("Already connected");
        }

        if (this.mChunkLength > 0)
            throw new IllegalStateException("Already in chunked mode");

        if (contentLength < 0)
            throw new IllegalArgumentException("contentLength < 0");

        this.mFixedContentLength = contentLength;
    }

    /**
     * @param mHostnameVerifier verifier for direct https connections
     */
    protected void setHostnameVerifier(HostnameVerifier mHostnameVerifier) {
        this.mHostnameVerifier = mHostnameVerifier;
    }

    @Override
    public void setReadTimeout(int timeoutMillis) {
        if (timeoutMillis < 0) {
            throw new IllegalArgumentException("timeoutMillis < 0");
        } else if (connected) {
            throw new IllegalStateException("Already connected");
        } else {
            this.mReadTimeout = timeoutMillis;
        }
    }

    /**
     * Matching is case-sensitive. For a fresh or stale cached entry, GET keeps the cache and
     * leaves the method as is, while any other method switches to the network by scheme; for
     * example HEAD on a cached https URL gives state 2.
     */
    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        if (connected) {
            throw new ProtocolException("Already connected");
        } else {
            boolean found = false;
            String[] arr = ALLOWED_METHODS;
            int l = ALLOWED_METHODS.length;

            for (int i = 0; i < l; i++) {
                if (arr[i].equals(method)) {
                    found = true;
                    break;
                }
            }

            if (found) {
                if (cacheState == 0 || cacheState == 3) {
                    if (!method.equals("GET")) {
                        mRequestMethod = method;
                        if (!mIsSecureRequest)
                            cacheState = 1;
                        else
                            cacheState = 2;
                    }
                } else {
                    mRequestMethod = method;
                }
            } else {
                throw new ProtocolException("Unknown method '" + method + "'; must be one of " +
                        Arrays.toString(ALLOWED_METHODS));
            }
        }
    }

    @Override
    public void setRequestProperty(String key, String value) {
        if (connected)
            throw new IllegalStateException("Already connected");

        if (key != null && value != null) {
            // Marks a cache fill and forces the network for a fresh or stale entry.
            if (key.equalsIgnoreCase("x-user-type")) {
                isCacheFill = true;
                if (cacheState == 0
                        || cacheState == 3) {
                    if (!mIsSecureRequest)
                        cacheState = 1;
                    else
                        cacheState = 2;
                }
            } else if (key.equalsIgnoreCase("x-akamai-log")) {
                // Check if this header is sent as false
                boolean flag;
                try {
                    // parseBoolean never throws, so any value other than true, in any case, turns
                    // logging off.
                    flag = Boolean.parseBoolean(value);
                } catch (Exception e) {
                    flag = true;
                }
                logEnabled = flag;

            } else {
                mRequestHeaders.put(key, value);

                if (key.equalsIgnoreCase("pragma")) {
                    if (value.toLowerCase().contains("no-cache")) {
                        noCache = true;
                        if (cacheState == 0)
                            cacheState = 3;
                    }
                } else if (key.equalsIgnoreCase("cache-control")) {
                    // respect age and no-cache
                    NetUtils.CacheControl cacheControl = new NetUtils.CacheControl(value);
                    // No-cache sends a fresh entry to revalidation rather than a full fetch.
                    if (cacheControl.isNoCache() || noCache) {
                        noCache = true;
                        if (cacheState == 0)
                            cacheState = 3;
                    } else if (cacheState == 0
                            || cacheState == 3) {
                        int maxStale = cacheControl.getMaxStale();
                        // An absent max-stale (MIN_VALUE from the parser) counts as 0; a parsed -1
                        // serves the cache with no expiry check.
                        if (maxStale == Integer.MIN_VALUE) {
                            // default to strict max stale of 0 sec
                            maxStale = 0;
                        } else if (maxStale == -1) {
                            cacheState = 0;
                            shouldForegroundCacheFlag = false;
                            return;
                        }

                        int cachedMaxAge = cacheControl.getMaxAge();
                        // fetch from SharedPreference!!!
                        int defaultMaxAge = NetUtils.effectiveMaxAge(
                                feedItem, mAccelerator.getSharedPreferences());

                        // Example: max-age 60, effective default 300, max-stale 30 gives 30 +
                        // min(60, 300) = 90 s; refreshed at T, the entry is fresh if created by T
                        // + 90,000 ms, otherwise state 3. A negative max-age uses the default
                        // alone. This can also move state 3 back to 0.
                        int expires = cachedMaxAge < 0 ? defaultMaxAge :
                                (maxStale + Math.min(cachedMaxAge, defaultMaxAge));

                        long refreshTime = feedItem.getRefreshTimeStamp();
                        long expiryTime = refreshTime +
                                TimeUnit.SECONDS.toMillis(expires);

                        if (creationTimeMillis > expiryTime) {
                            cacheState = 3;
                        } else {
                            cacheState = 0;
                            shouldForegroundCacheFlag = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Delegates to setRequestProperty, so a repeated key replaces the earlier value instead of
     * adding one.
     */
    @Override
    public void addRequestProperty(String key, String value) {
        setRequestProperty(key, value);
    }

    /**
     * @param mSSLSocketFactory socket factory for direct https connections
     */
    protected void setSSLSocketFactory(SSLSocketFactory mSSLSocketFactory) {
        this.mSSLSocketFactory = mSSLSocketFactory;
    }

    /**
     * Marks whether this connection should cache its response in the
     * foreground. Always false when the response is served from cache.
     *
     * @param flag whether to cache in the foreground
     */
    public void setShouldForegroundCache(boolean flag) {
        if (cacheState == 0)
            this.shouldForegroundCacheFlag = false;
        else
            this.shouldForegroundCacheFlag = flag;
    }

    public boolean shouldForegroundCache() {
        return shouldForegroundCacheFlag;
    }

    @Override
    public boolean usingProxy() {
        return false;
    }
}
