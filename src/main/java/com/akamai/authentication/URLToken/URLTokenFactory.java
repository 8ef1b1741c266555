package com.akamai.authentication.URLToken;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a URL with a time-limited token: the query parameter
 * <code>param=&lt;expiry&gt;_&lt;digest&gt;</code> is appended, where expiry is
 * start time + window (epoch seconds) and digest is the hex HMAC-SHA256, keyed
 * with the salt, of "url:expiry:extract".
 */
public class URLTokenFactory {

	private static final String VERSION = "1.0";
	private static final String DEFAULT_PARAM = "__gda__";
	private static final String ALGORITHM = "HmacSHA256";

	public static String getVersion() {
		return VERSION;
	}

	public String generateURL(String url, String param, long window, String salt, long startTime) {
		return generateURL(url, param, window, salt, null, startTime);
	}

	public String generateURL(String url, String param, long window, String salt,
			String extract, long startTime) {
		return generateURL(url, param, window, salt, extract, startTime, false);
	}

	/**
	 * @param startTime epoch seconds; 0 or less means now
	 * @param extensionFix repeat the path's file extension at the end of the URL
	 */
	public String generateURL(String url, String param, long window, String salt,
			String extract, long startTime, boolean extensionFix) {
		if (url == null || url.length() == 0)
			throw new IllegalArgumentException("URL is required");
		if (salt == null || salt.length() == 0)
			throw new IllegalArgumentException("Salt is required");
		if (window <= 0)
			throw new IllegalArgumentException("Window must be a positive number of seconds");
		if (param == null || param.length() == 0)
			param = DEFAULT_PARAM;
		if (startTime <= 0)
			startTime = System.currentTimeMillis() / 1000;

		long expiry = startTime + window;
		String digest = digest(salt, url + ":" + expiry + ":" + (extract == null ? "" : extract));
		StringBuilder sb = new StringBuilder(url);
		sb.append(url.indexOf('?') < 0 ? '?' : '&');
		sb.append(param).append('=').append(expiry).append('_').append(digest);

		if (extensionFix) {
			int q = url.indexOf('?');
			String path = q < 0 ? url : url.substring(0, q);
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/'))
				sb.append("&ext=").append(path.substring(dot));
		}
		return sb.toString();
	}

	private static String digest(String key, String message) {
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), ALGORITHM));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (java.security.GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
