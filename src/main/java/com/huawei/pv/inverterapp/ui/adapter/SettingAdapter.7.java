package com.huawei.pv.inverterapp.ui.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.PagedResult;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.SettingActivity;
import com.huawei.pv.inverterapp.ui.dialog.CustomViewDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.input.DecimalPlaceWatcher;
import com.huawei.pv.inverterapp.ui.smartlogger.input.NumericKeyListener;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.LocationHelper;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingAdapter extends BaseAdapter
{
    protected List<HashMap<String, String>> dataList;
    
    Context context;

    AttrRangeService dataService;
    
    private TipDialog confirmDialog = null;
    
    TipDialog settingDialog;
    
    private String currentValue2 = null;
    
    private PagedResult itemBean = null;
    
    double minValue = -1.0;
    
    double defaultValue = -1.0;
    
    double cachedK = -1.0;
    
    RotateAnimation rotateAnimation = null;
    
    /**
     * This is a nested lookup: an outer integer key, then a raw value mapped to a string resource
     * id. Double-brace initialisation creates anonymous HashMap subclasses that hold a reference
     * to this adapter.
     */
    Map<Integer, Map<Integer, Integer>> connErrorMap = new HashMap<Integer, Map<Integer, Integer>>()
    {
        {
            put(12298, new HashMap<Integer, Integer>()
            {
                {
                    put(0, R.string.avm_conn1);
                    put(1, R.string.avm_conn0);
                }
            });
        }
    };
    
    Handler handler;
    
    /**
     * 对话框关闭时隐藏软键盘
     *
     */
    private static class KeyboardDismissListener implements OnDismissListener
    {
        private final EditText editText;
        
        private KeyboardDismissListener(EditText editText)
        {
            this.editText = editText;
        }
        
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            // The input method service is fetched from the current activity rather than from the
            // dialog, so a current activity must exist when the dialog closes.
            InputMethodManager imm = (InputMethodManager) InverterConfig.getCurrentActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(editText.getWindowToken(),
                InputMethodManager.RESULT_UNCHANGED_SHOWN);
        }
    }
    
    /**
     * item点击事件
     *
     */
    private class EditClickListener implements View.OnClickListener
    {
        int position = 0;
        
        String attrId;
        
        String attrName;
        
        private String attrValue2;
        
        private int[] fieldIndexes;
        
        private LocationHelper converter = null;
        
        List<String> valueList = null;
        
        double currentValue = -1;
        
        String attrRange;
        
        String attrId2;
        
        String rangeHint;
        
        private String attrValue;
        
        private void showEditDialog(final View root, final EditText editText,
            final EditText binaryEditText)
        {
            CustomViewDialog dialog = new CustomViewDialog(context, attrName, root,
                context.getResources().getString(R.string.cancel),
                context.getResources().getString(R.string.set_str), true, true)
            {
                @Override
                public void onRightClick()
                {
                    super.onRightClick();
                    String value = editText.getText().toString();
                    // Validation keys off the attr_id of the row at this position, read when the
                    // button is pressed.
                    final String attrIdValue =
                        dataList.get(position).get("attr_id");
                    // These ids are trimmed before writing and, further down, skip all content
                    // checks. Every id takes only the first branch that lists it in each chain.
                    if (attrIdValue.equals("12510") || attrIdValue.equals("12511")
                        || attrIdValue.equals("12512") || attrIdValue.equals("12513")
                        || attrIdValue.equals("21003"))
                    {
                        value = value.trim();
                    }
                    else if (attrIdValue.equals("12533"))
                    {
                        // The PIN must be at least 4 characters after trimming, but the untrimmed
                        // value is what gets written. This id also still passes through the
                        // illegal-character check below.
                        if (value.trim().length() < 4)
                        {
                            ToastUtil.showToast(context.getResources().getString(R.string.pin_please_input_hint));
                            return;
                        }
                    }
                    else
                    {
                        // Only an apostrophe stops the write in this branch. It applies to every
                        // id except the trimmed ones and 12533.
                        if (value.contains("'"))
                        {
                            String inputhint = context.getResources().getString(R.string.un_input_hint)
                                + "<>:,`'?()#&\\$|%+;~^\"";
                            ToastUtil.showDialog(inputhint);
                            return;
                        }
                    }
                    if ("6066".equals(attrIdValue)
                        || "6067".equals(attrIdValue)
                        || "6068".equals(attrIdValue)
                        || "6069".equals(attrIdValue)
                        || "6070".equals(attrIdValue)
                        || "6071".equals(attrIdValue))
                    {
                        // An empty value is let through so the address can be cleared; only
                        // non-empty text must be a valid address.
                        if (!TextUtils.isEmpty(value) && !AttrRangeService.isValidEmail(value))
                        {
                            ToastUtil.showToast(
                                context.getResources().getString(R.string.input_email_hint));
                            return;
                        }
                    }
                    else if ("6051".equals(attrIdValue)
                        || "6052".equals(attrIdValue)
                        || "6062".equals(attrIdValue)
                        || "6063".equals(attrIdValue)
                        || "14124".equals(attrIdValue))
                    {
                        // As with the email ids, empty text is accepted and only non-empty text is
                        // validated.
                        if (!TextUtils.isEmpty(value) && !AttrRangeService.isValidName(value))
                        {
                            ToastUtil.showToast(
                                context.getResources().getString(R.string.input_error_hint));
                            return;
                        }
                    }
                    else if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue)
                        || attrIdValue.equals("12510") || attrIdValue.equals("12511")
                        || attrIdValue.equals("12512") || attrIdValue.equals("12513")
                        || attrIdValue.equals("21003"))
                    {
                        LogUtils.logInfo("no check value");
                    }
                    else
                    {
                        if ("60111".equals(attrIdValue))
                        {
                            // The pattern needs at least one digit and nothing else, so an empty
                            // value is rejected for this id.
                            if (!AttrRangeService.matchesPattern(value, "^[0-9]+$"))
                            {
                    			ToastUtil.showToast(context.getResources().getString(R.string.invalid_value_input_number));
                                return;
                            }
                        }
                        else
                        {
                            // Empty text passes; any other value with characters judged illegal
                            // stops the write.
                            if (!TextUtils.isEmpty(value) && AttrRangeService.hasIllegalChars(value))
                            {
                                ToastUtil.showToast(
                                    context.getResources().getString(R.string.input_error_hint));
                                return;
                            }
                        }
                    }
                    binaryEditText.getText().toString();
                    ProgressUtil.showProgress(
                        context.getResources().getString(R.string.set_config_msg), false);
                    // The value is copied into a new local because value may be reassigned by trim
                    // above and so cannot be captured by the anonymous Runnable.
                    String valueCopy = value;
                    // The register write, the one-second pause and the progress hide all run as
                    // one task on the application's send/receive handler, in that order.
                    MyApplication.getInstance()
                        .getSendRecvHandler()
                        .post(new Runnable()
                    {
                        
                        @Override
                        public void run()
                        {
                            writeValue(valueCopy);
                            try
                            {
                                Thread.sleep(1000);
                            }
                            catch (InterruptedException e)
                            {
                                LogUtils.logInfo(
                                    "write Register need sleep,but sleep failed!:" + e.toString());
                            }
                            // Special attributes keep the progress dialog up because writeValue
                            // switches its text to a loading message and hands the result to the
                            // handler with what = 100. Other attributes hide it here after the
                            // pause. A non-numeric attr_id makes parseInt throw inside this task.
                            if (attrIdValue != null
                                && !SettingAdapter.this
                                    .isSpecialAttr(Integer.parseInt(attrIdValue)))
                            {
                                ProgressUtil.hideProgress();
                            }
                        }
                    });
                    // 隐藏软键盘
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden from whichever field held focus; 6053 and 6064 use
                    // the binary field throughout this dialog.
                    if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    // The dismiss listener hides the keyboard again, so both paths end with it
                    // closed.
                    dismiss();
                }
                
                /**
                 * 写入寄存值
                 */
                private void writeValue(String value)
                {
                    // register, addr_length and mod_length must be numeric strings in the row map,
                    // or parseInt throws before anything is written.
                    String attrName = dataList.get(position).get("attr_name");
                    int register = Integer
                        .parseInt(dataList.get(position).get("register"));
                    int addrLength = Integer
                        .parseInt(dataList.get(position).get("addr_length"));
                    int modLength = Integer
                        .parseInt(dataList.get(position).get("mod_length"));
                    LogUtils.logInfo("register:" + register + "--addrLength:" + addrLength
                        + "--modLength:" + modLength);
                    String value2 = formatValue(value, register);

                    String attrIdValue = dataList.get(position).get("attr_id");
                    RegisterData result;
                    if ("6053".equals(attrIdValue)
                        || "6064".equals(attrIdValue))
                    {
                        // For 6053 and 6064 the value comes from binaryEditText, so the formatted
                        // value2 from editText is not used for the write, although it is still
                        // logged.
                        result = dataService.fetchRegisterValue(register, addrLength,
                            binaryEditText.getText().toString(), modLength);
                    }
                    else
                    {
                        result = dataService.fetchRegisterValue(register, addrLength, value2,
                            modLength);
                    }
                    // When the write returns null, nothing is sent to the handler and nothing is
                    // logged.
                    if (result != null)
                    {
                        if (attrIdValue != null
                            && SettingAdapter.this
                                .isSpecialAttr(Integer.parseInt(attrIdValue)))
                        {
                            // Message 100 carries the device result unchanged, with the row
                            // position in arg1. The success toast is shown here, before the
                            // handler processes the message.
                            if (handler != null)
                            {
                                ProgressUtil.updateProgressMessage(
                                    context.getString(R.string.loading_data));
                                Message message = handler.obtainMessage();
                                message.what = 100;
                                ToastUtil.showToast(
                                    context.getString(R.string.set_success));
                                message.arg1 = position;
                                message.obj = result;
                                handler.sendMessage(message);
                            }
                        }
                        else
                        {
                            if (handler != null)
                            {
                                Message message = handler.obtainMessage();
                                message.what = 3;
                                message.arg1 = position;
                                // For ordinary attributes the result's data is replaced with the
                                // formatted string that was sent, so the receiver of message 3
                                // sees that value rather than what the device returned.
                                result.setData(value2);
                                message.obj = result;
                                handler.sendMessage(message);
                            }
                        }
                        LogUtils.reportSuccess("Configuration Parameters: " + attrName
                            + "->" + value2 + "  Result->" + result.isSuccess());
                        LogUtils.logInfo("Configuration Parameters: " + attrName
                            + "->" + value2 + "  Result->" + result.isSuccess());
                    }
                }
                
                /**
                 * 格式化值
                 */
                private String formatValue(String value, int register)
                {
                    String value2 = "";
                    if (InverterConfig.isEmptyString(value))
                    {
                        value2 = "";
                    }
                    else if (register == 41403 && value.contains(" "))
                    {
                        // For register 41403 every space is removed, not just leading ones, so "12
                        // 34" is written as "1234".
                        value2 = value.replace(" ", "");
                    }
                    else
                    {
                        // 去掉前面的空格，全是空格时保留最后一个
                        int begin = 0;
                        int lastSpace = 0;
                        // Leading spaces are stripped one character at a time; if the whole value
                        // is spaces, the last one is kept, so "   " becomes " " rather than empty.
                        // Trailing spaces are never removed. For example, "  12 " becomes "12 ".
                        while (begin < value.length()
                            && value.subSequence(begin, begin + 1)
                                .toString()
                                .equals(" "))
                        {
                            lastSpace = begin;
                            begin++;
                        }
                        // The loop ran off the end, meaning the input was all spaces, so the
                        // substring starts at the last space and yields a single " ".
                        if (begin >= value.length())
                        {
                            begin = lastSpace;
                        }
                        value2 = value.subSequence(begin, value.length())
                            .toString();
                    }
                    return value2;
                }
                
                /**
                 * 取消按钮事件
                 */
                @Override
                public void onLeftClick()
                {
                    // The keyboard is hidden before the parent's cancel handling runs.
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                    super.onLeftClick();
                }
            };
            dialog.setOnShowListener(new OnShowListener()
            {
                
                @Override
                public void onShow(DialogInterface dialog)
                {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        // All text is selected so the first keystroke replaces the current value.
                        // SHOW_FORCED opens the keyboard as soon as the dialog appears.
                        binaryEditText.setSelectAllOnFocus(true);
                        binaryEditText.selectAll();
                        imm.showSoftInput(binaryEditText, InputMethodManager.SHOW_FORCED);
                    }
                    else
                    {
                        editText.setSelectAllOnFocus(true);
                        editText.selectAll();
                        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                    }
                }
            });
            dialog.setOnDismissListener(new OnDismissListener()
            {
                
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    InputMethodManager imm = (InputMethodManager) InverterConfig
                        .getCurrentActivity()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if ("6053"
                        .equals(dataList.get(position).get("attr_id"))
                        || "6064"
                            .equals(dataList.get(position).get("attr_id")))
                    {
                        imm.hideSoftInputFromWindow(binaryEditText.getWindowToken(), 0);
                    }
                    else
                    {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            });
            // The dialog cannot be cancelled by touching outside or pressing back, so it only
            // closes through the two buttons, which both hide the keyboard.
            dialog.setCancelable(false);
            dialog.show();
        }
        
        private void openEditor()
        {
            buildEditView();
        }
        
        private class DateValue
        {
            private int year;

            private int month;

            private int day;

            public DateValue(int year, int month, int day)
            {
                this.year = year;
                this.month = month;
                this.day = day;
            }

            public int getYear()
            {
                return year;
            }

            public int getMonth()
            {
                return month;
            }

            public int getDay()
            {
                return day;
            }

            public DateValue useCurrentDate()
            {
                if (activity != null && activity instanceof SettingActivity)
                {
                    SettingActivity settingActivity = (SettingActivity) activity;
                    String tabName = settingActivity.getTabName();
                    if (null != tabName && tabName.equalsIgnoreCase("quick_setting"))
                    {
                        // Only on the quick_setting tab are the fields replaced with today's date;
                        // otherwise the constructor values are returned unchanged. One is added to
                        // the month because Calendar.MONTH counts from zero.
                        this.year = Calendar.getInstance().get(Calendar.YEAR);
                        this.month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                        this.day = Calendar.getInstance().get(Calendar.DATE);
                    }
                }
                return this;
            }
        }
        
        private void buildEditView()
        {
            View root = LayoutInflater.from(context)
                .inflate(R.layout.dialog_edit, null);
            EditText editText = (EditText) root.findViewById(R.id.setting_edit);
            TextView rang_tv = (TextView) root.findViewById(R.id.rang_tv);
            editText.setKeyListener(new NumericKeyListener());
            editText.setText(attrValue2);
            editText.setSelection(editText.getText().toString()
                .length());
            markOutOfRange(position, attrValue2, attrId, root);
            // A fixed two-part range replaces the hint for 40122, and for 42321 unless the
            // equipment version is "v3". It excludes magnitudes below 0.800 and allows -1.000 only
            // on the positive side.
            if (("42321".equals(attrId2) && !"v3".equals(MyApplication.getEquipVersion()))
                || "40122".equals(attrId2))
            {
                rangeHint = "(-1.000,-0.800] U [0.800,1.000]";
            }
            rang_tv.setText(context.getResources().getString(R.string.input_range_hint_tv) + rangeHint);
            editText.addTextChangedListener(new DecimalPlaceWatcher(attrRange, editText));
            showValueDialog(root);
        }
        
    }
    
}
