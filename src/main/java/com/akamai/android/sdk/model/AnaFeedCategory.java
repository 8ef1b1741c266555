package com.akamai.android.sdk.model;

import android.database.Cursor;

/**
 * Model object that represents a feed category.
 */
@SuppressWarnings("unused")
public class AnaFeedCategory {
    private String id;

    private String displayName;

    private String icon;

    private boolean subscriptionStatus;
    /**
     * The default constructor.
     */
    public AnaFeedCategory() {

    }

    /**
     * Constructs a Category object, fills it with the values present in category table through a cursor supplied.
     *
     * @param cursor cursor obtained from data source query
     */
    public AnaFeedCategory(Cursor cursor) {
        // A null cursor leaves all fields at their defaults, with subscriptionStatus false.
        if (cursor != null) {
            // Column names must match the category table; getColumnIndex returns -1 for a missing
            // column, and reading at that index fails.
            id = cursor.getString(cursor.getColumnIndex("_id"));
            displayName = cursor.getString(cursor.getColumnIndex("displayname"));
            icon = cursor.getString(cursor.getColumnIndex("icon"));
            // Any non-zero stored value means subscribed.
            subscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscribed")) == 0 ? false : true;
        }
    }

    /**
     * Returns the display name of the category
     * @return display name
     */
    public String getDisplayName() {
        return displayName;
    }
    /**
     * Returns the icon associated with this category.
     * @return icon
     */
    public String getIcon() {
        return icon;
    }
    /**
     * Returns the ID of this category
     * @return id
     */
    public String getId() {
        return id;
    }
    /**
     * Returns the subscription flag of the category
     * @return true = "yes" or false = "no"
     */
    public boolean isSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * Sets the new display name
     * @param displayName new display name
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * Sets the new icon
     * @param icon new icon
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * Sets the new ID
     * @param id new ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the new subscription flag
     * @param subscriptionStatus new subscription flag
     */
    public void setSubscriptionStatus(boolean subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }
}
