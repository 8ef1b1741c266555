/*
 * Shows and edits the cache settings: a caching switch, a cellular-caching switch, the date of the
 * last clear, the space used by the media cache, and a feedback link. onCreate reads the three
 * stored values from the default SharedPreferences into fields. onCreateView sets the widgets from
 * those fields, and each listener writes its change back under the same keys, so the next creation
 * of the fragment starts from them. Turning caching on or off also calls register or unregister on
 * HomeActivity, depending on the VocServiceWrapper registration status.
 */
package com.belratro.ui.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.akamai.android.sdk.VocRegistrationStatus;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.belratro.R;
import com.belratro.ui.HomeActivity;
import com.belratro.util.AnalyticsWrapper;
import com.belratro.util.AndroidUtils;
import com.belratro.util.LogUtils;
import com.belratro.voc.VocServiceWrapper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CacheSettingsFragment extends BaseFragment {

    private static final String TAG = LogUtils
            .makeLogTag(CacheSettingsFragment.class);
    private AnalyticsWrapper mAnalytics;
    SharedPreferences sharedPreferences;
    /**
     * Mirrors the "enableCaching" preference and is true when that key was never written.
     */
    private boolean Cacheenabled = true;
    /**
     * Mirrors "enableCellularCaching", which is false when unset.
     */
    private boolean cellularDataenabled = false;
    /**
     * Epoch milliseconds of the last clear, or -1 when none was ever stored; only values above
     * zero are shown.
     */
    private long caacheclearDate = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences load here, before onCreateView runs, so the switches are first drawn from
        // these values.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        Cacheenabled = sharedPreferences.getBoolean("enableCaching",true);
        cellularDataenabled = sharedPreferences.getBoolean("enableCellularCaching",false);
        caacheclearDate = sharedPreferences.getLong("cachecleardate",-1);
        mAnalytics = AnalyticsWrapper.getAnalyticsWrapper(
                getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle("Caching");
        // Set on each resume, not only once, so the value is current again after another screen
        // has changed it.
        HomeActivity.currContentCategory = "Settings";
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cache_settings, container, false);


        RelativeLayout cacheToggleLayout = (RelativeLayout) view.findViewById(R.id.cache_toggle);
        final Switch cacheSwitch = (Switch) view.findViewById(R.id.cache_toggle_switch);
        // The checked state is set before the listener is attached, so the initial value neither
        // saves a preference nor changes registration.
        cacheSwitch.setChecked(Cacheenabled);
        cacheSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                Cacheenabled=isChecked;
                cacheSwitch.setChecked(isChecked);
                sharedPreferences.edit().putBoolean("enableCaching",isChecked).apply();
                VocServiceWrapper.getInstance(getActivity());
                // Registration changes only when it disagrees with the switch: on with an inactive
                // status registers, off with an active status unregisters, and a matching state
                // does nothing.
                VocRegistrationStatus status = VocServiceWrapper.getInstance(getActivity()).getRegistrationStatus();
                if(isChecked && !status.isActive()){
                    ((HomeActivity)getActivity()).register();
                }
                if(!isChecked && status.isActive()){
                    ((HomeActivity)getActivity()).unregister();
                }
            }
        });
        // Tapping anywhere on the row flips the switch, which fires the listener above just as a
        // direct tap would.
        cacheToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cacheSwitch.toggle();
            }
        });

        RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.cache_cellular);
        final Switch dataSwitch = (Switch) view.findViewById(R.id.cache_cellular_switch);
        dataSwitch.setChecked(cellularDataenabled);
        dataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                sharedPreferences.edit().putBoolean("enableCellularCaching",isChecked).apply();
                // The preference is written before killInstance() is called, so the new value is
                // already in the in-memory preferences at that point.
                VocServiceWrapper.killInstance();
            }
        });

        final TextView clearDate = (TextView) view.findViewById(R.id.cache_clear_txt_date);

        // -1 (never cleared) or 0 leaves the label with its layout text; otherwise the date is
        // shown as two-digit day, two-digit month and four-digit year.
        if(caacheclearDate>0){
            Date d= new Date(caacheclearDate);
            String pattern = "dd-MM-yyyy";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            clearDate.setText("Last cleared on "+simpleDateFormat.format(d));
        }
        final TextView cacheSize = (TextView) view.findViewById(R.id.cache_storage_size);
        // The path is read once and reused by the clear handler to measure the directory again.
        final String mediaPath =  VocUtils.getMediaPath(getActivity());

        // The usedMemory result is multiplied by 1024 and rounded for the label; for example 0.25
        // gives "256 MB used" and 0.0004 gives 0.4096, which rounds to "0 MB used".
        float size = AnaDiskUtils.usedMemory(mediaPath) * 1024;
        cacheSize.setText(Math.round(size)+" MB used");
        RelativeLayout CacheClearLayout = (RelativeLayout) view.findViewById(R.id.cache_clear);
        CacheClearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                VocServiceWrapper.getInstance(getActivity()).clearCache();

                // Both the field and the preference are updated, so the date is still there when
                // the fragment is created again.
                caacheclearDate = System.currentTimeMillis();
                sharedPreferences.edit().putLong("cachecleardate",caacheclearDate).apply();

                Date d= new Date(System.currentTimeMillis());
                String pattern = "dd-MM-yyyy";
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
                clearDate.setText("Last cleared on "+simpleDateFormat.format(d));

                // Measured after clearCache returns, so the label shows what is left once that
                // call finishes.
                float size = AnaDiskUtils.usedMemory(mediaPath) * 1024;
                cacheSize.setText(Math.round(size)+" MB used");
            }
        });
        RelativeLayout feedbackLayout = (RelativeLayout) view.findViewById(R.id.cache_feedback);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAnalytics.sendEvent("Cache Settings", "Feedback", "Open");
                postFeedback();
            }
        });

        return view;
    }
    /**
     * Builds a mailto intent to the address in R.string.feedback_email, with a fixed subject and
     * body text from AndroidUtils, and opens it through a chooser. If no app can take it,
     * ActivityNotFoundException is caught and a long toast shows feed_back_alert_msg instead.
     */
    public void postFeedback() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:" + getActivity().getResources()
                .getString(R.string.feedback_email)));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Belratro Cache Feedback");
        if (getActivity()!= null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT,
                    AndroidUtils.getFeedbackExtraSubject(getActivity()));
        }
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string
                    .sending_mail)));
        } catch (android.content.ActivityNotFoundException ex) {
            if (getActivity()!= null) {
                Toast.makeText(getActivity()
                                .getApplicationContext(),
                        getString(R.string.feed_back_alert_msg), Toast.LENGTH_LONG)
                        .show();
            }
            ex.printStackTrace();
        }


    }

}
