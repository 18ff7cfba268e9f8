package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.database.DatabaseHelper;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 属性范围service
 */
public class AttrRangeService {

    private ArrayList<DeviceInfo> attrList2;
    private ArrayList<DeviceInfo> attrListCopy;
    private DatabaseHelper dbHelper;
    private Activity activity;
    //数据库操作句柄
    private SQLiteDatabase database;
    /**
     * 数据库操作标识符
     */
    private Cursor cursor = null;
    private String language;

    /**
     * 设置属性的范围，并按远控表过滤属性
     * 
     * @param attrList 属性列表
     * @param sql sql语句
     * @param equipModel 设备型号
     * @param val 类型值
     * @return 返回属性列表
     */
    private ArrayList<AttrDefine> filterAndApplyRanges(List<AttrDefine> attrList, String sql, String equipModel,
        int val) {
        // vn and fn are read once per call and shared by every attribute in the loop.
        int vnVale = queryVnValue(sql, equipModel);
        int fnValue = queryFnValue(sql, equipModel);
        Map<String, Map<Integer, Integer>> limitMap = loadLimitMap(equipModel, sql);
        ArrayList<AttrDefine> filterAttrList = new ArrayList<AttrDefine>();
        for (int i = 0; i < attrList.size(); i++) {
            AttrDefine ad = attrList.get(i);
            ad = applyErrorFallback(ad);
            String resultRange =
                buildRangeWithVersion(ad.getAttrId(), vnVale, fnValue, ad.getModbusModulus(), val, equipModel);
            // A null range leaves the attribute's existing range untouched.
            if (resultRange != null) {
                ad.setRange(resultRange);
            }
            if (isEnabled(ad.getAttrId(), limitMap)) {
                filterAttrList.add(ad);
            }
        }
        // The caller's list is emptied here, so callers must keep only the returned list.
        // Attributes dropped by the filter have still had their range replaced above.
        attrList.clear();
        return filterAttrList;
    }

    /**
     * 获取远控表的规范值
     *
     * @param equipModel 设备型号
     * @param sql sql语句
     * @return Map<String, Map<Integer, Integer>> 返回远控表的所有属性的规范值
     */
    public Map<String, Map<Integer, Integer>> loadLimitMap(String equipModel, String sql) {
        // This relies on database already holding an open handle, and this method does not open
        // one. It replaces whatever the cursor field held before.
        cursor = database.rawQuery(sql, new String[]{equipModel});
        if (cursor != null && cursor.moveToNext()) {
            // Only the first row of the query is read. The anonymous maps are filled while this
            // statement runs, so they read that row before the cursor field is reassigned. Every
            // column named below must be in the result of sql.
            return new HashMap<String, Map<Integer, Integer>>() {
                {
                    // The v1 map holds only the two entries below. isEnabled falls back to the v2
                    // map for every other id when the version is v1.
                    put("v1", new HashMap<Integer, Integer>() {
                        {
                            put(12071, cursor.getInt(cursor.getColumnIndex("V1_TenMinOvProc")));
                            put(12061, cursor.getInt(cursor.getColumnIndex("V1_TenMinOvProc")));

                        }
                    });
                    put("v2", new HashMap<Integer, Integer>() {
                        {
                            // Each column feeds two attribute ids, so both ids are enabled or
                            // disabled together.
                            put(12071, cursor.getInt(cursor.getColumnIndex("TenMinOvProc")));
                            put(12061, cursor.getInt(cursor.getColumnIndex("TenMinOvProc")));

                            put(12063, cursor.getInt(cursor.getColumnIndex("Level1OvVn")));
                            put(12045, cursor.getInt(cursor.getColumnIndex("Level1OvVn")));

                            put(12064, cursor.getInt(cursor.getColumnIndex("Level2OvVn")));
                            put(12047, cursor.getInt(cursor.getColumnIndex("Level2OvVn")));

                            put(14016, cursor.getInt(cursor.getColumnIndex("Level3OvVn")));
                            put(14017, cursor.getInt(cursor.getColumnIndex("Level3OvVn")));

                            put(14018, cursor.getInt(cursor.getColumnIndex("Level4OvVn")));
                            put(14019, cursor.getInt(cursor.getColumnIndex("Level4OvVn")));

                            put(12065, cursor.getInt(cursor.getColumnIndex("Level1UnVn")));
                            put(12049, cursor.getInt(cursor.getColumnIndex("Level1UnVn")));

                            put(12066, cursor.getInt(cursor.getColumnIndex("Level2UnVn")));
                            put(12051, cursor.getInt(cursor.getColumnIndex("Level2UnVn")));

                            put(14020, cursor.getInt(cursor.getColumnIndex("Level3UnVn")));
                            put(14021, cursor.getInt(cursor.getColumnIndex("Level3UnVn")));

                            put(14022, cursor.getInt(cursor.getColumnIndex("Level4UnVn")));
                            put(14023, cursor.getInt(cursor.getColumnIndex("Level4UnVn")));

                            put(12067, cursor.getInt(cursor.getColumnIndex("Level1OvFn")));
                            put(12053, cursor.getInt(cursor.getColumnIndex("Level1OvFn")));

                            put(12068, cursor.getInt(cursor.getColumnIndex("Level2OvFn")));
                            put(12055, cursor.getInt(cursor.getColumnIndex("Level2OvFn")));

                            put(12069, cursor.getInt(cursor.getColumnIndex("Level1UnFn")));
                            put(12057, cursor.getInt(cursor.getColumnIndex("Level1UnFn")));

                            put(12070, cursor.getInt(cursor.getColumnIndex("Level2UnFn")));
                            put(12059, cursor.getInt(cursor.getColumnIndex("Level2UnFn")));

                            put(40113, cursor.getInt(cursor.getColumnIndex("Level3UnFn")));
                            put(40121, cursor.getInt(cursor.getColumnIndex("Level3UnFn")));

                            put(40115, cursor.getInt(cursor.getColumnIndex("Level4UnFn")));
                            put(40123, cursor.getInt(cursor.getColumnIndex("Level4UnFn")));
                        }
                    });
                }
            };
        }
        // A null return means no row matched. isEnabled then treats every attribute as enabled.
        return null;
    }

