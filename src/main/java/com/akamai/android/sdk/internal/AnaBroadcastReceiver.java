/*
 * Reacts to system and app broadcasts by starting AnaCacheService with a fill or sync action,
 * passing storage mount changes to AnaRemovableStorageHandler observers, or queueing a single feed
 * download. When the configured media path lies on removable storage that is gone,
 * handleBadStorageRemoval resets media and pending-move state for an active registration, then
 * notifies observers. The Handler field posts the Wi-Fi triggered fill five minutes later on the
 * looper of the thread that built the receiver.
 */
package com.akamai.android.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.VocConfigBuilder;
import com.akamai.android.sdk.VocService;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

/**
 * Receives broadcast intents when certain events occur
 */
public class AnaBroadcastReceiver extends BroadcastReceiver {

	private Handler handler = new Handler();
	/**
	 * Only an active registration gets mediaPath(null) on a new config builder, the pending SD
	 * card removal flag, a cleared pending move and clearAndSync; observers hear
	 * ENABLED_STORAGE_REMOVED either way, unless an earlier call throws, which is only logged.
	 */
	private void handleBadStorageRemoval(Context context) {
		Log.d("AnaBroadcastReceiver", "handleBadStorageRemoval");
		VocService myVocService = VocService.createVocService(context);
		VocConfigBuilder config = new VocConfigBuilder(context);
		try {
			if(myVocService.getRegistrationStatus().isActive()) {
				config.mediaPath(null);
				VocUtils.pendingSdCardRemoveHandle(context, true);
				VocUtils.persistPendingMoveState(context, false, "","");
				VocUtils.clearAndSync(context);
			}

			AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.ENABLED_STORAGE_REMOVED);

		} catch (Exception e) {
			Log.e("VocContentScheduler", "Exception triggering cache fill", e);
		}

	}

	/**
	 * A non-empty puid goes under the SDK extra key; an empty one adds no extra, which is what the
	 * fill callers pass.
	 */
	private void startCacheService(Context context, String action, String puid) {
		Intent i = new Intent(context, AnaCacheService.class);
		i.setAction(action);
		if(!TextUtils.isEmpty(puid)) {
			i.putExtra("com.akamai.vocsdk", puid);
		}
		context.startService(i);
	}

	/**
	 * on receive event
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Broadcasts without an action are dropped, since switching on a null string would throw.
		if (intent.getAction() == null) {
			return;
		}
		// The media path is read up front for the boot and unmount cases.
		final String mediaPath = VocUtils.getMediaPath(context);
		switch (intent.getAction()) {

			case "android.net.wifi.STATE_CHANGE" :
				ConnectivityManager connectMngr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo netinfo = connectMngr.getActiveNetworkInfo();
				// Only an active, connected Wi-Fi network schedules the fill, and each qualifying
				// broadcast posts its own delayed task.
				if ((netinfo !=null) && netinfo.isConnected() && (netinfo.getType() == ConnectivityManager.TYPE_WIFI)) {
					this.handler.postDelayed(new Thread() {
						@Override
						public void run() {
							//restart service after 5 minutes if wifi is still connected
							if (AnaUtils.isWifiConnected(context)) {
								startCacheService(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
							}
						}

					}, 300000L);
				}
				break;
			case "android.intent.action.ACTION_POWER_CONNECTED":
				//Start content fill task, when device is connected to power
				startCacheService(context, "com.akamai.anaina.PERIODIC_FILL_CACHE", "");
				break;

			// boot completed, need to check phone state
			case "android.intent.action.BOOT_COMPLETED":

				// Only a media path other than the default one and not on a present removable
				// storage needs to be handled as a bad storage removal
				if (mediaPath.equals(Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/")) {
					return;
				}

				// If the media path equals the present removable storage path, the card is still
				// there and nothing happens; otherwise the path points to storage that is missing
				// at boot.
				String externalStorage = AnaDiskUtils.getRemovableStoragePath(context, true);
				if (externalStorage != null && (mediaPath).equals(externalStorage)) {
					return;
				} else {
					handleBadStorageRemoval(context);
				}

				break;
			case "com.google.android.c2dm.intent.RECEIVE":
				String provider = "";
				// Without the extra the provider stays empty, so startCacheService adds no extra
				// to the sync intent.
				if (intent.hasExtra("com.akamai.vocsdk")) {
					provider = intent.getStringExtra("com.akamai.vocsdk");
				}
				Log.i("AnaBroadcastReceiver", "Gcm rcv Prepare sync " + provider);
				startCacheService(context, "com.akamai.anaina.PREPARE_SYNC", provider);
				break;
			case "android.intent.action.MEDIA_MOUNTED":
				AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_ADDED);
				break;

			// This event comes when the SD card is removed
			case "android.intent.action.MEDIA_UNMOUNTED":
				Uri uriVal = intent.getData();
				try {
					// If the unmount was a bad removal
					if (mediaPath.equals(new StringBuilder(uriVal.getPath()).append("/Android/data/").append(context.getPackageName()).append("/files/").toString())) {
						handleBadStorageRemoval(context);
					} else {
						AnaRemovableStorageHandler.getInstance().notifyObservers(AnaRemovableStorageActionObservable.AnaRemovableStorageActions.STORAGE_REMOVED);
					}
				} catch (NullPointerException e) {
					// the intent may carry no data or path
					Log.e("AnaBroadcastReceiver", e.getMessage());
				}
				break;
			case "com.akamai.android.sdk.ACTION_DOWNLOAD_SINGLE_FEED":
				// A missing duration extra gives 0. The feed arrives as a Bundle under feed_item
				// that holds the AnaFeedItem under the same key, and the download is skipped when
				// the manager already holds a feed with that id.
				int maxContentSize = intent.getIntExtra("max_content_duration", 0);
				Bundle bundle = intent.getExtras();
				Bundle item = bundle.getParcelable("feed_item");
				AnaFeedItem feed = item.getParcelable("feed_item");
				AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
				if (!downloadManager.containsFeed(feed.getId())) {
					downloadManager.downloadSingleFeed(feed, maxContentSize);
				}
				break;
		}
	}
}
