package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.ControlMessageExportImport;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.OnSiteRecordDialog;
import com.huawei.pv.inverterapp.ui.dialog.ProgressLoadingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.HashMap;
import java.util.Map;

public class SettingAdapter extends BaseAdapter
{
    private TipDialog confirmDialog = null;
    private PagedResult itemBean = null;
    Context context;
    Activity activity;

    double minValue = -1;
    double maxValue = -1;
    double stepValue = -1; // step
    double defaultValue = -1; // default
    double cachedK = -1;
    private double cachedM = -1;
    Handler handler;
    AttrRangeService dataService;

    RotateAnimation rotateAnimation = null;
    private boolean clickEnabled = true;

    public long getItemId(int position)
    {
        // The row position doubles as its id, so ids are only stable while the list order is.
        return position;
    }

    /**
     * Returning false makes the list ask isEnabled for each row instead of treating every row as
     * enabled.
     */
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    /**
     * This hides the soft keyboard of the given field when its dialog is dismissed. It goes
     * through the current activity's input method service instead of the dialog's context.
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener
    {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText)
        {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog)
        {
            InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * One listener belongs to each row. It keeps that row's register code, start address, length
     * and selected value. On click it either asks for a password or asks for confirmation before
     * writing the register.
     */
    public class ButtonClickListener implements View.OnClickListener
    {
        private int registerCode = 0;
        private int startAddress = 0;
        private int regLength = 0;
        private int selectedValue = 0;
        private int itemCode = 0;
        private String inputValue;

        private String itemName;
        private int position;

        /**
         * itemCode must be a decimal string. Integer.parseInt throws NumberFormatException for
         * null or non-numeric text.
         */
        public ButtonClickListener(int position, String itemCode, int regCode, int regStartAddress, int regLen, String name)
        {
            this.registerCode = regCode;
            this.startAddress = regStartAddress;
            this.regLength = regLen;
            this.itemName = name;
            this.position = position;
            this.itemCode = Integer.parseInt(itemCode);
        }

        public void setSelectedValue(int selectedValue)
        {
            this.selectedValue = selectedValue;
        }

        public void onClick(View v)
        {
            // prohibit quick clicks
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }
            if (!clickEnabled)
            {
                return;
            }
            // This flag stops a second click from starting another action while this one is being
            // set up. Every branch below sets it back to true once its dialog has been shown. It
            // does not wait for that dialog to close.
            clickEnabled = false;

            // This register takes free text from the two-field dialog instead of selectedValue.
            if (42747 == registerCode)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                final View container = inflater.inflate(com.huawei.pv.inverterapp.R.layout.dialog_pwd_edit, null);

                final EditText firstInput = (EditText) container.findViewById(com.huawei.pv.inverterapp.R.id.et1);
                final EditText secondInput = (EditText) container.findViewById(com.huawei.pv.inverterapp.R.id.et2);
                /** Accepted password characters */
                NumberKeyListener numberKeyListener = new NumberKeyListener()
                {
                    @Override
                    protected char[] getAcceptedChars()
                    {
                        // The key listener accepts only the characters in this set. Space is not
                        // in it.
                        String content = "0123456789.-+~!@#$%^&*()abcdefghijklmnopqrstuvwxyz,/ABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}<>?:;'\"";
                        char[] acceptedCharArray = content.toCharArray();
                        return acceptedCharArray;
                    }

                    @Override
                    public int getInputType()
                    {
                        return android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                            | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                    }
                };
                firstInput.setKeyListener(numberKeyListener);
                secondInput.setKeyListener(numberKeyListener);
                // The keyboard is hidden on the right button, the left button and dismiss. This
                // way it closes however the dialog ends.
                CustomViewDialog pwdDialog = new CustomViewDialog(context, itemName, container, context.getResources()
                    .getString(com.huawei.pv.inverterapp.R.string.cancel), context.getResources().getString(
                    com.huawei.pv.inverterapp.R.string.set_str), true, true)
                {
                    @Override
                    public void onRightClick()
                    {
                        super.onRightClick();

                        final String s = firstInput.getText().toString();
                        String s2 = secondInput.getText().toString();

                        // Both fields must match exactly. On a mismatch the dialog stays open so
                        // the entry can be corrected, and nothing is sent.
                        if (!s.equals(s2))
                        {
                            ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.confirm_pwd_error));
                            return;
                        }

