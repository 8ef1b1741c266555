/*
 * Checks the push path from the incoming message to the tap, under Robolectric. The test starts
 * the SDK on the rule's app and feeds two messaging-event intents into FcmPushListenerService. It
 * waits until both notifications are shown and a delivered post is seen under "n". For each
 * notification, from the second to the first, it replays the tap into PyzePushTrackingActivity and
 * waits for a matching clicked post, which clicked looks up in standIn.posts("n").
 */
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

import org.json.JSONObject;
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
    public void pushMessagesShownAndEachTapTrackedWithItsOwnIds() {
        Pyze.initialize(standIn.app);
        for (int i = 1; i <= 2; i++) {
            Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("mid", "p-" + i)
                    .putExtra("cid", "c-push-" + i).putExtra("title", "Breaking " + i).putExtra("msg", "Watch the latest video");
            // Each pass builds a new service instance with start id i, and the outcome is polled
            // for below rather than assumed right away.
            Robolectric.setupService(FcmPushListenerService.class).onStartCommand(message, 0, i);
        }

        NotificationManager notifications = (NotificationManager) standIn.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Both conditions must hold in the same poll, so the taps start only once two
        // notifications exist.
        standIn.await(() -> shadowOf(notifications).size() == 2 && standIn.post("n", "action", "delivered") != null);
        // The later notification is tapped first: each tap reports its own message and campaign.
        for (int i = 2; i >= 1; i--) {
            Notification notification = null;
            // The loop picks the notification by its title. With no match, notification stays null
            // and the next line fails the test with a NullPointerException.
            for (Notification shown : shadowOf(notifications).getAllNotifications()) {
                if (("Breaking " + i).equals(shown.extras.getString(Notification.EXTRA_TITLE))) {
                    notification = shown;
                }
            }
            assertEquals("Watch the latest video", notification.extras.getString(Notification.EXTRA_TEXT));

            // The saved intent is what the notification would send on a tap, so building the
            // activity with it acts out the tap.
            Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
            PyzePushTrackingActivity tracking = Robolectric.buildActivity(PyzePushTrackingActivity.class, tap).create().get();
            // The tracking activity finishes during create and opens the app's splash screen in
            // its place.
            assertTrue(tracking.isFinishing());
            assertEquals("com.belratro.ui.SplashActivity", shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
            String cid = "c-push-" + i;
            // The clicked post can arrive after create returns, so it is polled for. cid is a
            // fresh local so the lambda can capture it.
            standIn.await(() -> clicked(cid) != null);
            // This check ties each tap to its own message: i=2 must report p-2 under c-push-2.
            assertTrue(clicked(cid).toString().contains("p-" + i));
        }
    }

    /**
     * Gives the first body under "n" with this campaign id and the action clicked, or null if
     * there is none. optString gives an empty string for a missing key, so bodies without these
     * keys never match.
     */
    private JSONObject clicked(String cid) {
        for (JSONObject body : standIn.posts("n")) {
            if (cid.equals(body.optString("cid")) && "clicked".equals(body.optString("action"))) {
                return body;
            }
        }
        return null;
    }
}
