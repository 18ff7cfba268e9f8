package com.huawei.link.core.device.business.filedownload.task;

import android.os.Handler;

import com.huawei.file.download.FileDownloadBase;
import com.huawei.file.download.FileDownloadListener;
import com.huawei.file.download.FileInfo;
import com.huawei.frame.buffer.ModbusChannel;
import com.huawei.modbus.callback.ModbusCallback;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.FrameBuilder;

import java.util.Arrays;

/**
 * Sends one file to the device over a Modbus channel with the upgrade frames of FrameBuilder:
 * start (0x41/0x01), the data in pages of the size the device answers (0x41/0x02), finish with the
 * file CRC (0x41/0x03) and, when asked, activate (0x41/0x04). The frames go to the current frame
 * head; the channel adds the CRC or TCP header.
 */
public class FileTransferTask extends FileDownloadBase {
    private static final int FRAME_TIMEOUT_MS = 10000;

    /**
     * Page size asked for in the start frame, the cap UpgradeController uses outside login mode 2.
     */
    private static final int FRAME_SIZE = 112;

    /**
     * Start reply: head, 0x41, 0x01, length, file type, four bytes, page size.
     */
    private static final int START_REPLY_LEN = 10;

    /**
     * Error reported to a send made while another transfer of this task still runs.
     */
    private static final int ERR_BUSY = -1;

    private ModbusChannel channel;

    private boolean activate;

    private int pageSize;

    /**
     * @param handler thread on which the replies are handled
     * @param client channel to the device
     */
    public void setup(Handler handler, ModbusChannel client) {
        this.handler = handler;
        this.channel = client;
    }

    /**
     * Starts the transfer and returns at once; the listener gets progress and the result.
     *
     * @param fileInfo file type, length and content
     * @param needActivate also activate the file after the finish frame
     * @param listener progress and result
     */
    public void send(final FileInfo fileInfo, final boolean needActivate, final FileDownloadListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!checkStatus(DownloadStatus.IDLE)) {
                    listener.notifyError(ERR_BUSY, 0);
                    return;
                }
                currentFile = fileInfo;
                activate = needActivate;
                setListener(listener);
                start();
            }
        });
    }

    private void start() {
        setStatus(DownloadStatus.START);
        byte[] frame = FrameBuilder.buildLoadFrame(currentFile.readContent().length,
            String.valueOf(currentFile.getFileType()), FRAME_SIZE).copyData();
        sendFrame(frame, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                if (errorID != 0 || reply == null || reply.length < START_REPLY_LEN) {
                    failWith(errorID);
                    return;
                }
                pageSize = reply[START_REPLY_LEN - 1] & 0xFF;
                if (pageSize == 0) {
                    pageSize = FRAME_SIZE;
                }
                setStatus(DownloadStatus.SEND_DATA);
                sendPage(0);
            }
        });
    }

    private void sendPage(final int index) {
        final byte[] content = currentFile.readContent();
        final int total = (content.length + pageSize - 1) / pageSize;
        if (index >= total) {
            finish();
            return;
        }
        byte[] body = Arrays.copyOfRange(content, index * pageSize, Math.min(content.length, (index + 1) * pageSize));
        byte[] frame = FrameBuilder.buildFrameData(body, String.valueOf(currentFile.getFileType()), index).copyData();
        sendFrame(frame, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                if (errorID != 0 || reply == null) {
                    failWith(errorID);
                    return;
                }
                reportProgress(Math.min(content.length, (index + 1) * pageSize), index + 1, total);
                sendPage(index + 1);
            }
        });
    }

    private void finish() {
        setStatus(DownloadStatus.FINISH);
        int crc = currentFile.getCrc();
        byte[] frame = new byte[] {FrameHead.getHead(), 0x41, 0x03, 0x03, (byte) currentFile.getFileType(),
            (byte) (crc >> 8), (byte) crc};
        channel.send(frame, FRAME_TIMEOUT_MS, 3, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                if (errorID != 0 || reply == null) {
                    failWith(errorID);
                } else if (activate) {
                    activateFile();
                } else {
                    succeed();
                }
            }
        });
    }

    private void activateFile() {
        setStatus(DownloadStatus.ACTIVE);
        byte[] frame = FrameBuilder.buildLoadActivateFrame(String.valueOf(currentFile.getFileType())).copyData();
        sendFrame(frame, new ModbusCallback(handler) {
            @Override
            public void onResponse(int errorID, byte[] reply) {
                if (errorID != 0 || reply == null) {
                    failWith(errorID);
                } else {
                    succeed();
                }
            }
        });
    }

    /**
     * Sends a FrameBuilder frame without its trailing CRC, which the channel adds again.
     */
    private void sendFrame(byte[] frame, ModbusCallback callback) {
        channel.send(Arrays.copyOf(frame, frame.length - 2), FRAME_TIMEOUT_MS, 3, callback);
    }

    private void succeed() {
        reportSuccess();
        reset();
    }

    private void failWith(int errorID) {
        reportErrorDetail(errorID, 0);
        reset();
    }
}
