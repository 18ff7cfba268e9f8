/*
 * Restricts keyed input to digits, '.' and '-', and reports a signed decimal number input type so
 * the soft keyboard shows number keys. Devices whose manufacturer name contains "samsung" get the
 * fixed raw value 8208 instead.
 */
package com.huawei.pv.inverterapp.ui.smartlogger.input;

import android.os.Build;
import android.text.TextUtils;
import android.text.method.NumberKeyListener;

import java.util.Locale;

/**
 * 数字输入监听器
 *
 */
public class NumericKeyListener extends NumberKeyListener {
    @Override
    public int getInputType() {
        // 设置输入框类型，数字及小数点键盘，小数点和减号（可以输入负数）
        String brand = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH);
        if (!TextUtils.isEmpty(brand) && brand.contains("samsung")) {
            // Samsung devices use a separate input type
            return 8208;
        } else {
            // All others
            return android.text.InputType.TYPE_NUMBER_FLAG_SIGNED | android.text.InputType
                    .TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
    }

    @Override
    protected char[] getAcceptedChars() {
        // NumberKeyListener drops any typed character not in this array, so '+' and letters never
        // reach the field from keys.
        char[] numberChars = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', '-'
        };
        return numberChars;
    }
}
