/*
 * Runs a static analytics session layer that posts device, usage and milestone payloads through
 * PyzePost under the kinds "i" (install), "t" (traits) and "s" (state). initialize() must come
 * first: it stores the Application, checks manifest permissions, records first-install baselines
 * or detects app-key and version changes, and registers lifecycle callbacks that later drive
 * logStateTransition. Screen times gathered between onResume and onPause are folded into per-day
 * and aggregate totals on background ("b") by sendActivationTraits, which raises one-time usage
 * milestones. All methods share the static fields and the "pyze" SharedPreferences, and
 * getContext() returns null until an Application has been stored. The in-app message helpers at
 * the end forward to PyzeInAppMessagesManager once a context exists.
 */
package com.valravik.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.valravik.android.collections.DeviceLocation;
import com.valravik.android.constants.Constants;
import com.valravik.android.db.PyzeStorageEntity;
import com.valravik.android.inapp.PyzeInAppMessagesManager;
import com.valravik.android.inapp.common.Utility;
import com.valravik.android.inapp.dto.CustomMessage;
import com.valravik.android.inapp.dto.MetadataList;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.log.PyzeActivityLog;
import com.valravik.android.log.PyzeAppBackgroundLog;
import com.valravik.android.push.PushManager;
import com.valravik.android.service.PyzeException;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;
import com.valravik.android.utils.PyzeNetworkListner;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance is created only to run initialize() and to act as the network listener registered at
 * its end; every other member is static.
 */
public class PyzeManager implements PyzeNetworkListner.PyzeNetworkStatus
{
	/**
	 * Wall-clock milliseconds of the latest onResume, stored as a double so it can be subtracted
	 * directly from timeAtOnPause.
	 */
	private static double timeAtOnResume;
	/**
	 * 0.0 means no pause has been seen yet, which turns off the 60-second gap check in
	 * logStateTransition.
	 */
	private static double timeAtOnPause = 0.0;

	/**
	 * Seconds of screen time collected since the last background flush; sendActivationTraits adds
	 * it to the stored per-day and aggregate totals and then resets it to 0.0.
	 */
	private static double totalAggregateScreenFlowTime = 0.0;

	/**
	 * Set only by SaveDeviceTraitTask; while it is null, installsData and traitsData leave out
	 * "adv".
	 */
	private static String advertisingId = null;
	/**
	 * Last GMT snapshot sent, as hour-day-month-year-week-quarter; the all-zero default means it
	 * has not been loaded from the "alastSeen" preference yet.
	 */
	private static String aLastSeen= "0-0-0-0-0-0";
	/**
	 * Last local hour sent, as year-month-day-hour; the all-zero default means it has not been
	 * loaded from the "localHourActive" preference yet.
	 */
	private static String localHourActive = "0-0-0-0";
	/**
	 * In-memory copy of the "numLaunches" preference, refreshed in sendAllLastSeen before the
	 * first-launch check.
	 */
	private static int numLaunches;
	/**
	 * True only while checkForPakChangeAndUpdate runs, so installsData adds the previous key under
	 * "oldPAK".
	 */
	private static boolean flagOldPyzeKey;
	private static PyzeActivityLog pyzeActivityLifecycleLogger;
	private static PyzeAppBackgroundLog pyzeBackgroundLogger;
	private static Application application;
	private static DeviceLocation deviceLocation;
	/**
	 * Cached after the first lookup; later calls reuse it whatever context they pass.
	 */
	private static SharedPreferences pyzePreferences;
	public static boolean isAppPausedFlag = false;
	/**
	 * Set at the very start of initialize(), before the permission checks, so an initialize() that
	 * throws still counts as done for initializeEvents.
	 */
	public static boolean sIsPyzeInitialized = false;
	/**
	 * Maps scene name plus context hash code to its resume time in ms; set to null on background
	 * and after a resume gap longer than 60 seconds.
	 */
	private static HashMap<String, Double> screens = null;
	/**
	 * Listener passed to the last displayNotification call; onInAppButtonClicked forwards button
	 * actions to it.
	 */
	private static InAppNotificationTemplateDialogFragment.OnButtonClickListener sListener;

	/**
	 * Use this method to retrieve copyright message
	 * @return copyright message
	 */
	public static String copyright() {
		Log.i(Constants.COPYRIGHT_MSG);
		return Constants.COPYRIGHT_MSG;
	}

	/**
	 * A null context falls back to the stored Application's context, so a call that passes null
	 * before any Application has been stored cannot create the preferences.
	 */
	public static SharedPreferences getPyzePreferences(Context context) {
		if (context == null)
		{
			context = getContext();
		}
		if (pyzePreferences == null) {
			pyzePreferences = context.getSharedPreferences("pyze", Context.MODE_PRIVATE);
		}
		return pyzePreferences;
	}

	/**
	 * @param application Your application object
	 */
	public static void initializeEvents(Application application) {
		PyzeManager.application = application;
		if (shouldInitializePyze()) {
			initialize(application, Log.getCurrentLogLevel());
		}
	}

