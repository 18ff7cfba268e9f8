package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The Bluetooth link (issue 21): the device picker lists the paired devices and those a search
 * finds, connects to the one picked, and the login and the register reads run as Modbus RTU over
 * the RFCOMM socket, whose streams reach the device stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.JoinedSocket.class)
public class BluetoothJobsTest extends LinkJobsSupport {
    private static final String PAIRED = "00:11:22:33:44:55";

    private static final String FOUND = "00:11:22:33:44:66";

    /**
     * The picker lists the paired inverter and one a search finds; the found one is picked and
     * connected, and the engineer logs in and sees the function list with its alarm banner, all
     * read over RTU.
     */
    @Test
    public void pickerFindsAndConnectsTheDeviceThenLoginAndReadsRunOverRtu() throws Exception {
        bluetoothDevice(PAIRED, "Inverter A", true);
        start();
        chooseBluetooth();
        assertShows("Inverter A");
        assertShows(PAIRED);

        // A search: the adapter reports the device it finds.
        steps("tap bluetooth_search", "found " + FOUND + " Inverter B", "wait 2 until " + FOUND, "pick foundDevice Inverter B", "wait 20 until Inverter B  [conn_style]");
        assertToast(context.getString(R.string.connet_success));

        logIn();
        steps("wait 30 until [alarm_num]");
        assertShows("[alarm_num]");
        // The ESN read of the login, as an RTU frame: unit 1, function 3, 10 registers from 30015, CRC.
        assertTrue(wasSent("01 03 75 3F 00 0A EF CD"));
    }

    /**
     * With Bluetooth off the picker neither connects nor searches; a paired device that doesn't
     * answer gives the connect failure after the retries, and a found one that doesn't answer offers
     * the phone's Bluetooth settings to pair again.
     */
    @Test
    public void pickerRefusesWithBluetoothOffAndReportsADeviceThatDoesNotAnswer() throws Exception {
        bluetoothDevice(PAIRED, "Inverter A", true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        start();
        chooseBluetooth();
        String off = context.getString(R.string.bluetooth_closed);
        steps("pick listDevice 0");
        assertEquals(1, toasts(off));
        steps("tap bluetooth_search");
        assertEquals(2, toasts(off));

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        try (ServerSocket gone = new ServerSocket(0)) {
            AppStart.linkPort = gone.getLocalPort();
        }
        steps("pick listDevice 0");
        waitForToast(context.getString(R.string.connet_fail_used), 20);

        steps("tap bluetooth_search", "found " + FOUND + " Inverter B", "wait 2 until " + FOUND,
            "pick foundDevice Inverter B",
            "wait 20 until " + context.getString(R.string.bluetooth_paired_failed),
            "tap " + context.getString(R.string.upgrade_yes));
        assertShows("=== other app: android.settings.BLUETOOTH_SETTINGS");
    }

    /**
     * A SmartLogger's first login over Bluetooth: its quick settings take the engineer's password
     * by a plain login, and a wrong one is refused with the password dialog shown again.
     */
    @Test
    public void smartLoggerQuickSettingAsksAgainAfterAWrongPassword() throws Exception {
        File registers = File.createTempFile("smartlogger", ".txt");
        registers.deleteOnExit();
        Files.write(registers.toPath(), (new String(Files.readAllBytes(Paths.get("stubs/device/smartlogger.txt")),
            StandardCharsets.UTF_8) + "\n[unit 0]\n40990 = 1\n").getBytes(StandardCharsets.UTF_8));
        app = new AppStart();
        app.start("smartlogger", null, null, registers.getPath());
        app.link("bluetooth", "standin-smartlogger");
        steps("tap " + context.getString(R.string.privacy_agree), "tap " + context.getString(R.string.set_str));
        chooseBluetooth();
        steps("pick listDevice 0", "wait 20 until [conn_style]", "tap user_name_sp", "tap user_operator",
            "type str_pd_tx oper123", "tap login_bt", "wait 60 until [content_txt]");
        steps("type content_txt wrong12", "tap yes_button", "wait 20 until [content_txt]");
        assertShows("Password: \"\"  [content_txt]");
    }
}
