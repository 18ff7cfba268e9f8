/*
 * Writes app log lines to dated text files under external storage and frame log lines to a
 * separate folder, and keeps old and oversized log files in check. Every log call goes through
 * writeLog, which echoes the line to Logcat and asks resolveLogFile for a target path.
 * resolveLogFile picks a file from a numbered index kept in SharedPreferences and switches between
 * index 1 and 2 once a file passes 10 MB. Other methods size, export, copy and delete the .txt
 * files in the app files folder and the expired day folders. copyFile and closeStreams share the
 * static reader and writer fields, so copies must not run at the same time.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.huawei.framework.core.common.logger.LoggerConfig;
import com.huawei.config.holder.StaticValueHolder;
import com.huawei.operatelog.OperateLog;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 应用log工具类
 */
public class LogUtils {
    private static String defaultName = "";

    // 帧日志
    private static String frameLogPrefix = "frameLog";

    /**
     * Together with frameLogPrefix and the stored index, this builds frame log names such as
     * frameLog2.txt inside frameLogDir.
     */
    private static String frameLogSuffix = ".txt";

    // 普通日志
    private static String logSuffix = "_log.txt";

    /**
     * copyFile assigns this field, and closeStreams reads it back from the field to close it.
     */
    private static BufferedReader reader;

    /**
     * copyFile assigns this field, and closeStreams closes it through LogUtils.writer.
     */
    private static BufferedWriter writer;

    /**
     * Loaded lazily by resolveLogFile and holding the keys "log_index" and "frameLog_index" (1 or
     * 2); saveLogIndex uses it without a null check, so resolveLogFile must have run first.
     */
    private static SharedPreferences preferences;

    /**
     * 10,485,760 bytes: the per-file switch point in resolveLogFile, the lower bound in
     * isLogSizeWithinLimit, and the line-length cap in copyFile.
     */
    private static final long SIZE_10_MB = 10 * 1024 * 1024;

    /**
     * 20,971,520 bytes: the total .txt size in the files folder at which rotateOversizedLogs
     * exports and deletes.
     */
    private static final long SIZE_20_MB = 20 * 1024 * 1024;

    /**
     * Holds the path last returned by resolveLogFile, so getLogTag gives the current log file, or
     * "" before the first write.
     */
    private static String logTag = "";

    /**
     * Holds the line being copied in copyFile's read loop.
     */
    private static String currentLine;

    private static int defaultIndex = 1;

    /**
     * Passed as the tag by the static log methods, but writeLog does not put the tag into the
     * Logcat tag or the file line.
     */
    private static String logHeader = "Inverter Log ( " + AlarmNavigator.getVersionName() + " )";

    /**
     * 日志存放路径
     */
    public static final String logDir = MyApplication.getInstance().getDefaultStoragePath() + "/inverterapp/appLog/log/";

    /**
     * 帧日志存放路径
     */
    public static final String frameLogDir = MyApplication.getInstance()
        .getDefaultStoragePath() + "/inverterapp/appLog/frameLog/";

    /**
     * 日志上导文件路径
     */
    public static final String operateLogDir = MyApplication.getInstance()
        .getDefaultStoragePath() + "/inverterapp/appLog/operateLog/";

    /**
     * 日志打印桥接
     */
    public static class LogBridge implements LoggerConfig.LogPrinter {
        /**
         * Sends the framework logger's info output into the same daily log files as the static
         * methods.
         */
        @Override
        public void printInfo(String tag, String msg) {
            writeLog(tag, msg, false);
        }

        /**
         * Errors are written exactly like info lines, with no level marker.
         */
        @Override
        public void printError(String tag, String msg) {
            writeLog(tag, msg, false);
        }

        /**
         * 获取调用者的文件名和行号
         *
         * @return 文件名:行号
         */
        public String callerLocation() {
            // Takes a fixed frame six entries down the current stack, so the result depends on the
            // exact depth of the call chain through the framework logger and writeLog; unlike the
            // static callerLocation it does not search.
            StackTraceElement element = Thread.currentThread()
                .getStackTrace()[6]; // CHECKSTYLE IGNORE THIS LINE

            // Pads the file name without ".java" to 20 columns on the left and the line number to
            // width 4, e.g. "Foo                 :  42".
            return String.format(Locale.ENGLISH, "%-20s:%4d", element.getFileName()
                .replace(".java", ""), element.getLineNumber());
        }

