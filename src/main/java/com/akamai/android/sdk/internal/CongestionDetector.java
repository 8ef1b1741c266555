/*
 * Rates the current network as fast (0), normal (1), slow (2) or unknown (-1) by timing probes to
 * a configured control server, either as one-line requests over a persistent TCP socket or as HTTP
 * downloads. Each probe's timing becomes a bit-rate, which is compared against thresholds chosen
 * by network generation. When the server reports a cell-load verdict, that verdict is used
 * instead. A single instance is shared. startDetection runs checkCongestion in a background loop;
 * each pass builds request parameters (which also refreshes cellKey), probes, fits a trend over
 * the samples, compares it with that cell's history and stores the result in statusCache.
 * updateStatus broadcasts an intent when the level changes, and getNetworkQualityStatus serves the
 * cached result, rescheduling detection once it is a minute old.
 */
package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.akamai.android.sdk.net.AkaSURLConnection;
import com.akamai.android.sdk.net.AkaURLConnection;
import com.akamai.android.sdk.net.VocAccelerator;
import com.akamai.android.sdk.util.AnaUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.client.ClientProtocolException;

class CongestionDetector {
	private ConnectivityManager connectivityManager;
	/**
	 * Consulted in checkCongestion; when the SDK context is not 2 and this reports the current
	 * time as allowed, probing is skipped and the level is set to fast.
	 */
	TimeOfDayChecker stateMonitor;
	private Context appContext;
	/**
	 * Created on the first HTTPS probe and reused for every later one, so its effect on
	 * hostMatches carries across probes.
	 */
	private HostnameVerifier hostnameVerifier;
	/**
	 * Number of probes detectCongestion asks for, and the initial capacity of the per-pass sample
	 * lists.
	 */
	private final int sampleCount = 5;
	private final String logTag = "CngDtctr";

	/**
	 * Least-squares line through (seconds since the pass started, bit-rate) pairs, computed once
	 * in the constructor. For values 100,200,300 at times 0,1,2 it gives slope 100, intercept 100,
	 * first fit 100, last fit 300 and average 200.
	 */
	private class LinearRegression {

		public double slope, intercept, firstFitValue, lastFitValue;
		public long averageValue;
		private int count;
		private long sumValues, sumTimesValues, sumTimes, sumTimesSquared;
		private ArrayList<Long> values, times;

		public LinearRegression(ArrayList<Long> values, ArrayList<Long> times) {
			this.values = values;
			this.times = times;
			computeStats();
		}

		/**
		 * The caller only builds this with at least one sample, so count is never zero here;
		 * values and times are expected to be the same length.
		 */
		private void computeStats() {
			long sumAll = 0;
			count = values.size();
			for (long i : values) {
				sumAll += i;
			}
			// Integer division truncates, so values 1 and 2 give an average of 1.
			averageValue = sumAll / count;
			sumValues = sumAll;

			sumAll = 0;
			for (long i : times) {
				sumAll += i;
			}
			sumTimes = sumAll;

			sumTimesValues = sumTimesSquared = 0;
			for (int i = 0; i < count; i++) {
				sumTimesValues += times.get(i) * values.get(i);
				sumTimesSquared += times.get(i) * times.get(i);
			}

			slope = computeSlope();
			intercept = computeIntercept();
			firstFitValue = computeFirstFitValue();
			lastFitValue = computeLastFitValue();
		}

		/**
		 * Sums are multiplied as longs, then divided as doubles. If every sample falls in the same
		 * whole second, numerator and denominator are both 0 and the slope is NaN rather than an
		 * exception; comparisons against NaN later are false.
		 */
		private double computeSlope() {
			try {
				slope = (double) (count * sumTimesValues - sumTimes
						* sumValues)
						/ (double) (count * sumTimesSquared - sumTimes
								* sumTimes);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return slope;

		}

		/**
		 * Must run after computeSlope, because it reads the slope field that computeSlope sets.
		 */
		private double computeIntercept() {
			return (sumValues - (slope * sumTimes)) / count;

		}

		/**
		 * Fitted bit-rate at the first sample's time; needs intercept already computed.
		 */
		private double computeFirstFitValue() {
			return (slope * times.get(0)) + intercept;

		}

		private double computeLastFitValue() {
			return (slope * times.get(count - 1)) + intercept;

		}

	}
	/**
	 * Generated once per process and sent as the echo query parameter on every HTTP probe.
	 */
	private static String echoToken = randomDigits(40);
	/**
	 * Holds one entry under congestionFlagKey: the latest status object, replaced at the end of
	 * each checkCongestion pass or by resetStatus.
	 */
	private Hashtable statusCache = new Hashtable(); // caches network quality
														// values with str key
	private final String congestionFlagKey = "CongestionFlag";
	/**
	 * rttMs and durationMs stay -1 in this class and are only read by getDebugInfo.
	 */
	private long rttMs = -1;
	private long durationMs = -1;
	/**
	 * Keeps at most 10 cells, evicting the least recently used. Each value is a list of recent
	 * bit-rates for that cell, capped at 30 entries by checkCongestion.
	 */
	private LruCache cellHistory = new LruCache(10);// Key: cell key; value:
													// linkedlist of
													// bandwidths
	private volatile boolean detecting;
	/**
	 * Starts true so the first HTTP probe uses https. The hostname verifier sets it to false when
	 * verification fails, switching later probes to plain http.
	 */
	private boolean hostMatches = true;
	/**
	 * Written only by buildRequestParams from the serving cell. It keys cellHistory and fills the
	 * cell info header on HTTPS probes; it stays empty until a cell location has been read.
	 */
	private String cellKey = "";
	/**
	 * lastNetworkType and lastNetworkSubtype remember the previous pass's network, so a change
	 * clears the bit-rate calculator's rolling averages.
	 */
	private int lastNetworkType = -1;
	private int lastNetworkSubtype = 0;

