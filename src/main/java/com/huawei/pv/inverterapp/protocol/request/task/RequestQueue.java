package com.huawei.pv.inverterapp.protocol.request.task;

import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.LinkedList;

/**
 * RequestQueue.
 * 
*/
public class RequestQueue
{
    /**
     * FIFO of pending requests; every access to it in takeRequest and putRequest2 holds this
     * object's monitor.
     */
    private final LinkedList<UploadRequest> queue;
    
    /**
     *  RequestQueue
     */
    public RequestQueue()
    {
        this.queue = new LinkedList<UploadRequest>();
    }
    
    /**
     * @return Request
     */
    public synchronized UploadRequest takeRequest()
    {
        // Re-checks after each wake-up; an interrupt is logged and gives null, so a thread being
        // stopped gets back to its loop's check.
        while (queue.size() <= 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("method[getRequest()]RequestQueueLink fail:"
                        + e.getMessage());
                return null;
            }
        }
        return queue.removeFirst();
    }
    
    /**
     * @param request request
     */
    public synchronized void putRequest2(UploadRequest request)
    {
        if (queue != null)
        {
            queue.addLast(request);
            // Wakes every waiter; each one re-checks the size before removing.
            notifyAll();
        }
        else
        {
            LogUtils.logInfo("method[putRequest()] linkList is null");
        }
    }
    
    public synchronized void clear()
    {
        if (queue != null)
        {
            queue.clear();
        }
    }
}
