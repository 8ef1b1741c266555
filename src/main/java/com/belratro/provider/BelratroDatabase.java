/*
 * Opens the SQLite file that holds the ReadItems table, creating the table and an id index when
 * the file is new. Upgrades rerun the same IF NOT EXISTS statements, so an existing table keeps
 * its rows and columns. Downgrades only log.
 */
package com.belratro.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.crashlytics.android.Crashlytics;
import com.belratro.provider.BelratroContract.ReadItemColumns;
import com.belratro.provider.BelratroContract.SyncColumns;
import com.belratro.util.LogUtils;

/**
 * Helper for managing {@link android.database.sqlite.SQLiteDatabase} that stores read items.
 */
public class BelratroDatabase extends SQLiteOpenHelper {
    private static final String TAG = LogUtils.makeLogTag(BelratroDatabase.class);

    private static final String TYPE_TEXT = " TEXT";
    private static final String TYPE_DATETIME = " DATETIME";
    private static final String TYPE_INTEGER = " INTEGER";
    private static final String COMMA_SEP = ",";

    private final Context mContext;


    public static final String DATABASE_NAME = "com.vixtyndtvnews.db";

    /**
     * Raising this runs onUpgrade on the next open; lowering it runs onDowngrade.
     */
    private static final int CUR_DATABASE_VERSION = 59;


    public static final Object[] dbLock = new Object[0];

    interface Tables {

        String READ_ITEMS = "ReadItems";

    }

    public BelratroDatabase(Context context) {
        super(context, DATABASE_NAME, null, CUR_DATABASE_VERSION);
        mContext = context;
    }


    public static void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // The UNIQUE constraint on id with ON CONFLICT REPLACE makes an insert with an existing id
        // overwrite that row instead of failing.
        String CREATE_READITEMS_TABLE = "CREATE TABLE IF NOT EXISTS " + Tables.READ_ITEMS + "(" +
                ReadItemColumns.READ_ITEM_ID + TYPE_INTEGER + COMMA_SEP + ReadItemColumns.READ_ITEM_TITLE + TYPE_INTEGER + COMMA_SEP +
                ReadItemColumns.READ_ITEM_THUMBNAIL + TYPE_TEXT + COMMA_SEP + ReadItemColumns.READ_ITEM_MEDIA + TYPE_TEXT + COMMA_SEP + ReadItemColumns.READ_ITEM_LINK + TYPE_TEXT + COMMA_SEP +
                SyncColumns.UPDATED + TYPE_DATETIME + COMMA_SEP +
                "UNIQUE (" + ReadItemColumns.READ_ITEM_ID + ") ON CONFLICT REPLACE)";
        db.execSQL(CREATE_READITEMS_TABLE);
        // Creates idx_id_ReadItems on id; IF NOT EXISTS lets onUpgrade run this again without
        // error.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_id" + '_' + Tables.READ_ITEMS + " ON " + Tables.READ_ITEMS + " (" + ReadItemColumns.READ_ITEM_ID + ")");


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.LOGD(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);


        // Only creates what is absent; an existing table is neither altered nor dropped.
        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // This override replaces SQLiteOpenHelper's default downgrade, which throws, with logging
        // alone.
        LogUtils.LOGD(TAG, "onDowngrade() from " + oldVersion + " to " + newVersion);
        Crashlytics.log("onDowngrade() from " + oldVersion + " to " + newVersion);
    }
}
