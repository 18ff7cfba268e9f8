package com.huawei.pv.inverterapp.service;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AttrRangeService {
    private SQLiteDatabase database;
    private ArrayList<DeviceInfo> deviceList;
    private ArrayList<DeviceInfo> cachedDeviceList;
    private ArrayList<DeviceInfo> groupedDeviceList;
    private ArrayList<DeviceInfo> sortedDeviceList;
    private ArrayList<DeviceInfo> filteredDeviceList;
    private ArrayList<DeviceInfo> pendingDeviceList;
    private DeviceInfo currentDevice = null;
    private String selectedKey = "-1";
    private Cursor cursor = null;
    private Activity activity;
    private Context context;
    private DatabaseHelper dbHelper;
    private String language;

    /**
     * Every entry has attrNo 0, so the entries are told apart by category alone.
     */
    private ArrayList<AttrDefine> buildPerformanceList() {
        ArrayList<AttrDefine> items = new ArrayList<>();

        AttrDefine itemPvVoltage = new AttrDefine();
        itemPvVoltage.setCategory(100);
        itemPvVoltage.setAttrNo(0);
        itemPvVoltage.setName(this.context.getString(R.string.performance_pv_voltage));
        items.add(itemPvVoltage);

        AttrDefine itemPvCurrent = new AttrDefine();
        itemPvCurrent.setCategory(200);
        itemPvCurrent.setAttrNo(0);
        itemPvCurrent.setName(this.context.getString(R.string.performance_pv_electricity));
        items.add(itemPvCurrent);

        AttrDefine itemGridVoltage = new AttrDefine();
        itemGridVoltage.setCategory(300);
        itemGridVoltage.setAttrNo(0);
        itemGridVoltage.setName(this.context.getString(R.string.performance_grid_voltage));
        items.add(itemGridVoltage);

        AttrDefine itemGridCurrent = new AttrDefine();
        itemGridCurrent.setCategory(400);
        itemGridCurrent.setAttrNo(0);
        itemGridCurrent.setName(this.context.getString(R.string.performance_grid_current));
        items.add(itemGridCurrent);

        return items;
    }

    /**
     * The int cast drops the fraction toward zero: 2.789 at scale 2 becomes 278.9, then 278,
     * giving 2.78.
     */
    public static double truncateTo(double value, int scale) {
        double scaledValue = value * Math.pow(10.0, scale);
        return ((int) scaledValue) / Math.pow(10.0, scale);
    }

    /**
     * Rounds half away from zero: -1.25 at scale 1 becomes -12.5 - 0.5 = -13, giving -1.3.
     */
    public static double roundTo(double value, int scale) {
        double scaledValue = value * Math.pow(10.0, scale);
        return ((long) (scaledValue + (scaledValue > 0.0 ? 0.5 : -0.5))) / Math.pow(10.0, scale);
    }

    public static boolean matchesPattern(String value, String pattern) {
        return Pattern.compile(pattern).matcher(value).matches();
    }

    public static boolean isValidName(String text) {
        Pattern pattern = Pattern.compile("[0-9a-zA-Z`!@*()-_=\\{\\}\\[\\]\\.\\<\\>\\/]+$");
        return pattern.matcher(text).matches();
    }

    /**
     * This is an absolute tolerance, so it suits values near unit scale.
     */
    public static boolean approxEquals(double left, double right) {
        return Math.abs(left - right) < 1.0E-6d;
    }

    /**
     * Each character is matched on its own, so a single listed character anywhere makes the result
     * true.
     */
    public static boolean hasIllegalChars(String value) {
        String regEx = "[\\\\`\\<\\>:\\,\"\\?()#&\\$|%+\\;~^]+$";
        for (int i = 0; i < value.length(); i++) {
            String character = value.substring(i, i + 1);
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(character);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same as hasIllegalChars except that the single quote is also rejected.
     */
    public static boolean hasIllegalCharsQuoted(String value) {
        String regEx = "[\\\\`\\<\\>:\\,'\"\\?()#&\\$|%+\\;~^]+$";
        for (int i = 0; i < value.length(); i++) {
            String character = value.substring(i, i + 1);
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(character);
            if (matcher.find()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isValidEmail(String email) {
        if (!email.contains("@") || !email.contains(".")) {
            return false;
        }
        String regEx = "(?=^[\\w.@]{6,60}$)\\w+@\\w+(?:\\.[\\w]{2,3}){1,2}";
        Pattern pattern = Pattern.compile(regEx);
        return pattern.matcher(email).matches();
    }

    /**
     * The loop keeps overwriting end, so the cut happens at the last '('. "Power(kW)" gives
     * "Power", and "a(b)(c)" gives "a(b)".
     */
    public static String stripUnit(String unitText) {
        if (unitText == null || unitText.length() == 0) {
            return "";
        }
        int end = unitText.length();
        for (int i = 0; i < unitText.length(); i++) {
            if (unitText.charAt(i) == '(') {
                end = i;
            }
        }
        return unitText.substring(0, end);
    }

    /**
     * Returns "value#unit". Values above 1000 step up by one unit prefix, and values above 1000000
     * by two. For example, 1500 with type 1 gives "1.5#(MWh)", while exactly 1000 stays
     * "1000.0#(kWh)". Unit types other than 1 to 3 get an empty unit after the "#".
     */
    public static String formatWithUnit(String rawValue, int unitType) {
        if (!DeviceCapabilityService.isNumeric(rawValue)) {
            return getEmptyUnit(unitType);
        }
        Double value = 0.0d;
        String unit = "";
        try {
            value = DeviceCapabilityService.toDouble(rawValue, -1.0d);
            if (value > 1000000.0d) {
                value = value / 1000000.0d;
                if (unitType == 1) {
                    unit = "(GWh)";
                } else if (unitType == 2) {
                    unit = "(kt)";
                } else if (unitType == 3) {
                    unit = "(GW)";
                }
            } else if (value > 1000.0d) {
                value = value / 1000.0d;
                if (unitType == 1) {
                    unit = "(MWh)";
                } else if (unitType == 2) {
                    unit = "(t)";
                } else if (unitType == 3) {
                    unit = "(MW)";
                }
            } else if (unitType == 1) {
                unit = "(kWh)";
            } else if (unitType == 2) {
                unit = "(kg)";
            } else if (unitType == 3) {
                unit = "(kW)";
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo(" unit getFormatData NumberFormatException:" + e.getMessage());
        }
        return roundTo(value.doubleValue(), 2) + "#" + unit;
    }

    public static String getEmptyUnit(int unitType) {
        if (unitType == 1) {
            return "0#(kWh)";
        }
        if (unitType == 2) {
            return "0#(kg)";
        }
        if (unitType == 3) {
            return "0#(kW)";
        }
        return "";
    }

    /**
     * Brackets are stripped and the rest is split on the comma, so "[0,100)" gives 0. Anything but
     * exactly two parts gives 0. A non-numeric bound makes parseDouble throw.
     */
    public static double getRangeMin(String rangeEle) {
        double min = 0.0d;
        if (rangeEle == null) {
            return min;
        }
        String[] rangeArray = rangeEle.replace("[", "").replace("(", "").replace("]", "").replace(")", "").split(",");
        if (2 != rangeArray.length) {
            return min;
        }
        return Double.parseDouble(rangeArray[0]);
    }

    /**
     * Same parsing as getRangeMin but returns the second bound, so "[0,100)" gives 100.
     */
    public static double getRangeMax(String rangeEle) {
        double max = 0.0d;
        if (rangeEle == null) {
            return max;
        }
        String[] rangeArray = rangeEle.replace("[", "").replace("(", "").replace("]", "").replace(")", "").split(",");
        if (2 != rangeArray.length) {
            return max;
        }
        return Double.parseDouble(rangeArray[1]);
    }

    /**
     * An empty range accepts any value, and a value that does not parse is rejected. Square
     * brackets are inclusive and parentheses exclusive, so "(0,10]" accepts 10 but not 0. A range
     * without bracket ends passes every number.
     */
    public static boolean isValueInRange(String range, String value) {
        double dFShortData;
        if (TextUtils.isEmpty(range)) {
            return true;
        }
        String range2 = range.trim();
        try {
            dFShortData = Double.parseDouble(value);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
            return false;
        }
        String downText = range2.substring(0, 1);
        String topText = range2.substring(range2.length() - 1, range2.length());
        if ("[".equals(downText) && "]".equals(topText)
                && (dFShortData < getRangeMin(range2) || dFShortData > getRangeMax(range2))) {
            return false;
        }
        if ("(".equals(downText) && "]".equals(topText)
                && (dFShortData <= getRangeMin(range2) || dFShortData > getRangeMax(range2))) {
            return false;
        }
        if ("(".equals(downText) && ")".equals(topText)
                && (dFShortData <= getRangeMin(range2) || dFShortData >= getRangeMax(range2))) {
            return false;
        }
        if ("[".equals(downText) && ")".equals(topText)
                && (dFShortData < getRangeMin(range2) || dFShortData >= getRangeMax(range2))) {
            return false;
        }
        return true;
    }

    public static long ipToLong(String ipAddress) {
        if (TextUtils.isEmpty(ipAddress)) {
            return 0;
        }
        long[] ip = new long[4];
        int position1 = ipAddress.indexOf(".");
        int position2 = ipAddress.indexOf(".", position1 + 1);
        int position3 = ipAddress.indexOf(".", position2 + 1);
        ip[0] = Long.parseLong(ipAddress.substring(0, position1));
        ip[1] = Long.parseLong(ipAddress.substring(position1 + 1, position2));
        ip[2] = Long.parseLong(ipAddress.substring(position2 + 1, position3));
        ip[3] = Long.parseLong(ipAddress.substring(position3 + 1));
        return (ip[0] << 24) + (ip[1] << 16) + (ip[2] << 8) + ip[3];
    }

    public static boolean validateIpSettings(Context context2, String ip, String subMask, String gateWay) {
        // Addresses are handled as 32-bit ints, so a first octet of 128 or more makes the value
        // negative. The masking and comparisons below still work bit for bit.
        int ipAddress = (int) ipToLong(ip);
        int subMashMask = (int) ipToLong(subMask);
        int gateWayAddress = (int) ipToLong(gateWay);
        int subNetIp = ipAddress & subMashMask;
        int subNetGate = gateWayAddress & subMashMask;
        // The zero mask is rejected on its own because the power-of-two test below would pass it:
        // its host part is all ones, and adding one wraps to 0.
        if (subMashMask == 0) {
            ToastUtil.showToast(context2.getString(R.string.set_invalid_submask));
            return false;
        }
        int hostMask = ~subMashMask;
        // a valid mask has contiguous leading ones, so its host part plus one is a power of two
        int checkMask = hostMask + 1;
        if ((checkMask & (checkMask - 1)) != 0) {
            ToastUtil.showToast(context2.getString(R.string.set_invalid_submask));
            return false;
        }
        if (ipAddress == gateWayAddress) {
            ToastUtil.showToast(context2.getString(R.string.set_ip_error));
            return false;
        }
        if (subNetIp != subNetGate) {
            ToastUtil.showToast(context2.getString(R.string.set_ip_error));
            return false;
        }
        // If masking leaves the address unchanged, its host part is all zeros, so it is the
        // network address itself.
        if (subNetIp == ipAddress) {
            ToastUtil.showToast(context2.getString(R.string.set_ip_error));
            return false;
        }
        // Setting every host bit on the network part gives the subnet's broadcast address, which
        // is not allowed as the device address.
        if ((hostMask | subNetIp) == ipAddress) {
            ToastUtil.showToast(context2.getString(R.string.set_ip_error));
            return false;
        }
        // Only first octets 1 to 223 get through. The ">= 255" branch can only match 255, and the
        // last test excludes that.
        int ipPos = (ipAddress >> 24) & 255;
        if (ipPos != 0 && (ipPos <= 223 || ipPos >= 255) && 255 != ipPos) {
            return true;
        }
        ToastUtil.showToast(context2.getString(R.string.set_ip_error));
        return false;
    }

    /**
     * Rows are added to the caller's list without clearing it first. The database is closed even
     * when the cursor is null.
     */
    public void loadPvList(List<AttrDefine> pvList) {
        if (this.dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return;
        }
        this.database = this.dbHelper.getReadableDatabase();
        if (MyApplication.setCurrentUserRole(MyApplication.getDeviceType())) {
            this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where deviceType='Sun8000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        } else {
            this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where deviceType='Sun2000' and (nameEn like 'PV%cur%' or nameEn like 'PV%vol%') and attrNo in(select attrNo from tbl_RealTimePara) order by attrNo asc;", null);
        }
        if (this.cursor != null) {
            while (this.cursor.moveToNext()) {
                AttrDefine pv = new AttrDefine();
                pv.setAttrNo(this.cursor.getInt(this.cursor.getColumnIndex("attrNo")));
                // Chinese names are used only when the language is ZH and the custom path is CN.
                // Every language not listed falls through to the English column.
                if (this.language.equals("ZH") && MyApplication.getCustomPath().equals("CN")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameCh")));
                } else if (this.language.equals("JA")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameJp")));
                } else if (this.language.equals("DE")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameDe")));
                } else if (this.language.equals("FR")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameFr")));
                } else if (this.language.equals("RU")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameRu")));
                } else if (this.language.equals("KO")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameKo")));
                } else if (this.language.equals("ES")) {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameEs")));
                } else {
                    pv.setName(this.cursor.getString(this.cursor.getColumnIndex("nameEn")));
                }
                pv.setParamType(getParamType(this.cursor.getInt(this.cursor.getColumnIndex("valType"))));
                pv.setAddrLength(this.cursor.getInt(this.cursor.getColumnIndex("addrLength")));
                String unit = getLocalizedUnit(this.cursor);
                // A stored "N/A" unit is shown as no unit.
                if (unit.equals("N/A")) {
                    pv.setUnit("");
                } else {
                    pv.setUnit(unit);
                }
                // Register and modulus columns follow the equipment version. Any value other than
                // v2 or v3 reads the v1 columns.
                if ("v2".equals(MyApplication.getEquipVersion())) {
                    pv.setRegister(this.cursor.getInt(this.cursor.getColumnIndex("register")));
                    pv.setModulus(this.cursor.getInt(this.cursor.getColumnIndex("valModbusModulus")));
                } else if ("v3".equals(MyApplication.getEquipVersion())) {
                    pv.setRegister(this.cursor.getInt(this.cursor.getColumnIndex("registerV3")));
                    pv.setModulus(this.cursor.getInt(this.cursor.getColumnIndex("v3_valModbusModulus")));
                } else {
                    pv.setRegister(this.cursor.getInt(this.cursor.getColumnIndex("registerV1")));
                    pv.setModulus(this.cursor.getInt(this.cursor.getColumnIndex("v1_valModbusModulus")));
                }
                pvList.add(pv);
            }
            this.cursor.close();
        }
        closeDatabase();
    }

    /**
     * Returns "" when there is no helper or no matching row.
     */
    public String getGridCodeName(String code) {
        String result = "";
        DatabaseHelper databaseHelper = this.dbHelper;
        if (databaseHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return result;
        }
        this.database = databaseHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select Fn from tbl_GridCodePara where GridCodeNo = ?", new String[]{"" + code});
        Cursor cursor2 = this.cursor;
        if (cursor2 != null && cursor2.moveToNext()) {
            result = this.cursor.getString(this.cursor.getColumnIndex("Fn"));
        }
        closeGroupCursor();
        closeDatabase();
        return result;
    }

    /**
     * Returns 0 when there is no helper or no matching row.
     */
    public int getGridCodeVn(String code) {
        int result = 0;
        if (this.dbHelper == null) {
            LogUtils.logInfo("getGroupNameFromId helper is null");
            return result;
        }
        this.database = this.dbHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select Vn from tbl_GridCodePara where GridCodeNo = ?", new String[]{"" + code});
        Cursor cursor2 = this.cursor;
        if (cursor2 != null && cursor2.moveToNext()) {
            result = this.cursor.getInt(this.cursor.getColumnIndex("Vn"));
        }
        closeGroupCursor();
        closeDatabase();
        return result;
    }

    /**
     * The result has the second read first: "second#first". A read that fails or returns null
     * leaves "0" in its place. Register addresses depend on the equipment version, and the first
     * branch is the default when the version is neither v3 nor v1.
     */
    public static String readRegisterPair(Activity activity) {
        String minuteOn = "0";
        int icKWhReg = 32255;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            icKWhReg = 30079;
        } else if ("v1".equals(MyApplication.getEquipVersion())) {
            icKWhReg = 40593;
        }
        RegisterData icKWhRegData = MyApplication.getInstance().getConnectionManager().readRegisters(activity, icKWhReg, 2, 4, 1000);
        if (icKWhRegData != null && icKWhRegData.isSuccess()) {
            minuteOn = icKWhRegData.getData();
        }
        String ICMinOn = "0";
        int icKWhReg2 = 32257;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            icKWhReg2 = 30081;
        } else if ("v1".equals(MyApplication.getEquipVersion())) {
            icKWhReg2 = 40595;
        }
        RegisterData regMinData = MyApplication.getInstance().getConnectionManager().readRegisters(activity, icKWhReg2, 2, 4, 1000);
        if (regMinData != null && regMinData.isSuccess()) {
            ICMinOn = regMinData.getData();
        }
        return ICMinOn + "#" + minuteOn;
    }

    // Attributes 12278 and 12279 fall back to register 40121 when capability bit 18 is not supported.
    private AttrDefine applyErrorFallback(AttrDefine energyAttr) {
        int attrNo = energyAttr.getAttrNo();
        boolean isSupprt = false;
        if (12279 != attrNo && 12278 != energyAttr.getAttrNo()) {
            return energyAttr;
        }
        // In standalone mode the connected device is checked. Otherwise currentDevice is checked,
        // and if it is null the bit counts as unsupported, so the fallback is applied.
        if (MyApplication.isStandalone()) {
            isSupprt = DeviceCapabilityService.isBitOn(activity, 18);
        } else if (currentDevice != null) {
            isSupprt = DeviceCapabilityService.isBitOnForDevice(activity, 18, currentDevice);
        }
        // The same object is changed in place and returned.
        if (!isSupprt) {
            energyAttr.setDataFormat(1);
            energyAttr.setAddrLength(1);
            energyAttr.setRegister(40121);
            energyAttr.setModulus(10);
        }
        return energyAttr;
    }

    /**
     * Returns an empty AttrDefine when there is no helper or no row. Only the localized name is
     * filled in.
     */
    public AttrDefine getAttrById(String selectedId) {
        AttrDefine energyAttr = new AttrDefine();
        DatabaseHelper databaseHelper = this.dbHelper;
        if (databaseHelper == null) {
            LogUtils.logInfo("getGridCodeList helper is null");
            return energyAttr;
        }
        this.database = databaseHelper.getReadableDatabase();
        this.cursor = this.database.rawQuery("select * from tbl_AttrDefine where attrNo = ?", new String[]{selectedId});
        Cursor cursor2 = this.cursor;
        if (cursor2 != null && cursor2.moveToNext()) {
            String columlanguage = DeviceCapabilityService.getLanguageValue(this.language);
            int gridCodeNameIndex = this.cursor.getColumnIndex(columlanguage);
            energyAttr.setLocalizedName(this.cursor.getString(gridCodeNameIndex));
            closeGroupCursor();
        }
        closeDatabase();
        return energyAttr;
    }

    /**
     * A language missing from the map, or null, falls back to the English group column. "CH" and
     * "ZH" share the Chinese column.
     */
    String getGroupColumn() {
        String columnName;
        Map<String, String> map = new HashMap<String, String>() {
            {
                put("ZH", "groupCh");
                put("CH", "groupCh");
                put("JA", "groupJp");
                put("DE", "groupDe");
                put("FR", "groupFr");
                put("RU", "groupRu");
                put("KO", "groupKo");
                put("ES", "groupEs");
                put("EN", "groupEn");
            }
        };
        Object obj = map.get(this.language);
        if (obj instanceof String) {
            columnName = (String) obj;
        } else {
            columnName = map.get("EN");
        }
        return columnName;
    }

    public String getGroupName(int groupID) {
        if (this.dbHelper == null) {
            LogUtils.logInfo("getSettingParamList helper is null");
            return "";
        }
        String result = "";
        this.database = this.dbHelper.getReadableDatabase();
        String columnName = getGroupColumn();
        // The column name comes only from the fixed map in getGroupColumn, and groupID is an int,
        // so no quoting is needed.
        String sql = "select " + columnName + " from tbl_GroupInfo where groupid=" + groupID;
        this.cursor = this.database.rawQuery(sql, null);
        if (this.cursor != null && this.cursor.moveToNext()) {
            result = this.cursor.getString(this.cursor.getColumnIndex(columnName));
        }
        closeGroupCursor();
        return result;
    }
}
