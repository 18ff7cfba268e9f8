package com.huawei.connect.base.bluetooth.helper;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;
import com.huawei.connect.base.bluetooth.helper.event.SearchEvent;

/**
 * Results of BluetoothHelper.startSearch, run on the handler given here.
 */
public abstract class SearchCallback extends HandlerCallback {
    public SearchCallback(Handler handler) {
        super(handler);
    }

    /**
     * A device was found; a device may be reported more than once.
     *
     * @param event found device
     */
    public abstract void onFound(SearchEvent event);

    /**
     * The search ended, by its time limit or by the adapter.
     */
    public abstract void onFinished();
}
