package com.akamai.android.sdk.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.akamai.android.sdk.model.AnaFeedItem;
import com.akamai.android.sdk.util.AnaDiskUtils;
import com.akamai.android.sdk.util.AnaUtils;
import com.akamai.android.sdk.util.VocUtils;

import java.util.Calendar;
import java.util.TimeZone;

/*
 * AnaDownloadPolicyManager manages download/pre-fetch policies
 */
public class AnaDownloadPolicyManager {
	private static String logTag = "AnaDownloadPolicyManager";
	private Context context;
	private TimeOfDayChecker congestionChecker;

	
	public AnaDownloadPolicyManager(Context context) {
		this.context = context;
		this.congestionChecker = new TimeOfDayChecker(this.context);
	}

	// cache usage (percent of the storage limit) at which the cache counts as nearly full
	public static int CACHE_AT_THRESHOLD_PERCENTAGE = 80;
	
	// cache usage (percent of the storage limit) at or below which the cache counts as safe
	public static final int CACHE_SAFE_LIMIT_PERCENTAGE = 50;
	
	// cache usage (percent of the storage limit) at which the cache counts as full
	public static final int CACHE_FULL_PERCENTAGE = 99;
	
	public static final int CONTENT_RELEVANCE_HIGH = 1;
	public static final int CONTENT_RELEVANCE_MEDIUM = 2;
	public static final int CONTENT_RELEVANCE_LOW = 3;

	public static final int PRIORITY_HIGH_MAX = 4; // priority of 1 to 4 inclusive is considered as HIGH
	public static final int PRIORITY_MED_MAX = 7; // priority of 5 to 7 inclusive is considered as MED

	public static final int NO_DOWNLOAD = 4; // network_preference value that disables downloads

	public static final int PREFETCH_LIMIT_DEFAULT = 3;
	public static final int PRIORITY_LOW_MAX = 10; // priorities above this are not retrieved over cellular, nor under a cellular-and-wifi daily quota
	
	// values of the network_preference setting
	public static final int WIFI_ONLY = 1;
	public static final int WIFI_AND_CELLULAR = 2;
	public static final int WIFI_AND_CELLULAR_WHEN_CHARGING = 3;
	// NO_DOWNLOAD = 4
	public static final int WIFI_AND_3G = 5;
	public static final int CELLULAR_ONLY = 6;
	
	// results of the download policy checks
	public static final int POLICY_OK = 0;
	public static final int POLICY_LOW_BATTERY = 1;
	public static final int POLICY_NO_WIFI = 2;
	public static final int POLICY_NOT_CHARGING = 3;
	public static final int POLICY_CACHE_FULL = 4;
	public static final int POLICY_NO_NETWORK = 5;
	public static final int POLICY_TOD_NOT_ALLOWED = 6;
	public static final int POLICY_DOWNLOAD_NOT_PERMITTED = 7;
	public static final int POLICY_DAY_LIMIT_REACHED = 8;
	public static final int POLICY_INVALID_PRIORITY_FOR_CELL = 9;
	public static final int POLICY_DAY_RESIDUAL_LIMIT_REACHED = 10;


