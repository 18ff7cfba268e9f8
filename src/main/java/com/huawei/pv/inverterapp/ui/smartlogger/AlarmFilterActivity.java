/*
 * Alarm filter screen: the user picks alarm levels, a sort order, a date range and one device. The
 * screen then either filters the current-alarm list itself or hands the criteria to
 * AlarmLevelListInfoActivity for history alarms. onCreate starts a worker HandlerThread, binds the
 * views, applies the Intent bundle, and sets the default dates and the checkbox states kept in
 * checkedStates. When the bundle carries no device groups, waitDataRunnable runs on the worker and
 * calls loadDeviceList, which sorts devices into per-model lists and posts to messageHandler; the
 * handler copies those lists into groupList/itemList and builds a DeviceListAdapter.
 * deviceCheckedMap, which each adapter constructor rebuilds and the child-click listener updates,
 * decides which device the skip button submits.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.NumericItemComparator;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 报警过滤页面
 */
public class AlarmFilterActivity extends BaseActivity implements View.OnClickListener {
    
	/**
     * 是否从设备页面进入
     */
	private boolean isDeviceMode;

	/**
     * 当前告警或历史告警模式（0：当前告警；其他：历史告警）
     */
	private int alarmType;
	
	/**
     * 告警级别
     */	 
	private int alarmLevel;
	
	/**
     * 告警列表
     */	
	private ArrayList<HashMap<String, String>> alarmList;
	
    /**
     * 过滤后的告警列表（包括当前和历史）
     */	 
	private ArrayList<HashMap<String, String>> filteredAlarms;
	
	/**
     * 缓存的告警列表
     */	 
	private ArrayList<HashMap<String, String>> cachedAlarmList;
	
	/**
     * 寄存器读取服务
     */
	private RegisterReader2 deviceService;
	
	/**
     * 主布局
     */
	private RelativeLayout mainLayout = null;

    /**
     * 标题视图
     */
    private TextView titleView = null;
    
    /**
     * 标题页左上角返回按钮
     */
    private ImageView backButton = null;
    
    /**
     * skip过滤
     */
    private TextView skipButton = null;
    
	/**
     * 告警级别布局（当前告警）
     */	 
    private LinearLayout levelFilterLayout = null;
    
    /**
     * 告警级别布局（历史告警）
     */
    private LinearLayout historyLevelFilterLayout = null;
     
    /**
     * 设备过滤布局
     */
    private LinearLayout deviceFilterLayout = null; 
    
    /**
     * 时间过滤布局（历史告警）
     */
    private LinearLayout timeFilterLayout = null;
    
    /**
     * 开始时间
     */
    private TextView startDateText = null;
    
    /**
     * 结束时间
     */
    private TextView endDateText = null;
    
    /**
     * 开始时间获取按钮
     */
    private ImageView  startDateButton = null;
    
    /**
     * 结束时间获取按钮
     */
    private ImageView endDateButton = null;
    
    /**
     * 时间过滤对话框（历史告警）
     */
    private DatePickerDialog dateDialog = null;
    
    /**
     * 获取当前日期
     */
    private Calendar calendar = null;
    
    /**
     * 当前默认时间（开始时间）
     */
	private int startYear;
	/**
	 * Month and day are kept 1-based, as they are displayed and passed to DatePickerDialog;
	 * initDateAndDefaults adds 1 to Calendar.MONTH to get them.
	 */
	private int startMonth;
	private int startDay;

	/**
     * 开始时间
     */
	private long startDateMillis;
	
	/**
     * 结束时间
     */
	private long endDateMillis;
	
	/**
     * 紧急告警过滤图片
     */
    private ImageView criticalImage = null;
    
    /**
     * 重要告警过滤图片
     */
    private ImageView majorImage = null;
    
    /**
     * 次要告警过滤图片
     */
    private ImageView minorImage = null;
    
    /**
     * 警告过滤图片
     */
    private ImageView warningImage = null;
    
    /**
     * 所有告警过滤图片
     */
    private ImageView allImage = null;
    
    /**
     * 按时间排序图片
     */
    private ImageView sortTimeImage = null;
    
    /**
     * 按级别排序图片
     */
    private ImageView sortLevelImage = null;
    
    /**
     * 紧急级别过滤/选择布局（当前/历史）
     */
    private LinearLayout criticalLayout = null;

    /**
     * 重要级别过滤/选择布局（当前/历史）
     */
    private LinearLayout majorLayout = null;
    
    /**
     * 次要级别过滤/选择布局（当前/历史）
     */
    private LinearLayout minorLayout = null;
        
    /**
     * 警告过滤/选择布局
     */
    private LinearLayout warningLayout = null;
    
    /**
     * 所有告警级别过滤
     */
    private LinearLayout allLayout = null;
    
    /**
     * 按时间排序布局
     */
    private LinearLayout sortTimeLayout = null;
    
    /**
     * 按级别排序布局
     */
    private LinearLayout sortLevelLayout = null;
    
    /**
	 * 告警类型复选框状态Map <br>
	 * [0：所有告警]，[ 1：紧急告警]，[2：重要告警]，[3：次要告警]，[4：警告]，[10：按时间排序]，[11：按级别排序]
	 */
	private Map<String ,Boolean> checkedStates = null;
    
    /**
     * 所有设备列表视图
     */
    private ExpandableListView deviceListView = null;
    
    /**
     * 设备组（用于设备分类）
     */
    private ArrayList<String> groupList = null;
    
    /**
     * 设备分组列表（每组设备）
     */
    private ArrayList<List<DeviceInfo>> itemList =null;
    
    /**
     * 设备列表适配器
     */
    private DeviceListAdapter deviceListAdapter = null;
     
    /**
     * 启动展开设备列表的消息变量
     */
    private int msgOpenList = 3;
    
    /**
     * 刷新设备列表的消息变量
     */
    private int msgRefreshList = 4;

    /**
     * 获取设备挂载信息为空的消息变量
     */
    private int msgDeviceMountNull = 0;

    /**
     * 重试设备挂载信息的消息变量
     */
    private int msgRetryDevice = 5;

    
    /**
     * 当前选中的设备
     */
    private String selectedDeviceNum = null;
    
    /**
     * 存放每台设备复选框的Map
     */
    private HashMap<String, Boolean> deviceCheckedMap = null;
    
    /**
     * 子线程句柄
     */
    private Handler workHandler = null;

    /**
     * SmartLogger设备
     */
    private List<DeviceInfo> smartLoggerDevices = null;

    /**
     * PID设备
     */
    private List<DeviceInfo> pidDevices = null;
    
    /**
     * SmartPID2000设备
     */
    private List<DeviceInfo> smartPid2000Devices = null;


    /**
     * 其他未识别的设备
     */
    private List<DeviceInfo> otherDevices = null;

    /**
     * ExpandableListView列表组
     */
    private List<String> groupNames = new ArrayList<String>();

    /**
     * ExpandableListView列表项
     */
    private List<List<DeviceInfo>> groupItems = new ArrayList<List<DeviceInfo>>();

    /**
     * Counts loadDeviceList passes that found no device with number "0". Once it exceeds 3, such a
     * pass sends msgRetryDevice (a toast) instead of msgRefreshList. Nothing in this class resets
     * it.
     */
    private int retryCount = 0;

    /**
     * Set by selectDevice on a child click and recomputed by onSkipClick from the chosen
     * DeviceInfo, which overrides the first value. It is sent as the "selectedDeviceType" extra
     * for history alarms.
     */
    private String selectedDeviceType = null;
    /**
     * Data read from the device register in loadDeviceList. It must equal
     * MyApplication.getInverterModel(), stored in lastDeviceListNum, before the cached device map
     * is reused instead of querying devices again.
     */
    private String deviceListNum = "";
    private String lastDeviceListNum = "";
    /**
     * Snapshot of MyApplication.getDeviceMap() taken on each loadDeviceList pass. It is used as
     * the reuse source, and after more than 10 waits it is merged into the fresh result.
     */
    private Map<Integer, DeviceInfo> cachedDeviceMap = null;
    /**
     * Devices for the current loadDeviceList pass, keyed by integer id. It is either a copy of the
     * cache or the result of AttrRangeService, and is classified into the per-model lists.
     */
    private Map<Integer, DeviceInfo> devicesById;
    /**
     * Incremented at the start of every waitDataRunnable run and reset to 0 once loadDeviceList
     * builds its groups. While it is 10 or less, an empty device result reposts the runnable;
     * above 10 the cached map is merged in and groups are built even if empty.
     */
    private int waitCount = 0;

