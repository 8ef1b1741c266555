/*
 * Downloads one feed item's media into the app's media directory as a Runnable. HLS items go
 * through HlsDownloader segment by segment, and other items are fetched as a single HTTP file,
 * with network-quality and policy-manager checks before each attempt. run registers the feed with
 * the download manager, derives an expected size and asks the policy manager for permission. It
 * then dispatches through downloadContent and writes the outcome back to the feeds content
 * provider. The download methods fill fields such as expectedSize, responseHeaders, contentType,
 * maxAgeSeconds and downloadTimeMillis, which run reads afterwards. recordStats switches between
 * byte-range resuming with stats rows and conditional requests with stored headers and https
 * stream encryption.
 */
package com.akamai.android.sdk.internal;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;

import com.akamai.android.sdk.db.AnaProviderContract;
import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.net.AkaResponseHeaderParser;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.AkaURLStreamHandler;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;
import com.akamai.authentication.URLToken.URLTokenFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

class FeedResourceDownloader implements Runnable {

	private static final String TAG = "AnaResourceDndRunnable";

	/**
	 * run skips the download when at least this much of the hold time is still left since the last
	 * refresh.
	 */
	private static final long refreshThresholdMillis = TimeUnit.MINUTES.toMillis(15);
	private long downloadTimeMillis;
	/**
	 * Raw header map, either loaded from the feed's stored string or merged from responses, then
	 * encoded back into the feed row by run.
	 */
	private Map responseHeaders;

	/**
	 * Total length of the segment files found by the last scanExistingSegments call, reset on
	 * every scan.
	 */
	private long existingBytes = 0;
	private final boolean recordStats;
	private boolean fullDuration = false;
	/**
	 * Starts as the feed size, or Long.MIN_VALUE when the size is unknown, is passed to policy
	 * checks and is replaced by measured sizes after a download.
	 */
	private long expectedSize = 0;
	private long maxAgeSeconds = 0;
	private String contentType = "";
	/**
	 * Volatile because cancel can run on another thread while the retry and read loops poll this
	 * flag.
	 */
	private volatile boolean active = true;
	private HlsDownloader hlsDownloader = null;
	private int downloadMode = 0;
	private boolean signUrls;

	private AnaFeedItem feedItem;
	private Context context;
	private AnaDownloadPolicyManager policyManager;

	FeedResourceDownloader(AnaFeedItem feedItem, AnaDownloadPolicyManager dpm,
	        Context context, Boolean signUrls, boolean fullDuration, int downloadMode,
	        boolean recordStats) {
		this.policyManager = dpm;
		this.context = context;
		this.feedItem = feedItem;
		this.signUrls = signUrls;
		this.fullDuration = fullDuration;
		this.downloadMode = downloadMode;
		this.recordStats = recordStats;
	}

	/**
	 * Treats every file whose name contains "<videoFileName>_" as a segment named ..._<key>_<end>,
	 * mapping key to file name and adding its length to existingBytes. Returns the largest end
	 * plus one, or -1 when none match. For example, x_0_10 and x_1_20 give {0: x_0_10, 1: x_1_20}
	 * and return 21.
	 */
	private int scanExistingSegments(TreeMap segmentMap) {
		existingBytes = 0;
		
		String segmentPrefix = feedItem.getVideoFileName() + "_";
		String mediaPath = VocUtils.getMediaPath(context);
		
		int maxSequence = -1;
		
		File rootDir = new File(mediaPath);
		if (rootDir.exists()) {
			File[] allFiles = rootDir.listFiles();
			for (File f : allFiles) {
				String name = f.getName();
				if (name.contains(segmentPrefix)) {
					String[] tokens = f.getName().split("_");
					int length = tokens.length;
					segmentMap.put(Integer.parseInt(tokens[length - 2]), f.getName());
					int end = Integer.parseInt(tokens[length - 1]);
					existingBytes += f.length();
					if (end > maxSequence)
						maxSequence = end;
				}
			}
		}
		
		return maxSequence == -1 ? -1 : (maxSequence + 1);
	}
	
