/*
 * Static helpers that turn register values read from a ByteStream into display strings and turn
 * parameter values into bytes written to a ByteStream. They also compute the Modbus CRC-16 and
 * format hex text. On the decoding side, formatValue chooses signed, unsigned, float or ASCII
 * decoding, and the widening helpers at the end map negative Java values to their unsigned range.
 * The all-ones maximum of a type is then reported as "NA", except that
 * MyApplication.keepRawMaxValue keeps a raw 16-bit unsigned 65535. On the encoding side,
 * encodeParameter picks a number, string, stream-copy or float writer from a protocol type code.
 */
package com.huawei.pv.inverterapp.protocol.model2;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Data endian encoding and decoding processing
 */
@SuppressLint("DefaultLocale")
public class DataCodec {
    /**
     * TASK_MODULE_CRC16
     *
     * @param data : receive data
     * @param start: start byte
     * @param end  : end byte
     * @return int
     */
    public static int crc16(final byte[] data, int start, int end) {
        // Modbus CRC-16 over data[start..end] inclusive, using the reflected polynomial 0xA001 and
        // the initial value 0xFFFF. Bits are shifted out low bit first, and the caller chooses the
        // byte order in which the 16-bit result is appended.
        int result = 0xFFFF;
        int bit;
        while ((start <= end) && (start < Integer.MAX_VALUE)) {
            // The byte is widened to 0..255 first so that sign extension of a negative byte cannot
            // set bits above bit 7 of the register.
            result ^= byteToUnsignedShort(data[start]);
            for (bit = 0; bit < 8; bit++) {
                if ((result & 1) == 1) {
                    // Trace for the byte 0x01: 0xFFFF ^ 0x01 = 0xFFFE, whose low bit is 0, so it
                    // shifts to 0x7FFF. That value has low bit 1, so it becomes 0x3FFF ^ 0xA001 =
                    // 0x9FFE, and so on for the remaining six bits.
                    result = (result >> 1) ^ 0xA001;
                } else {
                    result = (result >> 1);
                }
            }
            start++;
        }
        return result;
    }

    /**
     * byte to hex
     *
     * @param date byte[]
     * @return String
     */
    public static String bytesToHex(byte[] date) {
        // Produces lowercase hex with two characters per byte. The byte 0x0A gives "0a" and the
        // byte -1 gives "ff".
        StringBuffer md5str = new StringBuffer();
        // 将遍历每一个字节
        for (int i = 0; i < date.length; i++) {
            byte b = date[i];
            // 将字节转换为字符
            String hex = Integer.toHexString(byteToUnsignedShort(b));
            // lenth = 1 不足2位，补0
            if (1 == hex.length()) {
                // Integer.toHexString gives a single digit for values below 16, so it is padded to
                // keep every byte two characters wide.
                hex = "0" + hex;
            }
            // 将字节转换为16进制
            md5str.append(hex);
        }
        return md5str.toString();
    }

    /**
     * convert byte
     *
     * @param buffer obj
     * @param dataType   int
     * @param lenth      int
     * @return String
     */
    public static String formatValue(final ByteStream buffer, final int dataType, final int lenth) {
        // Stays "" for an unknown dataType, for an unsupported length, or when the ASCII decode
        // fails.
        String result = "";
        switch (dataType) {
            case 0:
                result = formatUnsignedByLength(buffer, lenth, result);
                break;
            case 1:
                result = formatSignedByLength(buffer, lenth, result);
                break;
            case 2:
                // dataType 2 ignores lenth and decodes whatever readFloat returns.
                result = String.valueOf(buffer.readFloat());
                break;
            case 3:
                try {
                    // The lenth bytes are decoded as ASCII text. Zero padding bytes stay in the
                    // string as NUL characters.
                    result = new String(buffer.readBytes(lenth), 0, lenth, "ASCII");
                } catch (UnsupportedEncodingException e) {
                    // readBytes has already been called when the String constructor throws, so the
                    // result stays "" even though the bytes were read.
                    LogUtils.logInfo("" + e.getMessage());
                }
                break;
            default:
                LogUtils.logNotice("Unknow data type!");
                break;
        }
        return result;
    }

