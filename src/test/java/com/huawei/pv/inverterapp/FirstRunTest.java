package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.huawei.pv.inverterapp.ui.LoginActivity;
import com.huawei.pv.inverterapp.ui.PermissionsActivity;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.RootChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipFile;

/**
 * The first run of the app (issue 18): the root check, the permission request, the privacy
 * consent and the packing of older app logs into monthly zips.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest extends ToolsTestSupport {

    /** On a rooted phone the launcher shows a warning, and confirming it closes the app. */
    @Test
    public void rootedPhoneIsWarnedAndTheAppCloses() throws Exception {
        File su = temp.newFile("su");
        String primary = ReflectionHelpers.getStaticField(RootChecker.class, "suPrimaryPath");
        ReflectionHelpers.setStaticField(RootChecker.class, "suPrimaryPath", su.getPath());
        try {
            launch();
            assertShows("=== PermissionsActivity");
            assertShows(text(R.string.root_system));
            assertFalse(printed(), printed().contains("-- permission request"));
            step("tap yes_button");
            assertShows("(the app is closed)");
        } finally {
            ReflectionHelpers.setStaticField(RootChecker.class, "suPrimaryPath", primary);
        }
    }

    /**
     * A denied camera still leads to the login screen; any other denial closes the app. The
     * harness grants every permission, so the launcher is driven here with Robolectric directly.
     */
    @Test
    public void deniedPermissionOtherThanTheCameraClosesTheApp() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String[] asked = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

        ActivityController<PermissionsActivity> noCamera = Robolectric.buildActivity(PermissionsActivity.class,
            launch).setup();
        ShadowActivity.PermissionsRequest request = shadowOf(noCamera.get()).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        noCamera.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(noCamera.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(noCamera.get().isFinishing());
        noCamera.destroy();

        ActivityController<PermissionsActivity> noLocation = Robolectric.buildActivity(PermissionsActivity.class,
            launch).setup();
        request = shadowOf(noLocation.get()).getLastRequestedPermission();
        noLocation.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(noLocation.get().isFinishing());
        for (Intent started; (started = shadowOf(noLocation.get()).getNextStartedActivity()) != null;) {
            assertNull(started.toString(), started.getComponent());
        }
    }

    /** Declining the privacy statement closes the app; the next start asks again. */
    @Test
    public void decliningThePrivacyStatementClosesTheApp() throws Exception {
        launch();
        assertShows(text(R.string.privacy_agreement) + "  [dialog_title]");
        step("tap " + text(R.string.privacy_disagree));
        assertShows("(the app is closed)");
        app.stop();
        launch();
        assertShows(text(R.string.privacy_agree) + "  [right_button]");
    }

    /**
     * Agreeing to the privacy statement (and confirming) leaves the login screen with the bundled
     * database in place; the next start doesn't ask again.
     */
    @Test
    public void agreeingToThePrivacyStatementKeepsTheCopiedDatabase() throws Exception {
        launchAndAgree();
        assertFalse(screen(), screen().contains("-- dialog"));
        File database = new File(context.getFilesDir(), "inverter.db");
        try (InputStream asset = context.getAssets().open("SunApp.db")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(database.toPath()));
        }
        assertEquals(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName,
            context.getSharedPreferences("inverterName", Context.MODE_PRIVATE).getString("versionInfo", ""));
        app.stop();
        launch();
        assertShows("=== LoginActivity");
        assertFalse(screen(), screen().contains(text(R.string.privacy_agree)));
    }

    /**
     * The app logs of an earlier month are packed into that month's zip, and those two years old
     * are deleted; today's stay. (The login screen also deletes day folders 30 days old or older
     * when it resumes, so the earlier month's folder is the last day of last month, which is
     * younger than that except on the 30th and 31st: then it is deleted unpacked.)
     */
    @Test
    public void olderAppLogsArePackedIntoMonthlyZips() throws Exception {
        LocalDate today = LocalDate.now();
        boolean packed = today.getDayOfMonth() < 30;
        LocalDate lastMonth = today.minusDays(today.getDayOfMonth());
        String month = String.format(Locale.US, "%d-%02d", lastMonth.getYear(), lastMonth.getMonthValue());
        File archived = logFolder(lastMonth.toString(), "a_log.txt");
        File old = logFolder(today.minusYears(2).toString(), "b_log.txt");
        File current = logFolder(today.toString(), "c_log.txt");
        File packing = new File(LogUtils.logDir, month);
        File zip = new File(LogUtils.logDir, "log_" + month + ".zip");
        zip.delete();

        launchAndAgree();
        for (int i = 0; i < 50 && (archived.exists() || packing.exists()); i++) {
            step("wait 0.1");
        }
        assertFalse(archived.exists());
        assertFalse(packing.exists());
        assertFalse(old.exists());
        assertTrue(current.exists());
        List<String> names = new ArrayList<>();
        if (packed) {
            try (ZipFile entries = new ZipFile(zip)) {
                entries.stream().forEach(entry -> names.add(entry.getName()));
            }
        }
        assertEquals(names.toString(), packed, names.stream().anyMatch(name -> name.endsWith("a_log.txt")));
    }

    /** Makes a day folder of app logs with one log file; returns the folder. */
    private static File logFolder(String day, String log) throws Exception {
        File folder = new File(LogUtils.logDir, day);
        folder.mkdirs();
        Files.write(new File(folder, log).toPath(), "log line\n".getBytes("UTF-8"));
        return folder;
    }
}
