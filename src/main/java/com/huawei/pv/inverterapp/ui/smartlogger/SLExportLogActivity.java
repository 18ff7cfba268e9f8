/*
 * Runs a log export from the devices behind a data logger, gated on the logger's USB and
 * upgrade-status registers, as one screen driven by a Handler state machine. Worker threads do
 * every register read and download command, then post codes to messageHandler, which runs the UI
 * steps on the main thread. At startup the screen reads the status once and either resumes
 * progress polling for an export found running or goes idle. Starting an export checks the USB
 * state, opens a device picker for a result, sends the download, optional file-batch and start
 * commands, then re-polls progress every 8 s until every record is final. The flags idle,
 * loadPending and allProsReady gate these steps, and the static pendingItems list is shared with
 * other screens through its accessors.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.LogLoadingProgress;
import com.huawei.pv.inverterapp.ui.base.LogManageType;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceLogAdapter;
import com.huawei.pv.inverterapp.update.LogDownloader;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Log download or export window
 */
public class SLExportLogActivity extends BaseActivity
{
    private TextView noDataText = null;

    private TextView lineView = null;

    private LinearLayout topLayout = null;

    private ImageView backButton = null;

    private ImageView skipImage = null;

    private TextView titleView = null;

    private TextView exportCountView = null;

    private TextView completeView = null;

    private TextView failView = null;

    private ListView listView = null;

    /**
     * Raw text of the "USBDriver" register, filled by readDeviceInfo; checkDeviceInfo opens the
     * device picker when it is "1". A failed read leaves the previous value in place.
     */
    private String usbDriverValue = "";

    /**
     * Raw "updateStatus" register text. Paired with actionValue, "3"/"2" makes onCheckDone resume
     * polling and lets checkDeviceInfo go on; "0" with any action also lets it go on, and any
     * other value is reported as busy.
     */
    private String updateStatusValue = "";

    private String actionValue = "";

    /**
     * Attempt counter shared with the checkDeviceInfo thread; reset to zero before each run and
     * forced to RETRIES_TIMES when the loop must end early.
     */
    private int retryCount = 0;

    private TipDialog usbPromptDialog = null;

    private LoadingDialog2 deviceBusyDialog = null;

    /**
     * Set by the progress thread, cleared in onProsLoaded or onGetProFail. exitActivity polls it
     * every 500 ms.
     */
    private boolean isExporting = false;

    /**
     * Devices keyed by integer index, refilled by loadDeviceListAsync; dealDeviceList only looks
     * up keys 0 through size-1.
     */
    private Map<Integer, DeviceInfo> deviceMap = null;

    /**
     * Created lazily and reused by the fill* methods; loadDeviceListAsync uses its own local
     * reader for the count read.
     */
    private RegisterReader2 registerClient = null;

    /**
     * Rows shown in the list. It starts as the list from InverterConfig, is cleared and refilled
     * in place by dealDeviceList, is replaced when the picker returns, and loses rows in
     * updateProgress that have no progress record.
     */
    private List<DeviceInfo> deviceList = null;

    private DeviceLogAdapter deviceAdapter = null;

    /**
     * Value read from the register at 65521 when the list loads; prepareDeviceMap compares it with
     * storedSerial to decide whether the cached map can be reused.
     */
    private String deviceListNum = null;

    /**
     * Value and map cached app-wide by the last fresh load, read just before prepareDeviceMap
     * runs.
     */
    private String storedSerial = null;

    private Map<Integer, DeviceInfo> storeMap = null;

    /**
     * True once every progress record has a final status; it stops the 8 s re-poll and makes
     * updateProgress show every matched row as complete.
     */
    private boolean allProsReady = false;

    /**
     * While true, startExportThread refuses to poll as long as this screen is current.
     * START_EXPORT_CODE clears it and resetButtons sets it again on stop or completion, so a retry
     * that is already queued does nothing.
     */
    private boolean loadPending = true;

    /**
     * Decides whether the skip button starts a USB check or offers to stop, and whether back
     * closes the screen at once.
     */
    private boolean idle = true;

    /**
     * Progress records from the latest successful poll, replaced by a new list each time; null
     * until the first poll.
     */
    private List<LogLoadingProgress> proList = null;

    /**
     * Shared by the exit confirmation and the stop confirmation; each one dismisses whatever
     * dialog is open before showing itself.
     */
    private TipDialog exitDialog = null;

    private LoadingDialog2 completeDialog = null;

    /**
     * Channel number passed to every query, download, start and stop command.
     */
    private int exportChannel = 1;

    /**
     * Number of rows returned from the picker; resetDeviceStates sets it back to zero.
     */
    private int deviceCount = 0;

    private int successCount = 0;

    private int failCount = 0;

    /**
     * Records still loading after the last poll; this is the number shown in exportCountView.
     */
    private int pendingCount = 0;

    /**
     * Text written into the three counters when an export is set up.
     */
    private String defaultValue = "0";

    /**
     * Log items prepared by another screen for the SAVED_LOGS mode. It is static, so it outlives
     * this activity and is shared by every instance. openDeviceList clears it, so any items
     * present when the picker returns were set while the picker was open.
     */
    private static List<LogManageType> pendingItems = null;

    /**
     * Created with no Looper argument during activity construction, so it runs on the main thread
     * and every case below may touch views. Worker threads only post codes, and they stop posting
     * once onDestroy sets this field to null.
     */
    private Handler messageHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                case CHECK_USB_CODE:
                    showUsbPrompt();
                    break;

                case FIND_USB_CODE:
                    openDeviceList();
                    break;

                case DEAL_DEVICE_LIST_CODE:
                    dealDeviceList();
                    break;

                case BUSY_CODE:
                    showDeviceBusy();
                    break;

                case GET_LIST_FAIL_CODE:
                    ToastUtil.showToast(getString(R.string.get_log_list_fail));
                    break;

                // Posted after startExportLogs sends its start command and after dealDeviceList
                // rebuilds the rows on resume. Clearing loadPending here is what lets
                // startExportThread poll. Checked rows get progress 0, and the counter shows how
                // many rows were marked.
                case START_EXPORT_CODE:
                    setIdle(false);
                    allProsReady = false;
                    loadPending = false;
                    int count = markCheckedDevices(COPY_LOG_ZERO);
                    exportCountView.setText("" + count);
                    completeView.setText(defaultValue);
                    failView.setText(defaultValue);
                    startExportThread();
                    break;

                case IS_EXPORTING_CODE:
                    onProsLoaded();
                    break;

                // Delayed 8 s retry posted by onProsLoaded or onGetProFail. It is removed by
                // onStopped, by the idle branch of onProsLoaded and by onDestroy.
                case IS_EXPORTING_RETRY_CODE:
                    retryLoad();
                    break;

                case EXIT_APP:
                    exitActivity();
                    break;

                case STOP_SUCCESS_CODE:
                    onStopped();
                    break;

                case CHECK_DEVICE_INFO_END:
                    onCheckDone();
                    break;

                // Posted when the start command fails; it returns the screen to idle and leaves
                // view visibility as it is.
                case SET_ALL_VIEW_VISIBLE:
                    setIdle(true);
                    ProgressUtil.hideProgress();
                    break;


