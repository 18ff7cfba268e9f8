/*
 * Asks a connected device for its device list over Bluetooth and reads each entry as a
 * semicolon-separated key=value string. checkEquipList sends the frame and polls the static found
 * flag. onDataReceived buffers incoming chunks in baRtn; once a frame checks out, parseDeviceList
 * writes the version into the static result and sets found. Decoding also pushes the host name and
 * protocol version into MyApplication. These statics are shared by every caller.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.UnsupportedEncodingException;

public class EquipListChecker {
    /**
     * volatile, so the poll loop in checkEquipList sees the write made by the parsing code.
     */
    private static volatile boolean found;
    /**
     * Receive buffer; chunks accumulate here until parseDeviceList clears it.
     */
    private static byte[] baRtn;
    private static RegisterData result = new RegisterData();
    private static int trynum;

    public static void setFound(boolean found) {
        EquipListChecker.found = found;
    }

    public static void setBaRtn(byte[] baRtn) {
        if (baRtn != null) {
            EquipListChecker.baRtn = new byte[baRtn.length];
            System.arraycopy(baRtn, 0, EquipListChecker.baRtn, 0, baRtn.length);
        } else {
            EquipListChecker.baRtn = null;
        }
    }

    public static void setTrynum(int trynum) {
        EquipListChecker.trynum = trynum;
    }

    /**
     * Blocks the caller. It waits up to 1000 x 5 ms (about 5 s) for the command channel to go
     * idle, sends once, then polls found for up to another 5 s. It returns the parsed result, or a
     * failure with error message 0 on either timeout. Every return after a send sets the idle
     * flag back to true.
     */
    public RegisterData checkEquipList(Activity reg) {
        setFound(false);
        setBaRtn(null);
        ByteStream bscom = buildQueryCommand();
        MyApplication myapp = (MyApplication) reg.getApplication();
        boolean boo = true;
        // Records whether this call took the send slot, so the failure path only frees a slot it
        // holds.
        boolean slotTaken = false;
        setTrynum(0);
        while (boo) {
            if (MyApplication.canSend()) {
                // result is not replaced before sending, so the parsers write into the object left
                // by the previous call or by an error reply.
                MyApplication.setCanSend(false);
                slotTaken = true;
                myapp.setIpAddress("checkEquipList");
                byte[] comByte = bscom.copyData();
                BluetoothSender.getInstance().sendBytes(comByte);
                // Waits up to 1000 x 5 ms for found; an interrupted sleep is logged and polling
                // goes on.
                for (int i = 0; i < 1000; i++) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 checkEquipList() thread sleep fail" + e.getMessage());
                    }
                    if (found) {
                        MyApplication.setCanSend(true);
                        return result;
                    }
                }
            } else {
                try {
                    Thread.sleep(5L);
                    // Only an uninterrupted sleep advances trynum; at 1000 the loop ends through
                    // boo = false.
                    setTrynum(trynum + 1);
                    if (trynum < 1000) {
                        continue;
                    }
                } catch (InterruptedException e2) {
                    LogUtils.logInfo("2 checkEquipList() thread sleep fail" + e2.getMessage());
                    continue;
                }
            }
            boo = false;
        }
        // The failure is written into the existing result object, so any data set on it earlier
        // stays in place.
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        result.setSuccess(false);
        if (slotTaken) {
            MyApplication.setCanSend(true);
        }
        return result;
    }

    public static void onDataReceived(byte[] serialPortBytes) {
        // Appends the chunk to the earlier bytes, so a reply split across callbacks parses only
        // once the buffer is long enough.
        EquipListChecker.setBaRtn(ByteArrays.concat(baRtn, serialPortBytes));
        if (baRtn != null) {
            // Long frames carry the device list; a 5-byte frame with function code 0xAB carries an error code
            if (baRtn.length > 13) {
                parseDeviceListResponse();
            } else if (baRtn.length == 5 && baRtn[1] == -85) {
                parseShortAck();
            }
        }
    }

    /**
     * A 5-byte error reply with a valid CRC replaces result with a failing one carrying the
     * message for byte 2, and sets found; baRtn is not cleared here.
     */
    private static void parseShortAck() {
        ByteStream temp = new ByteStream();
        temp.setData(baRtn);
        int readShortFromEnd = temp.readShortFromEnd();
        ByteStream dataCrc = new ByteStream();
        dataCrc.appendBytes(baRtn, baRtn.length - 2);
        try {
            int crc = DataCodec.crc16(dataCrc.copyData(), 0, dataCrc.copyData().length - 1);
            if (crc == readShortFromEnd) {
                result = new RegisterData();
                result.setSuccess(false);
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(baRtn[2]));
                found = true;
                return;
            }
            LogUtils.logMessage("[query equipment]CRC fail for abnormal case!");
        } catch (Exception e) {
            LogUtils.logNotice("[query equipment]Parse abnormal code fail:" + e.getMessage());
        }
    }

    /**
     * Byte 1 must be function code 43, and the CRC over all but the last two bytes must equal the
     * trailing value; otherwise the buffer is kept for more chunks. Any exception, including a bad
     * count or too many pairs, is logged and dropped.
     */
    private static void parseDeviceListResponse() {
        try {
            ByteStream temp = new ByteStream();
            temp.setData(baRtn);
            int readShortFromEnd = temp.readShortFromEnd();
            temp.skip(1);
            int funcCode = Integer.parseInt(DataCodec.formatValue(temp, 1, 1));
            ByteStream dataCrc = new ByteStream();
            dataCrc.appendBytes(baRtn, baRtn.length - 2);
            boolean boo = true;
            int crc = DataCodec.crc16(dataCrc.copyData(), 0, dataCrc.copyData().length - 1);
            if (funcCode != 43 || crc != readShortFromEnd) {
                boo = false;
            }
            if (boo) {
                parseDeviceList(dataCrc);
            }
        } catch (Exception e) {
            LogUtils.logNotice("query equipment fail:" + e.getMessage());
        }
    }

    /**
     * After an 8-byte header, fields are tag, one-byte length, value. Tag 0x87 is -121 as a signed
     * byte, the same value (byte) 135 in the query gives, and it holds a decimal device count.
     * Each device is a 0x88 (-120) field holding its info string.
     */
    private static void parseDeviceList(ByteStream bs) throws UnsupportedEncodingException {
        // Cleared before decoding, so the next chunk starts a fresh frame even if this parse
        // throws.
        baRtn = null;
        bs.skip(8);
        int deviceCount = 0;
        if (-121 == bs.copyData()[0]) {
            int id = readLength(bs);
            bs.skip(2);
            byte[] revTmp = new byte[id];
            for (int countID = 0; countID < revTmp.length; countID++) {
                revTmp[countID] = bs.copyData()[countID];
            }
            // The converted string must be decimal digits, so "2" gives two devices; otherwise
            // parseInt throws and the caller logs it.
            deviceCount = Integer.parseInt(HexConvertUtil.bytesToDecimalString(revTmp));
            bs.skip(id);
        }
        for (int count = 0; count < deviceCount; count++) {
            // A tag other than 0x88 leaves the position unchanged, so every remaining iteration
            // sees the same byte.
            if (-120 == bs.copyData()[0]) {
                int id2 = readLength(bs);
                bs.skip(2);
                byte[] revTmp2 = new byte[id2];
                for (int countID2 = 0; countID2 < revTmp2.length; countID2++) {
                    revTmp2[countID2] = bs.copyData()[countID2];
                }
                bs.skip(id2);
                String deviceInfo = HexConvertUtil.bytesToUtf8UntilNull(revTmp2);
                LogUtils.logInfo("deviceInfo = " + deviceInfo);
                String data = InverterConfig.trimToEmpty(deviceInfo);
                // info keeps each value at its pair's position, so "1=a;2=b;3=c" gives info[2] =
                // "c". Pairs without exactly one "=" leave their slot null, and more than 7 pairs
                // throw ArrayIndexOutOfBoundsException.
                String[] arr = new String[7];
                String[] info = new String[7];
                if (data != null) {
                    arr = data.split(";");
                }
                for (int counti = 0; counti < arr.length; counti++) {
                    String pair = arr[counti];
                    if (!TextUtils.isEmpty(pair)) {
                        String[] keyValue = pair.split("=");
                        if (keyValue.length == 2) {
                            info[counti] = keyValue[1];
                            // Key "5" supplies the host name stored in MyApplication.
                            if (TextUtils.equals(keyValue[0], "5")) {
                                MyApplication.getInstance().setHostName(keyValue[1]);
                                LogUtils.logInfo("Current device id = " + keyValue[1]);
                            }
                        }
                    }
                }
                // The third pair's value, or null if that pair is absent or malformed.
                MyApplication.setProtocolVersion(info[2]);
                // The version comes from the whole info string, not from one pair; with several
                // devices, the last matching device decides the result.
                String version = parseVersion(deviceInfo);
                LogUtils.logInfo("checkEquipList Device version:" + version);
                if (!TextUtils.isEmpty(version)) {
                    result.setSuccess(true);
                    result.setErrMsg(null);
                    result.setData(version);
                } else {
                    result.setSuccess(false);
                }
                found = true;
            }
        }
    }

    /**
     * Unsigned length byte after the tag; it throws if the length runs past the bytes left, and
     * parseDeviceListResponse catches that.
     */
    private static int readLength(ByteStream bs) {
        byte[] data = bs.copyData();
        int length = data[1] & 0xFF;
        if (length > data.length - 2) {
            throw new IndexOutOfBoundsException("field length " + length + " exceeds frame");
        }
        return length;
    }

    /**
     * The first match wins: "HA" is checked before the V codes and yields "v2", "V5" maps to "v3",
     * and null or empty input gives null.
     */
    private static String parseVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
            if (version.contains("HA")) {
                return "v2";
            }
            if (version.contains("V1")) {
                return "v1";
            }
            if (version.contains("V2")) {
                return "v2";
            }
            if (version.contains("V3")) {
                return "v3";
            }
            if (version.contains("V5")) {
                return "v3";
            }
        }
        return null;
    }

    /**
     * The frame is head byte 1 (also stored in FrameHead), the 1-byte parameters 43, 14, 3 and
     * 135, then the CRC appended via writeIntAsShortLE. On an encoding error the partial stream is
     * still returned.
     */
    public static ByteStream buildQueryCommand() {
        ByteStream bsCom = new ByteStream();
        try {
            FrameHead.setHead((byte) 1);
            bsCom.writeByte(FrameHead.getHead());
            DataCodec.encodeParameter(bsCom, 43, 1, 1);
            DataCodec.encodeParameter(bsCom, 14, 1, 1);
            DataCodec.encodeParameter(bsCom, 3, 1, 1);
            DataCodec.encodeParameter(bsCom, 135, 1, 1);
            int crc = DataCodec.crc16(bsCom.copyData(), 0, bsCom.copyData().length - 1);
            bsCom.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[Joint query equipmentList command fail]" + e.getMessage());
        }
        return bsCom;
    }
}
