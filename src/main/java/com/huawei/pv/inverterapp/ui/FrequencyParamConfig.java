/*
 * Adds one entry under key 42097 to the current model's register item map, with range "[0.02,
 * 1.5]" and access level 2. It returns early, with only a log line, when the device type name is
 * empty.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;

import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Map;

public class FrequencyParamConfig extends RegisterItem {
    public void loadFrequencyConfig(Context mContext) {
        if (MyApplication.getDeviceTypeName().equals("")) {
            LogUtils.logInfo("device type is null");
            return;
        }
        Map<Integer, RegisterItem> mapTemp = itemsForCurrentModel();

        RegisterItem item;

        item = new RegisterItem();
        item.setRange("[0.02, 1.5]");
        item.setAccessLevel(2);
        mapTemp.put(42097, item);
    }
}
