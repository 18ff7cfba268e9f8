package com.huawei.base.modbus.log.util;

import android.util.Log;

import com.huawei.framework.core.common.logger.LoggerConfig;

/**
 * Hands the log lines of the communication layers to the printer that the app sets
 * (MyApplication sets LogUtils.LogBridge). Until one is set, lines go to android.util.Log.
 */
public final class LogProxy {
    private static LoggerConfig.LogPrinter printer;

    private LogProxy() {
    }

    public static void setLogger(LoggerConfig.LogPrinter logPrinter) {
        printer = logPrinter;
    }

    /**
     * Writes an info line. LogBridge finds the calling file and line a fixed number of frames up,
     * so this calls the printer directly.
     *
     * @param tag tag
     * @param msg message
     */
    public static void log(String tag, String msg) {
        LoggerConfig.LogPrinter current = printer;
        if (current != null) {
            current.printInfo(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    /**
     * Writes an error line, like log.
     *
     * @param tag tag
     * @param msg message
     */
    public static void error(String tag, String msg) {
        LoggerConfig.LogPrinter current = printer;
        if (current != null) {
            current.printError(tag, msg);
        } else {
            Log.e(tag, msg);
        }
    }
}
