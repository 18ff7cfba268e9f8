/*
 * Runs three guard checks that a caller can use before continuing work tied to an Activity: the
 * activity is null, it is not the instance InverterConfig reports as current, or BlutoothService
 * is exiting. Each check that hits logs, calls MyApplication.setCanSend(true) and returns true.
 * Otherwise it returns false and has no side effect.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;

/**
 * 
 * ActivityExit 判断
 * 
 */
public class ActivityExitChecker
{
    /**
     * Activity是否销毁
     */
    public boolean isActivityDestroyed(Activity fadeActivity)
    {
        if (fadeActivity == null)
        {
            LogUtils.logInfo("activity is destory");
            MyApplication.setCanSend(true);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * 是否不是当前Activity
     */
    public boolean isNotCurrentActivity(Activity fadeActivity)
    {
        // A null current activity counts as a mismatch on its own, so this also returns true when
        // fadeActivity is null.
        if (InverterConfig.getCurrentActivity() == null
                || InverterConfig.getCurrentActivity() != fadeActivity)
        {
            LogUtils.logInfo("not in self activity"
                    + InverterConfig.getCurrentActivity() + ","
                    + fadeActivity);
            
            MyApplication.setCanSend(true);
            
            return true;
        }
        
        return false;
    }
    
    /**
     * 是否BlueToothService正在退出
     */
    public boolean checkServiceExited()
    {
        if (BlutoothService.isExiting())
        {
            LogUtils.logInfo("ReadInverterService 1 isExit");
            MyApplication.setCanSend(true);
            // Only this check also sends the exit broadcast, after re-enabling sending.
            MyApplication.sendExitBroadcast();
            
            return true;
        }
        
        return false;
    }
}
