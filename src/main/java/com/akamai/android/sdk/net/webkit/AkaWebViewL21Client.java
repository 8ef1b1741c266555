/*
 * Routes WebView GET requests through a connection opened with AkaURLStreamHandler. The WebView's
 * request headers are copied onto that connection, and its body, content type, encoding and
 * response headers are returned. Any other method, or a failed load, returns null so the WebView
 * loads the resource itself.
 */
package com.akamai.android.sdk.net.webkit;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class AkaWebViewL21Client extends WebViewClient {

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        WebResourceResponse response = null;
        String method = request.getMethod(); // only "GET" requests are intercepted

        // A null or empty method is handled the same as GET.
        if (TextUtils.isEmpty(method) || method.equalsIgnoreCase("GET")) {
            AkaURLConnection urlConnection = null;
            try {
                URL connectUrl = new URL(null, request.getUrl().toString(), new AkaURLStreamHandler());

                urlConnection = (AkaURLConnection) connectUrl.openConnection();

                // Headers are copied before getContentType below, since a URLConnection's request
                // properties can only be set before it connects.
                Map<String, String> headerMap = request.getRequestHeaders();
                for (Map.Entry<String, String> entry: headerMap.entrySet()) {
                    urlConnection.setRequestProperty(entry.getKey(), entry.getValue());
                }

                String contentType = urlConnection.getContentType();
                String contentEncoding = urlConnection.getContentEncoding();

                if (contentType != null && contentType.toLowerCase().startsWith("text/html")) {
                    // Hand HTML to the WebView as plain "text/html" with UTF-8 encoding
                    contentType = "text/html";
                    contentEncoding = "UTF-8";
                }
                response = new WebResourceResponse(contentType, contentEncoding, urlConnection.getInputStream());
                response.setResponseHeaders(urlConnection.getResponseHeaders());
            } catch (IOException e) {
                // On IOException the opened connection is disconnected; if the failure came before
                // the response was built, null is returned and the WebView loads the URL itself.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                e.printStackTrace();
            }
        }
        return response;
    }
}
