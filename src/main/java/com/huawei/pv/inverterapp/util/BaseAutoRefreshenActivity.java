package com.huawei.pv.inverterapp.util;

import android.os.Handler;
import android.os.Message;

import com.huawei.pv.inverterapp.R;

/**
 * Polling activity: each tick runs fetchData on a new thread, and the subclass must call
 * scheduleRefresh or scheduleLongRefresh afterwards to reset canSend and queue the next tick.
 */
public class BaseAutoRefreshenActivity extends BaseActivity
{
    /**
     * Ten seconds, used by scheduleLongRefresh.
     */
    private static final long TIme_10s = 10000;

    // message what too identified
    private int what = 1;

    // on or off flag
    private boolean autoRunning = false;

    // refresh time
    private int mRefreshTime = 5 * 1000;

    // can send flag
    private boolean canSend = true;

    // is resumed flag
    private boolean isResumed = false;

    /**
     * Interval in milliseconds used by scheduleRefresh and on resume.
     */
    public void setRefreshInterval(int time)
    {
        this.mRefreshTime = time;
    }

    /**
     * fetchData
     * <p>Description: collects Data</p>
     */
    protected void fetchData()
    {
        waitForReadEnd();
    }

    /**
     * loadDataWithDialog
     * <p>Description: shows the loading dialog and starts refreshing</p>
     * @param cancel whether the dialog can be cancelled
     */
    protected void loadDataWithDialog(boolean cancel)
    {
        // autoRunning is set before the tick is sent because the handler checks it.
        autoRunning = true;
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), cancel);
        if (null != refreshHandler)
        {
            // Removing first keeps at most one tick queued.
            refreshHandler.removeMessages(what);
            refreshHandler.sendEmptyMessage(what);
        }
    }

    /**
     * loadDataOptional
     * <p>Description: loads Data</p>
     * @param showProgress whether to show the loading dialog
     * @param cancel whether the dialog can be cancelled
     */
    protected void loadDataOptional(boolean showProgress, boolean cancel)
    {
        autoRunning = true;
        if (showProgress)
        {
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), cancel);
        }
        if (null != refreshHandler)
        {
            refreshHandler.removeMessages(what);
            refreshHandler.sendEmptyMessage(what);
        }
    }

    /**
     * onShow
     * <p>Description: checks whether this activity is the current activity</p>
     * @return true if this activity is the current one
     */
    private boolean onShow2()
    {
        // Compares by identity with the activity set in onCreate, onStart and onResume.
        return InverterConfig.getCurrentActivity() == null ? false
                : (InverterConfig.getCurrentActivity() == BaseAutoRefreshenActivity.this);
    }

    /**
     * loadData
     * <p>Description: shows the loading dialog and starts refreshing when not busy</p>
     */
    protected void loadData()
    {
        // Unlike the other loaders this does not set autoRunning, so the tick fetches only if autoRunning is already
        // true; when busy no tick is queued but the dialog is still shown.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data),true);
        if (!InverterConfig.isLoadingFlag())
        {
            refreshHandler.removeMessages(what);
            refreshHandler.sendEmptyMessage(what);
        }
    }

    protected void scheduleRefresh()
    {
        MyApplication.setCanSend(true);
        // canSend is reset only when this activity is current, so a hidden activity stays blocked
        // until onResume.
        if (onShow2())
        {
            ProgressUtil.hideProgress();
            this.canSend = true;
        }
        if (null != refreshHandler)
        {
            refreshHandler.removeMessages(what);
            refreshHandler.sendEmptyMessageDelayed(what, mRefreshTime);
        }
    }

    protected void scheduleLongRefresh()
    {
        MyApplication.setCanSend(true);
        if (onShow2())
        {
            ProgressUtil.hideProgress();
            this.canSend = true;
        }
        if (null != refreshHandler)
        {
            refreshHandler.removeMessages(what);
            refreshHandler.sendEmptyMessageDelayed(what, TIme_10s);
        }
    }

    protected void setAutoRunning(boolean value)
    {
        this.autoRunning = value;
    }

    /**
     * close
     * <p>Description: stops auto refresh</p>
     */
    protected void stopAutoRefresh()
    {
        this.canSend = true;
        this.autoRunning = false;
        if (null != refreshHandler)
        {
            refreshHandler.removeMessages(what);
        }
    }
    @Override
    protected void onResume()
    {
        super.onResume();
        setAutoRunning(true);
        MyApplication.setCanSend(true);
        InverterConfig.setLoading(true, 156);
        canSend = true;
        // The first resume queues nothing, so the first fetch must come from a loadData call;
        // later resumes queue one after mRefreshTime.
        if (this.isResumed)
        {
            if (null != refreshHandler)
            {
                refreshHandler.removeMessages(what);
                refreshHandler.sendEmptyMessageDelayed(what, mRefreshTime);
            }
        }
        this.isResumed = true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        LogUtils.logInfo("baseAuto onPause:" + this);
        setAutoRunning(false);
        // Ticks already queued keep retrying every five seconds while paused, without fetching.
        canSend = false;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MyApplication.setCanSend(true);
        if (null != refreshHandler)
        {
            refreshHandler.removeMessages(what);
            // Pending ticks are removed before the handler is dropped.
            refreshHandler = null;
        }
    }


    /**
     * onFilter
     * <p>Description: fetches data on a background thread</p>
     */
    private void onFilter()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                // Set loading status to be true
                InverterConfig.setLoading(true, 157);
                // The base fetchData only waits for reads to end; subclasses fetch here.
                fetchData();
            }
        }.start();
    }

    // threading for refreshing
    private Handler refreshHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                if (msg.what == what)
                {
                    LogUtils.logInfo(getClass() + ",isRunAuto:" + autoRunning + ",activityIsVisiable:"
                            + onShow2() + ",getData:" + canSend + ",isCanSendFlag:"
                            + MyApplication.canSend());
                    // All four conditions must hold; canSend stays false until the next schedule
                    // call.
                    if (autoRunning && onShow2() && canSend && MyApplication.canSend())
                    {
                        canSend = false;
                        onFilter();
                    }
                    else
                    {
                        refreshHandler.removeMessages(what);
                        // The retry interval is a fixed five seconds, independent of mRefreshTime.
                        refreshHandler.sendEmptyMessageDelayed(what, 5000);
                    }
                }
            }
            catch (Exception e)
            {
                // After an exception no tick is queued again, so polling stops until something
                // sends one.
                LogUtils.logInfo("handler Exception baseauto:" + e.getMessage());
            }
        }
    };

}