    /**
     * 是否开启
     *
     * @param addr 属性编号
     * @param limitMap 远控表的规范值
     * @return boolean 远控表是否开启读写
     */
    private boolean isEnabled(int addr, Map<String, Map<Integer, Integer>> limitMap) {
        if (limitMap == null) {
            return true;
        }

        Object enable = null;

        // Under v1 the v1 entry wins and v2 is only the fallback. Any other version, including
        // null, reads v2 only.
        if ("v1".equals(MyApplication.getEquipVersion())) {
            enable = limitMap.get("v1").get(addr);
            if (enable == null) {
                enable = limitMap.get("v2").get(addr);
            }
        } else {
            enable = limitMap.get("v2").get(addr);
        }
        // Ids that no map lists stay enabled.
        if (enable == null) {
            return true;
        }
        // Only a stored value of exactly 1 enables the attribute. 0 or any other value hides it.
        return 1 == (Integer) enable;

    }

    /**
     * 执行
     * @param attrList 属性列表
     * @param sql sql语句
     * @param equipModel 设备model
     * @return ArrayList<AttrDefine>返回所有属性
     */
    private ArrayList<AttrDefine> applyRanges(List<AttrDefine> attrList, String sql, String equipModel) {
        int vnVale = queryVnValue(sql, equipModel);
        int fnValue = queryFnValue(sql, equipModel);
        ArrayList<AttrDefine> filterAttrList = new ArrayList<AttrDefine>();
        for (int i = 0; i < attrList.size(); i++) {
            AttrDefine ad = attrList.get(i);
            String resultRange = buildRange(ad.getAttrId(), vnVale, fnValue, ad.getModbusModulus());
            if (resultRange != null) {
                ad.setRange(resultRange);
            }
            filterAttrList.add(ad);
        }
        attrList.clear();
        return filterAttrList;
    }

