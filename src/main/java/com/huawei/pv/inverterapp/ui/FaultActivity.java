/*
 * Shows one device's current alarms and its history alarms on two pages of a ViewPager, and lets
 * the user sort them and clear the alarms that allow manual clearing. Loading, sorting and
 * clearing run as Runnables posted to workerHandler on a HandlerThread. Each one fills alarmList,
 * or autoAlarmList for the periodic refresh in fetchData, and then sends a numbered message to
 * uiHandler. uiHandler copies those rows into displayList, the list both AlarmListAdapters are
 * built over, and updates the views. Every alarm row is a HashMap of strings such as alarm_id,
 * reason_id, alarm_level, occured_time, clear_time, manual_clear and clear_flg. Static flags for
 * select mode, fault running, history loading and the three pending sorts are shared by the UI
 * thread, the worker and fetchData, and decide when a new device query may start.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.update.FileTransfer;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.update.WarnInfo;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.ResponseParser;
import com.huawei.pv.inverterapp.ui.adapter.AlarmListAdapter;
import com.huawei.pv.inverterapp.ui.dialog.DatePickerDialog;
import com.huawei.pv.inverterapp.ui.dialog.TipDialog;
import com.huawei.pv.inverterapp.ui.smartlogger.InverterateMainActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.PIDMainActivity;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.DeviceNames;
import com.huawei.pv.inverterapp.util.HexConvertUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaultActivity extends BaseAutoRefreshenActivity
    implements View.OnClickListener
{
    
    /**
     * True while the current-alarm list is in multi-select mode for clearing. It is static, so
     * every instance shares it and both the worker and the click handlers read it. While it is
     * set, message 2 returns before the sort-pending flags are released, which keeps fetchData
     * from replacing the rows being selected.
     */
    private static boolean selectMode;
    
    /**
     * Set by fetchData for the length of its query and cleared by the UI handler and by
     * currentAlarmTask. historyAlarmTask waits for it to drop for up to 200 × 50 ms = 10 s before
     * downloading, and forces it false after that.
     */
    private static boolean historyLoading;
    
    /**
     * Set by currentAlarmTask and cleared by messages 0, 3 and 7. fetchData does not query while
     * it is set, and clearAlarmTask and waitForRunningPages wait up to 10 s for it. The level and
     * occurrence-time sort tasks show no progress dialog while it is set.
     */
    private static boolean faultRunning;
    
    /**
     * Set by sortByLevelTask and cleared by message 2 once the sorted rows are on screen outside
     * select mode. fetchData does not run while this flag or either of the other two pending flags
     * is set.
     */
    private static boolean levelSortPending;
    
    /**
     * Set by sortByOccTimeTask and cleared together with the other pending flags by message 2.
     */
    private static boolean occTimeSortPending;

    /**
     * Set by a long press that enters select mode, not by sortByClearTimeTask. This keeps
     * fetchData from replacing the list while rows are being picked. It is released by message 2
     * after cancel or after the last clear, and reset again by initCurrentPage.
     */
    private static boolean clearTimeSortPending;
    
    /**
     * Listener with an empty body, installed as the back listener of both date pickers, so no code
     * of this class runs on that action.
     */
    private static android.content.DialogInterface.OnClickListener noopDialogListener = new android.content.DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
    };
	
	private final int statusNormal = 0;

	/**
	 * deviceStatus must equal this value for the clear button to queue clearAlarmTask. Any other
	 * value only shows the disconnect message.
	 */
	private final int statusOne = 1;

	public final int statusTwo = 2;

	private final int statusThree = 3;

	/**
	 * mViewPager
	 */
	private ViewPager pager = null;

	/**
	 * mContext
	 */
	private Context context = null;

	/**
	 * mReturnView
	 */
	private ImageView backButton = null;

	/**
	 * mCurrentTabView
	 */
	private LinearLayout currentLayout = null;

	/**
	 * mHistoryTabView
	 */
	private LinearLayout historyLayout = null;

	/**
	 * mCurrAlarmTitleView
	 */
	private TextView currentTitle = null;

	/**
	 * mHistoryAlarmTitleView
	 */
	private TextView historyTitle = null;

	/**
	 * mStartDateBtn
	 */
	private ImageButton startDateButton = null;

	/**
	 * mEndDateBtn
	 */
	private ImageButton endDateButton = null;

	/**
	 * mStartDateText
	 */
	private TextView startDateText = null;

	/**
	 * mEndDateText
	 */
	private TextView endDateText = null;

	/**
	 * mSortBtn
	 */
	private ImageButton sortButton = null;

	/**
	 * deviceStatus
	 */
	private int deviceStatus = 1;

	/**
	 * mTitleView
	 */
	private TextView titleText = null;

    /**
     * query text in the title bar (history page)
     */
    private TextView skipText = null;
    
    /**
     * mRefreshView
     */
    private ImageView refreshButton = null;
	
	/**
	 * Looks up alarm names, times and details in the attribute database. onDestroy releases it and
	 * sets it to null. After that, parseAlarms builds only unnamed rows and item clicks find no
	 * details.
	 */
	private AttrRangeService mAlarmService;
	/**
	 * Device taken from the intent extras; it may be null. queryCurrentAlarms uses its logic
	 * address, and parseAlarmsWithDevice keeps only the alarms whose device id equals its device
	 * number.
	 */
	private DeviceInfo mDeviceInfo;
	
	/**
	 * AlarmCount
	 */
	private TextView alarmCountText = null;

	/**
	 * mCalendar
	 */
	private Calendar calendar = null;

	/**
	 * startYear
	 */
	private int startYear = 0;

	/**
	 * startMonth
	 */
	private int startMonth = 0;

	/**
	 * startdday
	 */
	private int startDay = 0;

	/**
	 * endYear
	 */
	private int endYear = 0;

	/**
	 * endMonth
	 */
	private int endMonth = 0;

	/**
	 * endDay
	 */
	private int endDay = 0;

	/**
	 * current alarm listview
	 */
	private ListView currentListView = null;

	/**
	 * history alarm listview
	 */
	private ListView historyListView = null;

	/**
	 * sort window
	 */
	private DelayedDismissPopupWindow sortPopup = null;

	/**
	 * mMainLayout
	 */
	private LinearLayout mainLayout = null;

	/**
	 * alarm sort layout
	 */
	private LinearLayout sortLayout = null;

	/**
	 * levelSortBoxView
	 */
	private ImageView levelSortCheck;

	/**
	 * occurTimeSortBoxView
	 */
	private ImageView occTimeSortCheck;

	/**
	 * clearTimeSortBoxView
	 */
	private ImageView clearTimeSortCheck;

	/**
	 * alarm level sort item in the sort window
	 */
	private LinearLayout levelSortLayout;

	/**
	 * occur time sort item in the sort window
	 */
	private LinearLayout occTimeSortLayout;

	/**
	 * clear time sort item in the sort window
	 */
	private LinearLayout clearTimeSortLayout;

	/**
	 * clear alarm
	 */
	private LinearLayout clearLayout = null;

	/**
	 * cancel button view
	 */
	private Button cancelButton = null;

	/**
	 * clear alarm button view
	 */
	private Button clearAlarmButton = null;

	/**
	 * sel all alarm button view
	 */
	private ImageView selectAllButton = null;

	/**
	 * startDateDialog
	 */
	private DatePickerDialog startDateDialog = null;

	/**
	 * endDateDialog
	 */
	private DatePickerDialog endDateDialog = null;

	/**
	 * listItem
	 */
	private ArrayList<HashMap<String, String>> displayList = new ArrayList<HashMap<String, String>>();

	/**
	 * listItemTemp
	 */
	ArrayList<HashMap<String, String>> alarmList = new ArrayList<HashMap<String, String>>();

	/**
	 * listItemAutoTemp
	 */
	ArrayList<HashMap<String, String>> autoAlarmList = new ArrayList<HashMap<String, String>>();

	/**
	 * adapter
	 */
	private AlarmListAdapter currentAdapter = null;

	/**
	 * adapter
	 */
	private AlarmListAdapter historyAdapter = null;

	/**
	 * views
	 */
	private ArrayList<View> pageViews = new ArrayList<View>();

	/**
	 * alarm level sort status
	 */
	private boolean levelSortChecked = false;

	/**
	 * occtime sort status
	 */
	private boolean occTimeSortChecked = true;

	/**
	 * clear time sort status
	 */
	private boolean clearTimeSortChecked = false;

	/**
	 * mCurrPageInt[]
	 */
	private int pageIndex = 0;

	/**
	 * mCheckAllStatus
	 */
	private boolean selectAllChecked = false;

	/**
	 * selectCount
	 */
	private int selectedCount = 0;

	/**
	 * serial number of the current alarm passed by the caller
	 */
	private int currentAlarmSerialNo = -1;

	/**
	 * before alarm serial number
	 */
	private int beforeAlarmNo = -1;

	/**
	 * set once alarms were cleared; reported to the caller on exit
	 */
	private boolean resultChanged = false;
	
	/**
	 * Handler on the "fault" HandlerThread that runs every load, sort and clear Runnable off the
	 * UI thread. onDestroy quits its looper and sets it to null, which is why each post first
	 * checks it for null.
	 */
	private Handler workerHandler = null;

	private boolean mSkipFlag = false;
	
	/**
	 * Message code posted by parseAutoAlarms once the periodic refresh has filled autoAlarmList.
	 */
	private final int MSG_EQP_READY = 7;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity, the main thread. Message codes: 0 current list ready, 1 history list ready, 2
     * sorted or selection reset, 3 no alarms or failed query, 4 toggle one row's clear flag (obj
     * "true" or "false", arg1 the position), 5 clear finished, 7 auto-refresh list ready, 9
     * select-all changed.
     */
    private Handler uiHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
                case 1: // show history alarm list
                    // The history flag is released only after the rows are on screen, so
                    // historyAlarmTask and fetchData do not overlap with the redraw.
                    showHistoryAlarms();
                    
                    setHistoryLoading(false);
                    break;
                case 9:
                    refreshAfterSelectAll();
                    break;
                case MSG_EQP_READY:
                    
                    // Case 7 is the periodic refresh result, and it fills displayList from
                    // autoAlarmList instead of alarmList.
                    showAutoAlarms();
                    setFaultRunning(false);
                    setHistoryLoading(false);
                    // Only the current-alarm page refreshes periodically, so the next run is
                    // scheduled only while page 0 is shown. The cases below repeat this check.
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                case 3: // no alarm
                    // Sent both for an empty list and for a failed query. The error text that the
                    // failure paths put in msg.obj is not read here.
                    showNoAlarms();
                    setFaultRunning(false);
                    setHistoryLoading(false);
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                case 0: // show current alarm
                    // showCurrentAlarms does not close the progress dialog itself, so case 0
                    // closes it after the list is bound.
                    showCurrentAlarms();
                    dismissLoading();
                    setFaultRunning(false);
                    setHistoryLoading(false);
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                case 2: // sort alarm
                    // Also sent to redraw after cancel and after the last clear. In select mode it
                    // returns before clearing the pending flags, so a sort made while selecting
                    // keeps fetchData blocked until selection ends.
                    refreshAfterSort();
                    if (selectMode)
                    {
                        return;
                    }
                    
                    setLevelSortPending(false);
                    setOccTimeSortPending(false);
                    setHistoryLoading(false);
                    setClearTimeSortPending(false);
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                case 4: // select one alarm
                    // arg1 is the row position and obj the new clear_flg text, either from a long
                    // press or from a tap in select mode.
                    updateItemClearFlag(msg);
                    setHistoryLoading(false);
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                case 5: // clear alarm success
                    onClearAlarmsDone();
                    // clearAlarmTask opened the progress dialog with its own text, and it is
                    // closed here once the list has been rebuilt.
                    ProgressUtil.hideProgress();
                    setHistoryLoading(false);
                    if (pageIndex == 0)
                    {
                        scheduleRefresh();
                    }
                    break;
                default:
                    break;
			}

		}
	};
	
	public static boolean isSelectMode()
	{
	    return selectMode;
	}
	
	public static void setSelectMode(boolean selectMode2)
	{
	    selectMode = selectMode2;
	}
	
	public static boolean isHistoryLoading()
	{
	    return historyLoading;
	}
	
	public static void setHistoryLoading(boolean historyLoading2)
	{
	    historyLoading = historyLoading2;
	}
	
	public static boolean isFaultRunning()
	{
	    return faultRunning;
	}

	public static void setFaultRunning(boolean faultRunning2)
	{
	    faultRunning = faultRunning2;
	}

	public static boolean isLevelSortPending()
	{
	    return levelSortPending;
	}

	public static void setLevelSortPending(boolean levelSortPending2)
	{
	    levelSortPending = levelSortPending2;
	}

	public static boolean isOccTimeSortPending()
	{
	    return occTimeSortPending;
	}

	public static void setOccTimeSortPending(boolean occTimeSortPending2)
	{
	    occTimeSortPending = occTimeSortPending2;
	}

	public static boolean isClearTimeSortPending()
	{
	    return clearTimeSortPending;
	}

	public static void setClearTimeSortPending(boolean clearTimeSortPending2)
	{
	    clearTimeSortPending = clearTimeSortPending2;
	}
	
    /**
     * Handles message 5 after clearAlarmTask has removed the cleared rows from alarmList. It
     * rebuilds displayList from alarmList and sets resultChanged, so the caller later receives
     * code 200. It then recounts the selection from the flags still set. If nothing selected
     * remains, select mode ends and message 2 redraws and releases the pending flags. Otherwise
     * the clear button shows the remaining count, for example "(1)" when one flagged row failed to
     * clear.
     */
    private void onClearAlarmsDone()
    {
        copyAlarmsToDisplay();
        selectedCount--;
        resultChanged = true;
        
        // The adapter holds displayList itself, so a notify is enough once it exists. It is
        // created here only if a page switch dropped it.
        if (currentAdapter != null)
        {
            currentAdapter.notifyDataSetChanged();
        }
        else
        {
            currentAdapter = new AlarmListAdapter(FaultActivity.this,
                displayList,
                true,
                uiHandler);
            currentListView.setAdapter(currentAdapter);
        }
        
        alarmCountText.setText("(" + displayList.size() + ")");
        // Recounted from the row flags, so selectedCount reflects the rows that are actually still
        // flagged.
        updateSelectedCount();

        if (selectedCount == 0)
        {
            ToastUtil.showToast(getResources().getString(R.string.clear_alarm_success));
            
            setSelectMode(false);
            selectAllChecked = false;
            selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
            
            clearLayout.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);
            
            if (uiHandler != null)
            {
                uiHandler.sendEmptyMessage(2);
            }
        }
        else
        {
            updateClearButton();
            clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "(" + selectedCount + ")");
        }
    }

    /**
     * Handles message 4. It stores obj ("true" or "false") as clear_flg of the displayList row at
     * arg1, then recounts and updates the clear button. A row whose manual_clear is not "true" can
     * be flagged but is not counted, so flagging only such a row leaves the count at 0 and the
     * button disabled.
     */
    private void updateItemClearFlag(Message msg)
    {
        String selectedFlag = (String) msg.obj;
        int idx = msg.arg1;
        
        if (currentAdapter != null)
        {
            // arg1 must be a valid position in displayList. The row map is shared with alarmList
            // through the shallow copies, so the flag is seen there too.
            displayList.get(idx).put("clear_flg", selectedFlag);
            currentAdapter.notifyDataSetChanged();
        }
        else
        {
            displayList.get(idx).put("clear_flg", selectedFlag);
            currentAdapter = new AlarmListAdapter(FaultActivity.this,
                displayList,
                true,
                uiHandler);
            currentListView.setAdapter(currentAdapter);
        }
        
        updateSelectedCount();
        updateClearButton();
        
        clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "(" + selectedCount + ")");
        // Any count above zero resets the select-all box to unchecked.
        if (selectedCount > 0)
        {
            selectAllChecked = false;
            selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
        }
    }

    /**
     * Handles message 3. It hides both lists, shows both empty-state texts, sets the count to
     * "(0)", hides the selection controls and empties alarmList and displayList. Sorts and clears
     * that follow therefore work on an empty list.
     */
    private void showNoAlarms()
    {
        if (currentListView != null)
        {
            currentListView.setVisibility(View.GONE);
        }
        
        if (historyListView != null)
        {
            historyListView.setVisibility(View.GONE);
        }
        
        if (emptyCurrentText != null)
        {
            emptyCurrentText.setVisibility(View.VISIBLE);
        }
        
        if (emptyHistoryText != null)
        {
            emptyHistoryText.setVisibility(View.VISIBLE);
        }
        
        alarmCountText.setText("(0)");
        selectAllButton.setVisibility(View.GONE);
        clearLayout.setVisibility(View.GONE);
        
        // Both lists are emptied so that a later copy or sort does not bring back the old rows.
        clearAlarmLists();
        
        dismissLoading();
    }

    private void clearAlarmLists()
    {
        if (alarmList != null)
        {
            alarmList.clear();
        }
        
        if (displayList != null)
        {
            displayList.clear();
        }
    }

    /**
     * Handles message 2. It copies the sorted alarmList into displayList, redraws whichever
     * adapter exists, and brings the clear button and its count in line with selectedCount.
     */
    private void refreshAfterSort()
    {
        copyAlarmsToDisplay();
        
        refreshAdapters();
        
        updateClearButton();
        
        clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "(" + selectedCount + ")");
        
        dismissLoading();
    }

    /**
     * Handles message 9. Select-all has already changed the flags in displayList itself, so unlike
     * refreshAfterSort nothing is copied from alarmList.
     */
    private void refreshAfterSelectAll()
    {
        refreshAdapters();
        
        updateClearButton();
        
        clearAlarmButton.setText(getResources().getString(R.string.clear_alarm_bt) + "(" + selectedCount + ")");
        
        dismissLoading();
    }

    /**
     * Redraws each adapter that exists and scrolls its list back to the top. Normally only one is
     * non-null, because the page change listener drops the adapter of the page being left.
     */
    private void refreshAdapters()
    {
        if (currentAdapter != null)
        {
            currentAdapter.notifyDataSetChanged();
            alarmCountText.setText("(" + displayList.size() + ")");
            currentListView.setSelection(0);
        }
        
        if (historyAdapter != null)
        {
            historyAdapter.notifyDataSetChanged();
            alarmCountText.setText("(" + displayList.size() + ")");
            historyListView.setSelection(0);
        }
    }

    /**
     * The clear button is clickable only when at least one manual-clear row is flagged. At zero or
     * below it is disabled and gets the grey background.
     */
    private void updateClearButton()
    {
        if (selectedCount <= 0)
        {
            clearAlarmButton.setClickable(false);
            clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_bt_cant_click));
        }
        else
        {
            clearAlarmButton.setClickable(true);
            clearAlarmButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.layout_bt));
        }
    }

    /**
     * Handles message 1. It copies alarmList into displayList and shows the rows through
     * historyAdapter, which is created on first use with false as its third argument (the current
     * page passes true). An empty result is passed on as message 3.
     */
    private void showHistoryAlarms()
    {
        copyAlarmsToDisplay();
        
        if (currentListView != null)
        {
            currentListView.setVisibility(View.VISIBLE);
        }
        
        if (historyListView != null)
        {
            historyListView.setVisibility(View.VISIBLE);
        }
        
        if (emptyCurrentText != null)
        {
            emptyCurrentText.setVisibility(View.GONE);
        }
        
        if (emptyHistoryText != null)
        {
            emptyHistoryText.setVisibility(View.GONE);
        }
        
        // An empty list is handed to message 3 so that showNoAlarms shows the empty-state texts
        // instead of an empty list.
        if (displayList.size() == 0)
        {
            if (uiHandler != null)
            {
                Message msgVal = uiHandler.obtainMessage();
                msgVal.what = 3;
                msgVal.sendToTarget();
            }
            return;
        }
        
        // historyAdapter is set back to null when page 0 is selected, so the adapter is rebuilt
        // and attached again after every return to this page.
        if (historyAdapter == null)
        {
            historyAdapter = new AlarmListAdapter(FaultActivity.this,
                displayList,
                false,
                uiHandler);
            historyListView.setAdapter(historyAdapter);
        }
        
        alarmCountText.setText("(" + displayList.size() + ")");
        historyAdapter.notifyDataSetChanged();
        
        updateSortCheckBoxes();
        
        dismissLoading();
    }

    /**
     * Handles message 0 for a query started by the user. It copies alarmList into displayList,
     * hides the selection controls, and binds or refreshes currentAdapter. Empty results go on as
     * message 3. The handler case closes the progress dialog.
     */
    private void showCurrentAlarms()
    {
        copyAlarmsToDisplay();
        
        if (currentListView != null)
        {
            currentListView.setVisibility(View.VISIBLE);
        }
        
        if (historyListView != null)
        {
            historyListView.setVisibility(View.VISIBLE);
        }
        
        if (emptyCurrentText != null)
        {
            emptyCurrentText.setVisibility(View.GONE);
        }
        
        if (emptyHistoryText != null)
        {
            emptyHistoryText.setVisibility(View.GONE);
        }
        
        // A fresh query rebuilds every row with clear_flg "false", so the clear bar and the
        // select-all button are hidden to match.
        clearLayout.setVisibility(View.GONE);
        selectAllButton.setVisibility(View.GONE);
        
        if (displayList.size() == 0)
        {
            if (uiHandler != null)
            {
                Message msgVal = uiHandler.obtainMessage();
                msgVal.what = 3;
                msgVal.sendToTarget();
            }
            return;
        }
        
        if (currentAdapter == null)
        {
            currentAdapter = new AlarmListAdapter(FaultActivity.this,
                displayList,
                true,
                uiHandler);
            if (currentListView != null)
            {
                currentListView.setAdapter(currentAdapter);
            }
        }
        
        currentAdapter.notifyDataSetChanged();
        alarmCountText.setText("(" + displayList.size() + ")");
    }

    /**
     * Handles message 7 for the periodic refresh. It works like showCurrentAlarms but reads from
     * autoAlarmList, and it leaves the clear bar and the select-all button as they are.
     */
    private void showAutoAlarms()
    {
        LogUtils.logInfo("listItem.size()########" + displayList.size());
        LogUtils.logInfo("listItemAutoTemp.size()########" + autoAlarmList.size());
    
        // The rows come from autoAlarmList, so a sort applied to alarmList earlier is replaced by
        // the order set in sortAutoAlarmList.
        copyAutoAlarmsToDisplay();
    
        if (currentListView != null)
        {
            currentListView.setVisibility(View.VISIBLE);
        }
    
        if (historyListView != null)
        {
            historyListView.setVisibility(View.VISIBLE);
        }
    
        if (emptyCurrentText != null)
        {
            emptyCurrentText.setVisibility(View.GONE);
        }
    
        if (emptyHistoryText != null)
        {
            emptyHistoryText.setVisibility(View.GONE);
        }
    
        if (displayList.size() == 0)
        {
            if (uiHandler != null)
            {
                Message msgVal = uiHandler.obtainMessage();
                msgVal.what = 3;
                msgVal.sendToTarget();
            }
            
            return;
        }
        
        if (currentAdapter == null)
        {
            currentAdapter = new AlarmListAdapter(FaultActivity.this,
                displayList,
                true,
                uiHandler);
            currentListView.setAdapter(currentAdapter);
        }
        
        currentAdapter.notifyDataSetChanged();
        alarmCountText.setText("(" + displayList.size() + ")");
    
        dismissLoading();
    }

    /**
     * Activity onCreate
     * 
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.fault);

        // Set here and reset at the end of onDestroy, so the flag stays true for as long as this
        // screen exists.
        MyApplication.setSmartLoggerFlag(true);
        
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        
        context = this;
        // The same flag later marks the sort popup as open, so it starts out cleared.
        InverterConfig.setLoadingFlag(false);
        Intent intent = getIntent();
        if (intent != null)
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                // Bundle.getInt returns 0 for a missing key. A bundle without deviceStatus
                // therefore makes clearing refused, while having no bundle at all keeps the
                // default of 1.
                deviceStatus = bundle.getInt("deviceStatus");
                mDeviceInfo = (DeviceInfo) bundle.getSerializable("deviceInfo");
            }
            
            try
            {
                // getStringExtra returns null for a missing extra, and parseInt throws
                // NumberFormatException for null or non-numeric text, so currentAlarmSerialNo then
                // stays -1.
                String serialNo = intent.getStringExtra("currAlarmSerialNO");
                currentAlarmSerialNo = Integer.parseInt(serialNo);
            }
            catch (NumberFormatException e)
            {
                LogUtils.logInfo("" + e.toString());
            }
            
        }
        
        sortLayout = (LinearLayout) findViewById(R.id.sort_layout);
        
        pager = (ViewPager) findViewById(R.id.viewpage);
        
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        
        currentLayout = (LinearLayout) findViewById(R.id.current_layout);
        
        historyLayout = (LinearLayout) findViewById(R.id.history_layout);
        
        currentTitle = (TextView) findViewById(R.id.current_title_tv);
        
        historyTitle = (TextView) findViewById(R.id.history_title_tv);
        
        sortButton = (ImageButton) findViewById(R.id.sort_bt);
        
        titleText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);

        skipText = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.txt_skip_layout);
        skipText.setOnClickListener(this);

        // The header's right-hand image serves as a refresh button that re-runs the current query.
        // It starts hidden, and both page set-ups keep it hidden.
        refreshButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout); 
        refreshButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.refresh_btn));
        refreshButton.setOnClickListener(this);
        refreshButton.setVisibility(View.GONE);

        alarmCountText = (TextView) findViewById(R.id.alarm_count_tv);
        
        selectAllButton = (ImageView) findViewById(R.id.sel_all_bt);
        alarmCountText.setText("");
        
        // Start and end both begin at today. Calendar months are 0-based, hence the +1:
        // Calendar.MONTH 0 becomes month 1.
        calendar = Calendar.getInstance();
        startYear = calendar.get(Calendar.YEAR);
        startMonth = calendar.get(Calendar.MONTH) + 1;
        startDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        endYear = calendar.get(Calendar.YEAR);
        endMonth = calendar.get(Calendar.MONTH) + 1;
        endDay = calendar.get(Calendar.DAY_OF_MONTH);
        
        getLayoutInflater();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Both pages are inflated once and kept in pageViews. The pager adds and removes these
        // same views, so the controls looked up inside them stay valid across page switches.
        View curAlmView = inflater.inflate(R.layout.current_alarms, null);
        View hisAlmView = inflater.inflate(R.layout.history_alarms, null);
        emptyCurrentText = (TextView)curAlmView.findViewById(R.id.none_text_current);
        emptyHistoryText = (TextView)hisAlmView.findViewById(R.id.none_text_history);
        
        pageViews.add(curAlmView);
        pageViews.add(hisAlmView);
        
        backButton.setOnClickListener(this);
        currentLayout.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        sortButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
        
        pager.setAdapter(new AlarmPagerAdapter());
        pager.setOnPageChangeListener(new PageChangeListener());
        
        mAlarmService = new AttrRangeService(this, context);

        // The worker thread has to exist before initCurrentPage runs, because that method posts
        // currentAlarmTask to workerHandler. onDestroy quits this looper.
        HandlerThread handlerThread = new HandlerThread("fault");
        handlerThread.start();
        workerHandler = new Handler(handlerThread.getLooper());
        //初始化界面
        if (pageIndex == 0)
        {
            // pageIndex still holds its initial value 0 here, so the current-alarm page is set up
            // and its first query is queued behind a progress dialog.
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
            initCurrentPage(pageViews.get(0));
            loadDataWithDialog(false);
        }
        else if (1 == pageIndex)
        {
            initHistoryPage(pageViews.get(1));
        }
        
    }
    
    /**
     * Activity onStart
     * 
     */
    @Override
    protected void onStart()
    {
        super.onStart();
    }
    
    /**
     * Activity onResume
     * 
     */
    @Override
    protected void onResume()
    {
        super.onResume();
    }
    
    /**
     * Repaints the check boxes of the last sort popup from the three sort flags and forces the
     * flags down to a single choice. Each branch clears the others, so the first set flag in the
     * order level, occurrence time, clear time wins. For example, with level and clear time both
     * set, level stays and clear time is cleared. It does nothing before a popup has been created,
     * since the box views come from the popup.
     */
    private void updateSortCheckBoxes()
    {
        if (sortPopup != null)
        {
            if (levelSortChecked)
            {
                levelSortCheck.setBackgroundResource(R.drawable.check_box_select);
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                
                // Setting the chosen flag again is harmless; clearing the other two is what makes
                // the later branches skip.
                levelSortChecked = true;
                occTimeSortChecked = false;
                clearTimeSortChecked = false;
            }
            if (occTimeSortChecked)
            {
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
                levelSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                
                occTimeSortChecked = true;
                levelSortChecked = false;
                clearTimeSortChecked = false;
            }
            if (clearTimeSortChecked)
            {
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
                levelSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                
                clearTimeSortChecked = true;
                levelSortChecked = false;
                occTimeSortChecked = false;
            }
        }
    }
    
    /**
     * Turns the downloaded warning list into rows in alarmList, then sorts them and posts message
     * 0 with the count in arg1. Entries with an empty warn id or reason id are skipped. When the
     * database holds exactly one matching record, its name, ids and times fill the row, and
     * manual_clear is "true" only when the record's unit is "ADMC". Any other entry keeps its raw
     * ids and a "NULL" name, and is added only when its level is "1", "2" or "3".
     */
    private void parseAlarms(List<WarnInfo> warnInfoList)
    {
        if (warnInfoList == null)
        {
            return;
        }
        
        int size = warnInfoList.size();
      
        for (int i = 0; i < size; i++)
        {
            if (TextUtils.isEmpty(warnInfoList.get(i).getWarnId())
                || TextUtils.isEmpty(warnInfoList.get(i).getReasonId()))
            {
                continue;
            }
            
            int alarmId = Integer.parseInt(warnInfoList.get(i).getWarnId());
            int reasonId = Integer.parseInt(warnInfoList.get(i).getReasonId());
            long occurredTime = Long.parseLong(warnInfoList.get(i).getStartTime());
            String alarmLevel = warnInfoList.get(i).getWarnName();
            String faultId = warnInfoList.get(i).getExtraArg();
            
            // An empty fault id and "0" are both stored as the empty string.
            if (TextUtils.isEmpty(faultId) || "0".equals(faultId))
            {
                faultId = "";
            }
            String warnNo = warnInfoList.get(i).getWarnNo();
            List<SettingBean> alarmInfoList;
            if (mAlarmService != null)
            {
                // Current alarms pass 0L as the last argument here, whereas historyAlarmTask
                // passes the parsed end time.
                alarmInfoList = mAlarmService.getAlarmList(alarmId, reasonId, occurredTime, 0L);
            }
            else
            {
                alarmInfoList = new ArrayList<SettingBean>();
            }
            
            // Only a unique match is used. Zero or several matching records fall through to the
            // raw row below.
            if (alarmInfoList != null && 1 == alarmInfoList.size())
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                curMap.put("alarm_id", "" + alarmInfoList.get(0).getType());
                curMap.put("reason_id", "" + alarmInfoList.get(0).getAddress());
                curMap.put("alarm_name", alarmInfoList.get(0).getName());
                // The record's min value fills occured_time and its max value fills clear_time;
                // the level always comes from the downloaded entry.
                curMap.put("occured_time", alarmInfoList.get(0).getMinValue());
                curMap.put("alarm_level", "" + alarmLevel);
                curMap.put("clear_time", "" + alarmInfoList.get(0).getMaxValue());
                // set manual clearFile value
                if (!TextUtils.isEmpty(alarmInfoList.get(0).getUnit()) && alarmInfoList.get(0)
                    .getUnit()
                    .equals("ADMC"))
                {
                    curMap.put("manual_clear", "true");
                }
                else
                {
                    curMap.put("manual_clear", "false");
                }
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false");
                curMap.put("fault_id", faultId);
                alarmList.add(curMap);
            }
            else
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                curMap.put("alarm_id", "" + alarmId);
                curMap.put("reason_id", "" + reasonId);
                curMap.put("alarm_name", "NULL");
                curMap.put("occured_time", AttrRangeService.formatDateTime(occurredTime));
                
                curMap.put("alarm_level", alarmLevel);
                curMap.put("clear_time", "0");
                curMap.put("manual_clear", "false");
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false");
                curMap.put("fault_id", faultId);
                // Unmatched entries are dropped unless their level is one of "1", "2" or "3",
                // while matched entries are added whatever their level.
                if ("1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel)
                        || "3".equalsIgnoreCase(alarmLevel))
                {
                    alarmList.add(curMap);
                }
            }
        }
        
        // The sort runs on the worker before the message is sent, so the UI thread only copies
        // rows that are already ordered.
        sortAlarmList();
        
        Message msgVal = new Message();
        LogUtils.logInfo("listItemTemp###4444#############" + alarmList.size());
        msgVal.arg1 = alarmList.size();
        msgVal.what = 0;
        
        if (uiHandler != null)
        {
            uiHandler.sendMessage(msgVal);
        }
        
    }
    
    /**
     * Applies the active sort to alarmList. If more than one flag is set, occurrence time wins
     * over level and level over clear time. With no flag set, the download order is kept.
     */
    private void sortAlarmList()
    {
        if (occTimeSortChecked)
        {
            Collections.sort(alarmList, new HistoryOccTimeComparator());
        }
        else if (levelSortChecked)
        {
            Collections.sort(alarmList, new HistoryLevelComparator());
        }
        else if (clearTimeSortChecked)
        {
            Collections.sort(alarmList, new HistoryClearTimeComparator());
        }
    }
    
    /**
     * Same choice of order as sortAlarmList, applied to autoAlarmList with the Auto comparators.
     */
    private void sortAutoAlarmList()
    {
        if (occTimeSortChecked)
        {
            Collections.sort(autoAlarmList, new AutoOccTimeComparator());
        }
        else if (levelSortChecked)
        {
            Collections.sort(autoAlarmList, new AutoLevelComparator());
        }
        else if (clearTimeSortChecked)
        {
            Collections.sort(autoAlarmList, new AutoClearTimeComparator());
        }
    }
    
    /**
     * One click handler for the header, the tabs, the date buttons, the sort button and its
     * options, cancel, clear, select-all and the query text. ClickDebouncer drops rapid repeats
     * before the view id is looked at.
     */
    @Override
    public void onClick(View view)
    {
        if (ClickDebouncer.isRapidClick())
        {
            return;
        }

        int vId = view.getId();
        if (vId == R.id.back_bt)
        {
            // resultChanged is set once any clear has finished, and the caller is then told with
            // result code 200.
            if (resultChanged)
            {
                setResult(200);
            }
           
            this.finish();
        }
        else if (vId == R.id.current_layout)
        {
            // A tab tap that arrives while sortPopupShowing is still true but the popup is no
            // longer on screen only clears that flag and is otherwise ignored.
            if (sortPopup != null && sortPopupShowing && !sortPopup.isShowing())
            {
                sortPopupShowing = false;
                return;
            }
            else
            {
                selectAllChecked = false;
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
                
                // Changing the page fires PageChangeListener, which reloads that page. The date
                // pickers are closed because their buttons are on the history page.
                pager.setCurrentItem(0);
                if (startDateDialog != null)
                {
                    startDateDialog.dismiss();
                }
                if (endDateDialog != null)
                {
                    endDateDialog.dismiss();
                }
            }
            
        }
        else if (vId == R.id.history_layout)
        {
            if (sortPopup != null && sortPopupShowing && !sortPopup.isShowing())
            {
                sortPopupShowing = false;
                return;
            }
            else
            {
                // Leaving the current page also ends select mode.
                setSelectMode(false);
                selectAllChecked = false;
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
                
                pager.setCurrentItem(1);
                if (startDateDialog != null)
                {
                    startDateDialog.dismiss();
                }
                if (endDateDialog != null)
                {
                    endDateDialog.dismiss();
                }
            }
            
        }
        else if (vId == R.id.history_layout)
        {
            if (startDateDialog == null)
            {
                showStartDatePicker();
            }
            else
            {
                if (startDateDialog.isShowing())
                {
                    startDateDialog.dismiss();
                }
                else
                {
                    showStartDatePicker();
                    startDateDialog.show();
                }
            }
            
        }
        else if (vId == R.id.start_date_bt)
        {
            // The picker is rebuilt on each opening, so it starts at the last confirmed start
            // date; a tap while it is showing closes it instead.
            if (startDateDialog == null)
            {
                showStartDatePicker();
            }
            else
            {
                if (startDateDialog.isShowing())
                {
                    startDateDialog.dismiss();
                }
                else
                {
                    showStartDatePicker();
                    startDateDialog.show();
                }
            }
        }
        else if (vId == R.id.end_date_bt)
        {
            if (endDateDialog == null)
            {
                showEndDatePicker();
            }
            else
            {
                if (endDateDialog.isShowing())
                {
                    endDateDialog.dismiss();
                }
                else
                {
                    showEndDatePicker();
                    endDateDialog.show();
                }
            }
        }
        else if (vId == R.id.sort_bt)
        {
            // InverterConfig's loading flag is true while the sort popup is open (showSortPopup
            // sets it and dismissal clears it), so the sort button toggles the popup.
            if (!InverterConfig.isLoadingFlag())
            {
                // show alarm sort
                showSortPopup();
            }
            else
            {
                dismissSortPopup();
            }
        }
        else if (vId == R.id.alarm_level_sort)
        {
            dismissSortPopup();
            // Choosing the sort that is already active does nothing. Otherwise queued sort tasks
            // of the other two kinds are removed first, so only the newest choice runs on the
            // worker.
            if (!levelSortChecked)
            {
                levelSortCheck.setBackgroundResource(R.drawable.check_box_select);
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                if (workerHandler != null)
                {
                    workerHandler.removeCallbacks(sortByClearTimeTask);
                    workerHandler.removeCallbacks(sortByOccTimeTask);
                    workerHandler.post(sortByLevelTask);
                }
                
                levelSortChecked = true;
                occTimeSortChecked = false;
                clearTimeSortChecked = false;
            }
        }
        else if (vId == R.id.occ_time_sort)
        {
        	
            dismissSortPopup();
            if (!occTimeSortChecked)
            {
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
                levelSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                if (workerHandler != null)
                {
                    workerHandler.removeCallbacks(sortByLevelTask);
                    workerHandler.removeCallbacks(sortByClearTimeTask);
                    workerHandler.post(sortByOccTimeTask);
                }
                
                // The branch runs only while occTimeSortChecked is false, so the XOR with true
                // sets it to true.
                occTimeSortChecked = occTimeSortChecked ^ true;
                levelSortChecked = false;
                clearTimeSortChecked = false;
            }
        }
        else if (vId == R.id.clear_time_sort)
        {
            dismissSortPopup();
            if (!clearTimeSortChecked)
            {
                clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
                levelSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                occTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
                if (workerHandler != null)
                {
                    workerHandler.removeCallbacks(sortByLevelTask);
                    workerHandler.removeCallbacks(sortByOccTimeTask);

                    workerHandler.post(sortByClearTimeTask);
                }
                
                clearTimeSortChecked = clearTimeSortChecked ^ true;
                levelSortChecked = false;
                occTimeSortChecked = false;
            }
        }
        else if (vId == R.id.cancel_bt)
        {
            // init clear alarm status
            setSelectMode(false);
            
            // Cancel leaves select mode and unflags every row. The message 2 sent below redraws
            // the list and, now that select mode is off, releases the pending flags so the
            // periodic refresh can resume.
            clearLayout.setVisibility(View.GONE);
            selectAllButton.setVisibility(View.GONE);

            if (displayList != null)
            {
                for (int i = 0; i < displayList.size(); i++)
                {
                    displayList.get(i).put("clear_flg", "false");
                }
            }
            
            if (selectAllChecked)
            {
                selectAllChecked = false;
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
            }
            
            // refresh ui
            if (uiHandler != null)
            {
                uiHandler.sendEmptyMessage(2);
            }
        }
        else if (vId == R.id.clear_alarm_bt)
        {
            // clear alarm

        	if (deviceStatus == statusOne)
            {
                // selectedCount is recounted from the row flags just before clearAlarmTask is
                // queued. The task itself reads clear_flg and manual_clear from the rows, not this
                // count.
                selectedCount = 0;
                updateSelectedCount();
                
                if (workerHandler != null)
                {
                    workerHandler.post(clearAlarmTask);
                }
                
            }
            else
            {
                ToastUtil.showToast(getString(R.string.disconnect_clear_alarm_fail));
            }
            
        }
        // select all or select
        else if (vId == R.id.sel_all_bt)
        {
            // Select-all toggles: each tap flags or unflags every row in displayList, including
            // rows that do not allow manual clearing.
            if (selectAllChecked)
            {
                // change to unselected button image
                selectAllChecked = false;
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));
                for (int i = 0; i < displayList.size(); i++)
                {
                    displayList.get(i).put("clear_flg", "false");
                }
            }
            else
            {
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.check_box_select));
                selectAllChecked = true;
                for (int i = 0; i < displayList.size(); i++)
                {
                    displayList.get(i).put("clear_flg", "true");
                }
            }
            
            // update count
            updateSelectedCount();
            // Only manual-clear rows are counted. If none qualifies, the box goes back to
            // unchecked and the user is told there is nothing to clear, although the rows keep
            // clear_flg "true".
            if (selectAllChecked && selectedCount == 0)
            {
                selectAllChecked = false;
                selectAllButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.icon_unselected));

                ToastUtil.showToast(getResources().getString(R.string.no_clear_alarm));
            }
            
            LogUtils.logInfo("REFUSH_VAL_MSG_NEW############");
            if (uiHandler != null)
            {
                uiHandler.sendEmptyMessage(9);
            }
            
        }
        else if (vId == R.id.txt_skip_layout) {
            // While the start text still holds the prompt string, the query is refused with a tip
            // whose confirm button opens the start date picker.
            if (getResources().getString(R.string.select_start_date).equals(startDateText.getText().toString().trim())) {
                TipDialog dialog = new TipDialog(
                    this,
                    getString(R.string.select_start_date),
                    false,
                    false) {
                    @Override
                    public void onPositiveClick() {
                        if (startDateDialog == null) {
                            showStartDatePicker();
                        } else {
                            if (startDateDialog.isShowing()) {
                                startDateDialog.dismiss();
                            } else {
                                showStartDatePicker();
                                startDateDialog.show();
                            }
                        }
                        super.onPositiveClick();
                    }
                };
                dialog.setCancelable(false);
                dialog.show();
            } else {
                // Any queued load is dropped first, so only this history query waits on the
                // worker. It reads the two date texts when it runs.
                if (workerHandler != null) {
                    workerHandler.removeCallbacks(currentAlarmTask);
                    workerHandler.removeCallbacks(historyAlarmTask);
                    workerHandler.post(historyAlarmTask);
                }
            }
        }
        else if (vId == R.id.skip_layout) {
            mSkipFlag = true;
            if (workerHandler != null)
            {
                // The refresh button queues a new current-alarm query in place of any load that is
                // still waiting.
                workerHandler.removeCallbacks(currentAlarmTask);
                workerHandler.removeCallbacks(historyAlarmTask);
                workerHandler.post(currentAlarmTask);
            }
        }
    }
    
    /**
     * Builds a new end date picker at the saved end date and shows it. On confirm, the chosen date
     * is compared with the start text. If the end would fall before the start, a message is shown
     * and nothing changes; otherwise endYear, endMonth and endDay are parsed from the picker's
     * date string and the end text is updated.
     */
    private void showEndDatePicker()
    {
        int dialogStyle = MyApplication.getDialogStyle();
        endDateDialog = new DatePickerDialog(context, endYear, endMonth, endDay, 11, dialogStyle);
        endDateDialog.setConfirmListener(new DialogInterface.OnClickListener()
        {
            
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String myEndStr = endDateDialog.getDateString();
                String myStartStr = startDateText.getText().toString().trim();
                
                // An empty start text is replaced by "0" before parsing, so the comparison still
                // has a value.
                if ("".equals(myStartStr))
                {
                    myStartStr = "0";
                }
                
                if (AttrRangeService.parseDate(myEndStr) - AttrRangeService.parseDate(myStartStr) < 0)
                {
                    ToastUtil.showToast(getResources().getString(R.string.start_over_end));
                }
                else
                {
                    // The date string is split on '-' and each part parsed as a number, so it must
                    // be year, month and day in that order. For example, "Y-03-05" gives month 3
                    // and day 5.
                    String[] curArr = endDateDialog.getDateString().split("-");
                    endYear = Integer.parseInt(curArr[0]);
                    endMonth = Integer.parseInt(curArr[1]);
                    endDay = Integer.parseInt(curArr[2]);
                    endDateText.setText(endDateDialog.getDateString());
                    LogUtils.logMessage(
                        "FaultActivity after setted of finish date:" + endDateDialog.getDateString());
                }
            }
        });
        endDateDialog.setBackListener(noopDialogListener);
        endDateDialog.show();
    }
    
    /**
     * Builds a new start date picker at the saved start date and shows it. On confirm, a start
     * later than the saved end is refused with a message. Otherwise the start fields and the start
     * text take the chosen date.
     */
    private void showStartDatePicker()
    {
        LogUtils.logInfo("FaultActivity before setted of start date：myStartYear:" + startYear
            + ",myStartMonthOfYear:" + startMonth + ",myStartDayOfMonth:" + startDay);
        int dialogStyle = MyApplication.getDialogStyle();
        startDateDialog = new DatePickerDialog(context, startYear, startMonth, startDay, 11, dialogStyle);
        startDateDialog.setConfirmListener(new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                String myStartStr = startDateDialog.getDateString();
                // The end date is rebuilt from the saved fields with two-digit month and day, so
                // month 3 and day 5 give "-03-05", the same form as the picker's string.
                String myEndStr = endYear + "-" + formatTwoDigits(endMonth) + "-"
                    + formatTwoDigits(endDay);
                
                if (AttrRangeService.parseDate(myStartStr) - AttrRangeService.parseDate(myEndStr) > 0)
                {
                    ToastUtil.showToast(getResources().getString(R.string.start_over_end));
                    return;
                }
                LogUtils.logInfo("FaultActivity after setted start date:" + myStartStr);
                
                String[] curArr = myStartStr.split("-");
                startYear = Integer.parseInt(curArr[0]);
                startMonth = Integer.parseInt(curArr[1]);
                startDay = Integer.parseInt(curArr[2]);
                startDateText.setText(myStartStr);
                
            }
        });
        startDateDialog.setBackListener(noopDialogListener);
        startDateDialog.show();
    }
    
    /**
     * Sets selectedCount to the number of rows where both manual_clear and clear_flg are "true".
     * For example, three flagged rows of which one allows manual clearing give 1. A missing key
     * counts as not set.
     */
    private void updateSelectedCount()
    {
        // update select alarm count
        selectedCount = 0;
        for (int i = 0; i < displayList.size(); i++)
        {
            Map<String, String> itemTmp = displayList.get(i);
            String manualClearTmp = itemTmp.get("manual_clear");
            String flagTmp = itemTmp.get("clear_flg");
            if (manualClearTmp != null && manualClearTmp.equals("true") && flagTmp != null
                && flagTmp.equals("true"))
            {
                selectedCount++;
            }
        }
        
    }
    
    /**
     * Sets up the current alarm page and starts loading its alarms.
     */
    private void initCurrentPage(View curView)
    {
        
        alarmCountText.setText("(0)");
        
        // set title
        titleText.setText(getResources().getString(R.string.current_alarms_title));
        skipText.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
        
        currentTitle.setTextColor(getResources().getColor(R.color.color_white));
        historyTitle.setTextColor(getResources().getColor(R.color.color_dark_gray));
        currentLayout.setBackgroundColor(getResources().getColor(R.color.color_blue));
        historyLayout.setBackgroundColor(getResources().getColor(R.color.color_light_gray));
        
        // The clear bar and its buttons live inside the current page view, so they are looked up
        // here. The onCreate path runs this method before any handler case uses them.
        clearLayout = (LinearLayout) curView.findViewById(R.id.clear_layout);
        
        cancelButton = (Button) curView.findViewById(R.id.cancel_bt);
        clearAlarmButton = (Button) curView.findViewById(R.id.clear_alarm_bt);
        
        currentListView = (ListView) curView.findViewById(R.id.current_alarm_list);
        
        // Entering the page resets select mode and the long-press pending flag, so fetchData is no
        // longer blocked by them.
        setSelectMode(false);
        setClearTimeSortPending(false);
        
        selectAllButton.setVisibility(View.GONE);
        clearLayout.setVisibility(View.GONE);
        
        cancelButton.setOnClickListener(this);
        clearAlarmButton.setOnClickListener(this);
        currentListView.setOnItemClickListener(new ItemClickListener());
        // The long press is wired only when MyApplication reports a connection at set-up time. It
        // enters select mode, shows select-all and the clear bar, flags the pressed row through
        // message 4, and sets clearTimeSortPending to hold off the periodic refresh.
        if (MyApplication.isConnectFlag())
        {
            currentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
            {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
                {
                    setClearTimeSortPending(true);
                    setSelectMode(true);
                    // 设置全选按钮可见
                    selectAllButton.setVisibility(View.VISIBLE);
                    // 选中点中的item
                    Message msg = new Message();
                    // obj "true" marks the pressed row as selected and arg1 carries its position
                    // for updateItemClearFlag.
                    msg.obj = "true";
                    msg.arg1 = position;
                    msg.what = 4;
                    if (uiHandler != null)
                    {
                        uiHandler.sendMessage(msg);
                    }
                    
                    // 显示清除按钮
                    clearLayout.setVisibility(View.VISIBLE);
                    
                    return true;
                }
            });
        }
        
        // Queued loads of either page are removed first, so only one current-alarm query is
        // waiting.
        if (workerHandler != null)
        {
            workerHandler.removeCallbacks(currentAlarmTask);
            workerHandler.removeCallbacks(historyAlarmTask);

            workerHandler.post(currentAlarmTask);
        }
    }
    
    /**
     * Sets up the history alarm page with a default range of the last year.
     */
    private void initHistoryPage(View view)
    {
        // 设置默认记录数
        alarmCountText.setText("(0)");
        
        // The query text in the header is shown only on the history page. History alarms are not
        // loaded until it is tapped.
        skipText.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);

        // 设置Title
        titleText.setText(getResources().getString(R.string.history_alarms_title));
        currentTitle.setTextColor(getResources().getColor(R.color.color_dark_gray));
        historyTitle.setTextColor(getResources().getColor(R.color.color_white));
        currentLayout.setBackgroundColor(getResources().getColor(R.color.color_light_gray));
        historyLayout.setBackgroundColor(getResources().getColor(R.color.color_blue));
        
        selectAllButton.setVisibility(View.GONE);
        
        historyListView = (ListView) view.findViewById(R.id.history_alarm_list);
        
        // start date button
        startDateButton = (ImageButton) view.findViewById(R.id.start_date_bt);
        
        // end date button
        endDateButton = (ImageButton) view.findViewById(R.id.end_date_bt);
        
        startDateText = (TextView) view.findViewById(R.id.start_data_tx);
        
        endDateText = (TextView) view.findViewById(R.id.end_data_tx);

        startDateText.setText(getResources().getString(R.string.select_start_date));
        startDateButton.setOnClickListener(this);
        endDateButton.setOnClickListener(this);
        
        // The default range is built as year-MM-DD text: startYear minus one with startMonth and
        // startDay for the start, and the end fields for the end. For year Y, month 3 and day 5
        // this gives "(Y-1)-03-05" to "Y-03-05". The start text overwrites the prompt string set
        // above.
        StringBuffer startDateStrTemp = new StringBuffer((startYear - 1) + "-");
        if (startMonth <= 9)
        {
            startDateStrTemp.append("0" + startMonth + "-");
        }
        else
        {
            startDateStrTemp.append(startMonth + "-");
        }
        if (startDay <= 9)
        {
            startDateStrTemp.append("0" + startDay);
        }
        else
        {
            startDateStrTemp.append(startDay);
        }
        
        StringBuffer curDateStrTemp = new StringBuffer(endYear + "-");
        if (endMonth <= 9)
        {
            curDateStrTemp.append("0" + endMonth + "-");
        }
        else
        {
            curDateStrTemp.append(endMonth + "-");
        }
        if (endDay <= 9)
        {
            curDateStrTemp.append("0" + endDay);
        }
        else
        {
            curDateStrTemp.append(endDay);
        }
        
        startDateText.setText(startDateStrTemp);
        endDateText.setText(curDateStrTemp);
        historyListView.setOnItemClickListener(new ItemClickListener());
    }
    
    /**
     * Inflates a fresh sort popup on each call and anchors it under sortLayout. It is marked open
     * through sortPopupShowing and InverterConfig's loading flag, and its dismiss listener clears
     * both. The options show the current sort flags through both the selected state and the check
     * box background. On the current-alarm page the clear-time option and its divider are hidden,
     * so only level and occurrence time can be picked there.
     */
    private void showSortPopup()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sort, null);
        LinearLayout mainLayout = (LinearLayout)layout.findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(mainLayout);
        levelSortCheck = (ImageView) layout.findViewById(R.id.alarm_level_sort_btn);
        
        occTimeSortCheck = (ImageView) layout.findViewById(R.id.occ_time_sort_btn);
        
        clearTimeSortCheck = (ImageView) layout.findViewById(R.id.clear_time_sort_btn);
        
        levelSortLayout = (LinearLayout) layout.findViewById(R.id.alarm_level_sort);
        
        occTimeSortLayout = (LinearLayout) layout.findViewById(R.id.occ_time_sort);
        
        clearTimeSortLayout = (LinearLayout) layout.findViewById(R.id.clear_time_sort);
        
        LinearLayout divid = (LinearLayout) layout.findViewById(R.id.sort_divider);
        levelSortLayout.setOnClickListener(this);
        occTimeSortLayout.setOnClickListener(this);
        clearTimeSortLayout.setOnClickListener(this);
        
        if (levelSortChecked)
        {
            levelSortCheck.setSelected(true);
        }
        if (occTimeSortChecked)
        {
            occTimeSortCheck.setSelected(true);
        }
        if (clearTimeSortChecked)
        {
            clearTimeSortCheck.setSelected(true);
        }
        
        sortPopup = new DelayedDismissPopupWindow(this);
        sortPopup.setBackgroundDrawable(new BitmapDrawable());
        sortPopup.setTouchable(true);
        sortPopup.setOutsideTouchable(true);
        sortPopup.setContentView(layout);
        sortPopup.setWidth(LayoutParams.WRAP_CONTENT);
        sortPopup.setHeight(LayoutParams.WRAP_CONTENT);
        sortPopupShowing = true;
        // The vertical offset of -3 is scaled through LayoutUtil, so the popup sits slightly over
        // the bottom edge of sortLayout on every screen size.
        sortPopup.showAsDropDown(sortLayout, 0, LayoutUtil.scaleSize(-3));
        
        sortPopup.setOnDismissListener(new PopupWindow.OnDismissListener()
        {
            
            @Override
            public void onDismiss()
            {
                sortPopupShowing = false;
                InverterConfig.setLoadingFlag(false);
            }
        });
        LayoutUtil.adaptLayout(mainLayout);
        sortPopup.update();
        // From here on, the back key, touches on the activity, page changes and list taps first
        // close the popup while this flag is set.
        InverterConfig.setLoadingFlag(true);
        
        if (levelSortChecked)
        {
            levelSortCheck.setBackgroundResource(R.drawable.check_box_select);
        }
        else
        {
            levelSortCheck.setBackgroundResource(R.drawable.check_box_normal);
        }
        if (occTimeSortChecked)
        {
            occTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
        }
        else
        {
            occTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
        }
        if (clearTimeSortChecked)
        {
            clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_select);
        }
        else
        {
            clearTimeSortCheck.setBackgroundResource(R.drawable.check_box_normal);
        }
        
        // pager.getCurrentItem() 0 is the current-alarm page.
        if (pager.getCurrentItem() == 0)
        {
            clearTimeSortLayout.setVisibility(View.GONE);
            divid.setVisibility(View.GONE);
        }
        
    }
    
    private void dismissLoading()
    {
        if (ProgressUtil.isShowing())
        {
            ProgressUtil.hideProgress();
        }
    }
    
    /**
     * Stops background work before dropping references. Queued tasks are removed, the worker
     * looper is quit and workerHandler is set to null, so later posts are skipped by their null
     * checks. All queued uiHandler messages are removed before uiHandler is set to null, so no
     * worker result reaches views that are being released.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (workerHandler != null)
        {
            workerHandler.removeCallbacks(currentAlarmTask);
            workerHandler.removeCallbacks(historyAlarmTask);
            workerHandler.removeCallbacks(sortByClearTimeTask);
            workerHandler.removeCallbacks(sortByLevelTask);
            workerHandler.removeCallbacks(sortByOccTimeTask);
            // quit stops the looper; a Runnable that is already running goes on to its end and
            // finds uiHandler null when it tries to report.
            workerHandler.getLooper().quit();
            workerHandler = null;
        }
        if (uiHandler != null)
        {
            uiHandler.removeMessages(MSG_EQP_READY);
            uiHandler.removeMessages(0);
            uiHandler.removeMessages(1);
            // Every other queued message is removed as well, so none is delivered after this
            // point.
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
            
        }
        
        if (mAlarmService != null)
        {
            // release is called on the service, and the field is set to null, which parseAlarms
            // and the item click handler check before using it.
            mAlarmService.release();
            mAlarmService = null;
        }
        if (startDateDialog != null && startDateDialog.isShowing())
        {
            startDateDialog.dismiss();
        }
        if (endDateDialog != null && endDateDialog.isShowing())
        {
            endDateDialog.dismiss();
        }
        startDateDialog = null;
        endDateDialog = null;
        
        pager = null;
        backButton = null;
        currentLayout = null;
        historyLayout = null;
        currentTitle = null;
        historyTitle = null;
        startDateButton = null;
        endDateButton = null;
        startDateText = null;
        endDateText = null;
        sortButton = null;
        titleText = null;
        sortPopup = null;
        levelSortCheck = null;
        occTimeSortCheck = null;
        clearTimeSortCheck = null;
        calendar = null;
        currentListView = null;
        historyListView = null;
        
        if (alarmList != null)
        {
            alarmList.clear();
        }
        
        if (displayList != null)
        {
            displayList.clear();
        }
        currentAdapter = null;
        pageViews = null;
        mainLayout = null;
        sortLayout = null;
        sortPopup = null;
        // Undoes the flag set in onCreate.
        MyApplication.setSmartLoggerFlag(false);
    }
    
    /**
     * Pads values below 10 with a leading zero: 7 gives "07" and 12 gives "12".
     */
    private String formatTwoDigits(int intTmp)
    {
        return (intTmp < 10
            ? "0"
            : "") + intTmp;
    }
    
    /**
     * Only the first press of back is handled. It closes the sort popup when it is open; otherwise
     * it finishes the activity, reporting result 200 if any alarm was cleared.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // 返回
        if (KeyEvent.KEYCODE_BACK == keyCode && event.getRepeatCount() == 0)
        {
            if (InverterConfig.isLoadingFlag() && sortPopup != null)
            {
                dismissSortPopup();
            }
            else
            {
                if (resultChanged)
                {
                    setResult(200);
                }
                
                this.finish();
            }
        }
        
        // Back is reported as handled; other keys get the default handling.
        return KeyEvent.KEYCODE_BACK == keyCode || super.onKeyDown(keyCode, event);
    }
    
    /**
     * Refills displayList in place from alarmList. The list object is kept instead of replaced
     * because both adapters were built over it.
     */
    private void copyAlarmsToDisplay()
    {
        List<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
        
        if (alarmList != null)
        {
            // ArrayList.clone is shallow, so both lists end up sharing the same row maps. A
            // clear_flg written through one list is visible in the other.
            tmp = (ArrayList<HashMap<String, String>>) alarmList.clone();
        }
        
        if (displayList != null)
        {
            displayList.clear();
        }
        else
        {
            displayList = new ArrayList<HashMap<String, String>>();
        }
        
        if (tmp != null)
        {
            for (int i = 0; i < tmp.size(); i++)
            {
                displayList.add(tmp.get(i));
            }
        }
    }
    
    /**
     * Same as copyAlarmsToDisplay, but fed from autoAlarmList.
     */
    private void copyAutoAlarmsToDisplay()
    {
        List<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
        
        if (autoAlarmList != null)
        {
            tmp = (ArrayList<HashMap<String, String>>) autoAlarmList.clone();
        }
        
        if (displayList != null)
        {
            displayList.clear();
        }
        else
        {
            displayList = new ArrayList<HashMap<String, String>>();
        }
        
        if (tmp != null)
        {
            for (int i = 0; i < tmp.size(); i++)
            {
                displayList.add(tmp.get(i));
            }
        }
    }
    
    /**
     * The reverse copy: refills alarmList from displayList, so worker tasks (sorts, clear,
     * selection toggle) start from what is on screen. The snapshot is taken before the target list
     * is cleared.
     */
    private void copyDisplayToAlarms()
    {
        List<HashMap<String, String>> tmp = new ArrayList<HashMap<String, String>>();
        
        if (displayList != null)
        {
            tmp = (ArrayList<HashMap<String, String>>) displayList.clone();
        }
        
        if (alarmList != null)
        {
            alarmList.clear();
        }
        else
        {
            alarmList = new ArrayList<HashMap<String, String>>();
        }
        
        if (tmp != null)
        {
            for (int i = 0; i < tmp.size(); i++)
            {
                alarmList.add(tmp.get(i));
            }
        }
    }
    
    /**
     * Serves the two page views from pageViews (index 0 current, 1 history) through the View-based
     * PagerAdapter callbacks. Nothing is saved or restored.
     */
    class AlarmPagerAdapter extends PagerAdapter
    {
        @Override
        public int getCount()
        {
            return pageViews.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // instantiateItem returns the page view itself, so identity is the right test.
            return view == object;
        }
        
        /**
         * destroyItem
         * 
         */
        @Override
        public void destroyItem(View container, int position, Object object)
        {
            ((ViewPager) container).removeView(pageViews.get(position));
        }
        
        /**
         * instantiateItem
         * 
         */
        @Override
        public Object instantiateItem(View container, int position)
        {
            ((ViewPager) container).addView(pageViews.get(position));
            return pageViews.get(position);
        }
        
        @Override
        public void finishUpdate(View container)
        {
            
        }
        
        @Override
        public Parcelable saveState()
        {
            return null;
        }
        
        @Override
        public void restoreState(Parcelable state, ClassLoader loader)
        {
            
        }
        
        @Override
        public void startUpdate(View container)
        {
            
        }
        
    }
    
    /**
     * Reacts to page selection only; scroll callbacks are ignored.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener
    {
        
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            
        }
        
        /**
         * Resets and reloads the page that was selected. The other page's adapter is dropped,
         * displayList is emptied and queued loads are cancelled before the page is set up again.
         * The current page's set-up queues a fresh query, while the history page waits for the
         * query text. If a sort popup has ever been shown, the sort flags are reset to occurrence
         * time for the current page and to clear time for history.
         */
        @Override
        public void onPageSelected(int pageInt)
        {
            LogUtils.logInfo("onPageSelected##############pageInt:" + pageIndex);
            
            if (sortPopup != null && InverterConfig.isLoadingFlag())
            {
                dismissSortPopup();
            }
            
            View view = pageViews.get(pageInt);
            
            pageIndex = pageInt;
            
            if (pageInt == 0)
            {
                LogUtils.reportSuccess("come into currentAlarm");
                
                // Dropping historyAdapter makes showHistoryAlarms create and attach a new one on
                // the next history load.
                historyAdapter = null;
                
                if (displayList != null)
                {
                    displayList.clear();
                }
                
                if (workerHandler != null)
                {
                    workerHandler.removeCallbacks(historyAlarmTask);
                    workerHandler.removeCallbacks(currentAlarmTask);
                }
                
                // 重新加载current alarm
                LogUtils.logInfo("################currentPageInit");
                initCurrentPage(view);
                alarmCountText.setText("(0)");
                
                if (sortPopup != null)
                {
                    // Without a popup the flags keep their previous values, which sortAlarmList
                    // then applies to the new query.
                    levelSortChecked = false;
                    occTimeSortChecked = true;
                    clearTimeSortChecked = false;
                }
                
            }
            else if (1 == pageInt)
            {
                LogUtils.reportSuccess("come into HISAlarm");
                
                // The flags are reset before the list is emptied. Because the rows are shared with
                // alarmList, this also unflags them there.
                if (displayList != null)
                {
                    for (int i = 0; i < displayList.size(); i++)
                    {
                        displayList.get(i).put("clear_flg", "false");
                    }
                }
                
                currentAdapter = null;
                
                if (displayList != null)
                {
                    displayList.clear();
                }
                
                if (workerHandler != null)
                {
                    workerHandler.removeCallbacks(historyAlarmTask);
                    workerHandler.removeCallbacks(currentAlarmTask);
                }
                
                // 重新加载history alarm
                LogUtils.logInfo("################historyPageInit");
                initHistoryPage(view);
                alarmCountText.setText("(0)");
                
                if (sortPopup != null)
                {
                    levelSortChecked = false;
                    occTimeSortChecked = false;
                    clearTimeSortChecked = true;
                }
                
            }
            
        }
        
        @Override
        public void onPageScrollStateChanged(int state)
        {
            
        }
    }
    
    /**
     * Used by both lists. While the sort popup is open, a tap only closes it. In select mode a tap
     * toggles the row's clear flag through message 4. Otherwise it opens AlarmDetailActivity for
     * the row, with details from the database record when one exists.
     */
    class ItemClickListener implements AdapterView.OnItemClickListener
    {
        
        @SuppressWarnings("unchecked")
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            if (ClickDebouncer.isRapidClick())
            {
                return;
            }
            
            SettingBean alarm = null;
            
            boolean isCurrentAlarm = false;
            LogUtils.logInfo(
                "onItemClick:" + InverterConfig.isLoadingFlag() + ",isShow:" + sortPopupShowing);
            
            // The popup check comes before the select-mode check, so a tap meant to close the
            // popup never toggles a row.
            if (sortPopup != null && InverterConfig.isLoadingFlag())
            {
                dismissSortPopup();
                return;
            }
            
            if (sortPopupShowing)
            {
                return;
            }
            
            // Flags change through message 4 on the UI handler, so the count and the clear button
            // update in the same step as the flag.
            if (selectMode)
            {
                // set list flag
                copyDisplayToAlarms();
                
                // The flag is read from alarmList right after it was refilled from displayList.
                // The rows are shared, so this is the value on screen.
                String curRow = alarmList.get(position).get("clear_flg");
                Message msg = new Message();
                if (curRow != null && curRow.equals("true"))
                {
                    msg.obj = "false";
                }
                else
                {
                    msg.obj = "true";
                }
                msg.arg1 = position;
                msg.what = 4;
                if (uiHandler != null)
                {
                    uiHandler.sendMessage(msg);
                }
                
                // show listview detail info
            }
            else
            {
                HashMap<String, String> listItem = null;
                // isCurrentAlarm is true only for rows opened from page 0, and it is passed on to
                // the detail page.
                if (pager.getCurrentItem() == 0)
                {
                    listItem = (HashMap<String, String>) (currentListView.getItemAtPosition(position));
                    isCurrentAlarm = true;
                }
                else if (1 == pager.getCurrentItem())
                {
                    listItem = (HashMap<String, String>) (historyListView.getItemAtPosition(position));
                }
                
                if (listItem != null)
                {
                    int alarmID = Integer.valueOf(listItem.get("alarm_id"));
                    int reasonID = Integer.valueOf(listItem.get("reason_id"));
                    String faultID = listItem.get("fault_id");
                    String occurredTime = listItem.get("occured_time");
                    String clearTime = listItem.get("clear_time");
                    String alarmName = listItem.get("alarm_name");
                    String alarmLevel = listItem.get("alarm_level");
                    
                    if (mAlarmService != null)
                    {
                        alarm = mAlarmService.getAlarmDetail(alarmID, reasonID);
                        // A non-blank name from the row replaces the database name, so names read
                        // from device registers reach the detail page.
                        if (alarm != null && alarmName != null && !TextUtils.isEmpty(alarmName.trim()))
                        {
                            alarm.setName(alarmName);
                        }
                    }
                    
                    LogUtils.logInfo("onItemClick mDeviceInfo:" + String.valueOf(mDeviceInfo));
                    
                    if (alarm != null)
                    {
                        // If the record's length field is not 1, 2 or 3, the detail page gets the
                        // row's own values with "NA" as suggestion and reason. For 1, 2 or 3 it
                        // gets the database name and ids, the step as suggestion, the default
                        // value as reason and the order field.
                        if (!"1".equalsIgnoreCase("" + alarm.getLength())
                            && !"2".equalsIgnoreCase("" + alarm.getLength())
                                && !"3".equalsIgnoreCase("" + alarm.getLength()))
                        {
                            Intent intent = new Intent(FaultActivity.this, AlarmDetailActivity.class);
                            intent.putExtra("device_info", mDeviceInfo);
                            intent.putExtra("alarm_name", listItem.get("alarm_name"));
                            intent.putExtra("alarm_id", listItem.get("alarm_id"));
                            intent.putExtra("reason_id", listItem.get("reason_id"));
                            intent.putExtra("alarm_level", alarmLevel);
                            intent.putExtra("occured_time", listItem.get("occured_time"));
                            intent.putExtra("clear_time", listItem.get("clear_time"));
                            intent.putExtra("suggestion", "NA");
                            intent.putExtra("occur_reason", "NA");
                            intent.putExtra("is_current_alarm", isCurrentAlarm);
                            intent.putExtra("fault_id", faultID);
                            startActivity(intent);
                        } else {
							Intent intent = new Intent(
									FaultActivity.this,
									AlarmDetailActivity.class);

							intent.putExtra("device_info", mDeviceInfo);
							intent.putExtra("alarm_name", alarm.getName());
							intent.putExtra("alarm_id", "" + alarm.getType());
							intent.putExtra("reason_id", ""
									+ alarm.getAddress());
							intent.putExtra("alarm_level", alarmLevel);
							intent.putExtra("occured_time", occurredTime);
							intent.putExtra("clear_time", clearTime);
							intent.putExtra("suggestion", alarm.getStep());
							intent.putExtra("occur_reason", alarm.getDefaultValue());
							intent.putExtra("is_current_alarm", isCurrentAlarm);
							intent.putExtra("fault_id", faultID);
							intent.putExtra("isDynamicAdaptation",alarm.getOrder());
							startActivity(intent);
						}
                    }
                    else
                    {
                        // Nothing opens when the database has no record for the two ids.
                        LogUtils.logInfo("FaultActivity db no data,alarmID:" + alarmID + ",reasonID:"
                            + reasonID);
                    }
                }
                else
                {
                    LogUtils.logNotice("FaultActivity onItemClickListener map is null");
                }
            }
            
        }
        
    }
    
    /**
     * Runs on the worker when the history query starts. It waits for historyLoading to clear,
     * converts the two date texts to epoch-second strings and downloads file "0xA2" for that
     * range. alarmList is built as in parseAlarms, except that clear times are parsed too and
     * unmatched rows get a formatted clear time. Success posts message 1, and a single entry
     * carrying an error message posts message 3. Any exception is logged and ends the load without
     * a message.
     */
    Runnable historyAlarmTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data),false);
            int index = 0;
            
            // Waits up to 200 × 50 ms = 10 s. After that, historyLoading is forced false and
            // sending is re-enabled so the query can go ahead.
            while (isHistoryLoading() && index < 200)
            {
                LogUtils.logInfo("wait current alarm get");
                
                InverterConfig.setLoading(false, 1125);
                index++;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait current alarm get run end:" + e.getMessage());
                }
                
                if (index >= 200)
                {
                    LogUtils.logInfo("wait current alarm get run end over 10s,");
                    setHistoryLoading(false);
                    MyApplication.setCanSend(true);
                }
            }
            try
            {
                
                String startDateStr = startDateText.getText().toString();
                String endDateStr = endDateText.getText().toString();
                
                // The last argument is 0 for the start date and 1 for the end date.
                String startUtcStr = HexConvertUtil.timeRangeToEpochSeconds(startDateStr, 30, 0);
                String endUtcStr = HexConvertUtil.timeRangeToEpochSeconds(endDateStr, 30, 1);
                alarmList.clear();
                com.huawei.pv.inverterapp.update.DeviceInfo downloadParams =
                    new com.huawei.pv.inverterapp.update.DeviceInfo(
                    startUtcStr,
                    endUtcStr);
                // The download runs on the worker thread and returns the raw file bytes, which
                // ResponseParser turns into WarnInfo entries.
                byte[] data = FileTransfer.downloadFile(FaultActivity.this, "0xA2", downloadParams);
                List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(data, false);
                boolean isSuccess = true;
                WarnInfo errWarnInfo = null;
                // A one-entry result whose register data holds an error message counts as a failed
                // download, not as an alarm.
                if (1 == warnInfoList.size())
                {
                    errWarnInfo = warnInfoList.get(0);
                    if (errWarnInfo != null)
                    {
                        RegisterData registerData = errWarnInfo.getRegisterData();
                        if (registerData != null)
                        {
                            if (registerData.getErrMsg() != null)
                            {
                                isSuccess = false;
                            }
                        }
                    }
                }
                int size = warnInfoList.size();
                LogUtils.logInfo("historyWarnList:" + warnInfoList.size() + ",histroy_success:" + isSuccess);
            
                if (isSuccess)
                {
                    for (int i = 0; i < size; i++)
                    {
                        // Entries whose id or time fields do not parse are skipped, so the rest
                        // of the load goes on.
                        int alarmID;
                        int reasonID;
                        long occurredTime;
                        long clearTime;
                        try
                        {
                            alarmID = Integer.parseInt(warnInfoList.get(i).getWarnId());
                            reasonID = Integer.parseInt(warnInfoList.get(i).getReasonId());
                            occurredTime = Long.parseLong(warnInfoList.get(i).getStartTime());
                            clearTime = Long.parseLong(warnInfoList.get(i).getEndTime());
                        }
                        catch (NumberFormatException e)
                        {
                            LogUtils.logInfo("History Alarm skip entry: " + e.getMessage());
                            continue;
                        }
                        String faultId = warnInfoList.get(i).getExtraArg();
                        if (TextUtils.isEmpty(faultId) || "0".equals(faultId))
                        {
                            faultId = "";
                        }
                        String alarmLelvel = warnInfoList.get(i).getWarnName();
                        String warnNo = warnInfoList.get(i).getWarnNo();
                        // get alarm info
                        List<SettingBean> alarmInfoList = mAlarmService.getAlarmList(
                            alarmID,
                            reasonID,
                            occurredTime,
                            clearTime);
                        // Matched history rows get no manual_clear, clear_flg or warn_no keys, and
                        // updateSelectedCount treats the missing keys as not set.
                        if (alarmInfoList != null && 1 == alarmInfoList.size())
                        {
                            HashMap<String, String> curMap = new HashMap<String, String>();
                            curMap.put("alarm_id", "" + alarmInfoList.get(0).getType());
                            curMap.put("reason_id", "" + alarmInfoList.get(0).getAddress());
                            curMap.put("alarm_name", "" + alarmInfoList.get(0).getName());
                            curMap.put("occured_time", "" + alarmInfoList.get(0).getMinValue());
                            curMap.put("alarm_level", "" + alarmLelvel);
                            curMap.put("clear_time", "" + alarmInfoList.get(0).getMaxValue());
                            curMap.put("fault_id", faultId);
                            
                            // For alarm ids 1107 to 1114, the level and name come from device
                            // registers as "level|name" text, so "A|B" gives level "A" and name
                            // "B". Text with only one field is ignored here.
                            if (alarmID >= 1107 && alarmID <= 1114)
                            {
                                String alarmText = loadAlarmText(alarmID);
                                
                                if (!"".equals(alarmText))
                                {
                                    String[] arryData = alarmText.split("\\|");
                                    if (arryData.length > 1)
                                    {
                                        curMap.put("alarm_name", arryData[1]);
                                        curMap.put("alarm_level", arryData[0]);
                                    }
                                }
                            }
                            
                            LogUtils.logInfo("alarm_level_2 == " + alarmInfoList.get(0).getLength());
                            alarmList.add(curMap);
                        }
                        else
                        {
                            HashMap<String, String> curMap = new HashMap<String, String>();
                            curMap.put("alarm_id", "" + alarmID);
                            curMap.put("reason_id", "" + reasonID);
                            curMap.put("alarm_name", "NULL");
                            curMap.put("occured_time", AttrRangeService.formatDateTime(occurredTime));
                            curMap.put("alarm_level", alarmLelvel);
                            curMap.put("clear_time", AttrRangeService.formatDateTime(clearTime));
                            curMap.put("manual_clear", "false");
                            curMap.put("warn_no", warnNo);
                            curMap.put("clear_flg", "false"); // default
                            curMap.put("fault_id", faultId);
                            // As for current alarms, unmatched history entries are kept only at
                            // levels "1", "2" and "3".
                            if ("1".equalsIgnoreCase(alarmLelvel) || "2".equalsIgnoreCase(alarmLelvel)
                                    || "3".equalsIgnoreCase(alarmLelvel))
                            {
                                alarmList.add(curMap);
                            }
                        }
                    }
                    
                    sortAlarmList();
                    
                    Message msgVal = new Message();
                    msgVal.arg1 = alarmList.size();
                    msgVal.what = 1;
                    if (uiHandler != null)
                    {
                        uiHandler.sendMessage(msgVal);
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        Message msgVal = uiHandler.obtainMessage();
                        msgVal.obj = errWarnInfo.getRegisterData().getErrMsg();
                        msgVal.what = 3;
                        msgVal.sendToTarget();
                    }
                }
                
            }
            catch (Exception e)
            {
                LogUtils.logInfo("History Alarm: " + e.getMessage());
            }
            // Runs after success, failure and exceptions alike, so the progress dialog opened at
            // the start is always closed.
            ProgressUtil.hideProgress();    
        }
    };
    
    /**
     * Runs on the worker to load the current alarms. It sets faultRunning, stops the periodic
     * refresh, then waits while each of four other activities reports itself busy, up to 20 × 500
     * ms = 10 s each, clearing that activity's flag on timeout. The query then goes through
     * queryCurrentAlarms while MyApplication reports updating, and through
     * queryCurrentAlarmsSingle otherwise. faultRunning is cleared later by the UI handler.
     */
    Runnable currentAlarmTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            setFaultRunning(true);
            LogUtils.logInfo("beforeAlarmNo:" + beforeAlarmNo + "alarmNo:" + currentAlarmSerialNo);
            
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data),false);
            
            // Stopping the periodic refresh keeps fetchData from querying at the same time.
            // Messages 0, 3 and 7 schedule it again on the current page.
            stopAutoRefresh();
            int iNum = 0;

            while (FunctionListActivity.isAlarmVisible() && iNum < 20)
            {
                InverterConfig.setLoading(false, 120);
                
                iNum++;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait FunctionListActivity run end" + e.getMessage());
                }
                
                if (iNum >= 20)
                {
                    LogUtils.logInfo("wait FunctionListActivity run end over 10s");
                    FunctionListActivity.setAlarmVisible(false);
                    MyApplication.setCanSend(true);
                }
                
            }
            iNum = 0;
            
            while (InverterateMainActivity.onShow2() && iNum < 20)
            {
                
                InverterConfig.setLoading(false, 121);
                iNum++;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait InverterateMainActivity run end" + e.getMessage());
                }
                
                if (iNum >= 20)
                {
                    LogUtils.logInfo("wait InverterateMainActivity run end over 10s");
                    InverterateMainActivity.setRefreshing(false);
                    MyApplication.setCanSend(true);
                }
                
            }

            iNum = 0;
            
            while (EnergyChartActivity.isLoadingData() && iNum < 20)
            {
                
                InverterConfig.setLoading(false, 122);
                iNum++;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end" + e.getMessage());
                }
                
                if (iNum >= 20)
                {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                    EnergyChartActivity.setLoadingData(false);
                    MyApplication.setCanSend(true);
                }
                
            }

            iNum = 0;
            
            while (PIDMainActivity.onShow2() && iNum < 20)
            {
                
                InverterConfig.setLoading(false, 123);
                iNum++;
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait PIDMainActivity run end" + e.getMessage());
                }
                
                if (iNum >= 20)
                {
                    LogUtils.logInfo("wait PIDMainActivity run end over 10s");
                    PIDMainActivity.setActive(false);
                    MyApplication.setCanSend(true);
                }
                
            }

            InverterConfig.setLoading(true, 124);
            
            // Both branches download the same "0xA1" file; the updating branch adds device
            // parameters and filters the rows by device.
            if (MyApplication.isUpdating())
            {
                queryCurrentAlarms();
            }
            else
            {
                queryCurrentAlarmsSingle();
            }

            setHistoryLoading(false);
        }
    };
    
    /**
     * Runs on the worker after the clear button. It waits up to 200 × 50 ms = 10 s for
     * faultRunning to clear, then copies displayList into alarmList. For each row whose
     * manual_clear and clear_flg are both "true", it writes the row's ids to the clear register.
     * Rows cleared successfully are removed, failed rows stay and show the device's error text,
     * and message 5 then rebuilds the list.
     */
    Runnable clearAlarmTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            int iNum = 0;
            
            while (isFaultRunning() && iNum < 200)
            {
                InverterConfig.setLoading(false, 126);
                
                iNum++;
                try
                {
                    Thread.sleep(50);
                }
                catch (InterruptedException e)
                {
                    LogUtils.logInfo("sleep wait FaultActivity run end" + e.getMessage());
                }
                
                if (iNum >= 200)
                {
                    LogUtils.logInfo("wait FaultActivity run end over 10s");
                    setFaultRunning(false);
                }
            }
            
            InverterConfig.setLoading(true, 338);
            MyApplication.setCanSend( true);
            LogUtils.logInfo("clearAlarmRun########send clear fault command");
            
            ProgressUtil.showProgress(getResources().getString(R.string.clear_alarm), true);
            // Starting from the on-screen rows makes the flags set by the user the ones that are
            // read below.
            copyDisplayToAlarms();
            
            RegisterWriter writer = new RegisterWriter();
            
            LogUtils.logMessage("send clear fault command");
            
            // successfully cleared items are removed, so the index only advances otherwise
            int i = 0;
            while (i < alarmList.size())
            {
                Map<String, String> itemMap = alarmList.get(i);
                String flag = itemMap.get("manual_clear");
                
                String curRow = itemMap.get("clear_flg");
                
                if (flag != null && flag.equals("true") && curRow != null && curRow.equals("true"))
                {
                    
                    LogUtils.logInfo("clearAlarmRun########11111111");
                    
                    // The register address depends on the equipment version: "v3" devices use the
                    // second address.
                    int regAddress = 42732;
                    if ("v3".equals(MyApplication.getEquipVersion()))
                    {
                        regAddress = 45001;
                    }
                    // The value is the alarm id followed by the reason id as text, so alarm_id
                    // "2001" and reason_id "1" give "20011".
                    RegisterData regData = writer.writeValue(FaultActivity.this, regAddress, 2,
                        itemMap.get("alarm_id") + itemMap.get("reason_id"), 1, false, 2);
                    
                    if (regData.isSuccess())
                    {
                        
                        // The index does not advance after a removal, because the next row has
                        // moved into position i.
                        alarmList.remove(i);
                    }
                    else
                    {
                        i++;
                        ToastUtil.showLongToast(regData.getErrMsg());
                    }
                }
                else
                {
                    i++;
                }
            }
            
            if (uiHandler != null)
            {
                uiHandler.sendEmptyMessage(5);
            }
            
            LogUtils.logInfo("clearAlarmRun########end");
            
        }
    };
    
    /**
     * Sorts the on-screen rows by level on the worker. It sets levelSortPending, shows progress
     * unless a current-alarm load is running, copies displayList into alarmList and sorts it.
     * Message 2 then copies the sorted rows back and clears the pending flag.
     */
    Runnable sortByLevelTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            setLevelSortPending(true);
            if (!isFaultRunning())
            {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
                LogUtils.logInfo("sortByAlarmLevelRun#####################");
            }
            
            copyDisplayToAlarms();
            Collections.sort(alarmList, new LevelSortComparator());
            Message msg = new Message();
            msg.what = 2;
            if (uiHandler != null)
            {
                // Message 2 arrives 500 ms later and closes the progress dialog through
                // refreshAfterSort.
                uiHandler.sendMessageDelayed(msg, 500);
            }
        }
    };
    
    /**
     * Same steps as sortByLevelTask, using occurrence time with the newest text first and setting
     * occTimeSortPending.
     */
    Runnable sortByOccTimeTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            setOccTimeSortPending(true);
            if (!isFaultRunning())
            {
                ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
                LogUtils.logInfo("sortByAlarmOccTimeRun#####################");
            }
            
            copyDisplayToAlarms();
            Collections.sort(alarmList, new OccTimeSortComparator());
            Message msg = new Message();
            msg.what = 2;
            if (uiHandler != null)
            {
                uiHandler.sendMessageDelayed(msg, 500);
            }
        }
    };
    
    /**
     * Same steps with clear time, except that it sets no pending flag and shows the progress
     * dialog even while a load is running.
     */
    Runnable sortByClearTimeTask = new Runnable()
    {
        
        @Override
        public void run()
        {
            
            ProgressUtil.showProgress(getResources().getString(R.string.loading_data), true);
            LogUtils.logInfo("sortByAlarmClearTimeRun#####################");
            
            copyDisplayToAlarms();
            Collections.sort(alarmList, new ClearTimeSortComparator());
            
            Message msg = new Message();
            msg.what = 2;
            if (uiHandler != null)
            {
                uiHandler.sendMessageDelayed(msg, 500);
            }
        }
    };
    
    /**
     * Device-specific current-alarm query. The frame head is set to 0 for the request and the
     * previous value is restored afterwards. The download parameters carry the device's logic
     * address, and file "0xA1" is downloaded. Results are used only while this activity is on top:
     * a one-entry result with an error message posts message 3, otherwise parseAlarmsWithDevice
     * builds the rows.
     */
    private void queryCurrentAlarms()
    {
        
        byte oldHead = FrameHead.getHead();
        // The old head is saved first and put back at the end, so other requests keep the value
        // they had.
        FrameHead.setHead((byte) 0);
        byte[] data = null;
        
        alarmList.clear();
        
        LogUtils.logInfo("listItemTemp###00000#############" + alarmList.size());
        
        String logicalIDStr = "";
        // A missing device, or an address that is not a number, leaves logicTmp at 0.
        if (mDeviceInfo != null)
        {
            logicalIDStr = mDeviceInfo.getLogicAddress();
        }
        
        int logicTmp = 0;
        try
        {
            logicTmp = Integer.parseInt(logicalIDStr);
        }
        catch (NumberFormatException e)
        {
            LogUtils.logInfo("logicTmp#######" + e.toString());
        }
        
        com.huawei.pv.inverterapp.update.DeviceInfo downloadParams = new com.huawei.pv.inverterapp.update.DeviceInfo(
            "0",
            224,
            logicTmp,
            1);
        
        data = FileTransfer.downloadFile(FaultActivity.this, "0xA1", downloadParams);
        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(data, true);
        boolean isSuccess = true;
        WarnInfo errWarnInfo = null;
        int size = warnInfoList.size();
        // A result that arrives after the user has left this screen is dropped without a message.
        if (isFaultActivityTop())
        {
            if (1 == size)
            {
                errWarnInfo = warnInfoList.get(0);
                if (errWarnInfo != null)
                {
                    isSuccess = resolveResponseStatus(isSuccess, errWarnInfo);
                }
            }
            if (isSuccess)
            {
                parseAlarmsWithDevice(warnInfoList, size);
            }
            else
            {
                sendErrorMessage(errWarnInfo);
            }
        }

        FrameHead.setHead(oldHead);
    }
    
    /**
     * The same query without device parameters or the frame head change, parsed by parseAlarms;
     * the on-top check is not made here.
     */
    private void queryCurrentAlarmsSingle()
    {
        
        alarmList.clear();
        
        LogUtils.logInfo("listItemTemp###33333#############" + alarmList.size());
        
        byte[] data = null;
        
        com.huawei.pv.inverterapp.update.DeviceInfo downloadParams =
            new com.huawei.pv.inverterapp.update.DeviceInfo("0");
        data = FileTransfer.downloadFile(this, "0xA1", downloadParams);
        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(data, true);
        boolean isSuccess = true;
        WarnInfo errWarnInfo = null;
        if (1 == warnInfoList.size())
        {
            errWarnInfo = warnInfoList.get(0);
            // isResponseFailed returns true for success and false only when the entry's register
            // data holds an error message.
            isSuccess = isResponseFailed(errWarnInfo);
        }
        if (isSuccess)
        {
            parseAlarms(warnInfoList);
        }
        else
        {
            sendErrorMessage(errWarnInfo);
        }

    }
    
    /**
     * Works like parseAlarms, but skips entries of other devices when mDeviceInfo is set and adds
     * device number, type and name to each row. Each alarm is looked up through a new
     * AttrRangeService for the device type, which is released right after. Rows for alarm ids 1107
     * to 1114 take their level and name from device registers. It ends with the sort and message
     * 0.
     */
    private void parseAlarmsWithDevice(List<WarnInfo> warnInfoList, int size)
    {
        for (int i = 0; i < size; i++)
        {
            if (TextUtils.isEmpty(warnInfoList.get(i).getWarnId())
                || TextUtils.isEmpty(warnInfoList.get(i).getReasonId()))
            {
                continue;
            }
            
            int alarmId = Integer.parseInt(warnInfoList.get(i).getWarnId());
            int reasonId = Integer.parseInt(warnInfoList.get(i).getReasonId());
            long occurredTime = Long.parseLong(warnInfoList.get(i).getStartTime());
            String warnDeviceId = warnInfoList.get(i).getDeviceId();
            String deviceType = "";
            String deviceName = "";
            String deviceID = "";
            // Without mDeviceInfo, no entry is filtered out and the device fields stay empty
            // strings.
            if (mDeviceInfo != null)
            {
                deviceID = mDeviceInfo.getDeviceNum();
                // only alarms of the selected device are listed
                if (!warnDeviceId.equals(deviceID))
                {
                    continue;
                }
                deviceName = DeviceNames.resolveName(
                    mDeviceInfo.getDeviceName(),
                    mDeviceInfo.getDeviceNickName(),
                    mDeviceInfo.getPort(),
                    mDeviceInfo.getPhysicalAddress());
                
                deviceType = DeviceNames.getDeviceTypeName(deviceID, mDeviceInfo.getDeviceTypeNo());
            }
            
            String alarmLevel = warnInfoList.get(i).getWarnName();
            String faultId = warnInfoList.get(i).getExtraArg();
            
            if (TextUtils.isEmpty(faultId) || "0".equals(faultId))
            {
                faultId = "";
            }

            String warnNo = warnInfoList.get(i).getWarnNo();
            
            // get alarm info from attr_range db
            AttrRangeService services = new AttrRangeService(this, this, deviceType);
            // The service is released immediately, so one lookup per entry opens and closes its
            // own instance.
            List<SettingBean> alarmInfoList = services.getAlarmList(alarmId, reasonId, occurredTime, 0L);
            services.release();
            // The size before the add shows whether this entry was kept, since unmatched rows at
            // other levels are dropped.
            int sizeBefore = alarmList.size();
            if (alarmInfoList != null && 1 == alarmInfoList.size())
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                
                curMap.put("device_num", deviceID);
                curMap.put("alarm_id", "" + alarmInfoList.get(0).getType());
                curMap.put("reason_id", "" + alarmInfoList.get(0).getAddress());
                curMap.put("alarm_name", "" + alarmInfoList.get(0).getName());
                curMap.put("occured_time", "" + alarmInfoList.get(0).getMinValue());
                curMap.put("alarm_level", "" + alarmLevel);
                curMap.put("clear_time", "" + alarmInfoList.get(0).getMaxValue());
                // set manual clearFile value
                if (!TextUtils.isEmpty(alarmInfoList.get(0).getUnit()) && alarmInfoList.get(0)
                    .getUnit()
                    .equals("ADMC"))
                {
                    curMap.put("manual_clear", "true");
                }
                else
                {
                    curMap.put("manual_clear", "false");
                }
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false"); // default
                curMap.put("fault_id", faultId);
                curMap.put("device_type", deviceType);
                curMap.put("device_name", deviceName);
                
                LogUtils.logInfo("alarm_level == " + alarmInfoList.get(0).getLength());
                alarmList.add(curMap);
            }
            else
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                curMap.put("device_num", deviceID);
                curMap.put("alarm_id", "" + alarmId);
                curMap.put("reason_id", "" + reasonId);
                curMap.put("alarm_name", "NULL");
                curMap.put("occured_time", AttrRangeService.formatDateTime(occurredTime));
                
                curMap.put("alarm_level", alarmLevel);
                curMap.put("clear_time", "0");
                
                // set device info
                curMap.put("device_type", deviceType);
                curMap.put("device_name", deviceName);
                
                curMap.put("manual_clear", "false");
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false"); // default
                curMap.put("fault_id", faultId);
                if ("1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel)
                        || "3".equalsIgnoreCase(alarmLevel))
                {
                    alarmList.add(curMap);
                }
            }
            
            // Runs only when this entry was added, and changes the last map in alarmList rather
            // than curMap.
            if (alarmId >= 1107 && alarmId <= 1114 && alarmList.size() > sizeBefore)
            {
                // The register text is read only for rows that were actually added.
                String alarmText = loadAlarmText(alarmId);
                
                if (!"".equals(alarmText))
                {
                    String[] arryData = alarmText.split("\\|");
                    // One field sets only the level. Two or more fields set the level from the
                    // first and the name from the second.
                    if (arryData != null && arryData.length == 1)
                    {
                        alarmList.get(alarmList.size() - 1).put("alarm_level", arryData[0]);
                    }
                    else if (arryData != null && arryData.length > 1)
                    {
                        alarmList.get(alarmList.size() - 1).put("alarm_name", arryData[1]);
                        alarmList.get(alarmList.size() - 1).put("alarm_level", arryData[0]);
                    }
                 
                }
            }
            
        }
        
        sortAlarmList();
        
        LogUtils.logInfo("listItemTemp###111111111#############" + alarmList.size());
        
        Message msgVal = new Message();
        msgVal.arg1 = alarmList.size();
        msgVal.what = 0;
        
        if (uiHandler != null)
        {
            uiHandler.sendMessage(msgVal);
        }
        
    }
    
    /**
     * Reads the "level|name" text of the alarms 1107..1114 from the device registers.
     */
    private String loadAlarmText(int alarmId)
    {
        String alarmText = "";
        RegisterReader2 reader = new RegisterReader2();
        // Each of the ids 1107 to 1114 has its own 24-register block from 20000 onward, so the
        // address is 20000 + (alarmId − 1107) × 24; id 1109 reads from 20048. A null or failed
        // read returns the empty string, which callers skip.
        RegisterData registerData = reader.readRegisterByAddress(
            InverterConfig.getCurrentActivity(),
            20000 + (alarmId - 1107) * 24,
            24,
            14,
            1);
        if (registerData != null && registerData.isSuccess())
        {
            alarmText = registerData.getData();
        }
        return alarmText;
    }
    
    /**
     * Returns false when the entry's register data holds an error message, true when it holds
     * none, and the passed-in value when there is no register data.
     */
    private boolean resolveResponseStatus(boolean isSuccess, WarnInfo errWarnInfo)
    {
        RegisterData registerData = errWarnInfo.getRegisterData();
        if (registerData != null)
        {
            if (registerData.getErrMsg() != null)
            {
                isSuccess = false;
            }
            else
            {
                isSuccess = true;
            }
        }
        return isSuccess;
    }
    
    /**
     * Returns true unless the entry's register data carries an error message; a null entry also
     * gives true.
     */
    private boolean isResponseFailed(WarnInfo errWarnInfo)
    {
        boolean isSuccess = true;
        if (errWarnInfo != null)
        {
            isSuccess = resolveResponseStatus(isSuccess, errWarnInfo);
        }
        return isSuccess;
    }
    
    /**
     * Posts message 3 with the error text in obj. errWarnInfo and its register data must both be
     * non-null.
     */
    private void sendErrorMessage(WarnInfo errWarnInfo)
    {
        Message msgVal = new Message();
        msgVal.obj = errWarnInfo.getRegisterData().getErrMsg();
        msgVal.what = 3;
        
        if (uiHandler != null)
        {
            uiHandler.sendMessage(msgVal);
        }
    }
    
    /**
     * Periodic refresh hook from the base class. It queries only on the current-alarm page, with
     * no current load or sort pending, and while this activity is on top. historyLoading is held
     * for the duration and other screens are waited for. After a 1 s pause the query goes to
     * queryCurrentAlarms while updating, or otherwise to queryAutoAlarms, whose result arrives as
     * message 7.
     */
    @Override
    protected void fetchData()
    {
        super.fetchData();
         
        // The three pending flags keep a refresh from overwriting rows that are being sorted or
        // selected, and isFaultActivityTop keeps it from querying while another screen is in
        // front.
        boolean canRun = pageIndex == 0 && !isFaultRunning() && !isLevelSortPending()
            && !isOccTimeSortPending() && !isClearTimeSortPending() && isFaultActivityTop();
        
        LogUtils.logInfo("autoRun############################");
        
        if (canRun)
        {
            setHistoryLoading(true);
            
            // The waits run on whichever thread the base class calls fetchData from, and they can
            // take up to 40 s in total.
            waitForRunningPages();
            
            try
            {
                Thread.sleep(1000);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait FunctionListActivity run end" + e.getMessage());
            }
            
            LogUtils.logInfo("autoRun###########pageInt=0");
            
            if (MyApplication.isUpdating())
            {
                queryCurrentAlarms();
            }
            else
            {
                queryAutoAlarms();
            }
            
            setHistoryLoading(false);
            
        }
    }
    
    /**
     * Waits in turn for energy-chart loading, a log management task, the function list's alarm
     * flag and this screen's faultRunning, each up to 200 × 50 ms = 10 s, and clears the
     * corresponding flag on timeout. It then marks loading as active and allows sending.
     */
    private void waitForRunningPages()
    {
        int iNum = 0;
        
        while (EnergyChartActivity.isLoadingData() && iNum < 200)
        {
            InverterConfig.setLoading(false, 125);
            iNum++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait EnergyChartActivity run end:" + e.getMessage());
            }
            if (iNum >= 200)
            {
                LogUtils.logInfo("wait EnergyChartActivity run end over 10s,");
                EnergyChartActivity.setLoadingData(false);
                MyApplication.setCanSend(true);
            }
            
        }
        iNum = 0;
        
        // Unlike the energy-chart wait, a timeout here does not re-enable sending; that happens
        // once, after all four waits.
        while (LogManagementActivity.isLogTaskRunning() && iNum < 200)
        {
            
            InverterConfig.setLoading(false, 126);
            
            iNum++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait LogManagementActivity run end" + e.getMessage());
            }
            
            if (iNum >= 200)
            {
                LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                LogManagementActivity.setLoadingFlag(false);
            }
            
        }
        iNum = 0;
        
        while (FunctionListActivity.isAlarmVisible() && iNum < 200)
        {
            InverterConfig.setLoading(false, 126);
            
            iNum++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait FunctionListActivity run end" + e.getMessage());
            }
            
            if (iNum >= 200)
            {
                LogUtils.logInfo("wait FunctionListActivity run end over 10s");
                FunctionListActivity.setAlarmVisible(false);
            }
            
        }
        iNum = 0;
        
        while (isFaultRunning() && iNum < 200)
        {
            InverterConfig.setLoading(false, 126);
            
            iNum++;
            try
            {
                Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
                LogUtils.logInfo("sleep wait FaultActivity run end" + e.getMessage());
            }
            
            if (iNum >= 200)
            {
                LogUtils.logInfo("wait FaultActivity run end over 10s");
                setFaultRunning(false);
            }
        }
        
        // Sending is allowed at the end in every case, whether the waits ended normally or by
        // timeout.
        InverterConfig.setLoading(true, 337);
        MyApplication.setCanSend(true);
    }
    
    /**
     * Periodic version of queryCurrentAlarmsSingle that fills autoAlarmList. If the activity is no
     * longer on top or the response carries an error, nothing is posted and the refresh ends
     * without a message.
     */
    private void queryAutoAlarms()
    {
        
        autoAlarmList.clear();
        
        LogUtils.logInfo("listItemAutoTemp###33333#############" + autoAlarmList.size());
        
        byte[] data = null;
        
        com.huawei.pv.inverterapp.update.DeviceInfo downloadParams =
            new com.huawei.pv.inverterapp.update.DeviceInfo("0");
        data = FileTransfer.downloadFile(this, "0xA1", downloadParams);
        List<WarnInfo> warnInfoList = ResponseParser.getActiveWarns(data, true);
        boolean isSuccess = true;
        int size = warnInfoList.size();
        // The on-top check is made after the download, so a refresh started just before leaving
        // the screen still downloads but builds no rows.
        if (isFaultActivityTop())
        {
            if (1 == size)
            {
                isSuccess = isResponseFailed(warnInfoList.get(0));
            }
            if (isSuccess)
            {
                parseAutoAlarms(warnInfoList);
            }
        }

    }
    
    /**
     * Builds autoAlarmList the same way parseAlarms builds alarmList, but stops as soon as this
     * activity is no longer on top. Message 7 is posted only while it still is.
     */
    private void parseAutoAlarms(List<WarnInfo> warnInfoList)
    {
        if (warnInfoList == null)
        {
            return;
        }
        
        int size = warnInfoList.size();
        
        for (int i = 0; i < size; i++)
        {
            // The check runs once per entry, so the loop ends at the next entry after the user
            // leaves the screen.
            if (!isFaultActivityTop())
            {
                break;
            }
            if (TextUtils.isEmpty(warnInfoList.get(i).getWarnId())
                || TextUtils.isEmpty(warnInfoList.get(i).getReasonId()))
            {
                continue;
            }
            
            int alarmId = Integer.parseInt(warnInfoList.get(i).getWarnId());
            int reasonId = Integer.parseInt(warnInfoList.get(i).getReasonId());
            long occurredTime = Long.parseLong(warnInfoList.get(i).getStartTime());
            String alarmLevel = warnInfoList.get(i).getWarnName();
            String faultId = warnInfoList.get(i).getExtraArg();
            
            if (TextUtils.isEmpty(faultId) || "0".equals(faultId))
            {
                faultId = "";
            }
            String warnNo = warnInfoList.get(i).getWarnNo();
            if (mAlarmService == null && !isFaultActivityTop())
            {
                return;
            }
            // get alarm info from db
            List<SettingBean> alarmInfoList = mAlarmService.getAlarmList(alarmId, reasonId, occurredTime, 0L);
            
            if (alarmInfoList != null && 1 == alarmInfoList.size())
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                curMap.put("alarm_id", "" + alarmInfoList.get(0).getType());
                curMap.put("reason_id", "" + alarmInfoList.get(0).getAddress());
                curMap.put("alarm_name", alarmInfoList.get(0).getName());
                curMap.put("occured_time", alarmInfoList.get(0).getMinValue());
                curMap.put("alarm_level", "" + alarmLevel);
                curMap.put("clear_time", "" + alarmInfoList.get(0).getMaxValue());
                // set manual clearFile value
                if (!TextUtils.isEmpty(alarmInfoList.get(0).getUnit()) && alarmInfoList.get(0)
                    .getUnit()
                    .equals("ADMC"))
                {
                    curMap.put("manual_clear", "true");
                }
                else
                {
                    curMap.put("manual_clear", "false");
                }
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false"); // default
                curMap.put("fault_id", faultId);
                autoAlarmList.add(curMap);
            }
            else
            {
                HashMap<String, String> curMap = new HashMap<String, String>();
                curMap.put("alarm_id", "" + alarmId);
                curMap.put("reason_id", "" + reasonId);
                curMap.put("alarm_name", "NULL");
                curMap.put("occured_time", AttrRangeService.formatDateTime(occurredTime));
                
                curMap.put("alarm_level", alarmLevel);
                curMap.put("clear_time", "0");
                curMap.put("manual_clear", "false");
                curMap.put("warn_no", warnNo);
                curMap.put("clear_flg", "false"); // default
                curMap.put("fault_id", faultId);
                if ("1".equalsIgnoreCase(alarmLevel) || "2".equalsIgnoreCase(alarmLevel)
                        || "3".equalsIgnoreCase(alarmLevel))
                {
                    autoAlarmList.add(curMap);
                }
            }
        }
        
        sortAutoAlarmList();
        
        Message msgVal = new Message();
        LogUtils.logInfo("listItemTemp###4444#############" + autoAlarmList.size());
        msgVal.arg1 = autoAlarmList.size();
        msgVal.what = MSG_EQP_READY;
        
        // A list built while the screen was being left is not posted, so displayList keeps its
        // previous rows.
        if (uiHandler != null && isFaultActivityTop())
        {
            uiHandler.sendMessage(msgVal);
        }
        
    }
    
    /**
     * Closes the popup and clears both open markers directly, without relying on the dismiss
     * listener. It does nothing if no popup has been shown yet.
     */
    private void dismissSortPopup()
    {
        if (sortPopup != null)
        {
            sortPopup.dismiss();
            sortPopupShowing = false;
            InverterConfig.setLoadingFlag(false);
        }
    }
    
    /**
     * Orders rows by clear_time text in reverse, so the larger string comes first; "2" sorts
     * before "1". Every row must hold clear_time.
     */
    private static class AutoClearTimeComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("clear_time").compareTo(itemMap.get("clear_time"));
        }
    }
    
    /**
     * Orders rows by alarm_level text in ascending order, so "1" sorts before "2". Every row must
     * hold alarm_level.
     */
    private static class AutoLevelComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap.get("alarm_level").compareTo(itemMap2.get("alarm_level"));
        }
    }
    
    /**
     * Orders rows by occured_time text in reverse, so the larger string comes first. Every row
     * must hold occured_time.
     */
    private static class AutoOccTimeComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("occured_time").compareTo(itemMap.get("occured_time"));
        }
    }
    
    /**
     * Same ordering as AutoClearTimeComparator, used for alarmList by sortAlarmList.
     */
    private static final class HistoryClearTimeComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("clear_time").compareTo(itemMap.get("clear_time"));
        }
    }
    
    /**
     * Same ascending order as AutoLevelComparator, used for alarmList by sortAlarmList.
     */
    private static final class HistoryLevelComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap.get("alarm_level").compareTo(itemMap2.get("alarm_level"));
        }
    }
    
    /**
     * Same reverse order as AutoOccTimeComparator, used for alarmList by sortAlarmList.
     */
    private static final class HistoryOccTimeComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("occured_time").compareTo(itemMap.get("occured_time"));
        }
    }
    
    /**
     * alarm level comparator
     */
    private static class LevelSortComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        /**
         * Same ascending level order as HistoryLevelComparator, used by sortByLevelTask.
         */
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap.get("alarm_level").compareTo(itemMap2.get("alarm_level"));
        }
    }
    
    /**
     * occur time comparator
     */
    private static class OccTimeSortComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        /**
         * Same reverse occurrence-time order as HistoryOccTimeComparator, used by
         * sortByOccTimeTask.
         */
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("occured_time").compareTo(itemMap.get("occured_time"));
        }
    }
    
    /**
     * clear time comparator
     */
    private static class ClearTimeSortComparator implements Comparator, Serializable
    {
        @Override
        public int compare(Object lhs, Object rhs)
        {
            return compareMaps((HashMap<String, String>) lhs, (HashMap<String, String>) rhs);
        }
        
        /**
         * Same reverse clear-time order as HistoryClearTimeComparator, used by
         * sortByClearTimeTask.
         */
        public int compareMaps(HashMap<String, String> itemMap, HashMap<String, String> itemMap2)
        {
            return itemMap2.get("clear_time").compareTo(itemMap.get("clear_time"));
        }
    }

    /**
     * Touches that reach the activity itself close an open sort popup and then get the default
     * handling.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (sortPopup != null && InverterConfig.isLoadingFlag())
        {
            dismissSortPopup();
        }
        return super.onTouchEvent(e);
    }

    /**
     * True when InverterConfig's current activity is a FaultActivity. The queries use this check
     * to drop results once the user has moved to another screen.
     */
    private boolean isFaultActivityTop(){
        return InverterConfig.getCurrentActivity() != null && InverterConfig.getCurrentActivity() instanceof FaultActivity;
    }
    
    /**
     * 当前故障显示的View
     */
    private TextView emptyCurrentText = null;
    
    /**
     * 历史故障显示的View
     */
    private TextView emptyHistoryText = null;

    /**
     * whether the sort window was opened and not yet dismissed
     */
    private boolean sortPopupShowing = false;
}
