package com.huawei.pv.inverterapp.util;

/**
 * This class is to prevent rapid click on the same screen or any other sort of back press
 *
 */
public class ClickDebouncer {
    private static long lastClickTime;

    /**
     * This method is to get the current click status
     *
     * @return true if the previous accepted click was less than 500 ms ago
     */
    public synchronized static boolean isRapidClick() {
        long currentTime = System.currentTimeMillis();
        // Rejected clicks do not move lastClickTime, so a burst is timed from the last accepted
        // click. abs also counts a clock set back by under 500 ms as rapid.
        if (Math.abs(currentTime - lastClickTime) < 500L) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }
}
