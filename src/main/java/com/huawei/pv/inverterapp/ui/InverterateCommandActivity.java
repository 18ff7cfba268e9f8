/*
 * Builds a list of command steps for one of three script kinds, chosen by the buildScriptType
 * extra as 0, 1 or 2. It saves that list, then writes it as a text command file in the command
 * store directory. Most UI work goes through messageHandler: the save button sends message 12
 * itself or opens a PasswordDialog that is given the same handler. Message 12 saves the
 * configuration on a worker thread and then sends 7. Message 7 writes the command file and answers
 * with 11 (path dialog), 13 (nothing to write) or a failure toast. Local broadcasts received after
 * onResume become messages 400, 6 and 10, while commandList is shared with CommandAdapter and
 * mirrored into InvertCommandConfig's pending-item set as rows change.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.adapter.CommandAdapter;
import com.huawei.pv.inverterapp.ui.dialog.PasswordDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.CommonConstants;
import com.huawei.pv.inverterapp.util.InvertCommandConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.PbkdfEncryptor;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.UpgradeFileUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Configure main action class
 * 
 */
public class InverterateCommandActivity extends BaseActivity {
    private ListView commandListView = null;

    /**
     * Passed once to LayoutUtil.adaptLayout in onCreate; kept only so onDestroy can drop the
     * reference.
     */
    private LinearLayout mainLayout = null;

    private ImageView backButton;

    private LinearLayout updateVersionLayout;

    // command list
    private List<HashMap<String, String>> commandList = new ArrayList<HashMap<String, String>>();

    /**
     * Built in initCommandList over the same list object, so changes to commandList appear after
     * notifyDataSetChanged without a new adapter.
     */
    private CommandAdapter commandAdapter;

    private TipDialog confirmDialog = null;

    /**
     * When true, saving first asks for credentials in a PasswordDialog, and the inverter file
     * carries the user name and password taken from message 12.
     */
    private boolean isFromToolSet = false;

    /**
     * Filled from the str1 and str2 entries of message 12's bundle only in tool-set mode;
     * otherwise stays null or keeps an earlier value.
     */
    private String userName;

    private String password;

    /**
     * 0, 1 or 2 from the intent. Kinds 0 and 2 share the inverter file layout and kind 1 uses the
     * logger layout; kind 2 also has its own step limit and file name.
     */
    private int scriptType;

    /**
     * These static captions are set by initButtonLabels. Being static, they are shared by every
     * instance and outlive the activity, so the most recently created screen's script kind decides
     * their values.
     */
    private static String esnCode = "";

    private static String cmdNumber = "";

    private static String cmdName = "";

    private static String cmdValue = "";

    /**
     * Only set for the logger kind. An inverter screen leaves whatever an earlier logger screen
     * stored, or the empty string.
     */
    private static String cmdType = "";

    /**
     * Obtained in onResume and used again by onDestroy to unregister the receiver.
     */
    private LocalBroadcastManager localBroadcastManager;

    MyBroadCastReceiver broadcastReceiver;

    public static String getCmdType() {
        return cmdType;
    }

    public static void setCmdType(String cmdType) {
        InverterateCommandActivity.cmdType = cmdType;
    }

    public static String getEsnCode() {
        return esnCode;
    }

    public static void setEsnCode(String esnCode) {
        InverterateCommandActivity.esnCode = esnCode;
    }

    public static String getCmdNumber() {
        return cmdNumber;
    }

    public static void setCmdNumber(String cmdNumber) {
        InverterateCommandActivity.cmdNumber = cmdNumber;
    }

    public static String getCmdName() {
        return cmdName;
    }

    public static void setCmdName(String cmdName) {
        InverterateCommandActivity.cmdName = cmdName;
    }

    public static String getCmdValue() {
        return cmdValue;
    }

    public static void setCmdValue(String cmdValue) {
        InverterateCommandActivity.cmdValue = cmdValue;
    }

