/*
 * Callback for incoming link bytes; StreamConnection posts each received chunk through it to
 * onReceive.
 */
package com.huawei.link.core;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

public abstract class DataLink extends HandlerCallback {
  public DataLink(Handler handler) {
    super(handler);
  }

  public abstract void onReceive(byte[] data);
}