    /**
     * 根据vn值和fn值设置属性的范围
     *
     * @param attrId 属性addr
     * @param vn vn值
     * @param fn fn值
     * @param modbusModulus 属性的倍率
     * @return 返回属性的填充范围
     */
    private String buildRange(int attrId, int vn, int fn, int modbusModulus) {
        // Ids not listed return null, so their range stays as it was. Scaled cases multiply each
        // bound by vn or fn. For example, vn 230 gives bounds 230 and 345 for 12063 before
        // formatting.
        switch (attrId) {
            
            case 12063:
            case 12064:
            case 12071:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 12065:
            case 12066:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 14020:
            case 14022:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 12067: // 12067 是 OvFn
            case 12068:
            case 40087:
            case 40089:
            case 40091:
            case 40093:
                String fnRange = formatRange(1.0, fn, 1.2, fn, modbusModulus);
                LogUtils.logInfo("attrId == " + attrId + "fn == " + fn + "modbus == " + modbusModulus);
                return fnRange;
            case 12069:
            case 12070:
                return formatRange(0.8, fn, 1, fn, modbusModulus);
            case 14098:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 14099:
                return formatRange(0.45, vn, 1, vn, modbusModulus);
            case 14100:
                return formatRange(1, fn, 1.2, fn, modbusModulus);
            case 14101:
                return formatRange(0.8, fn, 1, fn, modbusModulus);
            case 12508:
            case 10034:
            case 10035:
                String fnFmat;
                // Only an fn of exactly 60 selects 48 to 72. Any other fn, including 50, gives 40
                // to 60, with the upper bound excluded.
                if (60 == fn) {
                    fnFmat = formatRightOpenRange(48, 1, 72, 1, modbusModulus);
                } else {
                    fnFmat = formatRightOpenRange(40, 1, 60, 1, modbusModulus);
                }
                return fnFmat;
            case 14016:
            case 14018:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 14017:
            case 14019:
            case 14021:
            case 14023:
                String resultRange;
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 7005:
            case 12074:
                return formatRange(0.033, 1, 1.5, 1, modbusModulus);
            case 7027:
            case 14001:
                return formatRange(0.1, 1, 5.0, 1, modbusModulus);
            // This is the only case that reads the device, so building ranges can block on two
            // register reads.
            case 14082:
                 resultRange = getRangeFromDevice(modbusModulus);
                return resultRange;
            case 12076:
            case 14086:
                return formatRange(0.5, vn, 1, vn, modbusModulus);
            case 40075:
            case 40077:
            case 40095:
            case 40097:
            case 40111:
            case 40121:
            case 40123:
            case 40099:
            case 40083:
            case 40085:
            case 40125:
            case 40127:
            case 12045:
            case 12047:
            case 12049:
            case 12051:
            case 12053:
            case 12055:
            case 12057:
            case 12059:
            case 12061:
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 40113:
            case 40115:
            case 40117:
            case 40119:
                return formatRange(0.8, fn, 1.0, fn, modbusModulus);
            case 40071:
            case 40073:
                return formatRange(1, vn, 1.5, vn, modbusModulus);
            case 40189:
                return formatRange(0.02, vn, 0.1, vn, modbusModulus);
            case 40079:
            case 40081:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 15013:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 12320:
                return formatRange(0, 1, 100, 1, modbusModulus);
            case 12278:
            case 12279:
            case 12230:
            case 12231:
                return formatRange(0.1, 1, 1000, 1, modbusModulus);
            default:
                return null;
        }
    }
    

