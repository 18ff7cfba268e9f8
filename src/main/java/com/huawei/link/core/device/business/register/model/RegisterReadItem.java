package com.huawei.link.core.device.business.register.model;

/**
 * One register range that RegisterPoller reads, and the bytes it read.
 */
public class RegisterReadItem {
    private final int regAddr;

    private final int regNum;

    private final int dataType;

    private int count = 1;

    private byte[] value;

    /**
     * @param regAddr first register
     * @param regNum number of registers
     * @param dataType data type of the value, as the reader types number them (1 = U16 …)
     */
    public RegisterReadItem(int regAddr, int regNum, int dataType) {
        this.regAddr = regAddr;
        this.regNum = regNum;
        this.dataType = dataType;
    }

    /**
     * @param count attempts for this read, 1 by default
     */
    public void setCount(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public int getRegAddr() {
        return regAddr;
    }

    public int getRegNum() {
        return regNum;
    }

    /**
     * @return register bytes of the last poll, big-endian; null when that read failed
     */
    public byte[] getValue() {
        return value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }
}
