package standin.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte helpers of the device stand-in: the Modbus CRC the app checks (protocol/model2/DataCodec.java:26-48:
 * start 0xFFFF, reflected polynomial 0xA001, low byte first on the wire) and small field codecs.
 */
final class Frames {
    private Frames() {
    }

    static int crc16(byte[] data, int off, int len) {
        int crc = 0xFFFF;
        for (int i = off; i < off + len; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** True when the last two of the first len bytes are the CRC of the ones before. */
    static boolean crcMatches(byte[] frame, int len) {
        if (len < 4 || len > frame.length) {
            return false;
        }
        int crc = crc16(frame, 0, len - 2);
        return (frame[len - 2] & 0xFF) == (crc & 0xFF) && (frame[len - 1] & 0xFF) == (crc >> 8);
    }

    /** RTU frame: address, PDU, CRC. */
    static byte[] withCrc(byte address, byte[] pdu) {
        byte[] frame = new byte[pdu.length + 3];
        frame[0] = address;
        System.arraycopy(pdu, 0, frame, 1, pdu.length);
        int crc = crc16(frame, 0, pdu.length + 1);
        frame[pdu.length + 1] = (byte) crc;
        frame[pdu.length + 2] = (byte) (crc >> 8);
        return frame;
    }

    static int u8(byte[] b, int off) {
        return b[off] & 0xFF;
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xFF) << 8) | (b[off + 1] & 0xFF);
    }

    static long u32(byte[] b, int off) {
        return ((long) u16(b, off) << 16) | u16(b, off + 2);
    }

    static long u32le(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }

    static String ascii(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.UTF_8);
    }

    /** Text padded with zero bytes, or cut, to len bytes. */
    static byte[] fixed(String text, int len) {
        return Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), len);
    }

    /** Little-endian writer for file records. */
    static final class Out {
        private byte[] data = new byte[64];

        private int size;

        Out u8(int v) {
            ensure(1);
            data[size++] = (byte) v;
            return this;
        }

        Out u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Out u16le(int v) {
            return u8(v).u8(v >> 8);
        }

        Out u32(long v) {
            return u16((int) (v >> 16)).u16((int) v);
        }

        Out u32le(long v) {
            return u16le((int) v).u16le((int) (v >> 16));
        }

        Out bytes(byte[] b) {
            ensure(b.length);
            System.arraycopy(b, 0, data, size, b.length);
            size += b.length;
            return this;
        }

        int size() {
            return size;
        }

        byte[] toBytes() {
            return Arrays.copyOf(data, size);
        }

        private void ensure(int n) {
            if (size + n > data.length) {
                data = Arrays.copyOf(data, Math.max(data.length * 2, size + n));
            }
        }
    }
}
