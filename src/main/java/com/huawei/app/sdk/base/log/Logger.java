package com.huawei.app.sdk.base.log;

import com.huawei.base.modbus.log.util.LogProxy;

/**
 * Logger of the communication layers (channels, links, file transfer, UDP discovery, operation
 * log). Every line goes through LogProxy to the printer the app sets, which writes it to the app
 * log. Each method calls LogProxy directly: the printer locates the caller two frames above
 * LogProxy.
 */
public final class Logger {
    private Logger() {
    }

    public static void debug(String tag, String msg) {
        LogProxy.log(tag, msg);
    }

    public static void info(String tag, String msg) {
        LogProxy.log(tag, msg);
    }

    public static void log(String tag, String msg) {
        LogProxy.log(tag, msg);
    }

    /**
     * Logs the message with the exception text appended.
     *
     * @param tag tag
     * @param msg message
     * @param throwable exception
     */
    public static void log(String tag, String msg, Throwable throwable) {
        LogProxy.log(tag, msg + ": " + throwable);
    }

    public static void error(String tag, String msg) {
        LogProxy.error(tag, msg);
    }

    /**
     * Logs the message as an error with the exception text appended.
     *
     * @param tag tag
     * @param msg message
     * @param throwable exception
     */
    public static void error(String tag, String msg, Throwable throwable) {
        LogProxy.error(tag, msg + ": " + throwable);
    }

    /**
     * Same as error with an exception.
     *
     * @param tag tag
     * @param msg message
     * @param throwable exception
     */
    public static void exception(String tag, String msg, Throwable throwable) {
        LogProxy.error(tag, msg + ": " + throwable);
    }
}
