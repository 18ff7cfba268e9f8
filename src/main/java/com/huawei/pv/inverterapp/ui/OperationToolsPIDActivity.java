/*
 * Offers the same app-log export as OperationToolsActivity, reusing its static zipOperateLogs,
 * plus a gated entry to the device-log screen. onCreate stores the esn and deviceStatus extras. A
 * click on the inverter-log row forwards esn to LogManagementActivity when the login mode is 2, or
 * otherwise only when deviceStatus equals "45057"; in any other case a toast is shown. Export
 * results flow from a PidExportThread through the logDirectory and zipPath fields to the handler,
 * as in the other activity.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OperationToolsPIDActivity extends BaseActivity implements
        View.OnClickListener {
    public RelativeLayout appLayout, inverterLogLayout;
    /**
     * Used only in the login-mode-2 branch; the other branch builds a local intent.
     */
    Intent logIntent;
    private PidExportThread exportThread = null;
    /**
     * Both stay null until onCreate reads the extras, and remain null if the starting intent did
     * not carry them.
     */
    private String esn = null;
    private String deviceStatus = null;
    /**
     *
     * handle message
     *
     */
    Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Handles what 0 for exports, and what 1 and 2 for the delete mode, on the thread that
            // created the activity.
            switch (msg.what) {
            case 0:
                ProgressUtil.hideProgress();
                LogUtils.scanMediaFile(logDirectory);
                // An empty zipPath means the zip could not be written.
                if (zipPath.isEmpty()) {
                    ToastUtil.showToast(getString(R.string.export_failed));
                    break;
                }
                // Unlike the other activity, zipPath itself is overwritten:
                // "/sdcard/inverterapp/x/a.zip" becomes "inverterapp/x/a.zip", and that shortened
                // value is both shown and handed to FileShareHelper.
                if (zipPath.contains("inverterapp")) {
                    zipPath = "inverterapp" + zipPath.split("inverterapp")[1];
                }
                String message = getString(R.string.app_export_success) + zipPath;
                FileShareHelper
                        .create(OperationToolsPIDActivity.this, message, logDirectory, zipPath, true).showDialog();
                break;
            case 1:
                ProgressUtil.hideProgress();
                ToastUtil.showToast(OperationToolsPIDActivity.this.getString(R.string.app_delete_success));
                break;
            case 2:
                ProgressUtil.hideProgress();
                ToastUtil
                        .showToast(OperationToolsPIDActivity.this.getString(R.string.app_no_file_del));
                break;
            default:
                break;
            }
        }
    };
    private String logDirectory = "";
    private String zipPath = "";

    /**
     *
     * activity call
     *
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.operation_toolspid_layout);
        final LinearLayout mainlayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainlayout);
        View menuPage = this.findViewById(R.id.energy_head_layout);
        TextView title = (TextView) menuPage.findViewById(R.id.title_view);
        title.setText(getResources().getString(R.string.device_log));
        appLayout = (RelativeLayout) findViewById(R.id.app_layout);
        appLayout.setOnClickListener(this);
        inverterLogLayout = (RelativeLayout) findViewById(R.id.inverter_log);
        inverterLogLayout.setOnClickListener(this);
        findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt)
                .setOnClickListener(this);
        // getStringExtra returns null for a missing extra, which the click handler's status check
        // treats as not connected.
        Intent intent = getIntent();
        esn = intent.getStringExtra("esn");
        deviceStatus = intent.getStringExtra("deviceStatus");
    }

    /**
     *
     * back event
     *
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            if (event.getRepeatCount() == 0) {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     *
     * switch event
     *
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.app_layout) {
            showExportDialog();
        }
        if (v.getId() == R.id.back_bt) {
            finish();
        }
        if (v.getId() == R.id.inverter_log) {
            // In login mode 2 the device status is not checked at all.
            if (MyApplication.getLoginMode()  == 2) {
                logIntent = new Intent(this, LogManagementActivity.class);
                logIntent.putExtra("esn", esn);
                startActivity(logIntent);
            } else {
                // The status must match the string "45057" exactly; an empty or null status gives
                // the failure toast.
                if (!TextUtils.isEmpty(deviceStatus) && ("45057").equals(deviceStatus)) {
                    Intent intent = new Intent(this, LogManagementActivity.class);
                    intent.putExtra("esn", esn);
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(this.getString(R.string.disconnect_load_log_fail));
                }
            }
        }
    }

    /**
     *
     * delete operate logs
     *
     * @return true if at least one .txt log file was found
     */
    private boolean clearTextLogs() {
        // Same logic as OperationToolsActivity.clearTextLogs: each .txt file in the files
        // directory is deleted, and true means at least one was found. Its log text names
        // OperationToolsActivity.
        File textLogFlies = null;
        Date date = new Date();
        new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
        File files = MyApplication.getInstance().getFilesDir();
        File[] listFiles = files.listFiles();
        boolean clearAllSucess = false;
        if (listFiles != null && listFiles.length != 0) {
            for (File f : listFiles) {
                if (f == null || !f.exists()) {
                    continue;
                }
                if (!f.getName().endsWith(".txt")) {
                    continue;
                }
                textLogFlies = f;
                if (!textLogFlies.delete()) {
                    LogUtils.logInfo("OperationToolsActivity : delete file fail");
                    LogUtils.reportSuccess("OperationToolsActivity : delete file fail");
                }
                clearAllSucess = true;
            }
        }
        return clearAllSucess;
    }

    /**
     * show export dialog
     */
    private void showExportDialog() {
        // Only the yes button starts a worker; no only closes the dialog.
        ConfirmDialog confirmDialog = new ConfirmDialog(
                OperationToolsPIDActivity.this,
                OperationToolsPIDActivity.this.getString(R.string.export_mobile_logs),
                OperationToolsPIDActivity.this.getString(R.string.yes_msg),
                OperationToolsPIDActivity.this.getString(R.string.no_msg), true) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                ProgressUtil.showProgress(
                        OperationToolsPIDActivity.this
                                .getString(R.string.app_export_ing), true);
                // interrupt does not stop run, which never checks the flag, so a replaced export
                // can still post its message.
                if (exportThread != null) {
                    exportThread.interrupt();
                    exportThread = null;
                }
                // Mode 1 is the only mode started here.
                exportThread = new PidExportThread(1);
                exportThread.start();
                LogUtils.reportSuccess("APP Log Export.");
            }

            @Override
            public void onNoClick() {
                super.onNoClick();
            }
        };
        confirmDialog.show();
    }

    /**
     *
     * worker thread: mode 1 exports, mode 2 deletes, mode 3 exports then deletes
     *
     */
    private class PidExportThread extends Thread {
        /**
         * Selects export (1), delete (2) or export then delete (3); any other value posts nothing.
         */
        int mode;

        public PidExportThread(int mode) {
            this.mode = mode;
        }

        @Override
        public void run() {
            if (mode == 2) {
                if (clearTextLogs()) {
                    handler.sendEmptyMessage(1);
                }
                else {
                    handler.sendEmptyMessage(2);
                }
            } else if (mode == 1) {
                // The fields are written on the worker before posting what 0, so the handler sees
                // this export's results.
                logDirectory = LogUtils.operateLogDir;
                zipPath = OperationToolsActivity.zipOperateLogs(logDirectory);
                handler.sendEmptyMessage(0);
            }
            else if (mode == 3) {
                logDirectory = LogUtils.operateLogDir;
                zipPath = OperationToolsActivity.zipOperateLogs(logDirectory);
                // The delete runs only after the zip is written, and its result does not change
                // the message sent.
                clearTextLogs();
                handler.sendEmptyMessage(0);
            }
        }
    }
}
