package com.huawei.link.core.device.business.fileupload.model;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;

/**
 * Progress and result of FileUploader.upload, run on the handler given here.
 */
public abstract class FileUploadCallback extends HandlerCallback {
    public FileUploadCallback(Handler handler) {
        super(handler);
    }

    /**
     * @param buf the whole file
     */
    public abstract void onSuccess(byte[] buf);

    /**
     * @param errCode exception code of a reply, or the channel's timeout code 131073
     */
    public abstract void onError(int errCode);

    /**
     * @param fileTotalSize file length the device announced
     * @param sentSize bytes received so far
     * @param progress percent received
     */
    public abstract void onProgress(int fileTotalSize, int sentSize, int progress);
}