	/**
	 * Seeds the cache with a fresh status so the status getters can dereference it before any
	 * detection has run.
	 */
	private CongestionDetector(Context context) {
		appContext = context.getApplicationContext();
		statusCache.put(congestionFlagKey, new AnaNetworkQualityStatus());
		stateMonitor = new TimeOfDayChecker(appContext);
		connectivityManager = (ConnectivityManager) appContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * Reads a comma-separated list of key=value fields. Only a positive Cellload value produces a
	 * verdict; a missing, zero or negative load leaves 3. A non-numeric value throws
	 * NumberFormatException, and a field with no '=' throws ArrayIndexOutOfBoundsException, to the
	 * caller.
	 */
	private int parseCongestionResponse(String response) throws NumberFormatException {

		// 3 = no verdict from the server
		int status = 3;
		Calendar clnd = Calendar.getInstance(TimeZone
				.getTimeZone("utc"));
		long currentTimeInMillis = clnd.getTimeInMillis();

		if (response != null) {
			String[] params = response.split(",");
			for (String param : params) {
				if (param.startsWith("Cellload")) {
					int loadValue = Integer.parseInt(param.split("=")[1]);
					if(loadValue > 0){
						int highThreshold = AnaUtils.getCongestionControlHighThreshold(appContext);
						int lowThreshold = AnaUtils.getCongestionControlLowThreshold(appContext);
						// Example: with high threshold 80 and low threshold 40, a load of 90 gives
						// 2, 30 gives 0 and 60 gives 1. If the thresholds overlap, the high test
						// wins because it is checked first.
						if(loadValue >= highThreshold){
							status = 2;
						} else if(loadValue <= lowThreshold){
							status = 0;
						} else if(loadValue > lowThreshold && loadValue < highThreshold){
							status = 1;
						}
					}
				} else if (param.startsWith("ServerTS")) {
					long serverTS = Long.parseLong(param.split("=")[1]);
				}

			}
		}

		return status;
	}

	/**
	 * status uses 3 for no server verdict. bitRate is 0 when the probe timed out and -1 when it
	 * failed. elapsedMs is -1 or 0 when no timing was taken. The no-argument form marks everything
	 * as unset.
	 */
	private static final class ProbeResult {
		int status;
		long bitRate;
		long elapsedMs;

		ProbeResult() {
			status = -1;
			bitRate = -1;
			elapsedMs = -1;
		}

		ProbeResult(int status, long bitRate, long elapsedMs) {
			this.status = status;
			this.bitRate = bitRate;
			this.elapsedMs = elapsedMs;
		}
	}

	/**
	 * Returns 0 for an empty list, which callers treat as no history.
	 */
	private long averageOf(LinkedList<Long> values) {
		long sum = 0;
		if (values.size() > 0) {
			for (Long value : values) {
				sum += value;
			}
			sum = sum / values.size();

		}
		return sum;
	}

	/**
	 * Lazily creates the shared instance from the first caller's context; later contexts are
	 * ignored.
	 */
	public static synchronized CongestionDetector getInstance(Context context) {
		if (_instance == null) {
			_instance = new CongestionDetector(context);
		}

		return _instance;
	}

	private static CongestionDetector _instance = null;

	/**
	 * Each character comes from nextInt(9), so the result contains only the digits 0 to 8.
	 */
	static String randomDigits(int numDigits) {
		Random r = new Random();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < numDigits; i++) {
			sb.append(r.nextInt(9));
		}
		return sb.toString();
	}

	/**
	 * Fills the status passed in, which checkCongestion stores in the cache afterwards. The
	 * comparison is therefore against the previous pass's level, and a broadcast goes out only
	 * when notify is true and the level differs.
	 */
	private void updateStatus(AnaNetworkQualityStatus status, int level,
			int rtt, String networkGen, boolean shouldNotify) {
		status.networkQuality = level;
		status.rtt = rtt;
		status.networkSubType = lastNetworkSubtype;
		status.networkGen = networkGen;
		status.timeStamp = System.currentTimeMillis();
		if (level == ((AnaNetworkQualityStatus) statusCache
				.get(congestionFlagKey)).networkQuality
				|| shouldNotify == false) {
			// nothing to do.
		} else {
			// status has changed. send intent.
			Intent congStatus = AnaStatusHelper
					.createCongestionStatusIntent(appContext, level);
			appContext.sendBroadcast(congStatus);
		}
	}

	private synchronized void setDetecting(boolean f) {
		detecting = f;
	}

