/*
 * Shows a screen of device check values on five pager pages, each listing one group of register
 * values, with four setting buttons and a commit text that each send a single register write. All
 * reads and writes run as Runnables on a dedicated HandlerThread, which reports back to uiHandler
 * on the main thread through the MSG_ codes. uiHandler then refills the lists, updates the buttons
 * and labels, and calls the base class refresh hooks again. The volatile isLoading flag is set
 * when a read starts and cleared on the main thread; each write task waits until it is false, so
 * reads and writes do not overlap. Three-phase voltage text is kept in static MyApplication
 * strings, captured by the phase counters and placed into the three voltage lists.
 */
package com.huawei.pv.inverterapp.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.RegisterReader;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.adapter.IpsCheckAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.ui.widget.ScrollViewPager;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * IPS检测
 *
 */
public class IPSCheckActivity extends BaseAutoRefreshenActivity implements MyListView.OnRefreshListener {
    private LinearLayout mainLayout = null;

    /**
     * Pager holding the five pageViews. The tab clicks move it with setCurrentItem, and its page
     * listener keeps currentPage, the headers and the indicators in step.
     */
    private ScrollViewPager mainPager = null;

    /**
     * One indicator image per tab; onPageSelected makes the selected page's image VISIBLE and sets
     * the other four to GONE.
     */
    private ImageView indicatorImage1 = null;

    private ImageView indicatorImage2 = null;

    private ImageView indicatorImage3 = null;

    private ImageView indicatorImage4 = null;

    private ImageView indicatorImage5 = null;

    /**
     * One list view per page, each found by the same id device_list inside its own inflated page
     * view; all five share the single listAdapter.
     */
    private MyListView listView1 = null;

    private MyListView listView2 = null;

    private MyListView listView3 = null;

    private MyListView listView4 = null;

    private MyListView listView5 = null;

    /**
     * Page views in pager order: index 0 to 4 is the pager position and the tab number minus one.
     * getCount in initPager returns this size, which is five once initViews has run.
     */
    ArrayList<View> pageViews = new ArrayList<View>();

    ArrayList<Integer> pageIcons = new ArrayList<Integer>();

    /**
     * Header text views of the pages. Only headerText1 is set in initViews; the others get their
     * text the first time their page is selected.
     */
    private TextView headerText1;

    private TextView headerText2;

    private TextView headerText3;

    private TextView headerText4;

    private TextView headerText5;

    private View pageView1;

    private View pageView2;

    private View pageView3;

    private View pageView4;

    private View pageView5;

    /**
     * Commit text that acts as the start/stop control for the test; after each toggle its label
     * switches between the ips_starting and ips_stop strings.
     */
    private TextView commitButtonText;

    private RelativeLayout tabLayout1;

    private RelativeLayout tabLayout2;

    private RelativeLayout tabLayout3;

    private RelativeLayout tabLayout4;

    private RelativeLayout tabLayout5;

    /**
     * One adapter shared by all five lists. It is created on the first refreshAllLists for the
     * current page, and afterwards re-pointed at another display list and re-attached to the list
     * view being shown.
     */
    private IpsCheckAdapter listAdapter;

    /**
     * Worker thread for every register read and write. dataHandler posts to its looper, so tasks
     * run one at a time in the order they were posted.
     */
    private HandlerThread dataThread;

    /**
     * Message codes from the worker to uiHandler, grouped in hundreds: 100/101 state results, 200
     * to 203 external and local setting results, 300/301 data load results, 400/401 test toggle
     * results.
     */
    private final int MSG_STATE_LOADED = 100;

    private final int MSG_STATE_LOAD_FAILED = 101;

    private final int MSG_EXTERNAL_SET_OK = 200;

    private final int MSG_LOCAL_SET_OK = 201;

    private final int MSG_EXTERNAL_SET_FAILED = 202;

    private final int MSG_LOCAL_SET_FAILED = 203;

    private final int MSG_DATA_LOADED = 300;

    private final int MSG_DATA_LOAD_FAILED = 301;

    private final int MSG_TEST_TOGGLED = 400;

    private final int MSG_TEST_TOGGLE_FAILED = 401;

    /**
     * Changed only in uiHandler after a successful toggle. testToggleTask reads it to choose the
     * written value: 1 when it is 0, 0 when it is 1.
     */
    private int testRunning = 0; // 0:未启动；1：启动

    /**
     * Set by the external buttons before externalSetTask runs, and inverted in uiHandler if that
     * write fails. Together with localState it picks the s1 or s2 suffix in the two frequency page
     * headers.
     */
    private int externalState = 0; // 0:关闭 1:启动

    /**
     * Handled like externalState, but for the local buttons and localSetTask.
     */
    private int localState = 0; // 0:关闭 1:启动

    /**
     * Alarm lists filled on the worker thread by parseResponse, five entries each. In the three
     * voltage groups the third entry is the MyApplication phase string.
     */
    private List<String> tenMinVoltageAlarms = new ArrayList<String>();

    private List<String> overVoltageAlarms = new ArrayList<String>();

    private List<String> underOverVoltageAlarms = new ArrayList<String>();

    private List<String> overFrequencyAlarms = new ArrayList<String>();

    private List<String> underFrequencyAlarms = new ArrayList<String>();

    /**
     * Display copies made on the main thread in refreshAllLists. Only these lists are handed to
     * listAdapter, and only main-thread code changes them, while parseResponse clears and refills
     * the alarm lists on the worker.
     */
    private List<String> tenMinDisplayList = new ArrayList<String>();

    private List<String> overVoltageDisplayList = new ArrayList<String>();

    private List<String> minVoltageDisplayList = new ArrayList<String>();

    private List<String> maxFrequencyDisplayList = new ArrayList<String>();

    private List<String> minFrequencyDisplayList = new ArrayList<String>();

    /**
     * Handler on dataThread's looper, created in startDataThread. Every click handler and
     * cancelPendingTasks use it.
     */
    private Handler dataHandler;

    /**
     * Raw ipsState string from the last successful parse. It is written on the worker thread and
     * parsed to an int in refreshAllLists; it stays null until the first successful load.
     */
    private String ipsStateRaw = null;

