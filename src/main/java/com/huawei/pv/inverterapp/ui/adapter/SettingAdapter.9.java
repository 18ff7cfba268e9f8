package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumberRangeWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAdapter extends BaseAdapter {
    private static final int SET_CONFIG_FINISHED = 3;

    /**
     * Escaped because String.split takes a regular expression. A bare "." would match every
     * character and leave no parts.
     */
    private static final String IP_SEPARATOR = "\\.";

    private static final String SIGN_MICRO_GRID = "14275";

    private static final String SIGN_MICRO_GRID2 = "14276";

    private static final String STR_ZERO = "0";

    private static final String TRACT_CUSTOM = "quick_setting";

    private static final String S_ZERO = "0";

    private static final String S_ONE = "1";

    protected List<HashMap<String, String>> dataList;

    Context context;

    Activity activity;

    AttrRangeService dataService;

    TipDialog settingDialog;

    private TipDialog confirmDialog = null;

    private String currentValue2 = null;

    private PagedResult itemBean = null;

    Handler handler;

    double minValue = -1;

    double maxValue = -1;

    double stepValue = -1;

    double defaultValue = -1;

    double cachedH = -1;

    double cachedK = -1;

    private double cachedM = -1;

    RotateAnimation rotateAnimation = null;

    // AVM connection message resources
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);

                    put(1, R.string.avm_conn0);
                }
            });
        }
    };

    /**
     * Hides the soft keyboard for one EditText when its dialog is dismissed. The
     * InputMethodManager comes from InverterConfig's current activity, not from the dialog.
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().
                getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Click handler for a setting row. position is the row index into dataList, used for reads and
     * as arg1 of the result message.
     */
    private class EditClickListener implements View.OnClickListener {
        int position = 0;

        String attrId;

        String attrId2;

        String attrName;

        String rangeHint;

        String attrRange;

        String addrLength;

        CustomViewDialog dialog;

        private int[] fieldIndexes;

        private String attrValue2;

        private String attrValue;

        private LocationHelper converter = null;

        private DatePickerDialog dateDialog = null;

        List<String> valueList = null;

        double currentValue = -1;

        /**
         * Asks for a password and, on OK, checks it on a worker thread. Only a login status of 0
         * leads to sending newValue to the register parsed from value. HEAD_BACK_UP is the header
         * restored after the unconnected login.
         */
        private void showPasswordDialog(final Context context, final String title, final String
            disName, final String value, final byte HEAD_BACK_UP, final int dataLength,
                                        final String registerUnit, final String newValue) {
            final ScreenAdapter screenAdapter = ScreenAdapter.getLandscape();
            final Dialog pswDialog = new BaseDialog(context, R.style.dialog);

            LayoutInflater inflater1 = LayoutInflater.from(context);
            View view1 = inflater1.inflate(R.layout.edittext2_dialog, null);
            final LinearLayout layout = (LinearLayout) view1.findViewById(R.id.mm_layout);
            TextView dialogTitle = (TextView) view1.findViewById(R.id.dialog_title);
            dialogTitle.setText(title);

            final EditText inputEdit = (EditText) view1.findViewById(R.id.content_txt);
            inputEdit.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);

            TextView oldTv = (TextView) view1.findViewById(R.id.tips_hint);
            oldTv.setText(disName);
            TextView tipContent = (TextView) view1.findViewById(R.id.tips_content);
            tipContent.setVisibility(View.GONE);

            pswDialog.setContentView(view1);
            final Button ok = (Button) view1.findViewById(R.id.yes_button);
            screenAdapter.adjustView(layout);
            ok.setOnClickListener(new View.OnClickListener() {
                private String inputText;

                @Override
                public void onClick(View v) {
                    inputText = inputEdit.getText().toString();
                    if ("".equals(inputText)) {
                        ToastUtil.showToast(context.getResources().getString
                            (R.string.str_pd_empty_msg));
                    } else {
                        // The context given to showPasswordDialog must be an Activity, or this
                        // cast throws ClassCastException.
                        final AttrRangeService service = new AttrRangeService((Activity) context,
                            context);
                        InputMethodManager imm = (InputMethodManager) context.
                            getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
                        // Verify the password in the background, then write the setting.
                        new Thread() {
                            @Override
                            public void run() {
                                // Prepares a Looper for this worker thread, so code here that
                                // needs one on the calling thread, such as showing a Toast, can
                                // run. Looper.loop() at the end does not return until the looper
                                // is quit, so the thread stays alive after the login work.
                                Looper.prepare();
                                ProgressUtil.showProgress(context.getResources().getString(
                                    R.string.data_dispose), false);
                                if (MyApplication.isConnectFlag()) {
                                    int[] loginResult = service.readRegisters(MyApplication
                                        .getOrLoadUserName(), inputText);
                                    // A usable login result has exactly two entries, and entry 0
                                    // is the status. A status of 0 goes on to the write. A status
                                    // of 3 shows the lock message, built around getIntervalLabel
                                    // of entry 1. Any other status shows error_cmd. A null or
                                    // wrongly sized result also shows error_cmd.
                                    if (loginResult != null && 2 == loginResult.length) {
                                        if (loginResult[0] == 0) {
                                            clearPending(null);
                                            int purpose;
                                            // The register comes from value and the delay from the
                                            // outer addrLength field. If either does not parse, it
                                            // is logged and replaced by 0, and the write still
                                            // goes ahead.
                                            try {
                                                purpose = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                purpose = 0;
                                            }
                                            int delay;
                                            try {
                                                delay = Integer.parseInt(addrLength);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                delay = 0;
                                            }
                                            // The fifth argument lands in sendSetting's addrLength
                                            // parameter. That parameter shadows the outer
                                            // addrLength field used for delay just above.
                                            sendSetting(attrName, purpose, delay, dataLength,
                                                registerUnit, newValue);
                                        } else if (3 == loginResult[0]) {
                                            LogUtils.reportSuccess("Login Locked!");
                                            StringBuffer tips = new StringBuffer(context
                                                .getResources().getString(R.string.user_locked));
                                            int op = loginResult[1];
                                            ToastUtil.showToast(tips.append(getIntervalLabel(op))
                                                .append(context.getResources().
                                                    getString(R.string.user_locked1)).toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter "
                                                + "user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string
                                                .error_cmd));
                                        }
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ToastUtil.showToast(context.getResources().getString
                                            (R.string.error_cmd));
                                        ProgressUtil.hideProgress();
                                    }
                                } else {
                                    // Switch the frame header for the login and restore it afterwards.
                                    byte HEAD_BACK_UP1 = HEAD_BACK_UP;
                                    FrameHead.setHead((byte) 0);
                                    // In this branch the stored user name is mapped through
                                    // toAppRole before logging in. The connected branch uses the
                                    // stored name unchanged.
                                    String userName = DeviceCapabilityService.toAppRole
                                        (MyApplication.getOrLoadUserName());
                                    MyApplication.getInstance().setWifiName(userName);
                                    int[] loginResult = service
                                        .readRegisters(userName, inputText);

                                    // Waits 500 ms, with header 0 still in place, before handling
                                    // the result. An interrupt is only logged.
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e) {
                                        LogUtils.logInfo("" + e.getMessage());
                                    }

                                    if (loginResult != null && 2 == loginResult.length) {
                                        LogUtils.logInfo("Setting Adapter SmartLogger " +
                                            "LoginResult: " + loginResult[0]
                                            + loginResult[1]);
                                        if (loginResult[0] == 0) {
                                            clearPending(null);
                                            int purpose;
                                            try {
                                                purpose = Integer.parseInt(value);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                purpose = 0;
                                            }
                                            int delay;
                                            try {
                                                delay = Integer.parseInt(addrLength);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                                delay = 0;
                                            }
                                            sendSetting(attrName, purpose, delay, dataLength,
                                                registerUnit, newValue);
                                        } else if (3 == loginResult[0]) {
                                            LogUtils.reportSuccess("Login Locked!");
                                            StringBuffer tips = new StringBuffer(context
                                                .getResources().getString(R.string.user_locked));
                                            int op = loginResult[1];
                                            ToastUtil.showToast(tips.append(getIntervalLabel(op))
                                                .append(context.getResources().
                                                    getString(R.string.user_locked1)).toString());
                                        } else {
                                            LogUtils.reportSuccess("Setting Adapter SmartLogger "
                                                + "user name is invalid or the pd is incorrect.");
                                            ToastUtil.showToast(context.getString(R.string
                                                .error_cmd));
                                        }
                                        ProgressUtil.hideProgress();
                                    } else {
                                        ToastUtil.showToast(context.getResources().getString
                                            (R.string.error_cmd));
                                    }
                                    // Restore the original protocol header.
                                    FrameHead.setHead(HEAD_BACK_UP1);
                                    ProgressUtil.hideProgress();
                                }
                                // Runs on every path. In the unconnected branch it runs after the
                                // header has been restored.
                                clearPending(null);
                                Looper.loop();
                            }

                            private void clearPending(Object Object) {

                            }

                            // Runs the write on the send/receive handler's thread rather than on
                            // this worker thread. Inside, addrLength means the parameter, not the
                            // outer field.
                            private void sendSetting(final String attrName, final int purpose,
                                                     final int delay,
                                                     final int dataLength,
                                                     final String addrLength, final String
                                                         newValue) {



                                MyApplication.getInstance().getSendRecvHandler()
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {

                                            ProgressUtil.showProgress(context.getResources()
                                                .getString(R.string.set_config_msg), false);
                                            String info = newValue;
                                            // Multi-register values are normalized through Double.
                                            // For example, "5" becomes "5.0" and "2.50" becomes
                                            // "2.5". Both "0" and "-0" become "0.0", because -0.0
                                            // == 0 is true. A value that does not parse shows
                                            // range_msg and returns before anything is sent.
                                            if (dataLength > 1) {
                                                double dm;
                                                try {
                                                    dm = Double.parseDouble(info);
                                                    info = dm == 0 ? "0.0" : ("" + dm);
                                                } catch (NumberFormatException e) {

                                                    ToastUtil.showToast(context
                                                        .getResources().getString(R.string
                                                        .range_msg));
                                                    LogUtils.logInfo("input number error:" + e
                                                        .getMessage());
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            } else {
                                                // Single-register values must be plain integers.
                                                // "007" becomes "7", while "5.0" or an empty string
                                                // fails and returns with range_msg.
                                                int dm;
                                                try {
                                                    dm = Integer.parseInt(info);
                                                    info = "" + dm;
                                                } catch (NumberFormatException e) {
                                                    ToastUtil.showToast(context
                                                        .getResources().getString(R.string
                                                        .range_msg));
                                                    LogUtils.logInfo("input number error:" + e
                                                        .getMessage());
                                                    ProgressUtil.hideProgress();
                                                    return;
                                                }
                                            }
                                            // The third argument is this method's addrLength
                                            // parameter, which carries the caller's registerUnit
                                            // value. The normalized info string only becomes the
                                            // result data and the log text.
                                            RegisterData registerData = service.
                                                fetchRegisterValue(purpose, delay,
                                                    addrLength, dataLength);
                                            // A null result sends no message and logs nothing;
                                            // only the progress indicator is hidden.
                                            if (registerData != null) {

                                                // The message carries SET_CONFIG_FINISHED, arg1
                                                // holds the list position and obj holds the result.
                                                Message m = new Message();
                                                m.what = SET_CONFIG_FINISHED;
                                                m.arg1 = position;
                                                // Only registers 42728 and 40243 take this branch.
                                                // The message also carries the register address and
                                                // a freshly read day total. The reported value is
                                                // multiplied by dataLength, passed through roundTo
                                                // with 3, divided back and then formatted with
                                                // dataLength. Every other register reports info
                                                // unchanged.
                                                if (purpose == 42728 || 40243 == purpose) {
                                                    Bundle data = new Bundle();
                                                    data.putInt("registerAddress", purpose);
                                                    data.putDouble("day_total_pow",
                                                        readDayElectricity());
                                                    m.setData(data);
                                                    registerData.
                                                        setData(NumberFormatUtil.formatValue
                                                            (AttrRangeService.roundTo(Double
                                                                .parseDouble(info)
                                                                * dataLength, 3) / dataLength,
                                                                dataLength));
                                                } else {
                                                    registerData.setData(info);
                                                }
                                                m.obj = registerData;
                                                // When handler is null the write has still been
                                                // made, but no message is sent.
                                                if (handler != null) {
                                                    handler.sendMessage(m);
                                                }
                                                LogUtils.reportSuccess("Configuration Parameters: "
                                                    + attrName + "->" + info + "  Result->"
                                                    + registerData.isSuccess());

                                            }
                                            ProgressUtil.hideProgress();
                                        }

                                        // Reads the day electricity synchronously on the
                                        // send/receive thread, before the message is sent. A
                                        // failed or null read, or a value that does not parse as a
                                        // double, yields 0.0.
                                        private double readDayElectricity() {
                                            try {
                                                RegisterData dayRegisterData = null;
                                                List<RegisterReadData> readList =
                                                    new ArrayList<RegisterReadData>();

                                                // The device type named here uses its own code and
                                                // 10 as the fifth argument. Every other type uses
                                                // the default device code and 100.
                                                if (MyApplication.getDeviceTypeName().equals
                                                    ("SUN8000V1")) {
                                                    readList.add(new RegisterReadData(DeviceUtil
                                                        .getSun8000Code(), "dayElectricity",
                                                        2, 2, 10, ""));
                                                } else {
                                                    readList.add(new RegisterReadData(DeviceUtil
                                                        .getDeviceCode(null),
                                                        "dayElectricity", 2, 2, 100, ""));
                                                }

                                                MultiRegisterReader multiRegisterReader =
                                                    new MultiRegisterReader();

                                                dayRegisterData = multiRegisterReader
                                                    .readWithRetry(activity, readList);
                                                if (null != dayRegisterData &&
                                                    dayRegisterData.isSuccess() == true) {
                                                    return Double.parseDouble(dayRegisterData.
                                                        getCompoundReadsData().get
                                                        ("dayElectricity"));
                                                }
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("" + e.toString());
                                            }
                                            return 0.0;
                                        }

                                    });
                            }
                        }.start();
                    }
                    // Runs whether or not the password was empty, so the dialog also closes after
                    // the empty-input toast. The worker thread carries on after the dismissal.
                    pswDialog.dismiss();
                }
            });

            Button cancel = (Button) view1.findViewById(R.id.no_button);

            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pswDialog.dismiss();
                }
            });

            pswDialog.show();
        }

        /**
         * Builds the numeric edit view, prefilled with attrValue2 with the cursor at the end. The
         * range hint is shown, and a DecimalPlaceWatcher built from attrRange is attached.
         */
        private void buildEditView() {
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.dialog_edit, null);
            EditText edt = (EditText) view.findViewById(R.id.setting_edit);
            TextView rangeTextview = (TextView) view.findViewById(R.id.rang_tv);
            edt.setKeyListener(new NumericKeyListener());
            edt.setText(attrValue2);
            edt.setSelection(edt.getText().toString().length());
            rangeTextview
                .setText(context.getResources().getString(R.string.input_range_hint_tv)
                    + rangeHint);
            edt.addTextChangedListener(new DecimalPlaceWatcher(attrRange, edt));
            showTextDialog(view);
        }

        /**
         * Shows a four-field address editor for the row at position. The result is written on the
         * send/receive thread.
         */
        private void showIpSettingDialog() {
            final LayoutInflater inflater = LayoutInflater.from(context);
            // Get the layout through LayoutInflater.
            final View view2 = inflater.inflate(R.layout.dialog_ip_edit, null);

            final EditText ip1 = (EditText) view2.findViewById(R.id.et1);
            final EditText ip2 = (EditText) view2.findViewById(R.id.et2);
            final EditText ip3 = (EditText) view2.findViewById(R.id.et3);
            final EditText ip4 = (EditText) view2.findViewById(R.id.et4);

            ip1.addTextChangedListener(new NumberRangeWatcher(context, ip1,
                R.string.ip_out_of_scope, 1));
            ip2.addTextChangedListener(new NumberRangeWatcher(context, ip2,
                R.string.ip_out_of_scope, 1));
            ip3.addTextChangedListener(new NumberRangeWatcher(context, ip3,
                R.string.ip_out_of_scope, 1));
            ip4.addTextChangedListener(new NumberRangeWatcher(context, ip4,
                R.string.ip_out_of_scope, 1));

            String str = dataList.get(position).get("attr_value");
            String[] strArray = str.split(IP_SEPARATOR);
            if (strArray.length == 4) {
                ip1.setText(strArray[0]);
                ip2.setText(strArray[1]);
                ip3.setText(strArray[2]);
                ip4.setText(strArray[3]);
            } else {
                ip1.setText(STR_ZERO);
                ip2.setText(STR_ZERO);
                ip3.setText(STR_ZERO);
                ip4.setText(STR_ZERO);
            }

            ip1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ip1.setSelection(0, ip1.getText().length());
                }
            });

            ip2.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ip2.setSelection(0, ip2.getText().length());
                }
            });

            ip3.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ip3.setSelection(0, ip3.getText().length());
                }
            });

            ip4.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    ip4.setSelection(0, ip4.getText().length());
                }
            });

            showHint(view2);

            final CustomViewDialog ipDialog = new CustomViewDialog(context, attrName, view2, context
                .getResources().getString(R.string.cancel), context
                .getResources().getString(R.string.set_str), true, true) {

                @Override
                public void onRightClick() {
                    super.onRightClick();
                    final String parameterName = dataList.get(position).get("attr_name");
                    // register and mod_length are parsed with no fallback. A non-numeric entry
                    // throws here, after super.onRightClick() has already run.
                    final int register = Integer.parseInt(dataList.get(position).
                        get("register"));
                    final int atlt = Integer.parseInt(dataList.get(position).get("mod_length"));

                    String ips1 = ip1.getText().toString();
                    String ips2 = ip2.getText().toString();
                    String ips3 = ip3.getText().toString();
                    String ips4 = ip4.getText().toString();

                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(ips1);
                    stringBuffer.append(".");
                    stringBuffer.append(ips2);
                    stringBuffer.append(".");
                    stringBuffer.append(ips3);
                    stringBuffer.append(".");
                    stringBuffer.append(ips4);
                    final String ipValue = stringBuffer.toString();

                    if (attrId.equals(SIGN_MICRO_GRID) || attrId.equals(SIGN_MICRO_GRID2)) {
                        writeSetting(parameterName, register, 2, atlt, stringBuffer, ipValue);
                    } else {
                        stringBuffer.append(".");
                        stringBuffer.append(dataList.get(2).get("attr_value"));
                        String str5_1 = dataList.get(3).get("attr_value");
                        if (S_ONE.equals(str5_1)) {
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                            stringBuffer.append(".");
                            stringBuffer.append(S_ONE);
                        } else {
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                            stringBuffer.append(".");
                            stringBuffer.append(S_ZERO);
                        }
                        writeSetting(parameterName, register, 4, atlt, stringBuffer, ipValue);
                    }
                    // Hides the keyboard for each field through the current activity's
                    // InputMethodManager, since any of the four may hold focus.
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);

                    dismiss();
                }

                // Posts the write to the send/receive handler. A null result sends no message and
                // logs nothing. A null handler skips only the message.
                private void writeSetting(final String attrName, final int register,
                                          final int type, final int atlt,
                                          final StringBuffer stringBuffer, final String ipValue) {
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(context.getResources().getString(R.string
                                .set_config_msg), false);
                            RegisterData reVle = dataService.fetchRegisterValue(register, type,
                                stringBuffer.toString(), atlt);
                            if (reVle != null) {
                                if (handler != null) {
                                    Message message = handler.obtainMessage();
                                    message.what = SET_CONFIG_FINISHED;
                                    message.arg1 = position;
                                    // The result data holds only the four address fields, while
                                    // the log shows the full buffer that was sent.
                                    reVle.setData(ipValue);
                                    message.obj = reVle;
                                    handler.sendMessage(message);
                                }

                                LogUtils.reportSuccess("Configuration Parameters: " + attrName
                                    + "->" + stringBuffer + "  Result->" + reVle.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }
                    });
                }

                @Override
                public void onLeftClick() {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);

                    super.onLeftClick();
                }
            };

            // Preselects the first field and forces the keyboard up once the dialog is shown, when
            // the field is attached to a window.
            ipDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    // Select all text when the field gets focus.
                    ip1.setSelectAllOnFocus(true);

                    // Select all the text.
                    ip1.selectAll();

                    InputMethodManager imm1 = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm1.showSoftInput(ip1,
                        InputMethodManager.SHOW_FORCED);
                }
            });

            // Hides the keyboard however the dialog closes, including the dismiss() at the end of
            // onRightClick.
            ipDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(ip1.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip2.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip3.getWindowToken(), 0);
                    imm.hideSoftInputFromWindow(ip4.getWindowToken(), 0);
                }
            });
            // The back key and outside touches do not close this dialog, so it closes through its
            // buttons.
            ipDialog.setCancelable(false);

            ipDialog.show();
        }

        /**
         * Holds a year, month and day as given to the constructor, until useCurrentDate replaces
         * them.
         */
        private class DateValue {
            private int year;

            private int month;

            private int day;

            public DateValue(int year, int month, int day) {
                this.year = year;
                this.month = month;
                this.day = day;
            }

            public int getYear() {
                return year;
            }

            public int getMonth() {
                return month;
            }

            public int getDay() {
                return day;
            }

            /**
             * Replaces the stored date with today's date when the setting activity was opened
             * from quick setting.
             * @return this date value
             */
            public DateValue useCurrentDate() {
                if (null != activity && activity instanceof SettingActivity) {
                    String tractType = ((SettingActivity) activity).getTractType();
                    // The match is case-insensitive. A null tract type, or any other activity,
                    // leaves the stored date unchanged.
                    if (tractType != null && tractType.equalsIgnoreCase(TRACT_CUSTOM)) {
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so adding 1 gives 1 to 12. Year and day
                        // are used as returned.
                        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        day = Calendar.getInstance().get(Calendar.DATE);
                    }
                }
                return this;
            }
        }

    }
}
