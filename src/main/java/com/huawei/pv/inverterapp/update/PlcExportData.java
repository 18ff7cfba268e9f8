package com.huawei.pv.inverterapp.update;

import java.io.Serializable;

/**
 * Plc Export Data Bean.
 *
 */
public class PlcExportData implements Serializable {

    /**
     * No explicit serialVersionUID, so changing fields changes the computed one and older
     * serialized instances stop deserializing.
     */
    private String esn;

    private String locationNo;

    private String deviceName;

    /**
     * esn
     *
     * @return esn
     */
    public String getEsn() {
        return esn;
    }

    /**
     * setEsn
     *
     * @param esn esn
     */
    public void setEsn(String esn) {
        this.esn = esn;
    }

    /**
     * locationNo
     *
     * @return locationNo
     */
    public String getLocationNo() {
        return locationNo;
    }

    /**
     * setLocationNo
     *
     * @param locationNo locationNo
     */
    public void setLocationNo(String locationNo) {
        this.locationNo = locationNo;
    }

    /**
     * deviceName
     *
     * @return deviceName
     */
    public String getDeviceName() {
        return deviceName;
    }

    /**
     * setDeviceName
     *
     * @param deviceName deviceName
     */
    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * toString
     *
     * @return str
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Fields may be null and then print as "null".
        return "PlcExportData [esn=" + esn + ", locationNo=" + locationNo + ", deviceName=" + deviceName + "]";
    }
}
