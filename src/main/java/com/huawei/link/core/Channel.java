package com.huawei.link.core;

/**
 * A link as ConnectManager drives it: the transport that connects, breaks and reconnects.
 * WifiChannel, BluetoothChannel and UsbChannel bind their own transport.
 */
public class Channel {
    private final Link link;

    protected Channel(Link link) {
        this.link = link;
    }

    public Link getLink() {
        return link;
    }
}
