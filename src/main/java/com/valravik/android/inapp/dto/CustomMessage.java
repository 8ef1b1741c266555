/*
 * Serializable message type and colour settings for a custom in-app message, kept in public fields
 * with no checks.
 */
package com.valravik.android.inapp.dto;

import com.valravik.android.constants.Constants;

import java.io.Serializable;

public class CustomMessage implements Serializable{
    public Constants.PyzeInAppMessageType type;
    public String backgroundColor;
    public String messageCounterTextColor;
    public String buttonBackgroundColor;
    public String buttonTextColor;
}
