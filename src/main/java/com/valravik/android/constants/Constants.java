package com.valravik.android.constants;

import java.util.Calendar;

/**
 * Holds no instance state: every member is static or a nested type, so there is nothing for an
 * instance to carry and members are read through the class name.
 */
public class Constants {
    
    // Pyze
    public final static String PYZE_DATA_VERSION = "9";
    /**
     * A dotted three-part version; compare its parts as numbers, since plain string order would
     * put "2.10.0" ahead of "2.6.0".
     */
    public final static String PYZE_SDK_VERSION = "2.6.0";
    /**
     * Manifest meta-data name for the app key; it must match the android:name in the host app's
     * manifest exactly, including case, because meta-data entries are looked up by exact key.
     */
    public final static String PYZE_MANIFEST_KEY = "PyzeAppKey";
    /**
     * Another manifest meta-data name, matched the same exact way as the app key entry above.
     */
    public final static String PYZE_MANIFEST_DEVMODE = "devmode";
    public final static String PYZE_NOTIFCIATION_MANIFEST_KEY = "PYZE_NOTIFICATION_ICON";
    
    /**
     * Lower case with underscores, the only form Android accepts for resource file names, so a
     * resource supplied under this name has to keep that form.
     */
    public final static String PYZE_NOTIFICATION_ICON = "pyze_notification_icon";
    public final static String PYZE_NOTIFICATION_ICON_TRANSPERENT = "pyze_notification_icon_transperent";
    /**
     * Not a compile-time constant because it calls Calendar, so it is built once when this class
     * is first initialized, in the device's default time zone; a process started on the last
     * evening of a year keeps that year in the text until it restarts. Readers get it through this
     * class, not an inlined copy.
     */
    public final static String COPYRIGHT_MSG = "Pyze - Brilliant Mobile Outcomes | www.analytics-vendor.example | All rights reserved | 2013 - " + Calendar.getInstance().get(Calendar.YEAR);

    public final static String NO_API_KEY_ERROR_MSG = "pyze app key needs to be set in manifest as follows: <application>...<metadata android:name=com.valravik.appKey android:value={Server assigned key}/>...</application>";
    public final static String HAS_CALLED_GO_METHOD_ERROR_MSG = "go has already been called and Pyze is initialized with key from manfiest";
    /**
     * A two-letter marker string; compare it with equals, since a string built at run time with
     * the same letters need not be the same object.
     */
    public final static String DONT_HAVE_PERMISSION = "NA";
    
    /**
     * An int compile-time constant, so its value is baked into each class that reads it; changing
     * the cap means rebuilding those classes as well.
     */
    public final static int MAX_ATTRIBUTES = 100;
    
    /**
     * If used as a preferences file name, renaming it leaves every value written under the old
     * name in place but unread, so earlier installs would start from empty.
     */
    public final static String PYZE_PREFS = "pyze";
    public final static String PREFS_PYZE_APP_KEY = "pyzeAppKey"; // user key from Pyze manfiest
    public final static String PREF_HAS_CALLED_GO_METHOD = "has_called_go_method"; // true means go() has been called, false means not
    /**
     * These key names, like the other preference keys here, address values saved in earlier runs;
     * altering one string makes the stored value invisible under the new key rather than moving
     * it.
     */
    public final static String PREFS_APP_BUILD_VERSION_NAME = "appBuildVersionName";
    public final static String PREFS_APP_BUILD_VERSION_CODE = "appBuildVersionCode";
    public final static String PREFS_PYZE_VERSION = "pyzeVersion";
    public final static String PREFS_DEVICE_ID = "device_id"; // Device Id.
    public final static String PREFS_OS_VERSION = "osVersion";
    
    public final static String PREFS_LOCAL_HOUR_ACTIVE = "localHourActive";
    public final static String PREFS_NUM_LAUNCHES = "numLaunches";
    public final static String PREVIOUS_PAK_NAME = "ppak";
    
    // Sender Id for GCM.
    public final static String PREFS_GCM_SENDER_ID = "senderId";
    /**
     * Token and enable flag are separate keys, so one can be written or cleared without touching
     * the other.
     */
    public final static String PREFS_GCM_TOKEN = "gcmToken";
    public final static String PREFS_ENABLE_PUSH = "enablePush";
    
    // Time when the app was lanuch 1st time by the user.
    public final static String PREF_INSTALLED = "installed";
    
    // num of days the app is used.
    public final static String PREFS_LAST_USAGE_DAY = "lastUsageDay";
    public final static String PREFS_LAST_DAYS_USED = "lastDaysUsed";
    
    /**
     * The three flag keys here carry the same text that follows "~a:" in the 15, 30 and 60 minute
     * activation names further down, e.g. "u15m" here and "~a:u15m" there.
     */
    public final static String PREFS_U15M = "u15m";
    public final static String PREFS_U30M = "u30m";
    public final static String PREFS_U60M = "u60m";
    /**
     * These day-count keys, unlike the minute flags, do not reuse the activation text:
     * "launched3Days" here against "~a:3UD" below, so no string is shared between the two sets.
     */
    public final static String PREFS_THREE_USAGE_DAYS = "launched3Days";
    public final static String PREFS_FIVE_USAGE_DAYS = "launched5Days";
    public final static String PREFS_SEVEN_USAGE_DAYS = "launched7Days";
    public final static String PREFS_THREE_USAGE_DAYS_IN_L7 = "threeDaysInL7";
    public final static String PREFS_TWO_USAGE_DAYS_IN_L7 = "twoDaysInL7";

    // Launch
    public final static String PREFS_LAST_SEEN = "lastSeen";

    /**
     * Period variants of the last-seen key, differing from the base "lastSeen" only by a leading
     * a, w, m or q; four distinct keys, so each period keeps its own stored value.
     */
    public final static String PREFS_ALL_LAST_SEEN = "alastSeen";
    public final static String PREFS_WEEKLY_LAST_SEEN = "wlastSeen";
    public final static String PREFS_MONTHLY_LAST_SEEN = "mlastSeen";
    public final static String PREFS_QUARTERLY_LAST_SEEN = "qlastSeen";
    
    public final static String PREFS_PRINT_LOG = "print_logs";
    
    // User screen flow between screens.
    public final static String PREFS_LAST_ACTIVITY = "last_activity";
    public final static String PREFS_EVENT_FLOW = "eventflow";
    public final static String PREF_SCREEN_FLOW = "screenFlow";
    public final static String PREF_SCENE_FLOW = "sceneFlow";
    /**
     * Two separate keys, "uuid64" and "uuid2_64", so two identifier values can be stored side by
     * side without one replacing the other.
     */
    public final static String PREFS_UUID = "uuid64";
    public final static String PREFS_UUID2 = "uuid2_64";
    /**
     * Its text is the installation table name below with "_saved" appended.
     */
    public final static String PREF_INSTALLATION_INFO_SAVED = "_Installation_saved"; // Track if we have attempted to send Installation info to Pyze server.
    public final static String OS_NAME_ID = "a"; // ANDROID

    
    public final static String PREFS_AGGREGATE_SCREEN_TIME = "aggregateSecondsScreenTime";
    
