/*
 * Sends a login frame over Bluetooth and blocks until parseResponse accepts a reply, the wait
 * limit passes, the login is cancelled, or the Bluetooth service is exiting. login builds the
 * frame with buildLoginCommand, claims the shared send flag of MyApplication, sends, and polls
 * loginSucceeded. After an unanswered send it may give the flag back and send again, up to two
 * more times. parseResponse keeps received chunks in the static responseBytes and checks length,
 * function code and CRC. On success it writes two status values into statusFlags and marks
 * loginResult. The result object and the flag array are static, so every call returns and
 * overwrites the same instances.
 */
package com.huawei.pv.inverterapp.update;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Bluetooth unbound login service class.
 *
 */
public class LoginQuery {
    /**
     * if true,execute logic and return result,otherwise re-send packet.
     */
    private static volatile boolean loginSucceeded;
    /**
     * Bytes received so far. They are cleared at each send or resend and after an accepted reply,
     * and otherwise kept to be parsed with the next chunk.
     */
    private static byte[] responseBytes;
    /**
     * Volatile so that a cancel written from another thread ends the poll in login. While it is
     * set, no resend happens either.
     */
    private static volatile boolean loginCancelled;
    /**
     * retryCount
     */
    private static int retryCount;
    /**
     * This is the single result object that every login call returns, whether it succeeds or
     * fails.
     */
    private static RegisterData loginResult = new RegisterData();
    /**
     * The same array is handed to loginResult on every success and then overwritten. It holds the
     * two status bytes from an 8-byte reply, or 2 and 2 from a 5-byte reply.
     */
    private static int[] statusFlags = {-1, 1};
    /**
     * Counts the resends made in the current login call, at most 2.
     */
    private int resendCount = 0;
    /**
     * Set true on any pass that found the send flag busy. Within a call it only goes back to false
     * inside the resend block, which needs it to be false already, so once set it stays set.
     */
    private boolean responseTimedOut = false;

    /**
     * setRetryCount
     *
     * @param retry
     */
    public static void setRetryCount(int retry) {
        LoginQuery.retryCount = retry;
    }

    /**
     * setLoginSucceeded
     *
     * @param loginSucceeded
     */
    public static void setLoginSucceeded(boolean loginSucceeded) {
        LoginQuery.loginSucceeded = loginSucceeded;
    }

    /**
     * setResponse
     *
     * @param response
     */
    public static void setResponse(byte[] response) {
        // Stores a copy, so the buffer does not follow later changes to the caller's array.
        if (response != null) {
            responseBytes = new byte[response.length];
            System.arraycopy(response, 0, responseBytes, 0, response.length);
        } else {
            responseBytes = null;
        }
    }

    /**
     * isLoginCancelled
     *
     * @return isLoginCancelled
     */
    public static boolean isLoginCancelled() {
        return loginCancelled;
    }

    /**
     * setLoginCancelled
     *
     * @param isLoginCancelled
     */
    public static void setLoginCancelled(boolean isLoginCancelled) {
        loginCancelled = isLoginCancelled;
    }

