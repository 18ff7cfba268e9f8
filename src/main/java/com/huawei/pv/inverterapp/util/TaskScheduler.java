/*
 * Runs ScheduledTask jobs once after a delay, or repeatedly at a fixed rate, on one shared pool of
 * 50 threads, and gives each task the ScheduledFuture of its run.
 */
package com.huawei.pv.inverterapp.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 在指定时间执行任务
 *
 */
public class TaskScheduler
{
    /**
     * 执行任务的线程池
     */
    private static ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(50);
    
    /**
     * 延迟执行一次任务
     * 
     * @param task 需要处理的任务
     * @param delayMs 延迟时间
     */
    public static void scheduleOnce(ScheduledTask task, long delayMs)
    {
        // The delay is in milliseconds; zero or a negative value runs the task as soon as a thread
        // is free.
        task.setFuture(scheduler.schedule(task, delayMs, TimeUnit.MILLISECONDS));
    }
    
    /**
     * 按固定间隔重复执行任务
     * 
     * @param task 处理的任务
     * @param intervalMs 间隔时间
     */
    public static void scheduleRepeating(ScheduledTask task, long intervalMs)
    {
        // The first run starts at once. A run longer than intervalMs delays the next one rather
        // than overlapping it, and a run that throws stops all later runs.
        task.setFuture(scheduler.scheduleAtFixedRate(task, 0, intervalMs, TimeUnit.MILLISECONDS));
    }
}
