package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.akamai.android.sdk.VocScope;

/**
 * Model object that represents an instance of AnaFeedItem.
 */
@SuppressWarnings("unused")
public class AnaFeedItem implements Parcelable {

    /**
     * Defines the DRM type - none
     */
    public static final int DRM_TYPE_NONE = 0x00;

    /**
     * Defines the DRM type - verimatrix
     */
    public static final int DRM_TYPE_VERIMATRIX = 0x01;

    /**
     * Defines the preference value that represents that the media feed has been liked by the end user.
     */
    public static final int PREFERENCE_LIKE = 1;

    /**
     * Defines the preference value that represents that the user has not given any preference for the media feed.
     */
    public static final int PREFERENCE_NONE = 0;

    /**
     * Defines the preference value that represents that the media feed has been disliked by the end user.
     */
    public static final int PREFERENCE_DISLIKE = -1;

    /**
     * Defines the saved status for a feed that is not saved.
     */
    public static final int FEED_NOT_SAVED = 0x00;

    /**
     * Defines the saved status for the feed set by the application.
     */
    public static final int FEED_SAVED = 0x01;

    /**
     * Indicates that the item has been saved by the user
     */
    public static final int EVICTION_SAVED = 0x05;

    /**
     * Defines the value for the case where no eviction information is available.
     */
    public static final int NO_EVICTION_INFO = 0;

    /**
     * Defines the eviction type where the feed is system evicted.
     */
    static public final int SYSTEM_EVICTED = 0x01;

    /**
     * Defines the eviction type where the feed is user evicted.
     */
    static public final int USER_EVICTED = 0x02;

    /**
     * Defines the eviction type where the feed is purged from the system.
     */
    static public final int SYSTEM_PURGED = 0x03;

    /**
     * Defines the eviction type where the feed does not reach the system
     */
    static public final int WONT_RECEIVED = 0x04;

    /**
     * The hidden status value for a feed that is not hidden.
     */
    public static final int FEED_NOT_HIDDEN = 0;

    /**
     * The hidden status value for a feed that is hidden.
     */
    public static final int FEED_HIDDEN = 1;

    /**
     * Content type for mp4 files
     */
    public static final String CONTENT_TYPE_MP4 = "mp4";

    /**
     * Content type for HLS files
     */
    public static final String CONTENT_TYPE_HLS = "m3u8";

    /**
     * A unique identifier for the media feed item.
     */
    private String id;

    /**
     * The provider of the media feed item.
     */
    private String provider;
    /**
     * The title for the media feed item.
     */
    private String title;
    /**
     * The description/summary for the media feed item.
     */
    private String summary;
    /**
     * The file name of the thumbnail image which is associated with this media feed item.
     */
    private String thumbFile;
    /**
     * The URL associated with the media feed item.
     */
    private String url;
    /**
     * Name of the video file.
     */
    private String videoFileName;
    /**
     * Type of the feed item.
     */
    private String type;
    /**
     * A content identifier that can be set for this feed item. This ID can be set by the application to specify user defined string to associate with the feed item.
     */
    private String contentId;
    /**
     * The size of the media feed item.
     */
    private long size;
    /**
     * The timestamp for the media feed item.
     */
    private long timeStamp;
    /**
     * The value that indicates the duration of the feed item.
     */
    private long duration;
    /**
     * The flag that represents whether the resource for this media feed is ready in the cache.
     */
    private boolean resourceReady;
    /**
     * The preference that user has set for this item. Supported values are -1 (Down), 1 (Up), 0 (No Vote).
     */
    private int preference;
    /**
     * The number of times this item has been queried by the end user.
     */
    private int viewCount;
    /**
     * The view bookmark status of the feed item.
     */
    private int viewBookMark;
    /**
     * The timestamp indicating the time when the feed item will be eligible for eviction.
     */
    private long expiryDate;
    /**
     * To indicate whether the application saved this item
     */
    private int savedStatus;
    /**
     * The priority associated with the feed item.
     */
    private int priority;
    /**
     * The hidden status for the feed item.
     */
    private int hiddenStatus;
    /**
     * Specifies the share URL for this feed item.
     */
    private String shareUrl;
    /**
     * The timestamp at which the feed item was created.
     */
    private long creationTimestamp;
    /**
     * The category with which this feed item is associated.
     */
    private String category;
    /**
     * The ad server configuration specified for this feed item.
     */
    private String adServer;
    /**
     * The tags that are associated with the feed item.
     */
    private String tag;
    /**
     * The preferred bit rate that has been configured for this video.
     */
    private int preferredBitrate;
    /**
     * This field indicates the source of the feed.
     */
    private int source;
    /**
     * The meta-data associated with the feed.
     */
    private String metaData;
    /**
     * The status of the feed for instance if the feed has expired or is still valid
     */
    private int status;
    /**
     * The DRM type/status of the feed item supported by the system.
     */
    private int drmStatus;
    /**
     * The key server configuration for this feed item
     */
    private String keyServer = "";
    /**
     * The ID of the parent for this feed item.
     */
    private String parentId;
    /**
     * The scope to which the feed item belongs.
     */
    private VocScope scope;
    /**
     * The ID of the child for this feed item
     */
    private String childId;
    /**
     * A list of response headers received for the feed.
     */
    private String respHeaders;
    /**
     * The policy ID associated for this feed item.
     */
    private String policyId;
    /**
     * The time stamp indicating the time when the feed was last refreshed.
     */
    private long refreshTimeStamp;
    /**
     * The maximum age of the content.
     */
    private int maxAge;
    /**
     * Flag indicating whether the feed is persisted to expiration.
     */
    private boolean persistToExpiration;
    /**
     * Flag indicating whether the download for this feed is paused.
     */
    private boolean downloadPaused;

