package com.valravik.android.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.push.gcm.GcmPushRegistrationIntentService;
import com.valravik.android.service.PyzeRestAPIResponse;
import com.valravik.android.service.client.PyzePost;
import com.valravik.android.utils.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains helper methods to register, process and send push notifications.
 *
 */
public class PushManager {

    private static boolean sIsRegistrationInProgress;

    /**
     * Register to GCM push notifications. This method can be called again and again but registration
     * process will be invoked only once. It follows this method.
     *
     * 1) Check if push notification is enabled and registration is not in progress.
     * 2) If above condition satisfies, check if registration ID is already available.
     * 3) If no, trigger registration process in background.
     * 4) Else if yes, do nothing.
     *
     * @param senderId Numeric senderID
     */
    public static synchronized void register(final String senderId) {
        // Registration proceeds only once the "enablePush" preference is true; it defaults to
        // false when absent.
        SharedPreferences prefs = PyzeManager.getPyzePreferences(PyzeManager.getContext());
        boolean isPushEnabledFromEnablePushApi = prefs.getBoolean("enablePush", false);
        // The in-progress flag stops repeated calls from starting a second registration service
        // while one is running; it is cleared only by onPushRegistrationComplete.
        if (isPushEnabledFromEnablePushApi && !sIsRegistrationInProgress) {
            String regId = getGcmRegistrationId();
            // An empty id covers both a missing token and one saved under a different app build
            // version code.
            if (TextUtils.isEmpty(regId)) {
                sIsRegistrationInProgress = true;
                registerToGcmInBackground(senderId);
            } else {
                Log.d("Push already registered");
            }
        }
    }

    /**
     * Returns the stored token, or an empty string when none is stored or the saved build version
     * code differs from the current one, so an app update forces registration again.
     */
    private static String getGcmRegistrationId() {
        SharedPreferences prefs = PyzeManager.getPyzePreferences(PyzeManager.getContext());
        String regId = prefs.getString("gcmToken", "");
        if (!TextUtils.isEmpty(regId)) {
            // A token stored by another app build is treated as missing
            int savedVersionCode = prefs.getInt("appBuildVersionCode", 0);
            int currentVersionCode = PyzeMetrics.getAppBuildVersionCode(PyzeManager.getContext());
            if (savedVersionCode != currentVersionCode) {
                regId = "";
            }
        }
        return regId;
    }

    /**
     * Registration runs in an IntentService, off the calling thread; the sender id travels as the
     * "senderId" extra.
     */
    private static void registerToGcmInBackground(String senderId) {
        Intent registrationIntentService = new Intent(PyzeManager.getContext(), GcmPushRegistrationIntentService.class);
        registrationIntentService.putExtra("senderId", senderId);
        PyzeManager.getContext().startService(registrationIntentService);
    }

    /**
     * Sends Impression of push notification. Action includes: delivered (when received) and
     * tracked(when message clicked). Used to calculate push campaign result on Pyze end.
     * @param messageId mid present in the received bundle
     * @param campaignId cid present in the received bundle
     * @param action which action to send
     */
    public static void send(final String messageId, final String campaignId, final String action) {
        // Nothing is sent when the message id is empty or there is no context; the campaign id and
        // action are not checked here.
        try {
            final Context context = PyzeManager.getContext();
            JSONObject jsonObject = new JSONObject();
            if (!TextUtils.isEmpty(messageId) && (context != null)) {
                jsonObject.put("mid", PyzeMetrics.getJSONObject(messageId));
                jsonObject.put("cid", campaignId);
                jsonObject.put("action", action);
                PyzeManager.sendCommonData(PyzeManager.getContext(), jsonObject);

                PyzePost.save(context, "n", jsonObject,
                        new PyzePost.PyzePyzeServiceResponseListener() {
                            @Override
                            public void handleResponse(PyzeRestAPIResponse response) {
                                // A null response counts as a failure, like an explicit failed
                                // response.
                                if ((response == null) || response.isFailed()) {
                                    Log.e("Some problem occured. Please follow the setup instructions.");
                                } else {
                                    // The success time is recorded under "n-msSince1970" whenever
                                    // the response is not failed, even if no positive status code
                                    // follows.
                                    PyzeManager.getPyzePreferences(context).edit()
                                            .putLong("n-msSince1970", System.currentTimeMillis()).commit();
                                    if (response.getStatusCode() > 0) {
                                        Log.d("Push acknowledge success for action: " + action + " status code:" + response.getStatusCode());
                                    }
                                }
                            }
                        }, false);
            }
        } catch (JSONException e) {
            Log.e("Error while saving device traits", e);
        }
    }

    /**
     * This is callback method called after registration complete. Any logical operation
     * relating to registration and processing needed to perform needs be done here.
     */
    public static synchronized void onPushRegistrationComplete() {
        sIsRegistrationInProgress = false;
    }
}
