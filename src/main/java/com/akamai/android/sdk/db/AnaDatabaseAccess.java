/*
 * Wraps one writable SQLite database holding feed items, content sources, categories, tags,
 * topics, policies, segments and several statistics and event tables, and gives each table its own
 * insert, query, update and delete methods. A caller builds the object, calls open() before
 * anything else, and calls close() when done; every method works through the shared database
 * field, which open() sets. Queries return Cursors over fixed column lists held in the String[]
 * fields. Feed-item inserts, id updates and full clears also tell VocAccelerator about the change.
 * Most writes catch and log SQLExceptions and report failure through a null Uri, false or 0.
 */
package com.akamai.android.sdk.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DefaultDatabaseErrorHandler;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Database Access Facility
 */
class AnaDatabaseAccess {

	/**
	 * Handle set by open(); it is null until then, so calling any query or write method before
	 * open() fails with a NullPointerException.
	 */
	private SQLiteDatabase				database;

	/**
	 * Built once in the constructor and kept for the object's life; open() and close() both go
	 * through it, so reopening after close() reuses this same helper.
	 */
	private FeedDatabaseHelper			dbHelper;

	/**
	 * Default projection for feed-item reads: searchFeedItems and queryFeedItemById always return
	 * these columns, and queryFeedItems falls back to them when the caller passes no projection.
	 */
	private String[]					feedItemColumns				= { "_id", "provider", "title", "summary", "thumbfile",
										"url", "videofile", "feedtype", "size", "timestamp", "resourceready", "duration",
										"preference", "viewbookmark", "viewcount", "expirydate", "saved", "priority",
										"hidden", "shareurl", "creationtimestamp", "categories", "adserver", "tags",
										"preferredstream", "source", "metadata", "status", "keyserver", "drmstatus",
										"parentid" ,"scope" , "childid", "responseheaders", "policyid" ,
			                            "refreshtimestamp" ,"maxage" , "persisttoexpiration" , "paused" , "contentId"};

	/**
	 * Fixed projection for content-source reads; both content-source query methods use it whatever
	 * projection the caller passes.
	 */
	private String[]					contentSourceColumns		= { "_id", "name", "url", "subscribed", "thumbfile",
			                                "signinrequired", "urlAuthRequired" ,"description", "language" };

	private String[]					feedCategoryColumns			= { "_id", "displayname", "subscribed", "icon",
										"displayorder" };

	private String[]					consumptionStatsColumns		= { "itemid", "durationstart", "durationend",
										"whenwatched", "firsttime" , "status" };

	private String[]					adsConsumptionStatsColumns	= { "itemid", "url", "duration", "whenwatched",
										"durationend", "urlclicked" };

	private String[]					downloadStatsColumns		= { "_id", "downloadtime", "downloadsize",
										"downloadduration", "prioritized", "downloadtype" };

	private String[]					ratingStatsColumns			= { "_id", "userrating", "evictioninfo" };

	private String[]					feedTagColumns				= { "_id", "score", "type" };

	private String[]					categoryKeywordColumns		= { "categoryid", "keyword" };

	private String[]					feedStreamColumns			= { "feedid", "feedtype", "url", "size",
										"preferredstream", "priority", "quality" };

	private String[]					feedTopicColumns			= { "_id", "subscribed" };

	private String[]					searchWordColumns			= { "searchword", "timestamp" };

	private String[]					httpStatsColumns			= { "_id", "feedid", "url", "downloadtype", "timestamp",
										"duration", "ttfb", "batterylevel", "ischarging", "connectiontype", "location",
										"signalstrength", "respcode", "requestheadersize", "responseheadersize",
										"contentlength", "mimetype", "mptype", "mpmethod", "mpwinner" };

	private String[]					sessionStatsColumns			= { "_id", "timestamp", "duration", "name" };

	private String[]					userEventColumns			= { "_id", "name", "starttime", "stoptime" };

	private String[]					eventLogColumns				= { "_id", "name", "timestamp" };

	private String[]					feedPolicyColumns			= { "policyid", "policytype", "displaywhenoffline",
											"mincontentexpiry" };
	