                        // The write is posted to the send/receive handler. The dialog is dismissed
                        // right away, and the result toast appears once the write finishes.
                        MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                RegisterData registerData = dataService.fetchRegisterValue(registerCode, startAddress,
                                    s, regLength);
                                if (registerData.isSuccess())
                                {
                                    ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                }
                                else
                                {
                                    ToastUtil.showToast(registerData.getErrMsg());
                                }
                            }
                        });

                        // This dismisses without waiting for the posted write.
                        dismiss();

                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                    }

                    @Override
                    public void onLeftClick()
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                        super.onLeftClick();
                    }

                };
                pwdDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        InputMethodManager inputMethodManager = (InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(firstInput.getWindowToken(), 0);
                        inputMethodManager.hideSoftInputFromWindow(secondInput.getWindowToken(), 0);
                    }
                });

                // With cancel disabled, the back key cannot close the dialog. Only its two buttons
                // do.
                pwdDialog.setCancelable(false);
                pwdDialog.show();
                clickEnabled = true;

                return;
            }
            else if ((60122 == itemCode) || (60123 == itemCode) || (60115 == itemCode))
            {
                new ControlMessageExportImport(activity, context, itemCode).startAction();
                clickEnabled = true;
                return;
            }

            String confirmMessage = getConfirmMessage(registerCode);
            // These registers need the password to be entered again before the write, through
            // showLoginDialog. All others go straight to a confirm dialog. For 40205 the prompt is
            // replaced by the USB reset text.
            boolean needPwd = (40200 == registerCode) || (40201 == registerCode) || (40203 == registerCode)
                || (40205 == registerCode) || (42726 == registerCode) || (40239 == registerCode)
                || (45016 == registerCode) || (45017 == registerCode) || (45031 == registerCode)
                || (45020 == registerCode) || (45030 == registerCode) || (45000 == registerCode)
                || (45005 == registerCode) || (45010 == registerCode);
            if (needPwd)
            {
                if (40205 == registerCode)
                {
                    confirmMessage = context.getResources().getString(com.huawei.pv.inverterapp.R.string.send_system_reset_usb);
                }

                showSettingInput(context, confirmMessage, registerCode);
            }
            else
            {
                showConfirmAndSet(position, confirmMessage, registerCode);
            }
            clickEnabled = true;
        }

        /**
         * The registerCode parameter is ignored in favour of the listener's field. Callers pass
         * the same value.
         */
        private void showSettingInput(Context context, String msg, int registerCode)
        {
            showLoginDialog(context, msg, this.registerCode);
        }

        /**
         * Confirmation Dialog Box
         * 
         * @param position
         *            position
         * @param msg
         *            msg
         * @param registerCode
         *            registerCode
         */
        private void showConfirmAndSet(final int position, String msg, int registerCode)
        {
            if (40205 == this.registerCode)
            {
                msg = context.getResources().getString(com.huawei.pv.inverterapp.R.string.send_system_reset_usb);
            }

            // One confirm dialog is shared by every row's listener. Any older one still showing is
            // closed before the new one replaces it.
            if (null != confirmDialog && true == confirmDialog.isShowing())
            {
                confirmDialog.dismiss();
            }

            confirmDialog = new TipDialog(context, context.getResources().getString(
                com.huawei.pv.inverterapp.R.string.set_dialog_warn), msg, true, true)
            {
                // The dialog closes and a non-cancellable progress indicator stays up until the
                // posted write reports back. Every outcome, including a null result, hides it
                // again.
                @Override
                public void onPositiveClick()
                {
                    this.dismiss();
                    ProgressUtil.showProgress(context.getResources().getString(
                        com.huawei.pv.inverterapp.R.string.set_config_msg), false);

                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                    {
                        public void run()
                        {
                            // selectedValue is sent as its decimal string, so 2 is sent as "2".
                            // Registers in the "register" group always get "1" instead.
                            String tempValue = selectedValue + "";
                            if (RegisterIdMap.registerGroups.get("register").contains(registerCode))
                            {
                                tempValue = "1";
                            }
                            RegisterData registerData = dataService.fetchRegisterValue(registerCode, startAddress,
                                tempValue, regLength);
                            if (registerData != null)
                            {
                                LogUtils.reportSuccess("Configuration Parameters: " + itemName + "-> 0" + "  " + "Result->"
                                    + registerData.isSuccess());
                                if (registerData.isSuccess())
                                {
                                    ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                    ProgressUtil.hideProgress();
                                    // Message 6 goes out only after a successful write, and only
                                    // if a handler is set.
                                    if (40205 == registerCode)
                                    {
                                       if (null != handler)
                                        {
                                            handler.sendEmptyMessage(6);
                                        }
                                    }

                                    if (40203 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, false, handler);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    // For 42731 and 45007, success shows a progress dialog with no
                                    // handler, and failure shows the startup_fail dialog.
                                    if (42731 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, true, null);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    else if (45007 == registerCode)
                                    {
                                        ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                            false, true, null);
                                        loadingDialog.setCancelable(false);
                                        loadingDialog.setCanceledOnTouchOutside(false);
                                        loadingDialog.show();
                                    }
                                    // For the "register" group, a successful write sends message
                                    // 10 with arg1 set to the row position, when a handler is set.
                                    if (RegisterIdMap.registerGroups.get("register").contains(registerCode))
                                    {
                                        if (null != handler)
                                        {
                                            Message msg = handler.obtainMessage();
                                            msg.arg1 = position;
                                            msg.what = 10;
                                            handler.sendMessage(msg);
                                        }
                                    }
                                }
                                else
                                {
                                    ToastUtil.showToast(registerData.getErrMsg());
                                    ProgressUtil.hideProgress();
                                    if (42731 == registerCode)
                                    {
                                        LoadingDialog2 loadDialog = new LoadingDialog2(
                                            InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                .getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                        {
                                            @Override
                                            public void onConfirm()
                                            {
                                                this.dismiss();
                                            }
                                        };
                                        loadDialog.setCancelable(false);
                                        loadDialog.show();
                                    }
                                    else if (45007 == registerCode)
                                    {
                                        LoadingDialog2 loadDialog = new LoadingDialog2(
                                            InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                .getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                        {
                                            @Override
                                            public void onConfirm()
                                            {
                                                this.dismiss();
                                            }
                                        };
                                        loadDialog.setCancelable(false);
                                        loadDialog.show();
                                    }
                                }
                            }
                            else
                            {
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                }
            };
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
        }

        public void setInputValue(String inputValue)
        {
            this.inputValue = inputValue;
        }

        /**
         * This asks for the login password again. Only if it passes does applyRegisterValue write
         * the register.
         */
        private void showLoginDialog(final Context context, final String msg, final int registerCode)
        {
            String dialogTitle = "";
            // dialogTitle starts empty, so the title is always set_dialog_warn.
            if (TextUtils.isEmpty(dialogTitle))
            {
                dialogTitle = context.getString(com.huawei.pv.inverterapp.R.string.set_dialog_warn);
            }
            ScreenAdapter screenAdapter2 = ScreenAdapter.getLandscape();
            final Dialog dialog2 = new BaseDialog(context, com.huawei.pv.inverterapp.R.style.dialog);
            final View view2 = LayoutInflater.from(context).inflate(com.huawei.pv.inverterapp.R.layout.edittext2_dialog, null);
            LinearLayout mm_layout = (LinearLayout) view2.findViewById(com.huawei.pv.inverterapp.R.id.mm_layout);
            TextView dialog_title2 = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.dialog_title);
            dialog_title2.setText(dialogTitle);
            final EditText contentText2 = (EditText) view2.findViewById(com.huawei.pv.inverterapp.R.id.content_txt);
            contentText2.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
            TextView tipHelp = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.tips_hint);
            tipHelp.setText(msg);
            TextView tipText = (TextView) view2.findViewById(com.huawei.pv.inverterapp.R.id.tips_content);
            tipText.setVisibility(View.GONE);
            dialog2.setContentView(view2);
            Button yesButton2 = (Button) view2.findViewById(com.huawei.pv.inverterapp.R.id.yes_button);
            screenAdapter2.adjustView(mm_layout);
            /** set OK button */
            yesButton2.setOnClickListener(new View.OnClickListener()
            {

                public void onClick(final View v)
                {
                    // The typed password is kept in the listener's inputValue so the posted
                    // runnable can read it. It is reset to null once the attempt ends.
                    inputValue = contentText2.getText().toString();

                    // Empty input only shows a toast. The dialog still closes below, so the user
                    // has to click the row again.
                    if ("".equals(inputValue))
                    {
                        ToastUtil.showToast(context.getResources().getString(
                            com.huawei.pv.inverterapp.R.string.str_pd_empty_msg));
                    }
                    else
                    {
                        // The context must be an Activity, because this cast throws
                        // ClassCastException for any other Context.
                        final AttrRangeService service = new AttrRangeService((Activity) context, context);

                        // The keyboard is hidden before the progress indicator appears.
                        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(contentText2.getWindowToken(), 0);

                        ProgressUtil.showProgress(context.getResources().getString(
                            com.huawei.pv.inverterapp.R.string.data_dispose), false);

                        MyApplication.getInstance().getSendRecvHandler().post(new Runnable()
                        {
                            public void run()
                            {
                                // Login modes 0 and 2 check the password against the stored user
                                // name as is. Every other mode first maps that name through
                                // toAppRole, stores the result with setWifiName, and resets the
                                // frame head to 0 before and after the exchange.
                                if (MyApplication.getLoginMode() == 0 || MyApplication.getLoginMode() == 2)
                                {

                                    int loginResult[] = service.readRegisters(MyApplication.getOrLoadUserName(),
                                        inputValue);
                                    // A usable result has exactly two entries. Entry 0 is the
                                    // status: 0 passes, 3 means locked with entry 1 as the
                                    // interval code, and anything else is a rejected password. A
                                    // null or differently sized array is reported with the
                                    // error_cmd text.
                                    if ((loginResult != null) && (2 == loginResult.length))
                                    {
                                        if (loginResult[0] == 0)
                                        {
                                            // The typed password is cleared from the listener
                                            // field before the write starts.
                                            setInputValue(null);
                                            applyRegisterValue(msg, registerCode);
                                        }
                                        else
                                        {
                                            if (3 == loginResult[0])
                                            {
                                                LogUtils.reportSuccess("Login Locked!");
                                                StringBuffer message = new StringBuffer(context.getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.user_locked));
                                                // For example, {3, 3} builds user_locked + "30" +
                                                // user_locked1. An unknown interval code falls back
                                                // to "10".
                                                int intervalType = loginResult[1];
                                                message = message.append(getIntervalLabel(intervalType)).append(
                                                    context.getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.user_locked1));
                                                ToastUtil.showToast(message.toString());
                                            }
                                            else
                                            {
                                                LogUtils.reportSuccess("user name is invalid or the pd is incorrect.");
                                                ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                            }
                                        }
                                        // Progress is hidden on every login outcome, including an
                                        // unusable result.
                                        ProgressUtil.hideProgress();
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(context.getResources().getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                    }
                                    ProgressUtil.hideProgress();
                                }
                                else
                                {
                                    FrameHead.setHead((byte) 0);
                                    String role = DeviceCapabilityService.toAppRole(MyApplication.getOrLoadUserName());
                                    MyApplication.getInstance().setWifiName(role);
                                    int loginResult[] = service.readRegisters(role, inputValue);

                                    try
                                    {
                                        // This pauses 500 ms after the login read and before
                                        // acting on its result. An interrupt is only logged, and
                                        // the flow carries on.
                                        Thread.sleep(500);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        LogUtils.logInfo(("" + ex.getMessage()));
                                    }

                                    if ((loginResult != null) && (2 == loginResult.length))
                                    {
                                        LogUtils.logInfo("SmartLogger LoginResult: " + loginResult[0] + loginResult[1]);
                                        if (loginResult[0] == 0)
                                        {
                                            setInputValue(null);
                                            applyRegisterValue(msg, registerCode);
                                            FrameHead.setHead((byte) 0);
                                        }
                                        else
                                        {
                                            if (3 == loginResult[0])
                                            {
                                                LogUtils.reportSuccess("Login Locked!");
                                                StringBuffer message = new StringBuffer(context.getResources().getString(
                                                    com.huawei.pv.inverterapp.R.string.user_locked));
                                                int intervalType = loginResult[1];
                                                message = message.append(getIntervalLabel(intervalType)).append(
                                                    context.getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.user_locked1));
                                                ToastUtil.showToast(message.toString());
                                            }
                                            else
                                            {
                                                LogUtils.reportSuccess("SmartLogger user name is invalid or the pd is incorrect.");
                                                ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.error_cmd));
                                            }
                                        }
                                        ProgressUtil.hideProgress();
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(context.getResources().getString(
                                            com.huawei.pv.inverterapp.R.string.error_cmd));
                                    }

                                    // The frame head is reset to 0 on every exit from this branch,
                                    // whether the login passed or failed.
                                    FrameHead.setHead((byte) 0);

                                    ProgressUtil.hideProgress();
                                }

                                setInputValue(null);
                                // Looper.loop() returns only when the running thread's looper
                                // quits, so it must stay the last statement here. It also needs a
                                // looper prepared on that thread.
                                Looper.loop();
                            }

                            private void applyRegisterValue(final String msg, final int registerCode)
                            {
                                // This always writes "0", whatever value the row had selected. It
                                // uses the listener's own register code and address. The msg and
                                // registerCode parameters only steer the follow-up dialogs and
                                // handler messages below.
                                RegisterData registerData = service.fetchRegisterValue(ButtonClickListener.this.registerCode,
                                    startAddress, "0", regLength);
                                if (registerData != null)
                                {
                                    LogUtils.reportSuccess("Configuration Parameters: " + itemName + "-> 0" + "  "
                                        + "Result->" + registerData.isSuccess());
                                    if (registerData.isSuccess())
                                    {
                                        ToastUtil.showToast(context.getString(com.huawei.pv.inverterapp.R.string.set_success));
                                        ProgressUtil.hideProgress();
                                        // After a successful write, 40205 and 45031 send message
                                        // 6. 40203, 45030 and 45000 show a progress dialog that
                                        // gets the adapter's handler. 42731 and 45007 show one
                                        // without a handler, and 42730 opens the on-site record
                                        // dialog.
                                        if ((40205 == registerCode) || (45031 == registerCode))
                                        {
                                            if (null != handler)
                                            {
                                                handler.sendEmptyMessage(6);
                                            }
                                        }
                                        if ((40203 == registerCode) || (45030 == registerCode)
                                            || (45000 == registerCode))
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, false, handler);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.setCanceledOnTouchOutside(false);
                                            loadingDialog.show();
                                        }
                                        if (42731 == registerCode)
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, true, null);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.show();
                                        }
                                        else if (45007 == registerCode)
                                        {
                                            ProgressLoadingDialog loadingDialog = new ProgressLoadingDialog(context,
                                                false, true, null);
                                            loadingDialog.setCancelable(false);
                                            loadingDialog.show();
                                        }
                                        else if (registerCode == 42730)
                                        {
                                            OnSiteRecordDialog onSiteRecordDialog = new OnSiteRecordDialog(context);
                                            onSiteRecordDialog.setCanceledOnTouchOutside(false);
                                            onSiteRecordDialog.show();
                                        }
                                    }
                                    else
                                    {
                                        ToastUtil.showToast(registerData.getErrMsg());
                                        ProgressUtil.hideProgress();
                                        if (42731 == registerCode)
                                        {
                                            LoadingDialog2 loadDialog = new LoadingDialog2(
                                                InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                    .getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    this.dismiss();
                                                }
                                            };
                                            loadDialog.setCancelable(false);
                                            loadDialog.show();
                                        }
                                        else if (45007 == registerCode)
                                        {
                                            LoadingDialog2 loadDialog = new LoadingDialog2(
                                                InverterConfig.getCurrentActivity(), InverterConfig.getCurrentActivity()
                                                    .getResources().getString(
                                                        com.huawei.pv.inverterapp.R.string.startup_fail), false)
                                            {
                                                @Override
                                                public void onConfirm()
                                                {
                                                    this.dismiss();
                                                }
                                            };
                                            loadDialog.setCancelable(false);
                                            loadDialog.show();
                                        }
                                    }
                                }
                                else
                                {
                                    ProgressUtil.hideProgress();
                                }
                            }
                        });
                    }
                    // This runs on both branches, right after the login work has been posted.
                    dialog2.dismiss();
                }
            });
            /**
             * Click Cancel to close the dialog box.
             */
            Button notButton2 = (Button) view2.findViewById(com.huawei.pv.inverterapp.R.id.no_button);
            notButton2.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    dialog2.dismiss();
                }
            });
            dialog2.show();
            // FLAG_SECURE keeps the password dialog out of screenshots and screen recordings.
            dialog2.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    private void setButtonState(ImageButton ctlButton, int state)
    {
        // A null button is ignored.
        if (null == ctlButton)
        {
            return;
        }
        // States 0 and 2 both mean idle: the animation is cleared and the button is enabled.
        // States 1 and 3 mean busy: the button is disabled and spins. Any other state is logged
        // and the button is enabled again.
        switch (state)
        {
            case 0:
                ctlButton.clearAnimation();
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                ctlButton.setEnabled(true);
                break;
            case 1:
            case 3:
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.ic_exportting);
                ctlButton.setEnabled(false);
                // The animation is built once and reused for every busy button. It turns 360
                // degrees around the view's centre every 2000 ms at constant speed and repeats
                // until cleared.
                if (null == rotateAnimation)
                {
                    rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
                    rotateAnimation.setDuration(2000);
                    rotateAnimation.setInterpolator(new LinearInterpolator());
                    rotateAnimation.setRepeatCount(Animation.INFINITE);
                }
                ctlButton.startAnimation(rotateAnimation);
                break;
            case 2:
                ctlButton.clearAnimation();
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                ctlButton.setEnabled(true);
                break;

            default:
                LogUtils.logInfo("\u7ed9\u7279\u6b8a\u6309\u94ae\u8bbe\u7f6e\u52a8\u753b\u80cc\u666f:" + state);
                ctlButton.setEnabled(true);
                ctlButton.setBackgroundResource(com.huawei.pv.inverterapp.R.drawable.button_bg);
                break;                  
        }
    }


    
    /*
     * Reminder of abnormality in monthly traffic data
     */
    private void showTrafficTip(String errorCode)
    {
        // errorCode must be a decimal string, because parseInt throws NumberFormatException
        // otherwise. Only 60105 shows a tip; other codes do nothing.
        if (60105 == Integer.parseInt(errorCode))
        {
            String tipMsg = InverterConfig.getCurrentActivity().getResources().getString(
                com.huawei.pv.inverterapp.R.string.monthly_used_traffic_check_tip);

            LoadingDialog2 dialog = new LoadingDialog2(InverterConfig.getCurrentActivity(), tipMsg, false)
            {
                @Override
                public void onConfirm()
                {
                    this.dismiss();
                }
            };
            dialog.show();
        }
    }

    /**
     * This maps the lock interval code from a login result to the number shown in the lock
     * message. For example, 1 gives "1", 2 gives "10", 3 gives "30" and 4 gives "60". Any other
     * code gives "10".
     */
    private String getIntervalLabel(int interval)
    {
        String strMsg = "10";
        switch (interval)
        {
            case 1:
                strMsg = "1";
                break;
            case 2:
                strMsg = "10";
                break;
            case 3:
                strMsg = "30";
                break;
            case 4:
                strMsg = "60";
                break;
            default:
                strMsg = "10";
        }
        return strMsg;
    }
    /**
     * This maps 12298 to a per-value string table: 0 gives avm_conn1 and 1 gives avm_conn0. The
     * double-brace setup creates anonymous subclasses that hold a reference to this adapter.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>()
    {
        {
            put(12298, new HashMap<Integer, Integer>()
            {
                {
                    put(0, com.huawei.pv.inverterapp.R.string.avm_conn1);
                    put(1, com.huawei.pv.inverterapp.R.string.avm_conn0);
                }
            });
        }

    };
}
