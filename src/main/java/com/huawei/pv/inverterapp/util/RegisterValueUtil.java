package com.huawei.pv.inverterapp.util;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * Joins a 64-bit register value that the device reports as two 32-bit halves.
 */
public final class RegisterValueUtil {
    private RegisterValueUtil() {
    }

    /**
     * Joins the high and low half, each read as hex text such as "00 01 E2 40", and divides the
     * result, e.g. halves "00000000" and "0001E240" with divisor 100 give "1234.56".
     *
     * @param high hex text of the high 32 bits
     * @param low hex text of the low 32 bits
     * @param divisor scale of the value
     * @return the value with two decimals, or "NA" when a half is not hex
     */
    public static String combineValues(String high, String low, int divisor) {
        try {
            BigInteger value = parseHex(high).shiftLeft(Integer.SIZE).or(parseHex(low));
            return new BigDecimal(value).divide(BigDecimal.valueOf(divisor), 2, RoundingMode.HALF_UP).toPlainString();
        } catch (NumberFormatException | ArithmeticException e) {
            LogUtils.logInfo("combineValues fail: " + high + "," + low);
            return "NA";
        }
    }

    private static BigInteger parseHex(String text) {
        if (text == null) {
            throw new NumberFormatException("null");
        }
        return new BigInteger(text.replace(" ", ""), 16);
    }
}
