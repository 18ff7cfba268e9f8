/*
 * Runs as a foreground Android service that keeps the app's link to the device alive and sends all
 * outgoing requests through a single send thread. onStartCommand creates a RequestQueue, registers
 * it as BluetoothSender's listener and starts SendThread. That thread takes requests off the
 * queue, sends each one through MyApplication and passes every non-null reply to RequestRouter.
 * Static flags such as loggedIn, exiting, loginLocked and lastActiveTime are shared with the rest
 * of the app through static accessors. Broadcast receivers and a ConnectManager state listener
 * react to an exit request, a locale change and a broken link, and onDestroy takes everything
 * down.
 */
package com.huawei.pv.inverterapp.bluetooth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.link.core.ConnectManager;
import com.huawei.link.core.StateLink;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.update.RequestRouter;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.ui.ESNActivity;
import com.huawei.pv.inverterapp.ui.ESNListActivity;
import com.huawei.pv.inverterapp.ui.ESNModActivity;
import com.huawei.pv.inverterapp.ui.ESNResultActivity;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.ToolSetActivity;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BlutoothService
 *
 */
public class BlutoothService extends Service {
    /**
     * Millisecond timestamp of the latest send or reply, also set when a send thread starts.
     */
    private static long lastActiveTime = 0;

    /**
     * Static so that isSendThreadAlive can check it without a service instance. onStartCommand
     * stops the old thread before starting a new one, so only one is referenced at a time.
     */
    private static SendThread sendThread;

    private BluetoothAdapter bluetoothAdapter;

    private BluetoothSocket appSocket;

    private MyApplication app;

    private static LocalBroadcastManager localBroadcastManager;

    private RequestRouter requestRouter;

    private static SharedPreferences inverterNamePrefs;

    private static boolean exiting = false;

    private static boolean loggedIn = false;

    private static boolean loginLocked = false;

    private RequestQueue commandQueue;

    private PowerManager powerManager;

    private PowerManager.WakeLock wakeLock;

    private ConnectManager mainConnection;

    private StateLink stateListener;

    public static void setLastActiveTime(long time) {
        lastActiveTime = time;
    }

    private static void setSendThread(SendThread sendThread) {
        BlutoothService.sendThread = sendThread;
    }

    public static void setInverterNamePrefs(SharedPreferences prefs) {
        BlutoothService.inverterNamePrefs = prefs;
    }

    public static boolean isExiting() {
        return exiting;
    }

    /**
     * Setting true clears loggedIn first, so a session does not stay logged in once exit begins;
     * setting false leaves loggedIn unchanged.
     */
    public static synchronized void setExiting(boolean exiting) {
        if (exiting) {
            setLoggedIn(false);
        }
        BlutoothService.exiting = exiting;
    }

    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void setLoggedIn(boolean loggedIn) {
        BlutoothService.loggedIn = loggedIn;
    }

    public static boolean isLoginLocked() {
        return loginLocked;
    }

    /**
     * Set when the device answers a login with the locked result.
     */
    public static void setLoginLocked(boolean loginLocked) {
        BlutoothService.loginLocked = loginLocked;
    }

    private BluetoothSocket connectSocket = null;

    private OutputStream outputStream = null;

    private InputStream inputStream = null;

    private BluetoothConnector connector = null;

    private Handler handler = null;

