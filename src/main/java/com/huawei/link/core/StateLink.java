package com.huawei.link.core;

import android.os.Handler;

import com.huawei.energy.platform.common.handler.HandlerListener;

public abstract class StateLink extends HandlerListener {
  protected StateLink(Handler handler) {
    super(handler);
  }

  public abstract void onStateChanged(ConnectState paramConnectState);

  /**
   * CONNECT_BREAK covers a stream failure or accessory detach; only CONNECT_SUCCESS marks the link
   * connected.
   */
  public static enum ConnectState {
    CONNECT_SUCCESS, CONNECT_FAIL, CONNECT_BREAK;
    private ConnectState() {
    }
  }
}
