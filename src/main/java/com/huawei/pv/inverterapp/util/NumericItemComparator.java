package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.bean.DeviceInfo;

import java.util.Comparator;

/**
 * This class defining a comparator for DeviceInfo objects on the basis of integer values.
 *
 */
public class NumericItemComparator implements Comparator {
    /**
     * {@inheritDoc}
     */
    @Override
        public int compare(Object o1, Object o2) {
        // Both arguments must be DeviceInfo, or the casts throw ClassCastException.
        return compareByNumber((DeviceInfo)o1, (DeviceInfo)o2);
    }

    /**
     * It sorts device list based on Id's
     * @param o1 any DeviceInfo object
     * @param o2 any DeviceInfo object.
     * @return comparison if return value < 0 , than o1 is less than o2
     * if return value > 0 , than o2 is less than o1
     * 0, if both are equal. Numeric ids sort before non-numeric ones.
     */
    public int compareByNumber(DeviceInfo o1, DeviceInfo o2) {
        // Ids are compared as ints, so "10" sorts after "9". Null or non-numeric ids sort after
        // numeric ones (nulls first among them, others by text), and this is logged.
        String str1 = o1.getDeviceNum();
        String str2 = o2.getDeviceNum();
        int intA;
        int intB;
        int result = 0;
        try {
            intA = Integer.parseInt(str1);
            intB = Integer.parseInt(str2);
            if (intA > intB) {
                result = 1;
            } else if (intA < intB) {
                result = -1;
            } else {
                result = 0;
            }
        } catch (NumberFormatException ex) {
            LogUtils.logInfo("NumberFormatException:" + ex.getMessage());
            result = compareNonNumeric(str1, str2);
        }

        return result;
    }

    private static int compareNonNumeric(String str1, String str2) {
        boolean num1 = isNumeric(str1);
        boolean num2 = isNumeric(str2);
        if (num1 != num2) {
            return num1 ? -1 : 1;
        }
        if (str1 == null || str2 == null) {
            return str1 == null ? (str2 == null ? 0 : -1) : 1;
        }
        return Integer.signum(str1.compareTo(str2));
    }

    private static boolean isNumeric(String str) {
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
