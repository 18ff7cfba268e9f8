/*
 * Base for file download classes: it holds the file being sent, a handler, a listener and a status
 * value, and turns download results into listener calls. Subclasses set the listener, move the
 * status through the DownloadStatus steps with setStatus, and end with reportSuccess, reportError
 * or reportErrorDetail, each of which puts the status back to IDLE before notifying. reset clears
 * the file and the listener, so setListener must be called again before any later report.
 */
package com.huawei.file.download;

import android.os.Handler;

import com.huawei.app.sdk.base.log.Logger;

public abstract class FileDownloadBase
{
    protected Handler handler = null;

    protected FileInfo currentFile = null;

    protected void reset()
    {
        currentFile = null;
        listener = null;
        setStatus(DownloadStatus.IDLE);
    }

    protected void reportSuccess()
    {
        setStatus(DownloadStatus.IDLE);
        listener.notifySuccess();
    }

    /**
     * 通知失败
     * 
     * @param errCode 失败返回码
     */
    protected void reportError(int errCode)
    {
        setStatus(DownloadStatus.IDLE);
        // The single-code form sends 0 as the detail code.
        listener.notifyError(errCode, 0);
    }

    protected void reportErrorDetail(int errCode, int detailCode)
    {
        setStatus(DownloadStatus.IDLE);
        listener.notifyError(errCode, detailCode);
    }

    protected void reportProgress(int downloaded, int success, int total)
    {
        Logger.debug("", "FileDownload procProgress:" + downloaded);

        // Compares references: when the listener was built on this object's handler, onProgress is
        // called directly on the current thread; otherwise notifyProgress hands it to the
        // listener's post.
        if (handler != listener.getHandler())
        {
            listener.notifyProgress(downloaded, success, total);
        }
        else
        {
            listener.onProgress(downloaded, success, total);
        }
    }

    private FileDownloadListener listener = null;

    protected void setListener(FileDownloadListener listener)
    {
        this.listener = listener;
    }

    public enum DownloadStatus
    {
        IDLE, START, SEND_DATA, CHECK_FRAME, RESEND_DATA, FINISH, ACTIVE
    }

    private DownloadStatus status = DownloadStatus.IDLE;

    protected void setStatus(DownloadStatus status)
    {
        // Only a real change is logged and stored, so repeated calls with the same status are
        // silent.
        if (status != this.status)
        {
            Logger.info("", "download status change: " + this.status + " to " + status);

            this.status = status;
        }
    }

    protected boolean checkStatus(DownloadStatus status)
    {
        if (status != this.status)
        {
            Logger.info("", "check download status: " + this.status + " != " + status);
            return false;
        }
        else
        {
            return true;
        }
    }
}
