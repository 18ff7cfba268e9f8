/*
 * Run-information screen for one meter that reads live values from the meter and lists them with
 * their names in the user's language. Each fetchData first refreshes port, logic address and
 * status with up to two attempts. It then builds register groups from the local database, where
 * rows with contiguous register addresses are joined into one block. Each group is read in a
 * single request, and the values are collected in statusMap keyed by register name. The points are
 * sorted by sequence, and message 1 rebuilds the list rows from points and statusMap, filtered by
 * register address and device type, before scheduling the next refresh.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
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
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.RunInfoAdapter2;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Description: 电表监视界面 <br/>
 */
public class AmmeterStatusMonitorActivity extends BaseAutoRefreshenActivity {
    private ListView listView;
    private RunInfoAdapter2 adapter;
    // 动态数据的集合
    private List<DataItem> items;
    private ImageView backButton;
    private ImageView refreshButton;
    private TextView titleView;
    /**
     * Register name to displayed value, or to the error text when a group read fails; it is
     * cleared at the start of each fetch.
     */
    private Map<String, String> statusMap;
    private DeviceInfo deviceInfo;
    /**
     * Upper-cased locale language code, set in initData before the first load because the database
     * query column depends on it.
     */
    private String language;

    /**
     * Message 1 is sent at the end of fetchData. The first row is always the online state, taken
     * from deviceInfo's status code, where "45056" shows the device_off_status text and any other
     * code shows plc_onLine.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 1) {
                    if (items != null) {
                        items.clear();
                    } else {
                        items = new ArrayList<>();
                    }

                    // 在线状态
                    items.add(
                            new DataItem(getString(R.string.online_state),
                                    deviceInfo.getStatusCode().equals("45056") ?
                                            getString(R.string.device_off_status) :
                                            getString(R.string.plc_onLine),
                                    ""));
                    // 查询点集合
                    for (RegisterReadData point : points) {
                        // Registers 0x3319 to 0x3321 are listed only for "DLTEQUIP" devices. All
                        // other registers go through the shouldShowRegister filter.
                        if (isSpecialRegister(point.getAttribute())) {
                            if ("DLTEQUIP".equals(MyApplication.getDeviceTypeName())) {
                                items.add(new DataItem(point.getDescription(), statusMap.get(point.getRegisterName()),
                                        point.getUnit()));
                            }
                        } else {
                            if (shouldShowRegister(point.getAttribute())) {
                                items.add(new DataItem(point.getDescription(), statusMap.get(point.getRegisterName()),
                                        point.getUnit()));
                            }
                        }
                    }
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter = new RunInfoAdapter2(AmmeterStatusMonitorActivity.this, items, deviceInfo);
                        listView.setAdapter(adapter);
                    }
                    scheduleRefresh();
                }

            } catch (Exception err) {
                LogUtils.logInfo("handler Exception ammerter:" + err.getMessage());
            }
        }
    };

    /**
     * Rebuilt by queryPointsFromDb on every fetch: each entry is one run of contiguous registers.
     */
    List<ParamGroup> groups = null;
    /**
     * All points from groups in sequence order, rebuilt by sortPoints; the handler iterates it to
     * build the rows.
     */
    List<RegisterReadData> points = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ammeter_status_monitor);
        onFilter();
        initData();
    }

    /**
     * 初始化控件
     */
    private void onFilter() {
        LinearLayout main = (LinearLayout) findViewById(R.id.ammeter_main_layout);
        themeHelper.adjustView(main);
        titleView = findViewById(R.id.title_view);
        backButton = findViewById(R.id.back_bt);
        titleView.setText(getString(R.string.run_info));

        // The header's skip_layout image is reused as a manual refresh button that starts a load
        // directly.
        refreshButton = findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        refreshButton.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                loadData();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                finish();
            }
        });
        listView = (ListView) findViewById(R.id.mlistview);
    }

    /**
     * 数据初始化
     */
    private void initData() {
        // 从上一个页面取出DeviceInfo
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                deviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
        }
        // 获取当前语言
        language = getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US);

        // 初始化动态数据列表
        items = new ArrayList<>();

        // 初始化adapter并绑定
        adapter = new RunInfoAdapter2(this, items, deviceInfo);
        listView.setAdapter(adapter);

        statusMap = new HashMap<>();

        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        // 电表的基本信息
        List<RegisterReadData> registerList = new ArrayList<>();
        registerList.add(new RegisterReadData("portNum", 1, 1, 1, ""));
        registerList.add(new RegisterReadData("logicAddress", 1, 1, 1, ""));

        registerList.add(new RegisterReadData("deviceNickName", 10, 12, 1, ""));

        registerList.add(new RegisterReadData("deviceStatus", 1, 1, 1, ""));

        RegisterReader reader = new RegisterReader();
        // Tries the basic-info read twice with 200 ms between attempts. Only after the last
        // failure are placeholders written: "?" port, the error text as logic address and status
        // "45056", which the handler shows as the off status.
        final int reCount = 2;
        for (int i = 0; i < reCount; i++) {
            RegisterData registerData = reader.readRegisters(this, 65522, 13,
                    registerList);
            if (registerData.isSuccess()) {
                deviceInfo.setPort(registerData.getCompoundReadsData().get("portNum"));
                deviceInfo.setLogicAddress(registerData.getCompoundReadsData().get("logicAddress"));
                deviceInfo.setStatusCode(registerData.getCompoundReadsData().get("deviceStatus"));
                break;
            } else {
                if (i + 1 < reCount) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("get public address sleep InterruptedException:" + e.getMessage());
                    }
                    LogUtils.logInfo("get public address reCount:" + (i + 1));
                } else {
                    deviceInfo.setPort("?");
                    deviceInfo.setLogicAddress(registerData.getErrMsg());
                    deviceInfo.setStatusCode("45056");
                }
            }

        }

        // Emptied before the group reads so values from the previous round cannot remain when a
        // register is no longer queried.
        if (statusMap != null) {
            statusMap.clear();
        } else {
            statusMap = new HashMap<>();
        }
        // 构建查询点
        buildGroups();

        // 加载数据
        if (handler != null) {
            handler.sendEmptyMessage(1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
        titleView = null;
        backButton = null;
        refreshButton = null;

        items = null;

        if (statusMap != null) {
            statusMap.clear();
        }
    }

    /**
     * 构建查询点
     */
    private void buildGroups() {
        // 从数据库查询点
        queryPointsFromDb();

        // With no groups there is nothing to read, and points keeps the result of the previous
        // round.
        if (groups.size() == 0) {
            return;
        }

        // 循环读取
        readGroupValues();
        // 排序
        sortPoints();
    }

    /**
     * 循环查询
     */
    private void readGroupValues() {
        RegisterReader reader = new RegisterReader();
        RegisterData registerData;
        for (ParamGroup pg : groups) {
            // An empty group ends the loop, so groups after it are not read in this round.
            if (pg.getPoints().size() == 0) {
                break;
            }

            // 一组起始地址读取
            registerData = reader.readRegistersSkipSuffix(this, pg.getPoints().get(0).getRegisterAddress(),
                    pg.getStartAddress(), pg.getPoints(), true);

            if (registerData.isSuccess()) {
                // 读取成功
                statusMap.putAll(registerData.getCompoundReadsData());
            } else {
                // A failed group read stores the error text under every register name in that
                // group, so those rows show the error instead of staying empty.
                for (RegisterReadData point : pg.getPoints()) {
                    statusMap.put(point.getRegisterName(), registerData.getErrMsg());
                }
            }
        }
    }

    /**
     * 从数据库查询需要查询的点
     */
    private void queryPointsFromDb() {
        // The name column is chosen by onShow2 for the current language. Rows are ordered by
        // registerV3 so that contiguous registers arrive next to each other for grouping.
        String sql =
                "select a.attrNo, a.nameEn, a.ValType, a.valUnitEn, a.registerV3, a.v3_valModbusModulus, a.addrLengthV3"
                        + ", b.sortId, " + onShow2() + " from tbl_AttrDefine a, tbl_ConfingPara b"
                        + " Where a.deviceType='meter' and (a.attrNo=b.attrNo) and a.attrNo in(select attrNo "
                        + "from tbl_RealTimePara)  order by a.registerV3";
        SQLiteDatabase db = new DatabaseHelper(this).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();

        groups = new ArrayList<>();
        // This local list is reused and cleared between groups, so ParamGroup copies it when it is
        // created.
        List<RegisterReadData> points = new ArrayList<>();
        int expectPos = 0;
        int groupLength = 0;
        int id = 0;
        while (!c.isAfterLast()) {
            int i = 0;
            int attrNo = c.getInt(i++);
            String nameEn = c.getString(i++);
            int valType = c.getInt(i++);
            String valUnitEn = c.getString(i++);
            int registerV3 = c.getInt(i++);
            int valModbusModulus = c.getInt(i++);
            int addrLengthV3 = c.getInt(i++);
            int sort = c.getInt(i++);
            String name = c.getString(i++);

            RegisterReadData point = new RegisterReadData(registerV3, "" + attrNo, addrLengthV3,
                    valType, valModbusModulus, valUnitEn, name, attrNo, sort);
            c.moveToNext();
            // 根据点位置进行分组
            if (expectPos == 0) {
                // 第一条
                groupLength += addrLengthV3;
                expectPos = registerV3 + addrLengthV3;
                points.add(point);

                // A single-row result has to be closed here, because the branch below never runs
                // for it.
                if (c.isAfterLast()) {
                    groups.add(id, new ParamGroup(groupLength, points));
                    id++;
                }
            } else {
                if (registerV3 == expectPos) {
                    groupLength += addrLengthV3;
                    expectPos = registerV3 + addrLengthV3;
                    points.add(point);
                } else {
                    groups.add(id, new ParamGroup(groupLength, points));
                    id++;
                    points.clear();

                    groupLength = addrLengthV3;
                    expectPos = registerV3 + addrLengthV3;

                    points.add(point);
                }

                if (c.isAfterLast()) {
                    groups.add(id, new ParamGroup(groupLength, points));
                    id++;
                }
            }
        }

        c.close();
        db.close();
    }

    /**
     * Maps the upper-cased language code to the name column used in the query, for example "JA"
     * gives "nameJp". Any language not listed falls back to "nameEn".
     */
    public String onShow2() {
        String name = "nameEn";
        if (language.equals("ZH")) {
            name = "nameCh";
        } else if (language.equals("JA")) {
            name = "nameJp";
        } else if (language.equals("DE")) {
            name = "nameDe";
        } else if (language.equals("FR")) {
            name = "nameFr";
        } else if (language.equals("RU")) {
            name = "nameRu";
        } else if (language.equals("KO")) {
            name = "nameKo";
        } else if (language.equals("ES")) {
            name = "nameEs";
        }
        return name;
    }

    /**
     * Returns true for exactly the nine addresses 0x3319 to 0x3321, the rows the handler shows
     * only for "DLTEQUIP" devices.
     */
    public boolean isSpecialRegister(int registerAddress) {
        int[] specails = {0x3319, 0x331a, 0x331b, 0x331c, 0x331d, 0x331e, 0x331f, 0x3320, 0x3321};
        for (int i = 0; i < specails.length; i++) {
            if (specails[i] == registerAddress) {
                return true;
            }
        }
        return false;
    }

    /**
     * Addresses 0x3315, 0x3317 and 0x3318 are always hidden. Without the extended flag, the nine
     * addresses in the array are hidden as well, for example 0x332c. With the flag only 0x3313
     * from the array is hidden, so 0x332c is shown.
     */
    public boolean shouldShowRegister(int registerAddress) {
        if (0x3315 == registerAddress || 0x3317 == registerAddress || 0x3318 == registerAddress) {
            return false;
        }

        int[] filterRegisterArray = { 0x332c, 0x332d, 0x332e, 0x332f, 0x3331, 0x3332, 0x3333, 0x3334, 0x3313};

        if (hasExtendedFlag()) {
            if (0x3313 == registerAddress) {
                return false;
            }
        } else {
            for (int i = 0; i < filterRegisterArray.length; i++) {
                if (filterRegisterArray[i] == registerAddress) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The flag is the 21st character (index 20) of the flag string being "1" after trimming; a
     * non-empty string shorter than 21 characters makes substring throw.
     */
    private boolean hasExtendedFlag() {
        String data = MyApplication.getFlagData2();
        if (!TextUtils.isEmpty(data)) {
            if ("1".equals(data.substring(20, 21).trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按序号排序
     */
    private void sortPoints() {
        // Rebuilt from scratch so the list matches the groups of this round.
        points = new ArrayList<>();
        for (ParamGroup pg : groups) {
            points.addAll(pg.getPoints());
        }
        Collections.sort(points, new Comparator() {

            @Override
            public int compare(Object first, Object second) {
                return compareBySequence((RegisterReadData) first, (RegisterReadData) second);
            }

            // Returns only the sign of the sequence difference, for example sequences 3 and 7 give
            // -4, which is returned as -1.
            public int compareBySequence(RegisterReadData one, RegisterReadData two) {
                int result = one.getSequence() - two.getSequence();

                if (result > 0) {
                    return 1;
                } else if (result < 0) {
                    return -1;
                } else {
                    return 0;
                }
            }
        });

    }

    /**
     * One contiguous block of registers read in a single request; it keeps its own copy of the
     * points list.
     */
    class ParamGroup {
        private int startAddress;
        private List<RegisterReadData> points;

        public ParamGroup(int startAddress, List<RegisterReadData> points) {
            this.startAddress = startAddress;
            this.points = new ArrayList<RegisterReadData>();
            this.points.addAll(points);
        }

        public int getStartAddress() {
            return startAddress;
        }

        public List<RegisterReadData> getPoints() {
            return points;
        }
    }
}
