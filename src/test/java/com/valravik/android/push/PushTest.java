package com.valravik.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valravik.android.Pyze;
import com.valravik.android.PyzeStandIn;
import com.valravik.android.push.fcm.FcmPushListenerService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A push message delivered to the SDK's listener shows a notification, and its tap reports the
 * click and opens the app.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Rule
    public final PyzeStandIn standIn = new PyzeStandIn();

    @Test
    public void pushMessageShownAndTapTracked() {
        Pyze.initialize(standIn.app);
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("mid", "p-1")
                .putExtra("cid", "c-push").putExtra("title", "Breaking").putExtra("msg", "Watch the latest video");
        Robolectric.setupService(FcmPushListenerService.class).onStartCommand(message, 0, 1);

        NotificationManager notifications = (NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE);
        standIn.await(() -> shadowOf(notifications).size() == 1 && standIn.post("n", "action", "delivered") != null);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Breaking", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Watch the latest video", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("p-1", standIn.post("n", "action", "delivered").optString("mid"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        PyzePushTrackingActivity tracking = Robolectric.buildActivity(PyzePushTrackingActivity.class, tap).create().get();
        assertTrue(tracking.isFinishing());
        assertEquals("com.belratro.ui.SplashActivity", shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
        standIn.await(() -> standIn.post("n", "action", "clicked") != null);
        assertEquals("c-push", standIn.post("n", "action", "clicked").optString("cid"));
    }
}
