/*
 * Keeps one shared sender that wraps outgoing bytes as UploadRequest objects and passes them to
 * the RequestQueue given through setListener. getInstance creates the sender on first use, and
 * disconnect empties that queue.
 */
package com.huawei.pv.inverterapp.bluetooth;

import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.util.LogUtils;

public class BluetoothSender {

    private static BluetoothSender instance;

    private RequestQueue queue;

    /**
     * Holds the request built by the latest sendBytes call, including when no queue was set and
     * the request went nowhere.
     */
    private UploadRequest lastMessage;

    /**
     * getInstance
     *
     * @return BluetoothSender instance
     */
    public static synchronized BluetoothSender getInstance() {
        if (instance == null) {
            instance = new BluetoothSender();
        }
        return instance;
    }

    /**
     * Every later sendBytes call goes to the queue given here, and passing null makes later sends
     * drop their bytes.
     */
    public void setListener(RequestQueue queue) {
        this.queue = queue;
    }

    /**
     * With no queue the bytes are dropped; errors are logged and never thrown.
     */
    public void sendBytes(byte[] bytes) {

        try {
            lastMessage = new UploadRequest(bytes);

            if (queue != null) {
                queue.putRequest2(lastMessage);
            }
        } catch (Exception e) {
            LogUtils.logInfo("sendMessage fail: " + e.getMessage());
        }
    }

    /**
     * Only clears requests already in the queue; the queue stays set, so later sendBytes calls
     * still reach it.
     */
    public void disconnect() {
        if (queue != null) {
            queue.clear();
        }
    }
}