	/*
	 * isDownloadPermitted(): This method will determine whether a download can be started
	 * or has to be stalled.
	 * This takes into account user preference, network connectivity, battery charging state,
	 * and time of day
	 */
	public int isDownloadPermitted() {
		int downloadPermitted;
		int pref;
		
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		// read download preference
		pref = Integer.parseInt(settings.getString("network_preference", "0"));
		downloadPermitted = POLICY_OK;
		
		// are we allowed to use WiFi or cellular for pre-fetching?
		if (isNetworkAvailable() == true) {
			switch (pref) {
			case WIFI_ONLY:
				if (AnaUtils.isWifiConnected(context) == false) {
					downloadPermitted = POLICY_NO_WIFI;
				}
			    break;
	   		case WIFI_AND_CELLULAR:
			    if (AnaUtils.isCellularConnected(context) == true || AnaUtils.isWifiConnected(context) == true) { 
			    }
			    else {
			    	downloadPermitted = POLICY_NO_NETWORK;
	   			}
			    break;
			case WIFI_AND_CELLULAR_WHEN_CHARGING:
			    if (AnaUtils.isBatteryCharging(context) == true) {
				    if (AnaUtils.isCellularConnected(context) == true || AnaUtils.isWifiConnected(context) == true) { 
				    }
				    else {
				    	downloadPermitted = POLICY_NO_NETWORK;
		   			}
			    }
			    else {
			    	downloadPermitted = POLICY_NOT_CHARGING;
		   		}
			    break;
	   		case NO_DOWNLOAD:
			    downloadPermitted = POLICY_DOWNLOAD_NOT_PERMITTED;
			    break;
			case WIFI_AND_3G:
				if ((AnaUtils.is3GAndAbove(context, 0) == true) || (AnaUtils.isWifiConnected(context) == true)) { 
			    }
			    else {
			    	downloadPermitted = POLICY_NO_NETWORK;
	   			}
			    break;
			case CELLULAR_ONLY:
				// Unlike the other modes, this one refuses when wifi is up, even if cellular is
				// also connected.
				if ((AnaUtils.isWifiConnected(context) == false) && (AnaUtils.isCellularConnected(context) == true)) {
					
			    }
			    else {
			    	downloadPermitted = POLICY_NO_NETWORK;
	   			}
			    break;
			}

			// check if time of day is congested
			if ((downloadPermitted == POLICY_OK) && (AnaUtils.isWifiConnected(context) == false) 
					&& (AnaUtils.isCellularConnected(context) == true)
					&& congestionChecker.isAllowedNow() == false
					&& AnaUtils.isCongestionControlEnabled() == false) {
				downloadPermitted = POLICY_TOD_NOT_ALLOWED;
			}
		}
		else {
			downloadPermitted = POLICY_NO_NETWORK;
		}
		
		// Are we supposed to wait for it to charge?
		if (AnaUtils.isBatteryCharging(context) == false) {
			// is charging needed
			if (AnaUtils.isBatteryChargingNeededForPreFetch(context) == true) {
				downloadPermitted = POLICY_NOT_CHARGING;
			}
			else {
				// check current battery vs specified limit
				int batteryLevel;
				int batteryLimit;
				
				// A missing setting gives a limit of 0, which no battery level is below. A
				// non-numeric value makes parseInt throw.
				batteryLimit = Integer.parseInt(settings.getString("prefetch_battery_level", "0"));
				batteryLevel = AnaUtils.getBatteryLevel(context);
				
				if (batteryLevel < batteryLimit) {
					downloadPermitted = POLICY_LOW_BATTERY;
				}
			}
		}
		
		// This override comes last and replaces every earlier result, including
		// POLICY_DOWNLOAD_NOT_PERMITTED and the battery results.
		if (settings.getBoolean("skip_policy", false)) {
			downloadPermitted = POLICY_OK;
		}
		
		return downloadPermitted;
	}
	

	
	/*
	 * isDownloadPermitted(): This method will determine whether a download can be started
	 * or has to be stalled.  It also performs checks specific to current download
	 * It takes into account user preference, network connectivity, battery charging state,
	 * cache usage, time of day, and the file to be downloaded
	 */	
	protected int isDownloadPermitted(long sizeOfDownload, AnaFeedItem item) {
		int downloadPermitted;

		// The general checks run first, so any network, battery or preference refusal is returned
		// before storage or quota are looked at.
		downloadPermitted = isDownloadPermitted();
		if (downloadPermitted == POLICY_OK) {

			// Is there space for download?
			// Check if the file we are trying to download will make cache reach the limit or if the cache is already full
			if (hasStorageSpace(sizeOfDownload) == false) {
				downloadPermitted = POLICY_CACHE_FULL;
			}

			// do not start any lower priority (above PRIORITY_LOW_MAX) DL over cellular,
			// nor at all if a daily quota applies to both cellular and wifi
			else if (isAllowedOnCurrentNetwork(item) == false) {
				downloadPermitted = POLICY_INVALID_PRIORITY_FOR_CELL;
			}

			// will adding this exceed daily or residual daily limits?
			else {
				downloadPermitted = checkDailyQuota(sizeOfDownload, item);
			}
		}

		return downloadPermitted;
	}
	
	
	/*
	 * isNetworkAvailable(): checks if network is up
	 */
	protected boolean isNetworkAvailable() {
	    ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = cm.getActiveNetworkInfo();
	    // Only checks that some network is active. Which kind it is gets decided by the preference
	    // switch.
	    if (info == null)
	        return false;
	    return true;
	}
	
	
	protected void dailyUsagePrefs() {
		SharedPreferences settings;
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean newQuotaValues = settings.getBoolean("use_new_quota_values", false);
		
		if (!newQuotaValues) {
			String dailyQuotaType = settings.getString("daily_quota_type", "");
			long quotaUsage = settings.getLong("daily_quota_usage", 0);
			long lastUpdated = settings.getLong("daily_quota_ts", 0);
			int count = settings.getInt("daily_manifest_count", 0);
			// Only logs the stored quota values. Nothing is changed here.
			Log.d(logTag, "Sync parms " + dailyQuotaType + " " + quotaUsage + " lastup "  + lastUpdated + " count " + count);
		} else {
			long quotaUsageWifi = settings.getLong("daily_quota_usage_wifi", 0);
			long quotaUsageCellular = settings.getLong("daily_quota_usage_cellular", 0);
			long lastUpdated = settings.getLong("daily_quota_ts", 0);
			int count = settings.getInt("daily_manifest_count", 0);
			Log.d(logTag, "Sync parms daily quota usage: wifi " + quotaUsageWifi + ", cellular " + quotaUsageCellular + " lastup "  + lastUpdated + " count " + count);
		}
	}


