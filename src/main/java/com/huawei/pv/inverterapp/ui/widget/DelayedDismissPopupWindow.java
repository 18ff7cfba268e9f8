/*
 * A popup window whose dismiss, after closing the popup, starts a short-lived thread that waits
 * 200 ms and then clears the global loading flag in InverterConfig.
 */
package com.huawei.pv.inverterapp.ui.widget;

import android.content.Context;
import android.widget.PopupWindow;

import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * 
 * <popupwindow消失时延迟200ms时间loading消失>
 * 
 */
public class DelayedDismissPopupWindow extends PopupWindow {

    public DelayedDismissPopupWindow(Context context) {
        super(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        new DismissDelayThread().start();
    }

    /**
     * 
     * <延迟dismiss的线程>
     * 
     */
    private static class DismissDelayThread extends Thread {
        @Override
        public void run() {
            try {
                // If the sleep is interrupted the flag is left unchanged and only a log line is
                // written.
                Thread.sleep(200);
                InverterConfig.setLoadingFlag(false);
            } catch (InterruptedException e) {
                LogUtils.logInfo("method name --> dismiss :" + e.getMessage());
            }
        }
    }
}
