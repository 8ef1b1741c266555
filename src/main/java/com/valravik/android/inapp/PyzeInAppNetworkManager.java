package com.valravik.android.inapp;

import android.content.Context;
import android.text.TextUtils;

import com.valravik.android.PyzeMetrics;
import com.valravik.android.inapp.dto.Button;
import com.valravik.android.inapp.dto.Message;
import com.valravik.android.inapp.dto.Metadata;
import com.valravik.android.inapp.dto.TemplateData;
import com.valravik.android.service.PyzeRestAPI;
import com.valravik.android.utils.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyzeInAppNetworkManager {

    Message[] getAllUnreadMessages(Context context, String pak, String paid, String paid2)  {
        Message[] messages = null;
        if(context != null) {
            try {
                if (!PyzeMetrics.haveNetworkConnection(context)) {
                    return null;
                }
                URL url = new URL(PyzeRestAPI.getAllUnreadMessagesApi());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Accept-Charset", "UTF-8");

                JSONObject obj = new JSONObject();

                obj.put("paid", paid);
                obj.put("paid2", paid2);
                obj.put("pak", pak);

                conn.setDoOutput(true);
                PrintWriter writer = new PrintWriter(conn.getOutputStream());
                writer.print(obj.toString());
                writer.flush();
                writer.close();

                int responseCode = conn.getResponseCode();
                if (responseCode == 200) {
                    JSONObject jsonObject = PyzeMetrics.getJsonFromInputStream(conn.getInputStream());
                    if(jsonObject != null) {
                        try {
                            JSONArray messagesArray = jsonObject.getJSONArray("payloadlist");
                            if(TextUtils.equals(jsonObject.getString("result"), "OK") && messagesArray.length() > 0) {
                                messages = new Message[messagesArray.length()];
                                for (int i = 0; i < messagesArray.length(); i++) {
                                    Message message = new Message();
                                    JSONObject messageJSONObject = messagesArray.getJSONObject(i);
                                    message.title = messageJSONObject.getString("title");
                                    message.body = messageJSONObject.getString("msg");
                                    message.templateId = messageJSONObject.getString("templateId");
                                    String templateDataStr = messageJSONObject.getString("templateData");
                                    if(!TextUtils.isEmpty(templateDataStr)) {
                                        JSONObject templateDataJson = new JSONObject(templateDataStr);
                                        TemplateData templateData = new TemplateData();
                                        templateData.titleColor = templateDataJson.getString("titleColor");
                                        templateData.msgColor = templateDataJson.getString("msgColor");
                                        Log.d(templateData.titleColor + " " + templateData.msgColor);
                                        if(templateDataJson.has("imageSourceURL")) {
                                            templateData.imageUrl = templateDataJson.getString("imageSourceURL");
                                            Log.d("Image URL found: " + templateData.imageUrl);

                                        }
                                        if(templateDataJson.has("buttons")) {
                                            templateData.buttons = new ArrayList<>();
                                            JSONArray buttonsArray = templateDataJson.getJSONArray("buttons");

                                            if(buttonsArray.length() > 0) {
                                                for(int j = 0; j < buttonsArray.length(); j ++) {
                                                    JSONArray jsonButton = buttonsArray.getJSONArray(j);
                                                    if(jsonButton.length() > 0) {
                                                        Button button = new Button();
                                                        for(int k=0; k<jsonButton.length(); k++) {
                                                            if(k == 0) {
                                                               //button title
                                                                button.title = jsonButton.getString(k);
                                                            } else if(k == 1) {
                                                                //button action
                                                                button.action= jsonButton.getString(k);
                                                            } else if(k == 2) {
                                                                //button display color code
                                                                button.backgroundColor = jsonButton.getString(k);
                                                            } else if(k == 3) {
                                                                button.titleColor = jsonButton.getString(k);
                                                            }
                                                        }
                                                        templateData.buttons.add(button);
                                                    }
                                                }
                                            }
                                        }
                                        message.templateData = templateData;
                                    }
                                    Metadata metadata = new Metadata();
                                    metadata.isRead = false;
                                    metadata.title = messageJSONObject.getString("title");
                                    metadata.mid = messageJSONObject.getString("mid");
                                    metadata.cid = messageJSONObject.getString("cid");
                                    message.metadata = metadata;
                                    messages[i] = message;
                                }
                            }
                        } catch (JSONException exception) {
                            Log.d("###", "Json parsing error!");
                        }
                    } else {
                        Log.d("###", "Server responded with empty response!");
                    }
                } else {
                    Log.d("###", "Looks Like server responded with status code! "+responseCode);
                }
            } catch (IOException | JSONException exception) {
                exception.printStackTrace();
            }
        }
        return messages;
    }
}
