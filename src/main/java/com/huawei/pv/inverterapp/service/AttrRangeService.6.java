package com.huawei.pv.inverterapp.service;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.AttrDefine2;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// Queries that read rated capacity, grid code and setting parameter rows from the local database.
public class AttrRangeService {

    /**
     * Bound to the deviceType placeholder of every setting query. getGridCodeParams reads
     * tbl_GridCodePara_sun8000 only when this equals "Sun8000Setting".
     */
    private String deviceType = "Sun2000";

    private DatabaseHelper dbHelper;

    private ArrayList<DeviceInfo> deviceGroupList;

    private ArrayList<DeviceInfo> dataList;

    private ArrayList<DeviceInfo> attrList;

    private ArrayList<DeviceInfo> groupList;

    private String language;

    // Device set while getSettingParamsWithParam reads the parameter list
    private DeviceInfo currentDevice = null;

    /**
     * Each query method reassigns this field and cursor, so two queries on the same instance must
     * not overlap.
     */
    private SQLiteDatabase database;

    private Cursor cursor = null;

    /**
     * Returns the grid code numbers whose rated-capacity column for the given index is set.
     */
    public List<String> getRatedCapacity(String gridCode) {
        // index -> rated-capacity column of tbl_GridCodePara
        final String[] s = new String[]{"0", "1", "2", "3", "4", "5", "16", "17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29",
                "30", "31", "32", "33", "34", "35", "36", "37", "38", "39", "40", "41", "43",
                "44", "45", "46", "47", "48", "49", "50", "51", "52", "53", "60"};
        // Paired with s by position, so both arrays must keep the same length and order. Here "16"
        // maps to "C245KTL" and "60" to "C299KTL".
        final String[] ss = new String[]{"C20KTL", "C17KTL", "C15KTL", "C12KTL", "C10KTL", "C8KTL", "C245KTL", "C23KTL", "C28KTL", "C33KTL", "C40KTL", "C25KTL", "C30KTL", "C30KTLA", "C50KTLC1", "C22KTLUS", "C42KTL",
                "C36KTL", "C33KTLJP", "C40KTLJP", "C50KTL", "C43KTLINC1", "C247KTLJP", "C60KTL", "C45KTLUS", "C40KTLUS", "C33KTLUS", "C36KTLUS", "C55KTLHVD1", "C55KTLINHVD1", "C55KTLHVD1001",
                "C60KTLHVD1001", "CSUN200033KTLA", "CSUN200033KTLE001", "C70KTLC1", "C65KTL", "C60KTLV3", "C61KTLINC1", "C55KTL", "C48KTL", "C625KTLJP",
                "C555KTLJP", "C50KTLJP", "C299KTL"};
        final Map<String, String> sMYX = new HashMap<String, String>();
        for (int i = 0; i < s.length; i++) {
            sMYX.put(s[i], ss[i]);
        }
        // An index outside s gives null here, so the query reads "where null = 1". That matches no
        // row, and the list comes back empty.
        String ratedCapacity = sMYX.get(gridCode);
        LogUtils.logInfo("rated capacity = " + ratedCapacity);

        List<String> gridCodeList = new ArrayList<String>();

        if (null == dbHelper) {
            String error = "getRatedCapacity helper is null";
            LogUtils.logInfo(error);
            return gridCodeList;
        }
        database = dbHelper.getReadableDatabase();
        // The mapped name is spliced in as a column name because a column cannot be a bound
        // parameter. It must therefore be one of the names in ss.
        String sqlStr = "select * from tbl_GridCodePara where " + ratedCapacity + " = 1 ";
        String equipmentVersion = MyApplication.getEquipVersion();
        // With equipment version "v1", only rows with equipmentType 1 are kept.
        if ("v1".equals(equipmentVersion)) {
            sqlStr = sqlStr + " and equipmentType = 1 ";
        }

        cursor = database.rawQuery(sqlStr, new String[] {});

        while (null != cursor && cursor.moveToNext()) {
            // GridCodeNo is read as an int and returned as its decimal string, for example 12
            // becomes "12".
            gridCodeList.add("" + cursor.getInt(cursor.getColumnIndex("GridCodeNo")));
        }
        closeGroupCursor();
        closeDatabase();
        return gridCodeList;
    }

