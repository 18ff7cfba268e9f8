/*
 * Static helpers for converting between bytes and other forms: spaced lowercase hex text for
 * logging, little-endian two-byte reads, big-endian four-byte int packing and unpacking, and IPv4
 * text to and from bytes or ints. ipToBytes, then bytesToInt, then intToIp round-trips dotted text
 * through a packed int back to the same text.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

public final class ByteUtils
{
    /**
     * 一个字节有8位二进制 0000 0001 最大为 1111 1111 ，化成十六进制就是 00 最大为 FF
     */
    public static final String toHexString(byte[] b)
    {
        // A null array gives an empty string instead of throwing.
        if (b == null)
        {
            return "";
        }
        else
        {
            return toHexString(b, 0, b.length);
        }
    }
    
    public static final String toHexString(byte[] b, int off, int len)
    {
        StringBuilder stringBuffer = new StringBuilder(b.length * 2);
        for (int i = off; i < len; i++)
        {
           
            // pad single-digit values with a leading zero
            if (((int)b[i] & 0xff) < 16)
            {
                stringBuffer.append('0');
            }
            // Masking with 0xff turns a negative byte into 0..255 before the base-16 conversion,
            // so (byte)0xAB prints "ab" rather than a minus sign; with the padding above, 0x05
            // prints "05".
            stringBuffer.append(Long.toString((int)b[i] & 0xff, 16));
            
            // The separator goes only between values, so {0x01, 0x1f} gives "01 1f" with no
            // trailing space.
            if (i < len - 1)
            {
                stringBuffer.append(' ');
            }
           
        }
        return stringBuffer.toString();
    }
    
    /**
     * 按小端顺序读取两个字节为short
     */
    public static short readShort(byte[] data, int index)
    {
        // Returns 0 when the bytes at index and index+1 don't both fit, e.g. index 3 in a 4-byte
        // array.
        if (data == null || index < 0 || index > data.length - 2)
        {
            return 0;
        }
        // Example: {0x34, 0x12} at index 0 gives 0x1234; the short cast makes values above 0x7FFF
        // negative.
        return (short)((data[index + 1] & 0xff) << 8 | (data[index] & 0xff));
    }
    
    /**
     * 按大端顺序转换为4个字节
     */
    public static final byte[] intToBytes(int i)
    {
        // Example: 0x01020304 gives {1, 2, 3, 4}.
        byte[] b = new byte[4];
        
        b[0] = (byte)((i >> 24) & 0xFF);
        b[1] = (byte)((i >> 16) & 0xFF);
        b[2] = (byte)((i >> 8) & 0xFF);
        b[3] = (byte)(i & 0xFF);
        
        return b;
    }
    
    /**
     * 按大端顺序把4个字节转换为int，与intToBytes相反: {1, 2, 3, 4} gives 0x01020304.
     */
    public static final int bytesToInt(byte[] b)
    {
        // b must hold at least four bytes, or an ArrayIndexOutOfBoundsException is thrown.
        return (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
    }
    
    /**
     * IPv4 text to its 4 bytes, first octet first: "192.168.1.2" gives {192, 168, 1, 2}. Text
     * with fewer than four parts gives zeros for the missing ones.
     */
    public static final byte[] ipToBytes(String ip)
    {
        byte[] b = new byte[4];
        if (ip == null)
        {
            return b;
        }
        String[] parts = ip.split("\\.");
        for (int i = 0; i < b.length && i < parts.length; i++)
        {
            // parseInt throws NumberFormatException on a non-numeric part; values above 127 keep
            // their bits but read as negative, so 192 is stored as -64. Parts beyond the fourth
            // are ignored.
            b[i] = (byte)Integer.parseInt(parts[i].trim());
        }
        return b;
    }
    
    /**
     * An int read by bytesToInt back to IPv4 text, highest byte first: 0xC0A80102 gives
     * "192.168.1.2".
     */
    public static final String intToIp(int ip)
    {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }
    
    /**
     * Both this method and unsignedByteValue return 0..255, e.g. (byte)-1 gives 255.
     */
    public static final int unsignedByte(byte b)
    {
        return b & 0xFF;
    }
    
    public static final int unsignedByteValue(byte b)
    {
        return b & 0xff;
    }
}
