/*
 * Message metadata that can be passed through Java serialization or an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the same four values in the same order, and
 * CREATOR rebuilds instances from that stream.
 */
package com.valravik.android.inapp.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Metadata implements Parcelable, Serializable {
    public String mid;
    public String cid;
    public String title;
    public boolean isRead;
    public Metadata() {

    }

    public Metadata(Parcel parcel) {
        this.mid = parcel.readString();
        this.cid = parcel.readString();
        this.title = parcel.readString();
        // The read flag is stored as an int; only 1 becomes true, and any other value becomes
        // false.
        int isReadFlag = parcel.readInt();
        if(isReadFlag == 1) {
            this.isRead = true;
        } else {
            this.isRead = false;
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mid);
        parcel.writeString(cid);
        parcel.writeString(title);
        if(isRead) {
            parcel.writeInt(1);
        } else {
            parcel.writeInt(0);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable entry point: createFromParcel calls the Parcel constructor, and newArray returns
     * a typed Metadata array of the requested size.
     */
    public static final Parcelable.Creator<Metadata> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return createMetadata(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return newMetadataArray(size);
        }

        public Metadata createMetadata(Parcel in) {
            return new Metadata(in);
        }

        public Metadata[] newMetadataArray(int size) {
            return new Metadata[size];
        }
    };
}
