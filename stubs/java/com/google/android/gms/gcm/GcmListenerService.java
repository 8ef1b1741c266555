// Stand-in for Google Play services' GcmListenerService (play-services-gcm, not served): a service that takes a
// message intent, as GcmReceiver hands it on, and passes its sender ("from") and the rest of its extras, the
// message data, to onMessageReceived off the main thread.
package com.google.android.gms.gcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.PushWorkerService;

public abstract class GcmListenerService extends PushWorkerService {

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    protected void deliver(Intent intent) {
        Bundle data = intent.getExtras() == null ? new Bundle() : new Bundle(intent.getExtras());
        String from = data.getString("from");
        data.remove("from");
        onMessageReceived(from, data);
    }
}
