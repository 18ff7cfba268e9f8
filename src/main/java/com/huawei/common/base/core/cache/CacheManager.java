package com.huawei.common.base.core.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * The communication session's data cache. A device's main screen starts it empty; a lost
 * connection, a timeout, a language change or a quick setting clears it.
 */
public class CacheManager {
    private static CacheManager instance;

    private final Map<String, Object> cache = new HashMap<String, Object>();

    public static synchronized CacheManager getInstance() {
        if (instance == null) {
            instance = new CacheManager();
        }
        return instance;
    }

    /**
     * Starts an empty cache.
     */
    public synchronized void init() {
        cache.clear();
    }

    /**
     * Drops everything cached.
     */
    public synchronized void clear() {
        cache.clear();
    }
}
