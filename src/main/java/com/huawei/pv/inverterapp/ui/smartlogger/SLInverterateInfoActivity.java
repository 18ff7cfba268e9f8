/*
 * Shows an about-device screen for one connected device. onCreate binds the rows. initDeviceInfo
 * then takes the DeviceInfo and type code from the launching intent, picks which rows are visible
 * from the device type number and login mode, and starts a background thread. That thread first
 * waits for two other screens' refresh loops to stop. It then reads the model, ESN, P/N, version
 * and other values from device registers through the application's connection manager into fields,
 * and posts message 200 to messageHandler. The handler runs refreshUi on the main thread to fill
 * the rows, with NA for blank values, and hides the progress dialog. The flags isSubType,
 * hasVersionInfo and isOtherModel are set during setup and decide both which reads run and which
 * rows refreshUi fills.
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
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.AdviceToSubmitActivity;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

/**
 * 设备信息
 */
public class SLInverterateInfoActivity extends BaseActivity {
    private ImageView backButton = null;
    private TextView titleView = null;

    private TextView ktlView = null;
    private TextView esnView = null;
    private TextView versionView = null;

    // 序列号
    private LinearLayout snLayout = null;
    private LinearLayout snLine = null;
    private LinearLayout vLayout = null;
    private LinearLayout vLine = null;

    /*** 增加P/N号显示 **/
    private LinearLayout pnLayout = null;
    private LinearLayout pplLayout = null;
    private TextView portView = null;
    private TextView physicalAddressView = null;
    private TextView logicAddressView = null;
    /**
     * P/N text read on the loader thread from the address chosen by mapTypeCode; it is read only
     * when hasVersionInfo is set, and an empty value is shown as NA.
     */
    private String pnValue = "";
    private TextView pnView = null;
    private LinearLayout pnLine = null;
    /**
     * ESN read on the loader thread; it becomes NA when the capability service marks the data
     * invalid, and it stays empty if the read fails, which refreshUi also shows as NA.
     */
    private String esnNum = "";
    /**
     * Set during setup for the listed type numbers or for login mode 2; it gates both the P/N
     * register read and the P/N text in refreshUi.
     */
    private Boolean hasVersionInfo = false;
    /**
     * True for any type number outside 33033, 33569, 33031 and 33571; only then does refreshUi set
     * the software version text.
     */
    private Boolean isOtherModel = false;
    /**
     * True when the device number is 0. It enables the hardware version, serial and Bluetooth
     * reads and their rows, and it makes mapReadAddress pick 40713 when no earlier type rule
     * matched.
     */
    private Boolean isSubType = false;

    /**
     * Read from register 41161 for sub-type devices and shown in the row bound to ipView.
     */
    private String serialNumber = "";
    private String hardVersion = "";
    /**
     * Filled only for type 33569, by loadExtraInfo.
     */
    private String dltNo = "";
    private LinearLayout smartDeviceVersionLayout = null;
    private LinearLayout ipLayout = null;
    private TextView smartHardVersion = null;
    private LinearLayout vLineSdSv = null;
    private TextView ipView = null;
    private LinearLayout vLineIp = null;
    private LinearLayout portLayout = null;
    private LinearLayout portLine = null;
    private LinearLayout physicalAddressLayout = null;
    private LinearLayout physicalAddressLine = null;
    private LinearLayout logicAddressLayout = null;
    private LinearLayout logicAddressLine = null;
    private LinearLayout appVersionLayout = null;
    private LinearLayout appVersionLine = null;

    private LinearLayout ktlLayout = null;
    private LinearLayout ktlLine = null;

    private LinearLayout adviceSubmitLayout = null;

    private TextView appVersionTitle = null;
    private TextView appVersionView = null;

    private LinearLayout dltNoLayout = null;
    private LinearLayout dltNoLine = null;
    private TextView dltNoTitle = null;
    private TextView dltNoView = null;

    //蓝牙支持设备
    private View bluetoothLine;
    private LinearLayout bluetoothSupportLayout;
    private TextView bluetoothSupportValue;
    //蓝牙广播名称
    private View bluetoothNameLine;
    private LinearLayout bluetoothNameLayout;
    private TextView bluetoothNameValue;
    /**
     * Filled by refreshAppVersion on the loader thread and shown only in login mode 2.
     */
    private String appVersion= "";

    /**
     * Read on the loader thread from attribute 0x30EF for v3 devices; stays null if the read fails.
     */
    private String v3SoftVersion = null;