	/**
	 * Initialize Pyze using this method
	 * @param application Your application object
	 * @param logLevel Log level
	 */
	public static void initialize(Application application, String logLevel) {
		// Stored before enableLogs, which reads the dev-mode value and the app key through
		// getContext().
		PyzeManager.application = application;
		enableLogs(logLevel);
		// A PyzeException (missing INTERNET or ACCESS_NETWORK_STATE permission) is printed and not
		// passed on to the caller.
		try {
			new PyzeManager().initialize();
		} catch (PyzeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The result depends on sIsPyzeInitialized alone, so initialize runs at most once per process
	 * through initializeEvents.
	 */
	private static boolean shouldInitializePyze() {
		String oldPAK =  getPyzePreferences(getContext()).getString("pyzeAppKey", "");
		String newPAK = PyzeMetrics.getPyzeAppKey(getContext());
		return !sIsPyzeInitialized;
	}

	public static void enablePush(String senderId) {
		try {
			// validateAndSave throws before "enablePush" is set to true, so an invalid sender id
			// leaves the flag false.
			new PyzeManager().validateAndSave(senderId);
			getPyzePreferences(getContext()).edit().putBoolean("enablePush", true).apply();
		} catch (PyzeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Codes used: 2000 when no Application has been stored, 2001 for a null or empty sender id; on
	 * success only "senderId" is written, and enablePush sets the flag itself.
	 */
	private void validateAndSave(String senderId) throws PyzeException {
		if (getContext() == null) {
			// With no context only an already-cached preferences object can record the failure.
			if (pyzePreferences != null) {
				pyzePreferences.edit().putBoolean("enablePush", false).apply();
			}
			throw new PyzeException(2000, "Context is null. Make sure Pyze.initialize() is invoked first.");
		}
		if (TextUtils.isEmpty(senderId)) {
			getPyzePreferences(getContext()).edit().putBoolean("enablePush", false).apply();
			throw new PyzeException(2001, "Sender Id is empty or null. Please pass valid GCM SenderID.");
		}
		getPyzePreferences(getContext()).edit().putString("senderId", senderId).apply();
	}

	/**
	 * The last-seen and common fields are built, and the last-seen snapshot is stored, even when
	 * the identifier is empty, but a post goes out only when the identifier is non-empty.
	 */
	public static void sendGCMRegisteration(String gcmIdentifier){
		try {
			JSONObject traitsPayload = new JSONObject();
			sendLastSeenHelper(getContext(), traitsPayload);
			sendCommonData(getContext(), traitsPayload);

			if(!TextUtils.isEmpty(gcmIdentifier)){
				traitsPayload.put("pn",  PyzeMetrics.getJSONObject(gcmIdentifier));
				PyzePost.save(getContext(), "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
					@Override
					public void handleResponse(PyzeRestAPIResponse response) {
						if (response != null && !response.isFailed()) {
							// Each successful "t" post stamps "t-msSince1970", which
							// daysSinceCalled reads in initialize() to decide whether the daily
							// trait refresh is due.
							PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putLong("t" + "-msSince1970" , System.currentTimeMillis()).apply();

							if (response.getStatusCode() > 0)
								Log.d("gcmRegisteration Saved. status code:" + response.getStatusCode());
						} else
							Log.e("Some problem occured. Please follow the setup instructions.");
					}
				}, false);
			}
		} catch (JSONException e) {
			Log.e("Error while saving device traits", e);
		}
	}


	public void initialize() throws PyzeException
	{
		sIsPyzeInitialized = true;
		// Checked before anything is recorded, so without INTERNET the launch leaves no data
		// behind (error 1001).
		if (getContext().getPackageManager().checkPermission("android.permission.INTERNET", getContext().getPackageName()) == PackageManager.PERMISSION_DENIED) {
			throw new PyzeException(1001, "Add android.permission.INTERNET permission in your app's manifest file");
		}
		// Stays -1 when the SDK level cannot be parsed, which sends execution down the branches
		// for levels 13 and below.
		int osVersionSDK = -1;
		try {
			osVersionSDK = PyzeMetrics.getOSVersionSDK();
		}
		catch (NumberFormatException e){
		}
		// The "installed" flag is written by firstLaunch and wiped by clearDataForOldPyzeAppKey,
		// so after an app-key change the next run counts as a first launch again.
		boolean isFirstLaunch = !getPyzePreferences(getContext()).getBoolean("installed", false);

		if (isFirstLaunch)
		{
			firstLaunch(getContext());
			// Above level 13 the traits are posted after SaveDeviceTraitTask has looked up the
			// advertising id in the background; at 13 or below the first launch posts no separate
			// traits payload.
			if (osVersionSDK > 13)
			{
				new SaveDeviceTraitTask().execute();
				sendIfNotSentYet(getContext());
			} else
			{
				sendIfNotSentYet(getContext());
			}
		} else
		{
			// Runs before sendIfNotSentYet: a key change resets aLastSeen and clears the
			// preferences, so the snapshot check that follows finds nothing stored and sends every
			// period field again.
			checkForPakChangeAndUpdate();
			sendIfNotSentYet(getContext());
			checkVersions(getContext());

			// True when no "t" post has succeeded in the last 24 hours or none was ever recorded.
			if (daysSinceCalled(1, "t", getContext()))
			{
				if (osVersionSDK > 13)
				{
					new SaveDeviceTraitTask().execute();
				} else
				{
					// At level 13 or below the traits go out synchronously, without an advertising
					// id.
					saveDeviceTraits(getContext());
				}
			}
		}

		// Cached payloads are flushed once per initialize, then a launch state ("l") is posted.
		PyzeStorageEntity.syncCachedDataWithServer(getContext());
		logStateFromAspect("l");

		// Lifecycle and component callbacks are registered only above level 13; below that no
		// onResume/onPause transitions reach logStateTransition from here.
		if (osVersionSDK > 13)
		{
			pyzeActivityLifecycleLogger = new PyzeActivityLog(getContext());
			application.registerActivityLifecycleCallbacks(pyzeActivityLifecycleLogger);

			pyzeBackgroundLogger = new PyzeAppBackgroundLog();
			application.registerComponentCallbacks(pyzeBackgroundLogger);

		} else {
			Log.d("Unable to register activity callbacks");
		}
		// Both counters update their stored progress on every initialize, each in its own
		// AsyncTask.
		sendLaunchActivation(getContext());
		multiDayActivation(getContext());

		// Checked only after all launch work has run, so without this permission the data above is
		// still sent but the network listener is never registered (error 1003).
		if (getContext().getPackageManager().checkPermission(Manifest.permission.ACCESS_NETWORK_STATE, getContext().getPackageName()) == PackageManager.PERMISSION_DENIED) {
			throw new PyzeException(1003, "Add android.permission.ACCESS_NETWORK_STATE permission in your app's manifest file");
		}
		PyzeNetworkListner.RegisterPyzeNetworkListner(application, this);
		Log.i("Pyze SDK initialized.");
	}

	private void checkForPakChangeAndUpdate() {
		String oldPAK =  getPyzePreferences(getContext()).getString("pyzeAppKey", "");
		String newPAK = PyzeMetrics.getPyzeAppKey(getContext());
		// An empty stored key means no key was recorded, so nothing is done; only the current key
		// is trimmed for the comparison.
		if (!oldPAK.isEmpty() && !oldPAK.equals(newPAK.trim())) {
			flagOldPyzeKey = true;
			clearDataForOldPyzeAppKey();
			// The old key is written back after the clear so that installsData, reached through
			// sendDataForNewPyzeAppKey and firstLaunch while flagOldPyzeKey is true, can copy it
			// into "oldPAK"; firstLaunch then overwrites it with the current key.
			getPyzePreferences(getContext()).edit().putString("pyzeAppKey", oldPAK).apply();
			sendDataForNewPyzeAppKey(oldPAK);
			// Reset so that later installsData calls from traits or last-seen payloads leave out
			// "oldPAK".
			flagOldPyzeKey = false;
		}
	}

	private void clearDataForOldPyzeAppKey() {
		// Clearing every preference also drops "installed", the version baselines, the launch and
		// day counters and all milestone flags, so they all start over under the new key.
		getPyzePreferences(getContext()).edit().clear().apply();
		aLastSeen = "0-0-0-0-0-0";
		localHourActive = "0-0-0-0";
		timeAtOnPause = 0.0;
		timeAtOnResume = 0.0;
		totalAggregateScreenFlowTime = 0.0;
		numLaunches = 0;
	}

	/**
	 * Compares the stored build code, build name and OS SDK level with the current values; each
	 * change updates the stored value and adds a field, and all changes go out together in one "t"
	 * post.
	 */
	public static void checkVersions(Context context) {
		JSONObject traitsPayload = null;
		try {
			/***************** RV - App Build Version Code *****************/
			int previousAppBuildVersionCode = getPyzePreferences(context).getInt("appBuildVersionCode", 0);
			int newAppBuildVersionCode = PyzeMetrics.getAppBuildVersionCode(context);
			// Example: a stored code of 41 and a current code of 42 put "rv" = "42" and post
			// Pyze.AppVersionChanged with oldVersion 41 and newVersion 42.
			if (previousAppBuildVersionCode != newAppBuildVersionCode) {
				traitsPayload = new JSONObject();
				traitsPayload.put("rv", String.valueOf(PyzeMetrics.getAppBuildVersionCode(context)));
				getPyzePreferences(context).edit().putInt("appBuildVersionCode", PyzeMetrics.getAppBuildVersionCode(context)).apply();

				HashMap<String, String> postCustomEventAttrs = new HashMap<>();
				postCustomEventAttrs.put("oldVersion", String.valueOf(previousAppBuildVersionCode));
				postCustomEventAttrs.put("newVersion", String.valueOf(newAppBuildVersionCode));
				PyzeEvents.postCustomEventWithAttributes("Pyze.AppVersionChanged", postCustomEventAttrs);
			}

			/***************** AV - App Build Version Name *****************/
			// When build version name changes, send v-name
			if (!getPyzePreferences(context).getString("appBuildVersionName", "").equals(PyzeMetrics.getAppBuildVersionName(context))) {
				// The payload is created lazily, so it stays null when nothing has changed.
				if (traitsPayload == null) {
					traitsPayload = new JSONObject();
				}
				traitsPayload.put("av", PyzeMetrics.getJSONObject(PyzeMetrics.getAppBuildVersionName(context)));
				getPyzePreferences(context).edit().putString("appBuildVersionName", PyzeMetrics.getAppBuildVersionName(context)).apply();
			}

			/***************** OV - OS Version Code *****************/
			int previousOSVersion = getPyzePreferences(context).getInt("osVersion", 0);
			// compared by SDK level
			int newOSVersion = PyzeMetrics.getOSVersionSDK();
			// The comparison uses the SDK level, while the payload carries the value from
			// PyzeMetrics.getOSVersion().
			if (previousOSVersion != newOSVersion) {
				if (traitsPayload == null) {
					traitsPayload = new JSONObject();
				}
				traitsPayload.put("ov", PyzeMetrics.getOSVersion());
				getPyzePreferences(context).edit().putInt("osVersion", PyzeMetrics.getOSVersionSDK()).apply();

				HashMap<String, String> postCustomEventAttrs = new HashMap<>();
				postCustomEventAttrs.put("oldVersion", String.valueOf(previousOSVersion));
				postCustomEventAttrs.put("newVersion", String.valueOf(newOSVersion));
				PyzeEvents.postCustomEventWithAttributes("Pyze.OSVersionChanged", postCustomEventAttrs);
			}

			// Common fields are added only when something changed; otherwise nothing is posted.
			if (traitsPayload != null && traitsPayload.length() > 0) {
				sendCommonData(context, traitsPayload);
				PyzePost.save(context, "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
					@Override
					public void handleResponse(PyzeRestAPIResponse response) {
						if (response != null && !response.isFailed()) {
							PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putLong("t" + "-msSince1970" , System.currentTimeMillis()).apply();

							if (response.getStatusCode() > 0)
								Log.d("Version Saved. status code:" + response.getStatusCode());
						} else
							Log.e("Some problem occured. Please follow the setup instructions.");
					}
				}, false);
			} else {
				Log.d("Version already synced");
			}

		} catch (Exception e) {
			Log.e("Error while saving device traits", e);
		}
	}

	public static void firstLaunch(Context context)
	{
		Log.d(" First Launch Called: " + context);

		// Starts from the object PyzeStorageEntity returns for "i" and fills in the device fields.
		JSONObject firstLaunchObject = PyzeStorageEntity.getAnyClassRelatedData(context, "i");

		try {
			installsData(context, firstLaunchObject);
		} catch (JSONException e) {
			Log.e("Error while saving first install", e);
		}
		// Marked installed even when installsData threw, so the first-launch path does not repeat
		// on the next run.
		getPyzePreferences(getContext()).edit().putBoolean("installed", true).apply();

		// These baselines match the current values, so checkVersions on the next launch finds no
		// change and posts nothing.
		getPyzePreferences(context).edit().putInt("appBuildVersionCode", PyzeMetrics.getAppBuildVersionCode(context)).apply();
		getPyzePreferences(context).edit().putString("appBuildVersionName", PyzeMetrics.getAppBuildVersionName(context)).apply();
		getPyzePreferences(context).edit().putInt("osVersion", PyzeMetrics.getOSVersionSDK()).apply();
		getPyzePreferences(context).edit().putString("pyzeVersion", "9").apply();
		getPyzePreferences(context).edit().putString("pyzeAppKey", PyzeMetrics.getPyzeAppKey(context)).apply();

		PyzePost.save(context, "i", firstLaunchObject, new PyzePost.PyzePyzeServiceResponseListener() {

			@Override
			public void handleResponse(PyzeRestAPIResponse response) {
				if (response != null && !response.isFailed()) {
					if (response.getStatusCode() > 0)
						Log.d("firstLaunch Saved. status code:" + response.getStatusCode());

					// Push registration waits for a successful install post; it uses the stored
					// "senderId", which is an empty string if enablePush was never called.
					PushManager.register(PyzeManager.getPyzePreferences(PyzeManager.getContext()).getString("senderId", ""));
				} else
					Log.e("Some problem occured. Please follow the setup instructions.");

			}
		}, false);
	}

	/**
	 * Fills the full device payload; it serves the "i" post and also the "t" posts from
	 * saveDeviceTraits and sendAllLastSeen.
	 */
	private static void installsData(Context context, JSONObject firstLaunchObject) throws JSONException {
	
		if (advertisingId != null) {
			firstLaunchObject.put("adv", advertisingId);
		}
		//package name
		firstLaunchObject.put("pkg",  PyzeMetrics.getJSONObject(PyzeMetrics.getAppPackage(context)));
		//app name
		firstLaunchObject.put("an",  PyzeMetrics.getJSONObject(PyzeMetrics.getAppName(context)));
		//android device serial
		firstLaunchObject.put("ads", PyzeMetrics.getJSONObject(PyzeMetrics.getSerialNumber()));
		//device RAM
		firstLaunchObject.put("mem", String.valueOf(PyzeMetrics.getTotalMemory()));
		//device OS
		firstLaunchObject.put("os", "Android");
		//MAC Id of device
		firstLaunchObject.put("dma",  PyzeMetrics.getJSONObject(PyzeMetrics.getWifiMac(context)));
		// Pyze Application Instance Id 2
		firstLaunchObject.put("paid2", PyzeMetrics.getJSONObject(PyzeMetrics.getPyzeAppInstanceId2(context)));
		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		//IMEI (Device ID)
		if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			firstLaunchObject.put("imei", PyzeMetrics.getJSONObject(telephonyManager.getDeviceId()));
		} else {
			firstLaunchObject.put("imei", "NA");
		}
		// "~p" is "0" when the phone type is PHONE_TYPE_NONE and "1" for any other type.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			firstLaunchObject.put("~p",  String.valueOf(0));
		else
			firstLaunchObject.put("~p",  String.valueOf(1));
		//Network type
		firstLaunchObject.put("dcap",  telephonyManager.getNetworkType());
		// Device uuid
		firstLaunchObject.put("adi",  PyzeMetrics.getDeviceUuid(context).toString());
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		//device screen height
		firstLaunchObject.put("sh", String.valueOf(metrics.heightPixels));
		//device screen width
		firstLaunchObject.put("sw", String.valueOf(metrics.widthPixels));
		//OS Version in Major, minor and patch
		firstLaunchObject.put("ov", Build.VERSION.RELEASE);
		//device name
		firstLaunchObject.put("typ",  PyzeMetrics.getJSONObject(Build.DEVICE));
		//device model
		firstLaunchObject.put("mdl",  PyzeMetrics.getJSONObject(Build.MODEL));
		//Product name
		firstLaunchObject.put("prd",  PyzeMetrics.getJSONObject(Build.PRODUCT));
		//Manufacturer
		firstLaunchObject.put("man",  PyzeMetrics.getJSONObject(getManufacturer()));
		//dpi for screen
		firstLaunchObject.put("dpi",  String.valueOf(PyzeMetrics.getDPI(metrics)));
		//screen layout size
		firstLaunchObject.put("sls", String.valueOf(PyzeMetrics.getscreenLayoutSize(context)));
		//SHI - Screen Height in inches
		firstLaunchObject.put("shi", String.valueOf(PyzeMetrics.getScreenHeightInInches(context)));
		//SWI - Screen Width in inches
		firstLaunchObject.put("swi", String.valueOf(PyzeMetrics.getScreenWidthInInches(context)));
		//Reachability - WIFI, CELLULAR
		String reachability = PyzeServiceReachability.getReachability(context);
		firstLaunchObject.put("~r",  reachability);
		// The Wi-Fi BSSID is added only when reachability is reported as "w".
		if(reachability.equals("w")){
			firstLaunchObject.put("cbssid", PyzeMetrics.getJSONObject(PyzeMetrics.getCurrentWiFiBSSID(context)));
		}

		// send old pyze app key in case of key change
		if (flagOldPyzeKey) {
			// Reads the stored key, which checkForPakChangeAndUpdate has set to the previous key
			// by this point.
			firstLaunchObject.put("oldPAK", getPyzePreferences(context).getString("pyzeAppKey", ""));
		}

		// Add common and traits data
		traitsData(context, firstLaunchObject);
	}

	/**
	 * Builds "paid2", an optional "pn" from the stored "gcmToken", and the full installsData
	 * payload, then posts them as "t".
	 */
	private static void saveDeviceTraits(final Context context) {
		JSONObject traitsPayload = new JSONObject();
		try {
			//Pyze Application Instance Id 2
			traitsPayload.put("paid2", PyzeMetrics.getJSONObject(PyzeMetrics.getPyzeAppInstanceId2(context)));
			String deviceToken = getPyzePreferences(getContext()).getString("gcmToken", "");
			//gcm token
			deviceToken = PyzeMetrics.getJSONObject(deviceToken);
			// The token is checked after PyzeMetrics.getJSONObject has processed it, and "pn" is
			// left out when the result is empty.
			if (!TextUtils.isEmpty(deviceToken)) {
				traitsPayload.put("pn", deviceToken);
			}

			installsData(context, traitsPayload);

			PyzePost.save(context, "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
				@Override
				public void handleResponse(PyzeRestAPIResponse response) {
					if (response != null && !response.isFailed()) {
						// Stamps the time through the context passed in, not through getContext().
						PyzeManager.getPyzePreferences(context).edit().putLong("t" + "-msSince1970", System.currentTimeMillis()).apply();

						if (response.getStatusCode() > 0)
							Log.d("Traits Saved. status code:" + response.getStatusCode());
					} else
						Log.e("Some problem occured. Please follow the setup instructions.");
				}
			}, false);
		} catch (JSONException e) {
			Log.e("Error while saving device traits", e);
		}
	}