	/*
	 * hasStorageSpace(): is there space?
	 */
	private boolean hasStorageSpace(long sizeOfDownload) {
		SharedPreferences settings;
		String rootPath;
		boolean available;
		float freeBytes;
		float allocatedBytes;
		float usedBytes;
		float OneMB = 1024*1024;
		float OneGB = 1024*1024*1024;
		
		rootPath = VocUtils.getMediaPath(this.context);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// The disk helpers' results are scaled by OneGB, so they are treated as gigabytes. With
		// the default limit "3", allocatedBytes is 3 * 1073741824. If 2.5 GB is used, a 600 MB
		// download is refused because 2.5 GB + 600 MB is more than 3 GB.
		usedBytes = AnaDiskUtils.usedMemory(rootPath) * OneGB;
		freeBytes = AnaDiskUtils.freeMemory(rootPath) * OneGB;
		allocatedBytes = Float.parseFloat(settings.getString("prefetch_storage_limit", Integer.toString(PREFETCH_LIMIT_DEFAULT))) * OneGB;

		// Less than 1 MB of free space refuses every download, even a zero-byte one.
		if (freeBytes < OneMB) {
			available = false;
		}
		else {
			available = true;
		}
		
		// if the cache is already full or will exceed limit by downloading this file
		if ((sizeOfDownload > AnaDiskUtils.freeMemory(rootPath) * OneGB) || (sizeOfDownload + usedBytes > allocatedBytes)) {
			available = false;
		}
		
		return available;
	}
	
	
	/*
	 * isAllowedOnCurrentNetwork(): content with a priority <= PRIORITY_LOW_MAX is always allowed.
	 * Lower priority content (priority > PRIORITY_LOW_MAX) is refused if the old-style daily
	 * quota applies to cellular and wifi, or if only cellular is connected.
	 *     
	 *returns: true -> allowed	 
	 */
	private boolean isAllowedOnCurrentNetwork(AnaFeedItem item) {
		// Priorities of PRIORITY_LOW_MAX or below are always allowed here. Only larger numbers,
		// meaning lower priority, are restricted.
		if (item.getPriority() > PRIORITY_LOW_MAX) {  // low priority content
			SharedPreferences settings;
			settings = PreferenceManager.getDefaultSharedPreferences(context);
			boolean newQuotaValues = settings.getBoolean("use_new_quota_values", false);

			// The old-style quota type is only consulted when the new per-network quota values are
			// off.
			if (!newQuotaValues) {
				String dailyQuotaType = settings.getString("daily_quota_type", "");
				if (dailyQuotaType.length() > 0) {
					if (dailyQuotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
						return false;
					}
				}						
			}

			if (AnaUtils.isWifiConnected(context) == false && AnaUtils.isCellularConnected(context) == true) {
				return false;
			}
		}
		
		return true;
	}