    // SmartLogger2000接收消息
    Handler messageHandler = new Handler() {
        /*
         * (non-Javadoc)
         * @see android.os.Handler#dispatchMessage(android.os.Message)
         */
        @Override
        public void dispatchMessage(Message msg) {
            super.handleMessage(msg);
            // Any exception thrown while building the next screen or the adapter is caught and
            // logged below, so a bad list or bundle leaves this screen open instead of ending the
            // app.
            try {
            	/** 打开过滤页面完成，跳转至警告与运行记录页面 **/
				if (msg.what == msgOpenList) {
					// Sent by filterRunnable after filteredAlarms is written on the worker thread.
					// The filtered list, the device groups, the level flags captured by
					// readTypeFlags and the chosen device number travel as bundle extras. This
					// screen then finishes, so back navigation skips it.
					Intent myIntent = new Intent(AlarmFilterActivity.this, AlarmLevelListInfoActivity.class);
					Bundle bundleMax = new Bundle();
					
					myIntent.putExtra("alarmTypeCurr", alarmType);
					bundleMax.putSerializable("alarmInfoSelected",
							filteredAlarms);
					bundleMax.putSerializable("currGroupList", groupList);
					bundleMax.putSerializable("currItemList", itemList);
					bundleMax.putBoolean("alarmListSelected", true);
					bundleMax.putBoolean("allFlag", allFlag);
					bundleMax.putBoolean("criticalFlag", criticalFlag);
					bundleMax.putBoolean("majorFlag", majorFlag);
					bundleMax.putBoolean("minorFlag", minorFlag);
					bundleMax.putBoolean("waringFlag", warningFlag);
					bundleMax.putString("selectDeviceNum", selectedDeviceNum);
					
					myIntent.putExtras(bundleMax);
					
					startActivity(myIntent);
					finish();
				} 
            	/** 获取设备挂载信息为空 **/
            	else if (msg.what == msgDeviceMountNull) {
					LogUtils.logInfo("null == getDeviceMount-->lost data ,try again ");
            	}
				else if (msg.what == msgRefreshList) {
                    // Copies groupNames/groupItems into groupList/itemList on the main thread,
                    // then builds a new adapter. The three-argument constructor resets every
                    // device in deviceCheckedMap to unchecked, so a refresh clears any earlier
                    // selection.
                    syncGroupsToView();
                    if (groupList == null || itemList == null) {
						LogUtils.logInfo("groupList=" + groupList + " ; " + "itemList=" + itemList);

                    } else {
                        deviceListAdapter = new DeviceListAdapter(AlarmFilterActivity.this, groupList, itemList);
                        deviceListView.setAdapter(deviceListAdapter);
                        if (deviceListAdapter != null) {
                            // getCount is read right after setAdapter, when every group is still
                            // collapsed, so it equals the number of groups. It is captured once,
                            // so expanding groups inside the loop does not grow the bound.
                            int groupCount = deviceListView.getCount();
                            for (int i = 0; i < groupCount; i++) {
                                deviceListView.expandGroup(i);
                            }
                        }
                    }
                    // Hides the progress that waitDataRunnable showed from the worker thread; the
                    // retry branch below hides it as well.
                    ProgressUtil.hideProgress();
                } else if (msg.what == msgRetryDevice) {
					// Reached when loadDeviceList has seen more than three passes without a device
					// numbered "0"; the list is not rebuilt on this path.
					ToastUtil.showToastIfCurrent(AlarmFilterActivity.this, getResources().getString(R.string.try_again_device));
                    ProgressUtil.hideProgress();
                }
			} catch (Exception e) {
				LogUtils.logInfo("handler Exception alarmFilter:" + e.getMessage());
            }
        }
    };
    
