package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.webkit.WebView;

import com.huawei.pv.inverterapp.bean.EsnInfo;
import com.huawei.pv.inverterapp.bean.FileInfo;
import com.huawei.pv.inverterapp.ui.ESNModActivity;
import com.huawei.pv.inverterapp.ui.InverterateCommandActivity;
import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.MipcaActivityCapture;
import com.huawei.pv.inverterapp.ui.PhoneLogSelectActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * The offline tools of issue 18, each run from the launcher as a user goes: login screen, tool
 * set, the tool, and its result on the screen, in the file it writes or in the intent it sends.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest extends ToolsTestSupport {

    /**
     * The tool set opens from the login screen without logging in: SN scanning, maintenance
     * script, file management and about (the WLAN password entry only with debugging on); back
     * returns to the login screen.
     */
    @Test
    public void toolSetOpensFromTheLoginScreenWithoutLoggingIn() throws Exception {
        launchAndAgree();
        openToolSet();
        assertShows(text(R.string.tool_set) + "  [title_view]");
        for (int entry : new int[] {R.string.esn_ent, R.string.maintenance_script,
            R.string.title_activity_file_manager, R.string.about_device}) {
            assertShows(text(entry) + "  [textview_name]");
        }
        assertFalse(screen(), screen().contains(text(R.string.change_wlan_passwork)));
        step("tap back_bt");
        assertShows("=== LoginActivity");
    }

    /**
     * An SN list: named, filled by a scan and by hand, one entry edited and one deleted, completed
     * to a CSV file, and opened again from the saved lists.
     */
    @Test
    public void snListIsBuiltByScanAndHandAndSavedAsCsv() throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.esn_ent));
        step("type esn_file_name site1");
        step("tap esn_create_file_bt");
        assertShows("=== ESNListActivity");

        // A single scan: the code comes back as the SN of location 1.
        showCamera("HV2150012345");
        step("tap add_item_bt");
        step("tap " + text(R.string.esn_single_bt));
        assertShows("\"HV2150012345\"  [esn_result_tv]");
        assertShows("\"1\"  [location_number]");
        step("tap next_bt");
        // By hand: the next location is offered.
        step("tap manual_input_bt");
        assertShows("\"2\"  [location_number]");
        step("type esn_result_tv HV2150012346");
        step("type device_name roof");
        step("tap next_bt");
        // Turned, the screen is created again from the same intent and still shows both entries.
        List<?> screens = ReflectionHelpers.getField(app, "stack");
        ReflectionHelpers.<ActivityController<?>>getField(screens.get(screens.size() - 1), "controller").recreate();
        step("wait 1 until 2  [scann_count_tv]");
        assertShows("2  [scann_count_tv]");
        // A tap edits an entry, a long press deletes one. A rescan replaces only the SN.
        step("tap roof");
        showCamera("HV2150012347");
        step("tap mod_bt");
        assertShows("\"HV2150012347\"  [esn_result_tv]");
        assertShows("\"2\"  [location_number]");
        assertShows("\"roof\"  [device_name]");
        step("type device_name roof-east");
        step("tap next_bt");
        longPress(R.id.esn_list, 0);
        step("tap yes_button");
        assertShows("roof-east  [device_name]");
        assertFalse(screen(), screen().contains("HV2150012345"));
        assertShows("1  [scann_count_tv]");

        step("tap " + text(R.string.esn_complete));
        assertShows(text(R.string.esn_save_msg) + "inverterapp/sun2000app_download/csv/site1.csv");
        File csv = new File(MyApplication.getFileStorePath(context, true, false), "site1.csv");
        assertEquals("SN,Location no,Device name\nHV2150012347,2,roof-east\n",
            new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));

        // The saved list opens again from the first screen.
        step("tap yes_button");
        // An entry added after the deletion is edited alone: roof-east stays.
        step("tap manual_input_bt");
        step("type esn_result_tv HV2150012348");
        step("type device_name shed");
        step("tap next_bt");
        step("tap shed");
        step("type device_name shed-west");
        step("tap next_bt");
        assertShows("roof-east  [device_name]");
        assertShows("shed-west  [device_name]");
        // Batch entries (next, then modify all) are edited alone too: shed-west and byre stay.
        showCamera("HV2150012349");
        step("tap add_item_bt");
        step("tap " + text(R.string.esn_batch_bt));
        step("type device_name barn");
        showCamera("HV2150012350");
        step("tap next_bt");
        step("wait 1 until HV2150012350");
        step("type device_name byre");
        step("tap " + text(R.string.esn_batch_bt_all));
        step("tap barn");
        step("type device_name barn-north");
        step("tap next_bt");
        assertEquals("SN,Location no,Device name\nHV2150012347,2,roof-east\nHV2150012348,3,shed-west\n"
            + "HV2150012349,4,barn-north\nHV2150012350,5,byre\n",
            new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
        step("back");
        assertShows("site1.csv");
        step("tap site1.csv");
        assertShows("=== ESNListActivity");
        assertShows("HV2150012347  [esn_tv]");
        assertTrue(screen(), screen().contains("roof-east"));
    }

    /**
     * A SmartLogger maintenance script: two steps chosen, the user's password given, the signed
     * script written to its .emap file; the path is shown and the file manager offered.
     */
    @Test
    public void smartLoggerScriptIsWrittenAndTheFileManagerOffered() throws Exception {
        launchAndAgree();
        openToolSet();
        writeSmartLoggerScript();
        assertShows(text(R.string.esn_save_msg)
            + "inverterapp/sun2000app_download/command/smartlogger/logger_lmt_mgr_cmd.emap");
        String[] lines = new String(Files.readAllBytes(smartLoggerScript().toPath()), StandardCharsets.UTF_8)
            .split("\r\n");
        assertEquals("user AppEngineer", lines[0]);
        assertEquals("validity duration 2050.12.31 23:59:59", lines[1]);
        assertEquals("operate type export log", lines[2]);
        assertEquals("operate type upgrade logger", lines[3]);
        assertTrue(lines[4], lines[4].matches("verify code [0-9a-f]{16}([0-9a-f]{64}){3}"));

        step("tap " + text(R.string.enter_btn));
        assertShows("=== FileManagerActivity");
        assertShows("logger_lmt_mgr_cmd.emap  [file_item_name]");
    }

    /**
     * The file manager: up to the parent folder and into a folder, a file opened in a viewer,
     * shared by e-mail and deleted.
     */
    @Test
    public void fileManagerBrowsesOpensSharesAndDeletes() throws Exception {
        launchAndAgree();
        openToolSet();
        writeSmartLoggerScript();
        step("tap " + text(R.string.enter_btn));
        File script = smartLoggerScript();

        step("tap back_bt");
        assertShows("smartlogger  [file_item_name]");
        step("tap smartlogger");
        step("tap logger_lmt_mgr_cmd.emap");
        Intent view = lastSent(Intent.ACTION_VIEW);
        assertEquals(Uri.fromFile(script), view.getData());
        step("back");

        longPress(R.id.file_listview, 0);
        step("tap share_tv");
        Intent share = lastSent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> streams = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).toString(), streams.get(0).toString().endsWith("/logger_lmt_mgr_cmd.emap"));
        step("back");

        longPress(R.id.file_listview, 0);
        step("tap delete_tv");
        step("tap " + text(R.string.upgrade_yes));
        assertFalse(script.exists());
        assertFalse(screen(), screen().contains("logger_lmt_mgr_cmd.emap"));
    }

    /**
     * The tool set's file management: the logs listed by type, a device log and the app logs
     * selected and deleted (the operation log stays), the operation log sent by e-mail.
     */
    @Test
    public void logsAreListedByTypeDeletedAndSent() throws Exception {
        File deviceLog = new File(MyApplication.getFileStorePath(context, false, true), "sun2000Log/inverter_log.tar.gz");
        deviceLog.getParentFile().mkdirs();
        Files.write(deviceLog.toPath(), new byte[] {1, 2, 3});
        File operateLog = new File(context.getFilesDir(), "operate_0.csv");
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.title_activity_file_manager));
        assertShows("=== ShowLogActivity");
        assertShows(text(R.string.device_log) + "  [title_text]");
        assertShows(text(R.string.app_log) + "  [title_text]");
        assertShows("inverter_log.tar.gz");
        assertTrue(operateLog.exists());

        // The device log and the whole group of app logs.
        step("tap inverter_log.tar.gz");
        step("tap title_check_box_view");
        step("tap file_delete");
        step("tap yes_button");
        assertToast(text(R.string.opera_log_file_noew_allow_delete));
        assertFalse(deviceLog.exists());
        assertTrue(operateLog.exists());
        assertFalse(screen(), screen().contains("inverter_log.tar.gz"));
        assertShows("operate_0.csv");

        step("tap operate_0.csv");
        step("tap file_send");
        step("tap yes_button");
        step("tap yes_button");
        Intent mail = lastSent(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).toString(), streams.get(0).toString().endsWith("/operate_0.csv"));
    }

    /** Builds a SmartLogger script of two steps from the tool set, up to its saved message. */
    private void writeSmartLoggerScript() {
        step("tap " + text(R.string.maintenance_script));
        step("tap " + text(R.string.logger_script));
        assertShows("=== InverterateCommandActivity");
        step("tap cfgRevLayout");
        step("tap set_init");
        step("tap configureAdd");
        step("tap cfgRevLayout");
        step("tap update");
        step("tap " + text(R.string.build_script_title));
        step("type str2_pd_et abc123");
        step("type str2_pd_again abc123");
        step("tap yes_button");
        step("wait 1 until " + text(R.string.esn_save_msg).trim());
    }

    private File smartLoggerScript() {
        return new File(MyApplication.getCommandStorePath(current(), 1), "logger_lmt_mgr_cmd.emap");
    }

    /**
     * Feedback from the about screen: a text, a photo from the gallery, one taken with the camera
     * and the app logs (chosen by their group's box), zipped and handed to the e-mail app addressed
     * to support, with the zip attached.
     */
    @Test
    public void feedbackIsZippedAndHandedToTheMailApp() throws Exception {
        File photo = Gallery.addPhoto("IMG_0001.png");
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.about_device));
        step("tap ll_advice");
        step("tap right_button");
        step("type ed_input The SN list is great");

        step("tap image_add");
        step("tap tv_image_select");
        assertShows("=== ImageShowActivity");
        step("pick gridview 0");
        step("wait 0.5");
        step("tap confirm");
        assertShows("1/20  [num_image]");
        // Take Photo: the camera app writes what it sees to the output that the app gave it.
        showCamera("photo");
        step("tap image_add");
        step("tap tv_photo");
        step("tap shutter");
        assertShows("2/20  [num_image]");

        step("tap log_add");
        // A log chosen and unchosen, then its whole group chosen by the group's box.
        step("tap operate_0.csv");
        step("tap operate_0.csv");
        step("tap title_check_box_view");
        step("tap confirm");
        assertShows("operate_0.csv  [tv_log_name]");

        step("tap " + text(R.string.submit));
        step("wait 1 until " + text(R.string.whether_submit));
        step("tap yes_button");
        step("tap yes_button");
        assertShows("=== other app: " + Intent.ACTION_CHOOSER);
        Intent mail = lastSent(Intent.ACTION_SEND_MULTIPLE);
        assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("The SN list is great", mail.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertTrue(streams.toString(), streams.get(0).toString().endsWith("/feedback.zip"));
        File zip = new File(LogUtils.operateLogDir, "feedback.zip");
        List<String> names = new ArrayList<>();
        try (ZipFile entries = new ZipFile(zip)) {
            entries.stream().filter(entry -> entry.getSize() > 0).forEach(entry -> names.add(entry.getName()));
        }
        assertTrue(names.toString(), names.contains(photo.getName()) && names.contains("operate_0.csv")
            && names.stream().anyMatch(name -> name.endsWith(".jpg")));
    }

    /**
     * Photos picked for feedback are previewed full size in the picker and on the feedback screen;
     * one dropped in the preview leaves the feedback.
     */
    @Test
    public void photosArePreviewedAndDropped() throws Exception {
        Gallery.addPhoto("IMG_0003.png");
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.about_device));
        step("tap ll_advice");
        step("tap right_button");
        step("tap image_add");
        step("tap tv_image_select");
        step("pick gridview 0");
        step("tap first_look");
        assertShows("=== PhotoShowActivity");
        assertShows("1/1  [title_view]");
        step("back");
        assertShows(text(R.string.upgrade_yes) + "(1)  [confirm]");
        step("tap confirm");
        assertShows("1/20  [num_image]");

        step("pick grid 0");
        assertShows("=== PhotoShowActivity");
        step("tap " + text(R.string.batch_delete));
        assertShows("=== AdviceToSubmitActivity");
        assertShows("0/20  [num_image]");
    }

    /**
     * About: the version, the privacy statement and the open-source notice; revoking the privacy
     * statement closes the app, and the next start asks for it again.
     */
    @Test
    public void aboutShowsTheStatementsAndRevokingRestartsTheApp() throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.about_device));
        String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        assertShows(text(R.string.version_app) + version + "  [version_app]");
        step("tap ll_open_sourse");
        assertShows(text(R.string.open_source_software) + "  [title_view]");
        assertPage("open_ource.htm");
        step("back");
        step("tap ll_privacy");
        assertShows(text(R.string.privacy_agreement) + "  [title_view]");
        assertPage(text(R.string.privacy_agreement_type));

        step("tap " + text(R.string.revoke));
        step("tap right_button");
        assertShows("(the app is closed)");
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        app.stop();
        launch();
        assertShows(text(R.string.privacy_agree));
    }

    /** Fails unless the statement screen shows a page of the app's assets. */
    private void assertPage(String asset) throws IOException {
        String url = shadowOf((WebView) current().findViewById(R.id.content)).getLastLoadedUrl();
        assertEquals("file:///android_asset/" + asset, url);
        context.getAssets().open(asset).close();
    }

    /**
     * The phone's language changes while the app runs: the next screen restarts the app through an
     * alarm, and the login screen comes back in the new language.
     */
    @Test
    public void languageChangeRestartsTheAppInTheNewLanguage() throws Exception {
        launchAndAgree();
        assertShows("(image slogan_eng)  [slogan_img]");
        openToolSet();
        RuntimeEnvironment.setQualifiers("fr-rFR");
        step("tap " + text(R.string.about_device));
        assertShows("(the app is closed)");
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.peekNextScheduledAlarm();
        assertEquals(LoginActivity.class.getName(),
            shadowOf(restart.operation).getSavedIntent().getComponent().getClassName());
        alarms.fireAlarm(restart);
        step("wait 0.5");
        assertShows("=== LoginActivity");
        assertShows("(image slogan_fr)  [slogan_img]");
    }

    /**
     * The SN entry view, which nothing in the app opens: one entry shown read-only; "modify" hands
     * the entry to the scanner, which scans and closes over it.
     */
    @Test
    public void snEntryIsShownReadOnlyAndModifyScansAgain() throws Exception {
        launchAndAgree();
        EsnInfo entry = new EsnInfo();
        entry.setEsnNo("HV2150012345");
        entry.setEsnVersion("3");
        entry.setDeviceName("roof");
        app.open(new Intent(context, ESNModActivity.class).putExtra("esnInfo", entry));
        assertShows(text(R.string.esn_mod_title) + "  [title_view]");
        assertShows("\"HV2150012345\"  [esn_result_tv]");
        assertShows("\"3\"  [location_number]");
        assertShows("\"roof\"  [device_name]");
        assertFalse(current().findViewById(R.id.device_name).isFocusable());

        showCamera("HV2150012399");
        step("tap mod_bt");
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(MipcaActivityCapture.class.getName(), scan.getComponent().getClassName());
        assertEquals("HV2150012345", ((EsnInfo) scan.getSerializableExtra("esnInfo")).getEsnNo());
        assertTrue(printed(), printed().contains("=== MipcaActivityCapture") && printed().contains("HV2150012399"));
        assertShows("=== ESNModActivity");
    }

    /**
     * The phone's log browser, which nothing in the app opens: into a folder (its files switch on
     * selection), a file selected and the list handed to feedback; in folder mode a folder is
     * returned; in open-file mode a file is opened.
     */
    @Test
    public void phoneLogsAreSelectedForFeedbackOrAFolderReturned() throws Exception {
        String root = StoragePathManager.getInstance().getPath2();
        File log = new File(root, "phonelogs/app_1.log");
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), new byte[] {1});
        launchAndAgree();
        app.open(new Intent(context, PhoneLogSelectActivity.class).putExtra("url", root)
            .putExtra("showFolder", true).putExtra("showFile", true));
        assertShows(text(R.string.file_manage) + "  [title_view]");
        assertFalse(screen(), screen().contains("[save_tv]"));
        step("tap phonelogs");
        step("tap app_1.log");
        assertShows(text(R.string.selet_file_prefix) + 1 + text(R.string.selet_file_suffix) + "  [operate_title]");
        step("tap confirm_select");
        assertShows("=== AdviceToSubmitActivity");
        Bundle data = sent.get(sent.size() - 1).getBundleExtra("data");
        List<FileInfo> logs = (List<FileInfo>) data.getSerializable("logSelectList");
        assertEquals(log.getPath(), logs.get(0).getFilePath());
        // The feedback takes the file, as it was sent selected, as its log (and unselects it).
        assertShows("1B/20MB  [size_log]");
        assertShows("app_1.log  [tv_log_name]\n   1.00B  [tv_log_size]");

        step("tap right_button");
        // In folder mode a folder with a file in it is opened on, not selected, to a folder in it.
        File archive = new File(log.getParentFile(), "archive");
        archive.mkdirs();
        app.open(new Intent(context, PhoneLogSelectActivity.class).putExtra("url", root)
            .putExtra("showFolder", true).putExtra("resultCode", -2));
        assertShows(text(R.string.file_save_folder) + "  [title_view]");
        Activity picker = current();
        step("tap phonelogs");
        step("tap archive");
        step("tap save_tv");
        assertEquals(200, shadowOf(picker).getResultCode());
        assertEquals(archive.getPath(), shadowOf(picker).getResultIntent().getStringExtra("filePath"));

        // Opening files: a tap in a folder opens its file in a viewer.
        app.open(new Intent(context, PhoneLogSelectActivity.class).putExtra("url", root)
            .putExtra("showFolder", true).putExtra("showFile", true).putExtra("resultCode", -1));
        step("tap phonelogs");
        step("tap app_1.log");
        assertEquals(Uri.fromFile(log), lastSent(Intent.ACTION_VIEW).getData());
        step("back");

        // In a file-return mode a long press selects a file.
        app.open(new Intent(context, PhoneLogSelectActivity.class).putExtra("url", log.getParent())
            .putExtra("showFile", true).putExtra("resultCode", 1));
        longPress(R.id.file_listview, 0);
        assertShows(text(R.string.selet_file_prefix) + 1 + text(R.string.selet_file_suffix) + "  [operate_title]");
    }

    /**
     * A PID maintenance script (the tool set's dialog offers the inverter script for PIDs and
     * hides the PID row; the screen is started in its PID mode from its own intent): two steps at
     * most, written like an inverter script to pid_lmt_mgr_cmd.emap.
     */
    @Test
    public void pidScriptHoldsAtMostTwoSteps() throws Exception {
        launchAndAgree();
        app.open(new Intent(context, InverterateCommandActivity.class).putExtra("isFromToolSet", true)
            .putExtra("buildScriptType", 2));
        assertShows(text(R.string.pid_command_setting) + "  [title_view]");
        step("tap cfgRevLayout");
        assertFalse(screen(), screen().contains("[set_init]"));
        step("tap data_outit");
        step("tap configureAdd");
        step("tap cfgRevLayout");
        step("tap update");
        step("tap configureAdd");
        assertToast(text(R.string.pid_configure_nomore_step));
        step("tap " + text(R.string.build_script_title));
        step("type str2_pd_et abc123");
        step("type str2_pd_again abc123");
        step("tap yes_button");
        step("wait 1 until " + text(R.string.esn_save_msg).trim());
        assertShows("command/pid/pid_lmt_mgr_cmd.emap");
        File script = new File(MyApplication.getCommandStorePath(current(), 2), "pid_lmt_mgr_cmd.emap");
        String[] lines = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("user engineer", lines[0]);
        assertTrue(lines[1], lines[1].matches("psw [0-9a-f]{80}"));
        assertEquals("validity duration 2050-12-31 23:59:59", lines[2]);
        assertEquals("export log", lines[3]);
        assertEquals("upgrade", lines[4]);
    }

    /**
     * The phone's gallery: photos in the camera folder of the storage card, which the start's
     * picture store lists.
     */
    static final class Gallery {
        /**
         * Saves a photo in the phone's camera folder.
         *
         * @param name the photo's file name
         * @return the photo
         * @throws IOException when the photo can't be written
         */
        static File addPhoto(String name) throws IOException {
            File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
            photo.getParentFile().mkdirs();
            ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
            return photo;
        }
    }
}
