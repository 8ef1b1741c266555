/*
 * Loads, caches and refreshes the app's remote configuration and answers URL lookups from it. A
 * single instance is created by getInstance, which stores the context and result receiver in
 * static fields, opens private shared preferences and parses the last saved config JSON. It parses
 * built-in JSON instead when nothing is saved or the saved text fails to parse. requestConfig then
 * fetches a fresh Config through Volley; on success processData swaps it into the shared static
 * mConfig, saves it to preferences, optionally sends a local "config-fetch" broadcast and signals
 * the receiver. The getters read whichever config is current, so getInstance must have run before
 * any of them.
 */
package com.belratro.io;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.model.Config;
import com.belratro.io.model.Navigation;
import com.belratro.util.GsonRequest;
import com.belratro.util.LogUtils;
import com.belratro.util.io.VolleyRequestQueue;

import java.io.File;

/**
 * Process-wide singleton whose state lives in static fields, so every caller shares one config,
 * one preferences handle and one receiver.
 */
public class ConfigHandler {
    /**
     * Bundled JSON text for a full Config, matching the literal that initConfig parses when
     * nothing is cached.
     */
    private static final String DEFAULT_CONFIG = "{\"colorCodeMap\":{\"glitz\":\"#9657BB\",\"rofl\":\"#30BADC\",\"buzzing\":\"#0186C9\",\"newsmaker\":\"#1878C2\",\"out of this world\":\"#EBBE23\",\"tech\":\"#30BADC\",\"oops\":\"#F23D2E\",\"omg\":\"#F23D2E\",\"comedy\":\"#BF19E0\",\"sports\":\"#5FB85C\",\"viral\":\"#E6598A\",\"hollywood gyaan\":\"#B50347\",\"bollywood tamasha\":\"#9657BB\",\"default\":\"#BFBDBD\",\"woah!\":\"#EBBE23\",\"dubsmash\":\"#DB79AE\",\"trending\":\"#DD3F77\",\"news\":\"#293D56\",\"caught on tape\":\"#60647D\",\"seriously?!\":\"#CE9156\",\"people\":\"#5D39CE\"},\"customapis\":{\"api\":[{\"type\":\"versionName\",\"url\":\"1.0\"},{\"type\":\"versionCode\",\"url\":\"1\"},{\"type\":\"GA\",\"url\":\"UA-00000000-0\"},{\"type\":\"feedback_email\",\"url\":\"feedback@app.example\"},{\"type\":\"news_in_60_secs_starttime\",\"url\":\"02:00:00,08:00:00,17:00:00\"},{\"type\":\"news_in_60_secs_startduration\",\"url\":\"09:00:00\"},{\"type\":\"news_in_60_secs\",\"url\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\"},{\"type\":\"news_in_60_secs_default_text\",\"url\":\"News in 60 seconds will be available in\"},{\"type\":\"news_in_60_secs_post_api\",\"url\":\"http://cms.videos.example/misc/content-like/share/\"},{\"type\":\"news_in_60_secs_ads_native_site_id\",\"url\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\"},{\"type\":\"news_in_60_secs_ads_native_position\",\"url\":\"4\"},{\"type\":\"news_in_60_secs_ads_native_frequency_cap\",\"url\":\"4\"},{\"type\":\"category_colour_codes\",\"url\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\"},{\"type\":\"terms_page\",\"url\":\"http://drop.example/apps/pages/terms.html\"}]},\"propMap\":{\"news_in_60_secs_post_api\":\"http://cms.videos.example/misc/content-like/share/\",\"terms_page\":\"http://drop.example/apps/pages/terms.html\",\"category_colour_codes\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\",\"versionCode\":\"1\",\"news_in_60_secs_ads_native_site_id\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\",\"news_in_60_secs\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\",\"news_in_60_secs_starttime\":\"02:00:00,08:00:00,17:00:00\",\"news_in_60_secs_startduration\":\"09:00:00\",\"GA\":\"UA-00000000-0\",\"versionName\":\"1.0\",\"news_in_60_secs_default_text\":\"News in 60 seconds will be available in\",\"news_in_60_secs_ads_native_frequency_cap\":\"4\",\"feedback_email\":\"feedback@app.example\",\"news_in_60_secs_ads_native_position\":\"4\"}}";
    private static final String TAG = LogUtils.makeLogTag(ConfigHandler.class);
    /**
     * Set once by the first getInstance call; volatile so that another thread's unlocked null
     * check sees the assignment.
     */
    private static volatile ConfigHandler instance=null;
    /**
     * Opened in getInstance on first use; initConfig, saveConfig and isConfigCached all read or
     * write through this one handle.
     */
    private static SharedPreferences mSharedPrefs;
    /**
     * Context kept from the first getInstance call; processData sends its broadcast through it,
     * not through the context given to requestConfig.
     */
    private static Context ctx;
    /**
     * Receiver kept from the first getInstance call; may be null, which processData checks before
     * sending.
     */
    private static volatile DetachableResultReceiver mResultreceiver;
    /**
     * Public key name; the same string appears as a key in the bundled config JSON.
     */
    public static final String news_in_60_secs="news_in_60_secs";

