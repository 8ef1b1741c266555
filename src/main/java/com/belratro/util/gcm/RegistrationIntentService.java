/*
 * Keeps the device's push registration in step with the "gcmOn" preference, running each request
 * on the IntentService worker thread. When the switch is on it fetches a token, stores it and
 * posts it to the configured URL, and it records in preferences whether that post succeeded.
 * Listeners waiting on the local "registrationComplete" broadcast are told once either branch
 * finishes. The token is stored before the post, so after a failed post the token is kept but
 * "sentTokenToServer" is false.
 */
package com.belratro.util.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.util.LogUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Follows the notifications switch ("gcmOn"): when on, gets this device's push token, keeps it
 * ("gcmToken") and posts it to the config's device-token URL ("sentTokenToServer"); when off,
 * forgets the token. Either way it then broadcasts "registrationComplete".
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = LogUtils.makeLogTag(RegistrationIntentService.class);

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing preference defaults to true, so a device that never touched the switch
        // registers.
        if (!prefs.getBoolean(QuickstartPreferences.GCM_ON, true)) {
            // Clears the token and the sent flag together, so a later switch-on posts a fresh
            // token.
            prefs.edit().remove(QuickstartPreferences.GCM_TOKEN)
                    .putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        } else {
            try {
                // Blocks while the token is fetched, which is allowed because this runs off the
                // main thread.
                String token = InstanceID.getInstance(this).getToken(getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE);
                prefs.edit().putString(QuickstartPreferences.GCM_TOKEN, token).apply();
                // Throws IOException when the post fails or is refused, which skips the success
                // flag below.
                sendRegistrationToServer(token);
                prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, true).apply();
            } catch (IOException e) {
                LogUtils.LOGE(TAG, "Token registration failed: " + e.getMessage());
                prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
            }
        }
        // Sent after either branch completes without a runtime exception, so receivers should read
        // the preferences to learn the outcome.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }

    private void sendRegistrationToServer(String token) throws IOException {
        String url = ConfigHandler.getInstance(this, null).getConfig().getGCMUrl();
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            // The token is form-encoded, so "a b" is sent as token=a+b&platform=android.
            out.write(("token=" + URLEncoder.encode(token, "UTF-8") + "&platform=android").getBytes("UTF-8"));
            // The body is closed before the status is read, so the request is complete when
            // getResponseCode runs.
            out.close();
            // Only 200 counts as accepted; a 201 or 204 also throws and is logged as a failed
            // registration.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("device token not taken: HTTP " + connection.getResponseCode());
            }
        } finally {
            connection.disconnect();
        }
    }
}
