/*
 * Shows a SmartLogger's licence state as a pull-to-refresh list. initData starts a background
 * HandlerThread and posts queryRunnable to it. The runnable sets the static FrameHead value from
 * the "head" extra, reads seven register blocks in one retrying multi-read, and fills dataList
 * with one map per row holding display "name" and "value" keys. It then sends message 200 to
 * uiHandler on the main thread, which copies the rows into shownList, stops the refresh header,
 * records the refresh time and notifies the adapter. The adapter turns raw values into display
 * text, mapping status codes to words and epoch numbers to formatted dates; the loading flag stops
 * a pull-to-refresh from queuing a second query while one runs.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.protocol.model2.RegisterReadData;
import com.huawei.pv.inverterapp.update.MultiRegisterReader;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.DeviceUtil;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements OnRefreshListener so that a pull gesture on listView calls onRefresh.
 */
public class SmartLoggerLicenceInfoActivity extends BaseActivity implements MyListView.OnRefreshListener {
    private Activity activity;
    private LicenceInfoAdapter adapter = null;
    private MyListView listView;
    /**
     * Written only on the worker thread by queryLicence, apart from its creation in initData
     * before the first query is posted, so the worker never sees it null; the main thread reads it
     * only when copying it in the 200 handler.
     */
    private List<Map<String, String>> dataList = null;
    /**
     * The rows that the adapter shows: a copy of dataList taken on the main thread by the 200
     * message, so that a query filling dataList on the worker never changes the count under the
     * ListView before it is notified.
     */
    private List<Map<String, String>> shownList = new ArrayList<>();
    /**
     * Read from the "head" intent extra, and 0 when the extra is absent; cast to byte and set as
     * the frame head for the duration of each query.
     */
    private int headType = 0;
    /**
     * These raw strings come from the register read, keyed by register address; each successful
     * query overwrites them, and a failed one leaves the previous values.
     */
    private String authStatus = null;
    private String removeTime = null;
    private String licenceStatus = null;
    private String licenceTime = null;
    private String licenceEffTime = null;
    private String licenceLSN = null;
    /**
     * Set to true on the worker at the start of queryLicence and cleared by the 200 handler on the
     * main thread; onRefresh posts no new query while it is true.
     */
    private boolean loading = false;
    /**
     * The value of the row being bound in getView, read by that call's switch; it has no meaning
     * outside one getView call.
     */
    private String currentValue = null;
    private TextView titleView = null;
    private ImageView backButton = null;
    private LinearLayout contentLayout = null;
    /**
     * Bound to the "licsence" HandlerThread, so the register reads never run on the main thread;
     * onDestroy quits its looper.
     */
    private Handler workHandler = null;

    /**
     * Bound to the main looper, because initHandler runs on the main thread in onCreate.
     */
    private Handler uiHandler = null;

