/*
 * Volley request that hands the raw response body to the listener as a byte array, with no
 * decoding. Any form parameters supplied at construction are sent as the request body.
 */
package com.belratro.util.io;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.util.HashMap;
import java.util.Map;

/**
 * Request whose answer is the whole response body, as bytes (a video file).
 */
public class InputStreamVolleyRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> mListener;
    private final Map<String, String> mParams;

    public InputStreamVolleyRequest(int method, String url, Response.Listener<byte[]> listener,
            Response.ErrorListener errorListener, HashMap<String, String> params) {
        super(method, url, errorListener);
        mListener = listener;
        mParams = params;
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley encodes this map as the body only for methods that carry one, such as POST or
        // PUT.
        return mParams;
    }

    @Override
    protected void deliverResponse(byte[] response) {
        // Volley calls this on the main thread by default, after parseNetworkResponse has run on a
        // network thread.
        mListener.onResponse(response);
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        // The whole body is held in memory, and cache metadata is taken from the response headers.
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }
}
