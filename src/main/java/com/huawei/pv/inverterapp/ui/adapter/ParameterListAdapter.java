/*
 * Renders parameter rows from a list of ParamItem2 and writes values the user edits back to the
 * device. getView maps each row's type string to a type index and builds a fresh view for it:
 * editable value, spinner-style label, clear-data, next-page, plain text or switch. Edit rows open
 * a CustomViewDialog whose confirm button validates the input and writes it on a background thread
 * through AttrRangeService, while switch rows write the toggled value directly. Both write paths
 * report to the constructor's handler with a message whose what is 8, arg1 is the row position and
 * obj is the RegisterData result. The clickEnabled flag is shared by both listeners, and angle and
 * support-count writes rewrite the range of the neighbouring row in dataList.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.bean.ParamItem2;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.SupportParametersActivity;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.List;

/**
 * parameter setting interface adpter
 */
public class ParameterListAdapter extends BaseAdapter {
    /**
     * Activity given to the constructor; used for inflating, string and colour lookups, and as the
     * owner of the edit dialog.
     */
    private Context context = null;

    private LayoutInflater inflater = null;

    /**
     * Backing rows, kept as the same list object the caller passed in. getCount treats null as
     * empty, but getItem and getView index it directly. After a successful angle or support-count
     * write, applyParamSideEffect rewrites the range of an adjacent row in this list.
     */
    private List<ParamItem2> dataList = null;

    /**
     * Performs the register writes for both edit and switch rows.
     */
    private AttrRangeService dataService = null;

    /**
     * Shared by ValueEditListener and SwitchClickListener; while it is false, clicks on rows of
     * either kind are ignored.
     */
    private boolean clickEnabled = true;

    /**
     * Receives write results as messages with what 8 and arg1 set to the row position; when null,
     * the edit path only hides the progress and the switch path sends nothing.
     */
    private Handler handler = null;

    /**
     * Holds the one edit dialog that can be open at a time; a new edit click dismisses a showing
     * dialog before replacing it.
     */
    private CustomViewDialog editDialog = null;

    /**
     * Chosen lazily on the first getView call and reused for every later row.
     */
    private ScreenAdapter orientationHelper = null;

    /**
     * 适配器
     *
     * @param activity 框架页面
     * @param dataList 数据列表
     * @param handler  handler
     */
    public ParameterListAdapter(Activity activity, List<ParamItem2> dataList, Handler handler) {
        this.dataList = dataList;
        this.context = activity;
        this.handler = handler;
        // AttrRangeService receives the activity as both of its constructor arguments.
        this.dataService = new AttrRangeService(activity, activity);
        this.inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return dataList == null ? 0 : dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ParamItem2 param = dataList.get(position);
        String itemType = param.getType();
        // Every known type inflates a new view rather than reusing convertView. A null or unknown
        // type resolves to -1, hits the default branch, and the incoming convertView is returned
        // unchanged.
        convertView = createItemView(position, convertView, param, resolveItemType(itemType));
        adjustForOrientation(convertView);
        return convertView;
    }

    /**
     * Cases 4 and 7 share a plain name/value layout with no unit hint, no range colouring and no
     * click handling; case 5 adds the hint and colouring through createTextItem.
     */
    private View createItemView(int position, View convertView, ParamItem2 param, int typeIndex) {
        switch (typeIndex) {
            case 0:
                convertView = createEditItem(param, position);
                break;
            case 1:
                convertView = createSpinnerItem(param);
                break;
            case 2:
                convertView = inflater.inflate(R.layout.support_clear_data_item, null);
                break;
            case 3:
                convertView = inflater.inflate(R.layout.next_page, null);

                // The next-page row shows only the name; no listener is attached here.
                TextView titleName = (TextView) convertView.findViewById(R.id.title_name);
                titleName.setText(param.getName());
                break;
            case 4:
            case 7:
                convertView = inflater.inflate(R.layout.item_textview, null);

                TextView nameViewText = (TextView) convertView.findViewById(R.id.setting_name_view);

                TextView valViewText = (TextView) convertView.findViewById(R.id.setting_description_view);

                nameViewText.setText(param.getName());
                valViewText.setText(param.getValue());
                break;
            case 5:
                convertView = createTextItem(param);
                break;
            case 6:
                convertView = createSwitchItem(param, position);
                break;
            default:
                break;
        }

        return convertView;
    }

