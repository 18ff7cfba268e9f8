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
     * 0, if both are equal or an id is not a number.
     */
    public int compareByNumber(DeviceInfo o1, DeviceInfo o2) {
        // Ids are compared as ints, so "10" sorts after "9". A null or non-numeric id on either
        // side makes the pair compare as equal, and it is only logged.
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
        }

        return result;
    }
}
