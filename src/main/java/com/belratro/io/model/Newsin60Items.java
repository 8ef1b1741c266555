/*
 * One page of news items with its total and validity times; appeendItems grows the list so later
 * pages stack onto the first one kept by BelratroDataStore.
 */
package com.belratro.io.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Newsin60Items {
    @SerializedName("results")
    public List<NewsIn60> mNews60List;
    @SerializedName("total")
    public int total;
    @SerializedName("starttime")
    public String starttime;
    @SerializedName("expiretime")
    public String expiretime;
    public static int sTotalDownloaded = 0;

    public void appeendItems(Newsin60Items tmp) {
        // Changes this list in place; both lists must be non-null.
        mNews60List.addAll(tmp.mNews60List);

    }
}
