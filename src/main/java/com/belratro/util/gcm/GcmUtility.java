/*
 * Builds and shows a push notification with a large picture, and fetches that picture over HTTP.
 * getBitmapFromURL blocks and returns null on failure, and its result can be passed straight to
 * generateImageNotification as the bitmap. The tap target depends on whether the id passes
 * StringUtils.isValidID.
 */
package com.belratro.util.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.belratro.R;
import com.belratro.ui.HomeActivity;
import com.belratro.ui.SplashActivity;
import com.belratro.util.LogUtils;
import com.belratro.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Push notifications that carry a picture.
 */
public class GcmUtility {
    private static final String TAG = LogUtils.makeLogTag(GcmUtility.class);

    /**
     * Downloads the picture on the calling thread; null when that fails.
     */
    public static Bitmap getBitmapFromURL(String src) {
        try {
            // The connection is opened before the inner try, so a malformed URL or a failed open
            // falls to the catch without a disconnect.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            try {
                InputStream input = connection.getInputStream();
                // decodeStream also returns null for a body that is not an image, so a null result
                // covers both that and an IOException.
                return BitmapFactory.decodeStream(input);
            } finally {
                // Runs after decoding finishes, because the return value is computed before the
                // finally block.
                connection.disconnect();
            }
        } catch (IOException e) {
            LogUtils.LOGE(TAG, e.getMessage());
            return null;
        }
    }

    /**
     * Shows the message with the picture; a tap opens the video of vixId, or the app when the id
     * is not valid.
     */
    public static void generateImageNotification(Context ctx, String message, String vixId, Bitmap bitmap, String imageUrl) {
        Intent intent;
        // For example, "123" opens HomeActivity with vixID "123", while null, "" or "12a" open
        // SplashActivity marked as an image notification.
        if (StringUtils.isValidID(vixId)) {
            intent = new Intent(ctx, HomeActivity.class).putExtra("vixID", vixId);
        } else {
            intent = new Intent(ctx, SplashActivity.class).putExtra("NType", "Img");
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse one pending intent and
        // overwrite its extras, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.noti_status)
                .setLargeIcon(bitmap)
                .setContentTitle(ctx.getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setSummaryText(message))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 is fixed, so each new notification replaces the one shown before.
        manager.notify(0, builder.build());
    }
}
