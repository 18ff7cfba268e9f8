package com.huawei.modbus.sdk.protocol.register.write.writer;

import android.os.Handler;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.modbus.sdk.protocol.register.write.model.WriteItem;
import com.huawei.modbus.sdk.protocol.register.write.model.callback.WriteResultCallback;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.List;

/**
 * Writes a list of register ranges to one device over a Modbus channel, one after another, with
 * write multiple registers (0x10), and reports every item's result together.
 */
public class RegisterBatchWriter {
    private static final int WRITE_TIMEOUT_MS = 3000;

    /**
     * Result of an item whose value is not a number; nothing is sent for it.
     */
    private static final int ERR_BAD_VALUE = 3;

    private final Handler handler;

    private ModbusChannel channel;

    /**
     * @param handler thread on which the replies are handled
     */
    public RegisterBatchWriter(Handler handler) {
        this.handler = handler;
    }

    public void setChannel(ModbusChannel channel) {
        this.channel = channel;
    }

    /**
     * Starts the writes and returns at once.
     *
     * @param address device address
     * @param items register ranges with their values
     * @param callback gets the items when every write has ended
     */
    public void write(final byte address, final List<WriteItem> items, final WriteResultCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                writeItem(address, items, 0, callback);
            }
        });
    }

    private void writeItem(final byte address, final List<WriteItem> items, final int index,
        final WriteResultCallback callback) {
        if (index >= items.size()) {
            callback.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(items);
                }
            });
            return;
        }
        final WriteItem item = items.get(index);
        byte[] data = encode(item);
        if (data == null) {
            item.setResult(ERR_BAD_VALUE);
            writeItem(address, items, index + 1, callback);
            return;
        }
        byte[] command = new byte[7 + data.length];
        command[0] = address;
        command[1] = 0x10;
        command[2] = (byte) (item.getAddress() >> 8);
        command[3] = (byte) item.getAddress();
        command[4] = (byte) (item.getCount() >> 8);
        command[5] = (byte) item.getCount();
        command[6] = (byte) data.length;
        System.arraycopy(data, 0, command, 7, data.length);
        channel.send(command, WRITE_TIMEOUT_MS, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] frame) {
                item.setResult(errorID);
                writeItem(address, items, index + 1, callback);
            }
        });
    }

    /**
     * The value times the modulus, as a big-endian two's-complement number filling the item's
     * registers; null when the value is not a number.
     */
    private static byte[] encode(WriteItem item) {
        BigInteger number;
        try {
            number = new BigDecimal(item.getValue().trim()).multiply(BigDecimal.valueOf(item.getModulus()))
                .setScale(0, RoundingMode.HALF_UP).toBigInteger();
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
        byte[] raw = number.toByteArray();
        byte[] data = new byte[item.getCount() * 2];
        byte fill = number.signum() < 0 ? (byte) 0xFF : 0;
        for (int i = 0; i < data.length; i++) {
            int from = raw.length - data.length + i;
            data[i] = from >= 0 ? raw[from] : fill;
        }
        return data;
    }
}
