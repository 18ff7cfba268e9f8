/*
 * Runnable that hands its packet to its client's queue through SocketClient's package-level relay.
 */
package com.huawei.pv.inverterapp.wifi.socket;

import com.huawei.pv.inverterapp.wifi.socket.packet.PacketSequence;

class EnqueueRunnable implements Runnable {

    PacketSequence packet;

    SocketClient client;

    @Override
    public void run() {
        SocketClient.enqueueFor(client, packet);
    }

}
