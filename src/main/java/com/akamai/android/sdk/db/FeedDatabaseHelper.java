/*
 * Creates and migrates the local SQLite file feed.db at schema version 42. It holds feed items and
 * their streams, categories, tags, policies, segments, and several usage and HTTP statistics
 * tables. The platform open helper calls onCreate when the file does not exist, which builds the
 * whole current schema in one pass. It calls onUpgrade when the stored version is lower, and
 * onUpgrade then calls every versioned step in ascending order. Each step is guarded by the old
 * version number, so a database runs only the steps newer than itself, and most steps log and
 * swallow SQL errors so the chain keeps going.
 */
package com.akamai.android.sdk.db;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import com.akamai.android.sdk.VocScope;

/**
 * Owns the schema of feed.db. A new table or column has to be written both into onCreate and into
 * a new guarded upgrade step, with the version in both constructors raised. Otherwise fresh
 * installs and upgraded installs end up with different schemas.
 */
class FeedDatabaseHelper extends SQLiteOpenHelper {

    /**
     * Used only for the warning at the start of an upgrade; the per-step failure logs use TAG
     * instead.
     */
    private static final String LOG_TAG = FeedDatabaseHelper.class.getName();
    private static final String TAG = "AnaDatabaseSchema";
    private Context context;

    /**
     * Opens feed.db with the default cursor factory. The version 42 passed here is compared with
     * the stored version to decide whether onCreate, onUpgrade or neither runs on first open.
     */
    public FeedDatabaseHelper(Context context_) {
        super(context_, "feed.db", null, 42);

        context = context_;
    }

