package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * The start (issue 15): the app starts from its launcher, the permission screen hands over to the
 * login screen, and the login screen shows its link choices. It goes through the start harness
 * only as far as a user would. Then the start's own steps (issue 25): a screen that nothing opens,
 * from its own intent with a bean; a long press; a result handed back; a scroll; a tap on a part of
 * a list item; the phone's Wi-Fi scan; a wait that sees a toast. Then (issue 34) a list found on
 * screen rather than on the pager's page beside it, and the stand-in's registers by a hex address.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void permissionScreenHandsOverToLoginWithItsLinkChoicesAndTheStepsReachTheScreens() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        // Feature code 2, bit 15: the device has a dongle with WLAN (the communication menu's WLAN).
        app.start("inverter", null, null, InverterLoginSupport.registers("30213 = 0x8000 : 2"));
        try {
            String start = printed.toString(StandardCharsets.UTF_8.name());
            int permissions = start.indexOf("=== PermissionsActivity");
            int request = start.indexOf("-- permission request:");
            int login = start.indexOf("=== LoginActivity");
            assertTrue(start, permissions >= 0 && request > permissions && login > request);
            assertTrue(app.screen(), app.screen().startsWith("=== LoginActivity"));

            // On the first run the privacy statement comes first; the user agrees and confirms.
            app.step("tap " + context.getString(R.string.privacy_agree));
            app.step("tap " + context.getString(R.string.set_str));
            app.step("tap conn_style");

            String screen = app.screen();
            assertTrue(screen, screen.startsWith("=== LoginActivity"));
            assertTrue(screen, screen.contains("-- dialog"));
            String choices = screen.substring(screen.lastIndexOf("-- dialog"));
            assertTrue(screen, choices.contains(context.getString(R.string.conn_style_bluetooth)));
            assertTrue(screen, choices.contains(context.getString(R.string.conn_style_usb)));
            assertTrue(screen, choices.contains(context.getString(R.string.conn_style_wifi)));

            steps(app, "tap " + context.getString(R.string.conn_style_wifi), "back",
                "open ui.ESNModActivity esnInfo=bean.EsnInfo{esnNo=HV2150012345,deviceName=\"roof east\"}");
            assertTrue(app.screen(), app.screen().contains("\"roof east\"  [device_name]"));
            // Logged in (the password typed in quotes): a long press selects an alarm to clear, on
            // the list shown, not on the history page that the pager keeps beside it.
            steps(app, "back", "tap user_name_sp", "tap " + context.getString(R.string.engineer),
                "type str_pd_tx \"abc123\"", "tap login_bt", "wait 60 until " + context.getString(R.string.fun_list),
                "wait 30 until [yes_button]", "tap yes_button", "tap fault_layout", "wait 20 until Grid Overvoltage",
                "hold \"Grid Overvoltage\"");
            assertTrue(app.screen(), app.screen().contains("[sel_all_bt]"));
            // The log chosen reaches the feedback, though the log list clears its own as it closes.
            steps(app, "back", "tap skip_layout", "tap advice_submit", "tap right_button", "tap log_add",
                "tap operate_0.csv", "tap confirm");
            assertTrue(app.screen(), app.screen().contains("operate_0.csv  [tv_log_name]"));
            // The settings list dragged to its last item.
            steps(app, "back", "tap yes_button", "tap setting_layout", "wait 10 until [setting_name]",
                "scroll setting_list 25");
            assertTrue(app.screen(), app.screen().contains("Import control messages"));
            // The WLAN row, tapped on its name, lists the phone's scan; the network picked is set.
            steps(app, "back", "open ui.CommParamActivity", "wait 10 until [comm_wifi]", "tap comm_wifi",
                "wait 10 until WLAN SSID", "tap setting_name_view in \"WLAN SSID\"", "wait 1",
                "wifiscan office,[ESS],-75 plant-ap,[WPA2-PSK-CCMP][ESS],-60", "wait 5 until plant-ap", "wait 0.5",
                "pick plant-ap", "wait 10 until " + context.getString(R.string.set_success));
            // The feature code read back by its hex address, as the register file takes one.
            steps(app, "registers 0x7605 2");
            String all = printed.toString(StandardCharsets.UTF_8.name());
            assertTrue(all, all.contains("   30214 = 32768 (0x8000)"));
            assertTrue(all, !all.contains("!!"));
        } finally {
            app.stop();
        }
    }

    private static void steps(AppStart app, String... steps) {
        for (String step : steps) {
            app.step(step);
        }
    }
}
