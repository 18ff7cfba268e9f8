package com.huawei.pv.inverterapp.update;

/**
 * The request that FileTransfer.downloadFile sends with a file type: which alarms, history or
 * file range the device is to upload. Values are set only through the constructors; a field a
 * constructor does not take stays null or 0. One class for the request under every name the
 * screens gave it.
 */
public class DeviceInfo {
    private String code;

    private int type;

    private int length;

    private int name;

    private String title;

    private String unit;

    private String label;

    private String value;

    private int subType;

    /**
     * Request with no parameters: FileTransfer sends its default payload.
     */
    public DeviceInfo() {
    }

    /**
     * @param code alarm code; "-1" asks for the default payload, "0" for all
     */
    public DeviceInfo(String code) {
        this.code = code;
    }

    /**
     * Range request, e.g. history alarms between two UTC times.
     *
     * @param label range start
     * @param value range end
     */
    public DeviceInfo(String label, String value) {
        this.label = label;
        this.value = value;
    }

    /**
     * Range request with a sub type, e.g. history alarms between two UTC times.
     *
     * @param label range start
     * @param value range end
     * @param subType sub type byte of the request
     */
    public DeviceInfo(String label, String value, int subType) {
        this(label, value);
        this.subType = subType;
    }

    /**
     * @param code alarm code
     * @param type 224 (0xE0) selects the devices by logic address
     */
    public DeviceInfo(String code, int type) {
        this.code = code;
        this.type = type;
    }

    /**
     * @param code alarm code
     * @param type 224 (0xE0) selects the devices by logic address
     * @param length logic address of the device; 0 selects all
     */
    public DeviceInfo(String code, int type, int length) {
        this(code, type);
        this.length = length;
    }

    /**
     * @param code alarm code
     * @param type 224 (0xE0) selects the devices by logic address
     * @param length logic address of the device; 0 selects all
     * @param name 1 keeps a logic address of 0 as it is instead of selecting all
     */
    public DeviceInfo(String code, int type, int length, int name) {
        this(code, type, length);
        this.name = name;
    }

    /**
     * File or history request.
     *
     * @param title data title, 2 bytes
     * @param unit data unit, 1 byte
     * @param label range start, 4 bytes
     * @param value range end, 4 bytes
     * @param code alarm code
     */
    public DeviceInfo(String title, String unit, String label, String value, String code) {
        this.title = title;
        this.unit = unit;
        this.label = label;
        this.value = value;
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public int getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getUnit() {
        return unit;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    public int getSubType() {
        return subType;
    }
}
