package com.huawei.pv.inverterapp.util;

import com.huawei.pv.inverterapp.bean.UpgradeZipBean;

import java.io.Serializable;
import java.util.Comparator;

/**
 *  compare by sort id, descending
 *
 */
public class DescendingOrderComparator implements Serializable, Comparator
{
    @Override
    public int compare(Object o, Object o1)
    {
        // Items that are not UpgradeZipBean throw ClassCastException.
        return compareItems((UpgradeZipBean) o, (UpgradeZipBean) o1);
    }

    /**
     * 比较两个对象的属性
     * 
     * @param customData1 first item
     * @param customData2 second item
     * @return 1 if the first sort id is smaller, -1 if larger, else 0
     */
    public int compareItems(UpgradeZipBean customData1,
            UpgradeZipBean customData2)
    {
        
        int sortId1 = customData1.getSortId();
        int sortId2 = customData2.getSortId();
        
        // Sorts by sort id, largest first, so ids 2, 9, 5 become 9, 5, 2. Comparing instead of
        // subtracting avoids int overflow on extreme ids.
        if (sortId1 < sortId2)
        {
            return 1;
        }
        else if (sortId1 > sortId2)
        {
            return -1;
        }
        else {
            return 0;
        }
    }
    
}
