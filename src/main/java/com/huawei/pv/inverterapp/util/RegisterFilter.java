/*
 * Filters signal entries by whether a key register reads "0", and prunes attribute lists of
 * registers that lack a companion. collectMatchingRecords builds a map from three key addresses
 * (60205, 60191, 60210) to the addresses each one governs. It adds contentMap to the output list
 * once for every group that holds registerAddress and whose key value is "0".
 * removeUnpairedRegisters drops the 60030 and 60192 attributes when no 60191 attribute is present.
 */
package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单方面字段过滤使用
 */
public class RegisterFilter {

    /**
     * 收集里面匹配到的字段
     *
     * @param basicFunctionValueMap1 values keyed by register address
     * @param basicFunctionSignalList list receiving the matching content map
     * @param contentMap content map to add
     * @param registerAddress register address to match
     * @param inverterType inverter type
     */
    public static void collectMatchingRecords(Map<String,String> basicFunctionValueMap1,
        ArrayList<HashMap<String,String>> basicFunctionSignalList,
        HashMap<String,String> contentMap, int registerAddress, int inverterType) {
        // basicFunctionSignalList is not null-checked and is touched only when a match is found.
        if (null == basicFunctionValueMap1 || null == contentMap) {
            return;
        }
        Map<Integer, List<Integer>> basicMap = buildRegisterGroups(inverterType);
        for (Map.Entry<Integer, List<Integer>> basicEntry : basicMap.entrySet()) {
            // Values are looked up by the key address as a string, so 60205 becomes "60205"; a
            // missing key gives null and therefore no match.
            boolean check = "0".equals(basicFunctionValueMap1.get(String.valueOf(basicEntry.getKey())));
            List<Integer> list = basicEntry.getValue();
            for (int index = 0; index < list.size(); index++) {
                // Comparing an Integer with an int unboxes, so this compares values. Because 60205
                // and 60191 share one list, an address such as 60206 adds contentMap twice when
                // both keys read "0".
                if (list.get(index) == registerAddress && check) {
                    basicFunctionSignalList.add(contentMap);
                }
            }
        }
    }

    /**
     * buildRegisterGroups
     *
     * @param inverterType inverterType
     * @return registerMap
     */
    private static HashMap<Integer, List<Integer>> buildRegisterGroups(int inverterType) {
        List<Integer> registerAddressList60205 = buildBaseRegisters(inverterType);
        HashMap<Integer, List<Integer>> registerMap = new java.util.HashMap<>();
        registerMap.put(60205, registerAddressList60205);
        // This is the same list instance as for 60205, not a copy, so both keys govern identical
        // addresses.
        List<Integer> registerAddressList60191 = registerAddressList60205;
        registerMap.put(60191, registerAddressList60191);
        List<Integer> registerAddressList60210 = buildExtraRegisters();
        registerMap.put(60210, registerAddressList60210);
        return registerMap;
    }

    /**
     * buildBaseRegisters
     *
     * @param inverterType inverterType
     * @return registers
     */
    private static List<Integer> buildBaseRegisters(int inverterType) {
        List<Integer> registers = new ArrayList<>();
        registers.add(60206);
        registers.add(60192);
        // 60030 is included for every inverterType except 0 and 121.
        boolean areaManagerZeroIc = inverterType != 0
                && 121 != inverterType;
        if (areaManagerZeroIc) {
            registers.add(60030);
        }
        return registers;
    }

    /**
     * buildExtraRegisters
     *
     * @return registers extra register
     */
    private static List<Integer> buildExtraRegisters() {
        List<Integer> registers = new ArrayList<>();
        // The end of the range grows with the current activity's inverter type. Type 0 gives
        // 60211–60212 and type 2 gives 60211–60214, while type -2 or lower gives an empty list.
        int inverterTypeNum = DeviceCapabilityService.getInverterType(InverterConfig.getCurrentActivity());
        int startRegisterAddNum = 60211;
        int endRegisterAddNum = 60212;
        for (int index = startRegisterAddNum; index <= endRegisterAddNum + inverterTypeNum; index++) {
            registers.add(index);
        }
        return registers;
    }

    /**
     * 去除不成对的字段
     *
     */
    public static void removeUnpairedRegisters(ArrayList<AttrDefine> deviceData) {
        // The placeholders start as fresh objects, so remove() below always gets a non-null
        // argument even when an address is absent.
        AttrDefine device60030 = new AttrDefine();
        AttrDefine device60192 = new AttrDefine();
        boolean is60191Support = false;
        for (int index = 0; index < deviceData.size(); index++) {
            if (60191 == deviceData.get(index).getAttrId()) {
                is60191Support = true;
            }
            if (60030 == deviceData.get(index).getAttrId()) {
                // If an address occurs more than once, the last occurrence is kept, and remove()
                // deletes just one element per address.
                device60030 = deviceData.get(index);
            } else if (60192 == deviceData.get(index).getAttrId()) {
                device60192 = deviceData.get(index);
            }
        }
        if (!is60191Support) {
            deviceData.remove(device60030);
            deviceData.remove(device60192);
        }
    }
}
