package com.huawei.pv.inverterapp.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * This class contains method for checking root access.
 *
 */
public class RootChecker {
    private static String suPrimaryPath = "/system/bin/su";
    private static String suSecondaryPath = "/system/xbin/su";
    static FileOutputStream logStream = null;

    /** Directory for format files on the external storage. */
    public static final String formatDirectory = Environment
            .getExternalStorageDirectory() + "/formats/";

    /***
     * This is used to get root status.
     * @return true if an su binary is present
     */
    public static boolean isRooted() {
        // Only the two fixed su paths are checked. A SecurityException while probing leaves the
        // result false.
        boolean root = false;
        try {
            File file = new File(suPrimaryPath);
            File file1 = new File(suSecondaryPath);
            if (file.exists() || file1.exists()) {
                root = true;
            }
        } catch (SecurityException e) {
            LogUtils.logInfo("Get root error !");
        }
        return root;
    }
}
