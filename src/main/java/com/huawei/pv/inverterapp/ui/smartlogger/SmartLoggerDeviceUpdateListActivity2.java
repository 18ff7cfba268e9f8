/*
 * Drives a firmware-update screen for a SmartLogger and the devices behind it. A background thread
 * first reads the logger's USB, update-state and action values, then shows a busy dialog, lists
 * idle devices grouped by type, or resumes an update already under way. Device loading and the
 * batched status and version reads run on workThread through getDeviceListRunnable, while three
 * ScheduledTask subclasses poll activation state, logger state or packed progress records.
 * Background work reports to the main thread by sending integer codes to uiHandler, whose handlers
 * refresh the adapters and schedule the next poll, so each polling chain lasts only while a
 * handler keeps rescheduling it. Fields such as updateStatus, deviceInfoMapTmp, updateDeviceMap
 * and progressBeanMap are written from background threads and read on the main thread, and the
 * stop flags plus a null uiHandler end the chains in onDestroy.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateProgressBean;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiDeviceRegister;
import com.huawei.pv.inverterapp.update.PackageVersionQuery;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.UpdateProgressFetcher;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.DeviceExpandableAdapter;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The type smart logger device update list activity.
 *
 */
public class SmartLoggerDeviceUpdateListActivity2 extends BaseActivity {
    /**
     * Flat list shown while an update is in progress; its adapter is set only in
     * checkoutUpdateDevices, which builds a new DeviceAdapter over updateDeviceMap.
     */
    private MyListView deviceListView = null;

    /**
     * Popup offering broadcast or unicast update; built by showUpdateModePopup and dismissed in
     * message 16, which only the popup's two entries send.
     */
    private DelayedDismissPopupWindow modePopup = null;

    private Map<String, String> stringCache = new HashMap<String, String>();

    /**
     * Stays null until checkoutUpdateDevices runs, so on the idle path handleSmartLoggerStatus has
     * to null-check it before calling notifyDataSetChanged.
     */
    private DeviceAdapter deviceAdapter = null;

    /**
     * Update mode picked in the popup: -1 until a choice is made, 0 for broadcast, 1 for unicast;
     * message 16 passes it on as the string extra "type", for example "0".
     */
    private int selectedMode = -1;

    /**
     * groupNames, groupIcons and groupDevices are parallel lists: index n of each describes the
     * same expandable group, so every block in addPrimaryGroups and addSecondaryGroups adds to all
     * three at the same position.
     */
    private List<String> groupNames = null;

    private List<Integer> groupIcons = null;

    private List<List<DeviceInfo>> groupDevices = null;

    /**
     * Per-type buckets for the grouped list. They are created only by initDeviceLists on the idle
     * path and stay null otherwise, which is why groupDevicesByType checks most of them for null
     * before adding.
     */
    private List<DeviceInfo> smartLoggerDevices = null;

    private List<DeviceInfo> sun2000V1Devices = null;

    private List<DeviceInfo> sun2000HADevices = null;

    private List<DeviceInfo> pid2000Devices = null;

    private List<DeviceInfo> sun2000V2R2Devices = null;

    private List<DeviceInfo> sun2000V2R1Devices = null;

    private List<DeviceInfo> sun2000V2R2USDevices = null;

    private List<DeviceInfo> sun2000V2R2LowDevices = null;

    private List<DeviceInfo> fusionHomeJpDevices = null;

    private List<DeviceInfo> pidDevices = null;

    private List<DeviceInfo> plcDevices = null;

    private List<DeviceInfo> sun2000V2R1C02Devices = null;

    private List<DeviceInfo> sun2000V3R1Devices = null;

    /**
     * Holds the value last stored through MyApplication.setInverterModel, which
     * getDeviceListRunnable sets to the reading of register 65521; equality with a fresh reading
     * lets the cached device map be reused.
     */
    private String deviceSerialNumber = "";

    /**
     * Reference to the device map kept in MyApplication; getDeviceListRunnable clears the previous
     * reference before fetching it again.
     */
    private Map<Integer, DeviceInfo> storedDeviceMap = null;

    /**
     * Copied into each matched row by handleUpdateProgress through setDefaultStatus.
     */
    private String defaultStatus = "NA";

    /**
     * Updatable devices with null entries removed, keyed 0..n-1 by copyDeviceInfoMap;
     * checkoutUpdateDevices walks it to pick the devices that have progress records.
     */
    private Map<Integer, DeviceInfo> deviceInfoMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Devices that had a progress record, keyed 0..n-1. It backs DeviceAdapter,
     * updateStatusCounts, handleUpdateProgress and readSoftwareVersions, and all of them walk it
     * by index, so its keys must stay contiguous.
     */
    private Map<Integer, DeviceInfo> updateDeviceMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Working map inside getDeviceListRunnable: first the loaded or cached device map, then only
     * the updatable devices copied back from canUpdateDeviceMap.
     */
    private Map<Integer, DeviceInfo> deviceInfoMapTmp = new HashMap<Integer, DeviceInfo>();

    /**
     * Updatable devices re-keyed from 0 in load order; getMultiStatus and getMultiVersion read
     * this map before it replaces the contents of deviceInfoMapTmp.
     */
    private Map<Integer, DeviceInfo> canUpdateDeviceMap = new HashMap<Integer, DeviceInfo>();

    /**
     * Devices whose type passes DeviceCapabilityService.isSpecialModel. InverterActivateTask polls
     * their activation state, and when the list is empty the screen polls the logger's own state
     * instead. It is appended to in getDeviceListRunnable and cleared and refilled in
     * checkoutUpdateDevices.
     */
    private List<DeviceInfo> updateDeviceList = new ArrayList<DeviceInfo>();

    /**
     * workHandler runs getDeviceListRunnable on workThread so register reads stay off the main
     * thread; both are created in onCreate and released in onDestroy.
     */
    private Handler workHandler;

    private HandlerThread workThread;

    private Activity activity;

    private ExpandableListView expandListView;

    private DeviceExpandableAdapter expandAdapter;

    private LinearLayout updateStatusLayout;

    private View moreLine;

    private LinearLayout listContainer;

    private LinearLayout expandContainer;

    private TextView titleView;

    private ImageView backButton;

    private RelativeLayout skipLayout;

    private ImageView updateSkipButton;

    private ImageView updatedDeviceIcon;

    private TextView updatedNumText;

    private ImageView updatingDeviceIcon;

    private TextView updatingNumText;

    private ImageView updateFailedDeviceIcon;

    private TextView updateFailedNumText;

    private LinearLayout broadcastUpdateLayout;

    private LinearLayout unicastUpdateLayout;

    /**
     * Current instance of each polling task; each start method stops the previous instance first,
     * so at most one of each kind is scheduled at a time.
     */
    private SmartLoggerStatusTask smartLoggerStatusTask = null;

    private UpdateProgressTask updateProgressTask = null;

    private InverterActivateTask inverterActivateTask = null;

    /**
     * True from the moment checkUpdateDevice resumes an update until checkoutUpdateDevices clears
     * it; UpdateProgressTask sends message 11 while it is true and message 5 afterwards, so the
     * first result builds the flat list and later ones only refresh it.
     */
    private boolean isContinueUpdate = false;

    /**
     * Created once in initData; its readRegisterByAddress calls are made only from workThread or
     * the polling tasks, never from the main thread.
     */
    private RegisterReader2 protocolService;

    private AttrRangeService deviceInfoService;

    // 更新服务
    private UpdateProgressFetcher updateProgressService;

    /**
     * Progress records from the latest poll keyed by logic address string; parseProgressData
     * clears and refills it on a worker thread and the handlers read it on the main thread.
     */
    private Map<String, UpdateProgressBean> progressBeanMap = new HashMap<String, UpdateProgressBean>();

    /**
     * Consecutive failed progress reads; a good read and startUpdateProgressTask reset it to 0,
     * and at 4 UpdateProgressTask gives up with message 13.
     */
    private int progressFailCount = 0;

    /**
     * Stop flags checked at the start of each task run. In this class they are only ever set to
     * true, so once a chain is stopped that task kind does nothing for the rest of this activity's
     * life.
     */
    private boolean isBroadcastStopped = false;

    private boolean isInverterTaskStopped = false;

    private boolean isSmartLoggerTaskStopped = false;


    /**
     * Set in checkUpdateDevice: true when the screen opened on an update in progress. It makes
     * InverterActivateTask refresh the flat list with message 14 instead of 18, and adds
     * software-version reads to both status polls.
     */
    private boolean isContinueMode = false;

    /**
     * One animation instance shared by every updating row, created on first use in getView.
     */
    private RotateAnimation rotateAnimation = null;

    /**
     * Value of the "tag" extra; 100 together with the wifi InverterConfig debug mode shows the
     * request-failed dialog in checkUpdateDevice.
     */
    private int intentTag = 0;

    /**
     * Read once in initData; chooses the SmartLogger group label and icon and the row icon for the
     * logger itself.
     */
    private boolean isWifiMode;

    /**
     * Target package info from PackageVersionQuery, filled only on the resume path; readTargetInfo
     * may set it to null, and DeviceAdapter checks for that before reading ChrtCode,
     * packageVersion or packageType.
     */
    private Map<String, String> targetInfoMap = new HashMap<String, String>();