	/**
	 * Subtype 0 (no active network or unknown) uses the 4G timeout. A generation matching none of
	 * the labels keeps the 600 ms default.
	 */
	private int getTestTimeout(int networktype){
		int timeoutms = 600;
		int networkSubType = networktype;
		String networkGen = AnaUtils.getNetworkGen(networkSubType);
		if(networkSubType == 0) {	// unknown subtype
			timeoutms = AnaUtils.get4GTestTimeout(appContext);
		} else if(networkGen.toLowerCase().contains("2g")) {
			timeoutms = AnaUtils.get2GTestTimeout(appContext);					
		} else if(networkGen.toLowerCase().contains("3g")) {
			timeoutms = AnaUtils.get3GTestTimeout(appContext);					
		} else if(networkGen.toLowerCase().contains("3.5g")) {
			timeoutms = AnaUtils.get3_5GTestTimeout(appContext);				
		}  else if(networkGen.toLowerCase().contains("4g")) {
			timeoutms = AnaUtils.get4GTestTimeout(appContext);
		} 
		return timeoutms;
}
	
	/**
	 * Sends one line on the shared socket and reads one line back. The round trip time is the
	 * elapsed time, and the server's cell-load verdict is the status. A NumberFormatException from
	 * parsing is not caught here and reaches the caller's handler.
	 */
	private ProbeResult invokeTcpRequest(String tcpReqStr){
		
		int status = 0;
		long bitRate = -1;
		long elapsedMs = 0;
		
		int networkSubType = getNetworkSubtype();
		
		String host = AnaUtils.getCongestionControlServer(appContext);
		int port = AnaUtils.getCongestionControlPort(appContext);
		int timeoutms = AnaUtils.getCongestionControlRetryInterval(appContext);
		// The retry interval read just above is replaced by the generation-based timeout, which
		// ConnectionHandler applies only when it opens a new socket.
		timeoutms = getTestTimeout(getNetworkSubtype());

		ConnectionHandler connection = ConnectionHandler.getInstance();
		long sendTime = System.currentTimeMillis();
		try {

			if (!connection.sendRequest(host, port, tcpReqStr, timeoutms)) {
				throw new IOException("control server connection failed");
			}
			String str = connection.readResponse();
			if (str == null) {
				throw new IOException("control server closed the connection");
			}
			long rcvTime = System.currentTimeMillis();
			status = parseCongestionResponse(str);
			elapsedMs = (rcvTime - sendTime);
			// A sub-millisecond round trip is clamped to 1 ms so the bit-rate division never
			// divides by zero.
			elapsedMs =  elapsedMs <= 0 ? 1 : elapsedMs; // Make sure elapsed is > 0
			// The byte count is twice the response's encoded length. Example: a 50-byte reply in
			// 40 ms on a 3G subtype gives 8*100/40 = 20 bits per ms, times 40, so 800.
			bitRate = calculateBitRate("tcp", str.getBytes().length * 2,
			elapsedMs, networkSubType);
			
		}catch (IOException e) {
			Log.e(logTag, "invokeTcpRequest(): ", e);
			// A timeout yields bit-rate 0, which checkCongestion treats as slow. Other failures
			// yield -1 and drop the socket so the next probe reconnects.
			bitRate = (e instanceof SocketTimeoutException) ? 0 : -1;
			connection.forceNewSocket();
			
		} 
		return new ProbeResult(status, bitRate, elapsedMs);
		
	}

	/**
	 * Process-wide holder for one socket and its reader and writer, reused across TCP probes until
	 * a failure forces a reconnect.
	 */
	private static class ConnectionHandler 
    { 
        private static ConnectionHandler instance = null; 
        private Socket socket = null; 
        private DataOutputStream wr = null; 
        private BufferedReader br = null;  
        private final String tag = "ConnectionHandler";
        private ConnectionHandler() { 
        }  
        public static synchronized ConnectionHandler getInstance() { 
            if (instance == null) { 
                instance = new ConnectionHandler();
            } 
            return instance; 
        }  

        /**
         * Returns true when a new socket is needed: either none exists, or the existing one
         * reports not connected, in which case its streams and socket are closed first.
         */
        private boolean resetIfClosed() throws IOException {
        	
        	boolean resetted = true;
        	
    	    if (socket != null) {  
                if (!socket.isConnected()) { 
                    br.close(); 
                    wr.close(); 
                    socket.close(); 
                }  
                else {
                	resetted = false;
                }
    	    } 
        	
        	return resetted;
        } 
        
        /**
         * Synchronized with forceNewSocket so a reconnect cannot interleave with a close. A failed
         * connect returns false and leaves the fields as they were.
         */
        public synchronized boolean openConnection(String host, int port, int tmout) {
        	
        	boolean isSuccess = true;
        	
        	try {
        		if (resetIfClosed()) {
        			socket = new Socket(host, port);
                    // The read timeout is set only here, so a reused socket keeps the timeout it
                    // was first opened with.
                    socket.setSoTimeout(tmout);
                    wr = new DataOutputStream(socket.getOutputStream()); 
                    br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        		}
        	} catch (IOException e) {
        		Log.e(tag, "openConnection(): ", e);
        		isSuccess = false;
        	}
        	
        	return isSuccess;
        	
        }
        
        /**
         * The newline terminates the request line, matching the line-based read in readResponse;
         * writeBytes sends only the low byte of each char.
         */
        public boolean sendRequest(String host, int port, String payload, int tmout) throws IOException  {  
        	
        	boolean isSuccess = openConnection(host, port, tmout);

        	if (!isSuccess) {
        		return false;
        	}
        	
            wr.writeBytes(payload + '\n');

        	return true;     
        }  

