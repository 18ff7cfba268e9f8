package com.huawei.link.core;

import android.os.Handler;

import com.huawei.energy.platform.common.handler.HandlerListener;

public abstract class DataLink extends HandlerListener {
  public DataLink(Handler handler) {
    super(handler);
  }

  /**
   * Each chunk arrives via this listener's post as a fresh copy from one read.
   */
  public abstract void onReceive(byte[] paramArrayOfByte);
}
