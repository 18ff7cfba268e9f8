/*
 * Serializable description of an update package: its type, version and size as text, a CRC byte
 * array, a code and a logical address. The CRC array is copied on the way in and on the way out,
 * so no caller shares the stored array.
 */
package com.huawei.pv.inverterapp.bean;

import java.io.Serializable;
import java.util.Arrays;

/**
 * UpdateInfo 升级信息
 * 
 *
 */
public class UpdateInfoBean implements Serializable
{
    
    private String packageType;
    
    private String packageVersion;
    
    private String packageSize;
    
    private byte[] crc;
    
    private String equipChrtCode;
    
    private String logicAddr;
    
    /**
     * Uses Arrays.toString so the CRC prints as its list of byte values rather than as an array
     * reference.
     */
    @Override
    public String toString()
    {
        return "UpdateInfoBean [packageType=" + packageType
                + ", packageVersion=" + packageVersion + ", packageSize="
                + packageSize + ", crc=" + Arrays.toString(crc)
                + ", equipChrtCode=" + equipChrtCode + ", logicAddr="
                + logicAddr + "]";
    }
    
    public String getLogicAddr()
    {   
        return logicAddr;
    }
    
    public void setLogicAddr(String logicAddrStr)
    {
        this.logicAddr = logicAddrStr;
    }
    
    /**
     * Returns a fresh clone on each call, or null if no CRC was ever set, so editing the returned
     * array leaves the stored one unchanged.
     */
    public byte[] getCrc()
    {
        byte[] crcCopy = null;
        if (crc != null)
        {
            crcCopy = crc.clone();
        }
        return crcCopy;
    }
    
    public void setCrc(byte[] crcHex)
    {
        // A null argument is ignored rather than clearing the field, so once a CRC is set it can
        // be replaced but never reset to null.
        if (crcHex != null)
        {
            this.crc = crcHex.clone();
        }
    }
    
    public String getEquipChrtCode()
    {   
        return equipChrtCode;
    }
    
    public void setEquipChrtCode(String equipChrtCodeStr)
    {
        this.equipChrtCode = equipChrtCodeStr;
    }
    
    public String getPackageType()
    {   
        return packageType;
    }
    
    public void setPackageType(String packageTypeStr)
    {
        this.packageType = packageTypeStr;
    }
    
    public String getPackageVersion()
    {   
        return packageVersion;
    }
    
    public void setPackageVersion(String packageVersionStr)
    {
        this.packageVersion = packageVersionStr;
    }
    
    public String getPackageSize()
    {   
        return packageSize;
    }
    
    public void setPackageSize(String packageSizeStr)
    {
        this.packageSize = packageSizeStr;
    }
}
