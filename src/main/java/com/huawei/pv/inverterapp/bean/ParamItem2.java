package com.huawei.pv.inverterapp.bean;

/**
 * One row of the tracker support parameter lists: a named value with its display type, unit and
 * the registers it is read from and written to.
 */
public class ParamItem2 {
    private String name;

    private String value;

    private String[] options;

    private int selectedIndex;

    private String type;

    private String unit;

    private int registerAddress;

    private int addrLength;

    private int modLength;

    private String range;

    /**
     * Creates a row.
     *
     * @param name shown name
     * @param value shown value
     * @param options the choices of a spinner row, or null
     * @param selectedIndex index of the value among the options, -1 when none
     * @param type row type, an ItemType name or a screen's own type such as "selfDealText"
     * @param unit unit text, "" for none
     * @param registerAddress first register
     * @param addrLength number of registers
     * @param modLength value multiplier
     * @param mode write mode of the row; the screens always pass "1"
     * @param range allowed range such as "[1,247]", "" for none
     */
    public ParamItem2(String name, String value, String[] options, int selectedIndex, String type, String unit,
        int registerAddress, int addrLength, int modLength, String mode, String range) {
        this.name = name;
        this.value = value;
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.type = type;
        this.unit = unit;
        this.registerAddress = registerAddress;
        this.addrLength = addrLength;
        this.modLength = modLength;
        this.range = range;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String[] getOptions() {
        return options;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public int getRegisterAddress() {
        return registerAddress;
    }

    public int getAddrLength() {
        return addrLength;
    }

    public int getModLength() {
        return modLength;
    }

    public String getRange() {
        return range;
    }

    public void setRange(String range) {
        this.range = range;
    }
}
