package com.valravik.android.inapp.dto;

import java.io.Serializable;

/**
 * One in-app message as fetched and stored; templateId is p_temp_0, p_temp_1 or p_temp_2.
 */
public class Message implements Serializable {
    public String title;
    public String body;
    public String templateId;
    public TemplateData templateData;
    public Metadata metadata;
}
