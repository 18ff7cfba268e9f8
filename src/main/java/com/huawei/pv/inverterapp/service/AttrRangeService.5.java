package com.huawei.pv.inverterapp.service;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.ItemTypes.ItemType;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads parameter groups and group-5 parameters from the local database. Names come from the
 * column for the current language, and rows are filtered by the permission flag of the current
 * user role. Each public method opens the database, runs its query and closes the cursor and
 * database before returning.
 */
public class AttrRangeService {
    /**
     * Group whose parameters are listed individually rather than as one group entry.
     */
    private static final int ATTRGROUP_5 = 5;

    private static final int ATTRGROUP_48 = 48;

    private static final int ATTRGROUP_49 = 49;

    /**
     * The BITTYPE constants are valType codes from tbl_AttrDefine, matched in getParamType.
     */
    private static final int BITTYPE_1 = 1;

    private static final int BITTYPE_2 = 2;

    private static final int BITTYPE_3 = 3;

    private static final int BITTYPE_4 = 4;

    private static final int BITTYPE_6 = 6;

    private static final int BITTYPE_7 = 7;

    private static final int BITTYPE_12 = 12;

    private static final int BITTYPE_15 = 15;

    private static final int BITTYPE_21 = 21;

    private static final int BITTYPE_5 = 5;

    private static final int BITTYPE_8 = 8;

    private static final int BITTYPE_9 = 9;

    private static final int BITTYPE_11 = 11;

    private static final int BITTYPE_13 = 13;

    private static final int BITTYPE_14 = 14;

    private Context context;

    private DatabaseHelper dbHelper;

    private SQLiteDatabase database;

    private ArrayList<DeviceInfo> attrList3;

    private ArrayList<DeviceInfo> groupList;

    private Cursor cursor;

    private String language;

    /**
     * Bound to every "deviceType = ?" placeholder in the queries below.
     */
    private String deviceType = "Sun2000";

