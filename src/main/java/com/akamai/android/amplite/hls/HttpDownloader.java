/*
 * Performs one blocking HTTP GET per loadFile call through HttpURLConnection and returns the whole
 * body as a byte array, or null on any failure. Each request carries a fixed User-Agent, an
 * optional Host override, the referer, extra headers, a byte range and the stored cookies.
 * Redirects that the connection does not follow itself are followed by recursion, counted per
 * instance. After a successful read it records the transfer rate, the final URL and, on request,
 * the Set-Cookie values, which callers read back and pass to later requests with setCookies.
 * cancelDownload, called from another thread, sets a flag that the read loop checks between
 * chunks.
 */
package com.akamai.android.amplite.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.android.amplite.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.ByteArrayBuffer;

public class HttpDownloader {

	// Http Connection definitions
	HttpURLConnection connection = null;
	/**
	 * Held in a field so that cancelDownload can close it from another thread while loadFile is
	 * blocked reading.
	 */
	BufferedInputStream inputBuffer = null;

	/**
	 * Counts the redirects of one request; it is reset when that request ends.
	 */
	private int redirectCount = 0;
	private final int maxRedirects = 5;

	private long expiration = 0;
	private int bandwidth = 0;
	private int lastHttpResponseCode = 0;

	/**
	 * Stays true until resetCancelDownload is called, and while it is set every read loop returns
	 * null.
	 */
	private volatile boolean downloadCanceled = false;
	private Hashtable cookies = null;
	private String referer = "";
	private String processedURL = null;
	private boolean outOfMemoryRaised = false;
    
    public HttpDownloader () {
    }
    
	public void cancelDownload() {
    	Log.d ("HttpDownloader", "Cancel download requested");
    	downloadCanceled = true;
    	// On older platforms close the stream and the connection directly
    	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
    	{
		    // Closing the stream makes a blocked read fail with IOException, which loadFile treats
		    // as a cancellation and does not log. On newer platforms only the flag is set, so the
		    // transfer stops at the next chunk boundary.
		    if (inputBuffer != null) {
	    		try {
	    			inputBuffer.close();
	    			inputBuffer.notify();
	    		} catch (IOException e) {
	    		} catch (Exception e) {
	    		}
	    		try {
	    			if (connection != null) {
		    			connection.disconnect ();
		    			connection = null;
	    			}
	    		} catch (Exception e) {
	    		}
		    }
    	}
    }
    
	public int getBandwidth () {
		
		return bandwidth;
	}

	/**
	 * Gets the cookies from http headers.
	 * 
	 * @return
	 *     returns cookies from the last http response
	 */
	public Hashtable getCookies () {

		// An empty table is reported as null, just like no cookies at all.
		return cookies != null && !cookies.isEmpty() ? cookies : null;
	}

	public boolean getDownloadCanceled () {

		return downloadCanceled;
	}
	
	public long getExpiration() {

		return expiration;
	}
	
	public int getLastHttpResponseCode() {
	
		return lastHttpResponseCode;
	}

	public String getProcessedURL () {
		
		return processedURL;
	}
	
	public boolean isOutOfMemoryRaised () {
		
		return outOfMemoryRaised;
	}

