/*
 * Receives a Modbus reply: onResponse gets 0 with the reply bytes, or an error code with null data
 * for an exception reply or a timeout.
 */
package com.huawei.modbus.callback;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

public abstract class ModbusCallback extends HandlerCallback {

    public ModbusCallback(Handler handler) {
        super(handler);
    }

    /**
     * @param errorID    错误号
     * @param response   收到的数据
     */
    public abstract void onResponse(int errorID, byte[] response);
}
