/*
 * Checks a value typed into a settings row and, once every check passes, hands the write to a
 * background thread. onRightClick reads the selected row of the adapter's itemList and runs the
 * checks in a fixed order: empty input, range, cross-item validation, paired start/end rows, limit
 * registers, protection thresholds, then linked and JP limits. It stops at the first failure and
 * shows a toast. The checks read sibling rows and cached regValue fields on the adapter, and
 * updateLimitValues refreshes the listener's lowerBound and upperBound before the limit check
 * reads them. An accepted value goes to ValidateThread, CheckResultThread, a ConfirmDialog or
 * WriteParamThread, depending on register and paramCode.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.IpValueValidator;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;

import java.util.HashMap;

/**
 * The right button runs all validation; the fields keep the row view, range text, parameter code
 * and edit field the caller supplied.
 */
class ParamSetDialog extends CustomViewDialog {
    /**
     * Holds the adapter (itemList, context, activity, warnDialog, cached regValue fields) and the
     * selected position, attrValType and the two bounds; this dialog both reads and writes these
     * fields.
     */
    final SettingAdapter.ItemClickListener itemClickListener;
    /**
     * The value to set is read from this view's R.id.setting_edit child, while the editText field
     * is used only to hide the keyboard on the left button.
     */
    final View settingView;
    /**
     * Passed to AttrRangeService.isValueInRange and shown in parentheses in every range error
     * toast.
     */
    final String valRange;
    /**
     * Compared as a string against fixed codes, and parsed with Integer.parseInt in the
     * ride-through/JP step, where a non-numeric code is caught and only logged.
     */
    final String paramCode;
    final EditText editText;

    ParamSetDialog(SettingAdapter.ItemClickListener itemClickListener,Context context, String title, View content, String leftText, String rightText,
                   boolean canCancel, boolean canOutSideCancel, View settingView, String valRange, String paramCode,
                   EditText editText) {
        super(context, title, content, leftText, rightText, canCancel, canOutSideCancel);
        this.itemClickListener=itemClickListener;
        this.settingView = settingView;
        this.valRange = valRange;
        this.paramCode = paramCode;
        this.editText = editText;
    }

