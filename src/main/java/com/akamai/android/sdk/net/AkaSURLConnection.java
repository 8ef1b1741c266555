/*
 * Presents an HttpsURLConnection to callers while forwarding connection work to an
 * AkaURLConnection built for the same URL. Connecting, streams, headers, timeouts and request
 * settings all go to the delegate. The TLS queries read from the delegate's underlying connection
 * only when it is an HttpsURLConnection. The hostname verifier and socket factory fall back to the
 * platform defaults when the delegate has none set.
 */
package com.akamai.android.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class AkaSURLConnection extends HttpsURLConnection {

    /**
     * Holds all connection state; the overrides here never update the fields inherited from
     * HttpsURLConnection.
     */
    private AkaURLConnection delegate;

    protected AkaSURLConnection(URL url) {
        super(url);
        delegate = new AkaURLConnection(url);
    }


    /**
     * Forwarding means the inherited connected flag is never set; connection state is always asked
     * of delegate.isConnected().
     */
    @Override
    public void connect() throws IOException {
        delegate.connect();
    }

    @Override
    public void disconnect() {
        delegate.disconnect();
    }

    @Override
    public String getCipherSuite() {
        // The TLS getters need a connected delegate and otherwise throw IllegalStateException, as
        // HttpsURLConnection specifies.
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        // A delegate type of 0 gives null here, and empty arrays in the certificate getters,
        // without touching the underlying connection.
        if (delegate.getType() == 0) {
            return null;
        }

        URLConnection connection = delegate.getConnection();
        // Only an HttpsURLConnection underneath can report a cipher suite; any other kind of
        // connection gives null.
        if (connection != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            return conn.getCipherSuite();
        }
        return null;
    }

    @Override
    public boolean getDoInput() {
        return delegate.getDoInput();
    }

    @Override
    public boolean getDoOutput() {
        return delegate.getDoOutput();
    }

    @Override
    public InputStream getErrorStream() {
        return delegate.getErrorStream();
    }

    @Override
    public String getHeaderField(String name) {
        return delegate.getHeaderField(name);
    }

    @Override
    public Map getHeaderFields() {
        return delegate.getHeaderFields();
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        // Reads the delegate's field directly; null means none was set, so the platform default
        // verifier is returned.
        if (delegate.mHostnameVerifier == null) {
            return HttpsURLConnection.getDefaultHostnameVerifier();
        } else {
            return delegate.mHostnameVerifier;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return delegate.getInputStream();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        if (delegate.getType() == 0) {
            // Both non-forwarding branches return an empty array rather than null.
            return new Certificate[0];
        }

        URLConnection connection = delegate.getConnection();
        if (connection != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            return conn.getLocalCertificates();
        }
        return new Certificate[0];
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        return delegate.getOutputStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return delegate.getResponseCode();
    }

    @Override
    public String getResponseMessage() throws IOException {
        return delegate.getResponseMessage();
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        // Uses the same fallback as getHostnameVerifier: the platform default factory when the
        // delegate has none.
        if (delegate.mSSLSocketFactory == null) {
            return HttpsURLConnection.getDefaultSSLSocketFactory();
        } else {
            return delegate.mSSLSocketFactory;
        }
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        // Checked first, so an unconnected call throws IllegalStateException instead of
        // SSLPeerUnverifiedException.
        if (!delegate.isConnected()) {
            throw new IllegalStateException("Not connected");
        }

        if (delegate.getType() == 0) {
            return new Certificate[0];
        }

        URLConnection connection = delegate.getConnection();
        if (connection != null && connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;
            return conn.getServerCertificates();
        }
        return new Certificate[0];
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        delegate.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setConnectTimeout(int milliseconds) {
        delegate.setConnectTimeout(milliseconds);
    }

    @Override
    public void setDoInput(boolean input) {
        delegate.setDoInput(input);
    }

    @Override
    public void setDoOutput(boolean output) {
        delegate.setDoOutput(output);
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        delegate.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier v) {
        // Both TLS setters refuse once connected, because the handshake settings must be fixed
        // before the connection is made.
        if (delegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        delegate.setHostnameVerifier(v);
    }

    @Override
    public void setReadTimeout(int milliseconds) {
        delegate.setReadTimeout(milliseconds);
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        delegate.setRequestMethod(method);
    }

    @Override
    public void setRequestProperty(String field, String newValue) {
        delegate.setRequestProperty(field, newValue);
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory sf) {
        if (delegate.isConnected()) {
            throw new IllegalStateException("Already connected");
        }
        delegate.setSSLSocketFactory(sf);
    }

    @Override
    public boolean usingProxy() {
        return delegate.usingProxy();
    }

    @Override
    public void addRequestProperty(String field, String newValue) {
        delegate.addRequestProperty(field, newValue);
    }

    @Override
    public void setUseCaches(boolean newValue) {
        delegate.setUseCaches(newValue);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        delegate.setInstanceFollowRedirects(followRedirects);
    }
}
