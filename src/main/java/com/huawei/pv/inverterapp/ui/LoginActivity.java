/*
 * Runs the login screen. The user picks a link (Bluetooth, USB accessory or WLAN), a user role and
 * a password; the activity then authenticates against the connected device and opens the matching
 * next screen. Choosing a link sets three things together: a shared device id string ("-1" none,
 * "0" Bluetooth, "1" USB, "2" WLAN), the ConnectManager channel and the Modbus client framing. The
 * login button schedules a uiHandler message that branches on that id. Blocking register exchanges
 * run on a worker thread keyed by MyApplication's login mode (0 to 3), while WLAN logins also pass
 * through ConnectService and a two-step challenge reported back by broadcasts. Results return to
 * the UI thread as uiHandler message codes, and static flags in MyApplication, DeviceUtil and
 * BlutoothService carry the session state to later screens.
 */
package com.huawei.pv.inverterapp.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PersistableBundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.service.TimerService;
import com.huawei.pv.inverterapp.ui.data.MeterManager;
import com.huawei.pv.inverterapp.ui.dialog.BluetoothSearchDialog;
import com.huawei.pv.inverterapp.ui.dialog.ConnectionDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.PrivacyDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.dialog.TwoButtonDialog;
import com.huawei.pv.inverterapp.ui.dialog.UserSelectDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.PIDMainActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SLConfigureSettingActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerChangePwd;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerMainActivity;
import com.huawei.pv.inverterapp.usb.USBService;
import com.huawei.pv.inverterapp.usb.USBUtil;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DataSeriesUtil;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.ExitConfirmUtil;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NetworkInfoHelper;
import com.huawei.pv.inverterapp.util.PasswordRules;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.wifi.ConnectService;
import com.huawei.pv.inverterapp.wifi.protocol.DigestUtil;
import com.huawei.pv.inverterapp.wifi.protocol.FirstChallengeResponse;
import com.huawei.pv.inverterapp.wifi.protocol.SecondChallengeResponse;
import com.huawei.pv.inverterapp.wifi.udp.DiscoverListener;
import com.huawei.pv.inverterapp.wifi.udp.UdpDiscovery;
import com.huawei.solar.link.base.config.LinkConfig;
import com.huawei.solar.link.channel.manager.BluetoothChannel;
import com.huawei.link.core.ConnectManager;
import com.huawei.solar.link.channel.manager.UsbChannel;
import com.huawei.solar.link.channel.manager.WifiChannel;
import com.huawei.frame.buffer.ModbusTcpRtuChannel;
import com.huawei.solar.link.transport.bluetooth.BluetoothTransport;
import com.huawei.link.usb.PermissionListener;
import com.huawei.link.usb.UsbAccessoryLink;
import com.huawei.solar.link.transport.wifi.WifiTransport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 登录界面<BR>
 */
public class LoginActivity extends BaseActivity {
    /**
     * Built once when the class is initialized, so MyApplication's instance must already exist by
     * then. onResume creates this directory on every resume.
     */
    private static final String baseDir = MyApplication.getInstance().getDefaultStoragePath()
            + "/inverterapp/";

    /**
     * 退出标志
     */
    private static int exitFlag = 0;

    /**
     * Static, so the two-second guard in isRepeatClick covers every instance of this screen. It
     * starts at 0, so the first click of a process run is accepted.
     */
    private static long lastClickTime;

    /**
     * Set on the UI thread when the typed password's digest equals the fixed digest in
     * loginBluetooth. It is read later on the login worker after a mode 0 success to decide
     * whether to offer the password-change prompt.
     */
    private static boolean isDefaultPassword;

    private USBUtil usbUtil;

    /**
     * UDP discovery singleton, started after the user returns from the Wi-Fi settings screen. Its
     * callback fills protocol.
     */
    private UdpDiscovery wifiProtocolManager;

    /**
     * -1 means discovery has not reported yet. 0 puts the Modbus client in TCP mode and leads to
     * the challenge login; 1 puts it in RTU mode. It is reset to -1 each time a WLAN network is
     * accepted and is polled by protocolCheckTask.
     */
    private int protocol = -1;

    /**
     * Counts the one-second polls for protocol. With maxRetry at 5, the check gives up on its
     * seventh run, the first one that sees the count above 5.
     */
    private int retryCount = 0;

    private final int maxRetry = 5;

    /**
     * Set when the user chooses to change the default password. The next onResume then keeps the
     * selected ESN instead of clearing it, and clears this flag.
     */
    private boolean loginPending = false;

    /**
     * Receives ConnectService's socket and challenge broadcasts. It is registered in onCreate and
     * unregistered in onDestroy.
     */
    private ChallengeReceiver challengeReceiver;

    /**
     * Self-reposting runnable that waits for protocol. It is kept in a field so that startLogin
     * and onDestroy can remove it from uiHandler.
     */
    private Runnable protocolCheckTask;

    /**
     * Holds the current notice dialog. Both show methods dismiss an open one before creating the
     * next, so a new notice replaces the old one.
     */
    private LoadingDialog2 currentDialog;

    /**
     * Recreated by createExitDialog on every accepted back press.
     */
    private TipDialog exitConfirmDialog;

    /**
     * Default-password prompt built by showFirstLoginDialog. resetLoginDialog dismisses it and
     * clears it.
     */
    private CustomViewDialog confirmDialog = null;

    /**
     * Used by message 4 to hide the soft keyboard before the login step runs.
     */
    private InputMethodManager inputMethodManager;

    /**
     * Private preferences file named inverterName. It holds the saved app version and the
     * first-use flag, plus one don't-ask-again boolean per device, keyed by the device ESN.
     */
    private SharedPreferences inverterNamePrefs = null;

    private SharedPreferences.Editor prefsEditor = null;

    private LinearLayout loginButton = null;

    /**
     * Shows the chosen link. onResume treats text equal to the conn_style placeholder as "no link
     * chosen" and keeps the password field unfocusable in that case.
     */
    private TextView connStyleText = null;

    private TextView userNameText = null;

    private EditText passwordEdit = null;

    private ImageView sloganImage = null;

    private RelativeLayout loginImgLayout = null;

    private LinearLayout esnScanLayout = null;

    private RelativeLayout bottomGreyLayout = null;

    private ImageView logoView = null;

    //用户登录时选择的用户角色，默认操作员
    private String userRole = "Operator";

    /**
     * Plain-text password copied from the field at login. The worker reads it for readRegisters
     * and the challenge receiver hashes it. The mode 0, 1 and 2 paths set it to null as soon as a
     * two-value reply arrives.
     */
    private String password = "";

    /**
     * Per-device don't-ask-again choice. It is reloaded from prefs, keyed by the selected ESN,
     * before each prompt decision, and the dialog's checkbox view writes it back at once.
     */
    private boolean notAskAgain = false;

    /**
     * Register access service. initAppData creates it; worker paths recreate it when it is null;
     * exitApp and onDestroy release it.
     */
    private AttrRangeService middleService = null;

    /**
     * Application context, used to register the system-broadcast part of ConnectionStateReceiver
     * and to start ConnectService.
     */
    private Context appContext;

    private LocalBroadcastManager localBroadcastManager;

    private ConnectionStateReceiver connectionReceiver;

    private UserSelectDialog userRoleDialog = null;

    private ConnectionDialog bluetoothConnDialog = null;

    private BluetoothSearchDialog bluetoothSelectDialog;

    /**
     * Navigation guard. The open helpers start the next screen only while it is false, and the
     * result handlers set it true after navigating.
     */
    private boolean loginSucceeded = false;

    /**
     * True once a login has been started from this screen. The inverter and PID open helpers
     * refuse to navigate without it, and onDestroy clears it.
     */
    private boolean loginClicked = false;

    //USB服务类名
    private String usbServiceClassName = "";

    //蓝牙服务类名
    private String bluetoothServiceClassName = "";

    /**
     * Result of copying the bundled database in initAppData. The privacy dialog's agree handler
     * opens the confirmation step only when this is true.
     */
    boolean dbCopySucceeded = false;

    boolean unusedFlag = false;

    /**
     * App version string. initAppData compares it with the saved versionInfo to detect a first run
     * or an upgrade.
     */
    private String currentVersion = null;

    /**
     * Request codes for the password-change screens. onActivityResult maps each one back to its
     * login type's result handler: this one to type 1, the next to type 0, the last to type 2
     * (PID).
     */
    private final int smartLoggerPwdRequest = 2;

    private final int inverterPwdRequest = 3;

    private final int pidPwdRequest = 4;


    /**
     * The persistable overload is only called for activities declared to persist across reboots.
     * It just forwards; the login setup lives in the one-argument onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }

    /**
     * Lets other screens leave a reason code here. The next onResume acts on it and then resets it
     * to 0.
     */
    public static void setExitFlag(int flag) {
        LoginActivity.exitFlag = flag;
    }

