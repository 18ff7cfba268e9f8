/*
 * Shows a list of environment readings: wind speed and direction, plate and ambient temperature,
 * two irradiance channels with their daily totals, and two user-defined values. fetchData reads
 * device status, measurements, labels and units through RegisterReader into the shared string map
 * datas, putting "NA" or saved defaults in place of failed reads and placeholder values, and then
 * posts message 1. The handler turns datas into a fixed list of ten DataItem rows for
 * RunInfoAdapter2 and calls scheduleRefresh. The frame head is pointed at the device number in
 * onCreate and again before and after the reads in each fetch, and the last daily irradiation
 * total is saved in SharedPreferences per device.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends the auto-refresh base activity, overrides fetchData to gather the readings, and handles
 * clicks on its own back and refresh header buttons.
 */
public class EnvRealTimeDataActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    /**
     * Same object as this, used as the context for readRegisters calls; onDestroy clears it.
     */
    private Activity activity;
    private RunInfoAdapter2 adapter;
    private ImageView backButton;
    /**
     * Refilled in place by the handler on each message 1, after which notifyDataSetChanged is
     * called on the existing adapter.
     */
    private List<DataItem> dataItems;
    /**
     * Readings, labels and units keyed by field name. fetchData and its loaders write them and the
     * handler reads them. Values are display strings, with "NA" where a read failed or returned a
     * placeholder.
     */
    private Map<String, String> datas = null;
    private DeviceInfo deviceInfo;

    /**
     * Set from capability bit 20 on each fetch. When true, the handler shows dailyIrradiation and
     * dailyIrradiation2 instead of the two dayRadio rows.
     */
    private boolean dailyIrradiationEnabled = false;

    /**
     * Rebuilds the list only for message 1, which fetchData sends after all reads finish. Any
     * exception while building is logged, and scheduleRefresh is then not reached for that cycle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (1 == msg.what) {
                    if (EnvRealTimeDataActivity.this.dataItems != null) {
                        EnvRealTimeDataActivity.this.dataItems.clear();
                    } else {
                        EnvRealTimeDataActivity.this.dataItems = new ArrayList<>();
                    }
                    // Chooses the two daily rows: either fixed labels in kWh/m^2 from the
                    // dailyIrradiation read, or the device-configurable dayRadio names with the
                    // emi_unit1 unit.
                    if (EnvRealTimeDataActivity.this.dailyIrradiationEnabled) {
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.daily_irradiation),
                                EnvRealTimeDataActivity.this.datas.get("dailyIrradiation"), "kWh/m^2"));
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.daily_irradiation2),
                                EnvRealTimeDataActivity.this.datas.get("dailyIrradiation2"), "kWh/m^2"));
                    } else {
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("dayRadio1Name"),
                                EnvRealTimeDataActivity.this.datas.get("dayRadio"),
                                EnvRealTimeDataActivity.this.getString(R.string.emi_unit1)));
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("dayRadio2Name"),
                                EnvRealTimeDataActivity.this.datas.get("dayRadio2"),
                                EnvRealTimeDataActivity.this.getString(R.string.emi_unit1)));
                    }
                    // The remaining eight rows are added in a fixed order, so the list always ends
                    // up with ten entries.
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("currentRadio1Name"),
                            EnvRealTimeDataActivity.this.datas.get("currentRadio"),
                            EnvRealTimeDataActivity.this.getString(R.string.emi_unit2)));
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("currentRadio2Name"),
                            EnvRealTimeDataActivity.this.datas.get("currentRadio2"),
                            EnvRealTimeDataActivity.this.getString(R.string.emi_unit2)));
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.emi_plates_temp),
                            EnvRealTimeDataActivity.this.datas.get("batteryTe"),
                            EnvRealTimeDataActivity.this.getString(R.string.emi_unit3)));
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.emi_temp),
                            EnvRealTimeDataActivity.this.datas.get("envTemperature"),
                            EnvRealTimeDataActivity.this.getString(R.string.emi_unit3)));
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.emi_wind_speed),
                            EnvRealTimeDataActivity.this.datas.get("windSpeed"),
                            EnvRealTimeDataActivity.this.getString(R.string.emi_unit4)));
                    // windDirUnit is put into datas only when the direction decoded to a compass
                    // name, and datas is cleared on each fetch. Appending it for "NA" would
                    // therefore give "NAnull".
                    String windDirection = EnvRealTimeDataActivity.this.datas.get("windDirection");
                    if (!"NA".equals(windDirection.trim())) {
                        String windDirUnit = EnvRealTimeDataActivity.this.datas.get("windDirUnit");
                        // For a reading of 200, this shows "200" followed by the bracketed name
                        // that reportMessage gives for 191 to 213 degrees.
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.wind_direction),
                                windDirection + windDirUnit, ""));
                    } else {
                        EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.getString(R.string.wind_direction),
                                windDirection, ""));
                    }
                    // The name, value and unit of each user-defined channel all come from the
                    // device. Blank names were already replaced with defaults in
                    // loadDefinitionData.
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("definition1Name"),
                            EnvRealTimeDataActivity.this.datas.get("definition1"),
                            EnvRealTimeDataActivity.this.datas.get("definition1Unit")));
                    EnvRealTimeDataActivity.this.dataItems.add(new DataItem(EnvRealTimeDataActivity.this.datas.get("definition2Name"),
                            EnvRealTimeDataActivity.this.datas.get("definition2"),
                            EnvRealTimeDataActivity.this.datas.get("definition2Unit")));
                    // The adapter normally exists from onFilter. The else branch creates and
                    // attaches one if it is null.
                    if (EnvRealTimeDataActivity.this.adapter != null) {
                        EnvRealTimeDataActivity.this.adapter.notifyDataSetChanged();
                    } else {
                        EnvRealTimeDataActivity.this.adapter = new RunInfoAdapter2(EnvRealTimeDataActivity.this,
                                EnvRealTimeDataActivity.this.dataItems);
                        EnvRealTimeDataActivity.this.listView.setAdapter(EnvRealTimeDataActivity.this.adapter);
                    }
                    EnvRealTimeDataActivity.this.scheduleRefresh();
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception PLCReal:" + e.getMessage());
            }
        }
    };

    /**
     * Saved per device name and number under the dayRadio1Val prefix, and shown as dayRadio when
     * the device status is 45056.
     */
    private String lastDayRadio; //最后的每日太阳辐照值

    /**
     * Only used to build the windDirection string in loadEnvData, which keeps the raw value
     * unchanged.
     */
    private StringBuffer windDirBuffer;

    private ImageView skipButton;

    private ListView listView;

    private TextView titleView;

    /**
     * The "inverterName" preferences file, opened in onFilter with mode 0. loadEnvData writes
     * lastDayRadio back to it.
     */
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.plc_real_time);
        this.lastDayRadio = "0.000";
        this.activity = this;
        onShow2();
        onFilter();

        if (this.deviceInfo != null && !TextUtils.isEmpty(this.deviceInfo.getDeviceNum())) {
            // The cast keeps only the low eight bits, so device number 300 becomes byte 44.
            FrameHead.setHead((byte) Integer.parseInt(this.deviceInfo.getDeviceNum()));
        }
    }

    /**
     * Binds the header title and buttons inside head_layout, plus the list view. It gives
     * skip_layout the refresh drawable so it serves as the refresh button handled in onClick.
     */
    private void onShow2() {
        this.backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        this.titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        this.skipButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        this.listView = (ListView) findViewById(R.id.plc_listview);
        this.skipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        this.skipButton.setOnClickListener(this);
        this.backButton.setOnClickListener(this);
        this.titleView.setText(getString(R.string.run_info));
        themeHelper.adjustView((LinearLayout) findViewById(R.id.main_layout));
    }

    /**
     * Reads deviceInfo from the intent extras, or uses an empty DeviceInfo when there are no
     * extras. It then loads the saved daily total for that device, creates the empty containers
     * and adapter, and finally calls loadDataWithDialog(false).
     */
    private void onFilter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                this.deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            } else {
                this.deviceInfo = new DeviceInfo();
            }
        }

        this.preferences = getSharedPreferences("inverterName", 0);
        // The key is the prefix plus the device name plus the device number; a device named A with
        // number 3 uses dayRadio1ValA3. "0.000" is the default when nothing is stored.
        this.lastDayRadio = this.preferences.getString("dayRadio1Val" + this.deviceInfo.getDeviceName() + this.deviceInfo.getDeviceNum(), "0.000");

        this.datas = new HashMap<>();
        this.dataItems = new ArrayList<>();

        this.adapter = new RunInfoAdapter2(this, this.dataItems);
        this.listView.setAdapter(this.adapter);
        // datas must exist before this call, since fetchData clears it without a null check.
        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        int successItemId = 0;
        // Wait up to 10s (20 x 500ms) for the PID page to stop polling
        while (PIDMainActivity.onShow2() && successItemId < 20) {
            InverterConfig.setLoading(false, 56);
            successItemId++;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnvRealTime run end" + e.getMessage());
            }
            if (successItemId >= 20) {
                LogUtils.logInfo("wait EnvRealTime run end over 10s");
                PIDMainActivity.setActive(false);
                MyApplication.setCanSend(true);
            }
        }
        // Loading is flagged with code 56 during each wait and 57 once waiting ends.
        // setCanSend(true) is applied whether or not the wait timed out.
        InverterConfig.setLoading(true, 57);
        MyApplication.setCanSend(true);
        if (this.deviceInfo != null && !TextUtils.isEmpty(this.deviceInfo.getDeviceNum())) {
            // The head is compared as a signed int string. For device number 200, the stored byte
            // reads back as -56, so the strings differ and setHeadDevice runs on every fetch.
            if (!("" + (int) FrameHead.getHead()).equals(this.deviceInfo.getDeviceNum())) {
                setHeadDevice();
            }
        }

        // Guarantees a target for the port, address and status setters below.
        if (this.deviceInfo == null) {
            this.deviceInfo = new DeviceInfo();
        }

        // Cleared so that values and units from the previous cycle, such as windDirUnit, do not
        // carry over.
        this.datas.clear();
        List<RegisterReadData> data = new ArrayList<>();
        data.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        data.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        data.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        data.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterReader registerReader = new RegisterReader();
        // Reads port, logical address, nickname and status in one call; the data list is reused
        // for the later requests.
        RegisterData deviceData = registerReader.readRegisters(this, 65522, 13, data);
        if (deviceData.isSuccess()) {
            this.deviceInfo.setPort(deviceData.getCompoundReadsData().get("portNum"));
            this.deviceInfo.setLogicAddress(deviceData.getCompoundReadsData().get("logicAddress"));
            this.deviceInfo.setStatusCode(deviceData.getCompoundReadsData().get("deviceStatus"));
        } else {
            this.deviceInfo.setPort("?");
            this.deviceInfo.setLogicAddress(deviceData.getErrMsg());
            this.deviceInfo.setStatusCode("45056");
        }

        // Status 45056 skips the measurement reads. Every value becomes "NA" except dayRadio,
        // which shows the last saved total.
        if ("45056".equals(this.deviceInfo.getStatusCode())) {
            this.datas.put("windSpeed", "NA");
            this.datas.put("windDirection", "NA");
            this.datas.put("batteryTe", "NA");
            this.datas.put("envTemperature", "NA");
            this.datas.put("currentRadio", "NA");
            this.datas.put("dayRadio", this.lastDayRadio);
            this.datas.put("currentRadio2", "NA");
            this.datas.put("dayRadio2", "NA");
            this.datas.put("definition1", "NA");
            this.datas.put("definition2", "NA");
        } else {
            loadEnvData(data, registerReader);
        }
        // Labels and units are read in both branches, so the rows keep their names even when their
        // values are NA.
        loadDefinitionData(data, registerReader);

        // When the bit is on, daily irradiation is read whatever the device status; a failed read
        // shows NA in both rows.
        this.dailyIrradiationEnabled = DeviceCapabilityService.isSlBitOn(this, 20);
        if (dailyIrradiationEnabled) {
            data.clear();
            data.add(new RegisterReadData("dailyIrradiation", 2, 2, 1000, ""));
            data.add(new RegisterReadData("dailyIrradiation2", 2, 2, 1000, ""));
            deviceData = registerReader.readRegisters(this.activity, 40043, 4, data);
            if (deviceData.isSuccess()) {
                this.datas.putAll(deviceData.getCompoundReadsData());
            } else {
                this.datas.put("dailyIrradiation", "NA");
                this.datas.put("dailyIrradiation2", "NA");
            }
        }

        // Points the frame head at this device again once all reads are done.
        if (!(this.deviceInfo == null || TextUtils.isEmpty(this.deviceInfo.getDeviceNum()))) {
            setHeadDevice();
        }
        // handler is null after onDestroy, so a fetch that finishes late sends nothing.
        if (this.handler != null) {
            this.handler.sendEmptyMessage(1);
        }
    }

    /**
     * Reads the measurements in two requests, reusing the caller's list as the field list and
     * clearing it before each request. Values of "3276.7" are shown as NA, and a changed daily
     * total is saved.
     */
    private void loadEnvData(List<RegisterReadData> register, RegisterReader registerReader) {
        register.clear();
        register.add(new RegisterReadData("windSpeed", 1, 1, 10, ""));
        register.add(new RegisterReadData("windDirection", 1, 1, 1, ""));
        register.add(new RegisterReadData("batteryTe", 1, 1, 10, ""));
        register.add(new RegisterReadData("envTemperature", 1, 1, 10, ""));
        register.add(new RegisterReadData("currentRadio", 1, 1, 10, ""));
        register.add(new RegisterReadData("dayRadio", 2, 2, 1000, ""));
        RegisterData data = registerReader.readRegisters(this.activity, 40031, 7, register);
        if (data.isSuccess()) {
            String windSpeed;
            this.datas.putAll(data.getCompoundReadsData());
            windSpeed = this.datas.get("windSpeed");
            // Wind speed, plate temperature, ambient temperature and current irradiance each show
            // NA when the read text is exactly "3276.7"; other values pass through unchanged.
            if (windSpeed.equals("3276.7")) {
                windSpeed = "NA";
            }
            this.datas.put("windSpeed", windSpeed);
            LogUtils.logInfo("###### datas.get(windDirection) = " + this.datas.get("windDirection"));
            // reportMessage decodes the raw direction. On "NA", the raw number is dropped and no
            // windDirUnit is stored. Otherwise, the number stays as the value and the compass name
            // goes into windDirUnit in brackets.
            String windDir = reportMessage(this.datas.get("windDirection"));
            if (windDir.equals("NA")) {
                this.datas.put("windDirection", "NA");
            } else {
                this.windDirBuffer = new StringBuffer();
                this.windDirBuffer.append(this.datas.get("windDirection"));
                String windDirUnit = "(" + windDir + ")";
                this.datas.put("windDirection", this.windDirBuffer.toString());
                this.datas.put("windDirUnit", windDirUnit);
            }
            String batteryTe = this.datas.get("batteryTe");
            if (batteryTe.equals("3276.7")) {
                batteryTe = "NA";
            }
            String envTe = this.datas.get("envTemperature");
            if (envTe.equals("3276.7")) {
                envTe = "NA";
            }
            String curRadio = this.datas.get("currentRadio");
            if (curRadio.equals("3276.7")) {
                curRadio = "NA";
            }
            this.datas.put("batteryTe", batteryTe);
            this.datas.put("envTemperature", envTe);
            this.datas.put("currentRadio", curRadio);
            String currentDayRadio = this.datas.get("dayRadio");
            // Saves only when the value changed, using the same key as onFilter. A later
            // status-45056 cycle or a reopened page then shows this total.
            if (!this.lastDayRadio.equals(currentDayRadio)) {
                this.lastDayRadio = currentDayRadio;
                SharedPreferences.Editor editor = this.preferences.edit();
                editor.putString("dayRadio1Val" + this.deviceInfo.getDeviceName() + this.deviceInfo.getDeviceNum(), this.lastDayRadio);
                editor.commit();
            }
        } else {
            this.datas.put("windSpeed", "NA");
            this.datas.put("windDirection", "NA");
            this.datas.put("batteryTe", "NA");
            this.datas.put("envTemperature", "NA");
            this.datas.put("currentRadio", "NA");
            // On a failed read, dayRadio shows "0.000" rather than the saved total; the saved
            // total is used only in the status-45056 case.
            this.datas.put("dayRadio", "0.000");
        }
        // The second request runs even if the first one failed. If it fails, all four of its
        // fields show NA.
        register.clear();
        register.add(new RegisterReadData("currentRadio2", 1, 3, 10, ""));
        register.add(new RegisterReadData("dayRadio2", 2, 2, 1000, ""));
        register.add(new RegisterReadData("definition1", 1, 3, 10, ""));
        register.add(new RegisterReadData("definition2", 1, 3, 10, ""));
        data = registerReader.readRegisters(this.activity, 40038, 5, register);
        if (data.isSuccess()) {
            this.datas.putAll(data.getCompoundReadsData());
        } else {
            this.datas.put("currentRadio2", "NA");
            this.datas.put("dayRadio2", "NA");
            this.datas.put("definition1", "NA");
            this.datas.put("definition2", "NA");
        }
    }

    /**
     * Reads two user-defined units and five channel names in the first request, and three more
     * names in the second. A blank name, or every name of a failed request, falls back to a
     * localized default string, and the units of a failed request become empty strings.
     */
    private void loadDefinitionData(List<RegisterReadData> register, RegisterReader registerReader) {
        register.clear();
        register.add(new RegisterReadData("definition1Unit", 5, 12, 1, ""));
        register.add(new RegisterReadData("definition2Unit", 5, 12, 1, ""));
        register.add(new RegisterReadData("dayRadio1Name", 20, 12, 1, ""));
        register.add(new RegisterReadData("dayRadio2Name", 20, 12, 1, ""));
        register.add(new RegisterReadData("currentRadio1Name", 20, 12, 1, ""));

        RegisterData data = registerReader.readRegisters(this.activity, 41108, 70, register);

        if (data.isSuccess()) {
            this.datas.putAll(data.getCompoundReadsData());
            if (InverterConfig.isBlank(this.datas.get("dayRadio1Name"))) {
                this.datas.put("dayRadio1Name", getString(R.string.day_radiation2));
            }
            if (InverterConfig.isBlank(this.datas.get("dayRadio2Name"))) {
                this.datas.put("dayRadio2Name", getString(R.string.day_radiation22));
            }
            if (InverterConfig.isBlank(this.datas.get("currentRadio1Name"))) {
                this.datas.put("currentRadio1Name", getString(R.string.current_radiation2));
            }
        } else {
            this.datas.put("definition1Unit", "");
            this.datas.put("definition2Unit", "");
            this.datas.put("currentRadio1Name", getString(R.string.current_radiation2));
            this.datas.put("dayRadio1Name", getString(R.string.day_radiation2));
            this.datas.put("dayRadio2Name", getString(R.string.day_radiation22));
        }
        register.clear();
        register.add(new RegisterReadData("currentRadio2Name", 20, 12, 1, ""));
        register.add(new RegisterReadData("definition1Name", 20, 12, 1, ""));
        register.add(new RegisterReadData("definition2Name", 20, 12, 1, ""));
        data = registerReader.readRegisters(this.activity, 41178, 60, register);
        if (data.isSuccess()) {
            this.datas.putAll(data.getCompoundReadsData());
            if (InverterConfig.isBlank(this.datas.get("currentRadio2Name"))) {
                this.datas.put("currentRadio2Name", getString(R.string.current_radiation22));
            }
            if (InverterConfig.isBlank(this.datas.get("definition1Name"))) {
                this.datas.put("definition1Name", getString(R.string.self_definition1));
            }
            if (InverterConfig.isBlank(this.datas.get("definition2Name"))) {
                this.datas.put("definition2Name", getString(R.string.self_definition2));
            }
        } else {
            this.datas.put("currentRadio2Name", getString(R.string.current_radiation22));
            this.datas.put("definition1Name", getString(R.string.self_definition1));
            this.datas.put("definition2Name", getString(R.string.self_definition2));
        }
    }

    /**
     * Points FrameHead at this device's number. A non-numeric number is logged and leaves the head
     * unchanged, because the parse throws before setHead runs.
     */
    private void setHeadDevice() {
        try {
            FrameHead.setHead((byte) Integer.parseInt(this.deviceInfo.getDeviceNum()));
        } catch (NumberFormatException e) {
            LogUtils.logInfo("set head fail:" + e.getMessage() + ",DeviceNum:" + this.deviceInfo.getDeviceNum());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            this.handler.removeMessages(1);
            this.handler = null;
        }
        this.dataItems = null;
        this.titleView = null;
        this.activity = null;
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.back_bt:
                finish();
                return;
            case R.id.skip_layout:
                loadData();
                return;
            default:
                return;
        }
    }

    /** Maps a wind direction in degrees to its compass point name, or "NA". */
    private String reportMessage(String dataMessage) {
        // Starts as NA, so a value that matches no range, such as a negative number, returns NA.
        String windValue = "NA";
        if (TextUtils.isEmpty(dataMessage)) {
            return windValue;
        }
        int dataStr = 0;
        try {
            dataStr = Integer.parseInt(dataMessage);
            LogUtils.logInfo("dealWindDirection dataStr = " + dataStr);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("dealWindDirection fail: " + e.getMessage());
        }
        // Returns NA for 32767 before the range checks, which would otherwise place it under
        // north.
        if (32767 == dataStr) {
            return "NA";
        }
        // Sixteen sectors of roughly 22.5 degrees, with north wrapping around 0: 349 and above, or
        // 0 to 13. For example, 200 falls in 191 to 213 and gives south_west_south, and 14 is the
        // first value of north_east_north.
        if (349 <= dataStr || (dataStr >= 0 && 14 > dataStr)) {
            windValue = getResources().getString(R.string.north);
        } else if (326 <= dataStr && 349 > dataStr) {
            windValue = getResources().getString(R.string.north_west_north);
        } else if (304 <= dataStr && 326 > dataStr) {
            windValue = getResources().getString(R.string.west_north);
        } else if (281 <= dataStr && 304 > dataStr) {
            windValue = getResources().getString(R.string.west_west_north);
        } else if (259 <= dataStr && 281 > dataStr) {
            windValue = getResources().getString(R.string.west);
        } else if (236 <= dataStr && 259 > dataStr) {
            windValue = getResources().getString(R.string.west_west_south);
        } else if (214 <= dataStr && 236 > dataStr) {
            windValue = getResources().getString(R.string.west_south);
        } else if (191 <= dataStr && 214 > dataStr) {
            windValue = getResources().getString(R.string.south_west_south);
        } else if (169 <= dataStr && 191 > dataStr) {
            windValue = getResources().getString(R.string.south);
        } else if (146 <= dataStr && 169 > dataStr) {
            windValue = getResources().getString(R.string.south_east_south);
        } else if (124 <= dataStr && 146 > dataStr) {
            windValue = getResources().getString(R.string.east_south);
        } else if (101 <= dataStr && 124 > dataStr) {
            windValue = getResources().getString(R.string.east_east_south);
        } else if (79 <= dataStr && 101 > dataStr) {
            windValue = getResources().getString(R.string.east);
        } else if (56 <= dataStr && 79 > dataStr) {
            windValue = getResources().getString(R.string.east_east_north);
        } else if (34 <= dataStr && 56 > dataStr) {
            windValue = getResources().getString(R.string.east_north);
        } else if (14 <= dataStr && 34 > dataStr) {
            windValue = getResources().getString(R.string.north_east_north);
        }
        return windValue;
    }
}
