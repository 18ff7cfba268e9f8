/*
 * Shows a PLC device's menu screen and keeps the device's identity data current for the screens it
 * opens. onCreate takes the DeviceInfo passed in the intent, sets the title and starts loading.
 * Each fetchData call waits for SmartLoggerFragmentDeviceManage to finish loading and points
 * FrameHead at the device number. It then reads port, logic address and status in one batch, reads
 * the two serial numbers only while they are blank or hold an earlier error text, and posts
 * message 200 to schedule the next refresh. Menu taps open detail screens, gated by the user name
 * containing "Engineer" or "Operator" and by deviceStatus equalling "45057".
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.ui.LogManagementActivity;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Encapsulating PLC logic.
 */
public class PLCMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;
    private RelativeLayout realTimeLayout;
    private RelativeLayout configureLayout;
    private RelativeLayout logManageLayout;
    private RelativeLayout fixLayout;
    private RelativeLayout staConfigLayout;
    /**
     * Comes from the intent, or is created in fetchData from the current head byte; the same
     * object is handed to every child screen.
     */
    private DeviceInfo deviceInfo = null;
    private RegisterReader2 plcHelper = null;
    /**
     * The last error texts are kept so fetchSerialNumbers can tell a failed read, whose error text
     * was stored in the field, from a real value.
     */
    private String firstEsnErrText = null;
    private String secondEsnErrText = null;
    /**
     * Raw status text: "45057" enables log management and passes status 1 to configuration, and a
     * first failed read sets "45056".
     */
    private String deviceStatus = null;
    private RelativeLayout inverterInfoLayout = null;

    @Override
    protected void fetchData() {
        super.fetchData();
        // 如果FragmentDeviceManage在刷新界面，就先等它停止
        int i = 0;
        // Waits up to 20 passes of 500 ms (about 10 s) for the device list to stop loading, then
        // forces its flag off and allows sending again.
        while (SmartLoggerFragmentDeviceManage.isLoading() && i < 20) {
            InverterConfig.setLoading(false, 161);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            if (i >= 20) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }
        InverterConfig.setLoading(true, 55);
        MyApplication.setCanSend(true);
        // Re-points the shared head byte at this device before reading, since other screens may
        // have changed it.
        onShow2();
        if (deviceInfo == null) {
            LogUtils.logInfo("PLC mDevInfo is null");
            deviceInfo = new DeviceInfo();
            // Fallback device number taken from the current head byte, so later calls to onShow2
            // find nothing to change.
            deviceInfo.setDeviceNum("" + (int) FrameHead.getHead());
        }
        List<RegisterReadData> regDataList = new ArrayList<RegisterReadData>();
        regDataList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        regDataList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        regDataList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        regDataList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterData mRegistData =
            new RegisterReader().readRegisters(this, 0xFFF2, 13, regDataList);
        LogUtils.logInfo("PLC mRegistData:" + mRegistData);

        // On success the port, logic address and status are refreshed on every poll.
        if (mRegistData.isSuccess()) {
            deviceInfo.setPort(mRegistData.getCompoundReadsData().get("portNum"));
            deviceInfo.setLogicAddress(mRegistData.getCompoundReadsData().get("logicAddress"));
            deviceStatus = mRegistData.getCompoundReadsData().get("deviceStatus");
        } else {
            // A failed read overwrites the fields only when no status is known yet: a first
            // failure gives port "?", the error text as logic address and status "45056", while
            // later failures keep the last good values.
            if (TextUtils.isEmpty(deviceStatus)) {
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(mRegistData.getErrMsg());
                deviceStatus = "45056";
            }
        }
        if (plcHelper == null) {
            plcHelper = new RegisterReader2();
        }
        // get sys serial number
        fetchSerialNumbers(deviceInfo);

        // Copies the field first, so onDestroy nulling handler between the check and the send
        // cannot cause a null dereference.
        Handler localHandler = handler;
        if (localHandler != null) {
            localHandler.sendEmptyMessage(200);
        }
    }

    private void onShow2() {
        // Skips when there is no device, no device number, or the head already equals that number.
        if (deviceInfo == null || TextUtils.isEmpty(deviceInfo.getDeviceNum())
            || ("" + (int) FrameHead.getHead()).equals(deviceInfo.getDeviceNum())) {
            return;
        }
        try {
            // The cast keeps only the low byte, so a device number of "200" sets the head to -56;
            // text that is not an integer is only logged and the head is left as it was.
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        } catch (NumberFormatException e) {
            LogUtils.logInfo("set head fail:" + e.getMessage() + ",DeviceNum:"
                + deviceInfo.getDeviceNum());
        }
    }

    /**
     * Each ESN is read while empty or still showing the error text of a failed read, so that ESN
     * is read again.
     */
    private void fetchSerialNumbers(DeviceInfo localDevInfo) {
        // The second check uses the soft-version field to hold the value from readSecondEsn.
        if (InverterConfig.isBlank(localDevInfo.getDeviceEsn())
                || localDevInfo.getDeviceEsn().equals(firstEsnErrText)) {
            readFirstEsn(localDevInfo);
        }
        if (InverterConfig.isBlank(localDevInfo.getDeviceSoftVersion())
                || localDevInfo.getDeviceSoftVersion().equals(secondEsnErrText)) {
            // read SecondEsn
            readSecondEsn(localDevInfo);
        }
    }

    private void readSecondEsn(DeviceInfo localDevInfo) {
        // On failure the error text is stored in the field, so the next poll reads again; a null
        // result leaves the field unchanged, so a blank field is also read again.
        RegisterData registData = plcHelper.readRegisterByAddress(this, 33126, 15, 7, 1);
        if (registData == null || !registData.isSuccess()) {
            LogUtils.logInfo("read esn fail!");
            if (registData != null) {
                secondEsnErrText = registData.getErrMsg();
                localDevInfo.setDeviceSoftVersion(secondEsnErrText);
            }
        } else {
            localDevInfo.setDeviceSoftVersion(registData.getData());
        }
    }

    private void readFirstEsn(DeviceInfo localDevInfo) {
        // Same pattern as readSecondEsn, but for the ESN field: an error text stored here triggers
        // another read on the next poll.
        RegisterData registData = plcHelper.readRegisterByAddress(this, 33116, 10, 7, 1);
        if (registData == null || !registData.isSuccess()) {
            if (registData != null) {
                LogUtils.logInfo("read esn fail!");
                firstEsnErrText = registData.getErrMsg();
                localDevInfo.setDeviceEsn(firstEsnErrText);
            }
        } else {
            localDevInfo.setDeviceEsn(registData.getData());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plc_main);
        // Views must exist before onFilter sets the title, and onShow2 runs after onFilter so the
        // head follows the device taken from the intent.
        initViews();
        /**
         * 加载控件的值
         */
        onFilter();
        onShow2();
    }

    private void onFilter() {
        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logInfo("PLC intent is null");
        }
        // Without a device name the title stays "PLC" from initViews.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        }
        loadDataWithDialog(false);
        LogUtils.logInfo("pid mDevInfo:" + deviceInfo);
    }

    private void initViews() {
        LinearLayout layout;
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        titleView.setText("PLC");
        realTimeLayout = (RelativeLayout) findViewById(R.id.real_time_data);
        logManageLayout = (RelativeLayout) findViewById(R.id.log_manage_ment_layout);
        inverterInfoLayout = (RelativeLayout) findViewById(R.id.inverter_info_layout);
        configureLayout = (RelativeLayout) findViewById(R.id.configure);
        fixLayout = (RelativeLayout) findViewById(R.id.fix_layout);
        staConfigLayout = (RelativeLayout) findViewById(R.id.sta_config_layout);

        // 设置主界面的布局
        layout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(layout);
        backButton.setOnClickListener(this);
        realTimeLayout.setOnClickListener(this);
        configureLayout.setOnClickListener(this);
        inverterInfoLayout.setOnClickListener(this);
        logManageLayout.setOnClickListener(this);
        fixLayout.setOnClickListener(this);
        staConfigLayout.setOnClickListener(this);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Only message 200 from fetchData reschedules, so refresh keeps going only as long as
            // each poll reaches its end.
            if (msg.what == 200) {
                scheduleRefresh();
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(200);
            handler = null;
        }
        backButton = null;
        titleView = null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.real_time_data) {
            Intent plcRealTimeData = new Intent(this, PLCRealTimeDataActivity.class);
            plcRealTimeData.putExtra("deviceInfo", deviceInfo);
            startActivity(plcRealTimeData);
        } else if (id == R.id.configure) {
            // Roles are judged by a substring of the stored user name; other users get the
            // permission toast.
            if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                Intent intent = new Intent(this, SLConfigureSettingActivity.class);
                intent.putExtra("group_id", 48);
                intent.putExtra("function", "setting");
                // The configuration screen gets status 1 only for "45057", and 0 for any other
                // value, including null.
                if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                    intent.putExtra("deviceStatus", 1);
                } else {
                    intent.putExtra("deviceStatus", 0);
                }
                this.startActivity(intent);
            } else {
                ToastUtil.showToast(getString(R.string.power_msg));
            }
        } else if (id == R.id.log_manage_ment_layout) {
            // Users whose name contains "Operator" are refused; others can open logs only when the
            // status is "45057".
            if (MyApplication.getOrLoadUserName().contains("Operator")) {
                ToastUtil.showToast(getString(R.string.power_msg));
            } else {
                LogUtils.logInfo("PLC deviceStatus:" + deviceStatus);
                if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                    Intent intent = new Intent(this, LogManagementActivity.class);
                    intent.putExtra("esn", deviceInfo.getDeviceEsn());
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(getString(R.string.disconnect_load_log_fail));
                }
            }
        } else if (id == R.id.fix_layout) {
            if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                Intent fixIntent = new Intent(this, PLCFixActivity.class);
                fixIntent.putExtra("deviceInfo", deviceInfo);
                startActivity(fixIntent);
            } else {
                ToastUtil.showToast(getString(R.string.power_msg));
            }
        } else if (id == R.id.inverter_info_layout) {
            Intent intent = new Intent(this, SLInverterateInfoActivity.class);
            // Each target screen reads the device under its own key: "deviceInfo", "DeviceInfo" or
            // "deviceInfoSTA".
            intent.putExtra("DeviceInfo", deviceInfo);
            startActivity(intent);
        } else if (id == R.id.sta_config_layout) {
            if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                Intent staConfig = new Intent(this, STAConfigureActivity.class);
                staConfig.putExtra("deviceInfoSTA", deviceInfo);
                startActivity(staConfig);
            } else {
                ToastUtil.showToast(getString(R.string.power_msg));
            }
        }
    }
}
