/*
 * Base for outgoing requests. The constructor stamps the given header with the next sequence
 * number, buildRequestBytes copies the command's function code into that header and frames header
 * and command together, and broadcastResponse sends the parsed reply as an Intent whose action is
 * the request type. Subclasses supply execute.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.net.Socket;

public abstract class Request {
    protected TCPHeadCommand command;

    protected Context context;

    protected Socket socket;
    
    protected int requestType = -1;
    
    public Request(Context context, Socket socket, TCPHeadCommand command, int reqType) {
        this.context = context;
        this.socket = socket;
        this.command = command;
        // This changes the header object that was passed in, so a header shared by two requests
        // carries the later number.
        command.setFlag(SequenceGenerator.getInstance().nextSequence());
        this.requestType = reqType;
        Log.i("Request", ":req :" + requestType);
    }
    
    public byte[] buildRequestBytes(BaseCommand requestCommand) {
        if (requestCommand == null) {
            return new byte[0];
        }
        
        command.setFunCode(requestCommand.getFunCode());
        return ProtocolUtil.buildFrame(command, requestCommand);
    }
    
    public void broadcastResponse(Response response) {
        Intent intent = new Intent(String.valueOf(requestType));
        intent.putExtra("RESPONSE", response);
        intent.putExtra("REQ_TYPE", requestType);
        // Only receivers that hold the permission named here receive the broadcast.
        context.sendBroadcast(intent, "com.pinnet.solar.permission.BROADCASTLIVE");
    }
    
    public abstract void execute();
    
}
