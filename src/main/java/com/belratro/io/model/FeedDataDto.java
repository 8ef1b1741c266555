/*
 * Feed page with a string total, start and expiry times, and news items.
 */
package com.belratro.io.model;

import java.util.List;

public class FeedDataDto {

    public String total;
    public String starttime;
    public String expiretime;
    public List<NewsIn60> mNews60List;
    public static int sTotalDownloaded = 0;
}
