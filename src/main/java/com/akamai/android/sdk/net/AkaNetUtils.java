/*
 * Tracks the address of the first DNS server on the active network and refreshes it on
 * connectivity broadcasts. init registers the receiver and reads the DNS once if connected. After
 * that, each broadcast either refreshes the address and clears the multipath handler's winning
 * IPs, or resets the address when no network is connected. getLocalDns returns the latest value
 * without taking the lock.
 */
package com.akamai.android.sdk.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.InetAddress;
import java.util.List;

public class AkaNetUtils {

    private final ConnectivityReceiver receiver = new ConnectivityReceiver();
    private final Object lock = new Object();
    private ConnectivityManager connectivityManager;
    /**
     * Written under lock and read through volatile without it; stays empty until a DNS server is
     * found.
     */
    private transient volatile String localDns = "";

    AkaNetUtils(ConnectivityManager connectivityManager) {
        this.connectivityManager = connectivityManager;
    }

    private boolean isNetworkConnected() {
        boolean connected = false;
        NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
        if (netInfo != null) {
            connected = netInfo.isConnected();
        }
        return connected;
    }

    private void updateLocalDns() {
        // Below API 21 nothing is read, so the value keeps whatever it already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            if (activeNetwork != null && activeNetwork.isConnected()) {
                Network[] allNetworks = connectivityManager.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    // Networks are matched by type only, taking the first connected one of the
                    // active network's type whose link lists any DNS servers.
                    if (networkInfo != null && networkInfo.getType() == activeNetwork.getType() && networkInfo.isConnected()) {
                        LinkProperties properties = connectivityManager.getLinkProperties(network);
                        if (properties != null) {
                            List<InetAddress> dnsServers = properties.getDnsServers();
                            if (dnsServers != null && !dnsServers.isEmpty()) {
                                synchronized (lock) {
                                    localDns = dnsServers.get(0).getHostAddress();
                                }
                                // Stops at the first DNS list found; if no network qualifies, the
                                // previous value stays.
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    public String getLocalDns() {
        return localDns;
    }

    public void init(Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // From here on, every connectivity broadcast reaches ConnectivityReceiver on the given
        // context.
        context.registerReceiver(receiver, filter);

        if (isNetworkConnected()) {
            updateLocalDns();
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isNetworkConnected()) {
                updateLocalDns();
                VocAccelerator acc = VocAccelerator.getInstance();
                // Every broadcast seen while connected clears all cached winning IPs, even when
                // the network did not change.
                acc.getMultiPathHandler().clearWinnerIps();

            } else {
                synchronized (lock) {
                    localDns = "";
                }
            }
        }
    }
}
