/*
 * Runs a modal progress dialog that uploads one chosen file through a background FileUploadThread
 * and turns the thread's reports into progress text, a percentage bar, toasts and error dialogs.
 * show() starts each run: it registers this dialog as the upgrade listener and progress listener,
 * starts a new worker on the request queue, and queues the first request. For code 0x9A it first
 * uploads a copy of the CSV in which physical addresses are replaced by logic addresses. The
 * listener callbacks and the error broadcast receiver only post Messages, so all view changes,
 * stall detection and the choice between success and failure happen on the Handler's thread.
 * onStop unregisters the receiver and drops the Handler, so reports that arrive afterwards are
 * discarded.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeTimer;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * 导入导出对话框。
 */
public class ImportFileDialog extends BaseDialog implements View.OnClickListener, UpgradeListener,
        UpgradeController.ProgressListener {
    /**
     * Message codes that the Handler switches on. PROGRESS_FILE_DOWNLOADING carries a status and a
     * percent from activation and deactivation reports.
     */
    private static final int PROGRESS_FILE_DOWNLOADING = 0x14;

    /**
     * 0x1e is decimal 30, the literal code that notifyDataLoaded posts, so each progress report
     * from the controller reaches showFileLoadFinished.
     */
    private static final int PROGRESS_DOWNLOAD_COMPLETED = 0x1e;

    /**
     * PROGRESS_FILELOAD carries the loaded/total package text from onProgress in msg.obj instead
     * of in a bundle.
     */
    private static final int PROGRESS_FILELOAD = 0x64;

    /**
     * Posted empty by reportRetry; the Handler handles it as the end of a successful import.
     */
    private static final int IMPORT_DATA = 0x21;

    /**
     * Posted by the error receiver with the broadcast's error text and code in the bundle.
     */
    private static final int ERROR_MSG = 0x190;

    /**
     * Used twice on the success paths: as the blocking sleep before the toast, and as the delay
     * before dismissTask runs.
     */
    private static final int DELAY_MILLS = 500;

    /**
     * A stall is declared once 20 consecutive in-progress reports repeat the last shown percent;
     * for example 35 followed by twenty more 35s fails on the twentieth repeat.
     */
    private static final int STUCK_THRESHOLD = 20;

    /**
     * 对话框的根布局
     */
    private LinearLayout rootLayout;

    /**
     * dialog的title
     */
    private TextView titleView;

    /**
     * 进度条提示消息
     */
    private TextView progressTextView;

    /**
     * 当前加载
     */
    private TextView currentProgressView;

    /**
     * 进度条
     */
    private ProgressBar progressBar;

    /**
     * 主activity
     */
    private Activity ownerActivity;

    /**
     * 屏幕适配器
     */
    private ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();

    /**
     * dialog的title
     */
    private String dialogTitle;

    /**
     * dialog是否可以被取消
     */
    private boolean canDismiss;

    /**
     * 默认的context
     */
    private Context appContext;

    /**
     * 本地广播管理器
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 文件下载，升级等后台线程类
     */
    private FileUploadThread importWorker = null;

    /**
     * 请求队列
     */
    private RequestQueue messageQueue = null;

    /**
     * 升级的命令标识
     */
    private String upgradeCode = "0x9D";

    /**
     * 上一次的进度
     */
    private int lastProgress = 0;

    /**
     * 要导入的文件路径
     */
    private String filePath;

    /**
     * 接收错误消息广播，显示导入错误提示消息
     */
    private MyBroadCastReceiver errorReceiver;

    /**
     * 失败提示框
     */
    private LoadingDialog2 errorDialog = null;

    /**
     * 停留次数
     */
    private int stuckCount = 0;

    /**
     * 跳过设备模式切换
     */
    private boolean skipModeSwitch = false;

    /**
     * 是否是文件导入导出。false时表示设备列表的导入导出
     */
    private boolean isFileMode = false;

    /**
     * 是否是导入
     */
    private boolean isImportMode = true;

    /**
     * 是否为给设备提交数据
     */
    private boolean isSubmitMode = false;

    /**
     * 是否加载License
     */
    private boolean isLicenseLoad;

    /**
     * 升级状态结果通知
     */
    private ImportResultListener resultListener = null;

    /**
     * 地址转换后的路径
     */
    private String convertedPath = "";

    /**
     * 导入失败标识
     */
    private boolean hasFailed = false;

    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * builds the dialog, and every case below runs on that thread. After onStop sets this field to
     * null, the null check in each sender drops its message.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception in any branch is logged and swallowed, so a failure while updating a
            // view leaves the dialog in its current state instead of ending the looper thread.
            try {
                switch (msg.what) {
                    case PROGRESS_FILE_DOWNLOADING: {
                        Bundle bundle = msg.getData();
                        // With -1 as the default, a missing status matches no branch and the
                        // report is ignored; a missing percent would be clamped to 0 on the
                        // in-progress branch.
                        int fStatus = bundle.getInt("status", -1);
                        int fProcess = bundle.getInt("pro", -1);
                        LogUtils.logInfo("fstatu:" + fStatus + " ,fpro= " + fProcess);
                        LogUtils.logNotice("fstatu:" + fStatus);
                        // 导出导入升级包状态结果，0表示成功，2表示失败，1表示正在升级，显示进度
                        if (fStatus == 0) {
                            LogUtils.logInfo("Upgrade Success.");
                            LogUtils.logNotice("Upgrade Success.");
                            showImportSuccess(fProcess);
                            LogUtils.logInfo("File import finish!");
                            LogUtils.logNotice("File import finish!");
                        } else if (fStatus == 2) {
                            LogUtils.logNotice("File import Failed.");
                            // status为2：文件导入操作不成功
                            showImportFailed();
                        } else if (fStatus == 1) {
                            // Keeps the value inside the bar's 0..100 range: 130 becomes 100 and
                            // takes the success branch, and -5 becomes 0.
                            fProcess = clampProgress(fProcess);
                            // Only an in-progress report equal to 100 after clamping finishes
                            // here, and it dismisses immediately. Status 0 uses showImportSuccess,
                            // which delays the dismissal instead.
                            if (fProcess == 100) {
                                LogUtils.logNotice("Upgrade Success.");
                                // 升级完成显示消息
                                showUpgradeSuccess(fProcess);
                            } else {
                                updateProgress(fProcess);
                            }
                        }
                    }
                    break;
                    case PROGRESS_DOWNLOAD_COMPLETED: {
                        showFileLoadFinished();
                    }
                    break;
                    case IMPORT_DATA: {
                        onImportFinished();
                    }
                    break;
                    case ERROR_MSG: {
                        showImportError(msg);
                    }
                    break;
                    case PROGRESS_FILELOAD: {
                        showLoadingFile(msg);
                    }
                    break;
                    default:
                        LogUtils.logInfo("default case.");
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception importFile:" + e.getMessage());
            }

        }

        /**
         * 导入完成处理
         */
        private void onImportFinished() {
            // The dismissal comes first and runs onStop, which nulls the Handler. The rest of this
            // method uses only the context, the toast utility and the listener, so it still runs
            // after the dialog has closed.
            ImportFileDialog.this.dismiss();
            UpgradeTimer.stop();
            if (isFileMode) {
                if (isImportMode) {
                    ToastUtil.showLongToast(
                            appContext.getResources().getString(R.string.file_import_success));
                } else {
                    ProgressUtil.hideProgress();
                    ToastUtil.showLongToast(appContext.getResources().getString(R.string.submit_success));
                }
                // Deletes only the converted copy at convertedPath; the user's source file is
                // never touched.
                deleteTempFile();
                // 文件导入成功后发送广播
                sendSuccessBroadcast();
            } else if (isLicenseLoad) {
                ToastUtil.showLongToast(
                        appContext.getResources().getString(R.string.license_load_success));
                if (resultListener != null) {
                    resultListener.onResult(true);
                }
            } else {
                ToastUtil.showLongToast(
                        appContext.getResources().getString(R.string.device_import_success));
            }
        }

        // 显示导入失败错误
        private void showImportError(Message msg) {
            // Message.getData never returns null, so the bundle branch runs for every ERROR_MSG.
            // Code "03" shows the generic import-failed text, and any other code shows the
            // broadcast's own error text.
            Bundle bundle = msg.getData();
            String errorInfo = appContext.getResources().getString(R.string.file_import_fail);
            if (bundle != null) {
                String codeStr = bundle.getString("code_error");
                String infoStr = bundle.getString("info_error");
                ImportFileDialog.this.dismiss();

                // 返回的消息类型为 "03"时， 重显示 导入失败
                errorInfo = "03".equals(codeStr) ? appContext.getResources().getString(
                        R.string.file_import_fail) : infoStr;
                LogUtils.logInfo("File import error:" + infoStr + "--msgCode:" + codeStr);
            }
            // Export runs (isImportMode false) replace whatever text was chosen above with the
            // submit-failed string, so the broadcast's text is shown only for imports.
            if (!isImportMode) {
                errorInfo = appContext.getResources().getString(R.string.submit_fail);
            }

            if (isSubmitMode) {
                ProgressUtil.hideProgress();
            }
            // 删除临时文件
            deleteTempFile();

            // 导入失败
            showErrorDialog(errorInfo);
            LogUtils.logInfo("File import Exception." + errorInfo);
        }

        /**
         * 显示正在加载文件
         *
         * @param msg Message
         */
        private void showLoadingFile(Message msg) {
            // msg.obj is built by onProgress. With 3 of 10 packages loaded it is "  3 / 10", shown
            // after the file path and the current-load label and followed by the unit string.
            String str = (String) msg.obj;
            if (currentProgressView != null) {
                currentProgressView.setVisibility(View.VISIBLE);
                currentProgressView.setText(
                        ownerActivity.getResources().getString(R.string.loading_file_name) + filePath + "\n\n"
                                + appContext.getResources().getString(R.string.upgreade_current_load) + str
                                + " " + appContext.getResources().getString(R.string.upgrade_current_load_unit));
            }
        }

        /**
         * 调整进度
         *
         * @param fProcess int
         * @return fProcess
         */
        private int clampProgress(int fProcess) {
            // Clamps the value in place: anything above 100 becomes 100 and anything below 0
            // becomes 0.
            if (fProcess > 100) {
                fProcess = 100;
            }
            if (fProcess < 0) {
                fProcess = 0;
            }
            return fProcess;
        }
    };

    /**
     * Posted by showImportSuccess after a 500 ms delay. The dismissal runs onStop, which also
     * removes this task from the Handler, so each post fires at most once.
     */
    private Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            ImportFileDialog.this.dismiss();
            if (ImportFileDialog.this.isFileMode) {
                sendSuccessBroadcast();
            }
        }
    };

    /**
     * str is the command code. 0x9A or 0x9B turns on file mode, and file mode combined with
     * isImportMode false also turns on submit mode, which makes the completion and failure paths
     * hide the ProgressUtil indicator. canDimiss governs the Back key, and skipModeSwitch leaves
     * FrameHead unchanged at start.
     */
    public ImportFileDialog(Context context, Activity activity, String title, String str, String fileP,
                            boolean canDimiss, boolean skipModeSwitch, boolean isImportMode) {
        super(context, R.style.loaddialog);
        this.ownerActivity = activity;
        this.appContext = context;
        dialogTitle = title;
        upgradeCode = str;
        this.filePath = fileP;
        this.canDismiss = canDimiss;
        this.skipModeSwitch = skipModeSwitch;
        this.isImportMode = isImportMode;
        if ("0x9A".equals(str) || "0x9B".equals(str)) {
            this.isFileMode = true;
        }
        if (isFileMode && !isImportMode) {
            this.isSubmitMode = true;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key event is consumed because each path returns true. Back dismisses the dialog
        // only when canDismiss is set.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!canDismiss) {
                return true;
            }
            dismiss();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before initViews looks up its views. In export runs the root
        // layout is hidden, while show() still starts the transfer. The error receiver is
        // registered here and released in onStop.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_dialog_layout);
        rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        initViews(appContext);
        if (!isImportMode) {
            rootLayout.setVisibility(View.GONE);
        }
        registerErrorReceiver();
        screenAdapter.adjustView(rootLayout);
    }

    @Override
    public void onClick(View v) {
    }

    private void initViews(Context context) {
        // Fills in the title; the other three views are only looked up here and filled in later by
        // startUpgrade and the Handler.
        titleView = (TextView) findViewById(R.id.dialog_title);
        titleView.setText(dialogTitle);
        progressTextView = (TextView) findViewById(R.id.progress_text);
        currentProgressView = (TextView) findViewById(R.id.progress_current);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    /**
     * True once showErrorDialog has run since the last show(), which resets it to false.
     */
    public boolean isFailed() {
        return hasFailed;
    }

    @Override
    public void show() {
        // super.show() comes first so that onCreate has already built the views that startUpgrade
        // writes to on the first show.
        super.show();
        hasFailed = false;
        setCanceledOnTouchOutside(false);
        // 开始升级任务
        startUpgrade();
    }

    /**
     * Linear search of the app's device map by trimmed physical address. It returns the trimmed
     * logic address of the first match, or "" when nothing matches, and the caller then keeps the
     * physical value.
     */
    private String findLogicAddr(String physicalAddr) {
        for (Map.Entry<Integer, DeviceInfo> entry : MyApplication.getDeviceMap().entrySet()) {
            DeviceInfo deviceInfo = entry.getValue();
            if (deviceInfo.getPhysicalAddress().trim().equals(physicalAddr.trim())) {
                return deviceInfo.getLogicAddress().trim();
            }
        }
        LogUtils.logInfo("not find logic addr. phy addr: " + physicalAddr);
        return "";
    }

    /**
     * 生成临时文件名
     *
     * @param fileName 原文件名
     * @return 临时文件名
     */
    public String buildTempFileName(String fileName) {
        // Splits on every dot, so "data.csv" gives ["data", "csv"] and the result "data_tmp.csv".
        // A trailing dot yields no empty part, so "a." is treated like "a".
        String[] ret = fileName.trim().split("\\.");
        StringBuffer strBufferName = new StringBuffer();
        if (null == strBufferName) {
            return "tmp.csv";
        }
        // A name without a dot gets the suffix appended, for example "noext" becomes "noext_tmp".
        if (2 > ret.length) {
            return strBufferName.append(ret[0]).append("_tmp").toString();
        }
        // All parts except the last are joined again with dots, and "_tmp." is placed before the
        // last part, so "a.b.csv" becomes "a.b_tmp.csv".
        for (int i = 0; i < ret.length - 1; i++) {
            strBufferName.append(ret[i]);
            if (i + 1 < ret.length - 1) {
                strBufferName.append(".");
            }
        }
        return strBufferName.append("_tmp.").append(ret[ret.length - 1]).toString();
    }

    /**
     * 关闭文件流
     *
     * @param fileOutputStream 文件输出流
     * @param bufferedOutputStream 缓存文件输出流
     */
    public void closeStreams(FileOutputStream fileOutputStream, BufferedOutputStream bufferedOutputStream) {
        // The two streams are closed independently: a failure closing one is logged and does not
        // stop the other from being closed, and null arguments are skipped.
        if (null != fileOutputStream) {
            try {
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("close FileNotFoundException");
            } catch (IOException e) {
                LogUtils.logInfo("close file IOException: " + e.getMessage());
            }
        }
        if (null != bufferedOutputStream) {
            try {
                bufferedOutputStream.close();
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("close bufferedOutputStream FileNotFoundException");
            } catch (IOException e) {
                LogUtils.logInfo("close bufferedOutputStream IOException: " + e.getMessage());
            }
        }
    }

    /**
     * 将byte[]写入文件
     *
     * @param filePath 文件路径
     * @param msg 要写入的数据
     * @return 结果码
     */
    public int writeBytesToFile(String filePath, byte[] msg) {
        // Creates the file if it is missing and replaces its contents with all of msg. The same
        // code, 0, is returned after a successful write and after a caught FileNotFoundException
        // or IOException, which is only logged. The streams are closed in finally on every path.
        File file = null;
        FileOutputStream fileOutputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            file = new File(filePath);
            if (null == file) {
                return 1;
            }
            if (!file.exists()) {
                FileUtils.createFile(file);
            }
            fileOutputStream = new FileOutputStream(file);
            if (null == fileOutputStream) {
                return 2;
            }
            // The buffer is one byte larger than msg, so the whole array fits in the buffer and
            // reaches the file on flush; an empty msg still gets a one-byte buffer.
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream, msg.length + 1);
            if (null == bufferedOutputStream) {
                return 3;
            }
            bufferedOutputStream.write(msg, 0, msg.length);
            bufferedOutputStream.flush();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("FileNotFoundException");
            return 0;
        } catch (IOException e) {
            LogUtils.logInfo("IOException: " + e.getMessage());
            return 0;
        } finally {
            closeStreams(fileOutputStream, bufferedOutputStream);
        }
        return 0;
    }

    /**
     * 将文件中的物理地址转换为逻辑地址后写入目标文件
     */
    private int convertAddressesAndWrite(String srcPath, String dstPath) {
        // Reads the whole source file, decodes it to text, rewrites field 1 of each data line to a
        // logic address, and writes the result to dstPath. A read error is logged and leaves
        // result empty, which returns 4. Otherwise the method returns the code from
        // writeBytesToFile.
        String result = "";
        byte[] fileindexbuf = null;
        File indexFile;
        try {
            indexFile = new File(srcPath);
            if (null == indexFile) {
                LogUtils.logInfo("failed to new file");
                return 1;
            }
            fileindexbuf = UpgradeFileUtil.readFileRange(indexFile, (int) indexFile.length(), 0,
                    indexFile.length(), false);
            result = HexConvertUtil.bytesToUtf8UntilNull(fileindexbuf);
        } catch (Exception e1) {
            LogUtils.logInfo(e1.toString());
        }
        if (TextUtils.isEmpty(result)) {
            return 4;
        }
        // The first line is copied unchanged as a header. Field 1 of each following line is the
        // physical address, so a line with fewer than two comma-separated fields is left out.
        String[] lines = result.trim().split("\\n");
        StringBuffer addrBuffer = new StringBuffer();
        addrBuffer.append(lines[0]);
        addrBuffer.append("\n");
        for (int i = 1; i < lines.length; i++) {
            // Each line is trimmed before it is split, which also removes the trailing carriage
            // return from CRLF files.
            String[] tokens = lines[i].trim().split(",");
            if (tokens.length < 2) {
                continue;
            }
            String phyaddrStr = tokens[1];
            // Worked example: the line "1,ABC,x", with a device whose physical address is "ABC"
            // and logic address "7", is written as "1,7,x". With no matching device the line is
            // written back unchanged.
            String logicAddr = findLogicAddr(phyaddrStr);
            if (logicAddr.equals("")) {
                logicAddr = phyaddrStr;
            }
            tokens[1] = logicAddr;
            for (int j = 0; j < tokens.length; j++) {
                addrBuffer.append(tokens[j]);
                if (j < tokens.length - 1) {
                    addrBuffer.append(",");
                }
            }
            addrBuffer.append("\n");
        }
        try {
            // Java guarantees UTF-8 support, so this catch is not reached in practice and the
            // rewritten text replaces the bytes that were read.
            fileindexbuf = addrBuffer.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("phy2LogicAddr UnsupportedEncodingException e:" + e.toString());
        }
        return writeBytesToFile(dstPath, fileindexbuf);
    }

    /**
     * Deletes the file at convertedPath if it exists. convertedPath is set only by 0x9A file-mode
     * runs, so any other run keeps the value from an earlier run.
     */
    private void deleteTempFile() {
        File tmpFile = new File(convertedPath);
        if (tmpFile == null) {
            return;
        }
        if (tmpFile.exists()) {
            FileUtils.deleteFile(tmpFile);
        }
    }

    /**
     * 启动升级操作
     */
    private void startUpgrade() {
        // 导出导入升级事件监听
        UpgradeHandler.setListener(this);
        // The first show creates the queue. A later show reuses it, and queuing the null request
        // ends the previous run's worker before a new one is made.
        if (messageQueue == null) {
            messageQueue = new RequestQueue();
        } else { // 重置
            messageQueue.putRequest2(null);
        }
        // The listener and the sender are both registered before the new worker starts, so reports
        // from this run are routed to this dialog.
        UpgradeHandler.setSender(messageQueue);
        // 文件上传 handle: a thread starts only once, so each show starts a new one; the null request
        // above ends the one of the run before.
        importWorker = new FileUploadThread(ownerActivity, messageQueue);
        // 启动文件上传线程
        importWorker.start();
        UpgradeController.setProgressListener(this);
        // The uploading flag is cleared and both text views are reset to "0 / 0" before the first
        // request is queued, so the file-count display starts fresh.
        FileUploadThread.setUploading(false);
        String path = this.filePath;
        String str = this.upgradeCode;
        progressTextView.setText(appContext.getResources().getString(R.string.file_loading_info) + "...");
        currentProgressView.setVisibility(View.VISIBLE);
        currentProgressView.setText(appContext.getResources().getString(R.string.upgreade_current_load) + " 0 / 0 "
                + appContext.getResources().getString(R.string.upgrade_current_load_unit));

        // The frame head is set to 0 unless skipModeSwitch is set; a license load then sets it to
        // 1, overriding either case.
        if (!skipModeSwitch) {
            FrameHead.setHead((byte) 0);
        }
        if (isLicenseLoad) {
            FrameHead.setHead((byte) 1);
        }
        // Request 11 is queued only after setFile below, so the worker already has the path and
        // the code when it takes the request.
        UploadRequest uploadRequest = new UploadRequest(11);
        // Only code 0x9A uploads the converted copy. A nonzero conversion result is only logged,
        // and the copy's path is still handed to the worker.
        if (isFileMode && "0x9A".equals(this.upgradeCode)) {
            convertedPath = buildTempFileName(path);
            int ret = convertAddressesAndWrite(path, convertedPath);
            if (ret != 0) {
                LogUtils.logInfo("failed to addr conv. ret: " + ret);
            }
            importWorker.setFile(convertedPath, str);
        } else {
            importWorker.setFile(path, str);
        }
        messageQueue.putRequest2(uploadRequest);

        // 监控任务开始
        MyApplication.setCanSend(true);
        // Sending is enabled and the controller is unpaused last, after the request is queued;
        // showErrorDialog reverses this by pausing the controller.
        UpgradeController.getInstance();
        UpgradeController.setPaused(false);
    }

    /**
     * 加载升级包过程完成，显示进度
     */
    private void showFileLoadFinished() {
        // Runs after a progress report from the controller. It swaps the file-count text for the
        // percentage bar, clears the worker's file path while keeping the code, and queues request
        // 14. The null checks let it run even if the views or the worker were never set.
        if (currentProgressView != null) {
            currentProgressView.setVisibility(View.GONE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (progressTextView != null) {
            progressTextView.setText(R.string.upgade_fileload_finish);
        }
        if (importWorker != null) {
            importWorker.setFile("", upgradeCode);
        }
        UploadRequest uploadRequest = new UploadRequest(14);
        if (messageQueue != null) {
            messageQueue.putRequest2(uploadRequest);
        }
    }

    /**
     * 升级进度更新
     *
     * @param proStatus 进度
     */
    private void updateProgress(int proStatus) {
        // 长时间停留在同一进度，显示升级失败，退出对话框
        if (proStatus == lastProgress) {
            // The count grows only while reports repeat the last shown percent, and any change
            // resets it to 0. Because lastProgress starts at 0, a first report of 0 already counts
            // as one repeat.
            stuckCount++;
        } else {
            stuckCount = 0;
        }

        // 长时间停滞在同一数值，判断为升级失败
        if (stuckCount >= STUCK_THRESHOLD) {
            // 停止升级
            LogUtils.logNotice("Upgrade Failed.");
            LogUtils.logInfo("Active Failed.proCount = " + stuckCount);
            StringBuffer sb = new StringBuffer();
            sb.append(appContext.getResources().getString(R.string.upgrade_progress_failed));
            sb.append(" ");
            if (isFileMode) {
                if (isImportMode) {
                    sb.append(appContext.getResources().getString(R.string.file_import_fail));
                } else {
                    sb.append(appContext.getResources().getString(R.string.submit_fail));
                }
            } else {
                sb.append(appContext.getResources().getString(R.string.device_list_import_failed));
            }
            // On a stall the timer is stopped and this dialog closed before the error dialog
            // opens; showErrorDialog then also stops the worker.
            UpgradeTimer.stop();
            dismiss();
            showErrorDialog(sb.toString());
            return;
        }

        currentProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // lastProgress is updated only on the normal path, so the stall count compares each report
        // with the last percent actually shown.
        lastProgress = proStatus;
        progressTextView.setText(appContext.getResources().getString(R.string.upgrade_moni_activity_current)
                + proStatus + "%");
        progressBar.setProgress(proStatus);
    }

    /**
     * 显示升级成功消息
     *
     * @param proStatus 进度
     */
    private void showUpgradeSuccess(int proStatus) {
        // Success path for an in-progress report of 100. It shows 100%, blocks the Handler thread
        // for 500 ms, stops the timer, shows the toast for the mode, broadcasts in file mode, and
        // then dismisses at once.
        currentProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lastProgress = 100;
        progressTextView.setText(appContext.getResources().getString(R.string.upgrade_moni_activity_current)
                + proStatus + "%");
        progressBar.setProgress(proStatus);
        try {
            Thread.sleep(DELAY_MILLS);
        } catch (InterruptedException e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        UpgradeTimer.stop();    // 停止定时任务
        if (isFileMode) {
            if (isImportMode) {
                ToastUtil.showLongToast(appContext.getResources().getString(R.string.file_import_success));
            } else {
                ProgressUtil.hideProgress();
                ToastUtil.showLongToast(appContext.getResources().getString(R.string.submit_success));
            }
            // 文件导入成功后发送广播
            sendSuccessBroadcast();
        } else {
            ToastUtil.showLongToast(appContext.getResources().getString(R.string.device_list_import_success));
        }
        dismiss();
    }

    /**
     * 升级失败
     */
    private void showImportFailed() {
        // Failure path for status 2. The message joins the generic progress-failed text with the
        // file, submit or device-list failure text, chosen by mode.
        UpgradeTimer.stop();
        dismiss();
        String msgStr;
        if (isFileMode) {
            if (isImportMode) {
                msgStr = appContext.getResources().getString(R.string.upgrade_progress_failed) + " "
                        + appContext.getResources().getString(R.string.file_import_fail);
            } else {
                msgStr = appContext.getResources().getString(R.string.upgrade_progress_failed) + " "
                        + appContext.getResources().getString(R.string.submit_fail);
            }
        } else {
            msgStr = appContext.getResources().getString(R.string.upgrade_progress_failed) + " "
                    + appContext.getResources().getString(R.string.device_list_import_failed);
        }
        if (isSubmitMode) {
            ProgressUtil.hideProgress();
        }
        showErrorDialog(msgStr);
    }

    /**
     * 导入成功
     *
     * @param proStatus 进度
     */
    private void showImportSuccess(int proStatus) {
        // Success path for status 0. It shows the reported percent, blocks for 500 ms, and shows a
        // toast chosen only by isImportMode, not by file mode. The dismissal and the file-mode
        // broadcast are left to dismissTask, which runs 500 ms later.
        currentProgressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        lastProgress = 100;
        progressTextView.setText(appContext.getResources().getString(R.string.upgrade_moni_activity_current)
                + proStatus + "%");
        progressBar.setProgress(proStatus);
        try {
            Thread.sleep(DELAY_MILLS);
        } catch (InterruptedException e) {
            LogUtils.logInfo("" + e.getMessage());
        }
        UpgradeTimer.stop();
        if (isSubmitMode) {
            ProgressUtil.hideProgress();
        }
        if (!isImportMode) {
            ToastUtil.showLongToast(appContext.getResources().getString(R.string.submit_success));
        } else {
            ToastUtil.showLongToast(appContext.getResources().getString(R.string.file_import_success));
        }
        if (messageHandler != null) {
            messageHandler.postDelayed(dismissTask, DELAY_MILLS);
        }
    }

    /**
     * 注册本地错误广播接收器
     */
    private void registerErrorReceiver() {
        // Registered with the owner activity's LocalBroadcastManager for the error action only.
        // onStop unregisters it through the same manager instance kept in the field.
        errorReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.error.msg");
        broadcastManager = LocalBroadcastManager.getInstance(ownerActivity);
        // 注册本地广播监听
        broadcastManager.registerReceiver(errorReceiver, filter);
    }

    /**
     * 显示错误提示
     *
     * @param msgStr 提示内容
     */
    private void showErrorDialog(String msgStr) {
        // Common exit for every failure. It marks hasFailed and stops the timer. When a worker
        // exists, it also stops the worker, the worker's timer and the controller's timer, and
        // pauses the controller. Any error dialog still open is dismissed first, so only one is
        // shown, and the new one can be closed only through its confirm action.
        hasFailed = true;
        UpgradeTimer.stop();
        if (importWorker != null) {
            importWorker.setRunning(false);
            importWorker.stopTimer(true);
            // 停止升级数据监控任务
            UpgradeController controller = UpgradeController.getInstance();
            controller.stopTimer();
            UpgradeController.getInstance();
            UpgradeController.setPaused(true);
        }
        dismiss();
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
        errorDialog = new ErrorDialog(ownerActivity, ownerActivity.getString(R.string.dialog_title), msgStr,
                false);
        errorDialog.setCanceledOnTouchOutside(false);
        errorDialog.setCancelable(false);
        errorDialog.show();
    }

    /**
     * Stage reports are ignored; the UI reacts only to progress, activation, deactivation, retry
     * and file-count reports.
     */
    @Override
    public void reportStage(int stage) {
    }

    /**
     * 通知下载升级包完成
     *
     * @param progress 消息类型
     */
    @Override
    public void reportProgress(int progress) {
        // Each progress report, whatever its value, moves the dialog to the file-loaded state
        // through notifyDataLoaded.
        notifyDataLoaded(progress);
    }

    private void notifyDataLoaded(int msgtype) {
        Message msg = new Message();
        LogUtils.logInfo("Data load finished: " + msgtype);
        LogUtils.logNotice("Data load finished: " + msgtype);
        Bundle bundel = new Bundle();
        bundel.putInt("type", msgtype);
        msg.setData(bundel);
        // 30 equals PROGRESS_DOWNLOAD_COMPLETED (0x1e), so the Handler runs showFileLoadFinished.
        msg.what = 30;
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 升级结果
     *
     * @param msgType 消息类型
     * @param status 状态
     * @param proCount progress 进度
     */
    @Override
    public void reportActivation(int msgType, int status, int proCount) {
        // Packs the status and the percent into a PROGRESS_FILE_DOWNLOADING message. The Handler
        // then picks the success path, the stall-checked progress update or the failure path from
        // the status.
        Message msg = new Message();
        Bundle bundel = new Bundle();
        bundel.putInt("type", msgType);
        bundel.putInt("status", status);
        bundel.putInt("pro", proCount);
        msg.setData(bundel);
        msg.what = PROGRESS_FILE_DOWNLOADING;
        LogUtils.logInfo("Active progress: " + msgType + "#" + status + "#" + proCount);
        LogUtils.logNotice("Active progress: " + msgType + "#" + status + "#" + proCount);
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void reportDeactivation(int msgType, int status, int proCount) {
        // Builds the same message as reportActivation, so deactivation reports drive the same
        // success, progress and failure paths; only the log text differs.
        Message msg = new Message();
        Bundle bundel = new Bundle();
        bundel.putInt("type", msgType);
        bundel.putInt("status", status);
        bundel.putInt("pro", proCount);
        msg.setData(bundel);
        msg.what = PROGRESS_FILE_DOWNLOADING;
        LogUtils.logInfo("Active progress2: " + msgType + "#" + status + "#" + proCount);
        LogUtils.logNotice("Active progress2: " + msgType + "#" + status + "#" + proCount);
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 发送导入完成消息
     */
    @Override
    public void reportRetry(int retryCount) {
        // Any retry report, whatever its count, is handled as a finished import: it posts
        // IMPORT_DATA, and the Handler runs onImportFinished.
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(IMPORT_DATA);
        }
    }

    @Override
    public void reportMessage(String msg) {
    }

    @Override
    public void onProgress(String totalPackage, String alreadFinish) {
        // Both arguments arrive as strings and are joined as done over total; for example ("10",
        // "3") becomes "  3 / 10" for showLoadingFile.
        Message msg = new Message();
        msg.obj = "  " + alreadFinish + " / " + totalPackage;
        msg.what = PROGRESS_FILELOAD;
        if (messageHandler != null) {
            messageHandler.sendMessage(msg);
        }
    }

    /**
     * 导入完成后发送广播
     */
    private static void sendSuccessBroadcast() {
        // Carries no extras, so only the action signals a successful file-mode run. It is sent
        // through the application-wide manager, not the activity-scoped one that holds the error
        // receiver.
        Intent intent = new Intent();
        intent.setAction("com.huawei.iec104.success");
        MyApplication.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    protected void onStop() {
        // A dialog's onStop runs when it is dismissed, so every dismissal ends here. The error
        // receiver is unregistered, a pending dismissTask is cancelled, and the Handler is set to
        // null so later worker callbacks are dropped by their null checks.
        super.onStop();
        if (broadcastManager != null && errorReceiver != null) {
            broadcastManager.unregisterReceiver(errorReceiver);
        }
        broadcastManager = null;
        errorReceiver = null;
        if (messageHandler != null) {
            messageHandler.removeCallbacks(dismissTask);
            dismissTask = null;
            messageHandler = null;
        }
    }

    /**
     * 升级状态结果通知
     */
    public interface ImportResultListener {
        /**
         * 升级结果
         *
         * @param ret boolean
         */
        void onResult(boolean ret);
    }
    /**
     * 广播接收
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the error action fills the message. A non-empty action of another kind would
            // still post a message with code 0, which the Handler logs as its default case.
            final String action = intent.getAction();
            Message msg = new Message();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (action != null && action.equals("com.huawei.error.msg")) {
                // The text and code are copied under the keys info_error and code_error, which are
                // the keys showImportError reads.
                String errMsg = intent.getStringExtra("error");
                String errMsg2 = intent.getStringExtra("error_code");
                Bundle bundel = new Bundle();
                bundel.putString("info_error", errMsg);
                bundel.putString("code_error", errMsg2);
                msg.setData(bundel);
                msg.what = ERROR_MSG;
            }
            if (messageHandler != null) {
                messageHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Error dialog whose confirm action only closes it. The transfer has already been stopped by
     * showErrorDialog before this dialog opens.
     */
    private static class ErrorDialog extends LoadingDialog2 {
        private ErrorDialog(Context context, String title, String msg, boolean canDimiss) {
            super(context, title, msg, canDimiss);
        }

        @Override
        public void onConfirm() {
            dismiss();
        }
    }
}