    /**
     * Non-final, so any class can reassign it at run time and every reader sees the current value,
     * not a copy taken at build time. Joining screens "Home" and "Cart" with it gives
     * "Home$$Cart"; a screen name that itself contains "$$" would split into extra pieces.
     */
    public static String screenSeparator = "$$";
    /**
     * Also non-final. For a screen "Home" held 12 seconds it gives "Home~~12"; it must stay
     * different from the screen separator, or a split on one marker would also cut at the other.
     */
    public static String screenAndSecondsSeparator = "~~";
    
    /**
     * A boxed Boolean rather than boolean, so it is not a constant variable: it is read at run
     * time and unboxed in each test instead of being inlined. Its value here is true.
     */
    public final static Boolean LOGS_ENABLED = true;
    
    /**
     * One-letter table names; every value in this group is distinct, so a record's table can be
     * told from its name alone.
     */
    public final static String TABLE_INSTALLS = "i";
    public final static String TABLE_EVENTS = "e";
    public final static String TABLE_STATES = "s"; // onPause and onResume
    public final static String TABLE_NOTIFICATIONS = "n";
    public final static String TABLE_LOCATION = "l";
    /**
     * The only table name here with a leading underscore and a full word; the saved-flag
     * preference key earlier is this text plus "_saved".
     */
    public final static String TABLE_INSTALLATION = "_Installation";
    /**
     * Same string "t" as k_TableName further down; that is harmless only while one serves as a map
     * key and the other as a value.
     */
    public final static String TABLE_TRAITS = "t"; // Device Capabilities
    
    /**
     * Non-final and public, so any class may replace it. It ends in a colon, so a label built from
     * it reads like "Scene:Menu".
     */
    public static String SCENE = "Scene:";
    /**
     * Also non-final; same text as k_SECONDS, so a map keyed by both would keep one entry.
     */
    public static String SCENE_SECONDS = "seconds";

    public final static String k_ALTITUDE_IN_METERS = "altitudeInMeters";
    /**
     * Same text as k_GAME_LEVEL; both resolve to one key wherever they meet in a map.
     */
    public final static String k_LEVEL = "level";
    
    
    /**
     * Plain int codes in an interface, where fields are implicitly public, static and final;
     * unlike an enum, nothing stops a caller passing 4 or -1, so a switch over them needs a
     * default branch.
     */
    public interface PyzeWeatherRequestType {
        int ByCityName = 0;
        int ByCityCode = 1;
        int ByGeoCodes = 2;
        int ByZone = 3;
    }
    
    /**
     * Codes run 1 to 4 in declared order; a comparison such as level >= ERROR only behaves while
     * that order holds. These ints have no mapping to the string log levels declared further down.
     */
    public interface PyzeLogLevel {
        int INFO = 0x01;
        int DEBUG = 0x02;
        int ERROR = 0x03;
        int ALL = 0x04;
    }
    
    /**
     * Its metadata folder value is the same string "unread" as the unread mode in the extras
     * group, so a check on that text can't tell which group supplied it.
     */
    public interface Folder {
        // 2. Which messages to show?
        String ALL_MESSAGES = "allmsgs";

        // 3. Which folder to use?
        String READ_MESSAGES = "readmsg";
        String METADATA = "unread";
    }
    
    /**
     * Ordinals are 0 unread, 1 read, 2 all; anything that stores or sends ordinal() would change
     * meaning if the constants were reordered.
     */
    public static enum PyzeInAppMessageType {
        PyzeInAppTypeUnread, PyzeInAppTypeRead, PyzeInAppTypeAll
    }
    
    /**
     * Twenty-eight constants with ordinals 0 to 27 and the default at 0; new types belong at the
     * end so existing ordinals, and any stored name() text, keep meaning the same thing.
     */
    public static enum PyzeMessageType {
        PyzeMessageTypeDefault, // default unspecified.
        PyzeMessageTypeSMS, // Using android inbuilt dialer.
        PyzeMessageTypeMMS, // Using android inbuilt dialer.
        PyzeMessageTypeText, // Text App : Hangouts
        PyzeMessageTypeTextPlain, // Text message without any emoji
        PyzeMessageTypeTextWithEmoji, // with emoji
        PyzeMessageTypePicture, // using an App.
        PyzeMessageTypePictureFromCamera, // take action
        PyzeMessageTypePictureFromAlbum, // From Album in Gallery
        PyzeMessageTypePictureMostRecent, // Most Recent
        PyzeMessageTypePictureMarkedup, // mark-up
        PyzeMessageTypePictureEdited, // edited
        PyzeMessageTypePictureWhiteboard, // with white board
        PyzeMessageTypePictureAnimated, // Animated
        PyzeMessageTypePictureWhiteboardCleaned, // White Board and Cleaned up
        PyzeMessageTypeClipart, // Clipart
        PyzeMessageTypeSticker, // Sticker
        PyzeMessageTypeAnimatedSticker, // Animated Sticker
        PyzeMessageTypeVideo, // using an App.
        PyzeMessageTypeVideoFromCamera, // Still Video take action
        PyzeMessageTypeVideoFromAlbum, // From Album in Gallery
        PyzeMessageTypeVideoeMostRecent, // Most recent
        PyzeMessageTypeVideoEdited, // Enahnced
        PyzeMessageTypeVoiceMemo, // Voice recording sent with Android OS Dialer
        PyzeMessageTypeVoiceCall, // Android OS dialer
        PyzeMessageTypeVideoMemo, // Video memo
        PyzeMessageTypeScribble, // Draw Something, Scribblio etc.
        /**
         * The semicolon ends the constant list; the enum declares no fields or methods after it.
         */
        PyzeMessageTypeIntegrationOrBot; // Facebook messenger or auto bots
          
    }
    
    // Log Level Interface.
    public interface LogLevel {
        /**
         * Each value spells its own field name exactly, so the field name and the stored text
         * agree; a typo in one would break that match without any compile error.
         */
        String PyzelogLevelMinimal = "PyzelogLevelMinimal";
        String PyzelogLevelErrors = "PyzelogLevelErrors";
        String PyzelogLevelWarnings = "PyzelogLevelWarnings";
        String PyzelogLevelAll = "PyzelogLevelAll";
    }

    // Start Interval
    public final static String k_START_INTERNAL = "startInterval";
    
    public final static String k_KEYWORDS = "keywords";
    
    // End Interval
    public final static String k_END_INTERVAL = "endInterval";
    
    // Success or Error Code.
    public final static String k_SUCCESS_OR_ERROR_CODE = "successOrErrorCode";
    
    // Success of Failure of an Action
    public final static String k_SUCCESS = "success";
    
    //ERROR Code String
    public final static String k_ERR_CODE_STR = "errCodeStr";
    
    public final static String k_DAYS = "nDays";
    
