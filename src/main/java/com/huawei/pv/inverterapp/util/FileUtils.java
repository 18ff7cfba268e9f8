package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers: asset copy, sizes, directories, whole-file reads, and the check that the
 * package is signed with the certificate the build declares.
 */
public class FileUtils {
    /**
     * SHA-256 of the signing certificate that the build declares (the DER certificate
     * src/main/signing/app-cert.der). A package signed with anything else counts as modified.
     */
    public static final String SIGNING_CERT_SHA256 =
        "5127e8ff2a708c9599f8fb8340bfbf2d04c1bb1081a86c18fc0abfd627ffc74f";

    private static final int BUFFER_SIZE = 8192;

    private static final long KB = 1024L;

    /**
     * Copies an asset to a file, replacing the file.
     *
     * @param context any context
     * @param assetName asset path, e.g. "SunApp.db"
     * @param destPath target file path
     * @return true when the whole asset was written
     */
    public boolean copyAssetFile(Context context, String assetName, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            LogUtils.logInfo("copyAssetFile mkdirs fail: " + parent);
            return false;
        }
        try (InputStream in = context.getAssets().open(assetName);
            OutputStream out = new FileOutputStream(dest)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            LogUtils.logInfo("copyAssetFile fail: " + e.getMessage());
            return false;
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    /**
     * Tells whether the package is signed with anything other than the certificate the build
     * declares ({@link #SIGNING_CERT_SHA256}). A package that can't be found, has no signature or
     * has any other signer counts as modified.
     *
     * @param context any context
     * @param packageName the package to check
     * @return true when the signature is not the declared one
     */
    @SuppressWarnings("deprecation")
    public static boolean isSignatureModified(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return true;
            }
            for (Signature signature : signatures) {
                if (!SIGNING_CERT_SHA256.equalsIgnoreCase(sha256Hex(signature.toByteArray()))) {
                    return true;
                }
            }
            return false;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            LogUtils.logInfo("signature check fail: " + e.getMessage());
            return true;
        }
    }

    private static String sha256Hex(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder builder = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            builder.append(String.format(Locale.US, "%02x", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Returns the size of a file, or of all files under a directory.
     *
     * @param file file or directory
     * @return the size in bytes, 0 when it does not exist
     */
    public static long getFileSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getFileSize(child);
            }
        }
        return size;
    }

    /**
     * Formats a byte count for display, e.g. "512.00B", "1.50KB", "2.00MB" or "1.20GB" (the feedback
     * screen cuts the ".00B" of a byte count).
     *
     * @param size bytes
     * @return the text
     */
    public static String formatFileSize(long size) {
        if (size < KB) {
            return String.format(Locale.US, "%.2fB", (double) size);
        } else if (size < KB * KB) {
            return String.format(Locale.US, "%.2fKB", size / (double) KB);
        } else if (size < KB * KB * KB) {
            return String.format(Locale.US, "%.2fMB", size / (double) (KB * KB));
        }
        return String.format(Locale.US, "%.2fGB", size / (double) (KB * KB * KB));
    }

    /**
     * Creates an empty file for a camera photo in the app's picture folder.
     *
     * @param activity current activity
     * @return the new file
     * @throws IOException when the file can't be created
     */
    public static File createImageFile(Activity activity) throws IOException {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = activity.getFilesDir();
        }
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile(name, ".jpg", dir);
    }

    /**
     * Makes sure a directory exists.
     *
     * @param path directory path
     * @return true when the directory exists afterwards
     */
    public static boolean createDirectory(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Deletes a file, or a directory with everything in it.
     *
     * @param path file or directory path
     * @return true when nothing is left at the path
     */
    public static boolean deleteDirectory(String path) {
        File file = new File(path);
        clearDirectory(path);
        if (file.exists() && !file.delete()) {
            LogUtils.logInfo("delete fail: " + path);
        }
        return !file.exists();
    }

    /**
     * Deletes everything inside a directory and keeps the directory.
     *
     * @param path directory path
     */
    public static void clearDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            deleteDirectory(child.getPath());
        }
    }

    /**
     * Tells whether external storage is mounted for reading and writing.
     *
     * @return true when mounted
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns the app's cache directory, for temporary files.
     *
     * @return the directory path
     */
    public static String getTempDir() {
        return MyApplication.getInstance().getCacheDir().getPath();
    }

    /**
     * Reads a whole file as UTF-8 text.
     *
     * @param path file path
     * @return the text, or null when the file can't be read
     */
    public static String readFile(String path) {
        try (InputStream in = new FileInputStream(path); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            copy(in, out);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtils.logInfo("readFile fail: " + e.getMessage());
            return null;
        }
    }
}