    /**
     * Send command to obtain the login data.
     *
     * @param mContext Context
     * @param userName String
     * @param password String
     * @return rd Register Data
     */
    public RegisterData login(Activity mContext, String userName, String password) {
        boolean mLogin;
        boolean holdsSend = false;
        // All shared and per-call state is reset first, so a success or cancel left from an
        // earlier call cannot end this one.
        setLoginSucceeded(false);
        setResponse(null);
        setRetryCount(0);
        setLoginCancelled(false);
        resendCount = 0;
        responseTimedOut = false;
        // A null user name or password still produces a partial frame, as described at
        // buildLoginCommand.
        ByteStream tempBuffer = buildLoginCommand(userName, password);
        MyApplication application = (MyApplication) mContext.getApplication();
        mLogin = true;
        while (mLogin) {
            if (MyApplication.canSend()) {
                application.setIpAddress("loginCheck");
                MyApplication.setCanSend(false);
                holdsSend = true;
                // No null check is needed, because buildLoginCommand always returns a stream.
                byte[] sendBuffer = tempBuffer.copyData();
                BluetoothSender.getInstance().sendBytes(sendBuffer);
                // Up to 1000 polls of 5 ms, about 5 s per send.
                for (int i = 0; i < 1000; i++) {
                    if (BlutoothService.isExiting()) {
                        break;
                    }
                    // Success is checked before cancel, so a reply accepted in the same pass wins
                    // over a cancel.
                    if (loginSucceeded) {
                        MyApplication.setCanSend(true);
                        return loginResult;
                    }
                    if (isLoginCancelled()) {
                        break;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtils.logNotice(e.getMessage());
                    }
                }
                // login timeout
                mLogin = false;
            } else {
                responseTimedOut = true;
                try {
                    Thread.sleep(5);
                    // About 800 waits of 5 ms, roughly 4 s, before giving up. retryCount is only
                    // reset when a resend happens.
                    retryCount = retryCount + 1;
                    if (retryCount >= 800) {
                        // send cmd timeout
                        mLogin = false;
                    }
                } catch (InterruptedException e) {
                    LogUtils.logNotice("[read  thread sleep fail:]" + e.getMessage());
                }
            }
            // After a send whose wait ended without success, resend only if the service is not
            // exiting, the link is up, the login was not cancelled and this call never waited for
            // the channel. resendCount < 2 allows two resends, three sends in all, 200 ms apart.
            if (!BlutoothService.isExiting() && InverterConfig.isLoading() && !responseTimedOut
                    && !isLoginCancelled()) {
                if (resendCount < 2) {
                    resendCount++;
                    // Clears what is left from the unanswered send, so the resent frame is judged
                    // only by the reply bytes that arrive after it.
                    setLoginCancelled(false);
                    setLoginSucceeded(false);
                    setResponse(null);
                    responseTimedOut = false;
                    setRetryCount(0);
                    // The flag is given back before the 200 ms pause so that the next pass can
                    // claim it. If another sender takes it first, this call waits in the busy
                    // branch, and that pass rules out any further resend.
                    MyApplication.setCanSend(true);
                    holdsSend = false;
                    LogUtils.logInfo("PermissService resend data --> reSendCount:" + resendCount);
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("resend sleep exception:" + e.getMessage());
                    }
                    mLogin = true;
                    // continue skips setting mLogin to false and goes back to the send branch.
                    continue;
                }
                // Timeout twice. Exit for loop.
                mLogin = false;
            }
        }

