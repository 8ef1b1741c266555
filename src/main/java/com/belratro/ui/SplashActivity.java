/*
 * Splash screen that logs how the app was launched, fixes the app's origin once, then loads home
 * content before opening the home screen. On each resume it fetches home content at once if the
 * config is cached; if not, it requests the config, and a later local "config-fetch" broadcast
 * starts the content fetch. Content results come back through the detachable result receiver into
 * onReceiveResult. Stored content opens HomeActivity, refreshes the config, starts paging
 * categories into the data store and finishes. A content error refreshes the config and retries
 * the content fetch when result code 3 follows.
 */
package com.belratro.ui;

import static com.belratro.util.LogUtils.LOGD;
import static com.belratro.util.LogUtils.LOGE;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.reach.IServiceCallback;
import com.reach.ITrackService;
import com.reach.TrackServiceManager;
import com.belratro.R;
import com.belratro.BelratroApplication;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.helpers.DetachableResultReceiver;
import com.belratro.io.ConfigHandler;
import com.belratro.io.BelratroHandler;
import com.belratro.io.model.Categories;
import com.belratro.io.model.Category;
import com.belratro.io.model.BelratroDataStore;
import com.belratro.util.FileUtils;
import com.belratro.util.GsonRequest;
import com.belratro.util.LogUtils;
import com.belratro.util.io.VolleyRequestQueue;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends BaseActivty implements DetachableResultReceiver.Receiver {

	private static final String TAG = LogUtils.makeLogTag(SplashActivity.class);
	/**
	 * Set on a content error and cleared just before the retry, so each failure gets at most one
	 * retry.
	 */
	private boolean isContentFectchError = false;
	protected DetachableResultReceiver mReceiver;
	private BelratroHandler mBelratroHandler;
	private ConfigHandler mConfigHandler;
	private AnalyticsWrapper mAnalytics;
	/**
	 * Filled by checkOrigin from preferences or the manifest and readable from other classes; it
	 * stays "" until checkOrigin runs.
	 */
	public static String orign = "";
	private static SharedPreferences mSharedPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(SplashActivity.this);
		// A launch carrying the "NType" extra is counted under that value; any other launch is
		// counted as a launcher-icon launch.
		if (getIntent().hasExtra("NType")) {
			mAnalytics.sendEvent("AppLaunch", "Notification", getIntent().getStringExtra("NType"));
		} else {
			mAnalytics.sendEvent("AppLaunch", "Launhcer", "icon");
		}
		// Set in onCreate, so the static cache location is in place before onResume first asks the
		// config handler for its cache.
		ConfigHandler.cacheLoc = FileUtils.getDiskCacheDir(SplashActivity.this,
				CACHE_DIR);
		// Unregistered when content is stored and again in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				mMessageReceiver, new IntentFilter("config-fetch"));
		checkOrigin(this);
	}

	/**
	 * The stored preference wins; the manifest is read only while the preference is empty, and its
	 * value is saved. With manifest "gmobi", the first launch saves "gmobi" and later launches
	 * read it back. An empty manifest value saves "", so the manifest is read again next launch.
	 */
	private void checkOrigin(Context ctx) {
		mSharedPrefs = ctx.getSharedPreferences("ndtv_shared_prefs", Context.MODE_PRIVATE);
		orign = mSharedPrefs.getString("belratro_origin", "");
		LOGD(TAG, "Origin from pref before " + orign);
		if (orign.equalsIgnoreCase("")) {
			SharedPreferences.Editor prefsEditor = mSharedPrefs.edit();
			orign = GetoriginFromManifest(ctx);
			LOGD(TAG, "Origin from manifest  " + orign);
			prefsEditor.putString("belratro_origin", orign).commit();
		}
		LOGD(TAG, "Origin from pref after " + orign);
		// The comparison ignores case, so "GMOBI" also turns on the gmobi origin and tracking
		// registration.
		if (orign.equalsIgnoreCase("gmobi")) {
			BelratroApplication.setGmobiOrigin(true);
			TrackServiceManager.get(this, new IServiceCallback<ITrackService>() {
				
				@Override
				public void call(ITrackService ts) {
					// Registers only when the service reports it is not registered, so repeat
					// launches don't register it again.
					if (!ts.isRegistered()) {
						ts.register();
					}
					
				}
			});
		}		
	}

	/**
	 * Returns "" when the package lookup fails, the meta-data bundle is missing or the key is
	 * absent.
	 */
	private String GetoriginFromManifest(Context ctx) {
		String origin = "";
		try {
			ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(),
					android.content.pm.PackageManager.GET_META_DATA);
			// a missing meta-data entry leaves the origin empty
			if (appInfo.metaData != null) {
				String value = appInfo.metaData.getString("belratro_origin");
				if (value != null) {
					origin = value;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			LOGE(TAG, "Origin poperty not found on the manifest");
		}
		return origin;
	}

	@Override
	protected void onResume() {
		super.onResume();
		VolleyRequestQueue volleyRequestQueue = VolleyRequestQueue.getInstance(this);
		// Queued requests are dropped before this resume adds its own config or content request.
		volleyRequestQueue.clearQueue();

		// The receiver is made once and attached again on every resume, as the config handler keeps
		// the first one; its handler runs on the main thread.
		if (mReceiver == null) {
			mReceiver = new DetachableResultReceiver(new Handler());
		}
		mReceiver.setReceiver(this);
		mConfigHandler = ConfigHandler.getInstance(SplashActivity.this,
				mReceiver);
		// Without a cache, content waits for the config: the fetch starts from the "config-fetch"
		// broadcast.
		if (mConfigHandler.isConfigCached()) {
			LOGD(TAG, "Config cache available");
			fetchContent();
		} else {
			LOGD(TAG, "Config not cached");
			updateConfig(true);
		}
	}

	/**
	 * Each call makes a new handler that requests the home URL's first page; its result arrives in
	 * onReceiveResult through mReceiver.
	 */
	private void fetchContent() {
		mBelratroHandler = new BelratroHandler(
				"Belratro", mReceiver);
		mConfigHandler = ConfigHandler.getInstance(SplashActivity.this, mReceiver);
		mBelratroHandler.requestContent(SplashActivity.this, mConfigHandler.getHomeUrl(),
				1, false);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			LOGD(TAG, "Config Fetched");
			fetchContent();
		}
	};

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// RESULT_CONTENT_STORED means home content arrived, RESULT_CONTENT_ERROR means the content
		// fetch failed, and 3 is only acted on after a failure, to retry the content fetch once the
		// config has been refreshed.
		if (resultCode == BelratroHandler.RESULT_CONTENT_STORED) {
			LOGD(TAG, "Home Content Fetcehed");
			// Unregistered before leaving, so a later config broadcast cannot start another
			// content fetch from this finishing activity.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					mMessageReceiver);
			
			Intent mainIntent = new Intent(SplashActivity.this,
					HomeActivity.class);
			SplashActivity.this.startActivity(mainIntent);
			// Runs after HomeActivity has been started; the category fetch starts at page 1 and
			// continues on Volley after finish().
			updateConfig(false);
			fetchCategoris(1);
			finish();
		} else if (resultCode == BelratroHandler.RESULT_CONTENT_ERROR) {
			LOGD(TAG, "Home Content Fetceh error. Updating config");
			isContentFectchError = true;
			// The config refresh is what leads to result code 3 and the retried fetch.
			updateConfig(false);
		} else if (resultCode == 3 && isContentFectchError) {
			isContentFectchError = false;
			fetchContent();
		}
	}

	private void updateConfig(boolean currentRun) {
		LOGD(TAG, "Config fetch. for current run " + currentRun);
		mConfigHandler.requestConfig(this, 
				this.getResources().getString(R.string.config_url), currentRun);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mReceiver != null) {
			// Detached while paused; onResume attaches this activity again before issuing new
			// requests.
			mReceiver.setReceiver(null);
		}
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				mMessageReceiver);
		super.onDestroy();
		
	}

	/**
	 * Collects every page's results; it is never cleared, so pages keep adding to the same list.
	 */
	List<Category> categories = new ArrayList<Category>();

	private void fetchCategoris(final int page) {
		String categoryUrl = ConfigHandler.getInstance(this, null).getCategoryUrl();
		String requestUrl = categoryUrl;
		requestUrl = requestUrl.replace("@size", ConfigHandler.getInstance(this, null).getConfig().getPageSize());
		requestUrl = requestUrl.replace("@page", "" + page);
		LOGD(TAG, "requestUrl " + requestUrl);
		GsonRequest<Categories> gsonRequest = new GsonRequest<Categories>(
				requestUrl, Categories.class, null,
				new Response.Listener<Categories>() {

					@Override
					public void onResponse(Categories mCategories) {
						if (mCategories.results != null && !mCategories.results.isEmpty()) {
							categories.addAll(mCategories.results);
							LOGD(TAG, "Categories Fetched "
									+ mCategories.results.size() + " of "
									+ mCategories.total + " Added "
									+ categories.size());
							if (mCategories.total <= categories.size()) {
								BelratroDataStore.getInstance().setCategories(categories);
							} else {
								fetchCategoris(page + 1);
							}

						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {

					}
				});
		VolleyRequestQueue.getInstance(this).addToRequestQueue(gsonRequest);
	}

	/**
	 * Subdirectory name passed to getDiskCacheDir for the config handler's cache.
	 */
	private static final String CACHE_DIR = "feeds_and_images";
}
