/*
 * Stand-in for SafeIntent of the maker's secure-Android SDK (com.huawei.secure.android.common),
 * written from its one caller, link/usb/UsbAccessoryLink: a copy of a received intent whose extra
 * getters give the default instead of failing on extras that can't be read.
 */
package com.huawei.secure.android.common.intent;

import android.content.Intent;
import android.os.Parcelable;
import android.util.Log;

/**
 * An intent whose extras are read safely.
 */
public class SafeIntent extends Intent {
    private static final String TAG = "SafeIntent";

    /**
     * Copies an intent.
     *
     * @param intent the intent; null gives an empty one
     */
    public SafeIntent(Intent intent) {
        super(intent == null ? new Intent() : intent);
    }

    /**
     * Returns a parcelable extra.
     *
     * @param name the extra's name
     * @return the extra, or null when it is missing or can't be read
     */
    @Override
    public <T extends Parcelable> T getParcelableExtra(String name) {
        try {
            return super.getParcelableExtra(name);
        } catch (RuntimeException e) {
            Log.e(TAG, "getParcelableExtra: " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns a boolean extra.
     *
     * @param name the extra's name
     * @param defaultValue the value when it is missing or can't be read
     * @return the extra
     */
    @Override
    public boolean getBooleanExtra(String name, boolean defaultValue) {
        try {
            return super.getBooleanExtra(name, defaultValue);
        } catch (RuntimeException e) {
            Log.e(TAG, "getBooleanExtra: " + e.getMessage());
            return defaultValue;
        }
    }
}
