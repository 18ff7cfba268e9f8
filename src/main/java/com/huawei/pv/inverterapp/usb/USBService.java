/*
 * Runs USB accessory traffic for the app as an unbound Android service. onStartCommand starts a
 * connection through ConnectManager, registers a local exit receiver and stops threads left from
 * an earlier start. It then creates a fresh RequestQueue for BluetoothSender and launches a send
 * thread and a read thread. The read thread pulls bytes from MyApplication's input stream and
 * passes each chunk to RequestRouter, while the send thread takes requests from the queue and
 * hands their payloads to MyApplication.sendRequest, whose responses are routed the same way. Both
 * loops run only while their static flag is true and their field still holds them; onDestroy
 * clears the flags, stops the threads and releases the wake lock.
 */
package com.huawei.pv.inverterapp.usb;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.link.core.ConnectCallback;
import com.huawei.link.core.ConnectManager;
import com.huawei.link.usb.UsbAccessoryLink;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.update.RequestRouter;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Service that reads and sends USB communication data.
 */
@SuppressLint("NewApi")
public class USBService extends Service {

    private PowerManager powerManager;

    /**
     * Created and acquired in onStart, and released either by the next onStart or by onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Volatile so that a running loop sees when this field is replaced or set to null, and ends on
     * its next check.
     */
    private volatile ReadThread readThread;

    private volatile SendThread sendThread;

    /**
     * Sending queue
     */
    private RequestQueue sendQueue;

    /**
     * Rebuilt on every onStartCommand; it receives every chunk read from the stream and every
     * Modbus response from sendData.
     */
    private RequestRouter dataProcessor;

    private MyApplication application;

    /**
     * Created when the service is constructed, so it is bound to the looper of that thread; both
     * ConnectCallbacks are given this handler.
     */
    private Handler handler = new Handler();

    private ExitReceiver exitReceiver;

    /**
     * Static so that unregisterExitReceiver can remove the receiver that registerExitReceiver
     * registered on it.
     */
    private static LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every ReadThread: startThreads sets it to true, while stopReading and onDestroy
     * set it to false.
     */
    private static boolean readContinuing = true;

    private static boolean sendContinuing = true;

    public static void setReadContinuing(boolean readContinuing) {
        USBService.readContinuing = readContinuing;
    }

    public static void setSendContinuing(boolean sendContinuing) {
        USBService.sendContinuing = sendContinuing;
    }

    /**
     * Set by USBUtil's permission receiver once the user grants access to the accessory.
     */
    private static UsbAccessory accessory;

    public static void setAccessory(UsbAccessory accessory) {
        USBService.accessory = accessory;
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * After exiting the App, release all resources
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterExitReceiver();
        MyApplication.setUsbConnected(false);
        // The loop flags are cleared before stopThreads nulls the thread fields, so both loops end
        // on their next check.
        setReadContinuing(false);
        LogUtils.logInfo("#### 222 setContinueReading(false)");
        setSendContinuing(false);
        // Detaches the permission and detach receiver held by USBUtil.
        USBUtil.unregisterUsbReceiver();
        stopThreads();
        // Null when onStart never ran, which is the case when onStartCommand got a null intent.
        if (wakeLock != null) {
            wakeLock.release();
        }
    }

    /**
     * Registered exit program broadcast
     */
    private void registerExitReceiver() {
        LogUtils.logInfo("usb bluetoothService registerLocalBroadcastReceiver");
        // A new receiver is made on each call; onStartCommand unregisters first, so only one stays
        // registered.
        exitReceiver = new ExitReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.pv.inverterapp.exitapp");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(exitReceiver, intentFilter);
    }

