package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.EditText;

import com.huawei.pv.inverterapp.util.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
/**
 * The rules, branches and error paths that the offline tools of issue 18 rest on, each reached
 * through the app from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolRulesTest extends ToolsTestSupport {

    /**
     * A list name that is empty, holds a path character or ends with a dot is refused; a name
     * already saved asks before the saved list opens.
     */
    @Test
    public void snListNameRuleRefusesBadNamesAndAsksBeforeReopening() throws Exception {
        saveCsv("site1.csv", "SN,Location no,Device name\nHV0000000001,1,one\n");
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.esn_ent));
        step("tap esn_create_file_bt");
        assertToast(text(R.string.esn_enter_file_name_msg));
        for (String bad : new String[] {"roof/east", "roof:east", "roof."}) {
            step("type esn_file_name " + bad);
            step("tap esn_create_file_bt");
            assertShows("=== ESNActivity");
        }
        assertToast(text(R.string.file_name_illegal));

        step("type esn_file_name site1");
        step("tap esn_create_file_bt");
        assertShows(text(R.string.esn_file_exits_msg));
        step("tap yes_button");
        assertShows("=== ESNListActivity");
        assertShows("HV0000000001  [esn_tv]");
    }

    /**
     * Location numbers run 1..247: after 247 the next entry is offered location 1, and a number
     * above 247 typed by hand is refused.
     */
    @Test
    public void locationNumbersRunFrom1To247AndWrap() throws Exception {
        saveCsv("site2.csv", "SN,Location no,Device name\nHV0000000246,246,a\nHV0000000247,247,b\n");
        openSavedList("site2.csv");
        step("tap manual_input_bt");
        assertShows("\"1\"  [location_number]");
        step("type location_number 248");
        assertToast(text(R.string.esn_loc_num_msg));
        assertShows("\"24\"  [location_number]");
        // An entry whose location is cleared is not rescanned: the rule is named instead.
        step("back");
        step("pick HV0000000246");
        step("type location_number");
        step("tap mod_bt");
        assertToast(text(R.string.esn_loc_num_msg));
        assertShows("=== ESNResultActivity");
    }

    /**
     * A scanned SN shorter than 9 characters shows red; an SN already in the list is refused when
     * it is saved.
     */
    @Test
    public void shortAndRepeatedSnsAreMarked() throws Exception {
        saveCsv("site3.csv", "SN,Location no,Device name\nHV2150012345,1,roof\n");
        openSavedList("site3.csv");
        showCamera("HV21500");
        scanSingle();
        assertEquals(Color.RED, snField().getCurrentTextColor());
        step("back");

        showCamera("HV2150012345");
        scanSingle();
        assertEquals(Color.BLACK, snField().getCurrentTextColor());
        step("tap next_bt");
        assertToast(text(R.string.esn_repeat_esn));
        assertShows("=== ESNResultActivity");
    }

    /** A scan that is cancelled (nothing in front of the camera) leaves the list as it was. */
    @Test
    public void cancelledScanReturnsToTheList() throws Exception {
        saveCsv("site4.csv", "SN,Location no,Device name\nHV2150012345,1,roof\n");
        openSavedList("site4.csv");
        hideCamera();
        step("tap add_item_bt");
        step("tap " + text(R.string.esn_single_bt));
        assertShows("=== ESNListActivity");
        assertShows("1  [scann_count_tv]");
    }

    /**
     * A batch scan saves each SN to the file at once and scans the next location, wrapping after
     * 247, until "modify all" ends it.
     */
    @Test
    public void batchScanSavesEachSnAndScansTheNextLocation() throws Exception {
        saveCsv("site5.csv", "SN,Location no,Device name\nHV2150012345,246,roof\n");
        openSavedList("site5.csv");
        showCamera("HV2150012346");
        step("tap add_item_bt");
        step("tap " + text(R.string.esn_batch_bt));
        assertShows("\"247\"  [location_number]");
        showCamera("HV2150012347");
        step("tap next_bt");
        step("wait 1 until HV2150012347");
        assertShows("\"1\"  [location_number]");
        assertTrue(readCsv("site5.csv"), readCsv("site5.csv").endsWith("HV2150012346,247,247\n"));
        step("tap " + text(R.string.esn_batch_bt_all));
        assertShows("=== ESNListActivity");
        assertShows("3  [scann_count_tv]");
    }

    /** Feedback without a text is refused; attachments that zip to more than 20 MB are too. */
    @Test
    public void feedbackRefusesAnEmptyTextAndMoreThan20Mb() throws Exception {
        File log = new File(MyApplication.getFileStorePath(context, false, true), "sun2000Log/big_log.tar.gz");
        log.getParentFile().mkdirs();
        writeRandom(log, 20 * 1024 * 1024);
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.about_device));
        step("tap ll_advice");
        step("tap right_button");
        step("tap " + text(R.string.submit));
        assertToast(text(R.string.advice_pls));

        step("type ed_input Big attachments");
        step("tap log_add");
        step("tap big_log.tar.gz");
        step("tap confirm");
        assertShows("big_log.tar.gz  [tv_log_name]");
        step("tap " + text(R.string.submit));
        awaitToast(text(R.string.can_not_send), 10);
        assertFalse(screen(), screen().contains(text(R.string.whether_submit)));
    }

    /**
     * An inverter script holds the user in lower case, the password in its salted PBKDF2 form,
     * the validity date and one line per step.
     */
    @Test
    public void inverterScriptHoldsUserPasswordValidityAndSteps() throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.maintenance_script));
        step("tap " + text(R.string.inverter_script) + "(" + text(R.string.apply_pid) + ")");
        step("tap cfgRevLayout");
        step("tap set_init");
        step("tap configureAdd");
        step("tap cfgRevLayout");
        step("tap data_outit");
        createScript("abc123");
        assertShows("command/sun2000Log/sun_lmt_mgr_cmd.emap");
        File script = new File(MyApplication.getCommandStorePath(current(), 0), "sun_lmt_mgr_cmd.emap");
        String[] lines = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals(5, lines.length);
        assertEquals("user engineer", lines[0]);
        assertTrue(lines[1], lines[1].matches("psw [0-9a-f]{80}"));
        assertEquals("validity duration 2050-12-31 23:59:59", lines[2]);
        assertEquals("import param", lines[3]);
        assertEquals("export log", lines[4]);
    }

    /**
     * A SmartLogger script's verify code is the salt followed by PBKDF2-HMAC-SHA256 (5000
     * iterations, 256 bits, that one salt) of the password form, the validity date and the
     * steps run together.
     */
    @Test
    public void smartLoggerScriptIsSignedWithPbkdf2() throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.maintenance_script));
        step("tap " + text(R.string.logger_script));
        step("tap cfgRevLayout");
        step("tap set_outit");
        step("tap configureAdd");
        step("tap cfgRevLayout");
        step("tap update_bsp");
        createScript("abc1234");
        File script = new File(MyApplication.getCommandStorePath(current(), 1), "logger_lmt_mgr_cmd.emap");
        String[] lines = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8).split("\r\n");
        assertEquals("operate type export files", lines[2]);
        assertEquals("operate type upgrade bsp", lines[3]);
        String code = lines[4].substring("verify code ".length());
        assertEquals(16 + 3 * 64, code.length());
        byte[] salt = new byte[8];
        for (int i = 0; i < salt.length; i++) {
            salt[i] = (byte) Integer.parseInt(code.substring(2 * i, 2 * i + 2), 16);
        }
        assertEquals(pbkdf2("2050.12.31 23:59:59", salt), code.substring(16 + 64, 16 + 128));
        assertEquals(pbkdf2("export filesupgrade bsp", salt), code.substring(16 + 128));
    }

    /**
     * A script needs a step, its steps must differ, an inverter script has at most 4, and the
     * password must be given twice alike (exactly 6 characters for an inverter).
     */
    @Test
    public void scriptStepsAndPasswordAreChecked() throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.maintenance_script));
        step("tap " + text(R.string.inverter_script) + "(" + text(R.string.apply_pid) + ")");
        step("tap " + text(R.string.build_script_title));
        assertToast(text(R.string.choose_one_cmd));

        step("tap cfgRevLayout");
        step("tap set_init");
        step("tap configureAdd");
        step("tap cfgRevLayout");
        step("tap set_init");
        step("tap " + text(R.string.build_script_title));
        assertToast(text(R.string.saveresult));
        for (int i = 0; i < 3; i++) {
            step("tap configureAdd");
        }
        assertToast(text(R.string.configure_nomore_step));

        step("tap configureOff");
        step("tap configureOff");
        step("tap configureOff");
        step("tap " + text(R.string.build_script_title));
        step("type str2_pd_et abc1234");
        step("type str2_pd_again abc1234");
        step("tap yes_button");
        assertToast(text(R.string.input_again));
        step("type str2_pd_et abc123");
        step("type str2_pd_again abc124");
        step("tap yes_button");
        assertToast(text(R.string.no_same));
        assertShows("[str2_pd_et]");
        assertFalse(new File(MyApplication.getCommandStorePath(current(), 0), "sun_lmt_mgr_cmd.emap").exists());
    }

    // ---- helpers

    private void saveCsv(String name, String content) throws Exception {
        File csv = new File(MyApplication.getFileStorePath(context, true, false), name);
        csv.getParentFile().mkdirs();
        Files.write(csv.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private String readCsv(String name) throws Exception {
        File csv = new File(MyApplication.getFileStorePath(context, true, false), name);
        return new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
    }

    private void openSavedList(String name) throws Exception {
        launchAndAgree();
        openToolSet();
        step("tap " + text(R.string.esn_ent));
        step("tap " + name);
        assertShows("=== ESNListActivity");
    }

    private void scanSingle() {
        step("tap add_item_bt");
        step("tap " + text(R.string.esn_single_bt));
        assertShows("=== ESNResultActivity");
    }

    private EditText snField() {
        return current().findViewById(R.id.esn_result_tv);
    }

    private void createScript(String password) {
        step("tap " + text(R.string.build_script_title));
        step("type str2_pd_et " + password);
        step("type str2_pd_again " + password);
        step("tap yes_button");
        step("wait 1 until " + text(R.string.esn_save_msg).trim());
    }

    private static String pbkdf2(String text, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(text.toCharArray(), salt, 5000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return String.format("%064x", new BigInteger(1, key));
    }

    private static void writeRandom(File file, int size) throws Exception {
        byte[] block = new byte[1024 * 1024];
        Random random = new Random(18);
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (int written = 0; written < size; written += block.length) {
                random.nextBytes(block);
                out.write(block, 0, Math.min(block.length, size - written));
            }
        }
    }
}
