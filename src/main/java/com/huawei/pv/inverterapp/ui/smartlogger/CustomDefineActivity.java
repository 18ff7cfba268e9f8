/*
 * Shows one device's details as a list of rows: ESN, port, physical location, logic address and
 * online state. The device comes from the "deviceInfo" intent extra. fetchData, an override of the
 * base auto-refresh hook, first waits for the device-manage screen's loading to end and then sets
 * FrameHead to the device number. It then refreshes port, logic address and status in one compound
 * read, fills in the ESN if needed, and posts message 1. The handler rebuilds the rows and the
 * adapter from deviceInfo and then calls scheduleRefresh, so each cycle runs fetchData and then
 * the handler.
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
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * UI class
 *
 */
public class CustomDefineActivity extends BaseAutoRefreshenActivity {
    /**
     * Comes from the intent and is updated in place by fetchData and readEsn; the physical address
     * and name are only ever taken from the intent.
     */
    private DeviceInfo deviceInfo = null;

    private ListView listView = null;

    private RunInfoAdapter infoAdapter = null;

    private List<DataItem> infoItems = null;

    /**
     * Created on the first fetchData run, just before readEsn needs it.
     */
    private RegisterReader2 readService = null;

    /**
     * Text last shown in the ESN row after a failed ESN read.
     */
    private String esnErrText = null;

    /**
     * Activity view of back button
     */
    private ImageView backButton;

    /**
     * Activity Title view of
     */
    private TextView titleView;

