package com.huawei.link.core;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

/**
 * Outcome of a connect started through ConnectManager. Every method runs on the handler given
 * here, or on ConnectManager's thread when that is null.
 */
public abstract class ConnectCallback extends HandlerCallback {
    public ConnectCallback(Handler handler) {
        super(handler);
    }

    /**
     * A connect, or a reconnect after a break, begins.
     */
    public void onStart() {
    }

    /**
     * The link is connected.
     */
    public abstract void onSuccess();

    /**
     * Every attempt of the retry policy failed.
     *
     * @param reason link status code
     */
    public abstract void onFailure(int reason);

    /**
     * A connected link broke; ConnectManager then reconnects.
     */
    public void onBreak() {
    }

    /**
     * cancel dropped the retries that were still waiting.
     */
    public void onCancel() {
    }
}
