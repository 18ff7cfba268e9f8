/*
 * Runs an on-site recording session with the inverter and saves the result as a zip archive.
 * onCreate starts a background loop that reads one register every five seconds. When a successful
 * reading is not "1536", the loop sets siteReady and posts message 200, and the handler then
 * starts the progress poller and recordSite. recordSite downloads file "0x18", writes it to a temp
 * folder, adds a decoded CSV for Chinese-locale users in CN, zips the folder and offers to open
 * it. The siteReady and cancelled flags are shared by the UI thread and the worker threads. The
 * back key opens a confirmation that either discards the download or sends a stop command.
 */
package com.huawei.pv.inverterapp.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ModelInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.util.AnimationHelper;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.DrawableLoader;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.FileWriteUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.File;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Dialog that blocks the screen while recording and downloading run. Every worker thread ends by
 * calling requestDismiss, so the dialog closes itself once its work is done.
 */
public final class OnSiteRecordDialog extends BaseDialog implements View.OnClickListener
{
    private LinearLayout contentLayout;

    private ImageView loadingView;

    private TextView loadingText;

    private ProgressBar progressBar;

    /**
     * Context from the constructor, used for strings, child dialogs and starting the file manager
     * activity.
     */
    private Context context;

    /**
     * Becomes true once the waiting phase is over, either because the record is ready or because
     * the user chose to stop. The back-key confirmation reads it to pick its message and its
     * action.
     */
    private boolean siteReady = false;

    /**
     * Set by recordSite once its download returns, or by the user cancelling during the download.
     * It stops progress updates and makes recordSite discard a late result.
     */
    private boolean cancelled = false;

    /**
     * The current back-key confirmation. Kept in a field so that a new confirmation, or message
     * 200, can close an old one first.
     */
    private TipDialog messageDialog;

    /**
     * Poller created when the download starts and handed to TaskScheduler. The field keeps the
     * reference.
     */
    private ProgressPollTask progressTask = null;

    /**
     * Latest transfer progress, written by ProgressPollTask on its own thread and applied to the
     * bar by message 201.
     */
    private int progressValue = 0;

    /**
     * Full path of the zip file, built in recordSite from the test folder, the device type, the
     * optional device name and a timestamp.
     */
    private String zipPath = "";

    /**
     * Result of the last zipSiteFile call. It decides whether the save-path dialog is shown and
     * whether the temp folder is cleared.
     */
    private boolean zipSaved = false;

    /**
     * Cached in onCreate so that the worker threads and the file-manager intent use the same
     * folder path.
     */
    private String siteTestDir;

    /**
     * Per-string columns filled by writeCsv: fill factor, and for newer blocks energy, status mark
     * and curve mark. They are recreated on each writeCsv call.
     */
    private List<String> valueList;

    private List<String> energyList;

    private List<String> statusMarkList;

    private List<String> curveMarkList;

    /**
     * Landscape screen adapter applied to the content layout in onCreate.
     */
    private ScreenAdapter config = ScreenAdapter.getLandscape();

    /**
     * Model looked up from the rated-power field. getModelName sets it, then getCapacityText
     * reuses it.
     */
    private ModelInfo inverterInfo;

    /**
     * Handler() binds to the looper of the thread that builds the dialog. Worker threads therefore
     * send message codes here instead of touching views themselves.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Code 200 comes only from the polling thread, once, and it starts the download phase.
            if (msg.what == 200) {
                LogUtils.logInfo("to load site file");
                // Closes any open back-key confirmation, because its message was written for the
                // waiting phase.
                if (messageDialog != null && messageDialog.isShowing()) {
                    messageDialog.dismiss();
                }
                loadingText.setText(context.getString(R.string.load_on_site_file));
                // The bar is reset to zero before the poller starts, so a previous run's value is
                // not shown.
                progressBar.setProgress(0);
                progressBar.setVisibility(View.VISIBLE);
                progressTask = new ProgressPollTask();
                TaskScheduler.scheduleRepeating(progressTask, 300L);
                // recordSite is started after the poller is scheduled, so progress is sampled from
                // the start of the download.
                recordSite();
            } else if (msg.what == 201) {
                try {
                    if (null != progressBar) {
                        progressBar.setProgress(progressValue);
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("handler Exception progressloading:" + e.getMessage());
                }
            } else if (msg.what == 203) {
                dismiss();
            }
        }
    };

    /**
     * Uses the loaddialog style. No work starts until onCreate runs.
     */
    public OnSiteRecordDialog(Context context) {
        super(context, R.style.loaddialog);
        this.context = context;
    }

