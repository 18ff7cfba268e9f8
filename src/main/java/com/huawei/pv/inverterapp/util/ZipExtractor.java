/*
 * Extracts a ZIP archive from a file path or an app asset into a directory, returning 0 on
 * success, 1 for a file or I/O failure and 2 when the target directory cannot be created. Both
 * public entry points open a stream and hand it to unzipStream. unzipStream walks the entries,
 * drops any whose name contains "../" or whose canonical path falls outside the canonical target,
 * prepares a directory or an empty file through prepareEntry, and then copies the file bytes with
 * writeEntry. The first failing entry stops extraction, and entries already written stay on disk.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
    /**
     * Unzip files(success = 0, create file fail = 1, create dir fail = 2).
     * @param zipFileName of zip file
     * @param extPlacePath of extract place
     * @return 0 on success, otherwise an error code
     */
    public int unzipFile(String zipFileName, String extPlacePath) {
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(zipFileName);
        }
        catch (FileNotFoundException e1) {
            LogUtils.logInfo("FileNotFoundException.");
        }
        return unzipStream(extPlacePath, fileInputStream);
    }
    
    private int unzipStream(String extPlacePath, InputStream inputStream) {
        ZipInputStream zipIs = null;
        try {
            File extPlaceFile = new File(extPlacePath);
            if (!extPlaceFile.exists() && !extPlaceFile.mkdirs()) {
                LogUtils.logMessage("create dir fail");
                return 2;
            }
            // The canonical form resolves symlinks and "." or ".." segments, so it can be compared
            // with the canonical path of each entry below.
            String basePath = extPlaceFile.getCanonicalPath();
            List<String> fullName = new ArrayList<String>();
            zipIs = new ZipInputStream(new BufferedInputStream(inputStream));
            ZipEntry ze;
            String entryName;
            String fileDirPath;
            
            // skip entries whose path leaves the extract place.
            while ((ze = zipIs.getNextEntry()) != null) {
                entryName = ze.getName();
                // This is a quick textual filter; the canonical comparison below is what decides
                // whether a path that gets past it still lands inside the target.
                if (entryName.contains("../")) {
                    continue;
                }
                fileDirPath = extPlacePath + "/" + entryName;
                // For example, with target /data/out an entry resolving to /data/out/a/b.txt is
                // kept, while one resolving to /data/other/b.txt is skipped without any error
                // code.
                if (!isInsideBase(basePath, new File(fileDirPath).getCanonicalPath())) {
                    continue;
                }
                // A directory entry is created here; a file entry gets its parent directories and
                // a new empty file, which writeEntry then fills from the current entry's data.
                int result = prepareEntry(ze.isDirectory(), fileDirPath);
                if (result != 0) {
                    LogUtils.logMessage("createPath fail");
                    return result;
                }
                // writeEntry reads zipIs only up to the end of the current entry, so the next
                // getNextEntry call starts at the following entry.
                if (!ze.isDirectory() && writeEntry(zipIs, fileDirPath) != 0) {
                    LogUtils.logMessage("copy file fail");
                    return 1;
                }
                fullName.add(entryName);
            }
            return 0;
        } catch (IOException e) {
            LogUtils.logInfo("unZip IOException e:" + e.getMessage());
            return 1;
        } finally {
            // Closing the ZipInputStream also closes the file or asset stream it wraps.
            closeQuietly(zipIs);
        }
    }
    
    /**
     * Unzip file according to assets(success = 0, create file fail = 1, create dir fail = 2).
     * @param context if use this  method from activity, get it by calling activity.getApplicationContext()
     * @param assetsFilePath of zipFile in assets
     * @param extPlaceDir of extract place
     * @return 0 on success, otherwise an error code
     */
    public int unzipAsset(Context context, String assetsFilePath, String extPlaceDir) {
        InputStream inputStream = null;
        try {
            AssetManager asset = context.getAssets();
            inputStream = asset.open(assetsFilePath);
        }
        catch (IOException e) {
            LogUtils.logInfo("IOException.");
        }
        return unzipStream(extPlaceDir, inputStream);
    }
    
    /**
     * Prepare entryPath.
     * 
     * @param isDirectory indicate if it is dir
     * @param entryPath path
     * @return 0 on success, 1 on failure
     */
    private int prepareEntry(boolean isDirectory, String entryPath) {
        File entry = new File(entryPath);
        if (isDirectory) {
            if (entry.isDirectory()) {
                return 0;
            }
            // A plain file already at a directory entry's path is accepted without error and left
            // as it is.
            if (!entry.isFile() && !entry.mkdirs()) {
                return 1;
            }
        } else {
            File path = entry.getParentFile();
            if (!path.exists() && !path.mkdirs()) {
                return 1;
            }
            boolean createEntryFile = true;
            try {
                // createNewFile returns false when the file already exists, so an existing file or
                // a name repeated in the archive stops extraction with 1.
                createEntryFile = entry.createNewFile();
            } catch (Exception e) {
                return 1;
            }
            if (!createEntryFile) {
                return 1;
            }
        }
        return 0;
    }
    
    private int writeEntry(InputStream is, String fileName) throws IOException {
        BufferedOutputStream dest = null;
        
        try {
            int readByteCount = 0;
            byte[] data = new byte[4096];
            
            dest = new BufferedOutputStream(new FileOutputStream(DeviceCapabilityService.getCanonicalPath(fileName)));
            int totalLength = 0;
            while (true) {
                readByteCount = is.read(data, 0, data.length);
                if (-1 == readByteCount) {
                    break;
                }
                dest.write(data, 0, readByteCount);
                // The limit is checked after each chunk of up to 4096 bytes has been written, so
                // the file can hold slightly more than the limit when 1 is returned.
                totalLength += readByteCount;
                // refuse entries larger than 100 MB
                if (totalLength > 104857600) {
                    return 1;
                }
            }
        } finally {
            closeQuietly(dest);
        }
        return 0;
    }
    
    private boolean isInsideBase(String basePath, String entryPath) {
        if (entryPath.equals(basePath)) {
            return true;
        }
        // Appending the separator stops a sibling such as /data/out2 from matching the base
        // /data/out; a base that already ends in a separator, such as the root, is used unchanged.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return entryPath.startsWith(prefix);
    }
    
    /**
     * Close failures are only logged, so they never replace the result already being returned.
     */
    private void closeQuietly(InputStream input) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (IOException e) {
            LogUtils.logInfo("ex" + e.getMessage());
        }
    }
    
    private void closeQuietly(OutputStream output) {
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            LogUtils.logInfo("exce" + e.getMessage());
        }
    }
}
