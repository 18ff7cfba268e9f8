package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.huawei.pv.inverterapp.ui.IPSCheckActivity;
import com.huawei.pv.inverterapp.ui.InputCheckActivity;
import com.huawei.pv.inverterapp.ui.InverterCheckActivity;
import com.huawei.pv.inverterapp.ui.SettingActivityForElTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The checks of issue 17: the inverter check, the MPPT input check, the IPS check and the EL test,
 * each opened from its own intent (nothing in the app opens them) after the login, started, polled
 * and stopped against the stand-in, whose status registers follow the start and stop commands.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterCheckJobsTest extends InverterToolsSupport {

    /**
     * Each check shows the device's values, runs after its start command and ends after its stop
     * command; stopping a running check asks first, and "Cancel" keeps it running.
     */
    @Test
    public void checksAreStartedPolledAndStopped() throws Exception {
        logIn();
        app.open(new Intent(context, InverterCheckActivity.class).putExtra("title", "Inverter check"));
        waitFor("On-grid  [group_value]", 10);
        assertShows("253.0");
        step("tap start_check");
        waitFor("Spot checking  [group_value]", 10);
        assertEquals(1, register(45012, 1));
        step("tap stop_check");
        step("tap no_button");
        assertShows("=== InverterCheckActivity");
        assertEquals(1, register(45012, 1));
        step("tap stop_check");
        step("tap yes_button");
        waitFor("=== FunctionListActivity", 5);
        assertEquals(0x0200, register(32089, 1));

        app.open(new Intent(context, InputCheckActivity.class));
        waitFor("Not detected  [check_status]", 10);
        assertShows("612.0V  [mppt1]");
        step("tap start_check");
        waitFor("Detecting  [check_status]", 10);
        assertShows("40%  [progressTv]");
        step("tap start_check");
        step("tap no_button");
        assertEquals(1, register(0xA71E, 1));
        step("tap start_check");
        step("tap yes_button");
        waitFor("Not detected  [check_status]", 10);
        assertEquals(0, register(0xA71E, 1));
        step("back");

        app.open(new Intent(context, IPSCheckActivity.class));
        waitFor("Stopped  [ips_check_ips_state]", 10);
        assertShows("253.0  [sigel_value]");
        step("tap commit_button_txt");
        waitFor("Running  [ips_check_ips_state]", 15);
        assertToast("Started.");
        step("tap commit_button_txt");
        waitFor("Stopped  [ips_check_ips_state]", 15);
        assertToast("Stopped.");
        assertEquals(0, register(0xA794, 1));
        step("back");

        app.open(new Intent(context, SettingActivityForElTest.class).putExtra("group_id", 71)
            .putExtra("function", "setting"));
        waitFor("Start EL test", 10);
        // The strings of the device's type: as many as 30071 says, from the v3 registers.
        assertShows("612.0");
        assertFalse(app.screen(), app.screen().contains("PV3  [title]"));
        tapRowButton("Start EL test");
        step("tap yes_button");
        waitFor("Cancel EL test", 10);
        assertShows("EL test status  [setting_name_view]\n   1  [setting_description_view]");
        assertFalse(app.screen(), app.screen().contains("Start EL test"));
        tapRowButton("Cancel EL test");
        step("tap yes_button");
        waitFor("Start EL test", 10);
        assertEquals(0, register(33240, 1));
        step("back");
    }

    /** A start command that the device refuses leaves the check stopped and says so. */
    @Test
    public void checksTheDeviceRefusesStayStopped() throws Exception {
        logIn("inverter", registersWith("readonly = 0xA794, 0xA71E"));
        app.open(new Intent(context, IPSCheckActivity.class));
        waitFor("Stopped  [ips_check_ips_state]", 10);
        step("tap commit_button_txt");
        waitForToast(text(R.string.ips_start_upgrade_fail), 15);
        assertShows(text(R.string.ips_starting) + "  [commit_button_txt]");
        step("back");

        app.open(new Intent(context, InputCheckActivity.class));
        waitFor("Not detected  [check_status]", 10);
        step("tap start_check");
        step("wait 2");
        assertShows("Not detected  [check_status]");
        assertShows(text(R.string.starting) + "  [start_check]");
        step("back");
    }
}
