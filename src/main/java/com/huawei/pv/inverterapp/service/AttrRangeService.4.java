package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.IdNameBean;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.util.ArrayList;
import java.util.List;

public class AttrRangeService {
    private ArrayList<DeviceInfo> cachedDevices;

    private SQLiteDatabase database;

    private ArrayList<DeviceInfo> primaryDevices;

    private ArrayList<DeviceInfo> secondaryDevices;

    private ArrayList<DeviceInfo> extraDevices;

    private ArrayList<DeviceInfo> otherDevices;

    private String deviceType = "Sun2000";

    private String marker = "-1";

    private Cursor cursor = null;

    private Activity activity;

    private Context context;

    private DatabaseHelper dbHelper;

    private String language;

    /**
     * Returns the quick-parameter groups visible to the current user role for deviceType, named in
     * the current language. Returns an empty list when the helper or the database is null.
     */
    public List<IdNameBean> getFastParamGroupList() {
        List<IdNameBean> idNameGroupList = new ArrayList<IdNameBean>();
        if (dbHelper==null){
            LogUtils.logInfo("getFastParamGroupList helper is null");
            return idNameGroupList;
        }
        database = dbHelper.getReadableDatabase();
        // DISTINCT keeps one row per group even though every visible attribute of that group joins
        // to it.
        String SQL_GET_GROUP_INFO_LIST = "select distinct tbl_GroupInfo.groupid  as myGroupId,tbl_GroupInfo.groupEn as myGroupEn,tbl_GroupInfo.groupCh as myGroupCh,tbl_GroupInfo.groupJp as myGroupJp,tbl_GroupInfo.groupDe as myGroupDe,tbl_GroupInfo.groupFr as myGroupFr,tbl_GroupInfo.groupRu as myGroupRu,tbl_GroupInfo.groupKo as myGroupKo,tbl_GroupInfo.groupEs as myGroupEs from " +
                "(select * from " +
                "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and ";
        // The visibility column depends on the role of the logged-in user
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.commonuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.adminUser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            SQL_GET_GROUP_INFO_LIST = SQL_GET_GROUP_INFO_LIST +
                    "(tbl_AttrDefine.specialuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by groupid) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid " +
                    "ORDER BY sequence";
        }
        if (database==null){
            LogUtils.logInfo("getFastParamGroupList db is null");
            return idNameGroupList;
        }
        // deviceType is bound as a query parameter rather than concatenated into the SQL. It
        // defaults to "Sun2000".
        cursor = database.rawQuery(SQL_GET_GROUP_INFO_LIST, new String[]{deviceType});
        if (cursor != null) {
            IdNameBean groupBean;
            while (cursor.moveToNext()) {
                groupBean = new IdNameBean();
                int ID = cursor.getInt(cursor.getColumnIndex("myGroupId"));
                groupBean.setId(ID);
                // Chinese names are used only when the custom path is also CN. ZH on any other
                // path falls through to English.
                if (language.equals("ZH") && MyApplication.getCustomPath().equals("CN")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupCh")));
                } else if (language.equals("JA")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupJp")));
                } else if (language.equals("DE")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupDe")));
                } else if (language.equals("FR")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupFr")));
                } else if (language.equals("RU")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupRu")));
                }else if (language.equals("KO")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupKo")));
                }else if (language.equals("ES")) {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupEs")));
                } else {
                    groupBean.setName(cursor.getString(cursor.getColumnIndex("myGroupEn")));
                }
                idNameGroupList.add(groupBean);
            }
            // The cursor and database are both held in fields, so they are released here before
            // the next query reuses them.
            closeGroupCursor();
        }
        closeDatabase();
        return idNameGroupList;
    }

    /**
     * Returns the quick parameters visible to the current user role, read through readParamList
     * with page position 0. Returns an empty list when the helper or the database is null.
     */
    public List<AttrDefine> getFastParamList() {
        List<AttrDefine> paramSettingList = new ArrayList<AttrDefine>();
        if (dbHelper==null){
            LogUtils.logInfo("getFastParamList helper is null");
            return paramSettingList;
        }
        database = dbHelper.getReadableDatabase();
        String SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                " readWrite as myReadWrite from " +
                "(select * from " +
                "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and ";
        // Each role branch rebuilds the whole statement, differing only in the visibility column.
        // Attributes come back ordered by attrNo, unlike the group list, which is ordered by
        // sequence.
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.commonuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.adminUser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            SQL_GET_PARAM_SETTING_LIST = "select attrNo  as myAttrNo,tbl_GroupInfo.groupid as myGroupId ," +
                    "nameEn as nameEn,nameCh as nameCh,nameFr as nameFr,nameDe as nameDe,nameJp as nameJp,nameRu as nameRu,nameKo as nameKo,nameEs as nameEs," +
                    "valEnumEn as valEnumEn,valEnumCh as valEnumCh,valEnumFr as valEnumFr,valEnumDe as valEnumDe,valEnumJp as valEnumJp,valEnumRu as valEnumRu,valEnumKo as valEnumKo,valEnumEs as valEnumEs," +
                    "valType as myValType,valUnitEn as valUnitEn,valUnitCh as valUnitCh," +
                    "defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3," +
                    "valModbusModulus as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength," +
                    "valRange as myValRange,register as myRegister, registerV3 as myRegisterV3, registerV1 as myRegisterV1," +
                    " readWrite as myReadWrite from " +
                    "(select * from " +
                    "(tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo " +
                    "and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType and tbl_ConfingPara.isQuickPara = 1 and " +
                    "(tbl_AttrDefine.specialuser = " + 1 + " or tbl_AttrDefine.alluser = " + 1 + ")) where deviceType = ? order by attrNo) as AttrTable " +
                    "join tbl_GroupInfo " +
                    "on tbl_GroupInfo.groupid = AttrTable.groupid";
        }
        if (database==null){
            LogUtils.logInfo("getFastParamList db is null");
            return paramSettingList;
        }
        cursor = database.rawQuery(SQL_GET_PARAM_SETTING_LIST, new String[]{deviceType});
        if (cursor != null) {
            paramSettingList = readParamList(cursor);
        }
        closeGroupCursor();
        closeDatabase();
        return paramSettingList;
    }

    /**
     * Passes page position 0, which none of the page-specific filters in the two-argument form
     * matches.
     */
    private ArrayList<AttrDefine>readParamList(Cursor cursor){
        return readParamList(cursor,0);
    }

    /**
     * Reads every remaining row of the cursor into AttrDefine items. Rows can be skipped, or
     * turned into two items for date/time attributes. The cursor is not closed here, so the caller
     * must release it.
     */
    private ArrayList<AttrDefine> readParamList(Cursor cursor, int userPagePos) {
        ArrayList<AttrDefine> attrDefineList = new ArrayList<>();
        AttrDefine attrDefine;
        while (cursor.moveToNext()) {
            int myAttrNo = cursor.getInt(cursor.getColumnIndex("myAttrNo"));
            int valType = cursor.getInt(cursor.getColumnIndex("myValType"));
            attrDefine = new AttrDefine();
            attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("myGroupId")));
            attrDefine.setAttrNo(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
            String readWrite = cursor.getString(cursor.getColumnIndex("myReadWrite"));
            // A null readWrite leaves the access mode at whatever a new AttrDefine starts with.
            if (readWrite != null) {
                if (readWrite.equals("RO")) {
                    attrDefine.setAccessMode(AttrDefine.AccessMode.READ_ONLY);
                } else if (readWrite.equals("WO")) {
                    attrDefine.setAccessMode(AttrDefine.AccessMode.WRITE_ONLY);
                } else {
                    attrDefine.setAccessMode(AttrDefine.AccessMode.READ_WRITE);
                }
            }
            // Register layout depends on the protocol version of the device
            if ("v1".equals(MyApplication.getEquipVersion())) {
                attrDefine.setRegister(cursor.getInt(cursor.getColumnIndex("myRegisterV1")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
                attrDefine.setAddrLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
                if (TextUtils.isEmpty(attrDefine.getRegister()+"")){
                    attrDefine.setRegister(cursor.getInt(cursor.getColumnIndex("myRegister")));
                    attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                    LogUtils.logInfo("read V1 register is null!use V2 registerAddress!");
                }
            } else if ("v3".equals(MyApplication.getEquipVersion())) {
                attrDefine.setRegister(cursor.getInt(cursor.getColumnIndex("myRegisterV3")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("v3_myModLength")));
                attrDefine.setAddrLength(cursor.getInt(cursor.getColumnIndex("addrLengthV3")));
            } else {
                attrDefine.setRegister(cursor.getInt(cursor.getColumnIndex("myRegister")));
                attrDefine.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                attrDefine.setAddrLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));
            }
            // Register addresses are 16-bit, so a row whose register is above 65535 cannot be
            // addressed and is left out of the list entirely.
            if (attrDefine.getRegister() > 65535 || TextUtils.isEmpty(attrDefine.getRegister() + "")) {
                continue;
            }
            // The one-argument readParamList passes 0 for userPagePos, which matches neither page,
            // so attribute 7012 is only hidden when the two-argument form is called.
            if (7012 == myAttrNo && (( MyApplication.getOrLoadUserName().equals("Admin") && 1 == userPagePos)
                    || ( MyApplication.getOrLoadUserName().equals("Engineer") && 58 == userPagePos ))){
                continue;
            }
            // This must run before setValType and getParamType below, which both read the local
            // valType. On v3, attribute 12231 is then typed as 2 whatever the database holds.
            if (12231 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                valType = 2;
            }
            // These overrides run after the version branch, so on v3 they replace the length just
            // read from addrLengthV3.
            if ((12230 == myAttrNo || 12231 == myAttrNo) && "v3".equals(MyApplication.getEquipVersion())) {
                attrDefine.setAddrLength(2);
            }
            if (60101 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())){
                attrDefine.setAddrLength(1);
            }
            // Outside login mode 3, these attributes take their register from DeviceUtil instead
            // of the database. That replaces the value chosen by the version branch above.
            if ((myAttrNo==14126 || myAttrNo==14135) && MyApplication.getLoginMode()!=3){
                attrDefine.setRegister(DeviceUtil.getPrimaryRegister((DeviceInfo) null));
            }
            if ((myAttrNo==14127 || myAttrNo==14136) && MyApplication.getLoginMode()!=3){
                attrDefine.setRegister(DeviceUtil.getSecondaryRegister((DeviceInfo) null));
            }
            attrDefine.setValType(valType);
            attrDefine.setParamType(getParamType(valType));
            attrDefine.setValue("");
            String valRange = cursor.getString(cursor.getColumnIndex("myValRange"));
            attrDefine.setValRange(valRange);
            // Date/time attributes are split into a date item and a time item
            if (10000 == myAttrNo ||
                    6087 == myAttrNo) {
                // Runs exactly twice: i == 0 adds the date item and i == 1 adds the time item.
                for (int i = 0; i <= 1; i++) {
                    if (i == 0) {
                        attrDefine.setName(context.getResources().getString(R.string.date_setting));
                        attrDefine.setUnit("");
                        attrDefine.setParamType(getParamType(valType));
                        attrDefine.setValType(valType);
                        attrDefineList.add(attrDefine);
                    } else if (1 == i) {
                        AttrDefine attrDefine1 = new AttrDefine();
                        attrDefine1.setGroupId(cursor.getInt(cursor.getColumnIndex("myGroupId")));
                        attrDefine1.setAttrNo(cursor.getInt(cursor.getColumnIndex("myAttrNo")));
                        // The time item always reads the base register and address length columns,
                        // whatever the protocol version, and is given no access mode. Only its
                        // modulus column follows the version: the base column on v2, the v1 column
                        // otherwise.
                        attrDefine1.setRegister(cursor.getInt(cursor.getColumnIndex("myRegister")));
                        attrDefine1.setAddrLength(cursor.getInt(cursor.getColumnIndex("myAddrLength")));

                        if ("v2".equals(MyApplication.getEquipVersion())) {
                            attrDefine1.setModLength(cursor.getInt(cursor.getColumnIndex("myModLength")));
                        } else {
                            attrDefine1.setModLength(cursor.getInt(cursor.getColumnIndex("v1_myModLength")));
                        }
                        attrDefine1.setName(context.getResources().getString(R.string.time_setting));
                        attrDefine1.setUnit("");
                        attrDefine1.setParamType(getParamType(valType));
                        attrDefine1.setValType(valType);
                        attrDefine1.setValue("");
                        attrDefine1.setValRange(cursor.getString(cursor.getColumnIndex("myValRange")));
                        attrDefineList.add(attrDefine1);
                    }
                }
            } else if (12280 == myAttrNo) {
                attrDefine.setName(context.getResources().getString(R.string.start_date_sun));
                attrDefine.setUnit("");
                attrDefine.setParamType(getParamType(valType));
                // valType 17 replaces the value set above, but the param type was computed from
                // the database valType and is not recomputed. The 18 used for the time items works
                // the same way.
                attrDefine.setValType(17);
                attrDefineList.add(attrDefine);
            } else if (12283 == myAttrNo) {
                attrDefine.setName(context.getResources().getString(R.string.start_time_sun));
                attrDefine.setUnit("");
                attrDefine.setParamType(getParamType(valType));
                attrDefine.setValType(18);
                attrDefineList.add(attrDefine);
            } else if (12286 == myAttrNo) {
                attrDefine.setName(context.getResources().getString(R.string.end_date_sun));
                attrDefine.setUnit("");
                attrDefine.setParamType(getParamType(valType));
                attrDefine.setValType(17);
                attrDefineList.add(attrDefine);
            } else if (12288 == myAttrNo) {
                attrDefine.setName(context.getResources().getString(R.string.end_time_sun));
                attrDefine.setUnit("");
                attrDefine.setParamType(getParamType(valType));
                attrDefine.setValType(18);
                attrDefineList.add(attrDefine);
            } else if (12282 != myAttrNo
                    && 12284 != myAttrNo
                    && 12285 != myAttrNo
                    && 12287 != myAttrNo
                    && 12289 != myAttrNo
                    && 12290 != myAttrNo) {

                String attrName = getLocalizedName(cursor);
                if (14029 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                    attrName = context.getString(R.string.afci_check_model);
                }

                // Attributes 6085 and 12072 take their enum text from the blob variant; all others
                // use the plain enum column.
                String attrValue = (6085 != myAttrNo
                                && 12072 != myAttrNo)?
                        getLocalizedEnumValue(cursor):getLocalizedBlobEnumValue(cursor);

                if (14028 == myAttrNo && "v3".equals(MyApplication.getEquipVersion())) {
                    attrValue = activity.getString(R.string.input_method);
                }

                String attrUnit = getLocalizedUnit(cursor);
                attrDefine.setName(attrName);
                attrDefine.setEnumValue(attrValue);
                // "N/A" in the unit column means no unit and is shown as an empty string.
                if (attrUnit != null && attrUnit.equals("N/A")) {
                    attrDefine.setUnit("");
                } else {
                    attrDefine.setUnit(attrUnit);
                }
                attrDefineList.add(attrDefine);
            }
        }
        return attrDefineList;
    }
}
