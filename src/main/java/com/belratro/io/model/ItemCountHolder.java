/*
 * One item's like, share and loop counts; the constructor turns them into strings, so likeCount 5
 * gives like "5".
 */
package com.belratro.io.model;

public class ItemCountHolder {
    public String id;
    public String like;
    public String share;
    public String loop;

    public ItemCountHolder(String Id, int likeCount, int shareCount, long loopCount) {
        id = Id;
        like = String.valueOf(likeCount);
        share = String.valueOf(shareCount);
        loop = String.valueOf(loopCount);
    }
}
