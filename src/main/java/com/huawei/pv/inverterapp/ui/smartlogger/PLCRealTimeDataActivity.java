/*
 * Shows a refreshing status list for one PLC-connected device: online state, CCO network state,
 * device identification state, optional ABC line voltages, and SNID. onFilter takes the DeviceInfo
 * from the intent extras and starts a load. fetchData overrides the base class's data load: it
 * reads registers, fills dataMap, updates deviceInfo, then posts message 1 to refreshHandler2. The
 * handler turns dataMap into DataItem rows, updates the adapter and schedules the next refresh.
 * FrameHead is shared app-wide; it is set to this device's number around device reads and is set
 * to 0 after the public-address read unless login mode is 3.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PLCRealTimeDataActivity extends BaseAutoRefreshenActivity implements View.OnClickListener {
    private ImageView backButton;

    private ImageView refreshButton;

    private TextView titleView;

    private ListView listView;

    private Activity activity;

    // 数据结果集
    private Map<String, String> dataMap = null;

    /**
     * Backs the adapter, so the handler clears and refills this same list instead of replacing it,
     * and notifyDataSetChanged then redraws.
     */
    private List<DataItem> dataList;

    private DeviceInfo deviceInfo;

    private RunInfoAdapter adapter;

    /**
     * Digit from readC30State; once it is non-blank, fetchData stops re-reading it, so supportsC30
     * keeps its value while the activity lives.
     */
    private String c30Code;

    /**
     * When true, fetchData also reads AB, BC and CA at register 40851 and the handler adds a
     * line-voltage row.
     */
    private boolean supportsC30 = false;

    /**
     * Handles only what == 1, rebuilding the rows from the dataMap and deviceInfo left by the last
     * fetchData; if any step throws, the error is logged and that pass does not reach
     * scheduleRefresh.
     */
    private Handler refreshHandler2 = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (1 == msg.what) {
                    if (dataList != null) {
                        dataList.clear();
                    }
                    else {
                        dataList = new ArrayList<DataItem>();
                    }
                    // A status code ending in 45056 shows as offline, one ending in 45057 as
                    // online, anything else raw; fetchData writes "45056" itself when both
                    // public-address reads fail.
                    String statusCode = deviceInfo != null ? deviceInfo.getStatusCode() : null;
                    if (statusCode != null && statusCode.endsWith("45056")) {
                        dataMap.put("onlineState", getString(R.string.device_off_status));
                    }
                    else if (statusCode != null && statusCode.endsWith("45057")) {
                        dataMap.put("onlineState", getString(R.string.plc_onLine));
                    }
                    else {
                        dataMap.put("onlineState", statusCode);
                    }
                    dataList.add(new DataItem(getString(R.string.online_state), dataMap.get("onlineState"), ""));
                    dataList.add(new DataItem(getString(R.string.cco_network_state), dataMap.get("ccoNetworkState"), ""));
                    dataList.add(new DataItem(getString(R.string.device_identification_state), dataMap
                            .get("deviceIdentificationState"), ""));
                    LogUtils.logInfo("isSuportC30:" + supportsC30 + "," + String.valueOf(dataMap));
                    if (supportsC30) {
                        // Joins the three readings, e.g. AB 230, BC 231, CA 229 gives
                        // "230/231/229" with unit V; if AB is blank or "NA", the row shows "NA"
                        // whatever BC and CA hold.
                        String abVoltage = !InverterConfig.isBlank(dataMap.get("AB"))
                                && !"NA".equals(dataMap.get("AB"))
                                ? new StringBuffer().append(dataMap.get("AB")).append("/").append(
                                        dataMap.get("BC")).append("/").append(dataMap.get("CA"))
                                        .toString() : "NA";
                        dataList.add(new DataItem(getString(R.string.abc_line_voltage), abVoltage, "V"));
                    }
                    // readSnid stores the SNID under the string form of snidAddress, "43120", so
                    // the same key is used here.
                    dataList.add(new DataItem("SNID", dataMap.get(String.valueOf(snidAddress)), ""));
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    else {
                        adapter = new RunInfoAdapter(PLCRealTimeDataActivity.this, dataList);
                        listView.setAdapter(adapter);
                    }
                    // Only reached after the rows were rebuilt without an exception; when the next
                    // cycle runs is up to the base class.
                    scheduleRefresh();
                }
            }
            catch (Exception e) {
                LogUtils.logInfo("handler Exception PLCReal:" + e.getMessage());
            }
        }
    };

    /**
     * Register address read by readSnid, also used as the dataMap key for its result.
     */
    private final int snidAddress = 43120;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.plc_real_time);
        activity = PLCRealTimeDataActivity.this;
        // onShow2 must run first, because onFilter sets the adapter on listView, which onShow2
        // binds.
        onShow2();
        onFilter();
        // Points FrameHead at this device's number so following frames address it; skipped when
        // there is no device number.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
            syncDeviceHead();
        }
    }

    private void onShow2() {
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        refreshButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        listView = (ListView) findViewById(R.id.plc_listview);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        titleView.setText(getString(R.string.run_info));
        LinearLayout mainlayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainlayout);
    }

    private void onFilter() {
        Intent sLInforIntent = getIntent();
        if (sLInforIntent != null) {
            Bundle bundle = sLInforIntent.getExtras();
            if (bundle != null) {
                // If the extra is missing, deviceInfo is null; if there is no intent, it also
                // stays null, which is why later code checks it.
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
            else {
                deviceInfo = new DeviceInfo();
            }
        }
        dataMap = new HashMap<String, String>();
        dataList = new ArrayList<DataItem>();
        adapter = new RunInfoAdapter(PLCRealTimeDataActivity.this, dataList);
        listView.setAdapter(adapter);
        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        int count = 0;
        // Waits while PIDMainActivity.onShow2() is true, at most 20 passes 500 ms apart (about 10
        // s); each pass calls setLoading(false, 56).
        while (PIDMainActivity.onShow2() && count < 20) {
            InverterConfig.setLoading(false, 56);
            count++;
            try {
                Thread.sleep(500);
            }
            catch (InterruptedException ie) {
                LogUtils.logInfo("sleep wait PIDMainActivity run end" + ie.getMessage());
            }
            // On the 20th pass, PIDMainActivity is forced inactive and sending re-enabled; the
            // loop then ends because count is no longer below 20.
            if (count >= 20) {
                LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                PIDMainActivity.setActive(false);
                MyApplication.setCanSend(true);
            }
        }
        InverterConfig.setLoading(true, 57);
        MyApplication.setCanSend(true);
        // Re-syncs only when the current head differs from the device number, e.g. head 0 and
        // device "3" sets head 3.
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())
                && !((int) FrameHead.getHead() + "").equals(deviceInfo.getDeviceNum())) {
            syncDeviceHead();
        }
        // 获取多个属性
        dataMap.clear();
        // Maps register 33111 by its last character: 0 networking, 1 complete, 2 forbidden, else
        // the raw data; a failed read stores the error text, and a null result leaves the key
        // absent.
        RegisterData connectResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(
                activity, 33111, 1, 1, 1);
        if (null != connectResult && connectResult.isSuccess()) {
            if (connectResult.getData().endsWith("0")) {
                dataMap.put("ccoNetworkState", getString(R.string.plc_networking));
            }
            else if (connectResult.getData().endsWith("1")) {
                dataMap.put("ccoNetworkState", getString(R.string.plc_network_complete));
            }
            else if (connectResult.getData().endsWith("2")) {
                dataMap.put("ccoNetworkState", getString(R.string.plc_network_forbid));
            }
            else {
                dataMap.put("ccoNetworkState", connectResult.getData());
            }
        }
        else if (null != connectResult) {
            dataMap.put("ccoNetworkState", connectResult.getErrMsg());
        }
        // Same last-character mapping for register 33143: 0 free, 1 searching, 2 found; failure
        // stores the error text.
        RegisterData connectionResult1 = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity,
                33143, 1, 1, 1);
        if (null != connectionResult1 && connectionResult1.isSuccess()) {
            if (connectionResult1.getData().endsWith("0")) {
                dataMap.put("deviceIdentificationState", getString(R.string.free_state));
            }
            else if (connectionResult1.getData().endsWith("1")) {
                dataMap.put("deviceIdentificationState",
                        getString(R.string.plc_device_searching));
            }
            else if (connectionResult1.getData().endsWith("2")) {
                dataMap.put("deviceIdentificationState", getString(R.string.plc_device_search));
            }
            else {
                dataMap.put("deviceIdentificationState", connectionResult1.getData());
            }
        }
        else if (null != connectionResult1) {
            dataMap.put("deviceIdentificationState", connectionResult1.getErrMsg());
        }
        // Four fields read together in one compound read; each result comes back under its name in
        // getCompoundReadsData.
        List<RegisterReadData> plc = new ArrayList<RegisterReadData>();
        plc.add(
                new RegisterReadData("portNum", 1, 1, 1, ""));
        plc.add(new RegisterReadData("logicAddress", 1, 1, 1,
                ""));
        plc.add(new RegisterReadData("deviceNickName", 10, 12,
                1, ""));
        plc.add(new RegisterReadData("deviceStatus", 1, 1, 1,
                ""));
        // 公共地址轮询
        RegisterReader registerReader = new RegisterReader();
        // Up to two attempts at the read from 65522 with a 200 ms pause between; the first success
        // copies port, logic address and status into deviceInfo and stops.
        for (int j = 0; j < 2; j++) {
            connectResult = registerReader.readRegisters(PLCRealTimeDataActivity.this, 65522,
                    13, plc);
            if (connectResult.isSuccess()) {
                if (deviceInfo != null) {
                    deviceInfo.setPort(
                            connectResult.getCompoundReadsData().get("portNum"));
                    deviceInfo.setLogicAddress(
                            connectResult.getCompoundReadsData().get("logicAddress"));
                    deviceInfo.setStatusCode(
                            connectResult.getCompoundReadsData().get("deviceStatus"));
                }
                break;
            }
            if (j + 1 < 2) {
                try {
                    Thread.sleep(200);
                }
                catch (InterruptedException e) {
                    LogUtils.logInfo("get public address sleep InterruptedException:" + e.getMessage());
                }
                LogUtils.logInfo("get public address reCount:" + (j + 1));
            }
            else if (deviceInfo != null) {
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(connectResult.getErrMsg());
                deviceInfo.setStatusCode("45056");
            }
        }
        readSnid();
        // Outside login mode 3 the head is set to 0, so the C30 and voltage reads below use head
        // 0; the sync at the end restores the device number.
        if (MyApplication.getLoginMode() != 3) {
            FrameHead.setHead((byte) 0);
        }
        // C30 state is read only for device type "0" and only while c30Code is still blank.
        if (deviceInfo != null && "0".equals(deviceInfo.getDeviceType()) && InverterConfig.isBlank(c30Code)) {
            readC30State();
        }
        if (supportsC30) {
            plc.clear();
            plc.add(new RegisterReadData("AB", 1, 1, 10,
                    ""));
            plc.add(new RegisterReadData("BC", 1, 1, 10,
                    ""));
            plc.add(new RegisterReadData("CA", 1, 1, 10,
                    ""));
            connectResult = registerReader.readRegisters(PLCRealTimeDataActivity.this, 40851, 3,
                    plc);
            if (connectResult.isSuccess()) {
                dataMap.putAll(connectResult.getCompoundReadsData());
            }
            else {
                // On failure all three get "NA", which makes the handler show "NA" for the voltage
                // row.
                dataMap.put("AB", "NA");
                dataMap.put("BC", "NA");
                dataMap.put("CA", "NA");
            }
        }
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
            syncDeviceHead();
        }
        // Works on a local copy because onDestroy sets the field to null; checking the copy keeps
        // the field from turning null between the check and the send.
        Handler localHandler = refreshHandler2;
        if (localHandler != null) {
            localHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Reads one register at snidAddress and stores the data, or "NA" on a failed or null result.
     */
    private void readSnid() {
        RegisterData connectResult = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity, snidAddress,
                1, 1, 1);
        if (connectResult != null && connectResult.isSuccess()) {
            dataMap.put(String.valueOf(snidAddress), connectResult.getData());
        }
        else {
            dataMap.put(String.valueOf(snidAddress), "NA");
        }
    }

    /**
     * Parses the device number and casts it to byte: "12" gives 12, "200" wraps to -56; a
     * non-numeric number is logged and the head is left unchanged.
     */
    private void syncDeviceHead() {
        try {
            FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
        }
        catch (NumberFormatException n) {
            LogUtils.logInfo("set head fail:" + n.getMessage() + ",DeviceNum:" + deviceInfo.getDeviceNum());
        }
    }

    /**
     * For a 16-character result, only the character at index 5 is kept, e.g. "0000010000000000"
     * gives "1" and so supportsC30 true; any other length is compared to "1" whole.
     */
    private void readC30State() {
        RegisterData connectResult = MyApplication.getInstance().getConnectionManager().readRegisterWithMode(PLCRealTimeDataActivity.this,
                40600, 2, 2, 1, 1);
        if (connectResult != null && connectResult.isSuccess()) {
            c30Code = connectResult.getData();
            if (c30Code != null && c30Code.length() == 16) {
                c30Code = c30Code.substring(5, 6);
            }
            if (c30Code.equals("1")) {
                supportsC30 = true;
            }
            else {
                supportsC30 = false;
            }
        }
        else {
            supportsC30 = false;
            c30Code = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (refreshHandler2 != null) {
            // Drops pending refresh messages, and nulling the field makes fetchData skip its final
            // post.
            refreshHandler2.removeMessages(1);
            refreshHandler2 = null;
        }
        dataList = null;
        titleView = null;
        activity = null;
    }

    // button 事件
    @Override
    public void onClick(View v) {
        // The base class sees the click first; back closes the screen and the refresh icon starts
        // loadData.
        super.onClick(v);
        int id = v.getId();
        if (id == R.id.back_bt) {
            finish();
        }
        else if (id == R.id.skip_layout) {
            loadData();
        }
    }
}
