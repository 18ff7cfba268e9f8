/*
 * Holds the metadata of one upgrade package file: product and version strings, type codes and
 * names, file path, software versions, CRC value and length, equipment type, manufacturer and a
 * sort position. The members are plain accessors plus a toString that prints every field.
 * getEquipmentTypeValue and setEquipmentTypeValue form a second pair of accessors for the same
 * equipmentType field.
 */
package com.huawei.pv.inverterapp.bean;

/**
 * Version bean
 *
 */
public class UpgradeZipBean
{

    /**
     * product, typeName, typeDescription and manufacturer have setters only and are read back only
     * through toString.
     */
    private String product;

    private String version;

    private String patchVersion;

    private String releaseType;

    private String equipChrtCode;

    private String typeName;

    private String typeCode;

    private String filePath;

    private String softwareVersion;

    /**
     * Kept apart from softwareVersion; the two are set and read independently.
     */
    private String fileSoftwareVersion;

    /**
     * Stored exactly as given to setCrcValue; no checksum is computed here.
     */
    private int crcValue;

    /**
     * A long, so file sizes beyond the int range fit.
     */
    private long fileLength;

    private String typeDescription;

    private String equipmentType;

    private String manufacturer;
    private int sortId = 0;// 在升级列表中的排序编号

    public String getFileSoftwareVersion()
    {
        return fileSoftwareVersion;
    }

    public void setFileSoftwareVersion(String fileSoftwareVersion)
    {
        this.fileSoftwareVersion = fileSoftwareVersion;
    }

    public String getEquipmentType()
    {
        return equipmentType;
    }

    public void setEquipmentType(String equipmentType)
    {
        this.equipmentType = equipmentType;
    }

    public int getSortId()
    {
        return sortId;
    }

    public void setSortId(int sortId)
    {
        this.sortId = sortId;
    }

    public void setProduct(String product)
    {
        this.product = product;
    }

    /**
     * Reads the same field as getEquipmentType, so setting it through either setter changes what
     * both getters return.
     */
    public String getEquipmentTypeValue()
    {
        return equipmentType;
    }

    public void setEquipmentTypeValue(String equipmentType)
    {
        this.equipmentType = equipmentType;
    }

    public void setManufacturer(String manufacturer)
    {
        this.manufacturer = manufacturer;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String getPatchVersion()
    {
        return patchVersion;
    }

    public void setPatchVersion(String patchVersion)
    {
        this.patchVersion = patchVersion;
    }

    public String getReleaseType()
    {
        return releaseType;
    }

    public void setReleaseType(String releaseType)
    {
        this.releaseType = releaseType;
    }

    public String getEquipChrtCode()
    {
        return equipChrtCode;
    }

    public void setEquipChrtCode(String equipChrtCode)
    {
        this.equipChrtCode = equipChrtCode;
    }

    public void setTypeName(String typeName)
    {
        this.typeName = typeName;
    }

    public String getTypeCode()
    {
        return typeCode;
    }

    public void setTypeCode(String typeCode)
    {
        this.typeCode = typeCode;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getSoftwareVersion()
    {
        return softwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion)
    {
        this.softwareVersion = softwareVersion;
    }

    public int getCrcValue()
    {
        return crcValue;
    }

    public void setCrcValue(int crcValue)
    {
        this.crcValue = crcValue;
    }

    public long getFileLength()
    {
        return fileLength;
    }

    public void setFileLength(long fileLength)
    {
        this.fileLength = fileLength;
    }

    public void setTypeDescription(String typeDescription)
    {
        this.typeDescription = typeDescription;
    }

    @Override
    public String toString()
    {
        // Prints all sixteen fields, including those that have no getter.
        return "UpgradeZipBean [product="
            + product
            + ", version="
            + version
            + ", patchVersion="
            + patchVersion
            + ", releaseType="
            + releaseType
            + ","
            + "equipChrtCode="
            + equipChrtCode
            + ","
            + " typeName="
            + typeName
            + ", typeCode="
            + typeCode
            + ", filePath="
            + filePath
            + ", softwareVersion="
            + softwareVersion
            + ", fileSoftwareVersion="
            + fileSoftwareVersion
            + ", crcValue="
            + crcValue
            + ", fileLength="
            + fileLength
            + ","
            + " typeDescription="
            + typeDescription
            + ", equipmentType="
            + equipmentType
            + ","
            + " manufacturer="
            + manufacturer
            + ", sortId="
            + sortId
            + "]";
    }
}
