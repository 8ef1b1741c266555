/*
 * Builds the URLs the client calls: the collector that posted data goes to, the in-app message
 * endpoints and the tags endpoint. Each getter starts from a fixed constant, and some switch to a
 * dev-mode constant when PyzeMetrics.getDevModeMetaValue is true for the PyzeManager context. Each
 * result passes through hosted, which rereads the package meta-data on every call, so nothing is
 * cached.
 */
package com.valravik.android.service;

import android.content.Context;
import android.content.pm.PackageManager;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;

public class PyzeRestAPI
{
    private final static String PyzeRestAPI_API_URL = "https://collector.analytics.example";
    /**
     * Suffix that getPyzeRestApiUrlClasses appends to the collector URL; the result is the address
     * PyzeNetworkManager.save posts to.
     */
    private static String PyzeRestAPI_API_URL_CLASSES = "/";
    private final static String PYZE_IN_APP_END_POINT = "https://growth.analytics.example/api/inapp/";
    private final static String PYZE_DEVMODE_INAPP_ENDPOINT= "https://growth.analytics.example/api/devmode/inapp/";
    private static final String IN_APP_MSG_GET_MESSAGE = "getmessage/";
    private static final String IN_APP_MSG_METADATA = "newUnFetched/";
    private static final String IN_APP_MSG_COUNT = "count/";
    private static final String IN_APP_MSG_GET_MESSAGE_ALL ="getInAppMessages";
    private static final String GET_TAGS="https://growth.analytics.example/api/user-personalization/gettags";

    /**
     * Normal and dev-mode pair that getTagsUrl chooses between.
     */
    private final static String PYZE_PER_ENDPOINT= "https://growth.analytics.example/api/user-personalization/gettags";

    private final static String PYZE_DEVMODE_PER_ENDPOINT= "https://growth.analytics.example/api/devmode/user-personalization/gettags";


    public static String getPyzeRestAPIAPIUrl()
    {
        return hosted(PyzeRestAPI_API_URL);
    }

    /**
     * The app's "PyzeHost" meta-data, when given, takes the place of the "https://" that the hosts
     * above start with: http://127.0.0.1:8089/pyze/ reaches them as paths of the stand-in server.
     */
    private static String hosted(String url)
    {
        Context context = PyzeManager.getContext();
        try
        {
            // Only a String value under PyzeHost is used; any other type, or no entry, leaves the
            // URL unchanged.
            Object host = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get("PyzeHost");
            // The pattern is anchored, so only a leading scheme is swapped: a host value H
            // followed by the host name and path that came after the scheme.
            return host instanceof String ? url.replaceFirst("^https://", (String) host) : url;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // If the package can't be found, the constant is returned unchanged.
            return url;
        }
    }

    public static String getPyzeRestApiUrlClasses()
    {
        // The suffix is added after hosted runs, so it is never rewritten.
        return getPyzeRestAPIAPIUrl() + PyzeRestAPI_API_URL_CLASSES;
    }

    public static String getPyzeInAppEndPoint()
    {
        // Dev mode is reread on every call, so the count and metadata URLs both follow it.
        if(PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()))
        {
            return hosted(PYZE_DEVMODE_INAPP_ENDPOINT);
        }
        else
        {
            return hosted(PYZE_IN_APP_END_POINT);
        }
    }

    public static  String getUnreadMessageCountApi(){

        String url = getPyzeInAppEndPoint();
        // In normal mode this is the in-app endpoint followed by count/.
        return url + IN_APP_MSG_COUNT;

    }

    public static  String getUnreadMessageMetadataApi(){
        String url = getPyzeInAppEndPoint();
        return url + IN_APP_MSG_METADATA;

    }

    public static  String getUnreadMessageApi(){

        // Unlike the count and metadata URLs, this always uses the non-dev in-app endpoint, and
        // the suffix is joined before hosted runs.
        return hosted(PYZE_IN_APP_END_POINT + IN_APP_MSG_GET_MESSAGE);

    }

    public static  String getAllUnreadMessagesApi(){

        return hosted(PYZE_IN_APP_END_POINT + IN_APP_MSG_GET_MESSAGE_ALL);

    }

    public static String getTagsUrl()
    {
        // Same dev-mode switch as getPyzeInAppEndPoint, applied to the two gettags endpoints.
        if(PyzeMetrics.getDevModeMetaValue(PyzeManager.getContext()))
        {
            return hosted(PYZE_DEVMODE_PER_ENDPOINT);
        }
        else
            return hosted(PYZE_PER_ENDPOINT);
    }
}
