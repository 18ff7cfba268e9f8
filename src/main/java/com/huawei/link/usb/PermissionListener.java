/*
 * Callback for the outcome of a USB permission request; UsbAccessoryLink posts a Runnable through
 * it that calls onPermissionResult with OK or ERR.
 */
package com.huawei.link.usb;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

public abstract class PermissionListener extends HandlerCallback {
  public PermissionListener(Handler handler) {
    super(handler);
  }

  public abstract void onPermissionResult(PermissionResult result);

  public static enum PermissionResult {
    GET_PERMISSION_OK, GET_PERMISSION_ERR;
    private PermissionResult() {
    }
  }
}