    /**
     * Pager position last reported by onPageSelected; refreshAllLists updates only this page's
     * list view.
     */
    private int currentPage = 0;

    private Button externalOpenButton = null;

    private Button externalCloseButton;

    private Button localOpenButton;

    private Button localCloseButton;

    /**
     * Volatile because loadIpsData sets it on the worker, uiHandler clears it on the main thread,
     * and the write tasks poll it in a loop on the worker.
     */
    private volatile boolean isLoading = false;

    /**
     * Per-group counters that decide when phase voltages are captured. loadIpsData calls
     * applyPhaseVoltages for a group only while its counter is exactly 1, and parseResponse moves
     * the counter past 1 once the group's fifth value reads "1". Starting from 0, the first parse
     * raises it to 1, or straight to 2 if that value is already "1". From 1, the next load that
     * sees "1" captures the voltages, and the parse that follows raises the counter to 2. The
     * string then stays fixed until a test start resets the counter to 1.
     */
    private int tenMinPhaseCount = 0;

    private int overVoltagePhaseCount = 0;

    private int underOverVoltagePhaseCount = 0;

    /**
     * One-time flags for the counters above. While a flag is 0, parseResponse adds the extra first
     * increment and sets the flag to 1. A test start sets all three to 1, so that increment is not
     * added again.
     */
    private int tenMinCounted = 0;

    private int overVoltageCounted = 0;

    private int underOverVoltageCounted = 0;

    /**
     * Passed to every IpsCheckAdapter the list methods create.
     */
    private WindowManager windowManager = null;

    Map<String, String> statusData;

    private String capabilityBits = null;

    public String getCapabilityBits() {
        return capabilityBits;
    }

    public void setCapabilityBits(String capabilityBits) {
        this.capabilityBits = capabilityBits;
    }

    /**
     * Builds the views before starting the worker, because startDataThread queues the first load
     * at once and its result is written into views and lists that initViews sets up. Tab and
     * commit listeners are bound last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ips_check);
        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        // 适配
        themeHelper.adjustView(mainLayout);

        windowManager = getWindowManager();

        initViews();
        startDataThread();

        bindTabClicks();
    }

    private ImageView backButton;

    private TextView titleText;

    private TextView ipsStateText;

    /**
     * Looks up the header, the state text and the buttons, then inflates the same list layout five
     * times as pager pages. initListViews must run after those inflations, because it searches
     * inside pageView1 to pageView5 and is what makes headerText1 non-null. pageViews is filled in
     * tab order before initPager hands it to the pager adapter.
     */
    private void initViews() {
        backButton = (ImageView)findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleText = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleText.setText(getResources().getString(R.string.ips_check));

        mainLayout = (LinearLayout)findViewById(R.id.main_layout);
        // 适配
        themeHelper.adjustView(mainLayout);

        ipsStateText = (TextView)findViewById(R.id.ips_check_ips_state);

        externalOpenButton = (Button)findViewById(R.id.ips_external_open);
        externalCloseButton = (Button)findViewById(R.id.ips_external_close);
        localOpenButton = (Button)findViewById(R.id.ips_local_open);
        localCloseButton = (Button)findViewById(R.id.ips_local_close);

        // All four setting buttons route to onClick(View) in this activity, which tells them apart
        // by id.
        externalOpenButton.setOnClickListener(this);
        externalCloseButton.setOnClickListener(this);
        localOpenButton.setOnClickListener(this);
        localCloseButton.setOnClickListener(this);

        tabLayout1 = (RelativeLayout)findViewById(R.id.ips_check_table_rl1);
        tabLayout2 = (RelativeLayout)findViewById(R.id.ips_check_table_rl2);
        tabLayout3 = (RelativeLayout)findViewById(R.id.ips_check_table_rl3);
        tabLayout4 = (RelativeLayout)findViewById(R.id.ips_check_table_rl4);
        tabLayout5 = (RelativeLayout)findViewById(R.id.ips_check_table_rl5);

        mainPager = (ScrollViewPager)findViewById(R.id.ips_main_pager);
        commitButtonText = (TextView)findViewById(R.id.commit_button_txt);

        indicatorImage1 = (ImageView)findViewById(R.id.ips_check_table_imageview1);
        indicatorImage2 = (ImageView)findViewById(R.id.ips_check_table_imageview2);
        indicatorImage3 = (ImageView)findViewById(R.id.ips_check_table_imageview3);
        indicatorImage4 = (ImageView)findViewById(R.id.ips_check_table_imageview4);
        indicatorImage5 = (ImageView)findViewById(R.id.ips_check_table_imageview5);

        LayoutInflater inflater = getLayoutInflater();
        pageView1 = inflater.inflate(R.layout.ips_check_table_layout_list, null);
        pageView2 = inflater.inflate(R.layout.ips_check_table_layout_list, null);
        pageView3 = inflater.inflate(R.layout.ips_check_table_layout_list, null);
        pageView4 = inflater.inflate(R.layout.ips_check_table_layout_list, null);
        pageView5 = inflater.inflate(R.layout.ips_check_table_layout_list, null);

        initListViews();

        pageViews.add(pageView1);
        pageViews.add(pageView2);
        pageViews.add(pageView3);
        pageViews.add(pageView4);
        pageViews.add(pageView5);

        pageIcons.add(R.drawable.ips_icon1);
        pageIcons.add(R.drawable.ips_icon2);
        pageIcons.add(R.drawable.ips_icon3);
        pageIcons.add(R.drawable.ips_icon4);
        pageIcons.add(R.drawable.ips_icon5);

        // Page 0 is shown first without an onPageSelected call, so its header text is set here.
        headerText1.setText(getResources().getString(R.string.maximum_voltage_over_10min));
        initPager();
    }