    /**
     * 处理跳转过来的 exitFlag
     */
    private void handleExitIntent() {
        // Reads the exitFlag extra of the current intent. It runs from onCreate and again from
        // onNewIntent after setIntent, so a relaunch into the existing instance is handled too.
        Intent intent = getIntent();
        if (null == intent) {
            return;
        }
        // FLAG_ACTIVITY_BROUGHT_TO_FRONT marks a launch that found the task already running.
        // finish is requested, but the method goes on and still processes the extras below.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            //应用程序已经运行
            LogUtils.logInfo("app is running " + intent.getFlags());
            finish();
        }
        Bundle extras = intent.getExtras();
        if (null == extras) {
            return;
        }
        // getInt returns 0 when the key is missing, which matches no branch. 101 shows the
        // Bluetooth-closed notice and 102 the cut-off notice. 103 resets the shared session to
        // logged-out with no link selected, but unlike the onResume path it does not touch the
        // label or disconnect.
        int extraExitFlag = extras.getInt("exitFlag");
        if (101 == extraExitFlag) {
            showBluetoothClosedDialog();
        } else if (102 == extraExitFlag) {
            showConnectCutOffDialog(102);
        } else if (103 == extraExitFlag) {
            MyApplication.setRelogin(true);
            MyApplication.setUsbRequesting(false);
            BlutoothService.setExiting(true);
            MyApplication.setLoginMode(0);
            DeviceUtil.setSelectedDeviceId("-1");
            MyApplication.setEnterApp(false);
        }
    }

    /**
     * 接收新的 Intent 并处理其中的 exitFlag
     *
     * @param intent 新的 Intent
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent must run before handleExitIntent, because getIntent would otherwise still
        // return the launch intent and the new exitFlag would be missed.
        super.onNewIntent(intent);
        //更新到这个应用程序数据中
        setIntent(intent);
        //获取数据
        handleExitIntent();
    }

    /**
     * Setup order matters. Exit extras are handled first, then the challenge receiver is
     * registered, views are bound, and app data is loaded; initAppData needs the bound views
     * because it resets the link label and password field.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.logInfo("enter login");
        setContentView(R.layout.login);
        // When nothing has set a storage path yet, it falls back to the upper-cased language of
        // the current activity's locale, for example ZH. InverterConfig must already hold a
        // current activity here.
        if (MyApplication.getStoragePath() == null) {
            MyApplication.setStoragePath(InverterConfig.getCurrentActivity()
                    .getResources().getConfiguration().locale
                    .getLanguage().toUpperCase(Locale.US));
        }
        RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        // When FileUtils reports a changed signature, the method returns before any receiver,
        // listener or data is set up, leaving only the inflated layout.
        boolean signModify = FileUtils.isSignatureModified(this,
                this.getPackageName());
        if (signModify) {
            LogUtils.logInfo("Sign destroyed,APP stop running!");
            return;
        }
        handleExitIntent();
        registerChallengeReceiver();
        appContext = this.getApplicationContext();
        // 初始化界面
        initViews();
        initAppData();
        LogUtils.logInfo("####### MyApplication.isEnterApp()= " + MyApplication.isEnterApp());
        // isEnterApp is false on the first entry after launch or after an exit reset, so leftover
        // link services are stopped only in that case.
        if (!MyApplication.isEnterApp()) {
            LogUtils.logInfo("####### start checkServerFun...");
            stopRunningServices();
        }
        MyApplication.setEnterApp(true);
        //注册回调接收器
        connectionReceiver = new ConnectionStateReceiver();
        // One receiver serves two registrations. In-app local broadcasts cover link loss, finish,
        // timeout, abnormal exit and 1127. System broadcasts through the application context cover
        // USB accessory detach and connectivity changes.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.connect.broken");
        filter.addAction("com.finish.login");
        filter.addAction("com.overtime.login");
        filter.addAction("com.finish.exceptionexit");
        filter.addAction("1127");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(connectionReceiver, filter);
        IntentFilter systemFilter = new IntentFilter();
        systemFilter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
        systemFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(connectionReceiver, systemFilter);
        inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    /**
     * A code of 105 selects the Bluetooth error text; any other code shows the timeout cut-off
     * text. The dialog cannot be cancelled by back or outside touch, so only its confirm button
     * closes it.
     */
    private void showConnectCutOffDialog(int exitFlag) {
        if (null != currentDialog && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        String msg = getString(R.string.time_out_connect_cut_off);
        if (105 == exitFlag) {
            msg = getString(R.string.connect_bluetooth_error);
        }
        currentDialog = new CloseDialog(LoginActivity.this, msg, false) {
            @Override
            public void onConfirm() {
                dismiss();
            }
        };
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    /**
     * Same single-notice pattern as the cut-off dialog, with the Bluetooth-closed text and the
     * default confirm behaviour of CloseDialog.
     */
    private void showBluetoothClosedDialog() {
        if (null != currentDialog && currentDialog.isShowing()) {
            currentDialog.dismiss();
        }
        currentDialog = new CloseDialog(LoginActivity.this, getString(
                R.string.bluetooth_closed), false);
        currentDialog.setCanceledOnTouchOutside(false);
        currentDialog.setCancelable(false);
        currentDialog.show();
    }

    /**
     * Removes both registrations together, matching onCreate. When onCreate returned at the
     * signature check, localBroadcastManager is still null and the method does nothing.
     */
    private void unregisterReceivers() {
        if (null != localBroadcastManager
                && null != connectionReceiver) {
            localBroadcastManager.unregisterReceiver(connectionReceiver);
            appContext.unregisterReceiver(connectionReceiver);
        }
    }

    /**
     * Returns true for a click that comes within millis of the last accepted one, and moves the
     * timestamp only on accepted clicks. Example with 2000: a click at t passes, one at t+1500 is
     * rejected, and one at t+2100 passes and becomes the new reference.
     */
    private boolean isRepeatClick(long millis) {
        long curTime = new Date().getTime();
        if (curTime - lastClickTime > millis) {
            lastClickTime = curTime;
            return false;
        }
        return true;
    }

    private void initViews() {
        sloganImage = (ImageView) findViewById(R.id.slogan_img);
        loginButton = (LinearLayout) findViewById(R.id.login_bt);
        userNameText = (TextView) findViewById(R.id.user_name_sp);
        connStyleText = (TextView) findViewById(R.id.conn_style);
        passwordEdit = (EditText) findViewById(R.id.str_pd_tx);
        passwordEdit.setCustomSelectionActionModeCallback(
                ChangePSW.noActionModeCallback);
        loginImgLayout = (RelativeLayout) findViewById(R.id.login_img_layout);
        esnScanLayout = (LinearLayout) findViewById(R.id.esn_scan);
        bottomGreyLayout = (RelativeLayout) findViewById(R.id.buttom_grey_layout);
        logoView = (ImageView) findViewById(R.id.logo_view);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicks within two seconds of the last accepted click are ignored, so a quick
                // double tap does not start a second login.
                if (isRepeatClick(2000)) {
                    return;
                }
                ConnectService.disconnectInLoginPage = false;
                DeviceUtil.setCachedIndex(2);
                LogUtils.logInfo("login_bt.........");
                MyApplication.setStartFromTool(false);
                MyApplication.setStartFromTool(false);
                // The progress overlay appears at once. scheduleLogin then hides the keyboard at
                // 300 ms and runs the login step at 500 ms through uiHandler; the failure branches
                // of that step hide the overlay again.
                ProgressUtil.showProgressForActivity(
                        LoginActivity.this,
                        LoginActivity.this.getResources().getString(
                                R.string.load_msg), false
                );
                scheduleLogin();
            }
        });
        // Tapping the image area dismisses the soft keyboard.
        loginImgLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard();
            }
        });
        // Opens the tool set screen without any link check.
        esnScanLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(LoginActivity.this,
                        ToolSetActivity.class);
                startActivity(intent);
                ConnectService.disconnectInLoginPage = false;
            }
        });
        connStyleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 先关闭原来的连接方式对话框
                dismissBluetoothDialog();
                // Each ConnectionDialog callback sets, together for its link: the ConnectManager
                // channel, the shared Modbus client's transport and framing mode, and the device
                // id string that the login step branches on.
                MyApplication.setUsbRequesting(false);
                bluetoothConnDialog = new ConnectionDialog(LoginActivity.this,
                        DeviceUtil.getSelectedDeviceId()) {
                    // Bluetooth keeps the id at -1 and the password field locked.
                    // showBluetoothSelectDialog then sets the id to 0, and the field unlocks only
                    // when the picker reports a device.
                    @Override
                    public void selectBluetooth() {
                        super.selectBluetooth();
                        resetToSun2000();
                        ConnectManager.getInstance().setChannel(
                                BluetoothChannel.create(BluetoothTransport.getInstance()));
                        ModbusTcpRtuChannel client = MyApplication.getInstance()
                                .getModbusClient();
                        client.setTransport(BluetoothTransport.getInstance());
                        client.setMode(
                                ModbusTcpRtuChannel.ProtocolMode.MODBUS_RTU);
                        DeviceUtil.setSelectedDeviceId("-1");
                        connStyleText.setText(LoginActivity.this.getString(R.string.conn_style));
                        DeviceUtil.setDebugEnabled(false);
                        passwordEdit.setFocusableInTouchMode(false);
                        passwordEdit.setFocusable(false);
                        stopRunningServices();
                        showBluetoothSelectDialog();
                        MyApplication.setUsbRequesting(false);
                    }

                    // Puts the session back to login mode 0, with the connect flag set and the
                    // default device type name. selectWifi calls it and then overrides the type
                    // name.
                    private void resetToSun2000() {
                        MyApplication.setLoginMode(0);
                        //登入SUN2000
                        MyApplication.setConnectFlag(true);
                        MyApplication.setDeviceTypeName("SUN2000");
                    }

                    // USB uses RTU framing over the accessory link with id 1. Permission is
                    // requested only when no accessory is recorded as attached, and the password
                    // field becomes touch-focusable right away.
                    @Override
                    public void selectUsb() {
                        super.selectUsb();
                        resetToSun2000();
                        stopBluetoothService();
                        DeviceUtil.setDebugEnabled(false);
                        ConnectManager.getInstance().setChannel(
                                UsbChannel.create(UsbAccessoryLink.getInstance()));
                        ModbusTcpRtuChannel client = MyApplication.getInstance()
                                .getModbusClient();
                        client.setTransport(UsbAccessoryLink.getInstance());
                        client.setMode(ModbusTcpRtuChannel.ProtocolMode.MODBUS_RTU);
                        DeviceUtil.setSelectedDeviceId("1");
                        connStyleText.setText(LoginActivity.this.getString(R.string.conn_style_usb));
                        if (!MyApplication.isUsbAttached()) {
                            requestUsbPermission();
                        }
                        passwordEdit.setFocusableInTouchMode(true);
                    }

                    // Location services must be on before the WLAN path continues. Otherwise a
                    // dialog offers the location settings screen and no link state changes.
                    @Override
                    public void selectWifi() {
                        super.selectWifi();
                        if (!isLocationEnabled()) {
                            TwoButtonDialog twoButtonDialog = new TwoButtonDialog(LoginActivity.this,
                                    LoginActivity.this.getString(R.string.dialog_title),
                                    LoginActivity.this.getResources().getString(R.string.require_location_tips),
                                    LoginActivity.this.getResources().getString(R.string.cancel),
                                    LoginActivity.this.getString(R.string.set_str),
                                    true, true) {
                                @Override
                                public void onRightClick() {
                                    super.onRightClick();
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    LoginActivity.this.startActivity(intent);
                                }
                            };
                            twoButtonDialog.setCanceledOnTouchOutside(false);
                            twoButtonDialog.setCancelable(false);
                            twoButtonDialog.show();
                        } else {
                            // WLAN starts in TCP framing; the discovery callback may switch it to
                            // RTU later. The Wi-Fi settings screen opens with request code 1, and
                            // onActivityResult continues the flow when the user returns.
                            stopRunningServices();
                            stopBluetoothService();
                            ConnectManager.getInstance().setChannel(
                                    WifiChannel.create(WifiTransport.getInstance()));
                            ModbusTcpRtuChannel client = MyApplication.getInstance().getModbusClient();
                            client.setTransport(WifiTransport.getInstance());
                            client.setMode(ModbusTcpRtuChannel.ProtocolMode.MODBUS_TCP);
                            resetToSun2000();
                            MyApplication.setDeviceTypeName("SmartLogger2000");
                            MyApplication.setUsbRequesting(false);
                            connStyleText.setText(LoginActivity.this.getString(R.string.conn_style_wifi));
                            Intent wifiSettingIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            LoginActivity.this.startActivityForResult(wifiSettingIntent, 1);
                        }
                    }

                    // Stops the Bluetooth service and then closes the shared socket, so switching
                    // to USB or WLAN leaves no Bluetooth link open.
                    private void stopBluetoothService() {
                        //先结束蓝牙服务
                        LogUtils.logInfo("stop bluetooth service");
                        Intent blueService = new Intent(LoginActivity.this,
                                BlutoothService.class);
                        LoginActivity.this.stopService(blueService);
                        closeBluetoothSocket();
                    }

                    // Closes the shared socket and clears the reference. If close throws, the
                    // IOException is logged and the clearing step is skipped.
                    private void closeBluetoothSocket() {
                        try {
                            if (MyApplication.getInstance()
                                    .getBluetoothSocket() != null) {
                                MyApplication.getInstance().getBluetoothSocket()
                                        .close();
                                MyApplication.getInstance()
                                        .setBluetoothSocket((BluetoothSocket) null);
                            }
                        } catch (IOException e) {
                            LogUtils.logNotice(
                                    "close socket exception " + e.getMessage());
                        }
                    }
                };
                bluetoothConnDialog.show();
            }
        });
        userNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 请选择通信类型
                if ("-1".equals(DeviceUtil.getSelectedDeviceId())) {
                    // With no link chosen, it prompts and keeps the password field locked instead
                    // of opening the role dialog.
                    ToastUtil.showToast(getString(R.string.conn_style_hint));
                    connStyleText.setText(getString(R.string.conn_style));
                    passwordEdit.setFocusableInTouchMode(false);
                    passwordEdit.setFocusable(false);
                    return;
                }
                dismissUserRoleDialog();
                userRoleDialog = new UserSelectDialog(
                        LoginActivity.this,
                        userNameText.getText().toString()
                ) {

                    // Each role callback stores a role key and a role label in MyApplication. The
                    // keys Operator, Engineer and Admin are later mapped to device user names by
                    // DeviceCapabilityService, per login mode.
                    @Override
                    public void onEngineerSelected() {
                        userNameText.setText(LoginActivity.this.getResources().getString(R.string.engineer));
                        userRole = "Engineer";
                        clearPasswordIfUserChanged();
                        MyApplication.setCurrentUserName(userRole);
                        MyApplication.getInstance().setCurrentUserRole("Advanced User");
                    }

                    // Compares against the previously stored user name, because setCurrentUserName
                    // runs after this call. Switching role clears the typed password; picking the
                    // same role again keeps it.
                    private void clearPasswordIfUserChanged() {
                        if (!MyApplication.getOrLoadUserName().equals(userRole)) {
                            passwordEdit.setText("");
                        }
                    }

                    @Override
                    public void onAdminSelected() {
                        userNameText.setText(LoginActivity.this.getResources().getString(R.string.admin));
                        userRole = "Admin";
                        clearPasswordIfUserChanged();
                        MyApplication.setCurrentUserName(userRole);
                        MyApplication.getInstance().setCurrentUserRole("Special User");
                    }

                    @Override
                    public void onOperatorSelected() {
                        userNameText.setText(LoginActivity.this.getResources().getString(
                                R.string.operator));
                        userRole = "Operator";
                        clearPasswordIfUserChanged();
                        MyApplication.setCurrentUserName(userRole);
                        MyApplication.getInstance().setCurrentUserRole("Common User");
                    }
                };
                userRoleDialog.show();
            }
        });
        passwordEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // FLAG_SECURE keeps the window content out of screenshots and off non-secure
                // displays from the moment the password field is touched.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                );
                // 请选择通信类型
                if ("-1".equals(DeviceUtil.getSelectedDeviceId())) {
                    ToastUtil.showToast(getString(R.string.conn_style_hint));
                    connStyleText.setText(getString(R.string.conn_style));
                    passwordEdit.setFocusableInTouchMode(false);
                    passwordEdit.setFocusable(false);
                    return;
                }
                /** 根据设备类型和连接方式更改密码最大长度 */
                if (1 == MyApplication.getLoginMode()
                        || DeviceUtil.getSelectedDeviceId()
                        .equalsIgnoreCase("2")) {
                    // The maximum length is 20 characters in login mode 1 or on the WLAN link (id
                    // 2), and 6 otherwise. For example, a USB login in mode 0 accepts at most 6
                    // characters.
                    InputFilter[] filters = {new InputFilter.LengthFilter(20)};
                    passwordEdit.setFilters(filters);
                } else {
                    InputFilter[] filters = {new InputFilter.LengthFilter(6)};
                    passwordEdit.setFilters(filters);
                }
            }
        });
        final ImageView visibleImg = (ImageView) findViewById(
                R.id.login_password_visible);
        visibleImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches between masked and plain display of the password and swaps the eye icon
                // to match.
                if (passwordVisible) {
                    // 不可见
                    passwordEdit.setTransformationMethod(
                            PasswordTransformationMethod.getInstance());
                    visibleImg.setImageResource(R.drawable.close_eyes);
                    passwordVisible = false;
                } else {
                    // 可见
                    passwordEdit.setTransformationMethod(
                            HideReturnsTransformationMethod.getInstance());
                    visibleImg.setImageResource(R.drawable.open_eyes);
                    passwordVisible = true;
                }
                // Changing the transformation method can move the caret, so it is put back at the
                // end of the text.
                Editable text = passwordEdit.getText();
                int length = text.toString().length();
                passwordEdit.setSelection(length);
            }
        });
        // The customized build only hides branding views. Both branches assign the same service
        // class names, which stopRunningServices matches against the running services.
        if (MyApplication.isCustomizedVersion()) {
            sloganImage.setVisibility(View.INVISIBLE);
            logoView.setVisibility(View.GONE);
            bottomGreyLayout.setVisibility(View.GONE);
            usbServiceClassName = "com.huawei.pv.inverterapp.usb.USBService";
            bluetoothServiceClassName = "com.huawei.pv.inverterapp.bluetooth.BlutoothService";
            mainServiceClassName = "com.huawei.pv.inverterapp.usb.USBService";
            serverServiceClassName = "com.huawei.pv.inverterapp.bluetooth.BlutoothService";
            altServiceClassName = "com.huawei.pv.inverterapp.wifi.ConnectService";
        } else {
            usbServiceClassName = "com.huawei.pv.inverterapp.usb.USBService";
            bluetoothServiceClassName = "com.huawei.pv.inverterapp.bluetooth.BlutoothService";
            mainServiceClassName = "com.huawei.pv.inverterapp.usb.USBService";
            serverServiceClassName = "com.huawei.pv.inverterapp.bluetooth.BlutoothService";
            altServiceClassName = "com.huawei.pv.inverterapp.wifi.ConnectService";
        }
        // Locale codes are upper-cased with Locale.US, so the comparisons in setSloganByLocale do
        // not depend on locale-specific casing rules such as the Turkish dotted i.
        String lang = getResources()
                .getConfiguration().locale.getLanguage().toUpperCase(Locale.US);
        String country = getResources()
                .getConfiguration().locale.getCountry().toUpperCase(Locale.US);
        MyApplication.setLanguage(lang);
        MyApplication.setCountryCode(country);
        setSloganByLocale(lang, country);
        LogUtils.logMessage("APP Version:SUN2000 android 3.2.00.001 B015 Publish Date:2019-08-05 18:56:04 Commit:2c85add84da332af8b138579e6676addc300ae38 Build Cnt:9146");
        LinkConfig.init();
    }

    /**
     * Chinese needs both language ZH and country CN. Every other choice goes by language alone,
     * and anything unmatched, such as ZH with country TW, falls back to the English image.
     */
    private void setSloganByLocale(String lang, String country) {
        if (lang.equals("ZH") && country.equals("CN")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_chn);
        } else if (lang.equals("JA")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_jp);
        } else if (lang.equals("DE")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_de);
        } else if (lang.equals("FR")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_fr);
        } else if (lang.equals("RU")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_ru);
        } else if (lang.equals("KO")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_ko);
        } else if (lang.equals("ES")) {
            sloganImage.setBackgroundResource(R.drawable.slogan_esp);
        } else {
            sloganImage.setBackgroundResource(R.drawable.slogan_eng);
        }
    }

    /**
     * Eye-toggle state. It starts false, so the first tap switches to plain text.
     */
    private boolean passwordVisible = false;

    /**
     * 初始化应用数据， 从本地复制数据库SunApp.db <BR>
     */
    private void initAppData() {
        // Runs from onCreate and again from onResume whenever an exit reason was pending,
        // re-checking version and consent and rebuilding the register service each time.
        usbUtil = null;
        inverterNamePrefs = this.getSharedPreferences("inverterName",
                Context.MODE_PRIVATE);
        currentVersion = DeviceCapabilityService.getAppVersion(appContext);
        // Consent counts as given when the stored string contains true. A missing value reads as
        // the empty default and counts as not given.
        String privacy = (String) PreferenceUtil.getValue(
                appContext,
                "privacyPolicy",
                ""
        );
        boolean privacyPolicy = false;
        if (null != privacy) {
            privacyPolicy = DeviceCapabilityService.containsText(
                    privacy,
                    "true"
            );
        }
        //第一次 或 版本有变化
        if (!inverterNamePrefs.getString(
                "versionInfo",
                ""
        ).equals(currentVersion) || !privacyPolicy) {
            // Reached on first launch, after a version change, or while consent is missing. Each
            // time, the link is reset to none and the bundled database is copied again to
            // files/inverter.db.
            DeviceUtil.setSelectedDeviceId("-1");
            //需要重新连接设备方式
            connStyleText.setText(getString(R.string.conn_style));
            passwordEdit.setFocusableInTouchMode(false);
            passwordEdit.setFocusable(false);
            FileUtils fUtils = new FileUtils();
            dbCopySucceeded = fUtils.copyAssetFile(
                    this,
                    "SunApp.db",
                    this.getFilesDir().toString()
                            + "/inverter.db"
            );
            // The privacy dialog is skipped in the customized build, so there the version is
            // stored only if consent was recorded before.
            if (!MyApplication.isCustomizedVersion()) {
                showPrivacyDialog();
            }
            // Version info is saved here only when consent already exists. Otherwise
            // showAgreeDialog saves it after the user agrees, so until then this branch runs at
            // every launch.
            if (dbCopySucceeded) {
                if (privacyPolicy) {
                    prefsEditor = inverterNamePrefs.edit();
                    prefsEditor.putBoolean(
                            "firstUserApp",
                            false
                    );
                    //APP VERSION CODE
                    prefsEditor.putString(
                            "versionInfo",
                            currentVersion
                    );
                    prefsEditor.commit();
                    LogUtils.logInfo("copy file success!" + "versionInfo = "
                            + currentVersion);
                }
            } else {//拷贝不成功
                LogUtils.logInfo("copy file fail!");
                // A failed copy shows a dialog that cannot be cancelled and whose confirm button
                // closes every activity.
                ExitAppDialog exitAppDialog = new ExitAppDialog(
                        LoginActivity.this,
                        getString(R.string.upgrade_fail),
                        false
                );
                exitAppDialog.setCanceledOnTouchOutside(false);
                exitAppDialog.setCancelable(false);
                exitAppDialog.show();
            }
        }
        // With no saved user name, the default Operator role is stored; otherwise the saved role
        // is shown.
        if (TextUtils.isEmpty(MyApplication.getCurrentUserName())) {
            MyApplication.setCurrentUserName(this.userRole);
        } else {
            loadUserRole();
        }
        // Creates a new register service bound to this activity. Worker paths recreate it whenever
        // it has been cleared.
        middleService = new AttrRangeService(this, this);
        checkAppLogs();
        createConfigDir();
    }

    /**
     * Creates the meter configuration folder when it is absent; a failed mkdirs is only left
     * unlogged.
     */
    private void createConfigDir() {
        File file = new File(MeterManager.meterConfigDir);
        if (!file.exists()) {
            if (file.mkdirs()) {
                LogUtils.logInfo("create materConfigFiles success.");
            }
        }
    }

    /**
     * Restores the role label from the saved user name. Any value other than Engineer or Admin
     * shows as operator, while userRole keeps the raw saved value.
     */
    private void loadUserRole() {
        userRole = MyApplication.getCurrentUserName();
        userNameText.setText(getResources().getString(R.string.operator));
        if (userRole.equals("Engineer")) {
            userNameText.setText(getResources().getString(
                    R.string.engineer));
        } else if (userRole.equals("Admin")) {
            userNameText.setText(getResources().getString(
                    R.string.admin));
        }
    }

    /**
     * Background pass over the log folder in two rounds. First, day folders named year-month-day
     * from earlier months are moved into year-month folders, or deleted when too old. Second,
     * every year-month folder is zipped into log_<name>.zip in the log folder and then removed.
     */
    private void checkAppLogs() {
        new Thread() {
            @Override
            public void run() {
                int curyear = 0;
                int curmonth = 0;
                Date curTime = new Date();
                String sdcardDir = LogUtils.logDir;
                // The current year and month come from today's date, formatted as yyyy-MM-dd and
                // split on the dashes.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd",
                        Locale.getDefault());
                String dateTime = f.format(curTime);
                try {
                    String[] time = dateTime.split("-");
                    curyear = Integer.parseInt(time[0]);
                    curmonth = Integer.parseInt(time[1]);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("checkAppLog get current time fail ");
                    return;
                }
                File file = new File(sdcardDir);
                if (file == null || !file.exists()) {
                    LogUtils.logInfo("checkAppLog exists is false ");
                    return;
                }
                File[] listFile = file.listFiles();
                if (listFile != null) {
                    for (int i = 0; i < listFile.length; i++) {
                        File aFile = listFile[i];
                        if (aFile.isDirectory()) {
                            String folderName = aFile.getName();
                            String[] folderList = folderName.split("-");
                            // Only names with exactly three dash-separated parts are treated as
                            // day folders in this round; month folders and other names are
                            // skipped.
                            if (folderList.length != 3) {
                                continue;
                            }
                            try {
                                int y = Integer.parseInt(folderList[0]);
                                int m = Integer.parseInt(folderList[1]);
                                // The month is zero-padded for the destination name, so month 3
                                // gives 03 and month 11 gives 11; the initial 01 is always
                                // replaced.
                                String paddedMonth = "01";
                                if (m < 10) {
                                    paddedMonth = "0" + m;
                                } else {
                                    paddedMonth = "" + m;
                                }
                                // 早于当前月份的日志目录
                                if (!(y > curyear
                                        || (y == curyear && m >= curmonth))) {
                                    // Folders from the current month or later are left untouched.
                                    // Any earlier month of the current year is moved into its
                                    // month folder.
                                    if (y == curyear) {
                                        try {
                                            String des = y + "-" + paddedMonth + "/"
                                                    + folderName + "/";
                                            copyLogFiles(des,
                                                    aFile.getCanonicalPath());
                                        } catch (IOException e) {
                                            LogUtils.logInfo(
                                                    "IOException e1:" + e
                                                            .toString());
                                        }
                                    } else if ((curyear - y == 1) && (
                                            12 - m <= 13 - curmonth - 1)) { // 距离现在时间
                                        // 12个月之内;
                                        try {
                                            // The test 12 - m <= 13 - curmonth - 1 reduces to m >=
                                            // curmonth. With the current month at 3, last year's
                                            // month 5 gives 7 <= 9 and is moved, while month 2
                                            // gives 10 > 9 and is deleted, so roughly twelve
                                            // months of logs are kept.
                                            String des = y + "-" + paddedMonth + "/"
                                                    + folderName + "/";
                                            copyLogFiles(des,
                                                    aFile.getCanonicalPath());
                                        } catch (IOException e) {
                                            LogUtils.logInfo(
                                                    "IOException e2:" + e
                                                            .toString());
                                        }
                                    } else {
                                        // Reached for day folders from last year before the
                                        // current month, or from two or more years back.
                                        LogUtils.logInfo(
                                                "to delete old directory:"
                                                        + folderName);
                                        try {
                                            FileUtils.deleteDirectory(
                                                    aFile.getCanonicalPath());
                                        } catch (IOException e1) {
                                            LogUtils.logInfo(
                                                    "deleteFile IOException e:"
                                                            + e1.toString());
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A name part that is not a number throws NumberFormatException.
                                // It is caught per folder, so one odd folder does not stop the
                                // scan.
                                LogUtils.logInfo(e.toString());
                            }
                        }
                    }
                }
                // 检查是否为2级目录
                File[] listFileT = file.listFiles();
                if (listFileT != null) {
                    for (int i = 0; i < listFileT.length; i++) {
                        File aFile = listFileT[i];
                        if (!aFile.isDirectory()) {
                            continue;
                        }
                        String folderName = aFile.getName();
                        String[] folderList = folderName.split("-");
                        // Two-part names are month folders. A non-empty one is zipped first, and
                        // the folder is then deleted in either case.
                        if (folderList.length == 2) {
                            File[] subFiles = aFile.listFiles();
                            if (subFiles != null && subFiles.length > 0) {
                                LogUtils.logInfo(
                                        "listFileT.length" + subFiles
                                                .length);
                                StringBuffer logStr = new StringBuffer();
                                logStr.append(sdcardDir);
                                logStr.append("log_");
                                logStr.append(folderName);
                                logStr.append(".zip");
                                try {
                                    OperationToolsActivity.zipFile(
                                            aFile.getCanonicalPath(),
                                            logStr.toString()
                                    );
                                } catch (IOException e) {
                                    LogUtils.logInfo(
                                            "zipFiles IOException e:" + e
                                                    .toString());
                                }
                                LogUtils.logInfo(
                                        "OperationTools export user log zip success!");
                                LogUtils.reportSuccess(
                                        "OperationTools export user log zip success!");
                                LogUtils.scanMediaFile(sdcardDir);
                                // The media scan makes the new zip visible to other apps and to
                                // USB file browsing without a device restart.
                                MediaScannerConnection.scanFile(
                                        MyApplication.getInstance()
                                                .getApplicationContext(),
                                        new String[]{sdcardDir},
                                        null,
                                        null
                                );
                                LogUtils.reportSuccess(
                                        "save log success!" + sdcardDir);
                            }
                            try {
                                FileUtils.deleteDirectory(
                                        aFile.getCanonicalPath());
                            } catch (IOException e) {
                                LogUtils.logInfo(
                                        "getCanonicalPath IOException e:"
                                                + e.toString());
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * parent 格式= 年-月/日志目录名/
     */
    private void copyLogFiles(String parent, String path) {
        // Copies every .txt file of one day folder into LogUtils.logDir plus parent, replacing any
        // file with the same name, and then deletes the whole source folder, including files that
        // are not .txt.
        String des = LogUtils.logDir + parent;
        File desFile = new File(des);
        if (!desFile.exists()) {
            if (!desFile.mkdirs()) {
                LogUtils.logInfo("OperationToolsActivity mkdirs fail!");
                LogUtils.reportSuccess("OperationToolsActivity mkdirs fail!");
            }
        }
        File file = new File(path);
        File[] fileList = file.listFiles();
        // An empty or unreadable source returns before the delete at the end, so such a folder
        // stays where it is.
        if (fileList == null || fileList.length == 0) {
            return;
        }
        // 遍历所有的log文件进行复制
        for (File logFile : fileList) {
            String fileName = logFile.getName();
            if (fileName.endsWith(".txt")) {
                String targetPath = des + fileName;
                File targetFile = new File(targetPath);
                // An existing copy is deleted and recreated, so a repeated run overwrites rather
                // than appends.
                if (targetFile.exists()) {
                    boolean isdelete = targetFile.delete();
                    if (!isdelete) {
                        LogUtils.logInfo(
                                "OperationToolsActivity : delete file fail");
                        LogUtils.reportSuccess(
                                "OperationToolsActivity : delete file fail");
                    }
                }
                try {
                    boolean isCreated = targetFile.createNewFile();
                    if (!isCreated) {
                        LogUtils.logInfo(
                                "OperationToolsActivity createNewFile fail!");
                        LogUtils.reportSuccess(
                                "OperationToolsActivity createNewFile fail!");
                    }
                } catch (IOException e) {
                    LogUtils.logInfo("" + e.getMessage());
                }
                LogUtils.copyFile(logFile.getPath(), targetPath);
            }
        }
        // 删除源目录
        FileUtils.deleteDirectory(path);
    }

    /**
     * Kept in a field so the confirmation dialog can dismiss it once consent is recorded.
     */
    private PrivacyDialog privacyDialog = null;

    private TwoButtonDialog agreeDialog = null;

    /**
     * Consent takes two steps. Agreeing opens a confirmation, and only that dialog's right button
     * records consent. Disagreeing exits the app.
     */
    private void showPrivacyDialog() {
        privacyDialog = new PrivacyDialog(LoginActivity.this) {
            @Override
            public void onAgree() {
                super.onAgree();
                if (dbCopySucceeded) {
                    showAgreeDialog();
                }
            }

            // Exits through message 1 after 10 ms, or directly when uiHandler has already been
            // cleared by onDestroy.
            @Override
            public void onDisagree() {
                LogUtils.reportSuccess("Disagree privacy policy:"
                        + currentVersion);
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessageDelayed(1, 10);
                } else {
                    LogUtils.logInfo("####Exit app...");
                    exitApp();
                }
            }
        };
        privacyDialog.setCanceledOnTouchOutside(false);
        privacyDialog.setCancelable(false);
        privacyDialog.show();
    }

    /**
     * Confirmation step after the privacy dialog. Its right button records consent, and its left
     * button returns the user to the privacy dialog.
     */
    private void showAgreeDialog() {
        agreeDialog = new TwoButtonDialog(LoginActivity.this, getString(
                R.string.dialog_title), getResources().getString(
                R.string.agree_msg), getResources().getString(
                R.string.cancel), getString(R.string.set_str), false, true) {
            @Override
            public void onRightClick() {
                // Records first use as false, the current version and the consent flag, so the
                // next launch skips the first-run branch of initAppData.
                prefsEditor = inverterNamePrefs.edit();
                prefsEditor.putBoolean("firstUserApp", false);
                prefsEditor.putString("versionInfo", currentVersion);
                prefsEditor.commit();
                LogUtils.logInfo("gree private statement\uff1a" + currentVersion);
                LogUtils.reportSuccess("Agree privacy policy:"
                        + currentVersion);
                PreferenceUtil.putValue(appContext, "privacyPolicy", "true");
                dismiss();
                privacyDialog.dismiss();
            }

            @Override
            public void onLeftClick() {
                // Cancel closes only the confirmation. The privacy dialog stays open, so the user
                // has to choose again.
                dismiss();
            }

        };
        agreeDialog.setCanceledOnTouchOutside(false);
        agreeDialog.setCancelable(false);
        agreeDialog.show();
    }

    /**
     * USB权限请求
     */
    private void requestUsbPermission() {
        // Registers a listener that toasts the permission outcome through uiHandler, then requests
        // permission and acts on the status returned right away.
        UsbAccessoryLink.getInstance().setPermissionListener(
                new PermissionListener(uiHandler) {
                    @Override
                    public void onPermissionResult(PermissionResult result) {
                        if (result == PermissionResult.GET_PERMISSION_OK) {
                            ToastUtil.showToast(InverterConfig
                                    .getCurrentActivity().getApplicationContext()
                                    .getResources()
                                    .getString(R.string.usb_permission_success)
                            );
                        } else {
                            ToastUtil.showToast(InverterConfig
                                    .getCurrentActivity().getApplicationContext()
                                    .getResources()
                                    .getString(R.string.usb_permission_failed)
                            );
                        }
                    }
                }
        );
        // Status 66306 takes the path below: a USB-unusable toast, progress removal and a link
        // reset. When a USB service is already recorded as connected, nothing more happens.
        // Otherwise 66308 adds a request-permission toast, and the USB service is started in
        // either case.
        final int retStatus = UsbAccessoryLink.getInstance().requestPermission();
        MyApplication.setUsbRequesting(true);
        if (retStatus == 66306 || MyApplication
                .isUsbConnected()) {
            // 如果获取权限失败，或服务已启动
            if (retStatus == 66306) {
                LogUtils.logInfo("get permission error");
                ToastUtil.showToast(getString(R.string.usb_unuseful));
                ProgressUtil.hideProgress();
                connStyleText.setText(getString(R.string.conn_style));
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                return;
            }
        } else {
            if (retStatus == 66308) {
                ToastUtil.showToast(getString(R.string.request_usb_permission));
            }
            // startUsbService sleeps 600 ms on the calling thread, which here is the UI thread,
            // and its result is stored as the USB-connected flag.
            boolean isStarted = startUsbService();
            MyApplication.setUsbConnected(isStarted);
            LogUtils.logInfo("######### start USBService 1111 "
                    + "isStartUSBService = " + MyApplication.isUsbConnected());
        }
    }

    /**
     * Consumes every key. Back without repeat opens the exit confirmation; every other key,
     * including held-back repeats, is swallowed without effect.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isExitAction = KeyEvent.KEYCODE_BACK == keyCode
                && event.getRepeatCount() == 0;

        if (isExitAction) {
            createExitDialog();
            exitConfirmDialog.setCanceledOnTouchOutside(false);
            exitConfirmDialog.setCancelable(false);
            exitConfirmDialog.show();
        }
        return true;
    }

    /**
     * The service stopped depends on the link id: id 1 stops the USB service, and any other id,
     * including none, stops the Bluetooth one. The exit follows 2000 ms later through message 1,
     * or at once when uiHandler is null.
     */
    private void createExitDialog() {
        exitConfirmDialog = new TipDialog(
                LoginActivity.this,
                getResources().getString(R.string.dialog_msg),
                true,
                true
        ) {
            @Override
            public void onPositiveClick() {
                ProgressUtil.showProgressForActivity(
                        LoginActivity.this,
                        LoginActivity.this.getString(R.string.exiting_app_hint),
                        false
                );
                Intent intent;
                if ("1".equals(DeviceUtil.getSelectedDeviceId())) {
                    intent = new Intent(
                            LoginActivity.this,
                            USBService.class
                    );
                } else {
                    intent = new Intent(
                            LoginActivity.this,
                            BlutoothService.class
                    );
                }
                LogUtils.logInfo("####### stopService LoginActivity 3333 ");
                LoginActivity.this.stopService(intent);
                exitConfirmDialog.dismiss();
                if (null != uiHandler) {
                    uiHandler.sendEmptyMessageDelayed(1, 2000);
                } else {
                    LogUtils.logInfo("####Exit app...");
                    exitApp();
                }
            }
        };
    }

    /**
     * Flushes and closes the output stream, and closes the input stream, of the shared Bluetooth
     * socket, each only while the socket reports connected; the socket itself stays open. The
     * finally block closes whatever streams were obtained even when flush throws.
     */
    private void closeBluetoothStreams(MyApplication myApplication) {
        OutputStream mmOutStream = null;
        InputStream mmInputStream = null;
        try {
            BluetoothSocket localSocket = myApplication
                    .getBluetoothSocket();
            if (isSocketConnected(localSocket)) {
                mmOutStream = localSocket.getOutputStream();
                mmOutStream.flush();
            }
            localSocket = myApplication.getBluetoothSocket();
            if (isSocketConnected(localSocket)) {
                mmInputStream = localSocket.getInputStream();
            }
        } catch (IOException e) {
            LogUtils.logNotice("1 close Stream fail:" + e.getMessage());
        } finally {
            closeStreams(mmOutStream, mmInputStream);
        }
    }

    /**
     * A null socket counts as not connected, so callers need no separate null check.
     */
    private boolean isSocketConnected(BluetoothSocket localSocket) {
        return null != localSocket && localSocket.isConnected();
    }

    /**
     * Closes each stream in its own try block, so a failure on the input stream still lets the
     * output stream close.
     */
    private void closeStreams(OutputStream mmOutStream,
            InputStream mmInputStream) {
        if (null != mmInputStream) {
            try {
                mmInputStream.close();
            } catch (IOException e) {
                LogUtils.logNotice(
                        "close mInputStream  fail:" + e.getMessage());
            }
        }
        if (null != mmOutStream) {
            try {
                mmOutStream.close();
            } catch (IOException e) {
                LogUtils.logNotice(
                        "close mOutputStream  fail:" + e.getMessage());
            }
        }
    }

    /**
     * Stops the protocol poll first. Protocol 0 switches to login mode 3 and runs the worker,
     * which checks the WLAN and then starts ConnectService. Any other value starts ConnectService
     * directly and marks the login as clicked and enabled.
     */
    private void startLogin() {
        uiHandler.removeCallbacks(protocolCheckTask);
        if (protocol == 0) {
            MyApplication.setLoginMode(3);
            startLoginThread();
        } else {
            startConnectService();
            loginClicked = true;
            serverServiceClassName = "com.huawei.pv.inverterapp.wifi.ConnectService";
            MyApplication.getInstance().setEnabled(true);
        }
    }

    /**
     * Starts UDP discovery. The callback stores the result in protocol and in the cached index,
     * and sets the Modbus client to TCP for 0 or RTU for 1; other values leave the mode as it was.
     */
    private void initWifiProtocol() {
        wifiProtocolManager = UdpDiscovery.getInstance();
        wifiProtocolManager.start(
                appContext,
                uiHandler,
                new DiscoverListener() {
                    // The callback's thread depends on UdpDiscovery, which receives uiHandler;
                    // protocol is read later by protocolCheckTask on the UI thread.
                    @Override
                    public void onResult(int result) {
                        LogUtils.logInfo("protocol == " + result);
                        DeviceUtil.setCachedIndex(result);
                        protocol = result;
                        if (result == 0) {
                            MyApplication.getInstance().getModbusClient()
                                    .setMode(ModbusTcpRtuChannel.ProtocolMode.MODBUS_TCP);
                        } else if (result == 1) {
                            MyApplication.getInstance().getModbusClient()
                                    .setMode(ModbusTcpRtuChannel.ProtocolMode.MODBUS_RTU);
                        }
                    }
                }
        );
    }

    /**
     * Tears the session down. It disconnects the channel, closes the Bluetooth streams (id 0) or
     * the Wi-Fi socket (id 2), releases the register service, resets shared flags to logged-out
     * defaults, and finishes every activity.
     */
    private void exitApp() {
        LogUtils.logInfo("Exit APP !");
        ConnectManager.getInstance().disconnect();
        if ("0".equals(DeviceUtil.getSelectedDeviceId())) {
            closeBluetoothStreams(MyApplication.getInstance());
        }
        if ("2".equals(DeviceUtil.getSelectedDeviceId())) {
            Socket mmWifiSocket = MyApplication.getInstance()
                    .getWifiSocket();
            if (null != mmWifiSocket && mmWifiSocket.isConnected()) {
                try {
                    mmWifiSocket.close();
                } catch (IOException e) {
                    LogUtils.logInfo(
                            "exitApp IOException e :" + e.getMessage());
                }
            }
        }
        if (null != middleService) {
            middleService.release();
            middleService = null;
        }
        MyApplication.setAppRunning(false);
        DeviceUtil.setSelectedDeviceId("-1");
        ProgressUtil.hideProgress();
        InverterConfig.setCurrentActivity((Activity) null);
        MyApplication.setLoginMode(0);
        MyApplication.setEnterApp(false);
        MyApplication.setConnectFlag(true);
        MyApplication.setDeviceTypeName("SUN2000");
        MyApplication.exitAllActivities();
        LoginActivity.this.finish();
    }

    /**
     * Every return to this screen ends the previous session. The user is logged out, device data
     * and the timer are cleared, and the password field is emptied.
     */
    @Override
    public void onResume() {
        super.onResume();
        LogUtils.logInfo("onResume mExitFlag:" + exitFlag);
        // Clears the stored MAC address, so the next Bluetooth selection starts without a
        // remembered device.
        MyApplication.getInstance().setMacAddress(null);
        // exitFlag is static and consumed once. The reason left by setExitFlag is shown or
        // applied, reset to 0, and initAppData runs again.
        if (exitFlag != 0) {
            if (101 == exitFlag) {
                showBluetoothClosedDialog();
            } else if (102 == exitFlag) {
                showConnectCutOffDialog(102);
            } else if (103 == exitFlag) {
                MyApplication.setRelogin(true);
                MyApplication.setUsbRequesting(false);
                BlutoothService.setExiting(true);
                MyApplication.setLoginMode(0);
                DeviceUtil.setSelectedDeviceId("-1");
                MyApplication.setEnterApp(false);
                // Unlike the intent path, reason 103 here also disconnects the channel, restores
                // the placeholder label and turns the debug flag off.
                resetConnStyle();
                DeviceUtil.setDebugEnabled(false);
            }
            exitFlag = 0;
            initAppData();
            if (!MyApplication.isEnterApp()) {
                LogUtils.logInfo("####### start checkServerFun...");
                stopRunningServices();
            }
            MyApplication.setEnterApp(true);
        }
        LogUtils.cleanupOldLogs();
        boolean isCreateSuccess = MyApplication.createDir(baseDir, false);
        LogUtils.logInfo("LoginActivity isCreateSuccess = " + isCreateSuccess);
        // Marks this screen as the current activity, which ChallengeReceiver requires before it
        // acts on a broadcast.
        InverterConfig.setCurrentActivity(this);

        // 设置用户登出
        MyApplication.setLoggedIn(false);
        MyApplication.setProtocolVersion("");
        // 清空ESN号
        if (!loginPending) {
            // loginPending spares the ESN for one resume, the return from the password-change
            // screen, so the don't-ask-again key and later handlers still see the same device.
            DeviceUtil.setSelectedDeviceName("");
        } else {
            loginPending = false;
        }
        DataSeriesUtil.setDeviceMap(null);
        DeviceCapabilityService.setCachedTypeCode(null);
        stopTimerService();

        // 清空登录密码
        if (this.connStyleText != null) {
            // The password field is focusable only when the label differs from the placeholder,
            // meaning a link was chosen; it is emptied either way.
            LogUtils.logInfo(
                    "connStyle.getText().toString() = " + this.connStyleText
                            .getText().toString());
            if (this.connStyleText.getText().toString()
                    .equals(getString(R.string.conn_style))) {
                this.passwordEdit.setFocusableInTouchMode(false);
                this.passwordEdit.setFocusable(false);
            } else {
                this.passwordEdit.setFocusableInTouchMode(true);
            }
            this.passwordEdit.setText("");
        }
        // A picker still showing on return restarts its scan after a 500 ms pause on the UI
        // thread.
        if (bluetoothSelectDialog != null && bluetoothSelectDialog.isShowing()) {
            SystemClock.sleep(500);
            bluetoothSelectDialog.restartSearch();
        }
        ExitConfirmUtil.setConfirmDialog(null);
    }

    /**
     * Disconnects the channel and restores the placeholder label; it is used when an exit reason
     * 103 is applied.
     */
    private void resetConnStyle() {
        ConnectManager.getInstance().disconnect();
        if (this.connStyleText != null) {
            this.connStyleText.setText(getString(R.string.conn_style));
        } else {
            LogUtils.logInfo("connStyle is null");
        }
    }

    /**
     * 延迟隐藏键盘并开始登录
     */
    private void scheduleLogin() {
        // removeMessages before each send keeps at most one pending keyboard hide (code 4) and one
        // pending login step (code 3). Nothing is scheduled once onDestroy has cleared uiHandler.
        if (uiHandler != null) {
            uiHandler.removeMessages(4);
            uiHandler.sendEmptyMessageDelayed(4,
                    300
            );
            uiHandler.removeMessages(3);
            uiHandler.sendEmptyMessageDelayed(3, 500);
        }
    }

    private void dismissUserRoleDialog() {
        if (null != userRoleDialog && userRoleDialog.isShowing()) {
            userRoleDialog.dismiss();
        }
    }

    private void dismissBluetoothDialog() {
        if (null != bluetoothConnDialog && bluetoothConnDialog
                .isShowing()) {
            bluetoothConnDialog.dismiss();
            bluetoothConnDialog = null;
        }
    }

    //隐藏键盘
    private void hideKeyboard() {
        // Hides the soft keyboard using the password field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
    }

    /**
     * Handler bound to the looper of the thread that builds the activity, the UI thread. Codes: 1
     * exit, 2 reset after a failed Bluetooth check, 3 login step, 4 hide keyboard, 5 reset after
     * timeout, 6 default-password prompt (obj result, arg1 type), 17 interrupt the worker, 50 run
     * the worker, 51 WLAN failure toast.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                LogUtils.logInfo("Exit APP !" + MyApplication.isUsbAttached());
                LogUtils.reportSuccess("Exit APP !"
                        + MyApplication.isUsbAttached());
                exitApp();
            } else if (msg.what == 2) {
                DeviceUtil.setSelectedDeviceId("-1");
                connStyleText.setText(getString(R.string.conn_style));
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                closeBluetoothStreams(MyApplication.getInstance());
            } else if (msg.what == 3) {
                loginBluetooth();
            } else if (msg.what == 4) {
                inputMethodManager.hideSoftInputFromWindow(passwordEdit
                        .getWindowToken(), 0);
            } else if (msg.what == 5) { // 恢复默认设置
                resetLoginDialog();
            } else if (msg.what == 6) {
                RegisterData registerData = (RegisterData) msg.obj;
                int type = msg.arg1;
                showFirstLoginDialog(registerData, type);
            } else if (msg.what == 17) {
                // The interrupt reaches the worker's sleep calls, which catch it, log it and
                // continue.
                if (loginThread != null) {
                    loginThread.interrupt();
                }
            } else if (msg.what == 50) {
                LogUtils.logInfo(
                        " MyApplication.getConnectedDeviceType() =="
                                + MyApplication.getLoginMode());
                // The equipment probe after an RTU socket connection runs the worker only in login
                // modes 0 and 2; any other mode is just logged.
                if (MyApplication.getLoginMode() != 0
                        && 2 != MyApplication.getLoginMode()) {
                    LogUtils.logInfo(
                            " MyApplication.getConnectedDeviceType()"
                                    + " is not Database.INV_DEVICE ");
                } else {
                    startLoginThread();
                }
            } else if (msg.what == 51) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(
                        getResources().getString(R.string.wifi_invalid)
                );
            }
        }

        // Called from the send/recv handler's thread, so it posts to uiHandler before touching
        // views. It resets the link to none and reopens the device picker, which sets the id back
        // to 0.
        private void postBluetoothHint() {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getString(R.string.select_bluetooth_hint));
                    DeviceUtil.setSelectedDeviceId("-1");
                    connStyleText.setText(getString(R.string.conn_style));
                    passwordEdit.setFocusableInTouchMode(false);
                    passwordEdit.setFocusable(false);
                    //请选择蓝牙设备弹窗提示
                    showBluetoothSelectDialog();
                }
            });
        }

        // Login step for every link, reached through message 3. It checks the link and the
        // password, records whether the password matches the fixed digest, then branches on the
        // link id.
        private void loginBluetooth() {
            LogUtils.reportSuccess("login_bt.........");
            LogUtils.logInfo("DataConstVar.getConnectionStyle():"
                    + DeviceUtil.getSelectedDeviceId());
            // Reopens the navigation guard for this attempt.
            loginSucceeded = false;
            if ("-1".equals(DeviceUtil.getSelectedDeviceId())) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(getString(R.string.conn_style_hint));
                connStyleText.setText(getString(R.string.conn_style));
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                return;
            }
            password = passwordEdit.getText().toString();
            if (password.equals("")) {
                ProgressUtil.hideProgress();
                ToastUtil.showToast(
                        getResources().getString(R.string.str_pd_empty_msg)
                );
                return;
            }
            // Only the digest of the typed password is compared, against a fixed value. The result
            // decides whether a mode 0 login offers the password-change prompt.
            if (PasswordRules.hashPassword(password).equals(
                    "7e7bc842b22a991d864faecabe20424f79b3e1977286decaa5ae8753d57eae7f")) {
                isDefaultPassword = true;
            } else {
                isDefaultPassword = false;
            }
            MyApplication.setUsbRequesting(false);
            // The role key is stored through setWifiName; the worker later replaces it with the
            // device-specific user name.
            MyApplication.getInstance().setWifiName(userRole);
            // For Bluetooth, the equipment probe runs on the send/recv handler thread instead of
            // the UI thread. Login mode 3 is turned into 1 there, and a poll count other than 1
            // stops the attempt with a device hint.
            if ("0".equals(DeviceUtil.getSelectedDeviceId())) {
                MyApplication.getInstance().getSendRecvHandler().post(
                        new Runnable() {
                            @Override
                            public void run() {
                                RegisterData mRegData = middleService
                                        .getEquipment();
                                if (MyApplication.getLoginMode() == 3) {
                                    MyApplication.setLoginMode(1);
                                }
                                if (null == mRegData || !mRegData.isSuccess()) {
                                    ProgressUtil.hideProgress();
                                }
                                if (1 != MyApplication.getPollCount()) {
                                    // 未连接到实体设备，提示选择蓝牙设备
                                    postBluetoothHint();
                                    return;
                                }
                                startLoginThread();

                            }
                        }
                );
            } else if ("1".equals(DeviceUtil.getSelectedDeviceId())) {
                // USB goes straight to the worker, which starts the USB service and probes the
                // device itself.
                startLoginThread();
            } else if ("2".equals(DeviceUtil.getSelectedDeviceId())) {
                // Protocol discovery runs asynchronously, so this polls it every second, starting
                // one second from now. Runs with counts 0 to 5 repost; the seventh run, about
                // seven seconds in, gives up with the WLAN-invalid toast.
                retryCount = 0;
                protocolCheckTask = new Runnable() {
                    @Override
                    public void run() {
                        if (retryCount > maxRetry) {
                            uiHandler.removeCallbacks(this);
                            ProgressUtil.hideProgress();
                            LogUtils.logInfo("the count is > max_count");
                            ToastUtil.showToast(
                                    getResources().getString(
                                            R.string.wifi_invalid));
                            return;
                        }
                        LogUtils.logInfo("mProtocol == " + protocol);
                        if (protocol == -1) {
                            retryCount++;
                            uiHandler.postDelayed(this, 1000);
                        } else {
                            DeviceUtil.setCachedIndex(protocol);
                            startLogin();
                            LogUtils.logInfo("doStartLogin is run");
                        }
                    }
                };
                uiHandler.postDelayed(protocolCheckTask, 1000);
            }
        }
    };


    /**
     * Most recent login worker. Message 17 and onDestroy interrupt it, and each login start
     * assigns a new thread here.
     */
    private Thread loginThread = null;

    /**
     * Marks the login as clicked and enabled, then starts a worker that runs the blocking register
     * exchange for the current login mode. The worker ends by navigating or by showing a toast.
     */
    private void startLoginThread() {
        loginClicked = true;
        MyApplication.getInstance().setEnabled(true);
        loginThread = new Thread() {
            @Override
            public void run() {
                // Looper.prepare lets code on this worker thread create Handlers and show toasts.
                // The looper is quit just before Looper.loop at the end, so the loop returns and
                // the thread ends. Every early return skips it and lets the thread end.
                Looper.prepare();

                // USB only. The service is started when none is recorded as connected, and the
                // probe always follows a fixed 2500 ms wait, whether or not a start was needed.
                if ("1".equals(DeviceUtil.getSelectedDeviceId())) {
                    LogUtils.logInfo("############## Start USBService.");
                    boolean isStarted;
                    if (!MyApplication.isUsbConnected()) {
                        isStarted = startUsbService();
                        MyApplication.setUsbConnected(isStarted);
                        LogUtils.logInfo(
                                "######### start usbService 2222 "
                                        + "isStartUSBService = "
                                        + MyApplication.isUsbConnected());
                    }
                    // 等待USBService启动好
                    try {
                        LogUtils.logInfo("######### before slepp 1111");
                        sleep(2500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo(
                                "start usbService fail: " + e.getMessage());
                    }
                    LogUtils.logInfo(
                            "##########111USB before call middleService.getEquip()");
                    if (middleService == null) {
                        middleService = new AttrRangeService(
                                LoginActivity.this, LoginActivity.this);
                    }
                    RegisterData mRegData = middleService.getEquipment();
                    LogUtils.logInfo(
                            "##########222USB after call middleService.getEquip()");
                    // A failed USB probe always ends the attempt with the progress hidden. A
                    // message appears only when a USB link exists by poll count or flags and a
                    // reply object came back, and the channel is disconnected before that message.
                    if (null == mRegData || !mRegData.isSuccess()) {
                        if (1 == MyApplication.getPollCount()
                                || MyApplication.isUsbAttached()
                                || MyApplication.isUsbConnected()) {

                            if (mRegData != null) {
                                if (!MyApplication.getInstance()
                                        .enabled()) {
                                    // Returns without a message while the enabled flag is cleared;
                                    // handleLoginResult clears it after a finished login.
                                    return;
                                }
                                final int masterSlaveFlag =
                                        UsbAccessoryLink.getInstance().requestPermission();
                                if (masterSlaveFlag
                                        == 66306) {
                                    LogUtils.logInfo("GET_PERMISSION_ERROR");
                                    ToastUtil.showToast(getString(R.string.usb_unuseful));
                                    ProgressUtil.hideProgress();
                                    return;
                                }

                                ConnectManager.getInstance().disconnect();

                                LogUtils.logInfo(
                                        "-------->3:" + mRegData.getErrMsg());
                                // The generic error text for code 0 is replaced by the
                                // USB-unusable text; any other error text is shown as it is.
                                if (mRegData.getErrMsg() != null && ErrorCodeMessages
                                        .getErrorMessage(0)
                                        .equals(
                                                mRegData.getErrMsg())) {
                                    ToastUtil.showToast(
                                            getString(R.string.usb_unuseful));
                                } else {
                                    ToastUtil.showToast(
                                            mRegData.getErrMsg()
                                    );
                                }
                            }

                        }
                        ProgressUtil.hideProgress();
                        return;
                    }
                    MyApplication.setEquipVersion(mRegData.getData());
                }
                // From here the flow branches on the login mode. The exiting flag is cleared, and
                // each mode checks it again after readRegisters, silently dropping the attempt if
                // another part set it meanwhile.
                MyApplication.setLoginStarted(true);
                BlutoothService.setExiting(false);

                LogUtils.logInfo("MyApplication.getConnectedDeviceType():"
                        + MyApplication.getLoginMode());

                // The WLAN flag follows the link id, so later screens can tell a WLAN session from
                // a Bluetooth or USB one.
                if ("2".equals(DeviceUtil.getSelectedDeviceId())) {
                    MyApplication.setWifiConnect(true);
                } else {
                    MyApplication.setWifiConnect(false);
                }

                if (MyApplication.getLoginMode() == 0) {
                    // Mode 0: frame head 0x01 and an inverter user name. A failed equipment list
                    // stops the attempt. The device type code then pins the equipment version, v2
                    // for types 0 and 6 and v3 for type 10, which picks the first-login register
                    // read on success.
                    FrameHead.setHead((byte) 0x01);
                    MyApplication.setDeviceTypeName("SUN2000");
                    userRole = getSelectedUserRole();
                    MyApplication.getInstance().setWifiName(userRole);
                    LogUtils.logInfo(
                            "str1=" + userRole + ";BlutoothService.isExit() = "
                                    + BlutoothService.isExiting()
                                    + " ,middleService= "
                                    + String.valueOf(middleService));
                    if (middleService == null) {
                        middleService = new AttrRangeService(
                                LoginActivity.this, LoginActivity.this);
                    }
                    RegisterData eList = middleService.getEquipmentList();
                    LogUtils.logInfo(
                            "############# after call middleService"
                                    + ".getEquipList()= " + eList);
                    if (null == eList || !eList.isSuccess()) {
                        LogUtils.logInfo("get Equip list fail!");
                        ProgressUtil.hideProgress();
                        ToastUtil.showToast(LoginActivity.this
                                .getResources().getString(
                                        R.string.sl_configure_report_status102));
                        return;
                    }
                    MyApplication.setEquipVersion(eList.getData());
                    int regAddress = MyApplication.getDeviceType();
                    if (regAddress == 6
                            || regAddress == 0) {
                        MyApplication.setEquipVersion("v2");
                    } else if (regAddress == 10) {
                        MyApplication.setEquipVersion("v3");
                    }

                    // readRegisters yields a two-element array when a reply arrives. Element 0 is
                    // the outcome code handled by handleLoginResponse, and element 1 is the lock
                    // code used when element 0 is 3. Any other result is reported as a timeout.
                    int intArray[] = middleService.readRegisters(userRole,
                            password
                    );
                    if (BlutoothService.isExiting()) {
                        return;
                    }
                    if (null != intArray && 2
                            == intArray.length) {
                        LogUtils.logInfo(
                                "2 LoginResult: " + intArray[0] + intArray[1]);
                        // The typed password is dropped as soon as a reply arrives, whatever the
                        // outcome.
                        password = null;

                        // The three serial-number fields are reset to NA lines before the reply is
                        // handled, so the next screens start from placeholders.
                        MyApplication.serialNumberMbb = "L1:NA\nL2:NA\nL3:NA";
                        MyApplication.serialNumberCurMbb = "L1:NA\nL2:NA\nL3:NA";
                        MyApplication.serialNumberFourMbb = "L1:NA\nL2:NA\nL3:NA";
                        handleLoginResponse(intArray);
                    } else {
                        LogUtils.logInfo(
                                "INV_DEVICE user name is invalid or the pd "
                                        + "is incorrect.");
                        ToastUtil.showToast(LoginActivity.this
                                .getResources().getString(
                                        R.string.login_time_out));
                        ProgressUtil.hideProgress();
                    }
                } else if (MyApplication.getLoginMode() == 2) {
                    // Mode 2 (PID): same exchange with an inverter user name, but a failed
                    // equipment list is only logged and the login still proceeds.
                    MyApplication.setDeviceTypeName("PID");
                    FrameHead.setHead((byte) 0x01);
                    userRole = DeviceCapabilityService.toInverterUserName(userRole);
                    MyApplication.getInstance().setWifiName(userRole);
                    LogUtils.logInfo(
                            "###### PID BlutoothService.isExit() = "
                                    + BlutoothService.isExiting()
                                    + " ,middleService= "
                                    + String.valueOf(middleService));
                    if (middleService == null) {
                        middleService = new AttrRangeService(
                                LoginActivity.this, LoginActivity.this);
                    }
                    RegisterData eList = middleService.getEquipmentList();
                    LogUtils.logInfo(
                            "############# PID after call "
                                    + "middleService.getEquipList()= " + eList);
                    if (null != eList && eList.isSuccess()) {
                        LogUtils.logInfo("PID get Equip list true!");
                    } else {
                        LogUtils.logInfo("PID get Equip list fail!");
                    }
                    int intArray[] = middleService.readRegisters(userRole,
                            password
                    );
                    if (BlutoothService.isExiting()) {
                        return;
                    }
                    if (null != intArray && 2
                            == intArray.length) {
                        LogUtils.logInfo("PID LoginResult: "
                                + intArray[0] + intArray[1]);
                        password = null;
                        // Outcome codes: -1 timeout, 0 success, 1 and 2 rejected credentials, 3
                        // locked, and anything else a generic error. Example: a reply of {3, 3}
                        // shows user_locked, then 30, then user_locked1.
                        switch (intArray[0]) {
                            case -1:
                                BlutoothService.setExiting(true);
                                LogUtils.logInfo("PID Login Timeout");
                                ToastUtil.showToast(getString(
                                        R.string.login_time_out));
                                break;
                            case 0:
                                // 跳转主界面
                                onPidLoginSuccess();
                                break;
                            case 1:
                            case 2:
                                BlutoothService.setExiting(true);
                                LogUtils.reportSuccess(
                                        "user name is invalid or "
                                                + "the pd is incorrect.");
                                ToastUtil.showToast(
                                        getResources().getString(
                                                R.string.error_other)
                                );
                                break;
                            case 3:
                                BlutoothService.setExiting(true);
                                LogUtils.reportSuccess("PID Login Locked!");
                                StringBuffer sb = new StringBuffer(
                                        getResources().getString(R.string.user_locked));
                                String lockDuration = getLockDurationText(intArray[1]);
                                sb.append(lockDuration);
                                sb.append(
                                        getResources().getString(R.string.user_locked1)
                                );
                                ToastUtil.showToast(sb.toString());
                                break;
                            default:
                                BlutoothService.setExiting(true);
                                LogUtils.reportSuccess(
                                        "PID user name is "
                                                + "invalid or the pd is incorrect.");
                                ToastUtil.showToast(getString(R.string.error_other));
                                break;
                        }
                        // Runs after every PID outcome code; on success the open helpers have
                        // already hidden the overlay while the guard was open.
                        ProgressUtil.hideProgressFor(LoginActivity.this);
                    } else {
                        LogUtils.logInfo(
                                "PID user name is invalid or "
                                        + "the pd is incorrect.");
                        ToastUtil.showToast(
                                getResources().getString(R.string.login_time_out)
                        );
                        ProgressUtil.hideProgress();
                    }
                } else if (MyApplication.getLoginMode() == 1) {
                    // Mode 1: frame head 0x00 and the logger user name mapping. It waits 500 ms
                    // after the reply before acting on it.
                    MyApplication.setDeviceTypeName("SmartLogger2000");
                    FrameHead.setHead((byte) 0x00);

                    userRole = DeviceCapabilityService.toSmartLoggerUserName(userRole);

                    MyApplication.getInstance().setWifiName(userRole);
                    int intArray[] = middleService.readRegisters(userRole,
                            password
                    );
                    if (BlutoothService.isExiting()) {
                        return;
                    }
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                        LogUtils.logInfo("" + e.getMessage());
                    }
                    if (null != intArray && 2
                            == intArray.length) {
                        LogUtils.logInfo(
                                "SmartLogger LoginResult: "
                                        + intArray[0] + intArray[1]);
                        password = null;
                        switch (intArray[0]) {
                            case -1:
                                BlutoothService.setExiting(true);
                                ToastUtil.showToast(getString(
                                        R.string.login_time_out));
                                LogUtils.logInfo(
                                        "SmartLogger Login Timeout");
                                ProgressUtil.hideProgressFor(LoginActivity.this);
                                break;
                            case 0:
                                // 跳转主界面
                                onSmartLoggerLoginSuccess();
                                break;
                            case 1:
                            case 2:
                                BlutoothService.setExiting(true);
                                ToastUtil.showToast(
                                        getResources().getString(R.string.error_other)
                                );
                                LogUtils.reportSuccess(
                                        "user name is invalid or the "
                                                + "pd is incorrect.");
                                ProgressUtil.hideProgressFor(LoginActivity.this);
                                break;
                            case 3:
                                BlutoothService.setExiting(true);
                                StringBuffer sb = new StringBuffer(
                                        getResources().getString(R.string.user_locked));
                                String lockDuration = getLockDurationText(intArray[1]);
                                sb.append(lockDuration);
                                sb.append(
                                        getResources().getString(R.string.user_locked1)
                                );
                                ToastUtil.showToast(sb.toString());
                                LogUtils.reportSuccess("Login Locked!");
                                ProgressUtil.hideProgressFor(LoginActivity.this);
                                break;
                            default:
                                BlutoothService.setExiting(true);
                                LogUtils.reportSuccess(
                                        "SmartLogger user name is "
                                                + "invalid or the pd is incorrect.");
                                ProgressUtil.hideProgressFor(LoginActivity.this);
                                break;
                        }
                    } else {
                        // Mode 1 also sets the exiting flag when the reply is missing or has the
                        // wrong length.
                        BlutoothService.setExiting(true);
                        LogUtils.logInfo(
                                "SmartLogger user name is invalid or the "
                                        + "pd is incorrect.");
                        ToastUtil.showToast(
                                getResources().getString(R.string.login_time_out)
                        );
                        ProgressUtil.hideProgress();
                    }

                } else if (MyApplication.getLoginMode() == 3) {
                    // Mode 3 (TCP discovery result): the worker only confirms that the Wi-Fi
                    // network is connected and starts ConnectService. The login continues in
                    // ChallengeReceiver once the service reports the socket.
                    userRole = DeviceCapabilityService.toSmartLoggerUserName(userRole);

                    MyApplication.getInstance().setWifiName(userRole);
                    ConnectivityManager conMan = (ConnectivityManager)
                            LoginActivity.this
                                    .getSystemService(
                                            Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = conMan.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI);
                    if (!netInfo.isConnected()) {
                        ProgressUtil.hideProgress();
                        ToastUtil.showLongToast(
                                getString(R.string.please_connection_wifi)
                        );
                        return;
                    }
                    startConnectService();

                }
                Looper.myLooper().quit();
                Looper.loop();
            }

            // Starts the session timer, reads register 45009 as the first-login flag (1 or 01
            // means first login) and reads the ESN. It then opens quick setting or the PID main
            // screen; when the PID flag is set, neither screen is opened.
            private void onPidLoginSuccess() {
                ((MyApplication) (LoginActivity.this.getApplication()))
                        .setWifiName(userRole);
                startTimerService();
                RegisterData firstLoginObject = middleService.readRegister(45009);
                LogUtils.logInfo(
                        "2 First charge flag:" + firstLoginObject.isSuccess()
                                + "| " + firstLoginObject.getData());
                boolean firstLoginSuccess;
                MyApplication.setInverterUpgrade(false);
                loadEsnFromDevice();
                LogUtils.logInfo("PID Login Success->ESN:"
                        + DeviceUtil.getSelectedDeviceName());
                LogUtils.reportSuccess("PID Login Success->ESN:"
                        + DeviceUtil.getSelectedDeviceName());
                if (firstLoginObject.isSuccess() && (firstLoginObject
                        .getData().equals("1") || firstLoginObject.getData()
                        .equals("01"))) {
                    firstLoginSuccess = true;
                } else {
                    firstLoginSuccess = false;
                }
                BlutoothService.setExiting(false);
                LogUtils.logInfo("### PID first = " + firstLoginSuccess);

                if (firstLoginSuccess && !MyApplication.isPidFlag()) {
                    openQuickSetting();
                } else if (!MyApplication.isPidFlag()) {
                    openPidMain();
                }
                loginSucceeded = true;
                MyApplication.setPidVersion("PIDV2");
            }

            // Needs loginSucceeded false and loginClicked true to open the PID main screen. While
            // the guard is open, the progress overlay is hidden whether or not navigation happens.
            private void openPidMain() {
                Intent mainIntent = new Intent(LoginActivity.this,
                        PIDMainActivity.class);
                LogUtils.logInfo("##### PID loginSuccess= " + !loginSucceeded
                        + ", isClickLogin = " + loginClicked);
                if (!loginSucceeded) {
                    ProgressUtil.hideProgress();
                    if (loginClicked) {
                        MyApplication.setLoggedIn(true);
                        BlutoothService.setLoggedIn(true);
                        startActivity(mainIntent);
                    } else {
                        LogUtils.logInfo(
                                "2222 PID isClickLogin = " + loginClicked);
                    }
                }
            }

            // Same guard as openPidMain, but opens the settings screen in quick_setting mode for a
            // first login.
            private void openQuickSetting() {
                Intent secondIntent = new Intent(LoginActivity.this,
                        SettingActivity.class);
                secondIntent.putExtra("function", "quick_setting");
                if (!loginSucceeded) {
                    ProgressUtil.hideProgress();
                    if (loginClicked) {
                        MyApplication.setLoggedIn(true);
                        BlutoothService.setLoggedIn(true);
                        startActivity(secondIntent);
                    } else {
                        LogUtils.logInfo(
                                "1111 isClickLogin = " + loginClicked);
                    }
                }
            }

            // Reads register 40990, the result that later picks the first-login screen, then fills
            // device data. That means the ESN from 40713 when it is blank, the serial number when
            // the type is empty, the support flags, the currency index and the rate.
            private void onSmartLoggerLoginSuccess() {
                MyApplication.setLoggedIn(true);
                startTimerService();
                RegisterData laBack = middleService.readRegister(40990);
                // 如果没读取到ESN，则重新读取ESN
                if (InverterConfig.isBlank(DeviceUtil.getSelectedDeviceName())) {
                    int esnAddress = 40713;
                    RegisterData response = MyApplication
                            .getInstance()
                            .getConnectionManager()
                            .readRegisterByAddress(LoginActivity.this,
                                    esnAddress,
                                    10, 7,
                                    1);
                    if (null != response && response.isSuccess()) {
                        DeviceUtil.setSelectedDeviceName(response.getData());
                    }
                }
                if (TextUtils.isEmpty(DeviceUtil.getSelectedDeviceType())) {
                    loadSerialNumber();
                }
                loadSupportFlags();
                loadDeviceCoin();
                loadDeviceRate();
                LogUtils.logInfo(
                        "SmartLogger Login Success->ESN:" + DeviceUtil.getSelectedDeviceName());
                LogUtils.reportSuccess(
                        "SmartLogger Login Success->ESN:" + DeviceUtil.getSelectedDeviceName());
                // The don't-ask-again choice is looked up by ESN, so it is remembered separately
                // for each device.
                notAskAgain = inverterNamePrefs.getBoolean(
                        DeviceUtil.getSelectedDeviceName(), false);

                // When register 40810 reads exactly 1 and the device is not marked
                // don't-ask-again, message 6 with type 1 hands the prompt to the UI thread.
                // Otherwise the logger screen opens from this worker.
                RegisterData usbData = MyApplication
                        .getInstance()
                        .getConnectionManager()
                        .readRegisterByAddress(LoginActivity.this,
                                40810,
                                1,
                                1,
                                1);
                boolean loginSuc = (null != usbData)
                        && usbData.isSuccess()
                        && "1".equals(usbData.getData());
                if (loginSuc && !notAskAgain) {
                    Message message = uiHandler.obtainMessage();
                    message.what = 6;
                    message.arg1 = 1;
                    message.obj = laBack;
                    message.arg1 = 1;
                    uiHandler.sendMessage(message);
                } else {
                    enterSmartLogger(laBack, userRole);
                }
            }

            // Maps the mode 0 outcome code: -1 timeout, 0 success, 1 or 2 rejected credentials, 3
            // locked with element 1 as the lock code, and any other value a generic error. Every
            // failure sets the exiting flag and hides the overlay.
            private void handleLoginResponse(int[] arrayLabel) {
                switch (arrayLabel[0]) {
                    case -1:
                        BlutoothService.setExiting(true);
                        LogUtils.logInfo("Login Timeout");
                        ToastUtil.showToast(getString(R.string.login_time_out));
                        ProgressUtil.hideProgressFor(LoginActivity.this);
                        break;
                    case 0:
                        onInverterLoginSuccess();
                        break;
                    case 1:
                    case 2:
                        BlutoothService.setExiting(true);
                        LogUtils.reportSuccess(
                                "user name is invalid or the pd is incorrect.");
                        ToastUtil.showToast(getResources().getString(
                                R.string.error_other));
                        ProgressUtil.hideProgressFor(LoginActivity.this);
                        break;
                    case 3:
                        BlutoothService.setExiting(true);
                        LogUtils.reportSuccess("Login Locked!");
                        StringBuffer sb = new StringBuffer(
                                getResources().getString(R.string.user_locked));
                        sb.append(getLockDurationText((arrayLabel[1])));
                        sb.append(getResources().getString(
                                R.string.user_locked1));
                        ToastUtil.showToast(sb.toString());
                        ProgressUtil.hideProgressFor(LoginActivity.this);
                        break;
                    default:
                        BlutoothService.setExiting(true);
                        LogUtils.reportSuccess(
                                "user name is invalid or the pd is incorrect.");
                        ToastUtil.showToast(getString(R.string.error_other));
                        ProgressUtil.hideProgressFor(LoginActivity.this);
                        break;
                }
            }

            // Picks the first-login flag register by equipment version: 33003 by default and 43359
            // for v3. For example, a device of type 10 set v3 earlier in the worker and reads
            // 43359 here.
            private void onInverterLoginSuccess() {
                ((MyApplication) (LoginActivity.this.getApplication()))
                        .setWifiName(userRole);
                startTimerService();
                int register = 33003;
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    register = 43359;
                }
                RegisterData firstLoginObject = middleService
                        .readRegister(register);
                LogUtils.logInfo(
                        "2 First charge flag:" + firstLoginObject.isSuccess()
                                + "| " + firstLoginObject.getData());
                MyApplication.setInverterUpgrade(false);
                loadEsnFromDevice();
                loadSerialNumber();
                loadIncomeCoin();
                loadIncomeRate();
                LogUtils.logInfo(
                        "Inverter Login Success->ESN:" + DeviceUtil.getSelectedDeviceName());
                LogUtils.reportSuccess(
                        "Inverter Login Success->ESN:" + DeviceUtil.getSelectedDeviceName());
                BlutoothService.setExiting(false);
                // Stops quietly when the enabled flag was cleared meanwhile; the read data stays
                // in the shared fields.
                if (!MyApplication.getInstance().enabled()) {
                    ProgressUtil.hideProgressFor(LoginActivity.this);
                    return;
                }
                // For WLAN, ConnectService is marked logged in as well, in addition to the
                // app-wide WLAN flag.
                if ("2".equals(DeviceUtil.getSelectedDeviceId())) {
                    MyApplication.setWifiConnect(true);
                    ConnectService.setLoginIn(true);
                } else {
                    MyApplication.setWifiConnect(false);
                }
                notAskAgain = inverterNamePrefs.getBoolean(
                        DeviceUtil.getSelectedDeviceName(), false);
                // The prompt appears only for the known default password on a device not marked
                // don't-ask-again. It needs the UI thread, hence message 6 with type 0; the direct
                // path navigates from the worker.
                if (isDefaultPassword && !notAskAgain) {
                    Message message = uiHandler.obtainMessage();
                    message.what = 6;
                    message.obj = firstLoginObject;
                    message.arg1 = 0;
                    uiHandler.sendMessage(message);
                } else {
                    handleLoginResult(firstLoginObject);
                }
            }

            // Maps the stored role key to the inverter user name through DeviceCapabilityService.
            private String getSelectedUserRole() {
                String userAdm = DeviceCapabilityService.toInverterUserName(userRole);
                LogUtils.logInfo("userAdm is str1-->" + userAdm + "<--");

                return userAdm;
            }
        };

        if (null != loginThread) {
            LogUtils.logInfo("##### loginThread start...");
            loginThread.start();
        }
    }

    /**
     * TAG 1126 asks ConnectService to open the link, and its answer comes back as broadcast 1126.
     * From Android O, a service started from the background needs startForegroundService, after
     * which the service must call startForeground shortly.
     */
    private void startConnectService() {
        Intent intent = new Intent(this, ConnectService.class);
        intent.putExtra("TAG", 1126);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            appContext.startForegroundService(intent);
        } else {
            appContext.startService(intent);
        }
    }

    /**
     * 启动计时服务
     */
    private void startTimerService() {
        // Stores the current time in MyApplication and starts TimerService; stopTimerService
        // writes 0 and stops it.
        MyApplication.setLastTime(new Date().getTime());
        startService(new Intent(this, TimerService.class));
    }

    /**
     * 停止计时服务
     */
    private void stopTimerService() {
        MyApplication.setLastTime(0L);
        stopService(new Intent(this, TimerService.class));
    }

    /**
     * Stops any link service, waits 600 ms and then starts USBService. true means only that
     * startService was issued; false means the wait was interrupted and nothing was started.
     */
    private boolean startUsbService() {
        stopRunningServices();
        LogUtils.logInfo("########111111 stopService...");
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            LogUtils.logInfo("startUsbService fail: " + e.getMessage());
            return false;
        }
        Intent intent = new Intent(this, USBService.class);
        startService(intent);
        LogUtils.logInfo("########222222 startService...");

        return true;
    }

    /**
     * Unregisters the receivers, releases the register service, closes the picker and drops
     * pending uiHandler work. uiHandler is then set to null, so the paths that check it, such as
     * exit and consent refusal, fall back to exiting directly.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        if (null != middleService) {
            middleService.release();
        }
        if (challengeReceiver != null) {
            unregisterReceiver(challengeReceiver);
        }
        if (bluetoothSelectDialog != null && bluetoothSelectDialog.isShowing()) {
            bluetoothSelectDialog.dismiss();
            bluetoothSelectDialog = null;
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(1);
            uiHandler.removeMessages(2);
            uiHandler.removeMessages(3);
            // The protocol poll reposts itself, so it is removed here as well as the numbered
            // messages.
            uiHandler.removeCallbacks(protocolCheckTask);
            uiHandler = null;
        }
        middleService = null;
        inverterNamePrefs = null;
        prefsEditor = null;
        loginButton = null;
        userNameText = null;
        passwordEdit = null;
        sloganImage = null;
        loginClicked = false;
        // Clearing the storage path makes the next onCreate derive it again from the current
        // locale.
        MyApplication.setStoragePath(null);
        if (null != loginThread) {
            LogUtils.logInfo("##### loginThread destory...");
            loginThread.interrupt();
            loginThread = null;
        }
        LogUtils.logInfo("LoginActivity onDestory!");
        // Rescans the log path, so log files written during the session become visible to other
        // apps.
        MediaScannerConnection.scanFile(
                MyApplication.getInstance().getApplicationContext(),
                new String[]{LogUtils.getLogTag()}, null, null
        );
    }

    /**
     * 停止正在运行的服务
     */
    private void stopRunningServices() {
        // Scans up to 80 running services and stops the Bluetooth, USB and connect services whose
        // class names match the stored names. On Android O and later, getRunningServices lists
        // only the caller's own services, which are the ones matched here.
        ActivityManager am = (ActivityManager) getSystemService(
                Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = am.getRunningServices(
                80);
        Intent intent;
        if (null != serviceList && serviceList.size() > 0) {
            for (int i = 0; i < serviceList.size(); i++) {
                if (bluetoothServiceClassName.equals(
                        serviceList.get(i).service.getClassName())) {
                    intent = new Intent(LoginActivity.this,
                            BlutoothService.class);
                    LogUtils.logInfo("####### "
                            + "stop Bluetoothservice LoginActivity 0000 ");
                    stopService(intent);
                }
                if (usbServiceClassName.equals(
                        serviceList.get(i).service.getClassName())) {
                    intent = new Intent(LoginActivity.this, USBService.class);
                    LogUtils.logInfo(
                            "####### stopUSBservice LoginActivity 11111 ");
                    stopService(intent);
                    LogUtils.logInfo(
                            "####### stopUSBservice LoginActivity 22222 ");
                }
                if (altServiceClassName.equals(
                        serviceList.get(i).service.getClassName())) {
                    intent = new Intent(this, ConnectService.class);
                    LogUtils.logInfo(
                            "####### stopWifiservice LoginActivity 11111 ");
                    stopService(intent);
                    LogUtils.logInfo(
                            "####### stopWifiservice LoginActivity 22222 ");
                }
            }
        }
    }

    /**
     * Stores the saved incomeRate preference, defaulting to 1, through setLoggerVersion. The
     * logger and WLAN paths read the rate from the device in loadDeviceRate instead.
     */
    private void loadIncomeRate() {
        String incomeRate = (String) PreferenceUtil.getValue(this,
                "incomeRate", "1");
        MyApplication.setLoggerVersion(incomeRate);
    }

    /**
     * Stores the saved currency index, defaulting to 0. A non-numeric value is logged and leaves
     * the index as it was.
     */
    private void loadIncomeCoin() {
        int coinIndex;
        try {
            String incomeCoin = (String) PreferenceUtil
                    .getValue(this, "incomeCoin", "0");
            if (incomeCoin != null) {
                coinIndex = Integer.parseInt(incomeCoin);
                MyApplication.setProtocolIndex(coinIndex);
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("" + e.toString());
        }
    }

    /**
     * Reads 10 registers at the address from DeviceUtil, with the same arguments as the ESN read,
     * and stores the text as the device type. A failure stores an empty string, and the logger
     * paths call this again whenever the type is empty.
     */
    private void loadSerialNumber() {
        int esnAddress = DeviceUtil.getSun2000EsnAddr(null);
        RegisterData serialLabel = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(this, esnAddress,
                        10, 7, 1
                );
        if (null != serialLabel && serialLabel.isSuccess()) {
            DeviceUtil.setSelectedDeviceType(serialLabel.getData());
        } else {
            DeviceUtil.setSelectedDeviceType("");
        }
    }

    private void loadSupportFlags() {
        // 更新帧头
        if (MyApplication.getLoginMode() == 3) {
            // Login mode 3 sets frame head 0x00 here as well before the flag reads.
            FrameHead.setHead((byte) 0x00);
        }
        RegisterData supportFlagA = MyApplication
                .getInstance()
                .getConnectionManager()
                .readRegisterWithMode(this,
                        40600,
                        2,
                        2,
                        1,
                        1);
        // The first reply is expected as a 16-character string; characters 0, 7 and 10 set three
        // flags. Example: 1000000100100000 has a 1 at each of those indices and sets all three
        // true. A reply of any other length leaves the three flags unchanged.
        if (null != supportFlagA && supportFlagA.isSuccess()) {
            String flagData = supportFlagA.getData();
            LogUtils.logInfo("1111 ##### flagData = " + flagData);
            if (flagData != null && flagData.length() == 16) {
                String supportFlag = flagData.substring(7, 8);
                LogUtils.logInfo(
                        "2222 ##### supportFlag = " + supportFlag);
                if (supportFlag.equals("1")) {
                    // 高精度能量管理系统
                    MyApplication.setInverterUpgrade(true);
                } else {
                    MyApplication.setInverterUpgrade(false);
                }
                supportFlag = flagData.substring(10, 11);
                LogUtils.logInfo(
                        "3333 ##### supportFlag = " + supportFlag);
                if (supportFlag.equals("1")) {
                    MyApplication.setUpdating(true);
                } else {
                    MyApplication.setUpdating(false);
                }
                String strLoadMgtFlag = flagData.substring(0, 1);
                if (strLoadMgtFlag.equals("1")) {
                    MyApplication.setSmartLogger(true);
                } else {
                    MyApplication.setSmartLogger(false);
                }
            }
        } else {
            // When the read fails, only the upgrade flag is cleared; the other two keep their
            // previous values.
            MyApplication.setInverterUpgrade(false);
        }
        // Reads address 40600 again with a last argument of 3 instead of 1 and stores the raw
        // text; 40602 is read the same way for the second flag string. A failed read leaves the
        // stored value as it was.
        RegisterData supportFlagB = MyApplication
                .getInstance()
                .getConnectionManager()
                .readRegisterWithMode(this,
                        40600,
                        2,
                        2,
                        1,
                        3);
        if (null != supportFlagB && supportFlagB.isSuccess()) {
            MyApplication.setFlagData(supportFlagB.getData());
        }
        RegisterData autoRestSupport = MyApplication
                .getInstance()
                .getConnectionManager()
                .readRegisterWithMode(this,
                        40602,
                        2,
                        2,
                        1,
                        3);
        if (null != autoRestSupport && autoRestSupport.isSuccess()) {
            MyApplication.setFlagData2(autoRestSupport.getData());
        }
    }

    /**
     * Reads one register at 41120 and parses it with Integer.parseInt, so the reply is expected as
     * a decimal integer string. A failed read stores index 0.
     */
    private void loadDeviceCoin() {
        int coinNum = 0;
        int coinAddress = 41120;
        RegisterData coinResponse = MyApplication.getInstance()
                .getConnectionManager()
                .readRegisterByAddress(this, coinAddress, 1, 1,
                        1
                );
        if (null != coinResponse && coinResponse.isSuccess()) {
            coinNum = Integer.parseInt(coinResponse.getData());
            MyApplication.setProtocolIndex(coinNum);
        } else {
            MyApplication.setProtocolIndex(0);
        }
    }

    /**
     * Reads two registers at 41121 with 1000 as the last argument and stores the text as it comes
     * back; a failed read stores 0.000.
     */
    private void loadDeviceRate() {
        int rateAddress = 41121;
        RegisterData rateResponse = MyApplication.getInstance()
                .getConnectionManager()
                .readRegisterByAddress(this, rateAddress, 2,
                        2,
                        1000
                );
        if (null != rateResponse && rateResponse.isSuccess()) {
            MyApplication.setLoggerVersion(rateResponse.getData());
        } else {
            MyApplication.setLoggerVersion("0.000");
        }
    }

    /**
     * The ESN address depends on the login mode: the DeviceUtil address for mode 0, 34011 for PID
     * mode 2, and 0 for any other mode. A failed read clears the stored ESN.
     */
    private void loadEsnFromDevice() {
        int esnAddress = 0;
        int connDeviceType = MyApplication.getLoginMode();
        if (connDeviceType == 0) {
            esnAddress = DeviceUtil.getSun2000EsnAddr(null);
        } else if (connDeviceType == 2) {
            // PID设备读取ESN号
            esnAddress = 34011;
        } else {
            esnAddress = 0;
        }
        LogUtils.logInfo("connDeviceType = " + connDeviceType);
        RegisterData esnObject = MyApplication.getInstance()
                .getConnectionManager().readRegisterByAddress(this, esnAddress,
                        10, 7, 1
                );
        if (null != esnObject && esnObject.isSuccess()) {
            DeviceUtil.setSelectedDeviceName(esnObject.getData());
        } else {
            if (null != esnObject) {
                LogUtils.logInfo("getEsn fail: " + esnObject.getErrMsg());

            }
            DeviceUtil.setSelectedDeviceName("");
        }
    }

    /**
     * Shared end of the inverter login. It is reached from the worker, from the prompt's No button
     * and from the password-change result. Data of 1 or 01 opens quick setting, and anything else
     * opens FunctionListActivity, in each case only when the login was clicked here.
     */
    private void handleLoginResult(RegisterData resultData) {
        if (null == resultData) {
            ProgressUtil.hideProgress();
            LogUtils.logNotice("invert resultData null.");
            return;
        }
        boolean firstLoginSuccess = false;
        loginSucceeded = false;
        // Only the exact strings 1 and 01 mean a first login; for example 0 or 00 opens the
        // function list.
        if (resultData.isSuccess() && (resultData.getData().equals("1")
                || resultData.getData().equals("01"))) {
            firstLoginSuccess = true;
        } else {
            firstLoginSuccess = false;
        }
        if (firstLoginSuccess) {// 首次登录
            Intent secondIntent = new Intent(LoginActivity.this,
                    SettingActivity.class);
            secondIntent.putExtra("function", "quick_setting");
            if (!loginSucceeded) {
                if (loginClicked) {
                    MyApplication.setLoggedIn(true);
                    BlutoothService.setLoggedIn(true);
                    startActivity(secondIntent);
                } else {
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("1111 isClickLogin = " + loginClicked);
                }
            }

        } else {
            Intent mainIntent = new Intent(this,
                    FunctionListActivity.class);
            LogUtils.logInfo("##### 3333 !loginSuccess= " + !loginSucceeded
                    + ", isClickLogin = " + loginClicked);
            if (!loginSucceeded) {
                if (loginClicked) {
                    MyApplication.setLoggedIn(true);
                    BlutoothService.setLoggedIn(true);
                    startActivity(mainIntent);
                } else {
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("2222 isClickLogin = " + loginClicked);
                }
            }
        }
        // Clearing the enabled flag makes a later mode 0 success or USB failure return early,
        // until the next login start sets it again.
        MyApplication.getInstance().setEnabled(false);
        loginSucceeded = true;
    }

    //进入PID 首页
    private void openSmartLoggerPage() {
        // Opens PIDMainActivity under the same guards as the worker's PID helper.
        // handlePidLoginResult uses it after the prompt or the password-change screen.
        Intent mainIntent = new Intent(this,
                PIDMainActivity.class);
        LogUtils.logInfo("##### PID loginSuccess= " + !loginSucceeded
                + ", isClickLogin = " + loginClicked);
        if (!loginSucceeded) {
            ProgressUtil.hideProgress();
            if (loginClicked) {
                MyApplication.setLoggedIn(true);
                BlutoothService.setLoggedIn(true);
                startActivity(mainIntent);
            } else {
                LogUtils.logInfo("2222 PID isClickLogin = " + loginClicked);
            }
        }
    }

    //进入PID设置界面
    private void startPidActivity() {
        // Opens the settings screen in quick_setting mode under the guards, for a first PID login
        // reached through the prompt or the password-change screen.
        Intent secondIntent = new Intent(LoginActivity.this,
                SettingActivity.class);
        secondIntent.putExtra("function", "quick_setting");
        if (!loginSucceeded) {
            ProgressUtil.hideProgress();
            if (loginClicked) {
                MyApplication.setLoggedIn(true);
                BlutoothService.setLoggedIn(true);
                startActivity(secondIntent);
            } else {
                LogUtils.logInfo("1111 isClickLogin = " + loginClicked);
            }
        }
    }

    /**
     * PID counterpart used by the prompt's No button and by onActivityResult. A null result is
     * only logged, and the PID flag suppresses navigation as in the worker path.
     */
    private void handlePidLoginResult(RegisterData resultData) {
        if (null == resultData) {
            LogUtils.logNotice("PID resultData null.");
            return;
        }
        boolean firstLoginSuccess = false;
        if (resultData.isSuccess() && (resultData.getData().equals("1")
                || resultData.getData().equals("01"))) {
            firstLoginSuccess = true;
        } else {
            firstLoginSuccess = false;
        }
        BlutoothService.setExiting(false);
        LogUtils.logInfo("### PID first = " + firstLoginSuccess);
        if (firstLoginSuccess && !MyApplication.isPidFlag()) {
            startPidActivity();
        } else if (!MyApplication.isPidFlag()) {
            openSmartLoggerPage();
        }
        loginSucceeded = true;
        MyApplication.setPidVersion("PIDV2");
    }

    /**
     * Opens the configuration screen in quick_setting mode when the result reads 1 or 01, and the
     * logger main screen otherwise. Unlike the inverter path, it sets the logged-in flags and
     * navigates without checking loginSucceeded or loginClicked.
     */
    private void enterSmartLogger(RegisterData resultData, String type) {
        if (null == resultData) {
            ProgressUtil.hideProgress();
            LogUtils.logNotice("smartlog resultData null.");
            return;
        }
        MyApplication.setWifiConnect(false);
        boolean firstLoginSuccess = resultData.isSuccess() && (resultData
                .getData().equals("1") || resultData.getData().equals("01"));
        BlutoothService.setExiting(false);
        Intent mainIntent;

        if (firstLoginSuccess) {// 首次登录
            mainIntent = new Intent(LoginActivity.this,
                    SLConfigureSettingActivity.class);
            mainIntent.putExtra("function", "quick_setting");
        } else {
            mainIntent = new Intent(LoginActivity.this,
                    SmartLoggerMainActivity.class);
        }
        MyApplication.setLoggedIn(true);
        BlutoothService.setLoggedIn(true);
        startActivity(mainIntent);
        loginSucceeded = true;
    }

    /**
     * Sets the link id to 0 before the picker opens, so the login step treats the link as
     * Bluetooth from here on. An open picker is replaced, and the password field is cleared.
     */
    private void showBluetoothSelectDialog() {
        DeviceUtil.setSelectedDeviceId("0");
        LogUtils.logInfo("login to selectBluetooth");
        MyApplication application = (MyApplication) getApplication();
        if (bluetoothSelectDialog != null && bluetoothSelectDialog.isShowing()) {
            bluetoothSelectDialog.dismiss();
            bluetoothSelectDialog = null;
        }
        bluetoothSelectDialog = new BluetoothSearchDialog(this, application,
                bluetoothServiceClassName) {
            // Callback with the chosen device's name. It labels the link, unlocks the password
            // field and probes the device on a new thread under a check-connect overlay.
            @Override
            public void onServerStarted(String deviceName) {
                super.onServerStarted(deviceName);
                if (!TextUtils.isEmpty(deviceName)) {
                    connStyleText.setText(deviceName);
                } else {
                    LogUtils.logInfo("deviceName is empty");
                    connStyleText.setText(LoginActivity.this.getString(
                            R.string.conn_style_bluetooth));
                }
                if (passwordEdit != null) {
                    passwordEdit.setFocusableInTouchMode(true);
                }
                ProgressUtil.showProgressForActivity(LoginActivity.this,
                        LoginActivity.this.getString(R.string.check_connect_device),
                        false);
                new Thread() {
                    @Override
                    public void run() {
                        if (middleService == null) {
                            middleService = new AttrRangeService(
                                    LoginActivity.this, LoginActivity.this);
                        }
                        RegisterData equipData = middleService.getEquipment();
                        LogUtils.logInfo(
                                "##########222 after call middleService.getEquip()"
                                        + equipData);
                        if (equipData != null && equipData.isSuccess()) {
                            MyApplication.setEquipVersion(equipData.getData());
                            MyApplication.setCurrentDeviceName(equipData.getData());
                            LogUtils.logMessage(
                                    "get equip version success setEquipVersion = "
                                            + equipData.getData());
                        } else {
                            LogUtils.logMessage("get equip version fail!");
                            ToastUtil.showToast(LoginActivity.this.getString(
                                    R.string.connect_bluetooth_error));
                            // A failed probe sends message 2, which resets the link to none and
                            // closes the Bluetooth streams on the UI thread.
                            if (uiHandler != null) {
                                uiHandler.sendEmptyMessage(2);
                            }
                        }
                        LogUtils.logInfo("ProgressUtil.getProgressMessage() :"
                                + ProgressUtil.getProgressMessage());
                        // The overlay is hidden only while it still shows the check-connect text,
                        // so an overlay started meanwhile, such as a login, stays up.
                        if (ProgressUtil.getProgressMessage().equals(
                                LoginActivity.this.getString(
                                        R.string.check_connect_device))) {
                            ProgressUtil.hideProgress();
                        }
                    }
                }.start();
            }
        };
        bluetoothSelectDialog.show();
        passwordEdit.setText("");
    }

    /**
     * With the WLAN flag set, the logged-in flags and the guard are cleared, and the configuration
     * or logger main screen opens by the same 1 or 01 rule. Without it, enterSmartLogger handles
     * the result.
     */
    private void handleWifiLoginResult(RegisterData result) {
        MyApplication.getInstance();
        boolean isWifiLogin = MyApplication.isWifiConnect();
        LogUtils.logInfo("iswifi ---" + isWifiLogin);
        if (isWifiLogin) {
            MyApplication.setLoggedIn(false);
            BlutoothService.setLoggedIn(false);
            loginSucceeded = false;
            boolean firstLoginSuccess = result.isSuccess()
                    && (result.getData().equals("1")
                    || result.getData().equals("01"));
            Intent mainIntent;
            if (firstLoginSuccess) {// 首次登录
                mainIntent = new Intent(LoginActivity.this,
                        SLConfigureSettingActivity.class);
                mainIntent.putExtra("function", "quick_setting");
            } else {
                mainIntent = new Intent(LoginActivity.this,
                        SmartLoggerMainActivity.class);
            }
            startActivity(mainIntent);
        } else {
            enterSmartLogger(result, userRole);
        }
    }

    /**
     * Runs on the UI thread through message 6. The type (0 inverter, 1 logger or WLAN, 2 PID)
     * picks which handlers continue. The logged-in flags and the guard are set before the choice,
     * and a device already marked don't-ask-again skips the dialog and continues at once.
     */
    private void showFirstLoginDialog(final RegisterData result, final int type) {
        View v = getLayoutInflater().inflate(R.layout.cb_dialog, null);
        final ImageView imageView = (ImageView) v.findViewById(R.id.dialog_iv);
        TextView textView = (TextView) v.findViewById(R.id.dialog_tv);
        notAskAgain = inverterNamePrefs.getBoolean(DeviceUtil.getSelectedDeviceName(), false);
        // 修改默认密码的界面
        confirmDialog = new CustomViewDialog(LoginActivity.this,
                appContext.getResources().getString(R.string.dialog_title), v,
                appContext.getResources().getString(R.string.no_msg),
                appContext.getResources().getString(R.string.yes_msg), true,
                true
        ) {
            // Yes opens the password-change screen for this type. loginPending makes the following
            // onResume keep the ESN.
            @Override
            public void onRightClick() {
                super.onRightClick();
                ProgressUtil.hideProgress();
                handlePasswordChangeResult(result, type);
                loginPending = true;
                confirmDialog.dismiss();
            }

            // No continues to the normal next screen with the result held by the prompt.
            @Override
            public void onLeftClick() {
                super.dismiss();
                ProgressUtil.hideProgress();
                handleLoginActionResult(result, type);
            }
        };

        // Each tap on the custom view flips the don't-ask-again box and saves it at once under the
        // current ESN.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!notAskAgain) {
                    notAskAgain = true;
                    imageView.setBackgroundResource(R.drawable.check_box_select);
                } else {
                    notAskAgain = false;
                    imageView.setBackgroundResource(R.drawable.check_box_normal);
                }
                SharedPreferences.Editor editor = inverterNamePrefs.edit();
                editor.putBoolean(DeviceUtil.getSelectedDeviceName(), notAskAgain);
                editor.commit();
            }
        });
        if (!notAskAgain) {
            imageView.setBackgroundResource(R.drawable.check_box_normal);
        } else {
            imageView.setBackgroundResource(R.drawable.check_box_select);
        }
        textView.setText(getResources().getString(R.string.no_hint));
        confirmDialog.setCancelable(false);
        confirmDialog.setCanceledOnTouchOutside(false);
        MyApplication.setLoggedIn(true);
        BlutoothService.setLoggedIn(true);
        loginSucceeded = true;
        if (true == notAskAgain) {
            handleLoginActionResult(result, type);
            ProgressUtil.hideProgress();
        } else {
            confirmDialog.show();
        }
    }

    /**
     * Dispatches a held login result to the handler for its type; any other type value does
     * nothing.
     */
    private void handleLoginActionResult(RegisterData result, int type) {
        if (type == 1) {
            handleWifiLoginResult(result);
        } else if (type == 0) {
            handleLoginResult(result);
        } else if (type == 2) {
            handlePidLoginResult(result);
        }

        if (notAskAgain) {
            LogUtils.reportSuccess("Do not ask me again to modify password.");
        }
    }

    /**
     * Opens the password-change screen for the type. The result object travels as an extra and
     * comes back under the same key, so onActivityResult can resume the matching handler.
     */
    private void handlePasswordChangeResult(RegisterData result, int type) {
        if (type == 1) {
            startPasswordChangeActivity(result, smartLoggerPwdRequest, SmartLoggerChangePwd.class);
        } else if (type == 0) {
            startPasswordChangeActivity(result, inverterPwdRequest, ChangePSW.class);
        } else if (type == 2) {
            // PID 设备
            startPasswordChangeActivity(result, pidPwdRequest, ChangePSW.class);
        }
        if (notAskAgain) {
            LogUtils.reportSuccess("Do not ask me again to modify password.");
        }
    }

    /**
     * RegisterData goes into the intent as a Serializable, matching the getSerializableExtra reads
     * in onActivityResult.
     */
    private void startPasswordChangeActivity(RegisterData result,
            int requestCode, Class<?> clazz) {
        Intent intent = new Intent(LoginActivity.this, clazz);
        intent.putExtra("registerResult", result);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 重置弹出框并回到登录界面<BR>
     */
    private void resetLoginDialog() {
        // Reached through message 5 on the login-timeout broadcast. It closes any prompt, clears
        // the password and stops the timer.
        if (null != confirmDialog && confirmDialog.isShowing()) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }
        passwordEdit.setText("");
        stopTimerService();
    }

    /**
     * Re-checks the chosen link after a connectivity broadcast. Bluetooth and USB keep their
     * state, a lost Wi-Fi network resets a WLAN link to none, and an unknown id resets everything
     * to none.
     */
    private void setConnectionStyle(String connectType) {
        LogUtils.logInfo("connectType:" + connectType);

        if ("0".equals(connectType)) {
            DeviceUtil.setDebugEnabled(false);
            if (null != passwordEdit) {
                passwordEdit.setFocusableInTouchMode(true);
            }
        } else if ("1".equals(connectType)) {
            connStyleText.setText(getString(R.string.conn_style_usb));
            DeviceUtil.setDebugEnabled(false);
            if (null != passwordEdit) {
                passwordEdit.setFocusableInTouchMode(true);
            }
        } else if ("2".equals(connectType)) {
            // While the Wi-Fi network stays connected, the label, which holds the SSID, is left
            // unchanged.
            ConnectivityManager conMan = (ConnectivityManager) getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo =
                    (conMan == null ? null : conMan.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI));
            if (netInfo == null || !netInfo.isConnected()) {
                connStyleText.setText(getString(R.string.conn_style));
                DeviceUtil.setDebugEnabled(false);
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                DeviceUtil.setSelectedDeviceId("-1");
            }
        } else {
            LogUtils.logInfo("connect type error: " + connectType);
            connStyleText.setText(getString(R.string.conn_style));
            DeviceUtil.setDebugEnabled(false);
            if (null != passwordEdit) {
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
            }
            DeviceUtil.setSelectedDeviceId("-1");
        }
    }

    /**
     * Handles the 1126 report: result 1 means the socket is connected, and anything else is only
     * logged. Cached index 0 (TCP) starts the challenge login. Any other index switches to RTU,
     * starts the service threads and probes on a new thread, answering with message 50 or 51.
     */
    private void handleSocketConnect(int result) {
        LogUtils.logInfo(
                "procConnectSocketBroadcast getConnectProtocol:" + DeviceUtil
                        .getCachedIndex());
        if (result == 1) {
            if (DeviceUtil.getCachedIndex() == 0) {
                sendFirstChallengeRequest();
            } else {
                MyApplication.getInstance().getModbusClient()
                        .setMode(ModbusTcpRtuChannel.ProtocolMode.MODBUS_RTU);
                ConnectService.startThreads();
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                if (middleService == null) {
                                    middleService = new AttrRangeService(
                                            LoginActivity.this, appContext
                                    );
                                }
                                MyApplication.setWifiConnect(true);
                                RegisterData eRisterData =
                                        middleService.getEquipment();
                                if (null != eRisterData && eRisterData
                                        .isSuccess()) {
                                    uiHandler.sendEmptyMessage(50);
                                } else {
                                    DeviceUtil.setDebugEnabled(false);
                                    LogUtils.logInfo("getEquip is fail");
                                    uiHandler.sendEmptyMessage(51);
                                }
                            }
                        }
                ).start();
            }
        } else {
            LogUtils.logInfo("socket connect failed!");
        }
    }

    /**
     * TAG 18 asks ConnectService for the first challenge; the reply returns as broadcast 18 to
     * ChallengeReceiver.
     */
    private void sendFirstChallengeRequest() {
        LogUtils.logInfo("sendFirstChallengeRequest");
        Intent intent = new Intent(appContext,
                ConnectService.class);
        intent.putExtra("TAG", 18);

        appContext.startService(intent);
    }

    /**
     * 发送第二次挑战消息
     *
     * @param authCode 鉴权码
     */
    private void sendSecondChallengeRequest(String authCode) {
        // TAG 19 sends the computed auth code; the reply returns as broadcast 19 to
        // ChallengeReceiver.
        LogUtils.logInfo("sendSecondChallengeRequest");
        Intent intent = new Intent(appContext,
                ConnectService.class);
        intent.putExtra("TAG", 19);
        intent.putExtra("AUTH_CODE", authCode);
        appContext.startService(intent);
    }

    /**
     * Registered on the activity with a permission string, so only senders holding that permission
     * reach it.
     */
    private void registerChallengeReceiver() {
        challengeReceiver = new ChallengeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("18");
        filter.addAction("19");
        filter.addAction("1126");
        registerReceiver(challengeReceiver, filter,
                "com.pinnet.solar.permission.BROADCASTLIVE", null);
    }

    /**
     * disconnectInLoginPage is set true on every return, before the request code is examined.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ConnectService.disconnectInLoginPage = true;
        if (requestCode == 1) {
            // 具备网络连接的情况下，才进行下一步流程
            if (NetworkInfoHelper.isMobileNetworkConnected()) {
                // When the network check passes, discovery restarts with protocol back at -1, so
                // the login poll waits for a fresh answer. The label shows the SSID when one is
                // known.
                DeviceUtil.setSelectedDeviceId("2");
                // the WLAN link is chosen: the tool set offers the WLAN password change
                DeviceUtil.setDebugEnabled(true);
                protocol = -1;
                initWifiProtocol();
                String ssid = NetworkInfoHelper.getWifiSsid();
                if (!TextUtils.isEmpty(ssid)) {
                    connStyleText.setText(ssid);
                } else {
                    connStyleText.setText(getString(R.string.conn_style_wifi));
                }
            } else {
                connStyleText.setText(getString(R.string.conn_style));
                DeviceUtil.setDebugEnabled(false);
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                DeviceUtil.setSelectedDeviceId("-1");
            }
        } else if (requestCode == smartLoggerPwdRequest) {
            // Each password-change screen returns the login result under registerResult. Without
            // data, for example when the screen was left with back, nothing continues.
            if (data != null) {
                RegisterData result = (RegisterData) data
                        .getSerializableExtra("registerResult");
                handleWifiLoginResult(result);
            }
        } else if (requestCode == inverterPwdRequest) {
            if (data != null) {
                RegisterData result = (RegisterData) data
                        .getSerializableExtra("registerResult");
                handleLoginResult(result);
            }
        } else if (requestCode == pidPwdRequest) {
            if (data != null) {
                RegisterData result = (RegisterData) data
                        .getSerializableExtra("registerResult");
                handlePidLoginResult(result);
            }

        }
    }

    /**
     * From KitKat on, location counts as on for any LOCATION_MODE other than OFF, and as off when
     * the setting cannot be read. Older releases check that the allowed-providers list is not
     * empty.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                LogUtils.logInfo("" + e.toString());
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(
                    getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Maps the lock code from the reply's second value to the text placed between user_locked and
     * user_locked1: 1 gives 1, 2 gives 10, 3 gives 30, 4 gives 60, and any other value gives 10.
     */
    private String getLockDurationText(int duration) {
        switch (duration) {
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
     * 挑战应答消息接收
     */
    private class ChallengeReceiver extends BroadcastReceiver {
        /**
         * Handles three broadcasts from ConnectService: 1126 with the socket result, 18 with the
         * first challenge reply and 19 with the second.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtils.logInfo(
                    "MsgBroadcastReceiveraction:" + action + this.toString());
            if (action == null) {
                LogUtils.logInfo("response is null");
                return;
            }

            // While the logger password change is pending on its own screen, any of these
            // broadcasts just restarts the service threads. On any other screen, they are ignored
            // entirely.
            LogUtils.logInfo("action :" + action);

            // 修改密码
            if ((InverterConfig
                    .getCurrentActivity() instanceof SmartLoggerChangePwd)
                    && DeviceUtil.isChangePswPending()) {
                ConnectService.startThreads();
                return;
            }

            // 当前界面不是LoginActivity时
            if (!(InverterConfig
                    .getCurrentActivity() instanceof LoginActivity)) {
                return;
            }

            if (action.equals("1126")) {
                int result = intent.getIntExtra("REQ_TYPE", 0);
                LogUtils.logInfo("result  == " + result);
                // The socket result is dropped when ClickDebouncer reports a rapid repeat, so one
                // login does not run two connect sequences.
                if (!ClickDebouncer.isRapidClick()) {
                    handleSocketConnect(result);
                }
            } else if (action.equals("18")) {
                FirstChallengeResponse firstChallengeResponse =
                        (FirstChallengeResponse) intent.getSerializableExtra(
                                "RESPONSE");
                if (firstChallengeResponse == null) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.sl_configure_report_status102));
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("First Challenge Response is null");
                } else if (!(firstChallengeResponse.isSuccess())) {
                    ToastUtil.showToast(
                            getResources().getString(R.string.wifi_invalid));
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("First Challenge is failed");
                } else if (firstChallengeResponse.isSuccess()) {
                    LogUtils.logInfo("First Challenge is success");
                    String password;
                    password = LoginActivity.this.password;
                    // The answer is hmacSha256 over the SHA-256 hex of the typed password and the
                    // hex challenge, sent back as the auth code. An empty password or challenge
                    // aborts with the status-102 text.
                    String messageSha = DigestUtil.sha256Digest(password,
                            "SHA-256");
                    String randomData = DigestUtil.toHex(
                            firstChallengeResponse.getChallengeData());
                    if (TextUtils.isEmpty(password) || TextUtils.isEmpty(
                            randomData)) {
                        ToastUtil.showToast(getResources().getString(
                                R.string.sl_configure_report_status102));
                        ProgressUtil.hideProgress();
                        return;
                    }
                    //第二次挑战请求，发送 hmac-sha256 摘要
                    String auth_common_digest_password = DigestUtil
                            .hmacSha256(messageSha, randomData);
                    sendSecondChallengeRequest(auth_common_digest_password);
                }
            } else if (action.equals("19")) {
                // Login mode 3 needs frame head 0x00 before the follow-up register reads.
                if (MyApplication.getLoginMode() == 3) {
                    FrameHead.setHead((byte) 0x00);
                }
                SecondChallengeResponse secondChallengeResponse =
                        (SecondChallengeResponse) intent.getSerializableExtra(
                                "RESPONSE");
                if (null == secondChallengeResponse) {
                    ToastUtil.showToast(getResources().getString(
                            R.string.error_other));
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("Second Challenge Response is null.");
                } else if (!(secondChallengeResponse.isSuccess())) {
                    // Error code 14118 selects the auth_fix_ten text; every other failure shows
                    // the generic error.
                    if (secondChallengeResponse.getErrCode() == 14118) {
                        ToastUtil.showToast(getResources().getString(
                                R.string.auth_fix_ten));
                    } else {
                        ToastUtil.showToast(getResources().getString(
                                R.string.error_other));
                    }
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo(
                            "The Second Challenge Response is Failed.");
                } else if (secondChallengeResponse.isSuccess()) {
                    // The device's returned MAC is checked by recomputing it here from the
                    // password hash and the random stored from the first challenge. Only a match
                    // continues the login.
                    ConnectService.startThreads();
                    LogUtils.logInfo("The Second Challenge is Success.");
                    String mCommonPsBa = LoginActivity.this.password;
                    String commonSha2 = DigestUtil.sha256Digest(mCommonPsBa,
                            "SHA-256");
                    //first Challenge Random
                    String firstRandom = DigestUtil.toHex(
                            FirstChallengeResponse.loadStoredRandom());
                    String macAuthCode =
                            new String();
                    if (!TextUtils.isEmpty(commonSha2)) {
                        macAuthCode = DigestUtil.hmacSha256(commonSha2,
                                firstRandom);
                    }
                    String inverterAuth2 = DigestUtil.toHex(
                            secondChallengeResponse.getMacAuthCode());
                    if (macAuthCode == null || inverterAuth2 == null) {
                        return;
                    }
                    if ((macAuthCode.equals(inverterAuth2))) {
                        // The follow-up reads run on the send/recv handler thread. They stop the
                        // Bluetooth service, mark ConnectService as logged in and ready, and set
                        // the WLAN flags before reading device data.
                        MyApplication.getInstance().getSendRecvHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtils.logInfo(
                                                "The Two Challenges is all "
                                                        + "Completed Successfully!");
                                        Intent blueService = new Intent(
                                                LoginActivity.this,
                                                BlutoothService.class);
                                        stopService(blueService);

                                        ConnectService
                                                .setLoginIn(
                                                        true);

                                        ConnectService
                                                .setReady(
                                                        true);
                                        BlutoothService.setLoggedIn(false);

                                        MyApplication.getInstance();
                                        MyApplication.setWifiConnect(
                                                true);
                                        MyApplication
                                                .setWifiConnect(true);
                                        InverterConfig.setLoading(true,
                                                0
                                        );
                                        InverterConfig
                                                .setCurrentActivity(
                                                        LoginActivity.this
                                                );

                                        int esnAddress = 40713;
                                        // Register 40713 is read for the ESN only when none is
                                        // stored yet, so an ESN kept from an earlier step is
                                        // reused.
                                        if (InverterConfig
                                                .isBlank(
                                                        DeviceUtil
                                                                .getSelectedDeviceName()
                                                )) { // 如果没读取
                                            // 到ESN，
                                            // 则重新读取ESN
                                            RegisterData response = MyApplication
                                                    .getInstance()
                                                    .getConnectionManager()
                                                    .readRegisterByAddress(LoginActivity.this,
                                                            esnAddress,
                                                            10, 7,
                                                            1
                                                    );

                                            if (null != response
                                                    && response
                                                    .isSuccess()) {
                                                DeviceUtil
                                                        .setSelectedDeviceName(
                                                                response
                                                                        .getData()
                                                        );
                                            }
                                        }

                                        if (TextUtils.isEmpty(
                                                        DeviceUtil
                                                                .getSelectedDeviceType())) {
                                            loadSerialNumber();
                                        }

                                        if (null == middleService) {
                                            middleService =
                                                    new AttrRangeService(
                                                            LoginActivity.this,
                                                            LoginActivity.this
                                                    );
                                        }

                                        startTimerService();
                                        // Register 40990 gives the result that later chooses
                                        // between the configuration screen and the logger main
                                        // screen.
                                        RegisterData labelBack =
                                                middleService.readRegister(
                                                        40990);

                                        RegisterData usbData =
                                                middleService.getEquipment();
                                        LogUtils.logInfo(
                                                "##########222Wifi after "
                                                        + "call middleService.getEquip()");
                                        if (null != usbData
                                                && usbData.isSuccess()) {
                                            MyApplication.setEquipVersion(
                                                    usbData.getData());
                                        }

                                        loadSupportFlags();
                                        loadDeviceCoin();
                                        loadDeviceRate();

                                        // The default-password flag comes from the device's reply
                                        // here rather than from the typed password's digest; true
                                        // hands the prompt to the UI thread as type 1.
                                        if (secondChallengeResponse
                                                .isDefaultPsw()) {
                                            Message message =
                                                    uiHandler.obtainMessage();
                                            message.what = 6;
                                            message.arg1 = 1;
                                            message.obj = labelBack;
                                            uiHandler.sendMessage(
                                                    message
                                            );
                                        } else {
                                            handleWifiLoginResult(labelBack);
                                        }
                                    }
                                }
                        );
                    } else {
                        ToastUtil.showToast(getResources().getString(
                                R.string.error_other));
                        ProgressUtil.hideProgress();
                        LogUtils.logInfo(
                                "MAC from APP is different from the Inverter"
                                        + ".");
                    }
                }
            }
        }

    }

    /**
     * Reacts to link loss, finish, timeout, abnormal-exit, connectivity and 1127 broadcasts from
     * both registrations made in onCreate.
     */
    class ConnectionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // && binds tighter than ||, so the USB detach action counts only while an accessory is
            // recorded as attached, while the broken action counts unconditionally.
            boolean isBroken =
                    "android.intent.action.connect.broken".equals(action)  //蓝牙中断
                            || UsbManager.ACTION_USB_ACCESSORY_DETACHED
                            .equals(action) && MyApplication
                            .isUsbAttached();  //USB中断
            handleBroken(isBroken);
            handleFinish(action);  //退出应用
            handleOvertime(action);  //超时

            LogUtils.logInfo("guangbio" + action);
            //异常退出应用
            if ("com.finish.exceptionexit".equals(action)) {
                uiHandler.sendEmptyMessage(17);
            }
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                String connectType = DeviceUtil.getSelectedDeviceId();
                setConnectionStyle(connectType);
            }
            // A 1127 broadcast carries its reason in exitFlag; only 102 and 105 show the cut-off
            // notice.
            int exitFlag = intent.getIntExtra("exitFlag", 0);
            boolean shouldShowDialog = (action.equals("1127"))
                    && (102 == exitFlag
                    || 105 == exitFlag);
            if (shouldShowDialog) {
                showConnectCutOffDialog(exitFlag);
            }
        }

        /**
         * The timeout broadcast resets the prompt, password and timer through message 5.
         */
        private void handleOvertime(String action) {  //超时
            if ("com.overtime.login".equals(action)) {
                uiHandler.sendEmptyMessage(5);
            }
        }

        /**
         * The finish broadcast closes this screen.
         */
        private void handleFinish(String action) {
            if ("com.finish.login".equals(action)) {
                LoginActivity.this.finish();
            }
        }

        /**
         * On link loss the link is reset to none, the password is cleared, and the exiting flag is
         * set, so a running login drops its result.
         */
        private void handleBroken(boolean isBroken) {  //断开
            if (isBroken) {
                DeviceUtil.setSelectedDeviceId("-1");
                connStyleText.setText(getString(R.string.conn_style));
                DeviceUtil.setDebugEnabled(false);
                passwordEdit.setFocusableInTouchMode(false);
                passwordEdit.setFocusable(false);
                passwordEdit.setText("");
                BlutoothService.setExiting(true);
            }
        }
    }

    /**
     * 点击确认后关闭的提示框<BR>
     */
    private static class CloseDialog extends LoadingDialog2 {
        /**
         * Notice whose confirm button just closes it. Being a static nested class, it keeps only
         * the context passed in.
         */
        private CloseDialog(Context context, String message,
                boolean cancelable) {
            super(context, message, cancelable);
        }

        @Override
        public void onConfirm() {
            dismiss();
        }
    }

    /**
     * 点击确认后退出应用的提示框<BR>
     */
    private static class ExitAppDialog extends LoadingDialog2 {
        /**
         * Confirm closes every activity through MyApplication; initAppData shows it when the
         * database copy fails.
         */
        private ExitAppDialog(Context context, String message,
                boolean cancelable) {
            super(context, message, cancelable);
        }

        @Override
        public void onConfirm() {
            dismiss();
            LogUtils.logInfo("loginActivity exit app");
            MyApplication.exitAllActivities();
        }
    }

}
