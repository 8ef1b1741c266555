/*
 * One news video item parsed by Gson, with each field mapped to a feed JSON key such as
 * media:share. Besides the parsed data, it carries local state: list position, play and mute
 * flags, queue and liked flags, and a cached file path. Counts come in two parts: server totals
 * (share, like, loopCount) and local deltas that BelratroDataStore.mergeCounts folds into those
 * totals.
 */
package com.belratro.io.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class NewsIn60 {
    @SerializedName("id")
    public String id;
    @SerializedName("media:duration")
    public String duration;
    @SerializedName("title")
    public String title;
    /**
     * Server share total stored as a string; mergeCounts rebuilds it from this value and
     * shareCount.
     */
    @SerializedName("media:share")
    public String share;
    @SerializedName("media:like")
    public String like;
    @SerializedName("storylink")
    public String storylink;
    @SerializedName("link")
    public String link;
    @SerializedName("pubDate")
    public String pubDate;
    @SerializedName("media:filepath")
    public String filepath;
    @SerializedName("category_id")
    public String category_id;
    @SerializedName("media:thumbnail")
    public String thumbnail;
    @SerializedName("media:by_line")
    public String source;
    @SerializedName("media:courtesy")
    public String credits;
    @SerializedName("media:fullimage")
    public String fullImage;
    @SerializedName("media:category")
    public String category;
    /**
     * Numeric, unlike share and like, so mergeCounts adds videoLoopCount to it directly.
     */
    @SerializedName("media:loopCount")
    public long loopCount;
    @SerializedName("media:audioEnabled")
    public String audioEnabled;
    public boolean currentPlaying;
    /**
     * Items start muted.
     */
    public boolean isSilent = true;
    /**
     * Set by BelratroAdWrapper's three-argument constructor.
     */
    public int itemPos;
    /**
     * Local deltas added to like and share by BelratroDataStore.mergeCounts, then reset to 0.
     */
    public int likesCount;
    public int shareCount;
    public long videoLoopCount;
    public boolean isLiked;
    public boolean isQued = false;
    public String localPath;

    public boolean isCurrentPlaying() {
        return currentPlaying;
    }

    public void setCurrentPlaying(boolean currentPlaying) {
        this.currentPlaying = currentPlaying;
    }

    /**
     * Plain items are never ads; ads travel in BelratroAdWrapper instead.
     */
    public boolean isAd() {
        return false;
    }

    /**
     * Any non-empty localPath counts as cached; the file itself is not checked.
     */
    public boolean isCached() {
        return TextUtils.isEmpty(localPath) ? false : true;
    }

    public boolean isPathEmpty() {
        return TextUtils.isEmpty(filepath);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Each label is followed directly by its value with no separator.
        sb.append("\n \n Title").append(title).append("\n ID").append(id).append("\n URL").append(filepath);
        sb.append("\n \n");
        return sb.toString();
    }


}
