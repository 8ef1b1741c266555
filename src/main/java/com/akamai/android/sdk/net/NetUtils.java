package com.akamai.android.sdk.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

class NetUtils {

	/**
	 * @param c context, if available
	 * @return battery level or -1 if unknown.
	 */
	static int batteryLevel(Context c) {
		// A null context gives -1 rather than failing.
		return c != null ? AnaUtils.getBatteryLevel(c) : -1;
	}

	static boolean isBatteryCharging(Context c) {
		return c != null ? AnaUtils.isBatteryCharging(c) : false;
	}

	static int maxAge(AnaFeedItem feedItem) {
		int ret = 0;
		if (feedItem != null) ret = feedItem.getMaxAge();
		// Negative max-age values from the feed are clamped to 0.
		ret = Math.max(0, ret);
		return ret;
	}

	/**
	 * Return the effective max-age of the content, considering two things.
	 * 1) The max-age returned.
	 * 2) The effective admin-set content hold time, if any.
	 *
	 * @param feedItem feed item
	 * @param prefs shared preferences or other thing with equivalent functionality
	 * @return effective max age in seconds
	 */
	static int effectiveMaxAge(AnaFeedItem feedItem, SharedPreferences prefs) {
		if (prefs.contains("content_hold_time")) {
			int maxDays = prefs.getInt("content_hold_time", 1);
			// A stored hold time of zero or below is treated as if none were set.
			if (maxDays > 0) {
				// For example a hold time of 2 days gives 172800 seconds, and the smaller of that
				// and the feed's max-age is used.
				final int maxSeconds = (int)TimeUnit.DAYS.toSeconds(maxDays);
				return Math.min(maxSeconds, maxAge(feedItem));
			}
		}

		return maxAge(feedItem);
	}

	static int signalStrength(VocAccelerator va) {
		int ret = -1;
		// Reports -1 unless the signal-strength preference is enabled.
		if (va.getSecurePreferenceBoolean("get_sigstrength", false)) {
			ret = va.getSignalStrength();
		}
		return ret;
	}

	/**
	 * Determine the type of network that's connected.
	 *
	 * Return "wifi" if connected to wifi.  Otherwise return "cellular",
	 * with the subtype appended when known, or "" if not connected.
	 */
	static String networkType(ConnectivityManager connMgr) {
		String networkType = "";
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo cell;

		if ((wifi != null) && wifi.isConnected()) {
			// Connected to wifi; return magic string.
			networkType = "wifi";
		} else if ((cell = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)) != null &&
				cell.isConnected()) {
			networkType = "cellular";
			String subtype = cell.getSubtypeName();
			if (!TextUtils.isEmpty(subtype)) networkType += "/" + subtype;
		}

