package com.valravik.android.tags.dto;

import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The personalization tags of this user, from the server's tag array.
 */
public class Tags {

    private final HashSet<String> tags = new HashSet<String>();

    public void setTags(JSONArray tagArray) throws JSONException {
        tags.clear();
        for (int i = 0; i < tagArray.length(); i++) {
            tags.add(tagArray.getString(i));
        }
    }

    public HashSet<String> getTags() {
        return tags;
    }
}
