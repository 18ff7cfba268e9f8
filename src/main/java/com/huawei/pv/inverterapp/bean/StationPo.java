/*
 * Holds one station's details as text, plus an int status, and can make a field-for-field copy of
 * itself. Both copy and clone go through Object.clone, which is allowed because the class
 * implements Cloneable.
 */
package com.huawei.pv.inverterapp.bean;

import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * Station info class
 * 
 */
public class StationPo implements Cloneable
{
    private int status;

    private String id;

    private String address485;

    private String version;

    private String addressMac;

    private String baudRate;

    private String signalsDecayVal;

    private String upgradeStatus;
    
    private String deviceName;
    
    private String deviceEsn;
    
    private String deviceTypeNum;

    public String getDeviceTypeNum()
    {
        return deviceTypeNum;
    }

    public void setDeviceTypeNum(String deviceTypeNum)
    {
        this.deviceTypeNum = deviceTypeNum;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }
    
    public String getDeviceName()
    {
        return deviceName;
    }

    public void setDeviceName(String deviceName)
    {
        this.deviceName = deviceName;
    }

    public String getDeviceEsn()
    {
        return deviceEsn;
    }

    public void setDeviceEsn(String deviceEsn)
    {
        this.deviceEsn = deviceEsn;
    }

    public String getId()
    {   
        return id;
    }

    public void setId(String idStr)
    {
        this.id = idStr;
    }

    public String getAddress485()
    {   
        return address485;
    }

    public void setAddress485(String address485Str)
    {
        this.address485 = address485Str;
    }

    public String getVersion()
    {   
        return version;
    }

    public void setVersion(String versionStr)
    {
        this.version = versionStr;
    }

    public String getAddressMac()
    {   
        return addressMac;
    }

    public void setAddressMac(String addressMacStr)
    {
        this.addressMac = addressMacStr;
    }

    public String getBaudRate()
    {   
        return baudRate;
    }

    public void setBaudRate(String baudRateStr)
    {
        this.baudRate = baudRateStr;
    }

    public void setSignalsDecayVal(String signalsDecayValStr)
    {
        this.signalsDecayVal = signalsDecayValStr;
    }

    @Override
    public String toString()
    {
        // Prints every field, including signalsDecayVal and upgradeStatus, which have no getters;
        // the output is labelled StaPo rather than with the class name.
        return "StaPo [id=" + id + ",deviceTypeNum=" + deviceTypeNum + " address485=" + address485 + ", version=" + version + ", addressMac="
            + addressMac + ", baudRate=" + baudRate + ", signalsDecayVal=" + signalsDecayVal
            + ", upgradeStatus=" + upgradeStatus + ", deviceName=" + deviceName
            + ", deviceESN=" + deviceEsn + ", status=" + status + "]";
    }
    
    /**
     * Returns a shallow copy: the int status is duplicated and the String fields point to the same
     * objects, and since strings are immutable, calling a setter on one object never changes the
     * other.
     */
    public StationPo copy()
    {
        try
        {
            return (StationPo)super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Reached only if Object.clone throws; the exception is logged, control falls through
            // to return null, and so callers of copy or clone must allow for a null result.
            LogUtils.logInfo("StaPo, clone exception");
        }
        return null;
    }
    
    /**
     * Makes clone public and free of the checked exception by delegating to copy, so both entry
     * points give the same kind of copy, or null.
     */
    @Override
    public Object clone()
    {
        return copy();
    }
}
