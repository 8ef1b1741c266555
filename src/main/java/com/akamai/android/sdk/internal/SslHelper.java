/*
 * Builds SSL socket factories whose trust comes only from a keystore bundled as a raw resource,
 * choosing R.raw.server on API 17 and above and R.raw.server_below_api17 otherwise.
 * getSocketFactory produces a javax.net.ssl factory and caches it in a static field, while
 * getApacheSocketFactory builds a fresh Apache HTTP client factory on every call.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.akamai.android.sdk.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * A class that implements helper methods for setting up SSL connections. 
 *
 */

class SslHelper {

    /**
     * Set on the first successful build and reused by every later call in the process; it stays
     * null after a failure, so the next call tries again.
     */
    private static SSLSocketFactory cachedSocketFactory = null;

    public static SSLSocketFactory getSocketFactory(Context context) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            if (SslHelper.cachedSocketFactory == null) {
                // Uses the platform's default keystore type, whereas getApacheSocketFactory asks
                // for BKS explicitly.
                KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());

                InputStream in = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    in = context.getResources().openRawResource(R.raw.server);
                } else {
                    in = context.getResources().openRawResource(R.raw.server_below_api17);
                }
                trusted.load(in, "<keystore-password>".toCharArray());
                in.close();

                TrustManagerFactory trustAllCerts = TrustManagerFactory
                        .getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustAllCerts.init(trusted);

                SSLContext sslContext = SSLContext.getInstance("TLS");
                // No key managers means no client certificate is offered; null randomness selects
                // the default source.
                sslContext.init(null, trustAllCerts.getTrustManagers(), null);

                SslHelper.cachedSocketFactory = sslContext.getSocketFactory();
            }
            sslSocketFactory = SslHelper.cachedSocketFactory;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure is printed and yields null rather than throwing, so callers must check the
        // result.
        return sslSocketFactory;
    }

    /**
     * Unlike getSocketFactory, nothing is cached: the keystore is read and a new factory made on
     * each call. Every exception is logged under AnaSSLWrapper and null is returned.
     */
    public static org.apache.http.conn.ssl.SSLSocketFactory getApacheSocketFactory(Context context) {

        org.apache.http.conn.ssl.SSLSocketFactory sslSocketFactory = null;

        try {
            KeyStore.getDefaultType();

            KeyStore localTrustStore = KeyStore.getInstance("BKS");

            InputStream in = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                in = context.getResources().openRawResource(R.raw.server);
            } else {
                in = context.getResources().openRawResource(R.raw.server_below_api17);
            }

            localTrustStore.load(in, "<keystore-password>".toCharArray());
            in.close();

            sslSocketFactory = new org.apache.http.conn.ssl.SSLSocketFactory(localTrustStore);
        } catch (UnrecoverableKeyException e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        } catch (KeyStoreException e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        } catch (KeyManagementException e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        } catch (IOException e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        } catch (Exception e) {
            Log.d("AnaSSLWrapper", e.getMessage());
        }

        if (sslSocketFactory != null) {
            sslSocketFactory.setHostnameVerifier(new AllowAllHostnameVerifier());
        }

        return sslSocketFactory;
    }

}
