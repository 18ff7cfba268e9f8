/*
 * Creates and reads frames with a three-byte header: a command byte, the fixed byte 65, then a
 * function byte.
 */
package com.huawei.frame.buffer;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FrameBuffers {
  
  public static ByteBuffer createFrame(int capacity, byte cmd, byte func) {
    ByteBuffer buffer = ByteBuffer.allocate(capacity);
    buffer.order(ByteOrder.BIG_ENDIAN);
    buffer.put(cmd);
    buffer.put((byte) 65);
    buffer.put(func);
    // The position is left at 3, so later puts write the body after the header.
    return buffer;
  }
  
  public static ByteBuffer wrapSkippingHeader(byte[] data) {
    ByteBuffer result = ByteBuffer.wrap(data);
    ((Buffer) result).position(3);
    return result;
  }
  
}
