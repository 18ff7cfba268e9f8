/*
 * Runs a maintenance screen whose rows and their visibility depend on the logged-in user name and
 * on characters of MyApplication.getFlagData2(). Reset, clear-data and factory-reset rows first
 * ask for the password again. That password is checked either by a register read on a background
 * thread or, in login mode 3, by a two-step challenge exchange with ConnectService whose answers
 * come back as broadcasts to ChallengeReceiver; only after that does writeSetting write to the
 * chosen id. File export and import skip the password, write the request and then poll two status
 * ids. Phone log export zips logs on LogExportThread. Every background thread reaches the UI only
 * by posting numbered messages to messageHandler.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.FileManagerActivity;
import com.huawei.pv.inverterapp.ui.OperationToolsActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog3;
import com.huawei.pv.inverterapp.ui.dialog.ResultDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.EmailSender;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.DigestUtil;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeResponse;
import com.huawei.pv.inverterapp.wifi.protocol.SecondChallengeResponse;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is the click listener for every row and for the back button; onClick tells them
 * apart by view id.
 */
public class MaintainActivity extends BaseActivity implements OnClickListener {
    private LinearLayout factoryResetLayout;

    private ImageView backButton;

    private TextView titleView;

    /**
     * resetLine and clearDataLine are separator views shown and hidden together with their rows in
     * initViews.
     */
    private TextView resetLine;

    private TextView clearDataLine;

    private LinearLayout systemResetLayout;

    private LinearLayout clearDataLayout;

    private LinearLayout changePwdLayout;

    private LinearLayout buildScriptLayout;

    private LinearLayout fileExportLayout = null;

    private LinearLayout fileImportLayout = null;

    private LinearLayout phoneLogLayout;

    /**
     * Created by showLoadingDialog on message 9, updated by message 10 and closed through
     * dismissProgressDialog on message 11. It stays null until the first export or import and is
     * cleared again in onDestroy.
     */
    private LoadingDialog3 progressDialog = null;

    /**
     * Registered only on the login-mode-3 path, replaced on each new registration and unregistered
     * in onDestroy.
     */
    private ChallengeReceiver challengeReceiver;

    /**
     * Set by the writeSetting thread when the write succeeds and cleared again in the same run,
     * after it has decided whether to post message 3.
     */
    private boolean reloginPending = false;

    /**
     * Text typed into the password dialog. It is written on the UI thread and read by the login
     * thread and by ChallengeReceiver; reportMessage(null) empties it after a register-based
     * login.
     */
    private String password;

    /**
     * Kept because in login mode 3 the password result arrives later in ChallengeReceiver, which
     * hands this id to writeSetting.
     */
    private int pendingOperationId;

    /**
     * Created in initService, replaced with a fresh instance in handleLoginResultSimple before a
     * write, and cleared in onDestroy.
     */
    private RegisterWriter protocolClient;

    /**
     * Static lookup tables for export and import, nested three levels deep: operation id, then the
     * detail string, then the status code, which gives a string resource. For example,
     * operationStringMaps.get(43917).get("1").get(0) yields all_file_export_success.
     */
    private static class OperationStrings {
        /**
         * The map ie, from operation id to string details
         */
        private static SparseArray<HashMap<String, SparseIntArray>> operationStringMaps;

        /**
         * The map ie, from operation id to operation loading text
         */
        private static SparseIntArray operationLoadingTexts;

        /**
         * Keyed by the detail value "1", which is the only detail onClick passes to
         * runOperationThread.
         */
        private static HashMap<String, SparseIntArray> exportStringMap;

        private static HashMap<String, SparseIntArray> importStringMap;

        /**
         * Maps status code to message. Code 1 is also used as a format string filled with the
         * percent in message 10 and with 0 in showLoadingDialog.
         */
        private static SparseIntArray exportMessages;

        private static SparseIntArray importMessages;

        static {
            // Status codes as applyStatusValue uses them: 0 success, 1 in progress, 2 no file
            // (import table only), 3 the no-udisk message, 4 failure. The export table has no
            // entry for 2, so applyStatusValue sends export code 2 to entry 4.
            exportMessages = new SparseIntArray();
            exportMessages.put(0, R.string.all_file_export_success);
            exportMessages.put(1, R.string.all_file_exporting);
            exportMessages.put(3, R.string.all_file_no_udisk);
            exportMessages.put(4, R.string.all_file_export_fail);

            importMessages = new SparseIntArray();
            importMessages.put(0, R.string.all_file_import_success);
            importMessages.put(1, R.string.all_file_importing);
            importMessages.put(2, R.string.all_file_import_nofile);
            importMessages.put(3, R.string.all_file_no_udisk);
            importMessages.put(4, R.string.all_file_import_fail);

            exportStringMap = new HashMap<String, SparseIntArray>();
            exportStringMap.put("1", exportMessages);

            importStringMap = new HashMap<String, SparseIntArray>();
            importStringMap.put("1", importMessages);

            // The two ids here are the ones the export and import rows pass to runOperationThread;
            // any other id finds no table.
            operationStringMaps = new SparseArray<HashMap<String, SparseIntArray>>();
            operationStringMaps.put(43917, exportStringMap);
            operationStringMaps.put(43918, importStringMap);

            // Only these two ids have loading texts. For any other id SparseIntArray.get returns
            // 0, so runOperationThread must be called only with 43917 or 43918.
            operationLoadingTexts = new SparseIntArray();
            operationLoadingTexts.put(43917, R.string.all_file_export_loading);
            operationLoadingTexts.put(43918, R.string.all_file_import_loading);
        }
    }

    /**
     * Set when message 0 arrives, then read later by shareFile when the user chooses to share.
     */
    private String exportFilePath = "";

