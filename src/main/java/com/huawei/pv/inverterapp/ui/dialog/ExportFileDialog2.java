/*
 * Runs an IEC104 export in two steps behind a progress dialog. A work thread downloads one file
 * per step through FileTransfer and stores it in an iecimp folder, while a main-looper handler
 * moves the progress bar and chains the steps. When started with exportType "0x9A", the first step
 * writes a comma-separated file with logic addresses swapped for physical ones and fills the bar
 * to 50. Message 0 then switches the fields to "0x9B" and reposts exportRunnable, which fills 50
 * to 100, zips both files into exportFileName, deletes iecimp and shows the archive path in a
 * TipDialog. A repeating ProgressTimerTask copies FileTransfer progress into the shared progress
 * field and posts message 10 to redraw the bar, and onStop quits the work looper and cancels the
 * timer.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.app.Activity;
import android.content.Context;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

/**
 * Only the "0x9A" type chains into a second "0x9B" step; with any other type, message 0 dismisses
 * the dialog after one run.
 */
public class ExportFileDialog2 extends BaseDialog implements View.OnClickListener,
        UpgradeController.ProgressListener
{
    private Context context = null;

    /**
     * Supplies resources, store paths and the context for register reads and downloads; onCreate
     * calls getString on it, so it must not be null.
     */
    private Activity activity = null;

    private ScreenAdapter skinHelper = ScreenAdapter.getLandscape();

    private LinearLayout layout = null;

    private ImageView loadingView = null;

    private ProgressBar progressBar = null;

    private TextView loadingText = null;

    /**
     * Handler on the "exportFile" HandlerThread, so the blocking reads and downloads in
     * exportRunnable stay off the dialog's looper; it is null from onStop until the next onStart.
     */
    private Handler workHandler = null;

    /**
     * Repeating poller started in onStart and, if none is running, by message 0; it is cancelled
     * after a run that did not start as 0x9A, and in onStop.
     */
    private ProgressTimerTask timerTask = null;

    /**
     * While true, the timer skips both its poll and its redraw; exportRunnable clears it at the
     * start of each run.
     */
    private boolean suppressTimer = false;

    /**
     * TipDialog for a finished 0x9B step; one still showing is dismissed before a new one is
     * built.
     */
    private TipDialog resultDialog;

    /**
     * Passed to the register read; message 0 replaces it with 40713 for the 0x9B step.
     */
    private int slaveAddress;

    private boolean autoDismiss;

    /**
     * Last FileTransfer progress, written by ProgressTimerTask and read by messageHandler, which
     * treats 100 as finished; it is set to -1 after a 0x9B run.
     */
    private int progress;

    /**
     * Device code from the register read; a failed or empty read keeps the earlier value, which is
     * null before any read succeeds.
     */
    private String deviceCode = null;

    /**
     * Selects the step and is also the log type handed to FileTransfer.downloadFile.
     */
    private String exportType = null;

    /**
     * Goes between the device code and the time stamp in exportFileName.
     */
    private String prefix = null;

    /**
     * Ends both the per-step file name and exportFileName.
     */
    private String suffix = null;

    /**
     * Built in onCreate as the exporting string plus "("; together with progressSuffix it gives
     * text such as "<exporting>(30/100)...".
     */
    private String progressPrefix = null;

    private String progressSuffix = "/100)...";

    /**
     * Set to false for 0x9A and 0x9B and never set back to true in this class; it picks the store
     * root used by writeFile and the file manager.
     */
    private boolean logicAddressMode = true;

    /** 导出的文件名称. */
    private String exportFileName = null;

    /**
     * Latches once progress reaches 100 during a 0x9B step, so later polls cannot move the bar
     * back; message 0 clears it.
     */
    private boolean progressComplete = false;

    /** 自定义IEC104. */
    private String customFileTime = null;

    /** 增加映射导出的文件时间. */
    private String pointFileTime = null;

    /**
     * Only stores the parameters; the views, work thread and first run are set up in onCreate and
     * onStart.
     */
    public ExportFileDialog2(Context context, Activity activity,
            int slaveAddress, String exportType, String prefix, String suffix,
            boolean autoDismiss)
    {
        super(context, R.style.loaddialog);
        this.autoDismiss = autoDismiss;
        this.context = context;
        this.activity = activity;
        this.slaveAddress = slaveAddress;
        this.exportType = exportType;
        this.prefix = prefix;
        this.suffix = suffix;

        if (!TextUtils.isEmpty(exportType)
                && (exportType.equals("0x9A") || exportType.equals("0x9B")))
        {
            this.logicAddressMode = false;
        }
    }

    /**
     * Retargets the dialog before exportRunnable is reposted; logicAddressMode is not reset, so it
     * stays false.
     */
    private void setExportParams(int slaveAddress, String exportType,
            String prefix, String suffix, boolean autoDismiss)
    {
        this.autoDismiss = autoDismiss;
        this.slaveAddress = slaveAddress;
        this.exportType = exportType;
        this.prefix = prefix;
        this.suffix = suffix;

        if (!TextUtils.isEmpty(exportType)
                && (exportType.equals("0x9A") || exportType.equals("0x9B")))
        {
            this.logicAddressMode = false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.export_file_dialog);
        // Runs after setContentView, because findViewById returns null before a layout is set.
        initLoadingViews(context);
        layout = (LinearLayout) findViewById(R.id.mm_layout);
        layout.setOnClickListener(this);
        skinHelper.adjustView(layout);

        progressPrefix = activity.getString(R.string.exporting) + "(";

        HandlerThread handlerThread = new HandlerThread("exportFile");
        handlerThread.start();
        Looper loop = handlerThread.getLooper();

        // HandlerThread.getLooper returns null if the thread is not alive; workHandler then stays
        // null and onStart builds a new thread.
        if (loop != null)
        {
            workHandler = new Handler(loop);
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // onStop nulls workHandler, so showing the dialog again needs a fresh thread.
        if (null == workHandler)
        {
            HandlerThread handlerThread = new HandlerThread("exportFile");
            handlerThread.start();
            workHandler = new Handler(handlerThread.getLooper());
        }
        // Removing first keeps a restart from queueing a second run behind one that is still
        // pending.
        workHandler.removeCallbacks(exportRunnable);
        workHandler.post(exportRunnable);

        timerTask = new ProgressTimerTask();
        TaskScheduler.scheduleRepeating(timerTask, 100);
    }

    /**
     * reevalute the progress.
     */
    public void refreshProgress()
    {
        // Called from ProgressTimerTask; the value is only used later, when messageHandler handles
        // message 10.
        progress = FileTransfer.getProgress();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // quit stops the looper after the current message, so a run already inside runExport
        // continues until it returns.
        workHandler.removeCallbacks(exportRunnable);
        workHandler.getLooper().quit();
        workHandler = null;

        if (null != timerTask)
        {
            timerTask.cancelFuture(true);
            timerTask = null;
        }
    }

    /**
     * Each tick copies FileTransfer progress and sends message 10 so that messageHandler redraws;
     * suppressTimer mutes it.
     */
    class ProgressTimerTask extends ScheduledTask
    {

        public ProgressTimerTask()
        {

        }

        public void run()
        {
            if (!suppressTimer)
            {
                refreshProgress();
                messageHandler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
     * the dialog, which must have one. Message 10 redraws the bar and message 0 ends a step.
     */
    private Handler messageHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                switch (msg.what)
                {
                    case 10:
                        if (!TextUtils.isEmpty(exportType)
                                && exportType.equals("0x9A"))
                        {
                            // 文件1，占50%进度
                            int progressVal = progress / 2;
                            // Example: progress 60 shows 30, so the first step spans 0 to 50.
                            progressBar.setProgress(progressVal);
                            setLoadingText(progressPrefix + progressVal
                                    + progressSuffix);
                        }
                        else
                        {
                            // 文件2，占50%进度
                            if (!progressComplete)
                            {
                                // Example: progress 60 shows 50 + 60/2 = 80, and progress 100
                                // shows 100.
                                int progressVal = 50 + progress / 2;
                                progressBar.setProgress(progressVal);
                                setLoadingText(progressPrefix + progressVal
                                        + progressSuffix);
                            }
            
                            // Without this latch, the -1 set after the run would redraw the bar as
                            // 50 + (-1/2) = 50, because integer division rounds toward zero.
                            if (100 == progress)
                            {
                                progressComplete = true;
                            }
                        }
                        break;
                    // Sent on the failure paths as well as after a successful write, so a 0x9A
                    // step moves on to 0x9B whether or not its download worked.
                    case 0:
                        progressComplete = false;
                        if (!TextUtils.isEmpty(exportType)
                                && exportType.equals("0x9A"))
                        {
                            // 第1步完成，开启第2步.
                            progressBar.setProgress(50);
                            setLoadingText(progressPrefix + "50"
                                    + progressSuffix);
                            // 取增加映射参数，读取文件 0x9B.
                            setExportParams(40713, "0x9B", "_", ".zip", true);
                            // The new run is queued on the work looper and starts only after the
                            // current exportRunnable returns; that run is still inside runExport
                            // when it sends this message.
                            workHandler.removeCallbacks(exportRunnable);
                            workHandler.post(exportRunnable);
                            // 开启进度条.
                            if (null == timerTask)
                            {
                                timerTask = new ProgressTimerTask();
                                TaskScheduler.scheduleRepeating(timerTask, 100);
                            }
                        }
                        else
                        {
                            // Any step other than 0x9A closes the dialog here, whether it
                            // succeeded or failed.
                            dismiss();
                        }
                        break;
                    default:
                        break;
                }
            }
            catch (Exception e)
            {
                // Exceptions are only logged, so a failed redraw or restart leaves the dialog as
                // it is.
                LogUtils.logInfo("handler Exception exportFile:"
                        + e.getMessage());
            }
        }
    };

    /**
     * One export step on the work thread: read the device code, build the name for the current
     * exportType, download and store through runExport, then stop the timer and clear the loading
     * flag.
     */
    Runnable exportRunnable = new Runnable()
    {
        public void run()
        {
            InverterConfig.setLoading(true, 6);
            suppressTimer = false;
            // Captured up front because message 0 can switch exportType to 0x9B on the other
            // looper while this run is still going.
            String stepType = exportType;
            RegisterReader2 reader = new RegisterReader2();
            RegisterData rd = reader.readRegisterByAddress(activity,
                    slaveAddress, 10, 7, 1);
            if ((rd != null) && rd.isSuccess())
            {
                if (!TextUtils.isEmpty(rd.getData()))
                {
                    deviceCode = rd.getData();
                }
            }
            // A 14-digit local time stamp. It is used in this step's file name and kept in
            // customFileTime or pointFileTime so the zip step can find the file.
            String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss",
                    Locale.getDefault()).format(new Date(System
                    .currentTimeMillis()));
            try
            {
                LogManageType logManageType = new LogManageType();
                logManageType.setLogType(exportType);
                StringBuffer sb = new StringBuffer();
                // logicAddressMode is false for both steps, so both names start with "IEC104_".
                if (!logicAddressMode)
                {
                    sb.append("IEC104_");
                }
                if (!TextUtils.isEmpty(exportType)
                        && exportType.equals("0x9A")) // 自定义IEC104
                {
                    // For 0x9A the log name becomes IEC104_custom_<stamp><suffix>; the zip step
                    // later looks for IEC104_custom_<customFileTime>.csv.
                    customFileTime = timeStamp;// 获取时间，拼接导出的两个文件名称
                    sb.append("custom_");
                }
                else
                {
                    // Example: for the 0x9B step with prefix "_" and suffix ".zip", deviceCode "
                    // AB1 " gives exportFileName IEC104_AB1_<stamp>.zip and log name
                    // IEC104_point_<stamp>.zip.
                    pointFileTime = timeStamp;
                    sb.append("point_");
                    // The 0x9B step needs a non-null deviceCode. Otherwise trim throws and control
                    // goes to the outer catch, which logs, re-enables sending and ends the step.
                    exportFileName = "IEC104_" + deviceCode.trim() + prefix
                            + timeStamp + suffix;
                    LogUtils.logInfo("filename exportFileName:" + deviceCode
                            + ",prefix:" + prefix);
                }
                sb.append(timeStamp);
                sb.append(suffix);
                logManageType.setLogName(sb.toString());
                // A failure inside the download is logged here, so the timer and loading flag
                // below are still cleared.
                try
                {
                    runExport(logManageType);
                }
                catch (Exception e)
                {
                    LogUtils.logInfo("method name --> exportFileRun :"
                            + e.getMessage());
                }

                // The 0x9A step leaves its timer running into the 0x9B step.
                if (null != timerTask && !"0x9A".equals(stepType))
                {
                    timerTask.cancelFuture(true);
                    timerTask = null;
                }

                if (!TextUtils.isEmpty(exportType)
                        && exportType.equals("0x9B"))
                {
                    // 进度条中断.
                    progress = -1;
                }

                InverterConfig.setLoading(false, 7);
            }
            catch (Exception e)
            {
                LogUtils.logInfo("method name --> exportFileRun :"
                        + e.getMessage());
                MyApplication.setCanSend(true);
                InverterConfig.setLoading(false, 7);
                messageHandler.sendEmptyMessage(0);
            }

        }
    };

    /**
     * Downloads the file for logType and hands the bytes to onDeviceDataDownloaded. When no data
     * comes back, it shows a toast, marks the log failed, sends message 0 and re-enables sending.
     * An empty logType does nothing and sends no message.
     */
    private void runExport(final LogManageType logManageType)
    {
        // 日志文件名
        String logType = logManageType.getLogType();
        String logName = logManageType.getLogName();
        String trimLogName = logManageType.getLogName().trim();
        if (!TextUtils.isEmpty(logType))
        {
            // Only 0xA1 to 0xA3 get a DeviceInfo; 0x9A and 0x9B pass null.
            DeviceInfo device = null;

            if (logType.equals("0xA1"))
            {
                device = new DeviceInfo("0");
            }
            else if (logType.equals("0xA2"))
            {
                device = new DeviceInfo("0");
            }
            else if (logType.equals("0xA3"))
            {
                device = new DeviceInfo();
            }

            // The downing flag brackets the blocking download.
            logManageType.setDowning(true);
            FrameHead.setHead((byte) 0);
            byte[] logFlag = FileTransfer.downloadFile(activity, logType,
                    device);
            logManageType.setDowning(false);
            // The bytes are used only when FileTransfer.getCancelled() also returns true; any
            // other outcome takes the failure branch.
            if (null != logFlag && FileTransfer.getCancelled())
            {
                onDeviceDataDownloaded(logFlag, logManageType, device);
            }
            else
            {
                LogUtils.reportSuccess("Device List " + logName
                        + " Download Failed.");
                ToastUtil.showToast(trimLogName
                        + activity.getResources().getString(
                                R.string.export_file_exception));
                suppressTimer = true;
                logManageType.setFailed(-1);
                messageHandler.sendEmptyMessage(0);
                suppressTimer = false;
                MyApplication.setCanSend(true);
            }
        }
    }

    /**
     * Treats a short error reply as a failure. Otherwise it writes the bytes, and for 0x9B it also
     * shows the archive path and zips both steps' files. On their normal path, both branches end
     * by sending message 0.
     */
    private void onDeviceDataDownloaded(byte[] logFlag,
            LogManageType logManageType, DeviceInfo device)
    {
        String fileType = logManageType.getFileType();
        String trimLogName = logManageType.getLogName().trim();
        // A five-byte reply whose second byte is -63 is read as an error frame; its third byte
        // selects the text from ErrorCodeMessages.
        if (logFlag.length == 5 && logFlag[1] == -63)
        {
            LogUtils.reportSuccess("DeviceList file Dowload Failed 2.");
            String exportfailed = activity.getResources().getString(
                    R.string.export_file_exception)
                    + "(" + ErrorCodeMessages.getErrorMessage(logFlag[2]) + ")";
            ToastUtil.showToast(trimLogName + exportfailed);
            suppressTimer = true;
            logManageType.setFailed(-1);
            messageHandler.sendEmptyMessage(0);
            suppressTimer = false;
        }
        else
        {
            // writeFile logs its own errors and does not throw, so the steps below run even if
            // nothing was written.
            writeFile(logFlag, logManageType.getLogName());
            LogUtils.reportSuccess("export file - " + fileType
                    + " Download Success.");

            if (exportType.equals("0x9B"))
            {
                if (null != resultDialog && resultDialog.isShowing())
                {
                    resultDialog.dismiss();
                    resultDialog = null;
                }
                String exportPath = MyApplication.getFileStorePath(activity,
                        false, false) + exportFileName;
                LogUtils.logInfo("MyApplication.getFileStorePath1:"
                        + exportPath);
                // Example: ".../inverterapp/dir/IEC104_AB1_x.zip" is shortened to
                // "inverterapp/dir/IEC104_AB1_x.zip"; if the path holds a second "inverterapp",
                // only the text before it is kept.
                if (exportPath.contains("inverterapp"))
                {
                    exportPath = "inverterapp"
                            + exportPath.split("inverterapp")[1];
                    LogUtils.logInfo("MyApplication.getFileStorePath2:"
                            + exportPath);
                }
                resultDialog = new TipDialog(activity,
                        exportPath,
                        true, true, this.context
                                .getString(R.string.upgrade_yes), this.context
                                .getString(R.string.enter_btn))
                {

                    @Override
                    public void onPositiveClick()
                    {
                        // Opens the file manager at the same store root that writeFile used.
                        Intent intent = FileManagerActivity.createIntent(
                                ExportFileDialog2.this.activity,
                                getStorePath(logicAddressMode, false),
                                true,
                                true, -1);
                        ExportFileDialog2.this.context.startActivity(intent);
                        // Inside the anonymous TipDialog, this dismiss() closes the TipDialog, not
                        // the export dialog.
                        dismiss();
                    }
                };
                // With both outside touches and cancel disabled, the dialog closes only through
                // its buttons.
                resultDialog.setCanceledOnTouchOutside(false);
                resultDialog.setCancelable(false);

                resultDialog.show();
            }

            try
            {
                // 0x9A records half done and 0x9B records done.
                if (exportType.equals("0x9A"))
                {
                    logManageType.setProgress(50);
                }
                else
                {
                    logManageType.setProgress(100);
                }
                logManageType.setStoring(true);

                logManageType.setStoring(false);
                logManageType.setFailed(1);

                if (exportType.equals("0x9B"))
                {
                    // Packs the 0x9A CSV and the 0x9B zip, found by their saved time stamps, into
                    // exportFileName, then deletes the whole iecimp folder. These paths match
                    // writeFile's folder only because logicAddressMode is false for both steps.
                    ZipUtil zipUtil = new ZipUtil(MyApplication
                            .getFileStorePath(activity, false, false)
                            + exportFileName);
                    zipUtil.compressFiles(
                            MyApplication.getFileStorePath(activity, false,
                                    false)
                                    + "iecimp/IEC104_custom_"
                                    + customFileTime
                                    + ".csv",
                            MyApplication.getFileStorePath(activity, false, false)
                                    + "iecimp/IEC104_point_"
                                    + pointFileTime
                                    + ".zip");
                    // 删除csv文件

                    FileUtils
                            .deleteDirectory(MyApplication.getFileStorePath(
                                    activity, false, false)
                                    + "iecimp");
                }

                // For 0x9A this starts the 0x9B step; for 0x9B it dismisses the dialog.
                messageHandler.sendEmptyMessage(0); // 完成

                logManageType.setProgress(-1);
            }
            catch (Exception e)
            {
                LogUtils.logInfo(e.getMessage());
            }
        }
    }

    /**
     * Write conteng to file.
     * 
     * @param contentArr
     *            byte[]
     * @param infoName
     *            filename
     */
    public void writeFile(byte[] contentArr, String infoName)
    {
        FileOutputStream os = null;
        BufferedOutputStream bw = null;
        try
        {
            // Every file goes into an iecimp folder under the root that logicAddressMode picks,
            // with the given name trimmed.
            String logDir = getStorePath(logicAddressMode, false) + "iecimp/";
            LogUtils.logInfo("logDir:" + logDir);
            String logName = logDir + infoName.trim();
            LogUtils.logInfo("logName:" + logName);

            File logFile = new File(logName);
            File filePathDir = new File(logDir);
            // A failed mkdirs is only logged; opening the stream then throws
            // FileNotFoundException, which is also only logged.
            if (!filePathDir.exists())
            {
                // 创建文件所在目录
                if (!filePathDir.mkdirs())
                {
                    LogUtils.logInfo("ExportFileDialog mkdir fail!");
                }
            }
            os = new FileOutputStream(logFile);

            // Uses a 1 MiB (1024 * 1024 byte) buffer.
            bw = new BufferedOutputStream(os, 1048576);

            // 导出逻辑地址改为物理地址
            if (exportType.equals("0x9A"))
            {
                // Only 0x9A content is rewritten; 0x9B bytes are written as received.
                byte[] contentFileArr = contentArr;
                contentArr = convertLogicToPhysical(contentFileArr);
            }
            bw.write(contentArr, 0, contentArr.length);

            bw.flush();
        }
        catch (FileNotFoundException fe)
        {
            LogUtils.logInfo("1 method name --> contentToFile fail!");
        }
        catch (IOException ie)
        {
            LogUtils.logInfo("2 method name --> contentToFile fail:"
                    + ie.getMessage());
        }
        finally
        {
            // Each close has its own try, so a failure closing one stream does not skip the other.
            if (null != os)
            {
                try
                {
                    os.close();
                }
                catch (FileNotFoundException fe)
                {
                    LogUtils.logInfo("3 method name --> contentToFile fail!");
                }
                catch (IOException ie)
                {
                    LogUtils.logInfo("4 method name --> contentToFile fail:"
                            + ie.getMessage());
                }
            }
            if (null != bw)
            {
                try
                {
                    bw.close();
                }
                catch (FileNotFoundException fe)
                {
                    LogUtils.logInfo("5 method name --> contentToFile fail!");
                }
                catch (IOException ie)
                {
                    LogUtils.logInfo("6 method name --> contentToFile fail:"
                            + ie.getMessage());
                }
            }
        }
    }

    /**
     * 根据逻辑地址去寻找物理地址.
     * 
     * @param logicAddress
     *            逻辑地址
     */
    private String findLogicAddress(String logicAddress)
    {
        // Linear scan of the application's device map. The first entry in iteration order whose
        // trimmed logic address equals the trimmed argument supplies its trimmed physical address.
        // Returns "" when nothing matches, and the caller then keeps the original field.
        Iterator<Map.Entry<Integer, com.huawei.pv.inverterapp.bean.DeviceInfo>> it = MyApplication
                .getDeviceMap().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<Integer, com.huawei.pv.inverterapp.bean.DeviceInfo> ent = it
                    .next();
            com.huawei.pv.inverterapp.bean.DeviceInfo deviceinfo = ent
                    .getValue();

            if (deviceinfo.getLogicAddress().trim().equals(logicAddress.trim()))
            {
                return deviceinfo.getPhysicalAddress().trim();
            }
        }
        LogUtils.logInfo("not find phy addr. logic addr: " + logicAddress);
        return "";
    }

    /**
     * 导出文件逻辑地址转物理地址.
     * 
     * @param contentArr
     *            原始内容
     */
    private byte[] convertLogicToPhysical(byte[] contentArr)
    {
        try
        {
            // If HexConvertUtil decodes nothing, the original bytes are returned unchanged.
            String fileContent = HexConvertUtil
                    .bytesToUtf8UntilNull(contentArr);
            if (TextUtils.isEmpty(fileContent))
            {
                return contentArr;
            }
            // The whole text is trimmed and split on "\n"; trimming each line afterwards also
            // drops a trailing "\r".
            String[] splitLines = fileContent.trim().split("\\n");
            StringBuffer sb = new StringBuffer();
            // The first line is the header and is copied without any lookup.
            sb.append(splitLines[0]);
            sb.append("\n");
            for (int i = 1; i < splitLines.length; i++)
            {
                String line = splitLines[i].trim();
                // Rows with fewer than two fields are copied as they are.
                // String.split drops trailing empty fields, so "a,b,," is rewritten as "a,b".
                String[] lineArr = line.split(",");
                if (lineArr.length > 1)
                {
                    // Example: with a device whose logic address is "3" and physical address is
                    // "12", row "7,3,Volt" becomes "7,12,Volt"; with no match the "3" stays.
                    String phyAddr = findLogicAddress(lineArr[1]);
                    if (phyAddr.equals(""))
                    {
                        phyAddr = lineArr[1];
                    }
                    lineArr[1] = phyAddr;
                }

                StringBuffer lineSb = new StringBuffer();
                for (int j = 0; j < lineArr.length; j++)
                {
                    lineSb.append(lineArr[j]);
                    if (j < lineArr.length - 1)
                    {
                        lineSb.append(",");
                    }
                }
                // Every row is ended with "\n", so the output ends with a newline even when the
                // input did not.
                lineSb.append("\n");
                sb.append(lineSb);
            }
            try
            {
                // If encoding fails, the original bytes are returned.
                contentArr = sb.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e)
            {
                LogUtils.logInfo("logicContentArrToPhysical UnsupportedEncodingException e:"
                        + e.toString());
            }
            return contentArr;
        }
        catch (UnsupportedEncodingException u)
        {
            LogUtils.logInfo("ExportFile_IEC104 contentArr.toString exception.");
            return contentArr;
        }
    }

    /**
     * 获取存储目录
     * 
     * @return 目录
     */
    private String getStorePath(boolean isMaster, boolean isDailyLog)
    {
        return MyApplication.getFileStorePath(this.activity, isMaster,
                isDailyLog);
    }

    /**
     * Prepare views.
     * 
     * @param context
     *            Context
     */
    private void initLoadingViews(Context context)
    {
        loadingView = (ImageView) findViewById(R.id.loading_view);

        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        loadingText = (TextView) findViewById(R.id.loading_text);

        // When loadGlobalParameter is true the "loadingoem" animation plays, otherwise "loading";
        // the view is visible in both cases.
        if (MyApplication.loadGlobalParameter())
        {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loadingoem"));
        }
        else
        {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView,
                    DrawableLoader.loadAnimationByName(context, "loading"));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key is consumed by returning true; back closes the dialog only when autoDismiss is
        // set.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (autoDismiss)
            {
                dismiss();
            }
        }
        return true;
    }

    public void setLoadingText(String text)
    {
        // Called from messageHandler, so it runs on that handler's looper, where the view may be
        // touched.
        loadingText.setText(text);
    }

    @Override
    public void onProgress(String taskName, String progress)
    {

    }

    @Override
    public void onClick(View view)
    {

    }

}
