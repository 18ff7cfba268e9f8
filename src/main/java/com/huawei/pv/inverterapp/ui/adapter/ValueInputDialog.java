/*
 * Dialog for entering one numeric parameter value, tied to the SettingAdapter.EditClickListener
 * that opened it. It reads attribute ids, range text and limit values from that listener and its
 * adapter. Pressing the right button runs checks in order: empty input, numeric parse, the
 * "U"-separated range text, paired temperature registers, per-attribute level limits, the
 * 12736/12737 pair, and IpValueValidator. The first failure shows a toast and returns. A value
 * that passes goes one of three ways: it is posted as an ElectricityCheckTask, sent to a
 * ConfirmDialog when zero is entered for two ids, or posted as a ParamWriteTask after the keyboard
 * is hidden and the dialog dismissed.
 */
package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.IpValueValidator;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.HashMap;

class ValueInputDialog extends CustomViewDialog {
    /**
     * Supplies the id, length and range strings, rangeHint and the adapter; this dialog also
     * writes rangeHint, minRange and currentValue back into it.
     */
    final SettingAdapter.EditClickListener editClickListener;

    /**
     * Must be the field inside bodyView. Its text is the value being set, and its window token is
     * used to hide the keyboard.
     */
    final EditText valueEdit;

    ValueInputDialog(SettingAdapter.EditClickListener editClickListener,
                     Context context, String title, View bodyView,
                     String leftButton, String rightButton, boolean isDimensional, boolean isFullWindow, EditText editText) {
        super(context, title, bodyView, leftButton, rightButton, isDimensional, isFullWindow);
        this.editClickListener = editClickListener;
        this.valueEdit = editText;
    }

