package com.huawei.common.base.comm.task;

import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * The communication tasks waiting on the app's Modbus channel, which the device search and the
 * parameter sync queue.
 */
public class CommTaskManager {
    private static CommTaskManager instance;

    public static synchronized CommTaskManager getInstance() {
        if (instance == null) {
            instance = new CommTaskManager();
        }
        return instance;
    }

    /**
     * Drops the commands still queued on the channel; the one in flight ends on its reply or
     * timeout.
     */
    public void clearTasks() {
        MyApplication.getInstance().getDataClient().discardPendingAsync();
    }
}