    /**
     * if is int signed
     *
     * @param buffer obj
     * @return string
     */
    public static String readIntString(final ByteStream buffer) {
        // Integer.MAX_VALUE (0x7FFFFFFF) marks a signed 32-bit value as invalid and is shown as
        // "NA".
        String string = String.valueOf(buffer.readIntBE());
        if ("2147483647".equals(string)) {
            string = "NA";
        }

        return string;
    }

    /**
     * if is long signed
     *
     * @param buffer obj
     * @return string
     */
    public static String readLongString(final ByteStream buffer) {
        // Long.MAX_VALUE marks a signed 64-bit value as invalid.
        String string = String.valueOf(buffer.readLong());
        if ("9223372036854775807".equals(string)) {
            string = "NA";
        }
        return string;
    }

    /**
     * if is short signed
     *
     * @param buffer obj
     * @param lenth  int
     * @param result String
     * @return Strings
     */
    private static String formatSignedByLength(ByteStream buffer, int lenth, String result) {
        // A single signed byte has no invalid marker, so -128..127 are all returned as numbers.
        if (1 == lenth) {
            result = String.valueOf(buffer.readByte());
        } else if (2 == lenth) {
            result = String.valueOf(buffer.readShortBE());
            // 当数据类型为int16, 且数据为7FFF时，表示无效数据
            if ("32767".equals(result)) {
                result = "NA";
            }
        } else if (4 == lenth) {
            result = String.valueOf(buffer.readIntBE());
            // 当数据类型为int32,且数据值为7FFFFFFF时，表示无效数据
            if ("2147483647".equals(result)) {
                result = "NA";
            }
        } else if (8 == lenth) {
            // 当数据类型为int64,且数据值为最大值时，表示无效数据
            result = readLongString(buffer);
        } else {
            // For any length other than 1, 2, 4 or 8, the incoming result is returned unchanged,
            // which is "" when called from formatValue.
            LogUtils.logNotice("Error data lenth!");
        }
        return result;
    }

    /**
     * if is unsigned short
     *
     * @param buffer obj
     * @return Strings
     */
    public static String readUShortString(final ByteStream buffer) {
        // The short is widened so that 0xFFFF reads as 65535 and not as -1 before the comparison.
        String string = String.valueOf(shortToUnsignedInt(buffer.readShortBE()));
        if ("65535".equals(string)) {
            // When the global keepRawMaxValue flag is set, the number 65535 is kept instead of
            // being replaced.
            if (!MyApplication.keepRawMaxValue) {
                string = "NA";
            }
        }
        return string;
    }

    /**
     * if is unsigned int
     *
     * @param buffer obj
     * @return string
     */
    public static String readUIntString(final ByteStream buffer) {
        // The 32-bit all-ones value 4294967295 is always replaced by "NA". No flag applies here,
        // unlike the 16-bit case.
        String string = String.valueOf(intToUnsignedLong(buffer.readIntBE()));
        if ("4294967295".equals(string)) {
            string = "NA";
        }
        return string;
    }

    /**
     * 将buffer中数据按照转换成无符号
     */
    private static String formatUnsignedByLength(ByteStream buffer, int lenth, String result) {
        if (1 == lenth) {
            // A single byte is shown as 0..255 and has no invalid marker.
            result = String.valueOf(byteToUnsignedShort(buffer.readByte()));
        } else if (2 == lenth) {
            result = String.valueOf(shortToUnsignedInt(buffer.readShortBE()));
            // 当数据类型为U16, 且数据值为FFFF时，表示无效数据
            if ("65535".equals(result)) {
                // Same rule as readUShortString: 65535 becomes "NA" unless keepRawMaxValue is set.
                if (!MyApplication.keepRawMaxValue) {
                    result = "NA";
                }
            }
        } else if (4 == lenth) {
            // A raw int of -1 widens to 4294967295, which is then shown as "NA".
            result = String.valueOf(intToUnsignedLong(buffer.readIntBE()));
            // 当数据类型为U32,且数据值为FFFFFFFF时，表示无效数据
            if ("4294967295".equals(result)) {
                result = "NA";
            }
        } else {
            // Lengths other than 1, 2 or 4, including 8, are not decoded here, and the incoming
            // result is returned.
            LogUtils.logNotice("Error data lenth!");
        }
        return result;
    }

