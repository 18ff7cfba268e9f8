package com.huawei.sdk.core.common.startup;

import com.huawei.common.base.core.cache.CacheManager;

/**
 * Start-up of a device session's communication state, run when a device's main screen opens.
 */
public class AppInitializer {
    private static AppInitializer instance;

    public static synchronized AppInitializer getInstance() {
        if (instance == null) {
            instance = new AppInitializer();
        }
        return instance;
    }

    /**
     * Starts the session with an empty data cache.
     */
    public void init() {
        CacheManager.getInstance().init();
    }
}
