/*
 * An Android screen for maintaining one device, with all device I/O run on a background
 * HandlerThread. onCreate builds the views and then calls initWorkThread, which reads the
 * DeviceInfo extra and queues two tasks: a status check and a read of three settings into
 * plcValues. Worker code reports back through integer codes sent to uiHandler, which updates the
 * progress dialog and the search-again layout. An export click queues exportTask and starts a
 * ProgressTask poller. The export then runs exportEsnData, exportFile, handleDownloadBytes,
 * writeBytesToFile and parseEsnResponse, which calls exportCsv and writeTextFile. progressPercent,
 * isDownloading and cancelRequested are shared between the worker, poller and UI threads.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.PlcExportData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.ImportFileDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PasswordDialogUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * PLC fix activity.
 */
public class PLCFixActivity extends BaseActivity {
    /**
     * Holds the values of bpsDatas, antiCrosstalkEnable and equipSearchEnable. It is created in
     * initWorkThread and filled by readParamsTask. The settings write and onActivityResult
     * overwrite single keys. After a failed read, each of the three keys holds the read's error
     * message instead of a value.
     */
    private Map<String, String> plcValues = null;

    // title bar
    private ImageView backButton = null;
    private ImageView skipLayout = null;
    private TextView titleView = null;
    private ImageView settingSwitchView = null;

    // operation
    private ImageView settingButtonView = null;
    private ImageView importEsnView = null;
    private LinearLayout importEsnLayout = null;
    private ImageView exportEsnView = null;
    private LinearLayout exportEsnLayout = null;
    private LinearLayout searchAgainLayout;

    /**
     * Set to this in onCreate, so anonymous runnables and dialogs can use it as their Context.
     */
    private Activity activity;
    /**
     * Created anew in each initWorkThread call and used by the settings-write thread in
     * showSetEsnDialog. onDestroy sets it to null.
     */
    private RegisterWriter deviceService = null;
    private TipDialog settingDialog;

    boolean isDeviceConnected = false;
    boolean isSkipping = false;

    /**
     * The ProgressTask started by an export click; exportEsnData cancels it and clears the field
     * once the export returns.
     */
    private ProgressTask exportTimer = null;
    /**
     * While true, ProgressTask skips polling. exportTask clears it at the start of each export,
     * and the failure paths set it only around their dismiss message.
     */
    private boolean isDownloading = false;
    /**
     * Last percent read from FileTransfer. The dialog text is exportingTitle + value +
     * progressSuffix. exportEsnData sets it to -1 when an export ends.
     */
    private int progressPercent = 0;
    /**
     * Suffix of the export file name "Plc_Esn" + suffix + ".csv". It is the device ESN when one is
     * present, otherwise the current local time formatted as yyyyMMddHHmmss.
     */
    private String fileTimestamp = null;
    private LoadingDialog progressDialog = null;
    private String importFilePath = null;
    private RegisterData readResult = null;
    private String exportingTitle = null;
    /**
     * Closes the parenthesis that onCreate appends to exportingTitle. With a title string T and a
     * progress of 42, the dialog shows "T(42/100)...".
     */
    private String progressSuffix = "/100)...";

    /**
     * Set when the back key is pressed on the progress dialog. It only changes which toast the
     * export callbacks show: user-cancel instead of the error or success result. Each export click
     * clears it, and the missing-device-number path clears it after its toast.
     */
    private boolean cancelRequested = false;
    private DeviceInfo deviceInfo;
    private String deviceType = null;
    /**
     * Result of the type-code bit 7 check; when true, searchAgainLayout is hidden, otherwise it is
     * shown.
     */
    private boolean searchCompleted = false;

    /**
     * Bound to the looper of the "getPlcData" HandlerThread, so the reads and the export posted to
     * it run one after another, never in parallel.
     */
    private Handler workHandler = null;