    /**
     * Every page gets the same setup: pull refresh and load-more turned off, this activity as
     * listener, and no divider.
     */
    private void initListViews() {
        listView1 = (MyListView)pageView1.findViewById(R.id.device_list);
        headerText1 = (TextView)pageView1.findViewById(R.id.sigel_name);

        listView1.setPullRefreshEnable(false);
        listView1.setPullLoadEnable(false);
        listView1.setXListViewListener(this);

        listView1.setDivider(null);

        listView2 = (MyListView)pageView2.findViewById(R.id.device_list);
        headerText2 = (TextView)pageView2.findViewById(R.id.sigel_name);
        listView2.setPullRefreshEnable(false);
        listView2.setPullLoadEnable(false);
        listView2.setXListViewListener(this);

        listView2.setDivider(null);

        listView3 = (MyListView)pageView3.findViewById(R.id.device_list);
        headerText3 = (TextView)pageView3.findViewById(R.id.sigel_name);

        listView3.setPullRefreshEnable(false);
        listView3.setPullLoadEnable(false);
        listView3.setXListViewListener(this);

        listView3.setDivider(null);

        listView4 = (MyListView)pageView4.findViewById(R.id.device_list);
        headerText4 = (TextView)pageView4.findViewById(R.id.sigel_name);

        listView4.setPullRefreshEnable(false);
        listView4.setPullLoadEnable(false);
        listView4.setXListViewListener(this);
        listView4.setDivider(null);

        listView5 = (MyListView)pageView5.findViewById(R.id.device_list);
        headerText5 = (TextView)pageView5.findViewById(R.id.sigel_name);

        listView5.setPullRefreshEnable(false);
        listView5.setPullLoadEnable(false);
        listView5.setXListViewListener(this);

        listView5.setDivider(null);
    }

    /**
     * Maps the device state code to a text: 0 shows ips_self_check_fail, 1 ips_self_check_success,
     * 2 ips_runing, 3 ips_stopped, and any other value NA. It returns true only for 2; for
     * example, status 2 returns true, and status 7 shows NA and returns false.
     */
    private boolean updateStateText(int status) {
        boolean showLoading = false;
        switch (status) {
            case 0:
                ipsStateText.setText(getResources().getString(R.string.ips_self_check_fail));
                break;
            case 1:
                ipsStateText.setText(getResources().getString(R.string.ips_self_check_success));
                break;
            case 2:
                ipsStateText.setText(getResources().getString(R.string.ips_runing));
                showLoading = true;
                break;
            case 3:
                ipsStateText.setText(getResources().getString(R.string.ips_stopped));
                break;
            default:
                ipsStateText.setText("NA");
                break;
        }
        return showLoading;
    }

    /**
     * Creates the worker thread and its handler, then queues the first loadDataTask. Queued write
     * tasks are removed first, so the load is the only task this method queues.
     */
    private void startDataThread() {
        if (null == dataThread) {
            dataThread = new HandlerThread("getData");
        }
        dataThread.start();
        if (null == dataHandler) {
            dataHandler = new Handler(dataThread.getLooper());
        }

        cancelPendingTasks();
        dataHandler.post(loadDataTask);
    }

