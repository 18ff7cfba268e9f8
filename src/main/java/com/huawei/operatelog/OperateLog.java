/*
 * Appends operation records as CSV lines to a few numbered files in a configured directory,
 * rolling over when the current file reaches its size limit. writeLog builds one line from the
 * time, an operator value, the quoted operation, the result and quoted key=value pairs.
 * writeToFile then resolves the target file, creating it with a UTF-8 BOM header when new. Files
 * are named operate_0.csv upward to the count limit; when all are full, the oldest is deleted and
 * the rest shift down one index. State is static and the public methods are synchronized on the
 * class, so configure must run before any write can succeed.
 */
package com.huawei.operatelog;

import com.huawei.app.sdk.base.log.Logger;
import com.huawei.config.holder.StaticValueHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OperateLog {
    private static final String TAG = "a";
    /**
     * This is 1,024,000 bytes. A file is reused while its size is below this, so the last line
     * written can take it past the limit.
     */
    private static final int FILE_MAX_LEN = 1024*1000; // 书写文件最大长度， 字节单位
    public static final int SUCCESS = 0;
    public static final int ERROR_NO_FOLDER = 200704;
    public static final int ERROR_LOG_FILE_ACCESS_DENIED = 200705;
    public static final int ERROR_FILE_CREATE_FAILED = 200706;
    public static final int ERROR_WRITE_LOG = 200708;
    private static final String COMMA = ",";
    private static final String LINE_FEED_CHAR = "\n";
    private static final String DOUBLE_QUOTATION_MARKS = "\"";
    private static final String DEFAULT_STRING = "";
    private static final String FILE_SUFFIX = ".csv";

    /**
     * 使用index序号区分日志文件（默认 2 个文件），单个文件默认最大 1024000 字节
     */
    private static String mLogDir = null;
    private static long mLogFileLimitSize = FILE_MAX_LEN;
    private static int mLogFileLimitCount = 2;
    /**
     * Name of the file being written. It is found by scanning the directory on first use and
     * afterwards updated only by resolveWriteFileName.
     */
    private static String mLatestFileName = null;
    /**
     * Opened during a write and closed in writeToFile's finally block.
     */
    private static FileOutputStream outStream = null;
    /**
     * 配置操作MES日志的参数
     *
     * @param dir       日志所存放的目录
     * @param maxBlocks 单个日志文件的最大字节数，0 表示使用默认值
     * @param maxItems  日志文件的最大个数，0 表示使用默认值
     */
    public static synchronized void configure(String dir, long maxBlocks, int maxItems) {
        // Zero selects the default; any other value, negative included, is stored as given.
        mLogFileLimitSize = (0 == maxBlocks) ? FILE_MAX_LEN : maxBlocks;
        mLogFileLimitCount = (0 == maxItems) ? 2 : maxItems;
        // Until this runs the directory is null, and writeLog returns ERROR_NO_FOLDER.
        mLogDir = dir;
    }

    /**
     * 写入一条日志，如果出错则返回错误码
     *
     * @param operationOfInterface 操作内容
     * @param resultType 结果，={“fail”， “success”}
     * @param operationAdditionInfo 附加信息
     * @return 0-成功，>0-失败
     */
    public static synchronized int writeLog(String operationOfInterface, OperateResult resultType, Map<String, String> operationAdditionInfo) {
        // Null or empty operation text is reported as ERROR_NO_FOLDER, the same code as a missing
        // directory.
        if (null == mLogDir || operationOfInterface == null || operationOfInterface.equals("")) {
            return ERROR_NO_FOLDER;
        }
        return writeToFile(buildLine(operationOfInterface, resultType, operationAdditionInfo));
    }

    /**
     * Strips the suffix and prefix and parses what remains: operate_3.csv gives 3, and anything
     * non-numeric gives -1.
     */
    private static int parseIndex(String filename) {
        if (null == filename)
            return -1;
        filename = filename.replace(FILE_SUFFIX, "");
        filename = filename.replace("operate_", "");
        try {
            return Integer.parseInt(filename);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Only files whose index lies in 0 to count - 1 take part in listing and rotation; other files
     * in the directory are left alone.
     */
    private static boolean isWithinLimit(String filename) {
        int index = parseIndex(filename);
        if (index < 0 || index >= mLogFileLimitCount)
            return false;
        return true;
    }

    /**
     * Returns null, not an empty list, when the directory is missing, empty or has no matching
     * files. Otherwise the names are sorted by numeric index, so operate_10 comes after operate_9.
     */
    private static synchronized List<String> listLogFiles() {
        String[] ret = new File(mLogDir).list();
        if (ret == null || ret.length == 0)
            return null;
        List<String> fileList = new ArrayList<String>();
        for (String filename : ret) {
            if (isWithinLimit(filename))
                fileList.add(filename);
        }
        if (fileList.size() == 0)
            return null;
        Collections.sort(fileList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareIndex((String) o1, (String) o2);
            }

            public int compareIndex(String left, String right) {
                return (parseIndex(left) - parseIndex(right));
            }
        });
        return fileList;
    }

    private static String getLatestLogFile() {
        List<String> fileList = listLogFiles();
        if (fileList == null || fileList.size() < 1)
            return null;
        return fileList.get(fileList.size() - 1);
    }

    /**
     * Deletes the lowest-index file and renames each later one to its list position minus one.
     * With files 0 and 1, file 0 is deleted, file 1 becomes 0, and 1 is returned as the next
     * index. It relies on at least one log file existing, which holds when the latest file was
     * found.
     */
    private static int rotateFiles() {
        List<String> fileList = listLogFiles();
        // 转存：删除旧文件，重命名文件
        File oldFile = new File(mLogDir + File.separator + fileList.get(0));
        try {
            if (!oldFile.delete()) {
                Logger.error(TAG, "delete old file err: " + oldFile.getName());
            }
        } catch (Exception e) {
            Logger.exception(TAG, "delete old file err", e);
        }
        for (int i = 1; i < fileList.size(); i++) {
            oldFile = new File(mLogDir + File.separator + fileList.get(i));
            try {
                if (!oldFile.renameTo(new File(mLogDir + File.separator + "operate_" + (i - 1) + FILE_SUFFIX))) {
                    Logger.error(TAG, "rename file err: " + oldFile.getName());
                }
            } catch (Exception e) {
                Logger.exception(TAG, "rename file err", e);
            }
        }
        return fileList.size() - 1;
    }

    /**
     * Returns the cached file while it is under the size limit; otherwise it moves to the next
     * index, or rotates when that index reaches the count. A missing directory is created and
     * writing starts at operate_0.csv. Null means the directory could not be created.
     */
    private static String resolveWriteFileName() {
        File file = new File(mLogDir);
        int index = 0;
        if (file.exists()) {
            if (mLatestFileName == null) {
                mLatestFileName = getLatestLogFile();
                Logger.info(TAG, "mLatestFileName: " + mLatestFileName);
            }
            if (null != mLatestFileName) {
                if (new File(mLogDir + File.separator + mLatestFileName).length() < mLogFileLimitSize) {
                    return mLatestFileName;
                } else {
                    closeStream();
                    index = parseIndex(mLatestFileName);
                    index++;
                    // With the default count of 2, a full operate_1.csv leads to rotation instead
                    // of operate_2.csv.
                    if (index >= mLogFileLimitCount) {
                        index = rotateFiles();
                    }
                }
            }
        } else {
            boolean isSuccess = file.mkdirs();
            if (!isSuccess) {
                return null;
            }
        }
        // Also reached when the directory exists but holds no log file, which gives index 0.
        mLatestFileName = "operate_" + index + FILE_SUFFIX;
        return mLatestFileName;
    }

    /**
     * The header begins with the UTF-8 byte order mark, built by decoding its three bytes with the
     * platform charset and re-encoding them as UTF-8. The five column names follow, then a
     * trailing comma.
     */
    private static void writeHeader() throws IOException {
        byte[] bom = {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
        String ret = new String(bom, Charset.defaultCharset());
        String header = ret + "Time" + COMMA + "Operator" + COMMA + "Operation" + COMMA + "Result" + COMMA
                + "AdditionInfo" + COMMA + LINE_FEED_CHAR;
        outStream.write(header.getBytes(Charset.forName("UTF-8")));
    }

    /**
     * English and unlisted languages get day, abbreviated month name and year. Chinese and
     * Japanese get year-month-day. All use 24-hour time in the default locale.
     */
    private static String formatTime(long epochMillis) {
        String language = Locale.getDefault().getLanguage();
        String dateFormat = "dd-MMM-yyyy ";
        switch (language) {
            case "en":
                dateFormat = dateFormat + "HH:mm:ss";
                break;
            case "zh":
                dateFormat = "yyyy-MM-dd " + "HH:mm:ss";
                break;
            case "ja":
                dateFormat = "yyyy-MM-dd " + "HH:mm:ss";
                break;
            default:
                dateFormat = dateFormat + "HH:mm:ss";
        }
        SimpleDateFormat df = new SimpleDateFormat(dateFormat, Locale.getDefault());
        Date date = new Date(epochMillis);
        return df.format(date);
    }

    /**
     * All pairs go into one quoted CSV field in the map's iteration order, so {a=1, b=2} gives
     * "a=1,b=2". A null or empty map gives an empty field.
     */
    private static String formatAdditionInfo(Map<String, String> operationAdditionInfo) {
        if (operationAdditionInfo == null || operationAdditionInfo.isEmpty())
            return "";
        StringBuilder builder = new StringBuilder();
        builder.append(DOUBLE_QUOTATION_MARKS);
        Iterator<Map.Entry<String, String>> iterator = operationAdditionInfo.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> ref = iterator.next();
            builder.append(ref.getKey() + "=" + ref.getValue());
            if (iterator.hasNext())
                builder.append(",");
        }
        builder.append(DOUBLE_QUOTATION_MARKS);
        return builder.toString();
    }

    /**
     * A null result gives an empty field.
     */
    private static String resultText(OperateResult result) {
        if (null == result)
            return "";
        else {
            switch (result) {
                case SUCCESS:
                    return "Success";
                case FAILED:
                    return "Failed";
                default:
                    return "";
            }

        }
    }

    /**
     * Each line starts with a space before the time and ends with a comma before the newline,
     * matching the header's trailing comma.
     */
    private static String buildLine(String operationOfInterface, OperateResult resultType, Map<String, String> operationAdditionInfo) {
        StringBuilder builder = new StringBuilder(DEFAULT_STRING);
        builder.append(" ").append(formatTime(System.currentTimeMillis())).append(COMMA);
        builder.append(StaticValueHolder.getValue()).append(COMMA);
        builder.append(DOUBLE_QUOTATION_MARKS).append(operationOfInterface).append(DOUBLE_QUOTATION_MARKS).append(COMMA);
        builder.append(resultText(resultType)).append(COMMA);
        builder.append(formatAdditionInfo(operationAdditionInfo)).append(COMMA);
        builder.append(LINE_FEED_CHAR);
        return builder.toString();
    }

    private static void closeStream() {
        if (null != outStream) {
            try {
                outStream.close();
                // The stream is set to null only after a successful close.
                outStream = null;
            } catch (IOException e) {
                Logger.error(TAG, "outStream close err.");
            }
        }
    }

    /**
     * A newly created file gets the header before the record. The finally block closes the stream
     * on every path, including the early ERROR_FILE_CREATE_FAILED return, so each call opens the
     * file in append mode afresh.
     */
    private static int writeToFile(String operate) {
        String latestFileName = resolveWriteFileName();
        if (null == latestFileName)
            return ERROR_LOG_FILE_ACCESS_DENIED;

        int ret = SUCCESS;
        String filename = mLogDir + File.separator + latestFileName;
        try {
            File file = new File(filename);
            if (!file.exists()) {
                boolean isSuccess = file.createNewFile();
                if (!isSuccess) {
                    Logger.info(TAG, "file create failed");
                    return ERROR_FILE_CREATE_FAILED;
                } else {
                    // 新文件先写入表头
                    if (null == outStream) {
                        // Opened here so the header goes into the new file ahead of the record.
                        outStream = new FileOutputStream(file, true);
                    }
                    writeHeader();
                }
            }
            if (null == outStream) {
                outStream = new FileOutputStream(file, true);
            }
            outStream.write(operate.getBytes(Charset.forName("UTF-8")));
        } catch (RuntimeException re) {
            // Both handlers return ERROR_WRITE_LOG; the record is not written and nothing retries
            // it.
            Logger.error(TAG, "write operate RuntimeException" + re);
            ret = ERROR_WRITE_LOG;
        } catch (Exception e) {
            Logger.error(TAG, "write operate Exception" + e);
            ret = ERROR_WRITE_LOG;
        } finally {
            closeStream();
        }
        return ret;
    }

    public enum OperateResult {
        SUCCESS, FAILED,
    }
}
