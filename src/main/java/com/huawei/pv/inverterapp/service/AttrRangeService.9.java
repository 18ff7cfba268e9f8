package com.huawei.pv.inverterapp.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DataItem;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.comm.transfer.DeviceInfo;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.database.DatabaseHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AttrRangeService {
    private Context mObj;

    private String deviceType = "Sun2000";

    private SQLiteDatabase db;

    private ArrayList<DataItem> itemList;

    private ArrayList<DataItem> cachedItemList;

    private ArrayList<DataItem> pendingItemList;

    private ArrayList<DataItem> resultItemList;

    private Cursor cursor = null;

    private DatabaseHelper helper;

    private String language;

    /**
     * Reads the localized detail information of one alarm cause.
     */
    public SettingBean getAlarmDetailInfo(int alarmid, int clearType, String lang) {
        // The returned bean is reused as a holder. Address is the reason id, type is the alarm id,
        // length is the alarm level, defaultValue is the explanation, order is
        // isDynamicAdaptation, and step is the clearing advice. When the helper is missing or no
        // row matches, an empty bean is returned.
        SettingBean bean = new SettingBean();
        if (helper == null) {
            LogUtils.info("getAlarmDetailInfo helper is null");
            return bean;
        }
        db = helper.getReadableDatabase();

        // The lang argument is matched against the deviceType column. The column set chosen below
        // depends on the language field instead, which must be non-null.
        cursor = db.rawQuery(
                "select * from tbl_AlarmExpInfo where AlarmID = ? and ReasonID = ? and deviceType =?", new String[]{
                        "" + alarmid, "" + clearType, lang});
        try {
            if (cursor != null && cursor.moveToNext()) {
                bean.setAddress(clearType);
                bean.setType(alarmid);
                bean.setLength(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
                bean.setDefaultValue(cursor.getString(cursor.getColumnIndex("AlarmExplain")));
                bean.setOrder(cursor.getInt(cursor.getColumnIndex("isDynamicAdaptation")));
                // Chinese text is used only when the language is ZH and the custom path is CN. Any
                // other combination, including ZH elsewhere, falls through to English.
                if (language.equals("ZH") && MyApplication.getCustomPath().equals("CN")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("AlarmName")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice")));
                } else if (language.equals("JA")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameJp")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Jp")));
                } else if (language.equals("DE")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameDe")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "De")));
                } else if (language.equals("FR")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameFr")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Fr")));
                } else if (language.equals("RU")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameRu")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Ru")));
                } else if (language.equals("KO")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameKo")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Ko")));
                } else if (language.equals("ES")) {
                    bean.setName(cursor.getString(cursor.getColumnIndex("alarmNameEs")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "Es")));
                } else {
                    bean.setName(cursor.getString(cursor.getColumnIndex("AlarmNameEn")));
                    bean.setStep(cursor.getString(cursor.getColumnIndex("ClearAdvice" + "En")));
                    // Only the English branch replaces the explanation with its English column.
                    // The other languages keep the AlarmExplain value read above.
                    bean.setDefaultValue(cursor.getString(cursor.getColumnIndex("AlarmExplainEn")));
                }
                closeGroupCursor();
            }
        } catch (SQLiteException e) {
            LogUtils.info("Read Database error : " + e.getMessage());
        }
        closeDatabase();
        return bean;
    }

    /**
     * Reads the active alarms from the device and turns them into display rows.
     */
    public ArrayList<HashMap<String, String>> getAlarmList(Activity activity) {
        ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        list.clear();
        DeviceInfo inputDeviceInfo = new DeviceInfo("0");
        List<WarnInfo> activeWarnsList = ResponseParser.getActiveWarns(
                FileTransfer.downloadFile(activity, "0xA1", inputDeviceInfo), true);

        int length = activeWarnsList.size();
        boolean supportAlarmCode = true;
        // A single entry that carries an error message means the device reported a failure instead
        // of alarms. The list then holds only that "error_msg" row, and no alarm rows are built.
        if (1 == length) {
            WarnInfo warnInfo = activeWarnsList.get(0);
            if (null != warnInfo) {
                RegisterData data = warnInfo.getRegisterData();
                if (null != data) {
                    String errMsg = data.getErrMsg();
                    if (null != errMsg) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("error_msg", errMsg);
                        list.add(map);
                        supportAlarmCode = false;
                    }
                }
            }
        }
        if (supportAlarmCode) {
            for (int i = 0; i < length; i++) {
                // Entries without both an alarm id and a reason id are skipped, because both are
                // parsed as ints just below.
                if (TextUtils.isEmpty(activeWarnsList.get(i).getWarnId())) {
                    continue;
                }
                if (TextUtils.isEmpty(activeWarnsList.get(i).getReasonId())) {
                    continue;
                }
                int alarmid = Integer.parseInt(activeWarnsList.get(i).getWarnId());
                int clearType = Integer.parseInt(activeWarnsList.get(i).getReasonId());
                long startTime = Long.parseLong(activeWarnsList.get(i).getStartTime());
                String level = activeWarnsList.get(i).getWarnName();
                String warnNumber = activeWarnsList.get(i).getExtraArg();
                // An empty or "0" extra argument is shown as an empty fault id.
                if (TextUtils.isEmpty(warnNumber) || "0".equals(warnNumber)) {
                    warnNumber = "";
                }
                String mWarnNo = activeWarnsList.get(i).getWarnNo();
                List<SettingBean> warList = getAlarmList(alarmid, clearType, startTime, 0L);
                // Only an exact single match from the lookup is used. Its SettingBean carries the
                // alarm id in type, the reason id in address, the level in length, and the
                // occurred and clear times in minValue and maxValue.
                if (1 == warList.size()) {
                    HashMap<String, String> warn = new HashMap<String, String>();
                    warn.put("alarm_id", "" + warList.get(0).getType());
                    warn.put("reason_id", "" + warList.get(0).getAddress());
                    warn.put("alarm_name", warList.get(0).getName());
                    warn.put("occured_time", warList.get(0).getMinValue());
                    warn.put("alarm_level", "" + warList.get(0).getLength());
                    warn.put("clear_time", "" + warList.get(0).getMaxValue());
                    // A unit of "ADMC" marks an alarm that must be cleared by hand.
                    if (!TextUtils.isEmpty(warList.get(0).getUnit())
                            && warList.get(0).getUnit().equals("ADMC")) {
                        warn.put("manual_clear", "true");
                    } else {
                        warn.put("manual_clear", "false");
                    }
                    warn.put("warn_no", mWarnNo);
                    warn.put("clear_flg", "false");
                    warn.put("fault_id", warnNumber);
                    list.add(warn);
                } else {
                    HashMap<String, String> warn = new HashMap<String, String>();
                    warn.put("alarm_id", "" + alarmid);
                    warn.put("reason_id", "" + clearType);
                    warn.put("alarm_name", "NULL");
                    warn.put("occured_time", formatDateTime(startTime));
                    warn.put("alarm_level", level);
                    warn.put("clear_time", "0");
                    warn.put("manual_clear", "false");
                    warn.put("warn_no", mWarnNo);
                    warn.put("clear_flg", "false");
                    warn.put("fault_id", warnNumber);
                    if ("1".equalsIgnoreCase(level) || "2".equalsIgnoreCase(level)
                            || "3".equalsIgnoreCase(level)) {
                        list.add(warn);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Returns the first error message found, otherwise the most severe level code
     * and the number of alarms as "level|count".
     */
    public String getAlarmStatus(List<HashMap<String, String>> alarmList) {
        String alarmstatus = "";
        String temp;
        // Any row with an error message takes precedence, and its text is returned instead of a
        // "level|count" string.
        if (alarmList != null) {
            for (int i = 0; i < alarmList.size(); i++) {
                temp = alarmList.get(i).get("error_msg");
                LogUtils.info("#############temp:" + temp);
                if (!TextUtils.isEmpty(temp)) {
                    return temp;
                }
            }
        }
        int criticalnum = 0;
        int minornum = 0;
        int warningnum = 0;
        int alarmlevel;
        HashMap<String, String> alarm;
        if (alarmList != null) {
            for (int i = 0; i < alarmList.size(); i++) {
                try {
                    alarm = alarmList.get(i);
                    alarmlevel = Integer.parseInt(alarm.get("alarm_level"));
                    // Level codes are 1 = critical, 2 = minor and 3 = warning. Rows whose level is
                    // missing or not a number are logged and left out of the counts, but they
                    // still count toward the size after the bar.
                    if (0x3 == alarmlevel) {
                        warningnum++;
                    } else if (0x2 == alarmlevel) {
                        minornum++;
                    } else if (0x1 == alarmlevel) {
                        criticalnum++;
                    }
                } catch (NumberFormatException e) {
                    LogUtils.info("" + e.toString());
                }
            }
        }
        // The most severe level present wins and is mapped to 2, 1 or 0, or to -1 when no level
        // matched. For example, levels [3, 1, 2] give "2|3", and an empty list gives "-1|0".
        temp = "-1";
        if (criticalnum > 0) {
            temp = "2";
        } else {
            if (minornum > 0) {
                temp = "1";
            } else {
                if (warningnum > 0) {
                    temp = "0";
                }
            }
        }
        // A null list returns "", not a "-1|0" status.
        if (alarmList != null) {
            temp += "|" + alarmList.size();
            alarmstatus = temp;
        }

        return alarmstatus;
    }

    public List<AttrDefine> getProductInfoList() {
        List<AttrDefine> list = new ArrayList<AttrDefine>();
        if (helper == null) {
            LogUtils.info("getProductInfoList helper is null");
            return list;
        }
        db = helper.getReadableDatabase();
        // This reads a fixed set of five attribute numbers, each shown as plain text with no unit.
        String sql = "select attrNo  as myAttrNo,nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,"
                + "nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs,valEnumEn as valEnumEn,"
                + "valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,"
                + "valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs,valType as myValType,"
                + "valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,"
                + "addrLength as myAddrLength,valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,"
                + "v3_valModbusModulus as v3_myModLength,register as myRegister, registerV1 as myRegisterV1, registerV3 as myRegisterV3 "
                + " from tbl_AttrDefine where (attrNo = 2001 or attrNo = 2003 or attrNo = 2004 or attrNo = 2028 or attrNo = 2423) and ";
        sql = appendUserFilter(sql);
        String groupIdString = deviceType;
        cursor = db.rawQuery(sql, new String[]{groupIdString});
        while (cursor != null && !cursor.isClosed() && cursor.moveToNext()) {
            AttrDefine pts = new AttrDefine();
            pts.setAttrNo(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
            pts.setItemType(ItemTypes.ItemType.textType);
            String mAttrName = getLocalizedName(cursor);
            String mAttrEnumValue = getLocalizedEnumValue(cursor);
            pts.setName(mAttrName); // 名称
            pts.setEnumValue(mAttrEnumValue);
            pts.setUnit("");
            pts.setDefaultValue(cursor.getString(cursor.getColumnIndex("myDefaultVal")));
            // The register column comes from registerV3 only on v3. Every other version, v1
            // included, uses the base register column.
            if ("v3".equals(MyApplication.getEquipVersion())) {
                pts.setRegister(cursor.getInt(cursor.getColumnIndex("myRegisterV3")));
            } else {
                pts.setRegister(cursor.getInt(cursor.getColumnIndex("myRegister")));
            }
            pts.setAddrLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
            // The modulus column is chosen per version: the base column on v2, v3_ on v3, and v1_
            // on anything else.
            if ("v2".equals(MyApplication.getEquipVersion())) {
                pts.setModulus(cursor.getInt(cursor.getColumnIndex("myModLength")));
            } else if ("v3".equals(MyApplication.getEquipVersion())) {
                pts.setModulus(cursor.getInt(cursor.getColumnIndex("v3_myModLength")));
            } else {
                pts.setModulus(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
            }
            pts.setValType(cursor.getInt(cursor.getColumnIndex("myValType")));
            list.add(pts);
        }
        closeGroupCursor();
        closeDatabase();
        return list;
    }

    /**
     * The incoming SQL must end with "and ". The clause appended here holds the only "deviceType =
     * ?" placeholder, so callers bind exactly one argument. Only the user names Operator, Engineer
     * and Admin add a clause.
     */
    private String appendUserFilter(String sql) {
        String s = sql,
                sOrderID = " order by attrNo";
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            s += "(tbl_AttrDefine.commonuser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            s += "(tbl_AttrDefine.adminUser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            s += "(tbl_AttrDefine.specialuser = 1 or tbl_AttrDefine.alluser = 1)" + " and deviceType = ?"
                    + sOrderID;
        }
        return s;
    }

    /**
     * Returns "" when the helper is missing or the group id has no row. The localized column
     * follows the same language rules as the alarm details.
     */
    public String getGroupNameFromId(int groupid) {
        String gruopName = "";
        if (helper == null) {
            LogUtils.info("getGroupNameFromId helper is null");
            return "";
        }
        db = helper.getReadableDatabase();
        cursor = db.rawQuery("select * from tbl_GroupInfo where groupid = ?", new String[]{"" + groupid});

        if (cursor.moveToNext()) {
            if (language.equals("ZH") && "CN".equals(MyApplication.getCustomPath())) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupCh"));
            } else if (language.equals("JA")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupJp"));
            } else if (language.equals("DE")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupDe"));
            } else if (language.equals("FR")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupFr"));
            } else if (language.equals("RU")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupRu"));
            } else if (language.equals("KO")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupKo"));
            } else if (language.equals("ES")) {
                gruopName = cursor.getString(cursor.getColumnIndex("groupEs"));
            } else {
                gruopName = cursor.getString(cursor.getColumnIndex("groupEn"));
            }
        }
        closeGroupCursor();
        closeDatabase();
        return gruopName;
    }

    /**
     * Formats seconds since the epoch as HH:mm:ss in GMT.
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatTime(long currtime) {
        // The input is in seconds and is scaled to milliseconds. Formatting in GMT makes the text
        // independent of the phone's zone; for example, 3661 gives "01:01:01".
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        String dateStr = formatter.format(date);
        return dateStr;
    }

    /**
     * Formats seconds since the epoch as yyyy-MM-dd in GMT.
     */
    public static String formatDate(long currtime) {
        // For example, 86400 seconds gives "1970-01-02".
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        String dateStr = formatter.format(date);
        return dateStr;
    }

    /**
     * Formats seconds since the epoch as yyyy in GMT.
     */
    public static String formatYear(long currtime) {
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        String dateStr = formatter.format(date);
        return dateStr;
    }

    /**
     * Formats seconds since the epoch as yyyy-MM-dd HH:mm:ss in GMT.
     */
    public static String formatDateTime(long currtime) {
        // For example, 90061 seconds gives "1970-01-02 01:01:01".
        Date date = new Date(currtime * 1000);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        formatter.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        String dateStr = formatter.format(date);
        return dateStr;
    }

    /**
     * Parses a yyyy-MM-dd HH:mm:ss string to milliseconds, or 0 if it cannot be parsed.
     */
    public static long parseDateTime(String dateStr) {
        // The result is in milliseconds, not seconds. No zone is set here, so the text is read in
        // the device's default zone, unlike the GMT formatting above.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date data = null;
        try {
            data = formatter.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.info(" MiddleService formatDataToLong" + e.getMessage());
        }
        if (data != null) {
            return data.getTime();
        }
        // Unparseable text yields 0, so callers cannot tell it apart from the epoch.
        return 0;
    }

    /**
     * Parses a yyyy-MM-dd string to milliseconds, or 0 if it cannot be parsed.
     */
    public static long parseDate(String dateStr) {
        // This returns milliseconds for local midnight of that day, or 0 when the text cannot be
        // parsed.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date data = null;
        try {
            data = formatter.parse(dateStr);
        } catch (ParseException e) {
            LogUtils.info(" MiddleService formatDataToLong" + e.getMessage());
        }
        if (data != null) {
            return data.getTime();
        }
        return 0;
    }

    /**
     * Only group 79 fills any list, in sortId order. For other ids the map still holds key 79,
     * with an empty list.
     */
    public Map<Integer, ArrayList<AttrDefine>> getProductAttrsByGroup(int groupId) {
        Map<Integer, ArrayList<AttrDefine>> resultMap = new HashMap<Integer, ArrayList<AttrDefine>>();
        AttrDefine attr;
        ArrayList<AttrDefine> groupListAddress = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListQ = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListX = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> groupListGroup3 = new ArrayList<AttrDefine>();
        ArrayList<AttrDefine> deviceListX = new ArrayList<AttrDefine>();

        if (helper == null) {
            LogUtils.info("getGroupNameFromId helper is null");
            return resultMap;
        }
        db = helper.getReadableDatabase();
        // The group id is an int, so concatenating it can only add digits to the query. The device
        // type is bound as a parameter.
        String sql = "select * from (select * from tbl_AttrDefine JOIN " + "tbl_ConfingPara ON "
                + "tbl_AttrDefine.attrNo=tbl_ConfingPara.attrNo) B WHERE B.groupid=" + groupId;
        sql += " and deviceType = ? order by sortId";
        cursor = db.rawQuery(sql, new String[]{deviceType});
        if (cursor != null) {

            cursor.getCount();
            while (cursor.moveToNext()) {
                attr = new AttrDefine();
                attr.setAttrNo(cursor.getInt(cursor.getColumnIndex("attrNo")));
                if (language.equals("ZH") && MyApplication.getCustomPath().equals("CN")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameCh")));
                } else if (language.equals("JA")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameJp")));
                } else if (language.equals("DE")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameDe")));
                } else if (language.equals("FR")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameFr")));
                } else if (language.equals("RU")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameRu")));
                } else if (language.equals("KO")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameKo")));
                } else if (language.equals("ES")) {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameEs")));
                } else {
                    attr.setName(cursor.getString(cursor.getColumnIndex("nameEn")));
                }
                int valType = cursor.getInt(cursor.getColumnIndex("valType"));
                attr.setItemType(getParamType(valType));
                attr.setAddrLength(cursor.getInt(cursor.getColumnIndex("addrLength")));
                String name = getLocalizedUnit(cursor);
                // A stored unit of "N/A" is shown as no unit.
                if (name.equals("N/A")) {
                    attr.setUnit("");
                } else {
                    attr.setUnit(name);
                }
                // The register and modulus follow the equipment version: base columns on v2, V3
                // columns on v3, and V1 columns otherwise. This differs from getProductInfoList,
                // where v1 reads the base register.
                if ("v2".equals(MyApplication.getEquipVersion())) {
                    attr.setRegister(cursor.getInt(cursor.getColumnIndex("register")));
                    attr.setModulus(cursor.getInt(cursor.getColumnIndex("valModbusModulus")));
                } else if ("v3".equals(MyApplication.getEquipVersion())) {
                    attr.setRegister(cursor.getInt(cursor.getColumnIndex("registerV3")));
                    attr.setModulus(cursor.getInt(cursor.getColumnIndex("v3_valModbusModulus")));
                } else {
                    attr.setRegister(cursor.getInt(cursor.getColumnIndex("registerV1")));
                    attr.setModulus(cursor.getInt(cursor.getColumnIndex("v1_valModbusModulus")));
                }
                attr.setGroupId(groupId);
                boolean isQ = attr.getAttrNo() == 2265 || attr.getAttrNo() == 2267 || attr.getAttrNo() == 2269
                        || attr.getAttrNo() == 2271 || attr.getAttrNo() == 2273 || attr.getAttrNo() == 2275
                        || attr.getAttrNo() == 14007 || attr.getAttrNo() == 14009 || attr.getAttrNo() == 14202
                        || attr.getAttrNo() == 14204 || attr.getAttrNo() == 14206 || attr.getAttrNo() == 14208;
                boolean isX = attr.getAttrNo() == 2266 || attr.getAttrNo() == 2268 || attr.getAttrNo() == 2270
                        || attr.getAttrNo() == 2272 || attr.getAttrNo() == 2274 || attr.getAttrNo() == 2276
                        || attr.getAttrNo() == 14008 || attr.getAttrNo() == 14010 || attr.getAttrNo() == 14203
                        || attr.getAttrNo() == 14205 || attr.getAttrNo() == 14207 || attr.getAttrNo() == 14209;
                boolean isXOfFour = attr.getAttrNo() == 40040 || attr.getAttrNo() == 40041
                        || attr.getAttrNo() == 40042 || attr.getAttrNo() == 40101 || attr.getAttrNo() == 40102
                        || attr.getAttrNo() == 40103;
                boolean isQOfFour = attr.getAttrNo() == 40043 || attr.getAttrNo() == 40044
                        || attr.getAttrNo() == 40045;
                if (groupId == 79) {
                    // On Sun2000, the performance entries are inserted into the address list just
                    // ahead of attribute 2279, so they appear at its sort position.
                    if (attr.getAttrNo() == 2279) {
                        boolean deviceIf = deviceType.equals("Sun2000");
                        if (deviceIf) {
                            groupListAddress.addAll(buildPerformanceList());
                        }
                    }
                    // The three attribute sets are routed to separate lists: key 300 and key 400.
                    // Q and X attributes are kept out of the address list entirely.
                    if (isXOfFour) {
                        groupListGroup3.add(attr);
                    } else if (isQOfFour) {
                        deviceListX.add(attr);
                    } else if (!isQ && !isX) {
                        groupListAddress.add(attr);
                    }

                }
            }
            cursor.close();
        }
        closeDatabase();
        // 将需要展示的数据放进map 返回
        resultMap.put(79, groupListAddress);
        // Keys 100 to 400 exist only for Sun2000. Other device types get key 79 alone.
        if (deviceType.equals("Sun2000")) {
            resultMap.put(100, groupListQ);
            resultMap.put(200, groupListX);
            resultMap.put(300, groupListGroup3);
            resultMap.put(400, deviceListX);
        }

        return resultMap;
    }

}