    // hides the progress dialog if it is still showing
    static Runnable dismissProgressTask = new Runnable() {
        // Because run checks isShowing first, posting it after the dialog is already gone does
        // nothing. saveCommandsAsync posts it as an 8-second fallback and posts it at once when a
        // write fails.
        @Override
        public void run() {
            if (ProgressUtil.isShowing()) {
                ProgressUtil.hideProgress();
            }
        }
    };

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it runs on the main looper. Worker threads below send messages here to get UI work back onto
     * that thread. msg.what picks the action, arg1 carries a row position for codes 1 to 3, and
     * obj carries a value or a scroll target.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            final int what = msg.what;
            // Read for every code even where it is unused; a message without arg1 yields 0.
            int pos = Integer.valueOf(msg.arg1);
            switch (what) {
                // Code 1 replaces row pos's value with the String carried in obj.
                case 1:
                    updateCommandItem(msg, pos);
                    break;
                case 2:
                    // add conf
                    addCommandStep(pos);
                    break;
                // Code 3 deletes row pos; removeCommandStep refuses to delete the last remaining
                // row.
                case 3:
                    removeCommandStep(pos);
                    break;
                case 4:
                    // obj is an Integer row index, and a missing obj becomes -1 so no scrolling
                    // happens. For example, obj 3 scrolls smoothly toward row 3, then jumps there
                    // with setSelection.
                    int position = (msg.obj == null) ? -1 : (Integer) msg.obj;
                    if (-1 != position) {
                        commandListView.setSelected(true);
                        commandListView.smoothScrollToPosition(position);
                        commandListView.setSelection(position);
                    }
                    break;
                case 5:
                    // give toast tip
                    ToastUtil.showToast(getResources().getString(
                            R.string.saveresult));
                    break;
                case 6:
                    showConfigureUpdateSuccess();
                    break;
                case 7:
                    saveCommandsAsync();
                    break;
                // Error broadcast relayed by MyBroadCastReceiver; only the error text is passed
                // on, and the bundle's code entry is not read here.
                case 400:
                    Bundle bundle = msg.getData();
                    String errorCode = bundle.getString("error");
                    UpgradeFileUtil.showTip(InverterateCommandActivity.this, errorCode);
                    break;
                case 9:
                    ToastUtil.showToast(getResources().getString(
                            R.string.str_pd_empty_msg));
                    break;
                case 10:
                    showUpgradeTimeout();
                    break;
                case 11:
                    showSaveDialog();
                    break;
                case 12:
                    saveCommandsInBackground(msg);
                    break;
                case 13:
                    showChooseOneCmdHint();
                    break;
                default:
                    LogUtils.logInfo("default case.");
                    break;
            }

            // Runs after every code, including those that did not touch the list, so the ListView
            // is redrawn from commandList after any message.
            if (commandAdapter != null) {
                commandAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Stores the chosen value and its index from getCommandIndex in the row map. It then swaps the
     * pending item: changing a row from A to B removes A and adds B. For a row that had no value
     * yet, oldCmdValue is null.
     */
    private void updateCommandItem(Message msg, int pos) {
        // commandspinner script file get changed
        String commandValue = (String) msg.obj;
        HashMap<String, String> hashMap = commandList.get(pos);
        String oldCmdValue = hashMap.get("attr_value");

        hashMap.put("attr_value", commandValue);
        hashMap.put("attr_value_index",
                InvertCommandConfig.getCommandIndex(commandValue));
        // The map is the same object, so removing and re-inserting it at pos leaves the row order
        // unchanged.
        commandList.remove(pos);
        commandList.add(pos, hashMap);

        InvertCommandConfig.removePendingItem(oldCmdValue);
        InvertCommandConfig.addPendingItem(commandValue);
    }

    /**
     * Reached through message 13 when writing finds no command values. Besides the long toast, it
     * clears any progress dialog left by the save thread.
     */
    private void showChooseOneCmdHint() {
        // 显示提示，提醒用户
        ToastUtil.showLongToast(getString(R.string.choose_one_cmd));
        if (ProgressUtil.isShowing()) {
            // hide progress bar
            ProgressUtil.hideProgress();
        }

    }

    // 保存配置文件
    private void saveCommandsInBackground(Message msg) {
        // Credentials come from the bundle only in tool-set mode; otherwise the fields keep what
        // they held before.
        if (isFromToolSet) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                userName = bundle.getString("str1");
                password = bundle.getString("str2");
            }
        }