    /**
     * Created with the no-argument Handler constructor while the activity is being built, so it
     * runs on the main thread. Code 0 dismisses the dialog after an export, 10 refreshes the
     * progress text and bar, 86 dismisses it after a failure, and 200 sets the search-again
     * visibility and hides the loading progress. Codes 110 and 113 reach the empty default and do
     * nothing here.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception while updating the views is logged rather than thrown, so one bad
            // update cannot end the main thread.
            try {
                switch (msg.what) {
                    case 0:
                        progressDialog.dismiss();
                        LogUtils.logInfo("###PLC_ESN_EXPORT_SUCCESS");
                        break;
                    case 10:
                        progressDialog.setMessage(exportingTitle + progressPercent + progressSuffix);
                        progressDialog.setProgress(progressPercent);
                        break;
                    case 86:
                        progressDialog.dismiss();
                        break;
                    case 110:
                        break;
                    case 200:
                        if (searchCompleted) {
                            searchAgainLayout.setVisibility(View.GONE);
                        } else {
                            searchAgainLayout.setVisibility(View.VISIBLE);
                        }
                        ProgressUtil.hideProgress();
                        break;
                    case 113:
                    default:
                        // do nothing
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception PLCFix:" + e.getMessage());
            }
        }
    };

    /**
     * Runs on the worker thread. Message 200 is what hides the progress shown at the start, so the
     * spinner stays up until the bit check returns.
     */
    Runnable queryStatusTask = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
            searchCompleted = DeviceCapabilityService.isTypeCodeBitOn(PLCFixActivity.this, 7);
            sendUiMessage(200);
        }
    };

    /**
     * Runs on the worker thread after queryStatusTask. It clears plcValues first, so values from
     * an earlier read never survive a new one. It reads three one-register items and sends 113 on
     * success or 110 on failure.
     */
    Runnable readParamsTask = new Runnable() {
        @Override
        public void run() {
            ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
            plcValues.clear();
            List<RegisterReadData> dataList = new ArrayList<RegisterReadData>();
            dataList.add(new RegisterReadData("bpsDatas", 1, 1, 1, ""));
            dataList.add(new RegisterReadData("antiCrosstalkEnable", 1, 1, 1, ""));
            dataList.add(new RegisterReadData("equipSearchEnable", 1, 1, 1, ""));
            RegisterReader reader = new RegisterReader();
            // Reads three registers from start address 0xA869. The count of 3 matches the three
            // descriptors in dataList, in that order.
            readResult = reader.readRegisters(PLCFixActivity.this, 0xA869, 3, dataList);
            dataList.clear();
            ProgressUtil.hideProgress();
            if (readResult.isSuccess()) {
                plcValues.putAll(readResult.getCompoundReadsData());
                sendUiMessage(113);
            } else {
                plcValues.put("bpsDatas", readResult.getErrMsg());
                plcValues.put("antiCrosstalkEnable", readResult.getErrMsg());
                plcValues.put("equipSearchEnable", readResult.getErrMsg());
                sendUiMessage(110);
            }
        }
    };

    /**
     * Runs on the worker thread and blocks it for the whole transfer, so a settings read posted
     * later waits until the export finishes.
     */
    Runnable exportTask = new Runnable() {
        @Override
        public void run() {
            InverterConfig.setLoading(true, 54);
            LogUtils.reportSuccess("PLCFixActivity --> getPlcEsnDataRun start");
            // Cleared before the transfer so the ProgressTask poller reads progress while the
            // download runs.
            isDownloading = false;
            if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceEsn())) {
                fileTimestamp = deviceInfo.getDeviceEsn();
            } else {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                Date curDate = new Date(System.currentTimeMillis());
                fileTimestamp = formatter.format(curDate);
            }
            exportEsnData();
            LogUtils.reportSuccess("3 PLCFixActivity --> getPlcEsnDataRun end");
        }
    };

    List<LogManageType> exportFileList = new ArrayList<LogManageType>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before initWorkThread: the queued status task ends with message 200,
        // which touches searchAgainLayout.
        setContentView(R.layout.activity_plfix);
        activity = this;
        exportingTitle = activity.getString(R.string.exporting) + "(";
        initViews();
        initWorkThread();
        // deviceInfo is only assigned inside initWorkThread, so these checks see the intent extra.
        // Without one they are skipped and deviceType stays null.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
            // parseInt throws on a non-numeric device number. The byte cast keeps only the low 8
            // bits, so "200" becomes -56.
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        }
        if (deviceInfo != null) {
            deviceType = deviceInfo.getDeviceType();
        }
    }

    /**
     * Also called again from the skip_layout click. quitSafely on the old looper still runs the
     * messages already due, drops later ones, and ends that thread. A new thread, handler and
     * plcValues map then replace the old ones.
     */
    private void initWorkThread() {
        Intent intent = this.getIntent();
        if (null != intent) {
            Bundle bundle = this.getIntent().getExtras();
            if (null != bundle) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        // Each call replaces deviceService and plcValues, so code holding the old map no longer
        // sees new reads.
        deviceService = new RegisterWriter();
        plcValues = new HashMap<String, String>();
        if (workHandler != null) {
            workHandler.getLooper().quitSafely();
        }
        HandlerThread handlerThread = new HandlerThread("getPlcData");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        workHandler.removeCallbacks(queryStatusTask);
        workHandler.post(queryStatusTask);
        workHandler.removeCallbacks(readParamsTask);
        workHandler.post(readParamsTask);
    }

    private void initViews() {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        mainLayout.setOnClickListener(this);
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(this.getString(R.string.maintenance));
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        skipLayout = findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipLayout.setVisibility(View.GONE);

        settingButtonView = findViewById(R.id.setting_button_view);
        settingSwitchView = findViewById(R.id.setting_enable_switch_view);
        importEsnView = findViewById(R.id.import_esn);
        exportEsnView = findViewById(R.id.export_esn);
        importEsnLayout = findViewById(R.id.import_esn_ll);
        exportEsnLayout = findViewById(R.id.export_esn_ll);
        searchAgainLayout = findViewById(R.id.search_sta_again);
        importEsnView.setOnClickListener(this);
        exportEsnView.setOnClickListener(this);
        importEsnLayout.setOnClickListener(this);
        exportEsnLayout.setOnClickListener(this);

        // Returning true consumes every key on the dialog, not just back. Back sets
        // cancelRequested and dismisses the dialog; nothing here stops the transfer on the worker
        // thread.
        progressDialog = new LoadingDialog(activity, true) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelRequested = true;
                    dismiss();
                }
                return true;
            }
        };
        // Resets the bar to 0 on dismiss, so the next show does not start from the old position.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                progressDialog.setMessage(exportingTitle + progressPercent + progressSuffix);
                progressDialog.setProgress(0);
            }
        });
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                progressDialog.setMessage(exportingTitle + 0 + progressSuffix);
                progressDialog.setProgress(0);
            }
        });

        backButton.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
        settingSwitchView.setOnClickListener(this);
        settingButtonView.setOnClickListener(this);
    }

    /**
     * Builds the export descriptor with type "0x41" and the timestamped name, then runs the
     * transfer synchronously. Whether the transfer succeeds or fails, it then cancels the poller,
     * sets progressPercent to -1 and clears the loading flag. Any exception outside exportFile is
     * logged and re-enables sending.
     */
    private void exportEsnData() {
        try {
            LogManageType logFile;
            String type = "0x41";
            logFile = new LogManageType();
            logFile.setLogType(type);
            logFile.setLogName(
                new StringBuffer().append("Plc_Esn").append(fileTimestamp).append(".csv")
                    .toString());
            try {
                exportFile(logFile);
            } catch (Exception evg) {
                LogUtils.logInfo("1 method name --> getPlcEsnDataRun :" + evg.getMessage());
            }

            if (exportTimer != null) {
                exportTimer.cancelFuture(true);
                exportTimer = null;
            }
            progressPercent = -1;
            InverterConfig.setLoading(false, 160);
        } catch (Exception e) {
            LogUtils.logInfo("2 method name --> getPlcEsnDataRun :" + e.getMessage());
            MyApplication.setCanSend(true);
        }
    }

    /**
     * transferParam is only set for types "0xA1", "0xA2" and "0xA3". For the "0x41" type built by
     * exportEsnData, none match, so null is passed to downloadFile.
     */
    private void exportFile(LogManageType logFile) {
        final String name = logFile.getLogName();
        String logType = logFile.getLogType();
        final String trimmedName = logFile.getLogName().trim();
        if (TextUtils.isEmpty(logType)) {
            return;
        }
        com.huawei.pv.inverterapp.update.DeviceInfo transferParam = null;
        if (logType.equals("0xA1")) {
            transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo("0");
        } else if (logType.equals("0xA2")) {
            transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo("0");
        } else if (logType.equals("0xA3")) {
            transferParam = new com.huawei.pv.inverterapp.update.DeviceInfo();
        }
        logFile.setDowning(true);
        // Without a device number there is no frame head to set. Message 86 dismisses the dialog,
        // and a toast shows the error, or the user-cancel text if back was pressed.
        if (null == this.deviceInfo || TextUtils.isEmpty(this.deviceInfo.getDeviceNum())) {
            sendUiMessage(86);
            LogUtils.reportSuccess(
                "PLC Esn " + name + " Download Failed." + "Casuse getDeviceNum fail!");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cancelRequested) {
                        String msgTxt = activity.getResources().getString(R.string.export_file_exception);
                        String msg = trimmedName + msgTxt;
                        ToastUtil.showToast(msg);
                    } else {
                        ToastUtil.showToast(activity.getResources().getString(R.string.user_cancel));
                        cancelRequested = false;
                    }
                }
            });
            return;
        }
        // Sets the shared frame head from this device's number right before the transfer, as
        // onCreate does.
        FrameHead.setHead((byte) Integer.parseInt(this.deviceInfo.getDeviceNum()));
        // Blocking call on the worker thread. The returned bytes go to handleDownloadBytes unless
        // this branch sends the failure path.
        byte[] data = FileTransfer.downloadFile(activity, logType, transferParam);
        logFile.setDowning(false);
        if ((data == null) || !FileTransfer.getCancelled()) {
            LogUtils.reportSuccess("PLC Esn " + name + " Download Failed.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!cancelRequested) {
                        String msgTxt = activity.getResources().getString(R.string.plc_export_file_exception);
                        String msg = trimmedName + msgTxt;
                        ToastUtil.showToast(msg);
                    } else {
                        ToastUtil.showToast(activity.getResources().getString(R.string.user_cancel));
                    }
                }
            });
            // Marks the descriptor failed, dismisses the dialog with 86 and re-enables sending
            // before returning.
            isDownloading = true;
            logFile.setFailed(-1);
            sendUiMessage(86);
            isDownloading = false;
            MyApplication.setCanSend(true);
            return;
        }
        handleDownloadBytes(data, logFile, transferParam);
    }

    /**
     * Treats a 5-byte reply whose second byte is -63 as an error reply and shows the code at index
     * 2 through ErrorCodeMessages. Any other reply loses its first two bytes, so a 10-byte reply
     * gives 8 file bytes and a reply of 2 bytes or fewer gives an empty file.
     */
    private void handleDownloadBytes(byte[] data, LogManageType logFile,
        com.huawei.pv.inverterapp.update.DeviceInfo transferParam) {
        // Only used in the success log line below.
        String logType = logFile.getFileType();
        final String trimmedName = logFile.getLogName().trim();
        if (!(data.length == 5 && data[1] == -63)) {
            byte[] fileBytes;
            int length = data.length;
            LogUtils.logInfo("#### length = " + length);
            if (length > 2) {
                fileBytes = new byte[(data.length - 2)];
                int j = 0;
                for (int i = 2; i < length; i++) {
                    fileBytes[j] = data[i];
                    j++;
                }
            } else {
                fileBytes = new byte[0];
            }
            // The raw bytes go to exportDir + trimmed name. exportCsv later writes to the same
            // name, since the name holds no spaces, and replaces the raw bytes when
            // parseEsnResponse finds records.
            boolean written = writeBytesToFile(fileBytes, logFile.getLogName());
            LogUtils.reportSuccess("PLC Esn file - " + logType + " Download Success.");
            parseEsnResponse(logFile, fileBytes);
            // The success or error toast depends only on the raw-byte write, not on the CSV write.
            reportMessage(trimmedName, written);
            try {
                logFile.setProgress(100);
                logFile.setStoring(true);
                logFile.setStoring(false);
                logFile.setFailed(1);
                // Message 0 dismisses the progress dialog on the main thread.
                sendUiMessage(0);
                logFile.setProgress(-1);
            } catch (Exception e) {
                LogUtils.logInfo(e.getMessage());
            }
        } else {
            // Error-reply path: toast with the decoded error, mark failed, and dismiss through
            // message 0.
            LogUtils.reportSuccess("DeviceList file Dowload Failed 2.");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String msgTxt = activity.getResources().getString(R.string.export_file_exception);
                    String msg = msgTxt + "(" + ErrorCodeMessages.getErrorMessage(data[2]) + ")";
                    msg = trimmedName + msg;
                    ToastUtil.showToast(msg);
                }
            });
            isDownloading = true;
            logFile.setFailed(-1);
            sendUiMessage(0);
            isDownloading = false;
        }
    }

    /**
     * Only runs for type "0x41". It parses the bytes into records and merges all device groups
     * from SmartLoggerFragmentDeviceManage into one list. For each record with a non-empty ESN,
     * the first device with an equal ESN supplies the location number and name. Records with no
     * match keep those fields unset. No CSV is written when parsing yields no records.
     */
    private void parseEsnResponse(LogManageType logFile, byte[] destBytes) {
        if (logFile.getLogType().equals("0x41")) {
            List<PlcExportData> registerDataList;
            registerDataList = ResponseParser.parseTextRecords(destBytes);
            List<PlcExportData> plcExportDataList = new ArrayList<PlcExportData>();
            if (registerDataList != null && registerDataList.size() != 0) {
                LogUtils.logInfo("" + String.valueOf(new ArrayList()));
                List<List<DeviceInfo>> deviceList =
                    SmartLoggerFragmentDeviceManage.getItemListsStatic();
                List<DeviceInfo> infoList = new ArrayList<DeviceInfo>();
                LogUtils.logInfo("######PLC ESN length registerDataList.size = " + registerDataList.size());
                if (deviceList != null) {
                    LogUtils.logInfo("######Packet length  deviceList.size = " + deviceList.size());
                }
                // Records are added to the export list only when at least one device group exists,
                // so with no groups exportCsv gets an empty list.
                if (deviceList != null && deviceList.size() > 0) {
                    for (int i = 0; i < deviceList.size(); i++) {
                        infoList.addAll(deviceList.get(i));
                    }
                    LogUtils.logInfo("######Total length  infoList.size = " + infoList.size());
                    for (int i = 0; i < registerDataList.size(); i++) {
                        PlcExportData data = registerDataList.get(i);
                        String esnStr = data.getEsn();
                        LogUtils.logInfo("######return ESN esnStr = " + esnStr);
                        if (!TextUtils.isEmpty(esnStr)) {
                            // Linear scan per record, so the cost grows as records times devices;
                            // break keeps the first matching device.
                            for (int h = 0; h < infoList.size(); h++) {
                                DeviceInfo info = infoList.get(h);
                                if (esnStr.equals(info.getDeviceEsn())) {
                                    LogUtils.logInfo("####### same ESN = " + esnStr);
                                    data.setLocationNo(info.getPhysicalAddress());
                                    data.setDeviceName(info.getDeviceName());
                                    break;
                                }
                            }
                        }
                        plcExportDataList.add(data);
                    }
                }
                exportCsv(plcExportDataList, logFile.getLogName());
            }
        }
    }

    /**
     * Runs on the main thread. A pending cancel always wins over the result. A failed write shows
     * an error toast, and a successful one opens the save-path dialog.
     */
    private void reportMessage(final String trimmedName, final boolean written) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!cancelRequested) {
                    if (!written) {
                        ToastUtil.showToast(trimmedName
                            + activity.getResources().getString(R.string.export_file_exception));
                    } else {
                        showExportSuccessDialog(getExportDir(false), trimmedName.trim());
                    }
                } else {
                    ToastUtil.showToast(activity.getResources().getString(R.string.user_cancel));
                }
            }
        });
    }

    /**
     * Checks three times that the current activity is a PLCFixActivity: before posting, inside the
     * runnable and right before show. A dialog is therefore not shown once the user has moved to
     * another screen. The positive button opens FileManagerActivity at the export directory.
     */
    private void showExportSuccessDialog(final String path, final String trimmedName) {
        if (isInPLCFixActivity()) {
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    LogUtils.logInfo("PLC  Download Success ,Save Path:" + path);
                    LogUtils.reportSuccess("PLC anti_cross_list:" + path);
                    String msg = getString(R.string.export_success) + "\n" + getString(R.string.file_save_path) + path
                        + "\\/" + trimmedName;
                    if (isInPLCFixActivity()) {
                        TipDialog dialog =
                            new TipDialog(activity, msg, true, true,
                                activity.getString(R.string.upgrade_yes),
                                activity.getString(R.string.enter_btn)) {
                                @Override
                                public void onPositiveClick() {
                                    Intent intent = FileManagerActivity.createIntent(activity, path, true,
                                        true, -1);
                                    activity.startActivity(intent);
                                    dismiss();
                                }
                            };
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setCancelable(false);
                        if (isInPLCFixActivity()) {
                            dialog.show();
                        }
                    }

                }
            });
        }
    }

    /**
     * A type check only: any PLCFixActivity instance passes, not necessarily this one.
     */
    private boolean isInPLCFixActivity() {
        if (InverterConfig.getCurrentActivity() != null
            && InverterConfig.getCurrentActivity() instanceof PLCFixActivity) {
            LogUtils.logInfo("isInPLCFixActivityActivity = true");
            return true;
        } else {
            LogUtils.logInfo("isInPLCFixActivityActivity = false");
            return false;
        }
    }

    /**
     * input is byte[] then write to file output is file
     *
     * @param byt
     *            byte[]
     * @param nameStr
     *            nameStr
     * @return whether the file was written
     */
    public boolean writeBytesToFile(byte[] byt, String nameStr) {
        // The path is the directory string plus the trimmed name, with no separator added. The
        // returned directory must therefore end with its own separator for the file to land inside
        // it.
        boolean written = false;
        String fileStorePath = getExportDir(false);
        String name = nameStr.trim();
        String filePath = fileStorePath + name;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bos = null;
        try {
            File file = new File(filePath);
            File tempDir = new File(fileStorePath);
            if (!tempDir.exists()) {
                // A failed mkdirs is only logged. Opening the stream then throws
                // FileNotFoundException, which is caught, and false is returned.
                if (!tempDir.mkdirs()) {
                    LogUtils.logInfo("PLCFixActivity mkdir fail!");
                    LogUtils.reportSuccess("PLCFixActivity mkdir fail!");
                }
            }
            fileOutputStream = new FileOutputStream(file);
            // 1 MiB buffer, larger than most replies, so the write reaches the file stream in one
            // flush.
            bos = new BufferedOutputStream(fileOutputStream, 1024 * 1024);
            bos.write(byt, 0, byt.length);
            bos.flush();
            // Set only after flush, so a false result means the bytes may not have reached the
            // file.
            written = true;
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 method name --> contentToFile :" + e.getMessage());
        } finally {
            // Close failures are only logged and cannot change the result, which was fixed before
            // the finally block.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("4 method name --> contentToFile :" + e.getMessage());
                }
            }

            if (bos != null) {
                try {
                    bos.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("6 method name --> contentToFile :" + e.getMessage());
                }
            }
        }
        return written;
    }

    /**
     * convert content to csv
     *
     * @param beans beans
     * @param filePathName file name
     */
    public void exportCsv(List<PlcExportData> beans, String filePathName) {
        // Output goes to exportDir + the name, the same place writeBytesToFile used. That call has
        // already created the directory, and writeTextFile creates none.
        final String fileStorePath = getExportDir(false);
        String filePath = fileStorePath + filePathName;
        List<String[]> contents = new ArrayList<String[]>();
        LogUtils.logInfo("############# debug PLC file 666666 propertyToCSV list.size" + beans.size());
        // A header row and then one row per record. A record with ESN "A1", location "3" and name
        // "X" becomes the row A1,3,X. An empty list writes no header, so the file is left empty.
        if (beans.size() > 0) {
            contents.add(new String[] {"SN", "Slave Address", "FullName"});
            for (int i = 0; i < beans.size(); i++) {
                contents.add(
                    new String[]{beans.get(i).getEsn(), beans.get(i).getLocationNo(), beans.get(i).getDeviceName()});
            }
        }
        StringWriter stringWriter = new StringWriter();
        // Uses a comma separator and Character.MIN_VALUE as the CsvWriter's third argument. Rows
        // are collected in memory before one file write.
        CsvWriter commaWriter = new CsvWriter(stringWriter, ',', Character.MIN_VALUE);
        commaWriter.writeAll(contents);
        String result = stringWriter.toString();
        LogUtils.logInfo("############# debug PLC file 77777 propertyToCSV result = " + result);
        writeTextFile(filePath, result);
        LogUtils.logInfo("############# debug PLC file 88888 propertyToCSV");
    }

    /**
     * write string in file
     *
     * @param fileName fileName
     * @param result result
     */
    public static void writeTextFile(String fileName, String result) {
        // Writes result as UTF-8 and replaces any existing file of that name. Failures are only
        // logged, so callers cannot tell whether the file was written. Closing goes from the outer
        // writer inward.
        BufferedWriter bw = null;
        OutputStreamWriter writer = null;
        FileOutputStream stream = null;
        try {
            File file = new File(fileName);
            stream = new FileOutputStream(file);
            // utf-8
            writer = new OutputStreamWriter(stream, "UTF-8");
            bw = new BufferedWriter(writer);
            bw.write(result);
            bw.flush();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> PLCFixActivity.fileWriter fail!");
        } catch (IOException e) {
            LogUtils.logInfo("method name --> PLCFixActivity.fileWriter :" + e.getMessage());
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    LogUtils.logInfo("method name --> PLCFixActivity.fileWriter :" + e.getMessage());
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    LogUtils.logInfo("method name --> PLCFixActivity.fileWriter :" + e.getMessage());
                }
            }
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    LogUtils.logInfo("method name --> PLCFixActivity.fileWriter :" + e.getMessage());
                }
            }
        }
    }

    /**
     * Passes the flag straight to MyApplication along with this activity; each call in this
     * activity passes false.
     */
    private String getExportDir(boolean isWriteFileBy3rd) {
        return MyApplication.getFileStorePath(this, true, isWriteFileBy3rd);
    }

    /**
     * Called from ProgressTask's thread, so progressPercent is written off the main thread and
     * read by uiHandler.
     */
    public void refreshProgress() {
        progressPercent = FileTransfer.getProgress();
    }

    /**
     * Copies the field into a local so the null check and the send use the same reference.
     * onDestroy may set the field to null on the main thread while worker code is calling this.
     */
    private void sendUiMessage(int what) {
        Handler handler = uiHandler;
        if (handler != null) {
            handler.sendEmptyMessage(what);
        }
    }

    @Override
    public void onClick(View paramView) {
        super.onClick(paramView);
        int viewId = paramView.getId();
        if (viewId == R.id.export_esn_ll || viewId == R.id.export_esn) {
            if (!TextUtils.isEmpty(deviceType) && "45056".equals(deviceType)) {
                ToastUtil.showToast(getString(R.string.can_not_export_anti_list));
                return;
            }
            cancelRequested = false;
            workHandler.removeCallbacks(exportTask);
            workHandler.post(exportTask);
            exportTimer = new ProgressTask();
            TaskScheduler.scheduleRepeating(exportTimer, 100L);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (viewId == R.id.import_esn_ll || viewId == R.id.import_esn) {
            if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                Intent intent = new Intent(this, PLCSNListActivity.class);
                intent.putExtra("deviceInfo", deviceInfo);
                startActivity(intent);
            } else {
                ToastUtil.showToast(getString(R.string.power_msg));
                return;
            }
        } else if (viewId == R.id.back_bt) {
            finish();
        } else if (viewId == R.id.skip_layout) {
            initWorkThread();
        } else if (viewId == R.id.setting_enable_switch_view) {
            showSetEsnDialog();
        } else if (viewId == R.id.setting_button_view) {
            PasswordDialogUtil.showSmartLoggerPasswordDialog(this, this.getString(R.string.set_dialog_warn),
                getString(R.string.confirm), 0xA85C, FrameHead.getHead());
        }
    }

    /**
     * Dismisses any earlier dialog so only one is open. On confirm, a new thread writes "1" to
     * register 0xA86B. Looper.prepare lets that thread show toasts, and Looper.loop then runs its
     * queue. plcValues is only updated on success.
     */
    private void showSetEsnDialog() {
        if (settingDialog != null && settingDialog.isShowing()) {
            settingDialog.dismiss();
        }
        settingDialog = new TipDialog(this, getString(R.string.set_dialog_warn),
            getString(R.string.confirm_on), true, true) {
            @Override
            public void onPositiveClick() {
                dismiss();
                ProgressUtil.showProgress(
                    InverterConfig.getCurrentActivity().getResources().getString(R.string.set_config_msg), false);
                new Thread() {
                    @Override
                    public void run() {
                        Looper.prepare();
                        RegisterData dt =
                            deviceService.writeValue(InverterConfig.getCurrentActivity(), 0xA86B, 1,
                                "1", 1, false, 1);
                        if (dt.isSuccess()) {
                            String msg = InverterConfig.getCurrentActivity().getString(R.string.set_success);
                            ToastUtil.showToast(msg);
                            plcValues.put("equipSearchEnable", "1");
                        } else {
                            ToastUtil.showToast(dt.getErrMsg());
                        }
                        ProgressUtil.hideProgress();
                        Looper.loop();
                    }

                }.start();
            }
        };
        settingDialog.setCanceledOnTouchOutside(false);
        settingDialog.setCancelable(false);
        settingDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 24) {
            LogUtils.reportSuccess("PLCFixActivity --> import_esn start");
            Bundle bundle = null;
            if (data != null) {
                bundle = data.getExtras();
            }
            if (data != null && bundle != null) {
                importFilePath = bundle.getString("filePath");
            } else {
                importFilePath = "";
            }
            if (importFilePath != null && !TextUtils.isEmpty(importFilePath)) {
                boolean isCsv = false;
                int start = importFilePath.length();
                int end = start;
                int csvStringLen = 4;
                // A path of three characters or fewer cannot end in ".csv", which guards the
                // substring from a negative start index.
                if (end > 3) {
                    String last = importFilePath.subSequence(start - csvStringLen, start).toString();
                    String csvStr = ".csv";
                    if (csvStr.equalsIgnoreCase(last)) {
                        isCsv = true;
                    }
                }
                if (isCsv) {
                    AttrRangeService attrRangeService = new AttrRangeService(activity, activity);
                    if (attrRangeService.isFileTooLarge(importFilePath, 1)) {
                        ToastUtil.showToast(getResources().getString(R.string.import_file_large));
                    } else {
                        String fileName = getResources().getString(R.string.import_esn);
                        new ImportFileDialog(activity, activity, fileName, "0x41",
                            importFilePath, false, true, true).show();
                        LogUtils.reportSuccess("PLCFixActivity --> import_esn end");
                    }
                } else {
                    ToastUtil.showToast(getResources().getString(R.string.not_csv_file));
                }
            }
        } else if (requestCode == 100 && resultCode == 201 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                int select = extras.getInt("select");
                plcValues.put("bpsDatas", "" + select);
                uiHandler.sendEmptyMessage(113);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (uiHandler != null) {
            uiHandler.removeMessages(113);
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(86);
            uiHandler.removeMessages(10);
            uiHandler = null;
        }
        if (workHandler != null) {
            workHandler.removeCallbacks(readParamsTask);
            workHandler.getLooper().quitSafely();
            workHandler = null;
        }

        plcValues.clear();
        deviceService = null;
        backButton = null;
        skipLayout = null;
        titleView = null;
    }

    /**
     * Polls the transfer progress and posts it to the progress dialog.
     */
    class ProgressTask extends ScheduledTask {
        public ProgressTask() {
        }

        @Override
        public void run() {
            progressPercent = 0;
            if (!isDownloading) {
                refreshProgress();
                if (progressPercent > 0) {
                    sendUiMessage(10);
                }
            }
        }
    }
}
