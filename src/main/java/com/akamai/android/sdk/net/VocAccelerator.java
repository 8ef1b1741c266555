package com.akamai.android.sdk.net;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.internal.AnaCacheService;
import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Main class for acceleration services.
 */
@SuppressWarnings({"WeakerAccess", "UnusedReturnValue"})
public class VocAccelerator {

  // host package name and version
  public static String sPackageName;

  // Singleton
  private static final VocAccelerator sInstance = new VocAccelerator();

  // foreground cache populate task
  private static final Runnable sForegroundFillTask = new Runnable() {
    @Override
    public void run() {
      final Context context = VocAccelerator.getInstance().getAppContext();
      if (context != null) {
        // start network quality detection
        AnaServiceUtil.startNQDetection(context);
        // if cache fill is not in progress, start it
        if (!AnaCacheService.isSyncInProgress() && AnaUtils.getSDKContext(context) == 2) {
          final Intent intent = new Intent(context, AnaCacheService.class);
          intent.setAction("com.akamai.anaina.FOREGROUND_FILL_CACHE");
          context.startService(intent);
        }
      }
    }
  };

  private final String tag = "VocAccelerator";

  // in-memory cache of secure preference values
  private Hashtable secureCache;

  private Context appContext;
  private boolean initialized;
  private final PageCache feedManager;
  private SharedPreferences sharedPreferences;
  private EncryptedPreferences securePrefs;
  private volatile boolean inForeground;

  private Application.ActivityLifecycleCallbacks lifecycleCallbacks;
  private AkaMultiPathHandler multiPathHandler;
  private ConnectivityManager connectivityManager;
  private AkaNetUtils netUtils;
  // session start time for generating session info
  private long sessionStartTime = -1;

  // map to keep track of events
  private HashMap eventStartTimes;

  // single thread executor for background tasks
  private ExecutorService executor;

  private VocAccelerator() {
    this.eventStartTimes = new HashMap();
    this.executor = Executors.newSingleThreadExecutor();
    this.secureCache = new Hashtable();
    this.feedManager = new PageCache();
    this.initialized = false;
  }

  /**
   * Returns the task for inserting GUI session data into database.
   *
   * @param timeStamp GUI session start time (UTC in msecs)
   * @param duration  GUI session duration (msecs)
   * @param subsystem GUI subsystem name
   * @return Runnable for inserting GUI session data into database
   */
  private Runnable createSessionStatsTask(final long timeStamp, final long duration, final String subsystem) {
    return new Runnable() {
      @Override
      public void run() {
        // if session storing is on
        if (getSecurePreferenceBoolean("store_session", false)) {
          insertSessionStats(timeStamp, duration, subsystem);
        }
      }
    };
  }

  /**
   * Retrieves network type.
   *
   * @param stats network quality stats
   * @return network type
   */
  private String getNetworkTypeName(final AnaNetworkQualityStatus stats) {
    String type = "";
    // if network type is available
    if (stats.networkType != -1) {
      type = stats.networkType == ConnectivityManager.TYPE_WIFI ? "wifi" : "cell";
    } else {
      // try to get the network type if connected
      final NetworkInfo wifiNw = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
      if (wifiNw != null && wifiNw.isConnected()) {
        type = "wifi";
      } else {
        final NetworkInfo mobileNw = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNw != null && mobileNw.isConnected()) {
          type = "cell";
        }
      }
    }

