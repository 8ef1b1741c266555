/*
 * Receives scheduled broadcasts and starts a cache fill when the registration is active and no
 * sync is running. When the registration is inactive, it cancels the alarm pending intent instead,
 * so no further broadcasts come from that alarm.
 */
package com.akamai.android.sdk.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.akamai.android.sdk.VocService;

public class VocContentScheduler extends BroadcastReceiver {
    private static final String TAG = "VocContentScheduler";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG," VocContentScheduler");

        VocService service = VocService.createVocService(context);
        try {
            if (service.getRegistrationStatus().isActive()) {
                if(!service.isSyncInProgress()) {
                    service.performCacheFill();
                }
            } else {
                //When not registered,maintenance need not be done.
                AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // A PendingIntent built with the same action and request code 1 resolves to the
                // existing matching one. It is cancelled and also removed from AlarmManager.
                Intent receiverIntent = new Intent("com.akamai.android.sdk.internal.VocContentScheduler");
                PendingIntent pi = PendingIntent.getBroadcast(context, 1, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                pi.cancel();
                alarmMgr.cancel(pi);
            }
        } catch (Exception ex) {
            // Failures inside the block are logged rather than thrown to the system.
            Log.e(TAG,"Exception triggering cache fill",ex);
        }
    }
}
