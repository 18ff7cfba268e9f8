package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;

import org.junit.After;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * What the inverter login and alarm tests share (issue 16): the app started against the stand-in inverter
 * over WLAN, the login, and waits for what the screens show.
 */
public abstract class InverterLoginSupport {
    /** What the harness printed: each screen as it changed, and the toasts. */
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    AppStart app;

    /** Stops the app and the stand-in. */
    @After
    public void stopApp() {
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Starts the app against the stand-in inverter, agrees to the privacy statement and chooses
     * the WLAN link.
     */
    void start(String user, String registers) throws Exception {
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("inverter", user, null, registers);
        steps("tap Agree", "tap OK", "tap conn_style", "tap WLAN", "back");
    }

    /** Picks a role, types the password and taps login. */
    void logIn(String role, String password) {
        steps("tap user_name_sp", "tap " + role, "type str_pd_tx " + password, "tap login_bt");
    }

    /** Logs in with a role up to the function list with its alarm banner. */
    void logInToFunctionList(String role, String password) {
        logIn(role, password);
        steps("wait 60 until Function Menu", "wait 30 until [alarm_num]", "wait 1");
        if (app.screen().contains("[yes_button]")) {
            // the device's support flags name no mask: the function list warns once
            steps("tap yes_button");
        }
    }

    void steps(String... steps) {
        for (String step : steps) {
            app.step(step);
        }
    }

    String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    static String text(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    void assertShows(String text) {
        assertTrue("expected on screen: " + text + "\n" + app.screen(), app.screen().contains(text));
    }

    /** Waits (at most 30 s) until a toast has shown a number of times since the start. */
    void awaitToast(String toast, int times) {
        for (int i = 0; i < 60 && count(printed(), "-- toast: " + toast) < times; i++) {
            app.step("wait 0.5");
        }
        assertEquals(printed(), times, count(printed(), "-- toast: " + toast));
    }

    /** Waits (at most 30 s) until the screen no longer shows a text. */
    void awaitGone(String text) {
        for (int i = 0; i < 60 && app.screen().contains(text); i++) {
            app.step("wait 0.5");
        }
        assertFalse(app.screen(), app.screen().contains(text));
    }

    static int count(String text, String part) {
        int n = 0;
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) {
            n++;
        }
        return n;
    }

    /** The stand-in's inverter register file with more lines, as a file of the test. */
    static String registers(String... lines) throws Exception {
        Path file = Files.createTempFile("inverter", ".txt");
        file.toFile().deleteOnExit();
        Files.writeString(file, Files.readString(Paths.get("stubs/device/inverter.txt")) + "\n"
            + String.join("\n", lines) + "\n");
        return file.toString();
    }

    /** Scrolls a list of the screen in front to the row whose attribute name is a text. */
    void scrollTo(int listId, String name) {
        AdapterView<?> list = app.activity().findViewById(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object row = list.getAdapter().getItem(i);
            if (row instanceof Map && name.equals(((Map<?, ?>) row).get("attr_name"))) {
                list.setSelection(i);
                steps("wait 0.6");
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** The view of an id in the front-most window that has one (a dialog's), as the user sees it. */
    static <T extends View> T inFront(int id) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        for (int i = windows.size() - 1; i >= 0; i--) {
            T view = windows.get(i).isShown() ? windows.get(i).findViewById(id) : null;
            if (view != null) {
                return view;
            }
        }
        throw new AssertionError("nothing shows the view " + id);
    }
}
