package com.huawei.link.core.device.business.register.task;

import android.os.Handler;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.link.core.device.business.register.model.RegisterReadItem;
import com.huawei.link.core.device.business.register.model.callback.RegisterReadListener;
import com.huawei.modbus.callback.ModbusCallback;

import java.util.Arrays;
import java.util.List;

/**
 * Reads a list of register ranges from one device over a Modbus channel (function 0x03, one
 * request per item, in list order) and reports all of them together.
 */
public class RegisterPoller {
    private static final int READ_TIMEOUT_MS = 3000;

    private final Handler handler;

    private ModbusChannel client;

    /**
     * @param handler thread on which the replies are handled
     */
    public RegisterPoller(Handler handler) {
        this.handler = handler;
    }

    public void setClient(ModbusChannel client) {
        this.client = client;
    }

    /**
     * Starts one poll and returns at once; the listener gets the items when every read has ended.
     *
     * @param address device address
     * @param items register ranges; each gets the bytes read, or null
     * @param listener result
     */
    public void poll(final int address, final List<RegisterReadItem> items, final RegisterReadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                readItem(address, items, 0, listener);
            }
        });
    }

    private void readItem(final int address, final List<RegisterReadItem> items, final int index,
        final RegisterReadListener listener) {
        if (index >= items.size()) {
            listener.post(new Runnable() {
                @Override
                public void run() {
                    listener.onRead(items);
                }
            });
            return;
        }
        final RegisterReadItem item = items.get(index);
        byte[] command = new byte[] {(byte) address, 0x03, (byte) (item.getRegAddr() >> 8),
            (byte) item.getRegAddr(), (byte) (item.getRegNum() >> 8), (byte) item.getRegNum()};
        client.send(command, READ_TIMEOUT_MS, item.getCount(), new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] frame) {
                // Reply: address, 0x03, byte count, then the register bytes.
                if (errorID == 0 && frame != null && frame.length >= 3 + (frame[2] & 0xFF)) {
                    item.setValue(Arrays.copyOfRange(frame, 3, 3 + (frame[2] & 0xFF)));
                } else {
                    item.setValue(null);
                }
                readItem(address, items, index + 1, listener);
            }
        });
    }
}
