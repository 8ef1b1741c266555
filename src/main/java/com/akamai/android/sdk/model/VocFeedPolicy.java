/*
 * Holds one feed policy's id, normalised type, offline-display flag and minimum content expiry,
 * built either from a JSON policy object or from a database cursor row. The JSON constructor
 * cleans the type and parses the flag, keeping defaults on bad input. The cursor constructor reads
 * the stored columns as they are, including the expiry.
 */
package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONObject;

import java.util.Locale;

public class VocFeedPolicy {

    private String policyId;
    private String policyType;
    /**
     * Defaults to true, and keeps that value when the JSON is null or its flag cannot be read.
     */
    private boolean displayWhenOffline = true;
    private int minContentExpiryInSec = 0; //in seconds

    /**
     * Leaves the expiry at 0; only the cursor constructor or the setter changes it.
     */
    public VocFeedPolicy(String policyId, JSONObject jsonPolicy) {
        this.policyId = policyId;

        if (jsonPolicy != null) {
            this.policyType = parsePolicyType(jsonPolicy);
            this.displayWhenOffline = parseDisplayWhenOffline(jsonPolicy);
        }
    }

    public VocFeedPolicy(Cursor c) {
        if (c != null) {
            this.policyId = c.getString(c.getColumnIndex("policyid"));
            this.policyType = c.getString(c.getColumnIndex("policytype"));
            int offline = c.getInt(c.getColumnIndex("displaywhenoffline"));
            // Only the stored integer 1 means true; 0 or any other value gives false.
            this.displayWhenOffline = (offline == 1);

            minContentExpiryInSec = c.getInt(c.getColumnIndex("mincontentexpiry"));
        }
    }

    private boolean parseDisplayWhenOffline(JSONObject jsonPolicy) {
        boolean displayWhenOffLine = true;
        try {
            String jsonDispValue = jsonPolicy.getString("displayWhenOffline");
            // parseBoolean ignores case and gives false for anything other than "true", so "TRUE"
            // gives true and "yes" gives false.
            displayWhenOffLine = Boolean.parseBoolean(jsonDispValue);
        } catch (Exception e) {
            Log.e("FeedPolicy", "Invalid display when offline", e);
        }
        return displayWhenOffLine;
    }

    private String parsePolicyType(JSONObject jsonPolicy) {
        String pType = null;
        String policyType = null;
        try {
            pType = jsonPolicy.getString("type");

            if (TextUtils.isEmpty(pType)) {
                return policyType;
            }

            // Strips all whitespace and then lowercases with the root locale, so " Web View "
            // becomes "webview" whatever the device locale is.
            policyType = pType.replaceAll("\\s+", "");
            policyType = policyType.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            // fall back to the raw value if it was read before the failure
            policyType = pType;
            Log.e("FeedPolicy", "Invalid policy type", e);
        }
        return policyType;
    }

    public int getMinContentExpiryInSec() {
        return minContentExpiryInSec;
    }

    public void setMinContentExpiryInSec(int minContentExpiryInSec) {
        this.minContentExpiryInSec = minContentExpiryInSec;
    }

    public String getPolicyId() {
        return policyId;
    }

    public String getPolicyType() {
        return policyType;
    }

    public boolean isDisplayWhenOffline() {
        return displayWhenOffline;
    }
}
