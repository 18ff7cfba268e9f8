/*
 * Builds the 7-byte frame header: the sequence flag as a big-endian short, a protocol value parsed
 * from "0x0000", the function code as a big-endian short, and one unit byte. Request sets the flag
 * for each request and copies the command's function code in before framing.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

public class TCPHeadCommand extends BaseCommand {
    public void setFlag(int flag) {
        this.flag = flag;
    }
    
    private int flag = 1;

    private int unitFlag;

    public TCPHeadCommand(int funCode, int unit) {
        super(funCode, "headName");
        this.unitFlag = unit;
    }

    @Override
    public String toString() {
        return "TCPHeadCommand [flag=" + flag + ", protocolFlag=" + String.format("0x%04x", 0) + ", dataLength="
            + getFunCode() + ", unitFlag=5]";
    }
    
    @Override
    public byte[] buildPayload() {
        ByteBuffer2 payLoadBuffer = new ByteBuffer2();
        int protocolFlag = ProtocolUtil.parseHexInt("0x0000");
        // Each short goes through appendShort, so a flag of 258 becomes {0x01, 0x02}; values above
        // 0xFFFF lose their high bits.
        payLoadBuffer.appendShort((short)flag);
        payLoadBuffer.appendShort((short)protocolFlag);
        payLoadBuffer.appendShort((short)getFunCode());
        payLoadBuffer.appendByte((byte)unitFlag);

        return payLoadBuffer.getBuffer();
    }
    
    /**
     * 设置单元标识ID
     */
    public void setUnitFlag(int unitFlag) {
        this.unitFlag = unitFlag;
    }
    
}