        /**
         * Blocks until a full line arrives, the socket timeout fires, or the stream ends, in which
         * case it returns null. It relies on sendRequest having opened the reader.
         */
        public String readResponse() throws IOException { 

        	String reply = null;
        	
        	reply = br.readLine();
        	return reply; 
        } 
        
        /**
         * Close errors are only logged. The fields are cleared regardless, so resetIfClosed will
         * always open a fresh socket next time.
         */
        public synchronized void forceNewSocket() {
        	if (socket != null) {
            	try {
            		br.close();
                    wr.close();
                    socket.close();
            	} catch (IOException e) {
            		Log.e(tag, "forceNewSocketCreation(): ", e);
            	}
            } 
            br = null;
            wr = null;
            socket = null;
        }
        
    } 
	/**
	 * Returns 0 when there is no active network, and callers treat 0 as an unknown subtype.
	 */
	private int getNetworkSubtype() {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		int subType = 0;
		if (networkInfo != null) {
			subType = networkInfo.getSubtype();
		}
		return subType;
	}

	/**
	 * Downloads the configured quality URL and measures the app's received bytes over the
	 * request's sent-to-received interval. status is always 3. bitRate stays -1 for non-200/204
	 * responses and for errors other than timeouts.
	 */
	private ProbeResult invokeHttpRequest() {
		long downloadedBytes = -1;
		// the http probe never carries a server verdict
		int status = 3;
		long bitRate = -1;
		HttpURLConnection connection;
		long elapsedMs = -1;
		int networkSubType = getNetworkSubtype();
		String networkGen = AnaUtils.getNetworkGen(getNetworkSubtype());
		int timeoutms = getTestTimeout(networkSubType);
		URL url = null;
		try {
			// Falls back to http after a failed hostname check, since the verifier clears
			// hostMatches.
			String scheme = hostMatches ? "https://" : "http://";
			Uri.Builder uriBuilder = (new Uri.Builder())
					.encodedPath(scheme + AnaUtils.getNetworkQualityUri(appContext));

			uriBuilder.appendQueryParameter("echo", echoToken);

			url = new URL(uriBuilder.toString());
			// Baseline of all bytes received by this app's UID. The later delta includes any other
			// traffic the app received meanwhile, not just this response.
			downloadedBytes = TrafficStats.getUidRxBytes(appContext
					.getApplicationInfo().uid);
			connection = (HttpURLConnection) url.openConnection();
			
			//add akamai mobile connectivity header for cell compression
			String akaMobileConnectivity = VocAccelerator.getInstance().getHeaderString(false);
			if (!TextUtils.isEmpty(akaMobileConnectivity)) {
				connection.setRequestProperty("Akamai-Mobile-Connectivity", akaMobileConnectivity);
			}
			
			if (!TextUtils.isEmpty(VocAccelerator.sPackageName)) {
				connection.setRequestProperty("Akamai-Referrer", VocAccelerator.sPackageName);
			}
			
			// if wrapper instance then skip logging
			if (connection instanceof AkaSURLConnection || connection instanceof AkaURLConnection ) {
				connection.setRequestProperty("x-akamai-log", "false");
			}
			
			/* Add cell info header */
			if (connection instanceof HttpsURLConnection) {
				if (!TextUtils.isEmpty(cellKey)) {
					String carrier = AnaUtils.getCarrier(appContext);
					String cellInfo = cellKey;

					if (!TextUtils.isEmpty(carrier)) {
						cellInfo = carrier + "/" + cellKey;
					}

					connection.setRequestProperty("Akamai-Cell-Info", cellInfo);
				}
				if(hostnameVerifier == null){
					// Accepts the certificate if the default verifier accepts either the requested
					// host or the fixed alternate name. The result is recorded in hostMatches for
					// choosing the next probe's scheme.
					hostnameVerifier = new HostnameVerifier() {

						@Override
						public boolean verify(String hostname, SSLSession session) {
							hostMatches = false;

							if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
									|| HttpsURLConnection.getDefaultHostnameVerifier().verify("a248.e.akamai.net", session) ) {
								hostMatches = true;
							}

							return hostMatches;
						}
					};
				}

				((HttpsURLConnection) connection).setHostnameVerifier(hostnameVerifier);
			}

			connection.setReadTimeout(timeoutms);
			connection.setUseCaches(false);

			int responseCode = connection.getResponseCode();
			// Only 200 and 204 are measured; other codes return the unset values without
			// disconnecting.
			if ((responseCode == HttpURLConnection.HTTP_OK)
					|| (responseCode == HttpURLConnection.HTTP_NO_CONTENT)){
				// read the input stream,
				int count;

				BufferedInputStream in = new BufferedInputStream(
						connection.getInputStream());
				byte[] b1 = new byte[8 * 1024];
				long totDownloadBytes = 0;
				while ((count = in.read(b1)) != -1) {
					totDownloadBytes = totDownloadBytes + count;
				}
				in.close();

				long nanosecondsBeforeRequest = System.nanoTime();
				// content download over
				// calculate speed
				long sendTS = Long.parseLong(connection.getHeaderField("X-Android-Sent-Millis"));
				long recvTS = Long.parseLong(connection.getHeaderField("X-Android-Received-Millis"));
					     
				 downloadedBytes = TrafficStats.getUidRxBytes(appContext
						.getApplicationInfo().uid) - downloadedBytes;

				bitRate = calculateBitRate("htp", downloadedBytes,
						recvTS - sendTS, networkSubType);
				elapsedMs = recvTS - sendTS;
				connection.disconnect();
				
			}
		} catch (ClientProtocolException e) {
		} catch (IOException e) {
			bitRate = (e instanceof SocketTimeoutException) ? 0 : -1;
		} catch (Exception e) {
		}
		return new ProbeResult(status, bitRate, elapsedMs);
	}

