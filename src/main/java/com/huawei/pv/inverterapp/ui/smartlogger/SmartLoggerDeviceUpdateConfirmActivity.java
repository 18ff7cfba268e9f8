/*
 * Shows the chosen upgrade package's version and size and the devices taken from
 * MyApplication.getDeviceInfoList, then starts the upgrade when the save button is pressed.
 * onCreate reads the "type" and "packageVersion" extras, and it must call initViews before
 * loadData because loadData writes into the views. startUpgrade calls
 * FirmwareUpdateHelper.startUpdateService once on a worker thread and branches on the result. A
 * result of 0 posts message 1 to the handler, whose dialog opens
 * SmartLoggerDeviceUpdateListActivity, while 1 and 2 show a prompt whose text comes from a helper
 * flag. DeviceListAdapter fills each row with the device's name, version and status icon.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.UpdateInfoBean;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.update.FirmwareUpdateHelper;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.wifi.protocol.InverterConfig;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Confirms the SmartLogger upgrade package and the selected devices.
 */
public class SmartLoggerDeviceUpdateConfirmActivity extends BaseActivity {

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

    private MyListView deviceListView;

    private Activity activity;
    /**
     * Formatted size text such as "3.0 MB", built by formatFileSize in loadData.
     */
    private String fileSize = "";
    private String versionName;
    private UpdateInfoBean updateInfo = null;
    private DeviceListAdapter adapter;
    /**
     * Set in loadData; bindStatusIcon uses it to choose the WiFi or the normal online icon.
     */
    private boolean isWifi;
    /**
     * Refilled in loadData from MyApplication.getDeviceInfoList; the adapter holds this same list
     * instance.
     */
    private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
    /**
     * Passed to startUpdateService; true only for update types 0 and 100.
     */
    private boolean isAllDevices = false;
    /**
     * Prompt dialog
     */
    private LoadingDialog2 dialog = null;

