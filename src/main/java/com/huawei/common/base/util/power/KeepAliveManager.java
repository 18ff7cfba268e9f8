package com.huawei.common.base.util.power;

import android.content.Context;
import android.os.PowerManager;

import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Keeps the CPU running with the screen off while a long transfer runs, through one partial wake
 * lock of the app, as the link services hold their own.
 */
public class KeepAliveManager {
    private static KeepAliveManager instance;

    private PowerManager.WakeLock wakeLock;

    public static synchronized KeepAliveManager getInstance() {
        if (instance == null) {
            instance = new KeepAliveManager();
        }
        return instance;
    }

    /**
     * Takes the wake lock; a lock already held is kept.
     */
    public synchronized void acquire() {
        if (wakeLock == null) {
            PowerManager powerManager =
                (PowerManager) MyApplication.getInstance().getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KeepAlive");
        }
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * Lets the wake lock go; does nothing when none is held.
     */
    public synchronized void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }
}
