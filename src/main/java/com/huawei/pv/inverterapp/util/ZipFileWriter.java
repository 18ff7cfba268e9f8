/*
 * Writes files and directory trees into a ZipOutputStream that is already open, naming each entry
 * by a prefix plus the file name. addEntry dispatches on file versus directory, addDirectory
 * recurses through addEntry with the directory name and a slash appended to the prefix, and
 * addFile copies the bytes in 1 MB chunks. The caller owns the stream and must close it.
 */
package com.huawei.pv.inverterapp.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipFileWriter {
    private void addDirectory(File directory, ZipOutputStream zos, String path) {
        if (!directory.exists()) {
            return;
        }
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        // For example, directory logs holding a.txt, added with prefix "", yields the entry
        // logs/a.txt; an empty or unlistable directory yields no entry at all.
        String entry = path + directory.getName() + "/";
        for (int i = 0; i < files.length; i++) {
            addEntry(files[i], zos, entry);
        }
    }
    
    private void addFile(File file, ZipOutputStream zos, String path) {
        if (!file.exists()) {
            return;
        }
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(file));
            // Read or write errors are logged and swallowed, so the remaining files of a tree are
            // still added.
            ZipEntry entry = new ZipEntry(path + file.getName());
            zos.putNextEntry(entry);
            int count;
            byte[] data = new byte[1048576];
            while ((count = bis.read(data, 0, 1048576)) != -1) {
                zos.write(data, 0, count);
            }
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("compress2File fail!");
        } catch (IOException e) {
            LogUtils.logInfo("compress2File fail: " + e.getMessage());
        } finally {
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    LogUtils.logInfo("" + e.getMessage());
                }
            }
        }
    }
    
    public void addEntry(File file, ZipOutputStream zos, String path) {
        if (file.isFile()) {
            addFile(file, zos, path);
        } else {
            addDirectory(file, zos, path);
        }
    }
}
