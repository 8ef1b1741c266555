package com.akamai.android.sdk.net;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Stream handler that hands out Aka connections. Only an explicit true secure flag yields the
 * HTTPS wrapper.
 */
public class AkaURLStreamHandler extends URLStreamHandler {
    private Boolean secure;

    public AkaURLStreamHandler() {
        // secure flag left unset, so openConnection() returns a plain AkaURLConnection
        this.secure = null;
    }

    public AkaURLStreamHandler(final boolean secure) {
        this.secure = secure;
    }

    @Override
    protected URLConnection openConnection(final URL url) throws IOException {
        if (this.secure != null && this.secure) {
            return new AkaSURLConnection(url);
        }
        return new AkaURLConnection(url);
    }

    @Override
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        // A direct or absent proxy uses the Aka connection; any other proxy goes to the platform
        // handler, since the Aka connection always connects without one.
        if (proxy == null || proxy == Proxy.NO_PROXY) {
            return openConnection(url);
        }
        return NetUtils.toUrl(url.toString(), url.getProtocol().equalsIgnoreCase("https")).openConnection(proxy);
    }
}
