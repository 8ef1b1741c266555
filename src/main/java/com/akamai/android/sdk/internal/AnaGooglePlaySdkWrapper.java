/*
 * Registers the app for GCM push messages and passes the result to a user lookup. register checks
 * that Play Services is usable and the device is not a Chromebook, then reads a cached
 * registration id from the default shared preferences. If no valid id is cached, registration runs
 * on a new thread: it asks GCM for a token, adds the token and SIM operator codes to the request
 * bundle, and calls lookupUser. The singleton's gcm and regid fields are shared between register,
 * the background thread and storeRegistrationId. storeRegistrationId saves the id with the app
 * version code so that getRegistrationId can discard it after certain upgrades.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.util.AnaUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * this class wraps the google play services for push notification
 */
public class AnaGooglePlaySdkWrapper {

	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static AnaGooglePlaySdkWrapper mInstance;
	
	/**
	 * Google Console Project identifier for using GCM push notifications.
	 * This is the same as GCM sender ID. This is a string of an integer. 
	 */
	public static String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	/**
	 * Assigned only in register when Play Services is usable and the device is not a Chromebook;
	 * while it is null, background registration skips the GCM call.
	 */
	private GoogleCloudMessaging gcm;

	private String regid;
	
	public static AnaGooglePlaySdkWrapper getInstance() {
		if (mInstance == null) {
			mInstance = new AnaGooglePlaySdkWrapper();
		}
		return mInstance;
	}

	public boolean checkPlayServices(Context context) {
		int resultCode =
				GooglePlayServicesUtil.isGooglePlayServicesAvailable(context.getApplicationContext());
		// Any result other than SUCCESS returns false; user-recoverable errors are not logged.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Log.i("AnaGooglePlaySdkWrapper", "This device is not supported.");
				
			}
			return false;
		}
		return true;
	}

	public String getRegistrationId(Context context) {
		final SharedPreferences prefs = getPreferences(context);
		String registrationId = prefs.getString("registration_id", "");
		if (registrationId.isEmpty()) {
			Log.i("AnaGooglePlaySdkWrapper", "Registration not found.");
			return "";
		}// Check if app was updated; if so, the registration id is cleared
		// With no stored version the default Integer.MIN_VALUE falls into the below-30 branch, so
		// the id is dropped unless that value matches the current version.
		int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		// Stored versions below 30 need an exact match. For 30 and above, the id is dropped only
		// when an upgrade crosses 51: stored 45 and current 52 returns "", while stored 52 and
		// current 60 keeps the id.
		if (registeredVersion < 30) {
			if (registeredVersion != currentVersion) {
				Log.i("AnaGooglePlaySdkWrapper", "App version changed.");
				return "";
			}
		}else if(currentVersion >= 51 && registeredVersion < 51){
			//force a new registration id when the app is upgraded across version code 51
			Log.i("AnaGooglePlaySdkWrapper", "App version changed.");
			return "";
		}
		return registrationId;
	}

	private SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Turns the checked exception into an unchecked one, which reaches callers such as
			// getRegistrationId and storeRegistrationId.
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
	
	private void registerInBackground(final Context context, final Bundle requestParams,final VocService.VocAysncResponseHandler responseHandler) {
		Runnable r = new Runnable(){

			@Override
			public void run() {
				try {
					AnaRestWrapper restWrapper = new AnaRestWrapper(context);
					// Locks on the wrapper instance, so concurrent registrations are serialized.
					synchronized(AnaGooglePlaySdkWrapper.this){
						if (gcm != null) {
							try {
								// On IOException the token becomes "NA". If gcm is null, pushToken
								// keeps whatever register put there.
								regid = gcm.register(SENDER_ID);
								requestParams.putString("pushToken", regid);
							} catch (IOException ex) {
								Log.e("AnaGooglePlaySdkWrapper", String.valueOf(ex.getMessage()));
								requestParams.putString("pushToken", "NA");
							}
						}
						TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
						String networkOperator = tm.getSimOperator();
						String mcc = "";
						String mnc = "";
						if (networkOperator != null) {
							try {
								// The operator string is split after three characters, so "123456"
								// gives mcc "123" and mnc "456". A shorter string throws, and both
								// codes are still stored as empty strings.
								mcc = networkOperator.substring(0, 3);
								mnc = networkOperator.substring(3);
							} catch (Exception e) {
								Log.d("AnaGooglePlaySdkWrapper", "Exception getting mnc/mcc", e);
							}
							requestParams.putString("mobileCountryCode", mcc);
							requestParams.putString("mobileNetworkCode", mnc);	
						}
						restWrapper.lookupUser(requestParams, responseHandler);
					}
				} catch (Exception e) {
					Log.e("AnaGooglePlaySdkWrapper", String.valueOf(e.getMessage()));
					Bundle responseData = new Bundle();
					responseData.putString("error_message", e.getMessage());
					responseHandler.send(-1, responseData);
				}
			}
			
		};
		Thread t = new Thread(r);
		t.start();
	}
	
	
	public boolean register(Context context,final Bundle requestParams,VocService.VocAysncResponseHandler responseHandler) {
		
		if (checkPlayServices(context) && !AnaUtils.isChromeBook()) {
			gcm = GoogleCloudMessaging.getInstance(context);
		} else {
			Log.i("AnaGooglePlaySdkWrapper", "No valid Google Play Services APK found.");
			requestParams.putString("pushToken", "NA");
		}
		// Returns true only when background registration started. When a valid cached id exists,
		// no lookup runs and the handler gets no callback from here.
		regid = getRegistrationId(context.getApplicationContext());
		if(regid.isEmpty()){
			registerInBackground(context,requestParams,responseHandler);
			return true;
		}else{
			return false;	
		}
	}
	
	/**
	 * storing regid in sharedpreferences 
	 * @param context
	 */
	public void storeRegistrationId(Context context){
		Log.i("AnaGooglePlaySdkWrapper", "Registering with GCM");
		try {
			// Needs gcm set by an earlier register call; otherwise the exception is caught and
			// only logged.
			regid = gcm.register(SENDER_ID);
			storeRegistrationId(context,regid);
		} catch (Exception e) {
			Log.e("AnaGooglePlaySdkWrapper", e.getMessage());
		}
	}
	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 */
	public void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("AnaGooglePlaySdkWrapper", "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("registration_id", regId);
		// The saved version code is what getRegistrationId later compares against the installed
		// version.
		editor.putInt("appVersion", appVersion);
		editor.commit();
	}
}