	protected boolean isCacheAtSafeLimit() {
		float pct = getCacheUsagePercent();
			
		if (pct <= CACHE_SAFE_LIMIT_PERCENTAGE) {
			return true;
		}
		else {
			return false;
		}
	}

	
	
	/*
	 * isCacheAtThreshold: check if the cache is close to being full
	 */
	public boolean isCacheAtThreshold() {

		// For this flavor the static threshold is raised to 90 and stays at 90 for every instance
		// for the rest of the process.
		if (AnaUtils.getProductFlavor(context).equalsIgnoreCase("qantas_trial")) {
			CACHE_AT_THRESHOLD_PERCENTAGE = 90;
		}

		float pct = getCacheUsagePercent();
			
		if (pct >= CACHE_AT_THRESHOLD_PERCENTAGE) {
			return true;
		}
		else {
			return false;
		}
	}


	/*
	 * getCacheUsagePercent(): share of the storage limit used by the media cache, in percent
	 */
	private float getCacheUsagePercent() {
		SharedPreferences settings;
		String rootPath;
		float usedBytes;
		float OneGB = 1024*1024*1024;
		float allocatedBytes;
		float pct;

		rootPath = VocUtils.getMediaPath(this.context);
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		usedBytes = AnaDiskUtils.usedMemory(rootPath) * OneGB;

		allocatedBytes = Float.parseFloat(settings.getString("prefetch_storage_limit", Integer.toString(PREFETCH_LIMIT_DEFAULT))) * OneGB;

		// Ratio of used to allocated storage, times 100. Example: 1.5 GB used of a 3 GB limit
		// gives 50, which still counts as safe.
		pct = (usedBytes / allocatedBytes) * 100f;

		return pct;
	}
	
	
	/*
	 * updateDayUsage
	 * 
	 * Adds the downloaded size to the daily usage
	 */
	protected void updateDayUsage (long size) {
		// increment the usage size by the size of the new download
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		long quotaUsage;
		String dailyQuotaType;

		settings = PreferenceManager.getDefaultSharedPreferences(context);
		editor = settings.edit();
		
		// reset quotaUsage to zero if the timestamp is from another day
		verifyDayUsageTimestamp();
				
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
		long newTimeStamp = calendar.getTimeInMillis();

		// A size of zero or less changes neither usage nor the timestamp, so the day rollover is
		// not moved.
		if (size <= 0) {
			// we haven't actually downloaded anything. So don't update tstamp
		}
		else {
			if (!settings.getBoolean("use_new_quota_values", false)) {
				dailyQuotaType = settings.getString("daily_quota_type", "");
					
				if (dailyQuotaType.length() > 0) {
					quotaUsage = settings.getLong("daily_quota_usage", 0);
	
					// Under the cellular-only quota, bytes are counted only when wifi is off and
					// cellular is on. Wifi downloads leave usage and timestamp alone.
					if (dailyQuotaType.equals("APPLY_TO_CELLULAR_ONLY")) {
							// Increment the bytes only when on cellular.
							if (AnaUtils.isWifiConnected(context) == false && AnaUtils.isCellularConnected(context) == true) {
								editor.putLong("daily_quota_usage", quotaUsage + size);
								editor.putLong("daily_quota_ts", newTimeStamp);
								editor.commit();
							}
					}
					else if (dailyQuotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {			
						// Increment the bytes regardless of either cellular or wifi
						editor.putLong("daily_quota_usage", quotaUsage + size);
						editor.putLong("daily_quota_ts", newTimeStamp);
						editor.commit();
					}
				}
							
			}
			else {
				// When both networks are up, wifi wins, so the bytes count against the wifi quota
				// only.
				if (AnaUtils.isWifiConnected(context) == true) {
					long quotaUsageWifi = settings.getLong("daily_quota_usage_wifi", 0);
					editor.putLong("daily_quota_usage_wifi", quotaUsageWifi + size);
					editor.putLong("daily_quota_ts", newTimeStamp);
				} else if (AnaUtils.isCellularConnected(context) == true) {
					long quotaUsageCellular = settings.getLong("daily_quota_usage_cellular", 0);
					editor.putLong("daily_quota_usage_cellular", quotaUsageCellular + size);
					editor.putLong("daily_quota_ts", newTimeStamp);
				}
				editor.commit();
			}
		}
						
	}


	/*
	 * This method will check the timestamp of quotaUsage to decide if it should be reset to zero or not
	 */
	protected void verifyDayUsageTimestamp() {
		SharedPreferences settings;
		long lastChangedTime;

		settings = PreferenceManager.getDefaultSharedPreferences(context);

			lastChangedTime = settings.getLong("daily_quota_ts", 0);
	
			// A timestamp of 0 means usage was never recorded, so there is nothing to reset.
			if (lastChangedTime > 0) {
				Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("utc"));
				// Compares the year and day of year of now with those of the stored timestamp, both in UTC.
				// Any difference resets the usage counters for the mode in use.
				int lastDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);
				calendar.setTimeInMillis(lastChangedTime);
				int currentDay = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR);

