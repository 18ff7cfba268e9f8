/*
 * Runnable base that remembers the ScheduledFuture of its own scheduling, so the task can cancel
 * it later; the caller sets the future after scheduling, and cancelling always clears it.
 */
package com.huawei.pv.inverterapp.util;

import java.util.concurrent.ScheduledFuture;

/**
 * This class is abstract class of ScheduledTask with cancel method.<br>
 * 
 */
public abstract class ScheduledTask implements Runnable {
    private ScheduledFuture<?> future;
    
    public void setFuture(ScheduledFuture<?> future) {
        this.future = future;
    }
    
    public void cancelFuture(boolean isInterruptIfRunning) {
        if (future != null) {
            future.cancel(isInterruptIfRunning);
        }
        
        future = null;
    }
}
