/*
 * Shows a device menu with real-time data, configuration and about entries, and keeps the device
 * details and type those entries pass on. The device info comes from the starting intent and is
 * filled in on each refresh. On refresh, fetchData waits for SmartLoggerFragmentDeviceManage to
 * stop loading, points the frame head at the device number, and reads the port, logic address and
 * equipment type registers. It then posts message 200 so the next refresh is scheduled. onClick
 * forwards deviceInfo and deviceType as extras, so the screens opened get whatever the latest
 * fetch stored.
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

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * STS主activity
 */
public class StsMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    // 标题
    private TextView titleView;
    // 实时数据布局
    private RelativeLayout realTimeDataLayout;
    // 配置信息布局
    private RelativeLayout configureLayout = null;
    // 关于布局
    private RelativeLayout aboutLayout = null;
    // 设备基本信息
    private DeviceInfo deviceInfo;

    /**
     * Set by readDeviceType from the EquipType register, falling back to "0" on a failed read or
     * an "NA" value; it is null until the first fetch completes.
     */
    private String deviceType;

    private RegisterReader2 stsDataHelper = null;

    private ImageView backButton;

    /**
     * Message 200 is posted at the end of fetchData, so the next refresh is only scheduled once
     * the current one has finished all its reads.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch(msg.what){
                case 200:
                    scheduleRefresh();
                    break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sts_main);
        this.initViews();
        // Must run after initViews because loadIntentData writes the device name into titleView.
        this.loadIntentData();
    }

    /**
     * 获取传输过来的数据
     */
    private void loadIntentData() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logNotice("STS intent is null");
        }

        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        }
        // The title is set before the first load starts so the device name is already showing
        // while data loads.
        loadDataWithDialog(false);
    }

    protected void readDeviceType(){
        List<RegisterReadData> itemList = new ArrayList<RegisterReadData>();
        itemList.add(new RegisterReadData("EquipType", 1, 1, 1, ""));

        // Reads a single register at address 11000 into the EquipType item.
        RegisterData result = new com.huawei.pv.inverterapp.update.RegisterReader().readRegisters(this, 11000, 1, itemList);
        // A null deviceInfo takes the failure branch, so deviceType becomes "0" even when the read
        // itself succeeded.
        if (result.isSuccess() && (deviceInfo != null)) {
            deviceType = result.getCompoundReadsData().get("EquipType");
            if ("NA".equalsIgnoreCase(deviceType)) {
                deviceType = "0";
            }
        } else {
            LogUtils.logNotice("Sts Type err");
            deviceType = "0";
        }

    }

    @Override
    protected void fetchData() {
        super.fetchData();
        int count = 0;
        // Waits at most 20 rounds of 500 ms, about 10 seconds, while the device-manage screen
        // reports it is loading; each round sets the InverterConfig loading flag to false with
        // code 30.
        while (SmartLoggerFragmentDeviceManage.isLoading() && count < 20) {
            InverterConfig.setLoading(false, 30);
            ++count;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logNotice("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            // On the 20th round the other screen's loading flag is cleared and sending is
            // re-enabled, which also ends the loop.
            if (count >= 20) {
                LogUtils.logNotice("wait FragmentDeviceManage run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        // Marks this screen as loading with code 31 and allows sending before the register reads
        // below.
        InverterConfig.setLoading(true, 31);
        MyApplication.setCanSend(true);

        // 如果忘了设置地址，或是修改过了地址
        if ((deviceInfo != null) && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !("" + (int) FrameHead.getHead()).equals(deviceInfo.getDeviceNum())) {
            // A device number that is not numeric is logged, and the current frame head is left
            // unchanged.
            try {
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            } catch (NumberFormatException e) {
                LogUtils.logNotice("set head fail:" + e.getMessage() + ",DeviceNum:"
                        + deviceInfo.getDeviceNum());
            }
        }

        if (deviceInfo == null) {
            LogUtils.logNotice("EMI mDevInfo is null");
            // Creates a placeholder whose device number is the current frame head, so the reads
            // and the screens opened later always have a non-null object.
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum("" + (int) FrameHead.getHead());
        }

        if (stsDataHelper == null) {
            stsDataHelper = new RegisterReader2();
        }


        List<RegisterReadData> itemList = new ArrayList<RegisterReadData>();
        itemList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        itemList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        itemList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        itemList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        // Reads 13 registers starting at 65522: 1 for portNum, 1 for logicAddress, 10 for
        // deviceNickName and 1 for deviceStatus, which gives 1+1+10+1 = 13; only the port and
        // logic address are stored.
        RegisterData result = new com.huawei.pv.inverterapp.update.RegisterReader().readRegisters(this, 65522, 13, itemList);

        if (result.isSuccess() && (deviceInfo != null)) {
            deviceInfo.setPort(result.getCompoundReadsData().get("portNum"));
            deviceInfo.setLogicAddress(result.getCompoundReadsData().get("logicAddress"));
        } else {
            // A port read earlier is kept on failure; only an empty port becomes "?", with the
            // error message put in the logic address field.
            if (deviceInfo.getPort().equals("")) {
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(result.getErrMsg());
            }
        }

        // The device type is re-read on every refresh, after the address registers.
        readDeviceType();

        if (handler != null) {
            handler.sendEmptyMessage(200);
        }

    }

    /**
     * 初始化控件
     */
    private void initViews() {
        // The back button and title are looked up inside head_layout, since both sit in the shared
        // header view.
        backButton = (ImageView)findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView)findViewById(R.id.head_layout).findViewById(R.id.title_view);
        realTimeDataLayout = (RelativeLayout) findViewById(R.id.real_time_data);
        configureLayout = (RelativeLayout) findViewById(R.id.configure);
        aboutLayout = (RelativeLayout) findViewById(R.id.about_layout);

        LinearLayout mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        // Applies the base class's theme adjustments to the root layout.
        themeHelper.adjustView(mainLayout);

        backButton.setOnClickListener(this);
        realTimeDataLayout.setOnClickListener(this);
        configureLayout.setOnClickListener(this);
        aboutLayout.setOnClickListener(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only these three view references are released; the other layouts stay referenced until
        // the activity is collected.
        this.backButton = null;
        this.titleView = null;
        this.realTimeDataLayout = null;
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.real_time_data:
                Intent realTimeDataTitleIntent = new Intent(this, StsRealTimeTitleActivity.class);
                // deviceType can still be null here if the user taps before the first fetch
                // completes.
                realTimeDataTitleIntent.putExtra("devicetype", deviceType);
                realTimeDataTitleIntent.putExtra("device_info", deviceInfo);
                // 进入实时数据页面
                startActivity(realTimeDataTitleIntent);
                break;
            case R.id.configure:
                // 配置
                if (MyApplication.getOrLoadUserName().contains("Engineer")) {
                    // The configuration screen opens only when the stored user name contains
                    // "Engineer"; otherwise the power message toast at 237 is shown.
                    Intent intent = new Intent(this, StsSettingActivity.class);
                    intent.putExtra("group_id", 132);
                    intent.putExtra("function", "setting");
                    intent.putExtra("DeviceInfo", deviceInfo);
                    intent.putExtra("devicetype", deviceType);

                    // deviceStatus is 1 only when the device type number equals "45057"; an empty
                    // or different value sends 0.
                    if (!TextUtils.isEmpty(deviceInfo.getDeviceTypeNo())
                            && "45057".equals(deviceInfo
                            .getDeviceTypeNo())) {
                        intent.putExtra("deviceStatus", 1);
                    } else {
                        intent.putExtra("deviceStatus", 0);
                    }
                    startActivity(intent);
                } else {
                    ToastUtil.showToast(
                            getString(R.string.power_msg));
                }
                break;
            case R.id.about_layout:
                // The about screen gets the same device info and type extras as the configuration
                // screen.
                Intent aboutInfoIntent = new Intent(this, SLInverterateInfoActivity.class);
                aboutInfoIntent.putExtra("DeviceInfo", deviceInfo);
                aboutInfoIntent.putExtra("devicetype", deviceType);
                startActivity(aboutInfoIntent);
                break;
            default:
                break;
        }
    }

}