    //ITEM ID
    public final static String k_ITEM_ID = "itemID";
    
    //ITEM SKU
    public final static String k_ITEM_SKU = "itemSKU";
    
    //Fail reason.
    public final static String k_FAIL_REASON = "failReason";
    
    //ITEM NAME
    public final static String k_ITEM_NAME = "itemName";
    
    //ITEM TYPE
    public final static String k_ITEM_TYPE = "itemType";

    //WEATHER TYPE
    public final static String k_WEATHER_TYPE = "wtype";
    
    //ITEM CATEGORY
    public final static String k_ITEM_CATEGORY = "itemCategory";
    
    //ITEM RATING
    public final static String k_ITEM_RATING = "rating";
    
    //ITEM SELECTED
    public final static String k_ITEM_SELECTED = "itemSelected";
    
    //PRICE
    public final static String k_PRICE = "price";
    
    //CURRENCY
    public final static String k_CURRENCY = "currencyISO4217Code";
    
    //PAYMENT INSTRUMENT
    public final static String k_REVENUE_PAYMENT_INSTRUMENT = "paymentInstrument";
    
    //ORDER NUMBER
    public final static String k_ORDER_NUMBER = "orderNumber";
    
    //QUANTITY
    public final static String k_QUANTITY = "quantity";
    
    //SEARCH STRING
    public final static String k_CART_SEARCH_STRING = "searchString";
    
    //ITEMS VIEWED
    public final static String k_ITEMS_VIEWED = "itemsViewed";
    
    // UNIQUE CUrated LIST ID
    public final static String k_CURATED_LIST_UNIQUE_ID = "uniqueCuratedListID";
    
    // UNIQUE WISH LIST ID
    public final static String k_WISH_LIST_UNIQUE_ID = "uniqueWishListId";
    
    // WISH LIST TYPE ( PUBllic or FAmily)
    public final static String k_WISH_LIST_TYPE = "wishListtype";
    
    // CURATED LIST TYPE ( PUBllic or FAmily)
    public final static String k_CURATED_LIST_TYPE = "curatedListType";
    
    // UNIQUE FLIGHT PATH ID
    public final static String k_UNIQUE_FLIGHT_PATH_ID = "uniqueFlightPathId";
    
    // CURATED LIST CREATOR
    public final static String k_CURATED_LIST_CREATOR = "curatedListCreator";
    
    // UNIQUE DISCOVERY RECOMMENDATION ID 
    public final static String k_DISCOVERY_RECOMMENDATION_ID = "uniqueRecommendationID";
    
    // UNIQUE DISCOVERY DEAL ID 
    public final static String k_DISCOVERY_UNIQUE_DEAL_ID = "uniqueDealID";
    
    // DISCOVERY ITEM SEARCH STRING 
    public final static String k_DISCOVERY_SEARCH_STRING = "searchString";
    
    // DISCOVERY ITEM CATEGORY 
    public final static String k_DISCOVERY_CATEGORY = "category";
    
    // DISCOVERY ITEM Range start 
    public final static String k_DISCOVERY_RANGE_START = "rangeStart";
    
    // DISCOVERY ITEM Range end 
    public final static String k_DISCOVERY_RANGE_END = "rangeEnd"; 
    
    // DISCOVERY latency
    public final static String k_DISCOVERY_LATENCY = "latency";
    
    // CART ID
    public final static String k_CART_ID = "cartId";
    
    //SHARED WITH.. Friend Name or 'Public'
    public final static String k_CART_SHARED_WITH = "sharedWith";
    
    // UNIQUE SUBSCRIPTION ID
    public final static String k_CART_UNIQUE_SUBSCRIPTION_ID = "uniqueSubscriptionId";
    
    // UNIQUE DEAL ID
    public final static String k_CART_UNIQUE_DEAL_ID = "uniqueDealId";
    
    // PREVIOUS ORDERS ID
    public final static String k_CART_PREV_ORDER_ID = "previousOrderId";
    
    // Search String
    public final static String k_CONTENT_SEARCH_STRING = "searchString";
    
    // Category
    public final static String k_CONTENT_CATEGORY = "contentCategory";
    
    // ContentName
    public final static String k_CONTENT_NAME = "contentName";
    
    // % of Content consumed
    public final static String k_CONTENT_PERCENT = "percent";
    
    // Content ID or URL
    public final static String k_CONTENT_ID = "contentId";
    
    // Content Feedback
    public final static String k_CONTENT_RATING = "rating";
    
    //Game Success
    public final static String k_GAME_SUCCESS = "success";
    
    //Tutorial Id
    public final static String k_GAME_TUTORIAL_ID = "tutorialId";
    
    //Level Id
    public final static String k_GAME_LEVEL = "level";
    
    //Purchase item type
    public final static String k_GAME_ITEM_TYPE = "itemTYpe";
    
    //Value
    public final static String k_GAME_VALUE = "value";
    
    //Help Topic ID
    public final static String k_GAME_HELP_TOPIC_ID = "helpTopicId";
    
    //UNIQUE ACHIEVEMENT ID
    public final static String k_GAME_UNIQUE_ACHIEVEMENT_ID = "uniqueAchievementId";
    
    //UNIQUE ITEM ID
    public final static String k_GAME_UNIQUE_ITEM_ID = "uniqueItemId";
    
    //Game type
    public final static String k_GAME_TYPE = "type";
    
    //Score
    public final static String k_GAME_SCORE = "score";
    
    //GAME PLAYED
    public final static String k_GAMES_PLAYED = "gamesPlayed";
    
    //LEVEL PLAYED
    public final static String k_GAME_LEVELS_PLAYED = "levelsPlayed";
    
    //LEVEL WON
    public final static String k_GAME_LEVELS_WON = "levelsWon";
    
    //Rating
    public final static String k_RATING = "rating";
    
    //Social Categories
    public final static String k_SOCIAL_CATEGORY = "category";
    
    //Social Source
    public final static String k_SOCIAL_SOURCE = "source";
    
    //Discover Source
    public final static String k_SOURCE = "source";
    
    //Social Content Reference
    public final static String k_SOCIAL_CONTENT_REFERENCE = "contentReference";
    
    //Social Network Name 
    public final static String k_SOCIAL_NETWORK_NAME = "socialNetworkName";
    
    //Revenue 
    public final static String k_REVENUE = "revenue";
    
    //Feedback
    public final static String k_FEEDBACK = "feedback";
    
    //Article Read
    public final static String k_ARTICLES_READ = "articlesRead";
    
    //Video Watched
    public final static String k_VIDEOS_WATCHED = "videosWatched";
    
    //Media Id
    public final static String k_VIDEO_ID = "videoIdentifer";
    
    //Topic
    public final static String k_TOPIC = "topic";
    
    //OVERALL_STATUS
    public final static String k_OVERALL_STATUS = "overallStatus";
    
    //GPS Status
    public final static String k_GPS_STATUS = "gpsStatus";
    