    /**
     * Read unsigned long
     *
     * @param buffer obj
     * @param lenth  int
     * @return long
     */
    public static long readUnsignedLong(final ByteStream buffer, final int lenth) {
        // The lenth bytes are turned into space-separated uppercase hex so they can be split into
        // one token per byte.
        String result = HexConvertUtil.bytesToSpacedHexUpper(buffer.readBytes(lenth));
        String data = result;
        // 字节逆序拼接，数据全部为FF时返回0
        String[] temp = data.split(" ");
        StringBuffer buff = new StringBuffer();
        StringBuffer buff2 = new StringBuffer();
        // The tokens are joined last to first, which reads the bytes as little-endian. The tokens
        // "01" and "02" give "0201", which parses to 513.
        for (int i = temp.length - 1; i >= 0; i--) {
            buff.append(temp[i]);
            buff2.append("FF");
        }
        // A value made only of "FF" tokens returns 0 instead of its numeric value. The comparison
        // is exact, so it depends on the uppercase hex.
        if (buff.toString().equals(buff2.toString())) {
            return 0;
        } else {
            return Long.valueOf(buff.toString(), 16);
        }
    }

    /**
     * Decode little-endian value by length
     *
     * @param buffer obj
     * @param dataType    int
     * @param lenth       int
     * @return string
     */
    public static String formatFieldByLength(final ByteStream buffer, final int dataType, final int lenth) {
        String result = "";
        // lenth works as a format code here, not only as a byte count. 1 is a signed byte, 2 an
        // unsigned little-endian short, 3 a signed little-endian short, 4 a signed little-endian
        // int and 5 an unsigned little-endian int.
        if (1 == lenth) {
            result = String.valueOf(buffer.readByte());
        } else if (2 == lenth) {
            // Widening maps a raw short of -1 to 65535.
            result = String.valueOf(shortToUnsignedInt(buffer.readShortLE()));
        } else if (3 == lenth) {
            result = String.valueOf(buffer.readShortLE());
        } else if (4 == lenth) {
            result = String.valueOf(buffer.readIntLE());
        } else if (5 == lenth) {
            result = String.valueOf(buffer.readUnsignedIntLE());
        } else {
            LogUtils.logNotice("Error data lenth!");
        }
        return result;
    }

    /**
     * data RAW
     *
     * @param buffer obj
     * @param dataType    int
     * @param lenth       int
     * @return string
     */
    public static String formatRaw(final ByteStream buffer, final int dataType, final int lenth) {
        // Returns the decimal text of one value from readUnsignedIntLE, whatever dataType and
        // lenth are.
        return String.valueOf(buffer.readUnsignedIntLE());
    }

    /**
     * Read unsigned short as string
     *
     * @param buffer obj
     * @return string
     */
    public static String readString(final ByteStream buffer) {
        // Decimal text of the value from readUnsignedShort.
        return String.valueOf(buffer.readUnsignedShort());
    }

