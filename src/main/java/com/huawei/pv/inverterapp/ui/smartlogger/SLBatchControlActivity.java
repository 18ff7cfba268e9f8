/*
 * Batch control screen offering three commands for all devices: on, off and reset. Each button
 * leads to a method that opens PasswordDialogUtil's SmartLogger password dialog with a warning
 * title, the command text, an address (40200, 40201 or 40205) and 0. Only the on command first
 * sets MyApplication's flag D to true.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PasswordDialogUtil;

public class SLBatchControlActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleView;

    private ImageView backButton;

    private LinearLayout offButton;

    private LinearLayout onButton;

    private LinearLayout resetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_batch_control);
        // emptyHook has an empty body, so this call has no effect.
        emptyHook();
        initViews();
    }

    private void initViews() {

        // The main layout is needed only for the theme adjustment, so it stays a local.
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        onButton = (LinearLayout) findViewById(R.id.batch_device_on);
        offButton = (LinearLayout) findViewById(R.id.batch_device_off);
        resetButton = (LinearLayout) findViewById(R.id.batch_device_reset);
        themeHelper.adjustView(mainLayout);

        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.control_all_inverterate));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);

        backButton.setOnClickListener(this);
        onButton.setOnClickListener(this);
        offButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    /**
     * Dispatches by view id; all four ids are registered to this listener in initViews, and other
     * ids do nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_bt) {
            finish();
        }
        else if (id == R.id.batch_device_on) {
            sendOnCommand();
        }
        else if (id == R.id.batch_device_off) {
            sendOffCommand();
        }
        else if (id == R.id.batch_device_reset) {
            sendResetCommand();
        }
    }

    /**
     * 发送设备开机指令
     */
    public void sendOnCommand() {
        // Unlike off and reset, the on command sets flag D before the dialog opens, and the flag
        // is set even if the dialog is dismissed.
        MyApplication.setFlagD(true);
        PasswordDialogUtil.showSmartLoggerPasswordDialog(this,
                getString(R.string.set_dialog_warn),
                getString(R.string.send_device_on_cmd), 40200, 0);
    }

    /**
     * 发送关机指令
     */
    public void sendOffCommand() {
        // Uses address 40201 with 0; the text tells the user this is the off command.
        PasswordDialogUtil.showSmartLoggerPasswordDialog(this,
                getString(R.string.set_dialog_warn),
                getString(R.string.send_device_off_cmd), 40201, 0);
    }

    /**
     * 发送复位指令
     */
    public void sendResetCommand() {
        // Uses address 40205 with 0; the text tells the user this is the reset command.
        PasswordDialogUtil.showSmartLoggerPasswordDialog(this,
                getString(R.string.set_dialog_warn),
                getString(R.string.send_device_reset_cmd), 40205, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton = null;
        titleView = null;
        onButton = null;
        offButton = null;
        resetButton = null;
    }

    /**
     * Empty body; calling it does nothing.
     */
    private void emptyHook() {
    }
}
