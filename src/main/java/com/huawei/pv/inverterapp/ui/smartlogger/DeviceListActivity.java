/*
 * Exports the device list from the connected device to a CSV file, imports a chosen CSV back to
 * the device, and opens a CSV for editing. Export runs as a Runnable on a private HandlerThread
 * while a repeating ExportTask polls FileTransfer progress. Import picks a file, shows a progress
 * dialog and feeds upload requests through a RequestQueue to a FileUploadThread, whose listener
 * callbacks become uiHandler messages. Editing parses the CSV into the static deviceInfoList and
 * hands it to DeviceInfoFileEditActivity. Worker threads, listener callbacks and the error
 * broadcast receiver all reach the UI through uiHandler message codes, and no UI work is done
 * directly off the main thread except the dialogs posted with runOnUiThread.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.ResultDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.EmailSender;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 设备清册导入导出界面
 */
public class DeviceListActivity extends BaseActivity implements UpgradeListener, UpgradeController.ProgressListener {
    /**
     * BroadCastReceiver for error messages
     * 接收错误通知，更新activity的UI
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        /**
         * Converts an error broadcast into a uiHandler message 400 carrying the error text and
         * code, so the dialog is built on the main thread by handleErrorMessage.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The Message is created before the action check, so an empty action returns with the
            // Message simply left unused.
            Message m = new Message();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            // Only the error action registered in registerErrorReceiver is handled; any other
            // action is dropped without a message.
            if (action != null && action.equals("com.huawei.error.msg")) {
                String errorInfo = intent.getStringExtra("error");
                String errorCode = intent.getStringExtra("error_code");
                Bundle data = new Bundle();
                data.putString("info_error", errorInfo);
                data.putString("code_error", errorCode);
                m.setData(data);
                // Code 400 routes to handleErrorMessage, which reads the "code_error" key set
                // here.
                m.what = 400;
                if (uiHandler != null) {
                    uiHandler.sendMessage(m);
                }
            }
        }
    }

    // 设备清册导出
    Runnable exportRunnable = new Runnable() {
        // Runs on the workHandler thread, so the blocking register read and file download here
        // never run on the main thread. It builds the export file name, downloads and saves the
        // list, then stops the progress polling task.
        @Override
        public void run() {
            // The loading flag set here is cleared only after the export finishes normally; if the
            // outer try throws, the flag is left as is and only the can-send flag is reset.
            InverterConfig.setLoading(true, 23);
            exportPaused = false;
            // 读取文件名后缀，读取失败时使用当前时间
            RegisterData sdeRegisterData;
            int addr = 0x9F09;
            // The register text is used as the file name suffix only when the read succeeded and
            // the trimmed text is not empty; otherwise a timestamp is used.
            sdeRegisterData = new RegisterReader2().readRegisterByAddress(
                    activity, addr, 10, 7, 1);

            if (sdeRegisterData != null && sdeRegisterData.isSuccess()
                    && !TextUtils.isEmpty(sdeRegisterData.getData().trim())) {
                csvFileName = sdeRegisterData.getData().trim();
            } else {
                // Fallback suffix is a 14-digit local timestamp in yyyyMMddHHmmss form, which also
                // keeps repeated exports from overwriting each other.
                final SimpleDateFormat f = new SimpleDateFormat(
                        "yyyyMMddHHmmss", Locale.getDefault());
                Date d = new Date(System.currentTimeMillis());
                csvFileName = f.format(d);
            }

            try {
                // The same name is later used to save the file and is rebuilt by shareCsvFile;
                // with a register suffix of "ABC" the name is "DeviceInfoABC.csv".
                LogManageType logFileType = new LogManageType();
                logFileType.setLogType("0x9D");
                StringBuffer sb = new StringBuffer();
                sb.append("DeviceInfo");
                sb.append(csvFileName);
                sb.append(".csv");
                logFileType.setLogName(sb.toString());

                try {
                    // Wrapped in its own try so that a failing export still falls through to the
                    // polling-task cancel and progress reset below.
                    exportDeviceList(logFileType);
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> getDeviceListDataRun :" + e.getMessage());
                }

                // Stops the repeating ExportTask so the export dialog no longer receives progress
                // updates once the download has ended.
                if (exportTask != null) {
                    exportTask.cancelFuture(true);
                    exportTask = null;
                }
                // -1 marks that no export is running.
                exportProgress = -1;
                InverterConfig.setLoading(false, 24);
            } catch (Exception e) {
                LogUtils.logInfo("method name --> getDeviceListDataRun :" + e.getMessage());
                com.huawei.pv.inverterapp.util.MyApplication.setCanSend( true);
            }

        }
    };

    /**
     * device List export task
     */
    class ExportTask extends ScheduledTask {

        /**
         * constructor
         */
        public ExportTask() {
        }