				if (currentDay != lastDay) {
					// reset usage to zero because it is a stale value
					SharedPreferences.Editor editor = settings.edit();
						
					if (!settings.getBoolean("use_new_quota_values", false)) {
						editor.putLong("daily_quota_usage", 0);
					} else {
						editor.putLong("daily_quota_usage_wifi", 0);
						editor.putLong("daily_quota_usage_cellular", 0);
					}
					editor.commit();
				}
			}
	}
	
	/*
	 * checkDailyQuota: returns POLICY_OK, or the daily limit that this download would exceed
	 */
	private int checkDailyQuota(long sizeOfStream, AnaFeedItem item) {
		SharedPreferences settings;
		boolean withinLimits = true;
		// Stays POLICY_DAY_LIMIT_REACHED unless the residual split below changes it. It is
		// returned only when the download does not fit.
		int reason = POLICY_DAY_LIMIT_REACHED;
		
		settings = PreferenceManager.getDefaultSharedPreferences(context);
		boolean newQuotaValues = settings.getBoolean("use_new_quota_values", false);

		String dailyQuotaType = "";
		// -1 means unlimited. In the new mode with neither wifi nor cellular connected, it stays
		// -1 and the download is allowed.
		long dailyQuotaBytes = -1;  //unlimited
		long dailyQuotaUsage = 0;	
		int count = settings.getInt("daily_manifest_count", 0);
			
		if (!newQuotaValues) {
			dailyQuotaType = settings.getString("daily_quota_type", "");
			dailyQuotaBytes = settings.getLong("daily_download_quota", -1L);
			dailyQuotaUsage = settings.getLong("daily_quota_usage", 0);
		}
		else {
			if (AnaUtils.isWifiConnected(context) == true) {
				dailyQuotaBytes = settings.getLong("daily_wifi_quota", -1L);
				dailyQuotaType = "wifi";
				dailyQuotaUsage = settings.getLong("daily_quota_usage_wifi", 0);
			} else if ((AnaUtils.isCellularConnected(context) == true)) {
				dailyQuotaBytes = settings.getLong("daily_cellular_quota", -1L);
				dailyQuotaType = "cellular";
				dailyQuotaUsage = settings.getLong("daily_quota_usage_cellular", 0);
	        }
		}

		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("UTC"));
		int hr = cal.get(Calendar.HOUR_OF_DAY);
		
		if (dailyQuotaBytes > -1) {

			// Day Residual Limit Is Set Here
			if (AnaCacheService.ispPeriodicSyncFlagSet() && count > PREFETCH_LIMIT_DEFAULT) {
				// The hour is in UTC. Example: with a 900 MB quota, up to 08:59 allows 300 MB, and
				// up to 16:59 allows 600 MB. From 17:00 the full 900 MB is allowed, and a refusal
				// then reports POLICY_DAY_LIMIT_REACHED.
				if (hr <= 8) {
					dailyQuotaBytes = dailyQuotaBytes / 3;
					reason = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
				} else if (hr <= 16) {
					dailyQuotaBytes  = (dailyQuotaBytes * 2) / 3;
					reason = POLICY_DAY_RESIDUAL_LIMIT_REACHED;
				}
			}
			
			if (!newQuotaValues) {
				if (dailyQuotaType.length() > 0) {
					if (dailyQuotaType.equals("APPLY_TO_CELLULAR_AND_WIFI")) {
						// This is a strict comparison, so a download that would make usage exactly
						// equal the quota is refused.
						withinLimits = ((dailyQuotaUsage + sizeOfStream) < dailyQuotaBytes) ? true : false;
					}
					else if (dailyQuotaType.equals("APPLY_TO_CELLULAR_ONLY")) {
						// Under the cellular-only quota, a wifi download always passes this check.
						if (AnaUtils.isWifiConnected(context) == false && AnaUtils.isCellularConnected(context) == true) {
							withinLimits = ((dailyQuotaUsage + sizeOfStream) < dailyQuotaBytes) ? true : false;
						}
					}
					else {
						// An unrecognised old-style type imposes no limit. So does an empty type,
						// because withinLimits starts as true.
						withinLimits = true;
					}
				}
			}
			else {
				withinLimits = ((dailyQuotaUsage + sizeOfStream) < dailyQuotaBytes) ? true : false;				
			}
		}
				
		if (!withinLimits) {
			Log.i(logTag, "Daily quota " + withinLimits + " usage " + dailyQuotaUsage + " quota " + dailyQuotaBytes + " type " + dailyQuotaType + " hr " + hr);
		}
		else {
			reason = POLICY_OK;
		}
		
		return reason;
	}

	
	/*
	 * isAcceptedPriority: is this priority acceptable to user?
	 * 
	 */
	protected boolean isAcceptedPriority(int priority) {
		SharedPreferences settings;
		int userPreference;
		boolean accepted;

		settings = PreferenceManager.getDefaultSharedPreferences(context);
		// With no setting, the default is LOW, which accepts every priority. Any stored value
		// other than 1, 2 or 3 accepts none.
		userPreference = Integer.parseInt(settings.getString("content_relevance", Integer.toString(CONTENT_RELEVANCE_LOW)));

		accepted = false;
		if (userPreference == CONTENT_RELEVANCE_HIGH) {
			// Lower numbers mean higher priority. HIGH accepts 1 to 4, and MEDIUM accepts up to 7.
			if (priority <= PRIORITY_HIGH_MAX) {
				accepted = true;
			}
		}
		else if (userPreference == CONTENT_RELEVANCE_MEDIUM) {
			if (priority <= PRIORITY_MED_MAX) {
				accepted = true;
			}
		}
		else if (userPreference == CONTENT_RELEVANCE_LOW) {
			accepted = true;
		}
		
		return accepted;
	}
}
