package com.huawei.base.modbus.heartbeat.core;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.link.core.ConnectManager;

/**
 * One heartbeat on a Modbus channel: the lone address byte, sent once without a reply check, as
 * SmartLoggerChangePwd sends its own. Nothing is sent while ConnectManager has no link up.
 */
public class HeartbeatTask {
    /**
     * The channel holds the heartbeat this long before the next command; no reply is awaited.
     */
    private static final int SEND_TIMEOUT_MS = 150;

    private final ModbusChannel channel;

    public HeartbeatTask(ModbusChannel channel) {
        this.channel = channel;
    }

    /**
     * @param head address byte of the beat
     */
    public void send(int head) {
        if (!ConnectManager.getInstance().isConnected()) {
            return;
        }
        channel.sendWithoutCheck(new byte[] {(byte) head}, SEND_TIMEOUT_MS, null);
    }
}
