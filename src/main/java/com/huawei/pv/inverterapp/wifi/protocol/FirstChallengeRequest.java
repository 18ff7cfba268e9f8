/*
 * Sends the first challenge frame for a command over the application's shared request channel and
 * turns the reply into a Response. execute builds the frame into sentData, may pause once, and
 * then sends it. The asynchronous callback resolves the reply against that same sentData, using
 * the response type the factory picks by command name, and broadcasts the result.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.content.Context;

import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.net.Socket;
import java.util.Arrays;

/**
 * First ChallengeRequest
 *
 */
public class FirstChallengeRequest extends Request {
    private BaseCommand requestCommand;
    private byte[] sentData; // Connection Establish Send Value

    private Context context2;

    /**
     * constructor
     *
     * @param context           context
     * @param socket            The client connects to the request
     * @param requestCommand    requestCommand
     * @param requestTcpCommand requestTcpCommand
     * @param functionType      functionType
     */
    public FirstChallengeRequest(Context context, Socket socket, BaseCommand requestCommand,
                                 TCPHeadCommand requestTcpCommand, int functionType) {
        super(context, socket, requestTcpCommand, functionType);
        this.requestCommand = requestCommand;
        this.context2 = context;
    }

    /**
     * The reply is resolved against the sentData field rather than the sendData argument, so
     * execute must assign that field before calling; the result code is only logged.
     */
    private void sendMessage(Socket socket, byte[] sendData) {
        LogUtils.logInfo("sendMsg" + HexConvertUtil.bytesToSpacedHexUpper(sendData));
        MyApplication.getInstance().sendRequest(sendData, new ModbusCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResponse(int result, byte[] data) {
                LogUtils.logInfo("receiveMsg" + HexConvertUtil.bytesToSpacedHexUpper(data) + "result:" + result);
                Response response = ResponseFactory.getInstance().createResponse(requestCommand.getName())
                        .resolve(sentData, data);
                broadcastResponse(response);
            }
        });

    }

    @Override
    public void execute() {
        try {
            // Without a command there is nothing to frame, so nothing is sent and no response is
            // broadcast.
            if (requestCommand == null) {
                return;
            }

            // Build Modbus Frame
            sentData = buildRequestBytes(requestCommand);

            // When the shared flag is set, waits three seconds before this send and then clears
            // the flag, so later requests go out at once.
            if (InverterConfig.enabled) {
                long sleepTime = 3000;
                Thread.sleep(sleepTime); // 3 Seconds
                InverterConfig.setEnabled(false);
            }
            sendMessage(socket, sentData);
        } catch (Exception e) {
            LogUtils.logInfo("FirstChallengeRequest Exception e:" + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "FirstChallengeRequest [requestCommand=" + requestCommand + ", sendData=" + Arrays.toString(sentData)
                + "]";
    }
}
