package com.belratro.util.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.belratro.R;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.SplashActivity;
import com.belratro.util.StringUtils;

/**
 * Handles incoming GCM pushes and turns each one into a single status-bar notification.
 */
public class MyGcmListenerService extends GcmListenerService {

	public final static String SECTION = "section";
	public final static String IMAGE_NODE = "story_image";
	private static final String TAG = "MyGcmListenerService";

	/**
	 * Called when message is received.
	 *
	 * @param from SenderID of the sender.
	 * @param data Data bundle containing message data as key/value pairs.
	 *             For Set of keys use data.keySet().
	 */
	@Override
	public void onMessageReceived(String from, Bundle data) {

		// A push without a "message" key shows nothing, because delegateNotification ignores a
		// null message.
		String message = data.getString("message");

		Log.d(TAG, "From: " + from);
		Log.d(TAG, "Message: " + message);
		String vixId = data.getString(SECTION);
		String imageUrl = data.getString(IMAGE_NODE);
		// The message is handed on as it arrives: an empty but non-null message still produces a
		// notification.
		delegateNotification(message, imageUrl,vixId);
	}


	/**
	 * This method is responsible for taking decision to show Image or not. VixID
	 * will be given than its means to launch particular vix.
	 * 
	 */
	public void delegateNotification(String msg, String imageUrl, String vixId) {
		// When an image URL is present, a text-only notification is posted only if the image fails
		// to download.
		if (msg != null) {
			if (!TextUtils.isEmpty(imageUrl)) {
				downloadImage(imageUrl, msg, vixId);
			} else{
				// The vix ID is used only if StringUtils accepts it. Otherwise the plain
				// notification opens the splash screen instead.
				if(StringUtils.isValidID(vixId)){
				sendNotification(msg,vixId);
				}else{
					sendNotification(msg);
				}
			}
		}

	}

	/**
	 * Create and show a simple notification containing the received GCM
	 * message.
	 *
	 * @param message GCM message received.
	 */
	private void sendNotification(String message) {
		// The "NType" = "Txt" extra tells the opened activity that this came from a text-only
		// push.
		Intent intent = new Intent(this, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
		b.putString("NType", "Txt");
		intent.putExtras(b);
		// Request code 0 and notification ID 0 are shared with the vix variant. A newer push
		// therefore replaces the older one, and the one-shot intent can be used only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.noti_status)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher))
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		// ID 0 means only one push notification from this service is visible at a time.
		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	/**
	 * Create and show a notification containing the received GCM
	 * message that opens the given vix.
	 *
	 * @param message GCM message received.
	 * @param vixId id of the vix to open.
	 */
	private void sendNotification(String message, String vixId) {
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		Bundle b = new Bundle();
		// The "vixID" extra key must match what HomeActivity reads to open that vix.
		b.putString("vixID", vixId);
		intent.putExtras(b);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder notificationBuilder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.noti_status)
						.setLargeIcon(BitmapFactory.decodeResource(getResources(),
								R.drawable.ic_launcher))
						.setContentTitle(getResources().getString(R.string.app_name))
						.setContentText(message)
						.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
						.setAutoCancel(true)
						.setSound(defaultSoundUri)
						.setContentIntent(pendingIntent);

		NotificationManager notificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
	}

	/**
	 * Downloads the image and, if that succeeds, shows an image notification.
	 */
	private void downloadImage(String imageUrl, String msg,String vixId) {
		// The download runs on the calling thread. If it returns null, a text-only notification is
		// shown instead.
		Bitmap bitmap = GcmUtility.getBitmapFromURL(imageUrl);
		if (bitmap != null) {
			GcmUtility.generateImageNotification(getApplicationContext(), msg,vixId, bitmap,imageUrl);
		} else if (StringUtils.isValidID(vixId)) {
			sendNotification(msg, vixId);
		} else {
			sendNotification(msg);
		}

	}

}