    /**
     * Read-only row: name with an optional unit hint, and the value painted red by
     * colorIfOutOfRange when it lies outside the row's range.
     */
    private View createTextItem(ParamItem2 param) {
        View convertView = inflater.inflate(R.layout.item_textview, null);

        TextView nameViewTextView = (TextView) convertView.findViewById(R.id.setting_name_view);

        TextView valViewTextView = (TextView) convertView.findViewById(R.id.setting_description_view);

        nameViewTextView.setText(param.getName());

        // Only with a non-blank unit is the plain name replaced by name plus unit, with the unit
        // part styled by applyGrayHint.
        if (!InverterConfig.isBlank(param.getUnit())) {
            String str = param.getName() + param.getUnit();
            applyGrayHint(param.getName(), str, nameViewTextView);
        }

        valViewTextView.setText(param.getValue());
        colorIfOutOfRange(param.getValue(), param.getRange(), valViewTextView);
        return convertView;
    }

    /**
     * Builds a label row showing the name and current value; no click listener is attached here.
     */
    private View createSpinnerItem(ParamItem2 param) {
        View convertView = inflater.inflate(R.layout.item_spinner, null);

        TextView nameViewTextView = (TextView) convertView.findViewById(R.id.setting_name_view);

        nameViewTextView.setText(param.getName());
        int supportNumber = SupportParametersActivity.getControllerVendorType();
        // Code 44000 is only greyed out here, when supportNumber > 2 or when supportNumber == 2
        // with protocol version 1. No click handling is set on this row.
        if (param.getRegisterAddress() == 44000 && (supportNumber > 2
                || (supportNumber == 2 && SupportParametersActivity.getLigongProtocolVersion() == 1))) {
            nameViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
        } else {
            nameViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
        }
        if (!InverterConfig.isBlank(param.getUnit())) {
            String str = param.getName() + param.getUnit();
            applyGrayHint(param.getName(), str, nameViewTextView);
        }

        // The value is shown as given, with no range check, unlike the edit and text rows.
        TextView valViewTextView = (TextView) convertView.findViewById(R.id.setting_description_view);
        valViewTextView.setText(param.getValue());
        return convertView;
    }

