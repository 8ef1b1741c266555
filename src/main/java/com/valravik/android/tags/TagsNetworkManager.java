/*
 * Fetches the tag set for an app key and two instance ids with a blocking PUT request, sending the
 * three ids as a JSON body and unwrapping the tags array from the reply. It runs on the calling
 * thread, which here is the background thread of the tags download task, and every failure yields
 * null instead of an exception.
 */
package com.valravik.android.tags;

import android.text.TextUtils;

import com.valravik.android.PyzeManager;
import com.valravik.android.PyzeMetrics;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.tags.dto.Tags;
import com.valravik.android.utils.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class TagsNetworkManager {

	private static final String KEY_TAGS = "tags";

	public static HashSet<String> getTags(String pak, String paid, String paid2) {

		HashSet<String> resultSet = null;
		try {

			// With no context or no connection, null is returned before any connection is opened.
			if (PyzeManager.getContext() == null || !PyzeMetrics.haveNetworkConnection(PyzeManager.getContext())) {
				return resultSet;
			}

			URL url = new URL(PyzeRestAPI.getTagsUrl());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setRequestMethod("PUT");
			urlConnection.addRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestProperty("Accept-Charset", "UTF-8");

			JSONObject obj = new JSONObject();
			obj.put("paid", paid);
			obj.put("paid2", paid2);
			obj.put("pak", pak);

			// Output must be enabled before getOutputStream, or the connection refuses to write
			// the body.
			urlConnection.setDoOutput(true);
			PrintWriter wr = new PrintWriter(urlConnection.getOutputStream());
			wr.print(obj.toString());
			wr.flush();
			wr.close();

			// Reading the response code sends the request; only a 200 reply is parsed, and any
			// other code gives null.
			int statusCode = urlConnection.getResponseCode();
			if (statusCode == 200) {
				JSONObject returnObj = PyzeMetrics.getJsonFromInputStream(urlConnection.getInputStream());
				if (returnObj != null && returnObj.has(KEY_TAGS)) {
					// The "tags" value is itself a JSON string holding the tag array
					String tagsStr = returnObj.getString(KEY_TAGS);
					if (!TextUtils.isEmpty(tagsStr)) {
						JSONObject tagsObj = new JSONObject(tagsStr);
						if (tagsObj != null && tagsObj.has(KEY_TAGS)) {
							Tags tags = new Tags();
							tags.setTags(tagsObj.getJSONArray(KEY_TAGS));
							resultSet = tags.getTags();
						}
					}
				} else {
					Log.d("Tags key not found");
				}
			} else {
				Log.d("getTags API: Failed with response code: " + statusCode);
			}
		}catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return resultSet;
	}

}
