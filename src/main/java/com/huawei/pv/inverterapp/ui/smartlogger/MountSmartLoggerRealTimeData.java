/*
 * Shows a list of SmartLogger running values and refreshes it. fetchData first waits up to 10 s
 * for MountSmartLoggerMainActivity to clear its show flag. It then reads register blocks and
 * single registers in a fixed order, storing each value, or the read's error text, under a string
 * key in fetchedValues. When the reads finish it posts message 1 to handler, which copies
 * fetchedValues into valueMap, rebuilds dataList row by row through the format helpers and I/O
 * builders, notifies the adapter and calls scheduleRefresh. The static running flag is true while
 * fetchData runs and can be checked through onShow2.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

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
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.RegisterValueUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extends BaseAutoRefreshenActivity and overrides its fetchData; loadData, loadDataWithDialog,
 * scheduleRefresh and themeHelper, used below, come from that base class.
 */
public class MountSmartLoggerRealTimeData extends BaseAutoRefreshenActivity {

    private TextView titleView = null;

    private ImageView backButton = null;

    /**
     * Refresh icon found inside head_layout; a click calls loadData.
     */
    private ImageView refreshButton = null;

    private ListView listView = null;

    /**
     * Rows shown by adapter; cleared and rebuilt on every message 1, set to null by onDestroy and
     * recreated by the handler if it is null then.
     */
    private List<DataItem> dataList = null;

    /**
     * Built once in initData around the dataList instance of that moment; notifyDataSetChanged
     * after each rebuild makes it redraw.
     */
    private RunInfoAdapter2 adapter = null;

    /**
     * Snapshot of the last handled fetch, copied from fetchedValues in the handler; the row
     * builders read only this map, and fetchData reads the previous blocking state back from it.
     */
    private Map<String, String> valueMap = null;

    /**
     * Working map filled by fetchData; it is cleared at the start of each fetch, so a key that no
     * read stores in this pass is absent and valueMap.get returns null for it.
     */
    private Map<String, String> fetchedValues = null;

    /**
     * Static, so it is shared by every instance of this screen rather than held per activity.
     */
    private static boolean running = false;

    /**
     * Switch bit 5 from DeviceCapabilityService, re-read at each fetch; it adds the 0x9F96 and
     * 0x9E62 reads and picks the label and formatter of the NetEco row.
     */
    private boolean netEcoEnabled;

    /**
     * Whether a data read of this screen is in progress.
     */
    public static boolean onShow2() {
        return running;
    }

    /**
     * fetchData calls this with true before its wait loop and with false after posting its result.
     */
    public static void setRunning(boolean running) {
        MountSmartLoggerRealTimeData.running = running;
    }

    /**
     * Only the exact value "D/C" changes rows: AI5 is shown alone instead of the AI5/AI6 pair, and
     * the AO5/AO6 row is left out.
     */
    private String deviceType = "";

    /**
     * Builds the I/O rows for login mode 3: AI1, AI2, the AI3/AI4 pair, four DI states and two DO
     * states. The di and do values are used only when they are exactly 16 characters long;
     * otherwise their rows show an empty value.
     */
    private void addCompactIoItems() {
        dataList.add(new DataItem(getString(R.string.ai1V), valueMap.get("ai1"), "V"));
        dataList.add(new DataItem(getString(R.string.ai2I), valueMap.get("ai2"), "mA"));
        dataList.add(new DataItem(getString(R.string.ai34I), valueMap.get("ai3") + "/" + valueMap.get("ai4"), "mA"));
        String diValue = valueMap.get("di");
        StringBuilder diValues = new StringBuilder();
        // Characters are taken from the end of the string backwards, so DI1 is the last character.
        // Example: "0000000000001010" gives i=0 '0', i=1 '1', i=2 '0', i=3 '1', shown as
        // "0/1/0/1". The loop runs to 8 but only i below 4 appends.
        if (diValue.length() == 16) {
            for (int i = 0; i < 8; i++) {
                String diItem = diValue.substring(diValue.length() - 1 - i, diValue.length() - i);
                if (i < 4) {
                    if (i == 3) {
                        diValues.append(diItem);
                    } else {
                        diValues.append(diItem).append("/");
                    }
                }

            }
        }
        dataList.add(new DataItem("DI1/DI2/DI3/DI4", diValues.toString(), ""));

        String doValue = valueMap.get("do");
        StringBuilder doValues = new StringBuilder();
        // Same reverse order for two states: "0000000000000010" gives "0/1".
        if (doValue.length() == 16) {
            for (int i = 0; i < 2; i++) {
                String doItem = doValue.substring(doValue.length() - 1 - i, doValue.length() - i);
                if (i == 1) {
                    doValues.append(doItem);
                } else {
                    doValues.append(doItem).append("/");
                }
            }
        }
        dataList.add(new DataItem("DO1/DO2", doValues.toString(), ""));
    }

