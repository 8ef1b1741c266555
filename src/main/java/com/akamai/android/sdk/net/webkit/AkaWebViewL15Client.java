/*
 * Serves each WebView resource load through a connection opened with AkaURLStreamHandler, handing
 * that connection's stream, content type and encoding back to the WebView.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;

import java.io.IOException;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
public class AkaWebViewL15Client extends WebViewClient {

    /**
     * Declared final so subclasses cannot replace the routing; only IOException is caught, so
     * other failures, such as the cast to AkaURLConnection failing, propagate to the WebView.
     */
    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        WebResourceResponse response;
        AkaURLConnection urlConnection = null;
        try {
            URL connectUrl = new URL(null, url, new AkaURLStreamHandler());

            urlConnection = (AkaURLConnection) connectUrl.openConnection();

            String contentType = urlConnection.getContentType();
            String contentEncoding = urlConnection.getContentEncoding();

            if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
                // Hand HTML to the WebView as plain "text/html" with UTF-8 encoding
                contentType = "text/html";
                contentEncoding = "UTF-8";
            }
            response = new WebResourceResponse(contentType, contentEncoding, urlConnection.getInputStream());
        } catch (IOException e) {
            // On IOException the connection is disconnected if it was opened, and the super call
            // lets the WebView load the URL itself, since the default WebViewClient returns null.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            e.printStackTrace();
            response = super.shouldInterceptRequest(view, url);
        }
        return response;
    }
}
