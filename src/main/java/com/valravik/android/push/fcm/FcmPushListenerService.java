/*
 * Handles FCM data messages. When the payload carries both mid and cid, it reports a "delivered"
 * impression through PushManager.send. Unless the payload is marked hidden, it then posts a system
 * notification whose tap opens PyzePushTrackingActivity with the same mid and cid. A static
 * counter gives each posted notification its own id and PendingIntent request code.
 */
package com.valravik.android.push.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.push.PushManager;
import com.valravik.android.push.PyzePushTrackingActivity;
import com.valravik.android.utils.Log;

import java.util.Map;

/**
 * This service is used to receive messages from Firebase Cloud Messaging(FCM) servers.
 *
 */
public class FcmPushListenerService extends FirebaseMessagingService {

    private static final String KEY_TITLE = "title";
    private static final String KEY_CAMPAIGN_ID = "cid";
    private static final String KEY_MESSAGE_ID = "mid";
    private static final String KEY_MESSAGE = "msg";
    /**
     * Any value other than empty or "false" in any case, such as "true" or "1", suppresses the
     * visible notification.
     */
    private static final String KEY_HIDDEN = "h";
    private static final String FALSE = "false";

    /**
     * Shared by all instances of this service, counts up from 0 for the life of the process, and
     * is separate from the GCM listener's counter.
     */
    private static int sNotificatioId = 0;

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map data = message.getData();
        if ((data != null) && !data.isEmpty()) {
            String messageId = (String) data.get(KEY_MESSAGE_ID);
            String cid = (String) data.get(KEY_CAMPAIGN_ID);
            String title = (String) data.get(KEY_TITLE);
            // Missing ids only skip the impression; a notification can still be posted below,
            // carrying null or empty extras.
            if (TextUtils.isEmpty(messageId) || TextUtils.isEmpty(cid)) {
                Log.d("FCM message Id or campaignId is null or empty.");
            } else {
                Log.d("FCM message Id: " + messageId + " campaignID: " + cid);
                PushManager.send(messageId, cid, "delivered");
            }

            String hidden = (String) data.get(KEY_HIDDEN);
            // Hidden messages have already had their impression sent above and only skip the
            // notification.
            if (TextUtils.isEmpty(hidden) || hidden.equalsIgnoreCase(FALSE)) {
                String msg = (String) data.get(KEY_MESSAGE);
                if (!TextUtils.isEmpty(msg)) {
                    Log.d("FCM Message content: " + msg);
                    sendNotification(title, msg, messageId, cid);
                } else {
                    Log.d("FCM message is null or empty.");
                }
            }
        } else {
            Log.d("FCM data is empty.");
        }
    }

    private void sendNotification(String title, String message, String messageId, String cid) {
        int pyzeNotificationId = PyzeMetrics.getPyzeNotificationId(this);
        try {
            ApplicationInfo applicationInfo = getPackageManager()
                    .getApplicationInfo(getPackageName(), 0);

            // A positive configured id is used as the small icon resource; zero or less falls back
            // to the app's own icon.
            int resourceId = pyzeNotificationId > 0 ? pyzeNotificationId : applicationInfo.icon;

            Intent intent = new Intent(getApplicationContext(), PyzePushTrackingActivity.class);
            intent.putExtra("mid", messageId);
            intent.putExtra("cid", cid);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Distinct request codes keep the PendingIntents separate, so FLAG_UPDATE_CURRENT
            // cannot replace the mid and cid of an earlier notification still on screen.
            PendingIntent contentIntent = PendingIntent.getActivity(this, sNotificatioId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notifySound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // An empty title falls back to the app label, and BigTextStyle lets a long message
            // expand past one line.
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
            // Post-increment posts under the same value used as the request code above, then
            // advances it for the next message.
            notificationManager.notify(sNotificatioId++, builder.build());

        } catch (PackageManager.NameNotFoundException e) {
            // Only a failed lookup of the app's own package info lands here, and the notification
            // is then skipped.
            Log.d("GcmPushListenerService: Failed to get packageInfo");
            e.printStackTrace();
        }

    }
}
