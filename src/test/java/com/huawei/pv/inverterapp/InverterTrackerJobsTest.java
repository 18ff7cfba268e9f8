package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;

import com.huawei.pv.inverterapp.ui.SupportParametersActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The tracker jobs of issue 17 (SupportParametersActivity, started from its own intent after the
 * login, and the screens it opens: SupportDetailActivity, BatchDealActivity,
 * BoxNumberSettingActivity, SelectSpinnerActivity) against a stand-in inverter with a tracker
 * controller.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterTrackerJobsTest extends InverterScreensSupport {
    /**
     * A controller of vendor type TYPE in manual control MANUAL (2 lets angles be set), control
     * system 3 (tilt and azimuth), two trackers (tracker 1 faulty), their angles and limits.
     */
    private void logInWithTrackers(int type, int manual, String... more) throws Exception {
        String[] lines = {"44077 = " + type, "44000 = 3", "44001 = " + manual, "44010 = 2", "44014 = 3",
            "44050 = 2", "44051 = 11650", "44052 = 3990", "44053 = 11", "44054 = 12", "44056 = 1", "44057 = 6000",
            "44058 = -6000", "44059 = 4500", "44060 = -4500", "44061 = 21", "44062 = 22", "34000 = 1 : 2",
            "34002 = 1520", "34003 = -230", "34004 = 1490", "34005 = -210", "44016 = 1", "44090 = 480"};
        String[] all = new String[lines.length + more.length];
        System.arraycopy(lines, 0, all, 0, lines.length);
        System.arraycopy(more, 0, all, lines.length, more.length);
        logInWith(all);
        open(intent(SupportParametersActivity.class));
        waitFor("Number of trackers", 10);
    }

    @Test
    public void trackersAreReadSetOneByOneOrAllAndTheirFaultsCleared() throws Exception {
        logInWithTrackers(1, 2);
        assertShows(row("Controller vendor", "Controller model 1"));
        assertShows(row("Number of trackers", "2"));
        assertShows(row("Time zone", "UTC+08:00"));

        step("tap Stop bit");
        step("tap 2");
        waitFor(row("Stop bit", "2"), 8);
        assertEquals(1, register(44081, 1));

        step("tap support_system");
        waitFor("Tracker 2", 10);
        assertShows("15.20°  [slope_angle_tv]\n   -2.30°  [corner_tv]\n   (image support_off)");
        assertShows("-2.10°  [corner_tv]\n   (image support_on)");
        step("tap Tracker 1");
        assertShows(row("Sensor address", "21"));
        step("tap Tilt angle control");
        step("type setting_edit 70");
        step("tap right_button");
        assertToast("Enter a value within the range([-60.00,60.00])");
        // The angle for all trackers: index 0, then the angle.
        step("type setting_edit 20.5");
        step("tap checkbox_btn");
        step("tap right_button");
        waitFor("20.50  [setting_description_view]", 5);
        assertEquals(2050, register(44006, 2));
        step("pick 5");
        step("tap right_button");
        app.step("wait 10 until Tracker faults cleared.");
        assertToast("Tracker faults cleared.");
        assertEquals(1, register(44082, 1));
    }

    @Test
    public void boxesAndBatchCommandsAreWrittenAndRefusedSettingsShowWhy() throws Exception {
        logInWithTrackers(21, 0, "readonly = 44001", "44050 = 32");

        step("tap Control box settings");
        step("pick 0");
        step("type setting_edit 3");
        step("tap right_button");
        step("pick 3");
        step("type setting_edit 300");
        step("tap right_button");
        assertToast("Enter a value within the range([1,247])");
        step("type setting_edit 33");
        step("tap right_button");
        step("tap confirm_select");
        // Each row shows its result when its write has been answered (four writes in turn, any of
        // them resent once when its answer is late); the progress goes after the last, and until
        // then it takes the back key.
        waitUntil(() -> app.screen().split("check_pass").length - 1 == 4
            && !app.screen().contains(text(R.string.set_config_msg)), 30);
        assertEquals(4, app.screen().split("check_pass").length - 1);
        assertEquals(3, register(44016, 1));
        assertEquals(33, register(44079, 1));
        step("back");
        waitFor("Start tracking", 10);

        // A batch command needs a tracker; the chosen ones go out as a bitmask, the last of 32
        // trackers as its top bit.
        step("tap Start tracking");
        step("tap confirm_select");
        assertToast("No item is selected.");
        step("pick 0");
        step("pick 1");
        step("scroll select_items 31");
        step("pick select_items 31");
        step("tap confirm_select");
        step("tap yes_button");
        app.step("wait 10 until Set successfully.");
        assertEquals(0x80000003L, register(44302, 2));

        // The device refuses manual control; angles can't be set while the tracker runs.
        step("tap Manual control");
        step("tap Stop");
        app.step("wait 10 until This parameter cannot be set.");
        assertToast("This parameter cannot be set.");
        step("back");
        step("tap support_system");
        waitFor("Tracker 1", 10);
        step("tap Tracker 1");
        step("tap Tilt angle control");
        assertShows("This parameter cannot be set while the tracker is running.");
    }
}
