/*
 * Screen for changing the login password over a Bluetooth link, with live checks on each of the
 * three input fields. Text watchers and a focus listener validate the inputs and show pass or fail
 * icons; the confirm click builds a frame with buildChangePswFrame and sends it on a worker thread
 * through sendFrame. sendFrame then polls a volatile flag while replies arrive through the static
 * handleResponse, which collects the chunks, checks the CRC and posts the outcome to resultHandler
 * for display. The static fields carry this shared state between the activity, the sending thread
 * and the code that delivers replies, and onDestroy clears them.
 */
package com.huawei.pv.inverterapp.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PasswordRules;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class ChangePSW extends BaseActivity implements View.OnClickListener {
    /**
     * Activity used by the static handler and helpers to load strings and show dialogs; onCreate
     * sets it and onDestroy clears it.
     */
    private static Context appContext = null;

    /**
     * Static so that other code can reach the field; onCreate fills it through initViews and
     * onDestroy nulls it.
     */
    private static EditText newPswInput;

    /**
     * Written by handleResponse and polled by sendFrame on another thread, so it must be volatile
     * for the poll to see the change.
     */
    private static volatile boolean responseReceived = false;

    private static int[] resultCodes = null;

    /**
     * Collects reply chunks until a whole reply can be judged; sendFrame resets it before each
     * send.
     */
    private static byte[] responseBytes = null;

    /**
     * Outcome of the latest reply, read by resultHandler when message 1 arrives.
     */
    private static RegisterData lastResult = null;

    /**
     * Only message 1 with a result and a live context is handled. An error message is shown as a
     * toast. A successful result shows a relogin prompt for status 0 and a toast for any other
     * status. Status 6 on a "changePWD" message increases the stored login counter, and any other
     * status resets it to 0. Example: at the fifth status 6 in a row the counter reaches 5, is
     * reset to 0, and a dialog appears whose confirm button exits the app.
     */
    private static Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            if ((1 == msg.what) && (lastResult != null) && (appContext != null))
            {
                if (lastResult.getErrMsg() != null)
                {
                    LogUtils.logInfo("Modify password fail.");
                    ToastUtil.showToast(lastResult.getErrMsg());
                    LogUtils.logInfo("Modify password fail" + lastResult.getErrMsg());
                }
                else
                {
                    if (lastResult.isSuccess())
                    {
                        int[] results = lastResult.getResult();
                        int faildResult = results[0];
                        String faildResultTip = getResultMessage(faildResult);
                        if (faildResult == 6 && (((String)msg.obj).equals("changePWD")))
                        {
                            MyApplication.setLoginType(MyApplication.getLoginType()+1);
                            if (MyApplication.getLoginType() >= 5)
                            {
                                MyApplication.setLoginType(0);
                                if (appContext != null)
                                {
                                    new TipDialog(appContext, appContext.getString(R.string.authentication_failed_and_exit),true,false)
                                    {

                                        @Override
                                        public void onPositiveClick()
                                        {
                                            super.onPositiveClick();
                                            MyApplication.getInstance();
                                            MyApplication.exitAppWithoutDialog(100);
                                        }

                                    }.show();
                                }
                            }
                        }
                        else
                        {
                            MyApplication.setLoginType(0);
                        }
                        LogUtils.logInfo("change password success" + faildResultTip);
                        LogUtils.logInfo("Modify password success.");
                        if (0 == faildResult)
                        {
                            ExitConfirmUtil.showExitConfirm(appContext, appContext.getString(R.string.change_pwd_relogin), false);
                        }
                        else
                        {
                            ToastUtil.showToast(faildResultTip);
                        }
                    }
                }
            }
        }

    };

    /**
     * Limits key input in the password fields to ASCII digits and letters.
     */
    private static final NumberKeyListener alphanumericKeyListener = new NumberKeyListener()
    {
        @Override
        protected char[] getAcceptedChars()
        {
            return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        }

        @Override
        public int getInputType()
        {
            return 12288;
        }
    };

    /**
     * Returns false from onCreateActionMode, so no text selection menu opens and the fields offer
     * no copy or paste.
     */
    public static final ActionMode.Callback noActionModeCallback = new ActionMode.Callback()
    {
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            return false;
        }

        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            return false;
        }

        public void onDestroyActionMode(ActionMode mode)
        {
        }
    };

    /**
     * Length of the new password, updated each time the repeat field changes.
     */
    private int pswLength = 0;
    private LinearLayout mainLayout;
    private ImageView backButton;
    private TextView titleView;
    private ImageView oldPswCheck;
    private ImageView newPswCheck;
    private ImageView repeatPswCheck;
    private EditText oldPswInput;
    private EditText againPswInput;
    private TextView confirmButton;
    /**
     * Set only by checkNewPsw; the confirm click refuses to send while it is false.
     */
    private boolean newPswValid = false;

    /**
     * Value taken from the launching intent and handed back once by finishWithResult.
     */
    private Serializable registerResult = null;

    /**
     * The argument is not used; the stored codes are always set to null.
     */
    public static void clearResultCodes(int[] result)
    {
        resultCodes = null;
    }

    public static void setAppContext(Context appContext)
    {
        ChangePSW.appContext = appContext;
    }

    public static void setNewPswInput(EditText newPswInput)
    {
        ChangePSW.newPswInput = newPswInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before handleResponse can run, because the result handler and getResultMessage
        // need this context.
        ChangePSW.setAppContext(ChangePSW.this);
        setContentView(R.layout.change_psw);

        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);

        initViews();

        loadRegisterResult();

        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while passwords
        // are on screen.
        getWindow().setFlags(LayoutParams.FLAG_SECURE, LayoutParams.FLAG_SECURE);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        setNewPswInput((EditText)null);
        // Clears the static context only if it still points to this instance, so a newer instance
        // keeps its own context.
        if (appContext == this)
        {
            setAppContext((Context)null);
        }
        clearResultCodes((int[])null);
        clearResponseBytes((byte[])null);
        setLastResult((RegisterData)null);
    }

    private void loadRegisterResult()
    {
        Intent intent = getIntent();
        if (intent != null)
        {
            registerResult = intent.getSerializableExtra("registerResult");
        }
    }

    private void initViews()
    {
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.user_psw));

        oldPswCheck = (ImageView)findViewById(R.id.old_psw_check);
        newPswCheck = (ImageView)findViewById(R.id.new_psw_check);
        repeatPswCheck = (ImageView)findViewById(R.id.new_repsw_check);

        oldPswInput = (EditText)findViewById(R.id.old_psw);
        // Set through the static setter because newPswInput is static; the watchers and checks
        // below read it from there.
        ChangePSW.setNewPswInput((EditText)this.findViewById(R.id.new_psw));
        againPswInput = (EditText)findViewById(R.id.again_psw);

        // Turns off the selection menu on all three fields, so a password cannot be pasted in or
        // copied out.
        newPswInput.setCustomSelectionActionModeCallback(noActionModeCallback);
        againPswInput.setCustomSelectionActionModeCallback(noActionModeCallback);
        oldPswInput.setCustomSelectionActionModeCallback(noActionModeCallback);

        oldPswInput.setKeyListener(alphanumericKeyListener);
        newPswInput.setKeyListener(alphanumericKeyListener);
        againPswInput.setKeyListener(alphanumericKeyListener);

        oldPswInput.addTextChangedListener(oldPswWatcher);
        newPswInput.setOnFocusChangeListener(newPswFocusListener);
        newPswInput.addTextChangedListener(newPswWatcher);
        againPswInput.addTextChangedListener(againPswWatcher);
        confirmButton = (TextView)findViewById(R.id.confirm_btn);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        // A tap on the background closes the soft keyboard.
        mainLayout.setOnClickListener(hideKeyboardListener);
    }

    private View.OnClickListener hideKeyboardListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            InputMethodManager inputMethodManager =
                (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);

            inputMethodManager.hideSoftInputFromWindow(againPswInput.getWindowToken(), 0);
        }

    };

    private TextWatcher againPswWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        // Compares the repeat field with the new password. An empty field hides the icon. A
        // different length shows fail without comparing text. An equal length shows pass only if
        // the two texts match.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

            pswLength = newPswInput.length();
            if (s == null || "".equals(s.toString()))
            {
                repeatPswCheck.setVisibility(View.INVISIBLE);
                return;
            }
            else
            {
                String str = s.toString();
                if (str.length() == pswLength)
                {
                    repeatPswCheck.setVisibility(View.VISIBLE);
                    String newPsw = "";
                    if (newPswInput.getText() != null)
                    {
                        newPsw = newPswInput.getText().toString();
                    }
                    if (str.equals(newPsw))
                    {
                        repeatPswCheck.setBackgroundResource(R.drawable.check_pass);
                    }
                    else
                    {
                        LogUtils.logInfo("1 Change pd:  The pds you entered must be the same. ");
                        repeatPswCheck.setBackgroundResource(R.drawable.check_fail);
                    }
                }
                else
                {
                    repeatPswCheck.setVisibility(View.VISIBLE);
                    repeatPswCheck.setBackgroundResource(R.drawable.check_fail);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    /**
     * When the new password field loses focus, shows a dialog for the first rule that fails, in
     * the same order as checkNewPsw: length 6 to 20, no Chinese characters, allowed characters,
     * not equal to the old password, and enough difference from it. An empty field shows no
     * dialog.
     */
    private View.OnFocusChangeListener newPswFocusListener = new View.OnFocusChangeListener()
    {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            if (!hasFocus)
            {
                String newPsw = newPswInput.getText().toString();
                String oldPsw = "";
                if (oldPswInput.getText() != null)
                {
                    oldPsw = oldPswInput.getText().toString();
                }
                if (!TextUtils.isEmpty(newPsw))
                {
                    if (newPsw.length() > 20 || newPsw.length() < 6)
                    {
                        MyApplication.showExitDialog(ChangePSW.this,
                            getResources().getString(R.string.change_pwd_length_error));
                    }
                    else if (PasswordRules.containsChinese(newPsw))
                    {
                        MyApplication.showExitDialog(ChangePSW.this,
                            getResources().getString(R.string.change_pwd_cn_error));
                    }
                    else if (!PasswordRules.isValidChars(newPsw))
                    {
                        MyApplication.showExitDialog(ChangePSW.this,
                            getResources().getString(R.string.change_pwd_char_error));
                    }
                    else if (oldPsw.equals(newPsw))
                    {
                        MyApplication.showExitDialog(ChangePSW.this,
                            getResources().getString(R.string.change_pwd_user_error));
                    }
                    else if (!isDifferentEnough(oldPsw, newPsw))
                    {
                        MyApplication.showExitDialog(ChangePSW.this,
                            getResources().getString(R.string.change_pwd_diff_error));
                    }
                }
            }

        }
    };

    /**
     * Applies the same rules as the focus listener but shows the result only as the icon and in
     * newPswValid. An empty new password hides the icon and counts as invalid.
     */
    private void checkNewPsw()
    {
        String newPsw = newPswInput.getText().toString();
        String oldPsw = "";
        if (oldPswInput.getText() != null)
        {
            oldPsw = oldPswInput.getText().toString();
        }
        if (!TextUtils.isEmpty(newPsw))
        {
            if (newPsw.length() > 20 || newPsw.length() < 6)
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            }
            else if (PasswordRules.containsChinese(newPsw))
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            }
            else if (!PasswordRules.isValidChars(newPsw))
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            }
            else if (oldPsw.equals(newPsw))
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            }
            else if (!isDifferentEnough(oldPsw, newPsw))
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            }
            else
            {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_pass);
                newPswValid = true;
            }
        }
        else
        {
            newPswCheck.setVisibility(View.INVISIBLE);
            newPswValid = false;
        }
    }

    // True when the passwords differ in at least two character positions.
    private boolean isDifferentEnough(String oldPsw, String newPsw)
    {
        // An empty old password makes every new password fail this check. Any extra length counts
        // as a difference. Example: "abc123" against "abc1234" gives 0 differing positions plus 1
        // extra character, 1 in total, so false. "abc123" against "abd1245" gives 2 differing
        // positions plus 1, 3 in total, so true.
        if (TextUtils.isEmpty(oldPsw) || TextUtils.isEmpty(newPsw))
        {
            return false;
        }
        char[] oldChar = oldPsw.toCharArray();
        int oldCharLength = oldChar.length;
        char[] newChar = newPsw.toCharArray();
        int newCharLength = newChar.length;
        int lessLength = Math.min(oldCharLength, newCharLength);
        int diffCount = 0;
        for (int i = 0; i < lessLength; i++)
        {
            if (oldChar[i] != newChar[i])
            {
                diffCount++;
            }
        }
        int lengthDiff = Math.abs(oldCharLength - newCharLength);
        return diffCount + lengthDiff >= 2;
    }

    private TextWatcher newPswWatcher = new TextWatcher()
    {

        // Rechecks the new password, then does the same match check as againPswWatcher from the
        // other side. While the repeat field is empty its icon is hidden; while the new field is
        // empty the icon is left unchanged.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {

            checkNewPsw();
            int length = againPswInput.length();
            if (s == null || "".equals(s.toString()) || length<=0)
            {
                if(length==0){
                    repeatPswCheck.setVisibility(View.INVISIBLE);
                }
                return;
            }
            else
            {
                String str = s.toString();
                if (str.length() == length)
                {
                    repeatPswCheck.setVisibility(View.VISIBLE);
                    String againPsw = "";
                    if (againPswInput.getText() != null)
                    {
                        againPsw = againPswInput.getText().toString();
                    }
                    if (str.equals(againPsw))
                    {
                        repeatPswCheck.setBackgroundResource(R.drawable.check_pass);
                    }
                    else
                    {
                        LogUtils.logInfo("2 Change pd:  The pds you entered must be the same. ");
                        repeatPswCheck.setBackgroundResource(R.drawable.check_fail);
                    }
                }
                else
                {
                    repeatPswCheck.setVisibility(View.VISIBLE);
                    repeatPswCheck.setBackgroundResource(R.drawable.check_fail);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    private TextWatcher oldPswWatcher = new TextWatcher()
    {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {

        }

        // The old password icon shows pass only for exactly 6 characters and fail for any other
        // non-empty length.
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (s == null || "".equals(s.toString()))
            {

                oldPswCheck.setVisibility(View.INVISIBLE);
                return;
            }
            else
            {
                String str = s.toString();
                if (str.length() == 6)
                {
                    oldPswCheck.setVisibility(View.VISIBLE);
                    oldPswCheck.setBackgroundResource(R.drawable.check_pass);
                }
                else
                {
                    oldPswCheck.setVisibility(View.VISIBLE);
                    oldPswCheck.setBackgroundResource(R.drawable.check_fail);
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s)
        {

        }
    };

    boolean isEmptyText(String message)
    {
        if (message == null || message.equals(""))
        {
            return true;
        }
        return false;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View v)
    {
        // Hands back the stored result before finishing, as the hardware back key does.
        if (v.getId() == R.id.back_bt)
        {
            finishWithResult();
            finish();
        }
        else if (v.getId() == R.id.confirm_btn)
        {

            if (isEmptyText(oldPswInput.getText().toString())
                || isEmptyText(newPswInput.getText().toString()))
            {
                ToastUtil.showToast(getResources().getString(R.string.str_pd_empty_msg));
                return;
            }

            // Sending needs both the old and new password to be exactly 6 characters. Any other
            // length only shows a toast asking for input again.
            if ((oldPswInput.getText().toString().length() == 6)
                && (newPswInput.getText().toString().length() == 6))
            {
                // Checks in order: repeat field matches, rules passed, and old and new still
                // differ after trimming. Each failure shows a toast and sends nothing.
                if (!newPswInput.getText().toString().equals(againPswInput.getText().toString()))
                {
                    ToastUtil.showToast(this.getResources().getString(R.string.no_same));
                }
                else if (!newPswValid)
                {
                    ToastUtil.showToast(getResources().getString(R.string.pwd_not_suit));
                }
                else if (!isOldAndNewDifferent())
                {
                    newPswCheck.setVisibility(View.VISIBLE);
                    newPswCheck.setBackgroundResource(R.drawable.check_fail);
                    ToastUtil.showToast(getResources().getString(R.string.pwd_not_suit));
                }
                else
                {
                    // The user name is lower-cased with Locale.US before it goes into the frame.
                    String userName = ((MyApplication)getApplication()).getOrLoadUserName().toLowerCase(Locale.US);
                    String oldPsw = oldPswInput.getText().toString();
                    String newPsw = newPswInput.getText().toString();
                    try
                    {
                        // The frame is built on the UI thread, so an encoding error is logged here
                        // and no thread starts.
                        final ByteStream fram = buildChangePswFrame(userName, oldPsw, newPsw);
                        // Sending runs off the UI thread because sendFrame blocks while it polls
                        // for the reply.
                        new Thread()
                        {
                            @Override
                            public void run()
                            {
                                ProgressUtil.showProgress(
                                    appContext.getResources().getString(R.string.set_config_msg),
                                    false);
                                sendFrame(fram);
                                ProgressUtil.hideProgress();
                            }
                        }.start();
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        LogUtils.logInfo("ChangePSW fail:" + e.getMessage());
                    }
                }
            }
            else
            {
                ToastUtil.showToast(getResources().getString(R.string.input_again));
            }
        }
    }

    /**
     * Trims both values before comparing, so values that differ only in leading or trailing spaces
     * count as the same. Either value empty also returns false.
     */
    private boolean isOldAndNewDifferent()
    {
        String oldPsw = oldPswInput.getText().toString().trim();
        String newPsw = newPswInput.getText().toString().trim();
        if (!TextUtils.isEmpty(oldPsw) && !TextUtils.isEmpty(newPsw) && !oldPsw.equals(newPsw))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * The argument is not used; the buffer is always set to null.
     */
    public static void clearResponseBytes(byte[] responseBytes)
    {
        ChangePSW.responseBytes = null;
    }

    public static void setLastResult(RegisterData lastResult)
    {
        ChangePSW.lastResult = lastResult;
    }

    public static void setResponseReceived(boolean responseReceived)
    {
        ChangePSW.responseReceived = responseReceived;
    }

    /*
     * send fram;
     *
     * @parm ByteStream fram;
     */
    public void sendFrame(ByteStream fram)
    {

        // Resets the shared reply state before sending, so an old reply cannot end the wait or be
        // mixed with the new one.
        setResponseReceived(false);
        clearResponseBytes((byte[])null);
        setLastResult((RegisterData)null);

        MyApplication.getInstance().setIpAddress("ChangePsw");

        byte[] framBytes = fram.copyData();
        BluetoothSender sender = BluetoothSender.getInstance();
        try
        {
            // A send failure is only logged, and the wait below still runs.
            sender.sendBytes(framBytes);
        }
        catch (Exception e)
        {
            LogUtils.logInfo("" + e.getMessage());
        }

        // Wait up to 5 seconds for the response.
        for (int i = 0; i < 100; i++)
        {
            // Ends the wait early once handleResponse has set the flag.
            if (responseReceived)
            {
                break;
            }

            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("" + e.getMessage());
            }
        }

    }

    /*
     * parse user level;
     *
     * @parm String userLevelStr
     */
    static int parseUserLevel(String userLevelStr)
    {
        // Matches exact, case-sensitive level names: "Operator" gives 1, "Engineer" 2, "Admin" 3,
        // and any other text gives -1.
        int result = -1;
        if (userLevelStr.equals("Operator"))
        {
            result = 1;
        }
        else if (userLevelStr.equals("Engineer"))
        {
            result = 2;
        }
        else if (userLevelStr.equals("Admin"))
        {
            result = 3;
        }
        return result;
    }

    /*
     * change pwd;
     *
     * @parm String user
     */
    public static ByteStream buildChangePswFrame(String user, String oldPsw, String newPsw)
        throws UnsupportedEncodingException
    {
        // Frame layout: head byte, value 0x41, value 0x17, data length, user level, then user
        // name, old password and new password, each after its own byte-length field, and finally a
        // CRC16.
        int length = 0;
        int userLevel = 0;
        ByteStream programChange = new ByteStream();

        byte head = FrameHead.getHead();

        programChange.writeByte(head);

        length = 0x41;
        DataCodec.encodeParameter(programChange, length, 1, 1);
        length = 0x17;
        DataCodec.encodeParameter(programChange, length, 1, 1);

        // Adds 4 for the level field and the three length fields. Example: user "admin" (5 bytes),
        // old "abc123" (6) and new "xyz789" (6) give 5 + 6 + 6 + 4 = 21.
        int DATA_LENGTH =
            user.getBytes("UTF-8").length + oldPsw.getBytes("UTF-8").length
                + newPsw.getBytes("UTF-8").length + 4;
        DataCodec.encodeParameter(programChange, DATA_LENGTH, 1, 1);
        int userLen = 0;
        userLevel = parseUserLevel(user);
        DataCodec.encodeParameter(programChange, userLevel, 1, 1);

        // Lengths are taken from the UTF-8 bytes, not from the character count, so they match the
        // bytes written.
        userLen = user.getBytes("UTF-8").length;
        DataCodec.encodeParameter(programChange, userLen, 1, 1);
        DataCodec.encodeParameter(programChange, user, 3, userLen);

        userLen = oldPsw.getBytes("UTF-8").length;
        DataCodec.encodeParameter(programChange, userLen, 1, 1);
        DataCodec.encodeParameter(programChange, oldPsw, 3, userLen);

        userLen = newPsw.getBytes("UTF-8").length;
        DataCodec.encodeParameter(programChange, userLen, 1, 1);
        DataCodec.encodeParameter(programChange, newPsw, 3, userLen);

        try
        {
            // Computes the CRC over every byte written so far and appends it as a little-endian
            // short. If this fails, the frame is returned without a CRC.
            programChange.writeIntAsShortLE(DataCodec.crc16(programChange.copyData(), 0,
                programChange.copyData().length - 1));
        }
        catch (Exception e)
        {
            LogUtils.logNotice(e.getMessage());
        }
        return programChange;
    }

    /*
     * handle change psw response;
     *
     */
    public static void handleResponse(byte[] response)
    {

        // Adds each chunk to the buffer and creates a new result on every call.
        responseBytes = ByteArrays.concat(responseBytes, response);
        lastResult = new RegisterData();
        if (responseBytes != null)
        {
            // An 8-byte reply is checked. The CRC is read from its last two bytes and compared
            // with one computed over the first six bytes, and the byte after the first one must be
            // 65 (0x41), the same value the request frame puts there. On a match the buffer is
            // cleared and the status byte becomes the single result code. On a mismatch the result
            // stays neither successful nor failed, so the handler shows nothing.
            if (responseBytes.length == 8)
            {
                ByteStream responseStream = new ByteStream();
                responseStream.appendArray(responseBytes);
                int receivedCRC = responseStream.readShortFromEnd();
                responseStream.readBytes(1);
                String commandText = DataCodec.formatValue(responseStream, 1, 1);

                try
                {
                    int command = Integer.parseInt(commandText);
                    int CRC = 0;
                    ByteStream crcStream = new ByteStream();
                    crcStream.appendBytes(responseBytes, responseBytes.length - 2);
                    CRC =
                        DataCodec.crc16(crcStream.copyData(), 0,
                            crcStream.copyData().length - 1);

                    if ((command == 65) && (CRC == receivedCRC))
                    {
                        responseBytes = null;
                        crcStream.readBytes(1);
                        byte status = crcStream.copyData()[3];

                        resultCodes = new int[1];
                        resultCodes[0] = status;

                        lastResult.setSuccess(true);
                        lastResult.setResult(resultCodes);
                    }
                }
                catch (Exception e)
                {
                    LogUtils.logNotice("Change pwd fail:" + e.getMessage());
                }
            }
            else if ((appContext != null) && (responseBytes.length == 5) && (responseBytes[1] == (byte)0xC1))
            {
                lastResult.setErrMsg(appContext.getResources().getString(R.string.change_fail));
            }
            else if (responseBytes.length < 8)
            {
                // The rest of the reply comes in a later chunk.
                return;
            }
        }

        // Set before the handler message is posted, which lets sendFrame return while the result
        // is still being shown.
        responseReceived = true;

        // Posts message 1 with "changePWD" from a new thread; resultHandler checks both values.
        new Thread()
        {
            @Override
            public void run()
            {
                Message resultMessage = new Message();
                resultMessage.what = 1;
                resultMessage.obj = "changePWD";
                resultHandler.sendMessage(resultMessage);
            }
        }.start();
    }

    /**
     * Turns a status code into text: 0, 1, 3, 6 and 17 each have their own string, and any other
     * code gives an empty string. Needs appContext to be set.
     */
    static String getResultMessage(int code)
    {

        String msg = "";
        if (code == 0)
        {
            msg = appContext.getResources().getString(R.string.change_succed);
        }
        else if (code == 1)
        {
            msg = appContext.getResources().getString(R.string.file_fail);
        }
        else if (code == 3)
        {
            msg = appContext.getResources().getString(R.string.invalid_user);
        }
        else if (code == 6)
        {
            msg = appContext.getResources().getString(R.string.oldpsw_nopass);
        }
        else if (code == 17)
        {
            msg = appContext.getResources().getString(R.string.change_fail);
        }
        else
        {
            LogUtils.logInfo("default case.");
        }
        return msg;
    }

    /**
     * Returns the stored value as RESULT_OK at most once, because the field is cleared afterwards.
     * With no stored value, no result is set.
     */
    private void finishWithResult()
    {
        if (registerResult != null)
        {
            Intent intent = new Intent();
            intent.putExtra("registerResult", registerResult);
            setResult(RESULT_OK, intent);

            registerResult = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        switch (keyCode)
        {
            case KeyEvent.KEYCODE_BACK:
                finishWithResult();
                finish();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
