/*
 * Serializable record of one support: a name, an index, sensor and control addresses, inclination
 * and direction angles, a status and a connection status, all kept as strings.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;

/**
 * Support class
 * 
 */
public class SupportPo implements Serializable
{
    /**
     * Public, so it can be read or written directly as well as through getSensorsAddress and
     * setSensorsAddress; both routes touch this same field.
     */
    public String sensorsAddress;
    
    private String name;
    
    private String supportIndex;

    private String inclinationAngle;

    private String directionAngle;

    private String status;

    /**
     * connection status
     */
    
    private String connStatus;
    
    /**
     * Public like sensorsAddress; getControlAddress and setControlAddress read and write this same
     * field.
     */
    public String controlAddress;

    public String getSupportIndex()
    {
        return supportIndex;
    }

    public void setSupportIndex(String supportIndex)
    {
        this.supportIndex = supportIndex;
    }
    
    /**
     * Prints all eight fields on one line, including connStatus, which has no accessor of its own.
     */
    @Override
    public String toString()
    {
        return "SupportPo [name=" + name + ", supportIndex=" + supportIndex + ", sensorsAddress=" + sensorsAddress
                + ", controlAddress=" + controlAddress + ", inclinationAngle=" 
                + inclinationAngle + ", directionAngle=" + directionAngle
                + ", status=" + status + ", connStatus=" + connStatus + "]";
    }

    public String getControlAddress()
    {   
        return controlAddress;
    }

    public void setControlAddress(String controlAddressStr)
    {
        this.controlAddress = controlAddressStr;
    }

    public String getName()
    {   
        return name;
    }

    /**
     * [set name]
     * 
     * @param nameStr
     *            [name]
     */
    public void setName(String nameStr)
    {
        this.name = nameStr;
    }

    public String getSensorsAddress()
    {   
        return sensorsAddress;
    }

    public void setSensorsAddress(String sensorsAddressStr)
    {
        this.sensorsAddress = sensorsAddressStr;
    }

    /**
     * Angles are stored and returned as the exact text given to the setter; no parsing or range
     * check happens here.
     */
    public String getInclinationAngle()
    {   
        return inclinationAngle;
    }

    public void setInclinationAngle(String inclinationAngleStr)
    {
        this.inclinationAngle = inclinationAngleStr;
    }

    public String getDirectionAngle()
    {   
        return directionAngle;
    }

    public void setDirectionAngle(String directionAngleStr)
    {
        this.directionAngle = directionAngleStr;
    }

    /**
     * status and connStatus are separate fields, and only status has accessors.
     */
    public String getStatus()
    {   
        return status;
    }

    public void setStatus(String statusStr)
    {
        this.status = statusStr;
    }
}
