/*
 * Exposes the SDK's local database through an Android content provider. A shared static UriMatcher
 * turns each incoming URI into an integer code, and query, insert, update and delete switch on
 * that code to call the matching AnaDatabaseAccess method. onCreate must run first: it derives the
 * authority from the host package, fills the URI constants in AnaProviderContract from it,
 * registers the URI patterns and opens the database helper. Writes then notify content observers
 * on the touched URI or on related contract URIs. query attaches the request URI to each cursor it
 * returns, so those observers see later changes.
 */
package com.akamai.android.sdk.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

public class AnaContentProvider extends ContentProvider {
    /**
     * onCreate replaces this with a fresh instance once the context is attached, and requests are
     * served through that replacement.
     */
    private AnaDatabaseAccess dbHelper = new AnaDatabaseAccess(getContext());
    /**
     * Static, so all provider instances in the process share one matcher. It holds no patterns,
     * and so matches nothing, until initialize registers them.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static void initialize() {
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems", 10);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter", 30);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/filter/*", 30);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditems/*", 20);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feeditemcount", 130);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources", 40);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/filter/*", 60);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "contentsources/*", 50);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "consumptionstats", 70);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "downloadstats", 80);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "ratingstats", 90);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "ratingstats/*", 100);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedcategory", 110);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedcategory/*", 120);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "adconsumptionstats", 140);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedtags", 150);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedstream", 160);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "categorykeywords", 170);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedtopics", 180);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "searchwords", 190);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "httpstats", 200);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "sessionstats", 210);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "userevents", 220);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "eventlogs", 230);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "feedpolicy", 240);
        uriMatcher.addURI(AnaProviderContract.AUTHORITY, "segments",250);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Starts at 1, so every branch that does not capture a row count reports one deleted row.
        // Only the feedtags, categorykeywords and feedtopics branches replace it with the helper's
        // actual count.
        int count = 1;
        switch(uriMatcher.match(uri)) {
            case 10:
                dbHelper.deleteFeedItems(selection, selectionArgs);
                getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
                break;
            case 20:
                // An id delete happens only when no selection is given. With a selection, nothing
                // is deleted and no one is notified, yet the method still returns 1.
                if (TextUtils.isEmpty(selection))
                {
                    dbHelper.deleteFeedItemById(uri.getLastPathSegment());
                    getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDS, null);
                    // A single-item delete also notifies the deleted URI, which the collection
                    // delete of code 10 does not.
                    getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEED_DELETED, null);
                }
                break;
            case 40:
                dbHelper.deleteContentSources(selection, selectionArgs);
                break;
            case 70:
                dbHelper.clearConsumptionStats();
                break;
            case 80:
                dbHelper.clearDownloadStats();
                break;
            case 90:
                dbHelper.clearRatingStats();
                break;
            case 110:
            case 120:
                dbHelper.deleteFeedCategories(selection, selectionArgs);
                getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null);
                break;
            case 190:
                dbHelper.deleteSearchWords();
                break;
            case 200:
                dbHelper.deleteHttpStats(selection,selectionArgs);
                break;
            case 210:
                dbHelper.deleteSessionStats(selection,selectionArgs);
                break;
            case 140:
                dbHelper.clearAdsConsumptionStats();
                break;
            case 220:
                dbHelper.deleteUserEvents(selection,selectionArgs);
                break;
            case 230:
                dbHelper.deleteEventLog(selection,selectionArgs);
                break;
            case 240:
                dbHelper.deleteFeedPolicies();
                break;
            case 250:
                dbHelper.deleteSegments(selection,selectionArgs);
                break;
            case 150:
               count= dbHelper.deleteFeedTags(selection,selectionArgs);
                // Observers are notified only when the helper reports at least one removed row,
                // unlike the unconditional notifications in the branches above.
                if(count > 0) {
                    getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TAGS_URI, null);
                }
                break;
            case 170:
                count = dbHelper.deleteCategoryKeywords(selection,selectionArgs);
                if(count > 0) {
                    getContext().getContentResolver().notifyChange(AnaProviderContract.CATEGORY_KEYWORDS_URI, null);
                }
                break;
            case 180:
                count = dbHelper.deleteFeedTopics(selection,selectionArgs);
                if(count > 0) {
                    getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TOPICS_URI, null);
                }
                break;
            // Matched codes without a delete branch, such as 30, 50 or 130, also end here and
            // raise the same exception as unknown paths.
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {

        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null for every branch that does not assign it. Callers therefore get null for
        // successful inserts into tables such as the stats tables, for example, as well as for
        // failures.
        Uri rowsInserted = null;
        // This switch has no default branch, so an unmatched URI returns null instead of throwing,
        // unlike delete, query and update.
        switch(uriMatcher.match(uri)) {
            case 10:
            // Inserting through an item path behaves like inserting into the collection: the id
            // segment is ignored and the helper's returned URI is passed back.
            case 20:
                rowsInserted = dbHelper.insertFeedItem(values);
                break;
            case 40:
                boolean isInserted = dbHelper.insertContentSource(values);
                // Both the notification and the returned URI depend on the helper's boolean
                // result; a failed insert returns null and notifies no one.
                if (isInserted) {
                    getContext().getContentResolver().notifyChange(uri, null);
                    // A successful insert returns the requested uri
                    rowsInserted = uri;
                }
                break;
            case 70:
                dbHelper.insertConsumptionStats(values);
                break;
            case 80:
                dbHelper.insertDownloadStats(values);
                break;
            case 90:
                dbHelper.replaceRatingStats(values);
                break;
            case 110:
            case 120:
                rowsInserted = dbHelper.insertFeedCategory(values);
                // The category URI is notified whatever the helper returns, even null.
                getContext().getContentResolver().notifyChange(AnaProviderContract.CONTENT_URI_FEEDCATEGORY, null);
                break;
            case 190:
                dbHelper.insertSearchWord(values);
                break;
            case 200:
                dbHelper.insertHttpStats(values);
                break;
            case 210:
                dbHelper.insertSessionStats(values);
                break;
            case 140:
                dbHelper.insertAdsConsumptionStats(values);
                break;
            case 220:
                dbHelper.insertUserEvents(values);
                break;
            case 230:
                dbHelper.insertEventLog(values);
                break;
            case 240:
                dbHelper.replaceFeedPolicy(values);
                break;
            case 250:
                dbHelper.replaceSegment(values);
                break;
            case 150:
                dbHelper.insertFeedTag(values);
                break;
            case 160:
                dbHelper.insertFeedStream(values);
                break;
            case 170:
                dbHelper.insertCategoryKeyword(values);
                break;
            case 180:
                rowsInserted = dbHelper.insertFeedTopic(values);
                // Unlike categories, feedtopics notifies only when the helper returned a URI.
                if( rowsInserted != null)
                    getContext().getContentResolver().notifyChange(AnaProviderContract.FEED_TOPICS_URI, null);
                break;

        }
        return rowsInserted;
    }

    @Override
    public boolean onCreate() {
        // Deriving the authority from the host package keeps it distinct per app; for example,
        // package com.example.app gives com.example.app.AnaContentProvider.
        AnaProviderContract.AUTHORITY = getContext().getPackageName() + ".AnaContentProvider";
        AnaProviderContract.AUTHORITY_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY);
        AnaProviderContract.CONTENT_URI_FEEDS = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feeditems");
        // The saved and deleted URIs end with a slash because update appends a value and an
        // optional id directly after saved. Neither path has a matcher entry, so they serve only
        // as notification targets.
        AnaProviderContract.CONTENT_URI_FEED_SAVED = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/saved/");
        AnaProviderContract.CONTENT_URI_FEED_DELETED = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/deleted/");
        AnaProviderContract.CONTENT_URI_FEEDS_FILTER = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feeditems/filter/");
        AnaProviderContract.CONTENT_URI_FEEDS_COUNT = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feeditemcount");
        AnaProviderContract.CONTENT_URI_SOURCES = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/contentsources");
        AnaProviderContract.CONTENT_URI_FEEDCATEGORY = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feedcategory");
        AnaProviderContract.CONSUMPTION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/consumptionstats");
        AnaProviderContract.DOWNLOAD_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/downloadstats");
        AnaProviderContract.RATING_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/ratingstats");
        AnaProviderContract.ADS_CONSUMPTION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/adconsumptionstats");
        AnaProviderContract.FEED_TAGS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feedtags");
        AnaProviderContract.FEED_STREAM_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feedstream");
        AnaProviderContract.CATEGORY_KEYWORDS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/categorykeywords");
        AnaProviderContract.FEED_TOPICS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/feedtopics");
        AnaProviderContract.SEARCH_WORDS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/searchwords");
        AnaProviderContract.HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/httpstats");
        AnaProviderContract.ACTIVITY_SESSION_STATS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/sessionstats");
        AnaProviderContract.USER_EVENTS_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/userevents");
        AnaProviderContract.EVENT_LOG_URI = Uri.parse("content://" + AnaProviderContract.AUTHORITY + "/eventlogs");
        AnaProviderContract.CONTENT_URI_FEED_POLICY = Uri.parse("content://"+AnaProviderContract.AUTHORITY + "/feedpolicy");
        AnaProviderContract.CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://"+AnaProviderContract.AUTHORITY + "/segments");
        // Must follow the AUTHORITY assignment above, since every pattern is registered under that
        // value.
        initialize();
        // Replaces the instance built during field initialisation with one built from the
        // now-attached context, then opens it before any request is served.
        dbHelper = new AnaDatabaseAccess(getContext());
        dbHelper.open();
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        // Unlike insert, an unmatched URI here throws IllegalArgumentException.
        switch(uriMatcher.match(uri)) {
            case 10:
                cursor = dbHelper.queryFeedItems(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 20:
                // Same rule as delete: the id lookup runs only with an empty selection; otherwise
                // the cursor stays null.
                if (TextUtils.isEmpty(selection)) {
                    cursor = dbHelper.queryFeedItemById(uri.getLastPathSegment());
                }
                break;
            case 30:
                // Filter paths pass only the URI and the selection; projection, selectionArgs and
                // sortOrder are dropped, so any filter term must travel in the URI or the
                // selection.
                cursor = dbHelper.searchFeedItems(uri, selection);
                break;
            case 60:
                cursor = dbHelper.queryContentSources(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 40:
                cursor = dbHelper.queryContentSources(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 50:
                cursor = dbHelper.queryContentSourceById(uri.getLastPathSegment());
                break;
            case 70:
                cursor = dbHelper.queryConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 80:
                cursor = dbHelper.queryDownloadStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 90:
            case 100:
                cursor = dbHelper.queryRatingStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 110:
                cursor = dbHelper.queryFeedCategories(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 120:
                cursor = dbHelper.queryFeedCategoryById(uri.getLastPathSegment());
                break;
            case 140:
                cursor = dbHelper.queryAdsConsumptionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 130:
                // The feed item count is returned as a Cursor like any other query, built by the
                // helper from the same arguments.
                cursor = dbHelper.countFeedItems(uri, projection, selection, selectionArgs, sortOrder);
                break;
                 case 190:
                cursor = dbHelper.querySearchWords();
                break;
            case 200:
                cursor = dbHelper.queryHttpStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 210:
                cursor = dbHelper.querySessionStats(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 220:
                cursor = dbHelper.queryUserEvents(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 230:
                cursor = dbHelper.queryEventLog(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 240:
                cursor = dbHelper.queryFeedPolicies(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 250:
                cursor = dbHelper.querySegments(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 150:
                cursor = dbHelper.queryFeedTags(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case  160:
                cursor = dbHelper.queryFeedStreams(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 170:
                cursor =  dbHelper.queryCategoryKeywords(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 180:
                cursor = dbHelper.queryFeedTopics(uri, projection, selection, selectionArgs, sortOrder);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Null cursors, from code 20 with a selection or from a helper returning null, are passed
        // back without registering for notifications.
        if (cursor != null) {
            // Watching the request URI means a later notifyChange on that URI, as insert, update
            // and delete issue, tells the holder of this cursor to reload.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Each matched branch assigns count and the others throw, so it is always set before the
        // notifications below.
        int count;
        String id = null;

        switch(uriMatcher.match(uri)) {
            case 10:
                count = dbHelper.updateFeedItem(values, selection, selectionArgs);
                break;
            case 20:
                // For item paths the trailing segment is the id, kept for the saved notification
                // at the end of the method.
                id = uri.getLastPathSegment();
                count = dbHelper.updateFeedItemById(id, values, selection, selectionArgs);
                break;
            case 50:
                id = uri.getLastPathSegment();
                count = dbHelper.updateContentSourceById(id, values, selection, selectionArgs);
                break;
            case 120:
                id = uri.getLastPathSegment();
                count = dbHelper.updateFeedCategoryById(id, values, selection, selectionArgs);
                break;
            case 180:
                count = dbHelper.updateFeedTopics(values, selection, selectionArgs);
                break;
            case 250:
                count = dbHelper.updateSegments(values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifications go out after any matched update, even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);

        // The filtered feed list with resourceready=true is notified after every update, whichever
        // table changed, so lists built on that query refresh too.
        Uri.Builder uriBuilder = AnaProviderContract.CONTENT_URI_FEEDS_FILTER.buildUpon();
        uriBuilder.appendQueryParameter("resourceready", Boolean.toString(true));
        Uri linkUri = uriBuilder.build();
        getContext().getContentResolver().notifyChange(linkUri, null);

        //Also notify saved ones
        if((count == 1) && values != null && values.containsKey("saved")) {
            // Fires only for a single-row change whose values include saved. For example,
            // saved=true on feeditems/42 notifies .../saved/true/42, while a code 10 update with
            // no id notifies .../saved/true. The value is added by string concatenation, so an
            // Integer 1 yields saved/1.
            getContext().getContentResolver().notifyChange(Uri.parse(AnaProviderContract.CONTENT_URI_FEED_SAVED.toString() + values.get("saved") + (id != null ? "/" + id : "")), null);
        }
        return count;
    }
}
