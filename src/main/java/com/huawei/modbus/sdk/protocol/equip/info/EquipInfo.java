package com.huawei.modbus.sdk.protocol.equip.info;

/**
 * One device entry of the device list (identification object 0x88): ';'-separated key=value
 * pairs.
 */
public class EquipInfo {
    private final String info;

    private final String interfaceVersion;

    /**
     * @param info the entry text
     */
    public EquipInfo(String info) {
        this.info = info;
        // The third pair's value, the field EquipListChecker keeps as the device info.
        String[] pairs = info.split(";");
        String version = "";
        if (pairs.length > 2) {
            String[] pair = pairs[2].split("=");
            if (pair.length == 2) {
                version = pair[1].trim();
            }
        }
        this.interfaceVersion = version;
    }

    /**
     * @return the interface version, "" when the entry has none
     */
    public String getInterfaceVersion() {
        return interfaceVersion;
    }

    @Override
    public String toString() {
        return info;
    }
}
