/*
 * Wraps a BluetoothTransport as a Channel. The constructor is private, so the static create
 * factory is the only way to build one.
 */
package com.huawei.solar.link.channel.manager;

import com.huawei.link.core.Channel;
import com.huawei.solar.link.transport.bluetooth.BluetoothTransport;

/**
 * The Bluetooth channel that ConnectManager drives, over BluetoothTransport.
 */
public class BluetoothChannel extends Channel {
    private BluetoothChannel(BluetoothTransport transport) {
        super(transport);
    }

    /**
     * Each call builds a new channel, and no instance is cached or shared.
     */
    public static BluetoothChannel create(BluetoothTransport transport) {
        return new BluetoothChannel(transport);
    }
}
