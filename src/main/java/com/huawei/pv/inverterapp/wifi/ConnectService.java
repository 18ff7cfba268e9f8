/*
 * Keeps a TCP link to a device on the local Wi-Fi network and moves request and response bytes
 * over it from an Android foreground service. When no client is connected, onStartCommand builds a
 * new RequestRouter and RequestQueue and starts a connect attempt, either to a configured host or
 * to the first address of the local subnet. When a link exists, the intent's "TAG" extra instead
 * runs a challenge step or a reconnect. Once connected, startThreads starts a send loop that
 * drains the RequestQueue onto the socket and a receive loop that reads length-prefixed frames and
 * hands them to the RequestRouter. Both loops stop on one static running flag, which
 * closeConnection, end-of-stream and either stop call clear, while a broadcast receiver tears the
 * link down on Wi-Fi loss, app exit or a locale change.
 */
package com.huawei.pv.inverterapp.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.huawei.common.base.core.cache.CacheManager;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.TcpFrameConverter;
import com.huawei.pv.inverterapp.update.RequestRouter;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerChangePwd;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerFragmentDeviceManage;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.wifi.protocol.ByteUtils;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeRequest;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeRequest2;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeRequestCommand;
import com.huawei.pv.inverterapp.wifi.protocol.Request;
import com.huawei.pv.inverterapp.wifi.protocol.SecondChallengeRequestCommand;
import com.huawei.pv.inverterapp.wifi.protocol.TCPHeadCommand;
import com.huawei.pv.inverterapp.wifi.socket.SocketClient;
import com.huawei.pv.inverterapp.wifi.socket.packet.SocketListener;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Service lifecycle callbacks run on the main thread, so connecting, handshakes and socket I/O are
 * all moved onto separate threads. The link state is static so the static worker threads and
 * static helpers can reach it without a service instance.
 */
public class ConnectService extends Service {
    /**
     * 为true时不显示连接中断提示框
     */
    public static boolean disconnectInLoginPage;
    /**
     * 是否确认提示框
     */
    public static boolean tipConfirmed = true;
    /**
     * 上次连接时间
     */
    public static long lastConnectTime;
    /**
     * Set in onCreate and used by the onConnected callback to send the permission-guarded "1126"
     * broadcast.
     */
    private static Context appContext;
    /**
     * socket
     */
    private static SocketClient socketClient;
    /**
     * The socket the worker threads read and write. startThreads copies it from socketClient, so
     * after socketClient is replaced it still points at the old socket until startThreads runs
     * again.
     */
    private static Socket socket;
    /**
     * Stamped by startThreads and whenever the receive side gets bytes.
     */
    private static long lastActiveTime;
    /**
     * Each loop checks that this field still holds itself, so nulling or replacing the field ends
     * the thread it held.
     */
    private static ReceiveThread receiveThread;
    private static SendThread sendThread;

    /**
     * 是否准备接收和发送命令
     */
    private static boolean ready = true;

    /**
     * Cleared by tag 18 in onStartCommand, by the exit and disconnect dialogs and by onDestroy.
     * onStart registers receivers only while it is false, and the receiver acts on Wi-Fi loss and
     * exit only while it is true.
     */
    private static boolean loginIn;

    /**
     * 是否允许重连
     */
    private static boolean reconnectAllowed = true;

    /**
     * DataInputStream
     */
    static DataInputStream dataInput;
    /**
     * Set on every onStartCommand from getApplication(). The send loop checks its canConnect()
     * before each write, and each new RequestRouter is built from it.
     */
    private static MyApplication myApp;
    /**
     * Recreated together with requestQueue each time onStartCommand finds no connected client; the
     * receive side passes every buffer it reads to it.
     */
    private static RequestRouter requestRouter;
    /**
     * Kept so unregisterReceivers can undo the local registration; it also gates the system
     * receiver's unregistration there.
     */
    private static LocalBroadcastManager localBroadcastManager;
    /**
     * 服务是否已销毁
     */
    protected boolean destroyed = false;
    private String className = "com.huawei.pv.inverterapp.wifi.ConnectService";
    /**
     * Reused across disconnects, so a second dialog is not stacked while one is still showing.
     */
    private TipDialog tipDialog;
    private PowerManager powerManager;
    /**
     * A partial wake lock taken once in onStart and released in onDestroy, which keeps the CPU
     * running while the screen is off.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Set to true on each start and to false once a ConnectThread has connected.
     */
    private boolean connectPending = true;
    /**
     * A per-instance guard, so onStart registers the receivers and takes the wake lock at most
     * once per service object.
     */
    private boolean receiverRegistered;

    /**
     * 上次频繁操作的时间，控制频繁操作
     */
    private static long lastThrottleTime;

    /**
     * setAppContext
     *
     * @param appContext context
     */
    public static void setAppContext(Context appContext) {
        ConnectService.appContext = appContext;
    }

    /**
     * setLastConnectTime
     *
     * @param lastConnectTime lastConnectTime
     */
    public static void setLastConnectTime(long lastConnectTime) {
        // onCreate and onDestroy both reset this to 0.
        ConnectService.lastConnectTime = lastConnectTime;
    }

