/*
 * Works as a byte queue: write methods append encoded numbers at the end, and read methods remove
 * bytes from the front. Every append and every read allocates a new array and copies the bytes
 * that remain. A null array stands for the empty stream. Reads go through readBytes, which peeks
 * and then skips, and each method assembles multi-byte values in its own big- or little-endian
 * order.
 */
package com.huawei.pv.inverterapp.protocol.model2;

public final class ByteStream {

  /**
   * Null whenever the stream is empty; size() and copyData() treat null as length zero.
   */
  private byte[] data;

  public ByteStream() {
    data = null;
  }

  public ByteStream(byte[] data) {
    setData(data);
  }

  public void setData(byte[] data) {
    // Clearing first makes setData replace the contents rather than append; a null argument leaves
    // the stream empty.
    this.data = null;
    if (data == null) {
      return;
    }
    appendArray(data);
  }

  public void appendArray(byte[] newData) {
    if (newData != null) {
      appendBytes(newData, newData.length);
    }
  }

  public void appendBytes(byte[] newData, int appendSize) {

    if (newData == null || newData.length <= 0 || appendSize <= 0) {
      return;
    }

    // Copies at most appendSize bytes, or fewer when newData is shorter; a 3-byte array with
    // appendSize 5 appends 3 bytes.
    int newSize = newData.length < appendSize ? newData.length : appendSize;
    int oldSize = size();
    byte[] tmp = new byte[oldSize + newSize];
    if (oldSize > 0) {
      System.arraycopy(data, 0, tmp, 0, oldSize);
    }

    System.arraycopy(newData, 0, tmp, oldSize, newSize);

    data = tmp;
  }

  public byte[] copyData() {
    if (data == null) {
      return new byte[0];
    }
    // Returns a copy, so callers cannot change the stream through it; an empty stream gives a
    // zero-length array.
    byte[] result = new byte[data.length];
    System.arraycopy(data, 0, result, 0, data.length);
    return result;
  }

  public int size() {
    if (data == null) {
      return 0;
    }

    return data.length;
  }

  public void writeByte(byte b) {
    byte[] tmp = new byte[] {b};
    appendBytes(tmp, tmp.length);
  }

  public void writeShortBE(short input) {
    byte[] tmp = new byte[2];
    // Big-endian: 0x1234 is written as 0x12 then 0x34.
    tmp[1] = (byte) (input & 0xff);
    tmp[0] = (byte) ((input >>> 8) & 0xff);
    appendBytes(tmp, tmp.length);
  }

  public void writeIntBE(int input) {
    byte[] tmp = new byte[4];
    tmp[3] = (byte) (input & 0xff);
    tmp[2] = (byte) ((input >>> 8) & 0xff);
    tmp[1] = (byte) ((input >>> 16) & 0xff);
    tmp[0] = (byte) ((input >>> 24) & 0xff);
    appendBytes(tmp, tmp.length);
  }



  public void writeFloatBE(float input) {
    // Writes the IEEE 754 bit pattern big-endian, so 1.0f (0x3F800000) is written as 3F 80 00 00.
    int bits = Float.floatToIntBits(input);
    byte[] tmp = new byte[4];
    tmp[3] = (byte) (bits & 0xff);
    tmp[2] = (byte) ((bits >>> 8) & 0xff);
    tmp[1] = (byte) ((bits >>> 16) & 0xff);
    tmp[0] = (byte) ((bits >>> 24) & 0xff);
    appendBytes(tmp, tmp.length);
  }

  public void writeShortLE(short input) {
    byte[] tmp = new byte[2];
    tmp[0] = (byte) (input & 0xff);
    tmp[1] = (byte) ((input >>> 8) & 0xff);
    appendBytes(tmp, tmp.length);
  }

  public void writeIntLE(int input) {
    byte[] tmp = new byte[4];
    tmp[0] = (byte) (input & 0xff);
    tmp[1] = (byte) ((input >>> 8) & 0xff);
    tmp[2] = (byte) ((input >>> 16) & 0xff);
    tmp[3] = (byte) ((input >>> 24) & 0xff);
    appendBytes(tmp, tmp.length);
  }

  public void writeIntAsShortLE(int input) {
    // Keeps only the low 16 bits, little-endian; 0x12345 is written as 0x45, 0x23.
    byte[] tmp = new byte[2];
    tmp[0] = (byte) (input & 0xff);
    tmp[1] = (byte) ((input >>> 8) & 0xff);
    appendBytes(tmp, tmp.length);
  }

  public int readShortFromEnd() {
    int result = 0;
    // Reads the last two bytes without removing them, with the final byte as the high half. The
    // data must hold at least two bytes.
    result |= DataCodec.byteToUnsignedShort(data[data.length - 1]);
    result <<= 8;
    result |= DataCodec.byteToUnsignedShort(data[data.length - 2]);
    return result;
  }



  public byte readByte() {
    return readBytes(1)[0];
  }

