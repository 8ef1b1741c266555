/*
 * Plain holder for the fields of one item being shared.
 */
package com.belratro.util.share;

public class ShareItem {
    public String link;
    public String desc = "";
    public String title;
    public String category;
    public String itemType;
    public String itemID;
    public String contentType;

}
