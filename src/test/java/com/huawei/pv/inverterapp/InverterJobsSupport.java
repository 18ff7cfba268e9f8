package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * What the inverter job tests (issue 16) share: the app started from its launcher through the
 * start harness, logged in over WLAN as an engineer to the stand-in inverter, steps that fail the
 * test when they can't be done, and the stand-in's registers. The phone's screen is tall enough to
 * show the settings lists whole.
 */
@Config(qualifiers = "w360dp-h3000dp")
public abstract class InverterJobsSupport {
    /** The app under the start harness. */
    protected AppStart app;

    /** The application. */
    protected Application context;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Stops the app and the stand-in. */
    @After
    public void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Starts the app and logs in as the README's steps do: privacy statement, WLAN, the engineer
     * and the stand-in's password; waits for the function list and its alarm banner.
     *
     * @throws Exception when the harness can't start
     */
    protected void logIn() throws Exception {
        logIn("inverter", null);
    }

    /**
     * Logs in as {@link #logIn()} does, to the stand-in in a role with a register file.
     *
     * @param role inverter or pid
     * @param registers the stand-in's register file; null for the role's own
     * @throws Exception when the harness can't start
     */
    protected void logIn(String role, String registers) throws Exception {
        context = RuntimeEnvironment.getApplication();
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start(role, null, null, registers);
        for (String line : new String[] {"tap Agree", "tap OK", "tap conn_style", "tap WLAN", "back",
            "tap user_name_sp", "tap Advanced User", "type str_pd_tx abc123", "tap login_bt"}) {
            step(line);
        }
        waitFor("[alarm_num]", 60);
        if (app.screen().contains("[yes_button]")) {
            // The function list's notice about the device's parameter mask.
            step("tap yes_button");
        }
    }

    /**
     * Does one step of the user (the harness spaces the taps, as the app ignores taps in quick
     * succession); fails when it can't be done.
     *
     * @param line the step, as the harness takes it
     */
    protected void step(String line) {
        int before = printed.size();
        app.step(line);
        byte[] all = printed.toByteArray();
        // Bytes, not characters: the printed screens hold texts such as "°".
        String out = new String(all, Math.min(before, all.length), all.length - Math.min(before, all.length),
            StandardCharsets.UTF_8);
        assertFalse(out, out.contains("\n!! ") || out.startsWith("!! "));
    }

    /**
     * Waits until the screen shows a text.
     *
     * @param text what the screen shows
     * @param seconds how long at most
     */
    protected void waitFor(String text, int seconds) {
        app.step("wait " + seconds + " until " + text);
        assertShows(text);
    }

    /**
     * Lets time pass until a result that the screen or the stand-in holds is there, for results
     * that no text shows; the asserts after it tell what was there when the time ran out.
     *
     * @param done whether the result is there
     * @param seconds how long at most
     */
    protected void waitUntil(BooleanSupplier done, int seconds) {
        for (int i = 0; i < seconds * 4 && !done.getAsBoolean(); i++) {
            app.step("wait 0.25");
        }
    }

    /** Fails unless the screen shows the text. */
    protected void assertShows(String text) {
        assertTrue(app.screen(), app.screen().contains(text));
    }

    /** Fails unless a toast with the text was shown. */
    protected void assertToast(String text) {
        String out = new String(printed.toByteArray(), StandardCharsets.UTF_8);
        assertTrue(out, out.contains("-- toast: " + text));
    }

    /**
     * @return a row of a settings list as the screen shows it: its name, then its value
     */
    protected static String row(String name, String value) {
        return name + "  [setting_name_view]\n   " + value + "  [setting_description_view]";
    }

    /**
     * @return the stand-in's registers from addr on, as one unsigned number
     */
    protected long register(int addr, int count) {
        long value = 0;
        for (int word : app.device().registers(addr, count)) {
            value = (value << 16) | (word & 0xFFFF);
        }
        return value;
    }

    /** @return a string of the app */
    protected String text(int id) {
        return context.getString(id);
    }
}
