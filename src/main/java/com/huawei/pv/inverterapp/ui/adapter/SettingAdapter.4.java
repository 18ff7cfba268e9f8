package com.huawei.pv.inverterapp.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.ErrorCodeMessages;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.IpEditor;
import com.huawei.pv.inverterapp.ui.MoreIpEditor;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumberFormatUtil;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Adapter over setting rows, each a map of string fields such as attr_id, register and val_range.
 * It also keeps the protection limits that are used to color values and check them against
 * neighbouring levels.
 */
public class SettingAdapter extends BaseAdapter {

    private static final int IP_MODIFICATION = 100;
    private PagedResult itemBean = null;
    protected List<HashMap<String, String>> dataList;
    private String currentValue2 = null;
    /**
     * Each protection limit starts at -1.0, which means "not known". Every check skips a neighbour
     * whose value is exactly -1.0, so a real limit of -1.0 is also never compared.
     */
    double level1OVProTime = -1.0;
    double level2OVProTime = -1.0;
    double level3OVProTime = -1.0;
    double level4OVProTime = -1.0;
    double level1UVProTime = -1.0;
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
    Handler handler;
    Activity activity;
    AttrRangeService dataService;
    Context context;
    private String headerText = "";
    private String footerText = "";
    String maxRangeValue = "";

    /**
     * Keyed by attribute id, then by raw register value, giving the string resource to show.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>(){{
        put(12298, new HashMap<Integer, Integer>(){{
            put(0, R.string.avm_conn1);
            put(1, R.string.avm_conn0);
        }});
    }};

    /**
     * Hides the soft keyboard of the given edit text when a dialog is dismissed.
     */
    private static class KeyboardHideListener implements DialogInterface.OnDismissListener {
        private final EditText editText;

