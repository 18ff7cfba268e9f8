/*
 * Frames Modbus TCP requests with a 6-byte header: serial number, a zero word and the payload
 * length. A reply is accepted only when its serial number equals the one sent and its body passes
 * checkFrame. The serial number is set as each command starts, either advanced here or read from
 * the caller's header for raw commands. A late reply to an earlier command therefore fails to
 * match.
 */
package com.huawei.frame.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TcpChannel extends ModbusChannel {
    private static final int HEADER_LEN = 6;
    /**
     * Serial number of the current command. When advanced here it stays in 0 to 999; raw commands
     * can set any 16-bit value.
     */
    private int serialNo;

    public TcpChannel(String name) {
        super(name);
    }

    @Override
    protected byte[] parseFrame(ByteBuffer data, int start) {

        final int headerLen = 6;

        // check data length
        if (data.capacity() < start + headerLen) {
            logOnce(String.format("frame len too short %d", data.capacity() - start));
            return new byte[0];
        }

        // Header words are read big-endian, the wrapped buffer's default order. Bytes 2 and 3 are
        // not read.
        int serialNo = data.getShort(start + 0) & 0xFFFF;
        // Replies shorter than the header's length wait for more bytes. Longer ones pass, and
        // checkFrame then counts every byte up to the buffer's end.
        int payloadLen = data.getShort(start + 4) & 0xFFFF;

        // validate serial number
        if (serialNo != this.serialNo) {
            logOnce(String.format("serial no not match %d vs %d",
                    serialNo, this.serialNo));

            return new byte[0];
        }
        //消息合法的情况下处理数据
        // check data full length
        if (data.capacity() < start + headerLen + payloadLen) {
            String log = String.format("data len err %d vs %d",
                    data.capacity() - start - headerLen, payloadLen);

            logOnce(log);

            return new byte[0];
        }

        // attach header for tcp check
        Integer[] frameLen = new Integer[1];

        // A raw request starts with its own header, so its address and function are compared 6
        // bytes in, and the reply header is returned as well.
        int headerForCheck = currentCommand.isRaw() ? headerLen : 0;

        if (true == checkFrame(currentCommand, data, start + headerLen, headerForCheck, frameLen)) {
            // include header bytes when raw transfer
            payloadLen = headerForCheck + frameLen[0];
            byte[] frameData = new byte[payloadLen];

            ((Buffer) data).position(start + headerLen - headerForCheck);
            data.get(frameData, 0, headerForCheck + frameLen[0]);

            return frameData;
        } else {
            return new byte[0];
        }
    }

    @Override
    protected byte[] buildFrame() {
        // raw transfer
        if (true == currentCommand.isRaw()) {
            return currentCommand.getData();
        }

        // attach header data
        byte[] cmdBytes = currentCommand.getData();

        ByteBuffer data = ByteBuffer.allocate(HEADER_LEN + cmdBytes.length);
        data.order(ByteOrder.BIG_ENDIAN);

        // The protocol word is always 0, and the length counts only the request bytes, so a 6-byte
        // request becomes a 12-byte frame.
        data.putShort((short) serialNo);
        data.putShort((short) 0);
        data.putShort((short) cmdBytes.length);

        data.put(currentCommand.getData());

        return data.array();
    }

    /**
     * Increments first, then wraps, so 999 becomes 1000 % 1000 = 0.
     */
    protected void advanceSerialNo() {
        serialNo = ++serialNo % 1000;
    }

    /**
     * Runs once as each command becomes current, so a command keeps one serial number across all
     * its resends.
     */
    @Override
    protected void onCommandStarted() {
        // read serial no as id when use raw request
        if (true == currentCommand.isRaw()) {
            byte[] frame = currentCommand.getData();
            ByteBuffer data = ByteBuffer.wrap(frame);
            data.order(ByteOrder.BIG_ENDIAN);
            // The first two bytes of a raw request, read big-endian, become the serial number the
            // reply must carry.
            serialNo = data.getShort() & 0xFFFF;
        } else {
            // update serial no
            advanceSerialNo();
        }
    }
}
