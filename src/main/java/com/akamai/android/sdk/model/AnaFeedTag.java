package com.akamai.android.sdk.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Model object that represents an instance of AnaFeedTag.
 */
@SuppressWarnings("unused")
public class AnaFeedTag implements Parcelable {
    /*
     * Identifies that the tag is system created
     */
    static public final int TAG_SYSTEM = 0x01;

    /*
     * Identifies that the tag is user created
     */
    static public final int TAG_USER = 0x02;

    /*
     * Identifies that the tag is from server
     */
    static public final int TAG_SERVER = 0x04;

    /**
     * The type values are single bits (1, 2, 4), but this field holds one plain int and no
     * combining is done here.
     */
    private int type;

    private String id;

    private int score;

    /**
     * Constructs a Tag object, fills it with the values present in Tag table through a
     * cursor supplied.
     *
     * @param cursor cursor obtained from data source query
     */
    public AnaFeedTag(Cursor cursor) {

        // A null cursor leaves id null and both score and type at 0, which matches no TAG_
        // constant.
        if (cursor != null) {
            id = cursor.getString(cursor.getColumnIndex("_id"));
            score = cursor.getInt(cursor.getColumnIndex("score"));
            type = cursor.getInt(cursor.getColumnIndex("type"));

        }
    }

    /**
     * Constructs a Tag object from a parcel.
     *
     * @param in Parcel object from which tag needs to be formed
     */
    public AnaFeedTag(Parcel in) {
        id = in.readString();
        score = in.readInt();
        type = in.readInt();
    }

    /**
     * Constructs a server tag.
     *
     * @param id        - Tag name
     * @param score     - Tag score
     */
    public AnaFeedTag(String id, int score) {
        super();
        this.id = id;
        this.score = score;
        // The two-argument constructor always yields a server tag; set the type afterwards to use
        // another.
        this.type = TAG_SERVER;

    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns the ID of the tag
     *
     * @return ID of the tag
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the score for the tag
     *
     * @return score
     */
    public int getScore() {
        return score;
    }

    /**
     * Returns the type of the tag. Possible values are:
     * <ul>
     * <li> TAG_SYSTEM = 0x01, identifies that the tag is system created
     * <li> TAG_USER =0x02, identifies that the tag is user created
     * <li> TAG_SERVER =0x04, identifies that the tag is from server
     * </ul>
     *
     * @return type of tag
     */
    public int getType() {
        return type;
    }

    /**
     * Sets a new tag ID
     *
     * @param id new tag ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets a new score for the tag
     *
     * @param score new score
     */
    public void setScore(int score) {
        this.score = score;
    }

    /**
     * Sets the new type for the tag. Possible values are:
     * <ul>
     * <li> TAG_SYSTEM = 0x01, identifies that the tag is system created
     * <li> TAG_USER =0x02, identifies that the tag is user created
     * <li> TAG_SERVER =0x04, identifies that the tag is from server
     * </ul>
     *
     * @param type new tag type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Write order must match the Parcel constructor: id, score, type.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeInt(score);
        dest.writeInt(type);
    }

    public static final Parcelable.Creator<AnaFeedTag> CREATOR = new Parcelable.Creator<AnaFeedTag>() {
        @Override
        public AnaFeedTag createFromParcel(Parcel in) {
            return new AnaFeedTag(in);
        }

        @Override
        public AnaFeedTag[] newArray(int size) {
            return new AnaFeedTag[size];
        }
    };


}