        /**
         * Runs every 100 ms on the TaskScheduler thread. It copies FileTransfer progress into
         * exportProgress and asks uiHandler (code 10) to redraw the export dialog. While
         * exportPaused is true the tick is skipped, so no progress update is sent between a
         * failure and the dialog being dismissed.
         */
        @Override
        public void run() {
            if (exportPaused) {
                return;
            }

            updateExportProgress();
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * Number of consecutive identical import progress reports after which handleProgress treats
     * the import as stalled and fails it.
     */
    private static final int PRO_COUNT = 20;

    /**
     * Static so setDeviceInfoList can reach it; importCsvFile fills it, message 1 passes it to the
     * edit screen, onCreate replaces it with an empty list and onDestroy sets it to null.
     */
    private static ArrayList<EsnInfo> deviceInfoList;

    /**
     * Last import percent shown, compared against each new report to count stalls.
     */
    private int lastProgress = 0;

    private ImageView backButton;

    private TextView titleView;

    private LinearLayout importLayout;

    private LinearLayout exportLayout;

    private LinearLayout fileEditLayout;

    /**
     * Suffix of the exported file name, set by exportRunnable and reused by shareCsvFile to find
     * the saved file.
     */
    private String csvFileName;

    private LoadingDialog exportDialog;

    /**
     * Written by ExportTask on the scheduler thread and read by updateExportDialog on the main
     * thread; -1 after an export ends.
     */
    private int exportProgress;

    private ExportTask exportTask;

    /**
     * When true, ExportTask ticks do nothing.
     */
    private boolean exportPaused = false;

    /**
     * Handler on the "deviceList" HandlerThread created in onResume; null until then and again
     * after onDestroy, in which case export clicks post nothing.
     */
    private Handler workHandler = null;

    private Activity activity;

    private LocalBroadcastManager localBroadcastManager;

    private MyBroadCastReceiver errorReceiver;

    /**
     * Import progress dialog built by showImportDialog; also dismissed by the result and confirm
     * dialogs before they show.
     */
    private Dialog progressDialog;

    private TextView progressText;

    private ProgressBar progressBar;

    /**
     * Upload thread and its request queue exist only after startImportRequest; startActivation
     * checks them for null before use.
     */
    private FileUploadThread requestThread = null;

    private RequestQueue requestQueue = null;

    private String filePath;

    private TextView currentProgressText;

    private ResultDialog resultDialog = null;

    private TipDialog confirmDialog = null;

    /**
     * Folder of the last successful export, set when the success dialog is shown and used to open
     * the file browser and to build the share path.
     */
    private String savePath = "";

    /**
     * Count of consecutive import progress reports with the same percent; reset to 0 whenever the
     * percent changes.
     */
    private int stalledCount = 0;

    private AttrRangeService deviceListService = null;

    /**
     * Filled by loadDeviceListAsync on a background thread and read by uiHandler on message 60002.
     */
    Map<Integer, com.huawei.pv.inverterapp.bean.DeviceInfo> deviceListMap = null;

    /**
     * True after the import row is tapped and false after export; decides whether an error
     * broadcast is shown as a confirm dialog or a result dialog.
     */
    private boolean isImporting = false;

    /**
     * set device info list
     *
     * @param deviceInfoList2 device info list
     */
    public static void setDeviceInfoList(ArrayList<EsnInfo> deviceInfoList2) {
        // Replaces the shared list reference; onDestroy passes null here.
        deviceInfoList = deviceInfoList2;
    }

    /**
     * on create
     *
     * @param savedInstanceState save instance
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: activity must be assigned before registerErrorReceiver, which gets the
        // LocalBroadcastManager from it.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_list_layout);
        activity = this;
        registerErrorReceiver();

        // A fresh list per activity instance, so rows parsed by an earlier instance are not
        // carried over.
        deviceInfoList = new ArrayList<>();

        initViews();
    }

    /**
     * Binds the header and the three action rows; the activity itself is the click listener, so
     * onClick dispatches by view id.
     */
    private void initViews() {
        LinearLayout layout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(layout);

        // title
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.device_list_title));

        // back
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);

        importLayout = this.findViewById(R.id.device_list_import);
        exportLayout = this.findViewById(R.id.device_list_export);
        fileEditLayout = findViewById(R.id.device_list_file_edit);

        backButton.setOnClickListener(this);
        importLayout.setOnClickListener(this);
        exportLayout.setOnClickListener(this);
        fileEditLayout.setOnClickListener(this);

        // One service instance kept for loading the device map after an export; the CSV size
        // checks create their own instances.
        deviceListService = new AttrRangeService(activity, activity);

