/*
 * Starts file uploads through a request queue and tracks the outcome in one state byte that
 * callers poll with getState. The constructor shares a RequestQueue between UpgradeHandler and a
 * FileUploadThread, registers this object as the listener, and starts a looper thread. uploadFile
 * posts a message to that thread, whose handler gives the path and type to the upload thread and
 * queues an UploadRequest. State becomes 2 through reportRetry or 3 through a local error
 * broadcast, and release stops the receiver and both threads.
 */
package com.huawei.pv.inverterapp.ui.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.protocol.request.task.RequestQueue;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeController;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeHandler;
import com.huawei.pv.inverterapp.protocol.request.task.UpgradeListener;
import com.huawei.pv.inverterapp.protocol.request.task.UploadRequest;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.lang.ref.WeakReference;

/**
 * Tool class for file upload.
 * 
 */
class FileUpUtils implements UpgradeListener
{
    private Activity activity;

    private RequestQueue eventQueue = null;

    private FileUploadThread fileLoader = null;

    private FileUpHandler handler;

    private MyBroadCastReceiver receiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Written from the caller of uploadFile, the listener callback and the broadcast receiver,
     * hence volatile.
     */
    private volatile byte state = 0;// 0:idle 1:uploading 2:upload success 3:upload fail

    /**
     * Constructor
     * 
     * @param activity
     *            activity
     */
    FileUpUtils(Activity activity)
    {
        this.activity = activity;
        UpgradeController.setPaused(false);
        // The queue created here is the one given to both UpgradeHandler and the upload thread,
        // and the one the looper handler later puts requests into.
        eventQueue = new RequestQueue();
        UpgradeHandler.setSender(eventQueue);
        UpgradeHandler.setListener(this);
        fileLoader = new FileUploadThread(activity, eventQueue);
        fileLoader.start();
        HandlerThread tempThread = new HandlerThread("fileLoad");
        tempThread.start();
        // Messages are handled on the fileLoad thread, so uploadFile returns as soon as its
        // message is queued.
        handler = new FileUpHandler(tempThread.getLooper(), this);
    }

    /**
     * release the FileUpUtils
     */
    public void release()
    {
        // The error receiver is unregistered, and the upload thread and the looper thread end.
        unregisterReceiver();
        // The upload thread is stopped both through its running flag and by interrupt; quitting
        // the looper ends the fileLoad thread, and messages still queued there are not handled.
        fileLoader.setRunning(false);
        fileLoader.interrupt();
        handler.getLooper().quit();
    }

    private void registerReceiver()
    {
        // Unregistering first keeps repeated uploadFile calls from leaving more than one receiver
        // registered.
        unregisterReceiver();
        receiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.error.msg");
        broadcastManager = LocalBroadcastManager.getInstance(activity);
        broadcastManager.registerReceiver(receiver, filter);
    }

    private void unregisterReceiver()
    {
        if (broadcastManager != null)
        {
            if (receiver != null)
            {
                broadcastManager.unregisterReceiver(receiver);
                receiver = null;
            }
            broadcastManager = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void reportRetry(int count)
    {
        LogUtils.logInfo("xyz : fileType=" + count);
        // This callback is the only place state becomes 2.
        state = 2;
    }

    /** {@inheritDoc} */
    @Override
    public void reportProgress(int progress)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void reportStage(int stage)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void reportMessage(String message)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void reportActivation(int signature, int size, int error)
    {
    }

    /** {@inheritDoc} */
    @Override
    public void reportDeactivation(int signature, int size, int error)
    {
    }

    /**
     * Upload a file
     * 
     * @param filePath
     *            - filePath
     * @param fileType
     *            - fileType
     */
    void uploadFile(String filePath, String fileType)
    {
        // The receiver is registered before the message is queued, so an error broadcast sent
        // while the upload starts is already caught.
        registerReceiver();
        Bundle data = new Bundle();
        data.putString("filePath", filePath);
        data.putString("fileType", fileType);
        sendMessage(1, data);
    }

    private void sendMessage(int msg, Bundle data)
    {
        if (data != null && handler != null)
        {
            // removeMessages discards a still-pending message of the same kind, so only the latest
            // requested file is handed on.
            state = 1;
            handler.removeMessages(msg);
            Message message = handler.obtainMessage();
            message.what = msg;
            message.setData(data);
            handler.sendMessage(message);
        }
        else
        {
            LogUtils.logInfo("mHandler or bundle is null");
        }
    }

    /**
     * Getting the state of file uploading
     * 
     * @return state
     */
    public byte getState()
    {
        return state;
    }

    private static class FileUpHandler extends Handler
    {
        /**
         * The weak reference keeps this handler from holding the FileUpUtils alive; once it is
         * collected, messages are ignored.
         */
        private WeakReference<FileUpUtils> utilsRef;

        FileUpHandler(Looper looper, FileUpUtils utils)
        {
            super(looper);
            utilsRef = new WeakReference<FileUpUtils>(utils);
        }

        @Override
        public void dispatchMessage(Message msg)
        {
            super.dispatchMessage(msg);
            FileUpUtils tempUpUtils = utilsRef.get();
            if (tempUpUtils != null)
            {
                if (msg.what == 1)
                {
                    UploadRequest request = new UploadRequest(11);
                    Bundle data = msg.getData();
                    if (data == null)
                    {
                        LogUtils.logInfo("bundle is null");
                        return;
                    }
                    // The file is set on the upload thread before the request is queued, so the
                    // request finds the path and type already in place.
                    tempUpUtils.fileLoader.setFile(data.getString("filePath"), data.getString("fileType"));
                    tempUpUtils.eventQueue.putRequest2(request);
                }
                else
                {
                    LogUtils.logInfo(msg.toString());
                }
            }
        }
    }

    /**
     * 
     * Receives error broadcasts during the upload
     * 
     */
    public class MyBroadCastReceiver extends BroadcastReceiver
    {

        /** Callback function when message sent to Broadcast Receiver */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This message keeps what at 0, so when sent below it reaches the handler's else
            // branch and is only logged.
            Message msg = new Message();
            if (TextUtils.isEmpty(action))
            {
                return;
            }
            if (null != action && action.equals("com.huawei.error.msg"))
            {
                String msgInfo = intent.getStringExtra("error");
                String msgCode = intent.getStringExtra("error_code");
                // 3 marks the upload as failed for getState callers.
                state = 3;
                LogUtils.logInfo("MyBroadCastReceiver onReceive msgInfo:" + msgInfo + " ; msgCode:" + msgCode);
            }

            if (handler != null)
            {
                handler.sendMessage(msg);
            }
        }
    }
}