    //Storage Status
    public final static String k_STORAGE_STATUS = "storageStatus";
    
    //Trimming Settings
    public final static String k_TRIMMING_SETTINGS = "trimmingSettings";
    
    //Battery Level
    public final static String k_DRONE_BATTERY = "droneBatteryChargePercent";
      
    //Device Battery
    public final static String k_DEVICE_BATTERY = "deviceBatteryChargePercent";
    
    //Memory Left
    public final static String k_MEMORY_LEFT_IN_KB = "memoryLeftInKilobytes";
    
    //Calibration Status
    public final static String k_CALIBRATION_STATUS = "calibrationStatus";
    
    //THrottle Status
    public final static String k_THROTTLE_STATUS = "throttleStatus";
    
    //PITCH Status
    public final static String k_PITCH_STATUS = "pitchStatus";
    
    //ROLL Status
    public final static String k_ROLL_STATUS = "rollStatus";
    
    //YAW Status
    public final static String k_YAW_STATUS = "yawStatus";
    
    //Message Id
    public final static String k_IN_APP_MID = "mid";
    
    //Campaign Id
    public final static String k_CID = "cid";
    
    //In-app Campaign Id
    public final static String k_IN_APP_CID = "cid";
    
    //Flying Mode
    public final static String k_MODE = "mode";
    
    //Button Clicked
    public final static String k_BUTTON_ID = "buttonId";
    
    //SCREENT NAME
    public final static String k_SCREEN_NAME = "screenName";
    
    //LAYER NAME
    public final static String k_LAYER_NAME = "layerName";

    //Screen Id
    public final static String k_AD_APP_SCREEN = "reqId";
    // Deep Link name.
    public final static String k_DEEPLINK = "deeplink";
    
    //Screen Id
    public final static String k_APP_SCREEN_REQUESTED_FROM_ID = "appScreenRequestFromId";
    
    //BEACON
    public final static String k_BEACON_ACTION_ID = "actionId";
    
    //BEACON UUID
    public final static String k_BEACON_UUID = "iBeaconUUID";
    
    //BEACON Major
    public final static String k_BEACON_MAJOR = "iBeaconMajor";
    
    //BEACON Minor
    public final static String k_BEACON_MINOR = "iBeaconMinor";

    //BEACON proximity
    public final static String k_BEACON_PROXIMITY = "proximity";
    
    //BEACON unique region id
    public final static String k_BEACON_UNIQUE_REGION_ID = "uniqueRegionIdentifier";

    //Message unique id
    public final static String k_MSG_UNIQUE_ID = "uniqueId";

    //Message type
    public final static String k_MSG_TYPE = "type";

    //Curated list
    public final static String k_CURATED_LIST = "curatedList";

    //Cluster data
    public final static String k_CLUSTER_DATA = "clusterData";
    
    //Length in seconds
    public final static String k_SECONDS_LENGTH = "secondsLength";

    //New version
    public final static String k_NEW_VERSION = "newVersion";
    
    //Old version
    public final static String k_OLD_VERSION = "oldVersion";
    /**
     * Analytics Categories.
     */
    public final static String k_LaunchAndOrResumeCount = "launchAndOrResumeCount";
    public final static String k_LaunchAndOrResumeCountValue = "";
    /**
     * The concatenation of two literals is a constant expression folded at compile time, so this
     * is exactly "~a:LR3"; all activation names here share the "~a:" prefix, also used by the
     * activation events at the end of the event groups.
     */
    public final static String k_ActivationLaunchC3 = "~" + "a:LR3";
    public final static String k_ActivationLaunchC5 = "~" + "a:LR5";
    public final static String k_ActivationLaunchC10 = "~" + "a:LR10";
    public final static String k_ActivationUsageMsgU15 = "~" + "a:u15m";
    public final static String k_ActivationUsageMsgU30 = "~" + "a:u30m";
    public final static String k_ActivationUsageMsgU60 = "~" + "a:u60m";
    public final static String k_ActivationUsageMsgUD3 = "~" + "a:3UD";
    public final static String k_ActivationUsageMsgUD5 = "~" + "a:5UD";
    public final static String k_ActivationUsageMsgUD7 = "~" + "a:7UD";
    /**
     * The two in-last-seven-days names fold to "~a:2DL7" and "~a:3DL7"; they differ only in the
     * digit, so compare whole strings.
     */
    public final static String k_ActivationUsageMsgB2DinL7 =  "~" + "a:2DL7";
    public final static String k_ActivationUsageMsgB3DinL7 =  "~" + "a:3DL7";
    /**
     * A format pattern, not a finished name: String.format(k_DURATION5m, 7) yields "~a:u5mo7D".
     * The %d slot takes an integer argument; passing a String or Double throws
     * IllegalFormatConversionException, and leaving the argument out throws
     * MissingFormatArgumentException.
     */
    public final static String k_DURATION5m = "~a:u5mo%dD";
    /**
     * Same pattern with a different minute count; String.format(k_DURATION10m, 3) gives
     * "~a:u10mo3D".
     */
    public final static String k_DURATION10m = "~a:u10mo%dD";
    public final static String k_DURATION15m = "~a:u15mo%dD";
    /**
     * Unlike the plain 30 minute activation name above, this form carries the day count, so
     * "~a:u30m" and "~a:u30mo3D" are separate names.
     */
    public final static String k_DURATION30m = "~a:u30mo%dD";
    public final static String k_SevenDays = "sevenDays";
    /**
     * These three keys are plain text without the "~a:" prefix, so they form a set apart from the
     * activation names just above.
     */
    public final static String k_AppExceed3Dayusage = "appExceeds3dayUsage";
    public final static String k_AppExceed5Dayusage = "appExceeds5dayUsage";
    public final static String k_AppExceed7Dayusage = "appExceeds7dayUsage";
    public final static String k_ITEM = "item";
    
    // List of Key Value Pairs in different HashMaps.
    public final static String k_PyzeAppKey = "pak"; // PAK: Pyze App Kety
    /**
     * Two instance-id keys, "paid" and "paid2", kept apart so both ids can sit in one record.
     */
    public final static String k_PyzeAppInstanceId = "paid"; // PAID: Pyze App Instance Id.
    public final static String k_PyzeAppInstanceId_2 = "paid2"; // PAID: Pyze App Instance Id.
    public final static String k_AppPackage = "pkg";
    public final static String k_NewInstallAppName = "an";
    public final static String k_DeviceMacAddress = "dma";
    public final static String k_BatteryState = "bs";
    public final static String k_BatteryLevel = "bl";
    public final static String k_Brightness = "br";
    public final static String k_MEMSize = "mem";
    public final static String k_Dpi = "dpi";

    public final static String k_local_time_zone = "ltz"; // Geo/City e.g. GMT, PST etc.
    public final static String k_FreeMem = "fmem";
    public final static String k_UserMEM = "umem";
    public final static String k_DeviceType = "typ"; // tablet, phone or reader.

