package com.akamai.android.sdk.model;

import android.database.Cursor;

/**
 * Model object that represents an instance of content source
 */
@SuppressWarnings("unused")
public class AnaContentSource {
    private String id;

    private String name;

    private String description;

    private String language;

    private String thumbFile;

    private String url;

    //User subscription status of the content source
    private boolean subscriptionStatus;

    /**
     * Indicates whether user login is required to download the package
     */
    private String signInRequired;

    /**
     * Indicates whether url authentication is required to access contents from the content source.
     */
    private boolean urlAuthRequired;

    public AnaContentSource() {
    }

    /**
     * Constructs a Content Source object, fills it with the values present in Content Source table
     * through a cursor supplied.
     *
     * @param cursor cursor obtained from data source query
     */
    public AnaContentSource(Cursor cursor) {
        // A null cursor leaves every field at its default: null strings and false flags.
        if (cursor != null) {
            // The cursor must already be positioned on a row; these reads use the current row
            // only.
            id = cursor.getString(cursor.getColumnIndex("_id"));
            name = cursor.getString(cursor.getColumnIndex("name"));
            description = cursor.getString(cursor.getColumnIndex("description"));
            language = cursor.getString(cursor.getColumnIndex("language"));
            thumbFile = cursor.getString(cursor.getColumnIndex("thumbfile"));
            url = cursor.getString(cursor.getColumnIndex("url"));
            // Any non-zero integer in the column counts as subscribed, not only 1.
            subscriptionStatus = cursor.getInt(cursor.getColumnIndex("subscribed")) == 0 ? false : true;
            // This flag is kept as a string, not a boolean, so its values pass through unchanged.
            signInRequired = cursor.getString(cursor.getColumnIndex("signinrequired"));
            // As with subscription, any non-zero value reads as true.
            urlAuthRequired = cursor.getInt(cursor.getColumnIndex("urlAuthRequired")) == 0 ? false : true;
        }
    }

    /**
     * Returns the ID of the content source
     *
     * @return content source ID
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the name of the content source
     *
     * @return content source name
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the description of the content source
     *
     * @return content source description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Returns the language of the content source
     *
     * @return content source language
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Returns the thumbnail file name of the content source
     *
     * @return content source thumbnail file name
     */
    public String getThumbFile() {
        return thumbFile;
    }

    /**
     * Returns the URL of the content source
     *
     * @return content source URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Returns the values of the signInRequired field
     *
     * @return the values of the signInRequired field
     */
    public String getSignInRequired() {
        return signInRequired;
    }

    /**
     * Returns whether the content source is subscribed by the user or not.
     *
     * @return 'true' if subscribed and 'false' otherwise.
     */
    public boolean isSubscriptionStatus() {
        return subscriptionStatus;
    }

    /**
     * Returns 'urlAuthRequired' Indicates whether url authentication is required to access contents from the content source.
     *
     * @return true if 'urlAuthRequired' is set and 'false' if it is not set for the content source.
     */
    public boolean isUrlAuthRequired() {
        return urlAuthRequired;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSignInRequired(String signInRequired) {
        this.signInRequired = signInRequired;
    }

    public void setSubscriptionStatus(boolean subscriptionStatus) {
        this.subscriptionStatus = subscriptionStatus;
    }

    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets 'urlAuthRequired' parameter for the content source.
     *
     * @param urlAuthRequired The boolean value which indicates whether 'urlAuthRequired' has been set to the content source or not.
     */
    public void setUrlAuthRequired(boolean urlAuthRequired) {
        this.urlAuthRequired = urlAuthRequired;
    }

}