    /**
     * Empty Constructor
     */
    public AnaFeedItem() {

    }

    /**
     * @param cursor cursor obtained from data source query
     */
    public AnaFeedItem(Cursor cursor) {

        // A null cursor leaves the item empty, with keyServer "" and scope null; later calls to
        // writeToParcel or getThumbFileName would then fail on null.
        if (cursor != null) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
            provider = cursor.getString(cursor.getColumnIndex("provider"));
            title = cursor.getString(cursor.getColumnIndex("title"));
            summary = cursor.getString(cursor.getColumnIndex("summary"));
            thumbFile = cursor.getString(cursor.getColumnIndex("thumbfile"));
            url = cursor.getString(cursor.getColumnIndex("url"));
            videoFileName = cursor.getString(cursor.getColumnIndex("videofile"));
            type = cursor.getString(cursor.getColumnIndex("feedtype"));
            size = cursor.getLong(cursor.getColumnIndex("size"));
            timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp"));
            duration = cursor.getLong(cursor.getColumnIndex("duration"));
            resourceReady = cursor.getInt(cursor.getColumnIndex("resourceready")) == 0 ? false : true;
            preference = cursor.getInt(cursor.getColumnIndex("preference"));
            viewCount = cursor.getInt(cursor.getColumnIndex("viewcount"));
            viewBookMark = cursor.getInt(cursor.getColumnIndex("viewbookmark"));
            expiryDate = cursor.getLong(cursor.getColumnIndex("expirydate"));
            savedStatus = cursor.getInt(cursor.getColumnIndex("saved"));
            priority = cursor.getInt(cursor.getColumnIndex("priority"));
            hiddenStatus = cursor.getInt(cursor.getColumnIndex("hidden"));
            shareUrl = cursor.getString(cursor.getColumnIndex("shareurl"));
            creationTimestamp = cursor.getLong(cursor.getColumnIndex("creationtimestamp"));
            category = cursor.getString(cursor.getColumnIndex("categories"));
            adServer = cursor.getString(cursor.getColumnIndex("adserver"));
            tag = cursor.getString(cursor.getColumnIndex("tags"));
            preferredBitrate = cursor.getInt(cursor.getColumnIndex("preferredstream"));
            source = cursor.getInt(cursor.getColumnIndex("source"));
            metaData = cursor.getString(cursor.getColumnIndex("metadata"));
            status = cursor.getInt(cursor.getColumnIndex("status"));
            drmStatus = cursor.getInt(cursor.getColumnIndex("drmstatus"));
            // This replaces the "" default with the column value, which may be null.
            keyServer = cursor.getString(cursor.getColumnIndex("keyserver"));
            parentId = cursor.getString(cursor.getColumnIndex("parentid"));
            // valueOf throws if the stored scope text is null or does not match a VocScope
            // constant name exactly.
            scope = VocScope.valueOf(cursor.getString(cursor.getColumnIndex("scope")));
            childId = cursor.getString(cursor.getColumnIndex("childid"));
            respHeaders = cursor.getString(cursor.getColumnIndex("responseheaders"));
            policyId = cursor.getString(cursor.getColumnIndex("policyid"));
            refreshTimeStamp = cursor.getLong(cursor.getColumnIndex("refreshtimestamp"));
            maxAge = cursor.getInt(cursor.getColumnIndex("maxage"));
            // Any non-zero value means persisted, unlike the paused flag below.
            persistToExpiration = cursor.getInt(cursor.getColumnIndex("persisttoexpiration")) == 0 ? false : true;
            // Only exactly 1 counts as paused; other non-zero values read as false, unlike the
            // other flags here.
            downloadPaused = cursor.getInt(cursor.getColumnIndex("paused")) == 1 ? true : false;
            contentId = cursor.getString(cursor.getColumnIndex("contentId"));

        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them; any reorder or added
     * field on one side shifts every later value.
     */
    public AnaFeedItem(Parcel in) {
        id = in.readString();
        provider = in.readString();
        title = in.readString();
        summary = in.readString();
        thumbFile = in.readString();
        url = in.readString();
        videoFileName = in.readString();
        type = in.readString();
        // Booleans travel as one byte each, with non-zero meaning true.
        resourceReady = in.readByte() != 0;
        size = in.readLong();
        timeStamp = in.readLong();
        duration = in.readLong();
        preference = in.readInt();
        // viewBookMark comes before viewCount here, matching the write order, unlike the cursor
        // order.
        viewBookMark = in.readInt();
        viewCount = in.readInt();
        expiryDate = in.readLong();
        savedStatus = in.readInt();
        priority = in.readInt();
        hiddenStatus = in.readInt();
        shareUrl = in.readString();
        creationTimestamp = in.readLong();
        category = in.readString();
        adServer = in.readString();
        tag = in.readString();
        preferredBitrate = in.readInt();
        source = in.readInt();
        metaData = in.readString();
        status = in.readInt();
        drmStatus = in.readInt();
        keyServer = in.readString();
        parentId = in.readString();
        // The scope travels as its enum name, and valueOf throws if the name does not match.
        scope = VocScope.valueOf(in.readString());
        childId = in.readString();
        respHeaders = in.readString();
        policyId = in.readString();
        refreshTimeStamp = in.readLong();
        maxAge = in.readInt();
        persistToExpiration = (in.readByte() != 0);
        downloadPaused = (in.readByte() != 0);
        contentId = in.readString();

    }

    /* (non-Javadoc)
    * @see android.os.Parcelable#describeContents()
    */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The URL of the ad server configured for the feed item.
     *
     * @return Url configured as ad server.
     */
    public String getAdServer() {
        return adServer;
    }

    /**
     * The category with which this feed item is associated.
     *
     * @return The category of the feed which is a comma separated string.
     */
    public String getCategory() {
        return category;
    }

    /**
     * The ID of the child if the current feed item is associated with the parent.
     *
     * @return Id of the feed item that is associated with the respective parent.
     */
    public String getChildId() {
        return childId;
    }

    /**
     * The content identifier that is associated with the feed item. This ID is set by the application to specify user defined string associated with the feed item.
     *
     * @return The content identifier associated with the feed item.
     */
    public String getContentId() {
        return contentId;
    }

    /**
     * The timestamp at which the feed item was created.
     *
     * @return The timestamp indicating the time when the feed item was created in the system.
     */
    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * The type of the DRM associated with the feed item.<br/>
     * Return DRM_TYPE_NONE if the feed is a non-protected item.<br/>
     * Return DRM_TYPE_VERIMATRIX if the feed is a  protected item.
     *
     * @return (0x00) if the feed does not have any DRM attached.
     *         (0x01) if the feed is protected with verimatrix DRM.
     */
    public int getDrmType() {

        // Only bit 0 of drmStatus decides the type; for example 0x10001 gives DRM_TYPE_VERIMATRIX
        // and 0x10000 gives 0.
        return (drmStatus & 0x0001) != 0 ? DRM_TYPE_VERIMATRIX : 0;
    }

    /**
     * This value can be used by the application for storing the media duration.
     *
     * @return The duration of the feed item.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * The timestamp that indicates the time after which the item will be eligible for eviction.
     *
     * @return The expiration time.
     */
    public long getExpiryDate() {
        return expiryDate;
    }

    /**
     * The hidden status for the feed item.
     *
     * @return 0 if item is not hidden, 1 if item is hidden
     */
    public int getHiddenStatus() {
        return hiddenStatus;
    }
    /**
     * Returns the identifier of the feed item.
     *
     * @return The identifier associated with the feed item.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the key server URL configured for this feed item.
     *
     * @return The URL of the key server.
     */
    public String getKeyServer() {
        return keyServer;
    }

    /**
     * Returns the maximum age to be used during refresh of content.
     *
     * @return integer value representing the maximum age of the content.
     */
    public int getMaxAge() {
        return maxAge;
    }

    /**
     * The meta data object associated with the feed item can be set by the application for maintaining the ancillary information of the feed.
     *
     * @return A string containing the information of the feed which is captured for future reference.
     */
    public String getMetaData() {
        return metaData;
    }

    /**
     * Returns the offline DRM key status derived from the DRM status of the feed item.
     *
     * @return true if the offline DRM key status is set for the item.<br/>
     * false otherwise.
     */
    public boolean getOfflineDrmKeyStatus() {
        // The value is ANDed with itself shifted left by 16, so a low bit n and bit n+16 must both
        // be set. For example, 0x10001 is true and 0x00001 is false; non-positive values are
        // always false.
        return ((drmStatus > 0) && ((drmStatus & (drmStatus << 16)) != 0));
    }

    /**
     * Returns the parent identifier of the feed item.
     *
     * @return The ID of the parent associated with this feed item.
     */
    public String getParentId() {
        return parentId;
    }

    /**
     * Returns the policy identifier that is associated with the media feed item.
     *
     * @return The policy identifier associated with the media feed.
     */
    public String getPolicyId() {
        return policyId;
    }

    /**
     * The preference that the user has set for this item.<br/>
     * Supported preference values are -1 (Down), 1 (Up), 0 (No Vote).
     *
     * @return The preference value associated with this item.
     */
    public int getPreference() {
        return preference;
    }

    /**
     * The preferred bit rate that has been configured for the video.
     *
     * @return The preferred bitrate value of the stream.
     */
    public int getPreferredBitrate() {
        return preferredBitrate;
    }

    /**
     * The priority associated with this item.
     *
     * @return The priority of the feed.
     */
    public int getPriority() {
        return priority;
    }

    /**
     * The provider for the feed.
     *
     * @return The provider of the respective feed item.
     */
    public String getProvider() {
        return provider;
    }

    /**
     * The timestamp indicating the time when the feed item was last refreshed.
     *
     * @return The time when the feed was last refreshed.
     */

    public long getRefreshTimeStamp() {
        return refreshTimeStamp;
    }

    /**
     * The response headers received from the server for the feed item.
     *
     * @return A list of headers received in the response to the request that was sent to the media feed.
     */
    public String getRespHeaders() {
        return respHeaders;
    }

    /**
     * Specifies whether the feed item has been saved by the user.
     *
     * @return The feed-saved status associated with the feed item.
     */
    public int getSavedStatus() {
        return savedStatus;
    }

    /**
     * The scope in which the feed item falls into.
     * @return the scope in which the current feed item is ingested
     */
    public VocScope getScope() {
        return scope;
    }

    /**
     * The share URL which can be used by the application to share this feed item.
     *
     * @return Specifies the URL string to be used as share link with content on the system
     */
    public String getShareUrl() {
        return shareUrl;
    }

    /**
     * The size of the media feed.
     *
     * @return The size of the media feed.
     */
    public long getSize() {
        return size;
    }

    /**
     * The source of the feed which represents the entity which allows the feed to enter the system.<br/>
     * Return the value #WONT_RECEIVED if the media feed item does not come into the system.<br/>
     * Return NO_EVICTION_INFO if the feed is neither evicted, nor is it purged.<br/>
     * Return #SYSTEM_PURGED if the feed is purged by the SDK.<br/>
     * Return #USER_EVICTED if the feed is removed from the system by the end user.<br/>
     * Return #SYSTEM_EVICTED if the media feed is evicted by the system.
     *
     * @return (0x04) if the feed does not come into the system.<br/>
     *         (0) if the feed is neither evicted nor is it purged.<br/>
     *         (0x03) if the feed is purged from the system.<br/>
     *         (0x02) if the feed was evicted from the system by the user.<br/>
     *         (0x01) if the feed was evicted from the system.
     */
    public int getSource() {
        return source;
    }

    /**
     * The status of the feed for instance if the feed has expired or is still valid.
     *
     * @return The current status of the feed item.
     */
    public int getStatus() {
        return status;
    }
    /**
     * Returns the summary for the feed item provided at the time of ingesting the feed.
     *     <br/>This field should be populated with the longer description of the feed item.
     *
     * @return The summary associated with the feed item.
     */
    public String getSummary() {
        return summary;
    }

    /**
     * Returns the comma separated tags with which the feed item is associated.
     *
     * @return The tags associated with the feed item.
     */
    public String getTag() {
        return tag;
    }

    /**
     * Returns the file name of the thumbnail image associated with this item.
     *
     * @return The thumb file associated with the feed item.
     */
    public String getThumbFile() {
        return thumbFile;
    }

    /**
     * Returns the name under which the thumbnail is saved, derived from the hash of the
     * thumb file or, when it is empty, of the feed ID.
     *
     * @return The generated name of the thumb file.
     */
    public String getThumbFileName() {
        // thumbFile must not be null here, and when it is empty id must not be null either.
        if (thumbFile.isEmpty()) {
            // hashCode may be negative, so a name can look like "img-123"; different strings can
            // also give the same name.
            return "img" + id.hashCode();
        } else {
            return "img" + thumbFile.hashCode();
        }
    }

    /**
     * This timestamp represents the time a feed item was added to the cache.
     *
     * @return The time when the feed item was cached.
     */
    public long getTimeStamp() {
        return timeStamp;
    }

    /**
     * Returns the title for the feed item.
     *
     * @return Title for the feed.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the type of the media feed item.
     *
     * @return The type of the feed item.
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the URL for the media feed item.
     *
     * @return The URL of the feed item.
     */
    public String getUrl() {
        return url;
    }

    /**
     * The name of the video file.
     *
     * @return The name of the media file.
     */
    public String getVideoFileName() {
        return videoFileName;
    }

    /**
     * Returns the view bookmark status of the feed item.
     *
     * @return The view bookmark value.
     */
    public int getViewBookMark() {
        return viewBookMark;
    }

    /**
     * Specifies the number of times a feed has been queried by the end user.
     *
     * @return The view count of the media feed item.
     */
    public int getViewCount() {
        return viewCount;
    }

    /**
     * Indicates whether the download of the item is paused or not.
     *
     * @return true if the download is paused.<br/>
     * false if the download is not paused.
     */
    public boolean isDownloadPaused() {
        return downloadPaused;
    }

    /**
     * Returns whether the feed item is persisted to expiration.
     *
     * @return true if the feed is persisted to expiration key is set.<br/>
     * false if the key is not set.
     */
    public boolean isPersistToExpirationSet() {
        return persistToExpiration;
    }

    /**
     * Returns whether the feed item is downloaded and is ready to be played from file.
     *
     * @return true if the downloaded item is present in the cache.<br/>
     * false if the item is either not downloaded or has been evicted from the cache.
     */
    public boolean isResourceReady() {
        return resourceReady;
    }

    /**
     * The ad server URL which will be configured for the feed item.
     *
     * @param adServer The URL of the ad server configured for the feed.
     */
    public void setAdServer(String adServer) {
        this.adServer = adServer;
    }

    /**
     * The categories with which this feed item is associated.
     *
     * @param categories The comma separated category values specified by this feed item.
     */
    public void setCategories(String categories) {
        this.category = categories;
    }

    /**
     * Specifies the child identifier for the feed item.
     *
     * @param childFeedItem The ID of the child feed item.
     */
    public void setChildId(String childFeedItem) {
        this.childId = childFeedItem;
    }

    /**
     * The content ID of the feed item.
     *
     * @param contentId The content ID of the feed item.
     */
    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    /**
     * The timestamp time at which the feed item was created.
     *
     * @param creationTimestamp The time at which the feed item was created on the system.
     */
    public void setCreationTimestamp(long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    /**
     * The duration of the feed item.
     *
     * @param duration The duration of the feed item.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * The timestamp at which the time the feed item will be eligible for eviction.
     *
     * @param expiryDate the feed expiry time.
     */
    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * Sets the hidden status for the feed.
     *
     * @param hiddenStatus The status which has to be set for the hidden feed.
     */
    public void setHiddenStatus(int hiddenStatus) {
        this.hiddenStatus = hiddenStatus;
    }

    /**
     * The ID of the feed item.
     *
     * @param id The ID of the feed.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * The key server which needs to be configured for obtaining the decryption key.
     *
     * @param keyServer URL of the key server which will be used for downloading the key.
     */
    public void setKeyServer(String keyServer) {
        this.keyServer = keyServer;
    }

    /**
     * Sets the maximum age for the feed.
     *
     * @param maxAge Used to define the maximum age of the content.
     */
    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    /**
     * Can be set by the application to come up with the details of the feed item.
     *
     * @param metaData The application provides the information specific to the resource that needs to be maintained.
     */
    public void setMetaData(String metaData) {
        this.metaData = metaData;
    }

    /**
     * Sets the parent identifier for the feed item.
     * @param parentId The string containing the ID of the parent feed specified by the application.
     */
    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    /**
     * Defines whether the feed will be persisted until expiration.
     * @param persistToExpiration Flag indicating if the feed has to be persisted.
     */
    public void setPersistToExpiration(boolean persistToExpiration) {
        this.persistToExpiration = persistToExpiration;
    }

    /**
     * Specifies the ID of the policy configured for the feed item.
     *
     * @param policyId  The string containing ID of the policy set for the feed item.
     */
    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    /**
     * The preference that the user has set for this item.
     * Supported values are -1 (Down), 1 (Up), 0 (No Vote).
     *
     * @param preference The int containing the preference set by the user for the feed item.
     */
    public void setPreference(int preference) {
        this.preference = preference;
    }

    /**
     * The preferred bit rate configured for the stream item.
     *
     * @param preferredBitrate The preferred bit rate of the video for playback.
     */
    public void setPreferredBitrate(int preferredBitrate) {
        this.preferredBitrate = preferredBitrate;
    }

    /**
     * This value can be used for ordering the feed in the set of feed items available in the system.
     *
     * @param priority The priority of the feed item.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the provider for the corresponding feed item.
     *
     * @param provider The provider of the feed.
     */
    public void setProvider(String provider) {
        this.provider = provider;
    }

    /**
     * The timestamp indicating the time when the feed item was refreshed by the system.
     *
     * @param refreshTimeStamp The time at which the feed item was last refreshed with the updated content.
     */
    public void setRefreshTimeStamp(long refreshTimeStamp) {
        this.refreshTimeStamp = refreshTimeStamp;
    }

    /**
     * The boolean that represents whether the resource for this media feed item is ready in the cache.
     *
     * @param resourceReady The boolean which represents whether the resource for this feed item is ready in cache.
     */
    public void setResourceReady(boolean resourceReady) {
        this.resourceReady = resourceReady;
    }

    /**
     * The response headers returned by the server for the feed item.
     *
     * @param respHeaders The string containing the response headers received from server when requesting data for the particular URL.
     */
    public void setRespHeaders(String respHeaders) {
        this.respHeaders = respHeaders;
    }

    /**
     * Specifies whether the feed item has been saved by the user.
     *
     * @param savedStatus The feed saved status of the feed item provided by the application.
     */
    public void setSavedStatus(int savedStatus) {
        this.savedStatus = savedStatus;
    }

    /**
     * The scope in which the feed item falls into.
     * @param scope specify the scope of the feed item.
     */
    public void setScope(VocScope scope) {
        this.scope = scope;
    }

    /**
     * Specifies the URL string to be used as the share link.
     *
     * @param shareUrl The URL string to be used as share link by the application.
     */
    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    /**
     * Can be set by the application to represent the size of the resource.
     *
     * @param size The size of the feed item.
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * Sets the source from which the media feed item entered the system.
     *
     * @param source Source of the feed item specifying the entity which allows the feed to enter the system.
     */
    public void setSource(int source) {
        this.source = source;
    }

    /**
     * The status of the feed for instance if the feed has expired or is still valid.
     *
     * @param status The integer containing the current status of the feed item.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Can be set by application at the time of ingesting the feed.
     * This field should be populated with the longer description of the feed item.
     *
     * @param summary Sets the summary for the feed item.
     */
    public void setSummary(String summary) {
        this.summary = summary;
    }

    /**
     * Can be set by application to represent the tag with which the feed item is associated.
     *
     * @param tag Sets the tag value with which the feed item is associated. <br/>
     *            The tags should be specified as comma separated values.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the file name of the thumbnail image associated with this item.
     *
     * @param thumbFile Sets the thumb file name at the time of ingesting the feed.
     */
    public void setThumbFile(String thumbFile) {
        this.thumbFile = thumbFile;
    }

    /**
     * This timestamp represents the time a feed item was added to the cache.
     *
     * @param timeStamp Sets the timestamp when the feed item was ingested into the system.
     */
    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Can be set by the application to represent the title with which the feed has to be associated with.
     *
     * @param title Sets the title for the feed item.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the type of the feed item.
     *
     * @param type Sets the type of the feed item.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Can be set by the application to represent the URL with which the feed item can be associated.
     *
     * @param url Sets the URL for the feed item.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * The name of the video file.
     *
     * @param videoFileName Sets the name of the downloaded feed item present on the storage.
     */
    public void setVideoFileName(String videoFileName) {
        this.videoFileName = videoFileName;
    }

    /**
     * Can be set by the application to specify the view bookmark for the feed.
     *
     * @param viewBookMark The bookmark associated with the feed item.
     */
    public void setViewBookMark(int viewBookMark) {
        this.viewBookMark = viewBookMark;
    }

    /**
     * Sets the view count of the feed item.
     *
     * @param viewCount The value representing the count set by the application.
     */
    public void setViewCount(int viewCount) {
        this.viewCount = viewCount;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(provider);
        dest.writeString(title);
        dest.writeString(summary);
        dest.writeString(thumbFile);
        dest.writeString(url);
        dest.writeString(videoFileName);
        dest.writeString(type);
        dest.writeByte((byte) (resourceReady ? 1 : 0));
        dest.writeLong(size);
        dest.writeLong(timeStamp);
        dest.writeLong(duration);
        dest.writeInt(preference);
        dest.writeInt(viewBookMark);
        dest.writeInt(viewCount);
        dest.writeLong(expiryDate);
        dest.writeInt(savedStatus);
        dest.writeInt(priority);
        dest.writeInt(hiddenStatus);
        dest.writeString(shareUrl);
        dest.writeLong(creationTimestamp);
        dest.writeString(category);
        dest.writeString(adServer);
        dest.writeString(tag);
        dest.writeInt(preferredBitrate);
        dest.writeInt(source);
        dest.writeString(metaData);
        dest.writeInt(status);
        dest.writeInt(drmStatus);
        dest.writeString(keyServer);
        dest.writeString(parentId);
        // scope must be set before parceling, or scope.name() throws.
        dest.writeString(scope.name());
        dest.writeString(childId);
        dest.writeString(respHeaders);
        dest.writeString(policyId);
        dest.writeLong(refreshTimeStamp);
        dest.writeInt(maxAge);
        // The order of these bytes must match the reads in the Parcel constructor exactly.
        dest.writeByte((byte) (persistToExpiration ? 1 : 0));
        dest.writeByte((byte) (downloadPaused ? 1 : 0));
        dest.writeString(contentId);
    }

    /**
     * The raw Creator type has no generic check; its methods still return AnaFeedItem values.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

        @Override
        public AnaFeedItem createFromParcel(Parcel in) {
            return new AnaFeedItem(in);
        }

        @Override
        public AnaFeedItem[] newArray(int size) {
            return new AnaFeedItem[size];
        }
    };
}
