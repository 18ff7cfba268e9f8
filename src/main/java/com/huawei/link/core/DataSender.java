/*
 * Sends bytes over a link and registers the receiver for incoming data.
 */
package com.huawei.link.core;

public abstract interface DataSender {
  public abstract void setDataListener(DataLink listener);

  public abstract int write(byte[] data);
}
