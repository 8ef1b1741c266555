/*
 * Holds URL patterns loaded from shared preferences, a per-host cache of IPs that expires after a
 * configured number of seconds, and a choice between two method constants based on network
 * quality. match tests a URL against the patterns. addWinner and getWinningIp store and look up
 * the IP for a host, and selectMethod picks a method. Thread-safe collections let lookups run
 * while initPatterns reloads the patterns or the IP cache is cleared.
 */
package com.akamai.android.sdk.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.akamai.android.sdk.internal.AnaNetworkQualityStatus;
import com.akamai.android.sdk.internal.AnaServiceUtil;
import com.akamai.android.sdk.util.AnaUtils;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AkaMultiPathHandler {
    /**
     * Holds compiled Pattern objects; copy-on-write lets match iterate while initPatterns clears
     * and refills the list.
     */
    private CopyOnWriteArrayList patterns;
    /**
     * Maps a host name to its WinnerEntry.
     */
    private ConcurrentHashMap winningIps;
    private Context context;
    private SharedPreferences preferences;

    public static final int METHOD_CANCEL_LOSER = 0;
    public static final int METHOD_DOWNLD_ALL = 1;

    /**
     * Holds the last url_list string read, so initPatterns skips reparsing when the preference has
     * not changed.
     */
    private String lastPatternSource = "";

    public AkaMultiPathHandler(Context context) {
        this.context = context.getApplicationContext();
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        this.patterns = new CopyOnWriteArrayList();
        this.winningIps = new ConcurrentHashMap();
        initPatterns();
    }


    protected void addWinner(String host, String ip) {
        // stickyTime is in seconds, and a value of 0 or a missing key stores nothing. Example: 30
        // gives an entry that expires 30000 ms from now.
        int stickyTime = preferences.getInt("stickyTime", 0);
        if (stickyTime > 0) {
            winningIps.put(host, new WinnerEntry(ip, System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(stickyTime)));
        }
    }

    protected void clearWinnerIps() {
        winningIps.clear();
    }

    protected String getWinningIp(String host) {
        WinnerEntry we = (WinnerEntry) winningIps.get(host);
        // An expired entry yields null but stays in the map until it is replaced, removed or
        // cleared.
        return (we != null && we.expiresAt >= System.currentTimeMillis()) ? we.ip : null;
    }

    public synchronized void initPatterns() {
        String urlList = preferences.getString("url_list", "");
        // The source is recorded before parsing, so a string that fails to parse is not retried
        // until the preference changes.
        if (urlList.equals(lastPatternSource)) {
            return; //no changes
        }

        lastPatternSource = urlList;
        try {
            JSONArray array = new JSONArray(urlList);
            // The list is cleared only after the whole string parses as a JSON array; if an entry
            // then fails to compile, the patterns added before it remain.
            patterns.clear();
            for (int i = 0; i < array.length(); i++) {
                String pattern = array.getString(i);
                patterns.add(Pattern.compile(pattern));
            }
        } catch (Exception e) {
            Log.e("MPathHandler", "initPattern", e);
        }
    }

    protected boolean match(String url) {
        if (!patterns.isEmpty()) {
            Iterator iter = patterns.iterator();
            while (iter.hasNext()) {
                Pattern p = (Pattern) iter.next();
                Matcher m = p.matcher(url);
                if (m.find()) {
                    return true;
                }
            }
        }
        return false;
    }

    protected void removeWinningIp(String host) {
        winningIps.remove(host);
    }

    protected int selectMethod() {
        AnaNetworkQualityStatus networkQuality = AnaServiceUtil.getNetworkQuality(context);
        int selectedMethod = METHOD_CANCEL_LOSER;
        // download over all paths only for quality 0 on a non-mobile network or a mobile network of 3G and above
        if (networkQuality.networkQuality == 0) {
            if (networkQuality.networkType != 0 ||
                    (networkQuality.networkSubType != 0 &&
                            AnaUtils.is3GAndAbove(context, networkQuality.networkSubType))) {
                selectedMethod = METHOD_DOWNLD_ALL;
            }
        }
        // Every other case, including any nonzero quality, keeps METHOD_CANCEL_LOSER.
        return selectedMethod;
    }

    private class WinnerEntry {
        String ip;
        long expiresAt;

        WinnerEntry(String ip, long expiresAt) {
            this.ip = ip;
            this.expiresAt = expiresAt;
        }
    }
}
