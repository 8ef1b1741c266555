/*
 * Holds the string key names that the app's classes share; VocServiceWrapper reads
 * CELLULAR_CACHING_ENABLED from the default SharedPreferences to pick its network preference.
 */
package com.belratro.util.gcm;

public class QuickstartPreferences {

    public static final String GCM_TOKEN = "gcmToken";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String GCM_ON = "gcmOn";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String CACHE_CLEAR_DATE = "cachecleardate";
    public static final String CELLULAR_CACHING_ENABLED = "enableCellularCaching";
    public static final String CACHING_ENABLED = "enableCaching";
}