    @Override
    public void onRightClick() {
        // The base handling runs before any validation below.
        super.onRightClick();
        // These parses run before the empty-input check, so a non-numeric id string throws
        // NumberFormatException out of this method.
        int attrId = Integer.parseInt(editClickListener.attrId);
        int attr2Id = Integer.parseInt(editClickListener.attrId2);
        int attrLen = Integer.parseInt(editClickListener.addrLength);
        int attrRange = Integer.parseInt(editClickListener.attrRange);
        String attrVal = valueEdit.getText().toString();
        LogUtils.logInfo("to set value:" + attrVal + ",valRange:" + editClickListener.rangeHint);

        if (TextUtils.isEmpty(attrVal)) {
            ToastUtil.showToast(editClickListener.adapter.context.getResources().getString(R.string.input_value_msg));
            return;
        }
        double dbValue;
        try {
            // Parsed from the EditText again rather than from attrVal; both hold the same text.
            dbValue = Double.parseDouble(valueEdit.getText().toString());
        } catch (NumberFormatException exp) {
            LogUtils.logInfo("input data error NumberFormatException:" + exp.getMessage());
            String str =
                editClickListener.adapter.context.getResources().getString(R.string.range_msg)
                    + "(" + editClickListener.rangeHint + ")";
            ToastUtil.showToast(str);
            return;
        }
        // Trimmed after the parse-failure toast above, which shows the untrimmed hint; checkValue
        // and the range split use the trimmed one.
        editClickListener.rangeHint = InverterConfig.trimToEmpty(editClickListener.rangeHint);
        String checkMessage = checkValue(attr2Id, dbValue);
        if (!TextUtils.isEmpty(checkMessage)) {
            ToastUtil.showToast(checkMessage);
            return;
        }
        // Runs after the numeric checks and is given the adapter's whole data list, so it can
        // compare the entry with other rows.
        String msg = new IpValueValidator(editClickListener.adapter.context).validate(editClickListener.adapter.dataList, attrId, attrVal, editClickListener.attrName);
        if (!TextUtils.isEmpty(msg)) {
            ToastUtil.showToast(msg);
            return;

        }
        // These two attr2Id values skip the zero confirmation and boundary checks; the entered
        // text is passed as both the new and the old value.
        if (42728 == attr2Id || 40243 == attr2Id) {
            sendSetCommand(editClickListener.attrName, attrId, attr2Id, attrLen, attrRange, attrVal, attrVal);

        } else if (0.0 == dbValue
            && ("14126".equals(editClickListener.attrId) || "14127".equals(editClickListener.attrId))) {
            // Reached only for an exact 0.0 on ids "14126" and "14127": "0.00" qualifies, "0.01"
            // does not. The initial message is then replaced by the branch that matches.
            String message = editClickListener.adapter.activity.getResources().getString(R.string.plc_box_set_zero);
            if ("14126".equals(editClickListener.attrId)) {
                message = editClickListener.adapter.activity.getResources().getString(R.string.plc_box_set_zero);
            } else if ("14127".equals(editClickListener.attrId)) {
                message = editClickListener.adapter.activity.getResources().getString(R.string.plc_winding_set_zero);
            }
            // An earlier setting dialog still showing is dismissed before the field is replaced,
            // so the adapter tracks one at a time.
            if (editClickListener.adapter.settingDialog != null
                && editClickListener.adapter.settingDialog.isShowing()) {
                editClickListener.adapter.settingDialog.dismiss();
            }
            ((InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                valueEdit.getWindowToken(), 0);
            // The confirmation gets this dialog and the parsed ids so it can carry the write on;
            // it cannot be cancelled by an outside touch or back, and this dialog is not dismissed
            // on this path.
            editClickListener.adapter.settingDialog =
                new ConfirmDialog(this, editClickListener.adapter.activity, message, true, true, attrId, attr2Id, attrLen,
                    attrRange, attrVal);
            editClickListener.adapter.settingDialog.setCanceledOnTouchOutside(false);
            editClickListener.adapter.settingDialog.setCancelable(false);
            editClickListener.adapter.settingDialog.show();

        } else {
            try {
                // Parsed once more. Any exception here, including one from getBoundaryMessage, is
                // only logged, and the write still goes ahead.
                double value = Double.parseDouble(attrVal);
                if (DeviceCapabilityService.isSpecialCodeC(attrId)) {
                    String msgd = null;
                    // Only these three ids get a boundary message, even when isSpecialCodeC
                    // accepts other ids.
                    switch (attrId) {
                        case 12508:
                        case 10034:
                        case 10035:
                            msgd = editClickListener.adapter.getBoundaryMessage(value, attrId);
                            break;
                        default:
                            break;
                    }
                    if (!TextUtils.isEmpty(msgd)) {
                        ToastUtil.showToast(msgd);
                        return;
                    }
                }
            } catch (Exception e) {
                LogUtils.logInfo(e.toString());
            }
            ((InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                valueEdit.getWindowToken(), 0);
            // The keyboard is hidden while the dialog's window token still exists, then the dialog
            // closes before the write is queued.
            dismiss();
            postSetCommand(editClickListener.attrName, attrId, attr2Id, attrLen, attrRange, attrVal, attrVal);
        }
    }

    /**
     * Uses the adapter context's input method service, whereas the other paths use the current
     * activity. The check task is posted to the send/receive handler, not run inline.
     */
    private void sendSetCommand(String attrName, int attrId, int attr2Id, int attrLen, int attrRange, String attrVal, String attrOldVal) {
        ((InputMethodManager) editClickListener.adapter.context
            .getSystemService(Context.INPUT_METHOD_SERVICE))
            .hideSoftInputFromWindow(valueEdit.getWindowToken(), 0);
        MyApplication.getInstance().getSendRecvHandler().post(new ElectricityCheckTask(this, attrOldVal, attrRange,  attrName, attrId, attr2Id, attrLen, attrVal));
    }

    @Override
    public void onLeftClick() {
        ((InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
            valueEdit.getWindowToken(), 0);

        // The keyboard is hidden first, while the window token is still valid.
        super.onLeftClick();
    }

    /**
     * paramValue is used only by the near-one branch; the range branch reads the EditText text
     * again.
     */
    private boolean isValueAcceptable(int attr2Id, double paramValue) {
        boolean acceptable = false;

        // Refreshes minRange and currentValue from dataList on every check, so the paired-register
        // test in checkValue compares against current row values.
        updateTempLimits();

        // These two ids ignore rangeHint and accept only magnitudes near 1: 0.9 and -0.85 pass,
        // 0.5 fails.
        if (42321 == attr2Id || attr2Id == 40122) {
            acceptable = isNearOne(paramValue);
        } else {
            // The hint may join several ranges with "U"; the OR over segments accepts a value that
            // falls inside any one of them.
            String[] ranges = editClickListener.rangeHint.split("U");
            for (String range : ranges) {
                acceptable |= AttrRangeService.isValueInRange(range, valueEdit.getText().toString());
            }
        }

        return acceptable;
    }

    /**
     * Scans every row; if several rows share a register, the last one read wins.
     */
    private void updateTempLimits() {
        for (int i = 0; i < editClickListener.adapter.dataList.size(); i++) {
            HashMap<String, String> map =
                editClickListener.adapter.dataList.get(i);

            int register;

            try {
                // A missing or non-numeric register parses as 0 through the catch, and 0 matches
                // none of the tests below.
                register = Integer.parseInt(map.get("register"));
            } catch (NumberFormatException exp) {
                LogUtils.logInfo("get register error 2" + exp.getMessage());
                register = 0;
            }
            // Registers 42111/40087 feed minRange and 42110/40086 feed currentValue. A missing or
            // unparsable attr_value is caught and leaves the previous value in place.
            if ("42111".equals("" + register) || "40087".equals("" + register)) {
                try {
                    // Logs the old value before it is overwritten.
                    LogUtils.logInfo("tempValue42111:" + editClickListener.minRange);
                    editClickListener.minRange =
                        Double.parseDouble(map.get("attr_value"));
                } catch (NumberFormatException | NullPointerException exp) {
                    LogUtils.logInfo("get register error 3" + exp.getMessage());
                }
            }
            if ("42110".equals("" + register) || "40086".equals("" + register)) {
                try {
                    LogUtils.logInfo("tempValue42110:" + editClickListener.currentValue);
                    editClickListener.currentValue =
                        Double.parseDouble(map.get("attr_value"));
                } catch (NumberFormatException | NullPointerException exp) {
                    LogUtils.logInfo("get register error 4" + exp.getMessage());
                }
            }
        }
    }

    /**
     * Returns null when every check passes; otherwise returns the message from the first failing
     * check, in this order: range, paired temperature registers, level limits, then the
     * 12736/12737 pair.
     */
    private String checkValue(int attr2Id, double dbValue) {

        boolean isOk = isValueAcceptable(attr2Id, dbValue);
        int attrId = Integer.parseInt(editClickListener.attrId);
        if (!isOk) {
            // For 47416, an out-of-range value above the adapter's maxRangeValue gets the capacity
            // message; a low value, or any other id, gets the generic range text with the hint.
            if (47416 == attr2Id) {
                if (dbValue > Double.parseDouble(editClickListener.adapter.maxRangeValue)) {
                    return editClickListener.adapter.context.getResources().getString(R.string.action_control_biger_than_eclctric,
                        editClickListener.adapter.context.getResources().getString(R.string.active_fixed_time),
                        editClickListener.adapter.context.getResources().getString(R.string.electric_station_capacity)
                    );
                } else {
                    return editClickListener.adapter.context.getString(R.string.range_msg)
                        + "(" + editClickListener.rangeHint + ")";
                }
            }else {
                return editClickListener.adapter.context.getString(R.string.range_msg)
                    + "(" + editClickListener.rangeHint + ")";
            }
        }
        // Entries for 42110/40086 must stay below minRange, and entries for 42111/40087 must stay
        // above currentValue. For example, with the 42111 row at 50, entering 50 for 42110 fails
        // because 50 >= 50.
        if (isTempRegister(attr2Id)) {
            boolean lessThanTenPercent42110 = (42110 == attr2Id
                || 40086 == attr2Id)
                && dbValue >= editClickListener.minRange;
            boolean biggerThanTenPercent42111 = (42111 == attr2Id
                || 40087 == attr2Id)
                && dbValue <= editClickListener.currentValue;
            if (lessThanTenPercent42110 || biggerThanTenPercent42111) {
                return editClickListener.adapter.context.getString(R.string.more_than_set);
            }
        }
        // Range-A ids get a level-limit message. Among special-B ids only 12736 and 12737 are
        // compared with each other, and any other special-B id returns null.
        if (DeviceCapabilityService.isInRangeA(attrId)) {
            return getLimitMessage(dbValue, attrId);
        } else if (DeviceCapabilityService.isSpecialCodeB(attrId)) {
            if (12736 == attrId) {
                return checkPairedLimit(dbValue, attrId, "12737");
            } else if (12737 == attrId) {
                return checkPairedLimit(dbValue, attrId, "12736");
            }
        }
        return null;
    }

    /**
     * Stops at the first row whose attr_id equals target. 12736 must stay below that row's value
     * and 12737 above it: with 12737 at 20, entering 20 for 12736 fails. A missing partner row or
     * an unparsable value gives null.
     */
    private String checkPairedLimit(double value, int attrId, String target) {

        for (int i = 0; i < editClickListener.adapter.dataList.size(); i++) {
            HashMap<String, String> map = editClickListener.adapter.dataList.get(i);
            if (map == null) {
                continue;
            }
            if (target.equals(map.get("attr_id"))) {
                if (12736 == attrId) {
                    try {
                        double compareValue = Double.parseDouble(map.get("attr_value"));
                        if (value >= compareValue) {
                            return editClickListener.adapter.context.getString(R.string.more_than_set);
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                } else {
                    try {
                        if (12737 == attrId) {
                            double compareValue = Double.parseDouble(map.get("attr_value"));
                            if (value <= compareValue) {
                                return editClickListener.adapter.context.getString(R.string.more_than_set);
                            }
                        }
                    } catch (Exception e) {
                        LogUtils.logInfo(e.toString());
                    }
                }
                break;
            }
        }
        return null;
    }

    /**
     * 获取提示信息
     */
    private String getLimitMessage(double dbValue, int attrId) {
        // -1 means no message. Each helper returns it unchanged unless its limit is broken, and
        // ids outside the switch return null.
        int valMsgId = -1;
        switch (attrId) {
            case 12045:
                valMsgId = checkOvTimeLevel2(dbValue, valMsgId);
                break;
            case 12047:
                valMsgId = checkOvLevel1And3(dbValue, valMsgId);
                break;
            case 12049:
                valMsgId = checkUvTimeLevel2(dbValue, valMsgId);
                break;
            case 12051:
                valMsgId = checkUvLevel1And3(dbValue, valMsgId);
                break;
            case 12053:
                valMsgId = checkOfTimeLevel2(dbValue, valMsgId);
                break;
            case 12055:
                valMsgId = checkOfTimeLevel1(dbValue, valMsgId);
                break;
            case 12057:
                valMsgId = checkUfTimeLevel2(dbValue, valMsgId);
                break;
            case 12059:
                valMsgId = checkUfTimeLevel1(dbValue, valMsgId);
                break;
            case 12063:
                valMsgId = checkOverVoltLevel2(dbValue, valMsgId);
                break;
            case 12064:
                valMsgId = checkOverVoltLevel1And3(dbValue, valMsgId);
                break;
            case 12065:
                valMsgId = checkUnderVoltLevel2(dbValue, valMsgId);
                break;
            case 12066:
                valMsgId = checkUnderVoltLevel1And3(dbValue, valMsgId);
                break;
            case 12067:
                valMsgId = checkOverFreqLevel2(dbValue, valMsgId);
                break;
            case 12068:
                valMsgId = checkOverFreqLevel1(dbValue, valMsgId);
                break;
            case 12069:
                valMsgId = checkUnderFreqLevel2(dbValue, valMsgId);
                break;
            case 12070:
                valMsgId = checkUnderFreqLevel1(dbValue, valMsgId);
                break;
            case 14016:
                valMsgId = checkOverVoltLevel2And4(dbValue, valMsgId);
                break;
            case 14017:
                valMsgId = checkOvLevel2And4(dbValue, valMsgId);
                break;
            case 14018:
                valMsgId = checkOverVoltLevel3(dbValue, valMsgId);
                break;
            case 14019:
                valMsgId = checkOvTimeLevel3(dbValue, valMsgId);
                break;
            case 14020:
                valMsgId = checkUnderVoltLevel2And4(dbValue, valMsgId);
                break;
            case 14021:
                valMsgId = checkUvLevel2And4(dbValue, valMsgId);
                break;
            case 14022:
                valMsgId = checkUnderVoltLevel3(dbValue, valMsgId);
                break;
            case 14023:
                valMsgId = checkUvTimeLevel3(dbValue, valMsgId);
                break;
            default:
                break;
        }
        if (valMsgId != -1) {
            return editClickListener.adapter.context.getResources().getString(valMsgId);
        } else {
            return null;
        }
    }

    private int checkOfTimeLevel1(double dbValue, int valMsgId) {
        // Every helper skips a limit whose adapter value is -1.0. It returns a less_than message
        // when the entry is above an upper limit and a more_than message when it is below a lower
        // limit. For example, with level1OFProTime at 0.2, an entry of 0.3 gets
        // less_than_Level_1OFprotectiontime.
        if (-1.0 != editClickListener.adapter.level1OFProTime && dbValue > editClickListener.adapter.level1OFProTime) {
            valMsgId = R.string.less_than_Level_1OFprotectiontime;
        }
        return valMsgId;
    }

    private int checkOfTimeLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2OFProTime && dbValue < editClickListener.adapter.level2OFProTime) {
            valMsgId = R.string.more_than_Level_2OFprotectiontime;
        }
        return valMsgId;
    }

    private int checkUfTimeLevel1(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level1UFProTime && dbValue > editClickListener.adapter.level1UFProTime) {
            valMsgId = R.string.less_than_Level_1UFprotectiontime;
        }
        return valMsgId;
    }

    private int checkUfTimeLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2UFProTime && dbValue < editClickListener.adapter.level2UFProTime) {
            valMsgId = R.string.more_than_Level_2UFprotectiontime;
        }
        return valMsgId;
    }

