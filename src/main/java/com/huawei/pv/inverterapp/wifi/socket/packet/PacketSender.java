/*
 * Empty type that SocketClient stores and resets to null on each successful connection.
 */
package com.huawei.pv.inverterapp.wifi.socket.packet;

public class PacketSender {
}
