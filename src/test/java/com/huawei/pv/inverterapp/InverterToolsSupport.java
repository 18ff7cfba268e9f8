package com.huawei.pv.inverterapp;

import android.view.View;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * What the tests of issue 17's checks and tools share, besides the login: the stand-in's register
 * file with lines of a test's own, gestures the harness has no step for, and waiting for a toast.
 */
public abstract class InverterToolsSupport extends InverterJobsSupport {
    /** The tests' register files. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * @param lines register file lines of the test's own
     * @return the stand-in inverter's register file with the lines added
     * @throws IOException when the file can't be written
     */
    protected String registersWith(String lines) throws IOException {
        File file = temp.newFile();
        String table = new String(Files.readAllBytes(new File("stubs/device/inverter.txt").toPath()),
            StandardCharsets.UTF_8);
        Files.write(file.toPath(), (table + "\n" + lines + "\n").getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /**
     * Taps the button of a settings row (the harness taps the first button of its kind only).
     *
     * @param name the row's name
     */
    protected void tapRowButton(String name) {
        app.step("wait 1");
        ArrayList<View> found = new ArrayList<>();
        app.activity().getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).findViewById(R.id.setting_button_view).performClick();
        // The app takes the next tap half a second after this one.
        app.step("wait 0.5");
    }

    /** Long-presses a list item of the screen in front (the harness's hold step). */
    protected void longPress(int listId, int position) {
        step("hold " + app.activity().getResources().getResourceEntryName(listId) + " " + position);
    }

    /** Waits until a toast with the text was shown; fails when none comes in time. */
    protected void waitForToast(String toast, int seconds) {
        for (int i = 0; i < seconds * 2; i++) {
            try {
                assertToast(toast);
                return;
            } catch (AssertionError e) {
                app.step("wait 0.5");
            }
        }
        assertToast(toast);
    }
}
