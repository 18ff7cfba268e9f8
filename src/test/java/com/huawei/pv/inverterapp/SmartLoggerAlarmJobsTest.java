package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.huawei.pv.inverterapp.bean.ConfigBean;
import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.ui.smartlogger.AlarmCleanActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerFaultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/**
 * The SmartLogger's alarms (issue 19): the active and historical alarms by level, an alarm's
 * detail, the filter, and the three ways to clear alarms; each against the stand-in SmartLogger
 * over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerAlarmJobsTest extends SmartLoggerTestSupport {

    @Test
    public void activeAlarmsByLevelWithDetailAndFilter() throws Exception {
        loginToMain();
        openAlarmTab();
        // Level 1 (major): the inverter's alarm, not the logger's own.
        step("tap major_layout");
        await("Grid Overvoltage  [alarm_name]", 20);
        assertShows("Inverter-2  [device_name]");
        step("wait 1");

        step("tap Grid Overvoltage");
        await("=== AlarmDetailActivity", 10);
        assertShows("2032  [alarm_id_tx]");
        assertShows("Major  [alarm_level_tx]");
        assertShows("Check the grid voltage");
        step("back");

        // The filter: level 1 only, for Inverter-3 (no alarm) and then for Inverter-2.
        step("tap skip_layout");
        await("=== AlarmFilterActivity", 10);
        step("tap alarm_img_all");
        step("tap alarm_img_critical");
        pickChild(R.id.device_list, "Inverter-3");
        step("tap txt_skip_layout");
        await("=== AlarmLevelListInfoActivity", 10);
        await(text(R.string.no_more_data), 10);
        step("tap skip_layout");
        await("=== AlarmFilterActivity", 10);
        step("tap alarm_img_all");
        step("tap alarm_img_critical");
        pickChild(R.id.device_list, "Inverter-2");
        step("tap txt_skip_layout");
        await("Grid Overvoltage  [alarm_name]", 10);
    }

    @Test
    public void historicalAlarmsOfADeviceComeFromTheLoggersHistory() throws Exception {
        long now = System.currentTimeMillis() / 1000L;
        start("[unit 2]", "alarm = 2011, 2, 2, " + (now - 7200) + ", " + (now - 3600));
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        openAlarmTab();
        step("tap " + text(R.string.history_alarms_title));
        await("=== AlarmFilterActivity", 10);
        pickChild(R.id.device_list, "Inverter-2");
        step("tap txt_skip_layout");
        await("Abnormal String  [alarm_name]", 20);
        step("wait 1");
        step("tap Abnormal String");
        await("=== AlarmDetailActivity", 10);
        assertShows("2011  [alarm_id_tx]");
    }

    @Test
    public void alarmsClearedByDeviceOrByAlarm() throws Exception {
        loginToMain();

        // Device management's "clear alarms": the ESN of each device chosen goes to 40725.
        step("wait 6");
        step("tap more_layout");
        step("tap more_device_manage");
        await("=== MoreDeviceManageActivity", 10);
        step("wait 3");
        step("tap skip_layout");
        step("tap alarm_clean");
        await("[device_name]", 20);
        pickChild(R.id.device_list, "Inverter-2");
        step("tap txt_skip_layout");
        awaitToast(text(R.string.reset_alarm_success), 20);
        assertEquals("2102311QAB10K0000002", registerText(40725, 10));
        step("back");
        step("wait 1");

        // The logger's own alarm screen (nothing in the app opens it): the alarm cleared by hand
        // is picked by a long press and cleared; 42732 takes its alarm and reason ids, and the
        // logger no longer reports it.
        DeviceInfo logger = new DeviceInfo();
        logger.setDeviceNum("0");
        app.open(new Intent(context, SmartLoggerFaultActivity.class).putExtra("deviceInfo", logger));
        await("Abnormal Power Supply  [alarm_name]", 20);
        longPress(R.id.current_alarm_list, 0);
        step("tap clear_alarm_bt");
        awaitToast(text(R.string.clear_alarm_success), 20);
        // The cleared alarm leaves the list at once, before any refresh.
        await("(0)  [alarm_count_tv]", 10);
        assertEquals(1100, register(42732));
        assertEquals(1, register(42733));
        step("tap skip_layout");
        await("No data.  [none_text_current]", 20);
        step("back");

        // The list of alarms to clear (nothing in the app opens it either): one ticked and
        // cleared, then the list of the current alarms of all devices again.
        ArrayList<ConfigBean> alarms = new ArrayList<>();
        ConfigBean alarm = new ConfigBean();
        alarm.setField2("1100");
        alarm.setField7("1");
        alarm.setField3("2026-01-01 00:00:00");
        alarms.add(alarm);
        app.open(new Intent(context, AlarmCleanActivity.class).putExtra("type", 0).putExtra("arrayList", alarms));
        await("Abnormal Power Supply  [alarm_name]", 10);
        step("tap alarm_clean_layout");
        step("tap clean_alarm_layout");
        await("=== AlarmLevelListInfoActivity", 20);
        await("[alarm_occur_time]", 20);

        // Select all ticks the alarms that the clear then sends.
        app.device().setRegisters(42732, 0, 0);
        ArrayList<ConfigBean> again = new ArrayList<>();
        again.add(alarm);
        app.open(new Intent(context, AlarmCleanActivity.class).putExtra("type", 0).putExtra("arrayList", again));
        await("Abnormal Power Supply  [alarm_name]", 10);
        step("tap select_all_layout");
        step("tap clean_alarm_layout");
        await("=== AlarmLevelListInfoActivity", 20);
        assertEquals(1100, register(42732));
    }

    private void openAlarmTab() {
        // The overview loads the device list that the alarm tab reads.
        step("wait 6");
        step("tap alarm_layout");
        await("[tv_major]", 30);
        step("wait 1");
    }

    private String registerText(int addr, int count) {
        int[] words = app.device().registers(addr, count);
        StringBuilder text = new StringBuilder();
        for (int word : words) {
            text.append((char) (word >> 8)).append((char) (word & 0xFF));
        }
        return text.toString().trim();
    }
}
