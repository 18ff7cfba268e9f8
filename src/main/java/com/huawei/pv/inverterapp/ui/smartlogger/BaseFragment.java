/*
 * Base fragment that tracks whether the user can see it, loads data each time it becomes visible,
 * refreshes the language on resume, and offers a one-second wait for a read to finish for device
 * codes 1 to 3.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.support.v4.app.Fragment;

import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

/**
 * Description:基础Fragment <br/>
 */
public abstract class BaseFragment extends Fragment {
    // 当前Fragment是否处于可见状态标志
    protected boolean userVisible;

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The hint can arrive before the view exists, so subclasses' loadData has to cope with
        // that.
        if (getUserVisibleHint()) {
            userVisible = true;
            onShow();
        } else {
            userVisible = false;
            onHide();
        }
    }

    /**
     * 加载
     */
    protected void onShow() {
        loadData();
    }

    /**
     * 释放
     */
    protected void onHide() {

    }

    /**
     * 加载数据
     */
    protected abstract void loadData();

    @Override
    public void onResume() {
        // Checked before super.onResume so the language is updated before the resume work of the
        // framework and subclasses.
        MyApplication.checkLanguageChange();
        super.onResume();
    }

    /**
     * 等待读线程退出
     */
    protected void waitForReadEnd() {
        // Waits only for device codes 1 to 3; any other code returns at once.
        if (MyApplication.getDeviceCode() < 1 || MyApplication.getDeviceCode() > 3) {
            return;
        }

        LogUtils.logInfo("sleep wait read end:");
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sleep wait read run end:" + e.getMessage());
        }
    }
}
