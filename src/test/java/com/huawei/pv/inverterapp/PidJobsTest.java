package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.huawei.pv.inverterapp.ui.smartlogger.PIDSelfcheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The PID logged in directly over WLAN (issue 20): its function menu with the alarm banner, the
 * running information, alarms and product information; the upgrade; the configuration and
 * maintenance groups; the device logs; the self-check. The stand-in plays a PID (the PID behind
 * the SmartLogger: SmartLoggerDevicePagesTest).
 */
@RunWith(RobolectricTestRunner.class)
public class PidJobsTest extends DevicePagesSupport {
    /** Logs in as the engineer; the PID's function menu shows its one alarm. */
    private void logInAsEngineer() throws Exception {
        logIn("pid", "user_engineer", "abc123");
        steps("wait 60 until [alarm_num]");
        assertShows("=== PIDMainActivity", "1  [alarm_num]");
    }

    /** The pages that show what the PID reports: running data, alarms, information. */
    @Test
    public void menuPagesShowWhatThePidReports() throws Exception {
        logInAsEngineer();
        steps("tap real_time_data", "wait 10 until 450.0");
        assertShows("=== PIDRealTimeDataActivity", "Running status  [name_tv]\n   Running  [value_tv]",
            "mA  [unit_tv]\n   120  [value_tv]", "35.6  [value_tv]");
        steps("back", "tap fault_layout", "wait 10 until [alarm_name]");
        assertShows("Abnormal Output Voltage  [alarm_name]", "Minor  [alarm_level]", "(1)  [alarm_count_tv]");
        steps("back", "tap inverter_info_layout", "wait 10 until [inverterate_pn]");
        assertShows("2102312PID0000000001  [inverterate_esn]", "V100R001C00SPC110  [inverterate_version]",
            "02312PID  [inverterate_pn]");
    }

    /**
     * The upgrade: a package for the PID found on the phone, its versions compared, loaded into the
     * PID and activated; the PID then reports the new version.
     */
    @Test
    public void upgradeLoadsAPackageIntoThePid() throws Exception {
        String version = "V100R001C00SPC200";
        File zip = new File(Environment.getExternalStorageDirectory(), "SmartPID2000" + version + ".zip");
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("vercfg.xml"));
            // A package may also hold a 0xD0 part, compared like the firmware.
            String file = "<File><TypeCode>%s</TypeCode><EquipmentType>16</EquipmentType><FilePath>%s</FilePath>"
                + "<SoftwareVersion>" + version + "</SoftwareVersion><FileLength>300</FileLength></File>";
            out.write(("<Package><Release Version=\"" + version + "\" EquipChrtCode=\"0\"/>"
                + String.format(file, "0xB0", "fw.bin") + String.format(file, "0xD0", "d0.bin") + "</Package>")
                .getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("fw.bin"));
            out.write(new byte[300]);
            out.putNextEntry(new ZipEntry("d0.bin"));
            out.write(new byte[300]);
        }
        logInAsEngineer();
        steps("tap inverter_update_layout", "wait 20 until [current_version]", "wait 2", "tap start_search",
            "tap inverter_update_pop_over", "wait 20 until [package_name]", "pick " + zip.getName(), "wait 1",
            "tap yes", "wait 10 until [next]");
        assertShows("PID Upgrade  [title_view]", "Current version: V100R001C00SPC110  [data1]",
            "Target version: " + version + "  [data1_target]");
        steps("tap next", "wait 60 until [yes_button]");
        assertShows("Upgrade succeeded.");
    }

    /**
     * Configuration lists the PID's groups; maintenance (group 49) shows the manual control and
     * its set voltage, and a choice is written to the PID.
     */
    @Test
    public void configurationAndMaintenanceGroupsAreReadAndWritten() throws Exception {
        logInAsEngineer();
        steps("tap configure", "wait 10 until [setting_name]", "tap setting_name", "wait 10 until PID output");
        assertShows("Compensation voltage(V)  [setting_name_view]");
        steps("back", "back", "tap fix_layout", "wait 10 until Set voltage");
        assertShows("Maintenance  [title_view]", "Manual control  [setting_name_view]\n   Off",
            "Set voltage(V)  [setting_name_view]\n   50.0");
        steps("tap Manual control", "tap On", "wait 1");
        assertToast("Set successfully.");
        assertEquals(1, register(0, 45001));
        assertShows("Manual control  [setting_name_view]\n   On");
    }

    /** The log tile opens the PID tools; the PID's logs are downloaded and zipped on the phone. */
    @Test
    public void toolsDownloadThePidLogs() throws Exception {
        logInAsEngineer();
        steps("tap log_manage_ment_layout", "tap inverter_log", "wait 20 until run_log.txt", "wait 1",
            "tap select_layout", "wait 1", "tap update_version", "tap right_button", "wait 60 until Share");
        assertShows("Saved to: inverterapp/sun2000app_download/pid/inverter_logs_.zip");
        try (ZipFile zip = new ZipFile(new File(Environment.getExternalStorageDirectory(),
            "inverterapp/sun2000app_download/pid/inverter_logs_.zip"))) {
            String alarms = new String(zip.getInputStream(zip.getEntry("logs/active_alarm.csv")).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(alarms, alarms.contains("\"Minor\",\"0\",\"1300\""));
            assertTrue(zip.getEntry("logs/run_log.txt") != null);
        }
    }

    /**
     * The self-check (nothing in the app opens it): the manual control switched on through the
     * work mode page shows the set voltage, which takes only values in range.
     */
    @Test
    public void selfCheckSwitchesManualControlAndWritesTheSetVoltage() throws Exception {
        logInAsEngineer();
        app.open(new Intent(RuntimeEnvironment.getApplication(), PIDSelfcheckActivity.class)
            .putExtra("title", "Self-check"));
        steps("wait 10 until 450.0");
        assertShows("Self-check  [title_view]", "Off  [pid_selcheck_manual_control_data]",
            "120  [pid_selcheck_output_current_data]", "Running  [pid_selcheck_running_state_data]");
        steps("tap pid_selcheck_manual_control", "tap enum_value2",
            "wait 5 until On  [pid_selcheck_manual_control_data]");
        assertEquals(1, register(0, 45001));
        steps("tap pid_selcheck_set_voltage", "type setting_edit 600", "tap OK");
        assertToast("Range: [0,500]");
        assertEquals(500, register(0, 45002));
        steps("type setting_edit 120", "tap OK", "wait 10 until 120.0");
        assertEquals(1200, register(0, 45002));
    }

    /**
     * The common user may look but not download logs, maintain or upgrade the PID; a manual
     * control that the PID refuses to switch stays off.
     */
    @Test
    public void refusalsLeaveThePidAsItWas() throws Exception {
        logIn("pid", "user_operator", "oper123", "user = Operator, oper123", "readonly = 45001");
        steps("wait 60 until [alarm_num]", "tap log_manage_ment_layout", "tap fix_layout",
            "tap inverter_update_layout");
        assertEquals(3, printed().split("-- toast: You have no permission").length - 1);
        assertShows("=== PIDMainActivity");

        app.open(new Intent(RuntimeEnvironment.getApplication(), PIDSelfcheckActivity.class));
        steps("wait 10 until 450.0", "tap pid_selcheck_manual_control", "tap enum_value2",
            "wait 5 until [pid_selcheck_manual_control_data]");
        assertToast("Sending failed.");
        assertShows("Off  [pid_selcheck_manual_control_data]");
        assertEquals(0, register(0, 45001));
    }
}
