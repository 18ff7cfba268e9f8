package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.pv.inverterapp.protocol.request.task.FileUploadThread;
import com.huawei.pv.inverterapp.ui.CertificateReplacementActivity;
import com.huawei.pv.inverterapp.ui.ConfigurationFileAcitivity;
import com.huawei.pv.inverterapp.ui.InverterDeviceMenageActivity;
import com.huawei.pv.inverterapp.ui.OperationToolsActivity;
import com.huawei.pv.inverterapp.ui.data.MeterManager;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The file and device tools of issue 17 against the stand-in: certificates, the configuration file,
 * control messages, the power meter and the operation tools (app logs, log download). The screens
 * that nothing in the app opens start from their own intent after the login; control messages come
 * from the control menu and the PID's tools from its main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InverterFileJobsTest extends InverterToolsSupport {

    /**
     * Certificates: the three files are offered by their exact names only and loaded one after the
     * other, then the key password is written; submitting asks for what is missing first. The
     * configuration file is exported and imported back. Control messages go to the device and come
     * back. The app's logs are exported as a zip, and the device's log download opens.
     */
    @Test
    public void filesGoToTheDeviceAndToThePhone() throws Exception {
        logIn();
        File store = new File(StoragePathManager.getInstance().getPath2(), "inverterapp");
        for (String name : new String[] {"cert/ca.crt", "cert/tomcat_client.crt", "cert/tomcat_client.key",
            "old/ca.crt.bak"}) {
            write(new File(store, name), ("certificate " + name + "\n").repeat(20));
        }
        app.open(new Intent(context, CertificateReplacementActivity.class));
        step("tap certificate_replacement_submit");
        assertToast(text(R.string.select_ca_crt));
        step("tap certificate_replacement_gen_select");
        waitFor("ca.crt  [name]", 5);
        assertFalse(app.screen(), app.screen().contains("ca.crt.bak"));
        step("pick ca.crt");
        step("tap certificate_replacement_client_select");
        waitFor("tomcat_client.crt  [name]", 5);
        step("pick tomcat_client.crt");
        step("tap certificate_replacement_secret_select");
        waitFor("tomcat_client.key  [name]", 5);
        step("pick tomcat_client.key");
        step("tap certificate_replacement_submit");
        assertToast(text(R.string.select_key_password));
        step("type certificate_replacement_secret_psw secret1");
        step("tap certificate_replacement_submit");
        waitForToast(text(R.string.submit_success), 30);
        assertFalse(app.screen(), app.screen().contains("-- dialog"));
        assertEquals("secret1", ascii(43102, 32));
        step("back");

        app.open(new Intent(context, ConfigurationFileAcitivity.class));
        step("tap configurationfile_export");
        waitFor(text(R.string.app_export_success) + "inverterapp/", 10);
        step("tap close_dialog");
        File dir = new File(MyApplication.getFileStorePath(context, true, false));
        String[] exported = dir.list((d, n) -> n.startsWith("ConfigurationFile_"));
        assertEquals(1, exported.length);
        SharedPreferences settings = context.getSharedPreferences("inverterName", Context.MODE_PRIVATE);
        int port = settings.getInt("serverPort", 0);
        settings.edit().putInt("serverPort", 1).commit();
        write(new File(dir, "notes.txt"), "not a configuration file");
        step("tap configurationfile_import");
        waitFor(exported[0] + "  [name]", 5);
        assertFalse(app.screen(), app.screen().contains("notes.txt"));
        step("pick " + exported[0]);
        waitForToast(text(R.string.import_success), 5);
        assertEquals(port, settings.getInt("serverPort", 0));
        step("back");

        // Control messages, from the control menu: a scheduling file goes to the device (only
        // ".data" files are offered) and comes back from it.
        write(new File(store, "plan.data"), "power schedule: 60 %\n");
        write(new File(store, "plan.txt"), "not a schedule");
        step("tap setting_control");
        waitFor("Import control messages", 10);
        tapRowButton("Import control messages");
        waitFor("plan.data  [item_name]", 5);
        assertFalse(app.screen(), app.screen().contains("plan.txt"));
        step("tap plan.data");
        waitForToast(text(R.string.load_success), 10);
        tapRowButton("Export control messages");
        waitFor("inverterapp/sun2000app_download/power_schedule_japan/power_schedule_", 10);
        File schedules = new File(MyApplication.getFileStorePath(context, false, true), "power_schedule_japan");
        assertEquals("power schedule: 60 %\n", new String(Files.readAllBytes(schedules.listFiles()[0].toPath()),
            StandardCharsets.UTF_8));
        step("tap close_dialog");
        step("back");

        // A phone log of the app's, as it keeps them in its files folder.
        write(new File(context.getFilesDir(), "operateLog.txt"), "login ok\n");
        app.open(new Intent(context, OperationToolsActivity.class));
        step("tap app_layout");
        step("tap yes_button");
        waitFor("inverterapp/appLog/operateLog/operateLog", 10);
        String[] zips = new File(LogUtils.operateLogDir).list((d, n) -> n.endsWith(".zip"));
        try (ZipFile zip = new ZipFile(new File(LogUtils.operateLogDir, zips[0]))) {
            assertTrue(zip.stream().anyMatch(e -> e.getName().endsWith("operateLog.txt")));
        }
        step("tap close_dialog");
        step("tap inverter_log");
        waitFor("run_log.txt", 10);
    }

    /**
     * A meter is added with a type downloaded to the phone (its register map goes to the device,
     * which answers for any type, and the upload's threads end with it); a second one is refused;
     * it is replaced by a type from the app's assets and deleted.
     */
    @Test
    public void meterIsAddedReplacedAndDeleted() throws Exception {
        logIn();
        File types = new File(MeterManager.meterConfigDir);
        types.mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(types, "2.DDSU666-H.zip")))) {
            out.putNextEntry(new ZipEntry("DDSU666-H.emap"));
            out.write("model=DDSU666-H\n".getBytes(StandardCharsets.UTF_8));
        }
        Set<Thread> running = Thread.getAllStackTraces().keySet();
        addMeter("DDSU666-H");
        waitFor(text(R.string.device_add_success), 30);
        // The map's upload thread and its message thread end with the upload.
        BooleanSupplier uploadEnded = () -> Thread.getAllStackTraces().keySet().stream()
            .noneMatch(t -> !running.contains(t) && (t instanceof FileUploadThread || t.getName().equals("fileLoad")));
        waitUntil(uploadEnded, 5);
        assertTrue(uploadEnded.getAsBoolean());
        step("tap yes_button");
        assertShows("DDSU666-H  [device_name]");
        assertShows("11  [port_ip_value]");
        assertEquals(2, register(47303, 1));
        step("tap skip_layout");
        step("tap add_device");
        assertToast(text(R.string.mater_exist));

        step("tap DDSU666-H");
        step("tap device_type_number_layout");
        step("tap ThreePhaseMeter");
        step("tap yes_button");
        waitFor(text(R.string.change_succed), 30);
        step("tap yes_button");
        assertShows("ThreePhaseMeter  [device_name]");
        assertEquals(1, register(47303, 1));

        longPress(R.id.device_list, 1);
        step("tap sync_select_all");
        step("tap batch_clear");
        waitForToast(text(R.string.device_delete_success), 30);
        assertEquals(0, register(47303, 1));
        assertFalse(app.screen(), app.screen().contains("[device_name]"));
        // Leaving the screen ends its polling thread, which would outlive the test.
        step("back");
    }

    /**
     * A meter whose register map the device doesn't take (its result register reads 2): adding
     * it fails, and the type written is set back to none.
     */
    @Test
    public void meterTheDeviceRejectsIsNotAdded() throws Exception {
        logIn("inverter", registersWith("on = 47303, 1, 37138, 2"));
        addMeter("ThreePhaseMeter");
        waitFor(text(R.string.add_device_fail), 30);
        assertEquals(0, register(47303, 1));
        step("tap yes_button");
        assertFalse(app.screen(), app.screen().contains("[device_name]"));
        step("back");
    }

    /** The PID's tools, from its main screen: the app's logs are exported; log download opens. */
    @Test
    public void pidToolsExportAppLogsAndOpenLogDownload() throws Exception {
        logIn("pid", null);
        // The PID's main screen takes a tap half a second after the login's last message.
        app.step("wait 0.5");
        step("tap log_manage_ment_layout");
        assertShows("=== OperationToolsPIDActivity");
        step("tap app_layout");
        step("tap yes_button");
        waitFor(text(R.string.app_export_success) + "inverterapp/appLog/operateLog/", 10);
        step("tap close_dialog");
        step("tap inverter_log");
        waitFor("run_log.txt", 10);
    }

    /** Opens the meter list from its intent and adds a meter of the type with this name. */
    private void addMeter(String type) {
        app.open(new Intent(context, InverterDeviceMenageActivity.class).putExtra("titleName", "Meters"));
        waitFor("[head_lastUpdatedTextView]", 10);
        step("tap skip_layout");
        step("tap add_device");
        step("tap device_type_number_layout");
        step("tap " + type);
        step("tap yes_button");
    }

    /** @return the stand-in's registers from addr on as text, up to the first zero byte */
    private String ascii(int addr, int count) {
        StringBuilder sb = new StringBuilder();
        for (int word : app.device().registers(addr, count)) {
            for (int b : new int[] {word >> 8, word & 0xFF}) {
                if (b == 0) {
                    return sb.toString();
                }
                sb.append((char) b);
            }
        }
        return sb.toString();
    }

    private static void write(File file, String text) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
