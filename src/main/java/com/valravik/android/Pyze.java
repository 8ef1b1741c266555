package com.valravik.android;

import android.app.Activity;
import android.app.Application;

import com.valravik.android.constants.Constants;
import com.valravik.android.inapp.templates.ui.InAppNotificationTemplateDialogFragment;
import com.valravik.android.service.PyzeException;

/**
 * The app's front door to the SDK: starts it and shows the unread in-app messages.
 */
public class Pyze {

    /**
     * The result of an in-app message's button press, handed to the app's listener.
     */
    public static class InAppStatus {
        public String mId;
        public String cId;
        public int buttonId;
        public String title;
        public String deeplinkUrl;
        /** Whether the button's deep link was opened. */
        public boolean status;
    }

    /**
     * Starts the SDK once per process: install or launch data, sessions and the offline replay.
     */
    public static void initialize(Application application) {
        PyzeManager.initializeEvents(application);
    }

    /**
     * Fetches the unread in-app messages and shows them in a dialog over the activity; the
     * listener, which may be null, receives the button presses.
     */
    public static void showInAppNotificationUI(Activity activity,
            InAppNotificationTemplateDialogFragment.OnButtonClickListener listener) {
        try {
            PyzeManager.displayNotification(Constants.PyzeInAppMessageType.PyzeInAppTypeUnread, null, activity, listener);
        } catch (PyzeException e) {
            e.printStackTrace();
        }
    }
}
