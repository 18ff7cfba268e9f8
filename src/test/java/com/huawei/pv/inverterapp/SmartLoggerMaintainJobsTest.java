/*
 * Drives the logger's maintenance screen through the harness of SmartLoggerTestSupport: each test
 * logs in, opens the maintenance screen from the More tab, taps its entries and checks screens,
 * toasts and the device's registers. Flags that a reset must clear are set to 1 through start's
 * register overlay, so success shows as the register reading 0. Setting register 40811 to 0
 * partway through a test sends the steps after it down the path without a USB drive.
 */
package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.huawei.pv.inverterapp.util.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/**
 * The SmartLogger's maintenance (issue 19): the resets behind the user's password, the logger's
 * files to and from its USB drive, the app's logs, the USB script and the offline configuration;
 * each against the stand-in SmartLogger over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerMaintainJobsTest extends SmartLoggerTestSupport {

    @Test
    public void resetsTakeTheUsersPasswordAndSystemResetAsksToLogInAgain() throws Exception {
        // Both flags start at 1 so that each reset proves itself by clearing its own register and
        // leaving the other.
        start("40989 = 1", "40723 = 1");
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        openMaintenance();

        // A wrong password is refused and nothing is cleared.
        confirm("maintain_clear_data", "wrong12");
        awaitToast(text(R.string.error_cmd), 20);
        // The register still reading 1 shows that the refused password cleared nothing.
        assertEquals(1, register(40989));
        confirm("maintain_clear_data", "abc123");
        awaitToast(text(R.string.set_success), 20);
        assertEquals(0, register(40989));

        confirm("maintain_system_reset", "abc123");
        awaitToast(text(R.string.set_success), 20);
        // The prompt to log in again comes only after the success toast, so it is awaited second.
        await(text(R.string.cmd_ok_relogin), 10);
        assertEquals(0, register(40723));
    }

    @Test
    public void loggerFilesGoToTheUsbDriveAndComeBackWithProgress() throws Exception {
        loginToMain();
        openMaintenance();

        // Nothing to import before an export put the logger's files on the drive.
        step("tap all_file_import");
        await(text(R.string.all_file_import_nofile), 20);
        step("tap yes_button");

        step("tap all_file_export");
        // The progress text is formatted at 100, so this waits for the export's last progress
        // message before the success one.
        await(String.format(text(R.string.all_file_exporting), 100), 20);
        await(text(R.string.all_file_export_success), 10);
        step("tap yes_button");
        step("tap all_file_import");
        await(text(R.string.all_file_import_success), 20);
        step("tap yes_button");

        // Without the drive the export is refused.
        app.device().setRegisters(40811, 0);
        // With register 40811 set to 0 on the line before, the same export now finds no drive.
        step("tap all_file_export");
        await(text(R.string.all_file_no_udisk), 20);
    }

    @Test
    public void appLogsAreZippedOnThePhone() throws Exception {
        // The log is written before login so that it already exists when the export zips the app's
        // logs.
        Files.write(new File(context.getFilesDir(), "operateLog.txt").toPath(),
            "maintenance\n".getBytes(StandardCharsets.UTF_8));
        loginToMain();
        openMaintenance();
        step("tap phone_log");
        step("tap yes_button");
        await(text(R.string.app_export_success) + "inverterapp/", 20);
        // Only names ending in .zip are listed; the first one opened must hold an entry ending in
        // operateLog.txt.
        String[] zips = new File(LogUtils.operateLogDir).list((d, n) -> n.endsWith(".zip"));
        try (ZipFile zip = new ZipFile(new File(LogUtils.operateLogDir, zips[0]))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("operateLog.txt")));
        }
    }

    @Test
    public void usbScriptIsBuiltOnlyWithADrive() throws Exception {
        loginToMain();
        openMaintenance();
        step("tap maintain_build_script");
        await("=== BuildScriptActivity", 10);
        step("tap update_app_layout");
        step("tap build_script_btn");
        awaitToast(text(R.string.build_script_success), 20);
        // A successful build leaves register 0xA01C reading 3.
        assertEquals(3, register(0xA01C));

        app.device().setRegisters(40811, 0);
        step("tap export_data_layout");
        step("tap build_script_btn");
        awaitToast(text(R.string.no_udisk), 20);
        // The build refused for the missing drive still leaves the register reading 3.
        assertEquals(3, register(0xA01C));
    }

    @Test
    public void offlineConfigurationRunsItsStagesFromTheDrive() throws Exception {
        loginToMain();
        openMaintenance();
        step("tap ll_offline_config");
        await("=== OfflineConfigActivity", 10);
        step("wait 2");
        step("tap btn_start");
        await(text(R.string.decompressing_offline_file), 10);
        await(text(R.string.offline_config_success), 30);
        // Each of the three stages, device insertion, upgrade and parameter setting, must show the
        // success icon.
        assertShows("(image icon_succ)  [iv_device_insert]");
        assertShows("(image icon_succ)  [iv_upgrade]");
        assertShows("(image icon_succ)  [iv_param_setting]");
        step("tap btn_define");

        // Without the drive the logger reports it at once.
        app.device().setRegisters(40811, 0);
        step("tap btn_start");
        await(text(R.string.usb_is_not_insert), 20);
    }

    /**
     * Needs the main screen in front, as after loginToMain, since it starts from the More tab.
     */
    private void openMaintenance() {
        step("tap more_layout");
        step("tap more_maintain");
        await("=== MaintainActivity", 10);
    }

    /** Taps an entry that asks for the user's password and gives it. */
    private void confirm(String entry, String password) {
        // The entry opens a password dialog; nothing is awaited here, so each caller awaits the
        // toast that follows.
        step("tap " + entry);
        step("type content_txt " + password);
        step("tap yes_button");
    }
}
