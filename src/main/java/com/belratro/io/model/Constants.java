/*
 * Shared string keys: preference names, config lookup keys, the client code and video argument,
 * plus the news feed's category names and the keys for its start time and duration.
 */
package com.belratro.io.model;

public interface Constants {
    String SHARED_PREFS = "ndtv_shared_prefs";
    String BELRATRO_ORIGIN = "belratro_origin";
    String BELRATRO_ORIGIN_DEFAULT = "";
    /**
     * propMap key read by Config.getBelratroPostUri.
     */
    String NEWS_IN_60_SECS_POST_API = "news_in_60_secs_post_api";

    String NEWS_IN_60_CLIENT_CODE = "YOUR_CLIENT_CODE";
    String CLIENT_ID = "client_key";

    String NEWS_IN_60_VIDEO_ARG = "videos";


    public interface NewsIn60Types {
        String AUTO = "Auto";
        String BUSINESS = "Business";
        String ENTERTAINMENT = "Entertainment";
        String NEWS = "News";
        String GADGETS = "Gadgets";
        String SPORTS = "Sports";

        String NEWS_IN_60_START_DURIATION = "news_in_60_secs_startduration";
        String NEWS_IN_60_START_TIME = "news_in_60_secs_starttime";


    }
}
