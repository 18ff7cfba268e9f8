/*
 * Shows and edits three device settings: two on/off switches and an interrupt time, read from and
 * written to registers 41148 to 41150. onCreate starts a HandlerThread, and the load task
 * batch-reads the three registers there, fills paramValues and the switch flags, reads a range
 * flag, then posts a message code to uiHandler, which updates the views on the main thread.
 * Tapping a switch starts a thread that writes the opposite value and redraws from the reply.
 * Tapping the time text opens a dialog that checks the number against a range picked by the flag
 * and writes it the same way. onDestroy nulls handlers and fields, so worker code copies or
 * null-checks them before use.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.dialog.InputDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog4;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * SmartLogger device parameter activity class
 */
public class SLDeviceManageParmActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Dismissed, when set, before message code 5 starts a reload; cleared in onDestroy.
     */
    private LoadingDialog4 loadingDialog;

    /**
     * True when the last read or write of register 41148 returned "1" or "01". Worker threads set
     * it, uiHandler reads it to choose the drawable, and the next tap writes its opposite.
     */
    private boolean autoConnOn = false;

    /**
     * Same as autoConnOn but for register 41149, redrawn by message code 7.
     */
    private boolean innerPlcOn = false;

    /**
     * Edit field of the interrupt time dialog, replaced on each tap so confirm() reads the dialog
     * that was just opened.
     */
    private EditText contentEdit;

    /**
     * Results of the batch read, keyed by the names given to each RegisterReadData. Cleared before
     * each load and set to null in onDestroy, which the load task checks before using it.
     */
    private Map<String, String> paramValues = new HashMap<String, String>();

    private ImageView backButton;

    private ImageView skipButton;

    private TextView titleView;

    private ImageView autoConnSwitch;

    private ImageView innerPlcSwitch;

    private TextView interruptTimeText;

    /**
     * Text for interruptTimeText: "" at refresh, the read value after a successful load, and the
     * typed value after a successful write.
     */
    private String interruptTime;

    private AttrRangeService deviceService;

    /**
     * Runs loadParamsTask on handlerThread's looper so the register reads stay off the main
     * thread.
     */
    private Handler workHandler;

    private HandlerThread handlerThread;

    private Activity activity;

    private Context context;

    /**
     * Shared by every instance. getAcceptedChars lists only the ten digits, so no other character
     * can be typed through this listener whatever flags getInputType returns.
     */
    private static NumberKeyListener digitKeyListener = new NumberKeyListener() {
        @Override
        protected char[] getAcceptedChars() {
            return new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        }

        @Override
        public int getInputType() {
            return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    };

    /**
     * Set by the load task from readRangeFlag. It picks the dialog's minimum (5 when true, 1 when
     * false) and its hint and error texts.
     */
    private boolean isRangeExtended;

    private RegisterReader2 deviceLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_manager_parm);
        // The thread must be started before getLooper() so workHandler can be built on it.
        // refreshData comes last because it posts to workHandler, and its result messages update
        // views that initViews looks up.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("getMoreDeviceList");
        }
        handlerThread.start();
        if (workHandler == null) {
            workHandler = new Handler(handlerThread.getLooper());
        }
        // Kept for the load task and AttrRangeService. onDestroy nulls activity so a load that is
        // still queued returns at once.
        activity = this;
        context = this;
        initViews();
        refreshData();
    }

    /**
     * Function name: initViews()<br>
     * Description: initialize views<br>
     * Parameters: none<br>
     * Return values: none<br>
     */
    private void initViews() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.parameters));
        skipButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        skipButton.setVisibility(View.GONE);

        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);

        autoConnSwitch = (ImageView) findViewById(R.id.device_auto_conn);

        innerPlcSwitch = (ImageView) findViewById(R.id.inner_plc_switch);

        interruptTimeText = (TextView) findViewById(R.id.interrupt_time_txt);

        skipButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        autoConnSwitch.setOnClickListener(this);
        innerPlcSwitch.setOnClickListener(this);
        interruptTimeText.setOnClickListener(this);
    }

    /**
     * Function name: refreshData()<br>
     * Description: refresh data<br>
     * Parameters: none<br>
     * Return values: none<br>
     */
    private void refreshData() {
        // On failure, message code 10 does not touch the text view, so it keeps what it showed
        // before even though this field is reset.
        interruptTime = "";
        if (deviceLink == null) {
            deviceLink = new RegisterReader2();
        }
        if (deviceService == null) {
            // Performs the single-register writes in onClick and is released in onDestroy.
            deviceService = new AttrRangeService(activity, activity);
        }
        paramValues.clear();
        // Removing first leaves no more than one queued copy of the load when refreshData runs
        // again, for example from code 5; a load already running is not stopped.
        workHandler.removeCallbacks(loadParamsTask);
        workHandler.post(loadParamsTask);
    }

    /** load params task */
    Runnable loadParamsTask = new Runnable() {
        public void run() {
            // Local copies keep a running load valid when onDestroy clears the fields.
            Activity loadActivity = activity;
            Map<String, String> values = paramValues;
            if (loadActivity == null || values == null) {
                return;
            }
            ProgressUtil.showProgress(loadActivity.getResources().getString(R.string.loading_msg), false);
            List<RegisterReadData> readDatas = new ArrayList<RegisterReadData>();
            // Auto Connect
            RegisterReadData autoconnData = new RegisterReadData("autoConn", 1, 1, 1, "");
            readDatas.add(autoconnData);

            // Inner Plc
            RegisterReadData innerPlcData = new RegisterReadData("innerPlc", 1, 1, 1, "");
            readDatas.add(innerPlcData);

            // Device Interrupted Time
            RegisterReadData interruptTimeData = new RegisterReadData("interruptTime", 1, 1, 1, "");
            readDatas.add(interruptTimeData);

            // Batch read registers
            RegisterReader regReader = new RegisterReader();
            // Every register request in this class sets the head byte to 0 first. Only
            // readRangeFlag restores the earlier value afterwards.
            FrameHead.setHead((byte) 0);
            // Start address 41148 with a count of 3 covers the addresses onClick writes: 41148
            // auto connect, 41149 inner plc, 41150 interrupt time.
            RegisterData registerReadData =
                    regReader.readRegisters(loadActivity, 41148, 3, readDatas);
            // The range flag that the interrupt time dialog takes is read here too, off the main
            // thread, before the result is posted, so the dialog opens on a tap without a read.
            isRangeExtended = readRangeFlag();
            if (registerReadData.isSuccess()) {
                values.putAll(registerReadData.getCompoundReadsData());
                String autoconnValue = values.get("autoConn");
                // Both the one- and two-digit forms of 1 mean on; any other string, such as "0" or
                // "00", means off.
                if (autoconnValue.equals("1") || autoconnValue.equals("01")) {
                    autoConnOn = true;
                } else {
                    autoConnOn = false;
                }
                String innerplcValue = values.get("innerPlc");
                if (innerplcValue.equals("1") || innerplcValue.equals("01")) {
                    innerPlcOn = true;
                } else {
                    innerPlcOn = false;
                }
                // Kept as the raw reply string and shown unparsed by code 8.
                interruptTime = values.get("interruptTime");
                LogUtils.logInfo("first get interrupt time = " + interruptTime);
                // Copied to a local because onDestroy may null the field on the main thread
                // between the check and the send.
                Handler handler = uiHandler;
                if (null != handler) {
                    handler.sendEmptyMessage(8);
                }
            } else {
                Handler handler = uiHandler;
                if (null != handler) {
                    handler.sendEmptyMessage(10);
                }
                // Shown from the worker thread after code 10 is posted.
                ToastUtil.showToast(getResources().getString(R.string.get_inner_plc_error));
            }
        }
    };

    /**
     * UI handler<br>
     * refresh UI
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 5:
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                        }
                        refreshData();
                        break;
                    case 6:
                        // refresh auto connect switch
                        if (autoConnOn) {
                            autoConnSwitch.setBackgroundResource(R.drawable.button_on);
                        } else {
                            autoConnSwitch.setBackgroundResource(R.drawable.button_off);
                        }
                        break;
                    case 7:
                        // refresh inner plc switch
                        if (innerPlcOn) {
                            innerPlcSwitch.setBackgroundResource(R.drawable.button_on);
                        } else {
                            innerPlcSwitch.setBackgroundResource(R.drawable.button_off);
                        }
                        break;
                    // Also hides the progress shown by the load task.
                    case 8:
                        // get the basic config info successfully
                        updateSwitchViews();
                        interruptTimeText.setText(interruptTime);
                        ProgressUtil.hideProgress();
                        break;
                    case 9:
                        // refresh interrupt time
                        interruptTimeText.setText(interruptTime);
                        break;
                    // Both switches become visible but keep their current background, since no
                    // flag was read.
                    case 10:
                        autoConnSwitch.setVisibility(View.VISIBLE);
                        innerPlcSwitch.setVisibility(View.VISIBLE);
                        ProgressUtil.hideProgress();
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception SLDeviceManage:" + e.getMessage());
            }
        }
    };

    /**
     * uiHandler is nulled first so worker threads that check it stop posting. The queued load is
     * removed before workHandler is dropped, and quit() stops the looper so nothing else runs on
     * it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != uiHandler) {
            uiHandler = null;
        }
        workHandler.removeCallbacks(loadParamsTask);
        backButton = null;
        skipButton = null;
        titleView = null;
        autoConnSwitch = null;
        innerPlcSwitch = null;
        workHandler = null;
        // handlerThread is never null here because onCreate always creates it.
        handlerThread.quit();
        handlerThread = null;
        paramValues = null;
        if (deviceService != null) {
            deviceService.release();
        }
        deviceService = null;
        activity = null;
        deviceLink = null;
        loadingDialog = null;
    }

    /**
     * Function name: updateSwitchViews()<br>
     * Description: update switch views<br>
     * Parameters: none<br>
     * Return values: none<br>
     */
    private void updateSwitchViews() {
        // auto connect
        if (autoConnOn) {
            autoConnSwitch.setBackgroundResource(R.drawable.button_on);
        } else {
            autoConnSwitch.setBackgroundResource(R.drawable.button_off);
        }

        // inner plc
        if (innerPlcOn) {
            innerPlcSwitch.setBackgroundResource(R.drawable.button_on);
        } else {
            innerPlcSwitch.setBackgroundResource(R.drawable.button_off);
        }
        autoConnSwitch.setVisibility(View.VISIBLE);
        innerPlcSwitch.setVisibility(View.VISIBLE);
    }


    @Override
    public void onClick(View view) {
        super.onClick(view);
        int id = view.getId();
        if (id == R.id.back_bt) {
            finish();
        } else if (id == R.id.device_auto_conn) {
            // set auto connect switch
            new Thread() {
                @Override
                public void run() {
                    ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg),
                            false);
                    String autoConnValue = "";
                    if (autoConnOn) {
                        autoConnValue = "00";
                    } else {
                        autoConnValue = "01";
                    }
                    FrameHead.setHead((byte) 0);
                    RegisterData registerData =
                            deviceService.fetchRegisterValue(41148, 1, autoConnValue, 1);
                    if (null != registerData && registerData.isSuccess()) {
                        String resultValue = registerData.getData();
                        if (resultValue.equals("1") || resultValue.equals("01")) {
                            autoConnOn = true;
                        } else {
                            autoConnOn = false;
                        }
                        ToastUtil.showToast(getResources().getString(R.string.set_success));
                    } else {
                        ToastUtil.showToast(
                                getResources().getString(R.string.set_auto_conn_error));
                    }
                    if (null != uiHandler) {
                        uiHandler.sendEmptyMessage(6);
                    }
                    ProgressUtil.hideProgress();
                }
            }.start();
        } else if (id == R.id.inner_plc_switch) {
            // set inner plc switch
            new Thread() {
                @Override
                public void run() {
                    ProgressUtil.showProgress(getResources().getString(R.string.set_config_msg),
                            false);
                    String innerPlcValue = "";
                    if (innerPlcOn) {
                        innerPlcValue = "00";
                    } else {
                        innerPlcValue = "01";
                    }
                    FrameHead.setHead((byte) 0);
                    RegisterData registerData =
                            deviceService.fetchRegisterValue(41149, 1, innerPlcValue, 1);
                    if (null != registerData && registerData.isSuccess()) {
                        String autoConnValue = registerData.getData();
                        if (autoConnValue.equals("1") || autoConnValue.equals("01")) {
                            innerPlcOn = true;
                        } else {
                            innerPlcOn = false;
                        }
                        ToastUtil.showToast(getResources().getString(R.string.set_success));
                    } else {
                        ToastUtil.showToast(
                                getResources().getString(R.string.set_inner_plc_error));
                    }
                    if (null != uiHandler) {
                        uiHandler.sendEmptyMessage(7);
                    }
                    ProgressUtil.hideProgress();
                }
            }.start();
        } else if (id == R.id.interrupt_time_txt) {
            // set interrupt time value
            View dialogView =
                    LayoutInflater.from(SLDeviceManageParmActivity.this).inflate(
                            R.layout.edittext_dialog, null);
            // The digits-only listener is attached to the new field on every open.
            contentEdit = (EditText) dialogView.findViewById(R.id.content_txt);
            contentEdit.setKeyListener(digitKeyListener);
            LogUtils.logInfo("onclick interrupt time = " + interruptTimeText.getText().toString());
            final String hintString;
            final String scaleString;
            final int intervalMinValue;

            // The range flag comes from the last load, so the hint, error text and minimum follow
            // the device's reply then.
            // The extended range raises the minimum from 1 to 5. The maximum is 30 in both cases.
            if (isRangeExtended) {
                hintString = getResources().getString(R.string.interrupt_time_hint3);
                scaleString = getResources().getString(R.string.interrupt_time_scale1);
                intervalMinValue = 5;
            } else {
                hintString = getResources().getString(R.string.interrupt_time_hint2);
                scaleString = getResources().getString(R.string.interrupt_time_scale);
                intervalMinValue = 1;
            }
            InputDialog inputDialog = new InputDialog(
                    SLDeviceManageParmActivity.this,
                    getResources().getString(R.string.modify_interrupt_time),
                    interruptTimeText.getText().toString(), hintString,
                    getResources().getString(R.string.upgrade_yes),
                    getResources().getString(R.string.cancel), true, false) {
                @Override
                public void confirm() {
                    // Empty or longer-than-six input is rejected before parsing, so parseInt gets
                    // a short string that fits in an int. The value must then lie in
                    // [intervalMinValue, 30]. Example: with the extended range, "3" is rejected
                    // with scaleString; "12" passes.
                    String interruptTimeValue = contentEdit.getText().toString().trim();
                    if (TextUtils.isEmpty(interruptTimeValue)) {
                        ToastUtil.showToast(scaleString);
                        // Each early return skips the write and super.confirm(), so the dialog's
                        // own confirm handling runs only for an in-range value.
                        return;
                    } else if (interruptTimeValue.length() > 6) {
                        ToastUtil.showToast(scaleString);
                        return;
                    } else {
                        int tempValue = Integer.parseInt(interruptTimeValue);
                        if (tempValue < intervalMinValue || tempValue > 30) {
                            ToastUtil.showToast(scaleString);
                            return;
                        }
                    }
                    // The write runs on its own thread, and super.confirm() is called right after
                    // start() without waiting for the result.
                    new Thread() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(
                                    getResources().getString(R.string.set_config_msg), false);
                            FrameHead.setHead((byte) 0);
                            RegisterData registerData =
                                    deviceService.fetchRegisterValue(41150, 1,
                                            interruptTimeValue, 1);
                            if (null != registerData && registerData.isSuccess()) {
                                // The trimmed text is stored as typed, so "0012" passes the check
                                // as 12 but is written and shown as "0012".
                                interruptTime = interruptTimeValue;
                                ToastUtil.showToast(getResources().getString(R.string.set_success));
                            } else {
                                ToastUtil.showToast(getResources().getString(
                                        R.string.set_interrupt_time_error));
                            }
                            // Code 9 is sent on failure too, so the text resets to the last good
                            // interruptTime.
                            if (null != uiHandler) {
                                uiHandler.sendEmptyMessage(9);
                            }
                            ProgressUtil.hideProgress();
                        }
                    }.start();
                    super.confirm();
                }
            };
            inputDialog.setContentView(dialogView);
            inputDialog.show();
            // Places the cursor after whatever text the field holds once the dialog is shown.
            contentEdit.setSelection(contentEdit.getText().toString().length());
        }
    }

    /**
     * Called from the load task on the worker thread. It saves the current head byte, reads
     * register 40600 with head 0, and restores the head afterwards, so callers keep their own head
     * value.
     */
    private boolean readRangeFlag() {
        InverterConfig.setLoading(true, 104);
        byte head = FrameHead.getHead();
        FrameHead.setHead((byte) 0);
        RegisterData registerData = MyApplication.getInstance().getConnectionManager()
                .readRegisterWithMode(this, 40600, 2, 1, 1, 1);
        FrameHead.setHead(head);
        if (registerData != null && registerData.isSuccess()) {
            String reg = registerData.getData();
            if (reg != null && reg.length() == 24) {
                try {
                    reg = reg.substring(5, 6);
                } catch (Exception e) {
                    LogUtils.logInfo("get index error 5 - 6");
                }
            }
            // A 24-character reply is cut to its character at index 5; any other length is
            // compared whole. True only when that character, or the whole reply, is "1"; false on
            // a failed or null read.
            return reg != null && reg.equals("1") ;
        }
        return false;
    }
}
