/*
 * Carries one page of rows, each row a map from key to text, together with the page index, page
 * size and total count; none of these values is checked against the others.
 */
package com.huawei.pv.inverterapp.bean;

import java.util.HashMap;
import java.util.List;

/**
 * 分页实体类
 * 
 *
 */
public class PagedResult
{
    /**
     * The fields have package access, so code in this package can bypass the accessors; rows is
     * null and the three counts are 0 until set.
     */
    List<HashMap<String, String>> rows;
    
    int pageIndex;
    
    int pageSize;
    
    int totalCount;
    
    public List<HashMap<String, String>> getRows()
    {
        return rows;
    }
    
    public void setRows(List<HashMap<String, String>> rowsList)
    {
        this.rows = rowsList;
    }
    
    public int getPageIndex()
    {
        return pageIndex;
    }
    
    public void setPageIndex(int pageIndexInt)
    {
        this.pageIndex = pageIndexInt;
    }
    
    public int getPageSize()
    {
        return pageSize;
    }
    
    public void setPageSize(int pageSizeInt)
    {
        this.pageSize = pageSizeInt;
    }
    
    public int getTotalCount()
    {
        return totalCount;
    }
    
    public void setTotalCount(int totalCountInt)
    {
        this.totalCount = totalCountInt;
    }
    
}