    /**
     * Keys beginning with "~", such as this one, "~w" and "~e", form a set apart from the plain
     * short keys; the tilde is part of the key text, so any match must keep it.
     */
    public final static String k_Uptime = "~u";
    
    public final static String k_PhoneCapable = "~p";

    /**
     * Declared static final where its neighbours say final static; the modifier order makes no
     * difference in Java.
     */
    public static final String k_AndroidDeviceid = "adi";
    public final static String k_AndroidDeviceSerial = "ads";
    public final static String k_DeviceManufacturer = "man";
    public final static String k_DeviceModel = "mdl";
    public final static String k_DeviceProduct = "prd";
    
    public final static String k_OsName = "os"; // OS Version & OS Type
    public final static String k_AppOsVersion = "ov";
    public final static String k_Imei = "imei";
    public final static String k_Imsi = "imsi";

    /**
     * Same text "lan" as k_LocaleLanguage further down; a map holding both keeps a single entry,
     * the last one put.
     */
    public final static String k_LAN = "lan"; // language and region
    
    public final static String k_Reachability = "~r";
    
    public final static String k_NETWORK = "network";
    
    /**
     * Calendar parts each get their own tilde key; "~h" and "~lh" differ, so the plain hour and
     * the local hour never overwrite each other.
     */
    public final static String k_Week = "~w";
    public final static String k_Day = "~d";
    public final static String k_Hour = "~h"; // Only the hour
    public final static String k_LocalHour = "~lh"; // Only the hour in Local Time Zone
    public final static String k_Quarter = "~q";
    public final static String k_Month = "~m";
    public final static String k_Orientation = "~o";
    
    public final static String k_NewState = "~ns";
    
    // Previous APp Key
    public final static String k_OldPAK = "oldPAK";

    // Push Notification
    public final static String k_Push_Notification = "pn";
    
    /**
     * The event key and the flow keys share a start, so prefix matching on "~e" would catch both
     * "~e" and "~ef"; compare whole keys.
     */
    public final static String k_PyzeEvent = "~e";
    
    public final static String k_PyzeEventFlow = "~ef";
    public final static String k_ScreenFlow = "~sf";
    public final static String k_SceneFlow = "~uf";

    public final static String k_PyzeVersionNumberKey = "~v";
    
    public final static String k_TableName = "t";

    // Screen Resolution 
    public final static String k_screenWidthPixel = "sw";
    /**
     * Pixel and inch sizes use separate keys, "sw"/"sh" against "swi"/"shi", so the two measures
     * can sit in one record side by side.
     */
    public final static String k_screenHeightPixel = "sh";
    public final static String k_screenWidthInches = "swi";
    public final static String k_screenHeightInches = "shi";
    public final static String k_screenLayoutSize = "sls";
    
    /**
     * Build version name and code use the short keys "av" and "rv"; long-form preference keys with
     * similar names sit earlier in the class and are different strings.
     */
    public final static String k_AppBuildVerisonName = "av";
    public final static String k_AppBuildVerisonCode = "rv";
    public final static String k_CarrierName = "cn";
    public final static String k_CarrierMccMnc = "cmm";
    public final static String k_CarrierIsoCountryCode = "ccc";
    public final static String k_IsDeviceRooted = "jb";
    public final static String k_LocaleCountry = "lco";
    /**
     * Second holder of "lan"; see the language key above.
     */
    public final static String k_LocaleLanguage = "lan";
    public final static String k_LocaleRegion = "lrg";
    public final static String k_ElaspRealTime = "ert";
    public final static String k_CurrentWifiSSID = "cssid";
    public final static String k_CurrentWifiBSSID = "cbssid";
    public final static String k_AndroidRat = "dcap";
    public final static String k_LocalCalendar = "lca";
    public final static String k_LocalDeviceTime = "ldt";
    /**
     * Two epoch keys, "ace" and "ase", one letter apart; a swapped key would pass without error
     * and only show up as reversed timing.
     */
    public final static String k_AgentCollectionEpoch = "ace";
    public final static String k_agentSentEpoch = "ase";
    public final static String k_Elapsed_Time = "elapsedSeconds";
    public final static String k_AggregateSecondsScreenTime = "asst";
    /**
     * Same text as the last-seen preference key, so one string names both the stored value and the
     * record field.
     */
    public final static String k_LastSeen = "lastSeen";
    /**
     * "mid" also appears as k_IN_APP_MID and as the message id in the push and extras groups; all
     * four are one key.
     */
    public final static String k_MID = "mid";
    
    public final static String k_LAT = "lat";
    public final static String k_COINS = "coins";
    
    /**
     * Shared with k_GAME_TYPE and k_MSG_TYPE, all "type".
     */
    public final static String k_TYPE = "type";
    public final static String k_URL = "url";
    public final static String k_CODE = "code";
    public final static String k_LOAD_COUNT = "loadCount";
    public final static String k_REQUEST_COUNT = "requestCount";
    public final static String k_RESPONSE_COUNT = "responseCount";
    public final static String k_RESPONSE_CODE = "responseCode";
    public final static String k_COMMENT  = "comment";
    public final static String k_TITLE = "title";
    public final static String k_FbAttribution = "fb";
    public final static String k_AdvertisingId = "adv";
    /**
     * Third key holding "source", with k_SOCIAL_SOURCE and k_SOURCE.
     */
    public final static String k_ATTRIBUTION_SOURCE = "source";
    
    // k = Keys related to Advertising.
    public final static String k_AD_NETWORK = "ename";
    public final static String k_AD_SIZE = "adSize";
    public final static String k_AD_TYPE = "adtype";
    public final static String k_AD_CODE = "adcode";
    /**
     * The advertising error key "errcode" is separate from the general "errCodeStr" key, so the
     * two can coexist in one record.
     */
    public final static String k_AD_ERROR_CODE = "errcode";
    public final static String k_AD_RESULT = "result";
    /**
     * Shares "success" with k_SUCCESS and k_GAME_SUCCESS.
     */
    public final static String k_AD_SUCCESS = "success";
    public final static String k_STATUS = "status";
    
    /** *************************************************** */
    /********** PUSH NOTIFICATION *************************/
    
    public static int PYZE_LOCAL_NOTIFICATION_ID = 0x65;
    /**
     * 7200 is 2 × 60 × 60. Non-final static, so it is read at run time and can be reassigned by
     * any class, unlike the final constants.
     */
    public static int TWO_HOURS_IN_SECONDS = 7200;
    
    /**
     * 300 is 5 × 60; also non-final.
     */
    public static int FIVE_MIN_IN_SECONDS = 300;
   
    /**
     * ACTION holds the key "action", and the click and receive constants are values for it; the
     * receive value is "delivered", so match on that text, not the field name. The campaign and
     * message ids repeat "cid" and "mid" from the top-level keys.
     */
    public interface Push {
        
        // Campaign Id
        public final static String CAMPAIGN_ID = "cid";
        
        // Message Id
        public final static String MESSAGE_ID = "mid";
        