    /**
     * get name language.
     *
     * @param cursor query cursor of database
     * @return name
     */
    private String getLocalizedName(Cursor cursor) {
        String name = "";
        try {
            // Chinese text is used only when the language is "ZH" and the country code is "CN".
            // "ZH" with any other country falls through to English. Any exception while reading
            // leaves the name as "".
            if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                name = cursor.getString(cursor.getColumnIndex("nameCh"));
            } else if (language.equals("JA")) {
                name = cursor.getString(cursor.getColumnIndex("nameJp"));
            } else if (language.equals("DE")) {
                name = cursor.getString(cursor.getColumnIndex("nameDe"));
            } else if (language.equals("FR")) {
                name = cursor.getString(cursor.getColumnIndex("nameFr"));
            } else if (language.equals("RU")) {
                name = cursor.getString(cursor.getColumnIndex("nameRu"));
            } else if (language.equals("KO")) {
                name = cursor.getString(cursor.getColumnIndex("nameKo"));
            } else if (language.equals("ES")) {
                name = cursor.getString(cursor.getColumnIndex("nameEs"));
            } else {
                name = cursor.getString(cursor.getColumnIndex("nameEn"));
                LogUtils.info("nameStr == " + name);
            }
        } catch (Exception exception) {
            LogUtils.info("getNameFromLoc Exception == " + exception.getMessage());
        }
        return name;
    }

    /**
     * get localized enum value.
     *
     * @param cursor query cursor of database
     * @return enum value
     */
    private String getLocalizedEnumValue(Cursor cursor) {
        // Unlike getLocalizedName there is no catch here, and a null column value passes through
        // as null.
        String enumValue = null;
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumCh"));
        } else if (language.equals("JA")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumJp"));
        } else if (language.equals("DE")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumDe"));
        } else if (language.equals("FR")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumFr"));
        } else if (language.equals("RU")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumRu"));
        } else if (language.equals("KO")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumKo"));
        } else if (language.equals("ES")) {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumEs"));
        } else {
            enumValue = cursor.getString(cursor.getColumnIndex("valEnumEn"));
        }
        // The enum text may hold two variants split by "#": protocol "v1" takes the first part and
        // "v2" the second, so "A#B" gives "A" under v1 and "B" under v2. Any other protocol
        // version leaves the whole string, "#" included. So does text like "A#", which split turns
        // into a single element.
        if (null != enumValue && enumValue.contains("#")) {
            String[] tmp = enumValue.split("#");
            if (tmp.length >= 2) {
                if (MyApplication.getProtocolVersion().equals("v1")) {
                    enumValue = tmp[0];
                } else if (MyApplication.getProtocolVersion().equals("v2")) {
                    enumValue = tmp[1];
                }
            }
        }
        return enumValue;
    }

    /**
     * get Localized BLob enum value.
     *
     * @param cursor query cursor of database
     * @return enum value
     */
    private String getLocalizedBlobEnumValue(Cursor cursor) {
        String enumValue = "";
        try {
            if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumCh")), "UTF-8");
            } else if (language.equals("JA")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumJp")), "UTF-8");
            } else if (language.equals("DE")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumDe")), "UTF-8");
            } else if (language.equals("FR")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumFr")), "UTF-8");
            } else if (language.equals("RU")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumRu")), "UTF-8");
            } else if (language.equals("KO")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumKo")), "UTF-8");
            } else if (language.equals("ES")) {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumEs")), "UTF-8");
            } else {
                enumValue = new String(cursor.getBlob(cursor.getColumnIndex("valEnumEn")), "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.info("getBlobEnumFromLoc fail:" + e.getMessage());
        }
        // Same "#" rule as the string variant. If decoding throws, the value stays "" and is
        // returned as is.
        if (enumValue.contains("#")) {
            String[] tmp = enumValue.split("#");
            if (tmp.length >= 2) {
                if (MyApplication.getProtocolVersion().equals("v1")) {
                    enumValue = tmp[0];
                } else if (MyApplication.getProtocolVersion().equals("v2")) {
                    enumValue = tmp[1];
                }
            }
        }
        return enumValue;
    }

    /**
     * get localized unit.
     *
     * @param cursor query cursor of database
     * @return unit
     */
    private String getLocalizedUnit(Cursor cursor) {
        // The English unit is read first and kept for every case except Chinese with country "CN",
        // which has the only other unit column.
        String unit = cursor.getString(cursor.getColumnIndex("valUnitEn"));
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            unit = cursor.getString(cursor.getColumnIndex("valUnitCh"));
        }
        return unit;
    }

    /**
     * get Param Type.
     *
     * @param valType parameter value
     * @return Item Type
     */
    private ItemType getParamType(int valType) {
        // Maps a valType code to the widget used to edit it. Codes 1, 2, 3, 4, 6, 7, 12, 15 and 21
        // all become edit fields. Any code not listed, such as 10, returns null, and that null is
        // stored as the item type.
        if (BITTYPE_1 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_2 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_3 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_4 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_6 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_7 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_12 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_15 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_21 == valType) {
            return ItemType.editType;
        } else if (BITTYPE_5 == valType) {
            return ItemType.spinnerType;
        } else if (BITTYPE_8 == valType) {
            return ItemType.buttonType;
        } else if (BITTYPE_9 == valType) {
            return ItemType.slipSwitchType;
        } else if (BITTYPE_11 == valType) {
            return ItemType.ipType;
        } else if (BITTYPE_13 == valType) {
            return ItemType.nextPage;
        } else if (BITTYPE_14 == valType) {
            return ItemType.textType;
        }

        return null;
    }

    /**
     * get param.
     *
     * @return param list
     */
    public List<AttrDefine> getGroupParamList() {
        LogUtils.info("--->3");
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.info("getGroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = tbl_AttrDefine"
                + ".attrNo and tbl_ConfingPara"
                + ".equipmentType = tbl_AttrDefine.equipmentType ";

        String attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")";
        Cursor attrCursor = null;
        // The role picks the permission column: Operator checks commonuser, Engineer checks
        // adminuser, Admin checks specialuser. Rows with alluser = 1 pass for each of these roles.
        // Group and parameter queries use the same column, so a role sees group 5 parameters under
        // the same rule as the other groups.
        if (MyApplication.getUserRole().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ))) order by "
                    + "sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")" + "and (tbl_AttrDefine"
                    + ".commonuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + " and deviceType = ? ";
        } else if (MyApplication.getUserRole().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ))) "
                    + " order by sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")"
                    + "and (tbl_AttrDefine"
                    + ".adminuser = 1 or tbl_AttrDefine.alluser = 1) " + "and deviceType = ? ";
        } else if (MyApplication.getUserRole().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + "and deviceType = ? ))) " + " order by sequence;";
            attrSqlStr = "select * from tbl_AttrDefine where attrNo in(" + " select distinct attrNo from "
                    + "tbl_ConfingPara where groupid = " + ATTRGROUP_5 + ")"
                    + "and (tbl_AttrDefine"
                    + ".specialuser = 1 or tbl_AttrDefine.alluser = 1) "
                    + "and deviceType = ? ";
        }

        // query group info of database
        cursor = database.rawQuery(groupSqlStr, new String[] {
                deviceType
        });
        // When the group-five query is disabled, attrCursor stays null and the result holds only
        // group entries, with no group-5 parameters.
        if (!MyApplication.isGroupFiveQueryDisabled()) {
            attrCursor = database.rawQuery(attrSqlStr, new String[] {
                    deviceType
            });
        }

        // display group info
        if (cursor != null) {
            AttrDefine attrDefine;
            // Defaulting to "" keeps the equals calls below from throwing. An empty language
            // selects the English columns.
            if (language == null) {
                language = "";
            }
            while (cursor.moveToNext()) {
                attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                // Group 5 is never added as a group entry, because its parameters are appended one
                // by one after the group loop. Callers therefore get the groups in sequence order
                // first, then the group-5 parameters.
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    // groups 48 and 49 are left out in app mode 2
                    if (MyApplication.getAppMode() == 2) {
                        if (attrDefine.getGroupId() == ATTRGROUP_48 || attrDefine.getGroupId() == ATTRGROUP_49) {
                            continue;
                        }
                    }
                    groupParamList.add(attrDefine);
                }
            }
            // The group cursor lives in the field, so it is closed through closeGroupCursor.
            // attrCursor is local and is closed directly below.
            closeGroupCursor();
        }

        // display group info parameter
        if (attrCursor != null) {
            while (attrCursor.moveToNext()) {
                // name translation
                AttrDefine attrDefine = new AttrDefine();
                attrDefine.setAttrNo(attrCursor.getInt(attrCursor.getColumnIndex("attrNo")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameEs")));
                } else {
                    attrDefine.setName(attrCursor.getString(attrCursor.getColumnIndex("nameEn")));
                }
                attrDefine.setItemType(getParamType(attrCursor.getInt(attrCursor.getColumnIndex("valType"))));
                attrDefine.setAddrLength(attrCursor.getInt(attrCursor.getColumnIndex("addrLength")));
                // Only an exact "v2" reads the register and valModbusModulus columns. Any other
                // protocol value, null included, reads the V1 columns, because "v2".equals is
                // null-safe. The enum split above instead needs an exact "v1" to pick the first
                // part.
                if ("v2".equals(MyApplication.getProtocolVersion())) {
                    attrDefine.setRegister(attrCursor.getInt(attrCursor.getColumnIndex("register")));
                    attrDefine.setModulus(attrCursor.getInt(attrCursor.getColumnIndex("valModbusModulus")));
                } else {
                    attrDefine.setRegister(attrCursor.getInt(attrCursor.getColumnIndex("registerV1")));
                    attrDefine.setModulus(attrCursor.getInt(attrCursor.getColumnIndex("v1_valModbusModulus")));
                }
                // Every parameter row is tagged group 5, because attrSqlStr only selects attrNo
                // values listed under groupid 5 in tbl_ConfingPara.
                attrDefine.setGroupId(ATTRGROUP_5);
                groupParamList.add(attrDefine);
            }
            attrCursor.close();
        }
        closeDatabase();

        return groupParamList;
    }

    /**
     * Closes the shared cursor field at most once, since an already closed cursor is skipped.
     * Close failures are only logged, so the caller still reaches closeDatabase.
     */
    private void closeGroupCursor() {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtils.info("Message:cursor--->" + e.getMessage());
            }
        }
    }

    /**
     * The parameter shadows the field of the same name, so this closes the cursor passed in, not
     * the field.
     */
    private void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            try {
                cursor.close();
            } catch (Exception e) {
                LogUtils.info("Message:cursor--->" + e.getMessage());
            }
        }
    }

    /**
     * get Parameter of group104.
     *
     * @return list of param
     */
    public List<AttrDefine> getIEC104GroupParamList() {
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.info("getIEC104GroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo ="
                + " tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";
        if (MyApplication.getUserRole().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? )  where groupid BETWEEN ? and ?)) order by sequence;";
        } else if (MyApplication.getUserRole().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order "
                    + "by sequence;";
        } else if (MyApplication.getUserRole().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                    + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType "
                    + "= tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by sequence;";
        }

        // query group cursor
        cursor = database.rawQuery(groupSqlStr, new String[] {
                "1", "1", deviceType, "62", "64"
        });

        // display group info
        if (cursor != null) {
            AttrDefine attrDefine;
            while (cursor.moveToNext()) {
                attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    groupParamList.add(attrDefine);
                }
            }
        }
        // Runs even when the query returned null, because closeGroupCursor checks for null itself.
        closeGroupCursor();
        closeDatabase();
        return groupParamList;
    }

    /**
     * get Paramater of RS485.
     *
     * @param sqlMinGID string of min GID
     * @param sqalMaxGID string of max GID
     * @return paramater list
     */
    public List<AttrDefine> getRS485GroupParamList(String sqlMinGID, String sqalMaxGID) {
        List<AttrDefine> groupParamList = new ArrayList<AttrDefine>();
        if (dbHelper == null) {
            LogUtils.info("getRS485GroupParamList helper is null");
            return groupParamList;
        }
        database = dbHelper.getReadableDatabase();

        String groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo "
                + "= tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine.equipmentType ";
        if (MyApplication.getUserRole().equals("Operator")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".commonuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? )  where groupid BETWEEN ? and ?)) order by sequence;";
        } else if (MyApplication.getUserRole().equals("Engineer")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".adminuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by "
                    + "sequence;";

        } else if (MyApplication.getUserRole().equals("Admin")) {
            groupSqlStr = "select * from tbl_GroupInfo where groupid in(select distinct groupid from "
                    + "(select * from  (tbl_ConfingPara join tbl_AttrDefine on tbl_ConfingPara.attrNo = "
                    + "tbl_AttrDefine.attrNo and tbl_ConfingPara.equipmentType = tbl_AttrDefine"
                    + ".equipmentType and (tbl_AttrDefine"
                    + ".specialuser = ? or tbl_AttrDefine.alluser = ?) "
                    + "and deviceType = ? ) where groupid BETWEEN ? and ?))  order by sequence;";
        }

        // query group info of database
        cursor = database.rawQuery(groupSqlStr, new String[] {
                "1", "1", deviceType, sqlMinGID, sqalMaxGID
        });

        // display group info
        if (cursor != null && cursor.getCount() > 0) {
            while (cursor.moveToNext()) {
                AttrDefine attrDefine = new AttrDefine();
                attrDefine.setGroupId(cursor.getInt(cursor.getColumnIndex("groupid")));
                if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupCh")));
                } else if (language.equals("JA")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupJp")));
                } else if (language.equals("DE")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupDe")));
                } else if (language.equals("FR")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupFr")));
                } else if (language.equals("RU")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupRu")));
                } else if (language.equals("KO")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupKo")));
                } else if (language.equals("ES")) {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEs")));
                } else {
                    attrDefine.setName(cursor.getString(cursor.getColumnIndex("groupEn")));
                }
                if (attrDefine.getGroupId() != ATTRGROUP_5) {
                    groupParamList.add(attrDefine);
                }
            }
        }
        closeGroupCursor();
        closeDatabase();
        return groupParamList;
    }

}