    /**
     * Same lookup as getRatedCapacity, but against tbl_GridCodePara_sun8000, with its own 16-entry
     * index table.
     */
    public List<String> getRatedCapacitySun8000(String gridCode) {
        // index -> rated-capacity column of tbl_GridCodePara_sun8000
        final String[] s = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15"};
        // Paired with s by position, for example "6" maps to "C125KTL" and "15" to "C1250KTL".
        final String[] ss = new String[]{"C20KTL", "C17KTL", "C15KTL", "C12KTL", "C10KTL", "C8KTL", "C125KTL", "C250KTL", "C375KTL", "C500KTL","C630KTL",
                "C750KTL", "C875KTL", "C1000KTL", "C1125KTL", "C1250KTL"};
        final Map<String, String> sMYX = new HashMap<String, String>();
        for (int i = 0; i < s.length; i++) {
            sMYX.put(s[i], ss[i]);
        }
        String ratedCapacityPara = sMYX.get(gridCode);
        LogUtils.logInfo("rated capacity = " + ratedCapacityPara);

        List<String> gridCodeList = new ArrayList<String>();

        if (null == dbHelper) {
            String error = "getRatedCapacitySun8000 helper is null";
            LogUtils.logInfo(error);
            return gridCodeList;
        }
        database = dbHelper.getReadableDatabase();
        String sqlStr = "select * from tbl_GridCodePara_sun8000 where " + ratedCapacityPara + " = 1 ";
        String equipmentVersion = MyApplication.getEquipVersion();
        if ("v1".equals(equipmentVersion)) {
            sqlStr = sqlStr + " and equipmentType = 1 ";
        }

        cursor = database.rawQuery(sqlStr, new String[] {});

        while (null != cursor && cursor.moveToNext()) {
            gridCodeList.add("" + cursor.getInt(cursor.getColumnIndex("GridCodeNo")));
        }
        closeGroupCursor();
        closeDatabase();
        return gridCodeList;
    }

    /**
     * Reads the grid code parameters of a group with the given device set as the current device.
     *
     * @param groupId group id
     * @param language text appended after "order by"
     * @param gridCode grid code number
     */
    public ArrayList<AttrDefine> getSettingParamsWithParam(int groupId, String language, String gridCode, int queryFlag, DeviceInfo device) {
        // currentDevice is only non-null while getGridCodeParams runs for this call.
        currentDevice = device;
        ArrayList<AttrDefine> rstGetGourpList = getGridCodeParams(groupId, language, gridCode, queryFlag);
        currentDevice = null;
        return rstGetGourpList;
    }

    /**
     * Returns the first tbl_AttrDefine row for attrNo, with the modulus, register and length
     * columns picked by the device's version. Returns null when no row matches.
     */
    public AttrDefine2 queryAttrDefine(DeviceInfo deviceInfo, int attrNo) {

        AttrDefine2 attrDefine = null;
        database = dbHelper.getReadableDatabase();
        // The column order in this select fixes the indexes read below. Adding or moving a column
        // shifts every getInt and getString after it.
        String sqlStr = "select "
                + "attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs,valType,valModbusModulus,v1_valModbusModulus,register,registerV1,addrLength,"
                + "alluser,valUnitCh,valUnitEn,v3_valModbusModulus,registerV3,addrLengthV3 from tbl_AttrDefine where attrNo = ?";
        Cursor cursor = database.rawQuery(sqlStr, new String[] {"" + attrNo});

        // On an empty result, isAfterLast is already true, so the loop is skipped and null is
        // returned.
        cursor.moveToFirst();

        String version = InverterConfig.getVersionByCode(deviceInfo.getModel());

        while (!cursor.isAfterLast()) {
            String nameEn = cursor.getString(1);
            String nameCh = cursor.getString(2);
            String nameFr = cursor.getString(3);
            String nameDe = cursor.getString(4);
            String nameJp = cursor.getString(5);
            String nameRu = cursor.getString(6);
            String nameKo = cursor.getString(7);
            String nameEs = cursor.getString(8);
            int valType = cursor.getInt(9);

            int valModbusModulus = 1;
            int register = 0;
            int addrLength = 1;

            // "v2" reads columns 10, 12 and 14. "v3" reads 18, 19 and 20. Every other version,
            // including null, reads 11, 13 and 14, so v2 and the default share addrLength.
            if ("v2".equals(version)) {
                valModbusModulus = cursor.getInt(10);
                register = cursor.getInt(12);
                addrLength = cursor.getInt(14);
            }
            else if ("v3".equals(version)) {
                valModbusModulus = cursor.getInt(18);
                register = cursor.getInt(19);
                addrLength = cursor.getInt(20);
            } else {
                valModbusModulus = cursor.getInt(11);
                register = cursor.getInt(13);
                addrLength = cursor.getInt(14);
            }

            int alluser = cursor.getInt(15);
            String valUnitCh = cursor.getString(16);
            String valUnitEn = cursor.getString(17);

            attrDefine = new AttrDefine2(attrNo, nameEn, nameCh, nameFr, nameDe, nameJp, nameRu, nameKo, nameEs, valType, valModbusModulus, register, addrLength,
                    alluser, valUnitCh, valUnitEn);
            // Only the first matching row is used.
            break;
        }

        cursor.close();
        database.close();
        return attrDefine;

    }

