package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The inverter upgrade (issue 16), from the function list's tile: a package picked from the
 * storage card, checked against the device, uploaded with progress and activated; packages for
 * another model refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterUpgradeJobsTest {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private AppStart app;

    /** Stops the app and the stand-in. */
    @After
    public void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Starts the app and logs in over WLAN as an engineer to the stand-in inverter, up to the
     * function list with its alarm banner (a warning on top of it is confirmed).
     */
    static AppStart logIn(ByteArrayOutputStream printed) throws Exception {
        AppStart app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("inverter", null, null, null);
        steps(app, "tap Agree", "tap OK", "tap conn_style", "tap WLAN", "back", "tap user_name_sp",
            "tap Advanced User", "type str_pd_tx abc123", "tap login_bt", "wait 60 until Function Menu",
            "wait 30 until [alarm_num]");
        if (app.screen().contains("[yes_button]")) {
            app.step("tap yes_button");
        }
        return app;
    }

    /** Does the user's steps, one after another. */
    static void steps(AppStart app, String... steps) {
        for (String step : steps) {
            app.step(step);
        }
    }

    private void expect(String text) {
        String shown = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        assertTrue("expected " + text + " in\n" + shown, shown.contains(text));
    }

    /**
     * Writes the smallest package the app takes: a zip named for the product and the version
     * family, holding a version xml (its Release names the version and the equipment code) and
     * one firmware file it lists; zipped from a folder when one is named, the folder's own entry
     * first.
     */
    private static void makePackage(String name, String version, String equipCode, String... folder)
        throws Exception {
        String xml = "<Package><Release Version=\"" + version + "\" EquipChrtCode=\"" + equipCode + "\"/>"
            + "<File><TypeCode>0xB0</TypeCode><EquipmentType>16</EquipmentType><FilePath>fw.bin</FilePath>"
            + "<SoftwareVersion>" + version + "</SoftwareVersion><FileLength>300</FileLength></File></Package>";
        File zip = new File(Environment.getExternalStorageDirectory(), name);
        zip.getParentFile().mkdirs();
        String dir = folder.length > 0 ? folder[0] + "/" : "";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            if (!dir.isEmpty()) {
                out.putNextEntry(new ZipEntry(dir));
            }
            out.putNextEntry(new ZipEntry(dir + "vercfg.xml"));
            out.write(xml.getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry(dir + "fw.bin"));
            out.write(new byte[300]);
        }
    }

    /**
     * A package in a folder chosen in the file manager: its contents, the version comparison,
     * the upload in pages with progress, the activation and the success.
     */
    @Test
    public void packageFromStorageIsCheckedUploadedAndActivated() throws Exception {
        makePackage("upgrade/SUN2000V100R001C00SPC200.zip", "V100R001C00SPC200", "1");
        app = logIn(printed);
        steps(app, "tap inverter_update_layout", "tap inverter_update_layout", "wait 20 until V100R001C00SPC124",
            "wait 2");
        // The card's file manager with no removable card found: the hint shows and it closes.
        steps(app, "open ui.UpdateFileManagerActivity type=1", "wait 5 until The folder does not exist.");
        expect("-- toast: The folder does not exist.");
        steps(app, "tap start_search", "tap inverter_update_pop_notover", "wait 5 until upgrade", "pick upgrade",
            "wait 5 until .zip", "tap updatefile_manageer_operate_bottom", "wait 20 until [package_name]",
            "pick SUN2000V100R001C00SPC200.zip", "wait 1");
        expect("fw.bin  [name]");
        steps(app, "tap yes", "wait 10 until [next]");
        expect("Current version: V100R001C00SPC124  [data1]");
        expect("Target version: V100R001C00SPC200  [data1_target]");
        steps(app, "tap next", "wait 60 until [yes_button]");
        // the device keeps the uploaded file under its type (TypeCode 0xB0): all 300 bytes of fw.bin
        assertArrayEquals(new byte[300], app.device().file(0xB0));
        expect("Progress: 100%");
        assertTrue(app.screen(), app.screen().contains("Upgrade succeeded."));
    }

    /**
     * The search lists no package made for another equipment code, product or version family;
     * a package of the device's own version goes to the device, which answers that none is needed.
     */
    @Test
    public void packagesForAnotherModelAreRefused() throws Exception {
        makePackage("SUN2000V100R001C00SPC200.zip", "V100R001C00SPC200", "2");
        makePackage("SUN8000V100R001C00SPC200.zip", "V100R001C00SPC200", "1");
        makePackage("SUN2000V200R002C00SPC200.zip", "V200R002C00SPC200", "1");
        app = logIn(printed);
        steps(app, "tap inverter_update_layout", "tap inverter_update_layout", "wait 20 until V100R001C00SPC124",
            "wait 2", "tap start_search", "tap inverter_update_pop_over", "wait 20 until [no_package]");
        expect("-- toast: No upgrade package is found.");
        assertTrue(app.screen(), !app.screen().contains("[package_name]"));

        makePackage("SUN2000V100R001C00SPC124.zip", "V100R001C00SPC124", "1");
        // a package zipped from its folder is found too
        makePackage("SUN2000V100R001C00SPC125.zip", "V100R001C00SPC125", "1", "SUN2000V100R001C00SPC125");
        steps(app, "tap start_search", "tap inverter_update_pop_over", "wait 20 until [package_name]",
            "wait 20 until SUN2000V100R001C00SPC125.zip");
        assertTrue(app.screen(), app.screen().contains("SUN2000V100R001C00SPC125.zip"));
        steps(app, "pick SUN2000V100R001C00SPC124.zip", "wait 1", "tap yes", "wait 10 until [next]", "tap next",
            "wait 20 until [yes_button]");
        assertTrue(app.screen(), app.screen().contains("Main package: The versions are the same"));
    }
}
