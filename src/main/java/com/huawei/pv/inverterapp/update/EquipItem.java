/*
 * Plain value holder for one list item. Each constructor fills a different subset of fields and
 * leaves the rest null or 0, and the object is read only through its getters.
 */
package com.huawei.pv.inverterapp.update;

public class EquipItem {
    private String name;
    private int address;
    private int length;
    private int type;
    private String key;
    private String value;
    private int index;
    private String title;
    private String unit;
    private String remark;

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getAddress() {
        return address;
    }

    public EquipItem() {}

    public EquipItem(String name) {
        this.name = name;
    }

    public EquipItem(String name, int address) {
        this.name = name;
        this.address = address;
    }

    public EquipItem(String name, int address, int length) {
        this.name = name;
        this.address = address;
        this.length = length;
    }

    /**
     * Register-style item with name, address, length and type; the shorter name and address
     * constructors leave the trailing numbers at 0.
     */
    public EquipItem(String name, int address, int length, int type) {
        this.name = name;
        this.address = address;
        this.length = length;
        this.type = type;
    }

    public EquipItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * Key/value item with a position index; the two-argument form leaves index at 0.
     */
    public EquipItem(String key, String value, int index) {
        this.key = key;
        this.value = value;
        this.index = index;
    }

    /**
     * Display row; the argument order is title, unit, key, value, remark, unlike the key-first
     * constructors.
     */
    public EquipItem(String title, String unit, String key, String value, String remark) {
        this.title = title;
        this.unit = unit;
        this.key = key;
        this.value = value;
        this.remark = remark;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
