/*
 * Static helpers that read the app's version name, open the alarm filter or alarm clean screens,
 * and stamp a list view's refresh time. Each navigation helper packs the table type, level and
 * device flag into a Bundle under the keys "type", "level" and "isDevice", adds any serializable
 * lists, and starts the target activity. Every navigation helper except goToAlarmFilterWithGroups
 * then finishes the calling activity. refreshListTime keeps the last refresh time per key in the
 * caller's private preferences.
 */
package com.huawei.pv.inverterapp.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.huawei.pv.inverterapp.ui.smartlogger.AlarmCleanActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.AlarmFilterActivity;
import com.huawei.pv.inverterapp.ui.widget.MyListView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Provide some useful methods,like as method for get App version name, method
 * for activity jump.
 * 
 */
public final class AlarmNavigator
{
    /**
     * get App version name
     * 
     * @return versionName if versionName is null, return empty string or
     *         versionName
     */
    public static String getVersionName()
    {
        PackageInfo packageInfo = null;
        PackageManager packageManager = null;
        // Starts as an empty string, so a missing package manager, missing package info or failed
        // lookup all return "" rather than null.
        String versionName = "";
        try
        {
            // The app-wide context comes from the MyApplication singleton, so this works without
            // an Activity being passed in.
            Context context = MyApplication.getInstance();
            packageManager = context.getPackageManager();
            if (packageManager != null)
            {
                packageInfo = packageManager.getPackageInfo(context.getPackageName(),
                        PackageManager.GET_CONFIGURATIONS);
            }
            if (packageInfo != null)
            {
                versionName = packageInfo.versionName;
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Looking up the app's own package name fails only in unusual cases; the message is
            // logged and the empty default is returned.
            LogUtils.logInfo("" + e.getMessage());
        }
        return versionName;

    }

    /**
     * go to alarm filter
     * 
     * @param activity
     *            activity
     * @param tableType
     *            tableType
     * @param allNodeType
     *            allNodeType
     * @param isDevice
     *            isDevice
     * @param arrayList
     *            arrayList
     */
    public static void goToAlarmFilter(final Activity activity, final int tableType,
            final int allNodeType, final boolean isDevice,
            final Serializable arrayList)
    {
        Intent intent = new Intent(activity, AlarmFilterActivity.class);
        Bundle bundle = new Bundle();
        // The same three keys are used by every helper here, so the target screen reads the same
        // extras whichever helper started it.
        bundle.putInt("type", tableType);
        bundle.putInt("level", allNodeType);
        bundle.putBoolean("isDevice", isDevice);
        // The list goes under "arrayList", the key goToAlarmClean also uses for its node id.
        bundle.putSerializable("arrayList", arrayList);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        // Finishing after startActivity removes the caller from the back stack, so Back from the
        // filter screen does not return to it.
        activity.finish();
        LogUtils.logInfo("goToFilter############is alarmInfoBySelected");
    }

    /**
     * 跳转到AlarmFilterActivity
     * 
     * @param activity
     *            activity
     * @param tableType
     *            tableType
     * @param allNodeType
     *            allNodeType
     * @param isDevice
     *            isDevice
     * @param groupList
     *            groupList
     * @param itemList
     *            itemList
     */
    public static void goToAlarmFilterWithGroups(final Activity activity, final int tableType,
            final int allNodeType, final boolean isDevice,
            final Serializable groupList, final Serializable itemList)
    {
        // Same extras as goToAlarmFilterAndFinish, but the caller is left running, so Back returns
        // to it.
        Intent intent = new Intent(activity, AlarmFilterActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("type", tableType);
        bundle.putInt("level", allNodeType);
        bundle.putBoolean("isDevice", isDevice);
        bundle.putSerializable("groupList", groupList);
        bundle.putSerializable("itemList", itemList);

        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    /**
     * 跳转到AlarmFilterActivity 并finish调用进来的activity
     * 
     * @param activity
     *            activity
     * @param tableType
     *            tableType
     * @param allNodeType
     *            allNodeType
     * @param isDevice
     *            isDevice
     * @param groupList
     *            groupList
     * @param itemList
     *            itemList
     * @param data
     *            data
     */
    public static void goToAlarmFilterAndFinish(final Activity activity, final int tableType,
            final int allNodeType, final boolean isDevice,
            final Serializable groupList, final Serializable itemList, final Serializable data)
    {
        Intent intent = new Intent(activity, AlarmFilterActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("type", tableType);
        bundle.putInt("level", allNodeType);
        bundle.putBoolean("isDevice", isDevice);
        bundle.putSerializable("groupList", groupList);
        bundle.putSerializable("itemList", itemList);

        intent.putExtras(bundle);
        activity.startActivity(intent);
        // The caller is finished only after the new activity has been started.
        activity.finish();
    }

    /**
     * 跳转AlarmFilterActivity
     * 
     * @param activity
     * @param tableType
     * @param allNodeType
     * @param isDevice
     */
    public static void goToAlarmFilterSimple(final Activity activity, final int tableType,
            final int allNodeType, final boolean isDevice)
    {
        // Only the three scalar extras are sent; no list is attached.
        Intent intent = new Intent(activity, AlarmFilterActivity.class);

        Bundle bundle = new Bundle();
        bundle.putInt("type", tableType);
        bundle.putInt("level", allNodeType);
        bundle.putBoolean("isDevice", isDevice);

        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * go to alarm clean
     * 
     * @param activity
     *            activity
     * @param tableType
     *            tableType
     * @param allNodeType
     *            allNodeType
     * @param isDevice
     *            isDevice
     * @param nodeId
     *            nodeId
     */
    public static void goToAlarmClean(final Activity activity, final int tableType,
            final int allNodeType, final boolean isDevice,
            final Serializable nodeId)
    {
        // Opens the clean screen, not the filter screen, with the same extras layout as
        // goToAlarmFilter.
        Intent intent = new Intent(activity, AlarmCleanActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("type", tableType);
        bundle.putInt("level", allNodeType);
        bundle.putBoolean("isDevice", isDevice);
        bundle.putSerializable("arrayList", nodeId);
        intent.putExtras(bundle);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * 刷新ListView .
     * 
     * @param listView
     *            listView
     * @param key
     *            key
     * @param activity
     *            activity
     */
    public static void refreshListTime(final MyListView listView, final String key,
            Activity activity)
    {
        // Both the pull-to-refresh and load-more indicators are stopped before the time label is
        // updated.
        listView.stopRefresh();
        listView.stopLoadMore();
        // getPreferences is private to the caller's activity class, so the same key used in two
        // activities keeps two separate times.
        SharedPreferences sharedPreferences = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor seditor = sharedPreferences.edit();
        // The previous time is read before it is overwritten below; null means this key has never
        // been refreshed.
        String lastTime = sharedPreferences.getString(key, null);
        // Minute precision in the device's default locale, so the label follows the user's locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date curDate = new Date();
        String nowTime = format.format(curDate);

        seditor.putString(key, nowTime);
        // commit writes synchronously on the calling thread; its result is not checked here.
        seditor.commit();

        // The label shows the previous refresh, not this one: the first call stores and shows T1,
        // a later call at T2 shows T1 and stores T2.
        if (null != lastTime)
        {
            listView.setRefreshTime(lastTime);
        }
        else
        {
            listView.setRefreshTime(nowTime);
        }
    }
}
