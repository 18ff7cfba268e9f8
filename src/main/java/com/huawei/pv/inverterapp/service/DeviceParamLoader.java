/*
 * Loads the metadata for device parameters from a local SQLite database: groups, attribute
 * definitions and attribute-to-group links. It filters that metadata by device type, login mode,
 * feature-bit strings and some live register reads, then reads the attribute registers and turns
 * the results into a flat list of EnergyBean display rows. buildMonitorRows and buildDisplayRows
 * are the two entry points, and each one calls reload. reload runs queryPvAttrNos, then
 * loadGroupInfo, then loadAttrDefs, then loadAttrGroupLinks, and the build method then walks
 * groups, then links, then definitions. buildMonitorRows batch-reads registers and merges related
 * attributes into shared rows through the head fields, while buildDisplayRows reads attributes one
 * by one. The lists, head fields and database handle are instance state reused across calls, and
 * cachedValue is static, so every instance shares it.
 */
package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.AttrGroupLink;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.EnergyBean;
import com.huawei.pv.inverterapp.bean.GroupInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 设备参数加载器：负责加载分组、属性定义、实时分组关联、按寄存器读取并组装实时数据行。
 */
public class DeviceParamLoader {

    /**
     * Replaced by loadGroupInfo on each reload and then read by both build methods; holds only the
     * groups that passed every exclusion check.
     */
    private List<GroupInfo> groupInfos = new ArrayList<GroupInfo>();
    /**
     * Holds the filtered attribute definitions; loadAttrDefs refills this same list object in
     * place after filtering.
     */
    private List<AttrDefine> attrDefs = new ArrayList<AttrDefine>();
    /**
     * Holds every row of tbl_RealTimePara unfiltered; build methods join it against groupInfos and
     * attrDefs, so a link whose group or definition was filtered out produces nothing.
     */
    private List<AttrGroupLink> attrGroupLinks = new ArrayList<AttrGroupLink>();
    /**
     * Output list returned by both build methods; it is cleared by reload rather than reallocated,
     * so callers receive the same list object on every build.
     */
    private List<EnergyBean> resultRows;
    /**
     * Attribute numbers of PV current/voltage attributes in ascending order; an even position is
     * treated as voltage, an odd position as current, and position / 2 as the string index used by
     * isPvAttr.
     */
    private List<Integer> pvAttrNos = null;
    private Activity activity;
    private Context context;
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Filled by loadGroupInfo from DeviceCapabilityService; featureBits1 and featureBits2 are
     * tested per position with isBitSetAt, featureBits3 with isBitSet, and loadAttrDefs and
     * buildMonitorRows depend on them being set first.
     */
    String featureBits1 = null;
    String featureBits2 = null;
    int featureBits3 = 0;
    private String languageCode;
    /**
     * Last successful value shown for attribute 2261; being static, it carries over between
     * instances and builds, and may be shown instead of a fresh read when the conditions in
     * addRegisterRow hold.
     */
    private static String cachedValue;
    /**
     * Must be set before reload, because queryPvAttrNos and isPvAttr read this field rather than a
     * parameter.
     */
    private int deviceType;

    /**
     * Several methods replace this with a new RegisterReader2 before reading; isRealTimeEnabled
     * only creates one when it is still null.
     */
    private RegisterReader2 registerReader;
    /**
     * Set from getInverterType at the start of each build; isPvAttr uses it as the string limit
     * only for special type 2 devices.
     */
    public int pvStringCount;
    private String cachedText = null;
    /**
     * Each head field holds the first row of one merged category in addRowToCategory; later values
     * of that category are appended to this row with "/" instead of adding new rows. evenPvHead
     * collects voltage-position attributes.
     */
    private EnergyBean evenPvHead = null;
    /**
     * Collects current-position (odd index in pvAttrNos) attributes.
     */
    private EnergyBean oddPvHead = null;
    private EnergyBean setpointHead = null;
    private EnergyBean fixedPowerHead = null;
    private EnergyBean stateHead = null;
    // 开关头 实时参数界面
    private EnergyBean switchHead = null;
    private EnergyBean cosPhiHead = null;
    private EnergyBean qCurveHead = null;