	/**
	 * Projection for querySegments; replaceSegment writes values by position instead, so it
	 * depends on the table's declared column order, not on this array.
	 */
	private String[]					segmentColumns  		= { "sgmntlname", "sgmntsname", "httpts", "timestamp",
											"subscribed" };

	/**
	 * Turns a value into a SQL string literal by doubling each single quote, so O'Neil becomes
	 * 'O''Neil'; a null input gives the empty literal '' rather than SQL NULL.
	 */
	private String quote(final String str) {
		if (str != null) {
			return "'" + str.replace("'", "''") + "'";
		}
		return "''";
	}

	/**
	 * The id goes first because the id-based update methods put "_id=?" ahead of the caller's
	 * selection; for id "7" and args {"a","b"} the result is {"7","a","b"}, which matches the
	 * placeholders from left to right.
	 */
	private String[] withIdArg(final String id, final String[] selectionArgs) {
		if (selectionArgs == null) {
			return new String[] { id };
		}
		String[] args = new String[selectionArgs.length + 1];
		args[0] = id;
		System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}

	/**
	 * Used after SQLiteFullException: closing and reopening through the helper gives a fresh
	 * connection, and open() also runs VACUUM, which can shrink the file. Any failure while
	 * reopening is only logged.
	 */
	private void handleDiskIOError() {
		Log.e("AnaDatabaseAccess", "handleDiskIOError closing db");
		try {
			close();
			open();
		} catch (Exception ex) {
			Log.e("AnaDatabaseAccess", "handleDiskIOError ", ex);
		}
	}

