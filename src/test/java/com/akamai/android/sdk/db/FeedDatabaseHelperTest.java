/*
 * Checks that opening the feed database through FeedDatabaseHelper leaves the tables feeditem,
 * feedcategory, feedpolicy and segment in place, by listing every table name in SQLite's
 * sqlite_master schema table.
 */
package com.akamai.android.sdk.db;

import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FeedDatabaseHelperTest {

    @Test
    public void createsTheFeedTables() {
        // Opening the writable database is the step that must create the schema; the query below
        // only reads it back.
        SQLiteDatabase db = new FeedDatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null)) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        // containsAll allows extra tables, such as SQLite's own. The set's text is the failure
        // message, so a failure shows the tables that were found.
        assertTrue(tables.toString(), tables.containsAll(Set.of("feeditem", "feedcategory", "feedpolicy", "segment")));
    }
}