        // Push ID
        public final static String PUSH_ID = "push_id";
        
        // Action
        public final static String ACTION = "action";
        
        // Clicked Action
        public final static String CLICK_ACTION = "clicked";
        
        // Received Action
        public final static String RECEIVED_ACTION = "delivered";
    }
    
    /**
     * MESSAGE_ID and CAMPAIGN_ID repeat the "mid" and "cid" text of the push group, so extras and
     * push payloads name these ids alike.
     */
    public interface Extra {
        //Modes when getting push message. Filter on the satus of push message.
        public final static String MODE_READ = "read";
        /**
         * Same "unread" text as the metadata folder value earlier.
         */
        public final static String MODE_UNREAD_AND_CACHED = "unread";
        
        // Custom Message String key (Just the Message is modified) to identify between RICH and CUSTOM.
        public final static String CUSTOM_MESSAGE = "customMsg";
        
        // Message Id
        public final static String MESSAGE_ID = "mid";
        
        // Campaign Id
        public final static String CAMPAIGN_ID = "cid";
        
        /**
         * FOR RICH PUSH ONLY.
         */
        // Title
        public final static String TITLE = "title";
        
        //SenderId of this push message.
        public final static String SENDER_ID = "senderId";
        
        //Message Count on server.
        public final static String MESSAGE_COUNT_ON_SERVER = "msgCountOnServer";
        
        //Position.
        public final static String MESSAGE_POSITION= "msgPos";
        
        // This boolean flag tell us if close button clicked.
        public final static String CLOSE_BUTTON_CLICKED= "closeBtnClicked";
        
        // Metadata
        public final static String METADATA= "metadata";
        
        // Metadata List
        public final static String METADATA_LIST = "metadataList";
        
        // Read Metadata List
        public final static String READ_METADATA_LIST = "readmetadatlist";
    }

    public final static String k_BATTERY_LEVEL_PERCENT = "batterylevelPercent";
    /**
     * Same "seconds" text as the mutable scene-seconds label.
     */
    public final static String k_SECONDS = "seconds";
   
    /**
     * Launch and background states are single letters while resume and pause use full words; all
     * four differ, so a state string maps back to exactly one constant.
     */
    public interface State {
        // LAUNCH
        public final static String ON_LAUNCH = "l";
        // On resume
        public final static String ON_RESUME = "onResume";
        // On pause
        public final static String ON_PAUSE = "onPause";
        
        // Background
        public final static String FROM_BACKGROUND = "b";
    }
    
    // All Pyze Supported Dedfined Events
    public interface Event {
        /**
         * These three share a dotted prefix with the in-app call-to-action event below; no domain
         * event name in the nested groups uses it, so the prefix alone separates the two kinds.
         */
        public final static String PYZE_APP_VERSION_CHANGED = "Pyze.AppVersionChanged";
        public final static String PYZE_OS_VERSION_CHANGED = "Pyze.OSVersionChanged";
        public final static String PYZE_ATTRIBUTION = "Pyze.Attribution";

        public interface InAppMessage {
            public final static String IN_APP_CALL_TO_ACTION = "Pyze.InAppCallToAction";
        }
        
        /**
         * Values here begin with "Commerce", which keeps them apart from the plain support group
         * below even where the endings match.
         */
        public interface CommerceSupport {
            public final static String COMMERCE_QOS = "CommerceSSupportQualityOfService";
            public final static String COMMERCE_TICKET_CREATED = "CommerceSupportTicketCreated";
            public final static String COMMERCE_LIVE_CHAT_START = "CommerceSupportLiveChatStarted";
            public final static String COMMERCE_LIVE_CHAT_COMPLETE = "CommerceSupportLiveChatEnded";
            public final static String COMMERCE_SUPPORT_FEEDBACK = "CommerceSupportFeedbackReceived";
        }

        public interface Support {
            public final static String QOS = "SupportQualityOfService";
            public final static String LIVE_CHAT_START = "SupportLiveChatStarted";
            /**
             * Unlike the other values in this group, this one lacks the "Support" start, so a
             * filter on that prefix would skip it.
             */
            public final static String LIVE_CHAT_COMPLETE = "LiveChatEnded";
            public final static String REQUESTED_CALLBACK = "SupportRequestedPhoneCallback";
            public final static String SUPPORT_FEEDBACK = "SupportFeedbackReceived";
        }
        
        public interface Forecast {
            public final static String REQUEST = "ForecastRequest";
            public final static String FETCH = "ForecastFetch";
            public final static String FETCH_RESPONSE = "ForecastFetchResponse";
            public final static String RESPONSE = "ForecastResponse";
        }
        
        public interface Weather {
            public final static String REQUEST_TYPE = "WeatherReqType";
            public final static String HISTORIC_REQUEST_TYPE = "WeatherHistoricReqType";
            public final static String STATION_REQUEST_TYPE = "WeatherStationReqType";
            public final static String UV_INDEX = "WeatherUVIndex";
            public final static String STATION_RESPONSE = "WeatherStationResponse";
            public final static String MAP_LAYERS_RESPONSE = "WeatherMapLayersResponse";
            public final static String MAP_LAYER = "WeatherMapLayer";
            public final static String RESPONSE_FOR_TYPE = "WeatherResponseForType";
            public final static String RESPONSE_FOR_UV_INDEX = "WeatherResponseForUVIndex";
            public final static String RESPONSE_FOR_HISTORICAL = "WeatherResponseForHistorical";
        }
        
        /**
         * Values are grouped by the flight stage in the nested comments; the text itself carries
         * no stage marker, so that grouping exists only in this source.
         */
        public interface Drone {
            //1. Launch: 
            public final static String CONNECTED = "DroneConnected";
            public final static String DISCONNECTED = "DroneDisconnected";
            public final static String SET_MAX_ALTITUDE = "SetMaxAltitude";
            public final static String AUTO_RETURN_IN_SEC = "SetAutoReturnInSeconds";
            
            //2. Arming Success: 
            public final static String PRE_FLIGHT_CHECK_COMPLETED = "PreFlightCheckCompleted";
            public final static String AIR_BRONE = "DroneAirborne";
            public final static String REQUESTED_RET_TO_BASE = "RequestedReturnToBase";
            
            //3. Complete Flight Path Uplaod Success:
            public final static String FLIGHT_PATH_CREATED = "FlightPathCreated";
            public final static String FLIGHT_PATH_EDITED = "FlightPathEdited";
            public final static String FLIGHT_PATH_DELETED = "FlightPathDeleted";
            public final static String FLIGHT_PATH_UPLOADED = "FlightPathUploaded";
            
