package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.pv.inverterapp.ui.CommParamActivity;
import com.huawei.pv.inverterapp.ui.EnumActiveActivity;
import com.huawei.pv.inverterapp.ui.PowerStationConfigActivity;
import com.huawei.pv.inverterapp.ui.ReactivePowerActivity;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

/**
 * The plant-level jobs of issue 17, each screen started from its own intent after the login (or
 * from the screen that opens it): the reactive power curve (ReactivePowerActivity,
 * ReactivePowerSelectActivity), the communication menu (CommParamActivity) with its groups and
 * the WLAN group's Wi-Fi list (WifiListController), and the plant configuration
 * (PowerStationConfigActivity, PowerStationParamSync) with its enum parameters (EnumActivity,
 * EnumActiveActivity).
 */
@RunWith(RobolectricTestRunner.class)
public class InverterPlantJobsTest extends InverterScreensSupport {
    /** The curve: two points, (20.0 %, 0.950) and (90.0 %, -0.900). */
    private static final String[] CURVE = {"40133 = 2", "40134 = 200", "40135 = 950", "40136 = 900", "40137 = -900"};

    @After
    public void hideCamera() {
        System.clearProperty(CaptureManager.PICTURE_PROPERTY);
    }

    @Test
    public void reactivePowerModeIsReadAndTheCurveEditedCheckedAndWritten() throws Exception {
        logInWith(concat(CURVE, "40117 = 4"));
        open(intent(ReactivePowerActivity.class));
        waitFor("Q-U characteristic curve  [reactive_power_type_name]", 10);
        step("tap reactive_power_edit");
        assertShows("\"20.0\"  [reactivepower_pop_item_value_start]\n   \"0.950\"  [reactivepower_pop_item_value_end]");
        step("type 20.0 25.0");
        step("tap reactivepower_pop_add");
        step("tap reactivepower_pop_submit");
        assertToast(text(R.string.pn_large_last_point));
        step("type 0.0 95.0");
        step("type 0.000 0.500");
        step("tap reactivepower_pop_submit");
        assertToast(text(R.string.please_edit_range));
        step("type 0.500 -0.950");
        step("tap reactivepower_pop_submit");
        app.step("wait 3");
        int[] curve = new int[21];
        int[] written = {3, 250, 950, 900, -900 & 0xFFFF, 950, -950 & 0xFFFF};
        System.arraycopy(written, 0, curve, 0, written.length);
        assertArrayEquals(curve, app.device().registers(40133, 21));
        step("tap reactive_power_edit");
        assertShows("\"95.0\"  [reactivepower_pop_item_value_start]\n   \"-0.950\"");
    }

    @Test
    public void reactivePowerModeIsChosenOnADeviceBeforeV3() throws Exception {
        // Protocol D3.0 maps the registers of v2; an alarm the function list shows for it.
        logInWith(concat(CURVE, "40117 = 4", "-list =", "-alarm =", "alarm = 1001, 0, 1, 1717400000, 0",
            "list = 1=SUN2000-10KTL-M1;2=V100R001C00SPC124;3=D3.0;4=2102311QAB10K0000001;5=1"));
        open(intent(ReactivePowerActivity.class));
        waitFor("Q-U characteristic curve  [reactive_power_type_name]", 10);
        step("tap reactive_power_type");
        step("pick 5");
        waitFor("cosφ-P/Pn characteristic curve  [reactive_power_type_name]", 10);
        assertEquals(5, register(40117, 1));
        // Back to Q-U: submitting the cosφ-P/Pn curve sets its mode again.
        step("tap reactive_power_type");
        step("pick 4");
        waitFor("Q-U characteristic curve  [reactive_power_type_name]", 10);
        step("tap reactive_power_edit");
        step("tap reactivepower_pop_submit");
        waitUntil(() -> register(40117, 1) != 4, 10);
        assertEquals(5, register(40117, 1));
    }

