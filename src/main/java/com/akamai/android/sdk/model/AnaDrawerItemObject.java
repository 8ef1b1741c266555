package com.akamai.android.sdk.model;

/**
 * The class models a single drawer object that is rendered for one of the menu items in the drawer.
 */
public class AnaDrawerItemObject {

    /**
     * Identifier for this drawer item.
     */
    private String id;

    /**
     * The text to display alongside the icon in the list view.
     */
    private String text;

    /**
     * The icon icon to display at the left of the text in the list view.
     */
    private String icon;

    /**
     * The number to display at the right of the text in the list view.
     */
    private int count;

    /**
     * Type of the drawer item. It can be either parent  or individual item.
     */
    private int type;

    /**
     * Initializes the drawer item. It is initialized with the given properties, zero for the field {@link #count} and 1 for the field {@link #type}.
     *
     * @param text the text to display alongside the icon in the list view.
     * @param id   the id of the list item.
     * @param icon the icon icon to display at the left of the text in the list view.
     */
    public AnaDrawerItemObject(String text, String id, String icon) {
        // The first constructor fixes the type at 1; use the four-argument form for any other
        // type.
        super();
        this.text = text;
        this.id = id;
        this.icon = icon;
        // The count always starts at zero and changes only through setCount.
        this.count = 0;
        this.type = 1;
    }

    /**
     * Initializes the drawer item. It is initialized with the given properties, zero for the field {@link #count} and the given {@link #type}.
     *
     * @param text the text to display alongside the icon in the list view.
     * @param id   the id of the list item.
     * @param icon the icon icon to display at the left of the text in the list view.
     * @param type the type of the drawer item.
     */
    public AnaDrawerItemObject(String text, String id, String icon, int type) {
        super();
        this.text = text;
        this.id = id;
        this.icon = icon;
        this.count = 0;
        // The type is stored as given and is not checked against any range.
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public String getIcon() {
        return icon;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public int getType() {
        return type;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setType(int type) {
        this.type = type;
    }
}
