/*
 * Runs a once-per-second background check that sends an exit broadcast after ten minutes without
 * activity, measured from MyApplication.getLastTime(). While isFlagE() or a log download is
 * active, the last-activity time is refreshed each second, so the idle gap stays near zero. On
 * timeout, the login screen gets a single local broadcast with action com.overtime.login. From any
 * other screen, the exit broadcast is sent depending on Wi-Fi state and isFlagF(), and the timer
 * is cancelled.
 */
package com.huawei.pv.inverterapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {

    private Timer timer = null;

    /**
     * 10 × 60 × 1000 = 600000 ms, ten minutes.
     */
    private final long timeoutMillis = 10 * 60 * 1000L;

    /**
     * Set once the login-screen broadcast goes out and never cleared, so that broadcast is sent at
     * most once per service instance.
     */
    private boolean loginRedirected = false;

    /**
     * upgrading and downloadingLog hold the last logged states, so the log line below is written
     * only when either one changes.
     */
    private boolean upgrading = false;

    private boolean downloadingLog = false;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The timer is created only once, and repeated start commands reuse it; Timer(true) runs
        // its task on a daemon thread.
        if (null == timer) {
            timer = new Timer(true);
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    if ((new Date().getTime() - MyApplication.getLastTime()) >= timeoutMillis && !MyApplication.isFlagE()
                            && !MyApplication.isLogDownloading()) {

                        upgrading = false;
                        downloadingLog = false;
                        // On the login screen the timer keeps running after the broadcast. The
                        // other branch cancels it, after which timer stays non-null and later
                        // start commands schedule nothing new.
                        if (InverterConfig.getCurrentActivity() instanceof LoginActivity && !loginRedirected) {
                            loginRedirected = true;
                            Intent i = new Intent();
                            i.setAction("com.overtime.login");
                            LocalBroadcastManager.getInstance(InverterConfig.getCurrentActivity())
                                    .sendBroadcast(i);
                        } else {
                            LogUtils.logInfo("sendExitBroadcastReceiver");
                            if (MyApplication.isWifiConnect()) {
                                MyApplication.sendExitBroadcast();
                            } else if (!MyApplication.isFlagF()) {
                                MyApplication.setWifiConnect(false);
                                MyApplication.sendExitBroadcast();
                            }

                            timer.cancel();
                        }
                    } else if (MyApplication.isFlagE() || MyApplication.isLogDownloading()) {
                        // Refreshing the last time keeps the idle gap from growing while these
                        // operations run.
                        MyApplication.setLastTime(new Date().getTime());
                    }

                    if ((upgrading != MyApplication.isFlagE()) || (downloadingLog != MyApplication.isLogDownloading())) {
                        upgrading = MyApplication.isFlagE();
                        downloadingLog = MyApplication.isLogDownloading();
                        LogUtils.logInfo("isUpgradeNow:" + MyApplication.isFlagE() + " isDownloadLog:"
                                + MyApplication.isLogDownloading());
                    }
                }
            };
            // The first run is immediate, then one runs every 1000 ms.
            timer.schedule(timerTask, 0, 1000);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        if (null != timer) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }
}