    /**
     * Background loop for the waiting phase. Each pass first checks that the user is still on
     * SettingActivity, then reads one register. A failed read makes it write "1" to register
     * 49999, and a successful write resets the login state to 0. A successful reading other than
     * "1536", while the dialog is showing, ends the wait. The loop exits when siteReady becomes
     * true or the current activity changes.
     */
    private void startStatePolling() {
        new Thread() {
            public void run() {
                while (!siteReady) {
                    if (!isSettingActivity()) {
                        break;
                    }
                    // A new reader is created on every pass, so no reader state carries between
                    // readings.
                    RegisterReader2 readRegisterByAdd2 = new RegisterReader2();
                    if (InverterConfig.getCurrentActivity() != null) {
                        if (!siteReady) {
                            // Brackets the blocking read with the global loading flag.
                            InverterConfig.setLoading(true, 13);
                            RegisterData resultData = readRegisterByAdd2.readRegisterByAddress(
                                    InverterConfig.getCurrentActivity(), 32287, 1, 1, 1);
                            InverterConfig.setLoading(false, 14);
                            if (resultData == null || !resultData.isSuccess()) {
                                RegisterWriter rw = new RegisterWriter();
                                RegisterData result = rw.writeValue(InverterConfig.getCurrentActivity(),
                                        49999, 1, "1", 1, true, 1);
                                if ((null != result) && result.isSuccess()) {
                                    MyApplication.setLoginState(0);
                                }
                            } else if (!"1536".equals(resultData.getData()) && isShowing()) {
                                LogUtils.logInfo("on-site finish" + resultData.getData());
                                LogUtils.reportSuccess("on-site finish" + resultData.getData());
                                // Locks on the same monitor as the back-key confirmation. A stop
                                // request and a ready reading therefore cannot both act, and 200
                                // is posted at most once.
                                synchronized (OnSiteRecordDialog.this) {
                                    if (!siteReady) {
                                        siteReady = true;
                                        if (handler != null) {
                                            handler.sendEmptyMessage(200);
                                        }
                                    }
                                }
                            }
                            // Five-second pause between reads. An interrupt is only logged and the
                            // loop goes on.
                            try {
                                Thread.sleep(5000L);
                            } catch (InterruptedException e) {
                                LogUtils.logInfo("on-site read inverter state InterruptedException:" + e.getMessage());
                            }
                        } else {
                            siteReady = true;
                            requestDismiss();
                            break;
                        }
                    } else {
                        siteReady = true;
                        requestDismiss();
                        break;
                    }
                }
            }
        }.start();
    }

    /**
     * Scheduled every 300 ms. It samples FileTransfer.getProgress on its own thread and leaves the
     * view update to the handler. It does nothing once cancelled is true.
     */
    class ProgressPollTask extends ScheduledTask {
        @Override
        public void run() {
            if (!cancelled) {
                progressValue = FileTransfer.getProgress();
                if (handler != null) {
                    handler.sendEmptyMessage(201);
                }
            }
        }
    }

    /**
     * Returns true only when a current activity exists and is a SettingActivity. Leaving that
     * screen stops the polling loop.
     */
    private boolean isSettingActivity() {
        if (null != InverterConfig.getCurrentActivity()
                && InverterConfig.getCurrentActivity() instanceof SettingActivity) {
            return true;
        }

        LogUtils.logInfo("isSettingActivity = false");
        return false;
    }

    /**
     * Download-and-save thread. The result is used only if the dialog is still showing and the
     * user has not cancelled. Setting cancelled here also stops further progress messages.
     * requestDismiss runs at the end on every path.
     */
    private void recordSite() {
        new Thread() {
            public void run() {
                InverterConfig.setLoading(true, 11);
                byte[] contentArr = FileTransfer.downloadFile(InverterConfig.getCurrentActivity(),
                        "0x18", null);
                LogUtils.logInfo("0x18 contentArr ->" + HexConvertUtil.bytesToSpacedHexUpper(contentArr));
                // If the user cancelled during the download, the loading flag, toast and saving
                // are all skipped. The dialog is still closed below.
                if (!cancelled && isShowing()) {
                    InverterConfig.setLoading(false, 12);
                    cancelled = true;
                    if (contentArr != null) {
                        LogUtils.logInfo(contentArr.length + " -- " + ByteStream.bytesToString(contentArr));
                    }
                    // Saving goes ahead only with a non-null array and FileTransfer.getCancelled()
                    // returning true. Any other outcome shows the failure toast.
                    if ((contentArr == null) || !FileTransfer.getCancelled()) {
                        ToastUtil.showToast(context.getString(R.string.load_on_site_fail));
                    } else {
                        // 先将emap、csv存储到临时文件夹，再压缩
                        FileWriteUtil.writeBytes(contentArr, getSiteTempDir(), "sun_inspect_rec.emap");
                        // The CSV is added only when the activity's locale language, upper-cased,
                        // is "ZH" and the app's country code is "CN". Otherwise the zip holds just
                        // the emap file.
                        String locateLanguage = InverterConfig.getCurrentActivity().getResources().getConfiguration().locale
                                .getLanguage().toUpperCase(Locale.US);
                        if ("ZH".equals(locateLanguage) && MyApplication.getCountryCode().equals("CN")) {
                            writeCsv(contentArr, "sun_inspect_rec.csv");
                        }
                        String path = getSiteTempDir();
                        // 创建Zip包所存储的文件夹
                        File file = new File(getSiteTestDir());
                        // A plain file with the folder's name would block mkdirs, so it is deleted
                        // first.
                        if (file.exists() && !file.isDirectory()) {
                            boolean deleteResult = file.delete();
                            LogUtils.logInfo("delete same name file is " + deleteResult);
                        }

                        // A mkdirs failure is only logged, and the save continues.
                        if (!file.exists() && !file.mkdirs()) {
                            LogUtils.logInfo("on-site mkdir fail!");
                        }

                        // The 14-digit timestamp makes names unique per second. The name has the
                        // form test folder + device type in lower case + "_site_" + optional
                        // device name and "_" + timestamp + ".zip".
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                        String nameTitle = sdf.format(new Date(System.currentTimeMillis()));
                        StringBuffer zipNameBuild = new StringBuffer();
                        zipNameBuild.append(siteTestDir)
                                .append(MyApplication.getDeviceTypeName().toLowerCase(Locale.US))
                                .append("_site_");
                        if (!TextUtils.isEmpty(DeviceUtil.getSelectedDeviceName())) {
                            zipNameBuild.append(DeviceUtil.getSelectedDeviceName()).append("_");
                        }
                        StringBuffer zipName = zipNameBuild.append(nameTitle).append(".zip");
                        zipPath = zipName.toString();
                        LogUtils.logInfo("save zipPath:" + zipPath);
                        LogUtils.reportSuccess("save zipPath:" + zipPath);

                        // Compresses the whole temp folder. zipSaved reports the outcome.
                        zipSiteFile(path, zipPath);

                        LogUtils.scanMediaFile(siteTestDir);
                        // Asks the media scanner to index the new zip so that other apps can see
                        // it.
                        MediaScannerConnection.scanFile(MyApplication.getInstance().getApplicationContext(),
                                new String[]{
                                    zipPath
                                }, null, null);

                        LogUtils.logInfo("save site success!");
                        LogUtils.reportSuccess("save site success!");
                        // 删除temp文件夹内所有文件
                        if (zipSaved) {
                            FileUtils.clearDirectory(path);
                        }
                    }
                }
                requestDismiss();
            }
        }.start();
    }