        private KeyboardHideListener(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            InputMethodManager imm = (InputMethodManager) InverterConfig.getAppContext().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Colors the item red when its value lies outside its value range or its protection limits.
     */
    private void markOutOfRange(int position, String value, String register, View view) {
        String attrId = dataList.get(position).get("attr_id");

        // These attribute ids are never colored, whatever their value.
        if (!attrId.equals("10000") &&
                !attrId.equals("12288") &&
                !attrId.equals(String.valueOf(12286)) &&
                !attrId.equals(String.valueOf(12283)) &&
                !attrId.equals(String.valueOf(12280))) {
            String valRange = dataList.get(position).get("val_range");
            // For register 60024 the configured upper limit replaces the upper bound and the range
            // is always closed. Example: "[0,100]" with maxRangeValue "80" becomes "[0,80]".
            if (register.equals("60024")) {
                String minRange = valRange.split(",")[0];
                valRange = minRange + "," + maxRangeValue + "]";
            }
            LogUtils.logInfo("valRange == " + position + valRange);

            boolean hasRange = value != null && !TextUtils.isEmpty(valRange) && valRange.contains(",");

            // A range made of two parts joined by "U": the first part applies to negative values
            if (valRange != null && valRange.contains("U")) {
                if (value != null && value.contains("-")) {
                    valRange = valRange.split("U")[0];
                } else {
                    valRange = valRange.split("U")[1];
                }
            }

            if (hasRange) {
                boolean outOfRange = false;
                try {
                    String[] minAndMax = valRange.split(",");
                    String min = minAndMax[0];
                    String max = minAndMax[1];
                    double number = DeviceCapabilityService.parseDoubleSafe(value, -1.0);
                    // The lower bound's bracket decides the test: "(" excludes the bound, so with
                    // "(0,10]" a value of 0 is out of range; "[" includes it, so with "[0,10]" 0
                    // is accepted. A min part with neither bracket gets no lower check.
                    if (min.contains("(")) {
                        outOfRange = number <= DeviceCapabilityService.parseDoubleSafe(
                                min.substring(min.indexOf("(") + 1, min.length()), -1.0);
                    } else if (min.contains("[")) {
                        outOfRange = number < DeviceCapabilityService.parseDoubleSafe(
                                min.substring(min.indexOf("[") + 1, min.length()), -1.0);
                    }

                    // The upper bound works the same way: ")" makes the limit itself out of range,
                    // "]" allows it, and neither bracket means no upper check. This test can only
                    // set outOfRange to true, so a failed lower bound is never cleared.
                    if (max.contains(")")
                            ? number >= DeviceCapabilityService.parseDoubleSafe(max.substring(0, max.indexOf(")")), -1.0)
                            : max.contains("]") && number
                            > DeviceCapabilityService.parseDoubleSafe(max.substring(0, max.indexOf("]")), -1.0)) {
                        outOfRange = true;
                    }

                    // If the register text is not an integer, the catch keeps the bound result
                    // already computed and only the protection-level check is skipped.
                    int registerValue = Integer.parseInt(register);
                    outOfRange = outOfRange || isOutOfProtectionRange(number, registerValue);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }

                // This only ever turns the text red. Nothing here sets the color back for a value
                // that is in range.
                if (outOfRange) {
                    TextView msgValue = (TextView) view.findViewById(R.id.setting_description_view);
                    if (msgValue != null) {
                        msgValue.setTextColor(Color.RED);
                    }

                    EditText editText = (EditText) view.findViewById(R.id.setting_edit);
                    if (editText != null) {
                        editText.setTextColor(Color.RED);
                    }
                }
            }
        }
    }

    /**
     * Checks the value against the limits of the neighbouring protection levels.
     *
     * @return true if a limit is violated
     */
    private boolean isOutOfProtectionRange(double value, int register) {
        int result;
        switch (register) {
            case 12045:
                result = checkOverVoltTime2(value, -1);
                break;
            case 12047:
                result = checkOverVoltTime1Or3(value, -1);
                break;
            case 12049:
                result = checkUnderVoltTime2(value, -1);
                break;
            case 12051:
                result = checkUnderVoltTime1Or3(value, -1);
                break;
            case 12053:
                result = checkOverFreqTime2(value, -1);
                break;
            case 12055:
                result = checkOverFreqTime1(value, -1);
                break;
            case 12057:
                result = checkUnderFreqTime2(value, -1);
                break;
            case 12059:
                result = checkUnderFreqTime1(value, -1);
                break;
            case 12063:
                result = checkOverVoltLevel2(value, -1);
                break;
            case 12064:
                result = checkOverVoltLevel1Or3(value, -1);
                break;
            case 12065:
                result = checkUnderVoltLevel2(value, -1);
                break;
            case 12066:
                result = checkUnderVoltLevel1Or3(value, -1);
                break;
            case 12067:
                result = checkOverFreqLevel2(value, -1);
                break;
            case 12068:
                result = checkOverFreqLevel1(value, -1);
                break;
            case 12069:
                result = checkUnderFreqLevel2(value, -1);
                break;
            case 12070:
                result = checkUnderFreqLevel1(value, -1);
                break;
            case 14016:
                result = checkOverVoltLevel2Or4(value, -1);
                break;
            case 14017:
                result = checkOverVoltTime2Or4(value, -1);
                break;
            case 14018:
                result = checkOverVoltLevel3(value, -1);
                break;
            case 14019:
                result = checkOverVoltTime3(value, -1);
                break;
            case 14020:
                result = checkUnderVoltLevel2Or4(value, -1);
                break;
            case 14021:
                result = checkUnderVoltTime2Or4(value, -1);
                break;
            case 14022:
                result = checkUnderVoltLevel3(value, -1);
                break;
            case 14023:
                result = checkUnderVoltTime3(value, -1);
                break;
            default:
                result = -1;
                break;
        }

        return result != -1;
    }

    /**
     * Together with its neighbours, these checks make protection times fall as the level rises
     * (level 1 ≥ level 2 ≥ …). Over-voltage and over-frequency thresholds rise with the level, and
     * under-voltage and under-frequency thresholds fall. Comparisons are strict, so equal
     * neighbouring values pass.
     */
    private int checkOverFreqTime1(double value, int result) {
        return -1.0 != level1OFProTime && value > level1OFProTime ? R.string.less_than_Level_1OFprotectiontime : result;
    }

    private int checkOverFreqTime2(double value, int result) {
        return -1.0 != level2OFProTime && value < level2OFProTime ? R.string.more_than_Level_2OFprotectiontime : result;
    }

    private int checkUnderFreqTime1(double value, int result) {
        return -1.0 != level1UFProTime && value > level1UFProTime ? R.string.less_than_Level_1UFprotectiontime : result;
    }

    private int checkUnderFreqTime2(double value, int result) {
        return -1.0 != level2UFProTime && value < level2UFProTime ? R.string.more_than_Level_2UFprotectiontime : result;
    }

    private int checkUnderFreqLevel1(double value, int result) {
        return -1.0 != level1UnderFreq && value > level1UnderFreq ? R.string.less_than_Level_1UnderFreq : result;
    }

    private int checkUnderFreqLevel2(double value, int result) {
        return -1.0 != level2UnderFreq && value < level2UnderFreq ? R.string.more_than_Level_2UnderFreq : result;
    }

    private int checkOverFreqLevel1(double value, int result) {
        return -1.0 != level1OverFreq && value < level1OverFreq ? R.string.more_than_Level_1OverFreq : result;
    }

    private int checkOverFreqLevel2(double value, int result) {
        return -1.0 != level2OverFreq && value > level2OverFreq ? R.string.less_than_Level_2OverFreq : result;
    }

    private int checkUnderVoltTime3(double value, int result) {
        return -1.0 != level3UVProTime && value > level3UVProTime ? R.string.less_than_Level_3UVprotectiontime : result;
    }

    /**
     * A middle level is checked against both neighbours. Only the first violation is reported, and
     * the lower level is tested first.
     */
    private int checkUnderVoltTime2Or4(double value, int result) {
        if(-1.0 != level2UVProTime && value > level2UVProTime){
            result = R.string.less_than_Level_2UVprotectiontime;
        }else if(-1.0 != level4UVProTime && value < level4UVProTime){
            result = R.string.more_than_Level_4UVprotectiontime;
        }
        return result;
    }

    private int checkUnderVoltTime1Or3(double value, int result) {
        if (-1.0 != level1UVProTime && value > level1UVProTime) {
            result = R.string.less_than_Level_1UVprotectiontime;
        } else if (-1.0 != level3UVProTime && value < level3UVProTime) {
            result = R.string.more_than_Level_3UVprotectiontime;
        }
        return result;
    }

    private int checkUnderVoltTime2(double value, int result) {
        return -1.0 != level2UVProTime && value < level2UVProTime ? R.string.more_than_Level_2UVprotectiontime : result;
    }

    private int checkOverVoltTime3(double value, int result) {
        return -1.0 != level3OVProTime && value > level3OVProTime ? R.string.less_than_Level_3OVprotectiontime : result;
    }

    private int checkOverVoltTime2Or4(double value, int result) {
        if(-1.0 != level2OVProTime && value > level2OVProTime){
            result = R.string.less_than_Level_2OVprotectiontime;
        }else if(-1.0 != level4OVProTime && value < level4OVProTime){
            result = R.string.more_than_Level_4OVprotectiontime;
        }
        return result;
    }

    private int checkOverVoltTime1Or3(double value, int result) {
        if (-1.0 != level1OVProTime && value > level1OVProTime) {
            result = R.string.less_than_Level_1OVprotectiontime;
        } else if (-1.0 != level3OVProTime && value < level3OVProTime) {
            result = R.string.more_than_Level_3OVprotectiontime;
        }
        return result;
    }

    private int checkOverVoltTime2(double value, int result) {
        return -1.0 != level2OVProTime && value < level2OVProTime ? R.string.more_than_Level_2OVprotectiontime : result;
    }

    private int checkUnderVoltLevel3(double value, int result) {
        return -1.0 != level3UnderVolt && value > level3UnderVolt ? R.string.less_than_Level_3UnderVolt : result;
    }

    private int checkUnderVoltLevel2Or4(double value, int result) {
        if(-1.0 != level2UnderVolt && value > level2UnderVolt){
            result = R.string.less_than_Level_2UnderVolt;
        }else if(-1.0 != level4UnderVolt && value < level4UnderVolt){
            result = R.string.more_than_Level_4UnderVolt;
        }
        return result;
    }

    private int checkUnderVoltLevel1Or3(double value, int result) {
        if (-1.0 != level1UnderVolt && value > level1UnderVolt) {
            result = R.string.less_than_Level_1UnderVolt;
        } else if (-1.0 != level3UnderVolt && value < level3UnderVolt) {
            result = R.string.more_than_Level_3UnderVolt;
        }
        return result;
    }

    private int checkUnderVoltLevel2(double value, int result) {
        return -1.0 != level2UnderVolt && value < level2UnderVolt ? R.string.more_than_Level_2UnderVolt : result;
    }

    private int checkOverVoltLevel3(double value, int result) {
        return -1.0 != level3OverVolt && value < level3OverVolt ? R.string.more_than_Level_3OverVolt : result;
    }

    private int checkOverVoltLevel2Or4(double value, int result) {
        if(-1.0 != level2OverVolt && value < level2OverVolt){
            result = R.string.more_than_Level_2OverVolt;
        }else if(-1.0 != level4OverVolt && value > level4OverVolt){
            result = R.string.less_than_Level_4OverVolt;
        }
        return result;
    }

    private int checkOverVoltLevel1Or3(double value, int result) {
        if (-1.0 != level1OverVolt && value < level1OverVolt) {
            result = R.string.more_than_Level_1OverVolt;
        } else if (-1.0 != level3OverVolt && value > level3OverVolt) {
            result = R.string.less_than_Level_3OverVolt;
        }
        return result;
    }

    private int checkOverVoltLevel2(double value, int result) {
        return -1.0 != level2OverVolt && value > level2OverVolt ? R.string.less_than_Level_2OverVolt : result;
    }

    /**
     * The text from the end of firstHalf to the end of all is drawn smaller (0.8) and gray.
     * firstHalf must be no longer than all, or setSpan throws IndexOutOfBoundsException. It is
     * expected to be a prefix of all.
     */
    private void setGrayRangeText(String firstHalf, String all, TextView textView) {
        SpannableStringBuilder builder = new SpannableStringBuilder(all);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        int startPoint = (firstHalf).length();
        builder.setSpan(sizeSpan, startPoint, (all).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ForegroundColorSpan foregroundColorSplit = new ForegroundColorSpan(
                ContextCompat.getColor(context, R.color.color_gray));
        builder.setSpan(foregroundColorSplit, startPoint, (all).length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    /**
     * Returns the register of the first row with attr_id 12009, or 0 if there is none. Null rows
     * are skipped. A non-numeric register throws NumberFormatException.
     */
    private int findModeRegister() {
        for (int index = 0; index < dataList.size(); index++) {
            final HashMap<String, String> item = dataList.get(index);
            if (item != null && "12009".equals(item.get("attr_id"))) {
                return Integer.parseInt(item.get("register"));
            }
        }
        return 0;
    }

    /**
     * For 12009, 12011 and 12013 the page index is moved back to the row of 12009, assuming the
     * other two sit one and two rows below it. The page size carries which of the three was
     * clicked, 0 to 2. Example: 12013 at position 7 gives index 5 and size 2. Returns true only
     * when an editor dialog was opened.
     */
    private boolean handleSettingClick(int which, int p2) {
        itemBean.setRows(dataList);
        switch (which) {
            case 12009: {
                itemBean.setPageIndex(p2);
                itemBean.setPageSize(0);
                break;
            }
            case 12011: {
                itemBean.setPageIndex(p2 - 1);
                itemBean.setPageSize(1);
                break;
            }
            case 12013: {
                itemBean.setPageIndex(p2 - 2);
                itemBean.setPageSize(2);
                break;
            }
            case 21007:
            case 21008: {
                itemBean.setPageIndex(p2);
                new IpEditor(activity, context, handler,
                        dataService).showIpEditDialog(itemBean);
                return true;
            }

            default: {
                return false;
            }
        }

        // The total count is used to carry the mode register here, or 0 when no 12009 row exists.
        itemBean.setTotalCount(findModeRegister());
        new MoreIpEditor(activity, context, handler, dataService, IP_MODIFICATION).showIpEditDialog(itemBean);
        return true;
    }

    /**
     * The row fields are parsed on the calling thread, so a malformed row throws there. The read
     * itself runs on the send/receive handler.
     */
    private void loadRegisterValue(final int position) {
        final int register = Integer.parseInt(dataList.get(position).get("register"));
        final int addrLength = Integer.parseInt(dataList.get(position).get("addr_length"));
        final int modLength = Integer.parseInt(dataList.get(position).get("mod_length"));
        final int valType = Integer.parseInt(dataList.get(position).get("attr_val_type"));
        MyApplication.getInstance().getSendRecvHandler().post(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.showProgress(activity
                        .getResources().getString(R.string.loading_msg), false);
                RegisterData registerData = MyApplication.getInstance().getConnectionManager().readRegister(activity,
                        register, addrLength, valType, modLength);
                // A null read result sends no message, but the progress dialog is still hidden. On
                // success, what=5 carries the data and arg1 the row position.
                if (handler != null && registerData != null) {
                    Message message = handler.obtainMessage();
                    message.what = 5;
                    message.obj = registerData;
                    message.arg1 = position;
                    handler.sendMessage(message);
                }
                ProgressUtil.hideProgress();
            }

        });

    }

    /**
     * Confirmation text shown before writing the given register.
     *
     * @param register register address
     * @return msg
     * */
    private String getConfirmMessage(int register) {
        String msg;
        switch (register) {
            case 40200:
                msg = context.getResources().getString(
                        R.string.send_on);
                break;
            case 40201:
                msg = context.getResources().getString(
                        R.string.send_off);
                break;
            case 40203:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 40205:
                msg = context.getResources().getString(
                        R.string.send_system_reset);
                break;
            case 40239:
                msg = context.getResources().getString(
                        R.string.send_generation_clear);
                break;
            case 42726:
                msg = context.getResources().getString(
                        R.string.send_alarm_clear);
                break;
            case 42730:
                msg = context.getResources().getString(
                        R.string.start_on_site_hint);
                break;
            case 42731:
            case 45007:
                msg = context.getResources().getString(
                        R.string.change_afciself_setting);
                break;
            case 45000:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 45005:
                msg = context.getResources().getString(R.string.send_alarm_clear);
                break;
            case 45010:
                msg = context.getResources().getString(R.string.send_generation_clear);
                break;
            case 45016:
                msg = context.getResources().getString(R.string.send_on);
                break;
            case 45017:
                msg = context.getResources().getString(R.string.send_off);
                break;
            case 45020:
                msg = context.getResources().getString(R.string.send_clear_data);
                break;
            case 45030:
                msg = context.getResources().getString(
                        R.string.send_factroy_set);
                break;
            case 45031:
                msg = context.getResources().getString(
                        R.string.send_system_reset);
                break;
            default:
                msg = context.getResources().getString(R.string.confirmtomodify);
                break;
        }
        return msg;
    }

    private void showIncomeRateInput() {
        View iptSrcPortView = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        EditText editText = (EditText) iptSrcPortView.findViewById(R.id.setting_edit);
        TextView hintView = (TextView) iptSrcPortView.findViewById(R.id.rang_tv);

        String incomeRate = MyApplication.getIncomeRate();
        // The stored rate is converted with a factor of 1000, the same factor the input watcher is
        // given.
        editText.setText(NumberFormatUtil.fromScaledText(incomeRate, 1000));
        editText.setSelection(editText.getText().toString().length());

        hintView.setText(context.getResources()
                .getString(R.string.input_range_hint_tv) + "[0.000,999.999]");
        editText.addTextChangedListener(new DecimalPlaceWatcher("1000", editText));
        editText.setKeyListener(new NumericKeyListener());

        showIncomeRateDialog(iptSrcPortView);
    }

    private void showIncomeRateDialog(View view) {
        final EditText editText = (EditText) view.findViewById(R.id.setting_edit);
        CustomViewDialog customViewDialog = new CustomViewDialog(context,
                view.getResources().getString(R.string.income_ratio), view,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true) {
            @Override
            public void onRightClick() {
                super.onRightClick();
                String value = editText.getText().toString();
                // The early returns here and below leave the dialog open so the value can be
                // corrected. dismiss() is reached only after a successful save.
                if (TextUtils.isEmpty(value)) {
                    ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.input_value_msg));
                    return;
                }
                // Text that does not parse leaves ratio at 0.0, so it is saved as 0 rather than
                // rejected.
                double ratio = 0.0d;
                try {
                    ratio = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    LogUtils.logInfo("" + e.toString());
                }
                // -0.0 == 0.0 holds in Java for both zeros, so any zero is stored as +0.0.
                if (ratio == -0.0) {
                    ratio = 0.0d;
                }
                // Both ends are inclusive: 0.000 and 999.999 are accepted.
                if ((ratio - 0.0d < 0.0d) || (ratio - 999.999d > 0.0d)) {
                    ToastUtil.showToastOnMainThread((Activity) SettingAdapter.this.context,
                            SettingAdapter.this.context.getString(R.string.range_msg) + "([0.000,999.999])");
                    return;
                }
                String setValue = NumberFormatUtil.toScaledText(ratio, 1000);
                MyApplication.setLoggerVersion(setValue);
                PreferenceUtil.putValue(SettingAdapter.this.context, "incomeRate", setValue);

                ToastUtil.showToast(SettingAdapter.this.context.getString(R.string.set_success));

                InputMethodManager imm = (InputMethodManager) InverterConfig.getAppContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                // The success toast and the saving happen even without a handler. Only the what=2
                // refresh message depends on it.
                if (SettingAdapter.this.handler != null) {
                    Message msg = SettingAdapter.this.handler.obtainMessage();
                    msg.what = 2;
                    SettingAdapter.this.handler.sendMessage(msg);
                    LogUtils.reportSuccess("Configuration Parameters: setIncomeRate->  Result->true");
                }
                dismiss();
            }

            @Override
            public void onLeftClick() {
                InputMethodManager imm = (InputMethodManager) InverterConfig.getAppContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                super.onLeftClick();
            }

        };
        // Hides the keyboard however the dialog closes. Because it is not cancelable, only the two
        // buttons close it.
        customViewDialog.setOnDismissListener(createKeyboardHider(editText));
        customViewDialog.setCancelable(false);
        customViewDialog.show();
    }

