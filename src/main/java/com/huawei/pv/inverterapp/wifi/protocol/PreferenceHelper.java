/*
 * Singleton wrapping one private SharedPreferences file for reading and writing strings. The
 * holder class delays construction until getInstance is first called, and class initialization
 * guarantees that construction happens once.
 */
package com.huawei.pv.inverterapp.wifi.protocol;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.pv.inverterapp.util.MyApplication;

public class PreferenceHelper
{
    
    private SharedPreferences sp =
        MyApplication.getInstance().getSharedPreferences("PreferencesUtils", Context.MODE_PRIVATE);
    
    private PreferenceHelper()
    {
    }
    
    public static class PreferenceHelperHolder
    {
        public static final PreferenceHelper INSTANCE = new PreferenceHelper();
    }
    
    public static PreferenceHelper getInstance()
    {
        return PreferenceHelperHolder.INSTANCE;
    }
    
    public String getString(String key)
    {
        // A missing key reads as "", so an absent value and an empty stored value look the same.
        return sp.getString(key, "");
    }
    
    public void putString(String key, String value)
    {
        // commit writes synchronously, and its boolean result is discarded.
        sp.edit().putString(key, value).commit();
    }
    
}
