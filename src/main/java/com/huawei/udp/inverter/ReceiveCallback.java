/*
 * Callback that UdpManager posts each received datagram to, and each send or receive failure; the
 * handler goes to HandlerCallback.
 */
package com.huawei.udp.inverter;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

import java.net.InetSocketAddress;

abstract class ReceiveCallback extends HandlerCallback
{
    public ReceiveCallback(Handler handler)
    {
        super(handler);
    }

    public abstract void onReceive(byte[] data, InetSocketAddress remoteAddr);

    public abstract void onFailure();
}
