/*
 * Holds one warning record as a serializable bean: strings for IDs, names and times, a manualClear
 * flag and a RegisterData object. The constructors fill only reasonId, warnId and startTime, plus
 * endTime in the four-argument form. The other fields start as null or false, and toString lists
 * them for logs.
 */
package com.huawei.pv.inverterapp.update;

import com.huawei.pv.inverterapp.protocol.model2.RegisterData;

import java.io.Serializable;

/**
 * Warn Information
 */
public class WarnInfo implements Serializable {
    /**
     * Java serialization writes every field here, including registerData, so that object must be
     * serializable or null for writing an instance to succeed.
     */
    private String deviceId;
    private String reasonId;
    private String summerTime;
    private String warnId;
    private String controlInfo;
    private String warnNo;
    private String extraArg;
    private String warnName;
    private boolean manualClear;
    private String self;
    private String startTime;
    private String endTime;
    private RegisterData registerData;

    /**
     * Leaves every field null and manualClear false until setters fill them.
     */
    public WarnInfo() {
        super();
    }

    /**
     *
     * @param reasonId reasonId
     * @param warnId warnId
     * @param startTime startTime
     */
    public WarnInfo(String reasonId, String warnId, String startTime) {
        // endTime stays null with this constructor.
        super();
        this.reasonId = reasonId;
        this.warnId = warnId;
        this.startTime = startTime;
    }

    /**
     *
     * @param reasonId reasonId
     * @param warnId warnId
     * @param startTime startTime
     * @param endTime endTime
     */
    public WarnInfo(String reasonId, String warnId, String startTime, String endTime) {
        super();
        this.reasonId = reasonId;
        this.warnId = warnId;
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * getWarnName
     * @return warnName;
     */
    public String getWarnName() {
        return warnName;
    }

    /**
     * setWarnName
     * @param warnName warnName
     */
    public void setWarnName(String warnName) {
        this.warnName = warnName;
    }

    /**
     * Setters store values as given, with no checks or trimming.
     */
    public String getExtraArg() {
        return extraArg;
    }

    public void setExtraArg(String extraArg) {
        this.extraArg = extraArg;
    }

    public String getWarnNo() {
        return warnNo;
    }

    public void setWarnNo(String warnNo) {
        this.warnNo = warnNo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setControlInfo(String controlInfo) {
        this.controlInfo = controlInfo;
    }

    public RegisterData getRegisterData() {
        return registerData;
    }

    /**
     * Stores the caller's reference, not a copy, so changes to that RegisterData show through this
     * object.
     */
    public void setRegisterData(RegisterData registerData) {
        this.registerData = registerData;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    /**
     * getEndTime
     * @return endTime
     */
    public String getEndTime() {
        return endTime;
    }

    /**
     * setEndTime
     * @param endTime endTime
     */
    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public String getWarnId() {
        return warnId;
    }

    public void setWarnId(String warnId) {
        this.warnId = warnId;
    }

    public String getReasonId() {
        return reasonId;
    }

    public void setReasonId(String reasonId) {
        this.reasonId = reasonId;
    }

    @Override
    public String toString() {
        // warnName is the one field left out of this string; a null field appears as the text
        // null, and registerData is shown through its own toString.
        StringBuilder builder = new StringBuilder();
        builder.append("Warn [reasonId=");
        builder.append(reasonId);
        builder.append(", warnId=");
        builder.append(warnId);
        builder.append(", startTime=");
        builder.append(startTime);
        builder.append(", endTime=");
        builder.append(endTime);
        builder.append(", registerData=");
        builder.append(registerData);
        builder.append(", controlInfo=");
        builder.append(controlInfo);
        builder.append(", warnNo=");
        builder.append(warnNo);
        builder.append(", extraArg=");
        builder.append(extraArg);
        builder.append(", manualClear=");
        builder.append(manualClear);
        builder.append(", deviceId=");
        builder.append(deviceId);
        builder.append(", summerTime=");
        builder.append(summerTime);
        builder.append(", self=");
        builder.append(self);
        builder.append("]");
        return builder.toString();
    }

}
