package com.huawei.pv.inverterapp.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.huawei.pv.inverterapp.ui.LoginActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/****
 * Default uncaught exception handler that logs the crash and restarts the app at the login screen.
 *
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /***
     * default handler
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    /***
     * context
     */
    private Context context;

    /***
     * It defines how to create singleton pattern
     */
    private static CrashHandler instance = new CrashHandler();

    /***
     * getInstance() is to create single object for getInstance()
     * @return instance
     */
    public static CrashHandler getInstance() {
        return instance;
    }

    /***
     * @param thr is to get exception
     * @param ex  is to display exception
     */
    @Override
    public void uncaughtException(Thread thr, Throwable ex) {
        // handleException returns false only for a null throwable. Every other crash, or any crash
        // when no previous handler was saved, takes the restart branch.
        if (!ExceptionLogger.handleException(context, ex) && defaultHandler != null) {
            StackTraceElement trace[] = ex.getStackTrace();
            LogUtils.logInfo("File=" + trace[0].getFileName());
            LogUtils.logInfo("Line=" + trace[0].getLineNumber());
            LogUtils.logInfo("Method=" + trace[0].getMethodName());
            LogUtils.logInfo("Message = " + ex.getMessage());
            LogUtils.logInfo("StackTraceElement = " + ex.getMessage());
            LogUtils.logInfo("method name --> uncaughtException :" + ex.getMessage());
            defaultHandler.uncaughtException(thr, ex);
        } else {
            // A new HandlerThread is started for each crash that reaches this branch. The restart
            // is skipped if its looper is unavailable.
            Handler exceptionHandler = createHandler(
                    "exceptionHandler_thread");

            RestartRunnable rr = new RestartRunnable();
            if (exceptionHandler != null) {
                exceptionHandler.post(rr);
            }
        }
    }

    /***
     * create handle
     *
     * @param threadName
     * @return Handler .
     */
    protected Handler createHandler(String threadName) {
        Handler handler = null;
        // getLooper blocks until the thread has prepared its looper. It returns null if the thread
        // is no longer alive.
        HandlerThread reqThread = new HandlerThread(threadName);
        reqThread.start();
        Looper looper = reqThread.getLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }

        return handler;
    }

    /***
     * Installs this handler as the default uncaught exception handler.
     * @param cont
     */
    public void init(Context cont) {
        this.context = cont;
        // The previous default handler is kept so crashes can be passed on to it. context must be
        // set before the first crash, since ExceptionLogger receives it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
        LogUtils.setLogHeader(CrashHandler.class.getName());

        return;
    }

    private class RestartRunnable implements Runnable {
        /***
         * Schedules the login screen to open in one second, then resets the app state
         * and kills the process.
         */
        @Override
        public void run() {
            try {
                LogUtils.logInfo("ReadyLoginOutThread");
                Intent intent = new Intent(
                        MyApplication.getInstance(), LoginActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // FLAG_CANCEL_CURRENT replaces any earlier pending restart intent that has request
                // code 0.
                PendingIntent restartIntent = PendingIntent.getActivity(
                        MyApplication.getInstance(), 0, intent,
                        PendingIntent.FLAG_CANCEL_CURRENT);

                // The alarm fires 1000 ms from now in wall-clock time, without waking the device.
                // By then restartApp has killed this process, so LoginActivity opens in a new one.
                long triggerTime = System.currentTimeMillis() + 1000;
                AlarmManager mgr = (AlarmManager) MyApplication
                        .getInstance()
                        .getSystemService(Context.ALARM_SERVICE);
                mgr.set(AlarmManager.RTC, triggerTime, restartIntent);

                restartApp();
            } catch (Exception e) {
                LogUtils.logInfo("method name --> uncaughtException :" + e.getMessage());
            }
        }
    }

    /***
     * Releases the Bluetooth streams if needed, resets the application state and kills the process.
     */
    private void restartApp() {
        // The Bluetooth socket streams are flushed and closed only when the device type is "0".
        if ("0".equals(DeviceUtil.getSelectedDeviceId())) {
            flushSocketStreams(MyApplication.getInstance());
        }
        // Shared state is reset before the activities exit. killProcess must stay last, since
        // nothing after it runs.
        DeviceUtil.setSelectedDeviceId("-1");
        ProgressUtil.hideProgress();
        InverterConfig.setCurrentActivity(null);
        int pollCount = 0;
        MyApplication.setPollCount(pollCount);
        MyApplication.setAppExiting(false);
        MyApplication.setConnectFlag(true);
        MyApplication.setDeviceTypeName("SUN2000");
        MyApplication.exitAllActivities();
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

    /***
     *  Flushes the output stream of the connected Bluetooth socket
     *  and then closes its streams.
     *
     */
    private void flushSocketStreams(MyApplication app) {
        OutputStream output = null;
        InputStream input = null;
        try {
            BluetoothSocket socket = app.getBluetoothSocket();
            if (isSocketConnected(socket)) {
                output = socket.getOutputStream();

                output.flush();
            }

            socket = app.getBluetoothSocket();
            if (isSocketConnected(socket)) {
                input = socket.getInputStream();
            }
        } catch (IOException ex) {
            LogUtils.logNotice("1 close Stream fail:" + ex.getMessage());
        } finally {
            // The streams are closed whether or not the flush failed.
            closeStreams(output, input);
        }
    }

    /**
     * This method is to check if the socket is connected.
     *
     * @param socket BluetoothSocket
     *
     * @return boolean
     */
    private boolean isSocketConnected(BluetoothSocket socket) {
        return (socket != null) && socket.isConnected();
    }

    /**
     * This method closes connected streams
     *
     * @param output OutputStream
     * @param input  InputStream
     */
    private void closeStreams(OutputStream output, InputStream input) {
        // Each close has its own try, so a failure closing the input stream still lets the output
        // stream close.
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                LogUtils.logNotice("close mInputStream  fail:" + e.getMessage());
            }
        }

        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                LogUtils.logNotice("close mOutputStream  fail:" + e.getMessage());
            }
        }
    }
}
