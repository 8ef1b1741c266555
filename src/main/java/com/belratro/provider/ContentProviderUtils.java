/*
 * Wraps content resolver calls on the ReadItems URI. updateReadStatus writes a row stamped with
 * the current time, unLike deletes by id, and IsItemRead checks whether an id is present. The two
 * fetch methods read all rows back, as NewsIn60 objects or as a comma-joined id string. CleanDB
 * removes rows older than a given number of days.
 */
package com.belratro.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belratro.io.model.NewsIn60;
import com.belratro.io.model.Newsin60Items;
import com.belratro.provider.BelratroContract.ReadItems;
import com.belratro.util.ApplicationUtils;
import com.belratro.util.LogUtils;
import com.belratro.util.provider.SelectionBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentProviderUtils {
    private static final String TAG = LogUtils.makeLogTag(ContentProviderUtils.class);

    /**
     * The existence check needs only the id.
     */
    private static final String[] READ_PROJECTION = {
            ReadItems.READ_ITEM_ID,
    };

    /**
     * This column order fixes the cursor indexes the fetch methods use: 0 id, 1 title, 2
     * thumbnail, 3 media, 4 link.
     */
    private static final String[] LIKED_PROJECTION = {
            ReadItems.READ_ITEM_ID,
            ReadItems.READ_ITEM_TITLE,
            ReadItems.READ_ITEM_THUMBNAIL,
            ReadItems.READ_ITEM_MEDIA,
            ReadItems.READ_ITEM_LINK,
    };

    /**
     * Builds "id=?".
     */
    private static final String READ_SELECTION = new StringBuffer(READ_PROJECTION[0]).append("=?").toString();


    public static void updateReadStatus(Context ctx, String id, String title, String thumbnail, String media, String link) {
        ContentValues values = new ContentValues();
        values.put(ReadItems.READ_ITEM_ID, id);
        values.put(ReadItems.READ_ITEM_TITLE, title);
        values.put(ReadItems.READ_ITEM_THUMBNAIL, thumbnail);
        values.put(ReadItems.READ_ITEM_MEDIA, media);
        values.put(ReadItems.READ_ITEM_LINK, link);
        // Sets UPDATED to the current time so CleanDB can age the row out later.
        values.put(ReadItems.UPDATED, ApplicationUtils.date4Sql(new Date()));
        ctx.getContentResolver().insert(ReadItems.CONTENT_URI, values);
    }

    public final static void unLike(Context ctx, String id) {

        new SelectionBuilder();
        // Same condition as READ_SELECTION, written with spaces.
        String selection = "id = ?";

        ctx.getContentResolver().delete(ReadItems.CONTENT_URI, selection, new String[]{id});
        LogUtils.LOGD(TAG, "" + id + " no longer liked :(");


    }

    /**
     * Returns true when at least one row matches the id; the cursor is closed on both branches.
     */
    public static boolean IsItemRead(Context ctx, String id) {
        boolean ret = false;
        Cursor cursor = ctx.getContentResolver().query(ReadItems.CONTENT_URI, READ_PROJECTION, READ_SELECTION, new String[]{id}, null);
        if (cursor.getCount() > 0) {
            ret = true;
            cursor.close();
        } else {
            cursor.close();
        }

        return ret;
    }

    /**
     * Rebuilds a NewsIn60 from every stored row, putting thumbnail into fullImage and media into
     * filepath. Counts start at zero because none are stored, and total and the times stay unset.
     */
    public static Newsin60Items fetchLikedItems(Context ctx) {
        Newsin60Items items = new Newsin60Items();
        List<NewsIn60> finalList = new ArrayList<NewsIn60>();

        Cursor cursor = ctx.getContentResolver().query(ReadItems.CONTENT_URI, LIKED_PROJECTION, null, null, null);

        while (cursor.moveToNext()) {
            NewsIn60 newsin60 = new NewsIn60();
            newsin60.id = cursor.getString(0);
            newsin60.title = cursor.getString(1);
            newsin60.fullImage = cursor.getString(2);
            newsin60.filepath = cursor.getString(3);
            newsin60.link = cursor.getString(4);
            newsin60.share = "0";
            newsin60.like = "0";
            newsin60.loopCount = 0;
            finalList.add(newsin60);

        }
        cursor.close();
        items.mNews60List = finalList;
        return items;
    }

    /**
     * Rows 12 and 40 build "12,40,", and the trailing comma is cut to give "12,40"; no rows give
     * an empty string.
     */
    public static String fetchLikedItemsIds(Context ctx) {
        StringBuilder sbToreturn = new StringBuilder();
        Cursor cursor = ctx.getContentResolver().query(ReadItems.CONTENT_URI, LIKED_PROJECTION, null, null, null);

        while (cursor.moveToNext()) {
            sbToreturn.append(cursor.getString(0));
            sbToreturn.append(',');
        }
        cursor.close();
        String ids = sbToreturn.toString();
        // drop the trailing separator, if any
        return ids.length() > 0 ? ids.substring(0, ids.length() - 1) : ids;
    }

    public static void CleanDB(Context ctx, int ageInDays) {
        // julianday returns fractional days, so with ageInDays 7 a row updated 7.5 days ago is
        // deleted and one 6.9 days ago stays. An updated value julianday cannot parse yields null,
        // and that row is kept.
        int affected = ctx.getContentResolver().delete(ReadItems.CONTENT_URI,  "julianday('now') - julianday(" + ReadItems.UPDATED + ") >= " + ageInDays + " ", new String[0]);

        LogUtils.LOGD(TAG, affected + " from ReadItems");


    }

}
