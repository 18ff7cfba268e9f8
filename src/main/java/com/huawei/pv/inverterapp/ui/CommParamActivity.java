/*
 * Shows a menu of communication-parameter rows, shows or hides each row from the device type, two
 * 32-character capability masks and a few enable registers, and opens the settings screen for the
 * row that is tapped. onCreate builds the views and calls loadCommParams. That method waits on a
 * worker thread for other screens' register traffic to finish, stores the masks and enable flags
 * in fields, then posts message 5. The handler then runs refreshParamVisibility on the UI thread,
 * which may start PLC or dongle register reads. Their replies (messages 1 and 10) adjust rows,
 * hide the progress dialog and reveal the content.
 */
package com.huawei.pv.inverterapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.pv.inverterapp.R;
import com.huawei.pv.inverterapp.protocol.model2.RegisterData;
import com.huawei.pv.inverterapp.update.RegisterReader2;
import com.huawei.pv.inverterapp.service.DeviceCapabilityService;
import com.huawei.pv.inverterapp.util.BaseActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

public class CommParamActivity extends BaseActivity {
    /**
     * Capability string from getDatasBits32, filled by the loading thread and null until then.
     * Every check requires exactly 32 characters and tests one character by index: 0 drives the
     * dongle path on type 10, 2 ethernet, 3 network, and 11 the RS485_1 title.
     */
    private String featureMaskPrimary = null;

    /**
     * Second capability string. Index 29 decides whether types 1, 5 and 8 get a second RS485 row,
     * and index 16 decides the dongle, Wi-Fi and 4G rows on type 10.
     */
    private String featureMaskSecondary = null;

    private TextView rs485Text = null;

    private RelativeLayout rs485Layout = null;

    /**
     * Kept hidden until the handler has settled row visibility, so rows never appear in their
     * default state first.
     */
    private LinearLayout contentLayout = null;

    /**
     * Runs on the UI thread. what 1 carries the PLC enable value, what 5 marks the end of
     * capability loading, and what 10 carries the dongle status. Any branch that does not return
     * falls through to hide the progress dialog and reveal the content.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == 1) {
                // queryPlcStatus posts "0" when the read fails, so a failed read hides the PLC row
                // just like a disabled one.
                if ("1".equals(msg.obj.toString())) {
                    findViewById(R.id.plc).setVisibility(View.VISIBLE);
                    findViewById(R.id.plc_line).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.plc).setVisibility(View.GONE);
                    findViewById(R.id.plc_line).setVisibility(View.GONE);
                }
            } else if (msg.what == 5) {
                refreshParamVisibility();

                int deviceType = MyApplication.getDeviceType();

                // a PLC or dongle query is still running; its reply hides the progress
                if (2 == deviceType || 3 == deviceType
                        || (10 == deviceType && featureMaskPrimary != null && featureMaskPrimary
                                .length() == 32 && "1".equals(featureMaskPrimary.substring(0, 1)))) {
                    return;
                }
            } else if (msg.what == 10) {
                // A failed dongle read posts an empty string. That is not "65535", so the 4G row
                // is left visible.
                if ("65535".equals(msg.obj.toString())) {
                    findViewById(R.id.comm_4g).setVisibility(View.GONE);
                    findViewById(R.id.comm_4g_line).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.comm_4g).setVisibility(View.VISIBLE);
                    findViewById(R.id.comm_4g_line).setVisibility(View.VISIBLE);
                }
            }
            // For types 2 and 3, message 5 returned early, so the content first appears here when
            // the PLC reply (message 1) arrives.
            ProgressUtil.hideProgress();
            contentLayout.setVisibility(View.VISIBLE);
        }

    };

    private boolean dongleEnabled;

    /**
     * Starts true, so the second RS485 row stays unless a v3 device has the capability bit and its
     * enable register reads exactly "0".
     */
    private boolean rs485SecondEnabled = true;

