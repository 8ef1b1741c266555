/*
 * On a GCM token refresh, restarts GcmPushRegistrationIntentService with the sender id saved in
 * preferences, so a new token is fetched, stored and reported.
 */
package com.valravik.android.push.gcm;

import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.valravik.android.PyzeManager;
import com.valravik.android.utils.Log;

/**
 * This service is invoked if GCM registration token changes.
 *
 */
public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        Log.d("GcmInstanceIDListenerService: onTokenRefresh() invoked");
        String senderId = PyzeManager.getPyzePreferences(this).getString("senderId", "");
        // With no saved sender id nothing happens; this path also skips PushManager.register's
        // enablePush and in-progress checks.
        if(!TextUtils.isEmpty(senderId)) {
            Intent registrationIntentService = new Intent(this, GcmPushRegistrationIntentService.class);
            registrationIntentService.putExtra("senderId", senderId);
            startService(registrationIntentService);
        }
    }
}