                default:
                    break;
            }
        }
    };

    /**
     * Message codes for messageHandler, each with a distinct value; the switch above maps every
     * code to one step.
     */
    private static final int DEAL_DEVICE_LIST_CODE = 2;

    /**
     * Zero used in several roles: the starting progress for checked rows, the start sign for
     * buildLoadOrStopCommand, the last argument to downloadLog when sending commands, and the
     * lower bound for the picked-device count.
     */
    private static final int COPY_LOG_ZERO = 0;

    private static final int START_EXPORT_CODE = 6;

    private static final int STOP_SUCCESS_CODE = 10;

    private static final int BUSY_CODE = 3;

    private static final int GET_LIST_FAIL_CODE = 4;

    private static final int IS_EXPORTING_RETRY_CODE = 8;

    private static final int CHECK_DEVICE_INFO_END = 11;

    private static final int IS_EXPORTING_CODE = 7;

    private static final int EXIT_APP = 9;

    private static final int SET_ALL_VIEW_VISIBLE = 12;

    private static final int CHECK_USB_CODE = 0;

    private static final int FIND_USB_CODE = 1;

    // Status values reported by the logger for each device's loading progress
    private static final int LOADING_SUCCESS = 0;

    private static final int LOADING = 1;

    private static final int LOADING_FAIL = 2;

    // Export states shown on each device in the list
    private static final int EXPORT_SUCCESS = 1;

    private static final int EXPORTING = 0;

    private static final int EXPORT_FAIL = -1;

    /**
     * Progress given to a row whose record reports success, and to every matched row once
     * allProsReady is set.
     */
    private static final int PROGRESS_FULL = 100;

    /**
     * Progress given to rows that are not part of the current export; it is also set on checked
     * rows while an export is being set up.
     */
    private static final int PROGRESS_NOT = -1;

    /**
     * Export modes for buildDownloadCommand; SAVED_LOGS also sends the checked pendingItems in
     * batches.
     */
    private static final int SAVE_LOG = 0;

    private static final int SAVED_LOGS = 1;

    /**
     * checkDeviceInfo makes at most this many status reads, THREAD_SLEEP ms apart.
     */
    private static final int RETRIES_TIMES = 5;

    private static final long THREAD_SLEEP = 2000L;

    /**
     * Maximum number of pending items sent in one buildDownFileCommand.
     */
    private static final int BATCH_FILES = 10;

    /**
     * Passed to buildLoadOrStopCommand in place of COPY_LOG_ZERO to ask for a stop instead of a
     * start.
     */
    private static final int STOP_SIGN = 1;

    /**
     * Select which capacity table fillDeviceName uses.
     */
    private static final int TYPE_SUN2000 = 0;

    private static final int TYPE_SUN8000 = 1;

    private boolean isIdle()
    {
        return idle;
    }

    private void setIdle(boolean idle)
    {
        this.idle = idle;
    }

    /**
     * Get the prepared list of items
     *
     * @return List<LogManageType>
     */
    public static List<LogManageType> getPendingItems()
    {
        // Created lazily, so callers of this getter never receive null.
        if (pendingItems == null)
        {
            pendingItems = new ArrayList<LogManageType>();
        }
        return pendingItems;
    }

    /**
     * Set the preparation item
     *
     * @param itemList List<LogManageType>
     */
    public static void setPendingItems(List<LogManageType> itemList)
    {
        // Copies the elements into the existing list instead of keeping itemList. Later changes to
        // itemList are not seen here, and references to this list held elsewhere stay valid.
        if (getPendingItems() != null)
        {
            getPendingItems().clear();
            getPendingItems().addAll(itemList);
        }
        else
        {
            setPendingItems(new ArrayList<LogManageType>());
            getPendingItems().addAll(itemList);
        }
    }

    /**
     * Processing stop success message
     */
    private void onStopped()
    {
        // Dropping the queued retry keeps a poll from restarting after the stop. resetButtons then
        // sets loadPending, and the rows are hidden behind the no-data text.
        if (messageHandler != null)
        {
            messageHandler.removeMessages(IS_EXPORTING_RETRY_CODE);
        }
        resetButtons();
        setViewsVisible(false);
    }

    private void openDeviceList()
    {
        ProgressUtil.hideProgress();
        if (null != usbPromptDialog && usbPromptDialog.isShowing())
        {
            usbPromptDialog.dismiss();
        }
        LogUtils.logInfo("find usb to deal");

        // Request code 100 is matched in onActivityResult, which only acts when the result code is
        // 200.
        Intent intent = new Intent(SLExportLogActivity.this, ExportDeviceListActivity.class);
        startActivityForResult(intent, 100);
        // Clear the preparation list
        if (null != pendingItems)
        {
            pendingItems.clear();
        }
    }

    /**
     * Export flow
     */
    private void retryLoad()
    {
        // A retry queued before a stop or completion finds idle or loadPending set and does
        // nothing, so the poll chain ends there.
        if (!idle && !loadPending)
        {
            startExportThread();
        }
    }

    /**
     * Processing end message
     */
    private void exitActivity()
    {
        // Re-posts itself every 500 ms while a poll request is in flight, so the screen only
        // finishes after the poll path has cleared isExporting.
        if (isExporting && messageHandler != null)
        {
            messageHandler.sendEmptyMessageDelayed(EXIT_APP, 500);
        }
        else
        {
            ProgressUtil.hideProgress();
            MyApplication.setLogDownloading(false);
            finish();
        }
    }

    /**
     * After loading the progress
     */
    private void onProsLoaded()
    {
        // A poll result that arrives after a stop or completion is dropped, and any queued retry
        // is removed.
        if (isIdle())
        {
            if (null != messageHandler)
            {
                messageHandler.removeMessages(IS_EXPORTING_RETRY_CODE);
            }
            LogUtils.logInfo("get pro finish");
            return;
        }
        updateProgress();
        // Determine whether the progress loading is complete
        if (!allProsReady)
        {
            // Runs before isExporting is cleared. If every record is final it also calls
            // resetButtons, so the else branch below shows the summary.
            checkAllProsReady();
        }
        isExporting = false;
        // Query the progress again after a delay until all records are loaded
        if (!allProsReady)
        {
            // Re-polling only happens while this screen is the current activity; otherwise no
            // retry is queued.
            if (null != messageHandler && isCurrentActivity())
            {
                messageHandler.sendEmptyMessageDelayed(IS_EXPORTING_RETRY_CODE, 8000);
            }
        }
        else
        {
            // Processing export is complete
            onExportComplete();
        }
        // The list was hidden in onActivityResult; the first poll result shows it again.
        if (listView.getVisibility() != View.VISIBLE)
        {
            listView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After all the logs load the data
     */
    private void onExportComplete()
    {
        // Clear the device check states
        resetDeviceStates();
        // Back in idle, a late poll result is dropped and the skip button starts a new check. The
        // rows were unchecked just before, so the next export starts with no selection.
        setIdle(true);
        if (null != exitDialog && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        if (isCurrentActivity())
        {
            // The summary text has "#" replaced by the success count and "%" by the fail count;
            // for example, 3 successes and 1 failure put "3" and "1" in those places.
            String completeStr = getString(R.string.export_complete_hint).replace("#", "" + successCount).replace("%",
                    "" + failCount);
            completeDialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), completeStr, false)
            {
                @Override
                public void onConfirm()
                {
                    dismiss();
                }
            };
            completeDialog.setCanceledOnTouchOutside(false);
            completeDialog.setCancelable(false);
            completeDialog.show();
        }
    }

    /**
     * Device busy processing
     */
    private void showDeviceBusy()
    {
        // Hides the progress and the USB prompt, replaces any earlier busy dialog, and shows one
        // that the back key cannot cancel.
        ProgressUtil.hideProgress();
        if (null != usbPromptDialog && usbPromptDialog.isShowing())
        {
            usbPromptDialog.dismiss();
        }
        if (null != deviceBusyDialog && deviceBusyDialog.isShowing())
        {
            deviceBusyDialog.dismiss();
        }
        LogUtils.logInfo("device  busy");

        deviceBusyDialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), getString(R.string.get_form_error_hint), false)
        {
            @Override
            public void onConfirm()
            {
                dismiss();
            }
        };
        deviceBusyDialog.setCancelable(false);
        deviceBusyDialog.show();
    }

    private void showUsbPrompt()
    {
        ProgressUtil.hideProgress();
        if (usbPromptDialog != null && usbPromptDialog.isShowing())
        {
            usbPromptDialog.dismiss();
        }
        // The positive button restarts checkDeviceInfo with a fresh retry count; the negative
        // button only closes the dialog and leaves the screen idle.
        usbPromptDialog = new TipDialog(InverterConfig.getCurrentActivity(), getString(R.string.check_usb_hint), true, true,
                getString(R.string.cancel_btn), getString(R.string.usb_insert))
        {
            @Override
            public void onPositiveClick()
            {
                dismiss();
                checkDeviceInfo();
            }

            @Override
            public void onNegativeClick()
            {
                dismiss();
            }
        };
        usbPromptDialog.setCanceledOnTouchOutside(false);
        usbPromptDialog.setCancelable(false);
        usbPromptDialog.show();
    }

    /**
     * Reset button
     */
    private void resetButtons()
    {
        // Restores the start icon and idle state, sets loadPending so polling stops, and clears
        // the app-wide downloading flag.
        skipImage.setBackgroundResource(R.drawable.icon_add);
        setIdle(true);
        loadPending = true;
        MyApplication.setLogDownloading(false);
    }

    /**
     * Check device information
     */
    private void onCheckDone()
    {
        // Runs after the single startup read. The pair "3"/"2" resumes an export found running:
        // the device list is reloaded and polling restarts through DEAL_DEVICE_LIST_CODE and
        // START_EXPORT_CODE. Any other pair, including values still empty after a failed read,
        // puts the screen in idle with the no-data text.
        if ("3".equals(updateStatusValue) && "2".equals(actionValue) && null != messageHandler)
        {
            onDeviceListRequested();
            setIdle(false);
        }
        else
        {
            ProgressUtil.hideProgress();
            if (null != usbPromptDialog && usbPromptDialog.isShowing())
            {
                usbPromptDialog.dismiss();
            }
            skipImage.setBackgroundResource(R.drawable.icon_add);
            setIdle(true);
            setViewsVisible(false);
        }
    }

    private boolean firstDeviceIsLocal()
    {
        // True when the first row has logical address "0", the address that loadDeviceListAsync
        // fills with local logger details; confirmStopExport refuses to stop in that case.
        if(null != deviceList && deviceList.size() >= 1 && "0".equals(deviceList.get(0).getLogicAddress()))
        {
            return true;
        }
        return false;
    }

    /**
     * Clear the device check states
     */
    private void resetDeviceStates()
    {
        deviceCount = 0;
        for (int i = 0; i < deviceList.size(); i++)
        {
            DeviceInfo deviceInfo = deviceList.get(i);
            deviceInfo.setChecked(false);
        }
        refreshAdapter();
    }

    private void checkAllProsReady()
    {
        // Counts records whose status is success or fail; LOADING or any other value keeps the
        // export open. For example, statuses 0, 2, 1 give 2 of 3 ready and nothing changes, while
        // an empty proList gives 0 of 0 and counts as ready.
        int ready = 0;
        // Progress success and failure
        for (int i = 0; i < proList.size(); i++)
        {
            // Progress information
            LogLoadingProgress pro = proList.get(i);
            int status = pro.getStatus();
            if (status == LOADING_SUCCESS || status == LOADING_FAIL)
            {
                ready++;
            }
        }

        // Copied, uncopied
        if (ready == proList.size())
        {
            allProsReady = true;
            resetButtons();
        }
    }

    private void updateProgress()
    {
        // Remove the devices that have no loading progress
        for (int index = 0; index < deviceList.size(); index++)
        {
            // Drops every row whose logical address text matches no record's address. Addresses
            // compare as text, so a row with "5" matches record address 5.
            DeviceInfo info = deviceList.get(index);
            boolean isInList = false;
            for (int j = 0; j < proList.size(); j++)
            {
                LogLoadingProgress pro = proList.get(j);
                if (info.getLogicAddress().equals("" + pro.getLogicalAddr()))
                {
                    isInList = true;
                    break;
                }
            }
            if (!isInList)
            {
                // index is stepped back after the removal so that the row which shifted into this
                // slot is also checked.
                deviceList.remove(index);
                index--;
            }
        }

        // The counts are rebuilt from scratch on each poll. For example, statuses 0, 1, 2, 0 give
        // success 2, pending 1 and fail 1. Each matched row is checked and its state taken from
        // its record, unless allProsReady is already true, in which case it shows full success.
        successCount = 0;
        failCount = 0;
        pendingCount = 0;
        LogUtils.logInfo("dealPro  deviceList.size():" + deviceList.size() + ",mPros.size():" + proList.size());
        for (int i = 0; i < proList.size(); i++)
        {
            LogLoadingProgress pro = proList.get(i);
            if (pro.getStatus() == LOADING_SUCCESS)
            {
                successCount++;
            }
            else if (LOADING == pro.getStatus())
            {
                pendingCount++;
            }
            else if (LOADING_FAIL == pro.getStatus())
            {
                failCount++;
            }

            for (int j = 0; j < deviceList.size(); j++)
            {
                DeviceInfo dev = deviceList.get(j);
                if (dev.getLogicAddress().equals("" + pro.getLogicalAddr()))
                {
                    if (!dev.isChecked())
                    {
                        deviceList.get(j).setChecked(true);
                    }
                    // Will be unified in 100 value
                    if (allProsReady)
                    {
                        deviceList.get(j).setExportProgress(PROGRESS_FULL);
                        deviceList.get(j).setExportState(EXPORT_SUCCESS);
                    }
                    else
                    {
                        if (pro.getStatus() == LOADING_SUCCESS)
                        {
                            deviceList.get(j).setExportState(EXPORT_SUCCESS);
                            deviceList.get(j).setExportProgress(PROGRESS_FULL);
                        }
                        else if (LOADING_FAIL == pro.getStatus())
                        {
                            deviceList.get(j).setExportProgress(pro.getSchedule());
                            deviceList.get(j).setExportState(EXPORT_FAIL);
                        }
                        else
                        {
                            deviceList.get(j).setExportProgress(pro.getSchedule());
                            deviceList.get(j).setExportState(EXPORTING);
                        }
                    }
                }
            }
        }
        // Unlike START_EXPORT_CODE, where this counter showed the number of checked rows, it now
        // shows the records still loading.
        exportCountView.setText("" + pendingCount);
        completeView.setText("" + successCount);
        failView.setText("" + failCount);

        // Shows the cancel image while progress is on screen; onClick itself decides between start
        // and stop by idle, not by this image.
        skipImage.setBackgroundResource(R.drawable.icon_cancel_white);
        setViewsVisible(true);
        refreshAdapter();
        ProgressUtil.hideProgress();
    }

    /**
     * Update the prepared device
     *
     * @param progress int
     * @return int
     */
    private int markCheckedDevices(int progress)
    {
        // Checked rows get the given progress and all other rows get PROGRESS_NOT, and every row
        // is set to EXPORTING. Returns the number of checked rows, for example 2 when 2 of 5 rows
        // are checked.
        int count = 0;
        for (int i = 0; i < deviceList.size(); i++)
        {
            DeviceInfo device = deviceList.get(i);
            if (device.isChecked())
            {
                deviceList.get(i).setExportProgress(progress);
                deviceList.get(i).setExportState(EXPORTING);
                count++;
            }
            else
            {
                deviceList.get(i).setExportProgress(PROGRESS_NOT);
                deviceList.get(i).setExportState(EXPORTING);
            }
        }
        refreshAdapter();
        return count;
    }

    /**
     * Query record progress
     */
    private void startExportThread()
    {
        // Refuses to poll after resetButtons has set loadPending while this screen is current. The
        // same test runs again after the blocking query, so a stop made during the request
        // discards its result.
        if (loadPending && isCurrentActivity())
        {
            return;
        }
        InverterConfig.setLoading(true, 25);
        MyApplication.setLogDownloading(true);
        new Thread() {
            @Override
            public void run()
            {
                // Set inside the thread, so exitActivity waits for this request to finish.
                isExporting = true;
                LogDownloader logDownloader = new LogDownloader();
                // Query command
                RegisterData reg = logDownloader.downloadLog(logDownloader.buildSpeedQuery(exportChannel).copyData(), 1);

                if (loadPending && isCurrentActivity())
                {
                    return;
                }

                // A null payload and a failed read both go to onGetProFail, which schedules
                // another try. A parsed response posts IS_EXPORTING_CODE so the rows are updated
                // on the main thread.
                if (reg.isSuccess())
                {
                    byte[] respData = reg.getByteData();
                    if (null == respData)
                    {
                        onGetProFail();
                    }
                    else
                    {
                        // Parse progress
                        parseProData(respData);
                        // Progress processing
                        sendMsg(IS_EXPORTING_CODE);
                    }
                }
                else
                {
                    onGetProFail();
                    LogUtils.logInfo("getLoadingPro fail :" + reg.getErrMsg());
                }
                InverterConfig.setLoading(false, 26);
            }
        }.start();
    }

    private void onGetProFail()
    {
        LogUtils.logInfo("getLoadingPro fail :" + getString(R.string.get_pro_fail));
        // Runs on the poll thread. It clears isExporting so a pending exit can go ahead, and
        // queues the next try in 8 s unless all records were already final.
        isExporting = false;
        if (!allProsReady)
        {
            if (null != messageHandler && isCurrentActivity())
            {
                messageHandler.sendEmptyMessageDelayed(IS_EXPORTING_RETRY_CODE, 8000);
            }
        }
    }

    private void parseProData(byte[] respData)
    {
        // The first six bytes of the response are skipped, leaving packed three-byte records. For
        // example, the remaining bytes 5, 1, 40 give address 5, status LOADING and schedule 40.
        // The address is masked to 0–255, while status and schedule keep the signed byte value.
        byte[] data = Arrays.copyOfRange(respData, 6, respData.length);

        // Each progress record takes three bytes: address, status, progress
        int index = 0;
        proList = new ArrayList<LogLoadingProgress>();
        for (int i = 0; index < data.length; i++)
        {
            // Progress information
            LogLoadingProgress pro = new LogLoadingProgress();

            pro.setLogicalAddr(data[3 * i + 0] & 0xff);

            pro.setStatus(data[3 * i + 1]);

            pro.setSchedule(data[3 * i + 2]);
            proList.add(pro);
            index = index + 3;
        }
    }

    private void sendMsg(int msgId)
    {
        // Stops posting once onDestroy has cleared the handler.
        if (null != messageHandler)
        {
            messageHandler.sendEmptyMessage(msgId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slexport_log);
        // The views must exist before initData, which attaches the adapter to listView.
        initViews();
        initData();
    }

    private void initData()
    {
        registerClient = new RegisterReader2();
        // The adapter starts on the InverterConfig list; the status read started next reports back
        // as CHECK_DEVICE_INFO_END.
        deviceList = InverterConfig.getDeviceList();
        deviceMap = new HashMap<Integer, DeviceInfo>();
        deviceAdapter = new DeviceLogAdapter(SLExportLogActivity.this, deviceList);
        listView.setAdapter(deviceAdapter);

        // Load the equipment list
        loadDeviceAsync();
    }

    private void loadDeviceAsync()
    {
        // The progress shown here is hidden by onCheckDone or later by updateProgress.
        ProgressUtil.showProgress(getString(R.string.loading_data), false);
        new Thread() {
            @Override
            public void run()
            {
                // Wait for the refresh threads of other pages to finish
                waitForDeviceThreads();
                // the check reads the status of the logger
                InverterConfig.setLoading(true, 6);
                // A single read, unlike the retry loop in checkDeviceInfo; onCheckDone judges the
                // result.
                readDeviceInfo();

                if (null != messageHandler)
                {
                    messageHandler.sendEmptyMessage(CHECK_DEVICE_INFO_END);
                }
            }
        }.start();
    }

    /**
     * Check the device information and judge the device loading progress
     */
    private void checkDeviceInfo()
    {
        LogUtils.logInfo("checkDeviceInfo..");
        ProgressUtil.showProgress(getString(R.string.check_usb), false);

        // The loop is driven by the shared field, so it can end early by forcing the counter to
        // RETRIES_TIMES.
        retryCount = 0;
        new Thread() {
            @Override
            public void run()
            {
                boolean isFind = false;
                waitForDeviceThreads();
                while (retryCount < RETRIES_TIMES)
                {
                    InverterConfig.setLoading(true, 7);
                    // Read data
                    readDeviceInfo();

                    // Busy unless the status is "0" or the pair is "3"/"2". When not busy, a USB
                    // value of "1" opens the picker and anything else retries. For example, status
                    // "0" with USB "0" every time runs five reads with four 2 s sleeps, then
                    // CHECK_USB_CODE shows the prompt.
                    if (!"0".equals(updateStatusValue)
                            && (!"3".equals(updateStatusValue) || !"2".equals(actionValue)))
                    {
                        retryCount = RETRIES_TIMES;
                        if (null != messageHandler)
                        {
                            messageHandler.sendEmptyMessage(BUSY_CODE);
                        }
                        isFind = true;
                    }
                    else if ("1".equals(usbDriverValue))
                    {
                        retryCount = RETRIES_TIMES;
                        if (null != messageHandler)
                        {
                            messageHandler.sendEmptyMessage(FIND_USB_CODE);
                        }
                        isFind = true;
                    }
                    // After an early exit the counter becomes RETRIES_TIMES + 1, so neither the
                    // sleep nor another pass runs.
                    retryCount++;
                    if (retryCount < RETRIES_TIMES)
                    {
                        try
                        {
                            sleep(THREAD_SLEEP);
                        }
                        catch (InterruptedException e)
                        {
                            LogUtils.logInfo("wait to get deviceinfo error:" + e.getMessage());
                        }
                    }
                }
                LogUtils.logInfo(" checkDeviceInfo isFind:" + isFind);
                if (!isFind)
                {
                    if (null != messageHandler)
                    {
                        messageHandler.sendEmptyMessage(CHECK_USB_CODE);
                    }
                }
            }
        }.start();
    }

    private void waitForDeviceThreads()
    {
        // Waits on two static loading flags of other screens, each for at most 200 polls of 50 ms,
        // about 10 s. A flag still set at that limit is cleared here before moving on.
        int i = 0;
        while (SmartLoggerFragmentDeviceManage.isLoading() && i < 200)
        {
            InverterConfig.setLoading(false, 27);
            i++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentDeviceManage run end" + e.getMessage());
            }
            if (i >= 200)
            {
                LogUtils.logInfo("wait SmartLoggerFragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
            }
        }
        int j = 0;
        while (SmartLoggerFragmentMain.getRefreshing() && j < 200)
        {
            InverterConfig.setLoading(false, 28);
            j++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait SmartLoggerFragmentMain run end" + e.getMessage());
            }
            if (j >= 200)
            {
                LogUtils.logInfo("wait SmartLoggerFragmentMain run end over 10s");
                SmartLoggerFragmentMain.setRefreshing(false);
            }
        }
    }

    /**
     * Read information
     */
    private void readDeviceInfo()
    {
        // The register names given below are the keys used to pick the three values out of the
        // compound result.
        List<RegisterReadData> registerList = new ArrayList<RegisterReadData>();
        // USB status
        registerList.add(new RegisterReadData("USBDriver", 1, 1, 1, ""));
        // Upgrade status
        registerList.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
        // Upgrade action
        registerList.add(new RegisterReadData("action", 1, 1, 1, ""));
        // Reads three one-register values starting at 40811. On failure the three fields keep
        // their previous values; a name missing from the result yields null, which never equals
        // the strings compared elsewhere.
        RegisterData reg = new RegisterReader().readRegisters(SLExportLogActivity.this, 40811, 3, registerList);
        if (reg.isSuccess())
        {
            Map<String, String> map = reg.getCompoundReadsData();
            usbDriverValue = map.get("USBDriver");
            updateStatusValue = map.get("updateStatus");
            actionValue = map.get("action");
        }
        else
        {
            LogUtils.logInfo("read device info fail");
        }
    }

    private void onDeviceListRequested()
    {
        loadDeviceListAsync();
    }

    private void refreshAdapter()
    {
        // Builds a new adapter over the current deviceList on each call instead of reusing the old
        // one.
        deviceAdapter = new DeviceLogAdapter(SLExportLogActivity.this, deviceList);
        listView.setAdapter(deviceAdapter);
    }

    private void dealDeviceList()
    {
        if (null != deviceList)
        {
            // deviceList is cleared in place when it exists, so the InverterConfig list it may
            // refer to is emptied too before the filtered rows are added.
            deviceList.clear();
        }
        else
        {
            deviceList = new ArrayList<DeviceInfo>();
        }

        // Looks up map keys 0 through size-1 only, so an entry stored under any other key is never
        // reached; a missing key gives null and is skipped.
        for (int index = 0; index < deviceMap.size(); index++)
        {
            DeviceInfo device = deviceMap.get(index);
            if (null != device)
            {
                device.setChecked(false);
                device.setExportProgress(PROGRESS_NOT);

                String productCode = device.getDeviceType();
                String typeNo = device.getDeviceTypeNo();
                // The type may have been replaced by fillDeviceInfo with a family name, so the raw
                // type number is also compared. Only devices that pass one of these checks are
                // listed, each unchecked and with no progress.
                if (TextUtils.isEmpty(productCode) && "SmartLogger2000".equals(device.getDeviceModel()))
                {
                    deviceList.add(device);
                }
                else if (DeviceCapabilityService.isSpecialModel(productCode))
                {
                    deviceList.add(device);
                }
                else if ("33037".equalsIgnoreCase(productCode) || "33037".equalsIgnoreCase(typeNo))
                {
                    deviceList.add(device);
                }
                else if ("36864".equalsIgnoreCase(productCode) || "36864".equalsIgnoreCase(typeNo))
                {
                    deviceList.add(device);
                }
                else if ("33036".equalsIgnoreCase(productCode) || "33036".equalsIgnoreCase(typeNo))
                {
                    deviceList.add(device);
                }
            }
        }
        LogUtils.logInfo("dealDeviceList deviceList.size():" + deviceList.size());

        // START_EXPORT_CODE marks checked rows and starts polling. The rows built here are all
        // unchecked, so the count starts at 0, and updateProgress later checks the rows that have
        // records.
        if (null != messageHandler)
        {
            // Filter data handler
            messageHandler.sendEmptyMessage(START_EXPORT_CODE);
        }

    }

    private void loadDeviceListAsync()
    {
        // The rest runs on a worker thread: it resets deviceMap, reads the list value, fills the
        // map from the cache or the service, completes each entry, then posts
        // DEAL_DEVICE_LIST_CODE.
        ProgressUtil.showProgress(getString(R.string.get_device_list), false);

        new Thread() {
            @Override
            public void run()
            {
                if (null != deviceMap)
                {
                    deviceMap.clear();
                }
                else
                {
                    deviceMap = new HashMap<Integer, DeviceInfo>();
                }

                RegisterReader2 registerClient = new RegisterReader2();
                // Device list is obtained
                RegisterData reg = registerClient.readRegisterByAddress(SLExportLogActivity.this, 65521, 1, 1, 1);
                if (reg.isSuccess())
                {
                    // An empty string here makes prepareDeviceMap load afresh instead of using the
                    // cache.
                    deviceListNum = reg.getData();
                }
                else
                {
                    deviceListNum = "";
                    LogUtils.logInfo("2 get deviceListNum error:" + reg.getErrMsg());
                }
                storedSerial = MyApplication.getInverterModel();
                storeMap = MyApplication.getDeviceMap();
                LogUtils.logInfo("1111 storeMap = " + String.valueOf(storeMap));
                if (null != storeMap)
                {
                    LogUtils.logInfo("1111 storeMap.size = " + storeMap.size());
                }

                // deviceListNum, storedSerial and storeMap must all be set above before this
                // comparison.
                prepareDeviceMap();

                // Device address
                for (int index = 0; index < deviceMap.size(); index++)
                {
                    // Entries at address "0", or with a null type and the local model string, are
                    // filled from app-wide values with no register reads; every other entry goes
                    // to fillDeviceInfo, which points the frame head at that device.
                    DeviceInfo device = deviceMap.get(index);
                    if (null != device)
                    {
                        // If it is local, the local method is used
                        if ("0".equals(device.getLogicAddress())
                                || (null == device.getDeviceType() && "SmartLogger2000".equals(device.getDeviceModel())))
                        {
                            device.setStatusCode("45057");
                            String deviceName = "SmartLogger2000";
                            device.setDeviceType(deviceName);
                            // Name
                            device.setDeviceNickName("Logger(Local)");
                            device.setDeviceSoftVersion(MyApplication.getFirmwareVersion());
                        }
                        else
                        {
                            // Get the name of the device based on the device name
                            fillDeviceInfo(device);
                        }
                    }
                }
                // Reset the frame head address
                FrameHead.setHead((byte)0);

                if (null != messageHandler)
                {
                    // Filter data handler
                    messageHandler.sendEmptyMessage(DEAL_DEVICE_LIST_CODE);
                }
            }
        }.start();
    }

    private void prepareDeviceMap()
    {
        AttrRangeService service = new AttrRangeService(SLExportLogActivity.this, SLExportLogActivity.this);
        // The cached map is reused only when the value just read is non-empty, equals the value
        // saved with the cache and the cache has entries. Otherwise deviceMap is replaced by the
        // service result, using mounted devices while an update runs, and both the map and the
        // read value are cached for next time.
        if (!TextUtils.isEmpty(deviceListNum) && deviceListNum.equals(storedSerial) && null != storeMap &&
                !storeMap.isEmpty())
        {
            LogUtils.logInfo("2 The same equipment serial number");
            deviceMap.putAll(storeMap);
        }
        else
        {
            LogUtils.logInfo("2 The serial number of different equipment");
            if (deviceMap != null && (!deviceMap.isEmpty()))
            {
                deviceMap.clear();
            }
            if (MyApplication.isUpdating())
            {
                deviceMap = service.loadMountedDevices(true);
            }
            else
            {
                deviceMap = service.loadDevices(true);
            }
            MyApplication.setDeviceMap(deviceMap);
            MyApplication.setInverterModel(deviceListNum);
        }
    }

    private void fillDeviceInfo(DeviceInfo device)
    {
        String productCode = device.getDeviceTypeNo();
        try
        {
            // Points the frame head at this device's logical address before the reads below; a
            // non-numeric address leaves the previous head in place.
            FrameHead.setHead((byte)Integer.parseInt(device.getLogicAddress()));
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("sl log set head error!" + device.getLogicAddress());
        }

        // The type number picks the branch, and the device type is then overwritten with a family
        // name, which is why dealDeviceList also compares the raw type number. A number that
        // matches no branch leaves the entry unchanged.
        if (DeviceCapabilityService.isVersionSupported(productCode))
        {
            // SUN2000
            device.setDeviceType("SUN2000");
            // Get a device serial number, model, software version
            fillSun2000Info(device);

            fillDeviceName(device, DeviceUtil.getSun2000CaptionAddr(device), TYPE_SUN2000);
        }
        else if ("32773".equalsIgnoreCase(productCode))
        {
            // SUN8000
            device.setDeviceType("SUN8000");
            // Get a device serial number, model, software version
            fillSun2000Info(device);

            fillDeviceName(device, 40710, TYPE_SUN8000);
        }
        else if ("33037".equalsIgnoreCase(productCode) || "36864".equalsIgnoreCase(productCode))
        {
            // PID
            device.setDeviceType("PID");
            fillDefaultName(device);
            // PID's product code
            fillProductCode(device);
        }
        else if ("33036".equalsIgnoreCase(productCode))
        {
            device.setDeviceType("PLC");
            fillDefaultName(device);
            fillPlcInfo(device);
        }
    }

    private DeviceInfo fillDeviceName(DeviceInfo device, int address, int type)
    {
        // Only runs when the device has no name of its own. It reads one register in mode 0 and
        // maps the text through the table for the given type; a value with no entry falls back to
        // fillDefaultName, and a failed read leaves the nick name unset.
        if (TextUtils.isEmpty(device.getDeviceName()))
        {
            if (null == registerClient)
            {
                registerClient = new RegisterReader2();
            }
            RegisterData data = registerClient.readRegisterWithMode(SLExportLogActivity.this, address,
                    1, 1, 1, 0);
            if (null != data && data.isSuccess())
            {
                String capacity = null;
                if (type == TYPE_SUN2000)
                {
                    capacity = mapSun2000RatedCapacity(data.getData());
                }
                else
                {
                    capacity = mapSun8000RatedCapacity(data.getData());
                }

                if (TextUtils.isEmpty(capacity))
                {
                    // If you do not have a device name, use the fields
                    fillDefaultName(device);
                }
                else
                {
                    // For example, capacity label L with port 2 and physical address 3 gives the
                    // nick name "L(COM2-3)".
                    StringBuffer capacityBuffer = new StringBuffer();
                    capacityBuffer.append(capacity).append("(COM").append(device.getPort()).append("-").append(
                            device.getPhysicalAddress()).append(")");
                    device.setDeviceNickName(capacityBuffer.toString());
                }
            }
        }
        return device;
    }

    private void fillDefaultName(DeviceInfo device)
    {
        // Uses the device's own name when it has one, otherwise the model followed by "(COM" port
        // "-" physical address ")".
        String deviceName = device.getDeviceName();
        device.setDeviceNickName(TextUtils.isEmpty(deviceName) ? new StringBuffer().append(device.getDeviceModel()).append("(COM").append(
                device.getPort()).append("-").append(device.getPhysicalAddress()).append(")").toString() : deviceName);
    }

    /**
     * SUN2000 device name
     *
     * @param value String
     * @return String
     */
    public String mapSun2000RatedCapacity(String value)
    {
        // Builds a fresh lookup from two parallel arrays on every call, covering keys 0–5 and
        // 16–32. Any other value, such as "6" or "33", or null returns null. For example, "16"
        // returns the label at index 6.
        String deviceName = null;
        final int size = 23;
        String[] keys = new String[size];
        String[] values = new String[size];
        keys[0] = "0";
        keys[1] = "1";
        keys[2] = "2";
        keys[3] = "3";
        keys[4] = "4";
        keys[5] = "5";

        keys[6] = "16";
        keys[7] = "17";
        keys[8] = "18";
        keys[9] = "19";
        keys[10] = "20";
        keys[11] = "21";
        keys[12] = "22";
        keys[13] = "23";
        keys[14] = "24";
        keys[15] = "25";
        keys[16] = "26";
        keys[17] = "27";
        keys[18] = "28";
        keys[19] = "29";
        keys[20] = "30";
        keys[21] = "31";
        keys[22] = "32";

        values[0] = "20KTL";
        values[1] = "17KTL";
        values[2] = "15KTL";
        values[3] = "12KTL";
        values[4] = "10KTL";
        values[5] = "8KTL";

        values[6] = "245KTL";
        values[7] = "23KTL";
        values[8] = "28KTL";
        values[9] = "33KTL";
        values[10] = "40KTL";
        values[11] = "25KTL";
        values[12] = "30KTL";
        values[13] = "30KTLA";
        values[14] = "50KTLC1";
        values[15] = "22KTLUS";
        values[16] = "42KTL";
        values[17] = "36KTL";
        values[18] = "33KTLJP";
        values[19] = "40KTLJP";
        values[20] = "50KTL";
        values[21] = "43KTLINC1";
        values[22] = "247KTLJP";

        Map<String, String> deviceMap = new HashMap<String, String>();
        for (int i = 0; i < keys.length; i++)
        {
            deviceMap.put(keys[i], values[i]);
        }

        deviceName = deviceMap.get(value);
        LogUtils.logInfo("device log rated capacity = " + deviceName);
        return deviceName;
    }

    /**
     * SUN8000 device name
     *
     * @param value String
     * @return String
     */
    public String mapSun8000RatedCapacity(String value)
    {
        // Same scheme with keys 0–15; the first six labels are the same as in the other table. Any
        // other value returns null, which makes fillDeviceName fall back to the default name.
        String deviceName = null;
        final int size = 16;

        String[] keys = new String[size];
        String[] values = new String[size];
        keys[0] = "0";
        keys[1] = "1";
        keys[2] = "2";
        keys[3] = "3";
        keys[4] = "4";
        keys[5] = "5";
        keys[6] = "6";
        keys[7] = "7";
        keys[8] = "8";
        keys[9] = "9";
        keys[10] = "10";
        keys[11] = "11";
        keys[12] = "12";
        keys[13] = "13";
        keys[14] = "14";
        keys[15] = "15";

        values[0] = "20KTL";
        values[1] = "17KTL";
        values[2] = "15KTL";
        values[3] = "12KTL";
        values[4] = "10KTL";
        values[5] = "8KTL";

        values[6] = "125KTL";
        values[7] = "250KTL";
        values[8] = "375KTL";
        values[9] = "500KTL";
        values[10] = "630KTL";
        values[11] = "750KTL";
        values[12] = "875KTL";
        values[13] = "1000KTL";
        values[14] = "1125KTL";
        values[15] = "1250KTL";

        Map<String, String> deviceMap = new HashMap<String, String>();
        for (int i = 0; i < keys.length; i++)
        {
            deviceMap.put(keys[i], values[i]);
        }

        deviceName = deviceMap.get(value);
        LogUtils.logInfo("device log sun8000 rated capacity = " + deviceName);
        return deviceName;
    }

    private DeviceInfo fillProductCode(DeviceInfo device)
    {
        // Skips the read when the status code is already "45056"; otherwise it stores the value
        // read at 35066 only on success and keeps the old code on failure.
        if (!TextUtils.isEmpty(device.getStatusCode()) && "45056".equals(device.getStatusCode()))
        {
            return device;
        }
        if (null == registerClient)
        {
            registerClient = new RegisterReader2();
        }
        RegisterData data = registerClient.readRegisterByAddress(SLExportLogActivity.this, 35066, 1, 1, 1);
        if (null != data && data.isSuccess())
        {
            device.setStatusCode(data.getData());
        }
        return device;
    }

    private DeviceInfo fillSun2000Info(DeviceInfo device)
    {
        if (null == registerClient)
        {
            registerClient = new RegisterReader2();
        }

        // The status register address depends on the device. A read value is applied through
        // MyApplication.setInverterStatus, and the device it returns replaces the local reference;
        // a failed read sets "45056".
        int frameAddress = DeviceUtil.getRunningStatusAddr(device);
        RegisterData data = registerClient.readRegisterByAddress(SLExportLogActivity.this, frameAddress, 1, 1, 1);
        if (null != data && data.isSuccess())
        {
            device = MyApplication.setInverterStatus(device, data.getData());
        }
        else
        {
            device.setStatusCode("45056");
        }
        return device;
    }

    private DeviceInfo fillPlcInfo(DeviceInfo device)
    {
        if (null == registerClient)
        {
            registerClient = new RegisterReader2();
        }

        // Reads a fixed register; on failure it sets "45056", as fillSun2000Info does.
        RegisterData data = registerClient.readRegisterByAddress(SLExportLogActivity.this, 65534, 1, 1, 1);
        if (null != data && data.isSuccess())
        {
            device.setStatusCode(data.getData());
        }
        else
        {
            device.setStatusCode("45056");
        }
        return device;
    }

    private void initViews()
    {
        LinearLayout mainLayout = findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);

        backButton = findViewById(R.id.back_bt);
        skipImage = findViewById(R.id.skip_layout);
        titleView = findViewById(R.id.title_view);
        topLayout = findViewById(R.id.top_layout);
        noDataText = findViewById(R.id.no_data);
        lineView = findViewById(R.id.line);
        listView = findViewById(R.id.list);
        exportCountView = findViewById(R.id.export_tv);
        completeView = findViewById(R.id.complete_tv);
        failView = findViewById(R.id.fail_tv);

        // Both controls route to onClick, where the skip image acts as the start/stop control.
        backButton.setOnClickListener(this);
        skipImage.setOnClickListener(this);
        skipImage.setVisibility(View.VISIBLE);

        titleView.setText(getString(R.string.device_log));
    }

    private void setViewsVisible(boolean visible)
    {
        // Shows the counters, divider and list together, or hides all of them behind the no-data
        // text.
        if (visible)
        {
            topLayout.setVisibility(View.VISIBLE);
            lineView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
        }
        else
        {
            topLayout.setVisibility(View.GONE);
            lineView.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key event returns true, so none reaches default handling; only the first back
        // press opens the exit flow, and repeats from a held key are ignored.
        boolean isFirstBackPress = KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0;
        if (isFirstBackPress)
        {
            showExitDialog();
        }
        return true;
    }

    private void showExitDialog()
    {
        // When idle the screen closes at once. Otherwise the user confirms, a spinner shows, and
        // EXIT_APP waits for any running poll before finishing.
        if (isIdle())
        {
            MyApplication.setLogDownloading(false);
            finish();
            return;
        }
        if (null != exitDialog && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        exitDialog = new TipDialog(InverterConfig.getCurrentActivity(), getString(R.string.export_log_hint), true, true)
        {
            @Override
            public void onPositiveClick()
            {
                exitDialog.dismiss();
                ProgressUtil.showProgress(getString(R.string.exiting_app_hint), false);
                if (null != messageHandler)
                {
                    messageHandler.sendEmptyMessage(EXIT_APP);
                }
            }
        };
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setCancelable(false);
        exitDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Acts only on request 100 with result 200 from the picker. With no rows it returns before
        // touching any view.
        if (requestCode == 100 && resultCode == 200)
        {
            deviceList = InverterConfig.getDeviceList();
            deviceCount = InverterConfig.getDeviceList().size();
            LogUtils.logInfo("onActivityResult checkDeviceCount:" + deviceCount);
            if (deviceCount <= COPY_LOG_ZERO)
            {
                return;
            }

            // The list stays hidden until onProsLoaded shows it, checked rows get PROGRESS_NOT and
            // the counters are zeroed before the export starts.
            listView.setVisibility(View.GONE);
            markCheckedDevices(PROGRESS_NOT);
            exportCountView.setText(defaultValue);
            completeView.setText(defaultValue);
            failView.setText(defaultValue);
            // Export
            if (null != pendingItems && !pendingItems.isEmpty())
            {
                // Prepared items switch the export to SAVED_LOGS mode, which also sends the
                // checked items in batches.
                LogUtils.logInfo("onActivityResult.." + deviceList.size() + "," + pendingItems.size());
                startExportLogs(getCheckedDevices(), SAVED_LOGS);
            }
            else
            {
                LogUtils.logInfo("onActivityResult.." + deviceList.size());
                startExportLogs(getCheckedDevices(), SAVE_LOG);
            }
        }
    }

    private List<DeviceInfo> getCheckedDevices()
    {
        // Keeps the order of deviceList.
        List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
        for (int i = 0; i < deviceList.size(); i++)
        {
            if (deviceList.get(i).isChecked())
            {
                devices.add(deviceList.get(i));
            }
        }
        return devices;
    }

    /**
     * Start loading or download
     *
     * @param devices List<DeviceInfo>
     * @param exportMode int
     */
    private void startExportLogs(final List<DeviceInfo> devices, final int exportMode)
    {
        // Leaves idle before the thread starts so the skip button offers a stop. allProsReady is
        // cleared so that the coming poll cycle runs until the records are final.
        setIdle(false);
        allProsReady = false;
        ProgressUtil.showProgressForActivity(this, getString(R.string.loading_data), false);

        new Thread() {
            @Override
            public void run()
            {
                LogUtils.logInfo("startLoading mDeviceInfos:" + devices.size() + ",exportMode" + exportMode);
                LogUtils.reportSuccess("startLoading mDeviceInfos:" + devices.size() + ",exportMode" + exportMode);
                LogDownloader logDownloader = new LogDownloader();
                // Build the output data command
                RegisterData reg = logDownloader.downloadLog(
                        logDownloader.buildDownloadCommand(devices, exportChannel, exportMode).copyData(), COPY_LOG_ZERO);
                // A failed download command returns to idle and sends nothing more.
                if (!reg.isSuccess())
                {
                    ToastUtil.showToast(reg.getErrMsg());
                    setIdle(true);
                    ProgressUtil.hideProgress();
                    return;
                }

                // Save the log, set the preparation list
                if (SAVED_LOGS == exportMode)
                {
                    List<LogManageType> logList = getSelectedPendingItems();
                    // Add records in batches
                    int pageCount =
                            (logList.size() % BATCH_FILES > 0) ? (logList.size() / BATCH_FILES + 1)
                                    : (logList.size() / BATCH_FILES);
                    // The page count is the ceiling of checked items over BATCH_FILES: 23 items
                    // give 3 pages of 10, 10 and 3. A failed page is only logged, and the start
                    // command is still sent.
                    for (int i = 0; i < pageCount; i++)
                    {
                        List<LogManageType> logListTmp = getPageOfItems(logList, i);
                        LogUtils.logInfo("logListTmp:" + logListTmp.size());
                        RegisterData dataTmp = logDownloader.downloadLog(
                                logDownloader.buildDownFileCommand(logListTmp, exportChannel).copyData(), COPY_LOG_ZERO);
                        if (!dataTmp.isSuccess())
                        {
                            LogUtils.logInfo("send lables :" + i + " fail");
                        }
                    }
                }
                // Start load
                RegisterData regLoad = logDownloader.downloadLog(
                        logDownloader.buildLoadOrStopCommand(COPY_LOG_ZERO, exportChannel).copyData(), COPY_LOG_ZERO);
                // Success posts START_EXPORT_CODE, which starts polling. On failure the busy text
                // is shown as it is and any other error as a general start failure.
                if (regLoad.isSuccess())
                {
                    // Refresh the progress
                    if (null != messageHandler)
                    {
                        messageHandler.sendEmptyMessage(START_EXPORT_CODE);
                    }
                }
                else
                {
                    if (getString(R.string.get_form_error_hint).equals(regLoad.getErrMsg()))
                    {
                        ToastUtil.showToast(regLoad.getErrMsg());
                    }
                    else
                    {
                        ToastUtil.showToast(getString(R.string.startup_fail));
                    }
                    // Back to idle and hide the progress
                    if (null != messageHandler)
                    {
                        messageHandler.sendEmptyMessage(SET_ALL_VIEW_VISIBLE);
                    }
                }
            }
        }.start();
    }

    private List<LogManageType> getSelectedPendingItems()
    {
        // Keeps only checked items, in list order.
        List<LogManageType> logList = new ArrayList<LogManageType>();
        for (int i = 0; i < pendingItems.size(); i++)
        {
            LogManageType item = pendingItems.get(i);
            if (item.isChecked())
            {
                logList.add(pendingItems.get(i));
            }
        }
        return logList;
    }

    private List<LogManageType> getPageOfItems(List<LogManageType> list, int pageNum)
    {
        List<LogManageType> tmpList = new ArrayList<LogManageType>();
        int currCount = 0;
        // Returns up to BATCH_FILES items starting at pageNum * BATCH_FILES; a page past the end
        // gives an empty list. For example, with 23 items page 2 returns items 20–22.
        for (int j = pageNum * BATCH_FILES; j < list.size(); j++)
        {
            tmpList.add(list.get(j));
            currCount++;
            if (currCount >= BATCH_FILES)
            {
                break;
            }
        }
        return tmpList;
    }

    private void stopDownload()
    {
        ProgressUtil.showProgress(getString(R.string.loading_data), false);

        new Thread() {
            @Override
            public void run()
            {
                LogDownloader logDownloader = new LogDownloader();
                // Sends the stop sign on the same channel. Success posts STOP_SUCCESS_CODE;
                // failure only shows a message and leaves the export state as it was. The progress
                // is hidden on both paths.
                RegisterData reg = logDownloader.downloadLog(
                        logDownloader.buildLoadOrStopCommand(STOP_SIGN, exportChannel).copyData(), COPY_LOG_ZERO);
                LogUtils.logInfo("stopDownLoad mRegisterData:" + reg);

                if (reg.isSuccess())
                {
                    if (null != messageHandler)
                    {
                        messageHandler.sendEmptyMessage(STOP_SUCCESS_CODE);
                    }
                }
                else
                {
                    if (getString(R.string.get_form_error_hint).equals(reg.getErrMsg()))
                    {
                        ToastUtil.showToast(reg.getErrMsg());
                    }
                    else
                    {
                        ToastUtil.showToast(getString(R.string.set_fail));
                    }
                }
                ProgressUtil.hideProgress();
            }
        }.start();

    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.back_bt)
        {
            showExitDialog();
        }
        else if (id == R.id.skip_layout)
        {
            // Debounced so that a quick double tap cannot start two checks or open two stop
            // dialogs.
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }

            if (isIdle())
            {
                checkDeviceInfo();
            }
            else
            {
                // Determine whether the host can be stopped
                confirmStopExport();
            }
        }
    }

    private void confirmStopExport()
    {
        // A first row at the local address blocks the stop and shows a message instead.
        if(firstDeviceIsLocal())
        {
            ToastUtil.showToast(getString(R.string.not_stop_export));
            return;
        }


        if (null != exitDialog && exitDialog.isShowing())
        {
            exitDialog.dismiss();
        }
        // Stored in exitDialog, so an open exit dialog is replaced by this one.
        exitDialog = new TipDialog(SLExportLogActivity.this, getString(R.string.sure_stop_export), true, true)
        {
            @Override
            public void onPositiveClick()
            {
                exitDialog.dismiss();
                stopDownload();
            }
        };
        exitDialog.setCanceledOnTouchOutside(false);
        exitDialog.setCancelable(false);
        exitDialog.show();
    }

    private boolean isCurrentActivity()
    {
        // Tests the type of the front activity, not its identity, so any instance of this class
        // passes.
        return InverterConfig.getCurrentActivity() != null
                && InverterConfig.getCurrentActivity() instanceof SLExportLogActivity;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removes the queued retry and nulls the handler; from then on every worker thread skips
        // posting through its null check.
        if (null != messageHandler)
        {
            messageHandler.removeMessages(IS_EXPORTING_RETRY_CODE);
            messageHandler = null;
        }
        if (null != exitDialog && exitDialog.isShowing())
        {
            exitDialog.dismiss();
            exitDialog = null;
        }
        if (null != usbPromptDialog && usbPromptDialog.isShowing())
        {
            usbPromptDialog.dismiss();
            usbPromptDialog = null;
        }
        // Only proList is cleared; the static pendingItems list is kept for other screens.
        if (null != proList)
        {
            proList.clear();
        }
        MyApplication.setLogDownloading(false);
    }
}