            //4. Fligh t Path Complete Success:
            public final static String FLYING_MODE = "FlyingMode";
            public final static String AUTO_RETURN_LOW_MEMORY = "AutoReturnLowMemory";
            public final static String LANDED = "DroneLanded";
            public final static String AUTO_RETURN_LOW_BATTERY = "AutoReturnLowBattery";
            public final static String FLIGHT_PATH_COMPLETED = "FlightPathCompleted";
            public final static String IN_FLIGHT_CHECK_COMPLETED = "InFlightCheckCompleted";
            public final static String TOOK_AERIAL_PIC = "TookAerialPicture";
            public final static String STARTED_AERIAL_VIDEO = "StartedAerialVideo";
            /**
             * Its own event name, differing from the plain started-video value only by the "Attr"
             * ending.
             */
            public final static String STARTED_AERIAL_VIDEO_ATTR = "StartedAerialVideoAttr";
            public final static String STOPPED_AERIAL_VIDEO = "StoppedAerialVideo";
            public final static String STARTED_AERIAL_TIME_LAPSE = "StartedAerialTimelapse";
            public final static String STOPPED_AERIAL_TIME_LAPSE = "StoppedAerialTimelapse";
            public final static String FIRST_PERSON_VIEW_ENABLE = "FirstPersonViewEnabled";
            public final static String FIRST_PERSON_VIEW_DISABLE = "FirstPersonViewDisabled";
        } 
        
        public interface Revenue {
            /**
             * Starts with "~" like the tilde payload keys, unlike every other event name in these
             * groups.
             */
            public final static String SEND_REVENUE = "~ecor";
        } 
        
        public interface Media {
            public final static String SEARCHED = "MediaSearched";
            public final static String RATED_ON_POINT_5 = "MediaRated";
            
            public final static String THUMBS_UP = "MediaThumbsUp";
            public final static String THUMBS_DOWN = "MediaThumbsDown";
            public final static String MEDIA_PLAYED = "MediaPlayed";
        } 

        public interface Bitcoin {
            public final static String SENT = "BitcoinSent";
            public final static String RECEVIED = "BitcoinReceived";
            public final static String VIEW_TRANSACTION = "BitcoinViewTransaction";
            
            public final static String SCAN_PRIVATE_KEY = "BitcoinScannedPrivateKey";
            public final static String IMPORT_PRIVATE_KEY = "BitcoinImportPrivateKey";
            public final static String REQUESTED = "BitcoinRequested";
        } 
        
        public interface HealthAndFitness {
            public final static String START = "HealthAndFitnessStarted";
            public final static String END = "HealthAndFitnessEnded";
            public final static String GOAL_COMPLETED = "HealthAndFitnessGoalCompleted";
            
            public final static String ACHIEVEMENT_RECEIVED = "HealthAndFitnessAchievement";
            public final static String STEP_GOAL_COMPLETED = "HealthAndFitnessStepGoal";
            public final static String FRIEND_CHALLENGED = "HealthAndFitnessChallengeFriend";
            public final static String CHALLENGE_ACCEPT = "HealthAndFitnessChallengeAccepted";
        } 
        
        public interface Game {
            public final static String LEVEL_START = "GamingLevelStart";
            public final static String LEVEL_END = "GamingLevelEnd";
            public final static String IN_GAME_ITEM_PURCHASE = "GamingPurchase";
            public final static String VIEW_SCORE_CARD = "GamingScorecardView";
            public final static String VIEW_LEADER_BOARD = "GamingLeaderBoard";
            public final static String VIEW_TUTORIAL  = "GamingTutorialView";
            public final static String VIEW_HELP = "GamingHelpView";
            public final static String START = "GamingStart";
            public final static String END = "GamingEnd";
            public final static String ACHIEVEMENT_EARNED = "GamingAchievementEarned";
            
            public final static String POWER_CONSUMED = "GamingPowerUpConsumed";
            public final static String CHALLENGE_ACCEPT = "GamingChallengeAccepted";
            public final static String CHALLENGE_DECLINE = "GamingChallengeDeclined";
            public final static String VIEW_SUMMARY = "GamingSummaryView";
            public final static String FRIEND_CHALLENGED = "GamingFriendChallenge";
        } 
        
        /**
         * Its value is the same "~a:Activation" as the general activation event at the end of this
         * group; both fold from three literals at compile time.
         */
        public interface CustomActivation {
            public final static String ACTIVATE = "~" + "a:" + "Activation";
        } 
        
        /**
         * Each commerce stage group uses the same four fields, with the value formed from the
         * stage word plus Started, Abandoned, Failed or Completed, e.g. "PaymentFailed"; the
         * billing, shipping and checkout groups follow the same pattern.
         */
        public interface CommercePayment {
            public final static String START = "PaymentStarted";
            public final static String ABANDON = "PaymentAbandoned";
            public final static String FAIL = "PaymentFailed";
            public final static String COMPLETE = "PaymentCompleted";
        } 
        
        public interface CommerceBilling {
            public final static String START = "BillingStarted";
            public final static String ABANDON = "BillingAbandoned";
            public final static String FAIL = "BillingFailed";
            public final static String COMPLETE = "BillingCompleted";
        } 
        
        public interface CommerceShipping {
            public final static String START = "ShippingStarted";
            public final static String ABANDON = "ShippingAbandoned";
            public final static String FAIL = "ShippingFailed";
            public final static String COMPLETE = "ShippingCompleted";
        } 
        
        public interface CommerceCheckout {
            public final static String START = "CheckoutStarted";
            public final static String ABANDON = "CheckoutAbandoned";
            public final static String FAIL = "CheckoutFailed";
            public final static String COMPLETE = "CheckoutCompleted";
        } 
        
        public interface CommerceItem {
            public final static String SHARE_ITEM = "ItemShare";
            public final static String RATE_ON_5_SCALE = "ItemRate";
            public final static String VIEW_PRICE = "ItemViewedPrice";
            public final static String VIEW_REVIEWS = "ItemViewedReviews";
            public final static String VIEW_DETAILS = "ItemViewedDetails";
            public final static String VIEW_ITEM = "ItemView";
            public final static String SCANNED_ITEM = "ItemScanned";
        }
        
        /**
         * All cart values start with "Cart"; the add-item variants extend "CartAddItem" with the
         * source, such as "CartAddItemFromDeals", while the plain add uses "CartAddedItem".
         */
        public interface CommerceCart {
            public final static String SHARE = "CartShare";
            public final static String ADD_ITEM = "CartAddedItem";
            public final static String REMOVE_ITEM = "CartRemoveItem";
            public final static String VIEW = "CartView";
            public final static String ADD_ITEM_FROM_SEARCH_RESULT = "CartAddItemFromSearchResults"; // Add from search results without checking.
            public final static String ADD_ITEM_FROM_PREV_ORDER = "CartAddItemFromPrevOrders";   // add from Order History without checkign
            public final static String ADD_ITEM_FROM_RECOMMENDATIONS = "CartAddItemFromRecommendations";   // Add item from Recommended items without checking
            public final static String ADD_ITEM_FROM_WISH_LIST = "CartAddItemFromWishList";  //  add from Wishlist to check if it is available
            public final static String ADD_ITEM_FROM_CURATED_LIST  = "CartAddItemFromCuratedList"; // We will try and add and see if it is available and place order
            public final static String ADD_ITEM_FROM_SUBSCRIPTION_LIST  = "CartAddItemFromSubs"; //Add from Subscriptions like Sync - My Monthly pick of the month
            public final static String ADD_ITEM_FROM_DEALS = "CartAddItemFromDeals";   // Add Deals  
        } 
        
