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
 * The inverter's grid code (issue 16, settings): on a v3 inverter the grid parameters show the
 * code the device has, the enum screen offers the codes, and the one chosen and confirmed is
 * written to the device's register (42000 on v3) and shown; what is cancelled or refused leaves
 * the device and the screen as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterGridCodeJobsTest extends InverterJobsSupport {
    /** The stand-in's register file. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void gridCodeIsShownAndSet() throws Exception {
        logIn();
        openGridCodes();
        step("tap Japan standards(50Hz)");
        assertShows(text(R.string.change_powernet_setting));
        step("tap yes_button");
        waitFor(row("Grid code", "Japan standards(50Hz)"), 10);
        assertShows("=== SettingActivity");
        assertEquals(37, register(42000, 1));
    }

    @Test
    public void cancelledOrRefusedGridCodeLeavesTheDeviceAsItWas() throws Exception {
        File registers = temp.newFile("inverter.txt");
        Files.write(registers.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/device/inverter.txt")),
            StandardCharsets.UTF_8) + "\nreadonly = 42000\n").getBytes(StandardCharsets.UTF_8));
        logIn("inverter", registers.getPath());
        openGridCodes();
        step("tap KOREA");
        step("tap no_button");
        assertShows("KOREA  [enum_name_view]");
        step("tap KOREA");
        step("tap yes_button");
        waitFor("=== SettingActivity", 10);
        app.step("wait 10 until " + text(R.string.fail_not_support));
        assertToast(text(R.string.fail_not_support));
        // The refusal reloads the rows from the device; the row is asserted once they are back.
        waitUntil(() -> !app.screen().contains("[loading_text]"), 10);
        assertShows(row("Grid code", "VDE-AR-N-4105"));
        assertEquals(0, register(42000, 1));
    }

    /** From the function list to the grid codes that the enum screen offers. */
    private void openGridCodes() {
        step("tap setting_layout");
        waitFor("Grid Parameters  [setting_name]", 10);
        step("tap Grid Parameters");
        waitFor(row("Grid code", "VDE-AR-N-4105"), 10);
        step("tap Grid code");
        waitFor("KOREA  [enum_name_view]", 10);
        assertShows("Japan standards(50Hz)  [enum_name_view]");
    }
}