		return networkType;
	}


	/** Get url as a string, optionally removing query parameters. */
	static String stripQuery(String url, VocAccelerator va) {
		String ret = url;
		boolean removeQuery = va.getSecurePreferenceBoolean("ignore_query", false);

		if (removeQuery) {
			int query = url.indexOf("?");
			// A '?' at position 0 is not stripped, so the url stays unchanged.
			if (query > 0) {
				ret = url.substring(0, query);
			}
		}

		return ret;
	}

	/**
	 * Encode headers as key==value pairs separated by ";;".
	 */
	static String encodeHeaders(Map headers) {
		StringBuilder ret = new StringBuilder();
		if ((headers != null) && (headers.size() > 0)) {
			// Keys and values are cast to String; other types in the map would fail here.
			for (Map.Entry<String,String> entry : (Set<Map.Entry<String,String>>)headers.entrySet()) {
				// For example {a=1, b=2} becomes "a==1;;b==2", with separators only between
				// entries.
				if (ret.length() > 0) ret.append(";;");

				ret.append(trimSemicolons(entry.getKey()));
				ret.append("==");
				ret.append(trimSemicolons(entry.getValue()));
			}
		}
		return ret.toString();
	}

	static URL toUrl(String url, boolean useHttps) throws MalformedURLException {
		// Without the installed factory, the URL uses whatever handler the platform resolves.
		if (!DefaultProtocolInit.installed) {
			return new URL(url);
		} else {
			URLStreamHandler handler = useHttps ?
				DefaultProtocolInit.secureHandler : DefaultProtocolInit.plainHandler;
			return new URL(null, url, handler);
		}
	}

	static Map parseHeaders(String encodedHeaders) {
		Map ret = new HashMap();

		if (!TextUtils.isEmpty(encodedHeaders)) {
			// Entries separated by ";;" that don't split into exactly a key
			// and a value around "==" are ignored.
			String[] pairs = encodedHeaders.split(";;");
			for (String entry : pairs) {
				// A value containing "==" splits into more than two parts and the entry is
				// dropped; keys are lowercased, so encoding then parsing is not an exact round
				// trip.
				String[] pair = entry.split("==");
				if (pair.length == 2) {
					ret.put(pair[0].toLowerCase(), pair[1]);
				}
			}
		}

		return ret;
	}

	/**
	 * Merge the bare response headers into the feed's headers, then store
	 * them together with the expiry and refresh time of the feed.
	 */
	static void updateFeedHeaders(Map httpHeaders, Map headers, Context c, AnaFeedItem feedItem) {
		AkaResponseHeaderParser parser = new AkaResponseHeaderParser(httpHeaders);

		Map bareHeaders = parser.getBareHeaders();
		for (String header : (Set<String>)bareHeaders.keySet()) {
			headers.put(header, bareHeaders.get(header));
		}

		// Expiry in milliseconds is stored as seconds, rounded down.
		long maxAge = parser.getExpiry() / 1000;
		ContentValues values = new ContentValues();
		values.put("responseheaders", NetUtils.encodeHeaders(headers));
		values.put("maxage", maxAge);
		values.put("refreshtimestamp", System.currentTimeMillis());
		c.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()), values, null, null);
	}

	/**
	 * Sum of the byte lengths of all header keys and values, skipping
	 * entries with a null key or value.
	 */
	static long totalHeaderBytes(Map headers) {
		long count = 0;
		for (Map.Entry<String,String> entry :
				(Set<Map.Entry<String,String>>) headers.entrySet()) {
			if ((entry.getKey() != null) && (entry.getValue() != null)) {
				// Uses the platform default charset for the byte count.
				int keyLength = entry.getKey().getBytes().length;
				int valueLength = entry.getValue().getBytes().length;
				count += keyLength + valueLength;
			}
		}

		return count;
	}

	/**
	 * @param va accelerator
	 * @return comma separated latitude longitude, with no space between
	 * them, or "" if not available.
	 */
	static String location(VocAccelerator va) {
		boolean getLocation = va.getSecurePreferenceBoolean("get_location", false);
		StringBuilder sb = new StringBuilder();
		if (getLocation) {
			Location location = AnaUtils.getLocation(va.getAppContext());
			if (location != null) {
				sb.append(location.getLatitude());
				sb.append(',');
				sb.append(location.getLongitude());
			}
		}
		return sb.toString();
	}

	/**
	 * Trim whitespace, then drop one leading and one trailing ';'.
	 */
	static String trimSemicolons(String s) {
		String trimmed = s.trim();
		if (trimmed.startsWith(";")) {
			trimmed = trimmed.substring(1);
		}
		// Only one semicolon is removed at each end; for example " ;;a; " becomes ";a".
		return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}

	static boolean hasValidator(String url) {
		return url.contains("last-modified") || url.contains("etag");
	}

    static String quoteEtag(String etag) {
            if (!etag.startsWith("\"")) etag = "\"" + etag;
            if (!etag.endsWith("\"")) etag = etag + "\"";
            return etag;
    }

	/**
	 * Contains the http cache-control.
	 */
	static class CacheControl {
		private boolean noCache = false;
		/**
		 * Integer.MIN_VALUE marks a directive that was absent from the header.
		 */
		private int maxAge = Integer.MIN_VALUE;
		private int maxStale = Integer.MIN_VALUE;

		CacheControl(String cc) {
			AkaResponseHeaderParser.HeaderParser.CacheControlHandler handler =
				new AkaResponseHeaderParser.HeaderParser.CacheControlHandler() {

					@Override
					public void handle(String key, String value) {
						if ("no-cache".equalsIgnoreCase(key)) {
							noCache = true;
						} else if ("max-stale".equalsIgnoreCase(key)) {
							maxStale = AkaResponseHeaderParser.HeaderParser.parseSeconds(value);
						} else if ("max-age".equalsIgnoreCase(key)) {
							maxAge = AkaResponseHeaderParser.HeaderParser.parseSeconds(value);
						}
					}
				};

			if (!TextUtils.isEmpty(cc)) {
				AkaResponseHeaderParser.HeaderParser.parseCacheControl(cc, handler);
			}
		}

		public boolean isNoCache() {
			return noCache;
		}

		public int getMaxAge() {
			return maxAge;
		}

		public int getMaxStale() {
			return maxStale;
		}
	}
}
