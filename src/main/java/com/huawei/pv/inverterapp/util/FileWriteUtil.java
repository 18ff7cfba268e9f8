/*
 * Writes a whole byte array or string to a file, replacing anything already in it. writeBytes
 * builds the target from a directory and a file name and creates the directory first; writeString
 * writes UTF-8 text to a full path and creates no directories. Both catch I/O errors and only log
 * them, so callers get no sign of failure.
 */
package com.huawei.pv.inverterapp.util;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * name：FileWriteUtil <br>
 */
public class FileWriteUtil{

    /**
     * write bytes to a file in the given directory, creating the directory if needed
     *
     * @param content : byte[]
     * @param path : String
     * @param fileName :String
     */
    public static void writeBytes(byte[] content, String path, String fileName) {
        // Path and name are joined with no separator, so path must end in one: "/data/logs/" plus
        // "a.bin" gives "/data/logs/a.bin".
        String filePath = path + InverterConfig.trimToEmpty(fileName);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);
            File dirFile = new File(path);
            // mkdirs also creates missing parents; if the directory still doesn't exist, opening
            // the file below throws FileNotFoundException, which is caught and logged.
            if (!dirFile.exists()) {
                boolean mkdirSuccess = dirFile.mkdirs();
                if (!mkdirSuccess) {
                    LogUtils.logInfo("LogManagementActivity mkdir fail!");
                }
            }
            // Opened without the append flag, so any existing file is truncated first.
            fos = new FileOutputStream(file);
            // The 1048576-byte buffer equals 1 MiB; arrays at least that long are written straight
            // through to fos.
            bos = new BufferedOutputStream(fos, 1048576);
            // A null content throws NullPointerException here, which no catch below handles.
            bos.write(content, 0, content.length);

            bos.flush();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 method name --> contentToFile :" + e.getMessage());
        } finally {
            // On success bos was already flushed, so closing fos before bos loses no bytes.
            if (fos != null) {
                try {
                    fos.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("4 method name --> contentToFile :" + e.getMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("6 method name --> contentToFile :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Writes content as UTF-8 to the file at path, replacing earlier contents; the parent
     * directory must already exist.
     */
    public static void writeString(String path, String content) {
        FileOutputStream fos = null;
        BufferedWriter bw = null;
        try {
            File file = new File(path);
            fos = new FileOutputStream(file);
            bw = new BufferedWriter(new OutputStreamWriter(fos, "UTF-8"));
            fos.flush();
            // A null content throws NullPointerException, which is not caught here.
            bw.write(content);

            // The text reaches the file only with this flush, or with the close in finally.
            bw.flush();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("method name --> fileWriter fail!");
        } catch (IOException e) {
            LogUtils.logInfo("method name --> fileWriter :" + e.getMessage());
        } finally {
            // Closing bw also closes the OutputStreamWriter and fos; the separate fos close covers
            // the case where bw was never built.
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    LogUtils.logInfo("method name --> fileWriter :" + e.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    LogUtils.logInfo("method name --> fileWriter :" + e.getMessage());
                }
            }
        }
    }
}