    /**
     * Encoding data appendObject
     *
     * @param buffer     obj
     * @param object          obj
     * @param mDeviceProtocolType int
     * @param lenth      int
     */
    public static void encodeParameter(final ByteStream buffer, final Object object, final int mDeviceProtocolType,
                                       final int lenth) {
        // A null value writes nothing, so the buffer keeps its current contents.
        if (object == null) {
            return;
        }

        // The type codes are 1 for an integer by lenth, 3 and 5 for UTF-8 text zero-padded to
        // lenth bytes, 4 to copy another ByteStream, 7 for text copied by char count, and 15 for a
        // 4-byte float.
        if (mDeviceProtocolType == 1) {
            encodeLong(buffer, object, lenth);
        } else if (mDeviceProtocolType == 3) {
            encodeStringBytes(buffer, object, lenth);
        } else if (mDeviceProtocolType == 4) {
            // For type 4 the object must be a ByteStream. Its copied bytes are appended, limited
            // by lenth as appendBytes handles it.
            buffer.appendBytes(((ByteStream) object).copyData(), lenth);
        } else if (mDeviceProtocolType == 5) {
            try {
                // The fixed array of lenth zero bytes pads short text. If the UTF-8 form is longer
                // than lenth, arraycopy throws, the exception is logged, and nothing is appended.
                byte[] bytes = new byte[lenth];
                int len = ((String) object).getBytes("UTF-8").length;
                System.arraycopy(((String) object).getBytes("UTF-8"), 0, bytes, 0, len);
                buffer.appendArray(bytes);
            } catch (Exception e) {
                LogUtils.logNotice("MedUtil encodeParameteBigEndian 5" + e.getMessage());
            }
        } else if (mDeviceProtocolType == 7) {
            try {
                byte[] bytes = new byte[lenth];
                // The copy count is the string's char count, which is the same as its UTF-8 byte
                // count for ASCII text.
                int len = ((String) object).length();
                System.arraycopy(((String) object).getBytes("UTF-8"), 0, bytes, 0, len);
                buffer.appendArray(bytes);
            } catch (Exception e) {
                LogUtils.logNotice("paraType == 7" + e.getMessage());
            }
        } else if (mDeviceProtocolType == 15) {
            encodeFloat(buffer, object);
        } else {
            LogUtils.logNotice("Unknow data type!");
        }
    }

    private static void encodeFloat(ByteStream buffer, Object object) {
        float paraValue = 0f;
        try {
            // Text that does not parse is logged, and 0.0f is written in its place.
            paraValue = Float.parseFloat(object.toString());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("MedUtil encodeParameteBigEndian paraValue to float:" + e.getMessage());
        }
        buffer.writeFloatBE((float) paraValue);
    }

    /**
     * encodeLong
     *
     * @param buffer obj
     * @param object      Object
     * @param lenth       int
     */
    private static void encodeLong(ByteStream buffer, Object object, int lenth) {
        long paraValue = 0;
        try {
            // Long.decode accepts decimal, "0x" or "#" hex, and leading-zero octal, so "0x1F",
            // "#1F" and "31" all give 31. Text that cannot be parsed leaves the value at 0, and
            // that 0 is still written.
            paraValue = Long.decode(object.toString());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("MedUtil encodeParameteBigEndian paraValue to long:" + e.getMessage());
        }
        if (1 == lenth) {
            // The casts keep only the low 8 or 16 bits. For example, 300 written as one byte
            // becomes 44.
            buffer.writeByte((byte) paraValue);
        } else if (2 == lenth) {
            buffer.writeShortBE((short) paraValue);
        } else if (4 == lenth) {
            // Values from 2^31 to 2^32-1 are folded into the int range, so "0xFFFFFFFF" is written
            // as the int -1.
            buffer.writeIntBE(DataCodec.unsignedLongToInt(paraValue));
        } else if (12 == lenth) {
            // Length code 12 writes the same single int as length 4.
            buffer.writeIntBE(DataCodec.unsignedLongToInt(paraValue));
        } else {
            LogUtils.logNotice("Error data lenth!");
        }
    }

    /**
     * encodeStringBytes
     *
     * @param buffer obj
     * @param object      Object
     * @param lenth       int
     */
    private static void encodeStringBytes(ByteStream buffer, Object object, int lenth) {
        try {
            // The text's UTF-8 bytes are copied into a zero-filled array of lenth bytes. Text
            // longer than lenth makes the copy throw, the exception is logged, and nothing is
            // appended.
            byte[] bytes = new byte[lenth];
            int len = ((String) object).getBytes("UTF-8").length;
            byte[] bb = ((String) object).getBytes("UTF-8");
            int lenBB = ((String) object).getBytes("UTF-8").length;
            StringBuffer buff2 = new StringBuffer();
            for (int i = 0; i < lenBB; i++) {
                buff2.append(bb[i]);
                buff2.append(" ");
            }
            System.arraycopy(((String) object).getBytes("UTF-8"), 0, bytes, 0, len);
            buffer.appendArray(bytes);
        } catch (Exception e) {
            LogUtils.logNotice("MedUtil encodeParameteBigEndian 3:" + e.getMessage());
        }
    }

