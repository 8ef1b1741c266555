// Stand-in helper (no Google class of this name) for the unserved push and id services: the base of the
// GcmListenerService, InstanceIDListenerService, FirebaseMessagingService and FirebaseInstanceIdService
// stand-ins. Each start hands its intent to deliver(Intent) on a thread of its own, as Google's services
// did their work off the main thread, and then stops the service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class PushWorkerService extends Service {

    protected abstract void deliver(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(() -> {
            deliver(intent);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
