package com.belratro.io;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.io.model.Newsin60Items;
import com.belratro.provider.ContentProviderUtils;
import com.belratro.ui.BelratroExcetpion;
import com.belratro.ui.HomeActivity;
import com.belratro.util.GsonRequest;
import com.belratro.util.LogUtils;
import com.belratro.util.io.VolleyRequestQueue;

import java.nio.charset.Charset;

/**
 * Fetches the video lists of one category into BelratroDataStore and tells the receiver: result
 * code 1 when a page is stored, 2 when the request failed. Also posts the like, share and loop
 * counts of the category's videos.
 */
public class BelratroHandler {
    private static final String TAG = LogUtils.makeLogTag(BelratroHandler.class);
    public static final int RESULT_CONTENT_STORED = 1;
    public static final int RESULT_CONTENT_ERROR = 2;

    private final String mCategory;
    private final DetachableResultReceiver mReceiver;

    public BelratroHandler(String category, DetachableResultReceiver receiver) {
        mCategory = category;
        mReceiver = receiver;
    }

    public void requestContent(Context ctx, String url, int page) {
        requestContent(ctx, url, page, false);
    }

    /**
     * Requests page `page` of the list at url (a template holding @page and @size). The first page
     * replaces what is stored under the category, later pages are appended. The list asked for
     * becomes HomeActivity's current one, which its paging and filter read.
     */
    public void requestContent(Context ctx, String url, final int page, boolean liked) {
        HomeActivity.currContentUrl = url;
        HomeActivity.currContentCategory = mCategory;
        String pageSize = String.valueOf(ConfigHandler.getInstance(ctx, null).getConfig().getPageSizeInt());
        String requestUrl = url.replace("@page", String.valueOf(page)).replace("@size", pageSize);
        LogUtils.LOGD(TAG, "requestContent " + requestUrl);
        GsonRequest<Newsin60Items> request = new GsonRequest<Newsin60Items>(requestUrl, Newsin60Items.class, null,
                new Response.Listener<Newsin60Items>() {
                    @Override
                    public void onResponse(Newsin60Items items) {
                        BelratroDataStore.getInstance().appendNewsin60Items(mCategory, items, page);
                        mReceiver.send(RESULT_CONTENT_STORED, null);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        LogUtils.LOGE(TAG, error.getMessage());
                        mReceiver.send(RESULT_CONTENT_ERROR, null);
                    }
                });
        VolleyRequestQueue.getInstance(ctx).addToRequestQueue(request);
    }

    /**
     * Requests the liked videos (the ids kept by the ReadItems provider) through the favourites
     * URL; throws when nothing is liked yet.
     */
    public void requestContent(Context ctx, String favUrl, boolean liked) throws BelratroExcetpion {
        requestContent(ctx, favUrl, liked, ContentProviderUtils.fetchLikedItemsIds(ctx));
    }

    /**
     * Requests the videos of the comma-separated ids (one id for a notification) through the
     * favourites URL, all in one page.
     */
    public void requestContent(Context ctx, String favUrl, boolean liked, String vixIds) throws BelratroExcetpion {
        if (TextUtils.isEmpty(vixIds)) {
            throw new BelratroExcetpion();
        }
        String size = String.valueOf(vixIds.split(",").length);
        requestContent(ctx, favUrl.replace("@ids", vixIds).replace("@size", size), 1, liked);
    }

    /**
     * Posts the counts JSON to the config's post URL; once the server has them, they are folded
     * into the stored videos of the category.
     */
    public void postCounts(Context ctx, final String countsJson) {
        String url = ConfigHandler.getInstance(ctx, null).getConfig().getBelratroPostUri();
        StringRequest request = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                BelratroDataStore.getInstance().mergeCounts(mCategory);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LogUtils.LOGE(TAG, error.getMessage());
            }
        }) {
            @Override
            public byte[] getBody() {
                return countsJson.getBytes(Charset.forName("UTF-8"));
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }
        };
        VolleyRequestQueue.getInstance(ctx).addToRequestQueue(request);
    }
}
