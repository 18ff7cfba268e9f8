/*
 * Reads and writes single values in the private preferences file "inverterName". The typed
 * SharedPreferences call is chosen from the runtime class of the value or default. The
 * SharedPreferences object is cached in a static field on first use, so later calls ignore the
 * context they are given.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * <preference 工具类>
 */
public class PreferenceUtil {
    private static SharedPreferences mPreferences;

    /**
     * @return the mPreferences mPreferences类
     */
    public static SharedPreferences getmPreferences() {
        return mPreferences;
    }

    /**
     * @param mPreferences mPreferences值
     */
    public static void setmPreferences(SharedPreferences mPreferences) {
        PreferenceUtil.mPreferences = mPreferences;
    }

    /**
     * <判断preferences存不存在>
     */
    public static SharedPreferences getPreferences(Context context) {
        // An instance set through setmPreferences is used as is, and the file above is then never
        // opened here.
        if (PreferenceUtil.getmPreferences() == null) {
            PreferenceUtil.setmPreferences(context.getSharedPreferences("inverterName",
                Context.MODE_PRIVATE));
        }
        return mPreferences;
    }

    /**
     * <将数据存贮到preference文件>
     * @param context 上下文
     * @param key key值
     * @param value value对象
     */
    public static void putValue(Context context, String key, Object value) {
        // Only String, Integer, Boolean, Float and Long are stored; any other type writes nothing,
        // and a null value throws NullPointerException here.
        String simpleName = value.getClass().getSimpleName();
        SharedPreferences preference = getPreferences(context);
        SharedPreferences.Editor edit = preference.edit();
        if ("String".equals(simpleName)) {
            edit.putString(key, (String)value);
        } else if ("Integer".equals(simpleName)) {
            edit.putInt(key, ((Integer)value).intValue());
        } else if ("Boolean".equals(simpleName)) {
            edit.putBoolean(key, ((Boolean)value).booleanValue());
        } else if ("Float".equals(simpleName)) {
            edit.putFloat(key, (Float)value);
        } else if ("Long".equals(simpleName)) {
            edit.putLong(key, ((Long)value).longValue());
        }
        // commit writes synchronously, and its boolean result is ignored.
        edit.commit();
    }

    /**
     * <从preference文件取值>
     * @param context 上下文
     * @param key key值
     * @param defValue 默认值对象
     * @return value 对象
     */
    public static Object getValue(Context context, String key, Object defValue) {
        Object value = null;
        // The default's type picks the getter, so getValue(ctx, "k", 0) returns an Integer. An
        // unsupported type returns null, and a stored value of another type makes
        // SharedPreferences throw ClassCastException.
        String simpleName = defValue.getClass().getSimpleName();
        SharedPreferences preference = getPreferences(context);
        if ("String".equals(simpleName)) {
            value = preference.getString(key, (String)defValue);
        } else if ("Integer".equals(simpleName)) {
            value = preference.getInt(key, ((Integer)defValue).intValue());
        } else if ("Boolean".equals(simpleName)) {
            value = preference.getBoolean(key, ((Boolean)defValue).booleanValue());
        } else if ("Float".equals(simpleName)) {
            value = preference.getFloat(key, (Float)defValue);
        } else if ("Long".equals(simpleName)) {
            value = preference.getLong(key, ((Long)defValue).longValue());
        }
        return value;
    }
}
