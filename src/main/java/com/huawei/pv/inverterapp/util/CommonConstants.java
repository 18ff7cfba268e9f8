package com.huawei.pv.inverterapp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * define common constants
 * 
 */
public class CommonConstants
{
    /**
     * integer 0
     */
    public static final Integer INT_ZERO = 0;
    
    /**
     * integer 4
     */
    public static final Integer INT_FOUR = 4;
    
    /**
     * integer 5
     */
    public static final Integer INT_FIVE = 5;
    
    /**
     * integer 2
     */
    public static final Integer INT_TWO = 2;
    
    /**
     * string List
     */
    public static final List<String> stringList = new ArrayList<String>();
}
