package com.valravik.android.inapp.dto;

import java.io.Serializable;

/**
 * One call-to-action button of a message template; action is the deep link it opens.
 */
public class Button implements Serializable {
    public String title;
    public String action;
    public String backgroundColor;
    public String titleColor;
}
