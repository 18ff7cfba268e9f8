/*
 * Polls for activation progress by queuing UploadRequest(15) on a RequestQueue every 3000 ms. A
 * shared daemon Timer runs the polling. start re-enables polling, cancels any earlier task, and
 * recreates the timer if stop discarded it. stop turns polling off and cancels both. The timer and
 * task are static, so all instances share one schedule, while each task uses its own instance's
 * queue.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 升级定时器 主要用来模拟轮训请求升级返回值
 */
public class UpgradeTimer {

    private static Timer timer = new Timer(true);

    private static TimerTask task;

    private RequestQueue callback;

    /**
     * volatile lets the timer thread see a stop made from another thread before its next run.
     */
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setTask(TimerTask task) {
        UpgradeTimer.task = task;
    }

    public static void setTimer(Timer timer) {
        UpgradeTimer.timer = timer;
    }

    public static void stop() {
        setEnabled(false);
        if (timer != null) {
            timer.cancel();
            setTimer(null);
        }
        if (task != null) {
            task.cancel();
            setTask(null);
        }
    }

    public UpgradeTimer(RequestQueue callback) {
        this.callback = callback;
    }

    /**
     * An inner class, so each run queues on the callback of the instance that started it.
     */
    public class PollTask extends TimerTask {
        @Override
        public void run() {
            if (enabled) {
                UploadRequest request = new UploadRequest(15);
                callback.putRequest2(request);
            }
        }
    }

    public void start() {
        setEnabled(true);
        if (task != null) {
            task.cancel();
        }
        setTask(new PollTask());
        // A cancelled java.util.Timer cannot schedule again; stop sets it to null, so a new daemon
        // timer is made here.
        if (null == timer) {
            setTimer(new Timer(true));
        }
        // No initial delay, so the first progress request is queued right away.
        timer.schedule(task, 0, 3000);
    }

}
