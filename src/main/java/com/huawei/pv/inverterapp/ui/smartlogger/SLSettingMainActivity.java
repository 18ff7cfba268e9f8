/*
 * Shows the device's setting categories as an expandable list and opens a settings screen for the
 * tapped entry. onCreate binds the views and click handling, then initData creates the
 * AttrRangeService and schedules LoadDataTask 10 ms later behind a progress dialog. The task
 * rebuilds titles and groups from the service's group parameter list, placing each entry in a
 * category by its group id, then drops empty categories and posts message 1. The handler answers
 * that message by creating or refreshing the adapter and expanding the categories. titles and
 * groups are shared by the task, the handler and the adapter, and index i of one must always match
 * index i of the other.
 */
package com.huawei.pv.inverterapp.ui.smartlogger;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.ui.LayoutUtil;
import com.huawei.pv.inverterapp.bean.AttrDefine;
import com.huawei.pv.inverterapp.bean.ItemTypes;
import com.huawei.pv.inverterapp.comm.protocol.control.FrameHead;
import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.ui.smartlogger.adapter.SettingExpandableAdapter;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;
import com.huawei.pv.inverterapp.util.RegisterIdMap;
import com.huawei.pv.inverterapp.util.ScheduledTask;
import com.huawei.pv.inverterapp.util.TaskScheduler;
import com.huawei.pv.inverterapp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Settings entry screen listing the parameter groups by category
 */
public class SLSettingMainActivity extends BaseActivity {
    /**
     * One child list per category; each child is a map holding attr_name, attr_datatype and
     * group_id, and its position must match the heading at the same index in titles because the
     * adapter receives both lists.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> groups = new ArrayList<>();

    /**
     * Category headings, kept the same length and order as groups.
     */
    private List<String> titles = new ArrayList<>();

    private AttrRangeService dataService = null;

    private ImageView backButton = null;

    private LinearLayout mainLayout = null;

    private TextView titleView = null;

    private ExpandableListView listView = null;

    private SettingExpandableAdapter adapter = null;

    /**
     * Kept so onDestroy can cancel a load that is still pending.
     */
    private LoadDataTask loadTask = null;

