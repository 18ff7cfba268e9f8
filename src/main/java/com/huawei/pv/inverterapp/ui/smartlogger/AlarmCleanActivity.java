/*
 * Shows alarms that can be cleared, lets the user mark them, and sends one clear command for each
 * marked alarm. onCreate takes the alarm list from the intent extras and looks each alarm up
 * through AttrRangeService. Only single matches whose unit is "ADMC" are kept, as new beans, and
 * the UI handler then builds the list adapter. The adapter's list and selectedAlarms hold the same
 * bean objects, and a bean whose enabled flag is false is marked for cleaning; row taps and
 * select-all flip that flag. Cleaning runs on a worker HandlerThread: each marked bean is written
 * out, each success is removed and posted back to the UI handler, and the source alarms left over
 * are sent to AlarmLevelListInfoActivity.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterWriter;
import com.huawei.pv.inverterapp.bean.ConfigBean;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.SettingBean;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.smartlogger.input.AlarmFilterPopup;
import com.huawei.pv.inverterapp.ui.widget.DelayedDismissPopupWindow;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.ToastUtil;
import com.huawei.pv.inverterapp.util.LogUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity of alarm cleanup
 *
 */
public class AlarmCleanActivity extends BaseActivity
    implements View.OnClickListener, AlarmFilterPopup.FilterCallback {
    /**
     * Set to this activity in onCreate and cast back to Activity for the popups and the filter
     * callback.
     */
    private Context context = null;

    private ImageView backButton = null;

    private ImageView menuButton = null;

    private TextView titleView = null;

    private MyListView alarmListView = null;

    private AlarmCleanAdapter adapter = null;

    /**
     * Alarms received in the "arrayList" extra; removeCommonAlarms later removes the cleared ones
     * from this same list in place.
     */
    private List<ConfigBean> alarmList = null;

    /**
     * Read from the "type" extra: 0 selects the current-alarm title and the more menu, and any
     * other value selects the history title and the filter button.
     */
    private int alarmType;

    /**
     * Holds the last dropdown menu built by onClick for type 0.
     */
    private DelayedDismissPopupWindow popupWindow7 = null;

    private ButtonClickListener clickListener = null;

    private RelativeLayout selectAllLayout = null;

    private RelativeLayout cleanAlarmLayout = null;

    /**
     * Tells toggleSelectAll which way the next tap goes; it starts true, so the first tap marks
     * every alarm, and single row taps never change it.
     */
    boolean allSelected = true;

    private AttrRangeService faultService = null;

    /**
     * The ADMC beans built by collectAdmcAlarms; the clean runnable removes each bean once it is
     * cleared, so it must be read and changed only on the worker thread after onCreate.
     */
    private List<ConfigBean> selectedAlarms = null;

    /**
     * Bound to the looper of the "fault" HandlerThread created in onCreate, so register writes do
     * not run on the main thread.
     */
    private Handler workHandler = null;

    /**
     * Maps each bean built in collectAdmcAlarms to the alarmList entry it came from; identity keys
     * mean a lookup needs that exact bean instance, whatever ConfigBean's equals does.
     */
    private final Map<ConfigBean, ConfigBean> admcSources = new IdentityHashMap<ConfigBean, ConfigBean>();

    /**
     * Initializes the activity of alarm cleanup.
     *
     * @param savedInstanceState {@link Bundle}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.smart_logger_alarm_clean_layout);
        context = this;
        // The worker thread is started before its looper is read, because getLooper waits for the
        // thread to start running.
        HandlerThread handlerThread = new HandlerThread("fault");
        handlerThread.start();
        workHandler = new Handler(handlerThread.getLooper());
        faultService = new AttrRangeService(this, context);
        initViews();
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                alarmType = bundle.getInt("type");
                // The cast assumes the serialized extra is an ArrayList of ConfigBean.
                alarmList = (ArrayList<ConfigBean>) bundle.getSerializable("arrayList");
                if (alarmType == 0) {
                    menuButton.setBackgroundDrawable(
                        getResources().getDrawable(R.drawable.head_more));
                    titleView.setText(
                        getResources().getString(R.string.current_alarms_clean_title));
                } else {
                    menuButton.setBackgroundResource(
                        R.drawable.selector_filter_popup_btn_backgroud);
                    titleView.setText(getResources().getString(R.string.history_alarms_title));
                }
            }
        }
        // Without an alarm list, no beans are collected and no adapter is ever set.
        if (null != alarmList) {
            // The lookups run on the main thread here, before the first message is sent.
            selectedAlarms = collectAdmcAlarms(alarmList);
            uiHandler.sendEmptyMessage(R.string.msg_alarm_success);
        }
    }

    private void initViews() {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.main_layout);
        LayoutUtil.adaptLayout(linearLayout);
        backButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        titleView = (TextView) findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        alarmListView = (MyListView) findViewById(R.id.current_alarm_list);
        menuButton = (ImageView) findViewById(R.id.head_layout_id).findViewById(R.id.skip_layout);
        // The head menu button starts hidden.
        menuButton.setVisibility(View.GONE);
        clickListener = new ButtonClickListener();
        selectAllLayout = (RelativeLayout) findViewById(R.id.select_all_layout);
        cleanAlarmLayout = (RelativeLayout) findViewById(R.id.clean_alarm_layout);
        menuButton.setOnClickListener(clickListener);
        backButton.setOnClickListener(clickListener);
        selectAllLayout.setOnClickListener(clickListener);
        cleanAlarmLayout.setOnClickListener(clickListener);
    }

    // Looks up each alarm and keeps only the single matches whose unit is "ADMC".
    private List<ConfigBean> collectAdmcAlarms(List<ConfigBean> list) {
        List<ConfigBean> admcAlarmLists = new ArrayList<ConfigBean>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // Integer.parseInt throws NumberFormatException if field2 or field7 is not a plain
                // integer, and that exception leaves onCreate.
                int alarmDeviceId = Integer.parseInt(list.get(i).getField2());
                int alarmFaultCode = Integer.parseInt(list.get(i).getField7());
                long alarmTime = AttrRangeService.parseDateTime(list.get(i).getField3());
                // The last argument is fixed at 0L for every lookup.
                List<SettingBean> result =
                    faultService.getAlarmList(alarmDeviceId, alarmFaultCode, alarmTime, 0L);
                // A lookup with zero or several matches adds nothing, so such an alarm cannot be
                // cleaned from this screen.
                if (1 == result.size()) {
                    for (int j = 0; j < result.size(); j++) {
                        ConfigBean bean = new ConfigBean();
                        bean.setField4(result.get(j).getMaxValue());
                        bean.setField2("" + result.get(j).getType());
                        bean.setField7("" + result.get(j).getAddress());
                        bean.setField6("" + result.get(j).getLength());
                        bean.setField1(result.get(j).getName());
                        bean.setField5(result.get(j).getDefaultValue());
                        bean.setField3(result.get(j).getMinValue());
                        bean.setField8(result.get(j).getStep());
                        bean.setField9(result.get(j).getDefaultValue());
                        // Enabled true means not marked; every new bean starts unmarked.
                        bean.setEnabled(true);
                        if (!TextUtils.isEmpty(result.get(j).getUnit())
                            && "ADMC".equals(result.get(j).getUnit())) {
                            admcAlarmLists.add(bean);
                            admcSources.put(bean, list.get(i));
                        }
                    }
                }
            }
        }
        return admcAlarmLists;
    }

    /**
     * Resumes the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Destroys the activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        context = null;
        backButton = null;
        menuButton = null;
        titleView = null;
        alarmListView = null;
        adapter = null;
        alarmList = null;
        popupWindow7 = null;
        clickListener = null;
        selectAllLayout = null;
        cleanAlarmLayout = null;
        // The service is released only if onCreate got as far as creating it.
        if (faultService != null) {
            faultService.release();
        }
        faultService = null;
        // A clear may still be running on the worker, so the list is dropped there before its
        // looper quits.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                selectedAlarms = null;
                Looper.myLooper().quit();
            }
        });
        workHandler = null;
    }

    /**
     * Handles click events
     *
     * @param view {@link View}
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.back_bt) {
            // Reached only where this activity itself is set as a click listener, with the same
            // ids that ButtonClickListener handles.
            finish();

        } else if (id == R.id.skip_layout) {
            if (alarmType == 0) {
                // Type 0 builds a dropdown whose clean and select items go to ButtonClickListener.
                View contentView = LayoutInflater.from((Activity) context)
                    .inflate(R.layout.alarmlevel_listinfo_menu, null);
                LinearLayout linearLayout = (LinearLayout) contentView.findViewById(R.id.main_layout);
                LayoutUtil.adaptLayout(linearLayout);
                LinearLayout alarmClean = (LinearLayout) contentView.findViewById(R.id.alarm_clean);
                LinearLayout alarmSelect = (LinearLayout) contentView.findViewById(R.id.alarm_select);
                popupWindow7 = new DelayedDismissPopupWindow((Activity) context);
                popupWindow7.setBackgroundDrawable(new BitmapDrawable());
                popupWindow7.setTouchable(true);
                popupWindow7.setOutsideTouchable(true);
                popupWindow7.setContentView(contentView);
                popupWindow7.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow7.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                popupWindow7.showAsDropDown(menuButton, 0, LayoutUtil.scaleSize(-3));
                LayoutUtil.adaptLayout(linearLayout);
                popupWindow7.update();
                alarmClean.setOnClickListener(clickListener);
                alarmSelect.setOnClickListener(clickListener);
            } else if (alarmType == 1) {
                // Any other type shows the shared filter popup, with this activity as the
                // FilterCallback.
                AlarmFilterPopup filterPopup = AlarmFilterPopup.getInstance();
                filterPopup.showAlarmFilter(
                    (Activity) context, menuButton, (AlarmFilterPopup.FilterCallback) context);
            }
        }
    }

    /**
     * Posts the clean to the worker thread; the runnable itself checks whether any alarm is
     * marked.
     */
    public void cleanAlarms() {
        workHandler.post(cleanRunnable);
    }

    /**
     * Created as a field of the activity, so it binds to the main thread's looper and its cases
     * run on the UI thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // Messages are handled here in dispatchMessage, so this handler never calls its own
            // handleMessage.
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case R.string.msg_alarm_success:
                        if (null == adapter) {
                            // The adapter gets a copy of the list but the same bean objects, so
                            // removing a bean from selectedAlarms does not remove its row, while
                            // flag changes are seen by both.
                            adapter = new AlarmCleanAdapter(
                                new ArrayList<ConfigBean>(selectedAlarms), AlarmCleanActivity.this);
                            alarmListView.setAdapter(adapter);
                        } else {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    // Sent by the clean runnable with the cleared bean in msg.obj;
                    // List.remove(Object) drops the first item equal to it.
                    case 5:
                        if (null != adapter) {
                            adapter.items.remove(msg.obj);
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    case 6:
                        ToastUtil.showToast(getString(R.string.select_clean_alarm));
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                LogUtils.logInfo("handler Exception alarmclean:" + e.getMessage());
            }
        }
    };

    Runnable cleanRunnable = new Runnable() {
        @Override
        public void run() {
            // Returns to the user through a main-thread toast when no bean is marked.
            if (hasSelected()) {
                ProgressUtil.showProgress(
                    AlarmCleanActivity.this.getResources().getString(R.string.clear_alarm), true);
                RegisterWriter registerWriter = new RegisterWriter();
                LogUtils.logMessage("send clear fault command");
                List<ConfigBean> cleanedAlarms = new ArrayList<ConfigBean>();
                // The index only moves forward when a bean stays in the list. Example: with [A
                // marked, B unmarked, C marked], if A succeeds it is removed and B moves to index
                // 0, where it is skipped (i=1); if C then fails, i becomes 2 and the loop ends.
                for (int i = 0; i < selectedAlarms.size();) {
                    if (!selectedAlarms.get(i).isEnabled()) {
                        String value =
                            selectedAlarms.get(i).getField2() + selectedAlarms.get(i).getField7();
                        RegisterData registerData = registerWriter.writeValue(
                            AlarmCleanActivity.this, 42732, 2, value, 1, false, 2);
                        if (registerData.isSuccess()) {
                            ConfigBean cleaned = selectedAlarms.remove(i);
                            // The source alarm, not the built bean, is collected, because
                            // removeCommonAlarms matches against alarmList entries.
                            cleanedAlarms.add(admcSources.get(cleaned));
                            uiHandler.obtainMessage(5, cleaned).sendToTarget();
                        } else {
                            i++;
                            // A failed alarm stays selected and marked, and its error message is
                            // shown.
                            ToastUtil.showLongToast(registerData.getErrMsg());
                        }
                    } else {
                        i++;
                    }
                }

                ProgressUtil.hideProgress();
                // The source alarms of the successfully cleared entries decide what is removed
                // from alarmList.
                List<ConfigBean> alarmLeftLists = removeCommonAlarms(alarmList, cleanedAlarms);
                Intent intent = new Intent(AlarmCleanActivity.this, AlarmLevelListInfoActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("alarmCleanList", (Serializable) alarmLeftLists);
                // The receiving screen gets the reduced list, a flag saying a clean was run, "-1"
                // for all devices, and empty device groups that its refresh fills.
                bundle.putBoolean("alarmListCleaned", true);
                bundle.putString("selectDeviceNum", "-1");
                bundle.putSerializable("currGroupList", new ArrayList<String>());
                bundle.putSerializable("currItemList", new ArrayList<List<DeviceInfo>>());
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                ToastUtil.showToastOnMainThread(AlarmCleanActivity.this,
                    getResources().getString(R.string.select_clean_option));
            }
        }

        // An alarm is marked for cleaning when it is not enabled.
        private boolean hasSelected() {
            int size = selectedAlarms.size();
            boolean unSelected = false;
            while (size > 0) {
                if (selectedAlarms.get(size - 1).isEnabled()) {
                    size--;
                } else {
                    unSelected = true;
                    break;
                }
            }
            return unSelected;
        }
    };

    /**
     * Changes the given alarmList in place and returns it; a null alarmList gives null, and a null
     * selectedAlarms leaves alarmList unchanged.
     */
    public List<ConfigBean> removeCommonAlarms(
        List<ConfigBean> alarmList, List<ConfigBean> selectedAlarms) {
        if (alarmList != null) {
            if (null == selectedAlarms) {
                return alarmList;
            }
            for (int i = 0; i < alarmList.size(); i++) {
                for (int j = 0; j < selectedAlarms.size(); j++) {
                    // An entry counts as common only if field2, field7 and the time text all
                    // match.
                    if (alarmList.get(i).getField2().equals(selectedAlarms.get(j).getField2())
                        && alarmList.get(i).getField7().equals(selectedAlarms.get(j).getField7())
                        && alarmList
                            .get(i)
                            .getField3()
                            .equals(selectedAlarms.get(j).getField3())) {
                        alarmList.remove(i);
                        // Stepping back after a removal makes the loop check the element that
                        // moved into index i.
                        i--;
                        // Each alarm is removed at most once, and several alarms matching the same
                        // selected entry are all removed.
                        break;
                    }
                }
            }
        }
        return alarmList;
    }

    /**
     * Flips every bean's enabled flag to the same value in place and returns the same list.
     */
    public List<ConfigBean> toggleSelectAll(List<ConfigBean> alarmList) {
        if (allSelected) {
            for (int i = 0; i < alarmList.size(); i++) {
                // Disabled means marked, so the first tap marks every alarm for cleaning.
                alarmList.get(i).setEnabled(false);
            }
            allSelected = false;
        } else {
            for (int i = 0; i < alarmList.size(); i++) {
                alarmList.get(i).setEnabled(true);
            }
            allSelected = true;
        }
        return alarmList;
    }

    /**
     * Rows render ConfigBean fields, and tapping a row flips its enabled flag in place on the
     * shared beans.
     */
    public static class AlarmCleanAdapter extends BaseAdapter {
        /**
         * Copy made from selectedAlarms by uiHandler, or the list passed back after select-all;
         * case 5 removes cleared beans from it.
         */
        private List<ConfigBean> items = null;

        private Context context;

        private static class ViewHolder {
            private LinearLayout alarmCleanLayout = null;

            private LinearLayout alarmChildLayout = null;

            private TextView alarmNameText = null;

            private TextView alarmLevelText = null;

            private TextView deviceNameText = null;

            private TextView happenTimeText = null;

            private ImageView checkBox = null;
        }

        public AlarmCleanAdapter(List<ConfigBean> items, Context context) {
            this.items = items;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // With no items, getCount is 0, so the list never asks for a view and convertView goes
            // back unchanged.
            if (items != null) {
                if (!items.isEmpty()) {
                    if (convertView == null) {
                        convertView =
                            LayoutInflater.from(context).inflate(R.layout.alarm_clean_item_layout, null);
                        holder = new ViewHolder();
                        holder.alarmCleanLayout =
                            (LinearLayout) convertView.findViewById(R.id.alarm_clean_layout);
                        holder.alarmChildLayout =
                            (LinearLayout) convertView.findViewById(R.id.alarm_child_layout);
                        holder.deviceNameText =
                            (TextView) convertView.findViewById(R.id.alarm_device_name);
                        holder.alarmLevelText =
                            (TextView) convertView.findViewById(R.id.alarm_level_name);
                        holder.alarmNameText = (TextView) convertView.findViewById(R.id.alarm_name);
                        holder.happenTimeText =
                            (TextView) convertView.findViewById(R.id.alarm_happen_time);
                        holder.checkBox = (ImageView) convertView.findViewById(R.id.alarm_level_cb);
                        convertView.setTag(holder);
                    } else {
                        holder = (ViewHolder) convertView.getTag();
                    }
                    ConfigBean alarm = items.get(position);
                    if (null != alarm) {
                        // Field6 holds the length, field1 the name, field3 the min value and
                        // field4 the max value copied from the lookup in collectAdmcAlarms.
                        String alarmLevel_text = alarm.getField6();
                        String alarmName_text = alarm.getField1();
                        String happenTime_text = alarm.getField3();
                        String deviceName_text = alarm.getField4();
                        holder.deviceNameText.setText(deviceName_text);
                        holder.happenTimeText.setText(happenTime_text);
                        holder.alarmLevelText.setText(alarmLevel_text);
                        holder.alarmNameText.setText(alarmName_text);
                        holder.alarmChildLayout.setVisibility(View.VISIBLE);
                        // An enabled (unmarked) bean shows the normal box, and a disabled (marked)
                        // bean shows the selected box.
                        if (items.get(position).isEnabled()) {
                            holder.checkBox.setBackgroundResource(R.drawable.check_box_normal);
                        } else {
                            holder.checkBox.setBackgroundResource(R.drawable.check_box_select);
                        }
                    }
                    // A new listener is set each time the view is bound, so a reused row acts on
                    // its current position.
                    holder.alarmCleanLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (items.get(position).isEnabled()) {
                                items.get(position)
                                    .setEnabled(false);
                            } else {
                                items.get(position)
                                    .setEnabled(true);
                            }
                            notifyDataSetChanged();
                        }
                    });
                }
            }
            return convertView;
        }
    }

    private class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            // Both alarm_clean in the menu and clean_alarm_layout post the same clean.
            if (id == R.id.alarm_clean) {
                cleanAlarms();
            } else if (id == R.id.alarm_select) {
                onFilter();

            } else if (id == R.id.back_bt) {
                finish();

            } else if (id == R.id.select_all_layout) {
                // Select-all toggles the adapter's alarms, the same beans cleaning reads, and
                // replaces the adapter instead of notifying it.
                List<ConfigBean> allSelectedLists = toggleSelectAll(adapter.items);
                adapter = new AlarmCleanAdapter(allSelectedLists, AlarmCleanActivity.this);
                alarmListView.setAdapter(adapter);

            } else if (id == R.id.clean_alarm_layout) {
                cleanAlarms();
                LogUtils.logInfo("cleanAlarm");
            }
        }
    }

    /**
     * Filter callback from AlarmFilterPopup; nothing happens here.
     */
    @Override
    public void onFilter() {
    }

    /**
     * Export callback from AlarmFilterPopup; nothing happens here.
     */
    @Override
    public void onExport() {
    }
}
