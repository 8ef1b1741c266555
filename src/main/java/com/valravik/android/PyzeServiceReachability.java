package com.valravik.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network the device reaches the servers through, sent as "~r": "w" Wi-Fi, "c" another
 * network (cellular), "n" none.
 */
public class PyzeServiceReachability {

    public static String getReachability(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            return "n";
        }
        return network.getType() == ConnectivityManager.TYPE_WIFI ? "w" : "c";
    }
}
