package com.huawei.pv.inverterapp.util;

import android.text.TextUtils;

import com.huawei.pv.inverterapp.protocol.model2.ByteStream;
import com.huawei.pv.inverterapp.protocol.model2.DataCodec;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Hex converter
 *
 */
public class HexConvertUtil {

    /**
     * bytes to decimal string
     *
     * @param data big-endian unsigned bytes
     * @return decimal string
     */
    public static String bytesToDecimalString(byte[] data) {
        // A radix-16 BigInteger with no sign character is never negative, so a leading byte of
        // 0x80 or more still reads as unsigned. For example, {0x01, 0x00} gives "256".
        BigInteger bigInteger = new BigInteger(DataCodec.bytesToHex(data), 16);
        return String.valueOf(bigInteger);
    }

    /**
     * message to decimal string
     *
     * @param data message
     * @return decimal string
     */
    public static String messageToDecimalString(ByteStream data) {
        // The value must fit a positive int. Four bytes starting at 0x80 or more, or more than
        // four bytes, make parseInt throw NumberFormatException.
        int value = Integer.parseInt(DataCodec.bytesToHex(data.copyData()), 16);
        return String.valueOf(value);
    }

    /**
     * message to int
     *
     * @param data message
     * @return big-endian int value
     */
    public static int messageToInt(ByteStream data) {
        byte[] buf = data.copyData();
        ByteBuffer byteBuffer = ByteBuffer.wrap(buf);
        byteBuffer.order(ByteOrder.BIG_ENDIAN);
        // Only the first four bytes are read and any extra bytes are ignored. Fewer than four
        // throws BufferUnderflowException.
        return byteBuffer.getInt();
    }

    /**
     * two bytes to unsigned string
     *
     * @param data big-endian bytes
     * @return unsigned decimal string
     */
    public static String twoBytesToUnsignedString(byte[] data) {
        // Masking with 0xFF stops sign extension, so {0xFF, 0xFE} gives "65534". At least two
        // bytes are required and later bytes are ignored.
        int val = (data[0] & 0xFF) << 8 | (data[1] & 0xFF);
        return String.valueOf(val);
    }

    /**
     * bytes to spaced hex upper
     *
     * @param data bytes
     * @return upper case hex, each byte followed by a space
     */
    public static String bytesToSpacedHexUpper(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();
        // Null or empty input returns an empty string instead of throwing.
        if (data == null || data.length == 0) {
            return stringBuffer.toString().toUpperCase(Locale.US);
        }
        // Each byte becomes two digits plus a space, so {0x0A, 0xFF} gives "0A FF " with a
        // trailing space.
        for (int index = 0; index < data.length; index++) {
            String hex = Integer.toHexString(0xFF & data[index]);
            if (hex.length() == 1) {
                stringBuffer.append("0");
                stringBuffer.append(hex);
                stringBuffer.append(" ");
            } else {
                stringBuffer.append(hex);
                stringBuffer.append(" ");
            }
        }
        return stringBuffer.toString().toUpperCase(Locale.US);
    }

    /**
     * bytes to hex string
     *
     * @param data bytes
     * @return upper case hex
     */
    public static String bytesToHexString(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();
        // Null input throws. There are no separators, so {0x0A, 0xFF} gives "0AFF".
        for (int i = 0; i < data.length; i++) {
            String hex = Integer.toHexString(0xFF & data[i]);
            if (hex.length() == 1) {
                stringBuffer.append("0");
                stringBuffer.append(hex);
            } else {
                stringBuffer.append(hex);
            }
        }
        return stringBuffer.toString().toUpperCase(Locale.US);
    }

