package com.huawei.pv.inverterapp.util;

/*
 * Callback receiving a string result
 */
public interface ResultCallback
{
    /**
     * onResult
     *
     * @param result result set on result
     */
    void onResult(String result);
}
