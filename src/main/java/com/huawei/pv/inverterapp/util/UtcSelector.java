/*
 * Maps a stored UTC value to its display text using the parallel string-array resources utc_value
 * and utc_detail, which the constructor loads. getSelectedDetail finds the first index whose value
 * equals the current one and returns the detail at that index. It falls back to the raw current
 * value when the arrays are missing, empty or of different lengths, or when nothing matches.
 */
package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.R;

/**
 * UTC选择字符串处理
 *
 */
public class UtcSelector
{
    /**
     * UTC显示
     */
    private String[] utcDetails;
    
    /**
     * UTC值
     */
    private String[] utcValues;
    
    /**
     * 当前值
     */
    private String currentValue;
    
    /**
     * 构造方法
     *
     * @param utc 当前UTC字符串
     */
    public UtcSelector(String utc)
    {
        currentValue = utc;
        // Both arrays must line up index for index; lookupDetail rejects them if their lengths
        // differ.
        utcValues =
                MyApplication.getInstance().getResources()
                        .getStringArray(R.array.utc_value);
        utcDetails =
                MyApplication.getInstance().getResources()
                        .getStringArray(R.array.utc_detail);
    }
    
    /**
     * 获取当前显示值
     *
     * @return 显示字符串
     */
    public String getSelectedDetail()
    {
        return lookupDetail(utcValues, utcDetails);
    }
    
    /**
     * 获取utc 详细内容
     *
     * @return utcDetails
     */
    public String[] getUtcDetails()
    {
        // Returns the loaded array itself, so a caller's changes affect later lookups.
        return utcDetails;
    }
    
    /**
     * 获取utc 原始内容
     *
     * @return utcValues
     */
    public String[] getUtcValues()
    {
        return utcValues;
    }
    
    /**
     * 显示内容匹配
     *
     * @param utcValues
     * @param utcDetails
     * @return String
     */
    private String lookupDetail(String[] utcValues, String[] utcDetails)
    {
        if (null == utcValues || null == utcDetails
                || utcValues.length == 0 ||
                utcValues.length != utcDetails.length)
        {
            return currentValue;
        }
        
        int i = indexOfCurrentValue(utcValues);
        if (i < 0)
        {
            return currentValue;
        }
        
        return utcDetails[i];
    }
    
    /**
     * indexOfCurrentValue
     *
     * @param utcValues utcValues
     * @return selectedIndex
     */
    private int indexOfCurrentValue(String[] utcValues)
    {
        int selectedIndex = -1;
        int len = utcValues.length;
        for (int i = 0; i < len; i++)
        {
            // A null currentValue never matches, giving -1. With values {"A","B"} and current
            // value "B", the result is 1.
            if (currentValue != null && currentValue.equals(utcValues[i]))
            {
                selectedIndex = i;
                return selectedIndex;
            }
        }
        
        return selectedIndex;
    }
}
