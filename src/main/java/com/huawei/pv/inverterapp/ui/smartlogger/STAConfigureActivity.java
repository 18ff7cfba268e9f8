/*
 * Shows the STAs reported by the connected device in a table, lets the user copy one STA's baud
 * rate to others or set a single STA's rate, and exports the list as a zipped CSV. fetchData reads
 * the STA count and then one register block per STA, matches each block to a cached device on the
 * same port to fill name and ESN, and posts message 1 so the handler can sort the rows into
 * devices and refresh TableAdapter. Check-box taps post message 2. The sure button first enters
 * batch mode and then runs sendBpsConfig, which writes the rates on a worker thread and posts
 * message 3. Export writes the CSV and zip on a thread and posts message 4. Handler, adapter and
 * worker threads all share devices, selectedDevices, selectedPosition, batchMode and the static
 * hasConfigurable.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.StationPo;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.csv.CsvWriter;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.SelectSpinnerDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.AbstractSpinnerAdapter;
import com.huawei.pv.inverterapp.ui.smartlogger.view.TableFixHeaders;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.DensityUtil;
import com.huawei.pv.inverterapp.util.FileShareHelper;
import com.huawei.pv.inverterapp.util.FileWriteUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.ZipUtil;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class STAConfigureActivity extends BaseAutoRefreshenActivity {
    /**
     * Static, so it is shared by every instance. sortStaList sets it to true when any sorted entry
     * is configurable. When it is false the check-box column gets zero width and its container is
     * hidden. onDestroy resets it to false.
     */
    private static boolean hasConfigurable = false;
    private Activity activity;

    /**
     * Writes a rate to register 43109 for both the batch and the single-row paths. It is created
     * in initData and nulled in onDestroy.
     */
    private RegisterWriter plcService;

    private ImageView backButton;

    private Button sureButton;

    private Button exportButton;

    /**
     * Taken from the application cache on every fetch. It is rebuilt through loadDeviceMap when
     * the cache is empty or the value read from register 65521 differs from the cached model.
     */
    private Map<Integer, DeviceInfo> deviceMap;

    /**
     * Passed to every SelectSpinnerDialog this class opens; no shown code changes it.
     */
    private boolean dialogCancelable = true;

    /**
     * Holds "StaNumber", which is either the read value or the read's error message, and
     * "bpsDatas" after a single-row write. It is cleared at the start of each fetch.
     */
    private Map<String, String> paramValues = null;

    /**
     * Sorted copies that back the table. TableAdapter reads this list directly, so replacing its
     * contents and then notifying the adapter redraws the rows.
     */
    private List<StationPo> devices = null;

    /**
     * Raw rows filled by fetchData, or a working copy of devices during a rate write. sortStaList
     * empties it each time the handler sorts it into devices.
     */
    private List<StationPo> selectedDevices = null;

    /**
     * Display strings whose position plus one is the rate code written to the device: index 0 is
     * code 1 (9600) and index 3 is code 4 (115200). Index 2 holds the invalid_value text, which
     * the dialog refuses.
     */
    private String[] baudRates = null;

    /**
     * Header strings. Entry 0 is blank for the check column, so getText reads entry column + 1 and
     * getColumnCount is the length minus one.
     */
    private String[] tableTitles = null;

    private TableAdapter adapter;

    /**
     * False means a check tap picks the single source row. True means check taps mark target rows
     * that will receive the source row's rate.
     */
    private boolean batchMode = false;

    private TextView titleView;

    private TextView errorHint;

    private TableFixHeaders staTable;

    private DeviceInfo deviceInfo;

    /**
     * Row index of the source STA, or -1 when none is chosen. In batch mode that row cannot be
     * toggled and keeps its own icon.
     */
    private int selectedPosition = -1;

    /**
     * Drives the header check icon in batch mode; only updateFlags and messages 2 and 3 change it.
     */
    private boolean allChecked = false;

    /**
     * Set once a batch write completes; bindCheckState then keeps the source row's distinct icon
     * even outside batch mode.
     */
    private boolean finished = false;

    /**
     * Number of checked rows other than the source. It is only adjusted while batchMode is true
     * and must be positive before the sure button will send.
     */
    private int selectedCount = 0;

    /**
     * Pixel side of each check icon. The default 30 is replaced by the theme-scaled width in
     * initViews.
     */
    private int checkSize = 30;

    /**
     * Worker threads post here so table and dialog changes happen on the activity's thread.
     * Message codes: 1 load finished, 2 check tap with arg1 row and arg2 column, 3 batch write
     * finished, 4 export finished with the zip path in the data bundle.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (1 == msg.what) {
                // A null or empty result shows the error hint and disables export, so an empty
                // list can't be exported.
                if (null == selectedDevices || selectedDevices.size() == 0) {
                    errorHint.setVisibility(View.VISIBLE);
                    errorHint.setText(getString(R.string.get_error_msg));
                    exportButton.setEnabled(false);
                } else {
                    errorHint.setVisibility(View.GONE);
                    if (devices != null) {
                        devices.clear();
                    } else {
                        devices = new ArrayList<>();
                    }
                    // sortStaList returns renumbered copies and empties selectedDevices as a side
                    // effect.
                    devices.addAll(sortStaList(selectedDevices));
                    if (staTable != null) {
                        staTable.setAdapter(adapter);
                    }
                    exportButton.setEnabled(true);
                    adapter.notifyDataChanged();
                }
                // Auto refresh stops once any result has arrived, so the table is not reread while
                // the user is editing it.
                stopAutoRefresh();
                ProgressUtil.hideProgress();
            } else if (2 == msg.what) {
                int row = msg.arg1;
                int col = msg.arg2;
                // Only taps on the check-box column, which is -1, change selection; every other
                // cell's check image posts a column that is ignored here.
                if (col != -1) {
                    return;
                }
                if (batchMode) {
                    // A negative row is the header check. Clearing everything keeps the source row
                    // marked with status 1, and checking everything counts all rows but the
                    // source: with 5 rows selectedCount becomes 4, and updateFlags sets allChecked
                    // because 4 >= 4 and 4 > 0.
                    if (row < 0) {
                        if (allChecked) {
                            setAllState(0);
                            devices.get(selectedPosition).setStatus(1);
                            selectedCount = 0;
                        } else {
                            setAllState(1);
                            selectedCount = devices.size() - 1;
                        }
                        updateFlags();

                    } else if (row != selectedPosition) {
                        toggleItem(row);
                    }
                } else {
                    // Single mode keeps at most one checked row: tapping the current source clears
                    // it, and tapping any other row clears all rows and makes that row the new
                    // source.
                    if (selectedPosition == row) {
                        setAllState(0);
                        selectedPosition = -1;
                    } else {
                        setAllState(0);
                        toggleItem(row);
                        selectedPosition = row;
                    }
                }
                refreshAdapter();
            } else if (3 == msg.what) {
                // Hiding the sure button prevents a second batch. The rows are rebuilt from
                // selectedDevices, which now carries status 3 or 4 per target, and sortStaList
                // renumbers them.
                finished = true;
                sureButton.setVisibility(View.GONE);
                allChecked = false;
                if (null != devices && null != selectedDevices) {
                    devices.clear();
                    devices.addAll(sortStaList(selectedDevices));
                }
                refreshAdapter();
                batchMode = false;
                ProgressUtil.hideProgress();
            } else if (4 == msg.what) {
                // The zip path comes from the bundle that zipAndCleanup built on the export
                // thread.
                Bundle data = msg.getData();
                String zipPath = data.getString("zipPath");
                showExportSuccess(zipPath);
            }
        }

        // Any status other than 1 becomes 1, and 1 becomes 0, so a row marked 3 or 4 after a write
        // is checked again by a tap. A row index that matches no entry changes nothing and leaves
        // the step at 0.
        private void toggleItem(int row) {
            int step = 0;
            for (int j = 0; j < devices.size(); j++) {
                if (j == row) {
                    if (devices.get(j).getStatus() == 1) {
                        devices.get(j).setStatus(0);
                        step = -1;
                    } else {
                        devices.get(j).setStatus(1);
                        step = 1;
                    }
                    break;
                }
            }
            if (batchMode) {
                selectedCount = selectedCount + step;
                updateFlags();
            }
        }

        private void updateFlags() {
            // For one row, size - 1 is 0 and the count is 0, so the second condition keeps
            // allChecked false rather than treating an empty selection as full.
            if (selectedCount >= (devices.size() - 1) && selectedCount > 0) {
                allChecked = true;
            } else {
                allChecked = false;
            }
        }
    };

    /**
     * Applies to every row, the source included, so callers that need the source kept marked must
     * set it again afterwards.
     */
    private void setAllState(int state) {
        for (int i = 0; i < devices.size(); i++) {
            devices.get(i).setStatus(state);
        }
    }

    /**
     * After onDestroy has nulled the adapter, a new one is created and attached instead of
     * notified.
     */
    private void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataChanged();
        } else {
            adapter = new TableAdapter(this);
            staTable.setAdapter(adapter);
        }
    }

    // Repeatedly takes the entry with the smallest 485 address, numbering the copies in that order.
    private static List<StationPo> sortStaList(List<StationPo> list) {
        // Each pass scans what is left of the input, and a strict less-than keeps the earliest
        // entry on equal addresses. The chosen entry is numbered before it is copied and is then
        // removed from the input, so the caller's list always ends up empty. Addresses 7, 3, 5
        // give copies numbered 1 (address 3), 2 (address 5) and 3 (address 7). An address that is
        // not numeric sorts after all numeric ones.
        Iterator<StationPo> iter = list.iterator();
        int i = 1;
        List<StationPo> result = new ArrayList<>();
        boolean anyConfigurable = false;
        while (iter.hasNext()) {
            StationPo station = iter.next();
            while (iter.hasNext()) {
                StationPo candidate = iter.next();
                if (addressOf(candidate) < addressOf(station)) {
                    station = candidate;
                }
            }
            station.setId("" + i);
            i++;
            if (!isNonConfigurable(station)) {
                anyConfigurable = true;
            }
            // The result holds copies, so later status and rate changes to devices don't reach the
            // objects that were in the input.
            result.add(station.copy());
            list.remove(station);
            iter = list.iterator();
        }
        // Written once after the loop; an empty input leaves it false, which hides the check-box
        // column.
        hasConfigurable = anyConfigurable;
        return result;
    }

    /**
     * The parse fails on an error message or on null, and both then map to Integer.MAX_VALUE.
     */
    private static int addressOf(StationPo po) {
        try {
            return Integer.parseInt(po.getAddress485());
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_staconfigure);
        activity = this;
        // initViews must run first because initData uses staTable, which initViews looks up.
        initViews();
        initData();
        String deviceID = null;
        if (null != deviceInfo) {
            deviceID = deviceInfo.getLogicAddress();
        }
        // The logic address is parsed and narrowed to a byte for the frame head, so 300 would
        // become 44.
        if (null != deviceID && !TextUtils.isEmpty(deviceID)) {
            FrameHead.setHead((byte) Integer.parseInt(deviceID));
        }
    }

    /**
     * Registers this activity as the listener for all three buttons, so onClick must dispatch on
     * the view id.
     */
    public void initViews() {
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(this.getResources().getString(R.string.sta_setting));
        errorHint = (TextView) findViewById(R.id.sta_error_hint);
        sureButton = (Button) findViewById(R.id.sure_btn);
        staTable = (TableFixHeaders) findViewById(R.id.sta_table);
        exportButton = (Button) findViewById(R.id.export_sta_config);
        backButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        exportButton.setOnClickListener(this);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        // Scales the base width 25 through the theme helper, replacing the field's default of 30.
        checkSize = themeHelper.scaleWidth(25);
    }

    /**
     * Needs staTable from initViews. It ends by starting the first load through
     * loadDataWithDialog, which leads to fetchData.
     */
    public void initData() {
        plcService = new RegisterWriter();
        Intent intent = getIntent();
        if (null != intent) {
            deviceInfo = (DeviceInfo) intent.getSerializableExtra("deviceInfoSTA");
        } else {
            deviceInfo = new DeviceInfo();
        }
        // The order must match the device codes 1 to 4, because sendBpsConfig and the rate dialog
        // turn a position into a code by adding one.
        baudRates =
            new String[] {"9600", "19200",
            getString(R.string.invalid_value), "115200"};
        paramValues = new HashMap<>();
        devices = new ArrayList<StationPo>();
        adapter = new TableAdapter(this);
        staTable.setAdapter(adapter);
        // Entry 0 is empty so that column -1, the check box, lines up with the first entry; the 8
        // entries give the adapter 7 data columns.
        tableTitles =
            new String[] {"", getResources().getString(R.string.register_num),
            getResources().getString(R.string.mac_num), getResources().getString(R.string._485_num),
            getResources().getString(R.string._485_num), getResources().getString(R.string._485_num),
            getResources().getString(R.string.bps), getResources().getString(R.string.update_state)};
        loadDataWithDialog(false);
    }

    /**
     * Builds a fresh map through AttrRangeService instead of using the application cache.
     */
    private void loadDeviceMap() {
        deviceMap = null;
        final AttrRangeService attrService = new AttrRangeService(activity, activity);
        deviceMap = attrService.loadDevices(true);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        deviceMap = MyApplication.getDeviceMap();
        // Frame head 0 is used only for the read of register 65521; the block below switches it
        // back to the device's logic address.
        FrameHead.setHead((byte) 0);
        final RegisterReader2 macService = new RegisterReader2();
        int sn = 1;
        int devAddress = 65521;
        int readLength = 1;
        int fc = 1;
        String snValue = "-1";
        // A failed or missing read leaves snValue at "-1", which differs from any other cached
        // model and so forces a reload of the device map.
        RegisterData rd = macService.readRegisterByAddress(activity, devAddress, sn, readLength, fc);

        if (null != rd && rd.isSuccess()) {
            snValue = rd.getData();
        }
        // Reload the device list when nothing is cached or the value read differs from the cached one
        if (deviceMap == null || !snValue.equals(MyApplication.getInverterModel())) {
            // The cached model is updated only on a successful read, so a failed read keeps the
            // old value and triggers a reload on every fetch.
            if (null != rd) {
                if (rd.isSuccess()) {
                    MyApplication.setInverterModel(snValue);
                }
            }
            loadDeviceMap();
        }
        String deviceID = null;
        if (null != deviceInfo) {
            deviceID = deviceInfo.getLogicAddress();
        }
        if (null != deviceID && !TextUtils.isEmpty(deviceID)) {
            FrameHead.setHead((byte) Integer.parseInt(deviceID));
        }
        StationPo staPo = null;
        paramValues.clear();
        List<RegisterReadData> mapRegsParser = new ArrayList<>();
        RegisterReader reader = new RegisterReader();
        selectedDevices = new ArrayList<>();
        // The count is stored either as the value or as an error message. An error message, or no
        // entry at all, fails to parse below, giving 0 STAs and then the error hint.
        RegisterData staNumberData = MyApplication.getInstance().getConnectionManager()
            .readRegisterByAddress(activity, 33141, 1, 1, 1);
        if (null != staNumberData) {
            if (staNumberData.isSuccess()) {
                paramValues.put("StaNumber", staNumberData.getData());
            } else {
                paramValues.put("StaNumber", staNumberData.getErrMsg());
            }
        }
        try {
            int staCount = 0;
            try {
                staCount = Integer.parseInt(paramValues.get("StaNumber"));
            } catch (NumberFormatException e) {
                staCount = 0;
                LogUtils.logInfo("get sta number NumberFormatException:" + e.getMessage());
            }
            for (int i = 0; i < staCount; i++) {
                staPo = new StationPo();
                // The field list is cleared and refilled for every STA so that each block is
                // parsed with the same six fields.
                mapRegsParser.clear();
                mapRegsParser.add(new RegisterReadData("sta485Address", 1, 1, 1, ""));
                mapRegsParser.add(new RegisterReadData("staVersion", 15, 7, 1, ""));
                mapRegsParser.add(new RegisterReadData("staMacAddress", 3, 11, 1, ""));
                mapRegsParser.add(new RegisterReadData("baudRate", 1, 1, 1, ""));
                mapRegsParser.add(new RegisterReadData("signalsDecayVal", 1, 1, 1, ""));
                mapRegsParser.add(new RegisterReadData("upgradeStatus", 1, 1, 1, ""));
                // Each STA occupies 22 registers starting at 35000
                RegisterData staData = reader.readRegisters(this, 35000 + i * 22, 22, mapRegsParser);
                if (staData.isSuccess()) {
                    Map<String, String> mapRegs = staData.getCompoundReadsData();
                    // The base fields are filled before matching, so a row keeps its register data
                    // even when no cached device matches it.
                    STAConfigureActivity.this.fillStaItem(staPo, i, mapRegs);
                    // Only devices on the same port as deviceInfo are considered. The first one
                    // whose physical address equals the STA's 485 address supplies name and ESN,
                    // and the break ends the search so later devices cannot overwrite it.
                    if (null != deviceMap) {
                        Iterator<Map.Entry<Integer, DeviceInfo>> it = deviceMap.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<Integer, DeviceInfo> entry = it.next();
                            DeviceInfo device = entry.getValue();
                            if (null != deviceInfo
                                && deviceInfo.getPort().equalsIgnoreCase(device.getPort())) {
                                if (!mapRegs.get("sta485Address").equals(device.getPhysicalAddress())) {
                                    STAConfigureActivity.this.fillStaItem(staPo, i, mapRegs);
                                    continue;
                                }
                                String snp = device.getPort();
                                String typeName = device.getDeviceNickName();
                                String deviceName = device.getDeviceName();
                                String id = device.getLogicAddress();
                                String ip = device.getIpAddress();
                                String port = device.getPhysicalAddress();
                                String esn = device.getDeviceEsn();
                                String type = device.getDeviceTypeNo();
                                // A device without a cached ESN has it read from the device
                                // itself, which changes the frame head for the duration of that
                                // read.
                                if (TextUtils.isEmpty(esn)) {
                                    esn = getDeviceEsn(esn, type, id);
                                }
                                staPo.setDeviceTypeNum(type);
                                staPo.setDeviceEsn(esn);
                                boolean portMissing = TextUtils.isEmpty(snp);
                                // Name priority: nickname, then the special logger name, then the
                                // name with a COM suffix, then the plain name. For a name "X" on
                                // port "2" with physical address "5" the result is "X(COM2-5)".
                                if (!TextUtils.isEmpty(typeName)) {
                                    staPo.setDeviceName(typeName);
                                } else if (null != deviceName) {
                                    if (deviceName.equalsIgnoreCase("SmartLogger2000")) {
                                        if (id.equals("0")) {
                                            staPo.setDeviceName(deviceName);
                                        } else {
                                            StringBuffer name = new StringBuffer();
                                            name.append("SlaveLogger");
                                            if (!TextUtils.isEmpty(ip)) {
                                                String[] valueArray = ip.trim().split("\\.");
                                                if (valueArray.length == 4) {
                                                    name.append("(Net.");
                                                    name.append(valueArray[2]);
                                                    name.append(".");
                                                    name.append(valueArray[3]);
                                                    name.append(")");
                                                }
                                            }
                                            staPo.setDeviceName(name.toString());
                                        }
                                    } else if (!portMissing) {
                                        staPo.setDeviceName(new StringBuffer(deviceName).append("(")
                                            .append("COM")
                                            .append(snp)
                                            .append("-")
                                            .append(port)
                                            .append(")")
                                            .toString());
                                    } else {
                                        staPo.setDeviceName(deviceName);
                                    }
                                }
                                staPo.setId("" + (i + 1));
                                staPo.setAddress485(mapRegs.get("sta485Address"));
                                staPo.setVersion(mapRegs.get("staVersion"));
                                staPo.setAddressMac(mapRegs.get("staMacAddress"));
                                // Same code-to-text mapping as fillStaItem. Any value outside "1"
                                // to "4", including an error text, shows the illegal-value
                                // message.
                                if ("1".equalsIgnoreCase(mapRegs.get("baudRate"))) {
                                    staPo.setBaudRate("9600");
                                } else if ("2".equalsIgnoreCase(mapRegs.get("baudRate"))) {
                                    staPo.setBaudRate("19200");
                                } else if ("3".equalsIgnoreCase(mapRegs.get("baudRate"))) {
                                    staPo.setBaudRate(getString(R.string.invalid_value));
                                } else if ("4".equalsIgnoreCase(mapRegs.get("baudRate"))) {
                                    staPo.setBaudRate("115200");
                                } else {
                                    staPo.setBaudRate(getResources().getString(R.string.illegal_value_msg));
                                }
                                staPo.setSignalsDecayVal(mapRegs.get("signalsDecayVal"));
                                break;
                            } else {
                                STAConfigureActivity.this.fillStaItem(staPo, i, mapRegs);
                            }
                        }

                    }
                } else {
                    // When the block read fails, every field shows the error message. Such a row's
                    // address is not numeric, so sortStaList places it last.
                    staPo.setId("" + (i + 1));
                    staPo.setAddress485(staData.getErrMsg());
                    staPo.setAddressMac(staData.getErrMsg());
                    staPo.setBaudRate(staData.getErrMsg());
                    staPo.setSignalsDecayVal(staData.getErrMsg());
                    staPo.setVersion(staData.getErrMsg());
                }
                LogUtils.logInfo("get sta######:" + staPo.toString());
                selectedDevices.add(staPo);
            }
        } catch (final NumberFormatException e) {
            LogUtils.logInfo("method name --> getPlcData :" + e.getMessage());
        }
        // The local copy guards against onDestroy nulling the handler between the check and the
        // send.
        Handler loadHandler = handler;
        if (null != loadHandler) {
            loadHandler.sendEmptyMessage(1);
        }
    }

    /**
     * Clears name and ESN so that a row which matches no device shows them empty. The id here is
     * temporary, because sortStaList renumbers the rows by address.
     */
    private void fillStaItem(StationPo staPo, int i, Map<String, String> mapRegs) {
        staPo.setDeviceEsn("");
        staPo.setDeviceName("");
        staPo.setId("" + (i + 1));
        staPo.setAddress485(mapRegs.get("sta485Address"));
        staPo.setVersion(mapRegs.get("staVersion"));
        staPo.setAddressMac(mapRegs.get("staMacAddress"));
        // Maps the register code to display text: "2" gives "19200", and an unknown or missing
        // code gives the illegal-value message.
        if ("1".equalsIgnoreCase(mapRegs.get("baudRate"))) {
            staPo.setBaudRate("9600");
        } else if ("2".equalsIgnoreCase(mapRegs.get("baudRate"))) {
            staPo.setBaudRate("19200");
        } else if ("3".equalsIgnoreCase(mapRegs.get("baudRate"))) {
            staPo.setBaudRate(getString(R.string.invalid_value));
        } else if ("4".equalsIgnoreCase(mapRegs.get("baudRate"))) {
            staPo.setBaudRate("115200");
        } else {
            staPo.setBaudRate(getResources().getString(R.string.illegal_value_msg));
        }
        staPo.setSignalsDecayVal(mapRegs.get("signalsDecayVal"));
    }

    /**
     * Switches the frame head to the device's logic address, reads 10 registers from a start
     * register chosen by device type, and restores the previous head on both return paths. The esn
     * argument is only a starting value and never reaches the result.
     */
    private String getDeviceEsn(String esn, String type, final String id) {
        byte tempHeadId = FrameHead.getHead();
        int addr = 0;
        try {
            // A non-numeric id falls back to the current head, so the read then addresses whatever
            // device was already selected.
            addr = Integer.parseInt(id);
        } catch (NumberFormatException e) {
            addr = (int) tempHeadId;
            LogUtils.logInfo("" + e.toString());
        }
        FrameHead.setHead((byte) addr);
        boolean is3phase = false;
        boolean is3phase2 = false;
        int startReg = 0;
        // The register holding the ESN depends on the device type
        if (!TextUtils.isEmpty(type)) {
            is3phase = type.equalsIgnoreCase("33856");
            if (!is3phase) {
                is3phase = type.equalsIgnoreCase("34816");
            }
            if (!type.equalsIgnoreCase("33031") && !type.equalsIgnoreCase("33033")
                && !type.equalsIgnoreCase("33569") && !type.equalsIgnoreCase("33536")
                && !type.equalsIgnoreCase("33537") && !type.equalsIgnoreCase("33538")
                && !type.equalsIgnoreCase("33539") && !type.equalsIgnoreCase("33540")
                && !type.equalsIgnoreCase("33552") && !type.equalsIgnoreCase("33553")
                && !type.equalsIgnoreCase("33554") && !type.equalsIgnoreCase("33555")
                && !type.equalsIgnoreCase("33556") && !type.equalsIgnoreCase("33031")) {
                is3phase2 = false;
            } else {
                is3phase2 = true;
            }
            // The version-supported checks run first, so a type in the 65510 list that is also
            // version-supported uses 32003 or 30015. Type "33280" always uses 65510, and a type
            // that matches no rule reads from 0.
            if (!type.equalsIgnoreCase("33280")) {
                if (DeviceCapabilityService.isVersionSupported(type) && !is3phase) {
                    startReg = 32003;
                } else if (DeviceCapabilityService.isVersionSupported(type) && is3phase) {
                    startReg = 30015;
                } else if (type.equalsIgnoreCase("32773")) {
                    startReg = 40713;
                } else if (type.equalsIgnoreCase("33037") || type.equalsIgnoreCase("36864")) {
                    startReg = 34011;
                } else if (type.equalsIgnoreCase("33036")) {
                    startReg = 33116;
                } else if (type.equalsIgnoreCase("33571")) {
                    startReg = 40002;
                } else if (!is3phase2) {
                    startReg = 0;
                } else {
                    startReg = 65510;
                }
            } else {
                startReg = 65510;
            }
        }
        // Logic address "0" always reads from 40713, whatever the type.
        if ("0".equals(id)) {
            startReg = 40713;
        }
        int length = 10;
        int sn = 1;
        int fc = 7;
        final RegisterData esnData = MyApplication.getInstance().getConnectionManager()
            .readRegisterByAddress(this, startReg, length, fc, sn);
        if (null != esnData && esnData.isSuccess()) {
            String deviceESN = esn;
            // A reply that is mostly punctuation is treated as no ESN and returned as an empty
            // string.
            if (DeviceCapabilityService.isMostlyPunctuation(esnData.getData())) {
                deviceESN = "";
            } else {
                deviceESN = esnData.getData();
            }
            LogUtils.logInfo("rd1.getData=" + esnData.getData() + " ;deviceESN=" + deviceESN);
            FrameHead.setHead(tempHeadId);
            return deviceESN;
        }
        FrameHead.setHead(tempHeadId);
        return "";
    }

    /**
     * A null entry counts as configurable. For rows whose type is in this list the check image,
     * the rate dropdown marker and the rate dialog are all suppressed, and sortStaList leaves them
     * out of hasConfigurable.
     */
    private static boolean isNonConfigurable(StationPo po) {
        if (null == po) {
            return false;
        }
        String type = po.getDeviceTypeNum();
        return "4".equals(type) || "32771".equals(type)
            || "32772".equals(type) || "32779".equals(type)
            || "32774".equals(type) || "32778".equals(type)
            || "32781".equals(type) || "32776".equals(type)
            || "32788".equals(type) || "32790".equals(type)
            || "33856".equals(type);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        int vId = v.getId();
        if (vId == R.id.back_bt) {
            this.finish();
        } else if (vId == R.id.sure_btn) {
            if (!batchMode && selectedPosition >= 0) {
                batchMode = true;
                selectedCount = 0;
                refreshAdapter();
                return;
            }
            if (selectedCount <= 0) {
                ToastUtil.showToast(getString(R.string.please_select));
                return;
            }
            LogUtils.reportSuccess("async bps send cmd");
            sendBpsConfig();
        } else if (vId == R.id.export_sta_config) {
            exportStaList();
        }
    }

    /**
     * Exports the rows in table order: a header line, then one line per row with the seven table
     * columns.
     */
    private void exportStaList() {
        List<String[]> data = new ArrayList<>();
        data.add(
            new String[] {getString(R.string.register_num), getString(R.string.mac_num),
                getString(R.string.esn_device_name), getString(R.string.esn_no), getString(R.string._485_num),
                getString(R.string.bps), getString(R.string.soft_num)});
        for (StationPo po : devices) {
            final String[] dataList = new String[7];
            dataList[0] = po.getId();
            dataList[1] = po.getAddressMac();
            dataList[2] = po.getDeviceName();
            dataList[3] = po.getDeviceEsn();
            dataList[4] = po.getAddress485();
            dataList[5] = po.getBaudRate();
            dataList[6] = po.getVersion();
            data.add(dataList);
        }
        // The name carries the current time, so each export normally gets its own file.
        writeCsvAndZip(data, MyApplication.getFileStorePath(this, true, false), buildCsvFileName());
    }

    /**
     * The pattern gives 14 digits down to the second, so two exports in the same second produce
     * the same name.
     */
    private String buildCsvFileName() {
        Date currentDate = new Date(System.currentTimeMillis());
        return "MBUS_STA_LIST_"
            + new SimpleDateFormat("yyyyMMddHHmmss").format(currentDate) + ".csv";
    }

    /**
     * Runs on a new thread. The CSV text is built in memory, written next to the zip, and then
     * handed to zipAndCleanup.
     */
    private void writeCsvAndZip(List<String[]> data, String filePath, String fileName) {
        new Thread() {
            @Override
            public void run() {
                StringWriter stringWriter = new StringWriter();
                // UTF-8 byte order mark
                byte[] bom = new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF};
                // The three bytes decode to the single U+FEFF character when the default charset
                // is UTF-8, which is the Android default.
                String str = new String(bom, Charset.defaultCharset());
                stringWriter.append(str);
                CsvWriter writer = new CsvWriter(stringWriter);
                writer.writeAll(data);
                // The path and name are joined without a separator, so filePath must already end
                // with one.
                String csvPath = filePath + fileName;
                FileWriteUtil.writeString(csvPath, stringWriter.toString());
                StringBuilder zipPath = new StringBuilder(filePath);
                // The zip shares the CSV's folder and base name: "A.csv" becomes "A.zip".
                String zipName = fileName.replace(".csv", "");
                String zipNameAll = zipPath.append(zipName).append(".zip").toString();
                zipAndCleanup(csvPath, zipNameAll);
            }
        }.start();
    }

    /**
     * Runs on the export thread. It compresses the CSV, deletes the CSV and only logs a failed
     * delete, then posts message 4 with the zip path.
     */
    private void zipAndCleanup(String csvPath, String zipNameAll) {
        new ZipUtil(zipNameAll).compressPath(csvPath);
        File file = new File(csvPath);
        if (file.exists()) {
            if (!file.delete()) {
                LogUtils.logNotice("STA CSV temporary file is failed to delete");
            }
        }
        if (null != handler) {
            Message message = new Message();
            message.what = 4;
            Bundle bundle = new Bundle();
            bundle.putString("zipPath", zipNameAll);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Shows the success text with the zip path in a share dialog rooted at the same storage folder
     * used for the export.
     */
    private void showExportSuccess(String zipPath) {
        StringBuilder sb = new StringBuilder(getString(R.string.export_success));
        sb.append("\n").append(getString(R.string.file_save_path)).append(zipPath);
        String filePath = MyApplication.getFileStorePath(this, true, false);
        FileShareHelper.create(this, sb.toString(), filePath, zipPath, false).showDialog();
    }

    /**
     * Shows a blocking progress and then works on a thread: it copies devices into
     * selectedDevices, converts the source row's rate to a code and writes MAC plus code to every
     * checked row except the source. Message 3 then rebuilds the table.
     */
    private void sendBpsConfig() {
        ProgressUtil.showProgress(getString(R.string.set_config_msg), false);
        new Thread() {
            public void run() {
                if (null == selectedDevices) {
                    selectedDevices = new ArrayList<>();
                }
                selectedDevices.clear();
                selectedDevices.addAll(devices);
                // Reached only after batch mode was entered, which required selectedPosition >= 0.
                StationPo staPo = selectedDevices.get(selectedPosition);
                // The code defaults to 1 when the source row's rate text matches none of the four
                // strings. A source at 19200 gives code 2, so each target gets its MAC followed by
                // "2".
                int i = 1;
                String value = staPo.getBaudRate();
                if (null != value && "9600".equalsIgnoreCase(value)) {
                    i = 1;
                } else if (null != value && "19200".equalsIgnoreCase(value)) {
                    i = 2;
                } else if (null != value && getString(R.string.invalid_value).equalsIgnoreCase(value)) {
                    i = 3;
                } else if (null != value && "115200".equalsIgnoreCase(value)) {
                    i = 4;
                }
                for (int j = 0; j < selectedDevices.size(); j++) {
                    if (selectedPosition != j) {
                        staPo = selectedDevices.get(j);
                        if (staPo.getStatus() == 1) {
                            // The written value is the MAC address followed by the rate index
                            String writeValue = staPo.getAddressMac() + i;
                            int length = 4;
                            boolean is485 = false;
                            int address = 43109;
                            RegisterData rd =
                                plcService.writeValue(STAConfigureActivity.this, address, length, writeValue,
                                    1, is485, 6);
                            if (rd.isSuccess()) {
                                // Status 3 marks a successful write and 4 a failed one;
                                // bindCheckState draws these as pass and fail icons.
                                selectedDevices.get(j).setStatus(3);
                                // Converts the code back to text: code 2 gives baudRates[1],
                                // "19200".
                                selectedDevices.get(j).setBaudRate(baudRates[i - 1]);
                            } else {
                                selectedDevices.get(j).setStatus(4);
                            }
                        }
                    }
                }
                if (null != handler) {
                    handler.sendEmptyMessage(3);
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        paramValues = null;
        devices = null;
        selectedDevices = null;
        adapter = null;
        plcService = null;
        deviceInfo = null;
        baudRates = null;
        tableTitles = null;
        handler = null;
        hasConfigurable = false;
    }

    /**
     * Reads devices, tableTitles and the mode flags of the enclosing activity. Row -1 is the
     * header row and column -1 is the check-box column.
     */
    public class TableAdapter extends AbstractSpinnerAdapter implements TableFixHeaders.TableAdapter {
        private final int widthPx;

        private final int heightPx;

        private Resources resources;

        public TableAdapter(Context context) {
            super(context);
            resources = context.getResources();
            // Every data column after column 0 shares this width, and all rows share one height.
            widthPx = resources.getDimensionPixelSize(R.dimen.sta_width300);
            heightPx = resources.getDimensionPixelSize(R.dimen.sta_height65);
        }

        @Override
        public int getRowCount() {
            return devices.size();
        }

        @Override
        public int getColumnCount() {
            // With 8 titles there are 7 data columns, 0 to 6, besides the check column -1.
            return tableTitles.length - 1;
        }

        @Override
        public int getWidth(int column) {
            if (column < 1) {
                if (-1 == column && !hasConfigurable) {
                    return 0;
                }
                return resources.getDimensionPixelSize(R.dimen.sta_width80);
            } else {
                return widthPx;
            }
        }

        @Override
        public int getHeight(int row) {
            return heightPx;
        }

        @Override
        public String getText(int row, int column) {
            if (row < 0) {
                return tableTitles[column + 1];
            }
            StationPo staPo = devices.get(row);
            String value = "";
            switch (column) {
                case 0:
                    value = staPo.getId() + "";
                    break;
                case 1:
                    value = staPo.getAddressMac();
                    break;
                case 2:
                    value = staPo.getDeviceName();
                    break;
                case 3:
                    value = staPo.getDeviceEsn();
                    break;
                case 4:
                    value = staPo.getAddress485();
                    break;
                case 5:
                    value = staPo.getBaudRate();
                    break;
                case 6:
                    value = staPo.getVersion();
                    break;
                default:
                    break;
            }
            return value;
        }

        @Override
        public int getLayoutResource(int row, int column) {
            int resId = 0;
            switch (getChildType(row, column)) {
                case 0:
                    resId = R.layout.sta_item_table_header;
                    break;
                case 1:
                    resId = R.layout.sta_item_table;
                    break;
                default:
                    LogUtils.logInfo("row and column not match");
                    break;
            }
            return resId;
        }

        @Override
        public View getView(final int row, final int column, View convertView, ViewGroup parent) {
            View view;
            int checkHeh;
            final ViewHolder holder;

            if (row < 0) {
                checkHeh = R.layout.sta_item_table_header;
            } else {
                checkHeh = R.layout.sta_item_table;
            }
            // The holder is stored as the view's tag so a recycled view skips the id lookups.
            if (convertView == null) {
                view = getLayoutInflater().inflate(checkHeh, parent, false);
                holder = new ViewHolder(view);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) convertView.getTag();
            }
            ViewGroup.LayoutParams params = holder.checkImage.getLayoutParams();
            params.width = checkSize;
            params.height = checkSize;
            holder.checkImage.setLayoutParams(params);
            // Without this reset a recycled cell could keep the previous row's text or the
            // dropdown marker.
            holder.textView.setText("");
            holder.textView.setCompoundDrawables(null, null, null, null);

            // Column -1 holds the check box
            if (-1 == column) {
                holder.textView.setVisibility(View.GONE);
                if (hasConfigurable) {
                    holder.container.setVisibility(View.VISIBLE);
                } else {
                    holder.container.setVisibility(View.GONE);
                }
            } else {
                holder.textView.setVisibility(View.VISIBLE);
                holder.container.setVisibility(View.GONE);
            }
            if (row < 0) {
                if (-1 == column) {
                    bindHeaderCheck(holder);
                } else if (column == 0) {
                    holder.textView.setText(getResources().getString(R.string.register_num));
                } else if (1 == column) {
                    holder.textView.setText(getResources().getString(R.string.mac_num));
                } else if (2 == column) {
                    holder.textView.setText(getResources().getString(R.string.esn_device_name));
                } else if (3 == column) {
                    holder.textView.setText(getResources().getString(R.string.esn_no));
                } else if (4 == column) {
                    holder.textView.setText(getResources().getString(R.string._485_num));
                } else if (5 == column) {
                    holder.textView.setText(getResources().getString(R.string.bps));
                } else if (6 == column) {
                    holder.textView.setText(getResources().getString(R.string.soft_num));
                }
            }
            // The bounds check skips binding when the row index is outside the current list.
            if (-1 < row && row < devices.size()) {
                StationPo staPo = devices.get(row);
                if (-1 == column) {
                    bindCheckState(row, holder, staPo);
                } else if (column == 0) {
                    holder.textView.setText(staPo.getId());
                } else if (1 == column) {
                    holder.textView.setText(staPo.getAddressMac());
                } else if (2 == column) {
                    holder.textView.setText(staPo.getDeviceName());
                } else if (3 == column) {
                    holder.textView.setText(staPo.getDeviceEsn());
                } else if (4 == column) {
                    holder.textView.setText(staPo.getAddress485());
                } else if (5 == column) {
                    holder.textView.setText(staPo.getBaudRate());
                    // The dropdown marker is drawn at 5 dp square on the right, and only for
                    // configurable rows.
                    if (!isNonConfigurable(staPo)) {
                        Drawable drawable =
                            ContextCompat.getDrawable(activity, R.drawable.spinner_bg);
                        drawable.setBounds(0, 0, DensityUtil.dpToPx(activity, 5.0F),
                            DensityUtil.dpToPx(activity, 5.0F));
                        holder.textView.setCompoundDrawables(null, null, drawable, null);
                    }
                } else if (6 == column) {
                    holder.textView.setText(staPo.getVersion());
                }
                if (isNonConfigurable(staPo)) {
                    holder.checkImage.setVisibility(View.GONE);
                } else {
                    holder.checkImage.setVisibility(View.VISIBLE);
                }
            }
            // A listener is set on every cell's check image. The handler ignores every column
            // except -1, and it does nothing once onDestroy has nulled the handler.
            holder.checkImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    if (null != handler) {
                        Message message = handler.obtainMessage();
                        message.what = 2;
                        message.arg1 = row;
                        message.arg2 = column;
                        handler.sendMessage(message);
                    }
                }

            });

            // Only data rows in the rate column get the tap listener that opens the rate dialog.
            if (row > -1 && 5 == column) {
                holder.textView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isNonConfigurable(devices.get(row))) {
                            return;
                        }
                        // A cell that shows an error or illegal-value text instead of one of the
                        // four rates does not open the dialog.
                        boolean valid =
                            "9600".equals(holder.textView.getText())
                        || "19200".equals(holder.textView.getText())
                        || getString(R.string.invalid_value).equals(holder.textView.getText())
                        || "115200".equals(holder.textView.getText());
                        if (!valid) {
                            return;
                        }
                        // Preselects the current rate in the dialog and falls back to position 0
                        // when the text matches none.
                        int index = 0;
                        String value = devices.get(row).getBaudRate();
                        if (null != value && "9600".equalsIgnoreCase(value)) {
                            index = 0;
                        } else if (null != value
                        && "19200".equalsIgnoreCase(value)) {
                            index = 1;
                        } else if (null != value
                        && getString(R.string.invalid_value).equalsIgnoreCase(value)) {
                            index = 2;
                        } else if (null != value
                        && "115200".equalsIgnoreCase(value)) {
                            index = 3;
                        }
                        new SelectSpinnerDialog(STAConfigureActivity.this, baudRates, index,
                            dialogCancelable) {

                            @Override
                            public void onItemSelected(final int webIndex) {
                                // Position 2 is the invalid_value entry; it is refused with a
                                // toast and nothing is written.
                                if (2 == webIndex) {
                                    ToastUtil.showToast(STAConfigureActivity.this.getString(R.string.unsetting));
                                    return;
                                }
                                super.onItemSelected(webIndex);
                                new Thread() {
                                    @Override
                                    public void run() {
                                        // Toasts and the progress call on this thread need a
                                        // Looper, so one is prepared first.
                                        Looper.prepare();
                                        ProgressUtil.showProgress(resources.getString(R.string
                                            .set_config_msg), false);
                                        final String psn = devices.get(row).getAddressMac();
                                        // Writes the MAC followed by the position plus one:
                                        // choosing 115200, position 3, writes MAC + "4".
                                        if (plcService
                                            .writeValue(STAConfigureActivity.this, 43109, 4,
                                                psn + (webIndex + 1), 1, false, 6).isSuccess()) {
                                            ToastUtil.showToast(STAConfigureActivity.this.getString(R.string.set_success));
                                            paramValues.put("bpsDatas", webIndex + "");
                                            LogUtils.logInfo("PLC########baudRateDatas[index]"
                                                + baudRates[webIndex] + "index" + webIndex);
                                            if (null != selectedDevices) {
                                                selectedDevices.clear();
                                            } else {
                                                selectedDevices = new ArrayList<>();
                                            }
                                            // Every row with the same ESN and MAC as the edited
                                            // row takes the new rate text.
                                            for (int i = 0; i < devices.size(); i++) {
                                                StationPo staPo = devices.get(i);
                                                boolean is485 =
                                                    staPo.getDeviceEsn().equals(devices.get(row).getDeviceEsn())
                                                && staPo.getAddressMac().equals(devices.get(row).getAddressMac());
                                                if (is485) {
                                                    devices.get(i).setBaudRate(baudRates[webIndex]);
                                                }
                                            }
                                            // Message 1 then re-sorts these rows into devices and
                                            // redraws the table, renumbering the ids by address.
                                            selectedDevices.addAll(devices);
                                            if (null != handler) {
                                                handler.sendEmptyMessage(1);
                                            }
                                        } else {
                                            ToastUtil
                                                .showToast(STAConfigureActivity.this.getString(R.string.set_error_msg));
                                        }
                                        ProgressUtil.hideProgress();
                                        Looper.myLooper().quitSafely();
                                        Looper.loop();
                                    }
                                }.start();
                            }
                        }.show();
                    }
                });
            }
            return view;
        }

        /**
         * Status 1 or being the source row shows the selected icon, 0 unselected, 3 pass and 4
         * fail. During batch mode or after it finishes, the source row's icon replaces all of
         * these.
         */
        private void bindCheckState(int row, ViewHolder holder, StationPo staPo) {
            if (staPo.getStatus() == 1 || selectedPosition == row) {
                holder.checkImage.setBackgroundResource(R.drawable.icon_select);
            } else if (staPo.getStatus() == 0) {
                holder.checkImage.setBackgroundResource(R.drawable.icon_unselected);
            } else if (staPo.getStatus() == 3) {
                holder.checkImage.setBackgroundResource(R.drawable.check_pass);
            } else if (staPo.getStatus() == 4) {
                holder.checkImage.setBackgroundResource(R.drawable.check_fail);
            }
            if ((batchMode || finished) && (selectedPosition == row)) {
                holder.checkImage.setBackgroundResource(R.drawable.share_ic);
            }
        }

        /**
         * The header check is visible only in batch mode, where it reflects allChecked.
         */
        private void bindHeaderCheck(ViewHolder holder) {
            if (batchMode) {
                holder.checkImage.setVisibility(View.VISIBLE);
                if (allChecked) {
                    holder.checkImage.setBackgroundResource(R.drawable.icon_select);
                } else {
                    holder.checkImage.setBackgroundResource(R.drawable.icon_unselected);
                }
            } else {
                holder.checkImage.setVisibility(View.GONE);
            }
        }

        @Override
        public int getChildTypeCount() {
            return 2;
        }

        @Override
        public int getChildType(int row, int column) {
            if (row < 0) {
                return 0;
            } else {
                return 1;
            }

        }

        /**
         * Each data row is a group; the header row is not counted.
         */
        @Override
        public int getGroupCount() {
            return getRowCount();
        }

        /**
         * Every row holds the same columns.
         */
        @Override
        public int getChildrenCount(int row) {
            return getColumnCount();
        }

        /**
         * All rows share one group type; the cells are told apart by getChildType.
         */
        @Override
        public int getGroupTypeCount() {
            return 1;
        }

        @Override
        public int getGroupType(int row) {
            return 0;
        }

    }

    /**
     * Caches the text, check image and check container of one cell. getView uses all three, so
     * both cell layouts are expected to provide these ids.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView checkImage;
        LinearLayout container;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(android.R.id.text1);
            checkImage = (ImageView) view.findViewById(R.id.image_check);
            container = (LinearLayout) view.findViewById(R.id.linear_ly);
        }
    }
}