    /**
     * Shows the upgrade result on the main thread
     */
    private Handler handler = new Handler() {
        // Handles only what == 1, which onUpgradeSucceeded sends; this code sends no other value.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    // End the dialog box
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // Login mode 3 gets the WiFi success text, and every other mode gets the
                    // general one.
                    String message = 3 == MyApplication.getLoginMode()
                            ? getResources().getString(R.string.wifi_create_success)
                            : getResources().getString(R.string.create_success);
                    // Any dialog still showing is dismissed first, so only one success dialog is
                    // held in the field.
                    dialog = new LoadingDialog2(SmartLoggerDeviceUpdateConfirmActivity.this, message,
                            false) {
                        public void onConfirm() {
                            dismiss();
                            // Confirming turns on InverterConfig debug mode and goes back to the
                            // list screen with CLEAR_TOP and tag 100.
                            InverterConfig.setDebugMode(true);
                            Intent tempIntent = new Intent(activity, SmartLoggerDeviceUpdateListActivity.class);
                            tempIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            tempIntent.putExtra("tag", 100);
                            startActivity(tempIntent);
                        }
                    };
                    dialog.setCancelable(false);
                    dialog.show();
                }

            } catch (Exception e) {
                // Any exception while building the dialog is only logged, so no dialog appears in
                // that case.
                LogUtils.logInfo("handler Exception moreDevice:" + e.getMessage());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_update_activity_check_comfir);

        Intent intent = getIntent();
        if (intent != null) {
            // The "type" extra must be a decimal integer string; if it is missing or not numeric,
            // parseInt throws and the screen is not created.
            updateType = Integer.parseInt(intent.getStringExtra("type"));
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                // loadData and startUpgrade dereference updateInfo, so the "packageVersion" extra
                // must hold an UpdateInfoBean.
                updateInfo = (UpdateInfoBean) bundle.getSerializable("packageVersion");
            }
        }

        if (0 == updateType || 100 == updateType) {
            isAllDevices = true;
        } else {
            isAllDevices = false;
        }
        activity = this;
        // Order matters: loadData fills the views that initViews looks up.
        initViews();
        loadData();
    }

    /**
     * Initialize the view
     */
    private void initViews() {

        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);

        // The title and buttons sit inside the shared header layout, so they are looked up under
        // head_layout_id.
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.confirm_check));
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        RelativeLayout skipLayout =
                (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        // The skip button is hidden, and the next button, labelled with esn_save_bt, acts as the
        // confirm action.
        skipLayout.setVisibility(View.GONE);
        nextSkipLayout =
                (RelativeLayout) findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_layout);
        nextSkipTextView =
                (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.next_skip_textview);
        nextSkipTextView.setText(getResources().getString(R.string.esn_save_bt));

        updateFileIcon = (ImageView) findViewById(R.id.update_file_id);
        versionNameView = (TextView) findViewById(R.id.version_name_id);
        fileSizeView = (TextView) findViewById(R.id.file_size_id);
        selectedDeviceNumView = (TextView) findViewById(R.id.selected_device_num);
        deviceListView = (MyListView) findViewById(R.id.choiced_device_list);
        // Pull refresh and load more are turned off because the list shows a fixed set of devices.
        deviceListView.setPullRefreshEnable(false);
        deviceListView.setPullLoadEnable(false);
        deviceListView.setDivider(null);
        // Both clicks go to onClick below.
        backButton.setOnClickListener(this);
        nextSkipLayout.setOnClickListener(this);
    }

    /**
     * Data loading module
     */
    private void loadData() {
        versionName = updateInfo.getPackageVersion();
        // DecimalFormat uses the locale's decimal separator, so a text such as "1,5 MB" is changed
        // to "1.5 MB".
        fileSize = formatFileSize(updateInfo).replace(",", ".");
        if (versionName != null) {
            // The version is shown without its last "B" part; a null version shows "NA" instead.
            versionNameView.setText(reportMessage(versionName));
        } else {
            versionNameView.setText("NA");
            LogUtils.logInfo("versionName is null ");
        }
        fileSizeView.setText(fileSize);

        // Empty variable
        if (deviceList != null) {
            deviceList.clear();
        }

        if (deviceList != null) {
            // Traverse the selected device
            for (int i = 0; i < MyApplication.getDeviceInfoList().size(); i++) {
                deviceList.add(MyApplication.getDeviceInfoList().get(i));
            }
        }

        isWifi = MyApplication.isWifiConnect();

        // With no devices the method returns early, so neither the count nor the adapter is set.
        if (deviceList == null || deviceList.isEmpty()) {
            return;
        }

        selectedDeviceNumView.setText("(" + deviceList.size() + ")");
        adapter = new DeviceListAdapter(activity, deviceList, updateInfo);
        deviceListView.setAdapter(adapter);
    }

    /**
     * Cuts the text before its last "B", e.g. "V1B2B3" gives "V1B2"; text with no "B" comes back
     * unchanged, and null gives null.
     */
    private static String reportMessage(String restcode) {

        if (restcode != null) {
            // Cut the version off at its last "B"
            if (restcode.contains("B")) {
                int index = restcode.lastIndexOf("B");
                return restcode.substring(0, index);
            } else {
                return restcode;
            }
        } else {
            return null;
        }
    }

    /**
     * Format the size of the file
     */
    private String formatFileSize(UpdateInfoBean updateInfoBean) {
        // The package size must be a numeric string or parseLong throws; the value is then held as
        // a float.
        float fileSize = Long.parseLong(updateInfoBean.getPackageSize());
        // Units are chosen by thresholds, e.g. 512 gives "512.0 b", 2048 gives "2.0 kb" and
        // 3145728 gives "3.0 MB". At exactly 1048576, mb is neither below nor above 1, so the last
        // branch gives "1048576.0 b".
        double kb = fileSize / 1024.0F;
        double mb = fileSize / 1048576.0F;
        if (kb < 1) {
            return new DecimalFormat("#0.0").format(fileSize) + " b";
        } else {
            if (mb < 1) {
                return new DecimalFormat("#0.0").format(kb) + " kb";
            } else {
                if (mb > 1) {
                    return new DecimalFormat("#0.0").format(mb) + " MB";
                } else {
                    return new DecimalFormat("#0.0").format(fileSize) + " b";
                }
            }
        }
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
                startUpgrade(updateInfo);
                break;

            default:
                break;
        }
    }

    /**
     * Runs the upgrade request off the main thread. Looper.prepare gives the worker its own Looper
     * before any result handler runs, and Looper.loop then keeps it running. Results other than 0,
     * 1 and 2 match no branch, so the progress stays shown.
     */
    private void startUpgrade(final UpdateInfoBean info) {
        LogUtils.logInfo("UpdateInfoBean:" + info.toString());
        ProgressUtil.showProgress(getResources().getString(R.string.request_update), false);

        new Thread() {
            public void run() {
                Looper.prepare();
                int result = FirmwareUpdateHelper
                        .startUpdateService(activity, isAllDevices, info, true);
                LogUtils.logInfo("result = " + result);
                if (result == 0) {
                    onUpgradeSucceeded();
                } else if (1 == result) {
                    onUpgradeFailed();
                } else if (2 == result) {
                    onStartupFailed();
                }
                Looper.loop();
            }
        }.start();
    }

    /**
     * Upgrade the success pop-up
     */
    private void onUpgradeSucceeded() {

        // The success dialog is not built here; posting message 1 makes the handler build it on
        // the main thread.
        ProgressUtil.hideProgress();
        LogUtils.logInfo("Smartlogger start upgrade!");
        LogUtils.reportSuccess("Smartlogger start upgrade!");

        // Show the success dialog
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * Upgrade failed
     */
    private void onUpgradeFailed() {

        ProgressUtil.hideProgress();
        String message = getResources().getString(R.string.request_update_fail);

        // Maps the request flag to text: 0 means no device to update, 6 means busy, 2 gives the
        // upgrade_need_but text, and any other value gives upgrade_failed, so the first message is
        // always replaced.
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

        // Pop up the upgrade information
        if (!activity.isFinishing()) {
            LoadingDialog2 promptDialog = new LoadingDialog2(activity, message, false) {
                public void onConfirm() {
                    dismiss();
                }
            };
            // With both calls the dialog can be closed only by its confirm button.
            promptDialog.setCanceledOnTouchOutside(false);
            promptDialog.setCancelable(false);
            promptDialog.show();
        }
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

        // Pop up the upgrade information
        if (!activity.isFinishing()) {
            LoadingDialog2 promptDialog = new LoadingDialog2(activity, message, false) {
                public void onConfirm() {
                    dismiss();
                }
            };
            promptDialog.setCanceledOnTouchOutside(false);
            promptDialog.setCancelable(false);
            promptDialog.show();
        }
    }

    /**
     * Inverter equipment list adapter
     */
    class DeviceListAdapter extends BaseAdapter {

        private Context context;
        private List<DeviceInfo> devices;
        /**
         * Decides in getStatusText whether rows show the hardware or the device version.
         */
        UpdateInfoBean updateInfo;

        public DeviceListAdapter(Context context, List<DeviceInfo> deviceList,
                                 UpdateInfoBean updateInfo) {
            this.context = context;
            devices = deviceList;
            this.updateInfo = updateInfo;
            // iconMap is already created here, because field initializers run before the
            // constructor body even though the field is declared below.
            iconMap.put(0, R.drawable.inverter_running);
            iconMap.put(1, R.drawable.inverter_offline);
            iconMap.put(2, R.drawable.inverter_standby);
            iconMap.put(3, R.drawable.inverter_standby);
            iconMap.put(4, R.drawable.inverter_loading);
        }

        private final class DeviceViewHolder {
            private ImageView icon = null;
            private TextView nameView = null;
            private TextView versionView = null;
        }

        private Map<Integer, Integer> iconMap = new HashMap<Integer, Integer>();

        /**
         * Returns "NA" when both versions are empty. For equipment code "0X8104" with package type
         * "-96" or "-127" the hardware version is shown, and otherwise the device version.
         * updateInfo and its code and type must not be null.
         */
        public String getStatusText(DeviceInfo device) {
            String hardwareVersion = device.getHardwareVersion();
            if (TextUtils.isEmpty(device.getDeviceVersion()) && TextUtils.isEmpty(hardwareVersion)) {
                return "NA";
            }
            if (updateInfo.getEquipChrtCode().equals("0X8104")
                    && (updateInfo.getPackageType().equals("-96")
                    || updateInfo.getPackageType()
                    .equals("-127"))) {
                return device.getHardwareVersion();
            }
            return device.getDeviceVersion();
        }

        /**
         * Obtain View
         */
        public View getView(int position, View view, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            DeviceInfo device = devices.get(position);
            // A null entry returns no view for that position.
            if (device == null) {
                return null;
            }

            // View cache
            DeviceViewHolder deviceViewHolder;
            // A new row is inflated and its holder stored as the tag; a reused row gets its holder
            // back from the tag.
            if (view == null) {
                deviceViewHolder = new DeviceViewHolder();
                view = inflater.inflate(R.layout.smart_logger_update_device_details_item, null);
                bindViewHolder(view, deviceViewHolder);
                view.setTag(deviceViewHolder);
            } else {
                // Has cache
                deviceViewHolder = (DeviceViewHolder) view.getTag();
            }

            LogUtils.logInfo("xxxx updateDeviceInfo = " + device);
            String deviceName = device.getDeviceName();
            String devName = device.getDeviceNickName();
            // The nickname is shown when it is set, and the device name otherwise.
            if (!TextUtils.isEmpty(devName)) {
                deviceViewHolder.nameView.setText(devName);
            } else {
                deviceViewHolder.nameView.setText(deviceName);
            }

            deviceViewHolder.versionView.setText(getStatusText(device));
            bindStatusIcon(deviceViewHolder, device);
            return view;
        }

        /**
         * Chooses the icon in three ways. A model that DeviceCapabilityService supports is drawn
         * by status code, and any other non-empty model is drawn by MyApplication's device image.
         * With an empty model, only status "0" sets an icon, and the status code must then be
         * non-null.
         */
        private void bindStatusIcon(final DeviceViewHolder viewHolder, DeviceInfo device) {
            String deviceStatus = device.getStatusCode();
            int statusId;
            String devModel = device.getDeviceModel();
            if (DeviceCapabilityService.isVersionSupported(devModel)) {
                bindIconByCode(viewHolder, device.getStatusCode(), devModel, device);
            } else if (!TextUtils.isEmpty(devModel)) {
                // Pick the icon by the device model
                bindIconByModel(viewHolder, device);
            } else {
                if (deviceStatus.equals("0")) {
                    if (isWifi) {
                        statusId = R.drawable.smart_logger_wifi_online;
                    } else {
                        statusId = R.drawable.smart_logger_online;
                    }
                    viewHolder.icon.setImageResource(statusId);
                }
            }
        }

        private void bindIconByModel(final DeviceViewHolder viewHolder, DeviceInfo device) {
            int statusId;
            statusId = MyApplication.getDeviceStatusImage(device);
            viewHolder.icon.setImageResource(statusId);
        }

        private void bindIconByCode(final DeviceViewHolder viewHolder, String statusCode, String model, DeviceInfo device) {
            int statusId;
            // An icon is set only when both the status code and the model are non-empty.
            if (!TextUtils.isEmpty(statusCode) && !TextUtils.isEmpty(model)) {
                statusId = MyApplication.getInverterStatusImage(model, statusCode, device);
                viewHolder.icon.setImageResource(statusId);
            }
        }

        /**
         * Bind ViewHolder
         */
        private void bindViewHolder(View view, final DeviceViewHolder viewHolder) {
            viewHolder.icon = (ImageView) view.findViewById(R.id.device_img);
            viewHolder.nameView = (TextView) view.findViewById(R.id.device_name);
            viewHolder.versionView = (TextView) view.findViewById(R.id.current_version_id);
        }

        /**
         * The length of the list
         */
        public int getCount() {
            // One row per device in the shared list.
            return devices.size();
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Item content
         */
        public Object getItem(int position) {
            return devices.get(position);
        }
    }
}