    /**
     * Created while the activity is constructed on the main thread, so it runs there; background
     * threads post these what codes to reach the UI. 0 export result, 1 and 2 delete results, 3
     * relogin prompt, 4 failure cleanup, 5 exit to login, 9 open percent dialog, 10 progress
     * update, 11 close dialog, 12 final message.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 0:
                        // obj holds the path of the zip that OperationToolsActivity.zipOperateLogs
                        // returned in LogExportThread.
                        exportFilePath = (String) msg.obj;

                        ProgressUtil.hideProgress();

                        LogUtils.scanMediaFile(exportFilePath);

                        String displayPath = exportFilePath;
                        // Shortens the shown path so it starts at the "inverterapp" segment. For
                        // example "/storage/x/inverterapp/log/a.zip" is shown as
                        // "inverterapp/log/a.zip"; a path without that segment is shown in full.
                        if (exportFilePath.contains("inverterapp")) {
                            displayPath = exportFilePath.substring(exportFilePath.indexOf("inverterapp"));
                        }

                        displayPath = getString(R.string.app_export_success) + displayPath;

                        ResultDialog resultDialog = new ResultDialog(MaintainActivity.this, displayPath) {
                            @Override
                            public void onOpenClick() {
                                // Opens the file manager on logPath, the log directory
                                // LogExportThread zipped, rather than on the zip file itself.
                                Intent intent = FileManagerActivity.createIntent(MaintainActivity.this, logPath,
                                        true, true, -1);
                                startActivity(intent);
                                dismiss();
                            }

                            @Override
                            public void onShareClick() {
                                dismiss();

                                // Sharing needs a second confirmation through the tip dialog;
                                // shareFile runs only from its positive button.
                                TipDialog mTipDialog = new TipDialog(MaintainActivity.this, getResources().getString(
                                        R.string.e_mail_send_public_net_tips), true, true) {
                                    @Override
                                    public void onPositiveClick() {
                                        super.onPositiveClick();
                                        shareFile();
                                    }
                                };
                                mTipDialog.setCanceledOnTouchOutside(false);
                                mTipDialog.show();
                                dismiss();
                            }
                        };

                        resultDialog.setCanceledOnTouchOutside(false);
                        // Clearing exportNotified on dismiss lets the next export post message 0
                        // again; while the flag stays true, LogExportThread posts no result.
                        resultDialog.setOnDismissListener(new OnDismissListener() {

                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                exportNotified = false;
                            }
                        });

                        // Back and outside touches cannot close the dialog, so it always ends
                        // through its own buttons and the dismiss listener above.
                        resultDialog.setCancelable(false);
                        resultDialog.show();
                        break;
                    case 1:
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(MaintainActivity.this.getString(R.string.app_delete_success));
                        break;
                    case 2:
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(MaintainActivity.this.getString(R.string.app_no_file_del));
                        break;
                    case 3:
                        ProgressUtil.hideProgress();
                        // writeSetting posts message 3 only after a successful write to id 40987
                        // or 40723, and the user is asked to log in again.
                        ExitConfirmUtil.showExitConfirm(MaintainActivity.this,
                                MaintainActivity.this.getString(R.string.cmd_ok_relogin), false);
                        break;
                    case 4:
                        // Message 4 is the common failure and cleanup path: in login mode 3 it
                        // restarts the ConnectService threads first, then in every mode it hides
                        // the progress.
                        if (MyApplication.getLoginMode() == 3) {
                            ConnectService.startThreads();
                        }
                        ProgressUtil.hideProgress();
                        break;
                    case 5:
                        // Message 5 is posted 180000 ms, three minutes, after the import-success
                        // message is dismissed, and leaves the app through exitAppWithoutDialog
                        // with code 102.
                        LogUtils.logInfo("EXIT_TO_LOGIN");
                        MyApplication.exitAppWithoutDialog(102);
                        break;
                    case 9:
                        // Message 9 comes from postOperation: obj is the detail string and arg1
                        // the operation id used to look up the in-progress text.
                        showLoadingDialog((String) msg.obj, msg.arg1);
                        break;
                    case 10:
                        // Message 10 carries a format string resource in arg1 and the percent in
                        // arg2. For example, a percent of 37 fills the text with 37 and moves the
                        // bar to 37.
                        showProgressText(msg, String.format(
                                MaintainActivity.this.getString(msg.arg1), msg.arg2));
                        break;
                    case 11:
                        // Message 11 closes the percent dialog and schedules message 12 with the
                        // same resource 500 ms later, so the final message appears only after that
                        // delay.
                        MaintainActivity.this.dismissProgressDialog();
                        sendHandlerMessage(12, null, msg.arg1, -1, 500L);
                        break;
                    case 12:
                        final int resId = msg.arg1;
                        LoadingDialog2 loadingDialog = new LoadingDialog2(MaintainActivity.this,
                                MaintainActivity.this.getString(resId), false);
                        loadingDialog.setCancelable(false);
                        loadingDialog.show();
                        loadingDialog.setOnDismissListener(new OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Only an import success continues after the message is closed: a
                                // non-cancelable reboot progress is shown and the delayed exit to
                                // login is scheduled.
                                if (R.string.all_file_import_success == resId) {
                                    ProgressUtil.showProgress(MaintainActivity.this.getString(R.string.devices_reboot),
                                            false);
                                    LogUtils.logInfo("progress is show");
                                    MaintainActivity.this.messageHandler
                                            .sendEmptyMessageDelayed(5, 180000L);
                                }
                            }
                        });
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                LogUtils.logInfo("handler Exception maintain:" + e.getMessage());
            }
        }

        // progressDialog is null if message 10 arrives before any message 9 or after onDestroy;
        // the update is then only logged.
        private void showProgressText(Message msg, String text) {
            if (progressDialog != null) {
                progressDialog.showProgress(0, msg.arg2, text);
            } else {
                LogUtils.logInfo("null point find.");
            }
        }
    };

    /**
     * Latest log export thread. showExportLogDialog interrupts the previous one before starting a
     * new one.
     */
    private LogExportThread exportThread = null;

