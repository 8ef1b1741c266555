/*
 * Serializable template content for a message: image sources, text colours and a button list.
 */
package com.valravik.android.inapp.dto;

import java.io.Serializable;
import java.util.List;

public class TemplateData implements Serializable {
    public String imageUrl;
    public String optionalBase64Image;
    public String titleColor;
    public String msgColor;
    public List<Button> buttons;
}
