package com.huawei.link.core.device.business.fileupload.task;

import android.os.Handler;

import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.link.core.device.business.fileupload.model.FileUploadCallback;
import com.huawei.link.core.device.business.fileupload.model.FileUploadParam;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;

import java.util.Arrays;

/**
 * Fetches one file from the device over a Modbus channel, with the frames FileTransfer uses on
 * the request queue: start (0x41/0x05), one data frame per number (0x41/0x06) until the announced
 * length has arrived, then finish (0x41/0x0C). Frames go to the current frame head.
 */
public class FileUploader {
    private static final int FRAME_TIMEOUT_MS = 10000;

    /**
     * Start reply: head, 0x41, 0x05, length, file type, file length (4), frame length, item (4).
     */
    private static final int START_REPLY_LEN = 14;

    /**
     * Data reply: head, 0x41, 0x06, length, file type, frame number (2), then the data.
     */
    private static final int DATA_OFFSET = 7;

    private final Handler handler;

    private ModbusChannel client;

    /**
     * @param handler thread on which the replies are handled
     */
    public FileUploader(Handler handler) {
        this.handler = handler;
    }

    public void setClient(ModbusChannel client) {
        this.client = client;
    }

    /**
     * Starts the transfer and returns at once.
     *
     * @param param file type and sub type of the file
     * @param callback progress and result
     */
    public void upload(final FileUploadParam param, final FileUploadCallback callback) {
        final byte head = FrameHead.getHead();
        byte[] start = new byte[] {head, 0x41, 0x05, 0x02, (byte) param.getFileType(), (byte) param.getSubType()};
        client.send(start, FRAME_TIMEOUT_MS, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] frame) {
                if (errorID != 0 || frame == null || frame.length < START_REPLY_LEN) {
                    reportError(callback, errorID);
                    return;
                }
                int fileLength = new ByteStream(Arrays.copyOfRange(frame, 5, 9)).readIntBE();
                readFrame(head, param, fileLength, 0, new ByteStream(), callback);
            }
        });
    }

    private void readFrame(final byte head, final FileUploadParam param, final int fileLength, final int frameNo,
        final ByteStream content, final FileUploadCallback callback) {
        if (content.size() >= fileLength) {
            finish(head, param, content.copyData(), callback);
            return;
        }
        byte[] request = new byte[] {head, 0x41, 0x06, 0x03, (byte) param.getFileType(), (byte) (frameNo >> 8),
            (byte) frameNo};
        client.send(request, FRAME_TIMEOUT_MS, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] frame) {
                if (errorID != 0 || frame == null || frame.length <= DATA_OFFSET) {
                    reportError(callback, errorID);
                    return;
                }
                content.appendArray(Arrays.copyOfRange(frame, DATA_OFFSET, frame.length));
                final int received = content.size();
                callback.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onProgress(fileLength, received,
                            fileLength == 0 ? 100 : (int) (Math.min(received, fileLength) * 100L / fileLength));
                    }
                });
                readFrame(head, param, fileLength, frameNo + 1, content, callback);
            }
        });
    }

    private void finish(byte head, FileUploadParam param, final byte[] data, final FileUploadCallback callback) {
        byte[] request = new byte[] {head, 0x41, 0x0C, 0x01, (byte) param.getFileType()};
        client.send(request, FRAME_TIMEOUT_MS, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] frame) {
                if (errorID != 0) {
                    reportError(callback, errorID);
                    return;
                }
                callback.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(data);
                    }
                });
            }
        });
    }

    private static void reportError(final FileUploadCallback callback, final int errorID) {
        callback.post(new Runnable() {
            @Override
            public void run() {
                callback.onError(errorID);
            }
        });
    }
}