    private int checkUnderFreqLevel1(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level1UnderFreq && dbValue > editClickListener.adapter.level1UnderFreq) {
            valMsgId = R.string.less_than_Level_1UnderFreq;
        }
        return valMsgId;
    }

    private int checkUnderFreqLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2UnderFreq && dbValue < editClickListener.adapter.level2UnderFreq) {
            valMsgId = R.string.more_than_Level_2UnderFreq;
        }
        return valMsgId;
    }

    private int checkOverFreqLevel1(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level1OverFreq && dbValue < editClickListener.adapter.level1OverFreq) {
            valMsgId = R.string.more_than_Level_1OverFreq;
        }
        return valMsgId;
    }

    private int checkOverFreqLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2OverFreq && dbValue > editClickListener.adapter.level2OverFreq) {
            valMsgId = R.string.less_than_Level_2OverFreq;
        }
        return valMsgId;
    }

    private int checkUvTimeLevel3(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level3UVProTime && dbValue > editClickListener.adapter.level3UVProTime) {
            valMsgId = R.string.less_than_Level_3UVprotectiontime;
        }
        return valMsgId;
    }

    private int checkUvLevel2And4(double dbValue, int valMsgId) {
        // Two-sided helpers test the upper limit first, so when both limits are broken only the
        // upper message is returned.
        if (-1.0 != editClickListener.adapter.level2UVProTime && dbValue > editClickListener.adapter.level2UVProTime) {
            valMsgId = R.string.less_than_Level_2UVprotectiontime;
        } else if (-1.0 != editClickListener.adapter.level4UVProTime
            && dbValue < editClickListener.adapter.level4UVProTime) {
            valMsgId = R.string.more_than_Level_4UVprotectiontime;
        }
        return valMsgId;
    }

    private int checkUvLevel1And3(double dbValue, int valMsgId) {
        // adapter.defaultValue is the upper limit here and level3UVProTime is the lower one.
        if (-1.0 != editClickListener.adapter.defaultValue && dbValue > editClickListener.adapter.defaultValue) {
            valMsgId = R.string.less_than_Level_1UVprotectiontime;
        } else if (-1.0 != editClickListener.adapter.level3UVProTime
            && dbValue < editClickListener.adapter.level3UVProTime) {
            valMsgId = R.string.more_than_Level_3UVprotectiontime;
        }
        return valMsgId;
    }

    private int checkUvTimeLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2UVProTime && dbValue < editClickListener.adapter.level2UVProTime) {
            valMsgId = R.string.more_than_Level_2UVprotectiontime;
        }
        return valMsgId;
    }

    private int checkOvTimeLevel3(double dbValue, int valMsgId) {
        // stepValue is the upper limit here but the lower limit in checkOvLevel1And3.
        if (-1.0 != editClickListener.adapter.stepValue && dbValue > editClickListener.adapter.stepValue) {
            valMsgId = R.string.less_than_Level_3OVprotectiontime;
        }
        return valMsgId;
    }

    private int checkOvLevel2And4(double dbValue, int valMsgId) {
        // maxValue is the upper limit here but the lower limit in checkOvTimeLevel2.
        if (-1.0 != editClickListener.adapter.maxValue && dbValue > editClickListener.adapter.maxValue) {
            valMsgId = R.string.less_than_Level_2OVprotectiontime;
        } else if (-1.0 != editClickListener.adapter.level4OVProTime
            && dbValue < editClickListener.adapter.level4OVProTime) {
            valMsgId = R.string.more_than_Level_4OVprotectiontime;
        }
        return valMsgId;
    }

    private int checkOvLevel1And3(double dbValue, int valMsgId) {
        // minValue is the upper limit and stepValue the lower one.
        if (-1.0 != editClickListener.adapter.minValue && dbValue > editClickListener.adapter.minValue) {
            valMsgId = R.string.less_than_Level_1OVprotectiontime;
        } else if (-1.0 != editClickListener.adapter.stepValue && dbValue < editClickListener.adapter.stepValue) {
            valMsgId = R.string.more_than_Level_3OVprotectiontime;
        }
        return valMsgId;
    }

    private int checkOvTimeLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.maxValue && dbValue < editClickListener.adapter.maxValue) {
            valMsgId = R.string.more_than_Level_2OVprotectiontime;
        }
        return valMsgId;
    }

    private int checkUnderVoltLevel3(double dbValue, int valMsgId) {
        // level3UnderVolt is the upper limit here but the lower limit in checkUnderVoltLevel1And3.
        if (-1.0 != editClickListener.adapter.level3UnderVolt && dbValue > editClickListener.adapter.level3UnderVolt) {
            valMsgId = R.string.less_than_Level_3UnderVolt;
        }
        return valMsgId;
    }

    private int checkUnderVoltLevel2And4(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2UnderVolt && dbValue > editClickListener.adapter.level2UnderVolt) {
            valMsgId = R.string.less_than_Level_2UnderVolt;
        } else if (-1.0 != editClickListener.adapter.level4UnderVolt && dbValue < editClickListener.adapter.level4UnderVolt) {
            valMsgId = R.string.more_than_Level_4UnderVolt;
        }
        return valMsgId;
    }

    private int checkUnderVoltLevel1And3(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level1UnderVolt && dbValue > editClickListener.adapter.level1UnderVolt) {
            valMsgId = R.string.less_than_Level_1UnderVolt;
        } else if (-1.0 != editClickListener.adapter.level3UnderVolt && dbValue < editClickListener.adapter.level3UnderVolt) {
            valMsgId = R.string.more_than_Level_3UnderVolt;
        }
        return valMsgId;
    }

    private int checkUnderVoltLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2UnderVolt && dbValue < editClickListener.adapter.level2UnderVolt) {
            valMsgId = R.string.more_than_Level_2UnderVolt;
        }
        return valMsgId;
    }

    private int checkOverVoltLevel3(double dbValue, int valMsgId) {
        // level3OverVolt is the lower limit here but the upper limit in checkOverVoltLevel1And3.
        if (-1.0 != editClickListener.adapter.level3OverVolt && dbValue < editClickListener.adapter.level3OverVolt) {
            valMsgId = R.string.more_than_Level_3OverVolt;
        }
        return valMsgId;
    }

    private int checkOverVoltLevel2And4(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2OverVolt && dbValue < editClickListener.adapter.level2OverVolt) {
            valMsgId = R.string.more_than_Level_2OverVolt;
        } else if (-1.0 != editClickListener.adapter.level4OverVolt
            && dbValue > editClickListener.adapter.level4OverVolt) {
            valMsgId = R.string.less_than_Level_4OverVolt;
        }
        return valMsgId;
    }

    private int checkOverVoltLevel1And3(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level1OverVolt && dbValue < editClickListener.adapter.level1OverVolt) {
            valMsgId = R.string.more_than_Level_1OverVolt;
        } else if (-1.0 != editClickListener.adapter.level3OverVolt && dbValue > editClickListener.adapter.level3OverVolt) {
            valMsgId = R.string.less_than_Level_3OverVolt;
        }
        return valMsgId;
    }

    private int checkOverVoltLevel2(double dbValue, int valMsgId) {
        if (-1.0 != editClickListener.adapter.level2OverVolt && dbValue > editClickListener.adapter.level2OverVolt) {
            valMsgId = R.string.less_than_Level_2OverVolt;
        }
        return valMsgId;
    }

    /**
     * Package-visible, so other classes in this package can post the same write; the task runs on
     * the send/receive handler's thread, not in this call.
     */
    final void postSetCommand(String attrName, int attrId, int attr2Id, int attrLen, int attrRange, String attrVal, String attrOldVal) {
        MyApplication.getInstance().getSendRecvHandler().post(new ParamWriteTask(this, attrOldVal, attrRange, attr2Id, attrLen, attrVal, attrId, attrName));
    }

    private boolean isNearOne(double paramValue) {
        // Accepts [0.8, 1.0] and (-1.0, -0.8], so 1.0 passes but -1.0 fails.
        return (paramValue <= 1.0 && paramValue >= 0.8) || (paramValue > -1.0 && paramValue <= -0.8);
    }

    private boolean isTempRegister(int attr2Id) {
        // The four ids paired in checkValue, whose limits updateTempLimits reads from dataList.
        return (42110 == attr2Id
            || 42111 == attr2Id)
            || (40086 == attr2Id
            || 40087 == attr2Id);
    }
}
