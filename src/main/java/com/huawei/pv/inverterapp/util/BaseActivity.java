/*
 * Common base for the app's activities, tracking them and watching the background services. Each
 * instance registers itself as the current activity and on the app's activity stack, picks a
 * landscape or portrait ScreenAdapter, and logs touch times. On every resume it runs an
 * asynchronous check of the running services and exits the app when neither service is found and
 * the Bluetooth send thread has died. It also offers a popup menu anchored to an image and a
 * list-refresh helper that stamps the refresh time per key.
 */
package com.huawei.pv.inverterapp.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bluetooth.BlutoothService;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BaseActivity extends Activity implements View.OnClickListener
{
    /**
     * These static class names are shared by all activities; checkServerRunning compares them with
     * the class names of the running services.
     */
    protected static String mainServiceClassName = "";

    protected static String serverServiceClassName = "";

    protected static String altServiceClassName = "";

    /**
     * Set in onCreate and cleared in onDestroy; onStart and showPopupMenu dereference it, so they
     * rely on the activity not being destroyed.
     */
    protected ScreenAdapter themeHelper = null;

    /**
     * These flags are written on the AsyncTask's background thread and read in onPostExecute, and
     * they are shared by every activity.
     */
    private static boolean serverServiceRunning = false;

    private static boolean appServiceRunning = false;

    /**
     * Guards against overlapping checks; it is set before the task starts and cleared when its
     * result is handled.
     */
    private static boolean checkingServerRun = false;

    /**
     * Replaced on every showPopupMenu call, so dismissPopupMenu only closes the most recently
     * shown popup.
     */
    public DelayedDismissPopupWindow popupWindow = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Also set in onStart and onResume, so the current activity follows whichever activity
        // last came to the front.
        InverterConfig.setCurrentActivity(this);
        // Only the exact LANDSCAPE request picks the landscape adapter; any other requested
        // orientation, including sensor landscape, falls back to portrait.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
            themeHelper = ScreenAdapter.getLandscape();
        }
        else
        {
            themeHelper = ScreenAdapter.getPortrait();
        }

        // add activity to activity stack
        MyApplication.pushActivity(this);
        MyApplication.setCanSend(true);
        LogUtils.logInfo("come into " + this);
        LogUtils.reportSuccess("come into " + this);
    }

    /**
     * 系统内存低时，系统可能开始kill(进程)activity
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        LogUtils.logInfo("onLowMemory" + this);
    }

    @Override
    public void onTrimMemory(final int level)
    {
        super.onTrimMemory(level);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        InverterConfig.setCurrentActivity(this);
        // Metrics are refreshed on every start so scaling reflects the screen as it is now.
        themeHelper.refreshMetrics();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        InverterConfig.setCurrentActivity(this);
        MyApplication.checkLanguageChange();
        // Every resume triggers a service check; the static guard drops calls made while one is
        // still running.
        checkServerRunning();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        MyApplication.popActivity(this);
        themeHelper = null;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event)
    {
        // A repeat count of 0 means only the first Back press acts, not auto-repeat events; super
        // still runs afterwards.
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0)
        {
            this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(final View v)
    {
    }

    /**
     * <br>
     * 功能简述: 待命令发送完毕
     */
    protected void waitForReadEnd()
    {
        // waiting for commands send end
        if (MyApplication.getDeviceCode() >= 1 && MyApplication.getDeviceCode() <= 3)
        {
            LogUtils.logInfo("sleep wait read end:");
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait read run end:" + e.getMessage());
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev)
    {
        // 記錄用戶最後一次點擊或滑動事件
        MyApplication.setLastTime(new Date().getTime());
        return super.dispatchTouchEvent(ev);
    }

    /**
     * checkServerRun
     * 
     * <p>
     * Description: [检查后台mainService]
     * </p>
     */
    public static void checkServerRunning()
    {
        // Only check the services when logged in and a valid id is set
        if (!MyApplication.isLoggedIn() || TextUtils.isEmpty(DeviceUtil.getSelectedDeviceId())
                || DeviceUtil.getSelectedDeviceId().equals("-1"))
        {
            return;
        }
        if (checkingServerRun)
        {
            LogUtils.logInfo("is checkServerRun ing");
            return;
        }
        // Set on the calling thread before the task starts, so a second call made before
        // onPostExecute returns early.
        checkingServerRun = true;
        new AsyncTask<String, Void, String>()
        {
            @Override
            protected String doInBackground(String... params)
            {
                return doCheckInBackground(params);
            }

            @Override
            protected void onPostExecute(String result)
            {
                reportMessage(result);
            }

            /**
             * Looks for the service classes among the running services.
             * 
             * @param params
             *            params
             */
            protected String doCheckInBackground(String... params)
            {
                // Reset before scanning so results from an earlier check do not carry over.
                serverServiceRunning = false;
                appServiceRunning = false;
                final ActivityManager manager =
                        (ActivityManager) InverterConfig.getCurrentActivity().getSystemService(
                                Context.ACTIVITY_SERVICE);
                // Asks the ActivityManager for at most 80 running services.
                final List<ActivityManager.RunningServiceInfo> services =
                        manager.getRunningServices(80);
                // With no services listed, both flags stay false, so onPostExecute exits the app
                // if the send thread is also dead.
                if (services == null || services.size() <= 0)
                {
                    return null;
                }
                for (int i = 0, len = services.size(); i < len; i++)
                {
                    // Either the server or the alternative class name counts as the server service
                    // running.
                    if (serverServiceClassName.equals(services.get(i).service.getClassName())
                            || altServiceClassName.equals(services.get(i).service.getClassName()))
                    {
                        serverServiceRunning = true;
                    }
                    if (mainServiceClassName.equals(services.get(i).service.getClassName()))
                    {
                        appServiceRunning = true;
                    }
                }
                return null;
            }

            /**
             * Exits the app when no service runs and the send thread is dead.
             * 
             * @param result
             *            result
             */
            protected void reportMessage(String result)
            {
                super.onPostExecute(result);
                LogUtils.logInfo("checkServerRun " + serverServiceRunning + "  "
                        + appServiceRunning + InverterConfig.getCurrentActivity());
                // The app exits only when all three are down; any one of the server service, the
                // main service or the send thread keeps it alive.
                if (!serverServiceRunning && !BlutoothService.isSendThreadAlive()
                        && !appServiceRunning)
                {
                    // If no service is running and the send thread has died
                    // report exception,no service run or thread die
                    LogUtils.logInfo("checkServerRun no service run or thread die");
                    LogUtils.reportSuccess("checkServerRun no service run or thread die");
                    BlutoothService.setLoggedIn(false);
                    MyApplication.exitAppWithoutDialog(102);
                }
                // Cleared only here, after the result is handled, which allows the next check to
                // start.
                checkingServerRun = false;
            }
        }.execute("");
    }

    /**
     * showPopupMenu 展示PopupWindow
     * 
     * @param context
     *            context
     * @param menuImage
     *            anchor view of the menu
     * @return the menu content view
     */
    @SuppressLint("InflateParams")
    public View showPopupMenu(final Context context, final ImageView menuImage)
    {
        // With a null context or anchor, nothing is shown; the call is logged and a bare view is
        // returned.
        if (null == context || null == menuImage)
        {
            LogUtils.logInfo("context or menuImage is null");
            return new View(null);
        }
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View startOrLinkSettingView =
                inflater.inflate(R.layout.layout_public_menu, null);
        popupWindow = new DelayedDismissPopupWindow(context);
        // A background is set together with outside touchability so that a touch outside the popup
        // dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());

        // make it touchable
        popupWindow.setTouchable(true);

        // make it outside touchable
        popupWindow.setOutsideTouchable(true);
        popupWindow.setContentView(startOrLinkSettingView);
        popupWindow.setWidth(LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LayoutParams.WRAP_CONTENT);
        // Dropped below the anchor with a vertical offset of one scaled unit from the theme
        // helper.
        popupWindow.showAsDropDown(menuImage, 0, themeHelper.scaleHeightDiagonal(1));

        // Views are scaled after the popup is shown, and update() then applies the new size to the
        // open window.
        themeHelper.adjustView(startOrLinkSettingView.findViewById(R.id.layout_public_menu));
        popupWindow.update();
        return startOrLinkSettingView;
    }

    /**
     * dismissPopupMenu
     */
    public void dismissPopupMenu()
    {
        if (popupWindow != null)
        {
            popupWindow.dismiss();
        }
        else
        {
            LogUtils.logInfo("mPopupWindow is null");
        }
    }

    /**
     * 刷新ListView .
     * 
     * @param listView
     *            listView
     * @param adapter
     *            adapter
     * @param key
     *            key
     */
    public <T extends MyListView> void refreshListView(final T listView,
            final BaseAdapter adapter, final String key)
    {
        if (null != listView)
        {
            listView.stopRefresh();
            listView.stopLoadMore();
            // Same per-activity preferences scheme as AlarmNavigator.refreshListTime, here keyed
            // in this activity's own preferences.
            final SharedPreferences sp = this.getPreferences(Context.MODE_PRIVATE);
            final SharedPreferences.Editor seditor = sp.edit();
            final String lasttime = sp.getString(key, null);
            final SimpleDateFormat format =
                    new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            final Date curDate = new Date();
            final String nowTime = format.format(curDate);
            seditor.putString(key, nowTime);

            // Checks whether the operation is committed successfully by using
            // the return value.
            if (!seditor.commit())
            {
                LogUtils.logInfo("data commit fail.");
            }

            // Shows the previous refresh time, falling back to now on the first refresh for this
            // key.
            if (null != lasttime)
            {
                listView.setRefreshTime(lasttime);
            }
            else
            {
                listView.setRefreshTime(nowTime);
            }
        }
        else
        {
            LogUtils.logInfo("listView is null.");
        }
        // The adapter is notified even when the list view is null.
        if (null != adapter)
        {
            adapter.notifyDataSetChanged();
        }
        else
        {
            LogUtils.logInfo("adapter is null.");
        }
    }
}