    /**
     * Acts only while logged in. It opens the current socket's streams, flushes the output, closes
     * both streams, waits 200 ms and then starts a new connection attempt, whose outcome arrives
     * at connectListener. Any exception is logged and swallowed.
     */
    Runnable connectCheckTask = new Runnable() {

        /**
         * run
         */
        public void run() {
            if (!loggedIn) {
                return;
            } else {
                try {
                    connectSocket = app.getBluetoothSocket();
                    try {
                        if (null != connectSocket) {
                            outputStream = connectSocket.getOutputStream();
                            outputStream.flush();
                        }
                        if (null != connectSocket) {
                            inputStream = connectSocket.getInputStream();
                        }
                    } catch (IOException e) {
                        LogUtils.logNotice("3 close Stream fail:" + e.getMessage());
                    } finally {
                        // Runs even when getting a stream threw, so neither stream stays open from
                        // this check.
                        closeStreams();
                    }
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                        LogUtils.logInfo("wait to doConnect Bluetooth" + e.getMessage());

                    }
                    connector.connect(app, connectListener);
                } catch (Exception e) {
                    LogUtils.logInfo("CheckBluetooth fail2: " + e.getMessage());
                }
            }
        }
    };

    BluetoothConnector.ConnectResultListener connectListener = new BluetoothConnector.ConnectResultListener() {

        @Override
        public void onConnectResult(int resultCode) {
            // 0 reports a failure and 1 a success, each with a toast; 2 is only logged, and any
            // other code is ignored.
            switch (resultCode) {
                case 0:
                    LogUtils.logNotice("vvvvvvvvvvvvvvvvvvvvvvv: connet_fail");
                    ToastUtil.showToast(BlutoothService.this.getString(R.string.connet_fail));
                    break;
                case 2:
                    LogUtils.logNotice("vvvvvvvvvvvvvvvvvvvvvvv: connect_over");
                    break;
                case 1:
                    LogUtils.logNotice("vvvvvvvvvvvvvvvvvvvvvvv: connet_success");
                    ToastUtil.showToast(BlutoothService.this.getString(R.string.connet_success));
                    break;
                default:
                    break;
            }
        }
    };
    private static boolean connectEnabled = true;
    private BluetoothReceiver exitReceiver;

    @Override
    public void onCreate() {
        super.onCreate();

        // The tap intent opening LoginActivity is attached only in the pre-Android 8.0 branch
        // below.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, 
            new Intent(this, LoginActivity.class), 0);
        // From Android 8.0 (API 26) a foreground notification needs a channel, so a low-importance
        // channel is created and the service goes to the foreground with id 101. Older versions
        // use id 1 with a title, icon and the LoginActivity tap intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ONE_ID = "xxx";
            String CHANNEL_ONE_NAME = "xxx";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_LOW);

            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // If the notification manager is unavailable, onCreate returns without calling
            // startForeground.
            if (manager == null) {
                return;
            }

            manager.createNotificationChannel(notificationChannel);
            startForeground(101,
                new Notification.Builder(this, CHANNEL_ONE_ID)
                    // Create the notification to be displayed.
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setOngoing(true).setPriority(Notification.PRIORITY_MAX)
                    .build());

        } else {
            startForeground(1, new NotificationCompat.Builder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.logo))
                .setContentIntent(pendingIntent).build());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogUtils.logInfo("bluetoothService onDestroy...");

        if (wakeLock != null) {
            // Releases the partial wake lock that onStart acquired on the first start.
            wakeLock.release();
        }

        if (connector != null) {
            connector.disconnect();
        }

        // Also clears loggedIn, through setExiting.
        setExiting(true);

        unregisterExitReceivers();
        if (stateListener != null) {
            ConnectManager.getInstance().removeStateListener(stateListener);
        }
        // Stops the send loop through its flag and clears references. The thread is not
        // interrupted here, so it ends the next time its loop checks the flag.
        releaseResources();

        LogUtils.logInfo("bluetoothService onDestroy end...");
    }

    @Override
    @Deprecated
    public void onStart(Intent intent, int startId) {
        // The default onStartCommand calls onStart, which happens only when the intent is
        // non-null, so app has already been set by onStartCommand.
        super.onStart(intent, startId);
        LogUtils.logInfo("blutoothService onStart..." + startId);

        // A partial wake lock keeps the CPU running with the screen off. It is acquired on the
        // first start only.
        if (wakeLock == null) {
            powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
            wakeLock.acquire();
        }

        // With no login password, the service stops itself and no ConnectManager is fetched.
        if (app.getLoginPassword() == null) {
            LogUtils.logInfo("bluetoothService onStart mac is null");
            stopSelf();
            return;
        }

        mainConnection = ConnectManager.getInstance();
    }

    /**
     * Removes the one receiver from both the local manager and the context, matching the two
     * registrations in registerReceivers. Once exitReceiver is null, repeated calls do nothing.
     */
    private void unregisterExitReceivers() {
        LogUtils.logInfo("bluetoothService unRegisterLocalBroadcastReceiver");

        if (localBroadcastManager != null && exitReceiver != null) {
            localBroadcastManager.unregisterReceiver(exitReceiver);
            unregisterReceiver(exitReceiver);

            exitReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // These fields are refreshed on every start command, not only the first.
        app = (MyApplication)getApplication();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        setInverterNamePrefs(getSharedPreferences("inverterName", Context.MODE_PRIVATE));

        LogUtils.logInfo("blutoothService onStartCommand..." + flags + "," + startId);

        appSocket = app.getBluetoothSocket();
        requestRouter = new RequestRouter(app);
        // Each start command begins logged out.
        setLoggedIn(false);

        // Drops the receivers from an earlier start before registering new ones, so a broadcast is
        // not handled twice.
        unregisterExitReceivers();

        registerReceivers();
        stopSendThread();

        // Must be created before startSendThread, because SendThread copies commandQueue into its
        // own final field when it is constructed.
        commandQueue = new RequestQueue();
        BluetoothSender.getInstance().setListener(commandQueue);

        startSendThread();
        MyApplication.setCanConnect(true);

        if (intent != null) {
            LogUtils.logInfo("" + flags);
            // The default implementation calls onStart, which takes the wake lock on the first
            // start and may stop the service.
            return super.onStartCommand(intent, 1, startId);
        } else {
            // With a null intent, as on a system restart, onStart is not called, so no wake lock
            // is taken on this path.
            return START_STICKY_COMPATIBILITY;
        }
    }

    /**
     * Clears the loop flag, interrupts the thread and drops the reference; the old thread is not
     * joined.
     */
    private void stopSendThread() {
        if (sendThread != null) {
            sendThread.stopRunning();
            sendThread.interrupt();
            setSendThread(null);
        }
    }

    /**
     * startSendThread
     */
    public void startSendThread() {
        setSendThread(new SendThread());
        sendThread.setPriority(Thread.MAX_PRIORITY);
        sendThread.start();
        setLastActiveTime(System.currentTimeMillis());
    }

    private void closeStreams() {
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException e) {
            LogUtils.logNotice("close mOutputStream  fail:" + e.getMessage());
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (IOException e) {
            LogUtils.logNotice("close mInputStream  fail:" + e.getMessage());
        }
    }

    /**
     * onBind
     * @param intent intent
     * @return binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * releaseResources
     */
    public void releaseResources() {
        // With canConnect false, the send loop takes requests but sends none of them.
        MyApplication.setCanConnect(false);

        if (sendThread != null) {
            sendThread.stopRunning();
        }

        bluetoothAdapter = null;
        appSocket = null;
        requestRouter = null;
        commandQueue = null;
    }

    /**
     * Takes requests one at a time from the queue it captured when built. It logs and sends each
     * payload through MyApplication, and the callback routes each non-null reply.
     */
    class SendThread extends Thread {

        private UploadRequest currentCommand = null;

        private byte[] pendingBytes = null;

        private volatile boolean running = true;

        /**
         * Captured once at construction, so a later replacement of commandQueue never reaches a
         * running thread.
         */
        private final RequestQueue queue = commandQueue;

        /**
         * stopRunning
         */
        public void stopRunning() {
            running = false;
        }

        /**
         * Logs a trimmed copy of the outgoing frame. When flagE is off, two trims are chained, and
         * the second one runs on the result of the first.
         */
        private void logSentFrame() {
            FrameTrimmer trimmer = new FrameTrimmer();
            if (MyApplication.isFlagE()) {
                LogUtils.logTimestamped("s>" + HexConvertUtil.bytesToSpacedHexUpper(
                    trimmer.trimFrame(pendingBytes, (byte)65, (byte)2, 8)));
            } else {
                LogUtils.logTimestamped("s>" + HexConvertUtil.bytesToSpacedHexUpper(
                    trimmer.trimFrame(trimmer.trimFrame(pendingBytes, (byte)65, (byte)11, 4),
                        (byte)-84, (byte)114, 4)));
            }
        }

        /**
         * run
         */
        public void run() {
            while (running) {
                currentCommand = queue.takeRequest();
                if (null == currentCommand) {
                    continue;
                }

                pendingBytes = currentCommand.getPayload();

                try {
                    // Requests taken while canConnect is false are dropped, not put back on the
                    // queue.
                    if (null != pendingBytes && MyApplication.canConnect()) {
                        logSentFrame();

                        setLastActiveTime(System.currentTimeMillis());
                        MyApplication.getInstance().sendRequest(pendingBytes, new ModbusCallback(MyApplication
                            .getInstance().getAppHandler()) {
                            /**
                             * onResponse
                             * @param code result
                             * @param retArray ret
                             */
                            @Override
                            public void onResponse(int code, byte[] retArray) {
                                // A null reply is only logged; it leaves the login state,
                                // lastActiveTime and routing untouched.
                                if (retArray == null) {
                                    LogUtils.logTimestamped("modbus recv null, result:" 
                                        + code);
                                    return;
                                }

                                // A nonzero result is logged, but the reply is still routed.
                                if (code != 0) {
                                    LogUtils.logTimestamped("modbus result: " + code);
                                }
                                MyApplication.setLoginState(0);
                                logResponse(retArray);
                                setLastActiveTime(System.currentTimeMillis());

                                // requestRouter is null after releaseResources, so replies that
                                // arrive after teardown are discarded.
                                if (requestRouter != null) {
                                    requestRouter.route(retArray);
                                }
                            }
                        });

                        // Stays set when sendRequest throws, because the catch below skips this
                        // line.
                        pendingBytes = null;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("send thread :" + e.getMessage());
                }
            }
        }
    }

    static class FrameTrimmer {

        /**
         * trimFrame
         * @param frame frame
         * @param command command
         * @param function function
         * @param desiredLength desiredLength
         * @return trimmedFrame
         */
        public byte[] trimFrame(byte[] frame, byte command, byte function, int desiredLength) {
            // Returns the same array unchanged when it is null, shorter than desiredLength, or
            // when bytes 1 and 2 do not match. For example, a 10-byte frame whose bytes 1 and 2
            // equal command and function becomes a new array of its first 4 bytes when
            // desiredLength is 4.
            if (frame == null || frame.length < desiredLength) {
                return frame;
            }

            if (frame[1] != command || frame[2] != function) {
                return frame;
            }

            byte[] trimmed = new byte[desiredLength];
            System.arraycopy(frame, 0, trimmed, 0, desiredLength);
            return trimmed;
        }
    }

    private void logResponse(byte[] payload) {
        // Only in flagE mode is the reply trimmed before it is logged.
        if (MyApplication.isFlagE()) {
            FrameTrimmer trimmer = new FrameTrimmer();
            payload = trimmer.trimFrame(payload, (byte)65, (byte)6, 7);
            LogUtils.logTimestamped("r<" + HexConvertUtil.bytesToSpacedHexUpper(payload));
        } else {
            LogUtils.logTimestamped("r<" + HexConvertUtil.bytesToSpacedHexUpper(payload));
        }
    }

    /**
     * Hides the progress UI and both dialogs, then returns to login with the given code. The
     * return to login happens only while an activity is current.
     */
    public static synchronized void disconnectWithCode(int code) {
        ProgressUtil.hideProgress();

        if (ConnectThread.getLoadingDialog() != null && ConnectThread.getLoadingDialog().isShowing()) {
            ConnectThread.getLoadingDialog().dismiss();
            ConnectThread.setLoadingDialog(null);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            if (InverterConfig.getCurrentActivity() == null) {
                //App在后台,超时了
            } else {
                // The dismissal is posted to the current activity's UI thread, so progressDialog
                // is cleared there and not right away.
                InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                    /**
                     * run
                     */
                    public void run() {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                });
            }
        }
        if (InverterConfig.getCurrentActivity() == null) {
            //App在后台,超时了
        } else {
            MyApplication.exitToLogin(code);
        }

    }

    private static TipDialog progressDialog;

    /**
     * One receiver instance serves both registrations: the in-app exit broadcast and the system
     * locale change.
     */
    class BluetoothReceiver extends BroadcastReceiver {
        /**
         * onReceive
         * @param context context
         * @param intent intent
         */
        public void onReceive(Context context, Intent intent) {
            if ("com.huawei.pv.inverterapp.exitapp".equals(intent.getAction())) {
                LogUtils.logInfo("BluetoothReceiver EXIT_APP isLoginIn:" + isLoggedIn());
                // Only a logged-in session is taken down. It sets DISCONN_CHECK and clears login
                // before disconnecting with code 2.
                if (isLoggedIn()) {
                    MyApplication.DISCONN_CHECK = true;
                    setLoggedIn(false);
                    disconnectWithCode(2);
                }
            }
            if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                LogUtils.logInfo("change language on bluetooth");
                // CLEAR_TOP with SINGLE_TOP brings an existing LoginActivity to the top and
                // finishes the activities above it.
                Intent intentTemp = new Intent(BlutoothService.this, LoginActivity.class);
                intentTemp.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intentTemp);
            }
        }
    }

    private void registerReceivers() {
        LogUtils.logInfo("bluetoothService registerLocalBroadcastReceiver");

        exitReceiver = new BluetoothReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.pv.inverterapp.exitapp");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(exitReceiver, filter);

        IntentFilter changeLanguageFilter = new IntentFilter();
        changeLanguageFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        // The system locale broadcast needs a context registration, because the local manager
        // delivers only broadcasts sent inside the app.
        registerReceiver(exitReceiver, changeLanguageFilter);

        // Only the first call adds the listener, which onDestroy removes. It is invoked on the main
        // thread.
        if (stateListener != null) {
            return;
        }
        stateListener = new StateLink(new Handler(Looper.getMainLooper())) {
            @Override
            public void onStateChanged(StateLink.ConnectState state) {
                if (state == StateLink.ConnectState.CONNECT_BREAK) {
                    // On one of the listed pages, a broken link is broadcast locally. On any other
                    // page the app exits with code 101, but only when the selected device id is
                    // "0".
                    if (!isOnOtherPage()) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.connect.broken");
                        if (localBroadcastManager != null) {
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    } else {
                        if (!"0".equals(DeviceUtil.getSelectedDeviceId())) {
                            return;
                        }
                        MyApplication.exitAppWithoutDialog(101);
                    }
                }
            }
        };
        ConnectManager.getInstance().addStateListener(stateListener);
    }

    private boolean isOnOtherPage() {
        // Also true when there is no current activity, since instanceof on null is false.
        return !(InverterConfig.getCurrentActivity() instanceof LoginActivity)
            && !(InverterConfig.getCurrentActivity() instanceof ToolSetActivity)
            && !(InverterConfig.getCurrentActivity() instanceof ESNActivity)
            && !(InverterConfig.getCurrentActivity() instanceof ESNListActivity)
            && !(InverterConfig.getCurrentActivity() instanceof ESNModActivity)
            && !(InverterConfig.getCurrentActivity() instanceof ESNResultActivity)
            && !(InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        LogUtils.logInfo("blutoothService onLowMemory");
    }

    /**
     * isSendThreadAlive
     * @return result
     */
    public static boolean isSendThreadAlive() {
        // Reports false both when no thread was started and when the thread has finished.
        if (null == sendThread) {
            LogUtils.logInfo("thread is null: mSendThread=" + sendThread);
            return false;
        } else if (!sendThread.isAlive()) {
            LogUtils.logInfo("thread is die : mSendThread.isAlive=" + sendThread.isAlive());
            return false;
        } else {
            return true;
        }
    }
}
