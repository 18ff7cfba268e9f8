/*
 * Serializable description of one setting: a name, a numeric type, a register address and length,
 * text limits, step, default, unit and description, and a sort order. Every accessor stores or
 * returns its value as given, with no checks.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

public class SettingBean implements Serializable
{
    private String name;
    private int type;
    private int address;
    private int length;
    /**
     * Limits, step and default are kept as strings, so any numeric comparison must parse them
     * first; nothing here checks that the minimum does not exceed the maximum.
     */
    private String minValue;
    private String maxValue;
    private String step;
    private String defaultValue;
    /**
     * Sort key, 0 until set.
     */
    private int order;
    private String unit;
    private String description;

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public String getUnit()
    {
        return unit;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }

    /**
     * Leaves every String null and every int 0.
     */
    public SettingBean()
    {
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getAddress()
    {
        return address;
    }

    public void setAddress(int address)
    {
        this.address = address;
    }

    public int getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }

    public String getMinValue()
    {
        return minValue;
    }

    public void setMinValue(String minValue)
    {
        this.minValue = minValue;
    }

    public String getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(String maxValue)
    {
        this.maxValue = maxValue;
    }

    public String getStep()
    {
        return step;
    }

    public void setStep(String step)
    {
        this.step = step;
    }

    public String getDefaultValue()
    {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue)
    {
        this.defaultValue = defaultValue;
    }

    public int getOrder()
    {
        return order;
    }

    public void setOrder(int order)
    {
        this.order = order;
    }
}
