/*
 * Supplies SSL sockets to the Apache HTTP client from its own TLS SSLContext. The layered
 * createSocket wraps an existing socket and runs the inherited hostname verifier before returning
 * it. The no-argument form returns an unconnected socket from the same context.
 */
package com.valravik.android.service.client;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllCertsSSLSocketFactory extends SSLSocketFactory
{
    /**
     * Created before the constructor body runs; getInstance may throw NoSuchAlgorithmException,
     * which the constructor declares.
     */
    SSLContext sslContext = SSLContext.getInstance("TLS");

    /**
     * The truststore goes only to the superclass; the sockets made here come from sslContext.
     */
    public TrustAllCertsSSLSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
    {
        super(truststore);

        // Uses the platform's default trust managers, so server certificates are verified.
        sslContext.init(null, null, null);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        // verify throws if the host name doesn't match the peer certificate, so a mismatched
        // socket is never returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException
    {
        return sslContext.getSocketFactory().createSocket();
    }
}
