package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.content.FileProvider;

import androidx.test.runner.intent.IntentCallback;
import androidx.test.runner.intent.IntentMonitorRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleCallback;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.huawei.pv.inverterapp.util.FileUtils;
import com.huawei.pv.inverterapp.util.InverterConfig;
import com.huawei.pv.inverterapp.util.LogUtils;
import com.huawei.pv.inverterapp.util.MyApplication;
import com.huawei.pv.inverterapp.util.StoragePathManager;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * What the tests of the offline tools (issue 18) share: the app started from its launcher through
 * the start harness, the privacy statement agreed to, the intents the app sends to other apps, and
 * the picture the camera sees.
 */
public abstract class ToolsTestSupport {
    /** Temporary files of a test: the camera's pictures. */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /** The app under the start harness. */
    protected AppStart app;

    /** The application. */
    protected Application context;

    /** Every intent the app started, in order, including those that go to other apps. */
    protected final List<Intent> sent = new ArrayList<>();

    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    private final IntentCallback recorder = new IntentCallback() {
        @Override
        public void onIntentSent(Intent intent) {
            sent.add(new Intent(intent));
        }
    };

    /**
     * A finishing activity's result leaves it as a copy, as the system parcels it when the
     * activity finishes (the harness hands on the object itself, which the activity may still
     * change while it is destroyed).
     */
    private final ActivityLifecycleCallback resultCopier = new ActivityLifecycleCallback() {
        @Override
        public void onActivityLifecycleChanged(Activity activity, Stage stage) {
            ShadowActivity shadow = shadowOf(activity);
            if (stage != Stage.PAUSED || !activity.isFinishing() || shadow.getResultIntent() == null) {
                return;
            }
            Parcel parcel = Parcel.obtain();
            try {
                shadow.getResultIntent().writeToParcel(parcel, 0);
                parcel.setDataPosition(0);
                Intent copy = Intent.CREATOR.createFromParcel(parcel);
                copy.setExtrasClassLoader(activity.getClassLoader());
                activity.setResult(shadow.getResultCode(), copy);
            } finally {
                parcel.recycle();
            }
        }
    };

    /**
     * Records the intents the app starts, copies the results of finishing activities and keeps the
     * phone's storage.
     *
     * @throws InterruptedException when interrupted while the app scans the storage
     */
    @Before
    public void watchIntents() throws InterruptedException {
        context = RuntimeEnvironment.getApplication();
        keepPhoneStorage();
        IntentMonitorRegistry.getInstance().addIntentCallback(recorder);
        ActivityLifecycleMonitorRegistry.getInstance().addLifecycleCallback(resultCopier);
    }

    /**
     * The phone's shared storage is the same at every start of the app, as on a phone: the one
     * that the app's log folders (fixed once per process) lie in. Robolectric gives each test a
     * new folder, so the app's storage paths are set again from it, and the file provider forgets
     * the folders of an earlier test. The app's files of an earlier test are gone, as after a new
     * install.
     */
    private void keepPhoneStorage() throws InterruptedException {
        File storage = new File(LogUtils.logDir).getParentFile().getParentFile().getParentFile();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ReflectionHelpers.callInstanceMethod(MyApplication.getInstance(), "initStoragePaths");
        long end = System.currentTimeMillis() + 5000;
        while (!storage.getPath().equals(StoragePathManager.getInstance().getPath2())
            && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // As freshly installed: no files of an earlier test, and the SN list and language of a new
        // process.
        FileUtils.deleteDirectory(MyApplication.getDefaultDownloadPath());
        MyApplication.getInstance().getDeviceList().clear();
        MyApplication.setStoragePath(null);
    }

    /** Stops the app and the camera. */
    @After
    public void stopApp() {
        IntentMonitorRegistry.getInstance().removeIntentCallback(recorder);
        ActivityLifecycleMonitorRegistry.getInstance().removeLifecycleCallback(resultCopier);
        System.clearProperty(CaptureManager.PICTURE_PROPERTY);
        if (app != null) {
            app.stop();
        }
    }

    /**
     * Starts the app from its launcher; it shows the login screen with the privacy statement.
     *
     * @throws Exception when the harness can't start
     */
    protected void launch() throws Exception {
        app = new AppStart();
        app.setOut(new PrintStream(printed, true, "UTF-8"));
        app.start("inverter", null, null, null);
    }

    /**
     * Starts the app and agrees to the privacy statement, as a user does on the first run.
     *
     * @throws Exception when the harness can't start
     */
    protected void launchAndAgree() throws Exception {
        launch();
        step("tap " + text(R.string.privacy_agree));
        step("tap " + text(R.string.set_str));
        assertShows("=== LoginActivity");
    }

    /** Opens the tool set from the login screen, without logging in. */
    protected void openToolSet() {
        step("tap esn_scan");
        assertShows("=== ToolSetActivity");
    }

    /**
     * Does one step of the user.
     *
     * @param line the step, as the harness takes it
     */
    protected void step(String line) {
        app.step(line);
    }

    /** @return what the screen shows now */
    protected String screen() {
        return app.screen();
    }

    /** @return all that the harness printed: each screen as it changed, and the toasts */
    protected String printed() {
        return new String(printed.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Fails unless the screen shows a text.
     *
     * @param text the text
     */
    protected void assertShows(String text) {
        String now = screen();
        assertTrue("expected on screen: " + text + "\n" + now, now.contains(text));
    }

    /**
     * Fails unless a toast with a text was shown since the app started.
     *
     * @param text the toast's text
     */
    protected void assertToast(String text) {
        assertTrue("expected a toast: " + text, printed().contains("-- toast: " + text));
    }

    /**
     * Lets time pass until a toast with a text shows; fails after a number of seconds.
     *
     * @param text the toast's text
     * @param seconds the longest wait
     */
    protected void awaitToast(String text, int seconds) {
        for (int i = 0; i < seconds * 5 && !printed().contains("-- toast: " + text); i++) {
            step("wait 0.2");
        }
        assertToast(text);
    }

    /** @return the string of a resource */
    protected String text(int id) {
        return context.getString(id);
    }

    /** @return the activity in front, as the app tracks it */
    protected Activity current() {
        return InverterConfig.getCurrentActivity();
    }

    /**
     * Long-presses a list item of the screen in front (the harness's hold step).
     *
     * @param listId the list's id
     * @param position the item
     */
    protected void longPress(int listId, int position) {
        step("hold " + current().getResources().getResourceEntryName(listId) + " " + position);
    }

    /**
     * Puts a QR code with a text in front of the camera.
     *
     * @param code the text of the code
     * @throws IOException when the picture can't be written
     * @throws WriterException when the code can't be made
     */
    protected void showCamera(String code) throws IOException, WriterException {
        int size = 240;
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File picture = temp.newFile();
        ImageIO.write(image, "png", picture);
        System.setProperty(CaptureManager.PICTURE_PROPERTY, picture.getPath());
    }

    /** Takes the camera away: a scan then ends as cancelled. */
    protected void hideCamera() {
        System.clearProperty(CaptureManager.PICTURE_PROPERTY);
    }

    /**
     * @param action an intent action
     * @return the last intent sent with that action, itself or as the target of a chooser, or null
     */
    protected Intent lastSent(String action) {
        for (int i = sent.size() - 1; i >= 0; i--) {
            Intent intent = sent.get(i);
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (intent != null && action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }
}
