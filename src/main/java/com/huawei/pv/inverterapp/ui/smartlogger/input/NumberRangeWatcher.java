/*
 * Keeps one EditText holding a non-negative integer of at most three digits, with the range set by
 * type. Type 0 allows up to 223, type 1 up to 255 and type 2 from 1 to 247; other types are
 * checked only for length. An emptied field is refilled with a default, and non-canonical text is
 * replaced by its parsed value. An out-of-range or too-long entry shows the messageResId toast and
 * has the character at start removed. Every correction calls setText, which fires onTextChanged
 * again, so the new text is validated in turn.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.input;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

/**
 * 数字输入框监听器
 *
 */
public class NumberRangeWatcher implements TextWatcher {
    private EditText editText;

    private Context context;

    private int type;

    private int messageResId;

    /**
     * Optional; it is null when the four-argument constructor is used, and focus then stays put.
     */
    private EditText linkedEditText;

    /**
     * 构造方法
     * @param context context
     * @param editText editText
     * @param messageResId messageResId
     * @param type 输入框类型
     */
    public NumberRangeWatcher(
            Context context,
            EditText editText,
            int messageResId,
            int type) {
        this.context = context;
        this.editText = editText;
        this.messageResId = messageResId;
        this.type = type;
    }

    /**
     * 构造方法
     * @param context context
     * @param editText editText
     * @param messageResId messageResId
     * @param type 输入框类型
     * @param linkedEditText linkedEditText
     */
    public NumberRangeWatcher(
            Context context,
            EditText editText,
            int messageResId,
            int type,
            EditText linkedEditText) {
        this.context = context;
        this.editText = editText;
        this.messageResId = messageResId;
        this.type = type;
        this.linkedEditText = linkedEditText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String value = editText.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            // Example: clearing a type 2 field puts back "1" and selects it, so the next digit
            // typed replaces it instead of being appended.
            String defaultValue = type == 2 ? "1" : "0";
            editText.setText(defaultValue);
            editText.setSelection(0, defaultValue.length());
        } else {
            validateInput(start, value);
        }
    }

    private void validateInput(int start, String value) {
        int i = 0;
        try {
            // 判断是否含有“．”
            if (value.contains(".")) {
                // This drops the dot wherever it was typed, then moves focus to the linked field if
                // there is one.
                value = value.replace(".", "");
                editText.setText(value);
                if (linkedEditText != null) {
                    linkedEditText.requestFocus();
                    linkedEditText.setSelection(linkedEditText.getText().length());
                }
            }

            // Negative numbers are clamped to 0. A failed parse, such as "-" alone or a value past
            // int range, leaves i at 0.
            i = Math.max(0, Integer.parseInt(value));
        } catch (NumberFormatException ex) {
            LogUtils.logInfo("onTextChanged:" + ex.toString());
        }
        // 判断是否是规范的数字；如果不是则替换为解析后的数字
        if (!value.equals("" + i)) {
            editText.setText("" + i);
            editText.setSelection(("" + i).length());
        } else {
            if (value.length() > 0) {
                // Example: typing '4' at index 3 of "123" gives "1234", and removing the character
                // at start restores "123". This assumes one character was inserted at start.
                if (value.length() > 3) { // 输入的数字大于三位数不满足需求，去掉刚输入的字符
                    ToastUtil.showToast(context.getResources().getString(messageResId));
                    String sub = value.substring(0, start) + value.substring(start + 1, value.length());
                    editText.setText(sub);
                    editText.setSelection(sub.length());
                } else if (value.length() == 3) { // 输入的数字是三位数，判断输入的数字是否符合范围要求
                    int max = Integer.parseInt(value);
                    // Example with type 0: "224" is above 223, so the digit just typed is removed;
                    // typed at index 2, that gives "22".
                    if (type == 0) {
                        if (max > 223) {
                            ToastUtil.showToast(context.getResources().getString(messageResId));
                            String sub = value.substring(0, start) + value.substring(start + 1, value.length());
                            editText.setText(sub);
                            editText.setSelection(sub.length());
                        }
                    } else if (type == 1) {
                        if (max > 255) {
                            ToastUtil.showToast(context.getResources().getString(messageResId));
                            String sub = value.substring(0, start) + value.substring(start + 1, value.length());
                            editText.setText(sub);
                            editText.setSelection(sub.length());
                        }
                    } else if (type == 2) {
                        if (max > 247 || max < 1) {
                            ToastUtil.showToast(context.getResources().getString(messageResId));
                            String sub = value.substring(0, start) + value.substring(start + 1, value.length());
                            editText.setText(sub);
                            editText.setSelection(sub.length());
                        }
                    }
                } else {
                    // Only a single-digit type 2 value can be 0 here; canonical text never has a
                    // leading zero when it is longer than one digit.
                    if (type == 2 && value.length() == 1) {
                        handleZeroValue(start, value);
                    }
                }

                if (value.contains(".")) {
                    value = value.substring(0, value.length() - 1);
                    editText.setText(value);
                    if (linkedEditText != null) {
                        linkedEditText.requestFocus();
                        linkedEditText.setSelection(linkedEditText.getText().length());
                    }
                }
            }
        }
    }

    /**
     * Rejects a value of 0 or less and keeps only the text before start. Typing "0" into an empty
     * field gives start 0, an empty prefix, and so a reset to "1".
     */
    private void handleZeroValue(int start, String value) {
        if (Integer.parseInt(value) <= 0) {
            ToastUtil.showToast(context.getResources().getString(messageResId));
            String sub = value.substring(0, start);
            if (TextUtils.isEmpty(sub)) {
                editText.setText("1");
                editText.setSelection(1);
            } else {
                editText.setText(sub);
                editText.setSelection(sub.length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
