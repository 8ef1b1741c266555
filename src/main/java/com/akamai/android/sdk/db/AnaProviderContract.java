package com.akamai.android.sdk.db;

import android.net.Uri;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Defines table and column names for the database.
 *
 */
public final class AnaProviderContract {

	protected static final String SEGMENTS = "segments";
	protected static final String FEEDITEMS = "feeditems";
	protected static final String FEEDCATEGORY = "feedcategory";
	protected static final String CONTENTSOURCES = "contentsources";
	protected static final String CONSUMPTIONSTATS = "consumptionstats";
	protected static final String ADSCONSUMPTIONSTATS = "adconsumptionstats";
	protected static final String HTTPSTATS = "httpstats";
	protected static final String SESSIONSTATS = "sessionstats";
	protected static final String USEREVENTS = "userevents";
	protected static final String EVENTLOGS = "eventlogs";
	protected static final String DOWNLOADSTATS = "downloadstats";
	protected static final String RATINGSTATS = "ratingstats";
	protected static final String FEEDPOLICY = "feedpolicy";
	protected static final String FEEDITEMCOUNT = "feeditemcount";
	protected static final String FEEDTAGS = "feedtags";
	protected static final String CATEGORYKEYWORDS = "categorykeywords";
	protected static final String FEEDTOPICS = "feedtopics";
	protected static final String SEARCHWORDS = "searchwords";
	protected static final String FEEDSTREAM = "feedstream";

	/**
	 * Lower priority values come first, and items of equal priority are ordered newest first.
	 */
	public static final String FEEDITEM_DOWNLOAD_ORDER_PRIORITY = "priority ASC, timestamp DESC";
	public static final String FEEDITEM_DOWNLOAD_ORDER_TIMESTAMP = "timestamp DESC";
	/**
	 * Items are sorted for eviction from the fewest views upward, with ties broken by lower
	 * preference first.
	 */
	public static final String FEEDITEM_SORTORDER_FOR_LRU = "viewcount ASC, preference ASC";

	/**
	 * An item counts as unread only once its resource is ready, it has never been viewed, and it
	 * is not hidden; these columns are FeedItem.RESOURCEREADY, VIEWCOUNT and HIDDEN.
	 */
	public static final String SELECTION_UNREAD_COUNT = "resourceready=1 AND viewcount=0 AND hidden=0";
	public static final String SELECTION_VISIBLE_ITEMS = "hidden=0";
	/**
	 * The ? placeholder takes a LIKE pattern; the caller must add any % wildcards itself, because
	 * categories is a single TEXT column that can hold more than one category.
	 */
	public static final String SELECTION_COUNT_BY_CATEGORY = "categories LIKE ? ";
	public static final String SELECTION_UNREAD_COUNT_BY_CATEGORY = "resourceready=1 AND viewcount=0 AND categories LIKE ? AND hidden=0";
	/**
	 * Unlike the other unread selections, this one does not test hidden, so hidden saved items are
	 * still counted.
	 */
	public static final String SELECTION_UNREAD_COUNT_BY_SAVED_CATEGORY = "resourceready=1 AND viewcount=0 AND saved=1";
	/**
	 * This string is the same as the category selection; the argument is compared against the
	 * integer subscribed column of the table being queried.
	 */
	public static final String SELECTION_SUBSCRIBED_PROVIDER = "subscribed = ?";
	public static final String SELECTION_SUBSCRIBED_CATEGORY = "subscribed = ?";
	public static final String SELECTION_PERSIST_TO_EXPIRATION_FALSE = "persisttoexpiration=0";

