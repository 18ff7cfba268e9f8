/*
 * Confirms SmartLogger upgrade packages grouped by device model and starts them one after another
 * on a worker thread. onCreate reads the "type" extra, then initViews, then loadData. loadData
 * calls fillDeviceGroups, which builds updateInfos and deviceGroups as parallel lists, and passes
 * both to DeviceSelectAdapter. startUpgrade calls startUpdateService for each package, flagging
 * only the last one, and keeps a state string that decides the end. That state either lets the
 * handler show the success dialog that opens SmartLoggerDeviceUpdateListActivity2, or keeps the
 * worker's Looper running until a failure prompt's confirm quits it.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.DeviceSelectAdapter;
import com.huawei.pv.inverterapp.update.FirmwareUpdateHelper;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.wifi.protocol.InverterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Confirms the SmartLogger upgrade packages grouped by device model.
 */
public class SmartLoggerDeviceUpdateConfirmActivity2 extends BaseActivity {

    /**
     * Parsed from the "type" extra; only the values 0 and 100 set isAllDevices.
     */
    private int updateType;
    private TextView titleView;
    private ImageView backButton;
    private RelativeLayout nextSkipLayout;
    private TextView nextSkipTextView;

    private ImageView updateFileIcon;
    private TextView versionNameView;
    private TextView fileSizeView;
    private TextView selectedDeviceNumView;

    private ExpandableListView deviceListView = null;

    private Activity activity;
    private String fileSize = "";
    private boolean isWifi;
    private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    private boolean isAllDevices = false;

    /**
     * Index i of updateInfos is the package for the device list at index i of deviceGroups;
     * fillDeviceGroups always adds to both together.
     */
    private List<UpdateInfoBean> updateInfos = new ArrayList<>();
    private List<List<DeviceInfo>> deviceGroups = new ArrayList<>();
    private DeviceSelectAdapter adapter;

    /**
     * Prompt dialog
     */
    private LoadingDialog2 dialog = null;

    /**
     * Shows the upgrade result on the main thread
     */
    private Handler handler = new Handler() {
        // Receives what == 1 at most once per startUpgrade, after the loop ends in state "true".
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    LogUtils.logInfo("我从这里路过");
                    // End the dialog box
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Login mode 3 gets the WiFi success text, and every other mode gets the
                    // general one.
                    String message = 3 == MyApplication.getLoginMode()
                            ? getResources().getString(R.string.wifi_create_success)
                            : getResources().getString(R.string.create_success);
                    dialog = new LoadingDialog2(SmartLoggerDeviceUpdateConfirmActivity2.this, message,
                            false) {
                        public void onConfirm() {
                            dismiss();
                            // Confirming turns on debug mode and returns to the list screen with
                            // CLEAR_TOP and tag 100.
                            InverterConfig.setDebugMode(true);
                            Intent tempIntent = new Intent(activity, SmartLoggerDeviceUpdateListActivity2.class);
                            tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            tempIntent.putExtra("tag", 100);
                            startActivity(tempIntent);
                        }
                    };
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception e) {
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_update_activity_check_comfirm);

        Intent intent = getIntent();
        if (intent != null) {
            // The "type" extra must be a decimal integer string, or parseInt throws.
            updateType = Integer.parseInt(intent.getStringExtra("type"));
        }

        if (0 == updateType || 100 == updateType) {
            isAllDevices = true;
        } else {
            isAllDevices = false;
        }
        activity = this;

