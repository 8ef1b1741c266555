// Stand-in for Firebase's FirebaseInstanceIdService (firebase-iid, not served): a service that, started with a
// token-refresh intent, calls onTokenRefresh off the main thread.
package com.google.firebase.iid;

import android.content.Intent;

import com.google.android.gms.iid.PushWorkerService;

public class FirebaseInstanceIdService extends PushWorkerService {

    public void onTokenRefresh() {
    }

    @Override
    protected void deliver(Intent intent) {
        onTokenRefresh();
    }
}
