package com.huawei.pv.inverterapp.util;

/**
 * This class is to return some constant parameters.
 * 
 */
public class ConstantUtil {
    /**
     * This method is to return the device version code.
     * 
     * @return device version.
     */
    public static int getCode() {
        // A fixed constant; it is not read from the installed package.
        return 6221;
    }
}
