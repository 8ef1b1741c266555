// Stand-in helper (no Google class of this name) for the unserved push and id services: the base of the
// GcmListenerService, InstanceIDListenerService, FirebaseMessagingService and FirebaseInstanceIdService
// stand-ins. Each start hands its intent to deliver(Intent) on one worker thread, as Google's services
// did their work off the main thread one message after another, and then stops the service.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class PushWorkerService extends Service {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();

    protected abstract void deliver(Intent intent);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        WORKER.execute(() -> {
            deliver(intent);
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
