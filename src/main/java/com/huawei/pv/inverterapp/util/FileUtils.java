package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.bean.FileGroup;
import com.huawei.pv.inverterapp.bean.FileInfo;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * File helpers: asset copy, sizes, directories, whole-file reads, and the check that the
 * package is signed with the certificate the build declares.
 * Obtains information about files and folders in a specified directory.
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
     * Shared across all callers because it is static.
     */
    static FileOutputStream outputStream;

    /**
     * Storage directory for format files.
     */
    public static final String formatDir = Environment.getExternalStorageDirectory() + "/formats/";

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

    /**
     * Create a file.
     *
     * @param file file
     */
    public static void createFile(File file) {
        // A false result from createNewFile, including when the file already exists, is only
        // logged. The caller is not told.
        try {
            if (file != null && !file.createNewFile()) {
                LogUtils.logInfo("file.createNewFile false");
            }
        } catch (IOException e) {
            LogUtils.logInfo(formatStackTrace(e.getStackTrace()));
        }
    }

    /**
     * Create the directory.
     *
     * @param file file directory
     */
    public static void makeDirs(File file) {
        // mkdirs also returns false when the directory already exists, so the log line does not by
        // itself mean failure.
        try {
            if (file != null && !file.mkdirs()) {
                LogUtils.logInfo("file.mkdirs false");
            }
        } catch (SecurityException e) {
            LogUtils.logInfo(formatStackTrace(e.getStackTrace()));
        }
    }

    /**
     * Delete a file.
     *
     * @param file file to be deleted
     */
    public static boolean deleteFile(File file) {
        // Returns false for a null file, a refused delete or a SecurityException. The three cases
        // cannot be told apart.
        try {
            if (file != null) {
                return file.delete();

            }
        } catch (SecurityException e) {
            LogUtils.logInfo(formatStackTrace(e.getStackTrace()));
        }
        return false;
    }

    /**
     * Format the error stack information. Only the following stack information is saved.
     *
     * @param traceElement Stack exception information
     */
    public static String formatStackTrace(StackTraceElement[] traceElement) {
        // Keeps at most five frames, indexes 1 to 5, and always drops frame 0. A 10-frame trace
        // gives five lines, and an empty array gives "".
        String msgDetail = "";
        for (int i = 0; i < traceElement.length; i++) {
            StackTraceElement element = traceElement[i];
            if (i > 0 && i < 6) {
                msgDetail += element.getFileName() + ":" + element.getMethodName() + ":"
                        + element.getLineNumber() + "\n";
            } else if (i >= 6) {
                return msgDetail;
            }
        }
        return msgDetail;
    }

    /**
     * Constructs the file tree.
     * Get all directories and files in the specified directory and save them in the
     * fileGroup data structure, the folder is stored in the fileGroup.fileName, and the file is stored
     * in the fileGroup.files.
     *
     * @param filePath file folder path
     * @param dataPath data Folder directory
     */
    public static ArrayList<FileGroup> buildFileTree(String filePath, File dataPath) {
        // Each subdirectory becomes its own group, holding every file beneath it in one flat list.
        // Loose files in the root go into one group named "document".
        ArrayList<FileGroup> fileGroupList = new ArrayList<>();
        FileGroup fileGroup = new FileGroup();
        fileGroup.setFiles(new ArrayList<FileInfo>());
        fileGroup.setName("document");

        // A non-null filePath always overrides the dataPath argument.
        if (filePath != null) {
            dataPath = new File(filePath);
        }

        try {
            if (dataPath != null && dataPath.exists()) {
                File[] list = dataPath.listFiles();
                if (list != null) {
                    for (int index = 0; index < list.length; index++) {
                        FileGroup subFile = new FileGroup();
                        File file = list[index];
                        if (!file.isDirectory()) {
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setName(file.getName());
                            fileInfo.setFilePath(file.getPath());
                            fileInfo.setSize(FileUtils.formatFileSize(FileUtils.getFileSize(file)));
                            fileGroup.getFiles().add(fileInfo);
                            long modifiedTime = file.lastModified();
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                            Date dt = new Date(modifiedTime);
                            String modifyTime = format.format(dt);
                            fileInfo.setFileModify(modifyTime);
                        } else {
                            subFile.setName(file.getName());
                            subFile.setFiles(listFilesRecursive(file.getAbsoluteFile()));
                            fileGroupList.add(subFile);
                        }
                    }
                }
                // The "document" group is added after all directory groups, and only when the root
                // held at least one plain file.
                if (fileGroup.getFiles().size() != 0) {
                    fileGroupList.add(fileGroup);
                }
            }
        } catch (Exception exception) {
            // On an exception the groups collected so far are still returned.
            LogUtils.logInfo("getParentFile Exception e:" + exception.getMessage());
        }

        return fileGroupList;
    }

    /**
     * Get all folders and files in the specified directory (recursive).
     *
     * @param dataPath the data directory
     * @return ArrayList of fileInfo
     */
    private static ArrayList<FileInfo> listFilesRecursive(File dataPath) {
        // Nested directories are flattened, and their names are not recorded, only the files
        // inside them.
        ArrayList<FileInfo> fileInfoList = new ArrayList<>();

        try {
            if (dataPath != null && dataPath.exists()) {
                File[] list = dataPath.listFiles();
                if (list != null) {
                    for (int index = 0; index < list.length; index++) {
                        FileInfo fileInfo = new FileInfo();
                        File file = list[index];
                        if (file.isDirectory()) {
                            fileInfoList.addAll(listFilesRecursive(file));
                        } else {
                            fileInfo.setName(file.getName());
                            fileInfo.setFilePath(file.getPath());
                            fileInfo.setSize(FileUtils.formatFileSize(FileUtils.getFileSize(file)));
                            long modifiedTime = file.lastModified();
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
                            Date dt = new Date(modifiedTime);
                            String modifyTime = format.format(dt);
                            fileInfo.setFileModify(modifyTime);
                            fileInfoList.add(fileInfo);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            LogUtils.logInfo("getChildFile Exception e:" + exception.getMessage());
        }

        return fileInfoList;
    }

    /**
     * Loads the content in a CSV file into the list buffer.
     *
     * @param fileName the file name
     * @param list     a list of storage
     */
    public static boolean loadCsvRows(String fileName, List list) {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;

        try {
            // The list is cleared only after the header has been read and passed the length check.
            // Failing before that leaves the caller's list untouched.
            fileInputStream = new FileInputStream(new File(fileName));
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            reader = new BufferedReader(inputStreamReader);

            // The first line is a header and is skipped.
            String mLine = reader.readLine();
            if (mLine != null && mLine.length() >= 1024 * 1024 * 10) { // Lines of 10 M characters or more are rejected.
                LogUtils.logInfo("1:input too long:" + mLine.length());
                throw new Exception("input too long");
            }

            // If a later row is too long, the rows already added stay in the list while the method
            // returns false.
            if (list.size() > 0) {
                list.clear();
            }

            int lineNum = 0;
            while (true) {
                mLine = reader.readLine();
                if (mLine == null) {
                    break;
                }

                if (mLine.length() >= 1024 * 1024 * 10) {
                    LogUtils.logInfo("2:input too long:" + mLine.length());
                    throw new Exception("input too long");
                }

                // The line is trimmed before splitting. String.split drops trailing empty fields,
                // so "A1,v2," yields two fields and the row is skipped.
                String[] data = mLine.trim().split(",");
                // lineNum counts every data row, skipped ones included, so the model is the row's
                // position. For rows "a,b,c", "x" and "d,e,f", the models are "1" and "3".
                lineNum++;
                if (data.length != 3) {
                    continue;
                }

                EsnInfo info = new EsnInfo();
                info.setEsnModel(lineNum + "");
                info.setEsnNo(data[0]);
                info.setEsnVersion(data[1]);
                info.setDeviceName(data[2]);
                list.add(info);
            }
        } catch (FileNotFoundException e1) {
            LogUtils.logInfo("getCSVFile fail!");
            return false;
        } catch (UnsupportedEncodingException e1) {
            LogUtils.logInfo("UnsupportedEncodingException :" + e1.getMessage());
            return false;
        } catch (Exception e2) {
            LogUtils.logInfo("Exception:" + e2.getMessage());
            return false;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    LogUtils.logInfo("close ioexception:" + e.getMessage());
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    LogUtils.logInfo("close ioexception:" + e.getMessage());
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e1) {
                    LogUtils.logInfo("close ioexception:" + e1.getMessage());
                }
            }
        }
        return true;
    }

    /**
     * List all csv files in the sub path.
     *
     * @param context context
     * @return ArrayList of csv files
     */
    public static List<HashMap<String, String>> listCsvFiles(Context context) {
        // Only this one directory is scanned, not subdirectories, and only names are returned, not
        // paths.
        String fileDirName = MyApplication.getFileStorePath(context, true, false);
        java.util.List<HashMap<String, String>> files = new ArrayList<>();
        File file = new File(fileDirName);
        File[] fileList = file.listFiles();
        if (fileList != null) {
            for (int i = 0; i < fileList.length; i++) {
                // Only the exact suffixes ".csv" and ".CSV" match, so "data.Csv" is left out.
                if (fileList[i].getName().endsWith(".csv") || fileList[i].getName().endsWith(".CSV")) {
                    HashMap<String, String> fileMap = new HashMap<>();
                    fileMap.put("file_name", fileList[i].getName());
                    files.add(fileMap);
                }
            }
        }

        return files;
    }

    /**
     * Checks a CSV file of SNs: each line after the header holds SN, location no and device name.
     *
     * @param filePath file address
     */
    public static boolean checkSnFile(String filePath) {
        // The existence check runs before the extension check, so a missing file returns false
        // with no toast.
        File file = new File(filePath);
        // If the file does not exist, return
        if (!file.exists()) {
            return false;
        }
        MyApplication context = MyApplication.getInstance();

        // This is a case-sensitive substring test, not a suffix test, so "a.csv.bak" passes and
        // "a.CSV" is rejected.
        if (!TextUtils.isEmpty(filePath) && filePath.indexOf(".csv") == -1) {
            ToastUtil.showToast(context.getResources().getString(R.string.not_csv_file));
            return false;
        }

        // If the file has no content, return.
        long fileLength = file.length();
        if (fileLength == 0) {
            ToastUtil.showToast(context.getResources().getString(R.string.file_sn_empty));
            return false;
        }
        boolean hasQualifiedSn = false;
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream, "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);
            String line = bufferedReader.readLine();
            // An empty first line counts as having no SN header.
            if (TextUtils.isEmpty(line)) {
                ToastUtil.showToast(context.getResources().getString(R.string.file_no_sn));
                return false;
            }
            // The header line must contain "SN".
            int snIndex = line.lastIndexOf("SN");
            if (snIndex >= 0) {
                int lineNum = 0;
                while ((line = bufferedReader.readLine()) != null) {
                    // Counts only rows of three fields, the ones loadCsvRows imports, so a file
                    // without any such row is rejected below.
                    LogUtils.logInfo("csv line info " + line);
                    String[] snInfo = line.split(",");
                    if (snInfo == null || snInfo.length != 3) {
                        continue;
                    }
                    lineNum++;
                    String snCode = snInfo[0];

                    // The SN may only contain letters, digits and _#().-
                    if (!snCode.matches("^[0-9a-zA-Z_#().-]+")) {
                        ToastUtil.showToast(context.getResources().getString(R.string.sn_name_rule_msg));
                        return false;
                    }

                    // Up to 20 characters is accepted. The first bad SN stops the scan and returns
                    // false.
                    if (snCode.length() > 20) {
                        ToastUtil.showToast(context.getResources().getString(R.string.sn_length_is_too_long));
                        return false;
                    }
                }
                if (lineNum == 0) {
                    ToastUtil.showToast(context.getResources().getString(R.string.file_sn_empty));
                    return false;
                }
                hasQualifiedSn = true;
            } else {
                ToastUtil.showToast(context.getResources().getString(R.string.file_no_sn));
            }
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("No file has been found : " + filePath);
            return false;
        } catch (IOException e) {
            LogUtils.logInfo("Error occurs in Input & Output stream : " + e.getMessage());
            return false;
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e1) {
                LogUtils.logInfo("fileInputStream close fail :" + e1.getMessage());
            }
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e1) {
                LogUtils.logInfo("inputStreamReader close fail :" + e1.getMessage());
            }
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
            } catch (IOException e1) {
                LogUtils.logInfo("reader close fail :" + e1.getMessage());
            }
        }
        return hasQualifiedSn;
    }
}