    /**
     * Same as the other constructor but with a handler for database corruption. The overload
     * taking a DatabaseErrorHandler only exists from API 11, and the annotation merely silences
     * the lint check, so callers on older platforms must use the single-argument constructor.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public FeedDatabaseHelper(Context context_, DatabaseErrorHandler errorHandler) {
        super(context_, "feed.db", null, 42, errorHandler);
        context = context_;
    }

    @Override
    public void onCreate(SQLiteDatabase db_) {
        // SQLite foreign-key enforcement is a per-connection setting that is off by default. It is
        // switched on here before the tables carrying ON DELETE CASCADE clauses are created.
        String PRAGMA_FOREIGN_KEYS = "PRAGMA foreign_keys=ON";
        db_.execSQL(PRAGMA_FOREIGN_KEYS);

        // The column list of feeditem is the final shape that the upgrade steps build toward on
        // older files. The url column is unique, so inserting two items with the same url fails
        // with a constraint error.
        db_.execSQL("create table feeditem(_id text not null primary key, provider text not null, title text not null, summary text not null, thumbfile text not null, url text not null unique, videofile text not null, feedtype text not null, size integer, timestamp integer, resourceready integer, duration integer, preference integer, viewbookmark integer, viewcount integer, expirydate integer, categories text, saved integer, priority integer, hidden integer, shareurl text not null,creationtimestamp integer,adserver text, tags text, preferredstream integer default -1, source integer default -1, status integer default 0,metadata text,keyserver text,drmstatus integer default 0,parentid text default '', scope text, childid text default '', responseheaders text, policyid text, refreshtimestamp integer, maxage integer, persisttoexpiration integer default 0,billingheaders text default '', paused integer default 0, contentId text default '');");
        // The composite key lets one policy id hold one row per policy type.
        db_.execSQL("create table feedpolicy(policyid text not null, policytype text not null, displaywhenoffline integer, mincontentexpiry integer default 0, PRIMARY KEY (policyid, policytype));");
        db_.execSQL("create table contentsource(_id text not null primary key, name text not null, url text, subscribed integer, thumbfile text not null, signinrequired text, urlAuthRequired integer, description text, language text );");
        // AUTOINCREMENT keeps ids of deleted rows from being handed out again, so ids only grow.
        db_.execSQL("create table consumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, durationstart integer, durationend integer, whenwatched integer, firsttime integer, status integer default 0);");
        db_.execSQL("create table downloadstats(_id text not null primary key, downloadtime integer, downloadsize integer, downloadduration real, prioritized integer, downloadtype text );");
        db_.execSQL("create table ratingstats(_id text not null primary key, userrating integer, evictioninfo integer );");
        db_.execSQL("create table feedcategory(_id text not null primary key, displayname text, subscribed integer, icon text, displayorder integer default 100 );");

        //<Ad>
        db_.execSQL("create table adsconsumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, url text not null, duration integer, whenwatched integer, durationend integer, urlclicked text not null );");
        //</Ad>

        db_.execSQL("create table feedtag(_id text not null primary key, score integer,type integer );");
        // Streams are keyed by (feedid, priority), so one item cannot have two streams at the same
        // priority. Deleting a feeditem row removes its streams only while foreign keys are
        // enforced on that connection.
        db_.execSQL("create table feedstream(feedid text not null, feedtype text not null, url text not null, size integer, preferredstream integer default -1, priority integer, quality integer default 5, PRIMARY KEY (feedid,priority),FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);");
        // Keywords are unique per category, and deleting a feedcategory row cascades to its
        // keywords under the same foreign-key condition.
        db_.execSQL("create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);");
        db_.execSQL("create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);");
        // The timestamp is an INTEGER PRIMARY KEY and so aliases the rowid. Two search words
        // stored with the same timestamp collide.
        db_.execSQL("create table searchwords(searchword text, timestamp integer primary key);");
        db_.execSQL("create table httpstats(_id integer primary key AUTOINCREMENT,feedid text,url text not null,downloadtype text not null,timestamp integer not null, duration integer not null, ttfb integer, batterylevel integer, ischarging text, connectiontype text, location text, signalstrength integer, respcode integer, requestheadersize integer, responseheadersize integer, mptype integer default -1, mpwinner integer default -1, mpmethod integer default -1, contentlength integer, mimetype text );");
        db_.execSQL("create table sessionstats(_id integer primary key AUTOINCREMENT,timestamp integer not null, duration integer not null, name text not null );");
        db_.execSQL("create table userevents(_id integer primary key AUTOINCREMENT,name text not null, starttime integer not null, stoptime integer not null );");
        db_.execSQL("create table eventlog(_id integer primary key AUTOINCREMENT,name text not null, timestamp integer not null );");
        // The segment table has no declared key, but both the long and the short name columns are
        // unique, so a repeated name in either column is rejected.
        db_.execSQL("create table segment(sgmntlname text not null unique, sgmntsname text not null unique, timestamp integer default 0, httpts text default '', subscribed integer default 0);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db_, int oldVersion_, int newVersion_) {

        Log.w(LOG_TAG, "Upgrading database from version " + oldVersion_
                + " to " + newVersion_);

        // Each step below checks oldVersion itself and does nothing when the file is already at or
        // past its version. The calls must stay in ascending order, because later steps alter
        // tables created by earlier ones.
        if (newVersion_ > oldVersion_) {

            // Worked example: a file at version 35 skips steps 12 through 35 and runs 36 through
            // 42. Its feedstream gains quality, httpstats gains the mp columns, and feeditem gains
            // billingheaders, paused and contentId, in that order.
            upgradeToDbVersion12(db_, oldVersion_);
            upgradeToDbVersion13(db_, oldVersion_);
            upgradeToDbVersion14(db_, oldVersion_);
            upgradeToDbVersion15(db_, oldVersion_);
            upgradeToDbVersion16(db_, oldVersion_);
            upgradeToDbVersion17(db_, oldVersion_);
            upgradeToDbVersion30(db_, oldVersion_);
            upgradeToDbVersion31(db_, oldVersion_);
            upgradeToDbVersion32(db_, oldVersion_);
            upgradeToDbVersion33(db_, oldVersion_);
            upgradeToDbVersion34(db_, oldVersion_);
            upgradeToDbVersion35(db_, oldVersion_);
            upgradeToDbVersion36(db_, oldVersion_);
            upgradeToDbVersion37(db_, oldVersion_);
            upgradeToDbVersion38(db_, oldVersion_);
            upgradeToDbVersion39(db_, oldVersion_);
            upgradeToDbVersion40(db_, oldVersion_);
            upgradeToDbVersion41(db_, oldVersion_);
            upgradeToDbVersion42(db_, oldVersion_);
        } else {
            // When the new version is not above the old one, every table is dropped and rebuilt
            // empty, so all stored rows are lost.
            db_.execSQL("DROP TABLE IF EXISTS feedcategory");
            db_.execSQL("DROP TABLE IF EXISTS feeditem");
            db_.execSQL("DROP TABLE IF EXISTS feedpolicy");
            db_.execSQL("DROP TABLE IF EXISTS contentsource");
            db_.execSQL("DROP TABLE IF EXISTS consumptionstats");
            db_.execSQL("DROP TABLE IF EXISTS downloadstats");
            db_.execSQL("DROP TABLE IF EXISTS ratingstats");
            db_.execSQL("DROP TABLE IF EXISTS adsconsumptionstats");
            db_.execSQL("DROP TABLE IF EXISTS feedtag");
            db_.execSQL("DROP TABLE IF EXISTS feedstream");
            db_.execSQL("DROP TABLE IF EXISTS categorykeywords");
            db_.execSQL("DROP TABLE IF EXISTS feedtopics");
            db_.execSQL("DROP TABLE IF EXISTS searchwords");
            db_.execSQL("DROP TABLE IF EXISTS httpstats");
            db_.execSQL("DROP TABLE IF EXISTS sessionstats");
            db_.execSQL("DROP TABLE IF EXISTS userevents");
            db_.execSQL("DROP TABLE IF EXISTS eventlog");
            db_.execSQL("DROP TABLE IF EXISTS segment");

            onCreate(db_);
        }
    }

    /**
     * Unlike most steps, this step has no catch. An SQL error here leaves onUpgrade, and the open
     * helper's enclosing transaction then rolls back the entire upgrade.
     */
    private void upgradeToDbVersion12(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 12) {
            String DATABASE_CREATE_ADSCONSUMPTIONSTATS2 =
                    "create table adsconsumptionstats(_id integer primary key AUTOINCREMENT,itemid text not null, url text not null, duration integer, whenwatched integer, durationend integer, urlclicked text not null );";

            db.execSQL(DATABASE_CREATE_ADSCONSUMPTIONSTATS2);

            // Existing feed items get an empty string rather than null for adserver.
            db.execSQL("ALTER TABLE feeditem ADD COLUMN adserver TEXT DEFAULT ''");
        }
    }

    private void upgradeToDbVersion13(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 13) {
            // All statements share one try block. If the ALTER fails, the feedtag table and its
            // data copy are skipped as well.
            try {
                String FeedTagTable = "tags";

                db.execSQL(
                        "ALTER TABLE feeditem ADD COLUMN " + FeedTagTable + " TEXT DEFAULT ''");

                db.execSQL("create table feedtag(_id text not null primary key, score integer,type integer );");
                //Upgrade Existing Category to FeedTag(1)
                String sql_TAG =
                        "insert into feedtag ( _id,score,type )  select feedcategory.displayname , 100 , 1 from feedcategory ";
                // Each category's display name becomes a tag with score 100 and type 1. Two
                // categories with the same display name would break feedtag's primary key and
                // abort the rest of this block.
                db.execSQL(sql_TAG);

                // Only the tag whose id is exactly Saved is retyped to 2; all other copied
                // categories stay at type 1.
                db.execSQL("update feedtag set type=2 where _id='Saved'");

            } catch (SQLException ex) {
                // The failure is only logged, so onUpgrade continues with the next version step.
                Log.e(TAG, "toDbVersion13", ex);
            }
        }
    }

    private void upgradeToDbVersion14(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 14) {
            try {
                // The column has no default, so existing consumption rows get null for firsttime.
                db.execSQL("ALTER TABLE consumptionstats ADD COLUMN firsttime INTEGER ");
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion14", ex);
            }
        }
    }

    /**
     * This step also has no catch, so a failure here rolls back the whole upgrade in the same way
     * as step 12.
     */
    private void upgradeToDbVersion15(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 15) {
            String sql_DATABASE_CREATE_FEED_STREAM =
                    "create table feedstream(feedid text not null, feedtype text not null, url text not null, size integer, preferredstream integer default -1, priority integer, quality integer default 5, PRIMARY KEY (feedid,priority),FOREIGN KEY(feedid) REFERENCES feeditem(_id) ON DELETE CASCADE);";
            db.execSQL(sql_DATABASE_CREATE_FEED_STREAM);

            //insert from feeds
            String sql_FILL =
                    "INSERT INTO feedstream ( feedid,feedtype,url,size,preferredstream,priority )  SELECT _id, 'mp4', url, size, -1, 1 FROM feeditem";
            // Each existing item gets exactly one stream row built from its own url and size. For
            // example, item a yields (a, mp4, its url, its size, -1, 1), and quality takes the
            // column default 5. The literal -1 is used because feeditem has no preferredstream
            // column until the next statement adds it.
            db.execSQL(sql_FILL);

            //add preferred stream type column
            db.execSQL("ALTER TABLE feeditem ADD COLUMN preferredstream INTEGER DEFAULT -1");

            // Migrated items get source 1, while rows inserted into a table built by onCreate
            // default to -1 unless a value is given.
            db.execSQL("ALTER TABLE feeditem ADD COLUMN source INTEGER DEFAULT 1");
        }
    }

    private void upgradeToDbVersion16(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 16) {
            // If creating feedtopics fails, the categorykeywords table is skipped with it, since
            // both statements sit in one try block.
            try {
                String sql_DATABASE_CREATE_TOPICS_TABLE =
                        "create table feedtopics(_id text not null primary key, subscribed integer DEFAULT 0);";

                db.execSQL(sql_DATABASE_CREATE_TOPICS_TABLE);

                String sql_DATABASE_CREATE_CATEGORY_KEYWORDS_TABLE =
                        "create table categorykeywords(categoryid text not null, keyword text not null, PRIMARY KEY (categoryid,keyword),FOREIGN KEY(categoryid) REFERENCES feedcategory(_id) ON DELETE CASCADE);";
                db.execSQL(sql_DATABASE_CREATE_CATEGORY_KEYWORDS_TABLE);
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion16", ex);
            }
        }
    }

    private void upgradeToDbVersion17(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 17) {
            try {
                String FeedTagTable = "status";

                db.execSQL(
                        "ALTER TABLE feeditem ADD COLUMN " + FeedTagTable + " INTEGER DEFAULT 0");

                String FeedMetaDataTable = "metadata";

                // metadata has no default, so existing items hold null there.
                db.execSQL(
                        "ALTER TABLE feeditem ADD COLUMN " + FeedMetaDataTable + " TEXT ");
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion17", ex);
            }
        }
    }

    /**
     * Version numbers jump from 17 to 30. The guards only compare with less-than, so a file at any
     * version in that gap runs this step and every later one.
     */
    private void upgradeToDbVersion30(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 30) {
            try {
                db.execSQL("ALTER TABLE contentsource ADD COLUMN description TEXT ");

                db.execSQL("ALTER TABLE contentsource ADD COLUMN language TEXT ");
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion30", ex);
            }
        }
    }

    private void upgradeToDbVersion31(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 31) {
            try {
                String sql_DATABASE_CREATE_SEARCH_WORDS_TABLE =
                        "create table searchwords(searchword text, timestamp integer primary key);";
                db.execSQL(sql_DATABASE_CREATE_SEARCH_WORDS_TABLE);
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion31", ex);
            }
        }
    }

    private void upgradeToDbVersion32(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 32) {
            try {
                // keyserver stays null for existing items, while drmstatus is filled with 0.
                db.execSQL("ALTER TABLE feeditem ADD COLUMN keyserver TEXT");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN drmstatus INTEGER DEFAULT 0");
            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion32", ex);
            }
        }
    }

    private void upgradeToDbVersion33(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 33) {
            try {
                db.execSQL("ALTER TABLE feeditem ADD COLUMN parentid TEXT DEFAULT ''");

                // The default is the name of the VIDEO constant spliced directly into the
                // statement text. Renaming that constant changes the default given to existing
                // rows and to later inserts that omit scope.
                db.execSQL("ALTER TABLE feeditem ADD COLUMN scope TEXT DEFAULT " +
                        VocScope.VIDEO.name());

                db.execSQL("ALTER TABLE feeditem ADD COLUMN childid TEXT DEFAULT ''");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN responseheaders TEXT");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN policyid TEXT");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN refreshtimestamp INTEGER");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN maxage INTEGER");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion33", ex);
            }
        }
    }

    private void upgradeToDbVersion34(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 34) {
            try {
                String sql_DATABASE_CREATE_HTTPSTATS_TABLE =
                        "create table httpstats(_id integer primary key AUTOINCREMENT,feedid text,url text not null,downloadtype text not null,timestamp integer not null, duration integer not null, ttfb integer, batterylevel integer, ischarging text, connectiontype text, location text, signalstrength integer, respcode integer, requestheadersize integer, responseheadersize integer, mptype integer default -1, mpwinner integer default -1, mpmethod integer default -1, contentlength integer, mimetype text );";
                db.execSQL(sql_DATABASE_CREATE_HTTPSTATS_TABLE);

                String sql_DATABASE_CREATE_SESSIONSTATS_TABLE =
                        "create table sessionstats(_id integer primary key AUTOINCREMENT,timestamp integer not null, duration integer not null, name text not null );";
                db.execSQL(sql_DATABASE_CREATE_SESSIONSTATS_TABLE);

                String sql_DATABASE_CREATE_USEREVENTS_TABLE =
                        "create table userevents(_id integer primary key AUTOINCREMENT,name text not null, starttime integer not null, stoptime integer not null );";
                db.execSQL(sql_DATABASE_CREATE_USEREVENTS_TABLE);

                String sql_DATABASE_CREATE_EVENTLOG_TABLE =
                        "create table eventlog(_id integer primary key AUTOINCREMENT,name text not null, timestamp integer not null );";
                db.execSQL(sql_DATABASE_CREATE_EVENTLOG_TABLE);

                String sql_DATABASE_CREATE_FEEDPOLICY_TABLE =
                        "create table feedpolicy(policyid text not null, policytype text not null, displaywhenoffline integer, mincontentexpiry integer default 0, PRIMARY KEY (policyid, policytype));";
                // feedpolicy is created last in this block, so a failure in any earlier create
                // also leaves it missing.
                db.execSQL(sql_DATABASE_CREATE_FEEDPOLICY_TABLE);
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion34", ex);
            }
        }
    }

    private void upgradeToDbVersion35(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 35) {
            try {

                // Existing categories get display order 100, the same value onCreate uses as the
                // default.
                db.execSQL("ALTER TABLE feedcategory ADD COLUMN displayorder INTEGER DEFAULT 100");

                db.execSQL("ALTER TABLE feeditem ADD COLUMN persisttoexpiration INTEGER DEFAULT 0");

            } catch (SQLException ex) {
                Log.e(TAG, "toDbVersion35", ex);
            }
        }
    }

    private void upgradeToDbVersion36(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 36) {
            try {
                // For files older than 15, the feedstream built by step 15 already has quality.
                // This ALTER then fails with a duplicate-column error that the catch logs, and the
                // column is present either way.
                db.execSQL("ALTER TABLE feedstream ADD COLUMN quality INTEGER DEFAULT 5");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion36", ex);
            }
        }
    }

    private void upgradeToDbVersion37(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 37) {
            try {
                // For files older than 34, httpstats was just created with all three columns. The
                // first ALTER fails, the remaining two are skipped, and the catch logs it.
                db.execSQL("ALTER TABLE httpstats ADD COLUMN mptype INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE httpstats ADD COLUMN mpmethod INTEGER DEFAULT -1");
                db.execSQL("ALTER TABLE httpstats ADD COLUMN mpwinner INTEGER DEFAULT -1");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion37", ex);
            }
        }
    }

    private void upgradeToDbVersion38(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 38) {
            try {
                // Existing items get an empty string for billingheaders, matching the onCreate
                // default.
                db.execSQL("ALTER TABLE feeditem ADD COLUMN billingheaders TEXT DEFAULT ''");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion38", ex);
            }
        }
    }

    private void upgradeToDbVersion39(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 39) {
            try {
                // For files older than 14, consumptionstats predates this column, so the ALTER
                // adds it with status 0 on every existing row.
                db.execSQL("ALTER TABLE consumptionstats ADD COLUMN status INTEGER DEFAULT 0");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion39", ex);
            }
        }
    }

    private void upgradeToDbVersion40(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 40) {
            try {
                // Creates the segment table with the same definition onCreate uses, so upgraded
                // and fresh files match.
                db.execSQL("create table segment(sgmntlname text not null unique, sgmntsname text not null unique, timestamp integer default 0, httpts text default '', subscribed integer default 0);");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion40", ex);
            }
        }
    }

    private void upgradeToDbVersion41(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 41) {
            try {
                // Existing items start unpaused, with 0.
                db.execSQL("ALTER TABLE feeditem ADD COLUMN paused INTEGER DEFAULT 0");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion41", ex);
            }
        }
    }

    private void upgradeToDbVersion42(SQLiteDatabase db, int oldVersion) {
        if (oldVersion < 42) {
            try {
                // The column is named contentId with mixed case. SQLite column names are
                // case-insensitive, so queries using another case still match it.
                db.execSQL("ALTER TABLE feeditem ADD COLUMN contentId TEXT DEFAULT ''");
            } catch (Exception ex) {
                Log.e(TAG, "toDbVersion42", ex);
            }
        }
    }

}
