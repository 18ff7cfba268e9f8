/*
 * Runs a worker thread that takes upload requests from a RequestQueue one at a time and, for each
 * one, starts UpgradeController's repeating command timer with that request's command id. The
 * setters copy the file path, file info and file details into this object and into
 * UpgradeController's static state, so they must be called before a request is queued if the
 * transfer is to use them. Before starting the timer, the loop waits until MyApplication allows
 * sending and then claims that flag. It also switches the app's channel marker to "loadfile" and
 * clears UpgradeHandler's buffer. The uploading flag is static, and transfer completion is read
 * from UpgradeController.
 */
package com.huawei.pv.inverterapp.protocol.request.task;

import android.app.Activity;

import com.huawei.pv.inverterapp.bean.UpgradeZipBean;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

public class FileUploadThread extends Thread
{
    
    private Activity activity;
    
    private RequestQueue requestQueue;
    
    private UploadRequest currentRequest = null;
    
    private int commandId = -1;
    
    private boolean running = true;
    
    /**
     * Static, so one value is shared by every instance and can be read through isUploading without
     * a reference to the thread.
     */
    private static boolean uploading;
    
    private String filePath = "";
    
    private String fileName;
    
    /**
     * 文件键
     */
    private String fileKey;
    
    private int blockSize;
    
    private long totalLength;
    
    private String checksum;
    
    private int flags;
    
    private UpgradeZipBean fileInfo;
    
    private int fileType = 0;
    
    /**
     * 是否正在升级.
     * 
     * @return 是否正在升级.
     */
    public static boolean isUploading()
    {
        return uploading;
    }
    
    /**
     * @param uploading
     *            uploading
     */
    public static void setUploading(boolean uploading)
    {
        FileUploadThread.uploading = uploading;
    }
    
    /**
     * 是否已经传输完成.
     * 
     * @return 是否已经传输完成.
     */
    public static boolean isTransferDone()
    {
        // Delegates to UpgradeController's lastBlock flag, which becomes true once the page or
        // frame holding the file's final byte has been framed.
        return UpgradeController.isLastBlock();
    }
    
    /**
     * @param requestQueue
     *            requestQueue
     * @param activity
     *            activity
     */
    public FileUploadThread(Activity activity, RequestQueue requestQueue)
    {
        this.requestQueue = requestQueue;
        this.activity = activity;
        this.running = true;
    }
    
    /**
     * @param fileInfo
     *            fileInfo
     * @param fileType
     *            fileType
     */
    public void setFileInfo(UpgradeZipBean fileInfo, int fileType)
    {
        this.fileInfo = fileInfo;
        this.fileType = fileType;
        // UpgradeController keeps its own static copy, which it reads when building the command 8
        // and 9 frames.
        UpgradeController.setFileInfo(fileInfo, fileType);
    }
    
    /**
     * @param filePath
     *            filePath
     * @param fileName
     *            fileName
     */
    public void setFile(String filePath, String fileName)
    {
        this.filePath = filePath;
        this.fileName = fileName;
        // UpgradeController also re-reads the file's length from disk at this path.
        UpgradeController.setFilePath(filePath, fileName);
    }
    
    /**
     * @param filePath
     *            filePath
     * @param fileName
     *            fileName
     * @param fileKey
     *            fileKey
     * @param blockSize
     *            blockSize
     * @param totalLength
     *            totalLength
     * @param checksum
     *            checksum
     * @param flags
     *            flags
     */
    public void setFileDetails(String filePath, String fileName, String fileKey, int blockSize, long totalLength, String checksum, int flags)
    {
        this.filePath = filePath; 
        this.fileName = fileName;
        this.fileKey = fileKey;
        this.blockSize = blockSize;
        this.totalLength = totalLength;
        this.checksum = checksum;
        this.flags = flags;
        // Forwarded by position: UpgradeController stores these as fileSign, fileSize, timeStamp,
        // checkSum and checkType. Its file length comes from the file at filePath, not from
        // totalLength.
        UpgradeController.setFileDetails(filePath,fileName,fileKey,blockSize,totalLength,checksum,flags);
    }
    
    /**
     * @param stop
     *            stop
     */
    public void stopTimer(boolean stop)
    {
        // Cancels the controller singleton's timer, so no further timer-driven sends or resends
        // happen until a new timer is started.
        UpgradeController.getInstance().stopTimer();
    }
    
    /**
     * @param running
     *            running
     */
    public void setRunning(boolean running)
    {
        this.running = running;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
        try
        {
            // running is checked only between requests, so setRunning(false) takes effect after
            // the current request is handled, not while takeRequest is blocked.
            while (running)
            {
                // Blocks until a request has been queued.
                this.currentRequest = requestQueue.takeRequest();
                commandId = currentRequest.getCommandId();
                boolean canSend = false;
                // Spins without sleeping until MyApplication reports that sending is allowed.
                // Setting the flag to false straight away makes the next request spin until
                // something sets it back.
                while (!canSend)
                {
                    if (MyApplication.canSend())
                    {
                        MyApplication.setCanSend(false);
                        MyApplication.getInstance().setIpAddress("loadfile");
                        UpgradeHandler.clearBuffer();
                        // startTimer cancels any timer already running on the singleton, so each
                        // request taken here replaces the previous command's timer.
                        UpgradeController.getInstance().startTimer(activity,
                                commandId);
                        canSend = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any exception leaves the loop and so ends the thread; it is only logged.
            LogUtils.logInfo("send file upload command fail:" + e.getMessage());
        }
    }
    
    /**
     * Stops the resend timer. Thread has no destroy of its own here to call first.
     */
    public void destroy()
    {
        stopTimer(true);
    }
}