        // Runs the configuration save off the main thread. Message 7 is sent only after
        // saveCommandConfig returns, so writing the command file starts after the save has
        // finished.
        new Thread() {
            @Override
            public void run() {
                ProgressUtil.showProgress(
                        getResources().getString(R.string.saving), false);

                InvertCommandConfig.saveCommandConfig(
                        InverterateCommandActivity.this, commandList,
                        scriptType);

                ProgressUtil.hideProgress();
                messageHandler.sendEmptyMessage(7);
            }
        }.start();
    }

    /**
     * Reached through message 11 after a successful write. It tells the user where the file is and
     * offers to open the store directory.
     */
    private void showSaveDialog() {
        String path = getScriptPath(scriptType);
        // Shortens the absolute path so the message starts at the inverterapp folder. For example,
        // /storage/x/inverterapp/cmd/sun_lmt_mgr_cmd.emap becomes
        // inverterapp/cmd/sun_lmt_mgr_cmd.emap. split keeps only the text between the first
        // occurrence and any later one.
        if (path.contains("inverterapp")) {
            path = "inverterapp" + path.split("inverterapp")[1];
        }
        // Closes a dialog left from an earlier save before the reference is replaced, so two
        // dialogs are never stacked.
        if (confirmDialog != null && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
        }
        confirmDialog = new TipDialog(InverterateCommandActivity.this,
                getString(R.string.esn_save_msg) + path, true, true,
                getString(R.string.upgrade_yes),
                getString(R.string.enter_btn)) {
            @Override
            public void onPositiveClick() {
                // The positive button opens FileManagerActivity at the same store directory that
                // getScriptPath builds on, then closes the dialog.
                Intent intent = FileManagerActivity.createIntent(InverterateCommandActivity.this,
                        MyApplication.getCommandStorePath(InverterateCommandActivity.this, scriptType),
                        true, true, -1);
                startActivity(intent);
                dismiss();
            }
        };
        // Neither back nor an outside touch closes it, so the user must press one of its two
        // buttons.
        confirmDialog.setCanceledOnTouchOutside(false);
        confirmDialog.setCancelable(false);
        confirmDialog.show();
        // The progress dialog from the write thread is still up when message 11 arrives, so it is
        // closed here.
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Handles message 10, which the receiver sends for the timeout broadcast.
     */
    private void showUpgradeTimeout() {
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
        ToastUtil.showToast(getResources().getString(
                R.string.upgrade_request_timeout));
    }

    /**
     * Handles message 6, which the receiver sends for the activate-finish broadcast.
     */
    private void showConfigureUpdateSuccess() {
        if (ProgressUtil.isShowing()) {
            ProgressUtil.hideProgress();
        }
        ToastUtil.showToast(getResources().getString(
                R.string.configure_update_success));
    }

    /**
     * 保存用户控制命令确认文件
     */
    private void saveCommandsAsync() {
        // Second save stage, run on a worker thread and started by message 7.
        new Thread() {
            @Override
            public void run() {
                // The delayed post below hides this progress after 8000 ms even if no result
                // message arrives.
                ProgressUtil.showProgress(
                        getResources().getString(R.string.saving), false);

                // 启动一个handler定时器，当保存延时大于8秒时，隐藏掉进度条框
                messageHandler.postDelayed(dismissProgressTask, 8000);
                // 写emap配置文件
                try {
                    // Three outcomes are possible. A written file sends 11 for the path dialog. No
                    // command values sends 13 for the hint. Any other failure, such as an
                    // IOException inside writeCommandFile, hides the progress at once and shows a
                    // failure toast. loadCommandValues is called again here to tell the first two
                    // failure kinds apart.
                    if (writeCommandFile()) {
                        messageHandler.sendEmptyMessage(11);
                    } else if (InvertCommandConfig.loadCommandValues(
                            InverterateCommandActivity.this, scriptType).isEmpty()) {
                        messageHandler.sendEmptyMessage(13);
                    } else {
                        messageHandler.post(dismissProgressTask);
                        ToastUtil.showToast(getString(R.string.build_script_fail));
                    }
                } catch (Exception e) {
                    LogUtils.logInfo("save Exception:" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * 根据脚本类型获取脚本存放路径
     */
    private String getScriptPath(int scriptType) {
        // The store directory for the kind is the base, and a per-kind file name is appended. For
        // a kind other than 0, 1 or 2, the bare directory is returned.
        String scriptDir = MyApplication.getCommandStorePath(this, scriptType);

        if (isInverterScript()) {
            scriptDir += "sun_lmt_mgr_cmd.emap";
        } else if (1 == scriptType) {
            scriptDir += "logger_lmt_mgr_cmd.emap";
        } else if (isPidScript()) {
            scriptDir += "pid_lmt_mgr_cmd.emap";
        }
        LogUtils.logInfo("getScriptPath= " + scriptDir);
        return scriptDir;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // bind broadcast receiver
        if (broadcastReceiver != null && localBroadcastManager != null) {
            // Unregisters a receiver left from an earlier resume before creating a new one, so
            // repeated resumes do not leave two receivers registered.
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
        }
        broadcastReceiver = new MyBroadCastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.huawei.error.msg");
        filter.addAction("com.huawei.check.load.activate.finish");
        filter.addAction("com.huawei.upgrade.timeout");
        // Only the local broadcast manager is used, so only broadcasts sent inside this app
        // through it reach the receiver.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(broadcastReceiver,
                filter);
    }

    /**
     * Turns the three local broadcasts into handler messages so their UI work runs in
     * messageHandler.
     */
    public class MyBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Message msg = new Message();
            // Runs for every broadcast received, before the action is checked.
            ProgressUtil.hideProgress();
            // The error and error_code extras go into a bundle under the keys error and code, sent
            // as message 400.
            if (action != null && action.equals("com.huawei.error.msg")) {
                String error = intent.getStringExtra("error");
                String errorCode = intent
                        .getStringExtra("error_code");
                Bundle bundle = new Bundle();
                bundle.putString("error", error);
                bundle.putString("code", errorCode);
                msg.setData(bundle);
                msg.what = 400;
                messageHandler.sendMessage(msg);
            } else if (action != null
                    && action.equals("com.huawei.check.load.activate.finish")) {
                messageHandler.sendEmptyMessage(6);
            } else if (action != null
                    && action
                            .equals("com.huawei.upgrade.timeout")) {
                messageHandler.sendEmptyMessage(10);
            }
        }
    }

    /**
     * On create.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inverter_command);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        // With no intent, isFromToolSet stays false and scriptType stays 0. An intent without the
        // extras gives true and 0.
        final Intent intent = getIntent();
        if (intent != null) {
            isFromToolSet = intent.getBooleanExtra(
                    "isFromToolSet", true);
            scriptType = intent.getIntExtra("buildScriptType",
                    0);
        }
        // Sets the shared static captions for this screen's script kind.
        initButtonLabels();
        commandListView = (ListView) findViewById(R.id.command_list);

        backButton = (ImageView) (findViewById(R.id.head_layout_id))
                .findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView titleView = (TextView) (findViewById(R.id.head_layout_id))
                .findViewById(R.id.title_view);
        // Kinds outside 0 to 2 keep the title from the layout.
        if (scriptType == 0) {
            titleView.setText(getResources().getString(
                    R.string.inverter_command_setting));
        } else if (1 == scriptType) {
            titleView.setText(getResources().getString(
                    R.string.logger_command_setting));
        } else if (2 == scriptType) {
            titleView.setText(getResources().getString(
                    R.string.pid_command_setting));
        }

        updateVersionLayout = (LinearLayout) findViewById(R.id.updateVersion);
        updateVersionLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Drops rapid repeat taps so one burst of taps cannot start two saves.
                if (ClickDebouncer.isRapidClick()) {
                    return;
                }

                // 用户如果没有选择命令项，则弹出提示信息
                if (!hasAnyCommandValue()) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.choose_one_cmd));
                } else if (!hasNoDuplicateValues()) {
                    // 避免重复选择同样的命令。如果出现重复的命令值，则不允许进行保存
                    ToastUtil.showToast(getResources().getString(
                            R.string.saveresult));
                } else if (isFromToolSet) {
                    // 用户由工具集进入配置信息
                    PasswordDialog passwordDialog = new PasswordDialog(
                            InverterateCommandActivity.this,
                            InverterateCommandActivity.this, messageHandler,
                            true, isInverterType(), isLoggerType());
                    passwordDialog.setCanceledOnTouchOutside(false);
                    passwordDialog.show();
                } else {
                    // Outside tool-set mode no credentials are collected, and saving starts
                    // directly with message 12.
                    messageHandler.sendEmptyMessage(12);
                }
            }
        });

        initCommandList();
    }

    private boolean isLoggerType() {
        if (1 == scriptType) {
            return true;
        }
        return false;
    }

    /**
     * True as soon as any row has a value. Rows added by addCommandStep carry only attr_name until
     * a command is chosen, so a list holding one unchosen step gives false.
     */
    private boolean hasAnyCommandValue() {
        boolean isValueExist = false;

        if (!commandList.isEmpty()) {
            for (int i = 0; i < commandList.size(); i++) {
                if (commandList.get(i).get("attr_value") != null) {
                    isValueExist = true;
                }
            }
        }
        return isValueExist;
    }

    /**
     * 检查命令是否有重复
     */
    private boolean hasNoDuplicateValues() {
        // Rows without a value are skipped, so unchosen rows never count as duplicates. For
        // example, values A, null, A give false, while A, null, B give true.
        boolean noDuplicates = true;
        ArrayList<String> list = new ArrayList<String>();
        for (int i = 0; i < commandList.size(); i++) {
            if (commandList.get(i).get("attr_value") != null) {
                if (!list.contains(commandList.get(i).get("attr_value"))) {
                    list.add(commandList.get(i).get("attr_value"));
                } else {
                    noDuplicates = false;
                }
            }
        }

        return noDuplicates;
    }

    /**
     * 根据命令index得到命令操作label，写入到控制命令原码文件中
     */
    private boolean writeCommandFile() {

        // 1. 检查是否有命令项，没有命令项退出
        List<String> commandLabels = InvertCommandConfig.loadCommandValues(this, scriptType);
        // Returning false here lets saveCommandsAsync tell the no-values case apart and show the
        // choose-one hint.
        if (commandLabels.isEmpty()) {
            return false;
        }

        // 2. 检查配置目录是否存在
        String commandPath = MyApplication.getCommandStorePath(this, scriptType);
        File dirFile = new File(commandPath);
        // A failed mkdirs is only logged. Opening the FileOutputStream below then throws, and the
        // method returns false.
        if (!dirFile.exists() && !dirFile.mkdirs()) {
            LogUtils.logInfo("InverterateCommandActivity mkdirs fail!");
        }

        // 3. 写入文件
        int size = commandLabels.size();
        String filePath = getScriptPath(scriptType);
        File file = new File(filePath);
        // A failed delete is only logged; the FileOutputStream below still truncates an existing
        // file.
        if (file.exists() && !file.delete()) {
            LogUtils.logInfo("InverterateCommandActivity file.delete() fail!");
        }
        FileOutputStream fosFileout = null;
        OutputStreamWriter oswFileWriter = null;
        BufferedWriter bwFileOutputWriter = null;
        try {
            // The streams are chained so the text is encoded as UTF-8 and buffered before it
            // reaches the file.
            fosFileout = new FileOutputStream(file);
            oswFileWriter = new OutputStreamWriter(fosFileout, "UTF-8");
            bwFileOutputWriter = new BufferedWriter(oswFileWriter);

            final String operationType = "operate type ";
            final String user = "user ";
            final String psw = "psw ";
            final String enterDurtion = "validity duration ";
            final String verifyCode = "verify code ";
            // Kinds 0 and 2 get the inverter layout and kind 1 gets the logger layout. The layouts
            // also differ in the date separator, dashes versus dots.
            boolean needWriteFile = isInverterType();

            SimpleDateFormat sdf;
            if (needWriteFile) {
                sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()); // inverter
            } else {
                sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault()); // logger
            }
            Calendar calendar = Calendar.getInstance();
            // The validity stamp is a fixed calendar value, not the current time, so every file
            // carries the same stamp. Milliseconds are not reset, but the format does not print
            // them.
            calendar.set(2050, 11, 31, 23, 59, 59);
            Date producedTime = calendar.getTime();
            // Holds the labels for the log line in the inverter layout, or the text that is signed
            // in the logger layout.
            StringBuffer sb = new StringBuffer();
            
            // Inverter layout, each line ending in CRLF: a user line, a psw line and a validity
            // duration line, then one unprefixed line per label. Outside tool-set mode, user and
            // password are written empty.
            if (needWriteFile) {
                // inverter || PID, write file
                String userName = "";
                String password = "";
                if (isFromToolSet) {
                    userName = this.userName;
                    password = this.password;
                }
                // A non-empty name is lowercased with the US locale so the result does not depend
                // on the device language; an empty name is written as is.
                if (!TextUtils.isEmpty(userName)) {
                    bwFileOutputWriter.append(user + userName.toLowerCase(Locale.US) + "\r\n");
                } else {
                    bwFileOutputWriter.append(user + userName + "\r\n");
                }
                bwFileOutputWriter.append(psw + password + "\r\n");
                bwFileOutputWriter.append(enterDurtion
                        + sdf.format(producedTime) + "\r\n");
                // write command
                for (int k = 0; k < size; k++) {
                    // getOperationLabel maps each saved value to the text written to the file. In
                    // this layout sb collects labels with trailing commas, such as A,B, for
                    // logging only.
                    String label = InvertCommandConfig.getOperationLabel(this,
                            commandLabels.get(k));
                    bwFileOutputWriter.append(label + "\r\n");
                    sb.append(label + ",");
                }
                LogUtils.logInfo("InvertCommand Save: " + sb.toString());
                LogUtils.reportSuccess("InvertCommand Save: " + sb.toString());
            } else {
                // Logger write file
                String userName = this.userName == null ? "" : this.userName;
                // Logger layout: null credentials become empty strings. The password is not
                // written to the file but is one of the signature inputs.
                String password = this.password == null ? "" : this.password;
                // The same formatted string goes into the file and into the signature, so the two
                // match character for character.
                String dateStr = sdf.format(producedTime);

                bwFileOutputWriter.append(user + userName + "\r\n");
                bwFileOutputWriter.append(enterDurtion + dateStr + "\r\n");
                // write command
                for (int k = 0; k < size; k++) {
                    String label = InvertCommandConfig.getOperationLabel(this,
                            commandLabels.get(k));
                    // Each label line is prefixed with operate type, unlike the inverter layout.
                    bwFileOutputWriter.append(operationType + label + "\r\n");
                    // Labels are joined without separators, so labels A and B are signed as AB.
                    sb.append(label);
                }
                // 生成签名
                String StrVerifyCode = PbkdfEncryptor.encryptAll(new String[] {
                        password, dateStr, sb.toString() },
                        5000,
                        256);
                // The verify code line comes last, after every operate type line.
                bwFileOutputWriter.append(verifyCode + StrVerifyCode + "\r\n");
                LogUtils.logInfo("LoggerCommand Save: " + sb.toString());
                LogUtils.reportSuccess("LoggerCommand Save: " + sb.toString());
            }
            // flush writer
            bwFileOutputWriter.flush();

            // end writing file
            bwFileOutputWriter.close();
        } catch (IOException e) {
            // Any write failure returns false, and the finally block still closes the streams.
            LogUtils.logInfo("1 configureFile fail: " + e.getMessage());
            return false;
        } finally {
            // Each layer gets its own try, so one failing close does not skip the others; closing
            // an already closed writer has no effect.
            if (bwFileOutputWriter != null) {
                try {
                    bwFileOutputWriter.close();
                } catch (IOException e) {
                    LogUtils.logInfo("2 configureFile fail: " + e.getMessage());
                }
            }
            if (oswFileWriter != null) {
                try {
                    oswFileWriter.close();
                } catch (IOException e) {
                    LogUtils.logInfo("3 configureFile fail: " + e.getMessage());
                }
            }
            if (fosFileout != null) {
                try {
                    fosFileout.close();
                } catch (IOException e) {
                    LogUtils.logInfo("4 configureFile fail: " + e.getMessage());
                }
            }
            // Runs on success and on failure, so the media scan sees the path even when writing
            // stopped early.
            LogUtils.scanMediaFile(getScriptPath(scriptType));
        }
        // Also reached after mkdirs or delete failures that were only logged, as long as no
        // IOException occurred.
        return true;
    }

    // true=inverter ;false =logger type
    private boolean isInverterType() {
        // Kinds 0 and 2 count as inverter for the file layout, captions, step-limit toasts and the
        // adapter flag.
        return scriptType == 0
                || 2 == scriptType;
    }

    private boolean isInverterScript() {
        return scriptType == 0;
    }

    private boolean isPidScript() {
        return 2 == scriptType;
    }

    private void initButtonLabels() {
        // Inverter-like kinds set four captions; the logger kind also sets cmdType.
        if (isInverterType()) { // inverter type
            setEsnCode(getString(R.string.configure_input));
            setCmdNumber(getString(R.string.configure_export));
            setCmdName(getString(R.string.data_export));
            setCmdValue(getString(R.string.upgrade)); // update
        } else { // logger type
            setEsnCode(getString(R.string.export_log));
            setCmdNumber(getString(R.string.export_files));
            setCmdName(getString(R.string.import_files));
            setCmdValue(getString(R.string.upgrade_logger)); // update
            setCmdType(getString(R.string.upgrade_bsp)); // update
        }
    }

    /**
     * initCommandList
     */
    private void initCommandList() {
        // Replaces the field's initial empty list with the loaded configuration.
        commandList = InvertCommandConfig.loadCommandConfig(this, scriptType);

        // An empty loaded list gets one step named configure_step_one, so the screen opens with a
        // row to edit. If the loader returns null, no row is added and the adapter receives null.
        if (commandList == null || commandList.size() == 0) {
            // add first item here
            HashMap<String, String> hashMap = new HashMap<String, String>();
            hashMap.put("attr_name", getString(R.string.configure_step_one));
            if (commandList != null) {
                commandList.add(hashMap);
            }
        }

        // 初始化适配器
        commandAdapter = new CommandAdapter(this, this, commandList,
                messageHandler, isInverterType(), isPidMode());
        // The adapter also gets messageHandler, the channel for the row codes handled above.
        commandListView.setAdapter(commandAdapter);
    }

    /**
     * Adds a new command step unless the step limit of the script type is reached.
     * 
     * @param pos
     *            int
     */
    private void addCommandStep(int pos) {
        // The limit is INT_FOUR for kind 0 and INT_FIVE for kind 1. The PID check comes second, so
        // INT_TWO overrides the inverter value for kind 2.
        int itemLimit = CommonConstants.INT_FOUR; // inverter
        if (!isInverterType()) { // logger
            itemLimit = CommonConstants.INT_FIVE.intValue();
        }
        if (isPidMode()) { // pid
            itemLimit = CommonConstants.INT_TWO.intValue();
        }
        // At the limit, the toast names the kind: PID, inverter or logger.
        if (null == commandList || commandList.size() >= itemLimit) {
            // 不能再继续增加命令项
            if (isInverterType()) {
                if (isPidMode()) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.pid_configure_nomore_step));
                } else {
                    ToastUtil.showToast(getResources().getString(
                            R.string.configure_nomore_step));
                }
            } else {
                ToastUtil.showToast(getResources().getString(
                        R.string.logger_configure_nomore_step));
            }
        } else {
            HashMap<String, String> hashMap = new HashMap<String, String>();
            // The new step is named after its 1-based position; with three rows, getStepName
            // receives 4.
            hashMap.put("attr_name",
                    InvertCommandConfig.getStepName(this, commandList.size() + 1));
            commandList.add(hashMap);
            refreshAdapter();
        }
    }

    private boolean isPidMode() {
        return (2 == scriptType);
    }

    private void removeCommandStep(int pos) {
        // An empty or missing list leaves nothing to remove.
        if (commandList == null || commandList.size() == 0) {
            return;
        }
        // remove commandList port
        if (pos < commandList.size() && commandList.size() > 1) {
            // A row is removed only when pos is inside the list and more than one row remains, so
            // the last row is never deleted. Its value leaves the pending set first, and a row
            // with no value passes null.
            String oldCmdValue = commandList.get(pos).get("attr_value");
            InvertCommandConfig.removePendingItem(oldCmdValue); // remove old
            commandList.remove(pos);
            // Renames the remaining steps so their names follow their new positions.
            InvertCommandConfig.setStepNames(this, commandList); // show 1, show
                                                           // 2...
            refreshAdapter();
        } else {
            LogUtils.logInfo("command remove position out of size");
        }
    }

    private void refreshAdapter() {
        if (commandAdapter != null) {
            commandAdapter.notifyDataSetChanged();
        }
    }

    /**
     * On destroy.
     */
    @Override
    protected void onDestroy() {
        // Unregisters the receiver and drops views, list and adapter. With commandAdapter null,
        // the notify at the end of handleMessage is skipped for late messages.
        super.onDestroy();
        // unbind broadcast receiver
        if (broadcastReceiver != null) {
            localBroadcastManager.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        commandListView = null;
        backButton = null;
        mainLayout = null;
        updateVersionLayout = null;
        commandList = null;
        commandAdapter = null;
    }

}
