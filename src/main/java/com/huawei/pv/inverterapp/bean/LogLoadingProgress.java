package com.huawei.pv.inverterapp.bean;

/**
 * logLoadingPro
 * 
 *
 */
public class LogLoadingProgress
{
    /**
     * All three values are ints starting at 0, so an object never set cannot be told apart from
     * one set to zeros. No range check is made on status or schedule.
     */
    private int logicalAddr;
    
    private int status;
    
    private int schedule;
    
    /**
     * get logical Addr
     * 
     * @return logicalAddr
     */
    public int getLogicalAddr()
    {   
        return logicalAddr;
    }
    
    /**
     * set Logical Add
     * 
     * @param logicalAddrInt logicAddr
     */
    public void setLogicalAddr(int logicalAddrInt)
    {
        this.logicalAddr = logicalAddrInt;
    }
    
    /**
     * get status
     * 
     * @return status
     */
    public int getStatus()
    {   
        return status;
    }
    
    /**
     * set status
     * 
     * @param statusInt status Int
     */
    public void setStatus(int statusInt)
    {
        this.status = statusInt;
    }
    
    /**
     * get Schedule
     * 
     * @return schedule
     */
    public int getSchedule()
    {
        return schedule;
    }
    
    /**
     * set Schedule
     * 
     * @param scheduleInt schedule Int
     */
    public void setSchedule(int scheduleInt)
    {
        this.schedule = scheduleInt;
    }
    
    /**
     * To String
     * 
     * @return log loading process
     */
    @Override
    public String toString()
    {
        // Output is labelled LogLoadingPro rather than the class name.
        return "LogLoadingPro [logicalAddr=" + logicalAddr
                + ", status=" + status + ", schedule=" + schedule + "]";
    }
    
}
