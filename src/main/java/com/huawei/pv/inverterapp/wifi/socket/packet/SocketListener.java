/*
 * Callbacks that SocketClient invokes on the main thread after connecting and after disconnecting.
 */
package com.huawei.pv.inverterapp.wifi.socket.packet;

import com.huawei.pv.inverterapp.wifi.socket.SocketClient;

public interface SocketListener {
    void onConnected(SocketClient client);

    void onDisconnected(SocketClient client);
}
