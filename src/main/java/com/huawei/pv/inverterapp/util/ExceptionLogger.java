package com.huawei.pv.inverterapp.util;

import android.content.Context;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class contains methods for handling exceptions.
 */
public class ExceptionLogger {

    /**
     * This method is to provide logs based on the exception handling
     * @param context the context of the main activity.
     * @param ex the exception thrown.
     * @return boolean on the basis of the handling of exceptions.
     */
    public static boolean handleException(Context context, Throwable ex) {
        // Returns true for any non-null throwable, after logging its stack trace.
        if (ex == null) {
            return false;
        }

        logStackTrace(ex);

        return true;
    }

    /**
     * This method is to provide logs for a exception trace.
     * @param ex the exception thrown.
     */
    public static void logStackTrace(Throwable ex) {
        StringBuilder errreport = new StringBuilder();

        errreport.append('\n');

        // The full stack trace, including causes, is rendered into one string and logged as a
        // single notice.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        ex.printStackTrace(pw);

        LogUtils.logNotice(sw.toString());
    }
}