    /**
     * The back image finishes the activity, and the commit text queues the test toggle write. Each
     * tab moves the pager to its page, so tab N goes to position N-1.
     */
    private void bindTabClicks() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commitButtonText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same steps as the setting buttons: show progress, stop the auto refresh, drop
                // queued writes, then queue the toggle on the worker, where it waits out any read
                // in progress.
                ProgressUtil.showProgress(getResources().getString(R.string.ips_loading_msg), false);
                stopAutoRefresh();
                cancelPendingTasks();
                dataHandler.post(testToggleTask);
            }
        });
        tabLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(0);
            }
        });
        tabLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(1);
            }
        });
        tabLayout3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(2);
            }
        });
        tabLayout4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(3);
            }
        });
        tabLayout5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainPager.setCurrentItem(4);
            }
        });
    }

    /**
     * Handles the four setting buttons. Each one first stores the requested state (open 1, close
     * 0) in externalState or localState, because the posted task reads that field on the worker to
     * choose the written value.
     */
    @Override
    public void onClick(View view) {
        int viewID = view.getId();
        if (viewID == R.id.ips_external_open) {
            externalState = 1;

            ProgressUtil.showProgress(getResources().getString(R.string.ips_loading_msg), false);
            stopAutoRefresh();
            // Removing queued writes means repeated taps leave at most one of each write task in
            // the queue; a task that is already running is not stopped.
            cancelPendingTasks();
            dataHandler.post(externalSetTask);
        } else if (viewID == R.id.ips_external_close) {
            externalState = 0;
            ProgressUtil.showProgress(getResources().getString(R.string.ips_loading_msg), false);
            stopAutoRefresh();
            cancelPendingTasks();
            dataHandler.post(externalSetTask);
        } else if (viewID == R.id.ips_local_open) {
            localState = 1;
            ProgressUtil.showProgress(getResources().getString(R.string.ips_loading_msg), false);
            stopAutoRefresh();
            cancelPendingTasks();
            dataHandler.post(localSetTask);
        } else if (viewID == R.id.ips_local_close) {
            localState = 0;
            ProgressUtil.showProgress(getResources().getString(R.string.ips_loading_msg), false);
            stopAutoRefresh();
            cancelPendingTasks();
            dataHandler.post(localSetTask);
        }
    }

    /**
     * Built with the no-argument Handler constructor while the activity is created, so it runs on
     * the main thread's looper. Every worker result arrives here, and the views are updated from
     * here in response.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case MSG_DATA_LOADED:
                    // The success path clears isLoading inside refreshAllLists, and the failure
                    // path clears it directly, so a waiting write task can go ahead in either
                    // case.
                    refreshAllLists();
                    break;
                case MSG_DATA_LOAD_FAILED:
                    isLoading = false;
                    scheduleRefresh();
                    break;
                case MSG_TEST_TOGGLED:
                    ProgressUtil.hideProgress();
                    LogUtils.logInfo("启动or停止" + testRunning);
                    // Each toggle result first hands control back to the base class refresh, and
                    // only then updates the label and shows the toast.
                    loadDataOptional(false, false);
                    setAutoRunning(true);

                    // testRunning still holds the state from before the write. A value of 1 means
                    // the stop write succeeded, so it drops to 0; otherwise the start write
                    // succeeded and it becomes 1.
                    if (testRunning == 1) {
                        testRunning = 0;

                        commitButtonText.setText(getResources().getString(R.string.ips_starting));
                        ToastUtil.showToast(getResources().getString(R.string.stop_succes));
                    } else {
                        testRunning = 1;

                        // A test start sets all three phase counters and flags to 1 and the three
                        // phase strings to L1/L2/L3 lines reading NA. The next load whose fifth
                        // value reads "1" then captures new voltages, and because the flags are 1,
                        // parseResponse skips the one-time increment.
                        tenMinPhaseCount = 1;
                        overVoltagePhaseCount = 1;
                        underOverVoltagePhaseCount = 1;
                        tenMinCounted = 1;
                        overVoltageCounted = 1;
                        underOverVoltageCounted = 1;
                        MyApplication.serialNumberCurMbb = "L1:NA\nL2:NA\nL3:NA";
                        MyApplication.serialNumberFourMbb = "L1:NA\nL2:NA\nL3:NA";
                        MyApplication.serialNumberMbb = "L1:NA\nL2:NA\nL3:NA";
                        commitButtonText.setText(getResources().getString(R.string.ips_stop));
                        ToastUtil.showToast(getResources().getString(R.string.start_succes));
                    }
                    break;
                case MSG_TEST_TOGGLE_FAILED:
                    loadDataOptional(false, false);
                    setAutoRunning(true);
                    // testRunning is not changed on failure, so the label is set to match it
                    // again: ips_stop while it is 1, ips_starting otherwise.
                    if (testRunning == 1) {
                        ToastUtil.showToast(getResources().getString(R.string.ips_stop_upgrade_fail));
                        commitButtonText.setText(getResources().getString(R.string.ips_stop));
                    } else {
                        ToastUtil.showToast(getResources().getString(R.string.ips_start_upgrade_fail));
                        commitButtonText.setText(getResources().getString(R.string.ips_starting));
                    }
                    ProgressUtil.hideProgress();
                    break;
                case MSG_EXTERNAL_SET_OK:
                    // The backgrounds follow the state requested before the write. For 1 the open
                    // button gets button_bg_pr and the close button icon_cancel_unpr; for 0 the
                    // pairing is reversed.
                    if (externalState == 1) {
                        externalOpenButton.setBackgroundResource(R.drawable.button_bg_pr);
                        externalCloseButton.setBackgroundResource(R.drawable.icon_cancel_unpr);
                    } else if (externalState == 0) {
                        externalOpenButton.setBackgroundResource(R.drawable.button_bg_unpr);
                        externalCloseButton.setBackgroundResource(R.drawable.icon_cancel_pr);
                    }
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getResources().getString(R.string.ips_set_success));

                    loadDataOptional(false, false);
                    setAutoRunning(true);

                    // After a successful setting write, queued writes are dropped and a fresh load
                    // is queued, so the lists are read again with the new setting.
                    cancelPendingTasks();
                    if (dataHandler != null) {
                        dataHandler.post(loadDataTask);
                    }
                    break;
                case MSG_LOCAL_SET_OK:
                    if (localState == 1) {
                        localOpenButton.setBackgroundResource(R.drawable.button_bg_pr);
                        localCloseButton.setBackgroundResource(R.drawable.icon_cancel_unpr);
                    } else if (localState == 0) {
                        localOpenButton.setBackgroundResource(R.drawable.button_bg_unpr);
                        localCloseButton.setBackgroundResource(R.drawable.icon_cancel_pr);
                    }
                    ProgressUtil.hideProgress();
                    ToastUtil.showToast(getResources().getString(R.string.ips_set_success));

                    loadDataOptional(false, false);
                    setAutoRunning(true);

                    cancelPendingTasks();
                    if (dataHandler != null) {
                        dataHandler.post(loadDataTask);
                    }
                    break;
                case MSG_EXTERNAL_SET_FAILED:
                    // A failed write inverts the flag the click had set; for example, a failed
                    // open leaves externalState at 0. No load is queued here, unlike on the
                    // success path.
                    if (externalState == 0) {
                        externalState = 1;
                    } else if (externalState == 1) {
                        externalState = 0;
                    }
                    ToastUtil.showToast(getResources().getString(R.string.ips_send_fail));
                    loadDataOptional(false, false);
                    setAutoRunning(true);
                    ProgressUtil.hideProgress();
                    break;
                case MSG_LOCAL_SET_FAILED:
                    if (localState == 0) {
                        localState = 1;
                    } else if (localState == 1) {
                        localState = 0;
                    }
                    ToastUtil.showToast(getResources().getString(R.string.ips_send_fail));
                    loadDataOptional(false, false);
                    setAutoRunning(true);
                    ProgressUtil.hideProgress();
                    break;
                case MSG_STATE_LOADED:
                    // The state string is parsed as an int, and a non-numeric value shows NA. If
                    // the map or the key is null, the text stays unchanged.
                    if (statusData != null && statusData.get("ipsState") != null) {
                        try {
                            int status = Integer.parseInt(statusData.get("ipsState"));
                            updateStateText(status);
                        } catch (Exception e) {
                            LogUtils.logInfo(e.toString());
                            ipsStateText.setText("NA");
                        }
                    }
                    ProgressUtil.hideProgress();
                    break;
                case MSG_STATE_LOAD_FAILED:
                    ProgressUtil.hideProgress();
                    ipsStateText.setText("NA");
                    break;
            }
        }

        // Shows the first page's list. The shared adapter is created here if no list has been
        // shown yet; otherwise it is pointed at tenMinDisplayList and re-attached to listView1.
        // The four methods below do the same for pages 1 to 4 with their own list views.
        private void showTenMinList() {
            if (listAdapter != null) {
                listAdapter.setItems(tenMinDisplayList);
                listView1.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            } else {
                LogUtils.logInfo("tenminOverVoltageList-" + tenMinVoltageAlarms.size());
                listAdapter = new IpsCheckAdapter(IPSCheckActivity.this, tenMinDisplayList,
                        windowManager);
                listView1.setAdapter(listAdapter);
            }
        }

        private void showOverVoltageList() {
            if (listAdapter != null) {
                listAdapter.setItems(overVoltageDisplayList);
                listView2.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter = new IpsCheckAdapter(IPSCheckActivity.this, overVoltageDisplayList,
                        windowManager);
                listView2.setAdapter(listAdapter);
            }
        }

        private void showMinVoltageList() {
            if (listAdapter != null) {
                listAdapter.setItems(minVoltageDisplayList);
                listView3.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter = new IpsCheckAdapter(IPSCheckActivity.this, minVoltageDisplayList,
                        windowManager);
                listView3.setAdapter(listAdapter);
            }
        }

        private void showMaxFrequencyList() {
            if (listAdapter != null) {
                listAdapter.setItems(maxFrequencyDisplayList);
                listView4.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter = new IpsCheckAdapter(IPSCheckActivity.this, maxFrequencyDisplayList,
                        windowManager);
                listView4.setAdapter(listAdapter);
            }
        }

        private void showMinFrequencyList() {
            if (listAdapter != null) {
                listAdapter.setItems(minFrequencyDisplayList);
                listView5.setAdapter(listAdapter);
                listAdapter.notifyDataSetChanged();
            } else {
                listAdapter = new IpsCheckAdapter(IPSCheckActivity.this, minFrequencyDisplayList,
                        windowManager);
                listView5.setAdapter(listAdapter);
            }
        }

        // Runs on the main thread after a successful load. It clears isLoading, updates the state
        // text from ipsStateRaw, copies each alarm list into its display list, shows the list for
        // currentPage and schedules the next refresh. Other pages get their list when
        // onPageSelected runs.
        private void refreshAllLists() {
            Integer status = -1;

            isLoading = false;

            // A null ipsStateRaw leaves the previous state text in place, and a non-numeric value
            // shows NA.
            if (ipsStateRaw != null) {
                LogUtils.logInfo("--zxp--" + ipsStateRaw);
                try {
                    status = Integer.parseInt(ipsStateRaw);
                    LogUtils.logInfo("status" + Integer.parseInt(ipsStateRaw));

                    updateStateText(status);

                } catch (Exception e) {
                    ipsStateText.setText("NA");
                    LogUtils.logInfo(e.toString());
                }
            }

            // Clearing and then calling addAll replaces the contents in place, so the list objects
            // listAdapter may already hold stay the same.
            tenMinDisplayList.clear();
            overVoltageDisplayList.clear();
            minVoltageDisplayList.clear();
            maxFrequencyDisplayList.clear();
            minFrequencyDisplayList.clear();

            tenMinDisplayList.addAll(tenMinVoltageAlarms);
            overVoltageDisplayList.addAll(overVoltageAlarms);
            minVoltageDisplayList.addAll(underOverVoltageAlarms);
            maxFrequencyDisplayList.addAll(overFrequencyAlarms);
            minFrequencyDisplayList.addAll(underFrequencyAlarms);

            // A currentPage outside 0 to 4 updates no list, but scheduleRefresh still runs.
            switch (currentPage) {
                case 0:
                    showTenMinList();
                    break;
                case 1:
                    showOverVoltageList();
                    break;
                case 2:
                    showMinVoltageList();
                    break;
                case 3:
                    showMaxFrequencyList();
                    break;
                case 4:
                    showMinFrequencyList();
                    break;
            }
            scheduleRefresh();
        }

    };

    /**
     * Queued on the worker thread at startup and after each successful setting write.
     */
    private Runnable loadDataTask = new Runnable() {
        @Override
        public void run() {
            loadIpsData();
        }
    };

    /**
     * Base class hook: waits 5 s on the calling thread, then runs the same load as loadDataTask.
     * If the sleep is interrupted, this is only logged and the load still runs.
     */
    @Override
    protected void fetchData() {
        super.fetchData();
        try {
            Thread.sleep(5000);
        } catch (InterruptedException e) {
            LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
        }
        loadIpsData();
    }

    /**
     * Reads the alarm registers in one block. When that read succeeds, it also reads the three
     * phase voltages and captures them for each group the counters allow, then parses the block.
     * It finishes by posting MSG_DATA_LOADED or MSG_DATA_LOAD_FAILED. isLoading stays true until
     * uiHandler handles that message.
     */
    private void loadIpsData() {
        isLoading = true;
        InverterConfig.setLoading(true, 156);

        // The capability bits are fetched once and then cached through setCapabilityBits. If the
        // service returns null, they are fetched again on the next load.
        if (getCapabilityBits() == null) {
            setCapabilityBits(DeviceCapabilityService.getDatasBits(IPSCheckActivity.this));
        }

        // Entry names are the keys parseResponse reads back: five per group for ten-minute
        // over-voltage, over-voltage, under/over-voltage, over-frequency and under-frequency, then
        // ipsState. The second arguments add up to 36 (seven per group times five, plus one),
        // which is the count passed to readRegisters. The fourth argument is 10 for the vaule1 and
        // vaule3 entries of the voltage groups, 100 for the same entries of the frequency groups,
        // and 1 everywhere else.
        RegisterData response;
        List<RegisterReadData> registerReadDatas = new ArrayList<RegisterReadData>();
        registerReadDatas.add(new RegisterReadData("tenminOverVoltage_vaule1", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("tenminOverVoltage_vaule2", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("tenminOverVoltage_vaule3", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("tenminOverVoltage_vaule4", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("tenminOverVoltage_vaule5", 1, 1, 1, ""));

        registerReadDatas.add(new RegisterReadData("OverVoltage_vaule1", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("OverVoltage_vaule2", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("OverVoltage_vaule3", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("OverVoltage_vaule4", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("OverVoltage_vaule5", 1, 1, 1, ""));

        registerReadDatas.add(new RegisterReadData("UnderOverVoltage_vaule1", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("UnderOverVoltage_vaule2", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("UnderOverVoltage_vaule3", 1, 1, 10, ""));
        registerReadDatas.add(new RegisterReadData("UnderOverVoltage_vaule4", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("UnderOverVoltage_vaule5", 1, 1, 1, ""));

        registerReadDatas.add(new RegisterReadData("OverFrequency_vaule1", 1, 1, 100, ""));
        registerReadDatas.add(new RegisterReadData("OverFrequency_vaule2", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("OverFrequency_vaule3", 1, 1, 100, ""));
        registerReadDatas.add(new RegisterReadData("OverFrequency_vaule4", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("OverFrequency_vaule5", 1, 1, 1, ""));

        registerReadDatas.add(new RegisterReadData("UnderFrequency_vaule1", 1, 1, 100, ""));
        registerReadDatas.add(new RegisterReadData("UnderFrequency_vaule2", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("UnderFrequency_vaule3", 1, 1, 100, ""));
        registerReadDatas.add(new RegisterReadData("UnderFrequency_vaule4", 2, 2, 1, ""));
        registerReadDatas.add(new RegisterReadData("UnderFrequency_vaule5", 1, 1, 1, ""));
        registerReadDatas.add(new RegisterReadData("ipsState", 1, 1, 1, ""));

        response = new RegisterReader().readRegisters(IPSCheckActivity.this, 0x81B2, 36,
                registerReadDatas);
        // The phase read depends on the equipment version: "v3" starts at 0x7D45 and any other
        // version at 0x7E15. The fourth argument is 10 for "v2" and "v3" and 100 for any other
        // version.
        int phaseVoltageRegister = 0x7E15;
        if ("v3".equals(MyApplication.getEquipVersion())) {
            phaseVoltageRegister = 0x7D45;
        }
        int readPhaseResolution = 100;
        if ("v3".equals(MyApplication.getEquipVersion())
                || "v2".equals(MyApplication.getEquipVersion())) {
            readPhaseResolution = 10;
        }
        if (null != response && response.isSuccess()) {
            // The phase read is made after every successful block read, even when no group is due
            // for capture. A failed phase read leaves the strings unchanged, because
            // applyPhaseVoltages returns early.
            List<RegisterReadData> registerReadDataPhases = new ArrayList<RegisterReadData>();
            registerReadDataPhases.add(new RegisterReadData("AVoltage", 1, 1, readPhaseResolution,
                    ""));
            registerReadDataPhases.add(new RegisterReadData("BVoltage", 1, 1, readPhaseResolution,
                    ""));
            registerReadDataPhases.add(new RegisterReadData("CVoltage", 1, 1, readPhaseResolution,
                    ""));
            RegisterData phaseResponse = new RegisterReader().readRegisters(IPSCheckActivity.this,
                    phaseVoltageRegister, 3, registerReadDataPhases);
            // Capture happens before parseResponse, so the string built now is the one added to
            // the list in the same pass. For example, with tenMinPhaseCount 1 and vaule5 "1", the
            // new L1/L2/L3 string is shown, and parseResponse then raises the counter to 2.
            if (1 == tenMinPhaseCount) {
                if (response.getCompoundReadsData().get("tenminOverVoltage_vaule5") != null
                        && "1".equals(response.getCompoundReadsData()
                        .get("tenminOverVoltage_vaule5"))) {
                    applyPhaseVoltages(1, phaseResponse);
                }
            }
            if (1 == overVoltagePhaseCount) {
                if (response.getCompoundReadsData().get("OverVoltage_vaule5") != null
                        && "1".equals(response.getCompoundReadsData().get("OverVoltage_vaule5"))) {
                    applyPhaseVoltages(2, phaseResponse);
                }
            }
            if (1 == underOverVoltagePhaseCount) {
                if (response.getCompoundReadsData().get("UnderOverVoltage_vaule5") != null
                        && "1".equals(response.getCompoundReadsData().get("UnderOverVoltage_vaule5"))) {
                    applyPhaseVoltages(3, phaseResponse);
                }
            }
        }
        // Only a successful main read is parsed. A failed read keeps the previous alarm lists, and
        // isLoading is cleared when MSG_DATA_LOAD_FAILED is handled.
        if (response == null || !response.isSuccess()) {
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(MSG_DATA_LOAD_FAILED);
            }
        } else {
            parseResponse(response);
            if (uiHandler != null) {
                uiHandler.sendEmptyMessage(MSG_DATA_LOADED);
            }
        }
    }

    /**
     * Writes the three phase values as "L1:a\nL2:b\nL3:c" into the MyApplication string for group
     * 1, 2 or 3. A missing value is shown as 0, and any other index changes nothing. For example,
     * A 230.1, B missing and C 229.8 give "L1:230.1\nL2:0\nL3:229.8".
     */
    private void applyPhaseVoltages(int phaseIndex, RegisterData PVprepareBeanData) {
        if (null == PVprepareBeanData || !PVprepareBeanData.isSuccess()) {
            return;
        }
        Map<String, String> phaseMap = PVprepareBeanData.getCompoundReadsData();
        String AVoltage = "0";
        String BVoltage = "0";
        String CVoltage = "0";
        if (phaseMap.get("AVoltage") != null) {
            AVoltage = phaseMap.get("AVoltage");
        }
        if (phaseMap.get("BVoltage") != null) {
            BVoltage = phaseMap.get("BVoltage");
        }
        if (phaseMap.get("CVoltage") != null) {
            CVoltage = phaseMap.get("CVoltage");
        }
        switch (phaseIndex) {
            case 1:
                MyApplication.serialNumberCurMbb = "L1:" + AVoltage + "\nL2:" + BVoltage + "\nL3:"
                        + CVoltage;
                break;
            case 2:
                MyApplication.serialNumberFourMbb = "L1:" + AVoltage + "\nL2:" + BVoltage + "\nL3:"
                        + CVoltage;
                break;
            case 3:
                MyApplication.serialNumberMbb = "L1:" + AVoltage + "\nL2:" + BVoltage + "\nL3:"
                        + CVoltage;
                break;
        }
    }

    /**
     * Rebuilds the five alarm lists from the block read. Each voltage group lists vaule1, vaule2,
     * the stored phase string, vaule4 and vaule5, while each frequency group lists vaule1 to
     * vaule5; ipsState is then recorded. A missing key adds a null entry. It also advances the
     * phase counters as described on their fields.
     */
    private void parseResponse(RegisterData response) {
        tenMinVoltageAlarms.clear();
        overVoltageAlarms.clear();
        underOverVoltageAlarms.clear();
        overFrequencyAlarms.clear();
        underFrequencyAlarms.clear();

        Map<String, String> map = response.getCompoundReadsData();

        tenMinVoltageAlarms.add(map.get("tenminOverVoltage_vaule1"));
        tenMinVoltageAlarms.add(map.get("tenminOverVoltage_vaule2"));
        // Example starting from tenMinPhaseCount 0, flag 0 and vaule5 "1": the flag branch raises
        // the count to 1, then the unconditional step raises it to 2, so no capture follows. With
        // vaule5 "0" the count stops at 1, and capture waits for a later "1".
        if (map.get("tenminOverVoltage_vaule5") != null
                && "1".equals(map.get("tenminOverVoltage_vaule5"))) {
            if (tenMinCounted == 0) {
                tenMinPhaseCount += 1;
                tenMinCounted += 1;
            }

            tenMinPhaseCount += 1;
        } else {
            if (tenMinCounted == 0) {
                tenMinPhaseCount += 1;
                tenMinCounted += 1;
            }

        }
        // The third slot holds the captured phase voltages; tenminOverVoltage_vaule3 is only
        // logged.
        tenMinVoltageAlarms.add(MyApplication.serialNumberCurMbb);
        tenMinVoltageAlarms.add(map.get("tenminOverVoltage_vaule4"));
        tenMinVoltageAlarms.add(map.get("tenminOverVoltage_vaule5"));
        LogUtils.logInfo("解析数据tenminOverVoltage_vaule3" + map.get("tenminOverVoltage_vaule3"));

        overVoltageAlarms.add(map.get("OverVoltage_vaule1"));
        overVoltageAlarms.add(map.get("OverVoltage_vaule2"));
        if (map.get("OverVoltage_vaule5") != null && "1".equals(map.get("OverVoltage_vaule5"))) {
            if (overVoltageCounted == 0) {
                overVoltagePhaseCount += 1;
                overVoltageCounted += 1;
            }
            overVoltagePhaseCount += 1;
        } else {
            if (overVoltageCounted == 0) {
                overVoltagePhaseCount += 1;
                overVoltageCounted += 1;
            }
        }
        overVoltageAlarms.add(MyApplication.serialNumberFourMbb);
        overVoltageAlarms.add(map.get("OverVoltage_vaule4"));
        overVoltageAlarms.add(map.get("OverVoltage_vaule5"));

        underOverVoltageAlarms.add(map.get("UnderOverVoltage_vaule1"));
        underOverVoltageAlarms.add(map.get("UnderOverVoltage_vaule2"));
        if (map.get("UnderOverVoltage_vaule5") != null
                && "1".equals(map.get("UnderOverVoltage_vaule5"))) {
            if (underOverVoltageCounted == 0) {
                underOverVoltagePhaseCount += 1;
                underOverVoltageCounted += 1;
            }
            underOverVoltagePhaseCount += 1;
        } else {
            if (underOverVoltageCounted == 0) {
                underOverVoltagePhaseCount += 1;
                underOverVoltageCounted += 1;
            }
        }
        underOverVoltageAlarms.add(MyApplication.serialNumberMbb);
        underOverVoltageAlarms.add(map.get("UnderOverVoltage_vaule4"));
        underOverVoltageAlarms.add(map.get("UnderOverVoltage_vaule5"));
        LogUtils.logInfo("解析数据UnderOverVoltage_vaule1" + map.get("UnderOverVoltage_vaule1"));

        overFrequencyAlarms.add(map.get("OverFrequency_vaule1"));
        overFrequencyAlarms.add(map.get("OverFrequency_vaule2"));
        overFrequencyAlarms.add(map.get("OverFrequency_vaule3"));
        overFrequencyAlarms.add(map.get("OverFrequency_vaule4"));
        overFrequencyAlarms.add(map.get("OverFrequency_vaule5"));
        LogUtils.logInfo("解析数据OverFrequency_vaule2" + map.get("OverFrequency_vaule2"));

        underFrequencyAlarms.add(map.get("UnderFrequency_vaule1"));
        underFrequencyAlarms.add(map.get("UnderFrequency_vaule2"));
        underFrequencyAlarms.add(map.get("UnderFrequency_vaule3"));
        underFrequencyAlarms.add(map.get("UnderFrequency_vaule4"));
        underFrequencyAlarms.add(map.get("UnderFrequency_vaule5"));
        LogUtils.logInfo("解析数据UnderFrequency_vaule2" + map.get("UnderFrequency_vaule2"));

        // Passed to the main thread through this field. MSG_DATA_LOADED is sent after this
        // assignment, and refreshAllLists reads the field when it handles that message.
        ipsStateRaw = map.get("ipsState");
        LogUtils.logInfo("解析数据ips_state" + map.get("ipsState"));
    }

    /**
     * After waiting for any read in progress, writes the test value to 0xA794 (1 when testRunning
     * is 0, 0 when it is 1) and reports MSG_TEST_TOGGLED or MSG_TEST_TOGGLE_FAILED. A null or
     * unsuccessful response counts as failure.
     */
    private Runnable testToggleTask = new Runnable() {
        public void run() {
            // A write waits here while isLoading is true. isLoading is set at the start of
            // loadIpsData and cleared on the main thread once the load succeeds or fails. Sleeping
            // in 500 ms steps keeps the write from reaching the device in the middle of the
            // 36-register read.
            while (isLoading) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo(e.toString());
                }
            }

            String value = "";
            if (testRunning == 0) {
                value = "1";
            } else if (testRunning == 1) {
                value = "0";
            }
            RegisterData response = new RegisterWriter().writeValue(IPSCheckActivity.this, 0xA794,
                    1, value, 1, false, 1);
            if (null == response || !response.isSuccess()) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_TEST_TOGGLE_FAILED);
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_TEST_TOGGLED);
                }
            }
        }
    };

    /**
     * Waits out a read in progress the same way as testToggleTask, then writes to 0xA795 the value
     * 1 when externalState is 0 and 0 when it is 1. The result goes to uiHandler as
     * MSG_EXTERNAL_SET_OK, or as MSG_EXTERNAL_SET_FAILED when the response is null or
     * unsuccessful.
     */
    private Runnable externalSetTask = new Runnable() {
        public void run() {
            while (isLoading) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep failed:" + e.toString());
                }
            }

            String value = "";
            if (externalState == 0) {
                value = "1";
            } else if (externalState == 1) {
                value = "0";
            }
            RegisterData res = new RegisterWriter().writeValue(IPSCheckActivity.this, 0xA795, 2,
                    value, 1, false, 1);
            if (null != res && res.isSuccess()) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_EXTERNAL_SET_OK);
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_EXTERNAL_SET_FAILED);
                }
            }
        }
    };

    /**
     * Same wait and value choice as externalSetTask, but driven by localState and writing to
     * 0xA796. The result is reported as MSG_LOCAL_SET_OK or MSG_LOCAL_SET_FAILED.
     */
    private Runnable localSetTask = new Runnable() {
        public void run() {
            while (isLoading) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("isLoading = " + isLoading + "sleep falied:" + e.toString());
                }
            }

            String value = "";
            if (localState == 0) {
                value = "1";
            } else if (localState == 1) {
                value = "0";
            }
            RegisterData res = new RegisterWriter().writeValue(IPSCheckActivity.this, 0xA796, 2,
                    value, 1, false, 1);
            if (null != res && res.isSuccess()) {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_LOCAL_SET_OK);
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.sendEmptyMessage(MSG_LOCAL_SET_FAILED);
                }
            }
        }
    };

    /**
     * Removes only the three write tasks from the worker queue: a queued loadDataTask stays, and a
     * running task is not interrupted. It requires dataHandler, which startDataThread creates
     * during onCreate.
     */
    private void cancelPendingTasks() {
        dataHandler.removeCallbacks(testToggleTask);
        dataHandler.removeCallbacks(externalSetTask);
        dataHandler.removeCallbacks(localSetTask);
    }

    /**
     * The adapter serves the fixed pageViews list. It adds a page to the container when that page
     * is instantiated, removes it when it is destroyed, and matches pages by identity.
     */
    private void initPager() {
        mainPager.setNoScroll(false, IPSCheckActivity.this);

        mainPager.setAdapter(new PagerAdapter() {

            @Override
            public int getCount() {
                return pageViews.size();
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                ((ViewPager)container).removeView(pageViews.get(position));
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ((ViewPager)container).addView(pageViews.get(position));
                return pageViews.get(position);
            }

            @Override
            public int getItemPosition(Object object) {
                return super.getItemPosition(object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });

        // Keeps the tabs and the shared adapter in step with the pager. It sets currentPage,
        // points listAdapter at that page's display list with setFrequencyMode equal to the page
        // index, updates the header, and shows only that page's indicator. The adapter steps are
        // skipped until refreshAllLists has created the adapter.
        mainPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int item) {
                switch (item) {
                    case 0: {
                        if (listAdapter != null) {
                            listAdapter.setItems(tenMinDisplayList);
                            listAdapter.setFrequencyMode(0);
                            listAdapter.notifyDataSetChanged();
                        }

                        currentPage = 0;
                        headerText1.setText(getResources().getString(
                                R.string.maximum_voltage_over_10min));
                        indicatorImage1.setVisibility(View.VISIBLE);
                        indicatorImage2.setVisibility(View.GONE);
                        indicatorImage3.setVisibility(View.GONE);
                        indicatorImage4.setVisibility(View.GONE);
                        indicatorImage5.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        currentPage = 1;
                        if (listAdapter != null) {
                            listAdapter.setItems(overVoltageDisplayList);
                            listAdapter.setFrequencyMode(1);
                            listView2.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }

                        headerText2.setText(getResources().getString(R.string.maximum_voltage_over));
                        indicatorImage1.setVisibility(View.GONE);
                        indicatorImage2.setVisibility(View.VISIBLE);
                        indicatorImage3.setVisibility(View.GONE);
                        indicatorImage4.setVisibility(View.GONE);
                        indicatorImage5.setVisibility(View.GONE);
                        break;
                    }
                    case 2: {
                        currentPage = 2;
                        if (listAdapter != null) {
                            listAdapter.setItems(minVoltageDisplayList);
                            listAdapter.setFrequencyMode(2);
                            listView3.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }

                        headerText3.setText(getResources().getString(R.string.minimum_voltage));
                        indicatorImage1.setVisibility(View.GONE);
                        indicatorImage2.setVisibility(View.GONE);
                        indicatorImage3.setVisibility(View.VISIBLE);
                        indicatorImage4.setVisibility(View.GONE);
                        indicatorImage5.setVisibility(View.GONE);
                        break;
                    }
                    case 3: {
                        currentPage = 3;
                        if (listAdapter != null) {
                            listAdapter.setItems(maxFrequencyDisplayList);
                            listAdapter.setFrequencyMode(3);
                            listView4.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }

                        // The header gets the s1 suffix only when both localState and
                        // externalState are 1; any other combination gives s2. Page 4 uses the
                        // same rule.
                        if (localState == 1 && externalState == 1) {
                            headerText4.setText(getResources().getString(R.string.maximum_frequency)
                                    + " (81>s1)");
                        } else {
                            headerText4.setText(getResources().getString(R.string.maximum_frequency)
                                    + " (81>s2)");
                        }
                        indicatorImage1.setVisibility(View.GONE);
                        indicatorImage2.setVisibility(View.GONE);
                        indicatorImage3.setVisibility(View.GONE);
                        indicatorImage4.setVisibility(View.VISIBLE);
                        indicatorImage5.setVisibility(View.GONE);
                        break;
                    }
                    case 4: {
                        currentPage = 4;
                        if (listAdapter != null) {
                            listAdapter.setItems(minFrequencyDisplayList);
                            listAdapter.setFrequencyMode(4);
                            listView5.setAdapter(listAdapter);
                            listAdapter.notifyDataSetChanged();
                        }

                        if (localState == 1 && externalState == 1) {
                            headerText5.setText(getResources().getString(R.string.minimum_frequency)
                                    + " (81<s1)");
                        } else {
                            headerText5.setText(getResources().getString(R.string.minimum_frequency)
                                    + " (81<s2)");
                        }
                        indicatorImage1.setVisibility(View.GONE);
                        indicatorImage2.setVisibility(View.GONE);
                        indicatorImage3.setVisibility(View.GONE);
                        indicatorImage4.setVisibility(View.GONE);
                        indicatorImage5.setVisibility(View.VISIBLE);
                        break;
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Quitting the looper drops tasks still queued on the worker. A task that is already running
     * carries on and posts its result to uiHandler.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dataThread != null) {
            dataThread.quit();
        }
    }

    /**
     * Required by MyListView.OnRefreshListener; pull refresh and load-more are turned off on all
     * five lists in initListViews.
     */
    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
    }

}
