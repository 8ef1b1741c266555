/*
 * Serves the liked-video rows of the ReadItems table through a content provider, with the database
 * helper made in onCreate. Query and delete build their WHERE clause with SelectionBuilder from
 * the caller's selection and arguments, not from the URI's path. Insert and delete notify
 * observers of the given URI, so cursors returned by query, which watch that URI, reload. Updates
 * are refused.
 */
package com.belratro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.belratro.provider.BelratroContract.ReadItems;
import com.belratro.util.provider.SelectionBuilder;

/**
 * Provider of content://com.belratro/ReadItems, the liked videos, over {@link BelratroDatabase}.
 */
public class BelratroProvider extends ContentProvider {

    private BelratroDatabase mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new BelratroDatabase(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // A path with more than one segment, as ReadItems/5, is one row; the bare ReadItems path
        // is the list.
        return uri.getPathSegments().size() > 1 ? ReadItems.CONTENT_ITEM_TYPE : ReadItems.CONTENT_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = new SelectionBuilder().table(BelratroDatabase.Tables.READ_ITEMS).where(selection, selectionArgs)
                .query(mOpenHelper.getReadableDatabase(), projection, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // insertOrThrow raises an SQLException when the insert fails, so no change is then
        // notified and no URI is returned.
        long rowId = db.insertOrThrow(BelratroDatabase.Tables.READ_ITEMS, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        // The row id is appended to CONTENT_URI, not to the uri passed in.
        return ContentUris.withAppendedId(ReadItems.CONTENT_URI, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = new SelectionBuilder().table(BelratroDatabase.Tables.READ_ITEMS).where(selection, selectionArgs)
                .delete(mOpenHelper.getWritableDatabase());
        // Observers are told even when the delete matched no rows and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("ReadItems rows are inserted or deleted, never updated");
    }
}
