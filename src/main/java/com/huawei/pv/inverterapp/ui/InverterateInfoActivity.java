/*
 * Shows a read-only list of device attributes, filling it with values read from the inverter's
 * registers. onCreate and onRefresh call loadData, which builds attributeList on a background
 * thread from the product attribute definitions plus a version entry. It then posts a full rebuild
 * to the handler and reads each register in turn, posting an update after each read. The handler
 * runs on the main thread: it copies attributeList into displayList, adds a help item and drives
 * the SettingAdapter. Both lists hold the same map objects, so values written by the reader thread
 * appear after the next notifyDataSetChanged.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.SettingAdapter;
import com.huawei.pv.inverterapp.ui.handhelp.HelpInformationActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.InverterateMainActivity;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.AlarmNavigator;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@SuppressLint("HandlerLeak")
public class InverterateInfoActivity extends BaseActivity implements MyListView.OnRefreshListener {

    /**
     * Pull-to-refresh list; this activity is its refresh listener, and it is set to null in
     * onDestroy.
     */
    private MyListView listView = null;

    private ImageView backButton = null;

    private TextView titleView = null;

    /**
     * What the adapter shows: the maps from attributeList followed by one help item, rebuilt by
     * buildDisplayList.
     */
    private ArrayList<HashMap<String, String>> displayList = new ArrayList<HashMap<String, String>>();

    /**
     * One map per attribute, keyed by attr_id, register, addr_length, attr_val_type, mod_length
     * and so on; the version entry is always last.
     */
    private ArrayList<HashMap<String, String>> attributeList = new ArrayList<HashMap<String, String>>();

    private SettingAdapter listAdapter;

    private AttrRangeService deviceInfoService;

    /**
     * Version entry, built once on the first load and appended again after each clear; it has no
     * attr_id or real register.
     */
    private HashMap<String, String> versionInfo;

    /**
     * Decoded model name, set when attribute 2001 is decoded; parseVersionNumber compares it to
     * pick the version string.
     */
    private String model;

    /**
     * Serial read for attribute 2003, kept so that fillSerial can fall back to part of it when the
     * 2004 register comes back empty.
     */
    private String serialNumber = "";

    /**
     * True while a data-loading operation is in progress; prevents duplicate reads.
     */
    private volatile boolean loading = false;

    /**
     * Main-thread handler. A what of 0 rebuilds displayList and sets a new adapter, 1 refreshes
     * the current adapter and the refresh header, and 5 applies one RegisterData from obj to the
     * displayList entry at position arg1.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                buildDisplayList();
                listAdapter = new SettingAdapter(InverterateInfoActivity.this, InverterateInfoActivity.this, displayList,
                    handler);
                listView.setAdapter(listAdapter);
            } else if (1 == msg.what) {
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
                refreshView();
            } else if (5 == msg.what) {
                RegisterData result = (RegisterData) msg.obj;
                if (result.isSuccess()) {
                    int pos = msg.arg1;
                    // arg1 indexes displayList, not attributeList; the entry is the same map, so
                    // the new value is kept when the list is rebuilt.
                    HashMap<String, String> attr = displayList.get(pos);
                    attr.put("attr_value", result.getData());
                    attr.put("get_value_flag", "true");
                    // Attribute 2001 holds an enum code; it is mapped to its name the same way
                    // parseModelEnum does, and the result also updates model.
                    if (2001 == Integer.parseInt(attr.get("attr_id"))) {
                        String[] attrEnum = attr.get("attr_enum_name").split("\\|");
                        boolean isFind = false;
                        for (int i = 0; i < attrEnum.length; i++) {
                            String[] attrs = attrEnum[i].split(":");
                            if (attrs.length >= 2 && attrs[0].equals(result.getData())) {
                                attr.put("attr_value", attrs[1]);
                                model = attrs[1];
                                isFind = true;
                            }
                        }
                        if (!isFind) {
                            attr.put("attr_value", "N/A");
                        }
                    }
                    // Rebuilding is needed so displayList gets the updated maps again; this path
                    // expects listAdapter to be set by an earlier what-0 message.
                    buildDisplayList();
                    listAdapter.notifyDataSetChanged();
                    ToastUtil.showToast(getResources().getString(R.string.get_success));
                } else {
                    ToastUtil.showToast(result.getErrMsg());
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Created lazily by readVersion and used only for the two registers read there.
     */
    private RegisterReader2 registerReader = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        LinearLayout view = (LinearLayout) this.findViewById(R.id.main_layout);
        // themeHelper comes from BaseActivity and styles the root layout.
        themeHelper.adjustView(view);
        ProgressUtil.hideProgress();
        // The progress dialog stays up until the loader thread finishes and calls hideProgress.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        listView = (MyListView) findViewById(R.id.setting_list);
        backButton = (ImageView) this.findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView) this.findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.about_device));
        listView.setDivider(null);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Positions are compared one-based and the row is taken from index position - 1 in
                // displayList.
                if (displayList != null && displayList.size() >= position) {
                    if (displayList.get(position - 1) != null
                        && "9999".equals(displayList.get(position - 1).get("attr_id"))) {
                        Intent intent = new Intent(InverterateInfoActivity.this, HelpInformationActivity.class);
                        intent.putExtra("type", "isinterver");
                        startActivity(intent);
                    }
                }
                if (displayList != null && displayList.size() >= position) {
                    if (displayList.get(position - 1) != null
                        && "9998".equals(displayList.get(position - 1).get("attr_id"))) {
                        Intent intent = new Intent(InverterateInfoActivity.this, AdviceToSubmitActivity.class);
                        startActivity(intent);
                    }
                }

            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only pull-to-refresh is used; load-more is off, so onLoadMore stays empty.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);

        LogUtils.logInfo(versionInfo + "");
        LogUtils.logInfo(model + "");
        // The service must exist before loadData; the loader thread reads it once and stops early
        // if it has been released and set to null.
        deviceInfoService = new AttrRangeService(this, this);

        loadData();
    }

    /**
     * Load device info from the inverter on a background thread and populate {@link #attributeList}.
     */
    private void loadData() {
        // Set before the thread starts so that an onRefresh arriving meanwhile does not start a
        // second loader.
        loading = true;
        new Thread() {

            @Override
            public void run() {
                // Blocks this worker thread for up to 10 s for each of the other device readers
                // before any register is read.
                waitForOtherActivities();

                InverterConfig.setLoading(true, 128);
                MyApplication.setCanSend(true);
                AttrRangeService service = deviceInfoService;
                if (service == null) {
                    loading = false;
                    ProgressUtil.hideProgress();
                    return;
                }
                // Clearing here, on the loader thread, also drops the maps that displayList still
                // holds until the next rebuild.
                attributeList.clear();
                List<AttrDefine> attrList = service.getProductInfoList();

                for (int i = 0; i < attrList.size(); i++) {
                    AttrDefine attrDefine = attrList.get(i);
                    HashMap<String, String> attrMap = new HashMap<String, String>();
                    attrMap.put("attr_id", "" + attrDefine.getAttrId());
                    attrMap.put("attr_name", attrDefine.getAttrName());
                    attrMap.put("attr_value", attrDefine.getAttrValue());
                    attrMap.put("attr_value", attrDefine.getAttrValue());
                    attrMap.put("attr_datatype", attrDefine.getDataType().toString());
                    attrMap.put("attr_enum_name", attrDefine.getEnumName());
                    attrMap.put("attr_unit", attrDefine.getAttrUnit());
                    attrMap.put("register", "" + attrDefine.getRegisterAddress());
                    attrMap.put("addr_length", "" + attrDefine.getAddressLength());
                    attrMap.put("mod_length", attrDefine.getModLength() + "");
                    attrMap.put("attr_val_type", attrDefine.getValType() + "");
                    // Attribute 2423 is kept only when BMS is supported and cached capability bit
                    // 25 is on; otherwise it never enters the list and is never read.
                    if (attrDefine.getAttrId() == 2423
                        && (!MyApplication.isBmsSupported()
                            || !DeviceCapabilityService.isCachedBitOn(InverterateInfoActivity.this, 25))) {
                        continue;
                    }
                    if (shouldShow(attrDefine)) {
                        attributeList.add(attrMap);
                    }
                }

                // On the first load the version entry is made from the app's version name, with a
                // fixed prefix removed when the global parameter loads. Later loads reuse the
                // cached map, so its value is not built again.
                if (isVersionMissing()) {
                    versionInfo = new HashMap<String, String>();
                    String newDefaultVer = AlarmNavigator.getVersionName();
                    if (MyApplication.loadGlobalParameter()) {
                        newDefaultVer = newDefaultVer.replace("SUN2000", "");
                    }
                    versionInfo.put("attr_name", getResources().getString(R.string.version_name));
                    versionInfo.put("attr_value", InverterConfig.trimToEmpty(newDefaultVer));
                    versionInfo.put("attr_datatype", "textType");
                    versionInfo.put("get_value_flag", "true");
                    versionInfo.put("register", "0");
                    versionInfo.put("addr_length", "0");
                    versionInfo.put("attr_val_type", "0");
                    versionInfo.put("mod_length", "0");

                    attributeList.add(versionInfo);
                } else if (!attributeList.contains(versionInfo)) {
                    attributeList.add(versionInfo);
                }

                // The list first appears with the defaults from the definitions; readAttributes
                // then replaces each value and posts an update after every read.
                sendRefreshMessage();
                readAttributes();
                loading = false;
                ProgressUtil.hideProgress();
            }
        }.start();
    }

    /**
     * Hides attribute 2001 only when the global parameter loads; in that case model is not set by
     * this load.
     */
    private boolean shouldShow(AttrDefine attrDefine) {
        return !"2001".equals(attrDefine.getAttrId() + "") || !MyApplication.loadGlobalParameter();
    }

    private boolean isVersionMissing() {
        return versionInfo == null;
    }

    /**
     * Read each attribute in {@link #attributeList} from the inverter and update its display value.
     */
    private void readAttributes() {
        // Stops one before the end because the last entry is the version entry, which has no
        // attr_id, so parsing its id would throw.
        for (int ii = 0; ii < attributeList.size() - 1; ii++) {
            HashMap<String, String> attr = attributeList.get(ii);
            int register = Integer.parseInt(attr.get("register"));
            int addrLength = Integer.parseInt(attr.get("addr_length"));
            int valType = Integer.parseInt(attr.get("attr_val_type"));
            int modLength = Integer.parseInt(attr.get("mod_length"));
            int attrId = Integer.parseInt(attr.get("attr_id"));

            // For attribute 2028 the read depends on the equipment version. v1 computes the string
            // from two registers through readVersion. A version that is not v2 or v3 reads
            // register 42072 as type 5. v3 keeps the defined register with type 12, and v2 uses
            // the definition unchanged.
            if (2028 == attrId && "v1".equals(MyApplication.getEquipVersion())) {
                attr.put("attr_value", readVersion());
                sendUpdateMessage();
                continue;
            } else {
                if (!"v2".equals(MyApplication.getEquipVersion()) && 2028 == attrId
                    && !"v3".equals(MyApplication.getEquipVersion())) {
                    valType = 5;
                    register = 42072;
                    addrLength = 1;
                    modLength = 1;
                }

                if (2028 == attrId && "v3".equals(MyApplication.getEquipVersion())) {
                    valType = 12;
                }
            }

            // FrameHead is global state; the current head is saved so it can be put back once the
            // one read that needs another head is done.
            byte head = FrameHead.getHead();

            // the BMS version register is read with a different frame head
            if (2423 == attrId && register == 33126) {
                FrameHead.setHead((byte) -7);
            }

            RegisterData result = MyApplication.getInstance().getConnectionManager()
                .readRegisterByAddress(this, register, addrLength, valType, modLength);

            if (2423 == attrId && register == 33126) {
                FrameHead.setHead(head);
            }

            // Success decodes the value by attribute id; failure still posts an update so the row
            // shows the error or fallback.
            if (result.isSuccess()) {
                fillByAttrId(attr, attrId, result);
            } else {
                fillValue(attr, attrId, result);
            }

            sendUpdateMessage();
        }
    }

    /**
     * Failed read: serial 2004 may still fall back to the stored serial, BMS 2423 shows NA and
     * counts as read, and any other attribute shows the error message with the flag set to false.
     */
    private void fillValue(HashMap<String, String> attr, int attrId, RegisterData result) {
        if (2004 == attrId) {
            fillSerial(attr, result);
        } else if (2423 == attrId) {
            attr.put("attr_value", "NA");
            attr.put("get_value_flag", "true");
        } else {
            attr.put("attr_value", result.getErrMsg());
            attr.put("get_value_flag", "false");
        }
    }

    /**
     * Sets the read flag first, then decodes by id; ids with no case show the raw register data.
     */
    private void fillByAttrId(HashMap<String, String> attr, int attrId, RegisterData result) {
        attr.put("get_value_flag", "true");
        switch (attrId) {
            case 2001:
                parseModelEnum(attr, result);
                break;
            case 2003:
                readSerial(attr, result);
                break;
            case 2004:
                fillSerial(attr, result);
                break;
            case 2028:
                parseVersionField(attr, result);
                break;
            default:
                attr.put("attr_value", result.getData());
        }
    }

    /**
     * Not v2: the data is a numeric code handled by parseVersionNumber. v2: the text before the
     * first 'C' is kept, so a reply such as V100R001C00 shows V100R001.
     */
    private void parseVersionField(HashMap<String, String> attr, RegisterData result) {
        if (!"v2".equals(MyApplication.getEquipVersion())) {
            parseVersionNumber(attr, result);
        } else {
            String[] verSplit = result.getData().split("C");
            if (verSplit.length > 0) {
                attr.put("attr_value", verSplit[0]);
            }
        }
    }

    /**
     * Stores the trimmed serial for later fillSerial calls, then shows NA for null, empty or a
     * pair of single quotes.
     */
    private void readSerial(HashMap<String, String> attr, RegisterData result) {
        serialNumber = result.getData();
        if (serialNumber != null) {
            serialNumber = serialNumber.trim();
        }
        if (serialNumber == null || "".equals(serialNumber) || "''".equals(serialNumber)) {
            attr.put("attr_value", "NA");
        } else {
            attr.put("attr_value", serialNumber);
        }
    }

    /**
     * Falls back to characters 2..10 of the serial number when the register value is empty.
     */
    private void fillSerial(HashMap<String, String> attr, RegisterData result) {
        String serial = result.getData();
        if (serial != null) {
            serial = serial.trim();
        }
        if (serial == null || "".equals(serial) || "''".equals(serial)) {
            if (serialNumber != null && serialNumber.length() >= 12) {
                serial = serialNumber.substring(2, 10);
            } else {
                serial = "NA";
            }
        }
        attr.put("attr_value", serial);
    }

    /**
     * Numeric code: codes 0, 20, 40 and 8 to 12 give V100R002 when model equals 23KTL ignoring
     * case, and V100R001 otherwise. Any other code gives V100R001. Data that is not a number is
     * shown as it came.
     */
    private void parseVersionNumber(HashMap<String, String> attr, RegisterData result) {
        try {
            int status = Integer.parseInt(result.getData());
            switch (status) {
                case 0:
                case 20:
                case 40:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    boolean isSUN2000KTLL = false;
                    if (model != null && model.equalsIgnoreCase("23KTL")) {
                        isSUN2000KTLL = true;
                    }
                    if (isSUN2000KTLL) {
                        attr.put("attr_value", "V100R002");
                    } else {
                        attr.put("attr_value", "V100R001");
                    }
                    break;
                default:
                    attr.put("attr_value", "V100R001");
            }
        } catch (Exception e) {
            attr.put("attr_value", result.getData());
        }
    }

    /**
     * attr_enum_name is code:name pairs joined by '|'. With 1:A|2:B and data 2 the value becomes B
     * and model is set to B. The loop does not break, so the last match wins; no match shows N/A.
     */
    private void parseModelEnum(HashMap<String, String> attr, RegisterData result) {
        String[] attrEnum = attr.get("attr_enum_name").split("\\|");
        boolean isFind = false;
        for (int i = 0; i < attrEnum.length; i++) {
            String[] attrs = attrEnum[i].split(":");
            if (attrs.length >= 2 && attrs[0].equals(result.getData())) {
                LogUtils.logInfo("InverterateInfoActivity KTL:" + attrs[1]);
                attr.put("attr_value", attrs[1]);
                model = attrs[1];
                isFind = true;
            }
        }
        if (!isFind) {
            attr.put("attr_value", "N/A");
        }
    }

    /**
     * Send a full-refresh message to {@link #handler}.
     */
    private void sendRefreshMessage() {
        // The null check stops posts after onDestroy has cleared the handler while the loader
        // thread is still running.
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 0;
            handler.sendMessage(msg);
        }
    }

    /**
     * Send an incremental-update message to {@link #handler}.
     */
    private void sendUpdateMessage() {
        if (handler != null) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            handler.sendMessage(msg);
        }
    }

    /**
     * Wait up to 10 s for each of the other activities that read from the device to finish,
     * clearing their busy flags on timeout.
     */
    private void waitForOtherActivities() {
        // waitForReadEnd is inherited. Each of the four loops below then polls one other
        // activity's busy flag every 500 ms for at most 20 rounds, calling setLoading(false, ...)
        // each round. On the 20th round it clears that activity's flag itself so later reads are
        // not blocked.
        waitForReadEnd();

        int i = 0;
        while (true) {
            if (!FunctionListActivity.isAlarmVisible()) {
                break;
            }
            if (i >= 20) {
                break;
            }
            InverterConfig.setLoading(false, 129);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait FunctionListActivity run end" + e.getMessage());
            }

            if (i >= 20) {
                LogUtils.logInfo("wait FunctionListActivity run end over 10s");
                FunctionListActivity.setAlarmVisible(false);
            }
        }

        i = 0;
        while (true) {
            if (!LogManagementActivity.isLogTaskRunning()) {
                break;
            }
            if (i >= 20) {
                break;
            }
            InverterConfig.setLoading(false, 130);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            if (i >= 20) {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
        }

        i = 0;
        while (true) {
            if (!EnergyChartActivity.isLoadingData()) {
                break;
            }
            if (i >= 20) {
                break;
            }
            InverterConfig.setLoading(false, 131);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
            }
            if (i >= 20) {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                EnergyChartActivity.setLoadingData(false);
            }
        }

        i = 0;
        while (true) {
            if (!InverterateMainActivity.onShow2()) {
                break;
            }
            if (i >= 20) {
                break;
            }
            InverterConfig.setLoading(false, 132);
            i++;
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
            }
            if (i >= 20) {
                LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                InverterateMainActivity.setRefreshing(false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing queued messages and clearing the handler stops late loader posts from touching
        // views that are now null.
        if (handler != null) {
            handler.removeMessages(0);
            handler.removeMessages(1);
            handler = null;
        }
        listView = null;
        backButton = null;
        titleView = null;
        displayList = null;
        if (attributeList != null) {
            attributeList.clear();
        }
        // Releasing and clearing the service makes a loader started after this point stop at its
        // null check.
        if (deviceInfoService != null) {
            deviceInfoService.release();
            deviceInfoService = null;
        }
    }

    /**
     * Refresh the list view after a successful data load.
     */
    @SuppressLint("SimpleDateFormat")
    private void refreshView() {
        // An update may arrive before the first adapter is set or after onDestroy; both cases do
        // nothing.
        if (listView == null || listAdapter == null) {
            return;
        }
        listView.stopRefresh();
        listView.stopLoadMore();
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // The label shows the time of the previous refresh while the current time is stored; with
        // a stored 10:00 and a refresh at 10:05, it shows 10:00 and stores 10:05. The first
        // refresh ever shows the current time.
        String refTime = sp.getString("reftime", null);
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String nowTime = df.format(new Date());
        editor.putString("reftime", nowTime);
        editor.commit();
        if (refTime != null) {
            listView.setRefreshTime(refTime);
        } else {
            listView.setRefreshTime(nowTime);
        }
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRefresh() {
        // Ignored while a load is running; loadData clears the list again itself, so this clear
        // only empties it earlier.
        if (!loading && attributeList != null && !attributeList.isEmpty()) {
            attributeList.clear();
        }
        if (!loading) {
            loadData();
        }
    }

    @Override
    public void onLoadMore() {

    }

    /**
     * Build the display list from {@link #attributeList} and append the help navigation item.
     */
    private void buildDisplayList() {
        // Runs on the main thread; it copies references, so later value writes to the maps show
        // without a rebuild.
        displayList.clear();

        for (int ii = 0; ii < attributeList.size(); ii++) {
            displayList.add(attributeList.get(ii));
        }
        HashMap<String, String> helpItem = new HashMap<String, String>();
        helpItem.put("attr_id", "9999");
        helpItem.put("attr_name", getString(R.string.about_info_help));
        helpItem.put("attr_value", getString(R.string.about_info_help));
        helpItem.put("attr_datatype", ItemTypes.ItemType.nextPage.toString());
        new HashMap<String, String>();
        displayList.add(helpItem);

    }

    /**
     * Reads registers 32001 and 42072, one register each, with the loading flag on for 998 only
     * around the two reads. Any failed read or text that is not a number gives V100R001.
     */
    private String readVersion() {
        InverterConfig.setLoading(true, 998);
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        RegisterData capacityData = registerReader.readRegisterByAddress(this, 32001, 1, 1, 1);

        RegisterData electricCodeData = registerReader.readRegisterByAddress(this, 42072, 1, 1, 1);
        InverterConfig.setLoading(false, 998);
        if (capacityData == null || electricCodeData == null || !capacityData.isSuccess()
            || !electricCodeData.isSuccess()) {
            LogUtils.logInfo("get capacityData and electricCodeData is Wrong");
            return "V100R001";
        }

        try {
            LogUtils.logInfo(
                "dian wang biao zhun ma:" + electricCodeData.getData() + ";e ding rong liang:" + capacityData.getData());
            return mapVersion(Integer.parseInt(electricCodeData.getData()), Integer.parseInt(capacityData.getData()));
        } catch (Exception e) {
            LogUtils.logInfo("paser int is wrong >>>>>");
            return "V100R001";
        }
    }

    /**
     * Codes 0, 20, 40 and 8 to 12 give V100R001 only for capacity 17 and V100R002 for any other
     * capacity; for example, code 20 with capacity 30 gives V100R002. All other codes give
     * V100R001.
     */
    private String mapVersion(int paraElecticCode, int paraCapacity) {
        switch (paraElecticCode) {
            case 0:
            case 20:
            case 40:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                if (paraCapacity == 17) {
                    return "V100R001";
                } else {
                    return "V100R002";
                }
            default:
                return "V100R001";
        }
    }
}
