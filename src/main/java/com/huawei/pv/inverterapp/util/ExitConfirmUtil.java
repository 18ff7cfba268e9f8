/*
 * Shows a single logout confirmation dialog. On Yes it marks the Bluetooth session as logged out,
 * sets the login screen's exit flag and returns all activities to the login screen. The dialog is
 * kept in a static field, so a new request or dismissConfirm can close the one already showing.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;

public class ExitConfirmUtil
{
    private static ConfirmDialog confirmDialog;
    
    /**
     * <取消confirmDialog>
     */
    public static void dismissConfirm()
    {
        if (confirmDialog != null && confirmDialog.isShowing())
        {
            confirmDialog.dismiss();
        }
    }
    
    /**
     * <注销登陆确认方法>
     */
    public static void showExitConfirm(final Context context, final String message, final boolean smart)
    {
        // The relogin flag is set as soon as the dialog is requested, before any answer is given.
        MyApplication.setRelogin(true);
        if (null != confirmDialog && confirmDialog.isShowing())
        {
            LogUtils.logInfo("########before confirmDialog#########!");
            confirmDialog.dismiss();
            LogUtils.logInfo("########after confirmDialog#########!");
        }
        confirmDialog = new ConfirmDialog(context, message, context.getString(R.string.upgrade_yes),
            context.getString(R.string.cancle), false)
        {
            @Override
            public void onYesClick()
            {
                super.onYesClick();
                LogUtils.reportSuccess(InverterConfig.getCurrentActivity() + "exit app user");
                BlutoothService.setLoggedIn(false);
                dismiss();
                // Exit flag 103 is used only for a smart request while device id "1" is selected;
                // every other confirmation uses 100.
                if (smart && "1".equals(DeviceUtil.getSelectedDeviceId()))
                {
                    LoginActivity.setExitFlag(103);
                }
                else
                {
                    LoginActivity.setExitFlag(100);
                }
                InverterConfig.getCurrentActivity().overridePendingTransition(R.anim.in_from_left,
                    R.anim.out_to_rigth);
                MyApplication.exitActivitiesToLogin();
                
            }
        };
        // The back key and outside taps cannot close it, so it closes only through its buttons or
        // a dismiss call.
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.show();
    }
    
    public static void setConfirmDialog(ConfirmDialog confirmDialog)
    {
        ExitConfirmUtil.confirmDialog = confirmDialog;
    }
    
}
