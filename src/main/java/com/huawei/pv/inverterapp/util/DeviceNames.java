package com.huawei.pv.inverterapp.util;

import android.text.TextUtils;

import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

/**
 * This class resolves user-facing device names. It centralizes the naming rules for
 * display names, COM port suffixes and device type codes so each call site does not need to
 * duplicate them.
 */
public class DeviceNames {
    /**
     * isEmptyOr(com, false) is true only when com is empty, so a device without a COM port keeps
     * its bare name and gets no "(COM...)" suffix.
     */
    public static String resolveName(String name, String displayName, String com, String address) {
        return resolveNameWithFallback(name, displayName, com, address, isEmptyOr(com, false));
    }

    private static String resolveNameWithFallback(
            String name, String displayName, String com, String address, boolean isDefaultMock) {
        // A non-empty displayName always wins. name is read only when displayName is empty, and
        // must then be non-null.
        return TextUtils.isEmpty(displayName) ? resolveNameForCode(name, com, address, isDefaultMock) : displayName;
    }

    private static boolean isEmptyOr(String value, boolean defaultValue) {
        return TextUtils.isEmpty(value) ? true : defaultValue;
    }

    private static String resolveNameForCode(
            String name, String com, String address, boolean isDefaultMock) {
        // "SmartLogger2000" is returned as is, even when a COM port is set.
        return name.equals("SmartLogger2000") ? name : formatDeviceName(name, com, address, isDefaultMock);
    }

    private static String formatDeviceName(
            String name, String com, String address, boolean isDefaultMock) {
        // Example: name "Dev", com "1", address "3" gives "Dev(COM1-3)".
        return isDefaultMock
                ? name
                : name
                        + "(COM"
                        + com
                        + '-'
                        + address
                        + ')';
    }

    /**
     * Maps a device address of "0" or a known device type code to its device family name.
     *
     * @return the family name, or an empty string when the type is unknown
     */
    public static String getDeviceTypeName(String modbusId, String typeCode) {
        // The checks run in order and the first match wins, so address "0" gives "SmartLogger"
        // whatever the type code is.
        String resolvedType = "";
        if (!TextUtils.isEmpty(modbusId) && modbusId.equals("0")) {
            resolvedType = "SmartLogger";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33280")) {
            resolvedType = "SmartLogger";
        } else if (DeviceCapabilityService.isVersionSupported(typeCode)) {
            resolvedType = "Sun2000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("32773")) {
            resolvedType = "Sun8000";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("33037")) {
            resolvedType = "PID";
        } else if (!TextUtils.isEmpty(typeCode) && typeCode.equalsIgnoreCase("36864")) {
            resolvedType = "PIDV2";
        }
        return resolvedType;
    }
}
