/*
 * Manages one app-wide progress dialog and a separate wait dialog, both LoadingDialog4 instances.
 * The progress dialog is described by three static fields: showing, progressDialog and
 * progressActivity, the activity it was created for. The progress show methods create a dialog
 * only while showing is false. showProgress and showProgressWithFlags also rebuild it when the
 * current activity has changed. dismissProgress, reached through hideProgress or hideProgressFor,
 * resets showing and progressDialog together, so a later show starts fresh. The wait dialog is
 * replaced on each showWaitDialog call and does not use the showing flag.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;

import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.bluetooth.ConnectThread;
import com.huawei.pv.inverterapp.ui.AdviceToSubmitActivity;
import com.huawei.pv.inverterapp.ui.ESNActivity;
import com.huawei.pv.inverterapp.ui.ESNListActivity;
import com.huawei.pv.inverterapp.ui.ESNModActivity;
import com.huawei.pv.inverterapp.ui.ESNResultActivity;
import com.huawei.pv.inverterapp.ui.ImageShowActivity;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;

public class ProgressUtil
{
    
    /**
     * Set true just before a progress dialog is shown and false only in dismissProgress; this flag
     * decides whether a show call builds a new dialog.
     */
    private static boolean showing = false;
    
    private static LoadingDialog4 waitDialog;
    
    private static LoadingDialog4 progressDialog;
    
    /**
     * Activity the current progress dialog was created for; compared with the current activity to
     * detect a screen change.
     */
    private static Activity progressActivity;
    
    public static boolean isShowing()
    {
        return showing;
    }
    
    /**
     * Changes the flag without creating or closing any dialog. With it set false, the next show
     * call builds a new dialog and overwrites progressDialog while the old one stays up.
     */
    public static void setShowing(boolean showingflag)
    {
        ProgressUtil.showing = showingflag;
    }
    
    /**
     * <弹出进度条方法>
     */
    public static void showProgress(final String message, final boolean cancelable)
    {
        MyApplication.getInstance();
        boolean exiting;
        boolean loginFlag;
        // Offline mode counts as logged in and not exiting, so progress can be shown without a
        // Bluetooth session.
        if (MyApplication.isOfflineMode())
        {
            exiting = false;
            loginFlag = true;
        }
        else
        {
            exiting = BlutoothService.isExiting();
            loginFlag = BlutoothService.isLoggedIn();
        }
        // On these screens progress is allowed whatever the exiting and login state.
        if (InverterConfig.getCurrentActivity() instanceof LoginActivity
            || InverterConfig.getCurrentActivity() instanceof ESNActivity
            || InverterConfig.getCurrentActivity() instanceof ESNListActivity
            || InverterConfig.getCurrentActivity() instanceof ESNModActivity
            || InverterConfig.getCurrentActivity() instanceof ESNResultActivity
            || InverterConfig.getCurrentActivity() instanceof ImageShowActivity
            || InverterConfig.getCurrentActivity() instanceof AdviceToSubmitActivity
            || InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture)
        {
            exiting = false;
            loginFlag = true;
        }
        // Nothing is shown while exiting, while logged out or without a current activity; the log
        // line below still runs.
        if (!exiting && loginFlag && hasActivity())
        {
            InverterConfig.setLoading(true, 158);
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // A second call on the same activity leaves the existing dialog and its
                    // message unchanged.
                    if (!showing)
                    {
                        progressActivity = InverterConfig.getCurrentActivity();
                        try
                        {
                            showing = true;
                            progressDialog = new LoadingDialog4(InverterConfig.getCurrentActivity(), cancelable);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            progressDialog.setMessage(message);
                        }
                        catch (Exception e)
                        {
                            LogUtils.logInfo("ProgressUtil.show fail: " + e.getMessage());
                        }
                    }
                    else if (InverterConfig.getCurrentActivity() != progressActivity)
                    {
                        // The dialog belongs to an earlier activity, so it is dismissed and
                        // rebuilt on the current one. runOnUiThread runs at once when already on
                        // the UI thread, so dismissProgress clears showing before showProgress
                        // checks it again.
                        hideProgress();
                        showProgress(message, cancelable);
                    }
                }
            });
        }
        LogUtils.logInfo("ProgressUtil show " + InverterConfig.getCurrentActivity());
    }
    
    public static void showWaitDialog(final String message, final boolean cancelable)
    {
        // Runs without the exiting, login or activity checks of showProgress; any earlier wait
        // dialog is dismissed before the new one replaces it.
        InverterConfig.setLoading(true, 158);
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (waitDialog != null)
                    {
                        waitDialog.dismiss();
                    }
                    waitDialog = new LoadingDialog4(InverterConfig.getCurrentActivity(), cancelable);
                    waitDialog.setCanceledOnTouchOutside(false);
                    waitDialog.setCancelable(false);
                    waitDialog.show();
                    waitDialog.setMessage(message);
                }
                catch (Exception e)
                {
                    LogUtils.logInfo("ProgressUtil.show fail: " + e.getMessage());
                }
            }
        });
        LogUtils.logInfo("ProgressUtil show " + InverterConfig.getCurrentActivity());
    }
    
    public static void showProgressWithFlags(final String message, final boolean cancelable,
        final boolean cancelOnTouch)
    {
        // Same checks as showProgress, except that offline mode is not consulted here.
        boolean exiting = BlutoothService.isExiting();
        boolean loginFlag = BlutoothService.isLoggedIn();
        if (InverterConfig.getCurrentActivity() instanceof LoginActivity
            || InverterConfig.getCurrentActivity() instanceof ESNActivity
            || InverterConfig.getCurrentActivity() instanceof ESNListActivity
            || InverterConfig.getCurrentActivity() instanceof ESNModActivity
            || InverterConfig.getCurrentActivity() instanceof ESNResultActivity
            || InverterConfig.getCurrentActivity() instanceof ImageShowActivity
            || InverterConfig.getCurrentActivity() instanceof AdviceToSubmitActivity
            || InverterConfig.getCurrentActivity() instanceof MipcaActivityCapture)
        {
            exiting = false;
            loginFlag = true;
        }
        if (!exiting && loginFlag && hasActivity())
        {
            InverterConfig.setLoading(true, 158);
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (!showing)
                    {
                        progressActivity = InverterConfig.getCurrentActivity();
                        try
                        {
                            showing = true;
                            // cancelOnTouch reaches only this constructor; a rebuild after an
                            // activity change goes through showProgress, whose dialog is created
                            // without it.
                            progressDialog = new LoadingDialog4(InverterConfig.getCurrentActivity(), cancelable,
                                cancelOnTouch);
                            progressDialog.setCanceledOnTouchOutside(false);
                            progressDialog.setCancelable(false);
                            progressDialog.show();
                            progressDialog.setMessage(message);
                        }
                        catch (Exception e)
                        {
                            LogUtils.logInfo("ProgressUtil.show fail: " + e.getMessage());
                        }
                    }
                    else if (InverterConfig.getCurrentActivity() != progressActivity)
                    {
                        hideProgress();
                        showProgress(message, cancelable);
                    }
                }
            });
        }
        LogUtils.logInfo("ProgressUtil show " + InverterConfig.getCurrentActivity());
    }
    
    public static void showProgressForActivity(Activity activity, final String message, final boolean cancelable)
    {
        // Runs on the calling thread rather than posting, so the caller must already be on the UI
        // thread. The activity comes from the caller, and no exiting or login checks apply.
        InverterConfig.setLoading(true, 159);
        if (!showing)
        {
            try
            {
                showing = true;
                progressActivity = activity;
                progressDialog = new LoadingDialog4(activity, cancelable);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setCancelable(false);
                progressDialog.show();
                progressDialog.setMessage(message);
            }
            catch (Exception e)
            {
                LogUtils.logInfo("ProgressUtil.show fail: " + e.getMessage());
            }
        }
    }
    
    public static void updateProgressMessage(final String message)
    {
        // No-op when no progress dialog exists or no activity is current.
        if (progressDialog != null && hasActivity())
        {
            InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Checked again because the dialog may be dismissed and set to null between
                    // posting and running.
                    if (progressDialog != null)
                    {
                        progressDialog.setMessage(message);
                    }
                }
            });
        }
    }
    
    public static void hideProgress()
    {
        // Does nothing without a current activity, since the dismissal is posted through it.
        if (hasActivity())
        {
            dismissProgress();
        }
    }
    
    /**
     * <注销当前等待对话框>
     */
    public static void dismissWaitDialog()
    {
        if (!hasActivity())
        {
            return;
        }
        // waitDialog stays assigned after dismissal; showWaitDialog dismisses it again before
        // replacing it.
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (waitDialog != null)
                {
                    waitDialog.dismiss();
                }
            }
        });
    }
    
    public static void hideProgressFor(Activity activity)
    {
        // Lets an activity hide progress only while it is the current one, so a screen in the
        // background cannot close a dialog shown for another.
        if (hasActivity() && InverterConfig.getCurrentActivity() == activity)
        {
            dismissProgress();
        }
    }
    
    private static void dismissProgress()
    {
        InverterConfig.getCurrentActivity().runOnUiThread(new Runnable()
        {
            
            @Override
            public void run()
            {
                // Acts only when a dialog exists and showing is true. It then calls
                // ConnectThread.cancelConnect(false), closes the dialog, calls
                // MyApplication.setCanSend(true) and drops the reference.
                if (hasShowingDialog())
                {
                    showing = false;
                    ConnectThread.cancelConnect(false);
                    progressDialog.dismiss();
                    MyApplication.setCanSend(true);
                    progressDialog = null;
                }
            }
            
            private boolean hasShowingDialog()
            {
                return (progressDialog != null) && showing;
            }
        });
    }
    
    private static boolean hasActivity()
    {
        return InverterConfig.getCurrentActivity() != null;
    }
    
    public static String getProgressMessage()
    {
        // Returns the empty string when no dialog exists or showing is false.
        return hasProgressDialog() ? progressDialog.getMessage() : "";
    }
    
    private static boolean hasProgressDialog()
    {
        return progressDialog != null && showing;
    }
}
