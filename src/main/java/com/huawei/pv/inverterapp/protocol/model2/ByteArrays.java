/*
 * Joins two byte arrays into a new one, except that it returns b itself when a is null.
 */
package com.huawei.pv.inverterapp.protocol.model2;

public class ByteArrays {

  public static byte[] concat(byte[] a, byte[] b) {
    if (a == null) {
      return b;
    }
    ByteStream rs = new ByteStream();
    rs.appendArray(a);
    rs.appendArray(b);
    return rs.copyData();
  }
}