	/**
	 * Result is bits per millisecond, scaled by a multiplier chosen by generation: 100 for subtype
	 * 0, then 80, 60, 40 or 20 for 4G, 3.5G, 3G or 2G. A generation matching none keeps 100.
	 * totalMS must be non-zero.
	 */
	public long calculateBitRate(String requestType, long downloadedBytes,
			long totalMS, int networkSubType) {
		long totalSeconds = totalMS;

		int sampleCount = 100; // Default multiplier when the subtype is 0

		if (networkSubType != 0) {
			// The generation is looked up from the current active subtype, not the argument; the
			// argument only decides whether the subtype-0 default applies.
			String networkGen = AnaUtils.getNetworkGen(getNetworkSubtype());
			if (networkGen.equalsIgnoreCase("4g")) {
				sampleCount = 80;
			}
			if (networkGen.equalsIgnoreCase("3.5g")) {
				sampleCount = 60;
			}
			if (networkGen.equalsIgnoreCase("3g")) {
				sampleCount = 40;
			}
			if (networkGen.equalsIgnoreCase("2g")) {
				sampleCount = 20;
			}
		}
		// sampleCount being used as multiplier for now
		long bitsPerMs = (8 * downloadedBytes / totalSeconds);
		return sampleCount * bitsPerMs;
	}

	/**
	 * Starts at most one background loop at a time. It runs only when congestion control is
	 * enabled and the SDK context is 2.
	 */
	public synchronized void startDetection() {
        boolean controlEnabled = AnaUtils.isCongestionControlEnabled();

        if (!controlEnabled || AnaUtils.getSDKContext(appContext) != 2) {
        	return;
        }

		if(isDetecting()) {
			return;
		}

		setDetecting(true);
		
		Thread thread = new Thread(new Runnable() {
		    public void run() {
			    try {
			    	boolean notify = true;
			    	int pingCount = 1;
			    	int frequency = 1;

			    	// The first pass uses a single probe, so its lone sample counts as a bit-rate.
			    	// Later passes use the configured ping count, whose first sample is discarded.
			    	checkCongestion(pingCount, notify);
			    	pingCount = AnaUtils.getNetworkQualityPingCount(appContext);
			    	frequency = AnaUtils.getNetworkQualityFrequency(appContext); 
			    	while (AnaUtils.isCongestionControlEnabled() && VocAccelerator.getInstance().isAppInForeground()) {
				    	checkCongestion(pingCount, notify);
				    	// Sleeps for the configured frequency in seconds between passes. The loop
				    	// ends when control is disabled or the app leaves the foreground, or on
				    	// the first exception that escapes checkCongestion.
				    	Thread.sleep(frequency*1000);
			        }
			    } catch(Exception e) {
			    	Log.e(logTag, "startDetection", e);
			    } finally {
			    	// Always clears the flag so a later startDetection or detectCongestion can
			    	// run.
			    	setDetecting(false);
			    }
		    }
		});

		thread.start();
    }

