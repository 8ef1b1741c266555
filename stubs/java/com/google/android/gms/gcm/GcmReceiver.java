// Stand-in for Google Play services' GcmReceiver (play-services-gcm, not served): the manifest's receiver of
// push broadcasts; it hands each one on, as it came, to the app's own service that takes that action.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GcmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent message = new Intent(intent);
        message.setComponent(null);
        message.setPackage(context.getPackageName());
        context.startService(message);
    }
}
