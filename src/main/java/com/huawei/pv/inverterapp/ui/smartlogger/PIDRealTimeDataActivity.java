/*
 * Displays live readings of a PID device as a list of labelled rows that refresh on a timer or on
 * demand. fetchData reads several register blocks into the deviceData map, writing the reader's
 * error message under each key of a block that fails, then posts message 1 to handler.
 * handleMessage turns that map into DataItem rows, picking which rows appear from the PID device
 * mode and the device function code, refreshes the list adapter and calls scheduleRefresh.
 * deviceData, dataItems and deviceInfo are shared between the fetch side and the handler, and
 * onCreate must build the views before onFilter binds the adapter and starts the first load.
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

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the real-time running data of a PID device.
 */
public class PIDRealTimeDataActivity extends BaseAutoRefreshenActivity implements View.OnClickListener
{
    
    /**
     * List that shows the rows; it is found in onShow2, which must run before onFilter sets its
     * adapter.
     */
    private ListView listView;
    
    /**
     * Register values keyed by the names given in fetchData; a value is either the read result or
     * the reader's error message when that block failed.
     */
    private Map<String, String> deviceData;
    
    /**
     * Rows handed to the adapter; handleMessage clears and refills this same list so the adapter
     * built in onFilter keeps seeing it.
     */
    private List<DataItem> dataItems;
    
    private RunInfoAdapter2 adapter;
    
    private Activity activity;
    
    private ImageView backButton;
    
    private ImageView skipButton;
    
    private TextView titleView;
    
    /**
     * Device descriptor taken from the launching intent; fetchData writes port, logical address
     * and status into it, so it must be present when login mode is not 2.
     */
    private DeviceInfo deviceInfo;
    
