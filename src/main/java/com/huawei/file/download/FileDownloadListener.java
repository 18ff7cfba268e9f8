/*
 * Receives download results: notifySuccess, notifyError and notifyProgress each wrap the matching
 * abstract callback in a Runnable and hand it to the inherited post. Subclasses implement only
 * onSuccess, onError and onProgress, and the constructor's handler goes to HandlerCallback.
 */
package com.huawei.file.download;

import android.os.Handler;

import com.huawei.app.sdk.base.callback.HandlerCallback;
import com.huawei.app.sdk.base.log.Logger;

// 监听文件下载状态
public abstract class FileDownloadListener extends HandlerCallback
{
    public FileDownloadListener(Handler handler)
    {
        super(handler);
    }

    public void notifySuccess()
    {
        Logger.debug("", "FileDownload procOnSuccess");

        post(new Runnable()
        {
            @Override
            public void run()
            {
                onSuccess();
            }
        });
    }

    public void notifyError(final int errCode, final int detailCode)
    {
        // Both codes are logged in hex before being captured by the Runnable; for errCode 16 and
        // detailCode 0 the log reads 0x10-0x0.
        Logger.info("", String.format("FileDownload procOnError:0x%x-0x%x", errCode, detailCode));

        post(new Runnable()
        {
            @Override
            public void run()
            {
                onError(errCode, detailCode);
            }
        });
    }

    public void notifyProgress(final int downloaded, final int success, final int total)
    {
        post(new Runnable()
        {
            @Override
            public void run()
            {
                onProgress(downloaded, success, total);
            }
        });
    }

    public abstract void onSuccess();

    public abstract void onError(int errCode, int detailCode);

    public abstract void onProgress(int downloaded, int success, int total);
}