	/**
	 * Common fields go in first; since sendCommonData fills only missing keys, fields set earlier
	 * in the payload keep their values, while the puts below always overwrite.
	 */
	private static void traitsData(Context context, JSONObject traitsPayload) throws JSONException {
		/////////////////////// COMMON DATA /////////////////////////
		sendCommonData(context, traitsPayload);

		TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

		if(advertisingId != null){
			traitsPayload.put("adv", advertisingId);
		}

		//Subscriber Information
		if (context.getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
			traitsPayload.put("imsi", PyzeMetrics.getJSONObject(telephonyManager.getSubscriberId()));
		} else {
			traitsPayload.put("imsi", "NA");
		}
		//Subscriber Country
		traitsPayload.put("ccc", PyzeMetrics.getJSONObject(telephonyManager.getSimCountryIso()));
		//Subscriber mobile code
		traitsPayload.put("cmm", PyzeMetrics.getJSONObject(telephonyManager.getSimOperator()));
		//Subscriber carrier name
		traitsPayload.put("cn", PyzeMetrics.getJSONObject(telephonyManager.getNetworkOperatorName()));
		// Facebook Attribution ID
		traitsPayload.put("fb", PyzeMetrics.getJSONObject(PyzeMetrics.getFBAttribution(context)));
		//Rooted device
		traitsPayload.put("jb", PyzeMetrics.getJSONObjectBool(PyzeMetrics.isDeviceRooted(context)));
		//Operating System
		traitsPayload.put("os", "Android");
		//Locale Country
		traitsPayload.put("lco", PyzeMetrics.getJSONObject(context.getResources().getConfiguration().locale.getCountry()));
		//Language details
		traitsPayload.put("lan", PyzeMetrics.getJSONObject(PyzeMetrics.getLanguage(context)));
		//Locale Region
		traitsPayload.put("lrg", PyzeMetrics.getJSONObject(context.getResources().getConfiguration().locale.toString()));
		//Calendar Identifier, taken from the calendar class name
		Calendar cal = Calendar.getInstance(Locale.US);
		// Week and time-zone settings do not change the class name read below; they match the
		// calendar set-up used for the snapshots.
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(7);
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));

		// Example: a class named java.util.GregorianCalendar becomes "GregorianCalendar", then
		// "Gregorian", then "gregorian".
		String caltype = cal.getClass().getName();
		caltype = caltype.substring(caltype.lastIndexOf('.') + 1);
		caltype = caltype.substring(0, caltype.indexOf("Calendar")).toLowerCase();
		traitsPayload.put("lca", PyzeMetrics.getJSONObject(caltype));
		//App Bundle Version
		traitsPayload.put("rv", String.valueOf(PyzeMetrics.getAppBuildVersionCode(context)));
		//App Bundle Name
		traitsPayload.put("av", PyzeMetrics.getJSONObject(PyzeMetrics.getAppBuildVersionName(context)));
		// OS Version in Major, minor and patch
		traitsPayload.put("ov", Build.VERSION.RELEASE);

	}

	/**
	 * Every call ends in one "s" post. "onResume" and "onPause" time screens, "b" flushes the
	 * stored flows and runs the activation milestones, "l" adds uptime fields, and any other
	 * transition, such as "r", posts only the common state.
	 */
	public static void logStateTransition(String scene, String transition, Context context)
	{
		JSONObject fullScenePayload = new JSONObject();
		try {

			if ("onResume".equalsIgnoreCase(transition)) {
				timeAtOnResume = System.currentTimeMillis();
				isAppPausedFlag = false;

				// Example: a pause at 100000 ms and a resume at 170000 ms give a 70000 ms gap,
				// more than 60000, so a resume state "r" is posted, the last-seen check runs, and
				// older screen entries are dropped.
				if (timeAtOnPause !=0.0 && timeAtOnResume - timeAtOnPause > 60000.0) {
						logStateFromAspect("r");
						sendIfNotSentYet(context);
						//Flush these
						screens = null;
				}
				if (screens == null)
					screens = new HashMap<String, Double>();

				// The context hash code keeps two live instances of the same scene apart.
				String screenKey = scene + context.hashCode();
				screens.put(screenKey, timeAtOnResume);
				PyzeStorageEntity.syncCachedDataWithServer(getContext());
			}
			if ("onPause".equalsIgnoreCase(transition)) {
				isAppPausedFlag = true;
				timeAtOnPause = System.currentTimeMillis();
				String screenKey = scene + context.hashCode();
				if (screens != null && !screens.isEmpty()) {
					Double screenResumeTime = screens.get(screenKey);
					if (screenResumeTime != null) {
						// Example: a resume at 1000 ms and a pause at 46000 ms give 45.0 seconds.
						// Anything above Constants.TWO_HOURS_IN_SECONDS is replaced by
						// Constants.FIVE_MIN_IN_SECONDS.
						double screenTime = (timeAtOnPause - screenResumeTime) / 1000.0;
						if (screenTime > Constants.TWO_HOURS_IN_SECONDS) {
							screenTime = Constants.FIVE_MIN_IN_SECONDS;
						}
						String strScreenTime = PyzeMetrics.concatDigits(screenTime, 1);

						// Now we build the string for screen flow
						StringBuilder sb = new StringBuilder();
						// Each entry is appended as separator, scene, separator, seconds, so the
						// stored flow begins with a separator even when it was empty.
						String tempString = getPyzePreferences(getContext()).getString("screenFlow", "");
						sb.append(tempString)
								.append(Constants.screenSeparator)
								.append(scene)
								.append(Constants.screenAndSecondsSeparator)
								.append(strScreenTime);
						getPyzePreferences(getContext()).edit().putString("screenFlow", sb.toString()).apply();

						// Update the aggregate screen flow time used for the usage milestones.
						totalAggregateScreenFlowTime = totalAggregateScreenFlowTime + screenTime;
						Log.d("totalAggregateScreenFlowTime " + totalAggregateScreenFlowTime);
					}

					// Removing the key means a second onPause without a new onResume is not
					// counted twice.
					screens.remove(screenKey);
				}
			}

			// On background, any pending last-seen update is sent first, then the three stored
			// flows are moved into this payload.
			if ("b".equalsIgnoreCase(transition)) {
				sendIfNotSentYet(context);

				//On backgrounding, send the screen flow, scene flow and event flow.
				String screenFlow = getPyzePreferences(getContext()).getString("screenFlow", "");
				if (!TextUtils.isEmpty(screenFlow)) {
					fullScenePayload.put("~sf", PyzeMetrics.getJSONObject(screenFlow));
					Log.d("ScreenFlow sent to server: " + screenFlow);
					// commit() writes synchronously, so the cleared flow is on disk before the
					// payload is posted.
					getPyzePreferences(getContext()).edit().putString("screenFlow", "").commit();
				}
				String sceneFlow = getPyzePreferences(getContext()).getString("sceneFlow", "");
				if (!TextUtils.isEmpty(sceneFlow)) {
					fullScenePayload.put("~uf", PyzeMetrics.getJSONObject(sceneFlow));
					Log.d("SceneFlow sent to server: " + sceneFlow);
					getPyzePreferences(getContext()).edit().putString("sceneFlow", "").commit();
				}
				String eventFlow = getPyzePreferences(getContext()).getString("eventflow", "");
				if (!TextUtils.isEmpty(eventFlow)) {
					fullScenePayload.put("~ef", PyzeMetrics.getJSONObject(eventFlow));
					getPyzePreferences(getContext()).edit().putString("eventflow", "").commit();
					Log.d("Event flow saved.");
				}

				// Resumes after background start a fresh screen map; sendActivationTraits then
				// folds the session's screen time into the stored totals.
				screens=null;
				sendActivationTraits();
			}

			if ("l".equalsIgnoreCase(transition))
			{
				fullScenePayload.put("ert", String.valueOf(SystemClock.elapsedRealtime()));
				fullScenePayload.put("~u", String.valueOf(SystemClock.uptimeMillis()));
			}

			// Common fields are added after the transition-specific ones and before the device
			// state readings.
			sendCommonData(context, fullScenePayload);
			fullScenePayload.put("~ns", PyzeMetrics.getJSONObject(transition));
			fullScenePayload.put("~o", String.valueOf(PyzeMetrics.getOrientation(context)));
			fullScenePayload.put("br", PyzeMetrics.getBrightness(context));
			fullScenePayload.put("bs", String.valueOf(PyzeMetrics.getBatteryState(context)));
			fullScenePayload.put("bl", PyzeMetrics.concatDigits(PyzeMetrics.getBatteryLevel(context), 1));

			//Reachability - WIFI, CELLULAR
			String reachability = PyzeServiceReachability.getReachability(context);
			fullScenePayload.put("~r", reachability);
			if (reachability.equals("w")) {
				fullScenePayload.put("cbssid", PyzeMetrics.getJSONObject(PyzeMetrics.getCurrentWiFiBSSID(context)));
			}

			//FREE MEMORY
			fullScenePayload.put("fmem", String.valueOf(PyzeMetrics.getFreeMem()));
			// Posted with no listener, so a state post never stamps "t-msSince1970".
			PyzePost.save(context, "s", fullScenePayload, null, false);
		} catch (JSONException e) {
			Log.e("Error while saving activity states", e);
		}
	}

	public static void sendIfNotSentYet(Context context){
		// Skips the network work when the current hour has already been reported.
		if (!sentAllLastSeenYet(context)) {
			sendAllLastSeen(context);
		}
	}

	//whether the last-seen snapshot for the current hour has already been sent
	public static Boolean sentAllLastSeenYet(Context context)
	{
		//check to see if alastSeen is a default value. if it is, load it from shared prefs.
		if (aLastSeen.equals("0-0-0-0-0-0")) {
			// The stored snapshot is loaded only once; after that the in-memory copy is trusted
			// until sendLastSeenHelper replaces it.
			aLastSeen = getPyzePreferences(context).getString("alastSeen", "0-0-0-0-0-0");
			Log.d("alastSeenFromPrefs :" + aLastSeen);
		}

		//nothing stored yet, so nothing has been sent
		if (aLastSeen.equals("0-0-0-0-0-0")) {
			return false;
		}

		//check to see if localHourActive is a default value. if it is, load it from shared prefs.
		if (localHourActive.equals("0-0-0-0")) {
			localHourActive = getPyzePreferences(context).getString("localHourActive", "0-0-0-0");
			Log.d("Local Hour SeenFromPrefs :" + localHourActive);
		}

		//no local hour stored yet
		if (localHourActive.equals("0-0-0-0")) {
			return false;
		}

		// Builds the same GMT snapshot as sendLastSeenHelper: Monday-first weeks with seven
		// minimal days, a zero-padded week number and a quarter of (month - 1) / 3 + 1, so month 8
		// gives quarter 3.
		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(7); // make sure week boundaries are nice.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat df = new SimpleDateFormat("M", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentMonth = df.format(cal.getTime());

		// Current hour-day-month-year-week-quarter snapshot
		SimpleDateFormat formatter = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		StringBuilder sb = new StringBuilder();
		sb.append(formatter.format(cal.getTime()))
				.append("-")
				.append(new DecimalFormat("00").format(cal.get(Calendar.WEEK_OF_YEAR)))
				.append("-")
				.append((Integer.parseInt(currentMonth) - 1) / 3 + 1);

		String server = sb.toString();
		// Same GMT hour, day, month, year, week and quarter means the current hour was already
		// reported.
		if (server.equals(aLastSeen)) {
			return true;
		}

		// now, check if localHourActive is the same as the current local time hour. if it's not, send it in.
		Calendar cal2 = Calendar.getInstance(Locale.US);

		// Uses the device's default time zone, unlike the GMT snapshot above.
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-M-d-H", Locale.US);

		String currentLocalTimeHour = formatter2.format(cal2.getTime());

		// A differing GMT snapshot alone is not enough; false comes back only when the local hour
		// also differs from localHourActive.
		if (!currentLocalTimeHour.equals(localHourActive))
		{
			return false;
		}
		return true;
	}

	/**
	 * The snapshot fields are computed in the background, and the post is made in onPostExecute on
	 * the main thread.
	 */
	public static void sendAllLastSeen(final Context context)
	{
		final JSONObject traitsPayload = new JSONObject();
		(new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					sendLastSeenHelper(context, traitsPayload);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// Re-read here because sendLaunchActivation updates the count in its own AsyncTask
				// during the same initialize.
				numLaunches = getPyzePreferences(context).getInt("numLaunches", 0);
				//send the very first appOpen's data
				try {
					// With 0 or 1 recorded launches the full device payload is added as well, so
					// early launches also carry the install fields.
					if (numLaunches <=1) {
					installsData(context,traitsPayload);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// The helper always adds common fields, so the payload is empty only when it threw
				// before adding anything.
				if (traitsPayload != null && traitsPayload.length() > 0) {
					PyzePost.save(context, "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
						@Override
						public void handleResponse(PyzeRestAPIResponse response) {
							if (response != null && !response.isFailed()) {
								PyzeManager.getPyzePreferences(context).edit().putLong("t" + "-msSince1970" , System.currentTimeMillis()).apply();

								if (response.getStatusCode() > 0)
									Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
							} else
								Log.e("Some problem occurred. Please follow the setup instructions.");
						}
					}, false);
				}
			}
		}).execute();
	}

	/**
	 * Example: days = 1 needs 86400000 ms since the stored stamp; a missing stamp (0) or days of 0
	 * or less always give true.
	 */
	public static Boolean daysSinceCalled(int days, String shortname, Context context) {
		long lastSentMillis = getPyzePreferences(context).getLong(shortname + "-msSince1970", 0);
		if (days > 0 && lastSentMillis != 0) {
			return System.currentTimeMillis() - lastSentMillis >= days * 86400000L;
		} else {
			return true; // never sent or no interval
		}
	}


	public static void enableLogPrinting(Context context)
	{
		Log.setEnabled(true);
		// The choice is also stored under "print_logs" in the shared preferences.
		getPyzePreferences(context).edit().putBoolean("print_logs", true).apply();
	}

	public static void disableLogPrinting(Context context)
	{
		Log.setEnabled(false);
		getPyzePreferences(context).edit().putBoolean("print_logs", false).apply();
	}

	public static void logStateFromAspect(String notificationType)
	{
		if(getContext() != null){
			// Scene "NA" marks states that come from launch or resume-gap events instead of an
			// activity.
			logStateTransition("NA", notificationType, getContext());
		}else{
			Log.e("Pyze Android Agent", "You must call Pyze.initialize() function only in the launcher activity of your application.");
		}
	}
	
	/**
	 * Releases starting with 1.0 report "NOT SUPPORTED" and those starting with 1.1 or 1.5 report
	 * "NA"; all others report Build.MANUFACTURER.
	 */
	public static String getManufacturer() {
		String release = Build.VERSION.RELEASE;
		String manufacturerName = Build.MANUFACTURER;
		if (release.startsWith("1.0")) {
			manufacturerName = "NOT SUPPORTED";
		} else if (release.startsWith("1.1")) {
			manufacturerName = "NA";
		} else if (release.startsWith("1.5")) {
			manufacturerName = "NA";
		}
		return manufacturerName;
	}

	/**
	 * Returns null, and logs errors, until initialize or initializeEvents has stored an
	 * Application; most methods here depend on this value.
	 */
	public static Context getContext()
	{
		Context applicationContext = null;
		if (application != null) {
			applicationContext = application.getApplicationContext();
		}
		else{
			Log.d("Application context is null");
			Log.e("You must call Pyze.initialize() function only in the launcher activity of your application.");
		}
		return applicationContext;
	}

	/**
	 * Fills only keys that are still missing, so values already placed, such as a changed "rv" in
	 * checkVersions, are kept. "ace" is the current epoch milliseconds.
	 */
	public static void sendCommonData(Context context, JSONObject dictionary) throws JSONException {
		//To prevent these values from getting set to actual values if they are already set.
		if(!dictionary.has("ace")) {
			dictionary.put("ace", String.valueOf(System.currentTimeMillis()));
		}

		if(!dictionary.has("pak")) {
			dictionary.put("pak", PyzeMetrics.getJSONObject(PyzeMetrics.getPyzeAppKey(context)));
		}

		if(!dictionary.has("paid")) {
			dictionary.put("paid", PyzeMetrics.getJSONObject(PyzeMetrics.getPyzeAppInstanceId(context)));
		}

		if(!dictionary.has("ldt")) {
			dictionary.put("ldt", PyzeMetrics.getJSONObject(PyzeMetrics.getLocalDeviceTime()));
		}

		if(!dictionary.has("~v")) {
			dictionary.put("~v", PyzeMetrics.getPyzeVersionHeader());
		}

		if(!dictionary.has("rv")) {
			dictionary.put("rv", String.valueOf(PyzeMetrics.getAppBuildVersionCode(context)));
		}

		if(!dictionary.has("av")) {
			dictionary.put("av", PyzeMetrics.getJSONObject(PyzeMetrics.getAppBuildVersionName(context)));
		}

		if(!dictionary.has("ov")) {
			dictionary.put("ov", PyzeMetrics.getOSVersion());
		}

		// Fine permission is checked first; coarse is tried only when fine is not granted.
		// Location fields are added only for a non-null, valid location, with "lperm" naming the
		// permission used.
		if(context.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
			deviceLocation = PyzeMetrics.getLocation(context);
			if(deviceLocation != null && deviceLocation.isValid()) {
				dictionary.put("lperm", "fine");
				dictionary.put("lat", deviceLocation.getLatitude());
				dictionary.put("long", deviceLocation.getLongitude());
				dictionary.put("alt", deviceLocation.getAltitude());
			}

		}else if(context.getPackageManager().checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName()) == PackageManager.PERMISSION_GRANTED){
			deviceLocation = PyzeMetrics.getLocation(context);
			if(deviceLocation != null && deviceLocation.isValid()) {
				dictionary.put("lperm", "coarse");
				dictionary.put("lat", deviceLocation.getLatitude());
				dictionary.put("long", deviceLocation.getLongitude());
				dictionary.put("alt", deviceLocation.getAltitude());
			}
		}
	}

	/**
	 * Compares the current GMT snapshot with aLastSeen and adds one field for each period that has
	 * changed, then stores the snapshot. Split indices are 0 hour, 1 day, 2 month, 3 year, 4 week,
	 * 5 quarter.
	 */
	public static void sendLastSeenHelper(Context context, JSONObject traitsPayload) throws JSONException {

		Calendar cal = Calendar.getInstance(Locale.US);
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.setMinimalDaysInFirstWeek(7); // make sure week boundaries are nice.
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		//set current month
		SimpleDateFormat df = new SimpleDateFormat("M", Locale.US);
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		String currentMonth = df.format(cal.getTime());
		// Current hour-day-month-year-week-quarter snapshot
		SimpleDateFormat formatter = new SimpleDateFormat("H-d-M-yyyy", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The week number is padded to two digits, so week 5 is written as "05".
		DecimalFormat weekFormat = (DecimalFormat) NumberFormat.getInstance(Locale.US);
		weekFormat.applyPattern("00");
		StringBuilder sb = new StringBuilder();
		sb.append(formatter.format(cal.getTime()))
				.append("-")
				.append(weekFormat.format(cal.get(Calendar.WEEK_OF_YEAR)))
				.append("-")
				.append((Integer.parseInt(currentMonth) - 1) / 3 + 1);

		String currentSnapshot = sb.toString();
		// Split before aLastSeen is replaced at the end; with the all-zero default every part is
		// "0", so a first call adds every period field.
		String[] aLastSeenSplit = aLastSeen.split("-");
		String[] currentSnapshotSplit = currentSnapshot.split("-");
		//determine current local hour
		Calendar cal2 = Calendar.getInstance(Locale.US);
		SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-M-d-H", Locale.US);
		String currentLocalTimeHour = formatter2.format(cal2.getTime());

		// '~lh' records the local hours in which the app is used.
		if (!currentLocalTimeHour.equals(localHourActive)) {
			// "~lh" is added and stored whenever the local hour differs from the last one
			// recorded.
			traitsPayload.put("~lh", currentLocalTimeHour);
			localHourActive = currentLocalTimeHour;
			getPyzePreferences(context).edit().putString("localHourActive", currentLocalTimeHour).apply();
		}

		if (!currentSnapshot.equals(aLastSeen)) {
			// "~h" is ordered year-month-day-hour, the reverse of the stored snapshot order.
			traitsPayload.put("~h", currentSnapshotSplit[3] + "-" + currentSnapshotSplit[2] +"-"+ currentSnapshotSplit[1]+ "-" + currentSnapshotSplit[0]);
		}
		// A new day, month or year adds "~d" together with the device time-zone id.
		if (!aLastSeenSplit[1].equals(currentSnapshotSplit[1]) ||
				!aLastSeenSplit[2].equals(currentSnapshotSplit[2]) ||
				!aLastSeenSplit[3].equals(currentSnapshotSplit[3])) {
			traitsPayload.put("~d", currentSnapshotSplit[3] + "-" + currentSnapshotSplit[2] + "-" + currentSnapshotSplit[1]);

			//Timezone Identifier
			traitsPayload.put("ltz", PyzeMetrics.getJSONObject(cal2.getTimeZone().getID()));
		}
		if (!aLastSeenSplit[3].equals(currentSnapshotSplit[3]) ||
				!aLastSeenSplit[2].equals(currentSnapshotSplit[2])) {
			traitsPayload.put("~m", currentSnapshotSplit[3] + "-" + currentSnapshotSplit[2]);
		}
		if (!aLastSeenSplit[3].equals(currentSnapshotSplit[3]) ||
				!aLastSeenSplit[4].equals(currentSnapshotSplit[4])) {
			//if a January date still falls in the last week of the previous year, ascribe the week to that year
			if (Integer.parseInt(currentSnapshotSplit[4]) > 51 && Integer.parseInt(currentSnapshotSplit[2]) == 1) {
				currentSnapshotSplit[3] = Integer.toString(Integer.parseInt(currentSnapshotSplit[3]) - 1);
			}
			traitsPayload.put("~w", currentSnapshotSplit[3] + "-" + currentSnapshotSplit[4]);
		}
		if (!aLastSeenSplit[3].equals(currentSnapshotSplit[3]) ||
				!aLastSeenSplit[5].equals(currentSnapshotSplit[5])) {
			traitsPayload.put("~q", currentSnapshotSplit[3] + "-" + currentSnapshotSplit[5]);
		}

		// Common fields are added even when no period changed.
		sendCommonData(context, traitsPayload);
		// Save the current HUMAN TIME as the last seen snapshot
		aLastSeen = currentSnapshot;
		getPyzePreferences(context).edit().putString("alastSeen", currentSnapshot).apply();

	}

	/**
	 * Counts launches up to 11 in the "numLaunches" preference and flags the 3rd, 5th and 10th
	 * launch in a "t" post.
	 */
	public static void sendLaunchActivation(final Context context)
	{
		(new AsyncTask<Context, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Context... params) {
				JSONObject traitsPayload = new JSONObject();
				int lastNumLaunches = getPyzePreferences(context).getInt("numLaunches", 0);
				//Log a new activation event every time the launch count hits 3, 5 and 10, stop afterwards.
				Log.d("lastNumLaunches :" + lastNumLaunches);
				// Example: a stored 2 becomes 3 and adds "~a:LR3"; a stored 10 becomes 11 with no
				// flag, and from then on the count stays at 11.
				if(lastNumLaunches <= 10) {
					int newNumLaunches = lastNumLaunches + 1;
					if(newNumLaunches == 3 || newNumLaunches == 5 || newNumLaunches == 10) {
						try {
							if (newNumLaunches == 3) {
								traitsPayload.put("~a:LR3", "1");
								Log.d("Hit 3rd Launch");
							}
							if (newNumLaunches == 5) {
								traitsPayload.put("~a:LR5", "1");
								Log.d("Hit 5th Launch");
							}
							if (newNumLaunches == 10) {
								traitsPayload.put("~a:LR10", "1");
								Log.d("Hit 10th Launch");
							}
							// Common fields are added only at a milestone, so on other launches
							// the payload stays empty and onPostExecute posts nothing.
							PyzeManager.sendCommonData(context, traitsPayload);
						} catch (JSONException e) {
							Log.e("Error while saving device traits", e);
						}
					}
					getPyzePreferences(context).edit().putInt("numLaunches", newNumLaunches ).apply();

					Log.d("newNumLaunches :" + newNumLaunches);
				}
				return traitsPayload;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null && result.length() > 0) {
					PyzePost.save(context, "t", result, new PyzePost.PyzePyzeServiceResponseListener() {
						@Override
						public void handleResponse(PyzeRestAPIResponse response) {
							if (response != null && !response.isFailed()) {
								PyzeManager.getPyzePreferences(context).edit().putLong("t" + "-msSince1970", System.currentTimeMillis()).apply();

								if (response.getStatusCode() > 0)
									Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
							} else
								Log.e("Some problem occured. Please follow the setup instructions.");
						}
					}, false);
				}

			}
		}).execute(context);
	}

	/**
	 * Keeps up to seven distinct GMT launch dates, newest first, in "lastDaysUsed" and flags
	 * launch-day milestones in a "t" post.
	 */
	private static void multiDayActivation(final Context context)
	{
		(new AsyncTask<Context, Void, JSONObject>() {

			@Override
			protected JSONObject doInBackground(Context... params) {
				// these booleans will prevent us from calling the math over and over after we know they won't change
				Boolean twoDaysInL7 = getPyzePreferences(context).getBoolean("twoDaysInL7", false);
				Boolean threeDaysInL7 = getPyzePreferences(context).getBoolean("threeDaysInL7", false);
				Boolean launched3Days = getPyzePreferences(context).getBoolean("launched3Days", false);
				Boolean launched5Days = getPyzePreferences(context).getBoolean("launched5Days", false);
				Boolean launched7Days = getPyzePreferences(context).getBoolean("launched7Days", false);
				JSONObject traitsPayload = new JSONObject();
				//Skip when all milestones have already been reached
				if (!twoDaysInL7 || !threeDaysInL7 || !launched3Days || !launched5Days || !launched7Days ) {
					// Dates are stored as yyyyMMdd values each followed by "-"; the default "-"
					// splits to an empty array, as String.split drops trailing empty parts.
					String dayStrings = getPyzePreferences(context).getString("lastDaysUsed", "-");
					String[] daysSent= dayStrings.split("-");
					String[] daysToSend= new String[7];
					//get date
					Calendar cal = Calendar.getInstance(Locale.US);
					cal.setFirstDayOfWeek(Calendar.MONDAY);
					cal.setMinimalDaysInFirstWeek(7); // make sure week boundaries are nice.
					cal.setTimeZone(TimeZone.getTimeZone("GMT"));
					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd", Locale.US);
					formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
					//today's date
					String dateForToday= formatter.format(cal.getTime());  //yyyyMMdd
					// We will send a total of 7 days
					String[] last7Days = new String[7]; //yyyyMMdd
					last7Days[0] = dateForToday; //yyyyMMdd'
					//The first time launches

					if(daysSent.length==0){
						daysToSend[0]=dateForToday;
					}
					//Daily launches
					if(daysSent.length>0 && daysSent[0].equals(dateForToday)) {
						for (int i = 0; i < daysSent.length; i++) {
							daysToSend[i] = daysSent[i];
						}
					}

					//First launches when not already in last 7
					if(daysSent.length>0 && !daysSent[0].equals(dateForToday)) {
						int numberOfDays;
						// daysToSend always has a length of 7, newest day first

						daysToSend[0]=dateForToday;
						// With seven dates stored the oldest is dropped, so the list never grows
						// beyond seven.
						if(daysSent.length==7) numberOfDays=6;
						else numberOfDays=daysSent.length;
						for(int i=0; i<numberOfDays; i++) {
							//bump up first 6 days
							daysToSend[i + 1] = daysSent[i];
							Log.d("Position "+ i + "  Equals: " + daysToSend[i]);
						}
						// Get the last seven days
						for (int i = 1; i < 7; i++) {
							cal.add(Calendar.DAY_OF_YEAR, -1);
							last7Days[i] = formatter.format(cal.getTime());
						}
						int uniqueCount= 0;
						if(daysSent.length==7) numberOfDays=7;
						else numberOfDays=daysSent.length+1;

						// Each stored date can match at most one window day, so uniqueCount is the
						// number of recent launch days. Example: stored yesterday and a launch
						// today gives two dates, both in the window, so uniqueCount is 2.
						for(int i=0; i< numberOfDays; i++) {
							for(int j=0; j<last7Days.length; j++){
								if(daysToSend[i].equals(last7Days[j])){
									uniqueCount++;
								}
							}

						}
						// when we hit 3, 5 and 7 unique launch days, activate custom event
						try {
							// The list grows by one per new day until it reaches seven, so lengths
							// 2, 4 and 6 each occur once, giving the 3rd, 5th and 7th distinct
							// day.
							if(daysSent.length==2) {
								traitsPayload.put("~a:3UD", "1");
								Log.d("Hit 3 Unique Days");
								getPyzePreferences(context).edit().putBoolean("launched3Days", true).apply();
							}
							if(daysSent.length==4) {
								traitsPayload.put("~a:5UD", "1");
								Log.d("Hit 5 Unique Days");
								getPyzePreferences(context).edit().putBoolean("launched5Days", true).apply();
							}
							if(daysSent.length==6) {
								traitsPayload.put("~a:7UD", "1");
								Log.d("Hit 7 Unique Days");
								getPyzePreferences(context).edit().putBoolean("launched7Days", true).apply();
							}

							// These two flags fire once each, guarded by the stored values read at
							// the start.
							if(uniqueCount==2 || uniqueCount==3 ){
								//twoDaysInL7
								if (uniqueCount == 2 && !twoDaysInL7) {
									traitsPayload.put("~a:2DL7", "1");
									Log.d("Hit 2 Days in Last 7 Unique Days");
									getPyzePreferences(context).edit().putBoolean("twoDaysInL7", true).apply();
								}
								if (uniqueCount == 3 && !threeDaysInL7) {
									traitsPayload.put("~a:3DL7", "1");
									Log.d("Hit 3 Days in Last 7 Unique Days");
									getPyzePreferences(context).edit().putBoolean("threeDaysInL7", true).apply();
								}
							}
							PyzeManager.sendCommonData(context, traitsPayload);
						} catch (JSONException e) 	{
							Log.e("Error while saving device traits", e);
						}
					}

					// Rebuilt in the same trailing-"-" format that the split at the top expects.
					String tempStringForStorage="";
					for (int i = 0; i < daysToSend.length; i++) {
						if(daysToSend[i]!=null) {
							tempStringForStorage += daysToSend[i] + "-";
						}
					}
					getPyzePreferences(context).edit().putString("lastDaysUsed", tempStringForStorage).apply();
				}
				return traitsPayload;
			}

			@Override
			protected void onPostExecute(JSONObject result) {
				super.onPostExecute(result);
				if (result != null && result.length() > 0) {
					PyzePost.save(context, "t", result, new PyzePost.PyzePyzeServiceResponseListener() {
						@Override
						public void handleResponse(PyzeRestAPIResponse response) {
							if (response != null && !response.isFailed()) {
								PyzeManager.getPyzePreferences(context).edit().putLong("t" + "-msSince1970" , System.currentTimeMillis()).apply();

								if (response.getStatusCode() > 0)
									Log.d("aLastSeen Saved. status code:" + response.getStatusCode());
							} else
								Log.e("Some problem occured. Please follow the setup instructions.");
						}
					}, false);
				}

			}
		}).execute(context);
	}

	@Override
	public void onChangeNetwork(boolean isNetworkAvailalble)
	{
		// When the network comes back, cached payloads are flushed and push registration is
		// retried with the stored sender id.
		if(isNetworkAvailalble )
		{
			PyzeStorageEntity.syncCachedDataWithServer(getContext());
			PushManager.register(PyzeManager.getPyzePreferences(PyzeManager.getContext()).getString("senderId", ""));
		}

	}

	/**
	 * Looks up the advertising id off the main thread, then posts the device traits from
	 * onPostExecute on the main thread.
	 */
	public static class SaveDeviceTraitTask extends AsyncTask<String, Long, String> {
		@Override
		protected String doInBackground(String... params) {
			String advertisingId = null;
			try {
				boolean googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getContext()) == ConnectionResult.SUCCESS;
				if (googlePlayServicesAvailable) {
					AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
					// No id is kept when the user has limited ad tracking; a null id makes
					// installsData and traitsData leave out "adv".
					if (!idInfo.isLimitAdTrackingEnabled()) {
						advertisingId = idInfo.getId();
					}
				}
			} catch (Exception e) {
				Log.e("Encountered an error connecting to Google Play Services", e);
			}
			return advertisingId;
		}

		@Override
		protected void onPostExecute(String advertisingId) {
			// Stored in the static field before saveDeviceTraits, which reads it through
			// installsData and traitsData.
			PyzeManager.advertisingId = advertisingId;
			PyzeManager.saveDeviceTraits(getContext());
			super.onPostExecute(advertisingId);
		}
	}

	/**
	 * Sums today's stored seconds with the previous daysSinceLaunch - 1 days and flags the 5, 10,
	 * 15 and 30 minute marks for that window. Example: with daysSinceLaunch 3, today 200 s,
	 * yesterday 150 s and the day before 0 s give 350 s, which crosses only the 5-minute mark,
	 * under key "~a:u5mo3D".
	 */
	private static void appUsageStatWithTodayString(String dateForToday, JSONObject traitsPayload, int daysSinceLaunch) throws JSONException {
		String u5mMilestoneBoolKey = String.format("~a:u5mo%dD", daysSinceLaunch);
		String u10mMilestoneBoolKey = String.format("~a:u10mo%dD", daysSinceLaunch);
		String u15mMilestoneBoolKey = String.format("~a:u15mo%dD", daysSinceLaunch);
		String u30mMilestoneBoolKey = String.format("~a:u30mo%dD", daysSinceLaunch);
		boolean milestone5m = getPyzePreferences(getContext()).getBoolean(u5mMilestoneBoolKey, false);
		boolean milestone10m = getPyzePreferences(getContext()).getBoolean(u10mMilestoneBoolKey, false);
		boolean milestone15m = getPyzePreferences(getContext()).getBoolean(u15mMilestoneBoolKey, false);
		boolean milestone30m = getPyzePreferences(getContext()).getBoolean(u30mMilestoneBoolKey, false);
		//only go about doing this math if all events have not been sent yet
		if (!milestone5m || !milestone10m || !milestone15m || !milestone30m) {
			//first read today's seconds
			int pastSecondsPlusToday = getPyzePreferences(getContext()).getInt(dateForToday, 0);

			//now add the seconds of the previous days
			for (int i = 1; i < daysSinceLaunch; i++) {
				String thisDayInPast = dayStringFromToday(i);
				pastSecondsPlusToday = pastSecondsPlusToday + getPyzePreferences(getContext()).getInt(thisDayInPast, 0);
			}

			//milestone: u5m
			if (!milestone5m && pastSecondsPlusToday >= 5 * 60) {
				traitsPayload.put(u5mMilestoneBoolKey, "1");
				getPyzePreferences(getContext()).edit().putBoolean(u5mMilestoneBoolKey, true).apply();
			}

			//milestone: u10m
			if (!milestone10m && pastSecondsPlusToday >= 10 * 60) {
				traitsPayload.put(u10mMilestoneBoolKey, "1");
				getPyzePreferences(getContext()).edit().putBoolean(u10mMilestoneBoolKey, true).apply();
			}

			//milestone: u15m
			if (!milestone15m && pastSecondsPlusToday >= 15 * 60) {
				traitsPayload.put(u15mMilestoneBoolKey, "1");
				getPyzePreferences(getContext()).edit().putBoolean(u15mMilestoneBoolKey, true).apply();
			}

			//milestone: u30m
			if (!milestone30m && pastSecondsPlusToday >= 30 * 60) {
				traitsPayload.put(u30mMilestoneBoolKey, "1");
				getPyzePreferences(getContext()).edit().putBoolean(u30mMilestoneBoolKey, true).apply();
				// Reaching 30 minutes sets "appExceedsNdayUsage", the flag sendActivationTraits
				// checks to skip this work for that window.
				String appActivityPrefString = String.format("appExceeds%ddayUsage", daysSinceLaunch);
				getPyzePreferences(getContext()).edit().putBoolean(appActivityPrefString, true).apply();
			}
		}
	}

	/**
	 * Steps the default-zone calendar back by the given days and formats the result as yyyyMMdd in
	 * GMT, the same keys that sendActivationTraits uses for each day's seconds.
	 */
	private static String dayStringFromToday(int daysFromToday) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		cal.add(Calendar.DAY_OF_YEAR, -daysFromToday);

		return sdf.format(cal.getTime());
	}

	private static void sendDataForNewPyzeAppKey(String oldKey){
		Log.d("Sending data for new PAK.");
		// Re-sends the install payload under the current key; the "ppak" traits post follows
		// separately.
		firstLaunch(getContext()); // to send "i" event data
		JSONObject traitsPayload = new JSONObject();
		try {
			traitsPayload.put("ppak", PyzeMetrics.getJSONObject(oldKey));

			if (traitsPayload.length() > 0) {
				PyzePost.save(getContext(), "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
					@Override
					public void handleResponse(PyzeRestAPIResponse response) {
						if (response != null && !response.isFailed()) {
							PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putLong("t" + "-msSince1970", System.currentTimeMillis()).apply();

							if (response.getStatusCode() > 0)
								Log.d("Traits data for new PAK have been sent to server with status code: " + response.getStatusCode());
						} else {
							Log.e("Some problem occured. Please follow the setup instructions.");
						}
					}
				}, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on background ("b"): folds the session's screen time into today's seconds and into the
	 * lifetime aggregate, then posts any newly reached usage milestones as "t".
	 */
	private static void sendActivationTraits() {
		JSONObject traitsPayload = new JSONObject();

		try {
			// Make now object
			Calendar cal = Calendar.getInstance();
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd", Locale.US);
			df.setTimeZone(TimeZone.getTimeZone("GMT"));
			String dateForToday = df.format(cal.getTime());
			//Multi-day aggregated usage stats
			//Check prefs for the multi-day usage flags; when all are true, bypass these calculations
			Boolean appExceeds3dayUsage = getPyzePreferences(getContext()).getBoolean("appExceeds3dayUsage", false);
			Boolean appExceeds5dayUsage = getPyzePreferences(getContext()).getBoolean("appExceeds5dayUsage", false);
			Boolean appExceeds7dayUsage = getPyzePreferences(getContext()).getBoolean("appExceeds7dayUsage", false);

			// Per-day totals are updated only until all three multi-day flags are set; after that
			// the session time is no longer added to the day.
			if (!appExceeds3dayUsage || !appExceeds5dayUsage || !appExceeds7dayUsage) {
				// The int cast drops the fraction. Example: 120 stored seconds plus 45.7 session
				// seconds are saved as 165.
				int todaySeconds = (int) (getPyzePreferences(getContext()).getInt(dateForToday, 0) + totalAggregateScreenFlowTime);
				getPyzePreferences(getContext()).edit().putInt(dateForToday, todaySeconds).apply();
				// The 3, 5 and 7 day windows all read the updated value for today.
				appUsageStatWithTodayString(dateForToday, traitsPayload, 3);
				appUsageStatWithTodayString(dateForToday, traitsPayload, 5);
				appUsageStatWithTodayString(dateForToday, traitsPayload, 7);
			}
			// Aggregate Usage Stats
			Boolean milestone15m = getPyzePreferences(getContext()).getBoolean("u15m", false);
			Boolean milestone30m = getPyzePreferences(getContext()).getBoolean("u30m", false);
			Boolean milestone60m = getPyzePreferences(getContext()).getBoolean("u60m", false);

			//add the total aggregateScreenFlowTime to the outstanding aggregateSecondsScreenTime
			float aggregateSecondsScreenTime = (float) (getPyzePreferences(getContext()).getFloat("aggregateSecondsScreenTime", 0) + totalAggregateScreenFlowTime);

			if (!milestone15m || !milestone30m || !milestone60m)
			{
				//u15m
				if (!milestone15m && aggregateSecondsScreenTime >= 900) {
					traitsPayload.put("~a:u15m", "1");
					getPyzePreferences(getContext()).edit().putBoolean("u15m", true).apply();
					Log.d("15 minutes Hit " + aggregateSecondsScreenTime);
				}
				//u30m
				if (!milestone30m && aggregateSecondsScreenTime >= 1800) {
					traitsPayload.put("~a:u30m", "1");
					getPyzePreferences(getContext()).edit().putBoolean("u30m", true).apply();
					Log.d("30 minutes Hit " + aggregateSecondsScreenTime);
				}
				//u60m
				if (!milestone60m && aggregateSecondsScreenTime >= 3600) {
					traitsPayload.put("~a:u60m", "1");
					getPyzePreferences(getContext()).edit().putBoolean("u60m", true).apply();
					Log.d("60 minutes Hit " + aggregateSecondsScreenTime);
				}

				// if they've not hit their milestones yet, save the aggregateSecondsScreenTime + total aggregateScreenFlowTime back to shared prefs so that it is not lost
				getPyzePreferences(getContext()).edit().putFloat("aggregateSecondsScreenTime", aggregateSecondsScreenTime).apply();
			}
			// The session time has been folded into the stored totals, so it starts over.
			totalAggregateScreenFlowTime = 0.0;
			// Common fields are added only when a milestone fired, so an empty payload is not
			// posted.
			if (traitsPayload != null && traitsPayload.length() > 0) {
				sendCommonData(getContext(), traitsPayload);
				PyzePost.save(getContext(), "t", traitsPayload, new PyzePost.PyzePyzeServiceResponseListener() {
					@Override
					public void handleResponse(PyzeRestAPIResponse response) {
						if (response != null && !response.isFailed()) {
							PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit().putLong("t" + "-msSince1970" , System.currentTimeMillis()).apply();
							if (response.getStatusCode() > 0)
								Log.d("Activation data sent to server with status code: " + response.getStatusCode());
						} else
							Log.e("Some problem occured. Please follow the setup instructions.");
					}
				}, false);
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

    public static void enableLogs(String logLevel)
    {
        // Turns logging on before the level is applied, whatever the earlier setting was.
        Log.setEnabled(true);

        Log.setLogLevel(logLevel);
        // When the dev-mode manifest value is set, a per-device token built from the app key and
        // instance id is printed between separator lines.
        if (PyzeMetrics.getDevModeMetaValue(getContext())) {
            Log.i("\n####");
            Log.i("Copy and paste the following Ascii-85 token to reach out to this specific device from \"app profile\" for your app under \"Developer\" section. \nLearn more at http://ascii85.sdk.example\n");
            Log.i(Utility.getObfuscatedString(PyzeMetrics.getPyzeAppKey(getContext()), PyzeMetrics.getPyzeAppInstanceId(getContext())));
            Log.i("\n####");
        }
    }

	/**
	 * Fetches message metadata of the given type and, on a non-empty result, shows the template
	 * dialog with the metadata and the custom message as arguments.
	 */
	public static void displayNotification(Constants.PyzeInAppMessageType messageType, final CustomMessage customMsg, final Activity activity, InAppNotificationTemplateDialogFragment.OnButtonClickListener listener) throws PyzeException {

		if (getContext() == null) {
			throw new PyzeException(2000, "Context is null. Make sure Pyze.initialize() is invoked first.");
		}
		// Both checks use code 2000 and throw before any request is made.
		if (activity == null) {
			throw new PyzeException(2000, "Cannot display In-App notification. Activity is null.");
		}

		PyzeInAppMessagesManager.GetMetadataListener metadataListener = new PyzeInAppMessagesManager.GetMetadataListener() {
			@Override
			public void onMetadataReceived(MetadataList metadataList) {
				if (metadataList !=null && metadataList.size()>0) {

					// Create and show the dialog.
					InAppNotificationTemplateDialogFragment newFragment = new InAppNotificationTemplateDialogFragment();
					Bundle args = new Bundle();
					args.putParcelableArrayList("metadataList", metadataList);
					args.putSerializable("customMsg", customMsg);
					newFragment.setArguments(args);
					InAppNotificationTemplateDialogFragment prev = (InAppNotificationTemplateDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog");
					// A dialog already tagged "dialog" blocks a second one, so repeated calls do
					// not stack dialogs.
					if(prev == null){
						newFragment.show(activity.getFragmentManager(), "dialog");
					}
				}else{
					Log.d("No in-app messages to display..!!");
				}
			}
		};
		getMetadataForGivenType(messageType, metadataListener);

		// Stored only after the metadata request has started; onInAppButtonClicked delivers button
		// actions to this listener.
		sListener = listener;
	}


	public static void getUnreadMsgCount(PyzeInAppMessagesManager.GetMessageCountListener listener) throws PyzeException {
		if (getContext() == null) {
			throw new PyzeException(2000, "Context is null. Make sure Pyze.initialize() is invoked first.");
		}

		// The unread count is requested with the app key and both instance ids.
		String pyzeAppKey = PyzeMetrics.getPyzeAppKey(getContext().getApplicationContext());
		String PAID = PyzeMetrics.getPyzeAppInstanceId(getContext().getApplicationContext());
		String PAID2 = PyzeMetrics.getPyzeAppInstanceId2(getContext().getApplicationContext());
		PyzeInAppMessagesManager.getInstance().getUnreadMessageCount(getContext(), pyzeAppKey, PAID, PAID2, listener);
	}

	public static void getMetadataForGivenType(Constants.PyzeInAppMessageType fetchingMessageType, PyzeInAppMessagesManager.GetMetadataListener metadataListener) throws PyzeException {
		if (getContext() == null) {
			throw new PyzeException(2000, "Context is null. Make sure Pyze.initialize() is invoked first.");
		}
		String pyzeAppKey = PyzeMetrics.getPyzeAppKey(getContext().getApplicationContext());
		String PAID = PyzeMetrics.getPyzeAppInstanceId(getContext().getApplicationContext());
		String PAID2 = PyzeMetrics.getPyzeAppInstanceId2(getContext().getApplicationContext());

		// Read metadata is requested with the context alone, while unread and all requests also
		// pass the app key and both instance ids.
		switch (fetchingMessageType) {
			case PyzeInAppTypeRead: PyzeInAppMessagesManager.getInstance().getReadMessageMetadata(getContext(), metadataListener);
				break;
			case PyzeInAppTypeUnread: PyzeInAppMessagesManager.getInstance().getUnreadMessageMetadata(getContext(), pyzeAppKey, PAID, PAID2, metadataListener);
				break;
			case PyzeInAppTypeAll: PyzeInAppMessagesManager.getInstance().getAllMessageMetadata(getContext(), pyzeAppKey, PAID, PAID2, metadataListener);
				break;
		}
	}

	/**
	 *
	 * @param msgId message identifier
	 * @param msgType type of message to be fetched
	 * @param listener callback for getting message
	 * @throws PyzeException if the context is null
	 */
	public static void getMessage(String msgId, String msgType, PyzeInAppMessagesManager.GetMessageListener listener) throws PyzeException {
		// Throws code 2000 when no Application has been stored.
		if (getContext() == null) {
			throw new PyzeException(2000, "Context is null. Make sure Pyze.initialize() is invoked first.");
		}
		PyzeInAppMessagesManager.getInstance().getMessageWithMid(getContext(), msgId, listener);
	}

	public static void onInAppButtonClicked(Pyze.InAppStatus action) {
		// Does nothing until a listener has been supplied through displayNotification.
		if (sListener != null) {
			sListener.onButtonClicked(action);
		}
	}

}
