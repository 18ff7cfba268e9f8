/*
 * Asks for the current user's password and checks it against the device before going on. On Yes
 * the text goes into the static password field, the keyboard is hidden and a progress dialog is
 * shown. A worker thread with its own Looper then calls AttrRangeService.readRegisters with the
 * stored user name, and the two ints it returns give the login status and, when locked, a lockout
 * code. On success showPasswordDialog opens SettingActivity, while showSmartLoggerPasswordDialog
 * writes to a given register and, without the connect flag, changes the frame head around the
 * login.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;

public class PasswordDialogUtil
{
    /**
     * Entered password, shared between the Yes click and the worker that reads it. It is set back
     * to null after a successful login and again when the worker finishes.
     */
    private static String password;
    
    private static boolean loginOrNot;
    
    public static void setPassword(String password)
    {
        PasswordDialogUtil.password = password;
    }

    /**
     * One landscape screen adapter shared by both dialogs; it is applied to the input layout
     * before each dialog is shown.
     */
    private static ScreenAdapter configManager = ScreenAdapter.getLandscape();
    
    /**
     * <弹出密码框>
     */
    public static void showPasswordDialog(final Context context, final String titleString, final String tipString,
        final Intent intent)
    {
        // 创建对话框
        final Dialog d = new BaseDialog(context, R.style.dialog);
        // 创建对话框布局
        View v = LayoutInflater.from(context).inflate(R.layout.edittext2_dialog, null);
        LinearLayout editLayout = (LinearLayout)v.findViewById(R.id.mm_layout);
        TextView tv = (TextView)v.findViewById(R.id.dialog_title);
        tv.setText(titleString);
        final EditText ed = (EditText)v.findViewById(R.id.content_txt);
        ed.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        TextView tips = (TextView)v.findViewById(R.id.tips_hint);
        tips.setText(tipString);
        TextView text = (TextView)v.findViewById(R.id.tips_content);
        // The extra content line is hidden, leaving only title, hint and input.
        text.setVisibility(View.GONE);
        d.setContentView(v);
        final Button trueButton = (Button)v.findViewById(R.id.yes_button);
        configManager.adjustView(editLayout);
        trueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PasswordDialogUtil.password = ed.getText().toString();
                // An empty entry shows a toast and closes the dialog without a login attempt, so
                // the user must open it again.
                if (PasswordDialogUtil.password == null || "".equals(PasswordDialogUtil.password))
                {
                    ToastUtil.showLongToast(context.getResources().getString(R.string.str_pd_empty_msg));
                    d.dismiss();
                    return;
                }
                // The context is cast to Activity here, so the dialog must be opened from an
                // Activity.
                final AttrRangeService attrRan = new AttrRangeService((Activity)context, context);
                // hide the keyboard immediately.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                // Progress is shown as non-cancelable; the worker thread hides it when it
                // finishes.
                ProgressUtil.showProgress(context.getResources().getString(R.string.data_dispose), false);
                // Reading registers blocks, so the login runs on a new thread while the progress
                // dialog stays up.
                Thread abc = new Thread()
                {
                    public void run()
                    {
                        // Android needs a Looper on a thread before a Handler or Toast can be made
                        // there; prepare gives this worker one.
                        Looper.prepare();
                        // Without the connect flag no login is tried and only an error toast is
                        // shown.
                        if (MyApplication.isConnectFlag())
                        {
                            int[] loginResult =
                                attrRan.readRegisters(MyApplication.getOrLoadUserName(), password);
                            // Anything but a two-int array counts as a failed command. A usable
                            // answer carries the status first and the lockout code second.
                            if (loginResult == null || 2 != loginResult.length)
                            {
                                ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
                            }
                            else
                            {
                                // Status 0 means accepted: the password is dropped and the
                                // caller's intent is sent to SettingActivity with check=check in
                                // its extras.
                                if (loginResult[0] == 0)
                                {
                                    setPassword(null);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("check", "check");
                                    intent.putExtras(bundle);
                                    intent.setClass(context, SettingActivity.class);
                                    context.startActivity(intent);
                                }
                                else if (3 == loginResult[0])
                                {
                                    // Status 3 means the account is locked. The toast puts the
                                    // minutes from getLockoutMinutes between the two
                                    // locked-message strings, so code 3 reads as 30 minutes.
                                    LogUtils.reportSuccess("Login Locked!");
                                    int loginMN = loginResult[1];
                                    String loginLockMN = getLockoutMinutes(loginMN);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(context.getResources().getString(R.string.user_locked));
                                    buffer.append(loginLockMN);
                                    buffer.append(context.getResources().getString(R.string.user_locked1));
                                    ToastUtil.showToast(buffer.toString());
                                }
                                else
                                {
                                    // Any other status is reported as a wrong user name or
                                    // password.
                                    LogUtils.reportSuccess("user name is invalid or the pd is incorrect.");
                                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                                }
                                ProgressUtil.hideProgress();
                            }
                        }
                        else
                        {
                            ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
                        }
                        // Runs on every path. After an earlier call it finds nothing showing and
                        // does nothing.
                        ProgressUtil.hideProgress();
                        setPassword(null);
                        // Calling quitSafely before loop lets loop handle the messages already due
                        // and then return, so the worker ends instead of waiting for more.
                        Looper.myLooper().quitSafely();
                        Looper.loop();// 进入消息循环
                    }
                };
                abc.start();
                
                // The dialog closes at once; results arrive later as toasts or as the next
                // activity.
                d.dismiss();
            }

        });
        final Button falseButton = (Button)v.findViewById(R.id.no_button);
        // No only closes the dialog; nothing is sent to the device.
        falseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.dismiss();
            }
        });
        d.show();
        Window window = d.getWindow();
        // FLAG_SECURE keeps the dialog's window out of screenshots and off non-secure displays.
        window.setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    }
    
    /**
     * <弹出密码框>
     */
    public static void showSmartLoggerPasswordDialog(final Context context, final String titleString,
        final String tipString, final int registerID, final int registerControl)
    {
        // 创建对话框
        final Dialog d = new BaseDialog(context, R.style.dialog);
        // 创建对话框布局
        
        View v = LayoutInflater.from(context).inflate(R.layout.edittext2_dialog, null);
        LinearLayout editLayout = (LinearLayout)v.findViewById(R.id.mm_layout);
        TextView tv = (TextView)v.findViewById(R.id.dialog_title);
        tv.setText(titleString);
        final EditText ed = (EditText)v.findViewById(R.id.content_txt);
        ed.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        
        TextView tips = (TextView)v.findViewById(R.id.tips_hint);
        
        tips.setText(tipString);
        
        TextView text = (TextView)v.findViewById(R.id.tips_content);
        
        text.setVisibility(View.GONE);
        d.setContentView(v);
        final Button trueButton = (Button)v.findViewById(R.id.yes_button);
        configManager.adjustView(editLayout);
        trueButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PasswordDialogUtil.password = ed.getText().toString();
                if (PasswordDialogUtil.password == null || "".equals(PasswordDialogUtil.password))
                {
                    ToastUtil.showLongToast(context.getResources().getString(R.string.str_pd_empty_msg));
                    d.dismiss();
                    return;
                }
                final AttrRangeService attrRan = new AttrRangeService((Activity)context, context);
                // Writer for the register change made after a successful login.
                final RegisterWriter registerWriter = new RegisterWriter();
                // hide the keyboard immediately.
                InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(ed.getWindowToken(), 0);
                ProgressUtil.showProgress(context.getResources().getString(R.string.data_dispose), false);
                Thread abc = new Thread()
                {
                    public void run()
                    {
                        Looper.prepare();
                        // With the connect flag set, login and write go out as in
                        // showPasswordDialog, with no frame head change.
                        if (MyApplication.isConnectFlag())
                        {
                            int[] loginResult =
                                attrRan.readRegisters(MyApplication.getOrLoadUserName(), password);
                            if (loginResult != null && 2 == loginResult.length)
                            {
                                if (loginResult[0] == 0)
                                {
                                    setPassword(null);
                                    // After a successful login, RegisterWriter.writeValue is
                                    // called for registerID with the fixed arguments shown. Its
                                    // result picks the success toast or its own error message.
                                    RegisterData writeResult =
                                        registerWriter.writeValue((Activity)context, registerID, 1, "0", 1, false, 1);
                                    
                                    if (writeResult.isSuccess())
                                    {
                                        ToastUtil.showToast(context.getString(R.string.set_success));
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(writeResult.getErrMsg());
                                    }
                                }
                                else if (3 == loginResult[0])
                                {
                                    LogUtils.reportSuccess("Login Locked!");
                                    int loginMN = loginResult[1];
                                    String loginLockMN = getLockoutMinutes(loginMN);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(context.getResources().getString(R.string.user_locked));
                                    buffer.append(loginLockMN);
                                    buffer.append(context.getResources().getString(R.string.user_locked1));
                                    ToastUtil.showToast(buffer.toString());
                                }
                                else
                                {
                                    LogUtils.reportSuccess("user name is invalid or the pd is incorrect.");
                                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                                }
                                ProgressUtil.hideProgress();
                            }
                            else
                            {
                                ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
                            }
                        }
                        else
                        {
                            // Without the connect flag the login goes out with frame head 0. It
                            // uses the user name mapped through DeviceCapabilityService.toAppRole,
                            // which is also saved as the application's wifi name.
                            FrameHead.setHead((byte) 0);
                            String userName =
                                DeviceCapabilityService.toAppRole(MyApplication.getOrLoadUserName());
                            MyApplication.getInstance().setWifiName(userName);
                            int[] loginResult = attrRan.readRegisters(userName, password);
                            try
                            {
                                // A half-second pause follows the login; an interrupt is only
                                // logged and the flow carries on.
                                Thread.sleep(500L);
                            }
                            catch (InterruptedException e)
                            {
                                LogUtils.logInfo("sendToSmartLogger fail: " + e.getMessage());
                            }
                            
                            if (loginResult != null && 2 == loginResult.length)
                            {
                                LogUtils.logInfo("SmartLogger LoginResult: " + loginResult[0] + loginResult[1]);
                                if (loginResult[0] == 0)
                                {
                                    setPassword(null);
                                    // The head is switched to registerControl before the write, so
                                    // the write goes out with that head rather than 0.
                                    FrameHead.setHead((byte) registerControl);
                                    RegisterData writeResult =
                                        registerWriter.writeValue((Activity)context, registerID, 1, "0", 1, false, 1);
                                    
                                    if (writeResult.isSuccess())
                                    {
                                        ToastUtil.showToast(context.getString(R.string.set_success));
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(writeResult.getErrMsg());
                                    }
                                }
                                else if (3 == loginResult[0])
                                {
                                    LogUtils.reportSuccess("Login Locked!");
                                    int loginMN = loginResult[1];
                                    String loginLockMN = getLockoutMinutes(loginMN);
                                    StringBuffer buffer = new StringBuffer();
                                    buffer.append(context.getResources().getString(R.string.user_locked));
                                    buffer.append(loginLockMN);
                                    buffer.append(context.getResources().getString(R.string.user_locked1));
                                    ToastUtil.showToast(buffer.toString());
                                }
                                else
                                {
                                    LogUtils.reportSuccess("SmartLogger user name is invalid or the pd is incorrect.");
                                    ToastUtil.showToast(context.getString(R.string.error_cmd));
                                }
                                ProgressUtil.hideProgress();
                            }
                            else
                            {
                                ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
                            }
                            // Restores registerControl as the head on every outcome of this
                            // branch, including a failed or locked login and a bad answer.
                            FrameHead.setHead((byte) registerControl);
                        }
                        
                        // Shared cleanup for both connection branches: hide progress, drop the
                        // password and let the worker's Looper finish.
                        ProgressUtil.hideProgress();
                        setPassword(null);
                        Looper.myLooper().quitSafely();
                        Looper.loop();// 进入消息循环
                    }
                };
                
                abc.start();
                
                d.dismiss();
            }
        });
        final Button falseButton = (Button)v.findViewById(R.id.no_button);
        // No only closes the dialog; nothing is sent to the device.
        falseButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.dismiss();
            }
        });
        d.show();
    }
    
    /**
     * Maps the device's lockout code to minutes as text: 1 to 1, 2 to 10, 3 to 30 and 4 to 60. Any
     * other code, including 0 or a negative one, gives 10.
     */
    private static String getLockoutMinutes(int pTemp)
    {
        String loginLockMN = "";
        switch (pTemp)
        {
            case 1:
                loginLockMN = "1";
                break;
            
            case 2:
                loginLockMN = "10";
                break;
            
            case 3:
                loginLockMN = "30";
                break;
            
            case 4:
                loginLockMN = "60";
                break;
            default:
                loginLockMN = "10";
                break;
        }
        return loginLockMN;
    }
}
