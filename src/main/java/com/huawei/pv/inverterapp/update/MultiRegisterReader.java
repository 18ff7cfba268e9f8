/*
 * Reads a list of device registers over a Bluetooth link in batches and turns the reply bytes into
 * a map from register name to display text. readRegisters cuts the list into batches and hands
 * each one to readWithRetry. readWithRetry claims the MyApplication send flag, sends the frame
 * from buildMultiReadCommand, and polls static flags. Meanwhile onDataReceived collects the reply
 * and passes it to parseDataFrame or parseCrcResponse, which fill the shared result. All per-read
 * state (register list, address and length arrays, receive buffer, result and flags) lives in
 * static fields, so only one read can be in flight at a time. buildMultiReadCommand must run
 * before needsExtraRegister or parseDataFrame, because both read the arrays it fills.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.ActivityExitChecker;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings( {"unchecked", "rawtypes", "cast"})
public class MultiRegisterReader extends ActivityExitChecker {
    // Counts resends within one readWithRetry call; the resend check stops at 2, so a batch is
    // sent at most three times.
    private int resendCount = 0; // 重发次数
    // True while the channel is busy and this call is only polling for it; this keeps the resend
    // branch from firing, so waiting for the channel uses up no retries.
    private boolean isWaiting = false; // 标志捕获数据中

    // Merged values of all batches in one readRegisters call; it is replaced at the start of each
    // call, and a name read by a later batch overwrites an earlier value.
    private Map<String, String> old_compoundReadsData = null;

    // Set by the parse methods on the receiving side and polled by readWithRetry, so it is
    // volatile.
    private static volatile boolean readSuccess = false; // 读取成功
    // Accumulation buffer: onDataReceived appends each chunk to it, and readWithRetry clears it
    // before each send.
    private static byte[] receivedData; // 接收到的数据
    // The one result object that the parse methods write into and that readWithRetry returns, so
    // callers get the shared instance.
    private static volatile RegisterData result; // 读取返回的结果
    // Counts 5 ms sleeps while waiting for the channel; 800 of them, about 4 seconds, end the
    // wait.
    private static int pollCount; // 轮询的次数
    private static List<RegisterReadData> registerList; // 待读取的寄存器列表
    private static Map<String, String> registerValues; // 寄存器的结果值

    private static int sendInterval; // 命令的发送间隔

    // Filled by buildMultiReadCommand in the same order as registerList; registerLengths holds
    // each register's word count.
    private static int[] registerAddrs;// 待读取的连续多个寄存器
    private static int[] registerLengths;// 连续多个寄存器的长度

    // Set only in dispatchFrame; it makes the wait loop in readWithRetry stop before its 1000
    // polls.
    private static volatile boolean headError = false;// 返回数据的帧头错误标识

    public static void setReadSuccess(boolean readSuccess) {
        MultiRegisterReader.readSuccess = readSuccess;
    }

    // Stores a copy, so later changes to the caller's array do not alter the buffer; null empties
    // the buffer, so the next chunk starts a new frame.
    public static void setReceivedData(byte[] receivedData) {
        if (receivedData != null) {
            MultiRegisterReader.receivedData = new byte[receivedData.length];
            System.arraycopy(receivedData, 0, MultiRegisterReader.receivedData, 0, receivedData.length);
        } else {
            MultiRegisterReader.receivedData = null;
        }
    }

    public static void setResult(RegisterData result) {
        MultiRegisterReader.result = result;
    }

    public static void setPollCount(int pollCount) {
        MultiRegisterReader.pollCount = pollCount;
    }

    public static void setRegisterList(List<RegisterReadData> registerList) {
        MultiRegisterReader.registerList = registerList;
    }

    public static void setRegisterValues(Map<String, String> registerValues) {
        MultiRegisterReader.registerValues = registerValues;
    }

    public static void setSendInterval(int sendInterval) {
        MultiRegisterReader.sendInterval = sendInterval;
    }

    public static boolean isHeadError() {
        return headError;
    }

    public static void setHeadError(boolean headError) {
        MultiRegisterReader.headError = headError;
    }

    /**
     * 读取连续寄存器
     *
     * @param activity 当前界面
     * @param registerDatas 待读取的寄存器
     * @return RegisterData
     */
    public RegisterData readRegisters(Activity activity, List<RegisterReadData> registerDatas) {
        // Empty or null input gives null rather than a failed RegisterData, so callers must check
        // for null.
        if (null == registerDatas || registerDatas.size() == 0) {
            // 不处理
            return null;
        }

        // 用于存放读寄存器的返回值
        old_compoundReadsData = new HashMap<String, String>();
        // 用于存放批量寄存器的集合
        List<List<RegisterReadData>> multiRegList = new ArrayList<List<RegisterReadData>>();
        // 每批最大30个寄存器
        int maxNumPerBatch = 30;
        int numOfRegInThisBatch = 0;
        int currentIndex = 0;
        int startIndex = 0;
        // Register word counts are summed in list order, and a batch closes once the sum reaches
        // 30. Example: counts 10, 10, 10, 5 give the batches [0..2] (sum 30) and [3].
        for (currentIndex = 0; currentIndex < registerDatas.size(); currentIndex++) {
            RegisterReadData rgData = registerDatas.get(currentIndex);
            // 累计当前批量的寄存器数为是否达到最大单次读取寄存器数
            numOfRegInThisBatch = numOfRegInThisBatch + rgData.getRegisterNumber();
            // The register is added before the check, so a batch can pass 30. Example: 25 + 10
            // closes a batch of 35 words, and a single 40-word register forms its own batch.
            if (numOfRegInThisBatch >= maxNumPerBatch) {
                // 达到最大单批次上限,增加一次操作
                multiRegList.add(copyRegisterList(registerDatas.subList(startIndex, currentIndex + 1)));
                // 子集从0开始，不包括当前，所以要+1
                startIndex = currentIndex + 1;
                // 重新计算本批次的上限累加数，重置为0
                numOfRegInThisBatch = 0;
            } else {
                // 数量没达到最大限制继续循环，累加
                if (currentIndex == registerDatas.size() - 1) {
                    // 最后一个
                    multiRegList.add(copyRegisterList(registerDatas.subList(startIndex, registerDatas.size())));
                    startIndex = currentIndex + 1;
                    numOfRegInThisBatch = 0;
                }
            }
        }
        if (multiRegList.size() == 0) {
            // 集合中没有数据，则直接把所有的作为一个任务执行
            multiRegList.add(copyRegisterList(registerDatas));
        }

        RegisterData tempResult = new RegisterData();
        for (int i = 0; i < multiRegList.size(); i++) {
            // Batches run one after another on this thread; each call blocks until its batch
            // replies, times out or gives up.
            tempResult = readWithRetry(activity, multiRegList.get(i));
            // A batch whose result carries no map adds nothing, so its register names are just
            // absent from the merged map.
            if (tempResult.getCompoundReadsData() != null) {
                // 如果获取到了寄存器集合，则合并
                old_compoundReadsData.putAll(tempResult.getCompoundReadsData());
            }
        }

        // The returned object is the last batch's result, so its success flag and error text
        // describe only that batch, while the map holds every batch's values.
        tempResult.setCompoundReadsData(old_compoundReadsData);
        return tempResult;
    }

    /**
     * 复制寄存器列表
     *
     * @param mlist 源列表
     * @return 新列表
     */
    private List<RegisterReadData> copyRegisterList(List<RegisterReadData> mlist) {
        // Builds an independent ArrayList with the same elements, so the batch no longer depends
        // on the subList view of the caller's list.
        List<RegisterReadData> copyList = new ArrayList<RegisterReadData>();
        if (null == mlist || mlist.size() == 0) {
            return copyList;
        }

        for (int i = 0; i < mlist.size(); i++) {
            copyList.add(mlist.get(i));
        }
        return copyList;
    }

    /**
     * 读取寄存器，带重试功能
     *
     * @param activity 当前界面
     * @param registerDatas 待读取的寄存器
     * @return RegisterData
     */
    public RegisterData readWithRetry(Activity activity, List<RegisterReadData> registerDatas) {
        // Checked before the channel is claimed, so a closed or background screen gets a failed
        // result with error 0 and sends nothing.
        if (isActivityDestroyed(activity) || isNotCurrentActivity(activity)) {
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            return result;
        }
        // 清空状态
        MyApplication app = (MyApplication) activity.getApplication();

        resendCount = 0;
        isWaiting = false;
        boolean resendData = true;
        boolean holdsChannel = false;
        // A stopped service gives error 15, again without sending.
        if (checkServiceExited()) {
            setResult(new RegisterData());
            result.setSuccess(false);
            result.setErrMsg(ErrorCodeMessages.getErrorMessage(15));
            return result;
        }
        // Leaves the loop when no further attempt is armed or when the screen stops loading.
        while (resendData && InverterConfig.isLoading()) {
            // Channel free: one send attempt. Otherwise the else branch polls until another sender
            // releases the channel.
            if (MyApplication.canSend()) {
                // Device code 3 is set while this read holds the channel, and -1 is restored
                // whenever the channel is released.
                MyApplication.setDeviceCode(3);
                // All shared state is reset before sending, so flags or values left by an earlier
                // read cannot satisfy this wait.
                setReadSuccess(false);
                setResult(new RegisterData());
                setRegisterValues(new HashMap<String, String>());
                setRegisterList(registerDatas);
                setSendInterval(sendInterval);
                setPollCount(0);
                setHeadError(false);
                isWaiting = false;

                // Claims the channel; holdsChannel records the claim so the exit path knows
                // whether it must release it.
                MyApplication.setCanSend(false);
                holdsChannel = true;
                app.setIpAddress("multiReadRegister");

                // The buffer is cleared before sendBytes, so reply bytes that arrive quickly are
                // not appended to stale data.
                setReceivedData(null);
                // buildMultiReadCommand reads the registerList set just above, so setRegisterList
                // must come first.
                byte[] sendBuffer = buildMultiReadCommand();
                BluetoothSender.getInstance().sendBytes(sendBuffer);

                // 最多等待1000次，每次5毫秒
                for (int i = 0; i < 1000; i++) {
                    if (!InverterConfig.isLoading()) {
                        break;// 如果程序退出界面
                    }
                    // parseCrcResponse also sets readSuccess, so a CRC-checked error reply returns
                    // here as a failed result without any resend.
                    if (MultiRegisterReader.readSuccess && result != null) {
                        MyApplication.setDeviceCode(-1);
                        MyApplication.setCanSend(true);
                        resendCount = 2;
                        return result;
                    }
                    // After a head error the loop ends early and control falls to the resend check
                    // below.
                    if (isHeadError()) {
                        break;// 帧头出错，结束本次等待
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("[read register thread sleep fail:]" + e.getMessage());
                    }
                }

                // Each attempt sends once; only the resend check below can arm another pass.
                resendData = false;
            } else {
                // Marks that no send happened this pass, so the resend check below is skipped.
                isWaiting = true;
                try {
                    Thread.sleep(5);
                    setPollCount(++pollCount);
                    // pollCount is reset to 0 on every send and every resend, so the 800 limit
                    // counts one stretch of waiting.
                    if (pollCount >= 800) {
                        resendData = false;// 轮询超时
                    }
                } catch (InterruptedException e) {
                    LogUtils.logNotice("[read register thread sleep fail:]" + e.getMessage());
                }
            }

            // Runs only after a real send (isWaiting false). resendCount goes from 0 to 1 to 2,
            // which allows two resends after the first send.
            if (InverterConfig.isLoading() && !isWaiting && (resendCount < 2)) {
                // 表示会重发两次
                resendCount = resendCount + 1;
                resendData = true;

                setHeadError(false);
                setReadSuccess(false);
                isWaiting = false;
                setPollCount(0);

                // The channel is released before the next pass, which must win it back through
                // canSend; if another sender takes it first, the busy branch runs instead.
                MyApplication.setCanSend(true);
                holdsChannel = false;
                LogUtils.logInfo("MultiRegisterRead resend data --> reSendCount:" + resendCount);

                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("resend sleep exception:" + e.getMessage());
                }
            }
        }

        // Every way out of the loop without a reply ends here: the channel is released if this call
        // holds it, read state reset and the current result marked failed.
        LogUtils.logInfo("read data :" + ErrorCodeMessages.getErrorMessage(0));
        // This call does not hold the channel (for example, it timed out while waiting for it), so
        // a new failed object is returned and the shared result and send flag are left alone.
        if (!holdsChannel) {
            RegisterData failed = new RegisterData();
            failed.setSuccess(false);
            failed.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
            return failed;
        }
        // This call still holds the channel, for example after the third send timed out, so the
        // shared result is marked failed before the channel is released.
        result.setSuccess(false);
        result.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        MyApplication.setDeviceCode(-1);
        MyApplication.setCanSend(true);
        return result;
    }

    /**
     * 需不需要额外重复读一次防止丢包
     *
     * @return 是否
     */
    public static boolean needsExtraRegister() {
        // The extra read is only considered in login mode 0 and never for version "v3".
        if (MyApplication.getLoginMode() != 0) {
            return false;
        }
        String iviewType = MyApplication.getEquipVersion();
        if ("v3".equals(iviewType)) {
            // v3不需要
            return false;
        }
        // 计算包长度
        int regNum = 0;
        int regLength = 0;// 寄存器长度
        // Counts the registers and sums their word counts from the arrays buildMultiReadCommand
        // filled; before the first build these arrays are null.
        for (int i = 0; i < registerAddrs.length; i++) {
            regNum = regNum + 1;// 个数
            regLength = regLength + registerLengths[i];// 长度
        }
        // Equals the reply length parseDataFrame accepts (8 + 3 per register + 2 per word).
        // Example: word counts 10 and 15 give 6 + 6 + 50 + 2 = 64, so the extra register is added.
        int frameLength = 6 + regNum * 3 + regLength * 2 + 2;// 加crc和地址长度
        if (frameLength % 64 == 0) {
            // 当包总长度是64的整数倍时
            return true;
        }
        return false;
    }

    /**
     * 构建连续多个寄存器读取命令
     *
     * @return 命令字节流
     */
    public static byte[] buildMultiReadCommand() {
        // 记录每个寄存器的地址和长度
        registerAddrs = new int[registerList.size()];
        // Copies addresses and word counts into the static arrays that needsExtraRegister and
        // parseDataFrame read later.
        registerLengths = new int[registerList.size()];
        for (int i = 0; i < registerList.size(); i++) {
            RegisterReadData registerData = registerList.get(i);
            registerAddrs[i] = registerData.getRegisterAddress();
            registerLengths[i] = registerData.getRegisterNumber();
        }
        // 分别实际字节长度，校验数+2
        int dataLength = registerAddrs.length * 3 + 2;
        int loopLength = registerAddrs.length;

        // 防止丢包的标识，默认没有额外读
        boolean needExtraRead = needsExtraRegister();
        // needsExtraRegister runs after the arrays are filled above, because it sums them.
        if (true == needExtraRead) {
            // 要比实际读的多一次连续数据的值
            dataLength = dataLength + 3;// 2字节地址+1字节值数量
            loopLength = loopLength + 1;
            LogUtils.logInfo("auto add one reg");
        }

        // Fixed fields follow the header: 65, 51, the data length, 0, and the entry count. The
        // reply's byte 1 is checked against 0x41, which has the same value as 65.
        ByteStream command_stream = FrameBuilder.applyHeader(new ByteStream());
        DataCodec.encodeParameter(command_stream, 65, 1, 1);
        DataCodec.encodeParameter(command_stream, 51, 1, 1);
        DataCodec.encodeParameter(command_stream, dataLength, 1, 1);
        DataCodec.encodeParameter(command_stream, 0, 1, 1);
        DataCodec.encodeParameter(command_stream, loopLength, 1, 1);

        // Each entry is the address as a big-endian short followed by its word count.
        for (int i = 0; i < registerAddrs.length; i++) {
            command_stream.writeShortBE((short) registerAddrs[i]);
            DataCodec.encodeParameter(command_stream, registerLengths[i], 1, 1);
        }

        // The extra entry repeats the first register's address and length; parseDataFrame counts
        // its reply block in the expected length but never parses it.
        if (true == needExtraRead) {
            // 添加一个读取，按第一个来读
            command_stream.writeShortBE((short) registerAddrs[0]);
            DataCodec.encodeParameter(command_stream, registerLengths[0], 1, 1);
        }

        try {
            // The CRC covers every byte written so far and is appended little-endian.
            int crcInt = DataCodec.crc16(command_stream.copyData(), 0, command_stream.copyData().length - 1);
            command_stream.writeIntAsShortLE(crcInt);
            return command_stream.copyData();
        } catch (Exception e) {
            // On failure an empty array is returned, and readWithRetry still passes it to
            // sendBytes.
            LogUtils.logNotice("[Joint multiRegister read command fail:]" + e.getMessage());
            return new byte[0];
        }
    }

    // Called with each received chunk. Chunks are appended and the whole buffer is checked again,
    // so a frame split across chunks is parsed once its last bytes arrive.
    public static void onDataReceived(byte[] data) {
        if (data != null) {
            // ByteArrays.concat is given a null buffer for the first chunk after a send.
            setReceivedData(ByteArrays.concat(receivedData, data));

            if (receivedData != null && receivedData.length >= 1) {
                // 判断一下帧头对不对
                if (receivedData[0] != FrameHead.getHead()) {
                    LogUtils.logInfo(
                            "readInverterService getDeviceData head error tempData :" + HexConvertUtil.bytesToDecimalString(receivedData));
                    receivedData = null;
                }
            }
            if (receivedData != null && receivedData.length >= 3) {
                // 判断下命令码
                if (receivedData[1] != 0x41 && receivedData[1] != (byte) 0xC1 && receivedData[1] != (byte) 0x83) {
                    LogUtils.logInfo("readInverterService getDeviceData discard tempData :" + HexConvertUtil.bytesToDecimalString(
                            receivedData));
                    receivedData = null;
                }
            }
            // Parsing needs at least 5 bytes, since parseDataFrame reads byte 3 and the CRC takes
            // the last two.
            if (receivedData != null && receivedData.length >= 5) {
                // 报文长度至少5位才可以解析，分发解析
                dispatchFrame();
            }
        } else {
            // Null data only sets an error text; readSuccess stays false, so readWithRetry keeps
            // waiting until its timeout.
            result.setErrMsg("get data fail");
        }
    }

    /**
     * 分发数据到对应的解析逻辑
     */
    private static void dispatchFrame() {
        // 判断帧头
        if (receivedData[0] == FrameHead.getHead()) {
            // 根据第二字节判断是异常响应还是读取成功的响应
            if (receivedData[1] == 0x41) {
                // 读取成功的响应
                parseDataFrame();
            } else if (receivedData[1] == (byte) 0x83 || receivedData[1] == (byte) 0xC1) {
                // 异常响应，不解析异常内容，按错误提示
                parseCrcResponse();
            }
        } else {
            // 帧头错误
            setHeadError(true);
            // The headError set just above is what makes readWithRetry stop waiting and move on to
            // the resend check.
            LogUtils.logInfo("1 return head error:" + (int) receivedData[0]);
        }
    }

    /**
     * 异常响应数据解析
     */
    private static void parseCrcResponse() {
        // An error reply carries no payload that is used; only its CRC is checked.
        ByteStream responseStream = new ByteStream();
        responseStream.appendArray(receivedData);
        // 报文末尾的校验码
        int receivedCrc = responseStream.readShortFromEnd();
        ByteStream byteStream = new ByteStream();
        // The CRC is computed over every byte except those last two.
        byteStream.appendBytes(receivedData, receivedData.length - 2);
        try {
            int calculatedCrc = DataCodec.crc16(byteStream.copyData(), 0, byteStream.copyData().length - 1);
            // A matching CRC ends the wait as a failed read with error 3; setting readSuccess lets
            // readWithRetry return the result without a resend.
            if (calculatedCrc == receivedCrc) {
                // 校验通过的异常响应，按读取失败返回
                result.setSuccess(false);
                result.setErrMsg(ErrorCodeMessages.getErrorMessage(3));
                readSuccess = true;
            } else {
                // A mismatch only logs, so the next chunk makes the longer buffer be checked
                // again.
                LogUtils.logMessage("MultiRegisterRead CRC code failed!");
            }
        } catch (Exception e) {
            LogUtils.logNotice("MultiRegisterRead error: " + e.getMessage());
        }
    }

    /**
     * 读取成功响应数据解析
     */
    private static void parseDataFrame() {
        // Byte 3 is read as an unsigned length.
        int dataByteLen = receivedData[3] & 0xFF;
        // The frame is complete only when its total length is this length plus 6. A shorter,
        // partial buffer falls to the else branch and waits for more chunks.
        if ((receivedData.length - 6) == dataByteLen) {// 报文总长度减去6应等于长度字节的值
            String responseStr = "";
            // 校验码
            ByteStream byteStream = new ByteStream();
            byteStream.appendArray(receivedData);
            // The CRC is taken from the last two bytes and checked against the rest, the same way
            // parseCrcResponse does.
            int receivedCrc = byteStream.readShortFromEnd();

            ByteStream newByteStream = new ByteStream();
            newByteStream.appendBytes(receivedData, receivedData.length - 2);

            try {
                // 数据校验码
                int crcValue = DataCodec.crc16(newByteStream.copyData(), 0, newByteStream.copyData().length - 1);
                // The data field runs from byte 6 up to the two CRC bytes, so its length is total
                // minus 8.
                if (crcValue == receivedCrc) {
                    // 取出数据域
                    byte[] multiByte = Arrays.copyOfRange(receivedData, 6, dataByteLen + 4);
                    // 计算数据域应有的长度
                    int realLenByte = 0;
                    // The expected data length is 3 header bytes plus 2 bytes per word for each
                    // register. Example: word counts 1 and 2 give 5 + 7 = 12, so the frame must be
                    // 20 bytes.
                    for (int j = 0; j < registerLengths.length; j++) {
                        // 读取一个寄存器要3个字节标识
                        realLenByte += 3;
                        realLenByte += registerLengths[j] * 2;
                    }

                    // This is computed again from the same login mode, version and arrays that
                    // buildMultiReadCommand used, so the expected length matches the frame that
                    // was sent.
                    if (needsExtraRegister()) {
                        // 多读的一个寄存器也计入长度
                        realLenByte += registerLengths[0] * 2 + 3;
                        LogUtils.logInfo("auto add one reg");
                    }

                    // A length mismatch only logs, and readSuccess stays false.
                    if (multiByte.length == realLenByte) {
                        // Index 3 skips the first block's 3 header bytes; after each register it
                        // moves past that register's data and the next block's header.
                        int index = 3;// 相当于起始index

                        for (int j = 0; j < registerList.size(); j++) {
                            RegisterReadData readData = registerList.get(j);
                            // Each register's slice is its word count times 2 bytes, taken from
                            // the current block.
                            ByteStream byteDataStream = new ByteStream(Arrays.copyOfRange(multiByte, index,
                                    index + readData.getRegisterNumber() * 2));// 去掉信息域前3个字节，只取信息域真实数据内容
                            int dataType = readData.getValtype();
                            int factor = readData.getValmm();

                            // Chooses the decoding by value type. Types 11, 12, 98 and 99 read the
                            // raw data field at index instead of the slice.
                            switch (dataType) {
                                case 1:
                                    responseStr = readScaledDouble16(byteDataStream, factor);
                                    break;
                                case 2:
                                    responseStr = readScaledDouble32(byteDataStream, factor);
                                    break;
                                case 3:
                                    responseStr = readScaledUInt16(byteDataStream, factor);
                                    break;
                                case 4:
                                    responseStr = readScaledUInt32(byteDataStream, factor);
                                    break;
                                case 5:
                                    responseStr = readBytesAsString(byteDataStream);
                                    break;
                                case 6:
                                    responseStr = readScaledInt32(byteDataStream, factor);
                                    break;
                                case 7:
                                    responseStr = readStringValue(byteDataStream);
                                    break;
                                // Case 8 and any unlisted type leave responseStr as it was, so the
                                // stored value is the previous register's text, or empty for the
                                // first register.
                                case 8:
                                    // 不解析，沿用上一个值
                                    break;
                                case 9:
                                    responseStr = HexConvertUtil.messageToDecimalString(byteDataStream);
                                    break;
                                case 10:
                                    responseStr = joinFloatValues(byteDataStream, factor, "");
                                    break;
                                case 11:
                                    responseStr = readIpAddress(multiByte, index);
                                    break;
                                case 12:
                                    responseStr = readChineseString(multiByte, index, readData);
                                    break;
                                case 16:
                                    responseStr = HexConvertUtil.bytesToSpacedHexUpper(byteDataStream.copyData());
                                    break;
                                case 17:
                                    responseStr = parseUnsignedLong(byteDataStream);
                                    break;
                                case 98:
                                    responseStr = readScaledValueSkip2(multiByte, index, readData, factor);
                                    break;
                                case 99:
                                    responseStr = readHexString(multiByte, index, readData);
                                    break;
                                case 20:
                                    responseStr = String.valueOf(byteDataStream.readIntBE());
                                    break;
                                default:
                                    break;
                            }
                            // Only types below 10 with a factor above 1 are reformatted by
                            // NumberFormatUtil with that factor.
                            if ((factor > 1) && (dataType < 10)) {
                                String valueNumberStr = NumberFormatUtil.formatIfNumeric(responseStr, factor);
                                responseStr = valueNumberStr;
                            }
                            // A non-empty unit is appended to the text.
                            if (TextUtils.isEmpty(readData.getUnit())) {
                                // Values are stored by register name, so a repeated name keeps the
                                // last value.
                                registerValues.put(registerList.get(j).getRegisterName(), responseStr);
                            } else {
                                registerValues.put(registerList.get(j).getRegisterName(),
                                        responseStr + readData.getUnit());
                            }
                            // 切换到下一个寄存器起始字节的偏移
                            index = index + readData.getRegisterNumber() * 2 + 3;
                        }

                        // readSuccess is set last, so the polling loop, which checks it, finds the
                        // map and success flag already in place.
                        result.setCompoundReadsData(registerValues);
                        result.setSuccess(true);
                        readSuccess = true;
                    } else {
                        LogUtils.logInfo("MultiRegisterRead return error");
                    }
                } else {
                    LogUtils.logMessage("MultiRegisterRead CRC fail!register data wrong ");
                }
            } catch (NumberFormatException e) {
                LogUtils.logNotice("MultiRegisterRead  fail:" + e.getMessage());
            } catch (Exception e) {
                LogUtils.logNotice("MultiRegisterRead Read register fail:" + e.getMessage());
            }
        } else {
            // Reached by every partial frame before its last chunk arrives.
            LogUtils.logMessage("MultiRegisterRead command length exception");
        }
    }

    /**
     * 把无符号长整数解析为时间
     *
     * @param messageStrem byteDataStream
     */
    private static String parseUnsignedLong(ByteStream messageStrem) {
        String timeValue = "NA";
        try {
            // The unsigned value from DataCodec is parsed as a long and formatted by
            // AttrRangeService.formatDateTime; text that cannot be parsed gives "NA".
            long minute = Long.parseLong(DataCodec.readUIntString(messageStrem));
            timeValue = AttrRangeService.formatDateTime(minute);
        } catch (NumberFormatException e2) {
            timeValue = "NA";
        }
        return timeValue;
    }

    /**
     * 读取IP
     *
     * @param multiByte 数据域
     * @param index 起始位置
     * @return String
     */
    private static String readIpAddress(byte[] multiByte, int index) {
        StringBuffer strBuffer = new StringBuffer();
        // Reads four single bytes starting at index, each formatted by DataCodec, and joins them
        // with dots as a.b.c.d.
        for (int i = 0; i < 4; i++) {
            ByteStream ipStream = new ByteStream(Arrays.copyOfRange(multiByte, index + i, index + i + 1));
            String str = DataCodec.formatValue(ipStream, 0, 1);
            if (i == 3) {
                strBuffer.append(str);
            } else {
                strBuffer.append(str).append(".");
            }
        }
        return strBuffer.toString();
    }

    /**
     * 以 | 分隔拼接多个4字节值
     *
     * @param byteDataStream 数据
     * @param factor 倍数
     * @param tempString 无数据时的返回值
     * @return String
     */
    private static String joinFloatValues(ByteStream byteDataStream, int factor, String tempString) {
        int size = byteDataStream.size();
        StringBuffer subBuffer = new StringBuffer();
        // Reads size / 4 four-byte values. With factor above 1 each is divided as a float,
        // otherwise it is parsed as a long. Every value is followed by "|", so 8 bytes give
        // "v1|v2|".
        for (int i = 0; i < size / 4; i++) {
            String tempStr = DataCodec.formatValue(byteDataStream, 1, 4);
            float tempVal = 0;
            if (factor > 1) {
                tempVal = Float.parseFloat(tempStr) / factor;
                subBuffer.append("" + tempVal);
            } else {
                long longtempVal = 0;
                longtempVal = Long.parseLong(tempStr);
                subBuffer.append("" + longtempVal);
            }
            subBuffer.append("|");
            // With fewer than 4 bytes the loop never runs, and the caller's tempString, "" here,
            // is returned.
            tempString = subBuffer.toString();
        }
        return tempString;
    }

    /**
     * 把每个字节转成二进制字符串后拼接
     *
     * @param multiByte 数据域
     * @param index     起始位置
     * @param readData  寄存器信息
     * @return String
     */
    private static String readHexString(byte[] multiByte, int index, RegisterReadData readData) {
        // The register's bytes become spaced upper-case hex, and each hex token is turned into
        // binary text; the pieces are joined with no separator.
        byte[] afterHex = Arrays.copyOfRange(multiByte, index, index + readData.getRegisterNumber() * 2);
        String hexArray = HexConvertUtil.bytesToSpacedHexUpper(afterHex);
        String[] copyBytes = hexArray.split(" ");
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < copyBytes.length; i++) {
            buffer.append(HexConvertUtil.hexStringToBinary(copyBytes[i]));
        }
        return buffer.toString();
    }

    /**
     * 跳过前2个字节读取数值
     *
     * @param multiByte 数据域
     * @param index     起始位置
     * @param readData  寄存器信息
     * @param factor    倍数
     */
    private static String readScaledValueSkip2(byte[] multiByte, int index, RegisterReadData readData, int factor) {
        byte[] skip = Arrays.copyOfRange(multiByte, index, index + readData.getRegisterNumber() * 2);
        // The upper bound is the whole data field's length, so Arrays.copyOfRange pads the copy
        // with zero bytes after the register's own bytes; only the two bytes after the skipped
        // pair are read.
        byte[] index1 = Arrays.copyOfRange(skip, 2, multiByte.length);
        ByteStream temp = new ByteStream(index1);
        String skipValue = DataCodec.formatValue(temp, 1, 2);
        String skipDouble = "";
        // Factor above 1 divides as a double; otherwise the text is parsed as a long.
        if (factor > 1) {
            skipDouble = "" + (Double.parseDouble(skipValue) / factor);
        } else {
            skipDouble = "" + Long.parseLong(skipValue);
        }
        return skipDouble;
    }

    /**
     * @param multiByte 数据域
     * @param index     起始位置
     * @param readData  寄存器信息
     * @return String name
     */
    private static String readChineseString(byte[] multiByte, int index, RegisterReadData readData) {
        String bytetoChinese = "";
        try {
            // Decodes the register's bytes as UTF-8 up to a null byte; a decoding exception gives
            // an empty string, and the result is trimmed to empty.
            bytetoChinese = HexConvertUtil.bytesToUtf8UntilNull(Arrays.copyOfRange(multiByte, index,
                    index + readData.getRegisterNumber() * 2));
        } catch (Exception e) {
            bytetoChinese = "";
            LogUtils.logInfo("MultiRegisterRead byte to chinese error" + e.getMessage());
        }
        return InverterConfig.trimToEmpty(bytetoChinese);
    }

    private static String readStringValue(ByteStream byteDataStream) throws UnsupportedEncodingException {
        // Text that decodes to empty is returned as is; otherwise it is replaced by DataCodec's
        // type-3 formatting of the whole stream.
        String str = HexConvertUtil.bytesToUtf8UntilNull(byteDataStream.copyData());
        if (!str.equals("")) {
            str = DataCodec.formatValue(byteDataStream, 3, byteDataStream.size());
        }
        return str;
    }

    private static String readScaledInt32(ByteStream byteDataStream, int factor) {
        // Factor above 1 divides as a float. Otherwise the value is parsed as a long and divided
        // by the factor with integer division.
        String str = DataCodec.formatValue(byteDataStream, 2, 0);
        String tempStr;
        if (factor > 1) {
            tempStr = "" + Float.parseFloat(str) / factor;
        } else {
            tempStr = "" + Long.parseLong(str) / factor;
        }
        return tempStr;
    }

    private static String readBytesAsString(ByteStream byteDataStream) {
        // Same conversion as type 9, returned as a string.
        return "" + HexConvertUtil.messageToDecimalString(byteDataStream);
    }

    private static String readScaledUInt32(ByteStream byteDataStream, int factor) {
        String str = DataCodec.formatValue(byteDataStream, 1, 4);
        // Scaling is skipped when the text is a suffix of "NA", which includes "NA" itself and the
        // empty string. Example: 1234 with factor 10 becomes "123.4".
        if (!"NA".endsWith(str)) {
            if (factor > 1) {
                str = "" + (Float.parseFloat(str) / factor);
            } else {
                str = "" + Long.parseLong(str);
            }
        }
        return str;
    }

    private static String readScaledUInt16(ByteStream byteDataStream, int factor) {
        // The 2-byte form of the type-4 conversion, with the same "NA" check and float scaling.
        String str = DataCodec.formatValue(byteDataStream, 1, 2);
        if (!"NA".endsWith(str)) {
            if (factor > 1) {
                str = "" + (Float.parseFloat(str) / factor);
            } else {
                str = "" + Long.parseLong(str);
            }
        }
        return str;
    }

    private static String readScaledDouble32(ByteStream byteDataStream, int factor) {
        // Reads 4 bytes with type 0, divides as a double when the factor is above 1, and otherwise
        // parses the text as a long.
        String str = DataCodec.formatValue(byteDataStream, 0, 4);
        if (!"NA".endsWith(str)) {
            if (factor > 1) {
                str = "" + (Double.parseDouble(str) / factor);
            }else {
                str = "" + Long.parseLong(str);
            }
        }
        return str;
    }

    private static String readScaledDouble16(ByteStream byteDataStream, int factor) {
        // The 2-byte form of the type-2 conversion, with the same "NA" check and double scaling.
        String str = DataCodec.formatValue(byteDataStream, 0, 2);
        if (!"NA".endsWith(str)) {
            if (factor > 1) {
                str = "" + (Double.parseDouble(str) / factor);
            }else {
                str = "" + Long.parseLong(str);
            }
        }
        return str;
    }
}
