package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.Date;

/**
 * Base of the app's own dialogs. A shown dialog takes the touches that BaseActivity would
 * otherwise see, so it records the user's last touch the same way, and the idle logout does not
 * fire while the user works in a dialog.
 */
public class BaseDialog extends Dialog {

    /**
     * <Constructor>
     *
     * @param context
     *            Context
     * @param theme
     *            style resource of the dialog
     */
    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 記錄用戶最後一次點擊或滑動事件
        MyApplication.setLastTime(new Date().getTime());
        return super.dispatchTouchEvent(ev);
    }
}
