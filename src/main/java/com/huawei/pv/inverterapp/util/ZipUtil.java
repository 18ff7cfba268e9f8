/*
 * Builds a ZIP file at the path given to the constructor from one path, several paths or a
 * directory's contents, and leaves the entry writing to ZipFileWriter. Each compress call opens
 * the target with FileOutputStream, which replaces any earlier contents, and chains a CRC32
 * CheckedOutputStream and a ZipOutputStream on top. I/O errors are logged rather than thrown.
 */
package com.huawei.pv.inverterapp.util;

import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
    
    private File zipFile;
    private ZipFileWriter entryWriter;
    
    /**
     * @param targetPath path of the zip file to write.
     */
    public ZipUtil(String targetPath) {
        // TextUtils.isEmpty also treats null as empty; in that case both fields stay null, so the
        // compress methods need a non-empty target path to have been given.
        if (!TextUtils.isEmpty(targetPath)) {
            zipFile = new File(targetPath);
            entryWriter = new ZipFileWriter();
        }
    }
    
    /**
     * Compress sourcePath.
     * @param path SourcePath.
     */
    public void compressPath(String path) {
        File compressedPath = new File(path);
        CheckedOutputStream cos = null;
        ZipOutputStream zos = null;
        BufferedOutputStream bos = null;
        try {
            // If the source does not exist and can be created, it becomes an empty file, and the
            // archive then gets one empty entry with that name.
            if (!compressedPath.exists()) {
                if (!compressedPath.createNewFile()) {
                    LogUtils.logInfo("ZipCompUtil : create new  file fail");
                }
            }
            FileOutputStream out = new FileOutputStream(zipFile);
            cos = new CheckedOutputStream(out, new CRC32());
            bos = new BufferedOutputStream(cos);
            zos = new ZipOutputStream(bos);
            // With prefix "", the source's own name tops every entry: a source logs that holds
            // a.txt gives the entry logs/a.txt.
            entryWriter.addEntry(compressedPath, zos, "");
            zos.flush();
            bos.flush();
            cos.flush();
        } catch (FileNotFoundException e1) {
            LogUtils.logInfo("compress fail1!" + e1.getMessage());
        } catch (IOException e2) {
            LogUtils.logInfo("compress fail1: " + e2.getMessage());
        } finally {
            // zos is closed first because its close writes the end of the archive through bos and
            // cos; closing it also closes the streams it wraps.
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e3) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e3.getMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e4) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e4.getMessage());
                }
            }
            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e.getMessage());
                }
            }
        }
    }
    
    /**
     * Compress sourcePaths.
     * @param sourcePaths sourcePath.
     */
    public void compressFiles(String... sourcePaths) {
        try {
            FileOutputStream out = new FileOutputStream(zipFile);
            CheckedOutputStream cos = new CheckedOutputStream(out, new CRC32());
            ZipOutputStream zos = new ZipOutputStream(cos);
            // Each source is added at the archive root under its own name, and a directory brings
            // its whole tree with it.
            for (int i = 0; i < sourcePaths.length; i++) {
                File tempFile = new File(sourcePaths[i]);
                entryWriter.addEntry(tempFile, zos, "");
            }
            // Closing finishes the archive and closes cos and the file stream beneath it.
            zos.close();
        } catch (Exception ex) {
            LogUtils.logInfo("exe" + ex.getMessage());
        }
    }
    
    /**
     * Compress directory.
     * @param sourceDirectory sourceDir.
     */
    public void compressDirectory(String sourceDirectory) {
        File compressedDir = new File(sourceDirectory);
        CheckedOutputStream cos = null;
        ZipOutputStream zos = null;
        BufferedOutputStream bos = null;
        try {
            if (!compressedDir.exists()) {
                if (!compressedDir.createNewFile()) {
                    LogUtils.logInfo("ZipCompUtil : create new  file fail");
                }
            }
            FileOutputStream out = new FileOutputStream(zipFile);
            cos = new CheckedOutputStream(out, new CRC32());
            bos = new BufferedOutputStream(cos);
            zos = new ZipOutputStream(bos);
            if (compressedDir.isDirectory()) {
                File[] compressedFiles = compressedDir.listFiles();
                if (compressedFiles != null) {
                    for (int i = 0; i < compressedFiles.length; i++) {
                        entryWriter.addEntry(compressedFiles[i], zos, "");
                        // Flushing after each child pushes its bytes through the buffered chain to
                        // the file before the next child starts.
                        zos.flush();
                        bos.flush();
                        cos.flush();
                    }
                }
            }
        } catch (FileNotFoundException e1) {
            LogUtils.logInfo("compress fail!" + e1.getMessage());
        } catch (IOException e2) {
            LogUtils.logInfo("compress fail: " + e2.getMessage());
        } finally {
            if (zos != null) {
                try {
                    zos.close();
                } catch (IOException e3) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e3.getMessage());
                }
            }
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e4) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e4.getMessage());
                }
            }
            if (cos != null) {
                try {
                    cos.close();
                } catch (IOException e5) {
                    LogUtils.logInfo("zipCompUtil close stream IOException" + e5.getMessage());
                }
            }
        }
    }
}
