// Stand-in for Google Play services' InstanceIDListenerService (play-services-iid, not served): a service that,
// started with a token-refresh intent, calls onTokenRefresh off the main thread.
package com.google.android.gms.iid;

import android.content.Intent;

public class InstanceIDListenerService extends PushWorkerService {

    public void onTokenRefresh() {
    }

    @Override
    protected void deliver(Intent intent) {
        onTokenRefresh();
    }
}
