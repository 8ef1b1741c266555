/*
 * Server configuration holding custom API entries and navigation items. buildConfig must run after
 * these fields are filled: it flattens the API list into propMap by type, then parses the
 * colour-code JSON into colorCodeMap. The getters read propMap by fixed keys. The numeric and
 * ad-flag getters fall back to defaults when a value is missing or not parsable.
 */
package com.belratro.io.model;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Config {
    public CustomApis customapis;
    public List<Navigation> navigation;
    public HashMap<String, String> propMap = new HashMap<String, String>();
    public HashMap<String, String> colorCodeMap = new HashMap<String, String>();

    public void buildConfig() {
        // A later entry with the same type overwrites an earlier one; a null customapis or api
        // list throws.
        for (Api temp : customapis.api) {
            propMap.put(temp.type, temp.url);
        }
        buildColorCodes();
    }

    public String getBelratroContentUrl() {
        return propMap.get("news_in_60_secs");
    }

    public String getBelratroPostUri() {
        return propMap.get(Constants.NEWS_IN_60_SECS_POST_API);
    }

    public String getBelratroGAPropertyID() {
        return propMap.get("GA");
    }

    public String getTermsUrl() {
        return propMap.get("terms_page");
    }

    public String getGCMUrl() {
        return propMap.get("deviceTokenAPI");
    }

    public String getCategoryDetailUrl() {
        return propMap.get("categoryDetail");
    }

    public String getFavDetailUrl() {
        return propMap.get("favourites");
    }

    public String getSearchUrl() {
        return propMap.get("searchvideos");

    }

    public String getPageSize() {
        return propMap.get("size");
    }

    public int getPageSizeInt() {
        // 10 stays when size is missing or not an integer, because parseInt throws on null or bad
        // text.
        int retInt = 10;
        try {
            retInt = Integer.parseInt(getPageSize());
        } catch (Exception e) {
        }
        return retInt;
    }

    public int getFirstNativePos() {
        // 5 stays when ads_native_position is missing or not numeric.
        int retInt = 5;
        try {
            retInt = Integer.parseInt(propMap.get("ads_native_position"));
        } catch (Exception e) {
        }
        return retInt;
    }

    public int getNativeFrequency() {
        // 7 stays when ads_native_frequency_cap is missing or not numeric.
        int retInt = 7;
        try {
            retInt = Integer.parseInt(propMap.get("ads_native_frequency_cap"));
        } catch (Exception e) {
        }
        return retInt;
    }

    public boolean isAdEnabled() {
        boolean ret = false;
        try {
            // Only the exact string "1" enables ads; a missing key throws, is caught, and leaves
            // false.
            if (propMap.get("ads_status").equals("1")) ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    public String getColorCode(String catogery) {
        // A null or empty name reads the "default" entry; any other name is lowercased to match
        // how buildColorCodes stores keys.
        return TextUtils.isEmpty(catogery) ? colorCodeMap.get("default") : colorCodeMap.get(catogery.toLowerCase());
    }

    /**
     * Expects a JSON object with a categories array of objects and stores every key of every
     * object lowercased, so a repeated key keeps its last colour. Malformed JSON stops the loop
     * and keeps the entries added before it.
     */
    public void buildColorCodes() {
        try {
            String categories = propMap.get("category_colour_codes");
            if (categories == null) return;
            JSONObject categoriesobj = new JSONObject(categories);
            JSONArray categoriesArray = categoriesobj.getJSONArray("categories");
            int len = categoriesArray.length();

            for (int i = 0; i < len; i++) {
                JSONObject obj = categoriesArray.getJSONObject(i);
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    colorCodeMap.put(key.toLowerCase(), obj.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
