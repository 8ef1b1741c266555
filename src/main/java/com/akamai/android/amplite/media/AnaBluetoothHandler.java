/*
 * Turns system Bluetooth broadcasts into callbacks for registered listeners through one
 * process-wide handler. getInstance builds the handler on its first call and creates a receiver
 * that holds the handler only weakly. It registers that receiver on the application context for
 * A2DP connection-state changes and for ACL connect and disconnect. Each broadcast is mapped to a
 * state code and a device, then passed to notifyListeners, which calls every listener on a copy of
 * the list. release clears the listeners, unregisters the receiver and drops the singleton, so the
 * next getInstance starts over.
 */
package com.akamai.android.amplite.media;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AnaBluetoothHandler {

    /**
     * For A2DP changes the state is the profile's own value; for ACL events it is
     * BluetoothAdapter.STATE_CONNECTED or STATE_DISCONNECTED.
     */
    public interface BluetoothMonitorListener {
        public void onNewState(int state, BluetoothDevice device);
    }

    /**
     * Set on the first getInstance call and cleared by release.
     */
    private static AnaBluetoothHandler instance = null;

    private BluetoothBroadcastReceiver receiver = null;

    /**
     * Holds BluetoothMonitorListener objects and is guarded by the handler's lock. add does not
     * check for duplicates, so a listener added twice is called twice per event.
     */
    private List listeners = new ArrayList();

    private static class BluetoothBroadcastReceiver extends BroadcastReceiver {

        /**
         * Weak so the registered receiver does not keep the handler reachable; once the handler is
         * collected, onReceive returns without doing anything.
         */
        private WeakReference handlerRef;

        BluetoothBroadcastReceiver(AnaBluetoothHandler previousHandler) {
            handlerRef = new WeakReference(previousHandler);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (null == handlerRef || null == handlerRef.get())
                return;

            AnaBluetoothHandler src = (AnaBluetoothHandler) handlerRef.get();

            String action = intent.getAction();

            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // A broadcast without EXTRA_STATE reports Integer.MIN_VALUE to listeners.
                int newState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);

                BluetoothDevice currentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                src.notifyListeners(newState, currentDevice);

                Log.d("AnaBluetoothHandler", "BluetoothBroadcastReceiver: new state = " + newState);
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // ACL broadcasts carry no state extra, so the adapter's connected constant is
                // passed instead.
                src.notifyListeners(BluetoothAdapter.STATE_CONNECTED, mDevice);


                Log.d("AnaBluetoothHandler", "Connected device = " + (mDevice.getName()));

            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

                BluetoothDevice mDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                src.notifyListeners(BluetoothAdapter.STATE_DISCONNECTED, mDevice);

                Log.d("AnaBluetoothHandler", "Disconnected device = " + (mDevice.getName()));

            }

        }

    }

    private AnaBluetoothHandler() {
        initialState = Integer.MIN_VALUE;
    }


    private final int initialState;


    /**
     * Takes the handler from the static field, not from this, so it must run after getInstance has
     * assigned instance; getInstance keeps that order.
     */
    private void createReceiver() {
        receiver = new BluetoothBroadcastReceiver(instance);
    }

    /**
     * Runs on the broadcast thread; the listener list is copied under the handler's lock, which
     * addListener and removeListener also hold, and callbacks run on the copy without it.
     */
    private void notifyListeners(int newState, BluetoothDevice device) {

        Iterator iter;
        synchronized (this) {
            // The copy lets a callback add or remove listeners without a concurrent modification
            // and without holding the lock during callbacks.
            iter = new ArrayList(listeners).iterator();
        }

        while (iter.hasNext()) {

            BluetoothMonitorListener nextListener = (BluetoothMonitorListener) iter.next();

            nextListener.onNewState(newState, device);

        }

    }

    /**
     * The same receiver is registered once per filter, and each filter matches one of the three
     * actions that onReceive handles.
     */
    private void registerReceivers(Context applicationContext) {

        IntentFilter BTIntent =
                new IntentFilter(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);

        applicationContext.registerReceiver(receiver, BTIntent);

        IntentFilter BTIntent_ACL_CONNECTED =
                new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);

        applicationContext.registerReceiver(receiver, BTIntent_ACL_CONNECTED);

        IntentFilter BTIntent_ACL_DISCONNECTED =
                new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);

        applicationContext.registerReceiver(receiver, BTIntent_ACL_DISCONNECTED);

    }

    // Singleton: the receiver is created and registered on first use

    synchronized public static AnaBluetoothHandler getInstance(Context context) {

        // Only the first call uses the context; later calls return the existing handler and ignore
        // it.
        if (null == instance) {

            instance = new AnaBluetoothHandler();

            // The receiver is registered on the application context, so it is not tied to the
            // lifetime of the caller's context.
            Context applicationContext = context.getApplicationContext();

            instance.createReceiver();

            instance.registerReceivers(applicationContext);

        }

        return instance;

    }

    synchronized public void addListener(BluetoothMonitorListener listener) {

        listeners.add(listener);

    }

    synchronized public void removeListener(BluetoothMonitorListener listener) {

        listeners.remove(listener);

    }

    synchronized public void release(Context context) {

        listeners.clear();
        Context applicationContext = context.getApplicationContext();
        try {
            // An exception here, such as the receiver not being registered, is ignored so that
            // instance is still cleared.
            applicationContext.unregisterReceiver(receiver);
        } catch (Exception excp) {
        }
        instance = null;

    }


}
