/*
 * Describes one device attribute and loads lists of them from the tbl_AttrDefine SQLite table.
 * loadAttributes runs a PV current or PV voltage query and reads each cursor row. It picks
 * register and modulus columns by device type, maps the numeric valType to an ItemTypes.ItemType
 * through attrTypeMap, and picks the localized name and enum text by the Activity's locale. The
 * name, unit and range getters first look up a RegisterItem keyed by registerAddress and fall back
 * to the stored fields; the range has a further v3 common-model fallback. toMap flattens an
 * instance into string entries.
 */
package com.huawei.pv.inverterapp.bean;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.huawei.pv.inverterapp.db.DatabaseHelper;
import com.huawei.pv.inverterapp.service.PvChartLayoutHelper;
import com.huawei.pv.inverterapp.ui.RegisterItem;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Attr Bean in Modbus table
 *
 */
public class AttrDefine implements Serializable {
    /**
     * Row number (attrNo) of the attribute in tbl_AttrDefine; loadAttributes sets it from cursor
     * column 0.
     */
    private int attrId;
    private int groupId;
    private String attrName;
    private String attrValue;
    /**
     * Widget kind derived from valType through attrTypeMap in loadAttributes; toMap calls toString
     * on it, so it must be set before toMap is used.
     */
    private ItemTypes.ItemType attrDataType;
    private String attrDesc;
    private String attrUnit;
    /**
     * Localized enum text; when the row text held a '#', getLocalizedValueEnum keeps only one side
     * of it, chosen by device type.
     */
    private String enumName;
    /**
     * Numeric value-type code from the row; getItemType turns it into attrDataType.
     */
    private int valType;
    private AccessMode rwFlag = AccessMode.READ_WRITE;
    /**
     * Register address, and also the key for every RegisterItem map lookup in getAttrName,
     * getAttrUnit and getValRange, so changing it changes what those getters return.
     */
    private int registerAddress = 0;
    private int addressLength = 0;
    /**
     * Modbus modulus; loadAttributes takes it from one of three modulus columns, chosen by device
     * type.
     */
    private int attrModLength = 0;
    private String attrText;

    private boolean enabled;

    /**
     * Range string from the valRange column, returned when no register item supplies a range.
     */
    private String valRange;
    private int attrMin;
    private int attrMax;

    /**
     * The eight localized names of a tbl_AttrDefine row, set only by the row constructor.
     */
    private String nameEn;
    private String nameCh;
    private String nameFr;
    private String nameDe;
    private String nameJp;
    private String nameRu;
    private String nameKo;
    private String nameEs;
    private int alluser;

    /**
     * Set on the last row of a settings group, whose divider is not drawn.
     */
    private boolean hideDivider;

    /**
     * Code of the enum entry that matched the value read, e.g. "1" for the entry "1:B".
     */
    private String gridCode;

    public AttrDefine() {
    }

