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

    private int address;

    private int count;

    private int scale;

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
     * @param address first register
     * @param count number of registers
     * @param scale value multiplier
     * @param mode write mode of the row; the screens always pass "1"
     * @param range allowed range such as "[1,247]", "" for none
     */
    public ParamItem2(String name, String value, String[] options, int selectedIndex, String type, String unit,
        int address, int count, int scale, String mode, String range) {
        this.name = name;
        this.value = value;
        this.options = options;
        this.selectedIndex = selectedIndex;
        this.type = type;
        this.unit = unit;
        this.address = address;
        this.count = count;
        this.scale = scale;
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

    /**
     * Stores the index of the value among the options.
     *
     * @param selectedIndex the index
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public String getType() {
        return type;
    }

    public String getUnit() {
        return unit;
    }

    public int getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    public int getScale() {
        return scale;
    }

    public String getRange() {
        return range;
    }
}
