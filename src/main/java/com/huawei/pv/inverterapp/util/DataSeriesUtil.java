/*
 * Turns one day of five-minute readings into chart points. Each input string holds entries of the
 * form seconds#value joined by "|". recordParse sorts them by time and places each one in one of
 * 288 five-minute slots, counted from UTC midnight. It scales each value through the AttrDefine
 * stored in deviceMap under the series flag and wraps it in an IdLabel keyed by epoch
 * milliseconds. recordMerge parses a power series (flag 0) and a quality power series (flag 1) and
 * joins them point by point on that id. The slot arrays and deviceMap are static, so every call
 * shares them.
 */
package com.huawei.pv.inverterapp.util;

import android.text.TextUtils;

import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.IdLabel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DataSeriesUtil
{
    
    /**
     * Filled with 0 to 287 at the start of each recordParse call that gets non-empty input.
     */
    private static double[] slot_index = new double[288];
    
    /**
     * Scaled value for each five-minute slot of the day; slots skipped over by a time gap are set
     * to 0. Every call shares this array and nothing clears it between calls.
     */
    private static double[] slot_list = new double[288];
    
    /**
     * Result of the latest recordMerge call.
     */
    static ArrayList<IdLabel> recordsArray;
    
    /**
     * Scaling definitions keyed by series flag: 0 for power and 1 for quality power, as
     * recordMerge passes them.
     */
    private static Map<Integer, AttrDefine> deviceMap = new HashMap<Integer, AttrDefine>();
    
    /**
     * 设置设备属性定义表
     */
    public static void setDeviceMap(Map<Integer, AttrDefine> deviceMap)
    {
        DataSeriesUtil.deviceMap = deviceMap;
    }
    
    /**
     * 获取设备属性定义表
     * 
     * @return 设备属性定义表
     */
    public static Map<Integer, AttrDefine> getDeviceMap()
    {
        return deviceMap;
    }
    
    /**
     * <数据整合记录>
     */
    public static ArrayList<IdLabel> recordMerge(String powerSt, String qualityPowerSt)
    {
        recordsArray = new ArrayList<IdLabel>();
        ArrayList<IdLabel> powerSeries = recordParse(powerSt, 0);
        ArrayList<IdLabel> qualitySeries = recordParse(qualityPowerSt, 1);
        // When either side is empty no matching is needed, so the result holds just the other
        // side's points, or is empty when both are empty.
        if (qualitySeries.isEmpty() || powerSeries.isEmpty())
        {
            powerSeries.addAll(qualitySeries);
            recordsArray = powerSeries;
        }
        else
        {
            // Points are matched on id, the epoch-millisecond timestamp, and the longer series is
            // kept and receives the other's text. Example: 10 power and 12 quality points return
            // the 12 quality points, and those with a matching time now carry the power label. On
            // equal sizes the power list wins and takes the quality descriptions.
            for (int i = 0; i < powerSeries.size(); i++)
            {
                for (int j = 0; j < qualitySeries.size(); j++)
                {
                    if (powerSeries.get(i).getId().equals(qualitySeries.get(j).getId()))
                    {
                        if (qualitySeries.size() > powerSeries.size())
                        {
                            qualitySeries.get(j).setLabel(powerSeries.get(i).getLabel());
                        }
                        else
                        {
                            powerSeries.get(i).setDescription(qualitySeries.get(j).getDescription());
                        }
                    }
                }
            }
            if (qualitySeries.size() > powerSeries.size())
            {
                recordsArray = qualitySeries;
            }
            else
            {
                recordsArray = powerSeries;
            }
        }
        return recordsArray;
    }
    
    /**
     * <数据记录封装>
     */
    public static ArrayList<IdLabel> recordParse(String inputString, int flag)
    {
        ArrayList<IdLabel> list = new ArrayList<IdLabel>();
        if (TextUtils.isEmpty(inputString))
        {
            return list;
        }
        // Entries are seconds#value; a malformed number throws NumberFormatException out of this
        // method.
        String[] dataLists = inputString.split("\\|");
        int length = dataLists.length;
        for (int j = 0; j < 288; j++)
        {
            slot_index[j] = j;
        }
        dataLists = sortByTime(dataLists);
        // The earliest timestamp after sorting fixes the starting slot.
        long preTime = Long.parseLong(dataLists[0].split("#")[0]);
        long prevTime = preTime - 5 * 60;
        Date date = new Date((preTime) * 1000);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd#HH:mm:ss", Locale.getDefault());
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
        String formatTime = simpleDateFormat.format(date);
        String emptyHour = formatTime.split("#")[1].split(":")[0];
        String emptyMin = formatTime.split("#")[1].split(":")[1];
        // Slot index is hour * 12 + minute / 5 in UTC, so 08:17 gives 8 * 12 + 3 = 99.
        int emptyTime = Integer.parseInt(emptyHour) * 12 + Integer.parseInt(emptyMin) / 5;
        int i = 0;
        for (int j = 0; j < length; j++)
        {
            if ((dataLists[j] == null) || (dataLists[j].equals("")))
            {
                continue;
            }
            long nextTime = Long.parseLong(dataLists[j].split("#")[0]);
            int count = 0;
            // A step other than 300 seconds counts as missing readings: each missing slot after
            // the previous one is zeroed, within the 288 bounds, and counted.
            if ((j > 0) && ((prevTime + 5 * 60) != nextTime))
            {
                int addCount = (int)((nextTime - prevTime) / (5 * 60)) - 1;
                for (int k = 0; k < addCount; k++)
                {
                    if (i + k + 1 < 288)
                    {
                        slot_list[i + k + 1] = 0;
                    }
                    count++;
                }
            }
            
            date = new Date((nextTime * 1000));
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT-0"));
            double powerData = Double.parseDouble(dataLists[j].split("#")[1]);
            // emptyTime carries the gaps seen so far. Example: readings at 08:15, 08:20 and 08:35
            // land in slots 99 and 100. The third sees (900 / 300) - 1 = 2 missing slots, zeroes
            // 101 and 102, and lands in 99 + 2 + 2 = 103.
            i = emptyTime + j + count;
            emptyTime = emptyTime + count;
            // A reading past the last slot of the day ends parsing, and the points built so far
            // are returned.
            if (i >= 288)
            {
                return list;
            }
            // A non-zero modLength divides the raw value by modLength / 100, so 1000 turns 2345
            // into 234.5; otherwise the raw value is kept.
            if ((deviceMap.get(flag) != null) && (deviceMap.get(flag).getModLength() != 0))
            {
                slot_list[i] = powerData / (deviceMap.get(flag).getModLength() / 100.00);
            }
            else
            {
                slot_list[i] = powerData;
            }
            
            IdLabel il = new IdLabel();
            il.setId(date.getTime());
            // 对数据显示位数的控制
            String scaleString = (deviceMap.get(flag) != null) ? String.valueOf(deviceMap.get(flag).getModLength()) : "";
            // Decimal places are the digit count of modLength minus one: 1000 gives "%.3f", and a
            // missing definition gives "%.0f". Formatting uses the default locale.
            int power = scaleString.length();
            if (power > 0)
            {
                power = power - 1;
            }
            
            // Power readings go in the label and quality readings in the description, which is
            // what lets recordMerge copy one field across.
            if (flag == 0)
            {
                il.setLabel(String.format("%." + power + "f", slot_list[i]));
                il.setDescription("");
            }
            else
            {
                il.setLabel("");
                il.setDescription(String.format("%." + power + "f", slot_list[i]));
            }
            list.add(il);
            prevTime = nextTime;
        }
        
        return list;
    }
    
    /**
     * <按时间排序>
     */
    public static String[] sortByTime(String[] data)
    {
        // Exchange sort in place, ascending by the seconds before "#". Both timestamps are parsed
        // again on every comparison, so cost grows with the square of the entry count, and the
        // same array is returned.
        for (int i = 0; i < data.length - 1; i++)
        {
            for (int j = i + 1; j < data.length; j++)
            {
                long preTime = Long.parseLong(data[i].split("#")[0]);
                long afterTime = Long.parseLong(data[j].split("#")[0]);
                if (preTime > afterTime)
                {
                    String temp = data[i];
                    data[i] = data[j];
                    data[j] = temp;
                }
            }
        }
        return data;
    }
}
