/*
 * One navigation menu entry with status, target url, title and icon.
 */
package com.belratro.io.model;

public class Navigation {
    public String status;
    public String url;
    public String title;
    public String menu_icon;
}
