package com.akamai.android.amplite.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.InetAddress;
import java.net.URL;
import java.util.Date;

/**
 * Network and host helpers for the player: the connection type, the URL scheme, and the rewrite of
 * a host name that the platform's HTTP stack refuses (one with characters outside the standard
 * host-name set, such as '_') to its address, the caller keeping the name for the Host header.
 */
public class Utils {

    public static boolean isWifiConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isCellularConnected(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    private static boolean isConnected(Context context, int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.getType() == type && info.isConnected();
    }

    public static boolean isHTTPS(String url) {
        return url != null && url.regionMatches(true, 0, "https:", 0, 6);
    }

    /** True for a host name with a character outside letters, digits, '-' and '.'; IP literals are standard. */
    public static boolean isNonStandardHost(String host) {
        return host != null && host.matches(".*[^A-Za-z0-9.:\\[\\]-].*");
    }

    /** The same URL with its host replaced by the host's resolved address. */
    public static URL setIPasHost(URL url) throws Exception {
        String address = InetAddress.getByName(url.getHost()).getHostAddress();
        return new URL(url.getProtocol(), address, url.getPort(), url.getFile());
    }

    /** Whether both dates fall in the same second; a null date equals nothing. */
    public static boolean equalDatesSecondLevel(Date first, Date second) {
        return first != null && second != null && first.getTime() / 1000 == second.getTime() / 1000;
    }
}