    private void unregisterExitReceiver() {
        LogUtils.logInfo("usb bluetoothService unRegisterLocalBroadcastReceiver");
        // This guard makes a call before any registration, or a repeated call, do nothing.
        if (localBroadcastManager != null && exitReceiver != null) {
            localBroadcastManager.unregisterReceiver(exitReceiver);
            exitReceiver = null;
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running with the screen off, so the read and send
        // loops continue. Each call releases the lock of an earlier call before it creates and
        // acquires a new one, and onDestroy releases the one held in this field.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
        wakeLock.acquire();

    }

    static class ExitReceiver extends BroadcastReceiver {

        /**
         * Received exit program or USB state broadcast
         *
         * @param context context
         * @param intent intent
         */

        @Override
        public void onReceive(Context context, Intent intent) {
            // On the exit action, a logged-in session is logged out and the Bluetooth side is
            // disconnected with code 2.
            if ("com.huawei.pv.inverterapp.exitapp".equals(intent.getAction())) {
                LogUtils.logInfo("usb BluetoothReceiver EXIT_APP isLoginIn:" + BlutoothService.isLoggedIn());
                if (BlutoothService.isLoggedIn()) {
                    BlutoothService.setLoggedIn(false);
                    BlutoothService.disconnectWithCode(2);
                }
            }
            // A USB_STATE intent whose connected extra is false ends the app without a dialog, but
            // only while logged in; for this action getExtras() must be non-null.
            if ("android.hardware.usb.action.USB_STATE".equalsIgnoreCase(intent.getAction())
                    && !intent.getExtras().getBoolean("connected") && BlutoothService.isLoggedIn()) {
                BlutoothService.setLoggedIn(false);
                MyApplication.exitAppWithoutDialog(101);
            }
        }
    }


    /**
     * Start connection monitoring
     */
    private void startReconnectWatch() {
        // Started after connectUsb succeeds. On failure it stops the service, runs the detach
        // handling and calls connectUsb again, whose own success comes back here, so the pair
        // keeps retrying for as long as failures follow successes.
        ConnectCallback connectCallback = new ConnectCallback(handler) {
            @Override
            public void onSuccess() {
                LogUtils.logInfo("usb reconnect ok");
            }

            @Override
            public void onFailure(int errorCode) {
                LogUtils.logInfo("usb reconnect err");
                stopSelf();
                USBUtil.onAccessoryDetached();
                connectUsb();
            }

            @Override
            public void onBreak() {
                LogUtils.logInfo("usb reconnect break");
            }
        };
        ConnectManager.getInstance().connect(connectCallback);
    }

    /**
     * Establish a connection
     */
    private void connectUsb() {
        // On success it starts the watch above. On failure it calls showUnusableDialog with both
        // flags true, so the dialog is actually displayed.
        ConnectCallback connectCallback = new ConnectCallback(handler) {
            @Override
            public void onSuccess() {
                LogUtils.logInfo("usb connect success");
                startReconnectWatch();
            }

            @Override
            public void onFailure(int errorCode) {
                LogUtils.logInfo("usb connect fail");
                USBUtil.showUnusableDialog(true, true);
            }

            @Override
            public void onBreak() {
                LogUtils.logInfo("usb connect break");
            }
        };
        ConnectManager.getInstance().connect(connectCallback);
    }

    /**
     * Thread start
     *
     * @param intent intent
     * @param flags flags
     * @param startId startId
     * @return startCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The router and send queue are rebuilt on every start, so requests left in an earlier
        // queue are not taken by the new send thread.
        application = (MyApplication) getApplication();
        dataProcessor = new RequestRouter(application);

        connectUsb();

        ConnectManager.getInstance().cancel();
        unregisterExitReceiver();
        registerExitReceiver();

        // Stop ReadUsbThread
        if (readThread != null) {
            // Threads from an earlier start are stopped before new ones are made. stopReading
            // clears the shared static flag, and startThreads sets it back to true, so each loop
            // also ends once the field no longer holds its thread.
            readThread.stopReading();
            readThread.interrupt();
            readThread = null;
        }

        // Stop SendUsbDate
        if (sendThread != null) {
            sendThread.stopSending();
            sendThread.interrupt();
            sendThread = null;
        }

        // Resets the exiting flag that the detach and unusable-dialog paths set, before the new
        // threads begin.
        BlutoothService.setExiting(false);
        MyApplication.setCanConnect(true);

        // Create the send queue and register it with the sender
        sendQueue = new RequestQueue();
        BluetoothSender.getInstance().setListener(sendQueue);

        startThreads();
        // Only with an intent does super.onStartCommand run, which calls onStart and so acquires
        // the wake lock; a null intent returns 0 with no wake lock taken.
        if (intent != null) {
            LogUtils.logInfo("usb onStartCommand" + flags);
            flags = Service.START_STICKY;
            return super.onStartCommand(intent, flags, startId);
        }
        return 0;
    }

    /**
     * Stop read/write thread
     */
    public void stopThreads() {
        // Disconnects the accessory link first, then ends the loops by clearing their flags
        // through stopReading and stopSending and nulling the fields.
        UsbAccessoryLink.getInstance().disconnect();
        LogUtils.setLogHeader(USBService.class.getName());
        LogUtils.logMessage("stopService");

        // Stop ReadUsbThread
        if (readThread != null) {
            readThread.stopReading();
            readThread.interrupt();
            readThread = null;
        }
        // Stop SendUsbDate
        if (sendThread != null) {
            sendThread.stopSending();
            sendThread.interrupt();
            sendThread = null;
        }
        LogUtils.logInfo("USBService stopService() end.");
    }

    /**
     * Start read/write thread
     */
    public void startThreads() {
        // Can read and write
        USBService.setReadContinuing(true);
        // Both flags must be true before the threads start, or each new loop would end at once.
        USBService.setSendContinuing(true);

        // The send thread starts before the read thread, and both run at maximum priority.
        sendThread = new SendThread();
        sendThread.setPriority(Thread.MAX_PRIORITY);
        sendThread.start();

        readThread = new ReadThread();
        readThread.setPriority(Thread.MAX_PRIORITY);
        readThread.start();
        LogUtils.logInfo("start readUsbThread...");
        // Counts the start itself as activity for the shared last-active timestamp.
        BlutoothService.setLastActiveTime(System.currentTimeMillis());
    }

    @SuppressLint("NewApi")
    class ReadThread extends Thread {

        /**
         * Stop reading thread
         */
        public void stopReading() {
            USBService.setReadContinuing(false);
            LogUtils.logInfo("#### 111 setContinueReading(false)");
        }

        /**
         * Data reception
         */
        @Override
        public void run() {

            // Ends when the shared flag is false or when a later start has put another thread into
            // readThread.
            while (USBService.readContinuing && readThread == this) {
                try {
                    // Until USBUtil.connectAccessory publishes a stream, the loop goes straight
                    // back to its checks without waiting.
                    if (MyApplication.getInputStream() == null) {
                        continue;
                    }
                    final int maxReadSize = 1024;
                    // A new 1024-byte buffer is used on each pass; read blocks until data arrives
                    // and returns at most that many bytes.
                    final byte[] buffer = new byte[maxReadSize];

                    // A byte number greater than 0 means (read) success
                    int count = MyApplication.getInputStream().read(buffer, 0, maxReadSize);
                    if (count > 0) {
                        // Copies only the bytes read, so a 37-byte read yields a 37-byte array and
                        // the router never sees leftover buffer contents.
                        final byte[] data = new byte[count];
                        for (int i = 0; i < count; i++) {
                            data[i] = buffer[i];
                        }

                        // Convert to hex for logging
                        String requestHex = HexConvertUtil.bytesToSpacedHexUpper(data);
                        // Both branches log the hex; when flag E is set, the length is logged as
                        // well.
                        if (MyApplication.isFlagE()) {
                            LogUtils.logInfo("receive->length:" + count);
                            LogUtils.logTimestamped("usb receive->" + requestHex);
                        } else {
                            LogUtils.logTimestamped("usb receive->" + requestHex);
                        }

                        // Update active time (reception)
                        BlutoothService.setLastActiveTime(System.currentTimeMillis());
                        MyApplication.setLoginState(0);

                        // Processing data
                        dataProcessor.route(data);
                    }
                } catch (Exception e) {
                    // A failing read is logged, and the loop waits 10 ms before retrying so that a
                    // repeating error does not spin at full speed.
                    LogUtils.logMessage("read thread error = " + e.getMessage());
                    try {
                        Thread.sleep(10L);
                    } catch (InterruptedException e1) {
                        LogUtils.logInfo("read thread sleep error");
                    }
                }
            }
        }
    }

    private class SendThread extends Thread {
        /**
         * These fields hold the current request and its bytes within one pass; payload is cleared
         * after each send.
         */
        private UploadRequest packet = null;
        private byte[] payload = null;

        /**
         * Terminate send thread
         */
        public void stopSending() {
            USBService.setSendContinuing(false);
        }

        /**
         * Send thread main logic
         */
        @Override
        public void run() {
            // Uses the same stop rule as the read loop, but checks sendContinuing and sendThread.
            while (USBService.sendContinuing && sendThread == this) {
                // takeRequest may return null, in which case the loop re-checks its conditions.
                packet = sendQueue.takeRequest();
                if (packet == null) {
                    continue;
                }

                // Get data on packet
                payload = packet.getPayload();
                try {
                    // A request taken while canConnect() is false, or one with a null payload, is
                    // dropped and not put back in the queue.
                    if (application.canConnect() && payload != null) {
                        LogUtils.logInfo("###### 2222 send thread...");

                        // Convert to hex for logging
                        LogUtils.logTimestamped("usb send>" + HexConvertUtil.bytesToSpacedHexUpper(payload));
                        BlutoothService.setLastActiveTime(System.currentTimeMillis());
                        // Extra framing applies only when the equipment version is v1 or v2 and
                        // flag E is set.
                        boolean isSplitPacker =
                                "v1".equals(MyApplication.getEquipVersion()) || "v2".equals(MyApplication.getEquipVersion());
                        if (isSplitPacker && MyApplication.isFlagE()) {
                            int bagLen = payload.length;
                            // Frames whose length is a multiple of 64 get a CRC appended
                            if (bagLen > 0 && bagLen % 64 == 0) {
                                ByteStream frameBuffer;
                                frameBuffer = new ByteStream();
                                frameBuffer.appendArray(payload);
                                // For example, a 128-byte payload (128 % 64 == 0) gets the value
                                // of DataCodec.crc16(payload, 0, 127) written after it, while a
                                // 100-byte payload is sent unchanged.
                                frameBuffer.writeIntAsShortLE(DataCodec.crc16(payload, 0, bagLen - 1));
                                LogUtils.logInfo("len = n x 64:" + HexConvertUtil.bytesToSpacedHexUpper(payload));
                                payload = frameBuffer.copyData();
                            }
                        }

                        sendData(payload);
                        payload = null;
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("sendThread error = " + e.getMessage());
                }
            }

        }

    }

    /**
     * Sends through MyApplication.sendRequest with a callback built on the app handler. A non-null
     * response is logged, with a nonzero result noted, and routed just like data from ReadThread;
     * a null response is only logged.
     */
    private void sendData(byte[] byteProtocol) {
        ModbusCallback modbusCallback = new ModbusCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResponse(int result, byte[] resp) {
                if (resp != null) {
                    if (result != 0) {
                        LogUtils.logTimestamped("modbus result: " + result);
                    }
                    String requestHex = HexConvertUtil.bytesToSpacedHexUpper(resp);
                    LogUtils.logTimestamped("usb rec<" + requestHex);
                    // Processing data
                    dataProcessor.route(resp);
                } else {
                    LogUtils.logTimestamped("modbus recv null, result:" + result);
                }
            }
        };
        MyApplication.getInstance().sendRequest(byteProtocol, modbusCallback);
    }

}