    /**
     * Attribute number mapped to a table of raw integer value to string resource id;
     * appendEnumText shows a value missing from the inner table as the plain number, e.g.
     * attribute 12503 with value 7 shows "7".
     */
    static Map<Integer, Map<Integer, Integer>> enumStringIds = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            this.put(14039, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.free_state);
                    this.put(1, R.string.Waiting_activation_state);
                    this.put(2, R.string.activating_state);
                }
            });
            this.put(2419, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.abnormal_status);
                    this.put(1, R.string.nomal_status);
                }
            });
            this.put(2291, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.sl_blocking_state0);
                    this.put(1, R.string.sl_blocking_state1);
                }
            });
            this.put(14087, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.disconnect);
                    this.put(1, R.string.sl_close);
                }
            });

            this.put(12503, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.no_4gcard);
                    this.put(1, R.string.loginfail_4gcard);
                    this.put(2, R.string.no_connect);
                    this.put(3, R.string.signal_weak);
                    this.put(4, R.string.signal_nomal);
                    this.put(5, R.string.signal_strong);
                    this.put(6, R.string.conneted_4g);
                    this.put(256, R.string.on_seat_4g);
                    this.put(257, R.string.need_input_pin_4g);
                    this.put(258, R.string.need_input_pin_puk);
                    this.put(65535, R.string.model_not_on_site_4g);
                }
            });
            this.put(21016, new HashMap<Integer, Integer>() {
                {
                    this.put(1, R.string.early_warning);
                    this.put(2, R.string.light_consumption);
                    this.put(0, R.string.nomal_status);
                    this.put(255, R.string.no_package_config);
                }
            });
            this.put(21005, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.connect_router_fail);
                    this.put(1, R.string.connect_to_nms);
                    this.put(2, R.string.router_not_connect_network);
                    this.put(3, R.string.not_connect_to_nms);
                }
            });
            this.put(21011, new HashMap<Integer, Integer>() {
                {
                    this.put(0, R.string.wifi_no_signal);
                    this.put(1, R.string.wifi_weak);
                    this.put(2, R.string.wifi_weak);
                    this.put(3, R.string.wifi_medium);
                    this.put(4, R.string.wifi_strong);
                    this.put(5, R.string.wifi_strong);
                }
            });
        }
    };

    /**
     * Attribute number mapped to a string-array resource; appendEnumText uses the raw value
     * directly as the array index.
     */
    static Map<Integer, Integer> arrayResIds = new HashMap<Integer, Integer>() {
        {
            this.put(15603, R.array.inner_PID_compensation_directton);
            this.put(15604, R.array.inner_PID_running_status);
            this.put(60070, R.array.item_electric_meter);
            this.put(60090, R.array.item_electric_type);
        }
    };

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int type) {
        this.deviceType = type;
    }

    /**
     * Static setter, so a value set here is seen by every instance of the loader.
     */
    public static void setCachedValue(String value) {
        cachedValue = value;
    }

    public DeviceParamLoader(Activity activity, Context context) {
        this.activity = activity;
        this.context = context;

        // Upper-cased with Locale.US so that, e.g., "zh" always becomes "ZH" whatever the default
        // locale; the localized-name methods compare against these two-letter codes.
        this.languageCode = activity.getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US);
        // The database itself is opened lazily by each load method through this helper and closed
        // again when that method ends.
        this.dbHelper = new DatabaseHelper(context);

        // Allocated up front so that reload can call clear on every list, including resultRows,
        // which no load method reallocates.
        groupInfos = new ArrayList<GroupInfo>();
        attrDefs = new ArrayList<AttrDefine>();
        attrGroupLinks = new ArrayList<AttrGroupLink>();
        pvAttrNos = new ArrayList<Integer>();
        resultRows = new ArrayList<EnergyBean>();
    }

    /**
     * Closes the helper; a later load would reopen a database through it.
     */
    public void close() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    // ===============分组信息加载===============

    Cursor queryGroups(int deviceType) {
        // Device types 1, 5, 6, 8, 11 and 12 take every group that has rows in tbl_RealTimePara;
        // SUN8000V1 takes only groups with Sun8000 rows; type 10 excludes groups 30 and 55, and
        // all other types exclude 51 and 55. Column 0 is the group id, columns 1 to 8 the
        // localized names, ordered by sequence. The caller must have opened database first.
        boolean realtimeGroup = deviceType == 1 || deviceType == 5 || deviceType == 6 || deviceType == 8
                || deviceType == 11 || deviceType == 12;
        Cursor cursor;
        if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
            cursor = database.rawQuery("select g.groupid,g.groupEn,g.groupCh ,g.groupFr ,g.groupDe ,g.groupJp,g.groupRu,g.groupKo,g.groupEs from tbl_GroupInfo g where  g.groupid in(select r.groupid from tbl_RealTimePara r where r.deviceType = 'Sun8000' group by r.groupid) ORDER BY g.sequence;", null);
        } else if (realtimeGroup) {
            cursor = database.rawQuery("select g.groupid,g.groupEn,g.groupCh ,g.groupFr ,g.groupDe ,g.groupJp,g.groupRu,g.groupKo,g.groupEs from tbl_GroupInfo g where  g.groupid in(select r.groupid from tbl_RealTimePara r group by r.groupid) ORDER BY g.sequence;", null);
        } else if (deviceType == 10) {
            cursor = database.rawQuery("select g.groupid,g.groupEn,g.groupCh ,g.groupFr ,g.groupDe ,g.groupJp,g.groupRu,g.groupKo,g.groupEs from tbl_GroupInfo g where  g.groupid in(select r.groupid from tbl_RealTimePara r where r.groupid not in (30,55) group by r.groupid) ORDER BY g.sequence;", null);
        } else {
            cursor = database.rawQuery("select g.groupid,g.groupEn,g.groupCh ,g.groupFr ,g.groupDe ,g.groupJp,g.groupRu,g.groupKo,g.groupEs from tbl_GroupInfo g where  g.groupid in(select r.groupid from tbl_RealTimePara r where r.groupid not in (51,55) group by r.groupid) ORDER BY g.sequence;", null);
        }
        return cursor;
    }

    public void loadGroupInfo(int deviceType) {
        // The feature bits are loaded here, before anything else, because loadAttrDefs and
        // buildMonitorRows later read these fields.
        featureBits1 = DeviceCapabilityService.getDatasBits32(activity);
        featureBits2 = DeviceCapabilityService.getDatasBitsTwo32(activity);
        featureBits3 = DeviceCapabilityService.getV3ReadBitValue(activity);
        int dongleType = 0;
        // The dongle type is read only when bit 15 of featureBits2 is set; otherwise it stays 0,
        // and isAttrAllowed then hides groups 106, 111 and 107.
        if (true == DeviceCapabilityService.isBitSetAt(featureBits2, 15)) {
            dongleType = readDongleType();
        }

        LogUtils.logInfo("DONGLE dataBits2 ===" + featureBits2);
        groupInfos = new ArrayList<GroupInfo>();
        // Opened here and closed after the loop; queryGroups uses this field.
        database = dbHelper.getReadableDatabase();
        Cursor cursor = queryGroups(deviceType);
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and groupInfos stays empty.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int groupId = cursor.getInt(0);
            String groupEn = cursor.getString(1);
            String groupCh = cursor.getString(2);
            String groupFr = cursor.getString(3);
            String groupDe = cursor.getString(4);
            String groupJp = cursor.getString(5);
            String groupRu = cursor.getString(6);
            String groupKo = cursor.getString(7);
            String groupEs = cursor.getString(8);
            GroupInfo groupInfo = new GroupInfo(groupId, groupEn, groupCh, groupFr, groupDe, groupJp, groupRu,
                    groupKo, groupEs);
            boolean isExcludeGroup = false;

            // The checks only ever set the flag to true, so any single failing check excludes the
            // group. Group 131 is kept only when bit 8 of featureBits3 is set and the login mode
            // is 0.
            if (groupId == 102) {
                isExcludeGroup = true;
            } else if (groupId == 131 && (!DeviceCapabilityService.isBitSet(featureBits3, 8)
                    || MyApplication.getLoginMode() != 0)) {
                isExcludeGroup = true;
            }

            if (!isAttrAllowed(groupId, dongleType)) {
                isExcludeGroup = true;
            }

            if (groupId == 55) {
                isExcludeGroup = true;
            }

            if (isRestrictedAttr(groupId)) {
                isExcludeGroup = true;
            }

            if (!isExcludeGroup) {
                groupInfos.add(groupInfo);
            }

            cursor.moveToNext();
        }
        cursor.close();
        database.close();
    }

    /**
     * 排除安装者登录下不显示的组
     *
     * @param attrNo 分组号
     * @return 是否排除
     */
    private boolean isRestrictedAttr(int attrNo) {
        // In login modes 1 and 3, groups 106, 111 and 107 are hidden; other modes keep them.
        List<Integer> attr = Arrays.asList(106, 111, 107);

        return (MyApplication.getLoginMode() == 1
                || MyApplication.getLoginMode() == 3) && -1 != attr.indexOf(attrNo);
    }

    // ===============属性定义和电压/电流属性判定===============

    public List<Integer> queryPvAttrNos() {
        // Rebuilds the list from scratch: definitions whose English name matches "PV%cur%" or
        // "PV%vol%" and that appear in tbl_RealTimePara, sorted by attribute number. Device type 7
        // uses Sun8000 rows, every other type Sun2000. The ascending order is what the even/odd
        // rule in isVoltageAttr and isCurrentAttr relies on.
        pvAttrNos = new ArrayList<Integer>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor;
        if (MyApplication.isDeviceType7(deviceType)) {
            cursor = database.rawQuery(
                    "select attrNo from tbl_AttrDefine where deviceType='Sun8000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        } else {
            cursor = database.rawQuery(
                    "select attrNo from tbl_AttrDefine where deviceType='Sun2000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        }

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            pvAttrNos.add(cursor.getInt(0));
            cursor.moveToNext();
        }

        cursor.close();
        database.close();
        return pvAttrNos;
    }

    /**
     * The string limit depends on device type: special type 2 uses the pvStringCount field,
     * special type 1 and type 6 use 8, type 7 uses 2, others 6. With a limit of 6, positions 0 to
     * 11 in pvAttrNos pass and position 12 (index 6) fails.
     */
    public boolean isPvAttr(int attr) {
        int type = deviceType;
        int pvStringCount;
        if (MyApplication.isSpecialType2(type)) {
            pvStringCount = this.pvStringCount;
        } else if (MyApplication.isSpecialType1(type)
                || MyApplication.isDeviceType6(type)) {
            pvStringCount = 8;
        } else if (MyApplication.isDeviceType7(type)) {
            pvStringCount = 2;
        } else {
            pvStringCount = 6;
        }
        // When attr is absent, indexOf returns -1 and Java integer division gives -1 / 2 = 0, so
        // the separate indexOf check on the next line is what rejects it.
        int index = pvAttrNos.indexOf(attr) / 2;
        if (pvAttrNos.indexOf(attr) >= 0 && index < pvStringCount) {
            return true;
        }

        // Attributes 60237 onward are admitted by number alone, for the first pvStringCount of
        // them; e.g. with 8 strings, 60237 to 60244 pass.
        if (attr >= 60237 && attr < 60237 + pvStringCount) {
            return true;
        }

        return false;
    }

    /**
     * 属性定义加载
     *
     * @return 属性定义
     */
    public List<AttrDefine> loadAttrDefs() {
        // Reads every definition into attrDefs, then filters the list using register reads made
        // through the connection manager, the feature bits loaded by loadGroupInfo and the login
        // mode.
        attrDefs = new ArrayList<AttrDefine>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor = queryAttrDefs();
        cursor.moveToFirst();
        LogUtils.setLogHeader((DeviceParamLoader.class.getName()));
        readAttrDefs(cursor);
        cursor.close();
        database.close();

        RegisterData outputMethodData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity, DeviceUtil.getOutputAddr(null), 1, 5, 1);
        String outputMethod1Value = outputMethodData.getData();
        LogUtils.logMessage("out put Metod:" + outputMethod1Value);
        List<AttrDefine> attrList = new ArrayList<AttrDefine>();
        RegisterData mBusNumFlagData;
        RegisterData mbusFlagData;
        mBusNumFlagData = MyApplication.getInstance().getConnectionManager().readRegisterByAddress(activity, 43361, 1, 1, 1);

        mbusFlagData = MyApplication.getInstance()
                .getConnectionManager()
                .readRegisterByAddress(activity, DeviceUtil.getCharacterCodeV3Addr(null), 1, 1, 1);
        boolean isMbusFlag;
        // True only when the read returned a result, succeeded and its data is exactly "1";
        // attributes 2422 and 2424 both require it.
        isMbusFlag = mbusFlagData != null && (mbusFlagData.isSuccess()) && "1".equals(mbusFlagData.getData());
        AttrDefine attrDefine;
        for (int i = 0; i < attrDefs.size(); i++) {
            attrDefine = attrDefs.get(i);
            int attrNo = attrDefine.getAttrId();
            boolean isNeedFilter = false;
            // The output-mode filter applies only when the mode read succeeded; otherwise no
            // attribute is removed on that basis.
            if (outputMethodData.isSuccess()) {
                isNeedFilter = !checkModeFilter(outputMethod1Value, attrNo);
            }

            // Attributes 60091, 60090 and 60086 are always dropped here, whatever the mode filter
            // decided.
            isNeedFilter = attrNo == 60091 || attrNo == 60090 || attrNo == 60086 ? true
                    : isNeedFilter;
            // This replaces the earlier decision for 15603, 15604 and 15606: they are kept exactly
            // when bit 4 of featureBits3 is set, though the checks after this can still drop them.
            isNeedFilter = 15603 == attrNo || 15604 == attrNo || 15606 == attrNo
                    ? !DeviceCapabilityService.isBitSet(featureBits3, 4)
                    : isNeedFilter;

            // PV current/voltage attributes and numbers 60237 to 60260 are dropped when they lie
            // beyond the device's string count, as decided by isPvAttr.
            boolean isCurrentOrVoltage = isCurrentAttr(attrNo) || isVoltageAttr(attrNo) || isInRange(attrNo);

            if (isCurrentOrVoltage && !isPvAttr(attrNo)) {
                isNeedFilter = true;
            }

            if (2422 == attrNo) {
                // 2422 needs both the flag read above and bit 25 of featureBits1.
                boolean isSupportMbus = DeviceCapabilityService.isBitSetAt(featureBits1, 25);
                if (!isMbusFlag || !isSupportMbus) {
                    isNeedFilter = true;
                }
            }

            if (2424 == attrNo) {

                boolean bitFromFeatureCode1 = DeviceCapabilityService.isBitSetAt(featureBits1, 25);
                boolean bitFromFeatureCode2 = DeviceCapabilityService.isBitSetAt(featureBits2, 17);
                boolean bitFromFeatureCode = bitFromFeatureCode1;
                // 2424 is kept when the flag read is "1" and either bit 25 of featureBits1 is set,
                // or bit 17 of featureBits2 is set and the register-43361 read succeeded with "2"
                // (compared ignoring case).
                bitFromFeatureCode = bitFromFeatureCode
                        || (bitFromFeatureCode2 && mBusNumFlagData != null && mBusNumFlagData.isSuccess()
                        && mBusNumFlagData.getData().equalsIgnoreCase("2"));
                LogUtils.logInfo("bitFromFeatureCode1:" + bitFromFeatureCode1 +
                        "bitFromFeatureCode2:" + bitFromFeatureCode2 +
                        "mBusNumFlagData:" + (mBusNumFlagData == null ? null : mBusNumFlagData.getData()));
                if (!isMbusFlag || !bitFromFeatureCode) {
                    isNeedFilter = true;
                }
            }

            if (!isAllowedByDevice(attrNo)) {
                isNeedFilter = true;
            }

            if (!isStatusAllowed(attrNo)) {
                isNeedFilter = true;
            }

            if (!isNeedFilter) {
                attrList.add(attrDefs.get(i));
            }
        }

        // The list is refilled in place, so references to attrDefs held elsewhere see the filtered
        // content.
        attrDefs.clear();
        attrDefs.addAll(attrList);
        return attrDefs;
    }

    /**
     * 安装者登录下过滤指定属性。
     */
    private boolean isAllowedByDevice(int addr) {
        // Returns false only for attribute 2422 in login modes 1 and 3.
        List<Integer> attr = Arrays.asList(2422);
        return (MyApplication.getLoginMode() != 1
                && MyApplication.getLoginMode() != 3)
                || -1 == attr.indexOf(addr);

    }

    /**
     * 根据登录模式判断状态类属性是否允许显示
     *
     * @return 是否允许
     */
    private boolean isStatusAllowed(int attrNo) {
        // In login mode 0, attributes 2419, 2417, 2418, 2420 and 2421 are hidden; other modes keep
        // them.
        List<Integer> attr = Arrays.asList(2419, 2417, 2418, 2420, 2421);
        return MyApplication.getLoginMode() != 0 || -1 == attr.indexOf(attrNo);
    }

    /**
     * 检查模式过滤
     *
     * @param outPutMode1Value 输出模式
     * @param attrNo 属性
     * @return 是否保留
     */
    private boolean checkModeFilter(String outPutMode1Value, int attrNo) {
        // Each call also stores a mode in MyApplication's flag. The first branch catches any value
        // containing "1", e.g. "10" or "21", stores 1 and hides 2283 to 2285. Exactly "3" or "4"
        // are stored as that number and hide 2281, 2282 and 2285. Every other value, e.g. "0" or
        // "2", stores 0 and hides 2280 to 2282. parseInt is only reached for "3" or "4", so it
        // cannot throw.
        if ("1".equals(outPutMode1Value) || outPutMode1Value.contains("1")) {
            MyApplication.setFlagIntTwo(1);
            if (attrNo == 2283
                    || attrNo == 2284 || attrNo == 2285) {
                return false;
            }
        } else if (String.valueOf(3).equals(outPutMode1Value)
                || String.valueOf(4).equals(outPutMode1Value)) {
            MyApplication.setFlagIntTwo(Integer.parseInt(outPutMode1Value));
            if (attrNo == 2281
                    || attrNo == 2282 || attrNo == 2285) {
                return false;
            }
        } else {
            MyApplication.setFlagIntTwo(0);
            if (attrNo == 2280 || attrNo == 2281
                    || attrNo == 2282) {
                return false;
            }
        }
        return true;
    }

    /**
     * Column positions are fixed and readAttrDefs reads them by index. Every query has columns 0
     * to 17. The v3 query adds v3_valModbusModulus (18), registerV3 (19) and addrLengthV3 (20).
     * The remaining query adds 18 and 19 and selects every Sun2000 definition, not just those
     * listed in tbl_RealTimePara.
     */
    private Cursor queryAttrDefs() {
        Cursor cursor;
        if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
            cursor = database.rawQuery(
                    "select attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs,valType,valModbusModulus,v1_valModbusModulus,register,registerV1,addrLength,alluser,valUnitCh,valUnitEn from tbl_AttrDefine where deviceType = 'Sun8000' and attrNo in(select attrNo from tbl_RealTimePara);",
                    null);
        } else if ("v3".equals(MyApplication.getEquipVersion())) {
            cursor = database.rawQuery(
                    "select attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs,valType,valModbusModulus,v1_valModbusModulus,register,registerV1,addrLength,alluser,valUnitCh,valUnitEn,v3_valModbusModulus,registerV3,addrLengthV3 from tbl_AttrDefine where deviceType = 'Sun2000' and attrNo in(select attrNo from tbl_RealTimePara);",
                    null);
        } else {
            cursor = database.rawQuery(
                    "select attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs,valType,valModbusModulus,v1_valModbusModulus,register,registerV1,addrLength,alluser,valUnitCh,valUnitEn,v3_valModbusModulus,registerV3 from tbl_AttrDefine where deviceType = 'Sun2000'",
                    null);
        }
        return cursor;
    }

    /**
     * Expects the cursor already moved to its first row and appends one AttrDefine per row to
     * attrDefs.
     */
    private void readAttrDefs(Cursor cursor) {
        AttrDefine attrDefine;
        while (!cursor.isAfterLast()) {
            int attrNo = cursor.getInt(0);
            String nameEn = null;
            String nameCh = null;
            String nameFr = null;
            String nameDe = null;
            String nameJp = null;
            String nameRu = null;
            String nameKo = null;
            String nameEs = null;

            // If reading one name fails, the names read before it are kept, the rest stay null,
            // and the row is still added.
            try {
                nameEn = cursor.getString(1);
                nameCh = cursor.getString(2);
                nameFr = cursor.getString(3);
                nameDe = cursor.getString(4);
                nameJp = cursor.getString(5);
                nameRu = cursor.getString(6);
                nameKo = cursor.getString(7);
                nameEs = cursor.getString(8);

            } catch (Exception e) {
                LogUtils.logInfo("error ==" + attrNo);
                LogUtils.logInfo("error == " + e.getMessage());

            }
            int valType = cursor.getInt(9);
            // On v3 devices, attributes 2286, 2287, 2288 and 2259 are forced to value type 4,
            // whatever the table says.
            if ("v3".equals(MyApplication.getEquipVersion())) {
                if (attrNo == 2286 || attrNo == 2287
                        || attrNo == 2288 || 2259 == attrNo) {
                    valType = 4;
                }
            }

            int valModbusModulus = readModulus(cursor);
            // Register address comes from column 12, or from column 19 on v3; attribute 12527
            // always takes its address from DeviceUtil instead.
            int register = cursor.getInt(12);
            if ("v3".equals(MyApplication.getEquipVersion())) {
                register = cursor.getInt(19);
            }

            if (12527 == attrNo) {
                register = DeviceUtil.getVersionAddrD((DeviceInfo) null);
            }

            int addrLength;
            // Register count comes from column 14, or from column 20 on v3.
            addrLength = cursor.getInt(14);
            int addrLengthV3 = addrLength;

            if ("v3".equals(MyApplication.getEquipVersion())) {
                addrLengthV3 = cursor.getInt(20);
                addrLength = addrLengthV3;
            }

            int alluser = cursor.getInt(15);
            String valUnitCh = cursor.getString(16);
            String valUnitEn = cursor.getString(17);
            attrDefine = new AttrDefine(attrNo, nameEn, nameCh, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs,
                    valType, valModbusModulus, register, addrLength, alluser, valUnitCh, valUnitEn);
            attrDefs.add(attrDefine);
            cursor.moveToNext();
        }
    }

    /**
     * The modulus column depends on the equipment version: v2 reads column 10, v3 column 18,
     * anything else column 11.
     */
    private int readModulus(Cursor cursor) {
        if ("v2".equals(MyApplication.getEquipVersion())) {
            return cursor.getInt(10);
        } else if ("v3".equals(MyApplication.getEquipVersion())) {
            return cursor.getInt(18);
        } else {
            return cursor.getInt(11);
        }
    }

    /**
     * 属性分组关聯加载实时分组 信息
     *
     * @return 属性分组关联列表
     */
    public List<AttrGroupLink> loadAttrGroupLinks() {
        // Reads every attribute/group pair, unfiltered; one attribute may be linked to several
        // groups and then appears in each of them.
        attrGroupLinks = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery("select attrNo,groupId from tbl_RealTimePara ", null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            int attrNo = cursor.getInt(0);
            int groupId = cursor.getInt(1);
            AttrGroupLink attrGroupLink = new AttrGroupLink(attrNo, groupId);
            attrGroupLinks.add(attrGroupLink);
            cursor.moveToNext();
        }

        cursor.close();
        database.close();
        return attrGroupLinks;
    }

    /**
     * 从数据表组织出界面显示数据
     */
    public void reload(int deviceType) {
        // Each load method rebuilds its own list anyway; clearing matters mainly for resultRows,
        // which is not rebuilt and would otherwise keep rows from the previous build.
        if (groupInfos != null) {
            groupInfos.clear();
        }
        if (attrDefs != null) {
            attrDefs.clear();
        }
        if (attrGroupLinks != null) {
            attrGroupLinks.clear();
        }
        if (resultRows != null) {
            resultRows.clear();
        }
        // The order is required: loadGroupInfo sets the feature bits, and loadAttrDefs needs those
        // bits and pvAttrNos for its PV checks.
        queryPvAttrNos();// 优先执行 查询当前型号的
        loadGroupInfo(deviceType);
        loadAttrDefs();
        loadAttrGroupLinks();
        // database refers to the handle opened last; each loader already closes its own, so this
        // check only avoids a second close.
        if (true == database.isOpen()) {
            database.close();
        }
    }

    /**
     * Group 51 is shown only while connected, and it is hidden when the low-update register reads
     * successfully as "0"; a failed read keeps it. Group 134 needs scanning enabled. Every other
     * group is allowed.
     */
    public boolean isItemAvailable(int groupId) {
        boolean add = true;
        if (groupId == 51) {
            if (true == MyApplication.isConnectFlag()) {
                int addr = DeviceUtil.getLowUpdateAddr((DeviceInfo) null);
                registerReader = new RegisterReader2();
                RegisterData registerData = registerReader.readRegisterByAddress(activity, addr, 1, 9, 1);
                LogUtils.logInfo("########42167 registerData = " + registerData);
                if (registerData != null && registerData.isSuccess() && "0".equals(registerData.getData())) {
                    add = false;
                }
            } else {
                add = false;
            }
        }

        if (groupId == 134 && !DeviceCapabilityService.isScanEnabled(activity)) {
            add = false;
        }
        return add;
    }

    // ===============分组名称与属性名根据语言选择===============

    /**
     * 获取本地化分组名称（根据 languageCode 与 MyApplication.getCustomPath 选择对应列）。
     */
    public String getLocalizedGroupName(GroupInfo groupInfo) {
        String groupName;
        // The Chinese column is used only for language ZH together with country CN; other ZH users
        // get English.
        if (languageCode.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            groupName = groupInfo.getGroupCh();
        } else if (languageCode.equals("JA")) {
            groupName = groupInfo.getGroupJp();
        } else if (languageCode.equals("DE")) {
            groupName = groupInfo.getGroupDe();
        } else if (languageCode.equals("FR")) {
            groupName = groupInfo.getGroupFr();
        } else if (languageCode.equals("RU")) {
            groupName = groupInfo.getGroupRu();
        } else if (languageCode.equals("KO")) {
            groupName = groupInfo.getGroupKo();
        } else if (languageCode.equals("ES")) {
            groupName = groupInfo.getGroupEs();
        } else {
            groupName = groupInfo.getGroupEn();
        }
        // An empty column or the literal text "null" falls back to the English name.
        if (TextUtils.isEmpty(groupName) || "null".equalsIgnoreCase(groupName)) {
            groupName = groupInfo.getGroupEn();
        }
        return groupName;
    }

    /**
     * 获取本地化属性显示名（不含单位）。
     */
    public String getLocalizedAttrName(AttrDefine attrDefine) {
        final String languageName;
        if (languageCode.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            languageName = attrDefine.getNameCh();
        } else if (languageCode.equals("JA")) {
            languageName = attrDefine.getNameJp();
        } else if (languageCode.equals("DE")) {
            languageName = attrDefine.getNameDe();
        } else if (languageCode.equals("FR")) {
            languageName = attrDefine.getNameFr();
        } else if (languageCode.equals("RU")) {
            languageName = attrDefine.getNameRu();
        } else if (languageCode.equals("KO")) {
            languageName = attrDefine.getNameKo();
        } else if (languageCode.equals("ES")) {
            languageName = attrDefine.getNameEs();
        } else {
            languageName = attrDefine.getNameEn();
        }

        // Same rule as for group names: empty or literal "null" gives the English name.
        if (TextUtils.isEmpty(languageName) || "null".equalsIgnoreCase(languageName)) {
            return attrDefine.getNameEn();
        } else {
            return languageName;
        }
    }

    /** 枚举显示文本映射：将原始值映射为可读文本 */
    public boolean appendEnumText(Activity context, int attrNo, String value, StringBuffer strBuf) {
        Map<Integer, Integer> stringIds;
        String valTxt;
        Integer valKey;
        boolean isInSpecArray = true;
        stringIds = enumStringIds.get(attrNo);
        if (stringIds != null) {
            valKey = Integer.parseInt(value);
            Integer strId = stringIds.get(valKey);
            if (strId != null) {
                valTxt = context.getResources().getString(strId);
            } else {
                valTxt = "" + valKey;
            }
        } else if (arrayResIds.get(attrNo) != null) {
            valKey = Integer.parseInt(value);
            Integer resId = arrayResIds.get(attrNo);
            valTxt = context.getResources().getStringArray(resId)[valKey];
        } else if (attrNo == 14014 || attrNo == 14015) {
            valKey = Integer.parseInt(value);
            // For 14014 and 14015 the parsed value is also stored as the application's running
            // status.
            MyApplication.setRunningStatus(valKey);
            valTxt = MyApplication.getStatusText(valKey, context);
        } else if (12515 == attrNo) {
            valTxt = formatNetworkType(value);
        } else if (21004 == attrNo) {
            valTxt = formatWifiSignal(value);
        } else {
            valTxt = null;
            isInSpecArray = false;
        }

        if (isInSpecArray) strBuf.append(valTxt);
        return isInSpecArray;
    }

    /**
     * 从寄存器读取dongle类型
     *
     * @return dongle类型
     */
    private int readDongleType() {
        // Returns 0 when the read fails, which hides the dongle-dependent groups; the frame header
        // is saved and restored around the read so it is unchanged for later reads.
        int int16 = 0;
        RegisterReader2 registerReader = new RegisterReader2();
        byte old = FrameHead.getHead();
        RegisterData registerData = registerReader.readRegisterWithMode(activity, 37410,
                1, 1, 1, 0);

        FrameHead.setHead(old);
        if (registerData != null && registerData.isSuccess()) {
            String resData = registerData.getData();
            LogUtils.logInfo("dongle type: " + resData);
            int16 = Integer.parseInt(resData);
        }

        return int16;
    }

    /**
     * 按属性组批量读取寄存器，读数按组写入 registerValues，最后一组为其余属性。
     *
     * @param registerValues 输出参数：每组属性的寄存器读数
     * @param idGroups       目标属性组定义
     * @return 由 idGroups 与其余属性组成的二维列表，与 registerValues 一一对应
     */
    private List<List<Integer>> collectRegisterValues(List<RegisterData> registerValues,
                                                      List<List<Integer>> idGroups) {
        // Creates one RegisterReadData per matching group/link/definition and sends each attribute
        // in idGroups to its own batch, using the first batch that lists it; all others go to a
        // final batch. Each batch is one MultiRegisterReader call, so registerValues receives
        // idGroups.size() + 1 results whose indexes match the returned lists. With the four
        // idGroups of buildMonitorRows, 14514 lands at index 2 and ordinary attributes at index 4.
        int attrGroupCount = attrGroupLinks.size();
        int attrDefindCount = attrDefs.size();

        List<List<RegisterReadData>> rrdLists = new ArrayList<>();
        for (List<Integer> grps : idGroups) {
            rrdLists.add(new ArrayList<RegisterReadData>());
        }

        List<RegisterReadData> rrdLeftList = new ArrayList<>();
        List<Integer> leftGrps = new ArrayList<>();
        for (int i = 0; i < groupInfos.size(); i++) {
            // Both inner loops stop as soon as InverterConfig.isLoading() turns false, leaving the
            // batches partly filled.
            for (int j = 0; j < attrGroupCount && InverterConfig.isLoading(); j++) {
                AttrGroupLink attrGroupLink = attrGroupLinks.get(j);
                // 组内属性轮询
                if (attrGroupLink.getGroupId() != groupInfos.get(i).getGroupId()) {
                    continue;
                }

                int attrNo = attrGroupLink.getAttrNo();
                for (int k = 0; k < attrDefindCount && InverterConfig.isLoading(); k++) {
                    final AttrDefine attrDefine = attrDefs.get(k);
                    if (attrDefine.getAttrId() != attrNo) {
                        continue;
                    }

                    // Attributes with no registers are never read. buildMonitorRows then finds
                    // no read list for them and skips their row.
                    if (attrDefine.getAddressLength() == 0) {
                        continue;
                    }

                    // The unit text is shown bare when "N/A" and wrapped in parentheses otherwise,
                    // e.g. "V" becomes "(V)".
                    String unit = attrDefine.getAttrUnit();
                    if ("N/A".equals(unit)) {
                        unit = "";
                    } else {
                        unit = "(" + unit + ")";
                    }

                    int addr = attrDefine.getRegisterAddress();
                    int fraction = attrDefine.getAddressLength();
                    int seg = attrDefine.getModLength();
                    int valType = attrDefine.getValType();

                    // The attribute number, as a string, is the key that addAttrRow later uses to
                    // look up this value in getCompoundReadsData.
                    RegisterReadData readInfo = new RegisterReadData(addr, attrNo + "",
                            fraction, valType, seg, unit);
                    LogUtils.logInfo("readInfo" + readInfo.toString());
                    boolean isFind = false;

                    for (int x = 0; x < idGroups.size(); x++) {
                        List<Integer> grpList = idGroups.get(x);
                        if (-1 != grpList.indexOf(attrNo)) {
                            LogUtils.logMessage(attrNo + " value type " + valType);
                            (rrdLists.get(x)).add(readInfo);
                            isFind = true;
                            break;
                        }
                    }

                    if (!isFind) {
                        rrdLeftList.add(readInfo);
                        leftGrps.add(attrNo);
                    }
                }
            }
        }

        // The leftover batch is appended last, so its index equals idGroups.size() in both
        // registerValues and the returned list.
        rrdLists.add(rrdLeftList);

        List<List<Integer>> ret = new ArrayList<>();
        ret.addAll(idGroups);
        ret.add(leftGrps);

        for (List<RegisterReadData> list : rrdLists) {
            RegisterData registerData = new MultiRegisterReader().readRegisters(activity, list);
            registerValues.add(registerData);
        }
        return ret;
    }

    // 同类属性只保留首行，其余值以 "/" 拼接到首行
    private void addRowToCategory(int attrNo, EnergyBean bfhBean, String value) {
        boolean isVoltageAttr = isVoltageAttr(attrNo);
        boolean isCurrentAttr = isCurrentAttr(attrNo);
        boolean isSetpointAttr = isSetpointAttr(attrNo);
        boolean isFactorAttr = isFactorAttr(attrNo);
        boolean isSwithAttr = isSwitchAttr(attrNo);
        boolean isAttr1 = isCurveAttr1(attrNo);
        boolean isAttr2 = isCurveAttr2(attrNo);
        boolean inRange = isInRange(attrNo);

        if (isSwithAttr) {
            if (switchHead == null) {
                resultRows.add(bfhBean);
                switchHead = bfhBean;
            } else {
                appendAttrValue(switchHead, value);
            }
        } else if (isAttr1) {
            if (cosPhiHead == null) {
                resultRows.add(bfhBean);
                cosPhiHead = bfhBean;
            } else {
                appendAttrValue(cosPhiHead, value);
            }
        } else if (isAttr2) {
            if (qCurveHead == null) {
                resultRows.add(bfhBean);
                qCurveHead = bfhBean;
            } else {
                appendAttrValue(qCurveHead, value);
            }
        } else if (isVoltageAttr) {
            if (evenPvHead == null) {
                resultRows.add(bfhBean);
                evenPvHead = bfhBean;
            } else {
                appendAttrValue(evenPvHead, value);
            }
        } else if (isCurrentAttr) {
            if (oddPvHead == null) {
                resultRows.add(bfhBean);
                oddPvHead = bfhBean;
            } else {
                appendAttrValue(oddPvHead, value);
            }
        } else if (isSetpointAttr) {
            if (setpointHead == null) {
                resultRows.add(bfhBean);
                setpointHead = bfhBean;
            } else {
                appendAttrValue(setpointHead, value);
            }
        } else if (isFactorAttr) {
            if (fixedPowerHead == null) {
                resultRows.add(bfhBean);
                fixedPowerHead = bfhBean;
            } else {
                appendAttrValue(fixedPowerHead, value);
            }
        } else if (inRange) {
            if (stateHead == null) {
                resultRows.add(bfhBean);
                stateHead = bfhBean;
            } else {
                appendAttrValue(stateHead, value);
            }
        } else {
            resultRows.add(bfhBean);
        }
    }

    /**
     * For 2419 and 2291, strValue stays null until appendEnumText replaces it, which always
     * happens because both are in enumStringIds. Enum text is looked up from value, which may have
     * been changed above, not from strValue.
     */
    private String formatAttrValue(int attrNo, String value) {
        String strValue = null;

        if (attrNo == 2419) {
            if ("v3".equals(MyApplication.getEquipVersion())) {
                int data = Integer.parseInt(value);
                // On v3, bit 2 of the raw value is used, e.g. "4" gives 4 >> 2 = 1 and so "1",
                // which maps to the normal status text.
                int test = data >> 2;
                value = String.valueOf(test & 0x01);
            }
        } else if (attrNo == 2291) {
            if ("v3".equals(MyApplication.getEquipVersion())) {
                int status = Integer.parseInt(value);
                // On v3, only bit 0 is kept, e.g. "3" gives "1".
                value = String.valueOf(status & 0x01);
            }
        } else if (attrNo == 12529) {
            if (value == null || value.length() == 0) {
                value = "Unknow";
            }
            strValue = value;
        } else if (attrNo == 14514) {
            strValue = formatPowerDownLimit(value);
        } else if (attrNo == 14515) {
            strValue = formatReactiveMode(value);
        } else {
            strValue = AttrRangeService.stripUnit(value);
        }

        StringBuffer rtnBuf = new StringBuffer();
        if (true == appendEnumText(activity, attrNo, value, rtnBuf))
            strValue = rtnBuf.toString();

        // These two attributes are divided by 1000 through formatScaledValue after any other
        // formatting.
        if (attrNo == 60083 || attrNo == 60084) {
            strValue = formatScaledValue(strValue, 1000) + "";
        }
        return strValue;
    }

    /**
     * 添加单个属性寄存器结果到树形视图。
     *
     * @param pageFlag     界面标记
     * @param groupValue   属性显示名
     * @param bfbBean      数据行模型
     * @param attrDefine   属性定义
     * @param registerData 寄存器读数
     * @param value        解析后的值
     */
    private void addRegisterRow(int pageFlag, String groupValue, EnergyBean bfbBean, AttrDefine attrDefine,
                                RegisterData registerData, String value) {
        final String dataValue;
        final boolean isDisableShow;

        if (MyApplication.isLegacyFirmware() && MyApplication.isOnGrid() && !TextUtils.isEmpty(cachedValue)
                && pageFlag > 1 && isRealTimeEnabled()) {
            dataValue = cachedValue;
            isDisableShow = false;
            bfbBean.setGroupEnabled(isDisableShow);
        } else {
            if (registerData.isSuccess()) {
                dataValue = AttrRangeService.stripUnit(value);
                isDisableShow = false;
                bfbBean.setGroupEnabled(isDisableShow);
                if (attrDefine.getAttrId() == 2261) {
                    DeviceParamLoader.setCachedValue(dataValue);
                }
            } else {
                dataValue = registerData.getErrMsg();
                isDisableShow = true;
                bfbBean.setGroupEnabled(isDisableShow);
                if (attrDefine.getAttrId() == 2261) {
                    DeviceParamLoader.setCachedValue(null);
                }
            }
        }

        bfbBean.setGroupId(200);
        bfbBean.setGroupName(groupValue);
        bfbBean.setGroupValue(dataValue);
        resultRows.add(bfbBean);
    }

    /**
     * Used by buildMonitorRows for 2422 and 2424, which are read again here rather than taken from
     * the batch. The frame header is set to -7 for this read and restored right after. Address
     * 33141 returns the raw data. Other addresses map "0", "1" and "2" to the PLC networking texts
     * and keep "NA" for anything else. A failed read also returns "NA".
     */
    private String readPlcState(EnergyBean bfbBean, AttrDefine attrDefine) {
        int attrRegs = attrDefine.getRegisterAddress();
        int attrTypeRes = attrDefine.getAddressLength();
        int addrLengthRes = attrDefine.getValType();
        int alluserRes = attrDefine.getModLength();
        String data = "NA";
        registerReader = new RegisterReader2();

        byte oldHeader = FrameHead.getHead();
        FrameHead.setHead((byte) -7);
        RegisterData registerData = null;
        registerData = registerReader.readRegisterWithMode(activity, attrRegs, attrTypeRes, addrLengthRes, alluserRes, 0);
        FrameHead.setHead(oldHeader);
        if (true == registerData.isSuccess()) {
            String groupName;
            if (attrRegs == 33141) {
                data = registerData.getData();
            } else {
                if ("0".equals(registerData.getData())) {// run
                    groupName = context.getResources().getString(R.string.plc_networking);
                    data = groupName;
                } else if ("1".equals(registerData.getData())) {// success
                    groupName = context.getResources().getString(R.string.plc_network_complete);
                    data = groupName;
                } else if ("2".equals(registerData.getData())) {// forbid
                    groupName = context.getResources().getString(R.string.plc_network_forbid);
                    data = groupName;
                }
                bfbBean.setGroupValue(data);
            }
        }
        return data;
    }

    /**
     * The spaced-hex value is decoded as an unsigned short mode, then an int value, then an
     * unsigned short threshold field, in that order. Mode 0 shows value / 10 as a percentage, e.g.
     * "455" gives 45.5%. Mode 1 shows value / 1000 in kW, e.g. "12345" gives 12.345 kW. Any other
     * mode gives "NA".
     */
    private String formatPowerDownLimit(String value) {
        ByteStream bs = new ByteStream(HexConvertUtil.spacedHexToBytes(value));
        String mode = DataCodec.readUShortString(bs);
        String valueStr = DataCodec.readIntString(bs);
        String fixedThreshold = DataCodec.readUShortString(bs);
        String text = "NA";
        // 0 - 功率下调百分比；1 - 固定有功功率绝对值
        if ("0".equals(mode)) {
            text = formatPowerDownText(fixedThreshold, Double.parseDouble(valueStr) / 10.0);
        } else if ("1".equals(mode)) {
            text = formatFixedPowerText(fixedThreshold,
                    Double.parseDouble(valueStr) / 1000.0);
        }
        return text;
    }

    /**
     * Uses the same field layout as formatPowerDownLimit; the value is divided by 1000 and printed
     * with three decimals, e.g. "950" gives "0.950". Mode 0 shows a PF text on v3 and v2 and an
     * empty string on other versions. Mode 2 shows Q/S. Modes 1 and 3 to 6 come from the map, and
     * any other mode gives "NA". A value that cannot be parsed counts as 0.0.
     */
    private String formatReactiveMode(String value) {
        ByteStream bs = new ByteStream(HexConvertUtil.spacedHexToBytes(value));
        String mode = DataCodec.readUShortString(bs);
        String valueStr = DataCodec.readIntString(bs);
        String fixedPowerFactor = DataCodec.readUShortString(bs);
        double doubleValue = DeviceCapabilityService.parseDoubleSafe(valueStr, 0.0);
        String formatString = formatDecimal(doubleValue / 1000.0, 3);
        String reactiveString = "";
        Map<String, String> reactiveStringMap = new HashMap<String, String>();
        reactiveStringMap.put("1",
                "Q = " + formatString + "kVar" + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.dark_no_power_)
                        + context.getString(R.string.right_bracket));
        reactiveStringMap.put("3",
                new StringBuilder().append("Q: ").append(context.getResources().getString(R.string.qu_cureve))
                        .toString());
        reactiveStringMap.put("4",
                new StringBuilder().append("Q: ").append(context.getResources().getString(R.string.cos_p_curve))
                        .toString());
        reactiveStringMap.put("5",
                new StringBuilder().append("Q: ").append(context.getResources().getString(R.string.pfu_cureve))
                        .toString());
        reactiveStringMap.put("6",
                new StringBuilder().append("Q: ").append(context.getResources().getString(R.string.qp_cureve))
                        .toString());
        // 0 - 显示 PF；2 - 显示 Q/S；其余模式按映射表取文本
        if ("0".equals(mode)) {
            if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion())) {
                reactiveString = "PF = " + formatString + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.sl_power_factor) + context.getString(R.string.right_bracket);
            } else if ("v2".equalsIgnoreCase(MyApplication.getEquipVersion())) {
                // On v2, the bracketed label is chosen by the exact text of the third field.
                if (fixedPowerFactor.equals("42321")) {
                    reactiveString = "PF = " + formatString + context.getString(R.string.left_bracket)
                            + context.getResources().getString(R.string.no_power_interface)
                            + context.getString(R.string.right_bracket);
                } else if (fixedPowerFactor.equals("40122")) {
                    reactiveString = "PF = " + formatString + context.getString(R.string.left_bracket)
                            + context.getResources().getString(R.string.no_power_remote)
                            + context.getString(R.string.right_bracket);
                } else if (fixedPowerFactor.equals("40237")) {
                    reactiveString = "PF = " + formatString + context.getString(R.string.left_bracket)
                            + context.getResources().getString(R.string.no_power_remote)
                            + context.getString(R.string.right_bracket);
                } else {
                    reactiveString = "PF = " + formatString + context.getString(R.string.left_bracket)
                            + context.getResources().getString(R.string.no_power_remote)
                            + context.getString(R.string.right_bracket);
                }
            }
        } else if ("2".equals(mode)) {
            if (fixedPowerFactor.equals("42809")) {
                reactiveString = "Q/S = " + formatString + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.dark_no_power_qs)
                        + context.getString(R.string.right_bracket);
            } else {
                reactiveString = "Q/S = " + formatString + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.no_power_qs) + context.getString(R.string.right_bracket);
            }
        } else {
            reactiveString = reactiveStringMap.get(mode);
            if (reactiveString == null) {
                reactiveString = "NA";
            }
        }

        return reactiveString;
    }

    /**
     * v3 always uses one label; v2 picks the label by the exact threshold text; other versions
     * give the bare number with "%" and no label.
     */
    private String formatPowerDownText(String fixedThreshold, double powerValue) {
        String formatString;
        if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion())) {
            formatString = "P = " + formatDecimal(powerValue, 1) + "%" + context.getString(R.string.left_bracket)
                    + activity.getResources().getString(R.string.have_power_down_value_v3)
                    + context.getString(R.string.right_bracket);
        } else if ("v2".equalsIgnoreCase(MyApplication.getEquipVersion())) {
            if ("42320".equalsIgnoreCase(fixedThreshold)) {
                formatString = "P = " + formatDecimal(powerValue, 1) + "%" + context.getString(R.string.left_bracket)
                        + activity.getResources().getString(R.string.have_power_down_value_interface_v2)
                        + context.getString(R.string.right_bracket);
            } else {
                formatString = "P = " + formatDecimal(powerValue, 1) + "%" + context.getString(R.string.left_bracket)
                        + activity.getResources().getString(R.string.have_power_down_value_remote_v2)
                        + context.getString(R.string.right_bracket);
            }

        } else {
            formatString = formatDecimal(powerValue, 1) + "%";
        }
        return formatString;
    }

    /**
     * v3 and v2 pick the bracketed label by the exact threshold text; other versions give the bare
     * kW number with no label.
     */
    private String formatFixedPowerText(String fixedPowerThreshold, double powerValue) {
        String formatString;
        if ("v3".equalsIgnoreCase(MyApplication.getEquipVersion())) {
            if ("42178".equals(fixedPowerThreshold)) {
                formatString = "P = " + formatDecimal(powerValue, 3) + "kW" + context.getString(R.string.left_bracket)
                        + context.getString(R.string.have_power_fixed_value_max) + context.getString(R.string.right_bracket);
            } else {
                formatString = "P = " + formatDecimal(powerValue, 3) + "kW" + context.getString(R.string.left_bracket)
                        + context.getString(R.string.have_power_fixed_value_v3_1) + context.getString(R.string.right_bracket);
            }

        } else if ("v2".equalsIgnoreCase(MyApplication.getEquipVersion())) {
            if ("42332".equalsIgnoreCase(fixedPowerThreshold)) {
                formatString = "P = " + formatDecimal(powerValue, 3) + "kW" + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.have_power_fixed_value_interface_v2)
                        + context.getString(R.string.right_bracket);
            } else if ("42178".equalsIgnoreCase(fixedPowerThreshold)) {
                formatString = "P = " + formatDecimal(powerValue, 3) + "kW" + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.have_power_fixed_value_max)
                        + context.getString(R.string.right_bracket);
            } else {
                formatString = "P = " + formatDecimal(powerValue, 3) + "kW" + context.getString(R.string.left_bracket)
                        + context.getResources().getString(R.string.have_power_fixed_value_remote_v2)
                        + context.getString(R.string.right_bracket);
            }
        } else {
            formatString = formatDecimal(powerValue, 3) + "kW";
        }
        return formatString;
    }

    /**
     * Appends "/" and the new value to the row's current value, e.g. "230" and "231" give
     * "230/231"; a null current value gives "/231".
     */
    private void appendAttrValue(EnergyBean bfhBean, String value) {
        StringBuffer strBuf = new StringBuffer();
        if (bfhBean.getGroupValue() != null) {
            strBuf.append(bfhBean.getGroupValue());
        }
        strBuf.append("/");
        strBuf.append(value);
        bfhBean.setGroupValue(strBuf.toString());
    }

    /**
     * Non-numeric input gives "NA". The values 0x7FFF and 0x7FFE have their own texts. Otherwise
     * -67 and above is strong, -70 to -68 medium, and below -70 weak, e.g. -72 shows the weak
     * text.
     */
    private String formatWifiSignal(String front_StrValue) {
        String back_StrValue = "NA";
        int intValue;
        try {
            intValue = Integer.parseInt(front_StrValue);
        } catch (NumberFormatException e) {
            return back_StrValue;
        }

        if (intValue == 0x7FFF) {
            back_StrValue = context.getResources().getString(R.string.wifi_no_signal);
        } else if (intValue == 0x7FFE) {
            back_StrValue = context.getResources().getString(R.string.wifi_unknown);
        } else if (intValue >= -67) {
            back_StrValue = context.getResources().getString(R.string.wifi_strong);
        } else if (intValue >= -70 && intValue < -67) {
            back_StrValue = context.getResources().getString(R.string.wifi_medium);
        } else if (intValue >= -80 && intValue < -70) {
            back_StrValue = context.getResources().getString(R.string.wifi_weak);
        } else if (intValue < -80) {
            back_StrValue = context.getResources().getString(R.string.wifi_weak);
        }
        return back_StrValue;
    }

    /**
     * Maps "0" to "NA", "1" to "3" to GPRS, WIFI and 4G, and any other value to an empty string.
     */
    private String formatNetworkType(String value) {
        String data = value;
        if (data.equals("0")) {
            data = "NA";
        } else if (data.equals("1")) {
            data = "GPRS";
        } else if (data.equals("2")) {
            data = "WIFI";
        } else if (data.equals("3")) {
            data = "4G";
        } else {
            data = "";
        }
        return data;
    }

    /**
     * Divides by 1000 before formatting, e.g. "2500" gives 2.5 before NumberFormatUtil rounds it.
     * If parsing fails, the result is "0.0"; if only the formatting fails, it is the divided
     * value's toString.
     */
    public static String formatScaledValue(String value, int digits) {
        String formatedValue = null;
        Double doubleValue = 0.0;
        try {
            doubleValue = Double.parseDouble(value);
            doubleValue /= 1000;
            formatedValue = NumberFormatUtil.formatDouble(doubleValue, digits);
        } catch (Exception e) {
            formatedValue = doubleValue.toString();
        }

        return formatedValue;

    }

    /************************** 电流属性判定 **************************/

    public boolean isCurrentAttr(int attr) {
        // Only meaningful after queryPvAttrNos has filled pvAttrNos; odd positions count as
        // current.
        int index = pvAttrNos.indexOf(attr);
        if (-1 == index) {
            return false;
        } else {
            return index % 2 != 0;
        }
    }

    /************************** 电压属性判定 **************************/

    public boolean isVoltageAttr(int attr) {
        // Even positions in pvAttrNos count as voltage, so the first PV attribute in ascending
        // order is always treated as voltage.
        int index = pvAttrNos.indexOf(attr);
        if (-1 == index) {
            return false;
        } else {
            return index % 2 == 0;
        }
    }

    /**
     * 组装实时参数页面所需的数据行列表。
     */
    public List<EnergyBean> buildMonitorRows(int pageFlag, int deviceType2) {
        // 实时参数头部置空，重新组装
        evenPvHead = null;
        oddPvHead = null;
        setpointHead = null;
        fixedPowerHead = null;
        stateHead = null;
        // Both fields must be set before reload, because queryPvAttrNos and the isPvAttr check
        // inside loadAttrDefs read them.
        deviceType = deviceType2;
        pvStringCount = DeviceCapabilityService.getInverterType(this.activity);
        // 开关头 实时参数界面
        switchHead = null;
        cosPhiHead = null;
        qCurveHead = null;
        reload(deviceType2);
        int grpCount = groupInfos.size();
        int grpLinkCount = attrGroupLinks.size();
        int attrDefineCount = attrDefs.size();

        List<RegisterData> registerValues = new ArrayList<RegisterData>();
        // Each inner list becomes a separate batch read; 14515 and 14514 share one batch, and
        // every other attribute goes into the leftover batch.
        List<List<Integer>> idGroups = new ArrayList<List<Integer>>() {
            {
                this.add(Arrays.asList(2422));
                this.add(Arrays.asList(2424));
                this.add(Arrays.asList(14515, 14514));
                this.add(Arrays.asList(2291));
            }
        };
        List<List<Integer>> lists = collectRegisterValues(registerValues, idGroups);// 属性组

        for (int i = 0; i < grpCount; i++) {// 分组名称
            EnergyBean attrBean = new EnergyBean();
            GroupInfo groupInlfo = groupInfos.get(i);
            String groupName = getLocalizedGroupName(groupInlfo);
            int groupId = groupInlfo.getGroupId();
            // For group 51 this makes a register read; a hidden group contributes neither a header
            // nor any rows.
            boolean add = isItemAvailable(groupId);
            if (!add) continue;

            attrBean.setGroupChEn(groupName);
            // Group header rows use group id 100, and attribute rows use 200 or 300, so the
            // display can tell them apart.
            attrBean.setGroupId(100);
            attrBean.setRealGroupId(groupId);
            resultRows.add(attrBean);

            for (int j = 0; j < grpLinkCount && InverterConfig.isLoading(); j++) {
                AttrGroupLink attrGroupLink = attrGroupLinks.get(j);
                // 组内属性轮询
                if (attrGroupLink.getGroupId() != groupId) {
                    continue;
                }

                int attrNo = attrGroupLink.getAttrNo();

                for (int k = 0; k < attrDefineCount && InverterConfig.isLoading(); k++) {
                    final AttrDefine attrDefine = attrDefs.get(k);
                    if (attrDefine.getAttrId() != attrNo) {
                        continue;
                    }
                    boolean foundOtherGroup = false;
                    // Attributes 14514 and 14515 are shown only when bit 6 of featureBits2 is set;
                    // every other attribute passes this check.
                    if (DeviceCapabilityService.isBitSetAt(featureBits2, 6) || (attrNo != 14514 && attrNo != 14515)) {
                        foundOtherGroup = true;
                    }

                    if (foundOtherGroup) {
                        RegisterData registerData = null;
                        // Finds the batch that contains the attribute; because lists and
                        // registerValues share indexes, the matching read result is at the same
                        // position.
                        for (int groupIndex = 0; groupIndex < lists.size(); groupIndex++) {
                            List<Integer> grpList = lists.get(groupIndex);
                            if (-1 != Integer.valueOf(grpList.indexOf(attrNo))) {
                                registerData = registerValues.get(groupIndex);
                                break;
                            }
                        }

                        // An attribute that was never put into a batch is only logged and gets no
                        // row.
                        if (null == registerData) {
                            LogUtils.logMessage("can't find " + attrNo);
                            continue;
                        }

                        addAttrRow(groupId, attrDefine, registerData, pageFlag);
                    }
                }
            }
        }
        // The load methods already close their handles during reload; this only closes the last
        // one if it is still open.
        if (true == database.isOpen()) {
            database.close();
        }
        LogUtils.logMessage("=====bean info start=====");
        for (EnergyBean bean : resultRows) {
            LogUtils.logMessage("bean:" + bean.toString());
        }

        LogUtils.logMessage("=====bean info end=====");
        return resultRows;

    }

    /**
     * 添加属性行
     *
     * @param groupId      分组ID
     * @param attrDefine   属性定义
     * @param registerData 属性寄存器数值
     * @param pageFlag     标记
     */
    private void addAttrRow(int groupId, AttrDefine attrDefine, RegisterData registerData, int pageFlag) {
        // Builds one attribute row and passes it to addRowToCategory, except 2261, which goes
        // through addRegisterRow. The value is looked up by the attribute number string used as
        // the batch key, and a failed batch or a missing value leaves "NA". 2422 and 2424 are
        // re-read by readPlcState. groupEnabled is set to false whatever the read outcome.
        int attrNo = attrDefine.getAttrId();
        String attrShowVal = "NA";
        EnergyBean bfbBean = new EnergyBean();
        String unit = attrDefine.getAttrUnit();
        bfbBean.setGroupRank(attrNo);
        bfbBean.setRealGroupId(groupId);
        String unitText = "N/A".equals(unit) ? "" : "(" + unit + ")";
        String attrShowName = getLocalizedAttrName(attrDefine) + unitText;
        registerReader = new RegisterReader2();
        String rawValue = registerData.getCompoundReadsData().get("" + attrNo);
        if (attrDefine.getAttrId() == 2261) {
            addRegisterRow(pageFlag, attrShowName, bfbBean, attrDefine, registerData, rawValue);
            return;
        }

        if (attrNo != 2422 && attrNo != 2424) {
            if (registerData.isSuccess() && rawValue != null) {
                attrShowVal = formatAttrValue(attrNo, rawValue);
            }
        } else {
            attrShowVal = readPlcState(bfbBean, attrDefine);
        }

        bfbBean.setGroupEnabled(false);
        bfbBean.setGroupName(attrShowName);
        bfbBean.setGroupValue(attrShowVal);
        // 14014, 14015, 14039 and 12527 use group id 300; every other attribute uses 200.
        if (-1 != Arrays.asList(14014, 14015, 14039, 12527).indexOf(attrNo)) {
            bfbBean.setGroupId(300);
        } else {
            bfbBean.setGroupId(200);
        }
        addRowToCategory(attrNo, bfbBean, attrShowVal);
    }

    /**
     * Unlike buildMonitorRows, this reads each attribute on its own and does not use the head
     * fields. The four StringBuffers accumulate over the whole build, so merged rows show every
     * value so far with a trailing "/", e.g. "1/" and then "1/2/". Group headers here get id 100
     * but no real group id.
     */
    public List<EnergyBean> buildDisplayRows(int pageFlag, int deviceType2) {
        deviceType = deviceType2;
        pvStringCount = DeviceCapabilityService.getInverterType(this.activity);
        reload(deviceType2);
        int grpCount = groupInfos.size();
        int grpLinkCount = attrGroupLinks.size();
        int attrDefineCount = attrDefs.size();
        StringBuffer sb_1 = new StringBuffer();
        StringBuffer sb_2 = new StringBuffer();
        StringBuffer sb_3 = new StringBuffer();
        StringBuffer sb_4 = new StringBuffer();
        for (int i = 0; i < grpCount; i++) {
            boolean add = true;
            EnergyBean attrBean = new EnergyBean();
            GroupInfo groupInlfo = groupInfos.get(i);
            String groupName;
            int groupId = groupInlfo.getGroupId();

            if (languageCode.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                groupName = groupInlfo.getGroupCh();
            } else if (languageCode.equals("JA")) {
                groupName = groupInlfo.getGroupJp();
            } else if (languageCode.equals("DE")) {
                groupName = groupInlfo.getGroupDe();
            } else if (languageCode.equals("FR")) {
                groupName = groupInlfo.getGroupFr();
            } else if (languageCode.equals("RU")) {
                groupName = groupInlfo.getGroupRu();
            } else if (languageCode.equals("KO")) {
                groupName = groupInlfo.getGroupKo();
            } else if (languageCode.equals("ES")) {
                groupName = groupInlfo.getGroupEs();
            } else {
                groupName = groupInlfo.getGroupEn();
            }
            if (TextUtils.isEmpty(groupName) || "null".equalsIgnoreCase(groupName)) {
                groupName = groupInlfo.getGroupEn();
            }
            // While connected, group 50 is skipped unless cached bit 25 is on; while disconnected,
            // group 51 is skipped. For 51 the low-update register is read next and a "0" hides it;
            // 55 is always skipped.
            if (MyApplication.isConnectFlag() && groupId == 50 && !DeviceCapabilityService.isCachedBitOn(activity, 25)) {
                continue;
            } else if (!MyApplication.isConnectFlag() && groupId == 51) {
                continue;
            }

            if (groupId == 51) {
                int addr = DeviceUtil.getLowUpdateAddr((DeviceInfo) null);
                registerReader = new RegisterReader2();
                RegisterData registerData = registerReader.readRegisterByAddress(activity, addr, 1, 9, 1);
                LogUtils.logInfo("########42167 registerData = " + registerData);
                if (registerData != null && registerData.isSuccess() && "0".equals(registerData.getData())) {
                    add = false;
                }
            }

            if (groupId == 55) {
                continue;
            }
            if (!add) {
                continue;
            }

            attrBean.setGroupChEn(groupName);
            attrBean.setGroupId(100);
            resultRows.add(attrBean);

            for (int j = 0; j < grpLinkCount && InverterConfig.isLoading(); j++) {
                AttrGroupLink attrGroupLink = attrGroupLinks.get(j);
                // 组内属性轮询
                if (attrGroupLink.getGroupId() != groupId) {
                    continue;
                }

                int attrNo = attrGroupLink.getAttrNo();

                for (int k = 0; k < attrDefineCount && InverterConfig.isLoading(); k++) {
                    final AttrDefine attrDefine = attrDefs.get(k);
                    if (attrDefine.getAttrId() != attrNo) {
                        continue;
                    }
                    EnergyBean bfbBean = new EnergyBean();

                    String unit = attrDefine.getAttrUnit();
                    if ("N/A".equals(unit)) {
                        unit = "";
                    } else {
                        unit = "(" + unit + ")";
                    }

                    String attrName;
                    if (languageCode.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                        attrName = attrDefine.getNameCh() + unit;
                    } else if (languageCode.equals("JA")) {
                        attrName = attrDefine.getNameJp() + unit;
                    } else if (languageCode.equals("DE")) {
                        attrName = attrDefine.getNameDe() + unit;
                    } else if (languageCode.equals("FR")) {
                        attrName = attrDefine.getNameFr() + unit;
                    } else if (languageCode.equals("RU")) {
                        attrName = attrDefine.getNameRu() + unit;
                    } else if (languageCode.equals("KO")) {
                        attrName = attrDefine.getNameKo() + unit;
                    } else if (languageCode.equals("ES")) {
                        attrName = attrDefine.getNameEs() + unit;
                    } else {
                        attrName = attrDefine.getNameEn() + unit;
                    }

                    if (TextUtils.isEmpty(attrName) || "null".equalsIgnoreCase(attrName)) {
                        attrName = attrDefine.getNameEn() + unit;
                    }
                    final int addr = attrDefine.getRegisterAddress();
                    final int modules = attrDefine.getAddressLength();
                    final int alluser = attrDefine.getModLength();
                    final int addrLength = attrDefine.getValType();// 获取数据类型

                    RegisterData registerData;
                    registerReader = new RegisterReader2();
                    // 14039 is read in mode 1, and the trimmed character at index 7 of the data
                    // decides the text: "0", "1" and "2" map to states and anything else to the
                    // illegal-value message. The data therefore needs at least 8 characters.
                    if (attrNo == 14039) {
                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, 1);
                        if (registerData.isSuccess()) {
                            String str = registerData.getData().substring(7, 8).trim();
                            String data = activity.getResources().getString(R.string.illegal_value_msg);
                            if ("0".equals(str)) {
                                data = activity.getResources().getString(R.string.free_state);
                            } else if ("1".equals(str)) {
                                data = activity.getResources().getString(R.string.Waiting_activation_state);
                            } else if ("2".equals(str)) {
                                data = activity.getResources().getString(R.string.activating_state);
                            }
                            bfbBean.setGroupValue(data);
                        } else {
                            bfbBean.setGroupValue(registerData.getErrMsg());
                        }
                        bfbBean.setGroupId(300);
                        bfbBean.setGroupName(attrName);
                        resultRows.add(bfbBean);
                        continue;
                    } else if (attrNo == 2417 || attrNo == 2418 || attrNo == 2420 || attrNo == 2421) {
                        if (MyApplication.isConnectFlag()) {
                            continue;
                        }
                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, 0);
                        if (registerData.isSuccess()) {
                            String dateText;
                            try {
                                dateText = AttrRangeService.formatDateTime(Long.parseLong(registerData.getData()));
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo(e.getMessage());
                                dateText = "NA";
                            }
                            registerData.setData(dateText);
                        } else {
                            registerData.setSuccess(true);
                            registerData.setData("NA");
                        }

                    } else if (attrNo == 2419) {
                        if (MyApplication.isConnectFlag()) {
                            continue;
                        }
                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, 0);
                        if (registerData.isSuccess()) {
                            String abnormal = context.getResources().getString(R.string.abnormal_status);
                            if ("1".equals(registerData.getData())) {
                                abnormal = context.getResources().getString(R.string.nomal_status);
                            }
                            registerData.setData(abnormal);
                        }

                    } else if (attrNo == 14014 || attrNo == 14015) {
                        // Read in mode -1; a successful value is also stored as the running status
                        // and shown as its status text, and a failure shows the error message with
                        // groupEnabled true.
                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, -1);
                        if (registerData != null && registerData.isSuccess()) {
                            bfbBean.setGroupValue(registerData.getData());
                            int valueInt = Integer.parseInt(registerData.getData());
                            MyApplication.setRunningStatus(valueInt);
                            String valueStr = MyApplication.getStatusText(valueInt, activity);
                            bfbBean.setGroupValue(valueStr);
                            bfbBean.setGroupEnabled(false);
                        } else if (registerData != null) {
                            bfbBean.setGroupValue(registerData.getErrMsg());
                            bfbBean.setGroupEnabled(true);
                        }
                        bfbBean.setGroupId(300);
                        bfbBean.setGroupName(attrName);
                        resultRows.add(bfbBean);
                        continue;

                    } else if (attrNo == 14087) {
                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, 0);
                        if (registerData.isSuccess()) {
                            String statusText = context.getResources().getString(R.string.disconnect);
                            if ("1".equals(registerData.getData())) {
                                statusText = context.getResources().getString(R.string.sl_close);
                            }
                            bfbBean.setGroupValue(statusText);
                        } else {
                            bfbBean.setGroupValue(registerData.getErrMsg());
                        }
                        bfbBean.setGroupId(300);
                        bfbBean.setGroupName(attrName);
                        resultRows.add(bfbBean);
                        continue;

                    } else if (attrNo == 2422 || attrNo == 2424) {
                        if (!MyApplication.isConnectFlag()) {
                            continue;
                        }
                        LogUtils.logInfo("attrNo: " + attrNo);
                        String data = "NA";

                        byte oldHeader = FrameHead.getHead();
                        FrameHead.setHead((byte) -7);

                        registerData = registerReader.readRegisterWithMode(activity, addr, modules, addrLength,
                                alluser, 0);
                        FrameHead.setHead(oldHeader);


                        if (registerData.isSuccess()) {
                            if (attrNo == 2422) {
                                if ("0".equals(registerData.getData())) {// run
                                    data = context.getResources().getString(R.string.plc_networking);
                                } else if ("1".equals(registerData.getData())) {// success
                                    data = context.getResources().getString(R.string.plc_network_complete);
                                } else if ("2".equals(registerData.getData())) {// forbid
                                    data = context.getResources().getString(R.string.plc_network_forbid);
                                }
                            } else {
                                data = registerData.getData();
                            }
                            bfbBean.setGroupValue(data);
                        } else {
                            bfbBean.setGroupValue(data);
                        }
                        bfbBean.setGroupId(200);
                        bfbBean.setGroupName(attrName);
                        resultRows.add(bfbBean);
                        continue;
                    } else {
                        registerData = registerReader.readRegisterByAddress(activity, addr, modules, addrLength,
                                alluser);
                        if (attrDefine.getAttrId() == 2261) {
                            final String dataValue;
                            // Same cache rule as in addRegisterRow, except that the raw data is
                            // cached here rather than the unit-stripped value.
                            if (MyApplication.isLegacyFirmware() && MyApplication.isOnGrid()
                                    && !TextUtils.isEmpty(cachedValue) && pageFlag > 1 && isRealTimeEnabled()) {

                                dataValue = cachedValue;
                                bfbBean.setGroupEnabled(false);
                                bfbBean.setGroupId(200);
                                bfbBean.setGroupName(attrName);
                                bfbBean.setGroupValue(dataValue);
                            } else if (registerData.isSuccess()) {
                                dataValue = registerData.getData();
                                bfbBean.setGroupEnabled(false);
                                if (attrDefine.getAttrId() == 2261) {
                                    DeviceParamLoader.setCachedValue(registerData.getData());
                                }
                                bfbBean.setGroupId(200);
                                bfbBean.setGroupName(attrName);
                                bfbBean.setGroupValue(dataValue);
                            } else {
                                dataValue = registerData.getErrMsg();
                                bfbBean.setGroupEnabled(true);
                                if (attrDefine.getAttrId() == 2261) {
                                    DeviceParamLoader.setCachedValue(null);
                                }
                                bfbBean.setGroupId(200);
                                bfbBean.setGroupName(attrName);
                                bfbBean.setGroupValue(dataValue);
                            }
                            resultRows.add(bfbBean);
                            continue;
                        }
                    }
                    String attrIdValue;
                    // A failed read shows the reader's error message and sets groupEnabled true,
                    // while a successful one sets it false.
                    if (registerData.isSuccess()) {
                        attrIdValue = registerData.getData();
                        bfbBean.setGroupEnabled(false);
                    } else {
                        attrIdValue = registerData.getErrMsg();
                        bfbBean.setGroupEnabled(true);
                    }
                    String addrName = attrName;
                    bfbBean.setGroupId(200);
                    bfbBean.setGroupName(addrName);
                    bfbBean.setGroupValue(attrIdValue);

                    boolean isFirstMerged = false;
                    boolean isShowSwitch = false;
                    boolean isShowQUCurve = false;
                    boolean isShowPCurve = false;
                    boolean isShowUCurve = false;
                    boolean isShowPfCurve = false;

                    boolean inner = false;
                    boolean inner1 = false;
                    // These number sets choose which of the four StringBuffers collects the value;
                    // each attribute still gets its own bean, but it shows the accumulated text.
                    if (attrNo == 2265 || attrNo == 2267 || attrNo == 2269 || attrNo == 2271 || attrNo == 2273
                            || attrNo == 2275 || attrNo == 14007 || attrNo == 14009 || attrNo == 5000
                            || attrNo == 5002) {
                        isFirstMerged = true;
                    }

                    if (attrNo == 2266 || attrNo == 2268 || attrNo == 2270 || attrNo == 2272 || attrNo == 2274
                            || attrNo == 2276 || attrNo == 14008 || attrNo == 14010 || attrNo == 5001
                            || attrNo == 5003) {
                        inner1 = true;
                    }

                    if (attrNo == 2280 || attrNo == 2283 || attrNo == 5008 || attrNo == 2281 || attrNo == 2284
                            || attrNo == 5009 || attrNo == 2282 || attrNo == 2285 || attrNo == 5010) {
                        inner = true;
                    }

                    if (attrNo == 2286 || attrNo == 5011 || attrNo == 2287 || attrNo == 5012 || attrNo == 2288
                            || attrNo == 5013) {
                        isShowSwitch = true;
                    }
                    if (attrNo == 2265 || attrNo == 2267 || attrNo == 2269 || attrNo == 2271 || attrNo == 2273
                            || attrNo == 2275 || attrNo == 14007) {
                        isShowQUCurve = true;
                    }
                    if (attrNo == 2266 || attrNo == 2268 || attrNo == 2270 || attrNo == 2272 || attrNo == 2274
                            || attrNo == 2276 || attrNo == 14008) {
                        isShowPCurve = true;
                    }
                    if (attrNo == 2265 || attrNo == 2267 || attrNo == 2269 || attrNo == 2271 || attrNo == 2273) {
                        isShowUCurve = true;
                    }
                    if (attrNo == 2266 || attrNo == 2268 || attrNo == 2270 || attrNo == 2272 || attrNo == 2274) {
                        isShowPfCurve = true;
                    }
                    if (isFirstMerged) {
                        sb_1.append(attrIdValue);
                        sb_1.append("/");
                        bfbBean.setGroupValue(sb_1.toString());
                    } else if (inner1) {
                        sb_2.append(attrIdValue);
                        sb_2.append("/");
                        bfbBean.setGroupValue(sb_2.toString());

                    } else if (inner) {
                        sb_3.append(attrIdValue);
                        sb_3.append("/");
                        bfbBean.setGroupValue(sb_3.toString());

                    } else if (isShowSwitch) {
                        sb_4.append(attrIdValue);
                        sb_4.append("/");
                        bfbBean.setGroupValue(sb_4.toString());
                    }

                    // Together these two flags are true exactly when deviceType2 is 1, 5, 6 or 8,
                    // whatever the connection state. For those types, rows flagged isShowPCurve or
                    // isShowQUCurve are dropped; for other types, rows flagged isShowPfCurve or
                    // isShowUCurve are dropped.
                    boolean inner2 = MyApplication.isConnectFlag()
                            && (1 == deviceType2 || 5 == deviceType2 || 6 == deviceType2 || 8 == deviceType2);
                    boolean inner3 = !MyApplication.isConnectFlag()
                            && (1 == deviceType2 || 5 == deviceType2 || 6 == deviceType2 || 8 == deviceType2);
                    if (!inner2 && !inner3) {
                        if (!isShowPfCurve && !isShowUCurve) {
                            resultRows.add(bfbBean);
                        }
                    } else if (!isShowPCurve && !isShowQUCurve) {
                        resultRows.add(bfbBean);
                    }

                }
            }
        }
        if (this.database.isOpen()) {
            this.database.close();
        }
        return resultRows;
    }

    /**
     * Returns true only when the read succeeds, its data splits on "|" into exactly two parts, and
     * the second part is "0" or "0.0"; e.g. "50|0.0" gives true and "50|3" gives false.
     */
    private boolean isRealTimeEnabled() {
        // read register value
        if (registerReader == null) {
            registerReader = new RegisterReader2();
        }
        int addr = DeviceUtil.getPmaxLimitAddr(null);
        RegisterData registerData = registerReader.readRegisterByAddress(activity, addr, 4, 10, 1000);
        if (!registerData.isSuccess()) {
            return false;
        }
        // compare register value
        String data = registerData.getData();
        String[] dataArray = data.split("\\|");
        if (dataArray.length == 2) {
            LogUtils.logInfo("RealTimePara ONE:TWO " + dataArray[0] + " : " + dataArray[1]);
            if (dataArray[1].equals("0") || dataArray[1].equals("0.0")) {
                return true;
            }
        }
        return false;
    }

    /**
     * 格式化为保留 1、2 或 3 位小数的字符串（按 decimalPoint 选择 1/2/3 位，其他值不保留小数）。
     */
    private String formatDecimal(double value, int decimalPoint) {
        DecimalFormat decimalFormat = null;
        String formatString = "";
        switch (decimalPoint) {
            case 1:
                formatString = "0.0";
                break;
            case 2:
                formatString = "0.00";
                break;
            case 3:
                formatString = "0.000";
                break;

            default:
                break;
        }
        // DecimalFormat built this way uses the default locale's symbols, so the decimal separator
        // follows the device locale, e.g. "0,950" in a German locale.
        decimalFormat = new DecimalFormat(formatString);
        return decimalFormat.format(value);
    }

    /**
     * The five number sets in these helpers do not overlap, so each attribute falls into at most
     * one of them in addRowToCategory.
     */
    private boolean isFactorAttr(int attrNo) {
        return attrNo == 2286 || attrNo == 5011 || attrNo == 2287 || attrNo == 5012 || attrNo == 2288
                || attrNo == 5013;
    }

    private boolean isSetpointAttr(int attrNo) {
        return attrNo == 60074 || attrNo == 2283 || attrNo == 5008 || attrNo == 60075 || attrNo == 2284
                || attrNo == 5009 || attrNo == 60076 || attrNo == 2285 || attrNo == 5010;
    }

    private boolean isSwitchAttr(int attrNo) {
        return attrNo == 60071 || attrNo == 60072 || attrNo == 60073
                || attrNo == 2280 || attrNo == 2281 || attrNo == 2282;
    }

    private boolean isCurveAttr1(int attrNo) {
        return attrNo == 60077 || attrNo == 60078 || attrNo == 60079;
    }

    private boolean isCurveAttr2(int attrNo) {
        return attrNo == 60080 || attrNo == 60081 || attrNo == 60082;
    }

    /**
     * 根据dongle类型判断分组是否显示
     *
     * @return 是否显示
     */
    boolean isAttrAllowed(int attr, int dongleType) {
        // Called with group ids from loadGroupInfo. Group 106 needs dongle type 1 or 3, 111 needs
        // 2, and 107 any nonzero type; every other group is allowed.
        boolean allowed = true;
        if (106 == attr) {
            if (3 != dongleType && 1 != dongleType) {
                allowed = false;
            }
        } else if (111 == attr) {
            if (2 != dongleType) {
                allowed = false;
            }
        } else if (107 == attr) {
            if (dongleType == 0) {
                allowed = false;
            }
        }
        return allowed;
    }

    /**
     * Covers the 24 numbers 60237 to 60260; loadAttrDefs keeps only the first pvStringCount of
     * them, through isPvAttr.
     */
    public boolean isInRange(int attrNo) {
        return attrNo >= 60237 && attrNo < 60261;
    }
}