    /**
     * Builds an attribute from one tbl_AttrDefine row. The unit is the Chinese one only for
     * Chinese with country "CN", and the English one otherwise.
     */
    public AttrDefine(int attrNo, String nameEn, String nameCh, String nameFr, String nameDe, String nameJp,
        String nameRu, String nameKo, String nameEs, int valType, int valModbusModulus, int register,
        int addrLength, int alluser, String valUnitCh, String valUnitEn) {
        // This constructor leaves attrName, attrDataType and valRange null and stores the
        // localized names in their own fields, so getAttrName returns null unless a register item
        // supplies text.
        this.attrId = attrNo;
        this.nameEn = nameEn;
        this.nameCh = nameCh;
        this.nameFr = nameFr;
        this.nameDe = nameDe;
        this.nameJp = nameJp;
        this.nameRu = nameRu;
        this.nameKo = nameKo;
        this.nameEs = nameEs;
        this.valType = valType;
        this.attrModLength = valModbusModulus;
        this.registerAddress = register;
        this.addressLength = addrLength;
        this.alluser = alluser;
        // The language code is upper-cased with Locale.US, so the comparison does not depend on
        // the device's own case rules.
        String language = MyApplication.getInstance().getResources().getConfiguration().locale.getLanguage()
            .toUpperCase(Locale.US);
        if (language.equals("ZH") && "CN".equals(MyApplication.getCountryCode())) {
            this.attrUnit = valUnitCh;
        } else {
            this.attrUnit = valUnitEn;
        }
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameCh() {
        return nameCh;
    }

    public String getNameFr() {
        return nameFr;
    }

    public String getNameDe() {
        return nameDe;
    }

    public String getNameJp() {
        return nameJp;
    }

    public String getNameRu() {
        return nameRu;
    }

    public String getNameKo() {
        return nameKo;
    }

    public String getNameEs() {
        return nameEs;
    }

    public int getAlluser() {
        return alluser;
    }

    public boolean isHideDivider() {
        return hideDivider;
    }

    public void setHideDivider(boolean hideDivider) {
        this.hideDivider = hideDivider;
    }

    public String getGridCode() {
        return gridCode;
    }

    public void setGridCode(String gridCode) {
        this.gridCode = gridCode;
    }

    public int getAttrId() {
        return attrId;
    }

    public void setAttrId(int attrId) {
        this.attrId = attrId;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getAttrName() {
        // Looks up this register in the current model map, which is fetched anew on every call. A
        // non-empty getUnit() of that item replaces attrName; a missing item, or a null or empty
        // value, returns attrName.
        RegisterItem registerItem = (RegisterItem) new RegisterItem().itemsForCurrentModel().get(registerAddress);
        if (registerItem == null) {
            return attrName;
        } else {
            String unit = registerItem.getUnit();
            if (unit == null || unit.equals("")) {

                return attrName;
            } else {

                return unit;
            }
        }
    }

    public void setAttrName(String attrName) {
        this.attrName = attrName;
    }

    public int getAddressLength() {
        return addressLength;
    }

    public void setAddressLength(int addressLength) {
        this.addressLength = addressLength;
    }

    public String getAttrValue() {
        return attrValue;
    }

    public void setAttrValue(String attrValue) {
        this.attrValue = attrValue;
    }

    public String getAttrDesc() {
        return attrDesc;
    }

    public void setAttrDesc(String attrDesc) {
        this.attrDesc = attrDesc;
    }

    public String getAttrUnit() {

        // Same lookup as getAttrName, but here the item's getDescription() overrides attrUnit when
        // it is non-empty.
        RegisterItem registerItem = (RegisterItem) new RegisterItem().itemsForCurrentModel().get(registerAddress);
        if (registerItem == null) {
            return attrUnit;
        } else {
            String unit = registerItem.getDescription();
            if (unit == null || unit.equals("")) {

                return attrUnit;
            } else {

                return unit;
            }
        }
    }

    public void setAttrUnit(String attrUnit) {
        this.attrUnit = attrUnit;
    }

    public int getModLength() {
        return attrModLength;
    }

    public void setModLength(int attrModLength) {
        this.attrModLength = attrModLength;
    }

    public ItemTypes.ItemType getDataType() {
        return attrDataType;
    }

    public void setDataType(ItemTypes.ItemType attrDataType) {
        this.attrDataType = attrDataType;
    }

    public String getEnumName() {
        return enumName;
    }

    public void setEnumName(String enumName) {
        this.enumName = enumName;
    }

    public int getValType() {
        return valType;
    }


    public AccessMode getRwFlag() {
        return rwFlag;
    }

    public void setRwFlag(AccessMode rwFlag) {
        this.rwFlag = rwFlag;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public void setRegisterAddress(int registerAddress) {
        this.registerAddress = registerAddress;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAttrText() {
        return attrText;
    }

    public void setAttrText(String attrText) {
        this.attrText = attrText;
    }
    public String getValRange() {
        // Precedence: a current-model item with flag bit 0x4 and a non-empty range wins; otherwise
        // getV3ValRange decides. E.g. flags 0x6 give 0x6 & 0x4 = 4, so the item's range is used,
        // while flags 0x3 give 0 and fall through.
        RegisterItem registerItem = (RegisterItem) new RegisterItem().itemsForCurrentModel().get(registerAddress);
        if (registerItem == null) {
            return getV3ValRange();
        } else {
            // the item's range is used only when bit 0x4 of its flags is set
            int flag= registerItem.getFlags()&0x4;
            if(4!=flag){
                return getV3ValRange();
            }
            String range = registerItem.getRange();
            if (range == null || range.equals("")) {

                return getV3ValRange();
            } else {

                return range;
            }
        }
    }

    public void setValType(int valType) {
        this.valType = valType;
    }

    public void setValRange(String valRange)
    {
        this.valRange = valRange;
    }

    private String getV3ValRange()
    {
        // Only equipment version "v3" consults the v3ModelCommon map; any other version returns
        // the stored valRange directly.
        if (!"v3".equals(MyApplication.getEquipVersion()))
        {
            return valRange;
        }

        Map<Integer, RegisterItem> v3ModelCommon = new RegisterItem().itemsForModel("v3ModelCommon");
        // An empty v3 map, a missing item, a clear 0x4 bit or an empty range each fall back to
        // valRange.
        if (v3ModelCommon.size()==0){
            return valRange;
        }

        RegisterItem v3item = v3ModelCommon.get(registerAddress);
        if (v3item == null) {
            return valRange;
        }else{
            int flag= v3item.getFlags()&0x4;
            if(4!=flag){
                return valRange;
            }
            String range = v3item.getRange();
            if (range == null || range.equals("")) {

                return valRange;
            } else {

                return range;
            }
        }

    }


    /**
     * Access modes an attribute can carry in rwFlag, which starts as READ_WRITE; toString prints
     * it as readwriteFlag.
     */
    public enum AccessMode {
        READ_ONLY,
        WRITE_ONLY,
        READ_WRITE
    }

    @Override
    public String toString() {
        // Prints the raw fields, not the model-overridden name, unit or range that the getters
        // return.
        return "Attr [attrId=" + attrId + ", groupId=" + groupId + ", attrName=" + attrName + ", attrValue="
            + attrValue + ", attrUnit=" + attrUnit + ", attrModLength=" + attrModLength + ", attrMin=" + attrMin
            + ", attrMax=" + attrMax + ", attrDataType=" + attrDataType + ", enumName=" + enumName
            + ", readwriteFlag=" + rwFlag + ", registerAddress=" + registerAddress + ", addressLength="
            + addressLength + ", attrValType=" + valType + ", valRange=" + valRange + "]";
    }

    /**
     * Reads PV rows of tbl_AttrDefine into new objects in ascending attrNo order, limited to
     * attrNo values present in tbl_RealTimePara. A fresh DatabaseHelper opens a readable database,
     * and the cursor and database are closed before returning. act supplies the locale for names
     * and enum text; deviceType picks the register, modulus and enum variant.
     */
    public static ArrayList<AttrDefine> loadAttributes(Activity act, int deviceType, PvChartLayoutHelper.PvDataType type) {
        ArrayList<AttrDefine> attrList = new ArrayList<>();
        DatabaseHelper helper = new DatabaseHelper(MyApplication.getInstance().getApplicationContext());
        SQLiteDatabase db = helper.getReadableDatabase();
        String query = "";
        // Both queries select the same 29 columns in the same order, so the column indexes below
        // hold for either; they differ only in the LIKE pattern on nameEn.
        if (type == PvChartLayoutHelper.PvDataType.PV_CURRENT) {
            query ="select attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs," +
                    "valType," +
                    "valEnumEn,valEnumCh,valEnumFr,valEnumDe,valEnumJp,valEnumRu,valEnumKo,valEnumEs," +
                "valUnitEn,valUnitCh,defaultVal,addrLength,valModbusModulus,v1_valModbusModulus,v3_valModbusModulus,valRange,register,registerV3,registerV1" +
                " from tbl_AttrDefine where deviceType='Sun2000' and (nameEn like 'PV%cur%') and attrNo in (select attrNo from tbl_RealTimePara) order by attrNo asc;";
        } else if (type == PvChartLayoutHelper.PvDataType.PV_VOLTAGE) {
            query = "select attrNo,nameEn,nameCh,nameFr,nameDe,nameJp,nameRu,nameKo,nameEs," +
                    "valType," +
                    "valEnumEn,valEnumCh,valEnumFr,valEnumDe,valEnumJp,valEnumRu,valEnumKo,valEnumEs," +
                "valUnitEn,valUnitCh,defaultVal,addrLength,valModbusModulus,v1_valModbusModulus,v3_valModbusModulus,valRange,register,registerV3,registerV1" +
                " from tbl_AttrDefine where deviceType='Sun2000' and (nameEn like 'PV%vol%') and attrNo in (select attrNo from tbl_RealTimePara) order by attrNo asc;";
        }
        Cursor c = db.rawQuery(query, null);
        // On an empty result the cursor already reports isAfterLast, so the loop body never runs
        // and an empty list is returned.
        c.moveToFirst();
        while (!c.isAfterLast()) {
            AttrDefine attr = new AttrDefine();
            attr.setAttrId(c.getInt(0));
            // isSpecialType3 reads registerV1 (28) with v1_valModbusModulus (23); isSpecialType2
            // reads registerV3 (27) with v3_valModbusModulus (24); all others read register (26)
            // with valModbusModulus (22). isSpecialType3 is tested first, so it wins if both would
            // match.
            if (MyApplication.isSpecialType3(deviceType)) {
                attr.setRegisterAddress(c.getInt(28));
                attr.setModLength(c.getInt(23));
            } else if (MyApplication.isSpecialType2(deviceType)) {
                attr.setRegisterAddress(c.getInt(27));
                attr.setModLength(c.getInt(24));
            } else {
                attr.setRegisterAddress(c.getInt(26));
                attr.setModLength(c.getInt(22));
            }

            attr.setAddressLength(c.getInt(21));
            // valType must be set before the next line, which derives the item type from it.
            attr.setValType(c.getInt(9));
            attr.setDataType(getItemType(attr.getValType()));
            // The defaultVal column (20) seeds the attribute value.
            attr.setAttrValue(c.getString(20));
            attr.setValRange(c.getString(25));
            attr.setAttrName(getLocalizedName(act, c));
            attr.setEnumName(getLocalizedValueEnum(act, deviceType, c));
            attrList.add(attr);
            c.moveToNext();
        }
        c.close();
        db.close();
        return attrList;
    }

    /**
     * Codes missing from attrTypeMap, such as 10 or 16, fall back to editType.
     */
    private static ItemTypes.ItemType getItemType(int valType) {
        ItemTypes.ItemType ret = attrTypeMap.get(valType);
        if (ret == null) {
            ret = ItemTypes.ItemType.editType;
        }
        return ret;
    }

    private static String getLocalizedName(Activity act, Cursor c) {
        // The column is 1 (nameEn) plus an offset per language: ZH in CN 1, FR 2, DE 3, JA 4, RU
        // 5, KO 6, ES 7. ZH outside CN and every other language read nameEn, following the name
        // column order of the query.
        String language = act.getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US);
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            return c.getString(1 + 1);
        } else if (language.equals("FR")) {
            return c.getString(1 + 2);
        } else if (language.equals("DE")) {
            return c.getString(1 + 3);
        } else if (language.equals("JA")) {
            return c.getString(1 + 4);
        } else if (language.equals("RU")) {
            return c.getString(1 + 5);
        } else if (language.equals("KO")) {
            return c.getString(1 + 6);
        } else if (language.equals("ES")) {
            return c.getString(1 + 7);
        } else {
            return c.getString(1);
        }
    }

    private static String getLocalizedValueEnum(Activity act, int deviceType, Cursor c) {
        // Uses the same language offsets as getLocalizedName, based at column 10 (valEnumEn).
        String language = act.getResources().getConfiguration().locale.getLanguage().toUpperCase(Locale.US);
        String valueEnum = "";
        if (language.equals("ZH") && MyApplication.getCountryCode().equals("CN")) {
            valueEnum = c.getString(10 + 1);
        } else if (language.equals("FR")) {
            valueEnum = c.getString(10 + 2);
        } else if (language.equals("DE")) {
            valueEnum = c.getString(10 + 3);
        } else if (language.equals("JA")) {
            valueEnum = c.getString(10 + 4);
        } else if (language.equals("RU")) {
            valueEnum = c.getString(10 + 5);
        } else if (language.equals("KO")) {
            valueEnum = c.getString(10 + 6);
        } else if (language.equals("ES")) {
            valueEnum = c.getString(10 + 7);
        } else {
            valueEnum = c.getString(10);
        }

        //根据设备类型转换
        if (valueEnum != null && valueEnum.contains("#")) {
            String[] enums = valueEnum.split("#");
            if (enums.length >= 2) {
                if (MyApplication.isSpecialType3(deviceType)) {
                    valueEnum = enums[0];
                } else {
                    valueEnum = enums[1];
                }
            }
        }

        return valueEnum;
    }

    /**
     * Maps numeric valType codes to widget kinds; codes 10 and 16 to 20 are absent and reach
     * editType only through getItemType's fallback. It is built as an anonymous HashMap subclass
     * filled in its instance initializer.
     */
    static Map<Integer, ItemTypes.ItemType> attrTypeMap = new HashMap<Integer, ItemTypes.ItemType>() {
        {
            put(1, ItemTypes.ItemType.editType);
            put(2, ItemTypes.ItemType.editType);
            put(3, ItemTypes.ItemType.editType);
            put(4, ItemTypes.ItemType.editType);
            put(5, ItemTypes.ItemType.spinnerType);
            put(6, ItemTypes.ItemType.editType);
            put(7, ItemTypes.ItemType.editType);
            put(8, ItemTypes.ItemType.buttonType);
            put(9, ItemTypes.ItemType.slipSwitchType);
            put(11, ItemTypes.ItemType.ipType);
            put(12, ItemTypes.ItemType.editType);
            put(13, ItemTypes.ItemType.nextPage);
            put(14, ItemTypes.ItemType.textType);
            put(15, ItemTypes.ItemType.editType);
            put(21, ItemTypes.ItemType.editType);
        }
    };

    /**
     * Flattens the attribute into a string map. Name, unit and range come from the model-aware
     * getters, numbers become text through "" + value, and getDataType() must not be null.
     */
    public static HashMap<String, String> toMap(AttrDefine attr) {
        HashMap<String, String> ret = new HashMap<String, String>();
        ret.put("attr_name", attr.getAttrName());
        ret.put("attr_value", attr.getAttrValue());
        ret.put("attr_datatype", attr.getDataType().toString());
        ret.put("attr_enum_name", attr.getEnumName());
        ret.put("attr_unit", attr.getAttrUnit());
        ret.put("register", "" + attr.getRegisterAddress());
        ret.put("addr_length", "" + attr.getAddressLength());
        ret.put("mod_length", "" + attr.getModLength());
        ret.put("attr_val_type", "" + attr.getValType());
        ret.put("attr_id", "" + attr.getAttrId());
        ret.put("val_range", attr.getValRange());
        ret.put("group_id", "" + attr.getGroupId());
        return ret;
    }
}
