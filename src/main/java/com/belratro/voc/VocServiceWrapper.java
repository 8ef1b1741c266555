/*
 * Lazily creates one process-wide VocService from the application context. On that first creation
 * it also builds a video-scoped config. That config uses Wi-Fi only unless the cellular caching
 * preference is true. Later calls return the cached instance without rereading the preference.
 * After killInstance, the next call with a non-null context builds a fresh instance.
 */
package com.belratro.voc;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocNetworkPreference;
import com.akamai.android.sdk.VocScope;
import com.akamai.android.sdk.VocService;
import com.belratro.util.gcm.QuickstartPreferences;

public class VocServiceWrapper {

	private static VocService sInstance = null;
	private static VocConfigBuilder mBuilder;

	public static VocService getInstance(Context context) {
		// Before any instance exists, a null context makes this return null.
		if (null == sInstance && null != context) {
			sInstance = VocService.createVocService(context.getApplicationContext());

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			// Defaults to false, so an unset preference gives Wi-Fi only.
			boolean switchCellularCaching = prefs.getBoolean(QuickstartPreferences.CELLULAR_CACHING_ENABLED, false);

			if(switchCellularCaching){
				mBuilder = new VocConfigBuilder(context).scope(VocScope.VIDEO)
						.networkPreference(VocNetworkPreference.WIFICELLULAR);
			}
			else{
				mBuilder = new VocConfigBuilder(context).scope(VocScope.VIDEO)
						.networkPreference(VocNetworkPreference.WIFI);
			}
			mBuilder.enableBackgroundDownloads();
		}
		return sInstance;
	}

	public static void killInstance() {
		// Only drops the reference; the next getInstance call reads the preference again.
		sInstance = null;
	}
}
