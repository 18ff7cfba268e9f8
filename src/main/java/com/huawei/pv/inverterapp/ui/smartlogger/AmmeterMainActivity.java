/*
 * Meter home screen that lets the user open real-time data, device information or configuration
 * for one meter, and on each refresh reads the meter's port, logic address and status back into
 * the shared DeviceInfo. onCreate binds the views and then onShow2 reads the intent's DeviceInfo,
 * chooses which entry rows are visible and starts the first load. fetchData waits for the device
 * list to stop loading, points FrameHead at this meter's device number, and reads the registers.
 * It then posts message 200, whose handler schedules the next automatic refresh.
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
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: 电表页面主页 <br/>
 */

public class AmmeterMainActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private ImageView backButton;
    private TextView titleView;

    private RelativeLayout realTimeDataLayout;
    private RelativeLayout configureLayout;
    private RelativeLayout infoLayout = null;
    private RelativeLayout infoLayout2 = null;

    private RegisterReader2 presenter = null;

    /**
     * Taken from the intent extra "deviceInfo"; fetchData fills in port, logic address and status
     * code, and the same object is passed on to the sub-screens.
     */
    private DeviceInfo deviceInfo;
    /**
     * Last status code read from the meter; the configure click compares it with "45057", and it
     * stays empty until the first read answers.
     */
    private String deviceStatus;

    /**
     * Message 200 is posted at the end of fetchData, so each finished read schedules the next
     * automatic refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message mess) {
            super.handleMessage(mess);
            if (mess.what == 200) {
                scheduleRefresh();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_main);
        initViews();
        onShow2();
    }

    /**
     * The title falls back to the "Meter" text set in initViews when no DeviceInfo or device name
     * is supplied.
     */
    private void onShow2() {
        onFilter();
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        }
        // For "DLTEQUIP" devices, Engineer or Admin users get the configure row and infoLayout2
        // instead of infoLayout. Other users get infoLayout only. For any other device type the
        // configure row keeps its layout visibility.
        if ("DLTEQUIP".equals(MyApplication.getDeviceTypeName())) {
            if ("Engineer".equals(MyApplication.getOrLoadUserName())
                    || "Admin".equals(MyApplication.getOrLoadUserName())) {
                configureLayout.setVisibility(View.VISIBLE);
                infoLayout2.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.GONE);
            } else {
                configureLayout.setVisibility(View.GONE);
                infoLayout2.setVisibility(View.GONE);
                infoLayout.setVisibility(View.VISIBLE);
            }
        } else {
            infoLayout.setVisibility(View.VISIBLE);
            infoLayout2.setVisibility(View.GONE);
        }
        loadDataWithDialog(false);
    }

    /**
     * Without extras deviceInfo stays null, and fetchData later builds a placeholder from the
     * current FrameHead value.
     */
    private void onFilter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        } else {
            LogUtils.logInfo("Ammerter intent is null");
        }
    }

    private void initViews() {
        backButton = findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = findViewById(R.id.head_layout).findViewById(R.id.title_view);
        titleView.setText("Meter");
        realTimeDataLayout = findViewById(R.id.real_time_data);
        infoLayout = findViewById(R.id.info_layout);
        infoLayout2 = findViewById(R.id.info_layout2);
        configureLayout = findViewById(R.id.configure);
        LinearLayout main = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(main);
        backButton.setOnClickListener(this);
        realTimeDataLayout.setOnClickListener(this);
        infoLayout.setOnClickListener(this);
        infoLayout2.setOnClickListener(this);
        configureLayout.setOnClickListener(this);
    }

    /**
     * Clearing the handler matters because fetchData checks it at its end: once the screen is gone
     * it hides the progress dialog instead of scheduling another refresh.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(200);
            handler = null;
        }
        backButton = null;
        titleView = null;
        realTimeDataLayout = null;
        configureLayout = null;
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.real_time_data) {
            Intent intent = new Intent(AmmeterMainActivity.this, AmmeterStatusMonitorActivity.class);
            intent.putExtra("deviceInfo", deviceInfo);
            startActivity(intent);
        } else if (id == R.id.configure) {
            // This check uses contains, so any user name containing "Engineer" or "Admin" passes,
            // while onShow2 matches the names exactly.
            if (!MyApplication.getOrLoadUserName().contains("Engineer")
                    && !MyApplication.getOrLoadUserName().contains("Admin")) {
                ToastUtil.showToast(getString(R.string.power_msg));
                return;
            }
            Intent intent = new Intent(AmmeterMainActivity.this, SLConfigureSettingActivity.class);
            intent.putExtra("group_id", 0x30);
            intent.putExtra("function", "setting");
            // The settings screen gets deviceStatus 1 only when the last read status is "45057",
            // and 0 otherwise, including before any read has succeeded.
            if (!TextUtils.isEmpty(deviceStatus) && "45057".equals(deviceStatus)) {
                intent.putExtra("deviceStatus", 1);
            } else {
                intent.putExtra("deviceStatus", 0);
            }
            startActivity(intent);
        } else if (id == R.id.info_layout || id == R.id.info_layout2) {
            Intent intent = new Intent(AmmeterMainActivity.this, SLInverterateInfoActivity.class);
            intent.putExtra("DeviceInfo", deviceInfo);
            startActivity(intent);
        }
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        int waitCount = 0;
        // Polls up to 20 times at 500 ms, about 10 s, while the device-list fragment is still
        // loading; on the 20th round it forces that flag off and re-enables sending so this read
        // is not blocked for good.
        while (SmartLoggerFragmentDeviceManage.isLoading() && waitCount < 20) {
            InverterConfig.setLoading(false, 18);
            waitCount++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait Ammeter run end" + e.getMessage());
            }
            if (waitCount >= 20) {
                LogUtils.logInfo("wait Ammeter run end over 10s");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }

        // Marks this screen as loading and allows sending before the register read below.
        InverterConfig.setLoading(true, 19);
        MyApplication.setCanSend(true);

        // Requests are addressed through FrameHead, so it is switched to this meter's device
        // number when the two differ. For example, a device number "3" while the head is 1 sets
        // the head to 3. A non-numeric number is only logged and the head is left unchanged.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !((int) FrameHead.getHead() + "").equals(deviceInfo.getDeviceNum())) {
            try {
                FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
            } catch (final NumberFormatException err) {
                LogUtils.logInfo("set head fail:" + err.getMessage() + ",DeviceNum:" + deviceInfo.getDeviceNum());
            }
        }

        if (presenter == null) {
            presenter = new RegisterReader2();
        }

        // When no DeviceInfo arrived, a blank one is addressed at the current head so the reads
        // below have an object to fill.
        if (deviceInfo == null) {
            LogUtils.logInfo("Ammeter mDevInfo is null");
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum((int) FrameHead.getHead() + "");
        }

        // 电表的基本信息
        List<RegisterReadData> registerList = new ArrayList<>();
        registerList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        registerList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));

        registerList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));

        registerList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();

        // Reads the four named values as one compound request from start 65522 with count 13; the
        // results come back keyed by the names listed above.
        RegisterData registerData = reader.readRegisters(this, 65522, 13,
                registerList);

        if (registerData.isSuccess() && deviceInfo != null) {
            deviceInfo.setPort(registerData.getCompoundReadsData().get("portNum"));
            deviceInfo.setLogicAddress(registerData.getCompoundReadsData().get("logicAddress"));
            deviceStatus = registerData.getCompoundReadsData().get("deviceStatus");
            deviceInfo.setStatusCode(deviceStatus);
        } else {
            // On failure, placeholders ("?" port, the error text as logic address, status "45056")
            // are written only while no status has been read yet, so a later failure keeps the
            // last good values.
            if (TextUtils.isEmpty(deviceStatus)) {
                deviceStatus = "45056";
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(registerData.getErrMsg());
                deviceInfo.setStatusCode("45056");
            }
        }

        // Copied into a local because onDestroy may clear the field while this method is still
        // running.
        Handler refreshHandler = handler;
        if (refreshHandler != null) {
            refreshHandler.sendEmptyMessage(200);
        } else {
            ProgressUtil.hideProgress();
        }
    }
}
