/*
 * Request that sends one command frame through the application-wide sender and turns the reply
 * into a broadcast Response. execute builds the frame through the base class, keeps it in sendData
 * and hands it to sendBytes. The callback then picks a Response subclass by the command's name,
 * resolves it against both the sent frame and the reply, and broadcasts the result. sendData must
 * be set before the reply arrives because resolve compares the two frames.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.content.Context;

import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.net.Socket;
import java.util.Arrays;

public class FirstChallengeRequest2 extends Request {
    
    private BaseCommand requestCommand;
    
    private byte[] sendData;
    
    private Context context3;

    public FirstChallengeRequest2(Context context2, Socket socket2, BaseCommand requestCommand3, TCPHeadCommand head,
             int reqType) {
        super(context2, socket2, head, reqType);
        requestCommand = requestCommand3;
        context3 = context2;
    }
    
    private void sendBytes(Socket socket, byte[] sendMsg) {
        LogUtils.logInfo("sendMsg" + HexConvertUtil.bytesToSpacedHexUpper(sendMsg));
        MyApplication.getInstance().sendRequest(sendMsg, new ModbusCallback(MyApplication.getInstance().getAppHandler()) {
            @Override
            public void onResponse(int result, byte[] receiveMsg) {
                LogUtils.logInfo("receiveMsg" + HexConvertUtil.bytesToSpacedHexUpper(receiveMsg) + "result:" + result);
                // Only names registered in ResponseFactory yield a Response here; any other name
                // makes createResponse return null.
                Response response =
                        ResponseFactory.getInstance()
                            .createResponse(requestCommand.getName())
                            .resolve(sendData, receiveMsg);
                broadcastResponse(response);
            }
        });
    }
    @Override
    public void execute() {
        try {
            if (requestCommand == null) {
                return;
            }
            // Kept in a field so that the callback can compare the reply with the exact frame that
            // was sent.
            sendData = buildRequestBytes(requestCommand);
            sendBytes(socket, sendData);
            LogUtils.logInfo("sendRequest ok");
        }
        catch (Exception e) {
            // Any exception while building or sending is logged and swallowed, so no broadcast
            // follows for this request.
            LogUtils.logInfo("run Exception e:" + e.getMessage());
        }
    }
    
    @Override
    public String toString() {
        return "FirstChallengeRequest [requestCommand=" + requestCommand + ", sendData=" + Arrays.toString(sendData)
            + "]";
    }

}
