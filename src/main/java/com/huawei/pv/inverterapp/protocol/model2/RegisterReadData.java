package com.huawei.pv.inverterapp.protocol.model2;

/**
 * 保存寄存器读取数据对象
 *
 */
public class RegisterReadData {
    /**
     * Values are assigned only through the constructors, and the class has no setters, so they are
     * fixed once an object is built. Any field a constructor does not take keeps 0 or null.
     */
    private int registerAddress;

    private String registerName;

    private int registerNumber;

    private int valtype;

    private int valmm;

    private String unit;

    private int logicAddress;

    private String description;

    private int attribute;

    private int sequence;

    public int getRegisterAddress() {
        return registerAddress;
    }

    public String getRegisterName() {
        return registerName;
    }

    public int getRegisterNumber() {
        return registerNumber;
    }

    public int getValtype() {
        return valtype;
    }

    public int getValmm() {
        return valmm;
    }

    public String getUnit() {
        return unit;
    }

    public int getLogicAddress() {
        return this.logicAddress;
    }

    public int getAttribute() {
        return attribute;
    }

    public String getDescription() {
        return description;
    }

    public int getSequence() {
        return sequence;
    }

    @Override
    public String toString() {
        // The text is labelled CompanyReadsData, and description, attribute and sequence are left
        // out.
        return "CompanyReadsData [registerName=" + registerName + ", registerNumber=" + registerNumber + ", valtype="
            + valtype + ", valmm=" + valmm + ", unit=" + unit + ", registerAddress=" + registerAddress + ", logicAddress="
            + logicAddress + "]";
    }

    /**
     * 构造函数
     *
     * @param registerName
     * 寄存器名称
     * @param registerNumber
     * 寄存器号
     * @param valtype
     * 值类型
     * @param valmm
     * 值长度
     * @param unit
     * 值单位
     */
    public RegisterReadData(String registerName, int registerNumber, int valtype, int valmm, String unit) {
        // With this constructor registerAddress and logicAddress stay 0, and description stays
        // null.
        this.registerName = registerName;
        this.registerNumber = registerNumber;
        this.valtype = valtype;
        this.valmm = valmm;
        this.unit = unit;
    }

    /**
     * 构造函数
     *
     * @param registerAddress
     * 寄存器地址
     * @param registerName
     * 寄存器名称
     * @param registerNumber
     * 寄存器号
     * @param valtype
     * 值类型
     * @param valmm
     * 值长度
     * @param unit
     *            单位
     */
    public RegisterReadData(int registerAddress, String registerName, int registerNumber, int valtype, int valmm,
        String unit) {
        this.registerAddress = registerAddress;
        this.registerName = registerName;
        this.registerNumber = registerNumber;
        this.valtype = valtype;
        this.valmm = valmm;
        this.unit = unit;
    }

    /**
     * 构造函数
     *
     * @param registerAddress
     * 寄存器地址
     * @param registerName
     * 寄存器名称
     * @param registerNumber
     * 寄存器号
     * @param valtype
     * 值类型
     * @param valmm
     * 值长度
     * @param unit
     * 单位
     * @param description
     * 描述
     * @param attribute
     * 属性
     * @param sequence
     *            序列号
     */
    public RegisterReadData(int registerAddress, String registerName, int registerNumber, int valtype, int valmm,
        String unit, String description, int attribute, int sequence) {
        this.registerAddress = registerAddress;
        this.registerName = registerName;
        this.registerNumber = registerNumber;
        this.valtype = valtype;
        this.valmm = valmm;
        this.unit = unit;
        this.description = description;
        this.attribute = attribute;
        this.sequence = sequence;
    }

    /**
     * 构造函数
     *
     * @param registerAddress 寄存器地址
     * @param registerName 寄存器名称
     * @param registerNumber 寄存器号
     * @param valtype 值类型
     * @param valmm 值长度
     * @param unit 单位
     * @param logicAddress 逻辑地址
     */
    public RegisterReadData(int registerAddress, String registerName, int registerNumber, int valtype, int valmm,
        String unit, int logicAddress) {
        // description stays null, and attribute and sequence stay 0, with this constructor.
        this.registerAddress = registerAddress;
        this.registerName = registerName;
        this.registerNumber = registerNumber;
        this.valtype = valtype;
        this.valmm = valmm;
        this.unit = unit;
        this.logicAddress = logicAddress;
    }

    /**
     * Leaves every field at 0 or null, and nothing in this class can set them afterwards.
     */
    public RegisterReadData() {
    }
}