	/**
	 * Runs one detection pass on the calling thread and always replaces the cached status with a
	 * new object. The first three branches set the level without calling updateStatus, so they
	 * never broadcast.
	 */
	public void checkCongestion(int count, boolean notify) {
		int congestionStatus = -1;
		int pingIntvlInMs = AnaUtils.getNetworkQualityPingFrequency(appContext) * 1000;
		String method = AnaUtils.getNetworkQualityMethod(appContext);
		ProbeResult prevResult = new ProbeResult();
		int networkType = -1;
		AnaBitRateCalculator blc = AnaBitRateCalculator.getInstance();
		AnaNetworkQualityStatus status = new AnaNetworkQualityStatus();
		
		if (AnaUtils.isWifiConnected(appContext)) {
			networkType = ConnectivityManager.TYPE_WIFI;
		} else {
			if(AnaUtils.isCellularConnected(appContext)) {
				networkType = ConnectivityManager.TYPE_MOBILE;
			}
		}
		
		status.networkType = networkType; //set network type.
		
		int networkSubType = getNetworkSubtype();
		
		
		// Rolling averages belong to one network; a change of type or subtype discards them.
		if (!((lastNetworkType == networkType) && (lastNetworkSubtype == networkSubType))) {
			blc.clear();
		}

		lastNetworkSubtype = networkSubType;
		lastNetworkType = networkType;
		
		if (!isControlEnabled()) {
			// if control server is not configured
			status.networkQuality = -1;
		} else if (AnaUtils.getSDKContext(appContext) != 2
				&& stateMonitor.isAllowedNow() == true) {
			status.networkQuality = 0;
			status.timeStamp = System.currentTimeMillis();
		} else if(!AnaUtils.isCongestionControlEnabledWifi(appContext) && AnaUtils.isWifiConnected(appContext)){
			// if user does not want to perform foresight on wi-fi and wi-fi is connected.
			status.networkQuality = -1;
		} else {

			// thresholds scaled down by 1000
			long congestionHighThresholdBytesPerSec = getCongHighThreshold(lastNetworkSubtype)/1000;
			long congestionLowThresholdBytesPerSec = getCongLowThreshold(lastNetworkSubtype)/1000;
			String networkGen = AnaUtils.getNetworkGen(lastNetworkSubtype);
			double mvgAvgChange = 0;
			long sum=0,rollingAbwInKbps;
			long currentFineTimeMillis;
			// set once the fast test below has been run
			boolean measureAvg = false;
			LinearRegression ar = null;
			
			rollingAbwInKbps = blc.getAverageBitRate();
			long rollingRTT = blc.getAverageRTT();
			// A fast test runs only when the calculator has no positive rolling bit-rate or RTT.
			// Otherwise those rolling values are classified directly, and the probability and
			// trend rules are skipped.
			if (rollingAbwInKbps <= 0 || rollingRTT <=0) {
				//there is no rolling ABW Value. Need to do fast test.
				int probeStatus = 3;
				ArrayList<Long> currentAbwVals = new ArrayList<Long>(sampleCount); 
				ArrayList<Long> secondsVals = new ArrayList<Long>(sampleCount); 
				int sampleNum = 1;
				long startFineTimeMillis = System.currentTimeMillis();
				int i;
				for(i=0; i < count ; i++){//test until we exhaust count parameter
					try {
						String tcpReqStr = buildRequestParams();
						// buildRequestParams runs for both methods because it also refreshes
						// cellKey and lastNetworkSubtype used below.
						ProbeResult pr = (method.equalsIgnoreCase("tcp")) ? invokeTcpRequest(tcpReqStr) : invokeHttpRequest(); 
						probeStatus = pr.status;
						long downloadbitRate = pr.bitRate;
						long elapsedRTT = pr.elapsedMs;
						
						if(elapsedRTT > 0) {
							// Incremental mean of the positive RTTs. For example, 100 then 200
							// gives 100, then 100 + (200-100)/2 = 150.
							sum = (int) (sum + (elapsedRTT - sum) / sampleNum);
							sampleNum++;
						}
						
						// A timed-out probe marks the status slow right away; the loop still
						// continues with the remaining probes.
						if (downloadbitRate == 0) {
							//bitrate calculation timed out
							//Server may not be reachable or is slow
							//Call slow network state direct
							updateStatus(status, 2, -1, AnaUtils.getNetworkGen(lastNetworkSubtype), notify);
						} else if (downloadbitRate > 0 && (i > 0  || count == 1)) { //Abw calculated, use this value and store in BLC per cell 
							currentAbwVals.add(new Long(downloadbitRate));
							currentFineTimeMillis = System.currentTimeMillis() - startFineTimeMillis;
							secondsVals.add(new Long(currentFineTimeMillis / 1000));
							// Appends to the current cell's history only if buildRequestParams
							// created an entry for it, dropping the oldest value once 30 are held.
							if (cellHistory.get(cellKey) != null) {
								LinkedList<Long> cells = (LinkedList<Long>) cellHistory.get(cellKey);
								if (cells.size() == 30) {
									cells.removeFirst();
								}
								cells.addLast(new Long(downloadbitRate));

							}
							// A server verdict ends the loop early and is used as the final level.
							if (probeStatus != 3) {
								congestionStatus = probeStatus;
								break;
							}
							// No sleep after the last probe.
							if((i+1) < count){
								Thread.sleep(pingIntvlInMs);
							}
						}
					} catch (InterruptedException e) {
						Log.e(logTag, "hasCongestion(): ", e);
						e.printStackTrace();
					} catch (Exception e) {
						Log.e(logTag, "hasCongestion(): ", e);
						e.printStackTrace();
					}
				}
				
				 
				// The trend is fitted only when every probe ran without a server verdict and at
				// least one bit-rate was kept. Otherwise rollingAbwInKbps keeps its non-positive
				// value and falls to the slow branch unless a verdict was set.
				if ((probeStatus == 3) && (i >= count) && (currentAbwVals.size() > 0)) {

					ar = new LinearRegression(currentAbwVals,
							secondsVals);
					long mvgAvg = 0;
					if (cellHistory.get(cellKey) != null) {
						mvgAvg = averageOf((LinkedList<Long>) cellHistory
								.get(cellKey));
						if (mvgAvg > 0) {
							// Percent change of this pass's mean against the cell's history mean,
							// which already includes this pass's samples. For example, history
							// 1000 and current 600 give -40.
							mvgAvgChange = (double) (ar.averageValue - mvgAvg)
									/ mvgAvg * 100;
						}
					}

					Log.i(logTag,

							"Network Quality RESPONSE samples Thresholds "

									+ congestionHighThresholdBytesPerSec + "-"
									+ congestionLowThresholdBytesPerSec + " "
									+ currentAbwVals + "\n"
									+ cellHistory.get(cellKey) + " mvgAvg " + mvgAvg
									+ " curAvg " + ar.averageValue +

									" %Change " +

									mvgAvgChange + " slope " + ar.slope +

									" state " + congestionStatus);

					rollingAbwInKbps = ar.averageValue;
				}
				// The RTT mean is stored even if no bit-rate sample was kept.
				rollingRTT = sum;
				measureAvg = true;
			}           
            
            Log.d(logTag, "NQ level " + congestionHighThresholdBytesPerSec + "-" + congestionLowThresholdBytesPerSec + " avg " + rollingAbwInKbps + " networkgen " + networkGen);
			// A server verdict wins. Otherwise, at or above the high threshold is fast, at or
			// below the low threshold is slow, and values in between are normal, possibly raised
			// to slow below.
			if (congestionStatus != -1) {
				// keep the verdict returned by the server
			} else if (rollingAbwInKbps >= congestionHighThresholdBytesPerSec) {
				// network status Fast.
				congestionStatus = 0;
			} else if (rollingAbwInKbps <= congestionLowThresholdBytesPerSec) {
				// network status Slow.
				congestionStatus = 2;
			} else {
				// status Normal. we need to calculate probability
				congestionStatus = 1;
				
				if(measureAvg){
					
					
					// Position of the bit-rate between the thresholds, as a percentage from the
					// high end. With high 1000, low 500 and average 600, it is 400*100/500 = 80.
					long probabilityValue = (congestionHighThresholdBytesPerSec - rollingAbwInKbps) * 100
							/ (congestionHighThresholdBytesPerSec - congestionLowThresholdBytesPerSec);
					
					Random random = new Random();
					int netProb = random.nextInt(100);
					// netProb is 0 to 99, so the bands give slow with chance 41% (80 to 99), 21%
					// (60 to 79), 6% (40 to 59) and 1% (20 or below); values from 21 to 39 stay
					// normal.
					if (probabilityValue < 100 && probabilityValue >= 80) {
						if (netProb <= 40) {
							congestionStatus = 2;
						}
					} else if (probabilityValue < 80 && probabilityValue >= 60) {
						if (netProb <= 20) {
							congestionStatus = 2;
						}
					} else if (probabilityValue < 60 && probabilityValue >= 40) {
						if (netProb <= 5) {
							congestionStatus = 2;
						}
					} else if (probabilityValue <= 20) {
						if (netProb == 0) {
							congestionStatus = 2;
						}
					}
					
					if(congestionStatus == 1){
						// A normal verdict is held at slow if the previous cached level was slow
						// and throughput is falling. It becomes slow on a drop of more than 30%
						// with slope below -50, or a drop of more than 60% with any negative
						// slope.
						if(((AnaNetworkQualityStatus)statusCache.get(congestionFlagKey)).networkQuality == 2 && mvgAvgChange < 0){
							congestionStatus = 2;
						} else {
							if(mvgAvgChange < -30 && ar.slope < -50 ){
								congestionStatus = 2;
							}
							else if(mvgAvgChange < -60 && ar.slope < 0){
								congestionStatus = 2;
							}
						}
					}
				}
			}
			// The rounded RTT mean is reported as the RTT.
			updateStatus(status, congestionStatus, (int)rollingRTT, networkGen, notify);
		}
		// Stored after updateStatus so its change check compared against the previous pass.
		statusCache.put(congestionFlagKey, status);
	}