        /**
         * Same steps as the static writeLog: echo to Logcat, build the line, then append it
         * asynchronously to the file from resolveLogFile.
         */
        private void writeLog(String tag, String msg, boolean isFrameLog) {
            String prefix = "[" + currentThreadName() + "]:" + callerLocation();
            Log.i(prefix, msg);
            Date date = new Date();
            String formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(date);

            String[] parts = formatter.split(" ");
            if (isFrameLog) {
                formatter = formatter + prefix + " " + msg;
            } else {
                // Normal lines keep only the HH:mm:ss:SSS half, because the day is already in the
                // folder and file name; the time and prefix are joined without a space.
                formatter = parts[1] + prefix + " " + msg;
            }

            // Null means the log folder could not be created, so the line exists only in Logcat.
            String messagePath = resolveLogFile(isFrameLog);
            if (messagePath != null) {
                AsyncFileWriter.appendLineAsync(messagePath, formatter, true);
            }
        }
    }

    public static String getLogTag() {
        return logTag;
    }

    public static void setLogTag(String logTag) {
        LogUtils.logTag = logTag;
    }

    public static void setLogHeader(String logHeader) {
        LogUtils.logHeader = logHeader;
    }

    /**
     * logInfo, logMessage and logNotice behave identically, writing a time-only line to the daily
     * normal log.
     */
    public static void logInfo(String msg) {
        writeLog(logHeader, msg, false);
    }

    /**
     * Sends the line to the frame log with the full date and time in front.
     */
    public static void logTimestamped(String msg) {
        writeLog(logHeader, msg, true);
    }

    public static void logMessage(String msg) {
        writeLog(logHeader, msg, false);
    }

    public static void logNotice(String msg) {
        writeLog(logHeader, msg, false);
    }

    public static void reportSuccess(String containedEt) {
        String role = MyApplication.getInstance().getCurrentUserRole();
        // Stores "APP" when the role is empty or the literal text "null", and the role otherwise,
        // before the operate log entry is written.
        StaticValueHolder.setValue(TextUtils.isEmpty(role) || "null".equals(role) ? "APP" : role);
        OperateLog.writeLog(containedEt, OperateLog.OperateResult.SUCCESS, null);
    }