    /**
     * onCreate life cycle method
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_define);
        // onShow2 must run first, because onFilter writes the device name into the titleView that
        // onShow2 finds.
        onShow2();
        onFilter();
    }

    private void onShow2() {
        backButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout).findViewById(R.id.title_view);
        backButton.setOnClickListener(new View.OnClickListener() {
            /**
             * click listener
             *
             * @param v View
             */
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.listView);
        LinearLayout main = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(main);
    }

    private void onFilter() {
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        if (null != deviceInfo) {
            // The title is set only when the device has a name; otherwise the layout's own title
            // stays.
            if (!TextUtils.isEmpty(deviceInfo.getDeviceName())) {
                titleView.setText(deviceInfo.getDeviceName());
            }
        }
        infoItems = new ArrayList<DataItem>();
        loadDataWithDialog(false);
    }

    /*
     * handler message
     */
    private Handler handler = new Handler() {
        /**
         * handleMessage method
         *
         * @param msg {@link Message}
         */
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Only message 1, posted at the end of fetchData, is handled.
                if (msg.what == 1) {
                    if (infoItems != null) {
                        infoItems.clear();
                    } else {
                        infoItems = new ArrayList<DataItem>();
                    }

                    // Rows are rebuilt in a fixed order from deviceInfo on every message, so
                    // values changed by fetchData appear on each refresh.
                    infoItems.add(new DataItem(getString(R.string.custom_define_no), deviceInfo.getDeviceEsn(), ""));
                    infoItems.add(new DataItem(getString(R.string.port_num), deviceInfo.getPort(), ""));
                    infoItems.add(new DataItem(getString(R.string.inverterate_physical_location), deviceInfo.getPhysicalAddress(), ""));
                    infoItems.add(new DataItem(getString(R.string.logic_address), deviceInfo.getLogicAddress(), ""));
                    // A status code of exactly "45056", which fetchData sets when the read fails
                    // and no status is known, shows the off text; any other code shows online.
                    infoItems.add(new DataItem(getString(R.string.online_state), deviceInfo.getStatusCode()
                            .equals("45056") ? getString(R.string.device_off_status) : getString(R.string.plc_onLine),
                            ""));

                    infoAdapter = new RunInfoAdapter(CustomDefineActivity.this, infoItems);
                    listView.setAdapter(infoAdapter);
                    // The next refresh is requested only here, so an exception earlier in this
                    // block skips it, and the catch below only logs.
                    scheduleRefresh();
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception custom:" + e.getMessage());
            }
        }
    };

    /*
     * Fetches the device data
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        int count = 0;
        // Waits at most 20 passes of 500 ms, about 10 s, while the device-manage screen reports
        // loading; each pass calls setLoading(false, 20).
        while (SmartLoggerFragmentDeviceManage.isLoading()) {
            if (count >= 20) {
                break;
            }
            InverterConfig.setLoading(false, 20);
            count++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FragmentDeviceManage run end" + e.getMessage());
            }
            // After the 20th pass, the other screen's flag is forced off and sending is allowed,
            // so this screen can go on.
            if (count >= 20) {
                LogUtils.logInfo("wait FragmentDeviceManage run end over 10s.");
                SmartLoggerFragmentDeviceManage.setLoading(false);
                MyApplication.setCanSend(true);
            }
        }
        InverterConfig.setLoading(true, 21);
        MyApplication.setCanSend(true);
        if (null != deviceInfo) {
            if (!TextUtils.isEmpty(deviceInfo.getDeviceNum())) {
                // Head and device number are compared as decimal text: with head 3 and number "5",
                // the head becomes 5, and equal values skip the set. A non-numeric number is
                // logged and leaves the head unchanged.
                if (!(FrameHead.getHead() + "").equals(deviceInfo.getDeviceNum())) {
                    try {
                        FrameHead.setHead((byte) Integer.parseInt(deviceInfo.getDeviceNum()));
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("customeDefine set head fail :" + e.getMessage() + ",DeviceNum:"
                                + deviceInfo.getDeviceNum());
                    }
                }
            }
        } else {
            LogUtils.logInfo("custom define mDevInfo is null");
            // Fallback object that uses the current head as its number, so the reads and rows
            // below have a device to fill.
            deviceInfo = new DeviceInfo();
            deviceInfo.setDeviceNum(FrameHead.getHead() + "");
        }
        List<RegisterReadData> subReadList = new ArrayList<RegisterReadData>();
        // The first numbers of the four sub-reads, 1, 1, 10 and 1, add up to the 13 passed with
        // 65522.
        subReadList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        subReadList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
        subReadList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
        subReadList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
        RegisterData result = new RegisterReader().readRegisters(this, 65522, 13,
                subReadList);
        if (result.isSuccess() && null != deviceInfo) {
            deviceInfo.setPort(DeviceCapabilityService.mapTypeByDevice(result.getCompoundReadsData().get("portNum"),
                    deviceInfo));
            deviceInfo.setLogicAddress(result.getCompoundReadsData().get("logicAddress"));
            deviceInfo.setStatusCode(result.getCompoundReadsData().get("deviceStatus"));
        } else {
            // On failure, placeholders are set only if no status is known yet: port "?", the error
            // text as logic address, and "45056" so the row shows off. Otherwise the earlier
            // values stay.
            if (TextUtils.isEmpty(deviceInfo.getStatusCode())) {
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(result.getErrMsg());
                deviceInfo.setStatusCode("45056");
            }
        }
        if (readService == null) {
            readService = new RegisterReader2();
        }
        // esn
        readEsn(deviceInfo);
        // The field is copied to a local, because onDestroy can set it to null between the check
        // and the send.
        Handler currentHandler = handler;
        if (currentHandler != null) {
            currentHandler.sendEmptyMessage(1);
        }
    }

    private void readEsn(DeviceInfo deviceInfo) {
        // Reads only when the ESN is blank or still holds the last error text, so a good ESN is
        // read once and reused, while a shown error is retried on the next cycle.
        if (InverterConfig.isBlank(deviceInfo.getDeviceEsn()) || deviceInfo.getDeviceEsn().equals(esnErrText)) {
            RegisterData resultEsn = readService.readRegisterByAddress(this, 65510,
                    10, 7, 1);
            if (resultEsn != null && resultEsn.isSuccess()) {
                deviceInfo.setDeviceEsn(resultEsn.getData());
            } else {
                LogUtils.logInfo("read esn fail!");
                if (resultEsn != null) {
                    // The error text becomes both the ESN and esnErrText, so the next call matches
                    // it and retries; a null result leaves the ESN as it was.
                    esnErrText = resultEsn.getErrMsg();
                    deviceInfo.setDeviceEsn(esnErrText);
                }
            }
        }
    }

    /**
     * onDestroy life cycle for activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Pending refresh messages are removed and the field is set to null, so a later
            // fetchData finds no handler and posts nothing.
            handler.removeMessages(1);
            handler = null;
        }
        backButton = null;
        titleView = null;
        infoItems = null;
    }
}
