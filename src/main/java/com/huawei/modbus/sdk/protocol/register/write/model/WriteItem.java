package com.huawei.modbus.sdk.protocol.register.write.model;

/**
 * One register range that RegisterBatchWriter writes, and the outcome of that write.
 */
public class WriteItem {
    private final int address;

    private final int count;

    private final int modulus;

    private int dataType;

    private String value;

    private int result = -1;

    /**
     * @param address first register
     * @param count number of registers
     * @param modulus scale the value is multiplied by before it is written
     */
    public WriteItem(int address, int count, int modulus) {
        this.address = address;
        this.count = count;
        this.modulus = modulus;
    }

    public int getAddress() {
        return address;
    }

    public int getCount() {
        return count;
    }

    public int getModulus() {
        return modulus;
    }

    /**
     * @param dataType data type, numbered as the register readers number them (3 = I16, 9 = a
     *            plain unsigned number)
     */
    public void setDataType(int dataType) {
        this.dataType = dataType;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * @return 0 when the device confirmed the write, else its exception code or the channel's
     *         timeout code; -1 before the write ends
     */
    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