    /**
     * 统计目录下txt日志文件的总字节数
     */
    private static long calculateLogSize(File logFileName) {
        // Sums available() of each .txt file directly in the given folder, without recursion; for
        // a freshly opened FileInputStream on a regular file this is its remaining byte count.
        long totalSize = 0L;
        if (logFileName == null) {
            return totalSize;
        }
        File[] files = logFileName.listFiles();
        // A null folder, a failed listing or an empty folder gives 0.
        if (files == null || files.length == 0) {
            return totalSize;
        }

        FileInputStream inputStream = null;

        for (File file : files) {
            try {
                String str = file.getName();
                if (!str.endsWith(".txt")) {
                    continue;
                }
                inputStream = new FileInputStream(file);
                totalSize += inputStream.available();
            } catch (FileNotFoundException ex) {
                writeLog(logHeader, "File read failed!", false);
                return totalSize;
            } catch (IOException ex) {
                writeLog(logHeader, "File read failed:" + ex.getMessage(), false);
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (FileNotFoundException ex) {
                        writeLog(logHeader, "File exception!", false);
                    } catch (IOException ex) {
                        writeLog(logHeader, "File exception" + ex.getMessage(), false);
                    }
                }
            }
        }
        return totalSize;
    }

    /**
     * 日志总大小是否在10MB到20MB之间
     */
    public static boolean isLogSizeWithinLimit() {
        // Any exception during sizing makes the answer false.
        long size = 0L;
        try {
            size = calculateLogSize(MyApplication.getInstance()
                .getFilesDir());
        } catch (Exception e) {
            writeLog(logHeader, "File read failed", false);
            return false;
        }
        // True only for 10,485,760 ≤ size < 20,971,520; for example 15 MB gives true, and 5 MB or
        // exactly 20 MB give false.
        if (size < SIZE_10_MB || size >= SIZE_20_MB) {
            return false;
        }

        return true;
    }

    /**
     * 日志超过20MB时导出并删除旧日志
     */
    public static void rotateOversizedLogs() {
        try {
            long size = calculateLogSize(MyApplication.getInstance()
                .getFilesDir());
            // Export runs before deletion so the .txt files are copied to operateLogDir before
            // deleteOldLogs removes all but today's.
            if (size >= SIZE_20_MB) {
                exportLogs();
                reportSuccess("Write checkFileSizeMax The log has more than 20MB,auto Export Log Success !");
                deleteOldLogs();
                reportSuccess("Write checkFileSizeMax The log has more than 20MB,auto Delete Log Success !");
            }
        } catch (RuntimeException ex) {
            writeLog(logHeader, "File read failed", false);
        }
    }

    /**
     * 将txt日志复制到日志上导目录
     */
    public static void exportLogs() {
        String str = operateLogDir;
        File file = new File(str);
        // A failed mkdirs is only logged, and each later copy then fails inside copyFile and is
        // logged there.
        if (!file.exists() && !file.mkdirs()) {
            logInfo("3 make dirs fail!");
        }
        File[] files = MyApplication.getInstance()
            .getFilesDir()
            .listFiles();
        if (files == null || files.length == 0) {
            return;
        }

        for (File logFile : files) {
            String name = logFile.getName();
            if (name.endsWith(".txt")) {
                String tar = str + name;
                File tarFile = new File(tar);
                try {
                    // createNewFile returns false when the target already exists; the copy still
                    // runs and FileOutputStream truncates the old content.
                    if (!tarFile.createNewFile()) {
                        logInfo("Write createNewFile fail!");
                    }
                } catch (IOException ex) {
                    logInfo("Write saveFileAll" + ex.getMessage());
                }
                copyFile(logFile.getPath(), tar);
            }
        }
    }

    private static void deleteOldLogs() {
        // Deletes every .txt in the files folder whose name lacks today's yyyy-MM-dd, which
        // includes .txt names with no date at all.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String today = dateFormat.format(date);

        File[] files = MyApplication.getInstance()
            .getFilesDir()
            .listFiles();

        if (files == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            // Because of short-circuiting, delete is only attempted on .txt names that lack
            // today's date.
            if (name.endsWith(".txt") && (!name.contains(today)) && (!file.delete())) {
                logInfo("Write : delete file fail");
            }
        }
    }

    /**
     * 按行复制文本文件
     */
    public static void copyFile(String source, String target) {
        // Reads the source as UTF-8 and writes each line with println, so line endings become the
        // platform separator and the copy ends with one; each line is flushed at once.
        FileInputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        FileOutputStream outputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        PrintWriter printWriter = null;
        try {
            inputStream = new FileInputStream(new File(source));
            inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);
            outputStream = new FileOutputStream(new File(target));
            outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
            writer = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(writer);
            while ((currentLine = reader.readLine()) != null) {
                // A line of 10,485,760 characters or more aborts the copy, leaving the target with
                // the lines written so far.
                if (currentLine.length() >= SIZE_10_MB) {
                    throw new IOException("input too long");
                }
                printWriter.println(currentLine);
                printWriter.flush();
            }
        } catch (FileNotFoundException ex) {
            logInfo("1 Write fileCopy fail!");
        } catch (IOException ex) {
            logInfo("2 Write fileCopy" + ex.getMessage());
        } finally {
            // Closes both the local streams and the static reader and writer.
            closeStreams(inputStream, inputStreamReader, outputStream, outputStreamWriter, printWriter);
        }
    }

    /**
     * Each close sits in its own try so that one failure does not stop the rest; closing the
     * PrintWriter first also closes the wrapped writer chain, and the later closes are then
     * no-ops.
     */
    private static void closeStreams(FileInputStream inputStream, InputStreamReader streamReader,
                                     FileOutputStream outputStream, OutputStreamWriter writer,
                                     PrintWriter printWriter) {
        try {
            // 关闭流
            if (printWriter != null) {
                printWriter.close();
            }
            if (LogUtils.reader != null) {
                LogUtils.reader.close();
            }
        } catch (FileNotFoundException ex) {
            logInfo("3 Write fileCopy fail!");
        } catch (IOException ex) {
            logInfo("4 Write fileCopy" + ex.getMessage());
        }

        try {
            if (streamReader != null) {
                streamReader.close();
            }
        } catch (FileNotFoundException ex) {
            logInfo("5 Write fileCopy fail!");
        } catch (IOException ex) {
            logInfo("6 Write fileCopy" + ex.getMessage());
        }

        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (FileNotFoundException ex) {
            logInfo("7 Write fileCopy fail!");
        } catch (IOException ex) {
            logInfo("8 Write fileCopy" + ex.getMessage());
        }
        try {
            // The parameter named writer hides the field, so the field is reached through the
            // class name.
            if (LogUtils.writer != null) {
                LogUtils.writer.close();
            }
        } catch (IOException ex) {
            logInfo("9 Write fileCopy" + ex.getMessage());
        }
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ex) {
            logInfo("10 Write fileCopy" + ex.getMessage());
        }
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (IOException ex) {
            logInfo("11 Write fileCopy" + ex.getMessage());
        }
    }

    /**
     * Pads the thread name to at least 12 characters and keeps longer names whole.
     */
    private static String currentThreadName() {
        return String.format("%-12s", Thread.currentThread()
            .getName());
    }

    /**
     * 获取调用者的文件名和行号
     */
    public static String callerLocation() {
        // The caller is the first frame after LogUtils' own frames; how many frames the platform
        // puts above them differs between Android and the JVM.
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // Both loops stop at the last frame, so index stays in range; e.g. for [getStackTrace,
        // callerLocation, writeLog, logInfo, Caller.run], index lands on Caller.run.
        int index = 0;
        while (index < stack.length - 1 && !LogUtils.class.getName().equals(stack[index].getClassName())) {
            index++;
        }
        while (index < stack.length - 1 && LogUtils.class.getName().equals(stack[index].getClassName())) {
            index++;
        }
        StackTraceElement element = stack[index]; // CHECKSTYLE IGNORE 5 LINES
        return String.format(Locale.ENGLISH, "%-20s:%4d", element.getFileName().replace(".java", ""),
            element.getLineNumber());
    }

    private static void writeLog(String tag, String msg, boolean isFrameLog) {
        String prefix = "[" + currentThreadName() + "]:" + callerLocation();
        // The thread and caller prefix is used as the Logcat tag, and the message is logged at
        // info level.
        Log.i(prefix, msg);
        Date date1 = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        String line = simpleDateFormat.format(date1);

        String[] dateAndTime = line.split(" ");
        if (isFrameLog) {
            line = line + prefix + " " + msg;
        } else {
            // A normal line looks like "HH:mm:ss:SSS[main        ]:Caller              :  88 msg".
            line = dateAndTime[1] + prefix + " " + msg;
        }

        String logPath = resolveLogFile(isFrameLog);
        if (logPath != null) {
            // The append runs asynchronously, so write failures do not reach the caller.
            AsyncFileWriter.appendLineAsync(logPath, line, true);
        }
    }

    /**
     * Normal logs go to logDir/<yyyy-MM-dd>/<yyyy-MM-dd>-<index>_log.txt and frame logs go to
     * frameLogDir/frameLog<index>.txt, with the index read from preferences and defaulting to 1.
     */
    private static String resolveLogFile(boolean isFrameLog) {
        if (preferences == null) {
            preferences = MyApplication.getInstance()
                .getSharedPreferences("inverterapp_log", Context.MODE_PRIVATE);
        }
        Date date = new Date();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());
        // Only the yyyy-MM-dd half of the formatted timestamp is kept.
        String timeYMD = simpleDateFormat.format(date)
            .split(" ")[0];
        int index;
        String dir;
        String prefix;
        String suffix;
        if (isFrameLog) {
            index = preferences.getInt("frameLog_index", 1);
            dir = frameLogDir;
            prefix = frameLogPrefix;
            suffix = frameLogSuffix;
        } else {
            index = preferences.getInt("log_index", 1);
            dir = logDir + timeYMD + "/";
            prefix = timeYMD + "-";
            suffix = logSuffix;
        }

        File f = new File(dir);
        if (!f.exists() && !f.mkdirs()) {
            return null;
        }

        File[] fileName = f.listFiles();
        // An empty folder, such as on the first write of a new day, resets the stored index to 1;
        // a null listing keeps the stored index.
        if (fileName != null && fileName.length == 0) {
            saveLogIndex(isFrameLog, 1);
            index = 1;
        }
        String mPath = dir + prefix + index + suffix;
        File file = new File(mPath);

        long len = file.length();
        // 超过10MB时在两个文件之间轮换
        if (len > SIZE_10_MB) {
            // Toggles between 1 and 2; for example, at index 1 with an 11 MB file the next index
            // is 2, file 2 is deleted so writing starts empty, and 2 is saved.
            int nextIndex = index % 2 + 1;
            mPath = dir + prefix + nextIndex + suffix;
            try {
                File file2 = new File(mPath);
                if (file2 != null && file2.exists()) {
                    file2.delete();
                }
            } catch (Exception e) {
                logInfo("Write writeLogtoFile delete old file2 Exception" + e.getMessage());
            }
            saveLogIndex(isFrameLog, nextIndex);
        }

        // Updates logTag on every call, so getLogTag tracks the file most recently chosen.
        setLogTag(mPath);
        return mPath;
    }

    private static void saveLogIndex(boolean isFrameLog, int index) {
        SharedPreferences.Editor editor = preferences.edit();
        if (isFrameLog) {
            editor.putInt("frameLog_index", index);
        } else {
            editor.putInt("log_index", index);
        }
        // commit writes synchronously, so the next resolveLogFile call reads the new index.
        editor.commit();
    }

    /**
     * 通知媒体库扫描文件
     */
    public static void scanMediaFile(final String tarfilePath) {
        if (isKitKatOrLater()) {
            MediaScannerConnection.scanFile(MyApplication.getInstance()
                    .getApplicationContext(), new String[]{tarfilePath}, new String[]{
                    "*/*" // CHECKSTYLE IGNORE THIS LINE
                },
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        MyApplication.getInstance()
                            .getApplicationContext()
                            .sendBroadcast(new Intent(Camera.ACTION_NEW_PICTURE, uri));
                        MyApplication.getInstance()
                            .getApplicationContext()
                            .sendBroadcast(new Intent("com.android.camera.NEW_PICTURE", uri));
                    }
                });

            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            sendScanBroadcast(tarfilePath, MyApplication.getInstance()
                .getApplicationContext(), scanIntent);
            MediaScannerConnection.scanFile(MyApplication.getInstance()
                .getApplicationContext(), new String[]{tarfilePath}, null, null);
        } else {
            MediaScannerConnection.scanFile(MyApplication.getInstance()
                .getApplicationContext(), new String[]{tarfilePath}, null, null);
            MyApplication.getInstance()
                .getApplicationContext()
                .sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + tarfilePath)));
        }
    }

    private static void sendScanBroadcast(String tarfilePath, Context context, Intent intent) {
        intent.setData(Uri.fromFile(new File(tarfilePath)));
        context.sendBroadcast(intent);
    }

    /**
     * KITKAT is API level 19.
     */
    private static boolean isKitKatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * 清理过期的日志和操作日志
     */
    public static void cleanupOldLogs() {
        // Removes day folders older than 30 days from logDir, then operate log files older than
        // 365 days from the app files folder.
        cleanLogDir();
        cleanOperateLogs();
    }

    /**
     * 清理站点测试和下载目录
     */
    public static void clearSiteTests() {
        // Empties the site test folder under the second storage path and the default download
        // folder.
        String[] paths = new String[] {
            StoragePathManager.getInstance().getPath2() + "/inverterapp/SiteTest/",
            MyApplication.getDefaultDownloadPath()
        };
        for (String path : paths) {
            FileUtils.clearDirectory(path);
        }
    }

    private static void cleanLogDir() {
        // With isLogDir true, expired entries are deleted as whole folders named logDir plus the
        // folder name.
        deleteFilesOlderThan(30, logDir, true, null);
    }

    private static void cleanOperateLogs() {
        // Selects files whose names contain "operateLog." and reads their date from the first 10
        // characters.
        deleteFilesOlderThan(365, MyApplication.getInstance().getFilesDir().getPath(), false, "operateLog.");
    }

    private static void deleteFilesOlderThan(int days, String path, boolean isLogDir, String pattern) {
        if (path == null) {
            return;
        }
        Date limitDate = daysAgo(days);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        // The cutoff is the yyyy-MM-dd string for the day the given number of days before today.
        String ago = simpleDateFormat.format(limitDate);

        File log = new File(path);
        File[] files = log.listFiles();
        // A null listing or an empty folder ends the cleanup.
        if (log.listFiles() == null || files.length == 0) {
            return;
        }
        for (File file : files) {
            String fileName = file.getName();
            // In the log directory only the day folders expire; the month folders that
            // LoginActivity packs older logs in (yyyy-MM) would otherwise sort as expired too.
            if (isLogDir && fileName.length() != ago.length()) {
                continue;
            }
            if (pattern != null) {
                if (DeviceCapabilityService.containsText(fileName, pattern)) {
                    // 文件名前10位为日期
                    fileName = fileName.substring(0, 10);
                } else {
                    continue;
                }
            }
            // Zero-padded yyyy-MM-dd strings order by date, so a name on or before the cutoff day
            // (ago ≥ name) is deleted, including one exactly equal to the cutoff.
            if (ago.compareToIgnoreCase(fileName) >= 0) {
                if (isLogDir) {
                    FileUtils.deleteDirectory(logDir + fileName);
                } else {
                    FileUtils.deleteFile(file);
                }
            }
        }
    }

    /**
     * Keeps the current time of day and moves back only the date.
     */
    private static Date daysAgo(int days) {
        Date now = new Date();

        Calendar c = Calendar.getInstance();
        c.setTime(now);
        // Calendar is lenient by default, so a day value of zero or below rolls into earlier
        // months; for example, day 5 minus 30 becomes -25 and resolves to exactly 30 days earlier.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - days);
        return c.getTime();
    }
}
