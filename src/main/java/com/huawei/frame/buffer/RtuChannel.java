/*
 * Frames Modbus RTU requests by appending a CRC-16 stored low byte first. A reply is accepted only
 * when its address and function match and its trailing CRC checks. The static helpers are shared
 * with the channel that switches modes, which passes its own current command.
 */
package com.huawei.frame.buffer;

import com.huawei.pv.inverterapp.protocol.model2.DataCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RtuChannel extends ModbusChannel {
    private static final int CRC_LEN = 2;

    protected RtuChannel() {
        super(null);
    }

    @Override
    protected byte[] parseFrame(ByteBuffer data, int start) {
        return parseRtuFrame(currentCommand, data, start);
    }


    @Override
    protected byte[] buildFrame() {
        return buildRtuFrame(currentCommand);

    }

    /* ************************************
     *    Modbus RTU Frame
     * ------------------------------------
     * | addr | cmd | para | crc1 | crc2 |
     * ------------------------------------
     *
     * *************************************** */

    static byte[] parseRtuFrame(Command command, ByteBuffer data, int start) {
        /* validate checksum
         * 1. read and validate address
         * 2. get sub frame byte array
         * 3. compare checksum
         *
         * */

        // common validation
        Integer[] frameLen = new Integer[1];

        // The candidate frame runs from start to the buffer's end, so its last two bytes are read
        // as the CRC. A partial reply fails the check and waits for more bytes.
        if (true == checkFrame(command, data, start, 0, frameLen)) {
            /* ok */
            //实际消息长度
            int payloadLen = data.capacity() - start - CRC_LEN;

            ((Buffer) data).position(start + payloadLen);

            // little endian for word
            // 从包中获取到CRC校验码
            ByteOrder order = data.order();
            data.order(ByteOrder.LITTLE_ENDIAN);
            // The byte order changes only for this read and is restored right after, so later
            // reads of the buffer are unaffected.
            int checksum = data.getShort() & 0xFFFF;
            data.order(order);

            // check if data is valid
            int crc16 = DataCodec.crc16(data.array(), start, start + payloadLen - 1) & 0xffff;

            // The CRC is computed over start through start + payloadLen - 1, the same end-index
            // form that buildRtuFrame passes.
            if (crc16 == checksum) {
                // include checksum bytes when raw transfer
                if (true == command.isRaw()) {
                    // For a 7-byte reply, payloadLen is 5: raw commands get all 7 bytes, others
                    // get only the address, function and data.
                    payloadLen += CRC_LEN;
                }

                byte[] frameData = new byte[payloadLen];
                ((Buffer) data).position(start);
                data.get(frameData, 0, payloadLen);

                return frameData;
            } else {
                String log = String.format("crc not match %d vs %d", crc16, checksum);

                logOnce(log);
            }
        }

        // An empty array means there is no frame at this offset.
        return new byte[0];
    }

    /**
     * Raw commands are sent exactly as given, with no CRC added. Otherwise a 2-byte request
     * becomes a 4-byte frame: the request, then the CRC low byte, then the high byte.
     */
    static byte[] buildRtuFrame(Command command) {
        // raw transfer
        if (true == command.isRaw()) {
            return command.getData();
        }

        // checksum
        byte[] cmdBytes = command.getData();

        ByteBuffer data = ByteBuffer.allocate(cmdBytes.length + CRC_LEN);

        // byte code use big endian representation
        data.order(ByteOrder.BIG_ENDIAN);
        data.put(command.getData());

        short crc16 = (short) DataCodec.crc16(cmdBytes, 0, cmdBytes.length - 1);

        // crc16 little endian representation
        data.order(ByteOrder.LITTLE_ENDIAN);
        data.putShort(crc16);

        return data.array();
    }

}
