/*
 * Keeps one process-wide string in a static field that any caller can read or replace.
 */
package com.huawei.config.holder;

public class StaticValueHolder
{
    private static String value;

    public static String getValue()
    {
        return value;
    }

    public static void setValue(String value)
    {
        StaticValueHolder.value = value;
    }
}