    /**
     * Styles the part of text after title at 80% size in gray, so title must be a prefix of text.
     * Example: title "Power" and text "Power(kW)" give a span from index 5 to 9, so only "(kW)" is
     * smaller and gray.
     */
    private void applyGrayHint(String title, String text, TextView textView) {
        SpannableStringBuilder sp = new SpannableStringBuilder(text);
        sp.setSpan(new RelativeSizeSpan((float) 0.8), title.length(), text.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sp.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.color_gray)),
                title.length(), text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sp);
    }

    /**
     * Editable row: same display as createTextItem plus a click action, which is a toast for the
     * restricted case below and the value-entry dialog otherwise.
     */
    private View createEditItem(ParamItem2 param, int position) {
        View convertView = inflater.inflate(R.layout.item_textview, null);
        TextView nameViewTextView = (TextView) convertView.findViewById(R.id.setting_name_view);
        TextView valViewTextView = (TextView) convertView.findViewById(R.id.setting_description_view);
        nameViewTextView.setText(param.getName());
        if (!InverterConfig.isBlank(param.getUnit())) {
            String str = param.getName() + param.getUnit();
            applyGrayHint(param.getName(), str, nameViewTextView);
        }
        valViewTextView.setText(param.getValue());
        colorIfOutOfRange(param.getValue(), param.getRange(), valViewTextView);
        // Register 44050 is disabled when the controller vendor type is above 2: its name is gray
        // and a click only shows a toast. With type 2 or less, and for every other edit row, a
        // click opens the value-entry dialog.
        if (param.getRegisterAddress() == 44050) {
            int supportNumber = SupportParametersActivity.getControllerVendorType();
            if (supportNumber > 2) {
                nameViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color_gray));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ToastUtil.showToast(context.getString(R.string.not_support_settings));
                    }
                });
            } else {
                nameViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
                convertView.setOnClickListener(new ValueEditListener(position, param));
            }
        } else {
            nameViewTextView.setTextColor(ContextCompat.getColor(context, R.color.color_black));
            convertView.setOnClickListener(new ValueEditListener(position, param));
        }
        return convertView;
    }

    private View createSwitchItem(ParamItem2 param, int position) {
        View convertView = inflater.inflate(R.layout.item_slip_switch, null);
        TextView nameViewTextView = (TextView) convertView.findViewById(R.id.setting_name_view);
        final Button checkBox = (Button) convertView.findViewById(R.id.setting_slip_switch_view);
        TextView valViewTextView = (TextView) convertView.findViewById(R.id.setting_val_view);
        valViewTextView.setText("");
        nameViewTextView.setText(param.getName());
        // Only "1" shows the on state; "0", null or any other value shows off. The "on"/"off" tag
        // is what SwitchClickListener reads to decide the value to write.
        if ("0".equals(param.getValue())) {
            checkBox.setBackgroundResource(R.drawable.button_off);
            checkBox.setTag("off");
        } else if ("1".equals(param.getValue())) {
            checkBox.setBackgroundResource(R.drawable.button_on);
            checkBox.setTag("on");
        } else {
            checkBox.setBackgroundResource(R.drawable.button_off);
            checkBox.setTag("off");
        }

        // The row's getModLength value is handed to the listener as its dataType.
        checkBox.setOnClickListener(new SwitchClickListener(position, param.getRegisterAddress(), param.getAddrLength(),
                param.getModLength(), param.getName()));
        return convertView;
    }

    /**
     * Edit, spinner and text types are compared with the ItemTypes enum names, the rest with
     * literal strings; "batchDeal" and "boxNumber" both map to 3. Null or any unmatched string
     * returns -1.
     */
    private int resolveItemType(String itemType) {
        if (itemType == null) {
            return -1;
        }
        int typeIndex = -1;
        if (itemType.equals(ItemTypes.ItemType.editType.toString())) {
            typeIndex = 0;
        } else if (itemType.equals(ItemTypes.ItemType.spinnerType.toString())) {
            typeIndex = 1;
        } else if ("clearSupport".equals(itemType)) {
            typeIndex = 2;
        } else if ("batchDeal".equals(itemType) || "boxNumber".equals(itemType)) {
            typeIndex = 3;
        } else if ("timeSet".equals(itemType)) {
            typeIndex = 4;
        } else if ("selfDealText".equals(itemType)) {
            typeIndex = 5;
        } else if ("switchButton".equals(itemType)) {
            typeIndex = 6;
        } else if (itemType.equals(ItemTypes.ItemType.textType.toString())) {
            typeIndex = 7;
        }
        return typeIndex;
    }

    /**
     * The orientation is read once from InverterConfig's current activity; later rotation does not
     * change the cached helper.
     */
    private void adjustForOrientation(View view) {
        if (orientationHelper == null) {
            if (InverterConfig.getCurrentActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                orientationHelper = ScreenAdapter.getLandscape();
            } else {
                orientationHelper = ScreenAdapter.getPortrait();
            }
        }
        orientationHelper.adjustView(view);
    }

    /**
     * event of onclick item
     */
    private class ValueEditListener implements View.OnClickListener {
        private ParamItem2 param;

        private int position = 0;

        public ValueEditListener(int position, ParamItem2 param) {
            this.position = position;
            this.param = param;
        }

        @Override
        public void onClick(View v) {
            if (!clickEnabled) {
                return;
            }
            // The flag is restored as soon as showEditDialog returns, so it only guards building
            // the dialog; the confirm handler does not check it.
            clickEnabled = false;
            showEditDialog();

            clickEnabled = true;
        }

        private void showEditDialog() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
            EditText edit = (EditText) view.findViewById(R.id.setting_edit);
            TextView rang_tv = (TextView) view.findViewById(R.id.rang_tv);
            // NumericKeyListener limits the keys accepted, and DecimalPlaceWatcher is given the
            // row's getModLength as a string together with the field.
            edit.setKeyListener(new NumericKeyListener());
            edit.setText(param.getValue());
            // Moves the caret to the end of the prefilled current value.
            edit.setSelection(edit.getText().toString().length());
            // The hint is the localized prefix followed by the raw range string, for example
            // "[1,16]".
            rang_tv.setText(context.getResources().getString(R.string.input_range_hint_tv) + param.getRange());
            edit.addTextChangedListener(new DecimalPlaceWatcher(param.getModLength() + "", edit));
            showValueDialog(view);
        }

        private void showValueDialog(View view) {
            final EditText edit = (EditText) view.findViewById(R.id.setting_edit);
            // Dismisses a dialog still showing from an earlier click so only one is open and the
            // field is not overwritten while visible.
            if (editDialog != null && editDialog.isShowing()) {
                editDialog.dismiss();
            }

            editDialog = new CustomViewDialog(context, param.getName(), view,
                    context.getResources().getString(R.string.cancel),
                    context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    super.onRightClick();

                    // Checks run in order: empty text, numeric parse, range string, paired-angle
                    // bound. Any failure shows a toast and returns with the dialog still open;
                    // only a write request hides the keyboard and dismisses it.
                    String valueString = edit.getText().toString();
                    LogUtils.logInfo("to set value:" + valueString + ",valRange:" + param.getRange());

                    if (TextUtils.isEmpty(valueString)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                        return;
                    }
                    String ranges = param.getRange();
                    double inputVal;
                    try {
                        inputVal = Double.parseDouble(edit.getText().toString());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
                        ToastUtil.showToast(context.getResources().getString(R.string.range_msg) + "(" + ranges + ")");
                        return;
                    }
                    // A null or empty message means the text passed AttrRangeService's range
                    // check.
                    String rangeErrorMsg = buildRangeMessage(ranges, inputVal);
                    if (!TextUtils.isEmpty(rangeErrorMsg)) {
                        ToastUtil.showToast(rangeErrorMsg);
                        return;
                    }
                    if (isOutOfRange(inputVal)) {
                        return;
                    }
                    // The same text is passed as both val and rawVal: val goes to the device
                    // unchanged, rawVal is only normalized for the result message.
                    sendParam(param.getName(), param.getRegisterAddress(), param.getAddrLength(), param.getModLength(),
                            valueString, valueString);

                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                    dismiss();

                }

                // Cross-field check for paired angle rows: 44059 must be strictly above
                // getDirectionAngleBottom, 44060 strictly below getDirectionAngleTop, 44057
                // strictly above getInclinationBottom and 44058 strictly below getInclinationTop.
                // A bound that fails to parse stays 0. Example: with a stored bound "10.00",
                // writing 10 to 44059 is rejected and 10.5 passes. Other addresses always return
                // false.
                private boolean isOutOfRange(double inputVal) {
                    if (param.getRegisterAddress() == 44059) { // 方位角
                        double angleTopValue = 0;
                        try {
                            angleTopValue = Double.parseDouble(SupportParametersActivity.getDirectionAngleBottom());
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("getDirectionAngleBottom NumberFormatException");
                        }
                        if (inputVal <= angleTopValue) {
                            ToastUtil.showCenteredToast(context.getString(R.string.direction_angle_control_msg));
                            return true;
                        }
                    } else if (param.getRegisterAddress() == 44060) { // 方位角
                        double angleBottomValue = 0;
                        try {
                            angleBottomValue = Double.parseDouble(SupportParametersActivity.getDirectionAngleTop());
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("getDirectionAngleTop NumberFormatException");
                        }
                        if (inputVal >= angleBottomValue) {
                            ToastUtil.showCenteredToast(context.getString(R.string.direction_angle_control_msg));
                            return true;
                        }
                    } else if (param.getRegisterAddress() == 44057) { // 倾角
                        double angleTopValue = 0;
                        try {
                            angleTopValue = Double.parseDouble(SupportParametersActivity.getInclinationBottom());
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("getInclinationBottom NumberFormatException");
                        }
                        if (inputVal <= angleTopValue) {
                            ToastUtil.showCenteredToast(context.getString(R.string.tilt_angle_control_msg));
                            return true;
                        }
                    } else if (param.getRegisterAddress() == 44058) { // 倾角
                        double angleBottomValue = 0;
                        try {
                            angleBottomValue = Double.parseDouble(SupportParametersActivity.getInclinationTop());
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("getInclinationTop NumberFormatException");
                        }
                        if (inputVal >= angleBottomValue) {
                            ToastUtil.showCenteredToast(context.getString(R.string.tilt_angle_control_msg));
                            return true;
                        }
                    }

                    return false;
                }

                @Override
                public void onLeftClick() {
                    // Cancel hides the keyboard before the base handling; the dismiss listener
                    // hides it again when the dialog closes.
                    InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);

                    super.onLeftClick();
                }

                // Validates the field's current text, not inputVal, with
                // AttrRangeService.isValueInRange. On failure it returns the localized message
                // with the range in parentheses, otherwise null.
                private String buildRangeMessage(String ranges, double inputVal) {
                    if (!AttrRangeService.isValueInRange(ranges, edit.getText().toString())) {
                        return context.getString(R.string.range_msg) + "(" + ranges + ")";
                    }
                    return null;
                }

                /**
                 * send parameters
                 */
                private void sendParam(final String name, final int code, final int address, final int multiplier,
                                       final String val, final String rawVal) {
                    // Progress is shown on the calling thread; each exit path of the worker thread
                    // hides it.
                    ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);
                    new Thread() {
                        @Override
                        public void run() {
                            final String value;
                            // Normalizes rawVal for the result message. With multiplier above 1 it
                            // is read as a double, so "12.50" becomes "12.5" and "0" or "-0"
                            // becomes "0.0". Otherwise it must be an integer: "7" passes, "7.5"
                            // fails with a toast and no write is made.
                            if (multiplier > 1) {
                                try {
                                    double doubleVal = Double.parseDouble(rawVal);
                                    if (doubleVal == 0) {
                                        value = "0.0";
                                    } else {
                                        value = doubleVal + "";
                                    }

                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            } else {
                                try {
                                    int values = Integer.parseInt(rawVal);
                                    value = values + "";
                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            }
                            // The device write uses the raw text val; code is the register
                            // address, address the row's getAddrLength value and multiplier its
                            // getModLength value.
                            RegisterData result = dataService.fetchInverterValue(0, code, address, val, multiplier);

                            // With no handler or a null result, only the progress is hidden: no
                            // message and no toast. A failed result shows its own error message.
                            if (handler != null && result != null) {
                                ProgressUtil.hideProgress();
                                if (result.isSuccess()) {
                                    notifyResult(name, code, result, value, multiplier);
                                } else {
                                    ToastUtil.showToast(result.getErrMsg());
                                }
                            } else {
                                ProgressUtil.hideProgress();
                            }
                        }

                        // Side effects run before the message is sent, so the neighbour's new
                        // range is already in dataList when the handler reacts. The result's data
                        // is replaced with formatIfNumeric(value, multiplier).
                        private void notifyResult(String name, int code, RegisterData result, String value,
                                                  int multiplier) {
                            applyParamSideEffect(code, value, multiplier);
                            Message message = handler.obtainMessage();
                            message.what = 8;
                            message.arg1 = position;
                            result.setData(NumberFormatUtil.formatIfNumeric(value, multiplier));
                            message.obj = result;
                            handler.sendMessage(message);
                            LogUtils.reportSuccess("support Parameters: " + name + "->" + value + "  Result->"
                                    + result.getData());
                        }

                        // Only the five paired addresses have side effects; other writes change
                        // nothing here.
                        private void applyParamSideEffect(int code, String value, int multiplier) {
                            boolean isAttachParam = code == 44057 || code == 44058 || code == 44059 || code == 44060
                                    || code == 44050;
                            if (isAttachParam) {
                                String dealValue = NumberFormatUtil.formatIfNumeric(value, multiplier);
                                switch (code) {
                                    // The partner row is assumed to be directly after the row for
                                    // 44057 and 44059 and directly before it for 44058 and 44060;
                                    // a row at the edge of the list would make get throw
                                    // IndexOutOfBoundsException. With formatted value v, the
                                    // following row's range becomes "[-90.00,v]" and the preceding
                                    // row's becomes "[v,90.00]".
                                    case 44057:
                                        SupportParametersActivity.setInclinationTop(dealValue);
                                        dataList.get(position + 1).setRange("[-90.00," + dealValue + "]");
                                        break;
                                    case 44058:
                                        SupportParametersActivity.setInclinationBottom(dealValue);
                                        dataList.get(position - 1).setRange("[" + dealValue + ",90.00]");
                                        break;
                                    case 44059:
                                        SupportParametersActivity.setDirectionAngleTop(dealValue);
                                        dataList.get(position + 1).setRange("[-90.00," + dealValue + "]");
                                        break;
                                    case 44060:
                                        SupportParametersActivity.setDirectionAngleBottom(dealValue);
                                        dataList.get(position - 1).setRange("[" + dealValue + ",90.00]");
                                        break;
                                    case 44050:
                                        // Only vendor type 1 updates the next row's range; with
                                        // other types the write still happens but ranges stay as
                                        // they are.
                                        int supportNumber = SupportParametersActivity.getControllerVendorType();
                                        if (supportNumber == 1) {
                                            int inputSupportNumber = 16;
                                            int modelChoose = 16;
                                            // If rawVal is not an integer, modelChoose stays 16
                                            // and the support count is not stored.
                                            try {
                                                modelChoose = Integer.parseInt(rawVal);
                                                SupportParametersActivity.setSupportCount(modelChoose);
                                            } catch (NumberFormatException e) {
                                                LogUtils.logInfo("input supportNumber error" + e.getMessage());
                                            }
                                            String ranges;
                                            if (SupportParametersActivity.getControlSys().equals("3")) {
                                                // With control system "3" the upper bound is twice
                                                // the input, capped at 16. For example 5 gives
                                                // "[1,10]", and 9 gives 18, so the range stays
                                                // "[1,16]".
                                                if (modelChoose * 2 <= 16) {
                                                    inputSupportNumber = modelChoose * 2;
                                                }
                                                ranges = "[1," + inputSupportNumber + "]";
                                            } else {
                                                // For any other control system the upper bound is
                                                // the input itself, so 5 gives "[1,5]".
                                                ranges = "[1," + modelChoose + "]";
                                            }
                                            dataList.get(position + 1).setRange(ranges);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                    }.start();
                }
            };

            // 显示软键盘
            editDialog.setOnShowListener(createShowListener(edit));

            // 隐藏软键盘
            editDialog.setOnDismissListener(createDismissListener(edit));
            // Back key and outside touches cannot close the dialog; only its buttons dismiss it.
            editDialog.setCancelable(false);
            editDialog.show();

        }

    }

    private DialogInterface.OnDismissListener createDismissListener(final EditText editText) {
        return new KeyboardHideListener(editText);
    }

    private DialogInterface.OnShowListener createShowListener(final EditText editText) {
        return new KeyboardShowListener(editText);
    }

    /**
     * Static and holding only the EditText; the InputMethodManager is taken from the current
     * activity at callback time, not at construction.
     */
    private static class KeyboardHideListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardHideListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    private static class KeyboardShowListener implements DialogInterface.OnShowListener {
        private final EditText editText;

        private KeyboardShowListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_FORCED raises the keyboard as soon as the dialog appears, without waiting for
            // the field to be tapped.
            imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * event of switch clikc
     */
    class SwitchClickListener implements View.OnClickListener {
        private int position = 0;

        private int code = 0;

        private int address = 0;

        /**
         * Filled from the row's getModLength and passed to fetchRegisterValue as its last
         * argument.
         */
        private int dataType = 0;

        private String paramName;

        public SwitchClickListener(int position, int code, int address, int dataType, String paramName) {
            this.position = position;
            this.code = code;
            this.address = address;
            this.dataType = dataType;
            this.paramName = paramName;
        }

        @Override
        public void onClick(View v) {
            if (!clickEnabled) {
                return;
            }
            clickEnabled = false;
            // The tag set in createSwitchItem decides the write: "on" writes "0", "off" writes
            // "1", and any other tag keeps the default "0".
            final String state = (String) v.getTag();

            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);

            new Thread() {
                @Override
                public void run() {
                    String val = "0";

                    if (state.equals("on")) {
                        val = "0";
                    } else if (state.equals("off")) {
                        val = "1";
                    }

                    RegisterData result = dataService.fetchRegisterValue(code, address, val, dataType);

                    if (result != null){
                        LogUtils.reportSuccess("Configuration Parameters: " + paramName + "->" + val + "  Result->"
                                + result.isSuccess());
                    }

                    if (result != null && result.isSuccess()) {
                        // For 42004 and 42008 a successful result's data is set to the value just
                        // written, "0" after switching from on and "1" otherwise.
                        if (code == 42004 || code == 42008) {
                            if (state.equals("on")) {
                                result.setData("0");
                            } else {
                                result.setData("1");
                            }
                        }
                    }

                    // The flag stays false for the whole write and is reset on the worker thread
                    // before the message is sent.
                    clickEnabled = true;
                    // Unlike the edit path, a message is sent even when the result is null or
                    // failed, so obj may be null.
                    if (handler != null) {
                        Message message = handler.obtainMessage();
                        message.what = 8;
                        message.arg1 = position;
                        message.obj = result;
                        handler.sendMessage(message);
                    }

                    ProgressUtil.hideProgress();
                }
            }.start();
        }

    }

    /**
     * Paints valViewText red when inputVal falls outside ranges of the form "[a,b]", "(a,b)" or a
     * mix; brackets are inclusive and parentheses exclusive. Example: with "[0,100]", "100" is
     * unchanged and "150" turns red; with "(0,10)", "0" turns red. It never resets the colour.
     * Null input, an empty range or one without a comma returns with no change.
     */
    public static void colorIfOutOfRange(String inputVal, String ranges, TextView valViewText) {
        boolean isOutOfRange = false;
        if (null == inputVal || TextUtils.isEmpty(ranges) || !ranges.contains(",")) {
            return;
        }
        try {
            // 临界值分割成上限和下限
            String[] valRanges = ranges.split(",");
            // 下限
            String minRangeVal = valRanges[0];
            // 上限
            String maxRangeVal = valRanges[1];
            // A non-numeric value throws here and is caught below, leaving the colour as it is.
            double realVal = Double.parseDouble(inputVal);
            // 下限
            if (minRangeVal.contains("(")) {
                int minRange = minRangeVal.indexOf("(");
                double criticalVal = Double
                        .parseDouble(minRangeVal.substring(minRange + 1, minRangeVal.length()));
                isOutOfRange = realVal <= criticalVal;
            } else if (minRangeVal.contains("[")) {
                int minRange = minRangeVal.indexOf("[");
                double criticalVal = Double
                        .parseDouble(minRangeVal.substring(minRange + 1, minRangeVal.length()));
                isOutOfRange = realVal < criticalVal;
            } else {
                // A lower part with no bracket adds no lower-bound check.
                isOutOfRange = false;
            }

            // 上限
            if (maxRangeVal.contains(")")) {
                int maxRange = maxRangeVal.indexOf(")");
                double criticalVal = Double.parseDouble(maxRangeVal.substring(0, maxRange));
                if (realVal >= criticalVal) {
                    isOutOfRange = true;
                }
            } else if (maxRangeVal.contains("]")) {
                int maxRange = maxRangeVal.indexOf("]");
                double criticalVal = Double.parseDouble(maxRangeVal.substring(0, maxRange));
                if (realVal > criticalVal) {
                    isOutOfRange = true;
                }
            }
        } catch (NumberFormatException e) {
            LogUtils.logInfo("getValRangeAndDrawColor:" + e.toString());
        }
        if (valViewText != null && isOutOfRange) {
            // 设置字符颜色
            valViewText.setTextColor(Color.RED);
        }
    }
}
