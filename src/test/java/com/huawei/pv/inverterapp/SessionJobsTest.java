package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Process;
import android.view.MotionEvent;

import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The session (issue 21): the heartbeat, the idle logout, a lost link and the crash handler's
 * restart, each from the start over the Bluetooth link. (The exit, from the function list to the
 * login screen and from there out of the app, is InverterLoginJobsTest's.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.JoinedSocket.class)
public class SessionJobsTest extends LinkJobsSupport {
    /** The idle time after which the app logs out (service/TimerService). */
    private static final long IDLE_MS = 10 * 60 * 1000L;

    /**
     * Once the Bluetooth link is up the app sends its heartbeat, the lone address byte as an RTU
     * frame, every 10 s of the clock, and again after a logout from the menu and a new login.
     * After login, 10 minutes without a touch end the session; a touch just before puts that off.
     */
    @Test
    public void heartbeatEveryTenSecondsAndIdleLogoutAfterTenMinutes() throws Exception {
        connectOverBluetooth();
        // Beats while the app waits on the login screen, and again in a second session after a
        // logout from the menu.
        assertBeatsEveryTenSeconds();
        logIn();
        // The function list warns once that the device's support flags name no mask.
        steps("wait 30 until [yes_button]", "tap yes_button", "tap skip_layout", "wait 0.6", "tap exit_app",
            "tap yes_button");
        assertShows("=== LoginActivity");
        // The logout closed the link. Robolectric hands out one RFCOMM socket for every connect; a
        // phone makes a new one.
        ShadowBluetoothDevice.reset();
        pickStandIn();
        logIn();
        assertBeatsEveryTenSeconds();

        // TimerService reads the wall clock (java.util.Date) once a second on its own timer
        // thread, against the time of the last touch: the last touch is set back to move time on.
        String timedOut = context.getString(R.string.time_out_login_again);
        MyApplication.setLastTime(System.currentTimeMillis() - IDLE_MS + 2000);
        app.activity().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        steps("wait 3");
        assertFalse(app.screen(), app.screen().contains(timedOut));
        MyApplication.setLastTime(System.currentTimeMillis() - IDLE_MS);
        steps("wait 5 until " + timedOut, "tap " + context.getString(R.string.set_str));
        assertShows("=== LoginActivity");
    }

    /** The device goes away while the user is logged in: the screens close to the login screen. */
    @Test
    public void lostLinkClosesTheScreensToTheLogin() throws Exception {
        connectOverBluetooth();
        logIn();
        app.device().stop();
        steps("wait 20 until " + context.getString(R.string.bluetooth_closed));
        assertShows("=== LoginActivity");
        assertShows(context.getString(R.string.bluetooth_closed));
    }

    /**
     * A crash on one of the app's threads: the crash handler sets an alarm that opens the login
     * screen a second later, closes the screens and ends the process; the alarm opens the login.
     */
    @Test
    public void crashHandlerRestartsTheAppAtTheLogin() throws Exception {
        connectOverBluetooth();
        logIn();
        long before = System.currentTimeMillis();
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("a fault of the app");
        });
        crash.start();
        crash.join();
        steps("wait 1");
        assertShows("(the app is closed)");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        long at = alarm.getTriggerAtMs();
        assertTrue(at >= before + 1000 && at <= System.currentTimeMillis() + 1000);
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), restart.getComponent().getClassName());
        alarms.fireAlarm(alarm);
        steps("wait 1");
        assertShows("=== LoginActivity");
    }

    /** Lets 25 s of the clock pass; at least two beats go out in it, 10 s apart. */
    private void assertBeatsEveryTenSeconds() throws InterruptedException {
        int before = SENT.size();
        for (int i = 0; i < 500; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        List<Long> beats = new ArrayList<>();
        for (int i = before; i < SENT.size(); i++) {
            if (Arrays.equals(new byte[] {0x01, 0x7E, (byte) 0x80}, SENT.get(i))) {
                beats.add(SENT_AT.get(i));
            }
        }
        assertTrue("beats at " + beats, beats.size() >= 2);
        for (int i = 1; i < beats.size(); i++) {
            assertEquals(10000, beats.get(i) - beats.get(i - 1), 500);
        }
    }

    /** Starts the app with the stand-in paired, and picks it. */
    private void connectOverBluetooth() throws Exception {
        bluetoothDevice("00:11:22:33:44:55", "Inverter A", true);
        start();
        pickStandIn();
    }

    /** Picks the paired stand-in in the Bluetooth picker and waits for the app's device check. */
    private void pickStandIn() {
        chooseBluetooth();
        steps("pick listDevice 0", "wait 20 until Inverter A  [conn_style]");
        String checking = context.getString(R.string.check_connect_device);
        for (int i = 0; i < 80 && app.screen().contains(checking); i++) {
            steps("wait 0.25");
        }
    }
}
