/*
 * Decides whether a setting at a register address is restricted, using capability bits in register
 * values stored by setValues. Each rule row names an address, a 1-based index into those values
 * and a bit. An address is restricted when it has a rule and that bit is not set. Rows in
 * primaryRules apply for every version, plus v3Rules or otherRules depending on the equipment
 * version.
 */
package com.huawei.pv.inverterapp.service;

import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.List;

public class RegisterRuleChecker {
    private static List<Integer> values;

    private static int[][] primaryRules = {
            // register address, 1-based value index, bit pos
            {14301, 3, 15},
            {14302, 3, 15},
            {14303, 3, 15},
            {14304, 3, 15},
            {14305, 3, 15},
            {14306, 3, 15},
            {14307, 3, 15},
            {14200, 1, 19},
            {60194, 3, 13}
    };

    private static int[][] v3Rules = {};

    private static int[][] otherRules = {};

    /**
     * Must be called before isRestricted is used for any address that has a rule; the reference is
     * stored as is, so later changes to the caller's list show up here.
     */
    public static void setValues(List<Integer> regValues) {
        values = regValues;
    }

    public static boolean isRestricted(int regAddress) {

        boolean restricted = matchesRule(regAddress, primaryRules);

        if ("v3".equals(MyApplication.getEquipVersion())) {
            // v3Rules and otherRules are empty as declared here, so only primaryRules can
            // restrict.
            return restricted || matchesRule(regAddress, v3Rules);
        }

        return restricted || matchesRule(regAddress, otherRules);
    }

    private static boolean matchesRule(int regAddress, int[][] rules) {
        int i = 0;
        while (i < rules.length && regAddress != rules[i][0]) {
            ++i;
        }
        if (i >= rules.length) {
            return false;
        }

        // dst reg offset
        int idx = rules[i][1] - 1;
        // dst bit pos
        int bitPos = rules[i][2];

        // Example: 14200 maps to index 0 and bit 19, so it is restricted when bit 19 of the first
        // value is not set; 14301 needs at least three values, otherwise the check returns false.
        if (idx >= values.size()) {
            return false;
        }

        return !DeviceCapabilityService.isBitSet(values.get(idx), bitPos);
    }
}
