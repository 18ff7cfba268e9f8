/*
 * Element type of SocketClient's packet queue; holds only a private static AtomicInteger counter.
 */
package com.huawei.pv.inverterapp.wifi.socket.packet;

import java.util.concurrent.atomic.AtomicInteger;

public class PacketSequence {

    /**
     * sequence counter
     */
    private static final AtomicInteger sequence = new AtomicInteger();

}