    /**
     * Limits the export result to one dialog at a time. LogExportThread checks and sets it before
     * posting message 0, and the result dialog's dismiss listener clears it.
     */
    private boolean exportNotified = false;

    /**
     * Shares exactly one file, the last exported zip, through EmailSender with an
     * ACTION_SEND_MULTIPLE intent.
     */
    private void shareFile() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        List<String> list = new ArrayList<String>();
        list.add(exportFilePath);
        EmailSender.shareFiles(MaintainActivity.this, list, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maintain);

        // protocolClient exists before any click can reach runOperationThread or writeSetting.
        initService();
        initViews();
    }

    private void initService() {
        protocolClient = new RegisterWriter();
    }

    /**
     * Row visibility rules. "Engineer" and "Admin" see reset, clear-data and factory reset. Export
     * and import appear only for "Engineer" when flag character 18 is "1". Any other user also
     * loses the build script and phone log rows. Offline config is handled only for "Engineer" and
     * depends on flag character 19.
     */
    private void initViews() {
        LinearLayout mContainer = (LinearLayout) findViewById(R.id.main_layout);
        systemResetLayout = (LinearLayout) findViewById(R.id.maintain_system_reset);
        clearDataLayout = (LinearLayout) findViewById(R.id.maintain_clear_data);
        changePwdLayout = (LinearLayout) findViewById(R.id.maintain_change_pd);
        buildScriptLayout = (LinearLayout) findViewById(R.id.maintain_build_script);
        fileExportLayout = (LinearLayout) findViewById(R.id.all_file_export);
        fileImportLayout = (LinearLayout) findViewById(R.id.all_file_import);
        factoryResetLayout = (LinearLayout) findViewById(R.id.factory_set_resume);
        phoneLogLayout = (LinearLayout) findViewById(R.id.phone_log);
        resetLine = (TextView) findViewById(R.id.maintain_system_reset_line);
        clearDataLine = (TextView) findViewById(R.id.maintain_clear_data_line);

        TextView allExportLine = (TextView) findViewById(R.id.all_file_export_line);
        TextView allImportLine = (TextView) findViewById(R.id.all_file_import_line);

        themeHelper.adjustView(mContainer);

        // The title and back button sit inside the included header layout, so they are looked up
        // through head_layout_id.
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.maintain));

        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);

        systemResetLayout.setOnClickListener(this);
        clearDataLayout.setOnClickListener(this);
        changePwdLayout.setOnClickListener(this);
        buildScriptLayout.setOnClickListener(this);
        fileImportLayout.setOnClickListener(this);
        fileExportLayout.setOnClickListener(this);
        factoryResetLayout.setOnClickListener(this);
        phoneLogLayout.setOnClickListener(this);

        if (MyApplication.getOrLoadUserName().equals("Engineer")
                || MyApplication.getOrLoadUserName().equals("Admin")) {
            systemResetLayout.setVisibility(View.VISIBLE);
            resetLine.setVisibility(View.VISIBLE);
            clearDataLayout.setVisibility(View.VISIBLE);
            clearDataLine.setVisibility(View.VISIBLE);
            factoryResetLayout.setVisibility(View.VISIBLE);

            // Both conditions must hold. An "Admin" user never gets export or import, whatever the
            // flag says.
            if (isFlagEnabled() && MyApplication.getOrLoadUserName().equals("Engineer")) {
                allExportLine.setVisibility(View.VISIBLE);
                fileExportLayout.setVisibility(View.VISIBLE);
                allImportLine.setVisibility(View.VISIBLE);
                fileImportLayout.setVisibility(View.VISIBLE);
            } else {
                allExportLine.setVisibility(View.GONE);
                fileExportLayout.setVisibility(View.GONE);
                allImportLine.setVisibility(View.GONE);
                fileImportLayout.setVisibility(View.GONE);
            }

        } else {
            // The build script and phone log rows are hidden only here; for the two named roles
            // they keep the visibility the layout gives them.
            systemResetLayout.setVisibility(View.GONE);
            resetLine.setVisibility(View.GONE);
            clearDataLayout.setVisibility(View.GONE);
            clearDataLine.setVisibility(View.GONE);
            factoryResetLayout.setVisibility(View.GONE);
            buildScriptLayout.setVisibility(View.GONE);
            phoneLogLayout.setVisibility(View.GONE);

            allExportLine.setVisibility(View.GONE);
            fileExportLayout.setVisibility(View.GONE);
            allImportLine.setVisibility(View.GONE);
            fileImportLayout.setVisibility(View.GONE);
        }

        // For any user other than "Engineer" the offline config row keeps its layout visibility
        // and gets no click listener.
        if (MyApplication.getOrLoadUserName().equals("Engineer")) {
            LinearLayout ll_offline_config = (LinearLayout) findViewById(R.id.ll_offline_config);
            ll_offline_config.setOnClickListener(this);
            View offline_config_above_line = (View) findViewById(R.id.offline_config_above_line);
            String cmdSet2Data = MyApplication.getFlagData2();
            // Reads the 20th character, so a non-empty flag string must be at least 20 characters
            // long. A null or empty string hides the row.
            if (cmdSet2Data != null && cmdSet2Data.length() > 0 &&
                    cmdSet2Data.substring(19, 20).equals("1")) {
                ll_offline_config.setVisibility(View.VISIBLE);
                offline_config_above_line.setVisibility(View.VISIBLE);
            } else {
                ll_offline_config.setVisibility(View.GONE);
                offline_config_above_line.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Reads the character at index 18, trimmed, and is true only if it equals "1". A null or empty
     * flag string gives false.
     */
    private boolean isFlagEnabled() {
        String cmdSet2Data = MyApplication.getFlagData2();
        if (!TextUtils.isEmpty(cmdSet2Data)) {
            return "1".equals(cmdSet2Data.substring(18, 19).trim());
        } else {
            return false;
        }
    }

    /**
     * Reset (40723), clear data (40989) and factory reset (40987) all go through the password
     * dialog with a secure window. Export and import go straight to runOperationThread with detail
     * "1" and no password.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_bt:
                finish();
                break;
            case R.id.maintain_system_reset:
                String systemReset = getString(R.string.system_reset_hint);
                confirmOperation(systemReset, 40723, true);
                break;
            case R.id.maintain_clear_data:
                String clearData = getString(R.string.send_clear_data);
                confirmOperation(clearData, 40989, true);
                break;
            case R.id.maintain_change_pd:
                Intent i = new Intent(MaintainActivity.this, SmartLoggerChangePwd.class);
                startActivity(i);
                break;
            case R.id.maintain_build_script:
                Intent sqIntent = new Intent(MaintainActivity.this, BuildScriptActivity.class);
                startActivity(sqIntent);
                break;
            case R.id.all_file_export:
                runOperationThread(43917, "1");
                break;
            case R.id.all_file_import:
                runOperationThread(43918, "1");
                break;
            case R.id.factory_set_resume:
                String factorySet = getString(R.string.do_factory_set);
                confirmOperation(factorySet, 40987, true);
                break;
            case R.id.phone_log:
                showExportLogDialog();
                break;
            case R.id.ll_offline_config:
                Intent intent = new Intent(MaintainActivity.this, OfflineConfigActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * Passes straight through to confirmOperationDetailed, which in turn opens the password
     * dialog.
     */
    private void confirmOperation(String operationDetails, int operationId, boolean isPsdField) {
        confirmOperationDetailed(operationDetails, operationId, isPsdField);
    }

    /**
     * Please note that, this helper is in a relay style
     *
     * @param operationDetails String
     * @param operationId      int
     * @param isPsdField       secured textbox of password dialog if true
     */
    private void confirmOperationDetailed(String operationDetails, int operationId, boolean isPsdField) {
        showPasswordDialog(this, operationDetails, operationId, isPsdField);
    }

    /**
     * Builds the password dialog. Pressing yes either starts the register-based login thread, or
     * in login mode 3 registers ChallengeReceiver and starts the challenge. A success on either
     * path ends in writeSetting(operationId). The data progress shown here stays up until a result
     * path hides it.
     */
    private void showPasswordDialog(final Context context, final String operationDetails, final int operationId,
                                    boolean isPsdField) {
        // The condition tests the literal empty string, so the title is always the set_dialog_warn
        // text.
        final String title = TextUtils.isEmpty("") ? context.getString(R.string.set_dialog_warn) : "";
        final ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
        final Dialog dialog = new BaseDialog(context, R.style.dialog);
        // Custom dialog layout
        View mDialogView = LayoutInflater.from(context).inflate(R.layout.edittext2_dialog, null);
        LinearLayout mLinearyLayout = (LinearLayout) mDialogView.findViewById(R.id.mm_layout);
        // Setting title
        TextView txtDialogTitle = (TextView) mDialogView.findViewById(R.id.dialog_title);
        txtDialogTitle.setText(title);
        // Initialize controls
        final EditText input = (EditText) mDialogView.findViewById(R.id.content_txt);
        // Installs the selection action mode callback from ChangePSW on the password field.
        input.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);
        TextView tipsHint = (TextView) mDialogView.findViewById(R.id.tips_hint);
        tipsHint.setText(operationDetails);
        TextView tipsContent = (TextView) mDialogView.findViewById(R.id.tips_content);
        tipsContent.setVisibility(View.GONE);
        dialog.setContentView(mDialogView);
        // button assign
        Button btnYes = (Button) mDialogView.findViewById(R.id.yes_button);
        screenAdapter.adjustView(mLinearyLayout);
        btnYes.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // An empty entry shows a toast and closes the dialog without any login attempt or
                // progress.
                password = input.getText().toString();
                if (password == null || "".equals(password)) {
                    ToastUtil.showLongToast(context.getResources().getString(R.string.str_pd_empty_msg));
                    dialog.dismiss();
                    return;
                }

                // Created here on the UI thread and then used from the login thread for
                // readRegisters.
                final AttrRangeService attrService = new AttrRangeService((Activity) context, context);
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                ProgressUtil.showProgress(getResources().getString(R.string.data_dispose), false);

                // Login mode 3 uses the broadcast challenge exchange. Every other mode checks the
                // password with a register read on a background thread.
                if (MyApplication.getLoginMode() != 3) {

                    Thread loginThread = new Thread() {
                        @Override
                        public void run() {
                            // Looper.prepare lets code on this thread create Handlers and toasts.
                            // The looper is quit before loop(), so loop() returns and the thread ends.
                            Looper.prepare();
                            // When connected, the stored user name is used as is. Otherwise the
                            // frame head is reset to 0, the name is turned into a role through
                            // DeviceCapabilityService.toAppRole and stored as the wifi name, the
                            // read waits 500 ms before the result is handled, and the head is
                            // reset and the progress hidden afterwards.
                            if (MyApplication.isConnectFlag()) {
                                int[] loginResult = attrService.readRegisters(
                                        MyApplication.getOrLoadUserName(), password);

                                handleLoginResultSimple(context, operationDetails, operationId, loginResult);

                            } else {
                                FrameHead.setHead((byte) 0);
                                String role = DeviceCapabilityService.toAppRole(MyApplication
                                        .getOrLoadUserName());

                                MyApplication.getInstance().setWifiName(role);
                                int[] loginResult = attrService.readRegisters(role, password);
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    LogUtils.logInfo(e.getMessage() + "");
                                }
                                handleLoginResult(context, operationDetails, operationId, (byte) 0,
                                        loginResult);
                                FrameHead.setHead((byte) 0);

                                ProgressUtil.hideProgress();
                            }

                            // Clears the stored password once either branch has handled its
                            // result.
                            reportMessage(null);

                            Looper.myLooper().quit();
                            Looper.loop();
                        }
                    };
                    loginThread.start();

                } else {
                    // Saved because the challenge result is handled later in ChallengeReceiver
                    // rather than in this click.
                    pendingOperationId = operationId;

                    // The receiver is registered before the first request is sent, so the "18"
                    // response broadcast has a listener when it arrives.
                    registerChallengeReceiver();
                    sendFirstChallengeRequest();
                }
                // The dialog closes on both paths as soon as the work has started; the result is
                // reported by toasts and handler messages.
                dialog.dismiss();

            }
        });

        Button btnNo = (Button) mDialogView.findViewById(R.id.no_button);
        // No closes the dialog and changes no state.
        btnNo.setOnClickListener(new DismissClickListener(dialog));
        dialog.show();
        // FLAG_SECURE is set on the window after show(). It keeps the password dialog out of
        // screenshots and off non-secure displays.
        if (isPsdField) {
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Looks up the in-progress format string, code 1, for the given id and detail, and opens the
     * percent dialog filled with 0. The id must have a table and the detail must be "1", otherwise
     * the lookups return null.
     */
    private void showLoadingDialog(String operationDetails, int operationId) {
        HashMap<String, SparseIntArray> allStrMap = OperationStrings.operationStringMaps.get(operationId);
        int details = allStrMap.get(operationDetails).get(1);
        progressDialog = new LoadingDialog3(this, String.format(getString(details), 0), false);
        progressDialog.show();
        progressDialog.setCanceledOnTouchOutside(false);
    }

    /**
     * loginResult must hold exactly two ints: status in [0] (0 success, 3 locked, anything else
     * failure) and the lock period code in [1]. On success the password is cleared, the write
     * starts and the frame head is set to headFlag. The locked path marks BlutoothService as
     * exiting; the caller hides the progress afterwards.
     */
    private void handleLoginResult(Context context, String operationDetails, int operationId, byte headFlag,
                                   int[] loginResult) {
        if (loginResult != null && 2 == loginResult.length) {
            LogUtils.logInfo("SmartLogger LoginResult: " + loginResult[0] + loginResult[1]);
            if (loginResult[0] == 0) {
                reportMessage(null);
                writeSetting(operationDetails, operationId);
                FrameHead.setHead(headFlag);
            } else if (3 == loginResult[0]) {
                BlutoothService.setExiting(true);
                LogUtils.logNotice("Login Locked!");
                String errorMsg = context.getResources().getString(R.string.user_locked) + getRetryInterval(loginResult[1])
                        + context.getResources().getString(R.string.user_locked1);
                ToastUtil.showToast(new StringBuffer(errorMsg).toString());
            } else {
                LogUtils.logNotice("SmartLogger user name is invalid or the pd is incorrect.");
                ToastUtil.showToast(context.getString(R.string.error_cmd));
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(4);
                }
            }
        } else {
            ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Used on the connected path. On success a fresh RegisterWriter is created before the write,
     * and no frame head is set. Unlike handleLoginResult, the locked case also posts message 4 so
     * the progress is hidden. A successful login leaves the progress up until writeSetting hides
     * it.
     */
    private void handleLoginResultSimple(Context context, String operationDetails, int operationId, int[] loginResult) {
        if (loginResult != null && 2 == loginResult.length) {
            if (loginResult[0] == 0) {
                reportMessage(null);

                protocolClient = new RegisterWriter();
                writeSetting(operationDetails, operationId);
            } else if (3 == loginResult[0]) {
                LogUtils.logNotice("Login Locked!");
                String errorMsg = context.getResources().getString(R.string.user_locked) + getRetryInterval(loginResult[1])
                        + context.getResources().getString(R.string.user_locked1);
                ToastUtil.showToast(new StringBuffer(errorMsg).toString());
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(4);
                }
            } else {
                LogUtils.logNotice("user name is invalid or the pd is incorrect.");
                ToastUtil.showToast(getString(R.string.error_cmd));
                if (messageHandler != null) {
                    messageHandler.sendEmptyMessage(4);
                }
            }
        } else {
            ToastUtil.showToast(context.getResources().getString(R.string.error_cmd));
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(4);
            }
        }
    }

    /**
     * Shows the loading text, then on a worker thread writes the detail value under operationId.
     * It waits 2 s, hides the progress and posts message 9 to open the percent dialog. If the
     * write succeeded, it waits another second and reads status id 43919; a failed write is
     * treated as status 4.
     */
    private void runOperationThread(final int operationId, final String operationDetails) {
        ProgressUtil.showProgress(getString(OperationStrings.operationLoadingTexts.get(operationId)), false);
        new Thread() {
            @Override
            public void run() {
                InverterConfig.setLoading(true, 9);
                RegisterData rData = protocolClient.writeValue(MaintainActivity.this, operationId,
                        1, operationDetails,
                        1, false, 1);
                try {
                    sleep(2000);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("thread interrupt1.");
                }
                ProgressUtil.hideProgress();

                // Message 9 is posted whatever the write result, so even a failure first opens the
                // percent dialog and then closes it with the failure message.
                postOperation(operationDetails, operationId);
                if (rData != null && rData.isSuccess()) {
                    try {
                        sleep(1000);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("thread interrupt2.");
                    }
                    applyStatusValue(operationId, operationDetails, queryStatusCode(43919));
                } else {
                    applyStatusValue(operationId, operationDetails, 4);
                }
            }

            // Reads one value through the connection manager, trims it and parses it as an int.
            // For example " 1 " gives 1. A failed read or text that is not a number gives -1.
            private int queryStatusCode(int id) {
                int code = -1;
                RegisterData result = MyApplication.getInstance().getConnectionManager()
                        .readRegisterWithMode(MaintainActivity.this, id, 1, 1, 1, 0);

                if (result != null && result.isSuccess()) {
                    String value = result.getData().trim();
                    try {
                        code = Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("number format exception.");
                    }
                }
                return code;
            }

            // Turns a status code into handler messages. If the id or detail has no string table,
            // message 11 is posted with sl_configure_report_status108 instead.
            private void applyStatusValue(int operationId, String operationDetails, int value) {
                HashMap<String, SparseIntArray> allStrMap = OperationStrings.operationStringMaps.get(operationId);
                if (allStrMap == null) {
                    LogUtils.logInfo("allStrMap is null.");
                    postStatusMessage(11, R.string.sl_configure_report_status108, 0);
                    return;
                }

                SparseIntArray needStr = allStrMap.get(operationDetails);
                if (needStr == null) {
                    LogUtils.logInfo("needStr is null.");
                    postStatusMessage(11, R.string.sl_configure_report_status108, 0);
                    return;
                }
                switch (value) {
                    // Polling loop. Each pass reads the percent from 43920, with negatives such as
                    // a failed -1 read as 0. At 100 or more it stops and counts as success (0).
                    // Otherwise it posts the percent and rereads the status. For example, 40 with
                    // status 1 posts 40 and repeats. Status -1 ends the loop, and the recursive
                    // call sends it to the default failure case.
                    case 1:
                        int currentValue = 1;
                        int percent = 0;
                        while (1 == currentValue) {
                            percent = queryStatusCode(43920);
                            if (percent < 0) {
                                percent = 0;
                            }

                            if (100 <= percent) {
                                currentValue = 0;
                                break;
                            }
                            postStatusMessage(10, needStr.get(1), percent);
                            currentValue = queryStatusCode(43919);
                        }
                        applyStatusValue(operationId, operationDetails, currentValue);
                        break;
                    // The bar is pushed to 100 before the success message, so the dialog shows
                    // completion before it closes.
                    case 0:
                        postStatusMessage(10, needStr.get(1), 100);
                        postStatusMessage(11, needStr.get(0), 100);
                        break;
                    case 3:
                        postStatusMessage(11, needStr.get(3), 0);
                        break;
                    case 4:
                        postStatusMessage(11, needStr.get(4), 0);
                        break;
                    // Only import has a no-file message; for export, code 2 falls back to the
                    // failure message.
                    case 2:
                        if (43918 == operationId) {
                            postStatusMessage(11, needStr.get(2), 0);
                        } else {
                            postStatusMessage(11, needStr.get(4), 0);
                        }
                        break;
                    default:
                        postStatusMessage(11, needStr.get(4), 0);
                        LogUtils.logInfo("illegal value.");
                        break;
                }
            }
        }.start();
    }

    /**
     * The first argument becomes msg.what (10 or 11 at the call sites), details becomes arg1 and
     * percent becomes arg2, with no delay.
     */
    private void postStatusMessage(int operationId, int details, int percent) {
        sendHandlerMessage(operationId, null, details, percent, 0L);
    }

    /**
     * Posts message 9 at once, with the detail string as obj and the id as arg1.
     */
    private void postOperation(String operationDetails, int operationId) {
        sendHandlerMessage(9, operationDetails, operationId, -1, 0L);
    }

    /**
     * Pending messages with the same what are removed first, so at most one of each kind waits in
     * the queue. Rapid progress updates then collapse to the newest one, and a new message 12
     * replaces a delayed one not yet delivered.
     */
    private void sendHandlerMessage(int what, Object object, int arg1, int arg2,
                                    long delayTime) {
        if (messageHandler != null) {
            messageHandler.removeMessages(what);
            Message msg = messageHandler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = object;
            messageHandler.sendMessageDelayed(msg, delayTime);
        } else {
            LogUtils.logInfo("mHandler is null.");
            dismissProgressDialog();
        }
    }

    /**
     * Writes the value "0" under id on a worker thread. On success it shows a toast, hides the
     * progress, and for ids 40987 and 40723 posts message 3 to ask for a new login; 40989 ends
     * with the toast. On failure it shows the error text from rData, or error_cmd when rData is
     * null, and posts message 4.
     */
    private void writeSetting(final String data, final int id) {
        Thread modifyThread = new Thread() {
            @Override
            public void run() {
                RegisterData rData = protocolClient.writeValue(MaintainActivity.this, id, 1, "0", 1,
                        false, 1);

                if (rData != null && rData.isSuccess()) {
                    ToastUtil.showToast(getString(R.string.set_success));

                    ProgressUtil.hideProgress();
                    reloginPending = true;
                } else {
                    ToastUtil.showCenteredToast(rData != null ? rData.getErrMsg() : getString(R.string.error_cmd));
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(4);
                    }
                }

                if (reloginPending) {
                    if (40987 == id || 40723 == id) {
                        if (messageHandler != null) {
                            messageHandler.sendEmptyMessage(3);
                        }
                    }
                    reloginPending = false;
                }
            }
        };

        modifyThread.start();
    }

    /**
     * Handles the two challenge broadcasts. "18" carries a FirstChallengeResponse and "19" a
     * SecondChallengeResponse, both in the "RESPONSE" extra.
     */
    private class ChallengeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            android.util.Log.e("MsgBroadcastReceiver", "action:" + action);
            if (action == null) {
                LogUtils.logInfo("response is null");
                return;
            }

            LogUtils.logInfo("action :" + action);
            // A missing or failed first response restores the ConnectService ready and reconnect
            // flags that sendFirstChallengeRequest cleared. A success combines the SHA-256 digest
            // of the password with the hex challenge data through DigestUtil.hmacSha256 and sends
            // the result in the second request.
            if (action.equals("18")) {
                FirstChallengeResponse response = (FirstChallengeResponse) intent
                        .getSerializableExtra("RESPONSE");
                if (response == null) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.error_cmd));
                    ProgressUtil.hideProgress();
                    ConnectService.setReady(true);
                    ConnectService.setReconnectAllowed(true);
                } else if (!response.isSuccess()) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.error_cmd));
                    ProgressUtil.hideProgress();
                    ConnectService.setReady(true);
                    ConnectService.setReconnectAllowed(true);
                } else {
                    if (response.isSuccess()) {
                        LogUtils.logInfo("First Challenge is success");
                        String mValueA = DigestUtil.sha256Digest(password,
                                "SHA-256");
                        String mValueB = DigestUtil.toHex(response.getChallengeData());

                        // An empty password or empty challenge data stops the exchange here with
                        // an error toast and no second request.
                        if (TextUtils.isEmpty(password)
                                || TextUtils.isEmpty(mValueB)) {
                            ToastUtil.showToast(getResources().getString(
                                    R.string.error_cmd));
                            ProgressUtil.hideProgress();
                        } else {
                            String authCode = DigestUtil.hmacSha256(mValueA,
                                    mValueB);
                            sendSecondChallengeRequest(authCode);
                        }
                    }
                }

            } else if (action.equals("19")) {
                // The ready and reconnect flags are restored first, whatever the second response
                // says.
                ConnectService.setReady(true);
                ConnectService.setReconnectAllowed(true);
                if (MyApplication.getLoginMode() == 3) {
                    FrameHead.setHead((byte) 0);
                }
                SecondChallengeResponse response = (SecondChallengeResponse) intent
                        .getSerializableExtra("RESPONSE");

                if (response == null) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.error_cmd));
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("Second Challenge Response is null.");
                } else if (!response.isSuccess()) {
                    // Only error code 14086 counts a failed attempt in the login type counter.
                    // When it reaches 5 (for example the fifth such failure in a row starting from
                    // 0), the counter is reset and the app exits with code 100. Any other error
                    // code just hides the progress.
                    if (response.getErrCode() == 14086) {
                        ToastUtil.showToast(getResources().getString(
                                R.string.error_cmd));
                        ProgressUtil.hideProgress();
                        messageHandler.sendEmptyMessage(4);
                        int type = MyApplication.getLoginType();
                        MyApplication.setLoginType(type + 1);

                        if (MyApplication.getLoginType() >= 5) {
                            ToastUtil.showToast(getResources().getString(
                                    R.string.auth_fix_ten));
                            ProgressUtil.hideProgress();
                            MyApplication.setLoginType(0);
                            MyApplication.getInstance();
                            MyApplication.exitAppWithoutDialog(100);
                        }
                    }
                    ProgressUtil.hideProgress();
                } else if (response.isSuccess()) {
                    LogUtils.logInfo("The Second Challenge is Success.");
                    String mValueA = DigestUtil.sha256Digest(password,
                            "SHA-256");

                    // Checks the device's side too: the same code is recomputed from the password
                    // and the random stored at the first challenge, then compared with the MAC
                    // auth code the device returned. A match resets the counter, restarts the
                    // threads and runs the pending write. A null value or a mismatch posts message
                    // 4.
                    String mValueB = DigestUtil.toHex(FirstChallengeResponse.loadStoredRandom());

                    String fisAuthCode = DigestUtil.hmacSha256(mValueA, mValueB);

                    String SecondAuthCode = DigestUtil.toHex(response.getMacAuthCode());

                    if (fisAuthCode == null || SecondAuthCode == null) {
                        messageHandler.sendEmptyMessage(4);
                        return;
                    }

                    if (fisAuthCode.equals(SecondAuthCode)) {
                        MyApplication.setLoginType(0);
                        ConnectService.startThreads();
                        writeSetting("", pendingOperationId);
                    } else {
                        messageHandler.sendEmptyMessage(4);
                    }
                }
            }
        }
    }

    /**
     * Stores the given value as the password field; callers pass null to clear it.
     */
    public void reportMessage(String newPassword) {
        this.password = newPassword;
    }

    /**
     * Unregisters the challenge receiver if one is registered, then drops the view, dialog and
     * client references.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (challengeReceiver != null) {
            unregisterReceiver(challengeReceiver);
            challengeReceiver = null;
        }
        backButton = null;
        titleView = null;
        resetLine = null;
        clearDataLine = null;
        systemResetLayout = null;
        clearDataLayout = null;
        changePwdLayout = null;
        buildScriptLayout = null;
        factoryResetLayout = null;
        fileExportLayout = null;
        fileImportLayout = null;
        progressDialog = null;
        protocolClient = null;
    }

    /**
     * Asks the percent dialog to close by posting 1 to it. The field keeps its reference until
     * onDestroy.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.postMessage(1);
        }
    }

    /**
     * Marks ConnectService as not ready, and the receiver marks it ready again. It then starts the
     * service with TAG 18; the answer arrives as broadcast action "18".
     */
    private void sendFirstChallengeRequest() {
        com.huawei.pv.inverterapp.wifi.protocol.InverterConfig.setEnabled(true);
        ConnectService.setReady(false);
        MyApplication.getInstance();
        MyApplication.setWifiConnect(true);
        LogUtils.logInfo("sendFirstChallengeRequest");
        Intent connectIntent = new Intent(this, ConnectService.class);
        connectIntent.putExtra("TAG", 18);
        startService(connectIntent);
    }

    /**
     * Starts ConnectService with TAG 19 and the computed code in AUTH_CODE; the answer arrives as
     * broadcast action "19".
     */
    private void sendSecondChallengeRequest(String authCode) {
        LogUtils.logInfo("sendSecondChallengeRequest.");
        Intent connectIntent = new Intent(this, ConnectService.class);
        connectIntent.putExtra("TAG", 19);
        connectIntent.putExtra("AUTH_CODE", authCode);
        startService(connectIntent);
    }

    /**
     * Unregisters any earlier receiver so repeated password attempts never leave two registered.
     * Broadcasts are accepted only from senders holding the given permission.
     */
    private void registerChallengeReceiver() {
        if (challengeReceiver != null) {
            unregisterReceiver(challengeReceiver);
        }

        challengeReceiver = new ChallengeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("18");
        filter.addAction("19");
        registerReceiver(challengeReceiver, filter, "com.pinnet.solar.permission.BROADCASTLIVE", null);
    }

    /**
     * Maps the lock period code from loginResult[1] to the number placed between the user_locked
     * and user_locked1 texts: 1 gives "1", 2 "10", 3 "30", 4 "60", and any other code "10".
     */
    private String getRetryInterval(int period) {
        switch (period) {
            case 1:
                return "1";
            case 2:
                return "10";
            case 3:
                return "30";
            case 4:
                return "60";
            default:
                return "10";
        }
    }

    /**
     * On yes it shows a cancelable progress, interrupts any earlier export thread and starts a new
     * LogExportThread of type 1. An interrupted thread that was still sleeping logs the
     * interruption and goes on zipping; exportNotified keeps it from posting a second result
     * dialog.
     */
    private void showExportLogDialog() {
        new ConfirmDialog(this,
                getString(R.string.export_mobile_logs),
                getString(R.string.yes_msg),
                getString(R.string.no_msg), true) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                ProgressUtil.showProgress(MaintainActivity.this.getString(R.string.app_export_ing), true);
                if (exportThread != null) {
                    exportThread.interrupt();
                    exportThread = null;
                }

                exportThread = new LogExportThread(1);
                exportThread.start();
                LogUtils.logNotice("APP Log Export.");
            }

            @Override
            public void onNoClick() {
                super.onNoClick();
            }
        }.show();
    }

    /**
     * Click listener that only closes the dialog it was given; used for the No button of the
     * password dialog.
     */
    private static class DismissClickListener implements OnClickListener {
        private final Dialog dialog;

        private DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            dialog.dismiss();
        }
    }

    /**
     * Task types: 1 zips the operation logs and posts message 0, 2 deletes .txt files and posts
     * message 1 or 2, 3 does both and posts message 0. Only type 1 is started in this activity.
     */
    private class LogExportThread extends Thread {
        int taskType;

        /**
         * @param taskType int
         */
        public LogExportThread(int taskType) {
            this.taskType = taskType;
        }

        @Override
        public void run() {
            // Waits one second before working. An interruption here is logged and the task still
            // runs.
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                LogUtils.logInfo("OutThread InterruptedException e :" + e.getMessage());
            }

            if (taskType == 2) {
                if (deleteTxtFiles()) {
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(1);
                    }
                } else {
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(2);
                    }
                }
            } else if (taskType == 1) {
                // logPath is stored before zipping because the result dialog's open button reads
                // it later.
                logPath = LogUtils.operateLogDir;
                String exportPath = OperationToolsActivity.zipOperateLogs(logPath);
                // exportNotified is checked and set before posting, so while a result dialog is
                // open a finished export shows no further dialog.
                if (messageHandler != null && !exportNotified) {
                    exportNotified = true;
                    Message mMessage = messageHandler.obtainMessage();
                    mMessage.obj = exportPath;
                    mMessage.what = 0;
                    messageHandler.sendMessage(mMessage);
                }
            } else if (taskType == 3) {
                logPath = LogUtils.operateLogDir;
                String exportPath = OperationToolsActivity.zipOperateLogs(logPath);
                deleteTxtFiles();

                if (messageHandler != null && !exportNotified) {
                    exportNotified = true;
                    Message mMessage = messageHandler.obtainMessage();
                    mMessage.obj = exportPath;
                    mMessage.what = 0;
                    messageHandler.sendMessage(mMessage);
                }
            }
        }
    }

    /**
     * Directory the export thread zipped; it is set on the export thread and read on the main
     * thread by the open button.
     */
    private String logPath = "";

    /**
     * Deletes every file ending in ".txt" directly inside the app's files directory, not in
     * subfolders. Returns true if at least one such file was found, even if its delete failed. An
     * empty directory, or null from listFiles, gives false.
     */
    private boolean deleteTxtFiles() {
        Date exportDate = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String logDateString = formatter.format(exportDate);
        File exportlog = null;
        boolean exportSuccess = false;
        File[] tempFiles = MyApplication.getInstance().getFilesDir().listFiles();

        if (tempFiles != null && tempFiles.length != 0) {
            for (File tempFile : tempFiles) {
                exportlog = tempFile;
                if (exportlog != null && exportlog.exists()) {
                    if (exportlog.getName().endsWith(".txt")) {
                        if (!exportlog.delete()) {
                            LogUtils.logInfo("MaintainActivity : delete file fail");
                            LogUtils.logNotice("MaintainActivity : delete file fail");
                        }
                        // Set even when delete fails; the failure is only logged, so the result
                        // counts files found rather than files removed.
                        exportSuccess = true;
                    }
                }
            }
        }

        return exportSuccess;
    }
}
