package com.huawei.connect.base.bluetooth.helper.event;

import android.bluetooth.BluetoothDevice;

/**
 * One device found by a Bluetooth search.
 */
public class SearchEvent {
    private final BluetoothDevice device;

    public SearchEvent(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
