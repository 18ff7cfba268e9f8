/*
 * Assembles byte frames for register write requests. Each frame starts with a header chosen by
 * address and login mode, followed by the request items that CommandBuilder produces, encoded one
 * by one according to item name. A CRC16 of everything before it is then appended as a
 * little-endian 16-bit value. buildSingleFrame emits one register value, while buildMultiFrame
 * covers a span of registers and scales numeric items itself, so callers pass it the raw text.
 * Both methods log the failures they catch and return whatever was written so far, which may be a
 * frame without a CRC.
 */
package com.huawei.pv.inverterapp.update;

import com.huawei.pv.inverterapp.protocol.CommandFrame;
import com.huawei.pv.inverterapp.protocol.command.CommandBuilder;
import com.huawei.pv.inverterapp.protocol.model.RegisterItem;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.ProtocolException;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Builds the request frames for writing registers.
 */
public class RegisterFrameBuilder
{
    /**
     * Builds the frame that writes a single register.
     *
     * @param registerAddress registerAddress
     * @param registerValue registerValue
     * @return the frame to send
     */
    public static ByteStream buildSingleFrame(int registerAddress, long registerValue) {
        ByteStream bluetoothSend = new ByteStream();
        ByteStream buff;
        // Only address 49999 can get the zero header, and only when the login mode is 1 or 3;
        // every other address or mode uses the normal header.
        if (registerAddress == 49999) {
            if (MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 3) {
                buff = FrameBuilder.applyZeroHeader(bluetoothSend);
            }
            else {
                buff = FrameBuilder.applyHeader(bluetoothSend);
            }
        }
        else {
            buff = FrameBuilder.applyHeader(bluetoothSend);
        }
        try {
            // If the command cannot be built, the frame is returned with only the header and no
            // CRC.
            CommandFrame command = null;
            try {
                command = CommandBuilder.buildWriteSingleRegister(registerAddress, registerValue);
            }
            catch (ProtocolException r) {
                LogUtils.logNotice("[ExpressException]" + r.getMessage());
                return buff;
            }
            if (command != null) {
                // Items are written in the order getRequestItems returns them, and names other
                // than the three below add nothing. The command code is always encoded as 6 in one
                // byte, whatever the item holds.
                for (RegisterItem registerItem : command.getRequestItems()) {
                    if (registerItem.getName().equals("cmdCode")) {
                        DataCodec.encodeParameter(buff, Integer.valueOf(6), 1, 1);
                    }
                    else if (registerItem.getName().equals("registerAddrs")) {
                        DataCodec.encodeParameter(buff, registerItem.getValue(), 1,
                            2);
                    }
                    else if (registerItem.getName().equals("registerValue")) {
                        // The value goes through its text form and Long.decode, which also accepts
                        // a 0x or # hex prefix, and is then written in two bytes.
                        DataCodec.encodeParameter(buff, Long.decode(
                            String.valueOf(registerItem.getValue())), 1, 2);
                    }
                }
            }
            // The CRC covers the header and all encoded items and is appended after them, so it
            // must be the last write. A command that yields no items gives a frame of header plus
            // CRC.
            final byte[] copyData = buff.copyData();
            int crcCode = DataCodec.crc16(copyData, 0, copyData.length - 1);
            buff.writeIntAsShortLE(crcCode);
        }
        catch (Exception e) {
            // Any other failure before or during the CRC step leaves the frame as written so far,
            // possibly without its CRC.
            LogUtils.logNotice("[Joint write one register command fail:]" + e.getMessage());
        }
        return buff;
    }

