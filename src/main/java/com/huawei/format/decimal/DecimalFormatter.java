/*
 * Turns a numeric string into text with a fixed number of decimal places chosen by a power-of-ten
 * scale, always using '.' as the decimal separator.
 */
package com.huawei.format.decimal;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class DecimalFormatter {

    public static String format(String str, int scale) {
        String format = "###0.00";
        // The scale picks the decimal places: 10 gives one, 1000 gives three. Any unlisted scale
        // keeps the two-place default, so a scale of 5 formats like 100.
        switch (scale) {
            case 1:
                format = "###0";
                break;
            case 10:
                format = "###0.0";
                break;
            case 100:
                format = "###0.00";
                break;
            case 1000:
                format = "###0.000";
                break;
            case 10000:
                format = "###0.0000";
                break;
            case 10000000:
                format = "###0.0000000";
                break;
            default:
                break;
        }
        Double valueDouble;
        try {
            valueDouble = Double.parseDouble(str);
        } catch (Exception e) {
            // Input that does not parse, null included, formats as zero, e.g. "0.00" at the
            // default scale.
            valueDouble = 0.0d;
        }
        DecimalFormat df = new DecimalFormat(format);
        // A fresh symbols object is given '.' so the separator doesn't follow the device locale.
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(dfs);
        return df.format(valueDouble);
    }
}
