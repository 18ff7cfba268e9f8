package com.huawei.framework.core.common.logger;

/**
 * Logging configuration of the communication layers: the printer that takes their log lines.
 */
public final class LoggerConfig {
    private LoggerConfig() {
    }

    /**
     * Takes the log lines of the communication layers; set through LogProxy.setLogger.
     */
    public interface LogPrinter {
        void printInfo(String tag, String msg);

        void printError(String tag, String msg);
    }
}
