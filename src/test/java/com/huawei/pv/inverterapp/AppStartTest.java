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
 * only as far as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void permissionScreenHandsOverToLoginWithItsLinkChoices() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        AppStart app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("inverter", null, null, null);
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
        } finally {
            app.stop();
        }
    }
}