    /**
     * 根据版本和类型值设置属性的范围
     *
     * @param attrId 属性编号
     * @param vn vn值
     * @param fn fn值
     * @param modbusModulus 属性的倍率
     * @param val 类型值
     * @param equipModel 设备型号
     * @return 属性的范围值
     */
    private String buildRangeWithVersion(int attrId, int vn, int fn, int modbusModulus, int val, String equipModel) {
        // This differs from buildRange in several bounds, for example 1.36 instead of 1.5 for
        // 12063. It also makes some cases depend on val, the version, or the device type.
        switch (attrId) {
            case 12063:
            case 12064:
            case 12071:
            case 12601:
            case 12602:
            case 14098:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 14016:
            case 14018:
                return formatRange(1, vn, 1.36, vn, modbusModulus);
            case 12065:
            case 12066:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 14020:
            case 14022:
                return formatRange(0.15, vn, 1, vn, modbusModulus);
            case 12069:
            case 12070:
                return formatRange(0.85, fn, 1, fn, modbusModulus);
            case 12067: // 12067 是 OvFn
            case 12068:
                String resultFmat = formatRange(1.0, fn, 1.15, fn, modbusModulus);
                LogUtils.logInfo("attrId == " + attrId + "fn ==" + fn + "modbus ==" + modbusModulus);
                return resultFmat;
            case 14017:
            case 14019:
            case 14021:
            case 14023:
                // The same time bounds apply here and to the 120xx group below. isNotCommMode(val)
                // picks the upper limit of 7200000 or 600000.
                return MyApplication.isNotCommMode(val) ?
                    formatRange(50, 1, 7200000, 1, modbusModulus) :
                    formatRange(50, 1, 600000, 1, modbusModulus);
            case 12508:
                // 12508 excludes its lower bound, while 10034 and 10035 below exclude their upper
                // bound. With fn 60 the bounds are 55 and 65, otherwise 45 and 55.
                if (60 == fn) {
                    return formatLeftOpenRange(55, 1, 65, 1, modbusModulus);
                } else {
                    return formatLeftOpenRange(45, 1, 55, 1, modbusModulus);
                }
            case 10034:
            case 10035:
                return 60 == fn ?
                    formatRightOpenRange(55, 1, 65, 1, modbusModulus) :
                    formatRightOpenRange(45, 1, 55, 1, modbusModulus);
            case 14099:
                return formatRange(0.45, vn, 0.95, vn, modbusModulus);
            case 14100:
                return formatRange(1, fn, 1.12, fn, modbusModulus);
            case 14101:
                return formatRange(0.85, fn, 1, fn, modbusModulus);
            case 10033:
                return formatRange(90, 1, 100, 1, modbusModulus);
            case 10032:
                return formatRange(100, 1, 110, 1, modbusModulus);
            case 12736:
            case 12087:
            case 12737:
            case 12088:
                return formatRange(100, 1, 115, 1, modbusModulus);
            case 12075:
                return formatRange(0, 1, 50, 1, modbusModulus);
            case 12730:
                return formatRange(3, 1, 15, 1, modbusModulus);
            case 12076:
            case 14086:
                return formatRange(0.5, vn, 0.92, vn, modbusModulus);
            case 7005:
            case 12074:
                if (MyApplication.isType8Or1Or5()) {
                    return formatRange(0.033, 1, 1.5, 1, modbusModulus);
                } else {
                    return formatRange(0.033, 1, 1.0, 1, modbusModulus);
                }
            case 12045:
            case 12047:
            case 12049:
            case 12059:
            case 12051:
            case 12053:
            case 12055:
            case 12061:
                return MyApplication.isNotCommMode(val) ?
                    formatRange(50, 1, 7200000, 1, modbusModulus) :
                    formatRange(50, 1, 600000, 1, modbusModulus);

            // Unlike the ids grouped above, 12057 always uses the 7200000 upper bound, whatever
            // val is.
            case 12057:
                return formatRange(50, 1, 7200000, 1, modbusModulus);
            case 7020:
            case 12080:
               // Under v1 the bounds are 0.05 to 1.0. Every other version gets 5 to 100.
               return "v1".equals(MyApplication.getEquipVersion()) ?
                    formatRange(0.05, 1, 1.0, 1, modbusModulus) :
                    formatRange(5, 1, 100.0, 1, modbusModulus);
            case 14001:
            case 7027:
                // Only these five val values allow an upper bound of 5.0. All others get 2.5.
                return 1 == val || 5 == val || 8 == val || 11 == val || 12 == val ?
                    formatRange(0.1, 1, 5.0, 1, modbusModulus) :
                    formatRange(0.1, 1, 2.5, 1, modbusModulus);
            case 14002:
            case 7028:
                return formatRange(0.2, 1, 20.0, 1, modbusModulus);
            case 15013:
                return formatRange(1.05, vn, 1.3, vn, modbusModulus);
            case 15014:
                return formatRange(0, 1, 6, 1, modbusModulus);
            case 12278:
            case 12279:
                // val 4 caps at 100, val 2 or 3 caps at 50, and anything else caps at 1000.
                return val == 4 ?
                    formatRange(0.1, 1, 100.0, 1, modbusModulus) :
                    val == 2 || val == 3 ?
                        formatRange(0.1, 1, 50.0, 1, modbusModulus) :
                        formatRange(0.1, 1, 1000.0, 1, modbusModulus);
            case 12083:
            case 7007:
            case 8009:
                return formatRange(20, 1, 800, 1, modbusModulus);
            case 7009:
            case 12089:
                return formatRange(0, 1, 10, 1, modbusModulus);
            case 12086:
            // Outside a Japan grid code on v2 this returns null, so the existing range is kept.
            case 7003:
                // 仅日本电网且版本为v2时设置范围
                if (DeviceCapabilityService.isJapanGridCode(equipModel)
                    && MyApplication.getEquipVersion().equals("v2")) {
                    return formatRange(150, 1, 900.0, 1, modbusModulus);
                }
                return null;
            default:
                return null;
        }
    }



