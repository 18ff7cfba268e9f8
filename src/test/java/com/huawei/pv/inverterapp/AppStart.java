package com.huawei.pv.inverterapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.link.usb.UsbAccessoryLink;
import com.huawei.pv.inverterapp.util.ClickDebouncer;
import com.huawei.pv.inverterapp.util.PreferenceUtil;
import com.huawei.solar.link.transport.bluetooth.BluetoothTransport;
import com.huawei.solar.link.transport.wifi.WifiTransport;
import com.journeyapps.barcodescanner.CaptureManager;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import standin.device.DeviceStandIn;

/**
 * The app's start under Robolectric, its host here (the README's start command, {@code ./start}).
 * It sets the phone up as an installed build on a WLAN whose peer is the device stand-in on
 * 127.0.0.1, starts the manifest's launcher and plays the user's part: it prints each screen's
 * title and texts (with its dialogs and toasts) whenever they change, and takes typed steps
 * (tap, type, pick, back, wait, hold, scroll, wifiscan, open). Being the host, it also does the
 * system's part: it starts the activities and services that the app asks for (and, for the open
 * step, those that nothing in the app starts), delivers activity results (parcelled, as the
 * platform hands them on), sets the phone's Wi-Fi scan results and answers the permission request
 * (the permissions are granted at start, as a user did before).
 *
 * <p>The links: besides the WLAN, the phone's Bluetooth sockets ({@link JoinedSocket}) and its USB
 * accessory ({@link #joinAccessory()}) reach the same stand-in; {@link #link(String, String)} pairs
 * the stand-in or plugs the accessory in, and the steps {@code found MAC NAME} (a device that a
 * Bluetooth search finds) and {@code usb allow|deny} (the answer to the USB permission dialog) do
 * the rest. The steps {@code registers [UNIT:]ADDR [COUNT]} and {@code devicefile TYPE} print what
 * the stand-in holds, {@code device stop} drops its link.
 *
 * <p>System properties: {@code steps} (the steps file), {@code role}
 * (inverter, smartlogger or pid), {@code user}, {@code password}, {@code registers} (the
 * stand-in's register file), {@code applog} (true prints the app's log), {@code link} (wlan,
 * bluetooth or usb; default wlan), {@code devicelog} (true prints the stand-in's own log).
 *
 * <p>The phone's storage card, picture store and camera: {@code storage} (a folder whose files
 * the card starts with), {@code camera.picture} (the picture the camera sees), {@code steps.dir}
 * (the folder that a step's relative path starts from).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppStart.JoinedSocket.class)
public class AppStart {
    /** Real and host time that passes in one tick while the app runs. */
    private static final long TICK_MS = 20L;

    /** Time that passes after each step, as a user takes it before the next one. */
    private static final long STEP_MS = 100L;

    /** The least time from one tap (tap, pick, back, hold) to the next, a user's pace: the app ignores quicker ones. */
    private static final long TAP_GAP_MS = 500L;

    /** The app's package, which the {@code open} step's activities and beans are named relative to. */
    private static final String PACKAGE = "com.huawei.pv.inverterapp";

    /** The declared signing certificate of the build (util/FileUtils.SIGNING_CERT_SHA256 is its hash). */
    private static final String CERTIFICATE = "src/main/signing/app-cert.der";

    /** How long a short and a long toast show (the platform's). */
    private static final long SHORT_TOAST_MS = 2000L;

    private static final long LONG_TOAST_MS = 3500L;

    /** What the printed screen shows for the app's own text of a password. */
    private static final String MASK = "\u2022";

    private final List<Screen> stack = new ArrayList<>();

    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    private final List<String> failures = new CopyOnWriteArrayList<>();

    private PrintStream out = System.out;

    private Application app;

    private DeviceStandIn device;

    private String shown = "";

    private int toastsSeen;

    private int startId;

    private long lastTap;

    /** The toasts shown, with the time until which each shows. */
    private final Map<String, Long> toastsShowing = new HashMap<>();

    private Thread.UncaughtExceptionHandler appHandler;

    /** One screen of the task: an activity of the app, or another app that an intent opened. */
    private static final class Screen {
        ActivityController<? extends Activity> controller;

        Intent external;

        Activity requester;

        int requestCode = -1;

        boolean resumed;

        boolean stopped;

        Activity activity() {
            return controller == null ? null : controller.get();
        }
    }

    /**
     * Runs the steps in the file that the system property "steps" names (./start passes a pipe
     * for standard input) against a freshly started app; fails when a step could not be done.
     *
     * @throws Exception when the steps can't be read
     */
    @Test
    public void run() throws Exception {
        String steps = System.getProperty("steps");
        Assume.assumeTrue("no steps given (-Dsteps=FILE)", steps != null && !steps.isEmpty());
        try (BufferedReader in = new BufferedReader(new FileReader(steps))) {
            start(System.getProperty("role", "inverter"), System.getProperty("user"),
                System.getProperty("password"), System.getProperty("registers"));
            link(System.getProperty("link", "wlan"), "standin-" + System.getProperty("role", "inverter"));
            String line;
            while ((line = in.readLine()) != null && !stack.isEmpty()) {
                step(line);
            }
        } catch (RuntimeException | Error e) {
            stopped(Thread.currentThread(), e);
            throw e;
        } finally {
            stop();
        }
        Assert.assertTrue("steps not done: " + failures, failures.isEmpty());
    }

    /**
     * Starts the device stand-in, sets the phone up (WLAN to the stand-in, location on, signing
     * certificate, granted permissions) and starts the manifest's launcher.
     *
     * @param role inverter, smartlogger or pid
     * @param user the user the stand-in accepts; null for the role's engineer
     * @param password that user's password; null for the stand-in's default
     * @param registers the stand-in's register file; null for its default
     * @throws Exception when the stand-in or the certificate is missing
     */
    public void start(String role, String user, String password, String registers) throws Exception {
        app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("applog")) {
            ShadowLog.stream = System.out;
        }
        // A crash on one of the app's threads shows, as the phone would; the app's handler still runs.
        appHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            stopped(thread, e);
            if (appHandler != null) {
                appHandler.uncaughtException(thread, e);
            }
        });
        String engineer = "smartlogger".equals(role) ? "AppEngineer" : "Engineer";
        device = DeviceStandIn.start(role, 0, user != null ? user : engineer,
            password != null ? password : "abc123", registers, Boolean.getBoolean("devicelog"));
        out.println("device stand-in: " + role + " on 127.0.0.1:" + device.getPort());
        linkPort = device.getPort();
        // A fresh process of the app: it keeps one preferences handle a process, and one left from
        // an earlier start in this JVM would read that start's preferences (its stand-in's port).
        PreferenceUtil.setmPreferences(null);
        // Nor a tap of an earlier start: the debouncer times taps by the host's clock, which each
        // test sets back to the same time, so the last start's tap would drop this start's first.
        ReflectionHelpers.setStaticField(ClickDebouncer.class, "lastClickTime", 0L);
        app.getSharedPreferences("inverterName", Context.MODE_PRIVATE).edit()
            .putInt("serverPort", device.getPort()).putString("serverHost", "127.0.0.1").commit();
        setUpPhone("standin-" + role);
        setUpCard(System.getProperty("storage"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        open(launch, null, -1);
        pass(STEP_MS);
    }

    private void setUpPhone(String ssid) throws Exception {
        // WLAN: connected to the device's access point; the phone is 127.0.0.2/24, so the peer
        // (phone IP & netmask) + 1 is the stand-in's 127.0.0.1.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(wifi).setExtraInfo("\"" + ssid + "\"");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        WifiManager wifiManager = app.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"" + ssid + "\"");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifiManager).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0200007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0x00FFFFFF;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        shadowOf(app.getSystemService(LocationManager.class)).setLocationEnabled(true);
        // A storage card, where the user keeps upgrade packages and the app writes its files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The package as an installed build has it: signed with the build's declared certificate.
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature(Files.readAllBytes(Paths.get(CERTIFICATE)))};
        PackageInfo requested = app.getPackageManager().getPackageInfo(app.getPackageName(),
            PackageManager.GET_PERMISSIONS);
        if (requested.requestedPermissions != null) {
            shadowOf(app).grantPermissions(requested.requestedPermissions);
        }
    }

    /**
     * Prints a crash of the app with its own frames, as the phone's "app stopped" would show it;
     * it fails the run as a step that can't be done does.
     */
    private void stopped(Thread thread, Throwable e) {
        out.println("!! the app stopped (" + thread.getName() + "):");
        failures.add("the app stopped (" + thread.getName() + "): " + e);
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            out.println("   " + (t == e ? "" : "caused by ") + t);
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith("com.huawei.")
                    && !frame.getClassName().startsWith(AppStart.class.getName())) {
                    out.println("      at " + frame);
                }
            }
        }
    }

    /** Stops the stand-in and the app's services, and waits until the app's link is closed. */
    public void stop() {
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        services.clear();
        joined = false;
        if (device != null) {
            device.stop();
        }
        awaitLinkClosed();
        Thread.setDefaultUncaughtExceptionHandler(appHandler);
    }

    /**
     * Waits until the app's link is closed. The links are singletons that outlive a test, and the
     * app closes its link in steps posted to the link's own threads; Robolectric drops what is still
     * queued on any looper when a test ends, and a link left marked connected makes the next test's
     * connect a no-op, so that its login hangs. The wait is bounded: a stalled link thread was seen
     * to take 3 s.
     */
    private static void awaitLinkClosed() {
        long end = System.currentTimeMillis() + 10_000L;
        while ((WifiTransport.getInstance().isConnected() || BluetoothTransport.getInstance().isConnected()
            || UsbAccessoryLink.getInstance().isConnected()) && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Does one typed step: {@code tap TARGET}, {@code type TARGET TEXT}, {@code pick [LIST] N|TEXT},
     * {@code back}, {@code wait [SECONDS] [until TEXT]}, {@code camera FILE|none},
     * {@code files [PATH]}; TARGET is a view id as printed in
     * brackets or a text shown; a TARGET with spaces goes in double quotes where more follows.
     * Also {@code tap TARGET in [LIST] N|TEXT} (a part of a list item), {@code hold [LIST] N|TEXT}
     * (a long press on a list item), {@code scroll [LIST] N} (a list item brought on screen),
     * {@code open ACTIVITY [KEY=VALUE ...]} (an activity of the app started from its own intent;
     * the README gives the extras' written form) and {@code wifiscan SSID,CAPS,LEVEL ...} (the
     * Wi-Fi scan results, announced as a finished scan).
     * The link and the device: {@code found MAC NAME}, {@code usb allow|deny},
     * {@code registers [UNIT:]ADDR [COUNT]}, {@code devicefile TYPE}, {@code device stop}.
     * Blank lines and lines starting with # are skipped.
     *
     * @param line the step
     */
    public void step(String line) {
        String text = line.trim();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        out.println("> " + text);
        int space = text.indexOf(' ');
        String verb = (space < 0 ? text : text.substring(0, space)).toLowerCase(Locale.ROOT);
        String rest = space < 0 ? "" : text.substring(space + 1).trim();
        String problem;
        boolean tap = "tap".equals(verb) || "pick".equals(verb) || "back".equals(verb) || "hold".equals(verb);
        if (tap && lastTap + TAP_GAP_MS > System.currentTimeMillis()) {
            pass(lastTap + TAP_GAP_MS - System.currentTimeMillis());
        }
        switch (verb) {
            case "tap":
                problem = scoped(rest) ? tapIn(rest) : tap(unquote(rest));
                break;
            case "type":
                String[] parts = splitFirst(rest);
                problem = type(parts[0], unquote(parts[1]));
                break;
            case "pick":
                problem = pick(rest);
                break;
            case "back":
                problem = back();
                break;
            case "wait":
                problem = waitStep(rest);
                break;
            case "open":
                problem = openStep(rest);
                break;
            case "hold":
                problem = hold(rest);
                break;
            case "scroll":
                problem = scroll(rest);
                break;
            case "wifiscan":
                problem = wifiscan(rest);
                break;
            case "camera":
                problem = camera(unquote(rest));
                break;
            case "files":
                problem = files(unquote(rest));
                break;
            case "found":
                problem = found(rest);
                break;
            case "usb":
                problem = usb(rest);
                break;
            case "registers":
                problem = registers(rest);
                break;
            case "devicefile":
                problem = deviceFile(rest);
                break;
            case "device":
                problem = deviceStep(rest);
                break;
            default:
                problem = "unknown step (tap, type, pick, back, wait, open, hold, scroll, wifiscan, camera, files,"
                    + " found, usb, registers, devicefile, device)";
        }
        if (tap) {
            lastTap = System.currentTimeMillis();
        }
        if (problem != null) {
            out.println("!! " + problem);
            failures.add(text + ": " + problem);
        }
        if (!"wait".equals(verb)) {
            pass(STEP_MS);
        }
    }

    /**
     * @return what the screen shows now: the top screen's title and texts, with its dialogs
     */
    public String screen() {
        return render();
    }

    /**
     * Starts an activity of the app from its own intent, as the platform would, on top of the
     * screen in front (for screens that nothing in the app opens).
     *
     * @param intent the intent, naming the activity
     */
    public void open(Intent intent) {
        out.println("> open " + intent.getComponent().getShortClassName());
        open(intent, null, -1);
        pass(STEP_MS);
    }

    /**
     * @return the activity in front, or null when another app is
     */
    public Activity activity() {
        return stack.isEmpty() ? null : top().activity();
    }

    /**
     * @return the device stand-in the app talks to
     */
    public DeviceStandIn device() {
        return device;
    }

    /**
     * @return the intent that opened the other app in front, or null when the app is in front
     */
    public Intent external() {
        return stack.isEmpty() ? null : top().external;
    }

    /** Sets where the screens are printed. */
    void setOut(PrintStream stream) {
        out = stream;
    }

    // ---- the steps

    private String tap(String target) {
        if (isCamera(external()) && SHUTTER.equals(target)) {
            return takePicture();
        }
        View view = find(target, View.class);
        // A progress dialog in front goes by itself: a user waits a moment for it.
        for (int i = 0; view == null && i < 20; i++) {
            pass(100);
            view = find(target, View.class);
        }
        if (view == null) {
            return "nothing to tap: " + target;
        }
        return tap(view);
    }

    private String tap(View view) {
        View clickable = view;
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            clickable = clickable.getParent() instanceof View ? (View) clickable.getParent() : null;
        }
        if (clickable == null) {
            return null; // a tap on plain text does nothing
        }
        if (!showsSomething(clickable)) {
            String id = idName(clickable) != null ? idName(clickable) : idName(view);
            return "shows nothing to tap: " + (id != null ? id : clickable.getClass().getSimpleName());
        }
        if (!clickable.isEnabled()) {
            out.println("   (disabled)");
            return null;
        }
        if (clickable.getParent() instanceof AdapterView && !clickable.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            clickable.performClick();
        }
        return null;
    }

    /**
     * Whether a view shows the user something to tap, in it or a shown child: a text or hint, a
     * check box, or an image of the app's own (an image view's drawable, a background from
     * res/drawable). Judged by content, not by size.
     */
    private boolean showsSomething(View view) {
        if (view instanceof TextView && (!flat(((TextView) view).getText()).isEmpty()
            || !flat(((TextView) view).getHint()).isEmpty())) {
            return true;
        }
        if (view instanceof CompoundButton && ((CompoundButton) view).getButtonDrawable() != null
            || view instanceof ImageView && imageName(((ImageView) view).getDrawable()) != null) {
            return true;
        }
        Drawable background = view.getBackground();
        int res = background != null ? shadowOf(background).getCreatedFromResId() : 0;
        if ((res >>> 24) == 0x7f && "drawable".equals(app.getResources().getResourceTypeName(res))) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (child.getVisibility() == View.VISIBLE && showsSomething(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String type(String target, String text) {
        EditText field = find(target, EditText.class);
        if (field == null) {
            return "no field: " + target;
        }
        if (!field.isEnabled() || !field.isFocusable()) {
            // A tap on a field that takes no input is only a tap.
            field.performClick();
            return "the field takes no input: " + target;
        }
        field.requestFocus();
        field.setText(text);
        field.setSelection(field.getText().length());
        return null;
    }

    private String pick(String what) {
        Item item = item(what);
        if (item.problem != null) {
            return item.problem;
        }
        if (item.list instanceof Spinner) {
            item.list.setSelection(item.position);
            return null;
        }
        item.list.performItemClick(item.view, item.position, item.list.getItemIdAtPosition(item.position));
        return null;
    }

    private String back() {
        Screen top = top();
        if (top.external != null) {
            // Returning from another app: the requester gets "canceled".
            stack.remove(top);
            resumeTop(top.requester, top.requestCode, Activity.RESULT_CANCELED, null);
            return null;
        }
        List<View> windows = windows();
        View window = windows.get(windows.size() - 1);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        if (window == top.activity().getWindow().getDecorView()) {
            top.activity().dispatchKeyEvent(down);
            top.activity().dispatchKeyEvent(up);
        } else {
            window.dispatchKeyEvent(down);
            window.dispatchKeyEvent(up);
        }
        return null;
    }

    private String waitStep(String args) {
        String[] parts = args.isEmpty() ? new String[0] : args.split("\\s+", 3);
        double seconds = 1;
        String until = null;
        int next = 0;
        if (parts.length > 0 && parts[0].matches("[0-9.]+")) {
            seconds = Double.parseDouble(parts[0]);
            next = 1;
        }
        if (parts.length > next) {
            if (!"until".equals(parts[next]) || parts.length < next + 2) {
                return "wait [SECONDS] [until TEXT]";
            }
            until = unquote(args.substring(args.indexOf("until") + 5).trim());
        }
        boolean seen = pass((long) (seconds * 1000), until);
        return until == null || seen ? null : "not shown within " + seconds + " s: " + until;
    }

    // ---- the link and the device

    /** The stand-in's Bluetooth address, as the phone has it paired ({@code --link bluetooth}). */
    private static final String STANDIN_MAC = "00:11:22:33:44:55";

    /** The action of the app's USB permission request (link/usb/UsbAccessoryLink.init). */
    private static final String USB_PERMISSION = "com.huawei.networkenergy.appplatform.USB_PERMISSION";

    /** The most of a binary device file that {@code devicefile} prints. */
    private static final int HEX_SHOWN = 256;

    /** What the app wrote to a Bluetooth socket (one entry a write) or to the USB accessory. */
    static final List<byte[]> SENT = new CopyOnWriteArrayList<>();

    /** The clock's time (SystemClock.uptimeMillis) of each entry of SENT. */
    static final List<Long> SENT_AT = new CopyOnWriteArrayList<>();

    /** The TCP port that the phone's Bluetooth devices answer on: the stand-in's, or one nothing listens on. */
    static volatile int linkPort;

    private volatile boolean joined;

    private UsbAccessory accessory;

    /**
     * The phone's RFCOMM socket: a connect reaches the device over TCP (the stand-in takes Modbus
     * RTU on its socket), and the socket's streams carry the bytes both ways. When the device goes,
     * the app's reads fail, as on a lost Bluetooth link.
     */
    @Implements(BluetoothSocket.class)
    public static class JoinedSocket extends ShadowBluetoothSocket {
        @Implementation
        @Override
        protected void connect() throws IOException {
            super.connect();
            Socket tcp = new Socket("127.0.0.1", linkPort);
            pump(getOutputStreamSink(), tcp.getOutputStream(), tcp);
            pump(tcp.getInputStream(), getInputStreamFeeder(), tcp);
        }

        /** What the app writes is noted as it writes it. */
        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return new FilterOutputStream(super.getOutputStream()) {
                @Override
                public void write(byte[] data, int off, int len) throws IOException {
                    sent(Arrays.copyOfRange(data, off, off + len));
                    out.write(data, off, len);
                }
            };
        }

        private static void pump(InputStream in, OutputStream out, Socket tcp) {
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[1024];
                try {
                    for (int n; (n = in.read(buffer)) > 0;) {
                        out.write(buffer, 0, n);
                        out.flush();
                    }
                } catch (IOException e) {
                    // the app closed the socket, or the device went
                }
                try {
                    tcp.close();
                } catch (IOException e) {
                    // closed anyway
                }
            }, "bluetooth-link");
            thread.setDaemon(true);
            thread.start();
        }
    }

    private static void sent(byte[] data) {
        SENT_AT.add(SystemClock.uptimeMillis());
        SENT.add(data);
    }

    /**
     * Readies the phone for a link other than the WLAN (set at start): for "bluetooth" the adapter
     * is on and paired with the stand-in; for "usb" the accessory that the app accepts is plugged
     * in and joined to the stand-in.
     *
     * @param kind wlan, bluetooth or usb
     * @param name the stand-in's Bluetooth name (for "bluetooth")
     * @throws IOException when the accessory's file can't be made
     */
    public void link(String kind, String name) throws IOException {
        switch (kind) {
            case "wlan":
                break;
            case "bluetooth":
                bluetoothDevice(STANDIN_MAC, name, true);
                out.println("phone: Bluetooth on, paired with " + name + " (" + STANDIN_MAC + ")");
                break;
            case "usb":
                plugIn("HUAWEI", "EnspireSun2000");
                joinAccessory();
                out.println("phone: USB accessory " + accessory.getManufacturer() + " " + accessory.getModel()
                    + " plugged in");
                break;
            default:
                throw new IllegalArgumentException("no link " + kind + " (wlan, bluetooth or usb)");
        }
    }

    /**
     * A Bluetooth device in range of the phone, whose adapter is on; a connect to it reaches the
     * stand-in (through {@link JoinedSocket}).
     *
     * @param mac its address
     * @param name its name
     * @param paired whether the phone is paired with it
     * @return the device
     */
    public static BluetoothDevice bluetoothDevice(String mac, String name, boolean paired) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice found = adapter.getRemoteDevice(mac);
        shadowOf(found).setName(name);
        if (paired) {
            shadowOf(adapter).setBondedDevices(Collections.singleton(found));
        }
        return found;
    }

    /**
     * Plugs a USB accessory into the phone; the {@code usb} step answers the permission request
     * for it.
     *
     * @param maker its manufacturer
     * @param model its model
     * @return the accessory
     */
    public UsbAccessory plugIn(String maker, String model) {
        accessory = new UsbAccessory(maker, model, "inverter", "1.0", null, "1");
        shadowOf(app.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        return accessory;
    }

    /**
     * Joins the USB accessory to the stand-in. Robolectric opens an accessory as a file: the app
     * writes its request there and reads on from where it ended, so the device's answer is written
     * right after each request.
     *
     * @throws IOException when the accessory's file can't be made
     */
    public void joinAccessory() throws IOException {
        Path file = RuntimeEnvironment.getTempDirectory().createIfNotExists("usb-accessory")
            .resolve("usb-accessory-file");
        Files.deleteIfExists(file);
        Files.createFile(file);
        joined = true;
        int port = device.getPort();
        Thread thread = new Thread(() -> {
            try (Socket tcp = new Socket("127.0.0.1", port);
                RandomAccessFile wire = new RandomAccessFile(file.toFile(), "rw")) {
                InputStream in = tcp.getInputStream();
                long end = 0;
                byte[] buffer = new byte[4096];
                while (joined) {
                    if (wire.length() > end) {
                        byte[] request = new byte[(int) (wire.length() - end)];
                        wire.seek(end);
                        wire.readFully(request);
                        end += request.length;
                        sent(request);
                        tcp.getOutputStream().write(request);
                    } else if (in.available() > 0) {
                        int n = in.read(buffer);
                        wire.seek(end);
                        wire.write(buffer, 0, n);
                        end += n;
                    } else {
                        Thread.sleep(5);
                    }
                }
            } catch (IOException | InterruptedException e) {
                // the run ended, or the device went
            }
        }, "usb-accessory-link");
        thread.setDaemon(true);
        thread.start();
    }

    /** {@code found MAC NAME}: the phone's Bluetooth search finds a device (the stand-in answers for it). */
    private String found(String args) {
        String[] parts = splitFirst(args);
        String mac = parts[0].toUpperCase(Locale.ROOT);
        if (!BluetoothAdapter.checkBluetoothAddress(mac) || parts[1].isEmpty()) {
            return "found MAC NAME";
        }
        BluetoothDevice found = bluetoothDevice(mac, unquote(parts[1]), false);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        return null;
    }

    /** {@code usb allow|deny}: the system's permission dialog; the user's answer comes back to the app's request. */
    private String usb(String answer) {
        if (!"allow".equals(answer) && !"deny".equals(answer)) {
            return "usb allow|deny";
        }
        if (accessory == null) {
            return "no USB accessory plugged in (--link usb)";
        }
        boolean granted = "allow".equals(answer);
        if (granted) {
            shadowOf(app.getSystemService(UsbManager.class)).grantPermission(accessory);
        }
        app.sendBroadcast(new Intent(USB_PERMISSION).putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        return null;
    }

    /**
     * {@code registers [UNIT:]ADDR [COUNT]}: prints the stand-in's registers as a read gives them
     * now, each as a number, and two as one 32-bit number or more as their text; ADDR decimal or
     * 0x hex, as a register file takes it.
     */
    private String registers(String args) {
        Matcher m = Pattern.compile("(?:(\\d+):)?(0[xX]\\p{XDigit}+|[1-9]\\d*|0)(?:\\s+(\\d+))?").matcher(args);
        if (!m.matches()) {
            return "registers [UNIT:]ADDR [COUNT]";
        }
        int unit = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        int addr = Integer.decode(m.group(2));
        int count = m.group(3) == null ? 1 : Integer.parseInt(m.group(3));
        int[] words = device.registers(unit, addr, count);
        String at = unit == 0 ? "" : unit + ":";
        for (int i = 0; i < words.length; i++) {
            out.println(String.format(Locale.ROOT, "   %s%d = %d (0x%04X)", at, addr + i, words[i], words[i]));
        }
        String text = device.text(unit, addr, count);
        if (count == 2) {
            out.println("   as a 32-bit number: " + (((long) words[0] << 16) | words[1]));
        } else if (count > 2 && !text.isEmpty() && text.chars().allMatch(c -> c >= 0x20 && c < 0x7F)) {
            out.println("   as text: \"" + text + "\"");
        }
        return null;
    }

    /**
     * {@code devicefile TYPE}: prints a file that the stand-in keeps (what an upload left, or its
     * register file's): text line by line, else its first bytes in hex.
     */
    private String deviceFile(String args) {
        int type;
        try {
            type = Integer.decode(args.trim());
        } catch (NumberFormatException e) {
            return "devicefile TYPE (a number, e.g. 0x9A)";
        }
        byte[] data = device.file(type);
        if (data == null) {
            out.println(String.format(Locale.ROOT, "   (no file 0x%02X on the device)", type));
            return null;
        }
        out.println(String.format(Locale.ROOT, "   file 0x%02X, %d bytes:", type, data.length));
        String text = new String(data, StandardCharsets.UTF_8);
        boolean readable = text.chars().allMatch(c -> c >= 0x20 || c == '\n' || c == '\r' || c == '\t');
        if (readable && text.indexOf('\uFFFD') < 0) {
            printText(data);
            return null;
        }
        for (int i = 0; i < Math.min(data.length, HEX_SHOWN); i += 16) {
            StringBuilder sb = new StringBuilder(String.format(Locale.ROOT, "   %04X ", i));
            for (int j = i; j < Math.min(i + 16, data.length); j++) {
                sb.append(String.format(Locale.ROOT, " %02X", data[j] & 0xFF));
            }
            out.println(sb);
        }
        if (data.length > HEX_SHOWN) {
            out.println("   ... " + (data.length - HEX_SHOWN) + " bytes more");
        }
        return null;
    }

    /** {@code device stop}: the stand-in drops its link and answers no more, as a device that goes. */
    private String deviceStep(String args) {
        if (!"stop".equals(args)) {
            return "device stop";
        }
        device.stop();
        out.println("-- the device stand-in stopped");
        return null;
    }

    // ---- open, hold, scroll, wifiscan, and a tap on a part of a list item

    /** A list item that a step names, with its list; its view is null for a spinner's. */
    private static final class Item {
        AdapterView<?> list;

        int position = -1;

        View view;

        String problem;
    }

    /**
     * The item that {@code [LIST] N|TEXT} names (LIST a list's id, else the first list shown; N its
     * number, TEXT a text that an item on screen shows, quoted or not), brought on screen.
     */
    private Item item(String what) {
        Item item = new Item();
        String[] parts = splitFirst(what);
        AdapterView<?> list = parts[1].isEmpty() ? null : find(parts[0], AdapterView.class);
        if (list != null && !parts[0].equals(idName(list))) {
            list = null;
        }
        String name = unquote(list == null ? what : parts[1]);
        if (list == null) {
            list = find(null, AdapterView.class);
        }
        if (list == null || list.getAdapter() == null) {
            item.problem = "no list on screen";
            return item;
        }
        int position = -1;
        if (name.matches("\\d+")) {
            position = Integer.parseInt(name);
        } else {
            for (int i = 0; i < list.getChildCount() && position < 0; i++) {
                if (texts(list.getChildAt(i)).contains(name)) {
                    position = list.getFirstVisiblePosition() + i;
                }
            }
        }
        if (position < 0 || position >= list.getAdapter().getCount()) {
            item.problem = "no item " + name + " in the list";
            return item;
        }
        item.list = list;
        item.position = position;
        if (!(list instanceof Spinner)) {
            item.view = list.getChildAt(position - list.getFirstVisiblePosition());
            // A finger drags the list half a screen at a time until the item shows (a selection
            // would pass over the items that can't be selected).
            for (int i = 0; item.view == null && list instanceof AbsListView && i < list.getCount(); i++) {
                int half = list.getHeight() / 2;
                ((AbsListView) list).scrollListBy(position < list.getFirstVisiblePosition() ? -half : half);
                item.view = list.getChildAt(position - list.getFirstVisiblePosition());
            }
            if (item.view == null) {
                list.setSelection(position);
                settle();
                item.view = list.getChildAt(position - list.getFirstVisiblePosition());
            }
        }
        return item;
    }

    /** Whether a tap names a part of a list item ({@code TARGET in [LIST] N|TEXT}) rather than a text shown. */
    private boolean scoped(String rest) {
        return splitFirst(rest)[1].startsWith("in ") && find(unquote(rest), View.class) == null;
    }

    /** Taps a part of a list item: {@code TARGET in [LIST] N|TEXT}, TARGET an id or a text in the item. */
    private String tapIn(String rest) {
        String[] parts = splitFirst(rest);
        Item item = item(parts[1].substring(3).trim());
        if (item.problem != null || item.view == null) {
            return item.problem != null ? item.problem : "a spinner's item has no parts";
        }
        for (int pass = 0; pass < 6; pass++) {
            View part = find(item.view, parts[0], View.class, pass);
            if (part != null) {
                return tap(part);
            }
        }
        return "nothing to tap in the item: " + parts[0];
    }

    /**
     * A long press on a list item: on the outermost view of the item that takes long presses, as a
     * finger on the item reaches it first, else on the list's item.
     */
    private String hold(String what) {
        Item item = item(what);
        if (item.problem != null) {
            return item.problem;
        }
        View pressed = longClickable(item.view);
        if (pressed != null) {
            pressed.performLongClick();
            return null;
        }
        AdapterView.OnItemLongClickListener listener = item.list.getOnItemLongClickListener();
        if (listener == null) {
            return "the item takes no long press: " + what;
        }
        listener.onItemLongClick(item.list, item.view, item.position, item.list.getItemIdAtPosition(item.position));
        return null;
    }

    private static View longClickable(View view) {
        if (view == null || !view.isShown() || view.isLongClickable()) {
            return view != null && view.isShown() ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = longClickable(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Brings a list item on screen without tapping it. */
    private String scroll(String what) {
        return item(what).problem;
    }

    /**
     * Starts an activity of the app from its own intent, as the platform does: {@code ACTIVITY
     * [KEY=VALUE ...]}, ACTIVITY relative to the app's package; the extras in {@link #value}'s
     * written form, a KEY as {@code KEY:int} or {@code KEY:bool} for a number or a flag.
     */
    private String openStep(String args) {
        List<String> words = split(args, ' ');
        if (words.isEmpty()) {
            return "open ACTIVITY [KEY=VALUE ...]";
        }
        Class<?> type;
        try {
            type = Class.forName(PACKAGE + "." + words.get(0));
        } catch (ClassNotFoundException e) {
            type = null;
        }
        if (type == null || !Activity.class.isAssignableFrom(type)) {
            return "no activity " + words.get(0) + " in the app";
        }
        Intent intent = new Intent(app, type);
        for (String word : words.subList(1, words.size())) {
            int eq = word.indexOf('=');
            String[] key = (eq > 0 ? word.substring(0, eq) : "").split(":", 2);
            Class<?> as = key.length == 1 ? String.class : "int".equals(key[1]) ? int.class
                : "bool".equals(key[1]) ? boolean.class : null;
            if (key[0].isEmpty() || as == null) {
                return "an extra is KEY=VALUE, KEY:int=N or KEY:bool=true|false: " + word;
            }
            try {
                intent.putExtra(key[0], (Serializable) value(as, word.substring(eq + 1)));
            } catch (ReflectiveOperationException | RuntimeException e) {
                return "extra " + word + ": " + e;
            }
        }
        open(parcelled(intent), null, -1);
        return null;
    }

    /**
     * A value in its written form: {@code [A,B,...]} a list (of texts or beans), {@code
     * CLASS{FIELD=VALUE,...}} a bean of the app (CLASS relative to the app's package, its fields
     * set by name, each in its own type), else a text ("quoted" where it holds spaces or commas) read
     * as the type given (a text, an int, a long or a boolean).
     */
    private static Object value(Class<?> type, String text) throws ReflectiveOperationException {
        String t = text.trim();
        int brace = t.indexOf('{');
        if (t.startsWith("[") && t.endsWith("]")) {
            ArrayList<Object> list = new ArrayList<>();
            for (String element : split(t.substring(1, t.length() - 1), ',')) {
                list.add(value(String.class, element));
            }
            return list;
        } else if (brace > 0 && t.endsWith("}") && !t.startsWith("\"")) {
            Object bean = Class.forName(PACKAGE + "." + t.substring(0, brace)).getDeclaredConstructor()
                .newInstance();
            for (String field : split(t.substring(brace + 1, t.length() - 1), ',')) {
                int eq = field.indexOf('=');
                String name = field.substring(0, Math.max(eq, 0)).trim();
                Field member = null;
                for (Class<?> c = bean.getClass(); member == null && c != null; c = c.getSuperclass()) {
                    member = Arrays.stream(c.getDeclaredFields()).filter(f -> f.getName().equals(name)).findFirst()
                        .orElse(null);
                }
                if (member == null) {
                    throw new NoSuchFieldException(bean.getClass().getSimpleName() + " has no field " + field);
                }
                member.setAccessible(true);
                member.set(bean, value(member.getType(), field.substring(eq + 1)));
            }
            return bean;
        }
        String plain = unquote(t);
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(plain);
        } else if (type == long.class || type == Long.class) {
            return Long.valueOf(plain);
        } else if (type == boolean.class || type == Boolean.class) {
            return Boolean.valueOf(plain);
        } else if (type.isAssignableFrom(String.class)) {
            return plain;
        }
        throw new IllegalArgumentException("no written form for a " + type.getSimpleName());
    }

    /** The parts of a text between separators that stand outside quotes, braces and brackets. */
    private static List<String> split(String text, char separator) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int depth = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : separator;
            quoted = c == '"' ? !quoted : quoted;
            depth += quoted ? 0 : c == '{' || c == '[' ? 1 : c == '}' || c == ']' ? -1 : 0;
            boolean at = i == text.length()
                || !quoted && depth == 0 && (separator == ' ' ? Character.isWhitespace(c) : c == separator);
            if (at) {
                if (!text.substring(start, i).isBlank()) {
                    parts.add(text.substring(start, i).trim());
                }
                start = i + 1;
            }
        }
        return parts;
    }

    /**
     * The phone's Wi-Fi scan results ({@code SSID,CAPS,LEVEL ...}, e.g. {@code plant-ap,[WPA2-PSK][ESS],-60}),
     * announced as the end of a scan.
     */
    private String wifiscan(String args) {
        List<ScanResult> results = new ArrayList<>();
        for (String entry : split(args, ' ')) {
            List<String> fields = split(entry, ',');
            if (fields.size() != 3 || !fields.get(2).matches("-?\\d+")) {
                return "wifiscan SSID,CAPS,LEVEL ...: " + entry;
            }
            ScanResult result = new ScanResult();
            result.SSID = unquote(fields.get(0));
            result.capabilities = unquote(fields.get(1));
            result.level = Integer.parseInt(fields.get(2));
            results.add(result);
        }
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(results);
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        return null;
    }

    /** Whether a toast that shows a text is on screen still. */
    private boolean toastShows(String text) {
        long now = System.currentTimeMillis();
        return toastsShowing.entrySet().stream().anyMatch(t -> t.getValue() >= now && t.getKey().contains(text));
    }

    /** An intent as the platform hands it on, parcelled: its extras are copies. */
    private Intent parcelled(Intent intent) {
        if (intent == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            intent.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            Intent copy = Intent.CREATOR.createFromParcel(parcel);
            copy.setExtrasClassLoader(app.getClassLoader());
            return copy;
        } finally {
            parcel.recycle();
        }
    }

    // ---- time, and the system's part

    private void pass(long millis) {
        pass(millis, null);
    }

    /** Lets real and host time pass together in ticks, printing the screen when it changes. */
    private boolean pass(long millis, String until) {
        long end = System.currentTimeMillis() + millis;
        do {
            settle();
            if (until != null && (shown.contains(until) || toastShows(until))) {
                return true;
            }
            if (stack.isEmpty()) {
                return false;
            }
            try {
                Thread.sleep(TICK_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        } while (System.currentTimeMillis() < end);
        settle();
        return until != null && (shown.contains(until) || toastShows(until));
    }

    /** Runs the main looper and does what the app asked of the system until nothing is left. */
    private void settle() {
        boolean busy = true;
        for (int round = 0; busy && round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            busy = startActivities() | runServices() | finishActivities();
            show();
        }
    }

    private boolean startActivities() {
        boolean any = false;
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).clearNextStartedActivities();
            open(started.intent, stack.isEmpty() ? null : top().activity(), started.requestCode);
            any = true;
        }
        return any;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Activity requester, int requestCode) {
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()) && requester != null) {
            // The permissions were granted at start: the request is answered at once.
            String[] names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            int[] results = new int[names.length];
            for (int i = 0; i < names.length; i++) {
                results[i] = requester.checkSelfPermission(names[i]);
            }
            out.println("-- permission request: " + String.join(", ", names).replace("android.permission.", "")
                + " (granted at start)");
            // As the system's answer does, this ends the pending request, so that the screen can ask again.
            ReflectionHelpers.setField(requester, "mHasCurrentPermissionsRequest", false);
            requester.onRequestPermissionsResult(requestCode, names, results);
            return;
        }
        Class<? extends Activity> type = (Class<? extends Activity>) component(intent, true);
        Screen screen = new Screen();
        screen.requester = requester;
        screen.requestCode = requestCode;
        int flags = intent.getFlags();
        if ((flags & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            while (!stack.isEmpty()) {
                destroy(stack.get(stack.size() - 1));
            }
        }
        if (type != null && (flags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (int i = stack.size() - 1; i >= 0; i--) {
                if (type.isInstance(stack.get(i).activity())) {
                    while (stack.size() > i + 1) {
                        destroy(stack.get(stack.size() - 1));
                    }
                    if ((flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) == 0) {
                        destroy(stack.get(i));
                    }
                    break;
                }
            }
        }
        Screen top = stack.isEmpty() ? null : top();
        if (type != null && top != null && type.isInstance(top.activity())
            && (flags & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0) {
            pause(top);
            top.controller.newIntent(intent);
            resume(top);
            return;
        }
        if (top != null) {
            pause(top);
        }
        if (type == null) {
            screen.external = intent;
        } else {
            screen.controller = Robolectric.buildActivity(type, intent).setup();
            screen.resumed = true;
        }
        stack.add(screen);
        if (top != null && top.controller != null) {
            top.controller.stop();
            top.stopped = true;
        }
        show();
    }

    /** Ends finished activities; the screen below comes back, with the result it asked for. */
    private boolean finishActivities() {
        boolean any = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            Screen screen = stack.get(i);
            Activity activity = screen.activity();
            if (activity != null && activity.isFinishing()) {
                boolean wasTop = screen == top();
                ShadowActivity shadow = shadowOf(activity);
                // The platform parcels the result as the activity finishes: what its onDestroy
                // then changes (a list it handed back) is not in the result.
                Intent result = parcelled(shadow.getResultIntent());
                destroy(screen);
                if (wasTop) {
                    resumeTop(screen.requester, screen.requestCode, shadow.getResultCode(), result);
                }
                any = true;
            }
        }
        return any;
    }

    private void destroy(Screen screen) {
        stack.remove(screen);
        if (screen.controller != null) {
            pause(screen);
            if (!screen.stopped) {
                screen.controller.stop();
            }
            screen.controller.destroy();
        }
    }

    private static void pause(Screen screen) {
        if (screen.resumed) {
            screen.controller.pause();
            screen.resumed = false;
        }
    }

    private static void resume(Screen screen) {
        if (screen.stopped) {
            screen.controller.restart();
            screen.stopped = false;
        }
        screen.controller.resume();
        screen.resumed = true;
    }

    private void resumeTop(Activity requester, int requestCode, int resultCode, Intent data) {
        if (stack.isEmpty()) {
            return;
        }
        Screen top = top();
        if (top.controller == null || top.resumed) {
            return;
        }
        if (top.stopped) {
            top.controller.restart();
            top.stopped = false;
        }
        if (requestCode >= 0 && requester == top.activity()) {
            ReflectionHelpers.callInstanceMethod(Activity.class, requester, "onActivityResult",
                ClassParameter.from(int.class, requestCode), ClassParameter.from(int.class, resultCode),
                ClassParameter.from(Intent.class, data));
        }
        resume(top);
    }

    /** Runs the app's services that were started, ends those stopped, and lists those running. */
    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = (Class<? extends Service>) component(intent, false);
            if (type != null) {
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    services.put(type, service);
                }
                service.get().onStartCommand(intent, 0, ++startId);
                any = true;
            }
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            Class<?> type = component(intent, false);
            ServiceController<? extends Service> service = services.remove(type);
            if (service != null) {
                service.destroy();
                any = true;
            }
        }
        List<String> running = new ArrayList<>();
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) {
                services.remove(type).destroy();
                any = true;
            } else {
                running.add(type.getName());
            }
        }
        // The app reads this list on its own thread (BaseActivity.checkServerRunning), so it is
        // changed entry by entry: setServices emptied it before refilling it, and a check that read
        // it in between found no service running and ended the session ("The connection timed out").
        List<ActivityManager.RunningServiceInfo> listed =
            app.getSystemService(ActivityManager.class).getRunningServices(Integer.MAX_VALUE);
        listed.removeIf(info -> !running.remove(info.service.getClassName()));
        for (String name : running) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app.getPackageName(), name);
            listed.add(info);
        }
        return any;
    }

    /** The app's class that an intent names, or null when it goes to another app. */
    private Class<?> component(Intent intent, boolean activity) {
        ComponentName name = intent.getComponent();
        if (name == null) {
            PackageManager pm = app.getPackageManager();
            List<android.content.pm.ResolveInfo> found = activity ? pm.queryIntentActivities(intent, 0)
                : pm.queryIntentServices(intent, 0);
            for (android.content.pm.ResolveInfo info : found) {
                android.content.pm.ComponentInfo ci = activity ? info.activityInfo : info.serviceInfo;
                if (ci != null && app.getPackageName().equals(ci.packageName)) {
                    name = new ComponentName(ci.packageName, ci.name);
                }
            }
        }
        if (name == null || !app.getPackageName().equals(name.getPackageName())) {
            return null;
        }
        try {
            return Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("the app's " + name.getClassName() + " is not in the build", e);
        }
    }

    private Screen top() {
        return stack.get(stack.size() - 1);
    }

    // ---- what the screen shows

    /** The top screen's windows, bottom first: the activity's, then its dialogs and pop-ups. */
    private List<View> windows() {
        List<View> windows = new ArrayList<>();
        Activity activity = stack.isEmpty() ? null : top().activity();
        if (activity == null) {
            return windows;
        }
        View decor = activity.getWindow().getDecorView();
        windows.add(decor);
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root != decor && root.isShown() && root.getLayoutParams() instanceof WindowManager.LayoutParams
                && belongsTo(root, activity)) {
                windows.add(root);
            }
        }
        return windows;
    }

    private static boolean belongsTo(View root, Activity activity) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
        View decor = activity.getWindow().getDecorView();
        return params.token == null || params.token == activity.getWindow().getAttributes().token
            || params.token == decor.getWindowToken() || params.token == decor.getApplicationWindowToken();
    }

    private String render() {
        StringBuilder sb = new StringBuilder();
        if (stack.isEmpty()) {
            return "=== (the app is closed)\n";
        }
        Screen top = top();
        if (top.external != null) {
            sb.append("=== other app: ").append(top.external.getAction() != null ? top.external.getAction()
                : top.external.toString()).append(top.external.getData() != null ? " " + top.external.getData() : "")
                .append("  (back returns)\n");
            otherApp(top.external, sb);
            return sb.toString();
        }
        Activity activity = top.activity();
        sb.append("=== ").append(activity.getClass().getSimpleName()).append(": ").append(activity.getTitle())
            .append('\n');
        List<View> windows = windows();
        for (int i = 0; i < windows.size(); i++) {
            if (i > 0) {
                sb.append("-- ").append(windowName(windows.get(i))).append('\n');
            }
            lines(windows.get(i), null, sb);
        }
        return sb.toString();
    }

    private static String windowName(View root) {
        int type = ((WindowManager.LayoutParams) root.getLayoutParams()).type;
        return type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
            && type <= WindowManager.LayoutParams.LAST_SUB_WINDOW ? "pop-up" : "dialog";
    }

    /**
     * One line per text, field, checkbox, image with an id and clickable view with an id; list
     * items numbered.
     */
    private void lines(View view, String clickId, StringBuilder sb) {
        if (!view.isShown()) {
            return;
        }
        String id = idName(view);
        if (view.isClickable() && id != null) {
            clickId = id;
        }
        String prefix = "   ";
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            prefix = "   #" + list.getPositionForView(view) + " ";
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = flat(tv.getText());
            if (tv.getTransformationMethod() instanceof PasswordTransformationMethod) {
                text = MASK.repeat(text.length());
            }
            String tag = id != null ? "  [" + id + "]" : clickId != null ? "  [" + clickId + "]" : "";
            if (view instanceof EditText) {
                String hint = flat(tv.getHint());
                sb.append(prefix).append(hint.isEmpty() ? "" : hint + ": ").append('"').append(text).append('"')
                    .append(tag).append('\n');
            } else if (view instanceof CompoundButton) {
                String background = imageName(view.getBackground());
                sb.append(prefix).append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    .append(text.isEmpty() && background != null ? "(" + background + ")" : text).append(tag)
                    .append('\n');
            } else if (!text.isEmpty() || !flat(tv.getHint()).isEmpty()) {
                // A text not filled in yet shows its hint.
                sb.append(prefix).append(text.isEmpty() ? flat(tv.getHint()) : text).append(tag).append('\n');
            } else if (view.isClickable() && id != null) {
                // A button without text shows by its background (a switch's on or off).
                String background = imageName(view.getBackground());
                sb.append(prefix).append("(").append(view.getClass().getSimpleName())
                    .append(background != null ? " " + background : "").append(")").append(tag).append('\n');
            }
            return;
        }
        if (view instanceof WebView) {
            sb.append(prefix).append("(page ").append(shadowOf((WebView) view).getLastLoadedUrl()).append(")")
                .append(id != null ? "  [" + id + "]" : "").append('\n');
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int before = sb.length();
            for (int i = 0; i < group.getChildCount(); i++) {
                lines(group.getChildAt(i), view.isClickable() && id != null ? id : clickId, sb);
            }
            if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
                AdapterView<?> list = (AdapterView<?>) view;
                // The count the list shows (an adapter's own count may have side effects).
                int count = list.getCount();
                if (view instanceof Spinner) {
                    sb.append("   (").append(id != null ? id + ": " : "").append("pick 0-").append(count - 1)
                        .append(")\n");
                } else if (list.getChildCount() < count) {
                    sb.append("   (list ").append(id != null ? id + " " : "").append("of ").append(count)
                        .append(" items)\n");
                }
            } else if (sb.length() == before && view.isClickable() && id != null) {
                sb.append(prefix).append("(").append(view.getClass().getSimpleName()).append(")  [").append(id)
                    .append("]\n");
            }
            return;
        }
        if (view instanceof ImageView && id != null) {
            // An image shows by its drawable's name, e.g. an alarm level; read once, as the app's
            // threads may change it meanwhile.
            Drawable image = ((ImageView) view).getDrawable();
            String name = imageName(image != null ? image : view.getBackground());
            if (name != null || view.isClickable()) {
                sb.append(prefix).append("(image").append(name != null ? " " + name : "").append(")  [").append(id)
                    .append("]\n");
            }
        } else if (view.isClickable() && id != null) {
            sb.append(prefix).append("(").append(view.getClass().getSimpleName()).append(")  [").append(id)
                .append("]\n");
        }
    }

    private void show() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            Toast toast = toasts.get(toastsSeen);
            String text = toast.getView() != null ? texts(toast.getView())
                : String.valueOf((Object) ReflectionHelpers.getField(Shadow.extract(toast), "text"));
            out.println("-- toast: " + text);
            toastsShowing.put(text, System.currentTimeMillis()
                + (toast.getDuration() == Toast.LENGTH_LONG ? LONG_TOAST_MS : SHORT_TOAST_MS));
        }
        String now = render();
        if (!now.equals(shown)) {
            shown = now;
            out.print(now);
        }
    }

    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        if (view instanceof TextView) {
            sb.append(flat(((TextView) view).getText()));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String t = texts(((ViewGroup) view).getChildAt(i));
                if (!t.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return sb.toString();
    }

    private String idName(View view) {
        int id = view.getId();
        if (id == View.NO_ID || (id >>> 24) == 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(id);
        } catch (android.content.res.Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The shown view of a type that a target names in the top window (the user's taps reach no
     * other): by id, then by its text (or hint), then by a text that contains it, each on screen
     * first (a pager's other pages and what a scroll hides are not); the first of that type when
     * the target is null.
     */
    private <T extends View> T find(String target, Class<T> type) {
        List<View> windows = windows();
        if (windows.isEmpty()) {
            return null;
        }
        for (int pass = 0; pass < 6; pass++) {
            T found = find(windows.get(windows.size() - 1), target, type, pass);
            if (found != null || (target == null && pass == 1)) {
                return found;
            }
        }
        return null;
    }

    /** Pass 0, 2, 4: by id, text, contained text, on screen only; 1, 3, 5: the same anywhere. */
    private <T extends View> T find(View view, String target, Class<T> type, int pass) {
        // A list item counts only while it is on screen: a row that its list scrolled away is none.
        View list = view.getParent() instanceof AdapterView ? (View) view.getParent() : null;
        if (!view.isShown() || (pass % 2 == 0 && !view.getGlobalVisibleRect(new Rect()))
            || (list != null && (view.getBottom() <= 0 || view.getTop() >= list.getHeight()))) {
            return null;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                T found = find(group.getChildAt(i), target, type, pass);
                if (found != null) {
                    return found;
                }
            }
        }
        if (!type.isInstance(view)) {
            return null;
        }
        if (target == null) {
            return type.cast(view);
        }
        String text = view instanceof TextView ? flat(((TextView) view).getText()) : "";
        String hint = view instanceof TextView ? flat(((TextView) view).getHint()) : "";
        boolean match = pass < 2 ? target.equals(idName(view))
            : pass < 4 ? target.equals(text) || target.equals(hint)
            : text.contains(target) || (!hint.isEmpty() && hint.contains(target));
        if (!match && pass > 1 && !(view instanceof TextView) && !type.equals(View.class)) {
            String inner = texts(view);
            match = pass < 4 ? target.equals(inner) : inner.contains(target);
        }
        return match ? type.cast(view) : null;
    }

    private static String flat(CharSequence text) {
        return text == null ? "" : text.toString().replace('\n', ' ').trim();
    }

    private static String unquote(String text) {
        String t = text.trim();
        return t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"") ? t.substring(1, t.length() - 1) : t;
    }

    /** The first word (or "quoted words") and the rest. */
    private static String[] splitFirst(String text) {
        String t = text.trim();
        if (t.startsWith("\"") && t.indexOf('"', 1) > 0) {
            int close = t.indexOf('"', 1);
            return new String[] {t.substring(1, close), t.substring(close + 1).trim()};
        }
        int space = t.indexOf(' ');
        return space < 0 ? new String[] {t, ""} : new String[] {t.substring(0, space), t.substring(space + 1)};
    }

    // ---- the storage card, the picture store, the camera and other apps

    /** The camera app's shutter, as the camera's screen shows it. */
    private static final String SHUTTER = "shutter";

    /** Image files, as the phone's picture store takes them from their names. */
    private static final String PICTURE_NAME = "(?i).+\\.(jpe?g|png|gif|bmp|webp)";

    /**
     * Fills the storage card from a folder (its files and folders as they are), and sets up the
     * phone's picture store and camera app.
     */
    private void setUpCard(String storage) throws IOException {
        if (storage != null && !storage.isEmpty()) {
            Path from = Paths.get(storage);
            Path card = Environment.getExternalStorageDirectory().toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : files.collect(Collectors.toList())) {
                    Path to = card.resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                    }
                }
            }
        }
        ProviderInfo store = new ProviderInfo();
        store.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(PictureStore.class).create(store);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "standin.camera";
        camera.activityInfo.name = "standin.camera.Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
    }

    /** The picture the camera sees: a file (relative to the steps file's folder), or none. */
    private String camera(String picture) {
        if ("none".equals(picture)) {
            System.clearProperty(CaptureManager.PICTURE_PROPERTY);
            return null;
        }
        File file = new File(picture);
        if (!file.isAbsolute()) {
            file = new File(System.getProperty("steps.dir", ""), picture).getAbsoluteFile();
        }
        if (!file.isFile()) {
            return "no picture " + file;
        }
        System.setProperty(CaptureManager.PICTURE_PROPERTY, file.getPath());
        return null;
    }

    /**
     * Prints what the storage card holds at a path (relative to the card): a folder's files, all
     * levels down, with their sizes; a text file's lines; each entry of a zip.
     */
    private String files(String path) {
        File card = Environment.getExternalStorageDirectory();
        File file = path.startsWith(card.getPath()) ? new File(path) : new File(card, path);
        try {
            if (file.isDirectory()) {
                try (Stream<Path> files = Files.walk(file.toPath())) {
                    for (Path each : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                        out.println("   " + file.toPath().relativize(each) + "  " + Files.size(each) + " B");
                    }
                }
            } else if (!file.isFile()) {
                return "nothing on the card at " + path;
            } else if (file.getName().toLowerCase(Locale.ROOT).endsWith(".zip")) {
                try (ZipFile zip = new ZipFile(file)) {
                    for (ZipEntry entry : Collections.list(zip.entries())) {
                        out.println("   -- " + entry.getName() + "  " + entry.getSize() + " B");
                        printText(zip.getInputStream(entry).readAllBytes());
                    }
                }
            } else {
                printText(Files.readAllBytes(file.toPath()));
            }
        } catch (IOException e) {
            return "can't read " + path + ": " + e.getMessage();
        }
        return null;
    }

    /** Prints a file's text, line by line; of other data only its size. */
    private void printText(byte[] data) {
        for (byte b : data) {
            if (b == 0) {
                out.println("   (data, " + data.length + " B)");
                return;
            }
        }
        for (String line : new String(data, StandardCharsets.UTF_8).split("\r?\n")) {
            out.println("   " + line);
        }
    }

    private static boolean isCamera(Intent intent) {
        return intent != null && MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction());
    }

    /**
     * The camera app's shutter: the picture the camera sees goes to the output that the app gave,
     * and the camera answers RESULT_OK.
     */
    private String takePicture() {
        Screen camera = top();
        String picture = System.getProperty(CaptureManager.PICTURE_PROPERTY);
        if (picture == null) {
            return "the camera sees no picture (--camera FILE, or the step camera FILE)";
        }
        Uri output = camera.external.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            try (OutputStream to = app.getContentResolver().openOutputStream(output)) {
                Files.copy(Paths.get(picture), to);
            } catch (IOException e) {
                return "the camera can't write " + output + ": " + e.getMessage();
            }
        }
        stack.remove(camera);
        resumeTop(camera.requester, camera.requestCode, Activity.RESULT_OK, null);
        return null;
    }

    /** Another app's screen: the extras that the app handed it, one a line, and the camera's shutter. */
    private static void otherApp(Intent intent, StringBuilder sb) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : new TreeSet<>(extras.keySet())) {
                Object value = extras.get(key);
                Object[] values = value instanceof Object[] ? (Object[]) value
                    : value instanceof Collection ? ((Collection<?>) value).toArray() : new Object[] {value};
                sb.append("   ").append(key.replace("android.intent.extra.", "")).append(": ")
                    .append(Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(", "))).append('\n');
            }
        }
        if (isCamera(intent)) {
            sb.append("   (button)  [").append(SHUTTER).append("]\n");
        }
    }

    /**
     * An image's name: its resource's in the app, or the size of a picture that comes from no
     * resource (a photo); null for none.
     */
    private String imageName(Drawable image) {
        Bitmap bitmap = image instanceof BitmapDrawable ? ((BitmapDrawable) image).getBitmap() : null;
        // A bitmap drawable made without a bitmap (a popup's empty background) has no resource.
        if (image == null || image instanceof BitmapDrawable && bitmap == null) {
            return null;
        }
        int res = shadowOf(image).getCreatedFromResId();
        if ((res >>> 24) == 0x7f) {
            return app.getResources().getResourceEntryName(res);
        }
        return bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : null;
    }

    /**
     * The phone's picture store (the media provider's images and their thumbnails): the image
     * files on the storage card and those that an app added (a camera's output), each its own
     * thumbnail; a picture opens by its id.
     */
    public static class PictureStore extends ContentProvider {
        private final List<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            List<File> pictures;
            try (Stream<Path> files = Files.walk(Environment.getExternalStorageDirectory().toPath())) {
                pictures = files.filter(Files::isRegularFile).map(Path::toFile)
                    .filter(file -> file.getName().matches(PICTURE_NAME)).collect(Collectors.toList());
            } catch (IOException e) {
                return cursor;
            }
            for (String path : paths) {
                if (new File(path).isFile() && !pictures.contains(new File(path))) {
                    pictures.add(new File(path));
                }
            }
            for (File picture : pictures) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = column(projection[i], picture);
                }
                cursor.addRow(row);
            }
            return cursor;
        }

        private Object column(String name, File picture) {
            switch (name) {
                case MediaStore.Images.ImageColumns._ID:
                case MediaStore.Images.Thumbnails.IMAGE_ID:
                    return id(picture.getPath());
                case MediaStore.Images.ImageColumns.DATA:
                    return picture.getPath();
                case MediaStore.Images.ImageColumns.DISPLAY_NAME:
                    return picture.getName();
                case MediaStore.Images.ImageColumns.TITLE:
                    return picture.getName().replaceFirst("\\.[^.]*$", "");
                case MediaStore.Images.ImageColumns.SIZE:
                    return picture.length();
                case MediaStore.Images.ImageColumns.BUCKET_ID:
                    return picture.getParent().toLowerCase(Locale.ROOT).hashCode();
                case MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME:
                    return picture.getParentFile().getName();
                default:
                    return null;
            }
        }

        private synchronized long id(String path) {
            if (!paths.contains(path)) {
                paths.add(path);
            }
            return paths.indexOf(path) + 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, id(values.getAsString(MediaStore.Images.ImageColumns.DATA)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            int id = (int) ContentUris.parseId(uri);
            if (id < 1 || id > paths.size()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(new File(paths.get(id - 1)), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