    /**
     * Created during activity construction on the main thread, so every case below runs there.
     * onDestroy sets it to null, and background code checks for null before sending, which
     * silences results that arrive late.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // An exception from any case is logged and swallowed; a failing case then also skips
            // whatever follow-up poll it would have scheduled.
            try {
                switch (msg.what) {
                    // 隐藏进度条
                    case 0:
                        ProgressUtil.hideProgress();
                        break;
                    // Sent by getDeviceListRunnable after it has loaded, read and named the
                    // updatable devices.
                    case 1:
                        checkUpdateDevice();
                        break;
                    // Sent by UpdateProgressTask for each good progress read once the flat list
                    // exists.
                    case 5:
                        handleUpdateProgress();
                        break;
                    // Sent by checkDeviceInfo when the logger is idle or resuming; the device list
                    // is then loaded on workThread.
                    case 8:
                        ProgressUtil.hideProgress();
                        LogUtils.logInfo("devcie aviliable to getDeviceList");
                        postGetDeviceList();
                        break;
                    // Sent by checkDeviceInfo or checkUpdateDevice when the logger state is
                    // neither idle nor a resumable update.
                    case 9:
                        showDeviceBusyDialog();
                        break;
                    // First good progress read while resuming an update.
                    case 11:
                        checkoutUpdateDevices();
                        break;
                    // Sent after the fourth failed progress read in a row; the session is ended
                    // through exitToLogin.
                    case 13:
                        ToastUtil.showToast(getString(R.string.get_progress_fail));
                        MyApplication.exitToLogin(2);
                        break;
                    // Refresh of the flat list after InverterActivateTask while resuming.
                    case 14:
                        refreshDeviceList();
                        break;
                    case 15:
                        break;
                    // Sent when a popup mode entry is picked. Pending device loading and all three
                    // polls are cancelled and flagged stopped before the selection screen starts,
                    // so no result from this screen arrives afterwards.
                    case 16:
                        workHandler.removeCallbacks(getDeviceListRunnable);
                        stopSmartLoggerStatusTask();
                        stopUpdateProgressTask();
                        stopInverterStatusTask();
                        isBroadcastStopped = true;
                        isInverterTaskStopped = true;
                        isSmartLoggerTaskStopped = true;
                        modePopup.dismiss();
                        Intent intent = new Intent(
                                SmartLoggerDeviceUpdateListActivity2.this,
                                SmartLoggerDeviceSelectActivity.class);
                        intent.putExtra("type", selectedMode + "");
                        startActivity(intent);
                        break;
                    // Result of SmartLoggerStatusTask.
                    case 17:
                        handleSmartLoggerStatus();
                        break;
                    // Result of InverterActivateTask on the idle path.
                    case 18:
                        refreshExpandList();
                        break;
                    default:
                        LogUtils.logInfo("enter switch case default branch!");
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }

        // Replaces any shown dialog with a non-cancelable one whose confirm closes this screen;
        // the progress indicator is hidden first because it may still be up from checkDeviceInfo.
        private void showDeviceBusyDialog() {
            ProgressUtil.hideProgress();
            if (null != alertDialog && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
            LogUtils.logInfo("update device busy!");
            alertDialog = new LoadingDialog2(
                    SmartLoggerDeviceUpdateListActivity2.this,
                    getString(R.string.get_form_error_hint), false) {
                @Override
                public void onConfirm() {
                    dismiss();
                    SmartLoggerDeviceUpdateListActivity2.this.finish();
                }
            };
            alertDialog.setCancelable(false);
            alertDialog.show();
        }

        // After an activation poll on the idle path: while updateStatus is "0" the next
        // InverterActivateTask is scheduled 5000 ms later; any other value is treated as another
        // device operating the logger, so a non-cancelable dialog closes the screen and no poll is
        // scheduled.
        private void refreshExpandList() {
            expandAdapter.notifyDataSetChanged();
            if ("0".equals(updateStatus)) {
                startInverterStatusTask(5000);
            } else {
                if (null != alertDialog && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                alertDialog = new LoadingDialog2(
                        SmartLoggerDeviceUpdateListActivity2.this,
                        activity.getResources()
                                .getString(
                                        R.string.other_device_operation),
                        false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity2.this.finish();
                    }
                };
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }

        // Same decision as refreshExpandList, but for the flat list used while resuming an update.
        private void refreshDeviceList() {
            deviceAdapter.notifyDataSetChanged();
            if ("0".equals(updateStatus)) {
                startInverterStatusTask(5000);
            } else {
                if (null != alertDialog && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                alertDialog = new LoadingDialog2(
                        SmartLoggerDeviceUpdateListActivity2.this,
                        activity.getResources()
                                .getString(
                                        R.string.other_device_operation),
                        false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity2.this.finish();
                    }
                };
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }

        // After a logger-state poll: an idle logger ("0") gets another poll in 6000 ms. Any other
        // value sets all stop flags and cancels the three tasks before the closing dialog, whereas
        // the activation path only stops rescheduling.
        private void handleSmartLoggerStatus() {
            if (null != deviceAdapter) {
                deviceAdapter.notifyDataSetChanged();
            }
            if ("0".equals(updateStatus)) {
                startSmartLoggerStatusTask(6000);
            } else {
                isBroadcastStopped = true;
                isInverterTaskStopped = true;
                isSmartLoggerTaskStopped = true;
                stopSmartLoggerStatusTask();
                stopUpdateProgressTask();
                stopInverterStatusTask();
                if (null != alertDialog && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                LogUtils.logInfo("another device operating smartlogger!");
                alertDialog = new LoadingDialog2(
                        SmartLoggerDeviceUpdateListActivity2.this,
                        getResources().getString(
                                R.string.other_device_operation),
                        false) {
                    @Override
                    public void onConfirm() {
                        dismiss();
                        SmartLoggerDeviceUpdateListActivity2.this.finish();
                    }
                };
                alertDialog.setCancelable(false);
                alertDialog.show();
            }
        }

        // Applies the latest records to the rows of updateDeviceMap and picks the next poll; rows
        // without a record keep their last state. For example, while updateStatus is "1", a record
        // with status "1" and progress "40" makes the row UPDATING at 40; the same record after
        // updateStatus has turned "0" makes it UPDATE_SUCCESS at 100.
        private void handleUpdateProgress() {
            LogUtils.logInfo("******** update device num start " + updateDeviceMap.size());
            // Keys are walked as 0..size-1, which relies on checkoutUpdateDevices numbering
            // updateDeviceMap without gaps.
            for (int t = 0; t < updateDeviceMap.size(); t++) {
                DeviceInfo device = updateDeviceMap.get(t);
                String logicAddr = device.getLogicAddress();
                LogUtils.logInfo("####UPDATE_PROGRESS_INFO logicAddr[ " + t + "] = " + logicAddr);
                UpdateProgressBean bean = null;
                if (progressBeanMap != null) {
                    bean = progressBeanMap.get(logicAddr);
                }
                if (bean != null) {
                    LogUtils.logInfo("#### UPDATE_PROGRESS_INFO bean3 = " + bean);
                    String deviceStatus = bean.getUpdateStatus();
                    LogUtils.logInfo("###### bean3.getUpdateStatus()= " + deviceStatus);
                    if (deviceStatus.equals("0")) {
                        device.setUpdateProgress(100);
                        device.setUpdateState(DeviceAdapter.UPDATE_SUCCESS);
                        LogUtils.logInfo("get continue update progress: load success!");
                    } else if (deviceStatus.equals("1")) {
                        if ("0".equals(updateStatus)) {
                            device.setUpdateProgress(100);
                            device.setUpdateState(DeviceAdapter.UPDATE_SUCCESS);
                        } else {
                            int deviceProgress = Integer.parseInt(bean.getUpdateProgress());
                            device.setUpdateProgress(deviceProgress);
                            device.setUpdateState(DeviceAdapter.UPDATING);
                        }
                        LogUtils.logInfo("get continue update progress: loading");
                    } else if (deviceStatus.equals("5")) {
                        device.setUpdateProgress(100);
                        device.setUpdateState(DeviceAdapter.UPDATE_SUCCESS);
                        LogUtils.logInfo("get continue update progress: Active delay!");
                    } else {
                        int deviceProgress = Integer.parseInt(bean.getUpdateProgress());
                        device.setUpdateProgress(deviceProgress);
                        device.setUpdateState(DeviceAdapter.UPDATE_FAIL);
                        LogUtils.logInfo(
                                "get continue update progress: load fail!logicAddr3= "
                                        + logicAddr);
                    }
                    // Marks each matched row as resumed and stores the raw status string, which
                    // getView maps to text, icon and bar style.
                    device.setContinueUpdate(true);
                    device.setUpdateStatus(bean.getUpdateStatus());
                    device.setDefaultStatus(defaultStatus);
                    LogUtils.logInfo("##### get continue progerss device = " + device);
                    updateDeviceMap.put(t, device);
                }
            }
            updateStatusCounts();
            deviceAdapter.notifyDataSetChanged();
            LogUtils.logInfo("******** update device num end" + updateDeviceMap.size());
            // Order matters: if the first row is the logger itself (logic address "0") and the
            // update is over, the user must log in again. Otherwise "1" polls again after 10000
            // ms, and "0" ends progress polling for good and switches to activation polling, or to
            // logger-state polling when updateDeviceList is empty.
            if ("0".equals(updateDeviceMap.get(0).getLogicAddress())
                    && "0".equals(updateStatus)) {
                ExitConfirmUtil.showExitConfirm(activity,
                        getString(R.string.update_relogin), false);
            } else if ("1".equals(updateStatus)) {
                startUpdateProgressTask(10000);
            } else if ("0".equals(updateStatus)) {
                if (null == updateDeviceList || updateDeviceList.isEmpty()) {
                    stopUpdateProgressTask();
                    isBroadcastStopped = true;
                    startSmartLoggerStatusTask(300);
                } else {
                    stopUpdateProgressTask();
                    isBroadcastStopped = true;
                    startInverterStatusTask(300);
                }
            }
        }

        // Builds the flat list the first time progress arrives while resuming. Only devices of
        // deviceInfoMap with a record are kept, renumbered from 0, so three devices of which the
        // second has no record become keys 0 and 1. isContinueUpdate is cleared first so the next
        // poll goes to handleUpdateProgress.
        private void checkoutUpdateDevices() {
            isContinueUpdate = false;
            updateDeviceList.clear();
            updateDeviceMap.clear();
            LogUtils.logInfo("#### CHECOUT_UPDATE_DEVICE deviceInfoMap size = "
                    + deviceInfoMap.size());
            int i = 0;
            for (int t = 0; t < deviceInfoMap.size(); t++) {
                DeviceInfo device = deviceInfoMap.get(t);
                String logicAddr = device.getLogicAddress();
                LogUtils.logInfo("####CHECOUT_UPDATE_DEVICE logicAddr[ " + t + "] = "
                        + logicAddr);
                UpdateProgressBean bean = null;
                if (progressBeanMap != null) {
                    bean = progressBeanMap.get(logicAddr);
                }
                if (bean != null) {
                    LogUtils.logInfo("#### CHECOUT_UPDATE_DEVICE bean2 = " + bean);
                    // updateDeviceList is rebuilt from the matched devices only, limited to
                    // special models, so later activation polling covers just the devices that had
                    // a progress record.
                    if (DeviceCapabilityService
                            .isSpecialModel(device.getDeviceTypeNo())) {
                        updateDeviceList.add(device);
                    }
                    String deviceStatus = bean.getUpdateStatus();
                    LogUtils.logInfo("###### bean2.getUpdateStatus()= " + deviceStatus);
                    if (deviceStatus.equals("0")) {
                        device.setUpdateProgress(100);
                        device.setUpdateState(DeviceAdapter.UPDATE_SUCCESS);
                        LogUtils.logInfo("get continue update progress: load success!");
                    } else if (deviceStatus.equals("1")) {
                        int deviceProgress = Integer.parseInt(bean.getUpdateProgress());
                        device.setUpdateProgress(deviceProgress);
                        device.setUpdateState(DeviceAdapter.UPDATING);
                        LogUtils.logInfo("get continue update progress: loading");
                    } else if (deviceStatus.equals("2")) {
                        int deviceProgress = Integer.parseInt(bean.getUpdateProgress());
                        device.setUpdateProgress(deviceProgress);
                        device.setUpdateState(DeviceAdapter.UPDATE_FAIL);
                        LogUtils.logInfo(
                                "get continue update progress: load fail!logicAddr3= "
                                        + logicAddr);
                    } else if (deviceStatus.equals("5")) {
                        device.setUpdateProgress(100);
                        device.setUpdateState(DeviceAdapter.UPDATE_SUCCESS);
                        LogUtils.logInfo("get continue update progress: Active delay!");
                    }
                    // Numbering by i keeps keys contiguous. A status other than "0", "1", "2" or
                    // "5" leaves the state set in getDeviceListRunnable, -1, which equals
                    // DeviceAdapter.UPDATE_FAIL in the counters.
                    updateDeviceMap.put(i, device);
                    i++;
                }
            }
            LogUtils.logInfo("#### updateDeviceInfosize :"
                    + updateDeviceMap.size());
            // A fresh adapter is built here each time, and its constructor also replaces
            // deviceInfoService.
            deviceAdapter = new DeviceAdapter(activity, activity,
                    updateDeviceMap);
            deviceListView.setAdapter(deviceAdapter);
            updateStatusCounts();
            ProgressUtil.hideProgress();
            // The first regular poll follows 300 ms later and is routed to handleUpdateProgress
            // because isContinueUpdate is now false.
            startUpdateProgressTask(300);
        }

        // Runs on the main thread once the device list is loaded and picks the screen mode from
        // the values last read by readDeviceStatus.
        private void checkUpdateDevice() {
            copyDeviceInfoMap();
            LogUtils.logInfo("#### deviceInfoMap.size = " + deviceInfoMap.size());
            // Resuming needs action "1" and updateStatus "1"; the flat layout is shown, progress
            // polling starts, and MyApplication.setFlagE(true) is set, which parseProgressData
            // clears when the overall status leaves "1" and onDestroy clears on exit.
            boolean isContinue = ("1".equals(actionStatus) && "1"
                    .equals(updateStatus));
            if (isContinue) {
                showUpdatingLayout();
                MyApplication.setFlagE(true);
                isContinueUpdate = true;
                isContinueMode = true;
                startUpdateProgressTask(300);
            } else if ("0".equals(updateStatus)) {
                isContinueMode = false;
                showExpandList();

                ProgressUtil.hideProgress();
                LogUtils.logInfo("tag=" + intentTag);
                // With the wifi InverterConfig debug mode on and tag 100, the request-failed
                // dialog is shown and debug mode is switched off, so it appears only once.
                if (com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.debugMode) {
                    if (intentTag == 100) {
                        ToastUtil.showDialog(getString(R.string.request_update_fail));
                        com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setDebugMode(false);
                    }
                }
                if (null == updateDeviceList || updateDeviceList.isEmpty()) {
                    stopUpdateProgressTask();
                    startSmartLoggerStatusTask(300);
                } else {
                    stopUpdateProgressTask();
                    startInverterStatusTask(300);
                }
            } else {
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(9);
                }
            }
        }
    };

    /**
     * Loads the device list on workThread. The cached map is reused only when the serial just read
     * matches the stored one; otherwise devices are loaded again and cached. Updatable devices are
     * then renumbered, given running status and versions through batched reads, named, and grouped
     * when the logger is idle; message 1 hands the result to the main thread, or message 0 just
     * hides the progress when no device exists.
     */
    Runnable getDeviceListRunnable = new Runnable() {
        @Override
        public void run() {
            // Frame head 0 before the serial read; readSoftwareVersions changes the shared head
            // per device, so each read sequence sets it first.
            FrameHead.setHead((byte) 0);
            ProgressUtil.showProgress(activity.getResources()
                    .getString(R.string.loading_msg), false);
            // A failed read leaves serialNum empty, which forces the reload branch below.
            RegisterData data = protocolService.readRegisterByAddress(activity,
                    65521, 1, 1, 1);
            String serialNum = "";
            if (data.isSuccess()) {
                serialNum = data.getData();
            } else {
                LogUtils.logInfo("2 update get deviceListNum error:" + data.getErrMsg());
            }

            deviceSerialNumber = MyApplication.getInverterModel();
            if (null != storedDeviceMap) {
                storedDeviceMap.clear();
            }

            storedDeviceMap = MyApplication.getDeviceMap();

            LogUtils.logInfo("1111 update storeMap = " + String.valueOf(storedDeviceMap));
            if (null != storedDeviceMap) {
                LogUtils.logInfo("1111 update storeMap.size = " + storedDeviceMap.size());
            }

            // Reuse needs a non-empty serial equal to the stored one and a non-empty cached map;
            // after connecting to a different logger the serials differ and the list is loaded
            // again.
            if (!TextUtils.isEmpty(serialNum)
                    && serialNum.equals(deviceSerialNumber) && null != storedDeviceMap
                    && !storedDeviceMap.isEmpty()) {
                LogUtils.logInfo("2 The same equipment serial number");
                deviceInfoMapTmp.putAll(storedDeviceMap);
            } else {
                LogUtils.logInfo("2 The serial number of different equipment");
                if (null != deviceInfoMapTmp && !deviceInfoMapTmp.isEmpty()) {
                    deviceInfoMapTmp.clear();
                }
                // A SmartLogger connection loads mounted devices, any other connection loads
                // devices directly; the new map and serial are stored for the next visit.
                if (MyApplication.isSmartLogger()) {
                    deviceInfoMapTmp = deviceInfoService.loadMountedDevices(true);
                } else {
                    deviceInfoMapTmp = deviceInfoService.loadDevices(true);
                }
                MyApplication.setInverterModel(serialNum);
                MyApplication.setDeviceMap(deviceInfoMapTmp);

            }

            if (null != deviceInfoMapTmp) {
                LogUtils.logInfo("##### deviceInfoMapTmp.size() = "
                        + deviceInfoMapTmp.size());
            }
            if (null != deviceInfoMapTmp && !deviceInfoMapTmp.isEmpty()) {

                boolean isCanUpdate;
                canUpdateDeviceMap.clear();
                int k = 0;
                // Walks keys 0..size-1; canUpdateDeviceMap gets new keys k so skipped devices
                // leave no gaps, for example kept keys 0, 2 and 3 become 0, 1 and 2.
                for (int t = 0; t < deviceInfoMapTmp.size(); t++) {
                    DeviceInfo deviceInfo = deviceInfoMapTmp.get(t);
                    isCanUpdate = canUpdate(deviceInfo);
                    LogUtils.logInfo("##### t = " + t + " ] isCanUpdate= "
                            + isCanUpdate);
                    String typeCode = deviceInfo.getDeviceTypeNo();
                    if (isCanUpdate && !TextUtils.isEmpty(typeCode)
                            && DeviceCapabilityService.isSpecialModel(deviceInfo.getDeviceTypeNo())) {
                        updateDeviceList.add(deviceInfo);
                    }
                    if (isCanUpdate) {
                        // -1 marks the row as not yet updated; it equals
                        // DeviceAdapter.UPDATE_FAIL, and a negative progress shows as 0% in
                        // getView.
                        deviceInfo.setUpdateState(-1);
                        deviceInfo.setUpdateProgress(-1);
                        canUpdateDeviceMap.put(k, deviceInfo);
                        k++;
                    }
                }

                // Both reads act on canUpdateDeviceMap and change the same DeviceInfo objects, so
                // their results are present once those objects are copied back into
                // deviceInfoMapTmp.
                getMultiStatus();
                getMultiVersion();
                deviceInfoMapTmp.clear();
                deviceInfoMapTmp.putAll(canUpdateDeviceMap);
                FrameHead.setHead((byte) 0);
                fillDeviceNames();

                // Grouping runs only when idle, the only path on which initDeviceLists has created
                // the buckets.
                if ("0".equals(updateStatus)) {
                    groupDevicesByType();
                }

                // The filtered and renamed map is stored in MyApplication through
                // setDeviceByIdMap.
                MyApplication.setDeviceByIdMap(deviceInfoMapTmp);
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(1);
                }
            } else {
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(0);
                }
            }
        }
    };

    // 更新状态
    private String updateStatus = "";

    // 动作
    private String actionStatus = "";

    /**
     * USB value from the latest status read; "0" makes the skip area show the no-USB-disk toast.
     */
    private String usbDriverStatus = "";

    /**
     * The one dialog this screen shows at a time; every handler dismisses the old one before
     * creating a new one.
     */
    private LoadingDialog2 alertDialog = null;

    /**
     * Read from the logger only on the resume path; "0" selects the _one variants of the three
     * counter icons.
     */
    private String updateModeValue = "";

    /**
     * The worker thread must exist before initData, because checkDeviceInfo can send message 8 and
     * that handler posts the device-list runnable to workHandler.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_update_activity_device);
        if (null == workThread) {
            workThread = new HandlerThread("getDeviceList");
        }
        workThread.start();
        if (null == workHandler) {
            workHandler = new Handler(workThread.getLooper());
        }
        activity = this;
        Intent intentFromLogMain = getIntent();
        // A missing "tag" extra gives 0.
        if (null != intentFromLogMain) {
            intentTag = intentFromLogMain.getIntExtra("tag", 0);
        }
        initViews();
        initData();
    }

    /**
     * Binds the header, counters and both list containers; the flat list has pull refresh and pull
     * load disabled. Only the back button and skip area are wired here, the popup entries are
     * wired in showUpdateModePopup.
     */
    private void initViews() {
        LinearLayout layoutBg = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(layoutBg);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(
                R.id.title_view);
        titleView.setText(getString(R.string.device_update));

        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(
                R.id.back_bt);
        skipLayout = (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(
                R.id.skip_layout);
        updateSkipButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(
                R.id.update_skip);
        updatedDeviceIcon = (ImageView) findViewById(R.id.updated_device_id);
        updatedNumText = (TextView) findViewById(R.id.updated_num);
        updatingDeviceIcon = (ImageView) findViewById(R.id.updating_device_id);
        updatingNumText = (TextView) findViewById(R.id.updating_num);
        updateFailedDeviceIcon = (ImageView) findViewById(R.id.update_failed_device_id);
        updateFailedNumText = (TextView) findViewById(R.id.update_failed_num);
        expandListView = (ExpandableListView) findViewById(R.id.expand_listview);
        updateStatusLayout = (LinearLayout) findViewById(R.id.update_statue_layout);
        moreLine = findViewById(R.id.more_line);
        listContainer = (LinearLayout) findViewById(R.id.MyListView_id);
        expandContainer = (LinearLayout) findViewById(R.id.expandListView_id);

        deviceListView = (MyListView) findViewById(R.id.device_list);
        deviceListView.setPullRefreshEnable(false);
        deviceListView.setPullLoadEnable(false);
        deviceListView.setDivider(null); // 隐藏线
        backButton.setOnClickListener(this);
        skipLayout.setOnClickListener(this);
    }

    /**
     * 初始化界面数据
     */
    private void initData() {
        // Services are created only when absent, then checkDeviceInfo starts the status check that
        // drives the rest of the screen.
        if (null == protocolService) {
            protocolService = new RegisterReader2();
        }
        if (null == deviceInfoService) {
            deviceInfoService = new AttrRangeService(activity, activity);
        }
        if (null == updateProgressService) {
            updateProgressService = new UpdateProgressFetcher();
        }
        stringCache.clear();
        isWifiMode = MyApplication.isWifiConnect();

        checkDeviceInfo();
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        // Stop flags are set first so that a task already running returns at its next check.
        isBroadcastStopped = true;
        isInverterTaskStopped = true;
        isSmartLoggerTaskStopped = true;
        MyApplication.setFlagE(false);
        com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setDebugMode(false);
        super.onDestroy();

        // Pending messages are removed before uiHandler is dropped; once it is null, background
        // code that checks it sends nothing more.
        if (null != uiHandler) {
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(5);
            uiHandler.removeMessages(14);
            uiHandler.removeMessages(18);
            uiHandler.removeMessages(9);
            uiHandler.removeMessages(16);
            uiHandler.removeMessages(8);
            uiHandler.removeMessages(13);
            uiHandler.removeMessages(15);
        }
        uiHandler = null;

        // Pending device loading and all three polls are cancelled; workThread is quit after its
        // handler reference is dropped.
        workHandler.removeCallbacks(getDeviceListRunnable);
        stopUpdateProgressTask();
        stopInverterStatusTask();
        stopSmartLoggerStatusTask();

        backButton = null;
        titleView = null;
        deviceListView = null;
        workHandler = null;
        workThread.quit();
        workThread = null;
        stringCache = null;
        ExitConfirmUtil.dismissConfirm();
        // Releases whichever AttrRangeService is current, which may be one created by
        // DeviceAdapter.
        if (deviceInfoService != null) {
            deviceInfoService.release();
        }
    }

    /**
     * onKeyDown
     *
     * @param keyCode int
     * @param event   KeyEvent
     * @return boolean
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the screen and reports the key as not handled; repeated
        // presses fall through to the base class.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0) {
            this.finish();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts the rows of updateDeviceMap by state and shows the three totals. For example, states
     * 0, 1, 1 and -1 give 1 updating, 2 finished and 1 failed. Rows are read by index, so keys
     * must be 0..n-1.
     */
    private void updateStatusCounts() {
        int updating = 0;
        int updateFinished = 0;
        int updateFailed = 0;
        for (int a = 0; a < updateDeviceMap.size(); a++) {
            int deviceUpdateState = updateDeviceMap.get(a).getUpdateState();
            if (deviceUpdateState == DeviceAdapter.UPDATING) {
                updating = updating + 1;
            } else if (DeviceAdapter.UPDATE_SUCCESS == updateDeviceMap.get(a).getUpdateState()) {
                updateFinished = updateFinished + 1;
            } else if (DeviceAdapter.UPDATE_FAIL == updateDeviceMap.get(a).getUpdateState()) {
                updateFailed = updateFailed + 1;
            }
        }
        LogUtils.logInfo("##### get updata device statue num  updating = "
                + updating + "  updatefinished =" + updateFinished
                + "  updatefailed =" + updateFailed);

        updatedNumText.setText(updateFinished + "");
        updatingNumText.setText(updating + "");
        updateFailedNumText.setText(updateFailed + "");
    }

    /**
     * Switches to the flat list and its counter bar; updateModeValue "0" selects the _one icon
     * set, any other value, including empty, the default icons.
     */
    private void showUpdatingLayout() {
        expandContainer.setVisibility(View.GONE);
        moreLine.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.VISIBLE);
        if ("0".equals(updateModeValue)) {
            updatedDeviceIcon.setImageResource(R.drawable.device_update_end_one);
            updatingDeviceIcon.setImageResource(R.drawable.device_update_ing_one);
            updateFailedDeviceIcon.setImageResource(R.drawable.device_update_fail_one);
        } else {
            updatedDeviceIcon.setImageResource(R.drawable.device_update_end);
            updatingDeviceIcon.setImageResource(R.drawable.device_update_ing);
            updateFailedDeviceIcon.setImageResource(R.drawable.device_update_fail);
        }


        updateStatusLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the grouped list and builds a new DeviceExpandableAdapter over the three
     * parallel group lists, which groupDevicesByType must already have filled.
     */
    private void showExpandList() {
        expandContainer.setVisibility(View.VISIBLE);
        listContainer.setVisibility(View.GONE);
        updateStatusLayout.setVisibility(View.GONE);
        moreLine.setVisibility(View.GONE);
        expandAdapter = new DeviceExpandableAdapter(activity, groupNames, groupIcons,
                groupDevices);
        expandListView.setAdapter(expandAdapter);
        expandListView.setGroupIndicator(null);
    }

    /**
     * Same type codes as isPidType, which takes the type string instead of the device; a null type
     * is not PID.
     */
    private boolean isPidDevice(DeviceInfo deviceInfo) {
        String type = deviceInfo.getDeviceTypeNo();
        return type != null && (type.equalsIgnoreCase("33037") || type.equalsIgnoreCase("36864"));
    }

    /**
     * Type code 33036 only; reportMessage checks the same code on a string.
     */
    private boolean isPlcDevice(DeviceInfo deviceInfo){
        String type = deviceInfo.getDeviceTypeNo();
        return type != null && type.equalsIgnoreCase("33036");
    }

    /**
     * Cancels any scheduled activation poll before scheduling a new one after period milliseconds.
     * The task itself never reschedules; refreshExpandList and refreshDeviceList do.
     */
    private void startInverterStatusTask(int period) {
        LogUtils.logInfo("##### startGetInverterStatus period= " + period + " ,isContinue = "
                + isContinueUpdate);
        stopInverterStatusTask();
        this.inverterActivateTask = new InverterActivateTask();
        TaskScheduler.scheduleOnce(inverterActivateTask, period);

    }

    private void stopInverterStatusTask() {
        if (inverterActivateTask != null) {
            inverterActivateTask.cancelFuture(true);
            inverterActivateTask = null;
        }
    }

    /**
     * Also resets progressFailCount, so each new progress chain gets its own four attempts.
     */
    private void startUpdateProgressTask(int period) {
        LogUtils.logInfo("##### startGetUpdateProgress period= " + period + " ,isContinue = "
                + isContinueUpdate);

        stopUpdateProgressTask();
        progressFailCount = 0;
        updateProgressTask = new UpdateProgressTask();
        TaskScheduler.scheduleOnce(updateProgressTask, period);


    }

    private void stopUpdateProgressTask() {
        if (updateProgressTask != null) {
            updateProgressTask.cancelFuture(true);
            updateProgressTask = null;
        }
    }

    /**
     * Same pattern for the logger-state poll, which handleSmartLoggerStatus reschedules.
     */
    private void startSmartLoggerStatusTask(int period) {
        LogUtils.logInfo("##### startGetSmartLoggerStatue period= " + period
                + " ,isContinue = " + isContinueUpdate);

        stopSmartLoggerStatusTask();
        smartLoggerStatusTask = new SmartLoggerStatusTask();
        TaskScheduler.scheduleOnce(smartLoggerStatusTask, period);

    }

    private void stopSmartLoggerStatusTask() {
        if (smartLoggerStatusTask != null) {
            smartLoggerStatusTask.cancelFuture(true);
            smartLoggerStatusTask = null;
        }
    }

    /**
     * Removing before posting leaves at most one queued load on workThread.
     */
    private void postGetDeviceList() {
        workHandler.removeCallbacks(getDeviceListRunnable);
        workHandler.post(getDeviceListRunnable);
    }

    /**
     * FillDeviceNames
     */
    private void fillDeviceNames() {
        // Only devices without a custom name are renamed. Device number "0" gets its model name.
        // Type 33280 becomes SlaveLogger plus the last two IPv4 parts, so "a.b.c.d" gives
        // "SlaveLogger(Net.c.d)". Other devices with a COM port get model(COMport-address); port 2
        // and address 5 give "model(COM2-5)"; the rest get the model name.
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo di = deviceInfoMapTmp.get(i);
            String com = di.getPort();
            String cusName = di.getDeviceNickName();
            String numName = di.getDeviceNum();
            String name = di.getDeviceModel();
            String typeCode = di.getDeviceTypeNo();
            String ip = di.getIpAddress();
            String comAddress = di.getPhysicalAddress();

            if (TextUtils.isEmpty(cusName)) {
                if (numName.equals("0")) {
                    di.setDeviceNickName(name);
                } else if (!TextUtils.isEmpty(typeCode)
                        && typeCode
                        .equalsIgnoreCase("33280")) {
                    StringBuffer sbName = new StringBuffer();
                    sbName.append("SlaveLogger");
                    if (!TextUtils.isEmpty(ip)) {
                        String[] ipStr = ip.trim().split("\\.");
                        if (ipStr.length == 4) {
                            sbName.append("(Net.").append(ipStr[2]).append(".")
                                    .append(ipStr[3]).append(")");
                        }
                    }
                    di.setDeviceNickName(sbName.toString());
                } else {
                    if (!TextUtils.isEmpty(di.getPort())) {
                        StringBuffer sb = new StringBuffer().append(name).append("(COM")
                                .append(com).append("-").append(comAddress);
                        sb.append(")");
                        di.setDeviceNickName(sb.toString());
                    } else {
                        di.setDeviceNickName(name);
                    }

                }
            }
            deviceInfoMapTmp.put(i, di);
        }
    }

    /**
     * Sorts deviceInfoMapTmp into the per-type buckets, then builds the group lists. The logger
     * itself, device number "0", is added at most once even if it shows up again, and type 33280
     * devices join the same SmartLogger group. Types not matched here go to addDeviceToGroup.
     */
    private void groupDevicesByType() {
        for (int i = 0; i < deviceInfoMapTmp.size(); i++) {
            DeviceInfo di = deviceInfoMapTmp.get(i);
            String typeCode = di.getDeviceTypeNo();
            String numName = di.getDeviceNum();
            // Device number "0" is checked before any type, so the logger lands in the SmartLogger
            // group whatever its type code.
            if (!TextUtils.isEmpty(numName) && numName.equals("0")) {
                LogUtils.logInfo("add smartLogger main item" + di.toString());
                boolean hasContain = false;
                if (smartLoggerDevices != null) {
                    for (int a = 0; a < smartLoggerDevices.size(); a++) {
                        DeviceInfo slDevice = smartLoggerDevices.get(a);
                        String deviceNum = slDevice.getDeviceNum();
                        if (deviceNum.equalsIgnoreCase("0")) {
                            hasContain = true;
                            break;
                        }
                    }
                    if (!hasContain) {
                        smartLoggerDevices.add(di);
                    }
                }
            } else if (!TextUtils.isEmpty(typeCode)) {
                if (typeCode.equalsIgnoreCase("33280")) {
                    if (smartLoggerDevices != null) {
                        smartLoggerDevices.add(di);
                    }
                } else if (typeCode.equalsIgnoreCase("32771") && sun2000V1Devices != null) {
                    LogUtils.logInfo("add sun2000V1 item");
                    sun2000V1Devices.add(di);
                } else if (typeCode.equalsIgnoreCase("32779") && sun2000HADevices != null) {
                    LogUtils.logInfo("add Sun2000HA item");
                    sun2000HADevices.add(di);
                } else if (typeCode.equalsIgnoreCase("32772") && sun2000V2R1Devices != null) {
                    LogUtils.logInfo("add sun2000V2R1 item");
                    sun2000V2R1Devices.add(di);
                } else if (typeCode.equalsIgnoreCase("32781") && sun2000V2R2USDevices != null) {
                    LogUtils.logInfo("add sun2000V2R2US item");
                    sun2000V2R2USDevices.add(di);
                } else if (typeCode.equalsIgnoreCase("32788") && sun2000V2R2LowDevices != null) {
                    LogUtils.logInfo("add sun2000V2R2LOW item");
                    sun2000V2R2LowDevices.add(di);
                } else if (typeCode.equalsIgnoreCase("34816") && fusionHomeJpDevices != null) {
                    LogUtils.logInfo("add sun2000 Home JP verion item");
                    fusionHomeJpDevices.add(di);
                } else {
                    addDeviceToGroup(typeCode, di);
                }
            }

        }
        addPrimaryGroups();
    }

    /**
     * Second half of the type table: 32774 and 32778 share the SUN2000V2R2 bucket, and codes
     * matched by neither table are left out of the grouped view.
     */
    private void addDeviceToGroup(String typeCode, DeviceInfo deviceInfo) {
        if ((typeCode.equalsIgnoreCase("32774")
                || typeCode
                .equalsIgnoreCase("32778")) && sun2000V2R2Devices != null) {
            LogUtils.logInfo("add sun2000V2R2 item");
            sun2000V2R2Devices.add(deviceInfo);
        } else if (typeCode.equalsIgnoreCase("36864")) {
            LogUtils.logInfo("add pid2000 item");
            pid2000Devices.add(deviceInfo);
        } else if (typeCode.equalsIgnoreCase("33037")) {
            LogUtils.logInfo("add pid item");
            pidDevices.add(deviceInfo);
        } else if (typeCode.equalsIgnoreCase("33036")) {
            LogUtils.logInfo("add plc item");
            plcDevices.add(deviceInfo);
        } else if (typeCode.equalsIgnoreCase("32776")) {
            LogUtils.logInfo("add sun2000V2R1C02 item");
            sun2000V2R1C02Devices.add(deviceInfo);
        } else if (typeCode.equalsIgnoreCase("33856")) {
            LogUtils.logInfo("add SUN2000V3R1 item");
            sun2000V3R1Devices.add(deviceInfo);
        } else if (typeCode
                .equalsIgnoreCase("34816")) {
            LogUtils.logInfo("add SUN2000 fusion home item");
            fusionHomeJpDevices.add(deviceInfo);
        }
    }

    /**
     * Appends groups in a fixed order: PID2000, PID, MBUS, SUN2000V1, SUN2000V2R2US,
     * SUN2000V2R2C01, SUN2000HA, then those of addSecondaryGroups. Empty buckets produce no group.
     */
    private void addPrimaryGroups() {
        if (pid2000Devices != null && !pid2000Devices.isEmpty()) {
            LogUtils.logInfo("add PID2000 group" + pid2000Devices.size());
            groupIcons.add(R.drawable.pid_v2);
            groupNames.add("SmartPID2000");
            groupDevices.add(pid2000Devices);
        }
        if (pidDevices != null && !pidDevices.isEmpty()) {
            LogUtils.logInfo("add PID group" + pidDevices.size());
            groupIcons.add(R.drawable.pid);
            groupNames.add("PID");
            groupDevices.add(pidDevices);
        }
        if (plcDevices != null && !plcDevices.isEmpty()) {
            LogUtils.logInfo("add PLC group" + plcDevices.size());
            groupIcons.add(R.drawable.plc_inner);
            groupNames.add("MBUS");
            groupDevices.add(plcDevices);
        }
        if (sun2000V1Devices != null && !sun2000V1Devices.isEmpty()) {
            LogUtils.logInfo("add SUN2000V1 group" + sun2000V1Devices.size());
            groupNames.add("SUN2000V1");
            groupIcons.add(R.drawable.sun2000_v1r1);
            groupDevices.add(sun2000V1Devices);
        }
        if (sun2000V2R2USDevices != null && !sun2000V2R2USDevices.isEmpty()) {
            LogUtils.logInfo("add sun2000V2R2US group" + sun2000V2R2USDevices.size());
            groupNames.add("SUN2000V2R2US");
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupDevices.add(sun2000V2R2USDevices);
        }
        if (sun2000V2R2LowDevices != null && !sun2000V2R2LowDevices.isEmpty()) {
            LogUtils.logInfo("add sun2000V2R2LOW group" + sun2000V2R2LowDevices.size());
            groupNames.add("SUN2000V2R2C01");
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupDevices.add(sun2000V2R2LowDevices);
        }
        if (sun2000HADevices != null && !sun2000HADevices.isEmpty()) {
            LogUtils.logInfo("add sun2000HA group" + sun2000HADevices.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000HA");
            groupDevices.add(sun2000HADevices);
        }
        addSecondaryGroups();
    }

    /**
     * Continues with SUN2000V2, SUN2000V2R2, SUN2000V2R1C02, SUN2000V3R1 and SUN2000FUSIONHOMEJP.
     * The SmartLogger group is inserted last at index 0 in all three lists, so it shows first
     * while the others keep their relative order.
     */
    private void addSecondaryGroups() {
        if (sun2000V2R1Devices != null && !sun2000V2R1Devices.isEmpty()) {
            LogUtils.logInfo("add sun2000HA group" + sun2000V2R1Devices.size());
            groupIcons.add(R.drawable.sun2000_v2r1);
            groupNames.add("SUN2000V2");
            groupDevices.add(sun2000V2R1Devices);
        }
        if (sun2000V2R2Devices != null && !sun2000V2R2Devices.isEmpty()) {
            LogUtils.logInfo("add SUN2000V2R2 group" + sun2000V2R2Devices.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000V2R2");
            groupDevices.add(sun2000V2R2Devices);
        }
        if (sun2000V2R1C02Devices != null && !sun2000V2R1C02Devices.isEmpty()) {
            LogUtils.logInfo("add SUN2000V2R1C02 group" + sun2000V2R1C02Devices.size());
            groupIcons.add(R.drawable.sun2000_v2r1);
            groupNames.add("SUN2000V2R1C02");
            groupDevices.add(sun2000V2R1C02Devices);
        }
        if (sun2000V3R1Devices != null && !sun2000V3R1Devices.isEmpty()) {
            LogUtils.logInfo("add sun2000V3R1 group" + sun2000V3R1Devices.size());
            groupIcons.add(R.drawable.sun2000_v2r2);
            groupNames.add("SUN2000V3R1");
            groupDevices.add(sun2000V3R1Devices);
        }
        if (fusionHomeJpDevices != null && !fusionHomeJpDevices.isEmpty()) {
            LogUtils.logInfo("add sun2000FusionHomeJP group" + fusionHomeJpDevices.size());
            groupIcons.add(R.drawable.fusionhome);
            groupNames.add("SUN2000FUSIONHOMEJP");
            groupDevices.add(fusionHomeJpDevices);
        }
        if (smartLoggerDevices != null && !smartLoggerDevices.isEmpty()) {
            LogUtils.logInfo("add smartLogger group" + smartLoggerDevices.size());
            // Label and icon follow the connection type read in initData.
            if (isWifiMode) {
                groupNames.add(0, "SmartLogger1000A");
                groupIcons.add(0, R.drawable.smart_logger_wifi_img);
            } else {
                groupNames.add(0, "SmartLogger2000");
                groupIcons.add(0, R.drawable.smart_logger_img);
            }
            groupDevices.add(0, smartLoggerDevices);
        }
    }

    /**
     * The logger itself, device number "0", is always updatable; any other device only when its
     * type code is one of the 13 codes listed, compared case-insensitively.
     */
    private boolean canUpdate(DeviceInfo deviceInfo) {
        String numName = deviceInfo.getDeviceNum();
        if (numName.equals("0")) {
            return true;
        } else {
            String typeCode = deviceInfo.getDeviceTypeNo();
            return typeCode.equalsIgnoreCase("32771")
                    || typeCode.equalsIgnoreCase("32772")
                    || typeCode.equalsIgnoreCase("32774")
                    || typeCode.equalsIgnoreCase("32776")
                    || typeCode.equalsIgnoreCase("32778")
                    || typeCode.equalsIgnoreCase("32779")
                    || typeCode.equalsIgnoreCase("32781")
                    || typeCode.equalsIgnoreCase("32788")
                    || typeCode.equalsIgnoreCase("33856")
                    || typeCode.equalsIgnoreCase("33037")
                    || typeCode.equalsIgnoreCase("36864")
                    || typeCode.equalsIgnoreCase("33036")
                    || typeCode.equalsIgnoreCase("34816");

        }
    }

    /**
     * Reads the logger's software and hardware versions with frame head 0; a null or failed read
     * keeps the value already in deviceInfo. Returns the same object it was given.
     */
    private DeviceInfo readDeviceInfo(DeviceInfo deviceInfo) {

        FrameHead.setHead((byte) 0);
        // 读软件版本
        RegisterData versionData = protocolService.readRegisterByAddress(activity,
                40819, 15, 7, 1);
        if (null != versionData && versionData.isSuccess()) {
            deviceInfo.setDeviceSoftVersion(versionData.getData());
        }
        // 读硬件版本
        RegisterData hardWareVersionData = protocolService.readRegisterByAddress(activity,
                40930, 10, 7, 1);
        if (null != hardWareVersionData && hardWareVersionData.isSuccess()) {
            deviceInfo.setHardwareVersion(hardWareVersionData.getData());
        }
        return deviceInfo;
    }

    /**
     * Reads running status for the special-model and PID devices of canUpdateDeviceMap in batches
     * through MultiDeviceRegister, then writes the values back. Each read carries a key such as
     * "InverterStatus5" for address 5, which is how results are matched to devices.
     */
    private void getMultiStatus() {
        Map<Integer, DeviceInfo> deviceInfoMap = canUpdateDeviceMap;
        if (deviceInfoMap == null || deviceInfoMap.isEmpty()) {
            return;
        }
        List<RegisterReadData> reads = new ArrayList<>();
        try {
            int count = 0;
            for (int t = 0; t < deviceInfoMap.size(); t++) {
                DeviceInfo deviceInfo = deviceInfoMap.get(t);
                String typeCode = deviceInfo.getDeviceTypeNo();
                int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
                // Special models read from the address DeviceUtil computes per device, PID devices
                // from 35066; other devices get no status read, and count is the number of reads
                // queued.
                if (DeviceCapabilityService.isSpecialModel(typeCode)) {   // SUN2000
                    int statusAddress = DeviceUtil.getRunningStatusAddr(deviceInfo);
                    reads.add(new RegisterReadData(statusAddress,
                            "InverterStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                    count++;
                } else if (isPidDevice(deviceInfo)) {   // PID
                    int statusAddress = 35066;
                    reads.add(new RegisterReadData(statusAddress,
                            "PIDStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                    count++;
                }
            }

            // Up to 18 reads per request. With count 40, loopCount is 3 and the batches are reads
            // 0-17, 18-35 and 36-39; with count 5 there is a single batch of 5. With count 0 the
            // modulo divides by zero and the outer catch logs it, leaving all statuses as they
            // were.
            int loopSize = 18;
            int readBatchSize = 18 * 1;
            int registerMax = 18 * 1;
            if (count < 18) {
                loopSize = count;
                readBatchSize = 1 * count;
                registerMax = 18 * count;
            }
            int loopCount = count % loopSize == 0 ? count / loopSize
                    : count / loopSize + 1;
            RegisterData result;
            Map<String, String> readDatas = new HashMap<>();
            try {
                FrameHead.setHead((byte) 0);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getMultiStatus get deviceNum NumberFormatException");
            }
            boolean isSuccess = true;
            for (int i = 0; i < loopCount; i++) {
                List<RegisterReadData> subReads = new ArrayList<>();
                // The last batch takes what is left: 40 - 2 * 18 = 4 in the example above.
                if (i == loopCount - 1) {
                    readBatchSize = count * 1 - (loopCount - 1)
                            * readBatchSize;
                }
                for (int j = 0; j < readBatchSize; j++) {
                    // When count is below 18 there is a single batch with i 0, so registerMax does
                    // not affect the index.
                    subReads.add(reads.get(i * registerMax + j));
                }
                result = new MultiDeviceRegister().getService(activity,
                        subReads, i, false);
                if (result.isSuccess()) {
                    readDatas.putAll(result.getCompoundReadsData());
                } else {
                    isSuccess = false;
                }
            }
            // All or nothing: if any batch fails or nothing came back, no device status is
            // changed.
            if (readDatas.isEmpty() || !isSuccess) {
                return;
            }
            // setInverterStatus returns the device to use; a key missing from the reply gives a
            // null status.
            for (int t = 0; t < deviceInfoMap.size(); t++) {
                DeviceInfo deviceInfo = deviceInfoMap.get(t);
                String typeCode = deviceInfo.getDeviceTypeNo();
                int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
                if (DeviceCapabilityService.isSpecialModel(typeCode)) {   // SUN2000
                    String status = readDatas.get("InverterStatus" + logicAddr);
                    deviceInfo = MyApplication.setInverterStatus(deviceInfo,
                            status);
                } else if (isPidDevice(deviceInfo)) {   // PID
                    String status = readDatas.get("PIDStatus" + logicAddr);
                    deviceInfo.setRunningStatus(status);
                }
                LogUtils.logInfo("######## DeviceStatus_  " + logicAddr + ":"
                        + deviceInfo.getRunningStatus());
            }

        } catch (Exception e) {
            LogUtils.logInfo("getMultiStatusAndDayElectric fail: "
                    + e.getMessage());
        }
    }

    /**
     * Reads software versions of the updatable devices in batches of up to 6. The logger at
     * address 0 is read on its own through readDeviceInfo; special models, PID and PLC devices
     * each queue one read with a key like "InverterVersion5", "PIDVersion5" or "PLCVersion5".
     */
    private void getMultiVersion() {

        Map<Integer, DeviceInfo> deviceInfoMap = canUpdateDeviceMap;
        if (deviceInfoMap == null || deviceInfoMap.isEmpty()) {
            return;
        }
        // deviceCount leaves out one entry, the logger read separately, so batching expects
        // exactly one device at address 0 and one queued read for each of the others.
        int deviceCount = deviceInfoMap.size() - 1;
        List<RegisterReadData> reads = new ArrayList<>();
        try {
            for (int t = 0; t < deviceInfoMap.size(); t++) {
                DeviceInfo deviceInfo = deviceInfoMap.get(t);
                int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
                LogUtils.logInfo("##########getMultiVersion logicAddr["
                        + t + "]= " + logicAddr);
                String typeCode = deviceInfo.getDeviceTypeNo();

                if (logicAddr == 0) {
                    deviceInfo = readDeviceInfo(deviceInfo);
                } else if (DeviceCapabilityService.isSpecialModel(typeCode)) {   // SUN2000
                    int versionAddr = DeviceUtil.getVersionAddrD(deviceInfo);
                    reads.add(new RegisterReadData(versionAddr,
                            "InverterVersion" + logicAddr, 15, 7, 1, "", logicAddr));
                } else if (isPidDevice(deviceInfo)) { // PID
                    int versionAddr = 34036;
                    reads.add(new RegisterReadData(versionAddr,
                            "PIDVersion" + logicAddr, 15, 7, 1, "", logicAddr));
                } else if(isPlcDevice(deviceInfo)) { // PLC
                    int versionAddr = 33126;
                    reads.add(new RegisterReadData(versionAddr,
                            "PLCVersion" + logicAddr, 15, 7, 1, "", logicAddr));
                }
            }


            // Example: 10 devices give deviceCount 9, loopCount 2, a first batch of 6 and a last
            // batch of 9 - 6 = 3; with 4 devices, deviceCount 3 fits in one batch of 3.
            int loopSize = 6;
            int readBatchSize = 6 * 1;
            int registerMax = 6 * 1;
            if (deviceCount < 6) {
                loopSize = deviceCount;
                readBatchSize = 1 * deviceCount;
                registerMax = 6 * deviceCount;
            }
            int loopCount = deviceCount % loopSize == 0 ? deviceCount / loopSize
                    : deviceCount / loopSize + 1;
            Map<String, String> readDatas = new HashMap<>();
            try {
                FrameHead.setHead((byte) 0);
            } catch (NumberFormatException e) {
                LogUtils.logInfo("getMultiVersion get deviceNum NumberFormatException");
            }
            boolean isSuccess = true;
            for (int i = 0; i < loopCount; i++) {
                List<RegisterReadData> subReads = new ArrayList<>();
                if (i == loopCount - 1) {
                    readBatchSize = deviceCount * 1 - (loopCount - 1)
                            * readBatchSize;
                }
                for (int j = 0; j < readBatchSize; j++) {
                    subReads.add(reads.get(i * registerMax + j));
                }
                LogUtils.logInfo("###### middle Service 3333");
                MultiDeviceRegister service = new MultiDeviceRegister();
                LogUtils.logInfo("###### middle Service 44444");
                RegisterData result = service.getService(activity, subReads, i,
                        false);
                if (result.isSuccess()) {
                    readDatas.putAll(result.getCompoundReadsData());
                } else {
                    isSuccess = false;
                }
            }
            // As in getMultiStatus, one failed batch leaves every batched version unchanged; the
            // logger's version from readDeviceInfo is kept either way.
            if (readDatas.isEmpty() || !isSuccess) {
                return;
            }

            for (int t = 0; t < deviceInfoMap.size(); t++) {
                DeviceInfo deviceInfo = deviceInfoMap.get(t);
                int logicAddr = Integer.parseInt(deviceInfo.getDeviceNum());
                String typeCode = deviceInfo.getDeviceTypeNo();
                if (DeviceCapabilityService.isSpecialModel(typeCode)) {   // SUN2000
                    String version = readDatas.get("InverterVersion" + logicAddr);
                    deviceInfo.setDeviceSoftVersion(version);
                } else if (isPidDevice(deviceInfo)) {   // PID
                    String version = readDatas.get("PIDVersion" + logicAddr);
                    deviceInfo.setDeviceSoftVersion(version);
                } else if(isPlcDevice(deviceInfo)) {   // PLC
                    String version = readDatas.get("PLCVersion" + logicAddr);
                    deviceInfo.setDeviceSoftVersion(version);
                }

                LogUtils.logInfo("######## DeviceVerion_  " + logicAddr
                        + ":" + deviceInfo.getDeviceSoftVersion());
            }

        } catch (Exception e) {
            LogUtils.logInfo("getMultiVersionAndDayElectric fail: "
                    + e.getMessage());
        }
    }

    /**
     * Reads software versions one device at a time for the rows of updateDeviceMap while resuming.
     * The register depends on type: 40819 for the logger (number "0", no type), 32028 for
     * supported types except 33856, 30050 for 33856, 34036 for PID and 33126 for 33036. Each
     * device read sets the frame head to the device number, and a failed read only logs and keeps
     * the old version.
     */
    private void readSoftwareVersions() {
        String typeCode;
        String devcienum;
        if (null != updateDeviceMap && !updateDeviceMap.isEmpty()) {
            for (int t = 0; t < updateDeviceMap.size(); t++) {
                DeviceInfo deviceInfo = updateDeviceMap.get(t);
                typeCode = deviceInfo.getDeviceTypeNo();
                devcienum = deviceInfo.getDeviceNum();
                RegisterData result;
                // The logger row is read with frame head 0, as in readDeviceInfo.
                if ("0".equals(devcienum) && TextUtils.isEmpty(typeCode)) {
                    FrameHead.setHead((byte) 0);
                    result = protocolService.readRegisterByAddress(activity,
                            40819, 15, 7, 1);
                    if (result != null && result.isSuccess()) {
                        deviceInfo.setDeviceSoftVersion(result.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + devcienum + "　:softversion fail");
                    }
                } else if (DeviceCapabilityService.isVersionSupported(typeCode)
                        && !typeCode.equalsIgnoreCase(
                        "33856")) {
                    // 非v3设备,切换帧头并读取软件版本
                    FrameHead.setHead((byte) (Integer.parseInt(devcienum)));
                    result = protocolService.readRegisterByAddress(activity,
                            32028, 15, 7, 1);
                    if (null != result && result.isSuccess()) {
                        deviceInfo.setDeviceSoftVersion(result.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + devcienum + "　:softversion fail");
                    }
                } else if (DeviceCapabilityService.isVersionSupported(typeCode)
                        && typeCode.equalsIgnoreCase(
                        "33856")) {
                    // V3设备,切换帧头并读取软件版本
                    FrameHead.setHead((byte) (Integer.parseInt(devcienum)));
                    result = protocolService.readRegisterByAddress(activity,
                            30050, 15, 7, 1);
                    if (null != result && result.isSuccess()) {
                        String softwareVersion = result.getData();
                        deviceInfo.setDeviceSoftVersion(softwareVersion);
                        LogUtils.logInfo("==v3 version" + softwareVersion);
                    } else {
                        LogUtils.logInfo("get devicenum" + devcienum + "　:softversion fail");
                    }
                } else if (isPidType(typeCode)) {
                    FrameHead.setHead((byte) (Integer.parseInt(devcienum)));
                    result = protocolService.readRegisterByAddress(activity,
                            34036, 15, 7, 1);
                    if (result != null && result.isSuccess()) {
                        deviceInfo.setDeviceSoftVersion(result.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + devcienum + "　:softversion fail");
                    }
                } else if (reportMessage(typeCode)) {
                    FrameHead.setHead((byte) (Integer.parseInt(devcienum)));
                    result = protocolService.readRegisterByAddress(activity,
                            33126, 15, 7, 1);
                    if (result != null && result.isSuccess()) {
                        deviceInfo.setDeviceSoftVersion(result.getData());
                    } else {
                        LogUtils.logInfo("get devicenum" + devcienum + "　:softversion fail");
                    }
                }
                LogUtils.logInfo("devcienum " + devcienum + ":softwareversion"
                        + deviceInfo.getDeviceSoftVersion());
            }
        }
        // The frame head goes back to 0 so later reads that do not set it themselves are not sent
        // with the last device's number.
        FrameHead.setHead((byte) 0);
    }

    /**
     * True only for type 33036; null or empty gives false.
     */
    private boolean reportMessage(String type) {
        boolean isReport = false;
        if (!TextUtils.isEmpty(type)
                && type.equalsIgnoreCase("33036")) {
            isReport = true;
        }
        return isReport;
    }

    /**
     * True for 33037 or 36864; null or empty gives false.
     */
    private boolean isPidType(String typeCode) {
        boolean isPid = false;
        if (!TextUtils.isEmpty(typeCode)
                && (typeCode.equalsIgnoreCase("33037")
                || typeCode.equalsIgnoreCase("36864"))) {
            isPid = true;
        }
        return isPid;
    }

    /**
     * Shows the checking progress and, on a new thread, waits for other screens' loads, reads the
     * logger state and branches: idle ("0") creates the buckets and loads the list; resuming
     * (update "1" with action "1") fetches the target package info and update mode, then loads the
     * list; anything else shows the busy dialog.
     */
    private void checkDeviceInfo() {
        LogUtils.logInfo("update checkDeviceInfo..");
        ProgressUtil.showProgress(getResources()
                .getString(R.string.smartlog_statue_checking), false);
        new Thread() {
            @Override
            public void run() {
                waitForTasksEnd();

                InverterConfig.setLoading(true, 111);

                //step1 触发获取升级信息
                readDeviceStatus();
                LogUtils.logInfo("##### updateStatus " + updateStatus
                        + " ,action = " + actionStatus);
                // For example updateStatus "1" with action "0", or an empty value after a failed
                // read, goes to the busy dialog.
                if (!("0".equals(updateStatus) || ("1".equals(updateStatus)
                        && "1".equals(actionStatus)))) {
                    if (null != uiHandler) {
                        uiHandler.sendEmptyMessage(9);
                    }
                } else {
                    if ("0".equals(updateStatus)) {// 空闲
                        initDeviceLists();
                        if (null != uiHandler) {
                            uiHandler.sendEmptyMessage(8);
                        }
                    } else if ("1".equals(updateStatus) && "1".equals(actionStatus)) {// 执行升级动作
                        // 清除缓存
                        stringCache.clear();
                        LogUtils.logInfo(
                                "featureCode " + MyApplication.publicValue);
                        // publicValue is passed as the single version to look up.
                        readTargetInfo(MyApplication.publicValue);
                        if (null != uiHandler) {
                            uiHandler.sendEmptyMessage(8);
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Waits for SmartLoggerFragmentDeviceManage to stop loading, then for SmartLoggerFragmentMain
     * to stop refreshing, each for at most 20 checks 500 ms apart, about 10 s. On the 20th check
     * the other screen's flag is forced false; each pass also calls
     * InverterConfig.setLoading(false, ...) with the code shown.
     */
    private void waitForTasksEnd() {
        int waitTime = 0;
        while (SmartLoggerFragmentDeviceManage.isLoading() && waitTime < 20) {
            InverterConfig.setLoading(false, 109);

            waitTime++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo(
                        "sleep wait SmartLoggerFragmentDeviceManage run end"
                                + e.getMessage());
            }
            if (waitTime >= 20) {
                LogUtils.logInfo(
                        "wait SmartLoggerFragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
            }
        }
        // The counter restarts, so the two waits can take about 20 s together.
        waitTime = 0;
        while (SmartLoggerFragmentMain.getRefreshing() && waitTime < 20) {
            InverterConfig.setLoading(false, 107);
            waitTime++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                LogUtils.logInfo(
                        "sleep wait SmartLoggerFragmentMain run end"
                                + e1.getMessage());
            }
            if (waitTime >= 20) {
                LogUtils.logInfo(
                        "wait SmartLoggerFragmentMain run end over 10s");
                SmartLoggerFragmentMain.setRefreshing(false);
            }
        }
    }

    /**
     * Fresh buckets and group lists for the idle path, made on the checking thread before message
     * 8 starts the load that fills them.
     */
    private void initDeviceLists() {
        smartLoggerDevices = new ArrayList<>();
        sun2000V1Devices = new ArrayList<>();
        sun2000HADevices = new ArrayList<>();
        pid2000Devices = new ArrayList<>();
        sun2000V2R2Devices = new ArrayList<>();
        sun2000V2R1Devices = new ArrayList<>();
        sun2000V2R2USDevices = new ArrayList<>();
        sun2000V2R2LowDevices = new ArrayList<>();
        pidDevices = new ArrayList<>();
        plcDevices = new ArrayList<>();
        sun2000V2R1C02Devices = new ArrayList<>();
        sun2000V3R1Devices = new ArrayList<>();
        fusionHomeJpDevices = new ArrayList<>();
        groupNames = new ArrayList<>();
        groupIcons = new ArrayList<>();
        groupDevices = new ArrayList<>();

    }

    /**
     * Looks up the target package for version and reads the update mode; on a failed read
     * updateModeValue keeps its previous value, initially empty, and the default counter icons are
     * used.
     */
    private void readTargetInfo(String version) {
        List<String> versions = new ArrayList<String>();
        versions.add(version);
        targetInfoMap = queryTargetInfo(versions);
        if (targetInfoMap != null) {
            LogUtils.logInfo("target ChrtCode:"
                    + targetInfoMap.get("ChrtCode"));
            LogUtils.logInfo("target version:"
                    + targetInfoMap.get("packageVersion"));
            LogUtils.logInfo("target packageType:"
                    + targetInfoMap.get("packageType"));
        } else {
            LogUtils.logInfo("targetInfo is null");
        }
        List<RegisterReadData> readPacks = new ArrayList<RegisterReadData>();
        readPacks.add(new RegisterReadData("updateMode", 1, 1, 1, ""));
        RegisterReader registerReader = new RegisterReader();
        // 读更新方式
        RegisterData data = registerReader.readRegisters(this,
                40834, 11, readPacks);
        // The update mode is read from register 40834 with its own readRegisters call.
        if (data.isSuccess()) {
            Map<String, String> datas = data.getCompoundReadsData();
            updateModeValue = datas.get("updateMode");
        } else {
            LogUtils.logInfo("update read device targetVersion info fail");
        }
    }

    /**
     * Uses a new PackageVersionQuery each call; the result may be null.
     */
    private Map<String, String> queryTargetInfo(List<String> versions) {
        PackageVersionQuery packagetVersionQuery = new PackageVersionQuery();
        return packagetVersionQuery.queryTargetVersion(activity, versions);
    }

    /**
     * One read of the USB, update-state and action values at 40811. On failure the three fields
     * keep their previous values, which are empty strings on the first call, so checkDeviceInfo
     * then shows the busy dialog.
     */
    private void readDeviceStatus() {
        List<RegisterReadData> readPacks = new ArrayList<RegisterReadData>();
        // 读usb状态
        readPacks.add(new RegisterReadData("usbDriver", 1, 1, 1, ""));
        // 读升级状态
        readPacks.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
        // 读动作状态
        readPacks.add(new RegisterReadData("action", 1, 1, 1, ""));
        RegisterReader registerReader = new RegisterReader();
        RegisterData data = registerReader.readRegisters(this,
                40811, 3, readPacks);
        if (data.isSuccess()) {
            LogUtils.logInfo("update read device info sucess");
            Map<String, String> datas = data.getCompoundReadsData();
            usbDriverStatus = datas.get("usbDriver");
            updateStatus = datas.get("updateStatus");
            actionStatus = datas.get("action");
        } else {
            LogUtils.logInfo("update read device info fail");
        }
    }

    /**
     * Copies deviceInfoMapTmp into deviceInfoMap, skipping null entries and renumbering: keys 0,
     * 1, 2 with 1 null become keys 0 and 1. Only keys 0..size-1 are looked at.
     */
    private void copyDeviceInfoMap() {
        deviceInfoMap.clear();
        int size = deviceInfoMapTmp.size();
        int m = 0;
        for (int t = 0; t < size; t++) {
            DeviceInfo deviceInfo1 = deviceInfoMapTmp.get(t);
            if (deviceInfo1 != null) {
                deviceInfoMap.put(m, deviceInfo1);
                m++;
                LogUtils.logInfo("#### logger update info = " + deviceInfo1);

            }
        }
    }

    /**
     * Inflates the mode menu below the skip button and wires its two entries to onClick.
     */
    private void showUpdateModePopup() {
        LinearLayout layout = (LinearLayout) LayoutInflater.from(this).inflate(
                R.layout.smart_logger_update_mode_select, null);
        LinearLayout menuMain = (LinearLayout) layout.findViewById(R.id.main);
        broadcastUpdateLayout = (LinearLayout) layout.findViewById(R.id.broadcast_update);
        unicastUpdateLayout = (LinearLayout) layout.findViewById(R.id.unicast_update);

        broadcastUpdateLayout.setOnClickListener(this);
        unicastUpdateLayout.setOnClickListener(this);

        modePopup = new DelayedDismissPopupWindow(this);

        modePopup.setBackgroundDrawable(new BitmapDrawable());
        modePopup.setTouchable(true);// 设置PopupWindow可触摸
        modePopup.setOutsideTouchable(true);// 设置非PopupWindow区域可触摸
        modePopup.setContentView(layout);
        // 设置弹出窗体的宽
        modePopup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        // 设置弹出窗体的高
        modePopup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        // 显示窗口
        modePopup.showAsDropDown(updateSkipButton, 0, themeHelper.scaleHeightDiagonal(1));
        themeHelper.adjustView(menuMain);
        modePopup.update();
        InverterConfig.setLoadingFlag(true);
    }

    /**
     * Skip area: refused with a toast while updateStatus is not "0" or when the USB value is "0".
     * When MyApplication.isInverterUpgrade() is true SmartLoggerDeviceSelectActivity2 opens
     * directly with type "1"; otherwise the mode popup is shown.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.skip_layout) {// 升级跳转
            if (!"0".equals(updateStatus)) {
                ToastUtil.showToast(getResources().getString(
                        R.string.device_busy));
                return;
            } else if ("0".equals(usbDriverStatus)) {
                ToastUtil.showToast(getResources().getString(R.string.no_udisk));
                return;
            }
            if (MyApplication.isInverterUpgrade()) {// 不显示广播升级
                Intent skipIntent = new Intent(this,
                        SmartLoggerDeviceSelectActivity2.class);
                skipIntent.putExtra("type", "1");
                startActivity(skipIntent);
            } else {
                showUpdateModePopup();
            }
        } else if (id == R.id.broadcast_update) {// 广播升级
            // Both mode entries only record selectedMode and send message 16, which stops this
            // screen's work before opening the selection screen.
            selectedMode = 0;
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(16);
            }
        } else if (id == R.id.unicast_update) {// 单播升级
            selectedMode = 1;
            if (null != uiHandler) {
                uiHandler.sendEmptyMessage(16);
            }
        } else if (id == R.id.back_bt) {// 返回
            finish();
        }
    }

    /**
     * 设备列表适配器
     */
    class DeviceAdapter extends BaseAdapter {
        // 正在更新
        public static final int UPDATING = 0;

        // 更新成功
        public static final int UPDATE_SUCCESS = 1;

        // 更新失败
        public static final int UPDATE_FAIL = -1;

        private Map<Integer, Integer> statusIconMap = new HashMap<Integer, Integer>();

        private Context context;

        /**
         * The map given to the constructor, the same object as updateDeviceMap in
         * checkoutUpdateDevices, so rows change when the activity updates that map and calls
         * notifyDataSetChanged.
         */
        private Map<Integer, DeviceInfo> deviceMap;

        /**
         * The constructor releases and replaces the activity's deviceInfoService field, and
         * onDestroy releases whichever instance is current.
         */
        public DeviceAdapter(Context context, Activity activity,
                             Map<Integer, DeviceInfo> deviceMap) {
            this.context = context;
            this.deviceMap = deviceMap;
            if (deviceInfoService != null) {
                deviceInfoService.release();
            }
            deviceInfoService = new AttrRangeService(activity, context);
            statusIconMap.put(0, R.drawable.inverter_running);
            statusIconMap.put(1, R.drawable.inverter_offline);
            statusIconMap.put(2, R.drawable.inverter_standby);
            statusIconMap.put(3, R.drawable.inverter_standby);
            statusIconMap.put(4, R.drawable.inverter_loading);
        }

        /**
         * 获取版本
         *
         * @param deviceInfo 设备信息
         * @return String 版本号
         */
        public String getVersionText(DeviceInfo deviceInfo) {
            String secondV = deviceInfo.getHardwareVersion();
            String versionText = "";
            // "NA" when both versions are empty. When the target info has ChrtCode "-32508" and
            // packageType "-96" or "-127", the hardware version is shown; otherwise the software
            // version, which may be empty if only the hardware version is set.
            if (TextUtils.isEmpty(deviceInfo.getDeviceSoftVersion())
                    && TextUtils.isEmpty(secondV)) {
                versionText = "NA";
            } else {
                if (null != targetInfoMap
                        && "-32508"
                        .equals(targetInfoMap.get("ChrtCode"))
                        && ("-96".equals(targetInfoMap.get("packageType")) || "-127"
                        .equals(targetInfoMap.get("packageType")))) {
                    versionText = deviceInfo.getHardwareVersion();
                } else {
                    versionText = deviceInfo.getDeviceSoftVersion();
                }

            }
            return versionText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            ViewHolder holder = null;
            // Rows are looked up with the position as map key; a missing key returns a null view.
            DeviceInfo device = deviceMap.get(position);
            if (device == null) {
                return null;
            }
            // Holder reuse: a new row is inflated and bound only when no recycled view is passed
            // in.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.smart_logger_update_item, null);
                bindViews(convertView, holder);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            LogUtils.logInfo("xxxx deviceInfo = " + device);
            String deviceName = device.getDeviceNickName();
            String deviceNum = device.getDeviceNum();
            String customName = device.getDeviceNickName();
            String type = device.getDeviceTypeNo();
            String isActivate = device.getActivateStatus();
            if (!TextUtils.isEmpty(customName)) {
                holder.deviceName.setText(customName);
            } else {
                holder.deviceName.setText(deviceName);
            }
            // Every row shows the same target version from targetInfoMap, or "NA" when there is
            // none.
            if (null != targetInfoMap
                    && !TextUtils.isEmpty(targetInfoMap.get("packageVersion"))) {
                LogUtils.logInfo("######## target Addr: " + deviceNum + "version:"
                        + targetInfoMap.get("packageVersion"));
                holder.targetVersion
                        .setText(targetInfoMap.get("packageVersion"));
            } else {
                holder.targetVersion.setText("NA");
            }
            holder.currentVersion.setText(getVersionText(device));
            String updateState = device.getUpdateStatus();
            int progress = device.getUpdateProgress();
            // Activation state is shown only for types DeviceCapabilityService.isVersionSupported
            // accepts: empty or "0" shows free, "1" waiting for activation, "2" activating; any
            // other value leaves the text unchanged.
            if (DeviceCapabilityService.isVersionSupported(type)) {
                if (TextUtils.isEmpty(isActivate)) {
                    holder.activateStatus.setText(
                            getResources().getString(R.string.active_status)
                                    + " "
                                    + getResources()
                                    .getString(R.string.free_state));
                    LogUtils.logInfo("*******activateStatus is: default free");
                } else if (isActivate.equals("0")) {
                    holder.activateStatus.setText(
                            getResources().getString(R.string.active_status)
                                    + " "
                                    + getResources()
                                    .getString(R.string.free_state));
                    LogUtils.logInfo("*******activateStatus is: free");
                } else if (isActivate.equals("1")) {
                    holder.activateStatus.setText(getResources().getString(
                            R.string.active_status)
                            + " "
                            + getResources().getString(
                            R.string.Waiting_activation_state));
                    LogUtils.logInfo("*******activateStatus is: waiting activate");
                } else if (isActivate.equals("2")) {
                    holder.activateStatus.setText(getResources().getString(
                            R.string.active_status)
                            + " "
                            + getResources().getString(
                            R.string.activating_state));
                    LogUtils.logInfo("*******activateStatus is: activating");
                }
                holder.activateStatusLayout.setVisibility(View.VISIBLE);
            } else {
                holder.activateStatusLayout.setVisibility(View.GONE);
            }
            // A recycled row may carry the spinning animation of an earlier row, so it is cleared
            // before the state is applied.
            holder.updateIcon.clearAnimation();
            // Status "0" is finished, "1" updating with a spinning icon, "2" failed with the fail
            // bar style, "5" delayed activation shown with the finished icon; an empty status only
            // sets the free text.
            if (TextUtils.isEmpty(updateState)) {
                holder.updateStatus.setText(getResources().getString(
                        R.string.free_state));
            } else if (updateState.equals("0")) {
                holder.updateStatus.setText(getResources().getString(
                        R.string.upgrade_finish));
                holder.updateIcon.setImageResource(R.drawable.icon_finished);
                holder.updateStatus.setTextColor(getResources().getColor(
                        R.color.up_green));
                holder.updateProgress.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upbar_define_style));
            } else if (updateState.equals("1")) {
                holder.updateStatus.setText(getResources().getString(
                        R.string.upgradeing));
                holder.updateIcon.setImageResource(R.drawable.icon_updating2);
                // Created once and shared: a full turn every 500 ms around the icon centre,
                // repeating until cleared.
                if (null == rotateAnimation) {
                    rotateAnimation = new RotateAnimation(0, 360,
                            Animation.RELATIVE_TO_SELF, 0.5f,
                            Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(500);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                holder.updateIcon.startAnimation(rotateAnimation);
                holder.updateStatus.setTextColor(getResources().getColor(
                        R.color.up_green));
                holder.updateProgress.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upbar_define_style));
            } else if (updateState.equals("2")) {
                holder.updateStatus.setText(getResources().getString(
                        R.string.upgrade_failed));
                holder.updateIcon.setImageResource(R.drawable.icon_failed);
                holder.updateStatus.setTextColor(getResources().getColor(
                        R.color.up_fail));
                holder.updateProgress.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upbar_fail_style));
            } else if (updateState.equals("5")) {
                holder.updateStatus.setText(getResources().getString(
                        R.string.delay_active));
                holder.updateIcon.setImageResource(R.drawable.icon_finished);
                holder.updateStatus.setTextColor(getResources().getColor(
                        R.color.up_green));
                holder.updateProgress.setProgressDrawable(getResources()
                        .getDrawable(R.drawable.upbar_define_style));
            }
            // Progress is clamped to 0..100 for both bar and text: the initial -1 shows 0%, 150
            // would show 100%, and 40 shows 40%.
            if (progress < 0) {
                holder.updateProgress.setProgress(0);
                holder.progressNum.setText("0%");
            } else if (progress > 100) {
                holder.updateProgress.setProgress(100);
                holder.progressNum.setText("100%");
            } else {
                holder.updateProgress.setProgress(progress);
                holder.progressNum.setText(progress + "%");
            }
            holder.progressLayout.setVisibility(View.VISIBLE);
            holder.targetVersionLayout.setVisibility(View.VISIBLE);

            setIconByTypeAndStatus(holder, type, device);

            return convertView;
        }

        /**
         * Special models use their running status and type, other typed devices MyApplication's
         * device status image, and a typeless row with number "0" is the logger with the wifi or
         * wired online icon. Any other row keeps the image the view already had.
         */
        private void setIconByTypeAndStatus(ViewHolder holder, String type,
                                            DeviceInfo deviceInfo) {
            String numName = deviceInfo.getDeviceNum();
            if (DeviceCapabilityService.isSpecialModel(type)) {   // SUN2000
                setIconByStatus(holder, deviceInfo.getRunningStatus(), type,
                        deviceInfo);
            } else if (!TextUtils.isEmpty(type)) {
                setIconByInverter(holder, deviceInfo);
            } else if (numName.equals("0")) {
                // SmartLogger的处理
                if (isWifiMode) {
                    holder.deviceImage
                            .setImageResource(R.drawable.smart_logger_wifi_online);
                } else {
                    holder.deviceImage
                            .setImageResource(R.drawable.smart_logger_online);
                }
            }
        }

        private void setIconByInverter(ViewHolder holder, DeviceInfo deviceInfo) {
            int iconId = MyApplication.getDeviceStatusImage(deviceInfo);
            holder.deviceImage.setImageResource(iconId);
        }

        private void setIconByStatus(ViewHolder holder, String status,
                                     String type, DeviceInfo deviceInfo) {
            // Without a status or a type the image is left unchanged.
            if (TextUtils.isEmpty(status) || TextUtils.isEmpty(type)) {
                return;
            }
            int iconId = MyApplication.getInverterStatusImage(
                    type, status, deviceInfo);
            holder.deviceImage.setImageResource(iconId);
        }

        private void bindViews(View convertView, ViewHolder holder) {
            holder.deviceImage = (ImageView) convertView
                    .findViewById(R.id.device_img);
            holder.deviceName = (TextView) convertView
                    .findViewById(R.id.device_name);
            holder.currentVersion = (TextView) convertView
                    .findViewById(R.id.current_version);
            holder.targetVersion = (TextView) convertView
                    .findViewById(R.id.target_version);
            holder.activateStatus = (TextView) convertView
                    .findViewById(R.id.activate_status);
            holder.progressNum = (TextView) convertView
                    .findViewById(R.id.progress_num);
            holder.updateStatus = (TextView) convertView
                    .findViewById(R.id.update_status);
            holder.activateStatusLayout = (LinearLayout) convertView
                    .findViewById(R.id.activate_status_layout);
            holder.updateIcon = (ImageView) convertView
                    .findViewById(R.id.update_icon);
            holder.updateProgress = (ProgressBar) convertView
                    .findViewById(R.id.update_progress);
            holder.progressLayout = (LinearLayout) convertView
                    .findViewById(R.id.progress_layout);
            holder.targetVersionLayout = (LinearLayout) convertView
                    .findViewById(R.id.target_version_layout);
        }

        @Override
        public int getCount() {
            // Count equals map size, so positions 0..size-1 must all be keys.
            return deviceMap.size();
        }

        @Override
        public Object getItem(int position) {
            return deviceMap.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Caches a row's child views so getView does not search the layout on every bind.
         */
        private final class ViewHolder {
            private ImageView deviceImage = null;

            private TextView deviceName = null;

            private TextView currentVersion = null;

            private TextView targetVersion = null;

            private TextView activateStatus = null;

            private TextView progressNum = null;

            private TextView updateStatus = null;

            private ImageView updateIcon = null;

            private LinearLayout activateStatusLayout = null;

            private LinearLayout progressLayout = null;

            private LinearLayout targetVersionLayout = null;

            private ProgressBar updateProgress = null;
        }
    }

    /**
     * The type Inverter activate task.
     *
     */
    class InverterActivateTask extends ScheduledTask {

        /**
         * Returns without posting when stopped, when the current activity is not this screen, or
         * when updateDeviceList is empty. The next poll is scheduled only from the message
         * handlers, so any of these returns ends the polling chain.
         */
        @Override
        public void run() {
            if (isInverterTaskStopped) {
                return;
            }
            Activity activity = InverterConfig.getCurrentActivity();
            if (!(activity instanceof SmartLoggerDeviceUpdateListActivity2)) {
                return;
            }
            if (null == updateDeviceList || updateDeviceList.isEmpty()) {
                return;
            }
            LogUtils.logInfo("##### start InverterActivateStatus()");

            // Each read is bracketed by InverterConfig.setLoading true and false with the codes
            // shown.
            InverterConfig.setLoading(true, 212);
            queryActivateStatus();
            InverterConfig.setLoading(false, 212);

            InverterConfig.setLoading(true, 213);

            // readDeviceStatus refreshes updateStatus, which refreshExpandList and
            // refreshDeviceList check to decide whether to keep polling.
            readDeviceStatus();
            InverterConfig.setLoading(false, 213);
            if (isContinueMode) {
                InverterConfig.setLoading(true, 214);
                readSoftwareVersions();
                InverterConfig.setLoading(false, 214);
            }

            // The idle grouped list is refreshed with 18, the resumed flat list with 14; both
            // handlers schedule the next poll.
            if (uiHandler != null) {
                if (!isContinueMode) {
                    uiHandler.sendEmptyMessage(18);
                } else {
                    uiHandler.sendEmptyMessage(14);
                }
            }
        }

        /**
         * Reads activation state for every device of updateDeviceList from address 32377 with keys
         * like "ActivateStatus5", in batches of up to 30, and stores each value with
         * setActivateStatus. Any failed batch leaves all devices unchanged.
         */
        private void queryActivateStatus() {
            List<DeviceInfo> devices = updateDeviceList;
            if (null == devices || devices.isEmpty()) {
                return;
            }
            int r = devices.size();

            List<RegisterReadData> reads = new ArrayList<>();
            try {
                for (int t = 0; t < devices.size(); t++) {
                    int logicAddr = Integer.parseInt(devices.get(t)
                            .getDeviceNum());
                    LogUtils.logInfo("##########getMultiActivate logicAddr["
                            + t + "]= " + logicAddr);
                    int versionAddr = 32377;
                    reads.add(new RegisterReadData(versionAddr,
                            "ActivateStatus" + logicAddr, 1, 1, 1, "", logicAddr));
                }

                // Example: 45 devices give loopCount 2 with batches of 30 and 45 - 30 = 15; 12
                // devices give a single batch of 12.
                int loopSize = 30;
                int readBatchSize = 30 * 1;
                int registerMax = 30 * 1;
                if (r < 30) {
                    loopSize = r;
                    readBatchSize = 1 * r;
                    registerMax = 30 * r;
                }
                LogUtils.logInfo("####### getSun2000MultiActivate loopSize = "
                        + loopSize);
                int loopCount = r % loopSize == 0 ? r / loopSize
                        : r / loopSize + 1;
                LogUtils.logInfo("####### getSun2000MultiActivate loopNum = "
                        + loopCount);
                Map<String, String> readDatas = new HashMap<>();
                try {
                    FrameHead.setHead((byte) 0);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("getMultiActivate get deviceNum NumberFormatException");
                }
                boolean isSuccess = true;
                for (int i = 0; i < loopCount; i++) {
                    List<RegisterReadData> subReads = new ArrayList<>();
                    if (i == loopCount - 1) {
                        readBatchSize = r * 1 - (loopCount - 1)
                                * readBatchSize;
                    }
                    for (int j = 0; j < readBatchSize; j++) {
                        subReads.add(reads.get(i * registerMax + j));
                    }
                    RegisterData result = new MultiDeviceRegister().getService(
                            activity, subReads, i,
                            false);
                    if (result.isSuccess()) {
                        readDatas.putAll(result.getCompoundReadsData());
                    } else {
                        isSuccess = false;
                    }
                }
                if (readDatas.isEmpty() || !isSuccess) {
                    return;
                }

                for (int t = 0; t < devices.size(); t++) {
                    int logicAddr = Integer.parseInt(devices.get(t).getDeviceNum());
                    // A device missing from the reply gets a null activation status, which getView
                    // shows as free where activation is displayed.
                    devices.get(t).setActivateStatus(readDatas.get("ActivateStatus" + logicAddr));
                    LogUtils.logInfo("######## DeviceActivateStatus_" + logicAddr + ":"
                            + devices.get(t).getActivateStatus());
                }

            } catch (Exception e) {
                LogUtils.logInfo("getMultiStatusAndDayElectric fail: "
                        + e.getMessage());
            }

        }

    }

    /**
     * Fetches the logger's packed progress records, parses them into updateStatus and
     * progressBeanMap, and sends message 11 or 5; it never reschedules itself, the handlers do.
     */
    class UpdateProgressTask extends ScheduledTask {

        @Override
        public void run() {
            // Once progress polling is stopped, any later scheduled run returns at once.
            if (isBroadcastStopped)
                return;
            // Retries at once after a failed read: failures 1 to 3 loop again, a good read resets
            // the count to 0 and ends the loop, and the fourth failure stops the task, sends 13
            // and ends the loop.
            do {
                byte[] logArr;
                // fetchAllPages is used when MyApplication.isInverterUpgrade() is true,
                // fetchUpdateProgress otherwise.
                if (MyApplication.isInverterUpgrade()) {
                    logArr = updateProgressService.fetchAllPages(SmartLoggerDeviceUpdateListActivity2.this);
                } else {
                    logArr = updateProgressService.fetchUpdateProgress(SmartLoggerDeviceUpdateListActivity2.this);
                }

                if (logArr != null) {
                    LogUtils.logMessage("get the update progress logArr:"
                            + HexConvertUtil.bytesToSpacedHexUpper(logArr));
                    LogUtils.logMessage("00000000 get the update progress data size:" + (logArr.length / 3));
                } else {
                    LogUtils.logMessage("####### update progress is null");
                }
                // Records are 3 bytes each, so null or a length that is not a multiple of 3 counts
                // as a failure; an empty array passes and yields no records.
                if (logArr != null && logArr.length % 3 == 0) {
                    progressFailCount = 0;
                    progressBeanMap.clear();
                    parseProgressData(logArr);
                    LogUtils.logInfo("######## isContinue = " + isContinueUpdate);
                    if (null != uiHandler) {
                        if (isContinueUpdate) {
                            LogUtils.logInfo("##### send UPDATE_PROGRESS_INFO_CONTINUE");
                            uiHandler
                                    .sendEmptyMessage(11);
                        } else {
                            LogUtils.logInfo("##### send UPDATE_PROGRESS_INFO");
                            uiHandler.sendEmptyMessage(5);
                        }
                    }
                } else {
                    LogUtils.logMessage(
                            "GetUpdateProgressTask get the log content fail,strLen");
                    progressFailCount++;
                    if (progressFailCount > 3) {
                        stopUpdateProgressTask();
                        if (null != uiHandler) {
                            uiHandler.sendEmptyMessage(13);
                        }
                    }
                }
            } while (progressFailCount > 0 && progressFailCount < 4);
        }

        /**
         * Splits logArr into 3-byte records of logic address, status and progress, each byte
         * turned into a string by HexConvertUtil.bytesToDecimalString. The first record describes
         * the whole update and sets updateStatus; the rest go into progressBeanMap by address, so
         * a 9-byte array gives one overall record and two device records.
         */
        private void parseProgressData(byte[] logArr) {
            progressBeanMap.clear();
            int length = logArr.length;
            int i = 0;
            int t = 0;
            while (i < length) {
                UpdateProgressBean bean = new UpdateProgressBean();
                bean.setDeviceLogicAddr(HexConvertUtil
                        .bytesToDecimalString(new byte[]{logArr[t * 3]}));
                bean.setUpdateStatus(HexConvertUtil
                        .bytesToDecimalString(new byte[]{logArr[(t * 3 + 1)]}));
                bean.setUpdateProgress(HexConvertUtil
                        .bytesToDecimalString(new byte[]{logArr[(t * 3 + 2)]}));
                // An overall status of "1" keeps the screen in the updating state; anything else
                // means done, so updateStatus becomes "0" and setFlagE is cleared.
                if (t == 0) {
                    if ("1".equals(bean.getUpdateStatus())) {
                        // 判断是否是更新状态
                        updateStatus = "1";
                    } else {
                        updateStatus = "0";
                        MyApplication.setFlagE(false);
                    }
                } else {
                    // A repeated address replaces the earlier record.
                    progressBeanMap.put(bean.getDeviceLogicAddr(), bean);
                }
                i = i + 3;
                t++;
            }
            LogUtils.logInfo("##### devicenum in progress map = " + progressBeanMap.size());
        }

    }

    /**
     * Polls the logger's USB, update-state and action values when no special-model device needs
     * activation polling, and sends 17 so handleSmartLoggerStatus can reschedule or close the
     * screen.
     */
    class SmartLoggerStatusTask extends ScheduledTask {

        @Override
        public void run() {
            if (isSmartLoggerTaskStopped)
                return;
            stringCache.clear();
            InverterConfig.setLoading(true, 213);
            List<RegisterReadData> readPacks = new ArrayList<RegisterReadData>();
            // 读usb状态
            readPacks.add(new RegisterReadData("USBDriver", 1, 1, 1, ""));
            // 读升级状态
            readPacks.add(new RegisterReadData("updateStatus", 1, 1, 1, ""));
            // 读动作状态
            readPacks.add(new RegisterReadData("action", 1, 1, 1, ""));
            RegisterReader registerReader = new RegisterReader();
            RegisterData data = registerReader.readRegisters(
                    SmartLoggerDeviceUpdateListActivity2.this, 40811,
                    3, readPacks);
            InverterConfig.setLoading(false, 213);
            // On a failed read no message is sent, which ends this polling chain.
            if (data.isSuccess()) {
                Map<String, String> datas = data.getCompoundReadsData();
                usbDriverStatus = datas.get("USBDriver");
                updateStatus = datas.get("updateStatus");
                actionStatus = datas.get("action");
                LogUtils.logInfo("usbDriver:" + usbDriverStatus + "usbDriver:"
                        + usbDriverStatus + "action:" + actionStatus);

                if (null != uiHandler) {
                    uiHandler.sendEmptyMessage(17);
                }

            } else {
                LogUtils.logInfo("update read device info fail");
            }

            // While resuming, software versions are re-read after message 17 has already been
            // sent.
            if (isContinueMode) {
                InverterConfig.setLoading(true, 232);

                readSoftwareVersions();
                InverterConfig.setLoading(false, 232);
            }
        }

    }
}