    /**
     * Builds the I/O rows for login mode 1, choosing the AI layout from pcb_flag: "1" shows AI1 in
     * V, AI2 and the AI7/AI8 pair; "2" shows AI1, AI2 and AI7 alone; any other value, including an
     * error text, shows AI1/AI2 as one current pair plus the AI7/AI8 pair. All three add the AI3
     * to AI6 rows in between.
     */
    private void addFullIoItems() {
        if ("1".equals(valueMap.get("pcb_flag"))) {
            dataList.add(new DataItem(getString(R.string.ai1V), valueMap.get("ai1"), "V"));
            dataList.add(new DataItem(getString(R.string.ai2I), valueMap.get("ai2"), "mA"));
            addAi3ToAi6Items();
            dataList.add(new DataItem(getString(R.string.ai78I), valueMap.get("ai7") + "/" + valueMap.get("ai8"), "mA"));
        } else if ("2".equals(valueMap.get("pcb_flag"))) {
            dataList.add(new DataItem(getString(R.string.ai1V), valueMap.get("ai1"), "V"));
            dataList.add(new DataItem(getString(R.string.ai2I), valueMap.get("ai2"), "mA"));
            addAi3ToAi6Items();
            // Concatenating with "" turns a missing ai7 into the text "null" rather than passing
            // null to DataItem.
            dataList.add(new DataItem(getString(R.string.ai7I), "" + valueMap.get("ai7"), "mA"));
        } else {
            dataList.add(new DataItem(getString(R.string.ai12I), valueMap.get("ai1") + "/" + valueMap.get("ai2"), "mA"));
            addAi3ToAi6Items();
            dataList.add(new DataItem(getString(R.string.ai78I), valueMap.get("ai7") + "/" + valueMap.get("ai8"), "mA"));
        }
        // The AO keys are spelled a01 to a06, matching the names in the 0x9F28 read.
        dataList.add(new DataItem(getString(R.string.ao12I), valueMap.get("a01") + "/" + valueMap.get("a02"), "mA"));
        dataList.add(new DataItem(getString(R.string.ao34I), valueMap.get("a03") + "/" + valueMap.get("a04"), "mA"));
        if (!"D/C".equals(deviceType)) {
            dataList.add(new DataItem(getString(R.string.ao56I), valueMap.get("a05") + "/" + valueMap.get("a06"), "mA"));
        }
        // As in addCompactIoItems the 16-character value is read from its end, but eight trailing
        // characters are used: i 0 to 3 fill DI1 to DI4 and i 4 to 7 fill DI5 to DI8. Example:
        // "0000000011110000" gives "0/0/0/0" and "1/1/1/1".
        String diValue = valueMap.get("di");
        StringBuilder diValues = new StringBuilder();
        StringBuilder diValues2 = new StringBuilder();
        if (diValue.length() == 16) {
            for (int i = 0; i < 8; i++) {
                String diItem = diValue.substring(diValue.length() - 1 - i, diValue.length() - i);
                if (i < 4) {
                    if (i == 3) {
                        diValues.append(diItem);
                    } else {
                        diValues.append(diItem).append("/");
                    }
                } else {
                    if (i == 7) {
                        diValues2.append(diItem);
                    } else {
                        diValues2.append(diItem).append("/");
                    }
                }
            }
        }
        dataList.add(new DataItem("DI1/DI2/DI3/DI4", diValues.toString(), ""));
        dataList.add(new DataItem("DI5/DI6/DI7/DI8", diValues2.toString(), ""));

        String doValue = valueMap.get("do");
        StringBuilder doValues = new StringBuilder();
        // Three trailing characters, last one first, separated by "/"; any other length leaves the
        // DO row empty.
        if (doValue.length() == 16) {
            for (int i = 0; i < 3; i++) {
                String doItem = doValue.substring(doValue.length() - 1 - i, doValue.length() - i);
                if (i == 2) {
                    doValues.append(doItem);
                } else {
                    doValues.append(doItem).append("/");
                }
            }
        }
        dataList.add(new DataItem("DO1/DO2/DO3", doValues.toString(), ""));
    }

    /**
     * Called by all three pcb_flag branches of addFullIoItems, so the AI3 to AI6 rows always sit
     * between the AI1/AI2 rows and the AI7 rows.
     */
    private void addAi3ToAi6Items() {
        dataList.add(new DataItem(getString(R.string.ai34I), valueMap.get("ai3") + "/" + valueMap.get("ai4"), "mA"));
        if ("D/C".equals(deviceType)) {
            dataList.add(new DataItem(getString(R.string.ai5I), "" + valueMap.get("ai5"), "mA"));
        } else {
            dataList.add(new DataItem(getString(R.string.ai56I), valueMap.get("ai5") + "/" + valueMap.get("ai6"), "mA"));
        }
    }

    private String reportMessage(String errorMessage) {
        if ("0".equals(errorMessage) || "0.0".equals(errorMessage) || "0.0.0.0".equals(errorMessage) || getString(
            R.string.illegal_value_msg).equals(errorMessage)) {
            return "NA";
        } else {
            return errorMessage;
        }
    }

