package com.huawei.app.sdk.base.callback;

import android.os.Handler;

/**
 * Base of the callbacks of the communication layers: the work that reports to a callback posts
 * through it, so the callback runs on the thread of the handler given here.
 */
public abstract class HandlerCallback {
    private Handler handler;

    /**
     * @param handler handler whose thread runs the posted work; null runs it on the caller's thread
     */
    public HandlerCallback(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Runs the task on the handler's thread, or at once on the calling thread when there is no
     * handler (SocketClient builds its callbacks with a null handler).
     *
     * @param task task to run
     */
    public void post(Runnable task) {
        if (handler == null) {
            task.run();
        } else {
            handler.post(task);
        }
    }
}
