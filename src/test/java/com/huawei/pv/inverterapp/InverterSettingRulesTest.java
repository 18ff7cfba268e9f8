package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The refusals that the settings job of issue 16 rests on: what the app's checks or the device
 * refuse leaves the device's registers and the screen as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterSettingRulesTest extends InverterJobsSupport {
    /** The stand-in's register file. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Settings that are refused write nothing: an IP block whose gateway lies in another subnet
     * or whose mask has gaps (the app's check), and a number that the device refuses to take.
     */
    @Test
    public void refusedSettingsLeaveTheDeviceAsItWas() throws Exception {
        File registers = temp.newFile("inverter.txt");
        Files.write(registers.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/device/inverter.txt")),
            StandardCharsets.UTF_8) + "\nreadonly = 42402\n").getBytes(StandardCharsets.UTF_8));
        logIn("inverter", registers.getPath());
        step("tap setting_layout");
        waitFor("Ethernet  [setting_name]", 10);
        step("tap Ethernet");
        waitFor(row("IP address", "192.168.0.100"), 10);
        step("tap IP address");
        step("type et31 10");
        step("tap right_button");
        assertToast(text(R.string.set_ip_error));
        step("type et31 192");
        step("type et23 0");
        step("type et24 255");
        step("tap right_button");
        assertToast(text(R.string.set_invalid_submask));
        step("tap left_button");
        assertEquals(0xC0A80064L, register(42009, 2));
        assertEquals(0xFFFFFF00L, register(42011, 2));
        assertEquals(0xC0A80001L, register(42013, 2));

        step("back");
        step("tap Grid Parameters");
        waitFor(row("Voltage rise suppression(V)", "0.0"), 10);
        step("tap Voltage rise suppression(V)");
        step("type setting_edit 150");
        step("tap right_button");
        app.step("wait 10 until " + text(R.string.fail_not_support));
        assertToast(text(R.string.fail_not_support));
        assertShows(row("Voltage rise suppression(V)", "0.0"));
        assertEquals(0, register(42402, 1));
    }
}