    /**
     * An empty value, as judged by InverterConfig.isBlank, or the illegal-value text becomes
     * "NA". Unlike reportMessage, zero values pass through.
     */
    private String formatIpAddress(String errorMessage) {
        // Used for the register code row and, when netEcoEnabled, for the NetEco service row.
        if (InverterConfig.isBlank(errorMessage) || getString(R.string.illegal_value_msg).equals(errorMessage)) {
            return "NA";
        } else {
            return errorMessage;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pid_real_time);
        // initViews must run before initData, which writes titleView, sets the adapter on listView
        // and starts the first load.
        initViews();
        initData();
    }

    private void initViews() {
        LinearLayout backgroundLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(backgroundLayout);
        titleView = (TextView) findViewById(R.id.title_view);
        backButton = (ImageView) findViewById(R.id.back_bt);
        listView = (ListView) findViewById(R.id.mListview);
        refreshButton = (ImageView) findViewById(R.id.head_layout).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadData();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only closes the screen; a fetch already running continues, and nulling
                // handler in onDestroy keeps it from posting.
                finish();
            }
        });
    }

    private void initData() {
        titleView.setText(getString(R.string.run_info));
        // The maps and list are created before the adapter and the first load, because fetchData
        // clears fetchedValues and the handler reads all three.
        valueMap = new HashMap<>();
        fetchedValues = new HashMap<>();
        dataList = new ArrayList<>();
        adapter = new RunInfoAdapter2(MountSmartLoggerRealTimeData.this, dataList);
        listView.setAdapter(adapter);
        // Starts the first load through the base class; the refresh button calls loadData for
        // later ones.
        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        setRunning(true);
        // Waits while MountSmartLoggerMainActivity reports its show flag: at most 200 passes of 50
        // ms, about 10 s. On the 200th pass the flag is forced false and setCanSend(true) is
        // called, so the loop always ends; an interrupted sleep is only logged and the count still
        // advances.
        int i = 0;
        while (MountSmartLoggerMainActivity.getShowFlag() && i < 200) {
            InverterConfig.setLoading(false, 49);
            i++;
            try {
                Thread.sleep(50);
            } catch (InterruptedException ex2) {
                LogUtils.logInfo("sleep wait MountSmartLoggerMainActivity run end->" + ex2.getMessage());
            }
            if (i >= 200) {
                LogUtils.logInfo("wait MountSmartLoggerMainActivity run end over 10s;");
                MountSmartLoggerMainActivity.setShowFlag(false);
                MyApplication.setCanSend(true);
            }
        }
        // Whether the wait ended early or timed out, sending is enabled again here before the
        // first read.
        InverterConfig.setLoading(true, 50);
        MyApplication.setCanSend(true);
        netEcoEnabled = DeviceCapabilityService.isSwitchBitOn(this, 5);
        // Cleared so values from a previous fetch cannot survive; keys are re-added only by the
        // reads below.
        fetchedValues.clear();
        // One list is reused for every block read: it is cleared before each new set of items, and
        // readRegulationParams and readDayPowerConsumption clear it themselves.
        List<RegisterReadData> readDataList = new ArrayList<>();
        readDataList.add(new RegisterReadData("sl_total_rated_power", 0x2, 0x2, 10, ""));
        readDataList.add(new RegisterReadData("sl_inverter_number", 0x1, 0x1, 1, ""));
        readDataList.add(new RegisterReadData("do", 0x1, 0x63, 1, ""));
        readDataList.add(new RegisterReadData("ai1", 0x2, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai2", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai3", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai4", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai5", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai6", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai7", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("ai8", 0x02, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("a01", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("a02", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("a03", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("a04", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("a05", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("a06", 0x01, 0x1, 1000, ""));
        readDataList.add(new RegisterReadData("smartloggerNms1Ip", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerNms2Ip", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerNms3Ip", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerMain104", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerBackup104", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerHardwareVersion", 0xa, 7, 1, ""));

        RegisterReader reader = new RegisterReader();
        // The second arguments of this list sum to 46, the length passed at 0x9F28: 2+1+1, eight
        // ai items of 2, six a0 items of 1, five address items of 2 and 10 for the hardware
        // version. Every block read in this method keeps the same match between its list and its
        // length.
        RegisterData nmsData = reader.readRegisters(this, 0x9F28, 46, readDataList);
        if (nmsData.isSuccess()) {
            fetchedValues.putAll(nmsData.getCompoundReadsData());
        } else {
            fetchedValues.put("smartloggerNms1Ip", nmsData.getErrMsg());
            fetchedValues.put("smartloggerNms2Ip", nmsData.getErrMsg());
            fetchedValues.put("smartloggerNms3Ip", nmsData.getErrMsg());
            fetchedValues.put("smartloggerHardwareVersion", nmsData.getErrMsg());
            fetchedValues.put("smartloggerMain104", nmsData.getErrMsg());
            fetchedValues.put("smartloggerBackup104", nmsData.getErrMsg());
            fetchedValues.put("sl_total_rated_power", nmsData.getErrMsg());
            fetchedValues.put("sl_inverter_number", nmsData.getErrMsg());
            fetchedValues.put("do", nmsData.getErrMsg());
            fetchedValues.put("ai1", nmsData.getErrMsg());
            fetchedValues.put("ai2", nmsData.getErrMsg());
            fetchedValues.put("ai3", nmsData.getErrMsg());
            fetchedValues.put("ai4", nmsData.getErrMsg());
            fetchedValues.put("ai5", nmsData.getErrMsg());
            fetchedValues.put("ai6", nmsData.getErrMsg());
            fetchedValues.put("ai7", nmsData.getErrMsg());
            fetchedValues.put("ai8", nmsData.getErrMsg());
            fetchedValues.put("a01", nmsData.getErrMsg());
            fetchedValues.put("a02", nmsData.getErrMsg());
            fetchedValues.put("a03", nmsData.getErrMsg());
            fetchedValues.put("a04", nmsData.getErrMsg());
            fetchedValues.put("a05", nmsData.getErrMsg());
            fetchedValues.put("a06", nmsData.getErrMsg());
        }
        readDataList.clear();
        readDataList.add(new RegisterReadData("sl_input_total_power", 0x2, 0x2, 1000, ""));
        readDataList.add(new RegisterReadData("sl_co2_emission_reduction", 0x02, 0x2, 10, ""));
        readDataList.add(new RegisterReadData("sl_out_putactive_power", 0x02, 0x4, 1000, ""));
        // Three 2-register items fill the 6-register block at 0x9E49.
        RegisterData powerData = reader.readRegisters(this, 0x9E49, 6, readDataList);
        if (powerData.isSuccess()) {
            fetchedValues.putAll(powerData.getCompoundReadsData());
        } else {
            fetchedValues.put("sl_input_total_power", powerData.getErrMsg());
            fetchedValues.put("sl_co2_emission_reduction", powerData.getErrMsg());
            fetchedValues.put("sl_out_putactive_power", powerData.getErrMsg());
        }

        // Tries the regulation limits at 0x9EEF with 1000 first; only if that read fails does it
        // read 0x9EF5 with 10. The second call's values or error texts replace the first call's
        // error texts.
        if (!readRegulationParams(readDataList, 0x9EEF, 1000)) {
            LogUtils.logInfo("power vlmm 1000 is not support.");
            readRegulationParams(readDataList, 0x9EF5, 10);
        }

        readDataList.clear();
        readDataList.add(new RegisterReadData("sl_blocking_state", 0x1, 0x1, 1, ""));
        readDataList.add(new RegisterReadData("di", 0x1, 0x63, 1, ""));
        // sl_blocking_state and di share one 2-register block at 0x9EFB.
        RegisterData stateData = reader.readRegisters(this, 0x9EFB, 2, readDataList);
        if (stateData.isSuccess()) {
            fetchedValues.putAll(stateData.getCompoundReadsData());
        } else {
            // On failure the previously shown blocking state is kept, unless it is empty or the
            // error text ends with it. Example: previous "1" and error "timeout" keeps "1"; on the
            // first fetch valueMap is empty, so the error text is stored.
            if (!TextUtils.isEmpty(valueMap.get("sl_blocking_state")) && !stateData.getErrMsg().endsWith(
                valueMap.get("sl_blocking_state"))) {
                fetchedValues.put("sl_blocking_state", valueMap.get("sl_blocking_state"));
            } else {
                fetchedValues.put("sl_blocking_state", stateData.getErrMsg());
            }
            fetchedValues.put("di", stateData.getErrMsg());
        }

        readDataList.clear();
        readDataList.add(new RegisterReadData("sl_cumulative_generating_capacity", 0x02, 0x2, 10, ""));
        RegisterData cumulativeData = reader.readRegisters(this, 0x9E70, 2, readDataList);
        if (cumulativeData.isSuccess()) {
            fetchedValues.putAll(cumulativeData.getCompoundReadsData());
        } else {
            fetchedValues.put("sl_cumulative_generating_capacity", cumulativeData.getErrMsg());
        }
        readDayPowerConsumption(readDataList, reader);
        readDataList.clear();
        readDataList.add(new RegisterReadData("sl_a_current", 0x1, 0x3, 1, ""));
        readDataList.add(new RegisterReadData("sl_b_current", 0x1, 0x3, 1, ""));
        readDataList.add(new RegisterReadData("sl_c_current", 0x1, 0x3, 1, ""));
        RegisterData currentData = reader.readRegisters(this, 0x9E7C, 3, readDataList);
        if (currentData.isSuccess()) {
            fetchedValues.putAll(currentData.getCompoundReadsData());
        } else {
            fetchedValues.put("sl_a_current", currentData.getErrMsg());
            fetchedValues.put("sl_b_current", currentData.getErrMsg());
            fetchedValues.put("sl_c_current", currentData.getErrMsg());
        }
        readDataList.clear();
        readDataList.add(new RegisterReadData("smartloggerNms4Ip", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("smartloggerNms5Ip", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("slNetEcoIP", 0x2, 13, 1, ""));
        // slNetEcoIP from this block may be overwritten just below when netEcoEnabled.
        RegisterData mainBackupData = reader.readRegisters(this, 0x9F5C, 6, readDataList);
        if (mainBackupData.isSuccess()) {
            fetchedValues.putAll(mainBackupData.getCompoundReadsData());
        } else {
            fetchedValues.put("smartloggerNms4Ip", mainBackupData.getErrMsg());
            fetchedValues.put("smartloggerNms5Ip", mainBackupData.getErrMsg());
            fetchedValues.put("slNetEcoIP", mainBackupData.getErrMsg());
        }
        if (netEcoEnabled) {
            // With netEcoEnabled, a successful single read at 0x9F96 replaces slNetEcoIP; a null
            // or failed result keeps the block value or its error text.
            RegisterData data = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9F96, 0x1e,
                12, 1);
            LogUtils.logInfo("supportC30" + data);
            if (data != null && data.isSuccess()) {
                fetchedValues.put("slNetEcoIP", data.getData());
            }
        }
        // Read only when the NEW_REGISTRATION_CODED protocol flag is set; otherwise register_code
        // is absent from this fetch and valueMap.get returns null for its row.
        if (MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.NEW_REGISTRATION_CODED)) {
            readDataList.clear();
            readDataList.add(new RegisterReadData("register_code", 0xa, 7, 1, ""));
            RegisterData mData = reader.readRegisters(this, 0x9EFF, 10, readDataList);
            if (mData.isSuccess()) {
                fetchedValues.putAll(mData.getCompoundReadsData());
            } else {
                fetchedValues.put("register_code", "NA");
            }
        }
        readDataList.clear();
        readDataList.add(new RegisterReadData("IEC104IP3", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("IEC104IP4", 0x2, 13, 1, ""));
        readDataList.add(new RegisterReadData("IEC104IP5", 0x2, 13, 1, ""));
        RegisterData data = reader.readRegisters(this, 0x9F8D, 6, readDataList);
        if (data.isSuccess()) {
            fetchedValues.putAll(data.getCompoundReadsData());
        } else {
            // Unlike the other blocks, failure here stores "NA" rather than the error text;
            // reportMessage passes "NA" through unchanged.
            fetchedValues.put("IEC104IP3", "NA");
            fetchedValues.put("IEC104IP4", "NA");
            fetchedValues.put("IEC104IP5", "NA");
        }
        readDataList.clear();
        readDataList.add(new RegisterReadData("slRemotelyP", 0x28, 12, 1, ""));
        readDataList.add(new RegisterReadData("slRemotelyQ", 0x28, 12, 1, ""));
        // The two 80-register reads at 0x5004 and 0x5054 are adjacent: 0x5054 - 0x5004 = 0x50 =
        // 80, and each list is two items of 0x28 = 40.
        RegisterData remoteData = reader.readRegisters(this, 0x5004, 80, readDataList);
        if (remoteData.isSuccess()) {
            fetchedValues.putAll(remoteData.getCompoundReadsData());
        } else {
            fetchedValues.put("slRemotelyP", remoteData.getErrMsg());
            fetchedValues.put("slRemotelyQ", remoteData.getErrMsg());
        }
        readDataList.clear();
        readDataList.add(new RegisterReadData("slRemotelyPercent", 0x28, 12, 1, ""));
        readDataList.add(new RegisterReadData("slRemotelyFactor", 0x28, 12, 1, ""));
        RegisterData powerPercentData = reader.readRegisters(this, 0x5054, 80, readDataList);
        if (powerPercentData.isSuccess()) {
            fetchedValues.putAll(powerPercentData.getCompoundReadsData());
        } else {
            fetchedValues.put("slRemotelyPercent", powerPercentData.getErrMsg());
            fetchedValues.put("slRemotelyFactor", powerPercentData.getErrMsg());
        }

        // Single reads: a non-null result stores its data or its error text, while a null result
        // stores nothing, so the key stays absent and the row shows null.
        RegisterData currentRegData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9E34,
            1, 3, 10);
        if (currentRegData != null && currentRegData.isSuccess()) {
            fetchedValues.put("sl_direct_current", currentRegData.getData());
        } else if (currentRegData != null) {
            fetchedValues.put("sl_direct_current", currentRegData.getErrMsg());
        }

        RegisterData efficiencyData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9EED,
            1, 1, 100);
        if (efficiencyData != null && efficiencyData.isSuccess()) {
            fetchedValues.put("sl_inverter_efficiency", efficiencyData.getData());
        } else if (efficiencyData != null) {
            fetchedValues.put("sl_inverter_efficiency", efficiencyData.getErrMsg());
        }

        // Only a successful read changes deviceType; otherwise the value from an earlier fetch, or
        // "" on the first, stays.
        RegisterData deviceTypeData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9F4C,
            10, 7, 1);
        if (deviceTypeData != null && deviceTypeData.isSuccess()) {
            deviceType = deviceTypeData.getData();
        }
        RegisterData reactiveData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9E60, 2,
            4, 1000);
        if (reactiveData != null && reactiveData.isSuccess()) {
            fetchedValues.put("sl_output_reactive_power", reactiveData.getData());
        } else if (reactiveData != null) {
            fetchedValues.put("sl_output_reactive_power", reactiveData.getErrMsg());
        }
        RegisterData powerFactorData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9E54,
            1, 3, 1000);
        if (powerFactorData != null && powerFactorData.isSuccess()) {
            fetchedValues.put("sl_power_factor", "" + powerFactorData.getData());
        } else if (powerFactorData != null) {
            fetchedValues.put("sl_power_factor", powerFactorData.getErrMsg());
        }
        RegisterData pcbFlagData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9F6E, 1,
            3, 1);
        if (pcbFlagData != null && pcbFlagData.isSuccess()) {
            // pcb_flag stays text; addFullIoItems compares it with "1" and "2", so an error text
            // falls to its default layout.
            fetchedValues.put("pcb_flag", "" + pcbFlagData.getData());
        } else if (pcbFlagData != null) {
            fetchedValues.put("pcb_flag", pcbFlagData.getErrMsg());
        }

        // When enabled, a successful read here replaces the cumulative capacity, CO2 reduction and
        // direct current from the earlier reads. Each A/B pair is combined by
        // RegisterValueUtil.combineValues with 100. On failure the earlier values stay.
        if (netEcoEnabled) {
            readDataList.clear();
            readDataList.add(new RegisterReadData("totalPowerCapacityC30A", 0x02, 0x2, 100, ""));
            readDataList.add(new RegisterReadData("totalPowerCapacityC30B", 0x02, 0x2, 100, ""));
            readDataList.add(new RegisterReadData("totalCo2CapacityC30A", 0x02, 0x2, 100, ""));
            readDataList.add(new RegisterReadData("totalCo2CapacityC30B", 0x02, 0x2, 100, ""));
            readDataList.add(new RegisterReadData("sl_direct_current", 2, 4, 10, ""));
            // Five 2-register items fill the 10-register block at 0x9E62.
            RegisterData netEcoData = reader.readRegisters(this, 0x9E62, 10, readDataList);
            if (netEcoData.isSuccess()) {
                Map<String, String> nameValueMap = netEcoData.getCompoundReadsData();
                String totalPowerA = nameValueMap.get("totalPowerCapacityC30A");
                String totalPowerB = nameValueMap.get("totalPowerCapacityC30B");
                String totalPower = RegisterValueUtil.combineValues(totalPowerA, totalPowerB, 100);
                LogUtils.logInfo("totalPowerCapacityC30A" + "：" + totalPowerA + "--" + "totalPowerCapacityC30B" + totalPowerB
                    + "--" + "totalPower:" + totalPower);
                fetchedValues.put("sl_cumulative_generating_capacity", totalPower);
                String totalCo2CapacityA = nameValueMap.get("totalCo2CapacityC30A");
                String totalCo2CapacityB = nameValueMap.get("totalCo2CapacityC30B");
                String co2Capacity = RegisterValueUtil.combineValues(totalCo2CapacityA, totalCo2CapacityB,
                    100);
                LogUtils.logInfo("totalCo2CapacityC30A" + "：" + totalCo2CapacityA + "--" + "totalCo2CapacityC30B"
                    + totalCo2CapacityB + "--" + "totalPower:" + co2Capacity);
                fetchedValues.put("sl_co2_emission_reduction", co2Capacity);
                // Replaces sl_direct_current even when the result map lacks that key, in which
                // case null is stored.
                fetchedValues.put("sl_direct_current", nameValueMap.get("sl_direct_current"));
            }
        }

        // handler is null once onDestroy has run, so a fetch that outlives the screen posts
        // nothing.
        if (handler != null) {
            handler.sendEmptyMessage(0x01);
        }
        // Cleared only after the post, so onShow2 stays true until the result is queued.
        setRunning(false);
    }

    /**
     * Reads the power regulation limits with the given scale; returns false when the read fails.
     */
    private boolean readRegulationParams(List<RegisterReadData> readDataList, int address, int bigVal) {
        // Clears the caller's list first, so the caller must refill it before its next block read,
        // as fetchData does.
        readDataList.clear();
        readDataList.add(new RegisterReadData("sl_max_reactive_power_regulation", 0x02, 0x2, bigVal, ""));
        readDataList.add(new RegisterReadData("sl_min_reactive_power_regulation", 0x02, 0x4, bigVal, ""));
        readDataList.add(new RegisterReadData("sl_max_active_regulation", 0x02, 0x2, bigVal, ""));
        // Uses its own RegisterReader rather than the one in fetchData; the block is 6 registers
        // for three 2-register items.
        RegisterData powerData = new RegisterReader().readRegisters(MountSmartLoggerRealTimeData.this, address, 0x6,
            readDataList);
        if (powerData.isSuccess()) {
            Map<String, String> nameValueMap = powerData.getCompoundReadsData();
            // Each value is parsed and rewritten with three decimals, for example "12.5" becomes
            // "12.500"; a non-numeric value is logged and left as read. Only existing keys are
            // replaced while iterating.
            for (Map.Entry<String, String> entry : nameValueMap.entrySet()) {
                if (entry.getKey().equals("sl_max_reactive_power_regulation") || entry.getKey().equals(
                    "sl_min_reactive_power_regulation") || entry.getKey().equals("sl_max_active_regulation")) {
                    try {
                        nameValueMap.put(entry.getKey(), String.format("%.3f", Double.parseDouble(entry.getValue())));
                    } catch (NumberFormatException ex) {
                        LogUtils.logInfo("regulation value is not numeric: " + entry.getKey());
                    }
                }
            }

            fetchedValues.putAll(nameValueMap);
            return true;
        } else {
            fetchedValues.put("sl_max_reactive_power_regulation", powerData.getErrMsg());
            fetchedValues.put("sl_min_reactive_power_regulation", powerData.getErrMsg());
            fetchedValues.put("sl_max_active_regulation", powerData.getErrMsg());
        }
        return false;
    }

    /**
     * Gets the day consumption from a single read at 0x9FBC, formatted by
     * NumberFormatUtil.formatIfNumeric with 100; if that result is null or failed it falls back to
     * a block read at 0x9F68 and stores "NA" when that fails too.
     */
    private void readDayPowerConsumption(List<RegisterReadData> readDataList, RegisterReader reader) {
        RegisterData dayData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(this, 0x9FBC, 2, 2,
            1000);
        if (dayData != null && dayData.isSuccess()) {
            String currentConsumptionStr = NumberFormatUtil.formatIfNumeric(dayData.getData(), 100);
            fetchedValues.put("sl_day_power_consumption", currentConsumptionStr);
        } else {
            readDataList.clear();
            readDataList.add(new RegisterReadData("sl_day_power_consumption", 0x02, 0x2, 100, ""));
            RegisterData consumptionData = reader.readRegisters(this, 0x9F68, 2, readDataList);
            if (consumptionData.isSuccess()) {
                fetchedValues.putAll(consumptionData.getCompoundReadsData());
            } else {
                fetchedValues.put("sl_day_power_consumption", "NA");
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops any pending refresh message and nulls handler so fetchData() stops posting. The
        // handler rebuilds dataList if it is null. valueMap stays: a fetch still running reads the
        // previous blocking state from it.
        if (handler != null) {
            handler.removeMessages(0x1);
            handler = null;
        }
        dataList = null;
    }

    /**
     * Created as a field, so it binds to the Looper of the thread constructing the activity;
     * fetchData posts message 1 to it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Only message 1 is handled; it rebuilds every row from scratch, so rows from the
            // previous fetch never linger.
            if (1 == message.what) {
                try {
                    if (dataList != null) {
                        dataList.clear();
                    } else {
                        dataList = new ArrayList<>();
                    }
                    if (valueMap != null) {
                        valueMap.clear();
                    } else {
                        valueMap = new HashMap<>();
                    }
                    // valueMap is emptied first, so only keys stored in the latest fetch are
                    // shown; missing keys give null values.
                    valueMap.putAll(fetchedValues);

                    dataList.add(new DataItem(getString(R.string.sl_day_power_consumption),
                        valueMap.get("sl_day_power_consumption"), "kWh"));
                    dataList.add(
                        new DataItem(getString(R.string.total_power), valueMap.get("sl_cumulative_generating_capacity"),
                            "kWh"));
                    dataList.add(new DataItem(getString(R.string.sl_co2_emission_reduction),
                        valueMap.get("sl_co2_emission_reduction"), "kg"));
                    dataList.add(new DataItem(getString(R.string.sl_input_total_power), valueMap.get("sl_input_total_power"),
                        "kW"));
                    dataList.add(new DataItem(getString(R.string.sl_out_putactive_power), valueMap.get("sl_out_putactive_power"),
                        "kW"));
                    dataList.add(new DataItem(getString(R.string.sl_output_reactive_power),
                        valueMap.get("sl_output_reactive_power"), "kVar"));
                    dataList.add(new DataItem(getString(R.string.sl_power_factor), valueMap.get("sl_power_factor"), ""));
                    dataList.add(
                        new DataItem(getString(R.string.sl_inverter_efficiency), valueMap.get("sl_inverter_efficiency"), "%"));
                    dataList.add(new DataItem(getString(R.string.sl_direct_current), valueMap.get("sl_direct_current"), "A"));
                    dataList.add(new DataItem(getString(R.string.sl_a_current), valueMap.get("sl_a_current"), "A"));
                    dataList.add(new DataItem(getString(R.string.sl_b_current), valueMap.get("sl_b_current"), "A"));
                    dataList.add(new DataItem(getString(R.string.sl_c_current), valueMap.get("sl_c_current"), "A"));
                    // Only "1" and "0" are turned into the two state texts; an error text or a
                    // kept older value is shown as stored.
                    String blocking = valueMap.get("sl_blocking_state");
                    if ("1".equals(valueMap.get("sl_blocking_state"))) {
                        blocking = MountSmartLoggerRealTimeData.this.getString(R.string.sl_blocking_state1);
                    } else if ("0".equals(valueMap.get("sl_blocking_state"))) {
                        blocking = MountSmartLoggerRealTimeData.this.getString(R.string.sl_blocking_state0);
                    }
                    dataList.add(new DataItem(getString(R.string.sl_blocking_state), blocking, ""));
                    dataList.add(new DataItem(getString(R.string.sl_max_reactive_power_regulation),
                        valueMap.get("sl_max_reactive_power_regulation"), "kVar"));
                    dataList.add(new DataItem(getString(R.string.sl_min_reactive_power_regulation),
                        valueMap.get("sl_min_reactive_power_regulation"), "kVar"));
                    dataList.add(new DataItem(getString(R.string.sl_max_active_regulation), valueMap.get("sl_max_active_regulation")
                        , "kW"));
                    // The four remote rows pass through reportMessage, so a zero value reads as
                    // "NA".
                    dataList.add(new DataItem(getString(R.string.sl_remotely_p), reportMessage(valueMap.get("slRemotelyP")), "kW"));
                    dataList.add(new DataItem(getString(R.string.sl_remotely_q), reportMessage(valueMap.get("slRemotelyQ")), "kVar"));
                    dataList.add(new DataItem(getString(R.string.sl_remotely_p), reportMessage(valueMap.get("slRemotelyPercent")),
                        "%"));
                    dataList.add(new DataItem(getString(R.string.sl_remotely_factor), reportMessage(valueMap.get("slRemotelyFactor")),
                        ""));
                    if (netEcoEnabled) {
                        dataList.add(new DataItem(getString(R.string.sl_neteco_service), formatIpAddress(valueMap.get("slNetEcoIP")),
                            ""));
                    } else {
                        dataList.add(new DataItem(getString(R.string.sl_neteco_ip), reportMessage(valueMap.get("slNetEcoIP")), ""));
                    }
                    dataList.add(
                        new DataItem(getString(R.string.register_code), formatIpAddress(valueMap.get("register_code")), ""));

                    // Address rows follow in a fixed order: NMS 1 to 5, then IEC104 1 to 5, where
                    // IEC104 1 and 2 come from smartloggerMain104 and smartloggerBackup104.
                    dataList.add(
                        new DataItem(getString(R.string.smartlogger_nms1_ip), reportMessage(valueMap.get("smartloggerNms1Ip")), ""));
                    dataList.add(
                        new DataItem(getString(R.string.smartlogger_nms2_ip), reportMessage(valueMap.get("smartloggerNms2Ip")), ""));
                    dataList.add(
                        new DataItem(getString(R.string.smartlogger_nms3_ip), reportMessage(valueMap.get("smartloggerNms3Ip")), ""));
                    dataList.add(
                        new DataItem(getString(R.string.smartlogger_nms4_ip), reportMessage(valueMap.get("smartloggerNms4Ip")), ""));
                    dataList.add(
                        new DataItem(getString(R.string.smartlogger_nms5_ip), reportMessage(valueMap.get("smartloggerNms5Ip")), ""));
                    dataList.add(new DataItem(getString(R.string.iec104_ip1), reportMessage(valueMap.get("smartloggerMain104")), ""));
                    dataList.add(new DataItem(getString(R.string.iec104_ip2), reportMessage(valueMap.get("smartloggerBackup104")),
                        ""));
                    dataList.add(new DataItem(getString(R.string.iec104_ip3), reportMessage(valueMap.get("IEC104IP3")), ""));
                    dataList.add(new DataItem(getString(R.string.iec104_ip4), reportMessage(valueMap.get("IEC104IP4")), ""));
                    dataList.add(new DataItem(getString(R.string.iec104_ip5), reportMessage(valueMap.get("IEC104IP5")), ""));
                    // I/O rows depend on login mode: 3 adds the compact set, 1 the full set, and
                    // any other mode adds none.
                    if (0x03 == MyApplication.getLoginMode()) {
                        addCompactIoItems();
                    } else if (MyApplication.getLoginMode() == 1) {
                        addFullIoItems();
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    LogUtils.logInfo("handler Exception selBluetooth:" + ex.getMessage());
                }
                // scheduleRefresh sits outside the try, so it runs after every message 1, whether
                // or not the rows were built.
                scheduleRefresh();
            }
        }

    };

}
