package com.huawei.pv.inverterapp.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.bean.EnergyBean;
import com.huawei.pv.inverterapp.service.DeviceParamLoader;
import com.huawei.pv.inverterapp.ui.adapter.EnergyChartAdapter;
import com.huawei.pv.inverterapp.ui.widget.MyListView;
import com.huawei.pv.inverterapp.util.BaseAutoRefreshenActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Running status of the inverter: the real-time groups of the attribute database with the values
 * read from the device, drawn by EnergyChartAdapter and polled by the base class. Other screens
 * wait while isLoadingData is true, so they do not read the device at the same time.
 */
public class EnergyChartActivity extends BaseAutoRefreshenActivity implements MyListView.OnRefreshListener {
    /**
     * Page flag handed to DeviceParamLoader for this screen.
     */
    private static final int PAGE_FLAG = 1;

    private static volatile boolean loadingData = false;

    private static volatile boolean refreshing = false;

    private static volatile boolean pageLoading = false;

    private final List<EnergyBean> rows = new ArrayList<EnergyBean>();

    private MyListView listView;

    private EnergyChartAdapter adapter;

    /**
     * Message 1 carries the rows of one refresh.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (msg.obj != null) {
                    rows.clear();
                    rows.addAll((List<EnergyBean>) msg.obj);
                    adapter.notifyDataSetChanged();
                    refreshListTime();
                } else {
                    listView.stopRefresh();
                }
                scheduleRefresh();
            }
        }
    };

    /**
     * Whether the rows are being read from the device.
     *
     * @return loading
     */
    public static boolean isLoadingData() {
        return loadingData;
    }

    /**
     * Sets the reading state; waiting screens clear it after a timeout.
     *
     * @param loading loading
     */
    public static void setLoadingData(boolean loading) {
        loadingData = loading;
    }

    /**
     * Set when a power data read for a refresh came back empty or failed.
     *
     * @param value value
     */
    public static void setRefreshing(boolean value) {
        refreshing = value;
    }

    /**
     * Set when a power data read for a page came back empty or failed.
     *
     * @param value value
     */
    public static void setPageLoading(boolean value) {
        pageLoading = value;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        View head = findViewById(R.id.head_layout_id);
        TextView titleView = (TextView) head.findViewById(R.id.title_view);
        // The SmartLogger passes the inverter it shows; the direct connection passes nothing.
        DeviceInfo deviceInfo = (DeviceInfo) getIntent().getSerializableExtra("deviceInfo");
        if (deviceInfo != null && !TextUtils.isEmpty(deviceInfo.getDeviceName())) {
            titleView.setText(deviceInfo.getDeviceName());
        } else {
            titleView.setText(getString(R.string.run_info));
        }
        head.findViewById(R.id.back_bt).setOnClickListener(this);
        findViewById(R.id.none_text).setVisibility(View.GONE);
        findViewById(R.id.bottom_btn_layout).setVisibility(View.GONE);
        themeHelper.adjustView(findViewById(R.id.main_layout));
        listView = (MyListView) findViewById(R.id.setting_list);
        listView.setPullRefreshEnable(true);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        adapter = new EnergyChartAdapter(this, this, rows);
        adapter.setDeviceType(MyApplication.getDeviceType());
        listView.setAdapter(adapter);
        loadDataWithDialog(false);
    }

    @Override
    protected void fetchData() {
        super.fetchData();
        loadingData = true;
        List<EnergyBean> result = new ArrayList<EnergyBean>();
        DeviceParamLoader loader = new DeviceParamLoader(this, this);
        try {
            result = loader.buildMonitorRows(PAGE_FLAG, MyApplication.getDeviceType());
        } catch (Exception e) {
            LogUtils.logInfo("EnergyChartActivity load error:" + e.getMessage());
            result = null;
        } finally {
            loader.close();
            loadingData = false;
        }
        handler.sendMessage(handler.obtainMessage(1, result));
    }

    private void refreshListTime() {
        listView.stopRefresh();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        String lastTime = preferences.getString("reftime", null);
        String nowTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
        preferences.edit().putString("reftime", nowTime).apply();
        listView.setRefreshTime(lastTime != null ? lastTime : nowTime);
    }

    @Override
    public void onRefresh() {
        loadDataOptional(false, false);
    }

    @Override
    public void onLoadMore() {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_bt) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        loadingData = false;
    }
}
