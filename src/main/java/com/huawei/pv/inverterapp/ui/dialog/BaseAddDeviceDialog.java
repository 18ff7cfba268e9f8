/*
 * Abstract base for add-device dialogs that places a subclass layout between a shared title and
 * yes/no buttons. onCreate installs the common frame, inflates the subclass layout into its
 * centre, then calls initContent so the subclass can wire views found through contentView. The no
 * button runs onCancel and then dismisses. The yes button runs onConfirm and dismisses only when
 * dismissOnConfirm is set.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ScreenAdapter;

/**
 * 新增设备基础弹框
 * 
 */
public abstract class BaseAddDeviceDialog extends Dialog implements View.OnClickListener {

    Context context;

    /**
     * Null until onCreate has run, so subclasses should read it only from initContent onwards.
     */
    View contentView = null;

    private boolean cancelable;

    private int titleResId;

    private int layoutResId;

    /**
     * When false, the dialog stays open after onConfirm and the subclass decides when to dismiss
     * it.
     */
    private boolean dismissOnConfirm;

    /**
     * Package-private, so only classes in this package can build or extend it; this form always
     * dismisses on confirm.
     */
    BaseAddDeviceDialog(Context context, boolean cancelable, int titleResId, int layoutResId) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = cancelable;
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
        dismissOnConfirm = true;
    }

    BaseAddDeviceDialog(Context context, boolean cancelable, int titleResId, int layoutResId,
        boolean dismissOnConfirm) {
        super(context, R.style.loaddialog);
        this.context = context;
        this.cancelable = cancelable;
        this.titleResId = titleResId;
        this.layoutResId = layoutResId;
        this.dismissOnConfirm = dismissOnConfirm;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_public_add_device_dialog);
        // initViews must come before initContent, because it is initViews that sets contentView.
        initViews();
        initContent();
    }

    private void initViews() {
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_public_add_device_dialog);
        ScreenAdapter.getLandscape().adjustView(layout);
        TextView dialogTitle = (TextView) findViewById(R.id.dialog_title);
        dialogTitle.setText(titleResId);
        LinearLayout centerlayout = (LinearLayout) findViewById(R.id.content_coustom_layout);
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // With a root and no attach flag, inflate attaches the layout to centerlayout and
            // returns that root, so contentView is the centre container itself.
            contentView = activity.getLayoutInflater().inflate(layoutResId, centerlayout);
        }
        else {
            // Without an activity, the centre stays empty and contentView is a detached bare View,
            // so subclass lookups through it find nothing.
            contentView = new View(context);
            LogUtils.logInfo("inflate layout failed, mContext is not activity's instance.");
        }

        findViewById(R.id.no_button).setOnClickListener(this);
        findViewById(R.id.yes_button).setOnClickListener(this);
    }

    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.no_button) {
            onCancel();
            dismiss();
        }
        else if (viewId == R.id.yes_button) {
            onConfirm();
            // Cancel always dismisses, while confirm dismisses only when dismissOnConfirm is set.
            if (dismissOnConfirm) {
                dismiss();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A non-cancelable dialog swallows the back key; other keys, or any key on a cancelable
        // dialog, take the default Dialog path.
        if (KeyEvent.KEYCODE_BACK == keyCode && !cancelable) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called once from onCreate, after the frame and contentView are ready.
     */
    public abstract void initContent();

    public abstract void onConfirm();

    public abstract void onCancel();
}