    /**
     * The save-path dialog is shown only when compression succeeds.
     */
    private void zipSiteFile(String path, final String zipPath) {
        // Reset first, so a true value left from an earlier call cannot show the dialog after a
        // failure.
        zipSaved = false;
        try {
            ZipUtil zipFile = new ZipUtil(zipPath);
            zipFile.compressPath(path);
            zipSaved = true;
        } catch (Exception e) {
            LogUtils.logInfo("method name --> zipFile :" + e.getMessage());
            // On failure the toast is the only feedback. The finally block still runs, but its
            // runnable returns at once.
            ToastUtil.showToast(context.getString(R.string.load_on_site_fail));
        } finally {
            // 跳转文件夹
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!zipSaved) {
                        return;
                    }
                    LogUtils.logInfo("Inverter site Download Success ,Save Path:" + zipPath);
                    LogUtils.reportSuccess("Inverter site Download Success ,Save Path:" + zipPath);
                    // The message is the save-path label followed by the full zip path.
                    final String updateResultStr = context.getString(R.string.file_save_path) + zipPath;
                    // This local dialog shadows the messageDialog field, so the back-key state is
                    // not touched.
                    final TipDialog messageDialog = new TipDialog(context, updateResultStr, true, true,
                            context.getString(R.string.upgrade_yes), context.getString(R.string.enter_btn)) {
                        @Override
                        public void onPositiveClick() {
                            // Opens the file manager at the test folder. The following dismiss()
                            // closes this save-path dialog, not the recording dialog.
                            Intent intent = FileManagerActivity.createIntent(context, siteTestDir, true, true, -1);
                            context.startActivity(intent);
                            dismiss();
                        }
                    };
                    messageDialog.setCanceledOnTouchOutside(false);
                    messageDialog.setCancelable(false);
                    messageDialog.show();
                }
            });
        }
    }

    /**
     * Zip archives are stored here, under the StoragePathManager root.
     */
    private String getSiteTestDir() {
        return StoragePathManager.getInstance().getPath2() + "/Inverterapp/SiteTest/";
    }

    /**
     * Staging folder for the emap and CSV files. It is compressed as a whole and cleared after a
     * good zip.
     */
    private String getSiteTempDir() {
        return StoragePathManager.getInstance().getPath2() + "/Inverterapp/SiteTestTemp/";
    }

    public void writeCsv(byte[] contentArr, String fileName) {
        // CSV文件路径
        String lastPath = getSiteTempDir() + fileName;
        List<String[]> list_arr = new ArrayList<String[]>();
        // The lists are rebuilt here, so summary rows never carry over from an earlier record.
        valueList = new ArrayList<String>();
        energyList = new ArrayList<String>();
        statusMarkList = new ArrayList<String>();
        curveMarkList = new ArrayList<String>();
        ByteStream byteStream = new ByteStream();
        byteStream.appendArray(contentArr);
        // 版本信息
        addVersionInfo(list_arr, byteStream);
        // tag1信息
        addTag1Info(list_arr, byteStream);
        // tag2信息
        addTag2Info(list_arr, byteStream);
        // I/V 对应点信息
        addIndexRow(byteStream, list_arr);
        // 循环读取后续的I/V tag
        for (int i = 0; i < 40; i++) {
            // Tag标签
            String tag = readValue(byteStream, 2, 1, 1);
            // Tag内容大小
            String tagSize = readValue(byteStream, 2, 1, 1);
            LogUtils.logInfo("tag" + tag + ":" + tag + ",Size:" + tagSize);
            // The loop stops at the first header that fails hasNextTag, which includes the "0"
            // values readValue returns past the end of data.
            if (!hasNextTag(tag, tagSize)) {
                break;
            }
            // Cell 0 holds the row title and cells 1 to 64 hold the curve points. Each point is
            // read as type 3 and divided by 10.
            String[] strings = new String[65];
            strings[0] = getColumnTitle(i, 0);
            for (int j = 1; j < 65; j++) {
                strings[j] = readValue(byteStream, 2, 10, 3);
            }
            list_arr.add(strings);
            String iTag = readValue(byteStream, 2, 1, 1);
            String iTagSize = readValue(byteStream, 2, 1, 1);
            LogUtils.logInfo("tag" + iTag + ":" + iTag + ",Size:" + iTagSize);

            int iTagInt = 0;
            int ten_power = 10;
            try {
                iTagInt = Integer.parseInt(iTag);
                if (iTagInt >= 16) {
                    ten_power = 1000;
                }
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get tag I NumberFormatException:" + e.getMessage());
            }
            strings = new String[65];
            strings[0] = getColumnTitle(i, 1);
            for (int j = 1; j < 65; j++) {
                strings[j] = readValue(byteStream, 2, ten_power, 3);
            }
            list_arr.add(strings);
            // 填充系数
            String value = readValue(byteStream, 2, 100, 1);
            // An "NA" fill factor is written as "--" in the summary table.
            if ("NA".equals(value)) {
                value = "--";
            }
            valueList.add(value);
            if (iTagInt >= 16) {
                // 系统累计发电量
                energyList.add(readValue(byteStream, 4, 100, 2));
                // 工作状态标记
                statusMarkList.add(getStatusMark(readValue(byteStream, 2, 1, 1)));
                // 曲线标记
                curveMarkList.add(getCurveMark(readValue(byteStream, 2, 1, 1)));
            }
        }
        // 填充系数... 表头
        addHeaderRow(list_arr);
        // 每个组串的填充系数等数据
        addDataRows(list_arr);
        // The BOM bytes are placed before the CSV text. The whole string is then written with a
        // single call.
        byte[] BOM = new byte[] {
                (byte) 0xef, (byte) 0xbb, (byte) 0xbf
        };
        StringWriter sw = new StringWriter();
        sw.append(new String(BOM, Charset.defaultCharset()));
        CsvWriter writer = new CsvWriter(sw);
        writer.writeAll(list_arr);
        FileWriteUtil.writeString(lastPath, sw.toString());
    }

    /**
     * Writes one summary row per string, labelled with the string label plus its 1-based index.
     * The row has five columns when all three extra lists are non-empty, otherwise two. A
     * five-column row whose extras are missing for that index is skipped and logged.
     */
    private void addDataRows(List<String[]> list_arr) {
        for (int i = 0; i < valueList.size(); i++) {
            if(energyList.size() > 0 && statusMarkList.size() > 0 && curveMarkList.size() > 0)
            {
                String str = context.getString(R.string.csv_string) + (i + 1);
                try {
                    list_arr.add(new String[] {
                            str, valueList.get(i), energyList.get(i), statusMarkList.get(i), curveMarkList.get(i)
                    });
                } catch (IndexOutOfBoundsException e) {
                    LogUtils.logInfo("get v2 info IndexOutOfBoundsException");
                }
            }else{
                String str = context.getString(R.string.csv_string) + (i + 1);
                list_arr.add(new String[] {
                        str, valueList.get(i)
                });
            }
        }
    }

    private void addHeaderRow(List<String[]> list_arr) {
        // The header appears only when at least one string block was read. Its column choice uses
        // the same test as addDataRows, so header and data widths match.
        if (valueList.size() > 0) {
            if(energyList.size() > 0 && statusMarkList.size() > 0 && curveMarkList.size() > 0) {
                list_arr.add(new String[] {
                        " ", context.getString(R.string.csv_filling_factor), context.getString(R.string.csv_all_kwh),
                        context.getString(R.string.csv_status_mark), context.getString(R.string.csv_mark_of_curve)
                });
            }else{
                list_arr.add(new String[] {
                        " ", context.getString(R.string.csv_filling_factor)
                });
            }
        }
    }

    /**
     * Row of 64 point labels, each made of the "no" text, the number j and the "number" text. It
     * is written only if bytes remain after the tag blocks.
     */
    private void addIndexRow(ByteStream byteStream, List<String[]> list_arr) {
        if (byteStream.size() > 0) {
            String[] strings = new String[65];
            strings[0] = " ";
            String no = context.getString(R.string.csv_no);
            String number = context.getString(R.string.csv_number);
            for (int j = 1; j < 65; j++) {
                strings[j] = no + j + number;
            }
            list_arr.add(strings);
        }
    }

    /**
     * Maps "0" and "1" to curve labels and anything else to "NA". Because short reads return "0",
     * a truncated block shows the first label.
     */
    private String getCurveMark(String readValue) {
        if ("0".equals(readValue)) {
            return context.getString(R.string.csv_mark_curve1);
        } else if ("1".equals(readValue)) {
            return context.getString(R.string.csv_mark_curve2);
        } else {
            return "NA";
        }
    }

    /**
     * Maps "0", "1" and "2" to the three status labels and anything else to "NA".
     */
    private String getStatusMark(String readValue) {
        if ("0".equals(readValue)) {
            return context.getString(R.string.csv_status_mark1);
        } else if ("1".equals(readValue)) {
            return context.getString(R.string.csv_status_mark2);
        } else if ("2".equals(readValue)) {
            return context.getString(R.string.csv_status_mark3);
        } else {
            return "NA";
        }
    }

    /**
     * Accepts a block only when the tag is 3 or more and the size is exactly 128, 130 or 138. Tag
     * "3" with size "130" passes, while size "0" or any unparsable text ends the loop.
     */
    private boolean hasNextTag(String tag, String size) {
        try {
            int tagInt = Integer.parseInt(tag);
            int tagIntSize = Integer.parseInt(size);
            return tagInt >= 3
                    && (tagIntSize == 128 || tagIntSize == 130 || tagIntSize == 138);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("get hasNextTag NumberFormatException");
            return false;
        }
    }

    private void addTag2Info(List<String[]> list_arr, ByteStream byteStream) {
        String tag2 = readValue(byteStream, 2, 1, 1);
        String tag2Size = readValue(byteStream, 2, 1, 1);
        LogUtils.logInfo("tag2:" + tag2 + ",tag2Size:" + tag2Size);
        // If the size fails to parse it stays 0, and the optional current-error field is then not
        // read.
        int tag1SizeInt = 0;
        try {
            tag1SizeInt = Integer.parseInt(tag2Size);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("addTag1 get tag1Size NumberFormatException");
        }
        // 正给定容
        String value = readValue(byteStream, 2, 1, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_positive_cap), value
        });
        // 负给定容
        value = readValue(byteStream, 2, 1, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_negative_cap), value
        });
        // 容性状态
        value = readValue(byteStream, 2, 1, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_cap_status), value
        });
        // 总输出电量
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_total_output), value
        });
        // 风扇运行时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_fan_run_time), value
        });
        // 逆变运行的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_inverter_run_time), value
        });
        // 逆变故障的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_inverter_fault_time), value
        });
        // 逆变待机的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_inverter_standby_time), value
        });
        // 供电故障的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_fault_time), value
        });
        // 关机的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_shutdown_time), value
        });
        // 上电的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_up_time), value
        });
        // 发电量1
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation1), value
        });
        // 发电量2
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation2), value
        });
        // 发电量3
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation3), value
        });
        // 发电量4
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation4), value
        });
        // 发电量5
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation5), value
        });
        // 发电量6
        value = readValue(byteStream, 4, 100, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_power_generation6), value
        });
        // 限制运行的时间
        value = readValue(byteStream, 4, 10, 2);
        list_arr.add(new String[] {
                context.getString(R.string.csv_limited_run_time), value
        });
        // 逆变直流阻抗
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_dc_impedance), value
        });
        // 逆变输出交流阻抗
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_ac_impedance), value
        });
        // The current-error field is read only when the block size is exactly 72. Otherwise the
        // next bytes belong to the following block.
        if (tag1SizeInt == 72) {
            // 电流误差
            value = readValue(byteStream, 2, 100, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_current_error), value
            });
        }
    }

    private void addTag1Info(List<String[]> list_arr, ByteStream byteStream) {
        String tag1 = readValue(byteStream, 2, 1, 1);
        String tag1Size = readValue(byteStream, 2, 1, 1);
        LogUtils.logInfo("tag1:" + tag1 + ",tag1Size:" + tag1Size);
        // An unparsable size leaves 0, so neither optional group below is read.
        int tag1SizeInt = 0;
        try {
            tag1SizeInt = Integer.parseInt(tag1Size);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("addTag1 get tag1Size NumberFormatException");
        }
        // 最小绝缘阻抗
        String value = readValue(byteStream, 2, 1000, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_insulation_min), value
        });
        // 最小阻抗启动时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_min_start), formatTime(value)
        });
        // 容值最大
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_cap_max), value
        });
        // 容值最大启动时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_max_start), formatTime(value)
        });
        // 容值最小
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_cap_min), value
        });
        // 容值最小启动时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_min_start2), formatTime(value)
        });
        // 电压最大
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_v_max), value
        });
        // 电压最大时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_v_max_time), formatTime(value)
        });
        // 电压最小
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_v_min), value
        });
        // 电压最小时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_v_min_time), formatTime(value)
        });
        // 频率最大
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_fn_max), value
        });
        // 频率最大时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_fn_max_time), formatTime(value)
        });
        // 频率最小
        value = readValue(byteStream, 2, 100, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_fn_min), value
        });
        // 频率最小时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_fn_min_time), formatTime(value)
        });
        // Vx最大
        value = readValue(byteStream, 2, 10, 1);
        list_arr.add(new String[] {
                context.getString(R.string.csv_vx_max), value
        });
        // Vx最大时间
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_vx_max_time), formatTime(value)
        });
        // The size controls the optional fields. Above 48 adds the Xv, output-mode and grid-code
        // fields, and exactly 66 also adds the string count. A size of 66 reads both groups, 56
        // only the first, and 48 neither.
        if (tag1SizeInt > 48) {
            // Xv最大
            value = readValue(byteStream, 2, 100, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_xv_max), value
            });
            // Xv最大时间
            value = readValue(byteStream, 4, 1, 5);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_xv_max_time), formatTime(value)
            });
            // Xv最小
            value = readValue(byteStream, 2, 100, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_xv_min), value
            });
            // Xv最小时间
            value = readValue(byteStream, 4, 1, 5);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_xv_min_time), formatTime(value)
            });
            // 输出模式
            value = readValue(byteStream, 2, 1, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_output), getOutputModeName(value)
            });
            // C-Grid Code
            value = readValue(byteStream, 2, 1, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_c_grid_code), getGridCodeName(value)
            });
        }
        if (tag1SizeInt == 66) {
            // 组串数量
            value = readValue(byteStream, 2, 1, 1);
            list_arr.add(new String[] {
                    context.getString(R.string.csv_group_number), value
            });
        }
    }

    /**
     * Reads the fixed header: a 4-byte version string, two timestamps, two 20-byte text fields,
     * then type and rated-power codes. The codes become model and capacity rows.
     */
    private void addVersionInfo(List<String[]> list_arr, ByteStream byteStream) {
        // 版本号
        String value = readValue(byteStream, 4, 1, 11);
        list_arr.add(new String[] {
                context.getString(R.string.csv_version), value
        });
        // 记录时间1
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_time1), formatTime(value)
        });
        // 记录时间2
        value = readValue(byteStream, 4, 1, 5);
        list_arr.add(new String[] {
                context.getString(R.string.csv_time2), formatTime(value)
        });
        // ESN
        value = readValue(byteStream, 20, 1, 11);
        list_arr.add(new String[] {
                context.getString(R.string.csv_esn), value
        });
        // 设备名称
        value = readValue(byteStream, 20, 1, 11);
        list_arr.add(new String[] {
                context.getString(R.string.csv_name), value
        });
        // 设备型号
        String typeId = readValue(byteStream, 2, 1, 1);
        // 设备额定功率
        String outputPower = readValue(byteStream, 2, 1, 1);
        // getModelName must run before getCapacityText, because it sets inverterInfo, which
        // getCapacityText then reuses.
        list_arr.add(new String[] {
                context.getString(R.string.csv_ktl), getModelName(typeId, outputPower)
        });
        // 设备额定功率
        list_arr.add(new String[] {
                context.getString(R.string.csv_cap), getCapacityText(outputPower)
        });
    }

    /**
     * Queries AttrRangeService only when no model is cached yet, then appends "kW" to its rated
     * power.
     */
    private String getCapacityText(String outputPower) {
        if (inverterInfo == null) {
            AttrRangeService attrRangeService = new AttrRangeService(
                    InverterConfig.getCurrentActivity(),
                    context
            );
            inverterInfo = attrRangeService.getModel(outputPower);
        }
        return inverterInfo.getRatedPower() + "kW";
    }

    /**
     * Always looks the model up again from the power code and stores it in inverterInfo. Type "2"
     * returns the model name alone. Any other type gets a product prefix, so an unknown type "0"
     * gives "NA-" followed by the model.
     */
    private String getModelName(String typeId, String outputPower) {
        AttrRangeService attrRangeService = new AttrRangeService(InverterConfig.getCurrentActivity(), context);
        inverterInfo = attrRangeService.getModel(outputPower);
        if ("2".equals(typeId)) {
            return inverterInfo.getModel();
        }
        return getProductName(typeId) + "-" + inverterInfo.getModel();
    }

    /**
     * Turns the numeric type code into a fixed label. Unmatched codes give "NA".
     */
    private String getProductName(String typeId) {
        if ("2".equals(typeId)) {
            return "SUN2000";
        } else if ("3".equals(typeId)) {
            return "SUN8000";
        } else if ("4".equals(typeId)) {
            return "EMI";
        } else if ("5".equals(typeId)) {
            return "DCPDC";
        } else if ("6".equals(typeId)) {
            return "ACBusBox";
        } else if ("7".equals(typeId)) {
            return "RoomMonitor";
        } else if ("8".equals(typeId)) {
            return "PowerMeter";
        } else if ("9".equals(typeId)) {
            return "PLC";
        } else if ("9".equals(typeId)) {
            return "PID";
        } else {
            return "NA";
        }
    }

    private String getColumnTitle(int i, int version) {
        String no = context.getString(R.string.csv_string) + (i + 1);
        if (version == 0) {
            no += context.getString(R.string.csv_v);
        } else {
            no += context.getString(R.string.csv_i);
        }
        return no;
    }

    /**
     * The table is a "|"-separated list of "code:name" pairs. It is split on every call and
     * scanned in order until a code equals value. Value "0" returns the text after "0:", and an
     * unknown code is returned unchanged.
     */
    private String getGridCodeName(String value) {
        String gridString = "0:VDE-AR-N-4105|1:NB/T 32004|2:UTE C 15-712-1(A)|3:UTE C 15-712-1(B)|4:UTE C 15-712-1(C)|5:VDE 0126-1-1-BU|6:VDE 0126-1-1-GR(A)|7:VDE 0126-1-1-GR(B)|8:BDEW-MV|9:G59-England|10:G59-Scotland|11:G83-England|12:G83-Scotland|13:CEI0-21|14:EN50438-CZ|15:RD1699/661|16:RD1699/661-MV480|17:EN50438-NL|18:C10/11|19:AS4777|20:IEC61727|21:Custom standards(50HZ)|22:Custom standards(60HZ)|23:CEI0-16|24:CHINA-MV480|25:CHINA-MV|26:TAI-PEA|27:TAI-MEA|28:BDEW-MV480|29:Custom standards-MV480(50HZ)|30:Custom standards-MV480(60HZ)|31:G59-England-MV480|32:IEC61727-MV480|33:UTE C 15-712-1-MV480|34:TAI-PEA-MV480|35:TAI-MEA-MV480|36:EN50438-DK-MV480|37:Japan standards(50Hz)|38:Japan standards(60Hz)|39:EN50438-TR-MV480|40:EN50438-TR|41:C11/C10-MV480|42:Philippines|43:Philippines-MV480|44:AS4777-MV480|45:NRS-097-2-1|46:NRS-097-2-1-MV480|47:KOREA|48:IEEE 1547-MV480|49:IEC61727-60Hz|50:IEC61727-60Hz-MV480|51:CHINA_MV500|52:ANRE|53:ANRE-MV480|54:ELECTRIC RULE NO.21-MV480|55:HECO-MV480|56:PRC_024_Eastern-MV480|57:PRC_024_Western-MV480|58:PRC_024_Quebec-MV480|59:PRC_024_ERCOT-MV480|60:PO12.3-MV480|61:EN50438_IE-MV480|62:EN50438_IE|63:IEEE 1547a-MV480|64:Japan standards(MV420-50HZ)|65:Japan standards(MV420-60HZ)|66:Japan standards(MV440-50HZ)|67:Japan standards(MV440-60HZ)|68:IEC61727-50Hz-MV500|69:VDE-AR-N-4105-MV480|70:CEI0-16-MV480";
        String[] gridArr = gridString.split("\\|");
        for (int j = 0; j < gridArr.length; j++) {
            String[] gridSubArr = gridArr[j].split(":");
            if (gridSubArr[0].equals(value)) {
                return gridSubArr[1];
            }
        }
        return value;
    }

    /**
     * Maps "0" and "1" to output-mode labels and passes any other value through.
     */
    private String getOutputModeName(String value) {
        if ("0".equals(value)) {
            return context.getString(R.string.csv_output1);
        }

        if ("1".equals(value)) {
            return context.getString(R.string.csv_output2);
        }
        return value;
    }

    /**
     * Values that cannot be a valid time become "NA". If parsing fails, 0 is formatted instead.
     */
    private String formatTime(String time) {
        if (TextUtils.isEmpty(time) || "0".equals(time) || "NA".equals(time) || time.contains("-")) {
            return "NA";
        }
        long timeLong = 0;
        try {
            timeLong = Long.parseLong(time);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("String to long NumberFormatException:" + e.getMessage());
        }
        return AttrRangeService.formatDateTime(timeLong);
    }

    /**
     * @param byteBuf 数据
     * @param regisNum 读取所需的最少字节数
     * @param stretch 除数
     * @param valueType 数据类型 1、3按2字节读取 2、4按4字节读取 5时间 11字符串
     * @return String
     */
    private String readValue(ByteStream byteBuf, int regisNum, int stretch, int valueType) {
        final String defaultStrNa = "NA";
        final String defaultStrZero = "0";
        String returnData = defaultStrNa;

        // A stream shorter than regisNum returns "0" for numeric types below 5 and "NA" for time
        // and string types. For example, one byte left with type 1 gives "0". Nothing is consumed
        // in that case.
        if (byteBuf.size() < regisNum) {
            return valueType < 5 ? defaultStrZero : defaultStrNa;
        }

        switch (valueType) {
            case 1:
                // Two-byte value. A divisor above 1 divides as a double, so a raw 12345 with
                // divisor 100 gives "123.45". A divisor of 1 reprints it as a whole number.
                try {
                    returnData = DataCodec.formatValue(byteBuf, 0, 2);
                    returnData = stretch > 1 ? Double.parseDouble(returnData) / stretch + "" : Long.parseLong(
                            returnData) + "";
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e.getMessage());
                }
                break;
            case 2:
                try {
                    returnData = DataCodec.formatValue(byteBuf, 0, 4);
                    // Four-byte value. When scaled, the number is formatted by NumberFormatUtil
                    // rather than plain string concatenation.
                    returnData = stretch > 1 ? NumberFormatUtil.formatScaled(
                            Double.parseDouble(returnData),
                            stretch
                    ) : Long.parseLong(returnData) + "";
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e.getMessage());
                }
                break;
            case 3: {
                try {
                    returnData = DataCodec.formatValue(byteBuf, 1, 2);
                    // Float division here prints Float text, so 1234 divided by 10 gives "123.4".
                    returnData = stretch > 1 ? Float.parseFloat(returnData) / stretch + "" : Long.parseLong(
                            returnData) + "";
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e.getMessage());
                }
                break;
            }
            case 5: {
                try {
                    // Needs four bytes even if regisNum asked for fewer. Otherwise "NA" is kept.
                    // The value is returned unscaled.
                    if (byteBuf.size() >= 4) {
                        returnData = DataCodec.formatValue(byteBuf, 1, 4);
                    }
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e.getMessage());
                }
                break;
            }
            case 4: {
                try {
                    returnData = DataCodec.formatValue(byteBuf, 1, 4);
                    returnData = stretch > 1 ? Float.parseFloat(returnData) / stretch + "" : Long.parseLong(
                            returnData) + "";
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e.getMessage());
                }
                break;
            }
            case 11: {
                try {
                    // Reads exactly regisNum bytes as UTF-8, stops at the first zero byte and
                    // trims spaces.
                    returnData = HexConvertUtil.bytesToUtf8UntilNull(byteBuf.readBytes(regisNum)).trim();
                } catch (UnsupportedEncodingException e) {
                    LogUtils.logInfo("get version UnsupportedEncodingException:" + e.getMessage());
                } catch (NumberFormatException e1) {
                    LogUtils.logInfo("getByteBufToData NumberFormatException:" + e1.getMessage());
                }
                break;
            }
            // Unknown types return "NA" without reading.
            default:
                break;
        }
        return returnData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must exist before initViews and the layout lookup below.
        setContentView(R.layout.progress_loading_dialog);
        initViews(context);
        contentLayout = (LinearLayout) findViewById(R.id.mm_layout);
        contentLayout.setOnClickListener(this);
        // 横版自适应方法
        config.adjustView(contentLayout);
        // Flags are reset so that a shown-again dialog starts a fresh wait. The folder is cached
        // before polling begins, because the workers read siteTestDir.
        cancelled = false;
        siteReady = false;
        siteTestDir = getSiteTestDir();
        startStatePolling();
    }

    /**
     * The progress bar stays hidden until message 200. The loading animation uses "loadingoem"
     * when loadGlobalParameter is true and "loading" otherwise.
     */
    private void initViews(Context context) {
        loadingView = (ImageView) findViewById(R.id.loading_view);
        loadingText = (TextView) findViewById(R.id.loading_text);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(View.GONE);
        loadingText.setText(context.getResources().getString(R.string.on_site_hint));
        if (MyApplication.loadGlobalParameter()) {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView, DrawableLoader.loadAnimationByName(
                    context,
                    "loadingoem"
            ));
        } else {
            loadingView.setVisibility(View.VISIBLE);
            AnimationHelper.playAnimationBackground(loadingView, DrawableLoader.loadAnimationByName(
                    context,
                    "loading"
            ));
        }
    }

    /**
     * Returns true for every key, so no key closes the dialog directly. Back opens a confirmation
     * whose text depends on the phase.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (siteReady) {
                showStopConfirm(context.getString(R.string.cancle_on_site_loading));
            } else {
                showStopConfirm(context.getString(R.string.stop_on_site_hint));
            }
        }
        return true;
    }

    /**
     * Only one confirmation is shown at a time. The dialog cannot be cancelled by touch or back,
     * so the user must pick a button.
     */
    private void showStopConfirm(String message) {
        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }
        messageDialog = new TipDialog(context, message, true, true) {
            @Override
            public void onPositiveClick() {
                // Same lock as the polling loop, so the choice here and a ready reading do not
                // interleave.
                synchronized (OnSiteRecordDialog.this) {
                    // During the download, cancelling makes recordSite discard its result and
                    // stops progress updates, and the dialog closes now.
                    if (siteReady) {
                        cancelled = true;
                        InverterConfig.setLoading(false, 15);
                        messageDialog.dismiss();
                        requestDismiss();
                    } else {
                        // Still waiting: marking siteReady stops the polling loop and blocks
                        // message 200, then the stop command runs and closes the dialog when it
                        // finishes.
                        siteReady = true;
                        sendStopCommand();
                        messageDialog.dismiss();
                    }
                }
            }
        };
        messageDialog.setCanceledOnTouchOutside(false);
        messageDialog.setCancelable(false);
        messageDialog.show();
    }

    /**
     * Writes "1" to register 42730 on a worker thread. The result is only logged, and the dialog
     * closes whether or not the write succeeded.
     */
    private void sendStopCommand() {
        new Thread() {
            public void run() {
                RegisterWriter getRegisterWriter = new RegisterWriter();
                InverterConfig.setLoading(true, 16);
                RegisterData resultData = getRegisterWriter.writeValue(InverterConfig.getCurrentActivity(),
                        42730, 1, "1", 1, false, 0);
                LogUtils.logInfo("on-site sendStopCmd" + resultData);
                LogUtils.reportSuccess("on-site sendStopCmd" + resultData);
                requestDismiss();
            }
        }.start();
    }

    /**
     * Safe to call from any thread, because it only posts code 203 to the handler.
     */
    private void requestDismiss() {
        if (handler != null) {
            handler.sendEmptyMessage(203);
        }
    }

    /**
     * Clicks on the content layout are received and ignored.
     */
    @Override
    public void onClick(View view) {
    }
}
