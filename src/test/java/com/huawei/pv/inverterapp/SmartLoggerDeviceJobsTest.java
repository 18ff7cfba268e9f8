package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.AdapterView;
import android.widget.ListView;

import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerInverterSpotCheckActivity;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipFile;

/**
 * The devices behind the SmartLogger (issue 19): device management (search, address allocation,
 * adding and renaming a device, batch delete, a custom device definition in and the parameters
 * out, the connection settings, batch on/off/reset), the device-info list and the devices' logs,
 * the inspection and the spot check; each against the stand-in SmartLogger over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerDeviceJobsTest extends SmartLoggerTestSupport {

    /** The app keeps the logger's device list in static fields, which outlive a test's app. */
    @Before
    public void forgetTheDeviceList() {
        MyApplication.setDeviceMap(null);
        MyApplication.setInverterModel(null);
    }

    @Test
    public void devicesAreSearchedAllocatedAddedAndRenamed() throws Exception {
        loginWith();
        openDeviceManagement();

        menu("device_manage_search");
        awaitToast(text(R.string.search_success), 30);
        await(text(R.string.search_device_num) + "2", 20);
        step("tap OK");

        menu("address_distribution");
        awaitToast(text(R.string.address_distribution_success).trim(), 20);
        step("tap OK");
        assertEquals(0, register(40736));

        // An inverter at RS485 address 12 on COM1: type 1, Modbus-RTU, port 1, address 12 (U32).
        menu("add_device");
        step("tap device_type_layout");
        step("tap Inverter");
        step("type device_address_edit 12");
        step("tap yes_button");
        awaitToast(text(R.string.device_add_success), 20);
        assertEquals("[1, 1, 0, 1, 0, 12]", Arrays.toString(app.device().registers(41134, 6)));
        // A power meter first set to DL/T645, then picked again as a type: Modbus-RTU is sent.
        menu("add_device");
        step("tap device_type_layout");
        step("tap Power meter");
        step("tap deal_layout");
        step("tap DL/T645");
        step("tap device_type_layout");
        step("tap Power meter");
        step("type device_address_edit 5");
        step("tap yes_button");
        awaitToast(text(R.string.device_add_success), 20);
        assertEquals("[1, 4, 0, 1, 0, 5]", Arrays.toString(app.device().registers(41134, 6)));

        // Renaming writes the name to the device's own registers.
        step("pick device_list " + scrollTo("Inverter-3"));
        step("type content_txt Roof-3");
        step("tap yes_button");
        awaitToast(text(R.string.set_success), 20);
        assertShows("Roof-3  [device_name]");
        assertEquals("Roof-3", app.device().text(3, 65524, 10));

        // The link drops while the logger still reports "adding": the add fails, no endless poll.
        menu("add_device");
        step("tap device_type_layout");
        step("tap Inverter");
        step("type device_address_edit 13");
        step("tap yes_button");
        for (int i = 0; i < 50 && app.device().registers(41133, 1)[0] != 1; i++) {
            step("wait 0.2");
        }
        app.device().stop();
        await(text(R.string.add_device_fail), 30);
    }

    @Test
    public void searchHoldsTheMenuUntilCancelledAndARefusedAddFails() throws Exception {
        loginWith("readonly = 41134");
        openDeviceManagement();
        menu("device_manage_search");
        step("tap skip_layout");
        awaitToast(text(R.string.search_device), 10);
        step("tap cancel_tv");
        step("tap yes_button");
        awaitToast(text(R.string.cancel_auto_search_success), 10);
        awaitGone("[status_tv]", 10);
        menu("add_device");
        step("tap device_type_layout");
        step("tap Inverter");
        step("type device_address_edit 12");
        step("tap yes_button");
        await(text(R.string.add_device_fail), 20);
    }

    @Test
    public void batchDeleteRemovesTheTickedDevicesByTheirEsn() throws Exception {
        // The logger's newer interface (support flag 10 of 40600): the list carries the ESNs.
        loginWith("40601 = 0x8020");
        openDeviceManagement();
        int row = scrollTo("Inverter-3");
        assertShows("2102311QAB10K0000003  [device_esn]");
        longPress(R.id.device_list, row);
        step("tap batch_clear");
        awaitToast(text(R.string.device_select_tip), 10);

        scrollTo("Inverter-3");
        step("tap delete_device_box");
        step("tap batch_clear");
        await(text(R.string.device_delete_success), 20);
        assertEquals("2102311QAB10K0000003", app.device().text(0, 40725, 10));
        assertTrue(!"Inverter-3".equals(app.device().text(3, 65524, 10)));
        step("tap dialog_confirm");
        step("back");
        step("tap more_device_manage");
        await("[device_name]", 30);
        scrollTo("Inverter-2");
        assertTrue(!printed().substring(printed().lastIndexOf("=== MoreDeviceManageActivity")).contains("Inverter-3"));
    }

    @Test
    public void customDeviceDefinitionGoesInAndTheParametersComeOut() throws Exception {
        File store = new File(MyApplication.getFileStorePath(context, true, true));
        store.mkdirs();
        Files.write(new File(store, "modbus_equip_custom_1.cfg").toPath(),
            "[device]\nname=Weather box\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(store, "custom.cfg").toPath(), "x".getBytes(StandardCharsets.UTF_8));
        loginWith();
        openDeviceManagement();

        // Only the definition files' own names are taken.
        menu("configure_import");
        await("custom.cfg  [file_item_name]", 10);
        step("pick custom.cfg");
        awaitToast(text(R.string.file_name_error), 10);
        menu("configure_import");
        await("modbus_equip_custom_1.cfg  [file_item_name]", 10);
        step("pick modbus_equip_custom_1.cfg");
        awaitToast(text(R.string.file_import_success), 30);
        step("wait 3");

        // The parameters come back as the logger keeps them (file 0x90), named after its ESN.
        menu("parameters_export");
        await(text(R.string.file_save_path), 30);
        File[] zips = new File(MyApplication.getFileStorePath(context, true, false))
            .listFiles((d, n) -> n.startsWith("102345678901SL000001") && n.endsWith(".zip"));
        assertEquals(1, zips.length);
        assertEquals("[device]\nname=Weather box\n", new String(Files.readAllBytes(zips[0].toPath()),
            StandardCharsets.UTF_8));
    }

    @Test
    public void connectionSettingsAndBatchControlTakeEffect() throws Exception {
        loginWith("40201 = 1");
        openDeviceManagement();

        // The three settings as the logger holds them: auto-connect on, internal PLC off, 5 min.
        step("tap parameters");
        await("=== SLDeviceManageParmActivity", 10);
        await("5  [interrupt_time_txt]", 20);
        assertShows("(image button_on)  [device_auto_conn]");
        assertShows("(image button_off)  [inner_plc_switch]");
        step("tap device_auto_conn");
        await("(image button_off)  [device_auto_conn]", 20);
        assertEquals(0, register(41148));
        step("tap inner_plc_switch");
        await("(image button_on)  [inner_plc_switch]", 20);
        assertEquals(1, register(41149));
        // 1 to 30 minutes: 31 is refused.
        step("tap interrupt_time_txt");
        step("type content_txt 31");
        step("tap yes_button");
        awaitToast(text(R.string.interrupt_time_scale), 10);
        step("type content_txt 12");
        step("tap yes_button");
        await("12  [interrupt_time_txt]", 20);
        assertEquals(12, register(41150));
        step("back");

        // Shutting all inverters down takes the user's password.
        menu("batch_control");
        await("=== SLBatchControlActivity", 10);
        step("tap batch_device_off");
        step("type content_txt wrong12");
        step("tap yes_button");
        awaitToast(text(R.string.error_cmd), 20);
        assertEquals(1, register(40201));
        step("tap batch_device_off");
        step("type content_txt abc123");
        step("tap yes_button");
        awaitToast(text(R.string.set_success), 20);
        assertEquals(0, register(40201));
    }

    @Test
    public void deviceInfoListIsExportedEditedAndImported() throws Exception {
        loginWith();
        step("tap more_layout");
        step("tap more_device_list");
        await("=== DeviceListActivity", 10);
        step("wait 2");

        // The logger's list (file 0x9D) as a CSV on the phone, named after the logger's ESN.
        String name = "DeviceInfo102345678901SL000001.csv";
        step("tap device_list_export");
        await(name + text(R.string.success_msg), 30);
        step("tap close_dialog");
        File csv = new File(MyApplication.getFileStorePath(context, true, false), name);
        assertTrue(read(csv).contains("2102311QAB10K0000002,2,Inverter-2\n"));

        // Edited on the phone: a device gets another name (the rows show one under another).
        step("tap device_list_file_edit");
        step("tap csv");
        await(name + "  [file_item_name]", 10);
        step("pick " + name);
        await("=== DeviceInfoFileEditActivity", 10);
        assertShows("Inverter-2  [device_name]");
        // An address pasted past the int range loses digits until it is in 1..247.
        step("tap device_address_layout in device_info_list Inverter-3");
        await("\"3\"  [content_txt]", 10);
        step("type content_txt 99999999999");
        await("\"99\"  [content_txt]", 10);
        step("tap no_button");
        step("tap device_name_layout in device_info_list Inverter-3");
        await("\"Inverter-3\"  [content_txt]", 10);
        step("type content_txt Roof-3");
        step("tap yes_button");
        await("Roof-3  [device_name]", 10);
        step("tap txt_skip_layout");
        await(text(R.string.esn_save_msg).trim(), 10);
        step("tap yes_button");
        assertTrue(read(csv).contains("2102311QAB10K0000003,3,Roof-3"));
        // Saved again on the same page: the same file takes the second edit.
        step("tap device_name_layout in device_info_list Inverter-2");
        await("\"Inverter-2\"  [content_txt]", 10);
        step("type content_txt Roof-2");
        step("tap yes_button");
        await("Roof-2  [device_name]", 10);
        step("tap txt_skip_layout");
        await(text(R.string.esn_save_msg).trim(), 10);
        step("tap yes_button");
        assertTrue(read(csv).contains("2102311QAB10K0000002,2,Roof-2"));
        step("back");

        // Imported: the logger keeps the edited list.
        step("tap device_list_import");
        step("tap csv");
        step("pick " + name);
        await(text(R.string.device_list_import_success), 60);
        step("tap yes_button");
        step("tap device_list_export");
        await(name + text(R.string.success_msg), 30);
        assertTrue(read(csv).contains("2102311QAB10K0000003,3,Roof-3"));
    }

    @Test
    public void deviceLogsGoToTheLoggersUsbDrive() throws Exception {
        loginWith();
        step("tap more_layout");
        step("tap more_device_log");
        await("=== SLExportLogActivity", 10);
        step("wait 1");
        step("tap skip_layout");
        await("SUN2000(2)  [device_name]", 30);
        step("tap SUN2000");
        step("tap Inverter-2");
        assertShows("1  [select_device_tv]");
        step("tap txt_skip_layout");
        await("run_log.txt  [log_tag_text]", 20);
        step("wait 1");
        step("tap txt_skip_layout");
        awaitToast(text(R.string.select_null_hint), 10);
        step("tap select_all_item");
        step("tap txt_skip_layout");
        step("tap yes_button");
        await("Inverter-2  [device_name]", 20);
        await("100%  [progress_tv]", 30);
        assertShows("1  [complete_tv]");
        assertShows("0  [fail_tv]");
    }

    @Test
    public void deviceLogExportWaitsForTheUsbDrive() throws Exception {
        loginWith("40811 = 0");
        step("tap more_layout");
        step("tap more_device_log");
        await("=== SLExportLogActivity", 10);
        step("wait 1");
        step("tap skip_layout");
        await(text(R.string.check_usb_hint), 30);
        app.device().setRegisters(40811, 1);
        step("tap " + text(R.string.usb_insert));
        await("SUN2000(2)  [device_name]", 30);
    }

    @Test
    public void operatorIsOfferedNoneOfTheDeviceJobs() throws Exception {
        start();
        login("user_operator", "oper123");
        await("current_total_power_txt", 60);
        step("tap more_layout");
        assertShows("[more_maintain]");
        for (String entry : new String[] {"xun_jian_layout", "more_device_manage", "more_device_list",
            "more_device_log", "inverter_check"}) {
            assertTrue(entry, !screen().contains("[" + entry + "]"));
        }
    }

    @Test
    public void inspectionRefusedByTheLoggerFailsEveryInverter() throws Exception {
        loginWith("readonly = 42730");
        step("tap more_layout");
        step("tap xun_jian_layout");
        await("=== SmartLoggerPatrolActivity", 10);
        step("tap skip_layout");
        step("tap choose_more_device");
        await("Inverter-3  [device_name]", 30);
        step("tap txt_skip_layout");
        step("wait 10 until " + text(R.string.patrol_fail));
        assertEquals(2, screen().split(text(R.string.patrol_fail) + "  \\[patrol_state]").length - 1);
        assertShows("0  [success_device]");
        // The run has ended: the button offers a new choice of devices, not a cancellation.
        step("tap skip_layout");
        await("[choose_more_device]", 5);
    }

    @Test
    public void inspectionOfTheChosenInvertersEndsInAZipOfTheirRecords() throws Exception {
        loginWith();
        step("tap more_layout");
        step("tap xun_jian_layout");
        await("=== SmartLoggerPatrolActivity", 10);
        step("tap skip_layout");
        step("tap choose_more_device");
        await("Inverter-3  [device_name]", 30);
        assertShows("2  [choose_device_num]");
        step("tap txt_skip_layout");
        await("=== SmartLoggerPatrolActivity", 10);
        await(text(R.string.inspecting), 10);
        await("2  [success_device]", 120);
        assertShows("0  [fail_device]");
        File[] zips = new File(StoragePathManager.getInstance().getPath2() + "/inverterapp/SiteTest/")
            .listFiles((d, n) -> n.startsWith("inspect_") && n.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertEquals(2, zip.stream().filter(e -> e.getName().endsWith("sun_inspect_rec.csv")).count());
        }
    }

    @Test
    public void spotCheckOfAJapaneseGridInverterEndsWithItShutDown() throws Exception {
        chooseForSpotCheck();
        assertShows(text(R.string.protect_over_fn));

        // The data shown: overfrequency protection taken off.
        step("tap skip_layout");
        step("tap select_data");
        await("=== SinverterDataSeletcActivity", 10);
        AdapterView<?> data = InverterConfig.getCurrentActivity().findViewById(R.id.sinerter_dataselect_gv);
        data.getChildAt(2).findViewById(R.id.iv_send_data_open).performClick();
        step("tap txt_skip_layout");
        await("Inverter-2  [list_tv_device_name]", 20);
        awaitGone(text(R.string.protect_over_fn), 20);

        // The check ends with the chosen inverter shut down (0 to its on/off register).
        InverterConfig.getCurrentActivity().findViewById(R.id.list_iv_device).performLongClick();
        step("wait 0.3");
        step("tap spot_right_btn");
        awaitToast(text(R.string.pelese_selecte_device), 10);
        step("tap item_select_box");
        // The stop's thread leaves the rows to the UI thread, which is held here until that
        // thread ends: the list view still has as many rows as its adapter.
        InverterConfig.getCurrentActivity().findViewById(R.id.spot_right_btn).performClick();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == SmartLoggerInverterSpotCheckActivity.class) {
                thread.join(20000L);
            }
        }
        ListView rows = InverterConfig.getCurrentActivity().findViewById(R.id.device_list);
        assertEquals(rows.getCount(), rows.getAdapter().getCount());
        awaitToast(text(R.string.all_stop_spot_show).replace("%%", "1").replace("##", "0"), 20);
        assertEquals(0, app.device().registers(2, 45012, 1)[0]);
        awaitGone("Inverter-2", 10);
    }

    @Test
    public void spotCheckRefusedByTheInverterKeepsIt() throws Exception {
        // Both inverters are in the spot check already (status 1280), so the list shows them as
        // it opens, and both refuse the stop.
        loginWith("[unit 2]", "32089 = 1280", "45012 = 1", "[unit 3]", "32089 = 1280", "45012 = 1",
            "readonly = 45012");
        step("tap more_layout");
        step("tap inverter_check");
        await("Inverter-2  [list_tv_device_name]", 20);
        InverterConfig.getCurrentActivity().findViewById(R.id.list_iv_device).performLongClick();
        step("wait 0.3");
        // Inverter-2's row ticked, then all: each inverter is sent the stop once, and counted once.
        step("tap item_select_box");
        step("tap select_all");
        step("tap spot_right_btn");
        awaitToast(text(R.string.all_stop_spot_show).replace("%%", "0").replace("##", "2"), 20);
        assertEquals(1, app.device().registers(2, 45012, 1)[0]);
        assertEquals(1, app.device().registers(3, 45012, 1)[0]);
        assertShows("Inverter-2  [list_tv_device_name]");
        assertShows("Inverter-3  [list_tv_device_name]");
    }

    /**
     * Logs in and chooses Inverter-2, on a Japanese grid code (37: Japan 50 Hz), for the spot
     * check: only such inverters are offered.
     *
     * @param registers further lines of the inverter's registers
     */
    private void chooseForSpotCheck(String... registers) throws Exception {
        String[] lines = Arrays.copyOf(new String[] {"[unit 2]", "42000 = 37", "45012 = 1"}, 3 + registers.length);
        System.arraycopy(registers, 0, lines, 3, registers.length);
        loginWith(lines);
        step("tap more_layout");
        step("tap inverter_check");
        await("=== SmartLoggerInverterSpotCheckActivity", 10);
        step("wait 2");
        step("tap skip_layout");
        step("tap select_device");
        await("Inverter-2  [device_name]", 30);
        assertTrue(!screen().contains("Inverter-3"));
        step("tap check_box");
        assertShows("1  [choose_device_num]");
        step("tap txt_skip_layout");
        await("Inverter-2  [list_tv_device_name]", 20);
    }

    /** @return a file's text */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Starts the app on the logger with further registers, logs in as the engineer and lets the
     * overview load the device list that the other screens take.
     */
    private void loginWith(String... registers) throws Exception {
        start(registers);
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        for (int i = 0; i < 100 && MyApplication.getDeviceMap() == null; i++) {
            step("wait 0.2");
        }
    }

    /** Lets time pass until the screen no longer shows a text; fails after a number of seconds. */
    private void awaitGone(String text, int seconds) {
        for (int i = 0; i < seconds * 5 && screen().contains(text); i++) {
            step("wait 0.2");
        }
        assertTrue("still on screen: " + text + "\n" + screen(), !screen().contains(text));
    }

    /** Opens device management from More and waits for its list. */
    private void openDeviceManagement() {
        step("tap more_layout");
        step("tap more_device_manage");
        await("[device_name]", 30);
        step("wait 1");
    }

    /** Taps an entry of device management's menu. */
    private void menu(String entry) {
        step("tap skip_layout");
        step("tap " + entry);
    }

    /**
     * Scrolls the device list until a text shows on one of its items (the screen shows a few).
     *
     * @return the item's position
     */
    private int scrollTo(String item) {
        AdapterView<?> list = InverterConfig.getCurrentActivity().findViewById(R.id.device_list);
        for (int p = 0; p < list.getCount(); p++) {
            list.setSelection(p);
            step("wait 0.2");
            if (screen().contains(item + "  [device_name]")) {
                return p;
            }
        }
        throw new AssertionError("not in the list: " + item + "\n" + screen());
    }
}