    /**
     * Builds the frame that writes several registers.
     *
     * @param registerAddr registerAddr
     * @param registerNum registerNum
     * @param registerValue registerValue
     * @param scale scale
     * @param type type
     * @return the frame to send
     */
    public static ByteStream buildMultiFrame(int registerAddr, int registerNum, String registerValue, int scale,
        int type) {

        ByteStream buff = new ByteStream();
        try {
            // Unlike the single write, the header here never depends on address or login mode, and
            // every item is encoded with the byte length CommandBuilder assigned to it.
            buff = FrameBuilder.applyHeader(buff);
            CommandFrame command = CommandBuilder.buildWriteMultiRegister(registerAddr, registerNum, registerValue,
                type);
            for (RegisterItem registerItem : command.getRequestItems()) {
                if (registerItem.getName().equals("cmdCode")) {
                    DataCodec.encodeParameter(buff, registerItem.getValue(), 1,
                        registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("beginAddr")) {
                    DataCodec.encodeParameter(buff, registerItem.getValue(), 1,
                        registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("registerNum")) {
                    DataCodec.encodeParameter(buff, registerItem.getValue(), 1,
                        registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("byteLen")) {
                    DataCodec.encodeParameter(buff, registerItem.getValue(), 1,
                        registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("registerValue")) {
                    // Scaled like a single write: "12.5" with scale 10 gives 125.0; text that is
                    // not a number ends the frame through the outer catch.
                    Double tmpValue = 1d;
                    try {
                        tmpValue = AttrRangeService.roundTo(Double.parseDouble(registerItem.getValue()
                                .toString()) * scale, 3);
                    }
                    catch (NumberFormatException e) {
                        LogUtils.logInfo("WriteInverterService sentFrame NumberFormatException:" + e.getMessage());
                        throw e;
                    }
                    // Type 15 sends the scaled value as a float (format 15), so 1.25 with scale
                    // 100 is encoded as 125.0. Other types send longValue, which drops any
                    // fraction left after roundTo, so a result of 125.6 goes out as 125.
                    if (15 == type) {
                        DataCodec.encodeParameter(buff, tmpValue.floatValue(),
                            15, registerItem.getByteLength());
                    }
                    else {
                        DataCodec.encodeParameter(buff, tmpValue.longValue(), 1,
                            registerItem.getByteLength());
                    }
                }
                else if (registerItem.getName().equals("number")) {
                    // The number item is not scaled; like the single-write value, it passes
                    // through Long.decode before being written with its own byte length.
                    DataCodec.encodeParameter(buff, Long.decode(
                        String.valueOf(registerItem.getValue())), 1,
                        registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("StringValue")) {
                    // String items use format 5 and ESN items use format 7, each with its own byte
                    // length and no scaling.
                    DataCodec.encodeParameter(buff, registerItem.getValue(),
                        5, registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("registerValueESN")) {
                    DataCodec.encodeParameter(buff, registerItem.getValue(),
                        7, registerItem.getByteLength());
                }
                else if (registerItem.getName().equals("time")) {
                    // Like registerValue, a time that is not a number gets no default; it ends
                    // the frame through the outer catch.
                    Double tmpValue = AttrRangeService.roundTo(Double.parseDouble(registerItem.getValue().toString())
                            * scale, 3);
                    // The scaled time is truncated to a whole number before being encoded in the
                    // item's byte length.
                    long timeValue = tmpValue.longValue();
                    DataCodec.encodeParameter(buff, Long.decode(String.valueOf(timeValue)),
                        1, registerItem.getByteLength());
                }
            }
            // Type 8 frames get two extra bytes, 0 then 1, after the items and before the CRC, so
            // the CRC covers them too.
            if (type == 8) {
                buff.writeByte((byte) 0);
                buff.writeByte((byte) 1);
            }
            byte[] copyData = buff.copyData();
            int crcCode = DataCodec.crc16(copyData, 0, copyData.length - 1);
            buff.writeIntAsShortLE(crcCode);
        }
        catch (NumberFormatException e) {
            // A bad number or a read past the end stops the frame where it was, and the partial
            // frame is returned without a CRC. Other unchecked exceptions are not caught here and
            // reach the caller.
            LogUtils.logInfo("[Joint write more register command fail:]" + e.getMessage());
        }
        catch (IndexOutOfBoundsException e) {
            LogUtils.logInfo("[Joint write more register command fail:]" + e.getMessage());
        }
        return buff;
    }
}