    private DialogInterface.OnDismissListener createKeyboardHider(EditText editText) {
        return new KeyboardHideListener(editText);
    }

    private boolean isSwitchStatus(String value) {
        return ErrorCodeMessages.getErrorMessage(2).equals(value) || ErrorCodeMessages.getErrorMessage(3).equals(value);
    }

    /**
     * Stores the value of a successfully read register.
     *
     * @param registerValue register address
     * @param attrId attribute id
     * @param data read data for register
     */
    private void notifyReadResult(int registerValue, String attrId, RegisterData data) {
        // Stores a value only for a successful read of a register that isInRangeA accepts.
        if (data.isSuccess() && DeviceCapabilityService.isInRangeA(registerValue)) {
            storeLevelValue("" + registerValue, attrId);
        }
    }

    /**
     * Checks a power value against the related limit attributes in the list.
     *
     * @param validValue input value
     * @param attrId attribute id of the input value
     * @return message, or null if no limit is violated
     */
    final String getBoundaryMessage(double validValue, int attrId) {
        for (int index = 0; index < dataList.size(); index++) {
            final HashMap<String, String> item = dataList.get(index);
            if (attrId == 12508 && "10034".equals(item.get("attr_id"))) {
                try {
                    if (validValue <= Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmax);
                    }
                } catch (Exception except) {
                    LogUtils.logInfo(except.toString());
                }
            } else if (attrId == 10035 && "10034".equals(item.get("attr_id"))) {
                try {
                    if (validValue > Double.parseDouble(item.get("attr_value"))) {
                        return context.getString(R.string.more_than_jpmin);
                    }
                } catch (Exception except) {
                    LogUtils.logInfo(except.toString());
                }
            } else if (attrId == 10034) {
                if ("12508".equals(item.get("attr_id")) && validValue >= Double.parseDouble(item.get("attr_value"))) {
                    return context.getString(R.string.more_than_jpmax);
                }
                if ("10035".equals(item.get("attr_id")) && validValue < Double.parseDouble(item.get("attr_value"))) {
                    return context.getString(R.string.more_than_jpmin);
                }
            }
        }
        return null;
    }

