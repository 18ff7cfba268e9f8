/*
 * Hosts a five-tab screen (home, alarm, device management, forms, more) built on a pager of
 * fragments, with a header that holds a title, a network-status icon and a drop-down menu. A
 * static page number from 1 to 5 is shared state: tab clicks, page-change callbacks, the menu, key
 * handling and title updates all read or set it. A tab tap goes through MenuClickListener, which
 * sets the page number and moves the pager; the pager's PageChangeListener then repaints the
 * highlights, icons and title. Background work (the register read, log export and delete, the
 * scheduled log-size check) reports back through the handler by message code. Message 10 carries a
 * network-state bundle that selects an icon from NetIconTable.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.sdk.core.common.startup.AppInitializer;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.ui.AdviceToSubmitActivity;
import com.huawei.pv.inverterapp.ui.RegisterItem;
import com.huawei.pv.inverterapp.ui.dialog.ConfirmDialog;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.NoScrollViewPager;
import com.huawei.pv.inverterapp.util.AutoScaleTextView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MarqueeTextView;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.ScreenAdapter;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Also serves as the key listener for the alarm page and as the title callback from the home
 * fragment.
 */
public class SmartLoggerMainActivity extends FragmentActivity implements View.OnKeyListener,
    SmartLoggerFragmentMain.ChangeTitleListener {
    /**
     * Static, so every instance shares it and fragments can read it through getCurrentPage. Values
     * 1 to 5 are the pager index plus one. onCreate resets it to 1 because a value left by an
     * earlier instance would otherwise carry over.
     */
    private static int currentPage = 1;

    private RelativeLayout headLayout;

    private ImageView backButton;

    private MarqueeTextView titleView;

    private LinearLayout mainLayout;

    private LinearLayout alarmLayout;

    private LinearLayout deviceManageLayout;

    private LinearLayout formsLayout;

    private LinearLayout moreLayout;

    private NoScrollViewPager viewPager;

    /**
     * Tab titles in pager order, filled once in initViews; index 0 is also the fallback home title
     * when no extra title is set.
     */
    private ArrayList<String> titles = new ArrayList<String>();

    private SmartLoggerFragmentMain mainFragment;

    private SmartLoggerFragmentDeviceManage deviceManageFragment;

    private SmartLoggerFragmentAlarm alarmFragment;

    private SmartLoggerFragmentForms formsFragment;

    private SmartLoggerFragmentMore moreFragment;

    /**
     * Pager contents in tab order. MainPagerAdapter serves positions 0 to 4 from here, so this
     * order must match titles and the page numbers set in MenuClickListener.
     */
    private ArrayList<Fragment> fragments;

    protected ScreenAdapter autoScaler = null;

    /**
     * Highlight colour for the selected tab. It is loaded in onCreate before initViews, since page
     * selection paints with it.
     */
    private int selectedColor = 0;

    private int unselectedColor = 0;

    private ImageView netStatusView;

    private MenuClickListener clickListener;

    private ImageView menuButton = null;

    /**
     * Recreated by every showMenu call. Menu-row clicks dismiss it, and the exit row also sets it
     * to null.
     */
    private DelayedDismissPopupWindow popupMenu = null;

    private ImageView indexImg;

    private ImageView alarmImg;

    private ImageView deviceImg;

    private ImageView formsImg;

    private ImageView moreImg;

    /**
     * Prefix for the home title whenever extraTitle is non-empty.
     */
    private String powerStationName;

    /**
     * Set by onTitleChanged. When non-empty, the home title becomes powerStationName, a space,
     * then this text, for example "<station> A".
     */
    private String extraTitle = "";

    private LogCheckTask logCheckTask;

    /**
     * At most one log worker is referenced at a time; showClearLogDialog interrupts the previous
     * one and replaces it.
     */
    private LogTaskThread logTaskThread = null;

    /**
     * 主页面
     * 
     * @return boolean
     */
    public static boolean isForeground() {
        // True only while the activity recorded in InverterConfig is an instance of this class;
        // onCreate and onResume record this activity there.
        return InverterConfig.getCurrentActivity() != null
            && InverterConfig.getCurrentActivity() instanceof SmartLoggerMainActivity;
    }

    /**
     * 当前页定位，1为首页
     * 
     * @return int
     */
    public static int getCurrentPage() {
        return currentPage;
    }

    /**
     * 设置当前页
     * 
     * @param currentPageParam
     *            参数
     */
    public static void setCurrentPage(int currentPageParam) {
        currentPage = currentPageParam;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the layout is inflated, so initialization is complete before any view or
        // fragment is created.
        AppInitializer.getInstance().init();
        LogUtils.logInfo("come in setContentView");
        setContentView(R.layout.smart_logger_main);
        LogUtils.logInfo("come in to smartlogger");
        // Recorded here and again in onResume, so isForeground reflects this screen after
        // returning from another activity.
        InverterConfig.setCurrentActivity(this);
        // The scaler is chosen from the requested orientation and is then used for every
        // adjustView and text-size scaling call in this class.
        if (getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            autoScaler = ScreenAdapter.getLandscape();
        }
        else {
            autoScaler = ScreenAdapter.getPortrait();
        }

        // 将activity加入后台管理activity的List
        MyApplication.pushActivity(this);

        LinearLayout rootView = (LinearLayout)this.findViewById(R.id.main_layout);
        // Rescales the whole inflated tree once; the popup menu is rescaled separately in showMenu
        // because it is inflated later.
        autoScaler.adjustView(rootView);

        selectedColor = getResources().getColor(R.color.color_item_selected);
        unselectedColor = getResources().getColor(R.color.color_ebebeb);

        // Must follow setContentView and the colour lookup, because initViews finds views by id
        // and installs the page listener that paints with the colours.
        initViews();
        logCheckTask = new LogCheckTask();
        // A one-shot check of log size after the given delay; it may show the clear-log dialog.
        TaskScheduler.scheduleOnce(logCheckTask, 10L);

        // 当前页为1:首页
        setCurrentPage(1);
        // Reads the register off the UI thread so the blocking read does not stall onCreate.
        checkDeviceConnection();
        new RegisterItem().initHomeRegisters();
    }

    /**
     * 读取flagword判断是否设置过电站密码
     */
    private void checkDeviceConnection() {
        new Thread() {
            @Override
            public void run() {
                // Reads one register at the fixed address and looks only at isSuccess. A
                // successful read stores true through setSetPwd, and any failed read stores false.
                RegisterData registerData =
                    new RegisterReader2().readRegisterByAddress(SmartLoggerMainActivity.this, 0xA0A4,
                        1, 1, 1000);
                SystemClock.sleep(100);
                if (registerData.isSuccess()) {
                    MyApplication.setSetPwd(true);
                }
                else {
                    MyApplication.setSetPwd(false);
                }
            }
        }.start();
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        mainLayout = (LinearLayout)findViewById(R.id.smart_logger_main_layout);
        alarmLayout = (LinearLayout)findViewById(R.id.alarm_layout);
        deviceManageLayout = (LinearLayout)findViewById(R.id.device_manage_layout);
        formsLayout = (LinearLayout)findViewById(R.id.forms_layout);
        moreLayout = (LinearLayout)findViewById(R.id.more_layout);

        titleView = (MarqueeTextView)findViewById(R.id.title_view);
        backButton = (ImageView)findViewById(R.id.back_bt);
        netStatusView = (ImageView)findViewById(R.id.net_status);
        // The icon is hidden only for login mode 3 with the protocol flag set. onPageSelected
        // repeats the same test for the home page, so the two must change together.
        if (MyApplication.getLoginMode() == 3
            && MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.LOGGER_4G_MOD)) {
            netStatusView.setVisibility(View.GONE);
        }
        else {
            netStatusView.setVisibility(View.VISIBLE);
        }

        headLayout = (RelativeLayout)findViewById(R.id.smart_logger_head_layout);
        headLayout.setBackgroundColor(getResources().getColor(R.color.color_dark_green));
        // The back button is hidden here but keeps a click listener; R.id.back_bt finishes the
        // activity if it is ever shown.
        backButton.setVisibility(View.GONE);

        // One listener instance handles the tabs, the header and the popup rows, and dispatches on
        // the view id.
        clickListener = new MenuClickListener();

        mainLayout.setOnClickListener(clickListener);
        alarmLayout.setOnClickListener(clickListener);
        deviceManageLayout.setOnClickListener(clickListener);
        formsLayout.setOnClickListener(clickListener);
        moreLayout.setOnClickListener(clickListener);

        backButton.setOnClickListener(clickListener);
        titleView.setOnClickListener(clickListener);

        // Each fragment is created once per activity and kept in a field so click handling can
        // call into it directly.
        mainFragment = new SmartLoggerFragmentMain();
        alarmFragment = new SmartLoggerFragmentAlarm();
        deviceManageFragment = new SmartLoggerFragmentDeviceManage();
        formsFragment = new SmartLoggerFragmentForms();
        moreFragment = new SmartLoggerFragmentMore();

        fragments = new ArrayList<Fragment>();

        fragments.add(mainFragment);
        fragments.add(alarmFragment);
        fragments.add(deviceManageFragment);
        fragments.add(formsFragment);
        fragments.add(moreFragment);

        titles.add(getResources().getString(R.string.smart_index_page));
        titles.add(getResources().getString(R.string.smart_alarm));
        titles.add(getResources().getString(R.string.device_manage));
        titles.add(getResources().getString(R.string.per_titles));
        titles.add(getResources().getString(R.string.smart_more));

        viewPager = (NoScrollViewPager)findViewById(R.id.viewPager);

        viewPager.setNoScroll(false);
        // ViewPager raises any limit below 1 to 1, so the neighbouring page is still created.
        viewPager.setOffscreenPageLimit(0);
        viewPager.setCurrentItem(0);// 设置当前显示标签页为第一页

        titleView.setText(titles.get(0));// 设置主标题

        // The listener is attached before the adapter, so page selections after this point repaint
        // the tab bar.
        viewPager.setOnPageChangeListener(new PageChangeListener());
        viewPager.setAdapter(new MainPagerAdapter(getSupportFragmentManager()));

        // The lookup is scoped to the header layout, so the id resolves inside that layout.
        menuButton =
            (ImageView)findViewById(R.id.smart_logger_head_layout).findViewById(R.id.skip_layout);
        menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));

        menuButton.setOnClickListener(clickListener);

        powerStationName = getResources().getString(R.string.power_station);

        indexImg = (ImageView)findViewById(R.id.main_img);
        alarmImg = (ImageView)findViewById(R.id.alarm_img);
        deviceImg = (ImageView)findViewById(R.id.device_img);
        formsImg = (ImageView)findViewById(R.id.froms_img);
        moreImg = (ImageView)findViewById(R.id.more_img);
        // For the ES language, all five tab labels are shrunk to the scaled size of 10 so the
        // longer text fits.
        if ("ES".equals(MyApplication.getLanguage())) {
            TextView mainTextView = (TextView)findViewById(R.id.main_layout_tv);
            TextView alarmTextView = (TextView)findViewById(R.id.alarm_layout_tv);
            AutoScaleTextView devTextView = (AutoScaleTextView)findViewById(R.id.dev_layout_tv);
            TextView formsTextView = (TextView)findViewById(R.id.forms_layout_tv);
            TextView moreTextView = (TextView)findViewById(R.id.more_layout_tv);
            mainTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoScaler.scaleWidthDiagonal(10));
            alarmTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoScaler.scaleWidthDiagonal(10));
            devTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, autoScaler.scaleWidthDiagonal(10));
            formsTextView
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, autoScaler.scaleWidthDiagonal(10));
            moreTextView
                    .setTextSize(TypedValue.COMPLEX_UNIT_PX, autoScaler.scaleWidthDiagonal(10));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.logInfo(" SmartLoggerMainActivity  onResume");
        // Re-registers as the current activity, since another activity may have replaced it while
        // this one was paused.
        InverterConfig.setCurrentActivity(this);
        // Restores the device type and version globals that other screens may have changed.
        MyApplication.setDeviceTypeName("SmartLogger2000");
        MyApplication.setEquipVersion(MyApplication.getCurrentDeviceName());
        BaseActivity.checkServerRunning();
    }

    /**
     * 阻断获取业务
     */
    private void waitForAlarmFragment() {
        // 等待告警数据获取任务结束，最多等待20次
        int i = 0;
        while (SmartLoggerFragmentAlarm.isAlarmRunning()) { // 告警提取数据没有运行完成，等待告警获取数据
            if (i < 20) {
                InverterConfig.setLoading(false, 105);
                i++;
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
                }
                if (i >= 20) {
                    LogUtils.logInfo("wait SmartLoggerFragmentAlarm run end over 10s");
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
                    MyApplication.setCanSend(true);
                }
            }
            else {
                break;
            }
        }
    }

    /**
     * 显示主菜单
     */
    public void showMenu() {
        // The menu is inflated with no parent, so it is sized only by the scaler and the popup's
        // WRAP_CONTENT settings.
        View menuView = LayoutInflater.from(this).inflate(R.layout.sl_show_menu, null);
        LinearLayout menuLayout = (LinearLayout)menuView.findViewById(R.id.sl_main_layout);
        autoScaler.adjustView(menuLayout);
        LinearLayout searchLayout = (LinearLayout)menuView.findViewById(R.id.ll_refresh);
        LinearLayout adviceLayout = (LinearLayout)menuView.findViewById(R.id.advice_submit);
        LinearLayout exitLayout = (LinearLayout)menuView.findViewById(R.id.exit_app);

        LinearLayout refreshViewLine = (LinearLayout)menuView.findViewById(R.id.line_refresh);
        autoScaler.adjustView(searchLayout);
        autoScaler.adjustView(adviceLayout);
        autoScaler.adjustView(exitLayout);
        // The refresh row appears only on page 3 (device management). On other pages both the row
        // and its separator line are hidden.
        if (3 == currentPage) {
            searchLayout.setVisibility(View.VISIBLE);
        }
        else {
            searchLayout.setVisibility(View.GONE);
            refreshViewLine.setVisibility(View.GONE);
        }

        // A new popup is built on every call and replaces the reference in popupMenu.
        popupMenu = new DelayedDismissPopupWindow(this);
        popupMenu = new DelayedDismissPopupWindow(this);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        popupMenu.setTouchable(true);
        // Outside-touchable with a background drawable, so a touch outside the menu closes it.
        popupMenu.setOutsideTouchable(true);
        popupMenu.setContentView(menuView);

        // 设置弹出框的宽度和高度
        popupMenu.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupMenu.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupMenu.setBackgroundDrawable(new BitmapDrawable());
        // The menu drops down below the menu button, offset by a scaled height of 1.
        popupMenu.showAsDropDown(menuButton, 0, autoScaler.scaleHeightDiagonal(1));

        // These rows route to MenuClickListener through the ids ll_refresh, advice_submit and
        // exit_app.
        searchLayout.setOnClickListener(clickListener);
        adviceLayout.setOnClickListener(clickListener);
        exitLayout.setOnClickListener(clickListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These fragment flags are static and outlive the activity; clearing them keeps a later
        // instance from seeing stale loading or alarm-running states.
        SmartLoggerFragmentForms.setLoading(false);
        SmartLoggerFragmentMain.setRefreshing(false);
        SmartLoggerFragmentDeviceManage.setLoading(false);
        SmartLoggerFragmentAlarm.setAlarmRunning(false);

        // The view, fragment and list references are dropped; any handler message that reaches
        // titleView or the lists after this point would find them null.
        viewPager = null;
        mainFragment = null;
        alarmFragment = null;
        deviceManageFragment = null;
        formsFragment = null;
        moreFragment = null;

        mainLayout = null;
        alarmLayout = null;
        deviceManageLayout = null;
        formsLayout = null;
        moreLayout = null;

        headLayout = null;
        backButton = null;
        titleView = null;

        fragments = null;
        titles = null;
        clickListener = null;
        autoScaler = null;
        // 将activity移出后台管理activity的List
        MyApplication.popActivity(this);
    }

    @Override
    public void onTitleChanged(String title) {
        // The title is always stored, but message 100 is sent only on the home page. Other pages
        // pick up the new text when page 0 is selected again in onPageSelected.
        this.extraTitle = title;
        if (handler != null) {
            if (getCurrentPage() == 1) {
                handler.sendEmptyMessage(100);
            }
        }
    }

    /**
     * 当前的智能状态
     * 
     * @param bundle
     *            参数
     */
    private void updateNetStatus(Bundle bundle) {
        // Example: netStatus "6", netMode "3G", signalStrength "4" selects iconsByType, then
        // icon3g, then connect_3g_4. For netStatus "0" with mode "4G", the mode is forced to "0"
        // and the strength to 0, which selects the single no-SIM icon.
        if (bundle == null) {
            LogUtils.logInfo("bundle is null");
            return;
        }
        String netStatus = bundle.getString("netStatus", "");
        String netMode = bundle.getString("netMode", "");
        String signalStrength = bundle.getString("signalStrength", "");
        int signalStrengthCode = 0;
        // Missing or empty keys in the bundle become "0".
        if ("".equals(netStatus)) {
            netStatus = "0";
        }
        if ("".equals(netMode)) {
            netMode = "0";
        }
        // A missing or non-numeric strength leaves the code at 0.
        if (!"".equals(signalStrength)) {
            try {
                signalStrengthCode = Integer.parseInt(signalStrength);
            }
            catch (NumberFormatException e) {
                LogUtils.logInfo("signalStrength is illegal");
            }
        }
        // An unknown status such as "7" falls back to the "2" table. Because "7" is not 2, 6 or
        // 100, the mode then becomes "0" with strength 0, which selects unconnect_2g_0.
        HashMap<String, SparseIntArray> netStatusMap = NetIconTable.iconsByStatus.get(netStatus);
        if (netStatusMap == null) {
            LogUtils.logInfo("netStatusMap is null");
            netStatusMap = NetIconTable.iconsByStatus.get("2");
        }

        // Only statuses 2, 6 and 100 keep their mode and strength. All other statuses collapse to
        // mode "0" and strength 0, which is the only key in their single-icon tables.
        if (!"2".equals(netStatus) && !"6".equals(netStatus) && !"100".equals(netStatus)) {
            netMode = "0";
            signalStrengthCode = 0;
        }
        // An unknown mode such as "5G" falls back to the "0" entry at strength 0.
        SparseIntArray netModeArray = netStatusMap.get(netMode);
        if (netModeArray == null) {
            LogUtils.logInfo("netModeArray is null");
            netModeArray = netStatusMap.get("0");
            signalStrengthCode = 0;
        }

        // SparseIntArray.get returns 0 for a missing key. A strength of 7 therefore passes 0, and
        // setBackgroundResource(0) removes the background.
        netStatusView.setBackgroundResource(netModeArray.get(signalStrengthCode));
    }

    @Override
    public void onBackPressed() {
        LogUtils.logInfo("SmartLoggerMainActivity ####################onBackPressed");
        // super is not called, so back never finishes the activity directly; the relogin dialog
        // decides what happens.
        MyApplication.showReloginDialog(this, getString(R.string.exit_hint));
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        LogUtils.logInfo("SmartLoggerMainActivity ####################onKey");
        // Key events are forwarded to the alarm fragment only on page 2. On every other page they
        // return false and go to normal handling.
        if (2 == currentPage) {
            LogUtils.logInfo("SmartLoggerMainActivity ####################onKey###2");
            return alarmFragment.onKeyDown(keyCode, event);
        }
        return false;
    }

    /**
     * Created during activity construction on the main thread, so messages from the worker threads
     * are handled on the UI thread. Codes used: 10 network state, 100 home title, 0 export done, 1
     * delete done, 2 nothing deleted.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            // 刷新智能界面的状态
                case 10:
                    // Drops any further network-state messages already queued, so only this
                    // message's bundle is applied.
                    handler.removeMessages(10);
                    updateNetStatus(msg.getData());
                    break;

                case 100: {
                    if (!TextUtils.isEmpty(extraTitle)) {
                        titleView.setText(powerStationName + " " + extraTitle);
                    }
                    else if (titles != null && titles.size() > 1) {
                        titleView.setText(titles.get(0));
                    }
                    break;
                }


                case 0:
                    ProgressUtil.hideProgress();
                    // Reads logDirPath, which exportLogs sets, so this message must only follow an
                    // export.
                    LogUtils.scanMediaFile(logDirPath);
                    String pathTip = logDirPath;
                    // Shortens the path to start at the marker. For example,
                    // "/storage/inverterapp/logs/" splits into "/storage/" and "/logs/", and the
                    // tip becomes "inverterapp/logs/".
                    if (pathTip.contains("inverterapp")) {
                        pathTip = "inverterapp"
                            + pathTip.split("inverterapp")[1];
                    }
                    new ConfirmDialog(SmartLoggerMainActivity.this, getString(R.string.app_export_success)
                        + pathTip, getString(R.string.upgrade_yes), getString(R.string.cancel), false) {
                        @Override
                        public void onYesClick() {
                            super.onYesClick();
                            dismiss();
                        }
                    }.show();
                    break;

                case 2:
                    // Sent when deleteOldLogs found no matching file.
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(SmartLoggerMainActivity.this
                        .getString(R.string.app_no_file_del));
                    break;

                case 1:
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(SmartLoggerMainActivity.this
                        .getString(R.string.app_delete_success));
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * ClearLogDialog
     */
    private void showClearLogDialog() {
        // The yes choice starts task type 3 (export, then delete). The no choice starts task type
        // 2 (delete only).
        new ConfirmDialog(this, getString(R.string.app_delete_tip),
            getString(R.string.app_export_delete), getString(R.string.app_log_delete_log), true) {
            @Override
            public void onYesClick() {
                super.onYesClick();
                ProgressUtil.showProgress(getString(R.string.app_export_delete_ing), true);
                // Any previous worker is interrupted and replaced, so logTaskThread always refers
                // to the latest task.
                if (logTaskThread != null) {
                    logTaskThread.interrupt();
                    logTaskThread = null;
                }
                logTaskThread = new LogTaskThread(3);
                logTaskThread.start();
                LogUtils.logNotice("SmartLoggerMainActivity APP Log Export & Delete");
            }

            @Override
            public void onNoClick() {
                super.onNoClick();
                dismiss();
                ProgressUtil.showProgress(getString(R.string.app_log_delete_ing), true);
                if (logTaskThread != null) {
                    logTaskThread.interrupt();
                    logTaskThread = null;
                }
                logTaskThread = new LogTaskThread(2);
                logTaskThread.start();
                LogUtils.logNotice("SmartLoggerMainActivity APP Log Delete Success.");
            }
        }.show();
    }

    /**
     * 删除当天以前的文件
     * 
     * @return boolean
     */
    private boolean deleteOldLogs() {
        // Builds today's date as yyyy-MM-dd in the default locale. It deletes every .txt file in
        // the app files directory whose name does not contain that string, so files named for
        // today stay. It returns true once any matching file is found, whatever its delete result;
        // a missing or empty directory returns false.
        Date date = new Date();
        String format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
        File filesDir = MyApplication.getInstance().getFilesDir();
        File[] files = filesDir.listFiles();
        boolean isDelete = false;
        if (files != null && !(files.length == 0)) {
            for (File file : files) {
                if (file != null && file.exists()) {
                    String fileName = file.getName();
                    if (fileName.endsWith(".txt") && !fileName.contains(format)) {
                        if (!file.delete()) {
                            LogUtils.logNotice("SmartLoggerMainActivity : delete file fail");
                        }
                        isDelete = true;
                    }
                }
            }
        }
        return isDelete;
    }

    /**
     * Written by exportLogs on the worker thread and read by handler message 0 on the UI thread.
     */
    private String logDirPath = "";

    /**
     * 导出日志
     */
    private void exportLogs() {
        // Copies every .txt file from the app files directory into the operation log directory,
        // creating that directory first when it does not exist.
        logDirPath = LogUtils.operateLogDir;
        File file = new File(logDirPath);
        if (!file.exists()) {
            if (!file.mkdirs()) {
                LogUtils.logInfo("SmartLoggerMainActivity mkdirs fail!");
                LogUtils.logNotice("SmartLoggerMainActivity mkdirs fail!");
            }
        }
        File filesDir = MyApplication.getInstance().getFilesDir();
        File[] files = filesDir.listFiles();
        if (files != null && !(files.length == 0)) {
            for (File f : files) {
                String fileName = f.getName();
                if (fileName.endsWith(".txt")) {
                    // The target path is the directory string followed directly by the file name,
                    // with no separator added.
                    String filePath = logDirPath + fileName;
                    File outFile = new File(filePath);
                    // An existing copy is deleted and recreated, so each export starts from an
                    // empty file.
                    if (outFile.exists()) {
                        if (!outFile.delete()) {
                            LogUtils.logNotice("SmartLoggerMainActivity : delete file fail");
                        }
                    }
                    try {
                        if (!outFile.createNewFile()) {
                            LogUtils.logNotice("SmartLoggerMainActivity createNewFile fail!");
                        }
                    }
                    catch (IOException e) {
                        LogUtils.logInfo("" + e.getMessage());
                    }
                    // The copy runs even when createNewFile failed or threw.
                    LogUtils.copyFile(f.getPath(), filePath);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // 更新最后一次操作时间
        MyApplication.setLastTime(new Date().getTime());
        return super.dispatchTouchEvent(event);
    }

    /**
     * A three-level icon table: status string, then mode string, then strength 0 to 5, giving a
     * drawable id. updateNetStatus is its only reader, and the table is filled once in the static
     * block.
     */
    private static class NetIconTable {
        private static SparseIntArray unconnected2g;

        private static SparseIntArray unconnected3g;

        private static SparseIntArray unconnected4g;

        private static HashMap<String, SparseIntArray> unconnectedByType;

        private static SparseIntArray noSimIcons;

        private static SparseIntArray simFailIcons;

        private static SparseIntArray needPinIcons;

        private static SparseIntArray needPukIcons;

        private static HashMap<String, SparseIntArray> noSimByMode;

        private static HashMap<String, SparseIntArray> simFailByMode;

        private static HashMap<String, SparseIntArray> needPinByMode;

        private static HashMap<String, SparseIntArray> needPukByMode;

        private static SparseIntArray icon2g = new SparseIntArray();

        private static SparseIntArray icon3g = new SparseIntArray();

        private static SparseIntArray icon4g = new SparseIntArray();

        private static HashMap<String, SparseIntArray> iconsByType =
            new HashMap<String, SparseIntArray>();

        private static HashMap<String, HashMap<String, SparseIntArray>> iconsByStatus;

        static {
            icon2g.put(0, R.drawable.connect_2g_0);
            icon2g.put(1, R.drawable.connect_2g_1);
            icon2g.put(2, R.drawable.connect_2g_2);
            icon2g.put(3, R.drawable.connect_2g_3);
            icon2g.put(4, R.drawable.connect_2g_4);
            icon2g.put(5, R.drawable.connect_2g_5);

            icon3g.put(0, R.drawable.connect_3g_0);
            icon3g.put(1, R.drawable.connect_3g_1);
            icon3g.put(2, R.drawable.connect_3g_2);
            icon3g.put(3, R.drawable.connect_3g_3);
            icon3g.put(4, R.drawable.connect_3g_4);
            icon3g.put(5, R.drawable.connect_3g_5);

            icon4g.put(0, R.drawable.connect_4g_0);
            icon4g.put(1, R.drawable.connect_4g_1);
            icon4g.put(2, R.drawable.connect_4g_2);
            icon4g.put(3, R.drawable.connect_4g_3);
            icon4g.put(4, R.drawable.connect_4g_4);
            icon4g.put(5, R.drawable.connect_4g_5);

            // Both "0" and "2G" map to the 2G set, so the mode fallback "0" shows 2G icons.
            iconsByType.put("0", icon2g);
            iconsByType.put("2G", icon2g);
            iconsByType.put("3G", icon3g);
            iconsByType.put("4G", icon4g);

            unconnected2g = new SparseIntArray();
            unconnected3g = new SparseIntArray();
            unconnected4g = new SparseIntArray();
            unconnectedByType = new HashMap<String, SparseIntArray>();

            unconnected2g.put(0, R.drawable.unconnect_2g_0);
            unconnected2g.put(1, R.drawable.unconnect_2g_1);
            unconnected2g.put(2, R.drawable.unconnect_2g_2);
            unconnected2g.put(3, R.drawable.unconnect_2g_3);
            unconnected2g.put(4, R.drawable.unconnect_2g_4);
            unconnected2g.put(5, R.drawable.unconnect_2g_5);

            // Strength 0 in the 3G and 4G unconnected sets uses the 2G drawable.
            unconnected3g.put(0, R.drawable.unconnect_2g_0);
            unconnected3g.put(1, R.drawable.unconnect_3g_1);
            unconnected3g.put(2, R.drawable.unconnect_3g_2);
            unconnected3g.put(3, R.drawable.unconnect_3g_3);
            unconnected3g.put(4, R.drawable.unconnect_3g_4);
            unconnected3g.put(5, R.drawable.unconnect_3g_5);

            unconnected4g.put(0, R.drawable.unconnect_2g_0);
            unconnected4g.put(1, R.drawable.unconnect_4g_1);
            unconnected4g.put(2, R.drawable.unconnect_4g_2);
            unconnected4g.put(3, R.drawable.unconnect_4g_3);
            unconnected4g.put(4, R.drawable.unconnect_4g_4);
            unconnected4g.put(5, R.drawable.unconnect_4g_5);

            unconnectedByType.put("0", unconnected2g);
            unconnectedByType.put("2G", unconnected2g);
            unconnectedByType.put("3G", unconnected3g);
            unconnectedByType.put("4G", unconnected4g);

            noSimIcons = new SparseIntArray();
            simFailIcons = new SparseIntArray();
            needPinIcons = new SparseIntArray();
            needPukIcons = new SparseIntArray();
            noSimByMode = new HashMap<String, SparseIntArray>();
            simFailByMode = new HashMap<String, SparseIntArray>();
            needPinByMode = new HashMap<String, SparseIntArray>();
            needPukByMode = new HashMap<String, SparseIntArray>();

            // Each of these tables holds only strength 0 under mode "0". This matches the collapse
            // in updateNetStatus for statuses other than 2, 6 and 100.
            noSimIcons.put(0, R.drawable.no_sim_card);
            simFailIcons.put(0, R.drawable.sim_card_fail);
            needPinIcons.put(0, R.drawable.need_pin);
            needPukIcons.put(0, R.drawable.need_puk);

            noSimByMode.put("0", noSimIcons);
            simFailByMode.put("0", simFailIcons);
            needPinByMode.put("0", needPinIcons);
            needPukByMode.put("0", needPukIcons);

            // Statuses 2 and 100 share the unconnected table, and 6 uses the connected table.
            // Statuses 0, 1, 101 and 102 use the single-icon tables.
            iconsByStatus = new HashMap<String, HashMap<String, SparseIntArray>>();
            iconsByStatus.put("0", noSimByMode);
            iconsByStatus.put("1", simFailByMode);
            iconsByStatus.put("2", unconnectedByType);
            iconsByStatus.put("6", iconsByType);
            iconsByStatus.put("100", unconnectedByType);
            iconsByStatus.put("101", needPinByMode);
            iconsByStatus.put("102", needPukByMode);
        }
    }

    /**
     * Skipped entirely when the loaded user name equals "Operator".
     */
    class LogCheckTask extends ScheduledTask {
        @Override
        public void run() {
            if (!MyApplication.getOrLoadUserName().equals("Operator")) {
                // This first result decides whether the dialog appears; rotateOversizedLogs runs
                // either way.
                boolean isTooLarge = LogUtils.isLogSizeWithinLimit();
                LogUtils.rotateOversizedLogs();
                if (isTooLarge) {
                    // The dialog is built through runOnUiThread, so it is created on the UI thread
                    // whatever thread runs this task.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new ConfirmDialog(SmartLoggerMainActivity.this, getString(
                                R.string.app_clear_log)) {
                                // After the base click handling, this override opens the
                                // export/delete choice; onNoClick only dismisses.
                                @Override
                                public void onClick(View v) {
                                    super.onClick(v);
                                    showClearLogDialog();
                                }

                                @Override
                                public void onNoClick() {
                                    super.onNoClick();
                                    dismiss();
                                }
                            }.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Task codes: 1 exports and sends 0; 2 deletes and sends 1 if anything matched, otherwise 2; 3
     * exports, deletes and always sends 1.
     */
    private class LogTaskThread extends Thread {
        int taskType;

        /**
         * 创建导出日志进程
         * 
         * @param type
         *            参数
         */
        public LogTaskThread(int type) {
            taskType = type;
        }

        @Override
        public void run() {
            // 删除日志
            if (taskType == 2) {
                if (deleteOldLogs()) {
                    handler.sendEmptyMessage(1);
                }
                else {
                    handler.sendEmptyMessage(2);
                }
            }
            else if (taskType == 1) { // 导出日志
                exportLogs();
                // 发送成功信号
                handler.sendEmptyMessage(0);
            }
            else if (taskType == 3) {
                // The delete result is ignored here, so type 3 reports success even when no file
                // matched.
                exportLogs();
                deleteOldLogs();
                handler.sendEmptyMessage(1);
            }
        }
    }

    private class MenuClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks are ignored while a progress dialog is showing or when they come too quickly
            // after the previous one.
            if (ProgressUtil.isShowing()) {
                return;
            }
            // 抗抖动处理
            if (ClickDebouncer.isRapidClick()) {
                return;
            }
            int clickId = v.getId();
            // Each tab sets the page number to its pager index plus one before moving the pager.
            // The page listener then repaints the tab bar.
            if (clickId == R.id.smart_logger_main_layout) {
                if (deviceManageFragment != null) {
                    deviceManageFragment.stopLoading();
                }
                // Every tab click calls setHead((byte) 0).
                FrameHead.setHead((byte) 0);

                LogUtils.logInfo("########## onClick 11111 main");
                setCurrentPage(1);
                viewPager.setCurrentItem(0);
            }
            else if (clickId == R.id.alarm_layout) {
                if (deviceManageFragment != null) {
                    deviceManageFragment.stopLoading();
                }
                FrameHead.setHead((byte) 0);

                LogUtils.logInfo("########## onClick 22222 main");
                setCurrentPage(2);
                viewPager.setCurrentItem(1);
                if (alarmFragment != null) {
                    // The alarm fragment's onResume is called directly after the switch.
                    alarmFragment.onResume();
                }
            }
            else if (clickId == R.id.device_manage_layout) {
                // The device tab resumes the device fragment, while every other tab stops its
                // loading.
                if (deviceManageFragment != null) {
                    deviceManageFragment.onResume();
                }
                FrameHead.setHead((byte) 0);
                LogUtils.logInfo("########## onClick 3333 main");
                setCurrentPage(3);
                viewPager.setCurrentItem(2);
            }
            else if (clickId == R.id.forms_layout) {
                if (deviceManageFragment != null) {
                    deviceManageFragment.stopLoading();
                }
                FrameHead.setHead((byte) 0);

                LogUtils.logInfo("########## onClick 4444 main");
                setCurrentPage(4);
                viewPager.setCurrentItem(3);
            }
            else if (clickId == R.id.more_layout) {
                if (deviceManageFragment != null) {
                    deviceManageFragment.stopLoading();
                }
                FrameHead.setHead((byte) 0);

                LogUtils.logInfo("########## onClick 5555 main");
                setCurrentPage(5);
                viewPager.setCurrentItem(4);
            }
            else if (clickId == R.id.back_bt) {
                finish();
            }
            else if (clickId == R.id.title_view) {
                // A title tap shows the full extra title as a toast, but only on the home page.
                if (!TextUtils.isEmpty(extraTitle) && getCurrentPage() == 1) {
                    ToastUtil.showToast(extraTitle);
                }
            }
            else if (clickId == R.id.skip_layout) {
                showMenu();
            }
            else if (clickId == R.id.device_manage_search) {
                // These branches need showMenu to have run, because they call dismiss on
                // popupMenu.
                deviceManageFragment.showSearchDialog();
                popupMenu.dismiss();
            }
            else if (clickId == R.id.device_on) {
                deviceManageFragment.sendCmd40200();
                popupMenu.dismiss();
            }
            else if (clickId == R.id.device_off) {
                deviceManageFragment.sendCmd40201();
                popupMenu.dismiss();
            }
            else if (clickId == R.id.ll_refresh) {
                // Refresh restarts loading in the device fragment; the row is shown only on page
                // 3.
                if (null != deviceManageFragment) {
                    deviceManageFragment.startLoading();
                }
                popupMenu.dismiss();
            }
            else if (clickId == R.id.advice_submit) {
                Intent intent = new Intent(SmartLoggerMainActivity.this, AdviceToSubmitActivity.class);
                startActivity(intent);
            }
            else if (clickId == R.id.exit_app) {
                // The popup is dismissed and its reference cleared before the exit prompt.
                if (popupMenu != null) {
                    popupMenu.dismiss();
                    popupMenu = null;
                }

                MyApplication.showReloginDialog(SmartLoggerMainActivity.this,
                    getString(R.string.exit_hint));
            }
            // Runs for every click that passes the two guards at the top, including those that
            // match no id.
            SmartLoggerFragmentForms.dismissDialog();
        }
    }

    /**
     * Serves the fixed fragment and title lists by position; both lists must stay the same length.
     */
    public class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            // Positions 0 to 4 map to page numbers 1 to 5. Each case paints only its own tab as
            // selected and resets the other four tabs.
            switch (position) {
                case 0:
                    LogUtils.logInfo("########## onPageSelected 11111 main");
                    setCurrentPage(1);
                    mainLayout.setBackgroundColor(selectedColor);
                    // The same login-mode and protocol-flag test as in initViews. All other pages
                    // hide the icon.
                    if (MyApplication.getLoginMode() == 3
                        && MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.LOGGER_4G_MOD)) {
                        netStatusView.setVisibility(View.GONE);
                    }
                    else {
                        netStatusView.setVisibility(View.VISIBLE);
                    }
                    indexImg.setImageResource(R.drawable.index_img_sel);
                    alarmImg.setImageResource(R.drawable.alarm_img);
                    deviceImg.setImageResource(R.drawable.device_manage_img);
                    formsImg.setImageResource(R.drawable.forms_img);
                    moreImg.setImageResource(R.drawable.more_img);
                    alarmLayout.setBackgroundColor(unselectedColor);
                    deviceManageLayout.setBackgroundColor(unselectedColor);
                    formsLayout.setBackgroundColor(unselectedColor);
                    moreLayout.setBackgroundColor(unselectedColor);
                    // This is where a title stored by onTitleChanged while another page was
                    // showing finally appears.
                    if (!TextUtils.isEmpty(extraTitle)) {
                        titleView.setText(powerStationName + " " + extraTitle); // 设置主标题
                    }
                    else {
                        titleView.setText(titles.get(0));
                    }
                    menuButton.setVisibility(View.VISIBLE); // 刷新菜单显示
                    break;
                case 1:
                    LogUtils.logInfo("########## onPageSelected 22222 alarm");
                    // Resets the alarm fragment's own static page to 0 each time the alarm tab is
                    // selected.
                    SmartLoggerFragmentAlarm.setCurrentPage(0);
                    setCurrentPage(2);
                    netStatusView.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(unselectedColor);
                    alarmLayout.setBackgroundColor(selectedColor);
                    deviceManageLayout.setBackgroundColor(unselectedColor);
                    formsLayout.setBackgroundColor(unselectedColor);
                    moreLayout.setBackgroundColor(unselectedColor);
                    indexImg.setImageResource(R.drawable.index_page_img);
                    alarmImg.setImageResource(R.drawable.alarm_img_sel);
                    deviceImg.setImageResource(R.drawable.device_manage_img);
                    formsImg.setImageResource(R.drawable.forms_img);
                    moreImg.setImageResource(R.drawable.more_img);

                    titleView.setText(titles.get(1));// 设置主标题
                    // 设置图显示隐藏
                    menuButton.setVisibility(View.VISIBLE);
                    break;
                case 2:
                    LogUtils.logInfo("########## onPageSelected 33333 deivce manage");
                    setCurrentPage(3);
                    netStatusView.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(unselectedColor);
                    alarmLayout.setBackgroundColor(unselectedColor);
                    deviceManageLayout.setBackgroundColor(selectedColor);
                    formsLayout.setBackgroundColor(unselectedColor);
                    moreLayout.setBackgroundColor(unselectedColor);
                    indexImg.setImageResource(R.drawable.index_page_img);
                    alarmImg.setImageResource(R.drawable.alarm_img);
                    deviceImg.setImageResource(R.drawable.device_manage_img_sel);
                    formsImg.setImageResource(R.drawable.forms_img);
                    moreImg.setImageResource(R.drawable.more_img);

                    titleView.setText(titles.get(2));// 设置主标题
                    // 设置图显示隐藏
                    menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));
                    menuButton.setVisibility(View.VISIBLE);
                    break;
                case 3:
                    LogUtils.logInfo("########## onPageSelected 4444 power");
                    setCurrentPage(4);
                    netStatusView.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(unselectedColor);
                    alarmLayout.setBackgroundColor(unselectedColor);
                    deviceManageLayout.setBackgroundColor(unselectedColor);
                    formsLayout.setBackgroundColor(selectedColor);
                    moreLayout.setBackgroundColor(unselectedColor);
                    indexImg.setImageResource(R.drawable.index_page_img);
                    alarmImg.setImageResource(R.drawable.alarm_img);
                    deviceImg.setImageResource(R.drawable.device_manage_img);
                    formsImg.setImageResource(R.drawable.forms_img_sel);
                    moreImg.setImageResource(R.drawable.more_img);

                    titleView.setText(titles.get(3));// 设置主标题

                    menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));
                    menuButton.setVisibility(View.VISIBLE);
                    break;
                case 4:
                    LogUtils.logInfo("########## onPageSelected 5555 more");
                    // #########################切换至更多界面，强制结束告警获取数据方法###############################
                    waitForAlarmFragment();
                    setCurrentPage(5);
                    netStatusView.setVisibility(View.GONE);
                    mainLayout.setBackgroundColor(unselectedColor);
                    alarmLayout.setBackgroundColor(unselectedColor);
                    deviceManageLayout.setBackgroundColor(unselectedColor);
                    formsLayout.setBackgroundColor(unselectedColor);
                    moreLayout.setBackgroundColor(selectedColor);
                    indexImg.setImageResource(R.drawable.index_page_img);
                    alarmImg.setImageResource(R.drawable.alarm_img);
                    deviceImg.setImageResource(R.drawable.device_manage_img);
                    formsImg.setImageResource(R.drawable.forms_img);
                    moreImg.setImageResource(R.drawable.more_img_selected);

                    titleView.setText(titles.get(4));// 设置主标题
                    // 设置图显示隐藏
                    menuButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu));
                    menuButton.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    }
}
