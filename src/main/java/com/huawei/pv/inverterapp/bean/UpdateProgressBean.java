/*
 * Serializable snapshot of one device's update: its logical address, status and progress, each
 * held as the text passed in, with no parsing or checks.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

/**
 * UpdateProgressBean 升级进度
 * 
 *
 */
public class UpdateProgressBean implements Serializable
{
    private String deviceLogicAddr;
    
    private String updateStatus;
    
    /**
     * Kept as a String, so any conversion to a number is left to the caller; it is null until
     * setUpdateProgress runs.
     */
    private String updateProgress;
    
    public String getDeviceLogicAddr()
    {   
        return deviceLogicAddr;
    }
    
    public void setDeviceLogicAddr(String deviceLogicAddrStr)
    {
        this.deviceLogicAddr = deviceLogicAddrStr;
    }
    
    public String getUpdateStatus()
    {   
        return updateStatus;
    }
    
    /**
     * set Status
     * 
     * @param updateStatusStr  status str
     */
    public void setUpdateStatus(String updateStatusStr)
    {
        this.updateStatus = updateStatusStr;
    }
    
    public String getUpdateProgress()
    {   
        return updateProgress;
    }
    
    public void setUpdateProgress(String updateProgressStr)
    {
        this.updateProgress = updateProgressStr;
    }
    
    /**
     * Prints all three fields on one line, showing any field that was never set as null.
     */
    @Override
    public String toString()
    {
        return "UpdateProgressBean [deviceLogicAddr=" + deviceLogicAddr
                + ", updateStatus=" + updateStatus + ", updateProgress=" + updateProgress + "]";
    }
    
}
