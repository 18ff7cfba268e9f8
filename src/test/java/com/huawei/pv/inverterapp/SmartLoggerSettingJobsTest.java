package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/**
 * The SmartLogger's settings (issue 19): a group chosen from the settings list and one of its
 * parameters changed within its rules, and the phone folder for the logger's files; each
 * against the stand-in SmartLogger over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerSettingJobsTest extends SmartLoggerTestSupport {

    @Test
    public void groupParameterIsChangedWithinItsRules() throws Exception {
        openSettings();
        step("tap Wired Network");
        await("[head_lastUpdatedTextView]", 20);
        step("wait 1");
        step("tap IP address");
        assertShows("[et4]");

        // Each part of an address takes 0 to 255: a third digit that passes it is refused.
        step("type et1 30");
        press(R.id.et1, "0");
        awaitToast(text(R.string.ip_out_of_scope), 5);
        assertShows("\"30\"  [et1]");

        step("type et1 192");
        step("type et2 168");
        step("type et3 8");
        step("type et4 10");
        step("tap right_button");
        awaitToast(text(R.string.set_success), 20);
        await("192.168.8.10  [setting_description_view]", 20);
        assertEquals(0xC0A8, register(41161));
        assertEquals(0x080A, register(41162));
    }

    @Test
    public void loggerFilesFolderIsChosenOnThePhone() throws Exception {
        openSettings();
        // The last group of the list: the storage path.
        step("pick sl_setting_elistview 12");
        await("=== FileStorePathActivity", 10);
        // A folder of the user's on the phone, in the folder the picker opens.
        String shown = screen().replaceAll("(?s).*\\n   (\\S+)  \\[path_txt\\].*", "$1");
        assertTrue(shown, new File(shown, "plant").mkdirs());
        step("tap result_layout");
        await("plant  [file_item_name]", 10);
        step("tap plant");
        step("tap save_tv");
        await("sun2000app_download/plant/  [path_txt]", 10);
        String saved = context.getSharedPreferences("inverterName", Context.MODE_PRIVATE)
            .getString("logger_store_path", "");
        assertTrue(saved, saved.endsWith("/sun2000app_download/plant/"));
    }

    private void openSettings() throws Exception {
        loginToMain();
        step("wait 6");
        step("tap more_layout");
        step("tap more_setting");
        await("[setting_name]", 20);
        step("wait 1");
    }

    /** Types keys one by one at the end of a field in front, as a keyboard does. */
    private void press(int id, String keys) {
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        EditText field = windows.get(windows.size() - 1).findViewById(id);
        for (char key : keys.toCharArray()) {
            field.setSelection(field.length());
            field.getText().append(key);
        }
        step("wait 0.3");
    }
}