    /**
     * Encoding data
     */
    public static void encodeParameterLittleEndian(final ByteStream requestBuffer, final Object paraValue,
                                                   int paraType, final int length) {
        long lParaValue = 0;
        try {
            // Parsing follows the same Long.decode rules as encodeLong, and 0 is written on
            // failure. paraValue.toString() is called without a null check.
            lParaValue = Long.decode(paraValue.toString());
        } catch (NumberFormatException e) {
            LogUtils.logInfo("MedUtil encodeParameteLittleEndian2 paraValue to long:" + e.getMessage());
        }
        // The value is written as a little-endian byte, short or int. Length 2 keeps the low 16
        // bits, and length 4 folds the value through unsignedLongToInt.
        if (1 == length) {
            requestBuffer.writeByte((byte) lParaValue);
        } else if (2 == length) {
            // 写数据保持原值
            requestBuffer.writeShortLE((short) lParaValue);
        } else if (4 == length) {
            // 写数据保持原值
            requestBuffer.writeIntLE(DataCodec.unsignedLongToInt(lParaValue));
        } else {
            LogUtils.logNotice("Error data lenth!");
        }
    }

    /**
     * format HEX Int
     */
    public static String formatHexInt(Integer id) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("0x");
        // Only a single hex digit is padded, so 5 gives "0x05", 255 gives "0xFF" and 4096 gives
        // "0x1000".
        String hexString = String.format("%X", id);
        if (hexString.length() == 1) {
            stringBuffer.append("0");
        }
        stringBuffer.append(hexString);
        return stringBuffer.toString();
    }

    /**
     * Long to Upper Hex
     */
    @SuppressLint("DefaultLocale")
    public static String formatHexLong(String id) {
        // Null or empty input returns null. Text that is not a decimal long makes Long.parseLong
        // throw, and that exception is not caught here.
        if (!TextUtils.isEmpty(id)) {
            StringBuffer sb = new StringBuffer();
            sb.append("0x");
            // Negative numbers appear as 64-bit two's complement, so "-1" gives
            // "0xFFFFFFFFFFFFFFFF".
            sb.append(Long.toHexString(Long.parseLong(id)).toUpperCase(Locale.US));
            return sb.toString();
        } else {
            return null;
        }
    }

    /**
     * Long of unsigned
     *
     * @param longValue long value
     * @return Return the unsigned
     */
    public static int unsignedLongToInt(long longValue) {
        int longInt = 0;
        // Values below 2^31, including negative ones, are cast directly. Larger values wrap
        // around. For example, 4294967295 gives -(4294967296 - 4294967295) = -1, and 2147483648
        // gives Integer.MIN_VALUE.
        if (longValue < 2147483648L) {
            longInt = (int) longValue;
        } else {
            longInt = (int) -(4294967296L - longValue);
        }
        return longInt;
    }

    /**
     * Short to unsigned int
     *
     * @param value short value
     * @return Return the unsigned int
     */
    public static int shortToUnsignedInt(short value) {
        int unsigned = 0;
        if (value >= 0) {
            unsigned = value;
        } else {
            // Adding 65536 maps -1 to 65535 and -32768 to 32768.
            unsigned = value + 65536;
        }
        return unsigned;
    }

    /**
     * int to unsigned long
     *
     * @param value int value
     * @return Return the unsigned long
     */
    public static long intToUnsignedLong(int value) {
        long unsigned = 0;
        if (value >= 0) {
            unsigned = value;
        } else {
            // Adding 2^32 maps -1 to 4294967295.
            unsigned = value + 4294967296L;
        }
        return unsigned;
    }

    /**
     * Byte to unsigned short
     *
     * @param value byte value
     * @return Return the unsigned short
     */
    public static short byteToUnsignedShort(byte value) {
        short unsigned = 0;
        if (value >= 0) {
            unsigned = value;
        } else {
            // Adding 256 maps -1 to 255 and -128 to 128.
            unsigned = (short) (256 + value);
        }
        return unsigned;
    }
}