    /**
     * 线程，过滤告警信息
     */
    Runnable filterRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs on the workHandler thread, so filtering does not block the UI. The view work
            // happens only after the msgOpenList message reaches messageHandler, whose looper is
            // the main thread because it was created during activity construction.
            filteredAlarms = (ArrayList<HashMap<String, String>>) filterAlarms();
            Message msg = new Message();
            msg.what = msgOpenList;
            messageHandler.sendMessage(msg);
        }
    };

    Runnable waitDataRunnable = new Runnable() {
        @Override
        public void run() {
            // Waits for other screens' background alarm work before reading devices. The first
            // loop polls every 500 ms for at most 20 polls (10 s); on the 20th poll it forces the
            // running flag off and re-enables sending through MyApplication.setCanSend(true).
            waitCount++;
            // Progress is shown from the worker thread here and hidden later by messageHandler on
            // the msgRefreshList or msgRetryDevice path. On the early-return repost path in
            // loadDeviceList it stays visible while this runnable runs again.
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            int count = 0;
            while (SmartLoggerFragmentAlarm.isAlarmRunning() && count < 20) {
                count++;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
					LogUtils.logInfo("sleep wait SmartLoggerFragmentAlarm run end" + e.getMessage());
                }
                if (count >= 20) {
                    SmartLoggerFragmentAlarm.setAlarmRunning(false);
					MyApplication.setCanSend(true);
                }
            }
            count = 0;
            // Each of the three following loops polls one static flag of
            // AlarmLevelListInfoActivity every 50 ms for at most 200 polls (10 s), calling
            // InverterConfig.setLoading(false, ...) on every poll. At the limit the flag is forced
            // off so this screen cannot wait forever.
            while (AlarmLevelListInfoActivity.onShow2() && count < 200) {
				InverterConfig.setLoading(false, 739);
                count++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
					LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity run end" + e.getMessage());
                }
                if (count >= 200) {
					LogUtils.logInfo("wait AlarmLevelListInfoActivity run end over 10s");
                    AlarmLevelListInfoActivity.setAlarmBusy(false);
                }
            }
            count = 0;
            while (AlarmLevelListInfoActivity.isHistoryRunning() && count < 200) {
				InverterConfig.setLoading(false, 741);
                count++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
					LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity His run end" + e.getMessage());
                }
                if (count >= 200) {
					LogUtils.logInfo("wait AlarmLevelListInfoActivity His run end over 10s");
                    AlarmLevelListInfoActivity.setHistoryRunning(false);
                }
            }
            count = 0;
            while (AlarmLevelListInfoActivity.isHistoryMoreRunning() && count < 200) {
				InverterConfig.setLoading(false, 742);
                count++;
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
					LogUtils.logInfo("sleep wait AlarmLevelListInfoActivity HisMore run end" + e.getMessage());
                }
                if (count >= 200) {
					LogUtils.logInfo("wait AlarmLevelListInfoActivity HisMore run end over 10s");
                    AlarmLevelListInfoActivity.setHistoryMoreRunning(false);
                }
            }
            // Still on the worker thread, so the register read and device queries inside
            // loadDeviceList run off the UI thread. loadDeviceList may post this same runnable
            // again.
            loadDeviceList();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // The order matters. The worker handler must exist before readIntentExtras, because the
        // setup methods may post waitDataRunnable to it. initViews must run first because
        // applyBundle writes to the title and layouts. initDateAndDefaults creates checkedStates,
        // which the click handlers and readTypeFlags read.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_filter_layout);
        
        // Dedicated background looper for filterRunnable and waitDataRunnable; onDestroy quits it,
        // after which pending runnables no longer run.
        HandlerThread mHandlerThread = new HandlerThread("fault");
        mHandlerThread.start();
        workHandler = new Handler(mHandlerThread.getLooper());
        
        if (deviceService == null) {
            deviceService = new RegisterReader2();
        }
        
		initViews();		
		readIntentExtras();
		initDateAndDefaults();
        
    }
    
    /*
     * (non-Javadoc)
     * @see com.huawei.pv.inverterapp.util.BaseActivity#onStart()
     */
    @Override
    protected void onStart() {
        // Runs on every start, after onCreate on first launch. It refreshes type, level and the
        // alarm list from the same sources applyBundle uses, without touching the views or device
        // groups.
        super.onStart();
        Intent myIntent = getIntent();
        if (myIntent != null) {
			Bundle extraBundle = myIntent.getExtras();
			if (extraBundle != null) {
				alarmType = extraBundle.getInt("type");
				alarmLevel = extraBundle.getInt("level");
				if (MyApplication.getParamList() != null) {
					// The application-wide list takes priority over the bundle's "arrayList".
					// copyCachedAlarms copies its element references into alarmList, which the
					// filters later shrink in place.
					cachedAlarmList = MyApplication.getParamList();
					copyCachedAlarms();
				} else {
					alarmList = (ArrayList<HashMap<String, String>>) (extraBundle
							.getSerializable("arrayList"));
				}
			}
		}
    }
    
    /** 
     * 获取intent传递的Bundle对象
     */
    private void readIntentExtras() {
        Intent myIntent = getIntent();
		if (myIntent != null) {
			Bundle extraBundle = myIntent.getExtras();
			if (extraBundle != null) {
				applyBundle(extraBundle);
			}
		}
    }

    /** 
     * 解析Bundle参数并设置对应视图
     * @param bundle Intent携带的参数包
     */
    private void applyBundle(Bundle bundle) {
        // Reads mode, alarm type and level, loads the alarm list, then picks the current (type 0)
        // or history view setup. Any non-zero type counts as history.
        isDeviceMode = bundle.getBoolean("isDevice");
		alarmType = bundle.getInt("type");
		alarmLevel = bundle.getInt("level");
        if (MyApplication.getParamList() != null) {
			cachedAlarmList = MyApplication.getParamList();
			copyCachedAlarms();
		} else {
			alarmList = (ArrayList<HashMap<String, String>>) (bundle
					.getSerializable("arrayList"));
		}
        if(alarmType == 0) {	//当前告警
			setupCurrentAlarmView(bundle);
        }else{	//历史告警
			setupHistoryAlarmView(bundle);
        }
    }

    /** 
     * 从Bundle读取并设置当前告警页面的视图
     * @param bundle Intent携带的参数包
     */
    private void setupCurrentAlarmView(Bundle bundle) {
        // Three layouts result. Device mode hides the device list, the history level row and the
        // time row. Level 0 hides only the time row. Any other level hides both the history level
        // row and the time row. Both non-device branches fill the device list from the bundle or
        // fall back to waitDataRunnable.
        titleView.setText(getResources().getString(R.string.curr_alarm_select));
        if (isDeviceMode) {
            deviceFilterLayout.setVisibility(View.GONE);
            historyLevelFilterLayout.setVisibility(View.GONE);
            timeFilterLayout.setVisibility(View.GONE);
        } else if(0 == alarmLevel) {
            timeFilterLayout.setVisibility(View.GONE);
        	groupList = (ArrayList<String>) bundle.getSerializable("groupList"); 
			itemList = (ArrayList<List<DeviceInfo>>) bundle
			.getSerializable("itemList");
            // A missing or empty group or item list means devices must be discovered.
            // removeCallbacks before post keeps at most one pending waitDataRunnable on the worker
            // queue.
            if (null == groupList || null == itemList || (0 == groupList.size() || 0 == itemList.size())) { 
				if (!isDeviceMode) {
					LogUtils.logInfo("1################null == groupList || null == itemList");
                   if (workHandler != null) {
						workHandler.removeCallbacks(waitDataRunnable);
						workHandler.post(waitDataRunnable);
                   }
                }
            } else {
                // The three-argument constructor marks every device unchecked, so the
                // current-alarm view starts with no device selected.
                deviceListAdapter = new DeviceListAdapter(AlarmFilterActivity.this, groupList, itemList);
                deviceListView.setAdapter(deviceListAdapter);
                if (deviceListAdapter != null) {
                    int groupCount = deviceListView.getCount();
                    for (int i = 0; i < groupCount; i++) {
                        deviceListView.expandGroup(i);
                    }
                }
            }

		} else {
            historyLevelFilterLayout.setVisibility(View.GONE);
            timeFilterLayout.setVisibility(View.GONE);
        	groupList = (ArrayList<String>) bundle.getSerializable("groupList"); 
			itemList = (ArrayList<List<DeviceInfo>>) bundle
			.getSerializable("itemList");
            if (null == groupList || null == itemList || (0 == groupList.size() || 0 == itemList.size())) {
				if (!isDeviceMode) {
					LogUtils.logInfo("1################null == groupList || null == itemList");
                   if (workHandler != null) {
						workHandler.removeCallbacks(waitDataRunnable);
						workHandler.post(waitDataRunnable);
                   }
                }
            } else {
                deviceListAdapter = new DeviceListAdapter(AlarmFilterActivity.this, groupList, itemList);
                deviceListView.setAdapter(deviceListAdapter);
                if (deviceListAdapter != null) {
                    int groupCount = deviceListView.getCount();
                    for (int i = 0; i < groupCount; i++) {
                        deviceListView.expandGroup(i);
                    }
                }
            }
        }
    }

    /** 
     * 从Bundle读取并设置历史告警页面的视图
     * @param bundle Intent携带的参数包
     */
    private void setupHistoryAlarmView(Bundle bundle) {
        // The history view always shows the history level row. Outside device mode the device list
        // stays visible and is preselected from "selectDeviceNum".
        titleView.setText(getResources().getString(R.string.his_alarm_select));
        titleView.setPadding(0, 0, 30, 0);
        if (isDeviceMode) {
            deviceFilterLayout.setVisibility(View.GONE);
            historyLevelFilterLayout.setVisibility(View.VISIBLE);
            levelFilterLayout.setVisibility(View.GONE);
        } else {
            levelFilterLayout.setVisibility(View.GONE);
            historyLevelFilterLayout.setVisibility(View.VISIBLE);
        }
		groupList = (ArrayList<String>) bundle.getSerializable("groupList");
		itemList = (ArrayList<List<DeviceInfo>>) bundle
                .getSerializable("itemList");
        // This local shadows the field of the same name. It only feeds the four-argument adapter
        // constructor, which checks the device whose number equals it; the field is set later in
        // onSkipClick.
        String selectedDeviceNum = bundle.getString("selectDeviceNum");
        if (null == groupList || null == itemList  
                || groupList.size() == 0 || itemList.size() == 0) {
			if (!isDeviceMode) {
				LogUtils.logInfo("################null == groupList || null == itemList");
                if (workHandler != null) {
					workHandler.removeCallbacks(waitDataRunnable);
					workHandler.post(waitDataRunnable);
                }
            }
        } else {
            deviceListAdapter = new DeviceListAdapter(this, groupList, itemList, selectedDeviceNum);
            deviceListView.setAdapter(deviceListAdapter);
            if (deviceListAdapter != null) {
                int groupCount = deviceListView.getCount();
                for (int i = 0; i < groupCount; i++) {
                    deviceListView.expandGroup(i);
                }
            }
        }
    }

    /** 
     * 初始化日期参数并设置日期按钮默认值
     */
    private void initDateAndDefaults() {
        // Default range is one year back to today. For today at year Y, Calendar month index 2,
        // day 9, the start becomes Y-1, month 3, day 9 and the end Y, month 3, day 9. The +1
        // converts Calendar's 0-based month.
        calendar = Calendar.getInstance();
		startYear = calendar.get(Calendar.YEAR) - 1;
		startMonth = calendar.get(Calendar.MONTH) + 1;
		startDay = calendar.get(Calendar.DAY_OF_MONTH);
		endYear = calendar.get(Calendar.YEAR);
		endMonth = calendar.get(Calendar.MONTH) + 1;
		endDayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		// 设置当前默认时间（开始时间/结束时间）
		startDateText.setText(startYear + "-" + padTwoDigits(startMonth) + "-" + padTwoDigits(startDay));
		endDateText.setText(endYear + "-" + padTwoDigits(endMonth) + "-" + padTwoDigits(endDayOfMonth));
		// 格式转换
		startDateMillis = AttrRangeService.parseDate(startYear + "-"
				+ padTwoDigits(startMonth) + "-" + padTwoDigits(startDay));
		endDateMillis = AttrRangeService.parseDate(endYear + "-"
				+ padTwoDigits(endMonth) + "-" + padTwoDigits(endDayOfMonth));
		// 设置按钮默认勾选状态
		checkedStates = new HashMap<String, Boolean>();
		checkedStates.put("0", true);
		checkedStates.put("1", true);
		checkedStates.put("2", true);
		checkedStates.put("3", true);
		checkedStates.put("4", true);
		checkedStates.put("10", true);
		sortTimeImage.setBackgroundResource(R.drawable.check_box_select_single);
		checkedStates.put("11", false);
    }

    /** 
     * 为时间字符串增加前缀0（若小于10）
     * @param value 待处理时间值
     * @return 补0后的时间字符串
     */
    private String padTwoDigits(int value) {
        // Values below 10 get a leading "0": 7 becomes "07", while 12 stays "12". This gives the
        // two-digit month and day used in the date strings.
        return new StringBuilder().append(value < 10 ? "0" : "").append(value).toString(); 
    }

    /**
	 * <功能描述：视图初始化，寻找XML报文中的Layout、ImageButton等， 设置初始状态和默认值 /> 
	 */
    private void initViews() {

        // themeHelper comes from BaseActivity and restyles the root layout. The head views are
        // looked up inside the head_layout_id include.
        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        themeHelper.adjustView(mainLayout);
        titleView = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
		titleView.setText(getResources().getString(R.string.alarm_select));

        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(this);

        // The skip button is the confirm action: onSkipClick reads every selection and either
        // filters or navigates.
        skipButton = (TextView)findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
		skipButton.setVisibility(View.VISIBLE);
        skipButton.setOnClickListener(this);

		levelFilterLayout = (LinearLayout)findViewById(R.id.alarm_filter_level);
		historyLevelFilterLayout = (LinearLayout)findViewById(R.id.alarm_filter_level_history);
		deviceFilterLayout = (LinearLayout)findViewById(R.id.alarm_filter_device);
		timeFilterLayout = (LinearLayout)findViewById(R.id.alarm_filter_time);

		startDateText = (TextView)findViewById(R.id.start_data_tx);
		endDateText = (TextView)findViewById(R.id.end_data_tx);
		startDateButton = (ImageView)findViewById(R.id.start_date_bt);
		endDateButton = (ImageView)findViewById(R.id.end_date_bt);
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);

		criticalImage = (ImageView)findViewById(R.id.img_critical);
		majorImage = (ImageView)findViewById(R.id.img_major);
		minorImage = (ImageView)findViewById(R.id.img_minor);
		warningImage = (ImageView)findViewById(R.id.img_waring);
		allImage = (ImageView)findViewById(R.id.img_all);
		sortTimeImage = (ImageView)findViewById(R.id.img_sort_time);
		sortLevelImage = (ImageView)findViewById(R.id.img_sort_level);

		criticalLayout = (LinearLayout)findViewById(R.id.alarm_img_critical);
		majorLayout = (LinearLayout)findViewById(R.id.alarm_img_major);
		minorLayout = (LinearLayout)findViewById(R.id.alarm_img_minor);
		warningLayout = (LinearLayout)findViewById(R.id.alarm_img_waring);
		allLayout = (LinearLayout)findViewById(R.id.alarm_img_all);
		sortTimeLayout = (LinearLayout)findViewById(R.id.alarm_sort_time);
		sortLevelLayout = (LinearLayout)findViewById(R.id.alarm_sort_level);
        allLayout.setOnClickListener(this);
		criticalLayout.setOnClickListener(this);
		majorLayout.setOnClickListener(this);
		minorLayout.setOnClickListener(this);
		warningLayout.setOnClickListener(this);
        sortTimeLayout.setOnClickListener(this);
        sortLevelLayout.setOnClickListener(this);

        deviceListView = (ExpandableListView) findViewById(R.id.device_list);
        deviceListView.setGroupIndicator(null);
        
        deviceListView.setOnGroupClickListener(new GroupClickListener() );
        deviceListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            
            /*
             * (non-Javadoc)
             * @see android.widget.ExpandableListView.OnChildClickListener#onChildClick(android.widget.ExpandableListView, android.view.View, int, int, long)
             */
            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {

                // Enforces single selection across all groups. The clicked child goes through
                // selectDevice, which sets it true; every other child is set false in
                // deviceCheckedMap. The adapter is then notified so the check images redraw.
                int groupNum = deviceListAdapter.getGroupCount();
                for (int i = 0; i < groupNum; i++) {
                    int childrenCount = deviceListAdapter.getChildrenCount(i);
                    for (int j = 0; j < childrenCount; j++) {

                        if (j == (childrenCount - 1)) {
                            onLastChild(true);
							LogUtils.logInfo("" + true);
                        }

                        if (i == groupPosition && j == childPosition) {
                            selectDevice(i, j);
                        } else {
                            deviceCheckedMap.put(itemList.get(i)
                            		.get(j).getDeviceNum(), false);
                        }
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
                // Returning true consumes the click, so the list view performs no further default
                // handling.
                return true;
            }

            /** 
             * last child view
             * @param result boolean
             */
            private void onLastChild(boolean result) {
            }
        
        } );

    }

    /** 
     * 根据设备组，设备项
     * @param groupPosition group position
     * @param childPosition child position
     */
    private void selectDevice(int groupPosition, int childPosition){
		// 选中的设备置为选中状态
		deviceCheckedMap.put(itemList.get(groupPosition).get(childPosition).getDeviceNum(), true);
		// The type stays "" when no rule matches. Device number "0" wins over any model code. The
		// application-wide type comes from DeviceNames.getDeviceTypeName and is independent of
		// the string chosen here.
		String deviceType = "";
		String newDeviceType = "";

		// The device type number is compared as a string with equalsIgnoreCase. The first matching
		// rule sets deviceType; the device-number check comes before all model checks.
		String deviceModel = itemList.get(groupPosition).get(childPosition).getDeviceTypeNo();
		// 设备号
		String deviceNum = itemList.get(groupPosition).get(childPosition).getDeviceNum();
		// 可能需要判断设备属于光伏逆变器或Smartlogger2000
		if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) {// Smartlogger2000设备
			deviceType = "SmartLogger";
		} else if (!TextUtils.isEmpty(deviceModel) && deviceModel.equalsIgnoreCase("33280")) {
			deviceType = "SmartLogger";
		} else if (DeviceCapabilityService.isSun2000Type(deviceModel)) {
			deviceType = "Sun2000";// 光伏逆变器
		} else if (!TextUtils.isEmpty(deviceModel) && deviceModel.equalsIgnoreCase("32773")) {
			deviceType = "Sun8000";// 华为组串逆变器
		} else if (!TextUtils.isEmpty(deviceModel) && deviceModel.equalsIgnoreCase("33037")) {
			deviceType = "PID";// PID柜
		}
		newDeviceType = deviceType;
		MyApplication.setDeviceTypeName(DeviceNames.getDeviceTypeName(null, deviceModel));
		selectedDeviceType = newDeviceType;
    }

    /*
     * (non-Javadoc)
     * @see com.huawei.pv.inverterapp.util.BaseActivity#onResume()
     */
    @Override
    protected void onResume() {

        super.onResume();

    }
    
    /*
     * (non-Javadoc)
     * @see com.huawei.pv.inverterapp.util.BaseActivity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        
        super.onDestroy();
        // View and list references are dropped, and the worker looper is quit so its thread ends.
        // workHandler is nulled afterwards, which the posting sites in loadDeviceList and the
        // setup methods check for.
        mainLayout = null;
        
        titleView = null;
        
        backButton = null;
        
        skipButton = null;
        
    	levelFilterLayout = null;
        
        historyLevelFilterLayout = null;
         
        deviceFilterLayout = null; 
         
        timeFilterLayout = null;
        
        startDateText = null;
        endDateText = null;
        
        startDateButton = null;
        endDateButton = null;
        
        dateDialog = null;
        
        calendar = null;
        
    	criticalImage = null;
        
        majorImage = null;
        
        minorImage = null;
        
        warningImage = null;
        
        sortTimeImage = null;
        
        sortLevelImage = null;
        
        allImage = null;
        
        criticalLayout = null;

        majorLayout = null;
        
        minorLayout = null;
            
        warningLayout = null;
        
        allLayout = null;
        
        sortTimeLayout = null;
        
        sortLevelLayout = null;
        
        checkedStates = null;
        
        deviceListView = null;
        
        groupList = null;
        
        itemList = null;
        
        deviceListAdapter = null;
        
        alarmList = null;
        
        filteredAlarms = null;
        
        deviceCheckedMap = null;
        
        if (workHandler != null) {
            workHandler.getLooper().quit();
        }
        workHandler = null;
    }
    
        
    /*
     * (non-Javadoc)
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(View view) {
        
        // Start and end date buttons share showDatePicker, with 0 for start and 1 for end. The
        // level and sort rows each toggle one key of checkedStates.
        switch (view.getId()) {
        
            case R.id.back_bt:      //返回
                finish();
                break;
                
            case R.id.start_date_bt:
                
                showDatePicker(startDateText, 0);
                break;
                
            case R.id.end_date_bt:
            	
            	showDatePicker(endDateText, 1);
            	break;
            	
            case R.id.alarm_img_all:        //所有告警
				toggleAllFilters();
                break;

			case R.id.alarm_img_critical: // 紧急级别过滤
				toggleCriticalFilter();
				break;
			case R.id.alarm_img_major: // 重要级别过滤
				toggleMajorFilter();
				break;
			case R.id.alarm_img_minor: // 次要级别过滤
				toggleMinorFilter();
				break;
			case R.id.alarm_img_waring: // 警告
				toggleWarningFilter();
				break;
            case R.id.txt_skip_layout:
            	/**没有过滤条件，直接跳过**/
				onSkipClick();
            	break;
            case R.id.alarm_sort_time:      //按时间排序
				toggleSortTime();
                break;
            case R.id.alarm_sort_level:     //按级别排序
				toggleSortLevel();
                break;
        }
        
    }

    /** 
     * skip pressed
     */
    private void onSkipClick() {
		// Dates are rebuilt from the stored fields. For example, month 3 and day 9 produce
		// "-03-09", giving the start and end strings passed to the history screen.
		String timeStart = startYear + "-" + padTwoDigits(startMonth) + "-"
				+ padTwoDigits(startDay);
        String timeEnd = endYear + "-" + padTwoDigits(endMonth) + "-" + padTwoDigits(endDayOfMonth);
        LogUtils.logInfo("clickSkip :" + isDeviceMode);
        /**从设备列表跳转到过滤页面**/
        if (isDeviceMode) {
            if(alarmType == 0) {
                readTypeFlags();
                workHandler.post(filterRunnable);
            }else{
                timeFlag = checkedStates.get("10");
				levelFlag = checkedStates.get("11");
				if (!timeFlag && !levelFlag) {
					ToastUtil.showToastIfCurrent(this, getResources().getString(R.string.select_sort_device));
				} else {
					Intent myIntent = new Intent(
							AlarmFilterActivity.this,
							AlarmLevelListInfoActivity.class);
					myIntent.putExtra("alarmListSelected", true);
					myIntent.putExtra("alarmTypeHis",alarmType);
					myIntent.putExtra("timeFlag", timeFlag);
					myIntent.putExtra("levelFlag", levelFlag);
					myIntent.putExtra("startDatePremier", timeStart);
					myIntent.putExtra("endDatePremier", timeEnd);
					myIntent.putExtra("selectDeviceNum", "0");
					myIntent.putExtra("selectedDeviceType", "SmartLogger");
					myIntent.putExtra("isDevice",true);
                    myIntent.putExtra("formFilter", true);
					startActivity(myIntent);
                    finish();
                }
            }
        } else {
			// Outside device mode the true entry in deviceCheckedMap is the chosen device; the
			// child-click listener clears every other entry. If no entry is true, the toast below
			// asks for a device.
			boolean deviceSelected = false;
			DeviceInfo deviceMount = new DeviceInfo();
			
			// 获取设备列表中用户选择的逆变器或Smartlogger2000的设备号
            for (Map.Entry<String, Boolean> entry : deviceCheckedMap
                    .entrySet()) {
				String key = entry.getKey();
				Boolean isCselect = entry.getValue();
				if (true == isCselect) {
					selectedDeviceNum = key;
					deviceSelected = true;
					// 遍历所有条目
					for (int i = 0; i < itemList.size(); i++) {
						// 遍历设备分组
						for (int j = 0; j < itemList.get(i).size(); j++) {
							if (selectedDeviceNum.equals(itemList.get(i).get(j).getDeviceNum())) {
								// The type starts as the device name. A recognised model code then
								// replaces it, and device number "0" overrides both. deviceMount
								// keeps the matching DeviceInfo for the "deviceInfo" extra.
								selectedDeviceType = itemList.get(i).get(j).getDeviceName();
								String modelCode = itemList.get(i).get(j).getDeviceTypeNo();
								deviceMount = itemList.get(i).get(j);
								if (!TextUtils.isEmpty(modelCode)) {
									if (modelCode.equalsIgnoreCase("33280")) {
										selectedDeviceType = "SmartLogger";
									} else if (DeviceCapabilityService.isSun2000Type(modelCode)) {
										selectedDeviceType = "Sun2000";// 光伏逆变器
									} else if (modelCode
											.equalsIgnoreCase("32773")) {
										selectedDeviceType = "Sun8000";// 华为组串逆变器
									} else if (modelCode.equalsIgnoreCase("33037")) {
										selectedDeviceType = "PID";// PID柜
									} else if (modelCode.equalsIgnoreCase("36864")) {
										selectedDeviceType = "PIDV2";// PID柜
									}
								}
								if ("0".equals(selectedDeviceNum)) {
									selectedDeviceType = "SmartLogger";
								}
								LogUtils.logInfo("1#######selectedDeviceType" + selectedDeviceType);
							}
						}
					}
					// Current alarms are filtered locally on the worker. History alarms are handed
					// to AlarmLevelListInfoActivity with sort flags, date strings and device
					// groups, and need time or level sort chosen.
					if (alarmType == 0) {
						readTypeFlags();
						workHandler.post(filterRunnable);
                    } else {
                        timeFlag = checkedStates.get("10");
						levelFlag = checkedStates.get("11");
						if (!timeFlag && !levelFlag) {
							ToastUtil.showToastIfCurrent(AlarmFilterActivity.this, getResources().getString(R.string.select_sort_device));
						} else {
							Intent myIntent = new Intent(
									AlarmFilterActivity.this,
									AlarmLevelListInfoActivity.class);
							myIntent.putExtra("alarmListSelected", true);
							myIntent.putExtra("alarmTypeHis",alarmType);
							myIntent.putExtra("timeFlag", timeFlag);
							myIntent.putExtra("levelFlag", levelFlag);
							myIntent.putExtra("startDatePremier", timeStart);
							myIntent.putExtra("endDatePremier", timeEnd);
							myIntent.putExtra("selectDeviceNum", selectedDeviceNum);
							myIntent.putExtra("selectedDeviceType", selectedDeviceType);
							myIntent.putExtra("groupList", groupList);
							myIntent.putExtra("itemList",itemList);
                            myIntent.putExtra("formFilter", true);
							myIntent.putExtra("deviceInfo", deviceMount);
							startActivity(myIntent);
                            finish();
                        }
                    }
                }
            }
            if (!deviceSelected) {
				ToastUtil.showToastIfCurrent(AlarmFilterActivity.this, getResources().getString(R.string.select_single_device));
            }
        }
        
    }
    
    /**
     * Snapshot of level keys "0" to "4" taken by readTypeFlags before filterRunnable is posted.
     * filterAlarms reads them on the worker, and the msgOpenList handler forwards them as extras.
     */
    private boolean allFlag;
	private boolean criticalFlag;
	private boolean majorFlag;
	private boolean minorFlag;
    private boolean warningFlag;

	private long startTime;

    private long endTime;

    /**
     * Copies of sort keys "10" and "11", taken in onSkipClick; the toggles keep at most one of
     * them true.
     */
    private boolean timeFlag;
    private boolean levelFlag;
    /**
     * End date parts, 1-based month, filled by initDateAndDefaults and updated by the end-date
     * picker.
     */
    private int endYear;
    private int endMonth;
    private int endDayOfMonth;

    private void readTypeFlags() {
        // Unboxes the map values, so checkedStates must already hold these keys, as
        // initDateAndDefaults ensures; called only just before filterRunnable is posted.
        allFlag = checkedStates.get("0");
		criticalFlag = checkedStates.get("1");
		majorFlag = checkedStates.get("2");
		minorFlag = checkedStates.get("3");
		warningFlag = checkedStates.get("4");
    }

    /** 
     * 当前告警 过滤报警条件 
     * @return 过滤后的报警信息集合
     */
	private List<?> filterAlarms() {
        // Pipeline: level filter first, then the time range for history, then the device number
        // outside device mode. Each step removes entries from the list it is given and returns
        // that same list, so alarmList itself shrinks.
        List<?> tempFilteredAlarms = filterByLevel(allFlag, criticalFlag, majorFlag, minorFlag, warningFlag, alarmList);
		if (alarmType == 0) {// 当前告警无时间限定
			if (isDeviceMode) {
				return tempFilteredAlarms;
			} else {
				return filterByDeviceNum(selectedDeviceNum, (ArrayList<HashMap<String, String>>) tempFilteredAlarms);
            }
        } else {
			tempFilteredAlarms = (ArrayList<HashMap<String, String>>) filterByTimeRange(
					startTime,
					endTime,
					(ArrayList<HashMap<String, String>>) tempFilteredAlarms);
			if (isDeviceMode) {
				return tempFilteredAlarms;
            } else {
				return filterByDeviceNum(selectedDeviceNum, (ArrayList<HashMap<String, String>>) tempFilteredAlarms);
            }
        }

    }
    
    /**
     * 根据设备号删选报警
     * @param selectedDeviceNum 设备号
     * @param filteredAlarms 报警记录集合
     * @return 结果
     */
    private List<?> filterByDeviceNum(String selectedDeviceNum,
            ArrayList<HashMap<String, String>> filteredAlarms) {
        
        // A null list passes through as null, and filterAlarms then stores null in filteredAlarms.
        if (null == filteredAlarms) {
            return null;
        }

		for (Iterator<HashMap<String, String>> iterator = filteredAlarms.iterator(); iterator.hasNext();) {
			HashMap<String, String> alarm = iterator.next();
			String deviceNum = alarm.get("device_num");
			// selectedDeviceNum must be non-null here; onSkipClick sets it before posting. Alarms
			// with a missing "device_num" are removed. With "3" selected, an alarm for "3" stays
			// and one for "12" is dropped.
			if (!selectedDeviceNum.equals(deviceNum)) {
				iterator.remove();
            }
        }
        return filteredAlarms;
    }

    /**
     * 根据时间范围删选报警
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param filteredAlarms 待删选的报警记录
     * @return 结果
     */
	private List<?> filterByTimeRange(long startTime, long endTime, ArrayList<HashMap<String, String>> filteredAlarms) {
        
        
        if (null == filteredAlarms) {
            return null;
        }

		for (Iterator<HashMap<String, String>> iterator = filteredAlarms.iterator(); iterator.hasNext();) {
			HashMap<String, String> alarm = iterator.next();
            // The "occured_time" key is used as it is spelled. The range is inclusive on both
            // ends, so an alarm exactly at startTime or endTime is kept.
            long occurredTime = AttrRangeService.parseDateTime(alarm
                    .get("occured_time"));
            if (!(occurredTime >= startTime && occurredTime <= endTime)) {
                iterator.remove();
            }
        }

        return filteredAlarms;
    }
    
    /**
     * 根据级别删选报警
     * @param allFlag 全部
     * @param criticalFlag 紧急
     * @param majorFlag 重要
     * @param minorFlag 次要
     * @param warningFlag 警告
     * @param filteredAlarms 待删选的报警记录
     * @return 结果
     */
	private List<?> filterByLevel(boolean allFlag, boolean criticalFlag, boolean majorFlag, boolean minorFlag,
			boolean warningFlag, ArrayList<HashMap<String, String>> filteredAlarms) {
        
		if (null == filteredAlarms) {
            return null;
        }
		Iterator<HashMap<String, String>> iterator = filteredAlarms
			.iterator();
		// With "all" set, the list is returned untouched and no entry is checked.
		if (allFlag) {
			return filteredAlarms;
		}
		while (iterator.hasNext()) {
			HashMap<String, String> alarm = iterator.next();
			// Only levels "1", "2" and "3" are compared. With critical off and major on, "1" is
			// removed, "2" stays, and any other level value passes through unchanged.
			String alarmLevel = alarm.get("alarm_level");// 1:紧急，2：重要，3：次要
			if (!criticalFlag && alarmLevel.equals("1")) {// 紧急
				iterator.remove();
			}
			if (!majorFlag && alarmLevel.equals("2")) {// 重要
				iterator.remove();
			}
			if (!minorFlag && alarmLevel.equals("3")) {// 次要
				iterator.remove();
			}
        }

		return filteredAlarms;
    }

    /**
     * 按级别排序报警
     */
	private void toggleSortLevel() {
		// Turning level sort on always clears time sort, while turning it off leaves both off. At
		// most one sort key is true, and both false makes the history path show a toast.
		boolean orderTime = checkedStates.get("10");
		boolean orderLevel = checkedStates.get("11");
		if (orderTime) {
			sortTimeImage
					.setBackgroundResource(R.drawable.check_box_normal_single);
			checkedStates.put("10", false);
		}

		if (orderLevel) {// 取消按级别排序
			sortLevelImage
					.setBackgroundResource(R.drawable.check_box_normal_single);
			checkedStates.put("11", false);
		} else {
			sortLevelImage
					.setBackgroundResource(R.drawable.check_box_select_single);
			checkedStates.put("11", true);
        }
    }

    /**
     * 按时间排序报警
     */
	private void toggleSortTime() {
		// Mirror of toggleSortLevel: choosing time sort clears level sort first; deselecting
		// leaves neither set.
		boolean OrderLevel = checkedStates.get("11");
		boolean orderTime = checkedStates.get("10");
		if (OrderLevel) {// 取消按级别排序
			sortLevelImage
					.setBackgroundResource(R.drawable.check_box_normal_single);
			checkedStates.put("11", false);
		}
		if (orderTime) {// 取消按时间排序
			sortTimeImage
					.setBackgroundResource(R.drawable.check_box_normal_single);
			checkedStates.put("10", false);
		} else { // 按时间排序
			sortTimeImage
					.setBackgroundResource(R.drawable.check_box_select_single);
			checkedStates.put("10", true);
        }
    }

    /**
     * 警告过滤或选择
     */
    private void toggleWarningFilter() {
		// Any change clears "all". Unlike the critical, major and minor toggles, selecting warning
		// does not call refreshAllFilterState, so "all" stays off afterwards.
		boolean all = checkedStates.get("0");
		boolean warning = checkedStates.get("4");
        if (all) {// 取消选择全部
			allImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("0", false);
		}
		if (warning) {// 取消选择警告
			warningImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("4", false);
		} else {// 选中警告
			warningImage.setBackgroundResource(R.drawable.check_box_select);
			checkedStates.put("4", true);
        }
    }
    
    /**
     * 次要级别过滤
     */
    private void toggleMinorFilter() {
		// Starting from all selected: one click clears "all" and minor. A second click sets minor,
		// and refreshAllFilterState sees keys 1 to 3 true, so "all" turns back on.
		boolean all = checkedStates.get("0");
		boolean minor = checkedStates.get("3");
        if (all) {// 取消选择全部
			allImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("0", false);
		}
		if (minor) {// 取消次要告警
			minorImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("3", false);
		} else {// 选择次要告警
			minorImage.setBackgroundResource(R.drawable.check_box_select);
			checkedStates.put("3", true);
			refreshAllFilterState();
        }
    }

    /**
     * 重要级别过滤
     */
    private void toggleMajorFilter() {
		boolean all = checkedStates.get("0");
		boolean major = checkedStates.get("2");
        if (all) {// 取消选择全部
			allImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("0", false);
		}
		if (major) {// 取消重要告警
			majorImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("2", false);
		} else {// 选择重要告警
			majorImage.setBackgroundResource(R.drawable.check_box_select);
			checkedStates.put("2", true);
			refreshAllFilterState();
        }
    }

    /**
     * 紧急级别过滤
     */
    private void toggleCriticalFilter() {
		boolean all = checkedStates.get("0");
		boolean critical = checkedStates.get("1");
        if (all) {// 取消选择全部
			allImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("0", false);
		}
		if (critical) {// 取消紧急告警
			criticalImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("1", false);
		} else {// 选择紧急告警
			criticalImage.setBackgroundResource(R.drawable.check_box_select);
			checkedStates.put("1", true);
			refreshAllFilterState();
        }
    }

    /**
     * 更新所有类型报警的显示状态（选中/未选中）
     */
    private void refreshAllFilterState() {

		// "All" is derived only from keys "1" to "3"; key "4" does not take part. The all image is
		// redrawn to match.
		if (checkedStates.get("1") && checkedStates.get("2")
				&& checkedStates.get("3")) {
			checkedStates.put("0", true);
		} else {
			checkedStates.put("0", false);
        }
		if (checkedStates.get("0")) {
			allImage.setBackgroundResource(R.drawable.check_box_select);
		} else {
			allImage.setBackgroundResource(R.drawable.check_box_normal);
        }
    }

    /**
     * 选择所有类型报警
     */
	private void toggleAllFilters() {
		// Sets the "all" key and all four level keys together, with their images, to the opposite
		// of the current "all" state.
		if (checkedStates.get("0")) {// 若已全选
			allImage.setBackgroundResource(R.drawable.check_box_normal);
			criticalImage.setBackgroundResource(R.drawable.check_box_normal);
			majorImage.setBackgroundResource(R.drawable.check_box_normal);
			minorImage.setBackgroundResource(R.drawable.check_box_normal);
			warningImage.setBackgroundResource(R.drawable.check_box_normal);
			checkedStates.put("0", false);
			checkedStates.put("1", false);
			checkedStates.put("2", false);
			checkedStates.put("3", false);
			checkedStates.put("4", false);
        } else {
			allImage.setBackgroundResource(R.drawable.check_box_select);
			criticalImage.setBackgroundResource(R.drawable.check_box_select);
			majorImage.setBackgroundResource(R.drawable.check_box_select);
			minorImage.setBackgroundResource(R.drawable.check_box_select);
			warningImage.setBackgroundResource(R.drawable.check_box_select);
			checkedStates.put("0", true);
			checkedStates.put("1", true);
			checkedStates.put("2", true);
			checkedStates.put("3", true);
			checkedStates.put("4", true);
        }

    }

    /**
     * 编辑开始日期/结束日期
     * @param textView 日期视图
     * @param type 日期是开始还是结束
     */
    private void showDatePicker(TextView textView, final int type) {
        // Opens the picker at the stored start or end date. The dialog is kept in the dateDialog
        // field so the confirm listener can read its date string.
        int theme = MyApplication.getDialogStyle();
		if (type == 0) {
			dateDialog = new DatePickerDialog(
					AlarmFilterActivity.this, startYear,
					startMonth, startDay, 11, theme);
        }else{
            dateDialog = new DatePickerDialog(AlarmFilterActivity.this, endYear,endMonth, endDayOfMonth, 11, theme);
        }
        final TextView finalTextView = textView;
		dateDialog.setConfirmListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String dateString = dateDialog.getDateString();
                long millis = AttrRangeService.parseDate(dateString);
                // The picked string must split on "-" into year, month and day numbers; these
                // become the new stored fields only after the range check passes.
                String[] date = dateString.split("-");

                //开始时间时

                if(type == 0){
								// A start later than the current end is rejected with a toast,
								// leaving the fields and the text unchanged; an equal date is
								// accepted. The end branch applies the mirror rule against the
								// start.
								if (endDateMillis - millis < 0) {
                        ToastUtil.showToast(getResources().getString(R.string.start_over_end));
                        return;
                    }
                    startYear = Integer.parseInt(date[0]);
                    startMonth = Integer.parseInt(date[1]);
                    startDay = Integer.parseInt(date[2]);
                    startDateMillis = millis;
								} else if (1 == type) {// 结束时间时
                    if(startDateMillis - millis > 0){
						ToastUtil.showToast(getResources().getString(
								R.string.start_over_end));
                        return;
                    }
                    endYear = Integer.parseInt(date[0]);
                    endMonth = Integer.parseInt(date[1]);
                    endDayOfMonth = Integer.parseInt(date[2]);
                    endDateMillis = millis;
                }
                finalTextView.setText(dateString);
			}
		});

        // The back action runs a listener that does nothing, so cancelling leaves the stored dates
        // as they were.
        dateDialog.setBackListener(new NoOpDialogClickListener());
        dateDialog.show();
    }
    
    /** 
	 * 加载所有已检测到的设备 <br>
     */
    private void loadDeviceList() {

		// Runs on the worker thread. The register data is compared with
		// MyApplication.getInverterModel(). If they match and the cached map is non-empty, a copy
		// of the cache is reused; otherwise AttrRangeService queries devices.
		RegisterData deviceName = deviceService.readRegisterByAddress(this, 65521, 1,
				1, 1);
        if (deviceName.isSuccess()) {
            deviceListNum = deviceName.getData();
        } else {
            deviceListNum = "";
			LogUtils.logInfo("2 get deviceListNum error:" + deviceName.getErrMsg());
        }
        lastDeviceListNum = MyApplication.getInverterModel();
        cachedDeviceMap = MyApplication.getDeviceMap();
        // Empties every per-model list, including the static ones, plus groupNames and groupItems,
        // so a repeated pass does not duplicate devices. These lists are the same objects that
        // itemList holds.
        clearDeviceLists();
        devicesById = null;

        if (!TextUtils.isEmpty(deviceListNum) && deviceListNum.equals(lastDeviceListNum)
                && null != cachedDeviceMap && !cachedDeviceMap.isEmpty()) {
            devicesById = new HashMap<Integer, DeviceInfo>();
            devicesById.putAll(cachedDeviceMap);

        } else {
            AttrRangeService attrRangeService = new AttrRangeService(
                    this, this);
            // During an update only mounted devices are read. In login mode 3, an empty normal
            // result falls back to mounted devices, as noted below.
            if (MyApplication.isUpdating()) {
                devicesById = attrRangeService.loadMountedDevices(true);
            } else {
                devicesById = attrRangeService.loadDevices(true);
                // In connect mode 3, an empty result from loadDevices falls back to
                // loadMountedDevices.
                if (3 == MyApplication.getLoginMode()) {
                    if (0 == devicesById.size()) {
                        devicesById = attrRangeService.loadMountedDevices(true);
                    }
                }
            }
        }
        // After more than 10 waits, cached devices are merged into whatever was found so the list
        // can still be built.
        if (10 < waitCount && null != cachedDeviceMap) {
            devicesById.putAll(cachedDeviceMap);
        }
		// With no devices and waitCount at 10 or less, the wait-and-load cycle is reposted and
		// this pass returns early. For example, runs 1 to 10 repost, and run 11 merges the cache
		// and goes on to build the groups.
		if (devicesById.size() == 0) {
            if (10 >= waitCount) {
                if (workHandler != null) {
					workHandler.removeCallbacks(waitDataRunnable);
					workHandler.post(waitDataRunnable);
                }
                return;
            }
		} else {
			// 对设备进行分类
			for (Map.Entry<Integer, DeviceInfo> entry : devicesById.entrySet()) {
				DeviceInfo mountDevice = entry.getValue();
				String modelName = mountDevice.getDeviceTypeNo();
				String deviceNum = mountDevice.getDeviceNum();
                if (!TextUtils.isEmpty(deviceNum) && deviceNum.equals("0")) { // SmartLogger设备
					smartLoggerDevices.add(mountDevice);
                } else if (!TextUtils.isEmpty(modelName)) { // PV逆变器设备
					if (modelName.equalsIgnoreCase("32771")) { // SUN2000V1
						if (sun2000V1Devices != null) {
							sun2000V1Devices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32772")
							|| (modelName.equalsIgnoreCase("32776"))) { // SUN2000V2
						if (sun2000V2Devices != null) {
							sun2000V2Devices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32774")) { // SUN2000V2R2
						if (sun2000V2R2Devices != null) {
							sun2000V2R2Devices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32778")) { // SUN2000V2R2FE
						if (sun2000V2R2FeDevices != null) {
							sun2000V2R2FeDevices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32781")) { // SUN2000V2R2US
						if (sun2000V2R2UsDevices != null) {
							sun2000V2R2UsDevices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32788")) { // SUN2000V2R2C01
						if (sun2000V2R2C01Devices != null) {
							sun2000V2R2C01Devices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32779")) { // SUN2000HA
						if (sun2000HaDevices != null) {
							sun2000HaDevices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("33856")) { // SUN2000V3R1
						if (sun2000V3R1Devices != null) {
							sun2000V3R1Devices.add(mountDevice);
                        }
					} else if (modelName.equalsIgnoreCase("32773")) {
						sun8000V1Devices.add(mountDevice);
					} else if (modelName.equalsIgnoreCase("33037")) {
						pidDevices.add(mountDevice);
					} else if (modelName.equalsIgnoreCase("36864")) {
						smartPid2000Devices.add(mountDevice);
                    }
                } 
            } /** 遍历设备Map收集设备完毕 **/
        }

        // Groups are appended in a fixed order with empty lists skipped. The device-"0" group is
        // inserted at index 0, so it always comes first when present.
        waitCount = 0;
		if (sun2000Devices != null && sun2000Devices.size() > 0) {
			groupNames.add("SUN2000");
			groupItems.add(sun2000Devices);
        }
		if (sun2000V1Devices != null && sun2000V1Devices.size() > 0) {
			groupNames.add("SUN2000V1");
			groupItems.add(sun2000V1Devices);
        }
		if (sun2000V2Devices != null && sun2000V2Devices.size() > 0) {
			groupNames.add("SUN2000V2");
			groupItems.add(sun2000V2Devices);
        }
		if (sun2000HaDevices != null && sun2000HaDevices.size() > 0) {
			groupNames.add("SUN2000HA");
			groupItems.add(sun2000HaDevices);
        }
		if (sun2000V3R1Devices != null && sun2000V3R1Devices.size() > 0) {
			groupNames.add("SUN2000V3R1");
			groupItems.add(sun2000V3R1Devices);
        }
		if (sun2000V2R2Devices != null && sun2000V2R2Devices.size() > 0) {
			groupNames.add("SUN2000V2R2");
			groupItems.add(sun2000V2R2Devices);
        }
		if (sun2000V2R2FeDevices != null && sun2000V2R2FeDevices.size() > 0) {
			groupNames.add("SUN2000V2R2FE");
			groupItems.add(sun2000V2R2FeDevices);
        }
		if (sun2000V2R2UsDevices != null && sun2000V2R2UsDevices.size() > 0) {
			groupNames.add("SUN2000V2R2US");
			groupItems.add(sun2000V2R2UsDevices);
        }
		if (sun2000V2R2C01Devices != null && !sun2000V2R2C01Devices.isEmpty()) {
			groupNames.add("SUN2000V2R2C01");
			groupItems.add(sun2000V2R2C01Devices);
        }
		if (sun8000V1Devices != null && sun8000V1Devices.size() > 0) {
			groupNames.add("SUN8000V1");
			groupItems.add(sun8000V1Devices);
        }
		if (smartLoggerDevices != null && smartLoggerDevices.size() > 0) {
			groupNames.add(0, "SmartLogger2000");
			groupItems.add(0, smartLoggerDevices);
        }
		if (pidDevices != null && pidDevices.size() > 0) {
			groupNames.add("PID");
			groupItems.add(pidDevices);
        }
		if (smartPid2000Devices != null && smartPid2000Devices.size() > 0) {
			groupNames.add("SmartPID2000");
			groupItems.add(smartPid2000Devices);
        }
        // Sorts every collected group in place with NumericItemComparator.
        sortDeviceLists(groupItems);
        // A pass without a device numbered "0" counts toward retryCount. The first three such
        // passes still refresh the list; later ones send the retry toast instead.
        if (smartLoggerDevices != null && smartLoggerDevices.size() == 0) {
            retryCount++;
            if (retryCount > 3) {
            	Message msg = new Message();
                msg.what = msgRetryDevice;
                messageHandler.sendMessage(msg);
            } else {
            	Message msg = new Message();
                msg.what = msgRefreshList;
                messageHandler.sendMessage(msg);
            }
        } else {
            if (null != messageHandler) {
            	Message msg = Message.obtain();
                msg.what = msgRefreshList;
                messageHandler.sendMessage(msg);
            }
        }
    }
    
    /**
     * 清空设备列表
     */
    private void clearDeviceLists() {
        // Each list is reused if present or created if null, so later add calls never see a null
        // list.
        if (smartLoggerDevices != null) {
            smartLoggerDevices.clear();
        } else {
            smartLoggerDevices = new ArrayList<DeviceInfo>();
        }
        clearTypeLists();
        if (pidDevices != null) {
            pidDevices.clear();
        } else {
            pidDevices = new ArrayList<DeviceInfo>();
        }
        if(smartPid2000Devices != null) {
        	smartPid2000Devices.clear();
        } else {
        	smartPid2000Devices = new ArrayList<DeviceInfo>();
        }
        if (otherDevices != null) {
            otherDevices.clear();
        } else {
            otherDevices = new ArrayList<DeviceInfo>();
        }
        if (groupNames != null) {
            groupNames.clear();
        } else {
            groupNames = new ArrayList<String>();
        }
        if (groupItems != null) {
            groupItems.clear();
        } else {
            groupItems = new ArrayList<List<DeviceInfo>>();
        }
    }

    /**
     * 清空各型号逆变器设备分组列表
     */
    private void clearTypeLists() {
        // The model lists are static, so clearing them affects every instance of this activity and
        // every adapter still showing these list objects.
        if (sun2000V1Devices != null) {
            sun2000V1Devices.clear();
        } else {
            sun2000V1Devices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V2Devices != null) {
            sun2000V2Devices.clear();
        } else {
            sun2000V2Devices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V3R1Devices != null) {
            sun2000V3R1Devices.clear();
        } else {
            sun2000V3R1Devices = new ArrayList<DeviceInfo>();
        }
        if (sun2000HaDevices != null) {
            sun2000HaDevices.clear();
        } else {
            sun2000HaDevices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V2R2Devices != null) {
            sun2000V2R2Devices.clear();
        } else {
            sun2000V2R2Devices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V2R2FeDevices != null) {
            sun2000V2R2FeDevices.clear();
        } else {
            sun2000V2R2FeDevices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V2R2UsDevices != null) {
            sun2000V2R2UsDevices.clear();
        } else {
            sun2000V2R2UsDevices = new ArrayList<DeviceInfo>();
        }
        if (sun2000V2R2C01Devices != null) {
            sun2000V2R2C01Devices.clear();
        } else {
            sun2000V2R2C01Devices = new ArrayList<DeviceInfo>();
        }
        if (sun2000Devices != null) {
            sun2000Devices.clear();
        } else {
            sun2000Devices = new ArrayList<DeviceInfo>();
        }
        if (sun8000V1Devices != null) {
            sun8000V1Devices.clear();
        } else {
            sun8000V1Devices = new ArrayList<DeviceInfo>();
        }
    }

    /**
     * 更新设备分组列表
     */ 
    private void syncGroupsToView() {
        // groupList and itemList keep their identity when they exist; only their contents are
        // replaced. Entries are the same list objects as in groupNames/groupItems, not copies.
        // Missing lists are created here.
        if (groupList == null) {
            groupList = new ArrayList<String>();
        }
        if (itemList == null) {
            itemList = new ArrayList<List<DeviceInfo>>();
        }
        groupList.clear();
        itemList.clear();
        for (int i = 0; i < groupNames.size(); i++) {
            groupList.add(groupNames.get(i));
        }
        for (int i = 0; i < groupItems.size(); i++) {
            itemList.add(groupItems.get(i));
        }
    }

    /**
     * 将缓存的告警信息复制到本地列表
     */
    private void copyCachedAlarms() {
        // Shallow copy: alarmList gets the same map objects as the cache. Filtering removes
        // entries from alarmList without changing the cached list's size.
        if (alarmList != null) {
            alarmList.clear();
        } else {
            alarmList = new ArrayList<HashMap<String, String>>();
        }
        if (cachedAlarmList != null) {
            for (int i = 0; i < cachedAlarmList.size(); i++) {
                alarmList.add(cachedAlarmList.get(i));
            }
        }
    }

    /**
     * 对设备列表进行排序
     * @param pList 设备分组列表
     */
    private void sortDeviceLists(List<List<DeviceInfo>> pList) {
        // Null or empty input returns at once. Each inner group is sorted in place with
        // NumericItemComparator, so the lists in groupItems end up ordered.
        if (pList == null || pList.isEmpty()) {
            return;
        }
        for (int i = 0; i < pList.size(); i++) {
            for (int j = 0; j < pList.get(i).size(); j++) {
                for (int k = 0; k < pList.get(i).size(); k++) {
                    Collections.sort(pList.get(i), new NumericItemComparator());
                }
            }
        }
    }


	/**
	 * Returning false leaves group expand and collapse to the list view's default handling.
	 */
	private static class GroupClickListener implements
            ExpandableListView.OnGroupClickListener {
        /** 
         * group clicked
         * @param parent  ExpandableListView
         * @param view    View
         * @param groupPosition group position
         * @param id      group id
         * @return boolean 
         */
		@Override
        public boolean onGroupClick(ExpandableListView parent, View view,
                int groupPosition, long id) {

            return false;
        }

    }

    /**
     * Static per-model lists shared by all instances of this activity; clearTypeLists empties or
     * recreates them at the start of each loadDeviceList pass.
     */
    private static List<DeviceInfo> sun2000V1Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V2Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V3R1Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000HaDevices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V2R2UsDevices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V2R2Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V2R2C01Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000V2R2FeDevices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun2000Devices = new ArrayList<DeviceInfo>();
    private static List<DeviceInfo> sun8000V1Devices = new ArrayList<DeviceInfo>();

     /** 
          * for SmartLogger2000
          */
	private class DeviceListAdapter extends BaseExpandableListAdapter {

        private Context context = null;
        private List<String> groupNames = null;
        private List<List<DeviceInfo>> itemLists = null;

        /**
         * 构造函数
         * @param context 上下文
         * @param groupNames 设备分组列表
         * @param itemLists 设备列表
         * */
        public DeviceListAdapter(Activity context, List<String> groupNames,
                List<List<DeviceInfo>> itemLists) {
            // Both constructors replace the activity's deviceCheckedMap with one entry per device
            // number. Building any adapter therefore discards the previous selection.
            this.context = context;
            this.groupNames = groupNames;
            this.itemLists = itemLists;
            deviceCheckedMap = new HashMap<String, Boolean>();
            for (int i = 0; i < itemLists.size(); i++) {
                for (int j = 0; j < itemLists.get(i).size(); j++) {
                    deviceCheckedMap.put(itemLists.get(i).get(j).getDeviceNum(), false);
                }
            }
        }

        /**
         * 构造函数
         * @param context 上下文
         * @param groupNames 设备分组列表
         * @param itemLists 设备列表
         * @param deviceNum 设备号
         * */
        public DeviceListAdapter(Activity context, List<String> groupNames,
                List<List<DeviceInfo>> itemLists, String deviceNum) {
            this.context = context;
            this.groupNames = groupNames;
            this.itemLists = itemLists;
            deviceCheckedMap = new HashMap<String, Boolean>();
            for (int i = 0; i < itemLists.size(); i++) {
                for (int j = 0; j < itemLists.get(i).size(); j++) {
                    // Only the device whose number equals deviceNum is checked; with a null
                    // deviceNum no device matches and all stay unchecked. Each stored device
                    // number must be non-null for equals to run.
                    if(itemLists.get(i).get(j).getDeviceNum().equals(deviceNum)) {
                         deviceCheckedMap.put(itemLists.get(i).get(j).getDeviceNum(), true);
                     } else {
                         deviceCheckedMap.put(itemLists.get(i).get(j).getDeviceNum(), false);
                     }
                }
            }
        }

        /**
         * @param groupPosition int
         * @param childPosition int
         * @return Object
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return itemLists.get(groupPosition).get(childPosition);
        }

        /**
         * Long
         * @param groupPosition int
         * @param childPosition int
         * @return Long
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {

            // Ids are plain positions and hasStableIds returns false, so the list view does not
            // rely on ids across data changes.
            return childPosition;
        }

        /**
         * childView
         * @param groupPosition int
         * @param childPosition int
         * @param isLastChild boolean
         * @param convertView View
         * @param parent ViewGroup
         * @return View
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                boolean isLastChild, View convertView, ViewGroup parent) {

            View itemView = null;
            ChildViewHolder childViewHolder = null;
            // 设备名称
            DeviceInfo newDeviceMount = itemLists.get(groupPosition)
                    .get(childPosition);
            // A new row is inflated only when there is no view to recycle. The holder kept in the
            // tag saves repeated findViewById calls.
            if (null == convertView) {
                childViewHolder = new ChildViewHolder();
                itemView = LayoutInflater.from(context).inflate(
                        R.layout.smart_logger_device_details_item_single,
                        null);
                childViewHolder.checkBox = (ImageView) itemView
                        .findViewById(R.id.img_cb);
                childViewHolder.checkBox.setVisibility(View.VISIBLE);
                childViewHolder.deviceNameText = (TextView) itemView
                        .findViewById(R.id.device_name);

                itemView.setTag(childViewHolder);

            } else {
                itemView = convertView;
                childViewHolder = (ChildViewHolder) itemView.getTag();
            }
            String deviceName = newDeviceMount.getDeviceName(); 
            String modelName = newDeviceMount.getDeviceNickName(); 
            String devicePort = newDeviceMount.getPort();
            //逆变器地址
            String inverId = newDeviceMount.getDeviceNum();
            
            String physicalAddr = newDeviceMount.getPhysicalAddress();
			LogUtils.logInfo("devicePort===" + devicePort + ",physicalAddr===" + physicalAddr);
            // The nickname wins when set. Otherwise device "0" gets a fixed local label. Other
            // devices show the name with port and physical address when a port exists: name "Inv",
            // port "1", address "5" gives "Inv(COM1-5)". Without a port only the name is shown.
            boolean isBadMount = false;
            if (TextUtils.isEmpty(devicePort)) {
                isBadMount = true;
            }
			if (!TextUtils.isEmpty(modelName)) {
				childViewHolder.deviceNameText.setText(modelName);
            } else {
				LogUtils.logInfo("##### deviceName = " + deviceName);
                if (inverId.equals("0")) {
					childViewHolder.deviceNameText.setText("Logger(Local)");
                } else {
                    if (!isBadMount) {
						StringBuffer sb = new StringBuffer().append(deviceName)
								.append("(COM").append(devicePort)
								.append("-").append(physicalAddr).append(")");
                        childViewHolder.deviceNameText.setText(sb.toString());
					} else {
						childViewHolder.deviceNameText.setText(deviceName);
                    }
                }
			}
            //设置复选框状态
            if (deviceCheckedMap.get(itemLists.get(groupPosition)
                    .get(childPosition).getDeviceNum()) == true) {
                // The checkbox image mirrors deviceCheckedMap for this row's device number, so
                // notifyDataSetChanged after a click redraws the selection.
                childViewHolder.checkBox
                        .setBackgroundResource(R.drawable.check_box_select_single);
            } else {
                childViewHolder.checkBox
                        .setBackgroundResource(R.drawable.check_box_normal_single);
            }

            return itemView;
        }

        class ChildViewHolder {
            private ImageView checkBox = null;
            private TextView deviceNameText = null;
        }

        /**
         * @param groupPosition int
         * @return int
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            // Positions past the end of the item lists report zero children instead of throwing.
            if (groupPosition >= itemLists.size()) {
                return 0;
            }
            return itemLists.get(groupPosition).size();
        }

        /**
         * @param groupPosition int
         * @return Object
         */
        @Override
        public Object getGroup(int groupPosition) {

            return groupNames.get(groupPosition);
        }

        /**
         * @return int
         */
        @Override
        public int getGroupCount() {

            return groupNames.size();
        }

        /**
         * long
         * @param groupPosition int
         * @return long
         */
        @Override
        public long getGroupId(int groupPosition) {

            return groupPosition;
        }

        /**
         * View
         * @param groupPosition int
         * @param isExpanded boolean
         * @param convertView View
         * @param parent ViewGroup
         * @return View
         */
        @Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            GroupViewHolder holder = null;
			View groupTitleView = null;
			if (null == convertView) {
                holder = new GroupViewHolder();
				groupTitleView = LayoutInflater.from(context).inflate(
						R.layout.smart_logger_device_name_item_single, null);
				holder.groupNameText = (TextView) groupTitleView.findViewById(R.id.device_name);
				holder.arrowImage = (ImageView) groupTitleView.findViewById(R.id.arrow_img);
				groupTitleView.setTag(holder);
            } else {
				groupTitleView = convertView;
				holder = (GroupViewHolder) groupTitleView.getTag();
            }
            // Group names containing either of the two checked substrings are shown as just that
            // substring, so several model groups can appear under the same heading.
            String groupName = groupNames.get(groupPosition);
			if (!TextUtils.isEmpty(groupName) && groupName.contains("SUN2000")) {
				holder.groupNameText.setText("SUN2000");
			} else if (!TextUtils.isEmpty(groupName) && groupName.contains("PID")) {
				holder.groupNameText.setText("PID");
			} else {
                holder.groupNameText.setText(groupNames.get(groupPosition));
            }
            // The arrow image follows the expanded state that the list view passes in.
            if ( isExpanded) {
				holder.arrowImage.setBackgroundResource(R.drawable.isexpanded);
            } else {
				holder.arrowImage.setBackgroundResource(R.drawable.isunexpanded);
            }
            return groupTitleView;

        }

        /**
         * @param groupPosition int
         */
        @Override
        public void onGroupCollapsed(int groupPosition) {

        }

        /**
         * @param groupPosition int
         */
        @Override
        public void onGroupExpanded(int groupPosition) {

        }

        private final class GroupViewHolder {
            private TextView groupNameText = null;
            private ImageView arrowImage = null;
        }

        /**
          * @return boolean
          */
        @Override
        public boolean areAllItemsEnabled() {
            
            // The list treats items as not all enabled and the adapter as never empty, even when
            // it has no groups; children stay selectable.
            return false;
        }

        /**
         * @param groupPosition int
         * @param childPosition int
         * @return boolean
        */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            
            return true;
        }

        /**
          * @return boolean
          */
        @Override
        public boolean hasStableIds() {
            
            return false;
        }

        /**
          * @return boolean
          */
        @Override
        public boolean isEmpty() {
            
            return false;
        }

    }

    /**
     * Listener that ignores the click; used for the date picker's back action.
     */
    private static class NoOpDialogClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface dialog, int which) {
		}
	}
}