        // Order matters: loadData sets the adapter on the list that initViews looks up.
        initViews();
        loadData();
    }

    /**
     * Initialize the view
     */
    private void initViews() {

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);

        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.confirm_check));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        RelativeLayout skipLayout =
                (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipLayout.setVisibility(View.GONE);
        nextSkipLayout =
                (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_layout);
        nextSkipTextView =
                (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_textview);
        nextSkipTextView.setText(getResources().getString(R.string.esn_save_bt));

        deviceListView = (ExpandableListView) findViewById(R.id.device_confirm_listview);
        updateFileIcon = (ImageView) findViewById(R.id.update_file_id);
        versionNameView = (TextView) findViewById(R.id.version_name_id);
        fileSizeView = (TextView) findViewById(R.id.file_size_id);
        selectedDeviceNumView = (TextView) findViewById(R.id.selected_device_num);
        backButton.setOnClickListener(this);
        nextSkipLayout.setOnClickListener(this);
    }

    /**
     * Data loading module
     */
    private void loadData() {

        // Must run before the adapter is created, because the adapter is given the lists it fills.
        fillDeviceGroups();
        isWifi = MyApplication.isWifiConnect();

        adapter = new DeviceSelectAdapter(this, updateInfos, deviceGroups);
        deviceListView.setAdapter(adapter);
        // A null indicator removes the default expand arrow from the groups.
        deviceListView.setGroupIndicator(null);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.next_skip_layout:
                // Request the upgrade
                startUpgrade();
                break;
            default:
                break;
        }
    }

    /**
     * Upgrades the packages of all device models one after another.
     */
    private void startUpgrade() {
        // The progress is shown on the calling thread before the worker starts.
        ProgressUtil.showProgress(getResources().getString(R.string.request_update), false);

        new Thread() {
            public void run() {
                // Gives the worker a Looper, which showPrompt captures so the prompt's confirm can
                // stop this thread.
                Looper.prepare();
                LogUtils.logInfo("size--->" + MyApplication.getDeviceByIdMap().size());
                // With no packages the loop never runs; the progress is hidden after it and no
                // success dialog is sent.
                String upgradeSuccess = "-1";
                for (int i = 0; i < updateInfos.size(); i++) {
                    UpdateInfoBean infoBean = updateInfos.get(i);
                    boolean ispackage = false;
                    // Only the last package is flagged, e.g. with three packages the flags are
                    // false, false, true.
                    if (i == updateInfos.size() - 1) {
                        ispackage = true;
                    }
                    int result = FirmwareUpdateHelper
                            .startUpdateService(activity, isAllDevices, infoBean, ispackage);
                    LogUtils.logInfo("result = " + result);
                    // Result 0 marks success and moves on, and 1 and 2 show their error and stop
                    // the loop. Result 3 resets the state to "-1" and moves on, while other
                    // results leave the state as it was. Result 3 comes only for the packages
                    // before the last and 0 only for the last, so 0 is never followed by 3.
                    if (result == 0) {
                        upgradeSuccess = "true";
                        onUpgradeSucceeded();
                    } else if (1 == result) {
                        upgradeSuccess = "false";
                        onUpgradeFailed();
                        break;
                    } else if (2 == result) {
                        upgradeSuccess = "false";
                        onStartupFailed();
                        break;
                    } else if (result == 3) {
                        upgradeSuccess = "-1";
                        LogUtils.logInfo("继续下个4107：" + (i));
                    }
                }
                // The dialog shows only when the final state is "true", e.g. results 3, 3, 0 give
                // states "-1", "-1", "true" and the dialog appears. Results 3, 1 stop at "false"
                // and show no dialog.
                if (handler != null && "true".equals(upgradeSuccess)) {
                    handler.sendEmptyMessage(1);
                }
                if (updateInfos.isEmpty()) {
                    ProgressUtil.hideProgress();
                }
                // The Looper runs only while a failure dialog waits for its confirm button.
                if (!"false".equals(upgradeSuccess) || activity.isFinishing()) {
                    // Quitting before loop makes loop return at once, so the thread ends for
                    // states "true" and "-1". It also ends when the screen is finishing, since
                    // showPrompt then showed nothing to wait for.
                    Looper.myLooper().quit();
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Upgrade started for one package
     */
    private void onUpgradeSucceeded() {

        // Called for each package whose result is 0; it only hides the progress and logs, and the
        // success dialog comes later from the handler.
        ProgressUtil.hideProgress();
        LogUtils.logInfo("Smartlogger start upgrade!");
        LogUtils.reportSuccess("Smartlogger start upgrade!");
    }

    /**
     * Upgrade failed
     */
    private void onUpgradeFailed() {

        ProgressUtil.hideProgress();
        String message = getResources().getString(R.string.request_update_fail);

        // Flag 0 means no device to update, 6 means busy and 2 gives upgrade_need_but; every other
        // value gives upgrade_failed.
        int flag = FirmwareUpdateHelper.getRequestUpdateFlag();
        LogUtils.logInfo("#########flag :" + flag);

        switch (flag) {
            case 0:
                message = getResources().getString(R.string.no_updatedevice);
                break;
            case 6: {
                message = getResources().getString(R.string.device_busy);
                break;
            }
            case 2: {
                message = getResources().getString(R.string.upgrade_need_but);
                break;
            }
            default:
                message = getResources().getString(R.string.upgrade_failed);
                break;
        }

        showPrompt(message);
    }

    /**
     * Failed to start upgrade
     */
    private void onStartupFailed() {
        ProgressUtil.hideProgress();
        String message = getResources().getString(R.string.startup_fail);

        // Get the flag of the failed startup
        int flag = FirmwareUpdateHelper.getSendUpdateFlag();
        LogUtils.logInfo("#########flag :" + flag);

        switch (flag) {
            case 1: {
                message = getResources().getString(R.string.startup_fail);
                break;
            }
            case 18: {
                message = getResources().getString(R.string.no_upgrade_package);
                break;
            }
            case 22: {
                // Upgrade package check failed
                message = getResources().getString(R.string.logger_upgrade_signature_check_failed);
                break;
            }
            case 17: {
                message = getResources().getString(R.string.flag_wrong);
                break;
            }
            case 16: {
                message = getResources().getString(R.string.disk_wrong);
                break;
            }
            case 19: {
                // No upgrade software
                message = getResources().getString(R.string.no_need_upgrade);
                break;
            }
            case 20: {
                // System is busy
                message = getResources().getString(R.string.logger_system_busy);
                break;
            }
            default:
                break;
        }

        showPrompt(message);
    }

    /**
     * Pops up the upgrade information, unless the screen is finishing. Its confirm button quits
     * the Looper of the upgrade thread, which waits in Looper.loop for it.
     */
    private void showPrompt(String message) {
        // Called from the upgrade thread, so Looper.myLooper is that thread's Looper.
        if (!activity.isFinishing()) {
            final Looper looper = Looper.myLooper();
            LoadingDialog2 promptDialog = new LoadingDialog2(activity, message, false) {
                public void onConfirm() {
                    dismiss();
                    // Quitting makes Looper.loop return in startUpgrade, which ends the thread.
                    looper.quit();
                }
            };
            promptDialog.setCanceledOnTouchOutside(false);
            promptDialog.setCancelable(false);
            promptDialog.show();
        }
    }

    /**
     * Takes one upgrade package and its device list per device group.
     */
    private void fillDeviceGroups() {
        // The first device's package stands for its whole group. Groups that are null or empty, or
        // whose first device is null or has no package, are skipped. Results are appended without
        // clearing, so this must run only once, from loadData.
        LogUtils.logInfo("setDeviceListDate :" + MyApplication.getDeviceGroups());
        if (MyApplication.getDeviceGroups() != null && MyApplication.getDeviceGroups().size() > 0) {

            for (List<DeviceInfo> deviceList : MyApplication.getDeviceGroups().values()) {

                if (deviceList != null && deviceList.size() > 0 && deviceList.get(0) != null && deviceList.get(0).getUpdateInfo() != null) {
                    updateInfos.add(deviceList.get(0).getUpdateInfo());
                    deviceGroups.add(deviceList);
                }
            }
        }
    }
}