    /**
     * Current parsed config shared by all readers; initConfig and processData replace it as a
     * whole.
     */
    private static Config mConfig=null;
    private ConfigHandler(){
    }

    /**
     * Returns the shared instance, creating it on the first call. Only the first call's context
     * and receiver are kept; later calls return the existing object and ignore both arguments. A
     * null context on the first call fails at getSharedPreferences.
     */
    public static ConfigHandler getInstance(Context context, DetachableResultReceiver mReceiver){
        if(instance==null){
            // Creation runs under the class lock; the outer null test skips the lock once the
            // instance exists.
            synchronized (ConfigHandler.class){
                instance=new ConfigHandler();
                ctx=context;
                mResultreceiver=mReceiver;
                mSharedPrefs=ctx.getSharedPreferences(
                        "ndtv_shared_prefs", Context.MODE_PRIVATE);
                // Loading here means getConfig returns a parsed Config as soon as getInstance
                // returns, before any network fetch has finished.
                initConfig();
            }
        }
        return instance;
    }

    private static void initConfig() {

        Gson gson = new Gson();
        // APP_CONFIG is written by saveConfig; the empty-string default marks a run with nothing
        // saved yet.
        String configJson=mSharedPrefs.getString("APP_CONFIG","");
        // Example: on a fresh install getString returns "", so the built-in JSON on the next line
        // is parsed instead.
        if(configJson.equals(""))
            configJson="{\"colorCodeMap\":{\"glitz\":\"#9657BB\",\"rofl\":\"#30BADC\",\"buzzing\":\"#0186C9\",\"newsmaker\":\"#1878C2\",\"out of this world\":\"#EBBE23\",\"tech\":\"#30BADC\",\"oops\":\"#F23D2E\",\"omg\":\"#F23D2E\",\"comedy\":\"#BF19E0\",\"sports\":\"#5FB85C\",\"viral\":\"#E6598A\",\"hollywood gyaan\":\"#B50347\",\"bollywood tamasha\":\"#9657BB\",\"default\":\"#BFBDBD\",\"woah!\":\"#EBBE23\",\"dubsmash\":\"#DB79AE\",\"trending\":\"#DD3F77\",\"news\":\"#293D56\",\"caught on tape\":\"#60647D\",\"seriously?!\":\"#CE9156\",\"people\":\"#5D39CE\"},\"customapis\":{\"api\":[{\"type\":\"versionName\",\"url\":\"1.0\"},{\"type\":\"versionCode\",\"url\":\"1\"},{\"type\":\"GA\",\"url\":\"UA-00000000-0\"},{\"type\":\"feedback_email\",\"url\":\"feedback@app.example\"},{\"type\":\"news_in_60_secs_starttime\",\"url\":\"02:00:00,08:00:00,17:00:00\"},{\"type\":\"news_in_60_secs_startduration\",\"url\":\"09:00:00\"},{\"type\":\"news_in_60_secs\",\"url\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\"},{\"type\":\"news_in_60_secs_default_text\",\"url\":\"News in 60 seconds will be available in\"},{\"type\":\"news_in_60_secs_post_api\",\"url\":\"http://cms.videos.example/misc/content-like/share/\"},{\"type\":\"news_in_60_secs_ads_native_site_id\",\"url\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\"},{\"type\":\"news_in_60_secs_ads_native_position\",\"url\":\"4\"},{\"type\":\"news_in_60_secs_ads_native_frequency_cap\",\"url\":\"4\"},{\"type\":\"category_colour_codes\",\"url\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\"},{\"type\":\"terms_page\",\"url\":\"http://drop.example/apps/pages/terms.html\"}]},\"propMap\":{\"news_in_60_secs_post_api\":\"http://cms.videos.example/misc/content-like/share/\",\"terms_page\":\"http://drop.example/apps/pages/terms.html\",\"category_colour_codes\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\",\"versionCode\":\"1\",\"news_in_60_secs_ads_native_site_id\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\",\"news_in_60_secs\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\",\"news_in_60_secs_starttime\":\"02:00:00,08:00:00,17:00:00\",\"news_in_60_secs_startduration\":\"09:00:00\",\"GA\":\"UA-00000000-0\",\"versionName\":\"1.0\",\"news_in_60_secs_default_text\":\"News in 60 seconds will be available in\",\"news_in_60_secs_ads_native_frequency_cap\":\"4\",\"feedback_email\":\"feedback@app.example\",\"news_in_60_secs_ads_native_position\":\"4\"}}";
        try {
            // Gson throws on malformed JSON, which sends control to the catch block to parse the
            // built-in text.
            mConfig=gson.fromJson(configJson, Config.class);
        } catch (Exception e) {
            // cached config could not be parsed, fall back to the bundled default
            configJson="{\"colorCodeMap\":{\"glitz\":\"#9657BB\",\"rofl\":\"#30BADC\",\"buzzing\":\"#0186C9\",\"newsmaker\":\"#1878C2\",\"out of this world\":\"#EBBE23\",\"tech\":\"#30BADC\",\"oops\":\"#F23D2E\",\"omg\":\"#F23D2E\",\"comedy\":\"#BF19E0\",\"sports\":\"#5FB85C\",\"viral\":\"#E6598A\",\"hollywood gyaan\":\"#B50347\",\"bollywood tamasha\":\"#9657BB\",\"default\":\"#BFBDBD\",\"woah!\":\"#EBBE23\",\"dubsmash\":\"#DB79AE\",\"trending\":\"#DD3F77\",\"news\":\"#293D56\",\"caught on tape\":\"#60647D\",\"seriously?!\":\"#CE9156\",\"people\":\"#5D39CE\"},\"customapis\":{\"api\":[{\"type\":\"versionName\",\"url\":\"1.0\"},{\"type\":\"versionCode\",\"url\":\"1\"},{\"type\":\"GA\",\"url\":\"UA-00000000-0\"},{\"type\":\"feedback_email\",\"url\":\"feedback@app.example\"},{\"type\":\"news_in_60_secs_starttime\",\"url\":\"02:00:00,08:00:00,17:00:00\"},{\"type\":\"news_in_60_secs_startduration\",\"url\":\"09:00:00\"},{\"type\":\"news_in_60_secs\",\"url\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\"},{\"type\":\"news_in_60_secs_default_text\",\"url\":\"News in 60 seconds will be available in\"},{\"type\":\"news_in_60_secs_post_api\",\"url\":\"http://cms.videos.example/misc/content-like/share/\"},{\"type\":\"news_in_60_secs_ads_native_site_id\",\"url\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\"},{\"type\":\"news_in_60_secs_ads_native_position\",\"url\":\"4\"},{\"type\":\"news_in_60_secs_ads_native_frequency_cap\",\"url\":\"4\"},{\"type\":\"category_colour_codes\",\"url\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\"},{\"type\":\"terms_page\",\"url\":\"http://drop.example/apps/pages/terms.html\"}]},\"propMap\":{\"news_in_60_secs_post_api\":\"http://cms.videos.example/misc/content-like/share/\",\"terms_page\":\"http://drop.example/apps/pages/terms.html\",\"category_colour_codes\":\"{\\\"categories\\\": [{\\\"default\\\": \\\"#BFBDBD\\\"},{\\\"Bollywood Tamasha\\\": \\\"#9657BB\\\"},{\\\"Viral\\\": \\\"#E6598A\\\"},{\\\"Trending\\\": \\\"#DD3F77\\\"},{\\\"OMG\\\": \\\"#F23D2E\\\"},{\\\"Woah!\\\": \\\"#50CBA7\\\"},{\\\"ROFL\\\": \\\"#30BADC\\\"},{\\\"woah!\\\": \\\"#EBBE23\\\"},{\\\"Out of this world\\\": \\\"#EBBE23\\\"},{\\\"Hollywood Gyaan\\\": \\\"#B50347\\\"},{\\\"People\\\": \\\"#5D39CE\\\"},{\\\"Newsmaker\\\": \\\"#1878C2\\\"},{\\\"Buzzing\\\": \\\"#0186C9\\\"},{\\\"Caught on Tape\\\": \\\"#60647D\\\"},{\\\"Oops\\\": \\\"#F23D2E\\\"},{\\\"Seriously?!\\\": \\\"#CE9156\\\"},{\\\"News\\\": \\\"#293D56\\\"},{\\\"Dubsmash\\\": \\\"#DB79AE\\\"},{\\\"Comedy\\\": \\\"#BF19E0\\\"},{\\\"Tech\\\": \\\"#30BADC\\\"},{\\\"Sports\\\": \\\"#5FB85C\\\"},{\\\"Glitz\\\": \\\"#9657BB\\\"}]}\",\"versionCode\":\"1\",\"news_in_60_secs_ads_native_site_id\":\"/YOUR_AD_NETWORK_CODE/native_ios_news\",\"news_in_60_secs\":\"http://api.videos.example/apis/search/mjson/client_key/YOUR_CLIENT_KEY/?type\\u003dfeatured\\u0026slug\\u003dnews-in-60-secs\\u0026extra_params\\u003dby_line,filepath,category,socialshare,fullimage,storylink\\u0026private_video\\u003d1\\u0026pageSize\\u003d10\\u0026pageNumber\\u003d1\\u0026video_format\\u003dwebm\\u0026source\\u003d16\",\"news_in_60_secs_starttime\":\"02:00:00,08:00:00,17:00:00\",\"news_in_60_secs_startduration\":\"09:00:00\",\"GA\":\"UA-00000000-0\",\"versionName\":\"1.0\",\"news_in_60_secs_default_text\":\"News in 60 seconds will be available in\",\"news_in_60_secs_ads_native_frequency_cap\":\"4\",\"feedback_email\":\"feedback@app.example\",\"news_in_60_secs_ads_native_position\":\"4\"}}";
            // Reparses using the built-in text; an exception thrown here is not caught, so after
            // the finally block runs it propagates out of getInstance.
            mConfig=gson.fromJson(configJson, Config.class);
        } finally {
            // buildConfig runs whichever branch set mConfig, so the cached path and the fallback
            // path end in the same post-parse step.
            mConfig.buildConfig();
        }
    }

