package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Environment;

import com.huawei.pv.inverterapp.ui.LicenseActivity;
import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The licence job of issue 17 (LicenseActivity, LicenseFileChooseActivity), started from its own
 * intent after the login: the status read from the stand-in, a licence file for the device's ESN
 * loaded, the licence revoked behind the password check and the revocation code exported.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterLicenseJobsTest extends InverterScreensSupport {

    @Test
    public void licenceForTheEsnIsLoadedRevokedWithThePasswordAndItsCodeExported() throws Exception {
        logIn();
        File storage = Environment.getExternalStorageDirectory();
        write(new File(storage, "LICSUN2000_other.dat"), "ESN=2102311QAB10K0000099\nLSN=LIC0002\n");
        open(intent(LicenseActivity.class));
        waitFor("No license  [item_value_ls]", 10);

        // A file made for another device is not offered.
        chooseLicenceFile();
        waitFor("No data.  [empty_view]", 5);
        step("back");
        write(new File(storage, "LICSUN2000_site.dat"),
            "ESN=2102311QAB10K0000001\nLSN=LIC20240001\nEXPIRY=1893456000\n");
        chooseLicenceFile();
        waitFor("LICSUN2000_site.dat", 5);
        assertFalse(app.screen(), app.screen().contains("other"));
        step("tap LICSUN2000_site.dat");
        step("tap yes_button");
        waitFor("LIC20240001", 15);
        assertToast("License loaded.");
        assertShows("Normal  [item_value_ls]");
        assertShows("2030-01-01 00:00:00");

        // Revocation: a short and a wrong password are refused, the right one revokes.
        revoke("abc");
        assertToast(text(R.string.pd_length_msg));
        step("tap no_button");
        revoke("wrong1");
        app.step("wait 10 until Command failed.");
        assertToast("Command failed.");
        revoke("abc123");
        waitFor("Revoked  [item_value_ls]", 10);
        assertToast("License revoked.");
        assertEquals(3, register(35138, 1));

        step("tap export_fail_code");
        waitFor("License Revocation Code.csv", 5);
        File csv = new File(MyApplication.getFileStorePath(context, false, true), "License Revocation Code.csv");
        assertEquals("ESN,LSN,Revocation code\r\n2102311QAB10K0000001,LIC20240001," + registerText(35155, 64),
            new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    private void chooseLicenceFile() {
        step("tap skip_layout");
        step("tap license_load");
        step("tap inverter_update_pop_over");
        app.step("wait 2");
    }

    private void revoke(String password) {
        step("tap skip_layout");
        step("tap license_cancle");
        step("tap yes_button");
        step("type content_txt " + password);
        step("tap yes_button");
    }
}
