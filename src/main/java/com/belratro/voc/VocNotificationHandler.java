/*
 * Posts and cancels status notifications under three fixed IDs, using the application context
 * given at construction. sendGenericNotification is the one public way to post, and it always uses
 * the general ID. The clear methods cancel by those same IDs, so they remove whatever was last
 * posted under each one. Posting is skipped while AnaUtils reports that notifications are
 * disabled.
 */
package com.belratro.voc;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.akamai.android.sdk.util.AnaUtils;
import com.belratro.R;

/**
 * 
 * Notification handler to post cache and server failure
 *  notifications
 *
 */
public class VocNotificationHandler {
	/**
	 * Fixed IDs: posting again with the same ID replaces the earlier notification, and cancel
	 * removes it by ID.
	 */
	public final static int ANA_CACHE_NOTIFICAION = 236998;
	public final static int ANA_SERVER_STATUS_NOTIFICATION = 236999;
	public final static int ANA_GENERAL_NOTIFICATION = 236997;
	/**
	 * Kept for every later call, so an application context avoids holding an Activity alive.
	 */
	private Context mContext;

	/**
	 * Constructor
	 * 
	 * @param applicationContext application context
	 */
	public VocNotificationHandler(Context applicationContext) {
		mContext = applicationContext;
	}

	/**
	 * clears all the notifications
	 */
	public void clearNotifications() {
		NotificationManager nManager = (NotificationManager) mContext
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		// Cancelling an ID that has nothing showing has no effect, so calling this repeatedly is
		// harmless.
		nManager.cancel(ANA_GENERAL_NOTIFICATION);
		nManager.cancel(ANA_CACHE_NOTIFICAION);
		nManager.cancel(ANA_SERVER_STATUS_NOTIFICATION);
	}

	/**
	 * Clears all the server status notifications
	 */
	public void clearServerStatusNotifications() {
		NotificationManager nManager = (NotificationManager) mContext
				.getSystemService(Activity.NOTIFICATION_SERVICE);
		nManager.cancel(ANA_SERVER_STATUS_NOTIFICATION);
	}

	/**
	 * Sends a generic notification.
	 * 
	 * @param message message to be posted in notification
	 * @param TargetRedirectActivity Activity class to be opened on notification
	 *        click
	 */
	public void sendGenericNotification(String message, Class TargetRedirectActivity) {
		// Every generic message shares one ID, so a new message replaces the one already showing
		// instead of stacking.
		sendNotifications(ANA_GENERAL_NOTIFICATION, message, TargetRedirectActivity);
	}

	private void sendNotifications(int notificationId, String message, 
			@SuppressWarnings("rawtypes") Class targetRedirectActivity) {
		// When notifications are disabled, the call silently does nothing.
		if (AnaUtils.isNotificationsEnabled(mContext)) {
			NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
					.setSmallIcon(R.drawable.ic_launcher)
					.setContentTitle(mContext.getString(R.string.app_name))
					.setContentText(message);
			Intent targetIntent = new Intent(mContext, targetRedirectActivity);
			// Request code 0 and an intent with no extras mean calls for the same target class get
			// back the same PendingIntent, which FLAG_UPDATE_CURRENT updates.
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, targetIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setContentIntent(contentIntent);
			NotificationManager nManager = (NotificationManager) mContext
					.getSystemService(Activity.NOTIFICATION_SERVICE);
			nManager.notify(notificationId, builder.build());
		}
	}
}