    /**
     * Queues an asynchronous request for feedUrl whose response GsonRequest turns into a Config;
     * the method returns at once without changing mConfig. The flag b decides whether a local
     * broadcast follows a successful fetch. The ctx parameter only reaches the request queue.
     */
    public void requestConfig(final Context ctx,String feedUrl, final boolean b) {
        GsonRequest<Config> gsonRequest = new GsonRequest<Config>(
                feedUrl,
                Config.class,
                null,
                new Response.Listener<Config>() {
                    @Override
                    public void onResponse(Config config) {
                        // Runs only when the request succeeds with a parsed Config.
                        LogUtils.LOGD(TAG, "Config Fetched");

                        // The new config is applied, saved and announced in processData; b is
                        // passed through unchanged.
                        processData(config,b);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are only logged: mConfig keeps its previous value, and neither
                        // the broadcast nor the receiver signal happens.
                        LogUtils.LOGE(TAG,error.getMessage());
                        error.printStackTrace();
                    }
                });
        // The request is only queued here; nothing changes until a response or an error arrives.
        VolleyRequestQueue.getInstance(ctx).addToRequestQueue(gsonRequest);
    }
    public static File cacheLoc=null;
    /**
     * Makes a fetched config current. mConfig is replaced and built first, so the getters use it
     * at once. It is then saved, so the next initConfig starts from it instead of the built-in
     * JSON.
     */
    private void processData(Config config, boolean b) {
        mConfig=config;
        mConfig.buildConfig();
        saveConfig(config);
       // Example: requestConfig(ctx, url, true) ends with a "config-fetch" broadcast; with false,
       // only the receiver is signalled.
       if(b==true) {
           Intent intent = new Intent("config-fetch");
           LocalBroadcastManager.getInstance(ctx).sendBroadcast(intent);
       }
        // 3: the config is refreshed, so a content fetch that failed may be tried again.
        if (mResultreceiver != null) mResultreceiver.send(3, null);
    }

