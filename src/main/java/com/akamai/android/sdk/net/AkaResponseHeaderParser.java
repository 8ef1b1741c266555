package com.akamai.android.sdk.net;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Reads the caching rules of a response from its flattened headers
 * (String to String, in the server's key case).
 */
public class AkaResponseHeaderParser {

	/** Headers that belong to one transfer, not to a stored copy. */
	private static final Set<String> TRANSFER_HEADERS = new HashSet<String>(Arrays.asList(
			"connection", "keep-alive", "proxy-authenticate", "proxy-authorization", "te",
			"trailer", "transfer-encoding", "upgrade", "content-length"));

	private final Map<String, String> headers = new HashMap<String, String>();
	private boolean noStore = false;
	private boolean noCache = false;
	private int maxAge = -1;

	public AkaResponseHeaderParser(Map responseHeaders) {
		if (responseHeaders != null) {
			for (Map.Entry<String, String> entry : ((Map<String, String>) responseHeaders).entrySet()) {
				if (entry.getKey() != null && entry.getValue() != null)
					headers.put(entry.getKey().toLowerCase(Locale.US), entry.getValue());
			}
		}
		String cacheControl = headers.get("cache-control");
		if (cacheControl != null) {
			HeaderParser.parseCacheControl(cacheControl, new HeaderParser.CacheControlHandler() {
				@Override
				public void handle(String directive, String parameter) {
					if ("no-store".equalsIgnoreCase(directive)) {
						noStore = true;
					} else if ("no-cache".equalsIgnoreCase(directive)) {
						noCache = true;
					} else if ("max-age".equalsIgnoreCase(directive)) {
						maxAge = HeaderParser.parseSeconds(parameter);
					}
				}
			});
		}
		String pragma = headers.get("pragma");
		if (pragma != null && pragma.toLowerCase(Locale.US).contains("no-cache"))
			noCache = true;
	}

	/** False when the response may not be stored (Cache-Control: no-store). */
	public boolean canDownload() {
		return !noStore;
	}

	/**
	 * Freshness lifetime in milliseconds: 0 under no-cache or no-store, else
	 * max-age, else Expires less Date (or now), else 0.
	 */
	public long getExpiry() {
		if (noStore || noCache)
			return 0;
		if (maxAge >= 0)
			return maxAge * 1000L;
		Date expires = parseDate(headers.get("expires"));
		if (expires == null)
			return 0;
		Date served = parseDate(headers.get("date"));
		long from = served != null && served.getTime() != 0 ? served.getTime() : System.currentTimeMillis();
		return Math.max(0, expires.getTime() - from);
	}

	public String getContentType() {
		return headers.get("content-type");
	}

	/** The headers to keep with a stored copy: lowercase keys, transfer headers left out. */
	public Map getBareHeaders() {
		Map<String, String> bare = new HashMap<String, String>();
		for (Map.Entry<String, String> entry : headers.entrySet()) {
			if (!TRANSFER_HEADERS.contains(entry.getKey()) && !entry.getKey().startsWith("x-android-"))
				bare.put(entry.getKey(), entry.getValue());
		}
		return bare;
	}

	private static Date parseDate(String value) {
		if (value == null)
			return null;
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			return format.parse(value.trim());
		} catch (ParseException e) {
			// an invalid date such as "0" means already expired
			return new Date(0);
		}
	}

	/** Splits a Cache-Control value into its directives. */
	static class HeaderParser {

		interface CacheControlHandler {
			void handle(String directive, String parameter);
		}

		/**
		 * Calls the handler once for each directive, in order, with its
		 * parameter unquoted, or null when it has none.
		 */
		static void parseCacheControl(String value, CacheControlHandler handler) {
			int pos = 0;
			int length = value.length();
			while (pos < length) {
				int end = indexOf(value, pos, ",=");
				String directive = value.substring(pos, end).trim();
				String parameter = null;
				pos = end + 1;
				if (end < length && value.charAt(end) == '=') {
					while (pos < length && value.charAt(pos) == ' ')
						pos++;
					if (pos < length && value.charAt(pos) == '"') {
						int close = value.indexOf('"', pos + 1);
						if (close < 0)
							close = length;
						parameter = value.substring(pos + 1, close);
						pos = indexOf(value, close, ",") + 1;
					} else {
						int comma = indexOf(value, pos, ",");
						parameter = value.substring(pos, comma).trim();
						pos = comma + 1;
					}
				}
				if (directive.length() > 0)
					handler.handle(directive, parameter);
			}
		}

		private static int indexOf(String value, int from, String chars) {
			for (int i = from; i < value.length(); i++) {
				if (chars.indexOf(value.charAt(i)) >= 0)
					return i;
			}
			return value.length();
		}

		/**
		 * Delta-seconds as an int: clamped to Integer.MAX_VALUE, negative as 0,
		 * and -1 when absent or not a number.
		 */
		static int parseSeconds(String value) {
			if (value == null || !value.trim().matches("-?\\d+"))
				return -1;
			String digits = value.trim();
			if (digits.startsWith("-"))
				return 0;
			// past what a long holds is still past what an int holds
			return digits.length() > 18 ? Integer.MAX_VALUE
					: (int) Math.min(Long.parseLong(digits), Integer.MAX_VALUE);
		}
	}
}
