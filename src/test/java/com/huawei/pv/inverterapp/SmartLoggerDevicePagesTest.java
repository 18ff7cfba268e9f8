package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.pv.inverterapp.ui.smartlogger.EnvironmentMainActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.MountSmartLoggerMainActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.MountSmartLoggerRealTimeData;
import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * The pages of the devices behind the SmartLogger (issue 20), opened from the device management
 * tab: an inverter, the logger itself, a meter, a PID, a PLC, an STS, an environment monitor and
 * a custom device of the stand-in SmartLogger.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerDevicePagesTest extends DevicePagesSupport {
    /**
     * The inverter's page: its alarm, its settings (one written to it) and the control groups,
     * the running data, the energy yield (no revenue, as the logger reports no income rate), its
     * logs and its information; a Sun8000's running data shows each of its PV strings once, with
     * its own value.
     */
    @Test
    public void inverterPageShowsWhatTheInverterHoldsAndWritesItsSettings() throws Exception {
        // The Sun8000 is unit 1, the first device the home page reads of the logger's list; the
        // list's number (65521) changes with it, so the app reads the list again instead of taking
        // the one an earlier test left. The logger's income rate is the invalid-value marker: the
        // home page shows no income.
        openDevice("SUN2000(2)", "Inverter-2", "[unit 0]", "65521 = 1", "41121 = 0xFFFFFFFF : 2", "[unit 1]",
            "list = 1=SUN8000-500KTL;2=1;3=1;4=Sun8000-1;5=1;6=V100R001C00SPC100", "65520 = 32773",
            "65521 = 1", "65522 = 1", "65523 = 1", "65524 = \"Sun8000-1\" : 10", "65534 = 45057",
            "32287 = 0x0200", "32600 = 6120", "32601 = 812", "32602 = 6085", "32603 = 793");
        assertTrue(printed(), printed().contains("   --  [total_income_txt]"));
        steps("wait 20 until [alarm_num]", "tap fault_layout", "wait 20 until [alarm_name]");
        assertShows("Grid Overvoltage  [alarm_name]", "Major  [alarm_level]");
        // The settings page opens with the group the inverter's page hands it, for that inverter.
        steps("back", "tap setting_layout", "wait 20 until Output mode");
        assertShows("=== InverterateConfigureActivity", "Running Parameters  [title_view]");
        steps("tap Output mode", "tap Three-phase three-wire",
            "wait 10 until Three-phase three-wire  [setting_description_view]");
        assertEquals(1, register(2, 42001));
        steps("back", "tap setting_control", "wait 20 until [setting_name]");
        assertShows("=== InverterateConfigureActivity", "Settings  [title_view]", "Running Parameters  [setting_name]");
        steps("back", "tap function_list_status", "wait 20 until On-grid");
        assertShows("=== EnergyChartActivity", "Inverter-2  [title_view]",
            "Grid Output  [group]\n   On-grid  [group_value]");
        steps("back", "tap performance_layout", "wait 20 until [perform_chart_title]");
        assertShows("Revenue: --  [perform_chart_title]");
        steps("back", "tap log_manage_ment_layout", "wait 20 until run_log.txt", "back", "tap inverter_info_layout",
            "wait 20 until [inverterate_esn]");
        assertShows("2102311QAB10K0000002  [inverterate_esn]", "V100R001C00SPC124  [inverterate_version]");
        // PV1 and PV2, voltages (0.1 V) then currents (0.01 A), each string once under its name
        steps("back", "back", "wait 30 until SUN8000(1)", "tap SUN8000(1)", "tap Sun8000-1",
            "wait 20 until [alarm_num]", "tap function_list_status", "wait 20 until PV Input");
        assertShows("PV Input  [group]\n   PV1  [title]\n   612.0  [value]\n   PV2  [title]\n   608.5  [value]\n"
            + "   PV1  [title]\n   8.12  [value]\n   PV2  [title]\n   7.93  [value]\n");
        assertEquals(4, app.screen().split("\\[title\\]").length - 1);
    }

    /**
     * The logger as a device: its running data and information, its logs, and the performance
     * data of its maintenance page with the values the logger recorded.
     */
    @Test
    public void loggerPageShowsRunningDataLogsAndPerformanceData() throws Exception {
        openDevice("SmartLogger2000", "Logger(Local)");
        steps("wait 20 until [alarm_num]", "tap real_time_data", "wait 20 until Output active power");
        assertShows("Output active power  [name_tv]\n   kW  [unit_tv]\n   18.400  [value_tv]");
        // back while the page's refresh waits for the logger page's read ends the refresh
        // without a crash
        MountSmartLoggerMainActivity.setShowFlag(true);
        for (int i = 0; i < 150 && !MountSmartLoggerRealTimeData.onShow2(); i++) {
            steps("wait 0.1");
        }
        steps("back");
        MountSmartLoggerMainActivity.setShowFlag(false);
        steps("wait 2", "tap sl_info_layout", "wait 20 until [inverterate_esn]");
        assertShows("102345678901SL000001  [inverterate_esn]");
        steps("back", "tap device_log", "wait 20 until run_log.txt", "back", "tap setting_control",
            "tap maintenance_lay", "wait 20 until [select_data_tx]", "wait 3", "tap menu_lay",
            "wait 10 until [chart_menu_time]");
        // the day's first row, which the logger holds from the day's first second on (one row
        // every five minutes up to now)
        assertShows("Active power(kW)  [chart_menu_first]", "00:00  [chart_menu_time]\n   18.400  [chart_menu_first]");
    }

    /** The meter: its running data, a setting written to it, its information. */
    @Test
    public void meterPageShowsRunningDataAndWritesItsSettings() throws Exception {
        openDevice("DL/T645 meter", "Meter-5");
        steps("tap real_time_data", "wait 20 until 230.10");
        assertShows("Phase A current  [name_tv]\n   A  [unit_tv]\n   5.12  [value_tv]", "1234.56  [value_tv]");
        // A tap on a row's editing area (the harness finds the last row's) opens its editor.
        steps("back", "tap configure", "wait 20 until Current transformer ratio", "tap item_layout",
            "type setting_edit 200", "tap OK", "wait 10 until 200  [setting_description_view]");
        assertEquals(200, register(5, 40101));
        steps("back", "tap info_layout2", "wait 20 until [inverterate_esn]");
        assertShows("2102310MTR0000000005  [inverterate_esn]", "000000000005  [dltno_tv]");
    }

    /**
     * The PID behind the logger: its running data and its configuration and maintenance groups,
     * which the logger's settings page shows (PidJobsTest: the PID logged in directly).
     */
    @Test
    public void pidPageShowsRunningDataAndItsGroups() throws Exception {
        openDevice("PID", "PID-4");
        steps("wait 20 until [alarm_num]", "tap real_time_data", "wait 20 until 450.0");
        assertShows("Running status  [name_tv]\n   Running  [value_tv]");
        steps("back", "tap configure", "wait 20 until PID output");
        assertShows("=== SLConfigureSettingActivity", "Configuration Parameters  [title_view]",
            "Compensation voltage(V)  [setting_name_view]");
        steps("back", "tap fix_layout", "wait 20 until Set voltage");
        assertShows("Maintenance  [title_view]", "Manual control  [setting_name_view]");
    }

    /**
     * The PLC: its running data and configuration, and the stations' table with its export to a
     * zipped CSV on the phone and a station's rate written to the others.
     */
    @Test
    public void plcPageShowsRunningDataAndExportsTheStationTable() throws Exception {
        openDevice("MBUS", "PLC-6");
        steps("tap real_time_data", "wait 20 until Networking");
        assertShows("CCO networking status  [name_tv]\n   Networking  [value_tv]");
        steps("back", "tap configure", "wait 20 until Networking mode", "back", "tap sta_config_layout",
            "wait 20 until 00-00-00-00-25-9f");
        assertShows("00-00-00-00-25-9e  [text1]\n   2  [text1]\n   9600  [text1]\n   V100R001C10  [text1]");
        // The app makes its folders when its login screen first shows (LoginActivity keeps the
        // path from its class loading): under Robolectric, in an earlier test's storage.
        new File(MyApplication.getFileStorePath(context, true, false)).mkdirs();
        steps("tap sure_btn", "tap export_sta_config", "wait 20 until File saved to");
        assertToast("Select at least one item.");
        String zipPath = app.screen().replaceAll("(?s).*File saved to: (\\S+MBUS_STA_LIST_\\d+\\.zip).*", "$1");
        try (ZipFile zip = new ZipFile(zipPath)) {
            String csv = new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(),
                StandardCharsets.UTF_8);
            assertTrue(csv, csv.contains("00-00-00-00-25-9f") && csv.contains("19200"));
        }
        // The last station (19200) picked as the reference, OK for the batch, every station ticked
        // by the header's box, OK: the reference's rate (code 2) goes to the first, after its MAC.
        steps("tap close_dialog", "tap image_check", "tap sure_btn");
        app.activity().findViewById(R.id.image_check).performClick();
        steps("tap sure_btn", "wait 20 until check_pass");
        assertEquals(0x259E, register(6, 43111));
        assertEquals(2, register(6, 43112));
    }

    /**
     * The PLC's fix page and anti-crosstalk list: the device search turned on, a password-confirmed
     * command, the list exported to the phone, downloaded from the PLC, an SN added by scanning its
     * code, a list imported from a CSV on the phone, and the list saved to the PLC.
     */
    @Test
    public void plcSnListTakesScannedAndImportedSnsAndIsSaved() throws Exception {
        File code = temp.newFile("sn.png");
        BitMatrix matrix = new QRCodeWriter().encode("2102311QAB10K0000009", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "png", code);
        System.setProperty("camera.picture", code.getPath());
        openDevice("MBUS", "PLC-6", "[unit 6]", "43100 = 5");
        // The device search is turned on; the command on 0xA85C takes the user's password only.
        steps("tap fix_layout", "tap setting_enable_switch_view", "tap yes_button", "wait 3",
            "tap setting_button_view", "type content_txt abc124", "tap yes_button", "wait 3");
        assertEquals(1, register(6, 0xA86B));
        assertToast("Command failed.");
        assertEquals(5, register(6, 0xA85C));
        steps("tap setting_button_view", "type content_txt abc123", "tap yes_button", "wait 3");
        assertEquals(0, register(6, 0xA85C));
        steps("tap export_esn_ll", "wait 20 until Export succeeded");
        // The message names the folder, then "\/" and the file.
        String folder = app.screen().replaceAll("(?s).*File saved to: (\\S+)\\\\/Plc_Esn.*", "$1");
        File exported = new File(folder, "Plc_Esn2102310PLC0000000006.csv");
        assertTrue(new String(Files.readAllBytes(exported.toPath()), StandardCharsets.UTF_8)
            .contains("2102311QAB10K0000003"));
        steps("tap no_button", "tap import_esn_ll", "wait 20 until [device_sn]");
        assertShows("2102311QAB10K0000002  [device_sn]", "(list sn_list of 2 items)");
        try {
            steps("tap add_btn", "tap scan", "wait 10 until 2102311QAB10K0000009", "tap right_btn",
                "wait 5 until (list sn_list of 3 items)");
        } finally {
            System.clearProperty("camera.picture");
        }

        // The logger's files go to a folder of the user's, which holds the list to import.
        File store = temp.newFolder("logger");
        new File(store, "csv").mkdir();
        Files.write(new File(store, "csv/sn_list.csv").toPath(),
            "SN\r\n2102311QAB10K0000011\r\n2102311QAB10K0000012\r\n".getBytes(StandardCharsets.UTF_8));
        RuntimeEnvironment.getApplication().getSharedPreferences("inverterName", 0).edit()
            .putString("logger_store_path", store.getPath() + "/").commit();
        steps("tap skip_layout", "tap configure_import", "wait 10 until csv", "pick csv", "wait 10 until sn_list.csv",
            "pick sn_list.csv",
            "wait 5 until (list sn_list of 2 items)");
        assertToast("Imported. The change applies when the list is sent to the device.");
        steps("tap save_btn", "wait 15");
        String saved = new String(app.device().file(0x41), StandardCharsets.UTF_8);
        assertEquals("02" + "2102311QAB10K0000011" + "2102311QAB10K0000012", saved);
    }

    /**
     * The STS: its real-time data, its settings with a value read on request (the harness taps the
     * last row's refresh), its information.
     */
    @Test
    public void stsPageShowsRealTimeDataSettingsAndInformation() throws Exception {
        openDevice("STS(1)", "STS-7");
        steps("tap real_time_data", "wait 20 until 68.7");
        assertShows("=== StsRealTimeTitleActivity", "STS-7  [title_view]",
            "Oil temperature  [name_tv]\n   degC  [unit_tv]\n   56.3  [value_tv]");
        steps("back", "tap configure", "wait 20 until Winding temperature alarm", "tap refresh_img",
            "wait 10 until 120  [setting_description_view]", "back", "tap about_layout",
            "wait 20 until [inverterate_esn]");
        assertShows("2102310STS0000000007  [inverterate_esn]");
    }

    /**
     * The environment monitor: its real-time data, its settings (one written), its maintenance
     * page; the weather page (nothing in the app opens it) reads the same monitor.
     */
    @Test
    public void environmentMonitorShowsWeatherAndItsSettings() throws Exception {
        openDevice("EMI", "EMI-8");
        steps("tap real_time_data", "wait 20 until 812.3");
        assertShows("Ambient temperature  [name_tv]\n   °C  [unit_tv]\n   28.1  [value_tv]", "12.345  [value_tv]");
        steps("back", "tap configure", "wait 20 until Temperature sensor offset");
        assertShows("Irradiance sensor offset(W/m2)  [setting_name_view]\n   5",
            "Temperature sensor offset(degC)  [setting_name_view]\n   1.2");
        // The last row's editing area: the temperature offset, written in tenths.
        steps("tap item_layout", "type setting_edit -2.5", "tap OK",
            "wait 10 until -2.5  [setting_description_view]");
        assertEquals(-25, (short) register(8, 40201));
        steps("back", "tap setting_control", "wait 5 until [maintenance_lay]", "back");
        app.open(new Intent(RuntimeEnvironment.getApplication(), EnvironmentMainActivity.class));
        steps("wait 20 until 812.3");
        assertShows("3.5", "45.2", "28.1");
    }

    /** A custom device: its SN, port, addresses and status. */
    @Test
    public void customDevicePageShowsItsRunInformation() throws Exception {
        openDevice("Custom1", "Custom-9");
        steps("wait 20 until 2102310CUS0000000009");
        assertShows("Custom-9  [title_view]", "Port number  [name_tv]\n   3  [value_tv]",
            "Logical address  [name_tv]\n   9  [value_tv]", "Online status  [name_tv]\n   Online  [value_tv]");
    }

    /**
     * What the pages refuse: the logs of an inverter that is offline, a meter setting out of its
     * range.
     */
    @Test
    public void offlineLogsAndOutOfRangeSettingsAreRefused() throws Exception {
        openDevice("SUN2000(2)", "Inverter-3", "[unit 3]", "65534 = 45056");
        steps("wait 20 until [alarm_num]", "tap log_manage_ment_layout");
        assertToast("The connection is interrupted. Failed to load the logs.");
        steps("back", "tap DL/T645 meter", "tap Meter-5", "tap configure", "wait 20 until Current transformer ratio",
            "tap item_layout", "type setting_edit 20000", "tap OK");
        assertToast("Enter a value within the range([1,10000])");
        assertEquals(100, register(5, 40101));
    }

    /** The common user opens the device pages but may not configure or maintain the devices. */
    @Test
    public void commonUserIsRefusedConfigurationAndMaintenance() throws Exception {
        logIn("smartlogger", "user_operator", "oper123");
        steps("wait 60 until current_total_power_txt", "wait 8", "tap device_manage_layout", "wait 30 until MBUS",
            "tap MBUS", "tap PLC-6", "tap configure", "tap fix_layout", "tap sta_config_layout", "back",
            "tap DL/T645 meter", "tap Meter-5");
        // The meter offers no configuration to the common user.
        assertShows("Product Information  [info_layout]");
        assertTrue(app.screen(), !app.screen().contains("[configure]"));
        steps("back", "tap SUN2000(2)", "tap Inverter-2", "tap setting_layout", "tap log_manage_ment_layout");
        assertEquals(5, printed().split("-- toast: You have no permission").length - 1);
    }
}
