package com.huawei.solar.link.channel.manager;

import com.huawei.link.core.Channel;
import com.huawei.link.usb.UsbAccessoryLink;

/**
 * The USB accessory channel that ConnectManager drives, over UsbAccessoryLink.
 */
public class UsbChannel extends Channel {
    private UsbChannel(UsbAccessoryLink transport) {
        super(transport);
    }

    public static UsbChannel create(UsbAccessoryLink transport) {
        return new UsbChannel(transport);
    }
}
