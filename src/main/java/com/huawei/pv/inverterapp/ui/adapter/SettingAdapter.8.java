package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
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
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.BaseDialog;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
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

/**
 * 参数设置列表适配器
 */
public class SettingAdapter extends BaseAdapter {
    /**
     * 参数设置弹出框
     */
    TipDialog settingDialog;
    private TipDialog confirmDialog = null;
    private String currentValue2 = null;
    private PagedResult itemBean = null;
    /**
     * Every level threshold starts at -1.0, and the check methods treat -1.0 as unknown and skip
     * that bound. A threshold whose real value is -1.0 is therefore never enforced.
     */
    double minValue = -1.0;
    double maxValue = -1.0;
    double stepValue = -1.0;
    double level4OVProTime = -1.0;
    double defaultValue = -1.0;
    double level2UVProTime = -1.0;
    double level3UVProTime = -1.0;
    double level4UVProTime = -1.0;
    double level1OFProTime = -1.0;
    double level2OFProTime = -1.0;
    double level1UFProTime = -1.0;
    double level2UFProTime = -1.0;
    double level1OverVolt = -1.0;
    double level2OverVolt = -1.0;
    double level3OverVolt = -1.0;
    double level4OverVolt = -1.0;
    double level1UnderVolt = -1.0;
    double level2UnderVolt = -1.0;
    double level3UnderVolt = -1.0;
    double level4UnderVolt = -1.0;
    double level1OverFreq = -1.0;
    double level2OverFreq = -1.0;
    double level1UnderFreq = -1.0;
    double level2UnderFreq = -1.0;
    RotateAnimation rotateAnimation = null;
    /**
     * 异常配置信息
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>() {
        {
            // Each attribute id maps to a table from an integer value to a string resource. Only
            // 12298 is configured.
            put(12298, new HashMap<Integer, Integer>() {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };
    /**
     * 上下文
     */
    Context context;
    /**
     * 活动对象
     */
    Activity activity;
    /**
     * 数据列表
     */
    protected List<HashMap<String, String>> dataList;
    /**
     * 回调对象
     */
    Handler handler;
    /**
     * 寄存器读写服务
     */
    AttrRangeService dataService;

