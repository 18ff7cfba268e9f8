package com.huawei.base.modbus.heartbeat.core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * Sends the heartbeat at a fixed period on its own thread, which keeps the link to the device
 * alive. pause holds the beats back, e.g. while an upgrade streams its frames, and resume lets
 * them go on.
 */
public class HeartbeatManager {
    private static HeartbeatManager instance;

    private final Handler handler;

    private HeartbeatTask task;

    private HeadProvider headProvider;

    private long periodMs;

    private volatile boolean paused;

    private boolean running;

    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            // Rescheduled first, so a slow send does not stretch the period.
            synchronized (HeartbeatManager.this) {
                if (!running) {
                    return;
                }
                handler.postDelayed(beat, periodMs);
            }
            if (!paused) {
                task.send(headProvider.getHead());
            }
        }
    };

    private HeartbeatManager() {
        HandlerThread thread = new HandlerThread("Heartbeat");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public static synchronized HeartbeatManager getInstance() {
        if (instance == null) {
            instance = new HeartbeatManager();
        }
        return instance;
    }

    /**
     * Starts the beats, the first one period ms from now; a running heartbeat is replaced.
     *
     * @param heartbeatTask the beat to send
     * @param period period in ms
     * @param provider gives the head of each beat
     */
    public synchronized void start(HeartbeatTask heartbeatTask, long period, HeadProvider provider) {
        handler.removeCallbacks(beat);
        this.task = heartbeatTask;
        this.periodMs = period;
        this.headProvider = provider;
        running = true;
        handler.postDelayed(beat, period);
    }

    public synchronized void stop() {
        running = false;
        handler.removeCallbacks(beat);
    }

    /**
     * Starts the beats again after stop, with the task, period and head of the last start: a new
     * session beats as the first did.
     */
    public synchronized void restart() {
        start(task, periodMs, headProvider);
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }
}
