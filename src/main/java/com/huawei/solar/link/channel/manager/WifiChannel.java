/*
 * Wraps a WifiTransport as a Channel, built only through create because the constructor is
 * private.
 */
package com.huawei.solar.link.channel.manager;

import com.huawei.link.core.Channel;
import com.huawei.solar.link.transport.wifi.WifiTransport;

/**
 * The WLAN channel that ConnectManager drives, over WifiTransport.
 */
public class WifiChannel extends Channel {
    private WifiChannel(WifiTransport transport) {
        super(transport);
    }

    /**
     * Returns a fresh channel on every call, even for the same transport.
     */
    public static WifiChannel create(WifiTransport transport) {
        return new WifiChannel(transport);
    }
}