    /**
     * Builds the setting parameter query for the logged-in user.
     *
     * @param language text appended after "order by"
     * @return the query
     */
    private String buildSettingQuery(String language) {
        // Base text used when the user name is none of the three roles below. It has no role
        // filter, no placeholders and no "order by".
        String sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";

        // Each role sees rows flagged for that role or flagged alluser. Operator uses commonuser,
        // Engineer uses adminUser and Admin uses specialuser. The two placeholders are deviceType
        // and then groupid.
        if (MyApplication.getOrLoadUserName().equals("Operator")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.commonuser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        } else if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.adminUser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        } else if (MyApplication.getOrLoadUserName().equals("Admin")) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and (tbl_AttrDefine.specialuser = 1 or tbl_AttrDefine.alluser = 1) and deviceType = ? and tbl_ConfingPara.groupid = ?) order by ";
        }

        // The language text is appended after "order by", so it must be a valid ordering term.
        sqlStr = sqlStr + language;
        return sqlStr;
    }

    /**
     * Returns the parameters of one group visible to the current user, or an empty list when
     * dbHelper is null. The database is left open here, but the cursor is closed.
     */
    public ArrayList<AttrDefine> querySettingParams(int groupId, String language) {
        ArrayList<AttrDefine> gourpList = new ArrayList<>();
        if (null == dbHelper) {
            String error = "getSettingParamList helper is null";
            LogUtils.logInfo(error);
            return gourpList;
        }
        database = dbHelper.getReadableDatabase();
        ArrayList<AttrDefine> rstGetGourpList = gourpList;
        String sqlStr = buildSettingQuery(language);
        // The argument order must match the placeholders built by buildSettingQuery: deviceType
        // first, then groupid.
        cursor = database.rawQuery(sqlStr, new String[] {deviceType, groupId + ""});
        if (null != cursor) {
            rstGetGourpList = readParamList(cursor, groupId);
        }

        closeGroupCursor();

        return rstGetGourpList;

    }

    /**
     * Loads the group's parameters and then applies the ranges of the given grid code. The grid
     * code table follows deviceType.
     */
    public ArrayList<AttrDefine> getGridCodeParams(int groupId, String language, String gridCode,
                                                   int queryFlag) {

        ArrayList<AttrDefine> attrDefines = querySettingParams(groupId, language);

        String gridCodeSql;
        if ("Sun8000Setting".equals(deviceType)) {
            gridCodeSql = "select * from tbl_GridCodePara_sun8000 where GridCodeNo = ?";
        } else {
            gridCodeSql = "select * from tbl_GridCodePara where GridCodeNo = ?";
        }
        String equipmentVersion = MyApplication.getEquipVersion();
        // With equipment version "v3", ranges are applied without queryFlag. Other versions pass
        // queryFlag on to filterAndApplyRanges.
        if ("v3".equals(equipmentVersion)) {
            return applyRanges(attrDefines, gridCodeSql, gridCode);
        } else {
            return filterAndApplyRanges(attrDefines, gridCodeSql, gridCode, queryFlag);
        }
    }

    /**
     * Reads the fixed set of groups for deviceType with no per-user filter, then applies the grid
     * code ranges. Returns an empty list when dbHelper is null.
     */
    public ArrayList<AttrDefine> queryDeviceParams(String language, String gridCode, int queryFlag) {
        ArrayList<AttrDefine> rstGroupList = new ArrayList<>();
        if (null == dbHelper) {
            String error = "getSettingParamList helper is null";
            LogUtils.logInfo(error);
            return rstGroupList;
        }
        database = dbHelper.getReadableDatabase();
        String sqlStr = "";

        // The two group lists are identical except that group 133 is only included in the else
        // branch.
        if (RegisterRuleChecker.isRestricted(60194)) {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite  from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and deviceType = ? and (tbl_ConfingPara.groupid = 57 or tbl_ConfingPara.groupid = 4 or tbl_ConfingPara.groupid = 1 "
                    + "or tbl_ConfingPara.groupid = 3 or tbl_ConfingPara.groupid = 111 or tbl_ConfingPara.groupid = 107 or tbl_ConfingPara.groupid = 23"
                    + " or tbl_ConfingPara.groupid = 74 or tbl_ConfingPara.groupid = 53 or tbl_ConfingPara.groupid = 54 or tbl_ConfingPara.groupid = 58 or tbl_ConfingPara.groupid = 106)) order by ";
        } else {
            sqlStr = "select   tbl_ConfingPara.groupid as myGroupId,tbl_ConfingPara.sortId as mySortId,tbl_AttrDefine.attrNo as myAttrNo,"
                    + "tbl_AttrDefine.nameEn as nameEn,tbl_AttrDefine.nameCh as nameCh,tbl_AttrDefine.nameFr as nameFr,tbl_AttrDefine.nameDe as nameDe,tbl_AttrDefine.nameJp as nameJp,"
                    + "tbl_AttrDefine.nameRu as nameRu,tbl_AttrDefine.nameKo as nameKo,tbl_AttrDefine.nameEs as nameEs,"
                    + "tbl_AttrDefine.valType as myValType,tbl_AttrDefine.valEnumEn as valEnumEn, tbl_AttrDefine.valEnumCh as valEnumCh, tbl_AttrDefine.valEnumFr as valEnumFr,"
                    + "tbl_AttrDefine.valEnumDe as valEnumDe,tbl_AttrDefine.valEnumJp as valEnumJp,tbl_AttrDefine.valEnumRu as valEnumRu,tbl_AttrDefine.valEnumKo as valEnumKo,"
                    + "tbl_AttrDefine.valEnumEs as valEnumEs,valUnitEn as valUnitEn,valUnitCh as valUnitCh,defaultVal as myDefaultVal,addrLength as myAddrLength,addrLengthV3,valModbusModulus"
                    + " as myModLength,v1_valModbusModulus as v1_myModLength,v3_valModbusModulus as v3_myModLength,valRange as myValRange,register as myRegister, registerV3 as "
                    + "myRegisterV3, registerV1 as myRegisterV1, readWrite as myReadWrite  from (tbl_ConfingPara join tbl_AttrDefine on "
                    + "tbl_ConfingPara.attrNo = tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType "
                    + "and deviceType = ? and (tbl_ConfingPara.groupid = 57 or tbl_ConfingPara.groupid = 4 or tbl_ConfingPara.groupid = 1 or tbl_ConfingPara.groupid = 3"
                    + " or tbl_ConfingPara.groupid = 111 or tbl_ConfingPara.groupid = 107 or tbl_ConfingPara.groupid = 23 or tbl_ConfingPara.groupid = 74 or tbl_ConfingPara.groupid = 53 or tbl_ConfingPara.groupid = 54 or tbl_ConfingPara.groupid = 58 or tbl_ConfingPara.groupid = 133 or tbl_ConfingPara.groupid = 106)) order by ";
        }

        sqlStr = sqlStr + language;
        // Only one placeholder, deviceType, because the group ids are written into the query text.
        cursor = database.rawQuery(sqlStr, new String[] {deviceType});
        if (null != cursor) {
            LogUtils.logInfo("cursorLength:" + cursor.getCount());
            rstGroupList = readParamList(cursor);
            closeGroupCursor();
        }

        ArrayList<AttrDefine> attrDefines = rstGroupList;
        String equipmentVersion = MyApplication.getEquipVersion();

        // Always reads tbl_GridCodePara here, whatever deviceType is, unlike getGridCodeParams.
        String gridCodeSql = "select * from tbl_GridCodePara where GridCodeNo = ?";
        if ("v3".equals(equipmentVersion)) {
            attrDefines = applyRanges(attrDefines, gridCodeSql, gridCode);
        } else {
            attrDefines = filterAndApplyRanges(attrDefines, gridCodeSql, gridCode, queryFlag);
        }

        // Closing runs after the ranges are applied, so the database stays open while applyRanges
        // or filterAndApplyRanges runs.
        closeGroupCursor();
        closeDatabase();

        return attrDefines;
    }

}
