/*
 * Reads a list of device registers over Bluetooth by sending one read frame and blocking the
 * caller until a receive callback assembles and decodes the reply. readRegisters builds the frame
 * with buildReadCommand, sends it, then polls static flags in 5 ms steps. On the receiving side,
 * onDataReceived appends chunks to a shared buffer and passes them through parseResponse to the
 * register or login handler, which set result, readFinished and readError. All of this state is
 * static, so every instance shares one read's state, and the MyApplication send flag is restored
 * on every return path of readRegisters. Decoded entries collect in registerList across resends,
 * so a retry asks only for addresses not yet answered.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 多台设备管理设备寄存器读取
 */
public class MultiDeviceRegisterReader {
    /**
     * Counts 5 ms waits while the send flag is held elsewhere; 800 of them, about 4 s, end the
     * attempt without sending.
     */
    private static int waitCount;

    /**
     * Reassembly buffer: onDataReceived appends each chunk here, and it is emptied only just
     * before a new command is sent.
     */
    private static byte[] receivedData;

    /**
     * Shared with the receive side: handlers fill it, and readRegisters returns it once
     * readFinished is set; each send replaces it with a fresh object.
     */
    private static volatile RegisterData result;

    private static volatile boolean readFinished;

    /**
     * Resends done so far; the first send plus at most two resends gives up to three commands per
     * call.
     */
    private int resendCount = 0;

    /**
     * True when a round found the send flag taken and sent nothing, which suppresses the resend
     * for that round.
     */
    private boolean noResponse = false;

    // 待读取的寄存器地址
    private static ArrayList<Integer> registerAddresses = new ArrayList<Integer>();

    /**
     * Decoded nameKey/nameValue maps from every reply since readRegisters began; its size tells a
     * resend how many leading addresses are already answered.
     */
    private static ArrayList<Map<String, String>> registerList;

    /**
     * Set when a reply's status byte is 0; it is reset only at the start of readRegisters.
     */
    private static volatile boolean responseOk;

    /**
     * Set on a bad header, a nonzero status or malformed entries; it makes the poll loop stop
     * waiting early.
     */
    private static volatile boolean readError;
    private static int deviceCode;

    public static void setReadFinished(boolean finished) {
        readFinished = finished;
    }

    /**
     * Keeps its own copy so later changes to the caller's array do not alter the buffer; null
     * empties it.
     */
    public static void setReceivedData(byte[] data) {
        if (data != null) {
            receivedData = new byte[data.length];
            System.arraycopy(data, 0, receivedData, 0, data.length);
        } else {
            receivedData = null;
        }
    }

    public static void setResult(RegisterData registerData) {
        result = registerData;
    }

    public static void setWaitCount(int count) {
        waitCount = count;
    }

    public static void setRegisterList(ArrayList<Map<String, String>> list) {
        registerList = list;
    }

    public static void setDeviceCode(int code) {
        deviceCode = code;
    }

    public static boolean getReadError() {
        return readError;
    }

    public static void setReadError(boolean error) {
        readError = error;
    }

