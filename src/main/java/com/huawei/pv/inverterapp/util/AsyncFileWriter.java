/*
 * Appends one line of UTF-8 text to a file, either on a shared single-thread executor through
 * appendLineAsync or directly through saveDataFile. With fromPath true the queued task resolves
 * the path itself with getFileFromPath and appends; otherwise it hands off to saveDataFile, which
 * first prefixes the app files directory. getFileFromPath creates an empty file when none exists,
 * so the exists() checks after it only drop a write when the path is empty or creation failed.
 * Tasks on the single executor thread run one at a time in submission order, so lines queued for
 * the same file are not interleaved.
 */
package com.huawei.pv.inverterapp.util;

import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Async operation on files for log <br>
 * 
 * Only has single thread to write/read to file to avoid of file operation sequence error with file
 * content destroy <br>
 *
 * 
 */
public class AsyncFileWriter {
    /**
     * write data file
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * async write data file
     * 
     * @param path file path, or file name inside the app files directory
     * @param content data string
     * @param fromPath true if path is a full file path
     */
    protected static void appendLineAsync(final String path, final String content,
        final boolean fromPath) {

        // The executor has one thread, so each task finishes before the next starts and lines land
        // in the order appendLineAsync was called.
        executor.execute(new Runnable() {

            @Override
            public void run() {
                // fromPath picks between using path exactly as given and resolving it under the
                // app files directory in saveDataFile.
                if (fromPath) {
                    File file = getFileFromPath(path);
                    // A null file means the path was empty; a missing file means createNewFile
                    // failed, and either way the line is dropped silently.
                    if (file == null || !file.exists()) {
                        return;
                    }
                    FileOutputStream outputStream = null;
                    OutputStreamWriter outputStreamWriter = null;
                    BufferedWriter bufferWriter = null;
                    PrintWriter printWriter = null;
                    try {
                        // The true flag opens in append mode, so earlier lines stay and each call
                        // adds exactly one line at the end.
                        outputStream = new FileOutputStream(file, true);
                        outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
                        bufferWriter = new BufferedWriter(outputStreamWriter);
                        printWriter = new PrintWriter(bufferWriter);

                        // println adds the line separator after content, which is what makes each
                        // call one line.
                        printWriter.println(content);
                        // PrintWriter never throws IOException itself, so the catch below is
                        // reached only by opening the stream or building the UTF-8 writer.
                        printWriter.flush();
                    } catch (IOException e) {
                        LogUtils.logInfo(e.getMessage());
                    } finally {
                        // Closing printWriter closes the whole chain; the later closes matter when
                        // construction stopped partway, for example when the stream opened but a
                        // writer was never built.
                        try {
                            if (printWriter != null) {
                                printWriter.close();
                            }
                            if (bufferWriter != null) {
                                bufferWriter.close();
                            }
                            if (outputStreamWriter != null) {
                                outputStreamWriter.close();
                            }
                            if (outputStream != null) {
                                outputStream.close();
                            }
                        } catch (IOException e) {
                            LogUtils.logInfo(e.getMessage());
                        }
                    }
                } else {
                    // This still runs on the executor thread, so the same ordering holds for names
                    // inside the files directory.
                    saveDataFile(path, content);
                }
            }
        });
    }

    /**
     * save log to file
     * 
     * @param path data file path
     * @param content file data content
     */
    protected static void saveDataFile(String path, String content) {
        // The name is joined to the files directory with a slash, so "log.txt" becomes the files
        // directory path followed by "/log.txt".
        File file = getFileFromPath(MyApplication.getInstance().getFilesDir() + "/" + path);

        if (file == null || !file.exists()) {
            return;
        }
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferWriter = null;
        PrintWriter printWriter = null;
        try {
            fileOutputStream = new FileOutputStream(file, true);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            bufferWriter = new BufferedWriter(outputStreamWriter);
            printWriter = new PrintWriter(bufferWriter);

            printWriter.println(content);
            printWriter.flush();
        } catch (FileNotFoundException e) {
            // Raised when the FileOutputStream can't be opened for writing; other I/O errors fall
            // through to the next catch.
            LogUtils.logInfo("saveDataFile error!");
        } catch (IOException e) {
            LogUtils.logInfo("saveDataFile error:" + e.getMessage());
        } finally {
            // Each layer is closed in its own try, so a failure closing one still lets the layers
            // beneath it be closed.
            try {
                if (printWriter != null) {
                    printWriter.close();
                }

                if (bufferWriter != null) {
                    bufferWriter.close();
                }
            } catch (Exception e) {
                LogUtils.logInfo("saveDataFile outputstream close error:" + e.getMessage());
            }

            try {
                if (outputStreamWriter != null) {
                    outputStreamWriter.close();
                }
            } catch (Exception e) {
                LogUtils.logInfo("saveDataFile outputstream close error:" + e.getMessage());
            }

            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                LogUtils.logInfo("saveDataFile outputstream close error:" + e.getMessage());
            }
        }

    }

    /**
     * return file as request
     * 
     * @param path file path
     * @return file
     */
    public static File getFileFromPath(String path) {
        // Null and empty paths both give null, which callers treat as nothing to write.
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.exists()) {
            try {
                // createNewFile returns false when the file already exists, so a false here is
                // logged but not treated as an error.
                boolean newFileSuccess = file.createNewFile();
                if (!newFileSuccess) {
                    LogUtils.logInfo("WriteFile createNewFile fail!");
                }
            } catch (IOException e) {
                LogUtils.logInfo("getFileFromPath error:" + e.getMessage());
            }
        }
        // The File is returned even when creation failed, so callers must check exists() before
        // writing.
        return file;
    }
}
