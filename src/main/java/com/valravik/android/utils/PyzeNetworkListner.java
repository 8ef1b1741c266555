/*
 * Reports connectivity changes: each receiver is registered for the connectivity broadcast and, on
 * every broadcast, checks the active network, logs the state and passes it to the status callback
 * given at registration.
 */
package com.valravik.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PyzeNetworkListner extends BroadcastReceiver {

	private PyzeNetworkStatus mPyzeNetworkStatus;

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network counts as disconnected, while a network still connecting counts as
		// connected.
		boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();

		if (isConnected) {
			Log.i("NET", "connected" + isConnected);
		} else {
			Log.i("NET", "not connected" + isConnected);
		}

		if (mPyzeNetworkStatus != null) {
			mPyzeNetworkStatus.onChangeNetwork(isConnected);
		}
	}

	public static void RegisterPyzeNetworkListner(Context context, PyzeNetworkStatus pyzeNetworkStatus) {

		PyzeNetworkListner nl = new PyzeNetworkListner();
		nl.mPyzeNetworkStatus = pyzeNetworkStatus;
		// Each call registers a new receiver, and nothing here unregisters it.
		context.registerReceiver(nl, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static interface PyzeNetworkStatus {
		void onChangeNetwork(boolean connected);
	}
}