    /**
     * 发送寄存器读命令
     *
     * @param activity 当前Activity
     * @param registerNoList 寄存器地址列表
     */
    public RegisterData readRegisters(Activity activity, ArrayList<Integer> registerNoList) {
        // Without an Activity the call fails at once with error message 0, still releasing the
        // send flag.
        if (activity == null) {
            setResult(new RegisterData());
            LogUtils.logInfo("multiDeviceRegister activity is destory");
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            MyApplication.setCanSend(true);
            return result;
        }
        MyApplication application = (MyApplication) activity.getApplication();
        // The list is cleared here but not on resend, which is what lets a resend skip addresses
        // already decoded.
        setRegisterList(new ArrayList<Map<String, String>>());
        responseOk = false;
        resendCount = 0;
        noResponse = false;
        setWaitCount(0);
        // When the Bluetooth service is exiting, the call fails with message 15 and broadcasts
        // exit instead of sending.
        if (BlutoothService.isExiting()) {
            LogUtils.logInfo("multiDeviceRegister isExit");
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            MyApplication.setCanSend(true);
            MyApplication.sendExitBroadcast();
            return result;
        }
        LogUtils.logInfo("###### multiDevice getService 2222 Database.isLoading()= "
            + InverterConfig.isLoading() + " ,MyApplication.isCanSendFlag()= " + MyApplication.canSend());
        resendLoop:
        while (true) {
            // 表示是否继续发送命令
            boolean isSendData = true;
            // Each pass either sends a command or waits 5 ms for the send flag; the loop also ends
            // as soon as loading stops.
            while ((isSendData) && (InverterConfig.isLoading())) {
                if (MyApplication.canSend()) {
                    LogUtils.logInfo("###### multiDevice getService 3333");
                    setReadFinished(false);
                    setResult(new RegisterData());
                    setDeviceCode(deviceCode);
                    setWaitCount(0);
                    setReadError(false);
                    noResponse = false;
                    // Takes the send flag so no other sender writes while this request is
                    // outstanding.
                    MyApplication.setCanSend(false);
                    application.setIpAddress("deviceCodeRegister");
                    setReceivedData(null);
                    registerAddresses.clear();
                    // Only addresses past the count already decoded are requested; with 5
                    // addresses and 3 stored entries, indexes 3 and 4 are sent. This relies on
                    // replies listing entries in request order.
                    if (null != registerList && registerList.size() > 0) {
                        for (int i = registerList.size(); i < registerNoList.size(); i++) {
                            registerAddresses.add(registerNoList.get(i));
                        }
                    } else {
                        registerAddresses.addAll(registerNoList);
                    }
                    byte[] command = buildReadCommand(registerAddresses);
                    BluetoothSender.getInstance().sendBytes(command);
                    int j = 0;
                    // Polls up to 800 times at 5 ms, about 4 s, returning as soon as a handler
                    // marks the read finished; that result may be a failure set by the login
                    // handler.
                    while ((j < 800) && (InverterConfig.isLoading())) {
                        if ((readFinished) && (result != null)) {
                            MyApplication.setCanSend(true);
                            resendCount = 2;
                            return result;
                        }
                        // A read error stops the wait early so the request can be resent.
                        if (getReadError()) {
                            break;
                        }
                        j++;
                        try {
                            Thread.sleep(5L);
                        } catch (InterruptedException e) {
                            LogUtils.logNotice("[multiDevice read register thread sleep fail:]"
                                + e.getMessage());
                        }
                    }
                    // Whether the reply timed out or errored, this send round is over.
                    isSendData = false;
                } else {
                    // The flag is held elsewhere, so the wait is counted and the round gives up
                    // after 800 tries without sending.
                    noResponse = true;
                    try {
                        Thread.sleep(5L);
                        setWaitCount(waitCount + 1);
                        if (waitCount >= 800) {
                            isSendData = false;
                        }
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[multiDevice read register thread sleep fail:]"
                            + e.getMessage());
                    }
                }
                if (InverterConfig.isLoading()) {
                    // Resends only when a command actually went out this round, at most twice.
                    if ((!noResponse) && (resendCount < 2)) {
                        // Releasing the flag lets the next pass's canSend check succeed, and
                        // continue resendLoop starts a fresh round with isSendData true again.
                        resendCount = (1 + resendCount);
                        setReadError(false);
                        setReadFinished(false);
                        noResponse = false;
                        setWaitCount(0);
                        MyApplication.setCanSend(true);
                        LogUtils.logInfo("MultiDeviceRegisterRead resend data --> reSendCount:" + resendCount);
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            LogUtils.logInfo("MultiDeviceRegisterRead resend sleep exception:"
                                + e.getMessage());
                        }
                        continue resendLoop;
                    }
                }
            }
            // Reached when loading stops, the send flag stays busy for 800 waits, or every send
            // ends without a finished read; each case returns a failure with error message 0.
            LogUtils.logInfo("read data :" + ErrorCodeMessages.getErrorMessage(0));
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            MyApplication.setCanSend(true);

