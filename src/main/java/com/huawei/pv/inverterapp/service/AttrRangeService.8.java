package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import com.huawei.pv.inverterapp.bean.ModelInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.bean.SignalInfo;
import com.huawei.pv.inverterapp.comm.base.response.RegisterResult;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.database.DatabaseHelper;
import com.huawei.pv.inverterapp.ui.ProtectionParamConfig;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExceptionLogger;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Methods reuse the shared cursor and database fields and close the database when they finish, so
 * calls on one instance should not overlap.
 */
public class AttrRangeService {
    private SQLiteDatabase database;
    private ArrayList<SignalInfo> signalList;
    private ArrayList<SignalInfo> groupSignalList;
    private ArrayList<SignalInfo> filteredSignalList;
    private ArrayList<SignalInfo> sortedSignalList;
    private Activity activity;
    private Context context;
    private String language;
    private DatabaseHelper dbHelper;
    private static final String TALB_ALARMEXPINFO = "tbl_AlarmExpInfo";
    private static final String TABLE_MODEL = "tbl_ModelInfo";
    private Cursor cursor = null;
    private String deviceType = "Sun2000";

    /**
     * Uses only the first matching row and returns -1 when the query gives no row. The cursor is
     * left in the shared field.
     */
    private int queryFnValue(String sqlStr, String gridCode) {
        int fn = -1;
        cursor = database.rawQuery(sqlStr, new String[]{gridCode});
        LogUtils.logInfo("sqlStr ===" + sqlStr);
        LogUtils.logInfo("gridCode===" + gridCode);
        if (cursor != null && cursor.moveToNext()) {
            // 获取其中的值
            fn = cursor.getInt(cursor.getColumnIndex("Fn"));
            LogUtils.logInfo("fn ====" + fn);
        } else {
            LogUtils.logInfo("cursor  == null");
        }
        return fn;
    }

    /**
     * Returns 0 when the cached device is not special. Callers read 0 as "no override".
     */
    private int readFnFromUi() {
        if (!DeviceCapabilityService.isCachedDeviceSpecial()) {
            return 0;
        }
        ProtectionParamConfig protectionParamConfig = new ProtectionParamConfig();
        return protectionParamConfig.getDeviceTypeCode();
    }

    /**
     * Looks up a value in this order: the UI override, then a device read, then the database. The
     * database is queried only when the earlier steps give -1 or 0, so a device that reports 0 is
     * treated the same as a failed read.
     */
    private int queryVnValue(String sqlStr, String gridCode) {
        int vn = -1;
        // A nonzero result from readFnFromUi wins. The device and the database are then never
        // consulted.
        int readFn = readFnFromUi();
        if (readFn != 0) {
            return readFn;
        }
        RegisterResult queryResult = MyApplication.getInstance().getConnectionManager()
                .readValue(activity, DeviceUtil.getDeviceId((SignalInfo) null), 1, 1, 1);
        if (queryResult != null && queryResult.isSuccess()) {
            try {
                // Data that is not a number is mapped to -1 by the catch below, which sends the
                // lookup to the database step.
                vn = Integer.parseInt(queryResult.getData());
            } catch (Exception e) {
                LogUtils.logInfo("dealAttrRange is Exception:" + e.toString());
                vn = -1;
            }

        }

        // Fall back to the database when the device did not report a usable value
        if (vn == -1 || vn == 0) {
            cursor = database.rawQuery(sqlStr, new String[]{gridCode});
            if (cursor != null && cursor.moveToNext()) {
                // 获取其中的值
                vn = cursor.getInt(cursor.getColumnIndex("Vn"));
            }
        }

        return vn;
    }

    public RegisterResult fetchInverterValue(int type, int addr, int dataInstance, String addrValueNum,
                                             int saveChargeFlag) {

        // Type 0 with address 44002 skips the routing table. fetchRegisterValue would send 44002
        // through writeValues with last argument 5; this sends it through writeValue with last
        // argument 1.
        if (type == 0 && 44002 == addr) {
            return new RegisterWriter().writeValue(activity, addr, dataInstance, addrValueNum,
                    saveChargeFlag, false, 1);
        }
        return fetchRegisterValue(addr, dataInstance, addrValueNum, saveChargeFlag);
    }

