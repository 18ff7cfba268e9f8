/*
 * Fills the current inverter model's register item map with the protection parameters. Each entry
 * is keyed by register number and carries a localized label, plus optionally a range, access
 * level, description, flags or a second register. loadRegisterConfig first stops with a log line
 * when no device type name is set. It then records 101 under key 8 of the model's access map,
 * which getDeviceTypeCode later reads back. Labels come from mContext string resources, so a valid
 * Context is required, and the text follows the locale in force at load time.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Map;

/**
 * 保护参数配置
 */
public class ProtectionParamConfig extends RegisterItem {
    /**
     * Returns 0 when the access map is null or empty; otherwise returns the value under key 8,
     * which loadRegisterConfig sets to 101.
     */
    public int getDeviceTypeCode() {
        Map<Integer, Integer> registerMap = accessMapForCurrentModel();
        if (registerMap == null || registerMap.size() == 0) {
            return 0;
        }

        return registerMap.get(8);

    }

    /**
     * 加载保护参数配置
     * 
     * @param mContext
     *            当前界面的context
     */
    public void loadRegisterConfig(Context mContext) {
        // Without a device type name the method returns before touching either per-model map.
        if (MyApplication.getDeviceTypeName().equals("")) {
            LogUtils.logInfo("device type is null");
            return;
        }
        Map<Integer, Integer> registerMap = accessMapForCurrentModel();
        registerMap.put(8, 101);

        // Map.put replaces any entry already stored under a key, so calling this method again
        // rebuilds the same keys instead of adding duplicates.
        Map<Integer, RegisterItem> mapTemp = itemsForCurrentModel();
        RegisterItem item;
        // 电网故障重启时间
        item = new RegisterItem();
        item.addFlags(16);
        // setRegister is given 43407 and 1 here; the next two items follow the same pattern with
        // 43408 and 43409.
        item.setRegister(43407, 1);
        item.setUnit(mContext.getString(R.string.grid_fault_reboot_time));
        item.setRange("[6,800]");
        mapTemp.put(42104, item);

        // 电压抬升无功调节点
        item = new RegisterItem();
        item.addFlags(16);
        item.setRegister(43408, 1);
        item.setUnit(mContext.getString(R.string.vol_rise_reactive_adj_point));
        item.setRange("[0,300]");
        item.setDescription("v");
        mapTemp.put(42139, item);

        // 电压抬升有功调节点
        item = new RegisterItem();
        item.addFlags(16);
        item.setRegister(43409, 1);
        item.setUnit(mContext.getString(R.string.vol_rise_active_point));
        item.setRange("[0,300]");
        item.setDescription("v");
        mapTemp.put(42140, item);

        // 并网故障重启方式
        item = new RegisterItem();
        // Most entries from here to the frequency protection times set only a label. The start
        // time also gets access level 2, and phase jump protection also gets a range.
        item.setUnit(mContext.getString(R.string.grid_fault_reboot_method));
        mapTemp.put(42061, item);

        // 开机启动时间
        item = new RegisterItem();
        item.setAccessLevel(2);
        item.setUnit(mContext.getString(R.string.boot_start_time));
        mapTemp.put(42103, item);

        // FRT
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.frt));
        mapTemp.put(42119, item);

        // 防孤岛开关
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.island_protection));
        mapTemp.put(42129, item);

        // 被动防孤岛开关
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.passive_protection));
        mapTemp.put(42130, item);

        // 电压抬升抑制开关
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.vol_rise_suppression));
        mapTemp.put(42138, item);

        // 相位跳变保护
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.phase_protection));
        item.setRange("[0.5, 15]");
        mapTemp.put(42099, item);

        // 过压保护点
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.over_protection_point));
        mapTemp.put(42293, item);

        // 过压保护时间
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.over_protection_time));
        mapTemp.put(42294, item);

        // 欠压保护点
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.under_protection_point));
        mapTemp.put(42311, item);

        // 欠压保护时间
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.under_protection_time));
        mapTemp.put(42312, item);

        // 过频保护点
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.over_freq_protection_point));
        mapTemp.put(42329, item);

        // 过频保护时间
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.over_freq_protection_time));
        mapTemp.put(42330, item);

        // 欠频保护点
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.under_freq_protection_point));
        mapTemp.put(42347, item);

        // 欠频保护时间
        item = new RegisterItem();
        item.setUnit(mContext.getString(R.string.under_freq_protection_time));
        mapTemp.put(42348, item);

        // Same range and access level as the 42097 entry in FrequencyParamConfig; if both loaders
        // write into the same map, the one that runs last keeps its item.
        item = new RegisterItem();
        item.setRange("[0.02, 1.5]");
        item.setAccessLevel(2);
        mapTemp.put(42097, item);

        item = new RegisterItem();
        // Entries 42001 and 42002 carry only flag 32, with no label or range.
        item.addFlags(32);
        mapTemp.put(42001, item);

        item = new RegisterItem();
        item.addFlags(32);
        mapTemp.put(42002, item);

        // 交流过压保护
        item = new RegisterItem();
        // Only the first of the flag 16 entries from 43400 to 43405 has a label, and 43404 is not
        // added here.
        item.addFlags(16);
        item.setUnit(mContext.getString(R.string.ac_over_protection));
        mapTemp.put(43400, item);

        item = new RegisterItem();
        item.addFlags(16);
        mapTemp.put(43401, item);

        item = new RegisterItem();
        item.addFlags(16);
        mapTemp.put(43402, item);

        item = new RegisterItem();
        item.addFlags(16);
        mapTemp.put(43403, item);

        item = new RegisterItem();
        item.addFlags(16);
        mapTemp.put(43405, item);
    }
}