    /**
     * bytes to grouped hex string
     *
     * @param data bytes
     * @return lower case hex, a space after every four bytes
     */
    public static String bytesToGroupedHex(byte[] data) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < data.length; ) {
            String hex = Integer.toHexString(0xFF & data[i]);
            if (hex.length() == 1) {
                stringBuffer.append("0");
                stringBuffer.append(hex);
            } else {
                stringBuffer.append(hex);
            }
            i++;
            // i counts the bytes already written, so a space follows every fourth byte, including
            // the last one when the length is a multiple of four. Eight bytes give "xxxxxxxx
            // yyyyyyyy ".
            if (i % 4 == 0) {
                stringBuffer.append(" ");
            }
        }
        return stringBuffer.toString().toLowerCase(Locale.US);
    }

    /**
     * bytes to UTF-8 until null
     *
     * @param input input
     * @return UTF-8 string
     * @throws UnsupportedEncodingException An unsupported encoding exception.
     */
    public static String bytesToUtf8UntilNull(byte[] input) throws UnsupportedEncodingException {
        // The whole buffer is decoded, not just the copied bytes, so the result ends with at least
        // one U+0000 character for the unused tail.
        int utf8Size = input.length + 1;
        byte[] tmp = new byte[utf8Size];
        int tmpIndex = 0;
        byte byteValue;
        for (int index = 0; index < input.length; index++) {
            byteValue = input[index];
            // The first 0x00 or 0xFF ends the text, and every byte after it is dropped even if
            // non-zero.
            if (byteValue == (byte) 0xFF || byteValue == (byte) 0x00) {
                break;
            }
            tmp[tmpIndex] = input[index];
            tmpIndex++;
        }
        return new String(tmp, "UTF-8");
    }

    /**
     * bytes to UTF-8 string
     *
     * @param input input
     * @return UTF-8 string
     * @throws UnsupportedEncodingException An unsupported encoding exception.
     */
    public static String bytesToUtf8(byte[] input) throws UnsupportedEncodingException {
        // Every input byte is copied, zeros included. The extra zero byte always decodes to a
        // trailing U+0000 character.
        int utf8Size = input.length + 1;
        byte[] tmp = new byte[utf8Size];
        int tmpIndex = 0;
        for (int index = 0; index < input.length; index++) {
            tmp[tmpIndex] = input[index];
            tmpIndex++;
        }
        return new String(tmp, "UTF-8");
    }

    /**
     * Time range to second
     *
     * @param time      time yyyy-MM-dd
     * @param timeRange 10 year, 20 month, 30 day, 0 the time itself
     * @param typeInt   0 for the start of the range, otherwise its end
     * @return String
     */
    public static String timeRangeToEpochSeconds(String time, int timeRange, int typeInt) {
        // Expected input per range: 10 takes "yyyy", 20 takes "yyyy-MM", 30 takes "yyyy-MM-dd",
        // and 0 takes a full "yyyy-MM-dd HH:mm:ss". Any other range leaves both strings empty,
        // parsing fails, and the result is "0".
        String startTime = "";
        String endTime = "";
        if (timeRange == 10) {
            startTime = time + "-01-01 00:00:00";
            endTime = time + "-12-31 23:59:59";
        }
        if (timeRange == 20) {
            // The month text must split into a year and a month. For example, "2020-02" gets last
            // day "29", so the end is "2020-02-29 23:59:59".
            String[] month = time.split("\\-");
            String lastDay = lastDayOfMonth(month[0], month[1]);
            startTime = time + "-01 00:00:00";
            endTime = time + "-" + lastDay + " 23:59:59";
        }
        if (timeRange == 30) {
            startTime = time + " 00:00:00";
            endTime = time + " 23:59:59";
        }
        if (timeRange == 0) {
            startTime = time;
            endTime = time;
        }
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Parsing in GMT keeps the result independent of the device time zone. For example, "2020"
        // with range 10 and type 0 gives "1577836800".
        sf.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        Date newTime = null;
        try {
            if (typeInt == 0) {
                newTime = sf.parse(startTime);
            } else {
                newTime = sf.parse(endTime);
            }
        } catch (ParseException e) {
            LogUtils.logInfo(" HexUtil getTimeTenLength" + e.getMessage());
        }

        // Milliseconds are divided down to whole seconds. A parse failure returns "0" instead of
        // throwing.
        long timeTen =  newTime != null ? newTime.getTime() / 1000L : 0L;
        return String.valueOf(timeTen);
    }

    /**
     * get last day of month
     *
     * @param year  year
     * @param moths month
     * @return last day of month
     */
    public static String lastDayOfMonth(String year, String moths) {
        // Steps: go to the first day of the month, add one month, then step back one day. For
        // example, "2021" and "02" give "28".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.YEAR, Integer.parseInt(year));
        // Calendar months are zero-based.
        calendar.set(Calendar.MONTH, Integer.parseInt(moths) - 1);
        // Day 1 is set before any add, so a current day of 31 cannot roll the chosen month
        // forward.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.DATE, -1);
        int lastDay = calendar.get(Calendar.DAY_OF_MONTH);
        return String.valueOf(lastDay);
    }

    /**
     * spaced hex to bytes
     *
     * @param source hex bytes separated by spaces
     * @return bytes
     */
    public static byte[] spacedHexToBytes(String source) {
        List<Byte> byteList = new ArrayList<>();
        // Tokens must be separated by single spaces, because an empty token makes parseInt throw.
        // Trailing empty tokens are dropped by split, so the "0A FF " output of
        // bytesToSpacedHexUpper converts back. The byte cast keeps only the low eight bits, so
        // "FF" becomes -1.
        String[] subArray = source.split(" ");
        for (int index = 0; index < subArray.length; index++) {
            byte valInt = (byte) Integer.parseInt(subArray[index], 16);
            byteList.add(valInt);
        }
        Byte[] bytes = new Byte[byteList.size()];
        byteList.toArray(bytes);
        return ByteStream.toByteArray(bytes);
    }

    /**
     * hex String to binary
     *
     * @param src src
     * @return binary
     */
    public static String hexStringToBinary(String src) {
        // hex to binary
        if (src == null || src.length() % 2 != 0) {
            // Null or odd-length input returns null, even though digits are converted one at a
            // time.
            return null;
        }
        StringBuffer bin = new StringBuffer();
        String bits;
        int startIndex = 0;
        int digit;
        while (startIndex < src.length()) {
            // Each hex digit is padded to four bits, so "A5" gives "10100101".
            digit = Integer.parseInt(src.substring(startIndex, startIndex + 1), 16);
            bits = "0000" + Integer.toBinaryString(digit);
            bits = bits.substring(bits.length() - 4);
            bin.append(bits);
            startIndex = startIndex + 1;
        }
        return bin.toString();
    }

    /**
     * double to binary string
     *
     * @param src src
     * @return binary string
     */
    public static String doubleToBinaryString(double src) {
        // For example, 2.5 gives "0010" + ".1" = "0010.1".
        String integerPartBinary = integerPartToBinary(src);
        String decimalBinary = fractionPartToBinary(src);
        return integerPartBinary + decimalBinary;
    }

    /**
     * integer part to binary, padded to a multiple of four bits
     *
     * @param param param
     * @return binary string of the integer part
     */
    public static String integerPartToBinary(double param) {
        StringBuffer buffer = new StringBuffer();
        // The cast truncates the fraction. Bits are collected least significant first, and zero
        // padding is added before the reversal, so it ends up as leading zeros. For example, 5
        // gives "101", padded to "1010", reversed to "0101". Zero gives "".
        long data = (long) param;
        int count = 0;
        while (true) {
            if (data != 0) {
                buffer.append(data % 2L);
                data = data / 2L;
                count++;
            } else {
                while (count % 4 != 0) {
                    buffer.append("0");
                    count++;
                }
                break;
            }
        }
        char[] array = buffer.toString().toCharArray();
        char[] temp = new char[array.length];
        int index = array.length;
        // Always 0, because temp and array have the same length.
        int iter = temp.length - index;
        while (index > 0) {
            temp[iter] = array[index - 1];
            iter++;
            index--;
        }
        return new String(temp);
    }

    /**
     * short to big-endian bytes
     *
     * @param i i
     * @return two bytes
     */
    public static byte[] shortToBytes(short i) {
        short value = i;
        byte[] b = new byte[2];
        // Filling from the last index puts the high byte first: 0x1234 gives {0x12, 0x34}.
        for (int j = b.length - 1; j >= 0; j--) {
            b[j] = (byte) (value & 0xff);
            value = (short) (value >> 8);
        }
        return b;
    }

    /**
     * fraction part to binary
     *
     * @param param param
     * @return binary string of the fraction part
     */
    public static String fractionPartToBinary(double param) {
        return fractionToBinary(param, 0);
    }

    /**
     * fraction to binary
     *
     * @param param       param
     * @param targetScale target scale
     * @return the result
     */
    public static String fractionToBinary(double param, int targetScale) {
        double tmpData = param;
        long integerPart = (long) tmpData;
        tmpData = HexConvertUtil.subtractDoubles(tmpData, integerPart);
        if (tmpData == 0.0) {
            return "";
        }
        String data = String.valueOf(tmpData);
        // The limit is four bits per decimal digit that String.valueOf prints after "0.". For
        // example, 0.1 gives "0.1", a limit of 4 bits, and the result ".0001".
        int maxLen = (data.length() - 2) * 4;
        int count = 0;
        StringBuilder buffer = new StringBuilder(1);
        while (tmpData != 0.0) {
            // Only reaching the limit pads to a whole nibble. A fraction that becomes exactly zero
            // stops unpadded, so 0.5 gives ".1".
            if (!(tmpData != 0.0 && count != maxLen)) {
                while (count % 4 != 0) {
                    buffer.append("0");
                    count++;
                }
                break;
            }
            if (count == 0) {
                buffer.append(".");
            }
            // Doubling moves the next bit into the integer part.
            tmpData = tmpData * 2;
            int bit = (int) tmpData;
            buffer.append(bit);
            tmpData = subtractDoubles(tmpData, bit);
            count++;
        }
        return buffer.toString();
    }

    /**
     * subtract two doubles through BigDecimal
     *
     * @param minuend minuend
     * @param subtrahend subtrahend
     * @return the subtract result
     */
    public static double subtractDoubles(double minuend, double subtrahend) {
        // Subtracting the shortest decimal forms makes 2.3 - 2.0 give 0.3 instead of
        // 0.2999999999999998.
        BigDecimal value1 = new BigDecimal(Double.toString(minuend));
        BigDecimal value2 = new BigDecimal(Double.toString(subtrahend));
        return value1.subtract(value2).doubleValue();
    }

    /**
     * str to hex
     *
     * @param str str
     * @return str2HexStr
     */
    public static String stringToHex(String str) {
        // Each UTF-8 byte becomes two upper-case digits and a space, so "A" gives "41 ".
        char[] chars = "0123456789ABCDEF".toCharArray();
        StringBuilder sb = new StringBuilder("");
        byte[] bs;
        try {
            // UTF-8 is supported on every Java platform, so the null return below is not reached
            // in practice.
            bs = str.getBytes("UTF-8");
            int hexInt;
            for (int counter = 0; counter < bs.length; counter++) {
                hexInt = (bs[counter] & 0xF0) >> 4;
                sb.append(chars[hexInt]);
                hexInt = bs[counter] & 0x0F;
                sb.append(chars[hexInt]);
                sb.append(" ");
            }
            return sb.toString();
        } catch (UnsupportedEncodingException e) {
            LogUtils.logInfo("str2HexStr" + e.toString());
            return null;
        }
    }

    /**
     * hex to char
     *
     * @param hex one byte as hex digits, e.g. "41"
     * @return the character with that code, e.g. "A"
     */
    public static String hexToChar(String hex) {
        // Text that is not hex makes parseInt throw NumberFormatException.
        return String.valueOf((char) Integer.parseInt(hex, 16));
    }

    /**
     * rounded numerical 0 bits
     *
     * @param value value
     * @return rounded integer string
     */
    public static String roundToIntegerString(String value) {
        String tmpValue = value;
        if (!TextUtils.isEmpty(tmpValue)) {
            // Null or empty text is returned unchanged. Rounding is HALF_UP on the exact decimal,
            // so "2.5" gives 3 and "-2.5" gives -3. Non-numeric text throws NumberFormatException.
            double tmpDouble = new BigDecimal(tmpValue).setScale(0, BigDecimal.ROUND_HALF_UP).doubleValue();
            tmpValue = tmpDouble + "";
            // Doubles of 1e7 or more print as "1.0E7"; toPlainString turns that back into
            // "10000000".
            if (tmpValue.contains("E") || tmpValue.contains("e")) {
                tmpValue = new BigDecimal(tmpValue).toPlainString();
            }
            // Drops the ".0" that a double always prints, so "3.0" gives "3".
            if (tmpValue.contains(".")) {
                String[] tmpArray = tmpValue.split("\\.");
                tmpValue = tmpArray[0];
            }
        }
        return tmpValue;
    }

    /**
     * ele real data result divide a
     *
     * @param resultHex result
     * @param ratioHex  ratio
     * @param ratioVal  ratio
     * @return formatted result
     */
    public static String scaledHexDivideA(String resultHex, String ratioHex, int ratioVal) {
        // A zero ratio returns "" before any division.
        if (ratioVal == 0) {
            return "";
        }
        double resultA = 0;
        try {
            // resultHex is parsed as a decimal number, and unparsable text counts as 0.
            resultA = Double.parseDouble(resultHex) * ratioVal;
        } catch (NumberFormatException e) {
            LogUtils.logInfo("tmpA：" + e.toString());
            resultA = 0;
        }
        String tmpA = String.valueOf(resultA);
        String tmpB;
        try {
            tmpB = String.valueOf(Double.parseDouble(ratioHex) * ratioVal);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("tmpB：" + e.toString());
            tmpB = "";
        }
        tmpA = roundToIntegerString(tmpA);
        tmpB = roundToIntegerString(tmpB);
        String hexA = "";
        try {
            hexA = Long.toHexString(Long.parseLong(tmpA));
        } catch (NumberFormatException e) {
            LogUtils.logInfo("hexA：" + e.toString());
            hexA = "";
        }
        String hexB = "";
        try {
            hexB = Long.toHexString(Long.parseLong(tmpB));
        } catch (NumberFormatException e) {
            LogUtils.logInfo("hexB：" + e.toString());
            hexB = "";
        }
        // For a positive result, padding makes hexA the digits above the low 32 bits. hexB must
        // have at most eight digits, or the copy loop throws ArrayIndexOutOfBoundsException.
        if (resultA > 0) {
            // left-pad hexB with zeros to eight digits
            char[] hexBChar = {'0', '0', '0', '0', '0', '0', '0', '0'};
            int hexBIndex = hexB.length() - 1;
            int hexBCharIndex = hexBChar.length - 1;
            for (; hexBIndex >= 0; hexBCharIndex--, hexBIndex--) {
                hexBChar[hexBCharIndex] = hexB.charAt(hexBIndex);
            }
            hexB = String.valueOf(hexBChar);
        }
        String hex = hexA + hexB;
        String resultStr;
        try {
            // For example, ("1", "2", 10) gives "a" + "00000014" = 42949672980, divided by 10 is
            // 4294967298.0. A negative result gives 16-digit hexA, parseLong overflows, and the
            // result is "".
            resultStr = Long.parseLong(hex, 16) * 1.0d / ratioVal + "";
        } catch (NumberFormatException e) {
            LogUtils.logInfo("result：" + e.toString());
            resultStr = "";
        }
        return NumberFormatUtil.formatIfNumeric(resultStr, ratioVal);
    }

    /**
     * ele real data result divide b
     *
     * @param resultHex result
     * @param ratioHex  advance
     * @param ratioVal index
     * @return formatted result
     */
    public static String scaledHexDivideB(String resultHex, String ratioHex, int ratioVal) {
        if (ratioVal == 0) {
            return "";
        }
        // Removing spaces lets spaced hex such as "00 01" be joined.
        resultHex = resultHex.replace(" ", "");
        ratioHex = ratioHex.replace(" ", "");

        // ratioHex supplies the low digits. For example, "0001" + "0002" = 65538, which with
        // ratioVal 10 gives 6553.8. The join must fit a signed long, otherwise the result is "".
        String hex = resultHex + ratioHex;
        String resultStr;
        try {
            resultStr = Long.parseLong(hex, 16) * 1.0d / ratioVal + "";
        } catch (NumberFormatException e) {
            LogUtils.logInfo("result：" + e.toString());
            resultStr = "";
        }
        return NumberFormatUtil.formatIfNumeric(resultStr, ratioVal);
    }

    /**
     * decimal to hex
     *
     * @param decimalStr decimal
     * @return hex
     */
    public static String decimalToHex(String decimalStr) {
        // Empty input returns "0". An unparsable value also ends as "0", because longValue stays
        // 0.
        if (TextUtils.isEmpty(decimalStr)) {
            LogUtils.logInfo("decimal is empty.");
            return "0";
        }
        Long longValue = 0L;
        try {
            longValue = Long.parseLong(decimalStr);
        } catch (NumberFormatException e) {
            LogUtils.logInfo("value to hex exception.");
        }
        // Negative values give 16 two's-complement digits, so "-1" gives "FFFFFFFFFFFFFFFF".
        return Long.toHexString(longValue).toUpperCase(Locale.US);
    }

    /**
     * get higher hour
     *
     * @param time1 time
     * @param time2 time
     * @return true or false
     * @throws ParseException The Parse exception.
     */
    public static boolean isTimeBefore(String time1, String time2) throws  ParseException{
        // The 0-23 "HH" field reads 24-hour times, so "12:30:00" counts as after "01:00:00".
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date date1 = simpleDateFormat.parse(time1);
        Date date2 = simpleDateFormat.parse(time2);
        if (date1.before(date2)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * get higher day
     *
     * @param day1 MM-dd
     * @param day2 MM-dd
     * @return true or false
     * @throws ParseException The Parse exception.
     */
    public static boolean isMonthDayBefore(String day1, String day2)throws ParseException {
        // The missing year defaults to 1970, which is not a leap year. Lenient parsing therefore
        // turns "02-29" into March 1.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd");
        Date date1 = simpleDateFormat.parse(day1);
        Date date2 = simpleDateFormat.parse(day2);
        if (date1.before(date2)) {
            return true;
        } else {
            return false;
        }
    }
}
