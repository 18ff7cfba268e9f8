/*
 * Shows a modal progress dialog while a file of a given type code is downloaded from a device and
 * saved to local storage. onStart posts exportRunnable to a private HandlerThread and starts
 * ExportProgressTask, which polls FileTransfer.getProgress() and asks progressHandler to redraw
 * the bar. exportRunnable reads a register value to build the file name, then downloadContent and
 * processContent fetch the bytes, write them with writeToFile, check the saved size and show a
 * share dialog. Message 0 on progressHandler dismisses the dialog on each success or failure path.
 * onStop quits the worker looper and cancels the poller.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * export file
 */
public class ExportFileDialog extends BaseDialog implements View.OnClickListener,
        UpgradeController.ProgressListener {
    private Context context = null;
    private Activity activity = null;
    private ScreenAdapter skinHelper = ScreenAdapter.getLandscape();
    private LinearLayout rootLayout = null;
    private ImageView loadingView = null;
    private ProgressBar progressBar = null;
    private TextView loadingText = null;
    /**
     * Bound to the worker HandlerThread's looper. It is set in onCreate or onStart and nulled in
     * onStop, which quits that looper.
     */
    private Handler workerHandler = null;
    /**
     * Repeating progress poller. exportRunnable cancels and clears it when the export ends, and
     * onStop does the same.
     */
    private ExportProgressTask timerTask = null;
    /**
     * While true, the poller skips both reading progress and posting the redraw message. The
     * failure paths set it around sending the dismiss message.
     */
    private boolean suspended = false;
    /**
     * Written by the poller's thread and read by progressHandler. It is set to -1 once
     * exportRunnable finishes the download.
     */
    private int progressValue;
    /**
     * Register text read from the device; it becomes the first part of the file name. It stays
     * null if the register read never succeeds.
     */
    private String result = null;
    private String fileName = null;
    private String deviceType = null;
    private String suffix = null;
    /**
     * Built in onCreate as the localized "exporting" string plus "(". With progressValue 42 the
     * label reads exportingText + "42/100)...".
     */
    private String exportingText = null;
    private String progressSuffix = "/100)...";
    private int deviceAddress;
    /**
     * Cleared only when the type code is "0x9A" or "0x9B". It then selects the export directory
     * and adds the "IEC104_" name prefix.
     */
    private boolean standardProtocol = true;
    /**
     * Decides whether the back key may dismiss the dialog.
     */
    private boolean cancelable;

    /**
     * ExportFileDialog
     *
     * @param context       context
     * @param activity      activity
     * @param deviceAddress deviceAddress
     * @param fileName      fileName
     * @param deviceType    deviceType
     * @param suffix        suffix
     * @param cancelable    cancelable
     */
    public ExportFileDialog(Context context, Activity activity, int deviceAddress, String fileName,
                            String deviceType, String suffix, boolean cancelable) {
        super(context, R.style.loaddialog);
        this.cancelable = cancelable;
        this.context = context;
        this.activity = activity;
        this.deviceAddress = deviceAddress;
        this.fileName = fileName;
        this.deviceType = deviceType;
        this.suffix = suffix;
        // fileName holds a type code that is later passed to setLogType. An empty code leaves
        // standardProtocol true.
        if (!TextUtils.isEmpty(fileName)) {
            if (fileName.equals("0x9A") || fileName.equals("0x9B")) {
                standardProtocol = false;
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.export_file_dialog);
        initLoadingView(context);
        rootLayout = (LinearLayout) findViewById(R.id.mm_layout);
        rootLayout.setOnClickListener(this);
        skinHelper.adjustView(this.rootLayout);
        // Needs the activity's resources, so it is built here rather than in the constructor.
        exportingText = activity.getString(R.string.exporting) + "(";
        HandlerThread workerThread = new HandlerThread("exportFile");
        workerThread.start();
        Looper workerLooper = workerThread.getLooper();
        // If the new thread has no looper, workerHandler stays null and onStart creates another
        // worker thread.
        if (workerLooper != null) {
            workerHandler = new Handler(workerLooper);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStop quits the looper and nulls the handler, so a dialog shown again after being
        // stopped needs a new thread here.
        if (workerHandler == null) {
            HandlerThread workerThread = new HandlerThread("exportFile");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper());
        }
        // Removing the runnable first keeps at most one pending export on the worker queue.
        workerHandler.removeCallbacks(exportRunnable);
        workerHandler.post(exportRunnable);
        timerTask = new ExportProgressTask();
        // The poller runs until exportRunnable or onStop cancels it.
        TaskScheduler.scheduleRepeating(timerTask, 100L);
    }


    /**
     * Runs on the scheduler's thread, so it only copies the progress value and leaves the view
     * update to progressHandler through message 10.
     */
    class ExportProgressTask extends ScheduledTask {
        @Override
        public void run() {
            if (!suspended) {
                readProgress();
                progressHandler.sendEmptyMessage(10);
            }
        }
    }


    /**
     * readProgress
     */
    public void readProgress() {
        // Copies the transfer progress into progressValue for the next message-10 redraw.
        progressValue = FileTransfer.getProgress();
    }

    /**
     * Created without an explicit Looper, so it is bound to the thread that constructs the dialog.
     * Message 10 redraws the bar and label from progressValue, and message 0 dismisses. Exceptions
     * from the views are logged and swallowed.
     */
    private Handler progressHandler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 10:
                        progressBar.setProgress(progressValue);
                        setLoadingText(exportingText + progressValue + progressSuffix);
                        break;
                    case 0:
                        dismiss();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception exportFile:" + e.getMessage());
            }
        }
    };

    /**
     * Runs the whole export on the worker thread. On each path it clears the loading flag set at
     * its start and stops the poller.
     */
    Runnable exportRunnable = new Runnable() {
        @Override
        public void run() {
            InverterConfig.setLoading(true, 6);
            suspended = false;
            // The value is kept only when the read succeeds and returns non-empty data. Otherwise
            // result keeps its earlier value.
            RegisterData registerData = new RegisterReader2().readRegisterByAddress(activity,
                    deviceAddress, 10, 7, 1);
            if (registerData != null && registerData.isSuccess()
                    && !TextUtils.isEmpty(registerData.getData())) {
                result = registerData.getData();
            }
            // Gives a 14-digit timestamp from year to second, which makes repeated exports of the
            // same type get different names.
            SimpleDateFormat myFmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            String currentTime = myFmt.format(new Date(System
                    .currentTimeMillis()));
            try {
                LogManageType content = new LogManageType();

                content.setLogType(fileName);
                StringBuffer buffer = new StringBuffer();
                // The name is an optional "IEC104_" prefix, then result, deviceType, the timestamp
                // and suffix, each trimmed. For example "SN01" + "INV" + the 14 digits + ".log". A
                // null result makes trim() throw, and the outer catch handles that.
                if (!standardProtocol) {
                    buffer.append("IEC104_");
                }
                content.setLogName(buffer.append(result.trim())
                        .append(deviceType.trim())
                        .append(currentTime.trim())
                        .append(suffix.trim())
                        .toString());
                // A download exception is only logged. Control still falls through to stopping the
                // poller and clearing the loading flag; dismissal then depends on downloadContent
                // having sent message 0.
                try {
                    downloadContent(content);
                } catch (Exception e) {
                    LogUtils.logInfo("method name --> exportFileRun :" + e.getMessage());
                }
                if (timerTask != null) {
                    timerTask.cancelFuture(true);
                    timerTask = null;
                }
                progressValue = -1;
                InverterConfig.setLoading(false, 7);
            } catch (Exception e) {
                LogUtils.logInfo("method name --> exportFileRun :" + e.getMessage());
                MyApplication.setCanSend(true);
                if (timerTask != null) {
                    timerTask.cancelFuture(true);
                    timerTask = null;
                }
                InverterConfig.setLoading(false, 7);
                progressHandler.sendEmptyMessage(0);
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // Drops a pending export that has not started yet; quitting the looper then ends the
        // worker thread.
        workerHandler.removeCallbacks(exportRunnable);
        workerHandler.getLooper().quit();
        workerHandler = null;
        if (timerTask != null) {
            timerTask.cancelFuture(true);
            timerTask = null;
        }
    }

    /**
     * The type code picks the DeviceInfo: "0xA1" and "0xA2" use DeviceInfo("0"), "0xA3" uses
     * DeviceInfo(), and any other code passes null. An empty type does nothing, so no dismiss
     * message is sent from here.
     */
    private void downloadContent(LogManageType excutor) {
        String name = excutor.getLogName();
        String type = excutor.getLogType();
        String trimName = excutor.getLogName().trim();
        String failMessage;
        byte[] contentArr;
        if (!TextUtils.isEmpty(type)) {
            DeviceInfo deviceInfo = null;
            if (type.equals("0xA1")) {
                deviceInfo = new DeviceInfo("0");
            } else if (type.equals("0xA2")) {
                deviceInfo = new DeviceInfo("0");
            } else if (type.equals("0xA3")) {
                deviceInfo = new DeviceInfo();
            }
            // The downing flag brackets the blocking download call; FrameHead's head byte is reset
            // to 0 before the transfer starts.
            excutor.setDowning(true);
            FrameHead.setHead((byte) 0);
            contentArr = FileTransfer
                    .downloadFile(activity, type, deviceInfo);
            excutor.setDowning(false);
            // The bytes are processed only when the content is non-null and
            // FileTransfer.getCancelled() returns true. Otherwise the user gets a failure toast,
            // the entry is marked failed (-1), the dialog is dismissed and sending is re-enabled.
            if (contentArr != null && FileTransfer.getCancelled()) {
                LogUtils.logInfo("contentArr= " + HexConvertUtil
                        .bytesToSpacedHexUpper(contentArr));
                processContent(contentArr, excutor, deviceInfo);
            } else {
                LogUtils.reportSuccess("Device List " + name + " Download Failed.");
                failMessage = trimName + activity.getResources().getString(R.string.export_file_exception);
                ToastUtil.showToast(failMessage);
                // suspended stays true only while message 0 is sent, so a poller run in that
                // window does not queue a redraw.
                suspended = true;
                excutor.setFailed(-1);
                progressHandler.sendEmptyMessage(0);
                suspended = false;
                MyApplication.setCanSend(true);
            }
        }
    }


    private void processContent(byte[] contentArr, LogManageType excutor, DeviceInfo deviceInfo) {
        String label;
        label = excutor.getFileType();
        String fileNameTemp = excutor.getLogName().trim();
        // A 5-byte reply whose second byte is -63 is treated as a device error. Its third byte is
        // the code passed to ErrorCodeMessages for the toast text.
        if (contentArr.length == 5 && contentArr[1] == -63) {
            LogUtils.reportSuccess("DeviceList file Dowload Failed 2.");
            LogUtils.logInfo("DeviceList file Dowload Failed 2.");
            String content = activity.getResources()
                    .getString(R.string.export_file_exception)
                    + "("
                    + ErrorCodeMessages.getErrorMessage(contentArr[2]) + ")";
            ToastUtil.showToast(fileNameTemp + content);
            suspended = true;
            excutor.setFailed(-1);
            progressHandler.sendEmptyMessage(0);
            suspended = false;
        } else {
            // writeToFile logs its own errors instead of throwing. The length check below is what
            // detects a failed or partial write: a missing file has length 0 and so fails the
            // check for any non-empty content.
            writeToFile(contentArr, excutor.getLogName());
            if (new File(getExportDir(standardProtocol, false) + fileNameTemp).length() != contentArr.length) {
                ToastUtil.showToast(fileNameTemp + activity.getResources()
                        .getString(R.string.export_file_exception));
                excutor.setFailed(-1);
                progressHandler.sendEmptyMessage(0);
                return;
            }
            LogUtils.reportSuccess("export file - " + label + " Download Success.");
            String successContent = context.getResources()
                    .getString(R.string.success_msg);
            String content = context.getResources()
                    .getString(R.string.file_save_path);
            String exportDir = getExportDir(standardProtocol, false);
            StringBuffer contentTemp = new StringBuffer();

            contentTemp.append(fileNameTemp.trim());
            contentTemp.append(successContent);
            contentTemp.append("\n");
            contentTemp.append(content);
            // Shortens the path in the message to start at "inverterapp". For example
            // "/storage/x/inverterapp/log/" is shown as "inverterapp/log/".
            if (exportDir.contains("inverterapp")) {
                contentTemp.append("inverterapp" + exportDir.split("inverterapp")[1]);
            } else {
                contentTemp.append(exportDir);
            }
            contentTemp.append(fileNameTemp.trim());
            FileShareHelper.create(context, contentTemp.toString(),
                    getExportDir(standardProtocol, false),
                    getExportDir(standardProtocol, false)
                            + fileNameTemp.trim(), false)
                    .showDialog();
            // Marks the entry complete (progress 100, status 1), then dismisses through message 0
            // and resets progress to -1.
            try {
                excutor.setProgress(100);
                excutor.setStoring(true);
                excutor.setStoring(false);
                excutor.setFailed(1);
                progressHandler.sendEmptyMessage(0);
                excutor.setProgress(-1);
            } catch (Exception e) {
                LogUtils.logInfo(e.getMessage());
            }
        }
    }

    /**
     * writeToFile
     *
     * @param contentArr content
     * @param fileName   fileName
     */
    public void writeToFile(byte[] contentArr, String fileName) {
        // Writes the whole array to the export directory under the trimmed name, creating the
        // directory first if needed. If mkdirs fails, opening the stream throws
        // FileNotFoundException, which is only logged.
        FileOutputStream fileOutput = null;
        BufferedOutputStream output = null;
        File file = null;
        File dirInitPath = null;
        String initExportDir = getExportDir(standardProtocol, false);
        String fileNameTemp = initExportDir + fileName.trim();
        try {
            file = new File(fileNameTemp);
            dirInitPath = new File(initExportDir);
            if (!dirInitPath.exists() && !dirInitPath.mkdirs()) {
                LogUtils.logInfo("ExportFileDialog mkdir fail!");
            }
            fileOutput = new FileOutputStream(file);
            // The buffer holds 1048576 bytes (1 MiB); flush pushes the data out before the streams
            // are closed in finally.
            output = new BufferedOutputStream(fileOutput, 1048576);
            output.write(contentArr, 0, contentArr.length);
            output.flush();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 method name --> contentToFile fail!" + e.getMessage());
        } catch (IOException e) {
            LogUtils.logInfo("2 method name --> contentToFile fail:" + e.getMessage());
        } finally {
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("4 method name --> contentToFile fail:" + e.getMessage());
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (FileNotFoundException e) {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                } catch (IOException e) {
                    LogUtils.logInfo("6 method name --> contentToFile fail:" + e.getMessage());
                }
            }
        }
    }

    private String getExportDir(boolean standardProtocol, boolean backup) {
        // Every call in this class passes backup false, so only standardProtocol changes the
        // directory. Callers append the file name straight to this value.
        return MyApplication.getFileStorePath(activity, standardProtocol, backup);
    }

    private void initLoadingView(Context context) {
        loadingView = (ImageView) findViewById(R.id.loading_view);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading_text);
        // Both branches show the view; the global parameter only chooses between the "loadingoem"
        // and "loading" animations.
        if (MyApplication.loadGlobalParameter()) {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loadingoem"));
        } else {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loading"));
        }
    }

    /**
     * onKeyDown
     *
     * @param keyCode keyCode
     * @param event   event
     * @return result
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key is consumed because the method returns true. Back dismisses only when
        // cancelable is set.
        if (keyCode == KeyEvent.KEYCODE_BACK && cancelable) {
            dismiss();
        }
        return true;
    }

    /**
     * Clicks on the root layout are accepted and do nothing.
     */
    @Override
    public void onClick(View v) {
    }

    /**
     * onProgress
     *
     * @param text  text
     * @param color color
     */
    @Override
    public void onProgress(String text, String color) {

    }

    /**
     * setLoadingText
     *
     * @param text text
     */
    public void setLoadingText(String text) {
        // Touches a view, so it must run on the UI thread; in this class progressHandler calls it.
        loadingText.setText(text);
    }
}