    /**
     * Set by LoadDataTask from capability switch bit 2 and checked when a group 60 or 61 row is
     * tapped.
     */
    private boolean supportIec;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slsetting_main);
        initViews();
        initData();

    }

    private void initData() {
        dataService = new AttrRangeService(this, this);
        FrameHead.setHead((byte) 0);
        startLoading();
    }

    private void initViews() {
        listView = (ExpandableListView) findViewById(R.id.sl_setting_elistview);
        // 主界面的总布局
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);

        LayoutUtil.adaptLayout(mainLayout);
        backButton = findViewById(R.id.head_layout_id).findViewById(R.id.back_bt);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView = findViewById(R.id.head_layout_id).findViewById(R.id.title_view);
        titleView.setText(getString(R.string.setting));

        // Passing null removes the default expand/collapse arrow from each category header.
        listView.setGroupIndicator(null);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View childView, int groupPos, int childPos,
                    long childId) {
                // Rapid repeat taps are ignored so the same screen is not opened twice.
                if (ClickDebouncer.isRapidClick()) {
                    return false;
                }
                // The group id is stored as a string in the child map, so it is parsed back to an
                // int here.
                int group_id = Integer.valueOf(groups.get(groupPos).get(childPos).get("group_id"));
                Intent intent;
                // Group 56 opens the path screen with no extras; every other id goes to the
                // generic configure screen with the id and the "setting" function.
                if (group_id == 56) {
                    intent = new Intent(SLSettingMainActivity.this, FileStorePathActivity.class);
                } else {
                    // Groups 60 and 61 are always listed, but a tap is refused with a toast when
                    // the device lacks the capability read in LoadDataTask.
                    if ((group_id == 60 || group_id == 61)
                            && !supportIec) {
                        ToastUtil.showLongToast(getResources().getString(R.string.current_unsupport));
                        return false;
                    }
                    intent = new Intent(SLSettingMainActivity.this, SLConfigureSettingActivity.class);
                    intent.putExtra("group_id", group_id);
                    intent.putExtra("function", "setting");
                }
                startActivity(intent);
                return false;
            }
        });
    }

    /**
     * start loading
     */
    private void startLoading() {
        ProgressUtil.hideProgress();
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        loadTask = new LoadDataTask();
        // The load runs once after a 10 ms delay.
        TaskScheduler.scheduleOnce(loadTask, 10L);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removing the pending message and nulling the field makes LoadDataTask skip its post if
        // it finishes after destruction, because it reads the field into a local and checks it for
        // null.
        if (handler != null) {
            handler.removeMessages(1);
            handler = null;
        }
        if (dataService != null) {
            dataService.release();
        }
        backButton = null;
        mainLayout = null;

        if (loadTask != null) {
            // Cancels the scheduled load through its future so it does not run against a destroyed
            // screen.
            loadTask.cancelFuture(true);
            loadTask = null;
        }
    }

    class LoadDataTask extends ScheduledTask {
        @Override
        public void run() {
            // Headings are rebuilt from scratch in a fixed order; their indices 0 to 4 are the
            // category indices used in the switch below.
            titles.clear();
            titles.add(getString(R.string.user_parameter));
            titles.add(getString(R.string.communication_parameters));
            titles.add(getString(R.string.extended_parameter));
            titles.add(getString(R.string.port_setting));
            titles.add(getString(R.string.path_setting));
            groups.clear();
            supportIec = DeviceCapabilityService.isSwitchBitOn(SLSettingMainActivity.this, 2);
            LogUtils.logInfo("isSupportIEC :" + supportIec);
            // Five empty lists are created first so every groups.get(0..4) below is valid whatever
            // the service returns.
            for (int i = 0; i < 5; i++) {
                ArrayList<HashMap<String, String>> children = new ArrayList<HashMap<String, String>>();
                groups.add(children);
            }
            List<AttrDefine> localData = dataService.getGroupParamList();
            for (int i = 0; i < localData.size(); i++) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("attr_name", localData.get(i).getAttrName());
                map.put("attr_datatype", ItemTypes.ItemType.settingType.toString());
                map.put("group_id", "" + localData.get(i).getGroupId());
                // Each entry is placed by group id; for example id 24 goes to index 2 under the
                // extended parameter heading, and ids not listed are dropped by the default
                // branch.
                switch (localData.get(i).getGroupId()) {
                    case 19:
                    case 31:
                    case 32:
                    case 33:
                        groups.get(0).add(map);
                        break;
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 34:
                    case 36:
                    case 102:
                        groups.get(1).add(map);
                        break;
                    case 24:
                    case 25:
                        groups.get(2).add(map);
                        break;
                    case 37:
                    case 38:
                        groups.get(3).add(map);
                        break;
                    case 60:
                    case 61:
                        groups.get(1).add(map);
                        break;
                    case 108:
                    case 109:
                        // Groups 108 and 109 are shown only on device type 3 for the "Engineer"
                        // login; 108 also needs the LOGGER_4G_MOD protocol flag to be clear and is
                        // inserted at the head of the communication list, while 109 is appended.
                        if (MyApplication.getDeviceType() == 3) {
                            if ("Engineer".equals(MyApplication.getLoginName())) {
                                if (108 == localData.get(i).getGroupId()) {
                                    if (!MyApplication.isProtocolFlagSet(RegisterIdMap.ProtocolFeature.LOGGER_4G_MOD)) {
                                        groups.get(1).add(0, map);
                                    }
                                } else {
                                    groups.get(1).add(map);
                                }
                            }
                        }
                        break;
                    case 56:
                        groups.get(4).add(map);
                        break;
                    default:
                        break;
                }
            }
            // Empty categories are removed from the highest index down so each removal leaves the
            // lower indices still to be checked unchanged; if only lists 1 and 3 are empty,
            // removing 3 then 1 leaves user, extended and path headings, still paired with their
            // lists.
            if (groups.get(4).size() == 0) {
                groups.remove(4);
                titles.remove(4);
            }
            if (groups.get(3).size() == 0) {
                groups.remove(3);
                titles.remove(3);
            }
            if (groups.get(2).size() == 0) {
                groups.remove(2);
                titles.remove(2);
            }
            if (groups.get(1).size() == 0) {
                groups.remove(1);
                titles.remove(1);
            }
            if (groups.get(0).size() == 0) {
                groups.remove(0);
                titles.remove(0);
            }
            // Copied to a local because onDestroy may null the field while this task runs.
            Handler localHandler = handler;
            if (localHandler != null) {
                Message msg = new Message();
                msg.what = 1;
                localHandler.sendMessage(msg);
            }
            ProgressUtil.hideProgress();
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so messages are handled on the
     * main looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // The adapter is built once; later loads fill the same titles and groups objects
                // in place, so a change notification is enough.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                } else {
                    adapter = new SettingExpandableAdapter(SLSettingMainActivity.this, titles, groups);
                    listView.setAdapter(adapter);
                }
                // After the first load every category is collapsed, so the item count equals the
                // number of categories and each one is expanded.
                int groupCount = listView.getCount();
                for (int i = 0; i < groupCount; i++) {
                    listView.expandGroup(i);
                }
            }
        }
    };

}
