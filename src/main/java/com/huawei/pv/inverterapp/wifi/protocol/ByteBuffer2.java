/*
 * Growable byte queue used to assemble frame payloads: append methods add bytes at the end, and
 * peek, consume and removeFirst work from the front. Every change allocates a new array of the
 * exact new size and copies into it. An empty buffer is held as null rather than a zero-length
 * array, so getBuffer returns null until something is appended.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import java.util.Arrays;

public class ByteBuffer2
{
    /**
     * Null means empty; size() maps it to 0.
     */
    private byte[] buffer = null;
    
    public void appendBytes(byte[] b, int len)
    {
        // Null arrays, empty arrays and non-positive lengths are ignored, and the buffer is left
        // untouched.
        if (b == null || b.length <= 0 || len <= 0)
        {
            return;
        }
        
        // 复制一份，如果参入的长度小于字节长度，则复制传入的长度字节
        int copyLen = b.length < len ? b.length : len;
        int bufferSize = this.size();
        
        // Example: appending {1, 2, 3} with len 2 to a 4-byte buffer gives a 6-byte array whose
        // last two bytes are 1 and 2.
        byte[] newBuffer = new byte[bufferSize + copyLen];
        if (bufferSize > 0)
        {
            System.arraycopy(buffer, 0, newBuffer, 0, bufferSize);
        }
        
        System.arraycopy(b, 0, newBuffer, bufferSize, copyLen);
        buffer = newBuffer;
    }
    
    public void appendByte(byte b)
    {
        appendBytes(new byte[] {b}, 1);
    }
    
    public void appendShort(short v)
    {
        int bufferSize = 2;
        // Big-endian: 0x1234 is written as {0x12, 0x34}.
        byte[] temp = new byte[bufferSize];
        temp[1] = (byte)(v & 0xFF); // 取出最后一位
        temp[0] = (byte)(v >>> 8 & 0xFF); // 取第二位
        appendBytes(temp, temp.length);
    }
    
    public void appendInt(int v)
    {
        int bufferSize = 2;
        byte[] temp = new byte[bufferSize];
        temp[0] = (byte)(v & 0xFF); // 取出最后一位
        temp[1] = (byte)(v >>> 8 & 0xFF); // 取第二位
        appendBytes(temp, temp.length);
    }
    
    public void appendBytes(byte[] b)
    {
        if (b != null)
        {
            appendBytes(b, b.length);
        }
    }
    
    public byte[] consume(int len)
    {
        // If len exceeds size, peek returns null but removeFirst below still empties the buffer.
        byte[] b = peek(len);
        removeFirst(len);
        return b;
    }
    
    public void removeFirst(int len)
    {
        int nNewLen = this.size() - len;
        // Removing as many bytes as are held, or more, sets the buffer to null.
        if (nNewLen <= 0)
        {
            buffer = null;
            return;
        }
        byte[] newbuffer = new byte[nNewLen];
        System.arraycopy(buffer, len, newbuffer, 0, nNewLen);
        buffer = newbuffer;
    }
    
    public byte[] getBuffer()
    {
        return buffer;
    }
    
    public int size()
    {
        if (buffer == null)
        {
            return 0;
        }
        else
        {
            return buffer.length;
        }
    }
    
    public byte[] peek(int copyLen)
    {
        int bufferSize = this.size();
        // Returns null when asked for zero bytes or more than are held, e.g. peek(5) on 3 bytes;
        // the buffer itself is never changed here.
        if (copyLen <= 0 || bufferSize < copyLen)
        {
            return null;
        }
        
        byte[] newb = new byte[copyLen];
        System.arraycopy(buffer, 0, newb, 0, copyLen);
        return newb;
    }
    
    @Override
    public String toString()
    {
        return Arrays.toString(buffer);
    }
}