    /**
     * True only after saveConfig has committed at least once; nothing in this class sets the flag
     * back to false.
     */
    public boolean isConfigCached(){
        return mSharedPrefs.getBoolean("CONFIG_CACHE",false);
    }

    /**
     * Stores c as Gson JSON under APP_CONFIG, the key initConfig reads, and sets CONFIG_CACHE.
     * commit writes synchronously on the calling thread, so both values are on disk before this
     * method returns.
     */
    void saveConfig(Config c){
        SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
        Gson gson = new Gson();
        String configJson = gson.toJson(c);
        prefsEditor.putString("APP_CONFIG", configJson);
        prefsEditor.putBoolean("CONFIG_CACHE", true);
        prefsEditor.commit();
    }

    /**
     * Returns the shared object itself; callers holding an earlier result do not see later
     * replacements unless they call again.
     */
    public Config getConfig(){

        return mConfig;

    }

    /**
     * Returns the URL of the first navigation entry whose title equals "trending" ignoring case,
     * so "Trending" or "TRENDING" both match. Returns "" when no entry matches. mConfig, its
     * navigation list and each title must be non-null, or the loop throws NullPointerException.
     */
    public String getTrendingUrl(){
        for(Navigation n:mConfig.navigation){
            if(n.title.equalsIgnoreCase("trending")){
                return n.url;
            }
        }
        return "";
    }

    /**
     * Same linear, case-insensitive search as getTrendingUrl, matching the title "Categories";
     * returns "" when no entry has that title.
     */
    public String getCategoryUrl() {
        for(Navigation n:mConfig.navigation){
            if(n.title.equalsIgnoreCase("Categories")){
                return n.url;
            }
        }
        return "";
    }
    /**
     * Same search again for the title "Home"; with duplicate titles the earliest entry in the
     * navigation list wins.
     */
    public String getHomeUrl() {
        for(Navigation n:mConfig.navigation){
            if(n.title.equalsIgnoreCase("Home")){
                return n.url;
            }
        }
        return "";
    }
}
