/*
 * Names the content URI, table and columns for the read-items store. ReadItems combines the item
 * columns, BaseColumns and the updated column. Its URIs are built from the authority, so
 * ContentProviderUtils and BelratroDatabase use one set of names.
 */
package com.belratro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class for interacting with {@link BelratroDatabase}.
 */
public class BelratroContract {

    public static final String CONTENT_AUTHORITY = "com.belratro";

    public static final long UPDATED_NEVER = -2;
    public static final long UPDATED_UNKNOWN = -1;

    private static final String READ_ITEMS = "ReadItems";

    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    interface ReadItemColumns {
        /**
         * Unique string identifying this item.
         */
        String READ_ITEM_ID = "id";

        String READ_ITEM_TITLE = "title";

        String READ_ITEM_THUMBNAIL = "thumbnail";

        String READ_ITEM_MEDIA = "media";

        String READ_ITEM_LINK = "link";
    }

    public interface SyncColumns {
        /**
         * Last time this item was updated.
         */
        String UPDATED = "updated";
    }

    public static class ReadItems implements ReadItemColumns, BaseColumns, SyncColumns {
        public static final String TABLE_NAME = READ_ITEMS;

        public static final Uri CONTENT_URI =
                BASE_CONTENT_URI.buildUpon().appendPath(READ_ITEMS).build();
        /**
         * MIME types for many-row and single-row results from this URI.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.news.ReadItem";
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.news.ReadItem";


    }


}
