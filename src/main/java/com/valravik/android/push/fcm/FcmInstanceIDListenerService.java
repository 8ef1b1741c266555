/*
 * Forwards a refreshed FCM token to PyzeManager.sendGCMRegisteration, the same call the GCM
 * registration service makes after it gets a token.
 */
package com.valravik.android.push.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.valravik.android.PyzeManager;
import com.valravik.android.utils.Log;

/**
 * This service is invoked if FCM registration token changes.
 *
 */
public class FcmInstanceIDListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        Log.d("FcmInstanceIDListenerService: onTokenRefresh() invoked");
        // Without a PyzeManager context the refreshed token is dropped, not kept for later.
        if (PyzeManager.getContext() != null) {
            String registrationToken = FirebaseInstanceId.getInstance().getToken();
            PyzeManager.sendGCMRegisteration(registrationToken);
        }
    }
}
