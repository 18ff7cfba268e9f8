/*
 * Runs a Bluetooth connection attempt on its own thread and reports the outcome through
 * ConnectResultListener.onConnectResult as 0, 1 or 2. run() shows a loading dialog, then runs up
 * to nine passes. Each pass rebuilds the device and a BluetoothConnector from
 * app.getLoginPassword() and picks one of three socket-creation calls by how often each was
 * already tried. A 60 s timeout posted before each blocking connect() can zero the retry count and
 * close the socket to end the loop. The dialog, the request and cancel flags, the per-method
 * counters and timeOut are static, so other instances and UI code share them, and UI-thread tasks
 * also write connectRequested.
 */
package com.huawei.pv.inverterapp.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import java.io.IOException;

public class ConnectThread extends Thread {
    /**
     * Shared by all instances; whether it is showing decides which result code success and failure
     * report.
     */
    private static LoadingDialog4 loadingDialog;

    /**
     * Reset to false at the start of run(); onConnectFail reports 2 only when this is true and the
     * request-and-dialog test fails.
     */
    private static boolean cancelConnecting = false;

    /**
     * Attempts made with connection method 1
     */
    private static int method1Attempts = 0;

    /**
     * Attempts made with connection method 2
     */
    private static int method2Attempts = 0;

    /**
     * Attempts made with connection method 3
     */
    private static int method3Attempts = 0;

    /**
     * 0 while the connect timeout may still fire, 1 once it has fired or the attempt is finished
     */
    private static int timeOut;

    /**
     * When false, shouldRetry stops the loop, chooseConnectMethod returns -1 and createSocket
     * makes no socket.
     */
    private static boolean connectRequested;

    private MyApplication app;

    /**
     * Nine passes match three creation methods tried three times each, as traced at
     * chooseConnectMethod. Volatile because the timeout handler zeroes it from another thread.
     */
    private volatile int retryCount = 9;

    private BluetoothConnector.ConnectResultListener callback;

    /**
     * Volatile because the timeout handler closes it from a different thread than the worker that
     * creates it.
     */
    private volatile BluetoothSocket socket = null;

    /**
     * Filled from app.getLoginPassword() in prepareConnection and written back to app only on a
     * reported success.
     */
    private String deviceAddress = "";

    private BluetoothDevice device = null;

    private BluetoothConnector socketHelper = null;

    /**
     * True only while an attempt is running; the timeout aborts the attempt only while this is still
     * true.
     */
    private volatile boolean connectTimedOut = true;

