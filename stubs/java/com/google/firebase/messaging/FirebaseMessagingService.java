// Stand-in for Firebase's FirebaseMessagingService (firebase-messaging, not served): a service that takes a
// message intent and passes it, as a RemoteMessage of the intent's extras, to onMessageReceived off the main
// thread.
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.iid.PushWorkerService;

public class FirebaseMessagingService extends PushWorkerService {

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    protected void deliver(Intent intent) {
        onMessageReceived(new RemoteMessage(intent.getExtras() == null ? new Bundle() : intent.getExtras()));
    }
}