    /**
     * Each bound is read separately. A failed read or an unparsable reply leaves that bound at 0
     * while the other can still succeed.
     */
    private String getRangeFromDevice(int modbusModulus) {
        RegisterData data = null;
        double min = 0;
        double max = 0;
        data = MyApplication.getInstance().getConnectionManager().readRegister(
                activity, DeviceUtil.getRangeMinRegister(null), 2, 2, 1000);
        // The parse is only tried when a reply came back and reports success.
        if (data != null && data.isSuccess()) {
            try {
                min = Double.parseDouble(data.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
            }
        }
        data = MyApplication.getInstance().getConnectionManager().readRegister(activity,
                DeviceUtil.getRangeMaxRegister(null), 2, 2, 1000);
        if (data != null && data.isSuccess()) {
            try {
                max = Double.parseDouble(data.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
            }

        }
        return "[" + NumberFormatUtil.formatByModulus(min, modbusModulus) + ","
            + NumberFormatUtil.formatByModulus(max, modbusModulus) + "]";
    }

    /**
     * 设置属性的范围
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    public String formatRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor, int modulus) {
        // Both bounds are closed. Each bound is value times factor before formatting; with fn 50,
        // 1.2 * 50 gives 60.
        return "[" + NumberFormatUtil.formatByModulus(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatByModulus(maxRange * maxRangefactor, modulus) + "]";
    }

    /**
     * 设置属性的范围（左开右闭）
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    private String formatLeftOpenRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor,
        int modulus) {
        // Left bound excluded, right bound included.
        return "(" + NumberFormatUtil.formatByModulus(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatByModulus(maxRange * maxRangefactor, modulus) + "]";
    }

    /**
     * 设置属性的范围（左闭右开）
     *
     * @param minRange 属性的最小值
     * @param minRangefactor 最小值的系数
     * @param maxRange 属性的最大值
     * @param maxRangefactor 最大值的系数
     * @param modulus 属性的倍率
     * @return 返回属性的范围
     */
    private String formatRightOpenRange(double minRange, int minRangefactor, double maxRange, int maxRangefactor,
        int modulus) {
        // Left bound included, right bound excluded.
        return "[" + NumberFormatUtil.formatByModulus(minRange * minRangefactor, modulus) + ","
            + NumberFormatUtil.formatByModulus(maxRange * maxRangefactor, modulus) + ")";
    }

    /**
     * 根据属性名称和寄存器获取属性的信息
     * 需传入属性的名称attrName(用哪国语言传取决于用哪个控件存入获取到的属性名，如英文存入就必须用英文查找)
     * 返回属性的信息：寄存器长度，对应版本的倍率，值类型，属性编号
     *
     * @param attrDefine 需传入对应语言的属性
     * @return  返回信息属性
     */
    public String getAttrInfo(AttrDefine attrDefine) {
        // Without a helper nothing is queried, and the caller gets null, the same as no match.
        if (dbHelper == null) {
            LogUtils.logInfo("getSigleByRegister helper is null");
            return null;
        }
        database = dbHelper.getReadableDatabase();
        String attrName = attrDefine.getAttrName();
        // A null name becomes an empty string because Android's rawQuery rejects null bind values.
        if (null == attrName) {
            attrName = "";
        }
        // A row matches if the register equals any of the three register columns and the name
        // equals any of the listed name columns. That lets one register and name be looked up
        // whatever the language or version.
        String sql = "select addrLength as myAddrLength,"
            + "valModbusModulus as myModLength,valType as myValType,attrNo as myAttrNo,"
            + "v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength"
            + " from tbl_AttrDefine where deviceType = 'Sun2000' "
            + "and (register = ? OR registerV1 = ? OR registerV3 = ?) "
            + "and (nameEn = ? OR nameCh = ? OR nameFr = ? OR "
            + "nameDe = ? OR nameJp = ? OR "
            + "nameRu = ? OR valEnumKo = ? OR nameEs = ?)";
        // String concatenation turns the register into text for binding. The same value is bound
        // to all three register placeholders.
        cursor = database.rawQuery(sql,
            new String[]{"" + attrDefine.getRegister(), "" + attrDefine.getRegister(), "" + attrDefine.getRegister()
                , attrName, attrName, attrName
                , attrName, attrName, attrName
                , attrName, attrName});
        // Only the first matching row is used. The result has the form length,modulus,type,attrNo.
        if (cursor.moveToNext()) {
            // The version picks the modulus column: v2 uses valModbusModulus, v3 uses the v3
            // column, and anything else, including v1, uses the v1 column.
            if ("v2".equals(MyApplication.getEquipVersion())) {
                return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                    + "," + cursor.getString(cursor.getColumnIndex("myModLength"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
            } else if ("v3".equals(MyApplication.getEquipVersion())) {
                return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                    + "," + cursor.getString(cursor.getColumnIndex("v3_myModLength"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
            } else {
                return cursor.getString(cursor.getColumnIndex("myAddrLength"))
                    + "," + cursor.getString(cursor.getColumnIndex("v1_myModLength"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myValType"))
                    + "," + cursor.getInt(cursor.getColumnIndex("myAttrNo"));
            }
        }
        // No matching row gives null.
        return null;
    }

}