    @Override
    public void onRightClick() {
        // The base handler runs before any validation; this class calls dismiss() itself only on
        // the write paths further down.
        super.onRightClick();
        EditText et = settingView.findViewById(R.id.setting_edit);
        // The row is found by the listener's position, so position must still index the row this
        // dialog was opened for; the start/end checks also read position + 1 and position - 1.
        HashMap<?, ?> itemMap = itemClickListener.settingAdapter.itemList.get(itemClickListener.position);
        String attrName = (String) itemMap.get("attr_name");
        // If any of these four fields is missing or not numeric, parseInt throws out of this method
        // before any check runs.
        int register = Integer.parseInt((String) itemMap.get("register"));
        int addrLength = Integer.parseInt((String) itemMap.get("addr_length"));
        int modLength = Integer.parseInt((String) itemMap.get("mod_length"));
        // Stored on the listener as a side effect, even if the input is rejected afterwards.
        itemClickListener.attrValType = Integer.parseInt((String) itemMap.get("attr_val_type"));

        String inputText = et.getText().toString();
        // the PIN value is not written to the log
        String loggedValue = String.valueOf(12523).equalsIgnoreCase(paramCode) ? "***" : inputText;
        LogUtils.logInfo("to set value:" + loggedValue + ",valRange:" + valRange);
        // value cannot be empty
        if (TextUtils.isEmpty(inputText)) {
            ToastUtil.showToast(itemClickListener.settingAdapter.context.getResources().getString(R.string.input_value_msg));
            return;
        }

        // Length passed on to the write threads: 10 for attributes that isSpecialDateAttr accepts,
        // otherwise the row's mod_length.
        int dataLength;
        if (itemClickListener.isSpecialDateAttr(paramCode)) {
            dataLength = 10;
        } else {
            dataLength = modLength;
        }

        // Must run before the limit-register check below, which compares against the bounds this
        // refreshes from itemList.
        updateLimitValues();

        // Read from the field again; the numeric checks below use realValue, while the IP, linked,
        // JP and PIN checks use inputText.
        String realValue = et.getText().toString();
        // For registers 42321 and 40122, checkValue overrides the isInRange result completely. For
        // every other register, AttrRangeService.isValueInRange alone decides.
        final boolean checkValResult = checkValue(register, realValue, AttrRangeService.isValueInRange(valRange, realValue));
        // Example: for register 42321, input 0.9 passes even if isValueInRange returned false,
        // while -1 and 0.79 are refused with the range toast.
        if (!checkValResult) {
            ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.range_msg) + "(" + valRange + ")");
            return;
        }

        // validate the value against the other items
        IpValueValidator validator = new IpValueValidator(itemClickListener.settingAdapter.context);
        // validate receives the whole itemList, the row's attr_id and the raw input; any non-empty
        // string it returns is shown and stops the write.
        String errStr = validator.validate(itemClickListener.settingAdapter.itemList, Integer.parseInt((String) itemMap.get("attr_id")), inputText, attrName);
        if (!TextUtils.isEmpty(errStr)) {
            ToastUtil.showToast(errStr);
            return;
        }
        //judge start and end value
        if (paramCode.equals("6020") || paramCode.equals("6025")
                || paramCode.equals("6030") || paramCode.equals("6035")
                || paramCode.equals("6040") || paramCode.equals("6045")
                || paramCode.equals("6082")) {

            // A start code is compared with the row right after it, so that row must exist or
            // get(position + 1) throws. Example: start 8 with next attr_value "6" is refused. If
            // the next value is not an integer, 247 is used, so any start up to 247 passes.
            HashMap<?, ?> nextHashMap = itemClickListener.settingAdapter.itemList.get(itemClickListener.position + 1);
            String numNext = (String) nextHashMap.get("attr_value");
            double startHour;
            double endHour;
            int timeSetMax = 247;
            try {
                startHour = Double.parseDouble(realValue);
            } catch (NumberFormatException e) {
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.range_msg) + "(" + valRange + ")");
                LogUtils.logInfo("input data error 2" + realValue);
                return;
            }
            try {
                // Integer.parseInt rejects decimals, so a stored "6.5" also falls back to 247.
                endHour = Integer.parseInt(numNext);
            } catch (NumberFormatException e) {
                endHour = timeSetMax;
            }
            if (startHour > endHour) {
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.start_and_end_hint));
                return;
            }
        } else if (paramCode.equals("6021") || paramCode.equals("6026")
                || paramCode.equals("6031") || paramCode.equals("6036")
                || paramCode.equals("6041") || paramCode.equals("6046")
                || paramCode.equals("6083")) {
            // An end code reads the row just before it, so position 0 would make get(-1) throw. If
            // that value is not an integer, the start is taken as 1: an end of 0.5 is refused and
            // 1 passes.
            HashMap<?, ?> preHashMap = itemClickListener.settingAdapter.itemList.get(itemClickListener.position - 1);
            String numPre = (String) preHashMap.get("attr_value");
            double endHour;
            double startHour;
            int timeSetMin = 1;
            try {
                endHour = Double.parseDouble(realValue);
            } catch (NumberFormatException e) {
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.range_msg) + "(" + valRange + ")");
                LogUtils.logInfo("input data error 3" + realValue);
                return;
            }

            try {
                startHour = Integer.parseInt(numPre);
            } catch (NumberFormatException e) {
                startHour = timeSetMin;
            }

            if (endHour < startHour) {
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.start_and_end_hint));
                return;
            }
        }

        //Maintain maxValue and min Value
        double curValue = -1.0;
        try {
            curValue = Double.parseDouble(realValue);
        } catch (NumberFormatException e) {
            String msg = e.toString();
            LogUtils.logInfo(msg + "");
        }
        // Registers 42110/40086 must stay below lowerBound and 42111/40087 above upperBound, as
        // loaded by updateLimitValues. Example: with the 42111 row at 50, entering 50 or 60 for
        // 42110 is refused and 49 passes.
        if (isLimitRegister(register)) {
            boolean isCurMax = ((42110 == register || 40086 == register) && curValue >= itemClickListener.lowerBound)
                    || ((42111 == register || 40087 == register) && curValue <= itemClickListener.upperBound);
            if (isCurMax) {
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getString(R.string.more_than_set));
                return;
            }
        }

        // attr_id is parsed again; it is the protection key here and the switch key in
        // getProtectionMessage.
        int moc = Integer.parseInt((String) itemMap.get("attr_id"));
        // judge protection value
        boolean isProtection = DeviceCapabilityService.isProtectionAttr(moc);

        // The value is parsed again so that a non-numeric protection value gets a range toast
        // here, rather than being checked as -1.0.
        if (isProtection) {
            try {
                curValue = Double.parseDouble(realValue);
            } catch (NumberFormatException e) {
                String msg = e.getMessage();
                LogUtils.logInfo("input data error NumberFormatException:" + msg);
                ToastUtil.showToast(itemClickListener.settingAdapter.context.getResources().getString(R.string.range_msg) + "(" + valRange + ")");
                return;
            }

            String protective = getProtectionMessage(curValue, moc);
            if (!TextUtils.isEmpty(protective)) {
                ToastUtil.showToast(protective);
                return;
            }
        }

        // Any exception in this block, including a non-numeric inputText or paramCode, is only
        // logged, and the write goes ahead without the ride-through and JP checks.
        try {

            double inputNUm = Double.parseDouble(inputText);
            int code = Integer.parseInt(paramCode);
            boolean b = DeviceCapabilityService.isRideThroughAttr(code);
            if (b) {
                String limitVal = null;
                // 12087 and 12088 are each checked against the other's current value; any other
                // ride-through code leaves limitVal null and passes.
                if (12087 == code) {
                    limitVal = checkLinkedLimit(inputNUm, code, "12088");
                } else if (12088 == code) {
                    limitVal = checkLinkedLimit(inputNUm, code, "12087");
                }
                if (!TextUtils.isEmpty(limitVal)) {
                    ToastUtil.showToast(limitVal);
                    return;
                }
            }
            b = DeviceCapabilityService.isJpLimitAttr(code);
            if (b) {
                String limitVal = null;
                // Only these three codes have a JP check; other codes that isJpLimitAttr accepts
                // leave limitVal null.
                if (12508 == code || 10034 == code || 10035 == code) {
                    limitVal = checkJpLimit(inputNUm, code);
                }
                if (!TextUtils.isEmpty(limitVal)) {
                    ToastUtil.showToast(limitVal);
                    return;
                }
            }

        } catch (Exception e) {
            LogUtils.logInfo(e.toString());
        }

        // For these two registers the value goes straight to ValidateThread and the dialog closes,
        // skipping the zero confirmation and the PIN length rule.
        if (42728 == register || 40243 == register) {
            writeSettingAsync(et, attrName, register, addrLength, dataLength, inputText);
            dismiss();
        } else {
            // A zero for 14126 or 14127 is not written here but sent to a confirmation dialog.
            // Because curValue defaults to -1.0, a non-numeric entry never takes this branch.
            if (curValue == 0 && ("14126".equals(paramCode) || "14127".equals(paramCode))) {
                String message = itemClickListener.settingAdapter.activity.getResources().getString(R.string.plc_box_set_zero);
                if ("14126".equals(paramCode)) {
                    message = itemClickListener.settingAdapter.activity.getResources().getString(R.string.plc_box_set_zero);
                } else if ("14127".equals(paramCode)) {
                    message = itemClickListener.settingAdapter.activity.getResources().getString(R.string.plc_winding_set_zero);
                }

                // The adapter keeps a single warning dialog: one still showing is dismissed before
                // it is replaced.
                if (itemClickListener.settingAdapter.warnDialog != null && itemClickListener.settingAdapter.warnDialog.isShowing()) {
                    itemClickListener.settingAdapter.warnDialog.dismiss();
                }
                InputMethodManager imm = (InputMethodManager)
                        InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

                // ConfirmDialog gets this dialog and every write argument, and the write is left
                // to it; this dialog is not dismissed here.
                itemClickListener.settingAdapter.warnDialog = new ConfirmDialog(this, itemClickListener.settingAdapter.activity, message, true,
                        true, et, attrName, register, addrLength, dataLength, inputText);
                itemClickListener.settingAdapter.warnDialog.setCanceledOnTouchOutside(false);
                itemClickListener.settingAdapter.warnDialog.setCancelable(false);
                itemClickListener.settingAdapter.warnDialog.show();
            } else {
                // Code 12523 is written through writeRegister and must be 4 to 8 characters long.
                // Example: "123" and "123456789" are refused, "1234" passes. Only the length is
                // checked here, not the characters.
                if (String.valueOf(12523).equalsIgnoreCase(paramCode)) {
                    if (inputText.length() < 4 || inputText.length() > 8) {
                        ToastUtil.showToast(itemClickListener.settingAdapter.context.getResources().getString(R.string.tips_pin_input_type));
                        return;
                    }
                    writeRegister(et, register, addrLength, dataLength, inputText);
                } else {
                    // Every other value goes through writeAttribute, which also receives paramCode
                    // and attrName.
                    writeAttribute(et, paramCode, attrName, register, addrLength, dataLength, inputText);
                }
            }
        }
    }

    /**
     * Unlike writeAttribute, this shows a non-cancellable progress message before starting
     * CheckResultThread, and this method does not hide it. The dialog is dismissed first.
     */
    private void writeRegister(EditText et, int register, int addrLength, int dataLength, String realValue) {
        dismiss();
        ProgressUtil.showProgress(itemClickListener.settingAdapter.context.getResources().getString(R.string.set_config_msg), false);
        InputMethodManager imm = (InputMethodManager)
                InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        CheckResultThread checkResultThread = new CheckResultThread(this, register, addrLength, realValue, dataLength);
        checkResultThread.start();
    }

    /**
     * Compares with the attr_value of the first row whose attr_id equals linkedId. 12087 must stay
     * strictly below it and 12088 strictly above it. Example: if 12088 holds 40, then 40 for 12087
     * returns more_than_set and 39 returns null. The method returns null when no row matches, the
     * value does not parse, or code is neither.
     */
    private String checkLinkedLimit(double realValue, int code, String linkedId) {
        for (int i = 0; i < itemClickListener.settingAdapter.itemList.size(); i++) {
            HashMap<?, ?> itemMap = itemClickListener.settingAdapter.itemList.get(i);
            if (itemMap != null && linkedId.equals(itemMap.get("attr_id"))) {
                if (code == 12087) {
                    // must stay below the value of the linked item
                    try {
                        double min = Double.parseDouble((String) itemMap.get("attr_value"));
                        if (realValue >= min) {
                            return itemClickListener.settingAdapter.context.getString(R.string.more_than_set);
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                } else if (code == 12088) {
                    // must stay above the value of the linked item
                    try {
                        double min = Double.parseDouble((String) itemMap.get("attr_value"));
                        if (realValue <= min) {
                            return itemClickListener.settingAdapter.context.getString(R.string.more_than_set);
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                }
                // Stops at the first matching row, so a later row with the same attr_id is never
                // compared.
                break;
            }
        }
        return null;
    }

    /**
     * Scans the rows and stops at the first violation. 12508 must exceed 10034's value, and 10035
     * must not exceed it. 10034 must stay below 12508's value and be at least 10035's. Example:
     * with 10034 at 5, entering 5 for 12508 gives more_than_jpmax, while 5 for 10035 passes. An
     * unparseable sibling value is logged and skipped.
     */
    private String checkJpLimit(double realValue, int code) {
        String result = null;
        for (int i = 0; i < itemClickListener.settingAdapter.itemList.size(); i++) {
            HashMap<?, ?> itemMap = itemClickListener.settingAdapter.itemList.get(i);
            if (code == 12508 && "10034".equals(itemMap.get("attr_id"))) {
                try {
                    if (realValue <= Double.parseDouble((String) itemMap.get("attr_value"))) {
                        result = itemClickListener.settingAdapter.context.getString(R.string.more_than_jpmax);
                        break;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo(e.toString());
                }
            } else if (code == 10035 && "10034".equals(itemMap.get("attr_id"))) {
                try {
                    if (realValue > Double.parseDouble((String) itemMap.get("attr_value"))) {
                        result = itemClickListener.settingAdapter.context.getString(R.string.more_than_jpmin);
                        break;
                    }
                } catch (Exception e) {
                    LogUtils.logInfo(e.toString());
                }
            } else if (code == 10034) {
                if ("12508".equals(itemMap.get("attr_id"))) {
                    try {
                        if (realValue >= Double.parseDouble((String) itemMap.get("attr_value"))) {
                            result = itemClickListener.settingAdapter.context.getString(R.string.more_than_jpmax);
                            break;
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                }
                if ("10035".equals(itemMap.get("attr_id"))) {
                    try {
                        if (realValue < Double.parseDouble((String) itemMap.get("attr_value"))) {
                            result = itemClickListener.settingAdapter.context.getString(R.string.more_than_jpmin);
                            break;
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                }

            }
        }
        return result;
    }

    /**
     * Hides the keyboard through the adapter's context rather than the current activity, then
     * leaves the write to ValidateThread; the caller dismisses the dialog.
     */
    private void writeSettingAsync(EditText et, String attrName, int register, int addrLength, int dataLength, String realValue) {
        InputMethodManager imm = (InputMethodManager)
                itemClickListener.settingAdapter.context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
        ValidateThread validateThread = new ValidateThread(this, et, attrName, register, addrLength, dataLength, realValue);
        validateThread.start();
    }

    /**
     * Copies the attr_value of the 42111/40087 row into lowerBound and that of the 42110/40086 row
     * into upperBound. If several rows match, the last one wins, and a missing or non-numeric
     * value keeps the old bound. A row without a parseable register counts as 0 and matches
     * neither.
     */
    private void updateLimitValues() {
        for (int i = 0; i < itemClickListener.settingAdapter.itemList.size(); i++) {
            HashMap<?, ?> itemMap = itemClickListener.settingAdapter.itemList.get(i);
            int reg = 0;
            try {
                reg = Integer.parseInt((String) itemMap.get("register"));
            } catch (NumberFormatException e) {
                LogUtils.logInfo("get register error 2" + e.getMessage());
            }
            if ("42111".equals("" + reg) || "40087".equals("" + reg)) {
                try {
                    // Logs the bound as it was before this row overwrites it.
                    LogUtils.logInfo("tempValue42111:" + itemClickListener.lowerBound);
                    itemClickListener.lowerBound = Double.parseDouble((String) itemMap.get("attr_value"));
                } catch (NumberFormatException | NullPointerException e) {
                    LogUtils.logInfo("get register error 3" + e.getMessage());
                }
            }
            if ("42110".equals("" + reg) || "40086".equals("" + reg)) {
                try {
                    LogUtils.logInfo("tempValue42110:" + itemClickListener.upperBound);
                    itemClickListener.upperBound = Double.parseDouble((String) itemMap.get("attr_value"));
                } catch (NumberFormatException | NullPointerException e) {
                    LogUtils.logInfo("get register error 4" + e.getMessage());
                }
            }
        }
    }

    /**
     * Maps an attribute id to one neighbour check and turns the returned string resource id into
     * text. A result of -1, or an id outside the switch, gives null, so the caller goes on.
     */
    private String getProtectionMessage(double input, int reg) {
        int strId = -1;
        switch (reg) {
            case 12045:
                strId = checkOVLevel2(input, strId);
                break;
            case 12047:
                strId = checkOVLevel1And3(input, strId);
                break;
            case 12049:
                strId = checkUVLevel2(input, strId);
                break;
            case 12051:
                strId = checkUVLevel1And3(input, strId);
                break;
            case 12053:
                strId = checkProtectTimeLevel2(input, strId);
                break;
            case 12055:
                strId = checkProtectTimeLevel1(input, strId);
                break;
            case 12057:
                strId = checkUFProtectTimeLevel2(input, strId);
                break;
            case 12059:
                strId = checkUFProtectTimeLevel1(input, strId);
                break;
            case 12063:
                strId = checkOverVoltLevel2(input, strId);
                break;
            case 12064:
                strId = checkOverVoltLevel1And3(input, strId);
                break;
            case 12065:
                strId = checkUnderVoltLevel2(input, strId);
                break;
            case 12066:
                strId = checkUnderVoltLevel1And3(input, strId);
                break;
            case 12067:
                strId = checkOverFreqLevel2(input, strId);
                break;
            case 12068:
                strId = checkOverFreqLevel1(input, strId);
                break;
            case 12069:
                strId = checkUnderFreqLevel2(input, strId);
                break;
            case 12070:
                strId = checkUnderFreqLevel1(input, strId);
                break;
            case 14016:
                strId = checkOverVoltLevel2And4(input, strId);
                break;
            case 14017:
                strId = checkOVProtectTimeLevel2And4(input, strId);
                break;
            case 14018:
                strId = checkOverVoltLevel3(input, strId);
                break;
            case 14019:
                strId = checkOVProtectTimeLevel3(input, strId);
                break;
            case 14020:
                strId = checkUnderVoltLevel2And4(input, strId);
                break;
            case 14021:
                strId = checkUVProtectTimeLevel2And4(input, strId);
                break;
            case 14022:
                strId = checkUnderVoltLevel3(input, strId);
                break;
            case 14023:
                strId = checkUVProtectTimeLevel3(input, strId);
                break;
            default:
                break;
        }
        String info = null;
        if (strId != -1) {
            info = itemClickListener.settingAdapter.context.getResources().getString(strId);
        }
        return info;
    }

    /**
     * Each check below compares input with one or two cached regValue fields on the adapter. On a
     * violation it returns a message id, otherwise the strId it was given. A cached -1.0 skips
     * that comparison. Example: with regValue12053 at 0.2, 0.3 returns the message and 0.2 passes.
     */
    private int checkProtectTimeLevel1(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12053 && input > itemClickListener.settingAdapter.regValue12053) {
            return R.string.less_than_Level_1OFprotectiontime;
        }
        return strId;
    }

    private int checkProtectTimeLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12055 && input < itemClickListener.settingAdapter.regValue12055) {
            return R.string.more_than_Level_2OFprotectiontime;
        }
        return strId;
    }

    /**
     * For id 12059 the value may not exceed regValue12057; checkUFProtectTimeLevel2 keeps id 12057
     * at or above regValue12059.
     */
    private int checkUFProtectTimeLevel1(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12057 && input > itemClickListener.settingAdapter.regValue12057) {
            return R.string.less_than_Level_1UFprotectiontime;
        }
        return strId;
    }

    private int checkUFProtectTimeLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12059 && input < itemClickListener.settingAdapter.regValue12059) {
            return R.string.more_than_Level_2UFprotectiontime;
        }
        return strId;
    }

    private int checkUnderFreqLevel1(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12069 && input > itemClickListener.settingAdapter.regValue12069) {
            return R.string.less_than_Level_1UnderFreq;
        }
        return strId;
    }

    private int checkUnderFreqLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12070 && input < itemClickListener.settingAdapter.regValue12070) {
            return R.string.more_than_Level_2UnderFreq;
        }
        return strId;
    }

    /**
     * For id 12068 the value must be at least regValue12067; checkOverFreqLevel2 keeps id 12067 at
     * or below regValue12068.
     */
    private int checkOverFreqLevel1(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12067 && input < itemClickListener.settingAdapter.regValue12067) {
            return R.string.more_than_Level_1OverFreq;
        }
        return strId;
    }

    private int checkOverFreqLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12068 && input > itemClickListener.settingAdapter.regValue12068) {
            return R.string.less_than_Level_2OverFreq;
        }
        return strId;
    }

    private int checkUVProtectTimeLevel3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue14021 && input > itemClickListener.settingAdapter.regValue14021) {
            return R.string.less_than_Level_3UVprotectiontime;
        }
        return strId;
    }

    /**
     * The two bounds are tried in order, and only the first violation is reported. Example: with
     * regValue12051 at 3 and regValue14023 at 1, 4 gives the level-2 message, 0.5 the level-4
     * message, and 2 passes.
     */
    private int checkUVProtectTimeLevel2And4(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12051 && input > itemClickListener.settingAdapter.regValue12051) {
            return R.string.less_than_Level_2UVprotectiontime;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14023 && input < itemClickListener.settingAdapter.regValue14023) {
            return R.string.more_than_Level_4UVprotectiontime;
        }
        return strId;
    }

    /**
     * Used for id 12051: it must be at most regValue12049, then at least regValue14021.
     */
    private int checkUVLevel1And3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12049 && input > itemClickListener.settingAdapter.regValue12049) {
            return R.string.less_than_Level_1UVprotectiontime;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14021 && input < itemClickListener.settingAdapter.regValue14021) {
            return R.string.more_than_Level_3UVprotectiontime;
        }
        return strId;
    }

    private int checkUVLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12051 && input < itemClickListener.settingAdapter.regValue12051) {
            return R.string.more_than_Level_2UVprotectiontime;
        }
        return strId;
    }

    /**
     * For id 14023, capped by regValue14021 here; id 14021 in turn is capped by regValue12051 and
     * floored by regValue14023 in checkUVProtectTimeLevel2And4.
     */
    private int checkOVProtectTimeLevel3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue14017 && input > itemClickListener.settingAdapter.regValue14017) {
            return R.string.less_than_Level_3OVprotectiontime;
        }
        return strId;
    }

    private int checkOVProtectTimeLevel2And4(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12047 && input > itemClickListener.settingAdapter.regValue12047) {
            return R.string.less_than_Level_2OVprotectiontime;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14019 && input < itemClickListener.settingAdapter.regValue14019) {
            return R.string.more_than_Level_4OVprotectiontime;
        }
        return strId;
    }

    /**
     * Used for id 12047: at most regValue12045, then at least regValue14017;
     * checkOVProtectTimeLevel3 uses regValue14017 as the upper limit for id 14019.
     */
    private int checkOVLevel1And3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12045 && input > itemClickListener.settingAdapter.regValue12045) {
            return R.string.less_than_Level_1OVprotectiontime;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14017 && input < itemClickListener.settingAdapter.regValue14017) {
            return R.string.more_than_Level_3OVprotectiontime;
        }
        return strId;
    }

    private int checkOVLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12047 && input < itemClickListener.settingAdapter.regValue12047) {
            return R.string.more_than_Level_2OVprotectiontime;
        }
        return strId;
    }

    /**
     * Used for id 12066: at most regValue12065, then at least regValue14020; the same
     * regValue14020 caps id 14022 in checkUnderVoltLevel3.
     */
    private int checkUnderVoltLevel1And3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12065 && input > itemClickListener.settingAdapter.regValue12065) {
            return R.string.less_than_Level_1UnderVolt;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14020 && input < itemClickListener.settingAdapter.regValue14020) {
            return R.string.more_than_Level_3UnderVolt;
        }
        return strId;
    }

    private int checkUnderVoltLevel2And4(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12066 && input > itemClickListener.settingAdapter.regValue12066) {
            return R.string.less_than_Level_2UnderVolt;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14022 && input < itemClickListener.settingAdapter.regValue14022) {
            return R.string.more_than_Level_4UnderVolt;
        }
        return strId;
    }

    private int checkUnderVoltLevel3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue14020 && input > itemClickListener.settingAdapter.regValue14020) {
            return R.string.less_than_Level_3UnderVolt;
        }
        return strId;
    }

    private int checkUnderVoltLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12066 && input < itemClickListener.settingAdapter.regValue12066) {
            return R.string.more_than_Level_2UnderVolt;
        }
        return strId;
    }

    /**
     * Unlike the under-voltage pairs, the lower bound (regValue12063) is tested before the upper
     * bound (regValue14016); this applies to id 12064.
     */
    private int checkOverVoltLevel1And3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12063 && input < itemClickListener.settingAdapter.regValue12063) {
            return R.string.more_than_Level_1OverVolt;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14016 && input > itemClickListener.settingAdapter.regValue14016) {
            return R.string.less_than_Level_3OverVolt;
        }
        return strId;
    }

    private int checkOverVoltLevel3(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue14016 && input < itemClickListener.settingAdapter.regValue14016) {
            return R.string.more_than_Level_3OverVolt;
        }
        return strId;
    }

    /**
     * Used for id 14016: at least regValue12064, then at most regValue14018.
     */
    private int checkOverVoltLevel2And4(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12064 && input < itemClickListener.settingAdapter.regValue12064) {
            return R.string.more_than_Level_2OverVolt;
        } else if (-1.0 != itemClickListener.settingAdapter.regValue14018 && input > itemClickListener.settingAdapter.regValue14018) {
            return R.string.less_than_Level_4OverVolt;
        }
        return strId;
    }

    /**
     * For id 12063 the value may not exceed regValue12064, mirroring checkOverVoltLevel1And3,
     * which keeps id 12064 at or above regValue12063.
     */
    private int checkOverVoltLevel2(double input, int strId) {
        if (-1.0 != itemClickListener.settingAdapter.regValue12064 && input > itemClickListener.settingAdapter.regValue12064) {
            return R.string.less_than_Level_2OverVolt;
        }
        return strId;
    }

    /**
     * Dismisses first and starts WriteParamThread before hiding the keyboard; unlike
     * writeRegister, no progress message is shown here.
     */
    final void writeAttribute(EditText et, String paramCode, String attrName, int register, int addrLength, int dataLength, String realValue) {
        dismiss();
        WriteParamThread writeParamThread = new WriteParamThread(this, realValue, dataLength, et, register, addrLength, paramCode,
                attrName);
        writeParamThread.start();
        InputMethodManager imm = (InputMethodManager)
                InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0); // hide the soft keyboard
    }

    @Override
    public void onLeftClick() {
        // Hides the keyboard of the editText given in the constructor before the base handler
        // runs.
        InputMethodManager imm = (InputMethodManager)
                InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0); //Hide softkeyboard
        super.onLeftClick();
    }

    /**
     * For any other register, isInRange is returned unchanged. For 42321 and 40122 it is ignored
     * and replaced by the bounds test. Example: 0.8, 1 and -0.8 pass; -1, 0.79 and "abc" fail.
     */
    private boolean checkValue(int register, String value, boolean isInRange) {
        boolean checkValResult = isInRange;
        double valueDou;
        // power factor limits accept only 0.8..1 or -1..-0.8 (excluding -1)
        if (42321 == register || 40122 == register) {
            // Both branches apply the same bounds, with the comparisons written in a different
            // order.
            if (42321 == register) {
                try {
                    valueDou = Double.parseDouble(value);
                    boolean dataFlag = (valueDou <= 1D && valueDou >= 0.8D)
                            || (valueDou > -1D && valueDou <= -0.8D);
                    if (dataFlag) {
                        checkValResult = true;
                    } else {
                        checkValResult = false;
                    }
                } catch (NumberFormatException nfe) {
                    LogUtils.logInfo("input data error 1" + value);
                    checkValResult = false;
                }
            } else {
                try {
                    valueDou = Double.parseDouble(value);
                    boolean dataFlag = (valueDou >= 0.8D && valueDou <= 1D)
                            || (valueDou <= -0.8D && valueDou > -1D);
                    if (dataFlag) {
                        checkValResult = true;
                    } else {
                        checkValResult = false;
                    }
                } catch (NumberFormatException nfe) {
                    LogUtils.logInfo("input data error 1" + value);
                    checkValResult = false;
                }
            }
        }
        return checkValResult;
    }

    /**
     * Registers 42110/40086 are compared with lowerBound and 42111/40087 with upperBound in
     * onRightClick.
     */
    private boolean isLimitRegister(int register) {
        return 42110 == register || 42111 == register
                || 40086 == register || 40087 == register;
    }
}
