package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.huawei.pv.inverterapp.service.AttrRangeService;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The SmartLogger's settings (issue 19) behind its settings list: the IEC104 forwarding table,
 * shown from the logger's table file, edited within its rules, written back and exported; and
 * the user parameters, each row with its value, the electricity price and the clock set; each
 * against the stand-in SmartLogger over WLAN. The screen is tall enough to show the lists whole.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp")
public class SmartLoggerForwardJobsTest extends SmartLoggerTestSupport {

    @Test
    public void forwardingTableIsShownEditedWrittenAndExported() throws Exception {
        openForwardingTable();
        assertShows(entry("Inverter-2", "101", "150"));
        assertShows(entry("Inverter-3", "0", "0"));

        // A range that starts after its end is refused in the dialog.
        edit("Inverter-3", "160", "151");
        awaitToast(text(R.string.start_number_bigger), 5);
        step("tap left_button");
        // One that overlaps another device's is refused when the table is committed.
        edit("Inverter-3", "140", "200");
        step("wait 0.5");
        step("tap commit_button_txt");
        awaitToast(text(R.string.repeat_section_resume_input), 5);
        edit("Inverter-3", "151", "200");
        assertShows(entry("Inverter-3", "151", "200"));

        step("wait 0.5");
        step("tap commit_button_txt");
        step("tap yes_button");
        awaitToast(text(R.string.submit_success), 30);
        String table = new String(app.device().file(0x9A), StandardCharsets.UTF_8);
        assertTrue(table, table.contains("Inverter-3,3,151,200,0,0,0,0,0,0"));
        assertTrue(table, table.contains("Inverter-2,2,101,150,101,150,16,20,16,20"));

        // The export: the logger's table and point files, zipped on the phone.
        step("wait 0.5");
        step("tap skip_layout");
        step("wait 0.5");
        step("tap parameters_export");
        step("tap yes_button");
        await("/IEC104_102345678901SL000001_", 30);
        // The dialog shows where the zip went, from the app's folder on.
        String shown = screen().replaceAll("(?s).*\\n   (inverterapp/\\S+\\.zip)  \\[loading_text\\].*", "$1");
        String base = MyApplication.getFileStorePath(context, false, true);
        step("wait 1");
        try (ZipFile zip = new ZipFile(base.substring(0, base.indexOf("inverterapp/")) + shown)) {
            ZipEntry custom = zip.stream().filter(e -> e.getName().endsWith(".csv")).findFirst().get();
            String exported = new String(zip.getInputStream(custom).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(exported, exported.contains("Inverter-3,3,151,200"));
            assertEquals(2, zip.size());
        }
    }

    @Test
    public void aTableFileWithABlankLineIsImportedWithoutIt() throws Exception {
        openForwardingTable();
        String table = new String(app.device().file(0x9A), StandardCharsets.UTF_8);
        File card = new File(StoragePathManager.getInstance().getPath2(), "inverterapp");
        card.mkdirs();
        Files.write(new File(card, "IEC104_blank.csv").toPath(),
            table.replaceFirst("\n", "\n\n").getBytes(StandardCharsets.UTF_8));
        step("tap skip_layout");
        step("tap configure_import");
        step("wait 10 until IEC104_blank.csv");
        step("pick IEC104_blank.csv");
        awaitToast(text(R.string.file_import_success), 30);
        String imported = new String(app.device().file(0x9A), StandardCharsets.UTF_8);
        assertTrue(imported, imported.contains("Inverter-2,2,101,150") && !imported.contains("\n\n"));
    }

    @Test
    public void iec104IsRefusedWithoutItsSupportBit() throws Exception {
        // Bit 13 of the second support register clear: the logger has no IEC103/IEC104 settings.
        start("40601 = 0x8000");
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        step("tap more_layout");
        step("tap more_setting");
        await("[setting_name]", 20);
        step("tap IEC104");
        awaitToast(text(R.string.current_unsupport), 5);
        assertShows("=== SLSettingMainActivity");
    }

    @Test
    public void userParametersShowTheirValuesAndTakeThePriceAndTheClock() throws Exception {
        openSettings();
        step("tap User Parameters");
        await("Electricity price(/kWh)", 20);
        step("wait 1");
        long now = register32(40000);
        assertShows(row("Date", AttrRangeService.formatDate(now)));
        assertShows(row("Plant name", "Stand-in plant"));
        assertShows(row("Currency", "EUR"));
        assertShows(row("Electricity price(/kWh)", "0.500"));

        // The price takes numbers within its range, in thousandths.
        tapIn(R.id.setting_list, "Electricity price(/kWh)", R.id.item_layout);
        step("type setting_edit 150");
        step("tap right_button");
        awaitToast(text(R.string.range_msg), 5);
        step("type setting_edit 0.75");
        step("tap right_button");
        await(row("Electricity price(/kWh)", "0.750"), 20);
        assertEquals(750, register32(41121));

        String lastYear = (Integer.parseInt(AttrRangeService.formatYear(now)) - 1)
            + AttrRangeService.formatDate(now).substring(4);
        tapIn(R.id.setting_list, "Date", R.id.item_layout);
        turn(Integer.parseInt(lastYear.substring(0, 4)));
        step("tap dialog_confirm");
        await(row("Date", lastYear), 20);
        assertEquals(lastYear, AttrRangeService.formatDate(register32(40000)));
        tapIn(R.id.setting_list, "Time", R.id.item_layout);
        turn(5);
        step("tap dialog_confirm");
        await("Time  [setting_name_view]\n   05:", 20);
        assertEquals("05", AttrRangeService.formatTime(register32(40000)).substring(0, 2));
    }

    private void openSettings() throws Exception {
        loginToMain();
        step("tap more_layout");
        step("tap more_setting");
        await("[setting_name]", 20);
    }

    /** Opens the IEC104 forwarding table from the settings list, once it shows the devices. */
    private void openForwardingTable() throws Exception {
        openSettings();
        step("tap IEC104");
        await("IEC104 Forwarding Table  [setting_name]", 20);
        step("wait 0.5");
        step("tap IEC104 Forwarding Table");
        await("Inverter-3  [device_name]", 30);
    }

    /** Opens a device's row of the forwarding table and sets its range. */
    private void edit(String device, String start, String end) {
        tapIn(R.id.device_list, device, R.id.forward_config_table_item_ll);
        step("type start_value_edit " + start);
        step("type end_value_edit " + end);
        step("tap right_button");
    }

    /**
     * Taps the part of a list entry that the adapter listens on, in the entry that shows a text.
     *
     * @param listId the list's id
     * @param text a text the entry shows
     * @param partId the part's id
     */
    private void tapIn(int listId, String text, int partId) {
        step("wait 0.5");
        ViewGroup list = app.activity().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).startsWith(text + "\n")) {
                list.getChildAt(i).findViewById(partId).performClick();
                step("wait 0.3");
                return;
            }
        }
        throw new AssertionError("no entry " + text + "\n" + screen());
    }

    /** Turns the first wheel of the picker dialog in front, as the user's flick does. */
    private static void turn(int value) {
        ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.np1)).setValue(value);
    }

    /** @return a device's row of the forwarding table as the screen shows it */
    private static String entry(String device, String start, String end) {
        return device + "  [device_name]\n   " + start + "  [device_value_start]\n   " + end
            + "  [device_value_end]";
    }

    /** @return a row of a settings list as the screen shows it: its name, then its value */
    private static String row(String name, String value) {
        return name + "  [setting_name_view]\n   " + value + "  [setting_description_view]";
    }

    /** @return two registers of the logger from addr on, as one number */
    private int register32(int addr) {
        int[] words = app.device().registers(addr, 2);
        return (words[0] << 16) | (words[1] & 0xFFFF);
    }
}
