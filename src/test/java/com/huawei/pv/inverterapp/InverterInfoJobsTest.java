package com.huawei.pv.inverterapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * The device information job of issue 16 against the stand-in inverter, with its help.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterInfoJobsTest extends InverterJobsSupport {

    /**
     * The device information screen's register reads go from RegisterReader2 through the queue,
     * ConnectService, the channel and WifiTransport to the stand-in and back (issue 7): the screen
     * shows what the stand-in holds. Help lists its topics and opens one.
     */
    @Test
    public void deviceInformationShowsTheDeviceAndHelpOpensATopic() throws Exception {
        logIn();
        step("tap inverter_info_layout");
        waitFor(row("SN", standInText(30015, 10)), 15);
        assertShows(row("PN", standInText(30025, 10)));
        assertShows(row("Software version", standInText(30035, 15)));
        // The model id (30070) named through the attribute database.
        assertShows(row("Model", "SUN2000-10KTL-M1"));

        step("tap Help");
        waitFor("Grid code cannot be set  [helpinfo_showitem]", 5);
        step("tap Grid code cannot be set");
        waitFor("=== HelpInfomationContentActivity", 5);
        assertShows("Symptom: The grid code cannot be set.  [txt_1]");
    }

    /** @return the ASCII text that the stand-in holds in count registers from addr */
    private String standInText(int addr, int count) {
        byte[] bytes = new byte[count * 2];
        int[] words = app.device().registers(addr, count);
        for (int i = 0; i < count; i++) {
            bytes[2 * i] = (byte) (words[i] >> 8);
            bytes[2 * i + 1] = (byte) words[i];
        }
        return new String(bytes, StandardCharsets.US_ASCII).replace("\0", "").trim();
    }
}