    /**
     * Starts true and is cleared only when isFeatureEnabled reads "0". The final block of
     * refreshParamVisibility then hides the PLC row whatever the earlier branches chose.
     */
    private boolean plcEnabled = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comm_param);

        initViews();
    }

    /**
     * Sets the title from the "title" extra, or the default string when there are no extras, wires
     * the back button, then starts loading.
     */
    private void initViews() {
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        contentLayout = (LinearLayout) findViewById(R.id.layout);
        contentLayout.setVisibility(View.GONE);
        LayoutUtil.adaptLayout(mainLayout);
        ImageView backbt = (ImageView) findViewById(R.id.head_layout_id)
                .findViewById(R.id.back_bt);
        TextView tv = (TextView) findViewById(R.id.head_layout_id)
                .findViewById(R.id.title_view);
        rs485Text = (TextView) findViewById(R.id.rs485_1_tv);
        rs485Layout = (RelativeLayout) findViewById(R.id.rs485_2);

        backbt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final Intent intent = this.getIntent();
        if (null != intent) {
            final Bundle bundle = intent.getExtras();
            if (null != bundle) {
                String title = bundle.getString("title");
                tv.setText(title);
            } else {
                tv.setText(getString(R.string.communication_parameters));
            }
        } else {
            tv.setText(getString(R.string.communication_parameters));
        }

        loadCommParams();
    }

    /**
     * Blocks run in order and later ones override earlier ones. For example, on type 10 with index
     * 0 set, an ethernet row shown because of index 2 is hidden again further down. With index 16
     * set, 4G is shown even after the index-0 branch hid it. The two flag checks at the end
     * override everything above them.
     */
    private void refreshParamVisibility() {
        final int deviceType = MyApplication.getDeviceType();

        // Shows both rows for this type. The type-10 block below may still hide ethernet on a
        // device that also reports type 10.
        if (MyApplication.isType5()) {
            findViewById(R.id.network_param).setVisibility(View.VISIBLE);
            findViewById(R.id.network_param_line).setVisibility(View.VISIBLE);
            findViewById(R.id.ethernet_param).setVisibility(View.VISIBLE);
            findViewById(R.id.ethernet_param_line).setVisibility(View.VISIBLE);
        }

        // 根据能力集隐藏网络参数、以太网参数
        if (10 == deviceType) {
            if (featureMaskPrimary != null && featureMaskPrimary.length() == 32
                    && "1".equals(featureMaskPrimary.substring(3, 4))) {
                findViewById(R.id.network_param).setVisibility(View.VISIBLE);
                findViewById(R.id.network_param_line).setVisibility(
                        View.VISIBLE);
            }

            if (featureMaskPrimary != null && featureMaskPrimary.length() == 32
                    && "1".equals(featureMaskPrimary.substring(2, 3))) {
                findViewById(R.id.ethernet_param).setVisibility(View.VISIBLE);
                findViewById(R.id.ethernet_param_line).setVisibility(
                        View.VISIBLE);
            } else {
                findViewById(R.id.ethernet_param).setVisibility(View.GONE);
                findViewById(R.id.ethernet_param_line).setVisibility(View.GONE);
            }
        }

        // For these types, secondary index 29 chooses between a single "RS485" label and the
        // "RS485_1" label plus a second row. Type 10 always shows both rows.
        if (1 == deviceType
                || 5 == deviceType
                || 8 == deviceType) {
            if (featureMaskSecondary != null && featureMaskSecondary.length() == 32
                    && "1".equals(featureMaskSecondary.substring(29, 30))) {
                rs485Text.setText(getString(R.string.rs485_1));
                findViewById(R.id.rs485_2).setVisibility(View.VISIBLE);
                findViewById(R.id.rs_line).setVisibility(View.VISIBLE);
            } else {
                rs485Text.setText(getString(R.string.rs485));
                findViewById(R.id.rs485_2).setVisibility(View.GONE);
                findViewById(R.id.rs_line).setVisibility(View.GONE);
            }
        } else if (10 == deviceType) {
            rs485Text.setText(getString(R.string.rs485_1));
            findViewById(R.id.rs485_2).setVisibility(View.VISIBLE);
            findViewById(R.id.rs_line).setVisibility(View.VISIBLE);
        }

        // 根据能力集判断有无plc模块，进一步查询是否启用
        if (2 == deviceType
                || 3 == deviceType) {
            queryPlcStatus();
        } else if (MyApplication.isSpecialType1(deviceType)) {
            findViewById(R.id.plc).setVisibility(View.VISIBLE);
            findViewById(R.id.plc_line).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.plc).setVisibility(View.GONE);
            findViewById(R.id.plc_line).setVisibility(View.GONE);
        }

        // 根据能力集隐藏wifi、4g
        if (10 == deviceType) {
            // With index 0 set, a dongle status read is started and its reply (message 10) decides
            // the 4G row, while ethernet is hidden now. Without it, 4G is hidden at once.
            if (null != featureMaskPrimary && featureMaskPrimary.length() == 32
                    && "1".equals(featureMaskPrimary.substring(0, 1))) {
                queryDongleStatus();
                findViewById(R.id.ethernet_param).setVisibility(View.GONE);
                findViewById(R.id.ethernet_param_line).setVisibility(View.GONE);
            } else {
                findViewById(R.id.comm_4g).setVisibility(View.GONE);
                findViewById(R.id.comm_4g_line).setVisibility(View.GONE);
            }

            if (null != featureMaskSecondary && featureMaskSecondary.length() == 32
                    && "1".equals(featureMaskSecondary.substring(16, 17))) {
                LogUtils.logInfo("bit2 == " + featureMaskSecondary);
                findViewById(R.id.dongle).setVisibility(View.VISIBLE);
                findViewById(R.id.dongle_line).setVisibility(View.VISIBLE);
                findViewById(R.id.comm_wifi).setVisibility(View.VISIBLE);
                findViewById(R.id.comm_wifi_line).setVisibility(View.VISIBLE);
                findViewById(R.id.comm_4g).setVisibility(View.VISIBLE);
                findViewById(R.id.comm_4g_line).setVisibility(View.VISIBLE);
                dongleEnabled = true;
            } else {
                findViewById(R.id.dongle).setVisibility(View.GONE);
                findViewById(R.id.dongle_line).setVisibility(View.GONE);
                dongleEnabled = false;
            }
        }

        // 未读到rs485_2
        if (!rs485SecondEnabled) {
            findViewById(R.id.rs485_2).setVisibility(View.GONE);
            findViewById(R.id.rs_line).setVisibility(View.GONE);
        }

        // 禁用plc
        if (!plcEnabled) {
            findViewById(R.id.plc).setVisibility(View.GONE);
            findViewById(R.id.plc_line).setVisibility(View.GONE);
        }
    }

    /**
     * Reads one register (0x8152, the PLC enable state) after waitForActivities so it does not
     * overlap other screens' reads. It posts what=1 carrying the register data, or "0" on failure.
     */
    private void queryPlcStatus() {
        new Thread() {
            public void run() {
                waitForActivities();

                int startAddress = 0x8152;// plc使能状态
                int quantity = 1;
                int dataType = 1;
                int operate = 1;
                RegisterReader2 reader = new RegisterReader2();
                RegisterData result = reader.readRegisterByAddress(CommParamActivity.this,
                        startAddress, quantity, dataType, operate);

                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 1;
                    if (result.isSuccess()) {
                        msg.obj = result.getData();
                    } else {
                        msg.obj = "0";
                    }
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Same pattern as queryPlcStatus for register 0x89b1. It posts what=10 with the data, or an
     * empty string on failure.
     */
    private void queryDongleStatus() {
        new Thread() {
            public void run() {
                waitForActivities();

                // 查询 DEAL_MODEL_STATUS 状态
                int startAddress = 0x89b1;// dongle使能状态
                int quantity = 1;
                int dataType = 1;
                int operate = 1;
                RegisterReader2 reader = new RegisterReader2();
                RegisterData result = reader.readRegisterByAddress(CommParamActivity.this,
                        startAddress, quantity, dataType, operate);
                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 10;
                    if (result.isSuccess()) {
                        String str = result.getData();
                        LogUtils.logInfo("DEAL_MODEL_STATUS == " + str);
                        msg.obj = str;
                    } else {
                        msg.obj = "";
                    }
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * The progress dialog shown here is hidden by the handler after message 5, or after a later
     * PLC or dongle reply. The worker writes every field before posting 5, so the UI thread sees
     * the finished values.
     */
    private void loadCommParams() {
        ProgressUtil.showProgress(getResources().getString(R.string.loading_data), false);
        new Thread() {
            @Override
            public void run() {
                waitForActivities();
                featureMaskPrimary = DeviceCapabilityService.getDatasBits32(CommParamActivity.this);
                featureMaskSecondary = DeviceCapabilityService.getDatasBitsTwo32(CommParamActivity.this);

                // On v3, one capability word at 0x765c is read. Character 9 from the end gates the
                // PLC enable read (0xa666) and character 13 gates the second-RS485 read (0xa667).
                // When a bit is not "1", its flag keeps its true default. Other versions read only
                // the PLC flag, from 0xa4b5.
                if ("v3".equals(MyApplication.getEquipVersion())) {
                    // v3查询能力集 判断plcEnabled和rs485SecondEnabled
                    String datasBits = DeviceCapabilityService.getDataBits(CommParamActivity.this,
                            0x765c, 1);
                    if ("1".equals(DeviceCapabilityService.charAtFromEnd(datasBits, 9))) {
                        plcEnabled = isFeatureEnabled(0xa666, 1, 1, 1);
                    }
                    if ("1".equals(DeviceCapabilityService.charAtFromEnd(datasBits, 13))) {
                        rs485SecondEnabled = isFeatureEnabled(0xa667, 1, 1, 1);
                    }
                } else {
                    plcEnabled = isFeatureEnabled(0xa4b5, 1, 1, 1);
                }

                if (messageHandler != null) {
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 5;
                    messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * Reads a feature register; only a successful read of "0" means disabled.
     *
     * @param register
     * @param quality
     * @param datatype
     * @param operate
     * @return true if the enabled, false otherwise.
     */
    private boolean isFeatureEnabled(int register, int quality, int datatype, int operate) {
        // Uses the application's shared connection manager, unlike the query methods, which create
        // their own RegisterReader2. The comparison is an exact string match: "0" gives false,
        // while "1", "00" or a failed read give true.
        boolean res = true;
        RegisterReader2 reader = MyApplication.getInstance().getConnectionManager();
        RegisterData result = reader.readRegisterByAddress(CommParamActivity.this, register,
                quality, datatype, operate);
        if (result == null || !result.isSuccess()) {
            return res;
        } else if ("0".equals(result.getData())) {
            res = false;
        }
        return res;
    }

    /**
     * Sleeps 500 ms and calls waitForReadEnd. It then polls three other screens' busy flags in
     * turn, each for up to 200 × 50 ms = 10 s, so the worst case is about 30.5 s plus
     * waitForReadEnd.
     */
    private void waitForActivities() {
        try {
            Thread.sleep(500);
        } catch (InterruptedException e1) {
            LogUtils.logInfo("settingAcitivity sleep InterruptedException");
        }

        waitForReadEnd();

        int i;
        int cycle;
        int period;
        cycle = 200;// 10秒，控制最大等待时间
        period = 50;// 毫秒
        i = 0;
        // When the counter reaches 200, the other screen's flag is cleared and sending re-enabled,
        // so the next check exits the loop. The else-break ends it if the flag is still set.
        while (EnergyChartActivity.isLoadingData()) {
            if (i < cycle) {
                InverterConfig.setLoading(false, 150);
                i++;
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait EnergyChartActivity run end"
                            + e.getMessage());
                }
                if (i >= cycle) {
                    LogUtils.logInfo("wait EnergyChartActivity run end over 10s");
                    EnergyChartActivity.setLoadingData(false);
                    MyApplication.setCanSend(true);
                }
            } else {
                break;
            }
        }

        // Reset so each of the three waits gets its own 10-second budget.
        i = 0;

        while (LogManagementActivity.isLogTaskRunning()) {
            if (i < cycle) {
                InverterConfig.setLoading(false, 151);
                i++;
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait LogManagementActivity run end"
                            + e.getMessage());
                }
                if (i >= cycle) {
                    LogUtils.logInfo("wait LogManagementActivity run end over 10s");
                    LogManagementActivity.setLoadingFlag(false);
                }
            } else {
                break;
            }
        }

        i = 0;
        while (FunctionListActivity.isAlarmVisible()) {
            if (i < cycle) {
                InverterConfig.setLoading(false, 152);
                i++;
                try {
                    Thread.sleep(period);
                } catch (InterruptedException e) {
                    LogUtils.logInfo("sleep wait FunctionListActivity run end"
                            + e.getMessage());
                }
                if (i >= cycle) {
                    LogUtils.logInfo("wait FunctionListActivity run end over 10s");
                    FunctionListActivity.setAlarmVisible(false);
                }
            } else {
                break;
            }
        }

        // Reached whether the waits ended normally or timed out, so the caller's register read
        // always goes ahead.
        InverterConfig.setLoading(true, 153);
        MyApplication.setCanSend(true);
    }

    /**
     * Every settings group opens the same SettingActivity, told which group by "group_id" and put
     * in "setting" mode.
     */
    private void openSettingGroup(int groupId) {
        Intent intent = new Intent(this, SettingActivity.class);
        intent.putExtra("group_id", groupId);
        intent.putExtra("function", "setting");
        this.startActivity(intent);
    }

    /**
     * Maps each row's view id to a settings group id. The RS485 row also passes an "RS485_1" group
     * title when primary mask index 11 is "1". The 4G case builds the same intent as
     * openSettingGroup(106).
     */
    public void btnClick(View v) {
        Intent intent;

        switch (v.getId()) {
            case R.id.rs485: // RS485_1（RS485通讯参数）
                intent = new Intent(this, SettingActivity.class);
                intent.putExtra("group_id", 3);

                if (featureMaskPrimary != null && featureMaskPrimary.length() == 32
                        && "1".equals(featureMaskPrimary.substring(11, 12))) {
                    intent.putExtra("group_title", getString(R.string.rs485_1));
                }

                intent.putExtra("function", "setting");
                this.startActivity(intent);
                break;
            case R.id.rs485_2:
                openSettingGroup(74);
                break;
            case R.id.plc:
                openSettingGroup(54);
                break;
            case R.id.ethernet_param:
                openSettingGroup(52);
                break;
            case R.id.network_param:
                openSettingGroup(53);
                break;
            case R.id.comm_4g:
                intent = new Intent(this, SettingActivity.class);
                intent.putExtra("group_id", 106);
                intent.putExtra("function", "setting");
                this.startActivity(intent);
                break;
            case R.id.dongle:
                openSettingGroup(107);
                break;
            case R.id.comm_wifi:
                openSettingGroup(111);
                break;
            default:
                break;
        }
    }
}
