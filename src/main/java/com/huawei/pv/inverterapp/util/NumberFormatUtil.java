/*
 * Formats numbers and times for display and reads the device clock through register reads.
 * formatWithPrecision maps a power-of-ten multiple to a DecimalFormat pattern, and formatDouble,
 * formatScaled and formatIfNumeric all end there; formatTruncated repeats the pattern table but
 * cuts the value first. The time readers build RegisterReadData lists for a register reader, look
 * up a zone offset through InverterConfig by a 1-based city index and add a summer-time shift, and
 * getDeviceTime picks its path by MyApplication's login mode. Parse failures are logged, not
 * thrown: the time readers then return 0, formatUnixTime prints the epoch start and
 * formatIfNumeric returns its input.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;

import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 数字转换工具类.
 * 
 */
public class NumberFormatUtil
{
    /**
     * 四舍五入 形式
     * @param value value
     * @param multiple multiple
     * @return String
     */
    public static String formatDouble(final double value, final int multiple)
    {
        // Same result as formatWithPrecision for every input.
        return formatWithPrecision(value, multiple);
    }
    
    /**
     * 四舍五入 形式
     * @param value value
     * @param multiple multiple
     * @return String
     */
    public static String formatWithPrecision(final double value, final int multiple)
    {
        // Two decimals is the default for any multiple not listed, e.g. 50 or 0.
        String strNeedFormat = "###0.00";
        switch (multiple)
        {
            case 10:
                strNeedFormat = "###0.0";
                break;
            case 100:
                strNeedFormat = "###0.00";
                break;
            case 1000:
                strNeedFormat = "###0.000";
                break;
            case 10000:
                strNeedFormat = "###0.0000";
                break;
            case 10000000:
                strNeedFormat = "###0.0000000";
                break;
            case 1:
                strNeedFormat = "###0";
                break;
            default:
                break;
            
        }
        
        // DecimalFormat rounds half-even by default, so 0.125 with multiple 100 gives "0.12", and
        // 2.5 with multiple 1 gives "2".
        DecimalFormat format = new DecimalFormat(strNeedFormat);
        // The patterns have no grouping, so the only comma possible is a locale decimal separator,
        // e.g. "1,5" under a German default locale, which becomes "1.5".
        return format.format(value).replace(",", ".");
    }
    