	public byte[] loadFile (String url, String byteRange, boolean readCookie, HashMap addedHeaders) {

		byte[] rList = null;
		if (url == null || url.length() == 0)
		{
			Log.e ("HttpDownloader", "URL to download is null or empty");
			return rList;
		}
		Log.d ("HttpDownloader", "Downloading file: " + url.substring(url.lastIndexOf('/') + 1));
		StringBuilder nUrl = new StringBuilder (url);
		// A URL copied with its quotes from a playlist attribute loses one quote at each end.
		if (nUrl.charAt(0) == '"') {
			nUrl.deleteCharAt(0);
		}
		if (nUrl.charAt(nUrl.length() - 1) == '"') {
			nUrl.deleteCharAt(nUrl.length() - 1);
		}
		url = nUrl.toString();

		URL uu;
		String host = null;
		try {
			uu = new URL (url);
			// Utils decides which hosts count as non-standard. For those hosts the URL is
			// rewritten by Utils.setIPasHost, and the original name is kept for the Host header.
			if (Utils.isNonStandardHost (uu.getHost ())) {
				host = uu.getHost ();
				uu = Utils.setIPasHost (uu);
			}
		} catch (Exception e) {
			Log.e ("HttpDownloader",  url + " " + e.getMessage());
			return rList;
		}
		long timeBeforeDownloading = System.currentTimeMillis();
		try {
			connection = (HttpURLConnection) uu.openConnection();
			String userAgent = String.format ("Android SDK HW (%s; %s; %s; %s)", "5.1.4b3", Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
			if (host != null) {
				connection.setRequestProperty ("Host", host);
			}
			connection.setRequestProperty("User-Agent", userAgent);
			if (referer.length() > 0) {
				connection.setRequestProperty("Referer", referer);
			}
			if (addedHeaders != null) {
				Set set = addedHeaders.entrySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					 Map.Entry me = (Map.Entry) it.next();
					 connection.setRequestProperty((String) me.getKey(), (String) me.getValue());
				}
			}
			if (byteRange != null) {
				connection.setRequestProperty("Range", byteRange);
			}
			if (cookies != null) {
				writeCookies (connection, cookies);
			}
			// The first header read sends the request, so every request property must be set above
			// this point.
			expiration = connection.getExpiration();
			lastHttpResponseCode = connection.getResponseCode();
			if (lastHttpResponseCode >= 400 && lastHttpResponseCode < 600) {
				
				Log.e ("HttpDownloader", "Aborting download [HTTP response code " + lastHttpResponseCode + "] for " + url.substring(url.lastIndexOf('/') + 1));
				return rList;
			}
			else if (lastHttpResponseCode >= 300 && lastHttpResponseCode < 400 ) {
	            //we have to follow redirection
				Log.d ("HttpDownloader", "Response = " + connection.getResponseMessage());

				Log.d ("HttpDownloader", "Redirected to = " + connection.getHeaderField("Location"));
				redirectCount ++;
	            String newURL = connection.getHeaderField("Location");
	            // With maxRedirects at 5, the fifth redirect of one request returns null, so at
	            // most four redirects are followed.
	            if ((redirectCount < maxRedirects) && ((newURL != null) && !newURL.isEmpty())){
	                connection.disconnect ();
	                return loadFile (newURL, byteRange, readCookie, addedHeaders);
	            } else {
	            	return rList;
	            }
			} else {

				inputBuffer = new BufferedInputStream(connection.getInputStream(), 4096);
				int bytesRead = 0;
				byte[] byteBuffer = new byte[4096 * 1];
				// The buffer starts at 2 MB and grows on append. An OutOfMemoryError here is
				// caught below and flagged.
				ByteArrayBuffer data = new ByteArrayBuffer(2097152);
				while ((bytesRead = inputBuffer.read (byteBuffer)) != -1)  {
					// Cancellation is checked after each read of up to 4096 bytes, so a partial
					// body is discarded and never returned.
					if (downloadCanceled)
						return rList;
					data.append(byteBuffer, 0, bytesRead);
				}
				inputBuffer.close();
				// Bits per millisecond, which equals kilobits per second, with connection setup
				// included in the time. For example, 1,000,000 bytes in 2000 ms gives 8,000,000 /
				// 2000 = 4000.
				bandwidth = (int)(data.length() * 8 / Math.max(1, System.currentTimeMillis() - timeBeforeDownloading));
				Log.d ("HttpDownloader", "Downlad complete. File: " + url.substring(url.lastIndexOf('/') + 1) + ". Size: " + data.length() / 1024 + "K, Bandwidth: " + bandwidth + "KB/s");

				if (readCookie) {
					// Passing true as the third argument clears the stored cookies first, so only
					// this response's cookies remain.
					readCookies (connection, false, true);
				}
				// HttpURLConnection follows same-protocol redirects itself, so this can differ
				// from the requested URL. Cross-protocol redirects reach the 3xx branch above
				// instead.
				processedURL = connection.getURL().toString();
				rList = data.toByteArray();
			}
		}
		catch (java.net.UnknownHostException e) {
			// For a non-standard host the whole request is retried, which repeats the host check
			// and the rewrite.
			if (Utils.isNonStandardHost (connection.getURL().getHost())) {
				return loadFile (connection.getURL().toString(), byteRange, readCookie, addedHeaders);
			}
		}
		catch (java.io.IOException e) {
			// Connection may have been closed earlier by cancelDownload, so need to use try/catch.
			try {
				// Records the status code when the server did answer, so callers such as HlsClient
				// can report it.
				lastHttpResponseCode = connection.getResponseCode ();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			if (!downloadCanceled) {
				Log.e ("HttpDownloader", "Error: " + e.getMessage());
				Log.e ("HttpDownloader", "Url: " + url);
			}
		}
		catch (java.lang.OutOfMemoryError e) {
			Log.e ("HttpDownloader", "Error: " + e.getMessage());				
			// The flag is never cleared, so callers can still see it after later calls.
			outOfMemoryRaised = true;
			e.printStackTrace();
		}
		catch (Exception e) {
		}
		finally {
			redirectCount = 0;
			// On older platforms a canceled download leaves the connection for cancelDownload to close.
			if (connection != null && (!downloadCanceled || Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)) {
				connection.disconnect ();
			}
		}
		return rList;
	}
	/**
	 * Gets cookies from HTTP response
	 * 
	 * @param conn - HTTP connection
	 * @param printCookies - true to print the cookies that are read
	 * @param returnVal - true to clear the stored cookies first
	 */
	public void readCookies (HttpURLConnection conn, boolean printCookies, boolean returnVal) {
		
		if (cookies == null)
			cookies = new Hashtable();
		if (returnVal)
			cookies.clear();
		// Header indexes start at 1 because index 0 holds the status line, and the scan ends at
		// the first null key.
		int i = 1;
		String name = "";   
		String value = "";
		while (true) { 
			String headerKey = conn.getHeaderFieldKey(i);
			if (headerKey == null)
				break;
			
			if (headerKey.equalsIgnoreCase("Set-Cookie")) {

				String header = conn.getHeaderField (i);
				int iend = header == null ? -1 : header.indexOf(";");
				if (header != null && iend < 0)
					iend = header.length();
				if (header != null && iend > 0) {
					//Get the cookie
					String cookie = header.substring(0, iend);
					int iequ = cookie.indexOf("=");
					if (iequ != -1) {
						name = cookie.substring (0, iequ);
						value = cookie.substring(iequ + 1);
						// The first value seen for a name is kept unless the table was cleared
						// beforehand.
						if (!cookies.containsKey(name)) {
							cookies.put(name, value); 
							if (printCookies) {
								System.out.println("Reading Key: " + name);
								System.out.println("        Val: " + value);
							}
						}
					}
				}
			}
			i ++;
		}
	}
	
	public void resetCancelDownload () {
		
		downloadCanceled = false;
	}
	/**
	 * Sets input cookies which will be sent as HTTP request header
	 * 
	 * @param inputCookies - cookies to send
	 */
	public void setCookies (Hashtable inputCookies) {

		cookies = inputCookies;
	}

	public void setReferer (String url) {
		
		referer = url;
	}
	/**
	 * Sets Cookies as a header in the HTTP request
	 * 
	 * @param conn - http connection
	 * @param cookies - cookies
	 */
	public void writeCookies (HttpURLConnection conn, Hashtable cookies) {

		Enumeration keyenum = cookies.keys();
		String keys = "";

		while (keyenum.hasMoreElements()) {
			String key = (String) keyenum.nextElement();
			String val = (String) cookies.get (key);
			// Builds "a=1; b=2", in the order the Hashtable enumerates its keys.
			keys += key + "=" + val;
			if (keyenum.hasMoreElements())
				keys += "; ";
		}
		conn.setRequestProperty("Cookie", keys);
	}
}
