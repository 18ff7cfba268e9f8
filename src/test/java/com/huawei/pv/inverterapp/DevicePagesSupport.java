package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.annotation.Config;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * What the tests of the device pages (issue 20) add to those of the SmartLogger: the login to the
 * stand-in playing a PID or a SmartLogger, steps that fail the test when they can't be done, and
 * the registers of the logger's units. The phone's screen is tall enough to show the lists whole.
 */
@Config(qualifiers = "w360dp-h3000dp")
public abstract class DevicePagesSupport extends SmartLoggerTestSupport {
    /**
     * Starts the app against the stand-in and logs in over WLAN: privacy statement, link, user,
     * password.
     *
     * @param role pid or smartlogger
     * @param user the id of the user list entry: user_engineer or user_operator
     * @param password the password typed
     * @param extra lines added to the role's register table (none: the table as it is)
     * @throws Exception when the harness can't start
     */
    protected void logIn(String role, String user, String password, String... extra) throws Exception {
        String registers = null;
        if (extra.length > 0) {
            File table = temp.newFile(role + ".txt");
            String own = new String(Files.readAllBytes(Paths.get("stubs/device/" + role + ".txt")),
                StandardCharsets.UTF_8);
            Files.write(table.toPath(), (own + "\n" + String.join("\n", extra) + "\n")
                .getBytes(StandardCharsets.UTF_8));
            registers = table.getPath();
        }
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start(role, null, null, registers);
        steps("tap Agree", "tap OK", "tap conn_style", "tap WLAN", "back", "tap user_name_sp", "tap " + user,
            "type str_pd_tx " + password, "tap login_bt");
    }

    /**
     * Logs in to the SmartLogger as the engineer and opens a device's page from the device
     * management tab.
     *
     * @param group the device's group in the list
     * @param device the device's name
     * @param extra lines added to the logger's register table
     * @throws Exception when the harness can't start
     */
    protected void openDevice(String group, String device, String... extra) throws Exception {
        logIn("smartlogger", "user_engineer", "abc123", extra);
        // The home page reads the device list first; a tab change would cut that short.
        steps("wait 60 until current_total_power_txt", "wait 8", "tap device_manage_layout", "wait 30 until " + group,
            "tap " + group, "tap " + device, "wait 1");
    }

    /**
     * Does the user's steps, one after another, and looks a moment at what a wait brought (the
     * app takes no tap within half a second of some of its own events); fails when one can't be
     * done.
     *
     * @param lines the steps, as the harness takes them
     */
    protected void steps(String... lines) {
        for (String line : lines) {
            int before = printed().length();
            app.step(line);
            String out = printed().substring(before);
            assertFalse(out, out.contains("\n!! ") || out.startsWith("!! "));
            if (line.startsWith("wait") && line.contains(" until ")) {
                app.step("wait 0.5");
            }
        }
    }

    /** Fails unless the screen shows each text. */
    protected void assertShows(String... texts) {
        for (String text : texts) {
            assertShows(text);
        }
    }

    /** Fails unless a toast with the text was shown. */
    protected void assertToast(String text) {
        assertTrue(text, printed().contains("-- toast: " + text));
    }

    /** @return the stand-in's register of the unit (0: the device itself) */
    protected int register(int unit, int addr) {
        return app.device().registers(unit, addr, 1)[0] & 0xFFFF;
    }
}