    final boolean isSpecialAttr(int registerValue) {

        final Integer[] attributeValue = {60210, 12600, 14095, 21000, 21002, 60113, 21006, 60114,
                60205, 60191, 60192, 60206, 14277, 7013, 12084, 12076, 7011, 12732, 14003, 12507, 14004, 7012, 14512,
                14130, 14071, 40129, 12734, 12524};

        final List<Integer> attributeList = Arrays.asList(attributeValue);
        for (Integer item : attributeList) {
            if (item.equals(registerValue)) {
                return true;
            }
        }
        return false;
    }

    public void setHeaderText(String value) {
        headerText = value;
    }

    public void setFooterText(String value) {
        footerText = value;
    }

    /**
     * Returns the first index whose value under key equals attrValue, or -1 for a null or empty
     * list, a null or empty attrValue, or no match. Rows lacking the key are skipped.
     */
    private int indexOfAttrValue(List<HashMap<String, String>> items, String attrValue, String key) {
        if (items == null || items.size() <= 0 || attrValue == null || attrValue.length() <= 0) {
            return -1;
        }

        for (int index = 0; index < items.size(); index++) {
            String result = items.get(index).get(key);
            if (result == null) {
                continue;
            }

            if (result.equals(attrValue)) {
                return index;
            }
        }

        return -1;
    }

    /**
     * Only rows marked read-only are disabled. Rows with no map or no read_write entry stay
     * clickable.
     */
    @Override
    public boolean isEnabled(int position) {
        HashMap<String, String> item = dataList.get(position);
        if (item != null) {
            String modes = item.get("read_write");
            if (modes != null) {
                return !modes.equals(AttrDefine.AccessMode.READ_ONLY.toString());
            }

        }
        return true;
    }

}