    return type;
  }

  /**
   * Starts async task for recording user events.
   *
   * @param eventName event name.
   * @param startTime event start time (UTC in msecs)
   * @param stopTime  event stop time (UTC in msecs)
   */
  private void recordUserEvent(final String eventName, final long startTime, final long stopTime) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        final boolean shouldLog = getSecurePreferenceBoolean("log_analytics", false);
        // if analytics logging is on
        if (appContext != null && shouldLog) {
          final ContentValues values = new ContentValues();
          values.put("name", eventName);
          values.put("starttime", startTime);
          values.put("stoptime", stopTime);
          appContext.getContentResolver().insert(AnaProviderContract.USER_EVENTS_URI, values);
        }
      }
    });
  }

  /**
   * Initializes cookie handler.
   */
  private void initCookies() {
    // init cookie manager
    WebCookieManager.initialize(appContext);
  }

  /**
   * Inserts  GUI session statistics.
   *
   * @param startTime GUI session start time (UTC in msecs)
   * @param duration  GUI session duration (msecs)
   * @param subsystem GUI subsystem name
   */
  private void insertSessionStats(final long startTime, final long duration, final String subsystem) {
    if (appContext != null && startTime > 0 && duration < startTime) {
      final ContentValues values = new ContentValues();
      values.put("timestamp", startTime);
      values.put("duration", duration);
      values.put("name", subsystem);
      appContext.getContentResolver().insert(AnaProviderContract.ACTIVITY_SESSION_STATS_URI, values);
    }
  }

  /**
   * Registers activity lifecycle listener for recording GUI sessions.
   */
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private void registerLifecycleCallbacks() {
    sessionStartTime = AnaUtils.getCurrentUTCTimeInMillis();
    lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

      @Override
      public void onActivityCreated(Activity activity, Bundle bundle) {

      }

      @Override
      public void onActivityStarted(Activity activity) {

      }

      // mark app as in foreground and start foreground cache fill
      @Override
      public void onActivityResumed(Activity activity) {
        sessionStartTime = AnaUtils.getCurrentUTCTimeInMillis();
        inForeground = true;
        executor.submit(sForegroundFillTask);
      }

      @Override
      public void onActivityPaused(Activity activity) {
        final long stopTime = AnaUtils.getCurrentUTCTimeInMillis();
        final long duration = stopTime - sessionStartTime;
        // record gui session
        executor.submit(createSessionStatsTask(sessionStartTime, duration, activity.getLocalClassName()));
        inForeground = false;
      }

      @Override
      public void onActivityStopped(Activity activity) {

      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

      }

      @Override
      public void onActivityDestroyed(Activity activity) {

      }
    };
  }

  /**
   * @return single instance of VocAccelerator
   */
  public static VocAccelerator getInstance() {
    return sInstance;
  }

  // method to clear cached feature flags
  public void clearCapabilities() {
    // clear cache
    this.secureCache.clear();
  }

  // method to get application context
  public Context getAppContext() {
    return appContext;
  }

  // method to get connectivity manager
  protected ConnectivityManager getConnectivityManager() {
    return connectivityManager;
  }

  /**
   * Retrieves feed Id for the url.
   *
   * @param url URL of the page
   * @return feed Id
   */
  public String getFeedID(final String url) {
    return feedManager.getIdForUrl(url);
  }

  /**
   * @return feedManager.
   */
  public PageCache getFeedManager() {
    return feedManager;
  }

  // method to return the executor for background tasks
  public ExecutorService getHandler() {
    return executor;
  }

  /**
   * Returns the current network state as a header value.
   *
   * @param isPrepositioned the content is prepositioned or not
   * @return network state
   */
  public String getHeaderString(boolean isPrepositioned) {
    final AnaNetworkQualityStatus stats = AnaServiceUtil.getNetworkQuality(appContext);
    final StringBuilder builder = new StringBuilder();

    final String networkType = getNetworkTypeName(stats);
    if (!TextUtils.isEmpty(networkType)) {
      builder.append("type");
      builder.append("=");
      builder.append(networkType);

      // check if cellular network type is known
      if (networkType.equals("cell") && !TextUtils.isEmpty(stats.networkGen)) {
        builder.append("/");
        builder.append(stats.networkGen);
      }

      if (stats.networkQuality != -1 && stats.rtt != -1) {
        builder.append(";");
        builder.append("v");
        builder.append("=");
        builder.append("tpv1");
        builder.append(";");
        builder.append("tpresult");
        builder.append("=");
        builder.append(stats.networkQuality);
        builder.append(";");
        builder.append("rtt");
        builder.append("=");
        builder.append(stats.rtt);
      }

      final String packageName = appContext.getApplicationContext().getPackageName();
      if (!TextUtils.isEmpty(packageName)) {
        builder.append(";");
        builder.append("appdata");
        builder.append("=");
        builder.append(packageName);
      }

      if (isPrepositioned) {
        builder.append(";");
        builder.append("prepositioned");
        builder.append("=");
        builder.append("true");
      }

      builder.append(";");
      builder.append("websdk");
      builder.append("=");
      builder.append("17.2.2");
    }

    return builder.toString();
  }

  /**
   * @return MultiPathHandler object.
   */
  public AkaMultiPathHandler getMultiPathHandler() {
    return multiPathHandler;
  }

  /**
   * @return AkaNetUtils object.
   */
  public AkaNetUtils getNetUtils() {
    return netUtils;
  }

  // method to get current sdk context
  protected int getSDKContext() {
    return sharedPreferences.getInt("sdk_ctx", 3);
  }

  /**
   * Retrieves the boolean value for key
   *
   * @param key          the name of the preference to modify
   * @param defaultValue value to return if this preference does not exist or access fails
   * @return boolean value for key
   */
  public boolean getSecurePreferenceBoolean(final String key, boolean defaultValue) {
    // check if already in memory
    if (secureCache.containsKey(key)) {
      defaultValue = (Boolean) secureCache.get(key);
    } else {
      // not in memory, retrieve from encrypted prefs
      try {
        final boolean value = securePrefs.getSecureBoolean(key, defaultValue);
        secureCache.put(key, value);
        defaultValue = value;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return defaultValue;
  }

  /**
   * Reads the string value of the key from encrypted preferences.
   *
   * @param key          key to fetch value
   * @param defaultValue default value to return in case of error
   * @return string value of the key
   */
  public String getSecurePreferenceString(final String key, final String defaultValue) {
    String ret = defaultValue;
    // retrieve value from encrypted preferences
    try {
      ret = securePrefs.getSecureString(key, defaultValue);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return ret;
  }

  protected SharedPreferences getSharedPreferences() {
    return sharedPreferences;
  }

  // method to get signal strength
  protected int getSignalStrength() {
    // currently hardwired to -1
    return -1;
  }

  /**
   * Method initializes VocAccelerator.
   *
   * @param context application context
   */
  public synchronized void init(final Context context, final VocService vocService) {
    if (!initialized) {
      appContext = context.getApplicationContext();

      // init default protocol handlers
      DefaultProtocolInit.logInit();

      connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
      securePrefs = new EncryptedPreferences(appContext);

      // register activity lifecycle listener
      registerActivityLifecyleListener();
      multiPathHandler = new AkaMultiPathHandler(appContext);
      sharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
      netUtils = new AkaNetUtils(connectivityManager);

      // prepare package info
      final String hostVersion = AnaUtils.getHostAppVersion(appContext);
      sPackageName = appContext.getPackageName() + (TextUtils.isEmpty(hostVersion) ? "" : ("/" + hostVersion));

      executor.submit(new Runnable() {
        @Override
        public void run() {
          // generate and store key for encryption/decryption
          new SecureKeyManager(appContext).storeKey();

          // init network utilities
          netUtils.init(appContext);

          // init cookie handler
          initCookies();
        }
      });

      // load feed cache information from database into memory
      initializeFeedManager();
      initialized = true;
    }
  }

  public void initializeFeedManager() {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        feedManager.loadFeeds(appContext);
      }
    });
  }

  /**
   * Inserts http consumption statistics.
   *
   * @param params http stats
   */
  protected void insertHttpStats(final UrlParams params) {
    if (appContext != null) {
      final Map map = params.getParams();
      if (map != null && map.size() > 0) {
        final ContentValues values = new ContentValues();

        values.put("feedid", (String) map.get("s_uniqueId"));
        values.put("url", (String) map.get("s_url"));
        values.put("downloadtype", (String) map.get("s_type"));
        values.put("timestamp", (Long) map.get("l_timeStamp"));
        values.put("duration", (Long) map.get("l_duration"));
        values.put("ttfb", (Long) map.get("l_ttfb"));
        values.put("batterylevel", (Integer) map.get("i_batteryLevel"));
        values.put("ischarging",
          Boolean.toString((Boolean) map.get("b_isCharging")));
        values.put("connectiontype", (String) map.get("s_connectionType"));
        values.put("location", (String) map.get("s_location"));
        values.put("signalstrength", (Integer) map.get("i_signalStrength"));
        values.put("respcode", (Integer) map.get("i_responseCode"));
        values.put("requestheadersize", (Long) map.get("l_requestHeaderSize"));
        values.put("responseheadersize", (Long) map.get("l_responseHeaderSize"));
        values.put("contentlength", (Long) map.get("l_contentLength"));
        values.put("mimetype", (String) map.get("s_mimeType"));
        values.put("mpmethod", (Integer) map.get("i_mpMethod"));
        values.put("mptype", (Integer) map.get("i_mpType"));
        values.put("mpwinner", (Integer) map.get("i_mpWinner"));

        appContext.getContentResolver().insert(AnaProviderContract.HTTP_CONSUMPTION_STATS_URI, values);
      }
    }
  }

  // method to return foreground status
  public boolean isAppInForeground() {
    return this.inForeground;
  }

  /**
   * Verifies whether the url is in cache and is ready.
   *
   * @param url request url
   * @return true if there is a valid cached entry for the url
   */
  public boolean isURLCachedAndReady(final String url) {
    return feedManager.isReady(url);
  }

  /**
   * Logs the client event to the database asynchronously.
   *
   * @param eventName event name
   * @param timeStamp event time (UTC in msecs)
   */
  public void logEvent(final String eventName, final long timeStamp) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // if event logging is enabled
        boolean shouldLog = getSecurePreferenceBoolean("log_analytics", false);
        // if analytics logging is on
        if (appContext != null && shouldLog) {
          ContentValues values = new ContentValues();
          values.put("name", eventName);
          values.put("timestamp", timeStamp);
          appContext.getContentResolver().insert(AnaProviderContract.EVENT_LOG_URI, values);
        }
      }
    });
  }

  /**
   * Clears cache
   */
  public void onClearCache() {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        // clear feed cache in memory and in database
        feedManager.clearAll();
      }
    });
  }

  /**
   * Handles cache delete.
   *
   * @param ids set of ids to remove
   */
  public void onDelete(final Set ids) {
    executor.submit(new Runnable() {
      @Override
      public void run() {
        if (ids != null) {
          for (Object id : ids) {
            feedManager.removeFeed((String) id);
          }
        }
      }
    });
  }

  /**
   * Handles cache insert.
   *
   * @param feedID project and feed id
   * @param url    local url
   */
  public void onInsert(final String feedID, final String url) {
    feedManager.addFeed(feedID, url);
  }

  /**
   * Handles local URL updates.
   *
   * @param url   url to update readiness
   * @param ready true if url is ready to use
   */
  public void onUpdate(final String url, final boolean ready) {
    feedManager.setReady(url, ready);
  }

  /**
   * Wrapper to return instance of the acceleration enabled AkaURLConnection.
   *
   * @param url some URL to connect to
   * @return AkaURLConnection object
   */
  public AkaURLConnection openAkaUrlConnection(final URL url, final boolean handleCookies) {
    return new AkaURLConnection(url, handleCookies);
  }

  // method to register activity lifecycle listener
  public synchronized void registerActivityLifecyleListener() {
    if (AnaUtils.isIceCreamSandwich_14_OrNewer() && lifecycleCallbacks == null) {
      registerLifecycleCallbacks();
      ((Application) appContext).registerActivityLifecycleCallbacks(lifecycleCallbacks);
    }
  }

  /**
   * Registers startevent with given time stamp.
   *
   * @param eventName event name
   * @param timeStamp event time stamp (UTC in msecs)
   */
  public synchronized void startEvent(final String eventName, final long timeStamp) {
    eventStartTimes.put(eventName, timeStamp);
  }

  /**
   * Registers stopevent and starts async task for recording the event.
   *
   * @param eventName event name
   * @param timeStamp event time stamp (UTC in msecs)
   */
  public synchronized void stopEvent(final String eventName, final long timeStamp) {
    final Long startTime = (Long) eventStartTimes.remove(eventName);
    if (startTime != null) {
      recordUserEvent(eventName, startTime, timeStamp);
    }
  }

  /**
   * Submits a runnable to the handler for processing
   *
   * @param runnable runnable to process msg
   */
  public void submitTask(final Runnable runnable) {
    executor.submit(runnable);
  }

  // method to unregister activity lifecycle listener
  public synchronized void unregisterActivityLifecyleListener() {
    if (AnaUtils.isIceCreamSandwich_14_OrNewer()) {
      if (lifecycleCallbacks != null) {
        ((Application) appContext).unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        lifecycleCallbacks = null;
      }
      inForeground = false;
    }
  }
}
