/*
 * Runs a password-change screen for a logger device in one of two modes: the normal path, or a
 * WLAN path chosen when the intent carries WLAN_Change_Password=1. Text watchers on the three
 * password fields update the pass/fail icons and keep the newPswValid flag current. On confirm, a
 * chain of checks must pass before a command frame is built; the WLAN frame carries encrypted
 * fields and a fresh IV, while the normal frame carries the fields as plain strings. A background
 * thread then sends the frame through BluetoothSender and polls the static responseReceived flag.
 * Static handleResponse collects reply bytes, parses a result code and posts it to messageHandler,
 * which shows a relogin dialog or an error toast. The reply state, the context and the mode are
 * all static, so every instance of the screen shares them and onDestroy resets them.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.ByteArrays;
import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PasswordRules;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.ByteBuffer2;
import com.huawei.pv.inverterapp.wifi.protocol.DigestUtil;
import com.huawei.pv.inverterapp.wifi.protocol.PasswordCipher;
import com.huawei.pv.inverterapp.wifi.protocol.PreferenceHelper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * 智能采集器修改密码页面
 *
 */
public class SmartLoggerChangePwd extends BaseActivity implements View.OnClickListener {
    /**
     * Only the wrong-old-password codes raise this count: 0x01 in getFailMessage and 0x06 in
     * getErrorMessage. It is static, so it carries over between openings of the screen, and it
     * returns to 0 only when it reaches 5.
     */
    private static int failCount = 0; // 记录密码错误次数
    /**
     * Holds the code that handleResponse parsed, or -1 when no code could be read; it is sent to
     * messageHandler as msg.what.
     */
    private static byte resultCode = -1;
    /**
     * The no-argument Handler binds to the looper of whichever thread first initializes this
     * class. Because it is static, it outlives each activity, so onDestroy must purge its pending
     * messages.
     */
    private static Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.what is the result code widened from a byte: 0 means success, and any other
            // value, including -1 for a failed parse, takes the error branch.
            super.handleMessage(msg);
            // Sets the flag again here as well as in handleResponse, so the polling loop in
            // sendCommandOnce or sendCommandWithRetry stops waiting once the result is being
            // shown.
            setResponseReceived(true);
            String message = "";
            if (msg.what == 0) {
                LogUtils.logInfo("change password success");
                LogUtils.reportSuccess("change password success.");
                // 修改密码成功的重登录提示
                if (wlanMode) {
                    message = appContext.getString(R.string.change_wlan_pwd_relogin);
                }else {
                    message = appContext.getString(R.string.change_pwd_relogin);
                }
                MyApplication.getInstance().showReloginDialog(InverterConfig.getCurrentActivity(), message);
            } else {
                message = appContext.getResources().getString(R.string.change_fail);
                String errMsg = "";
                // Picks the code table by mode. Login mode 3 or WLAN mode reads WLAN-style codes
                // through getFailMessage, and every other mode reads getErrorMessage codes. This
                // matches the choice of command builder in onClick.
                if (MyApplication.getLoginMode() == 3 || wlanMode) {
                    errMsg = getFailMessage(msg.what);
                } else {
                    errMsg = getErrorMessage(msg.what);
                }
                // The check runs after the lookup above has possibly raised failCount. When the
                // fifth counted wrong-old-password reply arrives, the count goes from 4 to 5, is
                // reset to 0, and the forced-exit dialog opens. The error toast below still
                // appears.
                if (failCount >= 5) {
                    failCount = 0;
                    if (appContext != null) {
                        new TipDialog(appContext,
                                appContext.getString(R.string.authentication_failed_and_exit), true, false) {
                            @Override
                            public void onPositiveClick() {
                                super.onPositiveClick();
                                // The app exits only after the user confirms the dialog.
                                MyApplication.exitAppWithoutDialog(100);
                            }
                        }.show();
                    }
                }
                LogUtils.logInfo("change password fail" + msg.what);
                LogUtils.logInfo("change password fail.");
                ToastUtil.showToast(errMsg);
            }
        }
    };

    // 新密码输入长度
    private int newPswLength = 0;
    /**
     * These are the old, new and confirmation password fields. onDestroy nulls most of the view
     * fields, so listeners must not fire after destruction.
     */
    private EditText oldPswEdit, newPswEdit, againPswEdit;
    private TextView confirmButton;
    private ImageView backButton;
    private ImageView oldPswCheck, newPswCheck, againPswCheck;
    private LinearLayout mainLayout;
    /**
     * Only checkNewPsw sets this flag, and it is true only when the new password has passed every
     * rule there. onClick refuses to send while it is false.
     */
    private boolean newPswValid = false;
    private TextView titleView;
    /**
     * This is static so the static handler and buildWlanChangeCmd can read it. initFromIntent sets
     * it and onDestroy clears it.
     */
    private static boolean wlanMode; // 判断是不是wifi直连时修改密码
    /**
     * The defaults give a range of 6 to 20 characters, and initFromIntent widens it to 8 to 30 for
     * WLAN changes. Both bounds are inclusive in checkNewPsw.
     */
    private int maxPswLength = 20;
    private int minPswLength = 6;
    private String hintText = "";
    /**
     * This task exists only in WLAN mode and is cancelled in onDestroy.
     */
    private HeartbeatSender heartbeatTask; // 心跳
    /**
     * Holds the previous screen's result, which setResultForCaller hands back when the user
     * leaves.
     */
    private Serializable registerResult = null; // 登录结果
    private static Context appContext;
    /**
     * This is a new RegisterData created for every reply chunk in handleResponse; it carries an
     * error text only when a short failure reply arrives.
     */
    private static RegisterData resultHolder; // 应答数据对象
    /**
     * The background send thread polls this flag. handleResponse and messageHandler set it to
     * true, and each send method sets it back to false before sending.
     */
    private static boolean responseReceived; // 是否收到应答
    /**
     * Reply bytes build up here across handleResponse calls until enough have arrived to parse.
     * The field is reset to null before each send.
     */
    private static byte[] responseBytes; // 应答字节数组
    /**
     * Built on the UI thread in onClick and read by the worker thread started there.
     */
    byte[] sentCommand = null; // 发送命令
    /**
     * Holds the hex form of 16 random bytes. A new value is made for each WLAN command and
     * appended to the end of the frame.
     */
    static String ivValue = ""; // iv向量

    /**
     * 只允许输入数字和字母
     */
    private static NumberKeyListener alnumKeyListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            return "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
        }

        @Override
        public int getInputType() {
            return 12288;
        }
    };

    /**
     * 实现界面-修改密码的过程
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setAppContext runs first so the static code can resolve strings. initFromIntent must run
        // before initViews, because initViews reads wlanMode and hintText.
        super.onCreate(savedInstanceState);
        setAppContext(this);
        setContentView(R.layout.smartlogger_change_psd);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        initFromIntent();
        initViews();
        // 禁止截屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        // Only WLAN mode keeps a repeating heartbeat on the data client while this screen is open.
        if (wlanMode) {
            heartbeatTask = new HeartbeatSender();
            // 启动心跳任务
            TaskScheduler.scheduleRepeating(heartbeatTask, 10000L);
        }
    }

    /**
     * 获取前一个activity传过来的数据
     */
    private void initFromIntent() {
        // The fields are read in this order: registerResult, then the mode, then the WLAN-specific
        // length limits and hint.
        Intent intent = getIntent();
        if (intent != null) {
            registerResult = intent.getSerializableExtra("registerResult");
        }

        // Resets the static flag so a WLAN value left by an earlier instance does not carry into a
        // normal session.
        wlanMode = false; // 用来判断是否通过wifi连接进行密码修改
        hintText = getString(R.string.input_slpd_hint);
        int isWlanChange = intent.getIntExtra("WLAN_Change_Password", 0);
        if (isWlanChange == 1) {
            wlanMode = true;
            // Switching the login mode to 3 also sends later reply parsing to parseWlanResult and
            // error lookup to getFailMessage.
            MyApplication.setLoginMode(3);

            hintText = getString(R.string.wlan_input_slpd_hint);
            minPswLength = 8;
            maxPswLength = 30;

            // 检查是否连接WIFI
            ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // With no Wi-Fi, the screen stays open with WLAN limits, but ConnectService is not
            // started and only a dialog is shown.
            if (!wifiInfo.isConnected()) { // 当前网络不是WIFI
                ProgressUtil.hideProgress();
                ToastUtil.showDialog(getString(R.string.please_connection_wifi));
                return;
            }
            // Starts ConnectService with the TAG extra 1126 only after Wi-Fi is confirmed.
            Intent serviceIntent = new Intent(this, ConnectService.class);
            serviceIntent.putExtra("TAG", 1126);
            this.startService(serviceIntent);
        }
    }

    /**
     * 实现界面-修改密码的过程
     */
    private void initViews() {
        // Both header views sit inside head_layout_id. The title depends on wlanMode, which is
        // already set by this point.
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        String tmpTitle = getResources().getString(R.string.change_password);
        if (wlanMode) {
            tmpTitle = getResources().getString(R.string.change_wlan_passwork);
        }
        titleView.setText(tmpTitle);
        oldPswCheck = findViewById(R.id.old_psw_check);
        newPswCheck = findViewById(R.id.new_psw_check);
        againPswCheck = findViewById(R.id.new_repsw_check);
        oldPswEdit = findViewById(R.id.old_psw);
        newPswEdit = findViewById(R.id.new_psw);
        againPswEdit = findViewById(R.id.again_psw);
        // Gives all three fields the shared selection callback from ChangePSW for their
        // text-selection action mode.
        newPswEdit.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        againPswEdit.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        oldPswEdit.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        // 原始密码监听器
        setupOldPswListener();
        // 新密码监听器
        setupNewPswListeners();
        // 再次输入密码监听器
        setupAgainPswListeners();
        confirmButton = (TextView) findViewById(R.id.confirm_btn);

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Tapping the empty background hides the keyboard. Any view's window token in this window
        // works, and the confirmation field's token is the one used.
        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService("input_method");
                inputMethodManager.hideSoftInputFromWindow(againPswEdit.getWindowToken(), 0);
            }

        });
        // All three fields share one hint, and the WLAN hint replaces the default one in WLAN
        // mode.
        oldPswEdit.setHint(hintText);
        newPswEdit.setHint(hintText);
        againPswEdit.setHint(hintText);
    }

    /**
     * 再次输入密码监听器
     */
    private void setupAgainPswListeners() {
        /**
         * 再次输入密码输入状态监听器
         */
        againPswEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On focus gain, only the icon's image is refreshed, and only when a new password
            // exists; its visibility is left unchanged. A pass also needs the minimum length.
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // 获得焦点
                if (hasFocus) {
                    if (!TextUtils.isEmpty(newPswEdit.getText().toString())) {
                        if (againPswEdit.getText().toString().equals(newPswEdit.getText().toString())
                                && againPswEdit.getText().length() >= minPswLength) {
                            againPswCheck.setBackgroundResource(R.drawable.check_pass);
                        } else {
                            againPswCheck.setBackgroundResource(R.drawable.check_fail);
                        }
                    }
                }
            }
        });

        /**
         * 再次输入新密码监听器
         */
        againPswEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // 获取并保存新密码输入长度
                newPswLength = newPswEdit.length();
                // The icon is hidden only when both fields are empty. If the confirmation is
                // cleared while a new password remains, the last icon stays.
                if (charSequence == null || "".equals(charSequence.toString())) {
                    if (newPswLength == 0) {
                        againPswCheck.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 获取再次输入的密码
                    String againPsw = charSequence.toString();
                    // A length mismatch shows fail at once without comparing content. For example,
                    // with new "abc12345", typing "abc1234" fails on length, and "abc12345" then
                    // passes in WLAN mode because 8 meets the minimum of 8.
                    if (againPsw.length() == newPswLength) {
                        againPswCheck.setVisibility(View.VISIBLE);
                        // 比较两次输入密码是否相同
                        String newPswStr = "";
                        if (newPswEdit.getText() != null) {
                            newPswStr = newPswEdit.getText().toString();
                        }
                        if (againPsw.equals(newPswStr) && (againPsw.length() >= minPswLength)) {
                            againPswCheck.setBackgroundResource(R.drawable.check_pass);
                        } else {
                            LogUtils.reportSuccess("SmartLogger Change pd:  The pds you entered must be the same. ");
                            againPswCheck.setBackgroundResource(R.drawable.check_fail);
                        }
                    } else {
                        againPswCheck.setVisibility(View.VISIBLE);
                        againPswCheck.setBackgroundResource(R.drawable.check_fail);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * 校验新密码
     */
    private void checkNewPsw()
    {
        // The checks run in order: the length range, then Chinese characters, then the
        // PasswordRules character set, then inequality to the raw old password. The first failure
        // shows the fail icon, clears newPswValid and returns. For example, "abc" in normal mode
        // fails at once because 3 is less than 6.
        String newPswStr = newPswEdit.getText().toString();

        String oldPswStr = "";
        if (oldPswEdit.getText() != null) {
            oldPswStr = oldPswEdit.getText().toString();
        }
        // An empty field hides the icon and leaves the flag false, so confirm cannot pass.
        if (!TextUtils.isEmpty(newPswStr)) {
            if (newPswStr.length() > maxPswLength || newPswStr.length() < minPswLength) {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
                return;
            }
            // 校验新密码是否包含汉字
            if (PasswordRules.containsChinese(newPswStr)) {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
                return;
            }
            // 校验新密码字符是否合法
            if (!PasswordRules.isValidChars(newPswStr)) {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
                return;
            }
            // 比较新旧密码
            if (oldPswStr.equals(newPswStr)) {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                newPswValid = false;
            } else {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_pass);
                newPswValid = true;
            }
        } else {
            newPswCheck.setVisibility(View.INVISIBLE);
            newPswValid = false;
        }

    }

    /**
     * 设置新密码监听器
     */
    private void setupNewPswListeners() {
        // On focus loss, this runs the same rules as checkNewPsw in the same order, but it reports
        // the first broken rule through showExitDialog with a matching message instead of changing
        // the icon or the flag.
        newPswEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    String newPswStr = newPswEdit.getText().toString();
                    String oldPswStr = "";
                    if (oldPswEdit.getText() != null) {
                        oldPswStr = oldPswEdit.getText().toString();
                    }
                    if (!TextUtils.isEmpty(newPswStr)) {
                        // For this rule the dialog text is the mode's hint, which states the
                        // length limits.
                        if (newPswStr.length() > maxPswLength || newPswStr.length() < minPswLength) {
                            MyApplication.showExitDialog(SmartLoggerChangePwd.this,
                                    hintText);
                            return;
                        }
                        // 校验新密码是否包含汉字
                        if (PasswordRules.containsChinese(newPswStr)) {
                            MyApplication.showExitDialog(SmartLoggerChangePwd.this,
                                    getResources().getString(R.string.change_pwd_cn_error));
                            return;
                        }
                        // 校验新密码字符是否合法
                        if (!PasswordRules.isValidChars(newPswStr)) {
                            MyApplication.showExitDialog(SmartLoggerChangePwd.this,
                                    getResources().getString(R.string.change_pwd_char_error));
                            return;
                        }
                        // 比较新旧密码
                        if (oldPswStr.equals(newPswStr)) {
                            MyApplication.showExitDialog(SmartLoggerChangePwd.this,
                                    getResources().getString(R.string.change_pwd_user_error));
                        }
                    }
                }
            }
        });

        /**
         * 新密码输入的监听事件
         */
        newPswEdit.addTextChangedListener(new TextWatcher() {
            // Each change re-runs checkNewPsw, so newPswValid always matches the current text of
            // the new-password field.
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (TextUtils.isEmpty(newPswEdit.getText())) {
                    newPswCheck.setVisibility(View.INVISIBLE);
                }
                checkNewPsw();
                int tmpNewPswLength = againPswEdit.length();
                // Only refreshes the confirmation icon when the confirmation field already has
                // text. Here againPsw holds the new-password text and newPswStr holds the
                // confirmation text. Unlike the confirmation-field watcher, this comparison does
                // not apply the minimum length.
                if (charSequence != null && !"".equals(charSequence.toString()) && tmpNewPswLength > 0) {
                    // 获取新输入的密码
                    String againPsw = charSequence.toString();
                    if (againPsw.length() == tmpNewPswLength) {
                        againPswCheck.setVisibility(View.VISIBLE);
                        // 比较两次输入密码是否相同
                        String newPswStr = "";
                        if (againPswEdit.getText() != null) {
                            newPswStr = againPswEdit.getText().toString();
                        }
                        if (againPsw.equals(newPswStr)) {
                            againPswCheck.setBackgroundResource(R.drawable.check_pass);
                        } else {
                            LogUtils.reportSuccess("2 Change pd:  The pds you entered must be the same. ");
                            againPswCheck.setBackgroundResource(R.drawable.check_fail);
                        }
                    } else {
                        againPswCheck.setVisibility(View.VISIBLE);
                        againPswCheck.setBackgroundResource(R.drawable.check_fail);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * 原始密码监听器
     */
    private void setupOldPswListener() {
        /**
         * 原始密码输入的监听事件
         */
        oldPswEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The old-password icon checks only the minimum length for the mode, not the
                // maximum or the character set.
                if (charSequence == null || "".equals(charSequence.toString())) {
                    oldPswCheck.setVisibility(View.INVISIBLE);
                } else {
                    if (charSequence.toString().length() >= minPswLength) {
                        oldPswCheck.setVisibility(View.VISIBLE);
                        oldPswCheck.setBackgroundResource(R.drawable.check_pass);
                    } else {
                        oldPswCheck.setVisibility(View.VISIBLE);
                        oldPswCheck.setBackgroundResource(R.drawable.check_fail);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
    }

    /**
     * Returns true for null or "". Unlike TextUtils.isEmpty, it does not treat other empty
     * CharSequences specially, since it accepts only Strings.
     */
    boolean isNullOrEmpty(String text) {
        boolean empty = false;
        if (text == null || text.equals("")) {
            empty = true;
        }
        return empty;
    }

    /**
     * OnClick监听器
     */
    @SuppressLint("DefaultLocale")
    @Override
    public void onClick(View view) {
        // Back returns registerResult to the caller before finishing. Confirm runs its guards in
        // order, and each failing guard shows a toast and returns before any command is built.
        if (view.getId() == R.id.back_bt) {
            setResultForCaller();
            finish();
        } else if (view.getId() == R.id.confirm_btn) {
            if (isNullOrEmpty(oldPswEdit.getText().toString()) || isNullOrEmpty(newPswEdit.getText().toString())) {
                ToastUtil.showLongToast(getResources().getString(R.string.str_pd_empty_msg));
                return;
            }

            // This floor is fixed at 6 in every mode. WLAN's minimum of 8 for the new password is
            // enforced through newPswValid, and the old password is held only to 6 here.
            if (oldPswEdit.getText().toString().length() < 6 || newPswEdit.getText().toString().length() < 6) {
                ToastUtil.showLongToast(hintText);
                return;
            }
            if (!newPswEdit.getText().toString().equals(againPswEdit.getText().toString())) {
                ToastUtil.showLongToast(getResources().getString(R.string.no_same));
                return;
            }
            if (!newPswValid) { // 新密码未通过密码校验
                ToastUtil.showLongToast(getResources().getString(R.string.pwd_not_suit));
                return;
            }

            // A second inequality check on trimmed text. For example, "abc123 " and "abc123" pass
            // the raw check in checkNewPsw but fail here.
            boolean pswsDiffer = isPswsDiffer();
            if (!pswsDiffer) {
                newPswCheck.setVisibility(View.VISIBLE);
                newPswCheck.setBackgroundResource(R.drawable.check_fail);
                ToastUtil.showLongToast(getResources().getString(R.string.pwd_not_suit));
                return;
            }
            // 新旧密码至少有两个字符不同
            if (!isPswDiffEnough(oldPswEdit.getText().toString(), newPswEdit.getText().toString())) {
                ToastUtil.showLongToast(getResources().getString(R.string.change_pwd_diff_error));
                return;
            }
            MyApplication app = (MyApplication) getApplication();
            // The user name sent in the frame is the literal "WLAN" in WLAN mode; otherwise it is
            // the application's Wi-Fi name.
            String tmpName = "WLAN";
            if (!wlanMode) {
                tmpName = app.getWifiName();
            }
            final String oldPsw = oldPswEdit.getText().toString();
            final String newPsw = newPswEdit.getText().toString();
            // Uses the same mode test as the reply handler, so the frame layout and the expected
            // reply format stay paired.
            if (MyApplication.getLoginMode() == 3 || wlanMode) {
                sentCommand = buildWlanChangeCmd(tmpName, oldPsw, newPsw);
            } else {
                sentCommand = buildChangeCmd(tmpName, oldPsw, newPsw);
            }
            //修改密码处理
            new Thread() {
                @Override
                public void run() {
                    // 显示等待框
                    ProgressUtil.showWaitDialog(
                            appContext.getResources().getString(R.string.set_config_msg), false);
                    // WLAN mode forces canConnect to true during the retrying send and then
                    // restores the earlier value.
                    if (wlanMode) {
                        // wifi模式下重复发送命令
                        boolean canConnect = MyApplication.canConnect();
                        MyApplication.setCanConnect(true);
                        sendCommandWithRetry(sentCommand);
                        MyApplication.setCanConnect(canConnect);
                    } else {
                        sendCommandOnce(sentCommand);
                    }
                    ProgressUtil.dismissWaitDialog();
                }
            }.start();
        }
    }

    /**
     * 比较新旧密码
     */
    private boolean isPswsDiffer() {
        // Trims both passwords before comparing. If either is empty after trimming, the method
        // returns false, which onClick treats as "not different".
        String oldPswTmp = oldPswEdit.getText().toString().trim();
        String newPswTmp = newPswEdit.getText().toString().trim();
        if (TextUtils.isEmpty(oldPswTmp) || TextUtils.isEmpty(newPswTmp)) {
            return false;
        }
        if (!oldPswTmp.equals(newPswTmp)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 保存应答字节数组
     */
    public static void setResponseBytes(byte[] param) {
        // Copies the array, so later changes to the caller's array do not affect the stored reply.
        // Null clears the buffer so the next reply starts fresh.
        if (param != null) {
            responseBytes = new byte[param.length];
            System.arraycopy(param, 0, responseBytes, 0, param.length);
        } else {
            responseBytes = null;
        }
    }

    /**
     * setResultHolder
     */
    public static void setResultHolder(RegisterData result) {
        SmartLoggerChangePwd.resultHolder = result;
    }

    /**
     * setResponseReceived
     */
    public static void setResponseReceived(boolean received) {
        SmartLoggerChangePwd.responseReceived = received;
    }


    /**
     * 将自定义命令发送到接口
     */
    public void sendCommandWithRetry(byte[] command) {
        // The wait is five windows of 100 polls each, every poll sleepMillis(50), which comes to
        // about 25 s. The command is sent six times in all: once before the loop and once after
        // each window. The method returns as soon as responseReceived turns true, and it toasts a
        // timeout only after the last send.
        final int commandResponseMaxTimeout = 5;
        final int commandSleepTime = 50;
        // The reply state is cleared before sending, so a stale reply cannot end the wait early or
        // be merged with this one.
        setResponseReceived(false);
        setResponseBytes(null);
        setResultHolder(null);
        // The application's ip-address field is set to the marker "ChangePwd" for this exchange;
        // handleResponse switches it to "heartbeatRigester" once a reply is handled.
        MyApplication.getInstance().setIpAddress("ChangePwd");
        BluetoothSender bs = BluetoothSender.getInstance();
        try {
            bs.sendBytes(command);
        } catch (Exception e) {
            LogUtils.logInfo("sendCommand fail ;" + e.getMessage());
        }
        for (int i = 0; i < commandResponseMaxTimeout; i++) {
            for (int j = 100; j > 0; j--) {
                if (!responseReceived) {
                    DeviceCapabilityService.sleepMillis(commandSleepTime);
                } else {
                    return;
                }
            }
            try {
                bs.sendBytes(command);
            } catch (Exception e) {
                LogUtils.logInfo("sendCommand fail ;" + e.getMessage());
            }
        }
        if (appContext != null) {
            ToastUtil.showLongToast(appContext.getResources().getString(R.string.response_timeout_msg));
        }
    }

    /**
     * 将自定义命令发送到接口
     */
    public void sendCommandOnce(byte[] command) {
        // Sends the command once and makes 100 polls with sleepMillis(50), about 5 s in total,
        // before toasting a timeout. A failed send is only logged, and the wait still runs in
        // full.
        final int commandResponseTimeout = 100;
        final int commandSleepTime = 50;
        setResponseReceived(false);
        setResponseBytes(null);
        setResultHolder(null);
        MyApplication.getInstance().setIpAddress("ChangePwd");
        BluetoothSender bs = BluetoothSender.getInstance();
        try {
            bs.sendBytes(command);
        } catch (Exception e) {
            LogUtils.logInfo("sendCommand faliled:" + e.getMessage());
        }
        for (int i = 0; i < commandResponseTimeout; i++) {
            if (!responseReceived) {
                DeviceCapabilityService.sleepMillis(commandSleepTime);
            } else {
                return;
            }
        }
        if (appContext != null) {
            ToastUtil.showLongToast(appContext.getResources().getString(R.string.response_timeout_msg));
        }
    }

    /**
     * 构造wlan模式下的修改密码命令
     */
    public static byte[] buildWlanChangeCmd(String userNameStr, String oldPwdStr, String newPwdStr) {
        // A fresh IV is made for every command. The old password is encrypted with its type tag
        // "OLD_PSW" and the new password with "NEW_PSW". If encryption fails, the method gets null
        // instead of a hex string.
        ivValue = generateIv();
        String oldPwdAES = encryptOldPsw(oldPwdStr, newPwdStr, "OLD_PSW");
        String newPwdAES = encryptNewPsw(oldPwdStr, newPwdStr, "NEW_PSW");
        byte lengthValue = 0;
        try {
            // The 6 counts the six one-byte fields: the three password lengths, the role, the name
            // length and the IV length. For example, 32 + 32×2 + 6 + 4 ("WLAN") + 16 = 122. The
            // byte cast keeps only the low 8 bits, so a total of 300 would be sent as 44.
            int totalLength = PasswordCipher.hexToBytes(oldPwdAES).length
                    + PasswordCipher.hexToBytes(newPwdAES).length * 2 + 6 + (byte) userNameStr.getBytes("UTF-8").length
                    + PasswordCipher.hexToBytes(ivValue).length;
            lengthValue = (byte) totalLength;
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("creatCmdWifi UnsupportedEncodingException e:" + e.toString());
        }

        ByteBuffer2 buffer = new ByteBuffer2();

        // head
        if (wlanMode) {
            // FrameHead is shared state, so setting the head here also changes what any later
            // frame reads from getHead.
            FrameHead.setHead((byte) 0xfa);
        } else {
            FrameHead.setHead((byte) 0x00);
        }
        // The layout is head, 0x41, 0x26, length, then the old, new and repeated new ciphertexts,
        // each with a length prefix, then role 0x01, the length-prefixed UTF-8 name and the
        // length-prefixed IV, and finally the CRC.
        buffer.appendByte(FrameHead.getHead());

        // cmdType
        buffer.appendByte((byte) 0x41);
        // cmdId
        buffer.appendByte((byte) 0x26);
        // length
        buffer.appendByte(lengthValue);
        // oldPwd
        buffer.appendByte((byte) (PasswordCipher.hexToBytes(oldPwdAES).length));
        buffer.appendBytes(PasswordCipher.hexToBytes(oldPwdAES));
        // newPwd
        buffer.appendByte((byte) (PasswordCipher.hexToBytes(newPwdAES).length));
        buffer.appendBytes(PasswordCipher.hexToBytes(newPwdAES));
        // againPwd
        buffer.appendByte((byte) (PasswordCipher.hexToBytes(newPwdAES).length));
        buffer.appendBytes(PasswordCipher.hexToBytes(newPwdAES));
        // role
        buffer.appendByte((byte) (0x01));
        // user name length
        try {
            buffer.appendByte((byte) (userNameStr.getBytes("UTF-8").length));
            buffer.appendBytes(userNameStr.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("uName UnsupportedEncodingException e:" + e.toString());
        }
        // ivValue length
        buffer.appendByte((byte) (PasswordCipher.hexToBytes(ivValue).length));
        buffer.appendBytes(PasswordCipher.hexToBytes(ivValue));

        // crc
        buffer.appendInt(
                DataCodec.crc16(buffer.getBuffer(), 0, buffer.getBuffer().length - 1));

        return buffer.getBuffer();
    }

    /**
     * Calls PasswordCipher.encryptPassword on the SHA-256 digests of both passwords, with the new
     * password's digest first. Returns the hex cipher text, or null if encryptPassword throws.
     */
    private static String encryptOldPsw(String oldPwdStr, String newPwdStr, String tmpType) {
        String newPwdSha256 = DigestUtil.sha256Digest(newPwdStr, "SHA-256");
        String oldPwdSha256 = DigestUtil.sha256Digest(oldPwdStr, "SHA-256");

        try {
            String oldPwdAES = PasswordCipher.encryptPassword(newPwdSha256, oldPwdSha256, tmpType);
            LogUtils.logInfo("Old PSW AES Cipher is Calc OK!");

            return oldPwdAES;
        } catch (Exception e) {
            LogUtils.logInfo("Old PSW AES Cipher is Calc failed!");
            return null;
        }
    }

    /**
     * 加密新密码
     */
    public static String encryptNewPsw(String oldPwdStr, String newPwdStr, String tmpType) {
        // Unlike encryptOldPsw, this passes the plain new password with the SHA-256 digest of the
        // old one. Returns null on any exception.
        String oldPwdSha256 = DigestUtil.sha256Digest(oldPwdStr, "SHA-256");

        try {
            String newPwdAES = PasswordCipher.encryptPassword(oldPwdSha256, newPwdStr, tmpType);
            LogUtils.logInfo("New PSW AES Cipher is Calc OK!");

            return newPwdAES;
        } catch (Exception e) {
            LogUtils.logInfo("New PSW AES Cipher is Calc failed!");
            return null;
        }
    }


    /**
     * Makes 16 bytes from SecureRandom, which give 32 hex characters, and also saves them under
     * "ivValue" through PreferenceHelper before returning.
     */
    private static String generateIv() {
        byte[] iv = new byte[16];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(iv);
        String value = PasswordCipher.bytesToHex(iv);
        PreferenceHelper.getInstance().putString("ivValue", value);

        return value;
    }

    /**
     * 构造修改密码命令
     */
    public static byte[] buildChangeCmd(String userNameStr, String oldPwdStr, String newPwdStr) {
        // The layout is head 0, 0x41, 0x17, length, a zero digest length, then the name, old
        // password and new password, each with a one-byte length prefix, and finally a
        // little-endian CRC16.
        ByteStream stream = new ByteStream();
        // head
        FrameHead.setHead((byte) 0);
        stream.writeByte(FrameHead.getHead());
        // cmdType=0x41
        DataCodec.encodeParameter(stream, 0x41, 1, 1);
        // cmdId=0x17
        DataCodec.encodeParameter(stream, 0x17, 1, 1);
        try {
            // length 原始密码长度+新密码+用户名
            int length = userNameStr.getBytes("UTF-8").length + oldPwdStr.getBytes("UTF-8").length
                    + newPwdStr.getBytes("UTF-8").length + 0x04;
            DataCodec.encodeParameter(stream, length, 1, 1);
            // digestlength
            DataCodec.encodeParameter(stream, 0, 1, 1);
            // 用户名长度
            DataCodec.encodeParameter(stream, userNameStr.getBytes("UTF-8").length, 1, 1);
            // 用户名
            DataCodec.encodeParameter(stream, userNameStr, 3, userNameStr.getBytes("UTF-8").length);
            //原始密码长度
            DataCodec.encodeParameter(stream, oldPwdStr.getBytes("UTF-8").length, 1, 1);
            // 密码
            DataCodec.encodeParameter(stream, oldPwdStr, 3, oldPwdStr.getBytes("UTF-8").length);
            //新密码长度
            DataCodec.encodeParameter(stream, newPwdStr.getBytes("UTF-8").length, 1, 1);
            // 密码
            DataCodec.encodeParameter(stream, newPwdStr, 3, newPwdStr.getBytes("UTF-8").length);

            // crc16
            stream.writeIntAsShortLE(DataCodec.crc16(stream.copyData(), 0,
                    stream.copyData().length - 1));

        } catch (Exception e) {
            // On an exception, the frame returned holds only the bytes written before it.
            LogUtils.logNotice(e.getMessage());
        }
        return stream.copyData();
    }

    /**
     * 收到修改密码的应答
     */
    public static void handleResponse(byte[] response) {
        // May be called once per incoming chunk. Each call appends the chunk to responseBytes and
        // then decides whether the reply is complete.
        resultHolder = new RegisterData();
        setResponseBytes(ByteArrays.concat(responseBytes, response));
        // An exact 5-byte reply with 0xc1 at index 1 counts as a failure reply. resultCode stays
        // -1, so the handler shows the generic failure text.
        boolean requestFailed = responseBytes.length == 5 && responseBytes[1] == (byte) 0xc1;
        resultCode = -1;
        // Parsing starts only once more than 6 bytes have arrived. Login mode 1 uses the
        // fixed-offset parser, and every other mode uses the CRC-checked parser.
        if (responseBytes.length > 6) {
            if (MyApplication.getLoginMode() == 1) {
                resultCode = parseSimpleResult();
            } else {
                resultCode = parseWlanResult();
            }
        } else if (requestFailed) {
            resultHolder.setErrMsg(appContext.getResources().getString(R.string.change_fail));
        } else {
            // An incomplete reply returns without setting the flag, so the sender keeps waiting
            // for the next chunk.
            return;
        }
        responseReceived = true;
        // The flag is set before posting so the worker thread can stop polling, and the handler
        // then reports the code on its looper.
        messageHandler.sendEmptyMessage(resultCode);
        MyApplication.getInstance().setIpAddress("heartbeatRigester");
    }

    /**
     * 校验命令类型和命令字后解析执行结果
     */
    private static byte parseSimpleResult() {
        // The result is byte 4 if it is nonzero, otherwise byte 5, where 0 means success. For
        // example, result bytes 0x00 and 0x06 give 6, which is the wrong-old-password case. If
        // bytes 1 and 2 are not 0x41 and 0x17, the method returns -1.
        final byte[] expected = {(byte) 0x41, 0x17};
        final int commandTypeIndex = 1;
        final int commandIdIndex = 2;
        final int authCodeIndex = 4;
        boolean checkResultFlag = true;
        if (responseBytes[commandTypeIndex] != expected[0] || responseBytes[commandIdIndex] != expected[1]) {
            checkResultFlag = false;
        }
        if (!checkResultFlag) {
            return -1;
        }
        // 判断执行结果
        if (responseBytes[authCodeIndex] != responseBytes[authCodeIndex + 1]) {
            if (responseBytes[authCodeIndex] != 0) {
                return responseBytes[authCodeIndex];
            } else {
                return responseBytes[authCodeIndex + 1];
            }
        } else {
            if (responseBytes[authCodeIndex] != 0) {
                return responseBytes[authCodeIndex];
            } else {
                return 0;
            }
        }
    }

    /**
     * 校验CRC后解析执行结果
     */
    private static byte parseWlanResult() {
        ByteStream stream = new ByteStream();
        stream.appendArray(responseBytes);
        // The last two bytes hold the received checksum. The first byte is skipped, and the next
        // byte is read as the response type.
        int descrypt = stream.readShortFromEnd();
        stream.readBytes(1);
        String responseType = DataCodec.formatValue(stream, 1, 1);
        try {
            // parseInt reads the formatted type as a decimal number, so it must come out as 65 to
            // match 0x41.
            int responseTypeInt = Integer.parseInt(responseType);
            ByteStream stream1 = new ByteStream();
            stream1.appendBytes(responseBytes, responseBytes.length - 2);
            byte[] responseBytesTmp = stream1.copyData();
            // The CRC is recomputed over everything except the trailing two bytes and must equal
            // the received value before the last byte in front of the CRC is returned as the
            // result code.
            int crc16 = DataCodec.crc16(responseBytesTmp, 0, responseBytesTmp.length - 1);
            if (responseTypeInt == 0x41 && crc16 == descrypt) {
                // Only a successful match clears the buffer. A mismatch or an exception returns -1
                // and keeps the bytes.
                responseBytes = null;
                return responseBytesTmp[responseBytesTmp.length - 1];
            }
        } catch (Exception e) {
            LogUtils.logNotice("Change pwd fail:" + e.toString());
        }
        return -1;
    }

    /**
     * 获得修改密码失败的消息
     */
    private static String getFailMessage(int result) {
        // The generic failure text is the fallback for any code not listed. Only 0x01, the
        // old-password failure, raises failCount.
        String errMsg = appContext.getResources().getString(R.string.change_fail);
        switch (result) {
            case 0x01: {
                errMsg = appContext.getResources().getString(R.string.oldpsw_nopass);
                failCount++;
                break;
            }

            case 0x02: {
                // Code 0x02 reuses the WLAN hint text, which states the password length limits.
                errMsg = appContext.getResources().getString(R.string.wlan_input_slpd_hint);
                break;
            }
            case 0x05:
            case 0x03: {
                errMsg = appContext.getResources().getString(R.string.pwd_not_suit);
                break;
            }
            case 0x04: {
                errMsg = appContext.getResources().getString(R.string.change_pwd_user_error);
                break;
            }
            default:
        }
        return errMsg;
    }

    /**
     * 判断修改密码错误的原因
     */
    static String getErrorMessage(int result) {
        // Maps result codes for the normal mode. Code 0x06 raises failCount toward the forced
        // exit, and any unlisted code is logged and shown as the generic failure.
        String errMsg;
        switch (result) {
            case 0x00: {
                errMsg = appContext.getResources().getString(R.string.change_succed);
                break;
            }
            case 0x01: {
                errMsg = appContext.getResources().getString(R.string.file_fail);
                break;
            }
            case 0x03: {
                errMsg = appContext.getResources().getString(R.string.invalid_user);
                break;
            }
            case 0x06: {
                errMsg = appContext.getResources().getString(R.string.oldpsw_nopass);
                failCount++;
                break;
            }
            case 0x0B: {
                errMsg = appContext.getResources().getString(R.string.change_pwd_diff_error);
                break;
            }
            case 0x12: {
                errMsg = appContext.getResources().getString(R.string.reset_password18);
                break;
            }
            default: {
                errMsg = appContext.getResources().getString(R.string.change_fail);
                LogUtils.logInfo("default result:" + result);
                break;
            }
        }
        return errMsg;
    }

    /**
     * onDestroy
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 释放messageHandler
        if (messageHandler != null) {
            messageHandler.removeCallbacksAndMessages(null);
        }
        // The static reply state and context are cleared so a later instance, or a late reply,
        // does not see this session's data. The heartbeat is cancelled, and wlanMode goes back to
        // false.
        setResponseBytes(null);
        setResultHolder(null);
        oldPswEdit = null;
        againPswEdit = null;
        confirmButton = null;
        backButton = null;
        oldPswCheck = null;
        newPswCheck = null;
        againPswCheck = null;
        mainLayout = null;
        titleView = null;
        setAppContext(null);
        registerResult = null;
        if (heartbeatTask != null) {
            heartbeatTask.cancelFuture(true);
            heartbeatTask = null;
        }
        wlanMode = false;
    }

    /**
     * Static code reads this context for strings and dialogs. Passing null after destroy stops the
     * paths that check appContext for null from using it.
     */
    public static void setAppContext(Context con) {
        appContext = con;
    }

    /**
     * 将前一个页面的参数返回
     */
    private void setResultForCaller() {
        // Works only once, because registerResult is cleared after it is attached, so later calls
        // leave the result unchanged.
        if (registerResult != null) {
            Intent intent = new Intent();
            intent.putExtra("registerResult", registerResult);
            this.setResult(RESULT_OK, intent);
            registerResult = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns the stored result and finishes, then still passes the key to the
        // superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResultForCaller();
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counts differing characters across the shorter length, then adds the difference in lengths.
     * "abc123" against "abc124" gives 1 and fails, while "abc123" against "abc1245" gives 1 + 1 =
     * 2 and passes. The count is symmetric, so swapping the two arguments does not change the
     * result.
     */
    private boolean isPswDiffEnough(String newPsw, String oldPsw) {
        if (TextUtils.isEmpty(newPsw) || TextUtils.isEmpty(oldPsw)) {
            return false;
        }
        char[] oldPswArr = newPsw.toCharArray();
        char[] oldChangeArr = oldPsw.toCharArray();
        int minLength = Math.min(oldPswArr.length, oldChangeArr.length);
        int diffCount = 0;
        for (int i = 0; i < minLength; i++) {
            if (oldPswArr[i] != oldChangeArr[i]) {
                diffCount++;
            }
        }
        diffCount += Math.abs(oldPswArr.length - oldChangeArr.length);
        return diffCount >= 2 ? true : false;

    }

    /**
     * 心跳
     */
    class HeartbeatSender extends ScheduledTask {
        /**
         * This is an inner class, so each instance belongs to the activity that created it;
         * onCreate schedules it only in WLAN mode.
         */
        public HeartbeatSender() {
        }

        @Override
        public void run() {
            // Each run sends a one-byte zeroed array through the data client's sendWithoutCheck,
            // with 150 and null as the remaining arguments.
            byte[] heartbeat = new byte[1];
            MyApplication app = MyApplication.getInstance();
            app.getDataClient().sendWithoutCheck(heartbeat, 150, null);
            LogUtils.logInfo("send heart is done");
        }
    }
}
