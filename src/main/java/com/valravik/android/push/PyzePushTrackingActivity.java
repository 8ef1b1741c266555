package com.valravik.android.push;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.valravik.android.constants.Constants;

/**
 * Opened by a tap on a push notification: reports the click for the message's "mid" and "cid",
 * then opens the app and closes, showing nothing.
 */
public class PyzePushTrackingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        PushManager.send(intent.getStringExtra(Constants.Push.MESSAGE_ID),
                intent.getStringExtra(Constants.Push.CAMPAIGN_ID), Constants.Push.CLICK_ACTION);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            startActivity(launch);
        }
        finish();
    }
}
