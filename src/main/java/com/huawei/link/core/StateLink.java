/*
 * Callback for connection outcomes (success, failure, break); links call its post method with a
 * Runnable that invokes onStateChanged.
 */
package com.huawei.link.core;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

public abstract class StateLink extends HandlerCallback {
  protected StateLink(Handler handler) {
    super(handler);
  }

  public abstract void onStateChanged(ConnectState state);

  public static enum ConnectState {
    CONNECT_SUCCESS, CONNECT_FAIL, CONNECT_BREAK;
    private ConnectState() {
    }
  }
}