    private void initHandler() {
        // A Handler made without a Looper argument attaches to the calling thread's looper, which
        // here is the main thread.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 200 is the only message this handler acts on; queryRunnable sends it after every
                // query, whether or not the read succeeded.
                if (msg.what == 200) {
                    shownList = new ArrayList<>(dataList);
                    refreshView();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    loading = false;
                    // Closes the progress dialog that onRefresh showed before posting the query.
                    ProgressUtil.hideProgress();
                }
            }
        };
    }

    /**
     * Runs on the worker thread; at most one copy is queued, because every post is preceded by
     * removeCallbacks.
     */
    Runnable queryRunnable = new Runnable() {
        @Override
        public void run() {
            // FrameHead.setHead is static and therefore shared, so the head is set only for this
            // read and put back to 0 afterwards; without the reset, later frames sent elsewhere
            // would carry this screen's head.
            FrameHead.setHead((byte) headType);
            queryLicence();
            if (uiHandler != null) {
                // Sent even when the read fails, so that the loading flag and the spinner are
                // always cleared.
                uiHandler.sendEmptyMessage(200);
            }
            FrameHead.setHead((byte) 0);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sl_inverter_license);
        activity = SmartLoggerLicenceInfoActivity.this;
        // initView must come first: initData posts the query, and its result is applied to the
        // list and adapter created here. initHandler too: the query's result goes to uiHandler.
        initView();
        initHandler();
        initData();
    }

    @Override
    protected void onDestroy() {
        // removeCallbacks drops a query that has not started yet, and quitting the looper lets the
        // HandlerThread end instead of idling after the activity is gone.
        if (workHandler != null) {
            workHandler.removeCallbacks(queryRunnable);
            workHandler.getLooper().quit();
        }
        super.onDestroy();
    }

    /**
     * Initialization data
     */
    private void initData() {
        Intent intent = getIntent();
        if (null != intent) {
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                // Bundle.getInt returns 0 when the key is missing, so headType then stays 0.
                headType = bundle.getInt("head");
            }
        }
        dataList = new ArrayList<>();
        HandlerThread handlerThread = new HandlerThread("licsence");
        handlerThread.start();
        Looper mLooper = handlerThread.getLooper();
        // getLooper waits until the started thread has prepared its looper, and returns null only
        // if the thread is no longer alive.
        if (null != mLooper) {
            workHandler = new Handler(mLooper);
        }
        if (workHandler != null) {
            // Removing before posting keeps at most one query waiting in the queue.
            workHandler.removeCallbacks(queryRunnable);
            workHandler.post(queryRunnable);
        }
    }

    /**
     * Initialize the view
     */
    private void initView() {
        listView = (MyListView) findViewById(R.id.mylist);
        listView.setDivider(null);
        // Pull-to-refresh is enabled and load-more is disabled; the activity itself is registered
        // as the listener for both.
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        adapter = new LicenceInfoAdapter();
        listView.setAdapter(adapter);
        titleView = findViewById(R.id.licence_head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getResources().getString(R.string.licence_info));

        backButton = findViewById(R.id.licence_head_layout_id).findViewById(R.id.back_bt);

        contentLayout = findViewById(R.id.sl_licence_layout_ll);
        LayoutUtil.adaptLayout(contentLayout);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * These six maps are fields that are reused by every query: each query overwrites their raw
     * keys and adds the same objects to dataList again, and the loops below store "name" and
     * "value" in those same objects.
     */
    Map<String, String> statusMap = new HashMap<String, String>();
    Map<String, String> lsnMap = new HashMap<String, String>();
    Map<String, String> timeMap = new HashMap<String, String>();
    Map<String, String> effTimeMap = new HashMap<String, String>();
    Map<String, String> authMap = new HashMap<String, String>();
    Map<String, String> removeTimeMap = new HashMap<String, String>();

    /**
     * Reads the licence registers and builds the list rows
     */
    private void queryLicence() {
        // Set here on the worker; cleared only by the 200 handler.
        loading = true;
        InverterConfig.setLoading(true, 145);
        List<RegisterReadData> reads = null;
        // Each DeviceUtil call returns one register address; the address written as a decimal
        // string is the key under which the read result comes back.
        int i = DeviceUtil.getAuthStatusAddr(null);
        int j = DeviceUtil.getLicenseStatusAddr(null);
        int k = DeviceUtil.getLicEndTimeAddr(null);
        int l = DeviceUtil.getLicLoadTimeAddr(null);
        int m = DeviceUtil.getLicSnAddr(null);
        int n = DeviceUtil.getLicOutDataTimeAddr(null);
        int o = DeviceUtil.getLicCancelTimeAddr(null);
        reads = new ArrayList<>();
        // The second argument, the address as a string, is the key that getCompoundReadsData uses
        // for this block's result.
        RegisterReadData data1 = new RegisterReadData(i, "" + i, 2, 2, 1, "");
        RegisterReadData data2 = new RegisterReadData(j, "" + j, 1, 1, 1, "");
        RegisterReadData data3 = new RegisterReadData(k, "" + k, 2, 2, 1, "");
        RegisterReadData data4 = new RegisterReadData(l, "" + l, 2, 2, 1, "");
        RegisterReadData data5 = new RegisterReadData(o, "" + o, 2, 2, 1, "");
        RegisterReadData data6 = new RegisterReadData(m, "" + m, 10, 7, 1, "");
        RegisterReadData data7 = new RegisterReadData(n, "" + n, 64, 7, 1, "");
        reads.add(data1);
        reads.add(data2);
        reads.add(data3);
        reads.add(data4);
        reads.add(data5);
        reads.add(data6);
        reads.add(data7);
        MultiRegisterReader multiRegisterReader = new MultiRegisterReader();
        // One multi-read covers all seven blocks, passing this activity as the context;
        // readWithRetry repeats the attempt itself.
        RegisterData registerData =  multiRegisterReader.readWithRetry(this, reads);
        // On a null or failed result nothing below changes dataList, so the 200 message redraws
        // the rows from the previous query, or an empty list on the first load.
        if (registerData != null && registerData.isSuccess()) {
            Map<String, String> modelNameMap = registerData.getCompoundReadsData();
            authStatus = modelNameMap.get("" + i);
            licenceStatus = modelNameMap.get("" + j);
            licenceTime = modelNameMap.get("" + k);
            licenceEffTime = modelNameMap.get("" + l);
            licenceLSN = modelNameMap.get("" + m);
            removeTime = modelNameMap.get("" + o);

            statusMap.put("licenceStatus", licenceStatus);
            lsnMap.put("licenceLSN", licenceLSN);
            timeMap.put("licenceTime", licenceTime);
            effTimeMap.put("licenceEffTime", licenceEffTime);
            authMap.put("authStatus", authStatus);
            removeTimeMap.put("removeTime", removeTime);
            // Rows are added in a fixed order: status, LSN, end time, effective time, remove time
            // (status 3 only) and auth, which gives six rows for status 3 and five rows otherwise.
            if (dataList != null) {
                dataList.clear();
                dataList.add(statusMap);
                dataList.add(lsnMap);
                dataList.add(timeMap);
                dataList.add(effTimeMap);
                // The remove-time row only exists for status 3
                if (3 == Integer.parseInt(licenceStatus)) {
                    dataList.add(removeTimeMap);
                }
                dataList.add(authMap);
            }
        }
        // More than five rows means status 3, with the remove-time row at index 4 and the auth row
        // at 5; otherwise the else branch handles five rows, with auth at 4. For example, status
        // "3" gives six rows, and index 4 shows removeTime.
        if (dataList != null && dataList.size() > 5) {
            for (int i7 = 0; i7 < dataList.size(); i7++) {
                String name = "";
                String value = "";
                switch (i7) {
                    case 0:
                        // Row 0 keeps the raw status code as its value; getView turns the code
                        // into words.
                        name = getResources().getString(R.string.status_licence);
                        value = statusMap.get("licenceStatus");

                        break;
                    case 1:
                        // Status "0" puts "NA" into the LSN, start-time and end-time rows instead
                        // of register values.
                        if ("0".equals(statusMap.get("licenceStatus"))) {
                            name = getResources().getString(R.string.lsn);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.lsn);
                            value = lsnMap.get("licenceLSN");
                        }
                        break;
                    case 2:
                        if ("0".equals(statusMap.get("licenceStatus"))) {
                            // Labels and values are chosen by row index, not by which map object
                            // sits there: index 2 holds timeMap but gets the start-time label and
                            // the licenceEffTime value.
                            name = getResources().getString(R.string.start_time_licence);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.start_time_licence);
                            value = effTimeMap.get("licenceEffTime");
                        }
                        break;
                    case 3:
                        if ("0".equals(statusMap.get("licenceStatus"))) {
                            name = getResources().getString(R.string.end_time_auth);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.end_time_auth);
                            value = timeMap.get("licenceTime");
                        }
                        break;
                    case 4:
                        if ("3".equals(statusMap.get("licenceStatus"))) {
                            name = getResources().getString(R.string.remove_time);
                            value = removeTimeMap.get("removeTime");
                        } else {
                            name = getResources().getString(R.string.remove_time);
                            value = "NA";
                        }
                        break;
                    case 5:
                        // The auth row's value is the iv_search string for status 1 or 2 and
                        // status_no otherwise; getView compares it with the same resource string.
                        if ("1".equals(statusMap.get("licenceStatus")) || "2".equals(statusMap.get("licenceStatus"))) {
                            name = getResources().getString(R.string.info_auth);
                            value = getResources().getString(R.string.iv_search);
                        } else {
                            name = getResources().getString(R.string.info_auth);
                            value = getResources().getString(R.string.status_no);
                        }
                        break;
                    default:
                        break;
                }
                // Written into the same map that holds the raw key, so each row map carries both
                // its raw value and its display pair.
                dataList.get(i7).put("name", name);
                dataList.get(i7).put("value", value);
            }
        } else if (dataList != null) {
            for (int i7 = 0; i7 < dataList.size(); i7++) {
                String name = "";
                String value = "";
                switch (i7) {
                    case 0:
                        name = getResources().getString(R.string.status_licence);
                        value = statusMap.get("licenceStatus");

                        break;
                    case 1:
                        if ("0".equals(statusMap.get("licenceStatus"))) { // 无授权
                            name = getResources().getString(R.string.lsn);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.lsn);
                            value = lsnMap.get("licenceLSN");
                        }
                        break;
                    case 2:
                        if ("0".equals(statusMap.get("licenceStatus"))) { // 无授权
                            name = getResources().getString(R.string.start_time_licence);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.start_time_licence);
                            value = effTimeMap.get("licenceEffTime");
                        }
                        break;
                    case 3:
                        if ("0".equals(statusMap.get("licenceStatus"))) { // 无授权
                            name = getResources().getString(R.string.end_time_auth);
                            value = "NA";
                        } else {
                            name = getResources().getString(R.string.end_time_auth);
                            value = timeMap.get("licenceTime");
                        }
                        break;
                    case 4:
                        if ("1".equals(statusMap.get("licenceStatus")) || "2".equals(statusMap.get("licenceStatus"))) {
                            name = getResources().getString(R.string.info_auth);
                            value = getResources().getString(R.string.iv_search);
                        } else {
                            name = getResources().getString(R.string.info_auth);
                            value = getResources().getString(R.string.status_no);
                        }
                        break;
                    default:
                        break;
                }
                dataList.get(i7).put("name", name);
                dataList.get(i7).put("value", value);
            }
        }

    }

    /**
     * Pull-to-refresh: reloads the licence data
     */
    @Override
    public void onRefresh() {
        // The spinner is shown even when a query is already running, and that query's 200 message
        // hides it.
        ProgressUtil.showProgress(getResources().getString(R.string.loading_msg), false);
        // Skips posting while a query runs, so overlapping pulls do not stack reads.
        if (workHandler != null && !loading) {
            workHandler.removeCallbacks(queryRunnable);
            workHandler.post(queryRunnable);
        }
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Refresh the page
     */
    private void refreshView() {
        if (listView != null && adapter != null) {
            listView.stopRefresh();
            listView.stopLoadMore();
            // getPreferences with MODE_PRIVATE opens this activity's own preferences file.
            SharedPreferences reftimeShare = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = reftimeShare.edit();
            // The previous time is read before the new one is stored, so the header shows the last
            // refresh: after refreshes at 10:00 and 10:05 it shows 10:00 and stores 10:05; on the
            // first refresh ever it shows the current time.
            String reftime = reftimeShare.getString("reftime", null);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            editor.putString("reftime", time);
            // commit writes synchronously on the main thread.
            editor.commit();
            if ((reftime != null)) {
                listView.setRefreshTime(reftime);
            } else {
                listView.setRefreshTime(time);
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * SmartLogger data sources
     *
     */
    class LicenceInfoAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getItemMap(position);
        }

        @Override
        public int getCount() {
            int count = 0;
            // An empty or null list gives a count of 0.
            if (shownList != null && !shownList.isEmpty()) {
                count = shownList.size();
            }
            return count;
        }

        public Map<String, String> getItemMap(int position) {
            // Must only be called with a position below getCount, so shownList is non-null here.
            return shownList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            Map<String, String> map = shownList.get(position);
            ViewHolder holder = null;
            // A recycled row view carries its ViewHolder as its tag, so views are inflated and
            // found by id only once per row view.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = LayoutInflater.from(activity).inflate(R.layout.activity_license_item, null);
                holder.nameView = (TextView) convertView.findViewById(R.id.item_name_ls);
                holder.valueView = (TextView) convertView.findViewById(R.id.item_value_ls);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // First sets the raw name and value; the switch below then replaces the value text for
            // known positions.
            if (map != null) {
                holder.nameView.setText(map.get("name"));
                holder.valueView.setText(map.get("value"));
                currentValue = map.get("value");
            }
            // More than five rows means the status-3 layout, where rows 2, 3 and 4 are times and
            // row 5 is auth; the else branch has times at rows 2 and 3 and auth at row 4.
            if (shownList.size() > 5 && map != null) {
                switch (position) {
                    case 0:
                        // Codes 0 to 5 are replaced by resource strings; any other code keeps the
                        // raw value set above.
                        if ("0".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.no_license));
                        } else if ("1".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.nomal_status));

                        } else if ("2".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.extend_data_license));
                        } else if ("3".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.already_cancle));
                        } else if ("4".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.no_match_sn));
                        } else if ("5".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.over_data));
                        }
                        break;
                    case 1:
                        holder.valueView.setText(map.get("value"));
                        break;
                    case 2:
                        try {
                            // The value is parsed as an epoch number and formatted by
                            // AttrRangeService; "NA", null or any non-numeric value throws
                            // NumberFormatException and shows " NA". For example, status 0 stores
                            // "NA" here, which shows " NA".
                            long dataLong = Long.parseLong(currentValue);
                            holder.valueView.setText(" " + AttrRangeService.formatDateTime(dataLong));
                        } catch (NumberFormatException e) {
                            holder.valueView.setText(" " + "NA");
                        }

                        break;
                    case 3:
                        try {
                            long dataLong = Long.parseLong(currentValue);
                            holder.valueView.setText(" " + AttrRangeService.formatDateTime(dataLong));
                        } catch (NumberFormatException e) {
                            holder.valueView.setText(" " + "NA");
                        }
                        break;
                    case 4:
                        try {
                            // In the six-row layout, row 4 is the remove time, parsed and
                            // formatted like the other times.
                            long dataLong = Long.parseLong(currentValue);
                            holder.valueView.setText(" " + AttrRangeService.formatDateTime(dataLong));
                        } catch (NumberFormatException e) {
                            holder.valueView.setText(" " + "NA");
                        }
                        break;
                    case 5:
                        // Compares with the same iv_search string that queryLicence stored, so any
                        // other value shows status_no.
                        if (getResources().getString(R.string.iv_search).equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.iv_search));
                        } else {
                            holder.valueView.setText(getResources().getString(R.string.status_no));
                        }
                        break;
                    default:
                        break;
                }
            } else if (map != null) {
                // The five-row layout: the same handling, with auth at position 4 and no
                // remove-time row.
                switch (position) {
                    case 0:
                        if ("0".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.no_license));
                        } else if ("1".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.nomal_status));

                        } else if ("2".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.extend_data_license));
                        } else if ("3".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.already_cancle));
                        } else if ("4".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.no_match_sn));
                        } else if ("5".equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.over_data));
                        }
                        break;
                    case 1:
                        holder.valueView.setText(map.get("value"));
                        break;
                    case 2:
                        try {
                            long dataLong = Long.parseLong(currentValue);
                            holder.valueView.setText(" " + AttrRangeService.formatDateTime(dataLong));
                        } catch (NumberFormatException e) {
                            holder.valueView.setText(" " + "NA");
                        }
                        break;
                    case 3:
                        try {
                            long dataLong = Long.parseLong(currentValue);
                            holder.valueView.setText(" " + AttrRangeService.formatDateTime(dataLong));
                        } catch (NumberFormatException e) {
                            holder.valueView.setText(" " + "NA");
                        }
                        break;
                    case 4:
                        if (getResources().getString(R.string.iv_search).equals(currentValue)) {
                            holder.valueView.setText(getResources().getString(R.string.iv_search));
                        } else {
                            holder.valueView.setText(getResources().getString(R.string.status_no));
                        }
                        break;
                    default:
                        break;
                }
            }
            return convertView;
        }

        /**
         * Holds the two TextViews of one row view, found once when the view is inflated.
         */
        class ViewHolder {
            TextView nameView;
            TextView valueView;
        }
    }

}