    /**
     * Created with no looper argument, so it runs on the looper of the thread that constructs the
     * activity; handleMessage reacts only to what == 1, which fetchData sends after all reads.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            
            super.handleMessage(msg);
            if (msg.what == 1)
            {
                try
                {
                    // Clearing in place keeps the adapter's list reference; a new list is made
                    // only if the field was nulled.
                    if (dataItems != null)
                    {
                        dataItems.clear();
                    }
                    else
                    {
                        dataItems = new ArrayList<DataItem>();
                    }
                    // In PID device mode the device function code is replaced by its display text.
                    if (deviceData != null && MyApplication.isPidDeviceMode()
                        && !"0"
                        .equals(deviceData.get("devicefunction")))
                    {
                        if ("0"
                            .equals(deviceData.get("devicefunction")))
                        {
                            deviceData.put("devicefunction", getResources().getString(R.string.pid_function_fi));
                        }
                        else if ("1"
                            .equals(deviceData.get("devicefunction")))
                        {
                            deviceData.put("devicefunction",
                                getResources().getString(R.string.pid_repair_model));
                        }
                        else if ("2"
                            .equals(deviceData.get("devicefunction")))
                        {
                            deviceData.put("devicefunction", getResources().getString(R.string.pid_soure_model));
                        }
                        // The function row appears only in PID device mode and when the raw code
                        // is not "0"; codes "1" and "2" have just been swapped for display text,
                        // and any other value, such as an error message, is shown as read.
                        dataItems.add(new DataItem(getString(R.string.device_function_pid),
                            deviceData.get("devicefunction"), ""));
                    }
                    try
                    {
                        // A failed read leaves an error message here, and a missing key gives
                        // null, and either makes parseInt throw NumberFormatException, so the
                        // catch below shows the raw text instead of a state name.
                        int num = Integer.parseInt(deviceData.get("runningState"));
                        String strState = "";
                        // Maps the running state code to its display text
                        switch (num)
                        {
                            case 0:
                                strState = getString(R.string.pid_status0);
                                break;
                            case 1:
                                strState = getString(R.string.pid_status1);
                                break;
                            case 2:
                                strState = getString(R.string.pid_status2);
                                break;
                            case 3:
                                strState = getString(R.string.pid_status3);
                                break;
                            case 4:
                                strState = getString(R.string.pid_status4);
                                break;
                            case 5:
                                strState = getString(R.string.pid_status5);
                                break;
                            case 6:
                                strState = getString(R.string.pid_status6);
                                break;
                            case 7:
                                strState = getString(R.string.pid_status7);
                                break;
                            case 8:
                                strState = getString(R.string.pid_status8);
                                break;
                            case 9:
                                strState = getString(R.string.pid_status9);
                                break;
                            case 10:
                                strState = getString(R.string.pid_status10);
                                break;
                            case 11:
                                strState = getString(R.string.pid_status11);
                                break;
                            case 49152:
                                strState = getString(R.string.inverter_adding);
                                break;
                            case 45056:
                                strState = getString(R.string.device_off_status);
                                break;
                            case 45057:
                                strState = getString(R.string.plc_onLine);
                                break;
                            default:
                                // Unknown codes are shown as the bare number, for example 12
                                // becomes the text "12".
                                strState += num;
                                LogUtils.logInfo("Enter switch case default branch");
                                break;
                        }
                        dataItems.add(new DataItem(getString(R.string.running_state),
                            strState, ""));
                    }
                    catch (NumberFormatException e)
                    {
                        dataItems.add(new DataItem(getString(R.string.running_state),
                            deviceData.get("runningState"), ""));
                        LogUtils.logInfo("get PID status NumberFormatException:" + e.getMessage());
                    }
                    dataItems.add(new DataItem(getString(R.string.output_voltage),
                        deviceData.get("outputVoltage"), "V"));
                    dataItems.add(new DataItem(getString(R.string.output_current),
                        deviceData.get("outputCurrent"), "mA"));
                    // Because && binds tighter than ||, temperature appears when in PID mode with
                    // a function that is neither repair nor source, or whenever the PID version
                    // text is "PIDV2"; this compares against display strings, so it depends on the
                    // translation done above.
                    if (deviceData != null
                        && ((MyApplication.isPidDeviceMode()
                        && !getResources().getString(R.string.pid_repair_model)
                        .equals(deviceData.get("devicefunction")))
                        && !getResources().getString(R.string.pid_soure_model)
                        .equals(deviceData.get("devicefunction"))
                        || (MyApplication.getPidVersion()
                        + "").equals("PIDV2")))
                    {
                        dataItems.add(new DataItem(getString(R.string.temperature),
                            deviceData.get("temperature"), "degC"));
                    }
                    // PV1 voltage is hidden in source mode, and PV2 is also hidden in repair mode,
                    // so a device in repair mode shows only the PV1 row.
                    if (deviceData != null && MyApplication.isPidDeviceMode()
                        && !getResources().getString(R.string.pid_soure_model)
                        .equals(deviceData.get("devicefunction")))
                    {
                        dataItems.add(new DataItem(getString(R.string.pv1_output_voltage),
                            deviceData.get("pv1OutputVoltage"), "V"));
                        if (!getResources().getString(R.string.pid_repair_model)
                            .equals(deviceData.get("devicefunction")))
                        {
                            dataItems.add(new DataItem(getString(R.string.pv2_output_voltage),
                                deviceData.get("pv2OutputVoltage"), "V"));
                        }
                    }
                    dataItems.add(new DataItem(getString(R.string.pid_ab_xiang),
                        deviceData.get("abVoltage"), "V"));
                    dataItems.add(new DataItem(getString(R.string.pid_bc_xiang),
                        deviceData.get("bcVoltage"), "V"));
                    dataItems.add(new DataItem(getString(R.string.pid_ca_xiang),
                        deviceData.get("caVoltage"), "V"));
                    dataItems.add(new DataItem(getString(R.string.power_grid_frequency),
                        deviceData.get("powerGridFrequency"), "Hz"));
                    // The dry contact row is shown only outside PID device mode.
                    if (!MyApplication.isPidDeviceMode())
                    {
                        // -1 stays if the value is missing or not a number, and any code other
                        // than 0 or 1 leaves the text "NA".
                        int contactState = -1;
                        try {
                            contactState =  Integer.parseInt(deviceData.get("contactState"));
                        } catch (Exception e) {
                            LogUtils.logInfo("get contactState error" + e.getMessage());
                        }
                        String contactStateStr = "NA";
                        if (contactState == 0) {
                            contactStateStr = getString(R.string.disconnect);
                        } else if (contactState == 1) {
                            contactStateStr = getString(R.string.sl_close);
                        }
                        dataItems.add(new DataItem(getString(R.string.pid_dry_contact_state_v2),contactStateStr,""));
                    }
                    // Power imbalance and voltage harmonics appear only in PID mode when the
                    // translated function is neither repair nor source.
                    if (MyApplication.isPidDeviceMode() && deviceData != null
                        && !getResources().getString(R.string.pid_repair_model)
                        .equals(deviceData.get("devicefunction")) && !getResources()
                        .getString(R.string.pid_soure_model).equals(deviceData.get("devicefunction")))
                    {
                        dataItems.add(new DataItem(getString(R.string.power_imbalance_degree),
                            deviceData.get("powerImbalanceDegree"), "%"));
                        dataItems.add(new DataItem(getString(R.string.voltage_harmonics),
                            deviceData.get("voltageHarmonics"), "%"));
                    }
                    // The current and remaining repair times appear only when the translated
                    // function is the repair mode text.
                    if (deviceData != null && MyApplication.isPidDeviceMode()
                        && getResources().getString(R.string.pid_repair_model)
                        .equals(deviceData.get("devicefunction")))
                    {
                        dataItems.add(new DataItem(getString(R.string.now_pair_time),
                            deviceData.get("repairtime"), "h"));
                        dataItems.add(new DataItem(getString(R.string.remain_pair_time),
                            deviceData.get("remainpairtime"), "h"));
                    }
                    // onFilter always creates the adapter first, so normally only a change notice
                    // is needed; the else branch builds and attaches one if it is missing.
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        adapter = new RunInfoAdapter2(PIDRealTimeDataActivity.this,
                            dataItems, deviceInfo);
                        listView.setAdapter(adapter);
                    }
                }
                catch (Exception arg)
                {
                    LogUtils.logInfo("handler Exception PIDRealTime:" + arg.getMessage());
                }
                // Runs after the try block even when row building threw, so a bad reading does not
                // stop the periodic refresh.
                scheduleRefresh();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // onShow2 must come before onFilter, because onFilter sets the adapter on the ListView
        // that onShow2 finds.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_real_time);
        onShow2();
        onFilter();
    }
    
    private void onShow2()
    {
        backButton = (ImageView)findViewById(R.id.head_layout).findViewById(R.id.back_bt);
        skipButton = (ImageView)findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        // The header's skip image is reused as a refresh button; onClick maps its id to loadData.
        skipButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        titleView = (TextView)findViewById(R.id.head_layout).findViewById(R.id.title_view);
        skipButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        titleView.setText(getString(R.string.run_info));
        listView = (ListView)findViewById(R.id.mListview);
        LinearLayout linearLayout = (LinearLayout)findViewById(R.id.main_layout);
        // Passes the root layout to LayoutUtil.adaptLayout after every header view has been found.
        LayoutUtil.adaptLayout(linearLayout);
    }
    
    private void onFilter()
    {
        // Kept as the context for the later register reads in fetchData.
        activity = this;
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // If the intent has no extras, deviceInfo stays null and the device-info read in
                // fetchData would dereference it.
                deviceInfo = (DeviceInfo)bundle.getSerializable("deviceInfo");
            }
        }
        deviceData = new HashMap<String, String>();
        dataItems = new ArrayList<DataItem>();
        adapter = new RunInfoAdapter2(this, dataItems, deviceInfo);
        listView.setAdapter(adapter);
        // Starts the first load through the base class with the argument false.
        loadDataWithDialog(false);
    }
    
    @Override
    protected void fetchData()
    {
        super.fetchData();
        RegisterData result;
        List<RegisterReadData> values = new ArrayList<RegisterReadData>();
        RegisterReader reader = new RegisterReader();
        // Login mode 2 skips the device-info block; for any other mode the port, logical address,
        // nickname and status are read in one 13-register request starting at 65522.
        if (MyApplication.getLoginMode() != 2)
        {
            values.add(new RegisterReadData("portNum", 1, 1, 1, ""));
            values.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));
            values.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));
            values.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));
            result = reader.readRegisters(this, 65522, 13, values);
            if (result.isSuccess())
            {
                deviceInfo.setPort(result.getCompoundReadsData().get("portNum"));
                deviceInfo.setLogicAddress(result.getCompoundReadsData().get("logicAddress"));
                deviceInfo.setStatusCode(result.getCompoundReadsData().get("deviceStatus"));
            }
            else if (TextUtils.isEmpty(deviceInfo.getDeviceNickName()))
            {
                deviceInfo.setPort("?");
                deviceInfo.setLogicAddress(result.getErrMsg());
                deviceInfo.setStatusCode("45056");
            }
        }
        // Cleared first so a key missing from this round's results cannot keep a value from the
        // previous refresh.
        deviceData.clear();
        values.clear();
        values.add(new RegisterReadData("runningState", 1, 1, 1, ""));
        values.add(new RegisterReadData("outputVoltage", 1, 3, 10, ""));
        values.add(new RegisterReadData("outputCurrent", 1, 3, 1, ""));
        values.add(new RegisterReadData("temperature", 1, 3, 10, ""));
        values.add(new RegisterReadData("pv1OutputVoltage", 1, 1, 10, ""));
        values.add(new RegisterReadData("pv2OutputVoltage", 1, 1, 10, ""));
        values.add(new RegisterReadData("abVoltage", 1, 1, 10, ""));
        values.add(new RegisterReadData("bcVoltage", 1, 1, 10, ""));
        values.add(new RegisterReadData("caVoltage", 1, 1, 10, ""));
        values.add(new RegisterReadData("powerGridFrequency", 1, 1, 10, ""));
        // Ten values in one 10-register block from 35066; if the read fails, every key gets the
        // same error message so the handler shows it in each row instead of null.
        result = reader.readRegisters(activity, 35066, 10, values);
        if (result.isSuccess())
        {
            deviceData.putAll(result.getCompoundReadsData());
        }
        else
        {
            deviceData.put("runningState", result.getErrMsg());
            deviceData.put("outputVoltage", result.getErrMsg());
            deviceData.put("outputCurrent", result.getErrMsg());
            deviceData.put("temperature", result.getErrMsg());
            deviceData.put("pv1OutputVoltage", result.getErrMsg());
            deviceData.put("pv2OutputVoltage", result.getErrMsg());
            deviceData.put("abVoltage", result.getErrMsg());
            deviceData.put("bcVoltage", result.getErrMsg());
            deviceData.put("caVoltage", result.getErrMsg());
            deviceData.put("powerGridFrequency", result.getErrMsg());
        }
        values.clear();
        values.add(new RegisterReadData("powerImbalanceDegree", 1, 1, 10, ""));
        values.add(new RegisterReadData("voltageHarmonics", 1, 1, 10, ""));
        // Power imbalance and harmonics come from a separate 2-register block at 35080, so a
        // failure here leaves the block above intact.
        result = reader.readRegisters(activity, 35080, 2, values);
        if (result.isSuccess())
        {
            deviceData.putAll(result.getCompoundReadsData());
        }
        else
        {
            deviceData.put("powerImbalanceDegree", result.getErrMsg());
            deviceData.put("voltageHarmonics", result.getErrMsg());
        }
        values.clear();
        values.add(new RegisterReadData("repairtime", 1, 1, 10, ""));
        values.add(new RegisterReadData("remainpairtime", 1, 1, 10, ""));
        values.add(new RegisterReadData("devicefunction", 1, 1, 1, ""));
        // Repair time, remaining time and the device function code come from one 21-register span
        // starting at 35062; the handler later swaps the function code for display text.
        result = reader.readRegisters(activity, 35062, 21, values);
        if (result.isSuccess())
        {
            deviceData.putAll(result.getCompoundReadsData());
        }
        else
        {
            deviceData.put("repairtime", result.getErrMsg());
            deviceData.put("remainpairtime", result.getErrMsg());
            deviceData.put("devicefunction", result.getErrMsg());
        }

        RegisterReader2 protocolRead = new RegisterReader2();
        RegisterReader2 schneiderRead = protocolRead;
        // The serial number is stored under "esn"; when the reader returns null the key stays
        // absent because the map was cleared above.
        RegisterData esnResult = schneiderRead.readRegisterByAddress(this,34011, 10, 7, 1);
        if (esnResult != null && esnResult.isSuccess()) {
            deviceData.put("esn", esnResult.getData());
        } else if (esnResult != null) {
            deviceData.put("esn", esnResult.getErrMsg());
        }

        // The contact state read feeds the dry contact row shown outside PID device mode; a failed
        // read stores the error text, which fails to parse and ends as "NA".
        RegisterData contactStateResult = protocolRead.readRegisterByAddress(this, 35085, 1, 1, 1);
        if (contactStateResult != null && contactStateResult.isSuccess()) {
            deviceData.put("contactState", contactStateResult.getData());
        } else if (contactStateResult != null) {
            deviceData.put("contactState", contactStateResult.getErrMsg());
        }
        // onDestroy sets handler to null, so this check keeps a fetch that ends after the activity
        // is gone from posting the rebuild.
        if (handler != null)
        {
            handler.sendEmptyMessage(1);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (handler != null)
        {
            // Removes any pending rebuild before the handler is dropped, so handleMessage does not
            // run on the fields nulled below.
            handler.removeMessages(1);
            handler = null;
        }
        backButton = null;
        titleView = null;
        activity = null;
        dataItems = null;
        if (deviceData != null)
        {
            deviceData.clear();
        }
    }
    
    @Override
    public void onClick(View v)
    {
        super.onClick(v);
        switch (v.getId())
        {
            // The back button closes the screen; the refresh image reloads through the base
            // class's loadData.
            case R.id.back_bt:
                finish();
                break;
            case R.id.skip_layout:
                loadData();
                break;
        }
    }
    
}
