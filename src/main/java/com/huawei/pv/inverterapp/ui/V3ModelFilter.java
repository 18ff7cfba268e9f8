/*
 * Supplies input ranges for a set of registers and filters enum option lists by bits of device
 * values set from outside. loadV3ModelItems fills the shared "v3ModelCommon" item map once.
 * setDeviceValue must store a value under a watched key before filterEnumOptions can narrow
 * anything, and that value persists in a static map shared by all instances.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Special input item ranges and enum filtering for v3 inverters.
 */
public class V3ModelFilter extends RegisterItem{

    static Map<Integer, Map<Integer, ArrayList<EnumBit>>> enumFilterRules = new HashMap<Integer, Map<Integer, ArrayList<EnumBit>>>(){
        {
            // Config 42180 uses the value under key 30350; each initializer block adds one rule.
            // For "1010000" (length 7), bit 4 reads index 2 = '1' so option 2 stays, bit 5 reads
            // index 1 = '0' so option 1 goes, bit 6 reads index 0 = '1' so option 3 stays.
            put(42180, new HashMap<Integer, ArrayList<EnumBit>>(){
                {
                    put(30350, new ArrayList<EnumBit>() {
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(2);
                            bit.setBitIdx(4);
                            add(bit);
                        }
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(1);
                            bit.setBitIdx(5);
                            add(bit);
                        }
                        {
                            EnumBit bit = new EnumBit();
                            bit.setEnumIdx(3);
                            bit.setBitIdx(6);
                            add(bit);
                        }
                    });
                }
            });
        }
    };

// String mask index bit mapping
    static Map<Integer,String> deviceValues;
    /**
     * Distinct from FusionHomeEnumFilter.EnumBit; inside this class the simple name EnumBit means
     * this one.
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
    }

    //add common Items
    public void loadV3ModelItems(Context context) {

        // A non-empty map means the ranges were already loaded, so they are set only once until
        // the map is cleared; each item gets just a range (flag 4) and the default access level 4.
        Map<Integer,RegisterItem>items = itemsForModel("v3ModelCommon");
        if(0 != items.size()){
            return;
        }

        RegisterItem item = new RegisterItem();
        item.setRange("[1,1800]");
        items.put(42100,item);

        RegisterItem item1 = new RegisterItem();
        item1.setRange("[1,6000]");
        items.put(42148,item1);

        RegisterItem item2 = new RegisterItem();
        item2.setRange("[0.5,15.0]");
        items.put(42099,item2);

        RegisterItem item3 = new RegisterItem();
        item3.setRange("[1,1800]");
        items.put(42103,item3);

        RegisterItem item4 = new RegisterItem();
        item4.setRange("[0.5,15]");
        items.put(12730,item4);

        RegisterItem item5 = new RegisterItem();
        item5.setRange("[100,136]");
        items.put(42101,item5);

        RegisterItem item6 = new RegisterItem();
        item6.setRange("[70,100]");
        items.put(42102,item6);

    }

    /**
     * Stores the value only when some rule map is keyed by key, here only 30350; other keys are
     * dropped. A later call with the same key overwrites the value.
     */
    public void setDeviceValue(int key, String value){
        Iterator<Map.Entry<Integer, Map<Integer,ArrayList<EnumBit>>>> iterator = enumFilterRules.entrySet().iterator();
        Map.Entry<Integer, Map<Integer,ArrayList<EnumBit>>> entry;

        while (iterator.hasNext()) {
            entry = iterator.next();
            Map<Integer,ArrayList<EnumBit>> filterItem = entry.getValue();
            ArrayList<EnumBit> enumItemList = filterItem.get(key);
            if (null == enumItemList) {
                continue;
            } else {
                if (null == deviceValues) {
                    deviceValues = new HashMap<>();
                }
                deviceValues.put(key, value);
            }
        }
    }

    /**
     * The first rule whose enumIdx equals itemIndex decides, the bit is counted from the right end
     * of value, and only '1' keeps the item; with no matching rule the item stays.
     */
    public boolean isItemVisible(int itemIndex, ArrayList<EnumBit> dstEnumBitList, String value) {
        for (int i = 0; i < dstEnumBitList.size(); i++) {
            EnumBit item = dstEnumBitList.get(i);
            if (itemIndex != item.enumIdx) {
                continue;
            } else {
                if(value.length() <= item.bitIdx) {
                    //位不存在，不显示
                    return false;
                }
                // find the related bit
                char bitValue = value.charAt(value.length() - item.bitIdx - 1);
                if ('1' == bitValue) {
                    return true;
                }
                else {
                    return false;
                }
            }
        }
        //If cannot find certain config item in the configuration file, show it directly
        return true;
    }

    /**
     * deviceValues is created only in setDeviceValue; until then the list is returned unfiltered.
     * A missing value returns the list unfiltered.
     */
    public String[] filterEnumOptions(int saleId, String[] enumList) {
        // Returns enumList itself when nothing applies. The loop returns on its first entry, so
        // only one key of the rule map is used, which covers the single key 30350 here.
        Map<Integer,ArrayList<EnumBit>> filterItem = enumFilterRules.get(saleId);
        if (null == filterItem) {
            return enumList;
        }
        Iterator<Map.Entry<Integer, ArrayList<EnumBit>>> iterator = filterItem.entrySet().iterator();
        Map.Entry<Integer, ArrayList<EnumBit>> entry;
        while (iterator.hasNext()) {
            entry = iterator.next();
            int saleIdno = entry.getKey();
            String value = null == deviceValues ? null : deviceValues.get(saleIdno);
            if (null == value) {
                return enumList;
            }
            List<String> dstList = new ArrayList<String>();
            // Get displayed bit array
            ArrayList<EnumBit> configItem = entry.getValue();
            for (int i = 0; i < enumList.length; i++) {
                // 字符格式 enum idx:enum VALUE
                String[] attrItem = enumList[i].split(":");
                // Each option must begin with a decimal index and a colon; a non-numeric index
                // makes Integer.parseInt throw.
                boolean isDisplay = isItemVisible(Integer.parseInt(attrItem[0]), configItem, value);
                if (true == isDisplay) {
                    dstList.add(enumList[i]);
                }
            }
            String[] dstEnumOptionArray = new String[dstList.size()];
            return dstList.toArray(dstEnumOptionArray);
        }
        return enumList;
    }
}