            return result;
        }
    }

    /**
     * 构造读寄存器命令
     *
     * @param registerList 要读取的寄存器地址列表
     */
    public static byte[] buildReadCommand(ArrayList<Integer> registerList) {
        // After the header come the bytes 65 and 62, a length byte, two-byte fields 1, 0 and the
        // address count, one two-byte field per address, then a little-endian CRC16 over
        // everything before it.
        ByteStream byteStream = new ByteStream();
        // 组装数组的头部
        byteStream = FrameBuilder.applyHeader(byteStream);
        DataCodec.encodeParameter(byteStream, Integer.valueOf(65), 1, 1);
        DataCodec.encodeParameter(byteStream, Integer.valueOf(62), 1, 1);
        // The length covers the three two-byte fields plus two bytes per address; 3 addresses give
        // 6 + 3 * 2 = 12.
        DataCodec.encodeParameter(byteStream, Integer.valueOf(6 + registerList.size() * 2), 1, 1);
        DataCodec.encodeParameter(byteStream, Integer.valueOf(1), 1, 2);
        DataCodec.encodeParameter(byteStream, Integer.valueOf(0), 1, 2);
        LogUtils.logTimestamped("zzzzzzzzz--->" + registerList.size());
        DataCodec.encodeParameter(byteStream, Integer.valueOf(registerList.size()), 1, 2);
        for (int i = 0; i < registerList.size(); i++) {
            DataCodec.encodeParameter(byteStream, registerList.get(i), 1, 2);
        }
        try {
            // The CRC is computed over the whole frame built so far; any exception yields null
            // instead of a frame.
            byteStream.writeIntAsShortLE(DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1));
            return byteStream.copyData();
        } catch (Exception e) {
            LogUtils.logNotice("[Joint multiDeviceRegister read command fail:]" + e.getMessage());
            return null;
        }
    }

    /**
     * 接收寄存器值
     *
     * @param data 收到的寄存器值
     */
    public static void onDataReceived(byte[] data) {
        // Frames may arrive in pieces, so each chunk is appended and parsing is retried on every
        // call once 5 bytes are buffered; an incomplete register frame is ignored by its handler
        // until more bytes arrive.
        if (data != null) {
            setReceivedData(ByteArrays.concat(receivedData, data));
            if (receivedData.length >= 5) {
                parseResponse();
                return;
            }
            return;
        }
        // A null chunk only records an error message; it sets no flag, so the poller keeps
        // waiting.
        result.setErrMsg("get data fail");
    }

    /**
     * 判断返回帧类型
     */
    private static void parseResponse() {
        //检测帧头是否正确
        if (receivedData[0] == FrameHead.getHead()) {
            // Byte 1 selects the handler: 65 is the register-read reply, the same value
            // buildReadCommand writes, while the signed byte values -125 and -63 go to the login
            // handler; any other value is ignored.
            if (receivedData[1] == 65) {
                handleRegisterResponse();
                return;
            }
            if ((receivedData[1] == -125) || (receivedData[1] == -63)) {
                handleLoginResponse();
            }
        } else {
            // A wrong first byte flags a read error, which ends the poll wait and leads to a
            // resend; the stale buffer is emptied before the next send.
            setReadError(true);
            LogUtils.logInfo("1 return head error:" + receivedData[0]);
        }
    }

    /**
     * 处理只读寄存器帧的回复信息
     */
    private static void handleRegisterResponse() {
        // Byte 3 is the length, and a full frame is that many bytes plus 6; a length of 10 needs
        // 16 bytes, and shorter buffers return here to wait for more chunks.
        int i = receivedData[3] & 0xFF;
        if (receivedData.length - 6 != i) {
            LogUtils.logMessage("MultiRegisterRead command length exception");
            return;
        }
        ByteStream byteStream = new ByteStream();
        byteStream.setData(receivedData);
        // The last two bytes hold the CRC, which is then recomputed over all bytes before them.
        int data_CRC16 = byteStream.readShortFromEnd();
        byteStream = new ByteStream();
        byteStream.appendBytes(receivedData, receivedData.length - 2);
        try {
            int crcCheck = DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1);
            if (crcCheck == data_CRC16) {
                byte[] data = receivedData;
                // i + 4 is where the CRC begins, so the slice from index 8 up to it is the payload
                // without CRC; for a length of 10 that is bytes 8 to 13.
                i += 4;
                parseRegisterValues(Arrays.copyOfRange(data, 8, i));
                return;
            }
            // A CRC mismatch is only logged and sets no flag, so the poller waits until its
            // timeout.
            LogUtils.logMessage("MultiRegisterRead CRC fail!register data wrong ");
            return;
        } catch (NumberFormatException e) {
            LogUtils.logNotice("MultiRegisterRead  fail:" + e.getMessage());
            return;
        } catch (Exception e) {
            LogUtils.logNotice("MultiRegisterRead Read register fail:" + e.getMessage());
        }
    }

    /**
     * 处理登录帧的回复
     */
    private static void handleLoginResponse() {
        ByteStream byteStream = new ByteStream();
        byteStream.setData(receivedData);
        // 获取校验码
        int data_CRC16 = byteStream.readShortFromEnd();
        byteStream = new ByteStream();
        byteStream.appendBytes(receivedData, receivedData.length - 2);
        try {
            int crcCheck = DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1);
            // A valid login-type frame ends the read as failed with message 3; readRegisters
            // returns that result on its next poll.
            if (crcCheck == data_CRC16) {
                //设定失败标志
                result.setSuccess(false);
                //设定返回错误信息：
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(3));
                //设定读取结束标志位
                MultiDeviceRegisterReader.setReadFinished(true);
                // When byte 2 is -128 and the app is not connected, an exit broadcast is sent as
                // well.
                if ((receivedData[2] == -128) && (!MyApplication.isConnectFlag())) {
                    LogUtils.logInfo(" lack of competence to login again");
                    MyApplication.sendExitBroadcast();
                }

                return;
            }
            // On a CRC mismatch neither flag is set, so the poll continues until timeout.
            LogUtils.logMessage("MultiRegisterRead CRC code failed!");
            return;
        } catch (Exception e) {
            LogUtils.logNotice("MultiRegisterRead error: " + e.getMessage());
        }
    }

    /**
     * 把寄存器解析成nameKey和nameValue放到集合中，并在所有寄存器都读取成功时将集合放到result中
     *
     * @param data 只读寄存器的值
     */
    private static void parseRegisterValues(byte[] data) {
        // Payload layout: status byte, two-byte entry count, then per entry a two-byte key, a
        // one-byte value length and that many value bytes; one entry with a 2-byte value makes 3 +
        // 2 + 1 + 2 = 8 bytes.
        if (data.length < 3) {
            LogUtils.logMessage("MultiRegisterRead register data length exception");
            setReadError(true);
            return;
        }
        String messageToDecimalString = HexConvertUtil.messageToDecimalString(new ByteStream(Arrays.copyOfRange(
            data, 0, 1)));
        // Status 0 marks success; any other value flags a read error, but the entries are still
        // decoded into registerList, so a resend can skip them.
        if ("0".equals(messageToDecimalString)) {
            responseOk = true;
        } else {
            setReadError(true);
        }
        ByteStream byteStream = new ByteStream(Arrays.copyOfRange(data, 1, 3));
        // If the count cannot be decoded, length stays -1 and no entries are read.
        int length = -1;
        if (HexConvertUtil.messageToDecimalString(byteStream) != null) {
            length = Integer.parseInt(HexConvertUtil.messageToDecimalString(byteStream));
        }
        int beginIndex = 3;
        for (int i = 0; i < length; i++) {
            // Each entry needs room for its key and length byte before they are read.
            if (beginIndex + 3 > data.length) {
                LogUtils.logMessage("MultiRegisterRead register data length exception");
                setReadError(true);
                return;
            }
            String nameKey = HexConvertUtil.messageToDecimalString(new ByteStream(Arrays.copyOfRange(
                data, beginIndex, beginIndex + 2)));
            beginIndex += 2;
            String str = HexConvertUtil.messageToDecimalString(new ByteStream(Arrays.copyOfRange(data,
                beginIndex, beginIndex + 1)));
            beginIndex += 1;
            int valueLength = Integer.parseInt(str);
            // A value running past the payload end aborts decoding with a read error, keeping the
            // entries already added.
            if (valueLength < 0 || beginIndex + valueLength > data.length) {
                LogUtils.logMessage("MultiRegisterRead register data length exception");
                setReadError(true);
                return;
            }
            byteStream = new ByteStream(Arrays.copyOfRange(data, beginIndex,
                beginIndex + Integer.parseInt(str)));
            beginIndex += Integer.parseInt(str);
            String nameValue = DataCodec.formatValue(byteStream, 3, Integer.parseInt(str));
            Map<String, String> map = new HashMap<String, String>();
            map.put("nameKey", nameKey);
            map.put("nameValue", nameValue);
            // Entries are appended to the shared list, so entries from earlier partial replies
            // stay ahead of these.
            registerList.add(map);
        }
        // Only after a zero status is the whole list published and the read marked finished, which
        // lets the poller return result.
        if (responseOk) {
            result.setCompoundReadsList(registerList);
            result.setSuccess(true);
            setReadFinished(true);
        }
    }
}