    @Test
    public void communicationMenuOpensTheWlanGroupWhoseListWritesTheChosenNetwork() throws Exception {
        // Feature code 1: Ethernet, management system, the RS485-1 title; feature code 2, bit 15:
        // the device has a dongle with WLAN.
        logInWith("30211 = 0x30100000 : 2", "30213 = 0x8000 : 2");
        open(intent(CommParamActivity.class));
        waitFor("RS485-1  [rs485_1_tv]", 10);
        assertShows("RS485-2  [rs485_2]");
        assertShows("Ethernet  [ethernet_param]\n   Management System  [network_param]");
        assertShows("Dongle  [dongle]");
        // RS485-1 opens the RS485 settings with the device's values; the address is a number.
        step("tap rs485");
        waitFor(row("Communication address", "1"), 10);
        assertShows("RS485-1  [title_view]");
        assertShows(row("Baud rate", "9600"));
        step("tap Communication address");
        step("type setting_edit 300");
        step("tap right_button");
        assertToast("Enter a value within the range([1,247])");
        step("type setting_edit 23");
        step("tap right_button");
        app.step("wait 3");
        assertEquals(23, register(42484, 1));
        step("back");
        // RS485-2, 4G and the dongle open their groups with the device's values.
        step("tap rs485_2");
        waitFor(row("Communication address", "2"), 10);
        assertShows("RS485-2  [title_view]");
        step("back");
        step("tap comm_4g");
        waitFor("4G  [setting_name_view]\n   (Button button_on)", 10);
        step("back");
        step("tap dongle");
        waitFor("Dongle  [setting_name_view]\n   (Button button_on)", 10);
        assertShows("Dongle  [title_view]");
        step("tap setting_slip_switch_view");
        app.step("wait 3");
        assertEquals(0, register(43571, 1));
        step("back");
        step("tap comm_wifi");
        waitFor("WLAN SSID", 10);
        step("tap WLAN SSID");
        // The scan ends a moment later with two networks.
        app.step("wait 1");
        step("wifiscan office,[ESS],-75 plant-ap,[WPA2-PSK-CCMP][ESS],-60");
        waitFor("plant-ap  [wifi_item_name]\n   (image wifi_strength_strong)", 5);
        // The list's dialog hides its button region.
        assertTrue(app.screen(), !app.screen().contains("[right_button]"));
        // The list takes a tap half a second after the scan result that filled it.
        app.step("wait 0.5");
        step("pick 0");
        waitFor("WPA2  [setting_description_view]", 10);
        assertShows(row("WLAN SSID", "plant-ap"));
        assertEquals("plant-ap", registerText(43500, 16));
        assertEquals(4, register(43564, 1));
        // With the phone's WLAN off the list asks to turn it on; the screen closed before any scan
        // result leaves no scan receiver behind.
        context.getSystemService(WifiManager.class).setWifiEnabled(false);
        step("tap WLAN SSID");
        waitFor(text(R.string.open_wifi), 5);
        step("tap yes_button");
        step("back");
        waitFor("=== CommParamActivity", 5);
        assertTrue(shadowOf(context).getReceiversForIntent(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
            .isEmpty());
    }

    @Test
    public void plantSnListIsKeptByHandScanAndCsvAndItsEnumParametersWritten() throws Exception {
        // The SN list the device keeps (2 bytes, then 20 a number), anti-crosstalk on, band 2.
        logInWith("43114 = 1", "43116 = 1", "file = 0x41, \"022102311QAB10K00000022102311QAB10K0000003\"");
        write(new File(MyApplication.getFileStorePath(context, true, false), "site1.csv"),
            "SN,Location no,Device name\n2102311QAB10K0000005,1,roof\n2102311QAB10K0000006,2,yard\n");
        write(new File(MyApplication.getFileStorePath(context, true, false), "bare.csv"),
            "SN\n2102311QAB10K0000008\n");
        open(plantConfig("2"));
        waitFor("2102311QAB10K0000003  [sub_device_sn]", 15);

        addSn("2102311QAB10K0000002");
        assertToast(text(R.string.esn_repeat_esn));
        step("tap left_btn");
        addSn("2102311QAB10K0000007");
        showCamera("2102311QAB10K0000009");
        step("tap tvAdd");
        step("tap scan");
        step("tap right_btn");
        assertShows("2102311QAB10K0000007  [sub_device_sn]");
        assertShows("2102311QAB10K0000009  [sub_device_sn]");
        // Delete mode: the last SN is ticked and deleted.
        step("tap tvDelete");
        step("tap device_selector");
        step("tap btnConfirm");
        assertTrue(app.screen(), !app.screen().contains("2102311QAB10K0000009"));
        step("tap tvLeadingIn");
        // A file without SN, location no and device name rows is refused; the list stays.
        step("tap bare.csv");
        assertToast(text(R.string.file_sn_empty));
        assertShows("2102311QAB10K0000007  [sub_device_sn]");
        step("tap site1.csv");
        // The imported file replaces the list.
        assertShows("1  [sub_device_num]\n   2102311QAB10K0000005");
        assertShows("2  [sub_device_num]\n   2102311QAB10K0000006");
        assertTrue(app.screen(), !app.screen().contains("2102311QAB10K0000003"));

        // The frequency is chosen here and sent with the next search, with the SN list; the device
        // networks them, and the sub-device that the search finds is synchronized.
        step("tap Network frequency");
        step("pick 3");
        waitFor("Band 3  [item_value]", 10);
        step("tap txt_skip_layout");
        waitFor("(image async_success)", 90);
        assertEquals(2, register(43116, 1));
        assertTrue(new String(app.device().file(0x41), StandardCharsets.ISO_8859_1)
            .contains("2102311QAB10K00000052102311QAB10K0000006"));
        step("tap sync_start");

        // The enum picker as a settings row would start it.
        Intent picker = intent(EnumActiveActivity.class).putExtra("enum_val", "0:With TF|1:Without TF")
            .putExtra("registerAddress", 42403).putExtra("addrLength", 1).putExtra("modLength", 1)
            .putExtra("attr_name", "Isolation setting").putExtra("attrNo", "12080")
            .putExtra("from", "SettingActivity");
        open(picker);
        step("pick Without TF");
        app.step("wait 2");
        assertEquals(1, register(42403, 1));
    }

    @Test
    public void plantDeviceSearchFindsTheSubDeviceAndSyncsItsParameters() throws Exception {
        // 37496 = 1: the dongle is silent, the RS485 search may start.
        logInWith("37496 = 1");
        open(plantConfig("1"));
        waitFor("Grid code", 15);
        step("tap txt_skip_layout");
        waitFor("[sync_start]", 60);
        assertShows("2102311QAB10K0000002");
        step("tap sync_start");
        waitFor("(image async_success)", 20);
        assertToast(text(R.string.set_success));
    }

    @Test
    @Config(qualifiers = "+it")
    public void plantParametersLoadInAPhoneLanguageTheDatabaseHasNoNamesFor() throws Exception {
        // The database names its parameters in eight languages, not Italian: English is shown.
        // A new process keeps the language of no other run, so the app doesn't restart for it.
        MyApplication.setStoragePath(null);
        try {
            logInWith("37496 = 1");
            open(plantConfig("1"));
            waitFor("Grid code", 15);
        } finally {
            MyApplication.setStoragePath(null);
        }
    }

    private Intent plantConfig(String networkType) {
        return intent(PowerStationConfigActivity.class).putExtra("current_type", networkType)
            .putStringArrayListExtra("network_type", new ArrayList<>(Arrays.asList("RS485", "MBUS")));
    }

    private void addSn(String sn) {
        step("tap tvAdd");
        step("type sn_value " + sn);
        step("tap right_btn");
    }

    private void showCamera(String code) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File picture = temp.newFile("code.png");
        ImageIO.write(image, "png", picture);
        System.setProperty(CaptureManager.PICTURE_PROPERTY, picture.getPath());
    }

    private static String[] concat(String[] first, String... more) {
        String[] all = Arrays.copyOf(first, first.length + more.length);
        System.arraycopy(more, 0, all, first.length, more.length);
        return all;
    }
}
