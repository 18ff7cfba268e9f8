/*
 * Holds what the app knows about one device: identity and type strings, bus and network addresses,
 * version and status text, eight numeric-text params, and UI, upgrade and log-export state. Nearly
 * every member is a plain getter or setter; setDeviceEsn trims its input and resetFlags clears
 * eight UI flags in one call. equals works through matchesParams and isWithinLimit, which parse
 * params as integers, so params used in comparisons must hold decimal integer text or be empty.
 */
package com.huawei.pv.inverterapp.bean;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * Device Bean
 *
 */
public class DeviceInfo implements Serializable {

    /**
     * deviceType, deviceTypeNo and deviceTypeExt are stored separately and never derived from one
     * another; deviceTypeExt has only a setter here.
     */
    private String deviceType;

    private String deviceTypeNo;

    private String deviceTypeExt;

    private String deviceName;

    private String deviceVersion;
    /**
     * Selection state kept apart from the checked flag; resetFlags leaves it alone, and toString
     * prints it as isSelect.
     */
    private boolean select = false;
    private String deviceEsn;

    private String deviceNum;

    private String deviceIdentity;

    private boolean valid = false;
    private String runningStatus;

    /**
     * Address and link settings are kept as text exactly as set, with no parsing or validation.
     */
    private String baudRate ;
    private String port ;

    private String logicAddress ;

    private String physicalAddress ;
    private String address485 ;
    private String macAddress ;
    private String deviceNickName ;
    /**
     * Plain int with no range check; 0 until set.
     */
    private int signalLevel ;

    private String deviceKind ;


    /**
     * -1 until setDeviceCategory is called, distinct from any non-negative category value.
     */
    private int deviceCategory = -1;

    /**
     * Params are compared in pairs by matchesParams: odd-numbered ones from the argument act as
     * minimums, even-numbered ones from this object as maximums. A minimum of "0" never passes
     * isWithinLimit, so a device whose odd params keep this default never equals another object
     * when passed to equals.
     */
    private String param1 = "0";

    private String param2 = "0";

    private String param3 = "0";

    private String param4 = "0";

    private String param5 = "0";

    private String param6 = "0";

    private String param7 = "0";

    private String param8 = "0";

    /**
     * All eight flags from here to visible start false, and resetFlags returns each of them to
     * false.
     */
    private boolean checked=false;

    private boolean locked=false;

    private boolean upgrading=false;

    private boolean offline=false;

    private boolean fault=false;

    private boolean marked=false;

    private boolean hidden=false;

    private boolean visible=false;

    /**
     * Null until set; toString prints it under the label updatePackageVersion.
     */
    private UpdateInfoBean updateInfo=null;

    public UpdateInfoBean getUpdateInfo() {
        return updateInfo;
    }