    /**
     * 舍去 形式
     * @param value value
     * @param multiple multiple
     * @return String
     */
    public static String formatTruncated(final double value, final int multiple)
    {
        // Same pattern table as formatWithPrecision; only the truncation below differs.
        String strNeedFormat = "###0.00";
        switch (multiple)
        {
            case 10:
                strNeedFormat = "###0.0";
                break;
            case 100:
                strNeedFormat = "###0.00";
                break;
            case 1000:
                strNeedFormat = "###0.000";
                break;
            case 10000:
                strNeedFormat = "###0.0000";
                break;
            case 10000000:
                strNeedFormat = "###0.0000000";
                break;
            case 1:
                strNeedFormat = "###0";
                break;
            default:
                break;
            
        }
        // Rounding down drops the fraction toward zero: 1.239 with multiple 100 gives 123, then
        // "1.23"; -1.239 gives "-1.23".
        double valueOut = BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(multiple))
                .setScale(0, RoundingMode.DOWN).doubleValue() / (double)multiple;
        // Dividing back by multiple can leave a value a hair off the cut digits, and the pattern
        // prints them as cut; multiple 0 makes 0 / 0.0, which is NaN.
        DecimalFormat format = new DecimalFormat(strNeedFormat);
        return format.format(valueOut).replace(",", ".");
    }
    
    /**
     * Divides the value by forceLength and rounds it, dropping one decimal place
     * for every trailing zero of the value while the precision stays above 10.
     * @param rawValue value
     * @param forceLength divisor and default precision
     * @return String
     */
    public static String formatScaled(final double rawValue, final int forceLength)
    {
        // length only decides the number of decimals; the loop divides value and length by 10
        // together while value ends in a zero and length is above 10.
        int length = forceLength;
        double value = rawValue;
        while (length > 10 && value % 10.0 == 0.0)
        {
            value /= 10.0;
            length /= 10;
        }
        // E.g. rawValue 1500 with forceLength 1000: the loop runs twice (1500 to 150 to 15, length
        // 1000 to 100 to 10), so 1.5 prints as "1.5"; 1234 with 1000 skips the loop and prints
        // "1.234". A divisor that is not a power of ten ends on a length outside the switch and
        // gets two decimals.
        return formatWithPrecision(rawValue / forceLength, length);
    }
    
    /**
     * Formats UNIX seconds as a GMT date text.
     * @param seconds seconds
     * @return String
     */
    public static String formatUnixTime(final String seconds)
    {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        long millis = 0;
        try
        {
            // Seconds become milliseconds; null or non-numeric text throws NumberFormatException
            // here and leaves millis 0, so the epoch start is printed.
            millis = Long.parseLong(seconds) * 1000;
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("transferLongToDate-->" + e.toString());
        }
        // Fixed to GMT, so the printed text does not shift with the phone's zone.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+0"));
        return formatter.format(new Date(millis));
    }
    
    /**
     * 获取设备时区与本地时区的差值
     * 
     * @param activity Activity
     * @return long
     */
    public static long getCityTimeDeviation(final Activity activity)
    {
        long deviation = 0;
        List<RegisterReadData> addrList = new ArrayList<RegisterReadData>();
        // The five entries cover registers 40002 to 40008: 2 + 1 + 2 + 1 + 1 = 7, the count passed
        // to readRegisters.
        addrList.add(new RegisterReadData(40002, "city", 2, 2, 1, ""));
        addrList.add(new RegisterReadData(40004, "data1", 1, 1, 1, ""));
        addrList.add(new RegisterReadData(40005, "data2", 2, 2, 1, ""));
        addrList.add(new RegisterReadData(40007, "isSummerTime", 1, 1, 1, ""));
        addrList.add(new RegisterReadData(40008, "timeDeviation", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();
        RegisterData registerData;
        registerData = reader.readRegisters(activity, 40002, 7, addrList);
        if (registerData != null && registerData.isSuccess())
        {
            Map<String, String> mapAddrVal = registerData.getCompoundReadsData();
            String cityValue = mapAddrVal.get("city");
            String summerTimeValue = mapAddrVal.get("isSummerTime");
            String timeDeviationValue = mapAddrVal.get("timeDeviation");
            try
            {
                // The stored city is 1-based; only indices below 73 are looked up, and any other
                // index leaves the offset 0 and is logged. A missing or non-numeric city throws
                // here and the method returns 0.
                int city = Integer.parseInt(cityValue) - 1;
                if (city < 73)
                {
                    deviation = InverterConfig.getTimezoneOffset(city);
                }
                else
                {
                    LogUtils.logInfo("get city out of range :" + city);
                }
                if ("1".equals(summerTimeValue))
                {
                    // timeDeviation is multiplied by 60 before it is added, e.g. a raw 60 adds
                    // 3600. If that parse fails, deviation keeps the city offset already set, and
                    // that is returned.
                    deviation = deviation + Integer.parseInt(timeDeviationValue) * 60;
                }
            }
            catch (NumberFormatException ex)
            {
                LogUtils.logInfo("get deviation NumberFormatException");
            }
        }
        return deviation;
    }
    
    /**
     * 获取设备的时间，通过本地时区修正。
     * 
     * @param activity
     *            Activity
     * @return lcc值
     */
    public static long getTimeWithDeviation(final Activity activity)
    {
        long deviceTime = 0;
        List<RegisterReadData> addrList = new ArrayList<>();
        // Same layout as getCityTimeDeviation plus the two time registers at 40000, hence start
        // 40000 and count 9.
        addrList.add(new RegisterReadData(40000, "time", 2, 2, 1, ""));
        addrList.add(new RegisterReadData(40002, "city", 2, 2, 1, ""));
        addrList.add(new RegisterReadData(40004, "data1", 1, 1, 1, ""));
        addrList.add(new RegisterReadData(40005, "data2", 2, 2, 1, ""));
        addrList.add(new RegisterReadData(40007, "isSummerTime", 1, 1, 1, ""));
        addrList.add(new RegisterReadData(40008, "timeDeviation", 1, 1, 1, ""));
        RegisterReader reader = new RegisterReader();
        RegisterData registerData;
        registerData = reader.readRegisters(activity, 40000, 9, addrList);
        if (registerData != null && registerData.isSuccess())
        {
            Map<String, String> mapAddrVal = registerData.getCompoundReadsData();
            String timeValue = mapAddrVal.get("time");
            String cityValue = mapAddrVal.get("city");
            String summerTimeValue = mapAddrVal.get("isSummerTime");
            String timeDeviationValue = mapAddrVal.get("timeDeviation");
            try
            {
                int city = Integer.parseInt(cityValue) - 1;
                long deviation = 0;
                if (city < 73)
                {
                    deviation = InverterConfig.getTimezoneOffset(city);
                }
                else
                {
                    LogUtils.logInfo("get city out of range :" + city);
                }
                // 夏令时影响
                if ("1".equals(summerTimeValue))
                {
                    deviation = deviation + Integer.parseInt(timeDeviationValue) * 60;
                }
                // deviceTime is set only here, so any parse failure above returns 0 rather than a partial
                // result.
                deviceTime = Long.parseLong(timeValue) + deviation;
            }
            catch (NumberFormatException ex)
            {
                LogUtils.logInfo("get deviation NumberFormatException");
            }
        }
        return deviceTime;
    }
    
    /**
     * 获取 nowTime
     * @param activity Activity
     * @return lcc值
     */
    public static long getDeviceTime(final Activity activity)
    {
        long nowTime = 0;
        // Modes 1 and 3 read with the frame head set to 0 and then restore the previous mode; other
        // modes read the raw time at 40000 without the zone offset.
        if (MyApplication.getLoginMode() == 1 || MyApplication.getLoginMode() == 3)
        {
            // read with mode 0, then restore the previous mode
            byte oldmode = FrameHead.getHead();
            // FrameHead is static, so any other read issued before the restore below also uses
            // head 0.
            FrameHead.setHead((byte)0);
            nowTime = getTimeWithDeviation(activity);
            FrameHead.setHead(oldmode);
        }
        else
        {
            RegisterReader2 reader = new RegisterReader2();
            RegisterData registerData;
            registerData = reader.readRegisterByAddress(activity, 40000, 2, 2, 1);
            
            if (registerData.isSuccess())
            {
                try
                {
                    // The register text is parsed directly as a long; failure leaves nowTime 0.
                    nowTime = Long.parseLong(registerData.getData());
                }
                catch (NumberFormatException e)
                {
                    LogUtils.logInfo("get now time NumberFormatException:" + e.getMessage());
                }
            }
        }
        LogUtils.logInfo("get getDeviceTime:" + nowTime);
        return nowTime;
    }
    
    /**
     * Formats the value when it is a number, otherwise returns it unchanged.
     * @param value String
     * @param multiple int
     * @return String
     */
    public static String formatIfNumeric(final String value, final int multiple)
    {
        try
        {
            // Text BigDecimal rejects, such as "abc" or "", throws NumberFormatException and is
            // returned as given; a null value throws NullPointerException, which is not caught.
            BigDecimal bd = new BigDecimal(value);
            // The check runs on the plain form, so exponent text like "1E+3" is tested as "1000".
            if (!DeviceCapabilityService.isNumeric(bd.toPlainString()))
            {
                return value;
            }
            // The original text is parsed again, so if the check passes, "1E+3" with multiple 10
            // prints "1000.0".
            return formatWithPrecision(Double.parseDouble(value), +multiple);
        }
        catch (NumberFormatException nfe)
        {
            LogUtils.logInfo("checkVal NumberFormatException" + value);
        }
        return value;
    }
    
    /**
     * 제어 문자 제거
     * 
     * @param text
     *            String
     * @return String
     */
    public static String removeControlChars(final String text)
    {
        // A null text yields an empty string, not null.
        String result = "";
        if (text != null)
        {
            // Only tab, carriage return and line feed are removed; other control characters stay.
            // E.g. "a\tb\r\n" becomes "ab".
            Pattern p = Pattern.compile("\t|\r|\n");
            Matcher m = p.matcher(text);
            result = m.replaceAll("");
        }
        return result;
    }
}
