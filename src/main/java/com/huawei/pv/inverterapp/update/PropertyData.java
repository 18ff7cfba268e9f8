/*
 * A serializable value holder for one queried property record, kept as six string fields. The full
 * constructor sets every field. After construction, only statisticTime and properValue can be
 * changed, through their setters. sunTag and subDeviceId have no getters and appear only in
 * toString.
 */
package com.huawei.pv.inverterapp.update;

import java.io.Serializable;

/**
 * 资产数据查询
 * 
 */

public class PropertyData implements Serializable {
    private String sunTag;

    private String statisticTime;

    private String properValue;

    private String subDeviceId;

    private String propertyId;

    private String cycleType;

    public String getCycleType() {
        return cycleType;
    }

    public String getPropertyId() {
        return propertyId;
    }

    /**
     * Leaves every field null, so until the setters run, the getters return null and toString
     * prints "null" for each field.
     */
    public PropertyData() {

    }

    /**
     * The parameter order differs from the field order: propertyId and cycleType come before
     * subDeviceId, so callers must pass the last three arguments in this order.
     */
    public PropertyData(String sunTag, String statisticTime, String properValue, String propertyId, String cycleType,
            String subDeviceId) {

        this.sunTag = sunTag;
        this.statisticTime = statisticTime;
        this.properValue = properValue;
        this.subDeviceId = subDeviceId;
        this.propertyId = propertyId;
        this.cycleType = cycleType;

    }

    public String getStatisticTime() {
        return statisticTime;

    }

    public void setStatisticTime(String statisticTime) {
        this.statisticTime = statisticTime;
    }

    public String getProperValue() {
        return properValue;
    }

    public void setProperValue(String properValue) {
        this.properValue = properValue;
    }

    @Override
    public String toString() {

        return "PropertyData [sunTag=" + sunTag + ", statisticTime=" + statisticTime + ", properValue=" + properValue
                + ", subDeviceId=" + subDeviceId + ", propertyId=" + propertyId + ", cycleType=" + cycleType + "]";
    }

}
