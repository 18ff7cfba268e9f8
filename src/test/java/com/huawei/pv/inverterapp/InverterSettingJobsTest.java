package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.NumberPicker;

import com.huawei.pv.inverterapp.service.AttrRangeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings and power control job of issue 16: a parameter group comes out of the attribute
 * database asset through AttrRangeService and is shown and edited through ui/adapter/SettingAdapter
 * (issues 6 and 8), with its values read from the stand-in; each kind of setting is written to the
 * stand-in and the screen shows the new value.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterSettingJobsTest extends InverterToolsSupport {

    /**
     * From the function list's settings tile: a number (an out-of-range one refused), an enum
     * through EnumActivity, the IP block through MoreIpEditor and one IP through IpEditor, a switch;
     * from the control tile: the date and the time, and a shutdown that the device takes after the
     * password.
     */
    @Test
    public void settingsAreReadFromTheDeviceAndWrittenToIt() throws Exception {
        logIn();
        step("tap setting_layout");
        waitFor("Management System  [setting_name]", 10);
        assertShows("Grid Parameters  [setting_name]");

        step("tap Grid Parameters");
        waitFor(row("Voltage rise suppression(V)", "0.0"), 10);
        step("tap Voltage rise suppression(V)");
        // The range scales with the grid voltage level that the device reports (230 V).
        assertShows("Range: [115.0,230.0]");
        step("type setting_edit 400");
        step("tap right_button");
        assertToast("Enter a value within the range([115.0,230.0])");
        assertEquals(0, register(42402, 1));
        step("type setting_edit 150");
        step("tap right_button");
        waitFor(row("Voltage rise suppression(V)", "150.0"), 10);
        assertEquals(1500, register(42402, 1));

        step("tap Isolation setting");
        waitFor("Input ungrounded, without TF  [enum_name_view]", 10);
        step("tap Input ungrounded, without TF");
        step("tap yes_button");
        waitFor(row("Isolation setting", "Input ungrounded, without TF"), 10);
        assertShows("=== SettingActivity");
        assertEquals(1, register(42403, 1));

        step("back");
        step("tap Ethernet");
        waitFor(row("IP address", "192.168.0.100"), 10);
        assertShows(row("Default gateway", "192.168.0.1"));
        step("tap IP address");
        step("type et4 120");
        step("tap right_button");
        waitFor(row("IP address", "192.168.0.120"), 10);
        assertEquals(0xC0A80078L, register(42009, 2));
        step("back");
        step("tap Management System");
        waitFor(row("Management system IP", "192.168.0.2"), 10);
        step("tap Management system IP");
        step("type et4 9");
        step("tap right_button");
        waitFor(row("Management system IP", "192.168.0.9"), 10);
        assertEquals(0xC0A80009L, register(43204, 2));

        step("back");
        step("tap Power Adjustment");
        waitFor("Anti-backflow", 10);
        assertEquals("off", app.activity().findViewById(R.id.setting_slip_switch_view).getTag());
        step("tap setting_slip_switch_view");
        // The switch turns when the device has taken the write.
        waitUntil(() -> "on".equals(app.activity().findViewById(R.id.setting_slip_switch_view).getTag()), 10);
        assertEquals(1, register(42630, 1));
        assertEquals("on", app.activity().findViewById(R.id.setting_slip_switch_view).getTag());

        step("back");
        step("back");
        step("tap setting_control");
        waitFor("Inverter Settings  [title_view]", 10);
        waitFor("Time  [setting_name_view]", 10);
        long now = register(40000, 2);
        String lastYear = (Integer.parseInt(AttrRangeService.formatYear(now)) - 1) + AttrRangeService.formatDate(now)
            .substring(4);
        step("tap Date");
        turn(R.id.np1, Integer.parseInt(lastYear.substring(0, 4)));
        step("tap dialog_confirm");
        waitFor(row("Date", lastYear), 10);
        assertEquals(lastYear, AttrRangeService.formatDate(register(40000, 2)));
        step("tap Time");
        turn(R.id.np1, 5);
        step("tap dialog_confirm");
        waitFor("Time  [setting_name_view]\n   05:", 10);
        assertEquals("05", AttrRangeService.formatTime(register(40000, 2)).substring(0, 2));

        assertShows("Power on  [setting_name_view]");
        assertShows("Reset  [setting_name_view]");
        tapRowButton("Shutdown");
        step("type content_txt abc123");
        step("tap yes_button");
        waitForToast("Set successfully.", 10);
        // The stand-in shuts down on the write to its shutdown register (40201).
        assertEquals(769, register(32089, 1));
    }

    /** Turns a wheel of the picker dialog in front to a value, as the user's flick does. */
    private void turn(int pickerId, int value) {
        View picker = ShadowDialog.getLatestDialog().findViewById(pickerId);
        ((NumberPicker) picker).setValue(value);
    }
}