    /**
     * 查询寄存器的值
     */
    public RegisterResult fetchRegisterValue(int addr, int dataInstance, String addrValueNum,
                                             int saveChargeFlag) {

        RegisterResult responseResult;
        RegisterWriter registerWriter = new RegisterWriter();
        // Addresses in this group take a dotted value that is split on a literal '.' into several
        // register values, e.g. "3.5.0" becomes {"3","5","0"}. String.split drops trailing empty
        // parts, so "3.5." gives only two values, and a null value throws here.
        if ((addr == 41161)
                || (addr == 41163)
                || (addr == 41165)
                || (addr == 41167)
                || (addr == 41169)
                || (addr == 41219)
                || (addr == 41221)
                || (addr == 41191)
                || (addr == 41223)
                || (addr == 41225)
                || (addr == 41227)
                || (addr == 42008)
                || (addr == 42009)
                || (addr == 42011)
                || (addr == 42013)
                || (addr == 42004)
                || (addr == 41821)
                || (addr == 41830)
                || (addr == 41832)
                || (addr == 41834)
                || (addr == 45000)
                || (addr == 41836)
                || (addr == 41838)
                || (addr == 42889)
                || (addr == 42891)
                || (addr == 43204)
                || (addr == 43206)
                || (addr == 43198)) {
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            addrValueNum.split("\\."), saveChargeFlag, 0, 4);
        } else if ((addr == 41000 && dataInstance != 1)
                || (addr == 41030)
                || (addr == 41090)
                || (addr == 41729)
                || (addr == 41333)
                || (addr == 41363)
                || (addr == 41393)
                || (addr == 41403)
                || (addr == 41461)
                || (addr == 41491)
                || (addr == 41521)
                || (addr == 41532)
                || (addr == 41562)
                || (addr == 41592)
                || (addr == 41622)
                || (addr == 41652)
                || (addr == 41682)
                || (addr == 41789)
                || (addr == 42747)
                || (addr == 41158)
                || (addr == 41178)
                || (addr == 41118)
                || (addr == 41138)
                || (addr == 41198)
                || (addr == 41218)
                || (addr == 41108)
                || (addr == 44002)
                || (addr == 44018)
                || (addr == 44034)
                || (addr == 44130)
                || (addr == 44146)
                || (addr == 41113)
                || (addr == 41855)
                || (addr == 20192)
                || (addr == 41891)
                || (addr == 41904)
                || (addr == 65524)
                || (addr == 40725)
                || (addr == 42857)
                || (addr == 43067)
                || (addr == 42825)
                || (addr == 43386)
                || (addr == 37400)
                || (addr == 43500)
                || (addr == 43516)
                || (addr == 47451)
                || (addr == 47438)
                || (addr == 43532)
                || (addr == 43548)
                || (addr == 43568)
                || (addr == 43312)
                || (addr == 43165)
                || (addr == 43148)
                || (addr == 44124)) {
            // Only these two addresses have surrounding whitespace trimmed. Every other address in
            // this group passes the caller's string through unchanged.
            String value = (addr == 43067 || addr == 42857) ? addrValueNum.trim() : addrValueNum;
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            new String[]{value}, saveChargeFlag, 0, 5);
        } else if (addr == 44050) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 5);
        } else if ((addr == 40000)
                || (addr == 42728)) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 9);
        } else if (42813 == addr
                || 42818 == addr
                || 42815 == addr
                || 42820 == addr
                || 42902 == addr
                || 42907 == addr
                || addr == 42904
                || 42909 == addr) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 10);
        } else if (43000 == addr
                || 43002 == addr) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 15);
        } else if (33002 == addr
                || 33004 == addr) {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            1, false, 15);
        } else {
            responseResult =
                    registerWriter.writeValue(activity, addr, dataInstance, addrValueNum,
                            saveChargeFlag, false, 1);
        }
        return responseResult;
    }

    /**
     * Writes only for the addresses listed below and returns null for any other address, so
     * callers must check for null. The list overlaps but is not the same as the one in
     * fetchRegisterValue: 64000, 42795 and 45027 appear only here.
     */
    public RegisterResult queryRegisterOrNull(int addr, int dataInstance, String addrValueNum,
                                              int saveChargeFlag) {

        RegisterWriter registerWriter = new RegisterWriter();
        // This sets error-table mode on the RegisterWriter class, not on the instance created
        // above. This method never resets it.
        RegisterWriter.setErrorTableMode(true);
        RegisterResult responseResult = null;
        if ((addr == 41000 && dataInstance != 1)
                || (addr == 41030)
                || (addr == 41090)
                || (addr == 41729)
                || (addr == 41333)
                || (addr == 41363)
                || (addr == 41393)
                || (addr == 41403)
                || (addr == 41461)
                || (addr == 41491)
                || (addr == 41521)
                || (addr == 41532)
                || (addr == 41562)
                || (addr == 41592)
                || (addr == 41622)
                || (addr == 41652)
                || (addr == 41682)
                || (addr == 64000)
                || (addr == 41789)
                || (addr == 42795)
                || (addr == 42747)
                || (addr == 41158)
                || (addr == 41178)
                || (addr == 41118)
                || (addr == 41138)
                || (addr == 41198)
                || (addr == 41218)
                || (addr == 41108)
                || (addr == 41113)
                || (addr == 45027)
                || (addr == 65524)
                || (addr == 40725)) {
            responseResult =
                    registerWriter.writeValues(activity, addr, dataInstance,
                            new String[]{addrValueNum}, saveChargeFlag, 0, 5);
        }
        return responseResult;
    }



    /**
     * 从数据库当中获取告警列表的值
     *
     */
    public List<SettingBean> getAlarmList(int alarmId, int resonId, long time,
                                          long endTime) {
        List<SettingBean> alarmList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmList helper is null");
            return alarmList;
        }

        database = dbHelper.getReadableDatabase();
        String alarmIdStr = "" + alarmId;
        String reasonIdStr = "" + resonId;
        // Filters by the instance's deviceType field, which starts as "Sun2000".
        // getAlarmListForDevice takes the device type from the caller instead.
        String deviceTypeID = this.deviceType;

        if (database != null && database.isOpen()) {
            cursor = database.rawQuery("select * from "
                    + TALB_ALARMEXPINFO + " where AlarmID = ? and ReasonID = ?  and deviceType =?", new String[] {
                    alarmIdStr, reasonIdStr, deviceTypeID });
        }

        // At most one row is read, so the list holds zero or one alarm. An empty list means there
        // is no helper or no matching row.
        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToNext();
            SettingBean alarm = new SettingBean();
            alarm.setReasonId(resonId);
            alarm.setAlarmId(alarmId);
            alarm.setAlarmLevel(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
            alarm.setRemoveCategories(cursor.getString(cursor
                    .getColumnIndex("RemoveCategories")));
            alarm.setStartTime(formatDateTime(time));
            alarm.setEndTime(formatDateTime(endTime));
            LogUtils.logInfo("setAlarmID == " + alarmId + "setReasonID == " + resonId);
            try {
                // Chinese names are used only when the country code is also CN; "ZH" with any
                // other country falls through to the English column. A language with no branch of
                // its own also gets English.
                if (language
                        .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("AlarmName")));
                } else if (language.equals("JA")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameJp")));
                } else if (language.equals("DE")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameDe")));
                } else if (language.equals("FR")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameFr")));
                } else if (language.equals("RU")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameRu")));
                } else if (language.equals("KO")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameKo")));
                } else if (language.equals("ES")) {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("alarmNameEs")));
                } else {
                    alarm.setAlarmName(cursor.getString(cursor
                            .getColumnIndex("AlarmNameEn")));
                }
            } catch (Exception e) {
                LogUtils.logInfo("Exception ==" + e.toString());
            }
            alarmList.add(alarm);
        }
        closeGroupCursor();
        closeDatabase();
        return alarmList;
    }

    /**
     * Differs from getAlarmList in three ways: the device type comes from the caller, it is also
     * stored on the bean, and the name lookup has no try/catch, so exceptions reach the caller.
     */
    public List<SettingBean> getAlarmListForDevice(int alarmId, int resonId, long time, long endTime,
                                                   String deviceTypeID) {
        List<SettingBean> alarmList = new ArrayList<>();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmList helper is null");
            return alarmList;
        }

        database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                + TALB_ALARMEXPINFO
                + " where AlarmID = ? and ReasonID = ? and deviceType =?", new String[] {"" + alarmId,
                "" + resonId, deviceTypeID });

        if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
            cursor.moveToNext();
            SettingBean alarm = new SettingBean();
            alarm.setReasonId(resonId);
            alarm.setAlarmId(alarmId);
            alarm.setDeviceType(deviceTypeID);
            alarm.setAlarmLevel(cursor.getInt(cursor.getColumnIndex("AlarmLevel")));
            alarm.setRemoveCategories(cursor.getString(cursor
                    .getColumnIndex("RemoveCategories")));
            alarm.setStartTime(formatDateTime(time));
            alarm.setEndTime(formatDateTime(endTime));
            if (language
                    .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("AlarmName")));
            } else if (language.equals("JA")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameJp")));
            } else if (language.equals("DE")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameDe")));
            } else if (language.equals("FR")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameFr")));
            } else if (language.equals("RU")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameRu")));
            } else if (language.equals("KO")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameKo")));
            } else if (language.equals("ES")) {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("alarmNameEs")));
            } else {
                alarm.setAlarmName(cursor.getString(cursor
                        .getColumnIndex("AlarmNameEn")));
            }
            alarmList.add(alarm);
        }
        closeGroupCursor();
        closeDatabase();
        return alarmList;
    }

    public boolean isFileTooLarge(String path, int deviceSerial) {
        File file = new File(path);
        FileInputStream in = null;
        // If the file cannot be opened or read, size stays 0 and the method reports the file as
        // not too large. available() is used as the file size.
        long size = 0;
        try {
            in = new FileInputStream(file);
            size = in.available();
        } catch (FileNotFoundException e) {
            LogUtils.logInfo("1 Import file fail!");
        } catch (IOException e) {
            LogUtils.logInfo("2 Import file fail:" + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (FileNotFoundException e) {
                LogUtils.logInfo("3 Import file fail!");
            } catch (IOException e) {
                LogUtils.logInfo("4 Import file fail:" + e.getMessage());
            }
        }
        LogUtils.logInfo("######### isFileTooLarge= " + size);

        // Type 2 allows up to 16 MB, every other type up to 1 MB
        if (deviceSerial == 2) {
            // The limits are exclusive: 16777216 is 16 × 1024 × 1024, and a file of exactly that
            // size passes. The same holds for 1048576 (1024 × 1024) below.
            if (size > 16777216L) {
                return true;
            }

        } else {
            if (size > 1048576L) {
                return true;
            }
        }
        return false;
    }

    /**
     * 从数据库当中获取当前的型号信息
     *
     */
    public ModelInfo getModel(String no) {
        ModelInfo modelInfo = new ModelInfo();

        if (null == dbHelper) {
            LogUtils.logInfo("getModel helper is null");
            return modelInfo;
        }

        database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                + TABLE_MODEL + " where No = ? ", new String[] {no });

        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToNext();
            String model = cursor.getString(cursor.getColumnIndex("Model"));
            String ratePower =
                    cursor.getString(cursor.getColumnIndex("RatedPower"));
            String pmax = cursor.getString(cursor.getColumnIndex("Pmax"));
            String qmax = cursor.getString(cursor.getColumnIndex("Qmax"));
            String maxPower = cursor.getString(cursor.getColumnIndex("MaxPower"));
            String strings = cursor.getString(cursor.getColumnIndex("Strings"));
            int mppt = cursor.getInt(cursor.getColumnIndex("MPPTNmbers"));
            modelInfo.setNo(no);
            modelInfo.setModel(model);
            modelInfo.setPmax(pmax);
            modelInfo.setQmax(qmax);
            modelInfo.setMaxPower(maxPower);
            modelInfo.setRatedPower(ratePower);
            modelInfo.setMpptNumbers(mppt);
            // The Strings column must hold an integer. Any other text throws NumberFormatException
            // out of this method.
            modelInfo.setStringCount(Integer.parseInt(strings));
            closeGroupCursor();
        }
        closeDatabase();
        return modelInfo;
    }

    /**
     * 获取告警的详情
     *
     */
    public SettingBean getAlarmDetail(int alarmId, int resonId) {
        Cursor cursor = null;
        SettingBean alarm = new SettingBean();
        if (null == dbHelper) {
            LogUtils.logInfo("getAlarmDetailInfo helper is null");
            return null;
        }

        SQLiteDatabase database = dbHelper.getReadableDatabase();
        cursor = database.rawQuery("select * from "
                        + TALB_ALARMEXPINFO
                        + " where AlarmID = ? and ReasonID = ? and deviceType = ?",
                new String[] {"" + alarmId, "" + resonId, deviceType });

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    alarm.setAlarmId(alarmId);
                    alarm.setReasonId(resonId);
                    alarm.setAlarmLevel(cursor.getInt(cursor
                            .getColumnIndex("AlarmLevel")));
                    alarm.setAlarmExplain(cursor
                            .getString(cursor.getColumnIndex("AlarmExplain")));
                    alarm.setDynamicAdaptation(cursor
                            .getInt(cursor.getColumnIndex("isDynamicAdaptation")));
                    if (language
                            .equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
                        alarm.setAlarmName(cursor.getString(cursor.getColumnIndex("AlarmName")));
                        alarm.setClearAdvice(cursor.getString(cursor
                                .getColumnIndex("ClearAdvice")));
                    } else if (language.equals("JA")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameJp")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Jp")));
                    } else if (language.equals("DE")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameDe")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "De")));
                    } else if (language.equals("FR")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameFr")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Fr")));
                    } else if (language.equals("RU")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameRu")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Ru")));
                    } else if (language.equals("KO")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameKo")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Ko")));
                    } else if (language.equals("ES")) {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("alarmNameEs")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "Es")));
                    } else {
                        alarm.setAlarmName(cursor.getString(cursor
                                .getColumnIndex("AlarmNameEn")));
                        alarm.setClearAdvice(cursor.getString(cursor.getColumnIndex("ClearAdvice"
                                + "En")));
                        // Only the English branch replaces AlarmExplain with the English column.
                        // Every other language keeps the AlarmExplain value set above.
                        alarm.setAlarmExplain(cursor.getString(cursor
                                .getColumnIndex("AlarmExplainEn")));
                    }
                } catch (SQLiteException ee) {
                    LogUtils.logNotice("getAlarmDetailInfo has Exception for alarmId : " + alarmId
                            + " resonId : "
                            + resonId);
                    ExceptionLogger.logStackTrace(ee);
                }
                closeCursor(cursor);
            }
            closeDatabaseIfOpen(database);
            return alarm;
        }
        closeDatabaseIfOpen(database);
        return null;
    }

    /**
     * Closes the shared database field. closeDatabaseIfOpen does the same for a database passed in
     * by the caller.
     */
    private void closeDatabase() {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }

    private void closeDatabaseIfOpen(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            database.close();
        }
    }
}
