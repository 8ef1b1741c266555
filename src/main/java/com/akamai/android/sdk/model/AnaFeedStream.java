package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Model object that represents an instance of AnaFeedStream.
 */
@SuppressWarnings("unused")
public class AnaFeedStream implements Parcelable, Comparable<AnaFeedStream> {
    private String feedId;

    private String type;

    private String url;

    private int quality;

    /**
     * -1 means no preferred stream was given; the JSON constructor uses the same value.
     */
    private int preferredBitrate = -1;

    private int priority;

    private long size = 0;

    public static final Parcelable.Creator<AnaFeedStream> CREATOR = new Parcelable.Creator<AnaFeedStream>() {
        @Override
        public AnaFeedStream createFromParcel(Parcel in) {
            return new AnaFeedStream(in);
        }

        @Override
        public AnaFeedStream[] newArray(int size) {
            return new AnaFeedStream[size];
        }
    };

    /**
     * Constructs a FeedStream object, fills it with the values present in Stream table
     * through a cursor supplied.
     *
     * @param cursor cursor obtained from data source query
     */
    public AnaFeedStream(Cursor cursor) {
        // A null cursor leaves preferredBitrate at -1 and size at 0.
        if (cursor != null) {
            feedId = cursor.getString(cursor.getColumnIndex("feedid"));
            type = cursor.getString(cursor.getColumnIndex("feedtype"));
            url = cursor.getString(cursor.getColumnIndex("url"));
            preferredBitrate = cursor.getInt(cursor.getColumnIndex("preferredstream"));
            size = cursor.getLong(cursor.getColumnIndex("size"));
            priority = cursor.getInt(cursor.getColumnIndex("priority"));
            quality = cursor.getInt(cursor.getColumnIndex("quality"));

        }
    }

    /**
     * Constructs a FeedStream object from parcel.
     *
     * @param in {@link Parcel} object from which stream object needs to be created
     */
    public AnaFeedStream(Parcel in) {

        feedId = in.readString();
        type = in.readString();
        url = in.readString();
        preferredBitrate = in.readInt();
        size = in.readLong();
        priority = in.readInt();
        quality = in.readInt();
    }

    /**
     * Creates a FeedStream object from JSON data.
     *
     * @param feedId   - Feed id to which this stream belongs
     * @param jsonObj  - JSONObject containing the stream data
     */
    public AnaFeedStream(String feedId, JSONObject jsonObj) {

        // With null JSON, feedId also stays null, along with every other field.
        if (jsonObj != null) {
            this.feedId = feedId;
            try {
                // Missing or non-text type and url are left null and not reported.
                if (jsonObj.has("type"))
                    type = jsonObj.getString("type").trim();
            } catch (Exception e) {
            }
            try {
                if (jsonObj.has("url"))
                    url = jsonObj.getString("url").trim();
            } catch (Exception e) {
            }
            try {
                // A missing or non-numeric size gives 0.
                size = jsonObj.getLong("size");
            } catch (Exception e) {
                size = 0;
            }
            try {
                quality = jsonObj.getInt("quality");
            } catch (Exception e) {
                // A missing or non-numeric quality falls back to 5.
                quality = Integer.parseInt("5");
            }
            try {
                // The JSON key is "preferred_stream", while the cursor column is
                // "preferredstream".
                preferredBitrate = jsonObj.getInt("preferred_stream");
            } catch (Exception e) {
                //no preference specified
                preferredBitrate = -1;
            }

        }
    }

    /**
     * Compares two stream objects by quality
     * @param another - Stream object to be compared with
     * @return 0 - When stream objects have same quality values<br/>
     * >0 (positive value) - When this stream object has higher quality value than another<br/>
     * <0 (negative value) - When another stream object has higher quality value than this
     */
    @Override
    public int compareTo(AnaFeedStream another) {
        // Ordering is ascending by quality alone, so streams with equal quality compare as 0 even
        // when their URLs differ.
        return (new Integer(quality)).compareTo(another.getQuality());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the ID of the feed to which this stream file belongs
     *
     * @return feed ID
     */
    public String getFeedId() {
        return feedId;
    }

    /**
     * Returns the preferred bitrate for the stream file
     *
     * @return preferred bitrate
     */
    public int getPreferredBitrate() {
        return preferredBitrate;
    }

    /**
     * Returns the download priority for the stream file
     *
     * @return download priority
     */
    public int getPriority() {
        return priority;
    }

    /**
     * Returns the quality of the stream file
     *
     * @return quality of the stream file
     */
    public int getQuality() {
        return quality;
    }

    /**
     * Returns the size of the stream file in bytes
     *
     * @return size of the stream file in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * Returns the type of the stream file
     *
     * @return type of the stream file
     */
    public String getType() {
        return type;
    }

    /**
     * Returns the URL of the stream file
     *
     * @return stream file URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * Sets the new preferred bitrate
     *
     * @param preferredBitrate new preferred bitrate
     */
    public void setPreferredBitrate(int preferredBitrate) {
        this.preferredBitrate = preferredBitrate;
    }

    /**
     * Sets the new download priority for the stream file
     *
     * @param priority new download priority for the stream file
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Sets the new type for the stream file
     *
     * @param type new type for the stream file
     */
    public void setType(String type) {
        this.type = type;
    }


    /**
     * This write order must match the reads in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(feedId);
        dest.writeString(type);
        dest.writeString(url);
        dest.writeInt(preferredBitrate);
        dest.writeLong(size);
        dest.writeInt(priority);
        dest.writeInt(quality);
    }

}
