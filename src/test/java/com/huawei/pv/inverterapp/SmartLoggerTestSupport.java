package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.wifi.ConnectService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestWatcher;
import org.junit.runner.Description;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/**
 * What the tests of the SmartLogger jobs (issue 19) share: the app started from its launcher
 * through the start harness against the stand-in playing a SmartLogger, the WLAN link chosen, the
 * login, and what the harness printed.
 */
public abstract class SmartLoggerTestSupport {
    /** Register tables that differ from the stand-in's own. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** A failed test shows what the app showed. */
    @Rule
    public TestWatcher screens = new TestWatcher() {
        @Override
        protected void failed(Throwable e, Description description) {
            System.out.println(printed());
        }
    };

    /** The app under the start harness. */
    protected AppStart app;

    /** The application. */
    protected final Context context = RuntimeEnvironment.getApplication();

    /** What the harness printed. */
    protected final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Where the toasts not awaited yet start in what was printed. */
    private int toastsSeen;

    /**
     * Ends the WLAN link threads that an earlier run of the app left running: they keep reading
     * the link's static socket and would take this run's replies to the earlier run's handlers.
     *
     * @throws InterruptedException when interrupted while they end
     */
    @Before
    public void endEarlierLinkThreads() throws InterruptedException {
        ReflectionHelpers.setStaticField(ConnectService.class, "running", false);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == ConnectService.class) {
                thread.interrupt();
                thread.join(2000);
            }
        }
    }

    /**
     * Stops the app and the stand-in, and lets the app's worker threads finish what they were
     * doing: a screen's refresh that outlives the screen would otherwise run into the next app.
     *
     * @throws InterruptedException when interrupted while they finish
     */
    @After
    public void stopApp() throws InterruptedException {
        if (app != null) {
            app.stop();
        }
        endEarlierLinkThreads();
        long end = System.currentTimeMillis() + 10000L;
        while (System.currentTimeMillis() < end && appThreadsBusy()) {
            Thread.sleep(100L);
        }
    }

    /** @return whether a thread other than this one runs or sleeps in the app's code (idle ones wait) */
    private static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            Thread.State state = thread.getKey().getState();
            boolean waiting = state == Thread.State.WAITING || state == Thread.State.BLOCKED;
            for (StackTraceElement frame : thread.getValue()) {
                if (thread.getKey() != Thread.currentThread() && !waiting
                    && frame.getClassName().startsWith("com.huawei.")) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Starts the app on the stand-in SmartLogger's WLAN: the privacy statement agreed to and the
     * WLAN link chosen.
     *
     * @param registers lines {@code ADDRESS = VALUE} that overlay the logger's own registers
     * @throws Exception when the harness can't start
     */
    protected void start(String... registers) throws Exception {
        String file = null;
        if (registers.length > 0) {
            File table = temp.newFile("smartlogger.txt");
            String own = new String(Files.readAllBytes(Paths.get("stubs/device/smartlogger.txt")),
                StandardCharsets.UTF_8);
            Files.write(table.toPath(), (own + "\n[unit 0]\n" + String.join("\n", registers) + "\n")
                .getBytes(StandardCharsets.UTF_8));
            file = table.getPath();
        }
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("smartlogger", null, null, file);
        step("tap " + text(R.string.privacy_agree));
        step("tap " + text(R.string.set_str));
        step("tap conn_style");
        step("tap " + text(R.string.conn_style_wifi));
        step("back");
    }

    /**
     * Logs in on the login screen.
     *
     * @param user the id of the user's entry: user_admin, user_engineer or user_operator
     * @param password the password typed
     */
    protected void login(String user, String password) {
        step("tap user_name_sp");
        step("tap " + user);
        step("type str_pd_tx " + password);
        step("tap login_bt");
    }

    /**
     * Starts the app and logs in as the engineer: the main screen shows the plant overview.
     *
     * @throws Exception when the harness can't start
     */
    protected void loginToMain() throws Exception {
        start();
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
    }

    /**
     * Does one step of the user.
     *
     * @param line the step, as the harness takes it
     */
    protected void step(String line) {
        app.step(line);
    }

    /** @return what the screen shows now */
    protected String screen() {
        return app.screen();
    }

    /**
     * Lets time pass until the screen shows a text; fails when it doesn't within the time.
     *
     * @param text the text (or a view id in brackets)
     * @param seconds the longest wait
     */
    protected void await(String text, int seconds) {
        step("wait " + seconds + " until " + text);
        assertShows(text);
    }

    /**
     * Fails unless the screen shows a text.
     *
     * @param text the text
     */
    protected void assertShows(String text) {
        String now = screen();
        assertTrue("expected on screen: " + text + "\n" + now, now.contains(text));
    }

    /**
     * Lets time pass until a toast with a text shows after those awaited before; fails after a
     * number of seconds.
     *
     * @param text the toast's text
     * @param seconds the longest wait
     */
    protected void awaitToast(String text, int seconds) {
        String toast = "-- toast: " + text;
        for (int i = 0; i < seconds * 5 && printed().indexOf(toast, toastsSeen) < 0; i++) {
            step("wait 0.2");
        }
        int at = printed().indexOf(toast, toastsSeen);
        assertTrue("expected a toast: " + text + "\n" + screen(), at >= 0);
        toastsSeen = at + toast.length();
    }

    /** @return all that the harness printed: each screen as it changed, and the toasts */
    protected String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /** @return the string of a resource */
    protected String text(int id) {
        return context.getString(id);
    }

    /**
     * Long-presses an item of a list on the screen in front (the harness's hold step).
     *
     * @param listId the list's id
     * @param position the item
     */
    protected void longPress(int listId, int position) {
        step("hold " + InverterConfig.getCurrentActivity().getResources().getResourceEntryName(listId) + " "
            + position);
        step("wait 0.2");
    }

    /**
     * Picks the entry of an expandable list (a device under its type) that shows a text, wherever
     * the list has it: the harness picks among the entries on screen. The screen loads the list
     * on a thread of its own, so this waits up to 10 s for the entry.
     *
     * @param listId the list's id
     * @param text a text the entry shows
     */
    protected void pickChild(int listId, String text) {
        for (int wait = 0; wait < 50; wait++) {
            ExpandableListView list = InverterConfig.getCurrentActivity().findViewById(listId);
            ExpandableListAdapter adapter = list.getExpandableListAdapter();
            for (int group = 0; adapter != null && group < adapter.getGroupCount(); group++) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    if (texts(adapter.getChildView(group, child, false, null, list)).contains(text)) {
                        list.expandGroup(group);
                        step("pick " + context.getResources().getResourceEntryName(listId) + " "
                            + list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)));
                        return;
                    }
                }
            }
            step("wait 0.2");
        }
        throw new AssertionError("no entry " + text);
    }

    /**
     * @param view a view
     * @return the texts it shows
     */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * @param addr a register of the logger
     * @return what it holds now on the stand-in
     */
    protected int register(int addr) {
        return app.device().registers(addr, 1)[0];
    }
}
