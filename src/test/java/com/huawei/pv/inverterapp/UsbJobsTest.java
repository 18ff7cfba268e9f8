package com.huawei.pv.inverterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
        start();
        app.link("usb", null);
        chooseUsb();
        assertToast(context.getString(R.string.request_usb_permission));
        steps("usb allow", "wait 1");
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

        app.plugIn("OTHER", "EnspireSun2000");
        chooseUsb();
        assertToast("vendor not match");
        app.plugIn("HUAWEI", "OtherModel");
        chooseUsb();
        assertToast("mode not match");
        assertEquals(3, toasts(unusable));

        app.plugIn("HUAWEI", "EnspireSun2000");
        chooseUsb();
        assertToast(context.getString(R.string.request_usb_permission));
        steps("usb deny", "wait 1");
        assertToast(context.getString(R.string.usb_permission_failed));
        steps("wait 5 until " + unusable);
        assertShows("-- dialog\n   " + unusable);
    }

    private void chooseUsb() {
        steps("tap conn_style", "tap " + context.getString(R.string.conn_style_usb));
    }
}
