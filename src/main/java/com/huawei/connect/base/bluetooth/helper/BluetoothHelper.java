/*
 * Wraps the default Bluetooth adapter in one shared instance. startSearch registers a receiver for
 * the found, discovery-started and discovery-finished broadcasts, arms a timeout on the main
 * looper, then starts discovery. The search ends at whichever comes first: the timeout,
 * cancelSearch, the adapter's finish broadcast, or a failed start. Each of these reaches
 * finishSearch, which clears the callback before posting onFinished, so any later end call does
 * nothing. connect records the device's name and hands the MAC to BluetoothTransport.
 */
package com.huawei.connect.base.bluetooth.helper;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.connect.base.bluetooth.helper.event.SearchEvent;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.solar.link.transport.bluetooth.BluetoothTransport;

import java.util.Set;

/**
 * The phone's Bluetooth adapter as the Bluetooth search dialog uses it: bonded devices, a timed
 * search, and the device that the next Bluetooth connect opens.
 */
public class BluetoothHelper {
    private static final String TAG = "BluetoothHelper";

    private static BluetoothHelper instance;

    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    private SearchCallback searchCallback;

    private String deviceName;

    /**
     * Reset by startSearch and set only by a discovery-started broadcast, so a finish broadcast
     * caused by cancelling an earlier discovery does not end the new search.
     */
    private boolean discoveryStarted;

    private final BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Read once into a local so that a search ending on another thread between the
                // check and the post cannot leave a null callback in use.
                final SearchCallback callback = searchCallback;
                if (device != null && callback != null) {
                    callback.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFound(new SearchEvent(device));
                        }
                    });
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(intent.getAction())) {
                discoveryStarted = true;
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())
                    && discoveryStarted) {
                finishSearch();
            }
        }
    };

    private final Runnable searchTimeout = new Runnable() {
        @Override
        public void run() {
            cancelSearch();
        }
    };

    public static synchronized BluetoothHelper getInstance() {
        if (instance == null) {
            instance = new BluetoothHelper();
        }
        return instance;
    }

    public boolean isEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * @return the bonded devices, or null without an adapter
     */
    public Set<BluetoothDevice> getBondedDevices() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        return adapter.getBondedDevices();
    }

    /**
     * Searches for devices until timeoutMs passes or the adapter ends the search; the end is
     * reported once through onFinished.
     *
     * @param timeoutMs search time limit
     * @param callback found devices and the end of the search
     */
    public synchronized void startSearch(int timeoutMs, SearchCallback callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A search still in progress is dropped without its onFinished: stopReceiving clears its
        // callback and unregisters the receiver first.
        if (searchCallback != null) {
            stopReceiving();
        }
        searchCallback = callback;
        if (adapter == null) {
            // With no adapter, no receiver is registered and onFinished is posted at once; the
            // unregister in stopReceiving then fails and is only logged.
            finishSearch();
            return;
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        discoveryStarted = false;
        MyApplication.getInstance().registerReceiver(searchReceiver, filter);
        // Ends the search through cancelSearch even if the adapter never sends a finish broadcast.
        timeoutHandler.postDelayed(searchTimeout, timeoutMs);
        if (adapter.isDiscovering()) {
            // Cancelling here may broadcast a finish; discoveryStarted is still false, so that
            // broadcast is ignored.
            adapter.cancelDiscovery();
        }
        if (!adapter.startDiscovery()) {
            Logger.info(TAG, "start discovery failed");
            // finishSearch also removes the pending timeout and the receiver registered above.
            finishSearch();
        }
    }

    /**
     * Stops a running search and reports its end.
     */
    public void cancelSearch() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null && adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        finishSearch();
    }

    /**
     * Picks the device that the next Bluetooth connect opens (ConnectManager.startConnect).
     *
     * @param mac MAC address of the device
     */
    public void connect(String mac) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Cleared first, so an invalid MAC or a missing adapter leaves null rather than the
        // previous device's name; the transport connect below runs in every case.
        deviceName = null;
        if (adapter != null && BluetoothAdapter.checkBluetoothAddress(mac)) {
            deviceName = adapter.getRemoteDevice(mac).getName();
        }
        BluetoothTransport.getInstance().connect(mac);
    }

    /**
     * @return name of the device given to connect, null if unknown
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Synchronized with startSearch, so once the callback is cleared any later end call returns at
     * the null check.
     */
    private synchronized void finishSearch() {
        final SearchCallback callback = searchCallback;
        if (callback == null) {
            return;
        }
        stopReceiving();
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onFinished();
            }
        });
    }

    private void stopReceiving() {
        // Removing the timeout matters because the same runnable is reused, and a stale one would
        // cancel the next search early.
        timeoutHandler.removeCallbacks(searchTimeout);
        searchCallback = null;
        try {
            // Throws IllegalArgumentException when the receiver is not registered, as on the
            // no-adapter path.
            MyApplication.getInstance().unregisterReceiver(searchReceiver);
        } catch (IllegalArgumentException e) {
            Logger.info(TAG, "search receiver not registered");
        }
    }
}