    /**
     * 弹框关闭时隐藏软键盘
     */
    private static class KeyboardDismissListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardDismissListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            ((InputMethodManager) InverterConfig.getCurrentActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * 设置项点击监听
     */
    private class EditClickListener implements View.OnClickListener {

        /**
         * 属性id
         */
        String attrId;

        /**
         * 地址
         */
        String attrId2;

        /**
         * 名称
         */
        String attrName;

        /**
         * 当前值
         */
        private String attrValue;
        /**
         * 当前值2
         */
        private String attrValue2;

        /**
         * 寄存器长度
         */
        String addrLength;

        /**
         * 倍率
         */
        String attrRange;

        /**
         * 当前值域范围
         */
        String rangeHint;

        /**
         * 弹出框
         */
        CustomViewDialog dialog;

        /**
         * 列表位置
         */
        int position = 0;
        /**
         * 定位帮助类
         */
        private LocationHelper converter = null;

        /**
         * 日期Dialog
         */
        private DatePickerDialog dateDialog = null;

        /**
         * 时间Dialog
         */
        private DatePickerDialog timeDialog = null;

        /**
         * 枚举值
         */
        List<String> valueList = null;

        /**
         * 最小阙值
         */
        double minRange = -1.0;

        /**
         * 当前值
         */
        double currentValue = -1.0;
        private int[] fieldIndexes;

        private void showEditDialog(final View content) {
            final EditText editText = (EditText) content.findViewById(R.id.setting_edit);
            dialog = new CustomViewDialog(context, attrName, content, context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
                @Override
                public void onRightClick() {
                    // super.onRightClick runs before any validation, so it also runs when the
                    // input is rejected.
                    super.onRightClick();
                    // These parse before any check. attrId, attrId2, addrLength and attrRange must
                    // be numeric, or the click throws.
                    final int attrIdInt = Integer.parseInt(attrId);
                    final int idValue2 = Integer.parseInt(attrId2);
                    final int addrLengthInt = Integer.parseInt(addrLength);
                    final int attrRangeInt = Integer.parseInt(attrRange);
                    final String value = editText.getText().toString();
                    LogUtils.logInfo("to set value:" + value + ",valRange:" + rangeHint);
                    // Empty input is rejected before parsing, so the user gets the "enter a value"
                    // toast rather than the range toast.
                    if (TextUtils.isEmpty(value)) {
                        ToastUtil.showToast(context.getResources().getString(R.string.input_value_msg));
                        return;
                    }
                    double doubleValue;
                    try {
                        doubleValue = Double.parseDouble(editText.getText().toString());
                    } catch (NumberFormatException e) {
                        LogUtils.logInfo("input data error NumberFormatException:" + e.getMessage());
                        // This toast uses rangeHint before it is trimmed below.
                        ToastUtil.showToast(context.getResources().getString(R.string.range_msg) + "("
                            + rangeHint + ")");
                        return;
                    }
                    // The range check and its error text both use the trimmed hint.
                    rangeHint = InverterConfig.trimOrEmpty(rangeHint);
                    String msg = validateValue(idValue2, doubleValue);
                    if (!TextUtils.isEmpty(msg)) {
                        ToastUtil.showToast(msg);
                        return;
                    }
                    ((InputMethodManager) InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    dismiss();
                    // 42728 and 40243 go through sendSetting, which checks the day energy and asks
                    // for confirmation. Every other register is written directly.
                    if ((42728 == idValue2) || (40243 == idValue2)) {
                        sendSetting(attrName, idValue2, addrLengthInt, attrRangeInt, value, value);
                    } else {
                        writeSetting(attrName, attrIdInt, idValue2, addrLengthInt, attrRangeInt, value, value);
                    }
                }

                @Override
                public void onLeftClick() {
                    ((InputMethodManager) InverterConfig.getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    super.onLeftClick();
                }

                private void sendSetting(final String name, final int registerAddress, final int regLength,
                    final int scale, final String valueKey, final String rawValue) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg), false);

                            try {
                                // readDayElectricity returns 0 when the read fails, is not
                                // successful or is not numeric. In that case only a negative value
                                // reaches the extra warning dialog.
                                double dayEle = readDayElectricity();
                                // Example: input "12.34" with scale 100 gives 1234.0 here. After
                                // roundTo with 3 it is divided back by the scale and formatted, so
                                // the comparison and the dialog text use the formatted value, not
                                // the raw input.
                                double tempNumber = Double.parseDouble(rawValue) * scale;
                                tempNumber = AttrRangeService.roundTo(tempNumber, 3);
                                final String value;
                                value = NumberFormatUtil.format(tempNumber / scale, scale);
                                // 调整值小于当日发电量时先弹框确认
                                if (Double.parseDouble(value) < dayEle) {
                                    ScreenAdapter screen1 = ScreenAdapter.getLandscape();
                                    final Dialog screenshotDialog1 = new BaseDialog(context, R.style.dialog);
                                    LayoutInflater inflaterScreenshot = LayoutInflater.from(context);
                                    View switchLayout = inflaterScreenshot.inflate(R.layout.edittext2_dialog, null);
                                    final LinearLayout lad = switchLayout.findViewById(R.id.mm_layout);
                                    TextView txtHint = (TextView) switchLayout.findViewById(R.id.dialog_title);
                                    txtHint.setText(context.getString(R.string.upgrade_hint));
                                    TextView txtMsg = (TextView) switchLayout.findViewById(R.id.content_txt);
                                    txtMsg.setVisibility(View.GONE);
                                    txtHint = (TextView) switchLayout.findViewById(R.id.tips_hint);
                                    txtHint.setText(context.getString(R.string.adjust_val) + value + " kWh < "
                                        + context.getString(R.string.day_electricity) + ":" + dayEle + "kWh");
                                    TextView txtTips = (TextView) switchLayout.findViewById(R.id.tips_content);
                                    txtTips.setVisibility(View.GONE);
                                    screenshotDialog1.setContentView(switchLayout);
                                    Button bottonY1 = (Button) switchLayout.findViewById(R.id.yes_button);
                                    screen1.adjustView(lad);
                                    bottonY1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            String setDialogWarn = context.getResources().getString(
                                                R.string.set_dialog_warn);
                                            final String sendThisCmd = context.getResources().getString(
                                                R.string.send_this_cmd);
                                            // The yes button leads to the same confirm dialog as
                                            // the direct path below, still with the raw input. The
                                            // warning dialog only adds a step in front of it.
                                            EditClickListener.this.showConfirmDialog(context, setDialogWarn,
                                                sendThisCmd, attrId2, FrameHead.getHead(), scale, valueKey, rawValue);
                                            screenshotDialog1.dismiss();
                                        }
                                    });
                                    Button bottonN1 = (Button) switchLayout.findViewById(R.id.no_button);
                                    bottonN1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            LogUtils.logInfo("####################noBt");
                                            screenshotDialog1.dismiss();
                                        }
                                    });
                                    screenshotDialog1.show();
                                } else {
                                    String setDialogWarn = context.getResources().getString(R.string.set_dialog_warn);
                                    final String sendThisCmd = context.getResources().getString(R.string.send_this_cmd);
                                    EditClickListener.this.showConfirmDialog(context, setDialogWarn, sendThisCmd,
                                        attrId2, FrameHead.getHead(), scale, valueKey, rawValue);
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            // Progress is hidden as soon as the dialogs are shown or a parse error
                            // is logged. It does not wait for the user's answer.
                            ProgressUtil.hideProgress();
                        }

                        private double readDayElectricity() {
                            try {
                                List<RegisterReadData> registerReadData = new ArrayList<RegisterReadData>();
                                // Device type "SUN8000V1" reads the day energy from its own
                                // register with scale 10. All other types use scale 100.
                                if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayEnergyRegisterV1(),
                                        "dayElectricity",
                                        2, 2, 10, ""));
                                } else {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayEnergyRegister(null),
                                        "dayElectricity",
                                        2, 2, 100, ""));
                                }
                                RegisterData registerData = new MultiRegisterReader().readWithRetry(activity,
                                    registerReadData);
                                if (registerData != null && registerData.isSuccess()) {
                                    return Double.parseDouble(
                                        (String) registerData.getCompoundReadsData().get("dayElectricity"));
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            return 0;
                        }

                    });
                }

                /**
                 * 校验输入值是否在允许范围内
                 */
                private boolean isValidInput(final int registerNumber, double inputValue) {
                    // The limit values are read again from dataList on every validation, so they
                    // reflect the list as it is shown now.
                    readRegisterValues();
                    // 42321 and 40122 are checked only against the fixed ratio ranges; rangeHint
                    // is ignored for them.
                    if ((42321 == registerNumber) || (40122 == registerNumber)) {
                        return isRatioValid(inputValue);
                    } else {
                        // This checks the text in the field, not inputValue.
                        return AttrRangeService.isValueInRange(rangeHint, editText.getText().toString());
                    }
                }

                /**
                 * fill minRange and currentValue
                 */
                private void readRegisterValues() {
                    for (int i = 0; i < dataList.size(); i++) {
                        HashMap<String, String> map = dataList.get(i);
                        int register = 0;
                        try {
                            // A row whose register is missing or not numeric counts as 0 and
                            // matches nothing.
                            register = Integer.parseInt(map.get("register"));
                        } catch (NumberFormatException e) {
                            LogUtils.logInfo("get register error 2" + e.getMessage());
                        }
                        // If several rows match, the last one wins. If parsing fails, minRange
                        // keeps its value from an earlier click.
                        if ("42111".equals("" + register) || "40087".equals("" + register)) {
                            try {
                                // This logs the value before it is replaced.
                                LogUtils.logInfo("tempValue42111:" + minRange);
                                minRange = Double.parseDouble(map.get("attr_value"));
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("get register error 3" + e.getMessage());
                            }
                        }
                        if ("42110".equals("" + register) || "40086".equals("" + register)) {
                            try {
                                LogUtils.logInfo("tempValue42110:" + currentValue);
                                currentValue = Double.parseDouble(map.get("attr_value"));
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("get register error 4" + e.getMessage());
                            }
                        }
                    }
                }

                /**
                 * 校验输入值, 返回错误提示, 无错误时返回null
                 */
                private String validateValue(final int registerNumber, double inputValue) {
                    // Order matters here. The range check runs first and also refreshes minRange
                    // and currentValue, which the pair rule below depends on.
                    boolean isValidInput = isValidInput(registerNumber, inputValue);
                    int attrIdInt = Integer.parseInt(attrId);
                    if (!isValidInput) {
                        return context.getString(R.string.range_msg) + "(" + rangeHint + ")";
                    }
                    // Pair rule: 42110/40086 must stay below minRange, the value last read for
                    // 42111/40087, and 42111/40087 must stay above currentValue, the value read
                    // for 42110/40086. Equal values are rejected on both sides.
                    if (isRegisterLimit(registerNumber) && (((42110 == registerNumber) || (40086 == registerNumber))
                        && (inputValue >= minRange))
                        || (((42111 == registerNumber) || (40087 == registerNumber)) && (inputValue <= currentValue))) {
                        return context.getString(R.string.more_than_set);
                    }
                    // Protection ids that have no case in getLevelMessage pass with no message.
                    if (isProtectionCode(attrIdInt)) {
                        return getLevelMessage(inputValue, attrIdInt);
                    }
                    return null;
                }

                /**
                 * 检查各级保护参数之间的大小关系, 返回错误提示, 无错误时返回null
                 */
                private String getLevelMessage(double inputValue, int attrIdInt) {
                    // -1 means no violation. Any resource id returned by a check replaces it.
                    int resultId = -1;
                    switch (attrIdInt) {
                        case 12045:
                            resultId = checkOvLevel2Min(inputValue, resultId);
                            break;
                        case 12047:
                            resultId = checkOvLevel1And3(inputValue, resultId);
                            break;
                        case 12049:
                            resultId = checkUvLevel2Min(inputValue, resultId);
                            break;
                        case 12051:
                            resultId = checkUvLevel1And3(inputValue, resultId);
                            break;
                        case 12053:
                            resultId = checkOvTime2(inputValue, resultId);
                            break;
                        case 12055:
                            resultId = checkOvTime1(inputValue, resultId);
                            break;
                        case 12059:
                            resultId = checkUfTime1(inputValue, resultId);
                            break;
                        case 12057:
                            resultId = checkUfTime2(inputValue, resultId);
                            break;
                        case 12063:
                            resultId = checkOverVolt2Min(inputValue, resultId);
                            break;
                        case 12064:
                            resultId = checkOverVolt1And3(inputValue, resultId);
                            break;
                        case 12065:
                            resultId = checkUnderVolt2Min(inputValue, resultId);
                            break;
                        case 12066:
                            resultId = checkUnderVolt1And3(inputValue, resultId);
                            break;
                        case 12067:
                            resultId = checkOverFreq2(inputValue, resultId);
                            break;
                        case 12068:
                            resultId = checkOverFreq1(inputValue, resultId);
                            break;
                        case 12069:
                            resultId = checkUnderFreq2(inputValue, resultId);
                            break;
                        case 12070:
                            resultId = checkUnderFreq1(inputValue, resultId);
                            break;
                        case 14016:
                            resultId = checkOverVolt2And4(inputValue, resultId);
                            break;
                        case 14017:
                            resultId = checkOvLevel2And4(inputValue, resultId);
                            break;
                        case 14018:
                            resultId = checkOverVolt3(inputValue, resultId);
                            break;
                        case 14019:
                            resultId = checkOvLevel3(inputValue, resultId);
                            break;
                        case 14020:
                            resultId = checkUnderVolt2And4(inputValue, resultId);
                            break;
                        case 14021:
                            resultId = checkUvLevel2And4(inputValue, resultId);
                            break;
                        case 14022:
                            resultId = checkUnderVolt3(inputValue, resultId);
                            break;
                        case 14023:
                            resultId = checkUvTime3(inputValue, resultId);
                            break;
                        default:
                            break;
                    }
                    // Only one message is returned: the first failing bound of the matched check.
                    if (-1 != resultId) {
                        return context.getResources().getString(resultId);
                    }
                    return null;
                }

                private int checkOvTime1(double inputValue, int resultId) {
                    if ((-1.0 != level1OFProTime) && (inputValue > level1OFProTime)) {
                        resultId = R.string.less_than_Level_1OFprotectiontime;
                    }
                    return resultId;
                }

                private int checkOvTime2(double inputValue, int resultId) {
                    if ((-1.0 != level2OFProTime) && (inputValue < level2OFProTime)) {
                        resultId = R.string.more_than_Level_2OFprotectiontime;
                    }
                    return resultId;
                }

                private int checkUfTime1(double inputValue, int resultId) {
                    if ((-1.0 != level1UFProTime) && (inputValue > level1UFProTime)) {
                        resultId = R.string.less_than_Level_1UFprotectiontime;
                    }
                    return resultId;
                }

                private int checkUfTime2(double inputValue, int resultId) {
                    if ((-1.0 != level2UFProTime) && (inputValue < level2UFProTime)) {
                        resultId = R.string.more_than_Level_2UFprotectiontime;
                    }
                    return resultId;
                }

                private int checkUnderFreq1(double inputValue, int resultId) {
                    if ((-1.0 != level1UnderFreq) && (inputValue > level1UnderFreq)) {
                        resultId = R.string.less_than_Level_1UnderFreq;
                    }
                    return resultId;
                }

                private int checkUnderFreq2(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderFreq) && (inputValue < level2UnderFreq)) {
                        resultId = R.string.more_than_Level_2UnderFreq;
                    }
                    return resultId;
                }

                private int checkOverFreq1(double inputValue, int resultId) {
                    if ((-1.0 != level1OverFreq) && (inputValue < level1OverFreq)) {
                        resultId = R.string.more_than_Level_1OverFreq;
                    }
                    return resultId;
                }

                private int checkOverFreq2(double inputValue, int resultId) {
                    if ((-1.0 != level2OverFreq) && (inputValue > level2OverFreq)) {
                        resultId = R.string.less_than_Level_2OverFreq;
                    }
                    return resultId;
                }

                private int checkUvTime3(double inputValue, int resultId) {
                    if ((-1.0 != level3UVProTime) && (inputValue > level3UVProTime)) {
                        resultId = R.string.less_than_Level_3UVprotectiontime;
                    }
                    return resultId;
                }

                private int checkUvLevel2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2UVProTime) && (inputValue > level2UVProTime)) {
                        // The upper bound is tested first. The lower bound is reported only when
                        // the upper one passes or is unset.
                        resultId = R.string.less_than_Level_2UVprotectiontime;
                    } else if ((-1.0 != level4UVProTime) && (inputValue < level4UVProTime)) {
                        resultId = R.string.more_than_Level_4UVprotectiontime;
                    }
                    return resultId;
                }

                private int checkUvLevel1And3(double inputValue, int resultId) {
                    if ((-1.0 != defaultValue) && (inputValue > defaultValue)) {
                        resultId = R.string.less_than_Level_1UVprotectiontime;
                    } else if ((-1.0 != level3UVProTime) && (inputValue < level3UVProTime)) {
                        resultId = R.string.more_than_Level_3UVprotectiontime;
                    }
                    return resultId;
                }

                private int checkUvLevel2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2UVProTime) && (inputValue < level2UVProTime)) {
                        resultId = R.string.more_than_Level_2UVprotectiontime;
                    }
                    return resultId;
                }

                private int checkOvLevel3(double inputValue, int resultId) {
                    if ((-1.0 != stepValue) && (inputValue > stepValue)) {
                        resultId = R.string.less_than_Level_3OVprotectiontime;
                    }
                    return resultId;
                }

                private int checkOvLevel2And4(double inputValue, int resultId) {
                    if ((-1.0 != maxValue) && (inputValue > maxValue)) {
                        resultId = R.string.less_than_Level_2OVprotectiontime;
                    } else if ((-1.0 != level4OVProTime) && (inputValue < level4OVProTime)) {
                        resultId = R.string.more_than_Level_4OVprotectiontime;
                    }
                    return resultId;
                }

                private int checkOvLevel1And3(double inputValue, int resultId) {
                    // The value may not exceed minValue nor fall below stepValue. Either bound is
                    // skipped while it is still -1.0.
                    if ((-1.0 != minValue) && (inputValue > minValue)) {
                        resultId = R.string.less_than_Level_1OVprotectiontime;
                    } else if ((-1.0 != stepValue) && (inputValue < stepValue)) {
                        resultId = R.string.more_than_Level_3OVprotectiontime;
                    }
                    return resultId;
                }

                private int checkOvLevel2Min(double inputValue, int resultId) {
                    if ((-1.0 != maxValue) && (inputValue < maxValue)) {
                        resultId = R.string.more_than_Level_2OVprotectiontime;
                    }
                    return resultId;
                }

                private int checkUnderVolt3(double inputValue, int resultId) {
                    if ((-1.0 != level3UnderVolt) && (inputValue > level3UnderVolt)) {
                        resultId = R.string.less_than_Level_3UnderVolt;
                    }
                    return resultId;
                }

                private int checkUnderVolt2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderVolt) && (inputValue > level2UnderVolt)) {
                        resultId = R.string.less_than_Level_2UnderVolt;
                    } else if ((-1.0 != level4UnderVolt) && (inputValue < level4UnderVolt)) {
                        resultId = R.string.more_than_Level_4UnderVolt;
                    }
                    return resultId;
                }

                private int checkUnderVolt1And3(double inputValue, int resultId) {
                    if ((-1.0 != level1UnderVolt) && (inputValue > level1UnderVolt)) {
                        resultId = R.string.less_than_Level_1UnderVolt;
                    } else if ((-1.0 != level3UnderVolt) && (inputValue < level3UnderVolt)) {
                        resultId = R.string.more_than_Level_3UnderVolt;
                    }
                    return resultId;
                }

                private int checkUnderVolt2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2UnderVolt) && (inputValue < level2UnderVolt)) {
                        resultId = R.string.more_than_Level_2UnderVolt;
                    }
                    return resultId;
                }

                private int checkOverVolt3(double inputValue, int resultId) {
                    if ((-1.0 != level3OverVolt) && (inputValue < level3OverVolt)) {
                        resultId = R.string.more_than_Level_3OverVolt;
                    }
                    return resultId;
                }

                private int checkOverVolt2And4(double inputValue, int resultId) {
                    if ((-1.0 != level2OverVolt) && (inputValue < level2OverVolt)) {
                        resultId = R.string.more_than_Level_2OverVolt;
                    } else if ((-1.0 != level4OverVolt) && (inputValue > level4OverVolt)) {
                        resultId = R.string.less_than_Level_4OverVolt;
                    }
                    return resultId;
                }

                private int checkOverVolt1And3(double inputValue, int resultId) {
                    if ((-1.0 != level1OverVolt) && (inputValue < level1OverVolt)) {
                        resultId = R.string.more_than_Level_1OverVolt;
                    } else if ((-1.0 != level3OverVolt) && (inputValue > level3OverVolt)) {
                        resultId = R.string.less_than_Level_3OverVolt;
                    }
                    return resultId;
                }

                private int checkOverVolt2Min(double inputValue, int resultId) {
                    if ((-1.0 != level2OverVolt) && (inputValue > level2OverVolt)) {
                        resultId = R.string.less_than_Level_2OverVolt;
                    }
                    return resultId;
                }

                private void writeSetting(final String name, final int index, final int registerAddress,
                    final int regLength,
                    final int scale, final String valueKey, final String rawValue) {
                    // writeSetting runs on the application's send/receive handler, while
                    // sendSetting posts to the adapter's handler.
                    MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ProgressUtil.showProgress(context.getResources().getString(R.string.set_config_msg),
                                false);

                            // 将输入值转换成完整数字
                            final String value;
                            if (scale > 1) {
                                try {
                                    double tempNumber = Double.parseDouble(rawValue);
                                    // -0.0 compares equal to 0.0, so an input such as "-0" becomes
                                    // "0.0" rather than "-0.0".
                                    if (tempNumber == 0.0) {
                                        value = "0.0";
                                    } else {
                                        value = "" + tempNumber;
                                    }
                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    // Every early return hides the progress shown above; otherwise
                                    // it would stay on screen.
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            } else {
                                try {
                                    // With a scale of 1 or less the input must be an integer.
                                    // "1.5" fails here and only the range toast is shown.
                                    int tempNumber = Integer.parseInt(rawValue);
                                    value = "" + tempNumber;
                                } catch (NumberFormatException e) {
                                    ToastUtil.showToast(context.getResources().getString(R.string.range_msg));
                                    LogUtils.logInfo("input number error:" + e.getMessage());
                                    ProgressUtil.hideProgress();
                                    return;
                                }
                            }

                            RegisterData registerData = dataService.fetchRegisterValue(registerAddress, regLength,
                                valueKey, scale);
                            // A null result sends no message and logs nothing. The progress is
                            // still hidden below.
                            if (registerData != null) {
                                Message message = new Message();
                                // The handler receives what=3, the list position in arg1 and the
                                // RegisterData in obj.
                                message.what = 3;
                                message.arg1 = position;
                                if ((registerAddress != 42728) && (40243 != registerAddress)) {
                                    registerData.setData(value);
                                } else {
                                    // For 42728 and 40243 the message also carries the address and
                                    // the day energy read at this moment. The data is the rounded,
                                    // formatted value instead of the plain string.
                                    double value2 = readDayElectricity();
                                    Bundle bundle = new Bundle();
                                    bundle.putInt("registerAddress", registerAddress);
                                    bundle.putDouble("day_total_pow", value2);
                                    message.setData(bundle);
                                    // Example: value "3.456" with scale 10 gives 34.56 before
                                    // roundTo. The result is divided back by 10 and formatted with
                                    // the scale.
                                    double tempNumber = Double.parseDouble(value) * scale;
                                    tempNumber = AttrRangeService.roundTo(tempNumber, 3);
                                    registerData.setData(
                                        NumberFormatUtil.format(tempNumber / scale, scale));
                                }
                                message.obj = registerData;

                                // Without a handler the result is only logged.
                                if (handler != null) {
                                    handler.sendMessage(message);
                                }
                                LogUtils.reportSuccess("Configuration Parameters: " + name + "->" + value
                                    + "  Result->" + registerData.isSuccess());
                            }
                            ProgressUtil.hideProgress();
                        }

                        // Returns 0 when the read fails, is not successful or is not numeric.
                        private double readDayElectricity() {
                            try {
                                List<RegisterReadData> registerReadData = new ArrayList<RegisterReadData>();
                                if (MyApplication.getDeviceTypeName().equals("SUN8000V1")) {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayEnergyRegisterV1(),
                                        "dayElectricity",
                                        2, 2, 10, ""));
                                } else {
                                    registerReadData.add(new RegisterReadData(DeviceUtil.getDayEnergyRegister(null),
                                        "dayElectricity",
                                        2, 2, 100, ""));
                                }
                                RegisterData registerData = new MultiRegisterReader().readWithRetry(activity,
                                    registerReadData);
                                if (registerData != null && registerData.isSuccess()) {
                                    return Double.parseDouble(
                                        (String) registerData.getCompoundReadsData().get("dayElectricity"));
                                }
                            } catch (NumberFormatException e) {
                                LogUtils.logInfo("" + e.toString());
                            }
                            return 0;
                        }

                    });
                }

                // Accepts 0.8 to 1.0 inclusive, or values above -1.0 up to -0.8. So 0.9 and -0.85
                // pass, while 0.5 and -1.0 fail.
                private boolean isRatioValid(double inputValue) {
                    return (inputValue <= 1.0 && inputValue >= 0.8)
                        || (inputValue > -1.0 && inputValue <= -0.8);
                }

                private boolean isProtectionCode(int attrIdInt) {
                    // Both ranges are inclusive: 14016 to 14023 and 12045 to 12071.
                    return (attrIdInt >= 14016 && attrIdInt <= 14023)
                        || (attrIdInt >= 12045 && attrIdInt <= 12071);
                }

                // These are the four ids used by the pair rule in validateValue.
                private boolean isRegisterLimit(int registerNumber) {
                    return (42110 == registerNumber) || (42111 == registerNumber)
                        || (40086 == registerNumber) || (40087 == registerNumber);
                }

            };
            // The dismiss listener hides the keyboard once more, however the dialog closes.
            dialog.setOnDismissListener(createDismissListener(editText));
            // Back and outside touches cannot close the dialog; only its buttons do.
            dialog.setCancelable(false);
            dialog.show();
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
             * 快速设置时改用当前日期
             *
             * @return DateValue
             */
            public DateValue useCurrentDate() {
                // Only a SettingActivity in mode "quick_setting" (case-insensitive) replaces the
                // stored date. Otherwise the constructor values are kept, and the same instance is
                // returned either way.
                if (activity != null && activity instanceof SettingActivity) {
                    String flag = ((SettingActivity) activity).getSettingMode();
                    if (flag != null && flag.equalsIgnoreCase("quick_setting")) {
                        year = Calendar.getInstance().get(Calendar.YEAR);
                        // Calendar.MONTH is zero-based, so one is added to give 1 to 12.
                        month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
                    }
                }
                return this;
            }
        }

    }

}
