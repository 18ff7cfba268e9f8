package com.huawei.modbus.sdk.protocol.equip.info;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

import java.util.List;

/**
 * Result of EquipInfoReader.read, run on the handler given here.
 */
public abstract class EquipInfoCallback extends HandlerCallback {
    public EquipInfoCallback(Handler handler) {
        super(handler);
    }

    /**
     * @param list the device entries, in reply order
     */
    public abstract void onSuccess(List<EquipInfo> list);

    /**
     * @param error exception code of the reply, or the channel's timeout code 131073
     */
    public abstract void onFailure(int error);
}
