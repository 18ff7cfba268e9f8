/*
 * Drives a USB accessory connection as a process-wide singleton that implements both Link and
 * DataSender. init must run first: it gets the UsbManager, builds the mutable broadcast
 * PendingIntent for permission replies, starts the LinkUsbAccessory handler thread and registers a
 * receiver for the permission action and for accessory attach and detach. connect runs on that
 * thread and checks permission for the first listed accessory. If permission is held, it opens the
 * accessory and wraps its file descriptor in a StreamConnection; if permission has to be asked
 * for, the receiver does the same build when the reply arrives. Connection states go to the
 * StateLink, permission results to the PermissionListener, and incoming bytes reach the DataLink
 * through the connection.
 */
package com.huawei.link.usb;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.link.core.DataLink;
import com.huawei.link.core.DataSender;
import com.huawei.link.core.Link;
import com.huawei.link.core.StateLink;
import com.huawei.link.core.StreamConnection;
import com.huawei.secure.android.common.intent.SafeBroadcastReceiver;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

public class UsbAccessoryLink
  implements Link, DataSender
{
  private static final String TAG = "a";
  private static UsbAccessoryLink instance;
  /**
   * A single receiver instance, registered once by init for the permission action and the attach
   * and detach actions.
   */
  private PermissionReceiver receiver = new PermissionReceiver();
  private Application application;
  private StateLink stateListener;
  private DataLink dataListener;
  private PermissionListener permissionListener;
  private AccessoryFilter accessoryFilter;
  private UsbManager usbManager;
  private HandlerThread handlerThread;
  private Handler handler;
  private PendingIntent permissionIntent;
  private FileInputStream inputStream;
  private ParcelFileDescriptor fileDescriptor;
  private FileOutputStream outputStream;
  /**
   * Replaced by each successful buildLink and nulled only by disconnect, so write always uses the
   * most recently built connection.
   */
  private StreamConnection connection;
  /**
   * Changed only by notifyState (true on success, false otherwise) and by disconnect; connect
   * checks it so it does not rebuild a live link.
   */
  private boolean connected;

  /**
   * Creates the shared instance on the first call; every later call returns that same object.
   */
  public static synchronized UsbAccessoryLink getInstance()
  {
    if (instance == null) {
      synchronized (UsbAccessoryLink.class) {
        if (instance == null)
          instance = new UsbAccessoryLink();
      }
    }
    return instance;
  }

  /**
   * Does its setup only while permissionIntent is null, so repeat calls, even with another
   * Application, keep the first one. connect uses the handler created here, and disconnect returns
   * 66305 until it exists. FLAG_MUTABLE lets the system add the accessory and permission extras to
   * the reply, and setPackage limits the broadcast to this app.
   */
  public void init(Application app) {
    if (this.permissionIntent == null) {
      this.application = app;
      this.usbManager = ((UsbManager)this.application.getSystemService("usb"));
      Intent intent = new Intent("com.huawei.networkenergy.appplatform.USB_PERMISSION");
      intent.setPackage(this.application.getPackageName());
      this.permissionIntent = PendingIntent.getBroadcast(this.application, 0, intent,
          PendingIntent.FLAG_MUTABLE);
      initHandler();
      registerUsbReceiver();
    }
  }

  public void setAccessoryFilter(AccessoryFilter filter) {
    this.accessoryFilter = filter;
  }

  public void setPermissionListener(PermissionListener permissionListener) {
    this.permissionListener = permissionListener;
  }

  private void initHandler() {
    this.handlerThread = new HandlerThread("LinkUsbAccessory");
    this.handlerThread.start();
    this.handler = new Handler(this.handlerThread.getLooper());
  }

  private void registerUsbReceiver() {
    IntentFilter filter = new IntentFilter("com.huawei.networkenergy.appplatform.USB_PERMISSION");
    filter.addAction("android.hardware.usb.action.USB_ACCESSORY_DETACHED");
    filter.addAction("android.hardware.usb.action.USB_ACCESSORY_ATTACHED");
    filter.addAction("android.hardware.usb.action.USB_DEVICE_ATTACHED");
    // From API 33 on, a flag is required; RECEIVER_NOT_EXPORTED stops other apps from sending
    // these actions to this receiver.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      this.application.registerReceiver(this.receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      this.application.registerReceiver(this.receiver, filter);
    }
  }

  /**
   * When no filter is set, every accessory matches.
   */
  private boolean matchAccessory(UsbAccessory accessory) {
    if (this.accessoryFilter != null) {
      return this.accessoryFilter.accept(accessory);
    }
    return true;
  }

  /**
   * Only the first accessory in the system's list is considered; returns null when the list is
   * null or empty.
   */
  private UsbAccessory findAccessory() {
    UsbAccessory[] accessories = this.usbManager.getAccessoryList();
    if ((accessories == null) || (accessories.length == 0)) {
      Logger.log(TAG, "no accessory found");
      return null;
    }
    return accessories[0];
  }

  /**
   * Returns 0 when the first accessory already has permission, and 66306 when no accessory is
   * present or the filter rejects it. Otherwise it asks the system and returns 66308; the answer
   * arrives later at the receiver.
   */
  public int requestPermission() {
    UsbAccessory accessory = findAccessory();
    if (accessory == null) {
      return 66306;
    }

    if (!matchAccessory(accessory)) {
      Logger.log(TAG, "accessory not match");
      return 66306;
    }

    if (this.usbManager.hasPermission(accessory)) {
      Logger.log(TAG, "get permission success");
      return 0;
    }

    synchronized (this) {
      this.usbManager.requestPermission(accessory, this.permissionIntent);
    }
    return 66308;
  }

  /**
   * Opens the accessory and puts a new StreamConnection over its descriptor. Old streams are
   * closed first. The old connection's break listener is cleared before it is closed, so a late
   * error on it cannot close the new streams or report a break. Returns false if openAccessory
   * returns no descriptor.
   */
  private boolean buildLink(UsbAccessory accessory) {
    closeStreams();
    this.fileDescriptor = this.usbManager.openAccessory(accessory);
    if (this.fileDescriptor == null) {
      Logger.log(TAG, "get usb fd");
      return false;
    }

    FileDescriptor fd = this.fileDescriptor.getFileDescriptor();
    if (this.connection != null) {
      this.connection.setBreakListener(null);
      this.connection.close();
    }

    this.inputStream = new FileInputStream(fd);
    this.outputStream = new FileOutputStream(fd);

    if ((this.inputStream == null) || (this.outputStream == null)) {
      Logger.log(TAG, "get usb stream err");
      return false;
    }

    // An empty USB packet reads as -1 from the accessory's descriptor: it is no end of stream.
    this.connection = new StreamConnection(new FilterInputStream(this.inputStream) {
      public int read(byte[] buffer, int offset, int length) throws IOException {
        return Math.max(0, super.read(buffer, offset, length));
      }
    }, this.outputStream);
    // The data listener is read at this point, so a setDataListener call made after the link is
    // built only affects the next connection.
    this.connection.setDataListener(this.dataListener);
    // A read or write failure closes the descriptor and streams and reports CONNECT_BREAK, which
    // also sets connected to false.
    this.connection.setBreakListener(new StreamConnection.ConnectionBreakListener() {
      public void onBreak() {
        UsbAccessoryLink.this.closeStreams();
        UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_BREAK);
      }
    });
    Logger.log(TAG, "build link success");
    return true;
  }

  public Link.LinkType getType()
  {
    return Link.LinkType.LINK_USB;
  }

  /**
   * Always returns 0 immediately; the outcome arrives later as a state change. On the handler
   * thread it returns early if already connected. It reports CONNECT_FAIL for any nonzero code
   * other than 66308, which is left for the receiver to finish.
   */
  public int connect() {
    this.handler.post(new Runnable()
    {
      public void run()
      {
        if (UsbAccessoryLink.this.isConnected()) {
          Logger.log(TAG, "usb is connected");
          return;
        }
        int i = UsbAccessoryLink.this.requestPermission();
        if (i != 0) {
          if (i != 66308) {
            UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_FAIL);
          }
          return;
        }
        // The accessory is looked up again because requestPermission returns only a code, not the
        // accessory it checked.
        UsbAccessory accessory = UsbAccessoryLink.this.findAccessory();
        if (UsbAccessoryLink.this.buildLink(accessory))
          UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_SUCCESS);
        else {
          UsbAccessoryLink.this.closeStreams();
          UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_FAIL);
        }
      }
    });
    return 0;
  }

  /**
   * Closes the descriptor, the input and the output when each is present, logs any close errors
   * and nulls each field, so it can safely run more than once.
   */
  private void closeStreams() {
    if (this.fileDescriptor != null) {
      try {
        this.fileDescriptor.close();
      } catch (IOException e) {
        Logger.log(TAG, "FileDescriptor close", e);
      }

      this.fileDescriptor = null;
    }

    if (this.inputStream != null) {
      try {
        this.inputStream.close();
      } catch (IOException e) {
        Logger.log(TAG, "mInputStream close", e);
      }

      this.inputStream = null;
    }

    if (this.outputStream != null) {
      try {
        this.outputStream.close();
      } catch (IOException e) {
        Logger.log(TAG, "mInputStream close", e);
      }

      this.outputStream = null;
    }
  }

  /**
   * Removing pending callbacks first cancels a connect that was posted but has not run yet. The
   * teardown clears the connection's break listener before closing it, and disconnect itself sends
   * no state change.
   */
  public int disconnect() {
    if (this.handler == null) {
      return 66305;
    }

    this.handler.removeCallbacksAndMessages(null);
    this.handler.post(new Runnable()
    {
      public void run() {
        Logger.log(UsbAccessoryLink.TAG, "close usb");
        UsbAccessoryLink.this.connected = false;
        UsbAccessoryLink.this.closeStreams();
        if (UsbAccessoryLink.this.connection != null) {
          UsbAccessoryLink.this.connection.setBreakListener(null);
          UsbAccessoryLink.this.connection.close();
          UsbAccessoryLink.this.connection = null;
        }
      }
    });
    return 0;
  }

  public void setStateListener(StateLink stateListener) {
    this.stateListener = stateListener;
  }

  public void setDataListener(DataLink dataListener) {
    this.dataListener = dataListener;
  }

  /**
   * Returns 65794 before any connection has been built; otherwise returns the result of
   * StreamConnection.send, which is 0 once the data is queued.
   */
  public int write(byte[] data) {
    if (this.connection == null) {
      return 65794;
    }

    return this.connection.send(data);
  }

  public boolean isConnected() {
    return this.connected;
  }

  /**
   * Updates connected before posting, so isConnected already shows the new state before the
   * listener runs. The logged line number is taken from stack frame 4, so it depends on how deep
   * the call is.
   */
  private void notifyState(final StateLink.ConnectState state) {
    Logger.log(TAG, "LinkStatus: " + state + " line: " + Thread.currentThread()
        .getStackTrace()[4].getLineNumber());
    if (state == StateLink.ConnectState.CONNECT_SUCCESS) {
      this.connected = true;
    } else {
      this.connected = false;
    }

    if (this.stateListener != null) {
      this.stateListener.post(new Runnable() {
        public void run() {
          UsbAccessoryLink.this.stateListener.onStateChanged(state);
        }
      });
    }
  }

  private void notifyPermission(final PermissionListener.PermissionResult result) {
    if (this.permissionListener != null)
      this.permissionListener.post(new Runnable() {
        public void run() {
          UsbAccessoryLink.this.permissionListener.onPermissionResult(result);
        }
      });
  }

  private class PermissionReceiver extends SafeBroadcastReceiver
  {
    private PermissionReceiver()
    {
    }

    /**
     * For a permission reply, it builds the link only when the granted flag is set, the accessory
     * extra is present and hasPermission confirms it. Any other reply reports ERR and
     * CONNECT_FAIL, and an exception reports CONNECT_FAIL. Detach reports CONNECT_BREAK without
     * closing the streams; attach is only logged.
     */
    public void a(Context context, Intent intent)
    {
      SafeIntent safeIntent = new SafeIntent(intent);
      String action = safeIntent.getAction();
      UsbAccessory accessory;
      if ("com.huawei.networkenergy.appplatform.USB_PERMISSION".equals(action)) {
        synchronized (this) {
          try {
            accessory = (UsbAccessory)safeIntent.getParcelableExtra("accessory");
            if (safeIntent.getBooleanExtra("permission", false) && (accessory != null)
                && UsbAccessoryLink.this.usbManager.hasPermission(accessory)) {
              UsbAccessoryLink.this.notifyPermission(PermissionListener.PermissionResult.GET_PERMISSION_OK);
              if (UsbAccessoryLink.this.buildLink(accessory))
                UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_SUCCESS);
              else
                UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_FAIL);
            } else {
              UsbAccessoryLink.this.notifyPermission(PermissionListener.PermissionResult.GET_PERMISSION_ERR);
              UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_FAIL);
            }
          }
          catch (Exception e) {
            UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_FAIL);
            Logger.error(TAG, "get acccessory form broadcast" + e);
          }
        }
      } else if ("android.hardware.usb.action.USB_ACCESSORY_DETACHED".equals(action)) {
        Logger.log(TAG, "ACTION_USB_ACCESSORY_DETACHED");

        UsbAccessoryLink.this.notifyState(StateLink.ConnectState.CONNECT_BREAK);
      } else if ("android.hardware.usb.action.USB_ACCESSORY_ATTACHED".equals(action)) {
        Logger.log(TAG, "ACTION_USB_ACCESSORY_ATTACHED");
      }
    }
  }

  /**
   * Optional check on the first listed accessory; returning false makes requestPermission return
   * 66306, and connect then reports CONNECT_FAIL.
   */
  public static abstract interface AccessoryFilter {
    public abstract boolean accept(UsbAccessory accessory);
  }
}
