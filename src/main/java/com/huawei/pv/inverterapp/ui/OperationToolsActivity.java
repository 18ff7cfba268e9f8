/*
 * Lets the user export the app's own .txt operation logs as a zip, or open LogManagementActivity
 * for device logs. Confirming the export dialog starts an ExportThread, which copies every .txt
 * file in the app's files directory into a staging folder under LogUtils.operateLogDir, zips it
 * through zipOperateLogs and zipFile, and posts what 0 to the handler. The worker writes
 * logDirectory and zipPath before posting, and the handler reads them on the main thread to hide
 * the progress and show either a share dialog or a failure toast. Messages 1 and 2 report the
 * outcome of clearTextLogs for the deleting modes.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class OperationToolsActivity extends BaseActivity implements
        View.OnClickListener {
    public RelativeLayout appLayout, inverterLogLayout;
    /**
     * Holds the last started worker so that a new confirmation can interrupt and replace it.
     */
    private ExportThread exportThread = null;

    /**
     * 
     * handle message
     * 
     */
    Handler handler = new Handler() {
        // Created with the no-argument constructor while the activity is built, so messages are
        // handled on that thread's looper. what 0 ends an export, and 1 and 2 end a delete.
        @Override
        public void dispatchMessage(Message msg) {
            // Stays empty when the path has no "inverterapp" segment, so the message then shows
            // only the success text.
            String head = "";
            switch (msg.what) {
            case 0:
                ProgressUtil.hideProgress();
                // The scan runs before the empty check, so it also happens when the export failed.
                LogUtils.scanMediaFile(logDirectory);
                // An empty zipPath means the zip could not be written.
                if (zipPath.isEmpty()) {
                    ToastUtil.showToast(getString(R.string.export_failed));
                    break;
                }
                // Shortens the path for display: "/sdcard/inverterapp/x/operateLogT.zip" splits
                // into "/sdcard/" and "/x/operateLogT.zip", giving head
                // "inverterapp/x/operateLogT.zip".
                if (zipPath.contains("inverterapp")) {
                    head = "inverterapp" + zipPath.split("inverterapp")[1];
                }
                // Only the message uses the shortened head; the full zipPath and logDirectory go
                // to the share helper.
                FileShareHelper
                        .create(OperationToolsActivity.this, getString(R.string.app_export_success) + head,
                                logDirectory, zipPath, true).showDialog();
                break;
            // Cases 1 and 2 come only from mode 2 of the worker: 1 when at least one .txt file was
            // found, 2 when none was.
            case 1:
                ProgressUtil.hideProgress();
                ToastUtil.showToast(OperationToolsActivity.this.getString(R.string.app_delete_success));
                break;
            case 2:
                ProgressUtil.hideProgress();
                ToastUtil
                        .showToast(OperationToolsActivity.this.getString(R.string.app_no_file_del));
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
        setContentView(R.layout.operation_tools_layout);
        // The root layout is passed to LayoutUtil for adapting before the child views are looked
        // up.
        final LinearLayout mainlayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainlayout);
        View menuPage = this.findViewById(R.id.energy_head_layout);
        TextView title = (TextView) menuPage.findViewById(R.id.title_view);
        title.setText(getResources().getString(R.string.device_log));
        appLayout = (RelativeLayout) findViewById(R.id.app_layout);
        appLayout.setOnClickListener(this);
        inverterLogLayout = (RelativeLayout) findViewById(R.id.inverter_log);
        inverterLogLayout.setOnClickListener(this);
        // The back button sits inside the shared header layout, so it is found through that view.
        findViewById(R.id.energy_head_layout).findViewById(R.id.back_bt)
                .setOnClickListener(this);
    }

    /**
     * 
     * back event
     * 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 makes a held key finish only on its first event; the event is still
        // passed on to super.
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
        // The three checks are independent ifs, but a view has one id, so at most one branch runs
        // per click.
        if (v.getId() == R.id.app_layout) {
            showExportDialog();
        }
        if (v.getId() == R.id.back_bt) {
            finish();
        }
        if (v.getId() == R.id.inverter_log) {
            Intent intent = new Intent(this, LogManagementActivity.class);
            startActivity(intent);
        }
    }

    /**
     * 
     * delete operate logs
     * 
     * @return true if at least one .txt log file was found
     */
    private boolean clearTextLogs() {
        // Deletes each existing .txt file found directly in the files directory, without
        // descending into subfolders. The result is true as soon as one .txt file is seen, even if
        // its delete fails, because the failure is only logged.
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
     *
     * make operate zip file, named operateLog + timestamp + .zip
     *
     * @param logFile directory the logs are exported to
     * @return path of the zip file, the given directory if nothing was zipped, or an empty
     *         string if writing the zip failed
     */
    public static String zipOperateLogs(String logFile) {
        // folder the operate logs are copied to
        String operateLogPath = logFile + "APP operateLog/";
        // logFile must end with a path separator, since the staging folder name is appended to it
        // directly. A failed mkdirs is only logged; the later createNewFile and copy calls then
        // fail on their own.
        File folder = new File(operateLogPath);
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                LogUtils.logInfo("OperationToolsActivity mkdirs fail!");
                LogUtils.reportSuccess("OperationToolsActivity mkdirs fail!");
            }
        }

        String copyToPath;
        File destFile;
        // Every .txt file in the app's files directory is treated as an operation log to export.
        File files = MyApplication.getInstance().getFilesDir();
        File[] listFiles = files.listFiles();
        // copy data storage to local
        if (listFiles != null && listFiles.length != 0) {
            for (File f : listFiles) {
                String fileName = f.getName();
                if (fileName.endsWith(".txt")) {
                    copyToPath = operateLogPath + fileName;
                    destFile = new File(copyToPath);
                    // An existing copy from an earlier run is removed first so that the copy
                    // starts from a new, empty file.
                    if (destFile.exists() && !destFile.delete()) {
                        LogUtils.logInfo("OperationToolsActivity : delete file fail");
                        LogUtils.reportSuccess("OperationToolsActivity : delete file fail");
                    }
                    try {
                        if (!destFile.createNewFile()) {
                            LogUtils.logInfo("OperationToolsActivity createNewFile fail!");
                            LogUtils.reportSuccess("OperationToolsActivity createNewFile fail!");
                        }
                    } catch (IOException e) {
                        LogUtils.logInfo("" + e.getMessage());
                    }
                    // The copy runs even if createNewFile failed or threw.
                    LogUtils.copyFile(f.getPath(), copyToPath);
                }
            }
            // to zip the local files
            File[] listFileT = folder.listFiles();
            if (listFileT != null && listFileT.length > 0) {
                LogUtils.logInfo("listFileT.length" + listFileT.length);
                // The name is logFile + "operateLog" + a 14-digit yyyyMMddHHmmss stamp + ".zip",
                // e.g. "/x/" gives "/x/operateLog<stamp>.zip", so exports in different seconds get
                // different names.
                String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
                        Locale.getDefault()).format(new Date(System
                        .currentTimeMillis()));
                StringBuffer zipfileName = new StringBuffer();
                zipfileName.append(logFile).append("operateLog")
                        .append(timeStamp).append(".zip");
                String zipFileT = zipfileName.toString();
                // zipFile only logs failures, so the zip is checked before the success logs, the
                // scan and the returned path.
                zipFile(operateLogPath, zipFileT);
                if (!new File(zipFileT).exists()) {
                    FileUtils.deleteDirectory(operateLogPath);
                    return "";
                }
                LogUtils.logInfo("OperationTools export user log zip success!");
                LogUtils.reportSuccess("OperationTools export user log zip success!");
                LogUtils.scanMediaFile(logFile);
                MediaScannerConnection.scanFile(MyApplication.getInstance().getApplicationContext(),
                        new String[] { zipfileName.toString() }, null, null);
                LogUtils.reportSuccess("save log success!" + zipFileT);
                // Replacing logFile makes the zip path the return value on success.
                logFile = zipFileT;
            }
            // The staging copies are removed after a successful zip as well; on failure they were
            // already removed before returning "".
            FileUtils.deleteDirectory(operateLogPath);
        }
        return logFile != null ? logFile : "";
    }

    /**
     * Zip file
     * @param filePath path to compress
     * @param zipFilePath path of the zip file to create
     */
    public static void zipFile(String filePath, String zipFilePath) {
        // Any exception is logged and not rethrown; the zip it leaves is deleted.
        try {
            // compressPath packs the staging folder into the zip file at zipFilePath.
            ZipUtil zip = new ZipUtil(zipFilePath);
            zip.compressPath(filePath);
        } catch (Exception e) {
            LogUtils.logInfo("method name --> zipFile :" + e.getMessage());
            // The return value of delete is ignored; a zip that could not be removed stays behind.
            new File(zipFilePath).delete();
        }
    }

    /**
     * show export dialog
     */
    private void showExportDialog() {
        // The last constructor argument is passed as true; only the yes button starts work.
        ConfirmDialog confirmDialog = new ConfirmDialog(
                OperationToolsActivity.this,
                OperationToolsActivity.this.getString(R.string.export_mobile_logs),
                OperationToolsActivity.this.getString(R.string.yes_msg),
                OperationToolsActivity.this.getString(R.string.no_msg), true) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                // The progress is shown before the worker starts and hidden by the handler when
                // the worker posts its result.
                ProgressUtil.showProgress(
                        OperationToolsActivity.this
                                .getString(R.string.app_export_ing), true);
                // interrupt only sets the thread's flag; run never checks it, so an earlier export
                // still finishes and posts its own message.
                if (exportThread != null) {
                    exportThread.interrupt();
                    exportThread = null;
                }
                // The dialog always starts mode 1, the export without deleting.
                exportThread = new ExportThread(1);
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
    private class ExportThread extends Thread {
        /**
         * Chooses the branch in run; values other than 1, 2 and 3 do nothing and post no message,
         * so the progress would stay shown.
         */
        int mode;

        public ExportThread(int mode) {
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
                // Both fields are set before the message is sent, because the handler reads them
                // when it handles what 0.
                logDirectory = LogUtils.operateLogDir;
                zipPath = zipOperateLogs(logDirectory);
                handler.sendEmptyMessage(0);
            }
            else if (mode == 3) {
                logDirectory = LogUtils.operateLogDir;
                zipPath = zipOperateLogs(logDirectory);
                // Deleting after zipping keeps the .txt files until their copies are in the zip;
                // the delete result is ignored and only what 0 is posted.
                clearTextLogs();
                handler.sendEmptyMessage(0);
            }
        }
    }
}
