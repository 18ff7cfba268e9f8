package com.huawei.modbus.sdk.protocol.register.write.model.callback;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;
import com.huawei.modbus.sdk.protocol.register.write.model.WriteItem;

import java.util.List;

/**
 * Result of RegisterBatchWriter.write, run on the handler given here.
 */
public abstract class WriteResultCallback extends HandlerCallback {
    public WriteResultCallback(Handler handler) {
        super(handler);
    }

    /**
     * @param listDetails the written items, each with its result
     */
    public abstract void onResult(List<WriteItem> listDetails);
}