	/**
	 * Every URI below is built once from this value when the class is initialised, so assigning
	 * AUTHORITY later does not change them; each URI field has to be rebuilt by whoever changes
	 * the authority.
	 */
	protected static String AUTHORITY = "";
	protected static Uri AUTHORITY_URI = Uri.parse("content://"
			+ AUTHORITY);
	public static Uri CONTENT_URI_FEEDS = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDITEMS);
	public static Uri CONTENT_URI_FEED_POLICY = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDPOLICY);
	public static Uri CONTENT_URI_SEGMENT_SUBSCRIPTION = Uri.parse("content://"
			+ AUTHORITY + "/" + SEGMENTS);
	/**
	 * This URI and the saved URI below end in a slash, so a caller appends a segment directly
	 * after it without adding a separator.
	 */
	public static Uri CONTENT_URI_FEED_DELETED = Uri.parse("content://"
			+ AUTHORITY + "/deleted" + "/");
	public static Uri CONTENT_URI_FEED_SAVED = Uri.parse("content://"
			+ AUTHORITY + "/saved" + "/");

	/**
	 * The trailing slash lets a filter value be appended directly after the path.
	 */
	public static Uri CONTENT_URI_FEEDS_FILTER = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDITEMS + "/filter/");
	public static Uri CONTENT_URI_FEEDS_COUNT = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDITEMCOUNT);
	public static Uri CONTENT_URI_SOURCES = Uri.parse("content://"
			+ AUTHORITY + "/" + CONTENTSOURCES);
	public static Uri CONTENT_URI_FEEDCATEGORY = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDCATEGORY);

	public static Uri CONSUMPTION_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + CONSUMPTIONSTATS);

	public static Uri ADS_CONSUMPTION_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + ADSCONSUMPTIONSTATS);

	public static Uri HTTP_CONSUMPTION_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + HTTPSTATS);

	public static Uri ACTIVITY_SESSION_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + SESSIONSTATS);

	public static Uri USER_EVENTS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + USEREVENTS);

	public static Uri EVENT_LOG_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + EVENTLOGS);

	public static Uri DOWNLOAD_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + DOWNLOADSTATS);

	public static Uri RATING_STATS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + RATINGSTATS);

	public static Uri FEED_TAGS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDTAGS);

	public static Uri CATEGORY_KEYWORDS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + CATEGORYKEYWORDS);

	public static Uri FEED_TOPICS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDTOPICS);

	public static Uri FEED_STREAM_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + FEEDSTREAM);

	public static Uri SEARCH_WORDS_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + SEARCHWORDS);

	/**
	 * Private constructor, not meant to be instantiated.
	 */
	private AnaProviderContract(){}

	/**
	 * Columns of the segments table, reached through CONTENT_URI_SEGMENT_SUBSCRIPTION.
	 */
	public static final class SegmentSubscription {

		public static final String SHORTNAME = "sgmntsname"; // TEXT
		public static final String LONGNAME = "sgmntlname"; // TEXT
		public static final String SERVER_TS = "timestamp"; // INTEGER
		public static final String SUBSCRIBED = "subscribed"; // INTEGER (Boolean)
		public static final String HTTP_TS = "httpts"; // INTEGER

	}

	//
	// feed policy
	//
	public static final class FeedPolicy {

		public static final String POLICYID = "policyid"; // INTEGER
		public static final String POLICYTYPE = "policytype"; // INTEGER
		public static final String MIN_CONTENT_EXPIRY = "mincontentexpiry"; // INTEGER
		public static final String DISPLAY_WHEN_OFFLINE = "displaywhenoffline"; // INTEGER
	}

	//
	// Event logs
	//
	public static final class EventLog{

		public static final String ID = "_id"; // INTEGER
		public static final String NAME = "name"; // TEXT
		public static final String TIMESTAMP = "timestamp"; // INTEGER
	}

	public static final class SessionStats{

		public static final String ID = "_id"; // INTEGER
		public static final String NAME = "name"; // TEXT
		public static final String TIMESTAMP = "timestamp"; // INTEGER
		public static final String DURATION = "duration"; // INTEGER
	}

	//
	// User events
	//
	public static final class UserEvents{

		public static final String ID = "_id"; // INTEGER
		public static final String NAME = "name"; // TEXT
		public static final String START_TIME = "starttime"; // INTEGER
		public static final String STOP_TIME = "stoptime"; // INTEGER
	}

	/**
	 * Columns supported by http stats
	 *
	 */
	public static final class HttpStats {

		public static final String ID = "_id"; // INTEGER
		public static final String TIMESTAMP = "timestamp"; // INTEGER
		public static final String URL = "url"; // TEXT
		public static final String FEED_ID = "feedid"; // TEXT
		public static final String CONTENT_LENGTH = "contentlength"; // INTEGER
		public static final String TTFB = "ttfb"; // INTEGER
		public static final String DURATION = "duration"; // INTEGER
		public static final String RESPONSE_CODE = "respcode"; // INTEGER
		public static final String CONNECTION_TYPE = "connectiontype"; // TEXT
		public static final String MIME_TYPE = "mimetype"; // TEXT
		public static final String SIGNAL_STRENGTH = "signalstrength"; // INTEGER
		public static final String DOWNLOAD_TYPE = "downloadtype"; // TEXT
		public static final String LOCATION = "location"; // TEXT
		public static final String CHARGING = "ischarging"; // TEXT
		public static final String BATTERY_LEVEL = "batterylevel"; // INTEGER
		public static final String MULTIPATH_WINNER = "mpwinner"; // INTEGER
		public static final String MULTIPATH_TYPE = "mptype"; // INTEGER
		public static final String MULTIPATH_METHOD = "mpmethod"; // INTEGER
		public static final String REQUEST_HEADER_SIZE = "requestheadersize"; // INTEGER
		public static final String RESPONSE_HEADER_SIZE = "responseheadersize"; // INTEGER
	}


	/**
	 * Columns supported by search words
	 *
	 */
	public static final class SearchWords {

		public static final String TIMESTAMP = "timestamp"; // INTEGER
		public static final String SEARCHWORD = "searchword"; // TEXT

	}


	/**
	 * Columns supported by feed topics
	 *
	 */
	public static final class FeedTopics {

		public static final String ID = "_id"; // TEXT
		public static final String SUBSCRIBED = "subscribed"; // Int
	}

	/**
	 * Columns supported by category keywords
	 *
	 */
	public static final class CategoryKeywords {

		public static final String KEYWORD = "keyword"; // TEXT
		public static final String CATEGORY_ID = "categoryid"; // TEXT
	}

	/**
	 * Columns supported by feed tags
	 *
	 */
	public static final class FeedTag {

		public static final String ID = "_id"; // TEXT
		public static final String SCORE = "score"; // INT
		public static final String TYPE = "type"; // INT
	}

	/**
	 * Columns supported by Rating stats
	 *
	 */
	public static final class RatingStats {

		public static final String ID = "_id"; // TEXT
		public static final String USER_RATING = "userrating"; // INT
		public static final String EVICTION_INFO = "evictioninfo"; // INT
	}

	/**
	 * Columns supported by download stats
	 *
	 */
	public static final class DownloadStats {

		public static final String ID = "_id";// INTEGER
		public static final String DOWNLOAD_TYPE = "downloadtype";// INTEGER
		public static final String DOWNLOAD_SIZE = "downloadsize";// INTEGER
		public static final String DOWNLOAD_TIME = "downloadtime";// INTEGER
		public static final String DOWNLOAD_DURATION = "downloadduration";// INTEGER
		public static final String PRIORITIZED = "prioritized";// INTEGER
	}

	/**
	 * Columns supported by stream
	 *
	 */
	public static final class FeedStream {

		public static final String URL = "url";// TEXT
		public static final String FEED_ID = "feedid";// TEXT
		public static final String FEEDTYPE = "feedtype";// TEXT
		public static final String SIZE = "size";// INTEGER
		public static final String STREAM_QUALITY = "quality";// TEXT
		public static final String PREFERRED_STREAM = "preferredstream";// TEXT
		public static final String PRIORITY = "priority";// INTEGER
	}

	/**
	 * Columns supported by consumption stats
	 *
	 */
	public static final class ConsumptionStats {

		public static final String FEEDITEM_ID = "itemid";// TEXT
		public static final String CONSUMPTION_STATUS = "status";// INTEGER
		public static final String WHEN_WATCHED = "whenwatched";// INTEGER
		public static final String DUURATION_START = "durationstart";// INTEGER
		public static final String DUURATION_END = "durationend";// INTEGER
		public static final String FIRST_TIME = "firsttime";// INTEGER
	}

	/**
	 * Columns supported by ad consumption stats
	 *
	 */
	public static final class AdConsumptionStats {

		public static final String FEEDITEM_ID = "itemid";// TEXT
		public static final String WHEN_WATCHED = "whenwatched";// INTEGER
		public static final String DUURATION = "duration";// INTEGER
		public static final String DUURATION_END = "durationend";// INTEGER
		public static final String URL = "url";// TEXT
		public static final String CLICKED = "urlclicked";// INTEGER
	}

	/**
	 * Escapes single quotes so a value can be placed inside a quoted SQL literal.
	 */
	private static String escapeSqlLiteral(String value) {
		// Doubling each quote keeps a value such as O'Neil inside one literal ('O''Neil') so it
		// cannot end the string early; every clause builder below passes its values through here
		// before wrapping them in quotes.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Helper method to filter feed items by the given list of ids.
	 *
	 * @param ids required ids
	 * @return given feed item id set in required format
	 */
	public static String getIdSelectionClause(List ids) {
		StringBuilder builder = new StringBuilder();
		int len = ids.size();
		// An empty list yields an empty string, not "_id IN ()", which SQLite would reject;
		// callers must handle an empty selection, which a provider query treats as no filter at
		// all.
		if (len > 0) {
			builder.append(FeedItem.ID);
			builder.append(" IN (");
			for (int i = 0 ; i < len; i++){
				builder.append("'");
				// Each element is cast to String, so a list holding any other type fails here with
				// ClassCastException; a null element is passed through unescaped and ends up as
				// the literal 'null'.
				builder.append(escapeSqlLiteral((String) ids.get(i)));
				builder.append("'");
				// The comma is left off after the last id, so ids a and b give "_id IN ('a','b')".
				if (i != (len - 1))
					builder.append(",");
			}
			builder.append(")");
		}
		return builder.toString();
	}
	

	/**
	 * Helper method to filter feed items by the given set of ids.
	 *
	 * @param ids required ids
	 * @return given feed item id set in required format
	 */
	public static String getIdSelectionClause(Set ids) {
		StringBuilder builder = new StringBuilder();
		int len = ids.size();
		// As with the List overload, an empty set gives an empty string and so selects every row
		// rather than none.
		if (len > 0) {
			builder.append(FeedItem.ID);
			builder.append(" IN (");
			int i = 0;
			Iterator it = ids.iterator();
			while(it.hasNext()){
				builder.append("'");
				builder.append(escapeSqlLiteral((String) it.next()));
				builder.append("'");
				// The counter stands in for an index that a Set cannot give, so the last element
				// seen through the iterator takes no trailing comma; iteration order follows the
				// set and does not affect the IN result.
				if (i != (len - 1))
					builder.append(",");
				i++;
			}

			builder.append(")");
		}
		return builder.toString();
	}

	/**
	 * Helper method to filter webfeed items corresponding to a specified webfeed provider.
	 *
	 * @param providerList required webfeed provider
	 * @return provider selection clause in required format
	 */
	public static String getProviderSelectionClause(List providerList) {
		// Providers are joined with OR and not wrapped in parentheses, so ["a","b"] gives
		// "provider='a' OR provider='b'"; when joined to other conditions with AND, the caller has
		// to add the parentheses or the OR binds loosely. An empty list gives an empty string.
		StringBuilder builder = new StringBuilder();
		int len = providerList.size();
		for (int i = 0 ; i < len; i++){
			builder.append(FeedItem.PROVIDER);
			builder.append("=");
			builder.append("'");
			builder.append(escapeSqlLiteral((String) providerList.get(i)));
			builder.append("'");
			if (i != (len - 1))
				builder.append(" OR ");
		}
		return builder.toString();
	}

	/**
	 * Builds a "column IN (...)" selection clause for the given column name and values.
	 */
	public static String getSelectionClauseByName(String clause, List providerList) {
		StringBuilder builder = new StringBuilder();
		int len = providerList.size();
		if (len > 0) {
			builder.append(clause);
			builder.append(" IN (");
			for (int i = 0; i < len; i++) {
				builder.append("'");
				builder.append(escapeSqlLiteral((String) providerList.get(i)));
				builder.append("'");
				if (i != (len - 1))
					builder.append(",");
			}
			builder.append(")");
		}
		return builder.toString();
	}


	/**
	 * Columns of the feeditems table. Several of these names are reused by the selection and sort
	 * strings at the top of this class as literal text, so renaming a column here also means
	 * editing those strings.
	 */
	public static final class FeedItem {
		public static final String ID = "_id"; // INTEGER
		public static final String URL = "url"; // TEXT
		public static final String META_DATA = "metadata"; // TEXT
		public static final String TITLE = "title"; // TEXT
		public static final String SUMMARY = "summary"; // TEXT
		public static final String PROVIDER = "provider"; // TEXT
		public static final String TAGS = "tags"; // TEXT
		public static final String CATEGORIES = "categories"; // TEXT
		public static final String DURATION = "duration"; // INTEGER
		public static final String SIZE = "size"; // INTEGER
		public static final String PRIORITY = "priority"; //Int
		public static final String STATUS = "status"; // TEXT
		public static final String DRMSTATUS = "drmstatus"; // TEXT
		public static final String EXPIRYDATE = "expirydate"; // INTEGER
		public static final String SHARE_URL = "shareurl"; // TEXT
		public static final String KEYSERVER = "keyserver"; // TEXT
		public static final String AD_SERVER = "adserver"; // TEXT
		public static final String THUMBFILE = "thumbfile"; // TEXT
		public static final String VIDEOFILE = "videofile"; // TEXT
		public static final String TIMESTAMP = "timestamp"; // INTEGER
		public static final String REFRESH_TIMESTAMP = "refreshtimestamp"; // INTEGER
		public static final String FEEDTYPE = "feedtype"; // TEXT
		public static final String MAX_AGE = "maxage"; // INTEGER
		public static final String PARENT_ID = "parentid"; // STRING
		public static final String CHILD_ID = "childid"; // STRING
		public static final String RESP_HEADERS = "responseheaders"; // TEXT
		public static final String POLICYID = "policyid"; // INTEGER
		public static final String PREFERENCE = "preference"; // INTEGER
		public static final String SCOPE = "scope"; // TEXT
		public static final String VIEWCOUNT = "viewcount"; // INTEGER
		public static final String RESOURCEREADY = "resourceready"; // INTEGER
		public static final String SAVED = "saved"; // INTEGER
		public static final String PERSIST_TO_EXPIRATION = "persisttoexpiration"; // INTEGER
		public static final String HIDDEN = "hidden"; // INTEGER
		public static final String PAUSED = "paused"; // INTEGER
		public static final String PREFERRED_STREAM = "preferredstream"; // TEXT
		public static final String CREATION_TIMESTAMP = "creationtimestamp"; // TEXT
		public static final String VIEWBOOKMARK = "viewbookmark"; // INTEGER
		/**
		 * This name is mixed case, unlike most of the others; SQLite matches column names without
		 * regard to case, but callers reading a row by key must use this exact spelling.
		 */
		public static final String CONTENT_ID = "contentId"; // TEXT
		public static final String SELECTED_SOURCE = "source"; //TEXT
	}

	/**
	 * Columns supported by feed category table
	 *
	 */
	public static final class FeedCategory {

		public static final String ID = "_id"; // TEXT
		public static final String DISPLAYNAME = "displayname"; // TEXT
		public static final String SUBSCRIBED = "subscribed"; // Int
		public static final String DISPLAY_ORDER = "displayorder"; // Int
		public static final String ICON= "icon"; // TEXT
	}

	/**
	 * Columns supported by feed source table
	 *
	 */
	public static final class FeedSource{

		public static final String ID = "_id"; // TEXT
		public static final String NAME = "name"; // TEXT
		public static final String THUMBFILE = "thumbfile"; // TEXT
		public static final String URL = "url"; // TEXT
		public static final String SUBSCRIBED = "subscribed"; // Int
		public static final String DESCRIPTION = "description"; // TEXT
		public static final String LANGUAGE = "language"; // TEXT
		public static final String URLAUTHREQUIRED = "urlAuthRequired"; // INT
		public static final String SIGNINREQUIRED = "signinrequired"; //Int
	}


	/**
	 * Feed item columns used for web feed items.
	 *
	 */
	public static final String[] WEBFEEDITEM_COLUMNS = {
			FeedItem.ID, 
			FeedItem.URL, 
			FeedItem.RESOURCEREADY,
			FeedItem.REFRESH_TIMESTAMP,
			FeedItem.MAX_AGE,
			FeedItem.PARENT_ID,
			FeedItem.CHILD_ID,
			FeedItem.RESP_HEADERS,
			FeedItem.POLICYID,
			FeedItem.VIDEOFILE,
			FeedItem.FEEDTYPE,
			FeedItem.SCOPE,
	};
	

}
