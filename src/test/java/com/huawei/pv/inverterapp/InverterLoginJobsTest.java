package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The inverter over WLAN from the login to the function list (issue 16, and issue 14's check):
 * the login and its refusals and lock, the first-login quick settings, the function list's banner,
 * tiles and menu, the Operator's refusals, the password change and the logout.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterLoginJobsTest extends InverterLoginSupport {
    /**
     * Issue 14's check and the login's refusals: an empty password is refused before anything
     * goes out, a wrong one gets the app's message, and the device locks the user after five
     * failures: the empty try was not one of them.
     */
    @Test
    public void emptyAndWrongPasswordsAreRefusedAndFiveFailuresLock() throws Exception {
        start(null, null);
        steps("tap user_name_sp", "tap Advanced User", "tap login_bt");
        awaitToast(text(R.string.str_pd_empty_msg), 1);
        for (int i = 1; i <= 5; i++) {
            steps("wait 2", "type str_pd_tx wrong" + i, "tap login_bt");
            awaitToast(text(R.string.error_other), i);
        }
        steps("wait 2", "type str_pd_tx abc123", "tap login_bt");
        awaitToast(text(R.string.user_locked) + "10" + text(R.string.user_locked1), 1);
        assertShows("=== LoginActivity");
    }

    /**
     * The engineer's login: the function list with the banner of the device's active alarms, its
     * tiles, the menu's refresh, and its exit back to the login screen (the link closed), from
     * which back leaves the app.
     */
    @Test
    public void engineerReachesTheFunctionListAndLeavesThroughItsMenu() throws Exception {
        start(null, null);
        logInToFunctionList("Advanced User", "abc123");
        assertShows("=== FunctionListActivity");
        assertShows("(image fun_major)  [alarm_level_img]");
        assertShows("2  [alarm_num]");
        for (String tile : new String[] {"fault_layout", "setting_layout", "performance_layout", "setting_control",
            "inverter_update_layout", "log_manage_ment_layout", "inverter_info_layout"}) {
            assertShows("[" + tile + "]");
        }
        steps("tap skip_layout", "wait 0.6", "tap ll_refresh");
        assertShows(text(R.string.loading_data));
        awaitGone(text(R.string.loading_data));
        assertShows("2  [alarm_num]");
        steps("wait 0.6", "tap skip_layout", "wait 0.6", "tap exit_app");
        assertShows(text(R.string.exit_hint));
        steps("tap yes_button");
        assertShows("=== LoginActivity");
        assertShows(text(R.string.conn_style) + "  [conn_style]");
        steps("back", "tap yes_button", "wait 10 until (the app is closed)");
        assertEquals("=== (the app is closed)\n", app.screen());
    }

    /**
     * The Operator is refused the upgrade and the log download; the menu's feedback opens. The
     * device is a D2.3 inverter (not v3): its banner leaves out alarms 2000-2199 (2032, 2064) and
     * counts the minor 1004.
     */
    @Test
    public void operatorIsRefusedUpgradeAndLogDownload() throws Exception {
        start("Operator", registers("list = 1=SUN2000-10KTL-M1;2=V100R001C00SPC124;3=D2.3;4=2102311QAB10K0000001;5=1",
            "alarm = 1004, 0, 2, 1717480000, 0"));
        logInToFunctionList("Common User", "abc123");
        assertShows("(image fun_minor)  [alarm_level_img]");
        assertShows("1  [alarm_num]");
        steps("tap inverter_update_layout", "wait 0.6", "tap log_manage_ment_layout");
        awaitToast(text(R.string.power_msg), 2);
        assertShows("=== FunctionListActivity");
        steps("wait 0.6", "tap skip_layout", "wait 0.6", "tap advice_submit");
        assertShows("=== AdviceToSubmitActivity");
    }

    /** A device that flags its first login (43359 on the v3 map) opens the quick settings. */
    @Test
    public void firstLoginOpensTheQuickSettings() throws Exception {
        start(null, registers("43359 = 1"));
        logIn("Advanced User", "abc123");
        steps("wait 60 until Quick Settings");
        assertShows("=== SettingActivity");
    }

    /**
     * The password change from the settings: the rules marked and refused before sending, the
     * device's refusal of a wrong old password shown, then the change, after which the app asks
     * for a new login, which the new password passes.
     */
    @Test
    public void changePasswordKeepsItsRulesAndTheDeviceTakesTheNewOne() throws Exception {
        start(null, null);
        logInToFunctionList("Advanced User", "abc123");
        steps("tap setting_layout", "wait 10 until Grid Parameters", "wait 1");
        scrollTo(R.id.setting_list, text(R.string.user_psw));
        steps("tap " + text(R.string.user_psw));
        assertShows("=== ChangePSW");
        steps("type old_psw abc123");
        // too short, one kind of character only, the old one, one character from the old one: each
        // marked, and named when the field is left
        String[][] weak = {{"ab1", text(R.string.change_pwd_length_error)},
            {"abcdef", text(R.string.change_pwd_char_error)}, {"abc123", text(R.string.change_pwd_user_error)},
            {"abc124", text(R.string.change_pwd_diff_error)}};
        for (String[] rule : weak) {
            steps("type new_psw " + rule[0]);
            assertShows("(image check_fail)  [new_psw_check]");
            steps("type again_psw " + rule[0]);
            assertShows(rule[1]);
            steps("tap yes_button");
        }
        steps("tap confirm_btn");
        awaitToast(text(R.string.pwd_not_suit), 1);
        steps("type new_psw xyz789", "type again_psw xyz788", "wait 0.6", "tap confirm_btn");
        awaitToast(text(R.string.no_same), 1);
        steps("type old_psw abc000", "type new_psw xyz789", "type again_psw xyz789", "wait 0.6", "tap confirm_btn");
        awaitToast(text(R.string.oldpsw_nopass), 1);
        steps("type old_psw abc123", "wait 0.6", "tap confirm_btn", "wait 10 until yes_button");
        assertShows(text(R.string.change_pwd_relogin));
        steps("tap yes_button");
        assertShows("=== LoginActivity");
        logInToFunctionList("Advanced User", "xyz789");
        assertShows("=== FunctionListActivity");
    }
}