	/**
	 * Joins entries as key==value separated by ";;", after trimming one edge semicolon from each
	 * side, so that parseHeaders can split them back. A null or empty map gives "". The separator
	 * is added before the emptiness check, so skipped entries can still leave extra ";;".
	 */
	public static String encodeHeaders(Map responseHeaders) {
		StringBuilder sb = new StringBuilder();
		if (responseHeaders != null && responseHeaders.size() > 0) {
			for (Map.Entry<String, String> entry : ((Map<String, String>) responseHeaders).entrySet()) {
				if (sb.length() > 0)
					sb.append(";;");
				if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
					sb.append(stripSemicolons(entry.getKey()));
					sb.append("==");
					sb.append(stripSemicolons(entry.getValue()));
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Only used in non-stats mode. The first response's map is adopted as is, and later responses
	 * overwrite matching keys. The parser's expiry is divided by 1000 to store seconds.
	 */
	private void mergeHeaders(AkaResponseHeaderParser headerParser) {
		if (!recordStats) {
			Map headers = headerParser.getBareHeaders();
			if (this.responseHeaders == null)
				this.responseHeaders = headers;
			else {
				for (String key : ((Map<String, String>) headers).keySet()) {
					this.responseHeaders.put(key, headers.get(key));					
				}
			}
			this.maxAgeSeconds = headerParser.getExpiry()/1000;
		}
	}

	/**
	 * Returns the feed max age in seconds, capped by the hold-days preference when it is set and
	 * positive. For example, 1 day (86400 s) against a max age of 172800 gives 86400. Zero or
	 * negative days leave the max age unchanged.
	 */
	private int computeHoldSeconds(AnaFeedItem feedItem) {
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref.contains("content_hold_time")) {
			int holdDays = sharedPref.getInt("content_hold_time", 1);
			int holdTime = getMaxAge(feedItem);
			if (holdDays > 0)
				holdTime = Math.min((int) TimeUnit.DAYS.toSeconds(holdDays), holdTime);
			return holdTime;
		} else {
			return getMaxAge(feedItem);
		}
	}

	/**
	 * Removes at most one leading and one trailing semicolon after trimming, so ";a;" becomes "a"
	 * while ";;a" becomes ";a".
	 */
	private static String stripSemicolons(String value) {
		String str = value.trim();
		if (str.startsWith(";"))
			str = str.substring(1);
		if (str.endsWith(";"))
			str = str.substring(0 , str.length() - 1);
		return str;
	}
	
	/**
	 * Only a type equal to "m3u8" takes the HLS path; null, empty and every other type go to
	 * downloadNonHls.
	 */
	private boolean downloadContent() {
		String type = feedItem.getType();
		return !TextUtils.isEmpty(type) && type.equals("m3u8") ? downloadHls() : downloadNonHls(); 
	}

	/**
	 * Negative max ages and a null feed both yield 0.
	 */
	private int getMaxAge(AnaFeedItem feedItem) {
		return Math.max(0, feedItem != null ? feedItem.getMaxAge() : 0);
	}
	
	/**
	 * Adds each missing double quote separately, so abc becomes "abc", and an already quoted value
	 * is left as is.
	 */
	private String quoteEtag(String etag) {
		String str = etag;
		if (!str.startsWith("\""))
			str = "\"" + str;
		if (!str.endsWith("\""))
			str = str + "\"";
		return str;
	}

	/**
	 * Makes up to three attempts while active. Quality 2 skips an attempt and sets netWait,
	 * quality 1 sleeps 30 s first, and a policy refusal stops all attempts. Each attempt rescans
	 * the segments already on disk, so a retry resumes from what earlier attempts wrote.
	 */
	private boolean downloadHls() {
		final int maxRetries = 3;
		long totalDownloaded = 0;
		boolean result = false;
		
		// Snapshot of the expected size, used only in log messages.
		long existingSize = this.expectedSize;

		boolean policyWait = false, netWait = false;
		
		long startTime = System.currentTimeMillis();
		
		for (int i = 0; i < maxRetries && active; i++) {
			
			netWait = false;

			int state = CongestionDetector.getInstance(context).getNetworkQuality();
			if (state == 2) {
				Log.v(TAG, "downloadUrlHls: Download Skipped due to congestion = " + feedItem.getVideoFileName());
				netWait = true;
				continue;
			} else if (state == 1) {
				try {
					Thread.sleep(30000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			int permission = this.policyManager.isDownloadPermitted(this.expectedSize, feedItem);
			if (permission != AnaDownloadPolicyManager.POLICY_OK) {
				Log.d(TAG, "downloadUrlHls: Out of policy window, break " + feedItem.getVideoFileName());
				policyWait = true;				
				break;
			}
			
			Log.d(TAG, "downloadUrlHls: downloading url = "+ feedItem.getUrl()
				+ ", id = " + feedItem.getId());
			
			HashMap headers = AnaUtils.getBillingHeaders(context, feedItem.getId());
			
			hlsDownloader = new HlsDownloader(context, feedItem, downloadMode, headers);
			TreeMap segmentMap = new TreeMap();
			int startIndex = scanExistingSegments(segmentMap); 
			
			if (existingBytes > 0 && segmentMap.size() > 0)
				Log.d(TAG, "downloadUrlHls: Resuming download from segment#" + (segmentMap.size() + 1) + ", segment start pos: "
					+ startIndex + "sec, size: " + existingBytes);
			
			hlsDownloader.start(feedItem.getUrl(), feedItem.getPreferredBitrate(), startIndex, existingBytes, segmentMap, fullDuration);
			// wait for completion
			synchronized (hlsDownloader) {
				while (!hlsDownloader.isFinished()) {
					try {
						hlsDownloader.wait();
					} catch (InterruptedException e) {
						Log.e(TAG, "downloadUrlHls: " + e);
						break;
					}
				}
			}
			
			// Measured from before the first attempt, so the time includes congestion sleeps and
			// earlier attempts.
			downloadTimeMillis = System.currentTimeMillis() - startTime;
			totalDownloaded = hlsDownloader.getBytesWritten();
			if (hlsDownloader.isSuccess()) {
				result = true;
				Log.d(TAG, "Downloaded HLS content name: " + feedItem.getVideoFileName() 
						+ "*, size =  " + totalDownloaded + " took " + downloadTimeMillis);
				policyManager.updateDayUsage(totalDownloaded);
				break;
			}

			if (totalDownloaded > 0)
				Log.d(TAG, "Partial HLS content download, size = " + totalDownloaded + "/" + existingSize);
		}
		
		// Bytes already on disk before the last attempt plus bytes written in it; for example, 3
		// MB resumed and 2 MB fetched give 5 MB, which run stores as the feed size when it
		// differs.
		this.expectedSize = existingBytes + totalDownloaded;
		
		if (!result) {

			if (totalDownloaded > 0) {
				Log.d(TAG, "downloadUrlHls: Partial download downloadUrlHls: total size = " +  existingSize
					  + ", downloaded = " + totalDownloaded + " took " + downloadTimeMillis);
				policyManager.updateDayUsage(totalDownloaded);
			}
			
			// netWait is reset on each attempt, so only congestion on the final attempt or a
			// policy refusal prevents switching to another feed source.
			if (!netWait && !policyWait) {
				int exchange = AnaFeedController.switchFeedSource(context, feedItem.getId());
				if (exchange == 0) 
					Log.d(TAG, "downloadUrlHls: Changing feed stream... url: " + feedItem.getUrl());
				else if (exchange == 1) 
					Log.e(TAG, "downloadUrlHls: Feed id not found!!! Feed id = "
							+ feedItem.getId());
				else if (exchange == 2) 
					Log.d(TAG, "downloadUrlHls: Next Feed stream not available...");
			}
		} 

		return result;
	}

	/**
	 * Reverses encodeHeaders; pieces that don't split into exactly two parts on "==" are dropped,
	 * so "a==b;;c" gives {a=b}.
	 */
	private Map parseHeaders(String headers) {
		Map map = new HashMap();
		if (!TextUtils.isEmpty(headers)) {
			String[] pairs = headers.split(";;");
			for (String pair : pairs) {
				String[] kv = pair.split("==");
				if (kv.length == 2)  {
					map.put(kv[0], kv[1]);
				}
			}
		}
		return map;
	}

	/**
	 * In stats mode an existing file is resumed with a Range request when the server advertises
	 * byte ranges. Otherwise stored validators make the request conditional. Responses 200 and 206
	 * write the body, 304 keeps the file and returns true, and other codes move to the next
	 * attempt.
	 */
	private boolean downloadNonHls() {
		String urlString = feedItem.getUrl(), signedUrl = urlString;
		String mediaPath = VocUtils.getMediaPath(context);

		// Expected size on entry, compared with the file length after the loop to detect an
		// incomplete download.
		long size = this.expectedSize; 
		
		boolean policyWait = false, netWait = false;
		long startTime = 0;
		long totalRead = 0;
		boolean success = false;
		// whether the server accepts byte ranges; a partial file is kept for resuming when it does
		boolean ranges = false;

		File file = new File(mediaPath + feedItem.getVideoFileName());
		// Only non-stats downloads over https are encrypted on the way to disk.
		boolean encryptResource = !recordStats;

		try {
			startTime = System.currentTimeMillis();
			// The priority is not restored on return, so it stays lowered for the rest of this
			// thread's work.
			Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

			byte[] buffer = new byte[4096];
			BufferedOutputStream bos = null;
			URL touchUrl = null;

			int numberOfTries = 3;
			
			for (int i = 0; i < numberOfTries && active; i++) {

				netWait = false;

				bos = null;

				totalRead = 0;
				long existingLength = 0;

				// Network quality is only consulted in stats mode; otherwise it stays 0 and never
				// delays or skips an attempt.
				int quality = 0;
				if (recordStats) {				
					quality = CongestionDetector.getInstance(context).getNetworkQuality();
				}
				
				if (quality == 2) {
					Log.v(TAG, "downloadUrlNonHls: Download Skipped due to congestion = "
							+ feedItem.getVideoFileName());
					netWait = true;
					continue;
				} else if (quality == 1) {
					Thread.sleep(30000L);
				}
				
				AkaURLConnection conn = null;

				try {

					int permission = policyManager.isDownloadPermitted(this.expectedSize,
							feedItem);
					if (permission != AnaDownloadPolicyManager.POLICY_OK) {
						policyWait = true;
						Log.d(TAG,
								"downloadUrlNonHls: Out of policy window, break " + file.getName() + " " + file.length());
						break;
					}
					Log.d(TAG, "downloadUrlNonHls: downloading url = "
							+ feedItem.getUrl());

					if (signUrls)
						signedUrl = signUrl(urlString);
					
					touchUrl = new URL(null, signedUrl, new AkaURLStreamHandler());
					conn = (AkaURLConnection) touchUrl.openConnection();
					// Non-stats mode sends the WebView default user agent on API 17 and later, or
					// a fixed string on older releases. Stats mode uses the AnaUtils string.
					String userAgent = !recordStats
							? (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
									? WebSettings.getDefaultUserAgent(context)
									: "Mozilla/5.0 (Linux; Android 6.0; Nexus 5 Build/MRA58K; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/46.0.2490.76 Mobile Safari/537.36")
							: AnaUtils.getUserAgentString(context);

					// A new file starts empty. In stats mode an existing file is probed for range
					// support. In non-stats mode the stored etag and last-modified values are sent
					// so the server can answer 304.
					if (!file.exists()) {
						file.createNewFile();
					} else if (recordStats) {
						existingLength = file.length();
						ranges = supportsRanges(signedUrl);
					} else {
						responseHeaders = parseHeaders(feedItem.getRespHeaders());
						if (responseHeaders.containsKey("etag")) {
							conn.setRequestProperty("If-None-Match", quoteEtag((String) responseHeaders.get("etag")));
						}
						if (responseHeaders.containsKey("last-modified")) {
							conn.setRequestProperty("If-Modified-Since", (String) responseHeaders.get("last-modified"));
						}
					}

					conn.setRequestProperty("x-user-type", "sdk");
					conn.setRequestProperty("User-Agent", userAgent);
					conn.setRequestMethod("GET");
					conn.setReadTimeout(10000);

					if (recordStats) {
						HashMap headers = AnaUtils.getBillingHeaders(context, feedItem.getId());
						if (headers != null) {
							for (Map.Entry<String, String> entry : ((Map<String, String>) headers).entrySet()) {
								conn.setRequestProperty(entry.getKey(), entry.getValue());																
							}
						}						
					}
					
					// Resuming needs bytes on disk, range support and stats mode together. The
					// file is then opened for append, and 1000000 bytes on disk request
					// "bytes=1000000-".
					if (existingLength > 0 && ranges && recordStats) {
						Log.d(TAG, "Resume download " + file.getName() + " feed "
								+ feedItem.getTitle() + " from " + existingLength);
						conn.setRequestProperty("Range", "bytes=" + existingLength
								+ "-");
						bos = new BufferedOutputStream(new FileOutputStream(
								file, true));
					}

					conn.connect();

					int code = conn.getResponseCode();
					contentType = conn.getContentType();
					
					AkaResponseHeaderParser headerParser = new AkaResponseHeaderParser(conn.getResponseHeaders());
					if (code == 200 || code == 206) {
						// This returns at once without retrying, so the partial-file cleanup after
						// the loop is not reached, though finally still closes the stream.
						if (!recordStats && !headerParser.canDownload()) {
							Log.w(TAG, "Content not downloadable: " + feedItem.getUrl());
							return false;
						}
						// A 200 means the whole body is coming despite the Range header, so the
						// append stream is replaced by one that overwrites the file; a 206 keeps
						// appending.
						if (code == 200 && bos != null) {
							bos.close();
							bos = null;
						}
						if (bos == null)
							bos = new BufferedOutputStream(
									new FileOutputStream(file));
					} else if (code == 304) {
						downloadTimeMillis = System.currentTimeMillis() - startTime;
						Log.d(TAG, "304 not modified: "
								+ feedItem.getUrl());
						mergeHeaders(headerParser);
						return true;
					} else {
						// Other status codes retry immediately, without the two-second pause used
						// for exceptions.
						continue;
					}

					InputStream is = conn.getInputStream();
					if (encryptResource && touchUrl.getProtocol().equals("https")) {
						CipherHelper ch = new CipherHelper(context);
						is = ch.encryptStream(is);
					}
					// getContentLength gives -1 when the length is unknown, and for a 206 it is
					// only the remaining range. Only positive values replace expectedSize, and
					// only in non-stats mode.
					int fileSize = conn.getContentLength();
					if (fileSize > 0 && !recordStats) {
						this.expectedSize = fileSize;
					}
					if (!ranges && size != fileSize) {
						Log.d(TAG,
								"downloadUrlNonHls: Size mismatch " + file.getName() + " " + feedItem.getTitle() + " "
										+ size + " " + fileSize);
					}
					// Cancellation is checked once per 4096-byte chunk. Each chunk is flushed and
					// reported with the cumulative bytes and the elapsed milliseconds.
					while (active) {
						int bytesRead = is.read(buffer);
						if (bytesRead <= 0) {
							break;
						}
						bos.write(buffer, 0, bytesRead);
						bos.flush();
						totalRead += bytesRead;
						long now = System.currentTimeMillis();
						AnaUtils.sendDownloadData(context, feedItem,
								totalRead, now - startTime);
					}
					is.close();
					// When the expected size disagrees with the content length, the measured file
					// length becomes the expected size.
					if (expectedSize != fileSize) {
						expectedSize = file.length();
					}
					// Retries when cancelled, or when the file is shorter than the expected size
					// (or that size is negative) and fewer bytes were read than advertised. For
					// example, size 5000, file 3000 and a read of 3000 of 5000 retries. An unknown
					// length of -1 is never exceeded, so it counts as complete.
					if (!active || ((size < 0 || file.length() < size) && totalRead < fileSize)) {
						continue;
					}
					downloadTimeMillis = System.currentTimeMillis() - startTime;
					if (ranges) {
						Log.d(TAG,
								"downloadUrlNonHls: Range Downloaded  file with size "
										+ file.getName() + " " + file.length() + " took "
										+ downloadTimeMillis + " "
										+ totalRead);
					} else {
						Log.d(TAG,
								"downloadUrlNonHls: Downloaded  file with size "
										+ file.getName() + " " + file.length() + " took "
										+ downloadTimeMillis + " "
										+ totalRead);
					}

					// Aligning size with the file length keeps the check after the loop from
					// treating this success as partial.
					size = file.length();

					success = true;
					policyManager.updateDayUsage(totalRead);
					mergeHeaders(headerParser);
					break;
				} catch (Exception e) {
					Log.i(TAG,
							"downloadUrlNonHls: Cannot get connection, wait and attempt "
									+ i);

					synchronized (this) {
						try {
							wait(2000);
						} catch (InterruptedException ie) {
						}
					}
				} finally {
					// Runs on every exit from an attempt, including the early returns and
					// continues, so the stream is closed and the connection released.
					if (bos != null) {
						bos.flush();
						bos.close();
					}
					if (conn != null)
						conn.disconnect();
				}
			}

		} catch (Exception e) {
			Log.i(TAG, "downloadUrlNonHls: Cannot download file "
					+ file.getName());
		}
		
		// A mismatch means no attempt completed. Bytes on disk are still charged to day usage.
		if (file.length() != size) {
			if (file.length() > 0) {
				Log.d(TAG, "downloadUrlNonHls: Partial download " + file.getName() + " " + file.length() + " took "
					 + downloadTimeMillis);
				policyManager.updateDayUsage(file.length());
			}
			
			// The partial file is kept for a later resume only when ranges are supported and it is
			// non-empty. Otherwise it is renamed to a timestamp-suffixed path, deleted, and the
			// feed source switched unless congestion or policy caused the stop.
			if (!ranges || file.length() == 0) {
				File tmpFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
				file.renameTo(tmpFile);
				tmpFile.delete();
				success = false;
				if (!netWait && !policyWait ) {
					int exchange = AnaFeedController.switchFeedSource(context, feedItem.getId());
					if (exchange == 0) 
						Log.d(TAG, "downloadUrlNonHls: Changing feed stream... url: " 
								+ feedItem.getUrl());
					else if (exchange == 1) 
						Log.e(TAG, "downloadUrlNonHls: Feed id not found!!! Feed id = " 
								+ feedItem.getId());
					else if (exchange == 2) 
						Log.d(TAG, "downloadUrlNonHls: Next Feed stream not available...");
				}
			}
		}

		return success;
	}
	
	/**
	 * Reading a header field makes HttpURLConnection connect on its own. Only an exact "bytes"
	 * value counts, and any IOException yields false.
	 */
	private boolean supportsRanges(String urlString) {
		boolean doesSupportRanges = false;
		HttpURLConnection connection = null;
		try {
			URL url = new URL(urlString);
			connection = (HttpURLConnection)url.openConnection();
			
			String rangeValue = connection.getHeaderField("Accept-Ranges");
			if (rangeValue != null && rangeValue.equals("bytes")) {
				doesSupportRanges = true;
			}
		} catch (IOException e) {
			
		} finally {
			if (connection != null)
				connection.disconnect();
		}

		return doesSupportRanges;
	}
	
    /**
     * Generates a token for the URL path valid for 3000 seconds from now, using a key chosen by
     * provider name. The query part of the tokenized URL is appended to the given URL. On any
     * exception the URL is returned unchanged.
     */
    public String signUrl(String url){

    	String secretKey = feedItem.getProvider().equals("cnbc") ? "<provider-token-key>" : "<default-token-key>";

        try {
            long windowSeconds = 3000;
            String vocAgent = "";        	
            URLTokenFactory urlTokenFactory = new URLTokenFactory();
            URL myURL = new URL(url);
            String resourcePath = myURL.getPath();
            long currentTimeInSecs = System.currentTimeMillis() / 1000;
            boolean aclAuth = false;
            String tokenizedUrl = urlTokenFactory.generateURL(resourcePath,
                    null, windowSeconds, secretKey, vocAgent,
                    currentTimeInSecs, aclAuth);
            String[] tokenizedUrlComponents = tokenizedUrl.split("\\?");
            if (tokenizedUrlComponents.length > 1) {
                url += "?" + tokenizedUrlComponents[1];
            }
        } catch (Exception e) {
            Log.v(TAG,"Exception generating token"+url );
        }
        return url;
    }

	/**
	 * Clears the flag polled by both download paths and forwards it to the current HLS downloader
	 * so it can stop too.
	 */
	public void cancel() {
		this.active = false;
		if (hlsDownloader != null)
			hlsDownloader.setDownloadPermitted(this.active);
	}

	/**
	 * Acts only for the same feed id while still active, so repeated calls do nothing.
	 */
	public void cancelIfMatches(AnaFeedItem feed) {
		if (feedItem.getId().equals(feed.getId()) && active)
			cancel();
	}
	
	/**
	 * When addFeed returns false, nothing is downloaded or written.
	 */
	@Override
	public void run() {
		
		final AnaDownloadManager downloadManager = AnaDownloadManager.getInstance(context);
		if (downloadManager.addFeed(feedItem.getId())) {
			try {

				expectedSize = feedItem.getSize();
				// A missing or non-positive size becomes Long.MIN_VALUE, so every size comparison
				// later treats it as unknown.
				expectedSize = expectedSize > 0 ? expectedSize
						: Long.MIN_VALUE;
				
				// For HLS items longer than the configured limit, the expected size is scaled by
				// duration; for example, 600 MB over 3600 s with a 1800 s limit gives 300 MB.
				if (!fullDuration) {
					SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
					int contentDuration = sharedPref.getInt("max_content_duration", 0);
					if (feedItem.getType().equals("m3u8") 
							&& feedItem.getDuration() > contentDuration && contentDuration > 0) {
						expectedSize = (long) ((double) expectedSize / feedItem.getDuration() * contentDuration);
					}
				}

				int permit = policyManager.isDownloadPermitted(expectedSize, feedItem);

				ContentValues values = new ContentValues();

				if (permit == AnaDownloadPolicyManager.POLICY_OK) {
					if (!recordStats) {
						// With a hold of one day, a refresh 1 hour ago leaves 23 hours and is
						// skipped, while a refresh 23 h 50 min ago leaves 10 minutes, under 15,
						// and is downloaded again.
						long refreshTime = feedItem.getRefreshTimeStamp();
						// content refreshed recently enough is only marked ready, not downloaded again
						if (refreshTime > 0 && refreshTime + TimeUnit.SECONDS.toMillis(computeHoldSeconds(feedItem))
								- System.currentTimeMillis() >= refreshThresholdMillis) {
							values.clear();
							values.put("resourceready", true);
							context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()) , values, null, null);
							return;
						}
						values.clear();
						// The feed is marked not ready before downloading, so readers don't treat
						// a file being rewritten as usable.
						values.put("resourceready", false);
						context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()) , values, null, null);
					}
					if (downloadContent()) {
						values.clear();
						values.put("resourceready", true);
						values.put("status", 0);
						// The size is written only when it is known and differs from the stored
						// one.
						if (this.expectedSize > 0 && this.expectedSize != feedItem.getSize()) {
							values.put("size", this.expectedSize);
						}
						if (!recordStats) {
							values.put("responseheaders", encodeHeaders(responseHeaders));
							values.put("maxage", maxAgeSeconds);
							values.put("refreshtimestamp", System.currentTimeMillis());						
							// The content type of the last response replaces the feed type when it
							// differs.
							if (!TextUtils.isEmpty(contentType) && !contentType.equals(feedItem.getType())) {
								values.put("feedtype", contentType);
							}
						}
						context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()) , values, null, null);
						
						// Stats mode also records a row with the size, the finish time, the
						// duration in seconds as a float and the network type.
						if (recordStats) {
							values.clear();
							values.put("_id", feedItem.getId());
							values.put("downloadsize", expectedSize);
							values.put("downloadtime", System.currentTimeMillis());
							values.put("downloadduration", downloadTimeMillis / 1000.0F);
							values.put("downloadtype", AnaUtils.getCurrentNetworkType(context));
							context.getContentResolver().insert(AnaProviderContract.DOWNLOAD_STATS_URI, values);
						}
	
					} else {
						// A cancelled download leaves the feed visible; any other failure hides
						// it.
						if (!active) {
							values.put("hidden", 0);
						} else {
							values.put("hidden", 1);
						}
						if (this.expectedSize > 0 && this.expectedSize != feedItem.getSize()) {
							values.put("size", this.expectedSize);
						}
						if (!recordStats && !TextUtils.isEmpty(contentType) && !contentType.equals(feedItem.getType())) {
							values.put("feedtype", contentType);
						}
						context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()) , values, null, null);
					}
				} else {
					// A feed refused by the policy manager is hidden without any download attempt.
					values.put("hidden", 1);
					context.getContentResolver().update(Uri.parse(AnaProviderContract.CONTENT_URI_FEEDS.toString() + "/" + feedItem.getId()) , values, null, null);
				}
			} finally {
				// Runs even after the early return for recently refreshed content, so the feed is
				// always deregistered.
				downloadManager.removeFeed(feedItem.getId());
			}
		}
	}
}
