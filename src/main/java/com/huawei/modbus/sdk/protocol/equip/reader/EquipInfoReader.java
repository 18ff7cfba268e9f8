package com.huawei.modbus.sdk.protocol.equip.reader;

import android.os.Handler;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.modbus.sdk.protocol.equip.info.EquipInfo;
import com.huawei.modbus.sdk.protocol.equip.info.EquipInfoCallback;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device list of one device over a Modbus channel: read device identification
 * (0x2B/0x0E), code 3, object 0x87. The reply holds object 0x87 (the count) and one object 0x88
 * per device, as EquipListChecker parses it.
 */
public class EquipInfoReader {
    private static final int READ_TIMEOUT_MS = 5000;

    /**
     * Address, 0x2B, 0x0E, code, conformity, more follows, next object, object count.
     */
    private static final int HEADER_LEN = 8;

    private final Handler handler;

    private final byte address;

    private ModbusChannel channel;

    /**
     * @param handler thread on which the reply is handled
     * @param address device address
     */
    public EquipInfoReader(Handler handler, byte address) {
        this.handler = handler;
        this.address = address;
    }

    public void setChannel(ModbusChannel channel) {
        this.channel = channel;
    }

    /**
     * Sends the request and returns at once.
     *
     * @param callback result
     */
    public void read(final EquipInfoCallback callback) {
        byte[] command = new byte[] {address, 0x2B, 0x0E, 0x03, (byte) 0x87};
        channel.send(command, READ_TIMEOUT_MS, new ModbusCallback(handler) {
            @Override
            public void onResponse(final int errorID, byte[] frame) {
                final List<EquipInfo> list = errorID == 0 && frame != null ? parse(frame) : null;
                callback.post(new Runnable() {
                    @Override
                    public void run() {
                        if (list != null) {
                            callback.onSuccess(list);
                        } else {
                            callback.onFailure(errorID);
                        }
                    }
                });
            }
        });
    }

    private static List<EquipInfo> parse(byte[] frame) {
        List<EquipInfo> list = new ArrayList<EquipInfo>();
        int pos = HEADER_LEN;
        // Each object: id, length, value.
        while (pos + 2 <= frame.length) {
            int id = frame[pos] & 0xFF;
            int len = frame[pos + 1] & 0xFF;
            if (pos + 2 + len > frame.length) {
                break;
            }
            if (id == 0x88) {
                list.add(new EquipInfo(new String(frame, pos + 2, len, StandardCharsets.UTF_8).trim()));
            }
            pos += 2 + len;
        }
        return list;
    }
}
