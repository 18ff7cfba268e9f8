/*
 * Stand-in for SafeBroadcastReceiver of the maker's secure-Android SDK
 * (com.huawei.secure.android.common), written from its one caller, link/usb/UsbAccessoryLink: a
 * receiver whose subclasses handle broadcasts in a(context, intent), which is not called for a
 * missing intent.
 */
package com.huawei.secure.android.common.intent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * A broadcast receiver that hands each broadcast with an intent on to a().
 */
public abstract class SafeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            a(context, intent);
        }
    }

    /**
     * Handles a broadcast.
     *
     * @param context the context
     * @param intent the broadcast intent, never null
     */
    public abstract void a(Context context, Intent intent);
}
