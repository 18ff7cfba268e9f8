/*
 * Narrows "index:value" enum option lists for a few config ids by dropping options whose
 * controlling bit in a device value string is not '1'. filterEnumOptions looks up the config id in
 * enumFilterRules, rebuilds deviceValues from the application's flag data and login mode, then
 * asks isItemVisible about each option. A rule maps a config id to a device-value key and a list
 * of EnumBit pairs, each tying one enum index to one bit counted from the right end of that value.
 */
package com.huawei.pv.inverterapp.ui;

import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * If some of the enum item needs to be filtered, use this class
 */
public class FusionHomeEnumFilter extends RegisterItem {
    // config id -> (device value id -> [enum item -> bit])
    static Map<Integer, Map<Integer, ArrayList<EnumBit>>> enumFilterRules = new HashMap<Integer, Map<Integer, ArrayList<EnumBit>>>() {
        {
            // Config 41889 uses the value stored under key 40602: option 6 is kept only when bit
            // 17, the eighteenth character from the right, is '1'.
            put(41889, new HashMap<Integer, ArrayList<EnumBit>>() {
                {
                    put(40602, new ArrayList<EnumBit>() {
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(6);
                            bit.setBitIdx(17);
                            add(bit);
                        }
                    });
                }
            });

            // Configs 42215 and 42216 use key 0, the login mode as a string; with bitIdx 0 the
            // last character decides, so mode 1 keeps option 3 and mode 2 drops it.
            put(42215, new HashMap<Integer, ArrayList<EnumBit>>() {
                {
                    put(0, new ArrayList<EnumBit>() {
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(3);
                            bit.setBitIdx(0);
                            add(bit);
                        }
                    });
                }
            });
            put(42216, new HashMap<Integer, ArrayList<EnumBit>>() {
                {
                    put(0, new ArrayList<EnumBit>() {
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(3);
                            bit.setBitIdx(0);
                            add(bit);
                        }
                    });
                }
            });
        }
    };

    // String mask index bit mapping
    static Map<Integer, String> deviceValues;

    /**
     * Pairs an enum option index with its controlling bit; the enclosing class reads both fields
     * directly.
     */
    public static class EnumBit {
        private int enumIdx;
        private int bitIdx;

        public void setEnumIdx(int enumIdx) {
            this.enumIdx = enumIdx;
        }

        public void setBitIdx(int bitIdx) {
            this.bitIdx = bitIdx;
        }

        @Override
        public String toString() {
            return "enumIdx :" + enumIdx + ",bitIdx:" + bitIdx;
        }
    }

    /**
     * The first rule whose enumIdx equals itemIndex decides, so later rules for the same index are
     * ignored, and an empty list keeps every item. The bit is value.charAt(length - bitIdx - 1):
     * for length 18 and bitIdx 17 that is index 0, and any character but '1' hides the item.
     */
    private boolean isItemVisible(int itemIndex, ArrayList<EnumBit> dstEnumBitList, String value) {
        for (int i = 0; i < dstEnumBitList.size(); i++) {
            EnumBit item = dstEnumBitList.get(i);
            if (itemIndex != item.enumIdx) {
                continue;
            } else {
                if (value.length() <= item.bitIdx) {
                    //位不存在，不显示
                    return false;
                }
                //找到对应位，转换
                char bitValue = value.charAt(value.length() - item.bitIdx - 1);
                LogUtils.logInfo(itemIndex+":enumIdx -" + bitValue + ": bitValue -- item.bitIdx :" + item.bitIdx + "-value :" + value);
                if ('1' == bitValue) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        // 配置项中未找到相关项，显示
        return true;
    }

    /**
     * Returns configItems itself, not a copy, when no rule or device value applies, otherwise a
     * new array of the kept options in their original order. The loop returns during its first
     * pass, so only one entry of the rule map is used, matching the single entry each rule here
     * has.
     */
    public String[] filterEnumOptions(int configId, String[] configItems) {

        Map<Integer, ArrayList<EnumBit>> filterItem = enumFilterRules.get(configId);
        if (null == filterItem) {
            return configItems;
        }

        //获取需要过滤的设备的value
        deviceValues = new HashMap<>();
        // deviceValues is replaced on each call; a null from getFlagData2 is stored as null, so
        // the list comes back unfiltered.
        deviceValues.put(40602, MyApplication.getFlagData2());

        deviceValues.put(0, String.valueOf(MyApplication.getLoginMode()));

        LogUtils.logInfo("MyApplication.getConnectedDeviceType() :"
        		+MyApplication.getLoginMode());

        Iterator<Map.Entry<Integer, ArrayList<EnumBit>>> iterator = filterItem.entrySet().iterator();
        Map.Entry<Integer, ArrayList<EnumBit>> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            int saleIdNo = entry.getKey();
            String value = deviceValues.get(saleIdNo);
            if (null == value) {
                return configItems;
            }
            List<String> dstList = new ArrayList<String>();
            // 需要过滤和显示的bit位的数组列表
            ArrayList<FusionHomeEnumFilter.EnumBit> configItem = entry.getValue();
            LogUtils.logInfo(configItem+":configItem -- enumList :" + Arrays.toString(configItems));
            for (int i = 0; i < configItems.length; i++) {
                // 字符格式 enum idx:enum VALUE
                String[] attrItem = configItems[i].split(":");
                // Each option must start with a decimal index before the first colon, e.g. "3:x"
                // gives 3; a non-numeric prefix makes Integer.parseInt throw
                // NumberFormatException.
                boolean isDisplay = isItemVisible(Integer.parseInt(attrItem[0]), configItem, value);
                LogUtils.logInfo("attrItem[0] :"+attrItem[0]+"-isDisplay:"+isDisplay);
                if (true == isDisplay) {
                    dstList.add(configItems[i]);
                }
            }
            String[] dstEnumOptionArray = new String[dstList.size()];
            return dstList.toArray(dstEnumOptionArray);
        }

        return configItems;
    }
}
