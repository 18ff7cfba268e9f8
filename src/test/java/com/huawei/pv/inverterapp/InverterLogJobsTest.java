package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

/**
 * The log download (issue 16), from the function list's tile: the device's log files listed, a
 * time range and the files chosen, each downloaded, the alarm and performance files turned into
 * CSV, all zipped, and the zip offered for sharing.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterLogJobsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private AppStart app;

    /** Stops the app and the stand-in. */
    @After
    public void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    private static String entry(ZipFile zip, String name) throws Exception {
        return new String(zip.getInputStream(zip.getEntry("logs/" + name)).readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Nothing chosen is refused; the last two weeks and every file are downloaded, converted,
     * zipped and shared by e-mail.
     */
    @Test
    public void logsAreDownloadedConvertedZippedAndShared() throws Exception {
        app = InverterUpgradeJobsTest.logIn(printed);
        InverterUpgradeJobsTest.steps(app, "tap log_manage_ment_layout", "wait 20 until run_log.txt", "wait 1",
            "tap update_version");
        String shown = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(shown, shown.contains("-- toast: Select at least one log."));
        String list = app.screen();
        assertTrue(list, list.contains("active_alarm.emap  [log_management_text]\n   Active alarms"));
        assertTrue(list, list.contains("perf_data.emap  [log_management_text]\n   Performance data"));

        InverterUpgradeJobsTest.steps(app, "tap linear_layout_select_time", "pick Last two weeks", "tap select_layout",
            "wait 1", "tap update_version", "tap right_button", "wait 60 until Share");
        assertTrue(app.screen(), app.screen().contains("Last two weeks  [time_fw_select]"));
        assertTrue(app.screen(), app.screen().contains("sun2000Log/inverter_logs_.zip"));
        File file = new File(Environment.getExternalStorageDirectory(),
            "inverterapp/sun2000app_download/sun2000Log/inverter_logs_.zip");
        try (ZipFile zip = new ZipFile(file)) {
            assertTrue(entry(zip, "run_log.txt").contains("log exported"));
            String active = entry(zip, "active_alarm.csv");
            assertTrue(active, active.contains("\"1\",\"2\",\"Warning\",\"0\",\"2064\""));
            assertTrue(active, active.contains("\"2\",\"1\",\"Major\",\"0\",\"2032\""));
            assertTrue(entry(zip, "history_alarm.csv").contains("\"Minor\",\"0\",\"2011\""));
            // hours from the day two weeks back up to now, then days, months and years
            int hours = entry(zip, "perf_data.csv").split("\"Hour\"").length - 1;
            assertTrue("hours: " + hours, hours >= 14 * 24 && hours <= 15 * 24);
        }

        InverterUpgradeJobsTest.steps(app, "tap Share", "wait 1", "tap yes_button");
        Intent chooser = app.external();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        Uri zip = mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        assertTrue(zip.toString(), zip.getPath().endsWith("sun2000Log/inverter_logs_.zip"));
    }
}
