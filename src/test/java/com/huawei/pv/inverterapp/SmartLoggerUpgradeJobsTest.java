package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.ListView;

import com.huawei.pv.inverterapp.ui.smartlogger.SLVersionInfoActivity;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerDeviceUpdateListActivity2;
import com.huawei.pv.inverterapp.ui.smartlogger.SmartLoggerLicenceInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The firmware upgrade of the devices behind the SmartLogger (issue 19), both chains of screens,
 * from a package on the logger's USB drive, and the versions, app information and licence
 * information; each against the stand-in SmartLogger over WLAN.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartLoggerUpgradeJobsTest extends SmartLoggerTestSupport {

    @Test
    public void invertersAreUpgradedFromThePackageOnTheLoggersUsbDrive() throws Exception {
        loginToMain();
        step("wait 6");
        // While the logger is busy with another job, the list says so and closes.
        app.device().setRegisters(40812, 1);
        step("tap more_layout");
        step("tap more_update");
        await(text(R.string.get_form_error_hint), 30);
        step("tap yes_button");
        await("=== SmartLoggerMainActivity", 10);
        app.device().setRegisters(40812, 0);

        // Without a drive the upgrade is refused.
        app.device().setRegisters(40811, 0);
        step("tap more_update");
        await("=== SmartLoggerDeviceUpdateListActivity", 10);
        await("[device_name]", 30);
        step("tap skip_layout");
        awaitToast(text(R.string.no_udisk), 10);
        app.device().setRegisters(40811, 1);
        step("back");
        step("tap more_update");
        await("[device_name]", 30);

        // One inverter (unicast, its logic address): the logger upgrades that one alone.
        toConfirm("unicast_update", 1, "scroll device_select_listview 3", "tap SUN2000", "tap Inverter-2");
        step("tap next_skip_layout");
        await(text(R.string.wifi_create_success), 30);
        step("tap yes_button");
        await("100%  [progress_num]", 60);
        // The list reads the versions again once the upgrade ends; a request that the next screens
        // send meanwhile waits behind those reads and may time out (the package list then finds no
        // drive), so the test goes on once the list shows the new version.
        await("Inverter-2  [device_name]\n   V100R001C00SPC130  [current_version]", 30);
        assertEquals("V100R001C00SPC130", app.device().text(2, 30050, 15));
        assertEquals("V100R001C00SPC124", app.device().text(3, 30050, 15));

        toConfirm("broadcast_update", 2, "tap SUN2000", "tap radioButton");
        assertShows("Inverter-3  [device_name]");
        assertShows("V100R001C00SPC124  [current_version_id]");

        // The logger upgrades them; the list shows the progress, then the new version.
        step("tap next_skip_layout");
        await(text(R.string.wifi_create_success), 30);
        step("tap yes_button");
        await("=== SmartLoggerDeviceUpdateListActivity", 10);
        await("V100R001C00SPC130  [target_version]", 30);
        await("100%  [progress_num]", 60);
        // Inverter-2 ran the new version before: Inverter-3's row (item 2, after the list's header)
        step("scroll device_list 2");
        await("Inverter-3  [device_name]\n   V100R001C00SPC130  [current_version]", 30);
        assertEquals("V100R001C00SPC130", app.device().text(3, 30050, 15));

        // The same package again: the logger has no device to upgrade, and says so.
        toConfirm("broadcast_update", 2, "tap SUN2000", "tap radioButton");
        step("tap next_skip_layout");
        await(text(R.string.no_updatedevice), 30);
    }

    @Test
    public void upgradeListWithoutInvertersSaysWhenAnotherPartyStartsAJob() throws Exception {
        // Two meters behind the logger (its device list numbered anew), which the list doesn't
        // upgrade: it shows the logger alone and goes on reading the logger's status.
        start("65521 = 1", "[unit 2]", "65520 = 33033", "[unit 3]", "65520 = 33033");
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        step("wait 6");
        step("tap more_layout");
        step("tap more_update");
        await("[device_name]", 30);
        app.device().setRegisters(40812, 1);
        await(text(R.string.other_device_operation), 20);
    }

    /**
     * From the first upgrade list: the upgrade MODE (broadcast or unicast), COUNT devices that the
     * steps select, the package on the drive.
     */
    private void toConfirm(String mode, int count, String... select) {
        step("tap skip_layout");
        step("tap " + mode);
        await("=== SmartLoggerDeviceSelectActivity", 10);
        for (String line : select) {
            step(line);
        }
        assertShows(text(R.string.select_device_count) + count);
        step("tap next_skip_layout");
        await("V100R001C00SPC130  [version_name_id]", 30);
        assertShows("3.0 MB  [file_size_id]");
        step("tap next_skip_layout");
        await("=== SmartLoggerDeviceUpdateConfirmActivity", 10);
    }

    @Test
    public void versionsAppInformationAndAnInvertersLicenceAndNoUpgradeForTheOperator() throws Exception {
        // An inverter's licence in force, in the registers the screen reads (the 32380 block).
        start("[unit 2]", "32380 = 1 : 2", "32382 = 1", "32383 = 1893456000 : 2", "32385 = 1735689600 : 2",
            "32387 = \"LSN-0002\" : 10");
        login("user_operator", "oper123");
        await("current_total_power_txt", 60);
        step("tap more_layout");
        // The operator has no upgrade entry in More.
        assertShows("[more_about_app]");
        assertFalse(screen().contains("[more_update]"));
        step("tap more_about_app");
        await("=== SLAppInfoActivity", 10);
        assertShows("102345678901SL000001  [sl_esn]");
        assertShows("V300R023C10SPC300  [sl_firmware_version]");
        assertShows("1.0.0  [sl_app_version]");
        step("tap advice_lay");
        await("=== AdviceToSubmitActivity", 10);
        step("tap right_button");
        step("back");
        step("tap helplayout");
        await("=== HelpInformationActivity", 10);
        step("back");
        step("back");

        // The product information has no entry shown in More: opened as the platform would.
        app.open(new Intent(context, SLVersionInfoActivity.class));
        await("=== SLVersionInfoActivity", 10);
        assertShows("102345678901SL000001  [sl_esn]");
        assertShows("V300R023C10SPC300  [sl_firmware_version]");
        step("back");

        // Nothing opens the licence information either; it shows the device its "head" names.
        app.open(new Intent(context, SmartLoggerLicenceInfoActivity.class).putExtra("head", 2));
        await("LSN-0002  [item_value_ls]", 20);
        assertShows(text(R.string.nomal_status) + "  [item_value_ls]");
    }

    @Test
    public void secondChainRunsFromItsOwnIntentWithAPackagePerGroup() throws Exception {
        // Nothing in the app opens the second upgrade list: it is opened as the platform would.
        // Support flag 7 of 40600 (inverter upgrade) leads it to its own device and package screens.
        start("40601 = 0x8100");
        login("user_engineer", "abc123");
        await("current_total_power_txt", 60);
        step("wait 6");
        app.open(new Intent(context, SmartLoggerDeviceUpdateListActivity2.class));
        await("[device_name]", 30);
        step("tap skip_layout");
        await("=== SmartLoggerDeviceSelectActivity2", 10);
        step("wait 2");

        // The SUN2000 group (the third), all its devices, and its package.
        ((ListView) app.activity().findViewById(R.id.device_select_listview)).setSelection(2);
        step("wait 1");
        assertShows("SUN2000(2)  [device_name]");
        step("tap next_skip_layout");
        awaitToast(text(R.string.pelese_selecte_device), 10);
        step("tap radioButton in device_select_listview \"SUN2000(2)\"");
        assertShows(text(R.string.select_device_count) + "2");
        step("tap next_skip_layout");
        awaitToast(text(R.string.unselected_upgrade_bag), 10);
        step("tap device_select_name_pakage_ll in device_select_listview \"SUN2000(2)\"");
        await("=== SmartLoggerDeviceUpdatePackage2", 10);
        await("V100R001C00SPC130  [version_name_id]", 30);
        step("tap next_skip_layout");
        await("V100R001C00SPC130  [device_select_name_pakage]", 10);
        step("tap next_skip_layout");
        await("=== SmartLoggerDeviceUpdateConfirmActivity2", 10);
        assertShows("3.0 MB  [device_select_name_pakage2]");

        step("tap next_skip_layout");
        await(text(R.string.wifi_create_success), 30);
        step("tap yes_button");
        await("=== SmartLoggerDeviceUpdateListActivity2", 10);
        await("100%  [progress_num]", 60);
        await("V100R001C00SPC130  [current_version]", 30);
        assertEquals("V100R001C00SPC130", app.device().text(3, 30050, 15));
    }
}
