package com.huawei.pv.inverterapp.bean;

/**
 * One row of a real-time data list: a name, its value and the unit.
 */
public class DataItem {
    private String name;

    private String value;

    private String unit;

    /**
     * Creates a row.
     *
     * @param name shown name
     * @param value shown value
     * @param unit unit text, "" for none
     */
    public DataItem(String name, String value, String unit) {
        this.name = name;
        this.value = value;
        this.unit = unit;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }
}
