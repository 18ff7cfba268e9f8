/*
 * Hides settings items per inverter type by looking up each item's register address in a static
 * table of flag columns. filterList removes, in place, each item that isFiltered reports as hidden
 * and returns the same list. With equipment version "v3" the list comes back unchanged. isFiltered
 * maps the type code to one table column; an address absent from the table or an unlisted type
 * code never hides an item.
 */
package com.huawei.pv.inverterapp.service;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.Iterator;

public class ItemVisibilityFilter {
    /**
     * Register address, then one flag per inverter type group; a 0 flag hides the item.
     */
    private static int[][] filterTable = {
            {12730, 1, 1, 1, 1, 0, 1, 1, 1},
            {12731, 1, 1, 1, 1, 0, 1, 1, 1},
            {14067, 0, 0, 1, 1, 0, 1, 1, 1},
            {14068, 0, 0, 1, 1, 0, 1, 1, 1},
            {12309, 1, 1, 0, 0, 0, 0, 0, 0},
            {12231, 0, 0, 1, 1, 1, 1, 1, 1},
            {12230, 0, 0, 1, 1, 1, 1, 1, 1},
            {60100, 1, 1, 1, 1, 1, 1, 1, 1},
            {12604, 0, 0, 1, 1, 1, 1, 1, 1},
            {60101, 1, 1, 1, 1, 0, 1, 1, 1},
            {12507, 0, 0, 1, 1, 1, 1, 1, 1},
            {40130, 0, 0, 1, 0, 0, 1, 0, 0},
            {InverterConfig.getBackupSwitchAddress(), 0, 0, 0, 0, 0, 0, 0, 0},
            {16010, 0, 0, 0, 0, 0, 0, 0, 0},
            {InverterConfig.getBatteryPowerSwitchAddress(), 0, 0, 0, 0, 0, 0, 0, 0},
            {16018, 0, 0, 1, 0, 0, 1, 0, 0},
            {14167, 0, 0, 1, 1, 1, 1, 1, 1},
            {12322, 1, 1, 1, 1, 1, 1, 1, 1},
            {10034, 1, 1, 1, 1, 1, 1, 1, 1},
            {10035, 1, 1, 1, 1, 1, 1, 1, 1},
            {10036, 1, 1, 1, 1, 1, 1, 1, 1},
            {12508, 0, 0, 1, 1, 1, 1, 1, 1},
            {12509, 0, 0, 1, 1, 1, 1, 1, 1},
            {InverterConfig.getAntiBackflowAddress(), 0, 0, 0, 0, 0, 1, 0, 1},
            {InverterConfig.getRegisterAddress14138(), 0, 0, 1, 1, 1, 1, 1, 1},
            {InverterConfig.getRegisterAddress14140(), 0, 0, 1, 1, 1, 1, 1, 1},
            {InverterConfig.getRegisterAddress14139(), 0, 0, 1, 1, 1, 1, 1, 1},
            {14141, 0, 0, 1, 1, 1, 1, 1, 1},
            {12009, 0, 0, 0, 0, 0, 1, 0, 1},
            {12011, 0, 0, 0, 0, 0, 1, 0, 1},
            {12013, 0, 0, 0, 0, 0, 1, 0, 1},
            {60030, 0, 0, 0, 0, 0, 0, 0, 0},
            {60192, 0, 0, 0, 0, 0, 0, 0, 0},
            {60206, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Removes the items that are hidden for the given inverter type.
     * Filters only when the equipment version is not V3.
     */
    public static ArrayList<AttrDefine> filterList(ArrayList<AttrDefine> in, int type) {

        // V3 doesn't need a filter.
        if ("v3".equals(MyApplication.getEquipVersion())) {
            return in;
        }
        // Removing through the Iterator lets items be dropped during the walk without a
        // ConcurrentModificationException; the caller's own list is changed.
        Iterator<AttrDefine> it = in.iterator();
        while (it.hasNext()) {

            // visibility
            if (isFiltered(it.next().getAttrId(), type)) {
                it.remove();
            }
        }
        return in;
    }

    /**
     * Tells whether the setting item at the given register address is hidden for the inverter type.
     */
    public static boolean isFiltered(int RegAddress, int type) {
        // Linear search: the first row whose address matches wins, so a duplicate address further
        // down is never read. Rows built from InverterConfig getters take their addresses once,
        // when the class is initialised.
        int i = 0;
        while (i < filterTable.length && filterTable[i][0] != RegAddress) {
            ++i;
        }
        if (i >= filterTable.length) {
            return false;
        }
        // Type 4 uses column 1, types 2 and 3 column 2, 1 column 3, 6 column 4, 8 column 5, 5
        // column 6, 11 column 7 and 12 column 8. Example: address 12309 with type 1 reads column
        // 3, which is 0, so the item is hidden; with type 4 it reads column 1, which is 1, so the
        // item stays.
        if (4 == type) {
            return filterTable[i][1] == 0;
        } else if (3 == type
                || 2 == type) {
            return filterTable[i][2] == 0;
        } else if (1 == type) {
            return filterTable[i][3] == 0;
        } else if (6 == type) {
            return filterTable[i][4] == 0;
        } else if (8 == type) {
            return filterTable[i][5] == 0;
        } else if (5 == type) {
            return filterTable[i][6] == 0;
        } else if (11 == type) {
            return filterTable[i][7] == 0;
        } else if (12 == type) {
            return filterTable[i][8] == 0;
        }
        // Any other type code keeps the item visible.
        return false;
    }
}
