/*
 * Checks the text of one EditText after each change and undoes the change if it breaks a rule.
 * When limitBytes is set, the text may be at most maxBytes * 2 bytes in UTF-8. After that,
 * inputType 0 applies the quoted illegal-character check and then name validity, and inputType 1
 * applies the illegal-character check and the XML-style character range check. A failure shows a
 * dialog and removes the range just inserted. Any other inputType gets only the byte check.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.input;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.UnsupportedEncodingException;

/**
 * 输入框验证
 *
 */
public class InputValidationWatcher implements TextWatcher {
    private EditText editText;

    private Context context;

    /**
     * Compared after doubling: with maxByte 16 the limit is 32 UTF-8 bytes, which is ten
     * three-byte CJK characters plus two ASCII ones.
     */
    private int maxBytes;

    private boolean limitBytes;

    private int inputType;

    /**
     * 构造方法
     * @param context context
     * @param editText editText
     * @param maxByte maxByte
     * @param inputType inputType
     * @param limitBytes limitBytes
     */
    public InputValidationWatcher(Context context, EditText editText, int maxByte,
            int inputType, boolean limitBytes) {
        this.context = context;
        this.editText = editText;
        this.maxBytes = maxByte;
        this.inputType = inputType;
        this.limitBytes = limitBytes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String inputString = editText.getText().toString();
        if (inputString.length() > 0) {
            int size = 0;
            try {
                // UTF-8 is a charset every Java platform must support; if the catch ran anyway,
                // size 0 would skip the byte limit.
                size = inputString.getBytes("UTF-8").length;
            } catch (UnsupportedEncodingException e) {
                size = 0;
                LogUtils.logInfo("get input text size UnsupportedEncodingException");
            }
            if (limitBytes && (size > 0) && (size > this.maxBytes * 2)) {
                // This removes exactly the characters this edit inserted, s[start, start+count).
                // Example: pasting "xyz" at index 1 of "ab" gives "axyzb", with start 1 and count
                // 3, and the text goes back to "ab". The setText fires the watcher again on the
                // restored text.
                String sub = inputString.substring(0, start) + inputString.substring(
                        start + count, inputString.length());
                editText.setText(sub);
                editText.setSelection(sub.length());
            } else {
                // The else-if means at most one dialog appears, and the name check runs only when
                // no quoted illegal characters were found.
                if (inputType == 0) {
                    if (AttrRangeService.hasIllegalCharsQuoted(inputString)) {
                        ToastUtil.showDialog(
                                context.getResources()
                                        .getString(R.string.un_input_hint) + "<>:,`'?()#&\\$|%+;~^\"");
                        String sub = inputString.substring(0, start) + inputString.substring(
                                start + count, inputString.length());
                        editText.setText(sub);
                        editText.setSelection(sub.length());
                    } else if (!AttrRangeService.isValidName(inputString)) {
                            ToastUtil.showDialog(
                                    context.getResources().getString(R.string.invalid_value));
                            String sub = inputString.substring(0, start) + inputString.substring(
                                    start + count, inputString.length());
                            editText.setText(sub);
                            editText.setSelection(sub.length());
                        }
                } else if (inputType == 1) {
                    // These are two separate ifs and both read the original inputString. When both
                    // match, two dialogs appear and the same shortened text is set twice.
                    if (AttrRangeService.hasIllegalChars(inputString)) {
                        ToastUtil.showDialog(
                                context.getResources()
                                        .getString(R.string.un_input_hint) + "<>:,`'?()#&\\$|%+;~^\"");
                        String sub = inputString.substring(0, start) + inputString.substring(
                                start + count, inputString.length());
                        editText.setText(sub);
                        editText.setSelection(sub.length());
                    }

                    if (containsInvalidChar(inputString)) {
                        ToastUtil.showDialog(
                                context.getResources().getString(R.string.invalid_value));
                        String sub = inputString.substring(0, start) + inputString.substring(
                                start + count, inputString.length());
                        editText.setText(sub);
                        editText.setSelection(sub.length());
                    }
                }
            }
        }
    }

    /**
     * Scans from the last character backwards and returns true at the first character outside the
     * allowed set; an empty string returns false.
     */
    public static boolean containsInvalidChar(String charSequence) {
        for (int i = charSequence.length(); --i >= 0;) {
            if (!isValidChar(charSequence.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Allows 0, tab, LF, CR, 0x20 to 0xD7FF and 0xE000 to 0xFFFD. Surrogate halves are rejected,
     * so a character stored as a surrogate pair, such as an emoji, counts as invalid, as do other
     * control characters.
     */
    private static boolean isValidChar(char character) {
        return character == 0 || character == '\t' || character == '\n' || character == '\r'
                || ((character >= 0x20 && character <= 0xD7FF)) || ((character >= 0xE000
                && character <= 0xFFFD));
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