	// FeedItem Interface
	public int updateFeedItem(final ContentValues values, String selection, String[] selectionArgs) {

		// An empty or null selection updates nothing and returns 0, so this method never touches
		// every row of the table.
		int rowsAffected = 0;
		try {
			if (selection != null && !selection.isEmpty()) {
				// SQLiteFullException is caught first because it is a subclass of SQLException;
				// the general catch below would otherwise swallow it and skip the reopen.
				rowsAffected = database.update("feeditem", values, selection, selectionArgs);
			}
		} catch (SQLiteFullException e) {
			Log.e("AnaDatabaseAccess", e.toString());
			handleDiskIOError();
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return rowsAffected;
	}

	public int updateFeedItemById(final String id, final ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;
		try {
			if (selection != null && !selection.isEmpty()) {
				// The caller's selection is ANDed after the id test, so its placeholders follow
				// the id; withIdArg builds the argument array in that same order.
				selection = new StringBuilder().append("_id").append("=? and ")
						.append(selection).toString();
				rowsAffected = database.update("feeditem", values, selection, withIdArg(id, selectionArgs));
			} else {
				rowsAffected = database.update("feeditem", values, new StringBuilder().append("_id")
						.append("=?").toString(), new String[] { id });
			}
			// The notice goes out only when exactly one row changed and the update touched
			// resourceready; an update that matched no row, or that left that column alone, sends
			// nothing.
			if (rowsAffected == 1 && values.containsKey("resourceready")) {
				VocAccelerator.getInstance().onUpdate(id, values.getAsBoolean("resourceready"));
			}
		} catch (SQLiteFullException e) {
			Log.e("AnaDatabaseAccess", e.toString());
			handleDiskIOError();
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return rowsAffected;
	}

	public int deleteFeedItems(final String sql, final String[] selArgs) {
		int deletedCount;
		// A null or empty clause clears the whole table, and only that branch calls onClearCache.
		if (sql != null && !sql.isEmpty()) {
			deletedCount = database.delete("feeditem", sql, selArgs);
		} else {
			deletedCount = database.delete("feeditem", null, null);
			// The feed item table has been cleared completely.
			VocAccelerator.getInstance().onClearCache();
		}
		return deletedCount;
	}

	/**
	 * Builds the WHERE text by hand, starting with hidden=0, then appends the raw keyword clause
	 * and one clause per known query parameter in URI order. Names not handled here add nothing.
	 * For "?provider=abc&title=news" the result is "hidden=0 AND provider = 'abc' AND title LIKE
	 * ?" with args {"%news%"}, ordered newest first by timestamp.
	 */
	public Cursor searchFeedItems(Uri uri, String keyword) {
		Set<String> paramNames = parseQueryParameterNames(uri);
		StringBuffer bufferSQL = new StringBuffer("");
		bufferSQL.append("hidden").append("=").append(0);
		if (keyword != null && !keyword.isEmpty()) {
			bufferSQL.append(" AND ").append(keyword);
		}
		Iterator<String> iterator = paramNames.iterator();
		String operator = " AND ";
		String title = null;
		String summary = null;
		boolean isTitleOrSummaryQuery = false;
		while (iterator.hasNext()) {
			String param = iterator.next();
			// mark is where the text stood before the joining operator was added; if this
			// parameter adds no clause, the length is cut back to mark so that no dangling AND or
			// OR is left.
			int mark = bufferSQL.length();
			bufferSQL.append(operator);
			int start = bufferSQL.length();

			if (param.equals("provider")) {
				String value = uri.getQueryParameter(param);

				if (value != null && !value.isEmpty()) {
					bufferSQL.append("provider").append(" = ").append(quote(value));
				}
			}

			if (param.equals("resourceready")) {
				String value = uri.getQueryParameter(param);

				if (value != null && !value.isEmpty()) {
					bufferSQL.append("resourceready");
					// Only the exact text "true" selects ready rows, with != '0'; any other
					// non-empty value selects rows whose resourceready equals '0'.
					if (value.equals("true")) {
						bufferSQL.append(" !=" + '\'' + "0" + '\'' + " ");
					} else {
						bufferSQL.append(" =" + '\'' + "0" + '\'' + " ");
					}
				}
			}

			if (param.equals("categories")) {
				String value = uri.getQueryParameter(param);

				if (value != null && !value.isEmpty()) {
					// A value ending in "Saved" switches from a category match to the saved flag;
					// other values become a substring LIKE match with their quotes doubled.
					if (value.endsWith("Saved")) {
						bufferSQL.append("saved").append(" = ").append(1);
					} else {
						bufferSQL.append("categories").append(" LIKE ").append(" '%").append(value.replace("'", "''"))
								.append("%'");
					}
				}
			}

			if (param.equals("scope")) {
				String value = uri.getQueryParameter(param);

				if (!TextUtils.isEmpty(value)) {
					bufferSQL.append("scope").append(" = ").append(quote(value));
				}
			}

			if (param.equals("title")) {
				title = uri.getQueryParameter(param);
				if (title != null && !title.isEmpty()) {
					// When a summary is also given, the title clause opens a parenthesis that the
					// summary clause closes, so the two LIKE tests stay grouped as one clause.
					bufferSQL.append(TextUtils.isEmpty(uri.getQueryParameter("summary")) ? "" : "(").append("title")
							.append(" LIKE ").append(" ?");
					// After a title, summary or tags clause, later parameters are joined with OR
					// instead of AND, which widens the result for every clause added after it.
					operator = " OR ";
					isTitleOrSummaryQuery = true;
				}
			}

			if (param.equals("summary")) {
				summary = uri.getQueryParameter(param);
				if (summary != null && !summary.isEmpty()) {
					bufferSQL.append("summary").append(" LIKE ").append(" ?")
							.append(TextUtils.isEmpty(uri.getQueryParameter("title")) ? "" : ")");
					operator = " OR ";
					isTitleOrSummaryQuery = true;
				}
			}

			if (param.equals("tags")) {
				String value = uri.getQueryParameter(param);

				if (value != null && !value.isEmpty()) {
					bufferSQL.append("tags").append(" LIKE ").append(" '%").append(value.replace("'", "''")).append("%'");
					operator = " OR ";
				}
			}

			if (bufferSQL.length() == start) {
				bufferSQL.setLength(mark);
			}
		}

		String selectionArgs[] = null;
		// The LIKE placeholders get their values only here, each wrapped in %...% for a substring
		// match; with both title and summary present the title value is bound first.
		if (isTitleOrSummaryQuery) {
			if (TextUtils.isEmpty(title)) {
				selectionArgs = new String[] { "%" + summary + "%" };
			} else if (TextUtils.isEmpty(summary)) {
				selectionArgs = new String[] { "%" + title + "%" };
			} else {
				selectionArgs = new String[] { "%" + title + "%", "%" + summary + "%" };
			}
		}

		return database.query("feeditem", feedItemColumns, bufferSQL.toString(), selectionArgs, null, null,
				"timestamp DESC", null);
	}

	public Cursor queryFeedItems(Uri uri, final String[] projectionQ, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		// A null or empty projection falls back to every feed-item column, and an empty sort falls
		// back to newest-first by timestamp.
		String[] projection = (projectionQ == null || projectionQ.length == 0) ? feedItemColumns : projectionQ;

		String sort = sortOrder;
		if (sort == null || sort.isEmpty()) {
			sort = "timestamp DESC";
		}
		return database.query("feeditem", projection, selection, selectionArgs, null, null, sort, null);
	}

	public Uri insertFeedItem(final ContentValues values) {
		Uri insertedUri = null;
		try {
			// insertOrThrow raises an exception on failure, so the Uri and the VocAccelerator
			// notice after it are reached only when the row was written.
			database.insertOrThrow("feeditem", null, values);
			StringBuilder sbuilder = new StringBuilder("feeditems");
			// The returned Uri is the relative form "feeditems/<_id>", built from the _id the
			// caller put in values, not from the rowid SQLite assigns.
			sbuilder.append("/").append(values.getAsString("_id"));
			insertedUri = Uri.parse(sbuilder.toString());
			VocAccelerator.getInstance().onInsert(values.getAsString("_id"),
					values.getAsString("url"));
		} catch (SQLiteFullException e) {
			Log.e("AnaDatabaseAccess", e.toString());
			handleDiskIOError();
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return insertedUri;
	}

	/**
	 * Returns the decoded names of the URI's query parameters, each name once, in first-seen
	 * order. Below API 11 it splits the encoded query by hand on '&' and '='. For "a=1&b&a=2" it
	 * yields {a, b}.
	 */
	public Set<String> parseQueryParameterNames(Uri uri) {
		Set<String> paramNames;
		if (AnaUtils.isHoneycomb_11_OrNewer()) {
			paramNames = uri.getQueryParameterNames();
		} else {
			// Opaque URIs such as "mailto:x" have no query part to parse, so this throws instead
			// of returning an empty set.
			if (uri.isOpaque()) {
				throw new UnsupportedOperationException("This isn't a hierarchical URI.");
			}

			String query = uri.getEncodedQuery();
			// A URI with no query gives an empty set; an empty query string still runs the loop
			// once and gives a set holding the empty name.
			if (query == null) {
				paramNames = Collections.emptySet();
			} else {
				paramNames = new LinkedHashSet<String>();
				int start = 0;

				do {
					int next = query.indexOf('&', start);
					int end = (next == -1) ? query.length() : next;

					int separator = query.indexOf('=', start);
					// An '=' found past the current '&', or none at all, means this parameter has
					// no value, so the whole segment up to end is the name; "b" in "a=1&b" is read
					// that way.
					if (separator > end || separator == -1) {
						separator = end;
					}

					String name = query.substring(start, separator);
					paramNames.add(Uri.decode(name));

					// Move start past this parameter.
					start = end + 1;
				} while (start < query.length());

				// Wrapped as unmodifiable so callers get the same read-only kind of set the
				// platform method returns.
				paramNames = Collections.unmodifiableSet(paramNames);
			}
		}
		return paramNames;
	}

	public AnaDatabaseAccess(Context context) {
		// From API 11 the helper gets an explicit DefaultDatabaseErrorHandler, which deals with a
		// corrupt database file; the constructor does not open the database, so open() must still
		// be called.
		if (AnaUtils.isHoneycomb_11_OrNewer()) {
			dbHelper = new FeedDatabaseHelper(context, new DefaultDatabaseErrorHandler());
		} else {
			dbHelper = new FeedDatabaseHelper(context);
		}
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		// SQLite leaves foreign-key enforcement off on each new connection, so it is switched on
		// every time the database is opened, reopens by handleDiskIOError included.
		database.execSQL("PRAGMA foreign_keys=ON");
		try {
			// VACUUM rebuilds the file to reclaim free pages; a failure here is only logged so
			// that opening still succeeds.
			database.execSQL("VACUUM");
		} catch (SQLException e) {
			Log.e("AnaDatabaseAccess", "open ", e);
		}
	}

	public void deleteFeedItemById(final String id) {
		StringBuilder sql = new StringBuilder();
		// The id is inlined as a quoted literal rather than bound, so a null id matches rows whose
		// _id is the empty string.
		sql.append("_id").append(" = ").append(quote(id));

		database.delete("feeditem", sql.toString(), null);

	}

	public int updateFeedTopics(final ContentValues values, String selection, String[] selectionArgs) {
		return database.update("feedtopics", values, selection, selectionArgs);
	}

	public int updateContentSourceById(final String id, final ContentValues values, String selection,
			String[] selectionArgs) {
		int rowsAffected = 0;
		// Same id-then-selection pattern as updateFeedItemById, but without a catch: SQLExceptions
		// reach the caller, and no change notice is sent.
		if (selection != null && !selection.isEmpty()) {
			selection = new StringBuilder().append("_id").append("=? and ")
					.append(selection).toString();
			rowsAffected = database.update("contentsource", values, selection, withIdArg(id, selectionArgs));
		} else {
			rowsAffected = database.update("contentsource", values, new StringBuilder().append("_id")
					.append("=?").toString(), new String[] { id });
		}

		return rowsAffected;
	}

	public int deleteSegments(final String sql, final String[] selArgs) {
		int deletedCount;
		// A null or empty clause deletes every segment row.
		if (sql != null && !sql.isEmpty()) {
			deletedCount = database.delete("segment", sql, selArgs);
		} else {
			deletedCount = database.delete("segment", null, null);
		}
		return deletedCount;
	}

	public Cursor countFeedItems(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		// The Cursor holds one row with one column, the number of feed items matching the optional
		// WHERE clause; selectionArgs bind to the ? marks in that clause.
		StringBuffer bufferSQL = new StringBuffer();

		bufferSQL.append("SELECT count (*) from ").append("feeditem");
		if (!TextUtils.isEmpty(selection)) {
			bufferSQL.append(" WHERE ").append(selection);
		}

		return database.rawQuery(bufferSQL.toString(), selectionArgs);
	}

	public Cursor queryFeedItemById(final String id) {
		StringBuilder sql = new StringBuilder();
		sql.append("_id").append(" = ?");
		String orderBy = new StringBuilder().append("_id").append(" DESC").toString();

		return database.query("feeditem", feedItemColumns, sql.toString(), new String[] { id }, null, null, orderBy, null);
	}

	public void close() {
		// Closes the database through the helper; the database field keeps pointing at the closed
		// handle, so open() must run again before further calls.
		dbHelper.close();
	}

	/**
	 * Returns false instead of throwing when the insert fails, for example on a constraint
	 * violation.
	 */
	public boolean insertContentSource(final ContentValues values) {
		try {
			database.insertOrThrow("contentsource", null, values);
			return true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public int deleteSearchWords() {
		return database.delete("searchwords", null, null);
	}

	public int updateSegments(final ContentValues values, String selectClause, String[] selectionArgs) {
		return database.update("segment", values, selectClause, selectionArgs);
	}

	public int updateFeedCategoryById(final String id, final ContentValues values, String selection,
			String[] selectionArgs) {

		int rowsAffected = 0;
		// Same id-then-selection pattern as the other id updates, applied to feedcategory.
		if (selection != null && !selection.isEmpty()) {
			selection = new StringBuilder().append("_id").append("=?")
					.append(" and ").append(selection).toString();
			rowsAffected = database.update("feedcategory", values, selection, withIdArg(id, selectionArgs));
		} else {
			rowsAffected = database.update("feedcategory", values, new StringBuilder()
					.append("_id").append("=?").toString(), new String[] { id });

		}

		return rowsAffected;
	}

	public int deleteFeedTags(final String sql, final String[] selArgs) {
		// A null or empty clause clears the whole tag table.
		if (sql != null && !sql.isEmpty()) {
			return database.delete("feedtag", sql, selArgs);
		}
		return database.delete("feedtag", null, null);
	}

	public Cursor queryContentSources(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("contentsource", contentSourceColumns, selection, selectionArgs, null, null, "_id ASC",
				null);
	}

	public Cursor queryContentSourceById(final String id) {
		StringBuilder sql = new StringBuilder();
		sql.append("_id").append(" = ?");
		String orderBy = new StringBuilder().append("_id").append(" DESC").toString();

		return database.query("contentsource", contentSourceColumns, sql.toString(), new String[] { id }, null, null, orderBy, null);
	}

	public boolean insertSearchWord(final ContentValues values) {
		try {
			database.insertOrThrow("searchwords", null, values);
			return true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public int deleteFeedPolicies() {
		return database.delete("feedpolicy", null, null);
	}

	public int deleteContentSources(final String sql, final String[] selArgs) {
		if (sql != null && !sql.isEmpty()) {
			return database.delete("contentsource", sql, selArgs);
		}
		return database.delete("contentsource", null, null);
	}

	public Cursor queryFeedCategories(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		// Categories come back in display order, with _id breaking ties between equal display
		// orders.
		return database.query("feedcategory", feedCategoryColumns, selection, selectionArgs, null, null,
				"displayorder ASC, _id ASC ", null);
	}

	public Cursor queryFeedCategoryById(final String id) {
		StringBuilder sql = new StringBuilder();
		sql.append("_id").append(" = ?");
		String orderBy = new StringBuilder().append("_id").append(" DESC").toString();
		return database.query("feedcategory", feedCategoryColumns, sql.toString(), new String[] { id }, null, null, orderBy, null);
	}

	/**
	 * The returned Uri is "feedcategory/<_id>" from values, or null after a logged failure.
	 */
	public Uri insertFeedCategory(final ContentValues values) {
		Uri insertedUri = null;
		try {
			database.insertOrThrow("feedcategory", null, values);
			StringBuilder sbuilder = new StringBuilder("feedcategory");
			sbuilder.append("/").append(values.getAsString("_id"));
			insertedUri = Uri.parse(sbuilder.toString());
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return insertedUri;
	}

	public int deleteFeedCategories(final String sql, final String[] selArgs) {
		// A null or empty clause deletes every category.
		if (sql != null && !sql.isEmpty()) {
			return database.delete("feedcategory", sql, selArgs);
		}
		return database.delete("feedcategory", null, null);
	}

	public Cursor querySearchWords() {
		return database.query("searchwords", searchWordColumns, null, null, null, null, "timestamp ASC", null);
	}

	public Cursor queryFeedTags(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		String sort = sortOrder;
		if (sort == null || sort.isEmpty()) {
			// The default order puts the highest score first, with _id breaking ties.
			sort = "score DESC , _id ASC";
		}
		return database.query("feedtag", feedTagColumns, selection, selectionArgs, null, null, sort, null);
	}

	public Uri insertFeedTag(final ContentValues values) {
		Uri insertedUri = null;
		try {
			database.insertOrThrow("feedtag", null, values);
			// The returned Uri is "feedtags/<_id>" from values, or null after a logged failure.
			StringBuilder sbuilder = new StringBuilder("feedtags");
			sbuilder.append("/").append(values.getAsString("_id"));
			insertedUri = Uri.parse(sbuilder.toString());
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return insertedUri;
	}

	public Cursor queryConsumptionStats(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("consumptionstats", consumptionStatsColumns, selection, selectionArgs, null, null,
				"_id DESC", null);
	}

	public void clearConsumptionStats() {
		database.delete("consumptionstats", null, null);
	}

	public void deleteHttpStats(String selection, String[] selectionArgs) {
		// An empty selection is turned into null so that the delete covers the whole table, and
		// its arguments are dropped because no placeholder is left to bind them.
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("httpstats", selection, selectionArgs);
	}

	public boolean replaceRatingStats(final ContentValues values) {
		try {
			StringBuilder sb = new StringBuilder();
			// Writes a full row by position in the order _id, userrating, evictioninfo, so that
			// order must match the table's columns. The two numbers are inserted as their text
			// form. For _id "a1", rating 4 and info 0 the statement reads "INSERT OR REPLACE INTO
			// ratingstats  VALUES ( 'a1',4,0)", and OR REPLACE swaps out any row with a clashing
			// key.
			sb.append("INSERT OR REPLACE INTO ").append("ratingstats").append("  VALUES ( ").append(quote(values.getAsString("_id"))).append(",")
					.append(values.get("userrating")).append(",").append(values.get("evictioninfo")).append(")");
			database.execSQL(sb.toString());
			return true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public Cursor queryAdsConsumptionStats(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("adsconsumptionstats", adsConsumptionStatsColumns, selection, selectionArgs, null, null,
				"_id DESC", null);
	}

	public void clearAdsConsumptionStats() {
		database.delete("adsconsumptionstats", null, null);
	}

	public void deleteSessionStats(String selection, String[] selectionArgs) {
		// As in deleteHttpStats, an empty selection means delete every row.
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("sessionstats", selection, selectionArgs);
	}

	public boolean insertDownloadStats(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("downloadstats", null, values);
			// insertOrThrow throws rather than returning -1 on failure, so false normally comes
			// from the catch below; the same pattern repeats in each stats insert.
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public Cursor queryHttpStats(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("httpstats", httpStatsColumns, selection, selectionArgs, null, null, "timestamp ASC",
				null);
	}

	public void clearDownloadStats() {
		database.delete("downloadstats", null, null);
	}

	public void deleteUserEvents(String selection, String[] selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("userevents", selection, selectionArgs);
	}

	public boolean insertConsumptionStats(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("consumptionstats", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return false;
	}

	public Cursor querySessionStats(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("sessionstats", sessionStatsColumns, selection, selectionArgs, null, null,
				"timestamp ASC", null);
	}

	public void clearRatingStats() {
		database.delete("ratingstats", null, null);
	}

	public void deleteEventLog(String selection, String[] selectionArgs) {
		if (TextUtils.isEmpty(selection)) {
			selection = null;
			selectionArgs = null;
		}
		database.delete("eventlog", selection, selectionArgs);
	}

	public boolean insertAdsConsumptionStats(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("adsconsumptionstats", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return false;
	}

	public int deleteCategoryKeywords(final String sql, final String[] selArgs) {
		if (sql != null && !sql.isEmpty()) {
			return database.delete("categorykeywords", sql, selArgs);
		}
		// Unlike most delete methods here, a null or empty clause deletes nothing and returns 0.
		return 0;
	}

	public Cursor queryUserEvents(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("userevents", userEventColumns, selection, selectionArgs, null, null,
				"starttime ASC", null);
	}

	public boolean insertHttpStats(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("httpstats", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;

	}

	public int deleteFeedTopics(final String sql, final String[] selArgs) {
		if (sql != null && !sql.isEmpty()) {
			return database.delete("feedtopics", sql, selArgs);
		}

		// An empty clause returns 0 without deleting, matching deleteCategoryKeywords rather than
		// the full-clear behaviour of the other deletes.
		return 0;
	}

	public Cursor queryEventLog(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		return database.query("eventlog", eventLogColumns, selection, selectionArgs, null, null, "timestamp ASC",
				null);
	}

	public boolean insertSessionStats(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("sessionstats", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return false;
	}

	public Cursor queryFeedPolicies(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
		// No sort order is given, so rows come back in whatever order SQLite chooses.
		return database.query("feedpolicy", feedPolicyColumns, selection, selectionArgs, null, null, null, null);
	}
	
	public boolean insertUserEvents(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("userevents", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public Cursor querySegments(Uri uri, final String[] projection, final String selection,
			final String[] selectionArgs, final String sortOrder) {
				return database.query("segment", segmentColumns, selection, selectionArgs, null,
				null, null, null);
	}

	public boolean insertEventLog(final ContentValues values) {
		long rowId = 0;
		try {
			rowId = database.insertOrThrow("eventlog", null, values);
			return rowId == -1 ? false : true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}

		return false;
	}

	public Cursor queryFeedStreams(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return database.query("feedstream", feedStreamColumns, selection, selectionArgs, null, null, "priority ASC",
				null);
	}

	public boolean replaceFeedPolicy(final ContentValues values) {
		try {
			StringBuilder sb = new StringBuilder();
			// Row written by position as policyid, policytype, displaywhenoffline,
			// mincontentexpiry; the two text fields are quoted and the two others are inserted as
			// their text form, and OR REPLACE overwrites a policy with a clashing key.
			sb.append("INSERT OR REPLACE INTO ").append("feedpolicy").append("  VALUES ( ").append(quote(values.getAsString("policyid"))).append(",")
			.append(quote(values.getAsString("policytype"))).append(",").append(values.get("displaywhenoffline")).append(",")
			.append(values.get("mincontentexpiry")).append(")");
			database.execSQL(sb.toString());
			return true;
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", e.toString());
		}
		return false;
	}

	public Cursor queryDownloadStats(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return database.query("downloadstats", downloadStatsColumns, selection, selectionArgs, null, null, "_id DESC", null);
	}

	public void replaceSegment(final ContentValues values) {
		try {
			StringBuilder sb = new StringBuilder();
			// Positional values in the order sgmntlname, sgmntsname, timestamp, httpts,
			// subscribed; they land in the table's columns in declared order, not by name.
			// Failures are logged only, and the caller gets no result.
			sb.append("INSERT OR REPLACE INTO ").append("segment").append(" VALUES ( ").append(quote(values.getAsString("sgmntlname"))).append(",")
			.append(quote(values.getAsString("sgmntsname"))).append(",").append(values.get("timestamp")).append(",").
			append(quote(values.getAsString("httpts"))).append(",")
			.append(values.get("subscribed")).append(")");

			database.execSQL(sb.toString());
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", "addOrUpdateSegment: " + e);
		}
	}

	public Cursor queryRatingStats(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return database.query("ratingstats", ratingStatsColumns, selection, selectionArgs, null, null, "_id DESC",
				null);
	}

	public void insertFeedStream(final ContentValues values) {
		try {
			// Both failure kinds are only logged here: no reopen runs, and the caller cannot tell
			// the insert failed.
			database.insertOrThrow("feedstream", null, values);
		} catch (SQLiteFullException e) {
			Log.e("AnaDatabaseAccess", "addFeedStream: " + e);
		} catch (android.database.SQLException e) {
			Log.e("AnaDatabaseAccess", "addFeedStream: " + e);
		}
	}

	public Cursor queryCategoryKeywords(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return database.query("categorykeywords", categoryKeywordColumns, selection, selectionArgs, null, null,
				"categoryid ASC", null);
	}

	public Uri insertCategoryKeyword(final ContentValues values) {
		Uri insertedUri = null;
		try {
			// Any SQLException is dropped without a log, and the method then returns null.
			database.insertOrThrow("categorykeywords", null, values);
			StringBuilder sbuilder = new StringBuilder("categorykeywords");
			sbuilder.append("/").append(values.getAsString("_id"));
			insertedUri = Uri.parse(sbuilder.toString());
		} catch (android.database.SQLException e) {
			// ignore
		}

		return insertedUri;
	}

	public Cursor queryFeedTopics(Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
		return database.query("feedtopics", feedTopicColumns, selection, selectionArgs, null, null, "_id ASC", null);
	}

	public Uri insertFeedTopic(final ContentValues values) {
		Uri insertedUri = null;
		try {
			// As with category keywords, a failed insert is silent and yields null; on success the
			// Uri is "feedtopics/<_id>" from values.
			database.insertOrThrow("feedtopics", null, values);
			StringBuilder sbuilder = new StringBuilder("feedtopics");
			sbuilder.append("/").append(values.getAsString("_id"));
			insertedUri = Uri.parse(sbuilder.toString());
		} catch (android.database.SQLException ex) {
			// ignore
		}

		return insertedUri;
	}
}
