/*
 * Acts as a device's entry menu: it picks one of two layouts from the application flag data, shows
 * the device name as the title, and opens the real-time data, setting, configuration and about
 * screens. The background fetchData first waits for the device manager to finish loading. It then
 * points the modbus frame head at this device's number and reads the port number and logical
 * address into the shared DeviceInfo. At the end it posts message 200, which calls
 * scheduleRefresh.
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
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Every screen opened from the menu receives the same DeviceInfo object that fetchData fills in.
 */
public class EniEntranceActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private ImageView backButton;

    private TextView titleView;

    private RelativeLayout realTimeDataLayout;

    private RelativeLayout settingControlLayout;

    private RelativeLayout aboutLayout = null;

    private RelativeLayout configureLayout = null;

    private RegisterReader2 dataHelper = null;

    private DeviceInfo deviceInfo;

    /**
     * True only when the flag data is longer than 22 characters and its character at index 9 is
     * "1". For example, "0000000001" followed by 13 more characters qualifies. This choice selects
     * both the layout and whether the setting row is wired up.
     */
    private boolean showSettingControl = false;

    /**
     * Message 200 is posted at the end of each fetchData, so every completed read schedules the
     * next refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 200:
                    scheduleRefresh();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSettingControl = (MyApplication.getFlagData() != null && MyApplication.getFlagData().length() > 22
                && (MyApplication.getFlagData().substring(9, 10)).equals("1"));
        if (showSettingControl) {
            setContentView(R.layout.emi_main);
        } else {
            setContentView(R.layout.emi_main2);
        }
        // onFilter must run before onShow2, because onShow2 writes the device name into titleView.
        // That replaces the default title set in onFilter.
        onFilter();
        onShow2();
    }

    private void onShow2() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logInfo("EMI intent is null");
        }

        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        }
        // The device name becomes the title only when it is non-empty. Otherwise the default
        // monitor title stays.
        loadDataWithDialog(false);
    }

    /**
     * Waits for the device list loading to end, then reads port number and logic address of the device.
     */
    @Override
    protected void fetchData() {
        super.fetchData();

        // Polls every 500 ms, at most 20 times (about 10 seconds). On the twentieth wait it forces
        // the device manager's loading flag off and allows sending again. The next pass then
        // leaves the loop either because loading ended or through the break.
        int wait_count = 0;
        while (SmartLoggerFragmentDeviceManage.isLoading()) {
            if (wait_count < 20) {
                InverterConfig.setLoading(false, 30);
                wait_count++;
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
                }
                if (wait_count >= 20) {
                    LogUtils.logInfo("wait FragmentDeviceManage run end over 10s");
                    SmartLoggerFragmentDeviceManage.setLoading(false);
                    MyApplication.setCanSend(true);
                }
            } else {
                break;
            }

        }
        // Loading is set to true before any registers are read, and sending is allowed whether or
        // not the wait timed out.
        InverterConfig.setLoading(true, 31);
        MyApplication.setCanSend(true);

        // use the device's station number as the modbus head
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !(FrameHead.getHead() + "").equals(deviceInfo.getDeviceNum())) {
            try {
                // The head is changed only when its text form differs from the device number. For
                // example, device number "5" sets the head to 5. A number that cannot be parsed is
                // logged and leaves the head as it was.
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("set head fail:" + e.getMessage() + ",DeviceNum:" + deviceInfo.getDeviceNum());
            }
        }

        // With no device from the intent, a placeholder is made whose number is the current head,
        // so the read below targets whatever station is already selected.
        if (deviceInfo == null) {
            LogUtils.logInfo("EMI mDevInfo is null");
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum(FrameHead.getHead() + "");
        }

        if (dataHelper == null) {
            dataHelper = new RegisterReader2();
        }

        // The four descriptors name fields in the compound result. Only portNum and logicAddress
        // are stored afterwards, and they are looked up by these same names.
        List<RegisterReadData> registerList = new ArrayList<RegisterReadData>();
        registerList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        registerList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        registerList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        registerList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();
        RegisterData deviceData = reader.readRegisters(this, 65522, 13, registerList);

        // On a failed read, the port becomes "?" and the error message is placed in the logical
        // address field. This happens only if no port was stored yet, so a port from an earlier
        // success is kept.
        if (deviceData.isSuccess() && deviceInfo != null) {
            deviceInfo.setPort(deviceData.getCompoundReadsData().get("portNum"));
            deviceInfo.setLogicAddress(deviceData.getCompoundReadsData().get("logicAddress"));
        } else if (deviceInfo.getPort().equals("")) {
            deviceInfo.setPort("?");
            deviceInfo.setLogicAddress(deviceData.getErrMsg());
        }

        if (handler != null) {
            handler.sendEmptyMessage(200);
        }
    }

    private void onFilter() {
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.eni_monitor));

        realTimeDataLayout = (RelativeLayout) findViewById(R.id.real_time_data);
        configureLayout = (RelativeLayout) findViewById(R.id.configure);
        // The setting row is looked up and given a listener only when the flag enables it, so with
        // the other layout it never reports clicks.
        if (showSettingControl) {
            settingControlLayout = (RelativeLayout) findViewById(R.id.setting_control);
            settingControlLayout.setOnClickListener(this);
        }
        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);

        LinearLayout ll = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(ll);

        backButton.setOnClickListener(this);
        realTimeDataLayout.setOnClickListener(this);
        configureLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        backButton = null;
        titleView = null;
        realTimeDataLayout = null;
    }

    /**
     * onClick
     *
     * @param v v
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent = null;
        switch (v.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.real_time_data:
                intent = new Intent(EniEntranceActivity.this, EnvRealTimeDataActivity.class);
                intent.putExtra("deviceInfo", deviceInfo);
                startActivity(intent);
                break;
            case R.id.setting_control:
                intent = new Intent(EniEntranceActivity.this, MountSmartloggerSettingActivity.class);
                intent.putExtra("deviceInfo", deviceInfo);
                startActivity(intent);
                break;
            case R.id.configure:
                // Configuration is open only to a user name containing "Engineer"; everyone else
                // sees a toast. deviceStatus is passed as 1 only when the status code equals
                // "45057". It is 0 when the code is empty or anything else. The port comes from
                // the last fetchData.
                if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                    intent = new Intent(EniEntranceActivity.this, EMISettingActivity.class);
                    intent.putExtra("group_id", 34);
                    intent.putExtra("function", "setting");
                    intent.putExtra("port", deviceInfo.getPort());
                    if (TextUtils.isEmpty(deviceInfo.getStatusCode())) {
                        intent.putExtra("deviceStatus", 0);
                    } else if ("45057".equals(deviceInfo.getStatusCode())) {
                        intent.putExtra("deviceStatus", 1);
                    } else {
                        intent.putExtra("deviceStatus", 0);
                    }
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(getString(R.string.power_msg));
                }
                break;
            case R.id.about_layout:
                intent = new Intent(EniEntranceActivity.this, SLInverterateInfoActivity.class);
                // This screen receives the device under the key "DeviceInfo" with a capital D,
                // unlike the "deviceInfo" key used for the other screens.
                intent.putExtra("DeviceInfo", deviceInfo);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

}