    private BluetoothAdapter adapter = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object, not
     * to this worker, so timeout messages are handled there while the worker blocks in connect().
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    LogUtils.logInfo(
                        "######### mHandler CONNECT_TIME_OUT isConnectTimeout = " + connectTimedOut + " ,getTimeOut()= " + getTimeOut());
                    if (connectTimedOut) {
                        LogUtils.logInfo("call connFail 1");
                        // Ends the retry loop and unblocks connect(); the worker reports the result.
                        resetRetryCount();
                        // Reads the field once so the null check and close() act on the same
                        // socket even if the worker replaces it meanwhile.
                        BluetoothSocket pending = socket;
                        if (pending != null) {
                            try {
                                pending.close();
                            } catch (IOException e) {
                                LogUtils.logInfo("close socket Exception:" + e.getMessage());
                            }
                        }
                    }
                    break;
                default:
            }
        }
    };

    /**
     * Posted 60 s ahead of every connect() call, so several copies can be pending; the shared
     * timeOut flag lets only the first one send the message.
     */
    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (connectTimedOut && getTimeOut() == 0) {
                LogUtils.logInfo("444 isConnectTimeout = true");
                timeoutHandler.sendEmptyMessage(1);
                // prevent the timeout from firing again
                setTimeOut(1);
            }
        }
    };

    /**
     * Rearms the shared timeout flag; the Handler field is also built during construction, so the
     * constructing thread must have a Looper.
     */
    public ConnectThread(MyApplication app, BluetoothConnector.ConnectResultListener callback) {
        this.app = app;
        this.callback = callback;
        setTimeOut(0);
    }

    public static LoadingDialog4 getLoadingDialog() {
        return loadingDialog;
    }

    public static void setLoadingDialog(LoadingDialog4 loadingDialog) {
        ConnectThread.loadingDialog = loadingDialog;
    }

    public static boolean isCancelConnecting() {
        return cancelConnecting;
    }

    public static void setCancelConnecting(boolean cancelConnecting) {
        ConnectThread.cancelConnecting = cancelConnecting;
    }

    public static int getTimeOut() {
        return timeOut;
    }

    public static void setTimeOut(int timeOut) {
        ConnectThread.timeOut = timeOut;
    }

    public static void setMethod1Attempts(int method1Attempts) {
        ConnectThread.method1Attempts = method1Attempts;
    }

    public static void setMethod2Attempts(int method2Attempts) {
        ConnectThread.method2Attempts = method2Attempts;
    }

    public static void setMethod3Attempts(int method3Attempts) {
        ConnectThread.method3Attempts = method3Attempts;
    }

    public static void setConnectRequested(boolean connectRequested) {
        ConnectThread.connectRequested = connectRequested;
    }

    /**
     * connectRequested takes isRequest at once, and the UI changes happen only while the dialog
     * shows; in that case the dismiss posted to the UI thread later sets connectRequested to false
     * whatever isRequest was.
     */
    public static void cancelConnect(boolean isRequest) {
        LogUtils.logInfo("setFlagOnClick isCancelConnecting= " + isCancelConnecting());
        connectRequested = isRequest;
        try {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                LogUtils.logInfo("1111 cancel connect");
                dismissLoadingDialog();
                ProgressUtil.showProgress(
                    InverterConfig.getCurrentActivity().getResources().getString(R.string.cancle_connect), false);
                Intent intent = new Intent();
                intent.setAction("com.huawei.action.cancel.paired");
                LocalBroadcastManager.getInstance(InverterConfig.getCurrentActivity()).sendBroadcast(intent);
            }
        } catch (Exception e) {
            LogUtils.logInfo("->" + e.getMessage());
        }
    }

    /**
     * Disappear dialog box
     */
    public static void dismissLoadingDialog() {
        // With no current activity nothing is posted, so connectRequested is not cleared either.
        if (InverterConfig.getCurrentActivity() != null) {
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Runs even when no dialog was showing, so every worker call that dismisses
                    // also ends the request once the UI thread runs this.
                    connectRequested = false;
                }
            });
        }
    }

    /**
     * Makes shouldRetry false and makes handleConnectError rethrow on the pass that is running.
     */
    public void resetRetryCount() {
        retryCount = 0;
    }

    /**
     * Thread run
     */
    @Override
    public void run() {
        // The looper is quit safely before loop() at the end, so loop() handles messages already
        // due and then returns, letting the thread end after the result is reported.
        Looper.prepare();
        try {
            // Clears state left by any earlier run. ShowLoadingTask sets connectRequested to true
            // again later, on the UI thread.
            setConnectRequested(true);
            setMethod1Attempts(0);
            setMethod2Attempts(0);
            setMethod3Attempts(0);
            socket = null;
            // showLoading calls the current activity without a null check; if there is none, the
            // exception is caught below and reported through onConnectFail.
            showLoading();
            deviceAddress = "";
            connectTimedOut = true;
            setCancelConnecting(false);
            LogUtils.logInfo("222 isConnectTimeout = true");
            while (shouldRetry()) {
                device = null;
                socketHelper = null;
                adapter = null;
                // Decrementing before the pass means the ninth pass runs with 0, so its error is
                // rethrown in handleConnectError and its socket dropped.
                retryCount--;
                attemptConnect();
            }
            finishConnection();
        } catch (Exception e) {
            LogUtils.logInfo("Bluetooth connFail: " + e.getMessage());
            onConnectFail();
        }
        Looper.myLooper().quitSafely();
        Looper.loop();
    }

    /**
     * One pass: close the previous socket, create a new one, connect. A successful connect zeroes
     * retryCount to leave the loop. On failure it waits 200 ms. On the last pass the error escapes
     * handleConnectError and the socket is closed and dropped, so the run ends in failure.
     */
    private void attemptConnect() {
        try {
            prepareConnection();
            createSocket();
            // If the request was cancelled or no socket was made, the pass ends without an
            // exception and the loop goes on with socket still null.
            if (connectRequested && socket != null) {
                connectSocket();
                retryCount = 0;
            }
        } catch (Exception e) {
            LogUtils.logInfo("toConnection Exception:" + e.getMessage());
            try {
                // A failing pass sleeps these 200 ms plus 1.5 s in prepareConnection, so nine
                // passes that each throw sleep at least 9 × 1.7 s = 15.3 s.
                Thread.sleep(200);
            } catch (InterruptedException e1) {
                LogUtils.logInfo("Interrupted Exception:" + e1.getMessage());
            }
            try {
                handleConnectError(e);
            } catch (Exception e1) {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e2) {
                    LogUtils.logInfo("close socket Exception:" + e2.getMessage());
                }
                socket = null;
                LogUtils.logInfo("dealException Exception:" + e1.getMessage());
            }
        }
    }

    /**
     * retryCount is 0 either on the last pass or after the timeout reset it, and both cases
     * rethrow so attemptConnect closes the socket. Otherwise the socket is closed here so the next
     * pass starts fresh. Either way socket ends up null.
     */
    private void handleConnectError(Exception e) throws Exception {
        LogUtils.logInfo("connectThread:" + e.getMessage() + retryCount);
        if (retryCount == 0) {
            throw e;
        }
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (Exception e1) {
            LogUtils.logInfo("close socket Exception:" + e1.getMessage());
        }
        socket = null;
    }

    /**
     * If connect() is still blocked after 60 s, the handler zeroes retryCount and closes the
     * socket, connect() throws, handleConnectError rethrows, the loop ends and finishConnection
     * reports failure.
     */
    private void connectSocket() throws IOException {
        LogUtils.logInfo("socket.connect()");
        if (timeoutHandler != null) {
            //CHECKSTYLE IGNORE LINE: MagicNumberCheck
            timeoutHandler.postDelayed(timeoutTask, 60000);
        }
        socket.connect();
    }

    /**
     * Assigns socket through one of three BluetoothConnector calls and counts that method's
     * attempt; attemptConnect tests socket rather than this result. A creation exception leaves
     * the counter unchanged, so the same method is chosen on the next pass.
     */
    private boolean createSocket() {
        if (!connectRequested) {
            return false;
        }
        int method = chooseConnectMethod();
        try {
            //Three bluetooth connection schemes
            if (method == 0) {
                socket = socketHelper.createSocket();
                LogUtils.reportSuccess(
                    "Bluetooth connect method1:  createRfcommSocketToServiceRecord (1)" + socket);
                LogUtils.logInfo(
                    "Bluetooth connect method1:  createRfcommSocketToServiceRecord (1)" + socket);
                setMethod1Attempts(method1Attempts + 1);
                return true;
            } else if (method == 1) {
                socket = socketHelper.createSocketOnChannel(1);
                LogUtils.reportSuccess("Bluetooth connect method2:  createRfcommSocket (2)" + socket);
                LogUtils.logInfo("Bluetooth connect method2:  createRfcommSocket (2)" + socket);
                setMethod2Attempts(method2Attempts + 1);
                return true;
            } else if (method == 2) {
                socket = socketHelper.createInsecureSocketOnChannel(1);
                LogUtils.reportSuccess(
                    "Bluetooth connect method3:  createInsecureRfcommSocket (3)" + socket);
                LogUtils.logInfo("Bluetooth connect method3:  createInsecureRfcommSocket (3)" + socket);
                setMethod3Attempts(method3Attempts + 1);
                return true;
            } else {
                return false;
            }
        } catch (IOException e) {
            LogUtils.logInfo("getConn:" + e.toString());
            return false;
        } catch (NoSuchMethodException e) {
            LogUtils.logInfo("getConn1:" + e.toString());
            return false;
        }
    }

    /**
     * With no default adapter, device stays null and is passed to the connector as is. An invalid
     * address makes getRemoteDevice throw, and attemptConnect counts that as a failed pass.
     */
    private void prepareConnection() {
        try {
            if (socket != null) {
                socket.close();
            }
            Thread.sleep(1500);
        } catch (Exception e) {
            LogUtils.logInfo("ConnectThread fail: " + e.getMessage());
        }

        socket = null;
        deviceAddress = app.getLoginPassword();
        adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            device = adapter.getRemoteDevice(deviceAddress);
        }
        socketHelper = new BluetoothConnector();
        socketHelper.setDevice(device);
    }

    private boolean shouldRetry() {
        return retryCount > 0 && connectRequested;
    }

    /**
     * With counters 0/0/0, method 0 is chosen for three passes, at counts 0, 1 and 2. At 3/0/0
     * method 1 is chosen for three passes, at 3/3/0 method 2 for three more, and at 3/3/3 the
     * result is -1.
     */
    private int chooseConnectMethod() {
        if (connectRequested) {
            if (method1Attempts <= 2 && method2Attempts == 0 && method3Attempts == 0) {
                return 0;
            }
            if (method2Attempts <= 2 && method1Attempts >= 2 && method3Attempts == 0) {
                return 1;
            }
            if (method3Attempts <= 2 && method1Attempts >= 2 && method2Attempts >= 2) {
                return 2;
            }
        }
        return -1;
    }

    /**
     * Clearing connectTimedOut and setting timeOut to 1 stops a pending timeout from closing a
     * socket that is about to be reported.
     */
    private void finishConnection() {
        connectTimedOut = false;
        setTimeOut(1);
        LogUtils.logInfo("111 isConnectTimeout = false");
        if (socket != null) {
            onConnectSuccess();
        } else {
            LogUtils.logInfo("call connFail 2");
            onConnectFail();
        }
    }

    /**
     * Hands the socket to MyApplication and writes the address back only while the request is on
     * and the dialog shows, reporting 1. Otherwise the fresh socket is closed through
     * releaseResources and 2 is reported.
     */
    private void onConnectSuccess() {
        connectTimedOut = false;
        //Disappear the progress bar
        ProgressUtil.hideProgress();
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        if (connectRequested && loadingDialog != null && loadingDialog.isShowing()) {
            LogUtils.logInfo("connectSuccess 2");
            MyApplication.setBluetoothSocket(socket);
            app.setLoginPassword(deviceAddress);
            dismissLoadingDialog();
            callback.onConnectResult(1);
        } else {
            LogUtils.logInfo("connectSuccess 1");
            releaseResources();
            callback.onConnectResult(2);
        }
    }

    /**
     * Called on this thread when the run ends without a connection, and by
     * BluetoothConnector.disconnect. Reports 0 when the request is on and the dialog is showing, or
     * when no cancel was flagged. Reports 2 only after a cancel.
     */
    public void onConnectFail() {
        connectTimedOut = false;
        ProgressUtil.hideProgress();
        LogUtils.logInfo("connFail() !flag = " + !connectRequested + " ,isCancelConnecting= "
            + isCancelConnecting());
        if (loadingDialog != null) {
            LogUtils.logInfo("connFail() !load.isShowing= " + !loadingDialog.isShowing());
        } else {
            LogUtils.logInfo("connFail() load == null");
        }
        if (timeoutHandler != null) {
            timeoutHandler.removeMessages(1);
            timeoutHandler.removeCallbacks(timeoutTask);
        }
        releaseResources();
        // For example, a run ended by the timeout with the request on and the dialog showing
        // reports 0, and so does any failure while cancelConnecting is false. With
        // connectRequested off and cancelConnecting true, the result is 2.
        if ((connectRequested && loadingDialog != null && loadingDialog.isShowing()) || !isCancelConnecting()) {
            LogUtils.logInfo("connFail 2");
            dismissLoadingDialog();
            callback.onConnectResult(0);
        } else {
            LogUtils.logInfo("connFail 1");
            callback.onConnectResult(2);
        }
    }

    /**
     * Release Resource
     */
    public void releaseResources() {
        try {
            if (socket != null) {
                socket.close();
            }
            socketHelper.setDevice(null);
            device = null;
            socketHelper = null;
            adapter = null;
            socket = null;
        } catch (Exception e) {
            LogUtils.logInfo("ConnectThread connection Release:" + e.getMessage());
        }
        MyApplication.setBluetoothSocket((BluetoothSocket) null);
        app.setLoginPassword(null);
        dismissLoadingDialog();
        LogUtils.logInfo("eleaseResource()...");
    }

    /**
     * Show Dialog
     */
    private void showLoading() {
        InverterConfig.getCurrentActivity().runOnUiThread(new ShowLoadingTask());
    }

    /**
     * Builds a dialog that neither the back key nor an outside touch can close, and only when none
     * is showing and an activity exists; it sets connectRequested to true again on the UI thread.
     */
    private static class ShowLoadingTask implements Runnable {
        @Override
        public void run() {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                if (InverterConfig.getCurrentActivity() != null) {
                    loadingDialog = new LoadingDialog4(InverterConfig.getCurrentActivity(), true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setCancelable(false);
                    connectRequested = true;
                    loadingDialog.show();
                    loadingDialog.setMessage(
                        InverterConfig.getCurrentActivity().getResources().getString(R.string.devices_connecting));
                    loadingDialog.setSubMessage(
                        InverterConfig.getCurrentActivity().getResources().getString(R.string.connecting_tip));
                }
            }
        }
    }
}