    /**
     * 请求队列
     */
    private static RequestQueue requestQueue;
    /**
     * Starts true. closeConnection, both stop methods and end-of-stream in readFrame clear it;
     * only startThreads and setRunning set it again.
     */
    private static boolean running = true;
    /**
     * Static, so a new exit dialog can dismiss one left showing from an earlier broadcast.
     */
    private static LoadingDialog2 loadingDialog;

    /**
     * 网络变化、退出应用和语言切换的广播接收者
     */
    BroadcastReceiver connectionReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A selected device id of "0" makes the receiver ignore every action.
            if ("0".equals(DeviceUtil.getSelectedDeviceId())) {
                return;
            }

            LogUtils.logInfo(
                "receive connectionReceiver action:" + intent.getAction() + "; isLoginIn():" + isLoginIn());
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                LogUtils.logInfo("receive CONNECTIVITY_ACTION");

                // Only the loss of Wi-Fi is handled here, and only while logged in; other
                // connectivity changes fall through.
                if (!((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(
                    ConnectivityManager.TYPE_WIFI).isConnected()) {
                    if (isLoginIn()) {
                        // A second loss within 2000 ms of the last handled one is ignored, so the
                        // teardown and the dialog run once per burst of broadcasts.
                        if (checkThrottle(2000L)) {
                            return;
                        }
                        ProgressUtil.hideProgress();
                        SmartLoggerFragmentDeviceManage.setFirstLoad(false);
                        // Closing the client also clears the running flag, so both loops end
                        // before the dialog is shown.
                        closeConnection(false);
                        showDisconnectDialog();
                    }
                }
            } else if ("com.huawei.pv.inverterapp.exitapp".equals(intent.getAction())) {
                // This action arrives through the local broadcast manager. Clearing the login flag
                // first makes a repeated broadcast return at the check above.
                if (!isLoginIn()) {
                    return;
                }
                setLoginIn(false);
                String msg =
                    InverterConfig.getCurrentActivity().getResources().getString(R.string.time_out_login_again);
                // Any older exit dialog is dismissed, so at most one is on screen.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), msg, false) {
                    @Override
                    public void onConfirm() {
                        // Confirming clears cached data, unwinds to the login screen and marks the
                        // app logged out. The socket is closed below as soon as the dialog
                        // appears, not when the user confirms.
                        loadingDialog.dismiss();
                        CacheManager.getInstance().clear();
                        MyApplication.getInstance().exitActivitiesToLogin();
                        MyApplication.setLoggedIn(false);
                        InverterConfig.getCurrentActivity()
                            .overridePendingTransition(R.anim.in_from_left, R.anim.out_to_rigth);
                    }
                };
                // Not cancelable, so the only way out is the confirm button.
                loadingDialog.setCancelable(false);
                loadingDialog.show();
                closeSocket();
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                LogUtils.logInfo("change language");
                // A locale change drops cached data and the socket, then brings LoginActivity to
                // the top and clears the activities above it.
                CacheManager.getInstance().clear();
                closeSocket();
                Intent mIntent = new Intent(ConnectService.this, LoginActivity.class);
                mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mIntent);
                LogUtils.reportSuccess("language changed");
            }
        }
    };

    /**
     * 设置myApp
     *
     * @param myApp myApp
     */
    public static void setMyApp(MyApplication myApp) {
        ConnectService.myApp = myApp;
    }

    /**
     * onStart
     *
     * @param intent  intent
     * @param startId startId
     */
    @Override
    public void onStart(Intent intent, int startId) {
        LogUtils.logInfo("ConnectService onStart..." + startId);
        // Reset on every start, including each pass through onStartCommand.
        connectPending = true;

        // Receivers and the wake lock are set up only while logged out.
        if (!isLoginIn()) {

            // 注册接收网络变化的广播
            if (!receiverRegistered) {
                receiverRegistered = true;
                powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // Acquired without a timeout and held until onDestroy releases it.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CPUKeepRunning");
                wakeLock.acquire();
                IntentFilter connectFilter = new IntentFilter();
                // The exit action is registered on the local broadcast manager, so only senders
                // inside the app reach it.
                connectFilter.addAction("com.huawei.pv.inverterapp.exitapp");
                localBroadcastManager = LocalBroadcastManager.getInstance(this);
                localBroadcastManager.registerReceiver(connectionReceiver, connectFilter);

                IntentFilter localIntentFilter = new IntentFilter();
                localIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                localIntentFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
                // Connectivity and locale broadcasts come through the system and are accepted only
                // from senders that hold this permission.
                registerReceiver(connectionReceiver, localIntentFilter,
                    "com.pinnet.solar.permission.BROADCASTLIVE", null);
            }
        }
    }

    /**
     * Returns true, meaning skip, when no more than interval ms have passed since the last
     * accepted call; otherwise it records the current time and returns false. Example: with
     * interval 2000 and the last accepted call at t, a call at t+1500 returns true, while one at
     * t+2500 returns false and becomes the new mark. The mark is static and shared by every
     * caller.
     */
    private boolean checkThrottle(long interval) {
        long currentTime = new Date().getTime();
        if (currentTime - lastThrottleTime > interval) {
            lastThrottleTime = currentTime;
            return false;
        }
        return true;
    }

    /**
     * create disconnect dialog
     */
    private void showDisconnectDialog() {
        LogUtils.logInfo("bDisconnectDisInLoginPage:" + disconnectInLoginPage);

        // A set disconnectInLoginPage suppresses the dialog entirely.
        if (disconnectInLoginPage) {
            return;
        }

        // The dialog appears only when logged in or when SmartLoggerChangePwd is the current
        // activity, and never while a previous one is still showing.
        if ((isLoginIn() || InverterConfig.getCurrentActivity() instanceof SmartLoggerChangePwd)
            && (tipDialog == null || (tipDialog != null && !tipDialog.isShowing()))) {
            Activity topActivity = InverterConfig.getCurrentActivity();
            // A finishing activity cannot host the dialog, so that case is only logged.
            if (!topActivity.isFinishing()) {
                SmartLoggerFragmentDeviceManage.setFirstLoad(false);
                tipDialog = new TipDialog(topActivity, getString(R.string.conn_interrupt), true,
                    false) {
                    @Override
                    public void onPositiveClick() {
                        LogUtils.logInfo("TipDialog okClick");
                        // Clearing tipConfirmed makes onDestroy report exit type 500 instead of
                        // 102, and onDestroy then restores it.
                        tipConfirmed = false;
                        if (tipDialog != null && tipDialog.isShowing()) {
                            tipDialog.dismiss();
                            // Logout and exit type 100 happen only if the dialog was still
                            // showing; the cache is cleared either way.
                            setLoginIn(false);
                            MyApplication.getInstance().setExitType(100);
                        }
                        CacheManager.getInstance().clear();
                    }
                };
                tipDialog.setCanceledOnTouchOutside(false);
                tipDialog.setCancelable(false);
                tipDialog.show();
                LogUtils.logInfo("disconnect dialog show");
            } else {
                LogUtils.logInfo("disconnect dialog enter");
            }
        } else {
            LogUtils.logInfo("disconnect dialog enter");
        }
    }

    /**
     * close socket
     */
    private void closeSocket() {
        try {
            // The socket closed here is the one startThreads published on MyApplication, so
            // blocking reads on it fail afterwards. If close throws an IOException, it is logged
            // and the app-wide reference stays set.
            LoginActivity.setExitFlag(103);
            Socket socket = MyApplication.getInstance().getWifiSocket();
            if (socket != null) {
                socket.close();
            }
            MyApplication.getInstance().setWifiSocket(null);
        } catch (IOException e) {
            LogUtils.logInfo("IOException:" + e.getMessage());
        }
    }

    /**
     * onStartCommand
     *
     * @param intent  intent
     * @param flags   flags
     * @param startId startId
     * @return int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        setMyApp((MyApplication) getApplication());
        // With a connected client, the intent's "TAG" extra picks an action. Without one, a fresh
        // RequestRouter and RequestQueue are built, a connect attempt starts and TAG is ignored.
        if (socketClient != null && socketClient.isConnected()) {

            // 初始化一个对象
            TCPHeadCommand headCommand = new TCPHeadCommand(7, 0);
            // Integer.MIN_VALUE is the default, so a missing TAG reaches default and does nothing.
            int exitFlag = intent.getIntExtra("TAG", Integer.MIN_VALUE);
            switch (exitFlag) {
                case 18:
                    // Tag 18 logs out and stops both workers, so their loops end, before the first
                    // challenge uses the raw socket. The challenge runs on a RequestThread because
                    // network I/O is not allowed on the main thread.
                    setLoginIn(false);
                    stopSendThread();
                    stopReceiveThread();
                    if (socketClient != null && socketClient.getSocket() != null) {
                        FirstChallengeRequestCommand requestCommand = new FirstChallengeRequestCommand();
                        FirstChallengeRequest request = new FirstChallengeRequest(
                            ConnectService.this, socketClient.getSocket(), requestCommand, headCommand, 18);
                        new RequestThread(request).start();
                    }
                    break;
                case 19:
                    if (socketClient != null && socketClient.getSocket() != null) {
                        // Tag 19 sends the second challenge with the AUTH_CODE extra. getWifiName
                        // must return non-null here, because its bytes are taken below.
                        String authCodeSecondChallenge = intent.getStringExtra("AUTH_CODE");
                        String userNameSecondChallenge = MyApplication.getInstance().getWifiName();
                        LogUtils.logInfo("userNameSecondChallenge:" + userNameSecondChallenge);
                        // The command length is 53 plus the length of the encoded user name,
                        // as the command sends it. Example: a 5-byte name gives 58.
                        int lengthSecond =
                            53 + userNameSecondChallenge.getBytes(Charset.defaultCharset()).length;
                        SecondChallengeRequestCommand secondChallengeRequestCommand =
                            new SecondChallengeRequestCommand(lengthSecond, "SecondChallengeRequestCommand",
                                authCodeSecondChallenge);
                        FirstChallengeRequest2 request = new FirstChallengeRequest2(ConnectService.this,
                            socketClient.getSocket(), secondChallengeRequestCommand, headCommand, 19);
                        new RequestThread(request).start();
                    }
                    break;

                // 开始建点
                case 1126:
                    // Tag 1126 drops the current link, which clears the running flag, and starts a
                    // new address lookup and connect.
                    if (socketClient != null && socketClient.isConnected()) {
                        closeConnection(true);
                        scanSubnet();
                    } else {
                        scanSubnet();
                    }
                    break;
                default:
                    break;
            }
        } else {
            requestRouter = new RequestRouter(myApp);
            // SendThread drains this new queue, and BluetoothSender gets it as its listener.
            // Requests still waiting in the previous queue stay behind with that queue.
            requestQueue = new RequestQueue();
            BluetoothSender.getInstance().setListener(requestQueue);
            scanSubnet();
        }

        // The default Service.onStartCommand calls onStart, which may register the receivers and
        // take the wake lock.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Runs on a new thread because it enumerates network interfaces before starting a
     * ConnectThread. The target is the configured host if one is set, otherwise the first host
     * address of the Wi-Fi subnet.
     */
    private void scanSubnet() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                // A "serverHost" setting names the device directly instead of the computed peer.
                String serverHost = DeviceUtil.getServerHost();
                if (!serverHost.isEmpty()) {
                    LogUtils.logInfo("newIp:" + serverHost);
                    new ConnectThread(DeviceUtil.getServerPort(), serverHost).start();
                    return;
                }
                String localIp = getLocalIp(MyApplication.getInstance().getApplicationContext());
                long localIpNumber = AttrRangeService.ipToLong(localIp);
                LogUtils.logInfo("getIP:" + localIp);
                String mask = getSubnetMask();
                LogUtils.logInfo("mask:" + mask);
                long peerIpNumber = (localIpNumber & AttrRangeService.ipToLong(mask)) + 1;
                // Each byte is shifted down and masked with 255, most significant first, to
                // rebuild the dotted text.
                long b1 = (peerIpNumber >> 24 & 255);
                long b2 = (peerIpNumber >> 16 & 255);
                long b3 = (peerIpNumber >> 8 & 255);
                long b4 = (peerIpNumber & 255);
                String newIp = String.valueOf(b1) + "." + String.valueOf(b2) + "." + String.valueOf(b3) + "."
                    + String.valueOf(b4);
                LogUtils.logInfo("newIp:" + newIp);
                int port = DeviceUtil.getServerPort();
                ConnectThread connectThread = new ConnectThread(port, newIp);
                connectThread.start();
            }
        }).start();
    }

    /**
     * 创建服务并以前台通知运行
     */
    @Override
    public void onCreate() {
        super.onCreate();
        setAppContext(this);
        setLastConnectTime(0L);
        // This pending intent opens LoginActivity and is attached only to the pre-O notification.
        PendingIntent pendingIntent =
            PendingIntent.getActivity(this, 0, new Intent(this, LoginActivity.class), 0);
        // Android O and later need a notification channel before a foreground notification can be
        // posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                new NotificationChannel("xxx", "xxx", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Without a NotificationManager the method returns before startForeground, so the
            // service is not put in the foreground.
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(channel);
            startForeground(101,
                new Notification.Builder(this, "xxx").setAutoCancel(true)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true).setPriority(NotificationCompat.PRIORITY_MAX).build());
        } else {
            startForeground(1,
                new NotificationCompat.Builder(this).setContentTitle(getResources().getString(R.string.app_name))
                    .setContentText(getResources().getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.logo)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.logo))
                    .setContentIntent(pendingIntent).build());
        }
    }

    /**
     * Runs one Request's execute on its own thread, which keeps the challenge exchanges started
     * from onStartCommand off the main thread.
     */
    static class RequestThread extends Thread {
        private Request request;

        /**
         * RequestThread
         *
         * @param request request
         */
        public RequestThread(Request request) {
            this.request = request;
        }

        @Override
        public void run() {
            request.execute();
        }
    }

    /**
     * 发送信息线程类
     *
     */
    static class SendThread extends Thread {
        /**
         * Holds the item being sent; command is nulled after a successful write.
         */
        private UploadRequest currentRequest = null;
        private byte[] command = null;

        private void logSend(byte[] command) {
            // 发送信息 Log处理
            if (MyApplication.isFlagE()) {
                // With flag E set, frames whose bytes 7 and 8 are 65 and 2 are logged as their
                // first 14 bytes only. Otherwise trimForSend shortens the frame kinds it lists to
                // 4 bytes.
                byte[] cmds = new FrameTruncator().truncateIfMatch(command, (byte) 65, (byte) 2, 14);
                LogUtils.logTimestamped("wifi s>" + HexConvertUtil.bytesToSpacedHexUpper(cmds));
            } else {
                byte[] cmds = trimForSend(command, (byte) 65, 4);
                LogUtils.logTimestamped("wifi s>" + HexConvertUtil.bytesToSpacedHexUpper(cmds));
            }
        }

        /**
         * stopSending
         */
        public void stopSending() {
            // Clears the running flag that ReceiveThread shares, so both loops end, not only this
            // one.
            running = false;
        }

        @Override
        public void run() {
            LogUtils.logInfo("SendThread runSend+isLoginIn:" + running + ":" + isLoginIn());
            // This loop and ReceiveThread share the one static running flag, so stopping either
            // thread ends both loops; a thread that a later start replaced ends too, though that
            // start set the flag again.
            while (running && sendThread == this) {
                // takeRequest may return null; that pass writes nothing and the loop asks again.
                currentRequest = requestQueue.takeRequest();
                if (currentRequest != null) {
                    command = currentRequest.getPayload();

                    // ModbusTcp adapter
                    if (DeviceUtil.getProtocolType() == 0) {
                        // Protocol type 0 wraps the payload in a Modbus TCP header, and an empty
                        // result is treated as nothing to send.
                        command = TcpFrameConverter.addModbusTcpHeader(command);
                        if (command.length == 0) {
                            command = null;
                        }
                    }

                    // new BT Module adapter
                    boolean isNewBtModule = "v1".equals(MyApplication.getEquipVersion())
                        || "v2".equals(MyApplication.getEquipVersion());

                    // For v1 or v2 equipment with flag E set, a payload whose length is a positive
                    // multiple of 64 gets the DataCodec.crc16 value appended through
                    // writeIntAsShortLE. Example: a 128-byte payload is extended before sending,
                    // while a 100-byte one goes out unchanged.
                    if (isNewBtModule && MyApplication.isFlagE() && (command.length > 0) && (
                        command.length % 64 == 0)) {
                        ByteStream stream = new ByteStream();
                        stream.appendArray(command);
                        stream.writeIntAsShortLE(DataCodec.crc16(command, 0, command.length - 1));
                        LogUtils.logInfo("len = n x 64:" + HexConvertUtil.bytesToSpacedHexUpper(command));
                        command = stream.copyData();
                    }

                    // A write needs the socket from startThreads and a true myApp.canConnect().
                    // Otherwise the command is not written and the next request overwrites it.
                    // Write errors are logged and the loop carries on.
                    if (socket != null) {
                        try {
                            OutputStream out = socket.getOutputStream();
                            LogUtils.logInfo("SendThread myApp.isCanSend():" + myApp.canConnect());
                            if ((command != null) && myApp.canConnect()) {

                                // 发送信息 Log处理
                                logSend(command);
                                out.write(command);
                                out.flush();
                                command = null;
                            }
                        } catch (Exception e) {
                            LogUtils.logInfo("send thread :" + e.getMessage());
                        }
                    } else if ((command != null) && (command.length != 0)) {
                        LogUtils.logInfo("socket == null command.length=" + command.length);
                    }
                }
            }
        }

        /**
         * 发送信息 Log处理
         *
         * @param bytes bytes
         * @param header header
         * @param headLen headLen
         * @return byte[]
         */
        public byte[] trimForSend(byte[] bytes, byte header, int headLen) {

            // 发送信息 Log处理
            byte[] cmds;
            // Frames shorter than headLen are logged whole. The caller passes 4, which keeps the
            // checks on indexes 1 and 2 in range.
            if (bytes.length < headLen) {
                return bytes;
            } else if (bytes[1] == header) {
                // Under the given header, only byte 2 values 11, 36, 37 and 38 shrink the frame to
                // headLen bytes. Example: with headLen 4, a 20-byte frame whose bytes 1 and 2 are
                // 65 and 36 logs as 4 bytes; with byte 2 equal to 3 it logs all 20.
                if ((bytes[2] == 11) || (bytes[2] == 36) || (bytes[2] == 37) || (bytes[2] == 38)) {
                    cmds = new byte[headLen];
                    System.arraycopy(bytes, 0, cmds, 0, headLen);
                    return cmds;
                } else {
                    return bytes;
                }
            } else if ((bytes[1] == -84) && (bytes[2] == 'r')) {
                cmds = new byte[headLen];
                System.arraycopy(bytes, 0, cmds, 0, headLen);
                return cmds;
            } else {
                return bytes;
            }
        }
    }

    /**
     * 接收信息线程类
     *
     */
    @SuppressLint("NewApi") static class ReceiveThread extends Thread {
        /**
         * stopReceiving
         */
        public void stopReceiving() {
            // Like stopSending, this clears the shared flag and so ends both loops.
            running = false;
        }

        @Override
        public void run() {
            // The loop ends when the socket field is null, the work mode is no longer "2",
            // running is cleared, or a later start replaced this thread. Read errors are logged
            // and the loop carries on.
            while ((socket != null) && "2".equals(DeviceUtil.getSelectedDeviceId()) && running
                && receiveThread == this) {
                try {
                    // Protocol type 1 polls the stream with readBluetoothStream; every other type
                    // reads whole length-prefixed frames with readFrame.
                    if (1 == DeviceUtil.getProtocolType()) {
                        readBluetoothStream(socket.getInputStream());
                    } else {
                        InputStream inputStream = socket.getInputStream();
                        if (inputStream != null) {
                            byte[] temp;
                            temp = readFrame(inputStream);
                            logReceived(temp);
                            // Only a non-empty frame counts as activity. A read timeout yields an
                            // empty array, which is still logged and passed on below.
                            if ((temp != null) && (temp.length > 0)) {
                                setLastActiveTime(System.currentTimeMillis());
                            }

                            // ModbusTcp adapter
                            if (MyApplication.getLoginMode() != 0) {
                                temp = TcpFrameConverter.stripModbusHeader(temp);
                            }
                            requestRouter.route(temp);
                        }
                    }
                } catch (Exception e) {
                    // Any failure, including a closed socket, is logged with its stack trace, and
                    // the loop tries again while its conditions hold.
                    LogUtils.logInfo("WifiThread read Exception :" + e.getMessage());
                    StringWriter errors = new StringWriter();
                    e.printStackTrace(new PrintWriter(errors));
                    LogUtils.logInfo("WifiThread read Exception ---2" + errors.toString());
                }
            }
            LogUtils.logInfo("test  finished");
        }
    }

    /**
     * 接收设备的应答
     *
     * @param is is
     */
    private static void readBluetoothStream(InputStream is) {
        // Reads only the bytes available() reports, so it does not block. When none are there it
        // returns at once, and the receive loop polls again. Bytes that are read reset the timeout
        // count to 0 and go to the router as one buffer.
        if (is != null) {
            try {
                int available = is.available();
                if (available != 0) {
                    byte[] temp = new byte[available];
                    // A negative read count is only logged; the buffer still goes on at its full
                    // size.
                    if (is.read(temp) < 0) {
                        LogUtils.reportSuccess("BlutoothService temInt < 0");
                    }

                    if (temp.length > 0) {
                        HexConvertUtil.bytesToSpacedHexUpper(temp);
                        setLastActiveTime(System.currentTimeMillis());
                        MyApplication.setTimeoutCount(0);
                        logReceived(temp);
                        setLastActiveTime(System.currentTimeMillis());
                        requestRouter.route(temp);
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("BluetoothThread read Exception :" + e.getMessage());
            }
        }
    }

    /**
     * With flag E set, frames whose bytes 7 and 8 are 65 and 6 are logged as their first 13 bytes.
     * Otherwise the whole buffer is logged.
     */
    private static void logReceived(byte[] buf) {
        byte[] recvBuf;
        if (MyApplication.isFlagE()) {
            FrameTruncator truncator = new FrameTruncator();
            recvBuf = truncator.truncateIfMatch(buf, (byte) 65, (byte) 6, 13);
            LogUtils.logTimestamped("wifi r<" + HexConvertUtil.bytesToSpacedHexUpper(recvBuf));
        } else {
            LogUtils.logTimestamped("wifi r<" + HexConvertUtil.bytesToSpacedHexUpper(buf));
        }
    }

    /**
     * Cuts a frame to headLen bytes for logging when bytes 7 and 8 match the two given values.
     * Callers pass headLen 13 or 14, so the length check keeps indexes 7 and 8 in range. Example:
     * a 40-byte match logs as 13 or 14 bytes, and a 10-byte frame is logged whole.
     */
    static class FrameTruncator {
        public byte[] truncateIfMatch(byte[] bytes, byte header, byte header2, int headLen) {
            if (bytes.length < headLen) {
                return bytes;
            } else if ((bytes[7] == header) && (bytes[8] == header2)) {
                byte[] cmds = new byte[headLen];
                System.arraycopy(bytes, 0, cmds, 0, headLen);
                return cmds;
            } else {
                return bytes;
            }
        }
    }

    /**
     * 接收信息读取类
     *
     * @param stream stream
     * @return byte[]
     */
    public static byte[] readFrame(InputStream stream) {
        // Holds the Request.class lock, so these frame reads never overlap with other code that
        // locks the same class.
        synchronized (Request.class) {
            byte[] headBuffer;
            byte[] data = new byte[0];
            try {
                // A frame is a 6-byte header whose bytes 4 and 5 give, big-endian, the number of
                // bytes that follow.
                headBuffer = new byte[6];
                // At end of stream an empty array is returned and the worker loops stop.
                if (readFully(stream, headBuffer, 0, 6) == -1) {
                    running = false;
                    return new byte[0];
                }

                // The length is read as a signed short. Example: bytes 0x00 0x0A give len 10 and a
                // 16-byte frame, while 0xFF 0xF0 give len -16 and a sum of -10.
                short len = (short) ((headBuffer[4] << 8) | (headBuffer[5] & 0xff));
                int sum = 6 + len;
                // A negative total drops that header, logs it and reads the next header by
                // recursion.
                if (sum < 0) {
                    LogUtils.logInfo("ConnectService" + ByteUtils.toHexString(headBuffer));
                    LogUtils.logInfo("ConnectServicesum < 0, len = " + len);
                    return readFrame(stream);
                }

                data = new byte[sum];
                System.arraycopy(headBuffer, 0, data, 0, 6);
                // readFully keeps reading until len bytes are in place, since a single read may
                // return fewer.
                if (readFully(stream, data, 6, len) == -1) {
                    running = false;
                    return new byte[0];
                }
            } catch (SocketTimeoutException e) {
                LogUtils.logInfo("SocketTimeoutException skip2:" + e);
                return new byte[0];
            } catch (IOException e) {
                // Other I/O errors are logged and data is returned as it stands: empty if the
                // header read failed, otherwise full size with any unread part left at zero.
                LogUtils.logInfo("ConnectServicereadFromDis error:::" + e);
            }

            return data;
        }
    }

    /**
     * Returns length, or -1 as soon as the stream reports end-of-stream, with any bytes already
     * read left in buffer. A length of 0 returns 0 without reading.
     */
    private static int readFully(InputStream stream, byte[] buffer, int offset, int length) throws IOException {
        int total = 0;
        while (total < length) {
            int count = stream.read(buffer, offset + total, length - total);
            if (count == -1) {
                return -1;
            }
            total += count;
        }
        return total;
    }

    /**
     * 设置最后活动时间
     *
     * @param lastActiveTime lastActiveTime
     */
    public static void setLastActiveTime(long lastActiveTime) {
        ConnectService.lastActiveTime = lastActiveTime;
    }

    /**
     * 设置是否准备接收和发送命令
     *
     * @param isReady isReady
     */
    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
    }

    /**
     * 获取是否已登录
     *
     * @return boolean
     */
    public static boolean isLoginIn() {
        return loginIn;
    }

    /**
     * 设置是否已登录
     *
     * @param isReady isReady
     */
    public static void setLoginIn(boolean isReady) {
        loginIn = isReady;
    }

    /**
     * 获取读写线程是否运行
     *
     * @return boolean
     */
    public static boolean isRunning() {
        return running;
    }

    /**
     * 设置读写线程是否运行，false时两个线程的循环结束
     *
     * @param isRunning isRunning
     */
    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }

    /**
     * 获取是否允许重连
     *
     * @return boolean
     */
    public static boolean isReconnectAllowed() {
        return reconnectAllowed;
    }

    /**
     * 设置是否允许重连
     *
     * @param isAllowed isAllowed
     */
    public static void setReconnectAllowed(boolean isAllowed) {
        reconnectAllowed = isAllowed;
    }

    /**
     * 服务连接类
     *
     */
    class ConnectThread extends Thread {
        /**
         * An inner class, not a static one, because it calls the instance method connectSocket and
         * clears connectPending.
         */
        private int port;
        private String ip;

        /**
         * ConnectThread
         *
         * @param port port
         * @param ip ip
         */
        public ConnectThread(int port, String ip) {
            this.port = port;
            this.ip = ip;
            LogUtils.logInfo(" port == " + port + ",ip == " + ip);
        }

        @Override
        public void run() {
            try {
                // An already connected client is left alone, so a repeated start does not drop a
                // working link.
                if (socketClient != null && socketClient.isConnected()) {
                    LogUtils.logInfo("ConnectService已连接!");
                } else {
                    boolean connection = connectSocket(port, ip);
                    if (connection) {
                        LogUtils.logInfo("ConnectService成功连接!:" + connection);
                        connectPending = false;
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo("ConnectService错误" + e.getMessage());
            }
        }
    }

    /**
     * 尝试连接上远程端
     *
     * @param port 端口号
     * @param ip IP地址
     * @return true 连接成功；false 连接失败
     */
    public synchronized boolean connectSocket(int port, String ip) {
        // Synchronized on the service, so concurrent ConnectThreads build clients one at a time.
        // Any existing client is disconnected first, which also clears the running flag.
        try {
            if (socketClient != null) {
                closeConnection(true);
            }

            // 创建SocketClient对象并且设置参数
            socketClient = new SocketClient();
            socketClient.getAddress().setHostName(ip);
            socketClient.getAddress().setPort(String.valueOf(port));
            socketClient.getAddress().setTimeout(10000);
            socketClient.setHostName("UTF-8");
            socketClient.getSocketOptions().setKeepAlive(Boolean.TRUE);
            socketClient.getSocketOptions().setConnectTimeout(3000L);
            socketClient.getSocketOptions().setReadTimeout(2000L);
            socketClient.addListener(new SocketListener() {

                /**
                 * 连接上远程端时的回调
                 *
                 * @param client client
                 */
                @Override
                public void onConnected(SocketClient client) {
                    LogUtils.logInfo("连接上远程端时的回调");

                    // On connect, a broadcast with action "1126" and REQ_TYPE 1 goes out, limited
                    // to receivers that hold the permission.
                    Intent mIntent = new Intent("1126");
                    mIntent.putExtra("REQ_TYPE", 1);
                    appContext.sendBroadcast(mIntent, "com.pinnet.solar.permission.BROADCASTLIVE");
                }

                /**
                 * 与远程端断开时的回调
                 *
                 * @param client client
                 */
                @Override
                public void onDisconnected(SocketClient client) {
                    LogUtils.logInfo("连接上远程端时的回调2");
                    // A disconnect reported by the client shows the interruption dialog, under the
                    // same conditions as a Wi-Fi loss.
                    showDisconnectDialog();
                }
            });
            socketClient.connect();
            Socket socket = socketClient.getSocket();
            // Bounds each blocking read on this socket to 2000 ms.
            socket.setSoTimeout(2000);
            destroyed = Boolean.FALSE;
            return Boolean.TRUE;
        } catch (Exception e) {
            // Any failure hides the progress indicator, clears the cache and returns false.
            // connectSocket never starts the worker threads; startThreads does that from the
            // connected client.
            LogUtils.logInfo("ConnectServicesocket error" + e);
            LogUtils.logInfo(
                "ConnectService与端口号为：" + port + "    IP地址为：" + ip + "   的服务器连接失败!");
            ProgressUtil.hideProgress();
            CacheManager.getInstance().clear();
            return false;
        }
    }

    /**
     * sync is passed straight to SocketClient.disconnect. Clearing running ends both loops, but if
     * disconnect throws, the flag is left as it was.
     */
    private final void closeConnection(boolean sync) {
        try {
            if (socketClient != null) {
                socketClient.disconnect(sync);
            }
            running = false;
            LogUtils.logInfo("ConnectServicesocket连接关闭");
        } catch (Exception e) {
            LogUtils.logInfo("ConnectServicecloseCon:" + e.getMessage());
        }
    }

    /**
     * Clears the shared flag, interrupts the thread in case it is waiting, and nulls the field.
     * The loop's sendThread == this check then fails even after running is set again.
     */
    private static void stopSendThread() {
        if (sendThread != null) {
            sendThread.stopSending();
            sendThread.interrupt();
            sendThread = null;
        }
    }

    private static void stopReceiveThread() {
        if (receiveThread != null) {
            receiveThread.stopReceiving();
            receiveThread.interrupt();
            receiveThread = null;
        }
    }

    /**
     * 开始socket读写工作线程
     */
    public static void startThreads() {
        // Must run after connectSocket has succeeded, since it reads socketClient's socket.
        // TCP_NODELAY sends small command frames without waiting to combine them.
        socket = socketClient.getSocket();

        try {
            socket.setTcpNoDelay(true);
        } catch (SocketException e) {
            LogUtils.logInfo("SocketException:" + e.getMessage());
        }
        // Published on MyApplication so that closeSocket can close it later.
        MyApplication.getInstance().setWifiSocket(socket);

        // 结束线程
        stopSendThread();
        stopReceiveThread();

        // Both loops run while the shared flag is set, so it is set again before either starts.
        running = true;

        // 开启接收线程
        receiveThread = new ReceiveThread();
        receiveThread.setPriority(Thread.MAX_PRIORITY);
        receiveThread.start();

        // 开启发送线程
        sendThread = new SendThread();
        sendThread.setPriority(Thread.MAX_PRIORITY);
        sendThread.start();

        // Marks the link ready and starts the activity clock from now.
        setReady(true);
        setLastActiveTime(System.currentTimeMillis());
    }

    /**
     * 服务销毁时
     */
    @Override
    public void onDestroy() {
        Log.i(ConnectService.class.getSimpleName(), "自动建点Service停止");

        destroyed = true;
        int flagConnect;
        // tipConfirmed is false only after the disconnect dialog was confirmed. That case reports
        // exit type 500 and restores the flag; any other case reports 102.
        if (!tipConfirmed) {
            flagConnect = 500;
            tipConfirmed = true;
        } else {
            flagConnect = 102;
        }

        // Teardown order: close the client, stop both workers, log out, remove the receivers, then
        // release the wake lock.
        setLastConnectTime(0L);
        closeConnection(true);

        // 结束读取线程
        stopReceiveThread();
        stopSendThread();

        setLoginIn(false);

        // 解除广播
        unregisterReceivers();

        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }

        // The exit type is recorded only when the user did not exit on purpose.
        if (!MyApplication.getInstance().userExited) {
            MyApplication.getInstance().setExitType(flagConnect);
            MyApplication.getInstance().userExited = false;
        }
        super.onDestroy();
    }

    /**
     * 获取网络地址
     *
     * @param context context
     * @return String
     */
    public static String getLocalIp(Context context) {
        // Returns the first non-loopback IPv4 address across all interfaces, in enumeration order,
        // or null when there is none or enumeration fails.
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface nif = interfaces.nextElement();
                Enumeration<InetAddress> inetAddresses = nif.getInetAddresses();
                while (inetAddresses.hasMoreElements()) {
                    InetAddress ip = inetAddresses.nextElement();
                    if (!ip.isLoopbackAddress() && (ip instanceof Inet4Address)) {
                        return ip.getHostAddress().toString();
                    }
                }
            }
        } catch (SocketException ex) {
            LogUtils.logInfo("getIP SocketException exception:" + ex.getMessage());
        }
        return null;
    }

    /**
     * 获取掩码地址
     *
     * @return String
     */
    public static String getSubnetMask() {
        // Stays "" when no address qualifies or enumeration throws.
        String mask = "";
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                List<InterfaceAddress> interfaceAddresses = networkInterface.getInterfaceAddresses();
                for (InterfaceAddress interfaceAddress : interfaceAddresses) {
                    InetAddress address = interfaceAddress.getAddress();
                    if (!address.isLoopbackAddress()) {
                        String hostAddress = address.getHostAddress();
                        LogUtils.logInfo("address        =   " + hostAddress);

                        // IPV4
                        boolean isIPV4 = hostAddress.indexOf(":") > 0;
                        if (!isIPV4) {
                            mask = prefixToMask(interfaceAddress.getNetworkPrefixLength());
                            interfaceAddress.getBroadcast().getHostAddress();
                            return mask;
                        }
                    } else {
                        interfaceAddress.getAddress().getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.logInfo("getSubnetMask Exception ");
        }
        return mask;
    }

    /**
     * 根据子网掩码的位数转为子网掩码
     *
     * @param prefixLength prefixLength
     * @return String
     */
    public static String prefixToMask(int prefixLength) {
        int mask = 0xffffffff << (32 - prefixLength);
        int value = mask;

        // 存放四段
        int[] part = new int[4];

        for (int i = 0; i < part.length; i++) {
            // Byte i, counted from the low end, lands in part[3 - i], so part[0] holds the top
            // byte.
            part[part.length - 1 - i] = (value >> (i * 8)) & 255;
        }

        String res = "" + part[0];

        for (int i = 1; i < part.length; i++) {
            res += "." + part[i];
        }

        return res;
    }

    /**
     * unRegisterLocalBroadcastReceiver
     */
    private void unregisterReceivers() {
        LogUtils.logInfo("unRegisterLocalBroadcastReceiver");
        // Both receivers are removed under one check on localBroadcastManager, which onStart sets
        // when it registers them.
        if (localBroadcastManager != null && connectionReceiver != null) {
            localBroadcastManager.unregisterReceiver(connectionReceiver);
            unregisterReceiver(connectionReceiver);
        }
    }

    /**
     * Binding is not supported and returns null; the service is driven only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