	/**
	 * Replaces the cached status with a fresh one, discarding the last measured level.
	 */
	public void resetStatus() {
		statusCache.put(congestionFlagKey, new AnaNetworkQualityStatus());
	}

	public AnaNetworkQualityStatus getNetworkQualityStatus() {
		// get it from cache.
		AnaNetworkQualityStatus status = (AnaNetworkQualityStatus) statusCache
				.get(congestionFlagKey);
		// Older than 60 seconds: the shared cached object is marked unknown in place and a
		// detection loop is queued. startDetection's own checks may still decline to run it.
		if (System.currentTimeMillis() - status.timeStamp > 60000L) { //each min
			status.networkQuality = -1;
			VocAccelerator.getInstance().submitTask(new Runnable() {
				
				@Override
				public void run() {
					startDetection();					
				}
			});			
		}
		return status;
	}

	/**
	 * Reads the level without the staleness check that getNetworkQualityStatus applies.
	 */
	public int getNetworkQuality() {
		AnaNetworkQualityStatus status = (AnaNetworkQualityStatus) statusCache
				.get(congestionFlagKey);
		return status.networkQuality;
	}

	/**
	 * Runs a synchronous 5-probe pass with no broadcast. It is skipped while a background loop is
	 * running, and any exception is only logged.
	 */
	public void detectCongestion() {
		try {
			if(!isDetecting()) {
				checkCongestion(sampleCount, false);
			}
		} catch(Exception e){
			Log.e(logTag, "detectCongestion", e);
		}
	}

	private boolean isControlEnabled() {
		return AnaUtils.isCongestionControlEnabled();
	}

