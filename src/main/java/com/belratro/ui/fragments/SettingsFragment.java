/*
 * Builds the settings screen: it inflates the layout, shows the app version, and wires each row to
 * an action such as a web dialog, the store page, an email chooser, a cache settings fragment or
 * the system privacy settings. The notifications switch starts from the "gcmToken" string loaded
 * in onCreate and the "gcmOn" preference. Toggling it replaces the registration receiver through
 * gcmSetup, starts RegistrationIntentService when Google Play services are available, and records
 * the choice in shared preferences and analytics. onCreate must run before onCreateView so the
 * token is loaded, and onDestroy unregisters any receiver that was created.
 */
package com.belratro.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.belratro.R;
import com.belratro.io.ConfigHandler;
import com.belratro.ui.HomeActivity;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.AndroidUtils;
import com.belratro.util.LogUtils;
import com.belratro.util.BelratroUtils;
import com.belratro.util.gcm.RegistrationIntentService;

public class SettingsFragment extends BaseFragment {

    private static final String TAG = LogUtils.makeLogTag(SettingsFragment.class);

    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Read once in onCreate from the default shared preferences; an empty string, the default when
     * nothing is stored, keeps the notifications switch off.
     */
    private String gcmToken;
    /**
     * Receiver for the local "registrationComplete" broadcast; gcmSetup replaces it on every
     * switch change, so this field holds only the latest instance.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    private AnalyticsWrapper mAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded here rather than in onCreateView so that gcmSettings already sees the token when
        // the view is built.
        gcmToken = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("gcmToken", "");
        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Settings");
        // Set in onResume, not onCreateView, so the title and the category on HomeActivity are
        // restored when Back returns here from CacheSettingsFragment.
        HomeActivity.currContentCategory="Settings";
    }

    @Override
    public void onDestroy() {
        // The receiver exists only after the switch has been changed at least once, and
        // getActivity can be null once the fragment is detached.
        if (mRegistrationBroadcastReceiver != null && getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Starts empty so a failed package lookup leaves the version label blank instead of
        // stopping the screen from being built.
        String verString = "";
        try {
            // Flags of 0 request only the basic package info, which is enough for versionName.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            verString = getActivity().getString(R.string.version_prefix) + " " + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TextView versionTxt = (TextView) view.findViewById(R.id.version_txt);

        versionTxt.setText(verString);

        RelativeLayout tcLayout = (RelativeLayout) view.findViewById(R.id.tc_settings);
        tcLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelratroUtils.ShowWebviewDialog(getActivity(),
                        getActivity().getString(R.string.tnc),
                        ConfigHandler.getInstance(getActivity(),null).getConfig().getTermsUrl());
            }
        });

        RelativeLayout rateLayout = (RelativeLayout) view.findViewById(R.id.tc_rate);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.sendEvent("Navigation", "Rate belratro", "");
                try {
                    // The market scheme opens the store listing for this package; if no app
                    // handles it, the exception is caught and the tap only logs a stack trace.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                }
            }
        });

        RelativeLayout aboutLayout = (RelativeLayout) view.findViewById(R.id.about_settings);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BelratroUtils.ShowWebviewDialog(getActivity(),
                        getActivity().getString(R.string.about),
                        ConfigHandler.getInstance(getActivity(),null).getConfig().getTermsUrl());
            }
        });

        RelativeLayout feedbackLayout = (RelativeLayout) view.findViewById(R.id.feedback_settings);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.sendEvent("Settings", "Feedback", "Open");
                postFeedback();
            }
        });

        RelativeLayout cacheLayout = (RelativeLayout) view.findViewById(R.id.cache_settings);
        cacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adding the transaction to the back stack lets Back return to this screen, which
                // then runs onResume again.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.belratro_container, new CacheSettingsFragment()).addToBackStack(null).commit();
            }
        });

        RelativeLayout backupLayout = (RelativeLayout) view.findViewById(R.id.backup_settings);
        backupLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the system privacy settings screen directly; this row has no screen of its
                // own in the app.
                startActivity(new Intent(Settings.ACTION_PRIVACY_SETTINGS));
            }
        });


        // Needs the inflated view to find the switch and its row, so it runs before the view is
        // returned.
        gcmSettings(view);


        return view;
    }

    private void gcmSettings(View view) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final Switch notificationsSwitch = (Switch) view.findViewById(R.id.notifications_switch);
        // The switch is on only when a token exists and "gcmOn" is not false; because "gcmOn"
        // defaults to true, a device with a token and no stored choice shows on, while an empty
        // token shows off whatever "gcmOn" holds.
        if (TextUtils.isEmpty(gcmToken) || !sharedPreferences.getBoolean("gcmOn", true)) {
            notificationsSwitch.setChecked(false);
        } else {
            notificationsSwitch.setChecked(true);
        }
        notificationsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unregistering before gcmSetup overwrites the field keeps the previous receiver
                // from staying registered once nothing refers to it.
                if (mRegistrationBroadcastReceiver != null) {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
                }
                // Runs for both states, so turning notifications off also starts
                // RegistrationIntentService when Play services are available.
                gcmSetup();
                if (isChecked) {
                    LogUtils.LOGD(TAG, "Notifications enabled");
                    // Only the receiver just created by gcmSetup is registered, and only when the
                    // switch is turned on.
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRegistrationBroadcastReceiver,
                            new IntentFilter("registrationComplete"));
                    // apply writes the preference asynchronously, so the change does not block the
                    // UI thread.
                    sharedPreferences.edit().putBoolean("gcmOn", true).apply();
                    mAnalytics.sendEvent("Settings", "GCM", "ON");
                } else {
                    LogUtils.LOGD(TAG, "Notifications disabled");
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRegistrationBroadcastReceiver);
                    sharedPreferences.edit().putBoolean("gcmOn", false).apply();
                    mAnalytics.sendEvent("Settings", "GCM", "OFF");
                }
            }
        });

        // Tapping the whole row flips the switch
        RelativeLayout gcmLayout = (RelativeLayout) view.findViewById(R.id.gcm_settings);
        gcmLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle fires the OnCheckedChangeListener above, so tapping the row takes the
                // same path as tapping the switch.
                notificationsSwitch.toggle();
            }
        });
    }

    private void gcmSetup() {
        // Built anew on each call; registration is left to the caller, which registers it only
        // when enabling.
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences sharedPreferences =
                        PreferenceManager.getDefaultSharedPreferences(context);
                sharedPreferences.getBoolean("sentTokenToServer", false);
            }
        };

        // The service is started only when checkPlayServices returns true.
        if (checkPlayServices()) {
            Intent intent = new Intent(getActivity(), RegistrationIntentService.class);
            getActivity().startService(intent);
        }
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For an error the user can resolve, it first
     * shows Google's error dialog; for any other error it only logs. Both error cases return
     * false.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getActivity());
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(getActivity(), resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
                Log.i(TAG, "This device is not supported.");

            } else {
                Log.i(TAG, "This device is not supported.");

            }
            return false;
        }

        return true;
    }

    public void postFeedback() {
        // ACTION_SENDTO with mailto data limits the chooser to apps that handle email addresses.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + getActivity().getResources().getString(R.string.feedback_email)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getActivity().getResources().getString(R.string.feedback_subject));
        if (getActivity() != null) {
            // The body text comes from AndroidUtils and is added only while the fragment is
            // attached to an activity.
            emailIntent.putExtra(Intent.EXTRA_TEXT, AndroidUtils.getFeedbackExtraSubject(getActivity()));
        }
        try {
            // If no app can take the intent, the catch shows a Toast built from the application
            // context, but only while the fragment still has an activity.
            startActivity(Intent.createChooser(emailIntent, getString(R.string.sending_mail)));
        } catch (ActivityNotFoundException ex) {
            if (getActivity() != null) {
                Toast.makeText(getActivity().getApplicationContext(), getString(R.string.feed_back_alert_msg), Toast.LENGTH_LONG).show();
            }
            ex.printStackTrace();
        }
    }
}
