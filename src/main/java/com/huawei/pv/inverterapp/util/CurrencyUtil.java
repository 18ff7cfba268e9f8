package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.text.TextUtils;

import com.huawei.pv.inverterapp.R;

/**
 * CurrencyUtil
 * 
 */
public class CurrencyUtil
{
    /**
     * getRegionUnit
     * @param context context
     * @return String
     */
    public static String getRegionUnit(Context context)
    {
        // Entry order follows the protocol index; entry 0 doubles as the fallback for any index
        // out of range.
        String[] unit = { context.getString(R.string.unit_eu),
                context.getString(R.string.unit_uk),
                context.getString(R.string.unit_us),
                context.getString(R.string.unit_ch),
                context.getString(R.string.unit_jp) };
        if (MyApplication.getProtocolIndex() >= 0 && MyApplication.getProtocolIndex() < unit.length)
        {
            return "(" + unit[MyApplication.getProtocolIndex()] + ")";
        }
        else
        {
            return "(" + unit[0] + ")";
        }
    }
    
    /**
     * getMoneyUnit
     * @param context context
     * @return String
     */
    public static String getMoneyUnit(Context context)
    {
        // Same index order as getRegionUnit; this method also sets the shared protocol index that
        // getRegionUnit reads.
        String[] defaultCoin = { context.getString(R.string.money_eu),
                context.getString(R.string.money_uk),
                context.getString(R.string.money_us),
                context.getString(R.string.money_ch),
                context.getString(R.string.money_jp) };
        String protocolIncomC = (String)PreferenceUtil.getValue(context, "incomeCoin", "0");
        try
        {
            // A non-numeric stored value is only logged, leaving the previously set index in
            // place.
            MyApplication.setProtocolIndex(Integer.parseInt(protocolIncomC));
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("" + e.toString());
        }
        
        // An out-of-range index or an empty label for the chosen index resets the shared index
        // to 0, so later calls fall back too.
        if (MyApplication.getProtocolIndex() < 0 || MyApplication.getProtocolIndex() >= defaultCoin.length
                || TextUtils.isEmpty(defaultCoin[MyApplication.getProtocolIndex()]))
        {
            MyApplication.setProtocolIndex(0);
        }
        return defaultCoin[MyApplication.getProtocolIndex()];
    }
}
