package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.huawei.pv.inverterapp.bean.DeviceInfo;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.ProgressUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;

/**
 * The SmartLogger's login and its main screen (issue 19): the first-login quick setting with its
 * challenge, the prompt to change the default password, a wrong password refused and the lock
 * after repeated ones, the WLAN password change, and the main screen's tabs; each against the
 * stand-in SmartLogger over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerLoginJobsTest extends SmartLoggerTestSupport {

    @Test
    public void mainScreenTabsShowPlantAlarmsDevicesEnergyAndMore() throws Exception {
        loginToMain();
        assertShows("Plant Stand-in plant");
        assertShows("18.40  [current_total_power_txt]");
        assertShows("2  [inverter_num_txt]");
        // The overview also loads the device list that the other tabs use.
        step("wait 6");

        // Alarms: the active alarms of the logger and its devices, counted per level.
        step("tap alarm_layout");
        await("[tv_major]", 30);
        assertShows("2  [text_click_circle]");
        assertShows("1  [tv_major]");
        assertShows("1  [tv_minor]");

        // Device management: the devices grouped by type.
        step("tap device_manage_layout");
        await("SmartLogger2000  [device_name]", 30);
        ExpandableListView devices = InverterConfig.getCurrentActivity().findViewById(R.id.expand_listview);
        List<String> types = new ArrayList<>();
        DeviceInfo sts = null;
        for (int i = 0; i < devices.getExpandableListAdapter().getGroupCount(); i++) {
            types.add(String.valueOf(devices.getExpandableListAdapter().getGroup(i)));
            for (int j = 0; j < devices.getExpandableListAdapter().getChildrenCount(i); j++) {
                DeviceInfo device = (DeviceInfo) devices.getExpandableListAdapter().getChild(i, j);
                sts = "33571".equals(device.getDeviceTypeNo()) ? device : sts;
            }
        }
        // the two inverters under one type
        assertTrue(types.toString(), types.stream().anyMatch(type -> type.matches("SUN2000.*\\(2\\)")));
        // a device that isn't an inverter shows the icon of its status: the STS online
        assertEquals(R.drawable.sts_running, MyApplication.getDeviceStatusImage(sts));
        step("wait 1");

        // Reports: the day's energy from the logger's history file; the month's, for a date picked.
        step("tap forms_layout");
        await("[perform_item_time]", 30);
        // The stand-in sets no CO2 factor, so the CO2 line shows none: the plant password flag
        // beside the price (41124) is no factor.
        assertShows(text(R.string.sl_co2_emission_reduction) + ": --");
        step("tap mouth_layout");
        String month = YearMonth.now(ZoneOffset.UTC) + "  [select_data_tx]";
        await(month, 30);
        await(YearMonth.now(ZoneOffset.UTC) + "-01  [perform_item_time]", 30);
        step("wait 1");
        tapOnShownPage(R.id.select_date_bt);
        assertShows("[dialog_confirm]");
        step("tap dialog_confirm");
        await(month, 30);
        // The year's: each month's energy, unscaled in the chart, so labelled in kWh.
        for (int i = 0; i < 150 && ProgressUtil.isShowing(); i++) {
            step("wait 0.2");
        }
        step("wait 1");
        step("tap year_layout");
        String january = YearMonth.now(ZoneOffset.UTC).getYear() + "-01  [perform_item_time]";
        await(january, 30);
        assertShows(text(R.string.ytitle) + "\n   month\n   " + january);

        // More: the menu of the logger's functions.
        step("tap more_layout");
        assertShows(text(R.string.setting) + "  [more_setting]");
        assertShows("[more_maintain]");
    }

    @Test
    public void firstLoginQuickSettingTakesEngineerPasswordByChallengeOrIsSkipped() throws Exception {
        start("40990 = 1");
        login("user_operator", "oper123");
        await("[content_txt]", 60);
        assertShows(text(R.string.quick_setting_title));

        // The engineer's password is checked by the device's challenge: a wrong one is refused.
        step("type content_txt wrong12");
        step("tap yes_button");
        awaitToast(text(R.string.error_cmd), 20);
        await("[content_txt]", 10);
        step("type content_txt abc123");
        step("tap yes_button");
        awaitToast(text(R.string.setting_change_success), 20);

        // Skipping the rest ends the first login on the device and opens the main screen.
        step("tap txt_skip_layout");
        assertShows(text(R.string.check_setting_msg));
        step("tap yes_button");
        await("=== SmartLoggerMainActivity", 20);
        assertEquals(0, register(40990));
    }

    @Test
    public void defaultPasswordPromptLeadsToPasswordChangeUnderItsRules() throws Exception {
        start("40810 = 1");
        login("user_engineer", "abc123");
        await("[dialog_iv]", 60);
        step("tap " + text(R.string.yes_msg));
        await("=== SmartLoggerChangePwd", 10);

        changePassword("abc123", "xyz789", "xyz788");
        awaitToast(text(R.string.no_same), 5);
        changePassword("abc123", "abc124", "abc124");
        awaitToast(text(R.string.change_pwd_diff_error), 5);
        changePassword("wrong1", "xyz789", "xyz789");
        awaitToast(text(R.string.oldpsw_nopass), 20);
        changePassword("abc123", "xyz789", "xyz789");
        await(text(R.string.change_pwd_relogin), 20);
        assertEquals(0, register(40810));
        // OK leads back to the login screen, which stays for the login with the new password.
        step("tap yes_button");
        step("wait 5");
        assertShows("=== LoginActivity");
    }

    @Test
    public void wlanPasswordChangesFromToolSetUnderWlanRules() throws Exception {
        start();
        step("tap esn_scan");
        step("tap " + text(R.string.change_wlan_passwork));
        await("=== SmartLoggerChangePwd", 10);

        // A WLAN password has 8 to 30 characters: leaving a shorter one names the rule.
        step("type old_psw abc123");
        step("type new_psw short12");
        step("type again_psw short12");
        assertShows(text(R.string.wlan_input_slpd_hint) + "  [loading_text]");
        step("tap yes_button");
        step("tap confirm_btn");
        awaitToast(text(R.string.pwd_not_suit), 5);

        changePassword("abc123", "wlanpass9", "wlanpass9");
        await(text(R.string.change_wlan_pwd_relogin), 30);
    }

    @Test
    public void wrongPasswordIsRefusedAndRepeatedOnesLockTheLogin() throws Exception {
        start();
        for (int i = 0; i < 5; i++) {
            login("user_engineer", "wrong12");
            awaitToast(text(R.string.error_other), 30);
            // The login button takes a tap 2 s after the one before.
            step("wait 2");
        }
        // Locked now: the right password too is refused for a while.
        login("user_engineer", "abc123");
        awaitToast(text(R.string.auth_fix_ten), 30);
        assertShows("=== LoginActivity");
    }

    /** Taps a view on the page a pager shows (the harness finds those of the pages beside it too). */
    private void tapOnShownPage(int id) {
        List<View> found = new ArrayList<>();
        collect(InverterConfig.getCurrentActivity().getWindow().getDecorView(), id, found);
        for (View view : found) {
            View page = view;
            while (!(page.getParent() instanceof ViewPager)) {
                page = (View) page.getParent();
            }
            int position = ReflectionHelpers.getField(page.getLayoutParams(), "position");
            if (position == ((ViewPager) page.getParent()).getCurrentItem()) {
                view.performClick();
                step("wait 0.5");
                return;
            }
        }
        throw new AssertionError("not on the page shown: " + id);
    }

    private static void collect(View view, int id, List<View> found) {
        if (view.getId() == id) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), id, found);
        }
    }

    private void changePassword(String old, String fresh, String again) {
        step("type old_psw " + old);
        step("type new_psw " + fresh);
        step("type again_psw " + again);
        step("tap confirm_btn");
    }
}
