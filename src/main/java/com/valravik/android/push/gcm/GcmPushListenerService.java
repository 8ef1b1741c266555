/*
 * Handles GCM messages delivered as a Bundle. If both mid and cid are present, it reports a
 * "delivered" impression through PushManager.send. Unless the hidden flag is set, it then posts a
 * notification that opens PyzePushTrackingActivity with those ids. The steps mirror the FCM
 * listener, but this one also logs the sender and has its own static counter.
 */
package com.valravik.android.push.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.PyzePushTrackingActivity;
import com.valravik.android.utils.Log;

/**
 * This service is used to receive messages from Google Cloud Messaging(GCM) servers.
 *
 */
public class GcmPushListenerService extends GcmListenerService {

    private static final String KEY_TITLE = "title";
    private static final String KEY_CAMPAIGN_ID = "cid";
    private static final String KEY_MESSAGE_ID = "mid";
    private static final String KEY_MESSAGE = "msg";
    /**
     * A notification is shown only when this value is absent, empty or "false" ignoring case;
     * "true" or "1" hides it.
     */
    private static final String KEY_HIDDEN = "h";
    private static final String FALSE = "false";

    /**
     * Counts from 0 while the process lives and feeds both the notification id and the
     * PendingIntent request code.
     */
    private static int sNotificatioId = 0;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d("GCM message received");
        if (data != null) {
            String messageId = data.getString(KEY_MESSAGE_ID);
            String cid = data.getString(KEY_CAMPAIGN_ID);
            String title = data.getString(KEY_TITLE);
            // An absent mid or cid only skips the impression, not the notification.
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(cid)) {
                Log.d("GCM message Id or campaignId is null or empty.");
            } else {
                Log.d("GCM message Id: " + messageId + " campaignID: " + cid);
                PushManager.send(messageId, cid, "delivered");
            }

            String hidden = data.getString(KEY_HIDDEN);
            // A hidden message still reaches this point after its impression has been sent, but it
            // produces nothing visible.
            if (TextUtils.isEmpty(hidden) || hidden.equalsIgnoreCase(FALSE)) {
                String msg = data.getString(KEY_MESSAGE);
                if (!TextUtils.isEmpty(msg)) {
                    Log.d("GCM message From: " + from);
                    Log.d("GCM Message content: " + msg);
                    sendNotification(title, msg, messageId, cid);
                } else {
                    Log.d("GCM message is null or empty.");
                }
            }
        } else {
            Log.d("GCM bundle data empty.");
        }
    }

    private void sendNotification(String title, String message, String messageId, String cid) {
        int pyzeNotificationId = PyzeMetrics.getPyzeNotificationId(this);
        try {
            ApplicationInfo applicationInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), 0);

            // The configured icon id is used only when above zero; otherwise the application icon
            // is used.
            int resourceId = pyzeNotificationId > 0 ? pyzeNotificationId : applicationInfo.icon;

            Intent intent = new Intent(getApplicationContext(), PyzePushTrackingActivity.class);
            intent.putExtra("mid", messageId);
            intent.putExtra("cid", cid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A fresh request code per notification stops FLAG_UPDATE_CURRENT from overwriting the
            // extras of an older pending notification.
            PendingIntent contentIntent = PendingIntent.getActivity(this, sNotificatioId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The app label stands in when the title is empty; setAutoCancel removes the
            // notification once it is tapped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(resourceId)
                    .setContentTitle(TextUtils.isEmpty(title) ? getPackageManager().getApplicationLabel(applicationInfo) : title)
                    .setAutoCancel(true)
                    .setContentText(message)
                    .setTicker(message)
                    .setSound(notifySound)
                    .setContentIntent(contentIntent)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message));


            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The counter is read for this notify and then incremented, matching the request code
            // used above.
            notificationManager.notify(sNotificatioId++, builder.build());

        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package's own ApplicationInfo cannot be found; no notification
            // is posted.
            Log.d("GcmPushListenerService: Failed to get packageInfo");
            e.printStackTrace();
        }

    }
}