    private DeviceInfo deviceInfo;
    private AttrRangeService deviceService;
    private RegisterReader2 requestHelper;
    /**
     * Stays null if the model query is not supported for the type or the read fails; showModel
     * then leaves the model text unchanged.
     */
    private String model = null;
    /**
     * Bluetooth name read from 41125 and Bluetooth support code read from 40894, both for sub-type
     * devices only.
     */
    private String deviceName= "";
    private String deviceType= "";

    //根据类型查设备型号
    private String deviceTypeCode = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The attribute service and register reader are created before any view work, because the
        // loader thread started at the end of onCreate uses them for the v3 version read.
        deviceService = new AttrRangeService(this, this);
        requestHelper = new RegisterReader2();
        setContentView(R.layout.activity_slinverterate_info);

        // 自适应屏幕
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);

        backButton = (android.widget.ImageView) findViewById(R.id.head_layout_id).
            findViewById(R.id.back_bt);
        titleView = (android.widget.TextView) findViewById(R.id.head_layout_id)
            .findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.about_device));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SLInverterateInfoActivity.this.finish();
            }
        });
        ktlLayout = (LinearLayout) findViewById(R.id.inverter_ktl_ly);
        ktlLine = (LinearLayout) findViewById(R.id.inverter_ktl_line);
        // The model row starts hidden; initDeviceInfo shows it again only for some type numbers.
        ktlLayout.setVisibility(View.GONE);

        ktlView = (android.widget.TextView) findViewById(R.id.inverterate_ktl); // ktl型号
        esnView = (android.widget.TextView) findViewById(R.id.inverterate_esn); // esn号码

        snLayout = (android.widget.LinearLayout) findViewById(R.id.inverter_sn_ly); // 序列号
        snLine = (android.widget.LinearLayout) findViewById(R.id.inverter_sn_line); // 序列号

        versionView = (android.widget.TextView) findViewById(R.id.inverterate_version);
        vLayout = (LinearLayout) findViewById(R.id.v_ly);
        vLine = (LinearLayout) findViewById(R.id.v_line_v);

        adviceSubmitLayout = (LinearLayout) findViewById(R.id.advice_submit);
        adviceSubmitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SLInverterateInfoActivity.this,
                    AdviceToSubmitActivity.class);
                startActivity(intent);
            }
        });

        pplLayout = (LinearLayout) findViewById(R.id.v_ppl_layout);
        pnLayout = (LinearLayout) findViewById(R.id.pn_layout);
        pnView = (android.widget.TextView) findViewById(R.id.inverterate_pn);
        pnLine = (android.widget.LinearLayout) findViewById(R.id.v_line_pn);
        portView = (android.widget.TextView) findViewById(R.id.port_tv);
        physicalAddressView = (android.widget.TextView) findViewById(R.id.physicalAddress_tv);
        logicAddressView = (android.widget.TextView) findViewById(R.id.logicAddress_tv);

        // 设备上数据：智能设备版本、IP地址
        smartDeviceVersionLayout = (android.widget.LinearLayout)
            findViewById(R.id.smart_device_version);

        ipLayout = (android.widget.LinearLayout) findViewById(R.id.ip_layout);
        smartHardVersion = (android.widget.TextView) findViewById(R.id.smart_hard_version);
        vLineSdSv = (android.widget.LinearLayout) findViewById(R.id.v_line_sd_sv);
        ipView = (TextView) this.findViewById(R.id.inverterate_ip_sm);
        vLineIp = (android.widget.LinearLayout) findViewById(R.id.v_line_ip);
        portLayout = (android.widget.LinearLayout) findViewById(R.id.v_ly_port);
        portLine = (LinearLayout) findViewById(R.id.v_line_port);
        physicalAddressLayout = (android.widget.LinearLayout) findViewById(R.id.v_ly_physicalAddress);
        physicalAddressLine = (LinearLayout) findViewById(R.id.v_line_physicalAddress);
        logicAddressLayout = (android.widget.LinearLayout) findViewById(R.id.v_ly_logicAddress);
        logicAddressLine = (LinearLayout) findViewById(R.id.v_line_logicAddress);
        appVersionLayout = (android.widget.LinearLayout) findViewById(R.id.v_ly_appversion);
        appVersionTitle = (android.widget.TextView) findViewById(R.id.appver_title_tv);
        appVersionView = (android.widget.TextView) findViewById(R.id.appversion_tv);
        appVersionLine = (LinearLayout) findViewById(R.id.v_line_appversion);

        dltNoLayout = (android.widget.LinearLayout) findViewById(R.id.v_ly_dltno);
        dltNoTitle = (android.widget.TextView) findViewById(R.id.dltno_title_tv);
        dltNoView = (android.widget.TextView) findViewById(R.id.dltno_tv);
        dltNoLine = (LinearLayout) findViewById(R.id.v_line_dltno);

        bluetoothLine = findViewById(R.id.line_bluetooth_support);
        bluetoothSupportLayout = (LinearLayout) findViewById(R.id.ll_bluetooth_support);
        bluetoothSupportValue = (TextView) findViewById(R.id.bluetooth_support_value);

        bluetoothNameLine = findViewById(R.id.v_line_bluetooth_name);
        bluetoothNameLayout = (LinearLayout) findViewById(R.id.ll_bluetooth_name);
        bluetoothNameValue = (TextView) findViewById(R.id.bluetooth_name_value);
        // Must run after every view is bound, since it sets their visibility and starts the thread
        // whose results later fill them.
        initDeviceInfo();
    }

    /**
     * Reads the launch extras and decides row visibility in a fixed order in which each later
     * block can override earlier ones. The progress dialog shown first is hidden only by
     * messageHandler after the loader finishes.
     */
    private void initDeviceInfo() {
        ProgressUtil.showProgress(
            getResources().getString(R.string.loading_data), true);
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("DeviceInfo");
                deviceTypeCode = bundle.getString("devicetype");
            }
        }
        // An empty DeviceInfo is used when none was passed, so the rest of setup and the loader
        // never see a null deviceInfo.
        if (null == deviceInfo) {
            LogUtils.logInfo("mDeviceInfo is null!");
            deviceInfo = new DeviceInfo();
        }
        // Device number 0 marks the sub-type case. The SN, version, hardware version and serial
        // rows are shown, while the P/N, port-address group and number rows are hidden.
        if (null != deviceInfo.getDeviceNum() && Integer.parseInt(deviceInfo.getDeviceNum()) == 0) {
            snLayout.setVisibility(View.VISIBLE);
            snLine.setVisibility(View.VISIBLE);
            isSubType = true;

            vLayout.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);

            smartDeviceVersionLayout.setVisibility(View.VISIBLE);
            vLineSdSv.setVisibility(View.VISIBLE);

            ipLayout.setVisibility(View.VISIBLE);
            vLineIp.setVisibility(View.VISIBLE);

            pnLayout.setVisibility(View.GONE);
            pnLine.setVisibility(View.GONE);
            pplLayout.setVisibility(View.GONE);
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);
            // The Bluetooth rows are shown only in login mode 1; every other mode and every
            // non-sub-type device hides them.
            if (1 == MyApplication.getLoginMode()) {
                setBluetoothVisibility(View.VISIBLE);
            } else {
                setBluetoothVisibility(View.GONE);
            }

        } else {
            smartDeviceVersionLayout.setVisibility(View.GONE);
            vLineSdSv.setVisibility(View.GONE);
            ipLayout.setVisibility(View.GONE);
            vLineIp.setVisibility(View.GONE);
            setBluetoothVisibility(View.GONE);
        }
        // For these four type numbers the port and address rows replace nearly all other rows. Any
        // other type falls to the else branch and is marked isOtherModel.
        if ("33033".equals(deviceInfo.getDeviceTypeNo()) || "33569".equals(deviceInfo.getDeviceTypeNo())
            || "33031".equals(deviceInfo.getDeviceTypeNo()) || "33571".equals(deviceInfo.getDeviceTypeNo())) {
            portLayout.setVisibility(View.VISIBLE);
            portLine.setVisibility(View.VISIBLE);
            physicalAddressLayout.setVisibility(View.VISIBLE);
            physicalAddressLine.setVisibility(View.VISIBLE);
            logicAddressLayout.setVisibility(View.VISIBLE);
            logicAddressLine.setVisibility(View.VISIBLE);
            snLayout.setVisibility(View.GONE);
            snLine.setVisibility(View.GONE);
            vLayout.setVisibility(View.GONE);
            vLine.setVisibility(View.GONE);
            pnLayout.setVisibility(View.GONE);
            pnLine.setVisibility(View.GONE);
            smartDeviceVersionLayout.setVisibility(View.GONE);
            vLineSdSv.setVisibility(View.GONE);
            ipLayout.setVisibility(View.GONE);
            vLineIp.setVisibility(View.GONE);
            appVersionLayout.setVisibility(View.GONE);
            appVersionLine.setVisibility(View.GONE);
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);

            // 33033 shows the SN row again after the block above hid it.
            if ("33033".equals(deviceInfo.getDeviceTypeNo())) {
                snLayout.setVisibility(View.VISIBLE); // 序列号
                snLine.setVisibility(View.VISIBLE);
            }

            if ("33571".equals(deviceInfo.getDeviceTypeNo())) {
                ktlLayout.setVisibility(View.VISIBLE);
                ktlLine.setVisibility(View.VISIBLE);
                snLayout.setVisibility(View.VISIBLE);
                snLine.setVisibility(View.VISIBLE);
                // deviceTypeCode picks an entry of type_sts, so code "2" shows the third entry. A
                // null, non-numeric or out-of-range code throws, is logged, and leaves the model
                // text as laid out.
                try {
                    ktlView.setText(getResources().getStringArray(
                        R.array.type_sts)[Integer.parseInt(deviceTypeCode)]); // ktl型号
                } catch (Exception e) {
                    LogUtils.logInfo("Exception == " + e.getMessage());
                }
            } else {
                ktlLayout.setVisibility(View.GONE);
                ktlLine.setVisibility(View.GONE);
            }
        } else {
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);
            isOtherModel = true;
        }
        // These type numbers show the SN, version, port and address rows, and set hasVersionInfo
        // so the P/N read runs. The model row is untouched for 36864 and 33037, hidden for 32773
        // and shown for the rest. P/N is hidden for 32773 and 33037.
        if ("32771".equals(deviceInfo.getDeviceTypeNo()) || "32772".equals(deviceInfo.getDeviceTypeNo())
            || "32774".equals(deviceInfo.getDeviceTypeNo()) || "32776".equals(deviceInfo.getDeviceTypeNo())
            || "32778".equals(deviceInfo.getDeviceTypeNo()) || "32781".equals(deviceInfo.getDeviceTypeNo())
            || "32788".equals(deviceInfo.getDeviceTypeNo()) || "33856".equals(deviceInfo.getDeviceTypeNo())
            || "32779".equals(deviceInfo.getDeviceTypeNo()) || "34816".equals(deviceInfo.getDeviceTypeNo())
            || "32773".equals(deviceInfo.getDeviceTypeNo()) || "36864".equals(deviceInfo.getDeviceTypeNo())
            || "33037".equals(deviceInfo.getDeviceTypeNo())) {
            if (!"36864".equals(deviceInfo.getDeviceTypeNo()) && !"33037".equals(deviceInfo.getDeviceTypeNo())) {
                if ("32773".equals(deviceInfo.getDeviceTypeNo())) {
                    ktlLayout.setVisibility(View.GONE); // ktl型号
                    ktlLine.setVisibility(View.GONE); // ktl型号
                } else {
                    ktlLayout.setVisibility(View.VISIBLE);
                    ktlLine.setVisibility(View.VISIBLE);
                }
            }
            snLayout.setVisibility(View.VISIBLE); // 序列号
            snLine.setVisibility(View.VISIBLE); // 序列号
            vLayout.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
            if ("32773".equals(deviceInfo.getDeviceTypeNo()) || "33037".equals(deviceInfo.getDeviceTypeNo())) {
                pnLayout.setVisibility(View.GONE);
                pnLine.setVisibility(View.GONE);
            } else {
                pnLayout.setVisibility(View.VISIBLE);
                pnLine.setVisibility(View.VISIBLE);
            }
            portLayout.setVisibility(View.VISIBLE);
            portLine.setVisibility(View.VISIBLE);
            physicalAddressLayout.setVisibility(View.VISIBLE);
            physicalAddressLine.setVisibility(View.VISIBLE);
            logicAddressLayout.setVisibility(View.VISIBLE);
            logicAddressLine.setVisibility(View.VISIBLE);
            smartDeviceVersionLayout.setVisibility(View.GONE);
            vLineSdSv.setVisibility(View.GONE);
            ipLayout.setVisibility(View.GONE);
            vLineIp.setVisibility(View.GONE);
            appVersionLayout.setVisibility(View.GONE);
            appVersionLine.setVisibility(View.GONE);
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);
            hasVersionInfo = true;
        }

        // Login mode 2 overrides the type-based choices above. The SN, version, app version and
        // P/N rows are shown, the port and address rows are hidden, and hasVersionInfo is set
        // whatever the type.
        if (2 == MyApplication.getLoginMode()) {
            snLayout.setVisibility(View.VISIBLE); // 序列号
            snLine.setVisibility(View.VISIBLE); // 序列号
            vLayout.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
            appVersionLayout.setVisibility(View.VISIBLE); // APP版本号
            appVersionLine.setVisibility(View.VISIBLE);
            pnLayout.setVisibility(View.VISIBLE);
            pnLine.setVisibility(View.VISIBLE);
            smartDeviceVersionLayout.setVisibility(View.GONE);
            vLineSdSv.setVisibility(View.GONE);
            ipLayout.setVisibility(View.GONE);
            vLineIp.setVisibility(View.GONE);
            portLayout.setVisibility(View.GONE);
            portLine.setVisibility(View.GONE);
            physicalAddressLayout.setVisibility(View.GONE);
            physicalAddressLine.setVisibility(View.GONE);
            logicAddressLayout.setVisibility(View.GONE);
            logicAddressLine.setVisibility(View.GONE);
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);
            hasVersionInfo = true;
        }

        // 33036 is handled last, so it wins over the login mode block. In login mode 2 a 33036
        // device shows the port rows again and hides P/N and app version here, though refreshUi
        // hides the port and address rows once more.
        if ("33036".equals(deviceInfo.getDeviceTypeNo())) {
            snLayout.setVisibility(View.VISIBLE); // 序列号
            snLine.setVisibility(View.VISIBLE); // 序列号
            vLayout.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
            portLayout.setVisibility(View.VISIBLE);
            portLine.setVisibility(View.VISIBLE);
            physicalAddressLayout.setVisibility(View.VISIBLE);
            physicalAddressLine.setVisibility(View.VISIBLE);
            logicAddressLayout.setVisibility(View.VISIBLE);
            logicAddressLine.setVisibility(View.VISIBLE);

            pnLayout.setVisibility(View.GONE);
            pnLine.setVisibility(View.GONE);
            smartDeviceVersionLayout.setVisibility(View.GONE);
            vLineSdSv.setVisibility(View.GONE);
            ipLayout.setVisibility(View.GONE);
            vLineIp.setVisibility(View.GONE);
            appVersionLayout.setVisibility(View.GONE);
            appVersionLine.setVisibility(View.GONE);
            dltNoLayout.setVisibility(View.GONE);
            dltNoLine.setVisibility(View.GONE);
        }
        // Started last so every flag set above is final before the loader thread reads it.
        loadDataInBackground();
    }

    /**
     * Applies one visibility value to both Bluetooth rows, their dividers and their value views
     * together.
     */
    private void setBluetoothVisibility(int visibility) {
        bluetoothLine.setVisibility(visibility);
        bluetoothSupportLayout.setVisibility(visibility);
        bluetoothSupportValue.setVisibility(visibility);
        bluetoothNameLine.setVisibility(visibility);
        bluetoothNameLayout.setVisibility(visibility);
        bluetoothNameValue.setVisibility(visibility);
    }

    /**
     * 等待主界面的刷新线程结束，最多各等待10秒
     */
    private void waitForRunningActivities() {
        waitForReadEnd();
        int count = 0;
        // Polls every 50 ms while the main screen reports it is showing; 200 rounds gives the 10
        // second bound.
        while (InverterateMainActivity.onShow2() && (count < 200)) {
            InverterConfig.setLoading(false, 64);
            count++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo(
                    "sleep wait InverterateMainActivity run end" + e.getMessage());
            }
            // On the 200th round the main screen's refresh flag is cleared and sending is
            // re-enabled. The count check in the loop condition then ends the wait even if onShow2
            // still returns true.
            if (count >= 200) {
                LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                InverterateMainActivity.setRefreshing(false);// 跳出线程
                MyApplication.setCanSend(true);
            }
        }
        count = 0;
        // Same bounded wait, for the mount screen's show flag, with its own count reset to 0.
        while (MountSmartLoggerMainActivity.getShowFlag() && (count < 200)) {
            InverterConfig.setLoading(false, 65);
            count++;
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
                LogUtils.logInfo(
                    "sleep wait MountSmartLoggerMainActivity run end" + e.getMessage());
            }
            if (count >= 200) {
                LogUtils.logInfo("wait MountSmartLoggerMainActivity run end over 10s");
                MountSmartLoggerMainActivity.setShowFlag(false);// 跳出线程
                MyApplication.setCanSend(true);
            }
        }
        // Loading is set back to true only after both waits, whether they ended normally or by
        // timeout.
        InverterConfig.setLoading(true, 66);
    }

    /**
     * Picks the model register by register layout. v3 reads 15 units of type 7 at 30000, v1 reads
     * one unit of type 1 at 40710, and any other layout reads one unit of type 1 at 32001. It runs
     * on the loader thread because the read returns its result directly.
     */
    private void fetchModel() {
        int address = 0;
        int length = 1;
        int type = 1;
        boolean needSwapData = true;

        String deviceVersion = DeviceUtil.getSun2000RegisterInfo(deviceInfo);
        if ("v3".equals(deviceVersion)) {
            address = 30000;
            type = 7;
            length = 15;
        } else if ("v1".equals(deviceVersion)) {
            address = 40710;
        } else {
            address = 32001;
        }
        // No read happens when the capability service rejects the type number.
        boolean canQuery = DeviceCapabilityService.isModelQuerySupported(deviceInfo.getDeviceTypeNo());
        if (canQuery) { // 查询型号
            RegisterData registerData = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(
                    this, address, length, type, needSwapData ? 1 : 0);
            if (registerData != null && registerData.isSuccess()) {
                model = registerData.getData();
            }
        }
    }

    /**
     * 在后台线程查询数据，完成后通知界面刷新
     */
    private void loadDataInBackground() {
        // All register reads run in sequence on this one thread, so the UI thread is never held by
        // a read.
        new Thread() {
            @Override
            public void run() {
                // Waiting first keeps these reads from overlapping the other screens' refresh
                // loops.
                waitForRunningActivities();

                fetchModel();

                // Both addresses start from the device utility and are then overridden by type or
                // login mode. For example, a 33036 device reads the ESN at 33116, and a login mode
                // 2 device reads the P/N at 34066.
                int esnAddr = DeviceUtil.getSun2000EsnAddr(deviceInfo);
                int snAddr = DeviceUtil.getSun2000PnAddr(deviceInfo);
                esnAddr = mapReadAddress(esnAddr);
                snAddr = mapTypeCode(snAddr);
                // The ESN and P/N are both read as 10 units of data type 7 with swapping on.
                int dataType = 7; // 数据类型
                int dataLen = 10; // 读取长度
                int needSwap = 1;

                RegisterData esnData = MyApplication.getInstance()
                    .getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this, esnAddr,
                        dataLen, dataType, needSwap);
                if (esnData != null && esnData.isSuccess()) {
                    esnNum = esnData.getData();
                    if (DeviceCapabilityService.isInvalidData(esnData.getData())) {
                        esnNum = "NA";
                    }
                    LogUtils.logInfo("esnData.getData():" + esnData.getData() + ";" + "esnNum:"
                        + esnNum);
                }
                // The P/N read is skipped unless setup set hasVersionInfo, so pnValue stays empty
                // for other devices.
                if (hasVersionInfo) {
                    dataType = 7; // 数据类型
                    dataLen = 10; // 读取长度
                    needSwap = 1;

                    RegisterData snData = MyApplication.getInstance()
                        .getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this, snAddr,
                            dataLen, dataType, needSwap);
                    if (snData != null && snData.isSuccess()) {
                        pnValue = snData.getData();
                    }
                }

                // Sub-type only: hardware version is 10 units of type 7 at 40780, serial is 2
                // units of type 11 at 41161, Bluetooth name is 8 units of type 7 at 41125, and
                // support code is 1 unit of type 1 at 40894. A failed read leaves its field
                // unchanged.
                if (isSubType) {
                    RegisterData hardversion = MyApplication.getInstance()
                        .getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this, 40780, 10,
                            7, 1);
                    if (hardversion != null && hardversion.isSuccess()) {
                        hardVersion = hardversion.getData();
                    }
                    RegisterData serialnumber = MyApplication.getInstance()
                        .getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this, 41161, 2,
                            11, 1);
                    if (serialnumber != null && serialnumber.isSuccess()) {
                        serialNumber = serialnumber.getData();
                    }

                    RegisterData nameData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this,
                        41125, 8, 7, 1);
                    if (null != nameData && nameData.isSuccess()) {
                        deviceName = nameData.getData();
                        LogUtils.logInfo("name = " + deviceName);
                    }

                    RegisterData typeData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this,
                        40894, 1, 1, 1);
                    if (null != typeData && typeData.isSuccess()) {
                        deviceType = typeData.getData();
                        LogUtils.logInfo(" typeData = " + deviceType);
                    }
                }
                refreshAppVersion();
                loadExtraInfo();
                // For types outside the four port-row types whose DeviceUtil type lookup returns
                // v3, the software version is read through the attribute definition for 0x30EF
                // rather than a fixed address.
                if (isOtherModel && "v3".equals(DeviceUtil.getDeviceTypeNo(deviceInfo, ""))) {
                    final AttrDefine attrDefine = deviceService.queryAttrDefine(deviceInfo, 0x30EF);
                    final RegisterData result = requestHelper.readRegister(SLInverterateInfoActivity.this, attrDefine);
                    if (result != null && result.isSuccess()) {
                        v3SoftVersion = result.getData();
                    }
                }

                // Message 200 is sent only after every read above has returned, so refreshUi runs
                // once with this pass's results.
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(200);
                }
            }

            // Takes the app version name; when the global parameter load returns true, a fixed
            // text is removed from it.
            private void refreshAppVersion() {
                appVersion = AlarmNavigator.getVersionName();
                if (MyApplication.loadGlobalParameter()) {
                    appVersion = appVersion.replace("SUN2000", "");
                }
            }
        }.start();

    }

    /**
     * Runs on the loader thread. Only type 33569 reads 6 units of type 12 at 32293 into dltNo,
     * which refreshUi writes to the number row while keeping that row hidden.
     */
    protected void loadExtraInfo() {
        if ("33569".equals(deviceInfo.getDeviceTypeNo())) {
            RegisterData slaveIsSeclRs = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(SLInverterateInfoActivity.this, 32293, 6,
                    12, 1);
            if (null != slaveIsSeclRs && slaveIsSeclRs.isSuccess()) {
                dltNo = slaveIsSeclRs.getData();
            }
        }

    }

    /**
     * Chooses the ESN address, and the first matching rule wins. A 32773 device gets 40713 even in
     * login mode 2. A sub-type 33571 device gets 40713, not 40002, because isSubType is checked
     * first. With no match, the passed address is kept.
     */
    private int mapReadAddress(int readFromSlaveAddress) {
        int mapAddress = readFromSlaveAddress;
        if ("32773".equals(deviceInfo.getDeviceTypeNo())) {
            mapAddress = 40713;
        } else if ("33037".equals(deviceInfo.getDeviceTypeNo())
            || "36864".equals(deviceInfo.getDeviceTypeNo()) || 2 == MyApplication.getLoginMode()) {
            mapAddress = 34011;
        } else if ("33036".equals(deviceInfo.getDeviceTypeNo())) {
            mapAddress = 33116;
        } else if ("33033".equals(deviceInfo.getDeviceTypeNo())
            || "33569".equals(deviceInfo.getDeviceTypeNo())
            || "33031".equals(deviceInfo.getDeviceTypeNo())) {
            mapAddress = 65510;
        } else if (isSubType) {
            mapAddress = 40713;
        } else if ("33571".equals(deviceInfo.getDeviceTypeNo())) {
            mapAddress = 40002;
        }
        return mapAddress;
    }

    /**
     * Replaces the P/N address with 34066 for type 33037, type 36864 or login mode 2; otherwise
     * the passed address is kept.
     */
    private int mapTypeCode(int readFromSlaveAddress) {
        int out = readFromSlaveAddress;
        if ("33037".equals(deviceInfo.getDeviceTypeNo())
            || "36864".equals(deviceInfo.getDeviceTypeNo()) || 2 == MyApplication.getLoginMode()) {
            out = 34066;
        }
        return out;
    }

    /**
     * 只刷新UI
     */
    private void showModel() {
        // v3 layouts show the raw register text; other layouts map it through the application's
        // model-name lookup.
        boolean canQuery = DeviceCapabilityService.isModelQuerySupported(deviceInfo.getDeviceTypeNo());
        if (model != null && canQuery) {
            LogUtils.logInfo("model: " + model);
            String deviceVersion = DeviceUtil.getSun2000RegisterInfo(deviceInfo);
            if ("v3".equals(deviceVersion)) {
                ktlView.setText(model);
            } else {
                ktlView.setText(MyApplication.getKtlModelName(model));
            }
        }
    }

    /**
     * Built with the default constructor while the activity is created on the main thread, so its
     * messages run there. Only message 200 is handled: it fills the rows, then hides the dialog
     * shown by initDeviceInfo.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 200) {
                refreshUi();
                ProgressUtil.hideProgress();
            }
        }
    };

    /**
     * Copies the loader's fields into the views, using NA for blank values, then applies the
     * visibility changes that depend on login mode and type.
     */
    private void refreshUi() {

        showModel();
        if (InverterConfig.isBlank(esnNum)) {
            esnView.setText("NA"); // esn号码
        } else {
            esnView.setText(esnNum); // esn号码
        }

        // P/N text is set only when its read was attempted.
        if (hasVersionInfo) {
            // NA，P/N信息默认在字符串中写入NA
            if (InverterConfig.isBlank(pnValue)) {
                pnView.setText("NA");
            } else {
                pnView.setText(pnValue);
            }
        }

        // A v3 device whose attribute read failed keeps the version text from the layout; other
        // devices show the software version stored in deviceInfo.
        if (isOtherModel) {
            String version = DeviceUtil.getDeviceTypeNo(deviceInfo, "");
            if ("v3".equals(version)) {
                if (v3SoftVersion != null) {
                    versionView.setText(v3SoftVersion);
                }
            } else {
                versionView.setText(deviceInfo.getDeviceSoftVersion());
            }
        }

        // Port and addresses come from deviceInfo as passed in, not from register reads.
        if (InverterConfig.isBlank(deviceInfo.getPort())) {
            portView.setText("NA");
        } else {
            portView.setText(DeviceCapabilityService.getPortText(deviceInfo));
        }

        if (InverterConfig.isBlank(deviceInfo.getPhysicalAddress())) {
            physicalAddressView.setText("NA");
        } else {
            physicalAddressView.setText(deviceInfo.getPhysicalAddress());
        }

        if (InverterConfig.isBlank(deviceInfo.getLogicAddress())) {
            logicAddressView.setText("NA");
        } else {
            logicAddressView.setText(deviceInfo.getLogicAddress());
        }

        if (isSubType) {
            if (InverterConfig.isBlank(hardVersion)) {
                smartHardVersion.setText("NA");
            } else {
                smartHardVersion.setText(hardVersion);
            }

            // The serial number read from 41161 is shown in the row bound to ipView.
            if (InverterConfig.isBlank(serialNumber)) {
                ipView.setText("NA");
            } else {
                ipView.setText(serialNumber);
            }

            // 蓝牙支持设备
            if (InverterConfig.isBlank(deviceType)) {
                bluetoothSupportValue.setText("NA");
            } else {
                // Support code "0" shows the android string and "1" shows the android_ios string;
                // any other value shows NA.
                if (deviceType.equalsIgnoreCase("0")) {
                    bluetoothSupportValue.setText(R.string.android);
                } else if (deviceType.equalsIgnoreCase("1")) {
                    bluetoothSupportValue.setText(R.string.android_ios);
                } else {
                    bluetoothSupportValue.setText("NA");
                }
            }
            // 蓝牙广播名称
            if (InverterConfig.isBlank(deviceName)) {
                bluetoothNameValue.setText("NA");
            } else {
                bluetoothNameValue.setText(deviceName);
            }

        }
        // Login mode 2 hides the port and address rows again, overriding the 33036 choice made
        // during setup. The app version row is shown only when a version name was found.
        if (2 == MyApplication.getLoginMode()) {
            portLayout.setVisibility(View.GONE);
            portLine.setVisibility(View.GONE);
            physicalAddressLayout.setVisibility(View.GONE);
            physicalAddressLine.setVisibility(View.GONE);
            logicAddressLayout.setVisibility(View.GONE);
            logicAddressLine.setVisibility(View.GONE);
            if (TextUtils.isEmpty(appVersion)) {
                appVersionLayout.setVisibility(View.GONE);
                appVersionLine.setVisibility(View.GONE);
            } else {
                appVersionTitle.setText(getResources().getString(R.string.version_name));
                appVersionView.setText(appVersion);
                appVersionLayout.setVisibility(View.VISIBLE);
                appVersionLine.setVisibility(View.VISIBLE);
            }

            snLayout.setVisibility(View.VISIBLE);
            snLine.setVisibility(View.VISIBLE);
            vLayout.setVisibility(View.VISIBLE);
            vLine.setVisibility(View.VISIBLE);
        }

        final String curDeviceType = deviceInfo.getDeviceTypeNo();
        if (!TextUtils.isEmpty(curDeviceType)) {
            // Runs after the login mode block, so these two types hide the SN row even in login
            // mode 2.
            if ("33569".equals(curDeviceType) || "33031".equals(curDeviceType)) {
                snLayout.setVisibility(View.GONE); // DLT时隐藏SN
                snLine.setVisibility(View.GONE); // DLT时隐藏SN
            }
        }
        // The number row receives its text but stays hidden for 33569.
        if (!TextUtils.isEmpty(curDeviceType) && "33569".equals(curDeviceType)) {
            if (InverterConfig.isBlank(dltNo)) {
                dltNoView.setText("NA");
            } else {
                dltNoView.setText(dltNo);
            }
            dltNoLayout.setVisibility(View.GONE); // DLT时隐藏设备编号
            dltNoLine.setVisibility(View.GONE); // DLT时隐藏设备编号
        }
    }
}
