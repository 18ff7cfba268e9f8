package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import com.huawei.link.usb.UsbAccessoryLink;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The USB accessory link (issue 21): the app takes only the accessory of the maker and model it
 * names, asks for the permission to use it, and USBService with UsbAccessoryLink carries the login
 * and the register reads as Modbus RTU frames to the device stand-in joined to the accessory.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbJobsTest extends LinkJobsSupport {
    /** The action of the app's permission request (link/usb/UsbAccessoryLink.init). */
    private static final String PERMISSION = "com.huawei.networkenergy.appplatform.USB_PERMISSION";

    /**
     * The USB link as a fresh process of the app has it. The link keeps the Application of its
     * first start (its permission receiver is registered there); in this JVM each test starts the
     * app again with a new Application, so the link is made again for it, with the app's filter.
     */
    @Before
    public void freshUsbLink() {
        UsbAccessoryLink link = UsbAccessoryLink.getInstance();
        if (ReflectionHelpers.getField(link, "application") != context) {
            UsbAccessoryLink.AccessoryFilter filter = ReflectionHelpers.getField(link, "accessoryFilter");
            ReflectionHelpers.setStaticField(UsbAccessoryLink.class, "instance", null);
            UsbAccessoryLink.getInstance().init(context);
            UsbAccessoryLink.getInstance().setAccessoryFilter(filter);
        }
    }

    /**
     * The inverter's accessory is plugged in: the app asks for the permission, the user allows it,
     * and the engineer logs in over USB and sees the function list with its alarm banner.
     */
    @Test
    public void permittedAccessoryCarriesLoginAndReadsOverRtu() throws Exception {
        UsbAccessory inverter = plugIn("HUAWEI", "EnspireSun2000");
        start();
        joinAccessory();
        chooseUsb();
        assertToast(context.getString(R.string.request_usb_permission));
        answerPermission(inverter, true);
        assertToast(context.getString(R.string.usb_permission_success));

        logIn();
        steps("wait 30 until [alarm_num]");
        assertShows("[alarm_num]");
        // The ESN read of the login, as an RTU frame: unit 1, function 3, 10 registers from 30015, CRC.
        assertTrue(wasSent("01 03 75 3F 00 0A EF CD"));
    }

    /**
     * No accessory, one of another maker or another model: the app refuses the link. The right one
     * with the permission denied: the app says so and finds the link unusable.
     */
    @Test
    public void otherAccessoriesAndADeniedPermissionAreRefused() throws Exception {
        start();
        String unusable = context.getString(R.string.usb_unuseful);
        chooseUsb();
        assertToast(unusable);
        assertShows(context.getString(R.string.conn_style) + "  [conn_style]");

        plugIn("OTHER", "EnspireSun2000");
        chooseUsb();
        assertToast("vendor not match");
        plugIn("HUAWEI", "OtherModel");
        chooseUsb();
        assertToast("mode not match");
        assertEquals(3, toasts(unusable));

        UsbAccessory inverter = plugIn("HUAWEI", "EnspireSun2000");
        chooseUsb();
        assertToast(context.getString(R.string.request_usb_permission));
        answerPermission(inverter, false);
        assertToast(context.getString(R.string.usb_permission_failed));
        steps("wait 5 until " + unusable);
        assertShows("-- dialog\n   " + unusable);
    }

    private UsbAccessory plugIn(String maker, String model) {
        UsbAccessory accessory = new UsbAccessory(maker, model, "inverter", "1.0", null, "1");
        shadowOf(context.getSystemService(UsbManager.class)).setAttachedUsbAccessory(accessory);
        return accessory;
    }

    private void chooseUsb() {
        steps("tap conn_style", "tap " + context.getString(R.string.conn_style_usb));
    }

    /** The system's permission dialog: the user's answer comes back to the app's request. */
    private void answerPermission(UsbAccessory accessory, boolean granted) {
        if (granted) {
            shadowOf(context.getSystemService(UsbManager.class)).grantPermission(accessory);
        }
        context.sendBroadcast(new Intent(PERMISSION).putExtra(UsbManager.EXTRA_ACCESSORY, accessory)
            .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        steps("wait 1");
    }
}
