/*
 * Parses a JSON notification payload into a configuration time stamp, a policy time stamp and
 * per-segment time stamps keyed by segment name. All parsing happens once, in the constructor. The
 * getters then read the stored values and return 0 for anything absent or unparsable, so a caller
 * cannot tell a missing entry from a zero stamp.
 */
package com.akamai.android.sdk.internal;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AnaNotificationData {
    public static final String NOTIFICATION_KEY = "com.akamai.vocsdk";
    public final static String SETTINGS_NAME = "notification";

    private long policyTimeStamp;
    private long configTimeStamp;
    private HashMap segmentsTSMap;

    /**
     * A null or empty string, or a malformed top-level object, leaves every value at 0; a
     * malformed object also logs the JSON error.
     */
    AnaNotificationData(String notificationData){
        policyTimeStamp = 0;
        configTimeStamp = 0;
        segmentsTSMap = new HashMap();
        try {
            if( !TextUtils.isEmpty(notificationData)) {
                JSONObject obj = new JSONObject(notificationData);
                if (obj.has("configuration")){
                    configTimeStamp = obj.getLong("configuration");
                }
                if (obj.has("policy")){
                    policyTimeStamp = obj.getLong("policy");
                }
                if (obj.has("segments")){
                    JSONArray seging = obj.getJSONArray("segments");
                    for (int i = 0; i < seging.length(); ++i) {
                        // Each segment entry is parsed on its own, so an entry missing "name" or
                        // "ts" is skipped without losing the others. For example,
                        // [{"name":"a","ts":5},{"name":"b"}] stores only a→5.
                        try {
                            JSONObject segEntry = seging.getJSONObject(i);
                            String name = segEntry.getString("name");
                            segmentsTSMap.put(name, new Long(segEntry.getLong("ts")));
                        } catch (JSONException e) {
                            // Ignore.
                        }
                    }
                }
            }
        }catch (JSONException e1) {
            Log.d("AnaNotificationData", "exception ", e1);
        }
    }

    public long getConfigTimeStamp(){
        return configTimeStamp;
    }

    public long getPolicyTimeStamp(){
        return policyTimeStamp;
    }

    /**
     * Unknown ids return 0, the same value as a stored zero stamp.
     */
    public long getSegmentsTSMap(String id){
        long ret = 0;
        if (segmentsTSMap.containsKey(id)){
            ret = ((Long)segmentsTSMap.get(id)).longValue();
        }
        return ret;
    }
}
