package com.huawei.solar.link.base.config;

import com.huawei.link.core.ConnectManager;

/**
 * Link settings that the login screen starts from.
 */
public final class LinkConfig {
    private LinkConfig() {
    }

    /**
     * Restores the default connect policy: one attempt per connect. The Bluetooth search and the
     * WLAN client set their own retries before they connect.
     */
    public static void init() {
        ConnectManager.getInstance().setRetryPolicy(1, 0);
    }
}