  public short readShortBE() {

    byte[] b = readBytes(2);

    // With fewer than two bytes left it returns 0, and readBytes has already emptied the stream.
    if (b.length < 2) {
      return 0;
    }

    short result = 0;
    result |= (b[0] & 0xFF);
    result <<= 8;
    result |= (b[1] & 0xFF);
    return result;
  }

  public int readIntBE() {
    byte[] b = readBytes(4);

    if (b.length <= 0) {
      return 0;
    }

    int result = 0;

    result |= (b[0] & 0xFF);
    result <<= 8;
    result |= (b[1] & 0xFF);
    result <<= 8;
    result |= (b[2] & 0xFF);
    result <<= 8;
    result |= (b[3] & 0xFF);

    return result;

  }

  public long readLong() {

    byte[] b = readBytes(8);

    long result = 0;

    // Builds the value big-endian, shifting after every byte except the last, so the first byte
    // ends up in the top 8 bits.
    for (int i = 0; i < 8; ++i) {
      result |= (b[i] & 0xFF);
      if (i < 7) {
        result <<= 8;
      }
    }

    return result;
  }

  public float readFloat() {

    byte[] b = readBytes(4);

    int bits = 0;

    bits |= (b[0] & 0xFF);
    bits <<= 8;
    bits |= (b[1] & 0xFF);
    bits <<= 8;
    bits |= (b[2] & 0xFF);
    bits <<= 8;
    bits |= (b[3] & 0xFF);

    return Float.intBitsToFloat(bits);
  }

  public short readShortLE() {

    byte[] b = readBytes(2);

    short result = 0;

    // b[1] is the high byte, and the short keeps its sign, so FF FF reads as -1.
    result |= (b[1] & 0xFF);
    result <<= 8;
    result |= (b[0] & 0xFF);

    return result;
  }



  public int readUnsignedShort() {

    byte[] b = readBytes(2);

    int result = 0;

    // Assembled little-endian as an unsigned value, so a negative high byte counts as 128 to 255:
    // 0x34, 0x12 gives 4660, and 0xFF, 0xFF gives 65535.
    if (isInRange(b)) {
      result |= (b[1] & 0xFF);
      result <<= 8;
      result |= (b[0] & 0xFF);
    } else {
      result |= ((256 + b[1]) & 0xFF);
      result <<= 8;
      result |= (b[0] & 0xFF);
    }
    return result;
  }

  private boolean isInRange(byte[] b) {
    // True only when b[1] is from 1 to 127.
    int min = b[1] - 0;
    int max = 128 - b[1];
    if (min > 0 && max > 0) {
      return true;
    } else {
      return false;
    }
  }

  public static byte[] toByteArray(Byte[] a) {
    byte[] array = new byte[a.length];
    for (int i = 0; i < a.length; i++)
      array[i] = (byte) a[i];
    return array;
  }

  public int readIntLE() {
    byte[] b = readBytes(4);
    int result = 0;
    result |= (b[3] & 0xFF);
    result <<= 8;
    result |= (b[2] & 0xFF);
    result <<= 8;
    result |= (b[1] & 0xFF);
    result <<= 8;
    result |= (b[0] & 0xFF);
    return result;

  }

  /**
   * A long keeps all 32 bits non-negative, so FF FF FF FF gives 4294967295.
   */
  public long readUnsignedIntLE() {
    byte[] b = readBytes(4);
    long result = 0L;
    result |= (b[3] & 0xFF);
    result <<= 8;
    result |= (b[2] & 0xFF);
    result <<= 8;
    result |= (b[1] & 0xFF);
    result <<= 8;
    result |= (b[0] & 0xFF);

    return result;
  }

  public byte[] readBytes(int readSize) {

    // If fewer than readSize bytes remain, the result is empty, and skip still discards everything
    // that is left.
    byte[] b = peekBytes(readSize);
    skip(readSize);
    return b;
  }

  public byte[] peekBytes(int readSize) {

    if (readSize <= 0 || size() < readSize) {
      return new byte[] {};
    }

    byte[] b = new byte[readSize];
    System.arraycopy(data, 0, b, 0, readSize);
    return b;
  }

  public void skip(int skipSize) {

    int remainSize = size() - skipSize;
    // Skipping the whole stream or more resets data to null, the empty state.
    if (remainSize <= 0) {
      data = null;
      return;
    }
    byte[] b = new byte[remainSize];
    System.arraycopy(data, skipSize, b, 0, remainSize);
    data = b;
  }

  public static String bytesToString(byte[] b) {
    StringBuffer sb = new StringBuffer();
    // Null or empty input gives the text "NULL".
    if (b == null || b.length == 0) {
      return "NULL";
    }

    int len = b.length;
    for (int i = 0; i < len; i++) {
      // A 0 byte ends the text, a -1 byte becomes a space, and any other byte is cast straight to
      // a char.
      if (((b[i] == -1) || (b[i] == 0))) {
        if (b[i] == 0)
          break;
        sb.append(" ");
      } else {
        sb.append((char) b[i]);
      }
    }
    return sb.toString();
  }
}