        // Every failure path reports error code 0.
        loginResult.setErrMsg(ErrorCodeMessages.getErrorMessage(0));
        loginResult.setSuccess(false);
        // The flag is released only if this call still holds it, because a resend has already
        // given it back.
        if (holdsSend) {
            MyApplication.setCanSend(true);
        }
        return loginResult;
    }

    /**
     * Analytic command interface.
     *
     * @param convertedData byte[]
     */
    public void parseResponse(byte[] convertedData) {
        // The new chunk is merged with the kept bytes by ByteArrays.concat. Only buffers of
        // exactly 8 or 5 bytes are examined, and any other length is left for the next call.
        setResponse(ByteArrays.concat(responseBytes, convertedData));
        if (responseBytes != null) {
            // login success
            if (responseBytes.length == 8) {
                ByteStream mBuff1 = new ByteStream();
                mBuff1.appendArray(responseBytes);
                // CRC check
                int resCRC = mBuff1.readShortFromEnd();
                mBuff1.readBytes(1);
                String funCode = DataCodec.formatValue(mBuff1, 1, 1);
                try {
                    int funCode1 = Integer.parseInt(funCode);
                    ByteStream buf1 = new ByteStream();
                    // The CRC covers the first 6 of the 8 bytes.
                    buf1.appendBytes(responseBytes, responseBytes.length - 2);

                    int crc = DataCodec.crc16(buf1.copyData(), 0, buf1.copyData().length - 1);
                    LogUtils.logInfo("CRC:" + crc);


                    // 65 is the function code written by buildLoginCommand. On a mismatch, the
                    // failure is only logged and the buffer is kept.
                    if (funCode1 == 65 && crc == resCRC) {

                        setResponse(null);
                        buf1.readBytes(1);

                        byte areaInfo = buf1.copyData()[3];
                        byte devinfo = buf1.copyData()[4];
                        // The status bytes are stored as signed values, so a byte 0xFF is stored
                        // as -1.
                        statusFlags[0] = areaInfo;
                        statusFlags[1] = devinfo;

                        setLoginSucceeded(true);
                        loginResult.setSuccess(true);
                        loginResult.setResult(statusFlags);

                    } else {
                        LogUtils.logNotice("Login error:CRC or funCode Failed!funCode = " + funCode1
                                + ",CRC= " + crc + ",resCRC = " + resCRC);
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("Login error:" + e.getMessage());
                }

            } else if (responseBytes.length == 5 && responseBytes[1] == -63) {
                ByteStream mBuff = new ByteStream(responseBytes);
                try {
                    mBuff.readBytes(1);
                    // -63 must appear both as the raw second byte and as the value parsed back
                    // from DataCodec.formatValue. This reply counts as success with both status
                    // values set to 2.
                    int funcCode = Integer.parseInt(DataCodec.formatValue(mBuff, 1, 1));
                    if (funcCode == -63) {
                        setLoginSucceeded(true);
                        loginResult.setSuccess(true);
                        statusFlags[0] = 2;
                        statusFlags[1] = 2;
                        loginResult.setResult(statusFlags);
                        setResponse(null);
                    }
                } catch (Exception e) {
                    LogUtils.logNotice("[Login]Parse command of abnormal fail:" + e.getMessage());
                }

            }
        }
    }

    /**
     * buildLoginCommand
     *
     * @param userName userName
     * @param password password
     * @return stream
     */
    public static ByteStream buildLoginCommand(String userName, String password) {
        ByteStream stream = new ByteStream();
        try {
            // The frame layout is: head byte, function code 65, the value 11, total length, user
            // name length, user name, password length, password, then CRC.
            stream.writeByte(FrameHead.getHead());
            DataCodec.encodeParameter(stream, 65, 1, 1);
            DataCodec.encodeParameter(stream, 11, 1, 1);

            String strUN = HexConvertUtil.bytesToSpacedHexUpper(userName.getBytes("UTF-8"));
            LogUtils.logInfo("strUN=" + strUN);
            // The total counts the UTF-8 bytes of both strings plus 2. For example, admin and
            // abc123 give 5 + 6 + 2 = 13. Lengths are UTF-8 byte counts rather than String.length,
            // so non-ASCII text counts more.
            DataCodec.encodeParameter(stream, userName.getBytes("UTF-8").length + password.getBytes("UTF-8").length + 2,
                    1, 1);
            DataCodec.encodeParameter(stream, userName.getBytes("UTF-8").length, 1, 1);
            DataCodec.encodeParameter(stream, userName, 3, userName.getBytes("UTF-8").length);
            DataCodec.encodeParameter(stream, password.getBytes("UTF-8").length, 1, 1);
            DataCodec.encodeParameter(stream, password, 3, password.getBytes("UTF-8").length);
            // The CRC is taken over every byte written before it and appended as a little-endian
            // short.
            stream.writeIntAsShortLE(DataCodec.crc16(stream.copyData(), 0, stream.copyData().length - 1));
        } catch (Exception e) {
            // Any exception, such as one from a null userName or password, is logged, and the
            // partly written stream is still returned and sent by login.
            LogUtils.logNotice("[Joint Login command fail:]" + e.getMessage());
        }
        return stream;
    }

}