        public interface CommerceBeacon {
            public final static String ENTER_REGION = "BeaconEnteredRegion"; // Entered Region Of Interest.
            public final static String EXIT_REGION = "BeaconExitedRegion"; //  Left the Region
            public final static String TRANSACTED_IN_REGION = "BeaconTransactedRegion"; // based on the above event..A beacon was detetced and a transction started. 
        } 
        
        public interface CommerceWishList {
            public final static String CREATE = "WishListCreated";
            public final static String REMOVE_ITEM = "WishListRemovedItem";
            public final static String ADD_ITEM = "WishListAddedItem";
            public final static String SHARE = "WishListShared";
            public final static String BROWSE = "WishListBrowsed";
        } 
        
        public interface CommerceCuratedList {
            public final static String CREATE = "CuratedListCreated";
            public final static String ADD_ITEM = "CuratedListAddedItem";
            public final static String REMOVE_ITEM = "CuratedListRemovedItem";
            public final static String SHARE = "CuratedListShared";
            public final static String PUBLISH  = "CuratedListPublished";
            public final static String BROWSE = "CuratedListBrowsed";
        } 
        
        public interface CommerceDiscovery {
            public final static String SEARCH = "DiscoverySearch";
            public final static String BROWSE_RECOMMENDATIONS = "DiscoveryBrowsedRecommendations"; // Recommendation Engines Algos and reviews.
            public final static String BROWSE_DEALS = "DiscoveryBrowsedDeals";  // Browsed Deals
            public final static String BROWSE_PREVIOUS_ORDERS = "DiscoveryBrowsedPrevOrders"; // Order History
            public final static String BROWSE_CATEGORY = "DiscoveryBrowsedCategory"; //  when any of Clothing, Shoes| Bags , Toys , Games , Home Improvement, Garden  , Jewelery are viewed
        } 
        
        public interface Social {
            public final static String FOUND_FRIEND = "SocialFoundFriends";
            public final static String INVITE_FRIEND = "SocialInviteFriend";
            public final static String LIKE = "SocialLike";
            public final static String SUBSCRIBE = "SocialSubscribe";
            public final static String FOLLOWED = "SocialFollow";
            public final static String CONTENT_SHARE_FOR_NETWORK_NAME = "SocialContentShare";
            
        } 
        
        public interface Tasks {
            public final static String ADD_TO_CALENDAR = "AddToCalendar";
        }
        
        public interface InAppPurchase {
            public final static String PRICE_LIST_VIEWED = "InAppPurchaseListView";
            public final static String BUY_CONTENT_WITH_ITEM_NAME = "InAppPurchaseBuy";
        }
        
        /**
         * The SMS value is the only one in this group without the "Message" start.
         */
        public interface Messaging {
            public final static String SEND = "MessageSent";
            public final static String VOICE_CALL = "MessageVoiceCall";
            public final static String NEW_CONVERSATION = "MessageNewConversation";
            public final static String RECEIVED = "MessageReceived";
            
            public final static String SMS = "SMSReceived";
        }
        
        public interface Content {
            public final static String RATE_ON_5_POINT_SCALE = "ContentRated";
            public final static String SEARCH = "ContentSearch";
            public final static String THUMBS_UP = "ContentThumbsUp";
            public final static String THUMBS_DOWN  = "ContentThumbsDown";
            public final static String VIEW  = "ContentView";
        }
        
        /**
         * Each login path has offered, started and completed events; registration declares them in
         * a different order, but every value stays distinct.
         */
        public interface Account {
            // PASSWORD
            public final static String PASSWORD_RESET_REQUESTED  = "AccountPasswordResetRequested";
            public final static String PASSWORD_RESET_COMPLETED  = "AccountPasswordResetCompleted";
            
            // Login
            public final static String LOGIN_OFFERED = "AccountLoginOffered";
            public final static String LOGIN_STARTED  = "AccountLoginStarted";
            public final static String LOGIN_COMPLETED = "AccountLoginCompleted";
            
            // Social LOgin
            public final static String SOCIAL_LOGIN_OFFERED = "AccountSocialLoginOffered";
            public final static String SOCIAL_LOGIN_STARTED  = "AccountSocialLoginStarted";
            public final static String SOCIAL_LOGIN_COMPLETED = "AccountSocialLoginCompleted";
            
            // Registration
            public final static String REGISTRATION_OFFERED  = "AccountRegistrationOffered";
            public final static String REGISTRATION_COMPLETED = "AccountRegistrationCompleted";
            public final static String REGISTRATION_STARTED = "AccountRegistrationStarted";
            
            // Acount Exit
            public final static String LOGOUT_COMPLETED = "AccountLogoutCompleted";
        }
        
        public interface Advocacy {
            public final static String FEEDBACK_PROVIDED  = "AdvocacyFeedbackProvided";
            public final static String REQUEST_RATING = "AdvocacyRequestRating";
            public final static String REQUEST_FOR_FEEDBACK  = "AdvocacyRequestForFeedback";
        }
        
        /**
         * Event names for ads, separate from the advertising keys earlier, which name record
         * fields rather than events.
         */
        public interface Advertising {
            public final static String AD_CLICK  = "AdClicked";
            public final static String AD_REQUEST  = "AdRequested";
            public final static String AD_RESPONSE  = "AdResponse";
        }

        public interface Activation {
            /**
             * Same text as the custom activation event; either field yields "~a:Activation".
             */
            public final static String ACTIVATE = "~" + "a:" + "Activation";
        }
    }
    
    public interface FlyingMode {
        public final static String HELICOPTER = "Helicopter";
        public final static String ATTITUDE = "Attitude";
        public final static String GPS_HOLD = "GPSHold";
    }
    
    // Identity keys
    public interface PyzeIdentityKeys {
        public final static String EAMIL_ID = "email_d";
        public final static String TWITTER_ID = "twitterId";
        public final static String FB_ID = "fbId";
        public final static String USERNAME = "user_name";
        public final static String APP_SPECIFIC_USER_ID = "appSpecificUserId";
        public final static String PHONE_NUMBER = "phoneNumber";
        /**
         * Values mix snake_case such as "user_name" with camelCase such as "phoneNumber"; each
         * key's text is fixed, so keep it exactly as written.
         */
        public final static String CHANGED = "identity_changed";
        public final static String PUSH_NOTIFICATION_ID = "pnid";
    }
    
    /**
     * Ordinals are 0 not provided, 1 success, 2 failed; reordering would change any stored or
     * compared ordinal.
     */
    public enum DeeplinkStatus {
        PyzeDeepLinkNotProvided,
        PyzeDeepLinkCallSuccessfull,
        PyzeDeepLinkCallFailed
    }

}