	/**
	 * Builds the TCP request line from the id, the serving cell's identifiers and a local IP,
	 * omitting negative cell values. Reading the cell also sets lastNetworkSubtype and cellKey,
	 * and creates an empty history list for a cell seen for the first time.
	 */
	private String buildRequestParams() {
		StringBuilder sb = new StringBuilder();

		String vocId = AnaUtils.getVocId(appContext);
		sb.append("Message=AVCQ,Vocid=" + vocId);
		try {
			TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
	        CellLocation cellLocation = tm.getCellLocation();
	        String ipStr=getLocalIp();
	        if(cellLocation!=null){
                if(cellLocation instanceof GsmCellLocation){
                    int cid = ((GsmCellLocation) cellLocation).getCid();
                    if(cid > -1) 
                    	sb.append(",Cellid=" + cid);
                    int lac = ((GsmCellLocation) cellLocation).getLac();
                    if(lac >-1) 
                    	sb.append(",Lac=" +lac);
                    
                    lastNetworkSubtype = getNetworkSubtype();
                    // A GSM key is cell id plus subtype, so the same cell on a different subtype
                    // keeps separate history.
                    cellKey = "" + cid+"-"+lastNetworkSubtype;
                    if(cellHistory.get(cellKey) == null){
                    	Log.d(logTag, " new cell id " + cellHistory.size() + " to " + cellKey);
                    	cellHistory.put(cellKey, new LinkedList());
                    	
                    }
                } else if(cellLocation instanceof CdmaCellLocation){
                    int baseId = ((CdmaCellLocation) cellLocation).getBaseStationId();
                    int baseLat = ((CdmaCellLocation) cellLocation).getBaseStationLatitude();
                    int baseLong = ((CdmaCellLocation) cellLocation).getBaseStationLongitude();
                    if(baseId > -1) 
                    	sb.append(",BaseId=" +baseId);
                    if(baseLat > -1) 
                    	sb.append(",BaseLat=" +baseLat);
                    if(baseLong > -1) 
                    	sb.append(",BaseLong=" +baseLong );
                    lastNetworkSubtype = getNetworkSubtype();
                    // A CDMA key uses the base station longitude rather than its id.
                    cellKey = "" + baseLong+"-"+lastNetworkSubtype;
                    if(cellHistory.get(cellKey) == null){
                	    Log.d(logTag, " base id changed " + cellHistory.size() + " to " + cellKey);
                    	cellHistory.put(cellKey, new LinkedList());
                    	
                    }
                }
	        }
			if(ipStr.length() >0) 
				sb.append(",Ip=" +ipStr);
		} catch(Exception e){};		
		return sb.toString();
	}

    /**
     * Walks every interface and returns the last non-loopback address found, which may be IPv6, or
     * an empty string if none is found or enumeration fails.
     */
    public String getLocalIp(){
           String ipStr="";
           try{
               Enumeration<NetworkInterface> _enum = NetworkInterface
                           .getNetworkInterfaces();
               while (_enum.hasMoreElements()) {
                   NetworkInterface intface = _enum
                               .nextElement();
                   Enumeration<InetAddress> ipEnum = intface.getInetAddresses();
                   while (ipEnum.hasMoreElements()) {
                        InetAddress inetAddress = ipEnum.nextElement();
                        if (!inetAddress.isLoopbackAddress()) {
                           ipStr=inetAddress.getHostAddress();
                        }
                   }
               }
           }catch(SocketException ex){
               Log.e(logTag,ex.toString());
           }
        return ipStr;
    }

	/**
	 * The generation label picks the configured high threshold. Labels matching none of these,
	 * such as Wi-Fi, keep 1 MiB.
	 */
	private long getCongHighThreshold(int networkSubType) {
		long defaultVal = 1024L*1024; //Default for wifi and 4G
		String networkTypeString = AnaUtils.getNetworkGen(networkSubType);
		if (networkTypeString.toLowerCase().contains("2g")) {
			long edgeHighValue = AnaUtils.getEDGECongHighThreshold(appContext);
			defaultVal = edgeHighValue;
		} else if (networkTypeString.toLowerCase().contains("3g")) {
			long threeGValue = AnaUtils.get3GCongHighThreshold(appContext);
			defaultVal = threeGValue;
		} else if (networkTypeString.toLowerCase().contains("3.5g")) {
			long hspaGValue = AnaUtils.getHSPACongHighThreshold(appContext);
			defaultVal = hspaGValue;
		} else if (networkTypeString.toLowerCase().contains("4g")) {
			long lteGValue = AnaUtils.getLTECongHighThreshold(appContext);
			defaultVal = lteGValue;
		}
		return defaultVal;
	}
	
	/**
	 * The low threshold is matched like the high one, with 512 KiB as the fallback.
	 */
	private long getCongLowThreshold(int networkSubType) {
		long defaultVal = 1024*512; //Default for wifi and 4G
		String networkTypeString = AnaUtils.getNetworkGen(networkSubType);
		if (networkTypeString.toLowerCase().contains("2g")) {
			long edgeHighValue = AnaUtils.getEDGECongLowThreshold(appContext);
			defaultVal = edgeHighValue;
		} else if (networkTypeString.toLowerCase().contains("3g")) {
			long threeGValue = AnaUtils.get3GCongLowThreshold(appContext);
			defaultVal = threeGValue;
		} else if (networkTypeString.toLowerCase().contains("3.5g")) {
			long hspaGValue = AnaUtils.getHSPACongLowThreshold(appContext);
			defaultVal = hspaGValue;
		} else if (networkTypeString.toLowerCase().contains("4g")) {
			long lteGValue = AnaUtils.getLTECongLowThreshold(appContext);
			defaultVal = lteGValue;
		}
		return defaultVal;
	}

	
	private synchronized boolean isDetecting() { return detecting; }

	/**
	 * Formats the two timing fields and the current cached level for debugging.
	 */
	public String getDebugInfo() {
		return String.valueOf(this.rttMs) + "ms,"
				+ String.valueOf(this.durationMs) + " ms, cong:"
				+ String.valueOf(this.getNetworkQuality());
	}

}
