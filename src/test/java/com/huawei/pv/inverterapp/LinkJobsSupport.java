package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothDevice;

import com.huawei.link.core.ConnectManager;
import com.huawei.pv.inverterapp.bluetooth.BluetoothSender;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * What the tests of the Bluetooth and USB links and of the session (issue 21) share: the app
 * started from its launcher through the start harness, whose links (AppStart's "the link and the
 * device") reach the device stand-in over Bluetooth and USB, and what the app sent over either.
 */
public abstract class LinkJobsSupport {
    /** What the app wrote to the Bluetooth socket (one entry a write) or the USB accessory. */
    static final List<byte[]> SENT = AppStart.SENT;

    /** The clock's time (SystemClock.uptimeMillis) of each entry of SENT. */
    static final List<Long> SENT_AT = AppStart.SENT_AT;

    /** The app under the start harness. */
    protected AppStart app;

    /** The application. */
    protected Application context;

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    /** Takes the application and forgets what an earlier test sent. */
    @Before
    public void setUpPhone() {
        context = RuntimeEnvironment.getApplication();
        SENT.clear();
        SENT_AT.clear();
    }

    /**
     * Closes the link, then stops the app, the stand-in and the USB wire. The link classes live on
     * in this JVM into the next test (on a phone the app's process ends): the link is closed as
     * the app's exit closes it, before the device goes, so that no reconnect outlives the test, and
     * what the link's end left in the app's state is set back as a new process has it.
     *
     * @throws InterruptedException when interrupted while the link closes
     */
    @After
    public void stopApp() throws InterruptedException {
        AppStart.linkPort = 0;
        ConnectManager.getInstance().setConnectCallback(null);
        ConnectManager.getInstance().disconnect();
        Thread.sleep(300);
        if (app != null) {
            app.stop();
        }
        // A new process of the app has no read under way (reads of this one's screens end), no
        // link service's queue to send through, and sending allowed, which the end of the
        // Bluetooth service blocks (BlutoothService.releaseResources).
        InverterConfig.setLoading(false, 0);
        BluetoothSender.getInstance().setListener(null);
        MyApplication.setCanConnect(true);
    }

    /**
     * Starts the app from its launcher against the stand-in inverter and agrees to the privacy
     * statement.
     *
     * @throws Exception when the harness can't start
     */
    protected void start() throws Exception {
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("inverter", null, null, null);
        steps("tap " + context.getString(R.string.privacy_agree), "tap " + context.getString(R.string.set_str));
    }

    /**
     * A Bluetooth device in range of the phone, whose adapter is on.
     *
     * @param mac its address
     * @param name its name
     * @param paired whether the phone is paired with it
     * @return the device
     */
    protected static BluetoothDevice bluetoothDevice(String mac, String name, boolean paired) {
        return AppStart.bluetoothDevice(mac, name, paired);
    }

    /** Picks the Bluetooth link on the login screen; the device picker opens. */
    protected void chooseBluetooth() {
        steps("tap conn_style", "tap " + context.getString(R.string.conn_style_bluetooth));
    }

    /** Logs in as the engineer with the stand-in's password; the function list shows. */
    protected void logIn() {
        steps("tap user_name_sp", "tap " + context.getString(R.string.engineer), "type str_pd_tx abc123",
            "tap login_bt", "wait 60 until " + context.getString(R.string.fun_list));
        assertShows("=== FunctionListActivity");
    }

    /**
     * Does the user's steps.
     *
     * @param lines the steps, as the harness takes them
     */
    protected void steps(String... lines) {
        for (String line : lines) {
            app.step(line);
        }
    }

    /** @return all that the harness printed: each screen as it changed, and the toasts */
    protected String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Fails unless the screen shows a text.
     *
     * @param text the text
     */
    protected void assertShows(String text) {
        String now = app.screen();
        assertTrue("expected on screen: " + text + "\n" + now, now.contains(text));
    }

    /**
     * Fails unless a toast with a text was shown since the app started.
     *
     * @param text the toast's text
     */
    protected void assertToast(String text) {
        assertTrue("expected a toast: " + text + "\n" + printed(), printed().contains("-- toast: " + text));
    }

    /**
     * @param text a toast's text
     * @return how often a toast with that text was shown since the app started
     */
    protected int toasts(String text) {
        return printed().split("-- toast: " + text + "\n", -1).length - 1;
    }

    /**
     * Lets time pass until a toast with a text shows; fails when it doesn't within the time.
     *
     * @param text the toast's text
     * @param seconds the longest wait
     */
    protected void waitForToast(String text, int seconds) {
        for (int i = 0; i < seconds * 4 && !printed().contains("-- toast: " + text); i++) {
            app.step("wait 0.25");
        }
        assertToast(text);
    }

    /**
     * @param hex bytes as hex, e.g. "01 03 75 3F"
     * @return whether the app sent exactly these bytes in one write
     */
    protected static boolean wasSent(String hex) {
        for (byte[] data : SENT) {
            StringBuilder sb = new StringBuilder();
            for (byte b : data) {
                sb.append(String.format("%02X ", b & 0xFF));
            }
            if (sb.toString().trim().equals(hex)) {
                return true;
            }
        }
        return false;
    }
}
