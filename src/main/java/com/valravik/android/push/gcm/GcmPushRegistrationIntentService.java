/*
 * Fetches a GCM token for the sender id in the intent on an IntentService worker thread. It saves
 * the token under "gcmToken", where PushManager.getGcmRegistrationId looks for it, and reports it
 * through PyzeManager.sendGCMRegisteration.
 */
package com.valravik.android.push.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.valravik.android.PyzeManager;
import com.valravik.android.push.PushManager;
import com.valravik.android.utils.Log;

import java.io.IOException;

/**
 * This classes provides a method to query for GCM registration ID.
 *
 */
public class GcmPushRegistrationIntentService extends IntentService {

    public GcmPushRegistrationIntentService() {
        // The name labels the worker thread.
        super("PushRegistrationIntentServcie");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String senderId = extractSenderIdFromIntent(intent);
        if (TextUtils.isEmpty(senderId)) {
            throw new IllegalArgumentException("Push registration failed. SenderID is empty");
        }
        Log.d("PushRegistration started");

        try {
            InstanceID instanceID = InstanceID.getInstance(PyzeManager.getContext());
            // getToken does network I/O, so it runs here off the main thread; an IOException is
            // caught below and ends the attempt with no token.
            String registrationToken = instanceID.getToken(senderId, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
            if (!TextUtils.isEmpty(registrationToken)) {
                Log.d("PushRegistration success: " + registrationToken);
                writeTokenToAppPreference(registrationToken);
                PyzeManager.sendGCMRegisteration(registrationToken);
            } else {
                Log.d("PushRegistration token null or empty.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Reached after success, an empty token or an IOException; it clears PushManager's
        // in-progress flag so a later register call can try again.
        PushManager.onPushRegistrationComplete();
    }

    private String extractSenderIdFromIntent(Intent intent) {
        return intent.getStringExtra("senderId");
    }

    private void writeTokenToAppPreference(String registrationToken) {
        PyzeManager.getPyzePreferences(PyzeManager.getContext()).edit()
                .putString("gcmToken", registrationToken).commit();
    }
}