    public void setUpdateInfo(UpdateInfoBean updateInfo) {
        this.updateInfo = updateInfo;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public void setUpgrading(boolean upgrading) {
        this.upgrading = upgrading;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isFault() {
        return fault;
    }

    public void setFault(boolean fault) {
        this.fault = fault;
    }

    public boolean isMarked() {
        return marked;
    }

    public void setMarked(boolean marked) {
        this.marked = marked;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getParam1() {
        return param1;
    }

    public void setParam1(String param1) {
        this.param1 = param1;
    }

    public String getParam2() {
        return param2;
    }

    public void setParam2(String param2) {
        this.param2 = param2;
    }

    public String getParam3() {
        return param3;
    }

    public void setParam3(String param3) {
        this.param3 = param3;
    }

    public String getParam4() {
        return param4;
    }

    public void setParam4(String param4) {
        this.param4 = param4;
    }

    public String getParam5() {
        return param5;
    }

    public void setParam5(String param5) {
        this.param5 = param5;
    }

    public String getParam6() {
        return param6;
    }

    public void setParam6(String param6) {
        this.param6 = param6;
    }

    public String getParam7() {
        return param7;
    }

    public void setParam7(String param7) {
        this.param7 = param7;
    }

    public String getParam8() {
        return param8;
    }

    public void setParam8(String param8) {
        this.param8 = param8;
    }

    private String statusText;
    private String statusCode;

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String statusText) {
        this.statusText = statusText;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getDeviceSn() {
        return deviceSn;
    }

    /**
     * deviceSn is a separate field from deviceEsn and is stored without trimming.
     */
    public void setDeviceSn(String deviceSn) {
        this.deviceSn = deviceSn;
    }

    private String deviceSn;

    public int getDeviceCategory() {
        return deviceCategory;
    }

    public void setDeviceCategory(int deviceCategory) {
        this.deviceCategory = deviceCategory;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    private String extraInfo;

    private String deviceModel;

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public int getSignalLevel() {
        return signalLevel;
    }

    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }




    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }



    private String packageVersion;

    private String deviceSoftVersion;

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getDeviceTypeNo() {
        return deviceTypeNo;
    }

    public void setDeviceTypeNo(String deviceTypeNo) {
        this.deviceTypeNo = deviceTypeNo;
    }

    public void setDeviceTypeExt(String deviceTypeExt) {
        this.deviceTypeExt = deviceTypeExt;
    }


    public String getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(String baudRate) {
        this.baudRate = baudRate;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getPhysicalAddress() {
        return physicalAddress;
    }

    public void setPhysicalAddress(String physicalAddress) {
        this.physicalAddress = physicalAddress;
    }

    public String getAddress485() {
        return address485;
    }

    public void setAddress485(String address485) {
        this.address485 = address485;
    }

    public String getLogicAddress() {
        return logicAddress;
    }

    public void setLogicAddress(String logicAddress) {
        this.logicAddress = logicAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDeviceNickName() {
        return deviceNickName;
    }

    public void setDeviceNickName(String deviceNickName) {
        this.deviceNickName = deviceNickName;
    }

    public String getDeviceKind() {
        return deviceKind;
    }

    public void setDeviceKind(String deviceKind) {
        this.deviceKind = deviceKind;
    }

    public String getRunningStatus() {
        return runningStatus;
    }

    public void setRunningStatus(String runningStatus) {
        this.runningStatus = runningStatus;
    }


    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceSoftVersion() {
        return deviceSoftVersion;
    }

    public void setDeviceSoftVersion(String deviceSoftVersion) {
        this.deviceSoftVersion = deviceSoftVersion;
    }

    public String getDeviceEsn() {
        return deviceEsn;
    }

    public void setDeviceEsn(String deviceEsn) {
        // Stores the trimmed ESN, e.g. " AB12 " becomes "AB12"; null is stored as null rather than
        // trimmed.
        if(deviceEsn!=null)
        this.deviceEsn = deviceEsn.trim();
        else
        {
            this.deviceEsn = deviceEsn;
        }
    }

    public String getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(String deviceNum) {
        this.deviceNum = deviceNum;
    }

    public String getDeviceIdentity() {
        return deviceIdentity;
    }

    public void setDeviceIdentity(String deviceIdentity) {
        this.deviceIdentity = deviceIdentity;
    }

    /**
     * Clears only the eight UI flags; select, valid and the upgrade and export state keep their
     * values.
     */
    public void resetFlags()
    {
        setChecked(false);
        setLocked(false);
        setUpgrading(false);
        setOffline(false);
        setFault(false);
        setMarked(false);
        setHidden(false);
        setVisible(false);
    }

    /**
     * Equality holds for the same object, or when any of the four parameter pairs passes isWithinLimit,
     * taking the minimum from o and the maximum from this object; see matchesParams.
     */
    @Override
    public boolean equals(Object o)
    {
        // Identity is checked first, so an object equals itself even when its params would fail
        // every limit check.
        if (this == o)
        {
            return true;
        }
        if (o == null)
        {
            return false;
        }

        // Any DeviceInfo, including a subclass, is compared by params; every other type is
        // unequal.
        if (o instanceof DeviceInfo)
        {
            return matchesParams((DeviceInfo)o);
        }
        return false;

    }
    /**
     * equals matches one device's minimums against another's maximums, so no hash of a device's
     * own fields agrees with it: every device has the same hash, and equal devices meet.
     */
    @Override
    public int hashCode(){
        return 0;
    }

    /**
     * checks that minText is non-zero and not greater than maxText
     * @param minText minimum
     * @param maxText maximum
     * @return result
     */
    private boolean isWithinLimit(String minText,String maxText){
        // Null or empty text returns false before any parsing, since TextUtils.isEmpty treats null
        // as empty.
        if(TextUtils.isEmpty(minText)||TextUtils.isEmpty(maxText)){
            return false;
        }

        // parseInt throws NumberFormatException for text such as "1.5" or " 3", so params must be
        // plain decimal integers.
        int max = Integer.parseInt(maxText);
        int min = Integer.parseInt(minText);
        // E.g. min 3 and max 5 pass; min 0 fails even with max 5; min 6 and max 5 fail; min -2 and
        // max 5 pass.
        if(min<=max&&min!=0){
            return true;
        }
        return false;
    }

    private boolean matchesParams(DeviceInfo o)
    {
        if (o == null)
        {
            return false;
        }

        String rangeMinText = o.getParam1() + o.getParam2();

        String rangeMaxText = getParam1() + getParam2();

        // compare range
        if (isWithinLimit(o.getParam1() , getParam2()))
        {
            return true;
        }
        if (isWithinLimit(o.getParam3() , getParam4()))
        {
            return true;
        }
        if (isWithinLimit(o.getParam5() , getParam6()))
        {
            return true;
        }
        if (isWithinLimit(o.getParam7() , getParam8()))
        {
            return true;
        }
        // No pair passed, which includes the case where every minimum is "0" or empty.
        return false;
    }

    @Override
    public String toString() {
        // Omits most status, version and network fields; softTypeId and updateInfo are included,
        // the latter labelled updatePackageVersion.
        return "DeviceInfo [deviceType=" + deviceType + ", deviceTypeNo=" + deviceTypeNo + ", deviceEsn=" + deviceEsn +", deviceNum=" + deviceNum + ", "
                +"runningStatus=" + runningStatus + ", deviceNickName=" + deviceNickName + ", port=" + port
                + ", logicAddress=" + logicAddress + ", physicalAddress=" + physicalAddress + ","
                +" softTypeId="+softTypeId+",updatePackageVersion="+updateInfo+",isSelect="+select+"]";
    }

    public int getSoftTypeId() {
        return softTypeId;
    }

    public void setSoftTypeId(int softTypeId) {
        this.softTypeId = softTypeId;
    }

    /**
     * 0 until setSoftTypeId is called.
     */
    private int softTypeId=0;

    /**
     * IP address of a networked device, e.g. a slave SmartLogger.
     */
    private String ipAddress;

    /**
     * Second version of the device, shown when the software version is empty.
     */
    private String hardwareVersion;

    /**
     * Upgrade progress in percent; -1 when the upgrade failed.
     */
    private int updateProgress;

    /**
     * Upgrade state: 0 upgrading, 1 success, -1 failed.
     */
    private int updateState;

    private String activateStatus;

    private String updateStatus;

    private boolean continueUpdate;

    private String defaultStatus;

    /**
     * Log export progress in percent and export state.
     */
    private int exportProgress;

    /**
     * Stored as given; this class attaches no meaning to its values.
     */
    private int exportState;

    /**
     * Current and history alarm numbers last read for the device.
     */
    private String alarmNo;

    private String historyAlarmNo;

    /**
     * Daily energy kept as text, with no unit or conversion applied here.
     */
    private String dayPower;

    /**
     * Box-type transformer number and winding (cross row) number of an inverter behind a PLC.
     */
    private String boxNo;

    private String windingNo;

    public String getBoxNo() {
        return boxNo;
    }

    public void setBoxNo(String boxNo) {
        this.boxNo = boxNo;
    }

    public String getWindingNo() {
        return windingNo;
    }

    public void setWindingNo(String windingNo) {
        this.windingNo = windingNo;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }

    public int getUpdateProgress() {
        return updateProgress;
    }

    public void setUpdateProgress(int updateProgress) {
        this.updateProgress = updateProgress;
    }

    public int getUpdateState() {
        return updateState;
    }

    public void setUpdateState(int updateState) {
        this.updateState = updateState;
    }

    public String getActivateStatus() {
        return activateStatus;
    }

    public void setActivateStatus(String activateStatus) {
        this.activateStatus = activateStatus;
    }

    public String getUpdateStatus() {
        return updateStatus;
    }

    public void setUpdateStatus(String updateStatus) {
        this.updateStatus = updateStatus;
    }

    public boolean isContinueUpdate() {
        return continueUpdate;
    }

    public void setContinueUpdate(boolean continueUpdate) {
        this.continueUpdate = continueUpdate;
    }

    public String getDefaultStatus() {
        return defaultStatus;
    }

    public void setDefaultStatus(String defaultStatus) {
        this.defaultStatus = defaultStatus;
    }

    public int getExportProgress() {
        return exportProgress;
    }

    public void setExportProgress(int exportProgress) {
        this.exportProgress = exportProgress;
    }

    public int getExportState() {
        return exportState;
    }

    public void setExportState(int exportState) {
        this.exportState = exportState;
    }

    public String getAlarmNo() {
        return alarmNo;
    }

    public void setAlarmNo(String alarmNo) {
        this.alarmNo = alarmNo;
    }

    public String getHistoryAlarmNo() {
        return historyAlarmNo;
    }

    public void setHistoryAlarmNo(String historyAlarmNo) {
        this.historyAlarmNo = historyAlarmNo;
    }

    public String getDayPower() {
        return dayPower;
    }

    public void setDayPower(String dayPower) {
        this.dayPower = dayPower;
    }

}