        // Export dialog is created once here and reused for every export.
        exportDialog = new LoadingDialog(activity, true);
    }

    /**
     * Starts the worker thread only once per activity; later resumes return early because
     * workHandler is already set.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (workHandler != null) {
            return;
        }
        HandlerThread thread = new HandlerThread("deviceList");
        thread.start();
        Looper looper = thread.getLooper();
        // If the thread is not alive getLooper can return null, leaving workHandler null so export
        // runs are not posted.
        if (null != looper) {
            workHandler = new Handler(looper);
        }
    }

    /**
     * click event
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        // Import and edit both open the file browser but return with different request codes, 14
        // and 15, which onActivityResult uses to choose import or parse-for-edit.
        super.onClick(v);
        int vId = v.getId();
        if (vId == R.id.back_bt) {
            finish();
        } else if (vId == R.id.device_list_import) {
            // Set before the picker opens so that any error broadcast during the import is shown
            // as a confirm dialog.
            isImporting = true;
            Intent intent = FileManagerActivity.createIntent(activity,
                    getSavePath(true), true, true,
                    1);
            startActivityForResult(intent, 14);
        } else if (vId == R.id.device_list_export) {
            isImporting = false;
            // Removing a queued copy first keeps repeated taps from stacking two exports; a run
            // already in progress is not stopped by this.
            if (workHandler != null) {
                workHandler.removeCallbacks(exportRunnable);
                workHandler.post(exportRunnable);
            }
            // A new polling task is scheduled on every click at a 100 ms period; exportRunnable
            // cancels the current one when the export ends.
            exportTask = new ExportTask();
            TaskScheduler.scheduleRepeating(exportTask, 100L);
            exportDialog.setCancelable(true);
            exportDialog.show();
        } else if (vId == R.id.device_list_file_edit) {
            // Edit uses mode 2 of the picker and request code 15.
            Intent intent = FileManagerActivity.createIntent(activity,
                    getSavePath(true), true, true,
                    2);
            startActivityForResult(intent, 15);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 14 (import) hands the returned extras to importFromBundle; a missing intent or
        // extras does nothing.
        if (requestCode == 14) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null) {
                    importFromBundle(bundle);
                }
            }
        } else if (requestCode == 15) {
            // Request 15 (edit): with no intent or extras the path becomes empty and only a log
            // entry is written.
            Bundle bundle = null;
            if (null != data) {
                bundle = data.getExtras();
            }
            if (data != null && bundle != null) {
                filePath = bundle.getString("filePath");
            } else {
                filePath = "";
            }
            // Clears earlier rows so the edit screen gets only the newly parsed file.
            if (null != deviceInfoList) {
                deviceInfoList.clear();
            }
            if (!TextUtils.isEmpty(filePath)) {
                // 判断打开的文件是否是csv文件
                boolean isEndcsv = false;
                if (null != filePath) {
                    // The length check guards substring(len - 4); "a.CSV" passes because the
                    // compare ignores case, while a 3-character path is rejected.
                    int len = filePath.length();
                    if (len > 3
                            && ".csv".equalsIgnoreCase(filePath.substring(
                            len - 4, len))) {
                        isEndcsv = true;
                    }
                }
                if (!isEndcsv) {
                    ToastUtil.showToast(getResources().getString(R.string.not_csv_file));
                } else {
                    // 判断打开的文件是否过大
                    AttrRangeService attrRangeService = new AttrRangeService(activity, activity);
                    // Files over the limit checked by AttrRangeService are refused with a toast
                    // before any parsing.
                    if (attrRangeService.isFileTooLarge(filePath, 1)) {
                        ToastUtil.showToast(getResources().getString(R.string.import_file_large));
                    } else {
                        // Parses on the calling main thread; when done importCsvFile sends message
                        // 1 to open the edit screen.
                        importCsvFile(filePath);
                    }
                }
            } else {
                LogUtils.logInfo("Device file import fail:chooseFilePath is empty!");
                LogUtils.reportSuccess("Device file import fail:chooseFilePath is empty!");
            }
        }

        // The superclass sees the result after this class has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Import From Bundle
     *
     * @param bundle Bundle
     */
    private void importFromBundle(Bundle bundle) {
        // Same CSV extension and size checks as the edit path, but a passing file starts the
        // upload through showImportDialog instead of being parsed locally.
        filePath = bundle.getString("filePath");
        // A null or blank path means the picker returned no file; nothing is shown.
        if (filePath == null || InverterConfig.isBlank(filePath)) {
            return;
        }

        // 判断打开的文件是否是csv文件
        boolean isEndcsv = false;
        final int len = filePath.length();
        // A path of 4 or more characters is needed for the last-four-characters check; shorter
        // paths count as not CSV.
        if (len > 3) {
            String lastChars = filePath.substring(len
                    - 4, len);
            if (".csv".equalsIgnoreCase(lastChars)) {
                isEndcsv = true;
            }
        }
        if (!isEndcsv) {
            ToastUtil.showToast(getResources().getString(R.string.not_csv_file));
            return;
        }

        // 判断打开的文件是否过大
        AttrRangeService attrRangeService = new AttrRangeService(activity, activity);
        if (attrRangeService.isFileTooLarge(filePath, 1)) {
            ToastUtil.showToast(getResources().getString(R.string.import_file_large));
            return;
        } else {
            // filePath stays set and is read by startImportRequest as the file to upload.
            showImportDialog();
        }
    }

    /**
     * Get Save Path
     *
     * @param isDefault isDefault
     * @return String saveFile
     */
    private String getSavePath(boolean isDefault) {
        // Delegates to MyApplication; true is passed when opening the file browser, false when
        // saving or showing the export location.
        return MyApplication.getFileStorePath(this, true, isDefault);
    }

    /**
     * update export progress
     */
    public void updateExportProgress() {
        // Called from the ExportTask thread; the value is read later by the main thread through
        // message 10.
        exportProgress = FileTransfer.getProgress();
    }

    /**
     * Runs on the worker thread and blocks in FileTransfer.downloadFile. Depending on the result
     * it shows a failure dialog or passes the bytes to handleExportData. Both paths send message 0
     * to close the export dialog.
     */
    private void exportDeviceList(final LogManageType logPackage) {
        String type = logPackage.getLogType();
        final String typeName = logPackage.getLogName().trim();
        if (TextUtils.isEmpty(type)) {
            return;
        }
        DeviceInfo deviceInfo = null;

        // Only the types "0xA1", "0xA2" and "0xA3" build a DeviceInfo; for any other type,
        // including the one exportRunnable sets, deviceInfo stays null when passed to the
        // download.
        if (type.equals("0xA1")) {
            deviceInfo = new DeviceInfo("0");
        } else if (type.equals("0xA2")) {
            deviceInfo = new DeviceInfo("0");
        } else if (type.equals("0xA3")) {
            deviceInfo = new DeviceInfo();
        }
        // The downing flag on the LogManageType is set just for the span of the blocking download.
        logPackage.setDowning(true);
        FrameHead.setHead((byte) 0);
        // 调用文件导出方法
        byte[] contents = FileTransfer.downloadFile(this, type, deviceInfo);
        logPackage.setDowning(false);
        if (contents == null || !FileTransfer.getCancelled()) {

            LogUtils.reportSuccess("Device List " + logPackage.getLogName()
                    + " Download Failed.");
            // Posted to the main thread because dialogs cannot be shown from the worker thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String showStr = getResources().getString(
                            R.string.export_file_exception);
                    showResultDialog(typeName + showStr, false);
                }
            });
            // Pausing stops ExportTask from sending progress while message 0 closes the dialog;
            // the flag is cleared again right after so the next export is not blocked.
            exportPaused = true;
            logPackage.setFailed(-1);
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(0);
            }
            exportPaused = false;
            com.huawei.pv.inverterapp.util.MyApplication.setCanSend( true);
        } else {
            handleExportData(contents, logPackage, deviceInfo);
        }
    }

    /**
     * Decides between a device error reply and real file data. An error reply shows the failure
     * with a decoded error text. Data is written to storage, the success dialog is posted and
     * message 0 closes the export dialog.
     */
    private void handleExportData(final byte[] contents,
                                  final LogManageType logPackage, DeviceInfo deviceInfo) {
        final String fileType = logPackage.getFileType();
        final String typeName = logPackage.getLogName().trim();

        // A 5-byte reply whose second byte is -63 is taken as an error frame, and its third byte
        // is passed to ErrorCodeMessages for the text shown in brackets.
        if (contents.length == 5 && contents[1] == -63) {
            LogUtils.reportSuccess("DeviceList file Dowload Failed 2.");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    String showStr = getResources().getString(
                            R.string.export_file_exception);
                    String errorInfo = ErrorCodeMessages
                            .getErrorMessage(contents[2]);
                    showStr = showStr + "(" + errorInfo + ")";
                    showResultDialog(typeName + showStr, false);
                }
            });
            exportPaused = true;
            logPackage.setFailed(-1);
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(0);
            }
            exportPaused = false;
        } else {
            // 保存文件
            saveToFile(contents, logPackage.getLogName());

            // saveToFile catches and logs its own I/O errors, so execution reaches this success
            // log and dialog even when the write failed.
            LogUtils.reportSuccess("SmartLogger device list file - " + fileType
                    + " Download Success.");

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String showStr = getResources().getString(
                            R.string.success_msg);
                    String showStrm = getResources().getString(
                            R.string.file_save_path);
                    // Remembered so the open and share actions of the result dialog use the folder
                    // the file was saved to.
                    savePath = getSavePath(false);
                    // Shortens the path from the first "inverterapp" on:
                    // "/sdcard/x/inverterapp/files/" becomes "inverterapp/files/"; a path without
                    // that text is shown in full.
                    String showSavePath = getSavePath(false).contains(
                            "inverterapp") ? "inverterapp" + getSavePath(false).split("inverterapp")[1] :
                            getSavePath(false);
                    showResultDialog(typeName.trim() + showStr + "\n"
                            + showStrm + "\n"
                            + showSavePath + typeName.trim(), true);
                }
            });

            // Message 0 dismisses the export dialog; the try keeps a failure here from escaping
            // into the worker thread.
            try {
                logPackage.setProgress(100);
                logPackage.setStoring(true);
                logPackage.setStoring(false);
                logPackage.setFailed(1);
                uiHandler.sendEmptyMessage(0);
                logPackage.setProgress(-1);
            } catch (Exception e) {
                LogUtils.logInfo(e.getMessage());
            }
        }
    }

    /**
     * save to file
     *
     * @param contents file content
     * @param logFile  log file name
     */
    public void saveToFile(byte[] contents, String logFile) {
        // The trimmed name is appended to the store path with no separator added, so the store
        // path's own ending decides the final location. On failure the error is logged and nothing
        // is thrown.
        FileOutputStream fops = null;
        BufferedOutputStream bos = null;
        try {
            String storepath = getSavePath(false);
            String fullfile = storepath + logFile.trim();
            final File file = new File(fullfile);
            // make dir
            final File dirDir = new File(storepath);
            // A failed mkdirs is only logged; opening the stream then throws
            // FileNotFoundException, which is caught and logged below.
            if (!dirDir.exists()) {
                if (!dirDir.mkdirs()) {
                    LogUtils.logInfo("DeviceListActivity mkdir fail!");
                    LogUtils.reportSuccess("DeviceListActivity mkdir fail!");
                }
            }
            fops = new FileOutputStream(file);
            // 1 MiB buffer; the whole array goes out in one write and is flushed before closing.
            bos = new BufferedOutputStream(fops, 1048576);
            bos.write(contents, 0, contents.length);
            bos.flush();

        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 method name --> contentToFile fail:" + e.getMessage());
        } finally {
            try {
                if (fops != null) {
                    fops.close();
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("3 method name --> contentToFile fail!");
            } catch (IOException e) {
                LogUtils.logInfo("4 method name --> contentToFile fail:" + e.getMessage());
            }
            try {
                if (bos != null) {
                    bos.close();
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("5 method name --> contentToFile fail!");
            } catch (IOException e) {
                LogUtils.logInfo("6 method name --> contentToFile fail:" + e.getMessage());
            }
        }
    }

    /**
     * import csv file
     * 解析csv 文件
     *
     * @param chooseFilePath csv file path
     */
    public void importCsvFile(String chooseFilePath) {
        // Reads the file line by line as UTF-8 and appends one EsnInfo per usable line to
        // deviceInfoList. On success it sends message 1; any exception is logged and the edit
        // screen is not opened.
        BufferedReader bufferedReader = null;
        InputStreamReader inputStreamReader = null;
        FileInputStream fileInputStream = null;
        String read = null;
        String[] deviceInfo = null;
        int lineNumber = 0;
        try {
            File file = new File(chooseFilePath);
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream,
                    "UTF-8");
            bufferedReader = new BufferedReader(inputStreamReader);

            while ((read = bufferedReader.readLine()) != null) {

                // Any single line of 10485760 characters (10 MiB) or more aborts the whole parse
                // through the IOException catch.
                if (read.length() >= 10485760) {
                    throw new IOException("input too long");
                }
                // Plain comma split with no quote handling; String.split drops trailing empty
                // fields, so "a,b," has 2 fields and is skipped.
                deviceInfo = read.trim().split(",");
                ++lineNumber;

                // The first line is treated as a header. Lines without exactly 3 fields are
                // skipped but still counted, so later rows keep their file position.
                if (deviceInfo.length != 3 || lineNumber == 1) {
                    continue;
                } else {
                    // 跳过csv文件的第一行
                    EsnInfo esnInfo = new EsnInfo();
                    // The model is set to the 1-based line number minus one: the third line of the
                    // file gets "2".
                    esnInfo.setEsnModel("" + (lineNumber - 1));
                    esnInfo.setEsnNo(deviceInfo[0]);
                    esnInfo.setEsnVersion(deviceInfo[1]);
                    esnInfo.setDeviceName(deviceInfo[2]);
                    deviceInfoList.add(esnInfo);
                }
            }
            // Only reached when the whole file parsed without exception, so the edit screen opens
            // only for a complete read.
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(1);
            }
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("DeviceListActivity FileNotFoundException" + e.getMessage());
        } catch (IOException e) {
            LogUtils.logInfo("DeviceListActivity IOException " + e.getMessage());
        } catch (Exception e) {
            LogUtils.logInfo("DeviceListActivity Exception" + e.getMessage());
        } finally {
            // Each reader is closed separately so a failing close does not stop the others from
            // being closed.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    LogUtils.logInfo("getCSVFile fail:" + e.getMessage());
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    LogUtils.logInfo("getCSVFile fail:" + e.getMessage());
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LogUtils.logInfo("getCSVFile fail:" + e.getMessage());
                }
            }
        }
    }

    /**
     * show Result Dialog 显示结果框
     *
     * @param showStr    show String
     * @param showOpener showOpener
     */
    private void showResultDialog(String showStr, final boolean showOpener) {
        // Closes any import dialog or earlier result dialog first so only one is visible, then
        // shows a new non-cancelable ResultDialog.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != resultDialog && resultDialog.isShowing()) {
            resultDialog.dismiss();
        }

        resultDialog = new ResultDialog(DeviceListActivity.this, showStr) {
            @Override
            public void onOpenClick() {
                // With showOpener true, Open also launches the file browser at savePath; in every
                // case it reloads the device list and closes the dialog.
                if (showOpener) {
                    LogUtils.logInfo("csvSavePath:" + savePath);
                    Intent intent = FileManagerActivity.createIntent(
                            DeviceListActivity.this, savePath, true,
                            true, -1);
                    startActivity(intent);
                }

                // Reloads the device map after the dialog is acknowledged; the map is stored in
                // MyApplication when message 60002 arrives.
                loadDeviceListAsync();
                dismiss();
            }

            @Override
            public void onShareClick() {
                // Share first asks for confirmation in a TipDialog and only sends the file when
                // the positive button is pressed.
                dismiss();
                TipDialog dialog = new TipDialog(DeviceListActivity.this,
                        getResources().getString(R.string.e_mail_send_public_net_tips), true, true) {
                    @Override
                    public void onPositiveClick() {
                        super.onPositiveClick();
                        shareCsvFile();
                    }
                };
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        };
        // Neither an outside touch nor the back key can close it, so one of its buttons must be
        // used.
        resultDialog.setCanceledOnTouchOutside(false);
        resultDialog.setCancelable(false);
        resultDialog.show();
    }

    /**
     * 分享csv文件
     */
    private void shareCsvFile() {
        // Rebuilds the path the same way the export built the name, so it finds the file only
        // after a successful export has set savePath and csvFileName.
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        List<String> filesList = new ArrayList<>();
        filesList.add(savePath + "DeviceInfo" + csvFileName + ".csv");
        EmailSender.shareFiles(this, filesList, intent);
    }

    /**
     * show Confirm Dialog
     *
     * @param showStr    showStr
     * @param showOpener showOpener
     */
    private void showConfirmDialog(String showStr, final boolean showOpener) {
        // Same single-dialog rule as showResultDialog, but with a TipDialog whose second button
        // reads as enter when showOpener is true.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }

        String okStr = this.getString(R.string.upgrade_yes);
        if (showOpener) {
            okStr = this.getString(R.string.enter_btn);
        }

        // Both the first label and the default OK label use the same yes string; only showOpener
        // swaps the OK label.
        confirmDialog = new TipDialog(DeviceListActivity.this, showStr,
                true, showOpener, this.getString(R.string.upgrade_yes), okStr) {
            @Override
            public void onPositiveClick() {
                if (showOpener) {
                    LogUtils.logInfo("csvSavePath:" + savePath);
                    Intent intent = FileManagerActivity.createIntent(
                            DeviceListActivity.this, savePath,
                            true, true, -1);
                    startActivity(intent);
                }
                dismiss();
            }
        };
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
    }

    /**
     * loadData Async
     */
    protected void loadDeviceListAsync() {
        // Shows a blocking progress indicator, loads devices on a new thread, then sends message
        // 60002 to hide it on the main thread.
        ProgressUtil.showProgress(getResources().getString(
                R.string.loading_data), false);
        new Thread() {
            @Override
            public void run() {
                // While MyApplication reports an update in progress, only mounted devices are
                // loaded.
                if (!MyApplication.isUpdating()) {
                    deviceListMap = deviceListService.loadDevices(true);
                } else {
                    deviceListMap = deviceListService.loadMountedDevices(true);
                }
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(60002);
                }
            }
        }.start();
    }

    /**
     * 关闭升级相关进度条
     */
    private void dismissImportDialog() {
        // Clears the keep-screen-on flag set by showImportDialog only if the dialog was showing.
        // The UpgradeController is paused in every case.
        if (null != progressDialog && progressDialog.isShowing()) {
            progressDialog.dismiss();
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            LogUtils.logInfo("DeviceListActivity----------------setProDismiss");
            LogUtils.reportSuccess("DeviceListActivity----------------setProDismiss");
        }
        UpgradeController.setPaused(true);
    }

    @Override
    protected void onDestroy() {
        // Stops the worker thread, cancels export polling, unregisters the receiver and drops view
        // and dialog references.
        super.onDestroy();
        // Quitting the looper ends the "deviceList" HandlerThread; a new one is made only by a new
        // activity instance.
        if (workHandler != null) {
            workHandler.removeCallbacks(exportRunnable);
            workHandler.getLooper().quit();
            workHandler = null;
        }
        if (exportTask != null) {
            exportTask.cancelFuture(true);
            exportTask = null;
        }
        backButton = null;
        titleView = null;
        if (localBroadcastManager != null && errorReceiver != null) {
            localBroadcastManager.unregisterReceiver(errorReceiver);
        }
        localBroadcastManager = null;
        errorReceiver = null;
        // Clears the shared static list reference.
        setDeviceInfoList(null);
        if (resultDialog != null && resultDialog.isShowing()) {
            resultDialog.dismiss();
            resultDialog = null;
        }
        exportDialog = null;
        exportTask = null;
        filePath = null;
        csvFileName = null;
        progressDialog = null;
        progressText = null;
        currentProgressText = null;
        progressBar = null;
        requestThread = null;
        requestQueue = null;
    }

    /**
     * Wires the upload pipeline before queuing work. The listener, sender and progress listener
     * are set first so no callback from the upload thread is missed. The file is set, then request
     * 11 is queued and the controller unpaused. It needs the progress views created in
     * showImportDialog.
     */
    private void startImportRequest() {
        // 开始导入
        UpgradeHandler.setListener(this);
        requestQueue = new RequestQueue();
        UpgradeHandler.setSender(requestQueue);
        requestThread = new FileUploadThread(activity, requestQueue);
        requestThread.start();
        UpgradeController.setProgressListener(this);
        // Marks no upload as active before the first request is queued.
        FileUploadThread.setUploading(false);
        String file = filePath;
        progressText.setText(getResources()
                .getString(R.string.file_loading_info) + "...");
        currentProgressText.setVisibility(View.VISIBLE);
        currentProgressText.setText(getResources().getString(R.string.upgreade_current_load)
                + " 0 / 0 " + getResources().getString(R.string.upgrade_current_load_unit));
        // Request 11 is the load request; once the file is loaded, reportProgress leads to
        // startActivation, which queues request 14.
        UploadRequest loadRequst = new UploadRequest(11);
        requestThread.setFile(file, "0x9D");
        requestQueue.putRequest2(loadRequst);

        UpgradeController.setPaused(false);
        LogUtils.logInfo("#### DeviceListActivity requestQueue.putRequest");
    }

    /**
     * register the error notify receiver into the application
     */
    private void registerErrorReceiver() {
        // Registered with the local broadcast manager so it hears only in-app error broadcasts;
        // onDestroy unregisters it.
        errorReceiver = new MyBroadCastReceiver();
        IntentFilter intentFilter = new IntentFilter();

        // set the broadcast receive notify string
        intentFilter.addAction("com.huawei.error.msg");
        // register receiver
        localBroadcastManager = LocalBroadcastManager.getInstance(activity);
        localBroadcastManager.registerReceiver(errorReceiver, intentFilter);
    }

    /**
     * 显示设备清册导入框
     */
    private void showImportDialog() {
        // Keeps the screen on for the whole import; dismissImportDialog clears the flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LogUtils.logInfo("#### start import file...");
        progressDialog = new Dialog(activity);
        // The dialog is shown before its window attributes and content are set; the window is
        // widened to the display width.
        progressDialog.show();
        progressDialog.setTitle(R.string.device_list_import);
        progressDialog.setCancelable(false);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View progressView = inflater.inflate(R.layout.dialog_progress, null);
        Display display = activity.getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = progressDialog.getWindow()
                .getAttributes();
        layoutParams.width = display.getWidth();
        progressDialog.getWindow().setAttributes(layoutParams);
        progressDialog.setContentView(progressView);
        progressText = (TextView) progressView.findViewById(R.id.progress_text);
        currentProgressText = (TextView) progressView
                .findViewById(R.id.progress_current);
        progressBar = (ProgressBar) progressView.findViewById(R.id.progress);

        // Starts the upload only after the progress views exist, since startImportRequest writes
        // to them immediately.
        startImportRequest();
    }

    @Override
    public void reportStage(int stage) {
    }

    /**
     * Sends message 100 with a ready-made " a / b " text for updateLoadingText.
     */
    @Override
    public void onProgress(String current, String total) {
        Message m = new Message();
        m.obj = "  " + total + " / " + current;
        m.what = 100;
        if (uiHandler != null) {
            uiHandler.sendMessage(m);
        }
    }

    /**
     * Any progress report is treated as file load finished: message 30 starts activation, and the
     * percent is stored under "type" only for logging.
     */
    @Override
    public void reportProgress(int percent) {
        sendDataLoadedMessage(percent);

    }

    private void sendDataLoadedMessage(int percent) {

        Message m = new Message();
        LogUtils.logInfo("Data load finished: " + percent);
        LogUtils.reportSuccess("Data load finished: " + percent);
        Bundle data = new Bundle();
        data.putInt("type", percent);
        m.setData(data);
        m.what = 30;
        if (uiHandler != null) {
            uiHandler.sendMessage(m);
        }
    }

    @Override
    public void reportMessage(String message) {
    }

    @Override
    public void reportRetry(int count) {
    }

    /**
     * Sends activation state as message 20; handleImportProgress reads "status" and "pro" and
     * ignores "type".
     */
    @Override
    public void reportActivation(int eId, int status, int pro) {
        Message m = new Message();
        Bundle data = new Bundle();
        data.putInt("type", eId);
        data.putInt("status", status);
        data.putInt("pro", pro);
        m.setData(data);
        m.what = 20;
        LogUtils.logInfo("Active progress: " + eId + "#" + status + "#" + pro);
        LogUtils.reportSuccess("Active progress: " + eId + "#" + status + "#" + pro);
        if (uiHandler != null) {
            uiHandler.sendMessage(m);
        }
    }

    /**
     * Uses the same message 20 and keys as reportActivation, so both reports are handled the same
     * way.
     */
    @Override
    public void reportDeactivation(int eId, int status, int pro) {
        Message m = new Message();
        Bundle data = new Bundle();
        data.putInt("type", eId);
        data.putInt("status", status);
        data.putInt("pro", pro);
        m.setData(data);
        m.what = 20;
        LogUtils.logInfo("Active progress2: " + eId + "#" + status + "#" + pro);
        LogUtils.reportSuccess("Active progress2: " + eId + "#" + status + "#" + pro);
        if (uiHandler != null) {
            uiHandler.sendMessage(m);
        }
    }

    /**
     * 处理机器发来的返回信息
     */
    private Handler uiHandler = new Handler() {
        // Bound to the looper of the thread that constructs the activity, the main thread, so
        // every case may touch views. Worker threads and listeners post numbered messages here.
        // Exceptions in any case are caught and logged so one bad message cannot crash the
        // activity.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                switch (msg.what) {
                    // 导出进度
                    case 10:
                        updateExportDialog();
                        break;

                    // 保存成功
                    case 2:
                        showSaveSuccessDialog();
                        break;

                    // 导入进度
                    case 20:
                        handleImportProgress(msg);
                        break;

                    // 文件加载完成，开始激活
                    case 30:
                        startActivation();
                        break;

                    // 导出结束
                    case 0:
                        // Message 0 ends an export by closing its dialog; the next export reuses
                        // the same dialog.
                        if (exportDialog != null) {
                            exportDialog.dismiss();
                        }

                        break;
                    // 错误广播
                    case 400:
                        handleErrorMessage(msg);
                        break;

                    // 文件加载进度
                    case 100:
                        updateLoadingText(msg);
                        break;

                    // csv文件解析完成
                    case 1:
                        // Message 1 opens the edit screen with the parsed rows and the source file
                        // path.
                        Intent intent = new Intent(DeviceListActivity.this,
                                DeviceInfoFileEditActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("deviceInfo",
                                deviceInfoList);
                        bundle.putString("filePath", filePath);
                        intent.putExtras(bundle);
                        startActivity(intent);
                        break;

                    // 设备列表加载完成
                    case 60002:
                        // The global device map is replaced only when more than one device was
                        // loaded; the progress indicator is hidden in every case.
                        if (deviceListMap != null && deviceListMap.size() > 1) {
                            LogUtils.logInfo("######## deviceListMap.size = " + deviceListMap.size());
                            MyApplication.setDeviceMap(deviceListMap);
                        }
                        ProgressUtil.hideProgress();
                        break;

                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception devicelist:" + e.getMessage());
            }
        }

        /**
         * handle import progress message
         *
         * @param msg msg
         */
        private void handleImportProgress(Message msg) {
            // Status 0 ends the import as a success, 1 is a progress percent and 2 is a failure; a
            // missing status defaults to -1 and is ignored.
            Bundle data = msg.getData();
            int status = data.getInt("status", -1);
            int pro = data.getInt("pro", -1);
            LogUtils.logInfo("fstatu:" + status + " ,fPro = " + pro);
            LogUtils.reportSuccess("fstatu:" + status);
            if (status == 0) {
                handleImportSuccess(pro);
            } else if (status == 2) {
                LogUtils.reportSuccess("Device list import Failed.");
                UpgradeTimer.stop();
                dismissImportDialog();
                String okStr = getResources().getString(
                        R.string.upgrade_progress_failed)
                        + " "
                        + getResources().getString(R.string.device_list_import_failed);
                showConfirmDialog(okStr, false);
            } else if (status == 1) {
                handleProgress(pro);
            }
        }

        /**
         * handle import progress percent
         *
         * @param pro pro
         */
        private void handleProgress(int pro) {
            // Clamps the percent to 0 to 100: 120 becomes 100 and -5 becomes 0.
            pro = pro > 100 ? 100 : pro;
            pro = pro < 0 ? 0 : pro;
            if (pro == 100) {
                currentProgressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                lastProgress = pro;
                progressText.setText(getResources().getString(
                        R.string.upgrade_moni_activity_current)
                        + pro
                        + "%");
                progressBar.setProgress(pro);

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("" + e.getMessage());
                }
                dismissImportDialog();
                UpgradeTimer.stop();

                final String okStr = getResources().getString(
                        R.string.device_list_import_success);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showResultDialog(okStr, false);
                    }
                });
            }

            // Identical percents in a row count as a stall; with lastProgress at 40, twenty more
            // reports of 40 trigger the failure below.
            if (pro == lastProgress) {
                stalledCount++;
            } else {
                stalledCount = 0;
            }

            // A stalled import stops the timer, closes the progress dialog and shows a failure
            // confirm dialog.
            if (stalledCount >= PRO_COUNT) {
                LogUtils.reportSuccess("Upgrade Failed.");
                LogUtils.logInfo("DeviceListActivity Active Failed.proCount = "
                        + stalledCount);
                String showStr = getResources().getString(
                        R.string.upgrade_progress_failed)
                        + "  "
                        + getResources().getString(R.string.device_list_import_failed);

                UpgradeTimer.stop();
                dismissImportDialog();
                showConfirmDialog(showStr, false);
            } else {
                currentProgressText.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                lastProgress = pro;
                progressText.setText(getResources().getString(
                        R.string.upgrade_moni_activity_current)
                        + pro
                        + "%");
                progressBar.setProgress(pro);
            }
        }

        /**
         * handle import success
         *
         * @param pro pro
         */
        private void handleImportSuccess(int pro) {
            // Shows the final percent, closes the progress dialog, stops the timer, then posts a
            // success confirm dialog.
            LogUtils.logInfo("----------------Upgrade Success.");
            LogUtils.reportSuccess("----------------Upgrade Success.");
            currentProgressText.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            // Setting 100 here means a later report of 100 counts as unchanged in the stall check.
            lastProgress = 100;
            progressText.setText(getResources().getString(
                    R.string.upgrade_moni_activity_current)
                    + pro + "%");
            progressBar.setProgress(pro);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("" + e.getMessage());
            }
            dismissImportDialog();
            UpgradeTimer.stop();

            final String okStr = getResources().getString(R.string.device_list_import_success);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog(okStr, false);
                }
            });
            LogUtils.logInfo("----------------Device list import finish!");
            LogUtils.reportSuccess("----------------Device list import finish!");
        }

        /**
         * handle Receiver Message
         *
         * @param msg msg
         */
        private void handleErrorMessage(Message msg) {
            // Error code "52" selects the file-error text; any other code, or none, gives the
            // generic import failure text.
            Bundle data = msg.getData();
            String showStr = getResources().getString(R.string.device_list_import_failed);
            if (data != null) {
                String codeError = data.getString("code_error");
                data.getString("info_error");
                if ("52".equals(codeError)) {
                    showStr = getResources().getString(R.string.import_fail_file_error);
                } else {
                    showStr = getResources().getString(R.string.device_list_import_failed);
                }
            }

            // During an import the message appears as a confirm dialog; otherwise, as after an
            // export, it is a result dialog.
            if (isImporting) {
                showConfirmDialog(showStr, false);
            } else {
                showResultDialog(showStr, false);
            }
            LogUtils.logInfo("DeviceList import Exception." + showStr);
            LogUtils.reportSuccess("DeviceList import Exception." + showStr);
        }

        /**
         * handle Active device
         */
        private void startActivation() {
            // Each view is checked for null because message 30 can arrive without an import dialog
            // having been built.
            if (null != currentProgressText) {
                currentProgressText.setVisibility(View.GONE);
            }

            if (null != progressBar) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (null != progressText) {
                progressText.setText(R.string.upgade_fileload_finish);
            }

            // Clears the upload file before queuing request 14, so the upload thread no longer
            // points at the loaded file.
            if (null != requestThread) {
                requestThread.setFile("", "0x9D");
            }

            UploadRequest activeScheduler = new UploadRequest(14);
            if (null != requestQueue) {
                requestQueue.putRequest2(activeScheduler);
            }
        }

        /**
         * show save success dialog
         */
        private void showSaveSuccessDialog() {
            // Hides the shared progress indicator and shows a non-cancelable notice closed only by
            // its positive button.
            ProgressUtil.hideProgress();
            String infoSuccess = getResources().getString(R.string.esn_save_msg);
            LogUtils.reportSuccess("ESN Scan Save Success.");

            TipDialog dialog = new TipDialog(DeviceListActivity.this, infoSuccess, false, false) {
                @Override
                public void onPositiveClick() {
                    dismiss();
                }
            };
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            dialog.show();
        }

        /**
         * show file loading progress
         *
         * @param msg msg
         */
        private void updateLoadingText(Message msg) {
            // The text comes from onProgress and is shown together with the file path being
            // loaded.
            final String current = (String) msg.obj;

            if (null != currentProgressText) {
                currentProgressText.setVisibility(View.VISIBLE);
                currentProgressText.setText(activity.getResources()
                        .getString(R.string.loading_file_name)
                        + filePath
                        + "\n\n"
                        + getResources().getString(
                        R.string.upgreade_current_load) + current + " "
                        + getResources().getString(R.string.upgrade_current_load_unit));
            }
        }

        /**
         * update export progress dialog
         */
        private void updateExportDialog() {
            // Shows exportProgress both on the bar and as "(n/100)"; a value of 35 gives
            // "(35/100)...".
            if (exportDialog != null) {
                exportDialog.setProgress(exportProgress);
                exportDialog.setMessage(getResources().getString(R.string.exporting)
                        + "(" + exportProgress + "/100)...");
            }
        }
    };
}
