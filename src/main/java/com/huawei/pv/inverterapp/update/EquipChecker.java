/*
 * Queries a connected device over Bluetooth for its identification data and turns the reply into a
 * RegisterData holding a version string such as "v1". checkEquip builds the command, claims the
 * shared send slot in MyApplication, sends the command, then polls the static found flag.
 * onDataReceived is called separately with each incoming chunk; it buffers the bytes, parses them,
 * fills the static result and sets found. Decoding a device entry also sets MyApplication's
 * connect flag, login mode and firmware version. All state is static, so only one query at a time
 * can be tracked.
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
import java.math.BigInteger;

public class EquipChecker {
    /**
     * Set by the parsers once a reply has been decoded; checkEquip polls it every 5 ms and returns
     * as soon as it is true.
     */
    private static boolean found;
    private static RegisterData result = new RegisterData();
    /**
     * Receive buffer: each incoming chunk is appended here until a frame parses; parseDeviceList
     * clears it, parseShortAck does not.
     */
    private static byte[] serialPortBytes;
    /**
     * Counts 5 ms waits for the send slot; at 1000 (about 5 s) checkEquip gives up.
     */
    private static int trynum;

    public static void setFound(boolean found) {
        EquipChecker.found = found;
    }

    /**
     * Stores a copy of the array, so later changes by the caller do not touch the buffer; null
     * empties it.
     */
    public static void setSerialPortBytes(byte[] serialPortBytes) {
        if (serialPortBytes != null) {
            EquipChecker.serialPortBytes = new byte[serialPortBytes.length];
            System.arraycopy(serialPortBytes, 0, EquipChecker.serialPortBytes, 0, serialPortBytes.length);
            return;
        }
        EquipChecker.serialPortBytes = null;
    }

    public static void setResult(RegisterData result) {
        EquipChecker.result = result;
    }

    public static void setTrynum(int trynum) {
        EquipChecker.trynum = trynum;
    }

    /**
     * Blocks the calling thread. It waits up to about 5 s for MyApplication.canSend, sends the
     * query once, then waits up to another 5 s for found. It returns the parsed result, or a new
     * failing RegisterData with error message 0 after either timeout.
     */
    public RegisterData checkEquip(Activity reg) {
        // Clear the flag and the buffer left by any earlier query, so stale bytes or a stale found
        // cannot end this call early.
        setFound(false);
        setSerialPortBytes(null);
        ByteStream bscom = buildQueryCommand();
        MyApplication myapp = (MyApplication) reg.getApplication();
        boolean boo = true;
        setTrynum(0);
        while (boo) {
            if (MyApplication.canSend()) {
                MyApplication.setCanSend(false);
                // A fresh result for this send; the parsers fill it in place or, for an error
                // reply, replace it.
                setResult(new RegisterData());
                myapp.setIpAddress("checkEquip");
                BluetoothSender.getInstance().sendBytes(bscom.copyData());
                // 1000 polls of 5 ms each give about 5 s for a reply; an interrupted sleep is
                // logged and polling goes on.
                for (int i = 0; i < 1000; i++) {
                    try {
                        Thread.sleep(5L);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 checkEquip() thread sleep fail" + e.getMessage());
                    }
                    if (found) {
                        MyApplication.setCanSend(true);
                        return result;
                    }
                }
            } else {
                try {
                    Thread.sleep(5L);
                    // The counter only rises after an uninterrupted sleep; an interrupt continues
                    // the loop without counting.
                    setTrynum(trynum + 1);
                    if (trynum < 1000) {
                        continue;
                    }
                } catch (InterruptedException e2) {
                    LogUtils.logInfo("2 checkEquip() thread sleep fail" + e2.getMessage());
                    continue;
                }
            }
            // Reached after the reply wait expires or after trynum reaches 1000, which ends the
            // loop.
            boo = false;
        }
        // The failure path replaces the result and sets canSend back to true whether or not this
        // call had taken the slot.
        setResult(new RegisterData());
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        result.setSuccess(false);
        MyApplication.setCanSend(true);
        return result;
    }

    public static void onDataReceived(byte[] bytes) {
        // Every chunk is appended to what is already buffered, so a frame split over several
        // callbacks parses only once enough bytes are present.
        setSerialPortBytes(ByteArrays.concat(serialPortBytes, bytes));
        if (serialPortBytes == null) {
            return;
        }
        // Long frames carry the device list; a 5-byte frame with function code 0xAB carries an error code
        if (serialPortBytes.length > 13) {
            parseDeviceListResponse();
        } else if (serialPortBytes.length == 5 && serialPortBytes[1] == -85) {
            parseShortAck();
        }
    }

    /**
     * Byte 1 must be function code 43, the same code buildQueryCommand sends. The CRC over all but
     * the last two bytes must also equal the trailing value. On a mismatch the buffer is kept so
     * later chunks can complete it.
     */
    private static void parseDeviceListResponse() {
        try {
            ByteStream temp = new ByteStream();
            temp.setData(serialPortBytes);
            int readShortFromEnd = temp.readShortFromEnd();
            temp.skip(1);
            int funcCode = Integer.parseInt(DataCodec.formatValue(temp, 1, 1));
            ByteStream dataCrc = new ByteStream();
            dataCrc.appendBytes(serialPortBytes, serialPortBytes.length - 2);
            boolean boo = true;
            // crc16 is given the start and the index of the last byte, hence length - 1.
            int crc = DataCodec.crc16(dataCrc.copyData(), 0, dataCrc.copyData().length - 1);
            if (funcCode != 43 || crc != readShortFromEnd) {
                boo = false;
            }
            if (boo) {
                parseDeviceList(dataCrc);
            }
        } catch (UnsupportedEncodingException e) {
            LogUtils.logNotice("query equipment fail:" + e.getMessage());
        } catch (IndexOutOfBoundsException e2) {
            LogUtils.logNotice("query equipment fail:" + e2.getMessage());
        }
    }

    /**
     * When the CRC checks out, result becomes a failing one with the message for the code in byte
     * 2. found is then set so checkEquip returns it; the buffer is not cleared.
     */
    private static void parseShortAck() {
        ByteStream temp = new ByteStream();
        temp.setData(serialPortBytes);
        int readShortFromEnd = temp.readShortFromEnd();
        ByteStream dataCrc = new ByteStream();
        dataCrc.appendBytes(serialPortBytes, serialPortBytes.length - 2);
        try {
            int crc = DataCodec.crc16(dataCrc.copyData(), 0, dataCrc.copyData().length - 1);
            if (crc == readShortFromEnd) {
                result = new RegisterData();
                result.setSuccess(false);
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(serialPortBytes[2]));
                found = true;
                return;
            }
            LogUtils.logMessage("[query equipment]CRC fail for abnormal case!");
        } catch (Exception e) {
            LogUtils.logNotice("[query equipment]Parse abnormal code fail:" + e.getMessage());
        }
    }

    /**
     * Walks the payload after an 8-byte header as fields of tag, one-byte length and value. A
     * tag-0 field gives the entry count. Each entry is a tag-1 device-info string, optionally
     * followed by a tag-2 firmware string, and only the tag-2 branch sets found.
     */
    private static void parseDeviceList(ByteStream bs) throws UnsupportedEncodingException {
        int count;
        // Clearing the buffer first means the next chunk starts a new frame, even if this parse
        // later throws.
        serialPortBytes = null;
        bs.skip(8);
        if (bs.copyData()[0] == 0) {
            int id = readLength(bs);
            bs.skip(2);
            byte[] revTmp = new byte[id];
            for (int countID = 0; countID < revTmp.length; countID++) {
                revTmp[countID] = bs.copyData()[countID];
            }
            // The converted string is read in base 16 and its bit length becomes the loop count; a
            // string "5" is binary 101, so 3 iterations.
            count = new BigInteger(HexConvertUtil.bytesToDecimalString(revTmp), 16).bitLength();
            bs.skip(id);
        } else {
            count = 0;
        }
        for (int count2 = 0; count2 < count; count2++) {
            // If the tag is not 1, this iteration reads nothing and does not advance, so later
            // iterations see the same byte.
            if (1 == bs.copyData()[0]) {
                int id2 = readLength(bs);
                bs.skip(2);
                byte[] revTmp2 = new byte[id2];
                for (int countID2 = 0; countID2 < revTmp2.length; countID2++) {
                    revTmp2[countID2] = bs.copyData()[countID2];
                }
                String deviceInfo = HexConvertUtil.bytesToUtf8UntilNull(revTmp2);
                LogUtils.logInfo("#### deviceInfo= " + deviceInfo);
                // "Logger" gives login mode 3 over Wi-Fi or 1 otherwise, "PID" gives 2, and
                // anything else gives 0 with the connect flag true. Each entry overwrites the
                // previous entry's settings.
                if (deviceInfo.contains("Logger")) {
                    MyApplication.setConnectFlag(false);
                    if (MyApplication.isWifiConnect()) {
                        MyApplication.setLoginMode(3);
                    } else {
                        MyApplication.setLoginMode(1);
                    }
                } else if (deviceInfo.contains("PID")) {
                    MyApplication.setConnectFlag(false);
                    MyApplication.setLoginMode(2);
                } else {
                    MyApplication.setConnectFlag(true);
                    MyApplication.setLoginMode(0);
                }
                bs.skip(id2);
                if (2 == bs.copyData()[0]) {
                    int id3 = readLength(bs);
                    bs.skip(2);
                    byte[] revTmp3 = new byte[id3];
                    for (int countID3 = 0; countID3 < revTmp3.length; countID3++) {
                        revTmp3[countID3] = bs.copyData()[countID3];
                    }
                    String firmwareVersion = HexConvertUtil.bytesToUtf8UntilNull(revTmp3);
                    MyApplication.setFirmwareVersion(InverterConfig.trimToEmpty(firmwareVersion));
                    LogUtils.logInfo("##### setFrimwareVersion:= " + firmwareVersion);
                    String version = parseVersion(firmwareVersion);
                    LogUtils.logInfo("Device version:" + version);
                    // Success and data are set on the result made at send time; found is set
                    // whether or not a version was recognised.
                    if (!TextUtils.isEmpty(version)) {
                        result.setSuccess(true);
                        result.setData(version);
                    } else {
                        result.setSuccess(false);
                    }
                    found = true;
                }
            }
        }
    }

    /**
     * Returns the unsigned length byte at index 1 of the current field. For example, tag 2 with
     * length 5 needs at least 7 bytes available, otherwise this throws.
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
     * The first match wins in this order, so a string containing both "V1" and "V2" gives "v1".
     * "V5" also maps to "v3", and null or empty input gives null.
     */
    private static String parseVersion(String version) {
        if (!TextUtils.isEmpty(version)) {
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
     * The frame is head byte 1 (also stored in FrameHead for others to read), the 1-byte
     * parameters 43, 14, 1 and 0, then the CRC of those bytes via writeIntAsShortLE. If encoding
     * throws, the partly built stream is returned.
     */
    public static ByteStream buildQueryCommand() {
        ByteStream bsCom = new ByteStream();
        try {
            FrameHead.setHead((byte) 1);
            bsCom.writeByte(FrameHead.getHead());
            DataCodec.encodeParameter(bsCom, 43, 1, 1);
            DataCodec.encodeParameter(bsCom, 14, 1, 1);
            DataCodec.encodeParameter(bsCom, 1, 1, 1);
            DataCodec.encodeParameter(bsCom, 0, 1, 1);
            int crc = DataCodec.crc16(bsCom.copyData(), 0, bsCom.copyData().length - 1);
            bsCom.writeIntAsShortLE(crc);
            return bsCom;
        } catch (Exception e) {
            LogUtils.logNotice("[Joint query equipment command fail]" + e.getMessage());
            return bsCom;
        }
    }
}
