package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.ChangePSW;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.LoadingDialog2;
import com.huawei.pv.inverterapp.ui.dialog.LocationSettingDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.InputValidationWatcher;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LocationHelper;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SettingAdapter extends BaseAdapter {

    Context context;

    Handler handler;

    Activity activity;

    protected List<HashMap<String, String>> dataList;

    AttrRangeService dataService;

    private LayoutInflater inflater;

    TipDialog settingDialog;

    private TipDialog confirmDialog = null;

    private String currentValue2 = null;

    private PagedResult itemBean = null;

    double minValue = -1;

    double maxValue = -1;

    double stepValue = -1;

    double defaultValue = -1;

    double cachedY = -1;

    double cachedK = -1;

    private String currentValue = "";

    RotateAnimation rotateAnimation = null;

    HashMap<String, View> itemViews = new HashMap<String, View>();

    private boolean clickEnabled = true;

    // connection state texts keyed by attribute id and state value
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {{
        // Only attribute 12298 has entries. State 0 maps to avm_conn1 and state 1 to avm_conn0.
        put(12298, new HashMap<Integer, Integer>() {
            {
                put(0, R.string.avm_conn1);
                put(1, R.string.avm_conn0);
            }
        });
    }};

    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {

        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // The keyboard is hidden through the current activity taken from InverterConfig, not
            // through the dialog's own context.
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity().
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /****************** Slip Click Listener *******************/
    class SlipSwitchClickListener implements View.OnClickListener {

        private int position = 0;

        private int attrCode = 0;

        private int valueType = 0;

        private int mode = 0;

        private String attrName;

        private int attrIdNumber = 0;

        public SlipSwitchClickListener(int position, int attrCode, int valueType,
            int mode, String attrName) {
            this.position = position;
            this.attrCode = attrCode;
            this.valueType = valueType;
            this.mode = mode;
            this.attrName = attrName;
            try {
                // If attr_id is not numeric, attrIdNumber stays 0 and the click is handled by
                // isSpecialAttr(0).
                attrIdNumber = Integer.parseInt(dataList.get(position).get("attr_id"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("slipSwitchOnClickListener get attr_id NumberFormatException:" + e.getMessage());
            }
        }

        @Override
        public void onClick(View v) {
            if (ClickDebouncer.isRapidClick() || ProgressUtil.isShowing()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            // clickEnabled is a field of the adapter, so while it is false, clicks on every row
            // are ignored, not only on this one.
            clickEnabled = false;
            final String value = (String) v.getTag();
            // These codes ask for a warning confirmation before writing, in either direction.
            // 42113 and 40031 use a different warning text.
            if (attrCode == 42126 || attrCode == 42065 || attrCode == 42113 || attrCode == 40031) {
                String pqoTip = context.getString(R.string.change_pqo_setting);
                if (attrCode == 42113 || attrCode == 40031) {
                    pqoTip = context.getString(R.string.change_strongadaptability_setting);
                }
                showWarnThenSet(value, pqoTip);

            } else if ((attrCode == 42007 || attrCode == 43098) && value.equals("on")) {
                showConfirmThenSet(value, context.getString(R.string.not_using_ssl_hint));
            } else {
                setConfigValue(value);
            }
            clickEnabled = true;
        }

        private void showConfirmThenSet(String value, String dialogMsg) {
            TipDialog errorDialog = new TipDialog(context, dialogMsg, true, true) {
                @Override
                public void onPositiveClick() {
                    setConfigValue(value);
                    this.dismiss();
                }
            };
            errorDialog.setCanceledOnTouchOutside(false);
            errorDialog.setCancelable(false);
            errorDialog.show();
        }

        private void setConfigValue(final String value) {
            ProgressUtil.showProgress(context.getResources().
                getString(R.string.set_config_msg), false);
            // The register write runs on the send/receive handler, not on the UI thread. The
            // progress dialog is shown first so it is already visible while the write runs.
            MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                @Override
                public void run() {
                    // "on" is written as 0, "off" as 1
                    String configValue = "0";
                    // The prefix is "0.0" for "on" and for any unrecognised tag, and "0.1" for
                    // "off". Only 42008 uses it.
                    StringBuffer eslim = new StringBuffer();
                    if (value.equals("on")) {
                        configValue = "0";
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("0");
                    } else if (value.equals("off")) {
                        configValue = "1";
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("1");
                    } else {
                        eslim.append("0");
                        eslim.append(".");
                        eslim.append("0");
                    }

                    if (attrCode == 42008) {
                        if ("1".equals(configValue)) {
                            StringBuffer wirelessBuffer = new StringBuffer();
                            String ip = dataList.get(1).get("attr_value");
                            String subnetMask = dataList.get(2).get("attr_value");
                            String route = dataList.get(3).get("attr_value");
                            wirelessBuffer.append(eslim);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(ip);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(subnetMask);
                            wirelessBuffer.append(".");
                            wirelessBuffer.append(route);
                            configValue = wirelessBuffer.toString();
                            // valueType is a field of the listener, so once switched to 7 it stays
                            // 7 for every later click on this row.
                            valueType = 7;
                        } else {
                            StringBuffer wireBuffer = new StringBuffer();
                            wireBuffer.append(eslim);
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getIpAddress());
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getSubnetMask());
                            wireBuffer.append(".");
                            wireBuffer.append(DeviceUtil.getGateway());
                            // Turning the switch on takes the address fields from the device
                            // instead of from the list rows, with the prefix "0.0".
                            configValue = wireBuffer.toString();
                            valueType = 7;
                        }
                    } else if (attrCode == 43360) {
                        if ("1".equals(configValue)) {
                            // For 43360, "off" is written as "11", not "1".
                            configValue = "11";
                        } else {
                            configValue = "0";
                        }
                    }
                    RegisterData rData = dataService.fetchRegisterValue(attrCode, valueType,
                            configValue, mode);
                    if (rData != null) {
                        LogUtils.reportSuccess("Configuration Parameters: " +
                                attrName + "->" + configValue + "  Result->" + rData.isSuccess());
                    }
                    if (rData != null && rData.isSuccess()) {
                        // After a successful write, the returned data is reset to the plain switch
                        // state "0" or "1". Without this the handler would receive the composite
                        // string for 42008 in place of the switch state.
                        if (attrCode == 42004 || attrCode == 42008) {
                            if (value.equals("on")) {
                                rData.setData("0");
                            } else {
                                rData.setData("1");
                            }
                        }
                    }
                    // With no handler, only the progress indicator is hidden and no result is
                    // delivered.
                    if (handler != null) {
                        Message msg = handler.obtainMessage();
                        // Special attributes take their own message codes. Success sends 100 and
                        // shows the loading indicator. A failure sends 101 only for 14071; other
                        // failures show the error text instead.
                        if (isSpecialAttr(attrIdNumber)) {
                            if (rData != null && rData.isSuccess()) {
                                msg.what = 100;
                                ToastUtil.showToast(context.getString(R.string.set_success));
                                ProgressUtil.showLoading(context.
                                    getString(R.string.loading_data));
                                msg.arg1 = position;
                                msg.obj = rData;
                                handler.sendMessage(msg);
                            } else if (rData != null) {
                                if (14071 == attrIdNumber) {
                                    msg.what = 101;
                                    msg.arg1 = position;
                                    msg.obj = rData;
                                    handler.sendMessage(msg);
                                } else {
                                    ToastUtil.showToast(rData.getErrMsg());
                                }
                                ProgressUtil.hideProgress();
                            }
                        } else {
                            // Code 3 is sent even when rData is null, so the handler has to accept
                            // a null obj.
                            msg.what = 3;
                            msg.arg1 = position;
                            msg.obj = rData;
                            handler.sendMessage(msg);
                            ProgressUtil.hideProgress();
                        }
                    } else {
                        ProgressUtil.hideProgress();
                    }
                }
            });
        }

        private void showWarnThenSet(final String value, String dialogMsg) {
            // Any earlier warning dialog is dismissed first, so only one is kept in confirmDialog
            // at a time.
            if (confirmDialog != null && confirmDialog.isShowing()) {
                confirmDialog.dismiss();
            }
            confirmDialog = new TipDialog(context, context.
                    getResources().getString(R.string.set_dialog_warn), dialogMsg, true, true) {
                @Override
                public void onPositiveClick() {
                    this.dismiss();
                    applyConfigValue(value);
                }

                /**
                 * apply config value
                 * @param value value
                 */
                private void applyConfigValue(final String value) {
                    ProgressUtil.showProgress(context.getResources().
                        getString(R.string.set_config_msg), false);
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            String configValue = "0";
                            RegisterData rData = null;
                            // "Close" and "Open" appear only in the log text. The register itself
                            // receives "0" or "1". Any other tag writes nothing and sends code 3
                            // with a null obj.
                            if (value.equals("on")) {
                                configValue = "Close";
                                rData = dataService.fetchRegisterValue(attrCode, valueType, "0",
                                        mode);
                            } else if (value.equals("off")) {
                                configValue = "Open";
                                rData = dataService.fetchRegisterValue(attrCode, valueType, "1",
                                        mode);
                            }
                            if (rData != null) {
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + configValue + "  Result->"
                                        + rData.isSuccess());
                            }
                            if (handler != null) {
                                Message msg = handler.obtainMessage();
                                msg.what = 3;
                                msg.arg1 = position;
                                msg.obj = rData;
                                handler.sendMessage(msg);
                            }
                            ProgressUtil.hideProgress();
                            if (rData != null && rData.isSuccess()) {
                                LogUtils.reportSuccess("Configuration Parameters: "
                                        + attrName + "->" + configValue + "  Result->"
                                        + rData.isSuccess());
                            }
                        }
                    });
                }
            };
            confirmDialog.setCanceledOnTouchOutside(false);
            confirmDialog.setCancelable(false);
            confirmDialog.show();
            // The warning dialog does not block, so clicks are enabled again as soon as it is
            // shown.
            clickEnabled = true;
        }
    }

    private class EditClickListener implements View.OnClickListener {

        int position = 0;

        String attrName;

        private String attrValue;

        CustomViewDialog dialog;

        private int[] fieldIndexes;

        String attrRange;

        private LocationHelper converter = null;

        private DatePickerDialog dateDialog = null;

        private DatePickerDialog timeDialog = null;

        List<String> valueList = null;

        double minRange = -1;

        double currentValue = -1;

        private HashMap<String, String> itemMap;

        String attrId;

        String attrId2;

        private String attrValue2;

        String rangeHint;

        String addrLength;

        public EditClickListener(int position, String attrName, String attrValue) {
            this.position = position;
            this.attrName = attrName;
            this.attrValue = attrValue;
            itemMap = dataList.get(position);
            // The row fields are copied once, when the listener is built. Later changes to the row
            // map are not seen.
            loadAttrFields();
        }

        /**
         * load attr fields
         */
        private void loadAttrFields() {
            if (itemMap != null) {
                this.attrId = itemMap.get("attr_id");
                this.attrValue2 = itemMap.get("attr_value");
                this.rangeHint = itemMap.get("val_range");
                this.attrId2 = itemMap.get("register");
                this.attrRange = itemMap.get("mod_length");
                this.addrLength = itemMap.get("addr_length");
            }
        }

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
             * use current date
             * @return date
             */
            public DateValue useCurrentDate() {
                // Today's date replaces the given one only in a SettingActivity whose setting type
                // is "quick_setting", matched ignoring case. Otherwise the values passed in are
                // kept.
                if (activity != null) {
                    if (activity instanceof SettingActivity) {
                        String settingType = ((SettingActivity) activity).getSettingType();
                        if (settingType != null && settingType.equalsIgnoreCase("quick_setting")) {
                            this.year = Calendar.getInstance().get(Calendar.YEAR);
                            // Calendar.MONTH is zero-based, so 1 is added to give a month in 1 to
                            // 12.
                            this.month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                            this.day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                        }
                    }
                }
                return this;
            }
        }

        @Override
        public void onClick(View v) {
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;
            int pswFlag = 0;
            int pdFlag = 0;
            int timeFlag = 0;
            int ipFlag = 0;
            Map<String, String> mapString = dataList.get(position);
            String ids = mapString.get("attr_id") + "";

            // Password items are recognised by id or by their localized name. They always open
            // ChangePSW and skip every other branch.
            if (ids.equals("2014") || attrName.equals(context.getResources().
                    getString(R.string.user_psw)) || ids.equals("6125") || ids.equals("14117")) {
                pswFlag = 1;
            }
            // set when the attribute value is "false", the item then cannot be set
            boolean PidFlag = false;
            // A value of "false" marks the item as not settable. The position dialog and
            // sendByAttrId then only show a toast.
            if (attrValue != null && attrValue.equals("false")) {
                PidFlag = true;
            }
            boolean dateFlag = attrName.equals(context.getResources().
                    getString(R.string.date_setting));
            boolean timeSetFlag = attrName.equals(context.getResources().
                    getString(R.string.time_setting));
            boolean inComeCoinFlag = attrName.equals(context.getResources().
                    getString(R.string.income_coin));
            boolean inComeRatioFlag = attrName.equals(context.getResources().
                    getString(R.string.income_ratio));
            if (1 == pswFlag) {
                LogUtils.reportSuccess("SettingAdapter pd attr_id = " + attrId);
                Intent changPSWIntent = new Intent(activity, ChangePSW.class);
                activity.startActivity(changPSWIntent);
                clickEnabled = true;
                return;
            }
            if (attrId.equals("14071") || attrId.equals("14072") || attrId.equals("14073")
                    || attrId.equals("14074")) {
                ipFlag = 1;
            }

            if (attrId.equals("12280") || attrId.equals("12286")) {
                pdFlag = 1;
            }
            if (attrId.equals("12283") || attrId.equals("12288")) {
                timeFlag = 1;
            }

            // The global Pid flag is set before the date picker opens for the date setting and for
            // 12280/12286.
            if ((dateFlag || pdFlag == 1)) {
                MyApplication.setPidFlag(true);
                showDatePicker();
            } else if ((timeSetFlag || timeFlag == 1)) {
                showTimePicker();
            } else if (ipFlag == 1) {
                showIpEditDialog();
            } else if (attrId.equals("14076") || attrId.equals("14275") || attrId.equals("14276")) {
                showCodeDialog();
            } else if (inComeCoinFlag) {
                LogUtils.logInfo(
                        "inComeCoinFlag:" + "######" + "attrName:" + attrName + "position:"
                                + this.position);
            } else if (inComeRatioFlag) {
                LogUtils.logInfo("inComeRatioFlag:#####" + "attrName:" + attrName
                        + "position:" + this.position);
                showIncomeRatioDialog();
            } else if ("14026".equals(attrId)) {
                openEditor();
            } else if ("12296".equals(attrId) || "12293".equals(attrId) || "12502".equals(attrId)
                    || "12510".equals(attrId) || "12511".equals(attrId) || "12512".equals(attrId)
                    || "12513".equals(attrId) || String.valueOf(21003).equals(attrId)
                    || String.valueOf(60113).equals(attrId) || "60111".equals(attrId)) {
                showEditDialog(attrId);
            } else if (attrId.equals("12297") || attrId.equals("12298") ||
                    attrId.equals("12500")) {
                LogUtils.logInfo("attrId is 12297 or 12298 or 12500");
            } else if ("12533".equals(attrId)) {
                showEditDialog(attrId);
            } else if (String.valueOf(60050).equals(attrId)) {
                // The 60050 and 60051 rows are edited together in one dialog. The 60050 row index
                // is always passed first.
                showPositionDialog(position, indexOfAttrValue(dataList,
                        String.valueOf(60051), "attr_id"), PidFlag);
            } else if (String.valueOf(60051).equals(attrId)) {
                showPositionDialog(indexOfAttrValue(dataList, String.valueOf(60050), "attr_id"),
                        position, PidFlag);
            } else if (sendByAttrId(attrId, PidFlag)) {
                LogUtils.logInfo("processWifiParaClickEvt true");
            } else {
                showValueEditDialog(PidFlag);
            }
            clickEnabled = true;
        }

        private void showPositionDialog(int private_net_name, int private_net_pwd, boolean value) {
            if (value) {
                ToastUtil.showToast(context.getString(R.string.unsetting));
                return;
            }
            if (fieldIndexes == null) {
                // The array is created once and reused, so each dialog receives this listener's
                // same array, holding the latest indexes.
                fieldIndexes = new int[] { 0, 0 };
            }
            fieldIndexes[0] = private_net_name;
            fieldIndexes[1] = private_net_pwd;
            if (converter == null) {
                converter = new LocationHelper(context);
            }
            // The location dialog opens only when GPS is reported enabled. The helper is created
            // once per listener.
            if (converter.ensureGpsEnabled()) {
                new LocationSettingDialog(context, handler, dataService, dataList, fieldIndexes,
                        converter.getLastKnownLocation()).show();
            }
        }

        private void sendSettingBean() {
            String message = context.getResources().
                    getString(R.string.mylistview_header_hint_loading);
            // The progress dialog stays visible after the message is sent.
            ProgressUtil.showProgress(message, false);
            PagedResult pagedResult = new PagedResult();
            // The whole list goes to the handler, with the clicked row passed as the page index.
            pagedResult.setRows(dataList);
            pagedResult.setPageIndex(position);
            Message msg = handler.obtainMessage();
            msg.what = 102;
            msg.obj = pagedResult;
            handler.sendMessage(msg);
        }

        private boolean sendByAttrId(String attrId, boolean value) {
            if (value) {
                ToastUtil.showToast(context.getString(R.string.unsetting));
                return true;
            }
            // attrId must be numeric here, otherwise parseInt throws NumberFormatException.
            if (Integer.parseInt(attrId) == 21001) {
                sendSettingBean();
                return true;
            }
            // A true result means the click was consumed.
            boolean flag = handleSettingClick(Integer.parseInt(attrId), position);
            return flag;
        }

        private void showEditDialog(String attrId) {
            LayoutInflater factory = LayoutInflater.from(context);
            View textEntryView = factory.inflate(R.layout.dialog_text_edit, null);
            final EditText editText = (EditText) textEntryView.findViewById(R.id.setting_edit);
            EditText pwdText = (EditText) textEntryView.findViewById(R.id.setting_edit_pw);
            pwdText.setCustomSelectionActionModeCallback(ChangePSW.noActionModeCallback);

            TextView rangeView = (TextView) textEntryView.findViewById(R.id.rang_tv);
            // addr_length must be a numeric string, or parseInt throws.
            int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
            // For these ids the masked field is used and the plain edit field is hidden.
            if(attrId.equals("6053") || attrId.equals("6064")){
                editText.setVisibility(View.GONE);
                pwdText.setVisibility(View.VISIBLE);
                pwdText.setKeyListener(new NumberKeyListener() {

                    @Override
                    protected char[] getAcceptedChars() {
                        return new StringBuilder("0123456789.-+~!@#$%^&*()abcdefghijklmnopqrstuvwxyz,/ABCDEFGHIJKLMNOPQRSTUVWXYZ[]{}<>?:;'\"").toString().toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        return 12288;
                    }
                });
            } else if (attrId.equals("14179") || attrId.equals("12533"))
            {
                if (attrId.equals("12533")) {
                    editText.setHint(context.getResources().
                            getString(R.string.pin_input_remain_times) + SettingAdapter.this.currentValue);
                }
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2)});
                editText.setKeyListener(new NumberKeyListener() {
                    @Override
                    protected char[] getAcceptedChars() {
                        return "0123456789".toCharArray();
                    }

                    @Override
                    public int getInputType() {
                        return 3;
                    }
                });
                editText.setText(dataList.get(position).get("attr_value"));
            } else if (attrId.equals("6066") || attrId.equals("6067") || attrId.equals("6068")
                    || attrId.equals("6069") || attrId.equals("6070") || attrId.equals("6071") ||
                    "60111".equals(this.attrId)){
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2)});
                editText.setInputType(32);
                editText.setText(dataList.get(position).get("attr_value"));
            } else if (("12510".equals(attrId) || "12511".equals(attrId) || "12512".equals(attrId)
                    || "12513".equals(attrId))
                    || "21003".equals(attrId)) {
                Pattern p = Pattern.compile("[0-9A-Za-z!@*_=/\\-\\{\\}\\[\\]\\.]+",
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                InputFilter filter = new InputFilter() {
                    @Override
                    public CharSequence filter(CharSequence source, int start, int end, Spanned
                            dest, int dstart, int dend) {
                        // The whole inserted chunk must match the allowed set. If it does not, the
                        // insertion is dropped by returning "", and returning null keeps it. A
                        // deletion has an empty source, so it also returns "", which leaves the
                        // deletion in place; the isEmpty check keeps the error dialog from showing
                        // on deletes.
                        Matcher m = p.matcher(source);
                        LoadingDialog2 loadDialog = new LoadingDialog2(context, context.getResources()
                                .getString(R.string.input_error_hint), false);
                        if (!m.matches()) {
                            if (!TextUtils.isEmpty(source) && !loadDialog.isShowing()) {
                                loadDialog.show();
                            }
                            return "";
                        }
                        return null;
                    }
                };
                // The length filter runs before the character filter. For example, addr_length 8
                // allows up to 16 characters.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(
                        addrLength * 2),
                        filter});
                // 12513 and 21003 start empty instead of showing the current value.
                if (attrId.equals("12513") || attrId.equals("21003")) {
                    editText.setText(null);
                } else {
                    editText.setText(dataList.get(position).get("attr_value"));
                }
            } else
            {
                // show the value without the part in parentheses
                String attrintValue = dataList.get(position).get("attr_value");
                int index = -1;
                if (-1 != (index = attrintValue.indexOf('('))) {
                    attrintValue = attrintValue.substring(0, index);
                }
                editText.setText(attrintValue);
                List<String> dropList = null;
                // Only 12296 and 60113 get a list of choices. For any other id dropList stays null
                // and no list is shown.
                if("12296".equals(attrId)){
                    dropList = Arrays.asList("cn.server.example", "intl.server.example");

                }else if("60113".equals(attrId)){
                    dropList = Arrays.asList("portal-east.example" + context.getString(R.string.siguo),
                            "portal-west.example" + context.getString(R.string.jiuzhou));
                }
                setupServerList(textEntryView, editText,dropList);

                InputValidationWatcher watcher =  null;
                 // The listed ids use watcher mode 0, and every other id uses mode 1.
                 if (!attrId.equals("6051") && !attrId.equals("6052") && !attrId.equals("6062")
                         && !attrId.equals("6063") && !"14124".equals(attrId) && !"14180"
                        .equals(attrId)) {
                    watcher = new InputValidationWatcher(context, editText, addrLength,
                            1, true);
                } else {
                    watcher = new InputValidationWatcher(context, editText, addrLength,
                            0, true);
                }
                editText.addTextChangedListener(watcher);
            }

            // A null or empty range hides the range text.
            if (TextUtils.isEmpty(dataList.get(position).get("val_range"))) {
                rangeView.setVisibility(View.GONE);
            } else {
                rangeView.setText(dataList.get(position).get("val_range"));
            }
            showTextEditDialog(textEntryView, editText, pwdText);
        }

        private void setupServerList(View textEntryView, final EditText editText, final List<String> dropList) {
            if(dropList == null){
                return;
            }
            ListView dropdownList = (ListView) textEntryView.findViewById(R.id.server_list);
            dropdownList.setVisibility(View.VISIBLE);
            dropdownList.setAdapter(new ArrayAdapter<String>(context,
                    R.layout.array_adapter_item, dropList));
            dropdownList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking an entry fills the field with the text before its first "(", or with
                    // the whole entry if it has none. The position here is the list row, not the
                    // listener's position.
                    String attrintValue = dropList.get(position);
                    if (-1 != dropList.get(position).indexOf('(')) {
                        editText.setText(dropList.get(position).substring(0,
                                dropList.get(position).indexOf('(')));
                    } else {
                        editText.setText(dropList.get(position));
                    }
                }
            });
        }

    }
}
