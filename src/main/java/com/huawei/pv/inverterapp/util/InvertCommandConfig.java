/*
 * Persists and restores an ordered list of command fields in one of three SharedPreferences files
 * chosen by fileType, and converts between the stored numeric indexes and the command labels
 * supplied by InverterateCommandActivity. saveCommandConfig clears the file, then writes config_0,
 * config_1 and so on plus config_count. loadCommandValues and loadCommandConfig read those keys
 * back and turn each index into a label with resolveCommand, the inverse of getCommandIndex. Step
 * names come from getStepName, and a separate pending-item list lives in CommonConstants.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.InverterateCommandActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvertCommandConfig {
    /**
     * Overwrites attr_name in each row with the name for its 1-based position; rows past the fifth
     * get null because getStepName has no name for them.
     */
    public static void setStepNames(Context context, List<HashMap<String, String>> maplist) {
        String value = null;
        for (int i = 0; i < maplist.size(); i++) {
            HashMap<String, String> map = maplist.get(i);
            value = getStepName(context, i + 1);
            map.put("attr_name", value);
        }
    }

    /**
     * Turns a localized operation label into a fixed English tag by comparing it with each
     * resource string in turn. Both data_export and export_log give "export log", and an unmatched
     * label gives an empty string.
     */
    public static String getOperationLabel(Context contex, String operationLabel) {
        String confStatus = "";
        if (operationLabel.equals(contex.getString(R.string.configure_input))) {
            confStatus = "import param";
        } else if (operationLabel.equals(contex.getString(R.string.configure_export))) {
            confStatus = "export param";
        } else if (operationLabel.equals(contex.getString(R.string.data_export))) {
            confStatus = "export log";
        } else if (operationLabel.equals(contex.getString(R.string.upgrade))) {
            confStatus = "upgrade";
        } else if (operationLabel.equals(contex.getString(R.string.export_log))) {
            confStatus = "export log";
        } else if (operationLabel.equals(contex.getString(R.string.export_files))) {
            confStatus = "export files";
        } else if (operationLabel.equals(contex.getString(R.string.import_files))) {
            confStatus = "import files";
        } else if (operationLabel.equals(contex.getString(R.string.upgrade_logger))) {
            confStatus = "upgrade logger";
        } else if (operationLabel.equals(contex.getString(R.string.upgrade_bsp))) {
            confStatus = "upgrade bsp";
        }
        return confStatus;
    }

    /**
     * Only positions 1 to 5 have names; any other position logs and returns null.
     */
    public static String getStepName(Context context, int position) {
        String confStatus = null;
        switch (position) {
            case 1:
                confStatus = context.getString(R.string.configure_step_one);
                break;
            case 2:
                confStatus = context.getString(R.string.configure_step_two);
                break;
            case 3:
                confStatus = context.getString(R.string.configure_step_three);
                break;
            case 4:
                confStatus = context.getString(R.string.configure_step_four);
                break;
            case 5:
                confStatus = context.getString(R.string.configure_step_five);
                break;
            default:
                LogUtils.logInfo("default case.");
        }
        return confStatus;
    }

    /**
     * Gives the 1-based index text of a command label, the inverse of resolveCommand; an unknown
     * label falls back to "1", the ESN entry.
     */
    public static String getCommandIndex(String command) {
        String index;
        if (command.equals(InverterateCommandActivity.getEsnCode())) {
            index = "1";
        } else if (command.equals(InverterateCommandActivity.getCmdNumber())) {
            index = "2";
        } else if (command.equals(InverterateCommandActivity.getCmdName())) {
            index = "3";
        } else if (command.equals(InverterateCommandActivity.getCmdValue())) {
            index = "4";
        } else if (command.equals(InverterateCommandActivity.getCmdType())) {
            index = "5";
        } else { // set default to ESN
            index = "1";
        }
        return index;
    }


    /**
     * A null or empty list is rejected with a toast and leaves the stored configuration untouched.
     * Otherwise the file is cleared first so no key from a longer earlier list survives. Then only
     * rows with a non-null attr_value are written, numbered without gaps: with rows A, B (null
     * value) and C, A goes to config_0, C goes to config_1, and config_count is 2.
     */
    public static void saveCommandConfig(Context context, List<HashMap<String, String>> maplist, int fileType) {
        if (maplist == null || maplist.isEmpty()) {
            ToastUtil.showToast("list is null!!!");
            return;
        }

        clearCommandConfig(context, fileType);
        int count = 0;
        SharedPreferences.Editor editor = getConfigPreferences(context, fileType).edit();
        for (HashMap<String, String> map : maplist) {
            if (map.get("attr_value") != null) {
                // The stored value is the index text from attr_value_index, not the displayed
                // attr_value.
                editor.putString("config_" + count, map.get("attr_value_index"));
                count++;
            }
        }
        editor.putInt("config_count", count);
        editor.commit();
    }

    public static void clearCommandConfig(Context context, int fileType) {
        SharedPreferences.Editor editor = getConfigPreferences(context, fileType).edit(); 
        editor.remove("config_count");
        int maxSize = CommonConstants.INT_FOUR;
        // Types 0 and 2 clear the keys below INT_FOUR. Every other type, all of which share the
        // logger_command file, clears the keys below INT_FIVE.
        boolean moreFlag = ((fileType != 0) && (fileType != 2));
        if (moreFlag) {
            maxSize = CommonConstants.INT_FIVE;
        }

        for (int index = 0; index < maxSize; index++) {
            editor.remove("config_" + index);
        }

        editor.commit();
    }

    public static List<String> loadCommandValues(Context context, int fileType) {
        String command;
        List<String> values = new ArrayList<String>();
        SharedPreferences pref = getConfigPreferences(context, fileType);
        int valueCount = getConfigInt(context, "config_count", fileType);

        // A missing count reads as INT_ZERO through getConfigInt, which gives an empty list.
        if (valueCount == 0) {
            return values;
        }

        for (int i = 0; i < valueCount; i++) {
            command = pref.getString("config_" + i, null);
            // A missing key yields null, which Integer.parseInt rejects, so resolveCommand maps it
            // to the ESN label.
            command = resolveCommand(command);
            if (command != null) {
                values.add(command);
            }
        }

        return values;
    }

    public static List<HashMap<String, String>> loadCommandConfig(Context context, int fileType) {
        SharedPreferences pref;
        int valueCount = getConfigInt(context, "config_count", fileType);
        pref = getConfigPreferences(context, fileType);
        List<HashMap<String, String>> maplist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map;
        String command;
        for (int i = 0; i < valueCount; i++) {
            map = new HashMap<String, String>();
            // Each row keeps both the resolved label in attr_value and the raw stored index in
            // attr_value_index, the field saveCommandConfig writes back.
            map.put("attr_name", getStepName(context, i + 1));
            command = pref.getString("config_" + i, null);
            map.put("attr_value", resolveCommand(command));
            map.put("attr_value_index", command);
            maplist.add(map);
        }

        return maplist;
    }

    /**
     * Parses the stored index and returns the matching label. Text that isn't a number, or a
     * number outside 1 to 5 such as "7", falls back to the ESN label.
     */
    private static String resolveCommand(String command) {
        int commandCode;
        try {
            commandCode = Integer.parseInt(command);
        } catch (NumberFormatException nfe) {
            LogUtils.logInfo("get command index exception:" + nfe.getMessage());
            commandCode = 1; // set default to ESN
        }

        switch (commandCode) {
            case 1:
                command = InverterateCommandActivity.getEsnCode();
                break;
            case 2:
                command = InverterateCommandActivity.getCmdNumber();
                break;
            case 3:
                command = InverterateCommandActivity.getCmdName();
                break;
            case 4:
                command = InverterateCommandActivity.getCmdValue();
                break;
            case 5:
                command = InverterateCommandActivity.getCmdType();
                break;
            default:
                command = InverterateCommandActivity.getEsnCode();
                break;
        }

        return command;
    }

    public static SharedPreferences getConfigPreferences(Context context, int fileType) {
        SharedPreferences pref;
        // fileType 0 and 2 have their own files; every other value, including negatives, shares
        // logger_command.
        if (fileType == 0) {
            pref = context.getSharedPreferences("invert_command", Context.MODE_PRIVATE);
        } else if (fileType == 2) {
            pref = context.getSharedPreferences("pid_command", Context.MODE_PRIVATE);
        } else {
            pref = context.getSharedPreferences("logger_command", Context.MODE_PRIVATE);
        }
        return pref;
    }

    public static int getConfigInt(Context context, String key, int fileType) {
        SharedPreferences pref = getConfigPreferences(context, fileType);
        return pref.getInt(key, CommonConstants.INT_ZERO);
    }

    /**
     * Refuses a duplicate by returning false; otherwise returns the result of adding to the list
     * from CommonConstants, which all three pending-item methods share.
     */
    public static boolean addPendingItem(String item) {
        if (getPendingItems().contains(item)) {
            return false;
        }
        return getPendingItems().add(item);
    }

    public static boolean removePendingItem(String item) {
        return getPendingItems().remove(item);
    }

    public static List<String> getPendingItems() {
        return CommonConstants.stringList;
    }
}
