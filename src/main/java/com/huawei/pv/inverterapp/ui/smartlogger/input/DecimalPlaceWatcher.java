/*
 * Limits how a decimal number can be typed into one EditText, using the multiplier string to set
 * the allowed decimal places. A multiplier of 1, or one that cannot be parsed, allows no dot
 * unless mode is 15. The values 10, 100, 1000 and 10000000 allow 1, 2, 3 and 7 places, and any
 * other number allows 4. It also trims text with a second dot or a misplaced or doubled sign.
 * Every correction calls setText on the watched field, which fires onTextChanged again, so the
 * corrected text is checked once more.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.input;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.EditText;

import com.huawei.pv.inverterapp.util.LogUtils;

/**
 * 小数点位数监听
 *
 */
public class DecimalPlaceWatcher implements TextWatcher {
    private EditText editText;
    private String multiplier;
    /**
     * Defaults to 1; only the value 15 changes behaviour.
     */
    private int mode = 1;

    /**
     * 构造方法
     *
     * @param multiplier      multiplier
     * @param editText editText
     */
    public DecimalPlaceWatcher(String multiplier, EditText editText) {
        this.editText = editText;
        this.multiplier = multiplier;
    }

    /**
     * set mode
     *
     * @param mode mode
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s == null || "".equals(s.toString())) {
            return;
        }
        String numberString = s.toString();
        String[] split = numberString.split("\\.");
        // An unparsable multiplier is logged and treated as 1, so the field then takes integers
        // only.
        int num = 1;
        try {
            num = Integer.parseInt(multiplier);
        } catch (NumberFormatException su) {
            num = 1;
            LogUtils.logInfo("multiNum error NumberFormatException:" + su.getMessage());
        }
        if (num == 1) {
            // A dot typed on its own is removed where it was typed. Other text with a dot, such as
            // a pasted "20.5", loses its last character until the dot is gone. Mode 15 keeps
            // decimals even when the multiplier is 1.
            if (15 != mode && numberString.contains(".")) {
                editText.setText(count == 1 && numberString.charAt(start) == '.'
                        ? numberString.substring(0, start) + numberString.substring(start + 1)
                        : numberString.substring(0, numberString.length() - 1));
                editText.setSelection(editText.getText().toString().length());
                return;
            }
        }
        // split drops trailing empty strings, so "5." gives one part and is allowed while a
        // decimal is being started; only text with digits after the dot reaches the place check.
        if (split.length == 2) {
            int decimallen = 0;
            if (num == 10) {
                decimallen = 1;
            } else if (num == 100) {
                decimallen = 2;
            } else if (num == 1000) {
                decimallen = 3;
            } else if (num == 10000000) {
                decimallen = 7;
            } else {
                decimallen = 4;
            }
            // Example with multiplier 10: "3.45" has 2 places, more than 1, so the last character
            // is dropped, giving "3.4".
            if (split[1].length() > decimallen) {
                // The last character is removed wherever the new character was typed, and the
                // cursor is moved to the end.
                editText.setText(s.toString().substring(0, s.toString().length() - 1));
                editText.setSelection(editText.getText().toString().length());
                return;
            }

        }
        if (!TextUtils.isEmpty(numberString)) {
            // The negative limit keeps trailing empty parts, so "1.." splits into 3 parts and is
            // trimmed. A sign is kept only as the first character: "-5" passes, but "5-" has its
            // last '-' at index 1 and is trimmed to "5", and "+-" mixes signs.
            if ((numberString.split("\\.", -2).length > 2)
                    || (numberString.split("-", -2).length > 2)
                    || (numberString.split("\\+", -2).length > 2)
                    || ((numberString.contains("+")) && (numberString.contains("-")))
                    || ((numberString.contains("+")) && (numberString.lastIndexOf("+")
                            > 0))
                    || ((numberString.contains("-")) && (numberString.lastIndexOf("-")
                            > 0))) {
                editText.setText(s.toString().substring(0, s.toString().length() - 1));
                editText.setSelection(editText.getText().toString().length());
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
