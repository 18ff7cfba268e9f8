package com.huawei.link.core.device.business.register.model.callback;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;
import com.huawei.link.core.device.business.register.model.RegisterReadItem;

import java.util.List;

/**
 * Result of one RegisterPoller.poll, run on the handler given here.
 */
public abstract class RegisterReadListener extends HandlerCallback {
    public RegisterReadListener(Handler handler) {
        super(handler);
    }

    /**
     * @param readItems the polled items; an item whose read failed has a null value
     */
    public abstract void onRead(List<RegisterReadItem> readItems);
}
