/*
 * Requests update-progress data from a device over Bluetooth and blocks until the reply arrives
 * through the static handle methods, which pass it back in shared static fields. Each fetch clears
 * the ready flag, the receive buffer and its result field, then waits for MyApplication's send
 * flag and clears it. It then sends a CRC-terminated command and polls resultReady once a second,
 * up to eight times. The handlers join incoming fragments until a frame of the expected length
 * with a matching CRC arrives, strip its header and CRC, store the payload and set resultReady.
 * fetchAllPages calls fetchPage for page 0 and then each later page, joining the payloads. Because
 * all this state is static, requests must not overlap, and the send flag is what keeps them apart.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

public class UpdateProgressFetcher {
    /**
     * These fields are shared between the fetch methods, which reset and read them, and the
     * handlers, which fill them; volatile lets the polling loop see values written on another
     * thread.
     */
    private static volatile byte[] resultData;
    private static volatile byte[] pageResultData;
    private static volatile boolean resultReady;
    /**
     * Counts the timeOut-millisecond sleeps spent waiting for the send flag; each fetch resets it
     * to 0, and reaching 1000 ends the wait.
     */
    private static int waitCount;
    private static volatile byte[] receiveBuffer;

    /**
     * Stores a copy, so later changes to the caller's array do not reach the shared result; null
     * clears it.
     */
    public static void setResultData(byte[] data) {
        if (data != null) {
            resultData = data.clone();
        } else {
            resultData = null;
        }
    }

    public static void setPageResultData(byte[] pageResultData) {
        if (pageResultData != null) {
            UpdateProgressFetcher.pageResultData = pageResultData.clone();
        } else {
            UpdateProgressFetcher.pageResultData = null;
        }
    }

    public static void setResultReady(boolean resultReady) {
        UpdateProgressFetcher.resultReady = resultReady;
    }

    public static void setWaitCount(int waitCount) {
        UpdateProgressFetcher.waitCount = waitCount;
    }

    /**
     * Copies the incoming array for the same reason as setResultData; null empties the buffer
     * before a new request.
     */
    public static void setReceiveBuffer(byte[] data) {
        if (data != null) {
            UpdateProgressFetcher.receiveBuffer = new byte[data.length];
            System.arraycopy(data, 0, UpdateProgressFetcher.receiveBuffer, 0, data.length);
        } else {
            UpdateProgressFetcher.receiveBuffer = null;
        }
    }

    /**
     * new interface, all pages
     */
    public byte[] fetchAllPages(Activity context) {
        // Page 0 is fetched first because its leading bytes give the page count and the number of
        // the page returned; if it is null, the whole call returns null.
        byte[] firstPageByte = fetchPage(context, 0);
        if (firstPageByte != null) {
            ByteStream sourceByte = new ByteStream();
            ByteStream tempData = new ByteStream();
            sourceByte.appendArray(firstPageByte);
            // Byte 0 is taken as the page count and byte 1 as the page number, each through a
            // decimal string; bytes 03 00 give pageCount 3 and pageNumber 0.
            int pageCount = Integer.parseInt(HexConvertUtil.bytesToDecimalString(new byte[] {sourceByte.copyData()[0]}));
            int pageNumber = Integer.parseInt(HexConvertUtil.bytesToDecimalString(new byte[] {sourceByte.copyData()[1]}));
            // Drops the first three bytes of page 0 and keeps the rest as the start of the joined
            // data.
            sourceByte.readBytes(3);
            tempData.appendArray(sourceByte.copyData());
            // Empties sourceByte so the next page is appended to an empty stream.
            sourceByte.readBytes(sourceByte.size());
            setResultData(tempData.copyData());
            LogUtils.logInfo("newInterfaceProgressCheck1=" + HexConvertUtil.bytesToSpacedHexUpper(tempData.copyData()));
            LogUtils.logMessage("####### new interface update progress data size =" + (UpdateProgressFetcher.resultData.length / 3) + " on page 0");
            // Requests pages pageNumber+1 up to pageCount-1; with pageCount 3 and page 0 returned
            // first, pages 1 and 2 are fetched. If pageCount is not above pageNumber+1, no further
            // page is requested.
            for (int pageNumberParam = pageNumber + 1; pageNumberParam < pageCount; pageNumberParam++) {
                byte[] pageByte = fetchPage(context, pageNumberParam);
                // A failed page discards everything gathered, so the caller gets null rather than
                // partial data.
                if (pageByte == null) {
                    LogUtils.logMessage("####### new interface update progress fail on page :" + pageNumberParam);
                    setResultData(null);
                    break;
                } else {
                    sourceByte.appendArray(pageByte);
                    // Later pages lose six leading bytes, not three, before their payload is
                    // appended.
                    sourceByte.readBytes(6);
                    tempData.appendArray(sourceByte.copyData());
                    sourceByte.readBytes(sourceByte.size());
                    LogUtils.logInfo("newInterfaceProgressCheck2="
                            + HexConvertUtil.bytesToSpacedHexUpper(tempData.copyData()));
                    setResultData(tempData.copyData());
                    LogUtils.logMessage("####### new interface update progress data size = "
                            + (UpdateProgressFetcher.resultData.length / 3));
                }
            }
        } else {
            LogUtils.logMessage("####### new interface update progress fail on page :" + 0);
            setResultData(null);
        }
        // Returns a copy, so the caller cannot change the shared result.
        if (resultData != null) {
            return resultData.clone();
        } else {
            return null;
        }
    }

    /**
     * new interface, one page
     */
    public byte[] fetchPage(Activity context, int pageNumber) {
        // run ends the loop on timeout or interrupt; claimed records whether this call cleared the
        // send flag, so the flag is set back only when this call took it.
        boolean run = true;
        boolean claimed = false;
        // Clearing these before sending keeps a reply or partial frame from an earlier request
        // from being taken as the answer to this one.
        setResultReady(false);
        setReceiveBuffer(null);
        setPageResultData(null);
        ByteStream data = UpdateProgressFetcher.createPageProgressCmd(pageNumber);
        MyApplication application = (MyApplication) context.getApplication();
        int timeOut = 5;
        setWaitCount(0);
        while (run) {
            if (!MyApplication.canSend()) {
                try {
                    Thread.sleep(timeOut);
                    setWaitCount(UpdateProgressFetcher.waitCount + 1);
                    // About 5 seconds of waiting; the flag is set idle below only if this call
                    // claimed it.
                    if (UpdateProgressFetcher.waitCount >= 1000) {
                        run = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logInfo("2 update progress sleep fail" + e.getMessage());
                    // Restores the interrupt status and stops waiting; the method then returns
                    // whatever pageResultData holds, which is null unless a reply arrived.
                    Thread.currentThread().interrupt();
                    run = false;
                }
            } else {
                // Clearing the flag before sending keeps other senders out until this request
                // returns.
                MyApplication.setCanSend(false);
                claimed = true;
                application.setIpAddress("new_interface_update_progress");
                byte[] cmdData = null;
                if (data != null) {
                    cmdData = data.copyData();
                }
                BluetoothSender.getInstance().sendBytes(cmdData);
                LogUtils.logInfo("data == " + HexConvertUtil.bytesToSpacedHexUpper(cmdData));
                // Gives the reply about eight seconds to arrive; handleNewInterfaceResponse sets
                // resultReady once a full, valid frame is in.
                for (int i = 0; i < 8; i++) {
                    if (resultReady) {
                        // The flag is released before returning so the next request can send.
                        MyApplication.setCanSend(true);
                        if (pageResultData != null) {
                            return pageResultData.clone();
                        } else {
                            // Null here means the device answered with a five-byte exception frame
                            // whose CRC matched.
                            return null;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // An interrupt during this one-second poll is only logged, and polling
                        // goes on.
                        LogUtils.logNotice("1 update progress sleep fail" + e.getMessage());
                    }
                }
            }
        }
        // After eight unanswered polls the outer loop runs again; this call left the send flag
        // cleared, so unless something else sets it, the loop sleeps in the wait branch until
        // waitCount reaches 1000 and then ends here.
        if (claimed) {
            MyApplication.setCanSend(true);
        }
        if (pageResultData != null) {
            LogUtils.logInfo("###### pageResultData 3333" + ByteStream.bytesToString(pageResultData));
            return pageResultData.clone();
        } else {
            return null;
        }
    }

    /**
     * Follows the same request cycle as fetchPage, but sends the whole-progress command, reads
     * resultData filled by handleUpdateResponse and sleeps 8 ms per wait step, so the wait for the
     * send flag lasts about eight seconds.
     */
    public byte[] fetchUpdateProgress(Activity context) {
        boolean run = true;
        boolean claimed = false;
        setResultReady(false);
        setReceiveBuffer(null);
        setResultData(null);
        ByteStream data = UpdateProgressFetcher.createUpdateProgressCmd();
        MyApplication application = (MyApplication) context.getApplication();
        int timeOut = 8;
        setWaitCount(0);
        while (run) {
            if (!MyApplication.canSend()) {
                try {
                    Thread.sleep(timeOut);
                    setWaitCount(UpdateProgressFetcher.waitCount + 1);
                    if (UpdateProgressFetcher.waitCount >= 1000) {
                        run = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logInfo("2 update progress sleep fail" + e.getMessage());
                    Thread.currentThread().interrupt();
                    run = false;
                }
            } else {
                MyApplication.setCanSend(false);
                claimed = true;
                application.setIpAddress("update_progress");
                byte[] cmdData = null;
                if (data != null) {
                    cmdData = data.copyData();
                }
                BluetoothSender.getInstance().sendBytes(cmdData);
                for (int i = 0; i < 8; i++) {
                    if (resultReady) {
                        MyApplication.setCanSend(true);
                        // Null here comes from a valid exception frame or from a frame longer than
                        // its length byte allows.
                        if (resultData != null) {
                            return resultData.clone();
                        } else {
                            return null;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice("1 update progress sleep fail" + e.getMessage());
                    }
                }
            }
        }
        if (claimed) {
            MyApplication.setCanSend(true);
        }
        LogUtils.logInfo("###### resultData 3333" + ByteStream.bytesToString(resultData));
        if (resultData != null) {
            return resultData.clone();
        } else {
            return null;
        }
    }

    /**
     * new interface
     * @param bytes received bytes
     */
    public static void handleNewInterfaceResponse(byte[] bytes) {
        if (bytes != null) {
            LogUtils.logTimestamped("receive < " + HexConvertUtil.bytesToSpacedHexUpper(bytes));
        }
        // Appends the new fragment to the bytes kept from earlier calls, so a frame split across
        // several receives is put together before it is parsed.
        setReceiveBuffer(ByteArrays.concat(receiveBuffer, bytes));
        if (receiveBuffer != null) {
            // 1st type : have data
            if (receiveBuffer.length > 11) {
                try {
                    ByteStream copy = new ByteStream();
                    copy.appendArray(receiveBuffer);
                    int resCrc = copy.readShortFromEnd();
                    copy.readBytes(1);
                    int funcode = Integer.parseInt(DataCodec.formatValue(copy, 1, 1));
                    copy.readBytes(1);
                    // The length byte plus six gives the full frame size; a length byte of 10
                    // means a 16-byte frame.
                    int expectLength = Integer.parseInt(HexConvertUtil.bytesToDecimalString(new byte[] {copy.copyData()[0]}))
                            + 6;
                    LogUtils.logInfo("new interface update progress tempData.length = " + receiveBuffer.length
                            + ",dalen= " + expectLength);
                    // Only a buffer of exactly that size is parsed; otherwise its bytes stay in
                    // receiveBuffer.
                    if (receiveBuffer.length == expectLength) {
                        ByteStream tempCopy = new ByteStream();
                        tempCopy.appendBytes(receiveBuffer, receiveBuffer.length - 2);
                        // The CRC is computed over every byte except the trailing two and compared
                        // with the value read from the end of the frame.
                        int crc = DataCodec.crc16(tempCopy.copyData(), 0, tempCopy.copyData().length - 1);
                        LogUtils.logInfo("new interface update progres funCode = " + funcode + ",crc= " + crc
                                + " ,resCRC= " + resCrc);
                        // 65 is 0x41, the function code the request builders write. Any other code
                        // or a CRC mismatch leaves the buffer in place and resultReady unset, so
                        // the fetch runs out of time.
                        if ((funcode == 65) && (crc == resCrc)) {
                            // The buffer is cleared only on success, so the next frame starts from
                            // empty.
                            receiveBuffer = null;
                            tempCopy.readBytes(3);
                            LogUtils.logInfo("#### pageCount = "
                                    + HexConvertUtil.bytesToDecimalString(new byte[] {tempCopy.copyData()[1]}));
                            tempCopy.readBytes(1);
                            // pageResultData becomes the frame without its first four bytes and
                            // its CRC; its first byte is the one logged above as pageCount.
                            pageResultData = null;
                            pageResultData = tempCopy.copyData();
                            LogUtils.logInfo("######new interface update progres pageResultData 1111"
                                    + ByteStream.bytesToString(pageResultData));
                            // Set after pageResultData, so a polling fetch never sees the flag
                            // before the data.
                            resultReady = true;
                        }
                    }
                } catch (Exception e) {
                    // A parse or CRC error is only logged; the buffer is kept and no result is
                    // signalled.
                    LogUtils.logNotice("new interface update progres info fail:" + e.getMessage());
                }
            } else if ((receiveBuffer.length == 5) && (receiveBuffer[1] == -63)) {
                // exception response (address, 0xC1, function, CRC(2))
                ByteStream copy = new ByteStream();
                copy.appendArray(receiveBuffer);
                int rCrc = copy.readShortFromEnd();
                ByteStream tpCopy = new ByteStream();
                tpCopy.appendBytes(receiveBuffer, receiveBuffer.length - 2);
                try {
                    int crc = DataCodec.crc16(tpCopy.copyData(), 0, tpCopy.copyData().length - 1);
                    // A valid exception frame ends the wait with null data; a bad CRC leaves
                    // resultReady unset.
                    if (crc == rCrc) {
                        pageResultData = null;
                        LogUtils.logInfo("######new interface update progres pageResultData 2222");
                        resultReady = true;
                    } else {
                        LogUtils.logMessage("1 new interface update progres fail!");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("2 new interface update progres fail!: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Performs the same frame assembly and checks as handleNewInterfaceResponse for replies to
     * createUpdateProgressCmd, except that data frames need at least 10 bytes and the payload goes
     * to resultData.
     */
    public static void handleUpdateResponse(byte[] bytes) {
        setReceiveBuffer(ByteArrays.concat(receiveBuffer, bytes));
        if (receiveBuffer != null) {
            // 1st type : have data
            if (receiveBuffer.length > 9) {
                try {
                    ByteStream copy = new ByteStream();
                    copy.appendArray(receiveBuffer);
                    int resCrc = copy.readShortFromEnd();
                    copy.readBytes(1);
                    int funcode = Integer.parseInt(DataCodec.formatValue(copy, 1, 1));
                    copy.readBytes(1);
                    int expectLength = Integer.parseInt(HexConvertUtil.bytesToDecimalString(new byte[] {copy.copyData()[0]}))
                            + 6;
                    LogUtils.logInfo("update progress tempData.length = " + receiveBuffer.length + ",dalen= "
                            + expectLength);
                    if (receiveBuffer.length == expectLength) {
                        ByteStream tempCopy = new ByteStream();
                        tempCopy.appendBytes(receiveBuffer, receiveBuffer.length - 2);
                        int crc = DataCodec.crc16(tempCopy.copyData(), 0, tempCopy.copyData().length - 1);
                        LogUtils.logInfo("update progres funCode = " + funcode + ",crc= " + crc + " ,resCRC= "
                                + resCrc);
                        if ((funcode == 65) && (crc == resCrc)) {
                            receiveBuffer = null;
                            // resultData ends up as the frame without its first five bytes and its
                            // CRC; the byte logged as deviceCount is dropped with the last two.
                            tempCopy.readBytes(3);
                            LogUtils.logInfo("#### deviceCount = "
                                    + HexConvertUtil.bytesToDecimalString(new byte[] {tempCopy.copyData()[0]}));
                            tempCopy.readBytes(2);
                            resultData = null;
                            resultData = tempCopy.copyData();
                            LogUtils.logInfo("######update progres resultData 1111"
                                    + ByteStream.bytesToString(resultData));
                            resultReady = true;
                        }
                    } else if (receiveBuffer.length > expectLength) {
                        // Unlike the page handler, a frame longer than expected ends the wait at
                        // once with null data. A shorter buffer waits for the rest.
                        resultData = null;
                        LogUtils.logInfo("###### update progres resultData lenth not match");
                        resultReady = true;
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("update progres info fail:" + e.getMessage());
                }
            } else if ((receiveBuffer.length == 5) && (receiveBuffer[1] == -63)) {
                // exception response (address, 0xC1, function, CRC(2))
                ByteStream copy = new ByteStream();
                copy.appendArray(receiveBuffer);
                int rCrc = copy.readShortFromEnd();
                ByteStream tpCopy = new ByteStream();
                tpCopy.appendBytes(receiveBuffer, receiveBuffer.length - 2);
                try {
                    int crc = DataCodec.crc16(tpCopy.copyData(), 0, tpCopy.copyData().length - 1);
                    if (crc == rCrc) {
                        resultData = null;
                        LogUtils.logInfo("######update progres resultData 2222");
                        resultReady = true;
                    } else {
                        LogUtils.logMessage("1 update progres fail!");
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("2 update progres fail!: " + e.getMessage());
                }
            }
        }
    }

    /**
     * new interface
     * @param pageNum pageNum
     * @return cmd
     */
    public static ByteStream createPageProgressCmd(int pageNum) {
        // Writes address 0x00, function 0x41, two fixed fields and the page number, then appends a
        // CRC-16 over everything written so far.
        ByteStream cmd = new ByteStream();
        DataCodec.encodeParameter(cmd, 0x00, 1, 1); // address
        DataCodec.encodeParameter(cmd, 0x41, 1, 1); // function
        DataCodec.encodeParameter(cmd, 0x29, 1, 1);
        DataCodec.encodeParameter(cmd, 0x01, 1, 1);
        DataCodec.encodeParameter(cmd, pageNum, 1, 1); // page number
        try {
            int crc = DataCodec.crc16(cmd.copyData(), 0, cmd.copyData().length - 1);
            // The CRC is appended as a two-byte little-endian value; the handlers read a reply's
            // CRC from its last two bytes.
            cmd.writeIntAsShortLE(crc);
        } catch (Exception e) {
            // If the CRC step throws, the command is returned without a CRC and the fetch methods
            // still send it.
            LogUtils.logNotice("[createCmdGetProgress]CRC fail:" + e.getMessage());
        }
        return cmd;
    }

    public static ByteStream createUpdateProgressCmd() {
        // Has the same layout as the page command, but with a different fixed field pair and no
        // page number.
        ByteStream cmd = new ByteStream();
        DataCodec.encodeParameter(cmd, 0x00, 1, 1); // address
        DataCodec.encodeParameter(cmd, 0x41, 1, 1); // function
        DataCodec.encodeParameter(cmd, 0x28, 1, 1);
        DataCodec.encodeParameter(cmd, 0x00, 1, 1);
        try {
            int crc = DataCodec.crc16(cmd.copyData(), 0, cmd.copyData().length - 1);
            cmd.writeIntAsShortLE(crc);
        } catch (Exception e) {
            LogUtils.logNotice("[createCmdGetProgress]CRC fail:" + e.getMessage());
        }
        return cmd;
    }

}
